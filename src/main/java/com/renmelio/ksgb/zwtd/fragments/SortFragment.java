/*
 * Category page that shows four top-tag buttons and two grids of tags for channels "1" and "2". It
 * loads the tags through KSGetTagsTask and opens BookRankListActivity with the chosen tag's search
 * extras, or opens SearchActivity. The root view is inflated once and reused. Tags are requested
 * the first time the view exists while the page is visible. The task reports back through
 * callbacks. OnGetTagListFromCache creates the grid adapters, and OnGetTagListSuccess only updates
 * them, so the success path relies on the cache callback having run first.
 */
package com.renmelio.ksgb.zwtd.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.adapter.TagGridAdapter;
import com.renmelio.ksgb.zwtd.activities.BookRankListActivity;
import com.renmelio.ksgb.zwtd.activities.SearchActivity;
import com.renmelio.ksgb.zwtd.enums.BookListShowType;
import com.renmelio.ksgb.reader.model.BookTag;
import com.renmelio.ksgb.zwtd.tasks.KSGetTagsTask;
import com.renmelio.ksgb.zwtd.utils.KFCommonFuns;
import com.renmelio.ksgb.zwtd.views.ObservableScrollView;

import java.util.List;

/***
 *   分类 页面
 *
 */
public class SortFragment extends BaseStatisticsFragment implements View.OnClickListener, AdapterView.OnItemClickListener, KSGetTagsTask.KSGetTagsTaskCallback {
    /**
     * Kept across view recreation, so inflation, listener binding and the first tag load happen
     * once per fragment instance.
     */
    View rootView;
    ImageButton backButton;
    TextView titleView;
    ImageButton searchButton;
    ImageView navBackground;
    ObservableScrollView scrollView;
    Button boy1Button;
    Button boy2Button;
    Button girl1Button;
    Button girl2Button;
    GridView boyGrid;
    GridView girlGrid;
    TagGridAdapter boyAdapter;
    TagGridAdapter girlAdapter;

    /**
     * Non-null once loadTags has run. setUserVisibleHint checks it so that a second request is
     * never started.
     */
    KSGetTagsTask tagsTask;

