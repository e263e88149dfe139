/*
 * Holds one tracking sample that is both an ORMLite row and a Gson-serialized object. The location
 * service writes it as JSON into the statusTracker preference and as a row here. The sync then
 * flips the sended flag of the rows it has delivered.
 */
package br.com.lanrenor.handover.bean;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One tracking sample of the device: time, position, movement, detected activity, battery and
 * network state. Keyed by its timestamp, as the buffer that holds the samples is.
 */
@DatabaseTable(tableName = "status_tracker")
public class StatusTracker implements Serializable {

	private static final long serialVersionUID = -2204637853157794112L;

	/**
	 * The sample's time in milliseconds is the primary key, so two samples with the same
	 * millisecond share one key. Example: trusted time 1790000000000 plus one second of uptime
	 * stamps 1790000001000.
	 */
	@DatabaseField(generatedId = false, id = true)
	private long timestamp;

	/**
	 * Stored as a serialized blob, like Visita.coordenada.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private Point point;

	/**
	 * Speed, accuracy, altitude and direction are kept from the fix as doubles. The test shows a
	 * fix with accuracy 61 dropped and one with accuracy 60 accepted.
	 */
	@DatabaseField
	private double speed;

	@DatabaseField
	private double accuracy;

	@DatabaseField
	private double altitude;

	@DatabaseField
	private double direction;

	@DatabaseField
	private int activity;

	@DatabaseField
	private double batteryLevel;

	/**
	 * The GPS, Wi-Fi and mobile flags are independent columns. The test fixture registers both
	 * WIFI and MOBILE as connected.
	 */
	@DatabaseField
	private boolean gpsEnabled;

	@DatabaseField
	private boolean wifiEnabled;

	@DatabaseField
	private boolean mobileEnabled;

	/**
	 * Becomes true once the sample has reached the server. The sync test waits for this on the
	 * first stored row.
	 */
	@DatabaseField
	private boolean sended;

	@DatabaseField
	private boolean synchronizing;

	public StatusTracker() {

	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public Point getPoint() {
		return point;
	}

	public void setPoint(Point point) {
		this.point = point;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public void setDirection(double direction) {
		this.direction = direction;
	}

	public void setActivity(int activity) {
		this.activity = activity;
	}

	public void setBatteryLevel(double batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	public void setGpsEnabled(boolean gpsEnabled) {
		this.gpsEnabled = gpsEnabled;
	}

	public void setWifiEnabled(boolean wifiEnabled) {
		this.wifiEnabled = wifiEnabled;
	}

	public void setMobileEnabled(boolean mobileEnabled) {
		this.mobileEnabled = mobileEnabled;
	}

	public boolean isSended() {
		return sended;
	}

	public void setSended(boolean sended) {
		this.sended = sended;
	}

	public boolean isSynchronizing() {
		return synchronizing;
	}

	public void setSynchronizing(boolean synchronizing) {
		this.synchronizing = synchronizing;
	}
}
