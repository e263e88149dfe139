/*
 * Robolectric tests that drive the visit's form list (VisitaSurveyActivity) and the form itself
 * (Survey) end to end, checking screens, toasts, the ORM database and the server's view after
 * sync. Each test first builds its visit with visit(), which fetches the route over Retrofit and
 * stores the chosen visit with or without arrival and exit. open() then launches the list screen
 * and waits for it to load or refuse. Since Robolectric never runs a started activity, helpers
 * build each started screen from its intent and hand its result back with receiveResult, innermost
 * screen first. Tests share the database, default preferences, the toast record and the controller
 * field, so returnFrom only works on the screen opened last.
 */
package br.com.lanrenor.handover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.lanrenor.handover.bean.Corrida;
import br.com.lanrenor.handover.bean.Point;
import br.com.lanrenor.handover.bean.Rota;
import br.com.lanrenor.handover.bean.StatusTracker;
import br.com.lanrenor.handover.bean.Visita;
import br.com.lanrenor.handover.bean.survey.Formulario;
import br.com.lanrenor.handover.bean.survey.FormularioAplicado;
import br.com.lanrenor.handover.bean.survey.Resposta;
import br.com.lanrenor.handover.service.retrofit.HandoverRetrofitService;
import br.com.lanrenor.handover.Questions.SaleQuestion;
import br.com.lanrenor.handover.util.Produto;
import br.com.lanrenor.handover.util.WatcherMaxLength;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * A visit's forms (VisitaSurveyActivity) and filling one in (Survey with every question type),
 * against the replacement server: visit -603 (evento 1) gets forms 801 (questions 9001-9011, types 1..11) and
 * 802 (9021 csat, required; 9022 subjective); visit 601 gets form 803 (9031 objective).
 */
@RunWith(RobolectricTestRunner.class)
public class FormsTest {

    /**
     * Folder where the server's uploads for this device's IMEI are expected to land; upload tests
     * delete their target file first, so the wait that follows can only pass on a fresh upload.
     */
    static final File UPLOADS = new File("target/test-uploads/" + TestSupport.IMEI);

    /**
     * Controller of the screen most recently built by open(); returnFrom pauses and resumes it, so
     * it must belong to the activity whose result is being delivered.
     */
    ActivityController<VisitaSurveyActivity> controller;

