// Stand-in for the Adobe AIR runtime's FREObject (the runtime is not here): a value passed between app and extension.
package com.adobe.fre;

public class FREObject {

	private final Object value;

	private FREObject(Object value) {
		this.value = value;
	}

	public static FREObject newObject(String value) {
		return new FREObject(value);
	}

	public static FREObject newObject(boolean value) {
		return new FREObject(value);
	}

	/** Throws ClassCastException when the value is not a Boolean, as the runtime refuses a type mismatch. */
	public boolean getAsBool() {
		return (Boolean) value;
	}

	/**
	 * ClassCastException here; the runtime throws FRETypeMismatchException.
	 */
	public String getAsString() {
		return (String) value;
	}
}
