/*
 * Builds one star path sized to the view. For each of the five slots, it draws the star grey, then
 * redraws it gold, clipped to the share of the score on that slot.
 */
package com.renmelio.ksgb.zwtd.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Five stars, filled up to the score given to setStar (fractions fill part of a star).
 */
public class RatingBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float star;

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStar(float star) {
        this.star = star;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each star is 14 dp. The width is six stars because five stars spaced 1.25 apart end at 4
        // × 1.25 + 1 = 6 star widths.
        int starSize = (int) (14 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(starSize * 6, widthMeasureSpec), resolveSize(starSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getHeight(), getWidth() / 6f), radius = size / 2;
        path.reset();
        for (int i = 0; i < 10; i++) {
            double angle = Math.PI * i / 5 - Math.PI / 2;
            // Even points sit on the outer radius and odd ones at 40 % of it. Points start at the
            // top and step 36°, giving five points.
            float distance = i % 2 == 0 ? radius : radius * 0.4f;
            float x = radius + distance * (float) Math.cos(angle), y = radius + distance * (float) Math.sin(angle);
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        path.close();
        for (int i = 0; i < 5; i++) {
            canvas.save();
            canvas.translate(i * size * 1.25f, (getHeight() - size) / 2);
            paint.setColor(0xFFDDDDDD);
            canvas.drawPath(path, paint);
            // Clamped to 0..1: a score of 3.5 fills slot 3 halfway and leaves slot 4 empty. The
            // clip cuts by width, not by area.
            float fill = Math.max(0, Math.min(1, star - i));
            canvas.clipRect(0, 0, size * fill, size);
            paint.setColor(0xFFFFB400);
            canvas.drawPath(path, paint);
            canvas.restore();
        }
    }
}
