// Stand-in for the device SDK's image record (com.connectsdk.core.ImageInfo), written from its callers.
package com.connectsdk.core;

import android.graphics.Bitmap;

/**
 * An image of a media item: a URL, or a decoded bitmap with its size.
 */
public class ImageInfo {
    public enum ImageType {
        Album_Art
    }

    private String url;
    private Bitmap bitmap;
    private ImageType type;
    private int width;
    private int height;

    public ImageInfo(Bitmap bitmap, ImageType type, int width, int height) {
        this.bitmap = bitmap;
        this.type = type;
        this.width = width;
        this.height = height;
    }

    public String getUrl() {
        // Always null here, since no constructor sets url; the Connect SDK ImageInfo is built from
        // a URL.
        return url;
    }
}
