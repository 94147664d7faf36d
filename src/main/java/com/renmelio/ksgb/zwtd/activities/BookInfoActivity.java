/*
 * Shows one book's detail screen. The id arrives as the TAG_INTENT_BOOK_ID extra, and initData
 * hands it to the BookCenter singleton. Whichever cache or server callback arrives feeds
 * showBookInfo, which fills the header, price and VIP rows and starts a similar-books request. The
 * bookInfo field stays null until that first callback, and the intro toggle, sharing and the
 * similar-books retry all read it. onResume reruns initData, adds the comment fragment once,
 * registers the download receiver that onPause unregisters, and refreshes shelf and download
 * state. Button and grid taps share one 600 ms guard, and sharing fetches a URL once, caches it
 * and hands it to the Umeng share panel.
 */
package com.renmelio.ksgb.zwtd.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renmelio.ksgb.zwtd.KSApplication;
import com.renmelio.ksgb.zwtd.MainActivity;
import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.adapter.BookGridAdapter;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.bean.KSChapterBean;
import com.renmelio.ksgb.zwtd.enums.BookListShowType;
import com.renmelio.ksgb.zwtd.fragments.InfoCommentFragment;
import com.renmelio.ksgb.zwtd.tasks.KSGetBookInfoTask;
import com.renmelio.ksgb.zwtd.tasks.KSGetBookListTask;
import com.renmelio.ksgb.zwtd.tasks.KSGetBookModuleListTask;
import com.renmelio.ksgb.zwtd.tasks.KSGetShareInfoTask;
import com.renmelio.ksgb.zwtd.utils.KFCommonFuns;
import com.renmelio.ksgb.zwtd.utils.KSDownloadContentCenter;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;
import com.renmelio.ksgb.zwtd.utils.StatusBarUtils;
import com.renmelio.ksgb.zwtd.utils.ToastMaker;
import com.renmelio.ksgb.zwtd.utils.bookpage.BookCenter;
import com.renmelio.ksgb.zwtd.utils.center.KSWorkCenter;
import com.renmelio.ksgb.zwtd.views.KSGridView;
import com.renmelio.ksgb.zwtd.views.ObservableScrollView;
import com.renmelio.ksgb.zwtd.views.RatingBar;
import com.renmelio.ksgb.zwtd.views.a.CommentPopup;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.ArrayList;
import java.util.List;

/**
 *  书籍页的界面和逻辑交互类
 */
