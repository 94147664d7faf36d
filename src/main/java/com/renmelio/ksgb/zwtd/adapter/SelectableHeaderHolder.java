/*
 * Draws a header node in a chapter tree view for one range of chapters. Its checkbox selects or
 * clears every child node at once and then notifies an optional listener. In finish mode the
 * checkbox is hidden and a finished label is shown instead. toggle swaps the arrow icon when the
 * node expands or collapses. toggleSelectionMode re-syncs the checkbox with the node's selected
 * flag.
 */
package com.renmelio.ksgb.zwtd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.R;
import com.unnamed.b.atv.model.TreeNode;

import java.util.Iterator;

public class SelectableHeaderHolder extends TreeNode.BaseNodeViewHolder<SelectableHeaderHolder.ChapterRange>
{
    private TextView titleView;
    private CheckBox checkBox;
    private ImageView arrowView;
    private TextView finishedView;
    private SelectableHeaderHolder.SelectionListener listener;
    /**
     * Read only inside createNodeView, so it must be set before the tree builds the node's view.
     */
    private boolean finishMode = false;

    public SelectableHeaderHolder( Context context )
    {
        super( context );
    }

    public void setListener( SelectableHeaderHolder.SelectionListener listener )
    {
        this.listener = listener;
    }

    public void setFinishMode( boolean isFinishMode )
    {
        finishMode = isFinishMode;
    }

    public View createNodeView( final TreeNode node, SelectableHeaderHolder.ChapterRange value )
    {
        final View view = LayoutInflater.from( context ).inflate( R.layout.holder_selectable_header, null, false );
        titleView = view.findViewById( R.id.hsh_tv );
        arrowView = view.findViewById( R.id.hsh_iv );
        // start is shown plus one and end is shown as is, so ChapterRange(0, 50) reads as chapters
        // 1 to 50.
        titleView.setText( "第" + ( value.start + 1 ) + "章 - " + "第" + value.end + "章" );
        checkBox = view.findViewById( R.id.hsh_ck );
        finishedView = view.findViewById( R.id.hsh_isfinish_tv );
        checkBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged( CompoundButton compoundButton, boolean isChecked )
            {
                // propagate the header's selection to all of its child nodes
                node.setSelected( isChecked );
                Iterator<TreeNode> iterator = node.getChildren().iterator();
                while ( iterator.hasNext() )
                {
                    TreeNode n = iterator.next();
                    // Each child is set to the same state as the header.
                    getTreeView().selectNode( n, isChecked );
                }
                if ( listener != null )
                {
                    listener.onSelectionChanged();
                }
            }
        } );
        // The listener is attached before this call, so for a node that is already selected this
        // fires it: the children are re-selected and the listener is called during view creation.
        checkBox.setChecked( node.isSelected() );
        if ( finishMode )
        {
            finishedView.setVisibility( View.VISIBLE );
            checkBox.setVisibility( View.GONE );
        }
        else
        {
            finishedView.setVisibility( View.GONE );
            checkBox.setVisibility( View.VISIBLE );

        }
        return view;
    }


    @Override
    public void toggle( boolean expanded )
    {
        if ( expanded )
        {
            arrowView.setImageResource( R.drawable.words_more );
        }
        else
        {
            arrowView.setImageResource( R.drawable.icon_right );
        }
    }

    @Override
    public void toggleSelectionMode( boolean selected )
    {
        // Ignores the argument and uses the node's own selected flag. If the flag differs from the
        // checkbox, the checkbox listener then runs and updates the children.
        checkBox.setChecked( mNode.isSelected() );
    }

    /**
     * Header value for one span of chapters, where start is offset by one when displayed and end
     * is not.
     */
    public static class ChapterRange
    {
        public int start;
        public int end;

        public ChapterRange( int start, int end )
        {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Called after every header checkbox change, once the children have been updated.
     */
    public interface SelectionListener
    {
        public void onSelectionChanged();
    }

}
