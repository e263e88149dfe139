/*
 * ORMLite entity for the registro_visita table that records one visit: arrival and departure
 * timestamps with their GPS fixes (latitude, longitude, precision), plus person, client, delivery
 * date, reason id and an updated flag. parseJSON builds an instance from a JSONObject by requiring
 * the three ids and copying each arrival or departure field only when it is present and non-null.
 * RotaCliente holds one of these as a foreign field. Rota reads its dataSaida to decide whether a
 * client still has to be visited.
 */
package br.com.lanrenor.handover.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entidade para persistencia dos dados de registro de visita do cliente:
 * <ul>
 *     <li>Data e Hora de chegada</li>
 *     <li>Localização de chegada</li>
 *     <li>Data e Hora de saida</li>
 *     <li>Localização de saída</li>
 * </ul>
 */
@DatabaseTable(tableName = "registro_visita")
public class RegistroVisita implements Serializable {

    //<editor-fold desc="Static fields">
    private static final long serialVersionUID = 1L;
    //</editor-fold>

    //<editor-fold desc="Fields">

	
	/**
	 * Id da tabela de registros de visita, auto-incrementado
	 */
	@DatabaseField(generatedId = true)
	Integer idRegistroVisita;
	
	/**
	 * Filled by parseJSON with getInt, so a JSON object without this key makes parsing fail.
	 */
	@DatabaseField
	Integer idPessoa;
	
	@DatabaseField
	Integer idCliente;
	
	/**
	 * Data/hora de chegada
	 */
	@DatabaseField
	Long dataChegada;
	/**
	 * Localização de chegada
	 */
	@DatabaseField
	Double latitudeChegada;
	/**
	 * Together with latitudeChegada and precisaoChegada this forms the arrival fix; each stays
	 * null when the JSON value is absent or null.
	 */
	@DatabaseField
	Double longitudeChegada;
	@DatabaseField
	Double precisaoChegada;
	/**
	 * Data/hora de saida
	 */
	@DatabaseField
	Long dataSaida;
	/**
	 * Localização de saída
	 */
	@DatabaseField
	Double latitudeSaida;

	
	@DatabaseField
	Double longitudeSaida;
	
	@DatabaseField
	Double precisaoSaida;
	
	/**
	 * parseJSON never reads dataEntrega, so a visit built from JSON leaves it null.
	 */
	@DatabaseField
	Long dataEntrega;

	/**
	 * Like dataEntrega, not set by parseJSON, so it stays null on parsed visits.
	 */
	@DatabaseField
	Integer idMotivo;	
	
	/**
	 * Primitive, so it defaults to false on every new instance and is never null in the table.
	 */
	@DatabaseField
	boolean updated;

	//</editor-fold>
	
	//<editor-fold desc="Gets & Sets">
	public Integer getIdRegistroVisita() {
		return idRegistroVisita;
	}

	public void setIdRegistroVisita(Integer idRegistroVisita) {
		this.idRegistroVisita = idRegistroVisita;
	}

	public Integer getIdPessoa() {
		return idPessoa;
	}

	public void setIdPessoa(Integer idPessoa) {
		this.idPessoa = idPessoa;
	}

	public Integer getIdCliente() {
		return idCliente;
	}

	public void setIdCliente(Integer idCliente) {
		this.idCliente = idCliente;
	}

	public Long getDataChegada() {
		return dataChegada;
	}

	public void setDataChegada(Long dataChegada) {
		this.dataChegada = dataChegada;
	}

	public Double getLatitudeChegada() {
		return latitudeChegada;
	}

	public void setLatitudeChegada(Double latitudeChegada) {
		this.latitudeChegada = latitudeChegada;
	}

	public Double getLongitudeChegada() {
		return longitudeChegada;
	}

	public void setLongitudeChegada(Double longitudeChegada) {
		this.longitudeChegada = longitudeChegada;
	}

	public Double getPrecisaoChegada() {
		return precisaoChegada;
	}

	public void setPrecisaoChegada(Double precisaoChegada) {
		this.precisaoChegada = precisaoChegada;
	}

	public Long getDataSaida() {
		return dataSaida;
	}

	public void setDataSaida(Long dataSaida) {
		this.dataSaida = dataSaida;
	}

	public Double getLatitudeSaida() {
		return latitudeSaida;
	}

	public void setLatitudeSaida(Double latitudeSaida) {
		this.latitudeSaida = latitudeSaida;
	}

	public Double getLongitudeSaida() {
		return longitudeSaida;
	}

	public void setLongitudeSaida(Double longitudeSaida) {
		this.longitudeSaida = longitudeSaida;
	}

	public Double getPrecisaoSaida() {
		return precisaoSaida;
	}

	public void setPrecisaoSaida(Double precisaoSaida) {
		this.precisaoSaida = precisaoSaida;
	}
	
	

	public Long getDataEntrega() {
		return dataEntrega;
	}

	public void setDataEntrega(Long dataEntrega) {
		this.dataEntrega = dataEntrega;
	}

	public Integer getIdMotivo() {
		return idMotivo;
	}

	public void setIdMotivo(Integer idMotivo) {
		this.idMotivo = idMotivo;
	}

	public boolean isUpdated() {
		return updated;
	}

	public void setUpdated(boolean updated) {
		this.updated = updated;
	}

	
	//</editor-fold>
	
	public RegistroVisita() {
	}

	
	/**
	 * A null json does not throw: it returns a visit whose fields are all null and whose updated
	 * flag is false.
	 */
	public static RegistroVisita parseJSON(JSONObject json) throws JSONException, ParseException 
	{
		RegistroVisita visita = new RegistroVisita();
		if (json != null)
		{
			// getInt throws JSONException when the key is missing or not numeric, so these three
			// ids are mandatory while the later fields are optional.
			visita.idRegistroVisita = json.getInt("idRegistroVisita");
			visita.idPessoa = json.getInt("idPessoa");
			visita.idCliente = json.getInt("idCliente");
			
			// isNull is true both for an absent key and for an explicit JSON null, so either case
			// leaves the field null instead of throwing.
			if (!json.isNull("dataChegada"))
				visita.dataChegada = json.getLong("dataChegada");
			if (!json.isNull("latitudeChegada"))
				visita.latitudeChegada = json.getDouble("latitudeChegada");
			if (!json.isNull("longitudeChegada"))
				visita.longitudeChegada = json.getDouble("longitudeChegada");
			if (!json.isNull("precisaoChegada"))
				visita.precisaoChegada = json.getDouble("precisaoChegada");

			// Departure fields follow the same rule; a visit still in progress typically has
			// dataSaida null, which Rota.getQuantidadeClientesRestantes counts as remaining.
			if (!json.isNull("dataSaida"))
				visita.dataSaida = json.getLong("dataSaida");
			if (!json.isNull("latitudeSaida"))
				visita.latitudeSaida = json.getDouble("latitudeSaida");
			if (!json.isNull("longitudeSaida"))
				visita.longitudeSaida = json.getDouble("longitudeSaida");
			if (!json.isNull("precisaoSaida"))
				visita.precisaoSaida = json.getDouble("precisaoSaida");
			
			
			// Cleared only inside the non-null branch; the null-input path relies on the primitive
			// default, which is also false.
			visita.setUpdated(false);
		}
		
		return visita;
	}
	
}