public class BookInfoActivity extends BaseSwipeActivity implements View.OnClickListener, AdapterView.OnItemClickListener, InfoCommentFragment.OnWriteListener, KSGetBookInfoTask.KSGetBookInfoTaskCallback
        , KSGetBookListTask.KSGetBookListTaskCallback, KSGetBookModuleListTask.KSGetDiscoverySingleBookListTaskCallback, KSGetShareInfoTask.KSGetShareInfoTaskCallback
        , BookCenter.BookCenterCallback, CommentPopup.CommentDismissListener {
    /**
     * The view references below are filled by initViews from activity_bookinfo and the nav bar,
     * and are null until onCreate has called it.
     */
    RelativeLayout abLayout;
    FrameLayout darkMaskLayout;
    SimpleDraweeView coverImage;
    TextView titleText;
    ImageView navBackground;
    TextView bookNameText;
    LinearLayout scoreLayout;
    RatingBar ratingBar;
    TextView scoreTitleText;
    TextView scoreText;
    TextView authorText;
    TextView wordCountText;
    TextView readCountText;
    TextView wordPriceText;
    TextView discountPriceText;
    TextView vipText;
    ImageView vipIcon;
    ImageView vipRightIcon;
    LinearLayout vipLayout;
    TextView introText;
    TextView chapterCountText;
    TextView newChapterText;
    GridView similarBooksGrid;
    ImageButton addShelfButton;
    TextView addShelfText;
    ImageButton readButton;
    ImageButton downloadButton;
    TextView downloadText;
    ImageButton moreButton;
    RelativeLayout chapterListLayout;
    ImageButton shareButton;
    ImageButton backButton;
    ImageButton homeButton;

    KSGetShareInfoTask shareInfoTask;//分享网址请求任务
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;
    InfoCommentFragment detailFragment;
    ObservableScrollView scrollView;

    /**
     * Book id from the TAG_INTENT_BOOK_ID extra; it is passed on to BookCenter, the comment
     * fragment, the chapter list, the reading screen and the share request.
     */
    String bookId;
    CommentPopup commentPopup;

    /**
     * Holds only the latest similar-books request, so onDestroy can detach its callback; each new
     * request from showBookInfo or the retry replaces it.
     */
    KSGetBookListTask bookListTask = null;

    /**
     * onItemClick indexes into this list, so it must stay the list that the current grid adapter
     * was built from.
     */
    List<KSBookBean> similarBooks = null;
    BookGridAdapter similarBooksAdapter = null;

    /**
     * Null until showBookInfo first receives a book; onClick, shareWithUmeng and the retry in
     * OnGetBookListFinish read it.
     */
    KSBookBean bookInfo = null;

    /**
     * Share URL cached after the first successful KSGetShareInfoTask; null or empty means it has
     * not been fetched yet.
     */
    String shareInfoText = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookinfo);
        StatusBarUtils.makeStatusBar(this);

        // With no stored USER_ID, the application session is initialised before the rest of this
        // screen is set up.
        if (TextUtils.isEmpty(SettingUtil.getString("USER_ID"))) {
            KSApplication.getInstance().initSession();
        }

        bookId = getIntent().getStringExtra("TAG_INTENT_BOOK_ID");
        MobclickAgent.onEvent(this,"UMENG_EVENT_BOOK_INFO", bookId );
        // finish() only marks the activity to close and execution continues, so initViews and
        // bindListeners below still run for a missing id.
        if (bookId == null) finish();

        initViews();
        bindListeners();
    }

    @Override
    protected void initViews() {
        abLayout = (RelativeLayout) findViewById(R.id.ab_rl);
        darkMaskLayout = (FrameLayout) findViewById(R.id.ab_dark_fl);
        coverImage = (SimpleDraweeView) findViewById(R.id.ab_bookcover_iv);
        bookNameText = (TextView) findViewById(R.id.ab_bookname_tv);
        scoreLayout = (LinearLayout) findViewById(R.id.ab_bookscore_ll);
        ratingBar = (RatingBar) findViewById(R.id.ab_bookscore_rb);
        scoreTitleText = (TextView) findViewById(R.id.ab_scoretitle_tv);
        scoreText = (TextView) findViewById(R.id.ab_bookscore_tv);
        authorText = (TextView) findViewById(R.id.ab_authorname_tv);
        wordCountText = (TextView) findViewById(R.id.ab_wordscount_tv);
        readCountText = (TextView) findViewById(R.id.ab_readcount_tv);
        wordPriceText = (TextView) findViewById(R.id.ab_wordprice_tv);
        discountPriceText = (TextView) findViewById(R.id.ab_wordprice2_tv);
        introText = (TextView) findViewById(R.id.ab_bookintro_tv);
        chapterCountText = (TextView) findViewById(R.id.ab_chaptercount_tv);
        newChapterText = (TextView) findViewById(R.id.ab_newchaptername_tv);
        // The grid is looked up as KSGridView but kept in a GridView field, so only GridView
        // methods are used on it.
        similarBooksGrid = (KSGridView) findViewById(R.id.ab_booksmilar_gv);
        addShelfButton = (ImageButton) findViewById(R.id.ab_addshelf_ib);
        addShelfText = (TextView) findViewById(R.id.ab_addshelf_tv);
        readButton = (ImageButton) findViewById(R.id.ab_read_ib);
        downloadButton = (ImageButton) findViewById(R.id.ab_down_ib);
        downloadText = (TextView) findViewById(R.id.ab_down_tv);
        moreButton = (ImageButton) findViewById(R.id.ab_more_ib);
        chapterListLayout = (RelativeLayout) findViewById(R.id.ab_chapterlist_rl);
        vipText = (TextView) findViewById(R.id.ab_vip_tv);
        vipIcon = (ImageView) findViewById(R.id.ab_vip_iv);
        vipLayout = (LinearLayout) findViewById(R.id.ab_vip_ll);
        vipRightIcon = (ImageView) findViewById(R.id.ab_vip_right_iv);

        backButton = (ImageButton) findViewById(R.id.nav_back);
        shareButton = (ImageButton) findViewById(R.id.nav_share);
        homeButton = (ImageButton) findViewById(R.id.nav_home);
        titleText = (TextView) findViewById(R.id.nav_title);

        backButton.setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.VISIBLE);
        homeButton.setVisibility(View.VISIBLE);
        navBackground = (ImageView) findViewById(R.id.nav_bg);
        scrollView = (ObservableScrollView) findViewById(R.id.ab_sv);
    }

    @Override
    protected void bindListeners() {
        darkMaskLayout.setOnClickListener(this);
        introText.setOnClickListener(this);
        homeButton.setOnClickListener(this);
        addShelfButton.setOnClickListener(this);
        readButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        similarBooksGrid.setOnItemClickListener(this);
        moreButton.setOnClickListener(this);
        chapterListLayout.setOnClickListener(this);
        vipLayout.setOnClickListener(this);
        shareButton.setOnClickListener(this);

        // setOnScrollChangeListener exists on View only from API 23 (M), so older devices use
        // ObservableScrollView's own listener; both branches apply the same fade.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // navHeight is what dip2px returns for 50, and it is recomputed on every
                    // scroll event. Alpha grows linearly with the offset and is capped at 1: if
                    // navHeight is 150, scrollY 75 gives 0.5 and anything above 150 gives 1.0.
                    float navHeight = KFCommonFuns.dip2px(BookInfoActivity.this, 50);

                    if (scrollY > navHeight) {
                        navBackground.setAlpha(1.0f);
                    } else {
                        navBackground.setAlpha(scrollY/navHeight);
                    }
                }
            });
        } else {
            scrollView.setScrollViewListener(new ObservableScrollView.ScrollViewListener() {
                @Override
                public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                    float navHeight = KFCommonFuns.dip2px(BookInfoActivity.this, 50);

                    if (y > navHeight) {
                        navBackground.setAlpha(1.0f);
                    } else {
                        navBackground.setAlpha(y/navHeight);
                    }
                }
            });
        }
    }

    /**
     *  初始请求书籍详细信息
     */
    @Override
    protected void initData() {
        // Runs on every onResume, so setCurrentBook and the loading message repeat each time the
        // screen returns; a null or empty id skips all of it.
        if (bookId != null && !bookId.equals("")) {
            // The callback is set before setCurrentBook, so any result it reports reaches this
            // activity's BookCenterCallback methods, which dismiss the loading message.
            BookCenter.getSingleton().setCallback(this);
            showMessage(getString(R.string.data_loading));

            //检查本地是否存在书籍的信息
            BookCenter.getSingleton().setCurrentBook(bookId);
            // A positive update_time on the read info marks the book as on the shelf, and the
            // button then offers the opposite action.
            if (BookCenter.getSingleton().getReadInfo().update_time > 0) {
                addShelfText.setText(R.string.sub4bookshelf);
                addShelfButton.setImageResource(R.drawable.ib_removeshelf);
            } else {
                addShelfText.setText(R.string.add2bookshelf);
                addShelfButton.setImageResource(R.drawable.ib_addshelf);
            }
        }
    }

    /**
     *  同类书籍获取完成后的回调
     */
    @Override
    public void OnGetBookListFinish(int bookListType, List<KSBookBean> bookList) {
        //没有同类书籍时，从第一页重新请求同类书籍
        if (bookList.size() == 0 && bookListType == 0) {
            // This repeats the request from showBookInfo with 0 in place of the random value, as
            // the existing comment describes. Its tag 1 keeps an empty first page from asking again.
            bookListTask = new KSGetBookListTask(BookInfoActivity.this, BookListShowType.ST_CATALOG, bookInfo.site, "", bookInfo.category_id_1, 1, 0, 4);
            bookListTask.orderBy = "last_chapter_time DESC";
            bookListTask.setCallback(BookInfoActivity.this);
            bookListTask.execute();
        } else {
            // When the list exists it is cleared rather than replaced. It may be the very list an
            // earlier callback passed in, because the short-list branch below stores bookList
            // itself.
            if (similarBooks == null) {
                similarBooks = new ArrayList<>();
            } else {
                similarBooks.clear();
            }

            // With more than three results, the current book is skipped and the first three others
            // are kept: for [A, this, B, C] the grid gets A, B, C. Three or fewer results are used
            // as they stand, so the current book can appear among them.
            if (bookList.size() > 3) {
                for (KSBookBean item : bookList) {
                    if (!item.book_id.equals(bookId)) {
                        similarBooks.add(item);
                    }

                    if (similarBooks.size() >= 3) {
                        break;
                    }
                }
            } else {
                similarBooks = bookList;
            }

            // A fresh adapter is built on each result rather than notifying the old one.
            similarBooksAdapter = new BookGridAdapter(BookInfoActivity.this, similarBooks);
            similarBooksGrid.setAdapter(similarBooksAdapter);
        }
    }

    /**
     * A failed request leaves whatever grid is already shown.
     */
    @Override
    public void OnGetBookListError(int bookListType) {

    }

    /**
     *  界面回流
     */
    @Override
    protected void onResume() {
        super.onResume();

        initData();

        fragmentManager = getSupportFragmentManager();
        // The fragment is created only once per activity instance, so later resumes do not add a
        // second comment fragment into R.id.content. It gets the book id and reports write taps to
        // onWriteClick.
        if (fragmentManager != null && detailFragment == null) {
            detailFragment = new InfoCommentFragment();
            detailFragment.bookId = bookId;
            detailFragment.setWriteListener(this);
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.content,detailFragment);
            fragmentTransaction.commit();
        }

        // Paired with the unregisterReceiver in onPause, so the receiver is active only while this
        // screen is resumed.
        registerFinishReceiver();

        if (bookId != null && !bookId.equals("")) {
            //检查本地是否存在书籍的信息
            BookCenter.getSingleton().setCallback(this);
            if (BookCenter.getSingleton().getReadInfo().update_time > 0) {
                addShelfText.setText(R.string.sub4bookshelf);
                addShelfButton.setImageResource(R.drawable.ib_removeshelf);
            } else {
                addShelfText.setText(R.string.add2bookshelf);
                addShelfButton.setImageResource(R.drawable.ib_addshelf);
            }
        }

        // A non-empty download list for this book switches the button to its downloading look.
        // Context.getColor(int) exists from API 23; older versions go through Resources.
        List<?> contents = KSDownloadContentCenter.getSingleton().getDownloadContents(bookId);
        if (contents.size() > 0) {
            downloadButton.setImageResource(R.drawable.downloading);
            downloadText.setText(R.string.downloading);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                downloadText.setTextColor(getColor(R.color.nav_active_color));
            } else {
                downloadText.setTextColor(getResources().getColor(R.color.nav_active_color));
            }
        } else {
            downloadButton.setImageResource(R.drawable.download);
            downloadText.setText(R.string.download);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                downloadText.setTextColor(getColor(R.color.black));
            } else {
                downloadText.setTextColor(getResources().getColor(R.color.black));
            }
        }

        // The price is truncated to an int, and 5.0 is used when nothing is stored: a BASE_PRICE
        // of 5.5 shows as 5金币/千字. showBookInfo may later strike this text through and show a
        // discounted price beside it.
        wordPriceText.setText((int) SettingUtil.getFloat("BASE_PRICE", 5.0f) + "金币/千字");
    }

    @Override
    protected void onPause() {
        // Must mirror registerFinishReceiver in onResume, because unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        unregisterReceiver(finishReceiver);
        super.onPause();
    }

    /**
     *  点击事件
     */
    @Override
    public void onClick(View v) {
        // The intro toggle, once bookInfo is set, runs before the 600 ms click guard and outside
        // the else-if chain, so taps on the intro are never throttled. A max line count of 3 marks
        // the collapsed state that showBookInfo sets.
        if (v.getId() == introText.getId() && bookInfo != null) {
            if (introText.getMaxLines() == 3) {
                //展开简介
                moreButton.setVisibility(View.GONE);
                introText.setText(bookInfo.book_intro);
                introText.setMaxLines(999);
            } else {
                //收起简介
                moreButton.setVisibility(View.VISIBLE);
                // Collapsing puts the full text back first, so ellipsizeIntro can measure it again
                // and cut it after the second line on the next layout pass.
                introText.setText(bookInfo.book_intro);
                ellipsizeIntro();
                introText.setMaxLines(3);
            }
        }

        // lastClickTime is shared with onItemClick, so handled taps on this screen must be at
        // least 600 ms apart. A tap inside that window is dropped without moving the time forward.
        long curClick = System.currentTimeMillis();
        if (curClick - lastClickTime < 600) {
            return;
        }
        lastClickTime = curClick;

        if (v.getId() == backButton.getId()) {
            finish();
        } else if (v.getId() == readButton.getId()) {
            startActivity(ReadingActivity.createIntent(BookInfoActivity.this, bookId));
        } else if (v.getId() == downloadButton.getId()) {
            // 点击下载按钮直接进入购买选集界面
            Intent intent = new Intent(this, KSBuyMoreChapterActivity.class);
            // This intent carries no book id, unlike the chapter-list intent below.
            startActivity(intent);
        } else if (v.getId() == moreButton.getId()) {
            //展开简介
            moreButton.setVisibility(View.GONE);
            // bookInfo is null until showBookInfo has run. The empty catch covers that case, so
            // the line limit is still lifted but the text stays as it is.
            try {
                introText.setText(bookInfo.book_intro);
            } catch (Exception e) {}
            introText.setMaxLines(999);
        } else if (v.getId() == chapterListLayout.getId()) {
            //查看目录
            Intent intent = new Intent(this, ChapterListActivity.class);
            intent.putExtra("TAG_INTENT_BOOK_ID", bookId);
            startActivity(intent);
        } else if (v.getId() == addShelfButton.getId()) {
            //添加/取消书架
            if (BookCenter.getSingleton().getReadInfo().update_time > 0) {
                // Removing stores the negated current time, so update_time turns negative and the
                // > 0 check then reads the book as off the shelf; adding stores the current time.
                // saveReadInfo persists the change before KSWorkCenter updates the shelf.
                BookCenter.getSingleton().getReadInfo().update_time = 0 - System.currentTimeMillis();
                BookCenter.getSingleton().saveReadInfo();
                addShelfText.setText(R.string.add2bookshelf);
                ToastMaker.showToastShort(R.string.sub4bookshelf_success);
                addShelfButton.setImageResource(R.drawable.ib_addshelf);

                // 从书架上删除
                KSWorkCenter.getSingleton().remove4BookShelf(bookId);
            } else {
                BookCenter.getSingleton().getReadInfo().update_time = System.currentTimeMillis();
                BookCenter.getSingleton().saveReadInfo();
                addShelfText.setText(R.string.sub4bookshelf);
                ToastMaker.showToastShort(R.string.add2bookshelf_success);
                addShelfButton.setImageResource(R.drawable.ib_removeshelf);

                // 加入到书架
                KSWorkCenter.getSingleton().add2BookShelf(bookId);
            }
        } else if (v.getId() == shareButton.getId()) {
            //分享
            shareBook();
        } else if (v.getId() == vipLayout.getId()) {
            //vip
            if (SettingUtil.isVIP() <= 0) {
                Intent intent = new Intent(this, VIPActivity.class);
                startActivity(intent);
            }
        } else if (v.getId() == homeButton.getId()) {
            Intent intent = new Intent(this, MainActivity.class);
            // With FLAG_ACTIVITY_CLEAR_TOP, if MainActivity is already in the task, the activities
            // above it are finished instead of stacking another home screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (v.getId() == darkMaskLayout.getId()) {
            // Tapping the dark mask closes the comment popup, and onDismissed then hides the mask;
            // exceptions from dismiss are swallowed.
            try {
                if (commentPopup != null) {
                    commentPopup.dismiss();
                }
            } catch (Exception e) {}
        }
    }

    @Override
    protected void onDestroy() {
        // Detaching the callbacks stops the BookCenter singleton and any pending tasks from
        // calling back into this destroyed activity and its views.
        BookCenter.getSingleton().setCallback(null);

        if (bookListTask != null) {
            bookListTask.setCallback(null);
            bookListTask = null;
        }

        if (shareInfoTask != null) {
            shareInfoTask.setCallback(null);
            shareInfoTask = null;
        }

        super.onDestroy();
    }

    /**
     *  显示从本地获得的本书的信息
     */
    @Override
    public void onBookInfoGetFromCache(KSBookBean book) {
        // Cache and server results both go through showBookInfo, so the later one overwrites the
        // fields the earlier one filled.
        showBookInfo(book);
    }

    /**
     *  显示请求得到的本书的信息，并且获得同类书籍
     */
    @Override
    public void onBookInfoGetFromServer(KSBookBean book) {
        showBookInfo(book);
    }

    /**
     *  显示书籍信息
     */
    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    void showBookInfo(KSBookBean book) {
        // A null book leaves both the screen and bookInfo unchanged.
        if (book == null) {
            return;
        }
        bookInfo = book;

        //同类书籍不足3本时，请求同类书籍
        if ((similarBooks == null || similarBooks.size() < 3)
                && bookInfo.site != null && bookInfo.category_id_1 != null) {
            int selectRandom = KFCommonFuns.getNum(1, 10);
            bookListTask = new KSGetBookListTask(BookInfoActivity.this, BookListShowType.ST_CATALOG, bookInfo.site, "", bookInfo.category_id_1, 0, selectRandom, 4);
            bookListTask.orderBy = "last_chapter_time DESC";
            bookListTask.setCallback(BookInfoActivity.this);
            bookListTask.execute();
        }

        bookNameText.setText(bookInfo.book_title);
        introText.setText(bookInfo.book_intro);
        ellipsizeIntro();
        // setLines(3) fixes both the minimum and the maximum line count at 3. That maximum is what
        // onClick checks to tell that the intro is collapsed.
        introText.setLines(3);

        // A null or empty cover_url falls back to the bundled nopic drawable.
        if (bookInfo.cover_url != null && !bookInfo.cover_url.equals("")) {
            coverImage.setImageURI(bookInfo.cover_url);
        } else {
            coverImage.setImageResource(R.drawable.nopic);
        }

        //评分
        if (bookInfo.star >= 1) {
            scoreLayout.setVisibility(View.VISIBLE);
            scoreTitleText.setText("评分: ");
            ratingBar.setStar(bookInfo.star);
            scoreText.setText(String.format("%.1f分", bookInfo.star));
        } else {
            scoreLayout.setVisibility(View.GONE);
            scoreTitleText.setText("暂无评分");
            ratingBar.setStar(0.0f);
            scoreText.setText("");
        }

        authorText.setText(String.format("%s  %s", getString(R.string.author), bookInfo.author_name));

        String word_count_str = "";
        // word_count must parse as an int. Below 10000 it is shown whole, e.g. 9500 followed by
        // the word string. From 10000 up it is divided by 10000 with integer division, so 123456
        // shows as 12 followed by the characters_0000 string.
        if (book.word_count != null) {
            int wordCount = Integer.valueOf(book.word_count);
            if (wordCount < 10000) {
                word_count_str = wordCount + getString(R.string.word);
            } else {
                word_count_str = (wordCount/10000) + getString(R.string.characters_0000);
            }
        }

        String writing_process;

        // Only "1" counts as finished; any other value is treated as still being serialised and
        // shows the last update time. writing_process must not be null here.
        if (book.writing_process.equals("1")) {
            writing_process = " | 完结";
            chapterCountText.setText(getString(R.string.totoal_chapter, bookInfo.chapter_count));
            newChapterText.setText("已完结");
        } else {
            writing_process = " | 连载中";
            chapterCountText.setText(getString(R.string.serial_chapter, bookInfo.chapter_count));
            newChapterText.setText(KFCommonFuns.getUpdateTime(bookInfo.last_chapter_time));
        }

        wordCountText.setText(word_count_str + writing_process);
        readCountText.setText(formatReadCount(bookInfo.read_num));

        titleText.setText(bookInfo.book_title);

        vipRightIcon.setVisibility(View.GONE);

        // vipRightIcon is hidden above, and only case "2" for non-members shows it again. Rule "1"
        // gives members a discount, "4" makes the book free for everyone, and "2" makes it free
        // for members. Any other value leaves the VIP row and prices as the layout or onResume
        // left them.
        if (bookInfo.charging_rules != null) {
            switch (bookInfo.charging_rules) {
                case "1": {
                    if (SettingUtil.isVIP() > 0) {
                        vipIcon.setVisibility(View.VISIBLE);
                        vipText.setText("您享有" + KFCommonFuns.getVIPDiscountStr(SettingUtil.getFloat("VIP_DISCOUNT", 1.0f)) + "购买优惠");
                        // setFlags replaces all paint flags, which is why anti-aliasing is set
                        // again alongside the strike-through.
                        wordPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                        // The product is truncated: BASE_PRICE 5.0 with VIP_DISCOUNT 0.85 gives
                        // 4.25, shown as 4金币/千字.
                        int discount_price = (int) (SettingUtil.getFloat("BASE_PRICE", 5.0f) * SettingUtil.getFloat("VIP_DISCOUNT", 1.0f));
                        discountPriceText.setText(discount_price + "金币/千字");
                    } else {
                        vipIcon.setVisibility(View.GONE);
                        discountPriceText.setText("");
                    }
                }
                break;
                case "4":
                    wordPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                    discountPriceText.setText("免费");
                    break;
                case "2":
                    if (SettingUtil.isVIP() > 0) {
                        vipIcon.setVisibility(View.VISIBLE);
                        vipText.setText("您可以免费阅读此书");
                        wordPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                        discountPriceText.setText("免费");
                        vipText.setTextColor(getResources().getColor(R.color.vip_color));
                        vipRightIcon.setVisibility(View.GONE);
                    } else {
                        vipIcon.setVisibility(View.GONE);
                        vipText.setTextColor(getResources().getColor(R.color.nav_active_color));
                        vipText.setText("开通VIP，免费阅读此书");
                        vipRightIcon.setVisibility(View.VISIBLE);
                        discountPriceText.setText("");
                    }
                    break;
            }
        }
    }

    /**
     *  格式化阅读数量的样式
     */
    @SuppressLint("DefaultLocale")
    private String formatReadCount(String read_count) {
        // Any value that does not parse, null included, lands in the catch and shows 0 readers.
        try {
            int count = Integer.valueOf(read_count);

            // The thresholds pick the unit. 123456789 gives 1.2亿人读过; 1234567 gives 123万人读过 through
            // integer division; 54321 gives 5.4万人读过; 9999 or less is shown as a plain count.
            if (count > 99999999) {
                return String.format("%.1f亿人读过", (float)count/1.0e8f);
            } else if (count > 99999) {
                return String.format("%d万人读过", count/10000);
            } else if (count > 9999) {
                return String.format("%.1f万人读过", (float)count/10000.0f);
            } else {
                return String.format("%d人读过", count);
            }
        } catch (Exception e) {
            return "0人读过";
        }
    }

    /**
     *  对简介内容进行缩写
     */
    void ellipsizeIntro() {
        // Line counts are only known after layout, so the cut runs in a one-shot global layout
        // listener. It removes itself first, which keeps the setText below from triggering another
        // cut.
        introText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                introText.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (introText.getLineCount() > 2) {
                    try {
                        // The cut keeps everything through the end of the second line plus 17 more
                        // characters, capped at the text length, then appends "...". If line two
                        // ends at offset 40 in a 50-character intro, endPos becomes 50. An intro
                        // of two lines or fewer is left alone, and a null layout or other failure
                        // is swallowed.
                        int endPos = introText.getLayout().getLineEnd(1);
                        endPos = endPos + 17;
                        if (endPos > introText.getText().length() ) {
                            endPos = introText.getText().length();
                        }

                        String showStr = introText.getText().subSequence(0, endPos) + "...";
                        introText.setText(showStr);
                        Log.e("BookInfoActivity", showStr);
                    } catch (Exception e) {}
                }
            }
        });
    }

    //同类书籍数据返回
    @Override
    public void getSelectedBooksSuccess(List<KSBookBean> books) {
        // Module results replace the similar list exactly as given, with no filtering of the
        // current book and no cap at three.
        similarBooks = books;
        similarBooksAdapter = new BookGridAdapter(BookInfoActivity.this, books);
        similarBooksGrid.setAdapter(similarBooksAdapter);
    }

    @Override
    public void getSelectedAllBooksSuccess(List<KSBookBean> boyBooks, List<KSBookBean> girlBooks, List<KSBookBean> godBooks,
            List<KSBookBean> chiefBooks) {

    }

    @Override
    public void getSelectedBooksError() {

    }

    //同类书籍点击
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long curClick = System.currentTimeMillis();
        if (curClick - lastClickTime < 600) {
            return;
        }
        lastClickTime = curClick;

        if (parent == similarBooksGrid) {
            // Positions past the end of similarBooks are ignored.
            if (similarBooks.size() > position)
                openBookInfo(similarBooks.get(position).book_id);
        }
    }

    @Override
    public void OnBookInfoFromCache(KSBookBean book) {
        // This and OnBookInfosGetReady are the BookCenter paths that show the book and dismiss the
        // loading message started in initData.
        showBookInfo(book);
        dismissMessage();
    }

    @Override
    public void OnChapterListGetFromCache(List<KSChapterBean> chapters) {
        // A cached chapter list dismisses the loading message only when it holds at least one
        // chapter; an empty one leaves the message up.
        if (chapters != null && chapters.size() > 0) {
            dismissMessage();
        }
    }

    @Override
    public void OnBookInfosGetReady(KSBookBean book) {
        // A null book from this path is treated as a failed load: a network error toast appears
        // and the loading message stays up.
        if (book == null) {
            ToastMaker.showToastLong(R.string.error_net);
            return;
        }

        showBookInfo(book);
        dismissMessage();
    }

    @Override
    public void OnChapterListGetReady(List<KSChapterBean> chapters) {
        dismissMessage();
    }

    @Override
    public void OnGetChapterListFail() {
        ToastMaker.showToastShort(R.string.error_net);
    }

    @Override
    public void onError(boolean fromServer) {

    }

    /**
     *  分享功能
     */
    void shareBook() {
        // The first tap starts KSGetShareInfoTask, and OnKSGetShareInfoSuccess both caches the URL
        // and opens the panel; later taps reuse shareInfoText directly. If the fetch fails,
        // shareInfoText stays null and the next tap asks again.
        if (shareInfoText == null || shareInfoText.equals("")) {
            shareInfoTask = new KSGetShareInfoTask(bookId);
            shareInfoTask.setCallback(this);
            shareInfoTask.execute();
        } else {
            shareWithUmeng(shareInfoText);
        }
    }

    @Override
    public void OnKSGetShareInfoSuccess(String url) {
        shareInfoText = url;
        shareWithUmeng(shareInfoText);
    }

    @Override
    public void OnKSGetShareInfoFail() {
        ToastMaker.showToastShort(R.string.error_net);
    }


    /**
     * This reads bookInfo fields, so nothing is shared until showBookInfo has set bookInfo.
     */
    private void shareWithUmeng(String shareInfoText) {
        if (bookInfo == null) return;
        UMWeb web = new UMWeb(shareInfoText);
        web.setTitle(bookInfo.book_title);
        web.setThumb(new UMImage(this, bookInfo.cover_url));
        web.setDescription(bookInfo.book_intro);

        // The panel lists seven targets. The listener only reports the outcome with a toast, and
        // onStart does nothing.
        new ShareAction(this).withMedia(web)
                .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA, SHARE_MEDIA.SMS, SHARE_MEDIA.EMAIL)
                .setCallback(new UMShareListener() {
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {

                    }

                    @Override
                    public void onResult(SHARE_MEDIA share_media) {
                        ToastMaker.showToastShort(getString(R.string.share_success));
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                        Log.i("fy", "分享失败：" + throwable.getMessage());
                        ToastMaker.showToastShort(getString(R.string.share_fail));
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media) {
                        ToastMaker.showToastShort(getString(R.string.share_cancel));
                    }
                }).open();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of screens that the share SDK starts come back to this activity, so they are
        // passed on to UMShareAPI.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On TAG_BROADCAST_FINISH, the receiver re-reads this book's download list and updates the
     * button as onResume does. The difference is that a non-empty list shows its size before the
     * downloading text, e.g. 3 pending items give 3 followed by that string.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {

        @SuppressLint("SetTextI18n")
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("TAG_BROADCAST_FINISH")) {
                runOnUiThread(() -> {
                    List<?> contents = KSDownloadContentCenter.getSingleton().getDownloadContents(bookId);
                    if (contents.size() > 0) {
                        downloadButton.setImageResource(R.drawable.downloading);
                        downloadText.setText(contents.size() + getString(R.string.downloading));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            downloadText.setTextColor(getColor(R.color.nav_active_color));
                        } else {
                            downloadText.setTextColor(getResources().getColor(R.color.nav_active_color));
                        }
                    } else {
                        downloadButton.setImageResource(R.drawable.download);
                        downloadText.setText(R.string.download);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            downloadText.setTextColor(getColor(R.color.black));
                        } else {
                            downloadText.setTextColor(getResources().getColor(R.color.black));
                        }
                    }

                });
            }
        }
    };

    public void registerFinishReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("TAG_BROADCAST_FINISH");
        registerReceiver(finishReceiver, intentFilter);
    }

    @Override
    public void onWriteClick() {
        // The mask is shown before the popup opens and is hidden again by onDismissed, which this
        // activity receives as the popup's dismiss listener.
        darkMaskLayout.setVisibility(View.VISIBLE);

        // A new popup is built for every write tap and anchored to abLayout.
        commentPopup = new CommentPopup(this);
        commentPopup.setListener(this);
        commentPopup.show(abLayout);
    }

    @Override
    public void onDismissed() {
        darkMaskLayout.setVisibility(View.GONE);
    }

}
