/*
 * Keeps one day's delivery route in local SQLite: the route header in agendamento_rota, its client
 * stops in rota_cliente, one visit record per client in registro_visita, return reasons in
 * motivo_devolucao, and a queue of GPS fixes in coordinate. One shared helper comes from
 * getHelper. insertRota replaces the whole route in a single transaction, and getRota reads it
 * back only when its start date equals today's date written in the same MEDIUM English text
 * format. getRota also attaches each client's visit through getRegistroVisita. Visits changed
 * through update reach getVisitas when their updated flag is 1, and coordinates are taken oldest
 * first with getCoordinate and then removed with deleteCoordinate.
 */
package br.com.lanrenor.handover;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import br.com.lanrenor.handover.entity.MotivoDevolucao;
import br.com.lanrenor.handover.entity.RegistroVisita;
import br.com.lanrenor.handover.entity.Rota;
import br.com.lanrenor.handover.entity.RotaCliente;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Created on first use and then kept for the life of the process.
     */
    private static DBHelper instance;

    /**
     * Synchronized so that two threads cannot each build a helper. The context is used only by the
     * call that creates the instance, and later contexts are ignored.
     */
    public static synchronized DBHelper getHelper(Context context){
        if (instance == null)
            instance = new DBHelper(context);
        return instance;
    }

    private DBHelper(Context context) {

        // Name and version both come from resources. Raising the version integer makes SQLite call
        // onUpgrade with the stored old number.
        super(context, context.getString(R.string.database_name), null, context.getResources().getInteger(R.integer.database_version));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Fresh installs get the final schema here and never run onUpgrade, so these statements
        // must match what the upgrade steps end with. Because timestamp is the primary key, a
        // second fix with the same timestamp is rejected.
        db.execSQL("create table coordinate (timestamp long primary key,latitude double,longitude double,speed float,accuracy float,direction float)");
        db.execSQL("create table rota_cliente (id_rotaCliente int,id_cliente int,nome varchar(255),endereco varchar(255),latitude double,longitude double,prioridade int,horaPlanejada date,id_execucaorota int,nr_ordgemplanejada int)");
        db.execSQL("create table registro_visita (id_registroVisita int primary key,id_pessoa int,id_cliente int,dt_chegada long,lat_chegada double,long_chegada double,dist_clienteChegada double,precisao_chegada double,dt_saida long,lat_saida double,long_saida double,dist_clienteSaida double,precisao_saida double, dt_entrega long, id_motivo int, updated int default 0)");
        db.execSQL("create table agendamento_rota (id_rota int,ds_rota varchar(255),dt_inicio date,ds_situacao varchar(255),dt_conclusao date)");
        db.execSQL("create table motivo_devolucao (id_motivo int,ds_motivo varchar(255))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps add up. Each block runs when the stored version is below its number, so a
        // database at version 3 runs every block in order, while one at 11 runs only the blocks
        // for 12 and 13.
        if (oldVersion < 4){
            db.execSQL("create table agendamento_rota (id_rota int,ds_rota varchar(255),dt_inicio date,ds_situacao varchar(255),nr_imei varchar(255))");
            db.execSQL("create table rota_cliente (id_rotaCliente int,id_cliente int,nome varchar(255),endereco varchar(255),latitude double,longitude double,prioridade int,horaPlanejada date)");
            db.execSQL("create table registro_visita (id_registroVisita int primary key,id_pessoa int,id_cliente int,dt_chegada long,lat_chegada double,long_chegada double,dist_clienteChegada double,precisao_chegada double,dt_saida long,lat_saida long,long_saida double,dist_clienteSaida double,precisao_saida double)");
        }
        if (oldVersion < 5){
            // Dropping and recreating the table discards all rows it held.
            db.execSQL("drop table agendamento_rota");
            db.execSQL("create table agendamento_rota (id_rota int,ds_rota varchar(255),dt_inicio date,ds_situacao varchar(255))");
        }
        if (oldVersion < 6){
            // This empties the table but keeps its schema.
            db.delete("rota_cliente",null,null);
        }
        if (oldVersion < 7){
            db.execSQL("drop table registro_visita");
            db.execSQL("create table registro_visita (id_registroVisita int primary key,id_pessoa int,id_cliente int,dt_chegada long,lat_chegada double,long_chegada double,dist_clienteChegada double,precisao_chegada double,dt_saida long,lat_saida double,long_saida double,dist_clienteSaida double,precisao_saida double)");
        }
        if (oldVersion < 8){
            db.execSQL("drop table rota_cliente");
            db.execSQL("create table rota_cliente (id_rotaCliente int,id_cliente int,nome varchar(255),endereco varchar(255),latitude double,longitude double,prioridade int,horaPlanejada date,id_execucaorota int,nr_ordgemplanejada int)");
        }
        if (oldVersion < 9){
            db.execSQL("drop table registro_visita");
            db.execSQL("create table registro_visita (id_registroVisita int primary key,id_pessoa int,id_cliente int,dt_chegada long,lat_chegada double,long_chegada double,dist_clienteChegada double,precisao_chegada double,dt_saida long,lat_saida double,long_saida double,dist_clienteSaida double,precisao_saida double, inserted int default 0, updated int default 0)");
        }
        if (oldVersion < 10){
            // motivo_devolucao is first created in this step. registro_visita is rebuilt again,
            // this time with the delivery time and reason columns.
            db.execSQL("create table motivo_devolucao (id_motivo int,ds_motivo varchar(255))");
            db.execSQL("drop table registro_visita");
            db.execSQL("create table registro_visita (id_registroVisita int primary key,id_pessoa int,id_cliente int,dt_chegada long,lat_chegada double,long_chegada double,dist_clienteChegada double,precisao_chegada double,dt_saida long,lat_saida double,long_saida double,dist_clienteSaida double,precisao_saida double, dt_entrega long, id_motivo int, updated int default 0)");
        }
        if (oldVersion < 11){
            db.execSQL("alter table agendamento_rota add dt_conclusao date");
        }
        if (oldVersion < 12){
            // The condition "1 = 1" matches every row, so all stored visits become eligible for
            // getVisitas.
            db.execSQL("update registro_visita set updated = 1 where 1 = 1");
        }
        if (oldVersion < 13){
            db.execSQL("update registro_visita set updated = 1 where 1 = 1");
        }
    }

    /**
     * The id is placed straight into the SQL text. date('now') writes SQLite's YYYY-MM-DD text,
     * not the MEDIUM format used for dt_inicio. Once dt_conclusao is set, getRota stops returning
     * this route.
     */
    public void encerrarRota(Rota rota){
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("update agendamento_rota set dt_conclusao = date('now') where id_rota = "+rota.getIdRota());
    }

    public Rota getRota(){

        SQLiteDatabase db = getReadableDatabase();

        // Today's date is formatted exactly as insertRota formats dt_inicio, so the text
        // comparison only matches a route stored for the current day in the device's time zone.
        Cursor res =  db.rawQuery( "select * from agendamento_rota where dt_conclusao is null and dt_inicio = ?", new String[]{SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, Locale.ENGLISH).format(new Date())} );
        Log.d("Select DB","select * from agendamento_rota where dt_conclusao is null and dt_inicio = "+SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, Locale.ENGLISH).format(new Date()));
        try {

            // Only the first matching row is used, and no match returns null.
            if (res.moveToNext()) {
                Rota rota = new Rota();
                rota.setIdRota(res.getInt(0));
                rota.setDescricao(res.getString(1));
                // Column indexes follow the table's create order: id_rota, ds_rota, dt_inicio,
                // ds_situacao, dt_conclusao.
                rota.setDataInicio(SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, Locale.ENGLISH).parse(res.getString(2)));
                rota.setSituacao(res.getString(3));

                if (!res.isNull(4))
                    rota.setDataConclusao(SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, Locale.ENGLISH).parse(res.getString(4)));

                List<RotaCliente> clientes = new ArrayList<RotaCliente>();

                // Every client row is read with no filter by route. This relies on insertRota
                // clearing rota_cliente before it writes a route.
                Cursor resClientes = db.rawQuery("select * from rota_cliente", null);
                try {
                    while (resClientes.moveToNext()) {
                        RotaCliente c = new RotaCliente();
                        c.setIdRotaCliente(resClientes.getInt(0));
                        c.setIdCliente(resClientes.getInt(1));
                        c.setNome(resClientes.getString(2));
                        c.setEndereco(resClientes.getString(3));
                        c.setLatitude(resClientes.getDouble(4));
                        c.setLongitude(resClientes.getDouble(5));
                        c.setPrioridade(resClientes.getInt(6));

                        // horaPlanejada was stored with the date-only format, so the parsed Date
                        // carries no time of day.
                        if (!resClientes.isNull(7))
                            c.setHoraPlanejada(SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, Locale.ENGLISH).parse(resClientes.getString(7)));

                        c.setIdExecucaoRotaCliente(resClientes.getInt(8));
                        c.setOrdemPlanejada(resClientes.getInt(9));

                        // Each client runs its own query. getRegistroVisita never returns null, so
                        // a client with no stored visit gets an empty RegistroVisita.
                        c.setVisita(getRegistroVisita(c.getIdCliente()));

                        clientes.add(c);
                    }
                } finally {
                    resClientes.close();
                }
                rota.setClientes(clientes);
                return rota;
            } else {
                return null;
            }
        }catch(ParseException e){
            e.printStackTrace();
            return null;
        }finally{
            res.close();
        }
    }

    public void insertRota(Rota rota){
        SQLiteDatabase db = getWritableDatabase();
        // The transaction starts before the deletes, so the old route disappears only if the new
        // one commits. An exception before setTransactionSuccessful rolls everything back.
        // registro_visita is not cleared here, so existing visits stay.
        db.beginTransaction();

        db.delete("rota_cliente", null, null);
        db.delete("agendamento_rota", null, null);

        try {
            ContentValues rotaValues = new ContentValues();
            rotaValues.put("id_rota", rota.getIdRota());
            rotaValues.put("ds_rota", rota.getDescricao());
            rotaValues.put("dt_inicio", SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, Locale.ENGLISH).format(rota.getDataInicio()));
            Log.d("Data Inicio", SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, Locale.ENGLISH).format(rota.getDataInicio()));
            rotaValues.put("ds_situacao", rota.getSituacao());

            List<RotaCliente> clientes = rota.getClientes();

            for (int i = 0; i < clientes.size(); i++) {
                RotaCliente cliente = clientes.get(i);
                ContentValues clientValues = new ContentValues();
                clientValues.put("id_rotaCliente", cliente.getIdRotaCliente());
                clientValues.put("id_cliente", cliente.getIdCliente());
                clientValues.put("nome", cliente.getNome());
                clientValues.put("endereco", cliente.getEndereco());
                clientValues.put("latitude", cliente.getLatitude());
                clientValues.put("longitude", cliente.getLongitude());
                clientValues.put("prioridade", cliente.getPrioridade());
                Date date = cliente.getHoraPlanejada();
                // A null planned hour leaves the column null, which getRota checks before parsing.
                if (date != null)
                    clientValues.put("horaPlanejada", SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, Locale.ENGLISH).format(date));
                clientValues.put("id_execucaorota", cliente.getIdExecucaoRotaCliente());
                clientValues.put("nr_ordgemplanejada", cliente.getOrdemPlanejada());

                if (db.insert("rota_cliente", null, clientValues) != -1)
                    Log.d("Inserted", "Cliente inserido");

                RegistroVisita registroVisita = cliente.getVisita();
                if (registroVisita != null) {
                    ContentValues visitaValues = new ContentValues();
                    // The id column is written only when the visit carries an id.
                    if (registroVisita.getIdRegistroVisita() != null)
                        visitaValues.put("id_registroVisita", registroVisita.getIdRegistroVisita());
                    visitaValues.put("id_pessoa", registroVisita.getIdPessoa());
                    visitaValues.put("id_cliente", registroVisita.getIdCliente());
                    visitaValues.put("dt_chegada", registroVisita.getDataChegada());
                    visitaValues.put("lat_chegada", registroVisita.getLatitudeChegada());
                    visitaValues.put("long_chegada", registroVisita.getLongitudeChegada());
                    visitaValues.put("precisao_chegada", registroVisita.getPrecisaoChegada());
                    visitaValues.put("dt_saida", registroVisita.getDataSaida());
                    visitaValues.put("lat_saida", registroVisita.getLatitudeSaida());
                    visitaValues.put("long_saida", registroVisita.getLongitudeSaida());
                    visitaValues.put("precisao_saida", registroVisita.getPrecisaoSaida());
                    visitaValues.put("dt_entrega", registroVisita.getDataEntrega());
                    visitaValues.put("id_motivo", registroVisita.getIdMotivo());
                    visitaValues.put("updated", registroVisita.isUpdated() ? 1 : 0);

                    // CONFLICT_REPLACE overwrites a stored visit that has the same
                    // id_registroVisita instead of failing. The dist_cliente columns are not
                    // written.
                    if (db.insertWithOnConflict("registro_visita", null, visitaValues, SQLiteDatabase.CONFLICT_REPLACE) != -1)
                        Log.d("RegistroVisita", "RegistroVisita inserido");
                }
            }
            // The header goes in last, inside the same transaction as its clients.
            if (db.insert("agendamento_rota", null, rotaValues) != -1)
                Log.d("Agendamento_Rota", "AgendamentoRota inserido");

            db.setTransactionSuccessful();
        }finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the first row for the client, or a RegistroVisita with no fields set when there is
     * none. Indexes follow the current registro_visita create order, skipping the two distance
     * columns.
     */
    public RegistroVisita getRegistroVisita(int id_cliente){
        SQLiteDatabase db = getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from registro_visita where id_cliente = ?", new String[]{Integer.toString(id_cliente)});

        RegistroVisita registroVisita = new RegistroVisita();

        if(res.moveToNext()){
            registroVisita.setIdRegistroVisita(res.getInt(0));
            registroVisita.setIdPessoa(res.getInt(1));
            registroVisita.setIdCliente(res.getInt(2));
            registroVisita.setDataChegada(res.getLong(3));
            registroVisita.setLatitudeChegada(res.getDouble(4));
            registroVisita.setLongitudeChegada(res.getDouble(5));
            registroVisita.setPrecisaoChegada(res.getDouble(7));
            registroVisita.setDataSaida(res.getLong(8));
            registroVisita.setLatitudeSaida(res.getDouble(9));
            registroVisita.setLongitudeSaida(res.getDouble(10));
            registroVisita.setPrecisaoSaida(res.getDouble(12));
            registroVisita.setDataEntrega(res.getLong(13));
            registroVisita.setIdMotivo(res.getInt(14));
            // Any positive value in updated counts as true.
            registroVisita.setUpdated(res.getInt(15) > 0);
        }
        res.close();
        return registroVisita;
    }

    public List<RegistroVisita> getVisitas(){
        SQLiteDatabase db = getReadableDatabase();
        // Only rows flagged updated = 1 are returned.
        Cursor res =  db.rawQuery( "select * from registro_visita where updated = 1", null);
        // The list is presized to the cursor's row count.
        List<RegistroVisita> visitas = new ArrayList<RegistroVisita>(res.getCount());
        while(res.moveToNext()){
            RegistroVisita registroVisita = new RegistroVisita();

            registroVisita.setIdRegistroVisita(res.getInt(0));
            registroVisita.setIdPessoa(res.getInt(1));
            registroVisita.setIdCliente(res.getInt(2));
            registroVisita.setDataChegada(res.getLong(3));
            registroVisita.setLatitudeChegada(res.getDouble(4));
            registroVisita.setLongitudeChegada(res.getDouble(5));
            registroVisita.setPrecisaoChegada(res.getDouble(7));
            registroVisita.setDataSaida(res.getLong(8));
            registroVisita.setLatitudeSaida(res.getDouble(9));
            registroVisita.setLongitudeSaida(res.getDouble(10));
            registroVisita.setPrecisaoSaida(res.getDouble(12));
            registroVisita.setDataEntrega(res.getLong(13));
            registroVisita.setIdMotivo(res.getInt(14));
            registroVisita.setUpdated(res.getInt(15) > 0);

            visitas.add(registroVisita);
        }
        res.close();
        return visitas;
    }

    public List<MotivoDevolucao> getMotivos(){
        SQLiteDatabase db = getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from motivo_devolucao", null);
        // Reasons come back in no declared order. The table has no key, so duplicates stored by
        // insertMotivo are returned as separate entries.
        List<MotivoDevolucao> motivos = new ArrayList<MotivoDevolucao>(res.getCount());
        while(res.moveToNext()){
            MotivoDevolucao motivo = new MotivoDevolucao();

            motivo.setIdMotivo(res.getInt(0));
            motivo.setDescricao(res.getString(1));

            motivos.add(motivo);
        }
        res.close();
        return motivos;
    }

    /**
     * Each reason is appended outside any transaction with no duplicate check, so calling this
     * twice with the same list stores every reason twice.
     */
    public void insertMotivo(List<MotivoDevolucao> motivos){
        SQLiteDatabase db = getWritableDatabase();
        for(MotivoDevolucao motivo : motivos){
            ContentValues values = new ContentValues();
            values.put("id_motivo", motivo.getIdMotivo());
            values.put("ds_motivo", motivo.getDescricao());
            db.insert("motivo_devolucao", null, values);
        }
    }

    /**
     * db.insert reports a failed insert by returning -1 rather than throwing, and that result is
     * not checked here. A repeated timestamp is therefore dropped without notice.
     */
    public void insertCoordinate(long timestamp, double latitude, double longitude, float speed, float accuracy, float direction){
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("speed", speed);
        values.put("longitude", longitude);
        values.put("accuracy", accuracy);
        values.put("direction", direction);

        db.insert("coordinate", null, values);
    }


    /**
     * Removes the fix by its timestamp key. It is meant to follow getCoordinate once the oldest
     * fix has been handled.
     */
    public void deleteCoordinate(long timestamp){
        SQLiteDatabase db = getWritableDatabase();

        db.delete("coordinate", "timestamp = ?", new String[]{Long.toString(timestamp)});
    }

    /**
     * Returns an open cursor with at most one row, the lowest timestamp, and the caller must close
     * it. An empty table yields an empty cursor.
     */
    public Cursor getCoordinate(){
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery( "select * from coordinate order by timestamp limit 1", null);
    }

    /**
     * Rewrites every visit column except the id, matched by id_registroVisita, and a missing id
     * changes no row. The updated flag is copied from the object, so it must be true for
     * getVisitas to return the visit.
     */
    public void update(RegistroVisita registroVisita){
        SQLiteDatabase db = getWritableDatabase();

        ContentValues visitaValues = new ContentValues();

        visitaValues.put("id_pessoa", registroVisita.getIdPessoa());
        visitaValues.put("id_cliente", registroVisita.getIdCliente());
        visitaValues.put("dt_chegada", registroVisita.getDataChegada());
        visitaValues.put("lat_chegada", registroVisita.getLatitudeChegada());
        visitaValues.put("long_chegada", registroVisita.getLongitudeChegada());
        visitaValues.put("precisao_chegada", registroVisita.getPrecisaoChegada());
        visitaValues.put("dt_saida", registroVisita.getDataSaida());
        visitaValues.put("lat_saida", registroVisita.getLatitudeSaida());
        visitaValues.put("long_saida", registroVisita.getLongitudeSaida());
        visitaValues.put("precisao_saida", registroVisita.getPrecisaoSaida());
        visitaValues.put("dt_entrega", registroVisita.getDataEntrega());
        visitaValues.put("id_motivo", registroVisita.getIdMotivo());
        visitaValues.put("updated",registroVisita.isUpdated() ? 1 : 0 );

        db.update("registro_visita", visitaValues,"id_registroVisita = ?",
                new String[]{Integer.toString(registroVisita.getIdRegistroVisita())});
    }
}
