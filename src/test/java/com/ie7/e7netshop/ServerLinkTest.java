package com.ie7.e7netshop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

public class ServerLinkTest extends Host {

    /**
     * Fills the form with an account the server accepts, so any toast that follows comes from the
     * link and not from the credentials.
     */
    private String loginFails() throws Exception {
        ActLogin login = open(ActLogin.class, new Intent());
        ((EditText) login.findViewById(R.id.edit_UserID)).setText("shop01");
        ((EditText) login.findViewById(R.id.edit_UserPwd)).setText("1234");
        tap(login, "登入");
        return ShadowToast.getTextOfLatestToast();
    }

    /** A server on the shop's address whose ping answers 200 and whose pages answer with the given code, or not at all. */
    private HttpServer brokenServer(int pageCode) throws Exception {
        // listen() binds the shop server's own address and port, so this works only while the
        // shared server is stopped.
        HttpServer broken = ShopServer.listen();
        broken.createContext("/", ex -> {
            boolean ping = ex.getRequestURI().getPath().endsWith("PingPage.php");
            // The ping gets 200 with no body, so the app gets past its ping check. With pageCode 0
            // a page request gets no status line at all: the exchange is just closed, which the
            // app reports as HttpException.
            if (ping || pageCode > 0) ex.sendResponseHeaders(ping ? 200 : pageCode, -1);
            ex.close();
        });
        broken.start();
        return broken;
    }

    @Test
    public void everyFailureReachesTheScreenAsItsNetworkMessage() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // A null active network makes the app report NetworkProblem before any request. The saved
        // info is put back so that the later stages reach the network.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("請檢查網路連線! 錯誤碼:NetworkProblem", loginFails());
        shadowOf(cm).setActiveNetworkInfo(connected);

        server.stop();
        assertEquals("請檢查網路連線! 錯誤碼:PingPageFailed", loginFails());
        // With nothing listening, each loading screen must show the bare network message with no
        // error code.
        for (Class<? extends Activity> screen : Arrays.asList(ActLoading.class, ActCoupon.class, ActPoint.class,
                ActParkingTicket.class, ActParkingDiscount.class)) {
            // Without the reset, a toast left over from the previous screen would satisfy the
            // assertion.
            ShadowToast.reset();
            open(screen, new Intent());
            idle();
            assertEquals(screen.getSimpleName(), "請檢查網路連線!", ShadowToast.getTextOfLatestToast());
        }

        HttpServer broken = brokenServer(503);
        assertEquals("請檢查網路連線! 錯誤碼:StatusCode<>200", loginFails());
        broken.stop(0);
        broken = brokenServer(0);
        assertEquals("請檢查網路連線! 錯誤碼:HttpException", loginFails());
        broken.stop(0);
        // The shared server was stopped above, so a new one is loaded from the data file and put
        // back in the field.
        server = ShopServer.start();
    }
}
