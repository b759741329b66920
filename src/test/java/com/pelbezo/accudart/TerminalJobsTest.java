/*
 * Robolectric tests of the terminal session against the TerminalServer from Jobs. They cover
 * signing in, drawing a screen's rows, colours, sizes, inputs and icons, sending typed input, row
 * taps and icon taps, signing out, and the alerts for refused, unreachable, empty, unparseable and
 * failed exchanges. Each test scripts the server's screens in order; a reply screen containing %s
 * shows the value the app sent, which is how each send is checked. waitFor and the dialog helper
 * advance the main looper until the expected text or alert appears.
 */
package com.pelbezo.accudart;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.pelbezo.accudart.entries.RowDataStore;
import com.pelbezo.accudart.utils.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TerminalJobsTest extends Jobs {

    /**
     * As RowDataStoreTest shows, ~M marks the following row clickable, while ~~ and ~ set the
     * bottom and above toolbar icons, here two and one; row 4 is a numeric input prompt.
     */
    private static final String MENU = "1,01,0,\\EB MAIN@~M@2,01,0,12 - Receive@~M@3,01,0,Ship@4,01,1,Choice:@~~9#13@~11";

    private void waitForText(AccuDartActivity activity, int i, String expected) throws Exception {
        waitFor(() -> text(activity, i).equals(expected));
    }

    @Test
    public void signInOnFirstStartShowsTheFirstScreen() throws Exception {
        // The CL1M3 prefix changes row sizes, so rows 0 and 1 end up at 24 and 20, the large and
        // medium sizes that the settings default to.
        startServer("CL1M3@" + MENU);
        AccuDartActivity activity = signedIn().get();

        assertEquals(" MAIN", text(activity, 0));
        // The \EB prefix of MENU's first row gives white text on a red background and is stripped
        // from the shown text.
        assertEquals(0xFFFFFFFF, ((TextView) row(activity, 0).findViewById(R.id.row_list_item_text)).getCurrentTextColor());
        assertEquals(0xFFFF0000, ((ColorDrawable) row(activity, 0).getBackground()).getColor());
        assertEquals(24f, ((TextView) row(activity, 0).findViewById(R.id.row_list_item_text)).getTextSize(), 0.1f);
        assertEquals(20f, ((TextView) row(activity, 1).findViewById(R.id.row_list_item_text)).getTextSize(), 0.1f);
        assertEquals(View.VISIBLE, input(activity, 3).getVisibility());
        assertEquals(InputType.TYPE_CLASS_NUMBER, input(activity, 3).getInputType());
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.toolbar_bottom)).getChildCount());
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.toolbar_above)).getChildCount());
        assertTrue(menu(activity).findItem(R.id.action_sign_off).isVisible());
    }

    /**
     * The app starts with no server settings, so it stays signed out until the menu tap made after
     * startServer has written them.
     */
    @Test
    public void signInFromTheMenu() throws Exception {
        AccuDartActivity activity = Robolectric.buildActivity(AccuDartActivity.class).setup().get();
        startServer(MENU);

        tapMenu(activity, R.id.action_sign_in);
        waitFor(() -> AppState.get().sendMessageAllowed);

        assertEquals("12 - Receive", text(activity, 1));
    }

    /**
     * Typed "ab1" is upper-cased both in the row's echo and in what the server receives. A
     * password prompt echoes a single "*" while the server still gets "secret". The echo is in
     * RowDataStore right after Done, before the reply screen replaces it.
     */
    @Test
    public void enterSendsTheTypedInputEchoedAndShifted() throws Exception {
        startServer("1,01,0,Item:@1,07,3,", "1,01,0,got %s@2,01,0,Pin:@2,06,p,", "1,01,0,got %s");
        AccuDartActivity activity = signedIn().get();

        EditText field = input(activity, 0);
        field.setText("ab1");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);

        assertEquals("Item: AB1", RowDataStore.get().rows.get(0).text);
        waitForText(activity, 0, "got AB1");

        // The second screen put its Pin prompt on row 2, so its input is child 1.
        field = input(activity, 1);
        field.setText("secret");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);

        assertEquals("Pin: *", RowDataStore.get().rows.get(1).text);
        waitForText(activity, 0, "got secret");
    }

    @Test
    public void tappingAMenuRowSendsItsTextBeforeTheDash() throws Exception {
        startServer(MENU, "1,01,0,got %s");
        AccuDartActivity activity = signedIn().get();

        row(activity, 0).performClick();        // not clickable: nothing is sent
        row(activity, 1).performClick();

        // Row 1 reads "12 - Receive", and only the part before the dash, 12, is sent.
        waitForText(activity, 0, "got 12");
    }

    @Test
    public void tappingAnIconSendsItsMessage() throws Exception {
        // Bottom toolbar child 1 sends C, and the single inline icon that ~L16 places on the next
        // row sends I. On a yes/no prompt's two implicit icons, the second sends 0.
        startServer(MENU, "~L16@1,01,0,got %s", "1,01,0,got %s@2,01,5,", "1,01,0,got %s");
        AccuDartActivity activity = signedIn().get();

        ((ViewGroup) activity.findViewById(R.id.toolbar_bottom)).getChildAt(1).performClick();
        waitForText(activity, 0, "got C");

        ((ViewGroup) row(activity, 0).findViewById(R.id.row_list_item_images)).getChildAt(0).performClick();
        waitForText(activity, 0, "got I");

        // Prompt type 5 on row 2 adds two icons to that row.
        ViewGroup yesNo = row(activity, 1).findViewById(R.id.row_list_item_images);
        assertEquals(2, yesNo.getChildCount());
        yesNo.getChildAt(1).performClick();
        waitForText(activity, 0, "got 0");
    }

    /**
     * After sign-off the server rejects T1 (SendMessage answers false), both toolbars are gone and
     * the sign-off item is hidden.
     */
    @Test
    public void signOutFromTheMenu() throws Exception {
        startServer(MENU);
        AccuDartActivity activity = signedIn().get();

        tapMenu(activity, R.id.action_sign_off);
        waitFor(() -> text(activity, 0).equals(activity.getString(R.string.app_state_signed_out)));

        assertEquals("false", server.call("SendMessage", "T1", "x"));
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_bottom).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_above).getVisibility());
        assertFalse(menu(activity).findItem(R.id.action_sign_off).isVisible());
    }

    /**
     * Polls until the newest alert carries this message, then returns it; an older alert with
     * other text keeps the wait going.
     */
    private static AlertDialog dialog(String message) throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void refusedSignInShowsAnAlert() throws Exception {
        startServer(MENU);
        // The server knows only T1, so T9 is refused.
        setPreference("terminalId", "T9");
        AccuDartActivity activity = Robolectric.buildActivity(AccuDartActivity.class).setup().get();

        dialog(activity.getString(R.string.error_sign_in_false));
        assertFalse(AppState.get().signedIn);
    }

    @Test
    public void unreachableServerAsksToTryAgain() throws Exception {
        startServer(MENU);
        // Stopped before the app starts, so sign-in cannot connect.
        server.stop();
        AccuDartActivity activity = Robolectric.buildActivity(AccuDartActivity.class).setup().get();

        dialog(activity.getString(R.string.error_sign_in_failed_question));
        assertFalse(AppState.get().signedIn);
    }

    @Test
    public void emptyScreenAsksAndNoSignsOut() throws Exception {
        // An empty screen makes the app ask whether to try again, and No leads to sign-out.
        startServer("");
        AccuDartActivity activity = Robolectric.buildActivity(AccuDartActivity.class).setup().get();

        dialog(activity.getString(R.string.question_get_message_try_no_data)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // no screen came, so the signed-out text may still stand from the start: wait for the server
        waitForSignOutOnServer();
        assertFalse(AppState.get().signedIn);
    }

    @Test
    public void unparseableScreenAlertsThenSignsOut() throws Exception {
        // Z matches no command, like X among RowDataStoreTest's bad messages.
        startServer("Z");
        AccuDartActivity activity = Robolectric.buildActivity(AccuDartActivity.class).setup().get();

        dialog(activity.getString(R.string.error_parse_message)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        waitForSignOutOnServer();
        assertFalse(AppState.get().signedIn);
    }

    @Test
    public void failedSendAsksToTryAgain() throws Exception {
        startServer(MENU);
        AccuDartActivity activity = signedIn().get();
        // Stopping after sign-in makes the next send fail; row 2, Ship, follows a ~M and so is
        // clickable.
        server.stop();

        row(activity, 2).performClick();

        dialog(activity.getString(R.string.question_send_message_try_error));
    }
}
