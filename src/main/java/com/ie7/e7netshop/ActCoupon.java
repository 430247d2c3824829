/*
 * Lets a shop scan a member's coupon QR code, check it with the server, confirm its use, and list
 * the coupons already scanned. onCreate reads Session and DeviceID and registers MessageReceiver,
 * then asks HTTPIntentService for the scanned list. A scan result goes through ValidCoupon (page
 * ShopCheckCouponQR), whose reply opens a confirm dialog; confirming calls UseCouponConfirmPost
 * (ShopGetCouponQR), whose reply shows a status dialog and reloads the list. Each request shows
 * LoadingDialog, and replies come back as broadcasts that MessageReceiver dispatches by the echoed
 * page name.
 */
package com.ie7.e7netshop;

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

public class ActCoupon extends Activity
{
	/**
	 * Holds the most recently shown progress spinner; each request method replaces it and
	 * MessageReceiver dismisses it on every reply, so a request must be sent before any reply can
	 * arrive.
	 */
	ProgressDialog LoadingDialog;
	private MessageReceiver receiver;
	/**
	 * Read once in onCreate with an empty-string default and sent as the first two values of every
	 * request.
	 */
	private String DeviceID,Session;
	
	/**
	 * The nine Scan lists are parallel: index i in each one describes the same scanned coupon.
	 * They are filled together in the receiver and cleared together by ClearList, so SetList can
	 * index all of them with one loop bound.
	 */
	private ArrayList<String> ScanCouponPKList = new ArrayList<String>();
	private ArrayList<String> ScanCouponIDList = new ArrayList<String>();
	private ArrayList<String> ScanScanTimeList = new ArrayList<String>();
	private ArrayList<String> ScanTitleList = new ArrayList<String>();
	private ArrayList<String> ScanContentList = new ArrayList<String>();
	private ArrayList<Integer> ScanOriPriceList = new ArrayList<Integer>();
	private ArrayList<Integer> ScanNowPriceList = new ArrayList<Integer>();
	private ArrayList<String> ScanUserIDList = new ArrayList<String>();
	private ArrayList<Integer> ScanUsedNumList = new ArrayList<Integer>();
	
