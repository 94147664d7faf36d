/*
 * Shows reading history, one row per cached shelf entry that has a book record, with cover, title,
 * author and a "how long ago" label. The constructor takes a one-time snapshot from BookShelfDao
 * and makes negative update times positive. It then sorts the entries by KSBookShelfBean's own
 * ordering and looks up each book in BookDao. books and shelves are parallel lists, and getView
 * reads the book and its shelf time at the same position. The snapshot is not refreshed after
 * construction.
 */
package com.renmelio.ksgb.zwtd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.bean.KSBookShelfBean;
import com.renmelio.ksgb.zwtd.dao.BookDao;
import com.renmelio.ksgb.zwtd.dao.BookShelfDao;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReadHistoryAdapter extends BaseAdapter {
    private Context context;
    LayoutInflater inflater;
    List<KSBookShelfBean> shelves;
    public List<KSBookBean> books;


    public ReadHistoryAdapter(Context context){
        this.context = context;
        inflater = LayoutInflater.from(this.context);

        shelves = new ArrayList<>();
        // Each cached entry is wrapped in a new KSBookShelfBean, and the sign change below is
        // applied to that new bean.
        for (KSBookShelfBean cached : BookShelfDao.getInstance().getCachedBooks()) {
            KSBookShelfBean tmp = new KSBookShelfBean(cached);

            // 负的更新时间取反
            if (tmp.update_time < 0) {
                tmp.update_time = 0 - tmp.update_time;
            }

            shelves.add(tmp);
        }

        // Sorting runs after the sign change, so entries that had negative times are ordered by
        // their positive value.
        Collections.sort(shelves);

        books = new ArrayList<>();
        // Iterating over a copy lets shelves.remove run inside the loop without a
        // ConcurrentModificationException.
        for (KSBookShelfBean shelf : new ArrayList<>(shelves)){
            KSBookBean book = BookDao.getInstance().getBook(shelf.book_id);
            // Shelf entries with no book in BookDao get no row and leave shelves too, so that
            // books and shelves keep the same index.
            if (book == null) {
                shelves.remove(shelf);
                continue;
            }
            books.add(book);
        }
    }

    @Override
    public int getCount() {
        return books.size();
    }

    @Override
    public Object getItem(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReadHistoryViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.item_read_history, parent, false);
            holder = new ReadHistoryViewHolder();
            holder.cover = (SimpleDraweeView) convertView.findViewById(R.id.irh_cover_iv);
            holder.nameView = (TextView) convertView.findViewById(R.id.irh_name_tv);
            holder.authorView = (TextView) convertView.findViewById(R.id.irh_author_tv);
            holder.timeView = (TextView) convertView.findViewById(R.id.irh_time_tv);

            convertView.setTag(holder);
        }
        else {
            holder = (ReadHistoryViewHolder) convertView.getTag();
        }

        // Any failure while binding is logged, and the view is returned with no further changes.
        try {
            KSBookBean book = books.get(position);

            holder.cover.setImageURI(book.cover_url);
            holder.nameView.setText(book.book_title);
            // Concatenating with "" turns a null author name into the text "null" instead of
            // throwing.
            holder.authorView.setText("" + book.author_name);
            holder.timeView.setText(formatReadTime(shelves.get(position).update_time));
        }
        catch (Exception e){
            Log.d("ReadHistoryAdapter", e.toString());
        }

        return convertView;
    }

    /**
     * Turns a millisecond timestamp into a coarse age label, testing the largest unit first and
     * dividing the elapsed seconds by it. Each test is strictly greater-than. For example, 90000
     * seconds gives "1天前读过", while exactly 3600 seconds is not above the hour unit and falls
     * through to "60分钟前读过". Up to 60 seconds, the raw count is returned with 秒.
     */
    private String formatReadTime(long time){
        try {
            if (time < 0)
                return "随便翻过";

            long now = System.currentTimeMillis();
            // Elapsed whole seconds between the timestamp and now.
            long dur = (now - time) / 1000;
            long part;

            // 年前
            part = 31622400;
            if (dur > part)
                return (dur / part) + "年前读过";
            // 月前
            part = 2592000;
            if (dur > part)
                return (dur / part) + "月前读过";
            // 天前
            part = 86400;
            if (dur > part)
                return (dur / part) + "天前读过";
            // 小时前
            part = 3600;
            if (dur > part)
                return (dur / part) + "小时前读过";
            // 分钟前
            part = 60;
            if (dur > part)
                return (dur / part) + "分钟前读过";

            return dur + "秒前读过";
        }
        catch (Exception e){
            return "";
        }
    }

    private class ReadHistoryViewHolder {
        public SimpleDraweeView cover;
        public TextView nameView;
        public TextView authorView;
        public TextView timeView;
    }
}
