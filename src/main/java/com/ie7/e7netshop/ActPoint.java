/*
 * Shows a shop's bonus-point balance and history, and lets staff give points to a customer whose
 * QR code is scanned. On creation it reads the saved session, registers a broadcast receiver and
 * asks HTTPIntentService for the point record. The reply arrives in MessageReceiver, which fills
 * the shop's give limits and nine parallel history lists, and SetList then renders them. Scanning
 * a valid user QR opens a dialog where a price is converted to points by onPriceToPoint,
 * optionally doubled once by onPointDouble, and sent by SendPointPost. A successful send starts a
 * new PointPost, so the balance and history reload.
 */
package com.ie7.e7netshop;

import android.annotation.SuppressLint;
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
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class ActPoint extends Activity
{
	
	/**
	 * Shared by both requests: each post replaces it with a new spinner, and MessageReceiver
	 * dismisses it first thing on any reply.
	 */
	ProgressDialog LoadingDialog;
	
	private MessageReceiver receiver;
	/**
	 * Read from preferences in onCreate, defaulting to "" when absent, and sent with every
	 * request.
	 */
	private String Session,DeviceID;
	
	private EditText edit_Price;
	private TextView txt_PriceToPoint,txt_Point,txt_PointDetail;
	private ListView list_Point;
	
    /**
     * The inflater and the current input_point view; GetUserQRContent replaces vg with a fresh
     * inflation for each dialog.
     */
    private LayoutInflater lf;
    private ViewGroup vg;
	
	/**
	 * Balance and give rules from the last successful record reply; they stay 0 until one arrives,
	 * so scanning is refused before then.
	 */
	private int ShopPoint,ShopPointGaveLimit,ShopPointGaveMin,ShopPointGaveLevel;
	
	/**
	 * Nine parallel lists: entry i of each describes the same history record, so they are always
	 * appended together in MessageReceiver and cleared together in ClearList.
	 */
	private ArrayList<String> LogPKList = new ArrayList<String>();
	private ArrayList<String> UseTypeStrList = new ArrayList<String>();
	private ArrayList<Integer> DiffPointList = new ArrayList<Integer>();
	private ArrayList<Integer> LeftPointList = new ArrayList<Integer>();
	private ArrayList<String> ShopUserIDList = new ArrayList<String>();
	private ArrayList<String> ToUserInvisibleIDList = new ArrayList<String>();
	private ArrayList<String> OrderNumList = new ArrayList<String>();
	private ArrayList<String> LogTimeList = new ArrayList<String>();
	private ArrayList<Integer> isTempAccountList = new ArrayList<Integer>();
	
	/**
	 * Set once the current conversion has been doubled; cleared when the send dialog is confirmed
	 * or cancelled.
	 */
	private boolean isDoubled = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_point);
        
        SharedPreferences Pref = getSharedPreferences("Preferences.pref", MODE_PRIVATE);
		Session = Pref.getString("Session", "");
		DeviceID = Pref.getString("DeviceID", "");
		
		IntentFilter filter = new IntentFilter("com.e7net.action.RECEIVE_MESSAGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);

		receiver = new MessageReceiver();
		// Android 13 and later take an explicit not-exported flag; older versions restrict senders
		// with a permission from DefineVariable instead. The receiver is unregistered in
		// onDestroy.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter, DefineVariable.PERMISSION_RECV_MSG, null);
        
        FindView();
        // FindView must run first, because the record reply is rendered into the views it looks
        // up.
        PointPost();
    }
    
    /**
     * Requests the shop's point record. MessageReceiver tells the reply apart by its Request_Page
     * value, "ShopGetPointRecord".
     */
    private void PointPost()
	{
		LoadingDialog = ProgressDialog.show(ActPoint.this, "", "請稍後..", true);
		
		// Keys and values are matched by position, so both lists must be added to in the same
		// order.
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		
		PostKey.add("Session");
		PostKey.add("DeviceID");
		
		PostData.add(Session);
		PostData.add(DeviceID);
		
		Intent intent = new Intent(ActPoint.this, HTTPIntentService.class);
		intent.putExtra("Page", "ShopGetPointRecord");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
		startService(intent);
	}
    
    /**
     * Sends points to the user in QRContent; SendPoint is the bare number with the points suffix
     * already stripped by the dialog. The reply comes back as "ShopSendPoint".
     */
    private void SendPointPost(String QRContent,String SendPoint)
  	{
  		LoadingDialog = ProgressDialog.show(ActPoint.this, "", "請稍後..", true);
  		
  		ArrayList<String> PostKey = new ArrayList<String>();
  		ArrayList<String> PostData = new ArrayList<String>();
  		
  		PostKey.add("Session");
  		PostKey.add("DeviceID");
  		PostKey.add("QRContent");
  		PostKey.add("SendPoint");
  		
  		PostData.add(Session);
  		PostData.add(DeviceID);
  		PostData.add(QRContent);
  		PostData.add(SendPoint);
  		
  		Intent intent = new Intent(ActPoint.this, HTTPIntentService.class);
  		intent.putExtra("Page", "ShopSendPoint");
  		intent.putExtra("PostKey", PostKey);
  		intent.putExtra("PostData", PostData);
  		startService(intent);
  	}
    
  	/**
  	 * Shown after a successful send whose reply carries a NewTempAccount other than "-1".
  	 */
  	private void DialogNewTempAccount(String NewTempAccount)
  	{
  		AlertDialog.Builder builder = new AlertDialog.Builder(this);
  		builder.setTitle("臨時停車證");
  		builder.setIcon(android.R.drawable.ic_dialog_info);
  		builder.setMessage("已啟用編號"+NewTempAccount+"臨時停車證!");
  		builder.setPositiveButton("確認", null).show();
  	}
    
	/**
	 * Scanning is only offered while ShopPoint is positive. The scan result comes back in
	 * onActivityResult with request code ACTIVITY_RESULT_QRDROID.
	 */
	public void onScanQR(View v)
	{
		if(ShopPoint > 0)
		{
			Intent qrDroid = new Intent("la.droid.qr.scan");
			qrDroid.putExtra("la.droid.qr.complete", true);
			
			try
			{
				// With no app handling this scan action, ActivityNotFoundException is raised and
				// Functions.qrDroidRequired is called instead.
				startActivityForResult(qrDroid, DefineVariable.ACTIVITY_RESULT_QRDROID);
			}
			catch (ActivityNotFoundException e)
			{
				Functions.qrDroidRequired(this);
			}
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	  		builder.setTitle("點數不足");
	  		builder.setIcon(android.R.drawable.ic_dialog_alert);
	  		builder.setMessage("紅利點數不足,請先聯絡e7.NET客服儲值!");
	  		builder.setPositiveButton("確認", null).show();
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == DefineVariable.ACTIVITY_RESULT_QRDROID)
		{
			if(data != null && data.getExtras() != null)
			{
				// The code reads element 0 of the returned list as a validity flag compared with
				// "T", element 1 as the handler page and element 2 as the content that is later
				// sent with the points.
				String QRInf = data.getExtras().getString("la.droid.qr.result");
				ArrayList<String> QRArrList = Functions.ValidQRCode(QRInf);
				String ValidOK = QRArrList.get(0);
				String HandlePage = QRArrList.get(1);
				String EncodeContent = QRArrList.get(2);
				
				if(ValidOK.equals("T"))
				{
					if(HandlePage.equals("Page_UserSession"))	GetUserQRContent(EncodeContent);
					else	Toast.makeText(getApplicationContext(), "QR Code類型錯誤!", Toast.LENGTH_LONG).show();
				}
				else	Toast.makeText(getApplicationContext(), "QR Code錯誤!", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Opens the give-points dialog for one scanned user. Content is captured by the send button
	 * and passed unchanged to SendPointPost.
	 */
	private void GetUserQRContent(final String Content)
  	{
  		// A fresh input_point view is inflated for each dialog, and edit_Price and
  		// txt_PriceToPoint are rebound to it, so onPriceToPoint and onPointDouble act on the
  		// dialog that is open now.
  		vg.removeAllViews();
  		vg = (ViewGroup)lf.inflate(R.layout.input_point, null);
  		
  		edit_Price = (EditText)vg.findViewById(R.id.edit_Price);
  		txt_PriceToPoint = (TextView)vg.findViewById(R.id.txt_PriceToPoint);
  		
  		AlertDialog.Builder SendPointDialog = new AlertDialog.Builder(this);
		SendPointDialog.setTitle("紅利點數贈送");
		SendPointDialog.setView(vg);
		SendPointDialog.setPositiveButton("送出", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				String InputPrice = edit_Price.getText().toString();
				String PriceToPoint = txt_PriceToPoint.getText().toString();
				
				// Checked in order: a price must be entered, it must have been converted (the text
				// is no longer the placeholder), and the result must not be "0點". Either button
				// closes a standard AlertDialog, so a refused entry needs a new scan.
				if(!InputPrice.isEmpty())
				{
					if(!PriceToPoint.equals("未換算"))
					{
						if(!PriceToPoint.equals("0點"))
						{
							isDoubled = false;
							// For example, "8點" becomes "8", which is what the server receives.
							String SendPoint = PriceToPoint.replace("點", "");
							SendPointPost(Content,SendPoint);
						}
						else	Toast.makeText(getApplicationContext(), "點數不可為0點!", Toast.LENGTH_LONG).show();
					}
					else	Toast.makeText(getApplicationContext(), "請先換算點數!", Toast.LENGTH_LONG).show();
				}
				else	Toast.makeText(getApplicationContext(), "請填入消費金額以換算紅利點數!", Toast.LENGTH_LONG).show();
			}
		});
		SendPointDialog.setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Clearing the flag here and on send lets the next customer's points be doubled
				// again.
				isDoubled = false;
			}
		});
		SendPointDialog.show();
  		
  	}
	
	/**
	 * Renders the balance, the give rules and the history from the parallel lists. It must run
	 * only after MessageReceiver has filled them, because entry i is read from every list.
	 */
	private void SetList()
	{
		// The warning also appears at exactly 100 points, not only below it.
		if(ShopPoint <= 100) DialogPointNotEnough();
		
		String PointDetailStr = "最高金額上限:"+ShopPointGaveLimit+"元";
		// The minimum and step lines are added only when their value is positive; the upper limit
		// is always shown.
		if(ShopPointGaveMin > 0)	PointDetailStr += "\n最低金額下限:"+ShopPointGaveMin+"元";
		if(ShopPointGaveLevel > 0)	PointDetailStr += "\n消費金額級距:"+ShopPointGaveLevel+"元";
		
		txt_Point.setText("共餘"+ShopPoint+"點");
		txt_PointDetail.setText(PointDetailStr);
		
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (int i=0; i<LogPKList.size(); i++)
		{
			String PointStr;
			// Positive changes get a "+" sign, so 5 shows as "+5點"; negatives carry their own sign
			// ("-3點") and 0 shows as "0點".
			if(DiffPointList.get(i) > 0)	PointStr = "+"+String.valueOf(DiffPointList.get(i))+"點";
			else	PointStr = String.valueOf(DiffPointList.get(i))+"點";
			String Title = "["+UseTypeStrList.get(i)+"]"+PointStr;
			
			String Content = "剩餘點數:"+String.valueOf(LeftPointList.get(i))+"點";
			// "-1" in a record field means the field does not apply, and that line is left out of
			// the entry.
			if(!ToUserInvisibleIDList.get(i).equals("-1"))
			{
				// isTempAccount 0 labels the ID as a receiving user; any other value labels it as
				// a temporary parking pass number.
				if(isTempAccountList.get(i) == 0)	Content += "\n贈送使用者:"+ToUserInvisibleIDList.get(i);
				else	Content += "\n臨時停車卷編號:"+ToUserInvisibleIDList.get(i);
			}
			
			if(!ShopUserIDList.get(i).equals("-1"))	Content += "\n商店使用者:"+ShopUserIDList.get(i);
			if(!OrderNumList.get(i).equals("-1"))	Content += "\n訂單編號:"+OrderNumList.get(i);
			Content += "\n"+LogTimeList.get(i);
			
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("mTitle", Title);
			item.put("mContent", Content);
		    list.add(item);
		}
		list_Point.setAdapter(new SimpleAdapter(this, list, android.R.layout.simple_list_item_2,
				new String[] {"mTitle", "mContent" }, new int[] {android.R.id.text1, android.R.id.text2 }));
	}
	
	private void DialogPointNotEnough()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("系統警示");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage("貴店的紅利點數即將用盡,請聯絡e7.NET儲值!");
		builder.setPositiveButton("確認", null).show();
	}
	
	/**
	 * Status codes -1 to -4 each pick a message; any other code shows a dialog with only the title
	 * and the button.
	 */
	private void DialogGetListError(int StatusCode)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
  		builder.setTitle("系統訊息");
  		builder.setIcon(android.R.drawable.ic_dialog_alert);
  		
  		if(StatusCode == -1 || StatusCode == -2)	builder.setMessage("系統錯誤,請稍後再試!");
		else if(StatusCode == -3 || StatusCode == -4)	builder.setMessage("登入資訊錯誤,請重新登入!");
  		
  		builder.setPositiveButton("確認", null).show();
	}
	
	/**
	 * Codes not listed below show a dialog with no message, only the title and the button.
	 */
	private void DialogSendError(int StatusCode)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
  		builder.setTitle("系統訊息");
  		builder.setIcon(android.R.drawable.ic_dialog_alert);
  		
  		if(StatusCode == -1 || StatusCode == -5 || StatusCode == -6 || StatusCode == -7)	builder.setMessage("系統錯誤,請稍後再試!");
		else if(StatusCode == -2 || StatusCode == -3)	builder.setMessage("使用者QR Code解析錯誤,請使用者重新登入其APP再嘗試!");
		else if(StatusCode == -4)	builder.setMessage("店家擁有點數不足,請先聯絡e7.NET儲值!");
		else if(StatusCode == -8)	builder.setMessage("本臨時停車卷已超過效期,無法重複使用!");
		else if(StatusCode == -9)	builder.setMessage("啟用臨時停車卷失敗,請換張臨時停車卷再度嘗試或洽e7.NET客服!");
  		
  		builder.setPositiveButton("確認", null).show();
	}
	
    private void ClearList()
    {
    	LogPKList.clear();
    	UseTypeStrList.clear();
    	DiffPointList.clear();
    	LeftPointList.clear();
    	ShopUserIDList.clear();
    	ToUserInvisibleIDList.clear();
    	OrderNumList.clear();
    	LogTimeList.clear();
    	isTempAccountList.clear();
    }
	
	private void FindView()
	{
		list_Point = (ListView)findViewById(R.id.list_Point);
		txt_Point = (TextView)findViewById(R.id.txt_Point);
		txt_PointDetail = (TextView)findViewById(R.id.txt_PointDetail);
		
		lf = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
  		vg = (ViewGroup)lf.inflate(R.layout.input_point, null);
		
		edit_Price = (EditText)vg.findViewById(R.id.edit_Price);
		txt_PriceToPoint = (TextView)vg.findViewById(R.id.txt_PriceToPoint);
		edit_Price.setInputType(InputType.TYPE_CLASS_NUMBER);
	}
	
	/**
	 * Converts the dialog's price to points at 20 per point, remainder dropped, after applying the
	 * shop's minimum, step and upper limit. With no step and a limit of 1000, a price of 95 gives
	 * (95-15)/20 = 4 points.
	 */
	public void onPriceToPoint(View v)
	{
		String InputPrice = edit_Price.getText().toString();
		if(!InputPrice.isEmpty())
		{
			// A price that is not a number, or too long for int, counts as 0 and is refused below.
			int CalPrice;
			try { CalPrice = Integer.parseInt(InputPrice); } catch (NumberFormatException e) { CalPrice = 0; }
			if(CalPrice > 0)
			{
				// The minimum is checked against the raw price, before any rounding to the step.
				if(CalPrice >= ShopPointGaveMin)
				{
					if(ShopPointGaveLevel == 0)
					{
						// A price equal to the limit also takes the limit branch; the points come
						// out the same, but the price field is rewritten.
						if(ShopPointGaveLimit > CalPrice)
						{
							int Point = (CalPrice - (CalPrice%20))/20; //20元換1點,不滿20元舍去不計
		    				if(Point == 0)	Toast.makeText(getApplicationContext(), "換算結果為0點,無法贈送!", Toast.LENGTH_LONG).show();
		    				txt_PriceToPoint.setText(String.valueOf(Point)+"點");
						}
						else
						{
							// Points come from the limit itself; with a limit of 500 and a price
							// of 600, the result is 500/20 = 25 points and the field is reset to
							// 500.
							int Point = (ShopPointGaveLimit - (ShopPointGaveLimit%20))/20;
		    				txt_PriceToPoint.setText(String.valueOf(Point)+"點");
		    				edit_Price.setText(String.valueOf(ShopPointGaveLimit));
		    				Toast.makeText(getApplicationContext(), "達到店家贈送金額上限"+ShopPointGaveLimit+"元,將以此上限金額計算贈送點數!", Toast.LENGTH_LONG).show();
						}
					} //end--if(ShopPointGaveLevel == 0)
					else
					{
						// The price is rounded down to a whole number of steps; with a step of 50
						// and a price of 130, BaseNum is 2, the price becomes 100, and the result
						// is 5 points.
						int BaseNum = (CalPrice - (CalPrice%ShopPointGaveLevel))/ShopPointGaveLevel;
						if(BaseNum > 0)
						{
							CalPrice = BaseNum*ShopPointGaveLevel;
							// The limit is compared with the rounded price, not the entered one.
							if(ShopPointGaveLimit > CalPrice)
							{
								int Point = (CalPrice - (CalPrice%20))/20; //20元換1點,不滿20元舍去不計
			    				if(Point == 0)	Toast.makeText(getApplicationContext(), "換算結果為0點,無法贈送!", Toast.LENGTH_LONG).show();
			    				txt_PriceToPoint.setText(String.valueOf(Point)+"點");
							}
							else
							{
								int Point = (ShopPointGaveLimit - (ShopPointGaveLimit%20))/20;
			    				txt_PriceToPoint.setText(String.valueOf(Point)+"點");
			    				edit_Price.setText(String.valueOf(ShopPointGaveLimit));
			    				Toast.makeText(getApplicationContext(), "達到店家贈送金額上限"+ShopPointGaveLimit+"元,將以此上限金額計算贈送點數!", Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							// Below one step the result is set to "0點", which the send button
							// refuses.
							txt_PriceToPoint.setText("0點");
		    				Toast.makeText(getApplicationContext(), "未達店家設定級距門檻金額"+ShopPointGaveLevel+"元,無法贈送點數!", Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					txt_PriceToPoint.setText("0點");
    				Toast.makeText(getApplicationContext(), "未達到店家贈送金額下限"+ShopPointGaveMin+"元,無法贈送點數!", Toast.LENGTH_LONG).show();
				}
			}
			else	Toast.makeText(getApplicationContext(), "消費金額須為正整數!", Toast.LENGTH_LONG).show();
		}
		else	Toast.makeText(getApplicationContext(), "請填入總消費金額以換算紅利點數!", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Doubles the shown conversion once per dialog; "4點" becomes "8點". Converting again after
	 * doubling does not reset the flag, so a second doubling is refused until the dialog closes.
	 */
	public void onPointDouble(View v)
	{
		if(!isDoubled)
		{
			String GetPointStr = txt_PriceToPoint.getText().toString();
			if(!GetPointStr.equals("未換算"))
			{
				if(!GetPointStr.equals("0點"))
				{
					isDoubled = true;
					// The text is always a number plus "點" here, since the placeholder and "0點"
					// were excluded above.
					int GetPoint = Integer.parseInt(GetPointStr.replace("點", ""));
					txt_PriceToPoint.setText(String.valueOf(GetPoint*2)+"點");
				}
				else	Toast.makeText(getApplicationContext(), "點數為0點無法加倍送!", Toast.LENGTH_LONG).show();
			}
			else	Toast.makeText(getApplicationContext(), "請先換算點數!", Toast.LENGTH_LONG).show();
		}
		else	Toast.makeText(getApplicationContext(), "此次消費換算您已經加倍送1次,不可再加倍送!", Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onBackPressed()
	{
		// Back goes to ActMain as a new activity and finishes this one, instead of returning to
		// whatever screen was below.
		Intent intent = new Intent();
		intent.setClass(ActPoint.this, ActMain.class);
		ActPoint.this.startActivity(intent);
		ActPoint.this.finish();
	}
	
	protected void onDestroy()
	{
		unregisterReceiver(receiver);
		super.onDestroy();
	}
    
    public class MessageReceiver extends BroadcastReceiver
	{
		/**
		 * Handles replies from HTTPIntentService for both requests. Any exception, including a
		 * JSON parse failure or a missing key, is caught and printed, so the screen keeps its
		 * current data.
		 */
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				LoadingDialog.dismiss();
				
				String ResponsePage = intent.getStringExtra("Request_Page");
				
			    String Message = intent.getStringExtra("Http_Result");
				String ResultFlag = intent.getStringExtra("Http_Result_Code");
				
				// Any flag other than "PostOK" is treated as a network failure, whichever page the
				// reply was for.
				if(ResultFlag.equals("PostOK"))
				{
					System.out.println("Recv:"+ResponsePage+" - "+Message);
					if(ResponsePage.equals("ShopGetPointRecord"))
					{
						JSONObject Object = new JSONObject(Message);
						
						// getString and getInt throw when a key is missing, so a record reply
						// without these keys ends in the catch below before anything is shown.
						String SessionMessage = Object.getString("SessionMessage");
						String SessionFlag = Object.getString("SessionFlag");
						String SessionMsg = Object.getString("SessionMsg");
						
						String Flag = Object.getString("Flag");
						String Msg = Object.getString("Message");
						int StatusCode = Object.getInt("StatusCode");
						
						if(StatusCode == 1)
						{
							// Old entries are removed first so a reload replaces the history
							// rather than adding to it.
							ClearList();
							
							ShopPoint = Object.optInt("ShopPoint");
							ShopPointGaveLimit = Object.optInt("ShopPointGaveLimit");
							ShopPointGaveMin = Object.optInt("ShopPointGaveMin");
							ShopPointGaveLevel = Object.optInt("ShopPointGaveLevel");
							
							JSONArray JsonPointArr = Object.optJSONArray("PointRecordList");
							// The nine values for each record are appended together, which keeps
							// index i in line across every list.
							for(int i=0;i<JsonPointArr.length();i++)
							{
								JSONObject obj = JsonPointArr.optJSONObject(i);
								String LogPK = obj.optString("LogPK");
								String UseTypeStr = obj.optString("UseTypeStr");
								int DiffPoint = obj.optInt("DiffPoint");
								int LeftPoint = obj.optInt("LeftPoint");
								String ShopUserID = obj.optString("ShopUserID");
								String ToUserInvisibleID = obj.optString("ToUserInvisibleID");
								String OrderNum = obj.optString("OrderNum");
								String LogTime = obj.optString("LogTime");
								int isTempAccount = obj.optInt("isTempAccount");
								
								LogPKList.add(LogPK);
								UseTypeStrList.add(UseTypeStr);
								DiffPointList.add(DiffPoint);
								LeftPointList.add(LeftPoint);
								ShopUserIDList.add(ShopUserID);
								ToUserInvisibleIDList.add(ToUserInvisibleID);
								OrderNumList.add(OrderNum);
								LogTimeList.add(LogTime);
								isTempAccountList.add(isTempAccount);
							}
							SetList();
						}
						else	DialogGetListError(StatusCode);
						
						System.out.println("SessionMessage:"+SessionMessage+";SessionFlag:"+SessionFlag+";SessionMsg:"+SessionMsg+";Flag:"+Flag+";Msg:"+Msg+";StatusCode:"+StatusCode);
					}
					else if(ResponsePage.equals("ShopSendPoint"))
					{
						JSONObject Object = new JSONObject(Message);
						
						// Unlike the record reply, this one uses opt getters, so missing keys
						// become "" or 0 and a missing StatusCode counts as an error code.
						String SessionMessage = Object.optString("SessionMessage");
						String SessionFlag = Object.optString("SessionFlag");
						String SessionMsg = Object.optString("SessionMsg");
						
						String Flag = Object.optString("Flag");
						String Msg = Object.optString("Message");
						int StatusCode = Object.optInt("StatusCode");
						
						String NewTempAccount = Object.optString("NewTempAccount");
						
						if(StatusCode == 1)
						{
							// The reload starts before the temporary-pass dialog is shown, so both
							// the spinner and the dialog appear at once.
							PointPost();
							if(!NewTempAccount.equals("-1"))	DialogNewTempAccount(NewTempAccount);
						}
						else	DialogSendError(StatusCode);
						
						System.out.println("SessionMessage:"+SessionMessage+";SessionFlag:"+SessionFlag+";SessionMsg:"+SessionMsg+";Flag:"+Flag+";Msg:"+Msg+";StatusCode:"+StatusCode);
					}
				}
				else
				{
					Toast.makeText(getApplicationContext(), "請檢查網路連線!", Toast.LENGTH_LONG).show();
					System.out.println("Error:"+ResponsePage+" - "+ResultFlag);
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();	
			}
		}
	}
    
}
