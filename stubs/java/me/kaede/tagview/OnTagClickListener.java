package me.kaede.tagview;

/** Stand-in for kaede TagView's OnTagClickListener. */
public interface OnTagClickListener {
    void onTagClick(int position, Tag tag);
}
