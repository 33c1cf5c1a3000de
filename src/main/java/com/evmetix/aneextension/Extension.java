/*
 * AIR native extension entry point whose createContext ignores the requested type and returns a
 * new ServiceExtensionContext, with empty initialize and dispose.
 */
package com.evmetix.aneextension;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class Extension implements FREExtension {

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
