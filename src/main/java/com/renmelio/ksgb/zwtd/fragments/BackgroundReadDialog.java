/*
 * Asks the user whether to read on the back screen, naming the book when one is given, in a custom
 * alert layout with OK and cancel buttons. newInstance stores the book name in the fragment
 * arguments, and onCreateDialog reads it back, builds the prompt and wires the buttons. OK passes
 * display type 2 to the shared EpdDisplay instance and then dismisses the dialog. Cancel only
 * dismisses it. onResume starts a 10-second countdown that relabels the cancel button each second
 * and dismisses the dialog when it runs out; onPause cancels that countdown.
 */
package com.renmelio.ksgb.zwtd.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.epd.EpdDisplay;

/***
 *  是否切换多屏模式的Dialog
 *
 */
public class BackgroundReadDialog extends DialogFragment {

    /**
     * The argument key written here must match the one read in onCreateDialog. A null or empty
     * name makes the dialog show the generic prompt without a title.
     */
    public static BackgroundReadDialog newInstance(String bookName){
        Bundle bundle = new Bundle();
        bundle.putString("MultiscreenDialogFragment_bookName", bookName);

        BackgroundReadDialog fragment = new BackgroundReadDialog();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Set in onAttach. onCreateDialog and the timer's onTick both use it for inflation and string
     * lookups, so it is valid only after attach.
     */
    private Context context;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String bookName = getArguments().getString("MultiscreenDialogFragment_bookName");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View root = View.inflate(context, R.layout.dialog_custom_multiscreen, null);
        builder.setView(root);
        builder.setCancelable(true);

        Button okButton = (Button)root.findViewById(R.id.dcm_ok_bt);
        // Kept in a field rather than a local so that the countdown created later in onResume can
        // rewrite its label.
        cancelButton = (Button)root.findViewById(R.id.dcm_cancel_bt);
        TextView descTV = (TextView)root.findViewById(R.id.dcm_title2_tv);
        if (TextUtils.isEmpty(bookName)) {
            descTV.setText("是否使用背屏阅读？");
        } else {
            descTV.setText(String.format("是否使用背屏阅读《%s》？", bookName));
        }

        // The label starts at 10s to match the 10000 ms timer, and the ticks overwrite it
        // afterwards.
        String cancel = context.getString(R.string.cancel) + " (10s)";
        okButton.setText(getString(R.string.ok));
        cancelButton.setText(cancel);

        okButton.setOnClickListener(v -> {
            EpdDisplay.getInstance().setDisplayType(2);
            dismiss();
        });
        cancelButton.setOnClickListener(v -> {
            dismiss();
        });

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();

        final Dialog dialog = this.getDialog();
        //设置10S 倒计时
        timer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Skips the relabel once the dialog is gone or no longer showing.
                if (cancelButton != null && dialog != null && dialog.isShowing()) {
                    String cancel = context.getString(R.string.cancel) + " (" + millisUntilFinished/1000 + "s)";
                    cancelButton.setText(cancel);
                }
            }

            @Override
            public void onFinish() {
                if (getDialog() != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        };
        timer.start();
    }

    @Override
    public void onPause() {
        // Ends on every pause, a dismissal included; a resume starts a new countdown.
        timer.cancel();
        super.onPause();
    }

    private CountDownTimer timer;
    private Button cancelButton;
}
