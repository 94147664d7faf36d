/*
 * Shows book category tags in a grid, each cell with the tag name and an icon. The icon is chosen
 * by exact comparison of the name with a fixed set of thirteen category names: six map to tag_boy
 * images and seven to tag_girl images. Any other name gets a default image. setTags swaps the list
 * and tells the grid to redraw, and row views are recycled through a ViewHolder stored in the
 * view's tag.
 */
package com.renmelio.ksgb.zwtd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.reader.model.BookTag;

import java.util.List;

public class TagGridAdapter extends BaseAdapter
{

    Context context;
    LayoutInflater inflater;

    /**
     * Null is allowed: getCount returns 0 and getItem returns null.
     */
    List<BookTag> tags = null;

    public TagGridAdapter( Context context, List< BookTag > tags )
    {
        this.context = context;
        this.tags = tags;
        inflater = LayoutInflater.from( context );
    }

    /**
     * notifyDataSetChanged makes the grid query the count and views again for the new list.
     */
    public void setTags( List< BookTag > tags )
    {
        this.tags = tags;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        if ( tags == null )
        {
            return 0;
        }
        return tags.size();
    }

    @Override
    public Object getItem( int position )
    {
        if ( tags == null )
        {
            return null;
        }
        return tags.get( position );
    }

    @Override
    public long getItemId( int position )
    {
        return position;
    }


    private class ViewHolder
    {
        public TextView title;
        public ImageView icon;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        ViewHolder holder;
        if ( convertView == null )
        {
            convertView = inflater.inflate( R.layout.item_grid_tag, parent, false );
            holder = new ViewHolder();
            holder.title = convertView.findViewById( R.id.igt_tv );
            holder.icon = convertView.findViewById( R.id.igt_iv );
            convertView.setTag( holder );
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        // getView assumes a non-null list here, which holds when getCount is above zero. tag.name
        // must be non-null, because equals is called on it.
        BookTag tag = tags.get( position );
        holder.title.setText( tag.name );

        // Matching uses plain string equality, so any difference, such as extra spaces, falls
        // through to the default icon.
        if ( tag.name.equals( "玄幻奇幻" ) )
        {
            holder.icon.setImageResource( R.drawable.tag_boy_1 );
        }
        else if ( tag.name.equals( "武侠仙侠" ) )
        {
            holder.icon.setImageResource( R.drawable.tag_boy_2 );
        }
        else if ( tag.name.equals( "都市言情" ) )
        {
            holder.icon.setImageResource( R.drawable.tag_boy_3 );
        }
        else if ( tag.name.equals( "历史军事" ) )
        {
            holder.icon.setImageResource( R.drawable.tag_boy_4 );
        }
        else if ( tag.name.equals( "网游竞技" ) )
        {
            holder.icon.setImageResource( R.drawable.tag_boy_5 );
        }
        else if ( tag.name.equals( "科幻灵异" ) )
        {
            holder.icon.setImageResource( R.drawable.tag_boy_6 );
        }
        else if ( tag.name.equals( "现代言情" ) )
        {
            holder.icon.setImageResource( R.drawable.tag_girl_1 );
        }
        else if ( tag.name.equals( "校园文学" ) )
        {
            holder.icon.setImageResource( R.drawable.tag_girl_2 );
        }
        else if ( tag.name.equals( "古代言情" ) )
        {
            holder.icon.setImageResource( R.drawable.tag_girl_3 );
        }
        else if ( tag.name.equals( "仙幻奇缘" ) )
        {
            holder.icon.setImageResource( R.drawable.tag_girl_4 );
        }
        else if ( tag.name.equals( "历史时空" ) )
        {
            holder.icon.setImageResource( R.drawable.tag_girl_5 );
        }
        else if ( tag.name.equals( "网游灵异" ) )
        {
            holder.icon.setImageResource( R.drawable.tag_girl_6 );
        }
        else if ( tag.name.equals( "耽美同人" ) )
        {
            holder.icon.setImageResource( R.drawable.tag_girl_7 );
        }
        else
        {
            // Setting the default also replaces an icon left on a recycled cell by an earlier tag.
            holder.icon.setImageResource( R.drawable.holder_default );

        }

        return convertView;
    }
}
