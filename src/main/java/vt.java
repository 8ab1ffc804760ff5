/*
 * Emulates a text terminal that reads ANSI-style escape and control sequences, with a VT52 submode
 * and optional eight-bit control bytes. Host text goes into write, which passes each character to
 * the handler that parseState selects; the handlers move the 1-based cursor, edit the attached
 * vidram through its write, fill, scroll and attribute calls, and change mode flags. Replies such
 * as status reports and the answerback are stored in response, write returns whether one is
 * waiting, and read hands it over once. encodeKey works the other way, turning AWT key events into
 * bytes from the mode flags and the slots that defineKeySequence fills. attach must run before any
 * call that reaches the screen.
 */
import java.awt.Event;

public
class vt {
    /**
     * The caller arms this together with watchCol and watchRow; write clears it as soon as the
     * cursor sits on that cell after any character, so polling it tells whether the cursor has
     * reached there.
     */
    public
    boolean watchEnabled = false;
    public
    int watchCol = 1;
    public
    int watchRow = 1;
    /**
     * Sent back whole as the reply when the host sends ENQ (byte 5); attach sets it.
     */
    private
    String answerback = "";
    private
    vidram  screen;
    /**
     * Cursor column and row are 1-based; clampCursor keeps the column within the width, or within
     * half of it on a double-width row.
     */
    private
    int     cursorCol = 1;
    private
    int     cursorRow = 1;
    /**
     * altSaved and mainSaved fields hold cursor, margins, attributes and pending wrap for the two
     * screens swapped by CSI s. ESC [ 0 s while mainScreen is false stores the current state in
     * the mainSaved fields and loads the altSaved ones; ESC [ 1 s while mainScreen is true does
     * the reverse.
     */
    private
    int     altSavedCol = 1;
    private
    int     altSavedRow = 1;
    private
    int     mainSavedCol = 1;
    private
    int     mainSavedRow = 1;
    /**
     * These two, with savedAttributes, savedWrapPending and the saved charset fields, are written
     * only by ESC 7 and read back by ESC 8, apart from the per-screen sets used by CSI s.
     */
    private
    int     savedCursorCol;
    private
    int     savedCursorRow;
    /**
     * When false, encodeKey turns a repeat of the same key within 500 ms into one NUL byte; ESC [
     * ? 8 h sets it and ESC [ ? 8 l clears it.
     */
    private
    boolean autoRepeat = true;
    /**
     * Application key mode, set by ESC = or ESC [ ? 1 h; arrows then go through encodeCursorKey,
     * and control plus digit, navigation or arrow keys go through encodeKeypadKey.
     */
    private
    boolean appKeys = false;
    /**
     * Entered through ESC [ ? 2 l and left through ESC <; it changes the meaning of several ESC
     * finals in handleEscape and the bytes encodeKey sends for arrows and keypad keys.
     */
    private
    boolean vt52Mode = false;
    /**
     * Set by ESC < or by ESC [ 61 " p and cleared by other levels of that sequence and by reset;
     * while it is true, ESC space F and ESC space G leave eightBitMode alone and encodeKey keeps
     * ESC [ sequences whole.
     */
    private
    boolean ansiMode = false;
    /**
     * Flags for the intermediate bytes " and ! in a CSI sequence and for a space after ESC. The
     * digit and ';' case in handleCsi clears sawQuote and sawBang, so an intermediate counts only
     * after the parameters, as in ESC [ 61 " p.
     */
    private
    boolean sawQuote = false;
    private
    boolean sawSpace = false;
    private
    boolean sawBang = false;
    /**
     * When true, replies start with the single byte -101 and cursor keys with -113 in place of the
     * ESC forms.
     */
    private
    boolean eightBitMode = false;
    /**
     * Only stored here: ESC [ 12 h clears it, ESC [ 12 l sets it, and the caller reads it through
     * isLocalEcho.
     */
    private
    boolean localEcho = false;
    /**
     * Set by ESC [ ? 25 h, cleared by ESC [ ? 25 l, and read by the caller through
     * isCursorVisible.
     */
    private
    boolean cursorVisible = true;
    /**
     * feedStringState compares each byte of a control string with this previous byte to find the
     * ESC backslash pair that ends it.
     */
    private
    byte    stringLastChar = 'A';
    private
    int     scratch0 = 0;
    // 0 plain text, 1 after ESC, 2 CSI parameters, 3 line attribute, 4 G0 charset,
    // 5 G1 charset, 6 VT52 cursor address, 7 inside a control string
    private
    int     parseState = 0;
    private
    int     savedBottomA = 0;
    private
    int     savedBottomB = 0;
    private
    short   savedAttributes = 0x0000;
    private
    boolean sawQuestion = false;
    /**
     * Set by the '>' prefix in a CSI sequence so that the next final c sends the secondary
     * device-attributes reply; ESC, the C1 bytes and reset clear it.
     */
    private
    boolean secondaryDaRequest = false;
    /**
     * Set when a printable character lands in the last column with autoWrap on: the cursor stays
     * there, and the next printable character first moves to column 1 of the next line. Cursor
     * positioning and column switches clear it, and ESC 8 restores it.
     */
    private
    boolean wrapPending = false;
    private
    boolean savedWrapPending = false;
    private
    boolean mainScreen = true;
    /**
     * Scrolling margins, 1-based and inclusive. Line feed, index and a pending wrap scroll the
     * region only when the cursor sits exactly on bottom, and reverse index only when it sits on
     * top; attach and resetTerminal set bottom to the screen height.
     */
    private
    int     top = 1;
    private
    int     bottom = 1;
    private
    int     unused0 = 1;
    private
    int     unused1 = 1;
    private
    int     unused2 = 1;
    private
    int     savedBottomC = 1;
    private
    int     altSavedTop = 1;
    private
    int     mainSavedTop = 1;
    private
    int     altSavedBottom = 1;
    private
    int     mainSavedBottom = 1;
    private
    short   altSavedAttr = 0x0000;
    private
    short   mainSavedAttr = 0x0000;
    private
    boolean altSavedWrap = false;
    private
    boolean mainSavedWrap = false;
    private
    boolean inNumber = false;
    private
    boolean insertMode = false;
    private
    boolean autoWrap = true;
    private
    boolean unused3 = false;
    private
    boolean originMode = false;
    /**
     * Charset designations: 0 for the plain set and 128 for the one chosen by final '0'.
     * handleChar writes with setGraphics on whenever activeCharset is not 0.
     */
    private
    int     g0Charset = 0;
    private
    int     g1Charset = 0;
    private
    int     savedG0Charset = 0;
    private
    int     savedG1Charset = 0;
    private
    int     activeCharset = 0;
    private
    int     savedActiveCharset = 0;
    private
    boolean g0Active = true;
    private
    boolean unused4 = true;
    private
    boolean unusedFlags[] = new boolean[6];
    /**
     * Set by ESC [ 20 h: line feed then also returns to column 1, and Enter sends CR LF instead of
     * CR.
     */
    private
    boolean newLineMode = false;
    /**
     * Count of bytes held in paramBuf, for the current CSI sequence or for the two VT52 address
     * bytes after ESC Y.
     */
    private
    int     bufferLen = 0;
    /**
     * Raw parameter bytes. A sequence is dropped when a twentieth byte would be kept, so
     * parseParams sees at most 19 bytes and at most 20 values, which fits params.
     */
    private
    byte    paramBuf[] = new byte[20];
    private
    int     params[] = new int[20];
    private
    int     paramCount = 0;
    /**
     * response holds a single pending reply and responseReady says it has not been read yet; a new
     * reply replaces one that was never read.
     */
    private
    boolean responseReady = false;
    private
    byte    response[];
    // 0 marks a tab stop, 1 no stop
    private
    byte    tabStops[] = new byte[133];
    /**
     * Bytes sent for programmable keys, by slot: 0 to 3 arrows, 4 to 83 four groups of 20 function
     * keys (plain, shift, control, control-shift), and 84 to 87 Home, End, Page Up and Page Down.
     * Each slot starts as ten zero bytes until defineKeySequence replaces it.
     */
    private
    byte    keySequences[][] = new byte[88][10];
    /**
     * Code and time of the last key encodeKey handled, used by the auto-repeat check.
     */
    private
    int     lastKey = 0;
    private
    long    lastKeyTime;
    private static final
    char    BEL = 7;
    private static final
    char    BS = 8;
    private static final
    char    LF = 10;
    private static final
    char    CR = 13;
    private static final
    char    TAB = 9;
    private static final
    char    ESC = 27;
    private static final
    char    SO = 0x0E;
    private static final
    char    SI = 0x0F;
    private static final
    char    STX = 0x02;
    private static final
    char    SOH = 0x01;
    private static final
    byte    COLOR_BLACK = 0x00;
    private static final
    byte    COLOR_RED = 0x01;
    private static final
    byte    COLOR_GREEN = 0x02;
    private static final
    byte    COLOR_YELLOW = 0x03;
    private static final
    byte    COLOR_BLUE = 0x04;
    private static final
    byte    COLOR_MAGENTA = 0x05;
    private static final
    byte    COLOR_CYAN = 0x06;
    private static final
    byte    COLOR_WHITE = 0x07;
    /**
     * Slot indexes into keySequences; each KEY_BASE constant is the slot for F1 in its group, so
     * function key n lands at base + n - 1.
     */
    private static final
    int     UP = 0;
    private static final
    int     DOWN = 1;
    private static final
    int     RIGHT = 2;
    private static final
    int     LEFT = 3;
    private static final
    int     PLAIN_KEY_BASE = 4;
    private static final
    int     SHIFT_KEY_BASE = 24;
    private static final
    int     CTRL_KEY_BASE = 44;
    private static final
    int     CTRL_SHIFT_KEY_BASE = 64;
    private static final
    int     HOME_KEY = 84;
    private static final
    int     END_KEY = 85;
    private static final
    int     PGUP_KEY = 86;
    private static final
    int     PGDN_KEY = 87;
    private static final
    int     PGDN_KEY_ALT = 87;
    /**
     * F13 to F20 extend the function-key codes past those AWT's Event defines; encodeKey uses F20
     * as the top of its function-key range.
     */
    private static final
    int     F13 = 1020;
    private static final
    int     F14 = 1021;
    private static final
    int     F15 = 1022;
    private static final
    int     F16 = 1023;
    private static final
    int     F17 = 1024;
    private static final
    int     F18 = 1025;
    private static final
    int     F19 = 1026;
    private static final
    int     F20 = 1027;
    /**
     * Slot chosen by the last defineKeySequence call. It is kept between calls, so a definition
     * whose first letter matches no case writes to the slot used before.
     */
    private
    int     keySlot = 0;

