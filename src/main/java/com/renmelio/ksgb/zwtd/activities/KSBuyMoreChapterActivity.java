/*
 * Lets the user pick many chapters of the current book from a tree grouped in twenties, totals the
 * cost of the selection, then buys and downloads it in one go. Selection changes from the tree's
 * holders call refreshPriceSummary. That method stores the selection and the amount due in
 * selectedChapters and payAmount. It also sets the buy button's tag: 0 for buy or free download, 1
 * for recharge first, 2 while downloading. A buy runs KSBuyChapterListAsyncTask, whose success
 * queues every bought and pending id with KSDownloadContentCenter and then refreshes the balance.
 * A receiver registered in onResume and removed in onPause follows those downloads and rebuilds
 * the tree once none remain.
 */
package com.renmelio.ksgb.zwtd.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.adapter.ChapterItem;
import com.renmelio.ksgb.zwtd.adapter.SelectableHeaderHolder;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.bean.KSChapterBean;
import com.renmelio.ksgb.zwtd.tasks.KSBuyChapterListAsyncTask;
import com.renmelio.ksgb.zwtd.tasks.KSGetAccountBalanceTask;
import com.renmelio.ksgb.zwtd.utils.KSDownloadContentCenter;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;
import com.renmelio.ksgb.zwtd.utils.StatusBarUtils;
import com.renmelio.ksgb.zwtd.utils.ToastMaker;
import com.renmelio.ksgb.zwtd.utils.bookpage.BookCenter;
import com.umeng.analytics.MobclickAgent;
import com.unnamed.b.atv.model.TreeNode;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Also registered as the BookCenter callback in onResume, so an empty chapter list leads to a
 * rebuild once BookCenter delivers chapters.
 */
