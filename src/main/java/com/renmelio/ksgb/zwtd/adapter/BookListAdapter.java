/*
 * Binds books to RecyclerView rows that show a cover, title, author, intro, up to three plot
 * labels and a charging banner, optionally highlighting search keywords. setKeywords turns a
 * space-separated query into a keyword list that bindHolder applies to the title, author and intro
 * text. Row taps and label taps go to a single BookListListener set with setListener. Each row
 * view uses the adapter as its click listener, and bindHolder stores the row position in the view
 * tag so onClick can find the matching book.
 */
package com.renmelio.ksgb.zwtd.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.utils.KFCommonFuns;

import java.util.LinkedList;
import java.util.List;

public class BookListAdapter extends RecyclerView.Adapter implements View.OnClickListener{

    Context context;
    List<KSBookBean> books = null;
    BookListListener listener;
    /**
     * Never null after either constructor; an empty list turns off highlighting in bindHolder.
     */
    List<String> keywords;

    /**
     * Callback for the two kinds of tap a row supports; without a listener both taps are ignored.
     */
    public interface BookListListener{
        public void onBookClick(KSBookBean book);
        public void onPlotLabelClick(String plotLabel);
    }

    class BookHolder extends RecyclerView.ViewHolder{
        public TextView titleView;
        public SimpleDraweeView coverView;
        public TextView authorView;
        public TextView introView;
        /**
         * Holds exactly three label views, matching the three label slots that bindHolder fills.
         */
        public TextView[] tagViews = new TextView[3];
        public LinearLayout dividerView;
        public ImageView bannerView;

        public BookHolder(View view){
            super(view);
            titleView = (TextView) view.findViewById(R.id.ihb_title_tv);
            coverView = (SimpleDraweeView) view.findViewById(R.id.ihb_cover_iv);
            authorView = (TextView) view.findViewById(R.id.ihb_author_tv);
            introView = (TextView) view.findViewById(R.id.ihb_intro_tv);
            tagViews[0] = (TextView) view.findViewById(R.id.ihb_tag1_tv);
            tagViews[1] = (TextView) view.findViewById(R.id.ihb_tag2_tv);
            tagViews[2] = (TextView) view.findViewById(R.id.ihb_tag3_tv);
            dividerView = (LinearLayout) view.findViewById(R.id.ihb_divide_ll);
            bannerView = (ImageView) view.findViewById(R.id.ihb_banner_iv);
        }
    }

    public BookListAdapter(Context context, List<KSBookBean> books){
        this.context = context;
        this.books = books;
        this.keywords = new LinkedList<String>();
    }

    public BookListAdapter(Context context, List<KSBookBean> books, String keywords){
        this.context = context;
        this.books = books;
        setKeywords(keywords);
    }

    /**
     * Splits on single spaces, so runs of spaces yield empty pieces, and those are dropped; for
     * example "love  city " gives the list [love, city]. The list is rebuilt each time, so a call
     * replaces earlier keywords instead of adding to them.
     */
    public void setKeywords(String keywords){
        //解析关键词
        this.keywords = new LinkedList<String>();
        String[] keys = keywords.split(" ");
        for(int i=0;i<keys.length;++i){
            String tmp = keys[i].trim();
            if(tmp.length() <= 0 || tmp.equals("\n"))
                continue;
            this.keywords.add(keys[i].trim());
        }
    }

    public void setListener(BookListListener listener){
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BookHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public BookHolder createHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(context).inflate(R.layout.item_h_booklist, parent, false);
        BookHolder holder = new BookHolder(view);
        // One listener serves every row; it tells rows apart only through the position tag written
        // at the end of bindHolder.
        view.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onClick(View view) {
        if(listener != null){
            // The tag is the Integer position stored by bindHolder, so this lookup depends on the
            // row having been bound at least once.
            listener.onBookClick(books.get((Integer)view.getTag()));
        }
    }

    public void bindHolder(final BookHolder holder, int position){
        final KSBookBean book = books.get(position);
        SpannableStringBuilder titleStr = new SpannableStringBuilder(book.book_title);
        SpannableStringBuilder authorStr = new SpannableStringBuilder(book.author_name);
        // The regex strips anything from a less-than sign to the next greater-than sign, plus
        // newlines; for example "<p>Hi</p>\nthere" becomes "Hithere".
        SpannableStringBuilder introStr = new SpannableStringBuilder(book.book_intro.replaceAll("\\<.*?>|\\n", ""));
        // With keywords present, the plain strings are replaced by spanned versions from
        // KFCommonFuns.getKeyString, built from the text and the keyword list.
        if(this.keywords.size() > 0){
            titleStr = KFCommonFuns.getKeyString(titleStr.toString(), keywords);
            authorStr = KFCommonFuns.getKeyString(authorStr.toString(), keywords);
            introStr = KFCommonFuns.getKeyString(introStr.toString(), keywords);
        }

        holder.titleView.setText(titleStr);
        // An empty URL shows the bundled nopic drawable; otherwise Fresco loads the cover and
        // keeps the last image shown if the load fails.
        if(!book.cover_url.equals("")){
            Uri uri = Uri.parse(book.cover_url);
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri)
                    .setRetainImageOnFailure(true)
                    .setAutoPlayAnimations(true)
                    .build();
            holder.coverView.setController(controller);
        }
        else{
            holder.coverView.setImageResource(R.drawable.nopic);
        }
        holder.authorView.setText(authorStr);
        holder.introView.setText(introStr);
        // The divider is hidden only under the last row; it is set both ways because recycled
        // holders carry the previous row's state.
        if(position == books.size() - 1){
            holder.dividerView.setVisibility(View.GONE);
        }
        else{
            holder.dividerView.setVisibility(View.VISIBLE);
        }

        //标签处理
        for(int i=0;i<3;++i){
            // Books with fewer than three labels hide the spare slots; for example two labels show
            // slots 0 and 1 and hide slot 2.
            if(book.plotlabel.size() > i){
                holder.tagViews[i].setVisibility(View.VISIBLE);
                holder.tagViews[i].setText(book.plotlabel.get(i));
            }
            else{
                holder.tagViews[i].setVisibility(View.GONE);
            }

            final int tmpIndex = i;
            holder.tagViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The visibility check keeps a hidden slot from reporting a label that this
                    // book does not have.
                    if(listener != null && holder.tagViews[tmpIndex].getVisibility() == View.VISIBLE){
                        listener.onPlotLabelClick(book.plotlabel.get(tmpIndex));
                    }
                }
            });
        }

        //横幅标识
        if(book.charging_rules.equals("1")){
            holder.bannerView.setVisibility(View.GONE);
        }
        else if(book.charging_rules.equals("2")){
            holder.bannerView.setVisibility(View.VISIBLE);
            holder.bannerView.setImageResource(R.drawable.banner_vip);
        }
        else if(book.charging_rules.equals("3")){
            holder.bannerView.setVisibility(View.VISIBLE);
            holder.bannerView.setImageResource(R.drawable.banner_cheap);
        }
        else if(book.charging_rules.equals("4")){
            holder.bannerView.setVisibility(View.VISIBLE);
            holder.bannerView.setImageResource(R.drawable.banner_free);
        }

        // Written last so onClick can map a tap back to this position.
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        if(books == null)
            return 0;

        return books.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
