/*
 * Shows or removes a persistent notification whose custom layout holds shortcut buttons.
 * requestUpdate starts this service with the update action. onHandleIntent, on the worker thread,
 * builds and shows the notification unless the hide-forever preference is set. The hide button's
 * PendingIntent targets this service again, which cancels notification 123 and stores the
 * preference so later updates are ignored. The notification field is created in buildNotification
 * and then filled in by showNotification, so that order is required.
 */
package arcana.appspot.notfication;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.ma.appspot.R;

import app.share.AppActions;
import notifications.NotificationUtils;
import app.storage.PreferenceStore;
import util.Logger;

public class ASNotificationIntentService extends IntentService
{
	private static final String TAG = ASNotificationIntentService.class.getSimpleName();

	public ASNotificationIntentService()
	{
		super(TAG);
	}

	/**
	 * Replaced on each update; showNotification assumes it was just created by buildNotification.
	 */
	private Notification notification = null;

	private PreferenceStore notificationHelper = null;

	private void showNotification()
	{
		notification.contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification);

		setNotificationFlags();

		// Each button gets its own PendingIntent built by createPendingIntent from the matching
		// action.
		notification.contentView.setOnClickPendingIntent(
				R.id.btnNotificationSearchIcon, createPendingIntent(NotificationAction.ACTION_NOTIFICATION_PRESSED_SEARCH));

		notification.contentView.setOnClickPendingIntent(
				R.id.btnNotificationSearchTxt, createPendingIntent(NotificationAction.ACTION_NOTIFICATION_PRESSED_SEARCH_TEXT));

		notification.contentView.setOnClickPendingIntent(
				R.id.btnNotificationMicrofon, createPendingIntent(NotificationAction.ACTION_NOTIFICATION_PRESSED_MICROPHONE));

		notification.contentView.setOnClickPendingIntent(
				R.id.btnNotificationRecentTask, createPendingIntent(NotificationAction.ACTION_NOTIFICATION_PRESSED_RECENT));

		notification.contentView.setOnClickPendingIntent(
				R.id.btnNotificationSettingsIcon, createPendingIntent(NotificationAction.ACTION_NOTIFICATION_PRESSED_SETTINGS));


		notification.contentView.setOnClickPendingIntent(R.id.btnNotificationHideIcon, createPendingIntent(NotificationAction.ACTION_NOTIFICATION_PRESSED_HIDE));

		Intent notificationIntent = AppActions.getInstance(getApplicationContext()).getSearchIntent();

		// A tap outside the buttons opens the same search intent as the search icon.
		notification.contentIntent =
				PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);

		// The id 123 must match the one in cancelNotification, or hiding would leave the
		// notification in place.
		NotificationUtils.show(getApplicationContext(), notification, 123);
	}

	private void buildNotification()
	{
		// Notification.Builder.build() needs API 16, so older devices use the constructor; a when
		// of 0 is used in both branches.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			//noinspection deprecation
			notification = new Notification(R.mipmap.ic_launcher, getString(R.string.app_name), 0);
		else
			notification = new Notification.Builder(getApplicationContext()).setSmallIcon(R.mipmap.ic_launcher)
					.setWhen(0).build();

		showNotification();
	}

	private PendingIntent createPendingIntent(NotificationAction action)
	{
		Intent intent = null;

		switch (action)
		{
			// Hide is the only action that returns to this service rather than starting an
			// activity.
			case ACTION_NOTIFICATION_PRESSED_HIDE:
				Intent hideIntent = new Intent(getApplicationContext(), ASNotificationIntentService.class);
				hideIntent.setAction(NotificationAction.ACTION_NOTIFICATION_PRESSED_HIDE.toString());
				return PendingIntent.getService(getApplicationContext(), 0, hideIntent, 0);

			case ACTION_NOTIFICATION_PRESSED_SEARCH:
				intent = AppActions.getInstance(getApplicationContext()).getSearchIntent();
				break;

			case ACTION_NOTIFICATION_PRESSED_SEARCH_TEXT:
				intent = AppActions.getInstance(getApplicationContext()).getSearchTextIntent();
				break;

			case ACTION_NOTIFICATION_PRESSED_MICROPHONE:
				intent = AppActions.getInstance(getApplicationContext()).getMicrophoneIntent();
				break;

			case ACTION_NOTIFICATION_PRESSED_SETTINGS:
				intent = AppActions.getInstance(getApplicationContext()).getSettingsIntent();
				break;

			case ACTION_NOTIFICATION_PRESSED_RECENT:
				intent = AppActions.getInstance(getApplicationContext()).getRecentIntent();
				break;

			// Actions without a button, such as the update action, yield null.
			default:
				return null;
		}

		return PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
	}

	private void cancelNotification()
	{

		NotificationUtils.cancel(getApplicationContext(), 123);
	}

	private PreferenceStore getNotificationHelper()
	{
		// Created lazily so the preferences are only touched when an intent is handled.
		if (notificationHelper == null)
			notificationHelper = new PreferenceStore(this);

		return notificationHelper;
	}

	private void setNotificationFlags()
	{
		// Ongoing and no-clear together stop the user from swiping it away, leaving the hide
		// button as the way to remove it.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;
	}

	@SuppressLint("LongLogTag")
	public static void requestUpdate(Context context)
	{
		Logger.info(TAG, "************* update *************");

		try
		{
			Intent intent = new Intent(context, ASNotificationIntentService.class);
			// Concatenating with "" yields the enum's toString, which onHandleIntent compares
			// against.
			intent.setAction("" + NotificationAction.ACTION_NOTIFICATION_UPDATE);

			context.startService(intent);
		}
		catch (Exception e)
		{
			// A failure to start the service is only logged, so callers never see an exception.
			Logger.warn(TAG, "Failed to show notification");
		}
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action = intent.getAction();
		if (action != null)
		{
			// The update action is matched ignoring case, while hide is matched exactly.
			if (action.equalsIgnoreCase(NotificationAction.ACTION_NOTIFICATION_UPDATE.toString()))
			{
				if (!getNotificationHelper().isHideNotificationForever())
					buildNotification();
			}
			else
			{
				if (action.equals(NotificationAction.ACTION_NOTIFICATION_PRESSED_HIDE.toString()))
				{
					cancelNotification();
					// Persisting the flag makes every later update request skip building the
					// notification.
					getNotificationHelper().setHideNotificationForever(true);
				}
			}
		}

	}
}
