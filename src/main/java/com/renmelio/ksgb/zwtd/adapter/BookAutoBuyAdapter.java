/*
 * Lists books, each with a switch for automatic chapter purchase. A switch reads and writes a
 * boolean setting keyed "SETTING_AUTO_BUY_CHAPTER_" plus the book id, so toggling it saves the
 * choice at once with no separate save step. Rows are recycled through a ViewHolder kept in each
 * view's tag.
 */
package com.renmelio.ksgb.zwtd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;

import java.util.List;

public class BookAutoBuyAdapter extends BaseAdapter
{

    private Context context;

    /**
     * May be null. getCount then returns 0 and getItem returns null.
     */
    private List<KSBookBean> books;

    LayoutInflater inflater;

    public BookAutoBuyAdapter(Context context, List<KSBookBean> books )
    {
        this.context = context;
        this.books = books;
        inflater = LayoutInflater.from( context );
    }

    @Override
    public int getCount()
    {
        if ( books == null )
        {
            return 0;
        }
        return books.size();
    }

    @Override
    public Object getItem( int position )
    {
        if ( books == null )
        {
            return null;
        }
        return books.get( position );
    }

    @Override
    public long getItemId( int position )
    {
        return position;
    }


    private class ViewHolder
    {
        public TextView title;
        public Switch switchView;
    }

    @Override
    public View getView( final int position, View convertView, ViewGroup parent )
    {
        // Declared final so the switch listener created below can read it.
        final ViewHolder finalHolder;
        if ( convertView == null )
        {
            convertView = inflater.inflate( R.layout.item_auto_buy, parent, false );
            finalHolder = new ViewHolder();
            finalHolder.title = convertView.findViewById( R.id.iab_title );
            finalHolder.switchView = convertView.findViewById( R.id.iab_switch );
            convertView.setTag( finalHolder );
        }
        else
        {
            finalHolder = (ViewHolder) convertView.getTag();
        }
        finalHolder.title.setText( books.get( position ).book_title );

        // The old listener is cleared before setChecked, because a recycled row still carries the
        // listener of the book it showed before. Without this, restoring the state would write
        // this book's value under the previous book's key.
        boolean isAutoBuy = SettingUtil.getBoolean( "SETTING_AUTO_BUY_CHAPTER_" + books.get( position ).book_id );
        finalHolder.switchView.setOnCheckedChangeListener( null );
        finalHolder.switchView.setChecked( isAutoBuy );

        finalHolder.switchView.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged( CompoundButton compoundButton, boolean isChecked )
            {
                // Stores the new switch state under the key of the book at this row's position.
                SettingUtil
                        .setBoolean( "SETTING_AUTO_BUY_CHAPTER_" + books.get( position ).book_id, finalHolder.switchView.isChecked() );
            }
        } );
        return convertView;
    }
}
