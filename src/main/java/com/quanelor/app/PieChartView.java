/*
 * Draws a pie of per-category totals passed to setData, each slice's sweep proportional to its
 * share of the sum, with a text legend to the right when the view is wide enough. setData rebuilds
 * the slices list and invalidates, and onDraw reads only that list. An empty list, or totals
 * summing to zero or less, leaves no slices, and onDraw then shows a centered gray placeholder
 * instead of a pie.
 */
package com.quanelor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** 纯自绘饼图：本月按类别占比 */
public class PieChartView extends View {

    /**
     * Colors are handed out by list position modulo the array length, so with twelve entries the
     * thirteenth category reuses the first color.
     */
    private static final int[] PALETTE = {
            0xFF1E6FFF, 0xFFFF9F0A, 0xFF34C759, 0xFFFF3B30, 0xFF5856D6,
            0xFF00C7BE, 0xFFFF6482, 0xFFA2845E, 0xFF8E8E93, 0xFFE84855,
            0xFF5AC8FA, 0xFFAF52DE
    };

    private static class Slice { String label; double value; int color; }

    private List<Slice> slices = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PieChartView(Context c) {
        super(c);
        bg.setColor(Color.rgb(239, 241, 245));
    }

    public void setData(List<Db.RankItem> list) {
        // The list is cleared before the total is checked, so a call whose total is not positive
        // also wipes the previous chart.
        slices.clear();
        double total = 0;
        for (Db.RankItem r : list) total += r.total;
        if (total <= 0) { invalidate(); return; }
        int i = 0;
        // Slice order follows the input list, which fixes both the drawing order around the pie
        // and the order of the legend rows.
        for (Db.RankItem r : list) {
            Slice s = new Slice();
            s.label = r.category;
            s.value = r.total;
            s.color = PALETTE[i % PALETTE.length];
            slices.add(s); i++;
        }
        invalidate();
    }

    @Override protected void onMeasure(int w, int h) {
        int width = MeasureSpec.getSize(w);
        setMeasuredDimension(width, Ui.dp(getContext(), 200));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int W = getWidth(), H = getHeight();
        if (slices.isEmpty()) {
            Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
            t.setColor(Color.rgb(153, 153, 153));
            t.setTextSize(Ui.dp(getContext(), 13));
            t.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("本月暂无数据", W / 2f, H / 2f, t);
            return;
        }
        int size = Math.min(W, H) - Ui.dp(getContext(), 20);
        int cx = size / 2 + Ui.dp(getContext(), 10), cy = H / 2;
        int r = size / 2;
        RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
        double total = 0; for (Slice s : slices) total += s.value;
        // Android measures arc angles clockwise from three o'clock, so -90 starts at twelve; for
        // values 30 and 10 (total 40) the sweeps are 270 and 90, ending at 180 and 270 degrees.
        float startAngle = -90f;
        for (Slice s : slices) {
            float sweep = (float) (360.0 * s.value / total);
            paint.setColor(s.color);
            canvas.drawArc(oval, startAngle, sweep, true, paint);
            startAngle += sweep;
        }
        // 右侧图例（简洁文字）
        int lx = cx + r + Ui.dp(getContext(), 16);
        // Each row advances by gap, which is twice the 11 units per slice subtracted here, so the
        // block of legend rows is centered vertically on cy.
        int ly = cy - slices.size() * Ui.dp(getContext(), 11);
        Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
        t.setTextSize(Ui.dp(getContext(), 12));
        t.setColor(Color.rgb(51, 51, 51));
        Paint m = new Paint(Paint.ANTI_ALIAS_FLAG);
        int lineHeight = Ui.dp(getContext(), 12);
        int gap = Ui.dp(getContext(), 22);
        // The legend is drawn only when more than 80 units remain right of lx after an 8-unit
        // margin; otherwise a gray category count is centered over the pie.
        if (W - lx - Ui.dp(getContext(), 8) > Ui.dp(getContext(), 80)) {
            for (Slice s : slices) {
                m.setColor(s.color);
                canvas.drawRect(lx, ly + Ui.dp(getContext(), 4), lx + Ui.dp(getContext(), 12), ly + Ui.dp(getContext(), 16), m);
                String name = s.label.length() > 6 ? s.label.substring(0, 6) : s.label;
                // Shares are rounded to whole percent, so they need not add to 100: three equal
                // slices each show 33%.
                String pct = String.format(Locale.CHINA, "%.0f%%", 100.0 * s.value / total);
                canvas.drawText(name + " " + pct, lx + Ui.dp(getContext(), 18), ly + lineHeight + Ui.dp(getContext(), 4), t);
                ly += gap;
            }
        } else {
            t.setColor(Color.rgb(153, 153, 153)); t.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("共 " + slices.size() + " 类", cx, cy, t);
        }
    }
}
