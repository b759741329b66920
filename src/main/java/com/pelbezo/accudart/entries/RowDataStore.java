package com.pelbezo.accudart.entries;

import android.content.Context;

import com.pelbezo.accudart.settings.Settings;

import java.util.ArrayList;
import java.util.Iterator;

import timber.log.Timber;

/**
 * Holds the screen state parsed from the current message: rows, icons, sounds and the single input
 * field.
 */
public class RowDataStore
{
    //store of singleton

    private static RowDataStore sInstance;    //singleton pattern
    private Context mAppContext;
    //singleton methods
    public static RowDataStore get() {return sInstance;}

    public ArrayList<RowData> rows;
    /**
     * Trailing rows with no text, no icons and no input, set aside after a parse and put back at
     * the start of the next one so row indexes stay the same.
     */
    public ArrayList<RowData> emptyRows;
    public int[] icons;
    public int[] iconsAbove;
    public boolean iconsModified;
    public ArrayList<SoundCommand> soundCommands;

    /**
     * Zero-based row of the input field, or -1 when the message asks for no input.
     */
    public int requestRow;
    public boolean inputRequested;
    public boolean isNumeric;
    public boolean isScanner;
    public boolean isKeyboard;
    public boolean shiftOn;
    public boolean shiftOff;
    public boolean isPassword;
    public boolean isYesNo;

    /**
     * Pending state from ~M and ~L, used up by the next prompt command; left set at the end of a
     * message, it fails the parse.
     */
    private boolean setClickable;
    private int[] setIcons;


    /**
     * Only the first call creates the instance; later calls are ignored, and get() returns null
     * until this has run.
     */
    public static void init(Context applicationContext)
    {
        if (sInstance != null) {return;}
        sInstance = new RowDataStore(applicationContext.getApplicationContext());
    }
    private RowDataStore(Context applicationContext)
    {
        mAppContext = applicationContext;
        rows = new ArrayList<RowData>();
        emptyRows = new ArrayList<RowData>();
        soundCommands = new ArrayList<SoundCommand>();
    }

    public void fillEmptyRows() {
        rows.clear();
        emptyRows.clear();
        icons = null;
        Settings s = Settings.get();
        // Sixteen rows, but prompt row digits 1-F only reach indexes 0-14.
        for (int i=0; i<16; i++) {
            RowData rd = new RowData();
            rd.size = s.fontSize();
            rd.fontColor = s.fontColor();
            rd.bgColor = s.bgColor();
            rows.add(rd);
        }
    }

    /**
     * Replaces all rows with one, so a later prompt for any row but 1 throws and fails its parse.
     */
    public void setOneRow(String str)
    {
        rows.clear();
        emptyRows.clear();
        Settings s = Settings.get();
        RowData rd = new RowData();
        rd.size = s.fontSize();
        rd.fontColor = s.fontColor();
        rd.bgColor = s.bgColor();
        rd.text = str;
        rows.add(rd);
    }

    /**
     * Resets per-message state; rows and the bottom icons carry over from one message to the next.
     */
    private void clearAllButRowsAndIcons() {
        iconsAbove = null;
        iconsModified = false;
        soundCommands.clear();
        requestRow = -1;
        inputRequested = false;
        isNumeric = false;
        isScanner = false;
        isKeyboard = false;
        shiftOn = false;
        shiftOff = false;
        isPassword = false;
        isYesNo = false;
        setClickable = false;
        setIcons = null;
    }

    /**
     * Applies the '@'-separated commands in order and stops at the first that fails or throws,
     * returning false; changes made by earlier commands are kept.
     */
    public static boolean parseMessage(String str) {
        try {
            RowDataStore rds = get();

            // restore the trailing empty rows of the previous message
            for (RowData rd : rds.emptyRows) {
                rds.rows.add(rd);
            }
            rds.emptyRows.clear();
            // reset icons
            for(RowData rd : rds.rows) {
                // Inline icons last for one message only.
                rd.icons = null;
            }
            rds.clearAllButRowsAndIcons();

            String[] commands = str.split("@");
            for (String cmd : commands) {
                cmd = cmd.trim();
                boolean r = parseCommand(rds, cmd);
                if (!r) {
                    //print error diag and return fail
                    Timber.e("Parse command failed: " + cmd);
                    Timber.e("in message: " + str);
                    return false;
                }
            }

            //remove empty rows from the end, add to empty list
            for (int i=rds.rows.size()-1; i>=0; i--) {
                RowData rd = rds.rows.get(i);
                if (rd.text.length() > 0) {
                    break;  //from loop
                }
                if (rd.icons != null) {
                    break;  //from loop
                }
                if (i == rds.requestRow) {
                    break;  //from loop: the input row stays
                }
                // Inserting at index 0 keeps the original row order for the restore at the next
                // parse.
                rds.emptyRows.add(0,rd);
                rds.rows.remove(i);
            }

            if (rds.setClickable) {
                //print error diag and return fail
                Timber.e("Parse failed: icons command not finished");
                return false;
            }
            if (rds.setIcons != null) {
                //print error diag and return fail
                Timber.e("Parse failed: menu command not finished");
                return false;
            }

            //add yes/no buttons if not explicitly set
            if (rds.isYesNo &&
                    rds.inputRequested &&
                    rds.iconsAbove == null) {
                //check if icons have been added to this row
                RowData rd = rds.rows.get(rds.requestRow);
                if (rd.icons == null) {
                    rd.icons = new int[] {7, 8};    //yes and no icons
                    Timber.i("implicitly added yes/no inline icons");
                }
            }

        } catch (Exception e) {
            //any parse error fails the message
            return false;
        }
        return true;
    }

