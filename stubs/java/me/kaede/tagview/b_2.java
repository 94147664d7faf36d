package me.kaede.tagview;

/** Stand-in for kaede TagView's OnTagClickListener (obfuscated b): a(position, tag) is onTagClick. */
public interface b_2 {
    void a(int position, e tag);
}
