/*
 * Holds one slot's data in fields whose names are the JSON keys, since Snapshot's Gson writes each
 * annotated field under its own name; renaming a field changes the request. Subclasses fill
 * SignIndex and SignType. The package appends evidence and identification entries in call order
 * and never merges them, so the same index added twice gives two entries.
 */
package cn.veltanix.sign.android.api.sign;

import cn.veltanix.sign.android.api.domain.EvidenceType;
import cn.veltanix.sign.android.common.annotation.SerializedField;

import java.util.ArrayList;

/**
 * A signature slot of the form: its index and type, the signature data once signed, the evidence
 * hashes and the identification data bound to it.
 */
public abstract class SignItem
{
    @SerializedField
    int SignIndex;

    @SerializedField
    int SignType;

    @SerializedField
    String SignatureData;

    /**
     * Starts empty rather than null, so the key is written as an empty array even when nothing was
     * added.
     */
    @SerializedField
    private ArrayList<EvidenceItem> Evidence = new ArrayList<EvidenceItem>();

    @SerializedField
    private ArrayList<IdentificationItem> Identification = new ArrayList<IdentificationItem>();

    static class EvidenceItem
    {
        @SerializedField
        int Index;

        @SerializedField
        int Type;

        @SerializedField
        String Hash;
    }

    static class IdentificationItem
    {
        @SerializedField
        int Method;

        @SerializedField
        String Data;
    }

    public int getSignIndex()
    {
        return SignIndex;
    }

    public int getSignType()
    {
        return SignType;
    }

    public String getSignatureData()
    {
        return SignatureData;
    }

    void setSignatureData(String signatureData)
    {
        SignatureData = signatureData;
    }

    /**
     * Binds an evidence's hash with its type; a null type gives 120503.
     */
    int addEvidence(int index, String hash, EvidenceType evidenceType)
    {
        if(evidenceType == null)
            return 120503;
        EvidenceItem item = new EvidenceItem();
        item.Index = index;
        // The JSON carries the enum's numeric code, not its name.
        item.Type = evidenceType.getEvidenceType();
        item.Hash = hash;
        Evidence.add(item);
        return 0;
    }

    /**
     * Binds identification data (Base64) made by the given method.
     */
    int addIdentification(int method, String data)
    {
        IdentificationItem item = new IdentificationItem();
        item.Method = method;
        item.Data = data;
        Identification.add(item);
        return 0;
    }
}
