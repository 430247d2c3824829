/*
 * Keeps at most one static wake lock, which turns the screen on when taken and keeps it lit
 * briefly after release.
 */
package com.ie7.e7netshop;

import android.content.Context;
import android.os.PowerManager;

/*
wake lock held while a push message is shown
*/

public class GCMWakeLocker {
	
	private static PowerManager.WakeLock wakeLock;
	
	@SuppressWarnings("deprecation")
	public static void acquire(Context context){
		// Releasing first means a second acquire never leaves an earlier lock held with no
		// reference left to free it.
		release();
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "e7netshop:GCMWakeLocker");
		wakeLock.acquire();
	}
	
	public static void release(){
		if(wakeLock != null && wakeLock.isHeld()) wakeLock.release();
		wakeLock = null;
	}
}
