/*
 * Builds a discovery screen: a list whose header holds a banner, shortcut buttons and embedded
 * child list fragments, followed by module rows loaded page by page. Banner entries come from a
 * comma-separated id|image string in shared preferences. Module rows come from
 * KSGetCustomSelectionsTask six at a time and accumulate in selections, which the adapter shows.
 * Loading starts in onCreateView when the fragment is visible, and reload, triggered by becoming
 * visible or by a non-negative network state, refreshes the banner and child fragments. A scroll
 * listener fades in the title background, switches the status bar style and shows a back-to-top
 * button.
 */
package com.renmelio.ksgb.zwtd.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renmelio.ksgb.zwtd.KSApplication;
import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.activities.BaseActivity;
import com.renmelio.ksgb.zwtd.activities.BookListV2Activity;
import com.renmelio.ksgb.zwtd.activities.BookRankListActivity;
import com.renmelio.ksgb.zwtd.activities.KSShowBookListAcitivity;
import com.renmelio.ksgb.zwtd.activities.RankActivity;
import com.renmelio.ksgb.zwtd.activities.SearchActivity;
import com.renmelio.ksgb.zwtd.adapter.SelectionAdapter;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.enums.BookListShowType;
import com.renmelio.ksgb.zwtd.enums.BookListV2Type;
import com.renmelio.ksgb.zwtd.tasks.KSGetCustomSelectionsTask;
import com.renmelio.ksgb.zwtd.utils.NetUtil;
import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;
import com.renmelio.ksgb.zwtd.utils.SharedPreferencesUtil;
import com.renmelio.ksgb.zwtd.utils.StatusBarUtils;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.youth.banner.Banner;
import com.youth.banner.Transformer;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectionV2Fragment extends BaseStatisticsFragment implements View.OnClickListener, SelectionAdapter.OnItemClickListener, KSGetCustomSelectionsTask.KSGetCustomSelectionsTaskCallback, com.scwang.smartrefresh.layout.listener.OnLoadmoreListener, OnBannerListener {
    // 发现header的高度
    float bannerHeight;
    /**
     * Scroll offset below which the title background stays fully transparent; onCreateView sets it
     * to one fifth of bannerHeight.
     */
    float titleThreshold;

    // 发现的header
    View headerView;

    Button rankButton;
    Button finishButton;
    Button freeButton;
    Button newButton;
    Button vipButton;

    RelativeLayout searchLayout;
    // 滚动时出现的背景
    RelativeLayout searchBgLayout;
    FrameLayout bgFrame;
    ImageButton upButton;
    /**
     * The host activity cast to BaseActivity, or null if the cast fails; every use checks for null
     * before showing or releasing the waiting dialog.
     */
    BaseActivity hostActivity;

    // 分类列表fragment
    List<SelectionNormalFragment> fragments;

    // 播放的图片集合
    List<String> bannerImages;
    // 播放的图书集合
    List<String> bannerBookIds;

    // 下拉刷新
    com.scwang.smartrefresh.layout.api.RefreshLayout refreshLayout;
    ClassicsFooter footer;

    // 书籍列表
    ListView listView;

    View rootView;

    Banner banner;

    // 加载书籍的task
    KSGetCustomSelectionsTask selectionsTask;
    /**
     * Next page to request; it starts at 1 and advances only after a full page of six rows
     * arrives.
     */
    int page = 1;
    boolean hasMore = true;
    // 图书selection
    ArrayList<JSONObject> selections = null;
    SelectionAdapter adapter = null;

    /**
     * Records which status bar style was last applied, so the scroll listener calls StatusBarUtils
     * only when the offset crosses bannerHeight.
     */
    boolean statusBarLight = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated once and kept, so later calls reuse its views, listeners and loaded
        // data.
        if(rootView == null) {
            headerView = inflater.inflate(R.layout.fragment_selection_v2_header, null);
            rootView = inflater.inflate(R.layout.fragment_selection_v2, container, false);

            bannerHeight = getActivity().getResources().getDimension(R.dimen.banner_height);
            // Example: a 200 px banner gives a 40 px threshold.
            titleThreshold = bannerHeight/5;

            // 初始化视图
            initViews();
            // 初始化视图事件监听
            initListeners();
            // The banner and lists load now only if the fragment is visible at creation.
            if(getUserVisibleHint()) {
                // 初始化banner
                loadBanner();

                StatusBarUtils.makeStatusBarWithNoBG(getActivity(), false);
                statusBarLight = true;
            }
        } else {
            // A view that still has a parent cannot be added to a new container, so the cached
            // root is detached from its old parent first.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if(parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Every time the fragment becomes visible, the banner and child lists reload; before its
        // view exists, onCreateView loads them.
        if(getUserVisibleHint() && rootView != null) {
            reload();
        }
    }

    void initViews() {
        banner = (Banner)headerView.findViewById(R.id.fs_banner);

        rankButton = (Button)headerView.findViewById(R.id.fs_rank_bt);
        finishButton = (Button)headerView.findViewById(R.id.fs_finish_bt);
        freeButton = (Button)headerView.findViewById(R.id.fs_free_bt);
        newButton = (Button)headerView.findViewById(R.id.fs_new_bt);
        vipButton = (Button)headerView.findViewById(R.id.fs_vip_bt);

        searchLayout = (RelativeLayout)rootView.findViewById(R.id.fs_search_rl);
        searchBgLayout = (RelativeLayout)rootView.findViewById(R.id.fs_search_bg);
        bgFrame = (FrameLayout)rootView.findViewById(R.id.fs_bg_fl);

        upButton = (ImageButton)rootView.findViewById(R.id.fs_up_ib);

        // 分类列表
        fragments = new LinkedList<>();
        // The child fragments come from the layout and are looked up by id; a lookup can return
        // null, which reload checks for.
        fragments.add((SelectionNormalFragment)getChildFragmentManager().findFragmentById(R.id.fs_fragment_chief_editor));
        fragments.add((SelectionNormalFragment)getChildFragmentManager().findFragmentById(R.id.fs_fragment_finish));
        fragments.add((SelectionNormalFragment)getChildFragmentManager().findFragmentById(R.id.fs_fragment_new));
        fragments.add((SelectionNormalFragment)getChildFragmentManager().findFragmentById(R.id.fs_fragment_boy_girl));
        // 限时免费
        fragments.add((SelectionNormalFragment)getChildFragmentManager().findFragmentById(R.id.fs_fragment_free));
        // VIP
        if (SettingUtil.isVIP() > -1) {
            fragments.add((SelectionNormalFragment)getChildFragmentManager().findFragmentById(R.id.fs_fragment_vip));
        }

        // 下拉刷新
        refreshLayout = (com.scwang.smartrefresh.layout.api.RefreshLayout)rootView.findViewById(R.id.fs_refresh_layout);
        footer = (ClassicsFooter)rootView.findViewById(R.id.fs_footer);

        listView = (ListView)rootView.findViewById(R.id.fs_lv);
        // As a list header the banner area scrolls with the rows and occupies position 0, which
        // getScrollY counts like any other row.
        listView.addHeaderView(headerView);

        // If the activity is not a BaseActivity the cast throws, leaving hostActivity null.
        try {
            hostActivity = (BaseActivity)getActivity();
        } catch (Exception ex) {
            hostActivity = null;
        }
    }

    /**
     * 获取ScrollY
     * @return
     */
    public int getScrollY() {
        View child = this.listView.getChildAt(0);
        // An empty list reports an offset of 0.
        if (child == null) {
            return 0;
        }
        int firstVisiblePosition = this.listView.getFirstVisiblePosition();
        // Estimates the offset by assuming every row above has the first visible row's height:
        // first visible position 2, top -30 and height 100 give 30 + 200 = 230.
        return -child.getTop() + firstVisiblePosition*child.getHeight();
    }

    void initListeners() {
        rankButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        freeButton.setOnClickListener(this);
        newButton.setOnClickListener(this);
        vipButton.setOnClickListener(this);
        searchLayout.setOnClickListener(this);
        upButton.setOnClickListener(this);

        // View.setOnScrollChangeListener needs API 23, so on older versions none of the scroll
        // effects run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            listView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int i, int i1, int i2, int i3) {
                    float scrollY = getScrollY();
                    if(scrollY > bannerHeight) {
                        // The flag makes each style change happen once per crossing rather than on
                        // every scroll event.
                        if(statusBarLight) {
                            StatusBarUtils.makeStatusBarWithNoBG(getActivity(), true);
                            statusBarLight = false;
                            searchBgLayout.setBackgroundResource(R.drawable.bg_search_gray);
                            bgFrame.setAlpha(1);
                        }
                    } else {
                        if(!statusBarLight) {
                            StatusBarUtils.makeStatusBarWithNoBG(getActivity(), false);
                            statusBarLight = true;
                            searchBgLayout.setBackgroundResource(R.drawable.bg_search_light);
                        }
                    }

                    // With bannerHeight 200: offsets below 40 give alpha 0, 100 gives 0.5, and
                    // above 200 give 1.
                    if(scrollY > bannerHeight) {
                        bgFrame.setAlpha(1);
                    } else if(scrollY < titleThreshold) {
                        bgFrame.setAlpha(0);
                    } else {
                        bgFrame.setAlpha(scrollY/bannerHeight);
                    }

                    // Example: with bannerHeight 200 the button appears once the offset exceeds
                    // 1000.
                    if(scrollY > bannerHeight * 5) {
                        upButton.setVisibility(View.VISIBLE);
                    } else {
                        upButton.setVisibility(View.GONE);
                    }
                }
            });
        }

        refreshLayout.setOnLoadmoreListener(this);
    }

    /**
     * 回到顶部
     */
    public void scrollToTop() {
        listView.setSelection(0);
        listView.setSelectionAfterHeaderView();
        listView.smoothScrollToPosition(0);
    }

    // 播放器相关
    void loadBanner() {
        // Entries are comma-separated, and each entry splits on '|' into a book id and an image
        // path. Entries without exactly two parts are skipped, so ids and images stay aligned by
        // index; for example 'a|x,b' yields only id 'a' with image 'x'.
        String bannerStr = SharedPreferencesUtil.getString(KSApplication.getInstance(), "STR_Banner_Disocvery_Selected_Data_V2", "");
        // Fresh lists on each call replace the previous banner data, so OnBannerClick always
        // indexes the ids shown now.
        bannerImages = new LinkedList<>();
        bannerBookIds = new LinkedList<>();
        try {
            if (!TextUtils.isEmpty(bannerStr)) {
                String[] bannerArr = bannerStr.split(",");
                for (int i = 0; i < bannerArr.length; i++) {
                    String[] tmp = bannerArr[i].split("\\|");
                    if (tmp.length == 2) {
                        bannerBookIds.add(tmp[0]);
                        bannerImages.add(tmp[1]);
                    }
                }
            }
        } catch (Exception e) {
            // A parse failure is only logged; entries read before it stay in the banner.
            Log.e("SelectionV2Fragment", e.toString());
        }
        //设置样式
        banner.setBannerStyle(1);
        //设置图片加载器
        banner.setImageLoader(new GlideImageLoader());
        //设置图片集合
        banner.setImages(bannerImages);
        //设置banner动画效果
        banner.setBannerAnimation(Transformer.Default);
        //设置自动轮播
        banner.isAutoPlay(true);
        //设置轮播时间
        banner.setDelayTime(3000);
        //设置指示器位置（当banner模式中有指示器时）
        banner.setIndicatorGravity(6);
        banner.setOnBannerListener(this);
        //banner设置方法全部调用完毕时最后调用
        banner.start();

        // Pull-to-refresh is off; only load-more at the bottom is enabled.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableLoadmore(true);
        footer.setFinishDuration(10);

        // selections is null only before the first load, so later reloads refresh the banner but
        // neither clear nor refetch the module rows.
        if(selections == null) {
            selections = new ArrayList<>();
            loadData();
        }
    }

    @Override
    public void onLoadmore(com.scwang.smartrefresh.layout.api.RefreshLayout refreshlayout) {
        loadData();
    }

    // 加载图书列表
    void loadData() {
        // The first page clears any earlier no-more-data state and shows the host's waiting
        // dialog, which both task callbacks release.
        if(page == 1) {
            refreshLayout.resetNoMoreData();
            if(null != hostActivity) {
                hostActivity.showWaiting();
            }
        }

        // While a request is in flight selectionsTask is non-null and further calls are ignored;
        // both callbacks clear it. The page size of 6 matches the short-page check in
        // OnGetCustomSelectionsSuccess.
        if (selectionsTask == null) {
            selectionsTask = new KSGetCustomSelectionsTask(getActivity(), page, 6);
            selectionsTask.setCallback(this);
            selectionsTask.execute();
        }
    }

    @Override
    public void onClick(View v) {
        // 防止双击
        long currentTime = System.currentTimeMillis();
        // Clicks within 600 ms of the last accepted one are dropped: a tap at 1000 ms after one at
        // 500 ms is ignored and lastClickTime stays 500.
        if ((currentTime - lastClickTime) < 600l)
            return;
        lastClickTime = currentTime;

        // Views are matched by id, so these ids must be distinct among the header and root views.
        if(v.getId() == rankButton.getId()) {
            startActivity(new Intent(getActivity(), RankActivity.class));
        } else if(v.getId() == finishButton.getId()) {
            Intent intent = new Intent(getActivity(), BookListV2Activity.class);
            intent.putExtra("TAG_LIST_TYPE", BookListV2Type.CLASSICAL_FINISH);
            startActivity(intent);
        } else if(v.getId() == freeButton.getId()) {
            Intent intent = new Intent(getActivity(), BookListV2Activity.class);
            intent.putExtra("TAG_LIST_TYPE", BookListV2Type.FULL_FREE);
            startActivity(intent);
        } else if(v.getId() == newButton.getId()) {
            Intent intent = new Intent(getActivity(), BookListV2Activity.class);
            intent.putExtra("TAG_LIST_TYPE", BookListV2Type.NEW_ONLINE);
            startActivity(intent);
        } else if(v.getId() == vipButton.getId()) {
            Intent intent = new Intent(getActivity(), BookRankListActivity.class);
            intent.putExtra("TAG_TYPE", BookListShowType.ST_VIP);
            startActivity(intent);
        } else if(v.getId() == searchLayout.getId()) {
            startActivity(new Intent(getActivity(), SearchActivity.class));
        } else if(v.getId() == upButton.getId()) {
            scrollToTop();
        }
    }

    // 重新加载
    void reload() {
        loadBanner();
        // Child lists are reloaded every time, unlike the module rows.
        for (SelectionNormalFragment fragment : fragments) {
            if(fragment != null) {
                fragment.loadData();
            }
        }
    }

    @Override
    public void OnBannerClick(int position) {
        // Positions beyond the parsed id list are ignored.
        if (bannerBookIds != null && bannerBookIds.size() > position) {
            openBookInfo(bannerBookIds.get(position));
        }
    }

    protected class GlideImageLoader extends ImageLoader {
        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            // The path is parsed as a URI and set on the view that createImageView supplies, a
            // Fresco SimpleDraweeView, which loads it.
            imageView.setImageURI(Uri.parse((String)path));
        }

        @Override
        public ImageView createImageView(Context context) {
            return new SimpleDraweeView(context);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // banner stays null until onCreateView has run initViews.
        if (null != banner) {
            banner.startAutoPlay();
        }
    }

    @Override
    public void onStop() {
        if (null != banner) {
            banner.stopAutoPlay();
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering on each resume and unregistering on pause limits network-triggered reloads
        // to the resumed period.
        registerNetworkReceiver();
    }

    @Override
    public void onPause() {
        try {
            // unregisterReceiver throws if the receiver is not registered; the exception is
            // ignored.
            getActivity().unregisterReceiver(networkReceiver);
        } catch (Exception e) {}
        super.onPause();
    }

    public void registerNetworkReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(networkReceiver, intentFilter);
    }

    public void updateStatusBar() {
        // Before the view exists there is nothing to measure, so the call does nothing.
        if(listView == null) {
            return;
        }
        // Applies the style without checking the flag and sets statusBarLight to match, so the
        // scroll listener's next crossing check starts from the applied state.
        if(getScrollY() > bannerHeight) {
            StatusBarUtils.makeStatusBarWithNoBG(getActivity(), true);
            statusBarLight = false;
        } else {
            StatusBarUtils.makeStatusBarWithNoBG(getActivity(), false);
            statusBarLight = true;
        }
    }

    @Override
    public void OnGetCustomSelectionsSuccess(List<JSONObject> objs) {
        if(hostActivity != null) {
            hostActivity.releaseDialogs();
        }
        // Clearing the task lets the next loadData start a new request.
        selectionsTask = null;
        if (objs != null) {
            //计算是否还有更多
            selections.addAll(objs);
            // A short page ends paging: 4 rows mark no more data and leave page unchanged, while 6
            // rows advance page so the next load-more asks for the following page.
            if (objs.size() < 6) {
                hasMore = false;
                refreshLayout.finishLoadmoreWithNoMoreData();
            } else {
                page ++;
                refreshLayout.finishLoadmore(10, true);
            }

            // The adapter is created once over the accumulated list; later pages pass that same
            // list again through setItems.
            if (adapter == null) {
                adapter = new SelectionAdapter(getActivity(), selections);
                adapter.setItemClickListener(this);
                listView.setAdapter(adapter);
                listView.setFocusable(false);
            } else {
                adapter.setItems(selections);
                listView.setFocusable(false);
            }
        }
    }

    @Override
    public void OnGetCustomSelectionsFail() {
        // page is not advanced, so the next load-more retries the same page; the footer reports
        // failure after 1000 ms.
        selectionsTask = null;
        if (hostActivity != null) {
            hostActivity.releaseDialogs();
        }
        refreshLayout.finishLoadmore(1000, false);
    }

    @Override
    public void onTitleBarClick(JSONObject obj) {
        try {
            // A missing title falls back to an empty string; parseBooks returns a list even when
            // the data is bad.
            String title = obj.optString("module_title", "");
            List<KSBookBean> books = parseBooks(obj);

            Intent starter = new Intent(getActivity(), KSShowBookListAcitivity.class);
            starter.putExtra("TAG_TITLE", title);
            // The cast holds because parseBooks returns an ArrayList, which is Serializable.
            starter.putExtra("TAG_BOOK_LIST", (Serializable) books);
            startActivity(starter);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onBookClick(KSBookBean book) {
        if (book != null) {
            openBookInfo(book.book_id);
        }
    }

    private List<KSBookBean> parseBooks(JSONObject obj) {
        List<KSBookBean> books = new ArrayList<>();
        try {
            // If the key is missing, optJSONArray returns null and length() throws, so the catch
            // returns the list as it stands: empty, or holding any books read before an error.
            JSONArray books_arr = obj.optJSONArray("ids_detail_info");
            for (int i = 0; i < books_arr.length(); i++) {
                JSONObject book_obj = books_arr.getJSONObject(i);
                books.add(new KSBookBean(book_obj));
            }
        } catch (Throwable e) {
            Log.e("SelectionV2Fragment", e.toString());
        }
        return books;
    }

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only CONNECTIVITY_ACTION is registered; this check filters anything else.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                int netWorkState = NetUtil.getNetWorkState(context);
                // Only a non-negative state from NetUtil triggers reload, which refreshes the
                // banner and the child lists.
                if (netWorkState >= 0) {
                    reload();
                }
            }
        }
    };
}
