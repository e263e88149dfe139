/*
 * Shows the stops of one ride's activity plan and carries that ride from start to finish. The ride
 * arrives as a serializable intent extra in onCreate. loadRoute then fetches the matching route
 * from the web service, merges it into the local ORMLite tables and fills the list, whose item
 * clicks open the map or survey screens. A main-thread Handler repeats that refresh every two
 * minutes, and a swipe, a resume or an OK result from a child screen triggers it as well. The main
 * button first sets the ride status to "E" and uploads it; a second press fetches the accepted
 * ride, checks that every visit has a departure, asks for a value when it is zero, and
 * finalizarCorrida marks the ride "F", sets the person online and returns to the rides list.
 */
package br.com.lanrenor.handover;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.lanrenor.handover.bean.Corrida;
import br.com.lanrenor.handover.bean.Documento;
import br.com.lanrenor.handover.bean.Pessoa;
import br.com.lanrenor.handover.bean.Point;
import br.com.lanrenor.handover.bean.Rota;
import br.com.lanrenor.handover.bean.StatusRegistrado;
import br.com.lanrenor.handover.bean.StatusTracker;
import br.com.lanrenor.handover.bean.Visita;
import br.com.lanrenor.handover.service.retrofit.HandoverRetrofitService;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class RotaListActivity extends ActionBarActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Rebuilt on every successful load; item clicks read the tapped Visita from this adapter, not
     * from the route, so both must come from the same load.
     */
    RotaItemsAdapter listAdapter;
    ListView listRota;
    /**
     * Current route. loadRoute replaces it with the server copy, and reloadRoute with the newest
     * unfinished local one. loadCorrida counts its open visits, while loadExtrato and createVisita
     * pass it on or extend it. Null means no plan is attached.
     */
    Rota rota;
    /**
     * Taken from the launching intent in onCreate and replaced by the server copy in loadCorrida;
     * its status letter drives the button text and whether list clicks are allowed.
     */
    Corrida corrida;
    /**
     * Recomputed from the ride status right before each use, so a stale value never decides
     * anything for long.
     */
    boolean rotaIniciada = false;
    Button btSelecionarCliente;
    TextView descricao;
    TextView numeroOS;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Handler handler;
    private Runnable runnable;
    /**
     * Delay in milliseconds between runs of the periodic refresh runnable: 120000 / 1000 = 120
     * seconds.
     */
    private static final int REFRESH_INTERVAL = 120000; // 2 minutes
    /**
     * Starts false and is set true by the first posted refresh in onCreate. onResume and the
     * periodic runnable only reload after that, so the initial load is not started twice while the
     * screen is first being built.
     */
    private boolean firstTimeSwipeRefresh = false;
    /**
     * Activity reference handed to corridaInfo and used by loadCorrida for resources and the DAO
     * helper inside callbacks.
     */
    Activity context = this;

    @Override
    public void onResume() {
        super.onResume();
        // A ride whose driver id is 0 is not assigned to this device, so the screen shows a toast
        // and closes itself. finish only schedules the close, so the refresh below can still run.
        if (corrida != null) {
            if (corrida.getIdMotorista() == 0) {
                Toast.makeText(getApplicationContext(), "Espere a sua vez de pegar a corrida.", Toast.LENGTH_LONG).show();
                finish();
            }
        }
        // Stays false until the post from onCreate has run; after that, every return to the screen
        // reloads the route and resets the button text.
        if (firstTimeSwipeRefresh) {
            swipeRefreshLayout.setRefreshing(true);
            loadRoute();
            checkStatusButton();
        }
    }

    /**
     * Builds the final confirmation dialog for a ride: address, date, observation, order number,
     * value, payment method and, when present, the contract number. OK runs finalizarCorrida and
     * Cancel only closes the dialog. The Activity is passed in so the dialog can be built from a
     * callback, where this would mean the anonymous listener.
     */
    public void corridaInfo(Corrida corrida, Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Você deseja finalizar agora?");

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(param);
        linearLayout.setGravity(Gravity.CLIP_VERTICAL);
        linearLayout.setPadding(2, 2, 2, 2);
        if (corrida != null) {
            TextView endereco = new TextView(context);
            endereco.setText(corrida.getEnderecoOrigem());
            endereco.setTextSize(18);
            endereco.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            TextView data = new TextView(context);
            // Includes the time of day; e.g. a ride at 9:05 prints as "dd-MM-yyyy 09:05:00".
            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            data.setText(format.format(corrida.getDataCorrida()));
            data.setTextSize(18);
            data.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            TextView obs = new TextView(context);
            obs.setText("Obs.: " + corrida.getObservacao());
            obs.setTextSize(18);
            obs.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            TextView os = new TextView(context);
            os.setText("OS: " + corrida.getId());
            os.setTextSize(18);
            os.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // Currency formatter for the current locale
            NumberFormat mNF = NumberFormat.getCurrencyInstance();
            TextView valor = new TextView(context);
            // The currency format follows the default locale, so 25.5 prints as "R$ 25,50" on a
            // Brazilian Portuguese device.
            valor.setText("O valor da corrida é: " + mNF.format(corrida.getValor()));
            valor.setTextSize(18);
            valor.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // The initial value doubles as the fallback: any code outside 1 to 5, such as 0 or 6,
            // also shows "Dinheiro", the same text as code 1.
            String formaPagamento = "Dinheiro";
            switch (corrida.getTipoPagamento()) {
                case 1:
                    formaPagamento = "Dinheiro";
                    break;
                case 2:
                    formaPagamento = "Crédito";
                    break;
                case 3:
                    formaPagamento = "Débito";
                    break;
                case 4:
                    formaPagamento = "Voucher";
                    break;
                case 5:
                    formaPagamento = "E-Ticket";
                    break;
            }
            TextView formaDePagamento = new TextView(context);
            formaDePagamento.setText("Forma de pagamento: " + formaPagamento);
            formaDePagamento.setTextSize(18);
            formaDePagamento.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            linearLayout.addView(endereco);
            linearLayout.addView(data);
            linearLayout.addView(obs);
            linearLayout.addView(os);
            linearLayout.addView(valor);
            linearLayout.addView(formaDePagamento);
            // The contract line is optional and slightly larger (20 vs 18) so it stands out only
            // for rides that carry one.
            if (corrida.getNumeroContrato() != null) {
                TextView numeroContrato = new TextView(context);
                numeroContrato.setText("Número do contrato: " + corrida.getNumeroContrato());
                numeroContrato.setTextSize(20);
                numeroContrato.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                linearLayout.addView(numeroContrato);
            }
        }else{
            TextView noRoute = new TextView(context);
            noRoute.setText("Nenhuma corrida associada");
            noRoute.setTextSize(18);
            noRoute.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            linearLayout.addView(noRoute);
        }

        builder.setView(linearLayout);

        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finalizarCorrida();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.create().show();
    }

    /**
     * Opens the statement screen with the current route as the "rota" extra; the route may be null
     * if no load has succeeded yet.
     */
    public void loadExtrato() {
        Intent intent = new Intent(getApplicationContext(), ExtratoActivity.class);
        intent.putExtra("rota", rota);
        startActivity(intent);
    }

    /**
     * Deletes a file or directory tree depth-first. Children go before their directory because
     * File.delete does not remove a non-empty directory.
     */
    public void remover(File f) {

        if (f.isDirectory()) {
            File[] files = f.listFiles();
            for (int i = 0; i < files.length; i++) {
                remover(files[i]);
            }
        }
        // The boolean result is ignored, so a file that cannot be deleted is skipped silently and
        // the parent directory then stays in place.
        f.delete();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar for this screen before the layout is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.rota);

        ActionBar bar = getSupportActionBar();
        bar.setBackgroundDrawable(new ColorDrawable(getResources()
                .getColor(R.color.actionBarColor)));

        //Define o título da ActionBar
        bar.setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + bar.getTitle() + "</font>"));

        // The launching intent must carry a "corrida" extra, because getId and getObservacao are
        // called on it right away.
        corrida = (Corrida) getIntent().getSerializableExtra("corrida");
        descricao = (TextView) findViewById(R.id.tarefa);

        numeroOS = (TextView) findViewById(R.id.textNumeroOS);
        numeroOS.setText("" + corrida.getId());

        // The post-acceptance observation is only logged here; the description field shows the
        // general observation instead.
        if (corrida.getObsPosAceite() != null ){
            Log.d("TesteOBSCorrida", corrida.getObsPosAceite());
        }
        if (corrida.getObservacao() != null)
            descricao.setText(corrida.getObservacao());
        else
            descricao.setText("Não há observação para esta corrida.");

        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);

        listRota = (ListView) findViewById(R.id.listRota);
        listRota.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Posting defers the first load until the layout is attached, so setRefreshing can show
        // the spinner. It also sets firstTimeSwipeRefresh, which enables the resume and timer
        // refreshes.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                if (!firstTimeSwipeRefresh) {
                    firstTimeSwipeRefresh = true;
                }
                swipeRefreshLayout.setRefreshing(true);
                loadRoute();
                checkStatusButton();
            }
        });
        if (corrida != null) {
            // Status "E" or "F" counts as started; any other letter leaves list clicks blocked.
            rotaIniciada = corrida.getStatusCorrida().equalsIgnoreCase("E") || corrida.getStatusCorrida().equalsIgnoreCase("F");
        }
        btSelecionarCliente = (Button) findViewById(R.id.btSelecionarCliente);
        btSelecionarCliente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing ride, a missing status or a finished ride ("F") means there is nothing
                // to start or end.
                if (corrida == null || corrida.getStatusCorrida() == null || corrida.getStatusCorrida().equalsIgnoreCase("F")) {
                    Toast.makeText(getApplicationContext(), "Você não possui atividades", Toast.LENGTH_LONG).show();
                    return;
                }
                // When the status is already "E", this press is the request to end the plan, which
                // goes through loadCorrida and its checks.
                rotaIniciada = corrida.getStatusCorrida().equalsIgnoreCase("E");
                if (rotaIniciada) {
                    loadCorrida(corrida.getId());
                } else {
                    // Start path: the status becomes "E" and is stored locally before the upload,
                    // so the start survives a failed request.
                    corrida.setStatusCorrida("E");
                    final RuntimeExceptionDao<Corrida, Integer> corridaDao = ORMDBHelper.getHelper(getApplicationContext()).getCorridaDao();
                    corridaDao.createOrUpdate(corrida);

                    Gson gson = new GsonBuilder()
                            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                            .create();
                    RestAdapter restAdapter = new RestAdapter.Builder()
                            .setEndpoint(getString(R.string.webservice_name))
                            .setConverter(new GsonConverter(gson))
                            .build();
                    HandoverRetrofitService service = restAdapter.create(HandoverRetrofitService.class);
                    service.setCorrida(getString(R.string.db_company), Utils.getInstance().getImei(getApplicationContext()), corrida, new Callback<Response>() {
                        @Override
                        public void success(Response response, Response response2) {
                            Log.d("Corrida Enviada", "TRUE");
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // On upload failure the ride is flagged unsynced and stored again, so
                            // the local row records that the server did not receive the change.
                            Log.d("Corrida Enviada", "FAlSE");
                            corrida.setSincronizado(false);
                            corridaDao.createOrUpdate(corrida);
                        }
                    });
                    // The text changes right away, without waiting for the server response.
                    btSelecionarCliente.setText("Encerrar plano de atividades");
                }
            }
        });
        // Sets the initial button text from the status read above, before any load finishes.
        checkStatusButton();
        // Create the Handler object (on the main thread by default)
        handler = new Handler();
        // Define the code block to be executed
        runnable = new Runnable() {
            @Override
            public void run() {
                // Reloads only after the first posted load has happened; earlier runs just
                // schedule the next one.
                if (firstTimeSwipeRefresh) {
                    swipeRefreshLayout.setRefreshing(true);
                    loadRoute();
                    checkStatusButton();
                }
                // Repeat this same runnable again after the refresh interval
                handler.postDelayed(runnable, REFRESH_INTERVAL);
            }
        };
        // Start the initial runnable task by posting through the handler
        handler.post(runnable);
    }

    @Override
    protected void onDestroy() {
        // The periodic reload stops with the screen.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    /**
     * Fetches the ride with the given id from the server as accepted, with 120-second read and
     * connect timeouts. If every visit of the current route has a departure, it leads to the final
     * confirmation, asking for a value first when the server reports 0.
     */
    void loadCorrida(int idCorrida) {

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
        // Retrofit delivers this callback on the Android main thread, so it can show toasts and
        // dialogs directly.
        service.getCorridaAceita(context.getString(R.string.db_company), Utils.getInstance().getImei(context.getApplicationContext()), idCorrida, new Callback<Corrida>() {
            @Override
            public void success(Corrida corridaServer, Response response) {
                Log.d("GetCorrida", "success");
                RuntimeExceptionDao<Corrida, Integer> corridaDao = ORMDBHelper.getHelper(context.getApplicationContext()).getCorridaDao();
                if (corridaServer != null) {
                    // The server copy replaces the local ride object, so the confirmation and
                    // finalizarCorrida work with the server's value and fields.
                    corrida = corridaServer;
                    // Counts visits with no departure; e.g. three visits where one has no saida
                    // give restantes = 1, which blocks finishing. A null route counts as 0 and is
                    // allowed to finish.
                    int restantes = 0;
                    if (rota != null) {
                        for (Visita eachVisita : rota.getVisitas()) {
                            if (eachVisita.getSaida() == null) {
                                restantes++;
                            }
                        }
                    }
                    if (restantes > 0) {
                        Toast.makeText(getApplicationContext(), "Você não pode finalizar uma corrida sem concluir as atividades.", Toast.LENGTH_LONG).show();
                    } else {

                        // An exact zero value means the server has none, so the driver must type
                        // one before confirming.
                        if (corrida.getValor() == 0) {
                            AlertDialog.Builder valorCorrida = new AlertDialog.Builder(RotaListActivity.this);
                            valorCorrida.setTitle("Informe o valor da corrida:");

                            // Built from the application context; the black text color is set
                            // explicitly so the typed digits show on the dialog.
                            final EditText inputValor = new EditText(getApplicationContext());
                            inputValor.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                            inputValor.setTextColor(Color.BLACK);
                            valorCorrida.setView(inputValor);
                            valorCorrida.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The typed text, e.g. "35.5", becomes 35.5 on the ride before
                                    // the confirmation dialog shows it. It is persisted only if
                                    // the driver presses OK there, inside finalizarCorrida. An
                                    // empty or unreadable value asks for it again.
                                    try {
                                        corrida.setValor(Double.valueOf(inputValor.getText().toString()));
                                    } catch (NumberFormatException e) {
                                        success(corridaServer, response);
                                        return;
                                    }
                                    corridaInfo(corrida, context);
                                }
                            });
                            valorCorrida.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                }
                            });

                            AlertDialog dialog = valorCorrida.create();
                            dialog.show();

                        } else {
                            corridaInfo(corrida, context);
                        }
                    }

                } else {
                    // A successful call with an empty body is treated like a network failure and
                    // shows the same message.
                    Toast.makeText(getApplicationContext(), "Não foi possível obter o valor da corrida. Tente novamente mais tarde.", Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void failure(RetrofitError error) {
                Log.d("GetCorrida", "Falha");
                // URL and message are logged only when present, because Log.d rejects a null
                // message.
                if (error.getUrl() != null) {
                    Log.d("GetCorrida", error.getUrl());
                }
                if (error.getMessage() != null) {
                    Log.d("GetCorrida", error.getMessage());
                }
                Toast.makeText(getApplicationContext(), "Não foi possível obter o valor da corrida. Tente novamente mais tarde.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Ends the ride. It sets status "F", marks the person online, stores the ride locally, uploads
     * it, and then returns to the rides list. The upload callback may run after this screen is
     * gone and still writes the unsynced flag to the database on failure.
     */
    private void finalizarCorrida() {
        corrida.setStatusCorrida("F");
        sendPessoaStatus();
        final RuntimeExceptionDao<Corrida, Integer> corridaDao = ORMDBHelper.getHelper(getApplicationContext()).getCorridaDao();
        // Stored before the upload starts, so the finished status is kept locally even if the
        // request fails.
        corridaDao.createOrUpdate(corrida);

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(getString(R.string.webservice_name))
                .setConverter(new GsonConverter(gson))
                .build();
        HandoverRetrofitService service = restAdapter.create(HandoverRetrofitService.class);
        service.setCorrida(getString(R.string.db_company), Utils.getInstance().getImei(getApplicationContext()), corrida, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                Log.d("Corrida Enviada", "TRUE");
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d("Corrida Enviada", "FAlSE");
                corrida.setSincronizado(false);
                corridaDao.createOrUpdate(corrida);
            }
        });
        Intent intent = new Intent(getApplicationContext(), ActivityCorridas.class);
        // CLEAR_TOP removes the activities above an existing ActivityCorridas, so back does not
        // return to this finished ride.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Sets the first stored person to "ONLINE" locally and then reports that status to the server.
     * No Gson converter is set here, since only a plain string is sent and the raw Response is
     * ignored.
     */
    private void sendPessoaStatus() {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(getString(R.string.webservice_name))
                .build();
        HandoverRetrofitService service = restAdapter.create(HandoverRetrofitService.class);

        RuntimeExceptionDao<Pessoa, Integer> pessoaDao = ORMDBHelper.getHelper(getApplicationContext()).getPessoaDao();
        QueryBuilder<Pessoa, Integer> queryBuilder;
        queryBuilder = pessoaDao.queryBuilder();
        Pessoa pessoa = null;
        try {
            // Takes the first row the query returns; the code relies on the person table holding
            // this device's single user.
            pessoa = pessoaDao.queryForFirst(queryBuilder.prepare());
        } catch (Exception e) {
            e.printStackTrace();
        }
        pessoa.setStatusApp("ONLINE");
        pessoaDao.createOrUpdate(pessoa);

        // Failures are only logged; the local row already says "ONLINE" whether or not the server
        // got it.
        service.setStatusPessoa(getString(R.string.db_company), Utils.getInstance().getImei(getApplicationContext()), "ONLINE", new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                Log.d("Envio de Status", " success ");
            }

            @Override
            public void failure(RetrofitError error) {
                if (error.getMessage() != null) {
                    Log.d("Envio de Status", error.getMessage());
                }
            }
        });
    }

    /**
     * Swipe-to-refresh entry: shows the spinner and runs the same load and button update as the
     * timer.
     */
    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        loadRoute();
        checkStatusButton();
    }

    /**
     * Rebuilds the route from the local database without a network call. It picks the newest route
     * that has no conclusion date and loads it only if it starts today. Then it attaches its
     * visits, their documents and each document's status history, and fills the list.
     */
    void reloadRoute() {
        RuntimeExceptionDao<Rota, Integer> rotaDao = ORMDBHelper.getHelper(getApplicationContext()).getRotaDao();
        RuntimeExceptionDao<Visita, Integer> visitaDao = ORMDBHelper.getHelper(getApplicationContext()).getVisitaDao();
        RuntimeExceptionDao<Documento, Integer> documentoDao = ORMDBHelper.getHelper(getApplicationContext()).getDocumentoDao();
        RuntimeExceptionDao<StatusRegistrado, Integer> statusRegistradoDao = ORMDBHelper.getHelper(getApplicationContext()).getStatusRegistradoDao();
        QueryBuilder<Rota, Integer> queryBuilder;
        queryBuilder = rotaDao.queryBuilder();

        QueryBuilder<Visita, Integer> queryVisitaBuilder;
        queryVisitaBuilder = visitaDao.queryBuilder();

        QueryBuilder<Documento, Integer> queryDocumentoBuilder;
        queryDocumentoBuilder = documentoDao.queryBuilder();

        QueryBuilder<StatusRegistrado, Integer> queryStatusRegistradoBuilder;
        queryStatusRegistradoBuilder = statusRegistradoDao.queryBuilder();

        try {
            if (rotaDao.countOf() > 0) {
                // Descending order on the start date makes queryForFirst return the most recent
                // unfinished route; the count check skips the query on an empty table.
                rota = rotaDao.queryForFirst(queryBuilder.orderBy("dataInicio", false).where().isNull("dataConclusao").prepare());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        Date date = new Date();
        // Today at 00:00:00.000
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date zeroedDate = cal.getTime();
        if (rota != null) {
            if (rota.getDataInicio().equals(zeroedDate)) {
                try {
                    // Visits come back in ascending planned order, which is the order the list
                    // shows them.
                    rota.setVisitas(visitaDao.query(queryVisitaBuilder.orderBy("ordemPlanejada", true).where().eq("rota", rota.getId()).prepare()));
                    for (Visita v : rota.getVisitas()) {
                        v.setDocumentos(documentoDao.query(queryDocumentoBuilder.orderBy("id", true).where().eq("visita", v.getId()).prepare()));

                        //precisamos armazenar todos os status da visita e saber qual a última ocorrência
                        for (Documento d : v.getDocumentos()) {
                            // Ascending timestamp order puts the most recent status last in each
                            // document's list.
                            d.setStatus(statusRegistradoDao.query(queryStatusRegistradoBuilder.orderBy("timestamp", true).where().eq("documento", d.getId()).prepare()));
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                Log.d("Data da rota", String.valueOf(rota.getDataInicio()));
                List<Visita> visitaList = new ArrayList<Visita>();
                for (Visita eachVisita : rota.getVisitas()) {
                    visitaList.add(eachVisita);
                }

                if (rota != null && rota.getDataConclusao() == null) {
                    listAdapter = new RotaItemsAdapter(getApplicationContext(), android.R.layout.simple_list_item_activated_1, visitaList);
                    listRota.setAdapter(listAdapter);
                    listRota.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The list is shown before the plan starts, but taps are rejected
                            // until the status is "E" or "F".
                            rotaIniciada = corrida.getStatusCorrida().equalsIgnoreCase("E") || corrida.getStatusCorrida().equalsIgnoreCase("F");
                            if (rotaIniciada) {
                                if (position != AdapterView.INVALID_POSITION) {
                                    Visita cliente = listAdapter.getItem(position);
                                    RuntimeExceptionDao<Visita, Integer> visitaDao = ORMDBHelper.getHelper(getApplicationContext()).getVisitaDao();
                                    QueryBuilder<Visita, Integer> queryVisitaBuilder;
                                    queryVisitaBuilder = visitaDao.queryBuilder();
                                    Visita clienteDB = null;
                                    try {
                                        // Re-reads the visit from the database so arrival and
                                        // departure saved by other screens are current; the list
                                        // item is the fallback when no row exists.
                                        clienteDB = visitaDao.queryForFirst(queryVisitaBuilder.where().eq("id", cliente.getId()).prepare());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (clienteDB == null) {
                                        clienteDB = listAdapter.getItem(position);
                                    }
                                    // The database row has no documents attached, so the ones
                                    // loaded into the list item are copied over before it is sent
                                    // to the map.
                                    clienteDB.setDocumentos(cliente.getDocumentos());
                                    Intent intent = new Intent(getApplicationContext(), MapComplete.class);
                                    intent.putExtra("rota", rota);
                                    intent.putExtra("visita", clienteDB);
                                    // Request code 0; an OK result comes back through
                                    // onActivityResult and reloads the route.
                                    startActivityForResult(intent, 0);
                                }
                            }else{
                                Toast.makeText(getApplicationContext(), "Inicie o plano de atividades primeiro", Toast.LENGTH_LONG).show();
                            }

                        }
                    });
                }
            }
        }
    }

    /**
     * Maps the ride status to the button text: "E" shows the end-plan label, and any status other
     * than "E" or "F" shows the start label. "F" leaves the current text unchanged.
     */
    private void checkStatusButton() {
        rotaIniciada = false;
        if (corrida != null) {
            rotaIniciada = corrida.getStatusCorrida().equalsIgnoreCase("E") || corrida.getStatusCorrida().equalsIgnoreCase("F");
            boolean rotaFinalizada = corrida.getStatusCorrida().equalsIgnoreCase("F");

            if (rotaIniciada && !rotaFinalizada) {
                btSelecionarCliente.setText("Encerrar plano de atividades");
            } else if (!rotaIniciada) {
                btSelecionarCliente.setText("Iniciar plano de atividades");
            }
        } else {
            btSelecionarCliente.setText("Iniciar plano de atividades");
        }
    }

    /**
     * Loads the route for the current ride from the server and merges it into local storage. It
     * only runs once at least one person row exists locally, and otherwise returns without
     * stopping the spinner. On success it fills the list and sets the click handling; on failure
     * it shows a server or registration message.
     */
    void loadRoute() {
        RuntimeExceptionDao<Pessoa, Integer> pessoaDao = ORMDBHelper.getHelper(getApplicationContext()).getPessoaDao();
        if (pessoaDao.countOf() > 0) {
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .create();

            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.setReadTimeout(120, TimeUnit.SECONDS);
            okHttpClient.setConnectTimeout(120, TimeUnit.SECONDS);


            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(getString(R.string.webservice_name))
                    .setConverter(new GsonConverter(gson))
                    .setClient(new OkClient(okHttpClient))
                    .build();
            HandoverRetrofitService service = restAdapter.create(HandoverRetrofitService.class);

            // Keeps a reference to the activity, because inside the callbacks this means the
            // anonymous class, and registrarChegada needs the activity.
            final RotaListActivity activity = this;
            service.getRota(getString(R.string.db_company), Utils.getInstance().getImei(getApplicationContext()), corrida, new Callback<Rota>() {
                @Override
                public void success(Rota rotaServer, Response response) {
                    // Stops the spinner first, so it clears even if the merge below throws.
                    swipeRefreshLayout.setRefreshing(false);
                    RuntimeExceptionDao<Rota, Integer> rotaDao = ORMDBHelper.getHelper(getApplicationContext()).getRotaDao();
                    RuntimeExceptionDao<Visita, Integer> visitaDao = ORMDBHelper.getHelper(getApplicationContext()).getVisitaDao();
                    RuntimeExceptionDao<Documento, Integer> documentoDao = ORMDBHelper.getHelper(getApplicationContext()).getDocumentoDao();
                    RuntimeExceptionDao<StatusRegistrado, Integer> statusRegistradoDao = ORMDBHelper.getHelper(getApplicationContext()).getStatusRegistradoDao();
                    QueryBuilder<Rota, Integer> queryBuilder;
                    queryBuilder = rotaDao.queryBuilder();

                    if (rotaServer != null) {
                        rota = rotaServer;
                        boolean showVisitas = true;
                        if (rotaServer.getId() != null) {
                            // An existing local route is overwritten by the server copy only while
                            // its local conclusion date is null, so a route finished on the device
                            // keeps its local state.
                            if (rotaDao.idExists(rotaServer.getId())) {
                                //atualiza a rota local somente se ela ainda não foi concluída
                                Rota rotaTmp = null;
                                try {
                                    rotaTmp = rotaDao.queryForFirst(queryBuilder.orderBy("dataInicio", false).where().eq("id", rotaServer.getId()).prepare());
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }

                                if (rotaTmp != null && rotaTmp.getDataConclusao() == null) {
                                    rotaDao.update(rotaServer);
                                }
                            } else {
                                if (rotaServer.getId() != null) {
                                    // A route seen for the first time is inserted as sent by the
                                    // server.
                                    rotaDao.create(rotaServer);
                                }
                            }
                            if (rotaServer.getDataConclusao() == null) {
                                if (rotaServer.getDataConclusao() == null) {
                                    showVisitas = true;
                                } else {
                                    showVisitas = false;
                                }
                            }
                        }
                        // New visits are tied to the route id, marked synced and inserted. Visits
                        // already stored are not rewritten here; only the in-memory server object
                        // is adjusted.
                        for (Visita v : rotaServer.getVisitas()) {
                            if (!visitaDao.idExists(v.getId())) {
                                if (rotaServer.getId() != null)
                                    v.setRota(rotaServer.getId());
                                v.setSynced(true);
                                visitaDao.createIfNotExists(v);
                                // Its documents and their statuses are stored with it: the visit
                                // screens read them back from their tables.
                                for (Documento d : v.getDocumentos()) {
                                    documentoDao.createIfNotExists(d);
                                    for (StatusRegistrado s : d.getStatus()) statusRegistradoDao.createIfNotExists(s);
                                }
                            } else {
                                //Preservar as chegadas/saídas ainda não sincronizadas no cliente
                                Visita visitaTmp = visitaDao.queryForId(v.getId());
                                // When the stored copy is unsynced, its arrival and departure
                                // replace the server's on the object that will be listed. For
                                // example, a local departure not yet uploaded is still shown
                                // instead of the server's empty one.
                                if ((visitaTmp == null || !visitaTmp.isSynced())
                                        && (visitaTmp != null && !visitaTmp.isSynced())) {
                                    v.setChegada(visitaTmp.getChegada());
                                    v.setSaida(visitaTmp.getSaida());
                                }
                            }
                        }
                        if (showVisitas) {
                            List<Visita> visitaList = new ArrayList<Visita>();
                            for (Visita eachVisita : rotaServer.getVisitas()) {
                                visitaList.add(eachVisita);
                            }

                            listAdapter = new RotaItemsAdapter(getApplicationContext(), android.R.layout.simple_list_item_activated_1, visitaList);
                            listRota.setAdapter(listAdapter);
                            listRota.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    rotaIniciada = corrida.getStatusCorrida().equalsIgnoreCase("E") || corrida.getStatusCorrida().equalsIgnoreCase("F");
                                    if (rotaIniciada) {
                                        if (position != AdapterView.INVALID_POSITION) {
                                            Visita cliente = listAdapter.getItem(position);
                                            RuntimeExceptionDao<Visita, Integer> visitaDao = ORMDBHelper.getHelper(getApplicationContext()).getVisitaDao();
                                            QueryBuilder<Visita, Integer> queryVisitaBuilder;
                                            queryVisitaBuilder = visitaDao.queryBuilder();
                                            Visita clienteDB = null;
                                            try {
                                                clienteDB = visitaDao.queryForFirst(queryVisitaBuilder.where().eq("id", cliente.getId()).prepare());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            if (clienteDB == null) {
                                                clienteDB = listAdapter.getItem(position);
                                            }
                                            final Visita clienteUP = clienteDB;
                                            // A visit with coordinates opens the map screen; one
                                            // without coordinates goes straight to the survey
                                            // screen.
                                            if (cliente.getCoordenada() != null) {
                                                Intent intent = new Intent(getApplicationContext(), MapComplete.class);
                                                intent.putExtra("rota", rota);
                                                intent.putExtra("visita", clienteUP);
                                                startActivityForResult(intent, 0);
                                            } else {
                                                final Intent intent = new Intent(getApplicationContext(), VisitaSurveyActivity.class);
                                                // With no arrival yet, the driver chooses: "Sim"
                                                // registers the arrival through MapComplete and then
                                                // opens the survey class, while "Não" opens the
                                                // survey without registering it.
                                                if (cliente.getChegada() == null) {
                                                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            switch (which) {
                                                                case DialogInterface.BUTTON_POSITIVE:
                                                                    MapComplete.registrarChegada(clienteUP, activity, VisitaSurveyActivity.class);
                                                                    break;

                                                                case DialogInterface.BUTTON_NEGATIVE:
                                                                    intent.putExtra("visita", clienteUP);
                                                                    startActivityForResult(intent, 0);
                                                                    break;
                                                            }
                                                        }
                                                    };

                                                    AlertDialog.Builder builder = new AlertDialog.Builder(RotaListActivity.this);
                                                    builder.setPositiveButton("Sim", dialogClickListener)
                                                            .setNegativeButton("Não", dialogClickListener);
                                                    builder.setMessage("Registrar chegada no cliente?").show();
                                                } else {
                                                    intent.putExtra("visita", clienteUP);
                                                    startActivityForResult(intent, 0);
                                                }
                                            }
                                        } else {
                                            // Only reached when the adapter reports AdapterView.INVALID_POSITION.
                                            Toast.makeText(getApplicationContext(), "Posição inválida", Toast.LENGTH_LONG).show();
                                        }
                                    }else{
                                        Toast.makeText(getApplicationContext(), "Inicie o plano de atividades primeiro", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        } else {
                            rota = null;
                        }
                    }
                    // Refreshes the button after the merge, since the route load does not change
                    // the ride status itself.
                    checkStatusButton();
                }

                @Override
                public void failure(RetrofitError error) {
                    // On failure the spinner is stopped and the message covers both an
                    // unregistered device and an unreachable server, since the two are not told
                    // apart.
                    swipeRefreshLayout.setRefreshing(false);
                    Log.d("GetRota", "Falha");
                    if (error.getUrl() != null)
                        Log.d("GetRota", error.getUrl());
                    if (error.getMessage() != null)
                        Log.d("GetRota", error.getMessage());
                    Toast.makeText(getApplicationContext(), "IMEI não cadastrado ou Servidor off-line", Toast.LENGTH_LONG).show();
                    checkStatusButton();
                }
            });
        }
    }

    /**
     * Adds an unplanned visit at the device's last saved position to the current route. It stores
     * the visit unsynced with the saved tracker status as its arrival and opens it on the map.
     * Nothing happens when no route is loaded.
     */
    public void createVisita() {
        if (rota != null) {
            Visita cliente = new Visita();
            Random ran = new Random();
            // The id is always 0 or below: nextInt 12345 or -12345 both give -12345, and
            // Integer.MIN_VALUE stays negative because abs and negation overflow back to it.
            cliente.setId(-(Math.abs(ran.nextInt())));
            cliente.setNome("Cliente venda: " + Math.abs(cliente.getId()));
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Coordinates are stored as floats, so they lose precision when widened back to
            // double; without a saved value both are 0.0.
            double latitude = (double) sharedPreferences.getFloat("previousLatitude", (float) 0.0);
            double longitude = (double) sharedPreferences.getFloat("previousLongitude", (float) 0.0);
            Point pontoAtual = new Point();
            pontoAtual.setLongitude(longitude);
            pontoAtual.setLatitude(latitude);
            cliente.setCoordenada(pontoAtual);
            Gson gson = new Gson();
            // The last tracker status saved as JSON is turned back into an object and later set as
            // the visit's arrival; with none saved yet it is null and the visit has no arrival.
            StatusTracker statusTracker = gson.fromJson(sharedPreferences.getString("statusTracker", "null"), StatusTracker.class);
            // Added to the in-memory route list so the route passed to the map already includes
            // it; the route row is updated as well.
            rota.getVisitas().add(cliente);
            cliente.setRota(rota.getId());
            RuntimeExceptionDao<Rota, Integer> rotaDao = ORMDBHelper.getHelper(getApplicationContext()).getRotaDao();
            rotaDao.update(rota);
            RuntimeExceptionDao<Visita, Integer> visitaDao = ORMDBHelper.getHelper(getApplicationContext()).getVisitaDao();
            cliente.setChegada(statusTracker);
            // Marked unsynced so a later route merge keeps its local arrival and departure.
            cliente.setSynced(false);
            visitaDao.createIfNotExists(cliente);
            //abrir tela de informações do cliente (Recebe Cliente)
            Intent intent = new Intent(getApplicationContext(), MapComplete.class);
            intent.putExtra("rota", rota);
            intent.putExtra("visita", cliente);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Dumps logcat to a file on external storage and opens an email chooser with that file
     * attached. exec starts logcat and returns without waiting, so the file can still be growing
     * when it is attached.
     */
    public void sendLogcatMail() {
        File outputFile = new File(Environment.getExternalStorageDirectory(), "logcat.txt");
        try {
            Runtime.getRuntime().exec("logcat -f " + outputFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Recipient comes from the email_send string resource.
        String email = getApplicationContext().getResources().getString(R.string.email_send);
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("vnd.android.cursor.dir/email");
        String to[] = {email};
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
        emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(outputFile));
        // The subject carries the value from Utils getImei and the db_company resource so the mail
        // can be matched to a device and company.
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Dados do dispositivo: " + Utils.getInstance().getImei(getApplicationContext()) + " Empresa: " + getString(R.string.db_company));
        startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    /**
     * Opens the message screen; nothing is passed or expected back.
     */
    public void loadChats() {
        Intent intent = new Intent(getApplicationContext(), MessageActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child returning OK reloads the route, whatever the request code; the button is then
        // refreshed by the load's own callbacks.
        if (resultCode == Activity.RESULT_OK) {
            swipeRefreshLayout.setRefreshing(true);
            loadRoute();
        }
    }
}
