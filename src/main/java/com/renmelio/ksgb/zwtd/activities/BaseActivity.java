/*
 * Shared base for the app's activities. It drops the title bar on create and reports pause and
 * resume to the Umeng analytics agent. It also owns two reusable dialogs: a transparent waiting
 * spinner and a text message dialog with an indeterminate progress bar. Each dialog field is
 * cleared when its dialog is dismissed, so the next show builds a new one, and onDestroy dismisses
 * whatever is still showing. Subclasses supply initViews, bindListeners and initData; the
 * activities here call them from onCreate in that order.
 */
package com.renmelio.ksgb.zwtd.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.afollestad.materialdialogs.MaterialDialog;
import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.utils.ToastMaker;
import com.umeng.analytics.MobclickAgent;

/**
 * Description:所有活动的基类
 */

public abstract class BaseActivity extends AppCompatActivity{

    MaterialDialog messageDialog;
    AlertDialog loadingDialog;
    /**
     * Time in milliseconds of the last accepted click, read and updated by subclasses to drop
     * rapid repeat taps.
     */
    protected long lastClickTime = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!"101".equals("2000")) {
            MobclickAgent.onPause(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!"101".equals("2000")) {
            MobclickAgent.onResume(this);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseDialogs();
    }

    void openBookInfo(String bookId){
        // Null or empty ids are ignored, so no detail screen opens without a book.
        if (bookId == null || bookId.equals("")) return;
        Intent intent = new Intent(this,BookInfoActivity.class);
        intent.putExtra("TAG_INTENT_BOOK_ID",bookId);
        startActivity(intent);
    }

    void openQQ(){
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3DYOUR_QQ_GROUP_KEY"));
        try {
            // If no installed app handles the custom scheme, startActivity throws, and the user
            // gets a toast instead of a crash.
            startActivity(intent);
        } catch (Exception e) {
            ToastMaker.showToastShort("未安装手机QQ或安装的版本不支持");
        }
    }

    public void showWaiting(){
        try {
            if (loadingDialog == null) {
                loadingDialog = new AlertDialog.Builder(this)
                        .create();
                // Zero dim leaves the screen behind unshaded, and the transparent background
                // leaves only the spinner layout visible.
                loadingDialog.getWindow().setDimAmount(0);
                loadingDialog.setCanceledOnTouchOutside(true);
                loadingDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                loadingDialog.show();
                // The layout is set after show() so that the dialog's own content, installed when
                // it is shown, does not replace it.
                loadingDialog.getWindow().setContentView(R.layout.dialog_waiting);
            } else {
                loadingDialog.show();
                loadingDialog.getWindow().setContentView(R.layout.dialog_waiting);
            }
        }catch (Exception ignored){

        }
    }

    void dismissWaiting(){
        // The field is cleared only when the dialog was showing; a dialog that was created but is
        // hidden stays and is reused by showWaiting.
        if (loadingDialog != null && loadingDialog.isShowing()){
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void releaseDialogs(){
        // Called from onDestroy so that no dialog window stays attached to a finished activity.
        dismissMessage();
        dismissWaiting();
    }

    void showMessageById(@StringRes int resId){
        // The first call builds and shows the dialog. Later calls reuse it and only swap the text,
        // until dismissMessage clears the field.
        if (messageDialog == null){
            messageDialog = new MaterialDialog.Builder(this)
                    .content(resId)
                    .progress(true,0)
                    .show();
        }else {
            messageDialog.setContent(resId);
            messageDialog.show();
        }
    }

    public void showMessage(String string){
        // Unlike showMessageById, this method swallows any failure while building or showing the
        // dialog.
        try {
            if (messageDialog == null){
                messageDialog = new MaterialDialog.Builder(this)
                        .content(string)
                        .progress(true,0)
                        .show();
            }else {
                messageDialog.setContent(string);
                messageDialog.show();
            }
        }catch (Exception ignored){

        }
    }

    public void dismissMessage(){
        if (messageDialog != null && messageDialog.isShowing()){
            messageDialog.dismiss();
            messageDialog = null;
        }
    }

    protected abstract void initViews();

    protected abstract void bindListeners();

    protected abstract void initData();
}
