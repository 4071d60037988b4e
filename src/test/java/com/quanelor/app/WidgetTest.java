/*
 * Follows the home-screen widget: its button's pending intent starts MainActivity with quick_add
 * set, and MainActivity forwards to AddRecordActivity. The pause and resume at the end check that
 * this forward happens only once for the intent.
 */
package com.quanelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Job 23: the home-screen widget opens MainActivity with quick_add, which opens AddRecordActivity once. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    @Test public void widgetClickLeadsToAddRecord() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Inflates widget_quick for the QuickWidget provider, so its views can be read and
        // clicked.
        int id = widgets.createWidget(QuickWidget.class, R.layout.widget_quick);
        TextView btn = widgets.getViewFor(id).findViewById(R.id.widget_btn);
        assertEquals("记一笔", btn.getText().toString());
        btn.performClick();
        // The click's pending intent is recorded as started from the application.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("quick_add", false));

        // The widget's intent is passed in as the launch intent.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, open).setup();
        assertEquals(AddRecordActivity.class.getName(), T.next(main.get()).getComponent().getClassName());
        main.pause().resume();
        // Resuming again starts nothing, so quick_add is acted on once.
        assertNull(T.next(main.get()));
    }
}
