/*
 * Gives each evidence kind a fixed code from 1 to 3. getEvidenceType returns that code, not the
 * ordinal, so reordering the constants keeps the codes stable.
 */
package cn.veltanix.sign.android.api.domain;

/**
 * What an evidence is; its code goes into the form beside the evidence's hash.
 */
public enum EvidenceType
{
    EVIDENCE_TYPE_PHOTO(1),
    EVIDENCE_TYPE_AUDIO(2),
    EVIDENCE_TYPE_VIDEO(3);

    private final int evidenceType;

    EvidenceType(int evidenceType)
    {
        this.evidenceType = evidenceType;
    }

    public int getEvidenceType()
    {
        return evidenceType;
    }
}
