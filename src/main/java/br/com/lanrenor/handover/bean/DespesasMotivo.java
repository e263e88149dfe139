package br.com.lanrenor.handover.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A reason an expense can be filed under; Despesas.idMotivo holds its id.
 */
@DatabaseTable(tableName = "despesas_motivo")
public class DespesasMotivo {

	@DatabaseField(generatedId = false, id = true)
	private int id;

	@DatabaseField
	private String nome;

	public DespesasMotivo() {

	}

	public int getId() {
		return id;
	}

	public String getNome() {
		return nome;
	}
}
