package br.com.lanrenor.handover.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * A route with its visits. The id comes from the server; a negative id marks a finished route
 * not yet sent. The visits are not a column: they are stored in Visita, linked by Visita.rota.
 */
@DatabaseTable(tableName = "rota")
public class Rota implements Serializable {

	private static final long serialVersionUID = 6203418522683940571L;

	@DatabaseField(generatedId = false, id = true)
	private Integer id;

	@DatabaseField
	private String nomeRota;

	@DatabaseField
	private String nomePessoa;

	@DatabaseField
	private Integer idFuncaoPessoa;

	@DatabaseField
	private Date dataInicio;

	@DatabaseField
	private Date dataConclusao;

	private Collection<Visita> visitas = new ArrayList<Visita>();

	public Rota() {

	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getNomeRota() {
		return nomeRota;
	}

	public String getNomePessoa() {
		return nomePessoa;
	}

	public Integer getIdFuncaoPessoa() {
		return idFuncaoPessoa;
	}

	public Date getDataInicio() {
		return dataInicio;
	}

	public Date getDataConclusao() {
		return dataConclusao;
	}

	public Collection<Visita> getVisitas() {
		return visitas;
	}

	public void setVisitas(Collection<Visita> visitas) {
		this.visitas = visitas;
	}
}
