/*
 * A thread whose only work is to start a Timer that fires at once and then every 15 seconds,
 * copying the next notice's title and url into Ed_ShowNatice and calling the callback. The index
 * wraps after the last element, so three notices show 0, 1, 2, 0 and so on. The callback runs on
 * the Timer's own thread, and halt cancels it.
 */
package util;

import android.os.Handler;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NaticeThread extends Thread {
  private boolean running = false;
  public Handler mHandler;
  private int i=0;
  private NaticeThread nextThread;
  private JSONArray ja;
  private JSONObject jo;
  private Ed_ShowNatice.NaticeCallback mcallback;
  private volatile Timer timer;
  /**
   * Starts itself at the end of construction, so both fields are set before run can read them.
   */
  public NaticeThread(JSONArray ja,Ed_ShowNatice.NaticeCallback callback) {
    this.ja=ja;
    this.mcallback=callback;
    start();
  }
  public NaticeThread(JSONObject jo) {
	  this.jo=jo;
  }
  @Override
  public void start() {
    running = true;
    super.start();
  }

  public void halt() {
    running = false;
    if (timer != null) timer.cancel();
  }

  @Override
  public void run() {
	  // run returns right after scheduling, because the Timer keeps its own thread.
	  timer = new Timer();   
      // every 15 seconds show the next notice, wrapping around at the end
      timer.schedule(new TimerTask() {  
          public void run() {  
        	  try {
        		 
        		  // With an empty array, i stays 0 and equal to the length on every tick, so
        		  // nothing is shown.
        		  if (i == ja.length()) {
        			  i=0;
				}
        		  if (i != ja.length()) {
        			  JSONObject jo=ja.getJSONObject(i++);
        			  Ed_ShowNatice.title=jo.getString("title");
            		  Ed_ShowNatice.wap=jo.getString("url");
            		  Log.e("pxh", "title="+Ed_ShowNatice.title+"wap"+Ed_ShowNatice.wap);
            		  mcallback.openNatice();
				}
        		  
        		 
			} catch (JSONException e) {
				e.printStackTrace();
				System.err.print("Thread Interrupted");
			}
        	   
        	
          }  
      }, 0, 1000*15);  
    
  }
	public void getNext() {

	}
  public void setNext(NaticeThread naticeThread) {
	  this.nextThread = naticeThread;
  }  
}
