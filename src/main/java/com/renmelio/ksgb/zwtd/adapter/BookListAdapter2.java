/*
 * Feeds a RecyclerView with a rank-type bar in row 0 followed by one row per book, so adapter
 * position p shows books.get(p - 1) and the item count is books.size() + 1. Book rows highlight
 * search keywords through KFCommonFuns.getKeyString. Each book row also shows a read count or an
 * update time depending on rankType, and a pricing banner. A tap on a book row reaches onClick
 * through the row's tag, which onBindViewHolder sets to the book index. Taps on the bar's two
 * buttons change rankType, restyle the bar and notify the BookListListener, and each callback is
 * skipped while the listener is null.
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
import com.renmelio.ksgb.zwtd.enums.BookListShowType;
import com.renmelio.ksgb.zwtd.enums.BookRankListType;
import com.renmelio.ksgb.zwtd.utils.KFCommonFuns;

import java.util.LinkedList;
import java.util.List;

public class BookListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    /**
     * Public and read while binding; ST_VIP hides every pricing banner.
     */
    public BookListShowType showType;

    /**
     * Callbacks for the list's owner: onBookClick receives the bean of the tapped row, and
     * onRankTypeClick receives the newly chosen rank type.
     */
    public interface BookListListener {

        void onBookClick(KSBookBean bookBean);

        void onRankTypeClick(BookRankListType rankType);
    }

    /**
     * Looks up every book-row view once when the holder is created, so binding only sets content.
     */
    class BookHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView coverView;
        public TextView authorView;
        public TextView titleView;
        public TextView introView;
        /**
         * Three tag slots; binding hides the first two and uses only the third.
         */
        public TextView[] tagViews = new TextView[3];
        public LinearLayout dividerLayout;
        public ImageView bannerView;

        public BookHolder(View view) {
            super(view);

            titleView = (TextView) view.findViewById(R.id.ihb_title_tv);
            coverView = (SimpleDraweeView) view.findViewById(R.id.ihb_cover_iv);
            authorView = (TextView) view.findViewById(R.id.ihb_author_tv);
            introView = (TextView) view.findViewById(R.id.ihb_intro_tv);
            tagViews[0] = (TextView) view.findViewById(R.id.ihb_tag1_tv);
            tagViews[1] = (TextView) view.findViewById(R.id.ihb_tag2_tv);
            tagViews[2] = (TextView) view.findViewById(R.id.ihb_tag3_tv);
            dividerLayout = (LinearLayout) view.findViewById(R.id.ihb_divide_ll);
            bannerView = (ImageView) view.findViewById(R.id.ihb_banner_iv);
        }
    }

    /**
     * Holds the two rank buttons; their click listeners are attached during each bind, not here.
     */
    class RankBarHolder extends RecyclerView.ViewHolder {
        TextView hotButton;
        TextView newButton;

        public RankBarHolder(View view) {
            super(view);
            hotButton = (TextView) view.findViewById(R.id.irtb_hot_bt);
            newButton = (TextView) view.findViewById(R.id.irtb_new_bt);
        }
    }

    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder; they only
     * need to differ from each other.
     */
    int rankBarType = 899;
    int bookType = 900;
    BookListListener listener;
    List<KSBookBean> books = null;
    Context context;
    List<String> keywords;
    String sortOrder = "total_click_num DESC";

    /**
     * Current rank mode, shared by the bar's highlight and the third tag of every book row; it
     * starts as Hot_Click.
     */
    BookRankListType rankType;


    /**
     * Starts with an empty keyword list, so nothing is highlighted.
     */
    public BookListAdapter2(Context context, List<KSBookBean> books) {
        this.context = context;
        this.books = books;
        keywords = new LinkedList<String>();
        rankType = BookRankListType.Hot_Click;
    }

    public BookListAdapter2(Context context, List<KSBookBean> books, String keywordStr) {
        this.context = context;
        this.books = books;
        setKeywords(keywordStr);
        rankType = BookRankListType.Hot_Click;
    }

    /**
     * Rebuilds the list rather than appending to it. The string is split on single spaces, so "a
     * b" yields a, an empty piece and b, and dropping blank pieces leaves [a, b]. A null string
     * throws on split.
     */
    public void setKeywords(String keywordStr) {
        keywords = new LinkedList<String>();
        String[] pieces = keywordStr.split(" ");
        for (int i = 0; i < pieces.length; i++) {
            String piece = pieces[i].trim();
            if (piece.length() > 0 && !piece.equals("\n")) {
                keywords.add(pieces[i].trim());
            }
        }
    }

    // position 0 holds the rank type bar
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return rankBarType;
        } else {
            return bookType;
        }
    }

    /**
     * Can be set or replaced at any time; each click reads the field when it happens.
     */
    public void setListener(BookListListener listener) {
        this.listener = listener;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only book rows get the adapter as their click listener; the rank bar's buttons get
        // theirs during binding. Any other view type returns null.
        if (viewType == bookType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_h_booklist, parent, false);
            BookHolder holder = new BookHolder(view);
            view.setOnClickListener(this);
            return holder;
        } else if (viewType == rankBarType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_rank_type_bar, parent, false);
            return new RankBarHolder(view);
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // The tag is the zero-based book index set in onBindViewHolder, not the adapter
            // position, so it indexes books directly.
            int selectedId = (int) v.getTag();
            listener.onBookClick(books.get(selectedId));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof BookHolder) {
            BookHolder bookHolder = (BookHolder) holder;
            // Position 0 is the rank bar, so adapter position 1 maps to books index 0.
            KSBookBean bookBean = books.get(position - 1);
            SpannableStringBuilder bookName = new SpannableStringBuilder(bookBean.book_title);
            SpannableStringBuilder authorName = new SpannableStringBuilder(bookBean.author_name);
            // The non-greedy pattern removes each <...> tag separately and every newline, so
            // "<p>Hi\nthere</p>" becomes "Hithere".
            SpannableStringBuilder intro = new SpannableStringBuilder(bookBean.book_intro.replaceAll("\\<.*?>|\\n", ""));

            // Highlighting runs only when keywords exist; the spans returned by getKeyString
            // replace the plain builders.
            if (keywords.size() > 0) {
                bookName = KFCommonFuns.getKeyString(bookName.toString(), keywords);
                authorName = KFCommonFuns.getKeyString(authorName.toString(), keywords
                );
                intro = KFCommonFuns.getKeyString(intro.toString(), keywords);
            }
            bookHolder.titleView.setText(bookName);
            // An empty URL shows the local placeholder instead of starting a Fresco request;
            // setRetainImageOnFailure keeps the previous image shown if a load fails.
            if (!bookBean.cover_url.equals("")) {
                Uri uri = Uri.parse(bookBean.cover_url);
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setUri(uri)
                        .setRetainImageOnFailure(true)
                        .setAutoPlayAnimations(true)
                        .build();
                bookHolder.coverView.setController(controller);
            } else {
                bookHolder.coverView.setImageResource(R.drawable.nopic);
            }
            bookHolder.authorView.setText(authorName);
            bookHolder.introView.setText(intro);
            // These visibilities are set on every bind because a holder is recycled between books.
            bookHolder.dividerLayout.setVisibility(View.GONE);
            bookHolder.tagViews[0].setVisibility(View.GONE);
            bookHolder.tagViews[1].setVisibility(View.GONE);
            bookHolder.tagViews[2].setVisibility(View.VISIBLE);
            // The third tag follows the current rankType: the read count for Hot_Click, the last
            // chapter time for New_Update.
            if (rankType == BookRankListType.Hot_Click) {
                bookHolder.tagViews[2].setText(KFCommonFuns.getReadCountStr(bookBean.read_num));
            } else if (rankType == BookRankListType.New_Update) {
                bookHolder.tagViews[2].setText(KFCommonFuns.getUpdateTime(bookBean.last_chapter_time));
            }
            // Rule "1" and the VIP show type both hide the banner; rules "2", "3" and "4" pick the
            // vip, cheap and free banners in turn.
            if (bookBean.charging_rules.equals("1") || this.showType == BookListShowType.ST_VIP) {
                bookHolder.bannerView.setVisibility(View.GONE);
            } else {
                if (bookBean.charging_rules.equals("2")) {
                    // vip
                    bookHolder.bannerView.setVisibility(View.VISIBLE);
                    bookHolder.bannerView.setImageResource(R.drawable.banner_vip);
                } else if (bookBean.charging_rules.equals("3")) {
                    // 特惠
                    bookHolder.bannerView.setVisibility(View.VISIBLE);
                    bookHolder.bannerView.setImageResource(R.drawable.banner_cheap);
                } else if (bookBean.charging_rules.equals("4")) {
                    // 限免
                    bookHolder.bannerView.setVisibility(View.VISIBLE);
                    bookHolder.bannerView.setImageResource(R.drawable.banner_free);
                }
            }

            // Stored for onClick, which turns it back into the tapped book.
            bookHolder.itemView.setTag(position - 1);
        } else if (holder instanceof RankBarHolder) {
            final RankBarHolder rankHolder = (RankBarHolder) holder;
            // Styling and listeners are reapplied on every bind. Each click first writes the
            // shared rankType field, then restyles the bar, then tells the listener.
            updateRankButtons(rankType, rankHolder);
            rankHolder.hotButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rankType = BookRankListType.Hot_Click;
                    updateRankButtons(rankType, rankHolder);
                    if (listener != null) {
                        listener.onRankTypeClick(rankType);
                    }
                }
            });
            rankHolder.newButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rankType = BookRankListType.New_Update;
                    updateRankButtons(rankType, rankHolder);
                    if (listener != null) {
                        listener.onRankTypeClick(rankType);
                    }
                }
            });
        }
    }

    /**
     * Styles the bar from the rankType field. The active side gets its rounded background and ends
     * disabled, so it cannot be tapped again, while the other side gets the plain main background
     * and stays enabled.
     */
    void updateRankButtons(BookRankListType rankType, RankBarHolder rankHolder) {
        if (this.rankType == BookRankListType.Hot_Click) {
            rankHolder.hotButton.setEnabled(true);
            rankHolder.hotButton.setBackgroundResource(R.drawable.bt_bg_rank_type_left);
            rankHolder.hotButton.setEnabled(false);
            rankHolder.newButton.setEnabled(true);
            rankHolder.newButton.setBackgroundResource(R.color.main_bg);
            rankHolder.newButton.setEnabled(true);
        } else if (this.rankType == BookRankListType.New_Update) {
            rankHolder.hotButton.setEnabled(true);
            rankHolder.hotButton.setBackgroundResource(R.color.main_bg);
            rankHolder.hotButton.setEnabled(true);
            rankHolder.newButton.setEnabled(true);
            rankHolder.newButton.setBackgroundResource(R.drawable.bt_bg_rank_type_right);
            rankHolder.newButton.setEnabled(false);
        }
    }

    @Override
    public int getItemCount() {
        // A null list means no rows at all, not even the rank bar.
        if (this.books != null) {
            return this.books.size() + 1;
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
