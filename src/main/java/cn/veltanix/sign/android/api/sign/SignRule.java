/*
 * Describes where a signature is placed, in one of three forms selected by RuleType: "1" for a
 * keyword rule, "2" for fixed coordinates and "3" for a rule kept on the server under an id. Each
 * setter ignores null and otherwise sets RuleType together with its rule, so the last non-null
 * setter called decides the form. The set...IfExists methods later fill in the signature size for
 * the active form only. They need RuleType set first, since they call equals on it.
 */
package cn.veltanix.sign.android.api.sign;

import cn.veltanix.sign.android.common.annotation.SerializedField;
import cn.veltanix.sign.android.api.env.SignEnvironment;

public class SignRule
{

    @SerializedField
    private KWRule KWRule;

    @SerializedField
    private String RuleType;

    @SerializedField
    private String Tid;

    @SerializedField
    private XYZRule XYZRule;

    protected String getRuleType()
    {
        return RuleType;
    }

    /**
     * Copies the raw width and height into the keyword rule without scaling, unlike
     * setXYZIfExists.
     */
    protected void setKWImageIfExists(SignEnvironment environment, int width, int height)
    {
        if ((this.RuleType.equals("1")) && (KWRule != null))
        {
            KWRule.SigWidth = width;
            KWRule.SigHeight = height;
        }
    }

    public void setKWRule(KWRule rule)
    {
        if (rule == null)
            return;
        this.RuleType = "1";
        this.KWRule = rule;
    }

    protected void setServerConfigRule(ServerConfigRule rule)
    {
        if (rule == null)
            return;
        this.RuleType = "3";
        this.Tid = rule.serverRuleId;
    }

    /**
     * Derives the far corners of the box from its origin using sizes scaled by the environment.
     * Right grows from Left, while Bottom drops from Top because Top lies above Bottom. With Left
     * 100, Top 500 and scaled sizes 120 and 60, Right becomes 220 and Bottom 440.
     */
    protected void setXYZIfExists(SignEnvironment environment, int width, int height)
    {
        if ((this.RuleType.equals("2")) && (XYZRule != null))
        {
            XYZRule.Right = (XYZRule.Left + environment.scale(width));
            XYZRule.Bottom = (XYZRule.Top - environment.scale(height));
        }
    }

    public void setXYZRule(XYZRule rule)
    {
        if (rule == null)
            return;
        this.RuleType = "2";
        this.XYZRule = rule;
    }

    public static class KWRule extends SignRule
    {

        /**
         * Only the keyword is validated and must be non-empty; the offsets and the index are
         * stored unchecked.
         */
        public KWRule(String keyword, int xOffset, int yOffset, int index)
        {
            if(keyword == null || keyword.length() == 0)
                throw new IllegalArgumentException("KWRule constructor parameter invalid");
            KW = keyword;
            XOffset = xOffset;
            YOffset = yOffset;
            KWIndex = index;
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

    public static class XYZRule extends SignRule
    {

        public XYZRule(float left, float top, float right, float bottom, int page)
        {
            // All four coordinates must lie between 0 and 842, and the box must be 25 to 350 units
            // both wide and tall, with top above bottom. Left 100, right 200, bottom 300 and top
            // 400 give a 100 by 100 box that is accepted; top 310 gives a height of 10 and throws.
            if(bottom < 0.0F || bottom > 842F || left < 0.0F || left > 842F || top < 0.0F || top > 842F || right < 0.0F || right > 842F)
                throw new IllegalArgumentException("XYZRule constructor parameter invalid");
            if(top - bottom < 25F || right - left < 25F)
                throw new IllegalArgumentException("XYZRule coordinate  must between 25-350");
            if(top - bottom > 350F || right - left > 350F)
                throw new IllegalArgumentException("XYZRule coordinate  must between 25-350");
            Left = left;
            Top = top;
            Right = right;
            Bottom = bottom;
            Pageno = page;
        }

        @SerializedField
        float Bottom;

        /**
         * Defaults to 1, but the constructor overwrites it with the page argument.
         */
        @SerializedField
        private int Pageno = 1;

        @SerializedField
        float Left;

        @SerializedField
        float Right;

        @SerializedField
        float Top;
    }

    /**
     * A sign rule kept on the server, named by its id; setServerConfigRule takes the id as Tid.
     */
    public static class ServerConfigRule
    {
        String serverRuleId;

        public ServerConfigRule(String serverRuleId)
        {
            this.serverRuleId = serverRuleId;
        }
    }
}
