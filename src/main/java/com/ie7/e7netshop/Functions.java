/*
 * Holds static helpers shared by the app's screens: form-field emptiness checks, parsing of
 * scanned shop QR links, prompts sent to the Play Store or shown on an expired login, and a jump
 * to the login screen. The session-ending helpers first blank the "Session" and "UserPwd" keys
 * through WritePref, so every one of them writes to the same private preference file before
 * showing a dialog or starting ActLogin.
 */
package com.ie7.e7netshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import java.util.ArrayList;

/*
function
*/

public class Functions {
	
	/**
	 * Trims before measuring, so a field holding only spaces counts as empty.
	 */
	public boolean isEmpty(EditText t){
		return t.getText().toString().trim().length() <= 0;
	}
	
	/**
	 * Always returns three entries: a "T"/"F" flag, then page name and content value, with both
	 * set to "-1" on failure.
	 */
	public static ArrayList<String> ValidQRCode(String HandleString){
		//check qrcode
		//character 1 to 26 has to be the shop URL prefix
		//if success,return "T" with next page and content
		//if false,then return "F"
		ArrayList<String> Result = new ArrayList<String>(1);
		boolean ValidOK = false;
		String[] QRPageArr = null;
		String[] QRContentArr = null;
		// At least 28 characters are required: the 26-character prefix plus room for a page and
		// its query.
		if(HandleString.length() > 27){
			if(HandleString.substring(0, 26).equals("http://www.shop.example/s/")){
				// For example, prefix + "Item.php?Content=42" leaves "Item.php?Content=42", which
				// splits into "Item" and "?Content=42"; removing "?" and splitting on "=" gives
				// "Content" and "42", so the result is T, Item, 42.
				QRPageArr = HandleString.substring(26).split(".php");
				if(QRPageArr.length == 2){
					QRPageArr[1] = QRPageArr[1].replace("?","");
					QRContentArr = QRPageArr[1].split("=");
					if(QRContentArr.length == 2){
						// Only the key "Content" is accepted; any other query key or an extra "="
						// makes the code invalid.
						if(QRContentArr[0].equals("Content")){
							//Page Content OK
							ValidOK = true;
						}
					}
				}
			}
		}
		if(ValidOK){
			Result.add("T");
			Result.add(QRPageArr[0]);
			Result.add(QRContentArr[1]);
		}else{
			Result.add("F");
			Result.add("-1");
			Result.add("-1");
		}
		return Result;
	}
	
	public static void qrDroidRequired(final Activity activity){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		  builder.setMessage("您尚未下載QRDroid或使用3.5以前的版本,請至Play商店下載最新版QRDroid!")
		         .setCancelable(true)
		         .setNegativeButton("取消", new DialogInterface.OnClickListener() {
		             public void onClick(DialogInterface dialog, int id) {
		                 dialog.cancel();
		             }
		         })
		         .setPositiveButton("前往Play商店", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // Opens the store link from the app's url_market string resource as a view
		        	   // intent.
		        	   activity.startActivity(new Intent(Intent.ACTION_VIEW,
		        	   Uri.parse(activity.getString(R.string.url_market))));
		           }
		         });
		  AlertDialog alert = builder.create();
		  alert.show();
	}
	
	/**
	 * The stored session and password are cleared before the dialog appears, so the user is
	 * already logged out even if the dialog is dismissed.
	 */
	public static void SessionTimeOut(Context context){
		//clear preference
		Functions.WritePref("Session","",context);
		Functions.WritePref("UserPwd","",context);
		//show message
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("登入過期").setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage("您的登入資訊已過期,請重新登入!")
		.setPositiveButton("確認", new DialogInterface.OnClickListener() {
			
			// The button only closes the dialog; no navigation happens here.
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();		
	}
	
	public static void GoToActLogin(Context context){
		WritePref("Session","",context);
		WritePref("UserPwd","",context);
		Bundle bundle = new Bundle();
		bundle.putBoolean("NewDevice", true); //设置bundle
		Intent intent = new Intent();
		intent.setClass(context, ActLogin.class);
		intent.putExtras(bundle); //在intent中填充bundle
		// Needed because the context passed in may not be an Activity, and starting an activity
		// from a non-Activity context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);		
	}
	
	/**
	 * Returns an empty string if the package lookup fails.
	 */
	public static String GetVersionInf(Context context){
		String myVerName = "";
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(),0);
			int myVerCode = packInfo.versionCode;
			myVerName = packInfo.versionName;
			System.out.println("[myVerCode]:"+myVerCode+"[myVerName]"+myVerName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return myVerName;
	}
	
	public static void WritePref(String Key,String Content,Context context) {
		SharedPreferences settings = context.getSharedPreferences("Preferences.pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(Key, Content);
		// commit writes synchronously, so a read right after this call sees the new value.
		editor.commit();
	}
}
