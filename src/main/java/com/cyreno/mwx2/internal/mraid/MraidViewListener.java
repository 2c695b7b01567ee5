/*
 * Callbacks through which an MraidView, given one via setListener, reports load results, the MRAID
 * expand, resize, reorient, close and open commands, expiry, and bridge messages with their query
 * data to its controller.
 */
package com.cyreno.mwx2.internal.mraid;

import android.net.Uri;

import java.util.Map;

public interface MraidViewListener {

    public abstract void onLoaded(final MraidView mraidView);

    public abstract void onFailLoad();

    public abstract void onFailed(final MraidView mraidView);

    public abstract void onExpand(final MraidView mraidView, Uri uri);

    public abstract void onReorient(final MraidView mraidView);

    public abstract void onResize(final MraidView mraidView);

    public abstract void onClose(final MraidView mraidView);

    public abstract void onOpen(final MraidView mraidView, final Uri uri);

    public abstract void onAdExpired(final MraidView mraidView);

    public abstract void onBridge(final MraidView mraidView, String bridge, Map<String,String> queryData);
}
