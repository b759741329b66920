/*
 * Static lookups that turn compact setting codes into display values, plus a check that the
 * connection settings are filled in. Color and font-size codes arrive from Settings as single
 * characters and map to color resources or to the size preferences. Icon indices from 1 to 19 map
 * in parallel to a message string and a drawable. Each lookup returns -1 or an empty string for an
 * unknown code instead of throwing. Settings and AppState must be initialised first.
 */
package com.pelbezo.accudart.utils;

import android.content.res.Resources;
import android.widget.Toast;

import com.pelbezo.accudart.R;
import com.pelbezo.accudart.settings.Settings;

public class Helper {

    /**
     * Only '0' to '9' and uppercase 'A' to 'F' are accepted; a lowercase 'e' returns -1. For
     * example, the default bgColor 'E' resolves R.color.white to its packed ARGB value.
     */
    public static int getColor(char color) {

        int colorResId;
        switch(color) {
            case '0': colorResId = R.color.aqua; break;
            case '1': colorResId = R.color.black; break;
            case '2': colorResId = R.color.blue; break;
            case '3': colorResId = R.color.fuchsia; break;
            case '4': colorResId = R.color.gray; break;
            case '5': colorResId = R.color.green; break;
            case '6': colorResId = R.color.lime; break;
            case '7': colorResId = R.color.maroon; break;
            case '8': colorResId = R.color.navy; break;
            case '9': colorResId = R.color.olive; break;
            case 'A': colorResId = R.color.purple; break;
            case 'B': colorResId = R.color.red; break;
            case 'C': colorResId = R.color.silver; break;
            case 'D': colorResId = R.color.teal; break;
            case 'E': colorResId = R.color.white; break;
            case 'F': colorResId = R.color.yellow; break;
            default:  return -1;
        }

        Resources res = AppState.getContext().getResources();
        return res.getColor(colorResId);
    }

    /**
     * Maps a size code to the matching font-size preference. The default fontSize 'M' gives
     * mediumFontSize, which is 20 unless changed. Lowercase or other codes give -1.
     */
    public static int getSize(char size) {

        switch (size) {
            case 'L': return Settings.get().largeFontSize();
            case 'M': return Settings.get().mediumFontSize();
            case 'S': return Settings.get().smallFontSize();
            default:  return -1;
        }
    }

    public static boolean checkConnectionSettingsDefined(boolean showAlert) {

        final Settings settings = Settings.get();
        // Whitespace-only values count as unset. The URL is checked first, so when both values are
        // missing only the URL toast appears.
        if ((settings.serviceUrl() == null) || (settings.serviceUrl().trim().length() == 0)) {
            if (showAlert)
                Toast.makeText(AppState.getContext(), R.string.service_url_not_set, Toast.LENGTH_LONG).show();
            return false;
        }
        if ((settings.terminalId() == null) || (settings.terminalId().trim().length() == 0)) {
            if (showAlert)
                Toast.makeText(AppState.getContext(), R.string.terminal_not_set, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Indices match getIconResource, so the message and the drawable of a button come from the
     * same number. Indices 13 and 15 both give "C". Index 0, negative values and anything above 19
     * give "".
     */
    public static String getIconMessage(int idx) {
        switch (idx) {
            case 1:  return "{{ASCII}}28";
            case 2:  return "{{ASCII}}29";
            case 3:  return "{{ASCII}}30";
            case 4:  return "{{ASCII}}31";
            case 5:  return "{{ASCII}}23";
            case 6:  return "{{ASCII}}24";
            case 7:  return "1";
            case 8:  return "0";
            case 9:  return "P";
            case 10: return "R";
            case 11: return "S";
            case 12: return "A";
            case 13: return "C";
            case 14: return "T";
            case 15: return "C";
            case 16: return "I";
            case 17: return "V";
            case 18: return "M";
            case 19: return "{{ASCII}}11";
        }
        return "";
    }

    /**
     * Returns -1 for an index outside 1 to 19. Adding an icon means extending this table and
     * getIconMessage together.
     */
    public static int getIconResource(int idx) {
        switch (idx) {
            case 1:  return R.drawable.up_arrow;
            case 2:  return R.drawable.down_arrow;
            case 3:  return R.drawable.left_arrow;
            case 4:  return R.drawable.right_arrow;
            case 5:  return R.drawable.top_arrow;
            case 6:  return R.drawable.bottom_arrow;
            case 7:  return R.drawable.yes;
            case 8:  return R.drawable.no;
            case 9:  return R.drawable.post;
            case 10: return R.drawable.review;
            case 11: return R.drawable.save;
            case 12: return R.drawable.add;
            case 13: return R.drawable.cancel;
            case 14: return R.drawable.transfer;
            case 15: return R.drawable.customer;
            case 16: return R.drawable.internal;
            case 17: return R.drawable.vendor;
            case 18: return R.drawable.manufacturing;
            case 19: return R.drawable.finished;
        }
        return -1;
    }
}
