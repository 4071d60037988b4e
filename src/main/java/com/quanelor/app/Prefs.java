/*
 * Persists settings in the private SharedPreferences file "settings": monthly base salary, hourly
 * overtime rate, current ledger id, the privacy PIN with its failure counter and lock time, and
 * the daily reminder switch and time. Doubles are stored as raw long bits because
 * SharedPreferences has no double type. Every write uses apply, so the in-memory value changes at
 * once while the disk write happens later. pinOn and verifyPin first run migrateLegacyPinIfNeeded,
 * so a plaintext value under privacy_pin is hashed or removed before the hash is read.
 */
package com.quanelor.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.security.SecureRandom;

/** 偏好：基本工资、加班费率、隐私PIN、每日提醒、当前账本 */
public class Prefs {
    private static final String FILE = "settings";
    private static final String K_RATE = "ot_rate", K_BASE = "base_salary",
            K_PIN_HASH = "privacy_pin_hash", K_PIN_SALT = "privacy_pin_salt", K_PIN = "privacy_pin",
            K_PIN_FAILS = "privacy_pin_fails", K_PIN_LOCK_UNTIL = "privacy_pin_lock_until",
            K_REMINDER_ON = "reminder_on", K_REMINDER_HOUR = "reminder_hour", K_REMINDER_MIN = "reminder_min",
            K_LEDGER = "current_ledger";
    private final SharedPreferences sp;

    public Prefs(Context c) { sp = c.getSharedPreferences(FILE, Context.MODE_PRIVATE); }

    /** 基本工资（月） */
    public double baseSalary() { return Double.longBitsToDouble(sp.getLong(K_BASE, Double.doubleToRawLongBits(0.0))); }
    /** 加班费率（每小时） */
    public double otRate() { return Double.longBitsToDouble(sp.getLong(K_RATE, Double.doubleToRawLongBits(0.0))); }
    /** 实际费率：优先 otRate，否则由基本工资折算成时薪 */
    public double effectiveRate() {
        double r = otRate();
        if (r > 0) return r;
        // 未设置费率时按 月工资 / 21.75 天 / 8 小时 折算
        double base = baseSalary();
        // Example: a base of 8700 gives 8700 / 21.75 = 400 a day and 400 / 8 = 50 an hour; a zero
        // or negative base yields 0.
        return base > 0 ? base / 21.75 / 8 : 0;
    }
    public void save(double base, double rate) { sp.edit().putLong(K_BASE, Double.doubleToRawLongBits(base)).putLong(K_RATE, Double.doubleToRawLongBits(rate)).apply(); }

    /** 当前账本 ID（默认 1） */
    public long currentLedger() { return sp.getLong(K_LEDGER, 1); }
    public void setCurrentLedger(long id) { sp.edit().putLong(K_LEDGER, id).apply(); }

    /** 隐私 PIN：SHA-256 + 随机 salt；不再存明文。兼容旧版本：读取时把旧明文迁移成哈希。 */
    public static String pinHash(String salt, String pin) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Salt and PIN are joined with a colon and hashed as UTF-8 bytes; a null PIN hashes
            // like an empty one, and any exception returns an empty string.
            byte[] dig = md.digest((salt + ":" + (pin == null ? "" : pin)).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Masking with 0xff keeps negative bytes from sign-extending, so each byte becomes
            // exactly two lowercase hex digits and the digest becomes 64 characters.
            for (byte b : dig) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    private static String newSalt() {
        // Sixteen random bytes become a 32-character hex salt, generated fresh each time a PIN is
        // stored.
        byte[] b = new byte[16]; new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    /** 如果检测到旧版本明文 PIN，迁移成新哈希形式 */
    private void migrateLegacyPinIfNeeded() {
        // Once a hash exists, the plaintext key is never consulted again.
        if (sp.contains(K_PIN_HASH)) return;
        String old = sp.getString(K_PIN, "");
        // The new salt, the hash and the removal of the plaintext go into one edit, so they are
        // applied together.
        if (old != null && old.length() >= 4) {
            String salt = newSalt();
            sp.edit().putString(K_PIN_SALT, salt)
                    .putString(K_PIN_HASH, pinHash(salt, old))
                    .remove(K_PIN).apply();
        } else if (sp.contains(K_PIN)) {
            // 旧值无效（过短），也擦掉
            sp.edit().remove(K_PIN).apply();
        }
    }

    public boolean pinOn() {
        migrateLegacyPinIfNeeded();
        String h = sp.getString(K_PIN_HASH, "");
        return h != null && !h.isEmpty();
    }
    /** 用 SHA-256 + salt 比对，避免泄漏明文 PIN */
    public boolean verifyPin(String pin) {
        if (pin == null) return false;
        migrateLegacyPinIfNeeded();
        String h = sp.getString(K_PIN_HASH, "");
        // With no stored hash every input fails, including the empty string.
        if (h == null || h.isEmpty()) return false;
        String salt = sp.getString(K_PIN_SALT, "");
        String expected = pinHash(salt == null ? "" : salt, pin);
        // 常量时间比较，避免时序攻击
        return MessageDigest.isEqual(expected.getBytes(), h.getBytes());
    }
    public void setPin(String pin) {
        SharedPreferences.Editor ed = sp.edit();
        if (pin == null || pin.isEmpty()) {
            ed.remove(K_PIN_HASH).remove(K_PIN_SALT).remove(K_PIN);
        } else {
            String salt = newSalt();
            ed.putString(K_PIN_SALT, salt)
                    .putString(K_PIN_HASH, pinHash(salt, pin))
                    .remove(K_PIN);
        }
        ed.apply();
        // Any newly set or cleared PIN starts with zero failures and no lock time.
        resetPinThrottle();
    }

    /** PIN 暴力保护：连续失败次数 + 冻结到时间戳。 */
    public int pinFails() { return sp.getInt(K_PIN_FAILS, 0); }
    public long pinLockUntil() { return sp.getLong(K_PIN_LOCK_UNTIL, 0L); }
    public void recordPinFailure() {
        int n = pinFails() + 1;
        SharedPreferences.Editor ed = sp.edit().putInt(K_PIN_FAILS, n);
        if (n >= 5) {
            // 5 次起每多 5 次延长 30 秒（最多 5 分钟）
            long pause = Math.min(300_000L, (n / 5) * 30_000L);
            ed.putLong(K_PIN_LOCK_UNTIL, System.currentTimeMillis() + pause);
        }
        ed.apply();
    }
    public void resetPinThrottle() {
        sp.edit().putInt(K_PIN_FAILS, 0).putLong(K_PIN_LOCK_UNTIL, 0L).apply();
    }

    /** 每日提醒（晚上 21:00 默认）开关和时分 */
    public boolean reminderOn() { return sp.getBoolean(K_REMINDER_ON, false); }
    public void setReminderOn(boolean on) { sp.edit().putBoolean(K_REMINDER_ON, on).apply(); }
    /**
     * The 21 default applies only until setReminderTime stores an hour.
     */
    public int reminderHour() { return sp.getInt(K_REMINDER_HOUR, 21); }   // 21:00 默认
    public int reminderMin() { return sp.getInt(K_REMINDER_MIN, 0); }
    public void setReminderTime(int h, int m) { sp.edit().putInt(K_REMINDER_HOUR, h).putInt(K_REMINDER_MIN, m).apply(); }
}