    /**
     * Consumes every byte of a control string opened by ESC P while parseState is 7 and returns to
     * plain text at the ESC backslash pair. The ESC inside the string is consumed here, so it does
     * not start a new escape.
     */
    private
    void feedStringState(byte value) {
        // a control string ends with ESC backslash
        if (stringLastChar == ESC && value == '\\') {
            parseState = 0;
            return;
        }
        stringLastChar = value;
    }

    /**
     * Builds an application keypad sequence ending in b: ESC, byte 63 and b in VT52 mode; the two
     * bytes -113 and b in eight-bit mode; ESC, byte 79 and b otherwise. encodeKey calls this only
     * while appKeys is set and control is held.
     */
    private
    byte[] encodeKeypadKey(byte b) {
        if (vt52Mode) {
            return buildBytes(3, (byte) ESC, (byte) 63, b);
        }
        if (eightBitMode) {
            return buildBytes(2, (byte) -113, b, (byte) 0);
        }
        return buildBytes(3, (byte) ESC, (byte) 79, b);
    }

    public
    boolean isLocalEcho() {
        return localEcho;
    }

    public
    boolean isAutoWrap() {
        return autoWrap;
    }

    /**
     * Same layout as encodeKeypadKey, except that VT52 mode sends only ESC and b. b is the final
     * letter, for example 65 for Up, which gives ESC 79 65 in seven-bit ANSI mode.
     */
    private
    byte[] encodeCursorKey(byte b) {
        if (vt52Mode) {
            return buildBytes(2, (byte) ESC, b, (byte) 0);
        }
        if (eightBitMode) {
            return buildBytes(2, (byte) -113, b, (byte) 0);
        }
        return buildBytes(3, (byte) ESC, (byte) 79, b);
    }

    /**
     * Binds the screen and the answerback, and must run before write, resetTerminal or anything
     * else that reaches the screen. It sets bottom and the saved bottoms from screen.HEIGHT and
     * resets the tab stops, but leaves the cursor and most modes at their field values.
     */
    public
    void attach(vidram screen, String answerback) {
        this.screen = screen;
        this.answerback = answerback;
        savedBottomA = this.screen.HEIGHT;
        savedBottomB = this.screen.HEIGHT;
        bottom = this.screen.HEIGHT;
        savedBottomC = this.screen.HEIGHT;
        altSavedBottom = this.screen.HEIGHT;
        mainSavedBottom = this.screen.HEIGHT;
        mainSavedTop = this.screen.HEIGHT;
        initTabStops();
        autoRepeat = true;
        appKeys = false;
    }

    /**
     * Hands over the pending reply once and clears the flag; with nothing pending it returns an
     * empty array, never null.
     */
    public
    byte[] read() {
        if (responseReady) {
            responseReady = false;
            return response;
        }
        return new byte[0];
    }

    private
    void handleEscape(byte b) {
        parseState = 0;
        switch ((char) b) {
        // A second ESC restarts the escape, so ESC ESC [ acts like ESC [.
        case ESC:
            parseState = 1;
            return;
        // The space only sets sawSpace; a following F or G reads it.
        case ' ':
            sawSpace = true;
            parseState = 1;
            return;
        case '#':
            parseState = 3;
            return;
        case '(':
            parseState = 4;
            return;
        case ')':
            parseState = 5;
            return;
        case '7':
            // Saves the cursor, pending wrap, attributes and the g0Charset, g1Charset and
            // activeCharset values for ESC 8.
            savedAttributes = screen.getAttributes();
            savedWrapPending = wrapPending;
            savedCursorCol = cursorCol;
            savedCursorRow = cursorRow;
            savedG0Charset = g0Charset;
            savedG1Charset = g1Charset;
            savedActiveCharset = activeCharset;
            return;
        // clampCursor runs because the saved column may no longer fit if the row became double
        // width after ESC 7.
        case '8':
            screen.setAttributes(savedAttributes);
            wrapPending = savedWrapPending;
            cursorCol = savedCursorCol;
            cursorRow = savedCursorRow;
            g0Charset = savedG0Charset;
            g1Charset = savedG1Charset;
            activeCharset = savedActiveCharset;
            clampCursor();
            return;
        // ESC < leaves VT52 mode, turns ansiMode on and drops eight-bit replies.
        case '<':
            vt52Mode = false;
            ansiMode = true;
            eightBitMode = false;
            return;
        case '=':
            appKeys = true;
            return;
        case '>':
            appKeys = false;
            return;
        // In VT52 mode A, B and C move one step up, down or right and stop at the screen edge, not
        // at the margins; in ANSI mode these finals do nothing.
        case 'A':
            if (vt52Mode) {
                cursorRow--;
                if (cursorRow < 1) {
                    cursorRow = 1;
                }
                clampCursor();
            }
            return;
        case 'B':
            if (vt52Mode) {
                cursorRow++;
                if (cursorRow > screen.HEIGHT) {
                    cursorRow--;
                }
                clampCursor();
            }
            return;
        case 'C':
            if (vt52Mode) {
                cursorCol++;
                if (cursorCol > screen.WIDTH) {
                    cursorCol--;
                }
                clampCursor();
            }
            return;
        // ANSI index moves down one line and scrolls the region only when the cursor is on bottom;
        // below bottom the cursor moves down until the last screen row and then stays. In VT52
        // mode D moves the cursor left.
        case 'D':
            if (!vt52Mode) {
                if (cursorRow == bottom) {
                    screen.scrollUp(1, top, bottom);
                }
                else if (cursorRow < screen.HEIGHT) {
                    cursorRow++;
                }
            }
            else {
                cursorCol--;
                if (cursorCol < 1) {
                    cursorCol = 1;
                }
            }

            clampCursor();
            return;
        // Next line does the same move as index and then goes to column 1, in both modes.
        case 'E':
            if (cursorRow == bottom) {
                screen.scrollUp(1, top, bottom);
            }
            else if (cursorRow < screen.HEIGHT) {
                cursorRow++;
            }
            cursorCol = 1;
            clampCursor();
            return;
        // ESC space F clears eightBitMode and ESC space G sets it, only while ansiMode is false;
        // either final clears sawSpace when it was set outside VT52 mode.
        case 'F':
            if (!vt52Mode &&
                sawSpace) {
                sawSpace = false;
                if (!ansiMode) {
                    eightBitMode = false;
                    return;
                }
            }
            return;
        case 'G':
            if (!vt52Mode &&
                sawSpace) {
                sawSpace = false;
                if (!ansiMode) {
                    eightBitMode = true;
                    return;
                }
            }
            return;
        // In ANSI mode H sets a tab stop at the cursor column, 0 marking a stop; in VT52 mode it
        // moves the cursor home.
        case 'H':
            if (!vt52Mode) {
                tabStops[cursorCol] = 0;
            }
            else {
                cursorCol = 1;
                cursorRow = 1;
                clampCursor();
            }
            return;
        case 'I':
            if (vt52Mode) {
                break;
            }
            return;
        // VT52 J erases from the cursor to the end of the screen and K to the end of the line,
        // using write for the cursor row and fillLine for the rows below.
        case 'J':
            if (!vt52Mode) {
                return;
            }

            for (int col = cursorCol; col <= screen.WIDTH; col++) {
                screen.write(' ', cursorRow, col);
            }
            for (int row = cursorRow + 1; row <= screen.HEIGHT; row++) {
                screen.fillLine(row, ' ', true);
            }
            return;
        case 'K':
            if (!vt52Mode) {
                return;
            }
            for (int col = cursorCol; col <= screen.WIDTH; col++) {
                screen.write(' ', cursorRow, col);
            }
            return;
        case 'M':
            break;
        // P opens a control string; feedStringState consumes bytes until ESC backslash.
        case 'P':
            parseState = 7;
            return;
        // VT52 ESC Y takes two more bytes, row then column, which handleCursorAddress reads.
        case 'Y':
            if (!vt52Mode) {
                return;
            }
            parseState = 6;
            bufferLen = 0;
            return;
        // In VT52 mode this queues the reply ESC / Z; in ANSI mode ESC Z is ignored.
        case 'Z':
            if (vt52Mode) {
                String s = new StringBuffer().append(ESC).append("/Z").toString();
                response = new byte[s.length()];
                s.getBytes(0, s.length(), response, 0);
                responseReady = true;
            }
            return;
        // Starts a CSI sequence: the parameter buffer is emptied and the first two values zeroed
        // before handleCsi gathers bytes.
        case '[':
            parseState = 2;
            bufferLen = 0;
            params[0] = 0;
            params[1] = 0;
            return;
        case 'c':
            resetTerminal();
            return;
        default:
            return;
        }
        // reverse index: move up, scrolling at the top margin
        if (cursorRow == top) {
            screen.scrollDown(1, top, bottom);
        }
        else {
            cursorRow--;
        }
        clampCursor();
    }

