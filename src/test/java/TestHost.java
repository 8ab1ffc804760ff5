import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * A telnet host inside the tests, on 127.0.0.1, that records what the client sends; and the ways
 * the tests start a session and reach it the way a user does.
 */
class TestHost implements Closeable {
  private final ServerSocket server;
  private Socket socket;
  private final ByteArrayOutputStream received = new ByteArrayOutputStream();
  private volatile boolean closedByClient = false;

  TestHost() throws IOException {
    server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    server.setSoTimeout(10000);
  }

  int port() {
    return server.getLocalPort();
  }

  /** Waits for the client, then records what it sends until it closes. */
  TestHost accept() throws IOException {
    socket = server.accept();
    InputStream in = socket.getInputStream();
    Thread reader = new Thread(() -> {
      byte[] buffer = new byte[512];
      try {
        for (int n; (n = in.read(buffer)) > 0; ) {
          synchronized (received) {
            received.write(buffer, 0, n);
          }
        }
        closedByClient = true;
      } catch (IOException e) {
        closedByClient = true;
      }
    });
    reader.setDaemon(true);
    reader.start();
    return this;
  }

  /** A session joined as telnetexe joins it, connected to this host. */
  telnet session(String... params) throws IOException {
    String[] all = Arrays.copyOf(new String[] {"host", "127.0.0.1", "port", "" + port()}, 4 + params.length);
    System.arraycopy(params, 0, all, 4, params.length);
    telnet t = framed(all);
    accept();
    return t;
  }

  void send(String text) throws IOException {
    send(text.getBytes(StandardCharsets.ISO_8859_1));
  }

  void send(byte[] bytes) throws IOException {
    socket.getOutputStream().write(bytes);
    socket.getOutputStream().flush();
  }

  /** Telnet commands, written as unsigned byte values. */
  void sendBytes(int... values) throws IOException {
    send(bytes(values));
  }

  static byte[] bytes(int... values) {
    byte[] b = new byte[values.length];
    for (int i = 0; i < values.length; i++) {
      b[i] = (byte) values[i];
    }
    return b;
  }

  static String text(int... values) {
    return new String(bytes(values), StandardCharsets.ISO_8859_1);
  }

  String received() {
    synchronized (received) {
      return received.toString(StandardCharsets.ISO_8859_1);
    }
  }

  boolean closedByClient() {
    return closedByClient;
  }

  void hangUp() throws IOException {
    socket.close();
  }

  public void close() throws IOException {
    if (socket != null) {
      socket.close();
    }
    server.close();
  }

  static void waitUntil(BooleanSupplier condition) {
    waitUntil(condition, 10000);
  }

