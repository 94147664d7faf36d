package me.kaede.tagview;

/** Stand-in for kaede TagView's Tag: one tag's text and looks. */
public class Tag {
    public String text;
    public int tagTextColor = 0xffffffff;
    public float tagTextSize = 14f;             // sp
    public int layoutColor = 0xff49c120;        // background colour
    public int layoutColorPress = 0xff3a9a1a;   // background colour while pressed
    public boolean isDeletable;                 // no delete mark is drawn
    public float radius = 100f;                 // corner radius, dp
    public float layoutBorderSize;              // dp
    public int layoutBorderColor = 0xffffffff;

    public Tag(String text) {
        this.text = text;
    }
}
