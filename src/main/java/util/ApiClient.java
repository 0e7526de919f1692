/*
 * Static helpers on Apache HttpClient that fetch text, read and discard a download, post a form,
 * read a content length or decode a bitmap. Every request method builds a fresh client from
 * getHttpClient and a request from getHttpGet or getHttpPost, then makes up to RETRY_TIME attempts
 * with a one-second pause between them. Each attempt's finally block aborts the request and shuts
 * down that client's connection manager, so no connection outlives an attempt. A non-200 status is
 * thrown as an AppException built from the status code.
 */
package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class ApiClient{
	
    /**
     * Cached once by getUserAgent and reused for every request built afterwards.
     */
    private static String appUserAgent; 
	
	/**
	 * Connection and read timeouts in milliseconds, ten seconds each, applied in getHttpClient.
	 */
	private static final int TIMEOUT_CONNECTION = 10000;
	private static final int TIMEOUT_SOCKET = 10000;
	/**
	 * Total attempts, not extra retries: with 2, each request method tries at most twice and
	 * sleeps one second after the first failure.
	 */
	private static final int RETRY_TIME = 2;
	
	/**
	 * Builds the agent as android_<model>/<release>/Android, so a device whose model is X1 on
	 * release 13 gives android_X1/13/Android.
	 */
	public static String getUserAgent() {
		if(appUserAgent == null || appUserAgent == ""){
			StringBuilder ua = new StringBuilder("android");
			ua.append("_"+android.os.Build.MODEL);
			
			 ua.append("/"+android.os.Build.VERSION.RELEASE);
			
			 ua.append("/"+"Android");
			
			appUserAgent = ua.toString();
		}
		return appUserAgent;
	}
	
	/**
	 * Creates a new client on every call, so no connections or cookies carry over between
	 * requests; 8192 is the socket buffer size in bytes.
	 */
	public static DefaultHttpClient getHttpClient() {
		HttpParams httpParams = new BasicHttpParams();
		 
		HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_CONNECTION);
		 
		HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_SOCKET);
		 
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
		 
		HttpClientParams.setRedirecting(httpParams, true);
		 
		HttpProtocolParams.setUserAgent(httpParams, getUserAgent());
		 
		HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
		 
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
		 
		httpClient.getParams().setParameter("http.protocol.content-charset", "UTF-8");  

		httpClient.getParams().setParameter("http.protocol.cookie-policy",
				 		CookiePolicy.BROWSER_COMPATIBILITY);
		return httpClient;
	}
	
	/**
	 * The URL is parsed only to fill the Host header and to throw MalformedURLException before any
	 * request is made. When the URL names no port, getPort returns -1 and the scheme's default is
	 * used, so an http URL for host h gives Host h:80.
	 */
	public static HttpGet getHttpGet(String url,String userAgent) throws MalformedURLException {
		URL urlTmp = new URL(url);
		HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader("Host", urlTmp.getHost() +":"+ (urlTmp.getPort()==-1 ? urlTmp.getDefaultPort():urlTmp.getPort()));
		httpGet.addHeader("Connection", "Keep-Alive");

		httpGet.addHeader("User-Agent", userAgent);
		httpGet.getParams().setParameter("http.protocol.cookie-policy", CookiePolicy.BROWSER_COMPATIBILITY);
		
		return httpGet;
	}
	
	/**
	 * Mirrors getHttpGet for POST; the caller attaches the body.
	 */
	public static HttpPost getHttpPost(String url,String userAgent) throws MalformedURLException{
		URL urlTmp = new URL(url);
		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("Host", urlTmp.getHost() +":"+ (urlTmp.getPort()==-1 ? urlTmp.getDefaultPort():urlTmp.getPort()));
		httpPost.addHeader("Connection", "Keep-Alive");

		httpPost.addHeader("User-Agent", userAgent);
		httpPost.getParams().setParameter("http.protocol.cookie-policy", CookiePolicy.BROWSER_COMPATIBILITY);

		return httpPost;
	}
	/**
	 * Appends each pair with a leading &, keys as given and values through Uri.encode, then
	 * collapses ?& into ?. Base /list with page=2 gives /list?&page=2 and then /list?page=2; base
	 * /list?a=1 gives /list?a=1&page=2. A null map returns the URL unchanged, an empty map adds a
	 * trailing ?, and a null value is sent as the text null.
	 */
	private static String _MakeURL(String p_url, Map<String, Object> params) {
		if (params != null) {
			StringBuilder url = new StringBuilder(p_url);
			if (url.indexOf("?") < 0)
				url.append('?');
			
			for (String name : params.keySet()) {
				url.append('&');
				url.append(name);
				url.append('=');
				url.append(Uri.encode(String.valueOf(params.get(name))));
			}

			return url.toString().replace("?&", "?");
		}

		return p_url;
	}

	public static String http_get(String url,Map<String, Object> params) throws AppException{
		String ua = getUserAgent();
		DefaultHttpClient httpClient = null;
		HttpGet httpGet = null;

		// Attempt counter: a failure when time equals RETRY_TIME - 1 throws, while an earlier
		// failure sleeps and increments it.
		int time = 0;
        String tempurl = _MakeURL(url, params);
		
		do{
			try { 
				httpClient = getHttpClient();
				httpGet = getHttpGet(tempurl,ua);

				HttpResponse response = httpClient.execute(httpGet);
				int statusCode = response.getStatusLine().getStatusCode();
				// Thrown inside the try, so a non-200 reply goes through the catch branches below
				// and is retried like any other failure.
				if(statusCode != HttpStatus.SC_OK){
					throw AppException.http(statusCode);
				}
				
				return EntityUtils.toString(response.getEntity());
				
			} catch (IOException e) {
				if(time >= RETRY_TIME - 1) {
					e.printStackTrace();
					throw AppException.network(e);
				}
				try {
					// An interrupt during the pause is swallowed and the retry still goes ahead.
					Thread.sleep(1000);
				} catch (InterruptedException e1) {					
				}
				time++;
			}catch (Exception e) {
				if(time >= RETRY_TIME - 1) {
					e.printStackTrace();
					throw AppException.http(e);
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
				}
				time++;
			}finally{
				// Runs after every return and throw, so each attempt's client is shut down and the
				// next attempt builds a new one.
				if(httpGet != null) httpGet.abort();
				httpClient.getConnectionManager().shutdown();
			}
		}while(time < RETRY_TIME);
		
		return null;
	}
	
	/**
	 * Reads the body into a 2048-byte scratch buffer that is thrown away, counting bytes; nothing
	 * is stored or returned.
	 */
	public static void http_get_download(Context context,String url,int downSize, Map<String, Object> params) throws AppException{
		String ua = getUserAgent();
		DefaultHttpClient httpClient = null;
		HttpGet httpGet = null;

		int time = 0;
        String tempurl = _MakeURL(url, params);
		
		do{
			try {
				httpClient = getHttpClient();
				httpGet = getHttpGet(tempurl,ua);
				
				HttpResponse response = httpClient.execute(httpGet);
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode != HttpStatus.SC_OK){
					throw AppException.http(statusCode);
				}
				
				HttpEntity entity = response.getEntity(); 
				InputStream inputStream = entity.getContent();
				int countSize = 0;
				if (inputStream != null) {
					byte[] tmp = new byte[2048];
					int l;
					
					// read until the end or until more than downSize bytes arrived
					while((l=inputStream.read(tmp)) != -1)
					{
						countSize += l;
						// A downSize of zero or less reads to the end. With 3000 and full reads,
						// the loop stops after the second read at 4096, so the count can overshoot
						// by up to one buffer.
						if(downSize > 0 && countSize >  downSize){
							break;
						}
					}
				}
				return;
				
			} catch (IOException e) {
				if(time >= RETRY_TIME - 1) {
					e.printStackTrace();
					throw AppException.network(e);
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {					
				}
				time++;
			}catch (Exception e) {
				if(time >= RETRY_TIME - 1) {
					e.printStackTrace();
					throw AppException.http(e);
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
				}
				time++;
			}finally{
				if(httpGet != null) httpGet.abort();
				httpClient.getConnectionManager().shutdown();
			}
		}while(time < RETRY_TIME);
		
		return;
	}
	
	public static String http_post(String url, Map<String, Object> params, Map<String,File> files) throws AppException{
		String ua = getUserAgent();
		DefaultHttpClient httpClient = null;
		HttpPost httpPost = null;

		// Pairs are built once, outside the loop, and reused on every attempt; values pass through
		// String.valueOf.
		List<BasicNameValuePair> param = new LinkedList<BasicNameValuePair>();
		if(params != null){
			for(String key : params.keySet()){
				try {
					param.add(new BasicNameValuePair(key, String.valueOf(params.get(key))));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		int time = 0;
		
		do{
			try {
				httpClient = getHttpClient();
				httpPost = getHttpPost(url,ua);
				
				// A fresh entity is set on each attempt because the HttpPost is rebuilt every
				// time.
				httpPost.setEntity(new UrlEncodedFormEntity(param,HTTP.UTF_8));	
				
				HttpResponse response = httpClient.execute(httpPost);
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode != HttpStatus.SC_OK){
					throw AppException.http(statusCode);
				}
				return EntityUtils.toString(response.getEntity());
				
			} catch (IOException e) {
				if(time >= RETRY_TIME - 1) {
					e.printStackTrace();
					throw AppException.network(e);
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {					
				}
				time++;
			}catch (Exception e) {
				if(time >= RETRY_TIME - 1) {
					e.printStackTrace();
					throw AppException.http(e);
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
				}
				time++;
			}finally{
				if(httpPost != null) httpPost.abort();
				httpClient.getConnectionManager().shutdown();
			}
		}while(time < RETRY_TIME);
		
		return null;
	}
	
	/**
	 * Returns the length the server reports through getContentLength without reading the body,
	 * which is negative when the length is unknown.
	 */
	public static long getNetFileSize(String url) throws AppException{
		HttpClient httpClient = null;
		HttpGet httpGet = null;
		
		int time = 0;
		do{
			try {
				httpClient = getHttpClient();
				// Passes null as the user agent, as getNetBitmap does, unlike the text helpers.
				httpGet = getHttpGet(url, null);

				HttpResponse response = httpClient.execute(httpGet);
				HttpEntity entity = response.getEntity(); 
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode != HttpStatus.SC_OK){
					throw AppException.http(statusCode);
				}
				return entity.getContentLength();
				
			} catch (IOException e) {
				if(time >= RETRY_TIME - 1) {
					e.printStackTrace();
					throw AppException.network(e);
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {					
				}
				time++;
			}catch (Exception e) {
				if(time >= RETRY_TIME - 1) {
					e.printStackTrace();
					throw AppException.http(e);
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
				}
				time++;
			}finally{
				if(httpGet != null) httpGet.abort();
				httpClient.getConnectionManager().shutdown();
			}
		}while(time < RETRY_TIME);
		
		return 0;
	}

	public static Bitmap getNetBitmap(String url) throws AppException{
		HttpClient httpClient = null;
		HttpGet httpGet = null;
		Bitmap bitmap = null;

		int time = 0;
		do{
			try {
				httpClient = getHttpClient();
				httpGet = getHttpGet(url, null);
				
				HttpResponse response = httpClient.execute(httpGet);
				HttpEntity entity = response.getEntity(); 
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode != HttpStatus.SC_OK){
					throw AppException.http(statusCode);
				}
				InputStream inStream = entity.getContent(); 
				// decodeStream returns null for data it cannot decode, and that null is returned
				// without a retry.
				bitmap = BitmapFactory.decodeStream(inStream); 
				inStream.close();
				return bitmap;
				
			} catch (IOException e) {
				if(time >= RETRY_TIME - 1) {
					e.printStackTrace();
					throw AppException.network(e);
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {					
				}
				time++;
			}catch (Exception e) {
				if(time >= RETRY_TIME - 1) {
					e.printStackTrace();
					throw AppException.http(e);
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
				}
				time++;
			}finally{
				if(httpGet != null) httpGet.abort();
				httpClient.getConnectionManager().shutdown();
			}
		}while(time < RETRY_TIME);
		
		return bitmap;
	}
}
