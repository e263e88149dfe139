package br.com.lanrenor.handover.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A ride offered to this driver, read from Firebase. The id is set to the ride id before the row
 * is stored. The setters of idCorrida and timestamp are what Firebase fills the object through.
 */
@DatabaseTable(tableName = "notifica_corrida")
public class NotificaCorrida {

	@DatabaseField(generatedId = false, id = true)
	private int id;

	@DatabaseField
	private int idCorrida;

	@DatabaseField
	private long timestamp;

	public NotificaCorrida() {

	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getIdCorrida() {
		return idCorrida;
	}

	public void setIdCorrida(int idCorrida) {
		this.idCorrida = idCorrida;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Two offers are equal when they are for the same ride, so an offer read again from a later
	 * snapshot is still found by remove.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof NotificaCorrida && ((NotificaCorrida) o).idCorrida == idCorrida;
	}

	@Override
	public int hashCode() {
		return idCorrida;
	}
}
