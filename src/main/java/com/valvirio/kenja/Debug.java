/*
 * Logs debug messages only when Enable is set, while errors always log; both use one shared tag.
 */
package com.valvirio.kenja;

public class Debug {
	public static boolean Enable = false;
	static final String TAG = "[Kenja Java]";
	
	public static void log(String txt){
	    if (Enable){
	        android.util.Log.d(TAG, txt);
	    }
	}
	public static void logError(String txt){
	    android.util.Log.e(TAG, txt);
	}
}
