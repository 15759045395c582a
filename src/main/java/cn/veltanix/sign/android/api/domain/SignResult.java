/*
 * Mutable holder filled through setters before it reaches OnTrustSignResultListener. Until they
 * are set, the fields read as 0 and null, so an unset resultCode reads as 0.
 */
package cn.veltanix.sign.android.api.domain;

/**
 * The outcome of one sign board: which user sign, what kind, and the code (0 or a TrustSignAPI
 * error).
 */
public class SignResult
{
    private int signIndex;
    private SignatureType signType;
    private int resultCode;

    public int getSignIndex()
    {
        return signIndex;
    }

    public void setSignIndex(int signIndex)
    {
        this.signIndex = signIndex;
    }

    public void setSignType(SignatureType signType)
    {
        this.signType = signType;
    }

    public int getResultCode()
    {
        return resultCode;
    }

    public void setResultCode(int resultCode)
    {
        this.resultCode = resultCode;
    }
}
