/*
 * Declares one catch-all listener whose every result method is an empty default, and one
 * sub-interface per operation that declares its own method again without a body. Because that
 * method is abstract in the sub-interface, the sub-interface has exactly one abstract method and
 * can be written as a lambda. It can still be stored and called as an OnResult. A result method
 * called on the wrong kind of listener runs the empty default, so that result is dropped without
 * error.
 */
package cn.veltanix.mobile.key.sdk.api;

/**
 * Result listeners. KeySdkClient keeps whichever one an operation was given as an OnResult and
 * calls the result method of that operation on it; each On...Result names its one method, and
 * the others do nothing.
 */
public class Interface {

    /**
     * Any result method can be called on any stored listener, because each one has a default body.
     * Only the method the listener overrides does anything.
     */
    public interface OnResult {
        default void onActivateResult(int errorCode) {
        }

        default void onUserLoginResult(int errorCode, String signValue) {
        }

        default void onUserSignResult(int errorCode, String showValue) {
        }

        default void onUserStampResult(int errorCode, String showValue) {
        }

        default void onUserCommentResult(int errorCode, String showValue) {
        }

        /**
         * Whether changeImage holds a QR image or its text depends on Configs.isReturnChangeImg.
         */
        default void onGenChangeImgResult(int errorCode, byte[] changeImage) {
        }

        default void onUserChangeResult(int errorCode) {
        }

        default void onUserResetResult(int errorCode) {
        }

        default void onSetStampImgResult(int errorCode, byte[] stampImage) {
        }

        /**
         * LockKeyCallback calls this with the server's error code, or with 160101 when the request
         * fails.
         */
        default void onModifyResult(int errorCode) {
        }

        default void onGetStampImgResult(int errorCode, byte[] stampImage) {
        }

        default void onUserPDFStampResult(int errorCode, String signValue) {
        }

        /**
         * UpdateKeyCallback calls this with 0 on success, 160102 if saving locally fails, 160118
         * if the request fails, and otherwise with the server's error code.
         */
        default void onUserUpdateResult(int errorCode) {
        }

        default void onUserFastResetResult(int errorCode) {
        }

        default void onCompanyLoginResult(int errorCode, String signValue) {
        }

        default void onCompanySignResult(int errorCode, String showValue) {
        }

        default void onCompanyStampResult(int errorCode, String showValue) {
        }

        default void onCompanyPDFStampResult(int errorCode, String signValue) {
        }

        default void onGetDeviceIDResult(int errorCode, String deviceId) {
        }

        default void onGetKeyStateResult(int errorCode) {
        }
    }

    /**
     * Declaring the inherited default again without a body makes it abstract here, so an
     * implementation must supply it. The other OnResult methods keep their empty defaults.
     */
    public interface OnActivateResult extends OnResult {
        void onActivateResult(int errorCode);
    }

    public interface OnUserLoginResult extends OnResult {
        void onUserLoginResult(int errorCode, String signValue);
    }

    public interface OnUserSignResult extends OnResult {
        void onUserSignResult(int errorCode, String showValue);
    }

    public interface OnUserStampResult extends OnResult {
        void onUserStampResult(int errorCode, String showValue);
    }

    public interface OnUserCommentResult extends OnResult {
        void onUserCommentResult(int errorCode, String showValue);
    }

    public interface OnGenChangeImgResult extends OnResult {
        void onGenChangeImgResult(int errorCode, byte[] changeImage);
    }

    public interface OnUserChangeResult extends OnResult {
        void onUserChangeResult(int errorCode);
    }

    public interface OnUserResetResult extends OnResult {
        void onUserResetResult(int errorCode);
    }

    public interface OnSetStampImgResult extends OnResult {
        void onSetStampImgResult(int errorCode, byte[] stampImage);
    }

    public interface OnModifyResult extends OnResult {
        void onModifyResult(int errorCode);
    }

    public interface OnGetStampImgResult extends OnResult {
        void onGetStampImgResult(int errorCode, byte[] stampImage);
    }

    public interface OnUserPDFStampResult extends OnResult {
        void onUserPDFStampResult(int errorCode, String signValue);
    }

    public interface OnUserUpdateResult extends OnResult {
        void onUserUpdateResult(int errorCode);
    }

    public interface OnUserFastResetResult extends OnResult {
        void onUserFastResetResult(int errorCode);
    }

    public interface OnCompanyLoginResult extends OnResult {
        void onCompanyLoginResult(int errorCode, String signValue);
    }

    public interface OnCompanySignResult extends OnResult {
        void onCompanySignResult(int errorCode, String showValue);
    }

    public interface OnCompanyStampResult extends OnResult {
        void onCompanyStampResult(int errorCode, String showValue);
    }

    public interface OnCompanyPDFStampResult extends OnResult {
        void onCompanyPDFStampResult(int errorCode, String signValue);
    }

    public interface OnGetDeviceIDResult extends OnResult {
        void onGetDeviceIDResult(int errorCode, String deviceId);
    }

    public interface OnGetKeyStateResult extends OnResult {
        void onGetKeyStateResult(int errorCode);
    }
}
