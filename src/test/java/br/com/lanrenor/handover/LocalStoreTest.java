/*
 * Exercises the app's two SQLite helpers, ORMDBHelper and DBHelper, under Robolectric, using rows
 * parsed from stubs/server/data.json. Both helpers are process-wide singletons, so setUp closes
 * and clears them through reflection, and tests that replace the database file call reset again
 * before reopening so that getHelper runs the version upgrade. Expected schemas are not written
 * out: schema() captures every table and its columns from a freshly created database, and that map
 * is compared with the one after a truncate, recreate or upgrade. A table or column added to the
 * helpers is therefore checked without editing these tests.
 */
package br.com.lanrenor.handover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lanrenor.handover.bean.Corrida;
import br.com.lanrenor.handover.bean.Documento;
import br.com.lanrenor.handover.bean.HToken;
import br.com.lanrenor.handover.bean.Pessoa;
import br.com.lanrenor.handover.bean.Rota;
import br.com.lanrenor.handover.bean.StatusDocumento;
import br.com.lanrenor.handover.bean.StatusRegistrado;
import br.com.lanrenor.handover.bean.StatusTracker;
import br.com.lanrenor.handover.bean.Visita;
import br.com.lanrenor.handover.entity.MotivoDevolucao;
import br.com.lanrenor.handover.entity.RegistroVisita;
import br.com.lanrenor.handover.entity.RotaCliente;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The app's local stores: ORMDBHelper as the screens use it, its upgrade and truncations, and DBHelper. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

    /**
     * Parses the dates in data.json with the same pattern the Retrofit converter in RidesTest
     * uses, so rows built here match the ones the app would store.
     */
    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
    private Context context;
    private JsonObject data;

    @Before
    public void setUp() throws Exception {
        // No server here: only the two process-wide helpers are started afresh.
        reset(ORMDBHelper.class);
        // Both helpers are cleared, not only the one a test uses, so no database file stays open
        // from an earlier test.
        reset(DBHelper.class);
        context = TestSupport.context();
        // The path is relative to the working directory of the test run, so running from another
        // directory fails here with a FileNotFoundException.
        try (FileReader reader = new FileReader("stubs/server/data.json")) {
            data = gson.fromJson(reader, JsonObject.class);
        }
    }

    @Test
    public void keepsARouteWithVisitsDocumentsStatusesAndArrival() throws Exception {
        // setUp left the singleton empty, so this call opens or creates the database afresh.
        ORMDBHelper helper = ORMDBHelper.getHelper(context);
        RuntimeExceptionDao<Rota, Integer> rotaDao = helper.getRotaDao();
        RuntimeExceptionDao<Visita, Integer> visitaDao = helper.getVisitaDao();
        RuntimeExceptionDao<Documento, Integer> documentoDao = helper.getDocumentoDao();
        RuntimeExceptionDao<StatusRegistrado, Integer> statusRegistradoDao = helper.getStatusRegistradoDao();

        // The server's route 501, stored as RotaListActivity.loadRoute stores it, with its documents
        // and their statuses.
        Rota rotaServer = gson.fromJson(data.getAsJsonArray("rotas").get(0), Rota.class);
        // The route row goes in first; each visit then refers to it only by id through setRota.
        rotaDao.create(rotaServer);
        for (Visita v : rotaServer.getVisitas()) {
            v.setRota(rotaServer.getId());
            v.setSynced(true);
            // createIfNotExists leaves an already stored visit with the same id untouched, whereas
            // create, used below, raises on a duplicate key.
            visitaDao.createIfNotExists(v);
            for (Documento d : v.getDocumentos()) {
                // No link is set on documents or statuses here, so the visita and documento
                // columns queried further down hold the values parsed from data.json.
                documentoDao.create(d);
                for (StatusRegistrado s : d.getStatus()) {
                    statusRegistradoDao.create(s);
                }
            }
        }
        // A status added as DrawDocument adds it, and the arrival as VisitaFragment.registrarChegada saves it.
        Visita visita = visitaDao.queryForId(601);
        Documento doc = documentoDao.queryForId(702);
        // The expected text below reads "1 Entrega efetivada@1767600000000", so the first
        // statusDocumento entry has id 1 and this status carries that timestamp.
        StatusRegistrado added = new StatusRegistrado(gson.fromJson(data.getAsJsonArray("statusDocumento").get(0), StatusDocumento.class), 1767600000000L);
        added.setDocumento(doc.getId());
        statusRegistradoDao.create(added);
        StatusTracker chegada = gson.fromJson("{\"timestamp\":1767599000000,\"point\":{\"latitude\":-23.5637,\"longitude\":-46.6701},\"accuracy\":8}", StatusTracker.class);
        visita.setChegada(chegada);
        // This is the only visit marked unsynced, and the count at the end of the test relies on
        // that.
        visita.setSynced(false);
        // update rewrites the whole row by its id, so the arrival and the synced flag are stored
        // together.
        visitaDao.update(visita);

        // Read back as RotaListActivity.reloadRoute reads it.
        Rota rota = rotaDao.queryForFirst(rotaDao.queryBuilder().orderBy("dataInicio", false).where().isNull("dataConclusao").prepare());
        assertEquals(Integer.valueOf(501), rota.getId());
        assertEquals(rotaServer.getDataInicio(), rota.getDataInicio());
        // The expected order [601, 602, -603] shows that the visits come back in planned order,
        // not id order, because a negative id would otherwise sort first.
        rota.setVisitas(visitaDao.query(visitaDao.queryBuilder().orderBy("ordemPlanejada", true).where().eq("rota", rota.getId()).prepare()));
        List<Integer> ids = new ArrayList<>();
        // A TreeMap makes statuses.toString() list documents by id, whatever order the visits came
        // in.
        Map<Integer, String> statuses = new TreeMap<>();
        for (Visita v : rota.getVisitas()) {
            ids.add(v.getId());
            v.setDocumentos(documentoDao.query(documentoDao.queryBuilder().orderBy("id", true).where().eq("visita", v.getId()).prepare()));
            for (Documento d : v.getDocumentos()) {
                d.setStatus(statusRegistradoDao.query(statusRegistradoDao.queryBuilder().orderBy("timestamp", true).where().eq("documento", d.getId()).prepare()));
                StringBuilder text = new StringBuilder();
                for (StatusRegistrado s : d.getStatus()) {
                    // Statuses are concatenated with no separator, so a document without statuses
                    // maps to "". For 702, the only status is the one added above: "1 Entrega
                    // efetivada@1767600000000".
                    text.append(s.getStatus().getId()).append(' ').append(s.getStatus()).append('@').append(s.getTimestamp());
                }
                statuses.put(d.getId(), text.toString());
            }
        }
        assertEquals(Arrays.asList(601, 602, -603), ids);
        assertEquals("{701=, 702=1 Entrega efetivada@1767600000000, 703=2 Cliente ausente@1767598200000}", statuses.toString());
        // The first visit in planned order is 601, the one updated above.
        Visita first = rota.getVisitas().iterator().next();
        assertFalse(first.isSynced());
        assertEquals(1767599000000L, first.getChegada().getTimestamp());
        assertEquals(-46.6701, first.getChegada().getPoint().getLongitude(), 0);
        // The test never sets the coordinate, so this latitude comes from the stored server row.
        assertEquals(-23.5637, first.getCoordenada().getLatitude(), 0);
        assertNull(first.getSaida());
        // SynchronizeDatabase.syncVisita sends exactly the unsynced visits.
        int unsynced = 0;
        // This counts visits across every stored route, not only route 501.
        for (Visita v : visitaDao.queryForAll()) {
            unsynced += v.isSynced() ? 0 : 1;
        }
        assertEquals(1, unsynced);
    }

    @Test
    public void logoutAndClearDeviceEmptyTheirTablesAndKeepTheToken() throws Exception {
        ORMDBHelper helper = ORMDBHelper.getHelper(context);
        // Captured before any rows are written, as the reference for the table set after the drop
        // and recreate.
        Map<String, String> fresh = schema(helper.getReadableDatabase());
        helper.getPessoaDao().create(gson.fromJson(data.getAsJsonObject("pessoas").get(TestSupport.IMEI), Pessoa.class));
        helper.getCorridaDao().create(gson.fromJson(data.getAsJsonArray("corridas").get(0), Corrida.class));
        helper.getStatusDocumentoDao().create(gson.fromJson(data.getAsJsonArray("statusDocumento").get(0), StatusDocumento.class));
        HToken token = new HToken();
        token.setId(-3);
        helper.getHTokenDao().create(token);

        // Logout (ActivityCorridas.makeLogout, ChecagemLogoutAutomatico) and NewCurrentTime after a reboot.
        helper.truncatePessoa();
        helper.truncateStatusDocumentos();
        assertEquals(0, helper.getPessoaDao().countOf());
        assertEquals(0, helper.getStatusDocumentoDao().countOf());
        assertEquals(1, helper.getCorridaDao().countOf());

        // Clear device (ActivityCorridas / RotaListActivity): every table empty and present, the token kept.
        helper.dropAllTables();
        helper.createAllTables();
        assertEquals(0, helper.getCorridaDao().countOf());
        assertEquals(0, helper.getRotaClienteDao().countOf());
        assertEquals(fresh, schema(helper.getReadableDatabase()));
        assertEquals(-3, helper.getHTokenDao().queryForAll().get(0).getId());
    }

    @Test
    public void theStartCreatesEveryTableThatIsMissing() throws Exception {
        ORMDBHelper helper = ORMDBHelper.getHelper(context);
        Map<String, String> fresh = schema(helper.getReadableDatabase());
        helper.dropAllTables();
        // Restoring the same schema after a full drop shows every table is covered by this call.
        helper.createIfNotExistAllTables(); // as HANDOVER does on each start
        assertEquals(fresh, schema(helper.getReadableDatabase()));
    }

    @Test
    public void upgradeFromVersionOneRebuildsEveryTable() throws Exception {
        // The reference schema comes from a freshly created file; reset then closes it so the file
        // can be deleted and replaced.
        Map<String, String> fresh = schema(ORMDBHelper.getHelper(context).getReadableDatabase());
        reset(ORMDBHelper.class);
        context.deleteDatabase("Handover.db");
        // Version 1: older column sets of some of today's tables, with rows.
        SQLiteDatabase old = context.openOrCreateDatabase("Handover.db", 0, null);
        // These column sets differ from today's, so a schema match after reopening shows the
        // tables were rebuilt, not kept.
        old.execSQL("CREATE TABLE `visita` (`id` INTEGER, `nome` VARCHAR, `rota` INTEGER NOT NULL, `synced` BOOLEAN, PRIMARY KEY (`id`))");
        old.execSQL("CREATE TABLE `rota` (`id` INTEGER, `nomeRota` VARCHAR, PRIMARY KEY (`id`))");
        old.execSQL("CREATE TABLE `pessoa` (`id` INTEGER, `nmpessoa` VARCHAR, PRIMARY KEY (`id`))");
        old.execSQL("CREATE TABLE `token` (`id` INTEGER, `checked` BOOLEAN, PRIMARY KEY (`id`))");
        old.execSQL("INSERT INTO visita VALUES (601, 'Farmácia', 501, 0)");
        old.execSQL("INSERT INTO rota VALUES (501, 'Entregas')");
        old.execSQL("INSERT INTO pessoa VALUES (1, 'Carlos')");
        old.execSQL("INSERT INTO token VALUES (-3, 0)");
        // A version below the helper's own makes SQLiteOpenHelper call onUpgrade on the next open.
        old.setVersion(1);
        old.close();

        ORMDBHelper helper = ORMDBHelper.getHelper(context);
        assertEquals(fresh, schema(helper.getReadableDatabase()));
        // onUpgrade drops the old data and recreates as onCreate does, with its two RotaCliente rows.
        assertEquals(0, helper.getVisitaDao().countOf());
        assertEquals(0, helper.getRotaDao().countOf());
        assertEquals(0, helper.getPessoaDao().countOf());
        assertEquals(0, helper.getHTokenDao().countOf());
        // The old file had no RotaCliente table, so these two rows are the ones creation inserts.
        assertEquals(2, helper.getRotaClienteDao().countOf());
    }

    @Test
    public void legacyStoreUpgradesToTheFreshSchemaAndReadsItsRows() throws Exception {
        String name = context.getString(R.string.database_name);
        // DBHelper's reference schema is captured from a fresh file the same way, then that file
        // is closed and deleted.
        Map<String, String> fresh = schema(DBHelper.getHelper(context).getReadableDatabase());
        reset(DBHelper.class);
        context.deleteDatabase(name);
        // Version 9 as the upgrade steps left it, with a queued coordinate.
        SQLiteDatabase old = context.openOrCreateDatabase(name, 0, null);
        // One coordinate row is stored so the upgrade from version 9 can be checked for keeping
        // it.
        old.execSQL("create table coordinate (timestamp long primary key,latitude double,longitude double,speed float,accuracy float,direction float)");
        old.execSQL("create table agendamento_rota (id_rota int,ds_rota varchar(255),dt_inicio date,ds_situacao varchar(255))");
        old.execSQL("create table rota_cliente (id_rotaCliente int,id_cliente int,nome varchar(255),endereco varchar(255),latitude double,longitude double,prioridade int,horaPlanejada date,id_execucaorota int,nr_ordgemplanejada int)");
        old.execSQL("create table registro_visita (id_registroVisita int primary key,id_pessoa int,id_cliente int,dt_chegada long,lat_chegada double,long_chegada double,dist_clienteChegada double,precisao_chegada double,dt_saida long,lat_saida double,long_saida double,dist_clienteSaida double,precisao_saida double, inserted int default 0, updated int default 0)");
        old.execSQL("insert into coordinate values (1767599000000, -23.5, -46.6, 3, 8, 90)");
        old.setVersion(9);
        old.close();

        DBHelper db = DBHelper.getHelper(context);
        assertEquals(fresh, schema(db.getReadableDatabase()));
        // Column 0 is the timestamp, which shows the queued row survived the upgrade.
        try (Cursor c = db.getCoordinate()) {
            assertTrue(c.moveToNext());
            assertEquals(1767599000000L, c.getLong(0));
        }

        MotivoDevolucao motivo = new MotivoDevolucao();
        motivo.setIdMotivo(3);
        motivo.setDescricao("Cliente ausente");
        db.insertMotivo(Arrays.asList(motivo));
        assertEquals("Cliente ausente", db.getMotivos().get(0).getDescricao());

        // A route for today with one stop whose visit was delivered with reason 3 and is pending upload.
        RegistroVisita registro = new RegistroVisita();
        registro.setIdRegistroVisita(11);
        registro.setIdCliente(7);
        registro.setDataEntrega(1767599500000L);
        registro.setIdMotivo(3);
        // updated=true marks the visit pending; getVisitas returns it here and no longer returns
        // it once the flag is cleared below.
        registro.setUpdated(true);
        RotaCliente cliente = new RotaCliente();
        cliente.setIdCliente(7);
        cliente.setNome("Farmácia");
        cliente.setVisita(registro);
        // Fully qualified because the imported Rota is the bean class used by ORMDBHelper.
        br.com.lanrenor.handover.entity.Rota rota = new br.com.lanrenor.handover.entity.Rota();
        rota.setIdRota(40);
        rota.setDataInicio(new Date());
        // Wrapped in an ArrayList so the helper gets a list it can change; Arrays.asList alone has
        // a fixed size.
        rota.setClientes(new ArrayList<>(Arrays.asList(cliente)));
        db.insertRota(rota);

        // Read back through getRota's nested clients, checking the visit's reason, delivery time
        // and flag made the round trip.
        RegistroVisita lida = db.getRota().getClientes().get(0).getVisita();
        assertEquals(Integer.valueOf(3), lida.getIdMotivo());
        assertEquals(Long.valueOf(1767599500000L), lida.getDataEntrega());
        assertTrue(lida.isUpdated());
        List<RegistroVisita> pendentes = db.getVisitas();
        assertEquals(1, pendentes.size());
        assertTrue(pendentes.get(0).isUpdated());
        lida.setUpdated(false);
        db.update(lida);
        assertEquals(0, db.getVisitas().size());
        // After encerrarRota, getRota finds no route and returns null.
        db.encerrarRota(rota);
        assertNull(db.getRota());
    }

    /** Table name to its columns (name and type, in order). */
    private static Map<String, String> schema(SQLiteDatabase db) {
        // A TreeMap keys tables by name, so two schemas compare equal whatever order the tables
        // were created in; column order within a table still counts.
        Map<String, String> tables = new TreeMap<>();
        // android_metadata is left out, as it is a table Android adds, not one of the app's.
        try (Cursor t = db.rawQuery("select name from sqlite_master where type = 'table' and name not like 'android_%'", null)) {
            while (t.moveToNext()) {
                StringBuilder columns = new StringBuilder();
                try (Cursor c = db.rawQuery("pragma table_info(`" + t.getString(0) + "`)", null)) {
                    while (c.moveToNext()) {
                        // Each column becomes "name type,", e.g. the old visita table gives "id
                        // INTEGER,nome VARCHAR,rota INTEGER,synced BOOLEAN,".
                        columns.append(c.getString(1)).append(' ').append(c.getString(2)).append(',');
                    }
                }
                tables.put(t.getString(0), columns.toString());
            }
        }
        return tables;
    }

    /** Closes the process-wide helper, so that the next getHelper opens the file anew. */
    private static void reset(Class<? extends android.database.sqlite.SQLiteOpenHelper> type) throws Exception {
        // Reads the static field "instance" by reflection, so renaming that field makes this throw
        // NoSuchFieldException.
        Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        android.database.sqlite.SQLiteOpenHelper helper = (android.database.sqlite.SQLiteOpenHelper) field.get(null);
        if (helper != null) {
            // Closing releases the file, so deleteDatabase and a later reopen work on it.
            helper.close();
        }
        // Clearing the field makes the next getHelper build a new helper.
        field.set(null, null);
    }
}
