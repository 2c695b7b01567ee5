/*
 * Checks SFLNotificationServices against Robolectric's alarm and notification managers. Scheduling
 * sets an alarm, firing the alarm posts a notification, and tapping the notification starts
 * SFLLaunchActivity with the scheduled data. Setup starts the launch activity first and then
 * creates the "daily" channel that the scheduling calls name. The fire helper triggers one alarm,
 * idles the main looper so the broadcast is handled, and fetches the notification posted under the
 * given id.
 */
package com.cyreno.sflnativeandroidutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SFLNotificationServicesTest {
    private final SFLNotificationServices services = SFLNotificationServices.instance();
    private Application app;
    private NotificationManager notificationManager;
    private ShadowAlarmManager alarms;
    /**
     * Captured in setup so that trigger times can be written as offsets from it, such as now +
     * 60_000 for one minute later.
     */
    private long now;

    @Before
    public void startGameWithChannel() {
        // Started before any call to the services. The last test shows they report notifications
        // as disabled once UnityPlayer.currentActivity is null.
        Robolectric.buildActivity(SFLLaunchActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        notificationManager = app.getSystemService(NotificationManager.class);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        now = System.currentTimeMillis();
        services.createNotificationChannel("daily", "Daily challenge", "Reminders", NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * The notification is looked up by the third scheduling argument. For example, the first test
     * passes 7 there and 70 as the fourth, and fetches notification 7.
     */
    private Notification fire(ScheduledAlarm alarm, int requestCode) {
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        return shadowOf(notificationManager).getNotification(requestCode);
    }

    @Test
    public void alarmPostsTheNotificationAndItsTapOpensTheGameWithItsData() throws Exception {
        // As the assertions below use them, the arguments are: trigger time, repeat interval (0
        // for one-shot), two ids, channel, title, ticker, text, small and large icon names, and
        // the data handed back on tap.
        services.scheduleNotification(now + 60_000, 0, 7, 70, "daily", "Daily challenge", "New puzzle",
                "Today's puzzle is ready", "notification_icon", "notification_icon", "daily:15");
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // A one-shot wall-clock alarm: type RTC, set for the given time, with no interval.
        assertEquals(AlarmManager.RTC, scheduled.get(0).getType());
        assertEquals(now + 60_000, scheduled.get(0).getTriggerAtMs());
        assertEquals(0, scheduled.get(0).getIntervalMs());

        Notification posted = fire(scheduled.get(0), 7);
        assertEquals("daily", posted.getChannelId());
        assertEquals("Daily challenge", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Today's puzzle is ready", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("New puzzle", posted.tickerText);
        // The small icon name is resolved to a drawable resource id in the app package.
        assertEquals(app.getResources().getIdentifier("notification_icon", "drawable", app.getPackageName()), posted.getSmallIcon().getResId());
        assertNotNull(posted.getLargeIcon());
        assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // Sending the content intent must start SFLLaunchActivity with the data string in the
        // "data" extra.
        posted.contentIntent.send();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals(SFLLaunchActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals("daily:15", tapped.getStringExtra("data"));
    }

    @Test
    public void aRescheduledNotificationsTapCarriesItsNewData() throws Exception {
        // Both schedules use id 7. After the first fires, the second schedule must replace the tap
        // intent, so the second tap carries daily:16 rather than daily:15.
        services.scheduleNotification(now + 60_000, 0, 7, 70, "daily", "t", "", "x", "notification_icon", null, "daily:15");
        fire(alarms.getScheduledAlarms().get(0), 7);
        services.scheduleNotification(now + 120_000, 0, 7, 70, "daily", "t", "", "x", "notification_icon", null, "daily:16");
        fire(alarms.getScheduledAlarms().get(0), 7).contentIntent.send();
        assertEquals("daily:16", shadowOf(app).getNextStartedActivity().getStringExtra("data"));
    }

    @Test
    public void repeatingAlarmIsReplacedByItsRequestCodeAndCancelledByIt() {
        // 86_400_000 ms is one day, kept on the alarm as the repeat interval.
        services.scheduleNotification(now + 3_600_000, 86_400_000, 8, 8, "daily", "t", "", "x", "notification_icon", null, "");
        assertEquals(86_400_000, alarms.getScheduledAlarms().get(0).getIntervalMs());

        // Scheduling again with ids 8 replaces the repeating alarm rather than adding one. Ids 9
        // add a second alarm, so there are two.
        services.scheduleNotification(now + 7_200_000, 0, 8, 8, "daily", "t2", "", "x", "notification_icon", null, "");
        services.scheduleNotification(now + 60_000, 0, 9, 9, "daily", "t3", "", "x", "notification_icon", null, "");
        assertEquals(2, alarms.getScheduledAlarms().size());

        // Cancelling by 8 leaves only the id 9 alarm, which is then fired to confirm it is the
        // "t3" one.
        services.cancelNotification(8);
        List<ScheduledAlarm> left = alarms.getScheduledAlarms();
        assertEquals(1, left.size());
        assertEquals("t3", fire(left.get(0), 9).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void notificationWithoutLargeIconTickerOrDataIsPostedWithoutTapAction() {
        // Strings from C# arrive as new objects, never as the literal "".
        services.scheduleNotification(now, 0, 5, 5, "daily", "t", new String(""), "x", null, null, new String(""));
        // With no small icon name, the app's own icon is used. A null large icon, an empty ticker
        // and empty data give no large icon, no ticker and no tap action.
        Notification posted = fire(alarms.getScheduledAlarms().get(0), 5);

        assertNotNull(posted);
        assertEquals(app.getApplicationInfo().icon, posted.getSmallIcon().getResId());
        assertNull(posted.getLargeIcon());
        assertNull(posted.tickerText);
        assertNull(posted.contentIntent);
    }

    @Test
    public void clearAllRemovesShownNotificationsButKeepsAlarms() {
        services.scheduleNotification(now, 0, 1, 1, "daily", "t", "", "x", "notification_icon", null, "d");
        services.scheduleNotification(now, 0, 2, 2, "daily", "t", "", "x", "notification_icon", null, "d");
        // Both alarms are due now, but only the one for id 1 is fired, so one notification is
        // active.
        fire(alarms.getScheduledAlarms().get(0), 1);
        assertEquals(1, notificationManager.getActiveNotifications().length);

        // Clearing removes the shown notification yet leaves the unfired id 2 alarm scheduled.
        services.clearAllNotifications();
        assertEquals(0, notificationManager.getActiveNotifications().length);
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void channelIsCreatedWithVibrationAndGreenLightAndDeleted() {
        NotificationChannel channel = notificationManager.getNotificationChannel("daily");
        assertEquals("Daily challenge", channel.getName());
        assertEquals("Reminders", channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue(channel.shouldVibrate());
        assertTrue(channel.shouldShowLights());
        // 0xFF00FF00 is opaque green in ARGB.
        assertEquals(0xFF00FF00, channel.getLightColor());

        services.deleteNotificationChannel("daily");
        // After deletion, the manager returns null for the channel id.
        assertNull(notificationManager.getNotificationChannel("daily"));
    }

    @Test
    public void notificationsEnabledFollowsTheSystemAndIsFalseWithoutActivity() {
        // While an activity is current, the answer follows the notification manager's enabled
        // flag.
        assertTrue(services.areAppNotificationsEnabled());
        shadowOf(notificationManager).setNotificationsEnabled(false);
        assertFalse(services.areAppNotificationsEnabled());

        shadowOf(notificationManager).setNotificationsEnabled(true);
        // With no current activity, the check returns false even though the system flag is true.
        UnityPlayer.currentActivity = null;
        assertFalse(services.areAppNotificationsEnabled());
    }
}
