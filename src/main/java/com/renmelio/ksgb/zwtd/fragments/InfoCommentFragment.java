/*
 * Shows up to three top comments for the current book inside the book detail page, with a total
 * count, a button to the full list and a local like toggle for each shown comment. onCreateView
 * inflates and binds the view once, reads the book from BookCenter and starts a
 * KSGetCommentListTask. The task's success or failure callback feeds showComments, which fills the
 * three fixed slots and keeps the list in comments. onClick later reads that same list by slot
 * index to toggle likes, so slot 1 maps to index 0, slot 2 to index 1 and slot 3 to index 2.
 * Writing a comment is handed to an OnWriteListener set by the host.
 */
package com.renmelio.ksgb.zwtd.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.activities.KSCommentListActivity;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.enums.KSCommentListType;
import com.renmelio.ksgb.zwtd.tasks.KSGetCommentListTask;
import com.renmelio.ksgb.zwtd.tasks.KSZanCommentTask;
import com.renmelio.ksgb.zwtd.utils.KFCommonFuns;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;
import com.renmelio.ksgb.zwtd.utils.bookpage.BookCenter;
import com.renmelio.ksgb.zwtd.views.RatingBar;

import java.util.List;

import org.json.JSONObject;

/**
 * 作品详情页内，评论
 */
