/*
 * Its only constant is data signing, which SignResult stores as signType.
 */
package cn.veltanix.sign.android.api.domain;

/**
 * The kind of signing a SignResult reports.
 */
public enum SignatureType
{
    SIGN_TYPE_DATASIGN
}
