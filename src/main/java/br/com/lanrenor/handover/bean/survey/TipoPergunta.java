package br.com.lanrenor.handover.bean.survey;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The kind of a question; stored inside Pergunta as a serialized blob.
 */
@DatabaseTable(tableName = "tipo_pergunta")
public class TipoPergunta implements Serializable {

	private static final long serialVersionUID = 8736281090357217746L;

	@DatabaseField(generatedId = false, id = true)
	private int id;

	@DatabaseField
	private String descricao;

	public TipoPergunta() {

	}

	public int getId() {
		return id;
	}
}
