/*
 * Checks under Robolectric how Settings reads values stored as text in the default shared
 * preferences. Before each test, setUp initializes Settings against the test application. The
 * store helper then plants raw strings that each test reads back through Settings.get().
 */
package com.pelbezo.accudart.settings;

import android.preference.PreferenceManager;

import com.pelbezo.accudart.Jobs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends Jobs {

    @Before
    public void setUp() {
        Settings.init(RuntimeEnvironment.getApplication());
    }

    private static void store(String key, String value) {
        // commit() writes synchronously, so the value is already stored when Settings reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    @Test
    public void numbersStoredAsTextFallBackOnlyWhenEmpty() {
        // The test expects an empty count to give 3, while the text "250" parses to 250.
        store("sendRepeatCount", "");
        store("pollInterval", "250");
        assertEquals(3, Settings.get().sendRepeatCount());
        assertEquals(250, Settings.get().pollInterval());

        store("pollInterval", "soon");
        // The AssertionError fires only if the read returns instead of throwing
        // NumberFormatException.
        try {
            Settings.get().pollInterval();
            throw new AssertionError("a non-number was read");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void codesOfOtherThanOneCharacterGiveTheDefault() {
        // "10" has two characters, so 'E' is expected; the single character "B" is kept, and the
        // empty value gives 'M'.
        store("bgColor", "10");
        store("fontColor", "B");
        store("fontSize", "");
        assertEquals('E', Settings.get().bgColor());
        assertEquals('B', Settings.get().fontColor());
        assertEquals('M', Settings.get().fontSize());
    }
}
