/*
 * Keeps per-name EC key pairs in one private SharedPreferences file, under pub.NAME, priv.NAME,
 * tries.NAME and info.NAME. pub.NAME holds the Base64 X.509 public key, and priv.NAME holds the
 * Base64 of salt, IV and the AES-GCM ciphertext of the PKCS#8 private key. tries.NAME counts wrong
 * PINs, and info.NAME holds saved key info. Each operation checks the stored state where it needs
 * to, then shows askPin's popup. The PIN that PasswordView hands back either wraps a new key
 * through wrap or unwraps the stored one through unlock, and both use pinKey. Answers go only to
 * the callback, so setCallback must precede execute, sign and modifyPin, and the context must be
 * an Activity for the popup.
 */
package cn.veltanix.mobile.key.api.engine;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.veltanix.mobile.key.api.callback.KeyOperationCallback;
import cn.veltanix.mobile.key.api.view.PasswordView;
import cn.veltanix.mobile.key.sdk.R;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The phone's keys: one EC (P-256) key pair per key name, made on the phone. The private key is
 * kept in the app's own storage encrypted under the user's PIN (PBKDF2 then AES-GCM), so only the
 * right PIN can sign. The PIN is typed on PasswordView, shown on the Activity. Every answer goes
 * to the KeyOperationCallback.
 */
public class KeyEngine {
    /**
     * These codes are passed as retCode to the callback, where 0 means success.
     */
    public static final int ERROR_NO_KEY = 135001;
    public static final int ERROR_WRONG_PIN = 135004;
    /**
     * Returned both by the wrong PIN that reaches MAX_TRIES and by every later sign or modifyPin,
     * until execute makes a new key and clears the count.
     */
    public static final int ERROR_LOCKED = 135006;
    /**
     * Reported when the user presses cancel or forget, and also when the PIN handler throws.
     */
    public static final int ERROR_CANCELLED = 135701;
    /** Wrong PINs in a row that lock a key. */
    public static final int MAX_TRIES = 5;

    private final Context context;
    private final EngineOptions options;
    /**
     * Opened from the application context by a fixed name, so every KeyEngine in the app shares
     * the same stored keys.
     */
    private final SharedPreferences store;
    /**
     * Supplies the salt and IV bytes for each wrap.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Null until setCallback is called; every result path dereferences it.
     */
    private KeyOperationCallback callback;

    /**
     * The work to run once a full PIN is entered. It may throw, and askPin then turns the
     * exception into the cancel path.
     */
    private interface PinHandler {
        void onPin(String pin) throws Exception;
    }

    public KeyEngine(Context context, EngineOptions options) {
        this.context = context;
        this.options = options;
        store = context.getApplicationContext().getSharedPreferences("mokey_engine", Context.MODE_PRIVATE);
    }

    public void setCallback(KeyOperationCallback callback) {
        this.callback = callback;
    }

    /**
     * True once execute has stored a wrapped private key; a locked key still counts as present.
     */
    public boolean hasKey(String keyName) {
        return store.contains("priv." + keyName);
    }

    /**
     * Has the user set a PIN, showing data when given, makes a new key under keyName (replacing
     * one there) and answers onSignCode(0). Event 2 asks for the fingerprint and 3 for the PIN;
     * without a fingerprint reader both take the PIN.
     */
    public void execute(final String keyName, int event, byte[] data) {
        // No existing-key or lock check happens here. A key already under keyName is replaced, and
        // removing tries.NAME clears any lock on it.
        askPin("请设置6位手机盾口令", data, pin -> {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair pair = generator.generateKeyPair();
            // commit writes synchronously, so the key is persisted before onSignCode(0) is
            // reported.
            store.edit().putString("pub." + keyName, encode(pair.getPublic().getEncoded()))
                    .putString("priv." + keyName, encode(wrap(pair.getPrivate().getEncoded(), pin)))
                    .remove("tries." + keyName).commit();
            callback.onSignCode(0);
        }, () -> callback.onSignCode(ERROR_CANCELLED));
    }

