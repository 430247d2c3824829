/*
 * Shows a shop's parking-ticket balance, its ticket records and its partner parking locations, and
 * lets staff give ticket days to a user by scanning the user's QR code. Both server calls are
 * intents to HTTPIntentService, each carrying a page name and two parallel key and value lists.
 * Replies come back as a broadcast, which MessageReceiver routes by page name. A record reply
 * refills the lists and fields, then SetList rebuilds the screen. A send reply shows the outcome
 * and reloads the records. onScanQR starts a scan only after a record reply has set an expiry
 * start, at least one location and a positive balance.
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

public class ActParkingTicket extends Activity 
{
	/**
	 * Read once from shared preferences in onCreate and sent with every request; each is the empty
	 * string when nothing is stored.
	 */
	private String Session,DeviceID;
	
	/**
	 * Index i of these nine lists describes the same ticket record. SetList walks them by
	 * LogPKList's size, so all nine must be filled together with equal lengths.
	 */
	private ArrayList<String> LogPKList = new ArrayList<String>();
	private ArrayList<String> ActionList = new ArrayList<String>();
	private ArrayList<Integer> DiffDayList = new ArrayList<Integer>();
	private ArrayList<Integer> LeftDayList = new ArrayList<Integer>();
	private ArrayList<String> UserInvisibleIDList = new ArrayList<String>();
	private ArrayList<String> ShopUserIDList = new ArrayList<String>();
	private ArrayList<String> OrderNumList = new ArrayList<String>();
	private ArrayList<String> TimeList = new ArrayList<String>();
	private ArrayList<Integer> isTempAccountList = new ArrayList<Integer>();
	/**
	 * Filled from a separate location array, so its length is unrelated to the record lists; a
	 * non-empty list is what lets SetList enable sending.
	 */
	private ArrayList<String> LocationNameList = new ArrayList<String>();
	/**
	 * Remaining ticket days reported by the server; onScanQR needs it above 0, and SetList warns
	 * at 10 or below.
	 */
	private int ParkingTicketDay;
	/**
	 * "-1" marks an expiry start that is not set; TicketSendTime stays null until the first record
	 * reply.
	 */
	private String TicketFromTime="-1",TicketSendTime;
	/**
	 * Set to true only by SetList, when the server lists at least one location; onScanQR checks it
	 * before scanning.
	 */
	private boolean AllowSendTicket=false;
	
	private ListView list_Ticket;
	private TextView txt_TicketDay,txt_Location;
	
	/**
	 * Replaced by each post and dismissed by MessageReceiver when any reply arrives.
	 */
	ProgressDialog LoadingDialog;
	
	/**
	 * edit_TicketDay lives inside vg, a detached input_ticket layout, not inside the content view.
	 * onAdd and onMinus act on whichever copy was inflated last.
	 */
	private EditText edit_TicketDay;
	private LayoutInflater lf;
	private ViewGroup vg;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy; it must exist for the activity's whole
	 * life.
	 */
	private MessageReceiver receiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.act_parking_ticket);
		
		SharedPreferences Pref = getSharedPreferences("Preferences.pref", MODE_PRIVATE);
		Session = Pref.getString("Session", "");
		DeviceID = Pref.getString("DeviceID", "");

		//註冊接收HTTP結果的廣播
		IntentFilter filter=new IntentFilter("com.e7net.action.RECEIVE_MESSAGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		this.receiver=new MessageReceiver();
		// On API 33 and later the receiver is registered as not exported. Older versions instead
		// limit senders with the app's permission string.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			this.registerReceiver(this.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			this.registerReceiver(this.receiver, filter, DefineVariable.PERMISSION_RECV_MSG, null);
		}
        
		// Views must be found before posting, because the reply's SetList writes into
		// txt_TicketDay, txt_Location and list_Ticket.
		FindView();
		ParkingTicketPost();
	}
	
	private void ParkingTicketPost()
	{
		// The progress dialog is not cancelable (the fourth argument is true, i.e. indeterminate).
		// Only the receiver's dismiss call removes it, so a reply must always come back.
		LoadingDialog = ProgressDialog.show(ActParkingTicket.this, "", "請稍後..", true);
		
		//Post Data Setting
		ArrayList<String> PostKey=new ArrayList<String>();
        ArrayList<String> PostData=new ArrayList<String>();
		// Key i is paired with data i by the service, so both lists must be added in the same
		// order.
		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostData.add(Session);
		PostData.add(DeviceID);
        
        Intent intent = new Intent(this,HTTPIntentService.class);
		// This page name is what MessageReceiver matches to route the reply to the record-loading
		// branch.
		intent.putExtra("Page", "ShopGetParkingTicketRecord");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
		this.startService(intent);
		
	}
	
	public void onScanQR(View v)
	{
		// Checks run in a fixed order: expiry start set, partner location bound, balance positive.
		// The first one that fails shows its own dialog and stops.
		if(!TicketFromTime.equals("-1"))
		{
			if(AllowSendTicket)
			{
				if(ParkingTicketDay>0)
				{
					// The scan is handed to an external QR app; ACTIVITY_RESULT_QRDROID is the
					// request code onActivityResult checks for.
					Intent qrDroid = new Intent("la.droid.qr.scan");
					qrDroid.putExtra("la.droid.qr.complete", true);
		
					try 
					{
						startActivityForResult(qrDroid, DefineVariable.ACTIVITY_RESULT_QRDROID);
					} catch (ActivityNotFoundException e) 
					{
						// Reached when no app on the device answers the scan action.
						Functions.qrDroidRequired(ActParkingTicket.this);
					} 
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(ActParkingTicket.this);
					builder.setTitle("停車卷不足");
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setMessage("停車卷不足,請先聯絡e7.NET客服儲值!");
					builder.setPositiveButton("確認", null).show();
				}
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(ActParkingTicket.this);
				builder.setTitle("錯誤");
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setMessage("貴商店未綁定特約停車場,無法贈送使用者停車卷");
				builder.setPositiveButton("確認", null).show();
			}
			
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(ActParkingTicket.this);
			builder.setTitle("錯誤");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage("貴商店未設定停車卷贈送效期,請洽e7.NET客服!");
			builder.setPositiveButton("確認", null).show();
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		//QR Code
		if (requestCode == DefineVariable.ACTIVITY_RESULT_QRDROID) 
		{
            // A cancelled scan, or one with no extras, is ignored silently.
            if (data != null) 
            {
                Bundle b = data.getExtras();
                
                if (b != null) 
                {
                	String QRInf = b.getString("la.droid.qr.result");
                	
                	// ValidQRCode's result is read by position: index 0 is "T" when valid, index 1
                	// is the handling page, index 2 is the encoded content.
                	ArrayList<String> QRArrList = Functions.ValidQRCode(QRInf);
                	
                	System.out.println("[QRArrList]"+QRArrList);
                	
                	String ValidOK = QRArrList.get(0);
                	String HandlePage = QRArrList.get(1);
                	String EncodeContent = QRArrList.get(2);
                	
                	if(ValidOK.equals("T"))
                	{
                		// Only a user-session code can receive tickets; any other valid code type
                		// just shows a toast.
                		if(HandlePage.equals("Page_UserSession"))
                		{
                			GetUserQRContent(EncodeContent);
                		}
                		else
                		{
                			Toast.makeText(this.getApplicationContext(), "QR Code類型錯誤!",Toast.LENGTH_LONG).show();
                		}
                	}
                	else
                	{
                		Toast.makeText(this.getApplicationContext(), "QR Code錯誤!",Toast.LENGTH_LONG).show();
                	}
                }
            }

		}
		
	}
	
	private void FindView()
	{
		lf = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent so it can later be set as an AlertDialog's view.
		vg = (ViewGroup)lf.inflate(R.layout.input_ticket, null);
        edit_TicketDay = (EditText) vg.findViewById(R.id.edit_TicketDay);
		edit_TicketDay.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Defaults the day count to 1, the smallest value onMinus allows.
		edit_TicketDay.setText("1");
		
		list_Ticket = (ListView)findViewById(R.id.list_Ticket);
		txt_TicketDay = (TextView)findViewById(R.id.txt_TicketDay);
		txt_Location = (TextView)findViewById(R.id.txt_Location);
	}

	private void GetUserQRContent(String Content)
	{
		// A view already shown in an earlier dialog still has a parent, and setting it into a new
		// dialog would throw. So the old group is emptied and a fresh layout is inflated and reset
		// to "1" for each scan.
		vg.removeAllViews();
		lf = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
		vg = (ViewGroup)lf.inflate(R.layout.input_ticket, null);
        edit_TicketDay = (EditText) vg.findViewById(R.id.edit_TicketDay);
		edit_TicketDay.setInputType(InputType.TYPE_CLASS_NUMBER);
		edit_TicketDay.setText("1");
		
		AlertDialog.Builder SendTicketDialog = new AlertDialog.Builder(this);
		SendTicketDialog.setTitle("停車卷贈送");
		SendTicketDialog.setView(vg);
		SendTicketDialog.setPositiveButton("確定", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				// Only emptiness is checked here. The typed digits are passed on as an unparsed
				// string, and the server's status code reports any rejection.
				String TicketDay = edit_TicketDay.getText().toString();
				if(!TicketDay.isEmpty())
				{
					// Content is the encoded part of the scanned QR code, captured by this
					// listener and sent unchanged.
					PostAddTicket(Content,TicketDay);
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(ActParkingTicket.this);
					builder.setTitle("贈送失敗");
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setMessage("請填入欲贈送停車卷天數!");
					builder.setPositiveButton("確認", null).show();
				}
			}
		});
		SendTicketDialog.setNegativeButton("取消", null);
		SendTicketDialog.show();
	}
	
	private void PostAddTicket(String QRContent,String InputTicketDay)
	{
		// Shown before the request goes out; the send reply dismisses it, then a reload shows it
		// again.
		LoadingDialog = ProgressDialog.show(ActParkingTicket.this, "", "請稍後..", true);
		
		//Post Data Setting
		ArrayList<String> PostKey=new ArrayList<String>();
        ArrayList<String> PostData=new ArrayList<String>();
		PostKey.add("Session");
		PostKey.add("DeviceID");
		// Four key and data pairs in matching order; the day count is sent as the string the user
		// typed.
		PostKey.add("QRContent");
		PostKey.add("SendTicketDay");
		PostData.add(Session);
		PostData.add(DeviceID);
		PostData.add(QRContent);
		PostData.add(InputTicketDay);
        
        Intent intent = new Intent(this,HTTPIntentService.class);
		// The reply to this page shows a result dialog and then triggers a fresh record load.
		intent.putExtra("Page", "ShopSendParkingTicket");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
		this.startService(intent);
		
	}
	
	/**
	 * Called before each refill, so a reload replaces the records rather than appending a second
	 * copy.
	 */
	private void ClearList()
	{
		LogPKList.clear();
		ActionList.clear();
		DiffDayList.clear();
		LeftDayList.clear();
		UserInvisibleIDList.clear();
		ShopUserIDList.clear();
		OrderNumList.clear();
		TimeList.clear();
		isTempAccountList.clear();
		LocationNameList.clear();
	}
	private void SetList()
	{
		// The warning also shows at 0 or below, so it may stack with the error dialogs shown
		// further down.
		if(ParkingTicketDay<=10)
		{
			//停車卷不足警示
			DialogTicketNotEnough();
		}
		txt_TicketDay.setText("共餘"+ParkingTicketDay+"日卷");
		
		String LocationStr;
		if(LocationNameList.size()>0)
		{
			LocationStr = "特約停車場:\n";
			// Names are joined with a bare comma after a header line: ["A","B"] gives the header,
			// a newline, then "A,B".
			for(int i=0;i<LocationNameList.size();i++)
			{
				if(i==0)
				{
					LocationStr = LocationStr+LocationNameList.get(i);
				}
				else
				{
					LocationStr = LocationStr+","+LocationNameList.get(i);
				}
			}
			// Sending is enabled only here; an empty location list shows an error and a
			// placeholder text instead.
			AllowSendTicket=true;
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(ActParkingTicket.this);
			builder.setTitle("錯誤");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage("貴商店未綁定特約停車場,無法贈送使用者停車卷");
			builder.setPositiveButton("確認", null).show();
			LocationStr = "查無特約停車場,無法贈送停車卷";
		}
		String TicketFromStr;
		if(TicketFromTime.equals("-1"))
		{
			TicketFromStr="**未設定**";
			
			AlertDialog.Builder builder = new AlertDialog.Builder(ActParkingTicket.this);
			builder.setTitle("錯誤");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage("貴商店未設定停車卷贈送效期,請洽e7.NET客服!");
			builder.setPositiveButton("確認", null).show();
		}
		else
			TicketFromStr=TicketFromTime;
		// TicketSendTime is appended as the server sent it; optString turns a missing field into
		// an empty string.
		LocationStr=LocationStr+"\n"+"起始效期:"+TicketFromStr+"\n"+"發送切割時間:"+TicketSendTime;
		txt_Location.setText(LocationStr);
		
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for(int i=0;i<LogPKList.size();i++)
		{
			String ActionStr="";
			String SendStr = "";
			// Only "ADD" and "SENDTOUSER" get a label; any other action leaves the label empty and
			// shows just the day change.
			if(ActionList.get(i).equals("ADD"))
			{
				ActionStr ="[儲值]";
			}
			else if(ActionList.get(i).equals("SENDTOUSER"))
			{
				ActionStr ="[贈送]";
				// 0 means an ordinary user account; any other value uses the temporary-ticket
				// wording.
				if(isTempAccountList.get(i)==0)
				{
					SendStr = "\n贈送使用者:"+UserInvisibleIDList.get(i)+"\n商店使用者:"+ShopUserIDList.get(i);
				}
				else
				{
					SendStr = "\n贈送臨時卷:"+UserInvisibleIDList.get(i)+"\n商店使用者:"+ShopUserIDList.get(i);
				}
			}
			
			String DiffDayStr;
			// Positive changes get an explicit plus sign: 3 becomes "+3日", -2 becomes "-2日", and 0
			// becomes "0日".
			if(DiffDayList.get(i)>0)
				DiffDayStr="+"+String.valueOf(DiffDayList.get(i))+"日";
			else
				DiffDayStr=String.valueOf(DiffDayList.get(i))+"日";
				
			String OrderStr ="";
			// "-1" means the record has no order, so the order line is left out.
			if(!OrderNumList.get(i).equals("-1"))
				OrderStr = OrderStr+"訂單編號:"+OrderNumList.get(i)+"\n";
			
			String Title = ActionStr+DiffDayStr;
			String Content = OrderStr+"剩餘停車卷:"+LeftDayList.get(i)+"日"+SendStr+"\n"+TimeList.get(i);
			
		    HashMap<String, String> item = new HashMap<String, String>();
		    item.put("mTitle", Title);
		    item.put("mContent", Content);
	   
		    list.add(item);
		}
		
		// Maps the two keys onto the two text views of the platform's two-line list item, title
		// above content.
		SimpleAdapter adapterSpace = new SimpleAdapter(this,
				    list,
				    android.R.layout.simple_list_item_2,
				    new String[] { "mTitle", "mContent" },
				    new int[] { android.R.id.text1, android.R.id.text2 });
		
		list_Ticket.setAdapter(adapterSpace);
	}
	
	private void DialogTicketNotEnough()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ActParkingTicket.this);
		builder.setTitle("系統警示");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage("貴店的停車卷數量即將用盡,請聯絡e7.NET儲值!");
		builder.setPositiveButton("確認", null).show();
	}
	private void DialogGetListError(int StatusCode)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ActParkingTicket.this);
		builder.setTitle("系統訊息");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		// Only -1/-2 and -3/-4 have messages. Any other non-1 code shows a dialog with a title and
		// a button but no message.
		if(StatusCode==-1 || StatusCode==-2)
		{
			builder.setMessage("系統錯誤,請稍後再試!");
		}
		else if(StatusCode==-3 || StatusCode==-4)
		{
			builder.setMessage("登入資訊錯誤,請重新登入!");
		}
		builder.setPositiveButton("確認", null).show();
	}
	
	private void ShowTicketResult(String StatusCode,String UserInvisibleID,String AddExpireTime,
			                      int SendTicketDay,int isTempAccount,String NewTempAccount)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ActParkingTicket.this);
		String Msg;
		// The status arrives as a string here, unlike the record reply's int. Only "1" counts as
		// success.
		if(StatusCode.equals("1"))
		{
			builder.setTitle("贈送成功");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			if(isTempAccount==0)
			{
				Msg = "停車卷已贈送共贈送給使用者:"+UserInvisibleID+",共贈送"+SendTicketDay+"日卷"+
					  "\n停車卷到期期限:\n"+AddExpireTime;
			}
			else
			{
				// A NewTempAccount other than "-1" means the server activated a new temporary
				// ticket for this gift.
				if(!NewTempAccount.equals("-1"))
				{
					Msg = "停車卷已贈送共贈送給新啟用之臨時停車卷:"+UserInvisibleID+",共贈送"+SendTicketDay+"日卷"+
							  "\n停車卷到期期限:\n"+AddExpireTime;
				}
				else
				{
					Msg = "停車卷已贈送共贈送給臨時停車卷:"+UserInvisibleID+",共贈送"+SendTicketDay+"日卷"+
							  "\n停車卷到期期限:\n"+AddExpireTime;
				}
				
			}
			
		}
		else if(StatusCode.equals("-1") || StatusCode.equals("-4"))
		{
			builder.setTitle("贈送失敗");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			Msg = "使用者QR Code解析錯誤,請使用者重新登入其APP再嘗試!";
		}
		else if(StatusCode.equals("-2"))
		{
			builder.setTitle("贈送失敗");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			Msg = "本商店並無參加停車卷計畫,請洽e7.Net!";
		}
		else if(StatusCode.equals("-3") || StatusCode.equals("-7"))
		{
			builder.setTitle("贈送失敗");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			Msg = "系統錯誤,請稍後再試!";
		}
		else if(StatusCode.equals("-6"))
		{
			builder.setTitle("贈送失敗");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			Msg = "商店未設定停車卷起始時間!";
		}
		else if(StatusCode.equals("-10"))
		{
			builder.setTitle("贈送失敗");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			Msg = "尚未開放臨時停車卷之停車卷贈送!";
		}
		else
		{
			builder.setTitle("贈送失敗");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			Msg = "商店停車卷不足,請聯絡e7.NET客服儲值!";
		}
		builder.setMessage(Msg);
		builder.setPositiveButton("確認", null).show();
	}
	
	public void onAdd(View v)
	{
		// An empty field, or a number too long for int, counts as 0.
		int OriDay;
		try { OriDay = Integer.parseInt(edit_TicketDay.getText().toString()); } catch (NumberFormatException e) { OriDay = 0; }
		// For example "5" becomes "6", and an empty field becomes "1".
		int NewDay = OriDay+1;
		edit_TicketDay.setText(String.valueOf(NewDay));
	}
	
	public void onMinus(View v)
	{
		int OriDay;
		try { OriDay = Integer.parseInt(edit_TicketDay.getText().toString()); } catch (NumberFormatException e) { OriDay = 0; }
		int NewDay = OriDay-1;
		// The count never drops below 1: "1" gives 0, so the toast shows and the field stays "1".
		// An empty field gives -1, so it stays empty.
		if(NewDay>0)
			edit_TicketDay.setText(String.valueOf(NewDay));
		else
			Toast.makeText(this.getApplicationContext(), "天數不可小於1天",Toast.LENGTH_LONG).show();
	}
	
	//返回鍵
	@Override
	public void onBackPressed() 
	{
		// Opens the main screen explicitly and finishes this one, instead of relying on the
		// default back navigation.
		Intent intent = new Intent();
		intent.setClass(this, ActMain.class);
		startActivity(intent);
		this.finish();
	}

	/**
	 * Handles every broadcast with the registered action and tells the two requests apart by the
	 * echoed page name.
	 */
	public class MessageReceiver extends BroadcastReceiver
    {
    	@Override
    	public void onReceive(Context context, Intent intent) 
    	{
    		try
            {
    			// Dismissed before anything else, so a network failure or parse error still clears
    			// the spinner.
    			LoadingDialog.dismiss();
    			
            	String ResponsePage = intent.getStringExtra("Request_Page");
            	String Message = intent.getStringExtra("Http_Result");
            	String ResultFlag = intent.getStringExtra("Http_Result_Code");
            	
            	// Any flag other than "PostOK" is treated as a connection problem and only shows a
            	// toast.
            	if(ResultFlag.equals("PostOK"))
            	{
            		System.out.println("Recv:"+ResponsePage+" - "+Message);
            		
            		if(ResponsePage.equals("ShopSendParkingTicket"))
            		{
            			// opt reads mean missing fields become empty strings or 0 instead of
            			// throwing.
            			JSONObject Object = new JSONObject(Message);
            			
            			String SessionMessage = Object.optString("SessionMessage");
            			String SessionFlag = Object.optString("SessionFlag");
            			String SessionMsg = Object.optString("SessionMsg");
            			String Flag = Object.optString("Flag");
            			String Msg = Object.optString("Message");
            			String StatusCode = Object.optString("StatusCode");
            			String UserInvisibleID = Object.optString("UserInvisibleID");
            			String AddExpireTime = Object.optString("AddExpireTime");
            			int SendTicketDay = Object.optInt("SendTicketDay");
            			String NewTempAccount = Object.optString("NewTempAccount");
            			int isTempAccount = Object.optInt("isTempAccount");
            			
            			// On a valid session, the result is shown and the records are reloaded, so
            			// the balance and list reflect the gift. Otherwise the shared
            			// session-timeout handling runs.
            			if(SessionMessage.equals("1"))
    					{
            				ShowTicketResult(StatusCode,UserInvisibleID,AddExpireTime,SendTicketDay,isTempAccount,NewTempAccount);
            				ParkingTicketPost();
    					}
    					else
    					{
    						Functions.SessionTimeOut(ActParkingTicket.this);
    					}
            			
            			System.out.println("SessionMessage:"+SessionMessage+";SessionFlag:"+SessionFlag+";SessionMsg:"+SessionMsg+
            		              ";Flag:"+Flag+";Msg:"+Msg+";StatusCode:"+StatusCode);
            		}
            		else if(ResponsePage.equals("ShopGetParkingTicketRecord"))
            		{
            			// Unlike the send branch, get reads throw when a key is missing. The catch
            			// below only logs, so the lists and screen keep their previous contents.
            			JSONObject Object = new JSONObject(Message);
            			
                        String SessionMessage = Object.getString("SessionMessage");
                        String SessionFlag = Object.getString("SessionFlag");
                        String SessionMsg = Object.getString("SessionMsg");
                        String Flag = Object.getString("Flag");
                        String Msg = Object.getString("Message");
                        int StatusCode = Object.getInt("StatusCode");

                        // The record branch trusts StatusCode alone; the session fields are only
                        // logged.
                        if(StatusCode==1)
                        {
                        	// Cleared only on success, so a failed reload leaves the old records
                        	// in place.
                        	ClearList();
                        	// TicketFromTime is only assigned here; until this reply arrives it
                        	// stays "-1", so onScanQR reports the expiry start as not set.
                        	ParkingTicketDay = Object.optInt("ParkingTicketDay");
                        	TicketFromTime = Object.optString("TicketFromTime");
                        	TicketSendTime = Object.optString("TicketSendTime");
                        	
                        	JSONArray JsonTicketArr = Object.optJSONArray("TicketRecordList");
                        	for (int i = 0; i < JsonTicketArr.length(); i++) 
                        	{
                        		JSONObject obj = JsonTicketArr.optJSONObject(i);
                        	    String LogPK = obj.optString("LogPK");
                        	    String Action = obj.optString("Action");
                        	    int DiffDay = obj.optInt("DiffDay");
                        	    int LeftDay = obj.optInt("LeftDay");
                        	    String UserInvisibleID = obj.optString("UserInvisibleID");
                        	    String ShopUserID = obj.optString("ShopUserID");
                        	    String Time = obj.optString("Time");
                        	    String OrderNum = obj.optString("OrderNum");
                        	    int isTempAccount = obj.optInt("isTempAccount");
								
                        	    LogPKList.add(LogPK);
                        	    ActionList.add(Action);
                        	    DiffDayList.add(DiffDay);
                        	    LeftDayList.add(LeftDay);
                        	    UserInvisibleIDList.add(UserInvisibleID);
                        	    ShopUserIDList.add(ShopUserID);
                        	    TimeList.add(Time);
                        	    OrderNumList.add(OrderNum);
                        	    isTempAccountList.add(isTempAccount);
                        	}
                        	
                        	JSONArray JsonLocationArr = Object.optJSONArray("TicketLocationList");
                        	for (int i = 0; i < JsonLocationArr.length(); i++) 
                        	{
                        		JSONObject obj = JsonLocationArr.optJSONObject(i);
                        	    String LocationName = obj.optString("LocationName");

                        	    LocationNameList.add(LocationName);
                        	}
                        	// Runs only after both arrays are copied, because SetList reads every
                        	// list and field at once.
                        	SetList();
                        }
                        else
                        {
                        	// Non-1 codes go to the error dialog, which has messages for -1 to -4.
                        	DialogGetListError(StatusCode);
                        }
                        
                        System.out.println("SessionMessage:"+SessionMessage+";SessionFlag:"+SessionFlag+";SessionMsg:"+SessionMsg+
                		              ";Flag:"+Flag+";Msg:"+Msg+";StatusCode:"+StatusCode);
            		}
            	}
            	else
            	{
            		Toast.makeText(ActParkingTicket.this.getApplicationContext(), "請檢查網路連線!",Toast.LENGTH_LONG).show();
            		System.out.println("Error:"+ResponsePage+" - "+ResultFlag);
            	}
            	
    		}
            catch(Exception e)
    		{
    			// Any exception in either branch is only printed; the user sees no message.
    			e.printStackTrace();
    		}
    	}
	}
	
	@Override
	protected void onDestroy()
	{
		// Unregistered before calling super, matching the single registration in onCreate.
		this.unregisterReceiver(this.receiver);
		super.onDestroy();
	} 
}
