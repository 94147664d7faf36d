/*
 * Adapter for a ranked list of hot books, where each row shows a title and a rank badge. Rows
 * reuse their views through a holder stored in the view tag. The badge is chosen by position, not
 * by any field of the book.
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
import com.renmelio.ksgb.zwtd.bean.KSBookBean;

import java.util.List;

public class HotWordAdapter extends BaseAdapter{
    Context context;
    LayoutInflater inflater;
    List<KSBookBean> books;

    public HotWordAdapter(Context context, List<KSBookBean> list) {
        this.context = context;
        books = list;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return books == null ? 0 : books.size();
    }

    @Override
    public Object getItem(int i) {
        // When the list is null, getCount returns 0, so the list asks getView for no rows and the
        // null list is never read there.
        return books == null ? null : books.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        HotSearchViewHolder viewHolder;
        // A recycled row arrives with its holder already in the tag, so lookups by id happen only
        // for newly inflated rows.
        if (view == null) {
            view = inflater.inflate(R.layout.item_search_hot, viewGroup, false);
            viewHolder = new HotSearchViewHolder();
            viewHolder.titleText = (TextView) view.findViewById(R.id.ish_tv);
            viewHolder.rankButton = (Button) view.findViewById(R.id.ish_bt);
            view.setTag(viewHolder);
        }else {
            viewHolder = (HotSearchViewHolder) view.getTag();
        }

        viewHolder.titleText.setText(books.get(i).book_title);
        // The first three positions get image badges with empty text. Clearing the text matters
        // because a recycled row may still show a number. Later rows show their one-based rank on
        // a gray background; for example, position 3 shows "4".
        if (i == 0){
            viewHolder.rankButton.setText("");
            viewHolder.rankButton.setBackgroundResource(R.drawable.top1);
        }else if (i == 1){
            viewHolder.rankButton.setText("");
            viewHolder.rankButton.setBackgroundResource(R.drawable.top2);
        }else if (i == 2){
            viewHolder.rankButton.setText("");
            viewHolder.rankButton.setBackgroundResource(R.drawable.top3);
        }else {
            viewHolder.rankButton.setText((i+1)+"");
            viewHolder.rankButton.setBackgroundResource(R.drawable.bg_buy_gray);
        }

        return view;
    }

    private class HotSearchViewHolder{
        public TextView titleText;
        public Button rankButton;
    }
}
