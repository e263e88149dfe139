/*
 * Single instance that watches two Firebase Realtime Database nodes for the person stored locally:
 * that person's ride notifications and a conversation with a fixed back-office key. A new ride
 * notification is saved locally, the ride is fetched over Retrofit and shown as a system
 * notification, and a CountDownTimer of maxTimeRun then removes the ride, the Firebase entry and
 * the notification again. Message snapshots are copied into the local database, and the newest
 * message is announced when the count grew. Each getInstance call also fetches scheduled rides and
 * announces those near their start. To decide this it estimates the current time from the
 * "timestamp" and "elapsedTime" preferences that the time-keeping code writes.
 */
package br.com.lanrenor.handover;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import br.com.lanrenor.handover.bean.Corrida;
import br.com.lanrenor.handover.bean.Message;
import br.com.lanrenor.handover.bean.NotificaCorrida;
import br.com.lanrenor.handover.bean.Pessoa;
import br.com.lanrenor.handover.service.retrofit.HandoverRetrofitService;
import br.com.lanrenor.handover.util.FirebaseUtil;
import br.com.lanrenor.handover.util.NotificationUtil;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.squareup.okhttp.OkHttpClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class Notificacoes {
    /**
     * Set only by the constructor, so notificaCorridasAgendadas, being static, needs getInstance
     * to have run at least once before it can reach the context.
     */
    static Context context;
    /**
     * Holds the most recent non-null list of scheduled rides returned by the server.
     */
    static Collection<Corrida> corridasAgendadas;
    static Notificacoes only = null;

    /**
     * These lists are cleared and rebuilt on each Firebase event, so they only mirror the latest
     * snapshot.
     */
    List<NotificaCorrida> notificacoes = new ArrayList<>();
    List<Corrida> corridas = new ArrayList<>();
    List<Message> messages = new ArrayList<>();
    Pessoa pessoa = null;
    /**
     * Becomes true once a Pessoa row was found and both listeners were attached; while it is
     * false, getInstance retries the setup.
     */
    boolean started = false;
    NotificationUtil<Corrida> notificationUtil;

    private Notificacoes() {}

    private Notificacoes(Context context) {
        Notificacoes.context = context;
        inicializaFirebase();
    }
    
    /**
     * The context argument is used only when the instance is first created, and later calls keep
     * that first context. Every call, not just the first, starts a network request for scheduled
     * rides.
     */
    public static Notificacoes getInstance(Context context) {

        if(only == null) {
            only = new Notificacoes(context);
        }
        if(!only.isStarted()) {
            only.inicializaFirebase();
        }
        notificaCorridasAgendadas();
        return only;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    /**
     * Only the first Pessoa row is used. Its id selects both Firebase nodes, and without a row no
     * listener is attached and started stays false.
     */
    public void inicializaFirebase() {
        //Recupera o id da Pessoa
        RuntimeExceptionDao<Pessoa, Integer> pessoaDAO = ORMDBHelper.getHelper(context.getApplicationContext()).getPessoaDao();
        QueryBuilder<Pessoa, Integer> pbuilder = pessoaDAO.queryBuilder();
        if(pessoaDAO.countOf() > 0) {
            try {
                pessoa = pessoaDAO.queryForFirst(pbuilder.prepare());
            } catch (Exception pe) {
                pe.printStackTrace();
            }
        }

        if(pessoa != null) {

            started = true;

            FirebaseUtil.setContext(context.getApplicationContext());

            //Criar um listener para recer as atualiações de corridas

            DatabaseReference refUserNotify = getUserNotifyCorridasRef(pessoa.getId().toString());

            refUserNotify.addValueEventListener(getUserNotifyValueEventListener());

            //Seleciona a referência dos dados das Mensagens
            DatabaseReference refUserMessages = getUserMessagesRef(pessoa.getId().toString());
            //Define o listener para atualizar as mensagens
            refUserMessages.addValueEventListener(getUserMessagesValueEventListener());
        }
    }


    /**
     * When the DEBUG integer is 1, the node name gets the db_company string appended after a dash.
     * In both cases the path is that node, then the user id, then "corridas".
     */
    private DatabaseReference getUserNotifyCorridasRef(String user) {

        DatabaseReference corridasRef = null;
        if(context.getResources().getInteger(R.integer.DEBUG) == 1) {
            corridasRef = FirebaseUtil.getReference("notificacao-corrida-"+ context.getString(R.string.db_company)).child(user).child("corridas");
        } else {
            corridasRef = FirebaseUtil.getReference("notificacao-corrida").child(user).child("corridas");
        }
        return corridasRef;
    }

    /**
     * Each onDataChange delivers the whole corridas node, so every current child is seen again on
     * every change. The local NotificaCorrida table is what keeps a ride from being handled twice.
     */
    private ValueEventListener getUserNotifyValueEventListener() {
        return new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                notificacoes.clear();
                corridas.clear();
                RuntimeExceptionDao<NotificaCorrida, Integer> notificaCorridaDao = ORMDBHelper.getHelper(context.getApplicationContext()).getNotificaCorridaDao();

                for (DataSnapshot notificacaoSnapshot: dataSnapshot.getChildren()) {
                    final NotificaCorrida nc = notificacaoSnapshot.getValue(NotificaCorrida.class);
                    notificacoes.add(nc);
                    // The notification row takes the ride id as its key, so the idExists check
                    // below works per ride.
                    nc.setId(nc.getIdCorrida());
                    if(!notificaCorridaDao.idExists(nc.getId())) {
                        Log.d("Notificações", "Notificação Nº: " + nc.getIdCorrida());

                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                        final SharedPreferences.Editor edit = preferences.edit();
                        long betterTmpTime = preferences.getLong("timestamp", -1);
                        long elapsedTime = SystemClock.elapsedRealtime();

                        // The ride is notified, stored and timed only once a positive NTP time is
                        // stored; until then it is left for a later event.
                        if(betterTmpTime > 0) {
                            notificaCorridaDao.createOrUpdate(nc);

                            // The key is per ride, for example "timerNotify42" for ride 42, and
                            // holds the elapsed realtime at which the timer started; onFinish
                            // removes it.
                            edit.putLong("timerNotify" + nc.getIdCorrida(), elapsedTime);

                            edit.commit();
                            edit.apply();

                            //O tempo máximo em milisegundos que uma corrida poderá ser atendida.
                            final long maxTimeRun = context.getResources().getInteger(R.integer.maxTimeRun);
                            // maxTimeRun is in milliseconds; at 0 or below, the ride is neither
                            // fetched nor timed, and its notification row stays stored.
                            if(maxTimeRun > 0) {

                                //Recupera a corrida para gravar no bd local
                                loadCorrida(nc.getIdCorrida());

                                // Each new notification starts its own timer; earlier timers keep
                                // running and still finish.
                                new CountDownTimer(maxTimeRun, 1000) {
                                    @Override
                                    public void onTick(long l) {}

                                    // After maxTimeRun, the ride is deleted locally only if its
                                    // status is "P". The Firebase child is cleared, the system
                                    // notification whose id is the ride id is cancelled, and the
                                    // local notification row is deleted. Because the row exists
                                    // until this point, later snapshots that still list the ride
                                    // do not start a second timer.
                                    @Override
                                    public void onFinish() {
                                        edit.remove("timerNotify" + nc.getIdCorrida());
                                        edit.commit();
                                        edit.apply();

                                        RuntimeExceptionDao<Corrida, Integer> corridaDao = ORMDBHelper.getHelper(context.getApplicationContext()).getCorridaDao();
                                        if(corridaDao.idExists(nc.getIdCorrida())) {
                                            Corrida corrida = corridaDao.queryForId(nc.getIdCorrida());
                                            if(corrida.getStatusCorrida() != null && "P".equalsIgnoreCase(corrida.getStatusCorrida())) {
                                                corridaDao.deleteById(nc.getIdCorrida());
                                            }
                                        }
                                        notificacaoSnapshot.getRef().setValue(null);

                                        NotificationManager nManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                                        nManager.cancel(nc.getIdCorrida());

                                        notificaCorridaDao.delete(nc);

                                    }
                                }.start();
                            }

                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {}


        };
    }

    /**
     * Builds a new Gson, OkHttp client and RestAdapter on each call, with 120-second timeouts and
     * dates read as yyyy-MM-dd'T'HH:mm:ss, then asks the server for the ride by company, IMEI and
     * ride id. A failure is only logged, so that ride gets no local copy and no system
     * notification.
     */
    void loadCorrida(int idCorrida) {

        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(120, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(120, TimeUnit.SECONDS);

        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(context.getString(R.string.webservice_name)).setConverter(new GsonConverter(gson)).setClient(new OkClient(okHttpClient)).build();

        HandoverRetrofitService service = restAdapter.create(HandoverRetrofitService.class);

        service.getCorridaResumido(context.getString(R.string.db_company), Utils.getInstance().getImei(context.getApplicationContext()), idCorrida, new Callback<Corrida>() {
            @Override
            public void success(Corrida corr, Response response) {
                Log.d("GetCorrida", "success");
                RuntimeExceptionDao<Corrida, Integer> corridaDao = ORMDBHelper.getHelper(context.getApplicationContext()).getCorridaDao();
                if (corr != null) {
                    String titulo = "Nova corrida", mensagem = "Temos uma corrida em " + corr.getEnderecoOrigem();
                    // The fetched ride is marked as synchronised before it is saved, and is added
                    // to the in-memory list the next notification event will clear.
                    corr.setSincronizado(true);
                    //Adiciona no Bd
                    corridaDao.createOrUpdate(corr);
                    //Adiciona a lista de corridas
                    corridas.add(corr);

                    notificationUtil = new NotificationUtil<>();
                    // The sound is looked up by the raw resource name "assobio" and passed as an
                    // android.resource URI built from the package name and that id.
                    int res_sound_id = context.getResources().getIdentifier("assobio", "raw", context.getPackageName());
                    Uri uSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + res_sound_id);
                    // The ride itself goes into the notification under the key "corrida" for
                    // AceitarActivity, and its id serves as the notification id.
                    notificationUtil.criarNotificacaoComObject(context.getApplicationContext(), mensagem, titulo, mensagem, AceitarActivity.class, uSound, "corrida", corr, corr.getId());
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.d("GetCorrida", "Falha");
                if(retrofitError.getUrl()!= null)
                    Log.d("GetCorrida", retrofitError.getUrl());
                if(retrofitError.getMessage()!= null)
                    Log.d("GetCorrida", retrofitError.getMessage());
            }
        });
    }

    /**
     * The messages node is read as a whole on each change, and every message in it is upserted
     * into the local table.
     */
    private ValueEventListener getUserMessagesValueEventListener() {

        return new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                RuntimeExceptionDao<Message, Integer> messageDao = ORMDBHelper.getHelper(context.getApplicationContext()).getMessageDao();

                // The stored rows are read before the upserts, so the comparison below measures
                // growth; for example, 3 stored and 4 in the snapshot means a new message.
                List<Message> msnSalvas = messageDao.queryForAll();
                messages.clear();

                for (DataSnapshot messageSnapshot: dataSnapshot.getChildren()) {
                    Message message = messageSnapshot.getValue(Message.class);
                    messages.add(message);
                    messageDao.createOrUpdate(message);
                }

                if(msnSalvas.size() < messages.size()) {
                    //Se realmente houve uma nova messagem
                    Comparator<Message> comparator = new Comparator<Message>() {
                        @Override
                        public int compare(Message o1, Message o2) {
                            int result = 0;
                            if (o1.getTimestamp() < o2.getTimestamp()) {
                                result = -1;
                            } else if (o1.getTimestamp() > o2.getTimestamp()) {
                                result = 1;
                            }
                            return result;
                        }
                    };
                    // Sorting ascending by timestamp puts the newest message last; equal
                    // timestamps compare as 0 and keep no particular order.
                    Collections.sort(messages, comparator);

                    Message last = messages.get(messages.size()-1);

                    String titulo = "Nova mensagem", mensagem = last.getText() + "";

                    // The message id serves as the notification id, and the notification opens
                    // MessageActivity.
                    NotificationUtil.criarNotificacao(context, mensagem, titulo, mensagem, MessageActivity.class, last.getId());
                }
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {

            }
        };
    }

    /**
     * The conversation is always with the fixed key "CENTRAL00001". Under DEBUG the node name gets
     * db_company appended with no dash, unlike the rides node.
     */
    private DatabaseReference getUserMessagesRef(String user) {
        String backOfficeKey = "CENTRAL00001";
        String messageKey = getMessageKey(user, backOfficeKey);

        DatabaseReference messagesRef = null;
        if(context.getResources().getInteger(R.integer.DEBUG) == 1) {
            messagesRef = FirebaseUtil.getReference("messages"+context.getString(R.string.db_company)).child(messageKey);

        } else {
            messagesRef = FirebaseUtil.getReference("messages").child(messageKey);
        }
        return messagesRef;
    }

    /**
     * Sorting the two ids case-insensitively gives both sides the same key whatever the argument
     * order; for example, user "17" gives "17:CENTRAL00001" because '1' sorts before 'C'.
     */
    private String getMessageKey(String user, String backOfficeKey) {

        String[] keys = {user, backOfficeKey};
        Arrays.sort(keys, String.CASE_INSENSITIVE_ORDER);

        return keys[0] + ':' + keys[1];
    }

    /**
     * Runs only when a Pessoa row exists, with 10-second timeouts. A failed request is only
     * logged.
     */
    public static void notificaCorridasAgendadas() {

        ORMDBHelper helper = ORMDBHelper.getHelper(context.getApplicationContext());
        RuntimeExceptionDao<Pessoa, Integer> pessoaDAO = helper.getPessoaDao();

        if(pessoaDAO.countOf() > 0) {
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.setReadTimeout(10, TimeUnit.SECONDS);
            okHttpClient.setConnectTimeout(10, TimeUnit.SECONDS);

            RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(context.getString(R.string.webservice_name)).setConverter(new GsonConverter(gson)).setClient(new OkClient(okHttpClient)).build();
            HandoverRetrofitService service = restAdapter.create(HandoverRetrofitService.class);
            service.getCorridasAgendadas(context.getString(R.string.db_company), Utils.getInstance().getImei(context.getApplicationContext()), new Callback<Collection<Corrida>>() {
                @Override
                public void success(Collection<Corrida> corridasServer, Response response) {
                    Log.d("GetCorridas", "success");
                    RuntimeExceptionDao<Corrida, Integer> corridaDao = ORMDBHelper.getHelper(context.getApplicationContext()).getCorridaDao();

                    // The rides considered are those with no local copy, or with a local copy
                    // whose notified flag is false.
                    if (corridasServer != null) {
                        corridasAgendadas = corridasServer;
                        for(Corrida corrida : corridasAgendadas) {
                            Corrida tmp = corridaDao.queryForId(corrida.getId());

                            //Não lê as corridas já verificadas
                            if((tmp == null) || (tmp != null && !tmp.isNotificado())) {
                                long elapsedTime = SystemClock.elapsedRealtime();

                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                                long betterTmpTime = preferences.getLong("timestamp", -1);
                                long betterElapsedTime = preferences.getLong("elapsedTime", -1);
                                long currentTime ;

                                // Without a positive stored NTP time the ride is skipped and is
                                // looked at again on the next call.
                                if(betterTmpTime > 0) {
                                    if(betterTmpTime > 0 && betterElapsedTime > 0) {
                                        // Adds the realtime elapsed since the reference was
                                        // stored; for example, timestamp 1000000000, elapsedTime
                                        // 50000 and now 110000 give 1000060000. When elapsedTime
                                        // is not positive, the stored time is used as it is.
                                        currentTime = betterTmpTime + (elapsedTime - betterElapsedTime);
                                    } else {
                                        currentTime = betterTmpTime;
                                    }
                                    long startTime = corrida.getDataCorrida().getTime();

                                    // Integer division truncates toward zero; a ride starting 10
                                    // minutes 30 seconds ahead gives 10, and a ride already past
                                    // gives zero or a negative value.
                                    long dif = (startTime - currentTime)/60000;

                                    // Rides already past also pass this test, so every unflagged
                                    // ride up to timeBeforeNotification minutes ahead, and any
                                    // past one, is announced.
                                    if(dif <= context.getResources().getInteger(R.integer.timeBeforeNotification)) {
                                        String titulo = "Uma corrida agendada", mensagem = "A corrida agendada " + corrida.getEnderecoOrigem() + " está se aproximando.";
                                        corridaDao.createOrUpdate(corrida);
                                        int res_sound_id = context.getResources().getIdentifier("assobio", "raw", context.getPackageName());
                                        Uri uSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + res_sound_id);
                                        NotificationUtil<Corrida> notificationUtil = new NotificationUtil<>();
                                        notificationUtil.criarNotificacaoComObject(context.getApplicationContext(), mensagem, titulo, mensagem, AceitarActivity.class, uSound, "corrida", corrida, corrida.getId());

                                        // Setting the flag and saving again keeps later calls from
                                        // announcing this ride a second time.
                                        corrida.setNotificado(true);
                                        corridaDao.createOrUpdate(corrida);
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    Log.d("GetCorridas", "Falha");
                    if (retrofitError.getUrl() != null)
                        Log.d("GetCorridas", retrofitError.getUrl());
                    if (retrofitError.getMessage() != null)
                        Log.d("GetCorridas", retrofitError.getMessage());
                }
            });
        }

    }


}
