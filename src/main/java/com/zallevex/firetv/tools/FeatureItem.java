/*
 * Immutable data for one feature card; the three ints are Android resource ids, resolved by
 * whatever displays the card.
 */
package com.zallevex.firetv.tools;

/**
 * One card of the store's feature carousel: string ids for the title and description and a
 * drawable id for the picture.
 */
public class FeatureItem {

    public final int title;
    public final int description;
    public final int imageRes;

    public FeatureItem(int title, int description, int imageRes) {
        this.title = title;
        this.description = description;
        this.imageRes = imageRes;
    }
}
