/*
 * The four parts of a sign result that parseSignInfo can be asked for.
 */
package cn.veltanix.mobile.key.sdk.api;

/**
 * The part of a sign result that parseSignInfo reads.
 */
public enum InfoType {
    TYPE_ORIGINAL, TYPE_CERT, TYPE_IMAGE, TYPE_SIGNVALUE
}
