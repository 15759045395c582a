/*
 * Drives KeyEngine only through its callback and the typed PIN. The callback appends each code, or
 * the signature bytes on success, to results, and each check takes the oldest entry. setUp runs
 * execute for key "k" with PIN 123456 and expects 0, so every test starts from that key.
 */
package cn.veltanix.mobile.key.api.engine;

import static cn.veltanix.mobile.key.sdk.api.ShieldTestSupport.*;
import static org.junit.Assert.*;

import cn.veltanix.mobile.key.api.callback.KeyOperationCallback;
import cn.veltanix.mobile.key.sdk.utils.CryptoUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The key engine's rules: PIN tries and lock, a name with no key, the PIN change. */
@RunWith(RobolectricTestRunner.class)
public class KeyEngineTest {
    private final List<Object> results = new ArrayList<>();
    private KeyEngine engine;

    @Before
    public void setUp() throws Exception {
        engine = new KeyEngine(activity(), new EngineOptions());
        engine.setCallback(new KeyOperationCallback() {
            public void onSignCode(int retCode) {
                results.add(retCode);
            }

            public void onSignData(int retCode, byte[] signData) {
                // A successful sign stores the bytes instead of the code, so tests tell success by
                // instanceof byte[].
                results.add(retCode == 0 ? signData : retCode);
            }

            public void onModifyCode(int retCode) {
                results.add(retCode);
            }

            // These two add nothing, so a test waiting for their result would fail on remove(0)
            // from an empty list.
            public void onModifyData(int retCode, byte[] signData) {
            }

            public void onSignAbort(int retCode) {
            }
        });
        engine.execute("k", 3, null);
        type("123456");
        assertEquals(0, results.remove(0));
    }

    private Object sign(String pin) throws Exception {
        engine.sign("k", "data".getBytes(), "show".getBytes());
        if (pin != null) {
            type(pin);
        }
        // remove(0) keeps results in order and throws if the callback never fired.
        return results.remove(0);
    }

    @Test
    public void locksAfterRepeatedWrongPins() throws Exception {
        // If MAX_TRIES were 5, four wrong PINs would answer 135004 and the fifth 135006. After
        // that the lock answers even when no PIN is typed.
        for (int i = 1; i < KeyEngine.MAX_TRIES; i++) {
            assertEquals(135004, sign("000000"));
        }
        assertEquals(135006, sign("000000"));
        assertEquals(135006, sign(null));
    }

    @Test
    public void aRightPinStartsTheCountAgain() throws Exception {
        for (int i = 1; i < KeyEngine.MAX_TRIES; i++) {
            assertEquals(135004, sign("000000"));
        }
        // A right PIN after MAX_TRIES - 1 misses still signs, and the next miss answers 135004
        // again rather than locking.
        assertTrue(sign("123456") instanceof byte[]);
        assertEquals(135004, sign("000000"));
    }

    @Test
    public void answersNoKeyForAnUnknownName() {
        assertFalse(engine.hasKey("other"));
        engine.sign("other", "data".getBytes(), null);
        engine.modifyPin("other");
        assertEquals(List.of(KeyEngine.ERROR_NO_KEY, KeyEngine.ERROR_NO_KEY), results);
        assertNull(engine.getAccToken("other"));
    }

    @Test
    public void changedPinIsTheOneThatSigns() throws Exception {
        engine.modifyPin("k");
        // A wrong current PIN ends the change with 135004. The second change takes the current PIN
        // and then the new one.
        type("000000");
        assertEquals(135004, results.remove(0));
        engine.modifyPin("k");
        type("123456");
        type("654321");
        assertEquals(0, results.remove(0));
        assertEquals(135004, sign("123456"));
        byte[] signature = (byte[]) sign("654321");
        assertTrue(CryptoUtil.getInstance().verify(engine.getAccToken("k"), "data".getBytes(), signature));
    }
}
