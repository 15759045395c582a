/*
 * Holds the three settings the app supplies before the key client is built. The accessors are
 * plain and do no checking, so an unset root path or certificate stays null.
 */
package cn.veltanix.mobile.key.sdk.entity;

/**
 * What the app hands to the SDK: the key server's root URL (https), its certificate (PEM; when
 * empty the server is trusted by the public key the SDK ships with), and whether genChangeImage
 * answers a QR image (true) or the text it holds.
 */
public class Configs {
    private String rootPath;
    private String httpsCert;
    /**
     * Defaults to true, so genChangeImage answers with a QR image unless the app sets this to
     * false.
     */
    private boolean returnChangeImg = true;

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public String getHttpsCert() {
        return httpsCert;
    }

    public void setHttpsCert(String httpsCert) {
        this.httpsCert = httpsCert;
    }

    public boolean isReturnChangeImg() {
        return returnChangeImg;
    }

    public void setReturnChangeImg(boolean returnChangeImg) {
        this.returnChangeImg = returnChangeImg;
    }
}
