/*
 * Reads the shop's enabled program list and shop name from the private "Preferences.pref" store
 * when created, turns the ampersand-separated list into per-feature flags, and shows the shop name
 * at the top. The button handlers read those flags: an enabled feature starts its activity and
 * finishes this one, and a disabled one shows an alert telling the user to contact support. The
 * flags start false and only ProgramSet turns them on, so it has to run in onCreate before any
 * handler reads them. Back and logout share one confirmation dialog, and confirming clears the
 * stored Session and returns to the login screen.
 */
package com.ie7.e7netshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;

public class ActMain extends Activity {
	
	//權限
	private boolean AllowCoupon = false;			//酷碰券
	private boolean AllowTicket = false;			//停車劵	
	private boolean AllowAdvAPP = false;			//APP廣告
	private boolean AllowAdvDS = false;				//數位看板廣告
	private boolean AllowLiveVideoShop = false;		//LIVE影片 商家端
	private boolean AllowLiveVideoUser = false;		//LIVE影片 店頭直播 消費者
	private boolean AllowOrderManage = false;	 	//訂單查詢
	private boolean AllowProductManage = false;	 	//商品管理
	private boolean AllowPoint = false;				//點數查詢
	
	/**
	 * Raw ampersand-separated program list, kept whole because the parking handler searches it by
	 * substring.
	 */
	private String ProgramListStr;
	private String ShopName;
	private TextView txt_ShopName;
	private int ShopType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_main);
        
        // Must run before ShopNameSet, which writes to txt_ShopName and needs it looked up first.
        FindView();
        
        //讀取使用者權限狀態、店名等資料
        SharedPreferences Pref = getSharedPreferences("Preferences.pref", Context.MODE_PRIVATE);
        // With the empty default, split yields a single empty token, so every flag stays false and
        // every gated feature shows its alert.
        ProgramListStr = Pref.getString("ProgramListStr", "");
        ShopName = Pref.getString("ShopName", "");
        
        ProgramSet();
        ShopNameSet();
	}
	
	private void FindView(){
		txt_ShopName = (TextView) findViewById(R.id.txt_ShopName);
	}
	
	private void ShopNameSet(){
		txt_ShopName.setText(ShopName);
	}
	
	private void ProgramSet(){
		ArrayList<String> ProgramList =  new ArrayList<String>();
        // Example: "COUPON&POINT" gives the tokens COUPON and POINT, so AllowCoupon and AllowPoint
        // become true. Matching below is exact and case-sensitive per token, so "coupon" or
        // "COUPON " would not enable anything.
        String[] Programs = ProgramListStr.split("&");
        for(int i=0;i<Programs.length;i++){
        	ProgramList.add(Programs[i]);
        }
        System.out.println("[ProgramList]" + ProgramList);
        if(ProgramList.contains("COUPON"))
        	AllowCoupon = true;
        if(ProgramList.contains("PARKING_TICKET"))
        	AllowTicket = true;
        if(ProgramList.contains("ADV_APP"))
        	AllowAdvAPP = true;
        if(ProgramList.contains("ADV_DS"))
        	AllowAdvDS = true;
        if(ProgramList.contains("LIVE_VIDEO_SHOP"))
        	AllowLiveVideoShop = true;
        if(ProgramList.contains("LIVE_VIDEO_USER"))
        	AllowLiveVideoUser = true;
        if(ProgramList.contains("ORDER_MANAGE"))
        	AllowOrderManage = true;
        if(ProgramList.contains("PRODUCT_MANAGE"))
        	AllowProductManage = true;
        if(ProgramList.contains("POINT"))
        	AllowPoint = true;
	}
	
	//酷碰券
	public void onCoupon(View v){
		if(AllowCoupon){
			Intent intent = new Intent();
			intent.setClass(ActMain.this, ActCoupon.class);
			startActivity(intent);
			// Finishing here leaves no ActMain underneath; ActMore's back starts a fresh ActMain,
			// which reads the preferences again.
			finish();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("系統訊息");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage("您所屬的商店並未參與「酷碰券」計畫,請洽客服!");			
			builder.setPositiveButton("確認", null).show();
		}
	}
	
	//停車折扣
	public void onParkingDiscount(View v){
		if(AllowTicket){
			Intent intent = new Intent();
			intent.setClass(ActMain.this, ActParkingTicket.class);
			startActivity(intent);
			finish();
		}else if(ProgramListStr.contains("PARKING_DISCOUNT_")){
			startActivity(new Intent(ActMain.this, ActParkingDiscount.class));
			finish();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("系統訊息");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage("您所屬的商店並未參與「停車卷」計畫,請洽客服!");			
			builder.setPositiveButton("確認", null).show();
		}
	}
	
	//e7.NET點數
	public void onPoint(View v){
		if(AllowPoint){
			Intent intent = new Intent();
			intent.setClass(ActMain.this, ActPoint.class);
			startActivity(intent);
			finish();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("系統訊息");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage("您所屬的商店並未參與「e7.NET點數」計畫,請洽客服!");			
			builder.setPositiveButton("確認", null).show();
		}
	}
	
	//LIVE設定
	public void onLiveSet(View v){		
		
	}
	
	//訂單查詢
	public void onOrderManage(View v){
		
	}
	
	//商品管理
	public void onProductManage(View v){
		
	}
	
	//更多功能
	public void onMore(View v){
		Intent intent = new Intent();
		intent.setClass(ActMain.this, ActMore.class);
		startActivity(intent);
		finish();
	}
	
	public void onLogout(View v){
		this.onBackPressed();
	}
	
	/**
	 * Back never leaves the screen directly; it always asks whether to log out, and the negative
	 * button only closes the dialog.
	 */
	public void onBackPressed(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("系統提示");
		builder.setMessage("您確定要登出嗎?");
		
		builder.setPositiveButton("確認",
			    new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						Logout();
					}
				}).setNegativeButton("放棄",
			    new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
			            dialog.dismiss();
			         }
				}).show();
	}
	
	/**
	 * Blanks the stored Session through Functions.WritePref before going to the login screen, then
	 * finishes so this screen is not kept.
	 */
	private void Logout(){
		Intent intent = new Intent();
		intent.setClass(ActMain.this, ActLogin.class);
		Functions.WritePref("Session", "", ActMain.this);
		startActivity(intent);
		finish();		
	}
	
	protected void onDestroy() {
        super.onDestroy();
	}

}
