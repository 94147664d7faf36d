/*
 * Adds edge swipe-to-close to activities built on BaseActivity through SwipeBackHelper, whose
 * onCreate, onPostCreate and onDestroy hooks are called as a set.
 */
package com.renmelio.ksgb.zwtd.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.jude.swipbackhelper.SwipeBackHelper;

/**
 * Description:支持左滑关闭界面的基类
 */

public abstract class BaseSwipeActivity extends BaseActivity {

    /**
     * This flag is read in each of the three lifecycle hooks, so it must be set before onCreate
     * runs and then left unchanged. Flipping it later would call only some of the hooks.
     */
    public boolean swipeBackEnabled = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (swipeBackEnabled){
            SwipeBackHelper.onCreate(this);
            // These settings apply to the page just registered, so they must follow
            // SwipeBackHelper.onCreate.
            SwipeBackHelper.getCurrentPage(this)
                    .setSwipeBackEnable(true)
                    .setSwipeEdgePercent(0.5f)
                    .setSwipeRelateEnable(true)
                    .setSwipeRelateOffset(300)
                    .setClosePercent(0.8f)
                    .setSwipeRelateOffset(500);
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (swipeBackEnabled){
            SwipeBackHelper.onPostCreate(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (swipeBackEnabled){
            SwipeBackHelper.onDestroy(this);
        }
    }
}
