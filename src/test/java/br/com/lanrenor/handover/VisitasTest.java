/*
 * Drives the visit screens of ride 104 under Robolectric against the replacement server that
 * TestSupport starts, each test going from the launcher to the screen it checks. The helpers chain
 * as a driver would: rotaList() runs the start and opens the ride's visit list, map() taps a visit
 * and builds MapComplete from the intent the list started for result, and visitaFragment(),
 * despesas() and cameraStarted() go one screen further the same way. arrive, addStatus and exit
 * press the visit's buttons in the order the app demands. State shared between steps is the
 * ORMDBHelper in db, the default preferences written by knownPosition, and the upload folder
 * cleared before each test.
 */
package br.com.lanrenor.handover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.lanrenor.handover.bean.Corrida;
import br.com.lanrenor.handover.bean.Point;
import br.com.lanrenor.handover.bean.StatusTracker;
import br.com.lanrenor.handover.bean.Visita;
import br.com.lanrenor.handover.service.retrofit.HandoverRetrofitService;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * The visits of ride 104 (route 501: 601 with documents 701 and 702, 602 whose document 703
 * already has a status, -603 the event without coordinates), each job from where the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class VisitasTest {

    /**
     * The toast shown when no position is stored; the arrival, the visit screen and the expense
     * screen all check for this exact text.
     */
    private static final String UNKNOWN = "Localização desconhecida, aguarde por favor e tente novamente";
    /**
     * TestSupport starts the server with target/test-uploads as its upload root, and the uploads
     * checked here land in the subfolder named after the device's IMEI.
     */
    private static final File UPLOADS = new File("target/test-uploads/" + TestSupport.IMEI);
    /**
     * Taken in setUp only after TestSupport.setUp has closed and dropped the previous helper, so
     * each test reads the database of its own run.
     */
    private ORMDBHelper db;

    @Before
    public void setUp() throws Exception {
        // Must come before getHelper: it clears the singletons, and a helper fetched earlier would
        // be the one it closes.
        TestSupport.setUp();
        db = ORMDBHelper.getHelper(TestSupport.context());
        // listFiles gives null while the folder does not exist yet, as on a first run, which the
        // loop's condition allows for.
        File[] old = UPLOADS.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            // Only upload names such as 601-foto.jpg, 601-assinatura.png or 77-foto_despesa.jpg
            // go, so a test waiting for such a file to exist cannot be satisfied by one left from
            // an earlier run.
            if (old[i].getName().matches("\\d+-(foto|assinatura|foto_despesa)\\..*")) {
                old[i].delete();
            }
        }
    }

    @After
    public void tearDown() {
        // Several tests stop the server themselves; TestSupport.tearDown skips the stop when the
        // field is already null.
        TestSupport.tearDown();
    }

    // ---- jobs

    @Test
    public void mapShowsClientDriverAndRoute() {
        // The GPS fix puts the driver at a point distinct from the client, so the camera target
        // and the route's start can be told apart from the client marker.
        MapComplete map = map(rotaList(), 0, gpsFix(-23.5781, -46.6866));
        GoogleMap googleMap = googleMap(map);
        // The route line arrives only after the server's directions answer, on another thread, so
        // the markers are read once a polyline exists.
        TestSupport.waitFor(() -> !googleMap.getPolylines().isEmpty());

        MarkerOptions client = googleMap.getMarkers().get(0);
        assertEquals("Farmácia Central", client.getTitle());
        assertLatLng(-23.5637, -46.6701, client.getPosition());
        assertLatLng(-23.5781, -46.6866, googleMap.getCameraPosition().target);
        // The polyline has 11 points, index 0 at the driver's fix and index 10 at the client's
        // position.
        List<LatLng> route = googleMap.getPolylines().get(0).getPoints();
        assertEquals(11, route.size());
        assertLatLng(-23.5781, -46.6866, route.get(0));
        assertLatLng(-23.5637, -46.6701, route.get(10));
    }

    @Test
    public void arrivalAtAVisitWithoutCoordinates() {
        RotaListActivity rotaList = rotaList();
        knownPosition();
        // Position 2 in the list is visit -603, the event without coordinates; the positive button
        // confirms the arrival dialog.
        tapVisit(rotaList, 2);
        answer(DialogInterface.BUTTON_POSITIVE);

        assertEquals("Atividade iniciada", ShadowToast.getTextOfLatestToast());
        Visita visita = db.getVisitaDao().queryForId(-603);
        // The arrival takes the position knownPosition stored; a tolerance of 1e-9 only holds for
        // the double kept in the JSON, since the float copies of -23.5637 are off by about a
        // millionth.
        assertEquals(-23.5637, visita.getChegada().getPoint().getLatitude(), 1e-9);
        // The arrival is stored but not yet sent, so the visit stays marked unsynced.
        assertFalse(visita.isSynced());
        assertEquals(VisitaSurveyActivity.class.getName(), startedForResult(rotaList).getComponent().getClassName());
    }

    @Test
    public void documentsGetAStatusEachThenTheExit() throws Exception {
        MapComplete map = map(rotaList(), 0, null);
        // The position is stored after the map opened; it only has to be there before the arrival
        // click reads it.
        knownPosition();
        VisitaFragment visita = visitaFragment(map);
        assertEquals(2, visita.listDrawDocument.size());
        // Each document's spinner lists the five document statuses the start stored.
        assertEquals(5, visita.listDrawDocument.get(0).getAdapter().getCount());
        arrive(visita);

        // Spinner position 0 gives status id 1 and position 1 gives id 2 in the example data,
        // which the two checks below rely on.
        addStatus(visita.listDrawDocument.get(0), 0);
        addStatus(visita.listDrawDocument.get(1), 1);
        exit(visita);

        assertTrue(visita.isFinishing());
        assertNotNull(db.getVisitaDao().queryForId(601).getSaida());
        assertEquals(1, db.getStatusRegistradoDao().queryForEq("documento", 701).get(0).getStatus().getId());
        assertEquals(2, db.getStatusRegistradoDao().queryForEq("documento", 702).get(0).getStatus().getId());
        // Hands the visit screen's result back to the map, as Android would on its close; the map
        // then passes RESULT_OK on and finishes too.
        shadowOf(map).receiveResult(visita.getIntent(), Activity.RESULT_OK, shadowOf(visita).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        assertTrue(map.isFinishing());
    }

    @Test
    public void visitPhotoIsShrunkUploadedAndMarked() throws Exception {
        knownPosition();
        VisitaFragment visita = visitaFragment(map(rotaList(), 0, null));
        arrive(visita);
        shadowOf(visita).clickMenuItem(R.id.go_to_photo);
        Intent started = startedForResult(visita);
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, started).setup().get();
        // A 3000 by 2100 image, 6,300,000 pixels.
        camera(photo, 3000, 2100);
        photo.finishPhoto(null);
        // The uploaded file is read only once PhotoActivity has cleared lastFile.
        TestSupport.waitFor(() -> photo.lastFile == null);

        // 6.3 million pixels are over twice maxSizePhoto: the upload is sampled down by 2.
        BufferedImage uploaded = ImageIO.read(new File(UPLOADS, "601-foto.jpg"));
        assertEquals(1500, uploaded.getWidth());
        assertEquals(1050, uploaded.getHeight());
        // The visit screen copies the photo from the result into its client and the stored visit,
        // leaving the row unsynced until it is sent.
        shadowOf(visita).receiveResult(started, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
        assertNotNull(visita.getCliente().getFoto());
        assertEquals(visita.getCliente().getFoto(), db.getVisitaDao().queryForId(601).getFoto());
        assertFalse(db.getVisitaDao().queryForId(601).isSynced());
    }

    @Test
    public void visitSignatureIsDrawnClearedAndUploaded() {
        knownPosition();
        VisitaFragment visita = visitaFragment(map(rotaList(), 0, null));
        arrive(visita);
        shadowOf(visita).clickMenuItem(R.id.go_to_signature);
        Intent started = startedForResult(visita);
        SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, started).setup().get();
        SignatureCanvas canvas = (SignatureCanvas) signature.findViewById(R.id.signature_canvas);
        // Drawing, clearing and drawing again shows the canvas still takes strokes after a clear.
        stroke(canvas);
        signature.clearSignature(null);
        stroke(canvas);
        signature.addSignature(null);
        TestSupport.waitFor(() -> new File(UPLOADS, "601-assinatura.png").exists());

        // After the upload, the visit row's recibo holds the text SENT, and the result passes it
        // on to the visit screen.
        assertEquals("SENT", db.getVisitaDao().queryForId(601).getRecibo());
        shadowOf(visita).receiveResult(started, shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());
        assertEquals("SENT", visita.getCliente().getRecibo());
    }

    @Test
    public void expenseWithPhotoIsSent() throws Exception {
        knownPosition();
        MapComplete map = map(rotaList(), 0, null);
        // The map loads five expense reasons from the server; the spinner is read only once they
        // are stored.
        TestSupport.waitFor(() -> db.getDespesasMotivoDao().countOf() == 5);
        Despesas despesas = despesas(map);
        assertEquals("PEDÁGIO", ((Spinner) despesas.findViewById(R.id.spnMotivo)).getItemAtPosition(1));
        // The cost field reads typed digits as cents: 1250 becomes 12.50, the value checked at the
        // end.
        fill(despesas, "1250", "Pedágio", "Rodovia");
        despesas.findViewById(R.id.btnRegistrar).performClick();
        // The positive answer goes on to the expense photo, started for result; the negative one,
        // used in other tests, sends without a photo.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent started = startedForResult(despesas);
        PhotoActivityDespesa photo = Robolectric.buildActivity(PhotoActivityDespesa.class, started).setup().get();
        camera(photo, 40, 30);
        photo.finishPhoto(null);
        TestSupport.waitFor(() -> photo.lastFile == null);
        shadowOf(despesas).receiveResult(started, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
        // The second press sends the expense, now with its photo, and the screen closes once the
        // server accepted it.
        despesas.findViewById(R.id.btnRegistrar).performClick();
        TestSupport.waitFor(despesas::isFinishing);

        assertEquals("Despesa Enviada", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(UPLOADS, despesas.despesas.getId() + "-foto_despesa.jpg").exists());
        assertEquals(12.5f, despesas.despesas.getCustos(), 0);
    }

    @Test
    public void statementListsIncomeAndExpensesByDateWithTheBalance() {
        RotaListActivity rotaList = rotaList();
        knownPosition();
        Despesas despesas = despesas(map(rotaList, 0, null));
        // 12000 typed as cents is 120.00, the expense the balance below subtracts.
        fill(despesas, "12000", "Almoço", "Centro");
        despesas.findViewById(R.id.btnRegistrar).performClick();
        // The first press asks about a photo; after a negative answer the second press sends the
        // expense.
        answer(DialogInterface.BUTTON_NEGATIVE);
        despesas.findViewById(R.id.btnRegistrar).performClick();
        TestSupport.waitFor(despesas::isFinishing);

        // The statement is started with a plain startActivity, so it is read from the next started
        // activity rather than through startedForResult.
        rotaList.loadExtrato();
        ExtratoActivity extrato = Robolectric.buildActivity(ExtratoActivity.class, shadowOf(rotaList).getNextStartedActivity()).setup().get();
        TextView saldo = (TextView) extrato.findViewById(R.id.txtSaldo);
        // The balance is filled only after the server's statement arrives.
        TestSupport.waitFor(() -> saldo.getText().length() > 0);

        LinearLayout rows = (LinearLayout) extrato.findViewById(R.id.master);
        // Rows come in date order: two rides and a bonus from the example data, then the expense
        // just sent, labelled with its description and place.
        String[] expected = {"Corrida OS-0098", "Bônus semanal", "Corrida OS-0107", "Almoço, Centro"};
        assertEquals(expected.length, rows.getChildCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ((TextView) rows.getChildAt(i).findViewById(R.id.secondElement)).getText().toString());
        }
        // Income of 93.5 minus the 120 expense gives -26.5, formatted in the default locale's
        // currency; a negative balance is shown in red.
        assertEquals(NumberFormat.getCurrencyInstance().format(93.5f - 120f), saldo.getText().toString());
        assertEquals(Color.RED, saldo.getCurrentTextColor());
    }

    // ---- rules and error paths

    @Test
    public void mapWithoutGpsFixUsesTheStoredPositionAndWithoutDirectionsShowsOnlyTheClient() {
        RotaListActivity rotaList = rotaList();
        knownPosition();
        // With the server stopped the directions request fails, so no route can be drawn.
        TestSupport.tearDown();
        // AsyncTask work runs at once on the calling thread, so the failed directions request has
        // ended before the map is checked.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        GoogleMap googleMap = googleMap(map(rotaList, 0, null));

        // Without a GPS fix the camera centres on the stored position from knownPosition.
        assertLatLng(-23.5637, -46.6701, googleMap.getCameraPosition().target);
        assertEquals(1, googleMap.getMarkers().size());
        assertTrue(googleMap.getPolylines().isEmpty());
    }

    @Test
    public void arrivalIsRefusedWhileThePositionIsUnknown() {
        // No knownPosition here: the preferences hold no position at all.
        RotaListActivity rotaList = rotaList();
        tapVisit(rotaList, 2);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(UNKNOWN, ShadowToast.getTextOfLatestToast());
        // The refused arrival opens no visit screen.
        assertNull(shadowOf(rotaList).getNextStartedActivityForResult());

        VisitaFragment visita = visitaFragment(map(rotaList, 0, null));
        // Cleared so the next check proves a new toast was shown, not the one from the list.
        ShadowToast.reset();
        visita.findViewById(R.id.btFinalizarEntrega).performClick();
        assertEquals(UNKNOWN, ShadowToast.getTextOfLatestToast());
        assertNull(db.getVisitaDao().queryForId(601).getChegada());
        assertNull(db.getVisitaDao().queryForId(-603).getChegada());
    }

    @Test
    public void visitStepsAreRefusedOutOfOrder() throws Exception {
        RotaListActivity rotaList = rotaList();
        knownPosition();
        VisitaFragment visita = visitaFragment(map(rotaList, 0, null));
        // Sending a document status before arrival is refused, as is the photo menu.
        visita.listDrawDocument.get(0).sendButton.performClick();
        assertEquals("Precisa registrar chegada primeiro", ShadowToast.getTextOfLatestToast());
        shadowOf(visita).clickMenuItem(R.id.go_to_photo);
        assertEquals("Registre chegada primeiro.", ShadowToast.getTextOfLatestToast());

        arrive(visita);
        // Only one of the two documents gets a status, so the exit is refused and no exit time is
        // stored.
        addStatus(visita.listDrawDocument.get(0), 0);
        visita.findViewById(R.id.btFinalizarEntrega).performClick();
        assertEquals("Adicione status a todos os seus documentos", ShadowToast.getTextOfLatestToast());
        assertNull(db.getVisitaDao().queryForId(601).getSaida());

        // Visit 602's one document came from the server with a status: its exit needs no other.
        VisitaFragment visita602 = visitaFragment(map(rotaList, 1, null));
        arrive(visita602);
        exit(visita602);
        assertNotNull(db.getVisitaDao().queryForId(602).getSaida());
    }

    @Test
    public void expenseIsRefusedWithAnEmptyFieldOrWithoutAPosition() {
        knownPosition();
        MapComplete map = map(rotaList(), 0, null);
        Despesas despesas = despesas(map);
        // A place of one space counts as empty: the send is refused with a toast and no photo
        // dialog opens.
        fill(despesas, "1250", "Pedágio", " ");
        // Reset so a null dialog below means this click opened none.
        ShadowAlertDialog.reset();
        despesas.findViewById(R.id.btnRegistrar).performClick();
        assertEquals("PREENCHA TODOS OS CAMPOS", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Without the stored status tracker, the expense screen reports the unknown position as
        // soon as it opens and refuses to register.
        PreferenceManager.getDefaultSharedPreferences(TestSupport.context()).edit().remove("statusTracker").commit();
        despesas = despesas(map);
        assertEquals(UNKNOWN, ShadowToast.getTextOfLatestToast());
        fill(despesas, "1250", "Pedágio", "Rodovia");
        ShadowAlertDialog.reset();
        despesas.findViewById(R.id.btnRegistrar).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void photoExpensePhotoAndSignatureFailingWithTheServerDownAreToldNotResent() throws Exception {
        // The intent is built while the server still runs; the screens are opened after it is
        // stopped, so each upload fails.
        Intent visit = new Intent(TestSupport.context(), PhotoActivity.class).putExtra("visita", FormsTest.visit(601, true, false));
        TestSupport.tearDown();
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, visit).setup().get();
        camera(photo, 40, 30);
        photo.finishPhoto(null);
        // told waits for a new toast, since the failure arrives after the upload attempt ends.
        told("Não foi possível enviar a foto. Por favor, verifique a sua conexão e tente novamente.");
        PhotoActivityDespesa expense = Robolectric.buildActivity(PhotoActivityDespesa.class, expense(77)).setup().get();
        camera(expense, 40, 30);
        expense.finishPhoto(null);
        told("Não foi possível enviar a foto. Por favor, verifique a sua conexão e tente novamente.");
        SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, visit).setup().get();
        stroke((SignatureCanvas) signature.findViewById(R.id.signature_canvas));
        signature.addSignature(null);
        told("Não foi possível enviar a assinatura. Por favor, verifique a sua conexão e tente novamente.");
    }

    @Test
    public void cancelledCameraLeavesNoPhotoToSend() throws Exception {
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class,
                new Intent(TestSupport.context(), PhotoActivity.class).putExtra("visita", FormsTest.visit(601, true, false))).setup().get();
        // A cancelled capture gives no photo, so finishing is refused and the screen stays open.
        shadowOf(photo).receiveResult(cameraStarted(photo), Activity.RESULT_CANCELED, null);
        photo.finishPhoto(null);
        assertEquals("Tire primeiro a foto ou volte.", ShadowToast.getTextOfLatestToast());
        assertFalse(photo.isFinishing());

        PhotoActivityDespesa expense = Robolectric.buildActivity(PhotoActivityDespesa.class, expense(78)).setup().get();
        shadowOf(expense).receiveResult(cameraStarted(expense), Activity.RESULT_CANCELED, null);
        // The expense row gets no photo from a cancelled capture.
        assertNull(db.getDespesasDao().queryForId(78).getFoto());
        expense.finishPhoto(null);
        assertFalse(expense.isFinishing());
    }

    /** Android's order: the new screen gets the camera's answer after its state is restored, before it is laid out. */
    @Test
    public void photoTakenWhileTheScreenWasRecreatedIsKept() throws Exception {
        Intent intent = new Intent(TestSupport.context(), PhotoActivity.class).putExtra("visita", FormsTest.visit(601, true, false));
        ActivityController<PhotoActivity> before = Robolectric.buildActivity(PhotoActivity.class, intent).setup();
        Intent capture = cameraStarted(before.get());
        // The camera writes its file before the old screen is destroyed, as an outside camera app
        // would while the photo screen was gone.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        Bundle state = new Bundle();
        // The saved bundle is the only link between the two instances; the new one gets the same
        // intent and this state.
        before.saveInstanceState(state).pause().stop().destroy();
        ActivityController<PhotoActivity> after = Robolectric.buildActivity(PhotoActivity.class, intent).create(state).start().restoreInstanceState(state);
        // The camera's answer reaches the new instance after restoreInstanceState and before
        // resume, the order the method's comment describes.
        shadowOf(after.get()).receiveResult(capture, Activity.RESULT_OK, null);
        after.resume();
        assertNotNull(db.getVisitaDao().queryForId(601).getFoto());
    }

    @Test
    public void signatureOfAVisitNoLongerStoredIsStillSent() {
        Intent intent = new Intent(TestSupport.context(), SignatureActivity.class).putExtra("visita", FormsTest.visit(601, true, false));
        // With visit 601 no longer stored, the signature must still be uploaded from the visit the
        // intent carries.
        db.getVisitaDao().deleteById(601);
        Robolectric.buildActivity(PhotoActivity.class, intent).setup();
        SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, intent).setup().get();
        stroke((SignatureCanvas) signature.findViewById(R.id.signature_canvas));
        signature.addSignature(null);
        TestSupport.waitFor(() -> new File(UPLOADS, "601-assinatura.png").exists());
    }

    @Test
    public void expenseCostIsReadWhereTheCurrencyHasASpaceAfterItsSymbol() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("pt", "BR")); // "R$\u00a012,50"
        try {
            knownPosition();
            EditText cost = (EditText) despesas(map(rotaList(), 0, null)).findViewById(R.id.edtCusto);
            // setText then append acts as typing 1 then 2; the field re-formats each change as
            // cents, so it ends at 0.12 in the locale's currency format.
            cost.setText("1");
            cost.append("2");
            assertEquals(NumberFormat.getCurrencyInstance().format(0.12), cost.getText().toString());
        } finally {
            // Restored in finally so later tests don't run with the Brazilian locale, even when
            // the check fails.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void expenseSentAgainAfterARefusalIsPostedOnce() {
        knownPosition();
        Despesas despesas = despesas(map(rotaList(), 0, null));
        fill(despesas, "1250", "Pedágio", "Rodovia");
        despesas.findViewById(R.id.btnRegistrar).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        TelephonyManager telephony = (TelephonyManager) TestSupport.context().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("111111111111111"); // unknown to the server: 403
        despesas.findViewById(R.id.btnRegistrar).performClick();
        // The refusal is seen only as a log line with the tag DESPESAS ERROR, so the test waits
        // for it before restoring the IMEI.
        TestSupport.waitFor(() -> !ShadowLog.getLogsForTag("DESPESAS ERROR").isEmpty());
        shadowOf(telephony).setDeviceId(TestSupport.IMEI);
        despesas.findViewById(R.id.btnRegistrar).performClick();
        TestSupport.waitFor(despesas::isFinishing);
        // After one refused and one accepted send, lista holds a single entry.
        assertEquals(1, despesas.lista.size());
    }

    @Test
    public void aDocumentFormWithoutDocumentTakesAStatus() throws Exception {
        knownPosition();
        VisitaFragment visita = visitaFragment(map(rotaList(), 0, null));
        arrive(visita);
        LinearLayout block = new LinearLayout(visita);
        // The block's first child stands for the document's title, present before the form adds
        // its views.
        block.addView(new TextView(visita)); // the document's title, as createDocuments adds it
        DrawDocument none = new DrawDocument(visita, null, block, db.getStatusDocumentoDao().queryForAll());
        Spinner first = none.getStatus();
        addStatus(none, 0);
        // After a status is added the used spinner is disabled and getStatus returns a new one for
        // the next status.
        assertFalse(first.isEnabled());
        assertTrue(none.getStatus() != first);
    }

    @Test
    public void unplannedVisitBeforeAnyPositionOpensWithoutArrival() {
        RotaListActivity rotaList = rotaList();
        // No knownPosition here, so the unplanned visit is opened with no arrival yet, though its
        // row is already stored.
        rotaList.createVisita();
        Visita visita = (Visita) startedForResult(rotaList).getSerializableExtra("visita");
        assertNull(visita.getChegada());
        assertNotNull(db.getVisitaDao().queryForId(visita.getId()));
    }

    // ---- the app's steps, as a driver takes them

    /** The start (driver and document statuses stored), then ride 104's visit list with the plan started. */
    private RotaListActivity rotaList() {
        Robolectric.buildActivity(HANDOVER.class).setup();
        // The start stores the driver and the five document statuses from the server; both must be
        // in place before the ride is used.
        TestSupport.waitFor(() -> db.getPessoaDao().countOf() > 0 && db.getStatusDocumentoDao().countOf() == 5);
        Intent intent = new Intent(TestSupport.context(), RotaListActivity.class).putExtra("corrida", corrida104());
        RotaListActivity rotaList = Robolectric.buildActivity(RotaListActivity.class, intent).setup().get();
        ListView list = (ListView) rotaList.findViewById(R.id.listRota);
        // The list is ready once it shows the ride's three visits: 601, 602 and -603.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        rotaList.findViewById(R.id.btSelecionarCliente).performClick();
        // Drops the screens the start and the list have started so far.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return rotaList;
    }

    /** Ride 104 as the ride list gets it from the server. */
    private static Corrida corrida104() {
        // The callback stores the ride here, and waitFor idles the main looper until it has.
        AtomicReference<Corrida> corrida = new AtomicReference<>();
        Context context = TestSupport.context();
        new RestAdapter.Builder().setEndpoint(context.getString(R.string.webservice_name))
                .setConverter(new GsonConverter(new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create())).build()
                .create(HandoverRetrofitService.class)
                .getCorridaAceita(context.getString(R.string.db_company), TestSupport.IMEI, 104, new Callback<Corrida>() {
                    public void success(Corrida c, Response response) {
                        corrida.set(c);
                    }

                    public void failure(RetrofitError error) {
                        // A failed request is rethrown from the callback rather than returning an
                        // empty ride.
                        throw error;
                    }
                });
        TestSupport.waitFor(() -> corrida.get() != null);
        return corrida.get();
    }

    /** The activity the given one started for its result (one started without a request code answers nothing). */
    private static Intent startedForResult(Activity activity) {
        // Throws if nothing was started; the check on requestCode keeps out starts that give no
        // result.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(started.requestCode >= 0);
        return started.intent;
    }

    private static void tapVisit(RotaListActivity rotaList, int position) {
        ((ListView) rotaList.findViewById(R.id.listRota)).performItemClick(null, position, position);
        // Runs what the tap posted, such as the arrival dialog or the started map.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The map of the visit tapped in the list, with location allowed and, if given, a GPS fix. */
    private static MapComplete map(RotaListActivity rotaList, int position, Location fix) {
        // The map reads the GPS provider only with fine location granted; a null fix leaves it
        // with no last known location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        LocationManager locationManager = (LocationManager) TestSupport.context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        tapVisit(rotaList, position);
        return Robolectric.buildActivity(MapComplete.class, startedForResult(rotaList)).setup().get();
    }

    private static Location gpsFix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private static GoogleMap googleMap(MapComplete map) {
        AtomicReference<GoogleMap> googleMap = new AtomicReference<>();
        ((MapFragment) map.getFragmentManager().findFragmentById(R.id.mapCompleteFragment)).getMapAsync(googleMap::set);
        TestSupport.waitFor(() -> googleMap.get() != null);
        return googleMap.get();
    }

    /** The driver at visit 601, as LocationServiceMixed stores a fix once NewCurrentTime stored the trusted time. */
    private static void knownPosition() {
        Point point = new Point();
        point.setLatitude(-23.5637);
        point.setLongitude(-46.6701);
        StatusTracker status = new StatusTracker();
        status.setPoint(point);
        // timestamp and elapsedTime are written together: the stored time and the elapsed clock
        // when it was taken.
        status.setTimestamp(1767600000000L);
        PreferenceManager.getDefaultSharedPreferences(TestSupport.context()).edit()
                .putLong("timestamp", status.getTimestamp()).putLong("elapsedTime", SystemClock.elapsedRealtime())
                .putFloat("previousLatitude", (float) point.getLatitude()).putFloat("previousLongitude", (float) point.getLongitude())
                .putString("statusTracker", new Gson().toJson(status)).putLong("previousTimestamp", status.getTimestamp()).commit();
    }

    /** "Registrar visita" on the map. */
    private static VisitaFragment visitaFragment(MapComplete map) {
        map.findViewById(R.id.buttonRegistrarVisita).performClick();
        Intent started = startedForResult(map);
        return Robolectric.buildActivity(VisitaFragment.class, started).setup().get();
    }

    private static void arrive(VisitaFragment visita) {
        // The same button registers the arrival first and the exit afterwards, the exit behind a
        // confirmation dialog.
        visita.findViewById(R.id.btFinalizarEntrega).performClick();
        assertNotNull(visita.getCliente().getChegada());
    }

    private static void addStatus(DrawDocument document, int position) throws InterruptedException {
        document.getStatus().setSelection(position);
        document.sendButton.performClick();
        Thread.sleep(2); // a status is keyed by the millisecond it is added
    }

    private static void exit(VisitaFragment visita) {
        visita.findViewById(R.id.btFinalizarEntrega).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    private static void answer(int button) {
        // Presses a button of the latest dialog and runs what it posted; the reset makes the next
        // lookup see only a newly opened dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.reset();
    }

    /** The map's expense button (kept hidden by the map) opens the expense with the visit. */
    private static Despesas despesas(MapComplete map) {
        // performClick works on the hidden button as on a shown one.
        map.findViewById(R.id.buttonRegisterReason).performClick();
        Despesas despesas = Robolectric.buildActivity(Despesas.class, startedForResult(map)).setup().get();
        assertEquals(601, (int) despesas.cliente.getId());
        return despesas;
    }

    private static void fill(Despesas despesas, String cost, String description, String place) {
        ((EditText) despesas.findViewById(R.id.edtCusto)).setText(cost);
        ((EditText) despesas.findViewById(R.id.edtDescricao)).setText(description);
        ((EditText) despesas.findViewById(R.id.edtLocal)).setText(place);
    }

    private static void stroke(SignatureCanvas canvas) {
        // Down, move and up at 0, 10 and 20 ms draw one stroke across the canvas.
        canvas.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        canvas.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 80, 60, 0));
        canvas.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 140, 30, 0));
    }

    /** The camera is another app: it writes a JPEG where EXTRA_OUTPUT points and answers RESULT_OK. */
    private static void camera(Activity photo, int width, int height) throws Exception {
        Intent capture = cameraStarted(photo);
        // The photo screen chose the output path; the test writes a JPEG of the given size there
        // and answers RESULT_OK.
        File out = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        shadowOf(photo).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /** "Tirar foto" with a camera app installed: the capture it started. */
    private static Intent cameraStarted(Activity photo) throws Exception {
        // The MediaScanner provider stands in for the media store, registered under its authority,
        // so the photo screen's call to it is answered.
        Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        // Without a resolvable camera activity the capture intent would find no app to handle it.
        shadowOf(photo.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Called by reflection so one helper serves both PhotoActivity and PhotoActivityDespesa;
        // each must have a public method of this name taking a View.
        photo.getClass().getMethod("dispatchTakePictureIntent", View.class).invoke(photo, (Object) null);
        return startedForResult(photo);
    }

    /** An expense row as Despesas stores it, for its photo screen. */
    private Intent expense(int id) {
        br.com.lanrenor.handover.bean.Despesas despesas = new br.com.lanrenor.handover.bean.Despesas();
        despesas.setId(id);
        // The row must be stored before the photo screen opens, since the screen updates this row.
        db.getDespesasDao().create(despesas);
        return new Intent(TestSupport.context(), PhotoActivityDespesa.class).putExtra("despesas", despesas);
    }

    /** The next toast, once the upload's answer arrived. */
    static void told(String text) {
        // The count taken before the wait means only a toast shown after this call satisfies it.
        int toasts = ShadowToast.shownToastCount();
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** The media scanner's part when a file:// output goes to the camera (targetSdk 22): the file stays where it is. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            // Answers with the file path it was given as a file URI, leaving the file where the
            // camera wrote it.
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }

        @Override public boolean onCreate() { return true; }
        /**
         * The other provider operations are unused here and answer null or zero.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static void assertLatLng(double latitude, double longitude, LatLng actual) {
        // A tolerance of 1e-5 degrees is about a metre on the ground.
        assertEquals(latitude, actual.latitude, 1e-5);
        assertEquals(longitude, actual.longitude, 1e-5);
    }
}
