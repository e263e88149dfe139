/*
 * Maps one answer option row: an explicit id, its label, and the integer id of the question it
 * belongs to.
 */
package br.com.lanrenor.handover.bean.survey;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One option a question offers; Resposta.opcaoResposta holds its id.
 */
@DatabaseTable(tableName = "opcao_resposta")
public class OpcaoResposta implements Serializable {

	private static final long serialVersionUID = -2950476318745592618L;

	@DatabaseField(generatedId = false, id = true)
	private int id;

	@DatabaseField
	private String descricao;

	/**
	 * Kept as a plain int rather than a foreign object, so the link is only what setPergunta
	 * stores.
	 */
	@DatabaseField
	private int pergunta;

	public OpcaoResposta() {

	}

	public void setPergunta(int pergunta) {
		this.pergunta = pergunta;
	}

	public String getDescricao() {
		return descricao;
	}
}
