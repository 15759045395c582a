/*
 * Holds a root path handed to KeyEngine's constructor; it is a plain mutable bean whose path stays
 * null until set.
 */
package cn.veltanix.mobile.key.api.engine;

public class EngineOptions {
    private String rootPath;

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }
}
