package com.cyreno.mwx2.internal.mraid;

import android.util.SparseArray;

/**
 * Hands an interstitial controller to the activity that shows it: the intent carries the id that
 * set returns. Ids start at 1, so 0 finds nothing.
 */
final class MraidData {
    private static final MraidData INSTANCE = new MraidData();

    private final SparseArray<Object> items = new SparseArray<>();
    private int lastId;

    static MraidData getInstance() {
        return INSTANCE;
    }

    synchronized int set(Object item) {
        items.put(++lastId, item);
        return lastId;
    }

    synchronized Object get(int id) {
        return items.get(id);
    }

    synchronized void remove(Object item) {
        int index = items.indexOfValue(item);
        if (index >= 0) {
            items.removeAt(index);
        }
    }
}
