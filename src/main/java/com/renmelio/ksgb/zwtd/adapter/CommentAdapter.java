/*
 * Shows comments held as JSONObject, each row with an avatar, name, text, optional star rating,
 * formatted time and a zan toggle with its count. The zan state for each comment id lives in
 * SettingUtil, not in the JSON, so getView reads it at bind time and the click handler flips it
 * there. Turning zan on also runs a KSZanCommentTask on the thread pool, while turning it off only
 * changes local state and the display. The click handler adjusts the count already shown in the
 * row rather than the JSON value.
 */
package com.renmelio.ksgb.zwtd.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.tasks.KSZanCommentTask;
import com.renmelio.ksgb.zwtd.utils.KFCommonFuns;
import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;
import com.renmelio.ksgb.zwtd.views.RatingBar;

import java.util.List;

import org.json.JSONObject;

public class CommentAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    List<JSONObject> comments = null;

    public CommentAdapter(Context context, List<JSONObject> objectList) {
        this.context = context;
        this.comments = objectList;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        if (comments == null) return 0;
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        if (comments == null) return null;
        // A position past the end yields null before the list is touched; the catch covers
        // anything else that get throws.
        if (position >= comments.size()) return null;
        try {
            return comments.get(position);
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        CommentViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_comment, parent, false);
            holder = new CommentViewHolder();
            holder.headerView = (SimpleDraweeView) view.findViewById(R.id.ic_header_iv);
            holder.nameView = (TextView) view.findViewById(R.id.ic_name_tv);
            holder.contentView = (TextView) view.findViewById(R.id.ic_content_tv);
            holder.ratingBar = (RatingBar) view.findViewById(R.id.ic_rate_rb);
            holder.dateView = (TextView) view.findViewById(R.id.ic_date_tv);
            holder.zanLayout = (LinearLayout) view.findViewById(R.id.ic_zan_ll);
            holder.zanNumView = (TextView) view.findViewById(R.id.ic_zan_num_tv);
            holder.zanIcon = (ImageView) view.findViewById(R.id.ic_zan_iv);
            view.setTag(holder);
        } else {
            holder = (CommentViewHolder) view.getTag();
        }

        try {
            JSONObject obj = comments.get(position);
            // Missing keys fall back to defaults: an empty avatar URI, the anonymous name and a
            // placeholder text.
            holder.headerView.setImageURI(obj.optString("head_img", ""));
            holder.nameView.setText(obj.optString("user_name", "匿名"));
            holder.contentView.setText(obj.optString("comment_content", "这家伙很懒，什么也没留下～"));
            float star = (float) obj.optDouble("star", 0);
            // A missing or non-positive star value hides the rating bar, so an unrated comment
            // shows none.
            if (star > 0) {
                holder.ratingBar.setStar(star);
                holder.ratingBar.setVisibility(View.VISIBLE);
            } else {
                holder.ratingBar.setVisibility(View.GONE);
            }
            // optLong without a default gives 0 when the time is missing.
            holder.dateView.setText(KFCommonFuns.getCommentTime(obj.optLong("comment_time")
            ));
            int like = obj.optInt("comment_like_num", 0);
            holder.zanNumView.setText(like + "");
            final String id = obj.optString("id");
            // Read once at bind time for the initial look. The click handler asks SettingUtil
            // again, so repeated taps toggle from the stored state and not from this snapshot.
            final boolean isZan = SettingUtil.isCommentZan(id);
            // The final copy lets the anonymous listener update this row's views.
            final CommentViewHolder finalHolder = holder;
            holder.zanLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean oldState = SettingUtil.isCommentZan(id);
                    SettingUtil.zanComment(id, !oldState);
                    if (oldState) {
                        finalHolder.zanIcon.setImageResource(R.drawable.icon_zan);
                        finalHolder.zanNumView.setTextColor(context.getResources().getColor(R.color.dark_txt_color));
                        // The count is parsed from the shown text and clamped at zero, so a shown
                        // 1 becomes 0 and a shown 0 stays 0.
                        int likeCount = Integer.valueOf(finalHolder.zanNumView.getText().toString()) - 1;
                        likeCount = likeCount <= 0 ? 0 : likeCount;
                        finalHolder.zanNumView.setText(likeCount + "");
                    } else {
                        finalHolder.zanIcon.setImageResource(R.drawable.icon_zan_click);
                        // A shown 5 becomes 6; the server task is started only in this direction.
                        int likeCount = Integer.valueOf(finalHolder.zanNumView.getText().toString()) + 1;
                        finalHolder.zanNumView.setText(likeCount + "");
                        finalHolder.zanNumView.setTextColor(context.getResources().getColor(R.color.nav_active_color));
                        new KSZanCommentTask(id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            });

            // A comment already marked zan shows the stored count plus one, so comment_like_num 5
            // shows 6, the same as a fresh tap would give. Otherwise the count stays as the JSON
            // gave it.
            if (isZan) {
                holder.zanIcon.setImageResource(R.drawable.icon_zan_click);
                holder.zanNumView.setText((like + 1) + "");
                holder.zanNumView.setTextColor(context.getResources().getColor(R.color.nav_active_color));
            } else {
                holder.zanIcon.setImageResource(R.drawable.icon_zan);
                holder.zanNumView.setTextColor(context.getResources().getColor(R.color.dark_txt_color));
            }

        } catch (Exception e) {
            // Any failure while binding is logged, and the row keeps whatever it already showed
            // for the fields not yet set.
            Log.d("CommentAdapter", e.toString());
        }
        return view;
    }

    private class CommentViewHolder {
        SimpleDraweeView headerView;
        TextView nameView;
        TextView contentView;
        RatingBar ratingBar;
        TextView dateView;
        LinearLayout zanLayout;
        TextView zanNumView;
        ImageView zanIcon;
    }
}
