/*
 * Hosts the ReadingFragment for one book and maps hardware keys to reading actions. createIntent
 * builds the launch Intent, finishes any reading screen that is already open, clears the book's
 * shelf-update flag and logs a read event. createFragment registers the new activity in the static
 * instance field and builds the fragment from the EXTRA_BOOK_ID extra. The volume-key setting is
 * read in afterFragmentSetup, and onKeyDown and onKeyUp depend on it, so key flipping only starts
 * after that setup. On a device with a second display available, a dialog about background reading
 * may be shown when the book opens.
 */
package com.renmelio.ksgb.zwtd.activities;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.renmelio.ksgb.zwtd.KSApplication;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.dao.BookDao;
import com.renmelio.ksgb.zwtd.epd.EpdDisplay;
import com.renmelio.ksgb.zwtd.fragments.BackgroundReadDialog;
import com.renmelio.ksgb.zwtd.fragments.ReadingFragment;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;
import com.renmelio.ksgb.zwtd.utils.StatusBarUtils;
import com.umeng.analytics.MobclickAgent;

public class ReadingActivity extends SingleFragmentActivity {
    ReadingFragment fragment;
    /**
     * Set in createFragment and used by createIntent to finish the previous reading screen, so at
     * most one reading screen is kept open through this path.
     */
    public static ReadingActivity instance;

    private boolean volumeKeyFlip;  // 支持音量上下键翻页

    /**
     * The extra key EXTRA_BOOK_ID must match the key that createFragment and afterFragmentSetup
     * read back.
     */
    public static Intent createIntent(Context context, String bookId) {
        if (instance != null) {
            instance.finish();
        }

        Intent intent = new Intent(context, ReadingActivity.class);
        intent.putExtra("EXTRA_BOOK_ID", bookId);
        // Writing false resets the per-book flag, whose key is the prefix plus the book id.
        SettingUtil.setBoolean("UPDATE_BOOK_SHELF" + bookId, false);

        MobclickAgent.onEvent(context, "UMENG_EVENT_BOOK_READ", bookId);

        return intent;
    }

    @Override
    protected void onResume() {
        // The display type is synced before super.onResume, so the fragment resumes against the
        // current display.
        EpdDisplay.getInstance().syncDisplayType();
        super.onResume();
    }

    @Override
    protected void afterFragmentSetup() {
        super.afterFragmentSetup();

        // 音量键翻页
        volumeKeyFlip = SettingUtil.getBoolean("SETTING_VOL_FLIP", true);

        // 初始化用户id
        if (TextUtils.isEmpty(SettingUtil.getString("USER_ID"))) {
            KSApplication.getInstance().initSession();
        }

        // The dialog is shown only when a second display is available, the alert setting is on
        // (default true), and the app is currently on the default display.
        if (EpdDisplay.getInstance().isEpdAvailable()
                && SettingUtil.getBoolean("SETTING_MULTISCREEN_ALERT", true)
                && EpdDisplay.getInstance().isDefaultDisplay()) {
            String bookId = getIntent().getStringExtra("EXTRA_BOOK_ID");
            KSBookBean bookBean = BookDao.getInstance().getBook(bookId);

            // If the book is not in the local store, the dialog is shown without a title.
            if (bookBean != null) {
                showMultiscreenDialog(bookBean.book_title);
            } else {
                showMultiscreenDialog(null);
            }
        }
    }

    @Override
    protected void beforeContentView() {
        StatusBarUtils.makeStatusBar(this, true);
    }

    @Override
    protected Fragment createFragment() {
        // The static instance is assigned here, where the activity first builds its content,
        // rather than in createIntent.
        instance = this;

        String bookId = getIntent().getStringExtra("EXTRA_BOOK_ID");
        fragment = ReadingFragment.newInstance(bookId);

        return fragment;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on key-down hands control to the fragment's finishReading instead of closing the
        // activity directly. It falls through to super only if there is no fragment.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (fragment != null) {
                fragment.finishReading();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && volumeKeyFlip) {
            if (fragment != null) {
                fragment.pageView.nextPage();
                return true;
            }
        } else if (volumeKeyFlip && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (fragment != null) {
                fragment.pageView.prevPage();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // When volume flipping is on, the matching key-up events are consumed too, so neither half
        // of the key press reaches default handling.
        if (volumeKeyFlip && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }

        if (volumeKeyFlip && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    private void showMultiscreenDialog(String bookName) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        String tag = "MultiscreenDialogFragment";

        // The fixed tag names this dialog instance in the fragment manager.
        BackgroundReadDialog.newInstance(bookName).show(fragmentManager, tag);
    }
}
