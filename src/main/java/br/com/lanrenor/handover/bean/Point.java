package br.com.lanrenor.handover.bean;

import java.io.Serializable;

/**
 * A latitude/longitude pair in degrees. Not a table of its own: it travels inside Visita and
 * StatusTracker as a serialized blob and in their JSON.
 */
public class Point implements Serializable {

	private static final long serialVersionUID = 4417390281962306655L;

	private double latitude;

	private double longitude;

	public Point() {

	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * Latitude first, then longitude (not the GeoJSON order).
	 */
	public double[] getCoordinates() {
		return new double[]{latitude, longitude};
	}
}
