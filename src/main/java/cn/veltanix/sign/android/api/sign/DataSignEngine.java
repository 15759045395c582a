package cn.veltanix.sign.android.api.sign;

import android.content.Context;
import android.util.Base64;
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

/**
 * One signing session. checkReady requires, in order: initialized, business set, server cert set,
 * and at least one UserSignConfig with non-empty signature data.
 */
public class DataSignEngine
{

    boolean businessSet;
    private int pendingIndex;
    boolean initialized;
    Context context;
    SignEnvironment environment;
    OnTrustSignResultListener resultListener;
    boolean serverCertSet;
    UserSignConfig selectedConfig;
    SignStore store;
    SignTask currentTask;
    boolean signing;
    private String businessId;
    SignResult lastResult;

    /**
     * Leaves store, environment and context null. reset and finalizeApi dereference them, so they
     * need the Context constructor.
     */
    public DataSignEngine()
    {
        signing = false;
        initialized = false;
        businessSet = false;
        serverCertSet = false;
        selectedConfig = null;
        lastResult = null;
    }

    /**
     * The script is ASCII-encoded, passed through SignCrypto.encodeScript and stored on the
     * snapshot as no-wrap Base64. A null script throws NullPointerException.
     */
    private static void attachScript(UserSignConfig usersignconfig, String s)
    {
        try
        {
            Snapshot snapshot1 = usersignconfig.getSnapshot();
            SignCrypto.init();
            snapshot1.Script = Base64.encodeToString(SignCrypto.encodeScript(s.getBytes("ASCII")), 2);
        }
        catch(UnsupportedEncodingException unsupportedencodingexception)
        {
            unsupportedencodingexception.printStackTrace();
        }
    }

    protected DataSignEngine(Context context1)
    {
        signing = false;
        initialized = false;
        businessSet = false;
        serverCertSet = false;
        selectedConfig = null;
        lastResult = null;
        context = context1;
        store = new SignStore();
        environment = SignEnvironment.getInstance(context1);
        environment.prepare();
        // Missing permissions are only logged. Construction still completes and sets initialized.
        ArrayList<String> arraylist = environment.getMissingPermissions();
        String s = "";
        if(arraylist != null && arraylist.size() != 0)
        {
            TrustLog.info("TrustSign", "--------------------------------------------------------");
            // "%-55s|" pads each line to 55 columns so the closing bars line up.
            TrustLog.info("TrustSign", String.format("%-55s|\n", new Object[] {
                    "| DataSignAPI requires permissions:"
            }));
            TrustLog.info("TrustSign", String.format("%-55s|\n", new Object[] {
                    "| (lack of any one of those may cause function loss)"
            }));
            TrustLog.info("TrustSign", "--------------------------------------------------------");
            String s1;
            // The body assigns s1 before the update clause appends it, so each permission gets
            // exactly one padded line.
            for(Iterator<String> ite = arraylist.iterator(); ite.hasNext(); s+= String.format("%-55s|\n", new Object[] {
                    "| " + s1
            }))
                s1 = (String)ite.next();

            TrustLog.info("TrustSign", s);
            TrustLog.info("TrustSign", "--------------------------------------------------------");
            // The permission block is also passed to TrustLog.write.
            TrustLog.write(s, true);
        }
        initialized = true;
    }

    /**
     * Same encoding as attachScript, but the result is returned, or null if encoding fails.
     */
    private static String encryptToBase64(String s)
    {
        String s1;
        try
        {
            SignCrypto.init();
            s1 = Base64.encodeToString(SignCrypto.encodeScript(s.getBytes("ASCII")), 2);
        }
        catch(UnsupportedEncodingException unsupportedencodingexception)
        {
            unsupportedencodingexception.printStackTrace();
            return null;
        }
        return s1;
    }

    /**
     * Uses the first user sign with this index, whatever its type. It stores a hash of the bytes,
     * not the bytes. Checks run in order: 120101, then 120406, then 120502.
     */
    protected int addEvidence(int i, byte abyte0[], EvidenceType evidencetype)
    {
        if(!initialized)
            return 120101;
        SignItem itemI = null;
        SignItem sigItem;
        for(Iterator<SignItem> ite = store.getUserSigns().iterator(); ite.hasNext();)
        {
            sigItem = (SignItem)ite.next();
            if(sigItem.getSignIndex() != i)
                continue;
            itemI = sigItem;
            break;
        }

        if(itemI == null)
            return 120406;
        if(abyte0 != null && abyte0.length > 0)
        {
            SignCrypto.init();
            return itemI.addEvidence(0, SignCrypto.hash(abyte0), evidencetype);
        } else
        {
            return 120502;
        }
    }

