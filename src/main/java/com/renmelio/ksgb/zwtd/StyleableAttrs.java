package com.renmelio.ksgb.zwtd;

/**
 * The attribute arrays that the custom views read by index (res/values/attrs.xml).
 */
public final class StyleableAttrs {
    public static final class Styleable {
        public static final int[] KSSwitchView = R.styleable.KSSwitchView;
        public static final int[] SuperShapeView = R.styleable.SuperShapeView;
    }
}