    /**
     * Handles the final byte of ESC (: '0' gives G0 set 128, A or B give 0, and the active set
     * follows only while G0 is active after SI. An unknown final returns before activeCharset is
     * touched; ESC starts a new escape and also reaches the activeCharset update with g0Charset
     * unchanged.
     */
    private
    void handleCharsetG0(byte b) {
        parseState = 0;
        switch ((char) b) {
        case ESC:
            parseState = 1;
            break;
        case '0':
            g0Charset = 128;
            break;
        case 'A':
            g0Charset = 0;
            break;
        case 'B':
            g0Charset = 0;
            break;
        default:
            return;
        }
        if (g0Active) {
            activeCharset = g0Charset;
        }
    }

    /**
     * Makes an array of length 1 to 3 from the leading arguments; bytes past length are dropped,
     * which is why callers pass 0 as the third byte for two-byte results.
     */
    private
    byte[] buildBytes(int length, byte first, byte second, byte third) {
        byte[] bytes = new byte[length];
        bytes[0] = first;
        if (length > 1) {
            bytes[1] = second;
        }
        if (length > 2) {
            bytes[2] = third;
        }

        return bytes;
    }

    public
    void setNewLineMode(boolean enabled) {
        newLineMode = enabled;
    }

    /**
     * Limits cursorCol to half the width after a row turns double width or double height; the
     * check reads only cursorCol and screen.WIDTH.
     */
    private
    void clampColumnToHalf(int i) {
        if (cursorCol > screen.WIDTH / 2) {
            cursorCol = screen.WIDTH / 2;
        }
    }

    /**
     * Keeps the column within the row's width: half of screen.WIDTH on a double-width row, for
     * example 40 on an 80-column screen. It raises no column below 1 and leaves the row alone, so
     * callers bound those themselves.
     */
    private
    void clampCursor() {
        if (screen.isDoubleWidth(cursorRow)) {
            if (cursorCol > screen.WIDTH / 2) {
                cursorCol = screen.WIDTH / 2;
            }
        }
        else if (cursorCol > screen.WIDTH) {
            cursorCol = screen.WIDTH;
        }
    }

