/*
 * Checks the limits under the reading jobs. The reader stops before the first paid chapter and
 * opens the buy screen for it. Comment sending needs a rating, caps the length and allows one
 * comment a day per book. A removed book shows a toast. Each test starts from ReadingJobsTest's
 * restartApp and uses its static helpers; buyScreen asserts that exactly one buy screen was
 * started for a result and for which chapter.
 */
package com.renmelio.ksgb.zwtd.jobs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.StartApp;
import com.renmelio.ksgb.zwtd.activities.BookInfoActivity;
import com.renmelio.ksgb.zwtd.activities.KSBuyChapterActivity;
import com.renmelio.ksgb.zwtd.fragments.ReadingFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static com.renmelio.ksgb.zwtd.jobs.ReadingJobsTest.bookInfo;
import static com.renmelio.ksgb.zwtd.jobs.ReadingJobsTest.chapter;
import static com.renmelio.ksgb.zwtd.jobs.ReadingJobsTest.click;
import static com.renmelio.ksgb.zwtd.jobs.ReadingJobsTest.popup;
import static com.renmelio.ksgb.zwtd.jobs.ReadingJobsTest.readInfo;
import static com.renmelio.ksgb.zwtd.jobs.ReadingJobsTest.reader;
import static com.renmelio.ksgb.zwtd.jobs.ReadingJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules jobs 8 to 14 rest on: the paid-chapter gate in the reader, the comment checks, a removed book.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadingRulesTest {
    @Before
    public void restartApp() throws Exception {
        // restartApp is an instance method, so a throwaway ReadingJobsTest object is made just to
        // run it.
        new ReadingJobsTest().restartApp();
    }

    private static ShadowActivity.IntentForResult buyScreen(Activity a, String contentId) {
        ShadowActivity.IntentForResult buy = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(KSBuyChapterActivity.class.getName(), buy.intent.getComponent().getClassName());
        assertEquals(contentId, buy.intent.getStringExtra("TAG_CONTENT_ID"));
        assertEquals("ReadingFragment", buy.intent.getStringExtra("TAG_FROM_PAGE"));
        // A second started-for-result activity would fail here, so the gate must open the buy
        // screen only once.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        return buy;
    }

    @Test // job 11: a guest without coins reads the free chapters and is sent to buy the first paid one
    public void paidChapterGateInTheReader() throws Exception {
        ReadingFragment f = reader("1001");
        Activity a = f.getActivity();
        // The first next moves to chapter(1). The two further presses both aim at chapter(2),
        // which is paid, and together they start the buy screen only once while the reader stays
        // put.
        click(a, R.id.prsl_next_bt);
        assertEquals(chapter(1), readInfo().content_id);
        click(a, R.id.prsl_next_bt);
        click(a, R.id.prsl_next_bt);
        ShadowActivity.IntentForResult buy = buyScreen(a, chapter(2));
        assertEquals(chapter(1), readInfo().content_id);

        // the buy screen closed without buying: the reader stays in the chapter it can read
        shadowOf(a).receiveResult(buy.intent, 1901, new Intent().putExtra("TAG_BUY_RESULT", 0));
        StartApp.run(500);
        assertEquals(chapter(1), readInfo().content_id);
        String page = f.pageView.getDes();
        // The loop taps forward from the current page to the chapter's last page and once past it;
        // page keeps the description from before the final tap. For example, with a seek bar max
        // of 5 and current page 1, i runs 4 down to 0, giving 5 taps, the last of which tries to
        // enter chapter(2).
        for (int i = ((SeekBar) a.findViewById(R.id.prsl_progress_sb)).getMax() - readInfo().current_page; i >= 0; i--) {
            page = f.pageView.getDes();
            tap(f, 0.9f);
        }
        buyScreen(a, chapter(2));
        assertEquals(chapter(1), readInfo().content_id);
        // The blocked tap left the page unchanged and opened the buy screen once more.
        assertEquals(page, f.pageView.getDes());
    }

    @Test // job 9: a comment needs a star and at most 1000 characters, and one a day per book
    public void commentChecks() throws Exception {
        BookInfoActivity a = bookInfo("1005");
        click(a, R.id.fic_write_ll);
        View pop = popup();
        TextView input = pop.findViewById(R.id.psbc_content_et);
        input.setText("一口气读到天亮");
        pop.findViewById(R.id.psbc_send_bt).performClick();
        StartApp.run(300);
        assertEquals("请评分", ShadowToast.getTextOfLatestToast());
        ((RatingBar) pop.findViewById(R.id.psbc_rb)).setRating(5);
        // new char[1001] is all NUL characters, and replace turns them into 1001 copies of one
        // character, one over the limit. The 1000-character text below is accepted.
        input.setText(new String(new char[1001]).replace('\0', '好'));
        pop.findViewById(R.id.psbc_send_bt).performClick();
        StartApp.run(300);
        assertEquals("书评不能超过1000个字符", ShadowToast.getTextOfLatestToast());
        input.setText(new String(new char[1000]).replace('\0', '好'));
        pop.findViewById(R.id.psbc_send_bt).performClick();
        StartApp.run(1000);
        assertEquals("评论已发送", ShadowToast.getTextOfLatestToast());

        // A second comment on the same book the same day is refused with the once-a-day toast.
        click(a, R.id.fic_write_ll);
        pop = popup();
        ((RatingBar) pop.findViewById(R.id.psbc_rb)).setRating(3);
        ((TextView) pop.findViewById(R.id.psbc_content_et)).setText("再说一句");
        pop.findViewById(R.id.psbc_send_bt).performClick();
        StartApp.run(1000);
        assertEquals("每天只能发布一条评论", ShadowToast.getTextOfLatestToast());
    }

    @Test // job 8: a book taken off the shelves of the site says so
    public void removedBook() throws Exception {
        bookInfo("1006");
        // Book 1006 is expected to be marked as removed, so opening its details shows the
        // off-shelf toast.
        assertEquals("此书已下架", ShadowToast.getTextOfLatestToast());
    }
}
