/*
 * Inflates the keyboard layout into this frame and wires the ten digit buttons to press. The
 * digits typed so far live in password and are shown as dots. When the sixth digit arrives, the
 * buffer and display are emptied before the listener is told, so a listener that opens another
 * prompt or reuses this view starts clean.
 */
package cn.veltanix.mobile.key.api.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.veltanix.mobile.key.sdk.R;

/**
 * The number keyboard. Once PASSWORD_LENGTH digits are pressed, the complete-result listener gets
 * them and the keyboard starts empty again.
 */
public class PasswordView extends FrameLayout {
    public static final int PASSWORD_LENGTH = 6;
    /**
     * The button for digit i sits at index i, which the constructor relies on to map buttons to
     * characters.
     */
    private static final int[] DIGIT_KEYS = {R.id.key_enter_btn_num0, R.id.key_enter_btn_num1,
            R.id.key_enter_btn_num2, R.id.key_enter_btn_num3, R.id.key_enter_btn_num4, R.id.key_enter_btn_num5,
            R.id.key_enter_btn_num6, R.id.key_enter_btn_num7, R.id.key_enter_btn_num8, R.id.key_enter_btn_num9};
    private final StringBuilder password = new StringBuilder();
    private final TextView shown;
    private OnCompleteResultListener listener;

    public interface OnCompleteResultListener {
        void onComplete(String password);
    }

    public PasswordView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.key_enter_keyboard, this, true);
        shown = findViewById(R.id.key_enter_textView_pwd);
        for (int i = 0; i < DIGIT_KEYS.length; i++) {
            // Each click listener captures its own char; for example, index 7 gives '7'.
            final char digit = (char) ('0' + i);
            findViewById(DIGIT_KEYS[i]).setOnClickListener(v -> press(digit));
        }
    }

    public void setOnCompleteResultListener(OnCompleteResultListener listener) {
        this.listener = listener;
    }

    private void press(char digit) {
        password.append(digit);
        // Shows one dot per digit, so three presses show the first three dots. The length never
        // passes six because the buffer is cleared at six.
        shown.setText("●●●●●●".substring(0, password.length()));
        if (password.length() == PASSWORD_LENGTH) {
            String entered = password.toString();
            password.setLength(0);
            shown.setText("");
            // With no listener set, a completed PIN is simply dropped.
            if (listener != null) {
                listener.onComplete(entered);
            }
        }
    }
}
