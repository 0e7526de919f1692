/*
 * Asks a server on a background thread whether to show an activity button, and if the body is
 * exactly 1 it calls the callback on the UI thread after a one-second pause. init starts the
 * thread, and showHuoDong checks connectivity through isOnline before it posts the channel id. A
 * non-200 status, no network or an exception all count as no, and AppActivity.isshowActiveUI is
 * then set to 0 from the background thread.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.cocos2dx.lua.AppActivity;

public class Ed_ShowActive {
	public static void init(final Activity activity,final ActCallback callBack){

			new Thread(new Runnable() {
				@Override
				public void run() {			
						// showHuoDong blocks on the network, which is why it runs on this worker
						// thread.
						if(showHuoDong(activity)){
							try {
								Thread.sleep(1000);
								 // Only the callback is posted to the UI thread, where Android
								 // allows view changes; the pause above stays on the worker.
								 activity.runOnUiThread( new Runnable() {
										
										@Override
										public void run(){
											Log.e("pxh", "show Active Button");
					 						callBack.openActivity();
					 						}
					 				});
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}else{
							AppActivity.isshowActiveUI=0;
						}
				}
		}).start();
	}
		
	public static boolean showHuoDong(final Activity context){
		boolean isshow = false;
		String URL="http://service.example:9448/Exchange/randNumco.php";
		HttpPost httpPost=new HttpPost(URL);
		 // Starts as 0 and is replaced only by a 200 body, so a failed request never compares
		 // equal to 1.
		 String result="0";
		if(isOnline(context)){
		      //post params
				List<NameValuePair> params=new ArrayList<NameValuePair>();
			     String channelId=TelephoneUtils.getChannelID(context, "channelId");
			     params.add(new BasicNameValuePair("ChannelID", channelId));
				try {
					httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
					//send post  request
					HttpResponse httpResponse=new DefaultHttpClient().execute(httpPost);
					if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
						result=EntityUtils.toString(httpResponse.getEntity());
					}
					Log.e("pxh","result == "+result);
					if("1".equals(result)){
						isshow = true;
					}
				} catch (Exception e) {}
			}
		return isshow;
	}
	
	private static boolean isOnline(Context context) {  
		  
        ConnectivityManager connMgr = (ConnectivityManager)   
                context.getSystemService(Context.CONNECTIVITY_SERVICE);  
          
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();  
          
        // True only when an active network exists and reports connected.
        return (networkInfo != null && networkInfo.isConnected());  
	}
	
	public interface ActCallback{
		public void openActivity();
	}
}
