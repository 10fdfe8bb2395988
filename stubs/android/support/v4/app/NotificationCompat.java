/*
 * Stand-in for the Android support library's android.support.v4.app.NotificationCompat: the
 * platform's Notification.Builder does the work. From API 26 a notification needs a channel, so
 * the Builder makes sure a default one exists.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationCompat
{
	public static final int PRIORITY_HIGH = Notification.PRIORITY_HIGH;
	public static final int FLAG_NO_CLEAR = Notification.FLAG_NO_CLEAR;

	public static class Builder
	{
		private static final String CHANNEL_ID = "default";

		private final Notification.Builder mBuilder;

		public Builder(Context context)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
				mBuilder = new Notification.Builder(context, CHANNEL_ID);
			}
			else
			{
				mBuilder = new Notification.Builder(context);
			}
		}

		public Notification build()
		{
			return mBuilder.build();
		}
	}
}
