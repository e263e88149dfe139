/*
 * An ORMLite row in the "documento" table tied to a visit. It also keeps an in-memory collection
 * of registered statuses that each point back to this document's id.
 */
package br.com.lanrenor.handover.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

@DatabaseTable(tableName = "documento")
public class  Documento implements Serializable {

	private static final long serialVersionUID = -3063324114941684072L;

	@DatabaseField(generatedId=false, id = true)
    private int id;

    /**
     * A primitive int can never be null, so a document left unset is stored with visita 0.
     */
    @DatabaseField(canBeNull = false)
    private int visita;


    private Collection<StatusRegistrado> status = new ArrayList<StatusRegistrado>();

    public Documento(){

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Collection<StatusRegistrado> getStatus() {
        return status;
    }

    public void setStatus(Collection<StatusRegistrado> status) {
        this.status = status;
    }

    public int getVisita() {
        return visita;
    }

    public void setVisita(int visita) {
        this.visita = visita;
    }

    public void addStatus(StatusRegistrado statusRegistrado){
        // This covers an earlier setStatus(null).
        if(this.status == null){
            this.status = new ArrayList<StatusRegistrado>();
        }
        this.status.add(statusRegistrado);
        // The current id is copied into the status. For example, with id 12 the status gets 12; if
        // addStatus runs before setId, it gets 0.
        statusRegistrado.setDocumento(this.id);
    }
}