    /**
     * Handles each byte after ESC [. parseState goes to 0 first; parameter bytes, prefixes and
     * intermediates set it back to 2, while a final byte runs its command and leaves it at 0. A
     * final not listed, or a case that breaks out, ends the sequence with no effect. sawQuestion,
     * sawQuote, sawBang and secondaryDaRequest carry earlier prefixes and intermediates to the
     * final.
     */
    private
    void handleCsi(byte b) {
        inNumber = false;
        parseState = 0;
        switch ((char) b) {
        // Backspace inside a sequence drops the last parameter byte and keeps parsing; with an
        // empty buffer it ends the sequence.
        case BS:
            if (bufferLen > 0) {
                parseState = 2;
                bufferLen--;
                return;
            }
            break;
        // ESC inside a sequence abandons it and begins a new escape.
        case ESC:
            bufferLen = 0;
            parseState = 1;
            return;
        case '!':
            sawBang = true;
            parseState = 2;
            return;
        case '"':
            sawQuote = true;
            parseState = 2;
            return;
        // Digits and ';' are collected into paramBuf for parseParams.
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
        case ';':
            sawBang = false;
            sawQuote = false;
            // The byte is stored first but counted only by bufferLen++ below. For ESC [ 0 0 5 the
            // first '0' is kept, the second is dropped because every held byte is '0', and '5'
            // follows, giving 05 and the value 5.
            paramBuf[bufferLen] = b;
            // leading zeros are not stored
            if (bufferLen > 0 && b == '0') {
                int i;
                for (i = 0; i < bufferLen; i++) {
                    if (paramBuf[i] != '0') {
                        break;
                    }
                }

                if (i == bufferLen) {
                    parseState = 2;
                    return;
                }
            }
            // When the count reaches 20 the sequence is dropped: bufferLen returns to 0 and
            // parseState stays 0, so the bytes that follow are read as plain text.
            bufferLen++;
            if (bufferLen < paramBuf.length) {
                parseState = 2;
                inNumber = true;
            }
            else {
                bufferLen = 0;
            }
            return;
        case '=': {
            String s = "Not implemented";
            response = new byte[s.length()];
            s.getBytes(0, s.length(), response, 0);
            responseReady = true;
            return;
        }
        case '>':
            secondaryDaRequest = true;
            parseState = 2;
            return;
        case '?':
            // '?' sets sawQuestion. This switches h and l to the private mode numbers and J and K
            // to the unprotected erase. Plain text and ESC clear it.
            sawQuestion = true;
            parseState = 2;
            return;
        case '@':
            parseParams();
            // A count of 0 inserts one. The loop never runs more than the screen width.
            if (params[0] == 0) {
                params[0] = 1;
            }
            for (int i = 0; i < params[0] && i < screen.WIDTH; i++) {
                // Each step shifts the row right at the cursor through insertChar and then blanks
                // the cursor cell.
                screen.insertChar(cursorRow, cursorCol);
                screen.write(' ', cursorRow, cursorCol);
            }
            return;
        // Cursor up acts only with exactly one parameter. From a row at or below top it stops at
        // top, from above the region at row 1; with top 5 and the cursor on row 10, ESC [ 20 A
        // leaves it on row 5.
        case 'A':
            parseParams();
            if (paramCount == 1) {
                int i = params[0];
                if (i == 0) {
                    i = 1;
                }
                if (cursorRow >= top) {
                    cursorRow -= i;
                    if (cursorRow < top) {
                        cursorRow = top;
                    }
                }
                else {
                    cursorRow -= i;
                    if (cursorRow < 1) {
                        cursorRow = 1;
                    }
                }
                clampCursor();
            }
            return;
        // Cursor down mirrors cursor up: from a row at or above bottom it stops at bottom,
        // otherwise at the last screen row. The count is first capped at the height.
        case 'B':
            parseParams();
            if (paramCount == 1) {
                int i = params[0];
                if (i == 0) {
                    i = 1;
                }
                if (i > screen.HEIGHT) {
                    i = screen.HEIGHT;
                }
                if (cursorRow <= bottom) {
                    cursorRow += i;
                    if (cursorRow > bottom) {
                        cursorRow = bottom;
                    }
                }
                else {
                    cursorRow += i;
                    if (cursorRow > screen.HEIGHT) {
                        cursorRow = screen.HEIGHT;
                    }
                }
                clampCursor();
            }
            return;
        // Cursor right ignores the margins and stops at the last column; with two parameters it
        // moves nothing but still clamps.
        case 'C':
            parseParams();
            if (paramCount == 1) {
                int i = params[0];
                if (i == 0) {
                    i = 1;
                }
                if (i > screen.WIDTH) {
                    i = screen.WIDTH;
                }
                cursorCol += i;
                if (cursorCol > screen.WIDTH) {
                    cursorCol = screen.WIDTH;
                }
            }
            clampCursor();
            return;
        case 'D':
            parseParams();
            if (paramCount == 1) {
                int i = params[0];
                if (i == 0) {
                    i = 1;
                }
                cursorCol -= i;
                if (cursorCol < 1) {
                    cursorCol = 1;
                }
            }
            clampCursor();
            return;
        // Cursor position reads row;column, where 0 or a missing value means 1 and large values
        // are capped to the screen. In origin mode the row counts from top, so with top 5, ESC [ 3
        // ; 7 H puts the cursor on row 7, column 7; the cap applied after that is the screen
        // height, not bottom.
        case 'f':
        case 'H':
            parseParams();
            if (params[0] > screen.HEIGHT) {
                params[0] = screen.HEIGHT;
            }
            if (params[1] > screen.WIDTH) {
                params[1] = screen.WIDTH;
            }
            if (params[0] == 0) {
                params[0] = 1;
            }
            if (originMode) {
                cursorRow = params[0] - 1 + top;
            }
            else {
                cursorRow = params[0];
            }
            if (cursorRow > screen.HEIGHT) {
                cursorRow = screen.HEIGHT;
            }
            if (cursorRow == 0) {
                cursorRow = 1;
            }
            cursorCol = params[1];
            if (cursorCol > screen.WIDTH) {
                cursorCol = screen.WIDTH;
            }
            if (cursorCol == 0) {
                cursorCol = 1;
            }
            clampCursor();
            wrapPending = false;
            return;
        // Erase in display, for each parameter in turn: 0 from the cursor to the end, 1 from the
        // start through the cursor cell, 2 the whole screen. Attributes are reset while erasing so
        // the blanks carry defaults, then restored. With the ? prefix the writeUnprotected and
        // fillLineUnprotected calls are used.
        case 'J':
            parseParams();

            short savedState = screen.getAttributes();
            screen.resetAttributes();
            for (int i = 0; i < paramCount; i++) {
                switch (params[i]) {
                case 0:
                    if (sawQuestion) {
                        for (int col = cursorCol; col <= screen.WIDTH; col++) {
                            screen.writeUnprotected(' ', cursorRow, col);
                        }
                        for (int row = cursorRow + 1; row <= screen.HEIGHT; row++) {
                            screen.fillLineUnprotected(row, ' ', true);
                        }
                    }
                    else {
                        for (int col = cursorCol; col <= screen.WIDTH; col++) {
                            screen.write(' ', cursorRow, col);
                        }
                        for (int row = cursorRow + 1; row <= screen.HEIGHT; row++) {
                            screen.fillLine(row, ' ', true);
                        }
                    }
                    break;

                case 1:
                    if (sawQuestion) {
                        for (int col = 1; col <= cursorCol; col++) {
                            screen.writeUnprotected(' ', cursorRow, col);
                        }
                        for (int row = 1; row < cursorRow; row++) {
                            screen.fillLineUnprotected(row, ' ', true);
                        }
                    }
                    else {
                        for (int col = 1; col <= cursorCol; col++) {
                            screen.write(' ', cursorRow, col);
                        }
                        for (int row = 1; row < cursorRow; row++) {
                            screen.fillLine(row, ' ', true);
                        }
                    }
                    break;

                case 2:
                    if (sawQuestion) {
                        for (int row = 1; row <= screen.HEIGHT; row++) {
                            screen.fillLineUnprotected(row, ' ', true);
                        }
                    }
                    else {
                        for (int row = 1; row <= screen.HEIGHT; row++) {
                            screen.fillLine(row, ' ', true);
                        }
                    }
                    break;
                }
            }
            screen.setAttributes(savedState);
            clampCursor();
            return;

        // Erase in line works like erase in display on the cursor row alone: 0 to the end, 1 up to
        // and including the cursor, 2 the whole line; the ? prefix again selects the unprotected
        // calls.
        case 'K':
            parseParams();
            savedState = screen.getAttributes();
            screen.resetAttributes();
            for (int i = 0; i < paramCount; i++) {
                switch (params[i]) {
                case 0:
                    if (sawQuestion) {
                        for (int col = cursorCol; col <= screen.WIDTH; col++) {
                            screen.writeUnprotected(' ', cursorRow, col);
                        }
                    }
                    else {
                        for (int col = cursorCol; col <= screen.WIDTH; col++) {
                            screen.write(' ', cursorRow, col);
                        }
                    }
                    break;

                case 1:
                    if (sawQuestion) {
                        for (int col = 1; col <= cursorCol; col++) {
                            screen.writeUnprotected(' ', cursorRow, col);
                        }
                    }
                    else {
                        for (int col = 1; col <= cursorCol; col++) {
                            screen.write(' ', cursorRow, col);
                        }
                    }
                    break;

                case 2:
                    if (sawQuestion) {
                        for (int col = 1; col <= screen.WIDTH; col++) {
                            screen.writeUnprotected(' ', cursorRow, col);
                        }
                    }
                    else {
                        screen.fillLine(cursorRow, ' ', false);
                    }
                    break;
                }
            }
            screen.setAttributes(savedState);
            clampCursor();
            return;

        // Insert lines scrolls down from the cursor row. Inside the margins it acts on cursor row
        // to bottom, above top on cursor row to top - 1, and below bottom on bottom + 1 to the
        // cursor row. With top 5, bottom 20 and the cursor on row 2, ESC [ L scrolls rows 2 to 4.
        // The cursor then goes to column 1.
        case 'L':
            parseParams();
            int i = params[0];
            if (i == 0) {
                i = 1;
            }
            if (i > screen.HEIGHT) {
                i = screen.HEIGHT;
            }
            if (cursorRow < top) {
                screen.scrollDown(i, cursorRow, top - 1);
            }
            else if (cursorRow > bottom) {
                screen.scrollDown(i, bottom + 1, cursorRow);
            }
            else {
                screen.scrollDown(i, cursorRow, bottom);
            }
            cursorCol = 1;
            clampCursor();
            return;

        // Delete lines uses the same row ranges as insert lines but scrolls up.
        case 'M':
            parseParams();
            i = params[0];
            if (i == 0) {
                i = 1;
            }
            if (i > screen.HEIGHT) {
                i = screen.HEIGHT;
            }
            if (cursorRow < top) {
                screen.scrollUp(i, cursorRow, top - 1);
            }
            else if (cursorRow > bottom) {
                screen.scrollUp(i, bottom + 1, cursorRow);
            }
            else {
                screen.scrollUp(i, cursorRow, bottom);
            }
            cursorCol = 1;
            clampCursor();
            return;

        // Deletes characters at the cursor, at most the screen width of them; a count of 0 deletes
        // one.
        case 'P':
            parseParams();
            if (params[0] == 0) {
                params[0] = 1;
            }
            for (i = 0; i < params[0] && i < screen.WIDTH; i++) {
                screen.deleteChar(cursorRow, cursorCol);
            }

            return;

        case 'X':
            parseParams();
            savedState = screen.getAttributes();
            screen.resetAttributes();
            i = params[0];
            // A count of 0 erases one cell, as in most other commands.
            if (i == 0) {
                i = 1;
            }
            // Erasing runs from the cursor and stops at the row end, so ESC [ 5 X at column 78 of
            // 80 blanks three cells; the cursor does not move.
            for (int col = cursorCol; i > 0 && col <= screen.WIDTH; col++) {
                screen.write(' ', cursorRow, col);
                i--;
            }

            screen.setAttributes(savedState);
            return;

        // Device attributes: after the > prefix the secondary reply is sent, otherwise the primary
        // one; parameters are not parsed, so secondaryDaRequest alone decides. In eight-bit mode
        // the first byte of the reply becomes -101, the byte handleChar treats as ESC [.
        case 'c':
            if (secondaryDaRequest) {
                secondaryDaRequest = false;
                String s;
                if (eightBitMode) {
                    s = "#>1;1;0c";
                }
                else {
                    s = new StringBuffer().append(ESC).append("[>1;1;0c").toString();
                }
                response = new byte[s.length()];
                s.getBytes(0, s.length(), response, 0);
                if (eightBitMode) {
                    response[0] = -101;
                }
                responseReady = true;
            }
            else {
                String s;
                if (eightBitMode) {
                    s = "#?62;1;6c";
                }
                else {
                    s = new StringBuffer().append(ESC).append("[?62;1;6c").toString();
                }
                response = new byte[s.length()];
                s.getBytes(0, s.length(), response, 0);
                if (eightBitMode) {
                    response[0] = -101;
                }
                responseReady = true;
            }
            return;

        // Tab clear: 3 removes every stop in columns 1 to 132 and 0 removes the stop at the cursor
        // (1 means no stop); any other value ends the sequence.
        case 'g':
            parseParams();
            if (params[0] == 3) {
                for (i = 1; i <= 132; i++) {
                    tabStops[i] = 1;
                }

                return;
            }
            if (params[0] == 0) {
                tabStops[cursorCol] = 1;
                return;
            }
            break;

        // Set mode: without ? it handles modes 20, 4 and 12, and with ? the private modes below.
        // Unlisted numbers are ignored.
        case 'h':
            parseParams();
            if (!sawQuestion) {
                for (i = 0; i < paramCount; i++) {
                    switch (params[i]) {
                    case 20:
                        newLineMode = true;
                        break;
                    case 4:
                        insertMode = true;
                        break;
                    // Setting mode 12 turns localEcho off; resetModes turns it on when mode 12 is
                    // reset.
                    case 12:
                        localEcho = false;
                        break;
                    }
                }

            }
            else {
                for (i = 0; i < paramCount; i++) {
                    switch (params[i]) {
                    // Private mode 3 switches to 132 columns, blanks every line using the
                    // cursorRow field as the loop counter, then homes the cursor. resetModes does
                    // the same for 80 columns.
                    case 3:
                        screen.setColumns(132);
                        wrapPending = false;
                        for (cursorRow = 1; cursorRow <= screen.HEIGHT; cursorRow++) {
                            screen.fillLine(cursorRow, ' ', false);
                        }
                        cursorCol = 1;
                        cursorRow = 1;
                        break;

                    case 5:
                        screen.setReverseScreen(true);
                        break;
                    // Origin mode also homes the cursor, to column 1 of the top margin.
                    case 6:
                        originMode = true;
                        cursorCol = 1;
                        cursorRow = top;
                        break;

                    case 7:
                        autoWrap = true;
                        break;
                    case 8:
                        autoRepeat = true;
                        break;
                    case 25:
                        cursorVisible = true;
                        break;
                    case 1:
                        appKeys = true;
                        break;
                    }
                }
            }
            clampCursor();
            return;

        // Reset mode goes to resetModes, which mirrors the set branch above.
        case 'l':
            resetModes();
            return;

        // Applies each parameter in order, so ESC [ 0 ; 1 m resets and then sets bold; numbers not
        // listed, colours among them, are ignored.
        case 'm':
            parseParams();
            for (i = 0; i < paramCount; i++) {
                switch (params[i]) {
                case 0:
                    screen.resetAttributes();
                    break;

                case 1:
                    screen.setBold(true);
                    break;

                case 4:
                    screen.setUnderline(true);
                    break;

                case 5:
                    screen.setBlink(true);
                    break;

                case 7:
                    screen.setReverse(true);
                    break;

                case 22:
                    screen.setBold(false);
                    break;

                case 24:
                    screen.setUnderline(false);
                    break;

                case 25:
                    screen.setBlink(false);
                    break;

                case 27:
                    screen.setReverse(false);
                    break;
                }
            }

            clampCursor();
            return;

        // Device status report, chosen by the first parameter: 5 reports status, 6 reports the
        // cursor, 15, 25 and 26 send fixed replies, and other values send nothing. Each reply
        // follows the eight-bit rule used for device attributes.
        case 'n':
            parseParams();
            switch (params[0]) {
            case 5:
                String s;
                if (eightBitMode) {
                    s = "#0n";
                }
                else {
                    s = new StringBuffer().append(ESC).append("[0n").toString();
                }
                response = new byte[s.length()];
                s.getBytes(0, s.length(), response, 0);
                if (eightBitMode) {
                    response[0] = -101;
                }
                responseReady = true;
                return;

            case 6:
                // In origin mode the row counts from the top margin, as CUP counts it.
                if (eightBitMode) {
                    s = new StringBuffer().append("#").append(originMode ? cursorRow - top + 1 : cursorRow)
                                          .append(";").append(cursorCol)
                                          .append("R").toString();
                }
                else {
                    // For example, in seven-bit mode with the cursor on row 7, column 12, top 5
                    // and origin mode on, the reply is ESC [ 3 ; 12 R.
                    s = new StringBuffer().append(ESC).append("[").append(originMode ? cursorRow - top + 1 : cursorRow)
                                          .append(";").append(cursorCol)
                                          .append("R").toString();
                }
                response = new byte[s.length()];
                s.getBytes(0, s.length(), response, 0);
                if (eightBitMode) {
                    response[0] = -101;
                }
                responseReady = true;
                return;

            case 25:
                if (eightBitMode) {
                    s = "#?21n";
                }
                else {
                    s = new StringBuffer().append(ESC).append("[?21n").toString();
                }
                response = new byte[s.length()];
                s.getBytes(0, s.length(), response, 0);
                if (eightBitMode) {
                    response[0] = -101;
                }
                responseReady = true;
                return;

            case 15:
                if (eightBitMode) {
                    s = "#?13n";
                }
                else {
                    s = new StringBuffer().append(ESC).append("[?13n").toString();
                }
                response = new byte[s.length()];
                s.getBytes(0, s.length(), response, 0);
                if (eightBitMode) {
                    response[0] = -101;
                }
                responseReady = true;
                return;

            case 26:
                if (eightBitMode) {
                    s = "#?27;1;0;1n";
                }
                else {
                    s = new StringBuffer().append(ESC).append("[?27;1;0;1n").toString();
                }
                response = new byte[s.length()];
                s.getBytes(0, s.length(), response, 0);
                if (eightBitMode) {
                    response[0] = -101;
                }
                responseReady = true;
                return;
            }
            return;

        // Swaps screen state as described at the altSaved fields. Plain ESC [ s parses as one
        // parameter of 0, so it also switches while mainScreen is false. Any other combination
        // ends the sequence with no change.
        case 's':
            parseParams();
            if (paramCount == 1) {
                if (params[0] == 0 &&
                    !mainScreen) {
                    mainSavedCol = cursorCol;
                    mainSavedRow = cursorRow;
                    mainSavedTop = top;
                    mainSavedBottom = bottom;
                    mainSavedAttr = screen.getAttributes();
                    mainSavedWrap = wrapPending;
                    mainScreen = true;
                    savedBottomA = savedBottomB;
                    cursorCol = altSavedCol;
                    cursorRow = altSavedRow;
                    clampCursor();
                    top = altSavedTop;
                    bottom = altSavedBottom;
                    screen.setAttributes(altSavedAttr);
                    wrapPending = altSavedWrap;
                    return;
                }
                if (params[0] == 1 &&
                    mainScreen) {
                    altSavedCol = cursorCol;
                    altSavedRow = cursorRow;
                    altSavedTop = top;
                    altSavedBottom = bottom;
                    altSavedAttr = screen.getAttributes();
                    altSavedWrap = wrapPending;
                    mainScreen = false;
                    savedBottomA = screen.HEIGHT;
                    cursorCol = mainSavedCol;
                    cursorRow = mainSavedRow;
                    clampCursor();
                    top = mainSavedTop;
                    bottom = mainSavedBottom;
                    screen.setAttributes(mainSavedAttr);
                    wrapPending = mainSavedWrap;
                    return;
                }
            }
            break;

        // With the " intermediate, 1 calls setProtected(true) and 0 or 2 call setProtected(false);
        // without it, or with another value, the sequence ends with no change.
        case 'q':
            if (sawQuote) {
                sawQuote = false;
                parseParams();
                switch (params[0]) {
                case 0:
                case 2:
                    screen.setProtected(false);
                    return;

                case 1:
                    screen.setProtected(true);
                    return;
                }
            }
            break;

        // With a first parameter of 2, a second parameter of 1 runs a full resetTerminal and any
        // other blanks every line and homes the cursor. Other first parameters do nothing but
        // clampCursor.
        case 'y':
            parseParams();
            if (params[0] == 2) {
                if (params[1] != 1) {
                    for (cursorRow = 1; cursorRow <= screen.HEIGHT; cursorRow++) {
                        screen.fillLine(cursorRow, ' ', false);
                    }
                    cursorCol = 1;
                    cursorRow = 1;
                }
                else {
                    resetTerminal();
                }
            }
            clampCursor();
            return;

        // Three forms share p. With " the first parameter picks the level: 61 sets ansiMode,
        // anything else clears it and sets eightBitMode unless the second parameter is 1. With !
        // it is a full reset. Otherwise a nonzero n, capped at the height, becomes bottom and the
        // saved bottoms, mainSavedTop becomes n + 1 and the cursor goes home; when n equals the
        // height mainSavedRow and mainSavedTop are 1.
        case 'p':
            if (sawQuote) {
                parseParams();
                if (params[0] == 61) {
                    ansiMode = true;
                }
                else {
                    ansiMode = false;
                    if (params[1] == 1) {
                        eightBitMode = false;
                    }
                    else {
                        eightBitMode = true;
                    }
                }
                sawQuote = false;
                return;
            }
            if (sawBang) {
                resetTerminal();
                sawBang = false;
                return;
            }
            parseParams();
            i = params[0];
            if (i != 0) {
                if (i > screen.HEIGHT) {
                    i = screen.HEIGHT;
                }
                mainScreen = true;
                altSavedCol = 1;
                altSavedRow = 1;
                mainSavedCol = 1;
                mainSavedRow = screen.HEIGHT;
                savedBottomA = i;
                savedBottomB = i;
                bottom = i;
                altSavedBottom = i;
                mainSavedTop = i + 1;

                if (i == screen.HEIGHT) {
                    mainSavedRow = 1;
                    mainSavedTop = 1;
                }
                cursorCol = 1;
                cursorRow = 1;
                clampCursor();
            }
            return;

        case 'r':
            parseParams();
            // An omitted or 0 bottom means the last row, and a 0 for top means row 1.
            if (paramCount == 1 ||
                params[1] == 0) {
                params[1] = screen.HEIGHT;
            }
            if (params[0] == 0) {
                params[0] = 1;
            }
            // The region needs at least two lines inside the screen. For example, ESC [ 5 ; 5 r
            // leaves the margins as they are. On success the cursor goes home: row 1, or the new
            // top in origin mode.
            if (params[0] > screen.HEIGHT || params[1] > screen.HEIGHT ||
                params[1] - params[0] < 1) {
                break;
            }

            top = params[0];
            bottom = params[1];
            cursorCol = 1;
            cursorRow = originMode ? top : 1;
            clampCursor();
            return;

        // Terminal parameters request: a first parameter of 0 gets the reply that begins with 2,
        // any other value the one that begins with 3; the rest of the reply is fixed.
        case 'x':
            parseParams();
            String s;
            if (params[0] == 0) {
                if (eightBitMode) {
                    s = "#2;1;1;128;128;1;0x";
                }
                else {
                    s = new StringBuffer().append(ESC).append("[2;1;1;128;128;1;0x").toString();
                }
            }
            else if (eightBitMode) {
                s = "#3;1;1;128;128;1;0x";
            }
            else {
                s = new StringBuffer().append(ESC).append("[3;1;1;128;128;1;0x").toString();
            }
            response = new byte[s.length()];
            s.getBytes(0, s.length(), response, 0);
            if (eightBitMode) {
                response[0] = -101;
            }
            responseReady = true;
            return;
        }
    }

