/*
 * Lazily created singleton that manages notification channels and schedules, cancels and clears
 * local notifications. scheduleNotification packs every notification field into a broadcast intent
 * for SFLAlarmReceiver and registers it with AlarmManager under a request code. cancelNotification
 * rebuilds a matching PendingIntent from that same code to stop the alarm. Every method reaches
 * the system through SFLUtils.GetCurrActivity; only areAppNotificationsEnabled checks that
 * activity for null, returning false when it is missing.
 */
package com.cyreno.sflnativeandroidutils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

public class SFLNotificationServices
{
	private static final String LOG_TAG = "SFLNotificationServices";
	
	private static SFLNotificationServices _instance = null;
	/**
	 * The instance is created on the first call and reused for every later one.
	 */
	public static SFLNotificationServices instance ()
	{
		if (_instance == null)
		{
			_instance = new SFLNotificationServices ();
		}
		return _instance;
	}
	
	private SFLNotificationServices () {}
	
    public void createNotificationChannel ( String channelID, String name, String description, int importance )
	{
		// importance is passed straight to NotificationChannel, so it is expected to be one of
		// NotificationManager's IMPORTANCE_ values; creating a channel whose ID already exists
		// updates it rather than adding a second one.
		NotificationChannel channel = new NotificationChannel(channelID, name, importance);
		channel.setDescription(description);
		channel.enableVibration(true);
		channel.enableLights(true);
		channel.setLightColor(Color.GREEN);

        Activity activity = SFLUtils.GetCurrActivity ();
        NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
	}

	public void deleteNotificationChannel ( String channelID )
	{
        Activity activity = SFLUtils.GetCurrActivity ();
        NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.deleteNotificationChannel(channelID);
	}

    // NOTES - Be sure your app has the notification permission
    public void scheduleNotification (
            long startSeconds,
            long delayInSeconds,
            int requestCode,
            int notificationID,
            String channelID,
            String title,
            String ticker,
            String text,
            String iconSmall,
            String iconLarge,
            String notificationData )
    {
        // startSeconds is passed unchanged as the RTC trigger time, which AlarmManager reads as
        // milliseconds since the epoch; delayInSeconds is likewise used as the repeat interval in
        // milliseconds.
        Activity activity = SFLUtils.GetCurrActivity ();
        Intent intent = new Intent (activity, SFLAlarmReceiver.class);
        // SFLAlarmReceiver uses this code as the notification ID as well as for its tap intent.
        intent.putExtra ("requestCode", requestCode);
        intent.putExtra ("notificationID", notificationID);
        intent.putExtra ("notificationChannelID", channelID);
        intent.putExtra ("title", title);
        intent.putExtra ("text", text);
        intent.putExtra ("ticker", ticker);
        intent.putExtra ("iconSmall", iconSmall);
        intent.putExtra ("iconLarge", iconLarge);
        intent.putExtra ("data", notificationData);

	// SFLAlarmReceiver opens this activity class when the notification is tapped
	String unityClassName = activity.getClass().getName();
        // The receiver loads this class by name with Class.forName to build the tap intent.
        intent.putExtra ("unityClass", unityClassName);

        // FLAG_IMMUTABLE is only added on API 31 and up
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        // The extras are not part of PendingIntent matching, so scheduling again with the same
        // request code reuses this PendingIntent, updates its extras and replaces the earlier
        // alarm.
        PendingIntent sender = PendingIntent.getBroadcast(activity, requestCode, intent, flags);
        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device; an alarm that falls due while the device sleeps fires at
        // the next wake-up.
        int alarmType = AlarmManager.RTC;
        // A positive delay makes the alarm repeat; zero or a negative value schedules it once.
        if (delayInSeconds > 0)
        {
            alarmManager.setRepeating (alarmType, startSeconds, delayInSeconds, sender);
        }
        else
        {
            alarmManager.set(alarmType, startSeconds, sender);
        }
    }

    public void cancelNotification (int requestCode)
    {
        Activity activity = SFLUtils.GetCurrActivity ();
        Intent intent = new Intent (activity, SFLAlarmReceiver.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // This matches the scheduled PendingIntent because only the target class and request code
        // take part in the match, not the extras; a notification already shown stays visible.
        PendingIntent sender = PendingIntent.getBroadcast(activity, requestCode, intent, flags);
        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel (sender);
    }

    public void clearAllNotifications()
    {
        Activity activity = SFLUtils.GetCurrActivity ();
        NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // This removes the app's notifications currently shown but leaves scheduled alarms in
        // place, so they will post again.
        notificationManager.cancelAll ();
    }

    // checks whether notifications are enabled for the app
    public boolean areAppNotificationsEnabled()
    {
        Activity activity = SFLUtils.GetCurrActivity ();
        // Returns false when there is no current activity or the check throws.
        if (activity != null)
        {
            try
            {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);
                return notificationManager.areNotificationsEnabled ();
            }
            catch (Throwable t) { }
        }
        return false;
    }
}
