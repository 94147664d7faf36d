/*
 * Fills a fixed list of twelve numbered help questions, each row pairing a title with its answer
 * text. There is no backing data: position alone picks the strings in getView, getItem returns
 * null and the item id is the position.
 */
package com.renmelio.ksgb.zwtd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;

public class IntroAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;

    public IntroAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IntroViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_intro, parent, false);
            holder = new IntroViewHolder();
            holder.titleView = convertView.findViewById(R.id.ii_title_tv);
            holder.contentView = convertView.findViewById(R.id.ii_content_tv);
            // The holder is kept as the view's tag so recycled rows reuse the TextViews already
            // looked up.
            convertView.setTag(holder);
        } else {
            holder = (IntroViewHolder) convertView.getTag();
        }

        // The cases cover positions 0 to 11, every position getCount allows. There is no default
        // branch, so a position outside that range would leave a recycled row showing its old
        // texts.
        switch (position) {
            case 0:
                // Each title carries its number in the text, so reordering the cases means
                // renumbering the strings too.
                holder.titleView.setText(" 1. 账户登录不成功怎么办?");
                holder.contentView.setText("请检查您的网络设置，尝试保持联网状态，或仍不能解决，请退出并再次打开。");
                break;
            case 1:
                holder.titleView.setText(" 2. 如何选择自己想要的书?");
                holder.contentView.setText("书架里，有为您推荐的几本作品；若觉得需要更多，请点击底部导航，进入「发现」里找更多的书；如想分类查找，请战地底部导航，进行「分类」；若仍不满意，可以点击右上角的搜索按钮，进行搜索。");
                break;
            case 2:
                holder.titleView.setText("3. 阅读设置在哪?");
                holder.contentView.setText("点击屏幕中间位置，会弹出阅读设置，您可以在里面进行各项设置。");
                break;
            case 3:
                holder.titleView.setText(" 4. 如何离线阅读?");
                holder.contentView.setText("在书籍详情，以及阅读章节时，选择「下载」，即可缓存。");
                break;
            case 4:
                holder.titleView.setText(" 5. 怎么阅读付费章节?");
                holder.contentView.setText("作者码字辛苦，其主要来源就是您的付费支付。您可以在阅读到付费章节时，选择适合的充值方式来支付，并阅读付费章节。");
                break;
            case 5:
                holder.titleView.setText(" 6. 如何选择充值方式?");
                holder.contentView.setText("在用户中心，或者阅读到付费章节部分时，可以选择您合适的充值方式。");
                break;
            case 6:
                holder.titleView.setText(" 7. 充值金币后，没有及时到账，怎么处理?");
                holder.contentView.setText("充值后，最长时间为24小时到账，通常为即时到账。若长时间没有到账，请加入QQ客服群：12345678，进行咨询");
                break;
            case 7:
                holder.titleView.setText(" 8. 充值异常时，怎么处理?");
                holder.contentView.setText("可以重试几次，如果仍然失败，请留意系统的通知消息。或加入QQ客服群：12345678，进行咨询。");
                break;
            case 8:
                holder.titleView.setText(" 9. 下载失败，怎么处理?");
                holder.contentView.setText("可以尝试重试，如何仍然失败，请检查网络连接是否正常。或加入QQ客服群：12345678，进行咨询。");
                break;
            case 9:
                holder.titleView.setText(" 10. 书籍下架后，怎么找回?");
                holder.contentView.setText("作品下架，通常由于各种不可抗力或暂修订，请稍等再试，或联系客服了解进展。");
                break;
            case 10:
                holder.titleView.setText(" 11. 如何删除书架中的书籍?");
                holder.contentView.setText("长按某一本作品，会弹出删除确认，点击删除即可。");
                break;
            case 11:
                holder.titleView.setText(" 12. 账户异常，如何处理?");
                holder.contentView.setText("账户异常时，通常是由于网络或APP识别问题，建议您退出重新打开，若问题仍然存在，请加入QQ客服群：12345678，进行咨询。");
                break;
        }

        return convertView;
    }

    @Override
    public int getCount() {
        // Must match the twelve cases in getView; a larger value would give rows with no text set
        // or with stale recycled text.
        return 12;
    }

    @Override
    public Object getItem(int position) {
        // Rows carry no item object, so callers must work from the position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class IntroViewHolder {
        public TextView titleView;
        public TextView contentView;
    }
}
