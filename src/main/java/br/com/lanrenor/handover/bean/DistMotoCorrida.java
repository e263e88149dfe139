/*
 * An ORMLite row in "dist_moto_corrida" that links a run, a driver, a distance and a sequence
 * number; the caller supplies the id.
 */
package br.com.lanrenor.handover.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "dist_moto_corrida")
public class DistMotoCorrida implements Serializable {

	private static final long serialVersionUID = 3952714276344738462L;

	/**
	 * Not generated, so each row needs a distinct id from the caller before it is inserted.
	 */
	@DatabaseField(generatedId=false, id = true)
    private int id;

    @DatabaseField
    private int idCorrida;

    @DatabaseField
    private int idMotorista;
    
    @DatabaseField 
    private double distancia;
    
    /**
     * Stored as given; nothing in this class checks or orders it.
     */
    @DatabaseField 
    private int sequencia;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getIdCorrida() {
		return idCorrida;
	}

	public void setIdCorrida(int idCorrida) {
		this.idCorrida = idCorrida;
	}

	public int getIdMotorista() {
		return idMotorista;
	}

	public void setIdMotorista(int idMotorista) {
		this.idMotorista = idMotorista;
	}

	public double getDistancia() {
		return distancia;
	}

	public void setDistancia(double distancia) {
		this.distancia = distancia;
	}

	public int getSequencia() {
		return sequencia;
	}

	public void setSequencia(int sequencia) {
		this.sequencia = sequencia;
	}

	
    
}
