package cn.veltanix.sign.android.api.sign;

import cn.veltanix.sign.android.common.annotation.SerializedField;
import cn.veltanix.sign.android.api.env.SignEnvironment;

/**
 * RuleType picks the active rule: "1" keyword, "2" XYZ, "3" server rule id in Tid. Each setter
 * overwrites RuleType but leaves the other rule fields in place.
 */
public class SignRule
{

    @SerializedField
    private SignRule$KWRule KWRule;

    @SerializedField
    private String RuleType;

    @SerializedField
    private String Tid;

    @SerializedField
    private SignRule$XYZRule XYZRule;

    protected String getRuleType()
    {
        return RuleType;
    }

    protected void setKWImageIfExists(SignEnvironment paramSignEnvironment, int paramInt1, int paramInt2)
    {
        SignRule$KWRule localKWRule = this.KWRule;
        // RuleType must be set before this call; a null RuleType throws NullPointerException.
        if ((this.RuleType.equals("1")) && (localKWRule != null))
        {
            localKWRule.XOffset = localKWRule.XOffset;
            localKWRule.YOffset = localKWRule.YOffset;
            localKWRule.SigWidth = paramInt1;
            localKWRule.SigHeight = paramInt2;
        }
    }

    public void setKWRule(SignRule$KWRule paramKWRule)
    {
        // A null rule is ignored and RuleType stays as it was.
        if (paramKWRule == null)
            return;
        this.RuleType = "1";
        this.KWRule = paramKWRule;
    }

    protected void setServerConfigRule(SignRule$SeverConfigRule paramSeverConfigRule)
    {
        if (paramSeverConfigRule == null)
            return;
        this.RuleType = "3";
        this.Tid = paramSeverConfigRule.severRuleId;
    }

    protected void setXYZIfExists(SignEnvironment paramSignEnvironment, int paramInt1, int paramInt2)
    {
        SignRule$XYZRule localXYZRule = this.XYZRule;
        if ((this.RuleType.equals("2")) && (localXYZRule != null))
        {
            localXYZRule.Left = localXYZRule.Left;
            localXYZRule.Top = localXYZRule.Top;
            // Width is added to Left and height is subtracted from Top. For example, Left 100 and
            // Top 500 with a scaled 120 x 60 give Right 220 and Bottom 440.
            localXYZRule.Right = (localXYZRule.Left + paramSignEnvironment.scale((float) paramInt1));
            localXYZRule.Bottom = (localXYZRule.Top - paramSignEnvironment.scale((float) paramInt2));
        }
    }

    public void setXYZRule(SignRule$XYZRule paramXYZRule)
    {
        if (paramXYZRule == null)
            return;
        this.RuleType = "2";
        this.XYZRule = paramXYZRule;
    }
}
