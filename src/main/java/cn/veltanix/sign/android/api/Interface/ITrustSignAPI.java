/*
 * Describes a staged signing session built up by index: context, listener and server certificate
 * are set, and the original, evidence, identification methods and signatures are added. Methods
 * that return int report a TrustSignAPI code instead of throwing. The result of a sign board
 * arrives later, through the registered OnTrustSignResultListener.
 */
package cn.veltanix.sign.android.api.Interface;

import android.content.Context;

import cn.veltanix.sign.android.api.domain.EvidenceType;
import cn.veltanix.sign.android.api.sign.OriginalConfig;
import cn.veltanix.sign.android.api.sign.UnitSignConfig;
import cn.veltanix.sign.android.api.sign.UserSignConfig;

/**
 * The data-signing library's calls; codes are the TrustSignAPI constants.
 */
public interface ITrustSignAPI
{
    int addTEvidence(int index, byte[] data, EvidenceType evidenceType);

    int addTIdentificationMethod(int index, int method, byte[] data);

    int addTUnitSign(UnitSignConfig unitSignConfig);

    int addTUserSign(UserSignConfig userSignConfig);

    int isReadyToGen();

    void finalizeTAPI();

    String getVersion();

    /**
     * The return type is Object, so callers must know the concrete type to cast to.
     */
    Object genTEncData();

    void resetTAPI();

    int setTBusiness(String business);

    int setTOriginal(OriginalConfig originalConfig);

    void setContext(Context context);

    void setOnTrustSignResultListener(OnTrustSignResultListener listener);

    int showTSignBoard(int index);

    int setTServerCert(String serverCert);
}