    /**
     * Dispatches on the first character. "B," and "C," are prompts for rows B and C, while a bare
     * B or C is beep or format. Unknown commands and any exception give false.
     */
    private static boolean parseCommand(RowDataStore rs, String cmd) {
        try {
            if (cmd.length() == 0) {
                return true;    //ignore empty command
            }
            char cmdChar = cmd.charAt(0);
            if (cmdChar == 'B') {
                if ((cmd.length() > 1) && (cmd.charAt(1) == ',')) {
                    //B,
                    return parsePromptCommand(rs,cmd);
                }
                else {
                    //B
                    return parseBeepCommand(rs,cmd);
                }
            }
            if (cmdChar == 'C') {
                if ((cmd.length() > 1) && (cmd.charAt(1) == ',')) {
                    //C,
                    return parsePromptCommand(rs,cmd);
                }
                else {
                    //C
                    return parseFormatCommand(rs,cmd);
                }
            }
            if (cmdChar == 'V') {
                //V
                return parseWavCommand(rs,cmd);
            }
            // Only uppercase hex digits start a prompt here, though parseHex would also take
            // lowercase.
            if (((cmdChar >= '0') && (cmdChar <= '9')) |
                    ((cmdChar >= 'A') && (cmdChar <= 'F'))) {
                //0-9A-F:  row of a prompt
                return parsePromptCommand(rs, cmd);
            }
            // "~" clears the icons above, "~~ids" sets the bottom icons, "~M" marks the next
            // prompt clickable, "~Lids" gives the next prompt inline icons, and "~ids" sets the
            // icons above.
            if (cmdChar == '~') {
                if (cmd.length() == 1) {
                    //~
                    rs.iconsAbove = null;  //clear icons above
                    return true;
                }
                if (cmd.charAt(1) == '~') {
                    //~~
                    rs.iconsModified = true;
                    // "~~" with no ids sets the icons to null.
                    rs.icons = parseIcons(cmd.substring(2));
                    return true;
                }
                if (cmd.charAt(1) == 'M') {
                    //~M
                    if (rs.setClickable || (rs.setIcons != null)) {
                        //no overlapping commands allowed
                        return false;
                    }
                    if (cmd.length() > 2) {
                        return false;   //invalid command
                    }
                    rs.setClickable = true;
                    return true;
                }
                if (cmd.charAt(1) == 'L') {
                    //~L
                    if (rs.setClickable || (rs.setIcons != null)) {
                        //no overlapping commands allowed
                        return false;
                    }
                    rs.setIcons = parseIcons(cmd.substring(2));
                    // "~L" needs at least one icon id.
                    if ((rs.setIcons != null) && (rs.setIcons.length > 0)) {
                        return true;
                    }
                    return false;   //invalid command
                }
                //code for ~n:  icons above
                rs.iconsAbove = parseIcons(cmd.substring(1));
                return true;
            }
        } catch(Exception e) {
        }
        return false;
    }

    /**
     * "B" beeps once and "B3" three times; a non-number parses to -1 and zero is rejected too.
     */
    private static boolean parseBeepCommand(RowDataStore rs, String cmd) {
        //handle B
        int count = 1;  //beep at least once
        if (cmd.length() > 1) {
            count = parseInt(cmd.substring(1));
        }
        if (count <= 0) {
            return false;
        }

        SoundCommand sc = new SoundCommand();
        sc.fileName = "beep.wav";
        sc.playCount = count;
        rs.soundCommands.add(sc);
        return true;
    }

