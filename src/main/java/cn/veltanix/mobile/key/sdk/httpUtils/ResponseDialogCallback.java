/*
 * Wraps each request in a modal progress dialog, shown in onBefore and closed in onAfter. It turns
 * the reply body into a ResponseInfo whose data type is found by reflection on the concrete
 * subclass. A subclass supplies onSuccess and onError plus one handler method whose first
 * parameter is ResponseInfo<X>; X then tells Gson how to parse the data field.
 */
package cn.veltanix.mobile.key.sdk.httpUtils;

import android.app.Activity;
import android.app.ProgressDialog;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cn.veltanix.okgo.callback.AbsCallback;
import okhttp3.Response;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Shows a wait dialog on the Activity while its request runs and parses the reply into a
 * ResponseInfo whose data has the type that the subclass's handle...Response(ResponseInfo<X> ...)
 * reads; the callbacks extend it raw. onSuccess and onError come on the main thread.
 */
public abstract class ResponseDialogCallback<T> extends AbsCallback<T> {
    private final Activity activity;
    private ProgressDialog dialog;

    public ResponseDialogCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onBefore() {
        // No dialog is shown for a finishing Activity, so dialog can stay null; this is why
        // onAfter checks it.
        if (activity != null && !activity.isFinishing()) {
            // The dialog is indeterminate and not cancelable, so the user cannot close it while
            // the request runs.
            dialog = ProgressDialog.show(activity, null, "请稍候…", true, false);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public T convertSuccess(Response response) throws Exception {
        JsonObject json = JsonParser.parseString(response.body().string()).getAsJsonObject();
        ResponseInfo<Object> info = new ResponseInfo<>();
        // A body without errorCode throws here, and the conversion fails.
        info.errorCode = json.get("errorCode").getAsInt();
        JsonElement data = json.get("data");
        // When data is absent or JSON null, info.data stays null, and handlers must allow for
        // that.
        if (data != null && !data.isJsonNull()) {
            info.data = new Gson().fromJson(data, dataType());
        }
        return (T) info;
    }

    @Override
    public void onAfter() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private Type dataType() {
        // getDeclaredMethods returns methods in no fixed order, so the first match wins. For
        // example, UpdateKeyCallback's handleUpdateResponse gives ResetRes.
        for (Method method : getClass().getDeclaredMethods()) {
            Type[] params = method.getGenericParameterTypes();
            if (params.length > 0 && params[0] instanceof ParameterizedType
                    && ((ParameterizedType) params[0]).getRawType() == ResponseInfo.class) {
                return ((ParameterizedType) params[0]).getActualTypeArguments()[0];
            }
        }
        // With no matching method, Gson parses the data into its generic Object form of maps and
        // lists.
        return Object.class;
    }
}
