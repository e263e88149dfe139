/*
 * Robolectric tests that drive the start activity, the token and profile screens, the rides menu,
 * the activity-recognition services and the account authenticator against the example data
 * TestSupport prepares before each test and takes down after it. Each test checks which screen
 * opens next, which toast shows and how many drivers remain in the local ORMLite table. Background
 * answers arrive later, so the helpers poll: nextScreen repeats startedScreen until it finds a
 * screen intent, and openProfile waits until a driver is stored and the email field is filled. The
 * IMEI is set on the shadow TelephonyManager before the start activity is built, so the start sees
 * it.
 */
package br.com.lanrenor.handover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import br.com.lanrenor.handover.Authenticator.InvistaAuthenticatorService;
import br.com.lanrenor.handover.bean.Pessoa;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start and the account: the start's routes, the refused token, the profile update,
 * the logout from the menu and by the server, and the account authenticator Android binds.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndAccountTest {

    /** A device the example data does not know. */
    private static final String UNKNOWN_IMEI = "352099001761481";

    /**
     * DAO for the stored drivers, taken fresh for each test; most tests count its rows to see
     * whether a driver was kept or forgotten.
     */
    private RuntimeExceptionDao<Pessoa, Integer> pessoaDao;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        // Taken after TestSupport.setUp, so the helper comes from the context that setUp prepares.
        pessoaDao = ORMDBHelper.getHelper(TestSupport.context()).getPessoaDao();
    }

    @After
    public void tearDown() {
        // Also used mid-test (theProfileIsNotSentWhenTheDriverCouldNotBeLoaded) to take the server
        // off-line.
        TestSupport.tearDown();
    }

    @Test
    public void anUnknownDeviceIsShownItsImei() {
        // Must be set before the activity is built, because the start's route depends on this
        // device id.
        setImei(UNKNOWN_IMEI);
        HANDOVER start = Robolectric.buildActivity(HANDOVER.class).setup().get();
        Intent about = nextScreen(start);
        assertEquals(ActivityAbout.class.getName(), about.getComponent().getClassName());
        assertTrue(start.isFinishing());
        // The unknown device is sent to the about screen and no driver row is written.
        assertEquals(0, pessoaDao.countOf());
        ActivityAbout screen = Robolectric.buildActivity(ActivityAbout.class, about).setup().get();
        // The about screen shows the device id after the fixed prefix "Seu IMEI: ".
        assertEquals("Seu IMEI: " + UNKNOWN_IMEI, ((TextView) screen.findViewById(R.id.textView5)).getText().toString());
    }

    @Test
    public void theServerRefusesTheTokenAndTheCheckStays() {
        // The default device id is known to the example data, so one driver is stored and the
        // token screen opens.
        HANDOVER start = Robolectric.buildActivity(HANDOVER.class).setup().get();
        Intent tokenIntent = nextScreen(start);
        assertEquals(1, pessoaDao.countOf());
        ActivityToken token = Robolectric.buildActivity(ActivityToken.class, tokenIntent).setup().get();
        ((EditText) token.findViewById(R.id.user)).setText("carlos");
        ((EditText) token.findViewById(R.id.code)).setText("A1B2C3");
        token.findViewById(R.id.validate).performClick();
        // The refusal comes back asynchronously, so the test polls until the toast text matches
        // instead of reading it once.
        TestSupport.waitFor(() -> "Cadastre sua token no site da Acme e clique novamente em ATIVAR TOKEN.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(token.isFinishing());
        // A refused token writes no token row, and the token screen stays open for another try.
        assertEquals(0, ORMDBHelper.getHelper(TestSupport.context()).getHTokenDao().countOf());

        // Leaving the token screen closes the app instead of opening the rides; so does a new start.
        shadowOf(start).receiveResult(tokenIntent, Activity.RESULT_CANCELED, null);
        assertTrue(start.isFinishing());
        // A canceled result makes the start finish without opening any further screen.
        assertNull(startedScreen(start));
        HANDOVER again = Robolectric.buildActivity(HANDOVER.class).setup().get();
        // The driver is still stored but no token was saved, so a new start routes to the token
        // screen again.
        assertEquals(ActivityToken.class.getName(), nextScreen(again).getComponent().getClassName());
    }

    @Test
    public void aDeviceWithoutAnImeiIsToldAtTheStart() {
        setImei(null);
        HANDOVER start = Robolectric.buildActivity(HANDOVER.class).setup().get();
        // Without a device id the start finishes, and the toast is read only after it has done so.
        TestSupport.waitFor(start::isFinishing);
        assertEquals("IMEI não cadastrado ou Servidor off-line", ShadowToast.getTextOfLatestToast());
        assertEquals(0, pessoaDao.countOf());
    }

    @Test
    public void theProfileUpdateChecksThePasswordsAndTheServerKeepsIt() {
        // A stored driver lets the rides screen and the profile load their data.
        storeDriver();
        ActivityCorridas corridas = Robolectric.buildActivity(ActivityCorridas.class).setup().get();
        shadowOf(corridas).clickMenuItem(R.id.up_cad);
        CadastroActivity cadastro = openProfile(nextScreen(corridas));
        assertEquals("carlos@example.com", text(cadastro, R.id.email));

        // An old password that differs from the stored "1234" is rejected before the new passwords
        // are compared.
        confirm(cadastro, "carlos@example.com", "0000", "", "");
        assertEquals("Senha antiga errada.", ShadowToast.getTextOfLatestToast());
        // With the right old password, "4321" and "4322" fail the match check, and the screen
        // stays open.
        confirm(cadastro, "carlos@example.com", "1234", "4321", "4322");
        assertEquals("As senhas não coincidem.", ShadowToast.getTextOfLatestToast());
        assertFalse(cadastro.isFinishing());

        // Correct old password and matching new ones: the update is sent and the screen closes
        // after the success toast.
        confirm(cadastro, "carlos@new.example", "1234", "4321", "4321");
        TestSupport.waitFor(cadastro::isFinishing);
        assertEquals("Atualizado com sucesso.", ShadowToast.getTextOfLatestToast());
        // The server keeps the new email and password: a fresh copy of the driver has them.
        ORMDBHelper.getHelper(TestSupport.context()).truncatePessoa();
        // Emptying the local table first forces the profile to load the driver from the server
        // again.
        CadastroActivity again = openProfile(new Intent(TestSupport.context(), CadastroActivity.class));
        assertEquals("carlos@new.example", text(again, R.id.email));
        assertEquals("4321", pessoaDao.queryForAll().get(0).getMobpassword());
    }

    @Test
    public void theProfileIsNotSentWhenTheDriverCouldNotBeLoaded() {
        storeDriver();
        // With the server off-line the profile cannot load the driver, so confirming must not
        // close the screen.
        TestSupport.tearDown(); // the server goes off-line
        CadastroActivity cadastro = Robolectric.buildActivity(CadastroActivity.class).setup().get();
        TestSupport.waitFor(() -> "IMEI não cadastrado ou Servidor off-line".equals(ShadowToast.getTextOfLatestToast()));
        confirm(cadastro, "carlos@new.example", "", "", "");
        assertFalse(cadastro.isFinishing());
    }

    @Test
    public void theLogoutMenuForgetsTheDriver() {
        storeDriver();
        ActivityCorridas corridas = Robolectric.buildActivity(ActivityCorridas.class).setup().get();
        // Logout both finishes the rides screen and deletes the stored driver.
        shadowOf(corridas).clickMenuItem(R.id.logout);
        assertTrue(corridas.isFinishing());
        assertEquals(0, pessoaDao.countOf());
    }

    @Test
    public void theServerLogsOutADeviceItNoLongerKnows() {
        storeDriver();
        // Clears the queued activities from storeDriver, so the later getNextStartedActivity
        // returns only the relaunch.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The driver was stored under the known id; changing it now makes the server treat the
        // device as unknown.
        setImei(UNKNOWN_IMEI);
        // An activity recognition result comes to ServiceActivityNews, which checks the driver.
        Robolectric.buildService(ActivityService.class).create().startCommand(0, 1);
        ActivityRecognitionClient.deliver(TestSupport.context(), new ActivityRecognitionResult(
                new DetectedActivity(DetectedActivity.STILL, 100), System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        Intent result = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Other services may have been started too; they are skipped in order until the
        // ServiceActivityNews intent comes up.
        while (!result.getComponent().getClassName().equals(ServiceActivityNews.class.getName())) {
            result = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // The intent is handled directly on the test thread with the same intent the app started.
        Robolectric.buildService(ServiceActivityNews.class, result).create().get().onHandleIntent(result);

        TestSupport.waitFor(() -> pessoaDao.countOf() == 0);
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HANDOVER.class.getName(), back.getComponent().getClassName());
        // The relaunch starts from a service context, where Android requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void theBoundAuthenticatorAnswersASignInThatFailsWithAnError() throws Exception {
        Account account = new Account("carlos", "br.com.lanrenor.handover");
        // The account is added with password "1234" before the authenticator is bound.
        AccountManager.get(TestSupport.context()).addAccountExplicitly(account, "1234", null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        IBinder binder = Robolectric.buildService(InvistaAuthenticatorService.class).create().get()
                .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        // A one-element array lets the anonymous response store what it receives.
        Bundle[] answer = new Bundle[1];
        // The answer is read right after this call, so the test expects onResult to have run
        // before getAuthToken returns.
        IAccountAuthenticator.Stub.asInterface(binder).getAuthToken(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                answer[0] = value;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        }, account, "full", new Bundle());
        // A failed sign-in comes back through onResult as a bundle carrying an error code, and no
        // token is set.
        assertEquals(AccountManager.ERROR_CODE_BAD_AUTHENTICATION, answer[0].getInt(AccountManager.KEY_ERROR_CODE));
        assertNull(answer[0].getString(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void theAuthenticatorServiceStartsWithNoAccountAndAgainWithoutAnIntent() {
        InvistaAuthenticatorService service = Robolectric.buildService(InvistaAuthenticatorService.class).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(TestSupport.context(), InvistaAuthenticatorService.class), 0, 1));
        // A null intent is how Android restarts a sticky service, and START_STICKY is expected
        // again.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2)); // restarted by the system
    }

    /** The start stores the driver the server gives for this device. */
    private void storeDriver() {
        Robolectric.buildActivity(HANDOVER.class).setup();
        // The start stores the driver asynchronously, so this waits for exactly one row.
        TestSupport.waitFor(() -> pessoaDao.countOf() == 1);
    }

    private static void setImei(String imei) {
        TelephonyManager telephonyManager = (TelephonyManager) TestSupport.context().getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow returns this id, or null, as the device id.
        shadowOf(telephonyManager).setDeviceId(imei);
    }

    /** The next of the app's screens the activity opened (Android's permission request skipped), or null. */
    private static Intent startedScreen(Activity activity) {
        // Each call consumes one queued intent, so the intents that are passed over are gone for
        // later calls.
        for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null; next = shadowOf(activity).getNextStartedActivity()) {
            // The permission request intent has no component and is skipped.
            if (next.getComponent() != null) {
                return next;
            }
        }
        return null;
    }

    private static Intent nextScreen(Activity activity) {
        Intent[] next = new Intent[1];
        // The lambda stores the found intent as it tests for it, so polling stops at the first
        // screen and returns it.
        TestSupport.waitFor(() -> (next[0] = startedScreen(activity)) != null);
        return next[0];
    }

    private CadastroActivity openProfile(Intent intent) {
        CadastroActivity cadastro = Robolectric.buildActivity(CadastroActivity.class, intent).setup().get();
        // Both checks are needed: the row can be stored before the email field is filled.
        TestSupport.waitFor(() -> pessoaDao.countOf() == 1 && !text(cadastro, R.id.email).isEmpty());
        return cadastro;
    }

    private static void confirm(CadastroActivity cadastro, String email, String oldPassword, String newPassword, String confirmation) {
        ((EditText) cadastro.findViewById(R.id.email)).setText(email);
        ((EditText) cadastro.findViewById(R.id.senhaAntiga)).setText(oldPassword);
        ((EditText) cadastro.findViewById(R.id.novaSenha)).setText(newPassword);
        ((EditText) cadastro.findViewById(R.id.confirmacao)).setText(confirmation);
        // All four fields are set before the click, so each call replaces every value from the
        // previous try.
        cadastro.findViewById(R.id.confirmar).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
