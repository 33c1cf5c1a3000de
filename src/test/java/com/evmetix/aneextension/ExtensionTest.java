/*
 * Unit tests of the extension's two functions under Robolectric, each starting from a freshly
 * initialized extension whose context has an activity. They check the context registration, where
 * send stores the mobile number, and how start(true) and start(false) start, stop or skip
 * NotificationService, observed through Robolectric's shadows of the application and the activity
 * manager.
 */
package com.evmetix.aneextension;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import air.com.bolan.assistant.AppEntry;

@RunWith(RobolectricTestRunner.class)
public class ExtensionTest {

	private FREContext context;

	/**
	 * Runs before each test, so every test has a new context and its status event indices start at
	 * 0.
	 */
	@Before
	public void loadExtension() {
		ServiceExtension extension = new ServiceExtension();
		extension.initialize();
		context = extension.createContext("");
		context.setActivity(Robolectric.buildActivity(AppEntry.class).setup().get());
	}

	@Test
	public void loadedContextOffersStartAndSendAndReportsToTheService() {
		assertSame(context, ServiceExtension.extensionContext);
		assertTrue(context.getFunctions().get("start") instanceof StartFunction);
		assertTrue(context.getFunctions().get("send") instanceof SendFunction);
		// A second entry class, Extension, must also hand out a SendFunction under send.
		assertTrue(new Extension().createContext("").getFunctions().get("send") instanceof SendFunction);
	}

	@Test
	public void sendKeepsTheNumberWhereTheServiceReadsIt() {
		// send returns null and keeps the number both in the static field and in shared
		// preferences.
		assertNull(call("send", FREObject.newObject("13800138000")));
		assertEquals("13800138000", ServiceExtension.Msg);
		assertEquals("13800138000", stored());

		// With no argument, the stored value becomes the literal none.
		call("send");
		assertEquals("none", ServiceExtension.Msg);
		assertEquals("none", stored());
	}

	@Test
	public void startStartsAndStopsTheService() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("started", call("start", FREObject.newObject(true)).getAsString());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
		// The first status event that start(true) dispatches has code start and level 2.
		assertArrayEquals(new String[] { "start", "2" }, context.getStatusEvents().get(0));

		assertEquals("stoped", call("start", FREObject.newObject(false)).getAsString());
		assertEquals(NotificationService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Stopping adds exactly one more status event, making two.
		assertEquals(2, context.getStatusEvents().size());
	}

	@Test
	public void startLeavesARunningServiceAlone() {
		Application app = RuntimeEnvironment.getApplication();
		// Lists NotificationService as running in the activity manager, so start(true) still
		// answers started but records no service start.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, NotificationService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(running));
		assertEquals("started", call("start", FREObject.newObject(true)).getAsString());
		assertNull(shadowOf(app).getNextStartedService());
	}

	private static String stored() {
		// Reads the preference file and key the extension writes to, giving an empty string when
		// nothing was stored.
		return RuntimeEnvironment.getApplication().getSharedPreferences("HUAXUE_CARD_ANE_DATA", Context.MODE_PRIVATE)
				.getString("HUAXUE_CARD_ANE_DATA_VALUE", "");
	}

	private FREObject call(String name, FREObject... args) {
		return context.getFunctions().get(name).call(context, args);
	}
}
