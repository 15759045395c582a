/*
 * Gives each kind of original an explicit code, 1 or 2, returned by getOriginalType instead of the
 * ordinal. Adding or reordering constants therefore keeps existing codes.
 */
package cn.veltanix.sign.android.api.domain;

/**
 * The kind of an original; its code is the form's originalType (4 is plain data).
 */
public enum OriginalType
{
    ORIGINAL_TYPE_HTML(1),
    ORIGINAL_TYPE_PDF(2);

    private final int originalType;

    OriginalType(int originalType)
    {
        this.originalType = originalType;
    }

    public int getOriginalType()
    {
        return originalType;
    }
}
