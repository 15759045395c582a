/*
 * Holds a name and value pair, both marked for serialization, that OriginalConfig references
 * through its XMLNode field, along with an unmarked reference to the parent configuration.
 */
package cn.veltanix.sign.android.api.sign;

import cn.veltanix.sign.android.common.annotation.SerializedField;

import java.io.Serializable;

final class OriginalConfigXmlNode
    implements Serializable
{

    private OriginalConfigXmlNode(OriginalConfig parent, String name, String value)
    {
    }

    private static final long serialVersionUID = -1031136544507814433L;

    @SerializedField
    private String name;

    @SerializedField
    private String value;

    private OriginalConfig parent;
}