    private ListView list_ScanRecord;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_coupon);
        
        // This is the same private preferences file that WritePref writes to, so the Session
        // cleared on logout reads back as empty here.
        SharedPreferences Pref = getSharedPreferences("Preferences.pref",Context.MODE_PRIVATE);
        Session = Pref.getString("Session","");
        DeviceID = Pref.getString("DeviceID","");
        
        FindView();
        
        //註冊廣播接收
        IntentFilter filter = new IntentFilter("com.e7net.action.RECEIVE_MESSAGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
    	receiver = new MessageReceiver();
    	// From API 33 the receiver is registered as not exported; older versions instead admit
    	// only senders holding DefineVariable.PERMISSION_RECV_MSG.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
    	{
    		registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    	}
    	else
    	{
    		registerReceiver(receiver, filter, DefineVariable.PERMISSION_RECV_MSG, null);
    	}
    	
    	//get已掃描的QR Code
        GetScannedCouponPost();
    }
	
	private void FindView()
	{
		list_ScanRecord = (ListView) findViewById(R.id.list_ScanRecord);
		
	}
	
	/**
	 * PostKey and PostData are matched by position, so Session is first and DeviceID second in
	 * both. The Page extra is echoed back as Request_Page, and that value picks the receiver
	 * branch.
	 */
	private void GetScannedCouponPost()
	{
		LoadingDialog = ProgressDialog.show(this,"","請稍後..",true);
		
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		
		PostKey.add("Session");
		PostKey.add("DeviceID");
		
		PostData.add(Session);
		PostData.add(DeviceID);
		
		Intent intent = new Intent(this,HTTPIntentService.class);
        intent.putExtra("Page","ShopGetScannedCoupon");
        intent.putExtra("PostKey",PostKey);
        intent.putExtra("PostData",PostData);
        startService(intent);
	}
	
	private void ClearList()
	{
		// The adapter is detached before the backing lists are emptied, so the ListView never
		// reads from lists that are being cleared.
		list_ScanRecord.setAdapter(null);
		
		ScanCouponPKList.clear();
		ScanCouponIDList.clear();
		ScanScanTimeList.clear();
		ScanTitleList.clear();
		ScanContentList.clear();
		ScanOriPriceList.clear();
		ScanNowPriceList.clear();
		ScanUserIDList.clear();
		ScanUsedNumList.clear();
	}
	
	private void SetList()
	{
		// Builds one two-line row per coupon. For example, user ID A1, UsedNum 3, scan time T and
		// content "x|y" give the second line "會員ID:A1(3)\n掃描時間:T\nx\ny", because every "|" in the
		// content becomes a line break.
		System.out.println("[ScanTitleList]"+ScanTitleList);
		ArrayList<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();
		
		for(int i=0;i<ScanCouponPKList.size();i++)
		{
		    HashMap<String,String> item = new HashMap<String,String>();
		    item.put("mTitle",ScanTitleList.get(i));
		    item.put("mContent","會員ID:"+ScanUserIDList.get(i)+"("+ScanUsedNumList.get(i)+")\n掃描時間:"+ScanScanTimeList.get(i)+"\n"+ScanContentList.get(i).replace("|","\n"));
		    
		    list.add(item);
		}
		
		list_ScanRecord.setAdapter(new SimpleAdapter(this,list,android.R.layout.simple_list_item_2,new String[] {"mTitle","mContent"},new int[] {android.R.id.text1,android.R.id.text2}));
	}
	
	//"掃描會員QR Code"Button Click
	public void onScanCoupon(View v)
	{
		// Asks an external QR Droid scanner for the code; the complete flag is passed as an extra.
		// If no activity handles the action, Functions.qrDroidRequired is called.
		Intent qrDroid = new Intent("la.droid.qr.scan");
		qrDroid.putExtra("la.droid.qr.complete", true);
		
		try
		{
			startActivityForResult(qrDroid, DefineVariable.ACTIVITY_RESULT_QRDROID);
		}
		catch(ActivityNotFoundException e)
		{
			Functions.qrDroidRequired(this);
		}
	}
	
	//掃描完畢,QR Code解析
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
    {
		super.onActivityResult(requestCode,resultCode,data);
    	
    	// The request code matches the one used in onScanCoupon. Null data, for example when the
    	// scan is cancelled, is ignored.
    	if (requestCode==DefineVariable.ACTIVITY_RESULT_QRDROID && data!=null && data.getExtras()!=null)
        {
			//Qr Code結果
			String QRInf = data.getExtras().getString("la.droid.qr.result");
			
			// The result is read as three items: a "T" flag for a valid code, the handling page,
			// and the encoded content. The code expects at least three elements.
			ArrayList<String> QRArrList = Functions.ValidQRCode(QRInf);
			System.out.println("[QRArrList]"+QRArrList);
			
			String ValidOK = QRArrList.get(0);
			String HandlePage = QRArrList.get(1);
			String EncodeContent = QRArrList.get(2);
			
			if(ValidOK.equals("T"))
			{
				// Only codes for Page_CouponOfUser go on to the server check; any other valid code
				// just shows a type-error toast.
				if(HandlePage.equals("Page_CouponOfUser"))//折價券
				{
					ValidCoupon(EncodeContent);
				}
				else
				{
					Toast.makeText(getApplicationContext(),"QR Code類型錯誤!",Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(getApplicationContext(),"QR Code錯誤!",Toast.LENGTH_LONG).show();
			}
        }
	}
	
	/**
	 * Sends the scanned content unchanged to ShopCheckCouponQR. A status of 1 in the reply opens
	 * DialogCouponUseConfirm; any other status goes to ShowCouponResult.
	 */
	private void ValidCoupon(String QRContent)
	{
		LoadingDialog = ProgressDialog.show(this,"","請稍後..",true);
		
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		
		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostKey.add("QRContent");
		
		PostData.add(Session);
		PostData.add(DeviceID);
		PostData.add(QRContent);
		
		Intent intent = new Intent(this,HTTPIntentService.class);
        intent.putExtra("Page","ShopCheckCouponQR");
        intent.putExtra("PostKey",PostKey);
        intent.putExtra("PostData",PostData);
        startService(intent);
	}
	
	/**
	 * DealQRContent comes from the check reply, not the scanned code, and it is the value that the
	 * positive button submits for use. The negative button only closes the dialog.
	 */
	private void DialogCouponUseConfirm(final String DealQRContent ,String Title,String Content,int OriPrice,int NowPrice,String InvisibleUserID,int UsedNum)
	{
		//確認對話窗
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("優惠卷資訊");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage("使用者ID:"+InvisibleUserID+"\n已使用:"+UsedNum+"次\n名稱:"+Title+"\n內容:"+Content);
		builder.setPositiveButton("確認使用", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				UseCouponConfirmPost(DealQRContent);
			}
		});
		builder.setNegativeButton("取消", null).show();
	}
	
	private void UseCouponConfirmPost(String DealQRContent)
	{
		// Sends DealQRContent to ShopGetCouponQR to spend the coupon; the reply's StatusCode is
		// shown by ShowCouponResult, and then the list is reloaded.
		LoadingDialog = ProgressDialog.show(this,"","請稍後..",true);
		
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		
		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostKey.add("QRContent");
		
		PostData.add(Session);
		PostData.add(DeviceID);
		PostData.add(DealQRContent);
		
		Intent intent = new Intent(this,HTTPIntentService.class);
        intent.putExtra("Page","ShopGetCouponQR");
        intent.putExtra("PostKey",PostKey);
        intent.putExtra("PostData",PostData);
        startService(intent);
	}
	
	//確認Coupon使用結果
	private void ShowCouponResult(String StatusCode)
	{
		// Maps server codes to messages: "1" is success, -2 to -5 each have their own text, and
		// -1, -6 or any unknown code share the generic retry message.
		String Msg = "";
		
		if(StatusCode.equals("1"))
		{
			Msg = "Coupon使用成功!";
		}
		else if(StatusCode.equals("-1"))
		{
			Msg = "系統錯誤,請稍後再試!";
		}
		else if(StatusCode.equals("-2"))
		{
			Msg = "此Coupon不屬於目前登入帳號所屬之店家所有";
		}
		else if(StatusCode.equals("-3"))
		{
			Msg = "Coupon不存在伺服器中,可能已經過期";
		}
		else if(StatusCode.equals("-4"))
		{
			Msg = "會員ID錯誤,請會員重新登入APP後再次嘗試";
		}
		else if(StatusCode.equals("-5"))
		{
			Msg = "QR Code解析錯誤,請會員重新登入APP後再次嘗試";
		}
		else if(StatusCode.equals("-6"))
		{
			Msg = "系統錯誤,請稍後再試!";
		}
		else
		{
			Msg = "系統錯誤,請稍後再試!";
		}
		
		//確認對話窗
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("系統狀態");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(Msg);
		builder.setPositiveButton("確認", null).show();
	}
	
	private void SessionTimeOut()
	{
		//提示Session失效
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("登入過期");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage("您的登入資訊已過期,請重新登入!");
		builder.setPositiveButton("確認", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				GoToActLogin();
			}
		}).show();
	}
	
	private void GoToActLogin()
	{
		Intent intent = new Intent();
        intent.setClass(this,ActLogin.class);
        // Clearing the stored Session before leaving means the next read of the preference gets an
        // empty string.
        WritePref("Session","");
        startActivity(intent);
        finish();
	}
	
	@Override
	public void onBackPressed()
	{
		// Back always starts ActMain and finishes this activity instead of simply popping the back
		// stack.
		Intent intent = new Intent();
        intent.setClass(this,ActMain.class);
        startActivity(intent);
        finish();
	}
	
	//接收廣播訊息
	public class MessageReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				// Dismissed before the result code is checked, so the spinner closes on network
				// failures too.
				LoadingDialog.dismiss();
				
				String ResponsePage = intent.getStringExtra("Request_Page");
				String Message = intent.getStringExtra("Http_Result");
				String ResultFlag = intent.getStringExtra("Http_Result_Code");
				
				// Any code other than "PostOK" is treated as a connection problem, and only a
				// toast is shown.
				if(ResultFlag.equals("PostOK"))
				{
					System.out.println("Recv:"+ResponsePage+" - "+Message);
					
					if(ResponsePage.equals("ShopGetCouponQR"))//取得Coupon
					{
						JSONObject Object = new JSONObject(Message);
						
						String SessionMessage = Object.getString("SessionMessage");
						String SessionFlag = Object.getString("SessionFlag");
						String SessionMsg = Object.getString("SessionMsg");
						String Flag = Object.getString("Flag");
						String Msg = Object.getString("Message");
						String StatusCode = Object.getString("StatusCode");
						
						// A SessionMessage of "1" means the session is still valid; any other
						// value sends the user to the login prompt.
						if(SessionMessage.equals("1"))//Session沒失效
						{
							//單純確認coupon使用狀態,再從新Get Scannedlist
							ShowCouponResult(StatusCode);
							// Reloading after every use result lets the newly used coupon, or its
							// higher use count, show up in the list.
							GetScannedCouponPost();
						}
						else//session異常
						{
							SessionTimeOut();
						}
						
						System.out.println("SessionMessage:"+SessionMessage+";SessionFlag:"+SessionFlag+";SessionMsg:"+SessionMsg+";Flag:"+Flag+";Msg:"+Msg);
					}
					else if(ResponsePage.equals("ShopCheckCouponQR"))//檢查Coupon
					{
						JSONObject Object = new JSONObject(Message);
						// getString throws JSONException when a field is missing; the outer catch
						// then ends handling, so no dialog appears.
						String SessionMessage = Object.getString("SessionMessage");
						String SessionFlag = Object.getString("SessionFlag");
						String SessionMsg = Object.getString("SessionMsg");
						String Flag = Object.getString("Flag");
						String Msg = Object.getString("Message");
						String StatusCode = Object.getString("StatusCode");//1無錯誤
						// optString and optInt return "" and 0 for missing fields instead of
						// throwing, so these two fields are optional.
						String InvisibleUserID = Object.optString("InvisibleUserID");//使用者隱碼ID
						int UsedNum = Object.optInt("UsedNum");//此會員使用次數
						
						if(SessionMessage.equals("1"))//Session沒失效
						{
							String DealQRContent="",Title="",Content="";
							int OriPrice,NowPrice;

							//未錯誤
							if(StatusCode.equals("1"))
							{
								//取得內容 
								DealQRContent = Object.optString("DealQRContent");
								JSONObject CouponDetailArr = Object.optJSONObject("CouponDetailArr");
								Title = CouponDetailArr.optString("Title");
								Content = CouponDetailArr.optString("Content");
								OriPrice = CouponDetailArr.optInt("OriPrice");//原價
								NowPrice = CouponDetailArr.optInt("NowPrice");//現價
								
								DialogCouponUseConfirm(DealQRContent,Title,Content,OriPrice,NowPrice,InvisibleUserID,UsedNum);
							}
							else
							{
								ShowCouponResult(StatusCode);
							}
						}
						else//session異常
						{
							SessionTimeOut();
						}
						
						System.out.println("SessionMessage:"+SessionMessage+";SessionFlag:"+SessionFlag+";SessionMsg:"+SessionMsg+";Flag:"+Flag+";Msg:"+Msg);
					}
					else if(ResponsePage.equals("ShopGetScannedCoupon"))//取得已掃描的Coupon
					{
						JSONObject Object = new JSONObject(Message);
						String SessionMessage = Object.getString("SessionMessage");
						String SessionFlag = Object.getString("SessionFlag");
						String SessionMsg = Object.getString("SessionMsg");
						String Flag = Object.getString("Flag");
						String Msg = Object.getString("Message");
						String StatusCode = Object.getString("StatusCode");
						
						if(SessionMessage.equals("1"))//Session沒失效
						{
							//未錯誤
							if(StatusCode.equals("1"))
							{
								//儲存資料
								ClearList();
								
								JSONArray ScanList = Object.getJSONArray("ScanList");
								System.out.println("[ScanList]"+ScanList);
								
								for(int i=0;i<ScanList.length();i++)
								{
									JSONObject obj = ScanList.getJSONObject(i);
									
									String ScanCouponPK = obj.getString("CouponPK");
									String ScanCouponID = obj.getString("CouponID");
									String ScanTime = obj.getString("ScanTime");
									String ScanTitle = obj.getString("Title");
									String ScanContent = obj.getString("Content");
									int ScanOriPrice = obj.getInt("OriPrice");
									int ScanNowPrice = obj.getInt("NowPrice");
									String UserInvisibleID = obj.getString("UserInvisibleID");
									int UsedNum = obj.getInt("UsedNum");
									
									ScanCouponPKList.add(ScanCouponPK);
									ScanCouponIDList.add(ScanCouponID);
									ScanScanTimeList.add(ScanTime);
									ScanTitleList.add(ScanTitle);
									ScanContentList.add(ScanContent);
									ScanOriPriceList.add(ScanOriPrice);
									ScanNowPriceList.add(ScanNowPrice);
									ScanUserIDList.add(UserInvisibleID);
									ScanUsedNumList.add(UsedNum);
								}
								
								//set list
								SetList();
							}
						}
						else//session異常
						{
							SessionTimeOut();
						}
						
						System.out.println("SessionMessage:"+SessionMessage+";SessionFlag:"+SessionFlag+";SessionMsg:"+SessionMsg+";Flag:"+Flag+";Msg:"+Msg);
					}
				}
				else
				{
					Toast.makeText(getApplicationContext(),"請檢查網路連線!",Toast.LENGTH_LONG).show();
					System.out.println("Error:"+ResponsePage+" - "+ResultFlag);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private void WritePref(String Key,String Content)
	{
		// commit writes synchronously to the same file that onCreate reads.
		SharedPreferences settings = getSharedPreferences("Preferences.pref",MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(Key,Content);
        editor.commit();
	}
	
	@Override
    protected void onDestroy()
    {
    	// Unregisters the receiver registered in onCreate, so replies that arrive after
    	// destruction are not handled.
    	unregisterReceiver(receiver);
    	super.onDestroy();
    }
}
