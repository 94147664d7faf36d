/*
 * Walks the book details page, comments, catalogue, reader, reading settings, bookmarks and
 * sharing under Robolectric with native graphics. It checks both what each screen shows and what
 * lands in the DAOs and settings. restartApp clears nine static fields by reflection before each
 * test, so BookCenter, the DAOs, the database handle and the reader instance are all built anew.
 * The static helpers start screens and then call StartApp.run, tap the page view with synthetic
 * touches, send key events, lay out list rows and read the latest popup; other test classes import
 * them. readerCtl holds the last reader's controller so a test can drive its lifecycle down to
 * destroy.
 */
package com.renmelio.ksgb.zwtd.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renmelio.ksgb.reader.model.KSPaintInfo;
import com.renmelio.ksgb.zwtd.KSApplication;
import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.StartApp;
import com.renmelio.ksgb.zwtd.activities.BookInfoActivity;
import com.renmelio.ksgb.zwtd.activities.ChapterListActivity;
import com.renmelio.ksgb.zwtd.activities.KSBuyChapterActivity;
import com.renmelio.ksgb.zwtd.activities.KSCommentListActivity;
import com.renmelio.ksgb.zwtd.activities.ReadingActivity;
import com.renmelio.ksgb.zwtd.activities.VIPActivity;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.bean.KSBookShelfBean;
import com.renmelio.ksgb.zwtd.bean.KSBookmarkBean;
import com.renmelio.ksgb.zwtd.bean.KSChapterBean;
import com.renmelio.ksgb.zwtd.dao.BookDao;
import com.renmelio.ksgb.zwtd.dao.BookShelfDao;
import com.renmelio.ksgb.zwtd.dao.BookmarkDao;
import com.renmelio.ksgb.zwtd.dao.ContentDao;
import com.renmelio.ksgb.zwtd.dao.DbConnectionManager;
import com.renmelio.ksgb.zwtd.dao.DbHelper;
import com.renmelio.ksgb.zwtd.fragments.ReadingFragment;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;
import com.renmelio.ksgb.zwtd.utils.bookpage.BookCenter;
import com.renmelio.ksgb.zwtd.utils.bookpage.ReadTheme;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import static com.renmelio.ksgb.zwtd.jobs.AccountJobsTest.next;
import static com.renmelio.ksgb.zwtd.jobs.AccountJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 8 to 14 through the screens as the app joins them, against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadingJobsTest {
    /**
     * Set by every reader(...) call and used by readBook and readingSettings to pause, stop or
     * destroy the reader. Because it is static, it keeps the last controller until the next reader
     * call replaces it.
     */
    static ActivityController<ReadingActivity> readerCtl;

    /** The app started afresh: no reader, DAO or database handle kept in memory (each test has its own files). */
    @Before
    public void restartApp() throws Exception {
        // Each pair is a class and the name of one of its static fields. getDeclaredField reaches
        // private fields too, and a name the class does not declare throws NoSuchFieldException,
        // failing the setup.
        Object[][] statics = {{BookCenter.class, "singleton"}, {BookShelfDao.class, "instance"}, {BookDao.class, "instance"},
                {BookmarkDao.class, "instance"}, {ContentDao.class, "instance"}, {DbConnectionManager.class, "instance"},
                {DbConnectionManager.class, "database"}, {DbHelper.class, "instance"}, {ReadingActivity.class, "instance"}};
        for (Object[] s : statics) {
            Field f = ((Class<?>) s[0]).getDeclaredField((String) s[1]);
            f.setAccessible(true);
            // Passing null as the target works only because every listed field is static; setting
            // it to null drops the object it held.
            f.set(null, null);
        }
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) throws Exception {
        T a = Robolectric.buildActivity(type, intent).setup().get();
        // Every screen returned by start has already had StartApp.run(1500) after setup, so
        // callers check it only after that wait.
        StartApp.run(1500);
        return a;
    }

    static BookInfoActivity bookInfo(String bookId) throws Exception {
        return start(BookInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(), BookInfoActivity.class)
                .putExtra("TAG_INTENT_BOOK_ID", bookId));
    }

    static ReadingFragment reader(Intent intent) throws Exception {
        readerCtl = Robolectric.buildActivity(ReadingActivity.class, intent).setup();
        StartApp.run(1500);
        // The reading screen hosts the fragment in fragment_container. The cast fails if a
        // different fragment type is there.
        return (ReadingFragment) readerCtl.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static ReadingFragment reader(String bookId) throws Exception {
        return reader(ReadingActivity.createIntent(RuntimeEnvironment.getApplication(), bookId));
    }

    static void click(Activity a, int id) throws Exception {
        // performClick calls the view's listener directly, with no touch events. Each click is
        // followed by a 700 ms StartApp.run.
        a.findViewById(id).performClick();
        StartApp.run(700);
    }

    /** A tap on the page at a fraction of its width: the sides turn pages, the middle toggles the menus. */
    static void tap(ReadingFragment f, float x) throws Exception {
        View v = f.pageView;
        long t = SystemClock.uptimeMillis();
        // Both events use down time t and the vertical middle of the view. x is a fraction of the
        // width, so 0.9 on a 480-px-wide view taps at x = 432.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() * x, v.getHeight() / 2f, 0));
        // The up event is stamped 50 ms after the down at the same spot, so the pair forms a
        // single press without movement.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() * x, v.getHeight() / 2f, 0));
        StartApp.run(200);
    }

    static void key(Activity a, int code) throws Exception {
        // A full key press is a down event then an up event. Both go through the activity's
        // dispatchKeyEvent, so its handling of volume and back keys sees them.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        StartApp.run(400);
    }

    static KSBookShelfBean readInfo() {
        // The reading position comes from the BookCenter singleton. After restartApp it belongs to
        // the newly built singleton, not the old one.
        return BookCenter.getSingleton().getReadInfo();
    }

    static String chapter(int index) {
        // Indexes the chapter list loaded for the current book; an index past its end throws.
        return BookCenter.getSingleton().getCurrentChapterList().get(index).content_id;
    }

    static View popup() {
        // Robolectric records the latest popup window created in the app. Null is returned once
        // that popup is dismissed, which the comment test uses to see the send popup close.
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p.isShowing() ? p.getContentView() : null;
    }

    static View row(ListView lv, int position) {
        // ListView creates its row views only during layout. Measuring with zero specs and laying
        // it out at 480 by 2000 px makes the rows that fit in that height exist. Past the last
        // laid-out row, getChildAt returns null.
        lv.measure(0, 0);
        lv.layout(0, 0, 480, 2000);
        return lv.getChildAt(position);
    }

    /** The shown comment with this text (other runs may post to the same server meanwhile). */
    static View comment(Activity list, String content) {
        ListView lv = list.findViewById(R.id.acl_comment_lv);
        // The scan stops at the first null row. Matching the whole text is what lets a
        // time-stamped comment be picked out among others.
        for (int i = 0; row(lv, i) != null; i++) if (content.equals(text(row(lv, i), R.id.ic_content_tv))) return row(lv, i);
        return null;
    }

    @Test // job 8: book details page
    public void bookDetailsPage() throws Exception {
        BookInfoActivity a = bookInfo("1002");
        assertEquals("星海拾遗", text(a, R.id.ab_bookname_tv));
        assertEquals("作者  陆远舟", text(a, R.id.ab_authorname_tv));
        assertEquals("共4章", text(a, R.id.ab_chaptercount_tv));
        assertEquals("开通VIP，免费阅读此书", text(a, R.id.ab_vip_tv));
        assertEquals("加入书架", text(a, R.id.ab_addshelf_tv));

        click(a, R.id.ab_addshelf_ib);
        assertEquals("移出书架", text(a, R.id.ab_addshelf_tv));
        // Adding gives a positive update_time and removing gives a negative one, so the sign is
        // what these checks read as shelf membership.
        assertTrue(BookShelfDao.getInstance().findByBookId("1002").update_time > 0);
        click(a, R.id.ab_addshelf_ib);
        assertEquals("加入书架", text(a, R.id.ab_addshelf_tv));
        assertTrue(BookShelfDao.getInstance().findByBookId("1002").update_time < 0);

        click(a, R.id.ab_read_ib);
        Intent read = next(a);
        assertEquals(ReadingActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("1002", read.getStringExtra("EXTRA_BOOK_ID"));
        click(a, R.id.ab_chapterlist_rl);
        Intent catalog = next(a);
        assertEquals(ChapterListActivity.class.getName(), catalog.getComponent().getClassName());
        assertEquals("1002", catalog.getStringExtra("TAG_INTENT_BOOK_ID"));
        click(a, R.id.ab_vip_ll);
        assertEquals(VIPActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test // job 8: a book whose category has no other books asks once more for similar books, then shows none
    public void noSimilarBooks() throws Exception {
        // A book saved straight into BookDao with category 99 has no other book in that category,
        // so the similar-books grid ends with 0 items.
        BookDao.getInstance().saveBook(new KSBookBean(new JSONObject().put("book_id", "1999").put("book_title", "孤本")
                .put("site", "1").put("category_id_1", "99").put("writing_process", "0")));
        BookInfoActivity a = bookInfo("1999");
        assertEquals("孤本", text(a, R.id.ab_bookname_tv));
        assertEquals(0, ((GridView) a.findViewById(R.id.ab_booksmilar_gv)).getAdapter().getCount());
    }

    @Test // job 9: comments
    public void comments() throws Exception {
        BookInfoActivity a = bookInfo("1007");
        assertEquals(View.VISIBLE, a.findViewById(R.id.fic_comment1_rl).getVisibility());
        click(a, R.id.fic_write_ll);
        View pop = popup();
        // The nanoTime suffix makes this run's text unique, so the later lookups can find exactly
        // this comment.
        String mine = "灯下读完了 " + System.nanoTime();
        ((RatingBar) pop.findViewById(R.id.psbc_rb)).setRating(4);
        ((TextView) pop.findViewById(R.id.psbc_content_et)).setText(mine);
        pop.findViewById(R.id.psbc_send_bt).performClick();
        StartApp.run(1000);
        assertEquals("评论已发送", ShadowToast.getTextOfLatestToast());
        // The send popup is dismissed once the comment goes out, so popup() returns null.
        assertNull(popup());

        click(a, R.id.fic_all_bt);
        Intent all = next(a);
        View row = comment(start(KSCommentListActivity.class, all), mine);
        // A new comment starts at 0 likes; one tap on the like area raises it to 1.
        assertEquals("0", text(row, R.id.ic_zan_num_tv));
        row.findViewById(R.id.ic_zan_ll).performClick();
        StartApp.run(1000);
        assertEquals("1", text(row, R.id.ic_zan_num_tv));

        // After switching to a guest account, the list is opened again with the same intent and
        // still shows 1. The like is therefore read back from the server, not only the screen.
        AccountJobsTest.guest();
        assertEquals("1", text(comment(start(KSCommentListActivity.class, all), mine), R.id.ic_zan_num_tv));
    }

    @Test // job 10: catalogue outside and inside the reader
    public void catalogue() throws Exception {
        BookInfoActivity a = bookInfo("1001");
        click(a, R.id.ab_chapterlist_rl);
        ChapterListActivity c = start(ChapterListActivity.class, next(a));
        ListView lv = c.findViewById(R.id.acl_lv);
        // Book 1001 has four chapters: row 1 carries the free label and row 2 no label.
        assertEquals(4, lv.getAdapter().getCount());
        assertEquals("免费", text(row(lv, 1), R.id.ict_state_tv));
        assertEquals("", text(row(lv, 2), R.id.ict_state_tv));
        // nav_search on this screen flips the order, so rows run chapter(3), chapter(2),
        // chapter(1), chapter(0). Position 0 therefore opens the buy screen for chapter(3), and
        // position 2 opens the reader at chapter(1).
        click(c, R.id.nav_search);
        lv.performItemClick(null, 0, 0);
        Intent buy = next(c);
        assertEquals(KSBuyChapterActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals(chapter(3), buy.getStringExtra("TAG_CONTENT_ID"));
        lv.performItemClick(null, 2, 2);
        ReadingFragment f = reader(next(c));
        assertEquals(chapter(1), readInfo().content_id);

        click(f.getActivity(), R.id.prsl_catalog_ll);
        ListView side = popup().findViewById(R.id.prlg_catalog_lv);
        assertEquals(View.VISIBLE, row(side, 3).findViewById(R.id.irc_iv).getVisibility());
        // The sort button reverses the side list too, so position 3 becomes chapter(0). Jumping
        // there starts at page 0.
        popup().findViewById(R.id.prlg_sort_ib).performClick();
        side.performItemClick(null, 3, 3);
        StartApp.run(700);
        assertEquals(chapter(0), readInfo().content_id);
        assertEquals(0, readInfo().current_page);
    }

    @Test // job 10: the catalogue turned to reversed order while it waits for the chapters shows them reversed
    public void catalogueReversedWhileWaiting() throws Exception {
        // Built without start's 1500 ms wait, so the screen is set up before any chapter list
        // exists.
        ChapterListActivity c = Robolectric.buildActivity(ChapterListActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ChapterListActivity.class).putExtra("TAG_INTENT_BOOK_ID", "1001")).setup().get();
        c.findViewById(R.id.nav_search).performClick();
        BookCenter.getSingleton().setCurrentBook("1001"); // the chapters come after the tap
        StartApp.run(1500);
        // Position 0 holding chapter(3) shows the order chosen while the list was empty was
        // applied once the chapters arrived.
        assertEquals(chapter(3), ((KSChapterBean) ((ListView) c.findViewById(R.id.acl_lv)).getItemAtPosition(0)).content_id);
    }

    @Test // job 11: read a book, turn pages and chapters, resume where left
    public void readBook() throws Exception {
        ReadingFragment f = reader("1003");
        Activity a = f.getActivity();
        assertEquals("《长街灯火》", text(a, R.id.prn_bookname_tv));
        // Closing the first-run guide stores GUIDE_SHOWED_V2 as true.
        click(a, R.id.frl_guide_iv);
        assertTrue(SettingUtil.getBoolean("GUIDE_SHOWED_V2", false));
        assertEquals(chapter(0), readInfo().content_id);
        // getDes is used as the page's identity: a right tap changes it and a left tap restores
        // it.
        String first = f.pageView.getDes();
        tap(f, 0.9f);
        assertEquals(1, readInfo().current_page);
        assertNotEquals(first, f.pageView.getDes());
        tap(f, 0.1f);
        assertEquals(first, f.pageView.getDes());
        // Volume down moves forward one page, from page 0 back to page 1.
        key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(1, readInfo().current_page);

        // The middle tap shows the menu; prsl_next_bt then jumps to page 0 of the next chapter.
        tap(f, 0.5f);
        assertEquals(View.VISIBLE, a.findViewById(R.id.prsl_rl).getVisibility());
        click(a, R.id.prsl_next_bt);
        assertEquals(chapter(1), readInfo().content_id);
        assertEquals(0, readInfo().current_page);
        // This middle tap hides the menus again, so the right tap after it turns to page 1, which
        // the seek bar then shows.
        tap(f, 0.5f);
        tap(f, 0.9f);
        String page = f.pageView.getDes();
        assertEquals(1, ((SeekBar) a.findViewById(R.id.prsl_progress_sb)).getProgress());

        // Back on a book not on the shelf opens the add-to-shelf question and keeps the activity
        // open. Cancelling the question is what finishes it.
        key(a, KeyEvent.KEYCODE_BACK);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing() && !a.isFinishing());
        assertEquals("是否将 长街灯火 加入书架?", text(ask.getWindow().getDecorView(), R.id.dcy_title));
        ask.findViewById(R.id.dcy_cancel_bt).performClick();
        assertTrue(a.isFinishing());
        // The saved row is read only after the lifecycle reaches destroy. It holds chapter(1) and
        // page 1, with a negative update_time because the book was never added to the shelf.
        readerCtl.pause().stop().destroy();
        StartApp.run(500);
        KSBookShelfBean saved = BookShelfDao.getInstance().findByBookId("1003");
        assertEquals(chapter(1), saved.content_id);
        assertEquals(1, saved.current_page);
        assertTrue(saved.update_time < 0);

        // restartApp in mid-test clears the singletons as a cold start would, so the reader must
        // restore the position from the database.
        restartApp();
        f = reader("1003");
        assertEquals(saved.content_id, readInfo().content_id);
        assertEquals(page, f.pageView.getDes());
    }

    @Test // job 12: reading settings
    public void readingSettings() throws Exception {
        ReadingFragment f = reader("1008");
        Activity a = f.getActivity();
        click(a, R.id.prsl_setting_ll);
        assertEquals(View.VISIBLE, a.findViewById(R.id.prsm_rl).getVisibility());
        // The font size label is a plain number. One press of add raises it by 5, and the larger
        // text spreads the chapter over more pages, so the seek bar maximum grows.
        String size = text(a, R.id.prsm_font_size_tv);
        int pages = ((SeekBar) a.findViewById(R.id.prsl_progress_sb)).getMax();
        click(a, R.id.prsm_font_add_bt);
        assertEquals(Integer.parseInt(size) + 5, Integer.parseInt(text(a, R.id.prsm_font_size_tv)));
        assertTrue(((SeekBar) a.findViewById(R.id.prsl_progress_sb)).getMax() > pages);
        click(a, R.id.prsm_color_night_bt);
        // In night mode the moon button's label switches to the day option.
        assertEquals("日间", text(a, R.id.prsl_moon_tv));
        click(a, R.id.prsm_effect_slider_bt);
        // The slider page effect is stored as flip style 1.
        assertEquals(1, SettingUtil.getInt("SettingPopup_FlipStyle"));
        click(a, R.id.prsm_add_light_bt);
        // One press of add-light sets the window brightness to 10/255, about 0.0392. The 0.001
        // delta allows for float rounding.
        assertEquals(10 / 255f, a.getWindow().getAttributes().screenBrightness, 0.001);
        // The stored values are read back after pause and stop: theme 3 for night, and a paint
        // with the night background.
        readerCtl.pause().stop();
        assertEquals(3, SettingUtil.getInt("SettingPopup_Theme"));
        KSPaintInfo paint = (KSPaintInfo) SettingUtil.getObject("BookPageFactory_paint_info");
        assertEquals(ReadTheme.NIGHT.getPageBackground(), paint.getBgColor());
        // The label shows the size without KSApplication's minTextSize. A label of 10 becomes 15
        // after the press and is stored as 15 plus minTextSize.
        assertEquals(Integer.parseInt(size) + 5 + KSApplication.getInstance().minTextSize, paint.textSize);
    }

    @Test // job 13: bookmarks
    public void bookmarks() throws Exception {
        ReadingFragment f = reader("1011");
        Activity a = f.getActivity();
        // The bookmark is taken on page 1 of chapter(0), so the saved page and description differ
        // from a chapter's opening page.
        tap(f, 0.9f);
        String des = f.pageView.getDes();
        click(a, R.id.prn_more_ib);
        assertEquals("加入书签", text(a, R.id.prm_add_bookmark_ll));
        click(a, R.id.prm_add_bookmark_ll);
        assertEquals("书签添加成功", ShadowToast.getTextOfLatestToast());
        List<KSBookmarkBean> marks = BookmarkDao.getInstance().getBookmarks("1011");
        assertEquals(1, marks.size());
        assertEquals(chapter(0), marks.get(0).content_id);
        assertEquals(1, marks.get(0).current_page);
        assertEquals(des, marks.get(0).description);

        click(a, R.id.prsl_next_bt);
        assertEquals(chapter(1), readInfo().content_id);
        click(a, R.id.prsl_catalog_ll);
        // Switching to the bookmark tab and picking row 0 jumps back to chapter(0). Arriving on
        // the same page is confirmed by matching the description.
        popup().findViewById(R.id.prlg_bookmark_rb).performClick();
        ((ListView) popup().findViewById(R.id.prlg_bookmark_lv)).performItemClick(null, 0, 0);
        StartApp.run(700);
        assertEquals(chapter(0), readInfo().content_id);
        assertEquals(des, f.pageView.getDes());

        // The more menu is opened again on the bookmarked page, where the same item now offers
        // deletion.
        click(a, R.id.prn_more_ib);
        click(a, R.id.prn_more_ib);
        assertEquals("删除书签", text(a, R.id.prm_add_bookmark_ll));
        click(a, R.id.prm_add_bookmark_ll);
        assertEquals("书签删除成功", ShadowToast.getTextOfLatestToast());
        assertTrue(BookmarkDao.getInstance().getBookmarks("1011").isEmpty());
    }

    private static void assertShared(Activity a, String title, String bookId) {
        // The share goes through a chooser, which wraps the real send intent in EXTRA_INTENT. Its
        // text must start with the title line and end with the share path carrying the book id.
        Intent send = next(a).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(title + "\n"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/book/share?book_id=" + bookId));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }

    @Test // job 14: share and the intro, tapped before the book's details have come, do nothing
    public void shareBeforeDetails() throws Exception {
        // The network is off only while the details page loads, so the book's details never
        // arrive. finally turns it back on even if loading throws, so later steps are not left
        // offline.
        AccountJobsTest.offline(true);
        BookInfoActivity a;
        try {
            a = bookInfo("1005");
        } finally {
            AccountJobsTest.offline(false);
        }
        click(a, R.id.ab_bookintro_tv);
        click(a, R.id.nav_share);
        // Neither tap started any activity, so next(a) gives null.
        assertNull(next(a));
    }

    @Test // job 14: share a book from its details page and from the reader
    public void shareBook() throws Exception {
        BookInfoActivity a = bookInfo("1004");
        click(a, R.id.nav_share);
        assertShared(a, "北境烽烟", "1004");
        // A second book is opened in the reader to check sharing from the reader's more menu as
        // well.
        ReadingFragment f = reader("1009");
        click(f.getActivity(), R.id.prn_more_ib);
        click(f.getActivity(), R.id.prm_share_ll);
        assertShared(f.getActivity(), "锦绣山河令", "1009");
    }
}
