/*
 * Shows a shop's list of parking discounts and lets staff add a new one by scanning a customer's
 * QR code. Both the list request and the add request go to HTTPIntentService as key/value lists,
 * and replies come back as broadcasts to the inner MessageReceiver, which routes them by the
 * echoed page name. The session, device ID and program list are read from preferences once in
 * onCreate and reused by every request. A successful add triggers a fresh list request, so the
 * list always reloads from the server rather than being patched locally.
 */
package com.ie7.e7netshop;

import static com.ie7.e7netshop.DefineVariable.HTTP_REQUEST;
import static com.ie7.e7netshop.DefineVariable.HTTP_RESULT;
import static com.ie7.e7netshop.DefineVariable.HTTP_RESULTCODE;
import static com.ie7.e7netshop.DefineVariable.PAGE_SHOPGETPARKINGDISCOUNT;
import static com.ie7.e7netshop.DefineVariable.PAGE_SHOPGETPARKINGQR;
import static com.ie7.e7netshop.DefineVariable.PREF_File;
import static com.ie7.e7netshop.DefineVariable.QRDROID_COMPLETE;
import static com.ie7.e7netshop.DefineVariable.QRDROID_RESULT;
import static com.ie7.e7netshop.DefineVariable.QRDROID_SCAN;
import static com.ie7.e7netshop.DefineVariable.SUCCESS_POST;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActParkingDiscount extends Activity {
	/**
	 * Read from preferences in onCreate, with an empty string when absent, and sent unchanged as
	 * the first two post fields of both requests.
	 */
	private String Session;
	private String DeviceID;
	/**
	 * These eleven lists are parallel: index i in each holds one field of the same discount entry.
	 * They are cleared together in ClearList and appended together in the receiver, so their sizes
	 * stay equal, which SetList relies on when it indexes all of them by one loop counter.
	 */
	private ArrayList<String> UserInvisibleIDList = new ArrayList<String>();
	private ArrayList<String> ShopUserIDList = new ArrayList<String>();
	private ArrayList<Integer> DiscountHRList = new ArrayList<Integer>();
	private ArrayList<String> BuildTimeList = new ArrayList<String>();
	private ArrayList<String> ExpireTimeList = new ArrayList<String>();
	private ArrayList<Integer> UsedList = new ArrayList<Integer>();
	private ArrayList<String> UsedTimeList = new ArrayList<String>();
	private ArrayList<String> LocationList = new ArrayList<String>();
	private ArrayList<Integer> PaidHRList = new ArrayList<Integer>();
	private ArrayList<Integer> PaidPriceList = new ArrayList<Integer>();
	private ArrayList<Integer> ValidList = new ArrayList<Integer>();
	/**
	 * Replaced by each post and dismissed when the next broadcast arrives.
	 */
	ProgressDialog LoadingDialog;
	private MessageReceiver receiver;
	private ListView list_Discount;
	/**
	 * Hour values offered in the add dialog, without the unit suffix, because these exact strings
	 * are posted as DiscountHR.
	 */
	private String[] DISCOUNTHRCHOICE;
	private String ProgramListStr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_parking_discount);
		
		SharedPreferences Pref = getSharedPreferences(PREF_File, MODE_PRIVATE);
		Session = Pref.getString("Session", "");
		DeviceID = Pref.getString("DeviceID", "");
		ProgramListStr = Pref.getString("ProgramListStr", "");
		
		// Only broadcasts with this action and the default category reach the receiver; it stays
		// registered until onDestroy.
		IntentFilter filter = new IntentFilter(DefineVariable.ACTION_RECV_MSG);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new MessageReceiver();
		// From Android 13 a runtime receiver must state whether it is exported, so it is
		// registered as not exported; older versions restrict senders by the permission instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter, DefineVariable.PERMISSION_RECV_MSG, null);
		}
		
		// FindView must run before any reply can call SetList, and DiscountHourSet must fill the
		// choices before a scan can open the dialog.
		FindView();
		DiscountHourSet();
		ParkingDiscountPost();
	}
	
	/**
	 * Requests the shop's discount list; the JSON reply is handled in the receiver's
	 * PAGE_SHOPGETPARKINGDISCOUNT branch.
	 */
	private void ParkingDiscountPost()
	{
		LoadingDialog = ProgressDialog.show(ActParkingDiscount.this, "", "請稍後..", true);
		
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostData.add(Session);
		PostData.add(DeviceID);
		
		
		Intent intent = new Intent(this, HTTPIntentService.class);
		intent.putExtra("Page", PAGE_SHOPGETPARKINGDISCOUNT);
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
        startService(intent);
	}
	
	private void DiscountHourSet() {
		ArrayList<String> DiscountList = new ArrayList<String>();
		// Program names are joined by '&'. Only the five exact PARKING_DISCOUNT_n names are kept,
		// and substring(17) removes the 17-character prefix, so "PARKING_DISCOUNT_3" becomes "3".
		// If none match, the choice array is empty.
		String[] Programs = ProgramListStr.split("&");
		for(int i = 0; i < Programs.length; i++){
			if(Programs[i].equals("PARKING_DISCOUNT_1") || Programs[i].equals("PARKING_DISCOUNT_2")	|| Programs[i].equals("PARKING_DISCOUNT_3") || Programs[i].equals("PARKING_DISCOUNT_4") || Programs[i].equals("PARKING_DISCOUNT_5")){
				DiscountList.add(Programs[i].substring(17)); //PARKING_DISCOUNT_
			}
		}
		
		// Dialog上 折抵時數選擇值初始化
		DISCOUNTHRCHOICE = new String[DiscountList.size()];
		DiscountList.toArray( DISCOUNTHRCHOICE );
	}
	
	/**
	 * Launches the external scanner app through its scan action and asks for a completed result.
	 * If no app handles the action, Functions.qrDroidRequired is called instead.
	 */
	public void onScanQR(View v) {
		Intent qrDroid = new Intent(QRDROID_SCAN);
		qrDroid.putExtra(QRDROID_COMPLETE, true);
		try {

			startActivityForResult(qrDroid, DefineVariable.ACTIVITY_RESULT_QRDROID);
		} catch (ActivityNotFoundException e) {
			Functions.qrDroidRequired(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled scans, or results without extras, are ignored silently.
		if (requestCode == DefineVariable.ACTIVITY_RESULT_QRDROID && data!=null && data.getExtras()!=null) {			
			String QRInf = data.getExtras().getString(QRDROID_RESULT);
			ArrayList<String> QRArrList = Functions.ValidQRCode(QRInf);
			
			System.out.println("[QRArrList]"+QRArrList);
			
			// The list from ValidQRCode is read by position: validity flag, handler page, then
			// encoded content. Only a "T" flag with the user-session page opens the hour dialog;
			// the other cases show one of the two error toasts.
			String ValidOK = QRArrList.get(0);
			String HandlePage = QRArrList.get(1);
			String EncodeContent = QRArrList.get(2);
			
			if(ValidOK.equals("T")){
				if(HandlePage.equals("Page_UserSession")){ //User Parking BarCode
					GetUserQRContent(EncodeContent);
				}else{
					Toast.makeText(getApplicationContext(), "QR Code類型錯誤!", Toast.LENGTH_LONG).show();
				}
			}else{
				Toast.makeText(getApplicationContext(), "QR Code錯誤!", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private void FindView(){
		list_Discount = (ListView) findViewById(R.id.list_Discount);
	}
	
	private void GetUserQRContent(final String Content){
		// The labels add the hour unit for display only; the click handler indexes the unsuffixed
		// array, so label i and value i refer to the same hour count.
		String[] DISCOUNTHRCHOICEStr = new String[DISCOUNTHRCHOICE.length];
		for(int i=0; i<DISCOUNTHRCHOICE.length; i++){
			DISCOUNTHRCHOICEStr[i] = DISCOUNTHRCHOICE[i]+"小時";
		}
		new AlertDialog.Builder(ActParkingDiscount.this)
		.setTitle("折抵時數選擇")
		.setIcon(android.R.drawable.ic_dialog_info)
		.setSingleChoiceItems(DISCOUNTHRCHOICEStr, 0,
		  new DialogInterface.OnClickListener() {
		   @Override
		public void onClick(DialogInterface dialog, int which) {
			   // Choosing an item posts right away and closes the dialog, so there is no confirm
			   // step. Cancel posts nothing.
			   PostDiscount(Content, DISCOUNTHRCHOICE[which]);
			   dialog.dismiss();
		   }
		  	}
		)
		.setNegativeButton("取消", null)
		.show();
	}
	
	/**
	 * Sends the scanned content and the chosen hour string; the reply is handled in the receiver's
	 * PAGE_SHOPGETPARKINGQR branch.
	 */
	private void PostDiscount(String QRContent, String InputDiscountHR){

		LoadingDialog = ProgressDialog.show(ActParkingDiscount.this, "", "請稍後..", true);
		
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostKey.add("QRContent");
		PostKey.add("DiscountHR");
		PostData.add(Session);
		PostData.add(DeviceID);
		PostData.add(QRContent);
		PostData.add(InputDiscountHR);
		
		Intent intent = new Intent(this, HTTPIntentService.class);
		intent.putExtra("Page", PAGE_SHOPGETPARKINGQR);
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
	    startService(intent);
	}
	
	/**
	 * Clears every parallel list together so a reload replaces the entries rather than adding to
	 * them.
	 */
	private void ClearList()
	{
		UserInvisibleIDList.clear();
    	ShopUserIDList.clear();
    	DiscountHRList.clear();
    	BuildTimeList.clear();
    	ExpireTimeList.clear();
    	UsedList.clear();
    	UsedTimeList.clear();
    	LocationList.clear();
    	PaidHRList.clear();
    	PaidPriceList.clear();
    	ValidList.clear();
	}
		
	/**
	 * Builds one two-line row per entry. The title gets its used or unused label in front of the
	 * expiry label, then the ID and hours. Used entries (Used == 1) also show the use time,
	 * location and the paid hours and amount. Any other Used value, including the 0 that optInt
	 * returns for a missing field, counts as unused.
	 */
	private void SetList(){

		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		String Title;
		String Content;
		String ValidStr;
		for (int i = 0; i < UserInvisibleIDList.size() ; i++) {
			
			// Only Valid == 0 gets the expired label; any other value counts as not expired.
			if(ValidList.get(i)==0){
				ValidStr = "[已過期]";
			}else{
				ValidStr = "[未過期]";
			}
			Title = ValidStr + UserInvisibleIDList.get(i) + "-"+DiscountHRList.get(i)+"小時";
			Content = "新增時間:"+BuildTimeList.get(i)+"\n"+"折抵期限:"+ExpireTimeList.get(i)+"\n"+"新增人員ID:"+ShopUserIDList.get(i);

			if(UsedList.get(i)==1){
				Title = "[已使用]" + Title;
				Content = Content +"\n"+"使用時間:"+UsedTimeList.get(i)+"\n"+"使用地點:"+LocationList.get(i)+"\n"+"實際折抵時數/金額:"+PaidHRList.get(i)+"小時/"+PaidPriceList.get(i)+"元";
			}else{
				Title = "[未使用]" + Title;
			}
			
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("mTitle",Title); 
			item.put("mContent",Content);
			list.add(item);
		}
		
        // Maps the mTitle and mContent keys onto the two text views of the platform's two-line
        // list item.
        SimpleAdapter mSchedule = new SimpleAdapter (this ,list,//資料來源 
            android.R.layout.simple_list_item_2,
            new String[] {"mTitle","mContent"}, 
            
            new int[] {android.R.id.text1,android.R.id.text2});
 
       list_Discount.setAdapter(mSchedule);
	}
	
	/**
	 * Codes -1/-2 mean a system error, -3/-4 a login error and -5 no list found. Any other code
	 * sets no message, so the dialog shows only its title and button.
	 */
	private void DialogGetListError(int StatusCode){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("系統訊息");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		
		if(StatusCode==-1 || StatusCode==-2){
			builder.setMessage("系統錯誤,請稍後再試!");
		}else if(StatusCode==-3 || StatusCode==-4){
			builder.setMessage("登入資訊錯誤,請重新登入!");
		}else if(StatusCode==-5){
			builder.setMessage("查無折抵列表!");
		}
		
		builder.setPositiveButton("確認", null).show();
	}
	
	private void ShowDiscountResult(String StatusCode, String UserInvisibleID){
		String Msg="";
		
		// Compares strings, because the add reply's StatusCode is read with getString. Any code
		// not listed, such as "-4", falls through to the user-not-found message.
		if(StatusCode.equals("1")){
			Msg = UserInvisibleID + "已成功新增停車折抵!";
		}else if(StatusCode.equals("-1")){
			Msg = "QR Code解析錯誤,請使用者重新登入其APP再嘗試!";
		}else if(StatusCode.equals("-2")){
			Msg = "本商店並無參加停車折抵計畫,請洽ExampleMall!";
		}else if(StatusCode.equals("-3")){
			Msg = "新增停車折抵錯誤,無法新增!";
		}else{
			Msg = "查無使用者,請使用者重新登入其APP再嘗試!";
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("停車折抵");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(Msg);
		builder.setPositiveButton("確認", null).show();
	}
	
	/**
	 * The dialog's only button goes to login, so leaving the activity after an expired session is
	 * always through GoToActLogin.
	 */
	private void SessionTimeOut(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("登入過期");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage("您的登入資訊已過期,請重新登入!");
		builder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				GoToActLogin();
			}
		}).show();
	}
	
	private void GoToActLogin(){
		Intent intent = new Intent();
		intent.setClass(ActParkingDiscount.this, ActLogin.class);
		// The stored session is cleared before login starts, so the expired value is not read
		// again. commit writes synchronously.
		WritePref("Session", "");
		startActivity(intent);
		finish();
	}
	
	private void WritePref(String Key, String Content){
		SharedPreferences settings = getSharedPreferences(PREF_File, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(Key, Content);
		editor.commit();
	}

	/**
	 * Back always opens the main activity and finishes this one, rather than returning to whatever
	 * screen was below.
	 */
	@Override
    public void onBackPressed() {
		
		Intent intent = new Intent();
		intent.setClass(ActParkingDiscount.this, ActMain.class);
		startActivity(intent);
		finish();
	}
	
    @Override
    protected void onDestroy() {
    	
    	// Pairs with the registration in onCreate; without it the receiver would leak once the
    	// activity is gone.
    	unregisterReceiver(receiver);
    	super.onDestroy();
    }
    
    public class MessageReceiver  extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			try{
				// Dismissed first, so the spinner closes on every reply, even if parsing fails
				// later.
				LoadingDialog.dismiss();
				
				String ResponsePage = intent.getStringExtra(HTTP_REQUEST);
				String Message = intent.getStringExtra(HTTP_RESULT);
				String ResultFlag = intent.getStringExtra(HTTP_RESULTCODE);
				
				// Any result code other than SUCCESS_POST is reported as a network problem,
				// whichever page sent it.
				if(ResultFlag.equals(SUCCESS_POST)){
					if(DefineVariable.DEBUG) System.out.println("Recv:"+ResponsePage+" - "+Message);
					
					if(ResponsePage.equals(PAGE_SHOPGETPARKINGQR))
					{
						JSONObject Object = new JSONObject(Message);
						// getString throws if a key is missing; the outer catch then only logs the
						// trace, so no dialog appears.
						String SessionMessage = Object.getString("SessionMessage");
						String SessionFlag = Object.getString("SessionFlag");
						String SessionMsg = Object.getString("SessionMsg");
						String Flag = Object.getString("Flag");
						String Msg = Object.getString("Message");
						String StatusCode = Object.getString("StatusCode");
						String UserInvisibleID = Object.getString("UserInvisibleID");
						
						// Only "1" counts as a valid session. After the result dialog the list is
						// requested again, which opens a new loading dialog.
						if(SessionMessage.equals("1")){
							ShowDiscountResult(StatusCode, UserInvisibleID);
							ParkingDiscountPost();
						}else{
							SessionTimeOut();
						}
						
						if(DefineVariable.DEBUG) System.out.println("SessionMessage:"+SessionMessage+";SessionFlag:"+SessionFlag+";SessionMsg:"+SessionMsg+";Flag:"+Flag+";Msg:"+Msg+";StatusCode:"+StatusCode);
					
					}else if(ResponsePage.equals(PAGE_SHOPGETPARKINGDISCOUNT))
					{
						JSONObject Object = new JSONObject(Message);
						String SessionMessage = Object.getString("SessionMessage");
						String SessionFlag = Object.getString("SessionFlag");
						String SessionMsg = Object.getString("SessionMsg");
						String Flag = Object.getString("Flag");
						String Msg = Object.getString("Message");
						int StatusCode = Object.getInt("StatusCode");
						
						// ClearList runs only on success, so a failed reload leaves the previous
						// rows on screen.
						if(StatusCode==1){
							ClearList();
							
							JSONArray DisArr = Object.getJSONArray("DiscountList");
							for(int i=0; i<DisArr.length(); i++){
								// The opt getters return defaults for missing fields: an empty
								// string, or 0 for numbers.
								JSONObject obj = DisArr.optJSONObject(i);
								String UserInvisibleID = obj.optString("UserInvisibleID");
								String ShopUserID = obj.optString("ShopUserID");
								int DiscountHR = obj.optInt("DiscountHR");
								String BuildTime = obj.optString("BuildTime");
								String ExpireTime = obj.optString("ExpireTime");
								int Used = obj.optInt("Used");
								String UsedTime = obj.optString("UsedTime");
								String Location = obj.optString("Location");
								int PaidHR = obj.optInt("PaidHR");
								int PaidPrice = obj.optInt("PaidPrice");
								int Valid = obj.optInt("Valid");
								
								UserInvisibleIDList.add(UserInvisibleID);
						    	ShopUserIDList.add(ShopUserID);
						    	DiscountHRList.add(DiscountHR);
						    	BuildTimeList.add(BuildTime);
						    	ExpireTimeList.add(ExpireTime);
						    	UsedList.add(Used);
						    	UsedTimeList.add(UsedTime);
						    	LocationList.add(Location);
						    	PaidHRList.add(PaidHR);
						    	PaidPriceList.add(PaidPrice);
						    	ValidList.add(Valid);
							}
							
							SetList();
							
						}else{
							DialogGetListError(StatusCode);
						}
						
						if(DefineVariable.DEBUG) System.out.println("SessionMessage:"+SessionMessage+";SessionFlag:"+SessionFlag+";SessionMsg:"+SessionMsg+";Flag:"+Flag+";Msg:"+Msg+";StatusCode:"+StatusCode);
					
					}
				}else{
					Toast.makeText(getApplicationContext(), "請檢查網路連線!", Toast.LENGTH_LONG).show();
					if(DefineVariable.DEBUG) System.out.println("Error:"+ResponsePage+" - "+ResultFlag);
				}
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}
    }
}
