/*
 * Checks how the telnet session handles the protocol and the connection against a TestHost. The
 * tests cover option negotiation, terminal-type subnegotiation, hang-up reporting, script
 * triggers, plain and SOCKS proxies, the debug trace, and IAC parsing across reads. A last test
 * checks that new output returns a scrolled-back view to the live screen. Sessions come from
 * host.session or TestHost.framed, built from name/value parameters. The bytes the client sent
 * pile up in host.received(), and each test polls that text with waitUntil. After every test the
 * session t and the host are closed.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Event;
import java.awt.MenuItem;
import java.awt.Scrollbar;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 4, 10, 11 and 12: negotiation, scripts, proxies and the trace, through a session joined as
 * telnetexe joins it, against a host inside the test.
 */
class ConnectionTest {
  /**
   * These are the telnet command and option codes of RFC 854 and the option RFCs, for example IAC
   * 255, SB 250, SE 240 and TTYPE 24.
   */
  private static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250,
      SE = 240, NOP = 241, DM = 242, ECHO = 1, SGA = 3, BINARY = 0, TTYPE = 24;
  private final TestHost host;
  private telnet t;

  ConnectionTest() throws Exception {
    host = new TestHost();
  }

  @AfterEach
  void close() throws Exception {
    TestHost.closeAll(t);
    host.close();
  }

  private void open(String... params) throws Exception {
    t = host.session(params);
  }

  /**
   * contains is used, not equals, because the replies can come in any order.
   */
  private void expect(String text) {
    TestHost.waitUntil(() -> host.received().contains(text));
  }

  private void screenShows(int row, String text) {
    TestHost.waitUntil(() -> TestHost.row(t, row).equals(text));
  }

  /**
   * Builds text from byte codes so it can be compared with the text the host received.
   */
  private static String cmd(int... values) {
    return TestHost.text(values);
  }

  @Test
  void negotiatesTheKnownOptionsRefusesTheRestAndReportsAHangUp() throws Exception {
    open("termtype", "test-term");
    // The host offers ECHO, SGA and BINARY, asks for SGA and TTYPE, then asks for unknown option
    // 99 and offers unknown option 98. DONT 98 answers the last of these, so once it arrives all
    // the earlier replies are expected to be there too.
    host.sendBytes(IAC, WILL, ECHO, IAC, WILL, SGA, IAC, WILL, BINARY, IAC, DO, SGA, IAC, DO, TTYPE,
        IAC, DO, 99, IAC, WILL, 98);
    expect(cmd(IAC, DONT, 98));
    String replies = host.received();
    for (String reply : new String[] {cmd(IAC, DO, ECHO), cmd(IAC, DO, SGA), cmd(IAC, DO, BINARY),
        cmd(IAC, WILL, SGA), cmd(IAC, WILL, TTYPE), cmd(IAC, WONT, 99)}) {
      assertTrue(replies.contains(reply));
    }
    // When the host says WILL ECHO, local echo is turned off.
    assertFalse(t.terminal.isLocalEcho(), "the host echoes");

    // SB TTYPE SEND(1) must be answered with IS(0), followed by the termtype parameter and IAC SE.
    host.sendBytes(IAC, SB, TTYPE, 1, IAC, SE);
    expect(cmd(IAC, SB, TTYPE, 0) + "test-term" + cmd(IAC, SE));

    // A hang-up clears connected, shows the closed dialog, enables Connect and disables
    // Disconnect.
    host.hangUp();
    TestHost.waitUntil(() -> !t.connected);
    TestHost.waitUntil(() -> "Connection has been closed".equals(TestHost.get(t, "dialogText")));
    TestHost.waitUntil(() -> ((MenuItem) TestHost.get(t, "connectItem")).isEnabled());
    assertFalse(((MenuItem) TestHost.get(t, "disconnectItem")).isEnabled());
  }

  @Test
  void scriptTriggerTypesItsTextOnce() throws Exception {
    // The value "login:=guest" makes the session type "guest\r" when "login:" shows up on screen.
    open("script1", "login:=guest");
    host.send("login: ");
    expect("guest\r");
    host.send("\r\nlogin: ");
    screenShows(2, "login:");
    // A second prompt is shown on row 2, and after a 300 ms pause the host has still received only
    // one "guest\r", so the trigger fires once.
    TestHost.pause(300);
    assertEquals("guest\r", host.received());
  }

  @Test
  void proxyReceivesTheRoutingLineBuiltFromItsSyntax() throws Exception {
    // In the syntax, $1 is the host and $2 the port, and the octal escapes \015 and \012 become CR
    // and LF, giving "open target.example 2323\r\n".
    t = TestHost.framed("host", "target.example", "port", "2323", "proxy_host", "127.0.0.1",
        "proxy_port", "" + host.port(), "proxy_syntax", "open $1 $2\\015\\012");
    host.accept();
    expect("open target.example 2323\r\n");
  }

