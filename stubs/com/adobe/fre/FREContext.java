// Stand-in for the Adobe AIR runtime's FREContext (the runtime is not here). The host hands the context
// its activity with setActivity and reads the status events it dispatched with getStatusEvents.
package com.adobe.fre;

import android.app.Activity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class FREContext {

	private Activity activity;
	private final List<String[]> statusEvents = new CopyOnWriteArrayList<String[]>();

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/** Each event is { code, level }, in the order dispatched. */
	public void dispatchStatusEventAsync(String code, String level) {
		// Only recorded here; the runtime delivers it to ActionScript.
		statusEvents.add(new String[] { code, level });
	}

	public List<String[]> getStatusEvents() {
		return statusEvents;
	}
}
