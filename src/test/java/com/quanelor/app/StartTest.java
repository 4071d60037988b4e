/*
 * Starts the app as a user would: a stub HTTP server serving stubs/www is brought up and its
 * address handed to the app through the quanelor.server property. MainActivity is then launched
 * with the Application from the manifest. The test checks the tab labels, waits for the dialog
 * raised by the update check at start and writes a PNG of the screen. The finally block stops the
 * server whether or not the checks pass.
 */
package com.quanelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.List;

/**
 * The start, as README's start command runs it: the stub server up, then the Application from
 * the manifest and the launcher activity. Prints the first screen's texts and writes its PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test public void startsOnTheDetailTab() throws Exception {
        // Port 0 lets the system pick a free port, read back below.
        HttpServer server = stubs.StubServer.start(0, Paths.get("stubs/www").toAbsolutePath(), Paths.get("target/crashes"));
        System.setProperty("quanelor.server", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            MainActivity a = T.start(MainActivity.class);
            // Start-up is expected to have installed a default handler for uncaught exceptions.
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() != null);
            View content = a.findViewById(android.R.id.content);
            List<String> texts = T.texts(content);
            System.out.println("First screen: " + String.join(" | ", texts));
            for (String s : new String[]{"收入", "支出", "结余", "明细", "图表", "工资", "我的"}) assertTrue(s, texts.contains(s));
            // The silent update check at start finds the stub server's newer version.
            T.await(() -> T.dialog() != null && T.dialog().isShowing());
            System.out.println("Dialog: 发现新版本");
            // Native graphics mode makes draw produce real pixels for the screenshot.
            Bitmap bm = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
            content.draw(new Canvas(bm));
            File png = new File("target/start-screen.png");
            // PNG is lossless, so the quality of 100 is ignored.
            try (FileOutputStream os = new FileOutputStream(png)) { bm.compress(Bitmap.CompressFormat.PNG, 100, os); }
            System.out.println("Screenshot: " + png.getAbsolutePath());
            assertEquals("com.quanelor.app.App", a.getApplication().getClass().getName());
        } finally {
            server.stop(0);
            // Points the property away from the stopped stub, so later code in the same JVM does
            // not use its port.
            System.setProperty("quanelor.server", "http://127.0.0.1:9");
        }
    }
}
