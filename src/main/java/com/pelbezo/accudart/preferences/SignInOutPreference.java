/*
 * A preference row holding a button whose label reads sign out or sign in according to AppState's
 * signedIn flag. The bound row view is kept so that updateText can be called again after the
 * sign-in state changes to relabel the button. Before the row is bound, updateText does nothing.
 */
package com.pelbezo.accudart.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.pelbezo.accudart.R;
import com.pelbezo.accudart.utils.AppState;

public class SignInOutPreference extends Preference {

    private View mView;

    public SignInOutPreference(Context context, AttributeSet attributeSet) {
        super(context,attributeSet);
    }

    public SignInOutPreference(Context context) {
        super(context);
    }

    public SignInOutPreference(Context context, AttributeSet attributeSet, int defStyle) {
        super(context,attributeSet,defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SignInOutPreference(Context context, AttributeSet attributeSet, int defStyle, int defStyleRes) {
        super(context,attributeSet,defStyle,defStyleRes);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        mView = view;
        updateText();
    }

    public void updateText() {
        if (mView == null) {
            return;
        }
        // The bound layout must contain this button, otherwise the lookup yields null and setText
        // throws.
        Button button = (Button) mView.findViewById(R.id.preference_signinout_button);
        AppState as = AppState.get();
        int msg;
        if (as.signedIn) {
            msg = R.string.menu_sign_out;
        } else {
            msg = R.string.menu_sign_in;
        }
        button.setText(msg);
    }

}
