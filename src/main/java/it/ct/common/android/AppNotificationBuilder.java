/*
 * Collects notification settings through chained setters and posts them with show(), the only
 * method that reads them. show() returns early while fewer than minInterval milliseconds have
 * passed since its last post or while the title is empty. Otherwise it builds a NotificationCompat
 * notification with an optional tap target, lights, icon, custom sound and text, and hands it to
 * the system NotificationManager under the configured id. lastShown is written only by show(), so
 * throttling applies to each builder instance separately.
 */
package it.ct.common.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

public class AppNotificationBuilder {
	private boolean insistent;
	private int id = 0;
	private String title = "";
	private Class<?> targetActivity;
	private Uri sound;
	private String text = "";
	private int smallIcon = 0;	
	private int ledColor = 0;
	private long lastShown = 0;
	private long minInterval = 0;
	
	public AppNotificationBuilder() {
		// Do nothing.
	}
	
	public AppNotificationBuilder setId(int value) {
		id = value;
		return this;
	}

	public AppNotificationBuilder setMinInterval(long value) {
		minInterval = value;
		return this;
	}

	public AppNotificationBuilder setSound(Uri value, boolean insistent) {
		sound = value;
		this.insistent = insistent;
		return this;
	}

	public AppNotificationBuilder setTargetActivity(Class<?> value) {
		targetActivity = value;
		return this;
	}

	public AppNotificationBuilder setTitle(String title) {
		this.title = title;
		return this;
	}

	@SuppressWarnings("deprecation")
	public void show() {
		// Throttle example: with minInterval 5000 and a post at time 1000, a call at 4000 gives
		// 3000 < 5000 and returns. The initial lastShown of 0 lets the first call through.
		if (((System.currentTimeMillis() - lastShown) < minInterval) || title.equals("")) {
			// Do nothing.
			return;
		}
		ApplicationT application = ApplicationT.getInstance();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(application);
		int defaults = NotificationCompat.DEFAULT_ALL;
		if (null != targetActivity) {
			Intent intent = new Intent(application, targetActivity);
			// The task stack adds the target's declared parent activities, so Back from the opened
			// activity goes to them.
			TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(application);
			taskStackBuilder.addParentStack(targetActivity);
			taskStackBuilder.addNextIntent(intent);
			builder.setContentIntent(taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		if (0 != ledColor) {
			builder.setLights(ledColor, 3000, 3000);
		}
		if (0 != smallIcon) {
			builder.setSmallIcon(smallIcon);
		}
		if (null != sound) {
			// XOR with all ones inverts the DEFAULT_SOUND bit, and the AND clears just that bit,
			// so the default sound does not replace the custom one.
			defaults = NotificationCompat.DEFAULT_ALL & (0xFFFFFFFF ^ (int) Notification.DEFAULT_SOUND);
			builder.setSound(sound);
		}
		if (!text.equals("")) {
			builder.setContentText(text);
		}
		builder.setAutoCancel(true);
		builder.setContentTitle(title);
		builder.setDefaults(defaults);
        builder.setPriority(Notification.PRIORITY_MAX);
        Notification notification = builder.build();
        // FLAG_INSISTENT makes the sound repeat until the user reacts to the notification.
        if (insistent) {
            notification.flags |= Notification.FLAG_INSISTENT;
        }
		NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(id, notification);
		// This is set only after notify returns, so a skipped call does not restart the interval.
		lastShown = System.currentTimeMillis();
	}

	public AppNotificationBuilder setSmallIcon(int value) {
		smallIcon = value;
		return this;
	}
	
	public AppNotificationBuilder setText(String value) {
		text = value;
		return this;
	}
}
