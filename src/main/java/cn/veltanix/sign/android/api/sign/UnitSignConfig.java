/*
 * A unit signature that always uses a server-side rule. The constructor rejects a null or empty id
 * and builds a SignRule of type "3" that carries the id as Tid, with IsTSS set true and AppName
 * and Image left unset.
 */
package cn.veltanix.sign.android.api.sign;

import cn.veltanix.sign.android.common.annotation.SerializedField;

public class UnitSignConfig
{

    public UnitSignConfig(String serverRuleId)
    {
        IsTSS = true;
        if(serverRuleId == null || "".equals(serverRuleId))
            throw new IllegalArgumentException("UnitSignConfig constructor parameter invalid");
        SignRule = new SignRule();
        SignRule.setServerConfigRule(new SignRule.ServerConfigRule(serverRuleId));
    }

    @SerializedField
    private String AppName;

    @SerializedField
    private String Image;

    @SerializedField
    private boolean IsTSS;

    @SerializedField
    private SignRule SignRule;
}
