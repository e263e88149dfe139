/*
 * Drives the app's background components under Robolectric against the local HTTP server at API.
 * The results are then checked in shared preferences, the ORMLite database, posted notifications
 * and what the server holds. Each test seeds its state through helpers: storePessoa loads the
 * driver, trustedTime plants the stored time pair, fix simulates a GPS location, recognize pushes
 * an activity result through ActivityService into ServiceActivityNews, and message and offer write
 * Firebase nodes. Work that finishes off the main thread is polled with TestSupport.waitFor, while
 * main-looper work is advanced by idling the shadow looper.
 */
package br.com.lanrenor.handover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import br.com.lanrenor.handover.bean.Corrida;
import br.com.lanrenor.handover.bean.Message;
import br.com.lanrenor.handover.bean.NotificaCorrida;
import br.com.lanrenor.handover.bean.Pessoa;
import br.com.lanrenor.handover.bean.Point;
import br.com.lanrenor.handover.bean.Ponte;
import br.com.lanrenor.handover.bean.Rota;
import br.com.lanrenor.handover.bean.StatusTracker;
import br.com.lanrenor.handover.bean.Visita;
import br.com.lanrenor.handover.bean.survey.Formulario;
import br.com.lanrenor.handover.bean.survey.FormularioAplicado;
import br.com.lanrenor.handover.service.HandoverService;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;