    /**
     * "Vding" plays ding.wav once.
     */
    private static boolean parseWavCommand(RowDataStore rs, String cmd) {
        //handle V
        if (cmd.length() == 1) {
            return false;       //file name is required
        }

        SoundCommand sc = new SoundCommand();
        sc.fileName = cmd.substring(1) + ".wav";
        sc.playCount = 1;
        rs.soundCommands.add(sc);
        return true;
    }

    /**
     * Syntax is C<format>\<font><bg>. A bare "C" resets every row to the Settings colors. "C\12"
     * sets all rows to font '1' and background '2' without touching sizes.
     */
    private static boolean parseFormatCommand(RowDataStore rs, String cmd) {
        String format;
        if (cmd.length() == 1) {
            //plain C format
            format = "";
        }
        else {
            format = cmd.substring(1);  //remove command char
        }
        // The regex "\\\\" matches one backslash, and more than one backslash fails the command.
        String items[] = format.split("\\\\");  //escape backslash for Java
        if (items.length > 2) {
            return false;
        }

        format = items[0];          //old format code
        int rowCount = rs.rows.size();
        Settings settings = Settings.get();
        char fontColor = settings.fontColor();
        char bgColor = settings.bgColor();
        boolean setColor = false;
        if (items.length == 2) {
            String colorCode = items[1];
            setColor = true;
            // Only the first two color characters are used; extras are ignored.
            if (colorCode.length() < 2) {
                return false;
            }
            fontColor = colorCode.charAt(0);
            bgColor = colorCode.charAt(1);
        }

        //all format values read, now we know the color
        //handle special case of color only:  just set the rows and return
        if (format.length() == 0) {
            for (int i = 0; i < rowCount; i++) {
                RowData rd = rs.rows.get(i);
                rd.fontColor = fontColor;
                rd.bgColor = bgColor;
            }
            return true;
        }

        //parse old format command now
        int i = 0;
        int count;
        int rowIdx;
        boolean mode;   //true for format mode; false for clear mode
        rowIdx = 0;
        // A size letter L, M or S plus a hex count formats that many rows after the previous
        // group: "L2S3" makes rows 0-1 large and rows 2-4 small. A bare hex digit n clears row n,
        // and 0 clears every row.
        while (i < format.length()) {
            mode = false;
            char fontSize = format.charAt(i);
            if ((fontSize == 'L') || (fontSize=='M') || (fontSize=='S')) {
                i += 1;
                mode = true;
            }
            // A size letter at the end of the format throws here, and parseCommand turns that into
            // a failure.
            count = parseHex(format.charAt(i));
            i += 1;
            if (count < 0) {
                return false;   //not hex code
            }

            //handle row formatting
            if (mode) {
                //format mode:  count rows of this size
                if (count == 0) {
                    return false;       //count must be nonzero
                }
                for (int k = 0; k < count; k++) {
                    int idx = k + rowIdx;
                    if (idx >= rowCount) {
                        return false;
                    }
                    RowData rd = rs.rows.get(idx);
                    rd.size = fontSize;
                    if (setColor) {
                        rd.fontColor = fontColor;
                        rd.bgColor = bgColor;
                    }
                }
                rowIdx += count;
            } else {
                //clear mode
                if (count > 0) {
                    //count parsed:  clear only this row
                    RowData rd = rs.rows.get(count - 1);
                    rd.text = "";
                    // Clearing drops text and clickability but keeps size, colors and icons.
                    rd.isClickable = false;     // special case for inline icons
                } else {
                    //count = 0:  clear all rows
                    Iterator<RowData> itr = rs.rows.iterator();
                    while (itr.hasNext()) {
                        final RowData rd = itr.next();
                        rd.text = "";
                        rd.isClickable = false; //special case for inline icons
                    }
                }
            }
        }

        return true;    //parsed OK
    }

