/*
 * Extends Snapshot only to gain getJsonStr, so the inherited Script is also written whenever it is
 * set. The four public form fields are left out of the JSON while null.
 */
package cn.veltanix.sign.android.api.sign.bean.signature;

import cn.veltanix.sign.android.api.sign.OriginalConfig;
import cn.veltanix.sign.android.api.sign.SignItem;
import cn.veltanix.sign.android.api.sign.UnitSignConfig;
import cn.veltanix.sign.android.common.annotation.SerializedField;

import java.util.ArrayList;

/**
 * The signing form, encrypted into the request's SignReq.
 */
public class FormInfo extends Snapshot
{
    @SerializedField
    public String Channel;

    @SerializedField
    public OriginalConfig OriginalData;

    @SerializedField
    public ArrayList<UnitSignConfig> UnitSign;

    @SerializedField
    public ArrayList<SignItem> UserSign;
}
