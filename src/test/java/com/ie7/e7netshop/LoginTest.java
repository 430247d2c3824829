/*
 * Checks the login screen: launching the app, the order of input checks, the preferences written
 * after a successful login, and the notice that clears a stored login. It reads the app's
 * "Preferences.pref" and the sessions kept in server.db to confirm the login reached both sides.
 */
package com.ie7.e7netshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends Host {

    private static SharedPreferences prefs() {
        // The app's own preferences file, read directly so tests can see what login stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Preferences.pref", Context.MODE_PRIVATE);
    }

    @Test
    public void launcherOpensLoginAndAsksForTheAccount() throws Exception {
        // The package manager's launch intent proves the launcher entry opens ActLogin.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.ie7.e7netshop");
        ActLogin login = open(ActLogin.class, launch);
        assertEquals(ActLogin.class.getName(), launch.getComponent().getClassName());
        assertNotNull(login.findViewById(R.id.edit_UserPwd));
        // With both fields empty the account check comes first.
        tap(login, "登入");
        assertEquals("請輸入帳號!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginKeepsTheSessionAndRefusesWrongInput() throws Exception {
        ActLogin login = open(ActLogin.class, new Intent());
        EditText user = login.findViewById(R.id.edit_UserID), pwd = login.findViewById(R.id.edit_UserPwd);
        user.setText("shop01");
        // The account alone is checked, then the password; wrong password and unknown account each
        // give their own toast before a correct pair succeeds.
        tap(login, "登入");
        assertEquals("請輸入密碼!", ShadowToast.getTextOfLatestToast());
        pwd.setText("bad");
        tap(login, "登入");
        assertEquals("密碼錯誤!", ShadowToast.getTextOfLatestToast());
        user.setText("nobody");
        tap(login, "登入");
        assertEquals("帳號不存在!", ShadowToast.getTextOfLatestToast());
        user.setText("shop01");
        pwd.setText("1234");
        tap(login, "登入");
        assertEquals("登入成功!", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
        // peek leaves ActLoading queued rather than consuming it.
        Intent loading = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(ActLoading.class.getName(), loading.getComponent().getClassName());
        assertEquals("shop01", prefs().getString("UserID", ""));
        // The stored session key must exist on the server and be tied to this device's stored
        // DeviceID.
        assertTrue(server.db.getJSONObject("sessions").has(prefs().getString("Session", "")));
        assertEquals(prefs().getString("DeviceID", ""),
                server.db.getJSONObject("sessions").getJSONObject(prefs().getString("Session", "")).getString("device"));

        // A fresh login screen is pre-filled with the last account.
        ActLogin again = open(ActLogin.class, new Intent());
        assertEquals("shop01", ((EditText) again.findViewById(R.id.edit_UserID)).getText().toString());
    }

    @Test
    public void newDeviceNoticeClearsTheLoginAndSaysWhy() throws Exception {
        // A stored session and password are planted so the notice has something to clear.
        Functions.WritePref("Session", "old", RuntimeEnvironment.getApplication());
        Functions.WritePref("UserPwd", "1234", RuntimeEnvironment.getApplication());
        Functions.GoToActLogin(RuntimeEnvironment.getApplication());
        // idle runs any service the call started and delivers its broadcast before next opens the
        // login screen.
        idle();
        next();
        // The default "x" tells an empty stored value apart from a missing one.
        assertEquals("", prefs().getString("Session", "x"));
        assertEquals("", prefs().getString("UserPwd", "x"));
        assertNotNull(dialog("重複登入"));
    }
}