    /**
     * Same lookup as addEvidence. Non-empty data is stored as no-wrap Base64; null or empty gives
     * 120407.
     */
    protected int addIdentification(int i, int j, byte abyte0[])
    {
        if(!initialized)
            return 120101;
        SignItem itemI = null;
        SignItem sigItem;
        for(Iterator<SignItem> ite = store.getUserSigns().iterator(); ite.hasNext();)
        {
            sigItem = (SignItem)ite.next();
            if(sigItem.getSignIndex() != i)
                continue;
            itemI = sigItem;
            break;
        }

        if(itemI == null)
            return 120406;
        if(abyte0 != null && abyte0.length > 0)
            return itemI.addIdentification(j, Base64.encodeToString(abyte0, 2));
        else
            return 120407;
    }

    /**
     * Appended with no duplicate check; only null is rejected.
     */
    protected int addUnitSign(UnitSignConfig unitsignconfig)
    {
        if(!initialized)
            return 120101;
        if(unitsignconfig == null)
            return 120701;
        store.getUnitSigns().add(unitsignconfig);
        return 0;
    }

    /**
     * A config matching an existing index and sign type replaces that entry in place and keeps its
     * position; otherwise it is appended. A null config throws NullPointerException.
     */
    protected int addUserSign(UserSignConfig usersignconfig)
    {
        if(!initialized)
        {
            return 120101;
        } else
        {
            if(usersignconfig.getSigner() == null)
                return 120401;
            ArrayList<SignItem> ite =  store.getUserSigns();
            int i = ite.size();
            for(int j = 0; j < i; j++)
                if(ite.get(j).getSignIndex() == usersignconfig.getSignIndex() && (ite.get(j)).getSignType() == usersignconfig.getSignType())
                {
                    ite.set(j, usersignconfig);
                    return 0;
                }

            ite.add(usersignconfig);
            return 0;
        }
    }

    /**
     * The first failing check wins. A missing server cert reports 120902, not 120901.
     */
    protected int checkReady()
    {
        if(!initialized)
            return 120101;
        if(!businessSet)
            return 120202;
        if(!serverCertSet)
            return 120902;
        ArrayList<SignItem> ite =  store.getUserSigns();
        boolean flag = false;
        for(int i = 0; i < ite.size(); i++)
        {
            SignItem sigItem = ite.get(i);
            if(!(sigItem instanceof UserSignConfig))
                continue;
            if(sigItem.getSignatureData() != null && !"".equals(sigItem.getSignatureData()))
                flag = true;
        }

        if(!flag)
            return 120602;
        return 0;
    }

    protected static String getVersion()
    {
        return "Android_Trust_DataSign_API_1.0.02329";
    }

