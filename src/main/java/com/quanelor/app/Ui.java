/*
 * Shared colours and widget builders for screens built entirely in code. The dp conversion and the
 * factories return new, already styled views or drawables, and the larger builders (cardBox,
 * detailRow, input, the buttons) are put together from the smaller ones. No view or drawable is
 * reused between calls.
 */
package com.quanelor.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Locale;

/** 界面小工具：配色、dp 换算、纯代码建的常用控件 */
public class Ui {
    /**
     * ARGB values, all fully opaque.
     */
    public static final int BG = 0xFFF5F6FA, TEXT = 0xFF222222, GRAY = 0xFF8E8E93,
            BLUE = 0xFF1E6FFF, RED = 0xFFFF3B30, GREEN = 0xFF34C759;

    /** dp → 整数像素 */
    public static int dp(Context c, float n) { return Math.round(n * c.getResources().getDisplayMetrics().density); }

    public static TextView tv(Context c, String text, float sizeSp, int color, int style) {
        TextView t = new TextView(c); t.setText(text); t.setTextSize(sizeSp); t.setTextColor(color);
        // style is a Typeface constant such as BOLD or NORMAL, applied to the default typeface.
        t.setTypeface(Typeface.DEFAULT, style); return t;
    }

    /** 圆角纯色底 */
    public static GradientDrawable card(int color, int radiusDp, Context c) {
        // The radius is given in dp and converted here.
        GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(c, radiusDp)); return g;
    }

    /** 圆角底 + 1dp 描边 */
    public static GradientDrawable stroke(int fill, int radiusDp, int strokeColor, Context c) {
        GradientDrawable g = card(fill, radiusDp, c); g.setStroke(dp(c, 1), strokeColor); return g;
    }

    /** 白色圆角卡片（竖排，带外边距和内边距） */
    public static LinearLayout cardBox(Context c) {
        LinearLayout box = new LinearLayout(c); box.setOrientation(LinearLayout.VERTICAL);
        box.setBackground(card(Color.WHITE, 12, c));
        int p = dp(c, 16); box.setPadding(p, dp(c, 14), p, dp(c, 14));
        // The params stay on the view, so a plain addView keeps these margins.
        LinearLayout.LayoutParams lp = lp(-1, -2); lp.setMargins(dp(c, 12), dp(c, 6), dp(c, 12), dp(c, 6));
        box.setLayoutParams(lp); return box;
    }

    /** 横排、竖直居中 */
    public static LinearLayout row(Context c) {
        LinearLayout r = new LinearLayout(c); r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL); return r;
    }

    /**
     * Callers pass -1 and -2, the values of MATCH_PARENT and WRAP_CONTENT.
     */
    public static LinearLayout.LayoutParams lp(int w, int h) { return new LinearLayout.LayoutParams(w, h); }

    /** 宽 0 + 权重 */
    public static LinearLayout.LayoutParams lpw(float weight) { return new LinearLayout.LayoutParams(0, -2, weight); }

    /** ¥ + 两位小数 */
    public static String money(double v) { return String.format(Locale.CHINA, "¥%.2f", v); }

    /** 去掉多余的 0：12.0 → "12"，12.50 → "12.5"（不用科学计数法，可被 parseDouble 读回） */
    public static String trim(double v) { return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString(); }

    /** 数字（可带小数）输入框 */
    public static EditText input(Context c, String text) {
        EditText e = textInput(c, text, "");
        // Digits and a decimal point only; without the signed flag this keyboard cannot type a
        // minus.
        e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); return e;
    }

    public static EditText textInput(Context c, String text, String hint) {
        EditText e = new EditText(c); e.setText(text); e.setHint(hint); e.setTextSize(16);
        e.setInputType(InputType.TYPE_CLASS_TEXT);
        e.setPadding(dp(c, 14), dp(c, 10), dp(c, 14), dp(c, 10)); e.setBackground(card(Color.WHITE, 10, c));
        return e;
    }

    /** 蓝底白字主按钮 */
    public static Button primaryBtn(Context c, String text) {
        Button b = new Button(c); b.setText(text); b.setTextSize(16); b.setTextColor(Color.WHITE);
        b.setBackground(card(BLUE, 12, c)); return b;
    }

    /** 白底蓝框蓝字按钮 */
    public static Button outlineBtn(Context c, String text) {
        Button b = new Button(c); b.setText(text); b.setTextSize(14); b.setTextColor(BLUE);
        // Both minimum-width setters are cleared so short labels such as ‹ give narrow buttons.
        b.setBackground(stroke(Color.WHITE, 20, BLUE, c)); b.setMinWidth(0); b.setMinimumWidth(0);
        b.setPadding(dp(c, 14), dp(c, 6), dp(c, 14), dp(c, 6)); return b;
    }

    /** 左标签、右数值的一行 */
    public static LinearLayout detailRow(Context c, String label, String value, int valueColor) {
        LinearLayout r = row(c); r.setPadding(0, dp(c, 4), 0, dp(c, 4));
        r.addView(tv(c, label, 14, GRAY, Typeface.NORMAL), lpw(1));
        // The value wraps its content and is aligned to the end, so the weighted label takes the
        // rest of the row.
        TextView v = tv(c, value, 14, valueColor, Typeface.BOLD); v.setGravity(Gravity.END); r.addView(v);
        return r;
    }
}
