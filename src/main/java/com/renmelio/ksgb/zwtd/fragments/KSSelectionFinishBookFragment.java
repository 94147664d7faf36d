/*
 * Shows three finished-book cards, each with cover, title, intro, author, up to three plot tags
 * and a fixed banner. A title bar opens the full list. loadDataOnVisible paints the list cached
 * under "STR_SELECTION_FINISH_BOOKS", then starts a KSGetBookListTask. Its OnGetBookListFinish
 * callback replaces finishBooks, rewrites the cache and repaints through bindBooks.
 * refreshVisibility hides the whole root until six or more books are held, though only the first
 * three are drawn. A new request or onDestroy cancels the previous task's callback.
 */
package com.renmelio.ksgb.zwtd.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.activities.BookListV2Activity;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.enums.BookListShowType;
import com.renmelio.ksgb.zwtd.enums.BookListV2Type;
import com.renmelio.ksgb.zwtd.tasks.KSGetBookListTask;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;

import java.util.List;

// 发现页精选里的经典完本频道
public class KSSelectionFinishBookFragment extends SelectionNormalFragment implements View.OnClickListener, KSGetBookListTask.KSGetBookListTaskCallback {
    RelativeLayout titleBar;
    TextView titleText;
    TextView descText;

    RelativeLayout book1Layout;
    RelativeLayout book2Layout;
    RelativeLayout book3Layout;

    SimpleDraweeView book1Image;
    TextView title1Text;
    SimpleDraweeView book2Image;
    TextView title2Text;
    SimpleDraweeView book3Image;
    TextView title3Text;

    TextView des1Text;
    TextView des2Text;
    TextView des3Text;

    TextView author1Text;
    TextView author2Text;
    TextView author3Text;

    /**
     * Tag views are grouped by tag position and indexed by card. tag1Texts[i] holds the first tag
     * of card i+1, and tag3Texts[i] holds its third.
     */
    TextView[] tag1Texts;
    TextView[] tag2Texts;
    TextView[] tag3Texts;

    ImageView[] bannerImages;

    /**
     * Current list for painting and clicks. Null until loadDataOnVisible reads the cache.
     */
    List<KSBookBean> finishBooks;

