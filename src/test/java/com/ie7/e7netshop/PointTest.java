/*
 * Checks the points screen: balance, amount limits and history after loading, the conversion from
 * a purchase amount to points in the give dialog, doubling, sending, and the guards for low
 * balance and ended sessions. The shop record S1 in server.db is changed before a fresh login to
 * set balance, minimum and step.
 */
package com.ie7.e7netshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PointTest extends Host {

    /**
     * Member QR prefix; M1QR is a member and T1QR a temporary ticket.
     */
    private static final String MEMBER = "http://www.shop.example/s/Page_UserSession.php?Content=";

    /**
     * The live record of shop S1, which shop01 logs in to.
     */
    private JSONObject shop() throws Exception {
        return server.db.getJSONObject("shops").getJSONObject("S1");
    }

    private Activity pointScreen() throws Exception {
        tap(login("shop01", "1234"), "紅利點數");
        return next();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Map<?, ?> row(Activity screen, int i) {
        return (Map<?, ?>) ((ListView) screen.findViewById(R.id.list_Point)).getAdapter().getItem(i);
    }

    /** Scans a member's code and returns the price dialog's view. */
    private View giveDialog(Activity screen, String member) throws Exception {
        tap(screen, "掃描會員QR Code");
        scan(screen, MEMBER + member);
        return shadowOf(dialog("紅利點數贈送")).getView();
    }

    /**
     * Types the amount, presses convert and returns the shown point text.
     */
    private String convert(View give, String price) throws Exception {
        ((EditText) give.findViewById(R.id.edit_Price)).setText(price);
        tap(give, "換算點數");
        return ((TextView) give.findViewById(R.id.txt_PriceToPoint)).getText().toString();
    }

    @Test
    public void screenShowsBalanceLimitsAndRecords() throws Exception {
        Activity points = pointScreen();
        assertEquals("共餘500點", text(points, R.id.txt_Point));
        assertEquals("最高金額上限:1000元\n最低金額下限:100元", text(points, R.id.txt_PointDetail));
        assertEquals("[儲值]+500點", row(points, 0).get("mTitle"));
        assertEquals("剩餘點數:500點\n訂單編號:A0001\n2026-08-01 10:00:00", row(points, 0).get("mContent"));
    }

    @Test
    public void scanConvertDoubleAndSend() throws Exception {
        Activity points = pointScreen();
        View give = giveDialog(points, "M1QR");
        // 300 converts to 15 points, one twentieth; doubling gives 30, and 500 less 30 leaves 470.
        assertEquals("15點", convert(give, "300"));
        tap(give, "加倍送");
        press(dialog("紅利點數贈送"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("共餘470點", text(points, R.id.txt_Point));
        assertEquals("[贈送]+30點", row(points, 0).get("mTitle"));
        assertTrue(((String) row(points, 0).get("mContent")).startsWith("剩餘點數:470點\n贈送使用者:AB12CD\n商店使用者:shop01"));

        // Giving to a temporary ticket code activates that ticket and records its number in the
        // history.
        give = giveDialog(points, "T1QR");
        convert(give, "100");
        press(dialog("紅利點數贈送"), AlertDialog.BUTTON_POSITIVE);
        assertNotNull(dialog("已啟用編號T0001臨時停車證!"));
        assertTrue(((String) row(points, 0).get("mContent")).contains("臨時停車卷編號:T0001"));
    }

    @Test
    public void conversionRules() throws Exception {
        Activity points = pointScreen();
        View give = giveDialog(points, "M1QR");
        // 159 gives 7, the twentieth rounded down.
        assertEquals("7點", convert(give, "159"));
        // An amount too large for a whole number is refused as not a positive integer.
        convert(give, "99999999999");
        assertEquals("消費金額須為正整數!", ShadowToast.getTextOfLatestToast());
        // 99 is under the 100 minimum, so no points and a toast.
        assertEquals("0點", convert(give, "99"));
        assertEquals("未達到店家贈送金額下限100元,無法贈送點數!", ShadowToast.getTextOfLatestToast());
        // 1500 is cut to the 1000 maximum, shown in the field, giving 50 points.
        assertEquals("50點", convert(give, "1500"));
        assertEquals("1000", ((EditText) give.findViewById(R.id.edit_Price)).getText().toString());
        tap(give, "加倍送");
        // A second doubling is refused, leaving 100.
        tap(give, "加倍送");
        assertEquals("100點", ((TextView) give.findViewById(R.id.txt_PriceToPoint)).getText().toString());
        assertEquals("此次消費換算您已經加倍送1次,不可再加倍送!", ShadowToast.getTextOfLatestToast());
        press(dialog("紅利點數贈送"), AlertDialog.BUTTON_NEGATIVE);

        give = giveDialog(points, "M1QR");
        convert(give, "200");
        tap(give, "加倍送");
        assertEquals("20點", ((TextView) give.findViewById(R.id.txt_PriceToPoint)).getText().toString());
        ((EditText) give.findViewById(R.id.edit_Price)).setText("");
        // Clearing the amount after converting blocks sending.
        press(dialog("紅利點數贈送"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("請填入消費金額以換算紅利點數!", ShadowToast.getTextOfLatestToast());
        give = giveDialog(points, "M1QR");
        ((EditText) give.findViewById(R.id.edit_Price)).setText("300");
        // Sending an amount that was never converted is refused.
        press(dialog("紅利點數贈送"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("請先換算點數!", ShadowToast.getTextOfLatestToast());
        give = giveDialog(points, "M1QR");
        convert(give, "50");
        // 50 converts to 0 points, which cannot be sent; all these refusals leave the shop's 500
        // points untouched.
        press(dialog("紅利點數贈送"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("點數不可為0點!", ShadowToast.getTextOfLatestToast());
        assertEquals(500, shop().getInt("point"));

        // With no minimum and a 50 step, 175 gives 7 rather than 8, and 30, under the step, gives
        // none.
        shop().put("pointMin", 0).put("pointLevel", 50);
        points = pointScreen();
        give = giveDialog(points, "M1QR");
        assertEquals("7點", convert(give, "175"));
        assertEquals("0點", convert(give, "30"));
        assertEquals("未達店家設定級距門檻金額50元,無法贈送點數!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lowBalanceAndErrorsAreShown() throws Exception {
        // A balance of 20 warns on load, and 50 points for 1000 exceeds it, so sending is refused.
        shop().put("point", 20);
        Activity points = pointScreen();
        assertNotNull(dialog("即將用盡"));
        View give = giveDialog(points, "M1QR");
        convert(give, "1000");
        press(dialog("紅利點數贈送"), AlertDialog.BUTTON_POSITIVE);
        assertNotNull(dialog("店家擁有點數不足"));

        // At 0 points the scan button shows the shortage instead of scanning.
        shop().put("point", 0);
        points = pointScreen();
        tap(points, "掃描會員QR Code");
        assertNotNull(dialog("紅利點數不足"));

        // With every session ended, the screen's load reports a login error.
        server.db.put("sessions", new JSONObject());
        open(ActPoint.class, new Intent());
        idle();
        assertNotNull(dialog("登入資訊錯誤,請重新登入!"));
    }
}
