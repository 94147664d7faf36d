/*
 * Shows a bottom popup where the reader rates the current book and writes a review, then posts it.
 * The constructor inflates the layout, wires the close and send buttons, and loads the current
 * book from BookCenter. A send click checks the saved comment record, the rating and the text
 * length before it starts KSPostCommentTask on the thread pool. The task answers through the two
 * callbacks: success records the comment and closes the popup, and failure turns the send button
 * back on. Every way of closing runs through the dismiss override, which notifies the
 * CommentDismissListener.
 */
package com.renmelio.ksgb.zwtd.views.a;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.tasks.KSPostCommentTask;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;
import com.renmelio.ksgb.zwtd.utils.ToastMaker;
import com.renmelio.ksgb.zwtd.utils.bookpage.BookCenter;

/**
 * 阅读页面评论弹窗
 */

public class CommentPopup extends BasePopup implements View.OnClickListener, KSPostCommentTask.KSPostCommentTaskCallback {

    private View contentView;
    RatingBar ratingBar;
    EditText commentInput;
    ImageButton closeButton;
    Button sendButton;

    /**
     * Told on every dismissal, including the close button, close() and dismissals that Android
     * starts itself; null means no one is told.
     */
    CommentDismissListener listener;
    public void setListener(CommentDismissListener listener) {
        this.listener = listener;
    }

    KSBookBean book;

    public CommentPopup(Activity activity) {
        super(activity);
        contentView = LayoutInflater.from(activity).inflate(R.layout.pop_send_book_comment, null);

        ratingBar = (RatingBar) contentView.findViewById(R.id.psbc_rb);
        commentInput = (EditText) contentView.findViewById(R.id.psbc_content_et);
        closeButton = (ImageButton) contentView.findViewById(R.id.psbc_close_ib);
        sendButton = (Button) contentView.findViewById(R.id.psbc_send_bt);
        closeButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);

        this.setContentView(contentView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);

        this.setAnimationStyle(R.style.AnimationBottomFade);
        ratingBar.setRating(0);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Cuts the rating down to whole stars, so 3.5 becomes 3.
                ratingBar.setRating((int) rating);
                // The send button looks active only from one star up: a rating of 0.5 gives the
                // gray background.
                if (rating > 0.9) {
                    sendButton.setBackgroundResource(R.drawable.bg_buy);
                } else {
                    sendButton.setBackgroundResource(R.drawable.bg_buy_gray);
                }
            }
        });

        // A translucent black backdrop fills the popup area behind the form.
        this.setBackgroundDrawable(new ColorDrawable(0xb0000000));

        // If no current book is available, the user gets a network-error toast and the popup
        // closes at once from inside its own constructor.
        book = BookCenter.getSingleton().getCurrentBookInfo();
        if (book == null) {
            ToastMaker.showToastShort("网络异常");
            close();
        }
    }

    public void show(View parent) {
        // ADJUST_RESIZE lets the window resize when the keyboard opens, so the input field stays
        // in view.
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    public void close() {
        beforeDismiss();
        this.dismiss();
    }

    @Override
    public void dismiss() {
        // The listener is called before the popup is actually dismissed.
        if (listener != null) {
            listener.onDismissed();
        }
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == closeButton.getId()) {
            beforeDismiss();
            dismiss();
        } else if (v.getId() == sendButton.getId()) {
            try {
                // The saved comment record for this book is checked first, so a book that already
                // has a comment never reaches the rating or length checks.
                if (SettingUtil.isCommentToBook(book.book_id)) {
                    ToastMaker.showToastShort("每天只能发布一条评论");
                    return;
                }

                // The progress value is both the check that a rating was chosen and the score sent
                // to the task.
                if (ratingBar.getProgress() < 1) {
                    ToastMaker.showToastShort("请评分");
                    return;
                }

                String content = commentInput.getText().toString();
                // Exactly 1000 characters is still accepted; this counts Java chars, which are
                // UTF-16 units.
                if (content.length() > 1000) {
                    ToastMaker.showToastShort("书评不能超过1000个字符");
                    return;
                }

                // Any exception while checking or starting the task ends in the network-error
                // toast, and the button stays enabled.
                KSPostCommentTask task = new KSPostCommentTask(book.book_id, ratingBar.getProgress(), content);
                task.setCallback(this);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // One post at a time: the button comes back only if the post fails.
                sendButton.setEnabled(false);
            } catch (Exception e) {
                ToastMaker.showToastShort("网络异常");
            }
        }
    }

    @Override
    public void OnPostCommentSuccess() {
        ToastMaker.showToastShort("评论已发送");
        // Records the comment so the check in onClick rejects the next attempt for this book.
        SettingUtil.sendComment(book.book_id);
        // Closed already if the user closed it while the post ran.
        if (isShowing()) close();
    }

    @Override
    public void OnPostCommentFail() {
        ToastMaker.showToastShort("评论发送失败");
        // Turning the button back on allows a retry with the same text and rating.
        sendButton.setEnabled(true);
    }

    public interface CommentDismissListener {
        void onDismissed();
    }
}
