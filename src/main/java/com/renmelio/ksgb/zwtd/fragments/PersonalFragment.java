/*
 * Builds and refreshes the user's profile tab: onCreateView wires the header, the counters and the
 * settings list, and onResume refills them from values stored in SettingUtil every time the tab
 * becomes visible. Each resume also starts a KSGetBuyListTask. Its callback replaces the stored
 * purchased count and writes it back to the cache that the next resume reads first. Taps on the
 * header, the two counter rows and the settings list open other activities. List position 10
 * instead opens a plain-text file chooser, and the chosen Uri is passed to KSMakeLocalTxtTask to
 * import a local book, with a progress message that its two callbacks dismiss.
 */
package com.renmelio.ksgb.zwtd.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renmelio.ksgb.zwtd.KSApplication;
import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.adapter.SettingAdapter;
import com.renmelio.ksgb.zwtd.activities.BaseActivity;
import com.renmelio.ksgb.zwtd.activities.BindCodeActivity;
import com.renmelio.ksgb.zwtd.activities.HelpAndFeedbackActivity;
import com.renmelio.ksgb.zwtd.activities.InviteFriendsActivity;
import com.renmelio.ksgb.zwtd.activities.KSLoginActivity;
import com.renmelio.ksgb.zwtd.activities.KSMyBooksActivity;
import com.renmelio.ksgb.zwtd.activities.RechargeHistoryActivity;
import com.renmelio.ksgb.zwtd.activities.RechargeV115Activity;
import com.renmelio.ksgb.zwtd.activities.SettingActivity;
import com.renmelio.ksgb.zwtd.activities.VIPActivity;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.bean.KSChapterBean;
import com.renmelio.ksgb.zwtd.dao.BookShelfDao;
import com.renmelio.ksgb.zwtd.tasks.KSGetBuyListTask;
import com.renmelio.ksgb.zwtd.tasks.KSMakeLocalTxtTask;
import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;
import com.renmelio.ksgb.zwtd.utils.ToastMaker;

import java.util.List;

import org.json.JSONArray;

/**
 * Acts as its own listener for view clicks, settings-list clicks, the buy-list task and the local
 * import task, so every callback below runs on this fragment.
 */
