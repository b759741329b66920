/*
 * An EditTextPreference that shows its current text as its summary. The summary is set from the
 * stored text each time the view is created and is replaced with the new value whenever the user
 * confirms an edit. All four constructors go through init, so the listener is installed however
 * the preference is created.
 */
package com.pelbezo.accudart.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class EditTextPreferenceWithSummary extends EditTextPreference {
    public EditTextPreferenceWithSummary(Context context) {
        super(context);
        init();
    }

    public EditTextPreferenceWithSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditTextPreferenceWithSummary(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The superclass constructor with a style resource exists only from Lollipop on, so this
     * overload may only be used there.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EditTextPreferenceWithSummary(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    private void init() {
        // A Preference holds a single change listener, so setting another one later would stop
        // these summary updates. Returning true lets the new value be saved.
        setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(newValue.toString());
                return true;
            }
        });
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // getText returns the persisted text, so the summary is correct on first display, before
        // any edit.
        setSummary(getText());
        return super.onCreateView(parent);
    }
}
