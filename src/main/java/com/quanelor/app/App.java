/*
 * Installs a default uncaught-exception handler that saves each crash through CrashLog.savePending
 * and then passes it to the previously installed handler. At startup it also starts an
 * asynchronous flush and network-triggered flushing, and swallows any error so launch continues.
 */
package com.quanelor.app;

import android.app.Application;

/** 全局：崩溃兜底写入日志 + 注册网络监听自动补传 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        installCrashHandler();
        try {
            CrashLog.flushAsync(this);
            CrashLog.registerNetworkFlush(this);
        } catch (Throwable ignore) {
        }
    }

    private void installCrashHandler() {
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    CrashLog.savePending(App.this, t == null ? "" : t.getName(), e);
                } catch (Throwable ignore) {
                }
                // The identity check keeps the handler from calling itself.
                if (prev != null && prev != this) {
                    prev.uncaughtException(t, e);
                }
            }
        });
    }
}
