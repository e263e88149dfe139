/*
 * Pushes records from the app's local ORMLite database to a REST web service through Retrofit, and
 * marks them as sent once the server answers. syncAllDataBase is the entry point: when at least
 * one Pessoa exists it sends one status report, then queues one AsyncTask per record kind (token,
 * route, visit, form, trip), and syncTableWithDataBase sends each task to its sync method. A row
 * is pending when its id is negative or its synced flag is false; success callbacks flip that
 * marker and write the row back. Status reports are throttled by a lastSendLocation value kept in
 * default SharedPreferences and compared with SystemClock.elapsedRealtime. sendStatusTracker
 * retries a failed send a bounded number of times.
 */
package br.com.lanrenor.handover;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import br.com.lanrenor.handover.bean.Corrida;
import br.com.lanrenor.handover.bean.Documento;
import br.com.lanrenor.handover.bean.HToken;
import br.com.lanrenor.handover.bean.Pessoa;
import br.com.lanrenor.handover.bean.Point;
import br.com.lanrenor.handover.bean.Ponte;
import br.com.lanrenor.handover.bean.Rota;
import br.com.lanrenor.handover.bean.StatusRegistrado;
import br.com.lanrenor.handover.bean.StatusTracker;
import br.com.lanrenor.handover.bean.Visita;
import br.com.lanrenor.handover.bean.survey.FormularioAplicado;
import br.com.lanrenor.handover.service.retrofit.HandoverRetrofitService;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.squareup.okhttp.OkHttpClient;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class SynchronizeDatabase {
    /**
     * Every method reads this Service for resources, preferences, system services, the IMEI lookup
     * and the database helper.
     */
    Service context;
    /**
     * Keys for syncTableWithDataBase. They are final fields set from literals, so they are
     * constant expressions, and that is what lets them serve as switch case labels.
     */
    public final String IS_VISITA = "visita";
    public final String IS_STATUS = "status";
    public final String IS_ROTA = "rota";
    public final String IS_TOKEN = "token";
    public final String IS_FORMULARIO = "formulario";
    public final String IS_CORRIDA = "corrida";
    public SynchronizeDatabase(Service context) {
        this.context = context;
    }
    /**
     * Does nothing until a Pessoa row exists. The status send runs on the calling thread. The five
     * table syncs are each handed to their own AsyncTask, so this call returns before they finish.
     * IS_STATUS is not queued here; status goes through actualSendFromBuffer2 instead.
     */
    public void syncAllDataBase(){
        RuntimeExceptionDao<Pessoa, Integer> pessoaDao = ORMDBHelper.getHelper(context.getApplicationContext()).getPessoaDao();
        if(pessoaDao.countOf() > 0) {
            actualSendFromBuffer2();
            syncTableWithDataBase(IS_TOKEN);
            syncTableWithDataBase(IS_ROTA);
            syncTableWithDataBase(IS_VISITA);
            syncTableWithDataBase(IS_FORMULARIO);
            syncTableWithDataBase(IS_CORRIDA);
        }
    }
    /**
     * Runs the sync method that matches type on an AsyncTask worker thread, which keeps the
     * database reads and request setup off the caller's thread. The HTTP replies arrive later
     * through Retrofit callbacks. An unknown type matches no case, and the task only returns its
     * Intent.
     */
    public void syncTableWithDataBase(String type)
    {
        new AsyncTask<String, Void , Intent>()
        {
            @Override
            protected Intent doInBackground(String... params) {
                Bundle data = new Bundle();
                try
                {
                    // The Bundle always gets sendSuccess set to true before any sync runs, so the
                    // result says nothing about whether the server accepted the data.
                    data.putBoolean("sendSuccess", true);
                }
                catch (Exception ex)
                {
                    data.putString("ERR_MSG", ex.getMessage());
                }
                Intent res = new Intent();
                res.putExtras(data);

                // type is the enclosing method's parameter and is effectively final, which is why
                // the anonymous task can read it.
                switch (type) {
                    case IS_ROTA:
                        syncRoute();
                        break;
                    case IS_VISITA:
                        syncVisita();
                        break;
                    case IS_STATUS:
                        actualSend();
                        break;
                    case IS_TOKEN:
                        syncToken();
                        break;
                    case IS_FORMULARIO:
                        syncFormulario();
                        break;
                    case IS_CORRIDA:
                        syncCorridas();
                        break;
                }
                return res;
            }

            // Runs on the main thread after doInBackground, which is why the Toast for ERR_MSG can
            // be shown here.
            @Override
            protected void onPostExecute(Intent intent) {
                if(intent.hasExtra("ERR_MSG"))
                {
                    Toast.makeText(context.getBaseContext(), intent.getStringExtra("ERR_MSG"), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }
	/**
	 * Sends a route to finalizarRota only when it has a start or completion date and a negative
	 * id; a negative id marks a route not yet reported. On success the id is negated back to
	 * positive and the row is updated, so the next pass skips it. Example: a route with id -7 and
	 * a completion date is sent, then stored with id 7. A failure only logs, so the id stays
	 * negative and the next call sends the route again.
	 */
	public void syncRoute(){
		RestAdapter restAdapter = new RestAdapter.Builder()
				.setEndpoint(context.getString(R.string.webservice_name))
				.build();
		HandoverRetrofitService service = restAdapter.create(HandoverRetrofitService.class);
		RuntimeExceptionDao<Rota, Integer> rotaDao = ORMDBHelper.getHelper(context.getApplicationContext()).getRotaDao();
		Collection<Rota> rotaList = rotaDao.queryForAll();
		for(final Rota rt : rotaList){
            if(rt.getDataInicio() != null || rt.getDataConclusao() != null){
                if(rt.getId() < 0){
                    service.finalizarRota(context.getString(R.string.db_company), Utils.getInstance().getImei(context), rt, new retrofit.Callback<Response>() {
                        @Override
                        public void success(Response response, Response response2) {
                            Log.d("Rota fim Enviada","TRUE");
                            // The callback fetches its own DAO because it runs later, after this
                            // method has returned.
                            RuntimeExceptionDao<Rota, Integer> rotaDao = ORMDBHelper.getHelper(context.getApplicationContext()).getRotaDao();
                            // updateId rewrites the stored row's id (-7 becomes 7) and the object's.
                            rotaDao.updateId(rt, rt.getId()*-1);
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            Log.d("Rota fim Enviada","FAlSE");
                        }
                    });

                }
            }

        }
	}
    /**
     * Uses the same negative-id convention as syncRoute. Each HToken with a negative id triggers
     * one updateToken call that carries the constant 1, not the token itself, and success makes
     * the id positive. Example: id -3 is stored as 3 after a successful call.
     */
    public void syncToken(){
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(context.getString(R.string.webservice_name))
                .build();
        HandoverRetrofitService service = restAdapter.create(HandoverRetrofitService.class);
        RuntimeExceptionDao<HToken, Integer> tokenDao = ORMDBHelper.getHelper(context.getApplicationContext()).getHTokenDao();
        Collection<HToken> tokenList = tokenDao.queryForAll();
        for(final HToken ht : tokenList){
            if(ht.getId() < 0) {
                service.updateToken(context.getString(R.string.db_company), Utils.getInstance().getImei(context), 1, new retrofit.Callback<Response>() {
                    @Override
                    public void success(Response response, Response response2) {
                        // This log tag is the same one syncRoute uses, so token results appear
                        // under it too.
                        Log.d("Rota fim Enviada", "TRUE");
                        RuntimeExceptionDao<HToken, Integer> rotaDao = ORMDBHelper.getHelper(context.getApplicationContext()).getHTokenDao();
                        ht.setId(ht.getId() * -1);
                        rotaDao.update(ht);
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        Log.d("Rota fim Enviada", "FAlSE");
                    }
                });
            }
        }
    }
	/**
	 * Builds one Rota that carries every stored Visita. Each visit gets its Documento list ordered
	 * by id, and each document its StatusRegistrado list ordered by timestamp. The unsynced visits
	 * are then posted in a single setVisita request. The first stored route is used when one
	 * exists; otherwise a blank Rota is made only if there are visits, so with no routes and no
	 * visits nothing is sent.
	 */
	public void syncVisita(){
		RestAdapter restAdapter = new RestAdapter.Builder()
				.setEndpoint(context.getString(R.string.webservice_name))
				.build();
		HandoverRetrofitService service = restAdapter.create(HandoverRetrofitService.class);
		RuntimeExceptionDao<Rota, Integer> rotaDao = ORMDBHelper.getHelper(context.getApplicationContext()).getRotaDao();
		RuntimeExceptionDao<Visita, Integer> visitaDao = ORMDBHelper.getHelper(context.getApplicationContext()).getVisitaDao();
		RuntimeExceptionDao<Documento, Integer> documentoDao = ORMDBHelper.getHelper(context.getApplicationContext()).getDocumentoDao();
		RuntimeExceptionDao<StatusRegistrado, Integer> statusRegistradoDao = ORMDBHelper.getHelper(context.getApplicationContext()).getStatusRegistradoDao();
		QueryBuilder<Rota, Integer> queryBuilder = rotaDao.queryBuilder();
		QueryBuilder<Documento, Integer> queryDocumentoBuilder = documentoDao.queryBuilder();
		QueryBuilder<StatusRegistrado, Integer> queryStatusRegistradoBuilder = statusRegistradoDao.queryBuilder();
		Rota rota = null;
		try {
			// countOf guards queryForFirst, so an empty table skips the query. queryForFirst itself
			// asks for a single row (ORMLite 5 adds the LIMIT; one on the builder too doubled it).
			if(rotaDao.countOf() > 0) {
                rota = rotaDao.queryForFirst(queryBuilder.prepare());
            }
		} catch (SQLException e) {
			e.printStackTrace();
		}
		Collection<Visita> visitas = visitaDao.queryForAll();
		if(rota == null && visitas.size() > 0){
			rota = new Rota();
		}
		if(rota != null){
			try {
				rota.setVisitas(visitas);
				for(Visita v : rota.getVisitas())
				{
					// The same query builders are reused for every visit and document, each time
					// filtered by the parent's id on the visita or documento column.
					v.setDocumentos( documentoDao.query(queryDocumentoBuilder.orderBy("id", true).where().eq("visita",v.getId()).prepare()));
					for(Documento d : v.getDocumentos())
					{
						d.setStatus(statusRegistradoDao.query(queryStatusRegistradoBuilder.orderBy("timestamp", true).where().eq("documento",d.getId()).prepare()));
					}
				}
			} catch (SQLException e) {
				// If a query fails part-way, the later visits have no documents attached, but the
				// loop below still collects them for sending.
				e.printStackTrace();
			}
            List<Visita> visitaList = new ArrayList<>();
            final List<Visita> negativas = new ArrayList<>();
            for(Visita eachVisita : rota.getVisitas()){
                if(!eachVisita.isSynced()){
                    // A negative id is made positive before sending, so the server always receives
                    // the absolute value. Example: -12 is sent as 12.
                    if(eachVisita.getId() < 0){
                        negativas.add(eachVisita);
                        eachVisita.setId(Math.abs(eachVisita.getId()));
                    }
                    visitaList.add(eachVisita);
                }
            }
            if(visitaList.size() > 0) {
                service.setVisita(context.getString(R.string.db_company), Utils.getInstance().getImei(context), visitaList, new retrofit.Callback<Response>() {
                    @Override
                    public void success(Response response, Response response2) {
                        Log.d("Envio de Visita", "Success");
                        RuntimeExceptionDao<Visita, Integer> visitaDao = ORMDBHelper.getHelper(context.getApplicationContext()).getVisitaDao();
                        // visitaList holds the same objects that were sent, so the callback marks
                        // exactly what went out. A visit stored under a negative id has its id
                        // negated again, so its own row is updated (12 is saved as -12); other
                        // visits keep the positive id.
                        for (Visita v : visitaList) {
                            v.setSynced(true);
                            if (negativas.contains(v)) {
                                v.setId(-v.getId());
                            }
                            visitaDao.update(v);
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        Log.d("Envio de Visita", "Failure");
                        Log.d("Envio de Visita", retrofitError.getUrl());
                        if (retrofitError.getMessage() != null) {
                            Log.d("Envio de Visita", retrofitError.getMessage());
                        }
                    }
                });
            }

		}
	}

    /**
     * Posts every FormularioAplicado not yet synced in one request, and marks them all synced on
     * success. Dates are written as yyyy-MM-dd'T'HH:mm:ss, and both the read and connect timeouts
     * are raised to 120 seconds for this call.
     */
    public void syncFormulario(){

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(120, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(120, TimeUnit.SECONDS);
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(context.getString(R.string.webservice_name))
                .setConverter(new GsonConverter(gson))
                .setClient(new OkClient(okHttpClient))
                .build();
        HandoverRetrofitService service = restAdapter.create(HandoverRetrofitService.class);
        List<FormularioAplicado> todosFormulariosAplicados = ORMDBHelper.getHelper(context.getApplicationContext()).getFormularioAplicadoDao().queryForAll();
        List<FormularioAplicado> formulariosAplicados = new ArrayList<>();
        for(FormularioAplicado formularioAplicado : todosFormulariosAplicados){
            if(!formularioAplicado.isSynced()) {
                // The values of the respostas map are appended to respostascol before sending, so
                // the request carries the answers in that collection.
                formularioAplicado.getRespostascol().addAll(formularioAplicado.getRespostas().values());
                formulariosAplicados.add(formularioAplicado);
            }
        }

        if(formulariosAplicados.size()>0) {
            service.setFormularioAplicado(context.getString(R.string.db_company), Utils.getInstance().getImei(context), formulariosAplicados, new retrofit.Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    Log.d("Envio de Formularios", "Success");
                    RuntimeExceptionDao<FormularioAplicado, Integer> formularioAplicadoDao = ORMDBHelper.getHelper(context.getApplicationContext()).getFormularioAplicadoDao();
                    for (FormularioAplicado fa : formulariosAplicados) {
                        fa.setSynced(true);
                        formularioAplicadoDao.update(fa);
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    Log.d("Envio de Formularios", "Failure");
                    Log.d("Envio de Formularios", retrofitError.getUrl());
                    if (retrofitError.getMessage() != null) {
                        Log.d("Envio de Formularios", retrofitError.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Sends the StatusTracker table, throttled. It sends only when rows exist and either nothing
     * has been sent yet (-1) or more than intervalSendLocation milliseconds of elapsedRealtime
     * have passed since lastSendLocation. Example: with interval 60000, last 100000 and now
     * 170000, 170000 > 160000, so it sends. With an empty table it instead sends one generated
     * placeholder status, under the same interval check.
     */
    public void actualSend(){
        RuntimeExceptionDao<StatusTracker, Integer> statusTrackerDao = ORMDBHelper.getHelper(context.getApplicationContext()).getStatusTrackerDao();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        boolean isToSend = false;
        long lastSendLocation = sharedPreferences.getLong("lastSendLocation", -1);
        long now = SystemClock.elapsedRealtime();
        if(statusTrackerDao.countOf() > 0) {
            if (lastSendLocation == -1 || now > context.getResources().getInteger(R.integer.intervalSendLocation)+lastSendLocation) {
                isToSend = true;
            }
        }
        if(isToSend) {
            // The time is saved before sending, so even a failed send waits a full interval before
            // the next attempt.
            editor.putLong("lastSendLocation", SystemClock.elapsedRealtime());
            editor.commit();

            List<StatusTracker> statusTrackerList = null;
            try {
                statusTrackerList = statusTrackerDao.queryForAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (statusTrackerList != null) {
                // Rows are flagged as synchronizing in the database, but setAllSynchronizingDB
                // restores each in-memory flag. So the filter below still sees each row's previous
                // state and skips only rows that were already synchronizing.
                setAllSynchronizingDB(statusTrackerList, true);
                Log.d("Location send", "trying...");

                // The inner loop takes at most one row per pass, so each row goes out in its own
                // request with no retry (ttl 0). i advances even for skipped rows, which is what
                // ends the outer loop.
                for(int i = 0; i < statusTrackerList.size();) {
                    List<StatusTracker> lote = new ArrayList<StatusTracker>();

                    for (int j = 0; j < 1 && i < statusTrackerList.size(); j++, i++) {
                        if (!statusTrackerList.get(i).isSynchronizing()) {
                            lote.add(statusTrackerList.get(i));

                        }
                    }
                    if (lote.size() > 0) {
                        sendStatusTracker(lote, 0);
                    }
                }

            }

        }else{
            if(statusTrackerDao.countOf() <= 0) {
                StatusTracker sendVoidStatus = generateEmptyStatus();
                if (sendVoidStatus != null) {
                    if (lastSendLocation == -1 || now > context.getResources().getInteger(R.integer.intervalSendLocation)+lastSendLocation) {
                        editor.putLong("lastSendLocation", SystemClock.elapsedRealtime());
                        editor.commit();
                        // ttl 1 allows one retry if the placeholder send fails.
                        sendStatusTracker(Arrays.asList(sendVoidStatus), 1);
                    }
                }
            }
        }
    }

    /**
     * Reads pending statuses from BufferStatusTracker's TreeMap instead of the table, with the
     * same throttle as actualSend. elapsedRealtime restarts from zero on reboot, so a stored time
     * greater than now is reset to -1. Any exception is caught and ends in a forced restart of the
     * buffer.
     */
    public void actualSendFromBuffer(){
        try {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        long lastSendLocation = sharedPreferences.getLong("lastSendLocation", -1);
        long now = SystemClock.elapsedRealtime();
        if(now < lastSendLocation){
            editor.putLong("lastSendLocation",-1);
            editor.commit();
            editor.apply();
        }
        BufferStatusTracker bufferStatusTracker = BufferStatusTracker.getInstance(context);
            Log.d("BufferStatusTracker", "Size: " + String.valueOf(bufferStatusTracker.getSetBuffer().size()));
            boolean isToSend = false;
            if(bufferStatusTracker.getSetBuffer().size() > 0) {
                if (lastSendLocation == -1 || now > context.getResources().getInteger(R.integer.intervalSendLocation)+lastSendLocation) {
                    isToSend = true;
                }
            }
            if(isToSend) {
                editor.putLong("lastSendLocation", SystemClock.elapsedRealtime());
                editor.commit();

                TreeMap<Long, StatusTracker> statusTrackerMap = bufferStatusTracker.getSetBuffer();
                if (statusTrackerMap != null) {
                    setAllSynchronizing(statusTrackerMap.values(), true);
                    Log.d("Location send", "trying...");
                    List<StatusTracker> lote = new ArrayList<StatusTracker>();
                    // send in batches of 10
                    for (StatusTracker st : statusTrackerMap.values()) {
                        // The size check comes before the add, so a full batch is sent only when
                        // an eleventh unsent status arrives; the remainder goes out after the
                        // loop. Example: 25 unsent statuses go out as 10, 10 and 5. Already-sent
                        // entries are skipped and don't count toward a batch.
                        if(lote.size() == 10){
                            sendStatusTracker(lote, 0);
                            lote = new ArrayList<StatusTracker>();
                        }
                        if (!st.isSended()) {
                            lote.add(st);
                        }
                    }
                    if (lote.size() > 0) {
                        sendStatusTracker(lote, 0);
                    }
                }

            }else{
                if(bufferStatusTracker.getSetBuffer().size() <= 0) {
                    StatusTracker sendVoidStatus = generateEmptyStatus();
                    if (sendVoidStatus != null) {
                        if (lastSendLocation == -1 || now > context.getResources().getInteger(R.integer.intervalSendLocation)+lastSendLocation) {
                            editor.putLong("lastSendLocation", SystemClock.elapsedRealtime());
                            editor.commit();
                            sendStatusTracker(Arrays.asList(sendVoidStatus), 1);
                        }
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();

            BufferStatusTracker bst = BufferStatusTracker.getInstance(context);
            bst.forceRestartBuffer();
        }
    }

    /**
     * Sends a single status and ignores stored rows. It uses the last status saved as JSON under
     * the statusTracker preference key, or a generated placeholder when nothing is saved. It
     * shares the elapsedRealtime throttle and the reboot reset with actualSendFromBuffer, and
     * allows one retry (ttl 1).
     */
    public void actualSendFromBuffer2(){
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            long lastSendLocation = sharedPreferences.getLong("lastSendLocation", -1);
            long now = SystemClock.elapsedRealtime();
            if(now < lastSendLocation){
                editor.putLong("lastSendLocation",-1);
                editor.commit();
                editor.apply();
            }
            boolean isToSend = false;
            if (lastSendLocation == -1 || now > context.getResources().getInteger(R.integer.intervalSendLocation)+lastSendLocation) {
                isToSend = true;
            }
            if(isToSend) {
                editor.putLong("lastSendLocation", SystemClock.elapsedRealtime());
                editor.commit();

                Gson gson = new Gson();
                StatusTracker statusTrackerLast = null;
                // default is only the fallback returned when the key is absent, so a value equal
                // to it means no status has been saved.
                if(!sharedPreferences.getString("statusTracker", "default").equals("default")){
                    statusTrackerLast = gson.fromJson(sharedPreferences.getString("statusTracker", "default"), StatusTracker.class);
                }

                if (statusTrackerLast == null) {
                    StatusTracker sendVoidStatus = generateEmptyStatus();
                    if (sendVoidStatus != null) {
                        sendStatusTracker(Arrays.asList(sendVoidStatus), 1);
                    }
                }
                else{
                    sendStatusTracker(Arrays.asList(statusTrackerLast), 1);
                }

            }
        }catch(Exception ex){
            ex.printStackTrace();

            BufferStatusTracker bst = BufferStatusTracker.getInstance(context);
            bst.forceRestartBuffer();
        }
    }

    /**
     * Writes value as the synchronizing flag of each row, then puts the object's previous flag
     * back in memory. Afterwards the database holds value while the objects keep their old state,
     * and actualSend's filter reads that old state.
     */
    private void setAllSynchronizingDB(List<StatusTracker> statusTrackers, boolean value){
        RuntimeExceptionDao<StatusTracker, Integer> statusTrackerDao = ORMDBHelper.getHelper(context.getApplicationContext()).getStatusTrackerDao();
        for(StatusTracker st : statusTrackers) {
            boolean wasSynchronizing = st.isSynchronizing();
            st.setSynchronizing(value);
            statusTrackerDao.update(st);
            st.setSynchronizing(wasSynchronizing); //REVERSE
        }
    }

    /**
     * Unlike setAllSynchronizingDB, this leaves value on the objects as well. Null or empty input
     * does nothing. Entries are written through the StatusTracker DAO even when they came from the
     * buffer.
     */
    private void setAllSynchronizing(Collection<StatusTracker> statusTrackers, boolean value){
        RuntimeExceptionDao<StatusTracker, Integer> statusTrackerDao = ORMDBHelper.getHelper(context.getApplicationContext()).getStatusTrackerDao();
        if(statusTrackers!=null) {
            if (statusTrackers.size() > 0) {
                for (StatusTracker st : statusTrackers) {
                    st.setSynchronizing(value);
                    statusTrackerDao.update(st);
                }
            }
        }
    }

    /**
     * Posts a Ponte with the whole statusTracker list and lastStatus set to its first entry (null
     * for an empty list). On success every entry in the list is marked sended and updated. On
     * failure their synchronizing flag is cleared and the call repeats with ttl reduced by one.
     * Example: ttl 1 allows at most two attempts, ttl 0 only one.
     */
    private void sendStatusTracker(final List<StatusTracker> statusTracker, final int ttl){
        StatusTracker statusTrackerLast = null;
        if(statusTracker.size() >0){
            statusTrackerLast = statusTracker.get(0);
        }

        // final so the callbacks can include it in their log lines.
        final String imei = Utils.getInstance().getImei(context.getApplicationContext());
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(context.getString(R.string.webservice_name))
                .build();

        HandoverRetrofitService service = restAdapter.create(HandoverRetrofitService.class);
        Ponte ponte = new Ponte();
        ponte.setStatus(statusTracker);
        ponte.setLastStatus(statusTrackerLast);

        service.addCoordinates(context.getString(R.string.db_company), imei, ponte, new retrofit.Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                Log.d("Envio de Status", " success "+ statusTracker.size() + " " + imei);
                RuntimeExceptionDao<StatusTracker, Integer> statusTrackerDao = ORMDBHelper.getHelper(context.getApplicationContext()).getStatusTrackerDao();

                for(StatusTracker st : statusTracker)
                {
                    st.setSended(true);
                    statusTrackerDao.update(st);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                setAllSynchronizing(statusTracker, false);

                if(retrofitError.getMessage()!=null)
                    Log.d("Envio de Status", retrofitError.getMessage() + statusTracker.size() + imei);
                if(ttl > 0) {
                    sendStatusTracker(statusTracker, ttl - 1);
                }
            }
        });

    }

    /**
     * Deletes each given row, sums the counts the DAO returns, and logs a total only when at least
     * one row was deleted. An empty list does nothing.
     */
    public void deleteTheseStatusTrackers(List<StatusTracker> lst){
        if(lst.size()>0) {
            int statusDelete = 0;
            RuntimeExceptionDao<StatusTracker, Integer> statusTrackerDao = ORMDBHelper.getHelper(context.getApplicationContext()).getStatusTrackerDao();
            for (StatusTracker st : lst) {
                statusDelete += statusTrackerDao.delete(st);
                Log.d("DEBUG Envio de Status", "Deletada ID: " + st.getTimestamp());
            }
            if (statusDelete > 0) {
                Log.d("DEBUG Envio de Status", "Conseguiu deletar " + String.valueOf(statusDelete));
            }
        }
    }

    /**
     * Builds a placeholder status with zero coordinates, speed, altitude, accuracy and direction,
     * stamped with a time derived from the last trusted clock reading in preferences. Returns null
     * when no positive trusted timestamp is stored, or when elapsedRealtime is not past the stored
     * elapsedTime, as happens after a reboot.
     */
    public StatusTracker generateEmptyStatus(){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        StatusTracker statusTracker = null;

        LocationManager manager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
        boolean gpsEnable = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Log.d("GPS Enabled", Boolean.toString(gpsEnable));

        long elapsedTime = SystemClock.elapsedRealtime();

        long trustedTimestamp = sharedPreferences.getLong("timestamp", -1);
        long trustedElapsedTime = sharedPreferences.getLong("elapsedTime", -1);

        if(trustedTimestamp > 0 && elapsedTime > trustedElapsedTime){
            // Adds the time elapsed since the trusted reading. Example: timestamp 1000000, stored
            // elapsedTime 5000 and now 8000 give 1003000.
            long fixedTimestamp = trustedTimestamp + (elapsedTime - trustedElapsedTime);

            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver for the sticky battery broadcast only returns its last
            // Intent; it does not subscribe to anything.
            Intent batteryStatus = context.getBaseContext().registerReceiver(null, ifilter);

            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // Example: level 45 on scale 100 gives 45.0 percent.
            double batteryPct = level / (float) scale * 100.0;
            Log.d("Battery Level", Double.toString(batteryPct));

            boolean networkWifiConnection = haveNetworkWiFiConnection();
            boolean networkMobileConnection = haveNetworkMobileConnection();

            Log.d("Network Connection", Boolean.toString(networkWifiConnection));

            statusTracker = new StatusTracker();
            Point coordinatePoint = new Point();
            coordinatePoint.setLongitude(0.0);
            coordinatePoint.setLatitude(0.0);
            statusTracker.setTimestamp(fixedTimestamp);
            statusTracker.setPoint(coordinatePoint);
            statusTracker.setSpeed(0.0);
            statusTracker.setAccuracy(0.0);
            statusTracker.setSended(false);
            statusTracker.setAltitude(0.0);
            statusTracker.setSynchronizing(false);
            // Activity falls back to 0 when no DetectedActivity has been stored.
            statusTracker.setActivity(sharedPreferences.getInt("DetectedActivity", 0));
            statusTracker.setDirection(0.0);
            statusTracker.setBatteryLevel(batteryPct);
            statusTracker.setGpsEnabled(gpsEnable);
            statusTracker.setWifiEnabled(networkWifiConnection);
            statusTracker.setMobileEnabled(networkMobileConnection);
        }

        return statusTracker;
    }

    /**
     * True when any network whose type name is WIFI, ignoring case, reports as connected. The loop
     * doesn't stop early, but the result is the same.
     */
    private boolean haveNetworkWiFiConnection() {
        boolean haveConnectedWifi = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
        }
        return haveConnectedWifi;
    }

    /**
     * Same scan as haveNetworkWiFiConnection, matching the MOBILE type name instead.
     */
    private boolean haveNetworkMobileConnection() {
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }
        return haveConnectedMobile;
    }

    /**
     * Sends each unsynced Corrida with a nonzero idMotorista in its own setCorrida request, using
     * the same date format as syncFormulario. Trips with idMotorista 0 are skipped and stay
     * unsynced. Success sets sincronizado and saves the row with createOrUpdate; a failure leaves
     * the trip for the next call.
     */
    public void syncCorridas(){
        // final so the success callbacks can reuse this DAO to save each trip.
        final RuntimeExceptionDao<Corrida, Integer> corridaDao = ORMDBHelper.getHelper(context.getApplicationContext()).getCorridaDao();
        if(corridaDao.countOf() > 0) {

            List<Corrida> listCorrida = corridaDao.queryForAll();
            if(listCorrida.size()>0)
                Log.d("syncCorridas", "size: "+listCorrida.size());
            for (final Corrida corrida : listCorrida) {
                if (!corrida.isSincronizado()) {
                    if(corrida.getIdMotorista()!=0) {
                        Gson gson = new GsonBuilder()
                                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                                .create();
                        RestAdapter restAdapter = new RestAdapter.Builder()
                                .setEndpoint(context.getString(R.string.webservice_name))
                                .setConverter(new GsonConverter(gson))
                                .build();
                        HandoverRetrofitService service = restAdapter.create(HandoverRetrofitService.class);

                        service.setCorrida(
                                context.getString(R.string.db_company),
                                Utils.getInstance().getImei(context.getApplicationContext()),
                                corrida, new retrofit.Callback<Response>() {
                                    @Override
                                    public void success(Response response, Response response2) {
                                        corrida.setSincronizado(true);
                                        corridaDao.createOrUpdate(corrida);
                                        Log.d("Corrida Enviada", "TRUE");

                                    }

                                    @Override
                                    public void failure(RetrofitError retrofitError) {

                                        Log.d("Corrida Enviada", "FAlSE");
                                    }
                                });
                    }
                }
            }
        }
    }

}
