package com.hmct.epd;

/** Test stand-in for an e-paper device's "epd" system service: it holds the display type (0 = default screen). */
public class EpdManager {
    int type;

    public int getDisplayType() {
        return type;
    }

    public void setDisplayType(int type) {
        this.type = type;
    }
}
