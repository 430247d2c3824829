/*
 * Checks both parking screens. shop01 opens ticket sending with a day balance and history; disc01
 * opens discount adding with a history of granted hours. Helpers read the live shop records in
 * server.db, so changes made there before a fresh login change what the next load shows. Scans are
 * answered with member codes through Host.scan.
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ParkingTest extends Host {

    /**
     * Member QR prefix; the code is appended, such as M1QR for a member and T1QR for a temporary
     * ticket.
     */
    private static final String MEMBER = "http://www.shop.example/s/Page_UserSession.php?Content=";

    /**
     * Returns the live shop record, so puts on it change what the server serves next.
     */
    private JSONObject shop(String pk) throws Exception {
        return server.db.getJSONObject("shops").getJSONObject(pk);
    }

    /**
     * The same button opens ActParkingTicket for shop01 and ActParkingDiscount for disc01.
     */
    private Activity parkingScreen(String account) throws Exception {
        tap(login(account, "1234"), "停車折扣");
        return next();
    }

    private static Map<?, ?> row(Activity screen, int list, int i) {
        return (Map<?, ?>) ((ListView) screen.findViewById(list)).getAdapter().getItem(i);
    }

    /**
     * Scans a member and confirms the send dialog without changing the day count.
     */
    private void sendTicket(Activity tickets, String member) throws Exception {
        tap(tickets, "掃描會員QR Code");
        scan(tickets, MEMBER + member);
        press(dialog("停車卷贈送"), AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void ticketsShowScanSetDaysAndSend() throws Exception {
        Activity tickets = parkingScreen("shop01");
        assertTrue(tickets instanceof ActParkingTicket);
        assertEquals("共餘30日卷", ((TextView) tickets.findViewById(R.id.txt_TicketDay)).getText().toString());
        assertEquals("特約停車場:\n中央停車場,車站停車場\n起始效期:2026-08-01 00:00:00\n發送切割時間:12:00",
                ((TextView) tickets.findViewById(R.id.txt_Location)).getText().toString());
        assertEquals("[儲值]+30日", row(tickets, R.id.list_Ticket, 0).get("mTitle"));

        tap(tickets, "掃描會員QR Code");
        scan(tickets, MEMBER + "M1QR");
        View days = shadowOf(dialog("停車卷贈送")).getView();
        EditText day = days.findViewById(R.id.edit_TicketDay);
        // At the default count, going down is refused with a toast.
        tap(days, "-");
        assertEquals("天數不可小於1天", ShadowToast.getTextOfLatestToast());
        // From an empty field, three increments and one decrement expect 2, so an empty field
        // counts as zero.
        day.setText("");
        tap(days, "+");
        tap(days, "+");
        tap(days, "+");
        tap(days, "-");
        assertEquals("2", day.getText().toString());
        press(dialog("停車卷贈送"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown(dialog("贈送成功")).contains("停車卷已贈送共贈送給使用者:AB12CD,共贈送2日卷"));
        // 30 days less the 2 sent leaves 28 on screen and in the shop record.
        assertEquals("共餘28日卷", ((TextView) tickets.findViewById(R.id.txt_TicketDay)).getText().toString());
        assertEquals("[贈送]-2日", row(tickets, R.id.list_Ticket, 0).get("mTitle"));
        assertTrue(((String) row(tickets, R.id.list_Ticket, 0).get("mContent")).startsWith("剩餘停車卷:28日\n贈送使用者:AB12CD"));
        assertEquals(28, shop("S1").getInt("ticketDay"));
    }

    @Test
    public void reloadKeepsEachRowsLabel() throws Exception {
        Activity tickets = parkingScreen("shop01");
        // Sending to a temporary ticket code activates that ticket and reports its number.
        sendTicket(tickets, "T1QR");
        assertNotNull(dialog("新啟用之臨時停車卷:T0001"));
        assertTrue(((String) row(tickets, R.id.list_Ticket, 0).get("mContent")).contains("贈送臨時卷:T0001"));
        sendTicket(tickets, "M1QR");
        // After the reload the newest send is row 0 and the earlier one moves to row 1, each
        // keeping its own label.
        assertTrue(((String) row(tickets, R.id.list_Ticket, 0).get("mContent")).contains("贈送使用者:AB12CD"));
        assertTrue(((String) row(tickets, R.id.list_Ticket, 1).get("mContent")).contains("贈送臨時卷:T0001"));
    }

    @Test
    public void ticketGuardsAndErrors() throws Exception {
        // With temporary tickets turned off, a temporary code is refused.
        shop("S1").put("tempTicket", false);
        Activity tickets = parkingScreen("shop01");
        sendTicket(tickets, "T1QR");
        assertNotNull(dialog("尚未開放臨時停車卷之停車卷贈送!"));
        // An unknown member code gives a parse error.
        sendTicket(tickets, "M9QR");
        assertNotNull(dialog("使用者QR Code解析錯誤"));

        // Each change below is followed by a fresh login so the screen loads the new value: 5 days
        // warns, 0 days blocks scanning, no bound car parks and no start date each guard the scan.
        shop("S1").put("ticketDay", 5);
        tickets = parkingScreen("shop01");
        assertNotNull(dialog("停車卷數量即將用盡"));
        shop("S1").put("ticketDay", 0);
        tickets = parkingScreen("shop01");
        tap(tickets, "掃描會員QR Code");
        assertNotNull(dialog("停車卷不足,請先聯絡e7.NET客服儲值!"));
        shop("S1").put("locations", new JSONArray());
        tickets = parkingScreen("shop01");
        assertGuard(tickets, "貴商店未綁定特約停車場");
        shop("S1").put("ticketFrom", "-1");
        tickets = parkingScreen("shop01");
        assertGuard(tickets, "貴商店未設定停車卷贈送效期");

        // With every session ended, a directly opened screen fails its load, and the scan button
        // still answers with the missing start date message instead of scanning.
        server.db.put("sessions", new JSONObject());
        tickets = open(ActParkingTicket.class, new Intent());
        idle();
        assertNotNull(dialog("登入資訊錯誤"));
        int shown = dialogs("貴商店未設定停車卷贈送效期").size();
        tap(tickets, "掃描會員QR Code");
        assertEquals(shown + 1, dialogs("貴商店未設定停車卷贈送效期").size());
    }

    /** The screen's load showed the message, and a scan shows it again instead of scanning. */
    private void assertGuard(Activity tickets, String message) throws Exception {
        // The message must already show from the load; a scan adds exactly one more copy.
        int shown = dialogs(message).size();
        assertTrue(shown > 0);
        tap(tickets, "掃描會員QR Code");
        assertEquals(shown + 1, dialogs(message).size());
    }

    @Test
    public void discountsListScanAndAdd() throws Exception {
        Activity discounts = parkingScreen("disc01");
        assertTrue(discounts instanceof ActParkingDiscount);
        // The unused entry is listed first, ahead of the used and expired one.
        assertEquals("[未使用][未過期]AB12CD-2小時", row(discounts, R.id.list_Discount, 0).get("mTitle"));
        assertEquals("[已使用][已過期]EF34GH-1小時", row(discounts, R.id.list_Discount, 1).get("mTitle"));
        assertTrue(((String) row(discounts, R.id.list_Discount, 1).get("mContent")).endsWith("使用地點:中央停車場\n實際折抵時數/金額:1小時/30元"));

        tap(discounts, "掃描會員QR Code");
        scan(discounts, MEMBER + "M2QR");
        // Item 0 of the hours choice grants one hour, which becomes the new first row.
        shadowOf(dialog("折抵時數選擇")).clickOnItem(0);
        idle();
        assertNotNull(dialog("EF34GH已成功新增停車折抵!"));
        assertEquals("[未使用][未過期]EF34GH-1小時", row(discounts, R.id.list_Discount, 0).get("mTitle"));

        // Removing S2's third program leaves the shop outside the discount program, so the server
        // refuses the next grant.
        shop("S2").getJSONArray("programs").remove(2);
        tap(discounts, "掃描會員QR Code");
        scan(discounts, MEMBER + "M2QR");
        shadowOf(dialog("折抵時數選擇")).clickOnItem(1);
        idle();
        assertNotNull(dialog("本商店並無參加停車折抵計畫"));

        // With every session ended, the grant reports an expired login and leads back to login.
        server.db.put("sessions", new JSONObject());
        tap(discounts, "掃描會員QR Code");
        scan(discounts, MEMBER + "M2QR");
        shadowOf(dialog("折抵時數選擇")).clickOnItem(0);
        idle();
        press(dialog("登入過期"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(next() instanceof ActLogin);
    }
}
