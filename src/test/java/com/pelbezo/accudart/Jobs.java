package com.pelbezo.accudart;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelbezo.accudart.entries.RowDataStore;
import com.pelbezo.accudart.settings.Settings;
import com.pelbezo.accudart.utils.AppState;
import com.pelbezo.accudart.utils.LoggingManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import stubs.TerminalServer;
import timber.log.Timber;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: resets the app's statics between tests and runs the stand-in terminal server on a
 * loopback port, known terminal "T1".
 */
public abstract class Jobs {

    /**
     * Set only by startServer; tests that never call it leave it null, hence the check in
     * stopServer.
     */
    protected TerminalServer server;

    @Before
    public void resetStatics() throws Exception {
        // These singletons keep their state in static sInstance fields across tests in one JVM;
        // clearing them lets each test start like a fresh app.
        for (Class<?> c : new Class<?>[] { AppState.class, RowDataStore.class, Settings.class }) {
            setStatic(c, "sInstance", null);
        }
        // Timber's trees are uprooted, and the flag is cleared so that LoggingManager plants
        // again.
        setStatic(LoggingManager.class, "mIsPlanted", false);
        Timber.uprootAll();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the stand-in with these screens and points the settings at it. */
    protected void startServer(String... screens) throws Exception {
        // T1 is the only terminal it accepts, so any other terminal id is refused at sign-in.
        server = new TerminalServer(0, Arrays.asList(screens), Collections.singletonList("T1"));
        setPreference("serviceUrl", "127.0.0.1:" + server.getPort());
        setPreference("terminalId", "T1");
        // Against the defaults of 1000 and 30, these values keep the app's waits short enough for
        // the 10 s limit of waitFor.
        setPreference("pollInterval", "10");
        setPreference("getRepeatCount", "3");
    }

    protected static void setPreference(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString(key, value).commit();
    }

    /** Runs the main looper until the condition holds, so that AsyncTasks can finish. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Measured in real time because the app's AsyncTasks run on other threads; the main looper
        // is idled and 5 ms slept between checks until 10 s pass.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(5);
        }
        fail("timed out");
    }

    /** Waits until the stand-in no longer knows terminal T1: its SendMessage answers "false". */
    protected void waitForSignOutOnServer() throws Exception {
        // The "x" message only probes whether the server still knows T1.
        waitFor(() -> "false".equals(server.call("SendMessage", "T1", "x")));
    }

    /** Starts the app with the settings pointing at the stand-in and waits for its first screen. */
    protected static ActivityController<AccuDartActivity> signedIn() throws Exception {
        ActivityController<AccuDartActivity> controller = Robolectric.buildActivity(AccuDartActivity.class).setup();
        // sendMessageAllowed turns true only after sign-in has brought the first screen.
        waitFor(() -> AppState.get().sendMessageAllowed);
        return controller;
    }

    protected static View row(AccuDartActivity activity, int i) {
        return ((ViewGroup) activity.findViewById(R.id.rows_container)).getChildAt(i);
    }

    protected static String text(AccuDartActivity activity, int i) {
        return ((TextView) row(activity, i).findViewById(R.id.row_list_item_text)).getText().toString();
    }

    protected static EditText input(AccuDartActivity activity, int i) {
        return row(activity, i).findViewById(R.id.row_list_item_input);
    }

    /** The options menu that the activity made (AppCompat's, which Robolectric's shadow does not see). */
    protected static Menu menu(AccuDartActivity activity) throws Exception {
        // Read by reflection because the app keeps the menu it built in this private field.
        Field f = AccuDartActivity.class.getDeclaredField("mMenu");
        f.setAccessible(true);
        return (Menu) f.get(activity);
    }

    /** Taps the menu item as a user would. */
    protected static void tapMenu(AccuDartActivity activity, int id) throws Exception {
        // Goes through the menu itself, so the activity's own item handling runs.
        menu(activity).performIdentifierAction(id, 0);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
