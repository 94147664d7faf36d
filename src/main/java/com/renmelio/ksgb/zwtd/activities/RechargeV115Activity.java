/*
 * Shows a coin recharge screen, either full screen or, on Lollipop and later when the intent asks
 * for it, as a dialog pinned to the bottom, with a grid of prices and a WeChat/Alipay choice
 * stored in SettingUtil under PAY_WAY (0 for WeChat, 1 for Alipay). initData loads prices through
 * KSGetPriceTask, whose callbacks fill the grid adapter. The buy button reads the adapter's
 * selected index, turns that price into a float amount and starts KSPayAsynTask for the checked
 * method. A generated order goes to the WeChat SDK, which answers with a WXPAY_RESULT broadcast,
 * or to Alipay's PayTask on a worker thread, which answers through the handler. Both success paths
 * end in onPaySuccess, which fetches the balance and closes the screen when TAG_AUTO_FINISH was
 * set.
 */
package com.renmelio.ksgb.zwtd.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.renmelio.ksgb.zwtd.KSApplication;
import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.adapter.CoinPriceAdapter;
import com.renmelio.ksgb.zwtd.enums.KSPayWay;
import com.renmelio.ksgb.reader.model.AlipayOrder;
import com.renmelio.ksgb.reader.model.AlipayResult;
import com.renmelio.ksgb.reader.model.BaseModel;
import com.renmelio.ksgb.reader.model.ChapterMeta;
import com.renmelio.ksgb.reader.model.CoinPrice;
import com.renmelio.ksgb.reader.model.PriceSummary;
import com.renmelio.ksgb.zwtd.tasks.KSGetAccountBalanceTask;
import com.renmelio.ksgb.zwtd.tasks.KSGetPriceTask;
import com.renmelio.ksgb.zwtd.tasks.KSPayAsynTask;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;
import com.renmelio.ksgb.zwtd.utils.StatusBarUtils;
import com.renmelio.ksgb.zwtd.utils.ToastMaker;
import com.renmelio.ksgb.zwtd.views.CustomToast;
import com.renmelio.ksgb.zwtd.views.KSGridView;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Map;

/**
 * 描述:充值页面
 */
