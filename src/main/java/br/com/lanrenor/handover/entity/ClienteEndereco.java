/*
 * Maps the cliente_endereco table with only its integer primary key, which the caller assigns
 * because it is not generated.
 */
package br.com.lanrenor.handover.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "cliente_endereco")
public class ClienteEndereco
{
    @DatabaseField(id = true)
    int id;

    public ClienteEndereco( )
    {
        super();
    }
}
