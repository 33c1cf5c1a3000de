/*
 * Exposes the app's two callable functions, start and send, and on construction becomes
 * ServiceExtension's shared static context, replacing any earlier one.
 */
package com.evmetix.aneextension;

import java.util.HashMap;
import java.util.Map;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

public class ServiceExtensionContext extends FREContext {

	public ServiceExtensionContext() {
		// the service reports to the app through this context
		ServiceExtension.extensionContext = this;
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		// A fresh map with new function objects is built on each call.
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		functionMap.put("start", new StartFunction());
		functionMap.put("send", new SendFunction());
		return functionMap;
	}

	@Override
	public void dispose() {
	}
}
