/*
 * One static Gson serves every subclass; Gson instances are thread-safe, so concurrent getJsonStr
 * calls can share it.
 */
package cn.veltanix.sign.android.api.sign.bean.signature;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import cn.veltanix.sign.android.common.annotation.SerializedField;

/**
 * A user sign's handwriting script (Base64), and the base of the request's JSON beans: getJsonStr
 * writes the fields marked @SerializedField, nested ones included, under their own names; null
 * fields are left out.
 */
public class Snapshot
{
    private static final Gson GSON = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy()
    {
        @Override
        public boolean shouldSkipField(FieldAttributes f)
        {
            // The annotation is the only filter, so unannotated fields such as
            // UserSignConfig.signTask are skipped wherever they are nested. Gson still drops null
            // values by default.
            return f.getAnnotation(SerializedField.class) == null;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz)
        {
            return false;
        }
    }).create();

    @SerializedField
    public String Script;

    public String getJsonStr()
    {
        return GSON.toJson(this);
    }
}
