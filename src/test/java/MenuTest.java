/*
 * Chooses menu items and presses dialog buttons the way clicks do, and checks what each choice
 * does in a session set up like telnetexe's. The File tests cover connect failure and success,
 * print and disconnect. Edit covers copy, paste and reset, and View covers its toggles and the
 * scrollback. Setup covers the colour dialogs and modes, and Help the About and License dialogs.
 * Further tests cover the demo notice, a rejected licence key, exiting, menu hover, selection at
 * the bottom edge and a very large window. The point helper turns a row and column into window
 * coordinates using the session's own layout fields, so mouse events land on screen cells.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 5 to 9, 13 and 14: the menus and dialogs, chosen the way a click chooses them, in a
 * session joined as telnetexe joins it.
 */
class MenuTest {
  private final TestHost host;
  private telnet t;

  MenuTest() throws Exception {
    host = new TestHost();
  }

  @AfterEach
  void close() throws Exception {
    TestHost.closeAll(t);
    host.close();
  }

  private void connected() throws Exception {
    t = host.session();
  }

  private Object get(String name) {
    return TestHost.get(t, name);
  }

  private boolean dialogShows(String text) {
    return (Boolean) get("dialogOpen") && text.equals(get("dialogText"));
  }

  /**
   * point computes x = 2 + charWidth/2 + originX + (col-1)*charWidth + 1 and y = menuBarTop + 3 +
   * menuItemHeight + (row-1)*lineHeight + 1. For example, with charWidth 8 and originX 0, column 7
   * gives x = 2 + 4 + 0 + 48 + 1 = 55.
   */
  private int[] point(int row, int col) {
    int basex = 2 + (Integer) get("charWidth") / 2 + (Integer) get("originX");
    int basey = (Integer) get("menuBarTop") + 3 + (Integer) get("menuItemHeight");
    return new int[] {basex + (col - 1) * (Integer) get("charWidth") + 1,
        basey + (row - 1) * (Integer) get("lineHeight") + 1};
  }

  /**
   * Counts the window's buttons whose label starts with prefix. "F" counts the function-key
   * buttons.
   */
  private long buttons(String prefix) {
    return Arrays.stream(((Container) TestHost.target(t)).getComponents())
        .filter(c -> c instanceof Button && ((Button) c).getLabel().startsWith(prefix)).count();
  }

  private List<String> items(String title) {
    MenuBar bar = (MenuBar) get("menuBar");
    for (int m = 0; m < bar.countMenus(); m++) {
      Menu menu = bar.getMenu(m);
      if (menu.getLabel().equals(title)) {
        return IntStream.range(0, menu.countItems()).mapToObj(i -> menu.getItem(i).getLabel())
            .collect(Collectors.toList());
      }
    }
    // A title with no matching menu gives an empty list.
    return List.of();
  }

  @Test
  void fileMenuConnectsReportsAFailureDisconnectsAndPrints() throws Exception {
    t = TestHost.framed("host", "");
    // The port is bound and released at once, so nothing listens on it and the first connect
    // fails.
    int unused;
    try (ServerSocket s = new ServerSocket(0)) {
      unused = s.getLocalPort();
    }
    TestHost.choose(t, "File", "Connect");
    ((TextField) get("hostField")).setText("127.0.0.1");
    ((TextField) get("portField")).setText("" + unused);
    TestHost.press(t, "Ok");
    TestHost.waitUntil(() -> dialogShows("Failed to connect"));
    TestHost.press(t, "Ok");

    TestHost.choose(t, "File", "Connect");
    ((TextField) get("portField")).setText("" + host.port());
    TestHost.press(t, "Ok");
    host.accept();
    assertTrue(t.connected);

    TestHost.choose(t, "File", "Print...");
    // Print opens a dialog. The test disposes every dialog, then runs an empty task on the event
    // thread so that the pending events finish before the message is checked.
    TestHost.waitUntil(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof Dialog && w.isShowing()));
    for (Window w : Window.getWindows()) {
      if (w instanceof Dialog) {
        w.dispose();
      }
    }
    TestHost.onEventThread(() -> { });
    assertNotEquals("Your browser rejects access to the printer", get("dialogText"));

