/*
 * Shows six fixed recharge tiers written directly into the code, using the same item_recharge
 * layout and view IDs as RechargeListAdapter. getView fills each row from a switch on its
 * position. No model data sits behind the rows, so getItem returns null and callers must work from
 * the position.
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

public class RechargePresetAdapter extends BaseAdapter {
    private Context context;
    LayoutInflater inflater;

    public RechargePresetAdapter(Context context){
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Must match the switch cases 0 to 5 in getView; a larger count would leave extra rows
        // showing whatever a recycled view last held.
        return 6;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RechargePresetViewHolder holder;
        if (convertView == null){
            convertView = this.inflater.inflate(R.layout.item_recharge, parent, false);
            holder = new RechargePresetViewHolder();

            holder.goldView = (TextView) convertView.findViewById(R.id.ir_num_gold_tv);
            holder.giveView = (TextView) convertView.findViewById(R.id.ir_give_tv);
            holder.priceView = (TextView) convertView.findViewById(R.id.ir_price_tv);

            holder.giveIcon = (ImageView) convertView.findViewById(R.id.ir_give_iv);

            convertView.setTag(holder);
        }
        else{
            holder = (RechargePresetViewHolder) convertView.getTag();
        }

        // Each case sets all three texts and the icon visibility, so a recycled row keeps none of
        // its earlier content. The visibility of giveView is never changed here.
        switch (position){
            case 0:
                holder.goldView.setText("3000金币");
                holder.giveView.setText("500金币");
                holder.priceView.setText("30元");
                holder.giveIcon.setVisibility(View.VISIBLE);
                break;

            case 1:
                holder.goldView.setText("5000金币");
                holder.giveView.setText("1000金币");
                holder.priceView.setText("50元");
                holder.giveIcon.setVisibility(View.VISIBLE);
                break;

            case 2:
                holder.goldView.setText("8000金币");
                holder.giveView.setText("1500金币");
                holder.priceView.setText("80元");
                holder.giveIcon.setVisibility(View.VISIBLE);
                break;

            case 3:
                holder.goldView.setText("10000金币");
                holder.giveView.setText("2500金币");
                holder.priceView.setText("100元");
                holder.giveIcon.setVisibility(View.VISIBLE);
                break;

            case 4:
                holder.goldView.setText("20000金币");
                holder.giveView.setText("6000金币");
                holder.priceView.setText("200元");
                holder.giveIcon.setVisibility(View.VISIBLE);
                break;

            // The only tier without a bonus: the bonus text is empty and the icon is INVISIBLE,
            // which, unlike GONE, keeps its space in the layout.
            case 5:
                holder.goldView.setText("2000金币");
                holder.giveView.setText("");
                holder.priceView.setText("20元");
                holder.giveIcon.setVisibility(View.INVISIBLE);
                break;
        }

        return convertView;
    }

    /**
     * Caches the row's views in the tag, so they are looked up once per inflated row.
     */
    private class RechargePresetViewHolder{
        public TextView goldView;
        public TextView giveView;
        public TextView priceView;
        public ImageView giveIcon;
    }
}
