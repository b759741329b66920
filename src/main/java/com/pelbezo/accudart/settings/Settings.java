/*
 * Reads the app's preferences from the default SharedPreferences through one process-wide instance
 * that init creates and get returns. Each accessor reads its key again on every call, so a value
 * changed on the settings screen is seen by the next call. Integers and single characters are
 * stored as strings and parsed here, falling back to the default when the stored text is empty or
 * malformed. init must run before get, which returns null until then.
 */
package com.pelbezo.accudart.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Settings {

    private static Settings sInstance;
    private Context mAppContext;

    public String serviceUrlCached;
    public String terminalIdCached;

    public String serviceUrl() { return getString("serviceUrl", ""); }
    public String terminalId() { return getString("terminalId", ""); }
    public int keyboardType() { return getInt("keyboardType", 0); }
    public int sendRepeatCount() { return getInt("sendRepeatCount", 3); }
    public int getRepeatCount() { return getInt("getRepeatCount", 30); }
    public boolean showKeyboard() { return getBool("showKeyboard", true); }
    public boolean isDebug() { return getBool("debug", false); }

    public int pollInterval() { return getInt("pollInterval", 1000); }

    /**
     * Single-character codes that Helper turns into display values: 'M' selects mediumFontSize
     * through Helper.getSize, '1' selects black and 'E' selects white through Helper.getColor.
     */
    public char fontSize() { return getChar("fontSize", 'M'); }
    public int smallFontSize() { return getInt("smallFontSize", 16); }
    public int mediumFontSize() { return getInt("mediumFontSize", 20); }
    public int largeFontSize() { return getInt("largeFontSize", 24); }
    public char fontColor() { return getChar("fontColor", '1'); }
    public char bgColor() { return getChar("bgColor", 'E'); }

    private String getString(String name, String defVal) {
        SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(mAppContext);
        return prefs.getString(name, defVal);
    }

    // integer preferences are stored as strings
    private int getInt(String name, int defVal) {
        SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(mAppContext);
        // The default goes in as text, so a missing key returns its string form, for example "3"
        // for sendRepeatCount, which parses back to 3. An empty stored string also gives the
        // default, but non-numeric text makes Integer.parseInt throw NumberFormatException.
        String val = prefs.getString(name, Integer.toString(defVal));
        return ((val == null) || (val.length() == 0)) ? defVal : Integer.parseInt(val);
    }

    private char getChar(String name, char defVal) {
        SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(mAppContext);
        String val = prefs.getString(name, Character.toString(defVal));
        // Any stored string that is not exactly one character long, such as "" or "MM", falls back
        // to the default.
        return ((val == null) || (val.length() != 1)) ? defVal : val.charAt(0);
    }

    private boolean getBool(String name, boolean defVal) {
        SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(mAppContext);
        return prefs.getBoolean(name, defVal);
    }

    public static Settings get() { return sInstance; }

    public static void init(Context appContext) {
        // Only the first call creates the instance and later calls are ignored. The application
        // context is kept rather than the caller's, so an activity passed in is not retained.
        if (sInstance != null) return;
        sInstance = new Settings(appContext.getApplicationContext());
    }

    private Settings(Context appContext) {
        mAppContext = appContext;
    }
}
