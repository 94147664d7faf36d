/*
 * Tree view holder that renders one chapter row with a title, a price or status label, a bought
 * marker and a checkbox. The checkbox mirrors the TreeNode's selected flag in both directions.
 * Ticking it writes to the node and notifies an optional ChapterItemCallback, and
 * toggleSelectionMode copies the node's flag back to the box. Whether the marker or the checkbox
 * is visible depends on the chapter's is_buy, price and content.
 */
package com.renmelio.ksgb.zwtd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.bean.KSChapterBean;
import com.unnamed.b.atv.model.TreeNode;

public class ChapterItem extends TreeNode.BaseNodeViewHolder<ChapterItem.ChapterItemData>{
    public ChapterItem(Context context) {
        super(context);
    }

    private CheckBox checkBox;
    private TextView titleView;
    private TextView stateView;
    private TextView buyStatusView;

    private ChapterItemCallback listener;

    @Override
    public View createNodeView(final TreeNode node, ChapterItemData data) {
        View view = LayoutInflater.from(context).inflate(R.layout.holder_selectable_child, null, false);
        titleView = (TextView) view.findViewById(R.id.hsh_tv);
        titleView.setText(data.chapter.title);
        checkBox = (CheckBox) view.findViewById(R.id.hsh_ck);
        buyStatusView = (TextView) view.findViewById(R.id.hsh_isbuy_tv);
        stateView = (TextView) view.findViewById(R.id.hsh_state_tv);

        // This listener is attached before the initial setChecked, so that call also runs it
        // whenever the box's state changes. It writes the same value back to the node and notifies
        // the listener if one is already set.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                node.setSelected(isChecked);

                if (listener != null){
                    listener.onSelectAllChanged();
                }
            }
        });
        checkBox.setChecked(node.isSelected());

        //如果已经购买或者免费
        if (data.chapter.is_buy == 1 || data.chapter.price == 0){
            if (data.chapter.content.equals("")){
                buyStatusView.setVisibility(View.GONE);
                checkBox.setVisibility(View.VISIBLE);
            }else {
                buyStatusView.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.GONE);
            }
        }
        //如果章节需要解锁
        else {
            buyStatusView.setVisibility(View.GONE);
            checkBox.setVisibility(View.VISIBLE);
        }

        if (data.chapter.is_buy == 1 || data.chapter.price == 0){
            // Price 0 takes precedence over is_buy, so a free chapter reads "免费" even when it is
            // marked bought. A paid, unbought chapter with price 20 reads "20金币".
            if (data.chapter.price == 0){
                stateView.setText("免费");
            }else if (data.chapter.is_buy == 1){
                stateView.setText("已购买");
            }
        }else {
            stateView.setText(data.chapter.price+"金币");
        }
        return view;
    }

    public void showBoughtState(){
        // The null checks cover a call made before createNodeView has created the views.
        if (buyStatusView != null){
            buyStatusView.setVisibility(View.VISIBLE);
        }
        if (checkBox != null){
            checkBox.setVisibility(View.GONE);
        }
    }

    @Override
    public void toggleSelectionMode(boolean enabled) {
        // The enabled argument is ignored; the box is simply synced with the node's current
        // selection.
        checkBox.setChecked(mNode.isSelected());
    }

    public void setSelectionListener(ChapterItemCallback callback){
        listener = callback;
    }

    public interface ChapterItemCallback{
        void onSelectAllChanged();
    }

    /**
     * Wraps the chapter so it can serve as the node's value type.
     */
    public static class ChapterItemData{
        public KSChapterBean chapter;

        public ChapterItemData(KSChapterBean chapter) {
            this.chapter = chapter;
        }
    }
}
