/*
 * Stand-in for the shop's server (https://app.shop.example/s/<Page>.php), which can't be had here. It listens on
 * 127.0.0.1:443 (the hosts file stubs/hosts maps app.shop.example there) with the test key and certificate for
 * app.shop.example in stubs/shop-server.p12, which the tests also trust; it keeps its state in memory, loaded from
 * stubs/shop-data.json or the file that the system property shop.data names, and computes each reply from the
 * posted form keys and that state; later replies see what earlier ones changed.
 */
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopServer {

    /** The whole state: the data file's accounts, shops, members, coupons and versions, plus sessions and logs. */
    public final JSONObject db;
    private final HttpsServer server;
    private int nextKey = 1000;

    private ShopServer(JSONObject db) throws IOException, JSONException {
        this.db = db;
        if (!db.has("sessions")) db.put("sessions", new JSONObject());
        server = listen();
        server.createContext("/s/", this::handle);
        server.start();
    }

    /** A server on the shop's address that speaks TLS with the key in stubs/shop-server.p12; not started. */
    public static HttpsServer listen() throws IOException {
        try (FileInputStream in = new FileInputStream("stubs/shop-server.p12")) {
            char[] password = "shopserver".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            return server;
        } catch (Exception e) {
            throw new IOException("can't set up TLS", e);
        }
    }

    /** Loads the data file and starts listening. */
    public static ShopServer start() throws IOException {
        String file = System.getProperty("shop.data", "stubs/shop-data.json");
        try {
            return new ShopServer(new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException("bad data file " + file, e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String page = path.substring(3, path.length() - (path.endsWith(".php") ? 4 : 0));
        int code = 200;
        String body;
        try {
            if (page.equals("PingPage")) {
                body = "OK";
            } else {
                JSONObject reply = reply(page, form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                if (reply == null) code = 404;
                body = reply == null ? "no such page" : reply.toString();
            }
        } catch (Exception e) {
            code = 500;
            body = String.valueOf(e);
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> f = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) f.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return f;
    }

    private JSONObject reply(String page, Map<String, String> f) throws JSONException {
        if (page.equals("UserLogin")) return login(f);
        String userId = userOf(f);
        JSONObject account = userId == null ? null : db.getJSONObject("accounts").getJSONObject(userId);
        JSONObject r = new JSONObject();
        r.put("SessionMessage", account != null ? "1" : "0");
        r.put("SessionFlag", account != null ? "T" : "F");
        r.put("SessionMsg", account != null ? "Session OK" : "Session ended");
        r.put("Flag", account != null ? "T" : "F");
        r.put("Message", account != null ? "OK" : "Please log in again");
        r.put("StatusCode", -3);
        switch (page) {
            case "ShopLoadingBasicInf": return loadingBasicInf(r, f, userId, account);
            case "UserPwdCheck":
                if (account != null) r.put("CheckOK", account.getString("pwd").equals(f.get("Pwd")) ? "T" : "F");
                return r;
            case "UserPwdModify":
                String newPwd = f.getOrDefault("NewPwd", "");
                if (account != null && !newPwd.isEmpty()) account.put("pwd", newPwd);
                r.put("ModifyOK", account != null && !newPwd.isEmpty() ? "T" : "F");
                return r;
            case "ShopGetScannedCoupon": case "ShopCheckCouponQR": case "ShopGetCouponQR":
            case "ShopGetPointRecord": case "ShopSendPoint":
            case "ShopGetParkingTicketRecord": case "ShopSendParkingTicket":
            case "ShopGetParkingDiscount": case "ShopGetParkingQR":
                r.put("UserInvisibleID", "-1");
                JSONObject shop = account == null ? null : db.getJSONObject("shops").optJSONObject(account.optString("shop"));
                if (shop != null) shopPage(page, r, f, userId, account.getString("shop"), shop);
                return r;
            default: return null;
        }
    }

    private JSONObject login(Map<String, String> f) throws JSONException {
        String userId = f.getOrDefault("UserID", "");
        JSONObject account = db.getJSONObject("accounts").optJSONObject(userId);
        JSONObject r = new JSONObject();
        r.put("Flag", "T");
        r.put("Session", "");
        if (account == null) {
            r.put("LoginFlag", "N").put("Message", "No such account");
        } else if (!account.getString("pwd").equals(f.get("UserPwd"))) {
            r.put("LoginFlag", "F").put("Message", "Wrong password");
        } else {
            JSONObject sessions = db.getJSONObject("sessions");
            for (Iterator<String> it = sessions.keys(); it.hasNext(); ) {
                if (sessions.getJSONObject(it.next()).getString("user").equals(userId)) it.remove();
            }
            String session = UUID.randomUUID().toString();
            sessions.put(session, new JSONObject().put("user", userId).put("device", f.getOrDefault("DeviceID", "")));
            r.put("LoginFlag", "T").put("Message", "Login OK").put("Session", session);
        }
        return r;
    }

    /** The account id of a live session of the posting device, or null. */
    private String userOf(Map<String, String> f) throws JSONException {
        JSONObject s = db.getJSONObject("sessions").optJSONObject(f.getOrDefault("Session", ""));
        return s != null && s.getString("device").equals(f.get("DeviceID")) ? s.getString("user") : null;
    }

    private JSONObject loadingBasicInf(JSONObject r, Map<String, String> f, String userId, JSONObject account) throws JSONException {
        JSONArray programs = new JSONArray();
        if (account != null) {
            r.put("UserType", account.getString("userType")).put("Auth", account.getString("auth")).put("UserID", userId);
            JSONObject shop = db.getJSONObject("shops").optJSONObject(account.optString("shop"));
            r.put("ShopPK", shop == null ? "-1" : account.getString("shop"));
            if (shop != null) {
                programs = shop.getJSONArray("programs");
                r.put("ShopName", shop.getString("name")).put("ShopType", shop.getInt("type"))
                        .put("ShopPoint", shop.optInt("point")).put("EncodedSessionQRContent", shop.getString("qr"));
            }
            String regId = f.getOrDefault("RegID", "");
            if (!regId.isEmpty()) account.put("regId", regId);
            r.put("GCMFlag", account.optString("regId").isEmpty() ? "F" : "T");
            r.put("UnreadNum", account.optInt("unread"));
            JSONObject v = db.getJSONObject("versions");
            String version = f.getOrDefault("Version", "");
            r.put("NeedUpdate", older(version, v.getString("oldest")));
            r.put("CanUpdate", older(version, v.getString("newest")));
            r.put("NewestVersion", v.getString("newest")).put("NewestReleaseTime", v.getString("newestTime"))
                    .put("NewestReleaseNote", v.getString("newestNote"));
        }
        r.put("Programs", programs);
        return r;
    }

    private static boolean older(String version, String than) {
        String[] a = version.split("\\."), b = than.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    private void shopPage(String page, JSONObject r, Map<String, String> f, String userId, String shopPk, JSONObject shop) throws JSONException {
        String content = f.getOrDefault("QRContent", "");
        JSONObject member = db.getJSONObject("members").optJSONObject(content);
        int status = 1;
        switch (page) {
            case "ShopGetScannedCoupon":
                r.put("ScanList", newestFirst(shop.getJSONArray("scans")));
                break;
            case "ShopCheckCouponQR": case "ShopGetCouponQR":
                String[] parts = content.split("_");
                JSONObject coupon = parts.length == 2 ? db.getJSONObject("coupons").optJSONObject(parts[0]) : null;
                member = parts.length == 2 ? db.getJSONObject("members").optJSONObject(parts[1]) : null;
                status = parts.length != 2 ? -5 : coupon == null ? -3 : !coupon.getString("shop").equals(shopPk) ? -2 : member == null ? -4 : 1;
                if (status != 1) break;
                JSONObject used = member.has("used") ? member.getJSONObject("used") : new JSONObject();
                member.put("used", used);
                if (page.equals("ShopGetCouponQR")) {
                    used.put(parts[0], used.optInt(parts[0]) + 1);
                    shop.getJSONArray("scans").put(details(coupon).put("CouponPK", coupon.getString("pk")).put("CouponID", coupon.getString("id"))
                            .put("ScanTime", now(0)).put("UserInvisibleID", member.getString("id")).put("UsedNum", used.getInt(parts[0])));
                } else {
                    r.put("DealQRContent", content).put("InvisibleUserID", member.getString("id")).put("UsedNum", used.optInt(parts[0]));
                    r.put("CouponDetailArr", details(coupon));
                }
                break;
            case "ShopGetPointRecord":
                r.put("ShopPoint", shop.getInt("point")).put("ShopPointGaveLimit", shop.getInt("pointLimit"))
                        .put("ShopPointGaveMin", shop.getInt("pointMin")).put("ShopPointGaveLevel", shop.getInt("pointLevel"))
                        .put("PointRecordList", newestFirst(shop.getJSONArray("pointLog")));
                break;
            case "ShopSendPoint":
                int point = Integer.parseInt(f.getOrDefault("SendPoint", "0"));
                status = member == null ? -3 : point <= 0 ? -1 : expired(member) ? -8 : shop.getInt("point") < point ? -4 : 1;
                if (status != 1) break;
                r.put("NewTempAccount", activate(member));
                shop.put("point", shop.getInt("point") - point);
                shop.getJSONArray("pointLog").put(new JSONObject().put("LogPK", String.valueOf(nextKey++)).put("UseTypeStr", "贈送")
                        .put("DiffPoint", point).put("LeftPoint", shop.getInt("point")).put("ShopUserID", userId)
                        .put("ToUserInvisibleID", member.getString("id")).put("OrderNum", "-1").put("LogTime", now(0))
                        .put("isTempAccount", member.optInt("temp")));
                break;
            case "ShopGetParkingTicketRecord":
                JSONArray locations = new JSONArray();
                JSONArray names = shop.optJSONArray("locations");
                for (int i = 0; names != null && i < names.length(); i++) locations.put(new JSONObject().put("LocationName", names.getString(i)));
                r.put("ParkingTicketDay", shop.optInt("ticketDay")).put("TicketFromTime", shop.optString("ticketFrom", "-1"))
                        .put("TicketSendTime", shop.optString("ticketSend")).put("TicketLocationList", locations)
                        .put("TicketRecordList", newestFirst(shop.optJSONArray("ticketLog")));
                break;
            case "ShopSendParkingTicket":
                int days = Integer.parseInt(f.getOrDefault("SendTicketDay", "0"));
                status = member == null ? -1 : !hasProgram(shop, "PARKING_TICKET") ? -2 : shop.optString("ticketFrom", "-1").equals("-1") ? -6
                        : member.optInt("temp") == 1 && !shop.optBoolean("tempTicket") ? -10 : days <= 0 ? -7 : days > shop.optInt("ticketDay") ? -5 : 1;
                if (status != 1) break;
                r.put("NewTempAccount", activate(member));
                shop.put("ticketDay", shop.getInt("ticketDay") - days);
                String from = member.optString("ticketExpire", "");
                long start = Math.max(System.currentTimeMillis(), from.isEmpty() ? 0 : parse(from));
                member.put("ticketExpire", text(start + days * 86400000L));
                r.put("UserInvisibleID", member.getString("id")).put("AddExpireTime", member.getString("ticketExpire"))
                        .put("SendTicketDay", days).put("isTempAccount", member.optInt("temp"));
                shop.getJSONArray("ticketLog").put(new JSONObject().put("LogPK", String.valueOf(nextKey++)).put("Action", "SENDTOUSER")
                        .put("DiffDay", -days).put("LeftDay", shop.getInt("ticketDay")).put("UserInvisibleID", member.getString("id"))
                        .put("ShopUserID", userId).put("Time", now(0)).put("OrderNum", "-1").put("isTempAccount", member.optInt("temp")));
                break;
            case "ShopGetParkingDiscount":
                JSONArray discounts = shop.optJSONArray("discounts");
                status = discounts == null || discounts.length() == 0 ? -5 : 1;
                if (status != 1) break;
                for (int i = 0; i < discounts.length(); i++) {
                    JSONObject d = discounts.getJSONObject(i);
                    d.put("Valid", d.getString("ExpireTime").compareTo(now(0)) > 0 ? 1 : 0);
                }
                r.put("DiscountList", newestFirst(discounts));
                break;
            case "ShopGetParkingQR":
                String hours = f.getOrDefault("DiscountHR", "");
                status = content.trim().isEmpty() ? -1 : !hasProgram(shop, "PARKING_DISCOUNT_" + hours) ? -2 : member == null ? -4 : 1;
                if (status != 1) break;
                if (!shop.has("discounts")) shop.put("discounts", new JSONArray());
                shop.getJSONArray("discounts").put(new JSONObject().put("UserInvisibleID", member.getString("id")).put("ShopUserID", userId)
                        .put("DiscountHR", Integer.parseInt(hours)).put("BuildTime", now(0)).put("ExpireTime", now(86400000L))
                        .put("Used", 0).put("UsedTime", "-1").put("Location", "-1").put("PaidHR", 0).put("PaidPrice", 0));
                r.put("UserInvisibleID", member.getString("id"));
                break;
        }
        r.put("StatusCode", status);
    }

    /** A coupon's title, content and prices, as the coupon pages name them. */
    private static JSONObject details(JSONObject coupon) throws JSONException {
        return new JSONObject().put("Title", coupon.getString("title")).put("Content", coupon.getString("content"))
                .put("OriPrice", coupon.getInt("oriPrice")).put("NowPrice", coupon.getInt("nowPrice"));
    }

    private static boolean hasProgram(JSONObject shop, String program) throws JSONException {
        JSONArray programs = shop.getJSONArray("programs");
        for (int i = 0; i < programs.length(); i++) if (programs.getString(i).equals(program)) return true;
        return false;
    }

    /** A temporary card's first use activates it: its number then comes back as NewTempAccount, "-1" otherwise. */
    private static String activate(JSONObject member) throws JSONException {
        if (member.optInt("temp") != 1 || member.optInt("active") == 1) return "-1";
        member.put("active", 1);
        return member.getString("id");
    }

    private static boolean expired(JSONObject member) {
        return member.optInt("temp") == 1 && member.optString("expire").compareTo(now(0)) < 0;
    }

    private static JSONArray newestFirst(JSONArray log) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = log == null ? -1 : log.length() - 1; i >= 0; i--) out.put(log.get(i));
        return out;
    }

    private static final String TIME = "yyyy-MM-dd HH:mm:ss";

    private static String now(long plusMillis) {
        return text(System.currentTimeMillis() + plusMillis);
    }

    private static String text(long millis) {
        return new SimpleDateFormat(TIME).format(new Date(millis));
    }

    private static long parse(String text) {
        try {
            return new SimpleDateFormat(TIME).parse(text).getTime();
        } catch (java.text.ParseException e) {
            return 0;
        }
    }
}
