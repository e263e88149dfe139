/*
 * Location sample with coordinates, accuracy, time in milliseconds and speed, made to be sorted,
 * deduplicated and measured. compareTo treats samples less than a second apart as equal and
 * otherwise orders them by accuracy, then latitude, longitude and speed. equals matches the same
 * fields within the same one-second window. distanceTo hands the coordinates to Android's Location
 * to get the distance in meters.
 */
package br.com.lanrenor.handover;

import android.location.Location;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

class BufferLocation implements Comparable<BufferLocation>,  Cloneable {

    public double latitude;
    public double longitude;
    public double accuracy;
	public long timestamp;
	public double speed;

    BufferLocation(double _latitude, double _longitude, double _accuracy, long _timestamp) {
        latitude = _latitude;
        longitude = _longitude;
        accuracy = _accuracy;
		timestamp = _timestamp;
		// Speed starts at 0 and is set later through the public field.
		speed = 0;
    }

	@Override
	public int compareTo(BufferLocation another) {

		// Samples within 1000 ms of each other compare as equal, whatever their positions.
		if (Math.abs((double) (this.timestamp - another.timestamp)) <= 1000.0) {
			return 0;
		} else if ((this.accuracy - another.accuracy) != 0) {
			// The larger accuracy value sorts first; only the sign of each comparison counts.
			// For example, 10 against 5 gives -1.
			return Double.compare(another.accuracy, this.accuracy);
		} else if ((this.latitude - another.latitude) != 0) {
			return Double.compare(this.latitude, another.latitude);
		} else if ((this.longitude - another.longitude) != 0) {
			return Double.compare(this.longitude, another.longitude);
		} else {
			return Double.compare(this.speed, another.speed);
		}
	}

	@Override
	public int hashCode() {
		// The timestamp is left out of the hash, and all four other fields are included.
		return new HashCodeBuilder(17, 31).
						append(latitude).
						append(longitude).
						append(accuracy).
						append(speed).
						toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BufferLocation))
			return false;
		if (obj == this)
			return true;

		BufferLocation rhs = (BufferLocation) obj;
		boolean sameFields = new EqualsBuilder().
						append(latitude, rhs.latitude).
						append(longitude, rhs.longitude).
						append(accuracy, rhs.accuracy).
						append(speed, rhs.speed).
						isEquals();

		// Readings with the same fields taken within one second of each other count as the same
		// location; equal readings then also have equal hash codes.
		return sameFields && Math.abs((double) (this.timestamp - rhs.timestamp)) <= 1000.0;
	}

    double distanceTo(BufferLocation another) {

        // The empty provider name is needed only to build the Location; only latitude and
        // longitude take part in the distance.
        Location a = new Location("");
        a.setLatitude(this.latitude);
        a.setLongitude(this.longitude);
        Location b = new Location("");
        b.setLatitude(another.latitude);
        b.setLongitude(another.longitude);
        return a.distanceTo(b);
    }
}
