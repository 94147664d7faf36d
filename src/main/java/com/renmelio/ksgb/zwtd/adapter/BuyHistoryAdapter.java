/*
 * Lists purchase-history entries held as JSONObject, one row per object showing book title,
 * chapter title, coin amount and consume time. Rows reuse their views through a HistoryViewHolder
 * kept in the view tag. An exception while reading an entry is logged rather than thrown, and any
 * field not yet set keeps its earlier text.
 */
package com.renmelio.ksgb.zwtd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import android.util.Log;

import java.util.List;

import org.json.JSONObject;

public class BuyHistoryAdapter extends BaseAdapter {
    LayoutInflater inflater;
    /**
     * May be null, which counts as an empty list.
     */
    private List<JSONObject> histories;

    public BuyHistoryAdapter(Context context, List<JSONObject> histories) {
        inflater = LayoutInflater.from(context);
        this.histories = histories;
    }

    @Override
    public int getCount() {
        if (histories == null) {
            return 0;
        } else return histories.size();
    }

    @Override
    public Object getItem(int position) {
        if (histories == null) {
            return null;
        } else try {
            return histories.get(position);
        } catch (Exception e) {
            Log.d("RechargeHistoryAdapter", e.toString());
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        HistoryViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_buy_history, parent, false);
            holder = new HistoryViewHolder();
            holder.goldView = (TextView) view.findViewById(R.id.ibh_gold_tv);
            holder.timeView = (TextView) view.findViewById(R.id.ibh_time_tv);
            holder.bookView = (TextView) view.findViewById(R.id.ibh_book_tv);
            holder.chapterView = (TextView) view.findViewById(R.id.ibh_chapter_tv);
            view.setTag(holder);
        } else {
            holder = (HistoryViewHolder) view.getTag();
        }

        try {
            JSONObject object = histories.get(position);
            // The opt lookups return the given defaults for missing keys, so an empty object shows
            // blank text and 0 coins.
            String bookName = object.optString("book_title", "");
            String chapterTitle = object.optString("chapter_title", "");
            int gold = object.optInt("coin", 0);
            String time = object.optString("consume_time", "");

            holder.bookView.setText(bookName);
            holder.chapterView.setText(chapterTitle);
            // Concatenation turns the int into text; setText(int) would instead treat the number
            // as a resource id.
            holder.goldView.setText(gold + "");
            holder.timeView.setText(time);


        } catch (Exception e) {
            Log.d("RechargeHistoryAdapter", e.toString());
        }
        return view;
    }

    private class HistoryViewHolder {
        TextView bookView;
        TextView goldView;
        TextView timeView;
        TextView chapterView;
    }
}
