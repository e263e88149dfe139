/*
 * Maps a form section row with an explicit id and a description. Neither field has an accessor, so
 * ORMLite reaches them by reflection.
 */
package br.com.lanrenor.handover.bean.survey;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A section of a form; Pergunta.secao holds its id.
 */
@DatabaseTable(tableName = "section")
public class Section implements Serializable {

	private static final long serialVersionUID = 3094117325170348311L;

	@DatabaseField(generatedId = false, id = true)
	private int id;

	@DatabaseField
	private String descricao;

	public Section() {

	}
}