    /**
     * Syntax is R,PP,T[,text]: R is a hex row 1-F, PP a one-based column and T the input type.
     * "3,05,0,Hi" writes "Hi" from column 5 of row 3.
     */
    private static boolean parsePromptCommand(RowDataStore rs, String cmd) {
        //first validate prompt parameters
        //  PP,CC,T
        String[] items = cmd.split(",");
        if (items.length < 3) {
            return false;   //bad parameter count
        }
        String prow = items[0];   //row position
        String ppos = items[1];   //column position
        String ptype = items[2]; //type of test

        // The row must be exactly one hex character, so there are never two-digit rows.
        if (prow.length() != 1) {
            return false;
        }
        if (ptype.length() != 1) {
            return false;
        }

        // '0' maps to -1 and is rejected; a row past the end of the list throws.
        int row = parseHex(prow.charAt(0)) - 1; //zero-based now
        if (row < 0) {
            return false;   //not a hex digit
        }
        int pos = parseInt(ppos) - 1;   //zero-based now
        if (pos < 0) {
            return false;           //bad position
        }

        //all prompt parameters are good, now apply them to this prompt
        RowData rd = rs.rows.get(row);
        // Pending ~M/~L state goes to this prompt even when it is display-only, then is cleared.
        rd.isClickable = rs.setClickable;
        rd.icons = rs.setIcons;
        //turn off for next command
        rs.setClickable = false;
        rs.setIcons = null;

        //get text if anything was written
        String text;
        if (items.length == 3) {
            text = "";
        } else {
            if (items.length == 4) {
                text = items[3];
            } else {
                //rebuild <Text> portion
                text = cmd.substring(prow.length()+ppos.length()+ptype.length()+3);
            }
        }
        //optional color code:  \ followed by font and background color
        if ((text.length() > 2) && (text.charAt(0) == '\\')) {
            rd.fontColor = text.charAt(1);
            rd.bgColor = text.charAt(2);
            text = text.substring(3);    //rest is the text for this row
        }
        //change just the text in the existing row
        String newText;
        // Text from the column on is replaced and shorter rows are padded with spaces. "ABCDEF" at
        // column 3 with "xy" gives "ABxy"; "AB" at column 5 with "xy" gives "AB  xy".
        if (rd.text.length() >= pos) {
            newText = rd.text.substring(0,pos);
        }
        else {
            newText = rd.text;
            int fill;
            fill = 0;
            while (fill < (pos - rd.text.length())) {
                newText += ' ';
                fill += 1;
            }
        }
        newText += text;
        rd.text = newText;

        //process the test
        //  options:
        //0 display only
        //1 numeric
        //2 shift off
        //3 shift on
        //4 scanner only
        //5 (Y/N)
        //p (password)

        if (ptype.charAt(0) == '0') {
            //display only:  no user input required
            return true;
        }
        //now user input is required
        if (rs.inputRequested) {
            //cannot have more than one active entry field
            return false;
        }
        rs.inputRequested = true;
        rs.requestRow = row;  //save
        // Keyboard is on by default; only type 4 (scanner only) turns it off.
        rs.isKeyboard = true;
        switch(ptype.charAt(0)) {
            case '1':
                rs.isScanner = true;
                rs.isNumeric = true;
                break;
            case '2':
                rs.shiftOff = true;
                break;
            case '3':
                rs.shiftOn = true;
                break;
            case '4':
                rs.isScanner = true;
                rs.isKeyboard = false;
                break;
            case 'p':
                rs.isPassword = true;
                break;
            case '5':
                rs.isYesNo = true;
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Returns -1 for a non-number; negative input comes back as is, and callers reject values
     * below 1.
     */
    private static int parseInt(String str) {
        int number = -1;
        try {
            number = Integer.parseInt(str);
        }
        catch (NumberFormatException e) {
            //defined: return -1;
        }
        return number;
    }

    /**
     * '#'-separated ids: "7#8" gives {7, 8}, an empty string gives null and a non-number throws
     * NumberFormatException.
     */
    private static int[] parseIcons(String iconStr) {
        if (iconStr.length() == 0) {
            return null;
        }
        String[] strIcons = iconStr.split("#");
        int[] iconIds = new int[strIcons.length];
        for (int i = 0; i < strIcons.length; i++) {
            iconIds[i] = Integer.parseInt(strIcons[i]);  //force exception if bad number
        }
        return iconIds;
    }

    /**
     * A screen counts as a menu when any row is clickable.
     */
    public boolean isMenu() {
        boolean menu = false;
        Iterator<RowData> itr = rows.iterator();
        while (itr.hasNext()) {
            RowData rd = itr.next();
            if (rd.isClickable) {
                menu = true;
                break;
            }
        }
        return menu;
    }

    /**
     * Maps 0-9, A-F and a-f to 0-15; anything else gives -1.
     */
    private static int parseHex(char ch) {
        int value;
        if ((ch >= '0') && (ch <= '9')) {
            value = ch - '0';
        }
        else if ((ch >= 'A') && (ch <= 'F')) {
            value = ch + 10 - 'A';
        }
        else if ((ch >= 'a') && (ch <= 'f')) {
            value = ch + 10 - 'a';
        }
        else {
            value = -1;
        }
        return value;
    }
}
