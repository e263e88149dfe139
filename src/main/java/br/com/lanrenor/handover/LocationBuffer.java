/*
 * Filters incoming location fixes into a size-capped sorted set, rejecting duplicates and fixes
 * less accurate than the limit, and estimates average speed across the fixes it keeps. A separate
 * capped set of ids allows each id one update until clearUpdateTree resets it. getAverageSpeed
 * only returns nonzero after canSend has accepted at least three fixes.
 */
package br.com.lanrenor.handover;

import android.util.Log;

import java.util.Arrays;
import java.util.TreeSet;

public class LocationBuffer {

    /**
     * Result codes returned by canSend.
     */
    public static final int ACCEPT = 0;
    public static final int WRONG_ACCURACY = 1;
    public static final int CONTAINS_LOCATION = 2;
    double accuracyLimite;
    double maxSpeed;
    TreeSet<BufferLocation> set;
    TreeSet<Integer> updateTree;
    int maxSize;
    public LocationBuffer(int _maxSize, double _accuracyLimite,double _maxSpeed){
        maxSize = _maxSize;
        accuracyLimite = _accuracyLimite;
        maxSpeed = _maxSpeed;
        set = new TreeSet<BufferLocation>();
        updateTree = new TreeSet<Integer>();
    }

    /**
     * Returns true the first time an id is seen and records it. With more than 500 ids stored, the
     * largest is dropped, so that id passes again.
     */
    public boolean canUpdate(int id){
        if(updateTree.isEmpty() || !updateTree.contains(id)) {
            updateTree.add(id);
            if(updateTree.size()>500){
                updateTree.remove(updateTree.last());
            }
            return true;
        }
        else {
            return false;
        }
    }

    public void clearUpdateTree(){
        this.updateTree.clear();
    }

    /**
     * Duplicates are checked before accuracy. An accepted fix may push out the greatest element by
     * BufferLocation's ordering once size exceeds maxSize.
     */
    public int canSend(BufferLocation location){
        Log.d("All Accuracy",Double.toString(location.accuracy));
        if(!set.isEmpty()) {
            if(set.contains(location)){
                return CONTAINS_LOCATION;
            }

            if (set.first().timestamp != 0) {
                Log.d("Distancia Last",Double.toString((set.first().distanceTo(location))));
            }
        }

        if(location.accuracy>accuracyLimite){
            return WRONG_ACCURACY;
        }

        set.add(location);
        if(set.size()>maxSize){
            set.remove(set.last());
        }
        Log.d("OnBuffer",location.latitude+" "+location.longitude+" "+location.accuracy+" "+location.timestamp);
        return ACCEPT;
    }
    public double getAverageSpeed(){
        if(set.size()>2){
            BufferLocation[] allLocation = new BufferLocation[set.size()];
            set.toArray(allLocation);
            Arrays.sort(allLocation);

            double speedSum = 0;
            for(int i = 1;i<allLocation.length;i++){
                // Each pair gives distance over elapsed seconds, e.g. 10 over 2000 ms is 5 per
                // second. Equal timestamps divide by zero, giving Infinity or NaN.
                speedSum+=(allLocation[i].distanceTo(allLocation[i-1])/(Math.abs(allLocation[i-1].timestamp-allLocation[i].timestamp)/1000.0));
            }
            // The sum is averaged over the size minus one intervals.
            return speedSum/(set.size()-1);
        }
        return 0;
    }

}
