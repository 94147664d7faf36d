/*
 * Supplies a grid of book tiles from a list of KSBookBean, plus one extra tile after the last book
 * that shows only an add-book background. getCount reports books.size() + 1, and getView treats
 * position books.size() as that extra tile, so the two must change together. Each tile looks up
 * its views once, caches them in a GridViewHolder stored as the view tag, and reuses them when the
 * view is recycled. Covers load through a Fresco controller. A corner tag marks finished books, or
 * books whose shelf-update flag is set in SettingUtil.
 */
package com.renmelio.ksgb.zwtd.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;

import java.util.List;

public class BookGridAdapter2 extends BaseAdapter {
    LayoutInflater inflater;
    /**
     * May be null, which getCount turns into an empty grid with no add tile either.
     */
    List<KSBookBean> books = null;
    Context context;

    public BookGridAdapter2(Context context, List<KSBookBean> books) {
        this.context = context;
        this.books = books;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the list reference and asks the grid to redraw; getView then indexes the new list
     * directly.
     */
    public void setBooks(List<KSBookBean> books) {
        this.books = books;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A non-null list of three books gives four cells: indexes 0 to 2 are books and index 3 is
        // the add tile.
        if (books == null) {
            return 0;
        } else
            return books.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        if (books == null) {
            return null;
        } else {
            // The add tile sits at position books.size(), so it has no bean and yields null.
            if (position < books.size())
                return books.get(position);
            else
                return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A new view is inflated only when none is offered for recycling; otherwise the holder
        // cached in the tag is reused.
        GridViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_bookgrid_main, parent, false);
            holder = new GridViewHolder();
            holder.title = (TextView) view.findViewById(R.id.ibg_tv);
            holder.cover = (SimpleDraweeView) view.findViewById(R.id.ibg_img);
            holder.background = (ImageView) view.findViewById(R.id.ibg_bg_iv);
            holder.tagIcon = (ImageView) view.findViewById(R.id.ibg_tag_iv);
            holder.title.setVisibility(View.VISIBLE);
            holder.cover.setVisibility(View.VISIBLE);
            view.setTag(holder);

        } else {
            holder = (GridViewHolder) view.getTag();
        }
        // Each branch sets the visibility of every view it shows or hides, because a recycled view
        // may come from the other kind of tile.
        if (position == books.size()) {
            holder.title.setVisibility(View.GONE);
            holder.cover.setVisibility(View.GONE);
            holder.background.setImageResource(R.drawable.bg_addbook);
            holder.tagIcon.setVisibility(View.GONE);
            holder.background.setVisibility(View.VISIBLE);
        } else {
            KSBookBean bookBean = books.get(position);
            holder.title.setVisibility(View.VISIBLE);
            holder.cover.setVisibility(View.VISIBLE);
            holder.background.setVisibility(View.GONE);
            holder.title.setText(bookBean.book_title);
            // The cover URL goes to Fresco as a Uri, and auto-play starts animated covers.
            Uri uri = Uri.parse(bookBean.cover_url);
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setUri(uri)
                    .setAutoPlayAnimations(true)
                    .build();
            holder.cover.setController(controller);
            holder.background.setImageResource(R.drawable.book_bg);
            // The key joins a fixed prefix with the book id; the default false means a book that
            // was never flagged gets no new tag.
            boolean newUpdated = SettingUtil.getBoolean("UPDATE_BOOK_SHELF" + bookBean.book_id, false);
            // A finished book shows the finish tag even when its update flag is set, because this
            // check comes first.
            if (bookBean.writing_process.equals("1")) {
                holder.tagIcon.setVisibility(View.VISIBLE);
                holder.tagIcon.setImageResource(R.drawable.tag_finish);
            } else if (newUpdated) {
                holder.tagIcon.setVisibility(View.VISIBLE);
                holder.tagIcon.setImageResource(R.drawable.tag_new);
            } else {
                holder.tagIcon.setVisibility(View.GONE);
            }

        }
        return view;
    }

    /**
     * Caches the four tile views so getView skips repeated findViewById calls.
     */
    private class GridViewHolder {
        public SimpleDraweeView cover;
        public TextView title;
        public ImageView background;
        public ImageView tagIcon;
    }

}
