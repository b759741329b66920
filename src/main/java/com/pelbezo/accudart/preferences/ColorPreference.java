/*
 * A list preference for picking a one-character color code, shown as a colored square swatch in
 * the preference row and as a custom dialog list where each entry is painted in its color and the
 * current one carries a check. The code is persisted as a string, and onColorChanged stores a
 * value, redraws the swatch and forwards the value to any change listener; it runs both for the
 * initial value and after a dialog pick. Codes become pixel colors through Helper.getColor, and a
 * stored value that is not exactly one character is treated as '1'. The swatch only appears once
 * the row view has been bound.
 */
package com.pelbezo.accudart.preferences;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbezo.accudart.R;
import com.pelbezo.accudart.utils.Helper;

public class ColorPreference extends ListPreference {
    /**
     * Last bound row view; setPreviewColor does nothing while it is null.
     */
    private View mView;
    private CharSequence[] mEntryValues;
    private String mValue;
    /**
     * Index of the entry picked in the dialog, seeded with the current value's index (-1 when that
     * value is not among the entry values) and read when the dialog closes.
     */
    private int mClickedDialogEntryIndex;
    /**
     * Screen density set by init in every constructor; scales the swatch size and the right
     * padding into pixels.
     */
    private float mDensity = 0;


    public ColorPreference(Context context) {
        super(context);
        init();
    }
    public ColorPreference(Context context, AttributeSet attrs) {
        super(context,attrs);
        init();
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ColorPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ColorPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context,attrs,defStyle,defStyleRes);
        init();
    }

    private void init() {
        Resources resources = getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        mDensity = metrics.density;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        mView = view;
        setPreviewColor();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray array, int index) {
        String str = array.getString(index);
        // Stores the default as soon as it is read, so code that reads the persisted string sees
        // it before any color is picked.
        persistString(str);
        return str;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // A restored value that is missing or not one character long is later shown as color '1'
        // by getCurrentColor_char.
        String value = restoreValue ? getPersistedString("") : (String) defaultValue;
        onColorChanged(value);
    }

    public void onColorChanged(String color) {
        persistString(color);
        setPreviewColor();
        // The listener is optional: without one, the call throws a NullPointerException that is
        // swallowed. Its return value is ignored, so the color is already stored whatever the
        // listener answers.
        try {
            getOnPreferenceChangeListener().onPreferenceChange(this, color);
        } catch (NullPointerException e) {
            //ignore missing listener
        }
    }

    private void setPreviewColor() {
        if (mView == null) {
            return;
        }
        // A new ImageView is made on every call; any old one is removed from the frame below.
        ImageView imageView = new ImageView(getContext());
        LinearLayout widgetFrame = (LinearLayout) mView.findViewById(android.R.id.widget_frame);
        if (widgetFrame == null) {
            return;
        }

        widgetFrame.setVisibility(View.VISIBLE);
        widgetFrame.setPadding(
                widgetFrame.getPaddingLeft(),
                widgetFrame.getPaddingTop(),
                (int) (mDensity * 8),
                widgetFrame.getPaddingBottom()
        );
        // remove already created preview (if we scroll the items of list view are recycled)
        int widgetFrameCount = widgetFrame.getChildCount();
        if (widgetFrameCount > 0) {
            widgetFrame.removeViews(0, widgetFrameCount);
        }
        widgetFrame.addView(imageView);
        // A zero minimum width lets the frame shrink to the swatch's own width.
        widgetFrame.setMinimumWidth(0);
        imageView.setImageBitmap(getPreviewBitmap());
    }


    private char getCurrentColor_char() {
        String color = this.getPersistedString("");
        if (color == null || color.length() != 1) {
            // ensure valid color
            return '1';
        }
        return  color.charAt(0);
    }

    private String getCurrentColor_string() {
        return Character.toString(getCurrentColor_char());
    }

    private int getCurrentColor() {
        return Helper.getColor(getCurrentColor_char());
    }

    /**
     * Square swatch of the current color with a border.
     */
    private Bitmap getPreviewBitmap() {
        int color = getCurrentColor();
        // The side is 31 scaled by density, so at density 2.0 the bitmap is 62 by 62 pixels.
        int d = (int) (31 * mDensity);
        Bitmap bm = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
        int w = bm.getWidth();
        int h = bm.getHeight();
        int c;

        int borderWidth = 2;        //pixels
        // Only the lower triangle (j >= i) is visited and each pixel is mirrored to (j, i).
        // Because the border test is symmetric in i and j, this colors the whole square the same
        // way a full pass would.
        for (int i = 0; i < w; i++) {
            for (int j = i; j < h; j++) {
                c = color;
                // With borderWidth 2 the left and top edges get three gray pixels (0 to 2) and the
                // right and bottom edges two (w-2 and w-1).
                if (i <= borderWidth ||
                            j <= borderWidth ||
                            i >= w-borderWidth ||
                            j >= h-borderWidth) {
                        c = borderColor;
                }
                bm.setPixel(i, j, c);
                if (i != j) {
                    bm.setPixel(j, i, c);
                }
            }
        }
        return bm;
    }

    /**
     * Gray used by getPreviewBitmap for the swatch edge.
     */
    int borderColor = Color.GRAY;
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // These fields are captured when the dialog is built; the adapter and the click handler
        // read them later.
        mEntryValues = getEntryValues();
        mValue = getCurrentColor_string();
        mClickedDialogEntryIndex = this.findIndexOfValue(mValue);
        String[] items = new String[mEntryValues.length];
        for (int i=0; i<mEntryValues.length; i++) {
            items[i] = mEntryValues[i].toString();
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getContext(), R.layout.list_color_row_preference, items) {
            class ViewHolder {
                TextView text;
                CheckBox checkbox;
            }
            ViewHolder holder;
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater=(LayoutInflater)getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A row is inflated only when there is no recycled view; recycled rows carry their
                // ViewHolder in their tag.
                if (convertView==null) {
                    convertView=inflater.inflate(R.layout.list_color_row_preference, null);
                    holder = new ViewHolder();
                    holder.text=(TextView)convertView.findViewById(R.id.list_color_row_text_view);
                    holder.checkbox=(CheckBox)convertView.findViewById(R.id.list_color_row_check);
                    convertView.setTag(holder);
                }
                else {
                    holder=(ViewHolder)convertView.getTag();
                }

                // Entry values must be non-empty, since the first character is taken as the color
                // code.
                holder.text.setBackgroundColor(Helper.getColor(mEntryValues[position].charAt(0)));
                holder.checkbox.setVisibility(position == mClickedDialogEntryIndex ? View.VISIBLE : View.GONE);
                return convertView;

            }
        };

        // One tap records the index, reports a positive result to the base preference and closes
        // the dialog, so picking an entry also confirms it.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mClickedDialogEntryIndex = which;
                ColorPreference.this.onClick(dialog, AlertDialog.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        });
        // remove button action
        builder.setPositiveButton(null, null);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Skips a cancelled dialog, an index of -1 and a dialog that never filled mEntryValues.
        if (positiveResult && mClickedDialogEntryIndex >= 0 && mEntryValues != null) {
            String val = mEntryValues[mClickedDialogEntryIndex].toString();
            onColorChanged(val);
        }
    }
}
