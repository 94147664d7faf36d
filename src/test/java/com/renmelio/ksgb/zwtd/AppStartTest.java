/*
 * Starts the app through the launcher flow and checks that a guest user id is stored. It then
 * opens tabs 1 to 3 and checks that they show data from the server and, on the last one, the
 * user's id and coin balance.
 */
package com.renmelio.ksgb.zwtd;

import com.renmelio.ksgb.zwtd.utils.SettingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.renmelio.ksgb.zwtd.jobs.BrowseJobsTest.texts;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 1: the launcher goes on to MainActivity with a guest session, and the tabs show the server's data. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensMainWithGuestAndTabsShowServerData() throws Exception {
        MainActivity main = StartApp.launch().get();
        String user = SettingUtil.getString("USER_ID");
        assertFalse(user.isEmpty());
        main.selectTab(1);
        // This waits in real time so that the server's response can arrive and fill the tab before
        // its texts are read.
        StartApp.run(1500);
        assertTrue(texts(main).contains("青岚剑歌"));
        main.selectTab(2);
        StartApp.run(1500);
        assertTrue(texts(main).contains("玄幻奇幻"));
        main.selectTab(3);
        StartApp.run(500);
        List<String> mine = texts(main);
        assertTrue(mine.contains("用户ID " + user));
        assertTrue(mine.contains("金币 " + SettingUtil.getAccountBalance()));
    }
}
