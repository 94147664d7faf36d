/*
 * Shows one chapter's price against the account balance and buys it with KSBuyChapterAsyncTask,
 * sending the user to recharge first when the balance is short. The chapter is looked up in
 * BookCenter by the id passed in the intent. refreshPrice sets the buy button's tag, and that tag
 * decides what a tap does. The running task is held in buyTask until its callback clears it, and
 * onDestroy detaches it. After a successful buy, the next step depends on the calling page: return
 * a result with the chapter id, open the reader, or return a plain result.
 */
package com.renmelio.ksgb.zwtd.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.KSApplication;
import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.bean.KSChapterBean;
import com.renmelio.ksgb.reader.model.ChapterFailure;
import com.renmelio.ksgb.zwtd.tasks.KSBuyChapterAsyncTask;
import com.renmelio.ksgb.zwtd.utils.KFCommonFuns;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;
import com.renmelio.ksgb.zwtd.utils.StatusBarUtils;
import com.renmelio.ksgb.zwtd.utils.ToastMaker;
import com.renmelio.ksgb.zwtd.utils.bookpage.BookCenter;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

// 购买单个章节的activity
public class KSBuyChapterActivity extends BaseActivity implements View.OnClickListener, KSBuyChapterAsyncTask.KSBuyChapterAsyncTaskCallback {

	TextView title1Tv;
	TextView title2Tv;
	TextView priceTv;
	TextView balanceTv;
	Button buyBt;
	LinearLayout autoBuyLl;
	ImageView autoBuyIv;
	LinearLayout backLl;
	Button buyMoreBt;

	KSChapterBean chapter;
	/**
	 * Auto-buy choice for the current book; updateAutoBuyView persists it on every change.
	 */
	boolean autoBuy;
	String chapterId;
	/**
	 * Name of the calling page, read by onBuySuccess to decide where to go after a purchase.
	 */
	String fromPage;
	/**
	 * Running purchase task, or null when none; startBuy starts a new task only while this is
	 * null.
	 */
	KSBuyChapterAsyncTask buyTask;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Night mode chooses the night layout; both layouts are then bound by the same initViews.
		if( getIntent().getBooleanExtra("TAG_isNight", false) ){
			this.setContentView(R.layout.activity_buy_chapter_night_v117);
		}else{
			this.setContentView(R.layout.activity_buy_chapter_v117);
		}
		StatusBarUtils.makeStatusBar(this);

		// 必须获取到章节
		chapterId = getIntent().getStringExtra("TAG_CONTENT_ID");
		this.chapter = BookCenter.getSingleton().getChapter(chapterId);
		// Without the chapter there is nothing to price or buy, so the screen closes before any
		// view is bound.
		if(chapter == null){
			ToastMaker.showToastShort("数据解析失败");
			this.finish();
			return;
		}

		MobclickAgent.onEvent(this, "UMENG_EVENT_START_BUY_CHAPTER", this.chapter.book_id);

		fromPage = getIntent().getStringExtra("TAG_FROM_PAGE");

