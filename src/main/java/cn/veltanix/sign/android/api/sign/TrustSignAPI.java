/*
 * Public entry point that forwards each call to the single DataSignEngine created in its
 * constructor and returns the engine's codes unchanged; the constants define those codes. A
 * session sets the business, server certificate, original and signs, may run showTSignBoard, and
 * then calls genTEncData, which yields the encrypted request string or null. resetTAPI readies the
 * same object for a new request, while finalizeTAPI leaves it uninitialized.
 */
package cn.veltanix.sign.android.api.sign;

import android.content.Context;

import cn.veltanix.sign.android.api.Interface.ITrustSignAPI;
import cn.veltanix.sign.android.api.Interface.OnTrustSignResultListener;
import cn.veltanix.sign.android.api.domain.EvidenceType;

public class TrustSignAPI
        implements ITrustSignAPI
{
    private DataSignEngine engine;
    /**
     * Codes are grouped by area: 1201xx init, 1202xx business, 1203xx original, 1204xx signature
     * config, 1205xx evidence, 1206xx generation, 1207xx cachet, 1208xx photo, 1209xx server cert.
     */
    public static final int SUCCESS = 0;
    public static final int ERROR_API_NOT_INITED = 120101;

    public static final int ERROR_ILLEGAL_BUSINESS = 120201;

    public static final int ERROR_NULL_BUSINESS = 120202;

    public static final int ERROR_NULL_ORIGINAL_CONTENT = 120301;

    public static final int ERROR_ORIGINAL_ALREADY_SET = 120302;

    public static final int ERROR_SIGNATURE_CONFIG_NULL_SIGNER = 120401;

    public static final int ERROR_SIGNATURE_CONFIG_NULL_SIGNRULE = 120402;

    public static final int ERROR_DIALOG_IS_REPEAT_CALL = 120403;

    public static final int ERROR_OUT_OF_MEMORY = 120404;

    public static final int ERROR_SIGNATURE_CONFIG_WRONG_INDEX = 120405;

    public static final int ERROR_WRONG_SIGNINDEX = 120406;

    public static final int ERROR_ADD_IDENTIFICATION_NULL_CONTENT = 120407;

    public static final int ERROR_CAMERA_PERMISSIONDENIED = 120408;

    public static final int ERROR_SIGNATURE_HAVE_CONTENT = 120501;

    public static final int ERROR_ADD_EVIDENCE_NULL_CONTENT = 120502;

    public static final int ERROR_ADD_EVIDENCE_WRONG_TYPE = 120503;

    public static final int ERROR_GENREQUEST_NULL_SIGN = 120602;

    public static final int ERROR_ILLEGAL_CACHET = 120701;
    public static final int ERROR_ADDPHOTO_WRONG_INDEX = 120801;
    public static final int ERROR_NULL_SERVERCERT = 120901;
    public static final int ERROR_WRONG_SERVERCERT = 120902;



    /**
     * Creating the API prepares the signing environment and logs any missing permissions before
     * marking the engine ready.
     */
    public TrustSignAPI(Context context)
    {
        engine = new DataSignEngine(context);
    }

    public int addTEvidence(int index, byte data[], EvidenceType evidenceType)
    {
        return engine.addEvidence(index, data, evidenceType);
    }

    public int addTIdentificationMethod(int index, int type, byte[] data)
    {
        return engine.addIdentification(index, type, data);
    }

    public int addTUnitSign(UnitSignConfig unitSignConfig)
    {
        return engine.addUnitSign(unitSignConfig);
    }

    public int addTUserSign(UserSignConfig userSignConfig)
    {
        return engine.addUserSign(userSignConfig);
    }

    /**
     * Returns 0 or the first failing precondition code, which genTEncData would otherwise reduce
     * to null.
     */
    public int isReadyToGen()
    {
        return engine.checkReady();
    }

    public void finalizeTAPI()
    {
        engine.finalizeApi();
    }

    /**
     * Reports this layer's own version string, which differs from the engine's getVersion.
     */
    public String getVersion()
    {
        return "TrustSign_Android_API_1.1.02329";
    }

    /**
     * On success the Object is the request JSON String.
     */
    public Object genTEncData()
    {
        return engine.generate();
    }

    public void resetTAPI()
    {
        engine.reset();
    }

    public int setTBusiness(String businessId)
    {
        return engine.setBusiness(businessId);
    }

    public int setTOriginal(OriginalConfig originalConfig)
    {
        return engine.setOriginal(originalConfig);
    }

    public void setContext(Context context)
    {
        engine.setContext(context);
    }

    public void setOnTrustSignResultListener(OnTrustSignResultListener onTrustSignResultListener)
    {
        engine.setResultListener(onTrustSignResultListener);
    }

    /**
     * Starts the photo signing task for the user sign of type 3 at this index; an out-of-memory
     * failure is also reported through the listener set by setOnTrustSignResultListener.
     */
    public int showTSignBoard(int index)
    {
        return engine.startSign(index);
    }

    public int setTServerCert(String serverCert)
    {
        return engine.setServerCert(serverCert);
    }
}