    TestHost.choose(t, "File", "Disconnect");
    TestHost.waitUntil(host::closedByClient);
    // The worker notices the closed socket on its own thread, after the host does.
    TestHost.waitUntil(() -> !t.connected);
  }

  @Test
  void editMenuCopiesTheSelectionPastesItAndResets() throws Exception {
    connected();
    host.send("copy me, please");
    TestHost.waitUntil(() -> TestHost.row(t, 1).startsWith("copy me"));
    // Dragging from column 1 to column 7 of row 1 selects the seven characters "copy me", and
    // Alt+C copies them to the system clipboard.
    int[] from = point(1, 1);
    int[] to = point(1, 7);
    TestHost.mouse(t, Event.MOUSE_DOWN, from[0], from[1]);
    TestHost.mouse(t, Event.MOUSE_DRAG, to[0], to[1]);
    TestHost.key(t, 'c', Event.ALT_MASK);
    assertEquals("copy me", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

    TestHost.choose(t, "Edit", "Paste");
    TestHost.waitUntil(() -> host.received().equals("copy me"));
    TestHost.key(t, 'v', Event.ALT_MASK);
    TestHost.waitUntil(() -> host.received().equals("copy mecopy me"));

    TestHost.choose(t, "Edit", "Reset Terminal");
    assertEquals("", TestHost.row(t, 1));
  }

  @Test
  void viewMenuShowsAndTogglesEachOfItsOwnSettings() throws Exception {
    connected();
    assertEquals(List.of("Keyboard Bar", "Scroll Bar", "Auto Stop"), items("View"));
    TestHost.choose(t, "View", "Auto Stop");
    assertFalse(t.autoStop);
    // Character 1 of each menuItems entry is the check mark, '1' for checked and ' ' for
    // unchecked. On this layout, entry 17 is Auto Stop and entry 16 is Scroll Bar.
    assertEquals(' ', t.menuItems[17].charAt(1), "Auto Stop shows unchecked");
    assertEquals('1', t.menuItems[16].charAt(1), "Scroll Bar stays checked");

    // The first Scroll Bar toggle removes the scrollbar from the frame, and the second brings it
    // back.
    TestHost.choose(t, "View", "Scroll Bar");
    assertFalse(Arrays.stream(((Frame) TestHost.target(t)).getComponents()).anyMatch(c -> c instanceof Scrollbar));
    TestHost.choose(t, "View", "Scroll Bar");
    Scrollbar bar = (Scrollbar) get("scrollBar");
    assertTrue(bar.isShowing());

    StringBuilder lines = new StringBuilder();
    for (int i = 1; i <= 230; i++) {
      lines.append("line ").append(i).append("\r\n");
    }
    host.send(lines.toString());
    TestHost.waitUntil(() -> TestHost.row(t, 23).equals("line 230"));
    TestHost.onEventThread(() -> {
      bar.setValue(0);
      t.handleEvent(new Event(bar, Event.SCROLL_ABSOLUTE, null));
    });
    assertEquals("line 8", TestHost.row(t, 1), "200 lines of scrollback");

    TestHost.choose(t, "View", "Keyboard Bar");
    assertEquals(0, buttons("F"));
    TestHost.choose(t, "View", "Keyboard Bar");
    assertEquals(20, buttons("F"));
  }

  /** On Mac OS the View menu has no Keyboard Bar item, so its items sit one position earlier. */
  @Test
  void autoStopOnMacOsTogglesItsOwnItem() throws Exception {
    // The session is built by hand so that isMacOs is set before init.
    t = new telnet();
    TestHost.set(t, "isMacOs", true);
    t.setStub(new TestHost.Page("host", ""));
    t.framed = true;
    t.standalone = true;
    t.exitOnStop = false;
    t.init();
    t.start();
    assertEquals(List.of("Scroll Bar", "Auto Stop"), items("View"));
    TestHost.choose(t, "View", "Auto Stop");
    assertFalse(t.autoStop);
    assertEquals(' ', t.menuItems[16].charAt(1), "Scroll Bar stays unchecked");
  }

  @Test
  void setupMenuPicksColoursAndSwitchesTheModes() throws Exception {
    connected();
    String[] dialogs = {"Background Colour", "Font Colour", "Cursor Colour"};
    // Ids 1 to 3 are the background, font and cursor colours, in the order of dialogs. The red
    // values set are 40, 80 and 120.
    for (int id = 1; id <= 3; id++) {
      TestHost.choose(t, "Setup", dialogs[id - 1]);
      Scrollbar red = (Scrollbar) get("red");
      int value = 40 * id;
      TestHost.onEventThread(() -> {
        red.setValue(value);
        t.handleEvent(new Event(red, Event.SCROLL_ABSOLUTE, null));
      });
      TestHost.press(t, "Ok");
      assertEquals(value, t.colorFor(id).getRed());
    }

    TestHost.choose(t, "Setup", "Swap LF to CRLF");
    TestHost.choose(t, "Setup", "Autowrap");
    TestHost.choose(t, "Setup", "Local Echo");
    // Each of the three Setup choices flips its mode: new-line mode turns on, autowrap turns off
    // and local echo turns on.
    assertTrue(t.terminal.isNewLineMode());
    assertFalse(t.terminal.isAutoWrap());
    assertTrue(t.terminal.isLocalEcho());
    // In new-line mode, Enter sends "\r\n".
    TestHost.key(t, '\n', 0);
    TestHost.waitUntil(() -> host.received().equals("\r\n"));
  }

  @Test
  void helpMenuOpensAboutAndTheDemoLicense() throws Exception {
    connected();
    TestHost.choose(t, "Help", "About");
    // About opens dialog type 1 and License type 2. A line-up scroll event is sent while About is
    // open.
    assertEquals(1, get("dialogType"));
    assertTrue((Boolean) get("dialogOpen"));
    Scrollbar bar = (Scrollbar) get("scrollBar");
    TestHost.onEventThread(() -> t.handleEvent(new Event(bar, Event.SCROLL_LINE_UP, null)));
    TestHost.press(t, "Ok");
    assertFalse((Boolean) get("dialogOpen"));
    TestHost.choose(t, "Help", "License");
    assertEquals(2, get("dialogType"));
    assertTrue(t.showDemo, "no key: the License dialog shows the demo notice");
  }

  @Test
  void withoutAKeyTheDemoNoticeScrollsThroughTheTitle() throws Exception {
    connected();
    Frame popup = (Frame) TestHost.target(t);
    // The test waits up to 20000 ms for the demo text to reach the window title.
    TestHost.waitUntil(() -> popup.getTitle().contains("UNREGISTERED"), 20000);
  }

  @Test
  void aWrongLicenseKeyStopsTheSessionAsUnauthorized() throws Exception {
    // The key "A12345" is refused. The session shows the unauthorized dialog, stays disconnected
    // and shows no demo notice.
    t = TestHost.inPage(new TestHost.Page("host", "127.0.0.1", "port", "" + host.port(), "license_key", "A12345"));
    host.accept();
    TestHost.waitUntil(() -> dialogShows("Unauthorized Copy"));
    assertFalse(t.connected);
    assertFalse(t.showDemo);
  }

  @Test
  void exitAndClosingTheWindowEndTheSession() throws Exception {
    connected();
    Frame popup = (Frame) TestHost.target(t);
    TestHost.choose(t, "File", "Exit");
    TestHost.waitUntil(() -> !popup.isDisplayable());
    TestHost.waitUntil(host::closedByClient);

    telnet other = TestHost.framed("host", "");
    Frame window = (Frame) TestHost.target(other);
    // Sending WINDOW_DESTROY on the event thread must dispose the window, just as File, Exit does.
    TestHost.onEventThread(() -> window.handleEvent(new Event(window, Event.WINDOW_DESTROY, null)));
    TestHost.waitUntil(() -> !window.isDisplayable());
  }

  @Test
  void hoveringBelowTheMenuBarKeepsTheOpenMenu() throws Exception {
    t = TestHost.framed("host", "");
    int[] positions = (int[]) get("menuPositions");
    // The mouse press on the first menu opens menu 0. The move then goes to the x of the fifth
    // menu, but at the y of text row 20.
    TestHost.mouse(t, Event.MOUSE_DOWN, positions[0] + 5, (Integer) get("menuBarTop") + 5);
    int[] text = point(20, 1);
    TestHost.mouse(t, Event.MOUSE_MOVE, positions[4] + 5, text[1]);
    assertEquals(0, get("openMenu"));
    assertTrue((Boolean) get("menuOpen"));
  }

  @Test
  void selectionAtTheBottomEdgeStaysOnTheLastRow() throws Exception {
    t = TestHost.inPage(new TestHost.Page("host", ""));
    // This is the last pixel row above the keyboard bar, and a press there must select row 24.
    int bottom = (Integer) get("height") - ((Integer) get("keyboardBarHeight") + 2) - 1;
    TestHost.mouse(t, Event.MOUSE_DOWN, 50, bottom);
    assertEquals(24, get("startRow"));
    int[] top = point(1, 1);
    TestHost.mouse(t, Event.MOUSE_DRAG, top[0], top[1]);
    // Dragging back down to the bottom edge must keep endRow at 24, the last row.
    TestHost.mouse(t, Event.MOUSE_DRAG, 60, bottom);
    assertEquals(24, get("endRow"));
  }

  @Test
  void aLargeWindowStillLaysOut() throws Exception {
    telnet[] large = new telnet[1];
    // Start-up runs on a daemon thread that is joined for at most 30 s. A layout that never
    // returns then fails the test instead of hanging it, and the thread does not keep the JVM
    // alive.
    Thread start = new Thread(() -> large[0] = TestHost.framed("host", "", "screen_width", "2800", "screen_height", "1800"));
    start.setDaemon(true);
    start.start();
    start.join(30000);
    assertFalse(start.isAlive(), "relayout returns");
    t = large[0];
  }
}
