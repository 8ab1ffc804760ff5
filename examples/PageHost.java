/*
 * Plays the web page's part for the telnet applet, since no applet host runs on this JDK: a window
 * that holds the applet, answers its parameters from a file of name=value lines, and gives the
 * folder of that file as the document base. Closing the window stops the applet, which leaves its
 * Restart dialog on the page; closing it again ends the example.
 *
 *   java -cp target/classes examples/PageHost.java page.cfg
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

@SuppressWarnings("removal")
public class PageHost extends Frame implements AppletStub, AppletContext {
  private final Properties params = new Properties();
  private final URL documentBase;
  private final telnet applet = new telnet();
  private boolean stopped = false;

  PageHost(String file) throws IOException {
    super("Page: " + file);
    try (FileReader reader = new FileReader(file)) {
      params.load(reader);
    }
    documentBase = new File(file).getAbsoluteFile().getParentFile().toURI().toURL();
    applet.setStub(this);
    add(applet);
    setSize(800, 600);
    setVisible(true);
    applet.init();
    applet.start();
  }

  public static void main(String[] args) throws IOException {
    new PageHost(args.length > 0 ? args[0] : "page.cfg");
  }

  public boolean handleEvent(Event e) {
    if (e.id == Event.WINDOW_DESTROY) {
      if (stopped) {
        dispose();
        System.exit(0);
      }
      stopped = true;
      applet.stop();
      return true;
    }
    return super.handleEvent(e);
  }

  public String getParameter(String name) { return params.getProperty(name); }
  public URL getDocumentBase() { return documentBase; }
  public URL getCodeBase() { return documentBase; }
  public boolean isActive() { return !stopped; }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width, int height) { }

  public AudioClip getAudioClip(URL url) { return null; }
  public Image getImage(URL url) { return null; }
  public Applet getApplet(String name) { return null; }
  public Enumeration<Applet> getApplets() { return null; }
  public void showDocument(URL url) { }
  public void showDocument(URL url, String target) { }
  public void showStatus(String status) { }
  public void setStream(String key, InputStream stream) { }
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return null; }
}
