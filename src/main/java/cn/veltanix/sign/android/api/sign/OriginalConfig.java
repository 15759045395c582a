package cn.veltanix.sign.android.api.sign;

import android.util.Base64;

import cn.veltanix.sign.android.common.annotation.SerializedField;
import cn.veltanix.sign.android.api.domain.OriginalType;
import cn.veltanix.sign.android.api.sign.digest.SignCodec;
import cn.veltanix.sign.android.api.sign.digest.SignCrypto;

import java.util.regex.Pattern;

public class OriginalConfig
{

    @SerializedField
    private String Data;

    @SerializedField
    private String HtmlData;

    @SerializedField
    private String PDFData;

    @SerializedField
    private OriginalConfigXmlNode XMLNode;

    @SerializedField
    private int originalType;
    private String originalHash;

    private String getOriginalHash()
    {
        return originalHash;
    }

    /**
     * Rejects null or empty bytes. HTML input must match the decoded pattern or it is rejected. A
     * type other than HTML or PDF leaves originalType and every data field unset.
     */
    public OriginalConfig(OriginalType originaltype, byte abyte0[])
    {
        if(abyte0 == null || abyte0.length == 0)
            throw new IllegalArgumentException("OriginalConfig constructor parameter invalid");
        SignCrypto.init();
        originalHash = SignCrypto.hash(abyte0);

        if(originaltype == OriginalType.ORIGINAL_TYPE_HTML)
        {
            // Decoded with the platform default charset.
            String s = new String(abyte0);
            byte abyte1[] = SignCodec.decode("PC8/XHcrKChccytcdysoXHMqPVxzKig/OiIuKj8ifCcuKj8nfFtcXiciPlxzXSspKT8pK1xzKnxccyopLz8+");
            if(!Pattern.compile(new String(abyte1), 2).matcher(s).find())
                throw new IllegalArgumentException("OriginalConfig constructor parameter invalid");
            originalType = originaltype.getOriginalType();
            // Flag 2 is Base64.NO_WRAP, so the encoded text has no line breaks.
            HtmlData = Base64.encodeToString(abyte0, 2);
            return;
        }
        if(originaltype == OriginalType.ORIGINAL_TYPE_PDF)
        {
            originalType = originaltype.getOriginalType();
            PDFData = Base64.encodeToString(abyte0, 2);
        }
    }

    protected OriginalConfig(byte abyte0[])
    {
        if(abyte0 == null || abyte0.length == 0)
        {
            throw new IllegalArgumentException("OriginalConfig constructor parameter invalid");
        } else
        {
            // This constructor always sets type code 4 and fills Data.
            originalType = 4;
            SignCrypto.init();
            originalHash = SignCrypto.hash(abyte0);
            Data = Base64.encodeToString(abyte0, 2);
            return;
        }
    }

    /**
     * Flag 2 is Pattern.CASE_INSENSITIVE. find() accepts a match anywhere in s1, not only a
     * whole-string match.
     */
    private static boolean matchesPattern(String s, String s1)
    {
        return Pattern.compile(s, 2).matcher(s1).find();
    }

    private boolean matchesHtmlPattern(String s)
    {
        byte abyte0[] = SignCodec.decode("PC8/XHcrKChccytcdysoXHMqPVxzKig/OiIuKj8ifCcuKj8nfFtcXiciPlxzXSspKT8pK1xzKnxccyopLz8+");
        return matchesPattern(new String(abyte0), s);
    }

}
