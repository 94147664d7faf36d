/*
 * Adapter for search suggestions that highlights the typed words in each book title. setKeywords
 * splits the query into words, and setBooks swaps the book list and refreshes, so the words must
 * be set before or together with the books. Each row's text comes from KFCommonFuns.getKeyString,
 * applied to the title and the current keyword list.
 */
package com.renmelio.ksgb.zwtd.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.utils.KFCommonFuns;

import java.util.LinkedList;
import java.util.List;

public class SuggestAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    List<String> keywords;

    private List<KSBookBean> books;

    public SuggestAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        keywords = new LinkedList<>();
    }

    /**
     * Splits on single spaces and keeps only non-empty trimmed pieces. For "  red sea", the split
     * yields "", "", "red", "sea", and the list becomes [red, sea]. The argument must not be null,
     * and no refresh is triggered here.
     */
    public void setKeywords(String keyword){
        keywords = new LinkedList<>();
        String[] keywordsSource = keyword.split(" ");
        for (int i = 0; i < keywordsSource.length; i++) {
            String subString = keywordsSource[i].trim();
            if (subString.length() > 0 && !subString.equals("\n")){
                keywords.add(keywordsSource[i].trim());
            }
        }
    }

    public void setBooks(List<KSBookBean> list) {
        books = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return books == null ? 0 : books.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns null for a position past the end instead of throwing.
        return books == null ? null : (i >= books.size()) ? null : books.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        SearchSuggestViewHolder viewHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_search_suggest, viewGroup, false);
            viewHolder = new SearchSuggestViewHolder();
            viewHolder.titleText = (TextView) view.findViewById(R.id.iss_tv);
            view.setTag(viewHolder);
        } else {
            viewHolder = (SearchSuggestViewHolder) view.getTag();
        }

        // Keywords changed since the last refresh appear only once getView runs again for the row.
        SpannableStringBuilder stringBuilder = KFCommonFuns.getKeyString(books.get(i).book_title,keywords);
        viewHolder.titleText.setText(stringBuilder);
        return view;
    }

    private class SearchSuggestViewHolder {
        public TextView titleText;
    }
}
