/*
 * Runs the telnet applet inside a TestHost.Page stub and checks it as a page would host it. One
 * test covers the key map read from the page's document base, and the Restart dialog that stopping
 * leaves. Another toggles the keyboard bar, and a third checks the size and position of the colour
 * dialog. Each test closes its session and host afterwards.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Event;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 15: the telnet applet drawn inside a page, with the page's parameters and document base. */
class PageTest {
  private final TestHost host;
  private telnet t;

  PageTest() throws Exception {
    host = new TestHost();
  }

  @AfterEach
  void close() throws Exception {
    TestHost.closeAll(t);
    host.close();
  }

  private long functionKeys() {
    return Arrays.stream(t.getComponents())
        .filter(c -> c instanceof Button && ((Button) c).getLabel().startsWith("F")).count();
  }

  @Test
  void runsInThePageWithTheKeyMapOfItsDocumentBaseAndStopsToARestartDialog(@TempDir Path dir)
      throws Exception {
    // The key map sits in the temporary folder, which becomes the document base, so Up must send
    // "\033[Zpage".
    Files.writeString(dir.resolve("keys"), "U \\033[Zpage\n");
    TestHost.Page page = new TestHost.Page("host", "127.0.0.1", "port", "" + host.port());
    page.documentBase = dir.toUri().toURL();
    t = TestHost.inPage(page);
    host.accept();
    host.send("page text");
    TestHost.waitUntil(() -> TestHost.row(t, 1).equals("page text"));
    TestHost.key(t, Event.UP, 0);
    TestHost.waitUntil(() -> host.received().equals("\033[Zpage"));

    // Stopping must leave the stopped dialog open, and Restart must start over with an empty row
    // 1.
    t.stop();
    assertTrue((Boolean) TestHost.get(t, "dialogOpen"));
    assertEquals("Example Telnet has been Stopped", TestHost.get(t, "dialogText"));
    TestHost.press(t, "Restart");
    assertEquals("", TestHost.row(t, 1));
  }

  @Test
  void keyboardBarCanBeHiddenAgain() throws Exception {
    t = TestHost.inPage(new TestHost.Page("host", ""));
    // The bar starts with its 20 F buttons shown. Two toggles leave them there, and the third
    // hides them.
    TestHost.waitUntil(() -> functionKeys() == 20);
    TestHost.choose(t, "View", "Keyboard Bar");
    TestHost.choose(t, "View", "Keyboard Bar");
    assertEquals(20, functionKeys());
    TestHost.choose(t, "View", "Keyboard Bar");
    assertEquals(0, functionKeys());
  }

  @Test
  void colourDialogIsHalfTheTerminalWideAndCentred() throws Exception {
    t = TestHost.inPage(new TestHost.Page("host", ""));
    TestHost.choose(t, "Setup", "Font Colour");
    int width = (Integer) TestHost.get(t, "width");
    int originX = (Integer) TestHost.get(t, "originX");
    assertEquals(width / 2, TestHost.get(t, "dialogWidth"));
    // The dialog is half the width and centred: with width 801, dialogWidth is 400 and dialogX is
    // originX + 200.
    assertEquals(originX + (width - width / 2) / 2, TestHost.get(t, "dialogX"));
  }
}