    /**
     * Indices 0 to 3 feed the boy1, boy2, girl1 and girl2 buttons, in that order.
     */
    List<BookTag> topTags;
    List<BookTag> boyTags;
    List<BookTag> girlTags;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.v2_fragment_sort, container, false);
            initViews();
            bindListeners();

            // Tags are requested on the first inflation if the fragment is visible to the user at
            // that moment, else when it is first shown.
            if (getUserVisibleHint()) {
                loadTags();
            }
        } else {
            // A reused root view may still be attached to its previous container. Returning it
            // while it still has a parent would make Android throw IllegalStateException when the
            // view is added again.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A page inflated off-screen requests its tags once it is shown.
        if (getUserVisibleHint() && rootView != null && tagsTask == null) {
            loadTags();
        }
    }

    void initViews() {
        scrollView = (ObservableScrollView) rootView.findViewById(R.id.fs_sv);
        backButton = (ImageButton) rootView.findViewById(R.id.nav_back);
        titleView = (TextView) rootView.findViewById(R.id.nav_title);
        searchButton = (ImageButton) rootView.findViewById(R.id.nav_search);
        navBackground = (ImageView) rootView.findViewById(R.id.nav_bg);
        // INVISIBLE hides the back button but keeps its layout space, so the title stays in place.
        backButton.setVisibility(View.INVISIBLE);
        titleView.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.VISIBLE);

        boy1Button = (Button) rootView.findViewById(R.id.fs_sort_boy1_bt);
        boy2Button = (Button) rootView.findViewById(R.id.fs_sort_boy2_bt);
        girl1Button = (Button) rootView.findViewById(R.id.fs_sort_girl1_bt);
        girl2Button = (Button) rootView.findViewById(R.id.fs_sort_girl2_bt);
        boyGrid = (GridView) rootView.findViewById(R.id.fs_boy_gv);
        girlGrid = (GridView) rootView.findViewById(R.id.fs_girl_gv);
    }

    void bindListeners() {
        backButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        boy1Button.setOnClickListener(this);
        boy2Button.setOnClickListener(this);
        girl1Button.setOnClickListener(this);
        girl2Button.setOnClickListener(this);
        boyGrid.setOnItemClickListener(this);
        girlGrid.setOnItemClickListener(this);
    }

    /**
     * Runs at most once per fragment instance. onCreateView calls it only on the first inflation,
     * and setUserVisibleHint calls it only while tagsTask is still null. Besides starting the
     * task, it sets the title and installs the scroll listener that fades the navigation
     * background.
     */
    void loadTags(){
        titleView.setText(getActivity().getString(R.string.nav_sort));
        tagsTask = new KSGetTagsTask(getActivity());
        tagsTask.setCallback(this);
        // THREAD_POOL_EXECUTOR runs the task in parallel instead of queuing it on AsyncTask's
        // default serial executor.
        tagsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        //初始化导航条背景
        navBackground.setAlpha(0.0f);
        scrollView.setScrollViewListener(new ObservableScrollView.ScrollViewListener(){
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY) {
                // The background fades in over the first 50 dp of scrolling. If dip2px returns
                // 100, a scroll of y=40 gives alpha 0.4, and y=150 is clamped to 1.0.
                float maxAlphaY = KFCommonFuns.dip2px(getActivity(), 50.0f);
                float currentY = y;
                if(currentY > maxAlphaY){
                    navBackground.setAlpha(1.0f);
                }else{
                    navBackground.setAlpha(currentY / maxAlphaY);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        long time = System.currentTimeMillis();
        if (time - lastClickTime < 600) {
            return;
        }
        lastClickTime = time;

        // Each top button opens the rank list for its topTags entry, sending the tag's name and
        // channel. Until enough tags have arrived, the click does nothing. For example, with three
        // tags girl2Button is inert.
        if (v.getId() == searchButton.getId()) {
            Intent intent = new Intent(getActivity(), SearchActivity.class);
            startActivity(intent);
        }else if(v.getId() == boy1Button.getId()){
            if(topTags != null && topTags.size() >= 1){
                Intent intent = new Intent(getActivity(), BookRankListActivity.class);
                intent.putExtra("TAG_TYPE", BookListShowType.ST_TAG);
                intent.putExtra("TAG_SEARCH_KEYWORD", topTags.get(0).name);
                intent.putExtra("TAG_SEARCH_KEYWORD2", topTags.get(0).channel);
                startActivity(intent);
            }
        }else if(v.getId() == boy2Button.getId()){
            if(topTags != null && topTags.size() >= 2){
                Intent intent = new Intent(getActivity(), BookRankListActivity.class);
                intent.putExtra("TAG_TYPE", BookListShowType.ST_TAG);
                intent.putExtra("TAG_SEARCH_KEYWORD", topTags.get(1).name);
                intent.putExtra("TAG_SEARCH_KEYWORD2", topTags.get(1).channel);
                startActivity(intent);
            }
        }else if(v.getId() == girl1Button.getId()){
            if(topTags != null && topTags.size() >= 3){
                Intent intent = new Intent(getActivity(), BookRankListActivity.class);
                intent.putExtra("TAG_TYPE", BookListShowType.ST_TAG);
                intent.putExtra("TAG_SEARCH_KEYWORD", topTags.get(2).name);
                intent.putExtra("TAG_SEARCH_KEYWORD2", topTags.get(2).channel);
                startActivity(intent);
            }
        }else if(v.getId() == girl2Button.getId()){
            if(topTags != null && topTags.size() >= 4){
                Intent intent = new Intent(getActivity(), BookRankListActivity.class);
                intent.putExtra("TAG_TYPE", BookListShowType.ST_TAG);
                intent.putExtra("TAG_SEARCH_KEYWORD", topTags.get(3).name);
                intent.putExtra("TAG_SEARCH_KEYWORD2", topTags.get(3).channel);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long time = System.currentTimeMillis();
        if (time - lastClickTime < 600) {
            return;
        }
        lastClickTime = time;

        // Grid clicks send the tag's searchKeyword and extraKeyword. The second keyword is fixed
        // by grid: "1" for boyGrid and "2" for girlGrid.
        if(parent == boyGrid){
            Intent intent = new Intent(getActivity(), BookRankListActivity.class);
            intent.putExtra("TAG_TYPE", BookListShowType.ST_TAG);
            intent.putExtra("TAG_SEARCH_KEYWORD", boyTags.get(position).searchKeyword);
            intent.putExtra("TAG_SEARCH_KEYWORD2", "1");
            intent.putExtra("TAG_SEARCH_KEYWORD3", boyTags.get(position).extraKeyword);
            startActivity(intent);
        }else if(parent == girlGrid){
            Intent intent = new Intent(getActivity(), BookRankListActivity.class);
            intent.putExtra("TAG_TYPE", BookListShowType.ST_TAG);
            intent.putExtra("TAG_SEARCH_KEYWORD", girlTags.get(position).searchKeyword);
            intent.putExtra("TAG_SEARCH_KEYWORD2", "2");
            intent.putExtra("TAG_SEARCH_KEYWORD3", girlTags.get(position).extraKeyword);
            startActivity(intent);
        }
    }

    @Override
    public void OnGetTagListSuccess(List<BookTag> topTags, List<BookTag> boys, List<BookTag> girls) {
        // Stored for the click handlers, which read these lists by index.
        this.topTags = topTags;
        this.boyTags = boys;
        this.girlTags = girls;

        // Reuses the adapters that OnGetTagListFromCache created and attached.
        boyAdapter.setTags(boys);
        girlAdapter.setTags(girls);

        // The buttons are relabeled only when there are at least four top tags. With fewer, the
        // labels stay as they were, but the buttons whose index exists still respond to clicks.
        if(this.topTags.size() >= 4){
            boy1Button.setText(this.topTags.get(0).name);
            boy2Button.setText(this.topTags.get(1).name);
            girl1Button.setText(this.topTags.get(2).name);
            girl2Button.setText(this.topTags.get(3).name);
        }
    }

    @Override
    public void OnGetTagListFromCache(List<BookTag> topTags, List<BookTag> boys, List<BookTag> girls) {
        this.topTags = topTags;
        this.boyTags = boys;
        this.girlTags = girls;

        // A new adapter pair is built and attached each time cached data arrives.
        boyAdapter = new TagGridAdapter(getActivity(), boys);
        girlAdapter = new TagGridAdapter(getActivity(), girls);
        boyGrid.setAdapter(boyAdapter);
        girlGrid.setAdapter(girlAdapter);

        if(this.topTags.size() >= 4){
            boy1Button.setText(this.topTags.get(0).name);
            boy2Button.setText(this.topTags.get(1).name);
            girl1Button.setText(this.topTags.get(2).name);
            girl2Button.setText(this.topTags.get(3).name);
        }
    }

    @Override
    public void OnGetTagListFail(String msg) {

    }
}
