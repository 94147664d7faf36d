/*
 * Robolectric tests drive PageView over a ChapterAdapter with two chapters of the same
 * 60-paragraph text, logging each listener callback as a string in events so that their order can
 * be asserted. setUp fixes anim mode 3, text size 30 and a 720x1280 layout. The tests cover the
 * page split and how it grows with font size, chapter crossing gated by onInterceptChapterChange
 * through locked, and refreshPage keeping or clamping the page index.
 */
package com.renmelio.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Paint;

import com.renmelio.ksgb.zwtd.adapter.ChapterAdapter;
import com.renmelio.ksgb.zwtd.bean.KSChapterBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageViewTest {
    private final List<String> events = new ArrayList<>();
    private final ChapterAdapter adapter = new ChapterAdapter();
    private PageView view;
    private boolean locked;
    private String text;

    @Before
    public void setUp() {
        StringBuilder sb = new StringBuilder();
        // Each paragraph opens with three tabs and ends with \n\r, so the split is fed leading
        // indentation and a carriage return after every newline.
        for (int i = 0; i < 60; i++) sb.append("\t\t\t第").append(i).append("段，天地玄黄，宇宙洪荒。The quick brown fox jumps.\n\r");
        text = sb.toString();
        for (int i = 0; i < 2; i++) {
            KSChapterBean bean = new KSChapterBean();
            bean.title = "第" + i + "章";
            bean.content = text;
            adapter.putChapter(i, bean);
        }
        view = new PageView(RuntimeEnvironment.getApplication(), null);
        view.setPageAnimMode(3);
        view.setTextSize(30);
        view.setAdapter(adapter);
        view.setOnPageChangeListener(new OnPageChangeListener() {
            public void onChapterChange(int pos) { events.add("chapter " + pos); }
            public void onPageCountChange(int count) { events.add("count " + count); }
            public void onPageChange(int pos) { events.add("page " + pos); }
            public boolean onInterceptChapterChange(int pos) { events.add("intercept " + pos); return locked; }
        });
        view.layout(0, 0, 720, 1280);
    }

    @Test
    public void pagesHoldTheWholeTextWithinThePageAndGrowWithTheFont() {
        Paint paint = new Paint();
        paint.setTextSize(40);
        List<List<String>> pages = adapter.getPages(0, paint, 600, 1000);
        StringBuilder all = new StringBuilder();
        for (List<String> lines : pages) {
            // The line count times the font spacing must fit the 1000 px height, and each line
            // must fit the 600 px width.
            assertTrue(lines.size() * paint.getFontSpacing() <= 1000);
            for (String line : lines) {
                assertTrue(paint.measureText(line) <= 600);
                all.append(line);
            }
        }
        // Whitespace and U+3000 are dropped on both sides, so this checks only that no visible
        // character is lost or added by the split.
        assertEquals(text.replaceAll("[\\s\u3000]", ""), all.toString().replaceAll("[\\s\u3000]", ""));

        view.openChapter(0, 0);
        int small = view.pages.size();
        assertEquals("count " + small, events.get(0));
        view.setTextSize(60);
        view.refreshPage();
        assertTrue(view.pages.size() > small);
    }

    @Test
    public void turningPastTheLastPageEntersTheNextChapterThroughTheListener() {
        // A page index past the end lands on the last page, as the next assertion checks.
        view.openChapter(0, 1000);
        int last = view.page;
        assertEquals(view.pages.size() - 1, last);
        locked = true;
        events.clear();
        view.nextPage();
        assertEquals("[intercept 1]", events.toString());
        assertEquals(0, view.chapter);
        locked = false;
        events.clear();
        view.nextPage();
        assertEquals("[intercept 1, chapter 1, count " + view.pages.size() + ", page 0]", events.toString());
        assertEquals(1, view.chapter);
        events.clear();
        // One page forward in chapter 1, then two back: first to page 0, then to chapter 0's last
        // page, which keeps its earlier index because the font is unchanged.
        view.nextPage();
        view.prevPage();
        view.prevPage();
        assertEquals(0, view.chapter);
        assertEquals(last, view.page);
        events.clear();
        // Chapter 1 is the adapter's last, so the listener is still asked about chapter 2 while
        // the view stays in chapter 1.
        view.openChapter(1, 1000);
        view.nextPage();
        assertEquals(1, view.chapter);
        assertEquals("intercept 2", events.get(events.size() - 1));
    }

    @Test
    public void thePageIndexSurvivesAFontChange() {
        view.openChapter(0, 3);
        view.setTextSize(45);
        events.clear();
        view.refreshPage();
        assertEquals(3, view.page);
        assertEquals("page 3", events.get(1));
        view.setTextSize(60);
        view.openChapter(0, 1000);
        int last = view.page;
        // A smaller font gives fewer pages, so the index taken at size 60 no longer exists and is
        // clamped to the new last page.
        view.setTextSize(20);
        view.refreshPage();
        assertTrue(view.page < last);
        assertEquals(view.pages.size() - 1, view.page);
    }
}
