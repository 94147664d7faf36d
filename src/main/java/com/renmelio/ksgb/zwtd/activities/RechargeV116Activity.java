/*
 * Shows a recharge screen with the user's avatar, name and coin balance above a list of prices.
 * Tapping a price stores its amount and opens a bottom popup for choosing WeChat or Alipay. The
 * chosen popup button starts KSPayAsynTask, and the resulting order goes to the WeChat SDK, which
 * answers with a WXPAY_RESULT broadcast, or to Alipay's PayTask on a worker thread, which answers
 * through the handler. Success on either path runs onPaySuccess, which fetches the balance again
 * and writes it into goldView, as onStart also does each time the screen becomes visible.
 */
package com.renmelio.ksgb.zwtd.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renmelio.ksgb.zwtd.KSApplication;
import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.adapter.RechargeListAdapter;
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
import com.renmelio.ksgb.zwtd.views.KSListView;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Map;

public class RechargeV116Activity extends BaseSwipeActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, KSGetAccountBalanceTask.KSGetAccountBalanceTaskCallback,
        KSGetPriceTask.KSGetPriceTaskCallback, KSPayAsynTask.KSPayAsynTaskCallback {

    ImageButton backButton;

    TextView titleView;

    SimpleDraweeView avatarView;

    TextView usernameView;

    TextView goldView;

    ListView listView;

    LinearLayout mainLayout;

    RechargeListAdapter adapter;

    RelativeLayout qqLayout;

    List<CoinPrice> prices;

    /**
     * Built on the first price tap and reused for later ones.
     */
    PopupWindow payWayPopup;

    /**
     * Null until the popup is built, which is why onClick tests these buttons for null before
     * comparing ids.
     */
    ImageButton wechatButton;

    ImageButton alipayButton;

    KSGetPriceTask priceTask;
    KSPayAsynTask payAsyncTask;
    KSGetAccountBalanceTask balanceTask;

    IWXAPI wxApi;

    PayTask alipayTask;

    /**
     * Set in onItemClick from the tapped price and used by both pay buttons and the analytics
     * events.
     */
    float amount = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Unlike the grid variant, there is no dialog style here, so the theme is left as
        // declared.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_recharge);

        StatusBarUtils.makeStatusBar(this);

        // Paired with unregisterReceiver in onDestroy, so WeChat results are received while the
        // activity exists.
        registerPayReceiver();

        initViews();
        bindListeners();
        initData();

        MobclickAgent.onEvent(this, "UEMNG_EVENT_RECHARGE_OPEN");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The balance is fetched on every start, so returning from a payment app refreshes
        // goldView as well as a payment success does.
        balanceTask = new KSGetAccountBalanceTask();
        balanceTask.setCallback(this);
        balanceTask.execute();
    }

    @Override
    protected void onDestroy(){
        // Detaches the price and pay task callbacks so their late results do not reach a destroyed
        // activity.
        this.unregisterReceiver(payResultReceiver);

        if(priceTask != null) {
            priceTask.cancelCallback();
            priceTask = null;
        }

        if(payAsyncTask != null) {
            payAsyncTask.setCallback(null);
            payAsyncTask = null;
        }

        super.onDestroy();
    }

    @Override
    protected void initViews() {
        qqLayout = (RelativeLayout)findViewById(R.id.ar_qq_rl);
        avatarView = (SimpleDraweeView)findViewById(R.id.ar_user_iv);
        backButton = (ImageButton)findViewById(R.id.nav_back);
        usernameView = (TextView)findViewById(R.id.ar_username_tv);
        goldView = (TextView)findViewById(R.id.ar_gold_tv);
        // The view is found as a KSListView and kept through the plain ListView type, which is all
        // the adapter and click wiring need.
        listView = (KSListView)findViewById(R.id.ar_lv);
        titleView = (TextView)findViewById(R.id.nav_title);
        mainLayout = (LinearLayout)findViewById(R.id.ar_main_ll);

        backButton.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(this);
        qqLayout.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // A non-empty login platform selects the stored header image and nickname. Otherwise the
        // user name and the default avatar drawable are shown.
        String platform = SettingUtil.getString("OAUTH_LOING_PLATFORM");

        if(platform != null && !platform.equals("")) {
            String imgUrl = SettingUtil.getString("USER_HEADER_IMG_URL");
            avatarView.setImageURI(imgUrl);
            usernameView.setText(SettingUtil.getString("OAUTH_NICK_NAME"));
        }
        else {
            usernameView.setText(SettingUtil.getString("USER_NAME"));
            avatarView.setImageResource(R.drawable.user_header_default);
        }

        // Shows the locally stored balance until the balance task started in onStart returns a
        // fresh value.
        goldView.setText(SettingUtil.getAccountBalance()+"");

        titleView.setText(R.string.recharge);

        adapter = new RechargeListAdapter(this);
        listView.setAdapter(adapter);
        // Price taps go to onItemClick, which opens the pay-way popup.
        listView.setOnItemClickListener(this);

        priceTask = new KSGetPriceTask();
        priceTask.setCallback(this);
        priceTask.execute();
    }

    @Override
    public void onClick(View v) {
        // Clicks within 600 ms of the previous one are ignored, the popup buttons included.
        long time = System.currentTimeMillis();
        if((time - lastClickTime) < 600) return;

        lastClickTime = time;

        if(v.getId() == backButton.getId()) {
            this.finish();
        }
        else if(v.getId() == qqLayout.getId()) {
            openQQ();
        }
        else if(wechatButton != null && v.getId() == wechatButton.getId()) {
            // Dismissing first runs the dismiss listener, which restores the window alpha before
            // the order request starts.
            if(payWayPopup != null) {
                payWayPopup.dismiss();
            }

            payAsyncTask = new KSPayAsynTask(this, KSPayWay.PW_Wechat, amount);
            payAsyncTask.setCallback(this);
            payAsyncTask.execute();

            MobclickAgent.onEvent(this, "UEMNG_EVENT_RECHARGE_CLICK_PAY", "wechat " + amount);

            // The progress message is removed by OnOrderGenSuccess or OnOrderGenFail.
            showMessageById(R.string.order_making);
        }
        else if(alipayButton != null && v.getId() == alipayButton.getId()) {
            if(payWayPopup != null) {
                payWayPopup.dismiss();
            }

            payAsyncTask = new KSPayAsynTask(this, KSPayWay.PW_Alipay, amount);
            payAsyncTask.setCallback(this);
            payAsyncTask.execute();

            MobclickAgent.onEvent(this, "UEMNG_EVENT_RECHARGE_CLICK_PAY", "alipay " + amount);

            showMessageById(R.string.order_making);
        }
    }



    /**
     * A null price list and any exception thrown while reading the tapped entry both end in the
     * same network error toast, and no popup opens.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try{
            if(prices == null){
                ToastMaker.showToastShort(R.string.error_net);
                return;
            }
            amount = prices.get(position).price / 100;
            showPayWayPopup();
        }catch (Exception e){
            ToastMaker.showToastShort(R.string.error_net);
        }

    }

    /**
     * Builds the popup once, with full width and content height, wires the two pay buttons to
     * onClick, then shows it at the bottom of the window.
     */
    void showPayWayPopup() {
        if(payWayPopup == null) {
            View popupView = getLayoutInflater().inflate(R.layout.pop_payway, null);

            // The last argument makes the popup focusable, so it takes key input such as back.
            payWayPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            payWayPopup.setAnimationStyle(R.style.AnimationBottomFade);
            payWayPopup.setFocusable(true);
            payWayPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            payWayPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss()
                {
                    // Restores full window opacity whenever the popup closes, whether by a pay
                    // button or by touching outside it.
                    WindowManager.LayoutParams lp=getWindow().getAttributes();
                    lp.alpha = 1.0f;
                    getWindow().setAttributes(lp);
                }
            });

            ColorDrawable dw = new ColorDrawable(0xb0000000);
            // Setting a background drawable lets touches outside a focusable popup dismiss it.
            payWayPopup.setBackgroundDrawable(dw);

            wechatButton = (ImageButton)popupView.findViewById(R.id.pp_wechat_ib);
            alipayButton = (ImageButton)popupView.findViewById(R.id.pp_ali_ib);

            wechatButton.setOnClickListener(this);
            alipayButton.setOnClickListener(this);
        }

        WindowManager.LayoutParams lp=getWindow().getAttributes();
        getWindow().setAttributes(lp);

        // mainLayout only supplies the window token. Placement is at the bottom centre of that
        // window.
        payWayPopup.showAtLocation(mainLayout, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void OnGetAccountBalanceSuccess(int balance) {
        // Written by both onStart and onPaySuccess fetches, so the latest returned balance is what
        // is shown.
        goldView.setText(balance+"");
    }

    /**
     * On failure goldView keeps its previous value.
     */
    @Override
    public void OnGetAccountBalanceFail() {

    }

    @Override
    public void OnGetPrice(List<CoinPrice> prices, List<PriceSummary> summaries) {
        // Unlike the grid variant, the whole list is kept without a size cap. Cache and fresh
        // callbacks both replace it.
        this.prices = prices;
        adapter.setCoins(prices);
    }

    @Override
    public void OnGetPriceFail() {

    }

    @Override
    public void OnGetPriceCache(List<CoinPrice> prices, List<PriceSummary> summaries) {
        this.prices = prices;
        adapter.setCoins(prices);
    }

    @Override
    public void OnOrderGenSuccess(KSPayWay payWay, BaseModel model) {
        if(payWay == KSPayWay.PW_Wechat) {
            // The order model is read as a ChapterMeta whose fields fill the WeChat PayReq. bookId
            // is used as the app id for creating and registering the API and in the request. The
            // result arrives through the WXPAY_RESULT broadcast.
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

            // payV2 blocks, so it runs on a new thread. Its result map returns to the main thread
            // through the handler.
            Runnable payRunnable = new Runnable() {

                @Override
                public void run() {
                    alipayTask = new PayTask(RechargeV116Activity.this);

                    Map alipayResult = alipayTask.payV2(order.orderInfo, true);

                    Message msg = new Message();
                    msg.what = SDK_PAY_FLAG;
                    msg.obj = alipayResult;
                    handler.sendMessage(msg);
                }
            };

            new Thread(payRunnable).start();
        }

        // Runs right after dispatch on both paths, before the payment outcome is known.
        dismissMessage();
    }

    @Override
    public void OnOrderGenFail(KSPayWay payWay) {
        dismissMessage();

        ToastMaker.showToastShort(R.string.error_net);
    }

    private static final int SDK_PAY_FLAG = 1;

    /**
     * Bound to the main thread's looper at construction, so the result handling may update views.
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
                    // Only the success status triggers onPaySuccess. Anything else shows a short
                    // toast.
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
                    MobclickAgent.onEvent(RechargeV116Activity.this, "UMENG_EVENT_RECHARGE_SUCCESS", "alipay " + amount);
                    onPaySuccess();
                }
                break;

                default:
                    break;
            }
        }
    };

    /**
     * Shows a toast and starts a new balance fetch whose success callback updates goldView. The
     * activity stays open.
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
            // A missing extra reads as -1 and falls into the -1 branch. States other than 0, -1
            // and -2 do nothing.
            final int state = intent.getIntExtra("TAG_WXPAY_STATE", -1);

            if(intent.getAction().equals("WXPAY_RESULT")) {
                // The runnable runs at once, since a receiver registered without a handler already
                // runs on the main thread.
                RechargeV116Activity.this.runOnUiThread(new Runnable() {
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

    /**
     * Listens only for the WXPAY_RESULT action, which is checked again in onReceive.
     */
    public void registerPayReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("WXPAY_RESULT");
        this.registerReceiver(payResultReceiver, filter);
    }
}
