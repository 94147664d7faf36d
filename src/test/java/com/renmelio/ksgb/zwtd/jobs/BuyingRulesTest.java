/*
 * Drives the single-chapter buy screen, the more-chapters buy screen and the VIP screen under
 * Robolectric. It checks that nothing is bought without coins or a valid choice, that a VIP pays a
 * reduced price, and that a VIP-free book downloads at no charge. buyIntent builds the extras the
 * single-chapter screen reads. assertRecharge takes the next activity started for a result and
 * checks that it is the recharge sheet, opened in pop style with auto-finish. Each test calls
 * guest() and sets a current book on the BookCenter singleton, then calls paid() only after
 * StartApp.run.
 */
package com.renmelio.ksgb.zwtd.jobs;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.StartApp;
import com.renmelio.ksgb.zwtd.activities.KSBuyChapterActivity;
import com.renmelio.ksgb.zwtd.activities.KSBuyMoreChapterActivity;
import com.renmelio.ksgb.zwtd.activities.RechargeV115Activity;
import com.renmelio.ksgb.zwtd.activities.VIPActivity;
import com.renmelio.ksgb.zwtd.bean.KSChapterBean;
import com.renmelio.ksgb.zwtd.dao.ContentDao;
import com.renmelio.ksgb.zwtd.tasks.KSBindOauthTask;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;
import com.renmelio.ksgb.zwtd.utils.bookpage.BookCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import static com.renmelio.ksgb.zwtd.jobs.BuyingJobsTest.*;
import static com.renmelio.ksgb.zwtd.jobs.AccountJobsTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules the buying jobs rest on: a short balance, an empty or unknown choice, the VIP discount and VIP-free books. */
@RunWith(RobolectricTestRunner.class)
public class BuyingRulesTest {
    /**
     * Only the content id varies between calls; the source page and the day-mode flag are fixed.
     * An id of "0" is what drives the unknown-chapter case below.
     */
    static Intent buyIntent(KSChapterBean c) {
        return new Intent(app(), KSBuyChapterActivity.class).putExtra("TAG_CONTENT_ID", c.content_id)
                .putExtra("TAG_FROM_PAGE", "ReadingFragment").putExtra("TAG_isNight", false);
    }

    /**
     * The call consumes one entry from the shadow's queue of started-for-result activities, so a
     * second call checks a later start. The recharge intent is returned so the caller can launch
     * that sheet itself, as the more-chapters case does.
     */
    static Intent assertRecharge(Activity from, int requestCode) {
        ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(requestCode, r.requestCode);
        assertEquals(RechargeV115Activity.class.getName(), r.intent.getComponent().getClassName());
        // Both flags default to false, so a missing extra fails the check just as a false one
        // would.
        assertTrue(r.intent.getBooleanExtra("TAG_IS_POP_STYLE", false) && r.intent.getBooleanExtra("TAG_AUTO_FINISH", false));
        return r.intent;
    }

    /** Jobs 15, 16: with no coins both buy screens send the user to the recharge sheet; nothing is bought without paying. */
    @Test
    public void shortBalanceOrEmptyChoiceBuysNothing() throws Exception {
        guest();
        BookCenter.getSingleton().setCurrentBook("1009", null, null);
        StartApp.run(1500);
        KSChapterBean c = paid().get(0);
        // A chapter bean whose id is "0" matches no chapter, so the screen is expected to finish
        // at once and show the toast checked below.
        KSChapterBean unknown = new KSChapterBean();
        unknown.content_id = "0";
        KSBuyChapterActivity bad = Robolectric.buildActivity(KSBuyChapterActivity.class, buyIntent(unknown)).setup().get();
        StartApp.run(100);
        assertTrue(bad.isFinishing());
        assertEquals("数据解析失败", ShadowToast.getTextOfLatestToast());

        KSBuyChapterActivity a = Robolectric.buildActivity(KSBuyChapterActivity.class, buyIntent(c)).setup().get();
        assertEquals("充值并购买", text(a, R.id.abc_buy_bt));
        a.findViewById(R.id.abc_buy_bt).performClick();
        // 9991 is the request code the single-chapter screen uses to open recharge; the
        // more-chapters screen uses 930, checked further down.
        assertRecharge(a, 9991);
        // The toast count is taken before the cancelled result is delivered, so the equality after
        // the run shows that cancelling added no toast.
        int toasts = ShadowToast.shownToastCount();
        // RESULT_CANCELED with no data stands for the user closing the recharge sheet without
        // paying.
        shadowOf(a).receiveResult(new Intent(a, RechargeV115Activity.class), Activity.RESULT_CANCELED, null);
        StartApp.run(1000);
        assertEquals(toasts, ShadowToast.shownToastCount());
        // Nothing changed after the cancel: the stored chapter keeps is_buy 0 and the balance
        // stays at 0 coins.
        assertEquals(0, ContentDao.getInstance().getChapter("1009", c.content_id).is_buy);
        assertEquals(0, SettingUtil.getAccountBalance());
        a.findViewById(R.id.abc_back_ll).performClick();
        // Leaving through the back button returns result code 1901 with TAG_BUY_RESULT 0. The
        // default of 1 passed to getIntExtra makes a missing extra fail the check.
        assertEquals(1901, shadowOf(a).getResultCode());
        assertEquals(0, shadowOf(a).getResultIntent().getIntExtra("TAG_BUY_RESULT", 1));

        KSBuyMoreChapterActivity m = Robolectric.buildActivity(KSBuyMoreChapterActivity.class, new Intent(app(), KSBuyMoreChapterActivity.class)).setup().get();
        // With nothing selected, buy only shows the no-selection toast. The select-all that
        // follows is what turns the button into recharge-and-buy.
        m.findViewById(R.id.abmc_buy_bt).performClick();
        StartApp.run(100);
        assertEquals("您还没有选择章节", ShadowToast.getTextOfLatestToast());
        StartApp.run(600);
        m.findViewById(R.id.abmc_selectall_bt).performClick();
        assertEquals("充值并购买", text(m, R.id.abmc_buy_bt));
        StartApp.run(700);
        m.findViewById(R.id.abmc_buy_bt).performClick();
        // The sheet is built from the very intent the buy screen sent, so it opens with the same
        // extras. Its grid is expected to hold 6 items.
        Activity sheet = Robolectric.buildActivity(RechargeV115Activity.class, assertRecharge(m, 930)).setup().get();
        StartApp.run(1000);
        assertEquals(6, ((GridView) sheet.findViewById(R.id.arv115_gv)).getAdapter().getCount());
    }

