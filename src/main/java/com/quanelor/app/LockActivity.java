/*
 * Shows a numeric PIN prompt and, when Prefs confirms the PIN, sets MainActivity.AppState.unlocked
 * and closes. Throttling lives in Prefs: each failed attempt is recorded, and while pinLockUntil
 * lies in the future a press only shows a countdown and doesn't check the PIN. A correct PIN
 * clears the throttle state, and the exit button sends the task to the background instead of
 * unlocking.
 */
package com.quanelor.app;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/** 隐私密码锁界面；连续输错会被暂时锁定。 */
public class LockActivity extends AppCompatActivity {

    private Prefs prefs;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        prefs = new Prefs(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL); root.setBackgroundColor(Ui.BG);
        int pad = Ui.dp(this, 24); root.setPadding(pad, Ui.dp(this, 60), pad, Ui.dp(this, 24));
        setContentView(root);

        root.addView(Ui.tv(this, "🔒 大明小账本", 22, Ui.TEXT, Typeface.BOLD));
        TextView sub = Ui.tv(this, "输入隐私密码", 14, Ui.GRAY, Typeface.NORMAL);
        sub.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 24)); root.addView(sub);

        final EditText pin = new EditText(this);
        pin.setHint("密码"); pin.setTextSize(20);
        pin.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        int ip = Ui.dp(this, 16); pin.setPadding(ip, Ui.dp(this, 12), ip, Ui.dp(this, 12));
        pin.setBackground(Ui.card(Color.WHITE, 12, this));
        LinearLayout.LayoutParams pl = Ui.lp(-1, -2); pl.setMargins(0, 0, 0, Ui.dp(this, 16));
        root.addView(pin, pl);

        final TextView err = Ui.tv(this, "", 13, Ui.RED, Typeface.NORMAL); err.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams el = Ui.lp(-1, -2); el.setMargins(0, 0, 0, Ui.dp(this, 10));
        root.addView(err, el);

        Button btn = Ui.primaryBtn(this, "解 锁");
        LinearLayout.LayoutParams bl = Ui.lp(-1, Ui.dp(this, 50));
        btn.setOnClickListener(v -> {
            long lockedFor = prefs.pinLockUntil() - System.currentTimeMillis();
            // lockedFor is the remaining lock time in ms, and the seconds shown are lockedFor/1000
            // + 1, so 1500 ms shows 2 and 200 ms shows 1.
            if (lockedFor > 0) { err.setText("输错太多次，请 " + ((lockedFor / 1000) + 1) + " 秒后再试"); return; }
            // Input is trimmed before it is checked, so leading and trailing spaces are ignored.
            String input = pin.getText().toString().trim();
            if (prefs.verifyPin(input)) {
                prefs.resetPinThrottle();
                MainActivity.AppState.unlocked = true; finish();
            } else {
                // The failure is recorded before the lock time is read again, so the attempt that
                // triggers a lock already shows the countdown rather than the wrong-PIN toast.
                prefs.recordPinFailure();
                lockedFor = prefs.pinLockUntil() - System.currentTimeMillis();
                if (lockedFor > 0) err.setText("输错太多次，请 " + ((lockedFor / 1000) + 1) + " 秒后再试");
                else { err.setText(""); Toast.makeText(this, "密码错误", Toast.LENGTH_SHORT).show(); }
                // The field is cleared after every wrong attempt.
                pin.setText("");
            }
        });
        root.addView(btn, bl);

        // 退出按钮
        Button exit = Ui.outlineBtn(this, "退出");
        LinearLayout.LayoutParams elx = Ui.lp(-1, -2); elx.setMargins(0, Ui.dp(this, 12), 0, 0);
        // moveTaskToBack(true) sends the whole task to the background without finishing it, so
        // this lock screen is still on top when the app returns.
        exit.setOnClickListener(v -> moveTaskToBack(true));
        root.addView(exit, elx);
    }
}