		initViews();
		bindListeners();
		initData();

	}

	@Override
	protected void onDestroy() {
		this.releaseDialogs();
		// Detach the callback so a purchase that finishes after destruction does not call back
		// into this activity.
		if(buyTask != null){
			buyTask.setCallback(null);
			buyTask = null;
		}
		super.onDestroy();
	}

	@Override
	protected void initViews() {

		title1Tv = (TextView) findViewById(R.id.abc_title1_tv);
		title2Tv = (TextView) findViewById(R.id.abc_title2_tv);
		priceTv = (TextView) findViewById(R.id.abc_price_tv);
		balanceTv = (TextView) findViewById(R.id.abc_balance_tv);
		buyBt = (Button) findViewById(R.id.abc_buy_bt);
		autoBuyLl = (LinearLayout) findViewById(R.id.abc_autobuy_ll);
		autoBuyIv = (ImageView) findViewById(R.id.abc_autobuy_iv);
		backLl = (LinearLayout) findViewById(R.id.abc_back_ll);
		buyMoreBt = (Button) findViewById(R.id.abc_buymore_bt);

	}

	@Override
	protected void bindListeners() {
		buyBt.setOnClickListener(this);
		autoBuyLl.setOnClickListener(this);
		backLl.setOnClickListener(this);
		buyMoreBt.setOnClickListener(this);
	}

	@Override
	protected void initData() { 

		// The flag is stored per book under a key ending in the current book id; updateAutoBuyView
		// writes the same value back.
		autoBuy = SettingUtil.getBoolean("SETTING_AUTO_BUY_CHAPTER_"+BookCenter.getSingleton().getCurrentBookInfo().book_id);
		updateAutoBuyView();

		List<String> noAndTitle = KFCommonFuns.getChapterNoAndTitle(chapter);
		// getChapterNoAndTitle gives the number first and the title second; when it returns null,
		// the titles keep their layout text.
		if(noAndTitle != null){
			title1Tv.setText(noAndTitle.get(0));
			title2Tv.setText(noAndTitle.get(1));
		}

		refreshPrice();

	}

	@Override
	public void onClick(View v) {
		long curTime = System.currentTimeMillis();
		// Taps within 600 ms of the last accepted tap are ignored, so a double tap cannot start
		// two purchases or two recharge screens.
		if( (curTime - this.lastClickTime) < 600){
			return ;
		}
		this.lastClickTime = curTime;

		if( v.getId() == buyBt.getId() ){
			// Tag 0, set by refreshPrice when the balance is short, opens recharge; its result
			// returns with request code 9991.
			if( (Integer)buyBt.getTag() == 0){
				Intent intent = new Intent(KSBuyChapterActivity.this, RechargeV115Activity.class);
				intent.putExtra("TAG_AUTO_FINISH", true);
				intent.putExtra("TAG_IS_POP_STYLE", true);
				startActivityForResult(intent, 9991);
			}else if( (Integer)buyBt.getTag() == 1 ){
				this.startBuy();
			}
		}else if( v.getId() == autoBuyLl.getId() ){
			autoBuy = !autoBuy;
			updateAutoBuyView();
		}else if( v.getId() == backLl.getId() ){
			this.finishWithResult();
		}else if( v.getId() == buyMoreBt.getId() ) {
			if(this.chapter==null){
				return;
			}
			Intent i = new Intent(this, KSBuyMoreChapterActivity.class);
			startActivityForResult(i, 800);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 800) {
			// After the bulk-purchase screen returns, open the reader at page 0 of this chapter
			// only if the chapter is now accessible; otherwise stay on this screen.
			if (BookCenter.getSingleton().hasTheChapterAccess(chapter)) {
				// 阅读
				BookCenter.getSingleton().getReadInfo().content_id = chapterId;
				BookCenter.getSingleton().getReadInfo().current_page = 0;
				Intent intent = ReadingActivity.createIntent(KSBuyChapterActivity.this, chapter.book_id);
				startActivity(intent);
				this.finish();
			}
		}else if (requestCode == 9991) {
			// Recharge has returned: re-read the price and balance, and buy straight away if the
			// balance now exceeds the chapter's list price.
			refreshPrice();
			if (SettingUtil.getAccountBalance() > chapter.price) {
				startBuy();
			}
		}
	}

	void refreshPrice(){
		// VIP users pay the price times the stored discount factor (default 1), truncated to an
		// int: price 25 with factor 0.85 gives 21.25, shown as 21.
		int p = chapter.price;
		if( SettingUtil.isVIP() > 0){
			p = (int)(chapter.price * SettingUtil.getFloat("VIP_DISCOUNT", 1f));
		}
		priceTv.setText(""+p);	// 更新价格
		int actId = SettingUtil.getAccountBalance();	// 更新余额
		balanceTv.setText(""+actId);
		// The tag records the choice for onClick: 1 when the balance covers the shown price, 0
		// otherwise.
		if( actId >= p ){
			buyBt.setText("购买");
			buyBt.setTag(1);
		}else{
			buyBt.setText("充值并购买");
			buyBt.setTag(0);
		}
	}

	void startBuy(){
		// A second call while a task is running only shows the waiting message again.
		if (buyTask == null) {
			buyTask = new KSBuyChapterAsyncTask(KSBuyChapterActivity.this, BookCenter.getSingleton().getCurrentBookInfo().book_id, chapter.content_id, 1);
			buyTask.setCallback(KSBuyChapterActivity.this);
			buyTask.execute();
		}
		this.showMessageById(R.string.waiting_for_buy_result);
	}

	void updateAutoBuyView(){
		if(autoBuy){
			autoBuyIv.setImageResource(R.drawable.ck2_selected);
		}else{
			autoBuyIv.setImageResource(R.drawable.ck2_unselected);
		}
		SettingUtil.setBoolean("SETTING_AUTO_BUY_CHAPTER_"+BookCenter.getSingleton().getCurrentBookInfo().book_id, autoBuy);
	}

	@Override
	public void OnKSBuyChapterSuccess(List<String> chapterIds, List<String> pendingIds, List<ChapterFailure> failures) {
		// Any failure means the buy failed; with no failures, at least one bought or pending id
		// counts as success.
		this.buyTask.setCallback(null);
		this.releaseDialogs();
		if( failures.size() > 0 ){
			// 购买失败
			ToastMaker.showToastShort("购买失败 "+failures.get(0).message);
		}else{
			if(chapterIds.size() <= 0 && pendingIds.size() <= 0){
				// 购买失败
				ToastMaker.showToastShort("购买失败");
			}else{
				// 成功购买
				this.onBuySuccess();
			}
		}
		// Clearing the task lets a later tap start a new purchase.
		buyTask = null;
	}

	@Override
	public void OnKSBuyChapterFail() {
		this.releaseDialogs();
		this.buyTask.setCallback(null);
		// 购买失败
		ToastMaker.showToastShort("网络链接失败");
		buyTask = null;
	}

	void onBuySuccess(){

		// 更新本地余额
		KSApplication.getInstance().fetchAccountBalance();

		// 统计
		MobclickAgent.onEvent(this, "UMENG_EVENT_BUY_CHAPTER", this.chapter.book_id+" success");

		// Result code 1901 with TAG_BUY_RESULT 1 and the chapter id tells the reading fragment
		// which chapter was bought.
		if( this.fromPage.equals("ReadingFragment") ){
			Intent i = new Intent();
			i.putExtra("TAG_BUY_RESULT", 1);
			i.putExtra("TAG_CONTENT_ID", chapterId);
			this.setResult(1901, i);
			finish();
		}else if( this.fromPage.equals("ChapterListActivity") ){
			// 阅读
			BookCenter.getSingleton().getReadInfo().content_id = chapterId;
			BookCenter.getSingleton().getReadInfo().current_page = 0;
			Intent intent = ReadingActivity.createIntent(KSBuyChapterActivity.this, this.chapter.book_id);
			startActivity(intent);
			this.finish();
		}else{
			this.finishWithResult();
		}

	}

	void finishWithResult(){
		// Sends TAG_BUY_RESULT 0 with code 1901; used by the back button, the back key, and
		// successful buys from any page other than the two named ones.
		Intent i = new Intent();
		i.putExtra("TAG_BUY_RESULT", 0);
		this.setResult(1901, i);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key also goes through finishWithResult, so the caller gets the 1901 result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finishWithResult();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
