/*
 * Static debug and error logging under the tag "Utils", gated by isPrint, which starts true and is
 * not changed here.
 */
package com.obravia.avplayer.surface;

import android.util.Log;

public class Utils {
	private static final String TAG = "Utils";
	private static boolean isPrint = true;
	public static void LOGD(String msg){
		if (isPrint)
			Log.d(TAG, msg);
	}
	public static void LOGE(String msg,String val){
		if (isPrint)
			Log.e(TAG, msg+val);
	}
}
