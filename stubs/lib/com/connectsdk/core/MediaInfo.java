// Stand-in for the device SDK's media record (com.connectsdk.core.MediaInfo), written from its callers.
package com.connectsdk.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A media item: what a player plays or what a TV reports as now playing.
 */
public class MediaInfo {
    private String url;
    private String mimeType;
    private String title;
    private String description;
    private long duration;
    private double elapsedTime;
    private List<ImageInfo> images = new ArrayList<>();

    public static class Builder {
        public MediaInfo build() {
            // Returns a record with every field empty; the Connect SDK Builder takes a URL and
            // MIME type and copies its settings into the MediaInfo.
            return new MediaInfo();
        }
    }

    public String getUrl() {
        return url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public double getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(double elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public List<ImageInfo> getImages() {
        return images;
    }

    public void setImages(List<ImageInfo> images) {
        this.images = images;
    }
}