    /**
     * Parses a definition made of a name, spaces and a byte sequence, and stores the bytes in
     * keySequences. The first letter picks the group: U, D, L, R for arrows; H, E and P for Home,
     * End and paging (U at index 2 means Page Up); f and F for plain and shifted function keys
     * numbered at index 1; c and C for control and control-shift numbered at index 2. Strings over
     * 60 characters or starting with a space or control character are ignored; an empty string
     * makes charAt(0) throw.
     */
    public
    void defineKeySequence(String s) {
        byte keyBuffer[] = new byte[80];
        if (s.charAt(0) <= ' ' || s.length() > 60) {
            return;
        }
        switch (s.charAt(0)) {
        case 'C':
            // When index 3 is a space the number is the single digit at index 2, giving base +
            // digit - 1; otherwise indexes 2 and 3 form two digits, so 12 gives base + 11.
            if (s.charAt(3) == ' ') {
                keySlot = CTRL_SHIFT_KEY_BASE + (s.charAt(2) - 49);
            }
            else {
                keySlot = CTRL_SHIFT_KEY_BASE + (s.charAt(2) - 48) * 10 + (s.charAt(3) - 48) - 1;
            }
            break;

        case 'D':
            keySlot = DOWN;
            break;

        case 'E':
            keySlot = END_KEY;
            break;

        case 'F':
            // Shifted function keys use the same rule as f below, counted from SHIFT_KEY_BASE.
            if (s.charAt(2) == ' ') {
                keySlot = SHIFT_KEY_BASE + (s.charAt(1) - 49);
            }
            else {
                keySlot = SHIFT_KEY_BASE + (s.charAt(1) - 48) * 10 + (s.charAt(2) - 48) - 1;
            }
            break;

        case 'H':
            keySlot = HOME_KEY;
            break;

        case 'L':
            keySlot = LEFT;
            break;

        case 'P':
            if (s.charAt(2) == 'U') {
                keySlot = PGUP_KEY;
            }
            else {
                keySlot = PGDN_KEY;
            }
            break;

        case 'R':
            keySlot = RIGHT;
            break;

        case 'U':
            keySlot = UP;
            break;

        case 'c':
            if (s.charAt(3) == ' ') {
                keySlot = CTRL_KEY_BASE + (s.charAt(2) - 49);
            }
            else {
                keySlot = CTRL_KEY_BASE + (s.charAt(2) - 48) * 10 + (s.charAt(3) - 48) - 1;
            }
            break;

        // "f1 ..." lands in slot 4 + 0 = 4 and "f12 ..." in slot 4 + 12 - 1 = 15.
        case 'f':
            if (s.charAt(2) == ' ') {
                keySlot = PLAIN_KEY_BASE + (s.charAt(1) - 49);
            }
            else {
                keySlot = PLAIN_KEY_BASE + (s.charAt(1) - 48) * 10 + (s.charAt(2) - 48) - 1;
            }
            break;
        }
        // Skips the name up to its first space and then the spaces after it, leaving i on the
        // first byte of the sequence.
        int     i;
        for (i = 0; i < s.length(); i++) {
            char    c = s.charAt(i);
            if (c == ' ') {
                break;
            }
        }

        for (; i < s.length(); i++) {
            char    c = s.charAt(i);
            if (c != ' ') {
                break;
            }
        }

        // the sequence may hold backslash escapes of up to three octal digits
        int     keyBufLen = 0;
        // These track an open backslash escape. For \033[A the backslash opens it, 0, 3 and 3
        // build 27, and '[' is not an octal digit, so 27 is stored and i steps back to read '['
        // again as text; the result is 27, '[', 'A'.
        boolean foundEscape = false;
        int     escapeValue = 0;
        int     escapeDigitCount = 0;
        // The sequence ends at the first space or control character.
        for (; i < s.length(); i++) {
            char    c = s.charAt(i);
            if (c <= ' ') {
                break;
            }

            // A backslash while an escape is open stores that value, 0 if no digits came, and
            // opens the next escape at once.
            if (c == '\\') {
                if (foundEscape) {
                    keyBuffer[keyBufLen] = (byte) escapeValue;
                    keyBufLen++;
                    escapeValue = 0;
                    escapeDigitCount = 0;
                }
                else {
                    foundEscape = true;
                }
            }
            else if (foundEscape) {
                if (escapeDigitCount < 3 && c >= '0' && c <= '7') {
                    escapeValue *= 8;
                    escapeValue += c - 48;
                    escapeDigitCount++;
                }
                else {
                    keyBuffer[keyBufLen] = (byte) escapeValue;
                    keyBufLen++;
                    escapeValue = 0;
                    escapeDigitCount = 0;
                    --i;
                    foundEscape = false;
                }
            }
            else {
                keyBuffer[keyBufLen] = (byte) c;
                keyBufLen++;
            }
        }

        // An escape still open at the end of the string is stored too, so a trailing \7 gives byte
        // 7.
        if (foundEscape) {
            keyBuffer[keyBufLen] = (byte) escapeValue;
            keyBufLen++;
        }
        // The slot gets an array of exactly keyBufLen bytes, which may be empty.
        keySequences[keySlot] = new byte[keyBufLen];
        for (i = 0; i < keyBufLen; i++) {
            keySequences[keySlot][i] = keyBuffer[i];
        }

    }

