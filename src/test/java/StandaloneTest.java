/*
 * Tests the standalone program telnetexe and how keys reach the host. One test starts telnetexe
 * with a host name and a config file, and another runs it with "?" in a child JVM to read the
 * usage line. The rest send keys through the key map, type Tab with a Robot, and check keys after
 * the Connect dialog is closed by a real click. Each test closes its session and host afterwards.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.TextField;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1 and 3: the standalone program telnetexe and the keyboard. */
class StandaloneTest {
  private final TestHost host;
  private telnet t;

  StandaloneTest() throws Exception {
    host = new TestHost();
  }

  @AfterEach
  void close() throws Exception {
    TestHost.closeAll(t);
    host.close();
  }

  @Test
  void startsConnectsShowsTheHostTextAndSendsTypedKeys(@TempDir Path dir) throws Exception {
    Path config = dir.resolve("telnet.cfg");
    // The config file supplies only the port; the host comes from the first argument.
    Files.writeString(config, "port=" + host.port() + "\n");
    new telnetexe(new String[] {"127.0.0.1", config.toString()});
    host.accept();
    // The session is found as the term field of the visible vtpop frame.
    for (Frame frame : Frame.getFrames()) {
      if (frame instanceof vtpop && frame.isShowing()) {
        t = (telnet) TestHost.get(frame, "term");
      }
    }
    t.exitOnStop = false;
    host.send("login: ");
    TestHost.waitUntil(() -> TestHost.row(t, 1).equals("login:"));
    TestHost.key(t, 'x', 0);
    TestHost.waitUntil(() -> host.received().equals("x"));
  }

  @Test
  void questionMarkPrintsTheUsageLine() throws Exception {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    // The child runs on the same JDK and classpath as the test, with its output merged, so the
    // usage line can be read from one stream.
    Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "telnetexe", "?")
        .redirectErrorStream(true).start();
    assertTrue(p.waitFor(30, TimeUnit.SECONDS));
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
    assertEquals("Usage : telnetexe <host_name> [<configuration_file>]", out.trim());
  }

  @Test
  void keysGoToTheHostThroughTheKeyMapFile() throws Exception {
    t = host.session();
    int[] keys = {'a', '\n', Event.UP, Event.DOWN, Event.RIGHT, Event.LEFT, Event.HOME, Event.END,
        Event.PGUP, Event.PGDN, Event.F1, Event.F5, Event.F12};
    for (int key : keys) {
      TestHost.key(t, key, 0);
    }
    TestHost.press(t, "F20");
    // In order, the expected bytes are: 'a' as itself, Enter as CR, the arrows as ESC[A to ESC[D,
    // Home ESC[1~, End ESC[4~, PgUp ESC[5~, PgDn ESC[6~, F1 ESC O P, F5 ESC[15~, F12 ESC[24~, and
    // the F20 button ESC[34~.
    String expected = "a\r\033[A\033[B\033[C\033[D\033[1~\033[4~\033[5~\033[6~\033OP\033[15~\033[24~\033[34~";
    TestHost.waitUntil(() -> host.received().equals(expected));

    // Once new-line mode is on, Enter sends CR LF instead of CR alone.
    t.terminal.setNewLineMode(true);
    TestHost.key(t, '\n', 0);
    TestHost.waitUntil(() -> host.received().equals(expected + "\r\n"));
  }

  /** Tab, typed as a user types it, is not taken for moving the focus. */
  @Test
  void tabTypedInTheWindowReachesTheHost() throws Exception {
    t = host.session();
    // The Robot types into whatever has the focus, so the test first waits until the session's
    // window owns it.
    TestHost.waitUntil(() -> TestHost.target(t).isFocusOwner());
    Robot robot = new Robot();
    robot.keyPress(KeyEvent.VK_TAB);
    robot.keyRelease(KeyEvent.VK_TAB);
    TestHost.waitUntil(() -> host.received().equals("\t"));
  }

  @Test
  void keysReachTheHostOnceTheConnectDialogClosesWithOk() throws Exception {
    t = TestHost.framed("host", "");
    TestHost.choose(t, "File", "Connect");
    // The Ok button must be showing before the test asks for its screen location to click it.
    TestHost.waitUntil(() -> TestHost.get(t, "okButton") != null && ((Component) TestHost.get(t, "okButton")).isShowing());
    ((TextField) TestHost.get(t, "hostField")).setText("127.0.0.1");
    ((TextField) TestHost.get(t, "portField")).setText("" + host.port());
    Robot robot = new Robot();
    Point ok = ((Component) TestHost.get(t, "okButton")).getLocationOnScreen();
    robot.mouseMove(ok.x + 5, ok.y + 5);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    host.accept();
    // After the click closes the dialog, a key typed by the Robot must still reach the host.
    robot.keyPress(KeyEvent.VK_A);
    robot.keyRelease(KeyEvent.VK_A);
    TestHost.waitUntil(() -> host.received().equals("a"));
  }
}