    /** Jobs 15, 16, 19: a VIP (the new account's sign-in gift) sees its end date, pays the discounted price, and downloads a VIP-free book for nothing. */
    @Test
    public void vipDiscountAndVipFreeBooks() throws Exception {
        guest();
        // A fresh open id on each run makes a new account. The loop then waits at most 50 rounds
        // of 100 ms for isVIP to become non-zero.
        new KSBindOauthTask("test-" + System.nanoTime(), "书虫", "QQ", "", "token").execute();
        for (int i = 0; i < 50 && SettingUtil.isVIP() == 0; i++) StartApp.run(100);
        // The new account is expected to hold 500 coins once VIP is set.
        assertEquals(500, SettingUtil.getAccountBalance());
        VIPActivity v = Robolectric.buildActivity(VIPActivity.class, new Intent(app(), VIPActivity.class)).setup().get();
        assertEquals("我的VIP", text(v, R.id.nav_title));
        // The expected end date is seven days ahead (7 × 86,400,000 ms added to now), formatted as
        // yyyy-MM-dd to match the label.
        String end = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 7 * 86400000L));
        assertEquals("到期时间：" + end, text(v, R.id.av_vip_info_tv));

        BookCenter.getSingleton().setCurrentBook("1001", null, null);
        StartApp.run(1500);
        KSChapterBean c = paid().get(0);
        KSBuyChapterActivity a = Robolectric.buildActivity(KSBuyChapterActivity.class, buyIntent(c)).setup().get();
        // The discounted price is the chapter price times 0.8, truncated by the int cast. For
        // example, a price of 13 gives 10.4 and shows "10".
        assertEquals("" + (int) (c.price * 0.8f), text(a, R.id.abc_price_tv));

        BookCenter.getSingleton().setCurrentBook("1005", null, null);
        StartApp.run(1500);
        KSBuyMoreChapterActivity m = Robolectric.buildActivity(KSBuyMoreChapterActivity.class, new Intent(app(), KSBuyMoreChapterActivity.class)).setup().get();
        m.findViewById(R.id.abmc_selectall_bt).performClick();
        // Book 1005 is expected to be free for VIPs, so after select-all the price label shows the
        // VIP-free text and the button offers a free download.
        assertEquals("VIP免费", text(m, R.id.abmc_realtopay_tv));
        assertEquals("免费下载", text(m, R.id.abmc_buy_bt));
        StartApp.run(700);
        m.findViewById(R.id.abmc_buy_bt).performClick();
        StartApp.run(2500);
        assertEquals("下载完成", ShadowToast.getTextOfLatestToast());
        // The balance is still 500, and every paid chapter of 1005 has non-empty stored text: the
        // download fetched content without charging.
        assertEquals(500, SettingUtil.getAccountBalance());
        for (KSChapterBean k : paid()) assertFalse(ContentDao.getInstance().getChapter("1005", k.content_id).content.isEmpty());
    }
}
