// Stand-in for the Adobe AIR runtime's FREExtension (the runtime is not here): the entry the runtime loads.
package com.adobe.fre;

public interface FREExtension {

	void initialize();

	FREContext createContext(String contextType);

	void dispose();
}
