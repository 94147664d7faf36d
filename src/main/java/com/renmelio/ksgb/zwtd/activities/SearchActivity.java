/*
 * Drives a book search screen with three panels that replace one another: normalLayout with
 * history tags and a hot list, suggestListView with live suggestions while typing, and
 * searchLayout with paged results. onCreate wires views and listeners, then initData requests a
 * random page of five books for the hot list. Each KSGetBookListTask reports back through
 * OnGetBookListFinish or OnGetBookListError, which route by request code: hotRequestCode,
 * suggestRequestCode, or 555 for result pages. Typing starts a suggestion request, while doSearch,
 * pull-to-refresh and load-more request result pages tracked by pageNumber. History sits in
 * historyTags, read from SettingUtil under TAG_HISTORY on resume and written back on pause and
 * after each new search.
 */
package com.renmelio.ksgb.zwtd.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.adapter.BookListAdapter;
import com.renmelio.ksgb.zwtd.adapter.HotWordAdapter;
import com.renmelio.ksgb.zwtd.adapter.SuggestAdapter;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.enums.BookListShowType;
import com.renmelio.ksgb.zwtd.tasks.KSGetBookListTask;
import com.renmelio.ksgb.zwtd.tasks.KSSendSearchBookTask;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;
import com.renmelio.ksgb.zwtd.utils.StatusBarUtils;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import me.kaede.tagview.TagView;
import me.kaede.tagview.OnTagClickListener;
import me.kaede.tagview.Tag;

/**
 * The activity is its own listener for the views, the refresh layout and all three task kinds, so
 * callbacks from these sources share the fields below.
 */
