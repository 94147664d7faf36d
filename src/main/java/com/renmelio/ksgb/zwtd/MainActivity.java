/*
 * Hosts the app's four-tab home screen. A bottom navigation bar drives fragment transactions that
 * add each tab's fragment to one content area the first time it is needed, and later switches hide
 * the fragment tracked in currentFragment and show the chosen one. onCreate starts a session when
 * no user ID is stored, builds the views, listeners and tabs, and then asks for version info if
 * auto-update is on. The version callbacks either show an upgrade dialog or load a start
 * advertisement, which can appear once per ad id as a dialog. While the activity is resumed, it
 * fetches banners and listens for connectivity changes so it can restart content downloads.
 */
package com.renmelio.ksgb.zwtd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renmelio.ksgb.zwtd.activities.BaseActivity;
import com.renmelio.ksgb.zwtd.activities.BookInfoActivity;
import com.renmelio.ksgb.zwtd.activities.KSWebViewActivity;
import com.renmelio.ksgb.zwtd.activities.RechargeV115Activity;
import com.renmelio.ksgb.zwtd.activities.VIPActivity;
import com.renmelio.ksgb.zwtd.fragments.BaseStatisticsFragment;
import com.renmelio.ksgb.zwtd.fragments.BookShelfFragment;
import com.renmelio.ksgb.zwtd.fragments.PersonalFragment;
import com.renmelio.ksgb.zwtd.fragments.SelectionV2Fragment;
import com.renmelio.ksgb.zwtd.fragments.SortFragment;
import com.renmelio.ksgb.reader.model.StartAdv;
import com.renmelio.ksgb.zwtd.tasks.KSGetAdvertisingImgTask;
import com.renmelio.ksgb.zwtd.tasks.KSGetBannersTask;
import com.renmelio.ksgb.zwtd.tasks.KSGetVersionInfoTask;
import com.renmelio.ksgb.zwtd.utils.KSDownloadContentCenter;
import com.renmelio.ksgb.zwtd.utils.NetUtil;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;
import com.renmelio.ksgb.zwtd.utils.StatusBarUtils;
import com.renmelio.ksgb.zwtd.utils.ToastMaker;
import com.renmelio.ksgb.zwtd.utils.upgrade.DownloadAppUtils;

/**
 * Implements three callbacks: tab events from the navigation bar, start-ad data from the
 * advertising task, and version results from the version task.
 */
