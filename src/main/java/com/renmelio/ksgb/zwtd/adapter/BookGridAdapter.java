/*
 * Feeds a grid of book cells, each showing a title and a cover image loaded through Fresco, from a
 * list handed in at construction. getView reuses recycled cells through a holder stored as the
 * cell's tag, so view lookup runs only when a cell is first inflated. Every call then rebinds the
 * title and cover for the requested position.
 */
package com.renmelio.ksgb.zwtd.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;

import java.util.List;

public class BookGridAdapter extends BaseAdapter {

    Context context;
    /**
     * Kept by reference rather than copied, so later changes to the caller's list show up here; a
     * null list makes getCount report zero rows.
     */
    List<KSBookBean> books = null;
    LayoutInflater inflater;

    public BookGridAdapter(Context context, List<KSBookBean> books){
        this.context = context;
        this.books = books;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        if(books == null)
            return 0;

        return books.size();
    }

    @Override
    public Object getItem(int position) {
        if(books == null)
            return null;

        // The null check guards only a missing list; an index outside the list still reaches
        // List.get.
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids move with the items when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        BookGridHolder holder;
        if(convertView == null){
            convertView = inflater.inflate(R.layout.item_bookgrid, parent, false);
            holder = new BookGridHolder();
            holder.titleView = (TextView)convertView.findViewById(R.id.ibg_tv);
            holder.coverView = (SimpleDraweeView)convertView.findViewById(R.id.ibg_img);
            // Visibility is forced once at inflation; later rebinds of a recycled cell change only
            // the text and the image controller.
            holder.titleView.setVisibility(View.VISIBLE);
            holder.coverView.setVisibility(View.VISIBLE);
            convertView.setTag(holder);
        }
        else{
            holder = (BookGridHolder)convertView.getTag();
        }

        holder.titleView.setText(books.get(position).book_title);
        Uri uri = Uri.parse(books.get(position).cover_url);
        // A fresh controller is built on every bind, so the recycled cell drops the previous
        // book's image request; auto-play starts animated covers once they load.
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri)
                .setAutoPlayAnimations(true)
                .build();
        holder.coverView.setController(controller);

        return convertView;
    }

    private class BookGridHolder{
        public TextView titleView;
        public SimpleDraweeView coverView;
    }
}
