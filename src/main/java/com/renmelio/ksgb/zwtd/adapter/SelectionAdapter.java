/*
 * Turns a list of JSON module objects into list rows, each showing a module title and books from
 * its ids_detail_info array. getItemViewType reads layout_type to pick one of three inflated
 * layouts. getView parses the books with parseBooks, caches the layout's child views in a
 * ViewHolder kept as the view's tag, then binds covers and titles, plus author, intro and up to
 * three tags for types 2 and 3. Clicks on a book slot or the title bar go to the
 * OnItemClickListener given to setItemClickListener, when one is set. setItems replaces the rows
 * with a copy of a new list and asks the list to redraw.
 */
package com.renmelio.ksgb.zwtd.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectionAdapter extends BaseAdapter{

    Context context;
    /**
     * Rows in display order, indexed by position in getItemViewType and getView. When it is null,
     * getCount reports 0.
     */
    ArrayList<JSONObject> items;
    /**
     * Stays null until setItemClickListener is called. Every click handler reads this field at
     * click time, so a listener set after rows were bound still gets their clicks.
     */
    OnItemClickListener itemClickListener = null;

    /**
     * Keeps the caller's list object itself, unlike setItems, which stores a copy.
     */
    public SelectionAdapter(Context context, ArrayList<JSONObject> items) {
        super();
        this.context = context;
        this.items = items;
    }

    public void setItemClickListener(OnItemClickListener onClickListener){
        this.itemClickListener =onClickListener;

    }


    /**
     * A null argument is ignored and the current rows stay. Otherwise a shallow copy is stored, so
     * later edits to the caller's list don't reach the adapter until setItems is called again.
     */
    public void setItems(ArrayList<JSONObject> items) {
        if (items != null) {
            this.items = (ArrayList<JSONObject>) items.clone();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        } else {
            return items.size();
        }
    }

    @Override
    public Object getItem(int position) {
        // A position past the end gives null instead of an index exception.
        if (position >= items.size()) {
            return null;
        } else {
            return items.get(position);
        }

    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it names a slot in the list, not a particular module.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // The list keeps one recycle pool per view type, so getItemViewType has to return a value
        // from 0 to 3. getView picks a layout for 2, for 3 and for anything else.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        try {
            JSONObject item = items.get(position);
            // A row without layout_type gets 1. Any exception, such as an out-of-range position,
            // also falls back to 1 through the catch below.
            return   item.optInt("layout_type", 1);
        } catch (Throwable t ) {
        }
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        try{
            final JSONObject item = items.get(position);
            final String selectTitle = item.optString("module_title", "");
            int showType = getItemViewType(position);
           // Runs on every bind, so a row's books are parsed again each time it scrolls into view.
           final List<KSBookBean> ksBooks = parseBooks(item);

            // A recycled view comes from the same type's pool, so its tag holds a ViewHolder
            // filled for the layout that showType selects.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();

            } else {
                holder = new ViewHolder();
                // Type 2 inflates item_selection_type4, type 3 inflates item_selection_type3, and
                // every other value inflates item_selection_type1.
                if (showType == 2) {
                    convertView = View.inflate(context, R.layout.item_selection_type4, null);
                } else if (showType == 3) {
                    convertView = View.inflate(context, R.layout.item_selection_type3, null);
                } else {
                    convertView = View.inflate(context, R.layout.item_selection_type1, null);
                }

                // Each layout must have the title bar and title. These lookups run once per
                // inflated view and are reused through the tag afterwards.
                holder.titleBar = (RelativeLayout) convertView.findViewById(R.id.ist_title_bar);
                holder.titleView = (TextView) convertView.findViewById(R.id.ist_title);
                // every layout except type 2 has the first four book slots
                if (showType != 2) {
                    holder.bookSlots[0] = (RelativeLayout) convertView.findViewById(R.id.ist_book1_rl);
                    holder.bookSlots[1] = (RelativeLayout) convertView.findViewById(R.id.ist_book2_rl);
                    holder.bookSlots[2] = (RelativeLayout) convertView.findViewById(R.id.ist_book3_rl);
                    holder.bookSlots[3] = (RelativeLayout) convertView.findViewById(R.id.ist_book4_rl);

                    holder.coverViews[0] = (SimpleDraweeView) convertView.findViewById(R.id.ist_book1_iv);
                    holder.coverViews[1] = (SimpleDraweeView) convertView.findViewById(R.id.ist_book2_iv);
                    holder.coverViews[2] = (SimpleDraweeView) convertView.findViewById(R.id.ist_book3_iv);
                    holder.coverViews[3] = (SimpleDraweeView) convertView.findViewById(R.id.ist_book4_iv);

                    holder.bookTitleViews[0] = (TextView) convertView.findViewById(R.id.ist_title1_tv);
                    holder.bookTitleViews[1] = (TextView) convertView.findViewById(R.id.ist_title2_tv);
                    holder.bookTitleViews[2] = (TextView) convertView.findViewById(R.id.ist_title3_tv);
                    holder.bookTitleViews[3] = (TextView) convertView.findViewById(R.id.ist_title4_tv);


                }
                // types 2 and 3 have the three detailed book slots
                if (showType == 2 || showType == 3){
                    holder.bookSlots[4] = (RelativeLayout) convertView.findViewById(R.id.ist_book5_rl);
                    holder.bookSlots[5] = (RelativeLayout) convertView.findViewById(R.id.ist_book6_rl);
                    holder.bookSlots[6] = (RelativeLayout) convertView.findViewById(R.id.ist_book7_rl);

                    holder.coverViews[4] = (SimpleDraweeView) convertView.findViewById(R.id.ist_book5_iv);
                    holder.coverViews[5] = (SimpleDraweeView) convertView.findViewById(R.id.ist_book6_iv);
                    holder.coverViews[6] = (SimpleDraweeView) convertView.findViewById(R.id.ist_book7_iv);

                    holder.bookTitleViews[4] = (TextView) convertView.findViewById(R.id.ist_title5_tv);
                    holder.bookTitleViews[5] = (TextView) convertView.findViewById(R.id.ist_title6_tv);
                    holder.bookTitleViews[6] = (TextView) convertView.findViewById(R.id.ist_title7_tv);

                    holder.introViews[0] = (TextView) convertView.findViewById(R.id.ist_des5_tv);
                    holder.introViews[1] = (TextView) convertView.findViewById(R.id.ist_des6_tv);
                    holder.introViews[2] = (TextView) convertView.findViewById(R.id.ist_des7_tv);

                    holder.authorViews[0] = (TextView) convertView.findViewById(R.id.ist_author5_tv);
                    holder.authorViews[1] = (TextView) convertView.findViewById(R.id.ist_author6_tv);
                    holder.authorViews[2] = (TextView) convertView.findViewById(R.id.ist_author7_tv);

                    holder.firstTagViews[0] = (TextView) convertView.findViewById(R.id.ist_tag5_1_tv);
                    holder.firstTagViews[1] = (TextView) convertView.findViewById(R.id.ist_tag6_1_tv);
                    holder.firstTagViews[2] = (TextView) convertView.findViewById(R.id.ist_tag7_1_tv);

                    holder.secondTagViews[0] = (TextView) convertView.findViewById(R.id.ist_tag5_2_tv);
                    holder.secondTagViews[1] = (TextView) convertView.findViewById(R.id.ist_tag6_2_tv);
                    holder.secondTagViews[2] = (TextView) convertView.findViewById(R.id.ist_tag7_2_tv);

                    holder.thirdTagViews[0] = (TextView) convertView.findViewById(R.id.ist_tag5_3_tv);
                    holder.thirdTagViews[1] = (TextView) convertView.findViewById(R.id.ist_tag6_3_tv);
                    holder.thirdTagViews[2] = (TextView) convertView.findViewById(R.id.ist_tag7_3_tv);
                }
                // The holder stored as the tag lets the recycled branch above skip every
                // findViewById call.
                convertView.setTag(holder);
            }
            // Set on every bind because a recycled view still shows the previous row's title.
            holder.titleView.setText(selectTitle);

            // Wires a click on each book slot. For type 2, slots 0..3 are skipped, and slot k
            // takes book k-4, so slot 5 gets book 1. For other types slot k takes book k. In a
            // type 0 or 1 holder, slots 4..6 were never filled, so the null check skips them.
            for (int k=0;k<7;k++){
                if (k>=4 || showType != 2){
                    if (holder.bookSlots[k] != null) {
                        final KSBookBean book = ksBooks.get(showType == 2 ?  k-4 : k);
                        // A fresh listener replaces the one left from the view's previous row, so
                        // a recycled slot reports the book it shows now. Each listener captures
                        // its own book.
                        holder.bookSlots[k].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (itemClickListener != null) {
                                    itemClickListener.onBookClick(book);
                                }
                            }
                        });
                    }
                }

            }

            // Hands over the whole row object, not a parsed book, so the handler can read
            // module_title or any other key.
            holder.titleBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onTitleBarClick(item);
                    }
                }
            });


            // Types 0, 1 and 3 need at least 4 books here. Type 3 needs 7 in total, counting the
            // detailed slots below.
            if (showType != 2) {

                // Slot m takes book m, so these layouts read books 0..3.
                for (int m = 0; m < 4; m++) {
                    holder.coverViews[m].setImageURI(ksBooks.get(m).cover_url);
                    holder.bookTitleViews[m].setText(ksBooks.get(m).book_title);
                }
            }
            if (showType == 2) {
                // Type 2 has no plain slots. Book m fills cover and title slot m+4 and detail
                // index m.
                for (int m = 0; m < 3; m++) {
                    holder.coverViews[m+4].setImageURI(ksBooks.get(m).cover_url);
                    holder.bookTitleViews[m+4].setText(ksBooks.get(m).book_title);
                    holder.authorViews[m].setText(ksBooks.get(m).author_name);
                    // Each non-greedy <...> match and each newline is removed. For example,
                    // "<p>Hi</p>\nthere" becomes "Hithere".
                    holder.introViews[m].setText(ksBooks.get(m).book_intro.replaceAll("\\<.*?>|\\n", ""));
                    // Every branch sets all three tag views' visibility, because a recycled row
                    // may still show tags from its previous book. With labels ["a","b"], the first
                    // two views show a and b and the third is hidden. Labels past the third are
                    // not shown.
                    if (ksBooks.get(m).plotlabel.size() == 0) {
                        holder.firstTagViews[m].setVisibility(View.GONE);
                        holder.secondTagViews[m].setVisibility(View.GONE);
                        holder.thirdTagViews[m].setVisibility(View.GONE);
                    } else if (ksBooks.get(m).plotlabel.size() == 1) {
                        holder.firstTagViews[m].setVisibility(View.VISIBLE);
                        holder.secondTagViews[m].setVisibility(View.GONE);
                        holder.thirdTagViews[m].setVisibility(View.GONE);
                        holder.firstTagViews[m].setText(ksBooks.get(m).plotlabel.get(0));
                    } else if (ksBooks.get(m).plotlabel.size() == 2) {
                        holder.firstTagViews[m].setVisibility(View.VISIBLE);
                        holder.secondTagViews[m].setVisibility(View.VISIBLE);
                        holder.thirdTagViews[m].setVisibility(View.GONE);
                        holder.firstTagViews[m].setText(ksBooks.get(m).plotlabel.get(0));
                        holder.secondTagViews[m].setText(ksBooks.get(m).plotlabel.get(1));
                    } else if (ksBooks.get(m).plotlabel.size() >= 3) {
                        holder.firstTagViews[m].setVisibility(View.VISIBLE);
                        holder.secondTagViews[m].setVisibility(View.VISIBLE);
                        holder.thirdTagViews[m].setVisibility(View.VISIBLE);
                        holder.firstTagViews[m].setText(ksBooks.get(m).plotlabel.get(0));
                        holder.secondTagViews[m].setText(ksBooks.get(m).plotlabel.get(1));
                        holder.thirdTagViews[m].setText(ksBooks.get(m).plotlabel.get(2));
                    }
                }

            } else if (showType == 3) {
                // Type 3 reads books 4..6 into slots 4..6. The detail arrays are indexed from
                // 0, hence m-4.
                for (int m = 4; m < 7; m++) {
                    // Unlike type 2, the display slot and the book index are the same here. Only
                    // the detail arrays are shifted.
                    holder.coverViews[m].setImageURI(ksBooks.get(m).cover_url);
                    holder.bookTitleViews[m].setText(ksBooks.get(m).book_title);
                    holder.authorViews[m-4].setText(ksBooks.get(m).author_name);
                    holder.introViews[m-4].setText(ksBooks.get(m).book_intro.replaceAll("\\<.*?>|\\n", ""));
                    // Same visibility rules as the type 2 branch: tag views show as many labels as
                    // the book has, up to three. The rest are hidden.
                    if (ksBooks.get(m).plotlabel.size() == 0) {
                        holder.firstTagViews[m-4].setVisibility(View.GONE);
                        holder.secondTagViews[m-4].setVisibility(View.GONE);
                        holder.thirdTagViews[m-4].setVisibility(View.GONE);
                    } else if (ksBooks.get(m).plotlabel.size() == 1) {
                        holder.firstTagViews[m-4].setVisibility(View.VISIBLE);
                        holder.secondTagViews[m-4].setVisibility(View.GONE);
                        holder.thirdTagViews[m-4].setVisibility(View.GONE);
                        holder.firstTagViews[m-4].setText(ksBooks.get(m).plotlabel.get(0));
                    } else if (ksBooks.get(m).plotlabel.size() == 2) {
                        holder.firstTagViews[m-4].setVisibility(View.VISIBLE);
                        holder.secondTagViews[m-4].setVisibility(View.VISIBLE);
                        holder.thirdTagViews[m-4].setVisibility(View.GONE);
                        holder.firstTagViews[m-4].setText(ksBooks.get(m).plotlabel.get(0));
                        holder.secondTagViews[m-4].setText(ksBooks.get(m).plotlabel.get(1));
                    } else if (ksBooks.get(m).plotlabel.size() >= 3) {
                        holder.firstTagViews[m-4].setVisibility(View.VISIBLE);
                        holder.secondTagViews[m-4].setVisibility(View.VISIBLE);
                        holder.thirdTagViews[m-4].setVisibility(View.VISIBLE);
                        holder.firstTagViews[m-4].setText(ksBooks.get(m).plotlabel.get(0));
                        holder.secondTagViews[m-4].setText(ksBooks.get(m).plotlabel.get(1));
                        holder.thirdTagViews[m-4].setText(ksBooks.get(m).plotlabel.get(2));
                    }
                }

            }

            return convertView;
        } catch (Throwable t ) {
            // Any failure is logged, and the view is returned as far as it got bound. An example
            // is a book list shorter than the layout needs, which makes ksBooks.get throw. If the
            // failure came before inflation, convertView is whatever the list passed in.
            Log.e("CustomSelectionAdapter", t.toString());
        }
        return convertView;
    }

    /**
     * Builds one KSBookBean per element of ids_detail_info, in array order. A missing array makes
     * optJSONArray return null and the length call throw, so the list comes back empty. If one
     * element fails, the books parsed before it are kept and the rest are dropped.
     */
    private List<KSBookBean> parseBooks(JSONObject item) {
        List<KSBookBean> ksBeans = new ArrayList<>();
        try {
            JSONArray idsDetailInfo = item.optJSONArray("ids_detail_info");
            for (int m =0;m<idsDetailInfo.length();m++) {
                ksBeans.add(new KSBookBean(idsDetailInfo.getJSONObject(m)));
            }
        } catch (Throwable t) {
            Log.e("CustomSelectionAdapter", t.toString());
        }
       return ksBeans;
    }

    /**
     * Slot indices 0..3 are the plain cover-and-title books. Slots 4..6 are the detailed books,
     * whose description, author and tags sit in introViews..thirdTagViews at index 0..2.
     */
    class ViewHolder {
        //标题
        RelativeLayout titleBar;
        /**
         * Bound on every getView call. titleBar carries the click that reports the whole row.
         */
        TextView titleView;
        //书籍条目
        RelativeLayout[] bookSlots = new RelativeLayout[7];
        //图片
        SimpleDraweeView[] coverViews = new SimpleDraweeView[7];
        //标题
        TextView[] bookTitleViews = new TextView[7];
        //简介
        TextView[] introViews = new TextView[4];
        /**
         * Author, then first, second and third tag for each detailed slot, indexed like introViews.
         */
        TextView[] authorViews = new TextView[4];
        /**
         * Only indices 0..2 are filled, and only for layouts of type 2 or 3. For other types these
         * arrays stay null.
         */
        TextView[] firstTagViews = new TextView[4];
        TextView[] secondTagViews = new TextView[4];
        TextView[] thirdTagViews = new TextView[4];
    }

    /**
     * Called from the click handlers set in getView: onBookClick with the book parsed for the
     * clicked slot, and onTitleBarClick with the row's JSON object.
     */
    public interface OnItemClickListener {
        void onBookClick(KSBookBean ksBookBean);

        void onTitleBarClick(JSONObject item);
    }
}
