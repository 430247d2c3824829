/*
 * Runs one form POST per request intent on the IntentService worker thread and reports the outcome
 * by broadcast. It first checks for an active network, then pings a fixed page with 10-second
 * timeouts, and only then posts the parallel PostKey/PostData lists as UTF-8 form fields to the
 * requested page. Every path sets a result flag, one of NetworkProblem, PingPageFailed, PostOK,
 * StatusCode<>200 or HttpException, and ends by broadcasting that flag, the requested page name
 * and the response body. The body is non-empty only for PostOK.
 */
package com.ie7.e7netshop;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HTTPIntentService extends IntentService {
	
	public HTTPIntentService() {
		super("HTTPIntentService");
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		System.out.println("---Start HTTPIntentService---");
		String responseURL = "https://app.shop.example/s/";
		String ResultFlag = "";
		String responseStr = "";
		boolean NetworkStatus = CheckNetworkState();
		
		// The intent must carry extras with a "Page" entry; PostKey and PostData are optional but
		// come as a pair.
		Bundle data = intent.getExtras();
		
		//get post data from intent
		String Page = data.getString("Page");
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		if((data.getStringArrayList("PostKey")) != null){
			PostKey = data.getStringArrayList("PostKey");
			PostData = data.getStringArrayList("PostData");
		}
		
		if(NetworkStatus){
			String PingPage = "https://app.shop.example/s/PingPage.php";
			boolean PingStatus = CheckIfURLExists(PingPage,10);
			System.out.println("PingStatus:" + PingStatus);
			
			if(PingStatus){
				HttpResponse response;
				// For example, Page "Login" posts to the base URL followed by "Login.php".
				String url = responseURL + Page + ".php";
				System.out.println("Post url:" + url);
				//---------Connect to internet
				HttpPost request = new HttpPost(url);
				DefaultHttpClient client = new DefaultHttpClient();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// PostData must hold a value at every index of PostKey, since entries are paired
				// by position.
				for(int i=0;i<PostKey.size();i++){
					System.out.println("Post:" + PostKey.get(i) + " - " + PostData.get(i));
					params.add(new BasicNameValuePair(PostKey.get(i), PostData.get(i)));
				}
				try {
					request.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
					response = client.execute(request);
					//handle response...
					System.out.println("HTTP Code:" + response.getStatusLine().getStatusCode());
					
					if(response.getStatusLine().getStatusCode() == 200){
						ResultFlag = "PostOK";
						responseStr = EntityUtils.toString(response.getEntity());
						System.out.println(responseStr);
					}else{
						ResultFlag = "StatusCode<>200";
						System.out.println("Error statuscode:" + response.getStatusLine().getStatusCode());
					}
				} catch (Exception e) {
					ResultFlag = "HttpException";
					System.out.println("HTTP exception!");
					e.printStackTrace();
				} finally {
					// Runs on success and on failure so the client's connections are always
					// released.
					client.getConnectionManager().shutdown();
				}
			}else{
				ResultFlag = "PingPageFailed";
				System.out.println("Ping failed");
			}
        }else{
          //network not OK
          ResultFlag = "NetworkProblem";
        }
		//send broadcast
		final Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction("com.e7net.action.RECEIVE_MESSAGE");
	    // Restricting the broadcast to this package keeps the result inside the app; receivers
	    // match on the action and the Request_Page extra.
	    broadcastIntent.setPackage(getPackageName());
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra("Request_Page", Page);
	    broadcastIntent.putExtra("Http_Result_Code", ResultFlag);
	    broadcastIntent.putExtra("Http_Result", responseStr);
	    sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Converts the seconds value to milliseconds for both the connect and read timeouts; any
	 * response other than 200, or any exception, yields false.
	 */
	private boolean CheckIfURLExists(String host,int seconds) {
    	boolean result = false;
    	try 
        {
        	HttpURLConnection httpUrlConn = (HttpURLConnection) new URL(host).openConnection();
        	httpUrlConn.setConnectTimeout(seconds*1000);
        	httpUrlConn.setReadTimeout(seconds*1000);
        	if(httpUrlConn.getResponseCode() == 200)
        	{
        	    result = true;
        	}            
        	httpUrlConn.disconnect();
    	}catch (Exception e) 
        {
    	    result = false;
        }
        return result;
    }
	
	/**
	 * A null active network is treated the same as an unavailable one.
	 */
	private boolean CheckNetworkState(){
	    boolean flag = false;
	    ConnectivityManager cwjManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo info = cwjManager.getActiveNetworkInfo();
	    if (info != null) {                 
	         if (info.isAvailable()) {
	        	 System.out.println("Network OK");
	             flag = true;
	         }else{
	        	 System.out.println("Not Available");
	         }
	    }else{
	        System.out.println("Network not connected");
	    }
	    return flag;
	}   
}
