/*
 * Checks what the app does with the shop server's loading reply after login. It covers the values
 * stored in Preferences.pref, which screen follows, and the update dialogs for a newer or an
 * incompatible version. It also checks that resuming before the reply arrives starts nothing, and
 * that accounts without a usable shop, or with a session the server no longer knows, go back to
 * login.
 */
package com.ie7.e7netshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ShopLoadTest extends Host {

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Preferences.pref", Context.MODE_PRIVATE);
    }

    @Test
    public void loadingStoresTheShopAndOpensTheMainMenu() throws Exception {
        Activity main = login("shop01", "1234");
        assertTrue(main instanceof ActMain);
        assertEquals("一號咖啡店", ((TextView) main.findViewById(R.id.txt_ShopName)).getText().toString());
        // The shop's programs are stored as one string joined with '&'.
        assertEquals("COUPON&POINT&PARKING_TICKET", prefs().getString("ProgramListStr", ""));
        assertEquals("SHOPQR-S1", prefs().getString("EncodedSessionQRContent", ""));
        assertEquals("0", prefs().getString("UserType", ""));
        assertEquals("20", prefs().getString("Auth", ""));
        assertEquals("1", prefs().getString("ShopType", ""));
    }

    @Test
    public void versionDialogsStopOrLetTheUserGoOn() throws Exception {
        // older() compares the version numerically, part by part, so the server answers CanUpdate
        // for the app's version. The negative button here goes on to the main menu.
        server.db.getJSONObject("versions").put("newest", "1.1");
        Activity loading = login("shop01", "1234");
        AlertDialog can = dialog("目前已有更新版本:1.1");
        assertTrue(loading instanceof ActLoading);
        assertTrue(shown(can).contains("更新時間:2026-08-01\n◎新增停車折抵\n◎修正點數換算"));
        press(can, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(next() instanceof ActMain);

        // Raising oldest as well also sets NeedUpdate. Its negative button leads back to login and
        // leaves Session empty; the default "x" would show if the key were missing instead.
        server.db.getJSONObject("versions").put("oldest", "1.1");
        login("shop01", "1234");
        AlertDialog need = dialog("與最新版本不相容");
        assertNotNull(need);
        press(need, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(next() instanceof ActLogin);
        assertEquals("", prefs().getString("Session", "x"));
    }

    @Test
    public void comingBackBeforeTheShopHasLoadedWaitsForTheReply() throws Exception {
        login("shop01", "1234");
        // A second loading screen runs through pause, stop, restart and resume while the reply is
        // still pending. No activity may start before idle() lets the reply through, and the main
        // menu follows after it.
        ActivityController<ActLoading> loading = Robolectric.buildActivity(ActLoading.class).setup();
        loading.pause().stop().restart().resume();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        idle();
        assertTrue(next() instanceof ActMain);
    }

    @Test
    public void accountsThatCannotUseTheShopGoBackToLogin() throws Exception {
        assertTrue(login("member01", "1234") instanceof ActLogin);
        assertTrue(ShadowToast.showedToast("您並非商店會員,請先註冊!"));
        assertEquals("", prefs().getString("Session", "x"));

        // The server answers ShopPK "-1" when an account's shop is not found, and the app turns
        // that into this toast and a return to login.
        assertTrue(login("noshop01", "1234") instanceof ActLogin);
        assertEquals("查無綁定商店!", ShadowToast.getTextOfLatestToast());

        // The server knows no session "ended", so every page but UserLogin answers SessionFlag F.
        // The loading screen shows this as the expired-login dialog.
        Functions.WritePref("Session", "ended", RuntimeEnvironment.getApplication());
        open(ActLoading.class, new Intent());
        idle();
        AlertDialog ended = dialog("登入過期");
        press(ended, AlertDialog.BUTTON_POSITIVE);
        assertTrue(next() instanceof ActLogin);
    }
}