public class KSBuyMoreChapterActivity extends BaseSwipeActivity implements View.OnClickListener, SelectableHeaderHolder.SelectionListener, ChapterItem.ChapterItemCallback,
		KSBuyChapterListAsyncTask.KSBuyChapterListAsyncTaskCallback, KSGetAccountBalanceTask.KSGetAccountBalanceTaskCallback, BookCenter.BookCenterCallback {

	RelativeLayout container;
	ImageButton navBack;
	TextView navTitle;
	Button selectAllBt;
	ImageView navBg;

	Button buyBt;
	TextView selectedChapterTv;
	TextView totalPriceTv;
	TextView balanceTv;
	TextView realToPayTv;
	/**
	 * Shown when more than 3000 chapters are selected.
	 */
	TextView alert3000Tv;

	com.unnamed.b.atv.view.AndroidTreeView treeView = null;
	View treeContainerView = null;

	TreeNode rootNode = null;
	List<KSChapterBean> chapters;
	/**
	 * Selected chapters that still need buying or downloading, as gathered by the last
	 * refreshPriceSummary; this is the list the buy button sends.
	 */
	List<KSChapterBean> selectedChapters;

	boolean isVip = false;
	/**
	 * Cost of the selection after any VIP discount; compared with the balance in
	 * refreshPriceSummary and again after recharge.
	 */
	int payAmount = 0;

	KSBuyChapterListAsyncTask buyChapterListTask;
	KSGetAccountBalanceTask balanceTask;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_buy_more_chapters);
		StatusBarUtils.makeStatusBar(this);

		this.initViews();
		this.bindListeners();
		this.initData();

		// isVip is set after initData, but the price summary first runs in onResume, which follows
		// onCreate, so the flag is already in place by then.
		try{
			if( SettingUtil.isVIP() > 0 ){
				isVip = true;
			}else{
				isVip = false;
			}
			MobclickAgent.onEvent(this, "UMENG_EVENT_START_BUY_MORE", BookCenter.getSingleton().getCurrentBookInfo().book_id);
		}catch(Exception e){

		}

	}

	@Override
	protected void onDestroy() {
		this.dismissMessage();
		// Detach the callback so a purchase finishing after destruction does not call into this
		// activity.
		if(buyChapterListTask != null){
			buyChapterListTask.setCallback(null);
			buyChapterListTask = null;
		}
		super.onDestroy();
	}

	@Override
	protected void initViews() {

		container = (RelativeLayout) this.findViewById(R.id.container);
		navBack = (ImageButton) findViewById(R.id.nav_back);
		navTitle = (TextView) findViewById(R.id.nav_title);
		navBg = (ImageView) findViewById(R.id.nav_bg);

		buyBt = (Button) findViewById(R.id.abmc_buy_bt);
		selectAllBt = (Button) findViewById(R.id.abmc_selectall_bt);
		selectedChapterTv = (TextView) findViewById(R.id.abmc_selected_chapter_tv);
		totalPriceTv = (TextView) findViewById(R.id.abmc_totoalprice_tv);
		balanceTv = (TextView) findViewById(R.id.abmc_balance_tv);
		realToPayTv = (TextView) findViewById(R.id.abmc_realtopay_tv);
		alert3000Tv = (TextView) findViewById(R.id.abmc_3000_alert);

	}

	@Override
	protected void bindListeners() {
		navBack.setOnClickListener(this);
		buyBt.setOnClickListener(this);
		selectAllBt.setOnClickListener(this);
	}

	@Override
	protected void initData() {

		navBack.setVisibility(View.VISIBLE);
		navTitle.setVisibility(View.VISIBLE);
		navTitle.setText(R.string.download_more);
		navBg.setVisibility(View.GONE);

		balanceTv.setText(SettingUtil.getAccountBalance()+getString(R.string.gold));

		// Tag 0 makes the first tap a buy; refreshPriceSummary may change it.
		buyBt.setTag(0);

		buildChapterTree();

	}

	/**
	 * Called from onCreate, from BookCenter's chapter-list callback and from the download
	 * receiver; each call replaces the whole tree.
	 */
	synchronized void buildChapterTree(){
		// Removing the old view and list first lets a rebuild show purchases and downloads made
		// since the last build.
		if( treeContainerView != null ){
			container.removeView(treeContainerView);
			treeView = null;
			chapters.clear();
			chapters = null;
		}

		chapters = BookCenter.getSingleton().getCurrentChapterListCopy();
		int total = chapters.size();
		
		// 如果章节为空,等待章节
		if(total == 0){
			// With no chapters yet, a waiting dialog stays up until OnChapterListGetReady or
			// OnGetChapterListFail releases it.
			this.showWaiting();
			return ;
		}
		
		// The group count is total / 20 rounded up: 45 chapters give 2 plus 1 for the remainder,
		// so 3 groups covering 0–20, 20–40 and 40–45.
		int groups = total / 20;
		if( total % 20 > 0 ){
			groups = groups + 1;
		}
		rootNode = TreeNode.root();
		for(int i = 0; i < groups; i++){
			// 构建章节组
			int start = i * 20;
			int length = 20;
			int end = start + length;
			// end is exclusive, and only the last group can be shorter than 20.
			if( end >= total ){
				end = total;
			}

			// 构建章节组节点和章节节点
			SelectableHeaderHolder groupHolder = new SelectableHeaderHolder(this);
			groupHolder.setListener(this);
			TreeNode groupNode = new TreeNode(new SelectableHeaderHolder.ChapterRange(start, end)).setViewHolder(groupHolder);
			groupNode.setSelectable( true );
			rootNode.addChild(groupNode);

			// chain stays true only while every chapter so far in the group is bought or free and
			// already has content; the group's finish mode takes its final value.
			boolean chain = true;
			for(int j = start; j < end; j++){
				// 构建章节节点到章节组节点
				ChapterItem chapterHolder = new ChapterItem(this);
				chapterHolder.setSelectionListener(this);
				TreeNode chapterNode = new TreeNode(new ChapterItem.ChapterItemData(chapters.get(j))).setViewHolder(chapterHolder);
				KSChapterBean c = chapters.get(j);
				
				// Once one chapter fails this test, chain stays false for the rest of the group.
				if( chain && (c.is_buy==1||c.price==0) && !c.content.equals("")){	// 已经购买或者免费,并且已有内容
				}else{
					chain = false;
				}
				chapterNode.setSelectable( true );
				groupNode.addChild(chapterNode);
			}
			groupHolder.setFinishMode( chain );
		}
		treeView = new com.unnamed.b.atv.view.AndroidTreeView(this, rootNode);
		treeView.setDefaultAnimation(false);
		treeView.setSelectionModeEnabled( true );

		treeContainerView = treeView.getView();
		container.addView(treeContainerView);

	}

	@Override
	public void onClick(View v) {

		if(v.getId() == navBack.getId()){
			this.finish();
		}else if( v.getId() == selectAllBt.getId() ){
			// 全选章节数据
			treeView.selectAll(false);
			this.refreshPriceSummary();
		}
		// 点击防抖动
		long curTime = System.currentTimeMillis();
		// The 600 ms guard applies only to the buy button below; back and select-all are handled
		// above it and respond to every tap.
		if( (curTime - this.lastClickTime) < 600){
			return ;
		}
		this.lastClickTime = curTime;

		if( v.getId() == buyBt.getId() ){
			if( (Integer)buyBt.getTag() == 0 ){
				// 购买已经选择的章节
				if(selectedChapters == null || selectedChapters.size() == 0){
					ToastMaker.showToastShort("您还没有选择章节");
				}else{
					// 购买所有章节
					this.showMessage(this.getString(R.string.notice_buy_confirm));
					// The task receives the chapters gathered by the last refreshPriceSummary;
					// they are not read from the tree again here.
					buyChapterListTask = new KSBuyChapterListAsyncTask(KSBuyMoreChapterActivity.this, selectedChapters);
					buyChapterListTask.setCallback(KSBuyMoreChapterActivity.this);
					buyChapterListTask.execute();
				}
			}else if( (Integer)buyBt.getTag() == 1 ){
				// 弹充值
				Intent intent = new Intent(KSBuyMoreChapterActivity.this, RechargeV115Activity.class);
				// The recharge result returns with request code 930 and may start the purchase
				// there.
				intent.putExtra("TAG_AUTO_FINISH", true);
				intent.putExtra("TAG_IS_POP_STYLE", true);
				this.startActivityForResult(intent,930);
			}else if( (Integer)buyBt.getTag() == 2 ){
				// 正在下载
				ToastMaker.showToastShort("请等待下载完成");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == 930){
			int balance = SettingUtil.getAccountBalance();
			// Buy automatically if the balance now covers payAmount; onResume, which runs after
			// this, recomputes the summary and button state anyway.
			if(payAmount <= balance ) {
				buyBt.setText(R.string.buy);
				buyBt.setTag(0);
				// 购买所有章节
				if(selectedChapters != null && selectedChapters.size() > 0){
					this.showMessage(this.getString(R.string.notice_buy_confirm));
					buyChapterListTask = new KSBuyChapterListAsyncTask(KSBuyMoreChapterActivity.this, selectedChapters);
					buyChapterListTask.setCallback(KSBuyMoreChapterActivity.this);
					buyChapterListTask.execute();
				}
			}
		}
	}

	@Override
	public void onSelectionChanged() {
		refreshPriceSummary();
	}

	@Override
	public void onSelectAllChanged() {
		refreshPriceSummary();
	}

	void refreshPriceSummary(){

		// Runs on every selection change and in onResume, so selectedChapters, payAmount and the
		// button tag follow the tree.
		selectedChapters = collectSelectedChapters();
		selectedChapterTv.setText(""+selectedChapters.size()+getString(R.string.chapter));
		
		if( selectedChapters.size() > 3000 ){
			alert3000Tv.setVisibility(View.VISIBLE);
		}else{
			alert3000Tv.setVisibility(View.GONE);
		}

		// Only unbought chapters add their list price; chapters selected just because their
		// content is missing add nothing.
		int price = calculateTotalPrice(selectedChapters);
		totalPriceTv.setText(""+price + getString(R.string.gold));
		
		payAmount = price;
		
		// For VIPs the full total is struck through and the real amount is shown beside it.
		if( isVip && price > 0){
			realToPayTv.setVisibility(View.VISIBLE);
			totalPriceTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
			// 收费规则为2时VIP免费,否则按VIP折扣计算
			if(BookCenter.getSingleton().getCurrentBookInfo().charging_rules.equals("2")){
				// Under charging rule "2", payAmount stays at the full total, but the button
				// checks below still treat a VIP as paying nothing.
				realToPayTv.setText("VIP免费");
			}else{
				// For example, a total of 100 gold with discount factor 0.8 makes payAmount 80.
				payAmount  = (int)(price*SettingUtil.getFloat("VIP_DISCOUNT", 1f));
				realToPayTv.setText(payAmount + "金币");
			}
		}else{
			realToPayTv.setVisibility(View.GONE);
			// Clearing the flags removes the strike-through set for VIPs.
			totalPriceTv.getPaint().setFlags(0);
		}

		// 如果价格大于现有金币余额
		int balance = SettingUtil.getAccountBalance();
		// Order matters: recharge wins whenever payAmount exceeds the balance, unless the VIP-free
		// rule applies. For example, balance 50 and payAmount 80 give tag 1.
		if(payAmount > balance && !(BookCenter.getSingleton().getCurrentBookInfo().charging_rules.equals("2") && isVip) ){
			buyBt.setText("充值并购买");
			buyBt.setTag(1);
		} else if( BookCenter.getSingleton().getCurrentBookInfo().charging_rules.equals("2") && isVip){
			//VIP会员免费
			buyBt.setText("免费下载");
			buyBt.setTag(0);
		} else if( selectedChapters.size()> 0 && payAmount == 0 ){
			//所选章节无需付费,直接下载
			buyBt.setText("免费下载");
			// A non-empty selection costing nothing, such as bought chapters whose content is
			// missing, is simply downloaded.
			buyBt.setTag(0);
		} else {
			buyBt.setText(R.string.buy);
			buyBt.setTag(0);
		}

	}

	/**
	 * Walks each group and its chapter nodes and keeps selected chapters that are unbought and
	 * paid, or whose content is empty. Because && binds before ||, a bought chapter with empty
	 * content is also kept. The group nodes' own selection is not read.
	 */
	private List<KSChapterBean> collectSelectedChapters() {
		List<KSChapterBean> selectedChapters = new LinkedList<KSChapterBean>();
		try{
			@SuppressWarnings("rawtypes")
			Iterator roots = rootNode.getChildren().iterator();
			while(roots.hasNext()){
				TreeNode g = (TreeNode)roots.next();
				@SuppressWarnings("rawtypes")
				Iterator childs = g.getChildren().iterator();
				while(childs.hasNext()){
					TreeNode temp = (TreeNode)childs.next();
					if(temp.isSelected()){
						// 未购买的收费章节,或者内容为空(需要下载)
						KSChapterBean c = ((ChapterItem.ChapterItemData)temp.getValue()).chapter;
						if( c.is_buy==0&&c.price>0 || c.content.equals("")) {
							selectedChapters.add(((ChapterItem.ChapterItemData)temp.getValue()).chapter);
						}
					}
				}
			}
		}catch(Exception e){}
		return selectedChapters;
	}

	/**
	 * Sums the price of chapters with is_buy 0 only; an empty list gives 0.
	 */
	private int calculateTotalPrice(List<KSChapterBean> chapters) {
		int p = 0;
		Iterator<KSChapterBean> iter = chapters.iterator();
		while(iter.hasNext()){
			// 只计算未购买的章节
			KSChapterBean c = iter.next();
			if(c.is_buy == 0){
				p += c.price;
			}
		}
		return p;
	}

	@Override
	public void OnKSBuyChapterListSuccess(List<String> cids, List<String> pids, List<String> nouses) {		
		this.dismissMessage();
		String bookId = "" + BookCenter.getSingleton().getCurrentBookInfo().book_id;
		for( String pid : pids){
			KSDownloadContentCenter.getSingleton().addDownloadTask(pid, bookId);
		}
		for( String cid : cids){
			KSDownloadContentCenter.getSingleton().addDownloadTask(cid, bookId);
		}
		if( cids.size() > 0 ){
			MobclickAgent.onEvent(this, "UMENG_EVENT_BUY_MORE_OK", "success "+BookCenter.getSingleton().getCurrentBookInfo().book_id);
		}
		// 更新余额
		balanceTask = new KSGetAccountBalanceTask();
		balanceTask.setCallback(KSBuyMoreChapterActivity.this);
		balanceTask.execute();
	}

	@Override
	public void onFail() {
		this.dismissMessage();
		ToastMaker.showToastShort(R.string.error_net);
		try{
			MobclickAgent.onEvent(this, "UMENG_EVENT_BUY_MORE_OK", "fail "+BookCenter.getSingleton().getCurrentBookInfo().book_id);
		}catch(Exception e){

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so each resume is paired with one pause.
		this.registerDownloadReceiver();
		balanceTv.setText(SettingUtil.getAccountBalance()+getString(R.string.gold));
		// Also reruns the summary on return from recharge or another screen.
		refreshPriceSummary();
		// Makes this activity receive BookCenter's chapter-list callbacks, which trigger
		// buildChapterTree.
		BookCenter.getSingleton().setCallback(this);
	}

	@Override
	protected void onPause() {
		unregisterReceiver(downloadReceiver);
		super.onPause();
	}

	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

		@SuppressLint("DefaultLocale")
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only finish broadcasts for the current book are handled; the rest return early.
			if(intent.getAction().equals("TAG_BROADCAST_FINISH")){
				try{
					String bookId = BookCenter.getSingleton().getCurrentBookInfo().book_id;
					String recvBookId = intent.getStringExtra("TAG_INTENT_BOOK_ID");
					String chapterId = intent.getStringExtra("TAG_INTENT_CONTENT_ID");
					if(!bookId.equals(recvBookId)){
						return ;
					}
					// The button and tree changes run on the UI thread.
					runOnUiThread(new Runnable(){public void run(){
						List<String> cs = KSDownloadContentCenter.getSingleton().getDownloadContents(bookId);
						// The number left is the download center's remaining queue for this book.
						buyBt.setText(String.format("下载中 剩%d章", cs.size()));
						// 更新章节数据状态
						Iterator<TreeNode> roots = rootNode.getChildren().iterator();
						while(roots.hasNext()){
							TreeNode r = roots.next();
							Iterator<TreeNode> childs = r.getChildren().iterator();
							while(childs.hasNext()){
								TreeNode c = childs.next();
								// Only a selected node whose content id matches the finished
								// chapter is switched to the bought state.
								if( c.isSelected() && ((ChapterItem.ChapterItemData)c.getValue()).chapter.content_id.equals(chapterId) ){
									((ChapterItem)c.getViewHolder()).showBoughtState();
								}
							}
						}
						// When the queue is empty, the button returns to buy and the tree is
						// rebuilt from a fresh chapter copy. Otherwise tag 2 makes buy taps show a
						// wait message.
						if(cs.size() == 0){
							buyBt.setText(R.string.buy);
							buyBt.setTag(0);
							ToastMaker.showToastShort("下载完成");
							buildChapterTree();
						}else{
							buyBt.setTag(2);
						}
					}});
				}catch(Exception e){

				}
			}
		}

	};

	public void registerDownloadReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("TAG_BROADCAST_FINISH");
		registerReceiver(downloadReceiver, filter);
	}

	@Override
	public void OnChapterListGetReady(List<KSChapterBean> chapters) {
		// Rebuild now that BookCenter has chapters, then close the waiting dialog that
		// buildChapterTree showed.
		this.buildChapterTree();
		this.releaseDialogs();
	}

	@Override
	public void OnGetChapterListFail() {
		ToastMaker.showToastShort(R.string.error_net);
		this.releaseDialogs();
	}

	@Override
	public void OnGetAccountBalanceSuccess(int accountBalance) {
		// Shows the balance held by SettingUtil.
		balanceTv.setText(SettingUtil.getAccountBalance()+getString(R.string.gold));
	}

	@Override
	public void OnGetAccountBalanceFail() {
		
	}

	@Override
	public void OnBookInfosGetReady(KSBookBean book) {
		
	}

	@Override
	public void OnBookInfoFromCache(KSBookBean book) {
		
	}

	@Override
	public void OnChapterListGetFromCache(List<KSChapterBean> chapters) {
		
	}

}
