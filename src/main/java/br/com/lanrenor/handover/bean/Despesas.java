/*
 * An ORMLite row in the "despesas" table for an expense. The caller supplies the id. Status and
 * person are stored as serialized blobs, while the synced flag lives only in memory.
 */
package br.com.lanrenor.handover.bean;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(tableName = "despesas")
public class Despesas implements Serializable{
	private static final long serialVersionUID = -7487229384949694743L;

	/**
	 * generatedId is false, so the id must be set before the row is created.
	 */
	@DatabaseField(generatedId=false, id = true)
	private Integer id;
	@DatabaseField
	private float custos;
	@DatabaseField
	private String descricao;
	@DatabaseField
	private Integer idMotivo;
	@DatabaseField
	private String foto;
	@DatabaseField
	private String local;

	/**
	 * DataType.SERIALIZABLE stores the whole object as bytes, so queries cannot filter on its
	 * fields.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private StatusTracker status;

	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private Pessoa idPessoa;
	private boolean synced;

	public Despesas() { }

	/**
	 * data and coordenada are accepted but not stored; local is left unset.
	 */
	public Despesas(Integer id, float custos, Date data, String descricao, Integer idMotivo, String foto,
			Point coordenada, Pessoa idPessoa, StatusTracker status) {
		super();
		this.id = id;
		this.custos = custos;
		this.descricao = descricao;
		this.idMotivo = idMotivo;
		this.foto = foto;
		this.idPessoa = idPessoa;
		this.status = status;
	}
	
	public StatusTracker getStatus() {
		return status;
	}
	public void setStatus(StatusTracker status) {
		this.status = status;
	}
	public Integer getId() {
		return id;
	}
	public float getCustos() {
		return custos;
	}
	public void setCustos(float custos) {
		this.custos = custos;
	}
	public String getDescricao() {
		return descricao;
	}
	public String getFoto() {
		return foto;
	}
	
	public void setFoto(String foto) {
		this.foto = foto;
	}
	
	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public Pessoa getIdPessoa() {
		return idPessoa;
	}
	public void setIdPessoa(Pessoa idPessoa) {
		this.idPessoa = idPessoa;
	}

	public boolean isSynced() {
		return synced;
	}
	public void setSynced(boolean synced) {
		this.synced = synced;
	}

	public Integer getIdMotivo() {
		return idMotivo;
	}

	public void setIdMotivo(Integer idMotivo) {
		this.idMotivo = idMotivo;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getLocal() {
		return local;
	}

	public void setLocal(String local) {
		this.local = local;
	}
}
