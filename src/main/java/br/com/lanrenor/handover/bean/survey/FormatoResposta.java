package br.com.lanrenor.handover.bean.survey;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The format an answer to a question takes; stored inside Pergunta as a serialized blob.
 */
@DatabaseTable(tableName = "formato_resposta")
public class FormatoResposta implements Serializable {

	private static final long serialVersionUID = -6475019663232712205L;

	@DatabaseField(generatedId = false, id = true)
	private int id;

	@DatabaseField
	private String descricao;

	public FormatoResposta() {

	}
}
