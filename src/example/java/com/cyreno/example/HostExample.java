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
import android.net.Uri;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.credentials.CredentialManager;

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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.AdServerEndpoints;
import standin.LocalServer;
import standin.MwesEndpoints;

/**
 * The start: does Unity's part and no more. It launches the activity that the manifest names as the
 * launcher, makes the calls the game's scripts make, and prints what comes back to Unity.
 * Run it with: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private int printed;
    private int hitsPrinted;
    private ActivityController<? extends Activity> controller;

    @Test
    public void run() throws Exception {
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
        mwes();
        mwxInterstitial();
        mwxRewarded();
        mwxBanner();
        mwxNative();
        mwxBrowser();
        mwxWinAndLoss();
        processKiller();
    }

    /** Android starts the launcher activity that the manifest names. */
    private void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher: " + launch.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(launcher, launch).setup();
        printMessages();
    }

    /** A deep link arrives while the game runs. */
    private void deepLink() {
        System.out.println("GetLaunchURL: \"" + SFLLaunchActivity.GetLaunchURL() + "\"");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("pyramidfree://open/daily?day=15")));
        ShadowLooper.idleMainLooper();
        printMessages();
        System.out.println("GetLaunchURL: " + SFLLaunchActivity.GetLaunchURL());
    }

    /** The deferred deep link lands in its preferences file while the game runs. */
    private void deferredDeepLink() {
        RuntimeEnvironment.getApplication().getSharedPreferences("google.analytics.deferred.deeplink.prefs", Context.MODE_PRIVATE)
                .edit().putString("deeplink", "pyramidfree://open/promo?id=spring").commit();
        ShadowLooper.idleMainLooper();
        printMessages();
    }

    /** The system hands the window new insets (a display cutout and the status bar). */
    private void windowInsets() {
        WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 63, 0, 0))
                .setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(480, 0, 600, 80), null, null))
                .build();
        controller.get().getWindow().getDecorView().dispatchApplyWindowInsets(insets);
        printMessages();
        String[] sent = UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1);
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
        String encoded = SFLUtils.EncodeStringForUnity("Pyramide à 15 €");
        System.out.println("EncodeStringForUnity: " + encoded.trim() + " DecodeStringFromUnity: " + SFLUtils.DecodeStringFromUnity(encoded));
        System.out.println("IsDontKeepActivitiesOn: " + SFLUtils.IsDontKeepActivitiesOn() + ", isDeviceGo: " + SFLUtils.isDeviceGo()
                + ", IsSoftNavigationBar: " + SFLUtils.IsSoftNavigationBar() + ", IsRunningOnChromeOS: " + SFLUtils.IsRunningOnChromeOS());
        System.out.println("GetAmazonAdvertisingID: " + SFLUtils.GetAmazonAdvertisingID()
                + ", GetAmazonLimitAdTrackingPreference: " + SFLUtils.GetAmazonLimitAdTrackingPreference());
        SFLUtils.OpenAppSettingsPage();
        SFLUtils.OpenAppNotificationsPage();
        SFLUtils.OpenDeveloperOptionsScreen();
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started.getAction() + " " + (started.getData() != null ? started.getData() : started.getExtras()));
        }
    }

    /** The game asks for the advertising id, which comes back as a message. */
    private void advertisingId() throws InterruptedException {
        SFLUtils.RequestDeviceAdvertisingId();
        for (int i = 0; i < 100 && printed == UnityPlayer.sentMessages.size(); i++) {
            Thread.sleep(50);
        }
        printMessages();
        System.out.println("GetDeviceAdvertisingId: " + SFLUtils.GetDeviceAdvertisingId() + ", IsLimitAdTrackingEnabled: " + SFLUtils.IsLimitAdTrackingEnabled());
    }

    /** The game keeps a value in the default preferences and reads it back. */
    private void sharedPreferences() {
        String defaultName = RuntimeEnvironment.getApplication().getPackageName() + "_preferences";
        SFLUtils.SetDefaultSharedPreferencesString("player_name", "Ada");
        System.out.println("GetSharedPreferencesStringSanitized: " + SFLUtils.GetSharedPreferencesStringSanitized(defaultName, "player_name").trim());
        SFLUtils.ClearSharedPreferences(defaultName);
        System.out.println("after ClearSharedPreferences: " + SFLUtils.GetSharedPreferencesStringSanitized(defaultName, "player_name"));
        SFLUtils.SetDefaultSharedPreferencesString("player_name", "Ada");
        SFLUtils.ClearDefaultSharedPreferences();
        System.out.println("after ClearDefaultSharedPreferences: " + SFLUtils.GetSharedPreferencesStringSanitized(defaultName, "player_name"));
    }

    /** Local notifications: a channel, a one-shot and a daily reminder, the alarm firing, a tap, cancel and clear. */
    private void notifications() {
        Application app = RuntimeEnvironment.getApplication();
        SFLNotificationServices notifications = SFLNotificationServices.instance();
        notifications.createNotificationChannel("daily", "Daily challenge", "Reminders of the daily challenge", NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        NotificationChannel channel = notificationManager.getNotificationChannel("daily");
        System.out.println("channel: " + channel.getId() + " \"" + channel.getName() + "\" importance " + channel.getImportance());
        System.out.println("areAppNotificationsEnabled: " + notifications.areAppNotificationsEnabled());
        long now = System.currentTimeMillis();
        notifications.scheduleNotification(now + 60_000, 0, 7, 7, "daily", "Daily challenge", "New puzzle",
                "Today's puzzle is ready", "notification_icon", "notification_icon", "daily:15");
        notifications.scheduleNotification(now + 3_600_000, 86_400_000, 8, 8, "daily", "Come back", "",
                "Your pyramid is waiting", "notification_icon", null, "");
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            System.out.println("alarm: in " + (alarm.getTriggerAtMs() - now) / 1000 + " s, repeats every " + alarm.getIntervalMs() / 1000 + " s");
        }
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        ShadowLooper.idleMainLooper();
        for (StatusBarNotification posted : notificationManager.getActiveNotifications()) {
            Notification n = posted.getNotification();
            System.out.println("posted #" + posted.getId() + " on " + n.getChannelId() + ": " + n.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getString(Notification.EXTRA_TEXT) + ", small icon " + app.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
            try {
                n.contentIntent.send();
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
            Intent tapped = shadowOf(app).getNextStartedActivity();
            System.out.println("tap opens " + tapped.getComponent().getShortClassName() + " with data " + tapped.getStringExtra("data"));
        }
        notifications.cancelNotification(8);
        System.out.println("after cancelNotification(8): " + alarms.getScheduledAlarms().size() + " alarm(s)");
        notifications.clearAllNotifications();
        System.out.println("after clearAllNotifications: " + notificationManager.getActiveNotifications().length + " shown");
        notifications.deleteNotificationChannel("daily");
        System.out.println("after deleteNotificationChannel: " + notificationManager.getNotificationChannel("daily"));
    }

    /** Sign in with Google (the account is on the device), then silently, then sign out. */
    private void googleSignIn() throws InterruptedException {
        CredentialManager.accounts.add("player@example.com");
        signIn(false);
        signIn(true);
        SFLGoogleSignIn.StartGoogleSignOutFlow();
        System.out.println("StartGoogleSignOutFlow");
        signIn(true);
    }

    private void signIn(boolean silent) throws InterruptedException {
        CountDownLatch answered = new CountDownLatch(1);
        SFLGoogleSignIn.StartGoogleSignInFlow("1234-game-server.apps.example", silent, (success, email, token, message) -> {
            System.out.println("OnCallback(" + success + ", " + email + ", " + token + ", \"" + message + "\")");
            answered.countDown();
        });
        answered.await(5, TimeUnit.SECONDS);
    }

    /** The game renders two lines of text and packs them one above the other. */
    private void renderText() {
        String[] lines = {SFLUtils.EncodeStringForUnity("Daily Challenge"), SFLUtils.EncodeStringForUnity("Score: 1200")};
        SFLTextRenderer.RenderText(lines, 32f, 512f, new SFLTextRendererCB() {
            @Override
            public SFLTexturePackerResults PackRectangles(SFLPackedTextureArguments arguments) {
                int count = arguments.widths.length;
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
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("stats.db"), null)) {
            db.execSQL("CREATE TABLE results (level INTEGER, score INTEGER)");
            db.execSQL("INSERT INTO results VALUES (1, 1200), (2, 950)");
            db.setVersion(3);
        }
        System.out.println("GetDatabaseQueryData: \"" + SFLDatabaseQuery.GetDatabaseQueryData("stats.db", "SELECT level, score FROM results ORDER BY level") + "\"");
        SFLDatabaseQuery.DeleteDatabase("stats.db");
        System.out.println("after DeleteDatabase: file exists " + app.getDatabasePath("stats.db").exists());
    }

    /** The game leaves the process killer on; the player leaves the game for five minutes. */
    private void processKiller() {
        new SFLProcessKiller(controller.get(), 300, true);
        controller.pause().stop();
        ShadowLooper.idleMainLooper(300, TimeUnit.SECONDS);
        System.out.println("after 300 s in the background: activity finishing " + controller.get().isFinishing()
                + ", process kill requested " + ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * The game starts the event service (MW user id and country code first), then reports a session
     * with an event. The local server stands in for the maker's; the settings point the code at it.
     */
    private void mwes() throws Exception {
        LocalServer.start();
        MWIDController.MWID_URL = LocalServer.url("/api/mw-id");
        GeoController.GEO_URL = LocalServer.url("/ads/adserver/geo");
        MWESController.setEndpoint(LocalServer.url("/mwes/events"));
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
        await(() -> mwid[0] != null && PreferenceManager.getDefaultSharedPreferences(controller.get()).contains("cachedCountryISOCode"));
        System.out.println("MWESController.getMWID " + MWESController.getMWID() + ", getCountryISOCode "
                + MWESController.getCountryISOCode(controller.get()));

        MWESController.startSession("ac2");
        HashMap<String, Object> event = new HashMap<>();
        event.put("event", "level_complete");
        event.put("level", 3);
        MWESController.addEvent(event, "ac2");
        MWESController.endSession("ac2");
        MWESController.uploadEvents();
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
        MWXSettings.startSession(app, LocalServer.host());
        MWXInterstitial interstitial = MWXInterstitial.getInterstitial(controller.get(), "interstitial-unit", Map.of("gdpr", "0"));
        interstitial.unityActivity = controller.get();
        interstitial.setListener(printer(MWXInterstitialListener.class));
        interstitial.setHostname(LocalServer.url("/ads/adserver/m/ad"));
        interstitial.loadAd();
        await(() -> interstitial.getAdResponse() != null);
        WebView ad = ((Interstitial) interstitial).getMraidViewController().getWebView();
        creative(ad, "mraid://load");
        System.out.println("showAd " + interstitial.showAd());
        ActivityController<MraidInterstitialActivity> screen = Robolectric.buildActivity(MraidInterstitialActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        creative(ad, "mraid://open?url=" + Uri.encode(LocalServer.url("/ads/landing?from=interstitial")));
        Intent browser = shadowOf(app).getNextStartedActivity();
        System.out.println("the click opens " + browser.getComponent().getShortClassName() + " on " + browser.getStringExtra("MNECTAR_DESTINATION_URL_KEY"));
        Robolectric.buildActivity(MWXBrowser.class, browser).setup().destroy();
        creative(ad, "mraid://close");
        screen.pause().stop().destroy();
        printHits(4);
    }

    /** A rewarded ad: the creative grants its reward through the MNReward bridge before the player closes it. */
    private void mwxRewarded() throws Exception {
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
        creative(ad, "mraid://MNReward?type=Coins&amount=10");
        creative(ad, "mraid://close");
        screen.pause().stop().destroy();
        printHits(1);
    }

    /** A banner in the game's layout: loaded, expanded and collapsed by the creative, refreshed after 30 s. */
    private void mwxBanner() throws Exception {
        Activity activity = controller.get();
        MWXBanner banner = MWXBanner.getBanner(activity, "banner-unit", 30, Map.of("gdpr", "0"));
        banner.activity = activity;
        banner.width = 320;
        banner.height = 50;
        banner.setLayoutParams(new FrameLayout.LayoutParams(640, 100, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        banner.setHostname(LocalServer.url("/ads/adserver/m/ad"));
        banner.setListener(printer(MWXBannerListener.class));
        activity.addContentView(banner, banner.getLayoutParams());
        banner.loadAd();
        await(() -> banner.getAdResponse() != null);
        WebView ad = bannerWebView(banner);
        creative(ad, "mraid://load");
        System.out.println("banner shows " + banner.getChildCount() + " ad view, request " + banner.getMWXRequestID());
        banner.allowClicks();
        creative(ad, "mraid://expand");
        creative(ad, "mraid://close");
        String first = banner.getMWXRequestID();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        await(() -> banner.getAdResponse() != null && !first.equals(banner.getMWXRequestID()));
        creative(bannerWebView(banner), "mraid://load");
        System.out.println("after the refresh the banner shows request " + banner.getMWXRequestID());
        banner.setListener(null);
        ((ViewGroup) banner.getParent()).removeView(banner);
        banner.clearBanner();
        printHits(2);
    }

    private static WebView bannerWebView(MWXBanner banner) throws ReflectiveOperationException {
        Field current = Banner.class.getDeclaredField("mraidBannerViewController");
        current.setAccessible(true);
        return ((MraidBannerViewController) current.get(banner)).getWebView();
    }

    /** A native ad: its assets, then its impression and a click, which opens the in-app browser. */
    private void mwxNative() throws Exception {
        String[] state = new String[1];
        Native ad = new Native(controller.get(), "native-unit", new Native.NativeAdListener() {
            public void nativeAdLoaded() {
                state[0] = "loaded";
            }

            public void nativeAdError() {
                state[0] = "error";
            }
        });
        ad.setHostname(LocalServer.host() + "/ads/adserver");
        ad.setKeywords("gdpr:0");
        ad.loadAd();
        await(() -> state[0] != null);
        System.out.println("native " + state[0] + ": \"" + ad.getTitleText() + "\" \"" + ad.getMainText() + "\" ["
                + ad.getCallToActionText() + "] icon " + ad.getIconImage().length + " bytes of PNG");
        ad.impression();
        ad.click();
        Intent browser = shadowOf(controller.get()).getNextStartedActivity();
        System.out.println("the click opens " + browser.getStringExtra("MNECTAR_DESTINATION_URL_KEY"));
        Robolectric.buildActivity(MWXBrowser.class, browser).setup().destroy();
        printHits(3);
    }

    /** The in-app browser: a page, a link followed, then back, forward, refresh and close from its footer. */
    private void mwxBrowser() {
        MWXBrowser.open(controller.get(), "https://advertiser.example/offer");
        ActivityController<MWXBrowser> browser = Robolectric.buildActivity(MWXBrowser.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup();
        ViewGroup footer = browser.get().findViewById(1);
        WebView page = (WebView) ((ViewGroup) footer.getParent()).getChildAt(1);
        System.out.println("browser loads " + shadowOf(page).getLastLoadedUrl());
        shadowOf(page).pushEntryToHistory("https://advertiser.example/offer");
        shadowOf(page).pushEntryToHistory("https://advertiser.example/details");
        for (int i = 0; i < 4; i++) {
            footer.getChildAt(i).performClick();
        }
        System.out.println("back " + shadowOf(page).getGoBackInvocations() + ", forward " + shadowOf(page).getGoForwardInvocations()
                + ", refresh " + shadowOf(page).getReloadInvocations() + ", close: finishing " + browser.get().isFinishing());
        browser.pause().stop().destroy();
    }

    /** The ad library tells the ad server whether its ad won the auction (price, min to win) or lost (the price that won). */
    private void mwxWinAndLoss() throws Exception {
        for (boolean won : new boolean[] {true, false}) {
            MWXInterstitial interstitial = MWXInterstitial.getInterstitial(controller.get(), "interstitial-unit", Map.of("gdpr", "0"));
            interstitial.setHostname(LocalServer.url("/ads/adserver/m/ad"));
            interstitial.loadAd();
            await(() -> interstitial.getAdResponse() != null);
            if (won) {
                interstitial.sendWin("1.25", "0.80");
            } else {
                interstitial.sendLoss("2.10");
            }
            printHits(1);
            interstitial.cleanup();
        }
    }

    /** The creative's part: a navigation its script makes, as the WebView hands it to the SDK. */
    private static void creative(WebView ad, String url) {
        shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, url);
    }

    /** A listener of the given kind that prints each callback (and a reward's type). */
    private static <T> T printer(Class<T> kind) {
        return kind.cast(Proxy.newProxyInstance(kind.getClassLoader(), new Class<?>[] {kind}, (proxy, method, args) -> {
            System.out.println(kind.getSimpleName() + "." + method.getName()
                    + (args != null && args.length > 1 && args[1] instanceof MWXReward ? " " + ((MWXReward) args[1]).getType() : ""));
            return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
        }));
    }

    /** Waits for that many more hits on the ad server's trackers, then prints the new ones. */
    private void printHits(int more) throws InterruptedException {
        int expected = hitsPrinted + more;
        await(() -> AdServerEndpoints.hits.size() >= expected);
        for (; hitsPrinted < AdServerEndpoints.hits.size(); hitsPrinted++) {
            System.out.println("server got " + AdServerEndpoints.hits.get(hitsPrinted));
        }
    }

    /** Runs the main looper (and its clock) until done, while the background threads work. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    /** Prints the UnitySendMessage calls that arrived since the last print. */
    private void printMessages() {
        for (; printed < UnityPlayer.sentMessages.size(); printed++) {
            String[] m = UnityPlayer.sentMessages.get(printed);
            System.out.println("UnitySendMessage " + m[0] + "." + m[1] + " " + m[2]);
        }
    }
}
