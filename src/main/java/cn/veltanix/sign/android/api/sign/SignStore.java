/*
 * Holds one session's collected request state. The getters hand out the live lists, so callers add
 * signs to them directly. clear empties everything so the next session starts blank. The channel,
 * original and key stay null until set, and callers must allow for that.
 */
package cn.veltanix.sign.android.api.sign;

import java.security.PublicKey;
import java.util.ArrayList;

/**
 * What a session collects for the request: business channel, original, signs and the server
 * certificate's key and identifier.
 */
public class SignStore
{
    private final ArrayList<SignItem> userSigns = new ArrayList<SignItem>();
    private final ArrayList<UnitSignConfig> unitSigns = new ArrayList<UnitSignConfig>();
    private String channel;
    private OriginalConfig originalData;
    private PublicKey serverKey;
    private String certId;

    ArrayList<SignItem> getUserSigns()
    {
        return userSigns;
    }

    ArrayList<UnitSignConfig> getUnitSigns()
    {
        return unitSigns;
    }

    String getChannel()
    {
        return channel;
    }

    void setChannel(String channel)
    {
        this.channel = channel;
    }

    OriginalConfig getOriginalData()
    {
        return originalData;
    }

    void setOriginalData(OriginalConfig originalData)
    {
        this.originalData = originalData;
    }

    PublicKey getServerKey()
    {
        return serverKey;
    }

    void setServerKey(PublicKey serverKey)
    {
        this.serverKey = serverKey;
    }

    void setCertId(String certId)
    {
        this.certId = certId;
    }

    /**
     * The lists are emptied in place rather than replaced, so a list a caller still holds from
     * getUserSigns also becomes empty.
     */
    void clear()
    {
        userSigns.clear();
        unitSigns.clear();
        channel = null;
        originalData = null;
        serverKey = null;
        certId = null;
    }
}