  @Test
  void socksProxyGetsTheRequestAndItsReplyIsConsumed() throws Exception {
    t = TestHost.framed("host", "127.0.0.1", "port", "23", "proxy_host", "127.0.0.1", "proxy_port",
        "" + host.port(), "proxy_socks", "true", "proxy_syntax", "me");
    host.accept();
    expect("me\0");
    assertEquals(cmd(4, 1, 0, 23, 127, 0, 0, 1) + "me\0", host.received());
    // The reply 0x5a grants the request. Its eight bytes must be consumed and never shown, so only
    // "welcome" reaches row 1.
    host.send(cmd(0, 0x5a, 0, 0, 0, 0, 0, 0) + "welcome");
    screenShows(1, "welcome");
    assertFalse(t.socksSent);
    host.send("\r\nnext");
    screenShows(2, "next");
  }

  @Test
  void socksRefusalIsReported() throws Exception {
    t = TestHost.framed("host", "127.0.0.1", "port", "23", "proxy_host", "127.0.0.1", "proxy_port",
        "" + host.port(), "proxy_socks", "true");
    host.accept();
    // Without proxy_syntax the user id is empty, so the request ends in a lone NUL.
    expect("\0");
    // The reply 0x5b refuses the request, and the session drops the connection.
    host.send(cmd(0, 0x5b, 0, 0, 0, 0, 0, 0));
    TestHost.waitUntil(() -> !t.connected);
    assertEquals("Connection has been closed", TestHost.get(t, "dialogText"));
  }

  @Test
  void debugTraceSavesTheHostBytesAndNegotiationIsShown() throws Exception {
    // The trace file is deleted both before and after the test, so a leftover file from an earlier
    // run cannot satisfy the length check.
    File trace = new File("trace");
    trace.delete();
    try {
      open("debug", "true", "negotiate", "true");
      host.sendBytes(IAC, WILL, ECHO, 'o', 'k');
      expect(cmd(IAC, DO, ECHO));
      TestHost.waitUntil(() -> trace.length() >= 5);
      // The trace holds all five raw bytes, the IAC sequence as well as the data.
      assertArrayEquals(TestHost.bytes(IAC, WILL, ECHO, 'o', 'k'), Files.readAllBytes(trace.toPath()));
      TestHost.waitUntil(() -> TestHost.row(t, 1).contains("HOST: IAC WILL TN_ECHO"));
    } finally {
      TestHost.closeAll(t);
      t = null;
      trace.delete();
    }
  }

  @Test
  void sequenceSplitAcrossTwoReadsIsStillAnswered() throws Exception {
    open();
    // IAC DO arrives in one send and its option byte in the next. The reply WILL TTYPE must still
    // go out, and "x" must run straight on into "login:" on the screen.
    host.sendBytes('x', IAC, DO);
    screenShows(1, "x");
    host.send(cmd(TTYPE) + "login:");
    expect(cmd(IAC, WILL, TTYPE));
    screenShows(1, "xlogin:");
  }

  @Test
  void twoByteCommandsAreNotTakenAsOptions() throws Exception {
    open();
    host.sendBytes(IAC, WILL, ECHO);
    expect(cmd(IAC, DO, ECHO));
    // NOP is a two-byte command, so the bytes that follow it are data that must show on the
    // screen.
    host.send(cmd(IAC, NOP) + "hi");
    screenShows(1, "hi");
    host.sendBytes(IAC, SB, TTYPE, 1, IAC, SE);
    // The test waits for the SE that ends the client's subnegotiation reply before it sends the
    // next NOP.
    expect(cmd(SE));
    host.send(cmd(IAC, NOP) + " there");
    screenShows(1, "hi there");
    assertFalse(host.received().contains(cmd(IAC, DONT, NOP)));
  }

  @Test
  void doubledIacIsDataAndDataMarkDropsWhatCameBefore() throws Exception {
    open();
    host.send("a" + cmd(IAC, IAC) + "b");
    screenShows(1, "a\u00ffb");
    // Data Mark drops the CR LF and "old" that came before it, so "new" carries on row 1.
    host.send("\r\nold" + cmd(IAC, DM) + "new");
    screenShows(1, "a\u00ffbnew");
  }

  @Test
  void outputReturnsAScrolledBackViewToTheLiveScreen() throws Exception {
    open();
    StringBuilder lines = new StringBuilder();
    for (int i = 1; i <= 30; i++) {
      lines.append("\r\nline ").append(i);
    }
    host.send(lines.toString());
    screenShows(24, "line 30");
    Scrollbar bar = (Scrollbar) TestHost.get(t, "scrollBar");
    TestHost.onEventThread(() -> {
      bar.setValue(190);
      t.handleEvent(new Event(bar, Event.SCROLL_ABSOLUTE, null));
    });
    assertEquals("line 20", TestHost.row(t, 24));
    // New host output brings back the live view, which has scrolled up by one line.
    host.send("\r\nlive");
    screenShows(24, "live");
    assertEquals("line 30", TestHost.row(t, 23));
  }
}
