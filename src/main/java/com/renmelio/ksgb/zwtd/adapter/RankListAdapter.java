/*
 * Binds a list of books to ranking rows with a cover, title, author, intro, up to three tag slots
 * and a divider. The rank type decides what the tag slots hold. For new-online and hot-search they
 * hold plot labels, which report clicks through the tag listener; for best sellers they hold a
 * formatted read count. setRankType only stores the new value, so rows change only once they are
 * bound again.
 */
package com.renmelio.ksgb.zwtd.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.enums.RankType;
import com.renmelio.ksgb.zwtd.utils.KFCommonFuns;

import java.util.LinkedList;
import java.util.List;

public class RankListAdapter extends BaseAdapter {
    /**
     * May be null; getCount and getItem treat null as empty.
     */
    List<KSBookBean> books = null;
    Context context;
    LayoutInflater inflater;
    TagClickListener tagClickListener;
    List<String> tags;
    RankType rankType;

    public RankListAdapter(Context context, List<KSBookBean> books, RankType rankType) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.books = books;
        tags = new LinkedList<>();
        this.rankType = rankType;
    }

    /**
     * Does not call notifyDataSetChanged, so visible rows keep the old tag layout until the list
     * rebinds them.
     */
    public void setRankType(RankType rankType) {
        this.rankType = rankType;
    }

    public void setTagClickListener(TagClickListener tagClickListener) {
        this.tagClickListener = tagClickListener;
    }

    @Override
    public int getCount() {
        if (books != null) return books.size();
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (books == null) return null;
        // Positions past the end return null instead of throwing.
        if (position < books.size()) {
            return books.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final KSBookBean book = books.get(position);

        RankViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_rank_list, parent, false);
            // setTag(holder) below overwrites this tag, so recycled rows are read back as the
            // holder.
            convertView.setTag(position);
            holder = new RankViewHolder();
            holder.coverView = convertView.findViewById(R.id.ihb_cover_iv);
            holder.titleView = convertView.findViewById(R.id.ihb_title_tv);
            holder.authorView = convertView.findViewById(R.id.ihb_author_tv);
            holder.introView = convertView.findViewById(R.id.ihb_intro_tv);
            holder.tagViews = new TextView[3];
            holder.tagViews[0] = convertView.findViewById(R.id.ihb_tag1_tv);
            holder.tagViews[1] = convertView.findViewById(R.id.ihb_tag2_tv);
            holder.tagViews[2] = convertView.findViewById(R.id.ihb_tag3_tv);
            holder.dividerLayout =  convertView.findViewById(R.id.ihb_divide_ll);
            holder.hotView = convertView.findViewById(R.id.ihb_hot_tv);

            convertView.setTag(holder);
        } else {
            holder = (RankViewHolder) convertView.getTag();
        }

        // An empty URL shows the nopic drawable. Otherwise Fresco loads the cover, keeps the last
        // image if a load fails and plays animated images automatically.
        if (!book.cover_url.equals("")) {
            Uri uri = Uri.parse(book.cover_url);
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).setRetainImageOnFailure(true).setAutoPlayAnimations(true).build();
            holder.coverView.setController(controller);
        } else {
            holder.coverView.setImageResource(R.drawable.nopic);
        }

        holder.titleView.setText(book.book_title);
        holder.authorView.setText(book.author_name);
        holder.introView.setText(book.book_intro);

        if (rankType == RankType.NEW_ONLINE || rankType == RankType.HOT_SEARCH) {
            // Slot i shows plotlabel[i] when the book has more than i labels and is hidden
            // otherwise. For example, a book with two labels shows slots 0 and 1 and hides slot 2.
            for (int i = 0; i < 3; ++i) {
                if (book.plotlabel.size() > i) {
                    holder.tagViews[i].setVisibility(View.VISIBLE);
                    holder.tagViews[i].setText(book.plotlabel.get(i));
                } else {
                    holder.tagViews[i].setVisibility(View.GONE);
                }
                final int tagIndex = i;
                // The handler looks up the label by tagIndex at click time; slots set to GONE
                // receive no clicks.
                holder.tagViews[tagIndex].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tagClickListener != null) {
                            tagClickListener.onTagClick(book.plotlabel.get(tagIndex));
                        }
                    }
                });
            }
            // Applied after the loop, whatever the label count, so at most two labels show for
            // these rank types.
            holder.tagViews[2].setVisibility(View.GONE);

        } else if (rankType == RankType.WELL_SELL) {
            holder.tagViews[1].setVisibility(View.GONE);
            holder.tagViews[2].setVisibility(View.GONE);

            // For best sellers the first tag slot shows the formatted read count, not a plot
            // label. A recycled row may have hidden it or left a tag's click handler on it.
            holder.tagViews[0].setVisibility(View.VISIBLE);
            holder.tagViews[0].setOnClickListener(null);
            holder.tagViews[0].setText(KFCommonFuns.getReadCountStr(book.read_num));
        }

        // Only the last row drops its divider, and the else branch restores it on recycled rows.
        if (position == books.size() - 1) {
            holder.dividerLayout.setVisibility(View.GONE);
        } else {
            holder.dividerLayout.setVisibility(View.VISIBLE);
        }

        // The hot marker is hidden for every row and every rank type.
        holder.hotView.setVisibility(View.GONE);

        return convertView;
    }

    /**
     * Item 控件
     */
    class RankViewHolder {
        public SimpleDraweeView coverView;      //封面
        public TextView titleView;              //标题
        public TextView authorView;             //作者
        public TextView introView;              //简介
        public TextView[] tagViews;             //标签
        public LinearLayout dividerLayout;      //分割线
        public TextView hotView;                //hot标记
    }

    /**
     * Receives the label text of the tapped tag slot.
     */
    public interface TagClickListener {
        void onTagClick(String tag);
    }
}