    /**
     * A random session key is encrypted with the server public key. The UTF-8 form JSON is
     * encrypted with the session key and Base64-encoded. CRC32 is taken over that Base64 text. Any
     * exception returns null.
     */
    public static final String buildEncryptedRequest(SignStore signstore)
    {
        SignCrypto.init();
        GenTrust gentrust = new GenTrust();
        FormInfo forminfo = new FormInfo();
        try
        {
            byte abyte0[] = SignCodec.decode(SignCrypto.randomString(24));
            gentrust.Version = "1.0";
            gentrust.SessionKey = SignCodec.encode(SignCrypto.encryptWithKey(abyte0, signstore.getServerKey()));
            forminfo.Channel = signstore.getChannel();
            forminfo.OriginalData = signstore.getOriginalData();
            forminfo.UnitSign = signstore.getUnitSigns();
            ArrayList<SignItem> usersigns = signstore.getUserSigns();
            // Iterating a clone lets entries be removed without ConcurrentModificationException.
            // Removal hits the list getUserSigns returned, so unsigned user signs leave it.
            for(SignItem sigItem : (ArrayList<SignItem>)usersigns.clone())
            {
                if(sigItem.getSignatureData() != null && !sigItem.getSignatureData().equals(""))
                    continue;
                usersigns.remove(sigItem);
            }

            forminfo.UserSign = usersigns;
            byte abyte1[] = forminfo.getJsonStr().getBytes("UTF-8");
            gentrust.SignReq = Base64.encodeToString(SignCrypto.encryptData(abyte1, abyte0), 2);
            gentrust.SignReqDig = new Digest();
            gentrust.SignReqDig.Alg = "CRC32";
            gentrust.SignReqDig.Value = SignCrypto.crc32(gentrust.SignReq.getBytes());
            return gentrust.getJsonStr();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Only the constructor sets initialized, so after this every gated call returns 120101 and a
     * new engine is needed.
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
     * Returns null when not ready or when the build fails; otherwise the JSON request string.
     */
    protected Object generate()
    {
        if(checkReady() != 0)
        {
            return null;
        } else
        {
            String s = buildEncryptedRequest(store);
            Context context1 = context;
            SignEnvironment signenviroment = environment;
            return s;
        }
    }

    // 开始拍照采证签名
    protected int startSign(int index)
    {
        // Only user signs of type 3 with a matching index qualify. A task already on the config is
        // reused. A failure in start() is logged and returned (120404 for out-of-memory, else -1),
        // and leaves no session open.
        if(!initialized)
            return 120101;
        if(signing)
            return 120403;

        selectedConfig = null;
        Iterator<SignItem> ite = store.getUserSigns().iterator();
        while(ite.hasNext())
        {
            SignItem item = ite.next();
            if(item.getSignIndex() == index && (item).getSignType() == 3)
            {
                selectedConfig = (UserSignConfig)item;
                break;
            }
        }

        if(selectedConfig == null)
            return 120406;
        else
        {
            if(selectedConfig.getSignTask() != null)
                currentTask = selectedConfig.getSignTask();
            else
            {
                currentTask = new PhotoSignTask(context, selectedConfig, environment);
            }
            SignTask signtask = currentTask;
            lastResult = new SignResult();
            try
            {
                signtask.start();
            }
            catch(Throwable throwable)
            {
                String s = throwable.getMessage();
                if(s != null)
                    TrustLog.error("TrustSign", s);
                if(throwable instanceof NoClassDefFoundError)
                {
                    Toast toast = Toast.makeText(context, "\u6ca1\u6709\u68c0\u6d4b\u5230\u62cd\u7167\u7b7e\u540d\u6240\u7528\u7684\u63d2\u4ef6\u5305", 0);
                    toast.setGravity(17, 0, 0);
                    toast.show();
                }
                // Out-of-memory is reported to the listener as 120404, and only if a listener is
                // set.
                if((throwable instanceof OutOfMemoryError) && resultListener != null)
                    {
                        lastResult.setSignIndex(index);
                        lastResult.setSignType(SignatureType.SIGN_TYPE_DATASIGN);
                        lastResult.setResultCode(120404);
                        resultListener.onSignResult(lastResult);
                    }
                return (throwable instanceof OutOfMemoryError) ? 120404 : -1;
            }

            signtask.setCallback(new SignCallback(this, index));
            signing = true;
            return 0;
        }
    }

    /**
     * Keeps initialized and the context. Clears the store, flags and listener, so the listener
     * must be set again.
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

    protected void setContext(Context context1)
    {
        // A null context is ignored.
        if(context1 != null)
        {
            context = context1;
            environment.setContext(context1);
        }
    }

    /**
     * The business id must be exactly 16 characters. Null or empty gives 120202; for example, a
     * 15-character id gives 120201.
     */
    protected int setBusiness(String s)
    {
        if(!initialized)
            return 120101;
        if(s == null || s.equals(""))
            return 120202;
        if(s.length() != 16)
            return 120201;
        else
        {
            store.setChannel(s);
            businessSet = true;
            return 0;
        }
    }

    protected void setResultListener(OnTrustSignResultListener ontrustsignresultlistener)
    {
        resultListener = ontrustsignresultlistener;
    }

    /**
     * Only null is rejected; the config is stored and the form carries it as OriginalData.
     */
    protected int setOriginal(OriginalConfig abyte0)
    {
        if(!initialized)
            return 120101;
        if(abyte0 != null)
        {
            store.setOriginalData(abyte0);
            return 0;
        } else
        {
            return 120301;
        }
    }

    // 设置服务器证书
    protected int setServerCert(String s)
    {
        // The cert is decoded twice, once for the key and once for the identifier. The store
        // changes only after both succeed; any exception leaves it unchanged and returns 120902.
        SignCrypto.init();
        if(!initialized)
            return 120101;
        if (s == null || "".equals(s))
            return 120901;
        try
        {
            PublicKey publickey = SignCrypto.toPublicKey(SignCodec.decodeBytes(s.getBytes()));
            String s1 = SignCrypto.certIdentifier(SignCodec.decode(s));
            store.setServerKey(publickey);
            store.setCertId(s1);
            serverCertSet = true;
            return 0;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return 120902;
    }
}
