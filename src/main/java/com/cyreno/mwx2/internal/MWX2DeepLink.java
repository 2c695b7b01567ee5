package com.cyreno.mwx2.internal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cyreno.mwx2.MWXBrowser;
import com.cyreno.mwx2.internal.util.IntentUtil;

/**
 * A deeplink+ click target: deeplink+://navigate?primaryUrl=<app link>&fallbackUrl=<link>. The
 * app link opens when an app on the device handles it; otherwise the fallback opens, a web link
 * in the in-app browser.
 */
public class MWX2DeepLink {
    private final Context context;
    private final Uri uri;

    public MWX2DeepLink(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    /**
     * Returns false when neither link could be opened.
     */
    public boolean open() {
        String primaryUrl = uri.getQueryParameter("primaryUrl");
        if (primaryUrl != null) {
            Intent intent = viewIntent(primaryUrl);
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                return true;
            }
        }
        String fallbackUrl = uri.getQueryParameter("fallbackUrl");
        if (fallbackUrl == null) {
            return false;
        }
        if (IntentUtil.isDeepLinkUrl(fallbackUrl)) {
            try {
                context.startActivity(viewIntent(fallbackUrl));
            } catch (ActivityNotFoundException e) {
                return false;
            }
        } else {
            MWXBrowser.open(context, fallbackUrl);
        }
        return true;
    }

    private Intent viewIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
