/*
 * Process-wide holder that CollectionSignActivity reads when a button is pressed; getClient
 * returns null until setClient is called.
 */
package cn.veltanix.mobile.key.sdk.api;

/**
 * Holds the client that CollectionSignActivity hands the collected image to.
 */
public class CollectionSignHelper {
    private static final CollectionSignHelper INSTANCE = new CollectionSignHelper();
    private KeyApi client;

    public static CollectionSignHelper getInstance() {
        return INSTANCE;
    }

    public void setClient(KeyApi client) {
        this.client = client;
    }

    public KeyApi getClient() {
        return client;
    }
}