    /**
     * Feeds each character of s to the handler for the current parseState; handlers set the state
     * for the next character, so a sequence may span several calls. Every state but 0 gets the
     * character cast to a byte. After each character the watch cell is checked, and the result
     * says whether a reply waits for read.
     */
    public
    boolean write(String s) {
        int     length = s.length();

        for (int i = 0; i < length; i++) {
            char   c = s.charAt(i);
            byte   b = (byte) c;

            switch (parseState) {
            case 0:
                handleChar(c);
                break;
            case 1:
                handleEscape(b);
                break;
            case 2:
                handleCsi(b);
                break;
            case 3:
                handleLineAttr(b);
                break;
            case 4:
                handleCharsetG0(b);
                break;
            case 5:
                handleCharsetG1(b);
                break;
            case 6:
                handleCursorAddress(b);
                break;
            case 7:
                feedStringState(b);
                break;
            }
            if (watchEnabled && cursorCol == watchCol && cursorRow == watchRow) {
                watchEnabled = false;
            }
        }
        return responseReady;
    }

    /**
     * Blanks every line and returns cursor, margins, saved screen sets, attributes, tab stops and
     * modes to their start values. newLineMode, the ESC 7 saved state, keySequences, the
     * answerback and any pending reply are left as they are.
     */
    public
    void resetTerminal() {
        for (cursorRow = 1; cursorRow <= screen.HEIGHT; cursorRow++) {
            screen.fillLine(cursorRow, ' ', true);
        }
        cursorCol = 1;
        cursorRow = 1;
        altSavedCol = 1;
        altSavedRow = 1;
        mainSavedCol = 1;
        mainSavedRow = 1;
        savedBottomA = screen.HEIGHT;
        savedBottomB = screen.HEIGHT;
        bottom = screen.HEIGHT;
        savedBottomC = screen.HEIGHT;
        altSavedBottom = screen.HEIGHT;
        mainSavedBottom = screen.HEIGHT;
        mainSavedTop = screen.HEIGHT;
        screen.resetAttributes();
        sawQuestion = false;
        secondaryDaRequest = false;
        wrapPending = false;
        mainScreen = true;
        top = 1;
        altSavedTop = 1;
        altSavedAttr = 0;
        mainSavedAttr = 0;
        altSavedWrap = false;
        mainSavedWrap = false;
        inNumber = false;
        insertMode = false;
        autoWrap = true;
        unused3 = false;
        originMode = false;
        g0Charset = 0;
        g1Charset = 0;
        activeCharset = 0;
        g0Active = true;
        autoRepeat = true;
        appKeys = false;
        vt52Mode = false;
        sawQuote = false;
        sawSpace = false;
        sawBang = false;
        eightBitMode = false;
        localEcho = false;
        ansiMode = false;
        cursorVisible = true;
        initTabStops();
        clampCursor();
    }

