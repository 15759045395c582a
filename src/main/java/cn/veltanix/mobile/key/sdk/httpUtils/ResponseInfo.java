/*
 * Generic reply holder filled by ResponseDialogCallback; getData returns data unchanged, or null
 * when the reply had none.
 */
package cn.veltanix.mobile.key.sdk.httpUtils;

/**
 * A key server reply: {"errorCode": 810000 or an error code, "data": {...}}.
 */
public class ResponseInfo<T> {
    public int errorCode;
    public T data;

    public T getData() {
        return data;
    }
}
