package cn.veltanix.sign.android.api.sign;

import cn.veltanix.sign.android.common.annotation.SerializedField;

public class SignRule$KWRule extends SignRule
{

    /**
     * The keyword must be non-empty. Offsets and index are stored unchecked. SigWidth and
     * SigHeight stay 0 until setKWImageIfExists fills them.
     */
    public SignRule$KWRule(String s, int i, int j, int k)
    {
        if(s == null || s.length() == 0)
            throw new IllegalArgumentException("KWRule constructor parameter invalid");
        KW = s;
        XOffset = i;
        YOffset = j;
        KWIndex = k;
    }

    @SerializedField
    private int KWIndex;

    @SerializedField
    private String KW;

    @SerializedField
    int SigHeight;

    @SerializedField
    int SigWidth;

    @SerializedField
    float XOffset;

    @SerializedField
    float YOffset;
}
