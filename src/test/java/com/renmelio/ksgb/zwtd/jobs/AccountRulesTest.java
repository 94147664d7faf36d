/*
 * Robolectric tests that drive real screens and the local-text import task, using helpers shared
 * with AccountJobsTest plus StartApp.run, which each step calls with a millisecond count so
 * asynchronous work can land before the asserts. make feeds a file to KSMakeLocalTxtTask and
 * records the callback outcome in results, so a test reads its outcomes by index in the order it
 * called make. The tests check three things: switching accounts swaps only the online shelf, the
 * importer splits chapters and names its failures, and the feedback form is validated before it
 * can be sent.
 */
package com.renmelio.ksgb.zwtd.jobs;

import android.net.Uri;
import android.provider.Settings;
import android.widget.EditText;

import com.renmelio.ksgb.zwtd.KSApplication;
import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.activities.FeedbackActivity;
import com.renmelio.ksgb.zwtd.activities.SettingActivity;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.bean.KSChapterBean;
import com.renmelio.ksgb.zwtd.dao.BookShelfDao;
import com.renmelio.ksgb.zwtd.tasks.KSMakeLocalTxtTask;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.renmelio.ksgb.zwtd.StartApp.run;
import static com.renmelio.ksgb.zwtd.jobs.AccountJobsTest.guest;
import static com.renmelio.ksgb.zwtd.jobs.AccountJobsTest.login;
import static com.renmelio.ksgb.zwtd.jobs.AccountJobsTest.open;
import static com.renmelio.ksgb.zwtd.jobs.AccountJobsTest.shelve;
import static com.renmelio.ksgb.zwtd.jobs.AccountJobsTest.tap;
import static com.renmelio.ksgb.zwtd.jobs.AccountJobsTest.toast;
import static com.renmelio.ksgb.zwtd.jobs.AccountJobsTest.txt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the account jobs rest on: switching accounts, the local import, the feedback checks. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    /**
     * Holds one entry per make call: a List<KSChapterBean> on success or the error String on
     * failure. JUnit builds a new instance for each test, so index 0 is always that test's first
     * import.
     */
    final List<Object> results = new ArrayList<>();

    /**
     * Runs the import for a file URI and waits 500 ms. If neither callback fires in that time,
     * nothing is added and the caller's results.get throws.
     */
    void make(File f) throws Exception {
        KSMakeLocalTxtTask task = new KSMakeLocalTxtTask(RuntimeEnvironment.getApplication(), Uri.fromFile(f));
        task.setCallback(new KSMakeLocalTxtTask.KSMakeLocalTxtTaskCallback() {
            public void OnKSMakeLocalTxtSuccess(KSBookBean book, List<KSChapterBean> chapters) { results.add(chapters); }
            public void OnKSMakeLocalTxtFail(String error) { results.add(error); }
        });
        task.execute();
        run(500);
    }

    @Test // job 20: another account's sign-in swaps the online shelf, keeps local books; logout brings the guest back
    public void otherAccountSwapsShelfAndLogoutBringsGuestBack() throws Exception {
        // An ANDROID_ID built from System.nanoTime gives the device a new identity on every run.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "d" + System.nanoTime());
        // The asserts below show that account is the id a later sign-in restores and device is the
        // id that logout brings back.
        String account = guest();
        login(R.id.al_qq_ib);
        shelve("1005");
        String device = guest();
        shelve("1009");
        make(txt("本地.txt", "第一章 起\n内容\n", "UTF-8"));
        // The import was the last book shelved, and the test expects it to be the first of the
        // cached books.
        String local = BookShelfDao.getInstance().getCachedBooks().get(0).book_id;

        // Signing in a second time with the same button is expected to restore account, keep 1005,
        // drop 1009 and keep the local book.
        login(R.id.al_qq_ib);
        assertEquals(account, SettingUtil.getString("USER_ID"));
        assertEquals("更新完毕", toast());
        assertNotNull(BookShelfDao.getInstance().findByBookId("1005"));
        assertNull(BookShelfDao.getInstance().findByBookId("1009"));
        assertNotNull(BookShelfDao.getInstance().findByBookId(local));

        SettingActivity settings = open(SettingActivity.class);
        tap(settings, R.id.as_unlogin_rl);
        // Logout goes through a confirm dialog, so the dialog's OK button must be clicked before
        // the switch happens.
        ShadowDialog.getLatestDialog().findViewById(R.id.dcy_ok_bt).performClick();
        run(1500);
        assertEquals(device, SettingUtil.getString("USER_ID"));
        assertEquals("退出登录成功", toast());
        assertNull(BookShelfDao.getInstance().findByBookId("1005"));
        assertNotNull(BookShelfDao.getInstance().findByBookId("1009"));
        assertNotNull(BookShelfDao.getInstance().findByBookId(local));
    }

    @Test // job 28: chapters split at 第…回/集 lines, an empty one's title joins the next, GBK read, failures named
    public void localTxtSplitsChaptersAndNamesFailures() throws Exception {
        // The volume line has no chapter marker of its own, so its text is expected at the start
        // of the first chapter's content, not as a third chapter.
        make(txt("gbk.txt", "第一卷 风起\n第一回 初见\n　　他来了。\n\n第2集 再见\n她走了。\n", "GBK"));
        List<KSChapterBean> chapters = (List<KSChapterBean>) results.get(0);
        assertEquals(2, chapters.size());
        assertEquals("第一回 初见", chapters.get(0).title);
        assertTrue(chapters.get(0).content, chapters.get(0).content.startsWith("第一卷 风起") && chapters.get(0).content.contains("他来了。"));
        assertEquals("第2集 再见", chapters.get(1).title);
        assertEquals(-1, chapters.get(1).price);
        // Blank and full-width-space lines count as no content, so this import fails and its
        // message is the second entry in results.
        make(txt("空.txt", "\n　　\n", "UTF-8"));
        assertEquals("内容为空", results.get(1));
        // The file is never written, so the task reports it missing; this is the third entry.
        make(new File(RuntimeEnvironment.getApplication().getCacheDir(), "无.txt"));
        assertEquals("文件未找到", results.get(2));
    }

    @Test // job 26: feedback needs a problem and a contact; the button stays grey until both are typed
    public void feedbackNeedsProblemAndContact() throws Exception {
        FeedbackActivity a = open(FeedbackActivity.class);
        EditText problem = a.findViewById(R.id.af_problem_et), contact = a.findViewById(R.id.af_connect_et);
        // A problem made only of spaces is rejected even when a contact is filled in.
        problem.setText("  ");
        contact.setText("me");
        tap(a, R.id.af_submit_bt);
        run(100);
        assertEquals(KSApplication.getInstance().getString(R.string.please_fill_the_content), toast());
        problem.setText("卡");
        contact.setText("");
        // With the contact empty, the submit button is expected to keep its grey drawable.
        assertEquals(R.drawable.bt_pay_gray, shadowOf(a.findViewById(R.id.af_submit_bt).getBackground()).getCreatedFromResId());
        // A real-clock pause of 600 ms separates this tap from the earlier one.
        Thread.sleep(600);
        tap(a, R.id.af_submit_bt);
        run(100);
        assertEquals("请填写联系方式", toast());
        contact.setText("me");
        assertEquals(R.drawable.bt_pay_bg, shadowOf(a.findViewById(R.id.af_submit_bt).getBackground()).getCreatedFromResId());
    }
}