    public
    boolean isNewLineMode() {
        return newLineMode;
    }

    /**
     * Handles a character in plain-text state: C1 bytes are routed to handleEscape, printable
     * characters are written at the cursor, and the listed C0 controls move the cursor or change
     * state. Other control characters are ignored.
     */
    private
    void handleChar(char c) {
        byte    b = (byte) c;
        // 8-bit C1 controls stand for their ESC sequences
        if (b > -128) {
            // -101 acts as ESC [, -112 as ESC P, -115 as ESC M, -124 as ESC D and -113 as ESC
            // followed by byte 79; each first clears the prefix flags as a plain ESC does.
            if (b == -101) {
                sawQuestion = false;
                secondaryDaRequest = false;
                handleEscape((byte) 91);
                return;
            }
            if (b == -112) {
                secondaryDaRequest = false;
                sawQuestion = false;
                handleEscape((byte) 80);
                return;
            }
            if (b == -115) {
                secondaryDaRequest = false;
                sawQuestion = false;
                handleEscape((byte) 77);
                return;
            }
            if (b == -124) {
                secondaryDaRequest = false;
                sawQuestion = false;
                handleEscape((byte) 68);
                return;
            }
            if (b == -113) {
                secondaryDaRequest = false;
                sawQuestion = false;
                handleEscape((byte) 79);
                return;
            }
        }
        // A pending wrap is carried out first, only while the cursor is still in the last column;
        // insert mode then shifts the row right before the write.
        if (c >= ' ') {
            if (wrapPending && cursorCol == screen.WIDTH) {
                cursorCol = 1;
                if (cursorRow == bottom) {
                    screen.scrollUp(1, top, bottom);
                }
                else if (cursorRow < screen.HEIGHT) {
                    cursorRow++;
                }
            }
            wrapPending = false;
            if (insertMode) {
                screen.insertChar(cursorRow, cursorCol);
            }
            if (activeCharset != 0) {
                screen.setGraphics(true);
                screen.write(c, cursorRow, cursorCol);
                screen.setGraphics(false);
            }
            else {
                screen.write(c, cursorRow, cursorCol);
            }
            // The cursor advances except in the last column, where autoWrap sets wrapPending
            // instead: on an 80-column screen the 80th character leaves the cursor at column 80
            // and the 81st goes to column 1 of the next line.
            if (cursorCol < screen.WIDTH) {
                cursorCol++;
            }
            else if (autoWrap) {
                wrapPending = true;
            }
            clampCursor();
            return;
        }
        switch ((char) b) {
        // Backspace stops at column 1 and leaves wrapPending as it is.
        case BS:
            if (cursorCol > 1) {
                cursorCol--;
                clampCursor();
            }
            return;

        // In newline mode a line feed also returns to column 1.
        case LF:
            if (newLineMode) {
                cursorCol = 1;
            }
            // The region scrolls only when the cursor is on bottom; below bottom the cursor moves
            // down until the last row and then stays.
            if (cursorRow == bottom) {
                screen.scrollUp(1, top, bottom);
            }
            else if (cursorRow < screen.HEIGHT) {
                cursorRow++;
            }
            clampCursor();
            return;

        case CR:
            cursorCol = 1;
            clampCursor();
            return;

        // SO makes the G1 set active and SI the G0 set. g0Active records which one is active,
        // so later ESC ( or ESC ) changes apply only to the active set.
        case SO:
            activeCharset = g1Charset;
            g0Active = false;
            return;

        case SI:
            activeCharset = g0Charset;
            g0Active = true;
            return;

        // ENQ queues the whole answerback as the reply, even when it is empty.
        case 5:   // '\005'
            response = new byte[answerback.length()];
            answerback.getBytes(0, answerback.length(), response, 0);
            responseReady = true;
            return;

        case TAB:
            // Stepping once before the search lets a cursor already on a stop reach the next one,
            // so from column 9 it goes to 17.
            if (cursorCol < screen.WIDTH) {
                cursorCol++;
            }
            // The cursor moves to the next stop. For example, from column 3 it reaches 9.
            // With no stop left it stops at the last column.
            for (; tabStops[cursorCol] != 0 && cursorCol < screen.WIDTH; cursorCol++) {
                ;
            }
            clampCursor();
            return;

        // ESC starts an escape and clears prefix flags left by an earlier CSI sequence.
        case ESC:
            parseState = 1;
            secondaryDaRequest = false;
            sawQuestion = false;
            return;
        }
    }

    /**
     * Packs the cursor as column plus row times 256: row 3, column 10 gives 10 + 768 = 778.
     * Columns up to 132 fit in the low 8 bits.
     */
    public
    int getCursorPosition() {
        return cursorCol + (cursorRow << 8);
    }

    public
    void setAutoWrap(boolean enabled) {
        autoWrap = enabled;
    }

    /**
     * Mirror of handleCharsetG0 for ESC ); the active set changes only while G1 is active after
     * SO.
     */
    private
    void handleCharsetG1(byte b) {
        parseState = 0;
        switch ((char) b) {
        case ESC:
            parseState = 1;
            break;
        case '0':
            g1Charset = 128;
            break;
        case 'A':
            g1Charset = 0;
            break;
        case 'B':
            g1Charset = 0;
            break;
        default:
            return;
        }
        if (!g0Active) {
            activeCharset = g1Charset;
        }
    }

    /**
     * Reset mode for the final l, using parseParams and sawQuestion like the set branch in
     * handleCsi. Private mode 2 enters VT52 mode, 3 switches to 80 columns, blanks every line and
     * homes the cursor, and 6 leaves origin mode and homes to row 1.
     */
    private
    void resetModes() {
        parseParams();
        if (!sawQuestion) {
            for (int i = 0; i < paramCount; i++) {
                switch (params[i]) {
                case 20:
                    newLineMode = false;
                    break;
                case 4:
                    insertMode = false;
                    break;
                case 12:
                    localEcho = true;
                    break;
                }
            }

        }
        else {
            for (int i = 0; i < paramCount; i++) {
                switch (params[i]) {
                case 2:
                    vt52Mode = true;
                    break;
                case 3:
                    wrapPending = false;
                    screen.setColumns(80);
                    for (cursorRow = 1; cursorRow <= screen.HEIGHT; cursorRow++) {
                        screen.fillLine(cursorRow, ' ', false);
                    }
                    cursorCol = 1;
                    cursorRow = 1;
                    break;
                case 5:
                    screen.setReverseScreen(false);
                    break;
                case 6:
                    originMode = false;
                    cursorCol = 1;
                    cursorRow = 1;
                    break;
                case 7:
                    autoWrap = false;
                    break;
                case 8:
                    autoRepeat = false;
                    break;
                case 25:
                    cursorVisible = false;
                    break;
                case 1:
                    appKeys = false;
                    break;
                }
            }

        }
        clampCursor();
    }

    /**
     * Marks every index 0 to 132 as no stop, then puts stops at 9, 17, 25 and so on up to 129.
     */
    private
    void initTabStops() {
        for (int i = 0; i <= 132; i++) {
            tabStops[i] = 1;
        }

        for (int i = 9; i <= 132; i += 8) {
            tabStops[i] = 0;
        }

    }

    /**
     * Splits paramBuf on ';' into params and sets paramCount to the number of values, at least 1.
     * Empty fields read as 0, so ESC [ ; 5 H gives 0 and 5, and params[1] is zeroed first so a
     * missing second value reads 0. A value past (Integer.MAX_VALUE - 9) / 10 saturates at
     * Integer.MAX_VALUE instead of wrapping.
     */
    private
    void parseParams() {
        paramCount = 0;
        params[0] = 0;
        params[1] = 0;
        int     i = 0;
        for (int k = 0; k < bufferLen; k++) {
            if (paramBuf[k] == ';') {
                params[paramCount] = i;
                paramCount++;
                i = 0;
            }
            else if (paramBuf[k] >= 48 && paramBuf[k] <= 57) {
                if (i > (Integer.MAX_VALUE - 9) / 10) {
                    i = Integer.MAX_VALUE;
                }
                else {
                    i *= 10;
                    i += paramBuf[k] - 48;
                }
            }
        }

        // The last value has no ';' after it and is stored here: for 12;5 the loop stores 12 at
        // the ';' and this line stores 5, leaving paramCount 2.
        params[paramCount] = i;
        paramCount++;
    }

    public
    boolean isCursorVisible() {
        return cursorVisible;
    }

