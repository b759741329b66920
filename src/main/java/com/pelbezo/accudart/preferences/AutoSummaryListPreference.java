/*
 * A list preference whose summary shows the label of the chosen entry instead of a fixed text.
 * getSummary looks up the current value among the entry values and returns the entry at that
 * index, falling back to the base summary when the value is not found. After a confirmed dialog
 * choice, onDialogClosed feeds that computed label back through setSummary so the row follows the
 * new value.
 */
package com.pelbezo.accudart.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class AutoSummaryListPreference extends ListPreference {

    public AutoSummaryListPreference(Context context, AttributeSet attributeSet) {
        super(context,attributeSet);
    }

    public AutoSummaryListPreference(Context context) {
        super(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AutoSummaryListPreference(Context context, AttributeSet attributeSet, int defStyle) {
        super(context,attributeSet,defStyle);
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AutoSummaryListPreference(Context context, AttributeSet attributeSet, int defStyle, int defStyleRes) {
        super(context,attributeSet,defStyle,defStyleRes);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // Pushes the label of the newly stored value into the row's summary; a cancelled
            // dialog leaves the summary as it was.
            setSummary(getSummary());
        }
    }

    /**
     * The entry of the current value; a value that is none of the entry values keeps the plain
     * summary.
     */
    @Override
    public CharSequence getSummary() {
        int valueIndex = findIndexOfValue(getValue());
        CharSequence[] entries = getEntries();
        if (valueIndex < 0) {
            return super.getSummary();
        }
        return entries[valueIndex];
    }

}