public class MainActivity extends BaseActivity implements
        BottomNavigationBar.OnTabSelectedListener, KSGetAdvertisingImgTask.KSGetAdvertisingImgTaskCallback,
        KSGetVersionInfoTask.KSGetVersionInfoTaskCallback
{

    private BottomNavigationBar navigationBar;

    RelativeLayout container;


    /**
     * Null means the fragment has not yet been added to the fragment manager. Only the bookshelf
     * fragment is created in initData; the others are created on their first tab selection.
     */
    private BookShelfFragment bookshelfFragment;
    private PersonalFragment mineFragment;
    private SortFragment sortFragment;
    private SelectionV2Fragment discoveryFragment;
    FragmentManager fragmentManager;
    /**
     * The fragment shown now. Each tab switch hides it before showing the target, so it must
     * always refer to a fragment already added.
     */
    BaseStatisticsFragment currentFragment;
    /**
     * A fresh transaction is begun for every switch, because a committed transaction cannot be
     * used again.
     */
    FragmentTransaction transaction;

    KSGetAdvertisingImgTask advTask;

    StartAdv startAdv;

    /**
     * Tab requested by the launching intent. Any nonzero value makes the back key finish the
     * activity at once.
     */
    int fragmentIndex = 0;

    /**
     * Milliseconds of the last back press that showed the exit toast. Starting at 0 means the
     * first press is always outside the 2000 ms window.
     */
    long lastBackTime = 0;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_main );
        StatusBarUtils.makeStatusBar( this );
        // A missing or empty stored user ID means there is no session yet, so one is initialised
        // before the views start loading data.
        String userID = SettingUtil.getString( "USER_ID" );
        if ( userID == null || userID.equals( "" ) )
        {
            KSApplication.getInstance().initSession();
        }
        // initViews must run first, because bindListeners and initData both use navigationBar and
        // fragmentManager, which it assigns.
        initViews();
        bindListeners();
        initData();
        checkAppUpdate();
    }

    void checkAppUpdate()
    {
        // The setting defaults to false. When it is off, no version task runs, and so the start
        // advertisement, which is loaded only from OnNoNewVerson, is never requested either.
        boolean isAutoUpdate = SettingUtil.getBoolean( "SETTING_AUTO_UPDATE_APP", false );
        if ( isAutoUpdate )
        {
            KSGetVersionInfoTask getVersionInfoTask = new KSGetVersionInfoTask( this );
            getVersionInfoTask.setCallback( this );
            // Runs on the thread pool instead of the default serial executor, so it does not wait
            // behind other AsyncTasks such as the banner task.
            getVersionInfoTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
        }
    }

    @Override
    protected void initViews()
    {
        container = findViewById( R.id.container );
        fragmentManager = getSupportFragmentManager();
        navigationBar = findViewById( R.id.navigation );

    }

    @Override
    protected void bindListeners()
    {
        navigationBar.setTabSelectedListener( this );
    }

    public void selectTab( int index )
    {
        navigationBar.selectTab( index );
    }

    @Override
    protected void initData()
    {
        navigationBar.setMode( BottomNavigationBar.MODE_FIXED );
        navigationBar.setBackgroundStyle( BottomNavigationBar.BACKGROUND_STYLE_STATIC );
        navigationBar.setBarBackgroundColor( R.color.white );
        // Items are added in the order bookshelf, discovery, sort, personal. Their positions 0 to
        // 3 are the cases handled in onTabSelected and onTabReselected.
        navigationBar.addItem( new com.ashokvarma.bottomnavigation.BottomNavigationItem( R.drawable.nav_bookshelf, getString( R.string.nav_bookshelf ) )
                .setActiveColorResource( R.color.nav_active_color ).setInActiveColorResource( R.color.nav_menu_inactive_color ) )
                .addItem( new com.ashokvarma.bottomnavigation.BottomNavigationItem( R.drawable.nav_discovery, getString( R.string.nav_discovery ) )
                        .setActiveColorResource( R.color.nav_active_color ).setInActiveColorResource( R.color.nav_menu_inactive_color ) )
                .addItem( new com.ashokvarma.bottomnavigation.BottomNavigationItem( R.drawable.nav_sort, getString( R.string.nav_sort ) )
                        .setActiveColorResource( R.color.nav_active_color ).setInActiveColorResource( R.color.nav_menu_inactive_color ) )
                .addItem( new com.ashokvarma.bottomnavigation.BottomNavigationItem( R.drawable.nav_mine, getString( R.string.nav_personal ) )
                        .setActiveColorResource( R.color.nav_active_color ).setInActiveColorResource( R.color.nav_menu_inactive_color ) ).setFirstSelectedPosition( 0 ).initialise();
        // The extra key is used as spelled. When the extra is absent it defaults to 0, the
        // bookshelf.
        fragmentIndex = getIntent().getIntExtra( "TAG_FREGMENT_NO", 0 );

        // The bookshelf is added and made current before selectTab runs, so onTabSelected always
        // has a non-null currentFragment to hide. Example: with extra 2, selectTab(2) adds
        // sortFragment, hides the bookshelf and shows the sort tab.
        bookshelfFragment = new BookShelfFragment();
        transaction = fragmentManager.beginTransaction();
        transaction.add( R.id.content, bookshelfFragment );
        currentFragment = bookshelfFragment;
        transaction.commit();
        selectTab( fragmentIndex );
    }

    @Override
    public void onTabUnselected( int position )
    {

    }

    @Override
    public void onTabSelected( int position )
    {
        // For each tab: add its fragment the first time, hide the previous fragment if it differs,
        // then show the target. Fragments are hidden rather than removed, so their state survives
        // a tab switch.
        transaction = fragmentManager.beginTransaction();
        switch ( position )
        {
            case 0:
                if ( bookshelfFragment == null )
                {
                    bookshelfFragment = new BookShelfFragment();
                    transaction.add( R.id.content, bookshelfFragment );
                }
                if ( bookshelfFragment != currentFragment )
                {
                    transaction.hide( currentFragment );
                    currentFragment = bookshelfFragment;
                    // The book list reloads every time the user comes back to the shelf from
                    // another tab.
                    bookshelfFragment.refreshBookList();
                }
                transaction.show( bookshelfFragment );
                StatusBarUtils.makeStatusBarWithNoBG( this, true );
                break;
            case 1:
                if ( discoveryFragment == null )
                {
                    discoveryFragment = new SelectionV2Fragment();
                    transaction.add( R.id.content, discoveryFragment );
                }
                if ( discoveryFragment != currentFragment )
                {
                    transaction.hide( currentFragment );
                    currentFragment = discoveryFragment;
                    // The discovery fragment sets the status bar itself, while the other tabs call
                    // makeStatusBarWithNoBG directly.
                    discoveryFragment.updateStatusBar();
                }
                transaction.show( discoveryFragment );
                break;
            case 2:
                if ( sortFragment == null )
                {
                    sortFragment = new SortFragment();
                    transaction.add( R.id.content, sortFragment );
                }
                if ( sortFragment != currentFragment )
                {
                    transaction.hide( currentFragment );
                    currentFragment = sortFragment;
                }
                transaction.show( sortFragment );
                StatusBarUtils.makeStatusBarWithNoBG( this, true );
                break;
            case 3:
                if ( mineFragment == null )
                {
                    mineFragment = new PersonalFragment();
                    transaction.add( R.id.content, mineFragment );
                }
                if ( mineFragment != currentFragment )
                {
                    transaction.hide( currentFragment );
                    currentFragment = mineFragment;
                }
                transaction.show( mineFragment );
                StatusBarUtils.makeStatusBarWithNoBG( this, true );
                break;
        }
        // One commit applies the add, hide and show together.
        transaction.commit();
    }

    @Override
    public void onTabReselected( int position )
    {
        // Reselection only matters for the discovery tab. The other cases do nothing.
        switch ( position )
        {
            case 0:
                break;
            case 1:
                // a second tap on the discovery tab within 600 ms scrolls it back to the top
                long currentTime = System.currentTimeMillis();
                if ( currentTime - lastClickTime < 600 )
                {
                    discoveryFragment.scrollToTop();
                    return;
                }
                else
                {
                    lastClickTime = currentTime;
                }
                break;
            case 2:

                break;
            case 3:
                break;
        }
    }


    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // Only the back key's down event is handled here. All other keys go to the default
        // handling.
        if ( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN )
        {
            // When the activity was opened on a specific tab, back closes it immediately.
            if ( fragmentIndex != 0 )
            {
                finish();
            }
            else
            {

                // From another tab, back first switches to the shelf, and the same press still
                // runs the double-press check below. Example: a press at time t shows the toast
                // and records t. A second press before t+2000 finishes the activity; a later one
                // shows the toast again.
                if ( bookshelfFragment != currentFragment )
                {
                    selectTab( 0 );
                }

                if ( System.currentTimeMillis() - lastBackTime > 2000 )
                {
                    ToastMaker.showToastShort( "再按一次退出" );
                    lastBackTime = System.currentTimeMillis();
                }
                else
                {
                    finish();
                }
            }

            // Consuming the key stops the default back behaviour from finishing the activity on
            // the first press.
            return true;
        }
        return super.onKeyDown( keyCode, event );
    }

    /**
     * On a connectivity broadcast, a non-negative network state from NetUtil restarts the shared
     * download centre. Negative values are ignored.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( action.equals( ConnectivityManager.CONNECTIVITY_ACTION ) )
            {
                int networkType = NetUtil.getNetWorkState( context );
                if ( networkType >= 0 )
                {
                    KSDownloadContentCenter.getSingleton().startDownload();
                }
            }

        }
    };

    /**
     * Called from onResume and undone in onPause, so the receiver is registered only while the
     * activity is in the foreground. The two calls must stay paired, because unregistering a
     * receiver that is not registered throws IllegalArgumentException.
     */
    public void registerNetworkReceiver()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( ConnectivityManager.CONNECTIVITY_ACTION );
        registerReceiver( networkReceiver, intentFilter );
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // A new task is created on every resume, because an AsyncTask instance can execute only
        // once.
        KSGetBannersTask getBannersTask = new KSGetBannersTask( this );
        getBannersTask.execute();
        registerNetworkReceiver();
        StatusBarUtils.makeStatusBarWithNoBG( this, true );
    }

    @Override
    protected void onPause()
    {
        unregisterReceiver( networkReceiver );
        super.onPause();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults )
    {

    }

    @Override
    public void OnGetNewVersion( String new_version, int app_version, String update_info, String app_url )
    {
        // In this path the upgrade dialog is offered instead of the start advertisement.
        showUpgradeDialog( new_version, app_version, update_info, app_url );
    }

    @Override
    public void OnNoNewVerson()
    {
        loadStartAdv();
    }

    void loadStartAdv()
    {
        advTask = new KSGetAdvertisingImgTask();
        advTask.setCallback( this );
        advTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
    }

    @Override
    public void OnGetStartAdvData( final StartAdv adv )
    {
        // Nothing is shown when the ad is missing, has no image URL, was already shown for its id,
        // or falls outside its time window.
        if ( adv == null || adv.imageUrl == null || adv.imageUrl.equals( "" ) )
        {
            return;
        }
        if ( SettingUtil.isStartActivityPageIsShown( adv.id ) )
        {
            return;
        }

        // startTime and endTime are compared with seconds since the epoch, and both ends are
        // inclusive. Example: with startTime 100 and endTime 200, the ad shows for any curr from
        // 100 through 200.
        long curr = System.currentTimeMillis() / 1000;
        if ( curr < adv.startTime || curr > adv.endTime )
        {
            return;
        }

        // The ad is marked as shown before the dialog is built, so each ad id is displayed at most
        // once even if the user never taps it.
        SettingUtil.setStartActivityPageIsShown( adv.id );
        startAdv = adv;

        AlertDialog.Builder builder = new AlertDialog.Builder( this, R.style.NoBackGroundDialog );

        View contentView = View.inflate( this, R.layout.pop_start_adv, null );

        builder.setView( contentView );
        builder.setCancelable( true );
        SimpleDraweeView imageView = contentView.findViewById( R.id.psa_iv );
        ImageButton closeIB = contentView.findViewById( R.id.psa_close_ib );
        imageView.setImageURI( adv.imageUrl );

        // show() builds and displays the dialog. The click listeners are attached afterwards so
        // they can capture the final dialog reference.
        final AlertDialog dialog = builder.show();

        closeIB.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                dialog.dismiss();
            }
        } );

        // Tapping the image opens the ad's target and then closes the dialog. The close button
        // only dismisses it.
        imageView.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                handleStartAdv( adv );
                dialog.dismiss();
            }
        } );
    }

    /**
     * Maps the ad type to a screen: 1 recharge, 2 VIP, 3 book info with value as the book id, 4
     * web view with value as the URL. Any other type returns without starting anything.
     */
    public void handleStartAdv( StartAdv adv )
    {
        Intent intent = null;
        switch ( adv.type )
        {
            case 1:
                intent = new Intent( this, RechargeV115Activity.class );
                break;
            case 2:
                intent = new Intent( this, VIPActivity.class );
                break;
            case 3:
                intent = new Intent( this, BookInfoActivity.class );
                intent.putExtra( "TAG_INTENT_BOOK_ID", adv.value );
                break;
            case 4:
                intent = new Intent( this, KSWebViewActivity.class );
                intent.putExtra( "TAG_URL", adv.value );
                break;
            default:
                return;
        }
        if ( intent != null )
        {
            this.startActivity( intent );
        }

    }

    private void showUpgradeDialog( String version_name, int version_code, String info, String url )
    {
        // Returns early when the user already chose "no ask again" for this exact version name. A
        // different version name shows the dialog again.
        String versionShown = SettingUtil.getString( "UPGRADE_NOTICE_VERSION" );

        if ( versionShown.equals( version_name ) )
        {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder( this );

        View contentView = View.inflate( this, R.layout.dialog_custom_new_version, null );

        builder.setView( contentView );
        builder.setCancelable( true );
        Button btnOK = contentView.findViewById( R.id.dcnv_ok_bt );
        Button btnCancel = contentView.findViewById( R.id.dcnv_cancel_bt );

        TextView title = contentView.findViewById( R.id.dcnv_title );
        TextView content = contentView.findViewById( R.id.dcnv_content );

        final AlertDialog dialog = builder.show();
        title.setText( "发现新的版本 V" + version_name );
        content.setText( info );

        btnOK.setText( getString( R.string.upgrade ) );
        btnCancel.setText( getString( R.string.no_ask_again ) );

        // OK dismisses the dialog and starts a background download meant for automatic install.
        // Cancel stores the version name so that version is not offered again.
        btnOK.setOnClickListener( v -> {
            dialog.dismiss();
            DownloadAppUtils.downloadForAutoInstall( this, url, "renmelio.apk", "看书APP更新中" );
            ToastMaker.showToastShort( "后台升级中..." );
        } );
        btnCancel.setOnClickListener( v -> {
            SettingUtil.setString( "UPGRADE_NOTICE_VERSION", version_name );
            dialog.dismiss();
        } );
    }

}
