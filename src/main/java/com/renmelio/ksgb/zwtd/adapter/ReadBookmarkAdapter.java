/*
 * Lists a reader's bookmarks, one row per KSBookmarkBean. Each row shows the title of the chapter
 * the bookmark points to, looked up by content_id in BookCenter's singleton. It also shows a time
 * formatted by KFCommonFuns.getBookmarkTime and the bookmark's description. setBookmarks swaps the
 * list and triggers a redraw.
 */
package com.renmelio.ksgb.zwtd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.bean.KSBookmarkBean;
import com.renmelio.ksgb.zwtd.bean.KSChapterBean;
import com.renmelio.ksgb.zwtd.utils.KFCommonFuns;
import com.renmelio.ksgb.zwtd.utils.bookpage.BookCenter;

import java.util.List;

public class ReadBookmarkAdapter extends BaseAdapter {
    private Context context;
    LayoutInflater inflater;

    private List<KSBookmarkBean> bookmarks;


    public ReadBookmarkAdapter(Context context){
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    /**
     * Accepts null, which makes getCount return 0 and so empties the list.
     */
    public void setBookmarks(List<KSBookmarkBean> bookmarks){
        this.bookmarks = bookmarks;

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (bookmarks != null){
            return bookmarks.size();
        }

        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (bookmarks == null)
            return null;

        // Out-of-range positions yield null instead of throwing.
        if (position >= bookmarks.size())
            return null;

        return bookmarks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReadBookmarkViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.item_read_bookmark, parent, false);

            holder = new ReadBookmarkViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.irb_title_tv);
            holder.timeView = (TextView) convertView.findViewById(R.id.irb_time_tv);
            holder.descView = (TextView) convertView.findViewById(R.id.irb_des_tv);

            convertView.setTag(holder);
        }
        else {
            holder = (ReadBookmarkViewHolder) convertView.getTag();
        }

        KSBookmarkBean bookmark = bookmarks.get(position);
        // The chapter is resolved at bind time, so the title reflects whatever BookCenter holds
        // when the row is drawn.
        KSChapterBean chapter = BookCenter.getSingleton().getChapter(bookmark.content_id);
        if (chapter != null) {
            holder.titleView.setText(chapter.title);
        }
        else {
            // Clear the title when the chapter is unknown, so a recycled row does not show an
            // earlier bookmark's title.
            holder.titleView.setText("");
        }

        holder.timeView.setText(KFCommonFuns.getBookmarkTime(bookmark.update_time));
        holder.descView.setText(bookmark.description);

        return convertView;
    }

    private class ReadBookmarkViewHolder {
        public TextView titleView;
        public TextView timeView;
        public TextView descView;
    }
}
