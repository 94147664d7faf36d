/*
 * Draws a grid that measures to its full content height, then paints light grey horizontal
 * separators over its cells. The column count comes from the first child's width, and each cell's
 * position in its row decides which lines it gets.
 */
package com.renmelio.ksgb.zwtd.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.renmelio.ksgb.zwtd.KSApplication;
import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.utils.KFCommonFuns;

/**
 * 描述：自定义网格显示
 */
public class LineGridView extends KSGridView
{
	/**
	 * 最后滚动的Y坐标
	 */
	int lastScrollY = 0;

	public LineGridView ( Context context )
	{
		super ( context );
	}

	public LineGridView ( Context context , AttributeSet attrs )
	{
		super ( context , attrs );
	}

	public LineGridView ( Context context , AttributeSet attrs , int defStyleAttr )
	{
		super ( context , attrs , defStyleAttr );
	}

	// 以最大高度测量，使网格完整展开
	@Override
	public void onMeasure ( int widthMeasureSpec , int heightMeasureSpec )
	{
		lastScrollY = this.getScrollY ( );
		// Measure specs keep the mode in the top two bits, so the size is shifted right by two to
		// fit; AT_MOST with that bound lets the grid report its whole content height.
		int expandSpec = MeasureSpec.makeMeasureSpec ( Integer.MAX_VALUE >> 2 , MeasureSpec.AT_MOST );
		super.onMeasure ( widthMeasureSpec , expandSpec );
	}

	// 尺寸改变
	@Override
	protected void onSizeChanged ( int w , int h , int oldw , int oldh )
	{
		super.onSizeChanged ( w , h , oldw , oldh );
	}

	@Override
	protected void dispatchDraw ( Canvas canvas )
	{
		super.dispatchDraw ( canvas );
		final View firstChild = getChildAt ( 0 );
		if ( firstChild == null )
		{
			return;
		}
		// Assumes equal cell widths, e.g. a 300 px view over 100 px cells gives 3 columns.
		int columnCount = getWidth ( ) / firstChild.getWidth ( );
		int childCount = this.getChildCount ( );
		Paint lPaint = new Paint ( );
		lPaint.setStyle ( Paint.Style.STROKE );
		lPaint.setColor ( getContext ( ).getResources ( ).getColor ( R.color.lightgray ) );
		int inset = KFCommonFuns.dip2px ( KSApplication.getInstance ( ) , 10 );
		int bottomOffset = KFCommonFuns.dip2px ( KSApplication.getInstance ( ) , 1 );
		// i is raised before the tests, so it is the 1-based position: with 3 columns, positions
		// 3, 6, 9 get lines cut short on the right and 1, 4, 7 on the left, and with 8 cells the
		// middle cell at 8 gets only a top line since 8 > 8 - 8 % 3.
		for ( int i = 0 ; i < childCount ; )
		{
			View child = getChildAt ( i );
			i++;
			if ( i % columnCount == 0 )
			{
				canvas.drawLine ( child.getLeft ( ) , child.getTop ( ) , child.getRight ( ) - inset , child.getTop ( ) , lPaint );
				canvas.drawLine ( child.getLeft ( ) , child.getBottom ( ) , child.getRight ( ) - inset , child.getBottom ( ) , lPaint );
			} else if ( i % columnCount == 1 )
			{
				canvas.drawLine ( child.getLeft ( ) + inset , child.getTop ( ) , child.getRight ( ) , child.getTop ( ) , lPaint );
				canvas.drawLine ( child.getLeft ( ) + inset , child.getBottom ( ) , child.getRight ( ) , child.getBottom ( ) , lPaint );
			} else if ( i > childCount - ( childCount % columnCount ) )
			{
				canvas.drawLine ( child.getLeft ( ) , child.getTop ( ) , child.getRight ( ) , child.getTop ( ) , lPaint );
			} else
			{
				canvas.drawLine ( child.getLeft ( ) , child.getBottom ( ) , child.getRight ( ) , child.getBottom ( ) , lPaint );
				canvas.drawLine ( child.getLeft ( ) , child.getTop ( ) , child.getRight ( ) , child.getTop ( ) , lPaint );
			}
		}
		canvas.drawLine ( inset , getHeight ( ) - bottomOffset , getWidth ( ) - inset , getHeight ( ) - bottomOffset , lPaint );
	}
}