/**
 * The background work: messages, tracking, activity recognition with the trusted time,
 * the sync, ride offers, reminders and the logout, each from the component Android starts.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest {

    /**
     * Each server call appends the device IMEI and the resource to this base, so pessoa becomes
     * API + IMEI + "/pessoa".
     */
    private static final String API = "http://127.0.0.1:8089/TrackerTaxi/webapi/handover/HANDOVERTAXI/";
    /**
     * The date pattern has no zone, so dates are read in the default time zone, just as ride106
     * parses its date.
     */
    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
    private Application app;
    private SharedPreferences prefs;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        for (int tries = 0; ; tries++) { // other runs on this machine may hold the server's ports a while
            try {
                TestSupport.setUp();
                break;
            } catch (BindException e) {
                // Gives up after 121 attempts, about two minutes of one-second sleeps, and
                // rethrows the last BindException.
                if (tries == 120) throw e;
                Thread.sleep(1000);
            }
        }
        app = (Application) TestSupport.context();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Notifications are looked up by the id the app posts them under: message id 7, ride ids
        // 101, 102 and 106.
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // What a device has and Robolectric lacks: named networks and the battery's sticky broadcast.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
            // Set by reflection because NetworkInfo has no public setter for its type name.
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            shadowOf(cm).setNetworkInfo(type, info);
        }
        // Sticky, so a later registerReceiver call with a null receiver still returns this intent:
        // level 80 of scale 100.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, including a failed one.
        TestSupport.tearDown();
    }

    // ---- messages

    @Test
    public void messagesMenuListsTheConversationByTime() throws Exception {
        storePessoa();
        // Written out of time order: ids 1, 2 and 3 carry the second, first and third timestamps.
        // This proves the list sorts by timestamp, not by id or key.
        message("a", 1, "Segunda", 1797580920000L);
        message("b", 2, "Primeira", 1797580860000L);
        message("c", 3, "Terceira", 1797580980000L);
        ActivityCorridas corridas = Robolectric.buildActivity(ActivityCorridas.class).setup().get();
        // Robolectric records the started activity instead of launching it, so the test builds
        // MessageActivity from that intent itself.
        shadowOf(corridas).clickMenuItem(R.id.item_menu_chats);
        Intent intent = shadowOf(corridas).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), intent.getComponent().getClassName());

        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list_view_messages);
        // Three rows in timestamp order: Primeira (…860000) comes first and Terceira (…980000)
        // last.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Primeira", ((Message) list.getAdapter().getItem(0)).getText());
        assertEquals("Terceira", ((Message) list.getAdapter().getItem(2)).getText());
        // Arriving while the screen is open, the fourth message is appended without rebuilding the
        // activity.
        message("d", 4, "Quarta", 1797581040000L);
        assertEquals("Quarta", ((Message) list.getAdapter().getItem(3)).getText());
    }

    @Test
    public void aClosedMessagesScreenIsNoLongerUpdated() throws Exception {
        storePessoa();
        message("a", 1, "Primeira", 1797580860000L);
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.list_view_messages);
        // After destroy, the screen must no longer listen: a second message leaves the list at one
        // row.
        controller.pause().stop().destroy();
        message("b", 2, "Segunda", 1797580920000L);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void aNewMessageGivesANotificationThatOpensTheMessages() throws Exception {
        storePessoa();
        trustedTime(System.currentTimeMillis());
        recognize(DetectedActivity.STILL);
        // The message is written only once Notificacoes.only reports started, after the trusted
        // time and a recognition result are in place.
        TestSupport.waitFor(() -> Notificacoes.only != null && Notificacoes.only.isStarted());
        // Even with a timestamp of only 1000 ms, a notification is posted under the message id 7.
        message("a", 7, "Passe na central", 1000);
        TestSupport.waitFor(() -> notifications.getNotification(7) != null);
        Notification notification = notifications.getNotification(7);
        assertEquals("Passe na central", shadowOf(notification).getContentText().toString());
        // The pending intent's saved intent names MessageActivity, so tapping the notification
        // opens the messages.
        assertEquals(MessageActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    // ---- tracking

    @Test
    public void bootSetsTheAlarmThatStartsTheTrackingServices() throws Exception {
        // The interval stored before boot should become the alarm's repeat period.
        prefs.edit().putInt("intervalHand", 80000).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Lets the boot broadcast reach its receiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocationServiceMixed.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // Elapsed-realtime type, so the period counts in uptime and is not moved by changes to the
        // wall clock.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(80000, alarm.getIntervalMs());

        // Firing the alarm by hand starts the location service first, then the activity service;
        // getNextStartedService returns them in that order.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocationServiceMixed.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(ActivityService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void locationServiceWritesThePositionStampedWithTheTrustedTime() throws Exception {
        // Trusted time 1790000000000 is stored, then trustedTime idles one second.
        trustedTime(1790000000000L);
        Robolectric.buildService(LocationServiceMixed.class).create().startCommand(0, 1);
        fix(-23.55, -46.63, 10);
        // The preference holds floats, and -23.55f matches exactly because it is the same float
        // that was stored.
        assertEquals(-23.55f, prefs.getFloat("previousLatitude", 0), 0);
        assertEquals(-46.63f, prefs.getFloat("previousLongitude", 0), 0);
        StatusTracker status = new Gson().fromJson(prefs.getString("statusTracker", null), StatusTracker.class);
        assertEquals(-23.55, status.getPoint().getLatitude(), 0);
        // The stored time plus the one second of uptime since it was stored gives 1790000000000 +
        // 1000 = 1790000001000.
        assertEquals(1790000001000L, status.getTimestamp());
        assertEquals(status.getTimestamp(), prefs.getLong("previousTimestamp", 0));
        // Exactly one sample row is written for the one fix.
        assertEquals(1, ORMDBHelper.getHelper(app).getStatusTrackerDao().countOf());
    }

    @Test
    public void aFixTooInaccurateIsDroppedAndWithoutTrustedTimeOnlyThePositionIsKept() throws Exception {
        Robolectric.buildService(LocationServiceMixed.class).create().startCommand(0, 1);
        // Accuracy 61 is rejected: nothing is stored, not even the previous position.
        fix(-23.55, -46.63, 61);
        assertFalse(prefs.contains("previousLatitude"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Accuracy 60 is accepted, so the cut lies between 60 and 61. With no trusted time stored,
        // only the previous position is written, with no sample.
        fix(-23.56, -46.64, 60);
        assertEquals(-23.56f, prefs.getFloat("previousLatitude", 0), 0);
        assertFalse(prefs.contains("statusTracker"));
        assertEquals(0, ORMDBHelper.getHelper(app).getStatusTrackerDao().countOf());
    }

    // ---- each recognition result

    @Test
    public void aRecognitionResultSetsTheIntervalAndTheTrustedTime() throws Exception {
        // ON_FOOT is expected to set intervalHand to 75000 ms and to store the detected activity.
        recognize(DetectedActivity.ON_FOOT);
        // Polls because both preferences are written asynchronously after the result is handled.
        TestSupport.waitFor(() -> prefs.getLong("timestamp", -1) > 0 && prefs.contains("intervalHand"));
        assertEquals(75000, prefs.getInt("intervalHand", 0));
        assertEquals(DetectedActivity.ON_FOOT, prefs.getInt("DetectedActivity", -1));
        // The fetched time is only checked to lie within 5000 ms of the machine's clock.
        assertTrue(Math.abs(prefs.getLong("timestamp", 0) - System.currentTimeMillis()) < 5000);
        assertTrue(prefs.getLong("elapsedTime", -1) > 0);
    }

    @Test
    public void trustedTimeIsFetchedAgainAfterABoot() throws Exception {
        // Left from before the boot: the uptime then was 50 ms, less than now.
        prefs.edit().putLong("timestamp", 1000L).putLong("elapsedTime", 50L).commit();
        // The receiver is called directly, with the uptime pair from before boot left in place.
        new GpsTrackerBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(app).clearStartedServices();
        recognize(DetectedActivity.STILL);
        // Only a fresh fetch can move timestamp above the 1000 left from before the boot.
        TestSupport.waitFor(() -> prefs.getLong("timestamp", -1) > 1000L);
    }

    @Test
    public void syncSendsThePositionAndTheRecordsAndMarksThemSent() throws Exception {
        storePessoa();
        ORMDBHelper db = ORMDBHelper.getHelper(app);
        // Ride 104 is finished with value 12.5, which must then appear in the server's ride
        // history.
        Corrida finished = corrida(104);
        finished.setStatusCorrida("F");
        finished.setValor(12.5);
        for (Corrida corrida : new Corrida[] {finished, corrida(102), corrida(101)}) {
            corrida.setIdMotorista(corrida.getId() == 101 ? 0 : 1); // 101: no driver, not sent; 102: open, refused (409)
            // All three rides start unsynchronized, so the sync has each of them to consider.
            corrida.setSincronizado(false);
            db.getCorridaDao().createOrUpdate(corrida);
        }
        // The server's POST rota returns the route with its visits; the same call later shows what
        // was sent.
        Rota rota = gson.fromJson(server("POST", "rota", "{\"id\":104}"), Rota.class);
        db.getRotaDao().createOrUpdate(rota);
        Visita visita = rota.getVisitas().iterator().next();
        visita.setDocumentos(null);
        trustedTime(System.currentTimeMillis());
        Robolectric.buildService(LocationServiceMixed.class).create().startCommand(0, 1);
        fix(-23.55, -46.63, 10);
        // The real fix leaves the statusTracker preference, which becomes the visit's arrival
        // sample.
        visita.setChegada(new Gson().fromJson(prefs.getString("statusTracker", null), StatusTracker.class));
        visita.setSynced(false);
        db.getVisitaDao().createOrUpdate(visita);
        Visita evento = (Visita) rota.getVisitas().toArray()[2]; // evento 1, kept under the route's negative id
        evento.setChegada(visita.getChegada());
        evento.setSaida(visita.getChegada());
        evento.setSynced(false);
        db.getVisitaDao().createOrUpdate(evento);
        // Form 601 for evento type 0 is the first in the server's list; answer 9031 is filled so
        // the form counts as applied.
        Formulario form = gson.fromJson(server("POST", "formularios", "{\"id\":601,\"tipoevento\":0}").getAsJsonArray().get(0), Formulario.class);
        FormularioAplicado aplicado = FormularioAplicado.newInstance(form, visita);
        aplicado.setResposta(9031, "ok");
        aplicado.setSynced(false);
        db.getFormularioAplicadoDao().create(aplicado);

        // IN_VEHICLE runs the sync along with the usual handling of a result.
        recognize(DetectedActivity.IN_VEHICLE);
        // Waits until all five records are marked sent: ride 104, visit 601, the event, the
        // applied form and the first sample.
        TestSupport.waitFor(() -> db.getCorridaDao().queryForId(104).isSincronizado() && db.getVisitaDao().queryForId(601).isSynced()
                && db.getVisitaDao().queryForId(evento.getId()).isSynced()
                && db.getFormularioAplicadoDao().queryForAll().get(0).isSynced() && db.getStatusTrackerDao().queryForAll().get(0).isSended());
        JsonObject pessoa = server("GET", "pessoa", null).getAsJsonObject();
        // The driver's position on the server is now the fix taken above.
        assertEquals(-23.55, pessoa.get("latitude").getAsDouble(), 1e-6);
        assertEquals(-46.63, pessoa.get("longitude").getAsDouble(), 1e-6);
        JsonObject hist = find(server("GET", "corridashist", null).getAsJsonArray(), 104);
        assertEquals(12.5, hist.get("valor").getAsDouble(), 0);
        // Posting rota again returns the route as the server now holds it, with the visits that
        // were sent.
        JsonObject sent = server("POST", "rota", "{\"id\":104}").getAsJsonObject();
        // The arrival timestamp on the server equals the one stored from the fix.
        assertEquals(visita.getChegada().getTimestamp(), find(sent.getAsJsonArray("visitas"), 601).getAsJsonObject("chegada").get("timestamp").getAsLong());
        assertNotNull(find(sent.getAsJsonArray("visitas"), evento.getId()).get("saida"));
        // Entry 803 of the list is flagged aplicado once the applied form has arrived.
        assertTrue(find(server("POST", "formularios", "{\"id\":601,\"tipoevento\":0}").getAsJsonArray(), 803).get("aplicado").getAsBoolean());
        // 102 was refused and 101 was never sent, so both stay unsynchronized.
        assertFalse(db.getCorridaDao().queryForId(102).isSincronizado());
        assertFalse(db.getCorridaDao().queryForId(101).isSincronizado());
    }

    @Test
    public void theFinishedRouteAndANewVisitSentAreMarkedInTheirOwnRows() throws Exception {
        storePessoa();
        ORMDBHelper db = ORMDBHelper.getHelper(app);
        Rota rota = gson.fromJson(server("POST", "rota", "{\"id\":104}"), Rota.class);
        rota.setId(-rota.getId()); // finished, not yet reported
        // The route is stored under its negative id, for example -501 for 501.
        db.getRotaDao().create(rota);
        Visita venda = new Visita(); // as RotaListActivity.createVisita adds it: negative id, no evento
        venda.setId(-4711);
        venda.setNome("Cliente venda: 4711");
        venda.setRota(rota.getId());
        venda.setSynced(false);
        db.getVisitaDao().create(venda);

        recognize(DetectedActivity.IN_VEHICLE);
        // After sending, the route is found under its positive id 501, and the sale visit is
        // marked synced in its own row.
        TestSupport.waitFor(() -> db.getRotaDao().idExists(501) && db.getVisitaDao().queryForId(-4711).isSynced());
        assertFalse(db.getRotaDao().idExists(-501));
        // Only the sale visit remains. The route's own visits were never stored, and no second row
        // for -4711 appeared.
        assertEquals(1, db.getVisitaDao().countOf());
    }

    @Test
    public void aBatchFromTheBufferSendsEachOfItsPositions() throws Exception {
        storePessoa();
        LocationServiceMixed service = Robolectric.buildService(LocationServiceMixed.class).create().get();
        double[] latitudes = {-23.55, -23.60};
        for (int i = 0; i < latitudes.length; i++) {
            // Two samples a minute apart, at 1790000000000 and 1790060000000; the later one lies
            // at -23.60.
            BufferStatusTracker.getInstance(service).addStatusTracker(status(1790000000000L + i * 60000, latitudes[i]), service);
        }
        // Sends the buffer directly, with no recognition result involved.
        new SynchronizeDatabase(service).actualSendFromBuffer();
        TestSupport.waitFor(() -> position() == -23.60); // the later one reaches the server too
    }

    @Test
    public void theBlockingClientReadsTheDriverAndSendsAPositionAndVisits() throws Exception {
        // The Retrofit client is built by hand against the server root, with the same date format,
        // to call HandoverService synchronously.
        HandoverService client = new RestAdapter.Builder().setEndpoint("http://127.0.0.1:8089/TrackerTaxi/webapi")
                .setConverter(new GsonConverter(gson)).build().create(HandoverService.class);
        assertEquals(Integer.valueOf(1), client.getPessoa("HANDOVERTAXI", TestSupport.IMEI).getId());
        StatusTracker status = status(1790000000000L, -23.55);
        Ponte ponte = new Ponte();
        // Ponte carries the list of samples and the last one; afterwards the server's driver
        // position reads -23.55.
        ponte.setStatus(Collections.singletonList(status));
        ponte.setLastStatus(status);
        assertEquals(200, client.addCoordinates("HANDOVERTAXI", TestSupport.IMEI, ponte).getStatus());
        assertEquals(-23.55, position(), 0);
        // An empty visit list is still accepted with status 200.
        assertEquals(200, client.setVisita("HANDOVERTAXI", TestSupport.IMEI, Collections.<Visita>emptyList()).getStatus());
    }

    @Test
    public void thePositionIsSentAgainOnlyAfterTheSendInterval() throws Exception {
        storePessoa();
        trustedTime(System.currentTimeMillis());
        Robolectric.buildService(LocationServiceMixed.class).create().startCommand(0, 1);
        fix(-23.55, -46.63, 10);
        recognize(DetectedActivity.STILL);
        // The first result sends -23.55 and records the moment in lastSendLocation.
        TestSupport.waitFor(() -> position() == -23.55);
        long sent = prefs.getLong("lastSendLocation", -1);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // A new fix at -23.60 arrives 61 s after the send.
        fix(-23.60, -46.63, 10);
        recognizeAndWait(DetectedActivity.STILL);
        assertEquals(sent, prefs.getLong("lastSendLocation", -1)); // 61 s < intervalSendLocation
        assertEquals(-23.55, position(), 0);

        // Another 60 s, 121 s in all since the send, lets the next result send the new position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        recognize(DetectedActivity.STILL);
        TestSupport.waitFor(() -> position() == -23.60);
    }

    // ---- ride offers

    @Test
    public void aRideOfferGivesANotificationThatOpensAceitarAndExpiresAfterMaxTimeRun() throws Exception {
        storePessoa();
        trustedTime(System.currentTimeMillis());
        recognize(DetectedActivity.STILL);
        // Two offers, under keys x and y, go into driver 1's node.
        offer("x", 102);
        offer("y", 101);
        // Each notification is posted under its ride id.
        TestSupport.waitFor(() -> notifications.getNotification(102) != null && notifications.getNotification(101) != null);
        Notification notification = notifications.getNotification(102);
        assertEquals("Nova corrida", shadowOf(notification).getContentTitle().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AceitarActivity.class.getName(), open.getComponent().getClassName());
        // The ride travels whole as the serializable extra corrida.
        assertEquals(102, ((Corrida) open.getSerializableExtra("corrida")).getId());

        // One second short of maxTimeRun, the notification and its timerNotify102 preference are
        // still present.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.getResources().getInteger(R.integer.maxTimeRun) - 1000));
        assertNotNull(notifications.getNotification(102));
        assertTrue(prefs.contains("timerNotify102"));
        // Two more seconds pass maxTimeRun, and both offers expire together.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(notifications.getNotification(102));
        assertNull(notifications.getNotification(101));
        assertFalse(prefs.contains("timerNotify102"));
        assertTrue(Notificacoes.only.notificacoes.isEmpty()); // the office's node, emptied
        ORMDBHelper db = ORMDBHelper.getHelper(app);
        // The stored offers are deleted as well.
        assertEquals(0, db.getNotificaCorridaDao().countOf());
        assertFalse(db.getCorridaDao().idExists(102)); // still offered (P): dropped
        assertTrue(db.getCorridaDao().idExists(101));  // D: kept
    }

    @Test
    public void anOfferThatCameBeforeTheTrustedTimeIsShownOnceTheTimeIsKnown() throws Exception {
        storePessoa();
        // Offer 102 arrives while no trusted time is stored.
        offer("x", 102);
        Notificacoes.getInstance(app);
        // The notifier is created and the looper drained, yet nothing is posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification(102));

        trustedTime(System.currentTimeMillis());
        offer("y", 101);
        // Once the time is known, the next offer brings out both 101 and the held-back 102.
        TestSupport.waitFor(() -> notifications.getNotification(101) != null && notifications.getNotification(102) != null);
    }

    // ---- reminders of scheduled rides

    @Test
    public void aScheduledRideIsRemindedOnceWithinTimeBeforeNotification() throws Exception {
        storePessoa();
        // timeBeforeNotification is in minutes; times 60000 gives milliseconds.
        long before = app.getResources().getInteger(R.integer.timeBeforeNotification) * 60000L;
        trustedTime(ride106() - before - 60000L - 1000L); // 31 minutes before, once the second has passed
        recognizeAndWait(DetectedActivity.STILL);
        assertNull(notifications.getNotification(106));

        // The stored time plus the idled second lands exactly on the ride time minus the window,
        // so the reminder fires.
        trustedTime(ride106() - before - 1000L);
        recognizeAndWait(DetectedActivity.STILL);
        Notification notification = notifications.getNotification(106);
        assertEquals("Uma corrida agendada", shadowOf(notification).getContentTitle().toString());
        assertEquals(AceitarActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The ride is flagged notificado, which is what keeps the reminder from repeating.
        assertTrue(ORMDBHelper.getHelper(app).getCorridaDao().queryForId(106).isNotificado());

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // With the notification cleared, another result finds the flag and posts nothing.
        recognizeAndWait(DetectedActivity.STILL);
        assertNull(notifications.getNotification(106));
    }

    // ---- logout by the server

    @Test
    public void whenTheServerNoLongerKnowsTheDeviceTheDriverIsLoggedOut() throws Exception {
        storePessoa();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A device id the server does not recognize.
        shadowOf(telephony).setDeviceId("111111111111111");
        recognize(DetectedActivity.STILL);
        // The driver row is deleted once the server rejects the device.
        TestSupport.waitFor(() -> ORMDBHelper.getHelper(app).getPessoaDao().countOf() == 0);
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(HANDOVER.class.getName(), start.getComponent().getClassName());
        // The login screen is started from outside an activity, which Android allows only with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // In the background the driver is only logged out.
        storePessoa();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // The app is now reported as a cached background process.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        // The check is called directly rather than through a recognition result.
        ChecagemLogoutAutomatico.getInstance(app).loadPessoa();
        TestSupport.waitFor(() -> ORMDBHelper.getHelper(app).getPessoaDao().countOf() == 0);
        // This time no activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // ---- helpers

    /** The device's recognizer reports an activity to what ActivityService registered; ServiceActivityNews runs it. */
    private void recognize(int activity) {
        // Cleared so the next started service is the one that follows from ActivityService's
        // registration.
        shadowOf(app).clearStartedServices();
        Robolectric.buildService(ActivityService.class).create().startCommand(0, 1);
        // The result carries the activity with confidence 100 and the current clocks.
        ActivityRecognitionClient.deliver(app, new ActivityRecognitionResult(new DetectedActivity(activity, 100),
                System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(ServiceActivityNews.class.getName(), intent.getComponent().getClassName());
        // Runs the started intent, which carries the result.
        Robolectric.buildService(ServiceActivityNews.class, intent).create().startCommand(0, 1);
    }

    /** A result, and the wait until it has run through (the scheduled rides it asks for have come). */
    private void recognizeAndWait(int activity) {
        // Reset to null so the wait sees the list that this result fetches.
        Notificacoes.corridasAgendadas = null;
        recognize(activity);
        TestSupport.waitFor(() -> Notificacoes.corridasAgendadas != null);
    }

    /** The trusted time as NewCurrentTime stores it, then a second of uptime. */
    private void trustedTime(long now) {
        // timestamp is paired with the uptime at which it was valid, under the keys NewCurrentTime
        // uses.
        prefs.edit().putLong("timestamp", now).putLong("elapsedTime", SystemClock.elapsedRealtime()).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // A fixed base plus uptime, so successive fixes get increasing times.
        location.setTime(1790000000000L + SystemClock.elapsedRealtime());
        // Matches the current uptime, so the fix is as fresh as possible.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void storePessoa() {
        // The driver as the server returns it; 1234 shows its id is 1.
        ORMDBHelper.getHelper(app).getPessoaDao().createOrUpdate(gson.fromJson(server("GET", "pessoa", null), Pessoa.class));
    }

    private Corrida corrida(int id) {
        // Each ride is read on its own from the server's corridas/ path plus its id.
        return gson.fromJson(server("GET", "corridas/" + id, null), Corrida.class);
    }

    /** A position at longitude -46.63, as the tracker records it. */
    private static StatusTracker status(long timestamp, double latitude) {
        Point point = new Point();
        point.setLatitude(latitude);
        point.setLongitude(-46.63);
        StatusTracker status = new StatusTracker();
        status.setTimestamp(timestamp);
        status.setPoint(point);
        return status;
    }

    private double position() {
        // The driver's latitude as the server holds it; tests use it to tell which position was
        // sent last.
        return server("GET", "pessoa", null).getAsJsonObject().get("latitude").getAsDouble();
    }

    private long ride106() throws Exception {
        // The pattern has no zone, so the instant depends on the default time zone, just as the
        // Gson dates do.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse("2027-06-20T09:00:00").getTime();
    }

    private void message(String key, int id, String text, long timestamp) {
        Message message = new Message();
        message.setId(id);
        message.setText(text);
        message.setTimestamp(timestamp); // as the office writes it
        // Each key is its own child of the conversation node, so a new key adds one message.
        FirebaseDatabase.getInstance().getReference("messages/1:CENTRAL00001/" + key).setValue(message);
        // Runs the Firebase callbacks queued on the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void offer(String key, int idCorrida) {
        NotificaCorrida offer = new NotificaCorrida();
        offer.setIdCorrida(idCorrida);
        offer.setTimestamp(System.currentTimeMillis());
        // Offers go under driver 1's corridas node, one child per key.
        FirebaseDatabase.getInstance().getReference("notificacao-corrida/1/corridas/" + key).setValue(offer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the replacement server holds, asked over HTTP as the app asks it. */
    private static JsonElement server(String method, String call, String body) {
        try {
            // TestSupport.IMEI identifies the device in every path.
            HttpURLConnection connection = (HttpURLConnection) new URL(API + TestSupport.IMEI + "/" + call).openConnection();
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            // A status of 400 or above makes getInputStream throw, and the catch turns that into a
            // test failure.
            return JsonParser.parseString(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            // Wrapping the I/O failure means the helpers need no throws clause.
            throw new AssertionError(e);
        }
    }

    private static JsonObject find(JsonArray list, int id) {
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        // Fails the test, naming the missing id and the list that was searched.
        throw new AssertionError("no " + id + " in " + list);
    }
}
