/*
 * Shows the user's VIP status and the VIP price plans, and sells a plan through WeChat Pay or
 * Alipay. onCreate registers a receiver for WeChat results. initData then fills the header from
 * stored settings and starts KSGetPriceTask, whose callbacks store the plan list in priceList and
 * the adapter. Tapping a plan sets selectedPrice and opens a popup; choosing a channel starts
 * KSPayVipTask, and OnVipOrderGenSuccess hands the returned order to that channel's SDK. Each
 * success path (Alipay handler, WeChat broadcast, onActivityResult) ends in onPaySuccess, which
 * reruns the login task so OnLoginSuccess can call initData again and redraw the page.
 */
package com.renmelio.ksgb.zwtd.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renmelio.ksgb.zwtd.KSApplication;
import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.adapter.VipPriceAdapter;
import com.renmelio.ksgb.zwtd.enums.KSInfoPageType;
import com.renmelio.ksgb.zwtd.enums.KSLoginType;
import com.renmelio.ksgb.zwtd.enums.KSPayWay;
import com.renmelio.ksgb.reader.model.AlipayOrder;
import com.renmelio.ksgb.reader.model.BaseModel;
import com.renmelio.ksgb.reader.model.CoinPrice;
import com.renmelio.ksgb.reader.model.PriceSummary;
import com.renmelio.ksgb.reader.model.ChapterMeta;
import com.renmelio.ksgb.reader.model.AlipayResult;
import com.renmelio.ksgb.zwtd.tasks.KSGetPriceTask;
import com.renmelio.ksgb.zwtd.tasks.KSLoginAsyncTask;
import com.renmelio.ksgb.zwtd.tasks.KSPayVipTask;
import com.renmelio.ksgb.zwtd.utils.DateUtils;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;
import com.renmelio.ksgb.zwtd.utils.StatusBarUtils;
import com.renmelio.ksgb.zwtd.utils.ToastMaker;
import com.renmelio.ksgb.zwtd.views.CustomToast;
import com.renmelio.ksgb.zwtd.views.KSListView;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Map;

/**
 * Implements the callbacks of the price, login and pay tasks, so every task result in this page
 * arrives back on this activity.
 */
