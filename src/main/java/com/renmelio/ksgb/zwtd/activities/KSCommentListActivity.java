/*
 * Shows the comments of the book that BookCenter reports as current, fetched from the server page
 * by page. initData creates the shared comments list and hands it to CommentAdapter, then
 * loadComments starts a KSGetCommentListTask for pageIndex. The task reports back through
 * OnGetCommentListSuccess or OnGetCommentListFail, which fill that list and finish the refresh
 * layout's spinners. Pull-to-refresh sets pageIndex back to 1 so the next result replaces the
 * list, and load-more asks for the page after the last one received. Tapping the comment bar opens
 * a CommentPopup over a dark overlay, and tapping the overlay closes it.
 */
package com.renmelio.ksgb.zwtd.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.adapter.CommentAdapter;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.enums.KSCommentListType;
import com.renmelio.ksgb.zwtd.tasks.KSGetCommentListTask;
import com.renmelio.ksgb.zwtd.utils.StatusBarUtils;
import com.renmelio.ksgb.zwtd.utils.ToastMaker;
import com.renmelio.ksgb.zwtd.utils.bookpage.BookCenter;
import com.renmelio.ksgb.zwtd.views.a.CommentPopup;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 显示评论列表的Activity
 */

public class KSCommentListActivity extends BaseSwipeActivity implements
    View.OnClickListener,
    KSGetCommentListTask.KSGetCommentListTaskCallback,
    CommentPopup.CommentDismissListener,
    OnLoadmoreListener,
    OnRefreshListener
{
    TextView titleView = null;
    ImageButton backButton = null;
    RefreshLayout refreshLayout = null;
    ClassicsFooter footer = null;
    ListView commentListView = null;

    CommentAdapter commentAdapter = null;
    KSBookBean book = null;
    // 从服务器上拉取下来的评论
    List<JSONObject> comments = null;
    /**
     * Page number the next request asks for. It starts at 1, grows by one after each successful
     * page that reports more, and goes back to 1 on pull-to-refresh; for example, after pages 1
     * and 2 both report more it is 3, so load-more fetches page 3.
     */
    int pageIndex = 1;

    /**
     * Most recent comment request, kept so onDestroy can clear its callback.
     */
    KSGetCommentListTask commentTask = null;

    RelativeLayout commentLayout = null;
    RelativeLayout mainLayout = null;
    /**
     * Dimming layer made visible while the comment popup is open; a click on it dismisses the
     * popup.
     */
    FrameLayout darkOverlay = null;
    CommentPopup commentPopup = null;

    /**
     * The layout must be set before initViews looks up views, and initViews must run before
     * bindListeners and initData, which use those fields.
     */
    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // 加载视图
        setContentView( R.layout.activity_comment_list );
        StatusBarUtils.makeStatusBar( this );
        // 初始化视图
        initViews();
        // 绑定事件
        bindListeners();
        // 初始化数据
        initData();
    }

    @Override
    protected void initViews() {
        mainLayout = ( RelativeLayout ) findViewById( R.id.acl_main_rl );
        backButton = ( ImageButton ) findViewById( R.id.nav_back );
        titleView = ( TextView ) findViewById( R.id.nav_title );

        backButton.setVisibility( View.VISIBLE );
        titleView.setVisibility( View.VISIBLE );

        refreshLayout = ( RefreshLayout ) findViewById( R.id.acl_refresh_layout );
        footer = ( ClassicsFooter ) findViewById( R.id.acl_footer );
        commentListView = ( ListView ) findViewById( R.id.acl_comment_lv );
        commentLayout = ( RelativeLayout ) findViewById( R.id.acl_comment_rl );
        darkOverlay = ( FrameLayout ) findViewById( R.id.acl_dark_fl );
    }

    @Override
    protected void bindListeners() {
        refreshLayout.setOnRefreshListener( this );
        refreshLayout.setOnLoadmoreListener( this );
        backButton.setOnClickListener( this );
        commentLayout.setOnClickListener( this );
        darkOverlay.setOnClickListener( this );
    }

    @Override
    protected void initData() {
        try {
            // Lets the footer start a load-more by itself when the list reaches its end, and the
            // 10 ms finish duration makes the footer's end of loading nearly immediate.
            refreshLayout.setEnableAutoLoadmore( true );
            footer.setFinishDuration( 10 );
            comments = new ArrayList<>();
            // The book may be null; then the title keeps its layout text and loadComments returns
            // without any request.
            book = BookCenter.getSingleton().getCurrentBookInfo();
            if ( book != null ) {
                titleView.setText( book.book_title );
            }

            // The adapter gets the same list instance that the callbacks later clear and fill, so
            // notifyDataSetChanged is enough to show new pages.
            commentAdapter = new CommentAdapter( this, comments );
            commentListView.setAdapter( commentAdapter );
            // 显示loading, only when loadComments has a book to ask for
            if ( book != null ) {
                // Without a book no callback would ever run dismissWaiting, so the indicator would
                // stay up.
                showWaiting();
            }
            loadComments();
        } catch ( Exception e ) {
        }
    }

    void loadComments() {
        if ( book == null ) {
            return;
        }

        // A first-page request clears any earlier no-more-data state so load-more works again
        // after the list is reloaded.
        if ( this.pageIndex == 1 ) {
            this.refreshLayout.resetNoMoreData();
        }

        // Asks for up to 50 comments of the All type for the given page; the result arrives later
        // through the callback methods below.
        commentTask = new KSGetCommentListTask( book.book_id,
                KSCommentListType.All,
                pageIndex,
                50,
                0 );
        commentTask.setCallback( this );
        commentTask.execute();
    }

    @Override
    protected void onDestroy() {
        // Clears the callback held by the last task so a result arriving after destruction is not
        // delivered to this activity.
        if ( commentTask != null ) {
            commentTask.setCallback( null );
        }
        super.onDestroy();
    }

    @Override
    public void onRefresh( RefreshLayout refreshLayout ) {
        this.refreshLayout.resetNoMoreData();
        // Setting the page back to 1 makes OnGetCommentListSuccess clear the list before adding
        // the fresh first page.
        pageIndex = 1;
        loadComments();
    }

    @Override
    public void onLoadmore( RefreshLayout refreshLayout ) {
        // Uses pageIndex as the last success left it, so a page that failed is asked for again.
        loadComments();
    }

    @Override
    public void onClick( View view ) {
        if ( view.getId() == backButton.getId() ) {
            finish();
        } else if ( view.getId() == commentLayout.getId() ) {
            // A new popup is made on each tap and anchored to the main layout; the overlay stays
            // visible until onDismissed hides it.
            darkOverlay.setVisibility( View.VISIBLE );
            commentPopup = new CommentPopup( this );
            commentPopup.setListener( this );
            commentPopup.show( this.mainLayout );

        } else if ( view.getId() == darkOverlay.getId() ) {
            try {
                if ( commentPopup != null ) {
                    commentPopup.dismiss();
                }
            } catch ( Exception e ) {
            }
        }
    }

    @Override
    public void OnGetCommentListSuccess( List<JSONObject> pageComments,
            int hotCount,
            boolean hasMore,
            int totalCount ) {
        dismissWaiting();
        // Clearing only for page 1 makes a refresh replace the list while later pages append to
        // it.
        if ( pageIndex == 1 ) {
            comments.clear();
        }

        // Both spinners are finished because this callback cannot tell whether a refresh or a
        // load-more started the request.
        if ( refreshLayout != null ) {
            refreshLayout.finishRefresh( true );
            refreshLayout.finishLoadmore( true );
        }

        comments.addAll( pageComments );
        if ( commentAdapter != null ) {
            commentAdapter.notifyDataSetChanged();
        }

        // Advancing only when the server reports more keeps load-more from asking past the end;
        // otherwise the footer switches to its no-more-data state.
        if ( hasMore ) {
            pageIndex++;
        } else {
            refreshLayout.finishLoadmoreWithNoMoreData();
        }
    }

    @Override
    public void OnGetCommentListFail( int errorCode ) {
        // pageIndex stays unchanged, so the next refresh or load-more retries the same page;
        // finishLoadmore(false) ends load-more as failed.
        dismissWaiting();
        ToastMaker.showToastShort( R.string.error_net );
        if ( refreshLayout != null ) {
            refreshLayout.finishRefresh( true );
            refreshLayout.finishLoadmore( false );
        }

        if ( comments != null && comments.size() > 0 ) {
            commentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDismissed() {
        // Hides the overlay shown in onClick once the popup reports that it has closed.
        darkOverlay.setVisibility( View.GONE );
    }
}
