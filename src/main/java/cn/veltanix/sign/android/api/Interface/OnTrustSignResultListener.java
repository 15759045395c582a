/*
 * Receives one callback for each confirmed sign board, carrying its index and result code.
 */
package cn.veltanix.sign.android.api.Interface;

import cn.veltanix.sign.android.api.domain.SignResult;

/**
 * Told when the signer confirms a sign board.
 */
public interface OnTrustSignResultListener
{
    void onSignResult(SignResult signResult);
}
