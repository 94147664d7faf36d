/*
 * Draws an on/off switch: a pill-shaped outline, a fill that scales up when switched on and down
 * when switched off, and a round thumb that slides and swells. Sizes derive from the width in
 * onMeasure and onSizeChanged, a tap or setChecked flips the state and sets animProgress to 1, and
 * a Handler requests a redraw every 5 ms while each onDraw takes 0.1 off the progress until it
 * reaches 0.
 */
package com.renmelio.ksgb.zwtd.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renmelio.ksgb.zwtd.R;

/**
 * 描述：自定义switch开关
 */

public class SwitchView extends View {
    /**
     * 状态改变监听器
     */
    private OnCheckedChangeListener listener;

    /**
     * 设置状态改变监听器
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    /**
     * 当前状态标识
     */
    private boolean checked;

    /**
     * 边框画笔
     */
    private Paint strokePaint;
    /**
     * 蒙版画笔
     */
    private Paint maskPaint;
    /**
     * 按钮画笔
     */
    private Paint thumbPaint;

    /** 边框颜色 */
    private int strokeColor;
    /** 蒙版颜色 */
    private int maskColor;
    /** 关闭状态时滑块颜色 */
    private int offColor;

    /** 边框 */
    private Path trackPath;

    private int viewWidth;
    private int viewHeight;

    /** 边框边线宽度 */
    private float strokeWidth;
    /** 半圆形（边框）的直径 */
    private float trackDiameter;

    /** 半圆形左边起点横、纵坐标 */
    private float arcLeft;
    private float arcBottom;

    /** 边框右端起点横坐标 */
    private float trackRight;

    /** 滑块半径 */
    private float thumbRadius;
    /** 边框左上纵坐标 */
    private float trackTop;
    /** 边框底部纵坐标 */
    private float trackBottom;
    /** 边框左端起点横坐标 */
    private float trackLeft;