public class PersonalFragment extends BaseStatisticsFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, KSGetBuyListTask.KSGetBuyListTaskCallback, KSMakeLocalTxtTask.KSMakeLocalTxtTaskCallback {
    RelativeLayout loginLayout;
    LinearLayout infoLayout;
    SimpleDraweeView headerImage;
    ListView settingListView;
    TextView usernameText, useridText, goldText;
    /**
     * Read again on every onResume; onClick uses it to decide whether tapping the login area opens
     * the login screen.
     */
    String loginPlatform;
    TextView readBookText, buyBookText;
    LinearLayout readBookLayout, buyBookLayout;
    /**
     * Replaced by a new task on each onResume; only the newest instance is referenced here.
     */
    KSGetBuyListTask buyListTask = null;
    ImageView rightArrowImage;
    ImageView vipImage;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_personal, container, false);
        loginLayout = view.findViewById(R.id.fp_login_rl);
        loginLayout.setOnClickListener(this);
        infoLayout = view.findViewById(R.id.fp_info_ll);
        settingListView = view.findViewById(R.id.fp_setting_lv);
        headerImage = view.findViewById(R.id.fp_header_iv);
        SettingAdapter adapter = new SettingAdapter(getActivity());
        settingListView.setAdapter(adapter);
        settingListView.setOnItemClickListener(this);
        headerImage.setImageResource(R.drawable.user_header_default);
        usernameText = view.findViewById(R.id.fp_username_tv);
        useridText = view.findViewById(R.id.fp_userid_tv);
        goldText = view.findViewById(R.id.fp_gold_tv);
        rightArrowImage = view.findViewById(R.id.fp_right_iv);
        vipImage = view.findViewById(R.id.fp_vip_iv);
        readBookText = view.findViewById(R.id.fp_read_book_tv);
        buyBookText = view.findViewById(R.id.fp_buy_book_tv);
        readBookLayout = view.findViewById(R.id.fp_readbook_ll);
        buyBookLayout = view.findViewById(R.id.fp_buybook_ll);
        readBookLayout.setOnClickListener(this);
        buyBookLayout.setOnClickListener(this);
        //查询用户余额
        KSApplication.getInstance().fetchAccountBalance();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every label is rewritten on each resume, so changes made in other screens (login,
        // recharge) show up without recreating the view.
        usernameText.setText(SettingUtil.getString("USER_NAME"));
        useridText.setText("用户ID " + SettingUtil.getString("USER_ID"));
        Log.i("PersonalFragment", "有金币：" + SettingUtil.getAccountBalance() + "--读取时间：" + System.currentTimeMillis());
        goldText.setText("金币 " + SettingUtil.getAccountBalance());
        // The cached purchased count is shown at once, and OnGetBuyList overwrites it when the
        // network result arrives.
        int buyCount = SettingUtil.getInt("STR_BUY_CHAPTER_COUNT_CACHE", 0);
        buyBookText.setText(buyCount + "");
        loginPlatform = SettingUtil.getString("OAUTH_LOING_PLATFORM");
        // Guest branch: default avatar, the fixed name 游客 and a visible arrow that hints the
        // header is tappable; logged-in users get their stored avatar URL, their nickname and no
        // arrow.
        if (!KSApplication.getInstance().isOauthLoggedIn()) {
            //游客
            rightArrowImage.setVisibility(View.VISIBLE);
            headerImage.setImageResource(R.drawable.user_header_default);
            usernameText.setText("游客");
            infoLayout.setVisibility(View.VISIBLE);
            rightArrowImage.setVisibility(View.VISIBLE);
        } else {
            String headerUrl = SettingUtil.getString("USER_HEADER_IMG_URL");
            headerImage.setImageURI(headerUrl);
            usernameText.setText(SettingUtil.getString("OAUTH_NICK_NAME"));
            rightArrowImage.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
        }
        // The "read" counter is the number of books in the bookshelf DAO's cache, e.g. 3 cached
        // books shows "3".
        List<com.renmelio.ksgb.zwtd.bean.KSBookShelfBean> books = BookShelfDao.getInstance().getCachedBooks();
        readBookText.setText(books.size() + "");
        //联网获取购买列表
        buyListTask = new KSGetBuyListTask(getActivity(), 1, 1);
        buyListTask.setCallback(this);
        buyListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Any positive VIP value shows the badge; zero or negative hides it.
        if (SettingUtil.isVIP() > 0) {
            vipImage.setVisibility(View.VISIBLE);
        } else {
            vipImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps that come less than 600 ms after the previous accepted tap are dropped, e.g. taps
        // at t=1000 and t=1400 open only one screen; lastClickTime is updated only when a tap is
        // accepted.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime < 600) {
            return;
        }
        lastClickTime = currentTime;
        Intent intent = null;
        // Positions map to adapter rows by index; positions without a case (0, 4, 7 and any above
        // 10) leave intent null, so the tap does nothing.
        switch (position) {
            case 1:
                intent = new Intent(getActivity(), RechargeV115Activity.class);
                break;

            case 2:
                intent = new Intent(getActivity(), RechargeHistoryActivity.class);
                break;

            case 3:
                intent = new Intent(getActivity(), VIPActivity.class);
                break;

            case 5:
                intent = new Intent(getActivity(), BindCodeActivity.class);
                break;

            case 6:
                intent = new Intent(getActivity(), InviteFriendsActivity.class);
                break;

            case 8:
                intent = new Intent(getActivity(), SettingActivity.class);
                break;

            case 9:
                intent = new Intent(getActivity(), HelpAndFeedbackActivity.class);
                break;

            case 10:
                // Position 10 starts the file chooser itself, so no activity intent is set here.
                openFileChooser();
                intent = null;
                break;

        }
        if (intent != null)
            startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == loginLayout.getId()) {
            // The login screen opens only when no login platform is stored; for a logged-in user
            // the header tap does nothing.
            if (loginPlatform == null || loginPlatform.equals("")) {
                startActivity(new Intent(getActivity(), KSLoginActivity.class));
            }
        } else if (view.getId() == readBookLayout.getId()) {
            Intent intent = new Intent(getActivity(), KSMyBooksActivity.class);
            // The boolean extra selects the list KSMyBooksActivity shows: true for the read-books
            // row, false for the bought-books row.
            intent.putExtra("TAG_READ_OR_BUY", true);
            startActivity(intent);
        } else if (view.getId() == buyBookLayout.getId()) {
            Intent intent = new Intent(getActivity(), KSMyBooksActivity.class);
            intent.putExtra("TAG_READ_OR_BUY", false);
            startActivity(intent);

        }
    }

    private void openFileChooser() {
        // Asks for any openable text/plain document; the chooser title is the prompt shown to the
        // user.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("text/plain");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            // The request code 5934 must match the case in onActivityResult, which routes the
            // picked Uri to the importer.
            startActivityForResult(Intent.createChooser(intent, "选择要导入的小说"), 5934);
        } catch (ActivityNotFoundException ex) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 5934:
                // A cancelled pick returns null data or no Uri; both cases end here without
                // importing.
                if (data == null || data.getData() == null) {
                    return;
                }
                Uri uri = data.getData();
                if (uri != null) {
                    //导入本地书籍
                    importLocalTxt(uri);
                }
        }
    }

    private void importLocalTxt(Uri uri) {
        // The task runs on AsyncTask's default executor; the progress message is shown right after
        // it starts and is dismissed in whichever of the two callbacks fires. Requires the host
        // activity to be a BaseActivity, or the cast throws.
        KSMakeLocalTxtTask task = new KSMakeLocalTxtTask(getActivity(), uri);
        task.setCallback(this);
        task.execute();
        ((BaseActivity) getActivity()).showMessage("小说导入中");
    }

    @Override
    public void OnKSMakeLocalTxtSuccess(KSBookBean book, List<KSChapterBean> chapters) {
        ((BaseActivity) getActivity()).dismissMessage();
        // Reports the imported book title and chapter count, e.g. a file split into 120 chapters
        // shows "… 导入成功 共120章节".
        ToastMaker.showToastShort(book.book_title + " 导入成功 共" + chapters.size() + "章节");
    }

    @Override
    public void OnKSMakeLocalTxtFail(String error_msg) {
        ((BaseActivity) getActivity()).dismissMessage();
        ToastMaker.showToastShort("导入失败:" + error_msg);
    }

    @Override
    public void OnGetBuyList(JSONArray buyList, int buyCount, boolean success) {
        // The count is shown and cached whatever the success flag says, and the cache feeds the
        // first value shown on the next resume.
        buyBookText.setText(buyCount + "");
        SettingUtil.setInt("STR_BUY_CHAPTER_COUNT_CACHE", buyCount);
    }

    @Override
    public void OnGetBuyListError() {

    }
}
