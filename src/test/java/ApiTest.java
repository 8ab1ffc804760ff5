/*
 * Drives an api_telnet object the way a script does and checks each result against a TestHost on
 * the loopback address: loading settings from a file or a URL, connecting and disconnecting,
 * waiting for and reading host output, writing text, waiting for the cursor, draining the byte
 * fifo and collecting typed keys. JUnit builds a new instance for each test, so every test gets
 * its own host and api_telnet, and close() tears both down afterwards. Checks on rows, keys and
 * the window go through the telnet session held in the api's "session" field.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Event;
import java.awt.Frame;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 16 to 23: a caller drives one session through api_telnet, against a host in the test. */
class ApiTest {
  private final TestHost host;
  private final api_telnet api = new api_telnet();

  ApiTest() throws Exception {
    host = new TestHost();
  }

  @AfterEach
  void close() throws Exception {
    // The session is fetched from the api again here, so the test closes whichever session
    // use_display created for it.
    TestHost.closeAll(session());
    host.close();
  }

  private telnet session() {
    return (telnet) TestHost.get(api, "session");
  }

  /** Opens the window and connects, as a script does. */
  private void connect(String... params) throws Exception {
    // The params are name/value pairs, so connect("local_echo", "true") adds one parameter. An odd
    // count would throw at params[i + 1].
    for (int i = 0; i < params.length; i += 2) {
      api.add_param(params[i], params[i + 1]);
    }
    // These calls come in the same order as in ApiExample, before do_connect.
    api.use_display(false, true);
    api.set_exit_way(false);
    assertTrue(api.do_connect("127.0.0.1", host.port()));
    host.accept();
  }

  @Test
  void configComesFromAFileOrAUrlAndReachesTheSession(@TempDir Path dir) throws Exception {
    // The line "name=a=b  " must come back as "a=b". So only the first '=' splits a line, and the
    // trailing spaces are dropped.
    Files.writeString(dir.resolve("api.cfg"), "# settings\ntermtype=from-file\nname=a=b  \n");
    // The key map file "keys" sits beside the config. Pressing Up later has to send "\033[Zu",
    // which shows the map is found in the folder given as the base URL.
    Files.writeString(dir.resolve("keys"), "U \\033[Zu\n");
    assertTrue(api.do_load_config(dir.resolve("api.cfg").toString()));
    assertEquals("from-file", api.getParameter("termtype"));
    assertEquals("a=b", api.getParameter("name"));

    api_telnet fromUrl = new api_telnet();
    URL base = dir.toUri().toURL();
    assertTrue(fromUrl.do_load_config(base, "api.cfg"));
    assertEquals("from-file", fromUrl.getParameter("termtype"));
    assertEquals(base, fromUrl.get_base_url());
    // A file that cannot be read makes do_load_config return false.
    assertFalse(fromUrl.do_load_config(base, "missing.cfg"));

    fromUrl.use_display(false, false);
    // The session exists only after use_display, and it already carries the termtype read from the
    // config.
    telnet t = (telnet) TestHost.get(fromUrl, "session");
    assertEquals("from-file", t.termType);
    assertTrue(fromUrl.do_connect("127.0.0.1", host.port()));
    host.accept();
    TestHost.key(t, Event.UP, 0);
    TestHost.waitUntil(() -> host.received().equals("\033[Zu"), 5000);
    fromUrl.do_close();
  }

  @Test
  void connectsReportsItsStatusAndDisconnects() throws Exception {
    assertTrue(api.use_display(false, true));
    api.set_exit_way(false);
    assertFalse(api.get_connect_status());
    assertTrue(api.do_connect("127.0.0.1", host.port()));
    host.accept();
    assertTrue(api.get_connect_status());
    // A second connect while already connected is refused.
    assertFalse(api.do_connect("127.0.0.1", host.port()), "already connected");
    api.do_disconnect();
    // The test waits until the host sees the client close before it checks that the status is
    // false.
    TestHost.waitUntil(host::closedByClient);
    assertFalse(api.get_connect_status());

    // The window is taken before do_close so that the test can check afterwards that it was
    // disposed.
    Frame window = (Frame) TestHost.target(session());
    api.do_close();
    assertFalse(window.isDisplayable());
  }

