/*
 * Shows the preference screen and reacts when the user edits the connection settings. While the
 * screen is resumed it listens for preference changes. If the user is signed in and changes
 * serviceUrl or terminalId, an alert appears, and its button signs out: it clears
 * AppState.signedIn, shows a blocking progress dialog, and calls the server on a background task.
 * When that task ends, it dismisses the dialog and refreshes the sign-in/out preference text. The
 * sign in/out button only sets a flag in AppState and finishes, so the activity underneath does
 * the actual work.
 */
package com.pelbezo.accudart.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelbezo.accudart.R;
import com.pelbezo.accudart.preferences.SignInOutPreference;
import com.pelbezo.accudart.utils.AppState;
import com.pelbezo.accudart.utils.Helper;
import com.pelbezo.accudart.utils.ServerCommunicator;

public class SettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);
        // Only signInOut sets this flag back to true, so any other way of leaving the screen
        // reports a plain return.
        AppState.get().signinoutFromPreference = false; // assume user didn't initiate signin/out from settings

        mProgressDialog = new ProgressDialog(this);
        // The dialog can't be dismissed by the user, so it stays up until dismissLoader is called
        // from the sign-off task's onPostExecute.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the listener active only while the
        // screen is in front.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    //
    // signs out if connection details changed
    //
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes to any other key never trigger a sign-out. The alert runs the sign-out only from
        // its button, so closing the dialog with Back leaves the user signed in even though the
        // settings changed.
        if (AppState.get().signedIn && (key.equals("serviceUrl") || (key.equals("terminalId")))) {
            showAlert(R.string.app_signout_onconnection_change, new CallbackAction() {
                @Override
                public void callback() {
                    signOut();
                }
            });
        }
    }

    public void signInOut(View view) {

        // A signed-in user can always sign out from here. A signed-out user needs both connection
        // values set, otherwise checkConnectionSettingsDefined shows a toast naming the missing
        // one and the screen stays open.
        if (AppState.get().signedIn || Helper.checkConnectionSettingsDefined(true)) {
            AppState.get().signinoutFromPreference = true; // tell main activity to signin/out instead of going back
            finish();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar;
        // On API 14 and above, the toolbar is inserted at index 0 of the list's third ancestor,
        // which must be a LinearLayout. On older versions, the content is re-added with a top
        // padding of the theme's actionBarSize and the toolbar is added after it so it draws on
        // top. The padding falls back to the toolbar's height, which is 0 for a view that has not
        // been laid out yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
            toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
            root.addView(toolbar, 0);
        } else {
            ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
            View content = root.getChildAt(0);
            root.removeAllViews();
            toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
            TypedValue tv = new TypedValue();
            int actionBarSize = toolbar.getHeight();
            if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true))
                actionBarSize = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            content.setPadding(0, actionBarSize, 0, 0);
            root.addView(content);
            root.addView(toolbar);
        }

        // The toolbar's navigation icon closes the screen the same way Back does.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private interface CallbackAction {
        void callback();
    }

    private void showAlert(int msgId, final CallbackAction onOk){

        String msg = getString(msgId);
        // The OK label sits on the negative button. With a null onOk the button only closes the
        // dialog.
        new AlertDialog.Builder(this).setMessage(msg).setNegativeButton(android.R.string.ok,
                onOk != null ? new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            onOk.callback();
                        }
                    } : null
                )
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    private void showLoader(int msgId) {
        String msg = getString(msgId);
        mProgressDialog.setMessage(msg);
        mProgressDialog.show();
    }

    private void dismissLoader() {
        mProgressDialog.dismiss();
    }


    /**
     * doInBackground runs the server call off the main thread. onPostExecute runs on the main
     * thread, where the dialog and the preference can be touched.
     */
    private class SignOutNetworkCallTsk extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... v) {
            ServerCommunicator.signOff(); // sign off from the server

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            SettingsActivity.this.dismissLoader();
            // The key must match the settings XML, and that preference must be a
            // SignInOutPreference for the cast to succeed.
            SignInOutPreference preference = (SignInOutPreference) findPreference("signinout");
            preference.updateText();
        }
    }

    private void signOut() {
        // Returning early when already signed out keeps a second confirmation from starting
        // another sign-off.
        if (!AppState.get().signedIn) return;

        // The flag is cleared before the network call starts, so the rest of the app counts the
        // user as signed out while the call is still running.
        AppState.get().signedIn = false;
        showLoader(R.string.loader_sign_out); // sign out with server

        SignOutNetworkCallTsk task = new SignOutNetworkCallTsk();
        task.execute();
    }
}
