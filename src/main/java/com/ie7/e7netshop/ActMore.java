/*
 * Settings screen offering logout and a password change, with all server traffic sent through
 * HTTPIntentService. Each request passes a page name plus parallel key and value lists, and
 * results come back as a "com.e7net.action.RECEIVE_MESSAGE" broadcast handled by MessageReceiver,
 * which is registered in onCreate and unregistered in onDestroy. A password change is a chain of
 * steps: the old-password dialog calls PostPwdCheck; the receiver passes the reply to
 * GetPwdCheckResult, which opens the new-password dialog; NewPwdInputAgain asks for confirmation
 * and calls PostPwdModify; and the receiver passes that reply to ShowPwdModifyResult. Session and
 * DeviceID are read once at creation and sent with both requests.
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
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONObject;

public class ActMore extends Activity {
	private MessageReceiver receiver;
	private String Version;
	private String Session;
	private String DeviceID;
	
	/**
	 * Shown by each post method and dismissed by the receiver when any reply arrives, so it covers
	 * one request at a time.
	 */
	ProgressDialog LoadingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_more);	
        
        //讀取資料
        SharedPreferences Pref = getSharedPreferences("Preferences.pref", Context.MODE_PRIVATE);
        Session = Pref.getString("Session", "");
        DeviceID = Pref.getString("DeviceID", "");
        
        IntentFilter filter = new IntentFilter(
                "com.e7net.action.RECEIVE_MESSAGE");
        filter.addCategory("android.intent.category.DEFAULT");
        receiver = new MessageReceiver();        
        // Passing the permission means only broadcasters holding
        // DefineVariable.PERMISSION_RECV_MSG reach this receiver.
        registerReceiver(receiver, filter, DefineVariable.PERMISSION_RECV_MSG, null);		//註冊Receiver
        
        Version = Functions.GetVersionInf(ActMore.this);	//取得版本資訊
	}
	
	//登出
	public void onLogout(View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("系統提示");
		builder.setMessage("您確定要登出嗎?");
		
		builder.setPositiveButton("確認",
			    new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						Logout();					
					}
				}).setNegativeButton("取消", null).show();
	}
	
	private void Logout(){
		Intent intent = new Intent();
		intent.setClass(ActMore.this, ActLogin.class);
		Functions.WritePref("Session", "", ActMore.this);	//清除Session
		startActivity(intent);
		finish();		
	}
	
	/**
	 * Only the exact value "T" counts as success; anything else, including an empty string, shows
	 * the failure dialog.
	 */
	private void ShowPwdModifyResult(String ModifyOK){
		if(ModifyOK.equals("T")){	//變更成功
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("系統訊息");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setMessage("新密碼更新成功!");
			builder.setPositiveButton("確認", null).show();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("系統訊息");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage("更新失敗,請稍候再試!");
			builder.setPositiveButton("確認", null).show();
		}
	}
	
	/****************************************密碼修改********************************************************/
	public void onPwdUpdate(View v){
		final EditText edit_InputPwd = new EditText(this);
        // Combining the text class with the password variation masks the typed characters.
        edit_InputPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        new AlertDialog.Builder(this)
        	.setTitle("請輸入舊密碼")
            .setIcon(android.R.drawable.ic_dialog_info)
            .setView(edit_InputPwd)
            .setPositiveButton("確定", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					String InputPwd = edit_InputPwd.getText().toString();
					// A blank or whitespace-only entry sends nothing and only shows a toast;
					// otherwise the untrimmed text is posted.
					if(InputPwd.trim().length() > 0){
						PostPwdCheck(InputPwd);
					}else
						Toast.makeText(ActMore.this, "請輸入密碼!", Toast.LENGTH_LONG).show();        			        			
				}        				
	        })
	        .setNegativeButton("取消", null)
	        .show();
	}
	
	private void PostPwdCheck(String InputPwd){
		//正在讀取中，稍等一下...
		LoadingDialog = ProgressDialog.show(ActMore.this, "", "請稍後..", true);

		// prepare post data
		ArrayList<String> PostKey = new ArrayList<String>();
		// PostKey and PostData are parallel lists, so entry i of each forms one pair; Session,
		// DeviceID and Pwd must stay in the same order in both.
		ArrayList<String> PostData = new ArrayList<String>();
		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostKey.add("Pwd");
		PostData.add(Session);
		PostData.add(DeviceID);
		PostData.add(InputPwd);

		Intent intent = new Intent(ActMore.this, HTTPIntentService.class);
		// The receiver picks its branch by comparing Request_Page with this name, so the two
		// strings must match.
		intent.putExtra("Page", "UserPwdCheck");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
		startService(intent);		
	}
	
	//檢查是否通過
	private void GetPwdCheckResult(String CheckOK){		
		// Only "T" moves on to the new-password dialog; any other value shows the
		// wrong-old-password alert.
		if(CheckOK.equals("T")){	//通過,進行下一步
			final EditText edit_InputPwd = new EditText(this);
	        edit_InputPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
	        new AlertDialog.Builder(this)
	        	.setTitle("請輸入新密碼")
	            .setIcon(android.R.drawable.ic_dialog_info)
	            .setView(edit_InputPwd)
	            .setPositiveButton("確定", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						String InputPwd = edit_InputPwd.getText().toString();
						if(InputPwd.trim().length() > 0){							
							NewPwdInputAgain(InputPwd);						
						}else
							Toast.makeText(ActMore.this, "請輸入新密碼!", Toast.LENGTH_LONG).show();        			        			
					}        				
		        })
		        .setNegativeButton("取消", null)
		        .show();			
		}else{	//失敗
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("系統訊息");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage("舊密碼錯誤!");
			builder.setPositiveButton("確認", null).show();
		}		
		
		
	}
	
	//確認新密碼
	private void NewPwdInputAgain(final String InputPwd){		
		final EditText edit_InputPwd = new EditText(this);
        edit_InputPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        new AlertDialog.Builder(this)
        	.setTitle("新密碼確認")
            .setIcon(android.R.drawable.ic_dialog_info)
            .setView(edit_InputPwd)
            .setPositiveButton("確定", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					String InputPwd2 = edit_InputPwd.getText().toString();					
					
					// InputPwd was already checked as non-blank in the previous dialog. The
					// comparison with the confirmation is exact, so "abc" and "abc " count as
					// different and show the mismatch toast.
					if(InputPwd.trim().length() > 0){							
						if(InputPwd.equals(InputPwd2)){
							PostPwdModify(InputPwd);							
						}else
							Toast.makeText(ActMore.this, "新密碼與新密碼確認不符合!", Toast.LENGTH_LONG).show();
					}else
						Toast.makeText(ActMore.this, "請輸入新密碼!", Toast.LENGTH_LONG).show();        			        			
				}        				
	        })
	        .setNegativeButton("取消", null)
	        .show();
	}
	
	//進行密碼變更
	private void PostPwdModify(String InputPwd){
		//正在讀取中，稍等一下...
		LoadingDialog = ProgressDialog.show(ActMore.this, "", "請稍後..", true);

		// prepare post data
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		PostKey.add("Session");
		PostKey.add("DeviceID");
		// The key here is NewPwd, unlike Pwd in the check request, and the server page differs
		// too.
		PostKey.add("NewPwd");
		PostData.add(Session);
		PostData.add(DeviceID);
		PostData.add(InputPwd);

		Intent intent = new Intent(ActMore.this, HTTPIntentService.class);
		intent.putExtra("Page", "UserPwdModify");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
		startService(intent);
	}	
	/*************************************************************************************************/
	//回上一頁	
	public void onBack(View v){
		this.onBackPressed();
	}
	/**
	 * Starts a new ActMain rather than returning to one, since ActMain finished itself when it
	 * opened this screen.
	 */
	public void onBackPressed(){
		Intent intent = new Intent();
		intent.setClass(ActMore.this, ActMain.class);
		startActivity(intent);
		finish();
	}	
	
	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Dismissed first so the spinner closes even if parsing below throws.
				LoadingDialog.dismiss();
				//由 Intent 中提取訊息
				String ResponsePage = intent.getStringExtra("Request_Page");
				String Message = intent.getStringExtra("Http_Result");
				String ResultFlag = intent.getStringExtra("Http_Result_Code");
				
				// Any code other than "PostOK" is treated as a connection failure and shows only
				// the network toast.
				if(ResultFlag.equals("PostOK")){	//網頁連線成功 if start
					System.out.println("Recv:" + ResponsePage + " - " + Message);
					
					if (ResponsePage.equals("UserPwdCheck")) {
						// getString throws when a key is missing; the catch below then ends
						// handling, and the user sees no dialog.
						JSONObject Object = new JSONObject(Message);
						String SessionMessage = Object.getString("SessionMessage");
						String SessionFlag = Object.getString("SessionFlag");
						String SessionMsg = Object.getString("SessionMsg");
						String Flag = Object.getString("Flag");
						
						// Both SessionFlag and Flag must be "T" to reach the result. If either is
						// not, Functions.SessionTimeOut is called.
						if(SessionFlag.equals("T")){	//Session有效
							if(Flag.equals("T")){
								// optString returns an empty string for a missing key, which
								// GetPwdCheckResult treats as a failed check.
								String CheckOK = Object.optString("CheckOK");
								GetPwdCheckResult(CheckOK);
							}else{	//Session失效							
								Functions.SessionTimeOut(ActMore.this);
							}
						}else			//Session失效					
							Functions.SessionTimeOut(ActMore.this);
						System.out.println("SessionMessage:" + SessionMessage + ";SessionFlag:" + SessionFlag + ";SessionMsg:" + SessionMsg);
						
					} else if (ResponsePage.equals("UserPwdModify")) {	//更新密碼
						JSONObject Object = new JSONObject(Message);
						String SessionMessage = Object.getString("SessionMessage");
						String SessionFlag = Object.getString("SessionFlag");
						String SessionMsg = Object.getString("SessionMsg");
						String Flag = Object.getString("Flag");
						
						if(SessionFlag.equals("T")){	//Session有效
							if(Flag.equals("T")){
								// As with CheckOK, a missing ModifyOK becomes an empty string and
								// shows the failure dialog.
								String ModifyOK = Object.optString("ModifyOK");
								ShowPwdModifyResult(ModifyOK);
							}else{	//Session失效							
								Functions.SessionTimeOut(ActMore.this);
							}
						}else			//Session失效					
							Functions.SessionTimeOut(ActMore.this);
						System.out.println("SessionMessage:" + SessionMessage + ";SessionFlag:" + SessionFlag + ";SessionMsg:" + SessionMsg);
						
					} 
					
				}else{	//網頁連線失敗
					Toast.makeText(getApplicationContext(), "請檢查網路連線!", Toast.LENGTH_LONG).show();
					System.out.println("Error:" + ResponsePage + " - " + ResultFlag);
				}
					
			} catch (Exception e) {
				// Any exception, including JSON errors, is only printed, and the password flow
				// stops at that step.
				e.printStackTrace();
			}

		}

	}
	
	//註銷Receiver
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check skips unregistering when receiver was never assigned.
		if (receiver != null)
			unregisterReceiver(receiver);
	}

}
