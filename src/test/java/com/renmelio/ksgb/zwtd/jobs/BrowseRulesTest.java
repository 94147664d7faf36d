/*
 * Robolectric tests that launch three browsing screens and check the rules each one keeps. The
 * splash screen is checked for its start counter and its hand-off to the main screen, the shelf
 * grid for its new and finished tags after a server refresh, and the search screen for its keyword
 * history. Each test seeds state through SettingUtil or the DAOs before building an activity. It
 * then advances the looper with run(ms) so that posted and background work lands before the
 * asserts. The tall-screen qualifier gives grids and lists room to lay out every row the tests
 * reach through getChildAt.
 */
package com.renmelio.ksgb.zwtd.jobs;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.MainActivity;
import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.activities.SearchActivity;
import com.renmelio.ksgb.zwtd.activities.WelcomeActivity;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.bean.KSBookShelfBean;
import com.renmelio.ksgb.zwtd.dao.BookDao;
import com.renmelio.ksgb.zwtd.dao.BookShelfDao;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import me.kaede.tagview.TagView;

import static com.renmelio.ksgb.zwtd.StartApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The gates and input rules that jobs 1, 2 and 7 rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class BrowseRulesTest {

    // job 1: from the 102nd start the splash asks for an ad; none comes, and it still goes on to the tabs
    @Test
    public void splashPastTheAdGateStillOpensMain() throws Exception {
        // Seeding 101 makes this launch the 102nd, which is past the ad gate. The assertion below
        // expects the counter to still read 101 afterwards.
        SettingUtil.setInt(SettingUtil.START_TIMER, 101);
        // A MAIN/LAUNCHER intent makes the splash see an ordinary home-screen start.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), WelcomeActivity.class);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        // Gives the splash's delayed hand-off time to fire even though no ad arrives.
        run(300);
        assertEquals(101, SettingUtil.getInt(SettingUtil.START_TIMER, 0));
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    // job 2: a shelf book with new chapters on the server is tagged new with a toast; a finished one is tagged finished
    @Test
    public void shelfTagsUpdatedAndFinishedBooks() throws Exception {
        long now = System.currentTimeMillis();
        // Each row holds an id, a title and writing_process. With "0" the book is expected to be
        // tagged new, and with "1" it is expected to be tagged finished.
        for (String[] b : new String[][]{{"1007", "雨巷来信", "0"}, {"1008", "梧桐树下的夏天", "1"}}) {
            // The local chapter_count of "1" is below the server's count, which the test later
            // reads back as "4" after the shelf refresh.
            BookDao.getInstance().saveBook(new KSBookBean(new JSONObject().put("book_id", b[0]).put("book_title", b[1])
                    .put("chapter_count", "1").put("writing_process", b[2]).put("is_online", "1")));
            // now++ gives the two shelf entries distinct, rising time stamps.
            BookShelfDao.getInstance().insertOrUpdate(new KSBookShelfBean(b[0], null, 0, now++, b[1], "", "", 0f));
        }
        MainActivity main = BrowseJobsTest.main();
        // The refresh records a per-book flag under "UPDATE_BOOK_SHELF" plus the book id.
        assertTrue(SettingUtil.getBoolean("UPDATE_BOOK_SHELF1007", false));
        assertTrue(ShadowToast.getTextOfLatestToast().matches("有 \\d+ 本书更新"));
        assertEquals("4", BookDao.getInstance().getBook("1007").chapter_count);
        GridView grid = main.findViewById(R.id.fb_gridview);
        List<String> seen = new ArrayList<>();
        // Only laid-out cells are visited, and other shelf books may sit among them. Cells are
        // therefore picked by title, and the size check on seen proves that both books were found.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            String title = ((TextView) cell.findViewById(R.id.ibg_tv)).getText().toString();
            ImageView tag = cell.findViewById(R.id.ibg_tag_iv);
            if (title.equals("雨巷来信") || title.equals("梧桐树下的夏天")) {
                seen.add(title);
                assertEquals(View.VISIBLE, tag.getVisibility());
                assertEquals(title.equals("雨巷来信") ? R.drawable.tag_new : R.drawable.tag_finish,
                        shadowOf(tag.getDrawable()).getCreatedFromResId());
            }
        }
        assertEquals(2, seen.size());
    }

    // job 7: a blank keyword searches nothing; a history tag searches again in place; a new keyword
    // goes first and pushes the eleventh out; no result shows the no-data image; clear empties the history
    @Test
    public void searchHistoryRules() throws Exception {
        // Ten keywords fill the history, so the next new keyword must evict one.
        List<String> ten = new LinkedList<>();
        for (int i = 1; i <= 10; i++) ten.add("旧词" + i);
        // A copy is stored so that `ten` stays an untouched expected value for the comparisons
        // below.
        SettingUtil.saveObject("TAG_HISTORY", new LinkedList<>(ten));
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup();
        SearchActivity search = controller.get();
        TagView tags = search.findViewById(R.id.as_tagview);
        EditText input = search.findViewById(R.id.as_search_et);
        assertEquals(10, tags.getChildCount());

        // The input is only spaces: the result panel must stay GONE and the history must stay
        // unchanged.
        input.setText("  ");
        search.findViewById(R.id.as_search_ib).performClick();
        run(500);
        assertEquals(View.GONE, search.findViewById(R.id.as_search_rl).getVisibility());
        assertEquals(ten, SettingUtil.getObject("TAG_HISTORY"));

        // The fifth tag is "旧词5". Clicking it fills the input and searches, and the history is
        // expected to keep its order.
        tags.getChildAt(4).performClick();
        run(1500);
        assertEquals("旧词5", input.getText().toString());
        assertEquals(View.VISIBLE, search.findViewById(R.id.as_search_rl).getVisibility());
        assertEquals(View.VISIBLE, search.findViewById(R.id.as_nodata_iv).getVisibility());
        assertEquals(ten, SettingUtil.getObject("TAG_HISTORY"));

        input.setText("玄门");
        search.findViewById(R.id.as_search_ib).performClick();
        run(1500);
        assertEquals(View.GONE, search.findViewById(R.id.as_nodata_iv).getVisibility());
        assertEquals(Arrays.asList("玄门初启"), BrowseJobsTest.titles(search.findViewById(R.id.as_listview)));
        // Expected history: "玄门" first, followed by old keywords 1 through 9, so "旧词10" drops out
        // and the size stays 10.
        List<String> history = new LinkedList<>(ten.subList(0, 9));
        history.add(0, "玄门");
        assertEquals(history, SettingUtil.getObject("TAG_HISTORY"));

        search.findViewById(R.id.as_clear_ib).performClick();
        assertEquals(0, tags.getChildCount());
        // The tags vanish at once on clear, but the empty history is only checked after pause,
        // when the activity has written it back.
        controller.pause();
        assertEquals(new LinkedList<>(), SettingUtil.getObject("TAG_HISTORY"));
    }
}
