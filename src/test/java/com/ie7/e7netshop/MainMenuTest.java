/*
 * Checks the main menu and the "more" page: program membership deciding which screens open, logout
 * confirmation from the button and from back, and the three-step password change. Password changes
 * are checked both in server.db and by logging in again with the new one.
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
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MainMenuTest extends Host {

    @Test
    public void programsGateTheScreensAndLogoutAsksFirst() throws Exception {
        // disc01 is not in the points program, so the points button shows an explanatory dialog
        // and opens nothing.
        Activity main = login("disc01", "1234");
        tap(main, "紅利點數");
        assertNotNull(dialog("「e7.NET點數」計畫"));
        assertNull(next());
        tap(main, "登出");
        // Cancelling logout leaves the menu in place.
        press(dialog("您確定要登出嗎?"), AlertDialog.BUTTON_NEGATIVE);
        assertNull(next());
        // Back asks the same logout question as the logout button.
        main.onBackPressed();
        press(dialog("您確定要登出嗎?"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(next() instanceof ActLogin);
        // Confirmed logout stores an empty session.
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("Preferences.pref", Context.MODE_PRIVATE).getString("Session", "x"));

        main = login("shop01", "1234");
        tap(main, "酷碰券");
        assertTrue(next() instanceof ActCoupon);
    }

    /**
     * Finds an input dialog by its title, types into its view, which must be an EditText, and
     * confirms.
     */
    private void typeInto(String title, String text) throws Exception {
        AlertDialog d = dialog(title);
        ((EditText) shadowOf(d).getView()).setText(text);
        press(d, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void morePagesChangeThePasswordAndLogOut() throws Exception {
        tap(login("shop01", "1234"), "更多功能");
        Activity more = next();
        tap(more, "修改密碼");
        // A wrong old password stops the flow after its first step.
        typeInto("請輸入舊密碼", "bad");
        assertNotNull(dialog("舊密碼錯誤!"));
        tap(more, "修改密碼");
        typeInto("請輸入舊密碼", "1234");
        typeInto("請輸入新密碼", "5678");
        // A confirmation that differs from the new password gives a toast and changes nothing.
        typeInto("新密碼確認", "5679");
        assertEquals("新密碼與新密碼確認不符合!", ShadowToast.getTextOfLatestToast());
        tap(more, "修改密碼");
        typeInto("請輸入舊密碼", "1234");
        typeInto("請輸入新密碼", "5678");
        typeInto("新密碼確認", "5678");
        assertNotNull(dialog("新密碼更新成功!"));
        assertEquals("5678", server.db.getJSONObject("accounts").getJSONObject("shop01").getString("pwd"));
        assertTrue(login("shop01", "5678") instanceof ActMain);

        // A session key the server does not know makes the change end with the expired-login
        // message.
        Functions.WritePref("Session", "ended", RuntimeEnvironment.getApplication());
        more = open(ActMore.class, new Intent());
        tap(more, "修改密碼");
        typeInto("請輸入舊密碼", "5678");
        assertNotNull(dialog("您的登入資訊已過期,請重新登入!"));
        // The back button of the more page returns to the main menu.
        tap(more, "返回");
        assertTrue(next() instanceof ActMain);
        more = open(ActMore.class, new Intent());
        tap(more, "登出");
        press(dialog("您確定要登出嗎?"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(next() instanceof ActLogin);
    }
}
