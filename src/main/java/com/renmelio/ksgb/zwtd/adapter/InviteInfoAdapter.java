/*
 * Lists invite records, one row per friend, showing the friend's name, the formatted creation time
 * and the coins earned. setInvites replaces the list and refreshes the view.
 */
package com.renmelio.ksgb.zwtd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.bean.KSInviteInfoBean;
import com.renmelio.ksgb.zwtd.utils.DateUtils;

import java.util.List;

public class InviteInfoAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    List<KSInviteInfoBean> invites;

    public InviteInfoAdapter(Context context, List<KSInviteInfoBean> invites) {
        this.context = context;
        this.invites = invites;
        inflater = LayoutInflater.from(this.context);
    }

    public void setInvites(List<KSInviteInfoBean> invites) {
        this.invites = invites;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getView is not called when there is no data.
        if (invites == null) return 0;

        return invites.size();
    }

    @Override
    public Object getItem(int position) {
        if (invites == null) return null;

        // Unlike the count, the position is not range-checked, so List.get throws for an index
        // past the end.
        return invites.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // No null check is needed here, because getCount is 0 whenever the list is null.
        KSInviteInfoBean bean = invites.get(position);
        InviteViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_invite_info, parent, false);
            holder = new InviteViewHolder();
            holder.nameView = convertView.findViewById(R.id.iii_name_tv);
            holder.timeView = convertView.findViewById(R.id.iii_time_tv);
            holder.coinView = convertView.findViewById(R.id.iii_coin_tv);
            convertView.setTag(holder);
        } else {
            holder = (InviteViewHolder) convertView.getTag();
        }

        holder.nameView.setText(bean.friend_user_name);
        // create_time goes through Long.valueOf and DateUtils.getDateToString to become the shown
        // date text.
        holder.timeView.setText(DateUtils.getDateToString(Long.valueOf(bean.create_time)));
        // Zero coins are shown with the monthly-limit note; any other amount, such as 5, shows as
        // "5书币".
        if (bean.invite_coin == 0) {
            holder.coinView.setText("0书币(到达本月上限)");
        } else {
            holder.coinView.setText(bean.invite_coin + "书币");
        }
        return convertView;
    }

    class InviteViewHolder {
        public TextView nameView;
        public TextView timeView;
        public TextView coinView;
    }
}