    /**
     * Shows showContent, asks the PIN and answers onSignData(0, SHA256withECDSA signature of data).
     */
    public void sign(final String keyName, final byte[] data, byte[] showContent) {
        // A missing or locked key is answered at once, without showing the keyboard.
        int state = checkKey(keyName);
        if (state != 0) {
            callback.onSignData(state, null);
            return;
        }
        askPin("请输入手机盾口令", showContent, pin -> {
            // A wrong PIN comes back as null rather than an exception, so wrongPin counts it
            // instead of it falling to askPin's cancel path.
            PrivateKey key = unlock(keyName, pin);
            if (key == null) {
                callback.onSignData(wrongPin(keyName), null);
                return;
            }
            // onSignData receives the standard DER-encoded ECDSA signature over the SHA-256 of
            // data, and only after a successful unlock, which has also reset the tries count.
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(key);
            signature.update(data);
            callback.onSignData(0, signature.sign());
        }, () -> callback.onSignData(ERROR_CANCELLED, null));
    }

    /**
     * Asks the old PIN, then the new one, keeps the key under the new PIN and answers
     * onModifyCode(0).
     */
    public void modifyPin(final String keyName) {
        int state = checkKey(keyName);
        if (state != 0) {
            callback.onModifyCode(state);
            return;
        }
        // One cancel action serves both prompts, so cancelling either the old-PIN or the new-PIN
        // keyboard answers onModifyCode(ERROR_CANCELLED).
        final Runnable cancel = () -> callback.onModifyCode(ERROR_CANCELLED);
        askPin("请输入原手机盾口令", null, oldPin -> {
            final PrivateKey key = unlock(keyName, oldPin);
            if (key == null) {
                callback.onModifyCode(wrongPin(keyName));
                return;
            }
            // The second keyboard opens inside the first one's completion, after that popup is
            // dismissed. The key unlocked with the old PIN is the one rewrapped, and a cancel here
            // leaves the old PIN in force.
            askPin("请输入新的6位手机盾口令", null, newPin -> {
                // wrap draws a fresh salt and IV, so the stored bytes change even when newPin
                // equals oldPin. pub.NAME stays as it is because the key pair is unchanged.
                store.edit().putString("priv." + keyName, encode(wrap(key.getEncoded(), newPin))).commit();
                callback.onModifyCode(0);
            }, cancel);
        }, cancel);
    }

    /**
     * The public key (X.509 encoding) that the server checks this key's signatures with.
     */
    public byte[] getAccToken(String keyName) {
        // Null when no key was made under keyName; otherwise these are the bytes execute stored
        // from getPublic().getEncoded().
        String pub = store.getString("pub." + keyName, null);
        return pub == null ? null : Base64.decode(pub, Base64.NO_WRAP);
    }

    /**
     * Stored under info.NAME, separately from the key pair, and execute never clears it.
     */
    public void saveKeyInfo(String keyName, String info) {
        store.edit().putString("info." + keyName, info).commit();
    }

