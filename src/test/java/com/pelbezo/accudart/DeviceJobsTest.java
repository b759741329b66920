/*
 * Robolectric tests of the app's device features: queued sounds, the keyboard-switch menu, camera
 * barcode scanning with its permission flow, debug log files and their sharing, and state kept
 * across activity recreation. Each test starts the TerminalServer from Jobs with its scripted
 * screens and signs in through signedIn(). It then drives the activity through its menu, input
 * fields or Robolectric shadows, advancing the main looper until the expected screen or effect
 * appears. Jobs resets the AppState, RowDataStore and Settings singletons and the logging flag
 * before each test, so no state leaks from one test to the next.
 */
package com.pelbezo.accudart;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Menu;
import android.view.inputmethod.EditorInfo;

import com.pelbezo.accudart.utils.LoggingManager;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest extends Jobs {

    /**
     * B2 is expected to yield two plays of the same beep resource, and the unknown file between
     * V00 and V03 must not stop the queue, since sound_03 still plays after it.
     */
    @Test
    public void screenSoundsPlayInOrderAndCount() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each new player's shadow in creation order; the final assertion reads their
        // resource ids in that order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Every source reports a 100 ms duration and no preparation delay, so each sound can
        // finish within one 100 ms idle step below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        startServer("B2@V00@Vding@V03@1,01,0,x");      // ding.wav is none of the five
        signedIn();

        // Advances simulated time 100 ms per step for at most 50 steps (5 s), stopping once four
        // players exist; if fewer appear, the list comparison below fails.
        for (int i = 0; i < 50 && players.size() < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        List<Integer> played = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            played.add(player.getSourceResId());
        }
        assertEquals(Arrays.asList(R.raw.beep, R.raw.beep, R.raw.sound_00, R.raw.sound_03), played);
    }

    /**
     * Prompt type 3 starts with a text keyboard and shows only the switch to numeric; each menu
     * tap flips both the input type and which of the two items is visible. After Done sends the
     * entry, the next screen's password prompt leaves both items hidden.
     */
    @Test
    public void theMenuSwitchesTheKeyboard() throws Exception {
        startServer("1,01,0,Item:@1,07,3,", "1,01,0,Pin:@1,06,p,");
        AccuDartActivity activity = signedIn().get();
        Menu menu = menu(activity);

        assertEquals(InputType.TYPE_CLASS_TEXT, input(activity, 0).getInputType());
        assertTrue(menu.findItem(R.id.action_switch_keyboard_to_numeric).isVisible());
        assertFalse(menu.findItem(R.id.action_switch_keyboard_to_default).isVisible());

        tapMenu(activity, R.id.action_switch_keyboard_to_numeric);
        assertEquals(InputType.TYPE_CLASS_NUMBER, input(activity, 0).getInputType());
        assertTrue(menu.findItem(R.id.action_switch_keyboard_to_default).isVisible());
        assertFalse(menu.findItem(R.id.action_switch_keyboard_to_numeric).isVisible());

        tapMenu(activity, R.id.action_switch_keyboard_to_default);
        assertEquals(InputType.TYPE_CLASS_TEXT, input(activity, 0).getInputType());

        input(activity, 0).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The menu is checked only after the second screen, whose first row reads "Pin: ", has
        // been drawn.
        waitFor(() -> text(activity, 0).equals("Pin: "));
        assertFalse(menu.findItem(R.id.action_switch_keyboard_to_numeric).isVisible());
        assertFalse(menu.findItem(R.id.action_switch_keyboard_to_default).isVisible());
    }

    /**
     * With a camera present and a rationale required, the first tap shows an explanation dialog
     * whose positive button leads to the permission request. Granting it starts the barcode
     * library's CaptureActivity, and the scanned text fills the %s of the reply screen.
     */
    @Test
    public void aScannedBarcodeIsSentAsTyped() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        startServer("1,01,0,Scan:@1,07,4,", "1,01,0,got %s@2,01,4,");
        AccuDartActivity activity = signedIn().get();
        assertTrue(menu(activity).findItem(R.id.barcode_from_camera).isVisible());

        tapMenu(activity, R.id.barcode_from_camera);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        // Robolectric does not answer the request by itself, so the grant is recorded first and
        // then delivered by hand with the request code the activity used.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        // getNextStartedActivityForResult removes the intent from Robolectric's queue, so the
        // second tap below is read from a fresh entry.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());

        // A RESULT_OK carrying SCAN_RESULT is sent like typed input, so the server echoes the code
        // into "got %s".
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4006381333931"));
        waitFor(() -> text(activity, 0).equals("got 4006381333931"));

        tapMenu(activity, R.id.barcode_from_camera);       // granted now: the scanner starts at once
        scan = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled scan with null data is expected to produce only a toast.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertEquals("No scan data received!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The debug preference is set before sign-in so logging writes log-latest.html under the logs
     * folder of the external files directory. With one file, the dump menu shares it as
     * ACTION_SEND through the app's FileProvider URI; with two files it switches to
     * ACTION_SEND_MULTIPLE. Turning debug off and cycling the activity is expected to delete the
     * older file, empty the latest one and hide the menu item.
     */
    @Test
    public void debugLogsAreWrittenSharedAndCleared() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("debug", true).commit();
        startServer("1,01,0,x");
        ActivityController<AccuDartActivity> controller = signedIn();
        AccuDartActivity activity = controller.get();
        File logs = new File(activity.getExternalFilesDir(null), "logs");
        File latest = new File(logs, "log-latest.html");
        assertTrue(new String(Files.readAllBytes(latest.toPath()), StandardCharsets.UTF_8).contains("Application started!"));

        tapMenu(activity, R.id.action_dump_log);
        // The menu starts a chooser, and the actual share intent is wrapped in its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://com.pelbezo.accudart.fileprovider/logs/log-latest.html"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        // A second file following the log-*.html naming, so the folder now holds two logs.
        File older = new File(logs, "log-2026-12-01.html");
        Files.write(older.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        tapMenu(activity, R.id.action_dump_log);
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("debug", false).commit();
        // The restart cycle makes the activity resume with debug off; the checks below expect the
        // cleanup to have happened by then.
        controller.pause().stop().restart().resume().postResume();
        assertFalse(older.exists());
        assertEquals(0, latest.length());
        assertFalse(menu(activity).findItem(R.id.action_dump_log).isVisible());

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("debug", true).commit();
        controller.pause().stop().restart().resume().postResume();
        LoggingManager.clearLogs();                             // nothing logged since
        tapMenu(activity, R.id.action_dump_log);
        assertEquals("No logs!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Both the numeric keyboard and the typed "42" must survive controller.recreate(), which
     * replaces the activity. input() is called on controller.get() each time so that it reaches
     * the new instance.
     */
    @Test
    public void rotationKeepsTheInputField() throws Exception {
        startServer("1,01,0,Item:@1,07,3,");
        ActivityController<AccuDartActivity> controller = signedIn();
        tapMenu(controller.get(), R.id.action_switch_keyboard_to_numeric);
        input(controller.get(), 0).setText("42");

        controller.recreate();

        assertEquals(InputType.TYPE_CLASS_NUMBER, input(controller.get(), 0).getInputType());
        assertEquals("42", input(controller.get(), 0).getText().toString());
    }

    /**
     * Recreating right after Done means the reply arrives after the old activity is gone. The test
     * passes only if "Got 42" appears on the new instance that controller.get() now returns.
     */
    @Test
    public void theNextScreenShowsOnTheActivityRecreatedWhileItWasFetched() throws Exception {
        startServer("1,01,0,Item:@1,07,3,", "1,01,0,Got %s");
        ActivityController<AccuDartActivity> controller = signedIn();
        input(controller.get(), 0).setText("42");
        input(controller.get(), 0).onEditorAction(EditorInfo.IME_ACTION_DONE);

        controller.recreate();

        waitFor(() -> text(controller.get(), 0).equals("Got 42"));
    }
}
