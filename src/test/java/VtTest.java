/*
 * Drives a windowless session's terminal with raw host output, then checks screen cells, cursor
 * position and the terminal's replies. Each test gets a fresh session from TestHost.offscreen, so
 * margins, origin mode and character sets never carry over between tests. The write helper sends
 * output and drains any reply in one step, so each reply is checked against only the sequence that
 * caused it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 2: the host's output on the screen, through telnet's own joining of vt and vidram. */
class VtTest {
  private static final String ESC = "\033";
  private telnet t;

  @BeforeEach
  void session() {
    t = TestHost.offscreen();
  }

  /** Writes host output and returns the terminal's answer, if any. */
  private String write(String s) {
    t.terminal.write(s);
    // ISO-8859-1 maps each reply byte to one char, so an 8-bit introducer such as 0x9b stays a
    // single character.
    return new String(t.terminal.read(), StandardCharsets.ISO_8859_1);
  }

  private String row(int r) {
    return TestHost.row(t, r);
  }

  private String cursor() {
    // The row is packed above the low byte; for example, row 14, column 3 is 14*256+3 = 3587,
    // which gives "14;3".
    int p = t.terminal.getCursorPosition();
    return (p >> 8) + ";" + (p & 0xff);
  }

  @Test
  void screenfulLandsWhereAVt100PutsIt() {
    write(ESC + "[2J" + ESC + "[H" + "first\r\nsecond");
    write(ESC + "[5;10HX" + ESC + "[3;1Habcdef" + ESC + "[3;3H" + ESC + "[K");
    write(ESC + "[7;1H" + ESC + "[1;4;5;7mA" + ESC + "[0mB");
    write(ESC + "[10;1H" + ESC + "#6wide" + ESC + "[11;1H" + ESC + "(0q" + ESC + "(B");
    write(ESC + "[12;1Hxyz" + ESC + "[12;1H" + ESC + "[2P" + ESC + "[15;1Hbb" + ESC + "[15;1H" + ESC + "[1L");
    // With margins 20 to 22, the third line feed scrolls only that region: r20 leaves, r21 and r22
    // move up, row 22 clears and row 23 stays.
    write(ESC + "[23;1Hkeep" + ESC + "[20;22r" + ESC + "[20;1Hr20\r\nr21\r\nr22\r\n" + ESC + "[r");

    assertEquals("first", row(1));
    assertEquals("second", row(2));
    assertEquals("ab", row(3));
    assertEquals("         X", row(5));
    assertEquals(256 | 512 | 1024 | 2048 | 'A', t.screen.read(7, 1));
    assertEquals('B', t.screen.read(7, 2));
    assertEquals("r21", row(20));
    assertEquals("r22", row(21));
    assertEquals("", row(22));
    assertEquals("keep", row(23));
    assertTrue(t.screen.isDoubleWidth(10));
    assertEquals(8192 | 'q', t.screen.read(11, 1));
    assertEquals("z", row(12));
    assertEquals("", row(15));
    assertEquals("bb", row(16));
    assertEquals(ESC + "[?62;1;6c", write(ESC + "[c"));
    assertEquals(ESC + "[14;3R", write(ESC + "[14;3H" + ESC + "[6n"));
    assertEquals(ESC + "[0n", write(ESC + "[5n"));
  }

  @Test
  void conformanceLevelAndProtectionSequencesChooseTheReplyForm() {
    // Level 62 with parameter 2 makes replies start with the single 0x9b byte; parameter 1, or a
    // soft reset, brings back ESC [.
    assertEquals((char) 0x9b + "?62;1;6c", write(ESC + "[62;2\"p" + ESC + "[c"));
    assertEquals(ESC + "[?62;1;6c", write(ESC + "[62;1\"p" + ESC + "[c"));
    assertEquals(ESC + "[?62;1;6c", write(ESC + "[1\"q" + ESC + "[!p" + ESC + "[c"));
  }

