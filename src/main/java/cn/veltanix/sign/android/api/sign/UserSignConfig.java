/*
 * Adds the signer, the rule and a lazily made snapshot to a SignItem, and all three go into the
 * JSON when non-null. signTask has no @SerializedField, so Snapshot's Gson skips it and the board
 * task never appears in the request.
 */
package cn.veltanix.sign.android.api.sign;

import cn.veltanix.sign.android.api.sign.bean.signature.Snapshot;
import cn.veltanix.sign.android.api.sign.task.base.SignTask;
import cn.veltanix.sign.android.common.annotation.SerializedField;

/**
 * A user's signature: index and sign type (3 signs on the sign board), the signer, and optionally
 * the rule placing the signature. A null signer is refused by addTUserSign.
 */
public class UserSignConfig extends SignItem
{
    @SerializedField
    private String Signer;

    @SerializedField
    private SignRule SignRule;

    @SerializedField
    private Snapshot Snapshot;

    SignTask signTask;

    public UserSignConfig(int signIndex, int signType, String signer)
    {
        SignIndex = signIndex;
        SignType = signType;
        Signer = signer;
    }

    public String getSigner()
    {
        return Signer;
    }

    public void setSignRule(SignRule signRule)
    {
        SignRule = signRule;
    }

    SignRule getSignRule()
    {
        return SignRule;
    }

    /** The handwriting snapshot, made on first use. */
    Snapshot getSnapshot()
    {
        // Until the first call the field is null and left out of the JSON. After it, an empty
        // object is written even if its script stays unset.
        if(Snapshot == null)
            Snapshot = new Snapshot();
        return Snapshot;
    }

    /** The sign board task made for this config, reused by a later showTSignBoard. */
    SignTask getSignTask()
    {
        return signTask;
    }
}
