/*
 * Shows one page of a chapter laid out by a PageLoaderAdapter and animates turns between pages.
 * openChapter and refreshPage lay the current chapter out into pages and clamp the page index.
 * turn moves one page and crosses into the neighbouring chapter when the index leaves the page
 * range, after the listener and the adapter allow it. An animated turn snapshots the page before
 * and after into two bitmaps, and onDraw blends them by the progress of a 300 ms animator. Nothing
 * is laid out while the width is zero, so onSizeChanged triggers the first layout.
 */
package com.renmelio.reader;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.List;

/**
 * Shows one page of a chapter from a PageLoaderAdapter, with the chapter title above and the page
 * number below. A tap at the sides or a swipe turns the page, a tap in the middle is a menu tap.
 * Page modes: 0 fold (curl), 1 slide, 2 vertical scroll, 3 none (redraw only, for e-paper).
 */
public class PageView extends View {
    /**
     * Body text paint. Its size and colour feed both the adapter's line breaking and the drawing,
     * so a size change only takes effect after refreshPage lays the pages out again.
     */
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Paint for the title and the page number; its font spacing also sets how far down the body
     * starts.
     */
    private final TextPaint infoPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One paint reused for every fold rectangle, with its colour set again before each use.
     */
    private final Paint shade = new Paint();
    /**
     * 16 dp in pixels; for example, 32 px at density 2. Used on all four sides and for the fold's
     * shadow strip.
     */
    private final float margin;
    private int bgColor = Color.WHITE;
    private PageLoaderAdapter adapter;
    private OnPageChangeListener pageListener;
    private TouchListener touchListener;
    private OnCenterClickListener centerListener;
    private OnThemeChangeListener themeListener;
    /**
     * chapter stays -1 until a chapter is opened, which keeps refreshPage from laying anything
     * out; page indexes into pages.
     */
    int chapter = -1, page;
    /**
     * Null until the first layout, and turn and getDes return early while it is null.
     */
    List<List<String>> pages;
    /**
     * dir is +1 for a forward turn and -1 for a backward one; onDraw uses it to pick the direction
     * of the movement.
     */
    private int mode, dir;
    /**
     * When false, swipes do nothing and every tap counts as a menu tap.
     */
    private boolean canTouch = true;
    /**
     * Kept between turns and re-created only when the view size changes.
     */
    private Bitmap fromBitmap, toBitmap;
    /**
     * Not null only while a turn animates, because the end listener clears it; onDraw uses this to
     * choose between the live page and the bitmaps.
     */
    private ValueAnimator anim;
    private float progress, downX, downY;

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        margin = 16 * getResources().getDisplayMetrics().density;
        // 12 sp, so the info text follows the user's font scale.
        infoPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setAdapter(PageLoaderAdapter adapter) {
        this.adapter = adapter;
    }

    public void openChapter(int chapterIndex, int pageIndex) {
        chapter = chapterIndex;
        // Any index is accepted here, because refreshPage clamps it to the new layout.
        page = pageIndex;
        refreshPage();
    }

    /** Lays the chapter out again with the current paint and size, keeping the page index. */
    public void refreshPage() {
        // end() runs the end listener, which clears anim, so the next draw shows the new layout
        // instead of old snapshots.
        if (anim != null) anim.end();
        // Called again from onSizeChanged, so an early return before the first measure only delays
        // the layout.
        if (adapter == null || chapter < 0 || getWidth() == 0) return;
        pages = layout(chapter);
        // Keeps the index in range after a relayout; for example, page 12 of a chapter that now
        // has 9 pages becomes 8.
        page = Math.max(0, Math.min(page, pages.size() - 1));
        invalidate();
        if (pageListener != null) {
            pageListener.onPageCountChange(pages.size());
            pageListener.onPageChange(page);
        }
    }

    public void nextPage() {
        turn(1);
    }

    public void prevPage() {
        turn(-1);
    }

