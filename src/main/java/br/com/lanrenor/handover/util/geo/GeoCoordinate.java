package br.com.lanrenor.handover.util.geo;

import br.com.lanrenor.handover.entity.RotaCliente;

/**
 * A position in degrees that measures its distance to another one.
 */
public class GeoCoordinate {

	private final double latitude;

	private final double longitude;

	public GeoCoordinate(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Distance in metres, by the same haversine formula as RotaCliente.getDistance, which it
	 * calls.
	 */
	public double distanceInM(GeoCoordinate other) {
		RotaCliente ponto = new RotaCliente();
		ponto.setLatitude(latitude);
		ponto.setLongitude(longitude);
		return ponto.getDistance(other.latitude, other.longitude);
	}
}
