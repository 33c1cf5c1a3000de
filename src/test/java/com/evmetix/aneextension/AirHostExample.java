/*
 * Drives the extension the way the app would, but has to create NotificationService itself from
 * the intent that start(true) leaves behind, because Robolectric records a started service without
 * running it. Results are printed rather than asserted: the status events after each step, then
 * notification 1000 each time a new one is posted, until the time runs out.
 */
package com.evmetix.aneextension;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;

import checkin.CheckInServer;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import air.com.bolan.assistant.AppEntry;

/**
 * Plays the AIR app and runtime under Robolectric (the Android host): loads the extension, calls
 * send(mobile) and start(true), prints the notifications the service posts for -Dseconds, then start(false).
 * Run by the README's example command, with the check-in server stand-in running; trusts its certificate.
 */
@RunWith(RobolectricTestRunner.class)
public class AirHostExample {

	/**
	 * Count of status events already printed; it persists across printEvents calls so each event
	 * is printed once.
	 */
	private int printedEvents;

	@Test
	public void run() throws Exception {
		// Both can be overridden with -D; seconds sets how long notifications are watched, e.g. 12
		// gives a 12000 ms loop.
		String mobile = System.getProperty("mobile", "13800138000");
		long seconds = Long.parseLong(System.getProperty("seconds", "12"));

		// Makes HttpsURLConnection trust the certificate CheckInServer.tls uses, so the service's
		// requests can reach that server.
		HttpsURLConnection.setDefaultSSLSocketFactory(CheckInServer.tls().getSocketFactory());
		Activity activity = Robolectric.buildActivity(AppEntry.class).setup().get();
		FREExtension extension = new ServiceExtension();
		extension.initialize();
		FREContext context = extension.createContext("");
		context.setActivity(activity);

		FREObject sent = context.getFunctions().get("send").call(context,
				new FREObject[] { FREObject.newObject(mobile) });
		System.out.println("send(" + mobile + ") returned " + sent);
		FREObject started = context.getFunctions().get("start").call(context,
				new FREObject[] { FREObject.newObject(true) });
		System.out.println("start(true) returned " + started.getAsString());
		printEvents(context);

		// The intent that start(true) recorded, or null if no start was recorded.
		Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
		ServiceController<NotificationService> service = Robolectric
				.buildService(NotificationService.class, intent).create();
		printEvents(context);

		NotificationManager manager = (NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = null;
		// Polls every 200 ms, so 12 seconds gives about 60 checks.
		for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end;) {
			Notification notification = shadowOf(manager).getNotification(1000);
			// Compared by identity, so a repost is printed again only when a new Notification
			// object replaces the last one seen.
			if (notification != null && notification != shown) {
				shown = notification;
				System.out.println("notification 1000: " + notification.extras.getString(Notification.EXTRA_TITLE)
						+ " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " | opens "
						+ shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName()
						+ " | NewNotify=" + ServiceExtension.NewNotify);
			}
			Thread.sleep(200);
		}

		FREObject stopped = context.getFunctions().get("start").call(context,
				new FREObject[] { FREObject.newObject(false) });
		System.out.println("start(false) returned " + stopped.getAsString());
		printEvents(context);
		service.destroy();
		System.out.println("service destroyed");
	}

	/**
	 * Prints from printedEvents up to the current list size, so only events dispatched since the
	 * last call appear.
	 */
	private void printEvents(FREContext context) {
		for (; printedEvents < context.getStatusEvents().size(); printedEvents++) {
			String[] event = context.getStatusEvents().get(printedEvents);
			System.out.println("status event (" + event[0] + ", " + event[1] + ")");
		}
	}
}
