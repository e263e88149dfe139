/*
 * Maps one revenue row: a description, a time and an amount. Only getters exist, so the values
 * come from ORMLite or deserialization.
 */
package br.com.lanrenor.handover.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A revenue entry of the statement (Extrato), beside the expenses.
 */
@DatabaseTable(tableName = "receita")
public class Receita implements Serializable {

	/**
	 * Changing this value makes entries serialized with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = -1380277316950402815L;

	@DatabaseField
	private String descricao;

	@DatabaseField
	private long timestamp;

	@DatabaseField
	private float valor;

	public Receita() {

	}

	public String getDescricao() {
		return descricao;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public float getValor() {
		return valor;
	}
}
