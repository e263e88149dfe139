package br.com.lanrenor.handover.util;

import java.io.Serializable;

/**
 * A product of the sales catalogue, with its name and price. Passed whole between the product
 * screens and as JSON in their results.
 */
public class Produto implements Serializable {

	private static final long serialVersionUID = 2874516094637029176L;

	private String nome;

	private float preco;

	public Produto() {

	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public float getPreco() {
		return preco;
	}

	public void setPreco(float preco) {
		this.preco = preco;
	}
}
