/*
 * Drives the privacy-PIN screens through Robolectric: PinActivity's set, change and turn-off
 * dialogs, the lock screen that MainActivity and AddRecordActivity open, and the move of a plain
 * legacy PIN in Prefs to a hash. Dialogs are filled by label through the T helpers. Results are
 * read back from Prefs, from toasts and from the static MainActivity.AppState.unlocked flag. Two
 * tests write the "settings" preferences directly, relying on Prefs and the lock screen reading
 * that same store.
 */
package com.quanelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 19: the privacy PIN set, changed and turned off; the lock screen and its throttle. */
@RunWith(RobolectricTestRunner.class)
public class PinTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final Prefs prefs = new Prefs(app);

    /**
     * The unlocked flag is static, so it is cleared before each test to keep an unlock in one test
     * from passing a check in the next.
     */
    @Before public void locked() { MainActivity.AppState.unlocked = false; }

    /**
     * Arguments come in label/value pairs: each label is found in the latest dialog's view and its
     * value typed into the field after it, then the positive button is pressed; an odd count would
     * throw on the missing value.
     */
    private static void pinDialog(String... fieldsAndValues) {
        View form = T.dialogView();
        for (int i = 0; i < fieldsAndValues.length; i += 2) T.type(form, fieldsAndValues[i], fieldsAndValues[i + 1]);
        T.button(T.dialog(), AlertDialog.BUTTON_POSITIVE);
    }

    @Test public void setChangeAndTurnOffThePin() {
        PinActivity p = T.start(PinActivity.class);
        T.click(T.root(p), "设置隐私密码");
        // Three digits fall below the 4–6 length range, so nothing is saved.
        pinDialog("输入新密码", "123", "再输一次", "123");
        assertEquals("密码需 4-6 位", T.toast());
        T.click(T.root(p), "设置隐私密码");
        pinDialog("输入新密码", "1234", "再输一次", "1243");
        assertEquals("两次不一致", T.toast());
        T.click(T.root(p), "设置隐私密码");
        pinDialog("输入新密码", "1234", "再输一次", "1234");
        // A successful set also marks the session unlocked.
        assertTrue(prefs.pinOn() && prefs.verifyPin("1234") && MainActivity.AppState.unlocked);

        p = T.start(PinActivity.class);
        T.click(T.root(p), "修改密码");
        // A wrong current PIN is refused, and the PIN is left unchanged.
        pinDialog("当前密码", "0000", "新密码", "5678", "再输一次", "5678");
        assertEquals("当前密码错误", T.toast());
        T.click(T.root(p), "修改密码");
        pinDialog("当前密码", "1234", "新密码", "5678", "再输一次", "5678");
        assertTrue(prefs.verifyPin("5678") && !prefs.verifyPin("1234"));

        p = T.start(PinActivity.class);
        T.click(T.root(p), "关闭隐私密码");
        ((EditText) T.dialogView()).setText("1234");
        T.button(T.dialog(), AlertDialog.BUTTON_POSITIVE);
        // 1234 was replaced at the change step, so turning the PIN off with it fails and the PIN
        // stays on.
        assertEquals("密码错误", T.toast());
        T.click(T.root(p), "关闭隐私密码");
        ((EditText) T.dialogView()).setText("5678");
        T.button(T.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(prefs.pinOn());
    }

    @Test public void startIsLockedAndTheLockThrottlesWrongPins() {
        prefs.setPin("2468");
        MainActivity m = T.start(MainActivity.class);
        // With a PIN stored, starting the main screen at once launches LockActivity.
        assertEquals(LockActivity.class.getName(), T.next(m).getComponent().getClassName());

        LockActivity lock = T.start(LockActivity.class);
        EditText pin = T.first(T.root(lock), EditText.class);
        pin.setText("1111");
        T.click(T.root(lock), "解 锁");
        assertEquals("密码错误", T.toast());
        // Four more wrong tries make five in all, the count at which the lockout message appears.
        for (int i = 0; i < 4; i++) { pin.setText("1111"); T.click(T.root(lock), "解 锁"); }
        assertEquals(5, prefs.pinFails());
        // Found by partial text, since the full message also holds the wait time.
        TextView err = T.find(T.root(lock), "输错太多次");
        assertEquals("输错太多次，请 30 秒后再试", err.getText().toString());
        pin.setText("2468"); // refused while locked
        T.click(T.root(lock), "解 锁");
        assertFalse(MainActivity.AppState.unlocked);

        // Zeroing the lock-until time ends the lockout without waiting 30 seconds; apply updates
        // the in-memory store at once, so the next click sees it.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putLong("privacy_pin_lock_until", 0).apply();
        // The field still holds 2468 from the refused try.
        T.click(T.root(lock), "解 锁");
        assertTrue(MainActivity.AppState.unlocked);
        assertTrue(lock.isFinishing());
        // A correct PIN resets the fail count to zero.
        assertEquals(0, prefs.pinFails());
    }

    @Test public void addRecordClosesWhenTheLockIsNotPassed() {
        prefs.setPin("2468");
        AddRecordActivity a = T.start(AddRecordActivity.class);
        // AddRecordActivity asks for the lock with a request for a result and acts on the answer.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(LockActivity.class.getName(), asked.getComponent().getClassName());
        // A cancelled lock result makes the add screen finish.
        shadowOf(a).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
    }

    @Test public void aLegacyPlainPinIsMigratedToAHash() {
        // A value under the old "privacy_pin" key is a PIN kept in plain text.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("privacy_pin", "4321").apply();
        assertTrue(prefs.pinOn());
        assertTrue(prefs.verifyPin("4321"));
        // After these reads the plain key is gone, so the PIN is kept only in its hashed form.
        assertFalse(app.getSharedPreferences("settings", Context.MODE_PRIVATE).contains("privacy_pin"));
        // An empty PIN turns the PIN off first, so only the legacy value written next decides
        // pinOn.
        prefs.setPin("");
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("privacy_pin", "12").apply();
        // A two-digit legacy value is outside the 4–6 range and does not count as a PIN.
        assertFalse(prefs.pinOn());
    }
}
