/*
 * Drives the host game's side of the native libraries under Robolectric. It launches the activity
 * the manifest marks as launcher, then makes the calls the game makes, in a fixed order, and
 * prints every result, every UnitySendMessage and every listener callback. The steps share state:
 * the launched activity held by `controller`, the ad control in `ads` built by `adParams`, the
 * `heard` callback log, print cursors into globally collected lists, and a static set of ad views
 * whose creative has loaded. Background work is waited for by `await`, which polls a condition
 * while advancing the main looper's clock. The order in `run` matters, because later steps read
 * what earlier ones left.
 */
package com.cyreno.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.credentials.CredentialManager;

import com.chartboost.sdk.Chartboost;

import com.cyreno.advertising.AdControl2;
import com.cyreno.advertising.MWActivity;
import com.cyreno.advertising.MWAdNetAdapter;
import com.cyreno.advertising.MWAdNetController;
import com.cyreno.advertising.MWAdNetTier;
import com.cyreno.advertising.MWFastAdAdapter;
import com.cyreno.advertising.MWInternalAdActivity;
import com.cyreno.advertising.MWInternalVideoActivity;
import com.cyreno.advertising.MWMWX2Adapter;
import com.cyreno.advertising.UnityAdControl;
import com.cyreno.advertising.UnityAdControlListener;
import com.cyreno.mwes.MWESController;
import com.cyreno.mwes.geo.GeoController;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwes.mwid.MWIDController;
import com.cyreno.mwx2.MWXBanner;
import com.cyreno.mwx2.MWXBannerListener;
import com.cyreno.mwx2.MWXBrowser;
import com.cyreno.mwx2.MWXInterstitial;
import com.cyreno.mwx2.MWXInterstitialListener;
import com.cyreno.mwx2.MWXReward;
import com.cyreno.mwx2.MWXRewardable;
import com.cyreno.mwx2.MWXRewardableListener;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.Banner;
import com.cyreno.mwx2.internal.Interstitial;
import com.cyreno.mwx2.internal.Native;
import com.cyreno.mwx2.internal.Rewardable;
import com.cyreno.mwx2.internal.mraid.MraidBannerViewController;
import com.cyreno.mwx2.internal.mraid.MraidInterstitialActivity;
import com.cyreno.mwx2.internal.mraid.MraidViewController;
import com.cyreno.sflnativeandroidutils.SFLDatabaseQuery;
import com.cyreno.sflnativeandroidutils.SFLGoogleSignIn;
import com.cyreno.sflnativeandroidutils.SFLLaunchActivity;
import com.cyreno.sflnativeandroidutils.SFLNotificationServices;
import com.cyreno.sflnativeandroidutils.SFLPackedTextureArguments;
import com.cyreno.sflnativeandroidutils.SFLProcessKiller;
import com.cyreno.sflnativeandroidutils.SFLTextRenderAtlas;
import com.cyreno.sflnativeandroidutils.SFLTextRenderer;
import com.cyreno.sflnativeandroidutils.SFLTextRendererCB;
import com.cyreno.sflnativeandroidutils.SFLTexturePackerResults;
import com.cyreno.sflnativeandroidutils.SFLUtils;
import com.unity3d.ads.UnityAds;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.AdServerEndpoints;
import standin.LocalServer;
import standin.MwesEndpoints;
import standin.ParamsEndpoints;