    /**
     * Several tests call TestSupport.tearDown() part way through, and the assertions that follow
     * expect the server to be unreachable from then on.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    // --- the visit with its forms ---

    @Test
    public void visitListsItsFormsMarksTheAppliedOneAndOpensTheOther() {
        // Arrived but not left: the state in which forms may be opened.
        Visita visita = visit(-603, true, false);
        // Recording form 802 as applied locally is enough for the list to mark it, with no server
        // round trip.
        Formulario applied = new Formulario();
        applied.setId(802);
        ORMDBHelper.getHelper(TestSupport.context()).getFormularioAplicadoDao().create(FormularioAplicado.newInstance(applied, visita));

        VisitaSurveyActivity activity = open(visita);
        // The list shows form 801 at row 0 and form 802 at row 1; the later taps and assertions
        // rely on that order.
        assertEquals("Vistoria completa", activity.listAdapter.getItem(0).getNome());
        assertFalse(activity.listAdapter.getItem(0).isAplicado());
        assertTrue(activity.listAdapter.getItem(1).isAplicado());

        // A form already applied is refused with a toast, and nothing is started.
        tap(activity, 1);
        assertEquals("Formulário já enviado.", ShadowToast.getTextOfLatestToast());
        tap(activity, 0);
        // The survey is started for a result and carries the form and the visit as serializable
        // extras.
        IntentForResult survey = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Survey.class.getName(), survey.intent.getComponent().getClassName());
        assertEquals(801, ((Formulario) survey.intent.getSerializableExtra("form")).getId());
        assertEquals(-603, (int) ((Visita) survey.intent.getSerializableExtra("visita")).getId());
    }

    @Test
    public void formListRefusesWithoutArrivalFormsOrServer() {
        // Without an arrival, tapping a form is refused before anything is started.
        tap(open(visit(-603, false, false)), 0);
        assertEquals("Inicie a atividade primeiro.", ShadowToast.getTextOfLatestToast());

        // Changing the id and event type to ones the server has no forms for makes opening end
        // with a toast and no list.
        Visita unknown = visit(-603, false, false);
        unknown.setId(699);
        unknown.setTipoevento(7);
        open(unknown);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sua atividade não possue formulários"));

        // The visit is fetched before the teardown because visit() needs the server; only the list
        // load afterwards meets the offline server, so the adapter stays null.
        Visita arrived = visit(-603, true, false);
        TestSupport.tearDown();
        assertNull(open(arrived).listAdapter);
        assertEquals("Servidor off-line", ShadowToast.getTextOfLatestToast());
    }

    // --- the visit's exit ---

    @Test
    public void exitStoresTheLastPositionAndReturnsTheVisit() {
        VisitaSurveyActivity activity = open(visit(-603, true, false));
        // Without this stored fix, the exit is refused for lack of a location, as exitRefusals
        // shows.
        storePosition();
        // The exit asks for confirmation first; only the positive button records it.
        activity.btnFinalizarVisita.performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);

        // The exit is read back from the database: its point is the stored fix (-23.55), and the
        // visit is no longer synced, so it will be sent again.
        Visita stored = ORMDBHelper.getHelper(TestSupport.context()).getVisitaDao().queryForId(-603);
        assertEquals(-23.55, stored.getSaida().getPoint().getLatitude(), 1e-9);
        assertFalse(stored.isSynced());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The updated visit comes back under the extra "rcliente", with RESULT_OK.
        assertEquals(-603, (int) ((Visita) shadowOf(activity).getResultIntent().getSerializableExtra("rcliente")).getId());
    }

    @Test
    public void exitRefusals() {
        // Exit is refused when there is no arrival, and also when an exit is already recorded.
        open(visit(-603, false, false)).btnFinalizarVisita.performClick();
        assertEquals("Você não pode finalizar uma atividade que não foi iniciada ainda.", ShadowToast.getTextOfLatestToast());

        open(visit(-603, true, true)).btnFinalizarVisita.performClick();
        assertEquals("A atividade já foi finalizada em outro momento.", ShadowToast.getTextOfLatestToast());

        VisitaSurveyActivity activity = open(visit(-603, true, false));
        activity.btnFinalizarVisita.performClick();
        // Declining the dialog does nothing; confirming with no stored fix is refused, and no exit
        // is written.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        activity.btnFinalizarVisita.performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Localização desconhecida, aguarde por favor e tente novamente", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(ORMDBHelper.getHelper(TestSupport.context()).getVisitaDao().queryForId(-603).getSaida());
    }

    // --- filling in a form, saved for the sync ---

    @Test
    public void filledFormIsSavedMarkedAndSentByTheSync() throws Exception {
        VisitaSurveyActivity activity = open(visit(-603, true, false));
        // Row 1 is form 802: child 1 holds the three satisfaction buttons (index 2 is happy) and
        // child 3 is the subjective text field.
        Survey survey = startForm(activity, 1);
        ((ViewGroup) survey.layoutSurvey.getChildAt(1)).getChildAt(2).performClick(); // happy
        ((EditText) survey.layoutSurvey.getChildAt(3)).setText("Tudo certo");
        // A complete send returns RESULT_OK, finishes, and leaves exactly one unsynced applied
        // form in the database.
        survey.btnEnviar.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(survey).getResultCode());
        assertTrue(survey.isFinishing());

        List<FormularioAplicado> saved = ORMDBHelper.getHelper(TestSupport.context()).getFormularioAplicadoDao().queryForAll();
        assertEquals(1, saved.size());
        assertFalse(saved.get(0).isSynced());
        // answers() sorts by question id, so the expected string is in a fixed order.
        assertEquals("{9021=happy, 9022=Tudo certo}", answers(saved.get(0)).toString());

        // Until the result reaches the list and it resumes, the list still shows form 802 as open;
        // the wait covers the asynchronous reload.
        returnFrom(activity, survey);
        TestSupport.waitFor(() -> activity.listAdapter.getItem(1).isAplicado());

        // Runs the sync for the "formulario" table only, then waits until the local record is
        // flagged synced.
        new SynchronizeDatabase(Robolectric.setupService(ServiceActivityNews.class)).syncTableWithDataBase("formulario");
        TestSupport.waitFor(() -> ORMDBHelper.getHelper(TestSupport.context()).getFormularioAplicadoDao().queryForAll().get(0).isSynced());
        // Asks the server directly for the visit's forms; 802 must now be applied there, while 801
        // stays open.
        JsonArray forms = JsonParser.parseString(post("formularios", "{\"id\":603}")).getAsJsonArray();
        assertEquals(802, forms.get(1).getAsJsonObject().get("id").getAsInt());
        assertTrue(forms.get(1).getAsJsonObject().get("aplicado").getAsBoolean()); // the server has it
        assertFalse(forms.get(0).getAsJsonObject().get("aplicado").getAsBoolean());
    }

    @Test
    public void requiredAnswerMissingKeepsTheFormAndLastFormClosesAFinishedVisit() {
        // Sending form 802 blank stops on the required satisfaction question, names it in a toast,
        // keeps the screen open and saves nothing.
        Survey survey = startForm(open(visit(-603, true, false)), 1);
        survey.btnEnviar.performClick();
        assertEquals("Responda: O cliente ficou satisfeito?", ShadowToast.getTextOfLatestToast());
        assertFalse(survey.isFinishing());
        assertEquals(0, ORMDBHelper.getHelper(TestSupport.context()).getFormularioAplicadoDao().countOf());

        // Visit 601 already has an exit. Once its only form (803) is sent and the result gets back
        // to the list, the list screen finishes itself.
        VisitaSurveyActivity finished = open(visit(601, true, true));
        Survey last = startForm(finished, 0);
        last.btnEnviar.performClick();
        returnFrom(finished, last);
        assertTrue(finished.isFinishing());
    }

    // --- each question type's answer ---

    @Test
    public void everyQuestionTypeGivesItsAnswer() {
        // Form 801 places one widget per question at fixed children: 1 text, 3 spinner, 5 rating,
        // 7 satisfaction buttons, 9 quantity row, 11 add-product button, 14 photo, 16 signature,
        // 18 canvas, 20 and 22 scan buttons.
        Survey survey = startForm(open(visit(-603, true, false)), 0);
        LinearLayout form = survey.layoutSurvey;
        ((EditText) form.getChildAt(1)).setText("Bom estado");
        ((Spinner) form.getChildAt(3)).setSelection(2);
        ((RatingBar) form.getChildAt(5)).setRating(3.5f);
        ((ViewGroup) form.getChildAt(7)).getChildAt(0).performClick(); // sad
        ((EditText) ((ViewGroup) form.getChildAt(9)).getChildAt(3)).setText("4");
        assertEquals("Valor total: " + NumberFormat.getCurrencyInstance().format(50), survey.txtValorTotal.getText().toString());

        // Position 1 of the product list is Ibiza; its answer is stored as a JSON array of name
        // and price.
        chooseProduct(survey, 1); // Ibiza

        // Each scan answer is the SCAN_RESULT text passed back to the button that started it.
        scan(survey, form.getChildAt(20), Activity.RESULT_OK, "VEIC-0042");
        scan(survey, form.getChildAt(22), Activity.RESULT_OK, "7891234567895");
        survey.btnEnviar.performClick();

        // Photo, signature and canvas answers are file names built from a prefix, the visit id
        // -603 (hence the double hyphen) and the question id. They are present even though no
        // picture was taken here.
        Map<Integer, String> answers = answers(ORMDBHelper.getHelper(TestSupport.context()).getFormularioAplicadoDao().queryForAll().get(0));
        assertEquals("{9001=Bom estado, 9002=Precisa de revisão, 9003=3.5, 9004=sad, 9005=4, "
                + "9006=[{\"nome\":\"Ibiza\",\"preco\":999.0}], 9007=Foto-question--603-9007, "
                + "9008=Assinatura-question--603-9008, 9009=Canvas-question--603-9009, "
                + "9010=VEIC-0042, 9011=7891234567895}", answers.toString());
    }

    @Test
    public void saleQuestionShowsEachChosenProductAndATapOpensIt() {
        Survey survey = startForm(open(visit(-603, true, false)), 0);
        // Ibiza is chosen first and Millenium second, and the list below the button keeps that
        // order.
        chooseProduct(survey, 1);
        chooseProduct(survey, 0);
        // Idling lays out the list rows, so getChildCount reflects every chosen product.
        shadowOf(Looper.getMainLooper()).idle();
        ListView chosen = (ListView) survey.layoutSurvey.getChildAt(12); // under "Adicionar produto"
        assertEquals(2, chosen.getChildCount()); // both rows laid out in the ScrollView, not one
        assertEquals("Ibiza", ((TextView) chosen.getChildAt(0)).getText().toString());
        assertEquals("Millenium", ((TextView) chosen.getChildAt(1)).getText().toString());
        // Tapping a chosen row starts ProductActivity with that row's product.
        chosen.performItemClick(chosen.getChildAt(1), 1, 1);
        assertEquals("Millenium", ((Produto) started(survey, ProductActivity.class).getSerializableExtra("produto")).getNome());
    }

    @Test
    public void productQuantityMustBeWholeAndScansGoToTheQuestionThatStartedThem() {
        Survey survey = startForm(open(visit(-603, true, false)), 0);
        LinearLayout form = survey.layoutSurvey;
        // Child 9 holds the quantity field at index 3, and child 10 shows the line value at index
        // 1.
        EditText quantity = (EditText) ((ViewGroup) form.getChildAt(9)).getChildAt(3);
        TextView line = (TextView) ((ViewGroup) form.getChildAt(10)).getChildAt(1);
        quantity.setText("2");
        assertEquals(NumberFormat.getCurrencyInstance().format(25), line.getText().toString());
        // A fractional quantity is cleared from the field instead of kept, which puts the line
        // value back to zero.
        quantity.setText("1.5");
        assertEquals("", quantity.getText().toString());
        assertEquals(NumberFormat.getCurrencyInstance().format(0), line.getText().toString());

        // A cancelled scan sends no data, and question 9010 stays unanswered. The later scan from
        // child 22 must reach only 9011.
        scan(survey, form.getChildAt(20), Activity.RESULT_CANCELED, null);
        scan(survey, form.getChildAt(22), Activity.RESULT_OK, "7891234567895");
        assertNull(survey.questoes.get(9010).getAnswer());
        assertEquals("7891234567895", survey.questoes.get(9011).getAnswer());
    }

    @Test
    public void aClearedOrSpoiledQuantityLeavesTheTotal() {
        Survey survey = startForm(open(visit(-603, true, false)), 0);
        EditText quantity = (EditText) ((ViewGroup) survey.layoutSurvey.getChildAt(9)).getChildAt(3);
        String none = "Valor total: " + NumberFormat.getCurrencyInstance().format(0);
        quantity.setText("4");
        // Clearing the quantity, or making it non-numeric by appending "x", both bring the total
        // back to zero rather than keep the last good value.
        quantity.setText("");
        assertEquals(none, survey.txtValorTotal.getText().toString());
        quantity.setText("4");
        quantity.append("x");
        assertEquals(none, survey.txtValorTotal.getText().toString());
    }

    @Test
    public void aChosenProductIsRemovedFromTheSale() {
        Survey survey = startForm(open(visit(-603, true, false)), 0);
        chooseProduct(survey, 1);
        chooseProduct(survey, 0);
        SaleQuestion sale = (SaleQuestion) survey.questoes.get(9006);
        // Removing the first chosen product (Ibiza) leaves only Millenium.
        sale.removeAnswer(sale.getAnswerList().get(0));
        assertEquals(1, sale.getAnswerList().size());
        assertEquals("Millenium", sale.getAnswerList().get(0).getNome());
    }

    @Test
    public void eachSatisfactionQuestionKeepsItsOwnHighlight() {
        VisitaSurveyActivity activity = open(visit(-603, true, false));
        Survey first = startForm(activity, 0);
        ((ViewGroup) first.layoutSurvey.getChildAt(7)).getChildAt(0).performClick(); // sad
        Survey second = startForm(activity, 1);
        ViewGroup icons = (ViewGroup) second.layoutSurvey.getChildAt(1);
        int sad = ((Button) icons.getChildAt(0)).getCompoundDrawables()[0].getAlpha();
        // With nothing picked in the second form, happy has the same alpha as sad; a highlight
        // shared with the first form would dim one of them.
        assertEquals(sad, ((Button) icons.getChildAt(2)).getCompoundDrawables()[0].getAlpha()); // happy, not dimmed
    }

    @Test
    public void visitScreenWithoutAVisitEnds() {
        // With no "visita" extra, the list screen finishes during create and shows a toast.
        VisitaSurveyActivity activity = Robolectric.buildActivity(VisitaSurveyActivity.class).create().get();
        assertTrue(activity.isFinishing());
        assertEquals("Plano de atividades finalizado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCharacterTypedIntoAFullFieldIsTheOneDropped() {
        EditText field = new EditText(TestSupport.context());
        // The watcher caps the field at 5 characters.
        field.addTextChangedListener(new WatcherMaxLength(field, 5));
        field.setText("abcde");
        field.setSelection(2);
        // Inserting into the full field drops the inserted "X" instead of the last character, and
        // the cursor stays at 2.
        field.getText().insert(2, "X");
        assertEquals("abcde", field.getText().toString());
        assertEquals(2, field.getSelectionEnd());
    }

    // --- the files that photo, signature and canvas questions make ---

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY) // NATIVE BitmapFactory.decodeFile needs --add-opens java.base/java.io
    public void photoQuestionUploadsThePictureTheCameraTook() throws Exception {
        Survey survey = startForm(open(visit(-603, true, false)), 0);
        // Registers a fake camera for ACTION_IMAGE_CAPTURE so the capture intent resolves under
        // Robolectric.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(TestSupport.context().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(TestSupport.context().getPackageManager()).addIntentFilterForActivity(camera, filter);

        survey.layoutSurvey.getChildAt(14).performClick(); // Foto
        PhotoActivityNaked photo = Robolectric.buildActivity(PhotoActivityNaked.class, started(survey, PhotoActivityNaked.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Sending before any picture is taken is refused with a toast.
        button(photo, "Enviar foto").performClick();
        assertEquals("Tire primeiro a foto ou volte.", ShadowToast.getTextOfLatestToast());

        // Registers VisitasTest's MediaScanner as the media store provider before the capture is
        // started.
        Robolectric.buildContentProvider(VisitasTest.MediaScanner.class).create(MediaStore.AUTHORITY);
        button(photo, "Tirar foto").performClick();
        IntentForResult capture = shadowOf(photo).getNextStartedActivityForResult();
        // Other intents may be started for a result before the capture; they are skipped until the
        // capture action appears.
        while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.intent.getAction())) {
            capture = shadowOf(photo).getNextStartedActivityForResult();
        }
        File picture = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // Plays the camera by writing a 640×480 JPEG to the EXTRA_OUTPUT path, then returns
        // RESULT_OK.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        long size = picture.length();
        shadowOf(photo).receiveResult(capture.intent, Activity.RESULT_OK, null);
        File uploaded = new File(UPLOADS, "Foto-question--603-9007.jpg");
        // The upload from a fresh capture lands with a ".jpg" suffix; deleting it first makes the
        // wait see only this run's file.
        uploaded.delete();
        button(photo, "Enviar foto").performClick();

        // Done once the upload matches the picture's size and the local picture has been deleted.
        TestSupport.waitFor(() -> uploaded.length() == size && !picture.exists());
        assertTrue(photo.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void photoQuestionSendsTheStoredPhotoWithoutANewPicture() throws Exception {
        // A stored photo sent again lands under its bare name, with no extension.
        File uploaded = new File(UPLOADS, "Foto-question--603-9007");
        uploaded.delete();
        button(storedPhoto(), "Enviar foto").performClick();
        TestSupport.waitFor(uploaded::exists);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void photoSignatureAndCanvasFailingWithTheServerDownAreToldNotResent() throws Exception {
        // With the server down, each of the three screens reports its own failure message instead
        // of sending again.
        TestSupport.tearDown();
        button(storedPhoto(), "Enviar foto").performClick();
        VisitasTest.told("Não foi possível enviar a foto. Por favor, verifique a sua conexão e tente novamente.");
        // The signature and canvas screens are built directly, with the extras the survey would
        // pass: file name, and for the canvas also width and "tipo".
        SignatureActivityNaked signature = Robolectric.buildActivity(SignatureActivityNaked.class,
                new Intent(TestSupport.context(), SignatureActivityNaked.class).putExtra("nameSignature", "Assinatura-question--603-9008")).setup().get();
        stroke(signature.findViewById(R.id.signature_canvas));
        button(signature, "Enviar assinatura").performClick();
        VisitasTest.told("Não foi possível enviar a assinatura. Por favor, verifique a sua conexão e tente novamente.");
        CanvasActivity canvas = Robolectric.buildActivity(CanvasActivity.class, new Intent(TestSupport.context(), CanvasActivity.class)
                .putExtra("nameCanvas", "Canvas-question--603-9009").putExtra("width", 320).putExtra("tipo", "CR")).setup().get();
        stroke(canvas.findViewById(R.id.canvas));
        button(canvas, "Salvar desenho").performClick();
        VisitasTest.told("Não foi possível enviar o desenho. Por favor, verifique a sua conexão e tente novamente.");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void signatureAndCanvasQuestionsUploadTheirDrawings() throws Exception {
        // Both target files are deleted first, so the wait below only passes on this run's
        // uploads.
        File signed = new File(UPLOADS, "Assinatura-question--603-9008.png");
        File drawn = new File(UPLOADS, "Canvas-question--603-9009.png");
        signed.delete();
        drawn.delete();
        Survey survey = startForm(open(visit(-603, true, false)), 0);
        survey.layoutSurvey.getChildAt(16).performClick(); // Assinatura
        SignatureActivityNaked signature = Robolectric.buildActivity(SignatureActivityNaked.class, started(survey, SignatureActivityNaked.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        stroke(signature.findViewById(R.id.signature_canvas));
        button(signature, "Enviar assinatura").performClick();

        // The canvas question starts CanvasActivity with tipo "CR".
        survey.layoutSurvey.getChildAt(18).performClick(); // Marcar no desenho
        Intent canvasIntent = started(survey, CanvasActivity.class);
        assertEquals("CR", canvasIntent.getStringExtra("tipo"));
        CanvasActivity canvas = Robolectric.buildActivity(CanvasActivity.class, canvasIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        stroke(canvas.findViewById(R.id.canvas));
        button(canvas, "Salvar desenho").performClick();

        TestSupport.waitFor(() -> signed.length() > 0 && drawn.length() > 0);
        BufferedImage signedImage = ImageIO.read(signed);
        // The background at (10,10) is white, and (80,65) is dark: it is the midpoint of the first
        // stroke segment, from (40,40) to (120,90).
        assertEquals(0xFFFFFF, signedImage.getRGB(10, 10) & 0xFFFFFF);
        assertTrue((signedImage.getRGB(80, 65) & 0xFF) < 0x40); // on the stroke
        BufferedImage drawnImage = ImageIO.read(drawn);
        // The drawing is 5% narrower than the 320-pixel width: 320 − 16 = 304.
        assertEquals((int) (320 - 320 * 0.05), drawnImage.getWidth()); // the car picture at the screen's width
        assertTrue((drawnImage.getRGB(80, 65) & 0xFF) < 0x40);
    }

    // --- helpers ---

    /** The photo question's screen, opened again with the photo it stored the first time. */
    static PhotoActivityNaked storedPhoto() throws Exception {
        // Puts a 64×48 JPEG where the photo screen looks for a stored photo under this name, then
        // opens the screen with "namephoto" set to it.
        File stored = new File(Environment.getExternalStorageDirectory(), "Handover/Data/Foto-question--603-9007");
        stored.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", stored);
        PhotoActivityNaked photo = Robolectric.buildActivity(PhotoActivityNaked.class,
                new Intent(TestSupport.context(), PhotoActivityNaked.class).putExtra("namephoto", "Foto-question--603-9007")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return photo;
    }

    /** Visit id of route 501 as the server gives it, stored as RotaListActivity stores it. */
    static Visita visit(int id, boolean arrived, boolean left) {
        // A one-element array lets the anonymous callback hand the route back to this method.
        final Rota[] rota = {null};
        Corrida corrida = new Corrida();
        corrida.setId(104);
        // Builds a Retrofit client on the app's webservice endpoint, with the same date format as
        // the server's JSON, and requests route 104 for this IMEI.
        new RestAdapter.Builder().setEndpoint(TestSupport.context().getString(R.string.webservice_name))
                .setConverter(new GsonConverter(new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create())).build()
                .create(HandoverRetrofitService.class).getRota("HANDOVERTAXI", TestSupport.IMEI, corrida, new Callback<Rota>() {
                    public void success(Rota r, Response response) { rota[0] = r; }
                    public void failure(RetrofitError e) { throw new AssertionError(e); }
                });
        // The call is asynchronous, so the test waits until success fills the holder.
        TestSupport.waitFor(() -> rota[0] != null);
        for (Visita v : rota[0].getVisitas()) {
            if (v.getId() == id) {
                // Stored as synced, so the exit test can see the exit clear the flag.
                v.setSynced(true);
                // Arrival and exit are set to the fixed position or left null, giving the three
                // states the tests use.
                v.setChegada(arrived ? position() : null);
                v.setSaida(left ? position() : null);
                ORMDBHelper.getHelper(TestSupport.context()).getVisitaDao().createOrUpdate(v);
                return v;
            }
        }
        // Fails the test when the route has no visit with that id.
        throw new AssertionError("no visit " + id);
    }

    /**
     * Fixed coordinates (-23.55, -46.63) stamped with the current time; the exit test checks the
     * latitude.
     */
    static StatusTracker position() {
        Point point = new Point();
        point.setLatitude(-23.55);
        point.setLongitude(-46.63);
        StatusTracker statusTracker = new StatusTracker();
        statusTracker.setTimestamp(System.currentTimeMillis());
        statusTracker.setPoint(point);
        return statusTracker;
    }

    /** The last fix as the location service stores it. */
    static void storePosition() {
        // commit() writes synchronously, so the activity reads the fix at once.
        PreferenceManager.getDefaultSharedPreferences(TestSupport.context()).edit().putLong("previousTimestamp", System.currentTimeMillis())
                .putString("statusTracker", new Gson().toJson(position())).commit();
    }

    VisitaSurveyActivity open(Visita visita) {
        // Counting toasts first lets a new refusal or offline toast end the wait as well as a
        // loaded list.
        int toasts = ShadowToast.shownToastCount();
        controller = Robolectric.buildActivity(VisitaSurveyActivity.class,
                new Intent(TestSupport.context(), VisitaSurveyActivity.class).putExtra("visita", visita)).setup();
        VisitaSurveyActivity activity = controller.get();
        TestSupport.waitFor(() -> activity.listAdapter != null || ShadowToast.shownToastCount() > toasts);
        return activity;
    }

    static void tap(VisitaSurveyActivity activity, int position) {
        // Idling lays out the list rows, so getChildAt(position) returns a view; the position
        // doubles as the item id.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.listForm;
        list.performItemClick(list.getChildAt(position), position, position);
    }

    static Survey startForm(VisitaSurveyActivity activity, int position) {
        tap(activity, position);
        // Builds the Survey from the intent the list screen started for a result, then idles so
        // every question's widgets exist.
        Survey survey = Robolectric.buildActivity(Survey.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return survey;
    }

    /** Survey's result back in VisitaSurveyActivity, which then resumes and reloads its list. */
    void returnFrom(VisitaSurveyActivity activity, Survey survey) {
        // Delivers the survey's result code and data to the list screen; the pause and resume that
        // follow use the controller field.
        shadowOf(activity).receiveResult(new Intent(activity, Survey.class), shadowOf(survey).getResultCode(), shadowOf(survey).getResultIntent());
        controller.pause().resume();
    }

    static void answerDialog(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        // Idling lets the button's handler run before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** "Adicionar produto", then the product at a position of ListProductActivity, added in ProductActivity. */
    static void chooseProduct(Survey survey, int position) {
        // Child 11 is "Adicionar produto". Results are relayed from the inside out: the product
        // screen to the product list, then the list to the survey.
        survey.layoutSurvey.getChildAt(11).performClick();
        IntentForResult list = shadowOf(survey).getNextStartedActivityForResult();
        ListProductActivity products = Robolectric.buildActivity(ListProductActivity.class, list.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        products.listProduct.performItemClick(products.listProduct.getChildAt(position), position, position);
        IntentForResult detail = shadowOf(products).getNextStartedActivityForResult();
        ProductActivity product = Robolectric.buildActivity(ProductActivity.class, detail.intent).setup().get();
        product.addProduct.performClick();
        shadowOf(products).receiveResult(detail.intent, shadowOf(product).getResultCode(), shadowOf(product).getResultIntent());
        shadowOf(survey).receiveResult(list.intent, shadowOf(products).getResultCode(), shadowOf(products).getResultIntent());
    }

    /** The scanner (zxing's CaptureActivity) answering with IntentIntegrator's result extras. */
    static void scan(Survey survey, View button, int resultCode, String contents) {
        button.performClick();
        Intent scanner = started(survey, com.journeyapps.barcodescanner.CaptureActivity.class);
        // A cancelled scan carries no data intent, just as the scanner sends none.
        shadowOf(survey).receiveResult(scanner, resultCode, contents == null ? null : new Intent().putExtra("SCAN_RESULT", contents));
    }

    static Intent started(Activity activity, Class<?> type) {
        // Pulls intents started for a result off the activity's queue and discards the others
        // until one targets the wanted class.
        IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        while (!type.getName().equals(next.intent.getComponent().getClassName())) {
            next = shadowOf(activity).getNextStartedActivityForResult();
        }
        return next.intent;
    }

    static View button(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Returns the first view whose text matches, and throws if none does.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    static void stroke(View view) {
        // Sends one touch stroke of four points, 10 ms apart and sharing a down time: down, two
        // moves, up.
        long t = SystemClock.uptimeMillis();
        float[][] points = {{40, 40}, {120, 90}, {200, 60}, {260, 120}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < points.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], points[i][0], points[i][1], 0));
        }
    }

    static Map<Integer, String> answers(FormularioAplicado applied) {
        // A TreeMap keyed by question id makes toString list the answers in ascending id order.
        Map<Integer, String> answers = new TreeMap<>();
        for (Resposta r : applied.getRespostas().values()) {
            answers.put(r.getPergunta(), r.getTexto());
        }
        return answers;
    }

    static String post(String call, String body) throws Exception {
        // Posts straight to the local test server under this IMEI's path and returns the response
        // body as UTF-8 text.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8089/TrackerTaxi/webapi/handover/HANDOVERTAXI/"
                + TestSupport.IMEI + "/" + call).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
