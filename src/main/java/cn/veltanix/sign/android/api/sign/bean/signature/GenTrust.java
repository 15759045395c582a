/*
 * Like FormInfo, it gains getJsonStr from Snapshot, and its nested Digest is written field by
 * field under the same annotation rule.
 */
package cn.veltanix.sign.android.api.sign.bean.signature;

import cn.veltanix.sign.android.common.annotation.SerializedField;

/**
 * The encrypted request genTEncData answers.
 */
public class GenTrust extends Snapshot
{
    @SerializedField
    public String Version;

    @SerializedField
    public String SessionKey;

    @SerializedField
    public String SignReq;

    @SerializedField
    public Digest SignReqDig;
}
