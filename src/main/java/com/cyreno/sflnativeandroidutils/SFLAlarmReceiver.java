/*
 * Builds and posts a notification when an alarm scheduled by SFLNotificationServices fires. The
 * title, text, ticker, icons, channel ID, payload and request code all come from the broadcast
 * intent's extras. When a payload is present and the named activity class loads, the notification
 * gets a tap intent that reopens that activity with the payload. The request code is used as both
 * the PendingIntent request code and the notification ID, so a later alarm with the same code
 * replaces the notification already shown. Any failure is logged and swallowed, so nothing is
 * posted.
 */
package com.cyreno.sflnativeandroidutils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

public class SFLAlarmReceiver extends BroadcastReceiver
{
	private static final String LOG_TAG = "SFLAlarmReceiver";
	
	@Override
	public void onReceive (Context context, Intent intent)
	{
		try {
			String title, text, ticker, data, iconSmall, iconLarge, notificationChannelID;
			int requestCode;
			
			title = intent.getStringExtra("title");
			text = intent.getStringExtra("text");
			ticker = intent.getStringExtra("ticker");
			data = intent.getStringExtra("data");
			notificationChannelID = intent.getStringExtra("notificationChannelID");
			// If the extra is absent this falls back to -1, and -1 is then used as the
			// notification ID.
			requestCode = intent.getIntExtra("requestCode", -1);

			Notification.Builder builder = null;
			builder = new Notification.Builder(context, notificationChannelID);
			builder.setAutoCancel(true);
			builder.setContentTitle(title);
			builder.setContentText(text);
			builder.setWhen(System.currentTimeMillis());

		    String packageName = context.getPackageName();
            Resources resources = context.getResources();

			iconSmall = intent.getStringExtra("iconSmall");
			// The small icon is looked up as a drawable by name, and getIdentifier returns 0 when
			// the name is unknown; with no name the app's own launcher icon is used.
			builder.setSmallIcon(iconSmall != null ? resources.getIdentifier(iconSmall, "drawable", packageName) : context.getApplicationInfo().icon);
			
			iconLarge = intent.getStringExtra("iconLarge");
			// A value ending in .png or .jpg is treated as a file path and decoded from disk; any
			// other non-null value is treated as a drawable resource name.
			if(iconLarge != null && (iconLarge.endsWith(".png") || iconLarge.endsWith(".jpg")))
			{
				Bitmap iconBitMap = BitmapFactory.decodeFile(iconLarge);
				builder.setLargeIcon(iconBitMap);
			}
			else if(iconLarge != null)
			{
				builder.setLargeIcon(BitmapFactory.decodeResource(resources, resources.getIdentifier(iconLarge, "drawable", packageName)));
			}
				
			// Only an empty string skips the ticker; a missing extra is null, passes this check
			// and is set as the ticker.
			if(!"".equals(ticker)) {
				builder.setTicker(ticker);
			}
			
			Class unityClass = null;
			// An empty payload means no tap action; a missing payload is null and still passes
			// this check.
			if(!"".equals(data))
			{
				String unityClassName = intent.getStringExtra("unityClass");
				try{
					unityClass = Class.forName(unityClassName);
				} catch (ClassNotFoundException ex) {
					ex.printStackTrace();
					unityClass = null;
				}
				
				if (unityClass != null) {
					Intent contentIntent = new Intent(context, unityClass);
					contentIntent.putExtra("data", data);
					// FLAG_IMMUTABLE is only set on API 31 and up
					int flags = PendingIntent.FLAG_UPDATE_CURRENT;
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
						flags |= PendingIntent.FLAG_IMMUTABLE;
					}
					// FLAG_UPDATE_CURRENT makes a PendingIntent with the same request code and
					// target carry this payload instead of an earlier one.
					builder.setContentIntent(PendingIntent.getActivity(context, requestCode, contentIntent, flags));
				}
			}
			
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			Notification notification = builder.build();
			notification.defaults = Notification.DEFAULT_ALL;
			// Reusing the request code as the ID means a repeat of the same alarm overwrites the
			// notification instead of stacking a new one.
			notificationManager.notify(requestCode, notification);

		} catch (Throwable e) {
            Log.e(LOG_TAG, "***** Error when message received *****", e);
		}
	}
}
