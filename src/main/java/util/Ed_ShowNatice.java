/*
 * Fetches a list of notices and hands it to a NaticeThread, which cycles through them, writes each
 * one into the public title and wap fields and calls the callback. init must run first, because it
 * stores the Activity that showNatice needs for the connectivity check and for TelephoneUtils.
 * showNatice posts the channel id and version code and parses the body as an object holding a
 * result array. It returns true only when that array was read and the thread started.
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
import org.json.JSONArray;
import org.json.JSONObject;

public class Ed_ShowNatice {
	private static Activity mactivity;
	public static NaticeThread naticeThread;
    /**
     * Raw body of the last successful reply; no network or an exception clears it to empty, while
     * a non-200 reply leaves it as it was.
     */
    public static String result="";
    public static String title = "123";
    public static String wap = "123";
    private static int i=0;
    /**
     * Blocks the calling thread until the POST ends.
     */
    public static Boolean showNatice(final NaticeCallback callback) {
    	String URL="http://service.example:9448/act/notice.php";
    	Boolean bln = false;
    	HttpPost httpPost=new HttpPost(URL);
 
    	if(!isOnline(mactivity)){
    		  result="";
    		  bln =  false;
    	}else{
    		//post params
    		List<NameValuePair> params=new ArrayList<NameValuePair>();
    		String channelId=TelephoneUtils.getChannelID(mactivity, "channelId");
    		String version =TelephoneUtils.getVersionCode(mactivity);
    		params.add(new BasicNameValuePair("ChannelID", channelId));
    		params.add(new BasicNameValuePair("Version", version));
    		Log.e("pxh","channelId == "+channelId+"Version=="+version);
    		try {
    			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
    			//send post  request
    			HttpResponse httpResponse=new DefaultHttpClient().execute(httpPost);
    			if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
    				Log.e("pxh", "200=="+httpResponse.getStatusLine().getStatusCode());
    				result=EntityUtils.toString(httpResponse.getEntity(),HTTP.UTF_8);
    				Log.e("pxh", "result="+result);
    				JSONObject jo=new JSONObject(result);
    				// Throws if the key is missing or not an array, and the catch then turns that
    				// into false.
    				JSONArray ja=jo.getJSONArray("result");
    				
    				// the constructor starts the thread itself
    				naticeThread = new NaticeThread(ja,callback);
    				bln =  true;
    			} 
    		}catch (Exception e) {
    			result="";
    			bln =  false;
    		}
    }
    return bln;
 }
	
	private static boolean isOnline(Context context) {  
		  
        ConnectivityManager connMgr = (ConnectivityManager)   
                context.getSystemService(Context.CONNECTIVITY_SERVICE);  
          
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();  
          
        return (networkInfo != null && networkInfo.isConnected());  
	}
	
    /**
     * The Boolean from showNatice is dropped here.
     */
    public static void init(Activity s_Activity,NaticeCallback naticeCallback) {
    	mactivity=s_Activity;
	 	showNatice(naticeCallback);
	}
    
    public interface NaticeCallback{
    	public void openNatice();
    }
}