/**
 * The start: does Unity's part and no more. It launches the activity that the manifest names as the
 * launcher, makes the calls the game's scripts make, and prints what comes back to Unity.
 * Run it with: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Index of the first entry in `UnityPlayer.sentMessages` not yet printed. `printMessages`
     * advances it, and `advertisingId` compares it with the list size to tell that a new message
     * arrived.
     */
    private int printed;
    /**
     * Index of the first entry in `AdServerEndpoints.hits` not yet printed. `printHits` advances
     * it, so each call prints only the tracker hits that arrived since the previous call.
     */
    private int hitsPrinted;
    /**
     * Set by `launch` and used as the context by nearly every later step. `processKiller` pauses
     * and stops it, so that step has to come last.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * Assigned in `adParams` and reused by every step from `adParamGetters` to `adStats`. It is
     * null before `adParams` runs.
     */
    private UnityAdControl ads;
    /** The callbacks that reached the game, in order. */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    /** The game's listener: like Unity's AndroidJavaProxy, it prints each callback. */
    private final UnityAdControlListener game = (UnityAdControlListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {UnityAdControlListener.class}, (proxy, method, args) -> {
                // Object's own methods are answered directly: `equals` by identity, `hashCode`
                // with 0 and `toString` with "game". Without this they would be logged as game
                // callbacks, and `hashCode` would return null for an int, which makes the proxy
                // throw a NullPointerException.
                if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? 0 : "game";
                // Builds the exact text the awaits search for. A call with no arguments becomes
                // "adParamsReady()", and one with a single argument 0 becomes "adRewarded[0]",
                // because Arrays.toString wraps the arguments in brackets.
                String call = method.getName() + (args == null ? "()" : Arrays.toString(args));
                // The list is synchronized because the library may call the listener on any
                // thread, while the test thread polls the list in `await`.
                heard.add(call);
                System.out.println("UnityAdControlListener." + call);
                // Always returns null, so this listener only works for methods that return void or
                // an object.
                return null;
            });

    /**
     * A single test method runs every step in sequence, so the steps can build on each other's
     * state: the launched activity, the local server and the ad control.
     */
    @Test
    public void run() throws Exception {
        // Must run first, because it sets `controller`, which the other steps use.
        launch();
        deepLink();
        deferredDeepLink();
        windowInsets();
        deviceHelpers();
        advertisingId();
        sharedPreferences();
        notifications();
        googleSignIn();
        renderText();
        databaseQuery();
        // Starts the local server. Every ad, params and event request made by the later steps goes
        // to it.
        mwes();
        mwxInterstitial();
        mwxRewarded();
        mwxBanner();
        mwxNative();
        mwxBrowser();
        mwxWinAndLoss();
        // Runs before `adParams` and clears `heard` when it finishes, so `adParams` counts only
        // its own adParamsReady callbacks.
        adTestMode();
        adParams();
        adParamGetters();
        uid2();
        interstitial();
        rewarded();
        banner();
        nativeAd();
        adConsent();
        internalAds();
        adStats();
        plainAndroidHost();
        adNetworks();
        fastAd();
        belowFloor();
        demoAd();
        // Last, because it pauses and stops the launched activity and runs the clock forward five
        // minutes.
        processKiller();
    }

    /** Android starts the launcher activity that the manifest names. */
    private void launch() throws Exception {
        // Robolectric's application, built from the manifest under test.
        Application app = RuntimeEnvironment.getApplication();
        // A device has a do-not-disturb setting; Robolectric's settings start without one.
        android.provider.Settings.Global.putInt(app.getContentResolver(), "zen_mode", 0);
        // getLaunchIntentForPackage resolves the activity with the MAIN action and LAUNCHER
        // category. If the manifest declares none, it returns null and the next line throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher: " + launch.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() drives the activity through create, start, resume and visible, as the system
        // does at launch.
        controller = Robolectric.buildActivity(launcher, launch).setup();
        // Prints the messages the activity sent to Unity while it started.
        printMessages();
    }

    /** A deep link arrives while the game runs. */
    private void deepLink() {
        // The URL is read before the link arrives and printed in quotes, so an empty value still
        // shows.
        System.out.println("GetLaunchURL: \"" + SFLLaunchActivity.GetLaunchURL() + "\"");
        // Delivers the VIEW intent to the running activity, as the system does when a link opens
        // an app that is already in front.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("pyramidfree://open/daily?day=15")));
        // Runs whatever the activity posted to the main thread while handling the intent, so the
        // resulting messages exist before they are printed.
        ShadowLooper.idleMainLooper();
        printMessages();
        // Read again after the new intent, to show how the getter reflects the link.
        System.out.println("GetLaunchURL: " + SFLLaunchActivity.GetLaunchURL());
    }

    /** The deferred deep link lands in its preferences file while the game runs. */
    private void deferredDeepLink() {
        // commit() writes synchronously. Any reaction to the change is posted work, which the
        // looper idle below then runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("google.analytics.deferred.deeplink.prefs", Context.MODE_PRIVATE)
                .edit().putString("deeplink", "pyramidfree://open/promo?id=spring").commit();
        ShadowLooper.idleMainLooper();
        printMessages();
    }

    /** The system hands the window new insets (a display cutout and the status bar). */
    private void windowInsets() {
        // Insets in pixels: a 63 px status bar at the top, and a cutout 80 px deep whose bounding
        // rectangle covers x 480 to 600 of the top edge.
        WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 63, 0, 0))
                .setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(480, 0, 600, 80), null, null))
                .build();
        // Dispatching from the decor view lets the insets reach every listener in the window, as a
        // system inset change does.
        controller.get().getWindow().getDecorView().dispatchApplyWindowInsets(insets);
        printMessages();
        // The last message sent. Its element 2 is the payload, the same part `printMessages`
        // prints after the object and method names.
        String[] sent = UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1);
        // true means the getter returns exactly the string that was pushed to Unity when the
        // insets changed.
        System.out.println("GetWindowInsets gives the insets sent: " + SFLUtils.GetWindowInsets().equals(sent[2]));
    }

    /** The device checks and settings pages the game uses. */
    private void deviceHelpers() {
        System.out.println("GetUserCountryCode: " + SFLUtils.GetUserCountryCode());
        System.out.println("GetUserAgentString: " + SFLUtils.GetUserAgentString());
        System.out.println("GetTargetSDKVersion: " + SFLUtils.GetTargetSDKVersion());
        System.out.println("HasPermission(POST_NOTIFICATIONS): " + SFLUtils.HasPermission("android.permission.POST_NOTIFICATIONS")
                + ", ShouldAskForPermission: " + SFLUtils.ShouldAskForPermission("android.permission.POST_NOTIFICATIONS"));
        System.out.println("RoundUpToNextPowerOf2(100): " + SFLUtils.RoundUpToNextPowerOf2(100)
                + ", GetResampleFactor(1000, 300): " + SFLUtils.GetResampleFactor(1000, 300));
        // Contains non-ASCII characters, so the round trip through the encoder and decoder is
        // meaningful.
        String encoded = SFLUtils.EncodeStringForUnity("Pyramide à 15 €");
        System.out.println("EncodeStringForUnity: " + encoded.trim() + " DecodeStringFromUnity: " + SFLUtils.DecodeStringFromUnity(encoded));
        System.out.println("IsDontKeepActivitiesOn: " + SFLUtils.IsDontKeepActivitiesOn() + ", isDeviceGo: " + SFLUtils.isDeviceGo()
                + ", IsSoftNavigationBar: " + SFLUtils.IsSoftNavigationBar() + ", IsRunningOnChromeOS: " + SFLUtils.IsRunningOnChromeOS());
        System.out.println("GetAmazonAdvertisingID: " + SFLUtils.GetAmazonAdvertisingID()
                + ", GetAmazonLimitAdTrackingPreference: " + SFLUtils.GetAmazonLimitAdTrackingPreference());
        // Each of the three calls starts a settings activity. Robolectric records the intent
        // instead of opening a screen.
        SFLUtils.OpenAppSettingsPage();
        SFLUtils.OpenAppNotificationsPage();
        SFLUtils.OpenDeveloperOptionsScreen();
        // getNextStartedActivity removes and returns the oldest recorded intent, or null once none
        // are left. The loop therefore drains every intent the three calls started, printing its
        // data URI or, when there is none, its extras.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started.getAction() + " " + (started.getData() != null ? started.getData() : started.getExtras()));
        }
    }

    /** The game asks for the advertising id, which comes back as a message. */
    private void advertisingId() throws InterruptedException {
        // The answer comes back asynchronously, as a Unity message.
        SFLUtils.RequestDeviceAdvertisingId();
        // Polls for up to 100 × 50 ms, about 5 s, until a message beyond `printed` arrives. The
        // main looper is not idled here, so the answer has to come from another thread.
        for (int i = 0; i < 100 && printed == UnityPlayer.sentMessages.size(); i++) {
            Thread.sleep(50);
        }
        printMessages();
        // Read after the message, once the id is known.
        System.out.println("GetDeviceAdvertisingId: " + SFLUtils.GetDeviceAdvertisingId() + ", IsLimitAdTrackingEnabled: " + SFLUtils.IsLimitAdTrackingEnabled());
    }

    /** The game keeps a value in the default preferences and reads it back. */
    private void sharedPreferences() {
        // The file that PreferenceManager uses for default preferences: the package name followed
        // by "_preferences".
        String defaultName = RuntimeEnvironment.getApplication().getPackageName() + "_preferences";
        SFLUtils.SetDefaultSharedPreferencesString("player_name", "Ada");
        // The value is trimmed before printing.
        System.out.println("GetSharedPreferencesStringSanitized: " + SFLUtils.GetSharedPreferencesStringSanitized(defaultName, "player_name").trim());
        SFLUtils.ClearSharedPreferences(defaultName);
        // Shows what the getter returns once the key is gone.
        System.out.println("after ClearSharedPreferences: " + SFLUtils.GetSharedPreferencesStringSanitized(defaultName, "player_name"));
        // Stored again, so the second clearing call has something to remove from the same file.
        SFLUtils.SetDefaultSharedPreferencesString("player_name", "Ada");
        SFLUtils.ClearDefaultSharedPreferences();
        System.out.println("after ClearDefaultSharedPreferences: " + SFLUtils.GetSharedPreferencesStringSanitized(defaultName, "player_name"));
    }

    /** Local notifications: a channel, a one-shot and a daily reminder, the alarm firing, a tap, cancel and clear. */
    private void notifications() {
        Application app = RuntimeEnvironment.getApplication();
        SFLNotificationServices notifications = SFLNotificationServices.instance();
        // The channel must exist before notifications that name it are posted.
        notifications.createNotificationChannel("daily", "Daily challenge", "Reminders of the daily challenge", NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        NotificationChannel channel = notificationManager.getNotificationChannel("daily");
        System.out.println("channel: " + channel.getId() + " \"" + channel.getName() + "\" importance " + channel.getImportance());
        System.out.println("areAppNotificationsEnabled: " + notifications.areAppNotificationsEnabled());
        // Both trigger times are relative to this instant, and the alarm printout below subtracts
        // it again.
        long now = System.currentTimeMillis();
        // A one-shot notification: it fires in 60 s, and an interval of 0 means it does not
        // repeat.
        notifications.scheduleNotification(now + 60_000, 0, 7, 7, "daily", "Daily challenge", "New puzzle",
                "Today's puzzle is ready", "notification_icon", "notification_icon", "daily:15");
        // Fires in 3 600 000 ms (1 h) and then repeats every 86 400 000 ms (24 h). This is the one
        // cancelled below by `cancelNotification(8)`.
        notifications.scheduleNotification(now + 3_600_000, 86_400_000, 8, 8, "daily", "Come back", "",
                "Your pyramid is waiting", "notification_icon", null, "");
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Converts milliseconds to seconds. For the two alarms above this prints in 60 s
            // repeating every 0 s, and in 3600 s repeating every 86400 s.
            System.out.println("alarm: in " + (alarm.getTriggerAtMs() - now) / 1000 + " s, repeats every " + alarm.getIntervalMs() / 1000 + " s");
        }
        // Fires whichever alarm the shadow lists first, delivering its PendingIntent now instead
        // of waiting for the clock.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        // Runs the receiver work the alarm posted, so the notification is showing before it is
        // listed.
        ShadowLooper.idleMainLooper();
        for (StatusBarNotification posted : notificationManager.getActiveNotifications()) {
            Notification n = posted.getNotification();
            System.out.println("posted #" + posted.getId() + " on " + n.getChannelId() + ": " + n.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getString(Notification.EXTRA_TEXT) + ", small icon " + app.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
            try {
                // Sends the content intent, as a tap on the notification does. A cancelled intent
                // is rethrown unchecked so that the run fails.
                n.contentIntent.send();
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
            // The activity the tap started, together with the "data" extra that the notification
            // carried.
            Intent tapped = shadowOf(app).getNextStartedActivity();
            System.out.println("tap opens " + tapped.getComponent().getShortClassName() + " with data " + tapped.getStringExtra("data"));
        }
        notifications.cancelNotification(8);
        // Counts the alarms that remain, to show that cancelling removed the scheduled alarm as
        // well.
        System.out.println("after cancelNotification(8): " + alarms.getScheduledAlarms().size() + " alarm(s)");
        notifications.clearAllNotifications();
        System.out.println("after clearAllNotifications: " + notificationManager.getActiveNotifications().length + " shown");
        notifications.deleteNotificationChannel("daily");
        // Prints what the manager returns for the deleted channel id.
        System.out.println("after deleteNotificationChannel: " + notificationManager.getNotificationChannel("daily"));
    }

    /** Sign in with Google (the account is on the device), then silently, then sign out. */
    private void googleSignIn() throws InterruptedException {
        // Puts an account on the device's credential list, so the flow has one to offer.
        CredentialManager.accounts.add("player@example.com");
        // Interactive first, then silent, then silent again after signing out, which shows what a
        // silent sign-in gives once the player has signed out.
        signIn(false);
        signIn(true);
        SFLGoogleSignIn.StartGoogleSignOutFlow();
        System.out.println("StartGoogleSignOutFlow");
        signIn(true);
    }

    private void signIn(boolean silent) throws InterruptedException {
        // Counted down once, by the callback.
        CountDownLatch answered = new CountDownLatch(1);
        SFLGoogleSignIn.StartGoogleSignInFlow("1234-game-server.apps.example", silent, (success, email, token, message) -> {
            System.out.println("OnCallback(" + success + ", " + email + ", " + token + ", \"" + message + "\")");
            answered.countDown();
        });
        // Waits at most 5 s. The boolean result is ignored, so a callback that never arrives only
        // leaves the step without its line of output.
        answered.await(5, TimeUnit.SECONDS);
    }

    /** The game renders two lines of text and packs them one above the other. */
    private void renderText() {
        // The lines are passed through the same encoder the game uses before they cross to the
        // renderer.
        String[] lines = {SFLUtils.EncodeStringForUnity("Daily Challenge"), SFLUtils.EncodeStringForUnity("Score: 1200")};
        SFLTextRenderer.RenderText(lines, 32f, 512f, new SFLTextRendererCB() {
            @Override
            public SFLTexturePackerResults PackRectangles(SFLPackedTextureArguments arguments) {
                int count = arguments.widths.length;
                // The `x` array stays all zero, because new float arrays start at 0 and only `y`,
                // `w` and `h` are filled.
                float[] x = new float[count], y = new float[count], w = new float[count], h = new float[count];
                float top = 0, widest = 0;
                for (int i = 0; i < count; i++) {
                    y[i] = top;
                    w[i] = arguments.widths[i];
                    h[i] = arguments.heights[i];
                    top += h[i];
                    widest = Math.max(widest, w[i]);
                    System.out.println("PackRectangles: line " + i + " is " + w[i] + " x " + h[i]);
                }
                // Rounds up with ceil before the int cast, so a fractional width or height such as
                // 80.4 becomes 81 and not 80. Truncating would clip the last pixel row.
                return new SFLTexturePackerResults(SFLUtils.RoundUpToNextPowerOf2((int) Math.ceil(widest)),
                        SFLUtils.RoundUpToNextPowerOf2((int) Math.ceil(top)), x, y, w, h);
            }

            @Override
            public void OnNativeTextRendered(SFLTextRenderAtlas atlas) {
                System.out.println("OnNativeTextRendered: " + atlas.bitmap.getWidth() + " x " + atlas.bitmap.getHeight()
                        + ", y " + Arrays.toString(atlas.y) + ", height " + Arrays.toString(atlas.height));
            }
        }, Color.WHITE);
    }

    /** The game reads numbers from an SQLite file of its own, then deletes it. */
    private void databaseQuery() {
        Application app = RuntimeEnvironment.getApplication();
        // Try-with-resources closes the database before the library opens the same file by name.
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("stats.db"), null)) {
            db.execSQL("CREATE TABLE results (level INTEGER, score INTEGER)");
            db.execSQL("INSERT INTO results VALUES (1, 1200), (2, 950)");
            // Sets the file's user version, so the query runs against a database with a non-zero
            // version.
            db.setVersion(3);
        }
        // The query result is printed in quotes, so the exact formatting, including an empty
        // result, is visible.
        System.out.println("GetDatabaseQueryData: \"" + SFLDatabaseQuery.GetDatabaseQueryData("stats.db", "SELECT level, score FROM results ORDER BY level") + "\"");
        SFLDatabaseQuery.DeleteDatabase("stats.db");
        // Checks the file itself, to show that DeleteDatabase removed it from disk.
        System.out.println("after DeleteDatabase: file exists " + app.getDatabasePath("stats.db").exists());
    }

    /** The game leaves the process killer on; the player leaves the game for five minutes. */
    private void processKiller() {
        // Arguments: the running activity, 300 and true. The doc above describes the five-minute
        // absence it is meant to cover.
        new SFLProcessKiller(controller.get(), 300, true);
        // Pausing and stopping put the activity in the background, as leaving the game does.
        controller.pause().stop();
        // Advances the main looper's clock by 300 s, running every delayed task that falls due in
        // that time.
        ShadowLooper.idleMainLooper(300, TimeUnit.SECONDS);
        // Both outcomes are printed: whether the activity is finishing, and whether
        // Process.killProcess was called on the test's own pid.
        System.out.println("after 300 s in the background: activity finishing " + controller.get().isFinishing()
                + ", process kill requested " + ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * The game starts the event service (MW user id and country code first), then reports a session
     * with an event. The local server stands in for the maker's; the settings point the code at it.
     */
    private void mwes() throws Exception {
        // Later ad steps also send their requests to this server.
        LocalServer.start();
        // The static URLs must point at the server before initMWES, which requests the user id and
        // the country code.
        MWIDController.MWID_URL = LocalServer.url("/api/mw-id");
        GeoController.GEO_URL = LocalServer.url("/ads/adserver/geo");
        MWESController.setEndpoint(LocalServer.url("/mwes/events"));
        // A one-element array, so the anonymous callback can store the id while the local variable
        // stays effectively final.
        String[] mwid = new String[1];
        MWESController.initMWES(controller.get(), "database", "ac2", "pyramid_free", new MWCallback() {
            public void onMWIDReceived(String id) {
                System.out.println("MWCallback.onMWIDReceived " + (mwid[0] = id));
            }

            public void onSuccess() {
                System.out.println("MWCallback.onSuccess");
            }

            public void onError() {
                System.out.println("MWCallback.onError");
            }
        });
        // Ready once the id has arrived and the country code has been cached in the default
        // preferences under "cachedCountryISOCode".
        await(() -> mwid[0] != null && PreferenceManager.getDefaultSharedPreferences(controller.get()).contains("cachedCountryISOCode"));
        System.out.println("MWESController.getMWID " + MWESController.getMWID() + ", getCountryISOCode "
                + MWESController.getCountryISOCode(controller.get()));

        // The session start, the event and the session end are queued under the "ac2" table name,
        // and uploadEvents then sends them.
        MWESController.startSession("ac2");
        HashMap<String, Object> event = new HashMap<>();
        event.put("event", "level_complete");
        event.put("level", 3);
        MWESController.addEvent(event, "ac2");
        MWESController.endSession("ac2");
        MWESController.uploadEvents();
        // Waits until the server holds three records for "ac2", then prints them.
        await(() -> MwesEndpoints.events("ac2").size() == 3);
        for (Map<String, Object> e : MwesEndpoints.events("ac2")) {
            System.out.println("server got ac2 event " + e);
        }
    }

    /**
     * MWX2, the maker's own ad SDK, called as the ad library's MWX2 adapter calls it: the session and each ad go to
     * https:// + primaryhost, here the local server. Robolectric runs no JavaScript, so the creative's part (its
     * mraid:// calls) goes to the ad's WebViewClient, and the activities the SDK starts are created here.
     */
    private void mwxInterstitial() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each later ad request in this step goes to the host the session is started with.
        MWXSettings.startSession(app, LocalServer.host());
        MWXInterstitial interstitial = MWXInterstitial.getInterstitial(controller.get(), "interstitial-unit", Map.of("gdpr", "0"));
        // The field is set directly, before the ad loads.
        interstitial.unityActivity = controller.get();
        interstitial.setListener(printer(MWXInterstitialListener.class));
        interstitial.setHostname(LocalServer.url("/ads/adserver/m/ad"));
        interstitial.loadAd();
        // Polls until the server's ad response has been parsed.
        await(() -> interstitial.getAdResponse() != null);
        // Cast to the internal class to reach the WebView that holds the creative.
        WebView ad = ((Interstitial) interstitial).getMraidViewController().getWebView();
        // Reports that the creative has loaded, which is what lets the ad be shown.
        creative(ad, "mraid://load");
        System.out.println("showAd " + interstitial.showAd());
        // showAd only records the intent for the full-screen activity, so the activity is built
        // from that recorded intent here.
        ActivityController<MraidInterstitialActivity> screen = Robolectric.buildActivity(MraidInterstitialActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        // Uri.encode keeps the landing URL's own query string inside the single url parameter.
        creative(ad, "mraid://open?url=" + Uri.encode(LocalServer.url("/ads/landing?from=interstitial")));
        Intent browser = shadowOf(app).getNextStartedActivity();
        // The destination travels in the MNECTAR_DESTINATION_URL_KEY extra of the browser intent.
        System.out.println("the click opens " + browser.getComponent().getShortClassName() + " on " + browser.getStringExtra("MNECTAR_DESTINATION_URL_KEY"));
        Robolectric.buildActivity(MWXBrowser.class, browser).setup().destroy();
        creative(ad, "mraid://close");
        screen.pause().stop().destroy();
        // Waits for four new tracker hits, then prints them.
        printHits(4);
    }

    /** A rewarded ad: the creative grants its reward through the MNReward bridge before the player closes it. */
    private void mwxRewarded() throws Exception {
        // The same flow as the interstitial, through the rewardable API.
        MWXRewardable rewarded = MWXRewardable.getRewardable(controller.get(), "rewarded-unit", Map.of("gdpr", "0"));
        rewarded.unityActivity = controller.get();
        rewarded.setListener(printer(MWXRewardableListener.class));
        rewarded.setHostname(LocalServer.url("/ads/adserver/m/ad"));
        rewarded.loadAd();
        await(() -> rewarded.getAdResponse() != null);
        WebView ad = ((Rewardable) rewarded).getMraidViewController().getWebView();
        creative(ad, "mraid://load");
        rewarded.showAd();
        ActivityController<MraidInterstitialActivity> screen = Robolectric.buildActivity(MraidInterstitialActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        // The reward call carries a type and an amount. The printer listener prints the reward's
        // type when the callback passes an MWXReward as its second argument.
        creative(ad, "mraid://MNReward?type=Coins&amount=10");
        creative(ad, "mraid://close");
        screen.pause().stop().destroy();
        // Waits for one new tracker hit.
        printHits(1);
    }

    /** A banner in the game's layout: loaded, expanded and collapsed by the creative, refreshed after 30 s. */
    private void mwxBanner() throws Exception {
        Activity activity = controller.get();
        // 30 is the refresh period in seconds, which the clock advance below relies on.
        MWXBanner banner = MWXBanner.getBanner(activity, "banner-unit", 30, Map.of("gdpr", "0"));
        banner.activity = activity;
        banner.width = 320;
        banner.height = 50;
        banner.setLayoutParams(new FrameLayout.LayoutParams(640, 100, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        banner.setHostname(LocalServer.url("/ads/adserver/m/ad"));
        banner.setListener(printer(MWXBannerListener.class));
        // Added to the content view, so the banner is attached to the window when it loads.
        activity.addContentView(banner, banner.getLayoutParams());
        banner.loadAd();
        await(() -> banner.getAdResponse() != null);
        WebView ad = bannerWebView(banner);
        creative(ad, "mraid://load");
        System.out.println("banner shows " + banner.getChildCount() + " ad view, request " + banner.getMWXRequestID());
        // Clicks are allowed before the creative's expand call.
        banner.allowClicks();
        creative(ad, "mraid://expand");
        creative(ad, "mraid://close");
        // The current request id is remembered, so the refresh can be detected as a new id.
        String first = banner.getMWXRequestID();
        // Advances the clock by the 30 s refresh period, so the banner's timer fires and requests
        // a new ad.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        // Done only when a response is present and its request id differs from the first.
        await(() -> banner.getAdResponse() != null && !first.equals(banner.getMWXRequestID()));
        // The field is read again, because the refresh may have replaced the WebView.
        creative(bannerWebView(banner), "mraid://load");
        System.out.println("after the refresh the banner shows request " + banner.getMWXRequestID());
        // The listener is removed first, so callbacks raised while tearing down are not printed.
        banner.setListener(null);
        ((ViewGroup) banner.getParent()).removeView(banner);
        banner.clearBanner();
        printHits(2);
    }

    /**
     * Reads the banner's private controller field by reflection, because nothing public exposes
     * its WebView.
     */
    private static WebView bannerWebView(MWXBanner banner) throws ReflectiveOperationException {
        Field current = Banner.class.getDeclaredField("mraidBannerViewController");
        current.setAccessible(true);
        return ((MraidBannerViewController) current.get(banner)).getWebView();
    }

    /** A native ad: its assets, then its impression and a click, which opens the in-app browser. */
    private void mwxNative() throws Exception {
        // A one-element array, so the listener can record the outcome. It stays null until either
        // callback runs.
        String[] state = new String[1];
        Native ad = new Native(controller.get(), "native-unit", new Native.NativeAdListener() {
            public void nativeAdLoaded() {
                state[0] = "loaded";
            }

            public void nativeAdError() {
                state[0] = "error";
            }
        });
        // Unlike the other formats, native takes the host plus a path prefix and not the full ad
        // URL.
        ad.setHostname(LocalServer.host() + "/ads/adserver");
        // Keywords here use "key:value" form, where the other formats take a map.
        ad.setKeywords("gdpr:0");
        ad.loadAd();
        await(() -> state[0] != null);
        System.out.println("native " + state[0] + ": \"" + ad.getTitleText() + "\" \"" + ad.getMainText() + "\" ["
                + ad.getCallToActionText() + "] icon " + ad.getIconImage().length + " bytes of PNG");
        ad.impression();
        ad.click();
        // The click starts the browser from the activity context, so that activity's shadow
        // records it.
        Intent browser = shadowOf(controller.get()).getNextStartedActivity();
        System.out.println("the click opens " + browser.getStringExtra("MNECTAR_DESTINATION_URL_KEY"));
        Robolectric.buildActivity(MWXBrowser.class, browser).setup().destroy();
        // Waits for three new tracker hits, then prints them.
        printHits(3);
    }

    /** The in-app browser: a page, a link followed, then back, forward, refresh and close from its footer. */
    private void mwxBrowser() {
        // open() only records the intent, and the browser activity is then built from it.
        MWXBrowser.open(controller.get(), "https://advertiser.example/offer");
        ActivityController<MWXBrowser> browser = Robolectric.buildActivity(MWXBrowser.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup();
        // The footer is the view with id 1. The WebView is its sibling at index 1 of the same
        // parent.
        ViewGroup footer = browser.get().findViewById(1);
        WebView page = (WebView) ((ViewGroup) footer.getParent()).getChildAt(1);
        System.out.println("browser loads " + shadowOf(page).getLastLoadedUrl());
        // Two history entries are pushed, so that back and forward have somewhere to go.
        shadowOf(page).pushEntryToHistory("https://advertiser.example/offer");
        shadowOf(page).pushEntryToHistory("https://advertiser.example/details");
        // Clicks the first four footer children. The next line reads them back as back, forward,
        // refresh and close.
        for (int i = 0; i < 4; i++) {
            footer.getChildAt(i).performClick();
        }
        // The shadow counts each goBack, goForward and reload call. Close is shown by whether the
        // activity is finishing.
        System.out.println("back " + shadowOf(page).getGoBackInvocations() + ", forward " + shadowOf(page).getGoForwardInvocations()
                + ", refresh " + shadowOf(page).getReloadInvocations() + ", close: finishing " + browser.get().isFinishing());
        browser.pause().stop().destroy();
    }

    /** The ad library tells the ad server whether its ad won the auction (price, min to win) or lost (the price that won). */
    private void mwxWinAndLoss() throws Exception {
        // One pass sends a win notice and one a loss notice, each on a freshly loaded
        // interstitial.
        for (boolean won : new boolean[] {true, false}) {
            MWXInterstitial interstitial = MWXInterstitial.getInterstitial(controller.get(), "interstitial-unit", Map.of("gdpr", "0"));
            interstitial.setHostname(LocalServer.url("/ads/adserver/m/ad"));
            interstitial.loadAd();
            await(() -> interstitial.getAdResponse() != null);
            if (won) {
                // Arguments: the price and the minimum to win, as the step's doc names them.
                interstitial.sendWin("1.25", "0.80");
            } else {
                // For a loss, only the winning price is sent.
                interstitial.sendLoss("2.10");
            }
            // Each notice is one tracker hit.
            printHits(1);
            interstitial.cleanup();
        }
    }

    /** The creative's part: a navigation its script makes, as the WebView hands it to the SDK. */
    private static void creative(WebView ad, String url) {
        // Calls the ad WebView's client as the WebView does when the creative's script navigates,
        // since Robolectric runs no JavaScript.
        shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, url);
    }

    /** A listener of the given kind that prints each callback (and a reward's type). */
    private static <T> T printer(Class<T> kind) {
        // A dynamic proxy that implements any listener interface by printing each call.
        return kind.cast(Proxy.newProxyInstance(kind.getClassLoader(), new Class<?>[] {kind}, (proxy, method, args) -> {
            // When the second argument is an MWXReward, its type is appended to the line.
            System.out.println(kind.getSimpleName() + "." + method.getName()
                    + (args != null && args.length > 1 && args[1] instanceof MWXReward ? " " + ((MWXReward) args[1]).getType() : ""));
            // boolean methods get TRUE, because returning null for a primitive boolean would
            // throw. Any other primitive return type would still throw.
            return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
        }));
    }

    /** Waits for that many more hits on the ad server's trackers, then prints the new ones. */
    private void printHits(int more) throws InterruptedException {
        // An absolute target: the hits already printed plus `more`.
        int expected = hitsPrinted + more;
        await(() -> AdServerEndpoints.hits.size() >= expected);
        // Prints from `hitsPrinted` up to the current size, which may be more than `more` if extra
        // hits arrived.
        for (; hitsPrinted < AdServerEndpoints.hits.size(); hitsPrinted++) {
            System.out.println("server got " + AdServerEndpoints.hits.get(hitsPrinted));
        }
    }

    /** Test mode (no waterfall runs): the game asks single sources for an ad and hears whether one came. */
    private void adTestMode() throws Exception {
        // Starting the server again is harmless here. It serves the params files from now on.
        LocalServer.start();
        // The only difference from the construction in `adParams` is the first boolean, which is
        // true here and selects the test mode the doc describes.
        UnityAdControl test = new UnityAdControl(controller.get(), game, ParamsEndpoints.url("example"), true, true, false, "2022.3.20f1");
        await(() -> heard.contains("adParamsReady()"));
        System.out.println("getSourceNames: " + test.getSourceNames());
        // The last name matches no source, so the result for an unknown name is shown too.
        for (String source : new String[] {"Unity Interstitial", "InternalAd", "No Such Source"}) {
            // The size before the request. The await then waits for at least one new callback,
            // whatever it is.
            int before = heard.size();
            System.out.println("requestAdFromSource(" + source + "): " + test.requestAdFromSource(source));
            await(() -> heard.size() > before);
        }
        // Cleared so that later counts, such as adParamsReady in `adParams`, start from empty.
        heard.clear();
    }

    /**
     * The game creates the ad control with the params' URL (the local server serves them) and waits for
     * adParamsReady, which comes once.
     */
    private void adParams() throws Exception {
        ads = new UnityAdControl(controller.get(), game, ParamsEndpoints.url("example"), false, true, false, "2022.3.20f1");
        // Sets the listener timeout to 10 before the params arrive.
        ads.setListenerTimeout(10);
        await(() -> heard.contains("adParamsReady()"));
        // Runs 5 s of looper time after the first adParamsReady, so a repeated callback would be
        // counted in the line below.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        System.out.println("params server got " + ParamsEndpoints.requests + "; adParamsReady heard "
                + Collections.frequency(heard, "adParamsReady()") + " time(s)");
    }

    /** The game reads its own settings from the params (by country, group and version), and the rewarded tiers. */
    private void adParamGetters() {
        // Every getter takes a default, which it returns when the key is absent.
        System.out.println("getAdparamString(greeting): " + ads.getAdparamString("greeting", "none")
                + ", getAdparamInt(interval): " + ads.getAdparamInt("interval", 0)
                + ", getAdparamBool(showads): " + ads.getAdparamBool("showads", false));
        System.out.println("getAdparamArray(levels): " + ads.getAdparamArray("levels", "{}")
                + ", getAdparamArray(missing): " + ads.getAdparamArray("missing", "{\"arraydata\":[\"default\"]}"));
        System.out.println("getRewardedTierNames: " + ads.getRewardedTierNames() + ", getMinAdTime: " + ads.getMinAdTime()
                + ", getTimeTillNextAd: " + ads.getTimeTillNextAd() + ", getLastAdNets: " + ads.getLastAdNets());
    }

    /** The player's e-mail gives a UID2 token, which the ad requests carry (see adConsent). */
    private void uid2() throws Exception {
        ads.setUserEmail("player@example.com");
        // Gives posted work one simulated second to run after the e-mail is set.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** An interstitial: the game waits until one is ready, shows it at a placement, and hears it closed. */
    private void interstitial() throws Exception {
        // Reports the creative loaded on every poll. `creative` does nothing until the ad's
        // WebView exists, and the `loaded` set limits the load to once per WebView.
        await(() -> { creative("MWX2 Interstitial", "interstitial", "mraid://load"); return ads.isInterstitialReady(); });
        System.out.println("isInterstitialReady: " + ads.isInterstitialReady() + ", isTimeForAd: " + ads.isTimeForAd());
        System.out.println("displayAd(level_end): " + ads.displayAd("level_end"));
        // One second of looper time lets the show start the ad's screen before it is closed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Closes the screen as the creative would, without granting a reward.
        closeAdScreen(false);
        await(() -> heard.contains("adDismissed()"));
        System.out.println("getTimeTillNextAd: " + ads.getTimeTillNextAd() + ", isTimeForAd: " + ads.isTimeForAd()
                + ", getLastDisplayAdNetworkName: " + ads.getLastDisplayAdNetworkName());
    }

    /** Rewarded ads: activated (all tiers, and one by name), shown at a placement, the reward heard after the close. */
    private void rewarded() throws Exception {
        ads.activateRewardedAd();
        ads.activateRewardedAd("Rewarded Bonus");
        // The same polling pattern as for interstitials, applied to the rewarded ad the MWX2
        // source holds.
        await(() -> { creative("MWX2 RWD", "rewardedAd", "mraid://load"); return ads.isRewardedAdAvailable(); });
        System.out.println("isRewardedAdAvailable: " + ads.isRewardedAdAvailable() + ", (Rewarded Bonus): " + ads.isRewardedAdAvailable("Rewarded Bonus"));
        System.out.println("displayRewardedAd(bonus_coins): " + ads.displayRewardedAd("bonus_coins"));
        // Grants the reward, then closes.
        closeAdScreen(true);
        await(() -> heard.contains("adRewarded[0]"));
        System.out.println("getLastRewardedAdNetworkName: " + ads.getLastRewardedAdNetworkName() + ", getLastRewardedAdSourceName: "
                + ads.getLastRewardedAdSourceName());
        // Advances the clock 10 s before the second rewarded ad is shown.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // The earlier "adRewarded[0]" is still in `heard`, so only callbacks after this index
        // count for the second reward.
        int before = heard.size();
        System.out.println("displayRewardedAdWithTierName(Rewarded Bonus, daily_spin): " + ads.displayRewardedAdWithTierName("Rewarded Bonus", "daily_spin"));
        closeAdScreen(true);
        await(() -> heard.subList(before, heard.size()).contains("adRewarded[0]"));
    }

    /** A banner at the bottom centre, cleared, then one at an exact position; adBannerReady comes once per show. */
    private void banner() throws Exception {
        // Sets the refresh time to 60 before any banner is shown.
        ads.setBannerRefreshTime(60);
        ads.showBanner(5, "menu");
        // On each poll, loads both MWX2 banner views, since either may hold the ad.
        await(() -> { bannerCreative(); return heard.contains("adBannerReady()"); });
        ads.clearBanner();
        // Lets the clearing run on the main thread before the next show.
        ShadowLooper.idleMainLooper();
        ads.setBannerExactPosition(true);
        ads.showBanner(10, 20, "menu");
        // A second adBannerReady, and not the first one again, marks this show as done.
        await(() -> { bannerCreative(); return Collections.frequency(heard, "adBannerReady()") == 2; });
        ads.clearBanner();
        // Exact positioning is switched back off for later steps.
        ads.setBannerExactPosition(false);
        ShadowLooper.idleMainLooper();
    }

    /** A native ad: requested, its text, icon and privacy image read, shown, tapped and finished. */
    private void nativeAd() throws Exception {
        ads.requestNativeAd("feed");
        // Finishes on either outcome, so a failed request does not wait out the full timeout.
        await(() -> ads.isNativeAdReady() || ads.isNativeAdError());
        System.out.println("isNativeAdReady: " + ads.isNativeAdReady() + ", Title: " + ads.getNativeAdAttribute("Title")
                + ", Text: " + ads.getNativeAdAttribute("Text") + ", CallToAction: " + ads.getNativeAdAttribute("CallToAction"));
        System.out.println("icon " + ads.getNativeAdIconImage().length + " bytes, privacy image " + ads.getNativeAdPrivacyImage().length
                + " bytes, unityAdNetName: " + ads.unityAdNetName());
        ads.readyToDisplayNativeAd();
        ads.clickOnNativeAd();
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The tap may start nothing, an activity (printed by class name) or a view intent (printed
        // by its data URI).
        System.out.println("tap opens " + (opened == null ? null : opened.getComponent() != null ? opened.getComponent().getShortClassName() : opened.getData()));
        ads.nativeDisplayAdFinished();
        // Waits until the click tracker has been hit, then lists every /ads/track/ hit.
        await(() -> AdServerEndpoints.hits("/ads/track/click").size() > 0);
        System.out.println("native trackers hit: " + AdServerEndpoints.hits("/ads/track/"));
    }

    /**
     * Consent: CCPA opt-out reaches the next ad requests as us_privacy (and the source marked nosale leaves
     * service), opt-in likewise; the GDPR consent is revoked; a player's e-mail gives the UID2 token that
     * the ad requests carry.
     */
    private void adConsent() throws Exception {
        // After opting out, the source list is printed to show which sources are still in service.
        ads.optOutCCPA();
        System.out.println("after optOutCCPA, getSourceNames: " + ads.getSourceNames());
        // Each request after a consent change shows the us_privacy value the ad request carried.
        nativeRequest();
        ads.optInCCPA();
        nativeRequest();
        ads.revokeConsent();
    }

    /** A native ad request, to see what it carries. */
    private void nativeRequest() throws Exception {
        // The request count before. The await waits for a new request and for a result.
        int before = AdServerEndpoints.adRequests.size();
        ads.requestNativeAd("feed");
        await(() -> AdServerEndpoints.adRequests.size() > before && (ads.isNativeAdReady() || ads.isNativeAdError()));
        ads.nativeDisplayAdFinished();
        printAdRequest();
    }

    /** Prints the us_privacy keyword of the last ad request, and whether it carries a UID2 token. */
    private static void printAdRequest() throws Exception {
        // Decoded, so that keyword separators such as ':' and ',' appear literally for the
        // patterns below.
        String request = java.net.URLDecoder.decode(AdServerEndpoints.adRequests.get(AdServerEndpoints.adRequests.size() - 1), "UTF-8");
        // The first pattern extracts the id parameter's value. The second extracts the value after
        // "us_privacy:" or "us_privacy=", up to ',', '&', '}' or a space. If a pattern does not
        // match, replaceAll returns the whole request unchanged.
        System.out.println("ad request " + request.replaceAll("(?s).*[?&]id=([^&]*).*", "$1") + ": us_privacy "
                + request.replaceAll("(?s).*us_privacy[:=]([^,&} ]*).*", "$1") + ", uid2token " + request.contains("uid2token"));
    }

    /**
     * The house ad (shown when the device is offline) and the internal rewarded video: each screen is
     * shown, tapped or played to the end, and closed.
     */
    private void internalAds() throws Exception {
        // Advances the clock 10 s before the next ad.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        ConnectivityManager connectivity = controller.get().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Clearing the active network makes the device look offline only for the displayAd call.
        // The original network is restored right after.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        System.out.println("offline, displayAd(level_end): " + ads.displayAd("level_end"));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Built from the recorded intent, since the test starts no activities on its own.
        ActivityController<MWInternalAdActivity> houseAd = Robolectric.buildActivity(MWInternalAdActivity.class, started).setup();
        ViewGroup screen = (ViewGroup) houseAd.get().findViewById(android.R.id.content);
        ViewGroup main = (ViewGroup) screen.getChildAt(0);
        // The first child of the screen's root is expected to be the house ad image. The ad counts
        // as shown if the image has a drawable.
        System.out.println("house ad " + started.getStringExtra("creative") + " shown: " + (((ImageView) main.getChildAt(0)).getDrawable() != null));
        main.getChildAt(0).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("tap opens " + opened.getData());
        // Pause followed by resume, as happens when the player returns from the opened link.
        houseAd.pause().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        System.out.println("house ad closed: " + houseAd.get().isFinishing() + ", getLastAdNets: " + ads.getLastAdNets());

        System.out.println("displayInternalRewardedAd: " + ads.displayInternalRewardedAd());
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The internal video screen, built the same way from its recorded intent.
        ActivityController<MWInternalVideoActivity> video = Robolectric.buildActivity(MWInternalVideoActivity.class, started).setup();
        main = (ViewGroup) ((ViewGroup) video.get().findViewById(android.R.id.content)).getChildAt(0);
        VideoView player = (VideoView) main.getChildAt(0);
        // Calls the completion listener directly, as if the video had played to the end. The
        // player argument is null.
        shadowOf(player).getOnCompletionListener().onCompletion(null);
        // The second child of the screen's root is clicked after completion, which the next lines
        // check as the close.
        main.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        System.out.println("video " + started.getStringExtra("creative") + " closed: " + video.get().isFinishing());
    }

    /** The totals the game shows, and the ad events that reached the event server. */
    private void adStats() throws Exception {
        System.out.println("getTotalAdsDisplayed: " + ads.getTotalAdsDisplayed() + " (rewarded "
                + ads.getTotalAdsDisplayed(MWAdNetController.AdTypes.REWARDED) + "), getTotalAdsRevenue: " + ads.getTotalAdsRevenue()
                + ", getLastAdNets: " + ads.getLastAdNets() + ", getTimeTillNextAd: " + ads.getTimeTillNextAd());
        // Uploads the queued ad events before the server's records are read.
        MWESController.uploadEvents();
        // A TreeMap, so the printed counts are sorted by key.
        Map<Object, Integer> codes = new java.util.TreeMap<>();
        await(() -> {
            codes.clear();
            // Iterates while holding the list's own lock, since the server adds uploads from its
            // own thread.
            synchronized (MwesEndpoints.uploads) {
                for (Map<String, Object> upload : MwesEndpoints.uploads)
                    for (Object e : (List<?>) upload.get("events"))
                        if (((Map<?, ?>) e).containsKey("mwes_session_event")) codes.merge(upload.get("table") + ":" + ((Map<?, ?>) e).get("mwes_session_event"), 1, Integer::sum);
            }
            // The map is rebuilt from scratch on every poll, and the wait ends once any counted
            // event is present.
            return !codes.isEmpty();
        });
        System.out.println("ad events at the event server (table:code = count): " + codes);
    }

    /** A plain Android host (no Unity) shows an interstitial through AdControl2. */
    private void plainAndroidHost() throws Exception {
        Activity activity = controller.get();
        // A proxy host: getActivity returns the launched activity, and every method whose name
        // starts with "ad" is printed as a callback.
        MWActivity host = (MWActivity) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {MWActivity.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getActivity")) return activity;
                    if (method.getName().startsWith("ad")) System.out.println("MWActivity." + method.getName() + (args == null ? "()" : Arrays.toString(args)));
                    // boolean methods get true and int methods 0, so the host never returns null
                    // where a primitive is expected.
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : method.getReturnType() == int.class ? 0 : null;
                });
        // The same params file as the game's. The null and the two booleans are passed as they
        // stand.
        AdControl2 adControl = new AdControl2(host, ParamsEndpoints.url("example"), null, true, false);
        // Waits for both the time and the ad, because displayAd needs both.
        await(() -> { creative("MWX2 Interstitial", "interstitial", "mraid://load"); return adControl.isTimeForAd() && adControl.isInterstitialReady(); });
        System.out.println("AdControl2.displayAd(home): " + adControl.displayAd("home"));
        closeAdScreen(false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Each network's params file (its adapters in the tiers), then each bidding network's (MWX2 bids naming it). */
    private static final String[] NETWORKS = {"chartboost", "unity", "ironsource", "applovin", "max", "fan", "vungle", "bidmachine",
            "digitalturbine", "bid-chartboost", "bid-fan", "bid-google", "bid-ironsource", "bid-unity", "bid-vungle", "bid-digitalturbine"};

    /**
     * The ad networks, as the game drives UnityAdControl over each network's params file: an interstitial shown
     * and dismissed, a rewarded ad shown and rewarded, a banner shown in the game's layout and cleared (a Unity bid
     * has no banner); a bid's ads are rendered by the network's MWX2 bidder class. Then a network with no fill,
     * whose interstitial tier moves on to its MWX2 backfill.
     */
    private void adNetworks() throws Exception {
        for (String params : NETWORKS) {
            System.out.println("== " + params + ".json");
            // `startAds` clears `heard`, so each network's awaits see only its own callbacks.
            UnityAdControl net = startAds(params);
            net.activateRewardedAd();
            await(() -> net.isInterstitialReady() && net.isRewardedAdAvailable());
            // For bid files, prints the class of the bidder that renders each MWX2 source's
            // interstitial.
            if (params.startsWith("bid-")) {
                for (MWAdNetAdapter source : adController().getSources()) {
                    Object ad = field(source, MWMWX2Adapter.class, "interstitial");
                    if (ad != null) System.out.println("bid rendered by " + field(ad, Interstitial.class, "fullScreenBidder").getClass().getSimpleName());
                }
            }
            // The network name shows which source served the ad.
            System.out.println("displayAd(level_end): " + net.displayAd("level_end") + " by " + net.getLastDisplayAdNetworkName());
            await(() -> heard.contains("adDismissed()"));
            System.out.println("displayRewardedAd(bonus_coins): " + net.displayRewardedAd("bonus_coins") + " by " + net.getLastRewardedAdNetworkName());
            await(() -> heard.contains("adRewarded[0]"));
            // "bid-unity" skips the banner, as the doc above notes.
            if (!params.equals("bid-unity")) {
                net.showBanner(5, "menu");
                await(() -> heard.contains("adBannerReady()"));
                // Reads the banner tier's view, then follows first children down to the innermost
                // view, which is the one the network placed in the layout.
                View shown = (View) field(field(adController(), MWAdNetController.class, "bannerTier"), MWAdNetTier.class, "appBannerView");
                while (shown instanceof ViewGroup && ((ViewGroup) shown).getChildCount() > 0) shown = ((ViewGroup) shown).getChildAt(0);
                System.out.println("banner in the game's layout: " + shown.getClass().getName() + ", attached " + shown.isAttachedToWindow());
                net.clearBanner();
                ShadowLooper.idleMainLooper();
            }
        }
        // A static switch on Chartboost that makes it return no fill. It is reset at the end of
        // this step, so later steps are unaffected.
        Chartboost.noFill = true;
        System.out.println("== chartboost.json, Chartboost has no fill");
        UnityAdControl noFill = startAds("chartboost");
        // With no fill, the interstitial comes from the MWX2 backfill, whose creative is loaded on
        // each poll.
        await(() -> { creative("MWX2 Interstitial", "interstitial", "mraid://load"); return noFill.isInterstitialReady(); });
        System.out.println("displayAd(level_end): " + noFill.displayAd("level_end") + " by " + noFill.getLastDisplayAdNetworkName());
        closeAdScreen(false);
        await(() -> heard.contains("adDismissed()"));
        Chartboost.noFill = false;
    }

    /** The fast ad: the params' source marked fca is saved as MWFastAd.json, and the next start requests and shows it. */
    private void fastAd() throws Exception {
        System.out.println("== fastad.json");
        // The first start only saves MWFastAd.json from the params.
        startAds("fastad");
        System.out.println("MWFastAd.json saved: " + controller.get().getFileStreamPath("MWFastAd.json").exists());
        // The second start finds the saved file and requests the fast ad.
        UnityAdControl fast = startAds("fastad");
        // The controller's private fast-ad adapter, read by reflection.
        MWAdNetAdapter fastAd = (MWAdNetAdapter) field(adController(), MWAdNetController.class, "fastAd");
        // Marks the fast ad's creative as loaded on each poll, until the adapter is ready and ads
        // are due.
        await(() -> { loadCreative(fastAd, MWFastAdAdapter.class); return fastAd.isAdReady() && fast.isTimeForAd(); });
        System.out.println("displayAd(level_end): " + fast.displayAd("level_end") + " by " + fast.getLastDisplayAdNetworkName() + " (fast ad)");
        closeAdScreen(false);
        await(() -> heard.contains("adDismissed()"));
        // The last ad request is expected to be the fast ad's, and it is checked for the fca:1
        // keyword.
        String request = java.net.URLDecoder.decode(AdServerEndpoints.adRequests.get(AdServerEndpoints.adRequests.size() - 1), "UTF-8");
        System.out.println("the fast ad's request carries fca:1: " + request.contains("fca:1"));
    }

    /**
     * The below-floor module: a source asks for more than the server's price and allows ads below its floor; the
     * module keeps the best of them (the others get a loss notice) and shows it, with its win notice, when no tier has
     * an ad.
     */
    private void belowFloor() throws Exception {
        System.out.println("== belowfloor.json");
        // The hits list size before the step, so only this step's win and loss notices are
        // printed.
        int before = AdServerEndpoints.hits.size();
        UnityAdControl floor = startAds("belowfloor");
        // The controller's private below-floor module, read by reflection.
        MWAdNetAdapter module = (MWAdNetAdapter) field(adController(), MWAdNetController.class, "belowFloorModule");
        // Loads the below-floor source's creative on each poll, until the module holds an ad and
        // ads are due.
        await(() -> { creative("MWX2 Below Floor", "interstitial", "mraid://load"); return module.isAdReady() && floor.isTimeForAd(); });
        System.out.println("below-floor ad at " + module.getAdPrice() + ", displayAd(level_end): " + floor.displayAd("level_end"));
        closeAdScreen(false);
        await(() -> heard.contains("adDismissed()"));
        // Only win and loss notices are printed. Other tracker hits in the range are skipped.
        for (String hit : AdServerEndpoints.hits.subList(before, AdServerEndpoints.hits.size()))
            if (hit.startsWith("/ads/track/win") || hit.startsWith("/ads/track/loss")) System.out.println("server got " + hit);
    }

    /**
     * The demographic demo ad: the game allows it, the params allow a demo ask and no source has an ad, so an ad asks
     * the player (gender, then at the next ad the age range), who answers; the answers are kept.
     */
    private void demoAd() throws Exception {
        System.out.println("== demo.json, Unity Ads has no fill");
        // A static switch on UnityAds that forces no fill. It is reset at the end of this step.
        UnityAds.noFill = true;
        UnityAdControl demo = startAds("demo");
        demo.allowDemographicAds();
        // Two rounds: the first ad asks for the gender and the second for the age range. Each
        // answer is tapped in its round.
        for (String answer : new String[] {"Female", "35-44"}) {
            // Advances the clock 10 s before each ad.
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            System.out.println("displayAd(level_end): " + demo.displayAd("level_end"));
            ActivityController<MWInternalAdActivity> ask = Robolectric.buildActivity(MWInternalAdActivity.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
            // The question panel is the first child of the first child of the content view.
            ViewGroup question = (ViewGroup) ((ViewGroup) ((ViewGroup) ask.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
            StringBuilder choices = new StringBuilder();
            // Starts at 1 because child 0 is the question's TextView. The rest are answer buttons.
            for (int i = 1; i < question.getChildCount(); i++) {
                Button choice = (Button) question.getChildAt(i);
                choices.append(" [").append(choice.getText()).append("]");
                // contentEquals compares the button's CharSequence with the answer, whatever its
                // concrete type.
                if (answer.contentEquals(choice.getText())) choice.performClick();
            }
            System.out.println(((TextView) question.getChildAt(0)).getText() + "" + choices + ", the player taps " + answer);
            ask.pause().stop().destroy();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        // Shows the two answers the player gave.
        System.out.println("getGender: " + demo.getGender() + ", getAgeRange: " + demo.getAgeRange());
        UnityAds.noFill = false;
    }

    /** A new UnityAdControl over a params file, once adParamsReady came; the callbacks heard are those since. */
    private UnityAdControl startAds(String params) throws Exception {
        // Cleared before the control is built, so `heard` holds only this control's callbacks.
        heard.clear();
        UnityAdControl ads = new UnityAdControl(controller.get(), game, ParamsEndpoints.url(params), false, true, false, "2022.3.20f1");
        await(() -> heard.contains("adParamsReady()"));
        return ads;
    }

    /**
     * Reads a private field by reflection. With a null owner it reads a static field.
     */
    private static Object field(Object owner, Class<?> declaring, String name) throws ReflectiveOperationException {
        Field field = declaring.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The controller that the last UnityAdControl made. */
    private static MWAdNetController adController() throws ReflectiveOperationException {
        // The controller singleton held in a static field. Each new ad control replaces it.
        return (MWAdNetController) field(null, MWAdNetController.class, "_instance");
    }

    /** The creative's part for the MRAID interstitial the fast ad holds: it has loaded. */
    private static void loadCreative(Object owner, Class<?> declaring) {
        try {
            Object ad = field(owner, declaring, "interstitial");
            // Does nothing until the interstitial and its controller exist, so polling can call it
            // early.
            if (ad == null || ((Interstitial) ad).getMraidViewController() == null) return;
            WebView web = ((Interstitial) ad).getMraidViewController().getWebView();
            // add returns false for a WebView already in `loaded`, so the load is reported only
            // once.
            if (loaded.add(web)) shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mraid://load");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An MWX2 ad shows its own screen: it is started, and the creative in it grants the reward (rewarded)
     * and closes it. The other networks' stand-ins close their own.
     */
    private static void closeAdScreen(boolean rewarded) throws Exception {
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Nothing was started, which is the case for networks whose screens close themselves.
        if (shown == null) return;
        System.out.println("ad screen: " + shown.getComponent().getShortClassName());
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(shown.getComponent().getClassName()).asSubclass(Activity.class), shown).setup();
        // Breadth-first walk: each ViewGroup's children are appended to the list the loop is
        // iterating, so every descendant is visited.
        List<View> views = new ArrayList<>(List.of(screen.get().getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ViewGroup)
                for (int c = 0; c < ((ViewGroup) views.get(i)).getChildCount(); c++) views.add(((ViewGroup) views.get(i)).getChildAt(c));
            if (views.get(i) instanceof WebView) {
                // Grants the reward before closing, as a rewarded creative does.
                if (rewarded) creative((WebView) views.get(i), "mraid://MNReward?type=Coins&amount=10");
                creative((WebView) views.get(i), "mraid://close");
            }
        }
        // Tears down the screen, as closing it would.
        screen.pause().stop().destroy();
    }

    /** The creative's part (Robolectric's WebView runs no script): a navigation it makes, in the named MWX2 source's ad. */
    private static void creative(String source, String ad, String url) {
        try {
            Field instance = MWAdNetController.class.getDeclaredField("_instance");
            instance.setAccessible(true);
            // The current controller's sources by name. Before the params arrive this is null, and
            // the method then returns.
            Map<String, ?> sources = ((MWAdNetController) instance.get(null)).getSourcesByName();
            Object adapter = sources == null ? null : sources.get(source);
            Field field = MWMWX2Adapter.class.getDeclaredField(ad);
            field.setAccessible(true);
            // The named field of the MWX2 adapter, such as "interstitial". It is null while the ad
            // is not yet created.
            Object held = adapter == null ? null : field.get(adapter);
            if (held == null) return;
            Field banner = Banner.class.getDeclaredField("mraidBannerViewController");
            banner.setAccessible(true);
            // Interstitials and rewardables expose their controller. Banners keep it in a private
            // field.
            Object view = held instanceof Interstitial ? ((Interstitial) held).getMraidViewController()
                    : held instanceof Rewardable ? ((Rewardable) held).getMraidViewController() : banner.get(held);
            // Waits for a controller and, for banners and rewardables, a parsed response, so the
            // load is not reported before there is an ad.
            if (view == null || (held instanceof MWXBanner && ((MWXBanner) held).getAdResponse() == null)
                    || (held instanceof Rewardable && ((Rewardable) held).getAdResponse() == null)) return;
            WebView web = ((MraidViewController<?>) view).getWebView();
            // A load is reported only once per WebView. Other calls, such as close, always go
            // through.
            if (url.equals("mraid://load") && !loaded.add(web)) return;
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void bannerCreative() {
        // Either banner view may hold the ad, so both are loaded.
        creative("MWX2 Banner", "bannerView", "mraid://load");
        creative("MWX2 Banner", "precacheView", "mraid://load");
    }

    /** The ad views whose creative has loaded. */
    private static final java.util.Set<WebView> loaded = new java.util.HashSet<>();

    /** Runs the main looper (and its clock) until done, while the background threads work. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 400 polls of 25 ms each, about 10 s of real time and 10 s of looper time. The
        // looper is advanced so that delayed main-thread work progresses, too.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
        // A further 400 ms of looper time, even when the condition was never met. A timeout
        // therefore does not fail the run, and work posted just before it ends still runs.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    /** Prints the UnitySendMessage calls that arrived since the last print. */
    private void printMessages() {
        // Prints from `printed` up to the current size, so each message is printed once.
        for (; printed < UnityPlayer.sentMessages.size(); printed++) {
            String[] m = UnityPlayer.sentMessages.get(printed);
            System.out.println("UnitySendMessage " + m[0] + "." + m[1] + " " + m[2]);
        }
    }
}
