/*
 * Base for tabs that share one cached selection layout and load their data only while shown;
 * subclasses supply view setup, listeners and the loading itself.
 */
package com.renmelio.ksgb.zwtd.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renmelio.ksgb.zwtd.R;

public abstract class SelectionNormalFragment extends BaseStatisticsFragment {

    View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_selection_normal, container, false);
            initViews();
            initListeners();
            // Loads right away only if this tab is already visible; a hidden tab waits for
            // setUserVisibleHint.
            if (getUserVisibleHint()) loadDataOnVisible();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    abstract void initViews();

    abstract void initListeners();

    abstract void loadDataOnVisible();

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A tab made off-screen loads once it is shown; before its view exists, onCreateView loads.
        if (getUserVisibleHint() && rootView != null) loadDataOnVisible();
    }

    /**
     * Public, unlike the other hooks, so code outside the package can start a load.
     */
    public abstract void loadData();
}
