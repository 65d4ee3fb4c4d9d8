/*
 * Declares four instance native methods with no Java bodies; calls link against loaded native
 * libraries, so those must be loaded before any call, as InfoCardActivity's static block does.
 */
package com.zenvalia.infocard;

import java.util.Vector;

public class Helper {
	public native int nativeOPF(long addrGray, long addrShapeOriginal, boolean enableOptimization, boolean showImage, int[] backgroundAvg, boolean onDevice);

	public native double nativeORD(long objPtr, Vector<Vector<StringBuffer>> resultFrames, boolean isPortrait);

	public native int nativeORFS(long objPtr, Vector<StringBuffer> personalData, Vector<Integer> resultBinary);

	public native int nativeORAS(long objPtr, StringBuffer resultString, Vector<StringBuffer> cardInfoFrames);
}
