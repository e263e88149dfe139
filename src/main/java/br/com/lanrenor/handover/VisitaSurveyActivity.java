/*
 * Shows one visit received in the "visita" intent extra, downloads the forms tied to it from the
 * web service, saves them locally through ORMLite, and lets the user open each unanswered form in
 * Survey or record the departure. onCreate fills the header views from the visit through
 * proximaVisita. onResume calls onLoadForms every time the screen returns, so the list and its
 * "applied" flags are rebuilt after each survey. Departure comes from the last StatusTracker JSON
 * kept in the default SharedPreferences; it is written to the Visita table and returned to the
 * caller as "rcliente". When Survey returns RESULT_OK, the visit is reloaded from the database.
 * The screen then closes if departure exists and the applied-form row count matches the listed
 * form count.
 */
package br.com.lanrenor.handover;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.lanrenor.handover.bean.StatusTracker;
import br.com.lanrenor.handover.bean.Visita;
import br.com.lanrenor.handover.bean.survey.FormatoResposta;
import br.com.lanrenor.handover.bean.survey.Formulario;
import br.com.lanrenor.handover.bean.survey.FormularioAplicado;
import br.com.lanrenor.handover.bean.survey.OpcaoResposta;
import br.com.lanrenor.handover.bean.survey.Pergunta;
import br.com.lanrenor.handover.bean.survey.Section;
import br.com.lanrenor.handover.service.retrofit.HandoverRetrofitService;
import br.com.lanrenor.handover.util.geo.GeoCoordinate;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.squareup.okhttp.OkHttpClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class VisitaSurveyActivity extends ActionBarActivity
        implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Header views filled by proximaVisita and the button that triggers departure; all are looked
     * up in onCreate after setContentView.
     */
    Button btnFinalizarVisita;
    TextView nomeAtividade, inicioVisita, fimVisita, contato, complemento, referencia, tarefa;
    /**
     * The visit on screen. onActivityResult replaces it with the database copy. The click handlers
     * read it without a null check, so they rely on the "visita" extra having been present.
     */
    Visita cliente;


    ListView listForm;
    /**
     * Rebuilt on every successful load; the item click handler reads forms back from it by
     * position.
     */
    FormItemsAdapter listAdapter;
    /**
     * Stays null until the first successful fetch; testAllForm compares its size with the stored
     * applied-form rows.
     */
    List<Formulario> formList;

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * 1000 * 60 * 2 = 120000 ms, that is two minutes.
     */
    private static final int REFRESH_INTERVAL = 1000 * 60 * 2;
    private Handler handler;
    private Runnable runnable;

    private boolean firstTimeSwipeRefresh = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.visita_survey);
        ActionBar bar = getSupportActionBar();
        bar.setBackgroundDrawable(new ColorDrawable(getResources()
                .getColor(R.color.actionBarColor)));
        // Wraps the current title in a font tag so Html.fromHtml renders it as white text on the
        // custom bar colour.
        bar.setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + bar.getTitle() + "</font>"));
        // Full screen, with the soft keyboard kept hidden when the window opens.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Every later use of cliente depends on this extra. Without it proximaVisita ends the
        // screen.
        cliente = (Visita) getIntent().getSerializableExtra("visita");

        // These lookups must come after setContentView, and before proximaVisita, which writes
        // into the views.
        btnFinalizarVisita = (Button) findViewById(R.id.btnFinalizarVisita);
        nomeAtividade = (TextView) findViewById(R.id.nome);
        inicioVisita = (TextView) findViewById(R.id.inicioVisita);
        fimVisita = (TextView) findViewById(R.id.fimVisita);
        contato = (TextView) findViewById(R.id.contato);
        tarefa = (TextView) findViewById(R.id.tarefa);
        complemento = (TextView) findViewById(R.id.complemento);
        referencia = (TextView) findViewById(R.id.referencia);

        listForm = (ListView) findViewById(R.id.listForm);


        btnFinalizarVisita.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                // Three cases: no departure and an arrival exists asks for confirmation; no
                // departure and no arrival refuses; an existing departure refuses because it is
                // already recorded.
                if (cliente.getSaida() ==  null) {

                    if(cliente.getChegada() != null){

                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // A "Sim" answer can still fail inside registrarSaida when
                                        // no stored location is available; "Não" only closes the
                                        // dialog.
                                        registrarSaida();
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:

                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(VisitaSurveyActivity.this);
                        builder.setPositiveButton("Sim", dialogClickListener)
                                .setNegativeButton("Não", dialogClickListener);
                        builder.setMessage("Registrar saida do cliente?").show();

                    } else{
                        Toast.makeText

                                (VisitaSurveyActivity.this.getApplicationContext(), "Você não pode " +
                                        "finalizar uma atividade que não foi iniciada ainda.",
                                        Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(VisitaSurveyActivity.this.getApplicationContext(), "A " +
                                    "atividade já foi finalizada em outro momento.",
                            Toast.LENGTH_LONG).show();
                }


            }
        });

        // When cliente is null this shows a toast and finishes the activity instead of filling the
        // views.
        proximaVisita();

        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                if (firstTimeSwipeRefresh) {
                }
            }
        };
        // Posted once on the main looper and never posted again, so it runs a single time after
        // onCreate.
        handler.post(
                runnable
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();

        // The photo and signature menu is inflated only when the DEBUG integer resource equals 1.
        // Otherwise the menu stays empty, though true is still returned.
        if (getApplicationContext().getResources().getInteger(R.integer.DEBUG) == 1) {
            menuInflater.inflate(R.menu.visita_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // Both screens open only after arrival is recorded, and each receives the same visit under
        // "visita".
        boolean temChegada = (cliente.getChegada() != null);

        if (temChegada) {

            switch (item.getItemId()) {
                case R.id.go_to_photo:
                    Intent intent = new Intent(this.getApplicationContext(), PhotoActivity.class);
                    intent.putExtra("visita", cliente);
                    startActivity(intent);
                    break;
                case R.id.go_to_signature:
                    intent = new Intent(this.getApplicationContext(), SignatureActivity.class);
                    intent.putExtra("visita", cliente);
                    startActivity(intent);
                    break;
            }

        } else {
            Toast.makeText(this.getApplicationContext(), "Registre chagada primeiro.",
                    Toast.LENGTH_LONG).show();
        }


        return true;
    }

    @Override
    public void onResume() {

        super.onResume();
        // Runs on the first start as well as after returning from Survey, so the form list and its
        // applied flags always come from a fresh server call.
        onLoadForms();
        if (firstTimeSwipeRefresh) {
        }
    }

    @Override
    public void onRefresh() {
    }

    /**
     * Builds a new Gson, OkHttp client and Retrofit adapter on each call. Dates are parsed as, for
     * example, 2015-03-01T14:05:00, and connect and read timeouts are 120 s each. Retrofit
     * delivers the async callback on the main thread, so the callbacks below can touch views and
     * show toasts directly.
     */
    void onLoadForms() {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();

        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(120, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(120, TimeUnit.SECONDS);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(this.getString(R.string.webservice_name))
                .setConverter(new GsonConverter(gson))
                .setClient(new OkClient(okHttpClient))
                .build();

        HandoverRetrofitService service = restAdapter.create(HandoverRetrofitService.class);


        // The request carries the company key from the db_company string, the device IMEI from
        // Utils, and the visit object itself.
        service.getFormularios(this.getString(R.string.db_company), Utils.getInstance().getImei(getApplicationContext())


                , cliente, new
                        retrofit.Callback<Collection<Formulario>>() {
                            @Override
                            public void success(Collection<Formulario> formularios, Response response) {


                                RuntimeExceptionDao<Formulario, Integer> formularioDao = ORMDBHelper.getHelper(VisitaSurveyActivity.this.getApplicationContext()).getFormularioDao();
                                RuntimeExceptionDao<Pergunta, Integer> perguntaDao = ORMDBHelper.getHelper(VisitaSurveyActivity.this.getApplicationContext())
                                        .getPerguntaDao();
                                RuntimeExceptionDao<OpcaoResposta, Integer> opcaoRespostaDao = ORMDBHelper
                                        .getHelper(VisitaSurveyActivity.this.getApplicationContext())
                                        .getOpcaoRespostaDao();
                                RuntimeExceptionDao<Section, Integer> sectionDao = ORMDBHelper.getHelper(VisitaSurveyActivity.this.getApplicationContext())
                                        .getSectionDao();
                                RuntimeExceptionDao<FormatoResposta, Integer> formatoRespostaDao = ORMDBHelper.getHelper(VisitaSurveyActivity.this.getApplicationContext())
                                        .getFormatoRespostaDao();

                                RuntimeExceptionDao<FormularioAplicado, Integer> formularioAplicadoDao = ORMDBHelper
                                        .getHelper(VisitaSurveyActivity.this.getApplicationContext
                                                ()).getFormularioAplicadoDao();

                                QueryBuilder<FormularioAplicado, Integer>
                                        queryFormularioAplicadoBuilder = formularioAplicadoDao.queryBuilder();

                                // A null or empty reply only shows a toast; the adapter from an
                                // earlier load, if any, stays in place.
                                if (formularios != null && formularios.size() > 0) {

                                    for (Formulario f : formularios) {
                                        Log.d("Formulario", f.getNome() + " " + f.getId());

                                        // The form counts as applied only when at least one
                                        // FormularioAplicado row matches both this visit id and
                                        // this form id. A failing query is logged and treated as
                                        // not applied.
                                        List<FormularioAplicado> formulariosAplicados = null;
                                        try{
                                            formulariosAplicados =
                                                    formularioAplicadoDao.query
                                                            (queryFormularioAplicadoBuilder.where().eq("atividade", cliente.getId())
                                                                    .and().eq("formulario", f.getId()).prepare());

                                        } catch (Exception e){
                                            e.printStackTrace();
                                        }

                                        if(formulariosAplicados != null){
                                            if(formulariosAplicados.size() > 0)
                                                f.setAplicado(Boolean.TRUE);
                                            else
                                                f.setAplicado(Boolean.FALSE);
                                        } else
                                            f.setAplicado(Boolean.FALSE);


                                        // The visit's route is copied onto the form before it is
                                        // saved.
                                        f.setRota(cliente.getRota());

                                        // Foreign keys are set before each save so stored
                                        // questions point at their form and options point at their
                                        // question. createOrUpdate inserts a row or overwrites the
                                        // one with the same id, so repeated loads do not duplicate
                                        // rows.
                                        for (Pergunta p : f.getPerguntas()) {
                                            p.setFormulario(f.getId());
                                            perguntaDao.createOrUpdate(p);
                                            if (p.getOpcoes() != null)
                                                for (OpcaoResposta or : p.getOpcoes()) {
                                                    or.setPergunta(p.getId());
                                                    opcaoRespostaDao.createOrUpdate(or);
                                                }
                                            if (p.getFormatoResposta() != null)
                                                formatoRespostaDao.createOrUpdate(p
                                                        .getFormatoResposta());
                                        }
                                        // Sections are saved as received, with no link field set
                                        // here.
                                        if (f.getSecoes() != null)
                                            for (Section s : f.getSecoes()) {
                                                sectionDao.createOrUpdate(s);
                                            }
                                        // The form is saved last, after its questions, options,
                                        // formats and sections.
                                        formularioDao.createOrUpdate(f);
                                    }

                                    // Copies the collection into a list in the order the server
                                    // returned, because the adapter needs indexed access.
                                    formList = new ArrayList<>();
                                    for (Formulario eachForm : formularios) {
                                        formList.add(eachForm);
                                    }

                                    listAdapter = new FormItemsAdapter
                                            (getApplicationContext(), android.R.layout
                                                    .simple_list_item_activated_1, formList);
                                    listForm.setAdapter(listAdapter);

                                    // Opening a form needs three things: a recorded arrival, a
                                    // valid position, and a form not already applied. Each failure
                                    // shows its own toast.
                                    listForm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int
                                                position, long id) {
                                            if(cliente.getChegada() != null){

                                                if (position != AdapterView.INVALID_POSITION) {

                                                    Formulario form = listAdapter.getItem
                                                            (position);

                                                    if(!form.isAplicado()) {

                                                        RuntimeExceptionDao<Visita, Integer>
                                                                visitaDao = ORMDBHelper
                                                                .getHelper(VisitaSurveyActivity
                                                                        .this.getApplicationContext())
                                                                .getVisitaDao();
                                                        QueryBuilder<Visita, Integer> queryVisitaBuilder = visitaDao.queryBuilder();
                                                        Visita clienteDB = null;
                                                        try {
                                                            // Prefers the stored visit by id, which may hold
                                                            // changes the intent copy lacks, and falls back to
                                                            // the in-memory visit if none is found or the query
                                                            // fails.
                                                            clienteDB = visitaDao.queryForFirst(queryVisitaBuilder.where().eq("id", cliente.getId()).prepare());
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        if (clienteDB == null)
                                                            clienteDB = cliente;
                                                        // The document list always comes from the in-memory
                                                        // visit, even when the database copy is sent.
                                                        clienteDB.setDocumentos(cliente.getDocumentos());

                                                        Intent intent = new Intent(VisitaSurveyActivity.this.getApplicationContext(), Survey.class);

                                                        intent.putExtra("visita", clienteDB);
                                                        intent.putExtra("form", form);
                                                        // Request code 0; onActivityResult reacts only to
                                                        // RESULT_OK and does not check this code.
                                                        startActivityForResult(intent, 0);
                                                    } else{
                                                        Toast.makeText(getApplicationContext(), "Formulário já enviado.", Toast.LENGTH_LONG).show();
                                                    }
                                                } else
                                                    Toast.makeText(getApplicationContext(), "Posição inválida.", Toast.LENGTH_LONG).show();

                                            } else{
                                                Toast.makeText(getApplicationContext(), "Inicie a atividade primeiro.", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });

                                } else
                                    Toast.makeText(getApplicationContext(),
                                            "Sua atividade não possue formulários associados. Por " +
                                                    "favor, entre em contato com o lider da equipe " +
                                                    "externa.", Toast.LENGTH_LONG).show();


                            }

                            @Override
                            public void failure(RetrofitError error) {
                                Log.d("GetFormularios", "Falha");
                                if (error.getUrl() != null)
                                    Log.d("GetFormularios", error.getUrl());
                                if (error.getMessage() != null)
                                    Log.d("GetFormularios", error.getMessage());
                                Toast.makeText(getApplicationContext(), "Servidor off-line", Toast.LENGTH_LONG).show();

                            }
                        });


    }


    /**
     * Records departure only when a non-zero previousTimestamp and a statusTracker value other
     * than the "default" fallback are both stored; otherwise it asks the user to wait and retry.
     */
    void registrarSaida() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences
                (getApplicationContext());

        if (settings.getLong("previousTimestamp", 0) != 0 && !settings.getString("statusTracker",
                "default").equals("default")) {

            Gson gson = new Gson();
            // The stored JSON gives the point used for the departure, so that point is the last
            // location saved in preferences, not a fresh fix.
            StatusTracker statusTracker = gson.fromJson(settings.getString("statusTracker", "default"), StatusTracker.class);

            GeoCoordinate pontoLocal = new GeoCoordinate(statusTracker.getPoint().getLatitude(), statusTracker.getPoint().getLongitude());
            // Visits without a coordinate (those RotaListActivity opens here) have no distance.
            if (cliente.getCoordenada() != null) {
            GeoCoordinate destino = new GeoCoordinate(cliente.getCoordenada().getLatitude(), cliente.getCoordenada().getLongitude());

            // The distance to the visit's coordinate is only logged and does not decide whether
            // departure is allowed.
            double distancia = pontoLocal.distanceInM(destino);
            Log.d("DistanciaTeste", "" + distancia);
            }

            cliente.setSaida(statusTracker);
            // Marks the visit as not yet synced after changing its departure.
            cliente.setSynced(false);

            RuntimeExceptionDao<Visita, Integer> visitaDao = ORMDBHelper.getHelper(getApplicationContext()).getVisitaDao();
            // ORMLite update changes only an existing row with this id and does not insert one.
            visitaDao.update(cliente);
            // Returns the updated visit to the caller under "rcliente" in the launching intent,
            // with RESULT_OK.
            Intent intent = getIntent();
            intent.putExtra("rcliente", cliente);
            setResult(Activity.RESULT_OK, intent);


            finish();
        } else {
            Toast.makeText(getApplicationContext(), "Localização desconhecida, aguarde por favor " +
                    "e tente novamente", Toast.LENGTH_LONG).show();
        }
    }

    private void proximaVisita() {

        if (cliente != null) {

            // && binds tighter than ||, so the short description is used when the name is null or
            // empty. For example, a name of "" shows getShortDs(), while "Loja 1" shows "Loja 1".
            if (cliente.getNome() != null && cliente.getNome().equalsIgnoreCase("") || cliente.getNome() == null) {
                nomeAtividade.setText(cliente.getShortDs());
            } else {
                nomeAtividade.setText(cliente.getNome());
            }
            
            // A positive event value fills contact, task, complement and reference, using a
            // placeholder for any null or empty field. Otherwise only the task placeholder is set
            // and the other views keep their layout text.
            if(cliente.getEvento() > 0) {
                if (cliente.getContato() != null && !cliente.getContato().equalsIgnoreCase("")) {
                    contato.setText(cliente.getContato());
                } else {
                    contato.setText("Não há contato.");
                }

                if (cliente.getTarefa() != null && !cliente.getTarefa().equalsIgnoreCase("")) {
                    tarefa.setText(cliente.getTarefa());
                } else {
                    tarefa.setText("Não há descrição.");
                }

                if (cliente.getComplemento() != null && !cliente.getComplemento().equalsIgnoreCase
                        ("")) {
                    complemento.setText(cliente.getComplemento());
                } else {
                    complemento.setText("Não há complemento.");
                }

                if (cliente.getReferencia() != null && !cliente.getReferencia().equalsIgnoreCase
                        ("")) {
                    referencia.setText(cliente.getReferencia());
                } else {
                    referencia.setText("Não há referência.");
                }

            } else{
                tarefa.setText("Não há descrição.");
            }

            boolean temChegada = (cliente.getChegada() != null);
            boolean temSaida = (cliente.getSaida() != null);

            if (temChegada) {
                // The timestamp is read as epoch milliseconds and shown as a time only, in the
                // default locale format.
                inicioVisita.setText(SimpleDateFormat.getTimeInstance().format(new Date(cliente
                        .getChegada().getTimestamp())));
            } else {
                inicioVisita.setText("Ainda não registrou chegada.");
            }

            if (temSaida) {
                fimVisita.setText(SimpleDateFormat.getTimeInstance().format(new Date(cliente
                        .getSaida().getTimestamp())));
            } else {
                fimVisita.setText("Ainda não registrou saída.");
            }

        } else {
            // With no visit, it reports the plan as finished and returns RESULT_OK with a null
            // "rcliente".
            Toast.makeText(this.getApplicationContext(), "Plano de atividades finalizado",
                    Toast.LENGTH_LONG).show();

            Intent intent = getIntent();
            intent.putExtra("rcliente", cliente);
            setResult(Activity.RESULT_OK, intent);

            finish();
        }

    }


    /**
     * Counts every applied-form row stored for this visit and returns true when that count equals
     * the number of listed forms. For example, 3 forms and 3 rows gives true, and 3 forms and 2
     * rows gives false. A query failure returns false.
     */
    boolean testAllForm() {
        boolean result = false;

        RuntimeExceptionDao<FormularioAplicado, Integer> formularioAplicadoDao = ORMDBHelper
                .getHelper
                        (getApplicationContext
                        ()).getFormularioAplicadoDao();

        QueryBuilder<FormularioAplicado, Integer>
                queryFormularioAplicadoBuilder = formularioAplicadoDao.queryBuilder();

       try{
           List<FormularioAplicado> formulariosAplicados =
                   formularioAplicadoDao.query
                           (queryFormularioAplicadoBuilder.where().eq("atividade", cliente.getId())
                                   .prepare());
           if (formulariosAplicados.size() == formList.size()){
               result = true;
           }

       } catch (Exception e){
           e.printStackTrace();
       }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled; cancelled results leave the screen and cliente as
        // they were.
        if (resultCode == Activity.RESULT_OK) {

            if (cliente != null) {
                RuntimeExceptionDao<Visita, Integer> visitaDao = ORMDBHelper.getHelper
                        (getApplicationContext()).getVisitaDao();
                QueryBuilder<Visita, Integer> queryVisitaBuilder = visitaDao.queryBuilder();
                Visita clienteDB = null;

                try {
                    clienteDB = visitaDao.queryForFirst(queryVisitaBuilder.where().eq("id",
                            cliente.getId()).prepare());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (clienteDB == null) {
                    clienteDB = cliente;
                }

                clienteDB.setDocumentos(cliente.getDocumentos());
                // From here on, cliente is the database copy, so a departure or other change saved
                // elsewhere is seen by the checks below.
                cliente = clienteDB;


                // Closes on its own only when departure is already recorded and every listed form
                // has been applied. Unlike registrarSaida, it sets the result without an intent.
                if (cliente.getSaida() != null) {
                    if (testAllForm()) {


                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }
            }

        }

    }
}
