/*
 * Lists coin recharge prices from a CoinPrice list, one row per price showing the coin amount, the
 * bonus amount and the price in 元. setCoins installs the list and redraws. The bonus icon and text
 * appear only when the bonus is positive. Unlike CoinPriceAdapter, this adapter keeps no
 * selection.
 */
package com.renmelio.ksgb.zwtd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.reader.model.CoinPrice;

import java.util.List;

public class RechargeListAdapter extends BaseAdapter {
    List<CoinPrice> coins = null;

    private Context context;
    LayoutInflater inflater;

    public RechargeListAdapter(Context context){
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Null or empty lists are ignored, and the current list stays.
     */
    public void setCoins(List<CoinPrice> coins){
        if (coins == null)
        {
            return;
        }
        else if (coins.size() < 1)
        {
            return;
        }

        this.coins = coins;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (this.coins == null){
            return 0;
        }

        return coins.size();
    }

    @Override
    public Object getItem(int position) {
        if (this.coins == null) {
            return null;
        }

        // Positions past the end return null instead of throwing.
        if (position < coins.size()) {
            return coins.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RechargeListViewHolder holder;
        if (convertView == null){
            convertView = this.inflater.inflate(R.layout.item_recharge, parent, false);
            holder = new RechargeListViewHolder();

            holder.goldView = (TextView) convertView.findViewById(R.id.ir_num_gold_tv);
            holder.giveView = (TextView) convertView.findViewById(R.id.ir_give_tv);
            holder.priceView = (TextView) convertView.findViewById(R.id.ir_price_tv);

            holder.giveIcon = (ImageView) convertView.findViewById(R.id.ir_give_iv);

            convertView.setTag(holder);
        }
        else{
            holder = (RechargeListViewHolder) convertView.getTag();
        }

        // coins is non-null here because getCount stays 0 until setCoins accepts a list.
        CoinPrice coin = this.coins.get(position);
        holder.goldView.setText(coin.amount + "金币");
        // The bonus text is set even for a zero bonus; the visibility check below hides it.
        holder.giveView.setText(coin.bonus + "金币");
        // The price is divided by 100 before 元 is appended.
        holder.priceView.setText(coin.price / 100 + "元");
        // Both bonus views are switched on each bind, so recycled rows never keep another row's
        // bonus, and GONE also frees their space.
        if (coin.bonus > 0) {
            holder.giveIcon.setVisibility(View.VISIBLE);
            holder.giveView.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.giveIcon.setVisibility(View.GONE);
            holder.giveView.setVisibility(View.GONE);
        }

        return convertView;
    }

    private class RechargeListViewHolder {
        public TextView goldView;
        public TextView giveView;
        public TextView priceView;
        public ImageView giveIcon;
    }
}
