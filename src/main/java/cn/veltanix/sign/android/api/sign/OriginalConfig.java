/*
 * Wraps the document to be signed. A constructor hashes the bytes and stores them as Base64
 * without line breaks in the field for their kind, and the fields marked SerializedField become
 * the OriginalData of the signing request. HTML content must match a pattern checked with find(),
 * so a match anywhere in the text is enough; PDF content is stored as given. The package-level
 * constructor handles plain data and sets the type value 4.
 */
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
    /**
     * SignCrypto hash of the raw bytes; it is not marked for serialization and is computed before
     * any type-specific check.
     */
    private String originalHash;

    private String getOriginalHash()
    {
        return originalHash;
    }

    /**
     * Null or empty data throws IllegalArgumentException before hashing. Only the HTML and PDF
     * branches set originalType and a data field.
     */
    public OriginalConfig(OriginalType originalType, byte data[])
    {
        if(data == null || data.length == 0)
            throw new IllegalArgumentException("OriginalConfig constructor parameter invalid");
        SignCrypto.init();
        originalHash = SignCrypto.hash(data);

        if(originalType == OriginalType.ORIGINAL_TYPE_HTML)
        {
            String html = new String(data);
            byte pattern[] = SignCodec.decode("PC8/XHcrKChccytcdysoXHMqPVxzKig/OiIuKj8ifCcuKj8nfFtcXiciPlxzXSspKT8pK1xzKnxccyopLz8+");
            // Failing the HTML check throws the same message as empty data, so the two cases
            // cannot be told apart by the exception.
            if(!Pattern.compile(new String(pattern), Pattern.CASE_INSENSITIVE).matcher(html).find())
                throw new IllegalArgumentException("OriginalConfig constructor parameter invalid");
            this.originalType = originalType.getOriginalType();
            HtmlData = Base64.encodeToString(data, Base64.NO_WRAP);
            return;
        }
        if(originalType == OriginalType.ORIGINAL_TYPE_PDF)
        {
            this.originalType = originalType.getOriginalType();
            PDFData = Base64.encodeToString(data, Base64.NO_WRAP);
        }
    }

    protected OriginalConfig(byte data[])
    {
        if(data == null || data.length == 0)
        {
            throw new IllegalArgumentException("OriginalConfig constructor parameter invalid");
        } else
        {
            originalType = 4;
            SignCrypto.init();
            originalHash = SignCrypto.hash(data);
            Data = Base64.encodeToString(data, Base64.NO_WRAP);
            return;
        }
    }

    /**
     * find() accepts a match anywhere in text, not only a whole-string match.
     */
    private static boolean matchesPattern(String regex, String text)
    {
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(text).find();
    }

    private boolean matchesHtmlPattern(String html)
    {
        byte pattern[] = SignCodec.decode("PC8/XHcrKChccytcdysoXHMqPVxzKig/OiIuKj8ifCcuKj8nfFtcXiciPlxzXSspKT8pK1xzKnxccyopLz8+");
        return matchesPattern(new String(pattern), html);
    }

}
