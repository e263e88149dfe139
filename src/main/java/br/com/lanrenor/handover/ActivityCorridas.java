/*
 * Shows a driver's rides in three tabs (available, accepted, scheduled), fetched from a Retrofit
 * web service, cached in an ORMLite database and drawn by one adapter over the shared list
 * listCorridaV. The field escolha picks the tab, and loadCorridas sends each reload to that tab's
 * loader; outside the accepted tab it also works out the person's app status again from the
 * accepted rides. A Firebase listener fills notificacoes with ride notifications, and each one
 * forces a reload and is dropped after a timeout read from resources. A Handler reloads every two
 * minutes. Status switch changes go through setPessoaStatus, which changes the stored status,
 * sends it to the server and puts the old value back if the call fails.
 */
package br.com.lanrenor.handover;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import br.com.lanrenor.handover.bean.Corrida;
import br.com.lanrenor.handover.bean.NotificaCorrida;
import br.com.lanrenor.handover.bean.Pessoa;
import br.com.lanrenor.handover.service.retrofit.HandoverRetrofitService;
import br.com.lanrenor.handover.util.FirebaseUtil;
import br.com.lanrenor.handover.util.program.ComparatorCorrida;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * Also acts as the SwipeRefreshLayout listener, so the pull-down gesture calls onRefresh on this
 * activity.
 */
