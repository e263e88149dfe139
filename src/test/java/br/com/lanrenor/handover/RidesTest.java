/*
 * Drives ActivityCorridas and the screens it opens under Robolectric, against an HTTP server at
 * the webservice_name resource and a Firebase database. It checks both what the screens show and
 * the state held on the server. Driver 1's Pessoa is fetched and stored before each test, and
 * tests read or change the server with plain HttpURLConnection calls, as another client would.
 * Retrofit requests run on real threads while the screens' timers run on Robolectric's paused main
 * looper. Tests therefore alternate between waiting in real time (waitFor, settle, awaitReplies)
 * and moving the virtual clock (idleFor, idleUntil).
 */
package br.com.lanrenor.handover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import br.com.lanrenor.handover.bean.Corrida;
import br.com.lanrenor.handover.bean.NotificaCorrida;
import br.com.lanrenor.handover.bean.Pessoa;
import br.com.lanrenor.handover.bean.StatusTracker;
import br.com.lanrenor.handover.bean.Visita;
import br.com.lanrenor.handover.service.retrofit.HandoverRetrofitService;

import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * The rides: each job from ActivityCorridas, against the replacement server and the
 * Firebase stand-in, with driver 1 stored as HANDOVER stores it.
 */
@RunWith(RobolectricTestRunner.class)
public class RidesTest {

    private static final String OTHER_DRIVER = "490154203237518"; // driver 3

    /**
     * Kept so tests can drive the list screen's lifecycle (pause, resume, destroy) after start().
     */
    private ActivityController<ActivityCorridas> controller;
    private ActivityCorridas corridas;
    /**
     * Set only by openAcceptedRide, for tests that destroy the route screen.
     */
    private ActivityController<RotaListActivity> rotaController;

    @Before
    public void setUp() throws Exception {
        // Must run before storeDriver, which fetches the driver from the server.
        TestSupport.setUp();
        storeDriver();
    }

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    @Test
    public void theThreeTabsListAvailableAcceptedAndScheduledRides() {
        start();
        assertEquals("[102, 101, 103]", ids()); // D, P, R open to all, newest first
        corridas.findViewById(R.id.btAceit).performClick();
        // Each tab's list arrives asynchronously, so the test waits until the ids change instead
        // of reading them right after the click.
        TestSupport.waitFor(() -> ids().equals("[104]"));
        corridas.findViewById(R.id.btAg).performClick();
        TestSupport.waitFor(() -> ids().equals("[106]"));
        // The scheduled-rides button is disabled while its own tab is the one shown.
        assertFalse(corridas.findViewById(R.id.btAg).isEnabled());

        // Row 0 of the scheduled tab is ride 106.
        tapRow(0); // a scheduled ride only shows its info
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout lines = (LinearLayout) shadowOf(info).getView();
        assertEquals("Av. Ibirapuera, 3103", ((TextView) lines.getChildAt(0)).getText().toString());
        // Only three lines are shown, against the fuller info of other rides.
        assertEquals(3, lines.getChildCount()); // no OS number or value for a scheduled ride
        // No activity was started, so tapping a scheduled ride opens no offer screen.
        assertNull(shadowOf(corridas).getNextStartedActivity());
    }

    @Test
    public void theListIsReloadedBySwipeAndEveryTwoMinutes() throws Exception {
        // The screen's reload loop begins at setup. The spinner's frames move the clock while the
        // replies are awaited, so the two minutes are counted from here, not from after the swipe.
        long loopBegan = SystemClock.uptimeMillis();
        start();
        // Another driver takes ride 101 on the server. The list only drops it after the swipe
        // triggers onRefresh.
        assertEquals(200, post(OTHER_DRIVER, "setmotoristacorr", "{\"id\":101}"));
        corridas.onRefresh();
        TestSupport.waitFor(() -> ids().equals("[102, 103]"));

        assertEquals(200, post(OTHER_DRIVER, "setmotoristacorr", "{\"id\":103}"));
        // Just short of two minutes from setup the timer has not fired, so 103 stays listed even
        // though it is taken.
        idleUntil(loopBegan + 119000);
        assertEquals("[102, 103]", ids());
        // Past the two-minute mark the timed reload drops 103.
        idleUntil(loopBegan + 121000);
        TestSupport.waitFor(() -> ids().equals("[102]"));
    }