  static void waitUntil(BooleanSupplier condition, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("condition not met within " + millis + " ms");
      }
      pause(50);
    }
  }

  static void pause(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  /** One screen row as text, trailing blanks left out. */
  static String row(telnet t, int row) {
    StringBuilder text = new StringBuilder();
    for (int col = 1; col <= t.screen.WIDTH; col++) {
      text.append((char) (t.screen.read(row, col) & 0xff));
    }
    return text.toString().replaceAll(" +$", "");
  }

  /** The page's part: parameters and a document base. */
  static class Page implements AppletStub {
    final Map<String, String> params = new HashMap<>();
    URL documentBase;

    Page(String... nameValues) {
      for (int i = 0; i < nameValues.length; i += 2) {
        params.put(nameValues[i], nameValues[i + 1]);
      }
    }

    public boolean isActive() {
      return true;
    }

    public URL getDocumentBase() {
      return documentBase;
    }

    public URL getCodeBase() {
      return documentBase;
    }

    public String getParameter(String name) {
      return params.get(name);
    }

    public AppletContext getAppletContext() {
      return null;
    }

    public void appletResize(int width, int height) {
    }
  }

  /** telnet's own joining of vt, vidram and netsoc, with no window. */
  static telnet offscreen() {
    telnet t = new telnet();
    t.disposed = true;
    t.setStub(new Page("host", ""));
    t.init();
    return t;
  }

  /**
   * A session joined as telnetexe joins it, in its own window, except that closing it leaves the
   * JVM running (set_exit_way(false)).
   */
  static telnet framed(String... nameValues) {
    telnet t = new telnet();
    t.setStub(new Page(nameValues));
    t.framed = true;
    t.standalone = true;
    t.exitOnStop = false;
    t.init();
    t.start();
    return t;
  }

  /** A session in a page: the applet inside a window of its own, as a browser would hold it. */
  static telnet inPage(Page page) {
    telnet t = new telnet();
    t.setStub(page);
    Frame frame = new Frame("page");
    frame.setLayout(null);
    frame.add(t);
    frame.setBounds(0, 0, 800, 600);
    frame.setVisible(true);
    t.setBounds(frame.getInsets().left, frame.getInsets().top, 780, 560);
    t.init();
    t.start();
    return t;
  }

  /** Ends a session and closes every window the test left open. */
  static void closeAll(telnet t) {
    if (t != null) {
      t.exitOnStop = false;
      t.autoStop = true;
      if (t.framed || (Boolean) get(t, "ready")) {
        t.quit();
      }
    }
    for (Window w : Window.getWindows()) {
      w.dispose();
    }
  }

  static Object get(Object target, String name) {
    try {
      Field f = field(target.getClass(), name);
      return f.get(target);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static void set(Object target, String name, Object value) {
    try {
      field(target.getClass(), name).set(target, value);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  private static Field field(Class<?> type, String name) throws NoSuchFieldException {
    try {
      Field f = type.getDeclaredField(name);
      f.setAccessible(true);
      return f;
    } catch (NoSuchFieldException e) {
      if (type.getSuperclass() == null) {
        throw e;
      }
      return field(type.getSuperclass(), name);
    }
  }

  /** Runs an event on the AWT event thread and waits for it. */
  static void onEventThread(Runnable r) {
    try {
      EventQueue.invokeAndWait(r);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** The component that receives the session's events: its window, or the applet in a page. */
  static Component target(telnet t) {
    return t.framed ? (Component) get(t, "popup") : t;
  }

  static void mouse(telnet t, int id, int x, int y) {
    Component c = target(t);
    onEventThread(() -> c.handleEvent(new Event(c, System.currentTimeMillis(), id, x, y, 0, 0)));
  }

  static void key(telnet t, int key, int modifiers) {
    Component c = target(t);
    int id = key >= 1000 ? Event.KEY_ACTION : Event.KEY_PRESS;
    onEventThread(() -> c.handleEvent(new Event(c, System.currentTimeMillis(), id, 0, 0, key, modifiers)));
  }

  /** Clicks a button the session has added, such as a dialog's Ok or a keyboard-bar key. */
  static void press(telnet t, String label) {
    Container c = (Container) target(t);
    for (Component b : c.getComponents()) {
      if (b instanceof Button && ((Button) b).getLabel().equals(label)) {
        onEventThread(() -> b.postEvent(new Event(b, Event.ACTION_EVENT, label)));
        return;
      }
    }
    throw new AssertionError("no button " + label);
  }

  /**
   * Chooses a menu item with two clicks, on the menu's title and then, once the menu is drawn, on
   * the item. The item click is posted without waiting, since an item may open a modal dialog.
   */
  static void choose(telnet t, String title, String item) {
    MenuBar bar = (MenuBar) get(t, "menuBar");
    int[] positions = (int[]) get(t, "menuPositions");
    int top = (Integer) get(t, "menuBarTop");
    int height = (Integer) get(t, "menuItemHeight");
    for (int m = 0; m < bar.countMenus(); m++) {
      Menu menu = bar.getMenu(m);
      if (menu.getLabel().equals(title)) {
        mouse(t, Event.MOUSE_DOWN, positions[m] + 5, top + height / 2);
        waitUntil(() -> !(Boolean) get(t, "repaintPending"));
        onEventThread(() -> { });
        for (int i = 0; i < menu.countItems(); i++) {
          if (menu.getItem(i).getLabel().equals(item)) {
            int x = positions[m] + 12;
            int y = top + height + i * height + height / 2;
            Component c = target(t);
            EventQueue.invokeLater(() -> c.handleEvent(new Event(c, System.currentTimeMillis(), Event.MOUSE_DOWN, x, y, 0, 0)));
            onEventThread(() -> { });
            return;
          }
        }
      }
    }
    throw new AssertionError("no menu item " + title + " > " + item);
  }
}
