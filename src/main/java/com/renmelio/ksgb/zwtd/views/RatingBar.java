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
        int s = (int) (14 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(s * 6, widthMeasureSpec), resolveSize(s, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float s = Math.min(getHeight(), getWidth() / 6f), r = s / 2;
        path.reset();
        for (int i = 0; i < 10; i++) {
            double a = Math.PI * i / 5 - Math.PI / 2;
            float d = i % 2 == 0 ? r : r * 0.4f;
            float x = r + d * (float) Math.cos(a), y = r + d * (float) Math.sin(a);
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        path.close();
        for (int i = 0; i < 5; i++) {
            canvas.save();
            canvas.translate(i * s * 1.25f, (getHeight() - s) / 2);
            paint.setColor(0xFFDDDDDD);
            canvas.drawPath(path, paint);
            float f = Math.max(0, Math.min(1, star - i));
            canvas.clipRect(0, 0, s * f, s);
            paint.setColor(0xFFFFB400);
            canvas.drawPath(path, paint);
            canvas.restore();
        }
    }
}
