package com.renmelio.ksgb.zwtd.utils.bookpage;

/**
 * The reading themes, in the order of the theme index 0..3: page background and text colour.
 */
public enum ReadTheme {
    AMBER(0xFFF5EFDB, 0xFF333333),
    DEFAULT(0xFFF0F0F0, 0xFF333333),
    GREEN(0xFFE2F7FE, 0xFF333333),
    NIGHT(0xFF1D1D1F, 0xFF8C8C8C);

    private final int pageBackground;
    private final int textColor;

    ReadTheme(int pageBackground, int textColor) {
        this.pageBackground = pageBackground;
        this.textColor = textColor;
    }

    public int getPageBackground() {
        return pageBackground;
    }

    public int getTextColor() {
        return textColor;
    }
}
