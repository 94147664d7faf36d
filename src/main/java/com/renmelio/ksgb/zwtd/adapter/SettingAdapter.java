/*
 * Builds the personal menu as a list with two view types: separator rows at positions 0, 4 and 7,
 * and item rows with a title, an icon and a divider line. getItemViewType and getView test the
 * same positions, so the ListView recycles a row only into a row of the same kind and the holder
 * cast stays valid. Item rows form three groups: recharge, records and VIP; bind code and invite
 * gift; settings, feedback and local import.
 */
package com.renmelio.ksgb.zwtd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;

/**
 * Fixed eleven-row settings list. The rows carry no data object, so getItem returns null.
 */
public class SettingAdapter extends BaseAdapter
{

    Context context;
    LayoutInflater inflater;

    public SettingAdapter( Context context )
    {
        this.context = context;
        inflater = LayoutInflater.from( context );
    }

    @Override
    public int getCount()
    {
        // Must match the cases in getView. Position 10 is the last row.
        return 11;
    }

    @Override
    public Object getItem( int position )
    {
        return null;
    }

    @Override
    public long getItemId( int position )
    {
        return position;
    }

    @Override
    public int getItemViewType( int position )
    {
        // Separators are type 0 and items are type 1. Every type must stay below the 2 returned by
        // getViewTypeCount.
        if ( position == 0 || position == 4 || position == 7 )
        {
            return 0;
        }
        return 1;
    }

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    private class ViewHolder
    {
        public TextView title;
        public ImageView icon;
        public FrameLayout lineLayout;
    }

    @Override
    public View getView( final int position, View convertView, ViewGroup parent )
    {
        // Stays null for separator rows. A recycled separator has no tag, so getTag also gives
        // null for it.
        ViewHolder holder = null;
        if ( convertView == null )
        {
            // positions 0, 4 and 7 are separator rows without a holder
            if ( position == 0 || position == 4 || position == 7 )
            {
                convertView = inflater.inflate( R.layout.it_setting_sperator, parent, false );
            }
            else
            {
                convertView = inflater.inflate( R.layout.it_setting, parent, false );
                holder = new ViewHolder();
                holder.title = convertView.findViewById( R.id.is_title );
                holder.icon = convertView.findViewById( R.id.is_iv );
                holder.lineLayout = convertView.findViewById( R.id.is_line_fl );
                convertView.setTag( holder );
            }
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        // The divider is hidden on every item row and turned on only for rows 1, 2, 5 and 8. This
        // stops a recycled row from keeping an earlier row's divider.
        if ( holder != null )
        {
            holder.lineLayout.setVisibility( View.GONE );
        }
        // Only item positions have cases. Separator positions match none and return the view
        // unchanged.
        switch ( position )
        {
            case 1:
                holder.title.setText( context.getString( R.string.recharge ) );
                holder.icon.setImageResource( R.drawable.setting_recharge );
                holder.lineLayout.setVisibility( View.VISIBLE );
                break;
            case 2:
                holder.title.setText( context.getString( R.string.record_recharge ) );
                holder.icon.setImageResource( R.drawable.setting_record_buy );
                holder.lineLayout.setVisibility( View.VISIBLE );
                break;
            case 3:

                holder.title.setText( context.getString( R.string.mine_vip ) );
                holder.icon.setImageResource( R.drawable.setting_vip );
                break;
            case 5:

                holder.title.setText( context.getString( R.string.bind_code ) );
                holder.icon.setImageResource( R.drawable.setting_gift );
                holder.lineLayout.setVisibility( View.VISIBLE );

                break;
            case 6:
                holder.title.setText( context.getString( R.string.invite_gift ) );
                holder.icon.setImageResource( R.drawable.setting_invite );
                break;

            case 8:
                holder.title.setText( context.getString( R.string.setting ) );
                holder.icon.setImageResource( R.drawable.setting_setting );
                holder.lineLayout.setVisibility( View.VISIBLE );
                break;
            case 9:
                holder.title.setText( context.getString( R.string.feedback ) );
                holder.icon.setImageResource( R.drawable.setting_feedback );

                break;
            case 10:

                holder.title.setText( context.getString( R.string.import_local_noval ) );
                holder.icon.setImageResource( R.drawable.setting_import_noval );
                break;
        }
        return convertView;
    }
}