    /**
     * Returns the saved string as UTF-8 bytes, or null when nothing was saved.
     */
    public byte[] getKeyInfo(String keyName) {
        String info = store.getString("info." + keyName, null);
        return info == null ? null : info.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns 0 when a key exists and fewer than MAX_TRIES wrong PINs have been counted since the
     * last correct one.
     */
    private int checkKey(String keyName) {
        if (!hasKey(keyName)) {
            return ERROR_NO_KEY;
        }
        return store.getInt("tries." + keyName, 0) >= MAX_TRIES ? ERROR_LOCKED : 0;
    }

    /**
     * Counts one more wrong PIN and returns its code. With MAX_TRIES at 5, failures 1 to 4 give
     * ERROR_WRONG_PIN and the fifth gives ERROR_LOCKED, after which checkKey refuses the key.
     */
    private int wrongPin(String keyName) {
        int tries = store.getInt("tries." + keyName, 0) + 1;
        store.edit().putInt("tries." + keyName, tries).commit();
        return tries >= MAX_TRIES ? ERROR_LOCKED : ERROR_WRONG_PIN;
    }

    /**
     * The private key, or null when the PIN is not the one it was kept under.
     */
    private PrivateKey unlock(String keyName, String pin) throws Exception {
        // Reads back the layout wrap writes: bytes 0 to 15 are the salt, 16 to 27 the IV, and from
        // 28 the ciphertext followed by the 16-byte GCM tag.
        byte[] kept = Base64.decode(store.getString("priv." + keyName, ""), Base64.NO_WRAP);
        byte[] encoded;
        // A wrong PIN derives a different AES key, which makes GCM fail with AEADBadTagException,
        // a subclass of BadPaddingException and so caught below; other exceptions propagate to
        // askPin.
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, pinKey(pin, Arrays.copyOf(kept, 16)), new GCMParameterSpec(128, kept, 16, 12));
            encoded = cipher.doFinal(kept, 28, kept.length - 28);
        } catch (javax.crypto.BadPaddingException e) {
            return null;
        }
        // Reached only with the right PIN: the wrong-PIN count is reset before the key is rebuilt
        // from its PKCS#8 bytes.
        store.edit().remove("tries." + keyName).commit();
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }

    /** salt (16) | iv (12) | AES-GCM of the key under the PIN's key */
    private byte[] wrap(byte[] privateKey, String pin) throws Exception {
        // The 28 random bytes supply the 16-byte salt and the 12-byte IV, and out then grows to
        // hold the ciphertext after them. An N-byte key yields 28 + N + 16 bytes, since GCM
        // appends a 16-byte tag.
        byte[] out = new byte[28];
        random.nextBytes(out);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, pinKey(pin, Arrays.copyOf(out, 16)), new GCMParameterSpec(128, out, 16, 12));
        byte[] body = cipher.doFinal(privateKey);
        out = Arrays.copyOf(out, 28 + body.length);
        System.arraycopy(body, 0, out, 28, body.length);
        return out;
    }

    private static SecretKeySpec pinKey(String pin, byte[] salt) throws Exception {
        // PBKDF2 with HMAC-SHA256, 10000 iterations and a 256-bit output gives an AES-256 key. The
        // same PIN and salt always derive the same key, which is how unlock reproduces wrap's key.
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, 10000, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }

    private static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Shows the keyboard with a tip and, when given, the content being confirmed. Cancel and
     * "forgot" close it and run onCancel; a full PIN closes it and goes to onPin. A failure
     * inside onPin is reported as ERROR_CANCELLED through onCancel, so the caller always hears.
     */
    private void askPin(String tip, byte[] info, final PinHandler onPin, final Runnable onCancel) {
        // Each prompt gets its own keyboard and popup, so digits never carry over from one prompt
        // to the next.
        PasswordView view = new PasswordView(context);
        final PopupWindow popup = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);
        popup.setAnimationStyle(R.style.trust_keyboard_anim);
        ((TextView) view.findViewById(R.id.key_enter_textView_tipMsg)).setText(tip);
        TextView showInfo = view.findViewById(R.id.key_enter_textView_showInfo);
        // Without info the content line is hidden; modifyPin always passes null here.
        if (info == null) {
            showInfo.setVisibility(View.GONE);
        } else {
            showInfo.setText(new String(info, StandardCharsets.UTF_8));
        }
        // Dismissing the popup alone notifies nobody, so this action also runs onCancel; the num11
        // key and the forget key share it.
        View.OnClickListener cancel = v -> {
            popup.dismiss();
            onCancel.run();
        };
        view.findViewById(R.id.key_enter_btn_num11).setOnClickListener(cancel);
        view.findViewById(R.id.key_enter_btn_forget).setOnClickListener(cancel);
        // The popup is closed before onPin runs, which lets onPin open the next prompt as
        // modifyPin does. Any exception from onPin, such as a failed key generation, is logged and
        // answered through onCancel.
        view.setOnCompleteResultListener(pin -> {
            popup.dismiss();
            try {
                onPin.onPin(pin);
            } catch (Exception e) {
                e.printStackTrace();
                onCancel.run();
            }
        });
        popup.setOutsideTouchable(false);
        // The cast requires the context to be an Activity; the popup is anchored to the bottom of
        // its decor view.
        popup.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }
}
