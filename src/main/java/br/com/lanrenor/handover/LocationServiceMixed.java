package br.com.lanrenor.handover;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import br.com.lanrenor.handover.bean.Point;
import br.com.lanrenor.handover.bean.StatusTracker;
import br.com.lanrenor.handover.util.Intervals;

import com.google.gson.Gson;

/**
 * Tracks the device with the GPS and network providers together. Each fix that LocationBuffer
 * accepts becomes the last position ("previousLatitude"/"previousLongitude") and, once a trusted
 * time is stored, a StatusTracker that is kept in the buffer and saved as the last status
 * ("statusTracker", "previousTimestamp") that the screens and the sync read.
 */
public class LocationServiceMixed extends Service implements LocationListener {

    private static final String TAG = "LocationServiceMixed";
    private LocationManager locationManager;
    private LocationBuffer locationBuffer;
    private SynchronizeDatabase synchronizeDatabase;

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // LocationBuffer keeps the third value but does not read it.
        locationBuffer = new LocationBuffer(10, Intervals.accuracyLimite, 0);
        synchronizeDatabase = new SynchronizeDatabase(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start (the alarm's tick) asks again with the interval of the detected activity;
        // asking again with the same listener replaces the previous request.
        int interval = PreferenceManager.getDefaultSharedPreferences(this).getInt("intervalHand", Intervals.intervalInVehicle);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.getAllProviders().contains(provider)) {
                locationManager.requestLocationUpdates(provider, interval, 0, this);
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        BufferLocation bufferLocation = new BufferLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getTime());
        bufferLocation.speed = location.getSpeed();
        if (locationBuffer.canSend(bufferLocation) != LocationBuffer.ACCEPT) {
            return;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putFloat("previousLatitude", (float) location.getLatitude());
        editor.putFloat("previousLongitude", (float) location.getLongitude());
        // The status comes stamped with the trusted time, with the activity, battery and network
        // state; without a trusted time there is none, as for the empty status.
        StatusTracker status = synchronizeDatabase.generateEmptyStatus();
        if (status != null) {
            Point point = new Point();
            point.setLatitude(location.getLatitude());
            point.setLongitude(location.getLongitude());
            status.setPoint(point);
            status.setSpeed(location.getSpeed());
            status.setAccuracy(location.getAccuracy());
            status.setAltitude(location.getAltitude());
            status.setDirection(location.getBearing());
            BufferStatusTracker.getInstance(this).addStatusTracker(status, this);
            editor.putString("statusTracker", new Gson().toJson(status));
            editor.putLong("previousTimestamp", status.getTimestamp());
            Log.d(TAG, "status " + status.getTimestamp());
        }
        editor.commit();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
