/*
 * Receives activity-recognition results on the IntentService worker thread. It stores the most
 * probable activity type in the default shared preferences, plus an intervalHand value from
 * integer resources for the in-vehicle, still or on-foot types. Each result then triggers a
 * database sync, the notification singleton and the automatic logout check, using helpers built
 * once in onCreate.
 */
package br.com.lanrenor.handover;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

public class ServiceActivityNews extends IntentService{

	private static final String TAG = "ServiceActivityNewsTAG";
	private SynchronizeDatabase synchronizeDatabase;
	private NewCurrentTime newCurrentTime;

	public ServiceActivityNews(String name) {
		super(name);
	}

	/**
	 * The no-argument constructor is the one the system uses when it creates the service.
	 */
	public ServiceActivityNews() {
		super("HandoverActivity");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, ">>>onCreate()");
		synchronizeDatabase = new SynchronizeDatabase(this);
		newCurrentTime = new NewCurrentTime(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, startId, startId);
		Log.i(TAG, "Received start id " + startId + ": " + intent);
		// START_STICKY asks the system to restart the service after it is killed.
		return START_STICKY;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Check whether the Intent contains activity recognition data
		if (ActivityRecognitionResult.hasResult(intent)) {
			// Get the recognition result
			ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
			DetectedActivity mostProbableActivity = result.getMostProbableActivity();
			int activityType = mostProbableActivity.getType();
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// The type is stored for every result; other types leave intervalHand at its previous
			// value.
			editor.putInt("DetectedActivity", activityType);
			newCurrentTime.currentDateTime();

			if(activityType == DetectedActivity.IN_VEHICLE || activityType == DetectedActivity.STILL 
					|| activityType == DetectedActivity.ON_FOOT){		
				switch (activityType) {
				case DetectedActivity.IN_VEHICLE:
					editor.putInt("intervalHand", getResources().getInteger(R.integer.intervalInVehicle));
					break;
				case DetectedActivity.STILL:
					editor.putInt("intervalHand", getResources().getInteger(R.integer.intervalStill));
					break;
				case DetectedActivity.ON_FOOT:
					editor.putInt("intervalHand", getResources().getInteger(R.integer.intervalOnFoot));
					break;
				}
			}

			// Both commit and apply write the edits; commit blocks the worker thread until the
			// write is done.
			editor.commit();
			editor.apply();
			// These run only when the intent carried a recognition result.
			synchronizeDatabase.syncAllDataBase();
			Notificacoes.getInstance(getApplicationContext());

            ChecagemLogoutAutomatico.getInstance(getApplicationContext()).loadPessoa();

			Log.d(TAG, "" + activityType);
		}
	}

}
