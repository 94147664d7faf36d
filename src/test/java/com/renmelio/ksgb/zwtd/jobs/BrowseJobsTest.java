/*
 * UI tests that walk the browsing screens by building activities, tapping views, waiting with
 * StartApp.run, and then checking visible text, counts and the intents that were started. The
 * h2000dp qualifier makes the screen tall, so lists lay out more rows as real children; titles and
 * texts can only see children that have been laid out. follow and openedBook read and consume the
 * next started intent, so each tap that starts a screen needs exactly one of them before the next
 * tap is checked. The expected titles, ids and counts are the fixed values these tests rely on.
 */
package com.renmelio.ksgb.zwtd.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.KSApplication;
import com.renmelio.ksgb.zwtd.MainActivity;
import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.StartApp;
import com.renmelio.ksgb.zwtd.activities.BookInfoActivity;
import com.renmelio.ksgb.zwtd.activities.BookListActivity;
import com.renmelio.ksgb.zwtd.activities.BookListV2Activity;
import com.renmelio.ksgb.zwtd.activities.BookRankListActivity;
import com.renmelio.ksgb.zwtd.activities.KSLoginActivity;
import com.renmelio.ksgb.zwtd.activities.KSShowBookListAcitivity;
import com.renmelio.ksgb.zwtd.activities.RankActivity;
import com.renmelio.ksgb.zwtd.activities.ReadingActivity;
import com.renmelio.ksgb.zwtd.activities.SearchActivity;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.dao.BookShelfDao;
import com.renmelio.ksgb.zwtd.enums.BookListShowType;
import com.renmelio.ksgb.zwtd.enums.BookListV2Type;
import com.renmelio.ksgb.zwtd.fragments.SelectionV2Fragment;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;
import com.renmelio.ksgb.zwtd.utils.center.KSWorkCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.renmelio.ksgb.zwtd.StartApp.run;
import static com.renmelio.ksgb.zwtd.jobs.AccountJobsTest.moreAfterFailure;
import static com.renmelio.ksgb.zwtd.jobs.AccountJobsTest.offline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 7: opening the app, the shelf, the discovery feed, book lists, ranks, categories and search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class BrowseJobsTest {

    /**
     * Collects text depth first, parents before children. A view that is not VISIBLE is skipped
     * with its whole subtree, so GONE tabs and hidden panels add nothing. For example, a visible
     * layout holding TextView "A" and a GONE TextView "B" yields ["A"]. The list is returned so
     * calls can be nested.
     */
    public static List<String> texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * Starts from the activity's decor view, so dialogs are not included because they have their
     * own windows; bookshelf passes a dialog's decor view separately for that reason.
     */
    public static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView(), new ArrayList<>());
    }

    /** The book titles on the rows a list shows. */
    static List<String> titles(ViewGroup list) {
        // Reads only the rows now attached to the list, not every adapter item. Rows without a
        // title view, such as headers or footers, are skipped.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.ihb_title_tv);
            if (t != null) out.add(t.getText().toString());
        }
        return out;
    }

    /**
     * setup() runs the activity through create, start and resume, and the 1500 ms wait lets its
     * first loads finish.
     */
    static MainActivity main() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        run(1500);
        return main;
    }

    /** The screen the last tap started, started as the app starts it. */
    static <T extends Activity> T follow(Activity from, Class<T> to) throws Exception {
        // getNextStartedActivity removes the intent from Robolectric's queue. A second call sees
        // the next start, and a tap that started nothing leaves null here, which fails the test.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), intent.getComponent().getClassName());
        // Builds the target from the very intent the app sent, so the target reads the same extras
        // it would read in the app.
        T next = Robolectric.buildActivity(to, intent).setup().get();
        run(1500);
        return next;
    }

    /**
     * Asserts that the tap opened the book page and returns the id passed to it, consuming the
     * intent just as follow does.
     */
    static String openedBook(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(BookInfoActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("TAG_INTENT_BOOK_ID");
    }

    /** A finger drags up across a view: a list at its end loads more. */
    static void swipeUp(View v) {
        // Sends a down at y 400, moves to 250 and then 100, and an up at 100, each 20 ms apart at
        // the horizontal centre: a 300 px upward drag. t is read before it is incremented, so each
        // event's downTime argument is the previous event's time.
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 400}, {MotionEvent.ACTION_MOVE, 250}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 100}})
            v.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, e[0], v.getWidth() / 2f, e[1], 0));
    }

    static void back(Activity a) {
        // Only a key-down is dispatched; openAppAndExit relies on the activity reacting to the
        // down alone.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    // job 1: back on another tab returns to the shelf with a warning; a second press within 2 s exits
    @Test
    public void openAppAndExit() throws Exception {
        MainActivity main = main();
        // Tab 2 is the category tab; its genre label proves it is showing.
        main.selectTab(2);
        run(300);
        assertTrue(texts(main).contains("玄幻奇幻"));
        back(main);
        run(100);
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Because texts skips hidden views, the genre label's absence shows that the category tab
        // is no longer on screen.
        assertFalse(texts(main).contains("玄幻奇幻"));
        assertTrue(texts(main).contains("书架"));
        // Pressed with no wait after the warning, so it falls within the exit window.
        back(main);
        assertTrue(main.isFinishing());
    }

    // job 2: the shelf downloads after a login, opens a book in the reader, removes it on a long press; gift notice and add tile
    @Test
    public void bookshelf() throws Exception {
        // Clearing the saved user id and starting a new session makes the app register again. The
        // loop polls up to 100 times at 100 ms, about 10 s, until USER_ID is filled.
        SettingUtil.saveDefaultUserId("");
        KSApplication.getInstance().initSession();
        for (int i = 0; i < 100 && SettingUtil.getString("USER_ID").isEmpty(); i++) run(100);
        KSWorkCenter.getSingleton().add2BookShelf("1003");
        run(500);
        // Forces MainActivity to download the online shelf when it starts, which is what shows the
        // shelf-updated toast checked next.
        SettingUtil.setBoolean("IS_NEED_DOWNLOAD_BOOKSHELF_ONLINE", true);
        MainActivity main = main();
        // showedToast searches every toast shown so far, not only the latest.
        assertTrue(ShadowToast.showedToast("书架更新成功"));
        List<String> shown = texts(main);
        assertTrue(shown.contains("新用户首次登陆，送7天VIP和500金币"));
        GridView grid = main.findViewById(R.id.fb_gridview);
        // Finds the grid position of book 1003; its position among the other shelf books is not
        // fixed.
        int pos = 0;
        while (!"1003".equals(((KSBookBean) grid.getItemAtPosition(pos)).book_id)) pos++;
        assertTrue(shown.contains("长街灯火"));
        grid.performItemClick(grid.getChildAt(pos), pos, pos);
        Intent read = shadowOf(main).getNextStartedActivity();
        assertEquals(ReadingActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("1003", read.getStringExtra("EXTRA_BOOK_ID"));
        run(700);

        // Calls the long-click listener directly, because GridView offers no performItemLongClick.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(pos), pos, pos);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView(), new ArrayList<>()).contains("确认从书架中移除?"));
        dialog.findViewById(R.id.dcy_ok_bt).performClick();
        run(300);
        assertFalse(texts(main).contains("长街灯火"));
        // Removal keeps the DAO row and marks it with a negative update_time rather than deleting
        // it.
        assertTrue(BookShelfDao.getInstance().findByBookId("1003").update_time < 0);
        main.findViewById(R.id.fb_notice_tv).performClick();
        assertEquals(KSLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The last grid cell is the add tile, which is clicked with a null view. The search hint
        // then appears in main's own window.
        grid.performItemClick(null, grid.getCount() - 1, 0);
        run(1000);
        assertTrue(texts(main).contains("搜索书名或作者"));
    }

    // job 3: the discovery feed's buttons, banner, sections and its selection list paged at the end
    @Test
    public void discoveryFeed() throws Exception {
        MainActivity main = main();
        main.selectTab(1);
        run(1500);
        // Each button's started intent is consumed right after its click, so the next check reads
        // the next screen.
        main.findViewById(R.id.fs_rank_bt).performClick();
        assertEquals(RankActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        run(700);
        main.findViewById(R.id.fs_finish_bt).performClick();
        assertEquals(BookListV2Type.CLASSICAL_FINISH, shadowOf(main).getNextStartedActivity().getSerializableExtra("TAG_LIST_TYPE"));

        // The banner's first child is its ViewPager. The page at index 0 may be any of the four
        // banner books, so a set of ids is accepted.
        ViewPager pager = (ViewPager) ((ViewGroup) main.findViewById(R.id.fs_banner)).getChildAt(0);
        pager.getChildAt(0).performClick();
        assertTrue(Arrays.asList("1005", "1009", "1002", "1012").contains(openedBook(main)));

        // The fragment is found by type among the attached fragments; if there are several, the
        // last one wins.
        SelectionV2Fragment feed = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof SelectionV2Fragment) feed = (SelectionV2Fragment) f;
        View free = feed.getChildFragmentManager().findFragmentById(R.id.fs_fragment_free).getView();
        assertEquals("梧桐树下的夏天", ((TextView) free.findViewById(R.id.fsf_title1_tv)).getText().toString());
        run(700);
        free.findViewById(R.id.fsf_book1_rl).performClick();
        assertEquals("1008", openedBook(main));

        ListView lv = main.findViewById(R.id.fs_lv);
        // ListView.getCount includes header views, so 1 + 6 is one extra item ahead of six
        // sections. After one load-more the count is 1 + 7.
        assertEquals(1 + 6, lv.getCount());
        // Selecting the last section puts the list at its end, which the swipe needs to start a
        // load-more.
        lv.setSelection(6);
        run(300);
        swipeUp(main.findViewById(R.id.fs_refresh_layout));
        run(1500);
        assertEquals(1 + 7, lv.getCount());
        lv.setSelection(7);
        run(300);
        List<String> shown = texts(main);
        assertTrue(shown.contains("古风雅韵"));
        assertTrue(shown.contains("没有更多数据了"));
        // The last attached row is the newly loaded section, whose title bar opens its full list.
        View last = lv.getChildAt(lv.getChildCount() - 1);
        last.findViewById(R.id.ist_title_bar).performClick();
        KSShowBookListAcitivity list = follow(main, KSShowBookListAcitivity.class);
        assertTrue(texts(list).contains("古风雅韵"));
        ListView books = list.findViewById(R.id.asb_listview);
        assertEquals(Arrays.asList("锦绣山河令", "云间月", "茶馆旧事"), titles(books));
        run(700);
        // Position 1 is the second title in the list just checked, which is book 1010.
        books.performItemClick(books.getChildAt(1), 1, 1);
        assertEquals("1010", openedBook(list));
    }

    // job 4: a typed list opens a book, a label opens that tag's list; the VIP library reorders by update
    @Test
    public void bookLists() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookListV2Activity.class).putExtra("TAG_LIST_TYPE", BookListV2Type.NEW_ONLINE);
        BookListV2Activity fresh = Robolectric.buildActivity(BookListV2Activity.class, intent).setup().get();
        run(1500);
        assertTrue(texts(fresh).contains("新书上架"));
        ListView lv = fresh.findViewById(R.id.abl_listview);
        // The first page of the new-books list holds 20 entries.
        assertEquals(20, lv.getAdapter().getCount());
        assertEquals("茶馆旧事", titles(lv).get(0));
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        assertEquals(((KSBookBean) lv.getItemAtPosition(1)).book_id, openedBook(fresh));
        run(700);
        // The second label on the first row is a tag that opens a tag-filtered BookListActivity.
        TextView label = lv.getChildAt(0).findViewById(R.id.ihb_tag2_tv);
        assertEquals("古风", label.getText().toString());
        label.performClick();
        BookListActivity tag = follow(fresh, BookListActivity.class);
        assertTrue(texts(tag).contains("古风"));
        RecyclerView tagged = tag.findViewById(R.id.abl_listview);
        assertEquals(Arrays.asList("锦绣山河令", "茶馆旧事", "云间月"), titles(tagged));
        // The third attached row is the third title above, which is book 1010.
        tagged.getChildAt(2).performClick();
        assertEquals("1010", openedBook(tag));

        intent = new Intent(RuntimeEnvironment.getApplication(), BookRankListActivity.class).putExtra("TAG_TYPE", BookListShowType.ST_VIP);
        BookRankListActivity vip = Robolectric.buildActivity(BookRankListActivity.class, intent).setup().get();
        run(1500);
        assertTrue(texts(vip).contains("VIP书库"));
        RecyclerView rv = vip.findViewById(R.id.abrl_listview);
        assertEquals(Arrays.asList("玄门初启", "总裁的咖啡店", "星海拾遗", "云间月"), titles(rv));
        // The button on the first row switches the VIP list to update order, giving the second
        // order asserted below.
        rv.getChildAt(0).findViewById(R.id.irtb_new_bt).performClick();
        run(1500);
        assertEquals(Arrays.asList("总裁的咖啡店", "玄门初启", "云间月", "星海拾遗"), titles(rv));
    }

    // job 4: in each list a page that fails to load comes with the next load-more; the tag list's
    // nav background shows once the list is scrolled
    @Test
    public void listsMoreAfterFailure() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookListActivity.class)
                .putExtra("TAG_TYPE", BookListShowType.ST_TAG).putExtra("TAG_SEARCH_KEYWORD", "悬疑");
        BookListActivity tag = Robolectric.buildActivity(BookListActivity.class, intent).setup().get();
        run(1500);
        RecyclerView tagged = tag.findViewById(R.id.abl_listview);
        // Scrolling the list by 500 px is expected to show the nav background fully opaque, both
        // as a view alpha and as an image alpha.
        tagged.scrollBy(0, 500);
        ImageView navBg = tag.findViewById(R.id.nav_bg);
        assertEquals(1f, navBg.getAlpha(), 0);
        assertEquals(255, navBg.getImageAlpha());
        moreAfterFailure(tag);
        // moreAfterFailure comes from AccountJobsTest. After it the tag list holds 24 books, the
        // ranked tag list 1 + 24 (one extra item), and the finished list 36.
        assertEquals(24, tagged.getAdapter().getItemCount());

        intent = new Intent(RuntimeEnvironment.getApplication(), BookRankListActivity.class)
                .putExtra("TAG_TYPE", BookListShowType.ST_TAG).putExtra("TAG_SEARCH_KEYWORD", "悬疑");
        BookRankListActivity ranked = Robolectric.buildActivity(BookRankListActivity.class, intent).setup().get();
        run(1500);
        moreAfterFailure(ranked);
        assertEquals(1 + 24, ((RecyclerView) ranked.findViewById(R.id.abrl_listview)).getAdapter().getItemCount());

        intent = new Intent(RuntimeEnvironment.getApplication(), BookListV2Activity.class).putExtra("TAG_LIST_TYPE", BookListV2Type.CLASSICAL_FINISH);
        BookListV2Activity finished = Robolectric.buildActivity(BookListV2Activity.class, intent).setup().get();
        run(1500);
        moreAfterFailure(finished);
        assertEquals(36, ((ListView) finished.findViewById(R.id.abl_listview)).getAdapter().getCount());
    }

    // job 5: the rank list switches site and period, and a row opens its book
    @Test
    public void rankLists() throws Exception {
        RankActivity rank = Robolectric.buildActivity(RankActivity.class, new Intent(RuntimeEnvironment.getApplication(), RankActivity.class)).setup().get();
        run(1500);
        ListView lv = rank.findViewById(R.id.ar_lv);
        // Only the first rows' membership is checked. Sorting removes their order, so the test
        // does not depend on how the list ranks them.
        List<String> shown = titles(lv).subList(0, 5);
        Collections.sort(shown);
        assertEquals(Arrays.asList("北境烽烟", "星海拾遗", "玄门初启", "长街灯火", "青岚剑歌"), shown);
        rank.findViewById(R.id.ar_girl_bt).performClick();
        run(1500);
        shown = titles(lv).subList(0, 6);
        Collections.sort(shown);
        assertEquals(Arrays.asList("云间月", "总裁的咖啡店", "梧桐树下的夏天", "茶馆旧事", "锦绣山河令", "雨巷来信"), shown);
        run(700);
        rank.findViewById(R.id.nav_rank_time_ll).performClick();
        assertEquals(View.VISIBLE, rank.findViewById(R.id.ar_rank_pop_ll).getVisibility());
        run(700);
        rank.findViewById(R.id.ar_durant_month_bt).performClick();
        run(1500);
        assertEquals("月榜", ((TextView) rank.findViewById(R.id.nav_time_tv)).getText().toString());
        // After switching to the monthly period the list holds 49 entries; the first row's id and
        // title must match its adapter item.
        assertEquals(49, lv.getAdapter().getCount());
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        assertEquals(((KSBookBean) lv.getItemAtPosition(0)).book_id, openedBook(rank));
        assertEquals(((KSBookBean) lv.getItemAtPosition(0)).book_title, titles(lv).get(0));
        // back on best sellers from the hot-search rank scrolled to its end, no row's read count opens a tag list
        rank.findViewById(R.id.ar_hot_search_bt).performClick();
        run(1500);
        // Scrolls the hot-search rank to its last row before switching to best sellers.
        lv.setSelection(lv.getCount() - 1);
        run(300);
        rank.findViewById(R.id.ar_well_sell_bt).performClick();
        run(1500);
        // Clicks the first label on every visible row. The assertNull then shows that none of them
        // started a screen.
        for (int i = 0; i < lv.getChildCount(); i++) lv.getChildAt(i).findViewById(R.id.ihb_tag1_tv).performClick();
        assertNull(shadowOf(rank).getNextStartedActivity());
    }

    // job 5: a rank page that fails to load comes with the next load-more, and its short page ends
    // the list; a reply for the filter left behind does not fill the list of the new one
    @Test
    public void rankMoreAfterFailureAndSwitch() throws Exception {
        RankActivity rank = Robolectric.buildActivity(RankActivity.class, new Intent(RuntimeEnvironment.getApplication(), RankActivity.class)).setup().get();
        run(1500);
        ListView lv = rank.findViewById(R.id.ar_lv);
        // The first load gives 49 rows. After moreAfterFailure there are 50 and the end-of-list
        // text shows, so that short page ended the list.
        assertEquals(49, lv.getAdapter().getCount());
        moreAfterFailure(rank);
        assertEquals(50, lv.getAdapter().getCount());
        assertTrue(texts(rank).contains("没有更多数据了"));

        rank.findViewById(R.id.ar_girl_bt).performClick();
        // The wait uses the real clock, not the scheduler, so the girls' reply is ready but not
        // yet delivered when the filter changes.
        Thread.sleep(700); // the girls' list has come and waits on the main thread
        offline(true);
        // offline is reset in finally so that a failing assert cannot leave later tests without a
        // network.
        try {
            rank.findViewById(R.id.ar_new_bt).performClick();
            run(1500);
        } finally {
            offline(false);
        }
        // An empty list plus the network error view show that the girls' reply was not put into
        // the list for the newer filter.
        assertEquals(0, lv.getAdapter().getCount());
        assertEquals(View.VISIBLE, rank.findViewById(R.id.net_error_rl).getVisibility());
    }

    // job 6: the category tab's top tags and category grids open their lists
    @Test
    public void categories() throws Exception {
        MainActivity main = main();
        main.selectTab(2);
        run(1500);
        // The first boy category button's label is also expected as the title of the list it
        // opens.
        Button boy1 = main.findViewById(R.id.fs_sort_boy1_bt);
        assertEquals("都市", boy1.getText().toString());
        boy1.performClick();
        BookRankListActivity city = follow(main, BookRankListActivity.class);
        assertTrue(texts(city).contains("都市"));
        assertEquals(Arrays.asList("长街灯火"), titles((ViewGroup) city.findViewById(R.id.abrl_listview)));
        run(700);
        GridView girls = main.findViewById(R.id.fs_girl_gv);
        // The third cell of the girls' grid opens its category's rank list.
        girls.performItemClick(girls.getChildAt(2), 2, 2);
        BookRankListActivity ancient = follow(main, BookRankListActivity.class);
        assertTrue(texts(ancient).contains("古代言情"));
        assertEquals(Arrays.asList("锦绣山河令", "桥春信", "枫晚晴", "柳归舟", "溪长歌", "鹤听风", "松旧梦", "苍渔火"), titles((ViewGroup) ancient.findViewById(R.id.abrl_listview)));
    }

    // job 7: suggestions while typing, a search that keeps its keyword in the history, a result opens its book
    @Test
    public void search() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup().get();
        run(1000);
        // The hot-search list shows five entries before anything is typed.
        assertEquals(5, ((ListView) search.findViewById(R.id.as_hot_lv)).getAdapter().getCount());
        EditText input = search.findViewById(R.id.as_search_et);
        input.setText("咖啡");
        // The wait gives the typed text time to bring up suggestions.
        run(1500);
        ListView suggest = search.findViewById(R.id.as_suggest_lv);
        assertEquals(Arrays.asList("总裁的咖啡店"), texts(suggest, new ArrayList<>()));
        // IME_ACTION_SEND runs the search, hides the suggestions and stores the keyword in
        // TAG_HISTORY.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        run(1500);
        assertEquals(View.GONE, suggest.getVisibility());
        RecyclerView results = search.findViewById(R.id.as_listview);
        assertEquals(Arrays.asList("总裁的咖啡店"), titles(results));
        assertEquals(Arrays.asList("咖啡"), SettingUtil.getObject("TAG_HISTORY"));
        results.getChildAt(0).performClick();
        assertEquals("1012", openedBook(search));
        // A keyword with no match leaves the result list empty and shows the no-data image.
        input.setText("无此书名");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        run(1500);
        assertEquals(View.VISIBLE, search.findViewById(R.id.as_nodata_iv).getVisibility());
        assertEquals(Arrays.asList(), titles(results));
    }
}
