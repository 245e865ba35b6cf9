/*
 * Supplies the FAQ screen's entries and receives the entry a user taps.
 */
package com.zallevex.firetv.ui;

import java.util.List;

import model.ListEntry;

interface FaqSource {
    public List<ListEntry> getItems();

    public void select(ListEntry item);
}