public class RechargeV115Activity extends BaseSwipeActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, KSGetAccountBalanceTask.KSGetAccountBalanceTaskCallback,
        KSGetPriceTask.KSGetPriceTaskCallback, KSPayAsynTask.KSPayAsynTaskCallback {

    LinearLayout mainLayout;
    ImageButton backButton;
    TextView titleView;
    LinearLayout qqLayout;
    RelativeLayout wechatLayout;
    RelativeLayout alipayLayout;

    CheckBox wechatCheck;
    CheckBox alipayCheck;

    KSGridView priceGrid;

    Button buyButton;

    CoinPriceAdapter adapter;

    KSGetPriceTask priceTask;
    KSPayAsynTask payAsyncTask;
    KSGetAccountBalanceTask balanceTask;

    List<CoinPrice> prices;

    IWXAPI wxApi;

    PayTask alipayTask;

    /**
     * Pay method read from PAY_WAY in initData, where only 0 (WeChat) and 1 (Alipay) change the
     * check boxes. The buy path reads alipayCheck instead of this field.
     */
    int payWay = 0;

    /**
     * Amount of the last order, set on buy as the stored price divided by 100 (600 gives 6.0). It
     * is also sent with the analytics events.
     */
    float amount = 0;

    /**
     * From TAG_AUTO_FINISH. When true, either balance callback after a payment closes the
     * activity.
     */
    boolean autoFinish = false;

    /**
     * True only when the intent asks for it and the device runs Lollipop or later. It selects the
     * layout and theme and caps the price list at six.
     */
    boolean popStyle = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        popStyle = getIntent().getBooleanExtra("TAG_IS_POP_STYLE", false);

        // Below Lollipop the dialog style is dropped, so the full-screen layout is used whatever
        // the intent says.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) popStyle = false;

        // The dialog theme and the swipe flag are set before super.onCreate and setContentView,
        // because a theme must be in place before the window content is created.
        if(popStyle) {
            swipeBackEnabled = false;
            this.setTheme(R.style.NoBackGroundDialog);
        }

        super.onCreate(savedInstanceState);

        if(popStyle) {
            this.setContentView(R.layout.activity_recharge_v115_pop);
            // Full width, content height and bottom gravity make the dialog window sit like a
            // sheet along the bottom edge.
            Window window = this.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
            window.setAttributes(params);
        }
        else {
            this.setContentView(R.layout.activity_recharge_v115);
            StatusBarUtils.makeStatusBar(this);
        }


        // Paired with unregisterReceiver in onDestroy. The receiver stays registered for the whole
        // life of the activity, so WeChat results arrive even while it is in the background.
        registerPayReceiver();

        autoFinish = this.getIntent().getBooleanExtra("TAG_AUTO_FINISH", false);

        initViews();
        bindListeners();
        initData();

        MobclickAgent.onEvent(this, "UEMNG_EVENT_RECHARGE_OPEN");
    }

    @Override
    protected void onDestroy(){
        // Callbacks are detached so that a task finishing after destruction does not touch
        // released views or start more work.
        this.unregisterReceiver(payResultReceiver);

        if(payAsyncTask != null) {
            payAsyncTask.setCallback(null);
            payAsyncTask = null;
        }

        if(priceTask != null) {
            priceTask.cancelCallback();
            priceTask = null;
        }

        if(balanceTask != null) {
            balanceTask.setCallback(null);
            balanceTask = null;
        }

        super.onDestroy();
    }

    @Override
    protected void initViews() {
        backButton = (ImageButton)findViewById(R.id.nav_back);
        titleView = (TextView)findViewById(R.id.nav_title);
        mainLayout = (LinearLayout)findViewById(R.id.arv115_main_ll);

        wechatCheck = (CheckBox)findViewById(R.id.arv115_wx_ck);
        alipayCheck = (CheckBox)findViewById(R.id.arv115_ali_ck);
        priceGrid = (KSGridView)findViewById(R.id.arv115_gv);
        buyButton = (Button)findViewById(R.id.arv115_buy_bt);
        wechatLayout = (RelativeLayout)findViewById(R.id.arv115_wx_rl);
        alipayLayout = (RelativeLayout)findViewById(R.id.arv115_ali_rl);
        qqLayout = (LinearLayout)findViewById(R.id.arv115_qq_ll);

        // The shared navigation bar views are made visible here.
        backButton.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(this);
        wechatLayout.setOnClickListener(this);
        alipayLayout.setOnClickListener(this);
        qqLayout.setOnClickListener(this);
        buyButton.setOnClickListener(this);
        wechatCheck.setOnCheckedChangeListener(this);
        alipayCheck.setOnCheckedChangeListener(this);
    }

    @Override
    protected void initData() {
        payWay = SettingUtil.getInt("PAY_WAY", 0);

        titleView.setText(R.string.recharge);

        adapter = new CoinPriceAdapter(this);
        priceGrid.setAdapter(adapter);

        // The checked box is also disabled so a tap cannot uncheck it, which makes the two boxes
        // behave as a radio pair.
        if(payWay == 0) {
            wechatCheck.setChecked(true);
            wechatCheck.setEnabled(false);
            alipayCheck.setEnabled(true);
            alipayCheck.setChecked(false);
        }
        else if(payWay == 1) {
            wechatCheck.setChecked(false);
            alipayCheck.setChecked(true);
            wechatCheck.setEnabled(true);
            alipayCheck.setEnabled(false);
        }

        // Either price callback replaces the list, so a cached result can show first and be
        // overwritten by a fresh one.
        priceTask = new KSGetPriceTask();
        priceTask.setCallback(this);
        priceTask.execute();
    }

    @Override
    public void onClick(View v) {
        // Clicks within 600 ms of the previous one are ignored. lastClickTime is shared with every
        // branch, including back.
        long time = System.currentTimeMillis();
        if((time - lastClickTime) < 600) return;

        lastClickTime = time;

        if(v.getId() == backButton.getId()) {
            this.finish();
        }
        else if(v.getId() == wechatCheck.getId() || v.getId() == wechatLayout.getId()) {
            wechatCheck.setChecked(true);
            alipayCheck.setChecked(false);

            wechatCheck.setEnabled(false);
            alipayCheck.setEnabled(true);

            SettingUtil.setInt("PAY_WAY", 0);
        }
        else if(v.getId() == alipayCheck.getId() || v.getId() == alipayLayout.getId()) {
            wechatCheck.setChecked(false);
            alipayCheck.setChecked(true);

            wechatCheck.setEnabled(true);
            alipayCheck.setEnabled(false);

            SettingUtil.setInt("PAY_WAY", 1);
        }
        else if(v.getId() == buyButton.getId()) {
            // prices stays null until a price callback arrives, so pressing buy before then does
            // nothing.
            if(prices == null) return;

            // selectedIndex points into the list as given to the adapter, which in pop style is
            // the list trimmed to six entries.
            int index = adapter.selectedIndex;
            amount = prices.get(index).price / 100.0F;
            // The method is taken from the check box state, not from the payWay field.
            if(alipayCheck.isChecked()) {
                payAsyncTask = new KSPayAsynTask(this, KSPayWay.PW_Alipay, amount);
                payAsyncTask.setCallback(this);
                payAsyncTask.execute();

                MobclickAgent.onEvent(this, "UEMNG_EVENT_RECHARGE_CLICK_PAY", "alipay " + amount);

                // The progress message is removed in OnOrderGenSuccess or OnOrderGenFail.
                showMessageById(R.string.order_making);
            }
            else {
                payAsyncTask = new KSPayAsynTask(this, KSPayWay.PW_Wechat, amount);
                payAsyncTask.setCallback(this);
                payAsyncTask.execute();

                MobclickAgent.onEvent(this, "UEMNG_EVENT_RECHARGE_CLICK_PAY", "wechat " + amount);

                showMessageById(R.string.order_making);
            }
        }
        else if(v.getId() == qqLayout.getId()) {
            openQQ();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean value) {
        // Keeps exactly one box checked. Each setChecked on the other box fires this listener
        // again for that box. For example, checking WeChat sets Alipay to false, which enters the
        // Alipay-false branch and sets WeChat true again; WeChat is already true, so no further
        // event fires and both passes store PAY_WAY 0.
        if(button.getId() == wechatCheck.getId()) {
            if(value) {
                alipayCheck.setChecked(false);
                alipayCheck.setEnabled(true);
                wechatCheck.setEnabled(false);

                SettingUtil.setInt("PAY_WAY", 0);
            }
            else {
                alipayCheck.setChecked(true);
                alipayCheck.setEnabled(false);
                wechatCheck.setEnabled(true);

                SettingUtil.setInt("PAY_WAY", 1);
            }
        }
        else if(button.getId() == alipayCheck.getId()) {
            if(value) {
                wechatCheck.setChecked(false);
                wechatCheck.setEnabled(true);
                alipayCheck.setEnabled(false);

                SettingUtil.setInt("PAY_WAY", 1);
            }
            else {
                wechatCheck.setChecked(true);
                wechatCheck.setEnabled(false);
                alipayCheck.setEnabled(true);

                SettingUtil.setInt("PAY_WAY", 0);
            }
        }
    }

    @Override
    public void OnOrderGenSuccess(KSPayWay payWay, BaseModel model) {
        // The order model is read as a ChapterMeta whose fields carry the WeChat request. bookId
        // serves as the app id for creating and registering the API and as the request's appId.
        // The payment result comes back through the WXPAY_RESULT broadcast.
        if(payWay == KSPayWay.PW_Wechat) {
            final ChapterMeta wxParams = (ChapterMeta)model;
            wxApi = WXAPIFactory.createWXAPI(KSApplication.getInstance(), wxParams.bookId);
            wxApi.registerApp(wxParams.bookId);

            PayReq req = new PayReq();
            req.appId = wxParams.bookId;
            req.partnerId = wxParams.name;
            req.prepayId = wxParams.author;
            req.packageValue = wxParams.coverUrl;
            req.nonceStr = wxParams.intro;
            req.timeStamp = "" + wxParams.updateTime;
            req.sign = wxParams.sourceUrl;
            wxApi.sendReq(req);
        }
        else if(payWay == KSPayWay.PW_Alipay) {
            final AlipayOrder order = (AlipayOrder)model;

            // payV2 blocks until the Alipay flow ends, so it runs on its own thread. Its result
            // map is handed back to the main thread through the handler.
            Runnable payRunnable = new Runnable() {

                @Override
                public void run() {
                    alipayTask = new PayTask(RechargeV115Activity.this);

                    Map alipayResult = alipayTask.payV2(order.orderInfo, true);

                    Message msg = new Message();
                    msg.what = SDK_PAY_FLAG;
                    msg.obj = alipayResult;
                    handler.sendMessage(msg);
                }
            };

            new Thread(payRunnable).start();
        }

        // Runs right after the payment is dispatched, before any payment result, on both paths.
        dismissMessage();
    }

    @Override
    public void OnOrderGenFail(KSPayWay payWay) {
        // No retry is made. The user must press buy again.
        dismissMessage();

        ToastMaker.showToastShort(R.string.error_net);
    }

    private static final int SDK_PAY_FLAG = 1;

    /**
     * Created during construction on the main thread, so its messages are handled there and may
     * update views.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            msg.obj.toString();

            switch (msg.what) {
                case SDK_PAY_FLAG:
                {
                    AlipayResult payResult = new AlipayResult((Map) msg.obj);

                    payResult.getMemo();
                    // Any status other than the success code shows a short toast and leaves the
                    // balance untouched.
                    String resultStatus = payResult.getResultStatus();

                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        onPaySuccess();
                    } else {
                        ToastMaker.showToastShort("");
                    }
                }
                break;

                case 9000: {
                    MobclickAgent.onEvent(RechargeV115Activity.this, "UMENG_EVENT_RECHARGE_SUCCESS", "alipay " + amount);
                    onPaySuccess();
                }
                break;

                default:
                    break;
            }
        }
    };

    /**
     * Called from the Alipay handler and the WeChat receiver. It shows a toast and starts a
     * balance fetch whose callbacks decide whether to finish.
     */
    private void onPaySuccess() {
        CustomToast.makeText(this, "", 3).show();

        balanceTask = new KSGetAccountBalanceTask();
        balanceTask.setCallback(this);
        balanceTask.execute();
    }

    private BroadcastReceiver payResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as -1 and falls into the -1 branch. Values other than 0, -1
            // and -2 are ignored.
            final int state = intent.getIntExtra("TAG_WXPAY_STATE", -1);

            if(intent.getAction().equals("WXPAY_RESULT")) {
                // The result handling is posted to the UI thread. Since a receiver registered
                // without a handler already runs on the main thread, the runnable executes at
                // once.
                RechargeV115Activity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(state == 0) {
                            onPaySuccess();
                        }
                        else if(state == -1) {
                            ToastMaker.showToastShort("");
                        }
                        else if(state == -2) {
                            ToastMaker.showToastShort("");
                        }
                    }
                });
            }
        }
    };

    public void registerPayReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("WXPAY_RESULT");
        this.registerReceiver(payResultReceiver, filter);
    }

    @Override
    public void OnGetAccountBalanceSuccess(int balance) {
        // The balance value is not used here. The activity closes on success or failure alike when
        // autoFinish is set.
        if(autoFinish) this.finish();
    }

    @Override
    public void OnGetAccountBalanceFail() {
        if(autoFinish) this.finish();
    }

    @Override
    public void OnGetPrice(List<CoinPrice> prices, List<PriceSummary> summaries) {
        this.prices = prices;

        // The pop layout shows at most six prices. subList is a view over the list passed in, so
        // the first six entries are kept.
        if(popStyle && this.prices.size() > 6) {
            this.prices = this.prices.subList(0, 6);
        }

        adapter.setCoins(this.prices);
    }

    /**
     * A failure leaves prices as it was, which is null if nothing loaded yet, and buy then stays
     * inert.
     */
    @Override
    public void OnGetPriceFail() {

    }

    @Override
    public void OnGetPriceCache(List<CoinPrice> prices, List<PriceSummary> summaries) {
        // Cached prices are handled the same way as fresh ones, including the six-item cap.
        this.prices = prices;

        if(popStyle && this.prices.size() > 6) {
            this.prices = this.prices.subList(0, 6);
        }

        adapter.setCoins(this.prices);
    }
}