public class ActivityCorridas extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Log tag used only by the Firebase notification listener; the Retrofit callbacks log under
     * their own literal tags.
     */
    private static String TAG = "ActivityCorridas";
    /**
     * 2 × 60 × 1000 = 120000 ms, so the self-reposting runnable reloads the current tab every two
     * minutes.
     */
    private static final int REFRESH_INTERVAL = 2 * 60 * 1000;

    /**
     * Set to this activity in onCreate; corridaInfo and getUserNotifyCorridaRef read resources and
     * build dialogs through it.
     */
    Activity context;
    ListView listCorrida;
    TextView listEmpty;
    TextView textStatus;
    Switch swStatusOnline;

    ImageButton btDisp;
    ImageButton btAceit;
    ImageButton btAg;


    /**
     * Ride notifications received from Firebase that have not yet timed out;
     * loadCorridasDisponiveis fetches one ride for each entry.
     */
    List<NotificaCorrida> notificacoes = new ArrayList<>();
    /**
     * Backing list handed to listAdapter in onCreate; every loader changes it in place and then
     * calls notifyDataSetChanged, so it must never be reassigned.
     */
    List<Corrida> listCorridaV = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout; // Layout Swiper para atualizacao da grid
    /**
     * Becomes true the first time the runnable posted on swipeRefreshLayout runs; onResume and the
     * periodic runnable reload only after that.
     */
    private boolean firstTimeSwipeRefresh = false;
    CorridaItemsAdapter listAdapter;
    /**
     * Holds the last collection returned by the accepted or scheduled endpoint.
     */
    Collection<Corrida> corridas;

    // 1 - Disponíveis
    // 2 - Aceitas
    // 3 - Agendadas
    private int escolha = 1;


    // quando verdadeiro, ignora a próxima mudança do switch de status
    private boolean flagOcupado = false;

    /**
     * Locally stored person, read from the first row of the Pessoa table; inicializarStatusPessoa
     * and setPessoaStatus read it again before use, and loadCorridasAceitas writes its status.
     */
    Pessoa pessoa;

    /**
     * Handler and runnable form the periodic refresh loop; the runnable posts itself again at the
     * end of each run.
     */
    private Handler handler;
    private Runnable runnable;
    /**
     * The ride notification node, its listener and the expiry timers it starts; onDestroy removes
     * and cancels them.
     */
    DatabaseReference userNotifyRef;
    ValueEventListener notifyListener;
    List<CountDownTimer> timers = new ArrayList<>();
    /**
     * Progress dialog that exists only while setPessoaStatus runs with showNoti true; the Retrofit
     * callbacks dismiss it.
     */
    ProgressDialog dialogP;


    /**
     * Runs on every resume, so the switch and label are synced with the stored status even after
     * another screen has changed it.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Inicializando status e modificando o layout
        inicializarStatusPessoa();

        // Still false on the first resume, because the runnable posted on swipeRefreshLayout in
        // onCreate has not run yet, so this reload applies only to later resumes.
        if (firstTimeSwipeRefresh) {
            swipeRefreshLayout.setRefreshing(true);
            loadCorridas();
        }

        // Screen density is only logged; nothing else reads it.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int  density= metrics.densityDpi;
        Log.d("densityTeste", ""+density);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.handover_corridas, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Always returns true below, so every menu click is treated as handled whether or not its
        // id matches a case.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.clear_device:
                clearDevice();
                break;
            case R.id.send_mail:
                sendLogcatMail();
                break;
            case R.id.item_menu_chats:
                loadChats();
                break;
            case R.id.up_cad:
            {
                Intent intent = new Intent(getApplicationContext(), CadastroActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.hist:
                loadHistorico();
                break;

            case R.id.logout:
                makeLogout();
                break;
        }

        return true;
    }

    /**
     * Builds a read-only dialog for one ride on the given Activity. Rides with status "A" show the
     * short origin address and hide the OS number and value; other rides show the full address
     * plus both. A null ride shows a single "no ride" line instead.
     */
    public static void corridaInfo(Corrida corrida, Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Informações da Corrida");

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        linearLayout.setLayoutParams(param);
        linearLayout.setGravity(Gravity.CLIP_VERTICAL);
        linearLayout.setPadding(2, 2, 2, 2);
        if (corrida != null) {
            //Colocar a mensagem com endereço e observações.
            TextView endereco = new TextView(context);
            // Status is compared case-insensitively, so "a" and "A" both choose the short address;
            // a null status falls to the full address.
            if(corrida.getStatusCorrida() != null && "A".equalsIgnoreCase(corrida.getStatusCorrida())){
                endereco.setText(corrida.getEnderecoOrigemResumido());
            }else{
                endereco.setText(corrida.getEnderecoOrigem());
            }

            endereco.setTextSize(18);
            endereco.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

            TextView data = new TextView(context);
            // Day-month-year with 24-hour time, in the device's default time zone.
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

            // Currency format of the device locale, so the symbol and decimal separator follow the
            // phone settings.
            NumberFormat mNF = NumberFormat.getCurrencyInstance();
            TextView valor = new TextView(context);
            valor.setText("Valor: " + mNF.format(corrida.getValor()));
            valor.setTextSize(18);
            valor.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

            linearLayout.addView(endereco);
            linearLayout.addView(data);
            linearLayout.addView(obs);
            // Exact negation of the earlier "A" test, so OS and value appear for every ride that
            // got the full address.
            if(corrida.getStatusCorrida() == null || !"A".equalsIgnoreCase(corrida.getStatusCorrida())) {
                linearLayout.addView(os);
                linearLayout.addView(valor);
            }


        } else {
            TextView noRoute = new TextView(context);
            noRoute.setText("Nenhuma corrida associada");
            noRoute.setTextSize(18);
            noRoute.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            linearLayout.addView(noRoute);
        }

        builder.setView(linearLayout);

        // The empty listener still closes the dialog, because an AlertDialog button dismisses it
        // by default.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });


        final AlertDialog dialog = builder.create();
        dialog.show();
        Button theButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        theButton.setEnabled(false);
    }



    /**
     * Deletes depth-first: children go before their parent because File.delete removes only an
     * empty directory. The results of delete are not checked, so failures pass silently.
     */
    public void remover(File f) {
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            for (int i = 0; i < files.length; i++)
                remover(files[i]);
        }
        f.delete();
    }

    /**
     * Asks for a password. A match with the company_clear_device string, or the DEBUG integer
     * resource equal to 1, wipes the Handover folders on external storage, empties every database
     * table and closes this screen.
     */
    private void clearDevice() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Insira a senha");
        final EditText input = new EditText(this);

        // The password variation hides the typed characters while keeping a plain text keyboard.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(input);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String senha = input.getText().toString();
                if (senha.equals(getString(R.string.company_clear_device)) || getApplicationContext().getResources().getInteger(R.integer.DEBUG) == 1) {

                    // The Data subtree goes first, so the following plain delete of the Handover
                    // folder can succeed only when nothing else is left in it.
                    File pastaDados = new File(Environment.getExternalStorageDirectory() + "//Handover//Data");
                    remover(pastaDados);

                    File pastaHandover = new File(Environment.getExternalStorageDirectory() + "//Handover");
                    pastaHandover.delete();

                    // Dropping and then creating leaves an empty schema, including the Pessoa
                    // table, so after a restart loadCorridas finds no person and does nothing.
                    ORMDBHelper.getHelper(getApplicationContext()).dropAllTables();
                    ORMDBHelper.getHelper(getApplicationContext()).createAllTables();
                    Toast.makeText(getApplicationContext(), "Dispositivo limpo", Toast.LENGTH_LONG).show();
                    // The activity closes because the stored person it depends on has just been
                    // removed.
                    finish();



                } else {
                    // A wrong password changes nothing; the prompt closes and only a toast is
                    // shown.
                    Toast.makeText(getApplicationContext(), "Senha incorreta", Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        });

        builder.show();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.corridas);
        ActionBar bar = getSupportActionBar();

        bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionBarColor)));
        // Wraps the current title in a font tag so Html.fromHtml shows it in white on the themed
        // action bar.
        bar.setTitle(Html.fromHtml("<font color=\"" + "#FFFFFF" + "\">" + bar.getTitle() + "</font>"));

        context = this;

        listEmpty = (TextView) findViewById(R.id.empty);
        textStatus = (TextView) findViewById(R.id.textStatus);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);


        listCorrida = (ListView) findViewById(R.id.listRota);
        // The empty view shows whenever the adapter reports zero items, for example after a failed
        // first load.
        listCorrida.setEmptyView(listEmpty);
        listCorrida.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Adapter da lista de corridas
        listAdapter = new CorridaItemsAdapter(this, listCorridaV);
        listCorrida.setAdapter(listAdapter);

        // Click event for single list row
        listCorrida.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (position != ListView.INVALID_POSITION) {
                    Corrida corridaSelecionada = listAdapter.getItem(position);

                    // What a tap does depends on the current tab. Available rides clear their
                    // notification and open AceitarActivity, accepted rides open RotaListActivity,
                    // and scheduled rides only show the info dialog. Both activities use request
                    // code 0, and onActivityResult reloads on RESULT_OK.
                    switch (escolha) {
                        case 1:
                            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            // Cancels the system notification posted under the ride's id, so the
                            // alert goes away once the driver opens the ride.
                            nm.cancel(corridaSelecionada.getId());
                            Intent intent1 = new Intent(getApplicationContext(), AceitarActivity.class);
                            intent1.putExtra("corrida", corridaSelecionada);
                            startActivityForResult(intent1, 0);
                            break;
                        case 2:
                            Intent intent2 = new Intent(getApplicationContext(), RotaListActivity.class);
                            intent2.putExtra("corrida", corridaSelecionada);
                            startActivityForResult(intent2, 0);
                            break;
                        case 3:
                            corridaInfo(corridaSelecionada, context);
                            break;
                        default:
                            break;
                    }
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(this);
        // Posting defers the first load until the layout is attached, so the refresh spinner can
        // show. It also sets firstTimeSwipeRefresh, which turns on reloads from onResume and the
        // timer.
        swipeRefreshLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        firstTimeSwipeRefresh = true;
                                        loadCorridas();
                                    }
                                }
        );

        btDisp = (ImageButton) findViewById(R.id.btDisp);
        // Each tab button sets escolha, repaints all three buttons and reloads; the button for the
        // current tab is disabled by updateEscolhaButton.
        btDisp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                escolha = 1;
                updateEscolhaButton();
                loadCorridas();
            }
        });

        btAceit = (ImageButton) findViewById(R.id.btAceit);
        btAceit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                escolha = 2;
                updateEscolhaButton();
                loadCorridas();
            }
        });

        btAg = (ImageButton) findViewById(R.id.btAg);
        btAg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                escolha = 3;
                updateEscolhaButton();
                loadCorridas();
            }
        });

        swStatusOnline = (Switch) findViewById(R.id.switchStatus);

        // Runs before the checked-change listener is attached, so the setChecked calls here do not
        // reach setPessoaStatus through the listener.
        inicializarStatusPessoa();

        swStatusOnline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                // When flagOcupado is set, the next change is swallowed and the flag is cleared.
                // Otherwise every checked-state change calls setPessoaStatus(true), except the
                // setChecked calls that show the stored status or turn the switch on for
                // OCUPADO, which set the flag first.
                if (!flagOcupado) {
                    setPessoaStatus(true);
                } else {
                    flagOcupado = false;
                }
            }
        });

        updateEscolhaButton();

        // The first post runs at once, and each run posts the next one REFRESH_INTERVAL later, so
        // the loop continues until onDestroy removes it.
        handler = new Handler();
        runnable = new Runnable() {
            public void run() {
                // Before the first layout-time load, this pass only schedules the next one.
                if (firstTimeSwipeRefresh) {
                    loadCorridas();
                }
                handler.postDelayed(runnable, REFRESH_INTERVAL);
            }
        };

        handler.post(runnable);

        // Registrando listener de notificações de corrida no firebase
        RuntimeExceptionDao<Pessoa, Integer> pessoaDao = ORMDBHelper.getHelper(getApplicationContext()).getPessoaDao();
        QueryBuilder<Pessoa, Integer> queryBuilder = pessoaDao.queryBuilder();
        pessoa = null;

        try {
            pessoa = pessoaDao.queryForFirst(queryBuilder.prepare());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (pessoa != null) {
            FirebaseUtil.setContext(getApplicationContext());
            // The person's id, as a string, is the child key under which that user's notifications
            // are stored.
            userNotifyRef = getUserNotifyCorridaRef(pessoa.getId().toString());
            notifyListener = userNotifyRef.addValueEventListener(getUserNotifyValueEventListener());
        }


        // Loads the default tab at once, in addition to the load posted on swipeRefreshLayout.
        loadCorridas();

    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(runnable);
        if (userNotifyRef != null) {
            userNotifyRef.removeEventListener(notifyListener);
        }
        for (CountDownTimer timer : timers) {
            timer.cancel();
        }
        super.onDestroy();
    }


    /**
     * Gives the selected tab the drawable with the "cinza" suffix and disables it, and gives the
     * other two their normal drawable and enables them. setBackground is called only on Jelly Bean
     * or later because View.setBackground first appeared at that API level.
     */
    public void updateEscolhaButton() {
        if (escolha == 1) {
            btDisp.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.dispcinza, null));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                btDisp.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.dispcinza, null));
            }
        } else {
            btDisp.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.disp, null));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                btDisp.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.disp, null));
            }
        }
        if (escolha == 2) {
            btAceit.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.aceitacinza, null));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                btAceit.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.aceitacinza, null));
            }
        } else {
            btAceit.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.aceitas, null));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                btAceit.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.aceitas, null));
            }
        }
        if (escolha == 3) {
            btAg.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.agendadacinza, null));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                btAg.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.agendadacinza, null));
            }
        } else {
            btAg.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.agendada, null));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                btAg.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.agendada, null));
            }
        }
        // Disabling the active tab stops a second tap from running a second reload of the same
        // list.
        btAg.setEnabled(!(escolha == 3));
        btAceit.setEnabled(!(escolha == 2));
        btDisp.setEnabled(!(escolha == 1));


    }

    /**
     * The pull gesture reloads the current tab and syncs the status switch with the stored value
     * again.
     */
    @Override
    public void onRefresh() {
        loadCorridas();
        inicializarStatusPessoa();
    }

    /**
     * Empties the Pessoa table and closes the screen; loadCorridas then skips every request,
     * because its person count is zero.
     */
    void makeLogout() {
        ORMDBHelper.getHelper(getApplicationContext()).truncatePessoa();
        finish();
    }

    /**
     * Does nothing unless a person is stored. Otherwise it turns the spinner on, which each
     * loader's callback turns off, and starts the loader for escolha. Tabs 1 and 3 also call
     * updateStatusOnline; tab 2 skips it because loadCorridasAceitas already works out the status
     * from the same endpoint.
     */
    void loadCorridas() {
        RuntimeExceptionDao<Pessoa, Integer> pessoaDao = ORMDBHelper.getHelper(getApplicationContext()).getPessoaDao();
        if (pessoaDao.countOf() > 0) {
            swipeRefreshLayout.setRefreshing(true);
            switch (escolha) {
                case 1:
                    loadCorridasDisponiveis();
                    break;
                case 2:
                    loadCorridasAceitas();
                    break;
                case 3:
                    loadCorridasAgendadas();
                    break;
                default:
                    break;
            }

            if(escolha !=2) {
                updateStatusOnline();
            }
        }
    }

    /**
     * Linear search of listCorridaV by id; returns false on an empty list.
     */
    boolean hasIdCorrida(int idCorrida) {
        for (Corrida corrida : listCorridaV) {
            if (corrida.getId() == idCorrida)
                return true;
        }

        return false;
    }


    /**
     * Fetches one ride summary by id and appends it unless a ride with that id is already shown.
     * When the ride is already in the database the stored copy is shown; otherwise the server copy
     * is saved as synchronized and shown.
     */
    void loadCorrida(int idCorrida) {
        // Parses server timestamps written as year-month-day, a literal T, then hours, minutes and
        // seconds, with no zone or fraction.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();

        OkHttpClient okHttpClient = new OkHttpClient();
        // Read and connect both time out after 10 seconds, and a timeout ends in the failure
        // callback.
        okHttpClient.setReadTimeout(10, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(10, TimeUnit.SECONDS);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(getString(R.string.webservice_name))
                .setConverter(new GsonConverter(gson))
                .setClient(new OkClient(okHttpClient))
                .build();

        HandoverRetrofitService service = restAdapter.create(HandoverRetrofitService.class);

        // Each request is identified by the db_company string resource and the device IMEI.
        service.getCorridaResumido(getString(R.string.db_company), Utils.getInstance().getImei(getApplicationContext()), idCorrida, new Callback<Corrida>() {

            @Override
            public void success(Corrida corridaServer, Response response) {
                // A reply that comes after the tab changed belongs to the old tab and is dropped.
                if (escolha != 1)
                    return;

                Log.d("GetCorrida", "success");
                swipeRefreshLayout.setRefreshing(false);

                RuntimeExceptionDao<Corrida, Integer> corridaDao = ORMDBHelper.getHelper(getApplicationContext()).getCorridaDao();
                if (corridaServer != null) {

                    // queryForSameId looks up the row whose id matches this object's id field, so
                    // a null result means the ride is new to this device.
                    Corrida corridaLocal = corridaDao.queryForSameId(corridaServer);
                    // The duplicate check runs when the response arrives, because the list request
                    // and the single-ride requests append to the same list and can finish in any
                    // order.
                    boolean hasCorrida = hasIdCorrida(corridaServer.getId());
                    if (corridaLocal == null) {
                        corridaServer.setSincronizado(true);
                        corridaDao.createOrUpdate(corridaServer);
                        if (!hasCorrida)
                            listCorridaV.add(corridaServer);
                    } else {
                        if (!hasCorrida)
                            listCorridaV.add(corridaLocal);
                    }
                }
                listAdapter.notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError error) {
                swipeRefreshLayout.setRefreshing(false);
                listAdapter.notifyDataSetChanged();

                Log.d("GetCorrida", "Falha");
                if (error.getUrl() != null)
                    Log.d("GetCorrida", error.getUrl());
                if (error.getMessage() != null)
                    Log.d("GetCorrida", error.getMessage());


                // Any failure, including a timeout, shows this same message.
                Toast.makeText(getApplicationContext(), "IMEI não cadastrado ou Servidor off-line", Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * Replaces the list with the scheduled rides. A stored copy is shown in place of the server
     * copy when one exists; new rides are saved as synchronized.
     */
    void loadCorridasAgendadas()
    {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();

        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(10, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(10, TimeUnit.SECONDS);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(getString(R.string.webservice_name))
                .setConverter(new GsonConverter(gson))
                .setClient(new OkClient(okHttpClient))
                .build();
        HandoverRetrofitService service = restAdapter.create(HandoverRetrofitService.class);

        service.getCorridasAgendadas(getString(R.string.db_company), Utils.getInstance().getImei(getApplicationContext()), new Callback<Collection<Corrida>>() {
            @Override
            public void success(Collection<Corrida> corridasServer, Response response) {
                // A reply that comes after the tab changed belongs to the old tab and is dropped.
                if (escolha != 3)
                    return;

                Log.d("GetCorridas", "success");
                swipeRefreshLayout.setRefreshing(false);

                RuntimeExceptionDao<Corrida, Integer> corridaDao =
                        ORMDBHelper.getHelper(getApplicationContext()).getCorridaDao();
                // Cleared inside the callback rather than before the request, so the old rows stay
                // on screen until a response arrives and stay there after a failure.
                listCorridaV.clear();
                if (corridasServer != null) {
                    corridas = corridasServer;
                    for (Corrida corrida : corridas) {
                        Corrida corridaLocal = corridaDao.queryForSameId(corrida);
                        if (corridaLocal == null) {
                            corrida.setSincronizado(true);
                            corridaDao.createOrUpdate(corrida);
                            listCorridaV.add(corrida);
                        } else {
                            listCorridaV.add(corridaLocal);
                        }
                    }
                }
                listAdapter.notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError error) {
                swipeRefreshLayout.setRefreshing(false);
                listAdapter.notifyDataSetChanged();

                Log.d("GetCorridas", "Falha");
                if (error.getUrl() != null)
                    Log.d("GetCorridas", error.getUrl());
                if (error.getMessage() != null)
                    Log.d("GetCorridas", error.getMessage());

                Toast.makeText(getApplicationContext(), "IMEI não cadastrado ou Servidor off-line", Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * Replaces the list with accepted rides and also sets the person's status from them. A
     * non-empty result stores OCUPADO. An empty result stores OFFLINE if the status is not already
     * OFFLINE. A null result stores OFFLINE every time. Each store is followed by
     * setPessoaStatus(false), which shows no dialog or toast.
     */
    void loadCorridasAceitas()
    {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();

        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(10, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(10, TimeUnit.SECONDS);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(getString(R.string.webservice_name))
                .setConverter(new GsonConverter(gson))
                .setClient(new OkClient(okHttpClient))
                .build();

        HandoverRetrofitService service = restAdapter.create(HandoverRetrofitService.class);

        service.getCorridasAceitas(getString(R.string.db_company), Utils.getInstance().getImei(getApplicationContext()), new Callback<Collection<Corrida>>() {
            @Override
            public void success(Collection<Corrida> corridasServer, Response response) {
                // A reply that comes after the tab changed belongs to the old tab and is dropped.
                if (escolha != 2)
                    return;

                Log.d("GetCorridas", "success");
                swipeRefreshLayout.setRefreshing(false);

                RuntimeExceptionDao<Corrida, Integer> corridaDao = ORMDBHelper.getHelper(getApplicationContext()).getCorridaDao();
                RuntimeExceptionDao<Pessoa, Integer> pessoaDao = ORMDBHelper.getHelper(getApplicationContext()).getPessoaDao();

                listCorridaV.clear();
                if (corridasServer != null) {
                    corridas = corridasServer;
                    for (Corrida corrida : corridas) {
                        // A stored ride whose status is "F" is left off the list; a ride new to
                        // the database is always added, whatever its server status.
                        Corrida corridaLocal = corridaDao.queryForSameId(corrida);
                        if (corridaLocal == null) {
                            corrida.setSincronizado(true);
                            corridaDao.createOrUpdate(corrida);
                            listCorridaV.add(corrida);
                        } else {
                            if (!"F".equalsIgnoreCase(corridaLocal.getStatusCorrida()))
                                listCorridaV.add(corridaLocal);
                        }
                    }
                    // The count covers every ride the server returned, including stored ones that
                    // were left off the list with status "F".
                    if(corridasServer.size()>0){
                        pessoa.setStatusApp("OCUPADO");
                        pessoaDao.createOrUpdate(pessoa);
                        setPessoaStatus(false);
                    } else {
                        if (!"OFFLINE".equalsIgnoreCase(pessoa.getStatusApp())) {
                            pessoa.setStatusApp("OFFLINE");
                            pessoaDao.createOrUpdate(pessoa);
                            setPessoaStatus(false);
                        }
                    }

                }else{
                    pessoa.setStatusApp("OFFLINE");
                    pessoaDao.createOrUpdate(pessoa);
                    setPessoaStatus(false);
                }
                listAdapter.notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError error) {
                // Unlike the other loaders, this failure path does not call notifyDataSetChanged,
                // and the list keeps its previous rows.
                swipeRefreshLayout.setRefreshing(false);

                Log.d("GetCorridas", "Falha");
                if (error.getUrl() != null)
                    Log.d("GetCorridas", error.getUrl());
                if (error.getMessage() != null)
                    Log.d("GetCorridas", error.getMessage());


                Toast.makeText(getApplicationContext(), "IMEI não cadastrado ou Servidor off-line", Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * Queries the accepted rides only to work out the status and never touches the list. It stores
     * OCUPADO when rides exist and OFFLINE when the result is empty or null. It writes and calls
     * setPessoaStatus(false) only when the stored value differs, so a periodic refresh with no
     * change sends nothing.
     */
    void updateStatusOnline() {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();

        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(10, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(10, TimeUnit.SECONDS);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(getString(R.string.webservice_name))
                .setConverter(new GsonConverter(gson))
                .setClient(new OkClient(okHttpClient))
                .build();

        HandoverRetrofitService service = restAdapter.create(HandoverRetrofitService.class);

        service.getCorridasAceitas(getString(R.string.db_company), Utils.getInstance().getImei(getApplicationContext()), new Callback<Collection<Corrida>>() {
            @Override
            public void success(Collection<Corrida> corridasServer, Response response) {

                Log.d("GetCorridas", "success");

                RuntimeExceptionDao<Pessoa, Integer> pessoaDao = ORMDBHelper.getHelper(getApplicationContext()).getPessoaDao();

                QueryBuilder<Pessoa, Integer> queryBuilder = pessoaDao.queryBuilder();
                // This local variable hides the field of the same name, so the field is not
                // updated here; setPessoaStatus reads the row again into the field.
                Pessoa pessoa = null;

                try {
                    pessoa = pessoaDao.queryForFirst(queryBuilder.prepare());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (pessoa != null) {


                    if (corridasServer == null) {
                        if (!"OFFLINE".equalsIgnoreCase(pessoa.getStatusApp())) {
                            pessoa.setStatusApp("OFFLINE");
                            pessoaDao.createOrUpdate(pessoa);

                            setPessoaStatus(false);
                        }
                    } else {
                        if (corridasServer.size() > 0) {
                            //setar status como ocupado
                            if (!"OCUPADO".equalsIgnoreCase(pessoa.getStatusApp())) {
                                pessoa.setStatusApp("OCUPADO");
                                pessoaDao.createOrUpdate(pessoa);
                                setPessoaStatus(false);
                            }
                        } else {
                            if (!"OFFLINE".equalsIgnoreCase(pessoa.getStatusApp())) {
                                pessoa.setStatusApp("OFFLINE");
                                pessoaDao.createOrUpdate(pessoa);
                                setPessoaStatus(false);
                            }
                        }
                    }

                }

            }

            @Override
            public void failure(RetrofitError error) {
                Log.d("GetCorridasAceitas", "Falha");
                if (error.getUrl() != null)
                    Log.d("GetCorridas", error.getUrl());
                if (error.getMessage() != null)
                    Log.d("GetCorridas", error.getMessage());


                Toast.makeText(getApplicationContext(), "IMEI não cadastrado ou Servidor off-line", Toast.LENGTH_LONG).show();

            }
        });
    }


    /**
     * Fetches the available rides, sorts a copy with ComparatorCorrida and appends each ride not
     * already in the list. It does not clear the list, so a caller that wants a fresh list must
     * clear it first, as loadCorridasDisponiveis does.
     */
    void loadCorridasDisponiveisBroadcast() {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();

        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(10, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(10, TimeUnit.SECONDS);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(getString(R.string.webservice_name))
                .setConverter(new GsonConverter(gson))
                .setClient(new OkClient(okHttpClient))
                .build();

        HandoverRetrofitService service = restAdapter.create(HandoverRetrofitService.class);

        service.getCorridasDisponiveis(getString(R.string.db_company), Utils.getInstance().getImei(getApplicationContext()), new Callback<Collection<Corrida>>() {

            @Override
            public void success(Collection<Corrida> corridasServer, Response response) {
                // A reply that comes after the tab changed belongs to the old tab and is dropped.
                if (escolha != 1)
                    return;

                Log.d("GetCorridas", "success");
                swipeRefreshLayout.setRefreshing(false);
                RuntimeExceptionDao<Corrida, Integer> corridaDao = ORMDBHelper.getHelper(getApplicationContext()).getCorridaDao();

                if (corridasServer != null) {
                    // The server returns a Collection, and Collections.sort needs a List, hence
                    // the copy.
                    List<Corrida> corridasOrdenadas = new ArrayList<>();
                    corridasOrdenadas.addAll(corridasServer);
                    Collections.sort(corridasOrdenadas, new ComparatorCorrida());
                    for (Corrida corrida : corridasOrdenadas) {
                        // Skips ids already added, for example by a single-ride request for a
                        // notification that finished first.
                        if (!hasCorrida(corrida.getId())) {
                            Corrida corridaLocal = corridaDao.queryForSameId(corrida);
                            if (corridaLocal == null) {
                                corrida.setSincronizado(true);
                                corridaDao.createOrUpdate(corrida);
                                listCorridaV.add(corrida);
                            }else{
                                // A stored copy is kept only while its status is "D". Otherwise
                                // the server copy overwrites the stored row, is marked
                                // synchronized and is shown.
                                if("D".equalsIgnoreCase(corridaLocal.getStatusCorrida())) {
                                    listCorridaV.add(corridaLocal);
                                }else{
                                    corrida.setSincronizado(true);
                                    corridaDao.createOrUpdate(corrida);
                                    listCorridaV.add(corrida);
                                }
                            }
                        }
                    }
                }
                listAdapter.notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError error) {
                swipeRefreshLayout.setRefreshing(false);
                listAdapter.notifyDataSetChanged();

                Log.d("GetCorridas", "Falha");
                if (error.getUrl() != null)
                    Log.d("GetCorridas", error.getUrl());
                if (error.getMessage() != null)
                    Log.d("GetCorridas", error.getMessage());


                Toast.makeText(getApplicationContext(), "IMEI não cadastrado ou Servidor off-line", Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * Same linear id search as hasIdCorrida, kept private for the available-rides path.
     */
    private boolean hasCorrida(int idCorrida) {
        for (Corrida corrida : listCorridaV) {
            if (corrida.getId() == idCorrida) {
                return true;
            }
        }

        return false;
    }

    /**
     * Clears the list at once, then starts the full available-rides request plus one single-ride
     * request for each pending notification. The notify call below therefore shows an empty list
     * until the callbacks fill it again, and their duplicate checks merge the two sources.
     */
    private void loadCorridasDisponiveis() {
        listCorridaV.clear();
        loadCorridasDisponiveisBroadcast();
        for (NotificaCorrida nc : notificacoes) {
            if (!hasCorrida(nc.getIdCorrida()))
                loadCorrida(nc.getIdCorrida());
        }

        listAdapter.notifyDataSetChanged();
    }


    // Retorna ref de usuário.
    private DatabaseReference getUserNotifyCorridaRef(String userKey) {
        DatabaseReference notifyRef;
        if(context.getResources().getInteger(R.integer.DEBUG) == 1){
            notifyRef = FirebaseUtil.getReference("notificacao-corrida-"+context.getString(R.string.db_company)).child(userKey).child("corridas");
        }else {
            notifyRef = FirebaseUtil.getReference("notificacao-corrida").child(userKey).child("corridas");
        }
        return notifyRef;
    }


    /**
     * Runs on every change under the user's node. It clears notificacoes and rebuilds it from all
     * children. Because the list is cleared first, hasNotification filters only repeated ride ids
     * within one snapshot, and every change triggers a reload and a new timer for each listed
     * notification.
     */
    private ValueEventListener getUserNotifyValueEventListener() {
        return new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                notificacoes.clear();
                for(DataSnapshot notifySnapshot : dataSnapshot.getChildren()){
                    // Each child is mapped onto a NotificaCorrida; only its ride id is read here.
                    final NotificaCorrida notify= notifySnapshot.getValue(NotificaCorrida.class);
                    if(!hasNotification(notify.getIdCorrida())) {
                        notificacoes.add(notify);
                        Log.d(TAG, "Notificação" + notify.getIdCorrida());
                        // Ao receber a notificação atualiza a lista de corridas.
                        loadCorridas();

                        // Remove a notificação após o tempo máximo e atualiza a lista
                        long time = (long) getResources().getInteger(R.integer.maxTimeRun);
                        // timers holds each timer until it finishes, so that onDestroy can cancel
                        // them.
                        CountDownTimer timer = new CountDownTimer(time, 1000) {
                            public void onTick(long millisUntilFinished) {
                            }

                            public void onFinish() {
                                // Removes the entry found by NotificaCorrida's equals, and then
                                // reloads so the expired ride can drop out of the available tab.
                                notificacoes.remove(notify);
                                timers.remove(this);
                                loadCorridas();
                            }
                        }.start();
                        timers.add(timer);

                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
            }
        };
    }

    /**
     * Linear search of notificacoes by ride id; an empty list returns false.
     */
    private boolean hasNotification(int idCorrida) {
        for (NotificaCorrida notificacao : notificacoes) {
            if (notificacao.getIdCorrida() == idCorrida) {
                return true;
            }
        }

        return false;
    }

    /**
     * Starts logcat writing to logcat.txt on external storage, then opens a chooser for an email
     * with that file attached. exec returns without waiting, so the attachment holds whatever
     * logcat has written by the time the mail app reads it. The subject carries the device IMEI
     * and the db_company string.
     */
    public void sendLogcatMail() {
        File outputFile = new File(Environment.getExternalStorageDirectory(),"logcat.txt");

        try {
            Runtime.getRuntime().exec("logcat -f "+outputFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Envio por e-mail
        String email = getApplicationContext().getResources().getString(R.string.email_send);
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // This MIME type narrows the chooser toward email apps rather than every share target.
        emailIntent.setType("vnd.android.cursor.dir/email");

        String to[] = {email};
        emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outputFile));

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Dados do dispositivo: "+Utils.getInstance().getImei(getApplicationContext()) + " Empresa: "+getString(R.string.db_company));
        startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    public void loadChats()
    {
        Intent intent = new Intent(getApplicationContext(), MessageActivity.class);
        startActivity(intent);
    }

    public void loadHistorico()
    {
        Intent intent = new Intent(getApplicationContext(), HistoricoCorridasActivity.class);
        startActivity(intent);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            loadCorridas();
        }
    }

    /**
     * Reads the stored person again and shows its status. ONLINE and OCUPADO both show a checked
     * switch labelled Online, and OFFLINE shows it unchecked. A null or unknown status also shows
     * Online, stores OFFLINE and calls setPessoaStatus(true), which flips it to ONLINE and sends
     * that, so the server ends up matching the display.
     */
    private void inicializarStatusPessoa(){
        RuntimeExceptionDao<Pessoa, Integer> pessoaDao = ORMDBHelper.getHelper(getApplicationContext()).getPessoaDao();

        QueryBuilder<Pessoa, Integer> queryBuilder = pessoaDao.queryBuilder();

        try {
            pessoa = pessoaDao.queryForFirst(queryBuilder.prepare());
        } catch (Exception e) {
            e.printStackTrace();

        }

        if(pessoa.getStatusApp() != null) {
            switch (pessoa.getStatusApp()) {
                case "ONLINE":
                    // Once the listener from onCreate is attached, a setChecked that changes the
                    // state here also runs that listener, so the flag tells it to ignore that.
                    flagOcupado = !swStatusOnline.isChecked();
                    swStatusOnline.setChecked(true);
                    textStatus.setText("Online");
                    break;
                case "OFFLINE":
                    flagOcupado = swStatusOnline.isChecked();
                    swStatusOnline.setChecked(false);
                    textStatus.setText("Offline");
                    break;
                case "OCUPADO":
                    flagOcupado = !swStatusOnline.isChecked();
                    swStatusOnline.setChecked(true);
                    textStatus.setText("Online");
                    break;
                default:
                    flagOcupado = !swStatusOnline.isChecked();
                    swStatusOnline.setChecked(true);
                    textStatus.setText("Online");
                    pessoa.setStatusApp("OFFLINE");
                    pessoaDao.createOrUpdate(pessoa);
                    setPessoaStatus(true);
                    break;
            }
        }else{
            flagOcupado = !swStatusOnline.isChecked();
            swStatusOnline.setChecked(true);
            textStatus.setText("Online");
            pessoa.setStatusApp("OFFLINE");
            pessoaDao.createOrUpdate(pessoa);
            setPessoaStatus(true);
        }
    }

    /**
     * Toggles the stored status between ONLINE and OFFLINE, leaves OCUPADO unchanged, and sends
     * the result to the server. showNoti controls the progress dialog and the busy toast. On
     * failure the previous value is written back and inicializarStatusPessoa redraws the switch.
     */
    private void setPessoaStatus(boolean showNoti){
        if(!showNoti){
            // Clearing the reference means an older dialog is never dismissed by this call's
            // callbacks.
            dialogP= null;
        }else{
            dialogP = ProgressDialog.show(ActivityCorridas.this, "",
                    "Loading. Please wait...", true);
        }
        // The callbacks dismiss this call's own dialog, even when a later call replaced dialogP.
        final ProgressDialog dialog = dialogP;
        RuntimeExceptionDao<Pessoa, Integer> pessoaDao = ORMDBHelper.getHelper(getApplicationContext()).getPessoaDao();
        QueryBuilder<Pessoa, Integer> queryBuilder = pessoaDao.queryBuilder();
        try {
            pessoa = pessoaDao.queryForFirst(queryBuilder.prepare());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Captured before the switch changes anything, so the failure callback can put exactly
        // this value back.
        final String anterior = pessoa.getStatusApp();
        switch (pessoa.getStatusApp()) {
            case "ONLINE":
                // The label changes before the server confirms; a failure corrects it through
                // inicializarStatusPessoa.
                textStatus.setText("Offline");
                pessoa.setStatusApp("OFFLINE");
                pessoaDao.createOrUpdate(pessoa);
                break;
            case "OFFLINE":
                textStatus.setText("Online");
                pessoa.setStatusApp("ONLINE");
                pessoaDao.createOrUpdate(pessoa);
                break;
            // Busy drivers stay online: the switch is forced on, nothing is written, and OCUPADO
            // is sent again unchanged.
            case "OCUPADO":
                // With showNoti this runs inside the listener, where setChecked does not call it again.
                flagOcupado = !showNoti && !swStatusOnline.isChecked();
                swStatusOnline.setChecked(true);
                if(showNoti){
                    Toast.makeText(getApplicationContext(), "Você não pode modificar o status no momento pois se encontra ocupado.", Toast.LENGTH_LONG).show();
                }
                break;
        }

        // Built without the custom Gson or timeouts, since the callback reads only the raw
        // Response.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(getString(R.string.webservice_name))
                .build();

        HandoverRetrofitService service = restAdapter.create(HandoverRetrofitService.class);

        // Sends the status now stored. For example, a stored ONLINE becomes OFFLINE, and "OFFLINE"
        // is what the server receives.
        service.setStatusPessoa(getString(R.string.db_company), Utils.getInstance().getImei(getApplicationContext()), pessoa.getStatusApp(), new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {

                if(showNoti && dialog != null) {
                    dialog.dismiss();
                }
                Log.d("Envio de Status App", " success ");
            }

            @Override
            public void failure(RetrofitError error) {
                //Reseta o status e exibe mensagem
                if(showNoti && dialog != null) {
                    dialog.dismiss();
                }
                // Writes the captured value back to the field's row before redrawing, so the
                // database, switch and label agree again.
                pessoa.setStatusApp(anterior);
                pessoaDao.createOrUpdate(pessoa);

                inicializarStatusPessoa();
                if (error.getMessage() != null)
                    Log.d("Envio de Status App", error.getMessage());

                Toast.makeText(getApplicationContext(), "Não foi possível alterar o status no motoqueiro. Por favor tente mais tarde.", Toast.LENGTH_LONG).show();

            }
        });

    }
}
