/*
 * Shows a help page titled with the normal_problem string, with a back button and a list whose
 * rows come from IntroAdapter.
 */
package com.renmelio.ksgb.zwtd.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.adapter.IntroAdapter;
import com.renmelio.ksgb.zwtd.utils.StatusBarUtils;

public class KSExplanationActivity extends BaseSwipeActivity implements
    View.OnClickListener
{
    ImageButton backButton = null;
    TextView titleView = null;
    ListView listView = null;

    IntroAdapter adapter = null;

    /**
     * The content view is set first because initViews finds its views in that layout, and initData
     * needs the views that initViews found.
     */
    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_explanation );
        StatusBarUtils.makeStatusBar( this );
        initViews();
        bindListeners();
        initData();
    }

    /**
     * 初始化Activity中的views
     */
    @Override
    protected void initViews() {
        backButton = ( ImageButton ) findViewById( R.id.nav_back );
        titleView = ( TextView ) findViewById( R.id.nav_title );

        listView = ( ListView ) findViewById( R.id.ae_lv );
    }

    /**
     * 为Activity中的views的操作绑定对应响应
     */
    @Override
    protected void bindListeners() {
        backButton.setOnClickListener( this );
    }

    /**
     * 初始化Activity中的数据
     */
    @Override
    protected void initData() {
        backButton.setVisibility( View.VISIBLE );
        titleView.setVisibility( View.VISIBLE );

        titleView.setText( R.string.normal_problem );

        // IntroAdapter is built from this activity alone, so the list's rows come entirely from
        // the adapter.
        adapter = new IntroAdapter( this );
        listView.setAdapter( adapter );
    }

    @Override
    public void onClick( View v ) {
        // The back button is the only view registered with this listener, so clicks with any other
        // id do nothing.
        if ( v.getId() == backButton.getId() ) {
            finish();
        }
    }
}
