/*
 * A screen built in code for turning a numeric privacy PIN on, changing it or turning it off, with
 * all storage going through Prefs. onCreate calls prefs.pinOn() once to choose the buttons: close
 * and change when a PIN exists, otherwise a single set button. Each action opens an AlertDialog of
 * pinInput fields; on confirm it validates, writes through prefs.setPin, sets
 * MainActivity.AppState.unlocked to true and finishes, so this screen is never redrawn with the
 * new state. A failed check only shows a toast, and the dialog still closes, so the user has to
 * tap the button again.
 */
package com.quanelor.app;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/** 隐私 PIN 设置 / 修改 / 关闭（独立页面，纯原生） */
public class PinActivity extends AppCompatActivity {
    private Prefs prefs;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Prefs(this);
        int p = Ui.dp(this, 16);
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Ui.BG);
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(p, p, p, p);
        sv.addView(col); setContentView(sv);

        col.addView(Ui.tv(this, "隐私密码", 22, Ui.TEXT, Typeface.BOLD));
        TextView hint = Ui.tv(this, "设置 4-6 位数字密码，开启后每次进App需验证。", 13, Ui.GRAY, Typeface.NORMAL);
        hint.setPadding(0, Ui.dp(this,6), 0, Ui.dp(this,14)); col.addView(hint);

        if (prefs.pinOn()) {
            Button btn = Ui.outlineBtn(this, "关闭隐私密码");
            btn.setTextColor(Ui.RED);
            btn.setOnClickListener(v -> {
                // 先验证当前密码，再关闭
                final EditText oldFld = pinInput("");
                // The entry is trimmed before verifyPin, matching the trimming applied when a PIN
                // is stored.
                new AlertDialog.Builder(this).setTitle("输入当前密码").setView(oldFld)
                        .setPositiveButton("确定", (d, w) -> {
                            if (prefs.verifyPin(oldFld.getText().toString().trim())) {
                                // An empty string makes setPin remove the hash, salt and plaintext
                                // keys and reset the failure counter, so pinOn() reports false
                                // afterwards.
                                prefs.setPin("");              // 关闭
                                MainActivity.AppState.unlocked = true;
                                Toast.makeText(this, "已关闭", Toast.LENGTH_SHORT).show();
                                finish();
                            } else Toast.makeText(this, "密码错误", Toast.LENGTH_SHORT).show();
                        }).setNegativeButton("取消", null).show();
            });
            col.addView(btn);

            Button btn2 = Ui.primaryBtn(this, "修改密码");
            LinearLayout.LayoutParams lp = Ui.lp(-1, Ui.dp(this,50)); lp.setMargins(0, Ui.dp(this,14), 0, 0);
            btn2.setOnClickListener(v -> changePin());
            col.addView(btn2, lp);
        } else {
            Button btn = Ui.primaryBtn(this, "设置隐私密码");
            btn.setOnClickListener(v -> setPin());
            col.addView(btn);
        }
    }

    private void setPin() {
        final EditText a = pinInput(""); final EditText b = pinInput("");
        LinearLayout ll = new LinearLayout(this); ll.setOrientation(LinearLayout.VERTICAL);
        ll.addView(label("输入新密码", a)); ll.addView(label("再输一次", b));
        new AlertDialog.Builder(this).setTitle("设置隐私密码").setView(ll)
                .setPositiveButton("确定", (d, w) -> {
                    String pin1 = a.getText().toString().trim();
                    String pin2 = b.getText().toString().trim();
                    // Only the trimmed length is tested, 4 to 6 characters; digits-only entry
                    // comes from the numeric input type set in pinInput.
                    if (pin1.length() >= 4 && pin1.length() <= 6) {
                        // Length is tested before equality, so a short pair that matches still
                        // gets the length message.
                        if (pin1.equals(pin2)) {
                            prefs.setPin(pin1);
                            MainActivity.AppState.unlocked = true;
                            Toast.makeText(this, "已开启隐私密码", Toast.LENGTH_SHORT).show();
                            finish();
                        } else Toast.makeText(this, "两次不一致", Toast.LENGTH_SHORT).show();
                    } else Toast.makeText(this, "密码需 4-6 位", Toast.LENGTH_SHORT).show();
                }).setNegativeButton("取消", null).show();
    }

    private void changePin() {
        final EditText a = pinInput(""); final EditText b = pinInput(""); final EditText c = pinInput("");
        LinearLayout ll = new LinearLayout(this); ll.setOrientation(LinearLayout.VERTICAL);
        ll.addView(label("当前密码", a)); ll.addView(label("新密码", b)); ll.addView(label("再输一次", c));
        new AlertDialog.Builder(this).setTitle("修改隐私密码").setView(ll)
                .setPositiveButton("确定", (d, w) -> {
                    // The current PIN is checked first, and a wrong one returns before the new
                    // fields are even read.
                    if (!prefs.verifyPin(a.getText().toString().trim())) {
                        Toast.makeText(this, "当前密码错误", Toast.LENGTH_SHORT).show(); return;
                    }
                    String n1 = b.getText().toString().trim();
                    String n2 = c.getText().toString().trim();
                    // Length and match are tested together, so one message covers both a bad
                    // length and a mismatch.
                    if (n1.length() >= 4 && n1.length() <= 6 && n1.equals(n2)) {
                        prefs.setPin(n1);
                        MainActivity.AppState.unlocked = true;
                        Toast.makeText(this, "密码已修改", Toast.LENGTH_SHORT).show();
                        finish();
                    } else Toast.makeText(this, "新密码需 4-6 位且两次一致", Toast.LENGTH_SHORT).show();
                }).setNegativeButton("取消", null).show();
    }

    private EditText pinInput(String d) {
        // The numeric password input type masks the digits; d becomes the initial text, and every
        // caller here passes an empty string.
        EditText e = new EditText(this); e.setText(d); e.setHint("数字"); e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        e.setTextSize(18); e.setPadding(Ui.dp(this,14), Ui.dp(this,12), Ui.dp(this,14), Ui.dp(this,12));
        e.setBackground(Ui.card(Color.WHITE, 10, this)); return e;
    }

    private LinearLayout label(String s, EditText e) {
        // Stacks a gray bold caption above its field, with top padding separating consecutive
        // pairs inside a dialog.
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setPadding(0, Ui.dp(this,6), 0, 0);
        c.addView(Ui.tv(this, s, 13, Ui.GRAY, Typeface.BOLD));
        c.addView(e, Ui.lp(-1, -2)); return c;
    }
}