  @Test
  void connectRefusesAnEmptyHostOrPortZero() {
    api.use_display(false, true);
    api.set_exit_way(false);
    assertFalse(api.do_connect("", 23));
    assertFalse(api.do_connect("127.0.0.1", 0));
    assertFalse(api.get_connect_status());
  }

  @Test
  void waitsForInputReadsTheScreenAndSearchesIt() throws Exception {
    connect();
    host.send("hello api");
    assertTrue(api.do_wait_input(5000));
    byte[][] screen = api.do_read_all();
    // The test reads row 1 from screen[1], starting at byte 1 for nine bytes.
    assertEquals("hello api", new String(screen[1], 1, 9, StandardCharsets.ISO_8859_1));
    assertTrue(api.do_search(screen[1], "api"));
    assertFalse(api.do_search(screen[1], "nope"));
    // The screen size packs columns in the high byte and rows in the low byte: (80 << 8) + 24 =
    // 20504.
    assertEquals((80 << 8) + 24, api.get_screen_size());

    host.hangUp();
    assertFalse(api.do_wait_input(5000), "a host that hangs up ends the wait");
  }

  @Test
  void writesTextWithLocalEchoAndRawBytes() throws Exception {
    connect("local_echo", "true");
    assertTrue(api.do_write_text("abc"));
    // After the host has received "abcxy", the test expects only the String write "abc" on row 1.
    assertTrue(api.do_write_text(new byte[] {'x', 'y'}));
    TestHost.waitUntil(() -> host.received().equals("abcxy"));
    assertEquals("abc", TestHost.row(session(), 1));
  }

  @Test
  void waitsUntilTheHostMovesTheCursorThere() throws Exception {
    connect();
    // The cursor move is sent 300 ms late, so do_wait_position really has to wait for it.
    // ESC[5;10H puts the cursor on row 5, column 10.
    new Thread(() -> {
      TestHost.pause(300);
      try {
        host.send("\033[5;10H");
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    }).start();
    assertTrue(api.do_wait_position(5000, 10, 5));
    // do_wait_position takes the column before the row, but get_xy packs the row high: (5 << 8) +
    // 10 = 1290.
    assertEquals((5 << 8) + 10, api.get_xy());
  }

  @Test
  void fifoHoldsTheHostBytesInOrder() throws Exception {
    connect();
    host.send("one");
    TestHost.waitUntil(() -> TestHost.row(session(), 1).equals("one"));
    host.send("\033[1mtwo");
    TestHost.waitUntil(() -> TestHost.row(session(), 1).equals("onetwo"));
    // The fifo keeps the raw host bytes, escape sequence included, in the order they arrived.
    // After the read with true, a second read returns zero bytes.
    assertEquals("one\033[1mtwo", new String(api.do_read_fifo(true), StandardCharsets.ISO_8859_1));
    assertEquals(0, api.do_read_fifo(false).length);
  }

  @Test
  void returnsTheKeysTypedInTheWindowOldestFirst() throws Exception {
    connect();
    TestHost.key(session(), 'a', 0);
    TestHost.key(session(), 'b', 0);
    assertArrayEquals(new int[] {'a', 'b'}, api.do_wait_user_action(5000, false, true));
    // Once both keys have been returned, a 200 ms wait yields an empty array.
    assertEquals(0, api.do_wait_user_action(200, false, true).length);
  }

  @Test
  void bringsTheWindowToTheFrontAndBack() throws Exception {
    connect();
    api.goto_front();
    api.goto_back();
    assertTrue(TestHost.target(session()).isShowing());
  }
}