    @Test
    public void theSwitchSendsOnlineAndOffline() throws Exception {
        // Starts from OFFLINE with no accepted ride, so every status the server sees comes from
        // the switch.
        freeDriver();
        start();
        Switch status = (Switch) corridas.findViewById(R.id.switchStatus);
        assertFalse(status.isChecked());
        // Each click both sends the status and stores it locally; the server is polled until it
        // shows the change.
        status.performClick();
        TestSupport.waitFor(() -> "ONLINE".equals(serverStatus()));
        assertEquals("ONLINE", storedStatus());
        assertEquals("Online", ((TextView) corridas.findViewById(R.id.textStatus)).getText().toString());
        status.performClick();
        TestSupport.waitFor(() -> "OFFLINE".equals(serverStatus()));
        assertEquals("OFFLINE", storedStatus());
        assertEquals("Offline", ((TextView) corridas.findViewById(R.id.textStatus)).getText().toString());
    }

    @Test
    public void theStatusFollowsTheAcceptedRides() throws Exception {
        // driver 1 has ride 104 accepted: OCUPADO, and the switch cannot turn it off
        start();
        TestSupport.waitFor(() -> "OCUPADO".equals(storedStatus()) && "OCUPADO".equals(serverStatus()));
        Switch status = (Switch) corridas.findViewById(R.id.switchStatus);
        // While a ride is accepted the click is refused: the switch stays checked and the local
        // status stays OCUPADO.
        status.performClick();
        assertTrue(status.isChecked());
        assertEquals("OCUPADO", storedStatus());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Você não pode modificar o status"));
        // The dialog closing marks the end of the OCUPADO resend.
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // OCUPADO sent again

        // no accepted ride: ONLINE; then the driver goes OFFLINE and the office gives a ride:
        // OCUPADO on the next reload, without the busy toast meant for the driver's own change
        assertEquals(200, post(TestSupport.IMEI, "setcorrida", "{\"id\":104,\"statusCorrida\":\"F\"}"));
        corridas.onRefresh();
        TestSupport.waitFor(() -> "ONLINE".equals(storedStatus()) && "ONLINE".equals(serverStatus()));
        status.performClick();
        TestSupport.waitFor(() -> "OFFLINE".equals(serverStatus()));
        // Cleared so the null check below only sees toasts shown after this point.
        ShadowToast.reset();
        assertEquals(200, post(TestSupport.IMEI, "setmotoristacorr", "{\"id\":101}"));
        // Two minutes of virtual time trigger the timed reload that finds ride 101 and sets
        // OCUPADO.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        TestSupport.waitFor(() -> "OCUPADO".equals(storedStatus()) && "OCUPADO".equals(serverStatus()));
        assertTrue(status.isChecked());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSwitchClosesItsDialogDuringASyncAndAFailedChangeIsPutBackOnce() throws Exception {
        freeDriver();
        start();
        Switch status = (Switch) corridas.findViewById(R.id.switchStatus);
        // The refresh starts its own status sync, whose answer is held back while the driver's
        // click goes out.
        corridas.onRefresh();
        awaitReplies(); // the refresh's status sync: its answer lands while the driver's change is under way
        status.performClick();
        TestSupport.waitFor(() -> "ONLINE".equals(serverStatus()) && !ShadowDialog.getLatestDialog().isShowing());

        // Stopping the server makes the OFFLINE request fail.
        TestSupport.tearDown(); // the server goes away: OFFLINE is refused
        ShadowToast.reset();
        status.performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Lets the failed change finish and the switch be put back before checking it.
        settle();
        assertTrue(status.isChecked());
        assertEquals("ONLINE", storedStatus());
        // Exactly one toast, so putting the switch back did not send a second change.
        assertEquals(1, ShadowToast.shownToastCount()); // sent once, not again by putting it back
    }

    @Test
    public void availableRidesAnsweringAfterTheTabChangedStayOutOfIt() throws Exception {
        start();
        corridas.onRefresh();
        awaitReplies(); // the available rides' answer waits on the main looper
        TestSupport.tearDown(); // so that the accepted rides' request fails and leaves the list
        ShadowToast.reset();
        corridas.findViewById(R.id.btAceit).performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Neither the earlier available-rides answer nor the failed accepted-rides request put
        // rows into the list.
        assertEquals("[]", ids());
    }

    @Test
    public void aClosedListNeitherReloadsNorTakesOffers() throws Exception {
        start();
        // The screen is destroyed before any change, so its timer and Firebase listener should no
        // longer act.
        controller.pause().stop().destroy();
        assertEquals(200, post(OTHER_DRIVER, "setmotoristacorr", "{\"id\":101}"));
        offer(106);
        // 121 s is past the two-minute reload, and the list stays the same despite 101 being taken
        // and 106 offered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        settle();
        assertEquals("[102, 101, 103]", ids());
    }

    @Test
    public void offersJoinTheListAndLeaveWhenTheirTimeRunsOutAlsoTwoPending() {
        start();
        offer(106);
        // Three open rides plus the offered 106 make four.
        TestSupport.waitFor(() -> corridas.listCorridaV.size() == 4 && ids().contains("106"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // 101 is already listed, so this offer adds no row but gives a second pending offer.
        offer(101); // an open ride, offered 5 s later: the node's change rebuilds the pending offers
        TestSupport.waitFor(() -> corridas.notificacoes.size() == 2);
        settle(); // the replies to that reload land now, not after the expiry's own reload

        long maxTimeRun = corridas.getResources().getInteger(R.integer.maxTimeRun);
        // Idles the rest of 106's time, since 5 s of it already passed before 101 was offered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(maxTimeRun - 5000));
        // 106's time is up; the reload's two replies (the list, and 101 still pending) may land in either order
        TestSupport.waitFor(() -> corridas.listCorridaV.stream().map(Corrida::getId).sorted().toList()
                .toString().equals("[101, 102, 103]"));
        // Another 5 s ends 101's time as well, leaving no pending offer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(corridas.notificacoes.isEmpty());
    }

    @Test
    public void anOfferIsViewedAndAccepted() throws Exception {
        freeDriver();
        start();
        // Row 0 of the available tab is ride 102; openOffer waits until the distance is known.
        AceitarActivity aceitar = openOffer(0); // 102
        // The decimal separator depends on the locale, so either '.' or ',' is accepted, followed
        // by two decimals.
        assertTrue(((TextView) aceitar.findViewById(R.id.distancia)).getText().toString().matches("Distância: \\d+[.,]\\d\\dm"));
        // Cleared so the next started activity read below is the route screen, not the offer's own
        // intent.
        shadowOf(aceitar).clearNextStartedActivities(); // the offer's own intent is still listed there
        aceitar.findViewById(R.id.aceitar).performClick();
        TestSupport.waitFor(() -> shadowOf(aceitar).peekNextStartedActivity() != null);
        Intent rota = shadowOf(aceitar).getNextStartedActivity();
        assertEquals(RotaListActivity.class.getName(), rota.getComponent().getClassName());
        assertEquals(102, ((Corrida) rota.getSerializableExtra("corrida")).getId());
        // The server shows ride 102 accepted ("C") for this driver.
        JsonObject aceita = get(TestSupport.IMEI, "corridasaceita/102");
        assertEquals("C", aceita.get("statusCorrida").getAsString());
        TestSupport.waitFor(() -> "OCUPADO".equals(serverStatus()));

        // back on the ride list, the switch that was off shows the driver busy, unasked
        ShadowToast.reset();
        // Pausing and resuming reloads the status, which turns the switch on without the busy
        // toast.
        controller.pause().resume();
        assertTrue(((Switch) corridas.findViewById(R.id.switchStatus)).isChecked());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOfferOpenedAfterTheLogoutClosesWhenItsTimeRunsOut() {
        start();
        tapRow(0); // 102, as its notification would open it
        // The intent is taken before logout so the offer screen can be opened after the stored
        // data is gone.
        Intent intent = shadowOf(corridas).getNextStartedActivityForResult().intent;
        shadowOf(corridas).clickMenuItem(R.id.logout);
        AceitarActivity aceitar = Robolectric.buildActivity(AceitarActivity.class, intent).setup().get();
        // Idles the offer's full time plus one second, after which the screen finishes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(aceitar.getResources().getInteger(R.integer.maxTimeRun) + 1000));
        assertTrue(aceitar.isFinishing());
    }

    @Test
    public void acceptIsRefusedWhenBusyOrWhenAnotherDriverTookTheRide() throws Exception {
        start();
        // Ride 104 is already accepted, so the status settles as OCUPADO.
        TestSupport.waitFor(() -> "OCUPADO".equals(storedStatus()));
        AceitarActivity busy = openOffer(1); // 101, while 104 is under way
        busy.findViewById(R.id.aceitar).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Você não pode aceitar uma nova corrida"));
        // The server still shows no driver on 101, so the refused accept sent no request.
        assertEquals(0, get(TestSupport.IMEI, "corridas/101").get("idMotorista").getAsInt());

        // Finishing 104 leaves the driver free, so the next accept is only refused by the server.
        assertEquals(200, post(TestSupport.IMEI, "setcorrida", "{\"id\":104,\"statusCorrida\":\"F\"}"));
        corridas.onRefresh();
        TestSupport.waitFor(() -> "ONLINE".equals(storedStatus()) && ids().equals("[102, 101, 103]"));
        AceitarActivity late = openOffer(1);
        // Another driver takes 101 between the offer opening and the click.
        assertEquals(200, post(OTHER_DRIVER, "setmotoristacorr", "{\"id\":101}"));
        late.findViewById(R.id.aceitar).performClick();
        TestSupport.waitFor(late::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Falha ao aceitar corrida"));
        // The local row is unchanged after the failure: still open ("D") with no driver.
        Corrida stored = ORMDBHelper.getHelper(corridas).getCorridaDao().queryForId(101);
        assertEquals("D", stored.getStatusCorrida());
        assertEquals(0, stored.getIdMotorista());
        assertEquals("ONLINE", storedStatus());
    }

    @Test
    public void anAcceptedRideIsStartedAndFinishedWithItsFare() throws Exception {
        RotaListActivity rota = openAcceptedRide();
        // Ride 104's route has three visits.
        assertEquals(3, ((ListView) rota.findViewById(R.id.listRota)).getAdapter().getCount());
        // The first press starts the ride, which the server shows as "E".
        rota.findViewById(R.id.btSelecionarCliente).performClick();
        TestSupport.waitFor(() -> "E".equals(get(TestSupport.IMEI, "corridasaceita/104").get("statusCorrida").getAsString()));

        closeVisits(rota);
        rota.findViewById(R.id.btSelecionarCliente).performClick();
        AlertDialog fare = waitForDialog(null);
        // This title asks for the fare because ride 104's valor is 0 on the server.
        assertEquals("Informe o valor da corrida:", shadowOf(fare).getTitle().toString()); // ride 104 has valor 0
        ((EditText) shadowOf(fare).getView()).setText("35.5");
        fare.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Passing the fare dialog waits for the next, different dialog.
        AlertDialog confirm = waitForDialog(fare);
        assertEquals("Você deseja finalizar agora?", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent back = shadowOf(rota).getNextStartedActivity();
        assertEquals(ActivityCorridas.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP returns to the existing ride list rather than stacking a new one on top.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        TestSupport.waitFor(() -> "ONLINE".equals(serverStatus())
                && get(TestSupport.IMEI, "corridas/104").get("statusCorrida").getAsString().equals("F"));
        // The fare typed in is the value stored on the server.
        assertEquals(35.5, get(TestSupport.IMEI, "corridas/104").get("valor").getAsDouble(), 0);
    }

    @Test
    public void finishingIsRefusedWhileAVisitHasNoExitAndAsksNoFareWhenTheRideHasOne() throws Exception {
        // Starting the ride with a fare on the server means the first press asks to finish, not to
        // start.
        assertEquals(200, post(TestSupport.IMEI, "setcorrida", "{\"id\":104,\"statusCorrida\":\"E\",\"valor\":20.0}"));
        RotaListActivity rota = openAcceptedRide();
        // No visit has an exit yet, so finishing is refused with a toast and no dialog.
        rota.findViewById(R.id.btSelecionarCliente).performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Você não pode finalizar uma corrida sem concluir as atividades.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        closeVisits(rota);
        rota.findViewById(R.id.btSelecionarCliente).performClick();
        assertEquals("Você deseja finalizar agora?", shadowOf(waitForDialog(null)).getTitle().toString());
    }

    @Test
    public void anEmptyFareIsAskedAgain() throws Exception {
        RotaListActivity rota = openAcceptedRide();
        rota.findViewById(R.id.btSelecionarCliente).performClick();
        TestSupport.waitFor(() -> "E".equals(get(TestSupport.IMEI, "corridasaceita/104").get("statusCorrida").getAsString()));
        closeVisits(rota);
        rota.findViewById(R.id.btSelecionarCliente).performClick();
        AlertDialog fare = waitForDialog(null);
        // With the fare left empty, the positive button opens the fare dialog again.
        fare.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Informe o valor da corrida:", shadowOf(waitForDialog(fare)).getTitle().toString());
    }

    @Test
    public void theRouteIsNoLongerReloadedOnceItsScreenIsGone() {
        RotaListActivity rota = openAcceptedRide();
        rotaController.pause().stop().destroy();
        // Cleared as a marker: a later reload would set it again.
        rota.rota = null;
        // Idles past the two-minute reload after the screen is gone.
        idleUntil(SystemClock.uptimeMillis() + 121000);
        settle();
        assertNull(rota.rota);
    }

    @Test
    public void theHistoryListsThePastRides() {
        start();
        shadowOf(corridas).clickMenuItem(R.id.hist);
        Intent intent = shadowOf(corridas).getNextStartedActivity();
        HistoricoCorridasActivity historico = Robolectric.buildActivity(HistoricoCorridasActivity.class, intent).setup().get();
        ListView list = (ListView) historico.findViewById(R.id.listRota);
        // The history holds one past ride, 107.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(107, ((Corrida) list.getAdapter().getItem(0)).getId());
    }

    @Test
    public void clearDeviceWipesTheTablesOnlyWithThePassword() {
        start();
        clearDevice("errada");
        assertEquals("Senha incorreta", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ORMDBHelper.getHelper(corridas).getPessoaDao().countOf());
        assertFalse(corridas.isFinishing());

        // The correct password is read from resources, so the test does not depend on its value.
        clearDevice(corridas.getString(R.string.company_clear_device));
        assertEquals("Dispositivo limpo", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ORMDBHelper.getHelper(corridas).getPessoaDao().countOf());
        assertEquals(0, ORMDBHelper.getHelper(corridas).getCorridaDao().countOf());
        assertTrue(corridas.isFinishing());
    }

    @Test
    public void sendLogsOpensAMailChooserForTheSupportAddress() {
        start();
        shadowOf(corridas).clickMenuItem(R.id.send_mail); // no logcat program on the test host
        Intent chooser = shadowOf(corridas).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(corridas.getString(R.string.email_send), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("logcat.txt", ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        // The subject carries the device's IMEI.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(TestSupport.IMEI));
    }

    // ---- helpers

    /** As HANDOVER stores the driver: the server's Pessoa for this IMEI. */
    private static void storeDriver() {
        // An array so the anonymous callback can set the flag from inside.
        boolean[] done = {false};
        // A Retrofit client of its own, using the app's endpoint and date format, so the stored
        // Pessoa matches what the app would store.
        HandoverRetrofitService service = new RestAdapter.Builder()
                .setEndpoint(TestSupport.context().getString(R.string.webservice_name))
                .setConverter(new GsonConverter(new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create()))
                .build().create(HandoverRetrofitService.class);
        service.getPessoa(TestSupport.context().getString(R.string.db_company), TestSupport.IMEI, new Callback<Pessoa>() {
            @Override
            public void success(Pessoa pessoa, Response response) {
                // createOrUpdate lets freeDriver store the driver a second time over the same row.
                ORMDBHelper.getHelper(TestSupport.context()).getPessoaDao().createOrUpdate(pessoa);
                done[0] = true;
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure done stays false, so the wait below does not end with a success.
                throw new AssertionError(error);
            }
        });
        TestSupport.waitFor(() -> done[0]);
    }

    /**
     * Ride 104 finished and the driver OFFLINE on the server, then stored again: with no accepted
     * ride and OFFLINE the screen sends no status of its own, so the test's are the only ones.
     */
    private static void freeDriver() throws Exception {
        assertEquals(200, post(TestSupport.IMEI, "setcorrida", "{\"id\":104,\"statusCorrida\":\"F\"}"));
        // The connection makes a plain GET when getResponseCode is called; a 200 confirms the
        // server took the OFFLINE status.
        assertEquals(200, open(TestSupport.IMEI, "setpessoa/OFFLINE").getResponseCode());
        // Storing the driver again keeps the local status in step with the server's OFFLINE.
        storeDriver();
    }

    private void start() {
        // setup runs create, start and resume, which start the first load and the reload timer.
        controller = Robolectric.buildActivity(ActivityCorridas.class).setup();
        corridas = controller.get();
        TestSupport.waitFor(() -> ids().equals("[102, 101, 103]"));
        settle(); // the screen loads twice at start, and works out the status twice
    }

    /** Until no request of the app is under way (Retrofit names its busy threads) and all answers ran. */
    private static void settle() {
        // The check is repeated three times with 100 ms of real time between, so a request thread
        // that was only starting at one check is caught at the next.
        for (int round = 0; round < 3; round++) {
            TestSupport.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getName().startsWith("Retrofit-") && !t.getName().equals("Retrofit-Idle")));
            try {
                Thread.sleep(100); // real time: the virtual clock stays where it is
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The answers queued on the paused main looper run only here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Until the requests under way are answered, the answers left waiting on the main looper. */
    private static void awaitReplies() throws InterruptedException {
        // Unlike settle, the main looper is not idled, so the answers stay queued for the test to
        // order against its next action.
        long end = System.currentTimeMillis() + 10000;
        while (Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().startsWith("Retrofit-") && !t.getName().equals("Retrofit-Idle"))) {
            assertTrue("no answer in 10 s", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        Thread.sleep(100); // the answer is handed to the main looper just after the thread goes idle
    }

    private static void idleUntil(long uptimeMillis) {
        // Moves the virtual clock to an absolute uptime, e.g. loopBegan + 121000, whatever time
        // has already passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(uptimeMillis - SystemClock.uptimeMillis()));
    }

    private static void offer(int corrida) {
        NotificaCorrida offer = new NotificaCorrida();
        offer.setIdCorrida(corrida);
        // The timestamp is wall-clock time, not the virtual uptime the looper moves.
        offer.setTimestamp(System.currentTimeMillis());
        // Written under the node the screen listens to; a change there rebuilds its pending
        // offers.
        FirebaseDatabase.getInstance().getReference("notificacao-corrida/1/corridas/" + corrida).setValue(offer);
    }

    private String ids() {
        List<Integer> ids = new ArrayList<>();
        // Ids in list order as a string, e.g. "[102, 101, 103]", for direct comparison.
        for (Corrida corrida : corridas.listCorridaV) {
            ids.add(corrida.getId());
        }
        return ids.toString();
    }

    private void tapRow(int position) {
        ListView list = (ListView) corridas.findViewById(R.id.listRota);
        // Builds the row views so getChildAt returns the row to click.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private AceitarActivity openOffer(int position) {
        tapRow(position);
        Intent intent = shadowOf(corridas).getNextStartedActivityForResult().intent;
        AceitarActivity aceitar = Robolectric.buildActivity(AceitarActivity.class, intent).setup().get();
        // dist is set once the offer screen has worked out its distance, after which its text can
        // be checked.
        TestSupport.waitFor(() -> aceitar.dist != null);
        return aceitar;
    }

    private RotaListActivity openAcceptedRide() {
        start();
        // The accepted tab lists only ride 104, which is then opened.
        corridas.findViewById(R.id.btAceit).performClick();
        TestSupport.waitFor(() -> ids().equals("[104]"));
        tapRow(0);
        Intent intent = shadowOf(corridas).getNextStartedActivityForResult().intent;
        rotaController = Robolectric.buildActivity(RotaListActivity.class, intent).setup();
        RotaListActivity rota = rotaController.get();
        TestSupport.waitFor(() -> rota.rota != null);
        return rota;
    }

    /** Gives every visit an exit, as the visit screens store it (unsynced), and reloads the route. */
    private static void closeVisits(RotaListActivity rota) {
        for (Visita visita : ORMDBHelper.getHelper(rota).getVisitaDao().queryForAll()) {
            StatusTracker saida = new StatusTracker();
            saida.setTimestamp(System.currentTimeMillis());
            visita.setSaida(saida);
            visita.setSynced(false);
            ORMDBHelper.getHelper(rota).getVisitaDao().update(visita);
        }
        // Cleared so the wait below ends only once the reload has finished.
        rota.rota = null;
        rota.onRefresh();
        TestSupport.waitFor(() -> rota.rota != null);
    }

    private static AlertDialog waitForDialog(AlertDialog previous) {
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void clearDevice(String password) {
        shadowOf(corridas).clickMenuItem(R.id.clear_device);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the button posted, so its toast and its effect on the tables are visible
        // on return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String storedStatus() {
        // Only one Pessoa is stored, so the first row is the driver's.
        return ORMDBHelper.getHelper(corridas).getPessoaDao().queryForAll().get(0).getStatusApp();
    }

    private static String serverStatus() {
        return get(TestSupport.IMEI, "pessoa").get("statusApp").getAsString();
    }

    /** The server's state, read as another client would. */
    private static JsonObject get(String imei, String call) {
        try {
            HttpURLConnection connection = open(imei, call);
            try (InputStream in = connection.getInputStream()) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** What the office or another driver changes on the server; returns the HTTP status. */
    private static int post(String imei, String call, String json) throws Exception {
        HttpURLConnection connection = open(imei, call);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        return connection.getResponseCode();
    }

    private static HttpURLConnection open(String imei, String call) throws Exception {
        // Calls are addressed as .../TrackerTaxi/webapi/handover/<db_company>/<imei>/<call>, the
        // same path whichever driver is named.
        String base = TestSupport.context().getString(R.string.webservice_name) + "/TrackerTaxi/webapi/handover/"
                + TestSupport.context().getString(R.string.db_company) + "/" + imei + "/";
        return (HttpURLConnection) new URL(base + call).openConnection();
    }
}
