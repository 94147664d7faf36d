/*
 * Shows two tabs of the user's books: a read-history list fed by ReadHistoryAdapter and a
 * purchased list fetched from the server in pages of 40. showTab swaps tab colors and which list
 * is visible, and the first time the purchased tab opens it creates buyBooks, its adapter and the
 * first KSGetBuyListTask. Later pages come from load-more and a full reload from pull-to-refresh,
 * both through loadBuyList, with results added in OnGetBuyList. Tapping a purchased item sets
 * BookCenter's current book, content id and page before opening ReadingActivity; tapping a read
 * item opens ReadingActivity by book id.
 */
package com.renmelio.ksgb.zwtd.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.adapter.BuyHistoryAdapter;
import com.renmelio.ksgb.zwtd.adapter.ReadHistoryAdapter;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.tasks.KSGetBuyListTask;
import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.StatusBarUtils;
import com.renmelio.ksgb.zwtd.utils.ToastMaker;
import com.renmelio.ksgb.zwtd.utils.bookpage.BookCenter;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KSMyBooksActivity extends BaseSwipeActivity implements
    View.OnClickListener,
    AdapterView.OnItemClickListener,
    KSGetBuyListTask.KSGetBuyListTaskCallback,
    OnLoadmoreListener,
    OnRefreshListener
{
    ImageButton backButton = null;
    TextView titleView = null;
    ImageView navBackground = null;

    Button readedTab = null;
    Button buyTab = null;

    FrameLayout readedLayout = null;
    FrameLayout buyLayout = null;
    SmartRefreshLayout buyRefreshLayout = null;
    ClassicsFooter buyFooter = null;

    ListView readedListView = null;
    ListView buyListView = null;

    List<KSBookBean> books = null;
    BuyHistoryAdapter buyAdapter = null;
    ReadHistoryAdapter readAdapter = null;

    KSGetBuyListTask buyTask = null;

    /**
     * Page the next buy request asks for: 1 on the first load and after a refresh, then one higher
     * after each page that reports more. After pages 1 and 2 both report more, load-more requests
     * page 3.
     */
    int page = 1;

    /**
     * Null until the purchased tab is first shown; together with buyTask it marks whether the
     * first load has started.
     */
    List<JSONObject> buyBooks = null;

    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_my_books );
        StatusBarUtils.makeStatusBar( this );

        initViews();
        bindListeners();
        initData();
    }

    @Override
    protected void initViews() {
        navBackground = ( ImageView ) findViewById( R.id.nav_bg );
        backButton = ( ImageButton ) findViewById( R.id.nav_back );
        titleView = ( TextView ) findViewById( R.id.nav_title );

        backButton.setVisibility( View.VISIBLE );
        titleView.setVisibility( View.VISIBLE );
        navBackground.setVisibility( View.GONE );


        readedTab = ( Button ) findViewById( R.id.amb_readed_bt );
        buyTab = ( Button ) findViewById( R.id.amb_buy_bt );
        readedLayout = ( FrameLayout ) findViewById( R.id.amb_readed_fl );
        buyLayout = ( FrameLayout ) findViewById( R.id.amb_buy_fl );
        buyRefreshLayout = ( SmartRefreshLayout ) findViewById( R.id.amb_buy_refresh_layout );
        buyFooter = ( ClassicsFooter ) findViewById( R.id.amb_buy_footer );
        readedListView = ( ListView ) findViewById( R.id.amb_read_lv );
        buyListView = ( ListView ) findViewById( R.id.amb_buy_lv );
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener( this );
        readedTab.setOnClickListener( this );
        buyTab.setOnClickListener( this );

        buyRefreshLayout.setOnRefreshListener( this );
        buyRefreshLayout.setOnLoadmoreListener( this );

        readedListView.setOnItemClickListener( this );
        buyListView.setOnItemClickListener( this );
    }

    @Override
    protected void initData() {
        titleView.setText( "我的书籍" );
        books = new ArrayList<>();

        readAdapter = new ReadHistoryAdapter( this );
        readedListView.setAdapter( readAdapter );
        // 显示数据
        Boolean readTab = getIntent().getBooleanExtra( "TAG_READ_OR_BUY", true );
        showTab( readTab );
    }

    @Override
    public void onClick( View v ) {
        if ( v.getId() == readedTab.getId() ) {
            showTab( true );

        } else if ( v.getId() == buyTab.getId() ) {
            showTab( false );
        } else if ( v.getId() == backButton.getId() ) {
            finish();
        }
    }

    /**
     * Each branch sets the colors of both tabs, so after any call exactly one tab is highlighted
     * and one list area is visible.
     */
    void showTab( Boolean readTab ) {
        if ( readTab ) {
            readedTab.setTextColor( getResources().getColor( R.color.nav_active_color ) );
            readedLayout.setBackgroundColor( getResources().getColor( R.color.nav_active_color ) );
            buyTab.setTextColor( getResources().getColor( R.color.black ) );
            buyLayout.setBackgroundColor( getResources().getColor( R.color.white ) );

            this.releaseDialogs();

            buyRefreshLayout.setVisibility( View.GONE );
            readedListView.setVisibility( View.VISIBLE );
        } else {
            readedTab.setTextColor( getResources().getColor( R.color.black ) );
            readedLayout.setBackgroundColor( getResources().getColor( R.color.white ) );
            buyTab.setTextColor( getResources().getColor( R.color.nav_active_color ) );
            buyLayout.setBackgroundColor( getResources().getColor( R.color.nav_active_color ) );

            // 首次打开已购标签时加载已购列表
            if ( buyBooks == null && buyTask == null ) {
                buyBooks = new ArrayList<>();
                buyAdapter = new BuyHistoryAdapter( this, buyBooks );
                buyListView.setAdapter( buyAdapter );

                showWaiting();

                buyTask = new KSGetBuyListTask( this, page, 40 );
                buyTask.setCallback( this );
                // Runs on the shared thread pool instead of the default serial executor, so it
                // does not wait behind other AsyncTasks.
                buyTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
            }

            buyRefreshLayout.setVisibility( View.VISIBLE );
            readedListView.setVisibility( View.GONE );
        }
    }

    @Override
    public void OnGetBuyList( JSONArray books, int totalCount, boolean hasMore ) {
        dismissWaiting();
        // Page 1 means a first load or a refresh, so existing rows are replaced rather than
        // appended.
        if ( page == 1 ) {
            this.buyBooks.clear();
        }

        if ( buyRefreshLayout != null ) {
            buyRefreshLayout.finishRefresh( true );
            buyRefreshLayout.finishLoadmore( true );
        }

        int count = books.length();
        // An element that cannot be read as an object is logged and skipped; the rest of the page
        // is still added.
        for ( int index = 0; index < count; index++ ) {
            try {
                this.buyBooks.add( books.getJSONObject( index ) );
            } catch ( Exception e ) {
                Log.e( "KSMyBooksActivity", e.toString() );
            }
        }

        if ( buyAdapter != null ) {
            buyAdapter.notifyDataSetChanged();
        }

        // The page advances only when the server reports more; otherwise the footer switches to
        // its no-more-data state.
        if ( hasMore ) {
            page++;
        } else {
            buyRefreshLayout.finishLoadmoreWithNoMoreData();
        }
    }

    @Override
    public void OnGetBuyListError() {
        dismissWaiting();
        ToastMaker.showToastShort( R.string.error_net );
        buyRefreshLayout.finishLoadmore( false );
        if ( buyRefreshLayout != null ) {
            buyRefreshLayout.finishRefresh( true );
            buyRefreshLayout.finishLoadmore( true );
        }
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout ) {
        // The layout passed in is buyRefreshLayout, the only one bound to this listener; resetting
        // it lets load-more work again after the end of the list was reached.
        refreshLayout.resetNoMoreData();
        page = 1;
        loadBuyList();
    }

    void loadBuyList() {
        buyTask = new KSGetBuyListTask( this, page, 40 );
        buyTask.setCallback( this );
        buyTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
    }

    @Override
    public void onLoadmore(RefreshLayout refreshLayout ) {
        // Requests the page the last success left, so a page that failed is asked for again.
        loadBuyList();
    }

    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
        if ( parent == buyListView ) {
            try {
                // position indexes buyBooks directly because buyAdapter was built over that same
                // list; a missing book_id or content_id throws, and the catch then opens nothing.
                JSONObject book = buyBooks.get( position );
                String bookId = book.getString( "book_id" );
                String contentId = book.getString( "content_id" );
                // BookCenter is pointed at this book and content id with page 0 before
                // ReadingActivity starts, so reading begins at that content's first page.
                BookCenter.getSingleton().setCurrentBook( bookId );
                BookCenter.getSingleton().getReadInfo().content_id = contentId;
                BookCenter.getSingleton().getReadInfo().current_page = 0;

                startActivity( ReadingActivity.createIntent( this, bookId ) );
            } catch ( Exception e ) {

            }
        } else if ( parent == readedListView ) {
            try {
                // The position indexes readAdapter's own books list, which backs the read-history
                // rows; a failed lookup is caught and opens nothing.
                startActivity( ReadingActivity.createIntent( this, readAdapter.books.get( position ).book_id ) );
            } catch ( Exception e ) {
            }
        }

    }

}
