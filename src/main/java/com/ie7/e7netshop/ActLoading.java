/*
 * Shows a blocking progress dialog while it registers for GCM push, reads the installed app
 * version, and posts the stored Session and DeviceID to HTTPIntentService as page
 * ShopLoadingBasicInf. The reply comes back as a broadcast to MessageReceiver, which parses the
 * JSON and checks the session, user type and shop binding. On success it saves the results into
 * the shared Preferences.pref store, then offers an update, moves on to ActMain, or returns to
 * ActLogin. Fields filled from the reply are reused by onRestart, so the expected order is
 * onCreate, then the broadcast, then any restart.
 */
package com.ie7.e7netshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActLoading extends Activity{

	/**
	 * Shown in onCreate and dismissed by the first broadcast MessageReceiver gets, whatever its
	 * result code.
	 */
	ProgressDialog LoadingDialog ;
	private MessageReceiver receiver;
	/**
	 * UserType stays null until a ShopLoadingBasicInf reply is parsed; onRestart relies on that to
	 * tell whether the reply has arrived.
	 */
	private String Session,UserType,Auth,RegID,Version;
	private String DeviceID,EncodedSessionQRContent; 
	private String NewestVersion,NewestReleaseTime,NewestReleaseNote;
	private String RegUserID,RegUserTel,BindLocation;
	private int UnreadNum; //目前未讀訊息
	private boolean CanUpdate,NeedUpdate; //能否更新,需否更新
	private boolean HasCar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_loading);
        
        //Receiver
		IntentFilter filter = new IntentFilter("com.e7net.action.RECEIVE_MESSAGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new MessageReceiver();
		// Registered before the request is started so the reply cannot arrive unheard; senders
		// must hold DefineVariable.PERMISSION_RECV_MSG, and onDestroy unregisters it.
		registerReceiver(receiver, filter, DefineVariable.PERMISSION_RECV_MSG, null);
        
		LoadingDialog = ProgressDialog.show(this, "", "請稍後..", true);
		
		// ActLogin writes Session and DeviceID into this same store before it starts this
		// activity.
		SharedPreferences Pref = getSharedPreferences("Preferences.pref",Activity.MODE_PRIVATE);
		Session = Pref.getString("Session", ""); //由Session取得Auth,USerType..
		DeviceID = Pref.getString("DeviceID", "");

		// Order matters: GCMRegister sets RegID and GetVersionInf sets Version before
		// UserLoadingBasicInfPost copies both into the post data.
		GCMRegister(); 
		GetVersionInf(); 
		UserLoadingBasicInfPost();
	}
	
	/**
	 * Copies the installed package's versionName into Version, which is both posted to the server
	 * and shown in the update dialogs; on NameNotFoundException Version keeps its previous value.
	 */
	private void GetVersionInf() { //Get Current Version
	    try { 
	        PackageManager manager = this.getPackageManager();
	        PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
	        int myVerCode = info.versionCode; //int
	        String myVerName = info.versionName; //String
	        Version = myVerName;
	        System.out.println("[myVerCode]:"+myVerCode+"[myVerName]"+myVerName);        
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
	}

	//Register GCM Service
	private void GCMRegister(){ 
		// Checks the device and manifest for GCM support, registers mHandleMessageReceiver for
		// display broadcasts, then reads any stored registration id.
		System.out.println("[GCM]Start Reg");
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		registerReceiver(mHandleMessageReceiver, new IntentFilter("com.google.android.gcm.demo.app.DISPLAY_MESSAGE"), DefineVariable.PERMISSION_RECV_MSG, null);
		final String regId = GCMRegistrar.getRegistrationId(this);
		System.out.println("[GCM]regId:"+regId);
		
		// register only starts an asynchronous registration whose id is not returned here, so
		// RegID takes the id just read in both branches.
		if (regId.equals("")) { 
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			System.out.println("[DEBUG]reg");
			RegID=regId;
		}
		else {
			RegID = regId;
			System.out.println("[DEBUG]check");
		}
	 }
 
	private void UserLoadingBasicInfPost(){ //Loading Basic Inf Post
		// Keys and values are parallel lists matched by index, so the two add sequences must stay
		// in the same order; DeviceType and APP are fixed values.
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		PostKey.add("Session");PostKey.add("DeviceID");PostKey.add("RegID");PostKey.add("DeviceType"); PostKey.add("Version"); PostKey.add("APP");
		PostData.add(Session); PostData.add(DeviceID);PostData.add(RegID);PostData.add("1");  PostData.add(Version); PostData.add("e7Net-Shop");
		
		// MessageReceiver tells replies apart by comparing Request_Page with the Page value set
		// here.
		Intent intent = new Intent(this, HTTPIntentService.class); //service
		intent.putExtra("Page", "ShopLoadingBasicInf");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
		startService(intent);
	}
	
	/**
	 * Acts only on replies whose Http_Result_Code is PostOK and whose Request_Page is
	 * ShopLoadingBasicInf; any other code shows a network toast. Any exception, such as a missing
	 * extra or malformed JSON, is caught and printed, leaving the loading screen up with its
	 * dialog already dismissed.
	 */
	public class MessageReceiver extends BroadcastReceiver { //Recv Http Result
		@Override
		public void onReceive(Context context, Intent intent) { 
		 try{
			LoadingDialog.dismiss();
			String ResponsePage = intent.getStringExtra("Request_Page");
			String Message = intent.getStringExtra("Http_Result"); //JSON
			String ResultFlag = intent.getStringExtra("Http_Result_Code");
			if(ResultFlag.equals("PostOK")){
				System.out.println("Recv:"+ResponsePage+" - "+Message);
				if(ResponsePage.equals("ShopLoadingBasicInf")){
					// optString and optInt give an empty string or zero for absent keys, so a
					// missing flag falls into the rejecting branches below instead of throwing.
					JSONObject Object = new JSONObject(Message);	
					String SessionMessage = Object.optString("SessionMessage");
					String SessionFlag = Object.optString("SessionFlag");
					String SessionMsg = Object.optString("SessionMsg");
					String Flag = Object.optString("Flag"); 
					String AuthMessage = Object.optString("Message");
					UserType = Object.optString("UserType");
					Auth = Object.optString("Auth");
					RegUserID = Object.optString("UserID");
					
					EncodedSessionQRContent = Object.optString("EncodedSessionQRContent"); //SHOP QR Code's Content
					int ShopPoint = Object.optInt("ShopPoint"); //SHOP PT's
					String GCMFlag = Object.optString("GCMFlag"); //GCM Flag
					System.out.println("ShopPoint:"+ShopPoint+";GCMFlag:"+GCMFlag);
						
					CanUpdate = Object.optBoolean("CanUpdate");
					NeedUpdate = Object.optBoolean("NeedUpdate");
					NewestVersion = Object.optString("NewestVersion");
					NewestReleaseTime = Object.optString("NewestReleaseTime");
					NewestReleaseNote = Object.optString("NewestReleaseNote");
					UnreadNum = Object.optInt("UnreadNum");
					
					String ShopPK = Object.optString("ShopPK");
					int ShopType = Object.optInt("ShopType");
					String ShopName = Object.optString("ShopName");
					
					// Program Work
					ArrayList<String> ProgramList = new ArrayList<String>();
					JSONArray Programs = Object.optJSONArray("Programs");
					for (int i = 0; i < Programs.length(); i++) {
						String Program = Programs.optString(i); // Get Program
						ProgramList.add(Program);
						System.out.println("[Program]" + Program);
					}
					
					// All of these must hold: SessionFlag T, Flag T, SetAuth accepts, ShopPK not
					// -1. For example SessionFlag T, Flag T, UserType 0, Auth 21, ShopPK 5 saves
					// the preferences and reaches VersionCheck, while ShopPK -1 shows the
					// no-bound-shop toast and returns to login.
					if(SessionFlag.equals("T")){
						if(Flag.equals("T")){
							// When SetAuth rejects the user type it has already started ActLogin
							// and finished; the else branch below then also calls onBackPressed.
							boolean CanContinue = SetAuth(UserType,Auth,RegUserID,RegUserTel);
							if (CanContinue) {
								if (!ShopPK.equals("-1")) {

									ProgramSet(ProgramList);
									
									WritePref("UnreadNum", String.valueOf(UnreadNum)); //UnreadMessage
									WritePref("Auth", Auth); 
									WritePref("UserType", UserType);
									SaveSessionContent(EncodedSessionQRContent);
									WritePref("ShopType", String.valueOf(ShopType));
									WritePref("ShopName", ShopName);
									
									// Runs last because it chooses the next screen, after every
									// value above is committed.
									VersionCheck(CanUpdate,NeedUpdate,NewestVersion,NewestReleaseTime,NewestReleaseNote);
												
								} else {
									Toast.makeText(getApplicationContext(),"查無綁定商店!", Toast.LENGTH_LONG).show();
									onBackPressed();
								}
							} else {
								Toast.makeText(getApplicationContext(),"您並非商店會員!", Toast.LENGTH_LONG).show();
								onBackPressed();
							}
						}else{
							SessionTimeOut();
						}
					}else{
						SessionTimeOut();
					}		
					
					System.out.println("SessionMessage:"+SessionMessage+";SessionFlag:"+SessionFlag+";SessionMsg:"+SessionMsg);
					System.out.println("Flag:"+Flag+";Message:"+AuthMessage+";UserType:"+UserType+";Auth:"+Auth);	
									
				}
			}else{
				Toast.makeText(getApplicationContext(),"請檢查網路連線!", Toast.LENGTH_LONG).show();
				System.out.println("Error:"+ResponsePage+" - "+ResultFlag);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	   }
	}

	/**
	 * Joins the programs with & in list order, so [A, B, C] becomes A&B&C, and overwrites
	 * ProgramListStr.
	 */
	private void ProgramSet(ArrayList<String> ProgramList){
		String ProgramListStr = "";
		for (int i = 0; i < ProgramList.size(); i++) { 
			if (i == 0) {
				ProgramListStr = ProgramListStr + ProgramList.get(i); // First
			} else {
				ProgramListStr = ProgramListStr + "&" + ProgramList.get(i); // 分隔
			}
		}
		WritePref("ProgramListStr", ProgramListStr);
	}
	
	/**
	 * NeedUpdate wins over CanUpdate: a required update offers only leaving or opening the store
	 * listing, an optional one lets the user continue to ActMain, and neither flag goes straight
	 * on. Each | in the release note starts a new bulleted line, and only the first ten characters
	 * of NewestReleaseTime are shown, so it must have at least ten.
	 */
	private void VersionCheck(boolean CanUpdate,boolean NeedUpdate,String NewestVersion,String NewestReleaseTime,String NewestReleaseNote){
		if(NeedUpdate){ //一定要更新
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("您目前的版本是:V"+Version+"與最新版本不相容,請至Play商店更新至最新板:"+NewestVersion+" 始可開始使用!\n"+NewestVersion+" 更新內容:\n更新時間:"+NewestReleaseTime.substring(0,10)+"\n◎"+NewestReleaseNote.replace("|", "\n◎"))
			 .setCancelable(false)
			 .setNegativeButton("退出", new DialogInterface.OnClickListener(){
	              public void onClick(DialogInterface dialog, int id){
	            	  onBackPressed();
	              }	   
			 })
			 .setPositiveButton("前往Play商店", new DialogInterface.OnClickListener(){
	              public void onClick(DialogInterface dialog, int id){
	            	  // The store opens over this activity; coming back triggers onRestart, which
	            	  // runs VersionCheck again.
	            	  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ie7.e7netshop")));
	              }	   
			 });
		 	 AlertDialog Alert = builder.create();
		 	 Alert.show();  				
		}else{
			if(CanUpdate){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("您目前的版本是:V"+Version+",目前已有更新版本:"+NewestVersion+",是否要現在前往Play商店下載?\n"+NewestVersion+" 更新內容:\n更新時間:"+NewestReleaseTime.substring(0,10)+"\n◎"+NewestReleaseNote.replace("|", "\n◎"))
				 .setCancelable(false)
				 .setNegativeButton("下次再說", new DialogInterface.OnClickListener(){
		              public void onClick(DialogInterface dialog, int id){
		            	  GoToActMain();
		              }	   
				 })
				 .setPositiveButton("前往Play商店", new DialogInterface.OnClickListener(){
		              public void onClick(DialogInterface dialog, int id){
		            	  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ie7.e7netshop")));
		              }	   
				 });
			 	 AlertDialog Alert = builder.create();
			 	 Alert.show();  	
			}else{
				GoToActMain();
			}
		}
	}
	
	/**
	 * finish removes the loading screen so Back from ActMain does not return to it.
	 */
	private void GoToActMain(){
		Intent intent = new Intent(); //ActMain
		intent.setClass(ActLoading.this, ActMain.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Its only button leads to onBackPressed, which clears the saved Session and opens ActLogin.
	 */
	private void SessionTimeOut(){ //Session Time Out
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("登入過期");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage("您的登入資訊已過期,請重新登入!");
		builder.setPositiveButton("確認",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ActLoading.this.onBackPressed();
   			}
			}).show();
	}

	/**
	 * Accepts only UserType 0 or 2 together with Auth 20 or 21. UserType 0 with Auth 30 just
	 * returns false; any other UserType also clears the saved Session, opens ActLogin and finishes
	 * before returning false. RegUserID and RegUserTel are not read.
	 */
	private boolean SetAuth(String UserType,String Auth,String RegUserID,String RegUserTel){
		boolean CanContinue = false;
		if (UserType.equals("0") || UserType.equals("2")) {
			if (Auth.equals("20")) {
				CanContinue = true;
			} else if (Auth.equals("21")) {
				CanContinue = true;
			} 
		} else { // Not Member
			Toast.makeText(getApplicationContext(),"您並非商店會員,請先註冊!", Toast.LENGTH_LONG).show();
			Intent intent = new Intent(); //ActLogin
			intent.setClass(ActLoading.this, ActLogin.class);
			WritePref("Session", ""); //把主程式Session Clear
			startActivity(intent);
			finish();
		}
		return CanContinue;
	}
	
	private void SaveSessionContent(String EncodedSessionQRContent){
		WritePref("EncodedSessionQRContent", EncodedSessionQRContent);
	}
	/**
	 * commit writes synchronously, so each value is stored before the next activity starts;
	 * ActLogin writes the same Preferences.pref store.
	 */
	private void WritePref(String Key,String Content){
		SharedPreferences settings = getSharedPreferences("Preferences.pref", Activity.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();       
	    editor.putString(Key, Content);
	    editor.commit();  
	}

	@Override
    protected void onRestart() { //回到此畫面時會跑的
    	super.onRestart();
    	// A restart before the reply arrives finds UserType still null and skips the re-checks,
    	// which need the parsed fields.
    	if (UserType == null) return; //資料尚未載入
    	SaveSessionContent(EncodedSessionQRContent);
    	VersionCheck(CanUpdate,NeedUpdate,NewestVersion,NewestReleaseTime,NewestReleaseNote);
		SetAuth(UserType,Auth,RegUserID,RegUserTel);

    }
 
	/**
	 * Back never returns to an earlier screen: it clears the saved Session, opens ActLogin and
	 * finishes, and it is also the exit path for each rejection above.
	 */
	@Override
	public void onBackPressed() { 
			Intent intent = new Intent(); //ActLogin
			intent.setClass(ActLoading.this, ActLogin.class);
			WritePref("Session", ""); //把主程式Session Clear
			startActivity(intent);
			finish();
	}
	
	/**
	 * Unregisters both receivers, the one from onCreate and the one from GCMRegister.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		unregisterReceiver(mHandleMessageReceiver);
	}
	
	/**
	 * Receiving push messages
	 * */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) { 
			// Reads the message extra of the display broadcast, toasts it, then acquires and at
			// once releases GCMWakeLocker's lock.
			String newMessage = intent.getExtras().getString("message");
			System.out.println("[GCM]"+newMessage);
			Toast.makeText(getApplicationContext(), "New Message: " + newMessage, Toast.LENGTH_LONG).show();
			// acquire wake lock
			GCMWakeLocker.acquire(getApplicationContext());
			// release wake lock
			GCMWakeLocker.release();
		}
	};

}
