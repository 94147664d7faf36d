package me.kaede.tagview;

/** Stand-in for kaede TagView's Tag (obfuscated e): one tag's text and looks. */
public class e {
    public String b;              // text
    public int c = 0xffffffff;    // text colour
    public float d = 14f;         // text size, sp
    public int e = 0xff49c120;    // background colour
    public int f = 0xff3a9a1a;    // background colour while pressed
    public boolean g;             // deletable (no delete mark is drawn)
    public float j = 100f;        // corner radius, dp
    public float l;               // border width, dp
    public int m = 0xffffffff;    // border colour

    public e(String text) {
        b = text;
    }
}
