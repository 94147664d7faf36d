/*
 * Binds a JSON array of feedback records to list rows, each showing the problem text, its time and
 * the reply, with a placeholder when the reply is empty. Every row's QQ button forwards to the one
 * clickListener on the adapter. That listener is read at click time, so it can be assigned after
 * the rows are built. setFeedbackArray swaps the data and refreshes the list.
 */
package com.renmelio.ksgb.zwtd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackAdapter extends BaseAdapter {
    JSONArray feedbackArray;
    Context context;
    LayoutInflater inflater;
    /**
     * Public field with no setter; while it is null, button clicks do nothing.
     */
    public FeedbackClickListener clickListener;

    public FeedbackAdapter(Context context, JSONArray feedbackArray) {
        this.context = context;
        this.feedbackArray = feedbackArray;
        inflater = LayoutInflater.from(this.context);
    }

    public void setFeedbackArray(JSONArray feedbackArray) {
        this.feedbackArray = feedbackArray;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null array is treated as empty.
        if (feedbackArray == null) return 0;

        return feedbackArray.length();
    }

    @Override
    public Object getItem(int position) {
        if (feedbackArray == null) return null;
        // Positions past the end return null rather than reaching JSONArray.get.
        if(feedbackArray.length() <= position) return null;
        try {
            return feedbackArray.get(position);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FeedbackViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_my_feedback, parent, false);
            holder = new FeedbackViewHolder();
            holder.problemView = convertView.findViewById(R.id.imf_problem_tv);
            holder.timeView = convertView.findViewById(R.id.imf_time_tv);
            holder.replyView = convertView.findViewById(R.id.imf_feedback_tv);
            holder.qqButton = convertView.findViewById(R.id.imf_qq_bt);

            // Storing the holder on the view lets recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (FeedbackViewHolder) convertView.getTag();
        }

        try {
            JSONObject jsonObject = feedbackArray.getJSONObject(position);
            // optString gives an empty string for a missing key, so absent fields show blank
            // rather than throwing.
            holder.problemView.setText(jsonObject.optString("wrong_content"));
            holder.timeView.setText(jsonObject.optString("wrong_time"));
            holder.replyView.setText(jsonObject.optString("flag_content"));

            holder.qqButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) clickListener.onQqButtonClick();
                }
            });

            // An empty reply, including a missing flag_content, is replaced by the "being
            // processed" message.
            if (holder.replyView.getText().equals("")) {
                holder.replyView.setText("客服正在处理，请稍后");
            }
        } catch (Throwable e) {}
        return convertView;
    }

    public interface FeedbackClickListener {
        void onQqButtonClick();
    }

    private class FeedbackViewHolder {
        public TextView problemView;
        public TextView timeView;
        public TextView replyView;
        public Button qqButton;
    }
}
