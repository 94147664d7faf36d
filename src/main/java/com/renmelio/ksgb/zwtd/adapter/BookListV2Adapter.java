/*
 * Builds ListView rows for books in a layout that changes with the list's BookListV2Type. The type
 * chosen at construction decides whether the three label slots show plot labels or a single line
 * of read count or last-update age, whether a ranking badge appears, and which charging banners
 * are left out. Row views are recycled through a holder kept in the view tag. Label taps reach an
 * optional OnPlotLabelListener, and two private helpers turn raw read counts and update timestamps
 * into display text.
 */
package com.renmelio.ksgb.zwtd.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.enums.BookListV2Type;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class BookListV2Adapter extends BaseAdapter {

    Context context;
    List<KSBookBean> books = null;
    LayoutInflater inflater;
    //列表的类型
    BookListV2Type type;
    //关键词
    List<String> keywords;
    OnPlotLabelListener listener;

    public interface OnPlotLabelListener{
        public void onPlotLabelClick(String plotLabel);
    }

    public BookListV2Adapter(Context context, List<KSBookBean> books, BookListV2Type type){
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.books = books;
        // Stays empty in this adapter; no method fills it.
        this.keywords = new LinkedList<String>();
        this.type = type;
    }

    public void setListener(OnPlotLabelListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        if(books != null)
            return books.size();

        return 0;
    }

    /**
     * Returns null both for a missing list and for a position past its end.
     */
    @Override
    public Object getItem(int position) {
        if(books == null)
            return null;

        if(position >= books.size())
            return null;

        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final KSBookBean book = books.get(position);
        BookListV2Holder holder;
        if(convertView == null){
            convertView = inflater.inflate(R.layout.item_h_booklist_v2, parent, false);
            // This tag is overwritten by the holder a few lines later, so the holder is what
            // recycled views carry.
            convertView.setTag(position);

            holder = new BookListV2Holder();

            holder.coverView = (SimpleDraweeView) convertView.findViewById(R.id.ihb_cover_iv);
            holder.titleView = (TextView) convertView.findViewById(R.id.ihb_title_tv);
            holder.authorView = (TextView) convertView.findViewById(R.id.ihb_author_tv);
            holder.introView = (TextView) convertView.findViewById(R.id.ihb_intro_tv);
            holder.tagViews = new TextView[3];
            holder.tagViews[0] = (TextView) convertView.findViewById(R.id.ihb_tag1_tv);
            holder.tagViews[1] = (TextView) convertView.findViewById(R.id.ihb_tag2_tv);
            holder.tagViews[2] = (TextView) convertView.findViewById(R.id.ihb_tag3_tv);
            holder.dividerView = (LinearLayout) convertView.findViewById(R.id.ihb_divide_ll);
            holder.hotView = (TextView) convertView.findViewById(R.id.ihb_hot_tv);
            holder.bannerView = (ImageView) convertView.findViewById(R.id.ihb_banner_iv);

            convertView.setTag(holder);
        }
        else{
            holder = (BookListV2Holder)convertView.getTag();
        }

        //更新数据
        //封面
        if(!book.cover_url.equals("")){
            Uri uri = Uri.parse(book.cover_url);
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri)
                    .setRetainImageOnFailure(true)
                    .setAutoPlayAnimations(true)
                    .build();
            holder.coverView.setController(controller);
        }
        else{
            // An empty cover URL falls back to the bundled nopic drawable; otherwise the cover
            // keeps its last image if loading fails.
            holder.coverView.setImageResource(R.drawable.nopic);
        }
        holder.titleView.setText(book.book_title);
        //作者
        holder.authorView.setText(book.author_name);
        //简介
        holder.introView.setText(book.book_intro.replaceAll("\\<.*?>|\\n", ""));
        //标签
        if(type == BookListV2Type.NEW_ONLINE || type == BookListV2Type.CHIEF_PUSH || type == BookListV2Type.BOY_SORT || type ==BookListV2Type.GIRL_SORT){
            for(int i=0;i<3;++i){
                if(book.plotlabel.size() > i){
                    holder.tagViews[i].setVisibility(View.VISIBLE);
                    holder.tagViews[i].setText(book.plotlabel.get(i));
                }
                else{
                    holder.tagViews[i].setVisibility(View.GONE);
                }

                // The anonymous listener stores its own copy of the loop index through set(i), so
                // every slot reports its own label rather than the final loop value.
                holder.tagViews[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(listener != null){
                            listener.onPlotLabelClick(book.plotlabel.get(tmpIndex));
                        }
                    }

                    private int tmpIndex;
                    public View.OnClickListener set(int index){
                        this.tmpIndex = index;
                        return this;
                    }
                }.set(i));
            }
        }
        else{
            // Only slot 0 stays in use here; its visibility is not changed in this branch.
            holder.tagViews[1].setVisibility(View.GONE);
            holder.tagViews[2].setVisibility(View.GONE);

            if(type == BookListV2Type.CLASSICAL_FINISH || type == BookListV2Type.FULL_FREE || type == BookListV2Type.VIP){
                // Completed, fully free and VIP lists show how many people have read the book,
                // while newly updated lists show how long ago the last chapter appeared.
                holder.tagViews[0].setText(formatReadCount(book.read_num));
            }
            else if(type == BookListV2Type.NEW_UPDATE){
                holder.tagViews[0].setText(formatUpdateTime(book.last_chapter_time));
            }
        }

        //隐藏分隔线
        holder.dividerView.setVisibility(View.GONE);
        //排行标签
        if(type == BookListV2Type.CHIEF_PUSH){
            holder.hotView.setVisibility(View.VISIBLE);

            if(position == 0){
                holder.hotView.setText("");
                holder.hotView.setBackgroundResource(R.drawable.top1);
            }
            else if(position == 1){
                holder.hotView.setText("");
                holder.hotView.setBackgroundResource(R.drawable.top2);
            }
            else if(position == 2){
                holder.hotView.setText("");
                holder.hotView.setBackgroundResource(R.drawable.top3);
            }
            else{
                holder.hotView.setText("" + (position+1));
                holder.hotView.setBackgroundResource(R.drawable.bg_buy_gray);
            }
        }
        else{
            holder.hotView.setVisibility(View.GONE);
        }

        //横幅标识
        if(book.charging_rules.equals("1")){
            holder.bannerView.setVisibility(View.GONE);
        }
        else if(book.charging_rules.equals("2")){
            if(type == BookListV2Type.VIP){
                //全部是vip书不需要显示
                holder.bannerView.setVisibility(View.GONE);
            }
            else{
                holder.bannerView.setVisibility(View.VISIBLE);
                holder.bannerView.setImageResource(R.drawable.banner_vip);
            }
        }
        else if(book.charging_rules.equals("3")){
            holder.bannerView.setVisibility(View.VISIBLE);
            holder.bannerView.setImageResource(R.drawable.banner_cheap);
        }
        else if(book.charging_rules.equals("4")){
            if(type == BookListV2Type.FULL_FREE){
                //全部是免费书不需要显示
                holder.bannerView.setVisibility(View.GONE);
            }
            else{
                holder.bannerView.setVisibility(View.VISIBLE);
                holder.bannerView.setImageResource(R.drawable.banner_free);
            }
        }

        return convertView;
    }

    //读过人数格式化
    private String formatReadCount(String readNum){
        try{
            int tmp = Integer.valueOf(readNum);
            if(tmp > 99999999){
                return String.format("%.1f亿人读过", tmp/100000000.0f);
            }
            else if(tmp > 99999){
                return String.format("%d万人读过", tmp/10000);
            }
            else if(tmp > 9999){
                return String.format("%.1f万人读过", tmp/10000.0f);
            }
            else{
                return String.format("%d人读过", tmp);
            }
        }
        catch(Exception e){
            return "0人读过";
        }
    }

    //更新时间格式化
    private String formatUpdateTime(String updateTime){
        try{
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = null;
            try {
                date = format.parse(updateTime);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A timestamp that fails to parse is shown as it was given instead of as an age.
            if(date == null){
                return updateTime;
            }

            // The gap is in whole seconds; for example 90000 seconds passes the one-day test and
            // yields 90000/86400 = 1, "1天前更新". A time later than now gives a negative gap, which
            // falls through to the seconds text.
            long timeGap = (System.currentTimeMillis() - date.getTime())/1000;
            //年
            if(timeGap > 366*24*3600){
                return (timeGap/(366*24*3600)) + "年前更新";
            }
            else if(timeGap > 30*24*3600){
                return (timeGap/(30*24*3600)) + "月前更新";
            }
            else if(timeGap > 24*3600){
                return (timeGap/(24*3600)) + "天前更新";
            }
            else if(timeGap > 3600){
                return (timeGap/3600) + "小时前更新";
            }
            else if(timeGap > 60){
                return (timeGap/60) + "分钟前更新";
            }
            else{
                return timeGap + "秒前更新";
            }
        }
        catch(Exception e){
            return "";
        }
    }

    class BookListV2Holder{
        public TextView titleView;
        public SimpleDraweeView coverView;
        public TextView authorView;
        public TextView introView;
        public TextView[] tagViews;
        public LinearLayout dividerView;
        public TextView hotView;            //用于显示排名信息
        public ImageView bannerView;
    }
}
