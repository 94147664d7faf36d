/*
 * Drives the account screens as a user would under Robolectric. Each test builds activities, taps
 * views by id and lets the looper and background work run with run(). It then reads views, toasts,
 * started intents and SettingUtil. guest() forces a fresh guest login, inviteCode() reads a code
 * from the share intent, bindCode() enters one, and reader() chains them into a guest with coins,
 * a purchase and a shelved book. SettingUtil, the DAO singletons and the current user id carry
 * over between steps, so tests switch users with guest() or by setting USER_ID. offline() swaps
 * the process-wide ProxySelector.
 */
package com.renmelio.ksgb.zwtd.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.hmct.epd.EpdManager;
import com.renmelio.ksgb.zwtd.KSApplication;
import com.renmelio.ksgb.zwtd.MainActivity;
import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.activities.AboutRenmelioActivity;
import com.renmelio.ksgb.zwtd.activities.BindCodeActivity;
import com.renmelio.ksgb.zwtd.activities.BookInfoActivity;
import com.renmelio.ksgb.zwtd.activities.FeedbackActivity;
import com.renmelio.ksgb.zwtd.activities.HelpAndFeedbackActivity;
import com.renmelio.ksgb.zwtd.activities.InviteFriendsActivity;
import com.renmelio.ksgb.zwtd.activities.InviteFriendsInfoActivity;
import com.renmelio.ksgb.zwtd.activities.KSLoginActivity;
import com.renmelio.ksgb.zwtd.activities.KSMyBooksActivity;
import com.renmelio.ksgb.zwtd.activities.KSWebViewActivity;
import com.renmelio.ksgb.zwtd.activities.MyFeedbackActivity;
import com.renmelio.ksgb.zwtd.activities.ProblemTxtActivity;
import com.renmelio.ksgb.zwtd.activities.ReadingActivity;
import com.renmelio.ksgb.zwtd.activities.RechargeHistoryActivity;
import com.renmelio.ksgb.zwtd.activities.SettingActivity;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.bean.KSBookShelfBean;
import com.renmelio.ksgb.zwtd.dao.BookDao;
import com.renmelio.ksgb.zwtd.dao.BookShelfDao;
import com.renmelio.ksgb.zwtd.dao.ContentDao;
import com.renmelio.ksgb.zwtd.epd.EpdDisplay;
import com.renmelio.ksgb.zwtd.tasks.KSBuyChapterAsyncTask;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;
import com.renmelio.ksgb.zwtd.utils.bookpage.BookCenter;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import static com.renmelio.ksgb.zwtd.StartApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs (20 to 30) as a user does them, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /** A new guest, as the app logs one in on a device with no saved user id. */
    static String guest() throws Exception {
        // The path of the saved user id file is a private static field.
        Field saved = SettingUtil.class.getDeclaredField("USER_ID_FILE_PATH");
        saved.setAccessible(true);
        // With the file gone, initSession has no id to reuse and logs in a new guest.
        new File((String) saved.get(null)).delete();
        KSApplication.getInstance().initSession();
        // This polls up to 30 times at 100 ms, so the value read back may still be empty after
        // about 3 s.
        for (int i = 0; i < 30 && SettingUtil.getDefaultUserId().isEmpty(); i++) run(100);
        return SettingUtil.getString("USER_ID");
    }

    static Intent intent(Class<?> c) {
        return new Intent(RuntimeEnvironment.getApplication(), c);
    }

    static <T extends Activity> T open(Class<T> c) {
        return open(c, intent(c));
    }

    static <T extends Activity> T open(Class<T> c, Intent i) {
        // setup() takes the activity through create, start and resume until it is visible.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    static String text(Object screen, int id) {
        // Anything that is neither an Activity nor a Dialog is cast to a View.
        View v = screen instanceof Activity ? ((Activity) screen).findViewById(id)
                : screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((View) screen).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    static void tap(Activity a, int id) {
        // performClick runs the click listener at once; any asynchronous work it starts still
        // needs run().
        a.findViewById(id).performClick();
    }

    static Intent next(Activity a) {
        // Each call takes the oldest started intent off the queue, so successive calls return
        // successive activities, and null once none are left.
        return shadowOf(a).getNextStartedActivity();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static View row(ListView list, int position) {
        // Builds a new row view from the adapter, not attached to the list, just to read its
        // texts.
        return list.getAdapter().getView(position, null, list);
    }

    static void tapRow(AdapterView<?> list, int position) {
        // No row view is passed, and the position also serves as the id.
        list.performItemClick(null, position, position);
    }

    /** The current user's invite code, from the link the invite screen shares. */
    static String inviteCode() throws Exception {
        InviteFriendsActivity a = open(InviteFriendsActivity.class);
        tap(a, R.id.aif_share_bt);
        // peek leaves the intent queued, so next() below can still take it.
        for (int i = 0; i < 30 && shadowOf(a).peekNextStartedActivity() == null; i++) run(100);
        // The share goes through a chooser, which wraps the send intent under EXTRA_INTENT, and
        // the link is that intent's text.
        String link = next(a).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // Takes everything after the 12 characters of "verify_code=". For example,
        // "...&verify_code=AB12" gives "AB12".
        return link.substring(link.indexOf("verify_code=") + 12);
    }

    /** Binds a code on the bind-code screen and returns the toast it shows. */
    static String bindCode(String code) throws Exception {
        BindCodeActivity a = open(BindCodeActivity.class);
        ((EditText) a.findViewById(R.id.abc_code_et)).setText(code);
        // Counting toasts first lets the wait end on the toast this bind shows. If none appears
        // within about 3 s, the returned toast is an older one.
        int shown = ShadowToast.shownToastCount();
        tap(a, R.id.abc_bind_bt);
        for (int i = 0; i < 30 && ShadowToast.shownToastCount() == shown; i++) run(100);
        return toast();
    }

    /** A guest with 500 coins from another guest's code who bought chapter 100103 and shelved book 1001. */
    static String reader() throws Exception {
        // The first guest is the inviter, and the second guest, who binds that code, is the one
        // returned.
        guest();
        String code = inviteCode();
        String id = guest();
        bindCode(code);
        // execute() starts the purchase without waiting; the looper runs inside shelve() give it
        // time to complete.
        new KSBuyChapterAsyncTask(RuntimeEnvironment.getApplication(), "1001", "100103", 1).execute();
        shelve("1001");
        return id;
    }

    /** Puts a book on the shelf from its info screen. */
    static void shelve(String bookId) throws Exception {
        BookInfoActivity info = open(BookInfoActivity.class, intent(BookInfoActivity.class).putExtra("TAG_INTENT_BOOK_ID", bookId));
        run(1500);
        // The tap waits for 1.5 s of loading, so the book's details are present.
        tap(info, R.id.ab_addshelf_ib);
        run(500);
    }

    /** Signs in on the login screen with the given platform's button. */
    static KSLoginActivity login(int button) throws Exception {
        KSLoginActivity login = open(KSLoginActivity.class);
        tap(login, button);
        // Success shows as the login screen finishing, which is checked for up to about 4 s.
        for (int i = 0; i < 40 && !login.isFinishing(); i++) run(100);
        return login;
    }

    /**
     * Captured when the class loads, so offline(false) can put it back.
     */
    static final ProxySelector DIRECT = ProxySelector.getDefault();

    /** Makes the app's requests fail as with no network (through a proxy on a closed port), or lets them through again. */
    public static void offline(boolean on) {
        ProxySelector.setDefault(on ? new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {}
        } : DIRECT);
    }

    /** A list screen loads more with no network, then loads more again once the network is back. */
    static void moreAfterFailure(Activity list) throws Exception {
        RefreshLayout layout = list.findViewById(R.id.refresh_layout);
        offline(true);
        try {
            ((OnLoadmoreListener) list).onLoadmore(layout);
            run(1500);
        } finally {
            offline(false);
        }
        ((OnLoadmoreListener) list).onLoadmore(layout);
        run(1500);
    }

    static File txt(String name, String text, String charset) throws Exception {
        // Written into the app's cache directory, from where it is handed to the import screen as
        // a file uri.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(charset));
        }
        return f;
    }

    @Test // job 20: log in with WeChat through the sign-in stand-in, then log out in Settings
    public void logInWithWechatAndLogOut() throws Exception {
        // A new ANDROID_ID for each run, made from nanoTime.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "d" + System.nanoTime());
        guest();
        login(R.id.al_wechat_ib); // the WeChat account is this first guest, with VIP
        String id = guest();
        // A second guest logs in with the same button and is expected to take over the first
        // guest's account, its VIP status included.
        KSLoginActivity login = login(R.id.al_wechat_ib);
        assertEquals("WEIXIN", SettingUtil.getString("OAUTH_LOING_PLATFORM"));
        assertTrue(SettingUtil.getString("OAUTH_NICK_NAME").startsWith("WEIXIN"));
        assertTrue(SettingUtil.getBoolean("IS_NO_BINDING_OAUTH", false));
        assertEquals(1, SettingUtil.isVIP());
        assertTrue(login.isFinishing());

        SettingActivity settings = open(SettingActivity.class);
        View logout = settings.findViewById(R.id.as_unlogin_rl);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();
        // Tapping logout shows a confirmation dialog, and the dialog's OK performs the logout.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确认退出登录?", text(confirm, R.id.dcy_title));
        confirm.findViewById(R.id.dcy_ok_bt).performClick();
        run(1500);
        assertFalse(KSApplication.getInstance().isOauthLoggedIn());
        assertEquals(View.GONE, logout.getVisibility());
        assertEquals(id, text(settings, R.id.as_uid_tv));
        assertEquals("退出登录成功", toast());
        assertEquals(0, SettingUtil.isVIP());
    }

    @Test // job 21: the Mine tab shows the guest, balance and read and bought counts, and opens its screens
    public void mineTabSummary() throws Exception {
        String id = reader();
        // Extra 3 opens the Mine tab directly. The pause and resume below make the tab read its
        // data again after the first load.
        ActivityController<MainActivity> tab = Robolectric.buildActivity(MainActivity.class, intent(MainActivity.class).putExtra("TAG_FREGMENT_NO", 3)).setup();
        run(800);
        MainActivity main = tab.pause().resume().get();
        run(500);
        assertEquals("游客", text(main, R.id.fp_username_tv));
        assertEquals("用户ID " + id, text(main, R.id.fp_userid_tv));
        assertEquals("金币 " + SettingUtil.getAccountBalance(), text(main, R.id.fp_gold_tv));
        // Buying chapter 100103 spent part of the 500 coins.
        assertTrue(SettingUtil.getAccountBalance() < 500);
        assertEquals("" + BookShelfDao.getInstance().getCachedBooks().size(), text(main, R.id.fp_read_book_tv));
        // Book 1001 was shelved last, so it heads the shelf.
        assertEquals("1001", BookShelfDao.getInstance().getCachedBooks().get(0).book_id);
        assertEquals("1", text(main, R.id.fp_buy_book_tv));
        assertEquals(View.GONE, main.findViewById(R.id.fp_vip_iv).getVisibility());
        tap(main, R.id.fp_login_rl);
        assertEquals(KSLoginActivity.class.getName(), next(main).getComponent().getClassName());
        tap(main, R.id.fp_buybook_ll);
        // The bought-books entry opens the list with TAG_READ_OR_BUY set to false.
        assertFalse(next(main).getBooleanExtra("TAG_READ_OR_BUY", true));
        // Row 2 of the settings list opens the recharge history.
        tapRow((ListView) main.findViewById(R.id.fp_setting_lv), 2);
        assertEquals(RechargeHistoryActivity.class.getName(), next(main).getComponent().getClassName());
    }

    @Test // job 22: my books lists the read history and the bought chapters, each opening the reader
    public void myBooksHistoryAndBought() throws Exception {
        reader();
        KSMyBooksActivity books = open(KSMyBooksActivity.class, intent(KSMyBooksActivity.class).putExtra("TAG_READ_OR_BUY", true));
        ListView read = books.findViewById(R.id.amb_read_lv);
        assertEquals("青岚剑歌", text(row(read, 0), R.id.irh_name_tv));
        tapRow(read, 0);
        assertEquals("1001", next(books).getStringExtra("EXTRA_BOOK_ID"));
        // read two days ago, then a book whose details were never stored: the history keeps each row's own time
        KSBookShelfBean mine = BookShelfDao.getInstance().findByBookId("1001");
        // Two days is 2 * 86400000 ms.
        mine.update_time -= 2 * 86400000L;
        BookShelfDao.getInstance().insertOrUpdate(mine);
        String stray = "-" + System.nanoTime();
        // A shelf row whose book BookDao does not hold, with a negative time. The history must
        // still show, and it is deleted again below.
        BookShelfDao.getInstance().insertOrUpdate(new KSBookShelfBean(stray, null, 0, -System.currentTimeMillis(), "", "", "", 0f));
        ListView again = open(KSMyBooksActivity.class, intent(KSMyBooksActivity.class).putExtra("TAG_READ_OR_BUY", true)).findViewById(R.id.amb_read_lv);
        int pos = 0;
        while (!"1001".equals(((KSBookBean) again.getItemAtPosition(pos)).book_id)) pos++;
        assertEquals("2天前读过", text(row(again, pos), R.id.irh_time_tv));
        BookShelfDao.getInstance().deleteBook(stray);

        tap(books, R.id.amb_buy_bt);
        run(800);
        ListView bought = books.findViewById(R.id.amb_buy_lv);
        assertEquals(View.VISIBLE, books.findViewById(R.id.amb_buy_refresh_layout).getVisibility());
        assertEquals(1, bought.getAdapter().getCount());
        assertEquals("青岚剑歌", text(row(bought, 0), R.id.ibh_book_tv));
        tapRow(bought, 0);
        assertEquals("1001", next(books).getStringExtra("EXTRA_BOOK_ID"));
        // Opening a bought row also moves BookCenter's read position to that chapter.
        assertEquals("100103", BookCenter.getSingleton().getReadInfo().content_id);
    }

    @Test // job 23: the recharge record shows the error layout, retries, then the (empty) record
    public void rechargeRecord() throws Exception {
        // With USER_ID "0", the first load is expected to fail with the error layout and the
        // no-network toast.
        SettingUtil.setString("USER_ID", "0");
        RechargeHistoryActivity a = open(RechargeHistoryActivity.class);
        run(800);
        assertEquals(View.VISIBLE, a.findViewById(R.id.net_error_rl).getVisibility());
        assertEquals(KSApplication.getInstance().getString(R.string.no_network), toast());
        // A real guest is logged in, then the error layout itself is tapped to retry.
        guest();
        tap(a, R.id.net_error_rl);
        run(800);
        assertEquals(View.GONE, a.findViewById(R.id.net_error_rl).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.arh_nodata_rl).getVisibility());
    }

    @Test // job 24: bind another user's redeem code on the bind-code screen
    public void bindRedeemCode() throws Exception {
        guest();
        String code = inviteCode();
        guest();
        BindCodeActivity a = open(BindCodeActivity.class);
        assertEquals("游客", text(a, R.id.abc_nick_tv));
        // Binding with an empty field must only raise the empty-code toast.
        tap(a, R.id.abc_bind_bt);
        run(300);
        assertEquals("兑换码不能为空", toast());
        assertEquals("兑换码验证成功", bindCode(code));
        // The balance updates asynchronously, so this polls up to about 3 s before expecting 500.
        for (int i = 0; i < 30 && SettingUtil.getAccountBalance() == 0; i++) run(100);
        assertEquals(500, SettingUtil.getAccountBalance());
        // The same user binding again is refused.
        assertEquals("您已经绑定过兑换码", bindCode(code));
    }

    @Test // job 25: invite friends, share the link, see the invitee counted and listed
    public void inviteFriends() throws Exception {
        String inviter = guest();
        InviteFriendsActivity a = open(InviteFriendsActivity.class);
        run(800);
        assertEquals("已经邀请 0 人加入看书", text(a, R.id.aif_bind_count_tv));
        tap(a, R.id.aif_share_bt);
        for (int i = 0; i < 30 && shadowOf(a).peekNextStartedActivity() == null; i++) run(100);
        String link = next(a).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // The link carries the inviter's id followed by the code parameter.
        assertTrue(link, link.contains("/active/invite?user_id=" + inviter + "&verify_code="));

        guest();
        // The invitee's nickname is kept to match it against the inviter's list below.
        String name = SettingUtil.getString("OAUTH_NICK_NAME");
        assertEquals("兑换码验证成功", bindCode(link.substring(link.indexOf("verify_code=") + 12)));

        // Setting USER_ID switches back to the inviter without a new login.
        SettingUtil.setString("USER_ID", inviter);
        a = open(InviteFriendsActivity.class);
        run(800);
        assertEquals("已经邀请 1 人加入看书", text(a, R.id.aif_bind_count_tv));
        tap(a, R.id.aif_bind_info_tv);
        // The info screen is opened with the very intent that the tap started.
        InviteFriendsInfoActivity info = open(InviteFriendsInfoActivity.class, next(a));
        run(800);
        ListView list = info.findViewById(R.id.aiil_lv);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(name, text(row(list, 0), R.id.iii_name_tv));
        // Each invitee row shows the 300 coins earned for that invite.
        assertEquals("300书币", text(row(list, 0), R.id.iii_coin_tv));
    }

    @Test // job 25: a page of the invite list that fails to load comes with the next load-more
    public void inviteListMoreAfterFailure() throws Exception {
        String inviter = guest();
        String code = inviteCode();
        // 21 invitees fill one page of 20 and leave one for the next page.
        for (int i = 0; i < 21; i++) {
            guest();
            bindCode(code);
        }
        SettingUtil.setString("USER_ID", inviter);
        InviteFriendsInfoActivity info = open(InviteFriendsInfoActivity.class);
        run(800);
        ListView list = info.findViewById(R.id.aiil_lv);
        assertEquals(20, list.getAdapter().getCount());
        // The offline load-more fails, and the retry online is expected to add exactly the 21st
        // row.
        moreAfterFailure(info);
        assertEquals(21, list.getAdapter().getCount());
    }

    @Test // job 26: help answers, the web help, sending feedback and seeing it in my feedback
    public void helpFaqAndFeedback() throws Exception {
        guest();
        HelpAndFeedbackActivity help = open(HelpAndFeedbackActivity.class);
        ListView faq = help.findViewById(R.id.ahaf_lv);
        tapRow(faq, 0);
        Intent answer = next(help);
        // Row 0 opens the answer screen, and its text must not be empty.
        assertFalse(text(open(ProblemTxtActivity.class, answer), R.id.ap_tv).isEmpty());
        // Row 9 opens the web help instead.
        tapRow(faq, 9);
        assertEquals(KSWebViewActivity.class.getName(), next(help).getComponent().getClassName());
        tap(help, R.id.ahaf_feedback_bt);
        FeedbackActivity feedback = open(FeedbackActivity.class, next(help));
        ((EditText) feedback.findViewById(R.id.af_problem_et)).setText("翻页卡顿");
        ((EditText) feedback.findViewById(R.id.af_connect_et)).setText("qq 123");
        tap(feedback, R.id.af_submit_bt);
        run(800);
        assertEquals(KSApplication.getInstance().getString(R.string.receive_the_feedback_notice), toast());
        assertTrue(feedback.isFinishing());

        tap(help, R.id.ahaf_myfeed_bt);
        MyFeedbackActivity mine = open(MyFeedbackActivity.class, next(help));
        run(800);
        ListView list = mine.findViewById(R.id.amfb_lv);
        assertEquals(1, list.getAdapter().getCount());
        // The contact appears in brackets before the problem text.
        assertEquals("[qq 123]翻页卡顿", text(row(list, 0), R.id.imf_problem_tv));
        assertEquals("客服正在处理，请稍后", text(row(list, 0), R.id.imf_feedback_tv));
    }

    @Test // job 27: settings switches, version check, cache clearing, the user id and the rows' screens
    public void settings() throws Exception {
        String id = guest();
        SettingActivity a = open(SettingActivity.class);
        assertEquals(id, text(a, R.id.as_uid_tv));
        assertEquals(View.GONE, a.findViewById(R.id.as_unlogin_rl).getVisibility());
        tap(a, R.id.as_vol_rl);
        // The tap flips the stored flag from its default of true to false.
        assertFalse(SettingUtil.getBoolean("SETTING_VOL_FLIP", true));
        tap(a, R.id.as_check_version_rl); // the check runs with auto-update off too
        run(800);
        assertEquals("已经是最新版本", toast());
        tap(a, R.id.as_update_rl);
        assertTrue(SettingUtil.getBoolean("SETTING_AUTO_UPDATE_APP", false));
        tap(a, R.id.as_clear_rl);
        run(100);
        assertEquals(KSApplication.getInstance().getString(R.string.cache_cleared), toast());
        // After clearing, the cache size reads 0MB.
        assertEquals("0MB", text(a, R.id.as_cache_tv));
        tap(a, R.id.as_about_rl);
        assertEquals(AboutRenmelioActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test // job 28: import a .txt novel from Settings, then delete it from the shelf
    public void importAndDeleteLocalNovel() throws Exception {
        guest();
        // The lines before the first chapter heading become a chapter of their own, which is why
        // the toast counts three chapters.
        File txt = txt("旧梦.txt", "写在前面的话\n第一章 雨夜\n　　雨下了一夜。\n\n第二章 天晴\n天终于晴了。\n", "UTF-8");
        SettingActivity settings = open(SettingActivity.class);
        tap(settings, R.id.as_import_rl);
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        // The import starts a chooser for text/plain under request code 5934.
        assertEquals(5934, pick.requestCode);
        assertEquals("text/plain", pick.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        // The picked file's uri is delivered as if the picker had returned it.
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(txt)));
        run(800);
        assertEquals("旧梦.txt 导入成功 共3章节", toast());
        // The import becomes the newest shelf row, titled with the file name.
        KSBookShelfBean shelved = BookShelfDao.getInstance().getCachedBooks().get(0);
        assertEquals("旧梦.txt", shelved.book_title);
        String bookId = shelved.book_id;
        KSBookBean book = BookDao.getInstance().getBook(bookId);
        // Local books are stored with is_online "-1".
        assertEquals("-1", book.is_online);
        assertEquals("引言", ContentDao.getInstance().getAllChapters(bookId).get(0).title);

        MainActivity main = open(MainActivity.class);
        run(800);
        AdapterView<?> shelf = main.findViewById(R.id.fb_gridview);
        assertEquals(bookId, ((KSBookBean) shelf.getAdapter().getItem(0)).book_id);
        // A long press on the first grid item asks for confirmation, and OK deletes the book.
        shelf.getOnItemLongClickListener().onItemLongClick(shelf, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dcy_ok_bt).performClick();
        run(500);
        // The book, its chapters and its shelf row are all gone.
        assertNull(BookDao.getInstance().getBook(bookId));
        assertTrue(ContentDao.getInstance().getAllChapters(bookId).isEmpty());
        assertNull(BookShelfDao.getInstance().findByBookId(bookId));
    }

    @Test // job 29: the about page and the web pages it opens
    public void aboutAndWebPages() throws Exception {
        AboutRenmelioActivity about = open(AboutRenmelioActivity.class);
        assertEquals("版本 1.0", text(about, R.id.aa_version));
        tap(about, R.id.aa_web_rl);
        Intent web = next(about);
        assertEquals("http://www.bookapp.example", web.getStringExtra("TAG_URL"));
        KSWebViewActivity page = open(KSWebViewActivity.class, web);
        android.webkit.WebView view = page.findViewById(R.id.aw_wv);
        assertEquals("http://www.bookapp.example", shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        // The page title received from the web view becomes the screen title.
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "小说阅读");
        assertEquals("小说阅读", text(page, R.id.nav_title));
        // A loading dialog stays up until the progress reaches 100.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test // job 30: on an e-paper device the reader offers the back screen, and Settings turns the offer off
    public void epaperBackScreenReading() throws Exception {
        // Registers the service under "epd" and resets EpdDisplay's static instance, so that
        // init() sees the service.
        EpdManager epd = new EpdManager(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).setSystemService("epd", epd);
        Field instance = EpdDisplay.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        EpdDisplay.init(RuntimeEnvironment.getApplication());
        try {
            guest();
            ReadingActivity reader = open(ReadingActivity.class, ReadingActivity.createIntent(RuntimeEnvironment.getApplication(), "1001"));
            run(800);
            Dialog offer = ShadowDialog.getLatestDialog();
            // Opening the reader on this device brings up the back-screen offer.
            assertTrue(text(offer, R.id.dcm_title2_tv).startsWith("是否使用背屏阅读"));
            offer.findViewById(R.id.dcm_ok_bt).performClick();
            // Accepting the offer sets display type 2.
            assertEquals(2, epd.getDisplayType());
            View top = reader.findViewById(R.id.prn_rl);
            run(300);
            // The reader's top bar switches to the bottomborder drawable.
            assertEquals(R.drawable.bottomborder, shadowOf(top.getBackground()).getCreatedFromResId());
            reader.finish();

            // The display is set back to type 0 before Settings opens.
            epd.setDisplayType(0);
            SettingActivity settings = open(SettingActivity.class);
            assertEquals(View.VISIBLE, settings.findViewById(R.id.as_multiscreen_rl).getVisibility());
            Switch alert = settings.findViewById(R.id.as_multiscreen_switch);
            assertTrue(alert.isChecked());
            // Turning the switch off stores false, so the next reader shows no offer fragment.
            alert.performClick();
            assertFalse(SettingUtil.getBoolean("SETTING_MULTISCREEN_ALERT", true));
            reader = open(ReadingActivity.class, ReadingActivity.createIntent(RuntimeEnvironment.getApplication(), "1001"));
            run(300);
            assertNull(reader.getSupportFragmentManager().findFragmentByTag("MultiscreenDialogFragment"));
        } finally {
            // Clearing the instance and the service, then calling init() again, leaves EpdDisplay
            // set up without the service.
            instance.set(null, null);
            shadowOf(RuntimeEnvironment.getApplication()).setSystemService("epd", null);
            EpdDisplay.init(RuntimeEnvironment.getApplication());
        }
    }
}
