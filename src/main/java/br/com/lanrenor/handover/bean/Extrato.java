/*
 * Holds a statement: an id plus collections of expenses and incomes.
 */
package br.com.lanrenor.handover.bean;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.Collection;

public class Extrato implements Serializable{

	private static final long serialVersionUID = -4880465564884435422L;
	
	/**
	 * Has an id mapping but no table annotation; the id is assigned by the caller.
	 */
	@DatabaseField(generatedId=false, id = true)
	private Integer id;
	
	/**
	 * Neither collection is annotated, and both stay null until they are set.
	 */
	private Collection<Despesas> despesa;
    private Collection<Receita> receita;
    
    public Extrato() {
        super();
    }

    public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Collection<Despesas> getDespesa() {
        return despesa;
    }

    public void setDespesa(Collection<Despesas> despesa) {
        this.despesa = despesa;
    }

    public Collection<Receita> getReceita() {
        return receita;
    }

    public void setReceita(Collection<Receita> receita) {
        this.receita = receita;
    }
}
