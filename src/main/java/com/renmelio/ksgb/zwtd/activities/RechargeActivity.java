/*
 * Lets the user pick a preset recharge amount, choose WeChat or Alipay in a bottom popup, and pay.
 * A list tap stores the amount in payAmount and opens the popup. A pay button starts a
 * KSPayAsynTask, and its success callback either sends the returned order to the WeChat SDK or
 * runs the Alipay SDK on a worker thread. Alipay results come back through the handler and WeChat
 * results through the broadcast receiver registered in onCreate. A successful payment reruns the
 * balance task, whose callback writes the new balance into goldText.
 */
package com.renmelio.ksgb.zwtd.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renmelio.ksgb.zwtd.KSApplication;
import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.adapter.RechargePresetAdapter;
import com.renmelio.ksgb.zwtd.enums.KSPayWay;
import com.renmelio.ksgb.reader.model.AlipayOrder;
import com.renmelio.ksgb.reader.model.AlipayResult;
import com.renmelio.ksgb.reader.model.BaseModel;
import com.renmelio.ksgb.reader.model.ChapterMeta;
import com.renmelio.ksgb.zwtd.tasks.KSGetAccountBalanceTask;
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

import java.util.Map;

/**
 * 充值界面
 */
public class RechargeActivity extends BaseSwipeActivity 
	implements View.OnClickListener, AdapterView.OnItemClickListener, KSGetAccountBalanceTask.KSGetAccountBalanceTaskCallback,
	KSPayAsynTask.KSPayAsynTaskCallback{
    SimpleDraweeView userAvatar;
    TextView usernameText;
    TextView goldText;
    ImageButton navBack;
    TextView navTitle;
    ListView rechargeList;
    RechargePresetAdapter adapter;

    /**
     * Created lazily on the first showPayWayPopup call; wechatButton and alipayButton stay null
     * until then, which is why onClick checks them for null before comparing ids.
     */
    PopupWindow payWayPopup;
    ImageButton wechatButton;
    ImageButton alipayButton;
    LinearLayout mainLayout;

    /**
     * Holds the most recent pay task; onDestroy detaches its callback and drops the reference.
     */
    KSPayAsynTask payTask;
    KSGetAccountBalanceTask balanceTask;
    IWXAPI wxApi;//微信应用接口
    PayTask alipayTask;//支付宝支付接口
    /**
     * Set by onItemClick before the popup opens, then read when a pay button is pressed and in the
     * analytics label.
     */
    float payAmount = 0f;//支付金额

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        StatusBarUtils.makeStatusBar(this);
        // Registered here and unregistered in onDestroy. Unregistering a receiver that was never
        // registered throws IllegalArgumentException, so the two calls must stay paired.
        registerWxReceiver();
        initViews();
        bindListeners();
        initData();
        MobclickAgent.onEvent(this,"UEMNG_EVENT_RECHARGE_OPEN");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so the balance is fetched again each time the activity comes back
        // to the foreground, not only on first launch.
        balanceTask = new KSGetAccountBalanceTask();
        balanceTask.setCallback(this);
        balanceTask.execute();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(wxPayReceiver);
        if (payTask != null) {
            payTask.setCallback(null);
            payTask = null;
        }
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        userAvatar = findViewById(R.id.ar_user_iv);
        navBack = findViewById(R.id.nav_back);
        usernameText = findViewById(R.id.ar_username_tv);
        goldText  = findViewById(R.id.ar_gold_tv);
        rechargeList = (KSListView) findViewById(R.id.ar_lv);
        navTitle = findViewById(R.id.nav_title);
        mainLayout = findViewById(R.id.ar_main_ll);

        navBack.setVisibility(View.VISIBLE);
        navTitle.setVisibility(View.VISIBLE);
    }

    @Override
    protected void bindListeners() {
        navBack.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // A missing or empty platform value means a local account, which shows USER_NAME and the
        // default avatar. Any other value shows the OAuth nickname and the stored avatar URL.
        String loginPlatform = SettingUtil.getString("OAUTH_LOING_PLATFORM");
        if(loginPlatform==null||loginPlatform.equals("")){

            usernameText.setText(SettingUtil.getString("USER_NAME"));
            userAvatar.setImageResource(R.drawable.user_header_default);
        }else{
            String imgurl = SettingUtil.getString("USER_HEADER_IMG_URL");
            userAvatar.setImageURI(imgurl);
            usernameText.setText(SettingUtil.getString("OAUTH_NICK_NAME"));

        }

        // Shows the cached balance until the balance task started in onStart reports a fresh
        // value.
        goldText.setText(SettingUtil.getAccountBalance() + "");
        navTitle.setText(R.string.recharge);
        adapter = new RechargePresetAdapter(this);
        rechargeList.setAdapter(adapter);
        rechargeList.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Debounces taps: a click less than 600 ms after the last accepted click is dropped. For
        // example, a second tap 400 ms later does nothing, and lastClickTime only moves for
        // accepted clicks.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime < 600L) {
            return;
        }

        lastClickTime = currentTime;
        if (v.getId() == navBack.getId()) {
        	this.finish();
        }
		else if (wechatButton != null && v.getId() == wechatButton.getId()) {
			// Dismissing first lets the dismiss listener restore the window alpha before the order
			// request starts.
			if (payWayPopup != null) {
				payWayPopup.dismiss();
			}
			// The amount is fixed when the task is built, so tapping row 2 and then WeChat
			// requests 80.
			payTask = new KSPayAsynTask(this, KSPayWay.PW_Wechat, payAmount);
			payTask.setCallback(this);
			payTask.execute();
			MobclickAgent.onEvent(this,"UEMNG_EVENT_RECHARGE_CLICK_PAY","wechat " + payAmount);

			// This waiting message is cleared by releaseDialogs in both OnOrderGenSuccess and
			// OnOrderGenFail.
			showMessageById(R.string.order_making);
		}
		else if (alipayButton != null && v.getId() == alipayButton.getId()) {
			if (payWayPopup != null) {
				payWayPopup.dismiss();
			}
			payTask = new KSPayAsynTask(this, KSPayWay.PW_Alipay, payAmount);
			payTask.setCallback(this);
			payTask.execute();
			MobclickAgent.onEvent(this,"UEMNG_EVENT_RECHARGE_CLICK_PAY","alipay " + payAmount);

			showMessageById(R.string.order_making);
		}

    }

	/**支付方式选择气泡(微信、支付宝)*/
	void showPayWayPopup() {
		if (payWayPopup == null) {
			View payPopupView = getLayoutInflater().inflate(R.layout.pop_payway, null);
			// The popup is full width and as tall as its content; the final true makes it
			// focusable.
			payWayPopup = new PopupWindow(payPopupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			payWayPopup.setAnimationStyle(R.style.AnimationBottomFade);
			payWayPopup.setFocusable(true);
			payWayPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

			// Any way of closing the popup resets the window alpha to fully opaque.
			payWayPopup.setOnDismissListener(()->{
				WindowManager.LayoutParams params = getWindow().getAttributes();
				params.alpha = 1.0f;
				getWindow().setAttributes(params);
			});

			ColorDrawable dw = new ColorDrawable(0xb0000000);
			payWayPopup.setBackgroundDrawable(dw);
			wechatButton = payPopupView.findViewById(R.id.pp_wechat_ib);
			alipayButton = payPopupView.findViewById(R.id.pp_ali_ib);

			// Both buttons route to this activity's onClick, which tells them apart by view id.
			wechatButton.setOnClickListener(this);
			alipayButton.setOnClickListener(this);
		}

		WindowManager.LayoutParams params = getWindow().getAttributes();
		getWindow().setAttributes(params);
		// Shown at the bottom centre of the window that holds mainLayout.
		payWayPopup.showAtLocation(mainLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**充值列表事件*/
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Maps rows to amounts: 0→30, 1→50, 2→80, 3→100, 4→200, 5→20. Any other position leaves
		// payAmount unchanged and shows no popup.
		switch (position) {
			case 0:
				payAmount = 30f;
				showPayWayPopup();
				break;
			case 1:
				payAmount = 50f;
				showPayWayPopup();
				break;
			case 2:
				payAmount = 80f;
				showPayWayPopup();
				break;
			case 3:
				payAmount = 100f;
				showPayWayPopup();
				break;
			case 4:
				payAmount = 200f;
				showPayWayPopup();
				break;
			case 5:
				payAmount = 20f;
				showPayWayPopup();
				break;
		}
	}

	/**订单生成成功*/
	@Override
	public void OnOrderGenSuccess(KSPayWay pw, BaseModel bm) {
		if (pw == KSPayWay.PW_Wechat) {
			// For WeChat the order arrives as a ChapterMeta whose fields carry the request: bookId
			// is the app id, name the partner id, author the prepay id, coverUrl the package,
			// intro the nonce, updateTime the timestamp and sourceUrl the signature.
			ChapterMeta cm = (ChapterMeta)bm;
			wxApi = WXAPIFactory.createWXAPI(KSApplication.getInstance(), cm.bookId);
			wxApi.registerApp(cm.bookId);
			PayReq req = new PayReq();
			req.appId = cm.bookId;
			req.partnerId = cm.name;
			req.prepayId = cm.author;
			req.packageValue = cm.coverUrl;
			req.nonceStr = cm.intro;
			req.timeStamp = cm.updateTime + "";
			req.sign = cm.sourceUrl;

			wxApi.sendReq(req);
		}
		else if (pw == KSPayWay.PW_Alipay) {
			final AlipayOrder payInfo = (AlipayOrder)bm;
			Runnable payRunnable = new Runnable() {

				@Override
				public void run() {
					// 构造PayTask 对象
					alipayTask = new PayTask(RechargeActivity.this);
					// 调用支付接口，获取支付结果
					Map<String, String> result = alipayTask.payV2(payInfo.orderInfo, true);

					// The result map is posted with what = 1. The handler was created on the main
					// thread when the activity was built, so handleMessage runs there.
					Message msg = new Message();
					msg.what = 1;
					msg.obj = result;
					handler.sendMessage(msg);
				}
			};

			// 在子线程中调用支付接口
			Thread payThread = new Thread(payRunnable);
			payThread.start();
		}

		// Releases the dialog as soon as payment is handed off, before the user finishes paying.
		releaseDialogs();
	}

	/**订单生成失败*/
	@Override
	public void OnOrderGenFail(KSPayWay pw) {
		// Clears the order-making message first, then reports a network error.
		releaseDialogs();
		ToastMaker.showToastShort(R.string.error_net);
	}

	/**账户余额获取成功*/
	@Override
	public void OnGetAccountBalanceSuccess(int accountBalance) {
		goldText.setText(accountBalance + "");
	}

	/**账户余额获取失败*/
	@Override
	public void OnGetAccountBalanceFail() {
	}

    /*支付宝异步回调信息*/
    private Handler handler = new Handler() {
		// Only what = 1 is posted within this activity, from the Alipay worker thread.
		public void handleMessage(Message msg) {
			@SuppressWarnings("unused")
			String resultInfo = msg.obj.toString();

			switch (msg.what) {
				case 1: {
					@SuppressWarnings("unchecked")
					AlipayResult payResult = new AlipayResult((Map<String, String>) msg.obj);
					payResult.getResult();
					String resultStatus = payResult.getResultStatus();

					// resultStatus 为“9000”代表支付成功
					if (TextUtils.equals(resultStatus, "9000")) {
						refreshAfterPay();
					} else {
						// resultStatus 为非“9000”代表可能支付失败
						ToastMaker.showToastShort("");
					}
				}
				break;

				case 4000:{

				}
				break;

				case 9000 :{
					MobclickAgent.onEvent(RechargeActivity.this,"UMENG_EVENT_RECHARGE_SUCCESS","alipay " + payAmount);
					refreshAfterPay();
				}
				default:
					break;
			}
		};
	};

    /*微信支付结果*/
    private BroadcastReceiver wxPayReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// If the extra is missing, state falls back to -1. State 0 refreshes the balance, -1
			// and -2 show a toast, and any other value is ignored.
			final int state = intent.getIntExtra("TAG_WXPAY_STATE", -1);
			if (intent.getAction().equals("WXPAY_RESULT")) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						switch (state) {
							case -1: {
								ToastMaker.showToastShort("");
							}
							break;
							case 0: {
								refreshAfterPay();
							}
							break;
							case -2: {
								ToastMaker.showToastShort("");
							}
							break;
							default:
								break;
						}
					}

				});
			}
		}
	};

    /**充值成功后刷新余额*/
    private void refreshAfterPay(){
		// After the toast, a new balance task runs; its success callback writes the updated value
		// into goldText.
		CustomToast.makeText(RechargeActivity.this, "", 3).show();
		balanceTask = new KSGetAccountBalanceTask();
		balanceTask.setCallback(this);
		balanceTask.execute();
    }

	public void registerWxReceiver() {
		android.content.IntentFilter intentFilter = new android.content.IntentFilter();
		intentFilter.addAction("WXPAY_RESULT");
		registerReceiver(wxPayReceiver, intentFilter);
	}
}
