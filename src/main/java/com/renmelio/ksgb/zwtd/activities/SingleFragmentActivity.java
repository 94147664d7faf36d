/*
 * A base activity that keeps the screen on and hosts exactly one fragment in the
 * fragment_container slot. The fragment comes from the subclass's createFragment. Two empty hooks
 * run before the layout is set and after the fragment is in place.
 */
package com.renmelio.ksgb.zwtd.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.renmelio.ksgb.zwtd.R;

public abstract class SingleFragmentActivity extends AppCompatActivity {

    protected abstract Fragment createFragment();

    protected void afterFragmentSetup() {
    }

    protected void beforeContentView() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The keep-screen-on flag applies to every subclass for as long as its window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Runs before setContentView, so subclasses can adjust the window before the layout is
        // set.
        beforeContentView();

        setContentView(R.layout.activity_fragment);

        FragmentManager fragmentManager = getSupportFragmentManager();

        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
        // After recreation the manager restores the fragment itself, so createFragment runs only
        // when none exists, which prevents a duplicate.
        if (fragment == null) {
            fragment = createFragment();
            fragmentManager.beginTransaction().add(R.id.fragment_container, fragment).commit();
        }

        afterFragmentSetup();
    }

}
