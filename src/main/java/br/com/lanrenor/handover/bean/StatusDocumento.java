package br.com.lanrenor.handover.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A status a document can take; id 1 is "entrega efetivada". Listed by its label.
 */
@DatabaseTable(tableName = "status_documento")
public class StatusDocumento implements Serializable {

	private static final long serialVersionUID = 5530946712079433412L;

	@DatabaseField(generatedId = false, id = true)
	private int id;

	@DatabaseField
	private String descricao;

	public StatusDocumento() {

	}

	public int getId() {
		return id;
	}

	@Override
	public String toString() {
		return descricao;
	}
}
