/*
 * Runs the app's AsyncTasks one at a time on a single background thread and appends each
 * callback's result to events. Tests then check the last entry against SettingUtil and the DAOs.
 * setUp clears singletons through ReadingJobsTest.restartApp and points Robolectric's paused
 * AsyncTask executor at BG. finish then drains BG and idles the main looper so onPostExecute has
 * run before any assertion. newGuest, fund, balance and paidChapters chain tasks to build the
 * state a test needs: a fresh guest, 500 coins from an invite code, the current balance, and a
 * book's paid chapters.
 */
package com.renmelio.ksgb.zwtd.tasks;

import android.os.Looper;

import com.renmelio.ksgb.reader.model.ChapterFailure;
import com.renmelio.ksgb.zwtd.KSApplication;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.bean.KSChapterBean;
import com.renmelio.ksgb.zwtd.dao.BookDao;
import com.renmelio.ksgb.zwtd.dao.ContentDao;
import com.renmelio.ksgb.zwtd.enums.KSLoginType;
import com.renmelio.ksgb.zwtd.jobs.AccountJobsTest;
import com.renmelio.ksgb.zwtd.jobs.ReadingJobsTest;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;
import com.renmelio.ksgb.zwtd.utils.center.KSWorkCenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tasks as the app runs them (execute, then the callbacks on the main looper) against the
 * backend replacement: the guest session, buying chapters, the shelf after a login.
 */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {
    /**
     * A single thread, so background steps run in the order they are submitted. It is static and
     * shared by every test.
     */
    private static final ExecutorService BG = Executors.newSingleThreadExecutor();
    /**
     * Every callback appends here, and checks read the last element, so the order of appends
     * matters.
     */
    private final List<Object> events = new ArrayList<>();
    private KSApplication app;

    @Before
    public void setUp() throws Exception {
        new ReadingJobsTest().restartApp();
        // After this, doInBackground of each task runs on BG instead of the default AsyncTask
        // pool.
        ShadowPausedAsyncTask.overrideExecutor(BG);
        app = KSApplication.getInstance();
    }

    /** Lets the background work end and the main looper run onPostExecute. */
    private static void finish() throws Exception {
        // Each round submits an empty job and waits for it, which proves earlier BG work is done,
        // then idle runs whatever was posted to the main looper. Three rounds cover callbacks that
        // start further tasks. The 30-second timeout turns a stuck task into a TimeoutException.
        for (int i = 0; i < 3; i++) {
            BG.submit(() -> { }).get(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A device with no saved user id starting the app: a new guest. */
    private static String newGuest() throws Exception {
        // The saved-id file path is a private static field, so it is read by reflection. Deleting
        // that file and clearing USER_ID removes both places an id is kept.
        Field saved = SettingUtil.class.getDeclaredField("USER_ID_FILE_PATH");
        saved.setAccessible(true);
        new File((String) saved.get(null)).delete();
        SettingUtil.setString("USER_ID", "");
        // finish follows, so the new USER_ID is stored before it is read.
        KSApplication.getInstance().initSession();
        finish();
        return SettingUtil.getString("USER_ID");
    }

    private int balance() throws Exception {
        KSGetAccountBalanceTask t = new KSGetAccountBalanceTask();
        t.setCallback(new KSGetAccountBalanceTask.KSGetAccountBalanceTaskCallback() {
            public void OnGetAccountBalanceSuccess(int balance) { events.add(balance); }
            public void OnGetAccountBalanceFail() { events.add("balance fail"); }
        });
        t.execute();
        finish();
        // The last callback value is boxed, so it equals the stored balance only when it is an
        // Integer of the same value; the fail string never matches.
        assertEquals(SettingUtil.getAccountBalance(), events.get(events.size() - 1));
        return SettingUtil.getAccountBalance();
    }

    /** 500 coins, the way the app gets them: binding another user's invite code. */
    private void fund() throws Exception {
        // The current user is remembered, and a second guest is made to own an invite code.
        // USER_ID is then set back so the first user binds that code.
        String user = SettingUtil.getString("USER_ID");
        newGuest();
        KSGetInviteCodeTask codeTask = new KSGetInviteCodeTask(app);
        codeTask.setCallback(new KSGetInviteCodeTask.KSGetInviteCodeTaskCallback() {
            public void OnGetInviteCode(String code) { events.add(code); }
            public void OnGetInviteCodeError() { events.add("code fail"); }
        });
        codeTask.execute();
        finish();
        SettingUtil.setString("USER_ID", user);
        // The code is taken from the last event, which holds the code only if OnGetInviteCode
        // fired.
        KSBindInviteCodeTask bind = new KSBindInviteCodeTask(app, (String) events.get(events.size() - 1));
        bind.setCallback(new KSBindInviteCodeTask.KSBindInviteCodeTaskCallback() {
            public void OnBindInviteCodeSuccess() { events.add("bound"); }
            public void OnBindInviteCodeFail(String msg) { events.add(msg); }
        });
        bind.execute();
        finish();
        assertEquals("bound", events.get(events.size() - 1));
    }

    /** The paid chapters of a book, from the chapter list the buy screens use. */
    private List<KSChapterBean> paidChapters(String bookId) throws Exception {
        KSBookBean book = new KSBookBean();
        book.book_id = bookId;
        List<KSChapterBean> paid = new ArrayList<>();
        KSGetContentListTask t = new KSGetContentListTask(app, book, false, true, 0);
        t.setListener(new KSGetContentListTask.KSGetContentListTaskCallback() {
            public void OnGetContentListFromCache(List<KSChapterBean> list, KSBookBean b) { }
            public void OnGetContentListFromNet(List<KSChapterBean> list, KSBookBean b) {
                // A chapter counts as paid when its price is above 0. Cached lists are ignored, so
                // only the network list fills paid.
                for (KSChapterBean c : list) if (c.price > 0) paid.add(c);
            }
        });
        t.execute();
        finish();
        // Every book used with this helper is expected to have exactly 2 paid chapters.
        assertEquals(2, paid.size());
        return paid;
    }

    private KSGetContentTask.KSGetContentTaskCallback contentCallback() {
        return new KSGetContentTask.KSGetContentTaskCallback() {
            public void OnGetContentFromCache(String b, String c, KSChapterBean bean, int isPro) { }
            public void OnGetContentSuccess(String b, String c, KSChapterBean bean, int isPro) { events.add(bean); }
            public void OnGetContentFail(int code, String b, String c, int isPro) { events.add("content fail " + c); }
        };
    }

    private KSBuyChapterListAsyncTask.KSBuyChapterListAsyncTaskCallback buyCallback() {
        return new KSBuyChapterListAsyncTask.KSBuyChapterListAsyncTaskCallback() {
            public void OnKSBuyChapterListSuccess(List<String> cids, List<String> pids, List<String> nouses) {
                // The three id lists are packed into one list, so checks pick them by index 0, 1
                // and 2.
                events.add(Arrays.asList(cids, pids, nouses));
            }
            public void onFail() { events.add("buy fail"); }
        };
    }

    @Test
    public void guestSessionIsCreatedAndKept() throws Exception {
        String id = newGuest();
        assertFalse(id.isEmpty());
        assertFalse(SettingUtil.getString("REGISTER_DEVICE_ID").isEmpty());
        assertEquals(0, balance());

        // a reinstall: the preferences are gone, the device's saved id brings the same guest back
        SettingUtil.setString("USER_ID", "");
        app.initSession();
        finish();
        assertEquals(id, SettingUtil.getString("USER_ID"));

        // the refresh after buying VIP keeps the user as well
        KSLoginAsyncTask login = new KSLoginAsyncTask(KSLoginType.Login);
        login.setCallback(new KSLoginAsyncTask.KSLoginAsyncTaskCallback() {
            public void OnLoginSuccess(KSLoginType type) { events.add("login"); }
            public void OnLoginFail(KSLoginType type) { events.add("login fail"); }
        });
        login.execute();
        finish();
        assertEquals("login", events.get(events.size() - 1));
        assertEquals(id, SettingUtil.getString("USER_ID"));
        // A plain login refresh keeps the guest: the same USER_ID, and no OAuth login.
        assertFalse(app.isOauthLoggedIn());
    }

    @Test
    public void singleAndMultiChapterPurchasesChargeOnceAndMarkBought() throws Exception {
        newGuest();
        fund();
        int start = balance();
        List<KSChapterBean> paid = paidChapters("1001");
        KSChapterBean first = paid.get(0), second = paid.get(1);
        // The paid chapters are stored first, so the DAO holds rows whose is_buy the purchases
        // later set to 1.
        new KSUpdateChapterListTask(paid).execute();
        finish();
        assertEquals(0, ContentDao.getInstance().getChapter("1001", first.content_id).is_buy);

        // the buy screen of one chapter
        KSBuyChapterAsyncTask one = new KSBuyChapterAsyncTask(app, "1001", first.content_id, 1);
        one.setCallback(new KSBuyChapterAsyncTask.KSBuyChapterAsyncTaskCallback() {
            public void OnKSBuyChapterSuccess(List<String> bought, List<String> free, List<ChapterFailure> failed) {
                events.add(Arrays.asList(bought, free, failed));
            }
            public void OnKSBuyChapterFail() { events.add("buy fail"); }
        });
        one.execute();
        finish();
        // Index 0 holds the bought ids and index 2 the failures.
        List<?> result = (List<?>) events.get(events.size() - 1);
        assertEquals(Arrays.asList(first.content_id), result.get(0));
        assertTrue(((List<?>) result.get(2)).isEmpty());
        assertEquals(1, ContentDao.getInstance().getChapter("1001", first.content_id).is_buy);
        // The balance falls by exactly the chapter price; for example, 500 coins and a price of 13
        // leave 487.
        assertEquals(start - first.price, balance());

        // buying both from the buy-more screen charges only the one not yet bought
        KSBuyChapterListAsyncTask buy = new KSBuyChapterListAsyncTask(app, paid);
        buy.setCallback(buyCallback());
        buy.execute();
        finish();
        result = (List<?>) events.get(events.size() - 1);
        // Both ids come back as bought, yet only the second price is taken off, so the total is
        // start − first − second.
        assertEquals(Arrays.asList(first.content_id, second.content_id), result.get(0));
        assertTrue(((List<?>) result.get(2)).isEmpty());
        assertEquals(start - first.price - second.price, balance());
        // The bean passed to the task is marked bought in place, as well as the DAO row.
        assertEquals(1, second.is_buy);
        assertEquals(1, ContentDao.getInstance().getChapter("1001", second.content_id).is_buy);

        // the bought chapter's text downloads, as the buy-more screen queues it
        KSGetContentTask read = new KSGetContentTask(app, "1001", second.content_id, false);
        read.setCallback(contentCallback());
        read.execute();
        finish();
        assertFalse(((KSChapterBean) events.get(events.size() - 1)).content.isEmpty());
        // Downloading the bought chapter's text costs no further coins.
        assertEquals(start - first.price - second.price, balance());
    }

    @Test
    public void shortBalanceEndsInFailure() throws Exception {
        newGuest();
        List<KSChapterBean> paid = paidChapters("1009");
        KSBuyChapterListAsyncTask buy = new KSBuyChapterListAsyncTask(app, paid);
        buy.setCallback(buyCallback());
        buy.execute();
        finish();
        assertEquals("buy fail", events.get(events.size() - 1));
        assertEquals(0, paid.get(0).is_buy);

        // Auto-buy is switched on for 1009, so the content request tries to buy with 0 coins and
        // ends in OnGetContentFail.
        SettingUtil.setBoolean("SETTING_AUTO_BUY_CHAPTER_1009", true);
        KSGetContentTask read = new KSGetContentTask(app, "1009", paid.get(1).content_id, false);
        read.setCallback(contentCallback());
        read.execute();
        finish();
        assertEquals("content fail " + paid.get(1).content_id, events.get(events.size() - 1));
        assertEquals(0, balance());
    }

    @Test
    public void failedRequestsEndInFailure() throws Exception {
        KSGetBookUpdateTask update = new KSGetBookUpdateTask(app, "1001");
        update.setCallback(new KSGetBookUpdateTask.KSGetBookUpdateTaskCallback() {
            public void OnKSGetBookUpdateFail() { events.add("update fail"); }
            public void OnKSGetBookUpdateSuccess(List<KSBookBean> list) { events.add(list); }
        });
        KSGetBookModuleListV2Task chief = new KSGetBookModuleListV2Task(app, KSGetBookModuleListV2Task.BookModuleListTypeV2.Chief_Recommend, 0);
        chief.setCallback(new KSGetBookModuleListV2Task.KSGetBookModuleListV2TaskCallback() {
            public void OnGetBookModuleV2ListError(int tag) { events.add("chief fail"); }
            public void OnGetBookModuleV2ListFinish(int tag, List<KSBookBean> list) { events.add(list); }
        });
        // Both tasks run while offline, and finally switches back even if running throws. events
        // must be exactly the two failures in that order, since BG runs the tasks one after the
        // other.
        AccountJobsTest.offline(true);
        try {
            update.execute();
            chief.execute();
            finish();
        } finally {
            AccountJobsTest.offline(false);
        }
        assertEquals(Arrays.asList("update fail", "chief fail"), events);
    }

    @Test
    public void shelfDownloadedAfterLoginLandsInDaos() throws Exception {
        // A fresh open id per run makes an account no earlier run has bound.
        String openId = "test-" + System.nanoTime();
        String owner = newGuest();
        // Each add is finished before the next, so 1005 is shelved before 1009.
        KSWorkCenter.getSingleton().add2BookShelf("1005");
        finish();
        KSWorkCenter.getSingleton().add2BookShelf("1009");
        finish();
        KSBindOauthTask bind = new KSBindOauthTask(openId, "书虫", "QQ", "", "token");
        bind.execute();
        finish();

        // the same account signed in on another device
        newGuest();
        for (String id : new String[]{"1005", "1009"}) {
            KSBookBean b = BookDao.getInstance().getBook(id);
            if (b != null) BookDao.getInstance().deleteBook(b);
            assertNull(BookDao.getInstance().getBook(id));
        }
        bind = new KSBindOauthTask(openId, "书虫", "QQ", "", "token");
        bind.setCallback(new KSBindOauthTask.KSBindOauthTaskCallback() {
            public void OnKSBindOauthTaskSuccess(boolean reload) { events.add(reload); }
            public void OnKSBindOauthTaskFail() { events.add("bind fail"); }
        });
        bind.execute();
        finish();
        // reload is true, and USER_ID is back to the first guest's id, so binding the same open id
        // switched to the account that owns the shelf.
        assertEquals(true, events.get(events.size() - 1));
        assertEquals(owner, SettingUtil.getString("USER_ID"));

        KSBookShelfListTask shelf = new KSBookShelfListTask(app);
        shelf.setCallback(new KSBookShelfListTask.KSBookShelfListTaskCallback() {
            public void OnGetBookShelfListSuccess(List<KSBookBean> books) { events.add(books); }
            public void OnGetBookShelfListFail() { events.add("shelf fail"); }
        });
        shelf.execute();
        finish();
        List<?> books = (List<?>) events.get(events.size() - 1);
        // The book added last, 1009, comes first. Both books are found in BookDao again, with
        // 1005's title matching the list entry, so the downloaded shelf was written to the DAO.
        assertEquals("1009", ((KSBookBean) books.get(0)).book_id);
        assertEquals("1005", ((KSBookBean) books.get(1)).book_id);
        assertNotNull(BookDao.getInstance().getBook("1009"));
        assertEquals(((KSBookBean) books.get(1)).book_title, BookDao.getInstance().getBook("1005").book_title);
    }
}
