/*
 * Logs the user in through QQ or WeChat, then binds that account on the app's server. A button tap
 * asks UMShareAPI for the platform's user info, and on success the uid, name, avatar and access
 * token go to a KSBindOauthTask. If the bind reports that book state changed, a chain follows:
 * KSClearOldUserInfoTask, then KSBookShelfListTask, whose books are written into BookShelfDao
 * before the activity closes, with up to three retries of the shelf request. Each step's result
 * comes back through the callback methods this activity implements, and MobclickAgent events
 * record the steps.
 */
package com.renmelio.ksgb.zwtd.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.bean.KSBookShelfBean;
import com.renmelio.ksgb.zwtd.dao.BookShelfDao;
import com.renmelio.ksgb.zwtd.tasks.KSBindOauthTask;
import com.renmelio.ksgb.zwtd.tasks.KSBookShelfListTask;
import com.renmelio.ksgb.zwtd.tasks.KSClearOldUserInfoTask;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;
import com.renmelio.ksgb.zwtd.utils.StatusBarUtils;
import com.renmelio.ksgb.zwtd.utils.ToastMaker;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.List;
import java.util.Map;

public class KSLoginActivity extends BaseSwipeActivity implements
    View.OnClickListener,
    KSBindOauthTask.KSBindOauthTaskCallback,
    KSBookShelfListTask.KSBookShelfListTaskCallback,
    KSClearOldUserInfoTask.KSClearOldUserInfoTaskCallback
{
    ImageButton backButton = null;
    TextView titleView = null;
    ImageButton wechatButton = null;
    ImageButton qqButton = null;

    KSBindOauthTask oauthTask = null;

    /**
     * Book id from the TAG_BOOK_ID extra, null when the extra is absent; it is used only by
     * KSClearOldUserInfoTask after a bind that changed book state.
     */
    String bookId = null;

    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // 加载视图
        setContentView( R.layout.activity_login );
        StatusBarUtils.makeStatusBar( this );
        // 获取书籍bookId
        bookId = getIntent().getStringExtra( "TAG_BOOK_ID" );
        // 初始化视图
        initViews();
        // 绑定事件
        bindListeners();
        // 初始化数据
        initData();
        // 进入页面
        MobclickAgent.onEvent( this, "UMENG_EVENT_LOGIN_OPEN" );
    }

    /**
     * 初始化Activity中的views
     */
    @Override
    protected void initViews() {
        backButton = ( ImageButton ) findViewById( R.id.nav_back );
        titleView = ( TextView ) findViewById( R.id.nav_title );
        wechatButton = ( ImageButton ) findViewById( R.id.al_wechat_ib );
        qqButton = ( ImageButton ) findViewById( R.id.al_qq_ib );
    }

    /**
     * 为Activity中的views的操作绑定对应响应
     */
    @Override
    protected void bindListeners() {
        backButton.setOnClickListener( this );
        wechatButton.setOnClickListener( this );
        qqButton.setOnClickListener( this );
    }

    /**
     * 初始化Activity中的数据
     */
    @Override
    protected void initData() {
        backButton.setVisibility( View.VISIBLE );
        titleView.setVisibility( View.VISIBLE );
        titleView.setText( R.string.login );
    }

    @Override
    public void onClick( View v ) {
        if ( v.getId() == backButton.getId() ) {
            finish();
        } else if ( v.getId() == qqButton.getId() ) {
            // 友盟统计事件
            MobclickAgent.onEvent( this, "UMENG_EVENT_LOGIN_OPEN", "qq" );
            // Starts the QQ authorization; the listener below runs only once onActivityResult has
            // forwarded the platform's result to UMShareAPI.
            UMShareAPI.get( this ).getPlatformInfo( this, SHARE_MEDIA.QQ, new UMAuthListener() {
                @Override
                public void onStart( SHARE_MEDIA platform ) {
                    ToastMaker.showToastShort( R.string.start2login );
                }

                @Override
                public void onComplete( SHARE_MEDIA platform, int action, Map<String, String> data ) {
                    // Values come from the user info map the social SDK returns; a missing key
                    // yields null, which is passed on to the bind task unchanged.
                    String accessToken = data.get( "accessToken" );
                    String uid = data.get( "uid" );
                    String name = data.get( "name" );
                    String gender = data.get( "gender" );
                    String avatar = data.get( "iconurl" );

                    // Gender is saved locally before the server bind starts, so it stays stored
                    // even if the bind fails.
                    SettingUtil.setString( "OAUTH_GENDER", gender );
                    // 第三方登录成功以后就在服务器上进行登录
                    oauthTask = new KSBindOauthTask( uid, name, "QQ", avatar, accessToken );
                    oauthTask.setCallback( KSLoginActivity.this );
                    oauthTask.execute();
                    // No dismissWaiting follows in this flow; it ends with releaseDialogs or with
                    // finish.
                    showWaiting();
                    // 友盟统计事件
                    MobclickAgent.onEvent( KSLoginActivity.this, "UMENG_EVENT_LOGIN_STATE", "qq success" );
                }

                @Override
                public void onError( SHARE_MEDIA platform, int action, Throwable t ) {
                    ToastMaker.showToastShort( R.string.error_login );
                    // 友盟统计事件
                    MobclickAgent.onEvent( KSLoginActivity.this, "UMENG_EVENT_LOGIN_STATE", "qq error" );
                }

                @Override
                public void onCancel( SHARE_MEDIA platform, int action ) {
                    ToastMaker.showToastShort( R.string.cancel_login );
                    // 友盟统计事件
                    MobclickAgent.onEvent( KSLoginActivity.this, "UMENG_EVENT_LOGIN_STATE", "qq cancel" );
                }
            } );
        } else if ( v.getId() == wechatButton.getId() ) {
            // 友盟统计事件
            MobclickAgent.onEvent( this, "UMENG_EVENT_LOGIN_OPEN", "wechat" );
            // Same flow as the QQ branch with the WEIXIN platform, except that here the waiting
            // indicator is shown before the bind task starts.
            UMShareAPI.get( this ).getPlatformInfo( this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
                @Override
                public void onStart( SHARE_MEDIA platform ) {
                    ToastMaker.showToastShort( R.string.start2login );
                }

                @Override
                public void onComplete( SHARE_MEDIA platform, int action, Map<String, String> data ) {
                    // 友盟统计事件
                    MobclickAgent.onEvent( KSLoginActivity.this, "UMENG_EVENT_LOGIN_STATE", "wechat success" );
                    String uid = data.get( "uid" );
                    String name = data.get( "name" );
                    String gender = data.get( "gender" );
                    String avatar = data.get( "iconurl" );
                    String accessToken = data.get( "accessToken" );
                    SettingUtil.setString( "OAUTH_GENDER", gender );
                    showWaiting();
                    oauthTask = new KSBindOauthTask( uid, name, "WEIXIN", avatar, accessToken );
                    oauthTask.setCallback( KSLoginActivity.this );
                    oauthTask.execute();
                }

                @Override
                public void onError( SHARE_MEDIA platform, int action, Throwable t ) {
                    ToastMaker.showToastShort( R.string.error_login );
                    // 友盟统计事件
                    MobclickAgent.onEvent( KSLoginActivity.this, "UMENG_EVENT_LOGIN_STATE", "wechat error" );
                }

                @Override
                public void onCancel( SHARE_MEDIA platform, int action ) {
                    // 友盟统计事件
                    MobclickAgent.onEvent( KSLoginActivity.this, "UMENG_EVENT_LOGIN_STATE", "wechat cancel" );
                    ToastMaker.showToastShort( R.string.cancel_login );
                }
            } );
        }
    }

    /**
     * bookStateChanged decides whether the local shelf must be rebuilt; if not, the activity just
     * closes after a successful bind.
     */
    @Override
    public void OnKSBindOauthTaskSuccess( boolean bookStateChanged ) {
        SettingUtil.setBoolean( "IS_NO_BINDING_OAUTH", true );
        ToastMaker.showToastShort( R.string.bind_success );
        MobclickAgent.onEvent( this, "UMENG_EVENT_LOGIN_STATE", "bind success" );
        if ( bookStateChanged ) {
            // Resets the shelf retry counter so each new rebuild gets its full three retries.
            retryCount = 0;
            // 开始初始化书架
            showMessage( "正在准备您的书架..." );
            // Old user data is cleared first, and only OnClearOldUserInfos starts the shelf
            // download, so the two steps never overlap.
            KSClearOldUserInfoTask clearTask = new KSClearOldUserInfoTask( bookId );
            clearTask.setCallback( this );
            clearTask.execute();
        } else {
            finish();
        }
    }

    @Override
    public void OnKSBindOauthTaskFail() {
        MobclickAgent.onEvent( this, "UMENG_EVENT_LOGIN_STATE", "bind fail" );
        ToastMaker.showToastShort( R.string.bind_fail );
        // A bind failure ends the flow here; the user can tap a platform button again.
        this.releaseDialogs();
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        // Forwarding the result lets the authorization started in onClick reach its
        // UMAuthListener.
        UMShareAPI.get( this ).onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void OnClearOldUserInfos() {
        showMessage( "正在更新书架..." );
        // 开始下载书架
        KSBookShelfListTask bookTask = new KSBookShelfListTask( this );
        bookTask.setCallback( this );
        bookTask.execute();
    }

    @Override
    public void OnGetBookShelfListSuccess( List<KSBookBean> allBooks ) {
        for ( KSBookBean book : allBooks ) {
            // Each shelf entry is built from the book's id, title and cover URL plus the current
            // time in milliseconds; the remaining arguments are null, zero or empty.
            KSBookShelfBean shelfBook = new KSBookShelfBean( book.book_id, null, 0, System.currentTimeMillis(),
                    book.book_title, "", book.cover_url, 0.0F );
            BookShelfDao.getInstance().insertOrUpdate( shelfBook );
            // The message updates once per book, so the last book's title shows until
            // releaseDialogs runs.
            showMessage( "正在更新图书[" + book.book_title + "]" );
        }

        ToastMaker.showToastShort( "更新完毕" );
        this.releaseDialogs();
        finish();
    }

    /**
     * Count of failed shelf requests in the current rebuild. The first to third failures each
     * start a new request; the fourth makes it 4, which is above 3, so the activity gives up and
     * closes, meaning the shelf is requested at most four times.
     */
    int retryCount = 0;

    @Override
    public void OnGetBookShelfListFail() {
        retryCount++;
        if ( retryCount > 3 ) {
            ToastMaker.showToastShort( "书架更新失败" );
            this.releaseDialogs();
            finish();
        } else {
            // 开始下载书架
            KSBookShelfListTask bookTask = new KSBookShelfListTask( this );
            bookTask.setCallback( this );
            bookTask.execute();
        }
    }
}
