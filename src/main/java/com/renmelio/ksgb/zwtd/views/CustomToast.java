/*
 * Builds a toast whose content is a view inflated from the toast_ok layout showing the given text,
 * and shows it centred on screen. Instances come only from makeText, which passes its arguments
 * straight to the private constructor.
 */
package com.renmelio.ksgb.zwtd.views;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.renmelio.ksgb.zwtd.R;

public class CustomToast
{
    private Toast toast;

    private CustomToast ( Context context , CharSequence text , int duration )
    {
        // Inflated with no parent, so the layout's root size parameters are not applied.
        View v = LayoutInflater.from ( context ).inflate ( R.layout.toast_ok , null );
        TextView to_tv = (TextView) v.findViewById ( R.id.to_tv );
        to_tv.setText ( text );
        toast = new Toast ( context );
        toast.setDuration ( duration );
        toast.setView ( v );
    }

    public static CustomToast makeText( Context context , CharSequence text , int duration )
    {
        return new CustomToast ( context , text , duration );
    }

    public void show ( )
    {
        if ( toast != null )
        {
            toast.setGravity ( Gravity.CENTER , 0 , 0 );
            toast.show ( );
        }
    }
}
