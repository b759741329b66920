/*
 * Unit tests of RowDataStore.parseMessage, the static parser that turns one message of @-separated
 * parts into the store's rows and flags. Prompt parts give a one-based hex row, a column, a prompt
 * type and text. Other parts set colours, sizes, clearing, icons, menu rows and sounds, and
 * malformed input returns false. Each test starts from freshly initialised Settings and a store
 * padded with empty rows, and later messages in a test build on the earlier state.
 */
package com.pelbezo.accudart.entries;

import com.pelbezo.accudart.settings.Settings;

import com.pelbezo.accudart.Jobs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RowDataStoreTest extends Jobs {

    private RowDataStore store;

    /**
     * Settings is initialised before the store, and fillEmptyRows gives the store blank rows to
     * write into, enough for rows 1 to F.
     */
    @Before
    public void setUp() {
        Settings.init(RuntimeEnvironment.getApplication());
        RowDataStore.init(RuntimeEnvironment.getApplication());
        store = RowDataStore.get();
        store.fillEmptyRows();
    }

    private RowData row(int i) {
        return store.rows.get(i);
    }

    @Test
    public void aPromptReplacesTheRowFromItsColumnOrPadsIt() {
        assertTrue(RowDataStore.parseMessage("1,01,0,ABCDEF@2,01,0,AB"));
        assertTrue(RowDataStore.parseMessage("1,03,0,xy@2,05,0,xy"));

        assertEquals("ABxy", row(0).text);
        assertEquals("AB  xy", row(1).text);
    }

    @Test
    public void aColourPrefixSetsTheRowsColours() {
        // The backslash prefix takes two characters, font colour then background, and strips them
        // from the text.
        assertTrue(RowDataStore.parseMessage("1,01,0,\\B2hi"));

        assertEquals("hi", row(0).text);
        assertEquals('B', row(0).fontColor);
        assertEquals('2', row(0).bgColor);
    }

    @Test
    public void formatCommandsSizeColourAndClearRows() {
        // Row index 1 turns L, indices 2 and 4 turn S while 5 keeps the default M, and font colour
        // F reaches index 4 but not index 5, which keeps 1.
        assertTrue(RowDataStore.parseMessage("CL2S3\\F8@1,01,0,a@2,01,0,b@3,01,0,c@6,01,0,f"));
        assertEquals('L', row(1).size);
        assertEquals('S', row(2).size);
        assertEquals('S', row(4).size);
        assertEquals('M', row(5).size);
        assertEquals('F', row(4).fontColor);
        assertEquals('1', row(5).fontColor);

        // C2 empties only row 2, leaving "c" in row 3; C\B0 sets background "0", checked here on
        // row index 5.
        assertTrue(RowDataStore.parseMessage("C2@C\\B0"));
        assertEquals("", row(1).text);
        assertEquals("c", row(2).text);
        assertEquals('0', row(5).bgColor);

        assertTrue(RowDataStore.parseMessage("C0"));
        assertEquals(0, store.rows.size());     // all rows empty: set aside until the next message
        assertTrue(RowDataStore.parseMessage("1,01,0,x"));
        assertEquals(1, store.rows.size());
        assertEquals(15, store.emptyRows.size());
    }

    @Test
    public void tildeCommandsSetIconsAndMenuRows() {
        // ~~ sets the bottom icons, ~ the icons above, ~M marks the next row clickable and makes
        // the store a menu, and ~L puts icons on the next prompt's row.
        assertTrue(RowDataStore.parseMessage("~~1#2@~5#6@~M@1,01,0,1 - Go@~L7#8@2,01,0,Ok?"));
        assertArrayEquals(new int[] { 1, 2 }, store.icons);
        assertTrue(store.iconsModified);
        assertArrayEquals(new int[] { 5, 6 }, store.iconsAbove);
        assertTrue(row(0).isClickable);
        assertTrue(store.isMenu());
        assertArrayEquals(new int[] { 7, 8 }, row(1).icons);

        assertTrue(RowDataStore.parseMessage("~5@~@1,01,0,x"));
        assertNull(store.iconsAbove);
        assertArrayEquals(new int[] { 1, 2 }, store.icons);     // bottom icons carry over
        assertNull(row(1).icons);                               // inline icons do not
    }

    @Test
    public void inputPromptsSetTheirKind() {
        // Row 2 is index 1, and type p makes it the requested password input.
        assertTrue(RowDataStore.parseMessage("2,01,p,Pin:"));
        assertTrue(store.inputRequested);
        assertEquals(1, store.requestRow);
        assertTrue(store.isPassword);

        // The new message clears isPassword; type 5 is a yes/no prompt that adds icons 7 and 8 to
        // its row. F is hex for row 15, index 14.
        assertTrue(RowDataStore.parseMessage("1,01,5,Sure?"));
        assertTrue(store.isYesNo);
        assertFalse(store.isPassword);
        assertArrayEquals(new int[] { 7, 8 }, row(0).icons);    // implicit yes/no icons
        assertTrue(RowDataStore.parseMessage("F,01,5,"));         // on an empty last row
        assertArrayEquals(new int[] { 7, 8 }, row(14).icons);

        // B2 queues beep.wav to play twice and V00 queues 00.wav; prompt type 1 asks for numeric
        // input.
        assertTrue(RowDataStore.parseMessage("B2@V00@1,01,1,"));
        assertTrue(store.isNumeric);
        assertEquals("beep.wav", store.soundCommands.get(0).fileName);
        assertEquals(2, store.soundCommands.get(0).playCount);
        assertEquals("00.wav", store.soundCommands.get(1).fileName);
    }

    @Test
    public void badMessagesFail() {
        assertFalse(RowDataStore.parseMessage("X"));
        assertFalse(RowDataStore.parseMessage("1,01,1,@2,01,1,"));    // a second input prompt
        assertFalse(RowDataStore.parseMessage("~M"));                 // ~M not finished
        assertFalse(RowDataStore.parseMessage("~L7"));                // ~L not finished
        assertFalse(RowDataStore.parseMessage("0,01,0,x"));           // row 0
        assertFalse(RowDataStore.parseMessage("1,01,9,"));            // unknown prompt type
        assertFalse(RowDataStore.parseMessage("B0"));
        assertFalse(RowDataStore.parseMessage("CL"));
    }
}
