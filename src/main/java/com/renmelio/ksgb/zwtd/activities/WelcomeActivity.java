/*
 * Launch screen that either shows a splash ad or waits 1.5 s, then opens MainActivity. The canJump
 * flag makes the jump wait for the activity to be in the foreground. jumpToMain only starts
 * MainActivity when the flag is already true; otherwise it sets the flag. onPause clears the flag,
 * and onResume jumps if a request arrived meanwhile. jumpToMain is called from the close text, the
 * ad's dismiss and fail callbacks, and jumpHandler message 1. A CountDownTimer shows the seconds
 * left on the close text once the ad appears.
 */
package com.renmelio.ksgb.zwtd.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renmelio.ksgb.zwtd.KSApplication;
import com.renmelio.ksgb.zwtd.MainActivity;
import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;
import com.renmelio.ksgb.zwtd.utils.StatusBarUtils;
import com.zhaocai.ad.sdk.AdConfiguration;
import com.zhaocai.ad.sdk.ZhaoCaiSplash;
import com.zhaocai.ad.sdk.ZhaoCaiSplashListener;

public class WelcomeActivity extends BaseActivity {

    private static final String TAG = "WelcomeActivity";

    private ViewGroup adContainer;
    private FrameLayout adFrame;

    private RelativeLayout renmelioAdLayout;
    private ImageView adLogo;
    private TextView closeText;

    /**
     * Passed to the splash constructor and also used as the close-text countdown length.
     */
    final long delayMillis = 5 * 1000; // 默认倒计时时间5s
    /**
     * After the first onResume, one jumpToMain call launches the main screen. If the call comes
     * while paused, it only sets the flag, and the next onResume performs the jump.
     */
    public boolean canJump = false;
    private CountDownTimer mCountDownTimer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_welcome);
        StatusBarUtils.makeStatusBar(this, false);

        adContainer = findViewById(R.id.ad_container);
        adFrame = findViewById(R.id.ad_fl);
        renmelioAdLayout = findViewById(R.id.ad_renmelio);
        closeText = findViewById(R.id.close);
        adLogo = findViewById(R.id.ad_logo_iv);

        // Lets the user skip the ad through the same guarded jump.
        closeText.setOnClickListener(v -> jumpToMain());

        //判断是否第一次启动应用程序
        if ("101".equals("2000") && SettingUtil.isShowFirstAlert()) {
            new MaterialDialog.Builder(this)
                    .cancelable(false)
                    .title("应用提示")
                    .content("欢迎使用看书客户端，本客户端使用完全免费，但使用过程中会产生相应的数据流量，数据流量资费请询问当地运营商。\n\n" +
                            "为了保证您的正常使用，客户端需要使用以下权限:\n" +
                            "\n1. 粗略的位置信息" +
                            "\n2. 读取与修改您的SD卡内容" +
                            "\n3. 访问您的网络权限" +
                            "\n4. 获取您的手机状态" + "\n")
                    .positiveText("确认")
                    .negativeText("取消")
                    .checkBoxPrompt("不再提醒", true, new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                        }
                    })
                    .onAny((dialog, which) -> {
                        if (which == DialogAction.POSITIVE) {
                            if (dialog.isPromptCheckBoxChecked()) {
                                SettingUtil.setFirstAlert(false);
                            }
                            //初始化信息
                            KSApplication.getInstance().initSession();
                            new Handler().postDelayed(() -> jumpHandler.sendEmptyMessage(1), 1500);
                        } else if (which == DialogAction.NEGATIVE) {
                            finish();
                        }
                    })
                    .show();
        } else {
            // 走赵彩广告
            if (SettingUtil.isShowAD()) {
                // The ad path clears the frame background before loading.
                adFrame.setBackgroundResource(R.color.transparent);
                loadZhaoCaiAd();
            } else {
                // Without an ad, waits 1.5 s and sends message 1; by then onResume has normally
                // set canJump, so this single call launches the main screen.
                new Handler().postDelayed(() -> {
                    jumpHandler.sendEmptyMessage(1);
                }, 1500);
            }
        }
    }

    // 加载赵彩广告
    private void loadZhaoCaiAd() {
        AdConfiguration configuration = new AdConfiguration.Builder()
                .setCodeId("YOUR_ZHAOCAI_CODE_ID")
                .build();

        ZhaoCaiSplash zhaoCaiSplash = new ZhaoCaiSplash(adContainer, configuration, delayMillis);

        zhaoCaiSplash.addListener(new ZhaoCaiSplashListener() {
            @Override
            public void onDismissed() {
                jumpToMain();
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                jumpToMain();
            }

            @Override
            public void onAdShown() {
                // Once the ad is visible, shows the logo, hides the app's own ad layout and starts
                // the close countdown.
                adLogo.setVisibility(View.VISIBLE);
                renmelioAdLayout.setVisibility(View.GONE);
                // 开始5秒倒计时
                startCountDown();
            }

            @Override
            public void onAdClick() {
            }
        });

        zhaoCaiSplash.loadAd();
    }

    //跳转到主页面
    private void jumpToMain() {
        // Example: the ad is clicked and the app is paused, so canJump becomes false. The ad is
        // then dismissed, and this call only sets the flag. On return, onResume sees true and
        // calls back here, which now launches.
        if (canJump) {
            startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
            finish();
        } else {
            canJump = true;
        }

    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void bindListeners() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag makes any jump request while the page is hidden be deferred instead of
        // opening the main screen in the background.
        canJump = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A request that came during pause left canJump true, so it is carried out now. The flag
        // is then set for later requests.
        if (canJump) {
            jumpToMain();
        }
        canJump = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so its ticks no longer update this page's views.
        cancelCountDown();
    }

    private void startCountDown() {
        // Cancels any running timer first so only one countdown updates the text.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }

        mCountDownTimer = new CountDownTimer(delayMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates: 3400 ms left shows "点击关闭 3"; below 1000 ms it gives
                // 0 and hides the text.
                updateCountDown(millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                // -1 hides the close text when the countdown ends.
                updateCountDown(-1);
            }
        };
        mCountDownTimer.start();
    }

    private void updateCountDown(long second) {
        // Only positive seconds are shown; zero or less hides the text but keeps its space in the
        // layout.
        if (second > 0) {
            closeText.setText("点击关闭 " + second);
            closeText.setVisibility(View.VISIBLE);
        } else {
            closeText.setVisibility(View.INVISIBLE);
        }
    }

    private void cancelCountDown() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    /**
     * Delays the jump through a message so it runs on the thread that owns this Handler; only what
     * 1 is acted on.
     */
    private Handler jumpHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    jumpToMain();
                    break;
            }
        }
    };

}
