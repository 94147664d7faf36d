package com.youth.banner.loader;

import android.widget.ImageView;

/** Stand-in for youth Banner 1.4's loader.ImageLoader: an image loader whose pages are ImageViews. */
public abstract class ImageLoader implements ImageLoaderInterface<ImageView> {
}
