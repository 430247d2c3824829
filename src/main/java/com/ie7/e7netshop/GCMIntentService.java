/*
 * Handles GCM push callbacks for the app. Registration, unregistration and errors are only printed
 * to standard output. A received message has its "message" extra rebroadcast under
 * DefineVariable.ACTION_DISPLAY_MESSAGE, and only receivers holding
 * DefineVariable.PERMISSION_RECV_MSG get that broadcast.
 */
package com.ie7.e7netshop;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

/*
GCM push: registration and messages
*/

public class GCMIntentService extends GCMBaseIntentService {
	
	public GCMIntentService() {
		// The base class is given the sender ID that registration is made against.
		super(DefineVariable.GCMSENDERID);
	}
	
	@Override
	protected void onRegistered(Context context, String registrationId) {
		System.out.println("[GCM]Device registered: regId = " + registrationId);
	}
	
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		System.out.println("[GCM]Device unregistered: regId = " + registrationId);
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		System.out.println("[GCM]Received message: " + message);
		// A null extra is still forwarded, so receivers must accept a missing text.
		Intent displayIntent = new Intent(DefineVariable.ACTION_DISPLAY_MESSAGE);
		displayIntent.putExtra("message", message);
		context.sendBroadcast(displayIntent, DefineVariable.PERMISSION_RECV_MSG);
	}
	
	@Override
	protected void onError(Context context, String errorId) {
		System.out.println("[GCM]Received error: " + errorId);
	}
}