public class VIPActivity extends BaseSwipeActivity implements View.OnClickListener, AdapterView.OnItemClickListener
        ,KSGetPriceTask.KSGetPriceTaskCallback,KSLoginAsyncTask.KSLoginAsyncTaskCallback,KSPayVipTask.KSPayAsynTaskCallback
{
    ImageButton backButton;
    TextView titleText;
    RelativeLayout rightLayout, menuLayout;
    SimpleDraweeView headerImage;
    ImageView logoImage;
    TextView nameText, vipInfoText;

    KSListView priceListView;
    VipPriceAdapter priceAdapter;

    KSGetPriceTask priceTask;
    KSPayVipTask payTask;
    RelativeLayout rootLayout;

    PopupWindow payPopup;
    ImageButton wechatButton, alipayButton;

    IWXAPI wxApi;
    PayTask alipayTask;
    /**
     * Price of the last tapped plan in whole units (cents divided by 100), sent with whichever pay
     * channel is picked next; stays 0 until a plan is tapped.
     */
    float selectedPrice = 0;
    /**
     * Null until the first price callback; onItemClick indexes into whichever list arrived last.
     */
    List<PriceSummary> priceList = null;

    //支付宝支付
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String resultInfo = msg.obj.toString();

            switch (msg.what)
            {
                case 1: // 支付宝
                {
                    // For what 1 the object is the Map returned by payV2, wrapped so its status
                    // field can be read.
                    AlipayResult result = new AlipayResult((Map<String, String>) msg.obj);
                    result.getResult();

                    String resultStatus = result.getResultStatus();

                    // Compared as text with TextUtils.equals, so a missing status is not an error;
                    // it is simply a non-match and shows the failure toast.
                    if (TextUtils.equals(resultStatus, "9000"	)) {
                        onPaySuccess();
                    }else{
                        ToastMaker.showToastShort("支付失败");
                    }

                    break;
                }
                // A message whose what is 4000 is dropped silently, while 9000 is taken as success
                // without any result map being read.
                case 4000:
                    break;
                case 9000:
                    onPaySuccess();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);
        StatusBarUtils.makeStatusBar(this);

        // Registered before any view work; onDestroy unregisters the same receiver, so each
        // creation pairs with one removal.
        registerWxReceiver();

        //初始化视图
        this.initViews();
        //绑定监听事件
        this.bindListeners();
        //初始化数据
        this.initData();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Detaches this activity from the price task and drops the reference before the activity
        // goes away.
        if (priceTask != null) {
            priceTask.cancelCallback();
            priceTask = null;
        }

        this.unregisterReceiver(wxPayReceiver);
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        rootLayout = findViewById(R.id.rl_main);
        priceListView = findViewById(R.id.av_price_lv);
        backButton = findViewById(R.id.nav_back);
        titleText = findViewById(R.id.nav_title);
        nameText = findViewById(R.id.av_name_tv);
        vipInfoText = findViewById(R.id.av_vip_info_tv);
        logoImage = findViewById(R.id.av_vip_logo_iv);
        rightLayout = findViewById(R.id.av_vip_right_rl);
        menuLayout = findViewById(R.id.av_vip_menu_rl);

        backButton.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);
        titleText.setAlpha(1);
        headerImage = findViewById(R.id.av_header_iv);
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(this);
        rightLayout.setOnClickListener(this);
        menuLayout.setOnClickListener(this);
    }
    /**
     * Runs on creation and again after a successful login refresh; each run builds a new adapter
     * and starts a new price task, so the header and list reflect the latest settings.
     */
    @Override
    protected void initData() {
        priceAdapter = new VipPriceAdapter(this);
        priceListView.setAdapter(priceAdapter);
        priceListView.setOnItemClickListener(this);

        String url = SettingUtil.getString("USER_HEADER_IMG_URL");
        headerImage.setImageURI(url);
        nameText.setText(SettingUtil.getString("OAUTH_NICK_NAME"));

        this.titleText.setTextColor(Color.WHITE);
        this.backButton.setImageResource(R.drawable.nav_back_white);

        // Any positive value from isVIP counts as a member and shows the expiry line; zero or
        // negative shows the sign-up texts.
        if (SettingUtil.isVIP() > 0) {
            titleText.setText("我的VIP");
            logoImage.setVisibility(View.VISIBLE);

            try {
                String endTime = SettingUtil.getString("VIP_END_TIME");
                // An empty end time becomes "0" so Long.valueOf does not throw. Any other
                // unparsable value, or a null string, falls into the catch, which blanks the
                // expiry text instead of failing the page.
                if(endTime.equals("")) endTime = "0";
                String endTimeStr = DateUtils.getDateToString(Long.valueOf(endTime));
                vipInfoText.setText("到期时间：" + endTimeStr);
            } catch (Exception e) {
                vipInfoText.setText("");
            }
        } else {
            logoImage.setVisibility(View.GONE);
            nameText.setText("尚未开通VIP");
            titleText.setText("开通VIP");
            vipInfoText.setText("点亮会员标识，享尊贵特权");
        }

        //读取vip信息
        priceTask = new KSGetPriceTask();
        priceTask.setCallback(this);
        priceTask.execute();
    }

    @Override
    public void onClick(View view) {
        // The two pay buttons exist only after the popup has been built once, hence the null
        // checks before their ids are compared.
        if (view.getId() == backButton.getId()) {
            finish();
        } else if (wechatButton != null && view.getId() == wechatButton.getId()) {
            if (payPopup != null) payPopup.dismiss();

            // Uses selectedPrice from the last plan tap; the new task replaces payTask, and its
            // result comes back through OnVipOrderGenSuccess or OnVipOrderGenFail.
            payTask = new KSPayVipTask(KSPayWay.PW_Wechat, selectedPrice);
            payTask.setCallback(this);
            payTask.execute();

            // The event label joins channel and price, for example "wechat 30.0" for a plan stored
            // as 3000.
            MobclickAgent.onEvent(this, "UEMNG_EVENT_RECHARGE_CLICK_PAY", "wechat " + selectedPrice);
            showMessageById(R.string.order_making);
        } else if (alipayButton != null && view.getId() == alipayButton.getId()) {
            if (payPopup != null) payPopup.dismiss();

            payTask = new KSPayVipTask(KSPayWay.PW_Alipay, selectedPrice);
            payTask.setCallback(this);
            payTask.execute();

            MobclickAgent.onEvent(this, "UEMNG_EVENT_RECHARGE_CLICK_PAY", "alipay " + selectedPrice);
            showMessageById(R.string.order_making);
        } else if (view.getId() == rightLayout.getId()) {
            Intent intent = new Intent(this, KSInfoPageActivity.class);
            intent.putExtra("PAGE_TYPE", KSInfoPageType.VIP_RIGHTs);
            this.startActivity(intent);
        } else if (view.getId() == menuLayout.getId()) {
            Intent intent = new Intent(this, KSInfoPageActivity.class);
            intent.putExtra("PAGE_TYPE", KSInfoPageType.VIP_RULES);
            this.startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Clamps an index past the end to the last plan, for example position 3 with three plans
        // becomes 2.
        if (i >= priceList.size()) i = priceList.size() - 1;

        // Prices are stored in hundredths: 3000 becomes 30.0.
        selectedPrice = priceList.get(i).price / 100.0f;
        showPayPopup();
    }

    /**
     * Builds the channel popup lazily on first use and reuses it afterwards, so the pay buttons
     * and their click listeners are wired exactly once.
     */
    void showPayPopup() {
        if (payPopup == null) {
            View contentView = getLayoutInflater().inflate(R.layout.pop_payway, null);
            payPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            payPopup.setAnimationStyle(R.style.AnimationBottomFade);
            payPopup.setFocusable(true);
            payPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            // Restores full window opacity whenever the popup closes, whether by a channel tap or
            // by a tap outside.
            payPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    params.alpha = 1f;
                    getWindow().setAttributes(params);
                }
            });

            ColorDrawable dw = new ColorDrawable(0xB0000000);
            payPopup.setBackgroundDrawable(dw);

            wechatButton = (ImageButton)contentView.findViewById(R.id.pp_wechat_ib);
            alipayButton = (ImageButton)contentView.findViewById(R.id.pp_ali_ib);
            wechatButton.setOnClickListener(this);
            alipayButton.setOnClickListener(this);
        }

        WindowManager.LayoutParams params = getWindow().getAttributes();
        getWindow().setAttributes(params);

        // Full width, pinned to the bottom of the root layout.
        payPopup.showAtLocation(rootLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * For WeChat, the order model is cast to ChapterMeta and its fields are mapped one by one into
     * a PayReq: bookId supplies the app id and also creates and registers the API, name the
     * partner id, author the prepay id, coverUrl the package, intro the nonce, updateTime the
     * timestamp and sourceUrl the signature. A model of another type throws ClassCastException.
     * This activity learns the outcome only through the WXPAY_RESULT receiver or onActivityResult.
     */
    @Override
    public void OnVipOrderGenSuccess(KSPayWay way, BaseModel model) {
        if (way == KSPayWay.PW_Wechat) {
            ChapterMeta order = (ChapterMeta)model;

            wxApi = WXAPIFactory.createWXAPI(KSApplication.getInstance(), order.bookId);
            wxApi.registerApp(order.bookId);
            PayReq request = new PayReq();
            request.appId = order.bookId;
            request.partnerId   = order.name;
            request.prepayId    = order.author;
            request.packageValue= order.coverUrl;
            request.nonceStr    = order.intro;
            request.timeStamp   = ""+ order.updateTime;
            request.sign        = order.sourceUrl;
            wxApi.sendReq(request);
        } else if (way == KSPayWay.PW_Alipay) {
            // payV2 blocks until the user finishes in Alipay, so it runs on a new thread and hands
            // its result map to payHandler as message what 1.
            final AlipayOrder order = (AlipayOrder)model;

            // 必须异步调用
            Runnable payRunnable = new Runnable() {

                @Override
                public void run() {
                    alipayTask = new PayTask(VIPActivity.this);
                    Map<String, String> result = alipayTask.payV2(order.orderInfo, true);

                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = result;
                    payHandler.sendMessage(msg);
                }
            };

            // 必须异步调用
            Thread payThread = new Thread(payRunnable);
            payThread.start();
        }

        // Closes the "making order" message as soon as payment has been launched, not when it
        // completes.
        dismissMessage();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Uses the same codes as the WeChat broadcast: 0 is success, -1 failure, -2 cancel, and
        // any other code does nothing.
        if (resultCode == 0) {
            onPaySuccess();
        } else if (resultCode == -1) {
            ToastMaker.showToastShort("支付失败");
        } else if (resultCode == -2) {
            ToastMaker.showToastShort("取消支付");
        }
    }

    /**
     * Shows a progress message and reruns login to fetch the new membership state. Both
     * OnLoginSuccess and OnLoginFail call releaseDialogs, so the message closes either way.
     */
    private void onPaySuccess() {
        CustomToast.makeText(this, "会员购买成功", 3).show();

        showMessage("会员信息更新中");

        KSLoginAsyncTask task = new KSLoginAsyncTask(KSLoginType.Login);
        task.setCallback(this);
        task.execute();
    }

    /**
     * Clears the "making order" message started in onClick before reporting a network error.
     */
    @Override
    public void OnVipOrderGenFail(KSPayWay way) {
        dismissMessage();
        ToastMaker.showToastShort(R.string.error_net);
    }

    @Override
    public void OnLoginSuccess(KSLoginType loginType) {
        // Reloads the header and prices from the settings the login refresh just updated.
        initData();
        releaseDialogs();
    }

    @Override
    public void OnLoginFail(KSLoginType loginType) {
        releaseDialogs();
    }

    public void registerWxReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("WXPAY_RESULT");
        this.registerReceiver(wxPayReceiver, filter);
    }

    private BroadcastReceiver wxPayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A missing extra defaults to -1, which the switch treats as a failed payment.
            final int stateCode = intent.getIntExtra("TAG_WXPAY_STATE", -1);//根据key值取value

            String action = intent.getAction();
            if (action.equals("WXPAY_RESULT") )
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Codes other than 0, -1 and -2 are ignored.
                        switch (stateCode) {
                            case 0:				// 支付成功
                                onPaySuccess();
                                break;
                            case -1:			// 支付失败
                                ToastMaker.showToastShort("支付失败");
                                break;
                            case -2:			// 取消支付
                                ToastMaker.showToastShort("支付取消");
                                break;
                        }
                    }
                });
            }
        }
    };

    @Override
    public void OnGetPriceCache(List<CoinPrice> coinPriceList, List<PriceSummary> priceList) {
        this.priceList = priceList;

        if (priceAdapter != null)
            priceAdapter.setPrices(priceList);
    }
    @Override
    public void OnGetPrice(List<CoinPrice> coinPriceList, List<PriceSummary> priceList) {
        this.priceList = priceList;
        if (priceAdapter != null)
            priceAdapter.setPrices(priceList);
    }
    /**
     * On failure the previous list, or null if none has arrived, stays in place.
     */
    @Override
    public void OnGetPriceFail() {

    }
}
