/*
 * Created for each board session with the engine and the slot index. It writes the outcome
 * straight into the engine's shared fields: selectedConfig, signing, lastResult and
 * resultListener. The index comes from this object but the config comes from the engine. The
 * engine's selection must therefore still be the board's config when onSigned runs.
 */
package cn.veltanix.sign.android.api.sign;

import cn.veltanix.sign.android.api.domain.SignatureType;

/**
 * Ends a showTSignBoard session. A signature goes on the selected config, its size into the
 * config's rule, and the SignResult (code 0) to the listener; a cancel only ends the session.
 */
public class SignCallback
{
    private final DataSignEngine engine;
    private final int index;

    SignCallback(DataSignEngine engine, int index)
    {
        this.engine = engine;
        this.index = index;
    }

    /** The signature image as Base64 PNG, and its size in pixels. */
    public void onSigned(String signatureData, int width, int height)
    {
        UserSignConfig config = engine.selectedConfig;
        config.setSignatureData(signatureData);
        SignRule rule = config.getSignRule();
        if(rule != null)
        {
            rule.setXYZIfExists(engine.environment, width, height);
            rule.setKWImageIfExists(engine.environment, width, height);
        }
        // Cleared before the listener runs, so the listener already sees no session in progress.
        engine.signing = false;
        engine.lastResult.setSignIndex(index);
        engine.lastResult.setSignType(SignatureType.SIGN_TYPE_DATASIGN);
        engine.lastResult.setResultCode(0);
        if(engine.resultListener != null)
            engine.resultListener.onSignResult(engine.lastResult);
    }

    public void onCancel()
    {
        engine.signing = false;
    }
}
