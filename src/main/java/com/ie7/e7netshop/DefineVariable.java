/*
 * Shared constants for the app: the preferences file name, server address, request page names,
 * broadcast extras and actions, and the external scanner's intent keys. Activities send a PAGE_
 * value as the "Page" extra to HTTPIntentService and compare the HTTP_REQUEST extra of the reply
 * broadcast against it to route the result.
 */
package com.ie7.e7netshop;

public class DefineVariable {
	
	/**
	 * Turns on the debug console output in the receivers.
	 */
	public static final boolean DEBUG = true;
	
	/**
	 * Holds the Session, DeviceID and ProgramListStr strings that the activity reads in onCreate.
	 */
	public static final String	PREF_File = "Preferences.pref";
    public static final String	SERVER_IP = "app.shop.example";
    public static final String 	SERVER_PATH = "/shopapp/";
	
	/**
	 * Each PAGE_ value names a server endpoint and is echoed back in the reply, so two requests
	 * must not share a value.
	 */
	public static final String	PAGE_REGISTER = "UserRegister";
	public static final String	PAGE_LOGIN = "UserLogin";
	public static final String	PAGE_GCMUNREGISTER = "GCMUnregister";
	public static final String	PAGE_ENCRYPTIONDATA = "EncryptionData";
	public static final String	PAGE_SHOPGETPOINTRECORD = "ShopGetPointRecord";
	public static final String	PAGE_SHOPSENDPOINT = "ShopSendPoint";
	public static final String	PAGE_USERPWDCHECK = "UserPwdCheck";
	public static final String	PAGE_USERPWDFORGET = "UserPwdForget";
	public static final String	PAGE_USERPWDMODIFY = "UserPwdModify";
	public static final String	PAGE_SHOPGETCOUPONQR = "ShopGetCouponQR";
	public static final String	PAGE_SHOPLOADINGBASICINF = "ShopLoadingBasicInf";
	public static final String	PAGE_SHOPSENDPARKINGTICKET = "ShopSendParkingTicket";
	public static final String	PAGE_SHOPGETPARKINGTICKETRECORD = "ShopGetParkingTicketRecord";
	public static final String	PAGE_SHOPGETPARKINGQR = "ShopGetParkingQR";
	public static final String	PAGE_SHOPCHECKCOUPONQR = "ShopCheckCouponQR";
	public static final String	PAGE_SHOPGETSCANNEDCOUPON = "ShopGetScannedCoupon";
	public static final String	PAGE_SHOPGETPARKINGDISCOUNT = "ShopGetParkingDiscount";
	public static final String	PAGE_PING = "PingPage";
	
	/**
	 * Reply result code meaning the post succeeded; the ERR_POST values below are the other codes
	 * a reply can carry.
	 */
	public static final String	SUCCESS_POST = "PostOK";
	
	public static final String	ERR_POST01 = "StatusCode<>200";
	public static final String	ERR_POST02 = "HttpException";
	public static final String	ERR_POST03 = "PingPageFailed";
	public static final String	ERR_POST04 = "NetworkProblem";
	
	/**
	 * Extra keys of the reply broadcast: body text, result code and the page that was requested.
	 */
	public static final String	HTTP_RESULT = "Http_Result";
	public static final String	HTTP_RESULTCODE = "Http_Result_Code";
	public static final String	HTTP_REQUEST = "Request_Page";
	
	public static final double	NEARBYCOUPONDISTANCE = 10000;
	public static final int	VALIDNUMLENGTH = 6; //QRCode input ValidNumber
	
	public static final String e7NETSHOPMARKETURL = "https://play.google.com/store/apps/details?id=com.ie7.e7netshop";
	
	public static final String PATHOFPIC = "/shopapp/Pic/";
	public static final String QRVALIDSTRING = "http://www.shop.example/shopapp/";
	
	public static final String GCMSENDERID = "YOUR_GCM_SENDER_ID";
	/**
	 * Action that the activities' receivers filter on for HTTP replies.
	 */
	public static final String ACTION_RECV_MSG = "com.e7net.action.RECEIVE_MESSAGE";
	public static final String ACTION_DISPLAY_MESSAGE = "com.google.android.gcm.demo.app.DISPLAY_MESSAGE";
	/**
	 * Signature permission that the receivers of both broadcasts above are registered with, so only
	 * this app can send them; the push message is also sent with it, so only this app receives it.
	 */
	public static final String PERMISSION_RECV_MSG = "com.ie7.e7netshop.permission.RECEIVE_MESSAGE";
	
	
	//QR Droid MARKETURL
	public static final String MARKETURL = "http://market.android.com/details?id=la.droid.qr";
	/**
	 * Intent action and extra keys of the external scanner app; the scanned text comes back under
	 * QRDROID_RESULT.
	 */
	public static final String QRDROID_SCAN = "la.droid.qr.scan";
	public static final String QRDROID_DECODE = "la.droid.qr.decode";
	public static final String QRDROID_ENCODE = "la.droid.qr.encode";
	public static final String QRDROID_COMPLETE = "la.droid.qr.complete";
	public static final String QRDROID_IMAGE = "la.droid.qr.image";
	public static final String QRDROID_CODE = "la.droid.qr.code";
	public static final String QRDROID_RESULT = "la.droid.qr.result";
	public static final String QRDROID_SIZE = "la.droid.qr.size";
	
	/**
	 * Request code that onActivityResult matches to recognise a scan result.
	 */
	public static final int ACTIVITY_RESULT_QRDROID = 0;
}
