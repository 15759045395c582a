/*
 * As a nested field of GenTrust it follows Snapshot's annotated-field rule, so a null Alg or Value
 * is left out.
 */
package cn.veltanix.sign.android.api.sign.bean.signature;

import cn.veltanix.sign.android.common.annotation.SerializedField;

/**
 * A digest of the request: its algorithm and value.
 */
public class Digest
{
    @SerializedField
    public String Alg;

    @SerializedField
    public String Value;
}
