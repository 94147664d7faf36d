/*
 * Backs a list of coin price options in which one row is drawn as selected. setCoins installs the
 * price list and clamps the selected index to it. getView binds each CoinPrice to a recycled row,
 * paints the selected row filled and paints the others outlined. Tapping a row's container moves
 * the selection, redraws the rows and saves the index under "COIN_RECHARGE_SELECTION_INDEX". The
 * constructor reads that key back, defaulting to 2, so the choice carries over to a new adapter.
 */
package com.renmelio.ksgb.zwtd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.reader.model.CoinPrice;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;

import java.util.List;

public class CoinPriceAdapter extends BaseAdapter
{
    List<CoinPrice> coins = null;
    /**
     * Index of the highlighted row; it starts at 2 and the constructor replaces it with the saved
     * value.
     */
    public int selectedIndex = 2;

    private Context context;
    LayoutInflater inflater;

    public CoinPriceAdapter(Context context){
        this.context = context;
        inflater = LayoutInflater.from(context);

        selectedIndex = SettingUtil.getInt("COIN_RECHARGE_SELECTION_INDEX", 2);
    }

    /**
     * Null or empty lists are ignored, so the list already shown stays in place.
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
        // Keeps the saved index inside the new list: a saved 5 with three prices becomes 2, the
        // last row.
        if (selectedIndex >= this.coins.size())
        {
            selectedIndex = this.coins.size() - 1;
        }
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        CoinPriceViewHolder holder;
        if (convertView == null){
            convertView = this.inflater.inflate(R.layout.item_coin_price, parent, false);
            holder = new CoinPriceViewHolder();

            holder.priceView = (TextView) convertView.findViewById(R.id.icp_price_tv);
            holder.coinView = (TextView) convertView.findViewById(R.id.icp_coin_tv);
            holder.discountView = (TextView) convertView.findViewById(R.id.icp_discount_tv);
            holder.container = (RelativeLayout) convertView.findViewById(R.id.icp_rl);
            holder.sendView = (TextView) convertView.findViewById(R.id.icp_coin_send_tv);

            convertView.setTag(holder);
        }
        else{
            holder = (CoinPriceViewHolder) convertView.getTag();
        }

        // coins is non-null here because getCount returns 0 until setCoins accepts a list, so no
        // row is requested before then.
        final CoinPrice coin = this.coins.get(position);
        // Both branches set the background and every text color, so a recycled row never keeps the
        // previous row's highlight.
        if (position == this.selectedIndex) {
            holder.container.setBackgroundResource(R.drawable.bg_price_fill);
            holder.priceView.setTextColor(context.getResources().getColor(R.color.white));
            holder.coinView.setTextColor(context.getResources().getColor(R.color.white));
            holder.sendView.setTextColor(context.getResources().getColor(R.color.white));
        }
        else {
            holder.container.setBackgroundResource(R.drawable.bg_price_border);
            holder.priceView.setTextColor(context.getResources().getColor(R.color.black));
            holder.coinView.setTextColor(context.getResources().getColor(R.color.dark_txt_color));
            holder.sendView.setTextColor(context.getResources().getColor(R.color.nav_active_color));
        }

        holder.priceView.setText(coin.price / 100 + "元");
        // Without a bonus, the discount tag goes INVISIBLE and keeps its space, and the bonus text
        // goes GONE. With amount 1000 and bonus 200, the row instead reads "1000 + " followed by
        // "200金币" and shows the "赠" tag.
        if (coin.bonus < 1) {
            holder.discountView.setVisibility(View.INVISIBLE);
            holder.sendView.setVisibility(View.GONE);

            holder.coinView.setText(String.format("%d金币", coin.amount));
        }
        else {
            holder.discountView.setVisibility(View.VISIBLE);
            holder.discountView.setText("赠");
            holder.sendView.setVisibility(View.VISIBLE);

            holder.coinView.setText(String.format("%d + ", coin.amount));
            holder.sendView.setText(String.format("%d金币", coin.bonus));
        }

        // The listener is replaced on each bind, so a recycled view reports its current position
        // rather than the one it was created for.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedIndex = position;
                // Redraw the rows so the old selection loses its fill, then persist the new index.
                notifyDataSetChanged();

                SettingUtil.setInt("COIN_RECHARGE_SELECTION_INDEX", position);
            }
        });

        return convertView;
    }

    /**
     * Caches the row's child views in the view tag, so findViewById runs only when a row is
     * inflated.
     */
    private class CoinPriceViewHolder {
        public TextView priceView;
        public TextView coinView;
        public TextView sendView;
        public TextView discountView;
        public RelativeLayout container;
    }
}
