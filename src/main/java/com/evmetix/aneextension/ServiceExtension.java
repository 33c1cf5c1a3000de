/*
 * Extension entry point that also holds static state shared by the native code: the last sent
 * string, the latest row count from the worker, and a context the service notifies if set.
 */
package com.evmetix.aneextension;

import android.content.Context;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class ServiceExtension implements FREExtension {

	// the name of this TAG for debugging
	public final static String TAG = "ServiceExtension"; 
	
	public static String Msg = "none";
	public static Integer NewNotify = 0;
	
	public static FREContext extensionContext;
	public static Context appContext;
	
	@Override
	public FREContext createContext(String contextType) {
		return new ServiceExtensionContext();
	}

	@Override
	public void dispose() {
	}

	@Override
	public void initialize() {
	}

}