    KSGetBookListTask finishTask;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated once and reused. A reused view is detached from its old parent so the container
        // can add it again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_selection_free, container, false);
            initViews();
            initListeners();
            if (getUserVisibleHint()) {
                loadDataOnVisible();
            }
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        return rootView;
    }

    @Override
    void initViews() {
        titleBar = (RelativeLayout) rootView.findViewById(R.id.fsf_title_bar);
        titleText = (TextView) rootView.findViewById(R.id.fsf_title);
        descText = (TextView) rootView.findViewById(R.id.fsf_des);

        book1Layout = (RelativeLayout) rootView.findViewById(R.id.fsf_book1_rl);
        book2Layout = (RelativeLayout) rootView.findViewById(R.id.fsf_book2_rl);
        book3Layout = (RelativeLayout) rootView.findViewById(R.id.fsf_book3_rl);
        
        book1Image = (SimpleDraweeView) rootView.findViewById(R.id.fsf_book1_iv);
        book2Image = (SimpleDraweeView) rootView.findViewById(R.id.fsf_book2_iv);
        book3Image = (SimpleDraweeView) rootView.findViewById(R.id.fsf_book3_iv);
        
        title1Text = (TextView) rootView.findViewById(R.id.fsf_title1_tv);
        title2Text = (TextView) rootView.findViewById(R.id.fsf_title2_tv);
        title3Text = (TextView) rootView.findViewById(R.id.fsf_title3_tv);

        des1Text = (TextView) rootView.findViewById(R.id.fsf_des1_tv);
        des2Text = (TextView) rootView.findViewById(R.id.fsf_des2_tv);
        des3Text = (TextView) rootView.findViewById(R.id.fsf_des3_tv);

        author1Text = (TextView) rootView.findViewById(R.id.fsf_author1_tv);
        author2Text = (TextView) rootView.findViewById(R.id.fsf_author2_tv);
        author3Text = (TextView) rootView.findViewById(R.id.fsf_author3_tv);
        
        tag1Texts = new TextView[3];
        tag2Texts = new TextView[3];
        tag3Texts = new TextView[3];
        bannerImages = new ImageView[3];

        // Layout ids read book first, then tag. fsf_tag1_2_tv is book 1's second tag, so it goes
        // into tag2Texts[0].
        tag1Texts[0] = (TextView) rootView.findViewById(R.id.fsf_tag1_1_tv);
        tag2Texts[0] = (TextView) rootView.findViewById(R.id.fsf_tag1_2_tv);
        tag3Texts[0] = (TextView) rootView.findViewById(R.id.fsf_tag1_3_tv);

        tag1Texts[1] = (TextView) rootView.findViewById(R.id.fsf_tag2_1_tv);
        tag2Texts[1] = (TextView) rootView.findViewById(R.id.fsf_tag2_2_tv);
        tag3Texts[1] = (TextView) rootView.findViewById(R.id.fsf_tag2_3_tv);

        tag1Texts[2] = (TextView) rootView.findViewById(R.id.fsf_tag3_1_tv);
        tag2Texts[2] = (TextView) rootView.findViewById(R.id.fsf_tag3_2_tv);
        tag3Texts[2] = (TextView) rootView.findViewById(R.id.fsf_tag3_3_tv);

        bannerImages[0] = (ImageView) rootView.findViewById(R.id.fsf_book1_banner_iv);
        bannerImages[1] = (ImageView) rootView.findViewById(R.id.fsf_book2_banner_iv);
        bannerImages[2] = (ImageView) rootView.findViewById(R.id.fsf_book3_banner_iv);

        // Every card gets the same banner drawable, and no shown code changes it afterwards.
        for (int i = 0; i < 3; i++) {
            bannerImages[i].setImageResource(R.drawable.banner_finish);
        }
    }

    @Override
    void initListeners() {
        titleBar.setOnClickListener(this);
        book1Layout.setOnClickListener(this);
        book2Layout.setOnClickListener(this);
        book3Layout.setOnClickListener(this);
    }

    @Override
    void loadDataOnVisible() {
        finishBooks = SettingUtil.getObject("STR_SELECTION_FINISH_BOOKS");
        // bindBooks draws nothing when fewer than three books are cached. Through its own
        // refreshVisibility, it draws cards only once six are held.
        bindBooks();
        refreshVisibility();

        titleText.setText("经典完本");
        // Same gate as in bindBooks: VISIBLE means at least six books, so indices 0 to 2 exist.
        if (rootView.getVisibility() == View.VISIBLE) {
            book1Image.setImageURI(finishBooks.get(0).cover_url);
            book2Image.setImageURI(finishBooks.get(1).cover_url);
            book3Image.setImageURI(finishBooks.get(2).cover_url);

            title1Text.setText(finishBooks.get(0).book_title);
            title2Text.setText(finishBooks.get(1).book_title);
            title3Text.setText(finishBooks.get(2).book_title);
        }

        // A request still pending from an earlier call no longer reports here.
        if (finishTask != null) finishTask.cancelCallback();
        // Requests the ST_FINISH list. Results come back through OnGetBookListFinish or
        // OnGetBookListError.
        finishTask = new KSGetBookListTask(getActivity(), BookListShowType.ST_FINISH, "", 0, 1, 6);
        finishTask.setCallback(this);
        finishTask.execute();
    }

    @Override
    public void onClick(View v) {
        // Taps are not debounced here; each tap on the title bar or a card acts at once.
        if (v.getId() == titleBar.getId()) {
            openClassicalList();
        } else if (v.getId() == book1Layout.getId()) {
            openBookAt(0);
        } else if (v.getId() == book2Layout.getId()) {
            openBookAt(1);
        } else if (v.getId() == book3Layout.getId()) {
            openBookAt(2);
        }
    }

    @Override
    public void loadData() {
        // For example, five cached books trigger a full refetch, while six or more leave the
        // section as it is.
        if (finishBooks == null || finishBooks.size() < 6) { // 数据不足时才重新拉取
            loadDataOnVisible();
        }
    }

    void openBookAt(int index) {
        // For example, openBookAt(2) on a two-book list returns without opening anything.
        if (index >= finishBooks.size()) {
            return;
        }

        openBookInfo(finishBooks.get(index).book_id);
    }

    void openClassicalList() {
        Intent intent = new Intent(getActivity(), BookListV2Activity.class);
        intent.putExtra("TAG_LIST_TYPE", BookListV2Type.CLASSICAL_FINISH);

        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        // Drops the pending task's callback so a late result can't reach a destroyed fragment's
        // views.
        if (finishTask != null) {
            finishTask.cancelCallback();
            finishTask = null;
        }
        super.onDestroy();
    }

    void refreshVisibility() {
        if (finishBooks == null || finishBooks.size() < 6) {
            rootView.setVisibility(View.GONE);
        } else {
            rootView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void OnGetBookListFinish(int tid, List<KSBookBean> books) {
        // Null means failure. The old list and cache stay, and visibility is recomputed from them.
        if (books == null) { // 出错
            refreshVisibility();
            return;
        }

        this.finishBooks = books;
        // Cached whatever its size. A short list becomes the next starting point, and loadData
        // will then fetch again.
        SettingUtil.saveObject("STR_SELECTION_FINISH_BOOKS", this.finishBooks);

        refreshVisibility();
        bindBooks();
    }

    @Override
    public void OnGetBookListError(int tid) {
        refreshVisibility();
    }

    void bindBooks() {
        // Below three books there is nothing to bind. With three to five books, refreshVisibility
        // hides the root and the cards keep their old content.
        if (finishBooks == null || finishBooks.size() < 3) {
            return;
        }

        refreshVisibility();
        if (rootView.getVisibility() == View.VISIBLE) {
            book1Image.setImageURI(finishBooks.get(0).cover_url);
            book2Image.setImageURI(finishBooks.get(1).cover_url);
            book3Image.setImageURI(finishBooks.get(2).cover_url);

            title1Text.setText(finishBooks.get(0).book_title);
            title2Text.setText(finishBooks.get(1).book_title);
            title3Text.setText(finishBooks.get(2).book_title);

            // The pattern removes every run from '<' up to the nearest '>' and every newline. For
            // example, "<p>Hero\nrises</p>" becomes "Herorises".
            des1Text.setText(finishBooks.get(0).book_intro.replaceAll("\\<.*?>|\\n", ""));
            des2Text.setText(finishBooks.get(1).book_intro.replaceAll("\\<.*?>|\\n", ""));
            des3Text.setText(finishBooks.get(2).book_intro.replaceAll("\\<.*?>|\\n", ""));

            author1Text.setText(finishBooks.get(0).author_name);
            author2Text.setText(finishBooks.get(1).author_name);
            author3Text.setText(finishBooks.get(2).author_name);

            for (int i = 0; i < 3; i++) {
                // Shows one tag view per label, up to three. One label shows only the first tag
                // view, and labels past the third are never shown.
                if (finishBooks.get(i).plotlabel.size() == 0) {
                    tag1Texts[i].setVisibility(View.GONE);
                    tag2Texts[i].setVisibility(View.GONE);
                    tag3Texts[i].setVisibility(View.GONE);
                } else if (finishBooks.get(i).plotlabel.size() == 1) {
                    tag1Texts[i].setVisibility(View.VISIBLE);
                    tag2Texts[i].setVisibility(View.GONE);
                    tag3Texts[i].setVisibility(View.GONE);

                    tag1Texts[i].setText(finishBooks.get(i).plotlabel.get(0));
                } else if (finishBooks.get(i).plotlabel.size() == 2) {
                    tag1Texts[i].setVisibility(View.VISIBLE);
                    tag2Texts[i].setVisibility(View.VISIBLE);
                    tag3Texts[i].setVisibility(View.GONE);

                    tag1Texts[i].setText(finishBooks.get(i).plotlabel.get(0));
                    tag2Texts[i].setText(finishBooks.get(i).plotlabel.get(1));
                } else if (finishBooks.get(i).plotlabel.size() >= 3){
                    tag1Texts[i].setVisibility(View.VISIBLE);
                    tag2Texts[i].setVisibility(View.VISIBLE);
                    tag3Texts[i].setVisibility(View.VISIBLE);

                    tag1Texts[i].setText(finishBooks.get(i).plotlabel.get(0));
                    tag2Texts[i].setText(finishBooks.get(i).plotlabel.get(1));
                    tag3Texts[i].setText(finishBooks.get(i).plotlabel.get(2));
                }
            }
        }
    }
}
