/*
 * Keeps an in-memory, timestamp-ordered cache of StatusTracker records that mirrors the local
 * ORMLite table, as one shared instance. getInstance creates the instance once and fills it from
 * the database. addStatusTracker writes each new record to both stores and trims the oldest half
 * when the cache reaches its cap. The removal methods differ in scope: some touch only the map,
 * deleteStatusTracker only the database, and clearAllBuffer both.
 */
package br.com.lanrenor.handover;

import android.app.Service;
import android.util.Log;

import br.com.lanrenor.handover.bean.StatusTracker;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

public class BufferStatusTracker {

    private static BufferStatusTracker instance = null;
    /**
     * Cap on cached entries; once reached, the next add evicts maxSize / 2 entries.
     */
    private int maxSize = 1000;
    private TreeMap<Long, StatusTracker> mapSt;

    private BufferStatusTracker() {
        mapSt = new TreeMap<>();
    }

    /**
     * The database restore runs only on the first call; contexts passed in later calls are
     * ignored.
     */
    public static BufferStatusTracker getInstance(Service context) {
        if (instance == null) {
            instance = new BufferStatusTracker();
            instance.restartBufferAfterOffMob(context);
        }
        return instance;
    }

    public void forceRestartBuffer() {
        mapSt = new TreeMap<>();
    }

    public void addStatusTracker(StatusTracker status, Service context) {
        if (!mapSt.containsKey(status.getTimestamp())) {
            RuntimeExceptionDao<StatusTracker, Integer> statusTrackerDao = ORMDBHelper.getHelper(context.getApplicationContext()).getStatusTrackerDao();
            // Example with maxSize 1000: the full map loses its 500 smallest timestamps, then the
            // new record makes 501. Eviction deletes the rows too, so memory and table stay in
            // step.
            if (mapSt.size() == maxSize) {
                // Buffer full: drop the oldest half from memory and from the database
                for (int i = 0; i < maxSize / 2; i++) {
                    statusTrackerDao.delete(mapSt.get(mapSt.firstKey()));
                    mapSt.remove(mapSt.firstKey());
                }
            }
            statusTrackerDao.createIfNotExists(status);
            mapSt.put(status.getTimestamp(), status);
        } else {
            Log.d("BufferStatusTracker", "Duplication of Status: " + status.getTimestamp());
        }
    }

    public void restartBufferAfterOffMob(Service context) {
        RuntimeExceptionDao<StatusTracker, Integer> statusTrackerDao = ORMDBHelper.getHelper(context.getApplicationContext()).getStatusTrackerDao();
        clearBuffer();
        if (statusTrackerDao.countOf() > 0) {
            List<StatusTracker> listStatus = statusTrackerDao.queryForAll();
            for (StatusTracker st : listStatus) {
                mapSt.put(st.getTimestamp(), st);
            }
        }
    }

    /**
     * Drops only the matching timestamps from the map; the database rows stay, and the context is
     * unused.
     */
    public void remStatusTracker(Collection<StatusTracker> liststatus, Service context) {
        for (StatusTracker status : liststatus) {
            mapSt.remove(status.getTimestamp());
        }
    }

    public void clearBuffer() {
        mapSt.clear();
    }

    public void clearAllBuffer(Service context) {
        ORMDBHelper.getHelper(context.getApplicationContext()).truncateStatusTracker();
        clearBuffer();
    }
    
    public int getSize() {
        return mapSt.size();
    }
    
    public void deleteStatusTracker(StatusTracker st, Service context) {
        RuntimeExceptionDao<StatusTracker, Integer> statusTrackerDao = ORMDBHelper.getHelper(context.getApplicationContext()).getStatusTrackerDao();
        statusTrackerDao.delete(st);
        Log.d("DEBUG Envio de Status", "Deletada ID: " + st.getTimestamp());
    }

    /**
     * Returns the live map, so changes made by the caller alter the buffer itself.
     */
    public TreeMap<Long, StatusTracker> getSetBuffer() {
        return this.mapSt;
    }
}
