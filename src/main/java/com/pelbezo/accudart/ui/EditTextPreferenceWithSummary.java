package com.pelbezo.accudart.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Text preference that shows its current value as its summary and updates it on each change.
 */
public class EditTextPreferenceWithSummary extends EditTextPreference {
    public EditTextPreferenceWithSummary(Context cxt) {
        super(cxt);
        init();
    }

    public EditTextPreferenceWithSummary(Context cxt, AttributeSet ats) {
        super(cxt, ats);
        init();
    }

    public EditTextPreferenceWithSummary(Context cxt, AttributeSet ats, int defStyle) {
        super(cxt, ats, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EditTextPreferenceWithSummary(Context cxt, AttributeSet ats, int defStyle, int defStyleRes) {
        super(cxt, ats, defStyle, defStyleRes);
        init();
    }

    private void init() {
        setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning true lets the new value be saved.
                preference.setSummary(newValue.toString());
                return true;
            }
        });
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // Sets the summary from the stored text before the view is built, so it is right on first
        // display.
        setSummary(getText());
        return super.onCreateView(parent);
    }
}
