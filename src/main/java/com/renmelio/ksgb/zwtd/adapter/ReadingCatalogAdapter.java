/*
 * Backs a book's chapter catalog, one title per KSChapterBean with an optional lock icon.
 * setChapters supplies the list and the current chapter. getView styles each row by four cases
 * tested in order: the current chapter, then a chapter with content that is bought, free or open
 * to VIPs. After those come a chapter with content that is not unlocked, and finally a chapter
 * without content. Night mode and EpdDisplay's refreshDisplayType(false) decide the lock image,
 * the text colors and whether bold typefaces apply.
 */
package com.renmelio.ksgb.zwtd.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.bean.KSChapterBean;
import com.renmelio.ksgb.zwtd.epd.EpdDisplay;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;

import java.util.List;

public class ReadingCatalogAdapter extends BaseAdapter {
    Context context;
    /**
     * VIP status is read once from SettingUtil in the constructor, so a later change is picked up
     * only by a new adapter.
     */
    boolean isVip = false;
    List<KSChapterBean> chapters;
    boolean nightMode = false;

    LayoutInflater inflater;
    KSChapterBean selectedChapter;

    public ReadingCatalogAdapter(Context context, boolean nightMode){
        this.context = context;
        this.chapters = chapters;

        this.inflater = LayoutInflater.from(context);

        if (SettingUtil.isVIP() > 0)
            this.isVip = true;

        this.nightMode = nightMode;
    }

    /**
     * Only stores the flag; rows restyle on the next bind, because this method does not call
     * notifyDataSetChanged.
     */
    public void setNightMode(boolean mode) {
        this.nightMode = mode;
    }

    public void setChapters(List<KSChapterBean> chapters, KSChapterBean selectedChapter){
        this.chapters = chapters;
        // getView matches the selected chapter by reference, so it must be the same object that
        // appears in the list.
        this.selectedChapter = selectedChapter;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (chapters == null)
            return 0;

        return chapters.size();
    }

    @Override
    public Object getItem(int position) {
        if (chapters == null)
            return null;

        return chapters.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReadingCatalogViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.item_reading_catalog, parent, false);

            holder = new ReadingCatalogViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.irc_tv);
            holder.lockView = (ImageView) convertView.findViewById(R.id.irc_iv);

            convertView.setTag(holder);
        }
        else {
            holder = (ReadingCatalogViewHolder) convertView.getTag();
        }

        // Reset the lock here and the typeface below before each bind, so a recycled row does not
        // keep the previous chapter's styling.
        holder.lockView.setVisibility(View.GONE);

        KSChapterBean item = chapters.get(position);
        holder.titleView.setText(item.title);
        // The dark lock image is used when refreshDisplayType(false) returns false or night mode
        // is on; otherwise the normal lock image is used.
        if (!EpdDisplay.getInstance().refreshDisplayType(false))
        {
            holder.lockView.setImageResource(R.drawable.chapter_lock_dark);
        }
        else if (this.nightMode) {
            holder.lockView.setImageResource(R.drawable.chapter_lock_dark);
        }
        else {
            holder.lockView.setImageResource(R.drawable.chapter_lock);
        }

        holder.titleView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        // The current chapter is styled first and never shows the lock, whatever its purchase
        // state.
        if (item == this.selectedChapter) {
            // Context.getColor exists from API 23; older devices use the Resources variant.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.titleView.setTextColor(context.getColor(R.color.nav_active_color));
            } else {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.nav_active_color));
            }
            if (!EpdDisplay.getInstance().refreshDisplayType(false))
            {
                holder.titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
            }
        }
        else if (!item.content.equals("") && (item.is_buy > 0 || item.price == 0 || this.isVip)) {
            int colorId = R.color.black;
            if (this.nightMode) {
                colorId = R.color.txt_color_reading_menu;
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.titleView.setTextColor(context.getColor(colorId));
            } else {
                holder.titleView.setTextColor(context.getResources().getColor(colorId));
            }
            if (!EpdDisplay.getInstance().refreshDisplayType(false))
            {
                holder.titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            }
        }
        else if (!item.content.equals("")) {
            int colorId = R.color.black;
            if (this.nightMode) {
                colorId = R.color.txt_color_reading_menu;
            }
            if (item.is_buy == 0 && item.price > 0) {
                holder.lockView.setVisibility(View.VISIBLE);
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.titleView.setTextColor(context.getColor(colorId));
            } else {
                holder.titleView.setTextColor(context.getResources().getColor(colorId));
            }
            if (!EpdDisplay.getInstance().refreshDisplayType(false))
            {
                holder.titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            }
        }
        else {
            if (item.is_buy == 0 && item.price > 0) {
                holder.lockView.setVisibility(View.VISIBLE);
            }
            if (this.nightMode) {
                holder.titleView.setTextColor(Color.argb(133, 100, 110, 128));
            }
            else {
                holder.titleView.setTextColor(Color.rgb(133, 140, 150));
            }
        }

        return convertView;
    }

    private class ReadingCatalogViewHolder {
        public TextView titleView;
        public ImageView lockView;
    }
}
