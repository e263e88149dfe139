/*
 * Maps a status record to the ORMLite table status_registro, keyed by its timestamp, with the
 * StatusDocumento stored in serialized form.
 */
package br.com.lanrenor.handover.bean;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "status_registro")
public class StatusRegistrado implements Serializable {

	private static final long serialVersionUID = -8584544551454918460L;

	@DatabaseField(canBeNull = false)
	private int documento;

	/**
	 * SERIALIZABLE makes ORMLite persist this field through Java serialization.
	 */
	@DatabaseField (dataType = DataType.SERIALIZABLE)
	private StatusDocumento status;

	/**
	 * The timestamp is the primary key and is not generated, so two records sharing a timestamp
	 * clash.
	 */
	@DatabaseField(generatedId = false, id = true)
	private long timestamp;

	/**
	 * ORMLite needs this no-argument constructor to build objects from rows.
	 */
	public StatusRegistrado() {

	}

	/**
	 * Here documento keeps its default of 0 unless set afterwards.
	 */
	public StatusRegistrado(StatusDocumento statusDocumento, long timestamp) {

		this.status = statusDocumento;
		this.timestamp = timestamp;
	}

	public StatusDocumento getStatus() {
		return status;
	}

	public void setStatus(StatusDocumento status) {
		this.status = status;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getDocumento() {
		return documento;
	}

	public void setDocumento(int documento) {
		this.documento = documento;
	}

}
