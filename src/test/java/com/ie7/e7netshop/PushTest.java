/*
 * Checks both push paths from GCM delivery to the screen and to the shop server. A c2dm RECEIVE
 * intent must show its message as a toast and leave no wake lock held. A REGISTRATION intent must
 * store its id where GCMRegistrar reads it. The next loading screen must then carry that id to the
 * account on the shop server.
 */
package com.ie7.e7netshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

public class PushTest extends Host {

    /** Google's part: delivers a c2dm intent to the app's GCMIntentService. */
    private void deliver(Intent intent) throws Exception {
        // Setting the class makes the intent explicit, so it reaches GCMIntentService whatever its
        // action, as Google's delivery would.
        runService(intent.setClass(RuntimeEnvironment.getApplication(), GCMIntentService.class));
        idle();
    }

    @Test
    public void pushedMessageShowsOnLoadingAndRegistrationReachesTheServer() throws Exception {
        // A newest version of 1.1 makes loading stop at its update dialog, so login ends on
        // ActLoading and not on the main menu.
        server.db.getJSONObject("versions").put("newest", "1.1");
        assertTrue(login("shop01", "1234") instanceof ActLoading);
        assertFalse(server.db.getJSONObject("accounts").getJSONObject("shop01").has("regId"));

        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "今日特價"));
        assertEquals("New Message: 今日特價", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42"));
        assertEquals("reg-42", GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication()));
        // Only a fresh loading round after registration posts the id; the server keeps it on the
        // account because RegID is then non-empty.
        open(ActLoading.class, new Intent());
        idle();
        assertEquals("reg-42", server.db.getJSONObject("accounts").getJSONObject("shop01").getString("regId"));
    }
}
