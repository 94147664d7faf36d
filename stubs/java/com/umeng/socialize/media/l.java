package com.umeng.socialize.media;

/** Stand-in for umeng social's media.UMWeb (obfuscated l): a link with its title, description and thumbnail. */
public class l {
    public final String url;
    public String title, description;
    public UMImage thumb;

    public l(String url) {
        this.url = url;
    }

    /** setTitle */
    public void b(String title) {
        this.title = title;
    }

    /** setDescription */
    public void a(String description) {
        this.description = description;
    }

    /** setThumb */
    public void a(UMImage thumb) {
        this.thumb = thumb;
    }
}
