/*
 * Maps a return reason with an assigned integer key and a label, both read and written through
 * plain accessors.
 */
package br.com.lanrenor.handover.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Reason for returning a delivery, kept by DBHelper in table motivo_devolucao
 * (id_motivo, ds_motivo).
 */
@DatabaseTable(tableName = "motivo_devolucao")
public class MotivoDevolucao
{
    /**
     * The key is this field itself and is not generated. It must be set before a create, and the
     * default 0 counts as a real key.
     */
    @DatabaseField(id = true)
    int idMotivo;
    @DatabaseField
    String descricao;

    public int getIdMotivo()
    {
        return idMotivo;
    }

    public void setIdMotivo( int idMotivo )
    {
        this.idMotivo = idMotivo;
    }

    public String getDescricao()
    {
        return descricao;
    }

    public void setDescricao( String descricao )
    {
        this.descricao = descricao;
    }

    /**
     * ORMLite uses this no-argument constructor to build the rows it reads.
     */
    public MotivoDevolucao( )
    {
        super();
    }
}
