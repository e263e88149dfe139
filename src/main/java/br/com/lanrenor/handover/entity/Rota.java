/*
 * ORMLite entity for the rota table: description, planned start date, situation, an imei, a
 * conclusion date and the route's RotaCliente entries. parseJSON reads a JSON string, parses
 * dataInicio as an English medium date and delegates each client entry to RotaCliente.parseJSON.
 * getClientesProximos keeps the clients within 14 km of a position using RotaCliente.getDistance.
 * getQuantidadeClientesRestantes counts clients whose visit has no departure time. Both walk
 * clientes, so the list must have been filled by parsing or loading before they are called.
 */
package br.com.lanrenor.handover.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entidae responsável por persistir caracteristias das rotas:
 * <ul>
 *     <li>Descrição</li>
 *     <li>Data de inicio planejado</li>
 *     <li>Situação</li>
 *     <li>Clientes ({@link RotaCliente})</li>
 * </ul>
 */
@DatabaseTable(tableName = "rota")
public class Rota implements Serializable
{

    //<editor-fold desc="Static fields">
    private static final long serialVersionUID = 1L;
    /**
     * Metres, matching getDistance's output, so this is a 14 km radius.
     */
    private static final double DISTANCIA_MAXIMA_PROXIMOS = 14000.0;
    //</editor-fold>

    //<editor-fold desc="Fields">
    @DatabaseField( generatedId = true )
    int idRota;
    @DatabaseField
    String descricao;
    @DatabaseField
    Date   dataInicio;
    @DatabaseField
    String situacao;
    /**
     * ORMLite fills this collection when a route is loaded; parseJSON instead assigns a plain
     * ArrayList.
     */
    @ForeignCollectionField
    List<RotaCliente> clientes;
    /**
     * Neither imei nor dataConclusao is read by parseJSON, so both stay null on a parsed route.
     */
    @DatabaseField
    String            imei;
    @DatabaseField
    Date              dataConclusao;
    //</editor-fold>

    //<editor-fold desc="Gets & Sets">
    public Date getDataConclusao()
    {
        return dataConclusao;
    }

    public void setDataConclusao( Date dataConclusao )
    {
        this.dataConclusao = dataConclusao;
    }

    public int getIdRota()
    {
        return idRota;
    }

    public void setIdRota( int idRota )
    {
        this.idRota = idRota;
    }

    public String getDescricao()
    {
        return descricao;
    }

    public void setDescricao( String descricao )
    {
        this.descricao = descricao;
    }

    public Date getDataInicio()
    {
        return dataInicio;
    }

    public void setDataInicio( Date dataInicio )
    {
        this.dataInicio = dataInicio;
    }

    public String getSituacao()
    {
        return situacao;
    }

    public void setSituacao( String situacao )
    {
        this.situacao = situacao;
    }

    public List<RotaCliente> getClientes()
    {
        return clientes;
    }

    public void setClientes( List<RotaCliente> clientes )
    {
        this.clientes = clientes;
    }
    //</editor-fold>


    public Rota( )
    {
        super();
    }

    public static Rota parseJSON( final String json ) throws JSONException, ParseException
    {
        JSONObject jsonRota = new JSONObject( json );
        Rota rota = new Rota();
        rota.idRota = jsonRota.getInt( "idRota" );
        rota.descricao = jsonRota.getString( "descricao" );
        // DateFormat's English MEDIUM date style expects a date without time, so the result is
        // midnight in the default time zone; any other layout throws ParseException.
        rota.dataInicio = SimpleDateFormat.getDateInstance( SimpleDateFormat.MEDIUM, Locale.ENGLISH ).parse( jsonRota.getString( "dataInicio" ) );
        rota.situacao = jsonRota.getString( "situacao" );

        JSONArray clientes = jsonRota.getJSONArray( "clientes" );
        // Pre-sized to the array length; an empty array gives an empty list, not null.
        rota.clientes = new ArrayList<>( clientes.length() );
        for( int i = 0; i < clientes.length(); i++ )
        {
            JSONObject jsonCliente = clientes.getJSONObject( i );
            rota.clientes.add( RotaCliente.parseJSON( jsonCliente ) );
        }
        return rota;
    }

    public List<RotaCliente> getClientesProximos( double latitude, double longitude, double accuracy )
    {
        List<RotaCliente> ret = new ArrayList<>();
        // A coordinate of exactly 0.0 on either axis is treated as no position, and the method
        // returns an empty list.
        if( latitude != 0.0 && longitude != 0.0 )
        {
            for( RotaCliente rc : clientes )
            {
                double distancia = rc.getDistance( latitude, longitude );
                //Com accuracy acima de 128 a imprecisão não é descontada da distância
                if( accuracy > 128.0 )
                {
                    // Example: at accuracy 50 a client 14030 m away counts, since 14030 - 50 =
                    // 13980 < 14000; at accuracy 200 the same client is excluded because the raw
                    // distance is compared.
                    if( distancia < DISTANCIA_MAXIMA_PROXIMOS )
                        ret.add( rc );
                }
                else if( distancia - accuracy < DISTANCIA_MAXIMA_PROXIMOS )
                    ret.add( rc );
            }
        }
        return ret;
    }

    /**
     * Relies on every RotaCliente having a non-null visita, which RotaCliente.parseJSON guarantees
     * by attaching an empty visit when none is sent.
     */
    public int getQuantidadeClientesRestantes()
    {
        int ret = 0;
        for( RotaCliente rc : clientes )
        {
            Long dataSaida = rc.getVisita().getDataSaida();
            // The null test comes first so that comparing the Long with 0 never unboxes null; both
            // null and 0 mean no departure.
            if ( dataSaida == null || dataSaida == 0 )
                ++ret;
        }
        return ret;
    }
}
