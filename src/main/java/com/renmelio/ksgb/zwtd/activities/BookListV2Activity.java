/*
 * Shows a paged list of books for one BookListV2Type taken from the launching intent, with a title
 * picked by that type. initData builds a BookListV2Adapter over the shared books list and starts
 * the first load. loadBooks runs a KSGetBookListV2Task for pageIndex and then advances it. The
 * success callback replaces the list on page 1 and appends later pages; a page shorter than
 * pageSize turns off further load-more. The fail callback steps pageIndex back. Row taps open the
 * book page, and plot-label taps open BookListActivity filtered by that tag.
 */
package com.renmelio.ksgb.zwtd.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.adapter.BookListV2Adapter;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.enums.BookListShowType;
import com.renmelio.ksgb.zwtd.enums.BookListV2Type;
import com.renmelio.ksgb.zwtd.tasks.KSGetBookListV2Task;
import com.renmelio.ksgb.zwtd.utils.StatusBarUtils;
import com.renmelio.ksgb.zwtd.utils.ToastMaker;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;

import java.util.ArrayList;
import java.util.List;

public class BookListV2Activity extends BaseSwipeActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener, BookListV2Adapter.OnPlotLabelListener,
        KSGetBookListV2Task.KSGetBookListV2TaskCallback, OnLoadmoreListener, OnRefreshListener {

    RefreshLayout refreshLayout;
    ClassicsFooter footer;
    ListView listView;
    BookListV2Adapter adapter;
    /**
     * Backing list shared with the adapter. It is filled and cleared in place, then the adapter is
     * notified.
     */
    List<KSBookBean> books;
    KSGetBookListV2Task bookTask;
    RelativeLayout netErrorLayout;
    ImageView navBg;
    ImageButton backButton;
    TextView titleView;

    private final int pageSize = 20;
    /**
     * Next page to request. After loadBooks starts page N, this holds N+1, and N again if it fails.
     */
    private int pageIndex = 1;

    BookListV2Type listType;
    boolean hasMore = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_activity_book_list);
        StatusBarUtils.makeStatusBar(this);
        initViews();
        bindListeners();
        initData();
    }

    @Override
    protected void onDestroy() {

        // Clearing the callback stops the running task holding this activity as its listener after
        // it is destroyed.
        if (bookTask != null) {
            bookTask.setCallback(null);
            books.clear();
        }
        if (adapter != null)
            adapter.setListener(null);
        super.onDestroy();

    }

    @Override
    protected void initViews() {
        netErrorLayout = (RelativeLayout) findViewById(R.id.net_error_rl);
        refreshLayout = (RefreshLayout) findViewById(R.id.refresh_layout);
        footer = (ClassicsFooter) findViewById(R.id.refresh_layout_footer);
        listView = (ListView) findViewById(R.id.abl_listview);

        navBg = (ImageView) findViewById(R.id.nav_bg);
        backButton = (ImageButton) findViewById(R.id.nav_back);
        titleView = (TextView) findViewById(R.id.nav_title);

        backButton.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void bindListeners() {
        netErrorLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadmoreListener(this);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void initData() {
        refreshLayout.setEnableAutoLoadmore(true);
        footer.setFinishDuration(10);

        Intent intent = getIntent();
        // The list type comes only from this extra. It picks the title below and is passed to the
        // adapter and to every request.
        listType = (BookListV2Type) intent.getSerializableExtra("TAG_LIST_TYPE");

        switch (listType) {
            case CLASSICAL_FINISH:
                titleView.setText("经典完本");
                break;
            case FULL_FREE:
                titleView.setText("全本免费");
                break;
            case NEW_ONLINE:
                titleView.setText("新书上架");
                break;
            case CHIEF_PUSH:
                titleView.setText("主编推荐");
                break;
            case BOY_SORT:
                titleView.setText("男生小说");
                break;
            case GIRL_SORT:
                titleView.setText("女生小说");
                break;
            case NEW_UPDATE:
                titleView.setText("最近更新");
                break;
            case VIP:
                titleView.setText("VIP书库");
                break;
            default:
                break;
        }

        // The adapter reads the same list object, so every later change to books must be followed
        // by notifyDataSetChanged.
        books = new ArrayList<>();
        adapter = new BookListV2Adapter(this, books, listType);
        adapter.setListener(this);
        listView.setAdapter(adapter);

        // releaseDialogs closes this waiting dialog in both the success and the fail callback.
        showWaiting();
        loadBooks();
    }

    //books标签
    @Override
    public void onPlotLabelClick(String label) {

        // This 600 ms guard shares lastClickTime with onItemClick, so a label tap right after a
        // row tap is ignored as well.
        long curTick = System.currentTimeMillis();
        if ((curTick - lastClickTime) < 600)
            return;
        lastClickTime = curTick;

        if (label != null && (!label.equals(""))) {
            Intent intent = new Intent(BookListV2Activity.this, BookListActivity.class);
            intent.putExtra("TAG_TYPE", BookListShowType.ST_TAG);
            intent.putExtra("TAG_SEARCH_KEYWORD", label);
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long curTick = System.currentTimeMillis();
        if ((curTick - lastClickTime) < 600)
            return;
        lastClickTime = curTick;

        // A position outside the current books list is ignored instead of being looked up.
        if (books != null && position < books.size())
            openBookInfo(books.get(position).book_id);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == backButton.getId())
            finish();
        else if (v.getId() == netErrorLayout.getId()) {
            // A retry from the error layout starts again at page 1, so its reply replaces whatever
            // was listed.
            pageIndex = 1;
            loadBooks();
        }
    }

    //books加载
    private void loadBooks() {
        // Restarting at page 1 clears the no-more-data state that a short page may have set.
        if (pageIndex == 1)
            refreshLayout.resetNoMoreData();
        // A request still in flight is detached, so only the latest reply moves pageIndex.
        if (bookTask != null)
            bookTask.setCallback(null);
        bookTask = new KSGetBookListV2Task(this, listType, pageIndex, pageSize, 101);
        bookTask.setCallback(this);
        bookTask.execute();
        // Advanced after the task starts, so the callbacks see the requested page plus one.
        ++pageIndex;
    }

    @Override
    public void OnGetBookListV2Success(int code, BookListV2Type listType, List<KSBookBean> bookList) {
        netErrorLayout.setVisibility(View.GONE);
        // A value of 2 means this reply answers page 1, so earlier rows are dropped first.
        if (pageIndex == 2)
            books.clear();

        if (bookList != null) {
            books.addAll(bookList);
            adapter.notifyDataSetChanged();
        }

        if (refreshLayout != null) {
            refreshLayout.finishRefresh(true);
            refreshLayout.finishLoadmore(false);
        }

        releaseDialogs();

        // A short page means the end of the list was reached. For example, 7 rows against a
        // pageSize of 20 makes the footer show no more data and stops load-more until the next
        // page-1 load resets it.
        if (bookList != null && bookList.size() < pageSize)
            refreshLayout.finishLoadmoreWithNoMoreData();
    }

    @Override
    public void OnGetBookListV2Fail(int code, BookListV2Type listType) {
        // Steps back to the page that failed, so the next refresh or load-more asks for it again.
        --pageIndex;

        // The toast appears only when the error layout is already showing, that is, after a
        // repeated failure.
        if (netErrorLayout.getVisibility() == View.VISIBLE)
            ToastMaker.showToastShort(R.string.error_net);

        // Listed rows are kept on screen. The error layout is shown only when nothing has loaded.
        if (books != null && books.size() > 0)
            netErrorLayout.setVisibility(View.GONE);
        else
            netErrorLayout.setVisibility(View.VISIBLE);

        if (refreshLayout != null) {
            refreshLayout.finishRefresh(true);
            refreshLayout.finishLoadmore(false);
        }
        releaseDialogs();
    }

    @Override
    public void onRefresh(RefreshLayout refreshlayout) {
        // Refresh always starts at page 1, whose reply replaces the list.
        this.pageIndex = 1;
        loadBooks();
    }

    @Override
    public void onLoadmore(RefreshLayout refreshlayout) {
        // Load-more requests whatever page pageIndex currently holds.
        loadBooks();
    }
}
