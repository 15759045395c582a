package cn.veltanix.sign.android.api.sign;

import cn.veltanix.sign.android.common.annotation.SerializedField;

public class SignRule$XYZRule extends SignRule
{

    /**
     * Arguments are left, top, right and bottom, then the page. All coordinates must be within
     * 0..842. Top minus bottom and right minus left must each be within 25..350. For example,
     * 100/500/200/440 passes.
     */
    public SignRule$XYZRule(float f, float f1, float f2, float f3, int i)
    {
        if(f3 < 0.0F || f3 > 842F || f < 0.0F || f > 842F || f1 < 0.0F || f1 > 842F || f2 < 0.0F || f2 > 842F)
            throw new IllegalArgumentException("XYZRule constructor parameter invalid");
        if(f1 - f3 < 25F || f2 - f < 25F)
            throw new IllegalArgumentException("XYZRule coordinate  must between 25-350");
        if(f1 - f3 > 350F || f2 - f > 350F)
            throw new IllegalArgumentException("XYZRule coordinate  must between 25-350");
        Left = f;
        Top = f1;
        Right = f2;
        Bottom = f3;
        // Overwrites the default Pageno of 1 unconditionally.
        Pageno = i;
    }

    @SerializedField
    float Bottom;

    @SerializedField
    private int Pageno = 1;

    @SerializedField
    float Left;

    @SerializedField
    float Right;

    @SerializedField
    float Top;
}