  @Test
  void scrollMarginsDefaultToTheWholeScreenAndHomeTheCursor() {
    // Setting margins homes the cursor, to 1;1 here, and to the top margin once origin mode is on.
    write(ESC + "[1;1Htop" + ESC + "[5;10r");
    assertEquals("1;1", cursor());
    write(ESC + "[0;0r" + ESC + "[24;1H\n");
    assertEquals("", row(1), "an omitted bottom margin is the last row");

    // "5r" leaves the bottom margin at 24, so the line feed scrolls rows 5 to 24 and row 4 keeps
    // "four".
    write(ESC + "[4;1Hfour" + ESC + "[5;1Hfive" + ESC + "[5r" + ESC + "[24;1H\n");
    assertEquals("four", row(4));
    assertEquals("", row(5));

    write(ESC + "[?6h" + ESC + "[5;10r");
    assertEquals("5;1", cursor());
  }

  @Test
  void tabStopsAtTheLastColumnWhenNoStopIsLeft() {
    // From column 3 the next stop is 9; from column 75 no stop is left, so the tab goes to column
    // 80.
    write(ESC + "[1;3H\tA" + ESC + "[1;75H\tX");
    assertEquals('A', t.screen.read(1, 9));
    assertEquals('X', t.screen.read(1, 80));
    write(ESC + "[2;80H\t");
    assertEquals("2;80", cursor());
  }

  @Test
  void originModeCountsRowsFromTheTopMargin() {
    write(ESC + "[5;20r" + ESC + "[1;30H" + ESC + "[?6h");
    assertEquals("5;1", cursor());
    write(ESC + "[HX" + ESC + "[0;3HY");
    assertEquals("X Y", row(5));
    // The reported position counts from the top margin, just as the cursor move did.
    assertEquals(ESC + "[3;4R", write(ESC + "[3;4H" + ESC + "[6n"));
    write(ESC + "[?6l");
    assertEquals("1;1", cursor());
  }

  @Test
  void insertAndEraseCharacterCountsDefaultToOne() {
    write("abcdef" + ESC + "[1;2H" + ESC + "[@");
    assertEquals("a bcdef", row(1));
    write(ESC + "[1;3H" + ESC + "[X");
    assertEquals("a  cdef", row(1));
  }

  @Test
  void newLinesBelowTheBottomMarginStayOnTheLastRow() {
    // The cursor sits below the 1-20 region, so line feed and index leave it on row 24, while ESC
    // E also returns it to column 1.
    write(ESC + "[1;20r" + ESC + "[24;1H\nA");
    assertEquals("A", row(24));
    write(ESC + "DB");
    assertEquals("AB", row(24));
    write(ESC + "EC");
    assertEquals("CB", row(24));
    write(ESC + "[24;80HYZ");
    assertEquals("ZB", row(24).substring(0, 2));
    assertEquals("24;2", cursor());
  }

  @Test
  void selectionIn132ColumnsKeepsTheLastColumn() {
    write(ESC + "[?3h" + ESC + "[2;132HB");
    t.startRow = t.endRow = t.startCol = t.endCol = 1;
    t.selecting = true;
    // The row array is indexed by column, so in 132-column mode it must reach index 132.
    assertEquals('B', t.screen.getRow(2)[132]);
  }

  @Test
  void resetLeavesTheLineDrawingSetUnchosen() {
    write(ESC + "c" + (char) 14 + "q");
    assertEquals('q', t.screen.read(1, 1));
  }

  @Test
  void newLineModeReturnsALineFeedToColumnOne() {
    write(ESC + "[20hab\ncd");
    assertEquals("cd", row(2));
    // With the mode reset, a line feed keeps column 3, so "ef" starts there.
    write(ESC + "[20l\nef");
    assertEquals("  ef", row(3));
  }

  @Test
  void answersEnquiryWithTheResponseParameter() {
    assertEquals("EXAMPLESOFT_TELNET", write("\005"));
    assertFalse(t.terminal.write("plain"));
  }
}
