package cn.veltanix.mobile.key.sdk.httpEntity;

/**
 * A reply whose data carries nothing.
 */
public class ResNullInfo {
}
