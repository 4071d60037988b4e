/*
 * Hand-drawn bar chart. setData copies the list and invalidates, onMeasure takes the offered width
 * with a fixed 160dp height, and onDraw scales every bar against the largest value. When no value
 * is above 0 it draws a placeholder message instead.
 */
package com.quanelor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** 纯自绘柱状走势图：每个点一根柱子，下方是标签 */
public class TrendChartView extends View {

    List<Db.TrendPoint> points = new ArrayList<>();
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TrendChartView(Context c) {
        super(c);
        bar.setColor(Ui.BLUE);
        text.setColor(Color.rgb(153, 153, 153));
        text.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(List<Db.TrendPoint> list) {
        // Copied, so later changes to the caller's list do not alter what is drawn.
        points = new ArrayList<>(list);
        invalidate();
    }

    @Override protected void onMeasure(int w, int h) {
        // The width is taken from the spec whatever its mode.
        setMeasuredDimension(MeasureSpec.getSize(w), Ui.dp(getContext(), 160));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int W = getWidth(), H = getHeight();
        double max = 0;
        for (Db.TrendPoint p : points) max = Math.max(max, p.value);
        // Also covers an empty list, so the slot division below never divides by zero.
        if (max <= 0) {
            text.setTextSize(Ui.dp(getContext(), 13));
            canvas.drawText("暂无数据", W / 2f, H / 2f, text);
            return;
        }
        // The bottom 16dp holds the labels; each point gets an equal slot, its bar 60% of it.
        float base = H - Ui.dp(getContext(), 16), top = Ui.dp(getContext(), 8);
        float slot = (float) W / points.size();
        text.setTextSize(Ui.dp(getContext(), 9));
        for (int i = 0; i < points.size(); i++) {
            Db.TrendPoint p = points.get(i);
            float cx = slot * i + slot / 2, half = slot * 0.3f;
            // Negative values get zero height; e.g. with max 200, base 144 and top 8, a value of
            // 100 gives y = 144 − 136 × 0.5 = 76.
            float y = base - (float) ((base - top) * Math.max(0, p.value) / max);
            canvas.drawRect(cx - half, y, cx + half, base, bar);
            // Each label is centred under its bar, 3dp above the bottom edge.
            canvas.drawText(p.label, cx, H - Ui.dp(getContext(), 3), text);
        }
    }
}
