/*
 * A settings screen that loads stored toggles from SettingUtil into switches and writes each
 * switch change straight back. It also starts longer jobs as async tasks and implements their
 * callback interfaces. onClick routes row taps by view id. Logout runs as a chain: a confirm
 * dialog, then a login request, then KSClearOldUserInfoTask, then KSBookShelfListTask, which is
 * retried up to three times using retryCount. Progress appears through showMessage and is closed
 * by releaseDialogs in each final callback. Version checks and local text imports follow the same
 * pattern: show a message, run a task, release in the callback.
 */
package com.renmelio.ksgb.zwtd.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.epd.EpdDisplay;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.bean.KSBookShelfBean;
import com.renmelio.ksgb.zwtd.bean.KSChapterBean;
import com.renmelio.ksgb.zwtd.dao.BookShelfDao;
import com.renmelio.ksgb.zwtd.tasks.KSBookShelfListTask;
import com.renmelio.ksgb.zwtd.tasks.KSClearOldUserInfoTask;
import com.renmelio.ksgb.zwtd.tasks.KSGetVersionInfoTask;
import com.renmelio.ksgb.zwtd.tasks.KSMakeLocalTxtTask;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;
import com.renmelio.ksgb.zwtd.utils.StatusBarUtils;
import com.renmelio.ksgb.zwtd.utils.ToastMaker;
import com.renmelio.ksgb.zwtd.utils.net.URLManager;
import com.renmelio.ksgb.zwtd.utils.upgrade.DownloadAppUtils;

import java.util.List;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Implements the callbacks of four tasks, so every task in this screen reports back to this same
 * activity instance.
 */
