/*
 * Shows how many friends the user has invited and lets them share an invite link. On opening, a
 * cached count is shown at once, then a background task fetches the current count and replaces
 * both the label and the cache. The share button starts a second task that fetches an invite code;
 * when it replies, the code and the stored user id are built into a link and opened in a share
 * panel. Both tasks report back through the callback methods this activity implements.
 */
package com.renmelio.ksgb.zwtd.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.tasks.KSGetInviteCodeTask;
import com.renmelio.ksgb.zwtd.tasks.KSGetInviteCountTask;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;
import com.renmelio.ksgb.zwtd.utils.StatusBarUtils;
import com.renmelio.ksgb.zwtd.utils.ToastMaker;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

/**
 * Implementing both task callback interfaces makes the activity the single receiver of the count
 * and code results and their errors.
 */
public class InviteFriendsActivity extends BaseSwipeActivity implements View.OnClickListener, KSGetInviteCodeTask.KSGetInviteCodeTaskCallback, KSGetInviteCountTask.KSGetInviteCountTaskCallback {
    ImageButton backButton;
    TextView titleView;
    TextView inviteCountView;
    TextView bindInfoView;
    Button shareButton;
    KSGetInviteCountTask inviteCountTask;
    KSGetInviteCodeTask inviteCodeTask;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);
        StatusBarUtils.makeStatusBar(this);
        initViews();
        bindListeners();
        initData();
    }

    @Override
    protected void initViews() {
        titleView = (TextView) findViewById(R.id.nav_title);
        backButton = (ImageButton) findViewById(R.id.nav_back);
        backButton.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        inviteCountView = (TextView) findViewById(R.id.aif_bind_count_tv);
        bindInfoView = (TextView) findViewById(R.id.aif_bind_info_tv);
        shareButton = (Button) findViewById(R.id.aif_share_bt);
    }

    @Override
    protected void bindListeners() {
        bindInfoView.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        titleView.setText("邀请有礼");
        // The count shown first comes from settings and defaults to 0 when nothing is stored, so
        // on a first launch the label reads 0 until OnGetInviteCount replaces it.
        int count = SettingUtil.getInt("STR_INVITE_COUNT_CACHE",0);
        inviteCountView.setText("已经邀请 "+count+" 人加入看书");
        // The callback is set before the task starts so its result is not delivered with no
        // receiver; the thread pool executor lets this task run alongside a code task.
        inviteCountTask = new KSGetInviteCountTask(this);
        inviteCountTask.setCallback(this);
        inviteCountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == bindInfoView.getId()) {
            startActivity(new Intent(this, InviteFriendsInfoActivity.class));
        } else if(v.getId() == shareButton.getId()) {
            // A new task is made on every click because an AsyncTask instance can be executed only
            // once; repeated clicks start separate requests, and each one that succeeds opens its
            // own share panel.
            inviteCodeTask = new KSGetInviteCodeTask(this);
            inviteCodeTask.setCallback(this);
            inviteCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if(v.getId() == backButton.getId()) {
            finish();
        }
    }

    @Override
    public void OnGetInviteCount(int count) {
        inviteCountView.setText("已经邀请 "+count+" 人加入看书");
        SettingUtil.setInt("STR_INVITE_COUNT_CACHE",count);
    }

    @Override
    public void OnGetInviteCode(String inviteCode) {
        // The share link combines the stored "USER_ID" with the code just received; for example,
        // user id 7 and code ab12 give a link ending in user_id=7&verify_code=ab12.
        String url = "http://wap.books.example/active/invite?user_id="+ SettingUtil.getString("USER_ID")+"&verify_code="+inviteCode;
        UMWeb web = new UMWeb(url);
        web.setTitle("我送你500书币，一起看小说");
        // The app's launcher icon is decoded from resources and used as the share thumbnail,
        // scaled and compressed as PNG.
        UMImage image = new UMImage(InviteFriendsActivity.this, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));//资源文件
        image.compressStyle = UMImage.CompressStyle.SCALE;//大小压缩
        image.compressFormat = Bitmap.CompressFormat.PNG;//压缩格式设置
        web.setThumb(image);
        web.setDescription("再不领就没有了！");
        // The panel offers seven share targets, and the listener turns success, error and cancel
        // into short toasts; starting a share shows nothing.
        new ShareAction(InviteFriendsActivity.this)
                .withMedia(web)
                .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA, SHARE_MEDIA.SMS, SHARE_MEDIA.EMAIL)
                .setCallback(new UMShareListener() {
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {

                    }

                    @Override
                    public void onResult(SHARE_MEDIA share_media) {
                        ToastMaker.showToastShort(getString(R.string.share_success));
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                        ToastMaker.showToastShort(getString(R.string.share_fail));
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media) {
                        ToastMaker.showToastShort(getString(R.string.share_cancel));
                    }
                }).open();
    }

    @Override
    public void OnGetInviteCountError() {

    }

    @Override
    public void OnGetInviteCodeError() {
        ToastMaker.showToastLong(R.string.error_net);
    }
}