public class SearchActivity extends BaseSwipeActivity implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener,
        TextView.OnEditorActionListener, BookListAdapter.BookListListener, KSGetBookListTask.KSGetBookListTaskCallback, OnLoadmoreListener, OnRefreshListener, OnTagClickListener {

    EditText searchInput;
    ImageButton closeButton;
    ImageButton clearInputButton;
    TagView tagView;
    ListView hotListView;
    ImageButton clearSearchButton;
    ImageButton searchButton;
    ListView suggestListView;
    LinearLayout normalLayout;

    ImageView noDataImage;

    /**
     * Results panel; whether it is visible decides keyboard handling in onStart and onResume.
     */
    RelativeLayout searchLayout;
    /**
     * Newest search first; doSearch keeps it at ten entries or fewer, and it is never null after
     * loadHistoryTags.
     */
    List<String> historyTags;
    /**
     * Kept so onItemClick can map a hot list position back to a book id.
     */
    List<KSBookBean> hotBooks;
    KSGetBookListTask randomTask;
    KSGetBookListTask suggestTask;
    /**
     * Only the latest result-page task keeps its callback; older ones are detached in fetchBooks.
     */
    KSGetBookListTask searchTask;
    SuggestAdapter suggestAdapter;
    List<KSBookBean> suggestBooks;
    RefreshLayout refreshLayout;
    ClassicsFooter refreshFooter;
    RecyclerView resultList;
    BookListAdapter resultAdapter;
    List<KSBookBean> resultBooks;
    private final int pageSize = 20;
    /**
     * Number of the next result page to request, starting at 1.
     */
    private int pageNumber = 1;
    //热门推荐列表请求码
    int hotRequestCode = 100;
    //搜索建议列表请求码
    int suggestRequestCode = 101;
    /**
     * Trimmed text of the last search, reused by later page loads and refreshes.
     */
    String keyword;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        StatusBarUtils.makeStatusBar(this);
        initViews();
        bindListeners();
        initData();
    }

    @Override
    protected void initViews() {
        searchInput = (EditText) findViewById(R.id.as_search_et);
        closeButton = (ImageButton) findViewById(R.id.as_close_ib);
        clearInputButton = (ImageButton) findViewById(R.id.as_clear_ib);
        tagView = (TagView) findViewById(R.id.as_tagview);
        hotListView = (ListView) findViewById(R.id.as_hot_lv);
        clearSearchButton = (ImageButton) findViewById(R.id.as_search_clear_ib);
        searchButton = (ImageButton) findViewById(R.id.as_search_ib);
        suggestListView = (ListView) findViewById(R.id.as_suggest_lv);
        normalLayout = (LinearLayout) findViewById(R.id.as_normal_ll);
        resultList = (RecyclerView) findViewById(R.id.as_listview);
        resultList.setLayoutManager(new LinearLayoutManager(this));
        refreshLayout = (RefreshLayout) findViewById(R.id.refresh_layout);
        refreshFooter = (ClassicsFooter) findViewById(R.id.refresh_layout_footer);
        searchLayout = (RelativeLayout) findViewById(R.id.as_search_rl);
        noDataImage = (ImageView) findViewById(R.id.as_nodata_iv);
        noDataImage.setVisibility(View.GONE);
    }

    @Override
    protected void bindListeners() {
        closeButton.setOnClickListener(this);
        clearInputButton.setOnClickListener(this);
        searchInput.setOnEditorActionListener(this);
        tagView.setOnTagClickListener(this);
        searchButton.setOnClickListener(this);
        suggestListView.setOnItemClickListener(this);
        searchInput.addTextChangedListener(this);
        clearSearchButton.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadmoreListener(this);
    }

    @Override
    protected void initData() {
        refreshLayout.setEnableAutoLoadmore(true);
        refreshFooter.setFinishDuration(10);
        searchInput.setFocusable(true);
        // nextInt(20) gives 0 to 19, so the hot list shows one of pages 1 to 20, five books each.
        int random = new Random().nextInt(20) + 1;
        randomTask = new KSGetBookListTask(this, BookListShowType.ST_RANDOM, "", hotRequestCode, random, 5);
        randomTask.setCallback(this);
        randomTask.execute();
        // Created here so afterTextChanged can clear it on the first keystroke.
        suggestBooks = new LinkedList<KSBookBean>();
        suggestAdapter = new SuggestAdapter(this);
        suggestListView.setAdapter(suggestAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        searchInput.setFocusable(true);
        searchInput.setFocusableInTouchMode(true);
        // Focus goes to the input only while results are hidden, so returning to a results screen
        // does not jump into editing.
        if (searchLayout.getVisibility() != View.VISIBLE)
            searchInput.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadHistoryTags();
        // The onStart soft input mode would otherwise show the keyboard over the results.
        if (searchLayout.getVisibility() == View.VISIBLE) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
    }

    void loadHistoryTags() {
        // A null result means nothing has been saved yet; it is replaced by an empty list so later
        // contains, add and clear calls work.
        historyTags = (List<String>) SettingUtil.getObject("TAG_HISTORY");
        tagView.removeAllTags();
        if (historyTags == null)
            historyTags = new LinkedList<String>();
        else {
            // At most the first ten entries become tags, for example twelve saved entries show
            // ten.
            for (int i = 0, count = historyTags.size() > 10 ? 10 : historyTags.size(); i < count; i++) {
                Tag tag = new Tag(historyTags.get(i));
                // Tags get black text on a transparent background and border, turning grey only
                // while pressed.
                tag.tagTextColor = Color.parseColor("#000000");
                tag.layoutColor = Color.parseColor("#00000000");
                tag.layoutColorPress = Color.parseColor("#555555");
                tag.radius = 20f;
                tag.tagTextSize = 14f;
                tag.layoutBorderSize = 1f;
                tag.layoutBorderColor = Color.parseColor("#00000000");
                tag.isDeletable = false;
                tagView.addTag(tag);
            }
        }
    }

    @Override
    protected void onPause() {
        // Saving on pause also persists a history wiped by clearInputButton, which only clears the
        // list in memory.
        SettingUtil.saveObject("TAG_HISTORY", historyTags);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (randomTask != null)
            randomTask.setCallback(null);
        if (suggestTask != null) {
            suggestTask.setCallback(null);
            suggestTask.cancel(true);
            suggestTask = null;
        }
        if (searchTask != null) {
            searchTask.setCallback(null);
            searchTask.cancel(true);
            searchTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == closeButton.getId())
            finish();
        else if (v.getId() == clearInputButton.getId()) {
            // Empties the list in place so the next onPause saves an empty history.
            historyTags.clear();
            tagView.removeAllTags();
        } else if (v.getId() == searchButton.getId()) {
            doSearch();
        } else if (v.getId() == clearSearchButton.getId()) {
            // setText fires afterTextChanged while resultBooks may still hold rows, which would
            // show the results panel; the visibility calls below set the normal panel after it.
            searchInput.setText("");
            clearSearchButton.setVisibility(View.GONE);
            if (resultBooks != null)
                resultBooks.clear();
            searchInput.setFocusable(true);
            searchInput.setFocusableInTouchMode(true);
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            searchInput.requestFocus();
            searchLayout.setVisibility(View.GONE);
            suggestListView.setVisibility(View.GONE);
            normalLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Handles both the keyboard's send action and a hardware Enter key, once on its key-down.
        if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN))
            doSearch();
        // Returning false leaves the event unconsumed, so the editor's default handling still
        // runs.
        return false;
    }

    /**
     * 执行搜索并保存搜索历史
     */
    void doSearch() {
        keyword = searchInput.getText().toString().trim();
        // The analytics event is sent even when the keyword is empty.
        MobclickAgent.onEvent(this, "UMENG_EVENT_SEARCH", keyword);
        if (!keyword.trim().equals("")) {
            // A repeated keyword keeps its current place and is not moved to the front.
            if (!historyTags.contains(keyword)) {
                historyTags.add(0, keyword);
                // With ten entries, adding one makes eleven and remove(10) drops the oldest.
                if (historyTags.size() > 10)
                    historyTags.remove(10);
                SettingUtil.saveObject("TAG_HISTORY", historyTags);
            }
            pageNumber = 1;
            loadSearchPage();
        }
        // Runs even for an empty keyword, redrawing the tags from storage.
        loadHistoryTags();
    }

    private void loadSearchPage() {
        // Passes the field pageSize of 20; fetchBooks takes it as a parameter that shadows the
        // field.
        fetchBooks(pageSize);
    }

    private void fetchBooks(int pageSize) {
        // A new search or refresh re-enables load-more after an earlier short page turned it off.
        if (pageNumber == 1)
            refreshLayout.resetNoMoreData();
        // A page still in flight is detached, so only the latest reply moves pageNumber.
        if (searchTask != null)
            searchTask.setCallback(null);
        searchTask = new KSGetBookListTask(this, BookListShowType.ST_SEARCH, keyword, 555, pageNumber, pageSize);
        // Results are requested ordered by "read_num DESC".
        searchTask.orderBy = "read_num DESC";
        searchTask.setCallback(this);
        searchTask.execute();
        // Incremented after the request is issued, so while a page is in flight pageNumber already
        // points at the next page. A pageNumber of 2 in the callback therefore means page 1 just
        // returned. A failed page takes it back.
        pageNumber++;
    }

    @Override
    public void onTagClick(int index, Tag tag) {
        searchInput.setText(tag.text);
        doSearch();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == hotListView) {
            String book_id = hotBooks.get(position).book_id;
            sendSearchRecord(book_id);
            openBookInfo(book_id);
        } else if (parent == suggestListView) {
            String book_id = suggestBooks.get(position).book_id;
            sendSearchRecord(book_id);
            openBookInfo(book_id);
        }
    }

    @Override
    public void OnGetBookListFinish(int requestCode, List<KSBookBean> result) {
        if (requestCode == 555) {
            // Only a first-page reply drops the old rows, so a refresh or new search replaces the
            // list while later pages append.
            if (pageNumber == 2 && resultBooks != null)
                resultBooks.clear();
            // Both are finished because either a pull-to-refresh or a load-more may have started
            // this request.
            if (refreshLayout != null) {
                refreshLayout.finishRefresh(true);
                refreshLayout.finishLoadmore(true);
            }
            // A short page ends paging, for example 13 books against a page size of 20.
            if (result.size() < pageSize)
                refreshLayout.finishLoadmoreWithNoMoreData();
            // The list stays shown when a later page comes back empty but earlier pages exist; the
            // no-data image appears only when both are empty.
            if ((result != null && result.size() != 0) || (resultBooks != null && resultBooks.size() != 0)) {
                noDataImage.setVisibility(View.GONE);
                if (resultBooks == null)
                    resultBooks = new LinkedList<KSBookBean>();
                if (result != null)
                    resultBooks.addAll(result);
                // The adapter is built once over resultBooks, so later pages only need
                // notifyDataSetChanged.
                if (resultAdapter == null) {
                    resultAdapter = new BookListAdapter(this, resultBooks, keyword);
                    resultAdapter.setListener(this);
                    resultList.setAdapter(resultAdapter);
                }
                resultAdapter.notifyDataSetChanged();
            } else {
                noDataImage.setVisibility(View.VISIBLE);
                if (resultAdapter != null)
                    resultAdapter.notifyDataSetChanged();
            }
            // Every result reply hides the keyboard and switches to the results panel.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            searchLayout.setVisibility(View.VISIBLE);
            suggestListView.setVisibility(View.GONE);
            normalLayout.setVisibility(View.GONE);
        } else if (result != null) {
            if (requestCode == hotRequestCode) {
                HotWordAdapter adapter = new HotWordAdapter(this, result);
                hotListView.setAdapter(adapter);
                hotListView.setOnItemClickListener(this);
                hotBooks = result;
            } else if (requestCode == suggestRequestCode) {
                suggestBooks.clear();
                // After this assignment suggestBooks and result are the same list, so removing
                // from result below shrinks suggestBooks.
                suggestBooks = result;
                // If the input was emptied while the request ran, the adapter is left without the
                // new books.
                if (searchInput.getText().toString().trim().length() <= 0)
                    return;
                // Filtering uses only the first character of the trimmed input, for example "abc"
                // keeps titles containing "a".
                String key = searchInput.getText().toString().trim().substring(0, 1);
                // 只保留标题包含输入首字的书籍
                for (int i = 0; i < suggestBooks.size(); ) {
                    if (!result.get(i).book_title.contains(key)) {
                        result.remove(i);
                    } else {
                        i++;
                    }
                }
                suggestAdapter.setBooks(suggestBooks);
            }
        }
    }

    @Override
    public void OnGetBookListError(int requestCode) {
        if (requestCode == 555)
            pageNumber--;
        if (refreshLayout != null) {
            refreshLayout.finishRefresh(true);
            // Load-more is finished as failed, while the refresh is still marked successful.
            refreshLayout.finishLoadmore(false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String searchTagName = searchInput.getText().toString().trim();
        // Three states: empty input with existing results shows the results, any text shows
        // suggestions, and empty input without results shows history and hot books.
        if (searchTagName.equals("") && resultBooks != null && resultBooks.size() > 0) {
            searchLayout.setVisibility(View.VISIBLE);
            suggestListView.setVisibility(View.GONE);
            normalLayout.setVisibility(View.GONE);
        } else if (!searchTagName.equals("")) {
            suggestListView.setVisibility(View.VISIBLE);
            normalLayout.setVisibility(View.GONE);
            searchLayout.setVisibility(View.GONE);
            // The earlier suggestion request is detached and cancelled so a slower reply cannot
            // overwrite suggestions for newer text.
            if (suggestTask != null) {
                suggestTask.setCallback(null);
                suggestTask.cancel(true);
            }
            // Old suggestions are cleared at once, before the new request replies.
            suggestBooks.clear();
            suggestAdapter.setKeywords(searchInput.getText().toString());
            suggestAdapter.notifyDataSetChanged();
            if (suggestTask != null) {
                suggestTask.setCallback(null);
                suggestTask.cancel(true);
            }
            // Asks for the first five matching books.
            suggestTask = new KSGetBookListTask(this, BookListShowType.ST_SEARCH, searchTagName, "", suggestRequestCode, 1, 5);
            suggestTask.orderBy = "read_num DESC";
            suggestTask.setCallback(this);
            suggestTask.execute();
            clearSearchButton.setVisibility(View.VISIBLE);
        } else {
            clearSearchButton.setVisibility(View.GONE);
            suggestListView.setVisibility(View.GONE);
            normalLayout.setVisibility(View.VISIBLE);
            searchLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPlotLabelClick(String tagName) {
        // Null or empty tag names are ignored; others open BookListActivity filtered by that tag.
        if (tagName != null && !tagName.equals("")) {
            Intent intent = new Intent(this, BookListActivity.class);
            intent.putExtra("TAG_TYPE", BookListShowType.ST_TAG);
            intent.putExtra("TAG_SEARCH_KEYWORD", tagName);
            startActivity(intent);
        }
    }

    @Override
    public void onBookClick(KSBookBean book) {
        if (book != null) {
            // The selected book id is sent by a task whose result is not read here.
            sendSearchRecord(book.book_id);
            openBookInfo(book.book_id);
        }
    }

    void sendSearchRecord(String bookId) {
        KSSendSearchBookTask task = new KSSendSearchBookTask(bookId);
        task.execute();
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        // Starting again from page 1 makes the first-page reply replace the current results.
        pageNumber = 1;
        loadSearchPage();
    }

    @Override
    public void onLoadmore(RefreshLayout refreshLayout) {
        // Uses the current pageNumber, which already points past the last page that was requested.
        loadSearchPage();
    }
}
