/*
 * Signs a user in: it prefills the last saved user ID, derives a device UUID, and on the login
 * button posts user ID, UUID and password through HTTPIntentService as page UserLogin. The reply
 * arrives as a broadcast to MessageReceiver, which toasts the outcome and, on LoginFlag T, stores
 * Session, DeviceID and UserID in Preferences.pref before starting ActLoading. A NewDevice extra
 * of true shows a notice that another device signed in.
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
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

public class ActLogin extends Activity{

	private Functions fun;
	private EditText edit_UserID,edit_UserPwd;
	ProgressDialog LoadingDialog ;
	private MessageReceiver receiver;
	private String DeviceID;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_login);
        
        FindView();
        
		SharedPreferences Preferences = getSharedPreferences("Preferences.pref",Activity.MODE_PRIVATE);
		String SavedUserID = Preferences.getString("UserID", "");
		edit_UserID.setText(SavedUserID);
		
        fun = new Functions();
        
		//Receiver
		IntentFilter filter = new IntentFilter("com.e7net.action.RECEIVE_MESSAGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new MessageReceiver();
		// Senders must hold DefineVariable.PERMISSION_RECV_MSG; onDestroy unregisters this
		// receiver.
		registerReceiver(receiver, filter, DefineVariable.PERMISSION_RECV_MSG, null);
		//UUID
		DeviceID = GetUUID();
		// Computed and saved on every start, so DeviceID is stored even before any login.
		WritePref("DeviceID", DeviceID);
		
		//New Login Check
		Bundle bundle = getIntent().getExtras();
		// Launches without extras give a null bundle; NewDevice defaults to false when absent.
		if (bundle != null) {//Check New Device Login
			boolean NewDeviceFlag = bundle.getBoolean("NewDevice",false);
			if(NewDeviceFlag){
				DialogNewDeviceLogin();
			}
		}
	}
    private void DialogNewDeviceLogin(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("重複登入");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage("系統偵測您的帳號已由另一台裝置登入,系統已自動登出!");
		builder.setPositiveButton("確認",null).show();	
    }
    
    private void FindView(){
    	edit_UserID = (EditText)findViewById(R.id.edit_UserID);
    	edit_UserPwd = (EditText)findViewById(R.id.edit_UserPwd);
    }
    
    /**
     * Checks the ID before the password, so with both empty only the ID prompt appears.
     */
    public void onLogin(View v){  	
    	if(fun.isEmpty(edit_UserID)==false){
    		if(fun.isEmpty(edit_UserPwd)==false){
    			UserLogin(edit_UserID.getText().toString(),edit_UserPwd.getText().toString());
    		}else{
    			Toast.makeText(getApplicationContext(), "請輸入密碼!", Toast.LENGTH_LONG).show();
    		}
    	}else{
    		Toast.makeText(getApplicationContext(), "請輸入帳號!", Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * The dialog shown here is dismissed by MessageReceiver; the UUID is recomputed instead of
     * reusing DeviceID, and keys match values by index.
     */
    private void UserLogin(String Login_UserID,String Login_UserPwd){ 
		LoadingDialog = ProgressDialog.show(this, "", "請稍後..", true);
    	
    	ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		PostKey.add("UserID");PostKey.add("DeviceID");PostKey.add("UserPwd");
		PostData.add(Login_UserID); PostData.add(GetUUID());PostData.add(Login_UserPwd);
		
		Intent intent = new Intent(ActLogin.this, HTTPIntentService.class); //service
		intent.putExtra("Page", "UserLogin");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
		startService(intent);
	}
    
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
				if(ResponsePage.equals("UserLogin")){
					JSONObject Object = new JSONObject(Message);	
					// getString throws JSONException for a missing key, unlike optString, so a
					// reply lacking Flag, LoginFlag, Message or Session ends in the catch with no
					// toast.
					String Flag = Object.getString("Flag");
					
					String LoginFlag = Object.getString("LoginFlag");
					String LoginMessage = Object.getString("Message");
					String LoginSession = Object.getString("Session");
					
					// LoginFlag T proceeds, F means wrong password, N means no such account, and
					// any other value is reported as maintenance.
					if(LoginFlag.equals("T")){
						Toast.makeText(getApplicationContext(), "登入成功!", Toast.LENGTH_LONG).show();
						LoginSuccess(LoginSession);
					}else if(LoginFlag.equals("F")){
						Toast.makeText(getApplicationContext(), "密碼錯誤!", Toast.LENGTH_LONG).show();
					}else if(LoginFlag.equals("N")){
						Toast.makeText(getApplicationContext(), "帳號不存在!", Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(getApplicationContext(), "系統維護中,請稍後再試!", Toast.LENGTH_LONG).show();
					}
					
					System.out.println("Flag:"+Flag+"\nLoginFlag:"+LoginFlag+"\nLoginMessage:"+LoginMessage);
				}
			}else{
				Toast.makeText(getApplicationContext(), "請檢查網路連線! 錯誤碼:"+ResultFlag, Toast.LENGTH_LONG).show();
				System.out.println("Error:"+ResponsePage+" - "+ResultFlag);
		}
		}catch(Exception e){
			e.printStackTrace();
		}
	   }
	}
    
    /**
     * The Android ID's hash fills the high 64 bits; the telephony device ID's hash shifted left 32
     * and ORed with the SIM serial's hash fills the low 64. Concatenating with an empty string
     * turns a null identifier into the text null, so hashing never fails and equal identifiers
     * always yield the same UUID.
     */
    private String GetUUID(){
    	//UUID
		final TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice, tmSerial, androidId;
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = "" + Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String uniqueId = deviceUuid.toString();
		System.out.println("Get UUID:"+uniqueId);
		return uniqueId;
    }
    
    
    /**
     * Saves session, UUID and typed user ID before starting ActLoading, which reads Session and
     * DeviceID from this store; finish keeps login out of the back stack.
     */
    private void LoginSuccess(String Session){ //登入成功
    	DeviceID = GetUUID(); 
		Intent intent = new Intent(); //to act loading
		intent.setClass(ActLogin.this, ActLoading.class);
		WritePref("Session",Session); //Session
		WritePref("DeviceID",DeviceID); //UUID
		WritePref("UserID", edit_UserID.getText().toString());
		startActivity(intent);
		finish();
    }
    
    /**
     * commit writes synchronously, so ActLoading sees the values when it starts.
     */
    private void WritePref(String Key,String Content){
		SharedPreferences settings = getSharedPreferences("Preferences.pref", Activity.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();       
	    editor.putString(Key, Content);
	    editor.commit();  
	}
    
    /**
     * Confirming calls onDestroy to unregister the receiver and then kills the whole process;
     * cancelling only dismisses the dialog.
     */
    @Override
	public void onBackPressed() { //結束系統
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("結束系統");
			builder.setMessage("您確定要結束系統嗎?");
			builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					onDestroy();
	            	android.os.Process.killProcess(android.os.Process.myPid());    //获取PID 
   				}
		    })
			.setNegativeButton("取消", new DialogInterface.OnClickListener(){
    			public void onClick(DialogInterface dialog, int which) {
    				   dialog.dismiss();
    		   }
    		}).show();
	}
    
	/**
	 * Unregisters the receiver registered in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.print("[onDestroy]");
		unregisterReceiver(receiver);
	}

    
}
