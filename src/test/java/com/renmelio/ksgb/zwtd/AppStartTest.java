package com.renmelio.ksgb.zwtd;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.utils.SettingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 1: the launcher goes on to MainActivity with a guest session, and the tabs show the server's data. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    static List<String> shownTexts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) shownTexts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    @Test
    public void launcherOpensMainWithGuestAndTabsShowServerData() throws Exception {
        MainActivity main = StartApp.launch().get();
        String user = SettingUtil.getString("USER_ID");
        assertFalse(user.isEmpty());
        View root = main.getWindow().getDecorView();
        main.selectTab(1);
        StartApp.run(1500);
        assertTrue(shownTexts(root, new ArrayList<>()).contains("青岚剑歌"));
        main.selectTab(2);
        StartApp.run(1500);
        assertTrue(shownTexts(root, new ArrayList<>()).contains("玄幻奇幻"));
        main.selectTab(3);
        StartApp.run(500);
        List<String> mine = shownTexts(root, new ArrayList<>());
        assertTrue(mine.contains("用户ID " + user));
        assertTrue(mine.contains("金币 " + SettingUtil.getAccountBalance()));
    }
}
