/*
 * Unity activity that forwards launch URLs, window inset changes and deferred deep links to Unity
 * objects through UnitySendMessage. The launch URL is read on demand from the current activity's
 * intent, and a later intent that carries data is pushed to GameManager. On API 28 and up, each
 * inset change is stored in SFLUtils.currentWindowInsets and sent as text. A listener on a shared
 * preferences file forwards changes to the "deeplink" key to LinkManager. The listener is
 * registered only between onStart and onStop, and relies on onCreate having set both fields first.
 */
package com.cyreno.sflnativeandroidutils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class SFLLaunchActivity extends UnityPlayerActivity {

    private SharedPreferences sharedPreferences;
    private SharedPreferences.OnSharedPreferenceChangeListener deepLinkListener;

    /**
     * Reads the intent of whatever activity SFLUtils.GetCurrActivity returns and gives an empty
     * string when that intent has no data URI.
     */
    public static String GetLaunchURL() {
        Intent intent = SFLUtils.GetCurrActivity().getIntent ();
        Uri data = intent.getData ();
        if (data == null)
        {
            return "";
        }
        return data.toString ();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent (intent);

        Uri data = intent.getData ();
        if(data != null)
        {
            // Intents without a data URI are not forwarded.
            UnityPlayer.UnitySendMessage("GameManager", "LaunchURL", data.toString());
        }
    }

    // only changes in foreground
    @Override
    protected void onStart() {
        super.onStart();
        // The lifecycle runs onCreate first, so both fields are set before this registration.
        sharedPreferences.registerOnSharedPreferenceChangeListener(deepLinkListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(deepLinkListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            View content = findViewById(android.R.id.content);
            if(content != null)
            {
                content.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
                {
                    @Override
                    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets)
                    {
                        // The insets are stored before the message is sent, so anything reading
                        // SFLUtils in response already sees the new value.
                        SFLUtils.currentWindowInsets = insets;
                        UnityPlayer.UnitySendMessage("GameManager", "AndroidWindowInsetsChanged", insets.toString());       // send message of new windowInsets
                        // This listener replaces the view's own inset handling, and the insets are
                        // returned unchanged for further dispatch.
                        return insets;
                    }
                });
            }
        }

        // This file is opened here so that onStart has a preferences object to register the
        // listener on.
        sharedPreferences = getSharedPreferences("google.analytics.deferred.deeplink.prefs", Context.MODE_PRIVATE);

        Log.d("DEEPLINK_LISTENER", "Deep link on Create: " + sharedPreferences.getString("deeplink", "no deeplink yet"));


        deepLinkListener =  new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferencesFromSets, String key) {
                // Other keys in the file are ignored; if "deeplink" is removed, the value read is
                // null and null is sent on to Unity.
                if ("deeplink".equals(key)) {
                    String deepLink = sharedPreferencesFromSets.getString(key, null);
                    Log.d("DEEPLINK_LISTENER", "received deeplink " + deepLink);

                    UnityPlayer.UnitySendMessage("LinkManager", "OnDeferredDeepLinkReceived", deepLink);

                }
            }
        };
    }
}
