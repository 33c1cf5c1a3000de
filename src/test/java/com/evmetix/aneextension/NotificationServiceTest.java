/*
 * Runs NotificationService end to end against a loopback HTTPS server whose answer each test sets.
 * Requests reach that server through a local tunnel named in the https.proxy properties, and they
 * are queued so tests can check the query the service built. Each test calls send and then creates
 * the service; teardown destroys the service, expects its worker thread to end, and undoes the
 * server, proxy and properties.
 */
package com.evmetix.aneextension;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import checkin.CheckInServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.security.MessageDigest;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import air.com.bolan.assistant.AppEntry;
import air.com.bolan.assistant.R;

/** The service as Android creates it, asking a check-in server that the test serves over HTTPS on loopback. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

	private final LinkedBlockingQueue<URI> requests = new LinkedBlockingQueue<URI>();
	/**
	 * Volatile because the handler thread reads the value the test thread set; it must be set
	 * before startWith, since the handler dereferences it.
	 */
	private volatile String answer;
	private HttpsServer server;
	private ServerSocket proxy;
	private FREContext context;
	private ServiceController<NotificationService> service;

	@Before
	public void serveAndLoad() throws Exception {
		SSLContext tls = CheckInServer.tls();
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/App/getTabackCon", exchange -> {
			requests.add(exchange.getRequestURI());
			byte[] body = answer.getBytes(UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		proxy = new ServerSocket(0);
		CheckInServer.tunnel(proxy, server.getAddress().getPort());
		// Routes HttpsURLConnection through the tunnel, so a request for any host lands on this
		// loopback server, whose certificate the default socket factory trusts.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
		context = new ServiceExtension().createContext("");
		context.setActivity(Robolectric.buildActivity(AppEntry.class).setup().get());
		// NewNotify is static and survives between tests, so it is reset to 0 for the counts
		// asserted below.
		ServiceExtension.NewNotify = 0;
	}

	@After
	public void destroyingTheServiceEndsTheWorker() throws Exception {
		service.destroy();
		// Waits up to 8 s for each thread named BackgroundSercie, so a worker that keeps running
		// after destroy fails the test.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("BackgroundSercie")) {
				thread.join(8000);
				assertFalse(thread.isAlive());
			}
		}
		server.stop(0);
		// Closing the proxy makes its accept throw, which ends the tunnel thread; the properties
		// are cleared so later tests connect directly.
		proxy.close();
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
	}

	@Test
	public void rowsPostTheNotificationWithTheNameAndTime() throws Exception {
		// Pins the zone so the expected text holds: 1765503600 is 01:40 UTC, which GMT+8 shows as
		// 09:40.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
		answer = "{\"rows\":2,\"data\":{\"realname\":\"小明\",\"dateline\":1765503600}}";
		startWith("13800138000");
		Notification notification = null;
		// Polls every 200 ms for up to 50 tries, about 10 s, because the request and the post
		// happen off the test thread.
		for (int i = 0; i < 50 && notification == null; i++) {
			Thread.sleep(200);
			notification = notifications().getNotification(1000);
		}
		assertNotNull(notification);
		assertEquals("星光学园", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("您的孩子小明于12月12日 09:40打卡",
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
		assertArrayEquals(new long[] { 0, 100, 200, 300 }, notification.vibrate);
		assertEquals(AppEntry.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(2, ServiceExtension.NewNotify.intValue());

		String query = requests.poll().getQuery();
		assertTrue(query, query.endsWith("&mobile=13800138000"));
		// Assumes s_time is the first parameter: in s_time=T&s_sign=…&mobile=… the substring is T,
		// which feeds the expected MD5 of key|T|key written as 32 hex digits.
		String time = query.substring("s_time=".length(), query.indexOf('&'));
		byte[] sign = MessageDigest.getInstance("MD5").digest(("YOUR_API_KEY|" + time + "|YOUR_API_KEY").getBytes(UTF_8));
		assertTrue(query, query.contains(String.format("&s_sign=%032x&", new BigInteger(1, sign))));
	}

	@Test
	public void noRowsPostNone() throws Exception {
		answer = "{\"rows\":0}";
		startWith("13800138000");
		assertNotNull(requests.poll(10, TimeUnit.SECONDS));
		// Gives the service a second after the request to post anything before checking that
		// nothing came.
		Thread.sleep(1000);
		assertNull(notifications().getNotification(1000));
		assertEquals(0, ServiceExtension.NewNotify.intValue());
	}

	@Test
	public void anEmptyNumberSendsNoRequest() throws Exception {
		answer = "{\"rows\":1,\"data\":{\"realname\":\"小明\",\"dateline\":1765503600}}";
		startWith("");
		// Seven seconds without any request is the test's evidence that an empty number is never
		// sent.
		assertNull(requests.poll(7, TimeUnit.SECONDS));
		assertNull(notifications().getNotification(1000));
	}

	private void startWith(String mobile) {
		context.getFunctions().get("send").call(context, new FREObject[] { FREObject.newObject(mobile) });
		// Built without an intent; create alone must dispatch start with level 1 through the
		// registered context.
		service = Robolectric.buildService(NotificationService.class).create();
		assertArrayEquals(new String[] { "start", "1" }, context.getStatusEvents().get(0));
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) context.getActivity().getSystemService(Context.NOTIFICATION_SERVICE));
	}
}