public class SettingActivity extends BaseSwipeActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, 
    KSBookShelfListTask.KSBookShelfListTaskCallback, KSClearOldUserInfoTask.KSClearOldUserInfoTaskCallback,
     KSGetVersionInfoTask.KSGetVersionInfoTaskCallback, KSMakeLocalTxtTask.KSMakeLocalTxtTaskCallback
{

    ImageButton backButton;
    TextView titleView;

    RelativeLayout volumeLayout;
    RelativeLayout updateLayout;
    RelativeLayout autoBuyLayout;

    RelativeLayout aboutLayout;
    RelativeLayout clearCacheLayout;
    RelativeLayout loginLayout;
    RelativeLayout checkVersionLayout;
    RelativeLayout multiScreenLayout;
    RelativeLayout importLayout;

    TextView userIdView;
    TextView cacheSizeView;

    /**
     * Each switch mirrors one SettingUtil boolean key, and onCheckedChanged tells them apart by
     * object reference.
     */
    Switch volumeSwitch;
    Switch updateSwitch;

    Switch multiScreenSwitch;

    /**
     * Order matters here. The layout must be set before initViews looks up views. Listeners are
     * bound before initData calls setChecked, so loading a value may fire onCheckedChanged, which
     * only writes that same value back.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);
        StatusBarUtils.makeStatusBar(SettingActivity.this);
        initViews();
        bindListeners();
        initData();
    }

    @Override
    protected void initViews() {
        backButton = (ImageButton) findViewById(R.id.nav_back);
        titleView = (TextView) findViewById(R.id.nav_title);
        backButton.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);

        volumeLayout = (RelativeLayout) findViewById(R.id.as_vol_rl);
        updateLayout = (RelativeLayout) findViewById(R.id.as_update_rl);
        autoBuyLayout = (RelativeLayout) findViewById(R.id.as_autobuy_rl);
        
        aboutLayout = (RelativeLayout) findViewById(R.id.as_about_rl);
        clearCacheLayout = (RelativeLayout) findViewById(R.id.as_clear_rl);
        loginLayout = (RelativeLayout) findViewById(R.id.as_unlogin_rl);
        checkVersionLayout = (RelativeLayout)findViewById(R.id.as_check_version_rl);
        multiScreenLayout = (RelativeLayout) findViewById(R.id.as_multiscreen_rl);
        importLayout = (RelativeLayout) findViewById(R.id.as_import_rl);

        cacheSizeView = (TextView) findViewById(R.id.as_cache_tv);
        userIdView = (TextView) findViewById(R.id.as_uid_tv);

        volumeSwitch = (Switch) findViewById(R.id.as_vol_switch);
        updateSwitch = (Switch) findViewById(R.id.as_update_switch);

        multiScreenSwitch = (Switch) findViewById(R.id.as_multiscreen_switch);
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(this);
        volumeLayout.setOnClickListener(this);
        updateLayout.setOnClickListener(this);
        autoBuyLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        clearCacheLayout.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        checkVersionLayout.setOnClickListener(this);
        importLayout.setOnClickListener(this);

        volumeSwitch.setOnCheckedChangeListener(this);
        updateSwitch.setOnCheckedChangeListener(this);
        multiScreenSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    protected void initData() {

        // The multi-screen row appears only when EpdDisplay reports a device; its switch defaults
        // to on if the key was never stored.
        if (EpdDisplay.getInstance().isEpdAvailable())
        {
            multiScreenLayout.setVisibility(View.VISIBLE);
            boolean ifShowAlertDialog = SettingUtil.getBoolean("SETTING_MULTISCREEN_ALERT",true);
            multiScreenSwitch.setChecked(ifShowAlertDialog);
        }
        else
        {
            multiScreenLayout.setVisibility(View.GONE);
        }

        titleView.setText(R.string.setting);

        // Defaults when nothing is stored: volume-key page turning is on and automatic update
        // checking is off.
        boolean isVolumeTurnPage = SettingUtil.getBoolean("SETTING_VOL_FLIP", true);
        volumeSwitch.setChecked(isVolumeTurnPage);

        boolean isAutoCheck = SettingUtil.getBoolean("SETTING_AUTO_UPDATE_APP", false);
        updateSwitch.setChecked(isAutoCheck);

        // 清理图片缓存
        Fresco.getImagePipelineFactory().getMainFileCache().trimToMinimum();
        // The size is read after trimToMinimum, so the label shows what the disk cache holds after
        // trimming.
        long cacheSize = Fresco.getImagePipelineFactory().getMainFileCache().getSize();

        String userId = SettingUtil.getString("USER_ID");
        userIdView.setText(userId);

        // A negative size is shown as 0.00MB. Otherwise bytes become megabytes; for example
        // 3670016 / 1024 / 1024 = 3.50, shown as "3.50MB".
        float cacheSize_float = 0f;
        if (cacheSize >= 0) {
            cacheSize_float = ((float) cacheSize) / 1024f / 1024f;
        }
        cacheSizeView.setText(String.format("%.2fMB", cacheSize_float));

        String loginPlatform = SettingUtil.getString("OAUTH_LOING_PLATFORM");
        // The logout row is visible only while a login platform is stored; logout clears that key,
        // which hides the row.
        if (loginPlatform == null || loginPlatform.equals(""))
        {
            loginLayout.setVisibility(View.GONE);
        }
        else
        {
            loginLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {

        // Views are matched by id; each branch corresponds to a view bound in bindListeners.
        if (view.getId() == backButton.getId()) {
            finish();
        }
        else if (view.getId() == volumeLayout.getId())
        {
            // Flipping the switch fires onCheckedChanged, which persists the new state, so a row
            // tap and a direct switch tap save the same way.
            volumeSwitch.setChecked(!volumeSwitch.isChecked());
        }
        else if (view.getId() == updateLayout.getId())
        {
            updateSwitch.setChecked(!updateSwitch.isChecked());
        }
        else if (view.getId() == autoBuyLayout.getId())
        {
            Intent intent = new Intent(this,AutoBuySettingActiviy.class);
            startActivity(intent);
        }
        else if (view.getId() == aboutLayout.getId())
        {
            Intent intent = new Intent(this,AboutRenmelioActivity.class);
            startActivity(intent);
        }
        else if (view.getId() == clearCacheLayout.getId())
        {
            // Clears the image pipeline's memory and disk caches, then sets the label to "0MB"
            // directly instead of measuring the cache again.
            ImagePipeline imagePipeline = Fresco.getImagePipeline();
            imagePipeline.clearMemoryCaches();
            imagePipeline.clearDiskCaches();
            imagePipeline.clearCaches();
            ToastMaker.showToastShort(R.string.cache_cleared);
            cacheSizeView.setText("0MB");
        }
        else if (view.getId() == loginLayout.getId())
        {
            showLogoutDialog();
        }
        else if (view.getId() == checkVersionLayout.getId())
        {
            checkAutoUpdate();
        }
        else if (view.getId() ==importLayout.getId())
        {
            openFileChooser();
        }
    }

    /**
     * 开启本地文件选择界面
     */
    private void openFileChooser() {
        // Asks for openable plain-text content through a chooser. The request code 5934 is the one
        // onActivityResult checks. If no activity can handle the request, the exception is caught
        // and nothing else happens.
        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.setType("text/plain");
        getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(getContentIntent, "选择要导入的小说"), 5934);
        } catch (ActivityNotFoundException e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the import request is handled here. The method returns early when no intent or no
        // uri came back, as happens when the picker is closed without a choice.
        if (requestCode == 5934)
        {
            if (data == null || data.getData() == null)return;
            Uri uri = data.getData();
            if (uri != null)
            {
                importLocalBook(uri);
            }
        }
    }

    /**
     * Starts the import task with this activity as its callback. The progress message is closed by
     * releaseDialogs in OnKSMakeLocalTxtSuccess or OnKSMakeLocalTxtFail.
     */
    private void importLocalBook(Uri uri)
    {
        // 开始导入Task
        KSMakeLocalTxtTask localTxtTask = new KSMakeLocalTxtTask(this,uri);
        localTxtTask.setCallback(this);
        localTxtTask.execute();
        showMessage("小说导入中");
    }



    /**
     * Each switch writes its own key immediately, so the screen has no separate save step.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == volumeSwitch)
        {
            SettingUtil.setBoolean("SETTING_VOL_FLIP",isChecked);
        }
        else if (buttonView == updateSwitch)
        {
            SettingUtil.setBoolean("SETTING_AUTO_UPDATE_APP",isChecked);
        }
        else if (buttonView == multiScreenSwitch)
        {
            SettingUtil.setBoolean("SETTING_MULTISCREEN_ALERT",isChecked);
        }
    }
    /**
     * Signs out locally first: it hides the logout row and clears the stored login platform and
     * header image URL. Then it calls the login endpoint for the default user. Either a reply with
     * status 0 or an error leads on to clearing old user data and reloading the bookshelf.
     */
    void logout()
    {

        // 新建用户
        String appDeviceId = SettingUtil.getDefaultUserId();
        String lastUserId = SettingUtil.getString("USER_ID");

        loginLayout.setVisibility(View.GONE);
        // 清除老的登录信息
        SettingUtil.setString("OAUTH_LOING_PLATFORM", "");
        SettingUtil.setString("USER_HEADER_IMG_URL", "");

        // If USER_ID already equals the default device id, only a toast is shown. Otherwise
        // USER_ID is switched to the default id before the request is sent.
        if (lastUserId.equals(appDeviceId))
        {
            ToastMaker.showToastShort("退出登录成功");
        }
        else
        {
            SettingUtil.setString("USER_ID", appDeviceId);
        }

        RequestParams params = new RequestParams("http://api.example/v1/user/login?");
        // URLManager adds the shared request parameters before the GET is sent.
        URLManager.addPublicParams(params);
        x.http().get(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {

                try {

                    JSONObject wholeObj = new JSONObject(result);
                    JSONObject resultObj = wholeObj.getJSONObject("result");
                    JSONObject statusObj = resultObj.getJSONObject("status");
                    int status = statusObj.getInt("code");

                    // Only status code 0 stores the returned profile and starts the
                    // clear-and-reload chain.
                    if (status == 0) {
                        JSONObject dataObj = resultObj.getJSONObject("data");
                        String userId = dataObj.optString("user_id");
                        String userName = dataObj.optString("user_name");
                        String newDeviceId = dataObj.optString("device_id");
                        // Missing fields fall back to defaults: balance "0", give_coin "-1" and
                        // both VIP times "0".
                        String accountBalance = dataObj.optString("account_balance","0");

                        String data_gold = dataObj.optString("give_coin","-1");
                        String vipStartTime = dataObj.optString("vip_star_time","0");
                        String vipEndTime = dataObj.optString("vip_end_time","0");

                        SettingUtil.setString("USER_NAME",userName);

                        SettingUtil.setString("USER_ID", userId);
                        userIdView.setText(userId);

                        // 保存设备号
                        SettingUtil.setString("REGISTER_DEVICE_ID", newDeviceId);
                        SettingUtil.setString("ACCOUNT_BALANCE", accountBalance);
                        // Appending "000" multiplies the number by 1000 in text form; for example
                        // "12" becomes "12000".
                        SettingUtil.setString("VIP_START_TIME", vipStartTime+"000");
                        SettingUtil.setString("VIP_END_TIME", vipEndTime + "000");
                        // give_coin is stored only when it differs from "-1", which is also its
                        // default when the field is absent.
                        if (!data_gold.equals("-1"))
                        {
                            SettingUtil.setString("USER_GOLD", data_gold);
                        }

                        // Resets the bookshelf retry counter before the fetch chain starts.
                        retryCount = 0;

                        // 是否需要在线拉取书架。 清空数据
                        SettingUtil.setBoolean("IS_NEED_DOWNLOAD_BOOKSHELF_ONLINE", true);

                        // 删除原来的用户个人数据
                        showMessage("正在准备您的书架...");
                        KSClearOldUserInfoTask task = new KSClearOldUserInfoTask();
                        task.setCallback(SettingActivity.this);
                        task.execute();

                    }
                } catch (Exception e) {
                    // A parse failure is passed to onError, so a malformed reply takes the same
                    // path as a network error.
                    onError(e, false);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Repeats the chain a status-0 reply starts. The local sign-out already happened
                // before the request, so only the bookshelf still has to be rebuilt.
                retryCount = 0;

                // 是否需要在线拉取书架。 清空数据
                SettingUtil.setBoolean("IS_NEED_DOWNLOAD_BOOKSHELF_ONLINE", true);

                // 删除原来的用户个人数据
                showMessage("正在准备您的书架...");
                KSClearOldUserInfoTask task = new KSClearOldUserInfoTask();
                task.setCallback(SettingActivity.this);
                task.execute();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }
    /**
     * Builds a yes/no dialog from a custom layout. Texts and listeners are set after show() on
     * views of that inflated layout. OK calls logout and then dismisses the dialog; cancel only
     * dismisses it.
     */
    private void showLogoutDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = View.inflate(this,R.layout.dialog_custom_yesorno, null);
        builder.setView(dialogView);
        builder.setCancelable(true);

        Button btn_ok = (Button)dialogView.findViewById(R.id.dcy_ok_bt);
        Button btn_cancel = (Button)dialogView.findViewById(R.id.dcy_cancel_bt);
        TextView contentView = (TextView)dialogView.findViewById(R.id.dcy_title);

        final AlertDialog dialog = builder.show();

        contentView.setText("确认退出登录?");

        btn_ok.setText(getString(R.string.ok));
        btn_cancel.setText(getString(R.string.cancel));

        btn_ok.setOnClickListener((v) -> {

            logout();
            dialog.dismiss();
        });

        btn_cancel.setOnClickListener((v) -> {

            dialog.dismiss();
        });

    }


    ////////////// 退出登录可能调到这里 /////////////////////////////////
    int retryCount = 0;
    /**
     * Called when KSClearOldUserInfoTask finishes. It starts the bookshelf fetch, whose result
     * arrives in OnGetBookShelfListSuccess or OnGetBookShelfListFail.
     */
    @Override
    public void OnClearOldUserInfos() {

        showMessage("正在更新书架...");
        KSBookShelfListTask task = new KSBookShelfListTask(this);
        task.setCallback(SettingActivity.this);
        task.execute();
    }
    @Override
    public void OnGetBookShelfListSuccess(List<KSBookBean> bookList) {
        // 更新书架
        for (KSBookBean bookBean : bookList)
        {
            // Each fetched book is saved with its id, title and cover URL. It gets the current
            // time as its timestamp and null, zero or empty values for the remaining constructor
            // arguments.
            KSBookShelfBean bookShelfBean = new KSBookShelfBean(bookBean.book_id, null, 0, System.currentTimeMillis(), bookBean.book_title,"",bookBean.cover_url,0.0F);
            BookShelfDao.getInstance().insertOrUpdate(bookShelfBean);
            showMessage(("正在更新图书[" + bookBean.book_title + "]"));
        }

        ToastMaker.showToastShort("退出登录成功");
        // Clearing the flag marks the online bookshelf as loaded. releaseDialogs then closes the
        // progress messages shown along the chain.
        SettingUtil.setBoolean("IS_NEED_DOWNLOAD_BOOKSHELF_ONLINE", false);
        releaseDialogs();
    }
    @Override
    public void OnGetBookShelfListFail() {
        // Counts failures. The first three failures each start a new fetch. The fourth (retryCount
        // 4 > 3) stops, shows the same success toast and closes the dialogs.
        retryCount += 1;
        if (retryCount > 3)
        {
            ToastMaker.showToastShort("退出登录成功");
            releaseDialogs();
            return;
        }

        // The retry starts immediately, with no delay.
        KSBookShelfListTask task = new KSBookShelfListTask(this);
        task.setCallback(SettingActivity.this);
        task.execute();
    }
    /**
     * Shows a waiting dialog and runs the version task on AsyncTask's thread pool executor, so it
     * does not queue behind tasks on the default serial executor.
     */
    void checkAutoUpdate()
    {
        // The row checks on every tap; the auto-update switch governs only MainActivity's check
        // at start.
        showWaiting();
        KSGetVersionInfoTask task = new KSGetVersionInfoTask(this);
        task.setCallback(this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    ////////////// 版本更新可能调到这里 /////////////////////////////////
    @Override
    public void OnGetNewVersion(String versionName,int versionCode ,String content ,String url)
    {
        // The waiting dialog is closed before the update dialog opens.
        releaseDialogs();
        showNewVersionDialog(versionName,versionCode, content, url);
    }
    @Override
    public void OnNoNewVerson() {

        releaseDialogs();
        ToastMaker.showToastShort("已经是最新版本");
    }
    /**
     * Shows the version name after "V" and the change notes. Upgrade dismisses the dialog and
     * passes the url to DownloadAppUtils to download as renmelio.apk.
     */
    private void showNewVersionDialog(String version,int versionCode, String content , final String url)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = View.inflate(this,R.layout.dialog_custom_new_version, null);
        builder.setView(dialogView);
        builder.setCancelable(true);

        Button btn_ok = (Button)dialogView.findViewById(R.id.dcnv_ok_bt);
        Button btn_cancel = (Button)dialogView.findViewById(R.id.dcnv_cancel_bt);
        TextView titleView = (TextView)dialogView.findViewById(R.id.dcnv_title);
        TextView contentView = (TextView)dialogView.findViewById(R.id.dcnv_content);

        final AlertDialog dialog = builder.show();

        titleView.setText("发现新的版本 V" + version);
        contentView.setText(content);

        btn_ok.setText(getString(R.string.upgrade));
        btn_cancel.setText(getString(R.string.cancel));

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
                DownloadAppUtils.downloadForAutoInstall(SettingActivity.this, url, "renmelio.apk", "看书APP更新中");
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
    }


    ////////////// 导入本地文件 /////////////////////////////////
    @Override
    public void OnKSMakeLocalTxtSuccess(KSBookBean book, List<KSChapterBean> chapterList)
    {
        releaseDialogs();
        // The toast names the book and the number of chapters returned; for example a list of 120
        // gives "导入成功 共120章节".
        ToastMaker.showToastShort(book.book_title + " 导入成功 共" + chapterList.size() + "章节");
    }
    @Override
    public void OnKSMakeLocalTxtFail(String errorMsg)
    {
        releaseDialogs();
        // The task's error message is appended to the failure toast as given.
        ToastMaker.showToastShort("导入失败:" + errorMsg);
    }
}
