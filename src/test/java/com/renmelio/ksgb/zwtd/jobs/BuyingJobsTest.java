/*
 * Robolectric tests for the paid flows against the backend replacement: buying one chapter, bulk
 * buying with download, auto-buy switches, recharge orders and VIP orders. guest() resets the app
 * and the download center's statics and signs in a new guest. fund() then gives that guest 500
 * coins through an invite code. paid() lists the priced chapters of whatever book BookCenter
 * currently holds. Tests open screens from the intents that other screens start, click views, and
 * advance the looper with StartApp.run. They then check the screen text, the local DAO and
 * settings state, and the server's order list fetched by orders().
 */
package com.renmelio.ksgb.zwtd.jobs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.KSApplication;
import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.StartApp;
import com.renmelio.ksgb.zwtd.activities.AutoBuySettingActiviy;
import com.renmelio.ksgb.zwtd.activities.BookInfoActivity;
import com.renmelio.ksgb.zwtd.activities.KSBuyChapterActivity;
import com.renmelio.ksgb.zwtd.activities.KSBuyMoreChapterActivity;
import com.renmelio.ksgb.zwtd.activities.KSInfoPageActivity;
import com.renmelio.ksgb.zwtd.activities.RechargeV115Activity;
import com.renmelio.ksgb.zwtd.activities.SettingActivity;
import com.renmelio.ksgb.zwtd.activities.VIPActivity;
import com.renmelio.ksgb.zwtd.bean.KSChapterBean;
import com.renmelio.ksgb.zwtd.dao.ContentDao;
import com.renmelio.ksgb.zwtd.tasks.KSBindInviteCodeTask;
import com.renmelio.ksgb.zwtd.tasks.KSGetInviteCodeTask;
import com.renmelio.ksgb.zwtd.utils.KSDownloadContentCenter;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;
import com.renmelio.ksgb.zwtd.utils.bookpage.BookCenter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static com.renmelio.ksgb.zwtd.jobs.AccountJobsTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15-19: buying chapters, downloading, auto-buy, recharge and VIP, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class BuyingJobsTest {
    static KSApplication app() { return KSApplication.getInstance(); }

    /** A new guest on a restarted app: no saved id, no book open, no download queue. */
    static void guest() throws Exception {
        // Restarts the app the same way ReadingJobsTest does, so no book stays open.
        new ReadingJobsTest().restartApp();
        // Reflectively sets KSDownloadContentCenter's static singleton to null and isDownloading
        // to false, so that a queue left by an earlier test does not carry over.
        for (String f : new String[]{"singleton", "isDownloading"}) {
            Field field = KSDownloadContentCenter.class.getDeclaredField(f);
            field.setAccessible(true);
            field.set(null, f.equals("singleton") ? null : false);
        }
        AccountJobsTest.guest();
    }

    /** 500 coins the way the app gives them: the guest binds another guest's invite code. */
    static void fund() throws Exception {
        // Keeps the funded guest's id, because the next line signs in a second guest whose invite
        // code is fetched.
        String me = SettingUtil.getString("USER_ID");
        AccountJobsTest.guest();
        // code[0] receives the invite code or "fail", and code[1] receives a bind failure message.
        // Single-cell arrays let the anonymous callbacks write them.
        String[] code = {null, null};
        KSGetInviteCodeTask t = new KSGetInviteCodeTask(app());
        t.setCallback(new KSGetInviteCodeTask.KSGetInviteCodeTaskCallback() {
            public void OnGetInviteCode(String c) { code[0] = c; }
            public void OnGetInviteCodeError() { code[0] = "fail"; }
        });
        t.execute();
        // Polls the looper up to 50 times 100 ms, about 5 s, until a callback fires.
        for (int i = 0; i < 50 && code[0] == null; i++) StartApp.run(100);
        // Restores the first guest so that the bind, and the coins it brings, go to that user.
        SettingUtil.setString("USER_ID", me);
        KSBindInviteCodeTask bind = new KSBindInviteCodeTask(app(), code[0]);
        bind.setCallback(new KSBindInviteCodeTask.KSBindInviteCodeTaskCallback() {
            public void OnBindInviteCodeSuccess() { app().fetchAccountBalance(); }
            public void OnBindInviteCodeFail(String msg) { code[1] = msg; }
        });
        bind.execute();
        // Stops on a failure message, on a nonzero balance, or after about 5 s. The success
        // callback refreshes the balance, which makes the loop end.
        for (int i = 0; i < 50 && code[1] == null && SettingUtil.getAccountBalance() == 0; i++) StartApp.run(100);
        assertEquals(500, SettingUtil.getAccountBalance());
    }

    /**
     * Reads BookCenter's current chapter list, so the result depends on which book was loaded
     * last. Chapters with a price of 0 are free and left out.
     */
    static List<KSChapterBean> paid() {
        List<KSChapterBean> l = new ArrayList<>();
        for (KSChapterBean c : BookCenter.getSingleton().getCurrentChapterList()) if (c.price > 0) l.add(c);
        return l;
    }

    /** Job 15: a locked chapter in the reader opens the buy screen; the auto-buy toggle and the buy. */
    @Test
    public void buySingleChapter() throws Exception {
        guest();
        fund();
        // Loads book 1001 into BookCenter. The 1500 ms run lets its chapter list arrive before
        // paid() reads it.
        BookCenter.getSingleton().setCurrentBook("1001", null, null);
        StartApp.run(1500);
        KSChapterBean c = paid().get(0);
        // The extras mimic a launch from the reader in day mode.
        Intent i = new Intent(app(), KSBuyChapterActivity.class).putExtra("TAG_CONTENT_ID", c.content_id)
                .putExtra("TAG_FROM_PAGE", "ReadingFragment").putExtra("TAG_isNight", false);
        KSBuyChapterActivity a = Robolectric.buildActivity(KSBuyChapterActivity.class, i).setup().get();
        // The buy screen splits the chapter title across two views, which are joined here with a
        // space.
        assertEquals(c.title, text(a, R.id.abc_title1_tv) + " " + text(a, R.id.abc_title2_tv));
        assertEquals("" + c.price, text(a, R.id.abc_price_tv));
        assertEquals("500", text(a, R.id.abc_balance_tv));
        assertEquals("购买", text(a, R.id.abc_buy_bt));
        assertFalse(SettingUtil.getBoolean("SETTING_AUTO_BUY_CHAPTER_1001"));
        // Tapping the auto-buy row sets the per-book flag "SETTING_AUTO_BUY_CHAPTER_" plus the
        // book id.
        a.findViewById(R.id.abc_autobuy_ll).performClick();
        assertTrue(SettingUtil.getBoolean("SETTING_AUTO_BUY_CHAPTER_1001"));
        StartApp.run(700);
        a.findViewById(R.id.abc_buy_bt).performClick();
        StartApp.run(1500);
        assertTrue(a.isFinishing());
        // On a successful buy the activity finishes with result code 1901 and TAG_BUY_RESULT 1,
        // and it echoes the content id.
        assertEquals(1901, shadowOf(a).getResultCode());
        assertEquals(1, shadowOf(a).getResultIntent().getIntExtra("TAG_BUY_RESULT", 0));
        assertEquals(c.content_id, shadowOf(a).getResultIntent().getStringExtra("TAG_CONTENT_ID"));
        assertEquals(1, ContentDao.getInstance().getChapter("1001", c.content_id).is_buy);
        // The balance drops by exactly the chapter price, for example 500 - 20 = 480 for a 20-coin
        // chapter.
        assertEquals(500 - c.price, SettingUtil.getAccountBalance());
    }

    /** Job 16: the book page's download button; select all, buy, and the chapters download for offline reading. */
    @Test
    public void buyManyAndDownload() throws Exception {
        guest();
        fund();
        // Opening the info screen for 1004 also makes it BookCenter's current book, which paid()
        // and the loop below rely on.
        Intent i = new Intent(app(), BookInfoActivity.class).putExtra("TAG_INTENT_BOOK_ID", "1004");
        BookInfoActivity info = Robolectric.buildActivity(BookInfoActivity.class, i).setup().get();
        StartApp.run(1500);
        info.findViewById(R.id.ab_down_ib).performClick();
        // The download button starts the bulk buy screen, which is built here from the intent it
        // produced.
        KSBuyMoreChapterActivity a = Robolectric.buildActivity(KSBuyMoreChapterActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
        int total = 0;
        // Sums the prices of the paid chapters. For example, four chapters at 10 coins give 40,
        // shown as "40金币", and leave a balance of 460.
        for (KSChapterBean c : paid()) total += c.price;
        a.findViewById(R.id.abmc_selectall_bt).performClick();
        assertEquals("4章", text(a, R.id.abmc_selected_chapter_tv));
        assertEquals(total + "金币", text(a, R.id.abmc_totoalprice_tv));
        assertEquals("购买", text(a, R.id.abmc_buy_bt));
        StartApp.run(700);
        a.findViewById(R.id.abmc_buy_bt).performClick();
        // The longer run covers both the purchase and the chapter downloads that end with the
        // "下载完成" toast.
        StartApp.run(2500);
        assertEquals("下载完成", ShadowToast.getTextOfLatestToast());
        assertEquals((500 - total) + "金币", text(a, R.id.abmc_balance_tv));
        assertEquals(500 - total, SettingUtil.getAccountBalance());
        // Every chapter, free ones included, must be stored locally as bought and with its text,
        // so the book reads offline.
        for (KSChapterBean c : BookCenter.getSingleton().getCurrentChapterList()) {
            KSChapterBean saved = ContentDao.getInstance().getChapter("1004", c.content_id);
            assertEquals(1, saved.is_buy);
            assertFalse(saved.content.isEmpty());
        }
    }

    /** Job 17: Settings → auto-buy lists the shelf's books, each switch sets that book's flag. */
    @Test
    public void autoBuySettings() throws Exception {
        guest();
        Intent i = new Intent(app(), BookInfoActivity.class).putExtra("TAG_INTENT_BOOK_ID", "1007");
        BookInfoActivity info = Robolectric.buildActivity(BookInfoActivity.class, i).setup().get();
        StartApp.run(1500);
        // Adds 1007 to the shelf so that the auto-buy list has a row for it.
        info.findViewById(R.id.ab_addshelf_ib).performClick();
        StartApp.run(500);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, new Intent(app(), SettingActivity.class)).setup().get();
        settings.findViewById(R.id.as_autobuy_rl).performClick();
        AutoBuySettingActiviy a = Robolectric.buildActivity(AutoBuySettingActiviy.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        StartApp.run(200);
        ListView list = a.findViewById(R.id.aab_lv);
        Switch on = null;
        // Finds the switch in the row whose title matches the current book, which is 1007 after
        // the info screen loaded.
        for (int k = 0; k < list.getChildCount(); k++)
            if (((TextView) list.getChildAt(k).findViewById(R.id.iab_title)).getText().equals(BookCenter.getSingleton().getCurrentBookInfo().book_title))
                on = list.getChildAt(k).findViewById(R.id.iab_switch);
        assertFalse(on.isChecked());
        // Each click flips the switch and writes that book's flag, so two clicks return the flag
        // to false.
        on.performClick();
        assertTrue(SettingUtil.getBoolean("SETTING_AUTO_BUY_CHAPTER_1007"));
        on.performClick();
        assertFalse(SettingUtil.getBoolean("SETTING_AUTO_BUY_CHAPTER_1007"));
    }

    /** The user's pay orders on the server; paidOnly asks as the recharge record does. */
    static JSONArray orders(boolean paidOnly) throws Exception {
        // With paidOnly, "&flag=1" is appended, which narrows the list to paid orders in the same
        // way the recharge record asks.
        URL u = new URL("http://api.reader.example/v1/pay/lists?user_id=" + SettingUtil.getString("USER_ID") + (paidOnly ? "&flag=1" : ""));
        // The "\\A" delimiter makes Scanner return the whole response as one token. The orders sit
        // in result.data.
        return new JSONObject(new Scanner(u.openStream(), "UTF-8").useDelimiter("\\A").next()).getJSONObject("result").getJSONArray("data");
    }

    /** Job 18: recharge: price tiles, pay way, an order is made and stays unpaid, no coin credited. */
    @Test
    public void recharge() throws Exception {
        guest();
        RechargeV115Activity a = Robolectric.buildActivity(RechargeV115Activity.class, new Intent(app(), RechargeV115Activity.class)).setup().get();
        StartApp.run(1000);
        GridView grid = a.findViewById(R.id.arv115_gv);
        // Six price tiles are expected. The second tile, at index 1, is 30元 for 500 coins.
        assertEquals(6, grid.getAdapter().getCount());
        assertEquals("30元", ((TextView) grid.getChildAt(1).findViewById(R.id.icp_price_tv)).getText());
        assertEquals("500金币", ((TextView) grid.getChildAt(1).findViewById(R.id.icp_coin_send_tv)).getText());
        grid.getChildAt(1).findViewById(R.id.icp_rl).performClick();
        // The default passed to getInt is 2, so reading 1 proves that the click stored the
        // selection.
        assertEquals(1, SettingUtil.getInt("COIN_RECHARGE_SELECTION_INDEX", 2));
        a.findViewById(R.id.arv115_ali_rl).performClick();
        // Alipay stores 1 and WeChat stores 0. Each read uses the opposite value as its default,
        // so a write that never happened cannot pass.
        assertEquals(1, SettingUtil.getInt("PAY_WAY", 0));
        StartApp.run(700);
        a.findViewById(R.id.arv115_wx_rl).performClick();
        assertEquals(0, SettingUtil.getInt("PAY_WAY", 1));
        StartApp.run(700);
        a.findViewById(R.id.arv115_buy_bt).performClick();
        StartApp.run(1500);
        JSONArray all = orders(false);
        assertEquals(1, all.length());
        // 30元 appears as total_fee 3000, which is the yuan price times 100. buy_type 1 marks a
        // recharge, and the VIP order below uses 2.
        assertEquals(3000, all.getJSONObject(0).getInt("total_fee"));
        assertEquals(1, all.getJSONObject(0).getInt("buy_type"));
        // The order exists but is unpaid, so the paid-only list is empty and the refreshed balance
        // stays 0.
        assertEquals(0, orders(true).length());
        app().fetchAccountBalance();
        StartApp.run(600);
        assertEquals(0, SettingUtil.getAccountBalance());
    }

    /** Job 19: VIP screen for a guest; a price row opens the pay way, the order stays unpaid; the rules and rights pages. */
    @Test
    public void vip() throws Exception {
        guest();
        VIPActivity a = Robolectric.buildActivity(VIPActivity.class, new Intent(app(), VIPActivity.class)).setup().get();
        StartApp.run(1000);
        assertEquals("开通VIP", text(a, R.id.nav_title));
        assertEquals("点亮会员标识，享尊贵特权", text(a, R.id.av_vip_info_tv));
        ListView lv = a.findViewById(R.id.av_price_lv);
        // Three VIP plans are expected. The row at index 1 is 180 days at 50元 with 1500 coins.
        assertEquals(3, lv.getAdapter().getCount());
        View row = lv.getChildAt(1);
        assertEquals("180天", ((TextView) row.findViewById(R.id.av_days_tv)).getText());
        assertEquals("1500金币", ((TextView) row.findViewById(R.id.av_coin_tv)).getText());
        assertEquals("50元", ((TextView) row.findViewById(R.id.av_price_tv)).getText());
        // An item click shows the pay-way popup, which is read back as the application's latest
        // popup window.
        shadowOf(lv).performItemClick(1);
        PopupWindow pay = shadowOf(app()).getLatestPopupWindow();
        assertTrue(pay.isShowing());
        pay.getContentView().findViewById(R.id.pp_wechat_ib).performClick();
        StartApp.run(1500);
        JSONArray all = orders(false);
        assertEquals(1, all.length());
        // 50元 appears as total_fee 5000 with buy_type 2. Because nothing is paid, the guest stays
        // non-VIP and the title still offers "开通VIP".
        assertEquals(5000, all.getJSONObject(0).getInt("total_fee"));
        assertEquals(2, all.getJSONObject(0).getInt("buy_type"));
        assertEquals(0, orders(true).length());
        assertEquals(0, SettingUtil.isVIP());
        assertEquals("开通VIP", text(a, R.id.nav_title));

        // The rights row and the rules row each open KSInfoPageActivity, and they are told apart
        // by the page title.
        a.findViewById(R.id.av_vip_right_rl).performClick();
        Activity page = Robolectric.buildActivity(KSInfoPageActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("VIP特权详情", text(page, R.id.nav_title));
        a.findViewById(R.id.av_vip_menu_rl).performClick();
        page = Robolectric.buildActivity(KSInfoPageActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("VIP购买规则", text(page, R.id.nav_title));
    }
}
