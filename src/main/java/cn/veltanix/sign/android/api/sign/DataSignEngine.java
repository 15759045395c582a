/*
 * Drives a signing session. The constructor checks the environment and marks the engine
 * initialized. Setters then fill a shared SignStore with the business channel, server key,
 * original data, unit signs and user signs, and generate() turns that store into an encrypted JSON
 * request. Most operations check initialized first and report failures as TrustSignAPI error codes
 * rather than exceptions. A request can only be built after setBusiness and setServerCert have
 * succeeded and at least one user sign carries signature data. startSign runs a photo signing task
 * for one user sign and refuses repeat calls while signing is true.
 */
package cn.veltanix.sign.android.api.sign;

import android.content.Context;
import android.util.Base64;
import android.view.Gravity;
import android.widget.Toast;

import cn.veltanix.sign.android.api.Interface.OnTrustSignResultListener;
import cn.veltanix.sign.android.api.env.SignEnvironment;
import cn.veltanix.sign.android.api.util.TrustLog;
import cn.veltanix.sign.android.api.domain.EvidenceType;
import cn.veltanix.sign.android.api.domain.SignResult;
import cn.veltanix.sign.android.api.domain.SignatureType;
import cn.veltanix.sign.android.api.sign.task.base.SignTask;
import cn.veltanix.sign.android.api.sign.bean.signature.Digest;
import cn.veltanix.sign.android.api.sign.bean.signature.FormInfo;
import cn.veltanix.sign.android.api.sign.bean.signature.GenTrust;
import cn.veltanix.sign.android.api.sign.bean.signature.Snapshot;
import cn.veltanix.sign.android.api.sign.digest.SignCodec;
import cn.veltanix.sign.android.api.sign.digest.SignCrypto;

import java.io.UnsupportedEncodingException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Iterator;

public class DataSignEngine
{

    /**
     * Set by setBusiness; together with serverCertSet it is a gate that checkReady tests before
     * any request is built.
     */
    boolean businessSet;
    private int pendingIndex;
    boolean initialized;
    Context context;
    SignEnvironment environment;
    OnTrustSignResultListener resultListener;
    /**
     * Set only once setServerCert has parsed the certificate and stored both the key and its
     * identifier.
     */
    boolean serverCertSet;
    /**
     * The user sign picked by the latest startSign; it is cleared at the start of each search, so
     * a failed lookup leaves it null.
     */
    UserSignConfig selectedConfig;
    /**
     * Shared session state (channel, server key and cert id, original data, unit signs and user
     * signs); reset and finalizeApi clear it.
     */
    SignStore store;
    SignTask currentTask;
    /**
     * True once a sign task has started and its callback is attached; while it is true, startSign
     * refuses with ERROR_DIALOG_IS_REPEAT_CALL.
     */
    boolean signing;
    private String businessId;
    /**
     * Replaced by a fresh SignResult on each startSign before the task starts, so an out-of-memory
     * failure can be reported through it.
     */
    SignResult lastResult;

    public DataSignEngine()
    {
        signing = false;
        initialized = false;
        businessSet = false;
        serverCertSet = false;
        selectedConfig = null;
        lastResult = null;
    }