public class InfoCommentFragment extends BaseStatisticsFragment implements View.OnClickListener,
        KSGetCommentListTask.KSGetCommentListTaskCallback {

    /**
     * Book whose comments are fetched; a host may set it directly, but loadComments overwrites it
     * with the current book's book_id whenever BookCenter returned a book.
     */
    public String bookId;
    /**
     * Current book read from BookCenter when the view is first built; when it is null, bookId
     * keeps whatever the host set.
     */
    KSBookBean bookBean;

    TextView commentCountText;//评论数
    TextView noCommentText;//无评论文字
    LinearLayout commentContainer;//评论容器
    Button viewAllButton;//查看全部评论按钮
    /**
     * Tapping this area calls writeListener.onWriteClick(); nothing else happens here for that
     * tap.
     */
    LinearLayout writeLayout;


    //第一条评论
    RelativeLayout comment1Layout;//第一条评论
    SimpleDraweeView header1Image;
    TextView name1Text;//评论昵称
    TextView content1Text;//评论文字
    RatingBar rating1;
    TextView commentDate1;//评论日期
    LinearLayout zan1Layout;//点赞
    TextView zanNum1Text;//点赞数
    /**
     * Switches between icon_zan and icon_zan_click to show the like state stored locally through
     * SettingUtil; slots 2 and 3 use the same pair.
     */
    ImageView zan1Icon;//点赞图标

    //第二条评论
    RelativeLayout comment2Layout;
    SimpleDraweeView header2Image;
    TextView name2Text;//评论昵称
    TextView content2Text;//评论文字
    RatingBar rating2;//评论的星级
    TextView commentDate2;//评论日期
    LinearLayout zan2Layout;//点赞
    TextView zanNum2Text;//点赞数
    ImageView zan2Icon;//点赞图标

    //第三条评论
    RelativeLayout comment3Layout;
    SimpleDraweeView header3Image;
    TextView name3Text;//评论昵称
    TextView content3Text;//评论文字
    RatingBar rating3;
    TextView commentDate3;//评论日期
    LinearLayout zan3Layout;//点赞
    TextView zanNum3Text;//点赞数
    ImageView zan3Icon;//点赞图标

    /**
     * List from the last load, kept so onClick can find the comment id behind each like button by
     * slot index; null before the first result arrives and after a failed load.
     */
    List<JSONObject> comments;
    /**
     * Optional; when it is null, taps on the write area are ignored.
     */
    OnWriteListener writeListener;



    /**
     * Replaces any earlier listener; only the latest one is called on a write tap.
     */
    public void setWriteListener(OnWriteListener writeListener) {
        this.writeListener = writeListener;
    }

    /**
     * Inflated once and reused when the fragment's view is recreated, so the loaded comments and
     * shown like states are kept instead of being fetched again.
     */
    @Nullable
    View rootView = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // First creation: bind every slot's views, then start loading; initComponent and
        // loadComments use the fields bound here, so they must stay after the lookups.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_info_comment, container, false);

            commentCountText = (TextView) rootView.findViewById(R.id.fic_comment_num_tv);
            noCommentText = (TextView) rootView.findViewById(R.id.fic_nocomment_tv);
            commentContainer = (LinearLayout) rootView.findViewById(R.id.fic_comment_ll);
            viewAllButton = (Button) rootView.findViewById(R.id.fic_all_bt);
            writeLayout = (LinearLayout)rootView.findViewById(R.id.fic_write_ll);

            //第一条评论
            comment1Layout = (RelativeLayout) rootView.findViewById(R.id.fic_comment1_rl);
            header1Image = (SimpleDraweeView) rootView.findViewById(R.id.fic_header1_iv);
            name1Text = (TextView) rootView.findViewById(R.id.fic_name1_tv);
            content1Text = (TextView) rootView.findViewById(R.id.fic_content1_tv);
            rating1 = (RatingBar) rootView.findViewById(R.id.fic_rate1_rb);
            commentDate1 = (TextView) rootView.findViewById(R.id.fic_date1_tv);
            zan1Layout = (LinearLayout) rootView.findViewById(R.id.fic_zan1_ll);
            zanNum1Text = (TextView) rootView.findViewById(R.id.fic_zan_num1_tv);
            zan1Icon = (ImageView) rootView.findViewById(R.id.fic_zan1_iv);


            //第二条评论
            comment2Layout = (RelativeLayout) rootView.findViewById(R.id.fic_comment2_rl);
            header2Image = (SimpleDraweeView) rootView.findViewById(R.id.fic_header2_iv);
            name2Text = (TextView) rootView.findViewById(R.id.fic_name2_tv);
            content2Text = (TextView) rootView.findViewById(R.id.fic_content2_tv);
            rating2 = (RatingBar) rootView.findViewById(R.id.fic_rate2_rb);
            commentDate2 = (TextView) rootView.findViewById(R.id.fic_date2_tv);
            zan2Layout = (LinearLayout) rootView.findViewById(R.id.fic_zan2_ll);
            zanNum2Text = (TextView) rootView.findViewById(R.id.fic_zan_num2_tv);
            zan2Icon = (ImageView) rootView.findViewById(R.id.fic_zan2_iv);


            //第三条评论
            comment3Layout = (RelativeLayout) rootView.findViewById(R.id.fic_comment3_rl);
            header3Image = (SimpleDraweeView) rootView.findViewById(R.id.fic_header3_iv);
            name3Text = (TextView) rootView.findViewById(R.id.fic_name3_tv);
            content3Text = (TextView) rootView.findViewById(R.id.fic_content3_tv);
            rating3 = (RatingBar) rootView.findViewById(R.id.fic_rate3_rb);
            commentDate3 = (TextView) rootView.findViewById(R.id.fic_date3_tv);
            zan3Layout = (LinearLayout) rootView.findViewById(R.id.fic_zan3_ll);
            zanNum3Text = (TextView) rootView.findViewById(R.id.fic_zan_num3_tv);
            zan3Icon = (ImageView) rootView.findViewById(R.id.fic_zan3_iv);

            // Read before loadComments, which takes the book id from it.
            bookBean = BookCenter.getSingleton().getCurrentBookInfo();

            initComponent();
            loadComments();
            getUserVisibleHint();
        } else {
            // Reused view: a View can have only one parent, so it is removed from its old
            // container first, otherwise adding it to the new container would throw.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    /**
     * Sends all five clickable areas to onClick, which tells them apart by view id.
     */
    private void initComponent() {
        viewAllButton.setOnClickListener(this);
        writeLayout.setOnClickListener(this);
        zan1Layout.setOnClickListener(this);
        zan2Layout.setOnClickListener(this);
        zan3Layout.setOnClickListener(this);
    }

    /**
     * Comment request started by loadComments, kept so onDestroy can stop it.
     */
    KSGetCommentListTask loadTask;

    @Override
    public void onDestroy() {
        // Stops the pending request when the fragment is destroyed; cancel(true) lets a running
        // task be interrupted, and clearing loadTask makes a repeated onDestroy skip this block.
        if (loadTask != null) {
            loadTask.cancelCallback();
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onDestroy();
    }

    /**
     * Starts a fresh top-comments request; the placeholder shows a loading message until a
     * callback passes the result to showComments. Each call replaces loadTask, so onDestroy only
     * stops the newest task.
     */
    synchronized void loadComments() {
        // With no current book, the host must have set bookId before the view was created.
        if (bookBean != null) {
            this.bookId = bookBean.book_id;
        }
        noCommentText.setText("评论加载中...");
        // Asks for the Top3 comment list; the layout has exactly three slots to show it in.
        loadTask = new KSGetCommentListTask(bookId, KSCommentListType.Top3, 1, 3, 0);
        loadTask.setCallback(this);
        loadTask.execute();
    }

    @Override
    public void OnGetCommentListSuccess(List<JSONObject> commentList, int totalComment, boolean isNextPage, int currentPage) {
        showComments(commentList, totalComment);
    }

    @Override
    public void OnGetCommentListFail(int result) {
        showComments(null, 0);
    }

    /**
     * Picks a layout by list size: null means failure, empty means no comments, and 1, 2 or 3 or
     * more show that many slots and hide the rest. Each shown slot fills avatar, name, text, star
     * rating, date and like count, with a default for any missing JSON field.
     */
    void showComments(List<JSONObject> commentList, int totalComment) {
        // Stored before any view work so onClick sees the same list the slots were built from,
        // even if binding stops partway.
        comments = commentList;
        // The total comes from the callback, not from the list size, so it can exceed 3; a failed
        // load shows 0.
        viewAllButton.setText("查看全部评论 " + totalComment + "条");
        // Default empty-state text; the null branch replaces it with the network-error string.
        noCommentText.setText("暂无评论，沙发空闲～");

        try {
            if (commentList == null) {
                //加载失败
                noCommentText.setVisibility(View.VISIBLE);
                noCommentText.setText(getString(R.string.error_net));
                commentContainer.setVisibility(View.GONE);
                viewAllButton.setVisibility(View.GONE);
            } else if (commentList.size() == 0) {
                //没有评论
                noCommentText.setVisibility(View.VISIBLE);
                commentContainer.setVisibility(View.GONE);
                viewAllButton.setVisibility(View.GONE);
            } else if (commentList.size() == 1) {
                //只显示一条评论
                noCommentText.setVisibility(View.GONE);
                commentContainer.setVisibility(View.VISIBLE);
                viewAllButton.setVisibility(View.VISIBLE);
                comment1Layout.setVisibility(View.VISIBLE);
                comment2Layout.setVisibility(View.GONE);
                comment3Layout.setVisibility(View.GONE);
                JSONObject comment = commentList.get(0);
                String commentId = comment.optString("id");
                // Falls back to 0 when comment_like_num is absent or not numeric.
                int zanNum = comment.optInt("comment_like_num", 0);
                header1Image.setImageURI(comment.optString("head_img", ""));
                name1Text.setText(comment.optString("user_name", "匿名"));
                content1Text.setText(comment.optString("comment_content", "这家伙很懒，什么也没说～"));
                // A missing star field reads as 0.0, so the rating bar is hidden rather than
                // showing zero stars.
                double score = comment.optDouble("star", 0.0);

                if (score > 0) {
                    rating1.setVisibility(View.VISIBLE);
                    rating1.setStar((float) score);
                } else {
                    rating1.setVisibility(View.GONE);
                }

                // A missing comment_time becomes 0 before KFCommonFuns.getCommentTime formats it.
                commentDate1.setText(KFCommonFuns.getCommentTime(comment.optLong("comment_time", 0)));
                //点赞
                if (SettingUtil.isCommentZan(commentId)) {
                    zan1Icon.setImageResource(R.drawable.icon_zan_click);
                    zanNum1Text.setText("" + (zanNum + 1));
                    zanNum1Text.setTextColor(getActivity().getResources().getColor(R.color.nav_active_color));
                } else {
                    zan1Icon.setImageResource(R.drawable.icon_zan);
                    zanNum1Text.setText("" + zanNum);
                    zanNum1Text.setTextColor(getActivity().getResources().getColor(R.color.dark_txt_color));
                }
            } else if (commentList.size() == 2) {
                //只显示二条评论
                noCommentText.setVisibility(View.GONE);
                commentContainer.setVisibility(View.VISIBLE);
                viewAllButton.setVisibility(View.VISIBLE);
                comment1Layout.setVisibility(View.VISIBLE);
                comment2Layout.setVisibility(View.VISIBLE);
                comment3Layout.setVisibility(View.GONE);
                JSONObject comment = commentList.get(0);
                String commentId = comment.optString("id");
                int zanNum = comment.optInt("comment_like_num", 0);
                header1Image.setImageURI(comment.optString("head_img", ""));
                name1Text.setText(comment.optString("user_name", "匿名"));
                content1Text.setText(comment.optString("comment_content", "这家伙很懒，什么也没说～"));
                double score = comment.optDouble("star", 0.0);

                if (score > 0) {
                    rating1.setVisibility(View.VISIBLE);
                    rating1.setStar((float) score);
                } else {
                    rating1.setVisibility(View.GONE);
                }
                commentDate1.setText(KFCommonFuns.getCommentTime(comment.optLong("comment_time", 0)));
                zanNum1Text.setText(comment.optString("comment_like_num", "0"));
                //点赞
                if (SettingUtil.isCommentZan(commentId)) {
                    zan1Icon.setImageResource(R.drawable.icon_zan_click);
                    zanNum1Text.setText("" + (zanNum + 1));
                    zanNum1Text.setTextColor(getActivity().getResources().getColor(R.color.nav_active_color));
                } else {
                    zan1Icon.setImageResource(R.drawable.icon_zan);
                    zanNum1Text.setText("" + zanNum);
                    zanNum1Text.setTextColor(getActivity().getResources().getColor(R.color.dark_txt_color));
                }

                //第二条
                comment = commentList.get(1);
                commentId = comment.optString("id");
                zanNum = comment.optInt("comment_like_num", 0);
                header2Image.setImageURI(comment.optString("head_img", ""));
                name2Text.setText(comment.optString("user_name", "匿名"));
                content2Text.setText(comment.optString("comment_content", "这家伙很懒，什么也没说～"));
                score = comment.optDouble("star", 0.0);

                if (score > 0) {
                    rating2.setVisibility(View.VISIBLE);
                    rating2.setStar((float) score);
                } else {
                    rating2.setVisibility(View.GONE);
                }
                commentDate2.setText(KFCommonFuns.getCommentTime(comment.optLong("comment_time", 0)));
                zanNum2Text.setText(comment.optString("comment_like_num", "0"));
                //点赞
                if (SettingUtil.isCommentZan(commentId)) {
                    zan2Icon.setImageResource(R.drawable.icon_zan_click);
                    zanNum2Text.setText("" + (zanNum + 1));
                    zanNum2Text.setTextColor(getActivity().getResources().getColor(R.color.nav_active_color));
                } else {
                    zan2Icon.setImageResource(R.drawable.icon_zan);
                    zanNum2Text.setText("" + zanNum);
                    zanNum2Text.setTextColor(getActivity().getResources().getColor(R.color.dark_txt_color));
                }

            } else if (commentList.size() >= 3) {
                //显示三条
                noCommentText.setVisibility(View.GONE);
                commentContainer.setVisibility(View.VISIBLE);
                viewAllButton.setVisibility(View.VISIBLE);
                comment1Layout.setVisibility(View.VISIBLE);
                comment2Layout.setVisibility(View.VISIBLE);
                comment3Layout.setVisibility(View.VISIBLE);
                JSONObject comment = commentList.get(0);
                String commentId = comment.optString("id");
                int zanNum = comment.optInt("comment_like_num", 0);
                header1Image.setImageURI(comment.optString("head_img", ""));
                name1Text.setText(comment.optString("user_name", "匿名"));
                content1Text.setText(comment.optString("comment_content", "这家伙很懒，什么也没说～"));
                double score = comment.optDouble("star", 0.0);

                if (score > 0) {
                    rating1.setVisibility(View.VISIBLE);
                    rating1.setStar((float) score);
                } else {
                    rating1.setVisibility(View.GONE);
                }
                commentDate1.setText(KFCommonFuns.getCommentTime(comment.optLong("comment_time", 0)));
                zanNum1Text.setText(comment.optString("comment_like_num", "0"));
                //点赞
                if (SettingUtil.isCommentZan(commentId)) {
                    zan1Icon.setImageResource(R.drawable.icon_zan_click);
                    zanNum1Text.setText("" + (zanNum + 1));
                    zanNum1Text.setTextColor(getActivity().getResources().getColor(R.color.nav_active_color));
                } else {
                    zan1Icon.setImageResource(R.drawable.icon_zan);
                    zanNum1Text.setText("" + zanNum);
                    zanNum1Text.setTextColor(getActivity().getResources().getColor(R.color.dark_txt_color));
                }

                //第二条
                comment = commentList.get(1);
                commentId = comment.optString("id");
                zanNum = comment.optInt("comment_like_num", 0);
                header2Image.setImageURI(comment.optString("head_img", ""));
                name2Text.setText(comment.optString("user_name", "匿名"));
                content2Text.setText(comment.optString("comment_content", "这家伙很懒，什么也没说～"));
                score = comment.optDouble("star", 0.0);

                if (score > 0) {
                    rating2.setVisibility(View.VISIBLE);
                    rating2.setStar((float) score);
                } else {
                    rating2.setVisibility(View.GONE);
                }
                commentDate2.setText(KFCommonFuns.getCommentTime(comment.optLong("comment_time", 0)));
                zanNum2Text.setText(comment.optString("comment_like_num", "0"));
                //点赞
                if (SettingUtil.isCommentZan(commentId)) {
                    zan2Icon.setImageResource(R.drawable.icon_zan_click);
                    zanNum2Text.setText("" + (zanNum + 1));
                    zanNum2Text.setTextColor(getActivity().getResources().getColor(R.color.nav_active_color));
                } else {
                    zan2Icon.setImageResource(R.drawable.icon_zan);
                    zanNum2Text.setText("" + zanNum);
                    zanNum2Text.setTextColor(getActivity().getResources().getColor(R.color.dark_txt_color));
                }

                //第三条
                comment = commentList.get(2);
                commentId = comment.optString("id");
                zanNum = comment.optInt("comment_like_num", 0);
                header3Image.setImageURI(comment.optString("head_img", ""));
                name3Text.setText(comment.optString("user_name", "匿名"));
                content3Text.setText(comment.optString("comment_content", "这家伙很懒，什么也没说～"));
                score = comment.optDouble("star", 0.0);

                if (score > 0) {
                    rating3.setVisibility(View.VISIBLE);
                    rating3.setStar((float) score);
                } else {
                    rating3.setVisibility(View.GONE);
                }
                commentDate3.setText(KFCommonFuns.getCommentTime(comment.optLong("comment_time", 0)));
                zanNum3Text.setText(comment.optString("comment_like_num", "0"));
                //点赞
                if (SettingUtil.isCommentZan(commentId)) {
                    zan3Icon.setImageResource(R.drawable.icon_zan_click);
                    zanNum3Text.setText("" + (zanNum + 1));
                    zanNum3Text.setTextColor(getActivity().getResources().getColor(R.color.nav_active_color));
                } else {
                    zan3Icon.setImageResource(R.drawable.icon_zan);
                    zanNum3Text.setText("" + zanNum);
                    zanNum3Text.setTextColor(getActivity().getResources().getColor(R.color.dark_txt_color));
                }
            }
        } catch (Exception e) {
            try {
                //加载失败
                noCommentText.setVisibility(View.VISIBLE);
                noCommentText.setText(getString(R.string.error_net));
                commentContainer.setVisibility(View.GONE);
                viewAllButton.setVisibility(View.GONE);
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Matches by view id: view-all opens KSCommentListActivity, the write area goes to
     * writeListener, and each like area toggles the like of the comment in its slot.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == viewAllButton.getId()) {
            startActivity(new Intent(getActivity(), KSCommentListActivity.class));
        } else if (v.getId() == writeLayout.getId()) {
            if (writeListener != null) {
                writeListener.onWriteClick();
            }
        }
        //点赞
        else if (v.getId() == zan1Layout.getId()) {
            // The stored like state is flipped first, then icon, color and count follow the old
            // state. The count is parsed back from the TextView, so it builds on what showComments
            // or an earlier tap displayed. A null comments list, a too-short list or non-numeric
            // count text ends in the empty catch, and the tap has no visible effect.
            try {
                String commentId = comments.get(0).optString("id");
                boolean isZan = SettingUtil.isCommentZan(commentId);
                SettingUtil.zanComment(commentId, !isZan);
                if (isZan) {
                    zan1Icon.setImageResource(R.drawable.icon_zan);
                    // Unliking lowers the count but never below 0: "1" becomes 0 and "0" stays 0.
                    // No request is sent for an unlike.
                    int num = Integer.valueOf(zanNum1Text.getText().toString()) - 1;
                    if (num<=0){
                        num = 0;
                    }
                    zanNum1Text.setTextColor(getActivity().getResources().getColor(R.color.dark_txt_color));
                    zanNum1Text.setText("" + num);
                } else {
                    zan1Icon.setImageResource(R.drawable.icon_zan_click);
                    // Liking raises the shown count by one, e.g. "5" to 6, and sends the like
                    // through KSZanCommentTask on the shared thread pool, so it runs alongside
                    // other AsyncTasks instead of queuing behind them.
                    int num = Integer.valueOf(zanNum1Text.getText().toString()) + 1;
                    zanNum1Text.setTextColor(getActivity().getResources().getColor(R.color.nav_active_color));
                    zanNum1Text.setText("" + num);
                    new KSZanCommentTask(commentId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

            } catch (Exception e) {

            }

        }
        //点赞
        else if (v.getId() == zan2Layout.getId()) {
            try {
                // Same toggle as slot 1, on list index 1; a tap before a list with two entries has
                // loaded throws and is ignored.
                String commentId = comments.get(1).optString("id");
                boolean isZan = SettingUtil.isCommentZan(commentId);
                SettingUtil.zanComment(commentId, !isZan);
                if (isZan) {
                    zan2Icon.setImageResource(R.drawable.icon_zan);
                    zanNum2Text.setTextColor(getActivity().getResources().getColor(R.color.dark_txt_color));
                    int num = Integer.valueOf(zanNum2Text.getText().toString()) - 1;
                    if (num<=0){
                        num = 0;
                    }
                    zanNum2Text.setText("" + num);
                } else {
                    zan2Icon.setImageResource(R.drawable.icon_zan_click);
                    int num = Integer.valueOf(zanNum2Text.getText().toString()) + 1;
                    zanNum2Text.setText("" + num);
                    zanNum2Text.setTextColor(getActivity().getResources().getColor(R.color.nav_active_color));
                    new KSZanCommentTask(commentId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } catch (Exception e) {

            }

        }
        //点赞
        else if (v.getId() == zan3Layout.getId()) {
            try {
                // Same toggle as slot 1, on list index 2; it needs a loaded list with at least
                // three entries.
                String commentId = comments.get(2).optString("id");
                boolean isZan = SettingUtil.isCommentZan(commentId);
                SettingUtil.zanComment(commentId, !isZan);
                if (isZan) {
                    zan3Icon.setImageResource(R.drawable.icon_zan);
                    zanNum3Text.setTextColor(getActivity().getResources().getColor(R.color.dark_txt_color));
                    int num = Integer.valueOf(zanNum3Text.getText().toString()) - 1;
                    if (num<=0){
                        num = 0;
                    }
                    zanNum3Text.setText("" + num);
                } else {
                    zan3Icon.setImageResource(R.drawable.icon_zan_click);
                    zanNum3Text.setTextColor(getActivity().getResources().getColor(R.color.nav_active_color));
                    int num = Integer.valueOf(zanNum3Text.getText().toString()) + 1;
                    zanNum3Text.setText("" + num);
                    new KSZanCommentTask(commentId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Callback the host supplies through setWriteListener; invoked once for each tap on the write
     * area.
     */
    public interface OnWriteListener {
        void onWriteClick();
    }
}
