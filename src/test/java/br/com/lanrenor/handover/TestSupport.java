package br.com.lanrenor.handover;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.database.FirebaseDatabase;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import server.HandoverServer;

/**
 * What every test of a job needs: the replacement server with its example data, this device's
 * IMEI, and none of the app's singletons (database helper, notices, logout check, buffers, trusted
 * time) or Firebase nodes left over from an earlier test.
 */
public final class TestSupport {

    /** The IMEI of the example data's main driver (id 1). */
    public static final String IMEI = "356938035643809";

    private static HandoverServer server;

    private TestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void setUp() throws Exception {
        ORMDBHelper helper = (ORMDBHelper) clear(ORMDBHelper.class, "instance");
        if (helper != null) {
            helper.close();
        }
        clear(Notificacoes.class, "only");
        clear(ChecagemLogoutAutomatico.class, "only");
        clear(BufferStatusTracker.class, "instance");
        clear(DBHelper.class, "instance");
        clear(br.com.lanrenor.handover.util.NtpTrustedTime.class, "instance");
        FirebaseDatabase.reset();
        server = HandoverServer.start(Paths.get("stubs/server/data.json"), Paths.get("target/test-uploads"));
        TelephonyManager telephonyManager = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephonyManager).setDeviceId(IMEI);
    }

    public static void tearDown() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Runs the main looper until the condition holds (the server's answers arrive on other threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static Object clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, null);
        return old;
    }
}