    public
    void setLocalEcho(boolean enabled) {
        localEcho = enabled;
    }

    /**
     * Collects the two VT52 ESC Y bytes, row then column, each offset by 31. Bytes 35 and 40 put
     * the cursor on row 4, column 9; values outside the screen are pulled to the nearest edge. ESC
     * abandons the address and starts a new escape.
     */
    private
    void handleCursorAddress(byte b) {
        inNumber = false;
        parseState = 0;
        if (b == ESC) {
            bufferLen = 0;
            parseState = 1;
            return;
        }
        paramBuf[bufferLen] = b;
        bufferLen++;
        if (bufferLen == 1) {
            parseState = 6;
            return;
        }
        if (bufferLen == 2) {
            // VT52 row and column are sent offset by 31
            cursorRow = paramBuf[0] - 31;
            cursorCol = paramBuf[1] - 31;
            if (cursorRow > screen.HEIGHT) {
                cursorRow = screen.HEIGHT;
            }
            if (cursorRow <= 0) {
                cursorRow = 1;
            }
            if (cursorCol > screen.WIDTH) {
                cursorCol = screen.WIDTH;
            }
            if (cursorCol <= 0) {
                cursorCol = 1;
            }
            clampCursor();
            bufferLen = 0;
        }
    }

    /**
     * Handles the byte after ESC #: 3 and 4 mark the cursor row as the top or bottom half of
     * double height, 6 makes it double width, 5 single width, and 8 fills every line with E. The
     * cursor row is marked in screen.dirty afterwards, whatever the byte.
     */
    private
    void handleLineAttr(byte b) {
        parseState = 0;
        switch ((char) b) {
        case ESC:
            parseState = 1;
            break;
        case '3':
            screen.setDoubleHeightTop(cursorRow);
            clampColumnToHalf(cursorRow);
            break;
        // Double-width rows hold half as many columns, so the column is then limited to WIDTH / 2.
        case '6':
            screen.setSingleWidth(cursorRow);
            screen.setDoubleWidth(cursorRow);
            clampColumnToHalf(cursorRow);
            break;
        case '8':
            for (int i = 1; i <= screen.HEIGHT; i++) {
                screen.fillLine(i, 'E', false);
            }
            break;
        case '4':
            screen.setDoubleHeightBottom(cursorRow);
            clampColumnToHalf(cursorRow);
            break;
        case '5':
            screen.setSingleWidth(cursorRow);
            break;
        }
        screen.dirty[cursorRow] = true;
    }

    /**
     * Returns the bytes to send for an AWT key event. Function keys, and Home, End, Page Up, Page
     * Down and arrows in normal mode, come from keySequences; with appKeys and control held,
     * digits, '-', ',', '.', Delete, arrows and navigation keys give keypad sequences; arrows in
     * VT52 or application mode give cursor-key sequences; Enter gives CR or CR LF. Any other key
     * is sent as its code cast to one byte.
     */
    public
    byte[] encodeKey(Event event) {
        boolean shiftDown = event.shiftDown();
        boolean controlDown = event.controlDown();

        // with auto-repeat off, a repeat of the same key within 500 ms sends a NUL
        if (lastKey == event.key &&
            !autoRepeat &&
            System.currentTimeMillis() < lastKeyTime + 500L) {
            byte    bytes[] = new byte[1];
            bytes[0] = 0;
            lastKeyTime = System.currentTimeMillis();
            return bytes;
        }
        // lastKeyTime is also refreshed on the suppressed path, so a held key keeps sending NUL
        // until 500 ms pass with no repeat.
        lastKey = event.key;
        lastKeyTime = System.currentTimeMillis();

        int     keyIndex = -1;
        // The modifiers pick the group base (control-shift, control, shift or none) and the offset
        // from Event.F1 picks the slot, so shift plus F1 is slot 24.
        if (event.key >= Event.F1 && event.key <= F20) {
            if (controlDown) {
                if (shiftDown) {
                    keyIndex = event.key - Event.F1 + CTRL_SHIFT_KEY_BASE;
                }
                else {
                    keyIndex = event.key - Event.F1 + CTRL_KEY_BASE;
                }
            }
            else if (shiftDown) {
                keyIndex = event.key - Event.F1 + SHIFT_KEY_BASE;
            }
            else {
                keyIndex = event.key - Event.F1 + PLAIN_KEY_BASE;
            }
        }
        else {
            switch (event.key) {
            // Enter with control held leaves keyIndex at -1 and is sent below as its own key code.
            case Event.ENTER:
                if (controlDown) {
                    break;
                }
                byte[] newLineBytes;
                if (newLineMode) {
                    newLineBytes = new byte[2];
                    newLineBytes[0] = CR;
                    newLineBytes[1] = LF;
                }
                else {
                    newLineBytes = new byte[1];
                    newLineBytes[0] = CR;
                }
                return newLineBytes;

            case Event.HOME:
                if (appKeys &&
                    controlDown) {
                    return encodeKeypadKey((byte) 119);
                }
                keyIndex = HOME_KEY;
                break;
            case Event.END:
                if (appKeys &&
                    controlDown) {
                    return encodeKeypadKey((byte) 113);
                }
                keyIndex = END_KEY;
                break;
            case Event.PGUP:
                if (appKeys &&
                    controlDown) {
                    return encodeKeypadKey((byte) 121);
                }
                keyIndex = PGUP_KEY;
                break;
            case Event.PGDN:
                if (appKeys &&
                    controlDown) {
                    return encodeKeypadKey((byte) 115);
                }
                keyIndex = PGDN_KEY;
                break;

            // Without appKeys and control held, these keys leave keyIndex at -1 and are sent as
            // their own code.
            case 45:  // '-'
                if (appKeys &&
                    controlDown) {
                    return encodeKeypadKey((byte) 109);
                }
                break;

            case 44:  // ','
                if (appKeys &&
                    controlDown) {
                    return encodeKeypadKey((byte) 108);
                }
                break;

            case 46:  // '.'
                if (appKeys &&
                    controlDown) {
                    return encodeKeypadKey((byte) 110);
                }
                break;

            // Delete sends the same keypad byte as '.', 110.
            case Event.DELETE:
                if (appKeys &&
                    controlDown) {
                    return encodeKeypadKey((byte) 110);
                }
                break;

            case Event.DOWN:
                if (appKeys &&
                    controlDown) {
                    return encodeKeypadKey((byte) 114);
                }
                if (vt52Mode ||
                    appKeys) {
                    return encodeCursorKey((byte) 66);
                }
                else {
                    keyIndex = DOWN;
                }
                break;
            case Event.UP:
                if (appKeys &&
                    controlDown) {
                    return encodeKeypadKey((byte) 120);
                }
                if (vt52Mode ||
                    appKeys) {
                    return encodeCursorKey((byte) 65);
                }
                else {
                    keyIndex = UP;
                }
                break;
            case Event.RIGHT:
                if (appKeys &&
                    controlDown) {
                    return encodeKeypadKey((byte) 118);
                }
                if (vt52Mode ||
                    appKeys) {
                    return encodeCursorKey((byte) 67);
                }
                else {
                    keyIndex = RIGHT;
                }
                break;
            case Event.LEFT:
                if (appKeys &&
                    controlDown) {
                    return encodeKeypadKey((byte) 116);
                }
                if (vt52Mode ||
                    appKeys) {
                    return encodeCursorKey((byte) 68);
                }
                else {
                    keyIndex = LEFT;
                }
                break;

            // Control plus a digit in application mode sends keypad byte 112 + digit, so 5 gives
            // 117.
            case 48:  // '0'
            case 49:  // '1'
            case 50:  // '2'
            case 51:  // '3'
            case 52:  // '4'
            case 53:  // '5'
            case 54:  // '6'
            case 55:  // '7'
            case 56:  // '8'
            case 57:  // '9'
                if (appKeys &&
                    controlDown) {
                    return encodeKeypadKey((byte) (112 + (event.key - 48)));
                }
                break;
            }
        }
        if (keyIndex != -1) {
            // in 8-bit mode ESC [ is sent as the single CSI byte
            if (!ansiMode && eightBitMode &&
                keySequences[keyIndex][0] == ESC &&
                keySequences[keyIndex][1] == 91) {
                // The two leading bytes become one, so a stored three-byte ESC [ A goes out as
                // -101 followed by A, two bytes. This runs only while ansiMode is false.
                int     sequenceLen = keySequences[keyIndex].length;
                byte    adjusted[] = new byte[sequenceLen - 1];
                adjusted[0] = -101;
                for (int k = 0; k < sequenceLen - 2; k++) {
                    adjusted[k + 1] = keySequences[keyIndex][k + 2];
                }

                return adjusted;
            }
            else {
                // The stored array itself is returned; a slot never defined still holds its
                // initial ten zero bytes, and those are sent.
                return keySequences[keyIndex];
            }
        }
        else {
            byte    bytes[] = new byte[1];
            bytes[0] = (byte) event.key;
            return bytes;
        }
    }

}
