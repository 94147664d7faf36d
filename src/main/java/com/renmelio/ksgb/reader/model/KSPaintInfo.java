package com.renmelio.ksgb.reader.model;

import com.renmelio.ksgb.zwtd.epd.EpdDisplay;

import java.io.Serializable;

/**
 * Colors and text size used to draw reader pages.
 */

public class KSPaintInfo implements Serializable {
    /**
     * Values are ARGB ints; the defaults below have alpha 0xFF, so they are fully opaque.
     */
    private int bgColor;
    private int textColor;
    public int typeIndex;
    public int textSize;

    public KSPaintInfo(){
        bgColor = 0xFFE7DCBE;
        textColor = 0xFF333333;
        textSize = 70;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    // Falls back to plain white when the display type check fails
    public int getBgColor() {
        // refreshDisplayType(false) is called on every read, so each color lookup goes through the
        // display check again.
        if(!EpdDisplay.getInstance().refreshDisplayType(false)){
            return 0xFFFFFFFF;
        }
        return bgColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    // Falls back to plain black when the display type check fails
    public int getTextColor() {
        if(!EpdDisplay.getInstance().refreshDisplayType(false)){
            return 0xFF000000;
        }
        return textColor;
    }

}
