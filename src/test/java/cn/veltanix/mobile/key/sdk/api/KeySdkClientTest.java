package cn.veltanix.mobile.key.sdk.api;

import static cn.veltanix.mobile.key.sdk.api.ShieldTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The operations of KeySdkClient against the key server stand-in, PINs typed on the keyboard. */
@RunWith(RobolectricTestRunner.class)
public class KeySdkClientTest {
    private final List<Object> results = new ArrayList<>();
    private Activity activity;
    private KeySdkClient client;

    @Before
    public void setUp() throws Exception {
        activity = activity();
        client = client(activity);
    }

    private Object result() throws Exception {
        await(() -> !results.isEmpty());
        return results.remove(0);
    }

    private void activate(String keyId) throws Exception {
        client.activateKey(keyId, new Interface.OnActivateResult() {
            public void onActivateResult(int errorCode) {
                results.add(errorCode);
            }
        });
        type("123456");
        assertEquals(0, result());
    }

    @Test
    public void activatesAndLogsInTwoKeys() throws Exception {
        for (String keyId : new String[]{"login-1", "login-2"}) {
            activate(keyId);
            client.userLogin(keyId, event(keyId, 2), (code, signValue) -> results.add(code));
            type("123456");
            assertEquals(0, result());
        }
    }
}
