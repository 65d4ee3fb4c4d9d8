/*
 * Declares native methods, four static and one instance, whose bodies come from the native
 * libraries InfoCardActivity loads.
 */
package com.zenvalia.infocard;

public class HelperTwo {
	public static native long nativeGA(long objPtr, boolean displayAccuracy);

	public static native void nativeD(long objPtr);

	public static native long nativeC(boolean onDevice);

	public native float nativeGR(long objPtr);

	public static native void nativeI(long objPtr, boolean onDevice);
}