    /**
     * step is +1 or -1. The listener and the adapter are consulted only when the new index leaves
     * the current chapter.
     */
    private void turn(int step) {
        if (pages == null) return;
        // Finishing a running turn first means that a fast second tap starts from the page the
        // first tap already reached.
        if (anim != null) anim.end();
        int toChapter = chapter, toPage = page + step;
        List<List<String>> toPages = pages;
        // For example, page 0 with step -1 gives -1, so the turn goes to the previous chapter and
        // opens its last page.
        if (toPage < 0 || toPage >= pages.size()) {
            toChapter += step;
            // The listener's veto comes before the adapter's hasNext or hasPrevious check, and
            // either one stops the turn with no state changed.
            if (pageListener != null && pageListener.onInterceptChapterChange(toChapter)) return;
            if (step > 0 ? !adapter.hasNext(chapter) : !adapter.hasPrevious(chapter)) return;
            toPages = layout(toChapter);
            toPage = step > 0 ? 0 : toPages.size() - 1;
        }
        boolean animate = mode != 3 && getWidth() > 0, crossed = toChapter != chapter;
        if (animate) fromBitmap = snapshot(fromBitmap);
        chapter = toChapter;
        page = toPage;
        pages = toPages;
        if (animate) {
            toBitmap = snapshot(toBitmap);
            dir = step;
            progress = 0;
            anim = ValueAnimator.ofFloat(0, 1).setDuration(300);
            anim.addUpdateListener(a -> {
                progress = (float) a.getAnimatedValue();
                invalidate();
            });
            // Clearing anim at the end lets onDraw return to drawing the live page.
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    anim = null;
                    invalidate();
                }
            });
            anim.start();
        } else invalidate();
        // Listeners hear of the new page right away, not when the animation ends.
        if (pageListener != null) {
            if (crossed) {
                pageListener.onChapterChange(toChapter);
                pageListener.onPageCountChange(toPages.size());
            }
            pageListener.onPageChange(toPage);
        }
    }

    private List<List<String>> layout(int index) {
        // The text area is the width minus two margins and the height minus a band of bodyTop at
        // the top and again at the bottom. For example, on a 720 x 1280 view with a 32 px margin,
        // the text is 656 px wide.
        return adapter.getPages(index, paint, (int) (getWidth() - 2 * margin), (int) (getHeight() - 2 * bodyTop()));
    }

    private float bodyTop() {
        // Top margin, half a margin of gap and one info line for the title. For example, with
        // margin 32 and spacing 32, this gives 80.
        return margin * 1.5f + infoPaint.getFontSpacing();
    }

    private Bitmap snapshot(Bitmap b) {
        if (b == null || b.getWidth() != getWidth() || b.getHeight() != getHeight())
            b = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        drawPage(new Canvas(b));
        return b;
    }

    private void drawPage(Canvas canvas) {
        canvas.drawColor(bgColor);
        if (pages == null) return;
        // The title and the page number take the body's text colour.
        infoPaint.setColor(paint.getColor());
        String title = adapter.getTitle(chapter);
        if (title != null)
            canvas.drawText(TextUtils.ellipsize(title, infoPaint, getWidth() - 2 * margin, TextUtils.TruncateAt.END).toString(),
                    margin, margin - infoPaint.ascent(), infoPaint);
        // ascent is negative, so subtracting it puts the top of the first line at bodyTop.
        float y = bodyTop() - paint.ascent();
        for (String line : pages.get(page)) {
            canvas.drawText(line, margin, y, paint);
            y += paint.getFontSpacing();
        }
        // For example, "3/10", right-aligned at the bottom margin, with its descent kept inside.
        String number = (page + 1) + "/" + pages.size();
        canvas.drawText(number, getWidth() - margin - infoPaint.measureText(number),
                getHeight() - margin - infoPaint.descent(), infoPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (anim == null) {
            drawPage(canvas);
            return;
        }
        float w = getWidth(), h = getHeight();
        if (mode == 1 || mode == 2) {
            // Slide moves along x and scroll moves along y. For example, with w 720, dir 1 and
            // progress 0.25, the old page is drawn at x -180 and the new one at 540.
            float dx = mode == 1 ? w : 0, dy = mode == 2 ? h : 0;
            canvas.drawBitmap(fromBitmap, -dir * progress * dx, -dir * progress * dy, null);
            canvas.drawBitmap(toBitmap, dir * (1 - progress) * dx, dir * (1 - progress) * dy, null);
            return;
        }
        // Fold: the top page's right edge folds back to the left, showing its back and the page under it.
        float t = dir > 0 ? progress : 1 - progress, edge = Math.max(0, w - 2 * w * t), fold = w - w * t;
        // The bottom page is the one the fold uncovers: the new page going forward, the old page
        // going back.
        canvas.drawBitmap(dir > 0 ? toBitmap : fromBitmap, 0, 0, null);
        canvas.save();
        canvas.clipRect(0, 0, edge, h);
        canvas.drawBitmap(dir > 0 ? fromBitmap : toBitmap, 0, 0, null);
        canvas.restore();
        // The folded-back strip between edge and fold is painted in the page colour and then
        // darkened with translucent black.
        shade.setColor(bgColor);
        canvas.drawRect(edge, 0, fold, h, shade);
        shade.setColor(0x33000000);
        canvas.drawRect(edge, 0, fold, h, shade);
        canvas.drawRect(fold, 0, fold + margin / 2, h, shade);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Every event returns true, so the view keeps receiving the rest of the gesture.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            downX = e.getX();
            downY = e.getY();
        }
        if (e.getAction() != MotionEvent.ACTION_UP) return true;
        // d is the vertical distance in scroll mode and the horizontal distance otherwise.
        float dx = e.getX() - downX, dy = e.getY() - downY, d = mode == 2 ? dy : dx;
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // Movement beyond the slop on either axis counts as a swipe, but it turns a page only
        // along the mode's axis. For example, with slop 16 and dx -80, the view turns forward.
        if (Math.abs(dx) > slop || Math.abs(dy) > slop) {
            if (canTouch && Math.abs(d) > slop) turn(d < 0 ? 1 : -1);
        } else if (!canTouch || downX > getWidth() / 3f && downX < getWidth() * 2 / 3f) {
            if ((centerListener == null || !centerListener.onCenterClick()) && touchListener != null)
                touchListener.onMenuTouch();
        } else {
            if (touchListener != null) touchListener.onOtherTouch();
            // A left-third tap goes back and a right-third tap goes forward, after onOtherTouch
            // has been called.
            turn(downX < getWidth() / 3f ? -1 : 1);
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refreshPage();
    }

    /** The start of the current page's text, for a bookmark. */
    public String getDes() {
        if (pages == null) return "";
        StringBuilder sb = new StringBuilder();
        // The ideographic spaces of the paragraph indents are removed before the text is cut to 50
        // characters.
        for (String line : pages.get(page)) sb.append(line.replace("\u3000", ""));
        return sb.length() > 50 ? sb.substring(0, 50) : sb.toString();
    }

    public void setTextSize(int px) {
        // The pages keep their current layout until refreshPage is called.
        paint.setTextSize(px);
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setPageBackground(int color) {
        // The listener fires only on a real change. It receives the old and new background and the
        // text colour in hex, for example ff000000 for opaque black.
        if (themeListener != null && color != bgColor)
            themeListener.onThemeChange(bgColor, color, Integer.toHexString(paint.getColor()));
        bgColor = color;
        invalidate();
    }

    public void setPageAnimMode(int mode) {
        // onDraw draws according to mode, so a running turn is ended before the mode changes.
        if (anim != null) anim.end();
        this.mode = mode;
    }

    public void setCanTouch(boolean canTouch) {
        this.canTouch = canTouch;
    }

    public void resume() {
        invalidate();
    }

    public void pause() {
        if (anim != null) anim.end();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        pageListener = listener;
    }

    public void setTouchListener(TouchListener listener) {
        touchListener = listener;
    }

    public void setOnCenterClickListener(OnCenterClickListener listener) {
        centerListener = listener;
    }

    public void setOnThemeChangeListener(OnThemeChangeListener listener) {
        themeListener = listener;
    }

    public interface TouchListener {
        void onMenuTouch();

        void onOtherTouch();
    }

    public interface OnCenterClickListener {
        /** True when the tap was used up, so it is no menu tap. */
        boolean onCenterClick();
    }

    public interface OnThemeChangeListener {
        void onThemeChange(int oldColor, int newColor, String textColorHex);
    }
}
