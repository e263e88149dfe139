/*
 * Records a reference wall-clock time and the elapsed-realtime reading taken with it in the
 * default shared preferences, under "timestamp" and "elapsedTime", so that other code can estimate
 * the current time as the stored time plus the realtime elapsed since. currentDateTime does its
 * work on an AsyncTask. It first clears the pair when the device has restarted. Only when no pair
 * is stored does it read NtpTrustedTime and save the result. The time it read goes back in an
 * Intent, and onPostExecute shows any error text as a toast.
 */
package br.com.lanrenor.handover;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import br.com.lanrenor.handover.util.NtpTrustedTime;

import java.util.Date;

/**
 * Obtains the current time through NTP and stores it together with the elapsed realtime.
 */
public class NewCurrentTime {
	
	private String TAG = "NewCurrentTime"; 
	private Service context;
	private NtpTrustedTime myntp;
	/**
	 * Gets the NtpTrustedTime instance through getInstance, and every currentDateTime call reuses
	 * it.
	 */
	public NewCurrentTime(Service context) {
		this.context = context;
		myntp = NtpTrustedTime.getInstance(this.context);
	}
	
    
    public void currentDateTime() {
    	new AsyncTask<String, Void, Intent>() {

			@Override
			protected Intent doInBackground(String... params) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor edit = pref.edit();
				
				long timestamp = -1;
				timestamp = pref.getLong("timestamp", -1);
				long timestampElapsed = pref.getLong("elapsedTime",  -1);
				// elapsedRealtime counts from boot, so a reading below the stored one means the
				// device restarted after the pair was saved; for example, stored 900000 and now
				// 30000.
				long elapsedRealTime = SystemClock.elapsedRealtime();
				
				//Reiniciou o aparelho
				if(elapsedRealTime < timestampElapsed) {
					BufferStatusTracker.getInstance(context).restartBufferAfterOffMob(context);
					ORMDBHelper.getHelper(context.getApplicationContext()).truncateStatusDocumentos();
					edit.putLong("elapsedTime", -1);
					edit.putLong("timestamp", -1);
					
					edit.commit();
					edit.apply();
					timestamp = -1;
					timestampElapsed = -1;
				}
				
				// -200 is what goes into the result whenever no fresh time was read: when a pair
				// is already stored, or when the NTP read throws.
				long timeMillis = -200;
				
				if(timestamp < 0 && timestampElapsed < 0) {

					//Como o tempo é escasso, então primeiramente é pego o tempo da rede cached
		            if(!myntp.hasCache() && haveConnection()) {
		            	myntp.forceRefresh();
		            }
		            try {
		              	timeMillis = myntp.currentTimeMillis();
		            }catch(Exception e) {
		            	if(timestamp == -1 && timestampElapsed == -1) {
		            		
		    				// Writing -200 keeps both keys negative, so the next call tries the
		    				// NTP read again.
		    				edit.putLong("elapsedTime", -200);
		    				edit.putLong("timestamp", -200);
		    				
		    				edit.commit();
		    				edit.apply();
		            	}
		            	e.printStackTrace();
		            }
		            // Here both stored values are negative, so the result mostly depends on
		            // timeMillis; after a failed read from the -1 state, -1 <= -200 is false and
		            // nothing is stored.
		            if(timestamp <= timeMillis && timestampElapsed <= elapsedRealTime) {
		            	Log.d("invista", TAG+"> timestamp: "+new Date(timeMillis).toString());
		            	
		            	edit.putLong("elapsedTime", elapsedRealTime);
						edit.putLong("timestamp", timeMillis);
		            	
		            	edit.commit();
						edit.apply();
		            }
				}
				Bundle result = new Bundle();
				try {
					result.putLong("timestamp", timeMillis);
				}catch(Exception e) {
					result.putString("ERR_MSG", e.getMessage());
				}
				Intent intent = new Intent();
				intent.putExtras(result);
				return intent;
			}

			@Override
			protected void onPostExecute(Intent result) {
				if(result.hasExtra("ERR_MSG")) {
					Toast.makeText(context.getBaseContext(), result.getStringExtra("ERR_MSG"), Toast.LENGTH_SHORT).show();
				}
			}
    		
    	}.execute();
    }
    
    /**
     * Reports true if any entry from getAllNetworkInfo is connected; the loop checks every entry
     * and does not stop at the first match.
     */
    private boolean haveConnection () {
		boolean haveConnected = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo(); 
		
		for (NetworkInfo ni : netInfo){
			if (ni.isConnected()) {
				haveConnected = true;
			}
		}
		return haveConnected;
	}
    
}
