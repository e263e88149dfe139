/*
 * ORMLite entity for the rota_cliente table linking a route to one client: planned order, ids,
 * name, address, coordinates, priority, planned time and a foreign RegistroVisita. parseJSON
 * builds an entry from a JSON object and always attaches a visit, empty when "visita_survey" is
 * absent or null, so Rota can read the visit's departure time without a null check. getDistance
 * gives the haversine great-circle distance in metres from the stored coordinates to another
 * point. Rota.getClientesProximos filters on that distance.
 */
package br.com.lanrenor.handover.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entidade para persistência de informações referente a relação N x N da rota com clientes.
 */
@DatabaseTable(tableName = "rota_cliente")
public class RotaCliente implements Serializable
{
    /**
     * Mean Earth radius in kilometres; getDistance multiplies the result by 1000 to return metres.
     */
    static final double RADIUS = 6371;

    private static final long serialVersionUID = 1L;


    @DatabaseField(generatedId = true)
    Integer idExecucaoRotaCliente;

    @DatabaseField
    Integer ordemPlanejada;

    @DatabaseField
    Integer idRotaCliente;

    @DatabaseField
    Integer idCliente;

    @DatabaseField
    String nome;

    @DatabaseField
    String endereco;

    @DatabaseField
    Double latitude;

    @DatabaseField
    Double longitude;

    @DatabaseField
    Integer prioridade;

    @DatabaseField(dataType = DataType.DATE)
    Date horaPlanejada;

    /**
     * As a foreign field, only the visit's id is stored in this row, so the RegistroVisita must be
     * saved for that id to exist.
     */
    @DatabaseField(foreign = true)
    RegistroVisita visita;

    public Integer getIdRotaCliente()
    {
        return idRotaCliente;
    }

    public void setIdRotaCliente(Integer idRotaCliente)
    {
        this.idRotaCliente = idRotaCliente;
    }

    public Integer getIdCliente()
    {
        return idCliente;
    }

    public void setIdCliente(Integer idCliente)
    {
        this.idCliente = idCliente;
    }

    public String getNome()
    {
        return nome;
    }

    public void setNome(String nome)
    {
        this.nome = nome;
    }

    public String getEndereco()
    {
        return endereco;
    }

    public void setEndereco(String endereco)
    {
        this.endereco = endereco;
    }

    public Double getLatitude()
    {
        return latitude;
    }

    public void setLatitude(Double latitude)
    {
        this.latitude = latitude;
    }

    public Double getLongitude()
    {
        return longitude;
    }

    public void setLongitude(Double longitude)
    {
        this.longitude = longitude;
    }

    public Integer getPrioridade()
    {
        return prioridade;
    }

    public void setPrioridade(Integer prioridade)
    {
        this.prioridade = prioridade;
    }

    public Date getHoraPlanejada()
    {
        return horaPlanejada;
    }

    public void setHoraPlanejada(Date horaPlanejada)
    {
        this.horaPlanejada = horaPlanejada;
    }

    public Integer getIdExecucaoRotaCliente()
    {
        return idExecucaoRotaCliente;
    }

    public void setIdExecucaoRotaCliente(Integer idExecucaoRotaCliente)
    {
        this.idExecucaoRotaCliente = idExecucaoRotaCliente;
    }

    public Integer getOrdemPlanejada()
    {
        return ordemPlanejada;
    }

    public void setOrdemPlanejada(Integer ordemPlanejada)
    {
        this.ordemPlanejada = ordemPlanejada;
    }

    public RegistroVisita getVisita() {
        return visita;
    }

    public void setVisita(RegistroVisita visita) {
        this.visita = visita;
    }

    @Override
    public String toString()
    {
        // Returns the client name, which may be null for an entry built without one.
        return this.nome;
    }

    public static RotaCliente parseJSON( JSONObject json ) throws JSONException, ParseException
    {
        RotaCliente ret = new RotaCliente();
        // These keys are read with getInt, getString and getDouble, which throw JSONException when
        // a key is missing, so all eight are required.
        ret.idExecucaoRotaCliente = json.getInt( "idExecucaoRotaCliente" );
        ret.ordemPlanejada = json.getInt( "ordemPlanejada" );
        ret.idRotaCliente = json.getInt( "idRotaCliente" );
        ret.idCliente = json.getInt( "idCliente" );
        ret.nome = json.getString( "nome" );
        ret.endereco = json.getString( "endereco" );
        ret.latitude = json.getDouble( "latitude" );
        ret.longitude = json.getDouble( "longitude" );
        if( !json.isNull( "prioridade" ) )
            ret.prioridade = json.getInt( "prioridade" );
        // Uses the same English MEDIUM date-only format as Rota.dataInicio, so only the date part
        // of the planned time is kept.
        if( !json.isNull( "horaPlanejada" ) )
            ret.horaPlanejada = SimpleDateFormat.getDateInstance( SimpleDateFormat.MEDIUM, Locale.ENGLISH ).parse( json.getString( "horaPlanejada" ) );
        // A missing or null "visita_survey" still yields a fresh empty visit, never a null one.
        if (json.isNull("visita_survey"))
            ret.visita = new RegistroVisita();
        else
            ret.visita = RegistroVisita.parseJSON(json.getJSONObject("visita_survey"));

        return ret;
    }

    /**
     * Both stored coordinates must be non-null, otherwise unboxing them throws
     * NullPointerException. Example: points 0.01° of latitude apart on the same meridian give dLat
     * ≈ 0.0001745 rad, c ≈ 0.0001745, d ≈ 6371 × 0.0001745 ≈ 1.112 km, so about 1112 m is
     * returned.
     */
    public double getDistance( double outraLatitude, double outraLongitude )
    {
        double dLat = toRad( outraLatitude - this.latitude );
        double dLon = toRad( outraLongitude - this.longitude );
        double lat1 = toRad( this.latitude );
        double lat2 = toRad( outraLatitude );

        double a = Math.sin( dLat/2.0 ) * Math.sin( dLat/2.0 ) + Math.sin( dLon/2.0 ) * Math.sin( dLon/2.0 ) * Math.cos( lat1 ) * Math.cos( lat2 );
        // The atan2 form of the haversine angle stays numerically stable for very small and
        // near-antipodal distances.
        double c = 2.0 * Math.atan2( Math.sqrt( a ), Math.sqrt( 1 - a ) );
        double d = RADIUS * c;
        return d * 1000.0;
    }

    private double toRad( double degrees )
    {
        return degrees * Math.PI / 180.0;
    }
}
