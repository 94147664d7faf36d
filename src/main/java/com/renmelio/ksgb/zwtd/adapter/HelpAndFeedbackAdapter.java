/*
 * Supplies a fixed help menu of eleven question titles, one per position, with no backing data.
 * getItem returns null, so clicks must be handled by position. Each row has a divider line, and
 * only the last row hides it.
 */
package com.renmelio.ksgb.zwtd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;

public class HelpAndFeedbackAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;

    public HelpAndFeedbackAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        // Matches cases 0 to 10 in getView, so changing the menu means changing both.
        return 11;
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
        HelpViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_help_and_feedback, parent, false);
            holder = new HelpViewHolder();
            holder.titleView = convertView.findViewById(R.id.ihaf_title_tv);
            holder.lineView = convertView.findViewById(R.id.ihaf_line_fl);
            // Caching the holder on the view lets recycled rows skip the view lookups.
            convertView.setTag(holder);
        } else {
            holder = (HelpViewHolder) convertView.getTag();
        }

        // Reset on every bind because a recycled row may come from position 10, where the divider
        // was hidden. Without this reset, a middle row could lose its line.
        holder.lineView.setVisibility(View.VISIBLE);

        switch (position) {
            case 0: {
                holder.titleView.setText("充值后，书币没有到账");
                break;
            }
            case 1: {
                holder.titleView.setText("网页/微信充值的书币，在app里不显示");
                break;
            }
            case 2: {
                holder.titleView.setText("app与看书网站的书更新\uf967同步");
                break;
            }
            case 3: {
                holder.titleView.setText("我看的书没有\uf901新怎么办?");
                break;
            }
            case 4: {
                holder.titleView.setText("如何修改字体大小/背景颜色/亮度?");
                break;
            }
            case 5: {
                holder.titleView.setText("购买章节后，打开/下载/章节获取失败");
                break;
            }
            case 6: {
                holder.titleView.setText("购买VIP后，显示还不是VIP");
                break;
            }
            case 7: {
                holder.titleView.setText("如何取消自动购买下一章");
                break;
            }
            case 8: {
                holder.titleView.setText("如何删除书架中的书籍");
                break;
            }
            case 9: {
                holder.titleView.setText("苹果用户如何设置支付方式");
                break;
            }
            case 10: {
                holder.titleView.setText("我开通VIP后为什么还要收费?");
                // The last row has no divider under it.
                holder.lineView.setVisibility(View.GONE);
                break;
            }
            // Not reached while getCount returns 11, but if the count grows without a matching
            // case, it clears any recycled title.
            default:
                holder.titleView.setText("");
                break;
        }

        return convertView;
    }

    class HelpViewHolder {
        public TextView titleView;
        public FrameLayout lineView;
    }
}
