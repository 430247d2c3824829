/*
 * Drives the coupon screen end to end through Host. It logs in as shop01, opens the coupon list,
 * answers scan requests with QR text and checks the dialogs, toasts and list rows that follow. The
 * shop server's data in server.db is changed to force an ended session. One test checks
 * Functions.ValidQRCode on its own.
 */
package com.ie7.e7netshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class CouponTest extends Host {

    /**
     * Prefix that every valid scanned URL in these tests starts with; the page name and Content
     * parameter are appended.
     */
    private static final String QR = "http://www.shop.example/s/";

    /**
     * Each call logs in again and returns the activity that the coupon button opens.
     */
    private Activity couponScreen() throws Exception {
        tap(login("shop01", "1234"), "酷碰券");
        return next();
    }

    /**
     * Rows of the scan record list are maps keyed "mTitle" and "mContent"; index 0 is the row
     * shown first.
     */
    private static Map<?, ?> row(Activity screen, int i) {
        ListAdapter rows = ((ListView) screen.findViewById(R.id.list_ScanRecord)).getAdapter();
        return (Map<?, ?>) rows.getItem(i);
    }

    @Test
    public void scannedListShowsEachCoupon() throws Exception {
        Activity coupons = couponScreen();
        assertEquals("咖啡折價券", row(coupons, 0).get("mTitle"));
        assertEquals("會員ID:EF34GH(1)\n掃描時間:2026-08-02 15:30:00\n滿100折20\n限本店使用", row(coupons, 0).get("mContent"));
    }

    @Test
    public void scanCheckConfirmAndTheListGrows() throws Exception {
        Activity coupons = couponScreen();
        // Two rounds show the use count climb: the confirm dialog reports 0 uses and then 1, and
        // the top row's member count becomes (1) and then (2).
        for (int use = 1; use <= 2; use++) {
            tap(coupons, "掃描Coupon");
            scan(coupons, QR + "Page_CouponOfUser.php?Content=CPN1_M1QR");
            AlertDialog confirm = dialog("已使用:" + (use - 1) + "次");
            assertTrue(shown(confirm).contains("使用者ID:AB12CD"));
            press(confirm, AlertDialog.BUTTON_POSITIVE);
            assertNotNull(dialog("Coupon使用成功!"));
            assertTrue(((String) row(coupons, 0).get("mContent")).startsWith("會員ID:AB12CD(" + use + ")"));
        }
        // One row before any scan plus one per confirmed scan gives 3.
        assertEquals(3, ((ListView) coupons.findViewById(R.id.list_ScanRecord)).getAdapter().getCount());
    }

    @Test
    public void wrongCodesAndMissingScannerAreExplained() throws Exception {
        Activity coupons = couponScreen();
        tap(coupons, "掃描Coupon");
        scan(coupons, QR + "Page_UserSession.php?Content=M1QR");
        assertEquals("QR Code類型錯誤!", ShadowToast.getTextOfLatestToast());
        tap(coupons, "掃描Coupon");
        scan(coupons, "http://elsewhere.example/s/Page_CouponOfUser.php?Content=CPN1_M1QR");
        assertEquals("QR Code錯誤!", ShadowToast.getTextOfLatestToast());
        // Each pair is a Content value and the text its error dialog must hold: a coupon of
        // another account, an unknown coupon, an unknown member, and a value without its member
        // part.
        for (String[] c : Arrays.asList(new String[] {"CPN9_M1QR", "不屬於目前登入帳號"}, new String[] {"CPN5_M1QR", "Coupon不存在"},
                new String[] {"CPN1_M9QR", "會員ID錯誤"}, new String[] {"CPN1", "QR Code解析錯誤"})) {
            tap(coupons, "掃描Coupon");
            scan(coupons, QR + "Page_CouponOfUser.php?Content=" + c[0]);
            assertNotNull(c[0], dialog(c[1]));
        }

        // With activity checking on, starting the scanner's intent fails to resolve, so the screen
        // shows its prompt to install the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(coupons, "掃描Coupon");
        // Checking is turned off again before the market intent is started, so that start is
        // recorded instead of failing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        press(dialog("尚未下載QRDroid"), AlertDialog.BUTTON_POSITIVE);
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DefineVariable.MARKETURL, market.getDataString());

        // Back from the coupon list returns to the main menu.
        coupons.onBackPressed();
        assertTrue(next() instanceof ActMain);
    }

    @Test
    public void endedSessionSendsToLogin() throws Exception {
        Activity coupons = couponScreen();
        // Replacing the sessions object with an empty one ends every session, so the next scan's
        // server call is refused.
        server.db.put("sessions", new JSONObject());
        tap(coupons, "掃描Coupon");
        scan(coupons, QR + "Page_CouponOfUser.php?Content=CPN1_M1QR");
        press(dialog("登入過期"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(next() instanceof ActLogin);
    }

    @Test
    public void validQRCodeRules() {
        // A valid code yields "T", the page name without ".php", and the Content value.
        assertEquals(Arrays.asList("T", "Page_CouponOfUser", "CPN1_M1QR"), Functions.ValidQRCode(QR + "Page_CouponOfUser.php?Content=CPN1_M1QR"));
        assertEquals("F", Functions.ValidQRCode("https://www.shop.example/s/Page_CouponOfUser.php?Content=X").get(0));
        assertEquals("F", Functions.ValidQRCode(QR + "Page_CouponOfUser?Content=CPN1").get(0));
        assertEquals("F", Functions.ValidQRCode(QR + "Page_CouponOfUser.php?Code=CPN1").get(0));
        // An https scheme, a page without ".php", a parameter other than Content and a too-short
        // tail all give "F" first.
        assertEquals("F", Functions.ValidQRCode(QR + "P").get(0));
        // The bare prefix gives "F" with -1 in both other places.
        assertEquals(Arrays.asList("F", "-1", "-1"), Functions.ValidQRCode(QR));
    }
}
