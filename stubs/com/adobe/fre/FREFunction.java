// Stand-in for the Adobe AIR runtime's FREFunction (the runtime is not here): a function the app calls by name.
package com.adobe.fre;

public interface FREFunction {

	FREObject call(FREContext context, FREObject[] args);
}