    private static void attachScript(UserSignConfig userSignConfig, String script)
    {
        try
        {
            Snapshot snapshot = userSignConfig.getSnapshot();
            SignCrypto.init();
            snapshot.Script = Base64.encodeToString(SignCrypto.encodeScript(script.getBytes("ASCII")), Base64.NO_WRAP);
        }
        catch(UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Prepares the environment and logs any permissions it reports as missing, but marks the
     * engine initialized either way; missing permissions only produce log output.
     */
    protected DataSignEngine(Context context)
    {
        signing = false;
        initialized = false;
        businessSet = false;
        serverCertSet = false;
        selectedConfig = null;
        lastResult = null;
        this.context = context;
        store = new SignStore();
        environment = SignEnvironment.getInstance(context);
        environment.prepare();
        ArrayList<String> missingPermissions = environment.getMissingPermissions();
        String s = "";
        // Each line is left-justified to 55 characters and closed with '|'. For example, "| " plus
        // an 18-character permission name is 20 characters, so it gets 35 spaces before the bar.
        if(missingPermissions != null && missingPermissions.size() != 0)
        {
            TrustLog.info("TrustSign", "--------------------------------------------------------");
            TrustLog.info("TrustSign", String.format("%-55s|\n", new Object[] {
                    "| DataSignAPI requires permissions:"
            }));
            TrustLog.info("TrustSign", String.format("%-55s|\n", new Object[] {
                    "| (lack of any one of those may cause function loss)"
            }));
            TrustLog.info("TrustSign", "--------------------------------------------------------");
            String permission;
            // The body assigns permission before the update clause appends it, so each permission
            // gets exactly one padded line.
            for(Iterator<String> ite = missingPermissions.iterator(); ite.hasNext(); s+= String.format("%-55s|\n", new Object[] {
                    "| " + permission
            }))
                permission = ite.next();

            TrustLog.info("TrustSign", s);
            TrustLog.info("TrustSign", "--------------------------------------------------------");
            TrustLog.write(s, true);
        }
        initialized = true;
    }

    private static String encryptToBase64(String script)
    {
        String encoded;
        try
        {
            SignCrypto.init();
            encoded = Base64.encodeToString(SignCrypto.encodeScript(script.getBytes("ASCII")), Base64.NO_WRAP);
        }
        catch(UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return null;
        }
        return encoded;
    }

    /**
     * Attaches evidence to the first user sign whose index matches. Only the SignCrypto hash of
     * data is passed on, not the bytes, and the item's own return code is returned. Checks run in
     * order (initialized, matching index, then non-empty data), so an unknown index with empty
     * data yields ERROR_WRONG_SIGNINDEX.
     */
    protected int addEvidence(int index, byte data[], EvidenceType evidenceType)
    {
        if(!initialized)
            return TrustSignAPI.ERROR_API_NOT_INITED;
        SignItem found = null;
        SignItem sigItem;
        for(Iterator<SignItem> ite = store.getUserSigns().iterator(); ite.hasNext();)
        {
            sigItem = ite.next();
            if(sigItem.getSignIndex() != index)
                continue;
            found = sigItem;
            break;
        }

        if(found == null)
            return TrustSignAPI.ERROR_WRONG_SIGNINDEX;
        if(data != null && data.length > 0)
        {
            SignCrypto.init();
            return found.addEvidence(0, SignCrypto.hash(data), evidenceType);
        } else
        {
            return TrustSignAPI.ERROR_ADD_EVIDENCE_NULL_CONTENT;
        }
    }

    /**
     * Works like addEvidence, but the data is kept in full as Base64 without line breaks and
     * passed on with the caller's type. Null or empty data is rejected only after the index
     * lookup.
     */
    protected int addIdentification(int index, int type, byte data[])
    {
        if(!initialized)
            return TrustSignAPI.ERROR_API_NOT_INITED;
        SignItem found = null;
        SignItem sigItem;
        for(Iterator<SignItem> ite = store.getUserSigns().iterator(); ite.hasNext();)
        {
            sigItem = ite.next();
            if(sigItem.getSignIndex() != index)
                continue;
            found = sigItem;
            break;
        }

        if(found == null)
            return TrustSignAPI.ERROR_WRONG_SIGNINDEX;
        if(data != null && data.length > 0)
            return found.addIdentification(type, Base64.encodeToString(data, Base64.NO_WRAP));
        else
            return TrustSignAPI.ERROR_ADD_IDENTIFICATION_NULL_CONTENT;
    }

    /**
     * Unit signs are appended without any duplicate check, so adding the same config twice puts it
     * in the request's unit sign list twice.
     */
    protected int addUnitSign(UnitSignConfig unitSignConfig)
    {
        if(!initialized)
            return TrustSignAPI.ERROR_API_NOT_INITED;
        if(unitSignConfig == null)
            return TrustSignAPI.ERROR_ILLEGAL_CACHET;
        store.getUnitSigns().add(unitSignConfig);
        return 0;
    }

    /**
     * A user sign is keyed by index and sign type together. With (1,3) stored, adding (1,3)
     * replaces it in place and keeps its position, while adding (1,2) appends. userSignConfig must
     * not be null, since getSigner is called on it first.
     */
    protected int addUserSign(UserSignConfig userSignConfig)
    {
        if(!initialized)
        {
            return TrustSignAPI.ERROR_API_NOT_INITED;
        } else
        {
            if(userSignConfig.getSigner() == null)
                return TrustSignAPI.ERROR_SIGNATURE_CONFIG_NULL_SIGNER;
            ArrayList<SignItem> userSigns = store.getUserSigns();
            int size = userSigns.size();
            for(int i = 0; i < size; i++)
                if(userSigns.get(i).getSignIndex() == userSignConfig.getSignIndex() && userSigns.get(i).getSignType() == userSignConfig.getSignType())
                {
                    userSigns.set(i, userSignConfig);
                    return 0;
                }

            userSigns.add(userSignConfig);
            return 0;
        }
    }

    /**
     * Returns 0 or the first failing code, checking in order: initialized, business, server
     * certificate, then whether any UserSignConfig in the list has non-empty signature data. Items
     * of other SignItem types never count as signed.
     */
    protected int checkReady()
    {
        if(!initialized)
            return TrustSignAPI.ERROR_API_NOT_INITED;
        if(!businessSet)
            return TrustSignAPI.ERROR_NULL_BUSINESS;
        if(!serverCertSet)
            return TrustSignAPI.ERROR_WRONG_SERVERCERT;
        ArrayList<SignItem> userSigns = store.getUserSigns();
        boolean signed = false;
        for(int i = 0; i < userSigns.size(); i++)
        {
            SignItem sigItem = userSigns.get(i);
            if(!(sigItem instanceof UserSignConfig))
                continue;
            if(sigItem.getSignatureData() != null && !"".equals(sigItem.getSignatureData()))
                signed = true;
        }

        if(!signed)
            return TrustSignAPI.ERROR_GENREQUEST_NULL_SIGN;
        return 0;
    }

    protected static String getVersion()
    {
        return "Android_Trust_DataSign_API_1.0.02329";
    }

    /**
     * Builds the request in two layers: a random session key encrypts the form JSON, and the
     * server public key encrypts that session key. Any exception along the way makes it return
     * null.
     */
    public static final String buildEncryptedRequest(SignStore signStore)
    {
        SignCrypto.init();
        GenTrust genTrust = new GenTrust();
        FormInfo formInfo = new FormInfo();
        try
        {
            // The session key bytes come from decoding a random 24-character string; the same
            // bytes are encrypted for the server and used to encrypt the form.
            byte sessionKey[] = SignCodec.decode(SignCrypto.randomString(24));
            genTrust.Version = "1.0";
            genTrust.SessionKey = SignCodec.encode(SignCrypto.encryptWithKey(sessionKey, signStore.getServerKey()));
            formInfo.Channel = signStore.getChannel();
            formInfo.OriginalData = signStore.getOriginalData();
            formInfo.UnitSign = signStore.getUnitSigns();
            ArrayList<SignItem> usersigns = signStore.getUserSigns();
            // Iterating a clone lets entries without signature data be removed from the store's
            // own list during the loop without a ConcurrentModificationException. As a result, the
            // store keeps only signed user signs after this call.
            for(SignItem sigItem : (ArrayList<SignItem>)usersigns.clone())
            {
                if(sigItem.getSignatureData() != null && !sigItem.getSignatureData().equals(""))
                    continue;
                usersigns.remove(sigItem);
            }

            formInfo.UserSign = usersigns;
            // The form JSON is encoded as UTF-8 before encryption, and the encrypted bytes are
            // carried as Base64 without line breaks.
            byte form[] = formInfo.getJsonStr().getBytes("UTF-8");
            genTrust.SignReq = Base64.encodeToString(SignCrypto.encryptData(form, sessionKey), Base64.NO_WRAP);
            genTrust.SignReqDig = new Digest();
            genTrust.SignReqDig.Alg = "CRC32";
            // The CRC32 covers the Base64 text of SignReq rather than the plain form, so it can be
            // checked without decrypting.
            genTrust.SignReqDig.Value = SignCrypto.crc32(genTrust.SignReq.getBytes());
            return genTrust.getJsonStr();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Clears the session and drops the context and listener. With initialized false, every method
     * that checks it returns ERROR_API_NOT_INITED afterwards.
     */
    protected void finalizeApi()
    {
        initialized = false;
        businessSet = false;
        serverCertSet = false;
        store.clear();
        environment.release();
        selectedConfig = null;
        resultListener = null;
        context = null;
        if(environment != null)
            environment.release();
    }

    /**
     * Any nonzero checkReady code becomes null here and the reason is lost; callers that need the
     * code can call checkReady first.
     */
    protected Object generate()
    {
        if(checkReady() != 0)
        {
            return null;
        } else
        {
            return buildEncryptedRequest(store);
        }
    }

    // 开始拍照采证签名
    protected int startSign(int index)
    {
        // Only user signs of type 3 with a matching index qualify. A task already on the config is
        // reused. A failure in start() is logged and returned (120404 for out-of-memory, else -1),
        // and leaves no session open.
        if(!initialized)
            return TrustSignAPI.ERROR_API_NOT_INITED;
        // Checked before the index lookup, so a second call while signing is rejected even for a
        // different index.
        if(signing)
            return TrustSignAPI.ERROR_DIALOG_IS_REPEAT_CALL;

        selectedConfig = null;
        Iterator<SignItem> ite = store.getUserSigns().iterator();
        while(ite.hasNext())
        {
            SignItem item = ite.next();
            // The type is compared as the raw value 3; a sign at this index with any other type is
            // skipped, giving ERROR_WRONG_SIGNINDEX.
            if(item.getSignIndex() == index && item.getSignType() == 3)
            {
                selectedConfig = (UserSignConfig)item;
                break;
            }
        }

        if(selectedConfig == null)
            return TrustSignAPI.ERROR_WRONG_SIGNINDEX;
        else
        {
            // A task already attached to the config takes precedence; otherwise a PhotoSignTask is
            // built from the current context, the config and the environment.
            if(selectedConfig.getSignTask() != null)
                currentTask = selectedConfig.getSignTask();
            else
            {
                currentTask = new PhotoSignTask(context, selectedConfig, environment);
            }
            lastResult = new SignResult();
            try
            {
                currentTask.start();
            }
            catch(Throwable throwable)
            {
                String message = throwable.getMessage();
                if(message != null)
                    TrustLog.error("TrustSign", message);
                // A NoClassDefFoundError additionally shows a short toast centered on screen.
                if(throwable instanceof NoClassDefFoundError)
                {
                    Toast toast = Toast.makeText(context, "\u6ca1\u6709\u68c0\u6d4b\u5230\u62cd\u7167\u7b7e\u540d\u6240\u7528\u7684\u63d2\u4ef6\u5305", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                // The listener hears of a failure only for OutOfMemoryError, with the index,
                // SIGN_TYPE_DATASIGN and ERROR_OUT_OF_MEMORY. Other failures reach the caller only
                // through the return value.
                if((throwable instanceof OutOfMemoryError) && resultListener != null)
                    {
                        lastResult.setSignIndex(index);
                        lastResult.setSignType(SignatureType.SIGN_TYPE_DATASIGN);
                        lastResult.setResultCode(TrustSignAPI.ERROR_OUT_OF_MEMORY);
                        resultListener.onSignResult(lastResult);
                    }
                return (throwable instanceof OutOfMemoryError) ? TrustSignAPI.ERROR_OUT_OF_MEMORY : -1;
            }

            // The callback, bound to this engine and the index, is attached only after start()
            // returns normally, and signing is set last.
            currentTask.setCallback(new SignCallback(this, index));
            signing = true;
            return 0;
        }
    }

    /**
     * Unlike finalizeApi, this keeps initialized, the context and the environment and re-prepares
     * the environment, so the engine can be filled again for a new request. The listener is
     * dropped and must be set again.
     */
    protected void reset()
    {
        businessSet = false;
        serverCertSet = false;
        store.clear();
        environment.prepare();
        selectedConfig = null;
        resultListener = null;
    }

    /**
     * A null context is ignored, which keeps the previous one for both the engine and the
     * environment.
     */
    protected void setContext(Context context)
    {
        if(context != null)
        {
            this.context = context;
            environment.setContext(context);
        }
    }

    /**
     * The id must be exactly 16 characters. "ABCDEF0123456789" is stored as the channel, while a
     * 15- or 17-character id returns ERROR_ILLEGAL_BUSINESS. Null and empty ids are reported
     * separately as ERROR_NULL_BUSINESS.
     */
    protected int setBusiness(String businessId)
    {
        if(!initialized)
            return TrustSignAPI.ERROR_API_NOT_INITED;
        if(businessId == null || businessId.equals(""))
            return TrustSignAPI.ERROR_NULL_BUSINESS;
        if(businessId.length() != 16)
            return TrustSignAPI.ERROR_ILLEGAL_BUSINESS;
        else
        {
            store.setChannel(businessId);
            businessSet = true;
            return 0;
        }
    }

    protected void setResultListener(OnTrustSignResultListener listener)
    {
        resultListener = listener;
    }

    /**
     * Only null is rejected; the config is stored and the form carries it as OriginalData.
     */
    protected int setOriginal(OriginalConfig originalConfig)
    {
        if(!initialized)
            return TrustSignAPI.ERROR_API_NOT_INITED;
        if(originalConfig != null)
        {
            store.setOriginalData(originalConfig);
            return 0;
        } else
        {
            return TrustSignAPI.ERROR_NULL_ORIGINAL_CONTENT;
        }
    }

    // 设置服务器证书
    protected int setServerCert(String serverCert)
    {
        SignCrypto.init();
        if(!initialized)
            return TrustSignAPI.ERROR_API_NOT_INITED;
        if (serverCert == null || "".equals(serverCert))
            return TrustSignAPI.ERROR_NULL_SERVERCERT;
        // The key and the identifier are both derived before either is stored, so a certificate
        // that fails to parse leaves the store and serverCertSet unchanged and returns
        // ERROR_WRONG_SERVERCERT. The key comes from decodeBytes of the string's bytes, the
        // identifier from decode of the string itself.
        try
        {
            PublicKey publicKey = SignCrypto.toPublicKey(SignCodec.decodeBytes(serverCert.getBytes()));
            String certId = SignCrypto.certIdentifier(SignCodec.decode(serverCert));
            store.setServerKey(publicKey);
            store.setCertId(certId);
            serverCertSet = true;
            return 0;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return TrustSignAPI.ERROR_WRONG_SERVERCERT;
    }
}
