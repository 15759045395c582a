package cn.veltanix.sign.android.api.sign;

/**
 * A sign rule kept on the server, named by its id; SignRule.setServerConfigRule takes the id as Tid.
 */
public class SignRule$SeverConfigRule
{
    String severRuleId;

    public SignRule$SeverConfigRule(String severRuleId)
    {
        this.severRuleId = severRuleId;
    }
}
