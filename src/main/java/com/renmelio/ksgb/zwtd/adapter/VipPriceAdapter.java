/*
 * Feeds a list of VIP purchase options, showing each one's duration in days, coin amount and
 * price. setPrices swaps in a new list and triggers a refresh, while getView reuses recycled rows
 * through a holder kept in the view tag. Until setPrices receives a non-empty list, the adapter
 * reports no rows.
 */
package com.renmelio.ksgb.zwtd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.reader.model.PriceSummary;

import java.util.List;

public class VipPriceAdapter extends BaseAdapter {

    List<PriceSummary> prices;
    LayoutInflater inflater;
    Context context;

    public VipPriceAdapter(Context context){
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Null or empty input is ignored, so the previous prices stay on screen and no refresh is
     * triggered.
     */
    public void setPrices(List<PriceSummary> prices){
        if(prices == null || prices.size() < 1)
            return;
        this.prices = prices;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if(prices == null)
            return 0;

        return prices.size();
    }

    @Override
    public Object getItem(int position) {
        if(prices == null)
            return null;

        // Positions past the end return null instead of reaching List.get.
        if(position >= prices.size())
            return null;

        return prices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VipPriceHolder holder;
        if(convertView == null){
            convertView = inflater.inflate(R.layout.item_vip_price, parent, false);
            holder = new VipPriceHolder();
            holder.daysView = (TextView)convertView.findViewById(R.id.av_days_tv);
            holder.coinView = (TextView)convertView.findViewById(R.id.av_coin_tv);
            holder.priceView = (TextView)convertView.findViewById(R.id.av_price_tv);
            convertView.setTag(holder);
        }
        else{
            holder = (VipPriceHolder)convertView.getTag();
        }

        PriceSummary summary = prices.get(position);
        holder.daysView.setText(summary.days + "天");
        // Java evaluates this from left to right, so when coins and bonusCoins are both numbers
        // they are summed before "金币" is appended.
        holder.coinView.setText(summary.coins + summary.bonusCoins + "金币");
        // The stored price is divided by 100 before "元" is appended.
        holder.priceView.setText((summary.price/100) + "元");
        return convertView;
    }

    private class VipPriceHolder{
        public TextView daysView;
        public TextView coinView;
        public TextView priceView;
    }
}
