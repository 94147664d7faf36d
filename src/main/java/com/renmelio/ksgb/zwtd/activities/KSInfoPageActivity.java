/*
 * Shows one of two fixed VIP information pages, chosen by the KSInfoPageType passed as the
 * PAGE_TYPE intent extra: the purchase rules layout or the privileges layout. initData then sets
 * the matching title. Both layouts need the nav_back and nav_title views, since initViews looks
 * them up by the same ids for either type.
 */
package com.renmelio.ksgb.zwtd.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.enums.KSInfoPageType;
import com.renmelio.ksgb.zwtd.utils.StatusBarUtils;

public class KSInfoPageActivity extends BaseSwipeActivity implements
    View.OnClickListener
{
    private ImageButton backButton = null;
    private TextView titleView = null;
    KSInfoPageType pageType = null;

    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // 获取页面类型
        pageType = ( KSInfoPageType ) getIntent().getSerializableExtra( "PAGE_TYPE" );

        if ( pageType == KSInfoPageType.VIP_RULES ) {
            setContentView( R.layout.activity_vip_rules );
        } else if ( pageType == KSInfoPageType.VIP_RIGHTs ) {
            setContentView( R.layout.activity_vip_right );
        }

        StatusBarUtils.makeStatusBar( this );
        initViews();
        bindListeners();
        initData();
    }

    @Override
    protected void initViews() {
        backButton = ( ImageButton ) findViewById( R.id.nav_back );
        titleView = ( TextView ) findViewById( R.id.nav_title );
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener( this );
    }

    @Override
    protected void initData() {
        backButton.setVisibility( View.VISIBLE );
        titleView.setVisibility( View.VISIBLE );

        // The title set here matches the layout that onCreate chose from the same pageType.
        switch ( pageType ) {
            case VIP_RULES:
                titleView.setText( "VIP购买规则" );
                break;
            case VIP_RIGHTs:
                titleView.setText( "VIP特权详情" );
                break;
        }
    }

    @Override
    public void onClick( View v ) {
        if ( v.getId() == backButton.getId() ) {
            finish();
        }
    }
}