    /** 滑块圆心横坐标 */
    private float thumbCenterX;
    /** 滑块圆心纵坐标 */
    private float thumbCenterY;

    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.KSSwitchView);
        // Fixed ARGB defaults apply when the attributes are absent, as they are for the
        // one-argument constructor, which passes null attrs.
        offColor = array.getColor(R.styleable.KSSwitchView_kssv_baseColor, 0xffbab9b9);
        strokeColor = array.getColor(R.styleable.KSSwitchView_kssv_strokeColor, 0xffbab9b9);
        maskColor = array.getColor(R.styleable.KSSwitchView_kssv_checkedColor, 0xff20a9c7);
        checked = array.getBoolean(R.styleable.KSSwitchView_kssv_isChecked, false);
        array.recycle();
        initPaints();
    }

    private void initPaints() {
        trackPath = new Path();
        // The handler binds to the constructing thread's looper, so the redraw messages run on
        // that thread.
        animHandler = new AnimationHandler();
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(strokeColor);
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setColor(maskColor);
        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(offColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int w = MeasureSpec.getSize(widthMeasureSpec);
        // Height is fixed at 55% of the given width, so 100 px wide gives 55 px; any height spec
        // is ignored.
        final int h = (int) (0.55F * w);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // All geometry scales with height: for 100 x 55 the stroke is 2.75, the track spans 5.5 to
        // 94.5 across and 5.5 to 49.5 down, and the end-cap diameter is 44.
        strokeWidth = viewHeight / 20f;

        trackLeft = strokeWidth * 2;
        trackTop = strokeWidth * 2;
        trackRight = viewWidth - strokeWidth * 2;
        trackBottom = viewHeight - strokeWidth * 2;

        /** 绘制边框路径*/
        trackPath.reset();
        // Left cap: a square from trackLeft to trackBottom, valid because trackLeft equals
        // trackTop; arcTo from 90 degrees sweeping 180 traces its left half, the right cap adds
        // the top edge as it joins, and close adds the bottom edge.
        RectF arcRect = new RectF(trackLeft, trackTop, trackBottom, trackBottom);
        trackPath.arcTo(arcRect, 90, 180);
        arcRect.left = trackRight - (trackBottom - trackTop);
        arcRect.right = trackRight;
        trackPath.arcTo(arcRect, 270, 180);
        trackPath.close();

        arcLeft = trackLeft;
        arcBottom = trackBottom;

        trackDiameter = arcBottom - arcLeft;
        thumbRadius = trackDiameter / 6F;
        // Thumb centre starts at the centre of the left cap, 27.5 px in the 100 x 55 example,
        // which equals half the height.
        thumbCenterX = trackDiameter / 2F + strokeWidth * 2;
        thumbCenterY = trackDiameter / 2F + strokeWidth * 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animProgress > 0) {
            animProgress -= 0.1f;
        } else {
            animProgress = 0;
        }
        canvas.save();
        strokePaint.setStrokeWidth(strokeWidth);
        canvas.drawPath(trackPath, strokePaint);
        canvas.restore();

        // The fill is scaled slightly past full size so it also covers the outline: (100 + 5.5) /
        // 100 = 1.055 at rest when on, and 0 at rest when off, since progress ends at 0.
        float maskPro = (viewWidth + strokeWidth * 2) / viewWidth;
        maskPro *= checked ? (1 - animProgress) : animProgress;
        canvas.save();
        // Scaling about x = half the diameter and the track's vertical centre makes the fill grow
        // from near the left end.
        canvas.scale(maskPro, maskPro, trackDiameter / 2F, (trackTop + trackBottom) / 2F);
        canvas.drawPath(trackPath, maskPaint);
        canvas.restore();
        /** 绘制滑块*/
        float xOffSet = (viewWidth - strokeWidth * 4 - trackDiameter);
        float dx = xOffSet * (checked ? (1 - animProgress) : animProgress);
        canvas.save();
        canvas.translate(dx, 0);
        // The radius follows the same progress as the offset: 1/6 of the diameter when off, 1/5
        // more when on, so ten frames change it by 1/50 of the diameter each.
        thumbRadius = trackDiameter / 6F + trackDiameter / 5F * (checked ? (1 - animProgress) : animProgress);
        if (checked) thumbPaint.setColor(0xffffffff);
        else thumbPaint.setColor(offColor);
        canvas.drawCircle(thumbCenterX, thumbCenterY, thumbRadius, thumbPaint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Toggles on finger lift only; returning true for every event keeps the stream coming so
        // the ACTION_UP arrives.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            checked = !checked;
            animProgress = 1;
            scheduleFrame();
            if (listener != null) {
                listener.onCheckedChanged(checked, this);
            }
        }
        return true;
    }

    private float animProgress;

    /**
     * 改变switch状态
     */
    public void setChecked(boolean _checked) {
        // Setting the current state again does nothing; a change restarts the animation and
        // notifies the listener just like a tap.
        if (checked != _checked) {
            checked = _checked;
            animProgress = 1;
            scheduleFrame();
            if (listener != null) {
                listener.onCheckedChanged(checked, this);
            }
        }
    }

    /**
     * 设置蒙版颜色
     *
     * @param color
     */
    public void setMaskColor(int color) {
        maskColor = color;
        maskPaint.setColor(maskColor);
        invalidate();
    }

    private AnimationHandler animHandler;

    private class AnimationHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            SwitchView.this.invalidate();
            // The next frame is queued before the invalidated draw lowers progress, so the chain
            // stops on the first message after progress has reached 0.
            scheduleFrame();
        }

        /**
         * 延迟调度帧
         *
         * @param delay
         */
        public void scheduleInvalidate(long delay) {
            // Dropping any pending frame first keeps at most one redraw queued, so repeated
            // toggles do not speed up the animation.
            removeMessages(0);
            Message msg = obtainMessage(0);
            sendMessageDelayed(msg, delay);
        }
    }

    private void scheduleFrame() {
        if (animProgress > 0) {
            animHandler.scheduleInvalidate(5L);
        }
    }

    /**
     * 状态改变监听器
     */
    public interface OnCheckedChangeListener {
        /**
         * 状态改变，回调此方法
         *
         * @param isChecked 当前状态标识
         * @param view      当前switch视图
         */
        void onCheckedChanged(boolean isChecked, View view);
    }
}
