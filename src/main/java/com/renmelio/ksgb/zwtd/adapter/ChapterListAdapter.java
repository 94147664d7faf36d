/*
 * Shows a chapter list in which each row has the chapter title and a status label chosen from the
 * chapter bean. setChapters swaps the list and redraws. getView reuses row views through a
 * ChapterViewHolder held in the view tag.
 */
package com.renmelio.ksgb.zwtd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.bean.KSChapterBean;

import java.util.List;

public class ChapterListAdapter extends BaseAdapter {
    LayoutInflater inflater;
    /**
     * Null counts as empty. Otherwise getItem and getView index this list directly.
     */
    private List<KSChapterBean> chapters;
    private Context context;


    public ChapterListAdapter(Context context, List<KSChapterBean> chapters) {
        this.context = context;
        this.chapters = chapters;
        inflater = LayoutInflater.from(context);
    }

    public void setChapters(List<KSChapterBean> chapterBeanList) {
        this.chapters = chapterBeanList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (chapters == null) {
            return 0;
        }
        return chapters.size();
    }

    @Override
    public Object getItem(int position) {
        if (chapters == null) {
            return null;
        }
        return chapters.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ChapterViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.it_chapter_title, parent, false);
            holder = new ChapterViewHolder();
            holder.titleView = (TextView) view.findViewById(R.id.ict_title_tv);
            holder.stateView = (TextView) view.findViewById(R.id.ict_state_tv);
            view.setTag(holder);
        } else {
            holder = (ChapterViewHolder) view.getTag();
        }
        KSChapterBean chapterBean = chapters.get(position);
        holder.titleView.setText(chapterBean.title);
        // The status takes the first match in this order: stored content reads "已下载", then price 0
        // reads "免费", then an unbought chapter gets an empty label that clears any recycled text,
        // and anything else reads "已购买". So a paid chapter with is_buy 1 and no content reads
        // "已购买". The content field must be non-null for this check.
        if (!chapterBean.content.equals("")) {
            holder.stateView.setText("已下载");
        } else {
            if (chapterBean.price == 0) {
                holder.stateView.setText("免费");
            } else if (chapterBean.is_buy == 0) {
                holder.stateView.setText("");
            } else {
                holder.stateView.setText("已购买");
            }
        }
        return view;
    }

    private class ChapterViewHolder {
        public TextView titleView;
        public TextView stateView;
    }
}
