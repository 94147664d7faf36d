/*
 * Lists past recharge records held as JSONObjects, with the list given once to the constructor and
 * used as is. For each record, getView reads buy_type, pay_type, finish_time, coin and total_fee,
 * using defaults through the opt* methods. It picks a payment icon from pay_type and writes either
 * a coin amount or a VIP price.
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
import android.util.Log;

import java.util.List;

import org.json.JSONObject;

public class RechargeHistoryAdapter extends BaseAdapter {
    LayoutInflater inflater;
    private List<JSONObject> records;

    public RechargeHistoryAdapter(Context context, List<JSONObject> records){
        inflater = LayoutInflater.from(context);
        this.records = records;
    }

    @Override
    public int getCount() {
        if (records == null){
            return 0;
        }

        return records.size();
    }

    @Override
    public Object getItem(int position) {
        // A null list gives null; an index error from get is caught and logged and also gives
        // null.
        if (records == null){
            return null;
        }

        try {
            return records.get(position);
        }
        catch (Exception e){
            Log.d("RechargeHistoryAdapter", e.toString());
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RechargeHistoryViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.item_recharge_history, parent, false);

            holder = new RechargeHistoryViewHolder();
            holder.goldView = (TextView) convertView.findViewById(R.id.irh_gold_tv);
            holder.dateView = (TextView) convertView.findViewById(R.id.irh_date_tv);
            holder.payIcon = (ImageView) convertView.findViewById(R.id.irh_iv);

            convertView.setTag(holder);
        }
        else {
            holder = (RechargeHistoryViewHolder) convertView.getTag();
        }


        try {
            JSONObject record = records.get(position);

            // Missing fields fall back to defaults: buy_type 1, which takes the coin branch below,
            // coin and total_fee 0, and empty strings.
            int buy = record.optInt("buy_type", 1);
            String pay_type = record.optString("pay_type", "");
            String time_str = record.optString("finish_time", "");
            int coin_num = record.optInt("coin", 0);
            int coin_fee = record.optInt("total_fee", 0);

            // pay_type is compared as a string: "1" shows the icon_alipay drawable, "2" shows
            // icon_wxpay, and anything else shows the launcher icon.
            if (pay_type.equals("1")) {
                holder.payIcon.setImageResource(R.drawable.icon_alipay);
            }
            else if (pay_type.equals("2")) {
                holder.payIcon.setImageResource(R.drawable.icon_wxpay);
            }
            else {
                holder.payIcon.setImageResource(R.mipmap.ic_launcher_round);
            }

            // For buy_type 1, total_fee is shown as the coin count and any extra coins as a bonus:
            // coin 1200 with total_fee 1000 reads "1000金币 赠送200金币".
            if (buy == 1) {
                if (coin_num == coin_fee) {
                    holder.goldView.setText(coin_fee + "金币");
                } else {
                    holder.goldView.setText(coin_fee + "金币 " + "赠送" + (coin_num - coin_fee) + "金币");
                }
            }
            else {
                // Other buy types show total_fee divided by 100 with two decimals: 3050 becomes
                // "30.50元VIP".
                holder.goldView.setText(String.format("%.2f元VIP", (float) coin_fee / 100));
            }
            holder.dateView.setText(time_str);
        }
        catch (Exception e){
            Log.d("RechargeHistoryAdapter", e.toString());
        }

        return convertView;
    }

    private class RechargeHistoryViewHolder{
        TextView goldView;
        TextView dateView;
        ImageView payIcon;
    }
}
