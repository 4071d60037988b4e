package com.quanelor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: start screens, find views by their text, click, read dialogs and toasts. */
final class T {
    static <A extends Activity> A start(Class<A> cls) { return Robolectric.buildActivity(cls).setup().get(); }

    static <A extends Activity> A start(Class<A> cls, Intent i) { return Robolectric.buildActivity(cls, i).setup().get(); }

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    static List<String> texts(View v) { List<String> out = new ArrayList<>(); texts(v, out); return out; }

    static String all(View v) { return String.join("|", texts(v)); }

    /** The first TextView (or Button) whose text is s, else the first whose text or hint contains s. */
    static TextView find(View v, String s) {
        TextView t = find(v, s, true);
        return t != null ? t : find(v, s, false);
    }

    private static TextView find(View v, String s, boolean exact) {
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            String text = tv.getText().toString(), hint = String.valueOf(tv.getHint());
            if (exact ? text.equals(s) : text.contains(s) || hint.contains(s)) return tv;
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), s, exact);
            if (t != null) return t;
        }
        return null;
    }

    /** The first view of that class. */
    static <V extends View> V first(View v, Class<V> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            V f = first(((ViewGroup) v).getChildAt(i), cls);
            if (f != null) return f;
        }
        return null;
    }

    /** Types into the field that follows the label holding text s (or into that field's wrapper). */
    static void type(View root, String label, String text) {
        View l = find(root, label);
        ViewGroup parent = (ViewGroup) l.getParent();
        View f = parent.getChildAt(parent.indexOfChild(l) + 1);
        ((TextView) (f instanceof ViewGroup ? ((ViewGroup) f).getChildAt(0) : f)).setText(text);
    }

    /** Long-presses the row that holds text s. */
    static void longPress(View root, String s) {
        View v = find(root, s);
        while (!v.isLongClickable()) v = (View) v.getParent();
        v.performLongClick();
        idle();
    }

    /** A private field of the screen under test. */
    @SuppressWarnings("unchecked")
    static <F> F get(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (F) f.get(o);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /** Clicks the view holding text s, or its nearest ancestor that takes clicks. */
    static void click(View root, String s) {
        View v = find(root, s);
        if (v == null) throw new AssertionError("no view with text " + s + " in " + all(root));
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /** The custom view of the latest dialog. */
    static View dialogView() { return shadowOf(dialog()).getView(); }

    static void button(AlertDialog d, int which) { d.getButton(which).performClick(); idle(); }

    static void item(AlertDialog d, int i) { shadowOf(d).clickOnItem(i); idle(); }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** Waits for background work, running the main looper meanwhile. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { idle(); Thread.sleep(20); }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    static Intent next(Activity a) { return shadowOf(a).getNextStartedActivity(); }
}
