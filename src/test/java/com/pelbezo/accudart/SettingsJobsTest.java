/*
 * Robolectric tests of SettingsActivity and its hand-off with AccuDartActivity: stored defaults
 * and summaries, a colour picker that changes the main screen's background, a list value outside
 * its choices, the sign-in/out button, and the sign-out that follows a changed service URL. Host
 * activity switching is simulated. openSettings takes the intent the main activity started, pauses
 * and stops main, and builds the settings activity from that intent; backToMain restarts and
 * resumes main afterwards. Each openSettings call therefore needs a prior start of
 * SettingsActivity, either the first start's own visit or a tap on the settings menu item.
 */
package com.pelbezo.accudart;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.pelbezo.accudart.settings.SettingsActivity;
import com.pelbezo.accudart.utils.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * tapPreference clicks the list child at the adapter position, which works only while that row is
 * laid out; the h1600dp qualifier gives the list a tall screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class SettingsJobsTest extends Jobs {

    /**
     * A one-row screen for tests that only need a successful sign-in.
     */
    private static final String SCREEN = "1,01,0,Ready";

    /** Leaves the main screen for the settings that it started, as the host would. */
    private static ActivityController<SettingsActivity> openSettings(ActivityController<AccuDartActivity> main) {
        // getNextStartedActivity consumes one queued start, and an intent for any other activity
        // fails the assertion.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        main.pause().stop();
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    private static void backToMain(ActivityController<AccuDartActivity> main) {
        main.restart().resume().postResume();
    }

    /**
     * Matches the adapter item to the Preference object by identity and clicks its row, passing
     * the position as both position and id; a key that is not in the list is silently ignored.
     */
    private static void tapPreference(SettingsActivity settings, String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
    }

    private static Button signInOutButton(SettingsActivity settings) {
        return settings.getListView().findViewById(R.id.preference_signinout_button);
    }

    /**
     * Depth-first search that returns the first view of the given type in pre-order, or null if
     * there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * getAll() must equal exactly these entries: strings, except showKeyboard and debug, with
     * serviceUrl and terminalId shown but not stored. Picking the third background colour stores
     * "2", the toolbar back arrow finishes settings, and main shows the new colour once resumed.
     */
    @Test
    public void settingsShowEverySettingAndTheMainScreenRedraws() throws Exception {
        ActivityController<AccuDartActivity> main = Robolectric.buildActivity(AccuDartActivity.class).setup();
        // Without this, the next getNextStartedActivity would return that earlier intent rather
        // than the one from the menu tap.
        shadowOf(main.get()).getNextStartedActivity();       // the first start's own visit to the settings
        tapMenu(main.get(), R.id.action_open_settings);
        SettingsActivity settings = openSettings(main).get();

        Map<String, Object> defaults = new HashMap<>();
        String[] stored = { "keyboardType", "0", "sendRepeatCount", "3", "getRepeatCount", "30", "pollInterval", "1000",
                "fontSize", "M", "smallFontSize", "16", "mediumFontSize", "20", "largeFontSize", "24", "fontColor", "1", "bgColor", "E" };
        for (int i = 0; i < stored.length; i += 2) {
            defaults.put(stored[i], stored[i + 1]);
        }
        defaults.put("showKeyboard", true);
        defaults.put("debug", false);
        assertEquals(defaults, PreferenceManager.getDefaultSharedPreferences(settings).getAll());
        assertTrue(settings.findPreference("serviceUrl") != null && settings.findPreference("terminalId") != null);
        // Summaries show the stored value: the raw string for a text setting, and the entry label
        // for a list setting, so "M" reads Medium.
        assertEquals("1000", settings.findPreference("pollInterval").getSummary());
        assertEquals("Medium", settings.findPreference("fontSize").getSummary().toString());

        tapPreference(settings, "bgColor");
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Position 2 is the third choice, and its stored value is the string "2".
        picker.getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(settings).getString("bgColor", null));

        Toolbar toolbar = find(settings.getWindow().getDecorView(), Toolbar.class);
        find(toolbar, ImageButton.class).performClick();        // the back arrow
        assertTrue(settings.isFinishing());

        backToMain(main);
        assertEquals(0xFF0000FF, ((ColorDrawable) main.get().findViewById(R.id.scroll_rows_container).getBackground()).getColor());
    }

    @Test
    public void aListSettingOutsideItsChoicesStillShows() {
        setPreference("fontSize", "");
        SettingsActivity settings = openSettings(Robolectric.buildActivity(AccuDartActivity.class).setup()).get();
        assertNull(settings.findPreference("fontSize").getSummary());
    }

    /**
     * With no service URL, the button only toasts and settings stay open. After startServer writes
     * the connection preferences, the same button finishes settings and main signs in on return.
     * Reopened, the button reads sign-out, and pressing it signs T1 out on the server.
     */
    @Test
    public void theSettingsButtonSignsInAndOut() throws Exception {
        ActivityController<AccuDartActivity> main = Robolectric.buildActivity(AccuDartActivity.class).setup();
        ActivityController<SettingsActivity> settings = openSettings(main);

        assertEquals(main.get().getString(R.string.menu_sign_in), signInOutButton(settings.get()).getText().toString());
        signInOutButton(settings.get()).performClick();
        assertEquals(main.get().getString(R.string.service_url_not_set), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.get().isFinishing());

        startServer(SCREEN);
        signInOutButton(settings.get()).performClick();
        assertTrue(settings.get().isFinishing());
        backToMain(main);
        waitFor(() -> AppState.get().sendMessageAllowed);

        tapMenu(main.get(), R.id.action_open_settings);
        settings = openSettings(main);
        assertEquals(main.get().getString(R.string.menu_sign_out), signInOutButton(settings.get()).getText().toString());
        signInOutButton(settings.get()).performClick();
        backToMain(main);
        waitForSignOutOnServer();
    }

    /**
     * The new service URL is saved and shown as the summary, then an alert about signing out
     * appears. After its negative button, the server no longer knows T1 and the button reads
     * sign-in again.
     */
    @Test
    public void changingTheConnectionSignsOut() throws Exception {
        startServer(SCREEN);
        ActivityController<AccuDartActivity> main = Robolectric.buildActivity(AccuDartActivity.class).setup();
        waitFor(() -> AppState.get().sendMessageAllowed);
        tapMenu(main.get(), R.id.action_open_settings);
        SettingsActivity settings = openSettings(main).get();

        tapPreference(settings, "serviceUrl");
        ((EditTextPreference) settings.findPreference("serviceUrl")).getEditText().setText("127.0.0.1:1");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("127.0.0.1:1", settings.findPreference("serviceUrl").getSummary());

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.app_signout_onconnection_change), shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        waitForSignOutOnServer();
        waitFor(() -> signInOutButton(settings).getText().toString().equals(settings.getString(R.string.menu_sign_in)));
    }
}
