/*
 * Runs a terminal emulator inside an applet, inside its own vtpop frame when the "type" parameter
 * is "frame", or driven by an api_telnet host. init reads the parameters and wires a vidram
 * screen, a vt terminal and a netsoc connection together. start sizes fonts, builds the menus and
 * bars, and connects. The worker thread in run then feeds host data into the terminal, sends its
 * replies and waits for each paint. The title bar, menus and dialogs are drawn by hand in render,
 * and the mouse handlers hit-test them against geometry that relayout and computeMenuPositions
 * store in fields. Keys go through handleEvent and terminal.encodeKey to the host, to the local
 * shell in welcome mode, and to keyBuffer when an API host is set; the repaintPending flag paces
 * the worker against paint.
 */
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.PrintJob;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Properties;

public class telnet extends Applet implements Runnable
{
  /**
   * Read only by shutdown. When the instance is framed and standalone, true ends the process with
   * System.exit and false only disposes the popup frame.
   */
  public boolean exitOnStop = true;

  /**
   * Together with itemsPerMenu this fixes the menuItems table as 5 blocks of 7 entries;
   * buildMenuBar walks exactly menuCount times itemsPerMenu entries.
   */
  private final int menuCount = 5;
  private final int itemsPerMenu = 7;
  /**
   * Each entry is "ID, flag, label": character 0 is the command that handleMenuItem switches on
   * ('*' names a menu in slot 0 of each block), character 1 is the check flag that setCheckmark
   * writes and isMenuItemChecked reads ('1' means checked), and the label starts at index 2. Empty
   * strings fill unused slots and the final "@" stops the label search in handleMenuItem. Entry
   * index is item + menu * 7, so "B Scroll Bar" is item 2 of menu 2, index 16.
   */
  String[] menuItems = { "* File",
                         "a Connect",
                         "b Disconnect",
                         "e Print...",
                         "- separator",
                         "d Exit",
                         "",
                         "* Edit",
                         "g Copy       ALT+C",
                         "f Paste      ALT+V",
                         "f Paste",
                         "c Reset Terminal",
                         "",
                         "",
                         "* View",
                         "A Keyboard Bar",
                         "B Scroll Bar",
                         "C Auto Stop",
                         "",
                         "",
                         "",
                         "* Setup",
                         "j Background Colour",
                         "k Font Colour",
                         "l Cursor Colour",
                         "E Swap LF to CRLF",
                         "F Autowrap",
                         "G Local Echo",
                         "* Help",
                         "m About",
                         "n License",
                         "",
                         "",
                         "",
                         "",
                         "@"
  };


  // API ACCESS
  public final int maxOutBuffer = 4000;
  /**
   * The circular buffers are allocated by setApiHost with one extra slot (maxKeyBuffer + 1 and
   * maxOutBuffer + 1), so their write indexes run 0..max inclusive before wrapping.
   */
  public final int maxKeyBuffer  = 200;

  /**
   * Set only by setApiHost; while true, getParameter, the host default and the key map URL come
   * from apiHost, and received data and typed keys are also copied into outBuffer and keyBuffer.
   */
  private boolean       hostedByApi = false;
  private api_telnet    apiHost;
  public boolean        dataReceived = false;
  /**
   * Host output mirrored by run: outIndex is the next write slot and wraps to 0 after
   * maxOutBuffer, outCount grows with each byte and stays at maxOutBuffer once the buffer is full.
   */
  public byte[]         outBuffer;                   // circular
  public int            outIndex = 0;
  public int            outCount = 0;
  /**
   * Encoded key bytes mirrored by handleEvent, with keyIndex and keyCount kept the same way as
   * outIndex and outCount.
   */
  public int[]          keyBuffer;                   // circular
  public int            keyCount = 0;
  public int            keyIndex = 0;


  // ENVIRONMENT
  public  boolean disposed = false;
  /**
   * Set in init when os.name starts with "Mac"; it forces the keyboard bar on and the scroll bar
   * off, hides the keyboard bar menu item and skips size tracking in render.
   */
  private boolean isMacOs  = false;
  /**
   * False only when java.version has '1' at index 0 and '0' at index 2; print, copy and paste show
   * a message instead of running when it is false.
   */
  private boolean isJava11 = false;
  /**
   * One Properties object shared by every instance and passed to each getPrintJob call.
   */
  private static  Properties printProperties = new Properties();


  // GLOBAL STATE
  public  boolean socksProxy     = false;
  /**
   * Set by run once the SOCKS request has been built.
   */
  public  boolean socksSent      = false;
  /**
   * The selection anchor (startRow, startCol) and its moving end (endRow, endCol) are cell
   * positions from cellFromPointClamped, rows 1..screen.HEIGHT and columns 1..132.
   */
  int startCol = 0;
  int startRow = 0;
  int endCol   = 0;
  int endRow   = 0;
  /**
   * True from a mouse press inside the screen until the next key, host data, Alt+C/Alt+V or
   * another press clears it; copySelection does nothing while it is false.
   */
  boolean      selecting = false;

  /**
   * Set in init from java.version and java.vendor, and forced true whenever isJava11 is true.
   * Together with microsoftJvm it makes relayout draw its own title, makes render follow width
   * changes and makes handleDialogAction force a repaint.
   */
  private boolean          legacyJvm = false;
  private boolean          microsoftJvm = false;
  /**
   * Taken from the "debug" parameter; traceData clears it when the trace file cannot be opened.
   */
  boolean                  debugTrace = false;
  /**
   * When set, the next full repaint in applet mode removes and re-adds the function keys, then
   * clears it.
   */
  boolean                  layoutDirty = false;


  // MENU

  private boolean menuOpen = false;               // drop down menu active
  /**
   * Index into menuBar and menuPositions of the menu that render draws with drawMenu while
   * menuOpen is true.
   */
  private int     openMenu = 0;                   // which menu opened
  private boolean needsRedraw = false;            // title bar and dividers need redraw
  /**
   * An AWT item index within the open menu, not a menuItems table index; -1 means none.
   */
  private int highlightedItem = -1;               // index of selected menu item
  /**
   * menuLeft and menuRight are stored by drawMenu and used by mouseDown and mouseMove to decide
   * whether the pointer is over the open drop-down.
   */
  private int menuLeft = 0;                       // left x of open menu
  private int menuRight = 0;                      // right x of open menu
  /**
   * A third of the current font height; relayout sets it from the title font and then overwrites
   * it from the menu font, so the menu value is what the drawing code uses.
   */
  private int topPad = 0;
  private int menuItemHeight = 0;                 // height of a menu item
  /**
   * Stays 0 when the frame supplies the title; otherwise relayout sets it to the drawn title
   * height, and every y position below the title is offset by it.
   */
  private int menuBarTop = 0;                     // top Y of menu bar
  private int menuFontSize = 12;
  private int menuCharWidth = 0;
  private int menuFontHeight = 0;                 // font height of menu
  private int menuFontDescent = 0;                // descent of menu font
  /**
   * Always menuBarTop + menuItemHeight once relayout has run; mouse handlers treat y between the
   * two as the menu bar row.
   */
  private int menuBarBottom = 0;                  // bottom Y of menu bar


  /**
   * Left x of each menu caption plus one extra entry for the right end of the last caption, so
   * drawTitleBar can read menuPositions[openMenu + 1].
   */
  private int[]         menuPositions;
  /**
   * A press at exactly the previous press position is ignored by mouseDown.
   */
  private int lastMouseX = 0;
  private int lastMouseY = 0;

  private Color menuBackground = Color.lightGray;
  private Color menuForeground = Color.black;
  private Font  menuFont;

  private String fontName    = "Courier";

  private Font    titleFont = null;
  private int     titleFontHeight = 0;
  private int     titleCharWidth = 0;
  private int     titleDescent = 0;
  /**
   * Used for the focused title, the open menu caption, the highlighted menu item and the dialog
   * title strip.
   */
  private Color   titleActiveColor = Color.blue.darker();
  /**
   * Rewritten by setTitleState to show the host name while connected.
   */
  private String  titleText = "Example Telnet";
  private int     topInset = 0;


  // SETTINGS

  boolean         autoStop = true;
  /**
   * Passed to terminal.attach; init uses "EXAMPLESOFT_TELNET" when the "response" parameter is
   * absent.
   */
  private String  responseString = "";
  /**
   * For a plain proxy, run expands it as a template: "$1" becomes the host, '$' followed by any
   * other character becomes the port, and a backslash starts an octal escape. For a SOCKS proxy
   * its characters are sent as the user id.
   */
  private String  proxySyntax = "";
  private boolean useProxy = false;
  private String  proxyHost = null;
  /**
   * The proxy port used by do_connect when useProxy is true; "proxy_port" overrides it.
   */
  private int     proxyPort = 911;
  public  String  termType = "vt220";
  /**
   * Each script is "trigger=text" from the script1 or script2 parameter. init appends "\n" to the
   * text and sets the pending flag; run types the text once, as key presses, when the trigger
   * occurs inside one received chunk.
   */
  private String  script1Trigger = "";
  private String  script1Text = "";
  private String  script2Trigger = "";
  private String  script2Text = "";
  private boolean script1Pending = false;
  private boolean script2Pending = false;
  /**
   * Framed mode only: initial frame size and screen position from screen_width, screen_height,
   * screen_x and screen_y.
   */
  private int     screenWidth = 600;
  private int     screenHeight = 600;
  private int     screenX = 100;
  private int     screenY = 75;
  /**
   * Name of the key map read by init, as a local file when standalone, otherwise relative to the
   * document base or the API base URL.
   */
  private String  keyFile = "keys";

  private boolean localEcho = false;
  private boolean autoWrap = true;
  private boolean newLine = false;
  private boolean keyboardBarVisible = true;
  private boolean scrollBarVisible = true;

  private int  defaultColumns = 80;

  /**
   * Colour ids used by colorFor, setColorFor and the colour dialogs: 1 is bgColor, 2 is fgColor, 3
   * is cursorColor.
   */
  private Color bgColor   = Color.lightGray;
  private Color fgColor   = Color.blue;
  private Color blinkColor = Color.red;
  private Color cursorColor = Color.white;
  /**
   * Fills the part of the applet outside the terminal area on a full repaint.
   */
  private Color pageColor   = Color.white;


  // CONNECTION

  public  String  host = null;
  /**
   * 23 unless the "port" parameter is given; also replaced by each do_connect call.
   */
  private int     port;
  /**
   * Passed to netConnection.init; set from the "negotiate" parameter.
   */
  private boolean negotiate = false;
  private String  licenseKey = "";


  // STATE

  private int             bottomInset = 0;
  /**
   * render repaints this row too, so the cursor drawn there on the previous paint is erased after
   * the cursor moves.
   */
  private int             lastCursorRow = 1;     // row which held the cursor on the previous paint
  private int             spare1 = 1;
  private int             spare2 = 1;
  private int             spare3 = 1;
  private int             spare4 = 1;
  private StringBuffer    lineBuffer = new StringBuffer();

  private boolean         menuClicked = false;
  private MenuItem        connectItem;
  private MenuItem        disconnectItem;

  /**
   * Left x of the terminal area: relayout centres the area in applet mode, (component width -
   * width) / 2; framed mode leaves it at 0. Every x in the drawing and hit-testing code adds it.
   */
  private int             originX = 0;
  /**
   * Set when the license key starts with 'W': no network connection is made, typed bytes go to
   * handleCommand and run prints the prompt for the local shell.
   */
  private boolean         welcomeMode = false;

  /**
   * Set by handleCommand after a line runs; the welcome loop in run then writes the prompt and
   * clears it.
   */
  private boolean         promptPending = false;

  private String          commandLine = "";

  private boolean         hasFocus = false;            // does window have focus?
  /**
   * relayout rebuilds the layout only when the chosen font size or screen.WIDTH differs from the
   * last one; setting this to 0 forces that rebuild.
   */
  private int             lastFontSize = 0;
  /**
   * Half of it is the thickness of each divider and the margin left and right of the text.
   */
  private int             borderThickness = 5;
  /**
   * lastWidth and lastHeight hold the size seen at the last relayout; render compares them with
   * size() to detect resizes.
   */
  private int             lastWidth = 0;
  private int             lastHeight = 0;

  /**
   * Besides holding the reader thread, it is the loop condition of run: clearing it ends the
   * welcome shell loop and the network loop.
   */
  private Thread          worker = null;
  /**
   * Created by start with this and 10 only when showDemo or welcomeMode is true.
   */
  private vttimer         timer = null;

  public boolean          connected = false;
  /**
   * Stays true until a non-empty license_key parameter is given; the License dialog then lists
   * licensedTo and licenseType instead of the not-for-production notice.
   */
  public boolean          showDemo = true;
  /**
   * When true, run calls shutdown before doing anything else, and shutdown shows "Unauthorized
   * Copy".
   */
  private boolean         unauthorized = false;
  /**
   * Standalone means no document base: init uses an empty host and reads the key map as a local
   * file, and shutdown may end the process.
   */
  public boolean          standalone = false;
  /**
   * Set when the "type" parameter is "frame"; the overrides of add, remove, repaint, size, insets
   * and getGraphics then act on popup instead of the applet.
   */
  public boolean          framed = false;
  /**
   * Set at the end of start; render draws nothing before it, and the function key helpers only
   * touch AWT components when framed or ready.
   */
  private boolean         ready = false;

  public netsoc           netConnection;
  public vt               terminal;


  public vidram           screen;
  private vtpop           popup;

  private MenuBar         menuBar = null;

  /**
   * 40 while the keyboard bar is shown and 0 while hidden; relayout subtracts it from the client
   * height.
   */
  private int             keyboardBarHeight = 40;
  private Scrollbar       scrollBar;
  /**
   * 15 while the scroll bar is in place, 0 after removeScrollBar; relayout subtracts it from the
   * client width.
   */
  private int             scrollBarWidth = 0;
  /**
   * Holds the buttons "F1" to "F20"; handleFunctionKey turns their action labels into key presses.
   */
  private Button[]        functionKeys = new Button[20];

  /**
   * screenFont is the largest size that fits the grid; doubleFont is twice that size for
   * double-height rows. charWidth is the width of 'H', lineHeight the font height, and ascent the
   * maximum ascent.
   */
  private Font            screenFont;
  private Font            doubleFont;
  private int             charWidth;
  private int             lineHeight;
  private int             ascent;

  /**
   * Handshake between the threads: requestRepaint and the worker set it before calling repaint,
   * paint clears it, and the worker polls it so it does not write new data before the last paint
   * ran.
   */
  private boolean         repaintPending = false;
  /**
   * Makes the next render clear the background and redraw dividers and title; render clears it.
   */
  public  boolean         fullRepaint = false;
  /**
   * relayout rebuilds the layout when screen.WIDTH differs from this, so a column count change
   * resizes the window.
   */
  private int             lastScreenWidth = 0;
  private boolean         reverseVideo = false;
  /**
   * Set by shutdown before the socket is closed, so the read loop in run does not show "Connection
   * has been closed" for its own IOException.
   */
  private boolean         shuttingDown = false;

  /**
   * width and height are the pixel size of the drawn terminal area including border, title, menu
   * row and keyboard bar; in framed mode they equal the frame size.
   */
  private int             width;
  private int             height;


  // dialog

  private int             dialogWidth = 0;
  private int             dialogHeight = 0;
  private int             dialogX = 0;
  private int             dialogY = 0;
  private String          dialogTitle = "";
  private String          dialogText = "";
  private boolean         dialogOpen = false;
  /**
   * True from openDialog until the first paintDialog creates the dialog's components, so fields,
   * sliders and buttons are made once per dialog.
   */
  private boolean         dialogNew = false;
  /**
   * okButtonHeight and cancelButtonHeight are nonzero only while that button is added, which tells
   * handleDialogAction what to remove.
   */
  private int             okButtonHeight = 0;
  private int             cancelButtonHeight = 0;
  private int             dialogType = 0;
  /**
   * Colour id (1 to 3) that the colour dialog edits; handleDialogAction stores the picked colour
   * back through setColorFor with it.
   */
  private int             colorChannel = 0;
  private Scrollbar       red;
  private Scrollbar       green;
  private Scrollbar       blue;
  /**
   * Preview colour of the colour dialog, recomputed from the three sliders on each scroll event.
   */
  private Color           dialogColor;
  private final int       dialogMessage = 0;
  private final int       dialogAbout = 1;
  private final int       dialogLicense = 2;
  private final int       dialogConnect = 3;
  private final int       dialogColorPick = 4;
  private final int       dialogRestart = 5;
  private FontMetrics     dialogMetrics;
  private Font            dialogFont;
  private Button          okButton;
  private Button          cancelButton;
  private TextField       hostField;
  private TextField       portField;

  // LICENSE

  private String titleString = "Example - Telnet";
  private String copyright   = "Copyright (c) 1999-2001 ExampleSoft";
  private String version     = "Version 2.4";
  private String javaInfo    = "Java Interpreter: ";
  private String licensedTo  = "This product is licensed to";
  private String licenseText = "DEMO VERSION";
  private String licenseType = "";
  private String notForProduction = "NOT FOR PRODUCTION OR SALE";
  private String warning1    = "Warning: This computer program is protected by copyright law.";
  private String warning2    = "Unauthorized reproduction or distribution of this program, or";
  private String warning3    = "any portion of it is not legal.                              ";
  /**
   * scrollTitle moves this string through the title; the trailing spaces make the text run fully
   * out before it ends.
   */
  private String unregistered = "* * * UNREGISTERED VERSION * * *                           ";


  // SCREEN

  private final int              historyLimit = 200;
  private final int              unusedCount = 176;

  /**
   * Last value read from the scroll bar. The difference to a new value is passed to
   * screen.scrollOffset, and new host data or typed commands return it to historyLimit.
   */
  private int                   scrollOffset = historyLimit;


  // FLAGS

  private final short             attrBright     = 256;
  private final short             attrUnderline  = 512;
  private final short             attrBlink      = 1024;
  private final short             attrInverse    = 2048;
  private final short             attrCursor     = 4096;
  private final short             attrGraphics   = 8192;
  public  final int               attrCursorColor = 16384;


  // CHARACTER SET TRANSLATION

  private char                    graphicsChars[] = { '@', '\u2666', '\u2592', '\u2409', '\u240c', '\u240d', '\u240a', '\u00ba',
                                                      '\u00b1', '\u2424', '\u240b', '\u2518', '\u2510', '\u250c', '\u2514',
                                                      '\u253c', '\u2500','\u2500','\u2500','\u2500', '_','\u251c','\u2524',
                                                      '\u2534','\u252c','\u2502','\u2264','\u2265','\u00b6','\u2260','\u00a3',
                                                      '\u00b7' };



  // PARSER

  private final byte             codeOne   = 1;
  private final byte             codeTwo   = 2;
  private final byte             codeThree = 3;



  // DEBUG FACILITY

  private FileOutputStream        traceStream = null;

  /**
   * run sleeps 20 ms per empty read; on the 201st empty read in a row the empty chunk is processed
   * anyway, so a paint cycle still runs about every four seconds.
   */
  int idleCount = 0;                               // empty reads since last data


  /**
   * Stops the session and then leaves the terminal: exits, disposes or hides in framed mode, or
   * shows a Restart dialog in an applet. Menu items and title are reset only when a worker exists.
   * Non-welcome workers are not cleared here; their loop ends through the IOException handler in
   * run.
   */
  public void shutdown()
  {
    connected      = false;
    // Set before disconnecting so that the worker's IOException handler skips its closing message.
    shuttingDown   = true;

    if (worker != null)
    {
      if (worker.isAlive())
      {
        try
        {
          netConnection.disconnect();
        }
        catch (IOException e)
        {
          showMessage("Failed to disconnet");
        }
      }

      // The welcome shell has no socket to close: it runs until worker is cleared, and the next
      // connect starts it again.
      if (welcomeMode)
      {
        worker = null;
      }

      try
      {
        Thread.sleep(500);               // give a chance to finish safely
      }
      catch (InterruptedException e)
      {
      }

      disconnectItem.disable();
      connectItem.enable();
      setTitleState(false);
    }


    // dialogText is set in every case, but only the applet branch below opens a dialog that shows
    // it.
    if (unauthorized)
    {
      dialogText = "Unauthorized Copy";
    }
    else
    {
      dialogText = "Example Telnet has been Stopped";
    }

    if (framed)
    {
      if (standalone)
      {
        if (exitOnStop)
        {
          System.exit(0);
        }
        else
        {
          popup.dispose();
        }
      }
      else
      {
        hide();
      }
    }
    else  // applet leaves message on screen
    {
      // openDialog treats these as the dialog size, so the Restart dialog is half the area's width
      // and height and centred.
      openDialog(width/2,height/2,"Message",dialogRestart);
    }

  }


  /**
   * Draws the current dialog over whatever is on screen: a title strip, the body, a one-pixel
   * bevel and the contents of dialogType. The first call after openDialog, while dialogNew is
   * true, creates the dialog's AWT components; addOkButton, addRestartButton and addCancelOk clear
   * dialogNew, so later calls only redraw. It is called from openDialog with getGraphics() and
   * from render on every paint while dialogOpen is true.
   */
  private synchronized void paintDialog(Graphics g)
  {
    // One pixel in from dialogX and dialogY so the fills sit inside the white and black bevel
    // lines drawn at the outer edge.
    int x = dialogX + 1;
    int y = dialogY + 1;
    // Added to the y of the text fields and sliders, whose positions follow the insets of their
    // container.
    int top = insets().top;

    if (disposed)
    {
      return;
    }

    // title bar of dialog

    g.setColor(titleActiveColor);
    g.fillRect(x, y, dialogWidth, menuItemHeight);
    g.setColor(Color.white);
    g.setFont(menuFont);
    // Baseline of the title: the strip top plus half the padding plus the font height, minus the
    // descent, so the text sits centred in a strip menuItemHeight tall.
    g.drawString(dialogTitle, x, y + (topPad / 2 + menuFontHeight) - menuFontDescent);

    // body, colour dialog previews the picked colour

    if (dialogType == dialogColorPick)
    {
      // The colour dialog fills its body with the previewed colour, so slider changes are seen
      // directly.
      g.setColor(dialogColor);
    }
    else
    {
      g.setColor(Color.lightGray);
    }

    g.fillRect(x, y + menuItemHeight, dialogWidth, dialogHeight - menuItemHeight);

    g.setColor(Color.white);
    g.fillRect(dialogX, dialogY, dialogWidth, 1);
    g.fillRect(dialogX, dialogY, 1, dialogHeight);
    g.setColor(Color.black);
    g.fillRect(dialogX + dialogWidth, dialogY, 1, dialogHeight);
    g.fillRect(dialogX, dialogY + dialogHeight, dialogWidth, 1);

    if (dialogType == dialogMessage)
    {
      addOkButton(x, y);

      int innerWidth = dialogWidth - 2;
      // Leaves room for the button: okButtonHeight is already 30 here, so the inner height is
      // dialogHeight - 62. With dialogHeight 300 that is 238, and the message may use up to (238 -
      // 10) / 16 * 2 = 28 pixels of font height.
      int innerHeight = dialogHeight - (1 + okButtonHeight * 2 + 1);

      fitText(dialogText, false, g, (innerHeight - 10) / 16 * 2, innerWidth - 30, x + 15, y + 40);
    }

    if (dialogType == dialogRestart)
    {
      addRestartButton(x, y);

      int innerWidth = dialogWidth - 2;
      int innerHeight = dialogHeight - (1 + okButtonHeight * 2 + 1);

      fitText(dialogText, false, g, (innerHeight - 10) / 16 * 2, innerWidth - 30, x + 15, y + 40);
    }

    if (dialogType == dialogAbout)
    {
      addOkButton(x, y);

      int innerWidth = dialogWidth - 2;
      int innerHeight = dialogHeight - (1 + okButtonHeight * 2 + 1 + menuItemHeight);

      g.drawRect(x + 10, y + 10 + menuItemHeight, innerWidth - 20, innerHeight - 10);

      // The About box splits its height into 16 parts: 4 for the title and 3 each for the next
      // three lines, so the font sizes keep their ratio at any dialog size.
      int unit = (innerHeight - 10) / 16;
      int textWidth = innerWidth - 30;
      int textX = x + 15;

      int next = fitText(titleString, true, g, unit * 4, textWidth, textX, y + 10 + menuItemHeight);
      next = fitText(copyright, false, g, unit * 3, textWidth, textX, next + 4);
      next = fitText(version, false, g, unit * 3, textWidth, textX, next + 4);
      fitText(javaInfo + System.getProperty("java.version") + " " + System.getProperty("java.vendor"),
              false, g, unit * 3, textWidth, textX, next + 4);
    }

    if (dialogType == dialogLicense)
    {
      addOkButton(x, y);

      int innerWidth = dialogWidth - 2;
      int innerHeight = dialogHeight - (1 + okButtonHeight * 2 + 1 + menuItemHeight);

      g.drawRect(x + 10, y + 10 + menuItemHeight, innerWidth - 20, innerHeight - 10);

      int unit = (innerHeight - 10) / 19;
      int textWidth = innerWidth - 30;
      int textX = x + 15;

      int next = fitText(titleString, true, g, unit * 4, textWidth, textX, y + 10 + menuItemHeight);
      next = fitText(copyright, false, g, unit * 2, textWidth, textX, next);

      if (showDemo)
      {
        next = fitText(notForProduction, true, g, unit * 4, textWidth, textX, next);
      }
      else
      {
        next = fitText(licensedTo, false, g, unit * 2, textWidth, textX, next);
      }

      next = fitText(licenseText, false, g, unit * 2, textWidth, textX, next);

      if (!showDemo)
      {
        next = fitText(licenseType, false, g, unit * 2, textWidth, textX, next);
      }

      next = fitText(warning1, false, g, unit, textWidth, textX, next);
      next = fitText(warning2, false, g, unit, textWidth, textX, next);
      fitText(warning3, false, g, unit, textWidth, textX, next);
    }

    if (dialogType == dialogConnect)
    {
      String hostLabel = "Host name: ";
      String portLabel = "Port:";
      String portText = String.valueOf(port);
      int fontHeight = menuFontHeight;
      int innerWidth = dialogWidth - 2;

      // Labels sit at 2 and 5 font heights below the top, roughly level with the two fields placed
      // in the right half.
      g.drawString(hostLabel, x + 10, y + 2 * fontHeight + 10);
      g.drawString(portLabel, x + 10, y + 5 * fontHeight + 10);

      if (dialogNew)
      {
        // Fields are created only on the first paint of this dialog; later paints reuse them and
        // handleDialogAction removes them when the dialog closes.
        hostField = new TextField(host, 16);
        portField = new TextField(portText, 16);
        // An input method would add listeners to the window, which ends the 1.0 event delivery
        // that the terminal's mouse handling rests on.
        hostField.enableInputMethods(false);
        portField.enableInputMethods(false);
        hostField.reshape(x + innerWidth / 2, y + fontHeight + top + 10, innerWidth / 2, fontHeight * 2);
        portField.reshape(x + innerWidth / 2, y + 3 * fontHeight + 19 + top, innerWidth / 2, fontHeight * 2);
        add(portField);
        add(hostField);
      }

      // Creates the buttons on the first paint and clears dialogNew, which stops the fields above
      // from being recreated.
      addCancelOk(x, y);
      hostField.requestFocus();
    }

    if (dialogType == dialogColorPick)
    {
      int fontHeight = menuFontHeight;
      int innerWidth = dialogWidth - 2;

      if (dialogNew)
      {
        // The sliders start at the current colour of the edited channel.
        Color color = colorFor(colorChannel);

        // Arguments are orientation, initial value, visible amount 0, minimum 0 and maximum 255,
        // one slider per colour component.
        red = new Scrollbar(Scrollbar.HORIZONTAL, color.getRed(), 0, 0, 255);
        red.setPageIncrement(16);
        green = new Scrollbar(Scrollbar.HORIZONTAL, color.getGreen(), 0, 0, 255);
        green.setPageIncrement(16);
        blue = new Scrollbar(Scrollbar.HORIZONTAL, color.getBlue(), 0, 0, 255);
        blue.setPageIncrement(16);

        int half = innerWidth / 2;

        red.reshape(x + half, y + fontHeight + 10 + top, half, fontHeight);
        green.reshape(x + half, y + 3 * fontHeight + 10 + top, half, fontHeight);
        blue.reshape(x + half, y + 5 * fontHeight + 10 + top, half, fontHeight);
        add(red);
        add(green);
        add(blue);
      }

      // Each label shows the slider value as two hex digits, for example 200 as "C8".
      String redLabel = "Red   (" + hexByte(red.getValue()) + "): ";
      String greenLabel = "Green (" + hexByte(green.getValue()) + "): ";
      String blueLabel = "Blue  (" + hexByte(blue.getValue()) + "): ";

      red.setValue(red.getValue());
      green.setValue(green.getValue());
      blue.setValue(blue.getValue());

      g.drawString(redLabel, x + 10, y + 2 * fontHeight + 10);
      g.drawString(greenLabel, x + 10, y + 4 * fontHeight + 10);
      g.drawString(blueLabel, x + 10, y + 6 * fontHeight + 10);

      addCancelOk(x, y);
    }

    g.dispose();
  }


  /**
   * Stores the flag and hands it to the terminal; handleEvent asks terminal.isLocalEcho, so the
   * terminal holds the flag that takes effect.
   */
  public void setLocalEcho(boolean e)
  {
    localEcho = e;

    terminal.setLocalEcho(localEcho);
  }


  /**
   * Closes the connection and resets the menu items and title; a failing close shows a message but
   * the state is reset anyway.
   */
  public void disconnect()
  {
    try
    {
      netConnection.disconnect();
    }
    catch (IOException e)
    {
      showMessage("Failed to disconnect");
    }

    disconnectItem.disable();
    connectItem.enable();
    setTitleState(false);
    connected = false;
  }



  /**
   * Only a framed instance has a window of its own to hide; in an applet this does nothing.
   */
  public void hide()
  {
    if (framed)
    {
      popup.hide();
    }
  }


  /**
   * Copies the selected cells to the system clipboard as text. Each copied row takes the low byte
   * of every cell from firstCol to lastCol, and rows are joined with "\n" with none after the
   * last. A SecurityException or any Error while reading or setting the clipboard shows a message
   * instead.
   */
  void copySelection()
  {
    int     firstRow,firstCol,lastRow,lastCol,col,ln;

    try
    {
      if (!selecting)
      {
        return;
      }

      /* normalize selection */

      if (endRow > startRow)
      {
        // Rows are ordered so the earlier row comes first and keeps its own column. Each copied
        // row then uses the same column range firstCol..lastCol, and a range with firstCol >
        // lastCol copies nothing from that row.
        firstRow = startRow;
        firstCol = startCol;
        lastRow  = endRow;
        lastCol  = endCol;
      }
      else if (endRow < startRow)
      {
        firstRow = endRow;
        firstCol = endCol;
        lastRow  = startRow;
        lastCol  = startCol;
      }
      else
      {
        firstRow = startRow;
        lastRow  = startRow;

        if (startCol > endCol)
        {
          firstCol = endCol;
          lastCol  = startCol;
        }
        else
        {
          firstCol = startCol;
          lastCol  = endCol;
        }
      }

      String text = "";

      for (ln = firstRow;ln <= lastRow; ln++)
      {
        for (col=firstCol;col<=lastCol;col++)
        {
          short l = screen.read(ln,col);
          // The high byte holds the attributes, so only the low byte is the character.
          int   chr = l & 0x00ff;

          text = text + ((char)chr);
        }

        if(ln != lastRow)
        {
          text = text + "\n";
        }
      }

      Object cp = makeSelection(text);

      // The owner argument is null because nothing here needs to know when the clipboard content
      // is replaced.
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents((Transferable) cp,null);
    }

    catch (SecurityException e)
    {
      showMessage("Your browser rejects access to the clipboard");
    }

    catch (Error e)
    {
      showMessage("Your browser rejects access to the clipboard");
    }
  }



  /**
   * Formats a value 0..255 as two upper-case hex digits: the upper nibble comes from b >> 4, the
   * lower from b & 0xf, and 48 and 65 are the codes of '0' and 'A'. For 171, upper is 10 giving
   * 'A' and lower is 11 giving 'B', so the result is "AB".
   */
  private String hexByte(int b)
  {
    char[] text = new char[2];

    int upper = b >> 4;

    if (upper<=9)
    {
      text[0] = (char) (48 + upper);
    }
    else
    {
      text[0] = (char) (65 + (upper - 10));
    }

    int lower = b & 0xf;

    if (lower<=9)
    {
      text[1] = (char) (48 + lower);
    }
    else
    {
      text[1] = (char) (65 + (lower - 10));
    }

    return new String(text);
  }

  /**
   * Maps a colour id to its current colour; any id other than 2 or 3 returns the background
   * colour.
   */
  public Color colorFor(int id)
  {
    switch (id)
    {
      case 1:
        return bgColor;

      case 2:
        return fgColor;

      case 3:
        return cursorColor;

      default:
        return bgColor;
    }
  }

  /**
   * Called on focus, on a mouse press and on a key press without focus; the redraw shows the title
   * in its active colour.
   */
  private void markActive()
  {
    hasFocus = true;
    needsRedraw = true;
    requestRepaint();
  }

  /**
   * Only the right edge of the terminal area and the two dividers are tested: a point counts as
   * inside when x is left of originX + width and y lies strictly between the upper divider and the
   * lower divider.
   */
  private boolean isOutsideScreen(int x, int y)
  {
    if ((x < width + originX) &&
        (y < height - (bottomInset + keyboardBarHeight + borderThickness / 2 + topInset)) &&
        (y > (menuItemHeight + menuBarTop + borderThickness / 2)))
    {
      return false; // not outside screen
    }
    else
    {
      return true;
    }
  }

  /**
   * Marks every row dirty but does not request a paint; render picks up the new colours at the
   * next paint.
   */
  public void setReverseVideo(boolean f)
  {
    reverseVideo = f;

    // Rows are numbered 1..screen.HEIGHT; render repaints every row whose dirty entry is true.
    for (int i = 1; i <= screen.HEIGHT; i++)
    {
      screen.dirty[i] = true;
    }
  }

  // scrolls the unregistered notice through the title; returns false when done

  public boolean scrollTitle(int position)
  {
    // In applet mode the notice is drawn into the right half of the drawn title bar; a framed
    // instance puts it into the frame title instead, further below.
    if (!framed)
    {
      Graphics g = getGraphics();

      // Without graphics or a title font nothing is drawn and true is returned, so the caller can
      // try the same position again.
      if (g != null && titleFont != null)
      {
        if (!dialogOpen && hasFocus)
        {
          g.setColor(titleActiveColor);
        }
        else
        {
          g.setColor(Color.gray);
        }

        if (isMacOs)
        {
          g.drawString(unregistered, originX, 1 + (topPad / 2 + titleFontHeight) - titleDescent);

          return false;
        }

        // Clears the right half of the title bar in the title colour before the text at the new
        // position is drawn.
        g.fillRect(originX + width / 2 - 1, 1, 1 + width / 2, menuBarTop);

        g.setColor(Color.red);
        g.setFont(titleFont);

        // Number of title characters that fit in the right half. With width 600 and titleCharWidth
        // 10 that is 30.
        int visible = width / 2 / titleCharWidth;
        int y = 1 + (topPad / 2 + titleFontHeight) - titleDescent;

        if (position >= unregistered.length())
        {
          return false;
        }

        // Growing phase: the first position characters are drawn right-aligned at the window edge.
        // With the numbers above, position 5 draws 5 characters starting 50 pixels left of the
        // right edge.
        if (position <= visible)
        {
          int x = originX + width - titleCharWidth * position;

          g.drawString(unregistered.substring(0, position), x, y);
          g.dispose();

          return true;
        }

        if (position >= unregistered.length())
        {
          g.drawString(unregistered.substring(position - visible), originX + width / 2, y);
        }
        else
        {
          // Scrolling phase: a window of visible characters ending at position is drawn from the
          // middle of the title. With visible 30, position 40 shows characters 10 to 39.
          g.drawString(unregistered.substring(position - visible, position), originX + width / 2, y);
        }

        g.dispose();

        if (position - visible < unregistered.length())
        {
          return true;
        }

        return false;
      }

      return true;
    }

    // Framed mode uses the menu font width to estimate how much of the frame title is visible.
    int visible = width / 2 / menuCharWidth;

    if (position > visible && !isMacOs)
    {
      // Past the visible count the title shows the tail from position - visible on, and true is
      // returned until that start reaches the end of the text.
      popup.setTitle(titleText + "  " + unregistered.substring(position - visible));

      if (position - visible < unregistered.length())
      {
        return true;
      }

      return false;
    }

    popup.setTitle(titleText + "  " + unregistered);

    if (isMacOs)
    {
      return false;
    }

    return true;
  }

  public void goto_back()
  {
    if (framed)
    {
      popup.toBack();
    }
  }

  /**
   * Converts one hex digit in either case; any other character counts as 0.
   */
  private int hexValue(char c)
  {
    if (c>='0' && c<='9')
    {
      return c - '0';
    }

    if (c>='A' && c<='F')
    {
      return 10 + (c - 'A');
    }

    if (c>='a' && c<='f')
    {
      return 10 + (c - 'a');
    }

    return 0;
  }

  /**
   * Adds Ok and Cancel once per dialog, both 60 by 30 and placed 1.5 button heights above the
   * dialog bottom: Ok starts a sixth of the width from the left, Cancel ends a sixth from the
   * right. Clearing dialogNew here stops paintDialog from recreating the dialog's fields.
   */
  private void addCancelOk(int x, int y)
  {
    if (dialogNew)
    {
      okButtonHeight = 30;
      okButton       = new Button("Ok");

      dialogNew = false;
      okButton.reshape(x + dialogWidth / 6,y + dialogHeight + topInset - (okButtonHeight + okButtonHeight / 2),okButtonHeight * 2,okButtonHeight);
      add(okButton);

      cancelButton = new Button("Cancel");
      cancelButtonHeight = 30;
      cancelButton.reshape(x + (dialogWidth - dialogWidth / 6) - cancelButtonHeight * 2,
                           y + topInset + dialogHeight - (cancelButtonHeight + cancelButtonHeight / 2),cancelButtonHeight * 2,cancelButtonHeight);
      add(cancelButton);
    }
  }

  Object makeSelection(String localSelection)
  {
    return new StringSelection(localSelection);
  }

  /**
   * Stores the colour for id 1, 2 or 3; other ids change nothing. All rows are marked dirty in
   * every case so the screen is redrawn.
   */
  public void setColorFor(Color cl,int id)
  {
    switch (id)
    {
      case 1:
        bgColor = cl;
        break;

      case 2:
        fgColor = cl;
        break;

      case 3:
        cursorColor = cl;
        break;
    }

    markAllDirty();
  }

  /**
   * The add, remove and repaint overloads route components and repaints to the popup frame in
   * framed mode and to the applet otherwise.
   */
  public void remove(Button b)
  {
    if (framed)
    {
      popup.remove(b);
    }
    else
    {
      super.remove(b);
    }
  }

  /**
   * Only a framed instance can move its window; in an applet this does nothing.
   */
  public void move(int x, int y)
  {
    if (framed)
    {
      popup.move(x, y);
    }
  }

  public void remove(Scrollbar s)
  {
    if (framed)
    {
      popup.remove(s);
    }
    else
    {
      super.remove(s);
    }
  }

  public void remove(TextField f)
  {
    if (framed)
    {
      popup.remove(f);
    }
    else
    {
      super.remove(f);
    }
  }

  /**
   * Draws the two divider bars, each half a border thick, in a darker background colour: one just
   * below the menu row and one just above the keyboard bar.
   */
  private void drawDivider(Graphics g)
  {
    // upper divider
    g.setColor(bgColor.darker());

    int divThickness = borderThickness / 2;

    g.fillRect(2 + originX, menuItemHeight + menuBarTop, width - 2, divThickness);

    // lower divider

    g.fillRect(2 + originX, height - (bottomInset + keyboardBarHeight + borderThickness / 2 + topInset),
               width - 2, divThickness);
  }

  // draws text centered with the largest font that fits, returns the y below it

  private int fitText(String text, boolean bold, Graphics g, int maxHeight, int maxWidth, int x, int y)
  {
    // Tries sizes 1, 2, 3 and so on until the text is wider than maxWidth or the font taller than
    // maxHeight, steps back one size and draws the text centred in maxWidth with its baseline one
    // font height below y. The returned y stacks the next call below it. If metrics stay null past
    // size 20, or even size 1 does not fit, nothing is drawn and y is returned unchanged.
    Font testingFont;
    FontMetrics resultingMetrics;
    boolean keepGoing = true;
    int currentSize = 0;

    while (keepGoing == true)
    {
      currentSize++;

      if (bold)
      {
        testingFont = new Font("Helvetica", Font.BOLD, currentSize);
      }
      else
      {
        testingFont = new Font("Courier", Font.PLAIN, currentSize);
      }

      resultingMetrics = getFontMetrics(testingFont);

      if (resultingMetrics == null)
      {
        if (currentSize > 20)
        {
          return y;
        }
      }
      else
      {
        if ((resultingMetrics.stringWidth(text) > maxWidth) ||
            (resultingMetrics.getHeight() > maxHeight))
        {
          keepGoing = false;
        }
      }
    }

    // The last size tried was the first that did not fit; size 0 means none fitted.
    if ((--currentSize) == 0)
    {
      return y;
    }

    if (bold)
    {
      testingFont = new Font("Helvetica", Font.BOLD, currentSize);
    }
    else
    {
      testingFont = new Font("Courier", Font.PLAIN, currentSize);
    }

    resultingMetrics = getFontMetrics(testingFont);

    int testWidth = resultingMetrics.stringWidth(text);

    g.setFont(testingFont);
    g.drawString(text, x + (maxWidth - testWidth) / 2,
                 y + resultingMetrics.getHeight());

    return y + resultingMetrics.getHeight();
  }

  /**
   * Sets or clears the check flag in character 1 of a table entry, but only for IDs 'A' to 'Z'.
   * For menu 2, item 2 the index is 2 + 2 * 7 = 16, and "B Scroll Bar" becomes "B1Scroll Bar" when
   * checked; the label from index 2 on is unchanged.
   */
  private void setCheckmark(int menuId, int itemId, boolean f)
  {
    int encoded = itemId + menuId * itemsPerMenu;

    char c = menuItems[encoded].charAt(0);

    if ((c >= 'A') && (c <= 'Z'))
    {
      if (f)
      {
        menuItems[encoded] = menuItems[encoded].substring(0, 1) + "1" + menuItems[encoded].substring(2);
      }
      else
      {
        menuItems[encoded] = menuItems[encoded].substring(0, 1) + " " + menuItems[encoded].substring(2);
      }
    }
  }

  /**
   * The id is not used: every row 1..screen.HEIGHT is marked dirty and the title and dividers
   * flagged, so the whole area a drop-down or dialog covered is redrawn.
   */
  private void markMenuDirty(int id)
  {
    int line     = 1;

    needsRedraw = true;

    do
    {
      screen.dirty[line] = true;
      line++;
    }
    while(line <= screen.HEIGHT);

    requestRepaint();
  }

  /**
   * Looks up the command of a clicked item by comparing its label with the text from index 2 of
   * each table entry; the first match wins and the "@" entry ends the search. With no match the
   * command stays ' ' and nothing happens. Dialogs opened here are half the area's width and
   * height.
   */
  private void handleMenuItem(String name, int menuId, int itemId)
  {
    boolean searching = true;
    boolean checked;
    char command = ' ';
    int position = 0;

    int x = width / 2;
    int y = height / 2;

    while(searching == true)
    {
      if (menuItems[position].length() > 2)   // short entries have no ID
      {
        if (menuItems[position].charAt(0) == 64)   // "@" sign ends the list
        {
          searching = false;
        }
        else
        {
          // Two entries share the command 'f' with different labels, so both Paste items end up in
          // the same case.
          if (name.equals(menuItems[position].substring(2)))
          {
            searching = false;
            command = menuItems[position].charAt(0); // store item's ID
          }
        }
      }

      position++;
    }


    switch (command)
    {
      case 'a':
        openDialog(x,y,"Connect",dialogConnect);
        break;

      case 'b':
        try
        {
          netConnection.disconnect();
        }
        catch (IOException e)
        {
          showMessage("Failed to disconnect");
        }

        disconnectItem.disable();
        connectItem.enable();
        setTitleState(false);
        break;

      case 'c':
        terminal.resetTerminal();
        requestRepaint();
        break;

      case 'e':
        if (!isJava11)
        {
          showMessage("Only supported from JAVA Version 1.1");
        }
        else
        {
          printScreen();
        }
        break;

      case 'f':
        if (!isJava11)
        {
          showMessage("Only supported from JAVA Version 1.1");
        }
        else
        {
          pasteClipboard();
        }
        break;

      case 'g':
        if (!isJava11)
        {
          showMessage("Only supported from JAVA Version 1.1");
        }
        else
        {
          copySelection();
        }
        break;

      case 'd':
        // In welcome mode Exit is ignored.
        if (!welcomeMode)         // exit not available
        {
          shutdown();
        }
        break;

      case 'n':
        openDialog(x,y,"license",dialogLicense);
        break;

      case 'A':
        // mouseDown has already toggled the check flag, so checked is the new state; the bar
        // changes only if it differs from what is shown.
        checked = isMenuItemChecked(menuId, itemId);

        if (checked != keyboardBarVisible)
        {
          keyboardBarVisible = checked;

          if (keyboardBarVisible)
          {
            keyboardBarHeight = 40;
            // Zeroing lastFontSize makes relayout recompute the font and the window size for the
            // new bar height, and relayout adds the keys again.
            lastFontSize = 0;
            relayout();
          }
          else
          {
            keyboardBarHeight = 0;
            lastFontSize = 0;
            removeFunctionKeys();
            relayout();
          }

          // Zeroing lastScreenWidth makes the next relayout rebuild the layout again as well.
          lastScreenWidth = 0;
        }
        break;

      case 'B':
        checked = isMenuItemChecked(menuId, itemId);

        if (checked != scrollBarVisible)
        {
          scrollBarVisible = checked;

          // The scroll bar is added or removed first because relayout subtracts scrollBarWidth
          // when it sizes the client area.
          if (scrollBarVisible)
          {
            addScrollBar();
          }
          else
          {
            removeScrollBar();
          }

          relayout();
        }
        break;

      case 'C':
        autoStop = isMenuItemChecked(menuId, itemId);
        break;

      // The three terminal options take the new check state that mouseDown just toggled.
      case 'E':
        terminal.setNewLineMode(isMenuItemChecked(menuId, itemId));
        break;

      case 'F':
        terminal.setAutoWrap(isMenuItemChecked(menuId, itemId));
        break;

      case 'G':
        terminal.setLocalEcho(isMenuItemChecked(menuId, itemId));
        break;

      case 'm':
        openDialog(x,y,"About",dialogAbout);
        break;

      // The ids 1, 2 and 3 are the colour ids of colorFor and setColorFor.
      case 'j':
        openColorDialog(1,"Background Colour");
        break;

      case 'k':
        openColorDialog(2,"Font Colour");
        break;

      case 'l':
        openColorDialog(3,"Cursor Colour");
        break;
    }
  }

  /**
   * Draws the drop-down for one menu below its caption: the box is as wide as the widest label
   * plus 40 pixels and one item height tall per AWT item. Disabled items are drawn in a darker
   * grey, checked items get a " v " prefix, and items whose label starts with '-' become a
   * two-line separator. It also stores menuLeft and menuRight for mouse hit-testing.
   */
  private void drawMenu(Graphics g, int menuId)
  {
    int maximumWidth = 0;

    // compute maximum text width

    Font menuItemFont = new Font("Helvetica", Font.PLAIN, menuFontSize);
    FontMetrics itemMetrics = getFontMetrics(menuItemFont);

    Menu menu = menuBar.getMenu(menuId);

    for(int i = 0; i < menu.countItems(); i++)
    {
      MenuItem item = menu.getItem(i);

      if (maximumWidth < itemMetrics.stringWidth(item.getLabel()))
      {
        maximumWidth = itemMetrics.stringWidth(item.getLabel());
      }
    }

    // draw rectangle

    g.setColor(menuBackground);

    // menuLeft and menuRight bound the drop-down on x; mouseDown and mouseMove use them to decide
    // whether a point is inside it.
    menuLeft = (menuPositions[menuId] + 2) + 2;
    menuRight = menuLeft + maximumWidth + 20 * 2;

    g.fillRect(menuLeft, menuBarTop + menuItemHeight + borderThickness / 2 + 1,
               maximumWidth + 40, menuItemHeight * menu.countItems());

    g.setColor(Color.white);
    g.fillRect(menuLeft,menuBarTop + menuItemHeight + borderThickness / 2 + 1,
               maximumWidth + 40, 1);
    g.fillRect(menuLeft, menuBarTop + menuItemHeight + borderThickness / 2 + 1,
               1, menuItemHeight * menu.countItems());

    g.setColor(Color.black);
    g.fillRect(menuLeft + maximumWidth + 40 - 1, menuBarTop + menuItemHeight + borderThickness / 2 + 1, 1,
               menuItemHeight * menu.countItems());
    g.fillRect(menuLeft, menuBarTop + menuItemHeight + borderThickness / 2 + 1 + menuItemHeight * menu.countItems() - 1,
               maximumWidth + 40, 1);


    // draw labels

    g.setFont(menuFont);

    for(int i = 0; i < menu.countItems(); i++)
    {
      MenuItem item = menu.getItem(i);

      // Separators are never highlighted.
      if ((highlightedItem == i) && (item.getLabel().charAt(0) != '-'))
      {
        g.setColor(titleActiveColor);

        // Row i of the drop-down starts (i + 1) item heights below the menu bar top, so row 0 sits
        // directly under the caption row.
        g.fillRect(menuPositions[menuId] + 2 + 2 + 3, menuBarTop + borderThickness / 2 + 3 + menuItemHeight * (i + 1),
                   maximumWidth + 20 * 2 - 6, menuItemHeight - 3 );
      }


      if (!item.isEnabled())
      {
        g.setColor(menuBackground.darker());
      }
      else if (highlightedItem == i)
      {
        g.setColor(Color.white);
      }
      else
      {
        g.setColor(menuForeground);
      }

      // AWT position i is looked up as the table item that it shows.
      if (isMenuItemChecked(menuId, tableItem(menuId, i)))
      {
        g.drawString(" v " + item.getLabel(), 2 + menuPositions[menuId] + 2,
                     menuBarTop + borderThickness / 2 + 1 + menuItemHeight + (i + 1) * menuItemHeight -  menuFontDescent-2);
      }
      else if (item.getLabel().charAt(0) == '-')
      {
        g.setColor(Color.black);

        g.fillRect(menuPositions[menuId] + 2 + 2 + 3, menuBarTop + borderThickness / 2 + 3 + menuItemHeight * (i + 1) + topPad,
                   maximumWidth + 20 * 2 - 6, 1 );
        g.setColor(Color.white);
        g.fillRect(menuPositions[menuId] + 2 + 2 + 3, 1 + menuBarTop + borderThickness / 2 + 3 + menuItemHeight * (i + 1) + topPad,
                   maximumWidth + 20 * 2 - 6, 1 );
      }
      else
      {
        g.drawString("   " + item.getLabel(), 2 + menuPositions[menuId] + 2,
                     menuBarTop + borderThickness / 2 + 1 + menuItemHeight + (i + 1) * menuItemHeight -  menuFontDescent-2);
      }
    }
  }

  public void goto_front()
  {
    if (framed)
    {
      popup.toFront();
    }
  }

  /**
   * Adds a single 120 by 30 "Restart" button centred at the dialog bottom. It is kept in okButton,
   * so closing the dialog removes it like an Ok button.
   */
  private void addRestartButton(int x, int y)
  {
    if (dialogNew)
    {
      okButtonHeight = 30;
      okButton       = new Button("Restart");
      dialogNew = false;
      okButton.reshape(x + dialogWidth / 2 - okButtonHeight * 2, y +
                       topInset + dialogHeight - (okButtonHeight +
                       okButtonHeight / 2), okButtonHeight * 4, okButtonHeight);
      add(okButton);
    }
  }

  public Graphics getGraphics()
  {
    if (framed)
    {
      return popup.getGraphics();
    }

    return super.getGraphics();
  }

  /**
   * Shows whether a host is connected: true puts the host name into the title text. A framed
   * instance puts it into the frame title; an applet redraws its own drawn title.
   */
  private synchronized void setTitleState(boolean f)
  {
    if (disposed)
    {
      return;
    }

    if (f)
    {
      titleText = " Example Telnet - " + host;
    }
    else
    {
      titleText = " Example Telnet";
    }

    if (framed)
    {
      popup.setTitle(titleText);
    }
    else
    {
      needsRedraw = true;
      requestRepaint();
    }
  }

  /**
   * Adds a single 60 by 30 "Ok" button centred at the dialog bottom, once per dialog.
   */
  private void addOkButton(int x, int y)
  {
    if (dialogNew)
    {
      okButtonHeight = 30;
      okButton       = new Button("Ok");
      dialogNew = false;
      okButton.reshape(x + dialogWidth / 2 - okButtonHeight, y +
                       topInset + dialogHeight - (okButtonHeight +
                       okButtonHeight / 2), okButtonHeight * 2, okButtonHeight);

      add(okButton);
    }
  }

  /**
   * Class.forName throws when com.ms.security.PolicyEngine is absent, and the empty catch takes
   * that and any assertion failure, so shutdown runs on any VM.
   */
  public void quit()
  {
    try
    {
      if (Class.forName("com.ms.security.PolicyEngine") != null)
      {
        PolicyEngine.assertPermission(PermissionID.SYSTEM);
      }
    }
    catch (Throwable e)
    {
    }

    shutdown();
  }

  /**
   * A press first closes an open dialog's input path (returning false leaves the event to AWT),
   * then either picks from an open menu, opens a menu from the menu bar, or starts a selection at
   * the pressed cell.
   */
  public boolean mouseDown(Event evt, int x, int y)
  {
    markActive();

    if (dialogOpen)
    {
      return false;
    }

    // ignore repeated events at the same position

    if (lastMouseX == x && lastMouseY == y)
    {
      return true;
    }

    lastMouseX = x;
    lastMouseY = y;

    if (menuOpen)                 // menu open
    {
      if (x >= menuLeft && x <= menuRight)      // menu clicked?
      {
        // Distance below the menu bar row, divided by menuItemHeight to give an AWT item index.
        // With menuBarTop 20 and menuItemHeight 16, y = 60 gives (60 - 36) / 16 = 1, the second
        // item.
        int selected = y - (menuBarTop + menuItemHeight);

        if (selected > 0)              // drop down bar selected
        {
          selected = selected/menuItemHeight;           // detect selected item

          Menu menu = menuBar.getMenu(openMenu);

          if (selected < menu.countItems())
          {
            MenuItem selectedMenu = menu.getItem(selected);

            if (selectedMenu.isEnabled())
            {
              // tableItem turns the AWT position into the table item; the check is toggled before
              // handleMenuItem so the handlers read the new state.
              int itemId = tableItem(openMenu,selected);
              boolean checked = isMenuItemChecked(openMenu,itemId);
              setCheckmark(openMenu,itemId,!checked);               // toggle check state
              handleMenuItem(selectedMenu.getLabel(),openMenu,itemId);
            }
          }
        }
      }

      // Any press while a menu is open closes it, whether or not an item was picked.
      menuOpen    = false;
      highlightedItem = -1;
      menuClicked = false;

      markMenuDirty(openMenu);
    }
    else
    {
      if (y >= menuBarTop && y <= menuBarBottom)       // menu bar clicked
      {
        int selected = 0;

        // Finds the first caption whose left x is at or right of the click, then steps back one.
        // With positions 1, 40, 80 and x = 50 the loop stops at 2, giving menu 1. A click past the
        // last caption leaves countMenus, which is rejected below.
        for(selected = 0; ; selected++)                             // detect clicked menu
        {
          if (selected > menuBar.countMenus())
          {
            break;
          }

          if (menuPositions[selected] >= x)
          {
            break;
          }
        }

        selected--;

        if (selected < 0)
        {
          selected = 0;
        }

        if (selected >= menuBar.countMenus())
        {
          return true;
        }

        menuOpen = true;
        openMenu = selected;
        menuClicked = false;

        requestRepaint();
      }
      else
      {
        if (selecting == true)
        {
          selecting = false;
          markAllDirty();
        }

        if (!isOutsideScreen(x, y))
        {
          int ln,pos;
          long composite;

          // The cell comes back packed as row << 16 plus column; a new press sets the anchor and
          // the end to the same cell.
          composite = cellFromPointClamped(x, y);
          pos       = (int)(composite & 0xffff);
          ln        = (int)(composite >> 16);

          selecting = true;
          endCol    = pos;
          startCol  = pos;
          endRow    = ln;
          startRow  = ln;
        }
      }
    }

    return true;
  }

  /**
   * AWT action events come here: function key buttons first, then dialog buttons and fields, and
   * anything else goes to the default handler.
   */
  public boolean action(Event evt, Object arg)
  {
    try
    {
      if (Class.forName("com.ms.security.PolicyEngine") != null)
      {
        PolicyEngine.assertPermission(PermissionID.SYSTEM);
      }
    }
    catch (Throwable e)
    {
    }

    if (handleFunctionKey(arg, evt) || handleDialogAction(arg, evt))
    {
      return true;
    }

    return super.action(evt, arg);
  }

  /**
   * Maps a button label "F1" to "F20" to a synthesized key press with key code 1007 + i, so "F1"
   * becomes 1008, which is Event.F1, and goes through handleEvent like a typed key. Returns false
   * while a dialog is open or for any other label.
   */
  public boolean handleFunctionKey(Object arg, Event evt)
  {
    int i = 1;

    if (dialogOpen)
    {
      return false;
    }

    while (i < 21)   // walk all 20 keys
    {
      if (arg.equals("F" + i))
      {
        break;
      }

      i++;
    }

    if (i == 21)
    {
      return false;
    }

    handleEvent(new Event(this, 0, Event.KEY_PRESS, 0, 0, 1007 + i, 0, this));
    return true;
  }

  /**
   * Reader thread started by do_connect. An unauthorized copy shuts down at once; welcome mode
   * runs the local shell loop; with a proxy the route is sent first; then host data is read,
   * written into the terminal and painted until worker is cleared or an IOException ends the
   * thread.
   */
  public void run()
  {
    byte[] b;
    int pos;

    if (unauthorized)
    {
      shutdown();
      return;
    }

    if (welcomeMode)
    {
      terminal.write("Welcome to Wintermute\n\r\n");
      terminal.write("Legal commands : dir and help \n\r");
      promptPending = true;

      // The shell loop only prints the prompt when handleCommand asks for it and otherwise polls
      // every 10 ms.
      while(worker != null)
      {
        if (promptPending)
        {
          terminal.write("matrix>:");
          promptPending = false;

          // New output jumps back to the live view: screen.scrollOffset gets the distance scrolled back,
          // and the scroll bar returns to its bottom.
          if (scrollOffset!=historyLimit)
          {
            screen.scrollOffset(historyLimit-scrollOffset);
            scrollOffset = historyLimit;

            for (int i=1;i<=screen.HEIGHT;i++)
            {
              screen.dirty[i] = true;
            }

            scrollBar.setValue(historyLimit);
          }

          if (repaintPending == false)
          {
            repaintPending= true;
            repaint();
          }

          pos = 0;

          // Waits up to 199 times 10 ms for paint to clear repaintPending.
          while (repaintPending && ++pos < 200)
          {
            try
            {
              Thread.sleep(10);
            }
            catch ( InterruptedException e )
            {
            }
          }
        }

        try
        {
          Thread.sleep(10);
        }
        catch ( InterruptedException e )
        {
        }
      }
    }


    // send route information to the proxy

    if (useProxy)
    {
      // A plain proxy gets a text command built from proxySyntax after a 2 second pause.
      if (socksProxy==false)
      {
        try
        {
          Thread.sleep(2000);
        }
        catch ( InterruptedException e )
        {
        }

        String routingCommand = "";
        boolean escapeActive  = false;
        int  digits           = 0;
        int  octal = 0;

        int wlen = proxySyntax.length();

        for (pos=0;pos<wlen;pos++)
        {
          char  lchar = proxySyntax.charAt(pos);

          // A backslash starts an octal escape; the next backslash ends the pending one and starts
          // a new one. For the parameter text \015\012 the digits 0, 1, 5 give 13 and 0, 1, 2 give
          // 10, so CR and LF are sent.
          if (lchar=='\\')
          {
            if (escapeActive)
            {
              routingCommand = routingCommand + (char) octal;
              octal = 0;
              digits = 0;
            }
            else
            {
              escapeActive = true;
            }
          }
          else if (escapeActive)      // decode octal code
          {
            // At most three octal digits are taken; the first other character ends the escape, its
            // value is appended and pos-- reprocesses that character as plain text.
            if (digits < 3 && lchar >= '0' && lchar <= '7')
            {
              octal = octal * 8 + (lchar - '0');
              digits++;
            }
            else
            {
              routingCommand = routingCommand + (char) octal;
              octal = 0;
              digits = 0;
              escapeActive = false;
              pos--;
            }
          }
          else if (lchar=='$')         // $1 is host, anything else is port
          {
            pos++;

            if (proxySyntax.charAt(pos)=='1')
            {
              routingCommand = routingCommand + host;
            }
            else
            {
              routingCommand = routingCommand + port;
            }
          }
          else
          {
            routingCommand = routingCommand + lchar;
          }
        }

        if (escapeActive)
        {
          routingCommand = routingCommand + (char) octal;
        }

        b = new byte[routingCommand.length()];

        // This getBytes overload takes the low byte of each character.
        routingCommand.getBytes(0,routingCommand.length(),b,0);

        try
        {
          netConnection.telnet_send(b,b.length);
        }
        catch (IOException e)
        {
          showMessage("Failed to send proxy route information.");
        }
      }
      else
      {
        try
        {
          Thread.sleep(2000);
        }
        catch ( InterruptedException e )
        {
        }

        // A SOCKS proxy gets a binary connect request instead, after the same 2 second pause.
        byte[]   phaseOne = new byte[200];

        byte[]  address;

        InetAddress startPoint;

        try
        {
          startPoint= InetAddress.getByName(host);
        }
        catch (UnknownHostException e)
        {
          showMessage("Cannot find proxy host name");

          setTitleState(false);
          worker.stop();

          return;
        }

        address = startPoint.getAddress();

        socksSent = true;

        // Layout: version 4, command 1 (connect), port high and low byte, the four IPv4 address
        // bytes, then the user id and a terminating 0. Port 23 gives the bytes 0 and 23, and the
        // request length is 9 plus the user id length.
        phaseOne[0]=4;                          // Socks Version
        phaseOne[1]=1;                          // TCP/IP connection

        phaseOne[2]=(byte)((port&0xff00)>>8);   // Port High
        phaseOne[3]=(byte)(port&0x00ff);        // Port Low

        phaseOne[4]=address[0];                 // Destination IP
        phaseOne[5]=address[1];
        phaseOne[6]=address[2];
        phaseOne[7]=address[3];

        int  proxyNameIndex=0;

        if (proxySyntax.length()>0)
        {
          for (proxyNameIndex=0;proxyNameIndex<proxySyntax.length();proxyNameIndex++)
          {
            phaseOne[8+proxyNameIndex] = (byte)proxySyntax.charAt(proxyNameIndex);
          }
        }

        phaseOne[8+proxyNameIndex] = 0;                                                     // null ends proxy user id

        try
        {
          netConnection.telnet_send(phaseOne,9+proxyNameIndex);
        }
        catch (IOException e)
        {
          showMessage("Failed to send proxy route information.");
        }
      }
    }

    while (worker != null)
    {
      try
      {
        // This String constructor uses 0 as the high byte of every character, so each byte becomes
        // one character 0..255.
        String s =  new String(netConnection.ingoing(),0);

        if (s.length() <= 0 && ++idleCount <= 200)
        {
          try
          {
            Thread.sleep(20);
          }
          catch ( InterruptedException e )
          {
          }

          continue;
        }

        idleCount = 0;

        if (selecting == true)
        {
          selecting = false;
          markAllDirty();
        }

        // With an API host, every received character is also stored as a byte in the circular
        // outBuffer.
        if (hostedByApi == true)
        {
          for (int m=0;m<s.length();m++)
          {
            outBuffer[outIndex] = (byte)s.charAt(m);

            if (++outIndex > maxOutBuffer)
            {
              outIndex = 0;
            }

            if (++outCount > maxOutBuffer)
            {
              outCount = maxOutBuffer;
            }
          }
        }

        // A trigger must appear within a single received chunk; the text is typed through
        // handleEvent, so it is encoded and sent like keyboard input.
        if ((script1Pending) && (s.lastIndexOf(script1Trigger) != -1))
        {
          for (pos=0;pos<script1Text.length();pos++)
          {
            handleEvent(new Event(this, 0, Event.KEY_PRESS, 0, 0,script1Text.charAt(pos), 0, this));
          }

          script1Pending = false;
        }

        if ((script2Pending) && (s.lastIndexOf(script2Trigger) != -1))
        {
          for (pos=0;pos<script2Text.length();pos++)
          {
            handleEvent(new Event(this, 0, Event.KEY_PRESS, 0, 0,script2Text.charAt(pos), 0, this));
          }

          script2Pending = false;
        }

        if (s.length() > 0 )
        {
          dataReceived = true;
        }

        // New output returns a scrolled-back view to the live screen before it is written.
        if (scrollOffset!=historyLimit)
        {
          screen.scrollOffset(historyLimit-scrollOffset);
          scrollOffset = historyLimit;

          for (int i=1;i<=screen.HEIGHT;i++)
          {
            screen.dirty[i] = true;
          }

          scrollBar.setValue(historyLimit);
        }

        // When write returns true, the bytes from terminal.read are sent back to the host.
        if (terminal.write(s))
        {
          b = terminal.read();

          if (b.length > 0)
          {
            try
            {
              netConnection.telnet_send(b,b.length);
            }
            catch ( IOException e )
            {
              showMessage("Failed to send data to host.");
            }
          }
        }

        // Waits up to 199 times 10 ms for the paint; pos only reaches 200 when repaintPending
        // never cleared, which prints the warning.
        if (!disposed)
        {
          if (repaintPending == false)
          {
            repaintPending= true;
            repaint();
          }

          pos = 0;

          while (++pos < 200 && repaintPending)
          {
            try
            {
              Thread.sleep(10);
            }
            catch ( InterruptedException e )
            {
            }
          }

          if (pos==200)
          {
            System.out.println("WARNING: Timeout on paint");
          }
        }
      }

      catch ( IOException e )
      {
        // A read error closes the socket and ends this thread; the message and menu reset are
        // skipped when shutdown caused the error.
        try
        {
          netConnection.disconnect();
          connected = false;

          if (shuttingDown == false)
          {
            showMessage("Connection has been closed");
            disconnectItem.disable();
            connectItem.enable();
          }
        }
        catch (IOException err)
        {
          showMessage("Connection has been closed with error(s)");
        }

        setTitleState(false);
        worker.stop();
      }
    }
  }

  /**
   * Reads the applet parameters into fields in a fixed order (platform, frame type, license, host
   * and proxy, options, colours, window geometry), then creates the popup frame, screen, terminal
   * and connection and loads the key map. Nothing connects here; start does that.
   */
  public void init()
  {
    String pv = null;
    int pos;

    try
    {
      if (Class.forName("com.ms.security.PolicyEngine") != null)
      {
        PolicyEngine.assertPermission(PermissionID.SYSTEM);
      }
    }
    catch (Throwable e)
    {
    }


    if (System.getProperty("os.name").charAt(0)=='M' && System.getProperty("os.name").charAt(1)=='a' && System.getProperty("os.name").charAt(2)=='c')
    {
      isMacOs = true;
    }

    if (System.getProperty("java.version").charAt(0)=='1' && System.getProperty("java.version").charAt(2)=='0')
    {
      isJava11 = false;
    }
    else
    {
      isJava11 = true;
    }


    // Only for a java.version with '1' at index 0 and '1' at index 2: a vendor starting "Mi" on a
    // non-Mac system sets microsoftJvm, one starting "Su" sets legacyJvm.
    if (System.getProperty("java.version").charAt(0)=='1' && System.getProperty("java.version").charAt(2)=='1')
    {
      if (System.getProperty("java.vendor").charAt(0)=='M' && System.getProperty("java.vendor").charAt(1)=='i' && !isMacOs)
      {
        microsoftJvm = true;
      }

      if (System.getProperty("java.vendor").charAt(0)=='S' && System.getProperty("java.vendor").charAt(1)=='u')
      {
        legacyJvm = true;
      }
    }

    if (isJava11)
    {
      legacyJvm = true;
    }

    if (getParameter("type") != null)
    {
      if (getParameter("type").equals("frame"))
      {
        framed = true;
      }
    }

    if (getParameter("keyfile") != null)
    {
      keyFile = getParameter("keyfile");
    }


    if (getParameter("license") != null)
    {
      licenseText = getParameter("license");
    }


    if (getParameter("termtype")!=null)
    {
      pv = getParameter("termtype");

      if (pv!=null)
      {
        termType = pv;
      }
    }


    if ((pv = getParameter("font")) != null)
    {
      fontName = pv;
    }


    if ((pv = getParameter("keyfile")) != null)
    {
      keyFile = pv;
    }

    // scripting, syntax: trigger=text

    if ((pv = getParameter("script1")) != null)
    {
      pos = pv.indexOf('=');

      if (pos!=-1)
      {
        script1Pending = true;

        script1Trigger = pv.substring(0,pos);

        script1Text = pv.substring(pos+1)+"\n";
      }
    }

    if ((pv = getParameter("script2")) != null)
    {
      pos = pv.indexOf('=');

      if (pos!=-1)
      {
        script2Pending = true;
        script2Trigger  = pv.substring(0,pos);
        script2Text = pv.substring(pos+1)+"\n";
      }
    }

    // license key check

    if ((pv = getParameter("license_key")) !=null)
    {
      licenseKey = pv;

      // The checksum adds each character of licenseText above a space plus 27.
      int checkSum=0;

      for (pos=0;pos<licenseText.length();pos++)
      {
        if (licenseText.charAt(pos)>32)
        {
          checkSum += licenseText.charAt(pos) + 27;
        }
      }

      if (licenseKey.length()>0)
      {
        switch (licenseKey.charAt(0))
        {
          case 'A':
            licenseType=" Single User License";
            break;

          case 'B':
          case 'C':
          case 'D':
          case 'E':
            licenseType = "Company License";
            break;

          case 'W':
            licenseType="";                 // welcome mode skips license test
            welcomeMode = true;
            break;

          default:
            unauthorized = true;
            break;
        }

        // For keys that are not welcome keys, the checksum is multiplied by the key's first
        // character and the expected key is that character followed by the decimal value of
        // (checksum * (checksum & 0xff)) & 0xffff. A key whose second character is '@' is not
        // compared; the computed value is shown as the license type instead.
        if (!welcomeMode)
        {
          checkSum *= licenseKey.charAt(0);

          String sgn;

          sgn = licenseKey.substring(0,1)+((checkSum*(checkSum&0x00ff))&0xffff);

          if (licenseKey.charAt(1)=='@')
          {
            licenseType=sgn;
          }
          else
          {
            if (sgn.equals(licenseKey)==false)
            {
              licenseType = "UNAUTHORIZED COPY";
              unauthorized = true;
            }
          }
        }

        // Any non-empty key ends the demo display, even one marked unauthorized.
        showDemo = false;
      }
    }

    // Without a "host" parameter, a standalone or API-hosted instance gets an empty host, which
    // start treats as "do not connect", and an applet uses the host of its document base.
    if ((this.host = getParameter("host")) == null)
    {
      if (standalone)            // no document base, use a blank host
      {
        this.host ="";
      }
      else
      {
        if (hostedByApi == false)
        {
          this.host = getDocumentBase().getHost();
        }
        else
        {
          this.host ="";
        }
      }
    }

    // The mere presence of proxy_host turns the proxy on.
    if ((this.proxyHost = getParameter("proxy_host")) != null)
    {
      useProxy = true;
    }

    if ((pv = getParameter("proxy_port")) != null)
    {
      this.proxyPort = Integer.parseInt(pv);
    }

    if ((proxySyntax = getParameter("proxy_syntax")) == null)
    {
      proxySyntax = "$1 \r\n";
    }

    if ((pv = getParameter("proxy_socks")) != null)
    {
      socksProxy = pv.equals("true");
    }

    if ((pv = getParameter("port")) == null)
    {
      this.port = 23;
    }
    else
    {
      this.port = Integer.parseInt(pv);
    }

    if ((responseString = getParameter("response")) == null)
    {
      responseString = "EXAMPLESOFT_TELNET";
    }

    if ((pv = getParameter("negotiate")) != null)
    {
      negotiate = pv.equals("true");
    }

    if ((pv = getParameter("debug")) != null)
    {
      debugTrace = pv.equals("true");
    }

    if ((pv = getParameter("auto_stop")) != null)
    {
      autoStop = pv.equals("true");
    }

    if ((pv = getParameter("local_echo")) != null)
    {
      localEcho= pv.equals("true");
    }

    if ((pv = getParameter("auto_wrap")) != null)
    {
      autoWrap = pv.equals("true");
    }

    if ((pv = getParameter("new_line")) != null)
    {
      newLine = pv.equals("true");
    }

    if ((pv = getParameter("keyboard_bar")) != null)
    {
      keyboardBarVisible = pv.equals("true");
    }

    if ((pv = getParameter("scroll_bar")) != null)
    {
      scrollBarVisible = pv.equals("true");
    }

    // On Mac OS these parameters are overridden: the keyboard bar is always shown and the scroll
    // bar never.
    if (isMacOs)
    {
      keyboardBarVisible = true;
      scrollBarVisible   = false;
    }


    if ((pv = getParameter("color_bg")) != null)
    {
      bgColor = parseColor(pv);
    }

    if ((pv = getParameter("color_fg")) != null)
    {
      fgColor = parseColor(pv);
    }

    if ((pv = getParameter("color_blink")) != null)
    {
      blinkColor = parseColor(pv);
    }

    if ((pv = getParameter("color_cursor")) != null)
    {
      cursorColor = parseColor(pv);
    }

    if ((pv = getParameter("page_color")) != null)
    {
      pageColor = parseColor(pv);
    }

    if ((pv = getParameter("screen_width")) != null)
    {
      this.screenWidth = Integer.parseInt(pv);
    }

    if ((pv = getParameter("screen_height")) != null)
    {
      this.screenHeight = Integer.parseInt(pv);
    }

    if ((pv = getParameter("screen_x")) != null)
    {
      this.screenX = Integer.parseInt(pv);
    }

    if ((pv = getParameter("screen_y")) != null)
    {
      this.screenY = Integer.parseInt(pv);
    }


    if (framed)                   // creates its own frame
    {
      if (!disposed)
      {
        // The frame is created first because the overridden size, insets and graphics methods used
        // below read from popup when framed.
        popup = new vtpop();
        popup.start(this);
      }
    }

    // The screen must exist before terminal.attach and relayout use it; netsoc is given the terminal
    // it feeds.
    screen = new vidram();

    screen.init(this,historyLimit);

    terminal = new vt();

    netConnection  = new netsoc();
    netConnection.init(terminal,this,negotiate);

    terminal.attach(screen,responseString);

    if (!disposed)
    {
      // Focus traversal keys off, so that Tab and Shift+Tab reach handleEvent and the host.
      if (framed)
      {
        popup.setLayout(null);     // no layout manager
        popup.setFocusTraversalKeysEnabled(false);
      }
      else
      {
        setLayout(null);             // no layout manager
        setFocusTraversalKeysEnabled(false);
      }
    }


    if (framed && !disposed)
    {
      // A framed instance sizes its window from the parameters and moves it to screen_x, screen_y;
      // an applet takes the size it was given.
      width = screenWidth;
      height = screenHeight;
      popup.resize(width, height);
      setTitleState(false);
      popup.show();
      popup.resize(width, height);
      popup.requestFocus();
      move(screenX, screenY);
    }
    else if (!disposed)
    {
      Dimension dim = size();
      width = dim.width;
      height = dim.height;
    }

    // Parameters are applied to the terminal here; buildMenuBar later reads the check marks back
    // from it.
    terminal.setLocalEcho(localEcho);
    terminal.setAutoWrap(autoWrap);
    terminal.setNewLineMode(newLine);

    fullRepaint = true;

    if (!disposed)
    {
      // Marks all rows dirty for the first paint.
      setReverseVideo(false);

      if (keyboardBarVisible)
      {
        // In applet mode ready is still false here, so the buttons are created but not added;
        // later layout passes add them.
        addFunctionKeys();
      }

      if (scrollBarVisible)
      {
        if (!framed)
        {
          // An applet only reserves the width here; start adds the scroll bar once the layout is
          // known.
          scrollBarWidth = 15;
        }
        else
        {
          addScrollBar();
        }
      }
    }


    // Key map lines that are empty or start with '#' are skipped. A standalone instance reads a
    // local file; otherwise the map comes from a URL relative to the document base or
    // apiHost.get_base_url().
    if (!welcomeMode)
    {
      if (standalone)         // read key map from local file
      {
        try
        {
          FileInputStream stream = new FileInputStream(keyFile);
          DataInputStream dataStream = new DataInputStream(stream);

          String cmd;

          while ((cmd = dataStream.readLine()) != null)
          {
            if (cmd.length() > 0 && cmd.charAt(0) != '#')            /* not comment */
            {
              terminal.defineKeySequence(cmd);
            }
          }

          stream.close();
        }
        catch (Exception e)
        {
          // A missing or unreadable map is reported inside the terminal instead of a dialog.
          terminal.write("Cannot load keyboard map file >"+keyFile+"< from host\n\r");
          repaint();
        }
      }
      else
      {
        URL orig = null;

        try
        {
          if (!hostedByApi)
          {
            orig = new URL(getDocumentBase(),keyFile);
          }
          else
          {
            orig = new URL(apiHost.get_base_url(),keyFile);
          }

          loadKeymap(orig);
        }
        catch (Exception e)
        {
        }
      }
    }
  }


  // local key processing: detect control key combos first

  public boolean handleEvent(Event evt)
  {
    // While a colour dialog is open, scroll events only update the preview colour from its
    // sliders; other dialogs have no sliders.
    int moved;

    // While a dialog is open, every event goes to the default handler after this, so keys and
    // scroll events never reach the terminal.
    if (dialogOpen)
    {
      if (dialogType == dialogColorPick &&
          ((evt.id == Event.SCROLL_ABSOLUTE) ||
          (evt.id == Event.SCROLL_LINE_UP) ||
          (evt.id == Event.SCROLL_LINE_DOWN) ||
          (evt.id == Event.SCROLL_PAGE_UP) ||
          (evt.id == Event.SCROLL_PAGE_DOWN)))
      {
        dialogColor = new Color(red.getValue(),green.getValue(),blue.getValue());
        requestRepaint();
      }

      return super.handleEvent(evt);
    }

    switch (evt.id)
    {
      case Event.SCROLL_ABSOLUTE:
      case Event.SCROLL_LINE_UP:
      case Event.SCROLL_LINE_DOWN:
      case Event.SCROLL_PAGE_UP:
      case Event.SCROLL_PAGE_DOWN:

        // The new scroll bar value is compared with scrollOffset and only the difference is passed
        // on: moving from 200 to 190 scrolls back by 10 rows.
        moved = scrollBar.getValue();

        if (scrollOffset != moved)
        {
          screen.scrollOffset(moved - scrollOffset);
          scrollOffset = moved;

          for (int i=1;i<=screen.HEIGHT;i++)
          {
            screen.dirty[i] = true;
          }

          requestRepaint();
        }

        return true;

      case Event.GOT_FOCUS:
        markActive();
        break;

      case Event.LOST_FOCUS:
        hasFocus    = false;
        needsRedraw = true;
        requestRepaint();
        break;
    }

    if (evt.id == Event.WINDOW_DESTROY)
    {
      // Closing the window shuts down, and the event is still processed further below.
      shutdown();
    }

    switch (evt.id)
    {
      case Event.KEY_PRESS:
      case Event.KEY_ACTION:

        // Key code 0 and Event.CAPS_LOCK are not sent.
        if (evt.key != 0 && evt.key != Event.CAPS_LOCK)
        {
          if (!hasFocus)
          {
            markActive();
          }

          // Alt+C (key 99) copies and Alt+V (key 118) pastes; both return before encodeKey, so
          // they are never sent to the host.
          if ((evt.key == 99) && ((evt.modifiers & Event.ALT_MASK) == Event.ALT_MASK))
          {
            if (!isJava11)
            {
              showMessage("Only supported from JAVA Version 1.1");
            }
            else
            {
              copySelection();

              selecting = false;
              markAllDirty();
            }

            requestRepaint();
            return true;
          }

          if ((evt.key == 118) && ((evt.modifiers & Event.ALT_MASK) == Event.ALT_MASK))
          {
            if (!isJava11)
            {
              showMessage("Only supported from JAVA Version 1.1");
            }
            else
            {
              pasteClipboard();

              selecting = false;
              markAllDirty();
            }

            requestRepaint();
            return true;
          }

          // Any other key ends the selection.
          if (selecting == true)
          {
            selecting = false;
            markAllDirty();
          }

          byte b[] = terminal.encodeKey(evt);

          // Keys that terminal.encodeKey maps to nothing, or to a leading NUL, are dropped.
          if (b.length > 0 && b[0] != 0)
          {
            // When terminal.isLocalEcho() is true the bytes are also written to the local screen.
            if (terminal.isLocalEcho())
            {
              terminal.write(new String(b,0,0,b.length));
              requestRepaint();
            }

            if (welcomeMode)
            {
              handleCommand(b,b.length);
            }
            else
            {
              try
              {
                if (hostedByApi == true)
                {
                  // The same bytes are also mirrored into the circular keyBuffer for the API host
                  // before they are sent.
                  int count = b.length;

                  for (int i=0;i<count;i++)
                  {
                    keyBuffer[keyIndex] = b[i];

                    if (++keyIndex > maxKeyBuffer)
                    {
                      keyIndex = 0;
                    }

                    if (++keyCount > maxKeyBuffer)
                    {
                      keyCount = maxKeyBuffer;
                    }
                  }
                }

                netConnection.telnet_send(b,b.length);
              }
              catch ( IOException e )
              {
                // A send failure is written into the terminal, not shown as a dialog.
                terminal.write("Failed to send data to host.\n\r");

                requestRepaint();
              }
            }
          }

          return true;
        }

        return super.handleEvent(evt);

      default:
        return super.handleEvent(evt);
    }
  }


  /**
   * True when character 1 of the table entry is '1'; for menu 2, item 2 that is entry 16.
   */
  private boolean isMenuItemChecked(int menuId, int itemId)
  {
    return (menuItems[itemId + menuId * itemsPerMenu].charAt(1) == '1');
  }

  /**
   * The table item shown at AWT position i of a menu: item i + 1, or the next one on Mac OS, where
   * buildMenuBar leaves out the keyboard bar item 'A' that comes first in its menu.
   */
  private int tableItem(int menuId, int i)
  {
    // On Mac OS, in the View menu, AWT position 0 is "Scroll Bar", table item 2.
    if (isMacOs && menuItems[1 + menuId * itemsPerMenu].charAt(0) == 'A')
    {
      return i + 2;
    }

    return i + 1;
  }

  /**
   * Recomputes all geometry from the current size: title metrics when the title is drawn, menu
   * metrics, then the largest screen font that fits the grid. When the font size or screen.WIDTH
   * changed, it resizes the frame or computes the applet area and centring, and re-adds the scroll
   * bar and function keys. Synchronized with render so a paint never sees half-updated metrics.
   */
  public synchronized void relayout()
  {
    FontMetrics lineFontMetric;
    int         fontSize = -1;
    int         currentSize = 1;
    // existingClient stays false here, so the disconnect calls below never run and the IOException
    // handlers hold only fallback metrics.
    boolean     existingClient = false;
    int         clientWidth = 0;
    int         clientHeight = 0;


    if (disposed)
    {
      return;
    }

    Dimension dim = size();
    Insets ins = insets();

    // Client area for text: the component size minus borders, insets and scroll bar width, and for
    // the height also the keyboard bar.
    clientWidth = dim.width - (2 + borderThickness / 2 + ins.left + ins.right + scrollBarWidth);
    clientHeight = dim.height - (2 + borderThickness + ins.bottom + ins.top + keyboardBarHeight);

    // Only a framed instance on VMs other than the two listed uses the frame's own title and
    // records its top inset; all others draw a title and reserve menuBarTop for it.
    if (!legacyJvm && !microsoftJvm && framed)
    {
      topInset = ins.top;
    }
    else
    {
      titleFont = new Font("Times Roman", Font.BOLD, menuFontSize);

      try
      {
        if (existingClient)
        {
          netConnection.disconnect();
        }

        lineFontMetric = getFontMetrics(titleFont);
      }
      catch (IOException e)
      {
        lineFontMetric = null;
        titleFontHeight = 20;
        titleCharWidth = 20;
        titleDescent = 3;
        topPad = titleFontHeight / 3;
        menuBarTop = topPad + titleFontHeight;
        clientHeight = clientHeight - menuBarTop;
      }

      if (lineFontMetric != null)
      {
        titleFontHeight = lineFontMetric.getHeight();
        titleCharWidth = lineFontMetric.charWidth('H');
        titleDescent = lineFontMetric.getDescent();
        topPad = titleFontHeight / 3;
        // With a title font height of 15 the padding is 5 and the title row 20 pixels tall.
        menuBarTop = topPad + titleFontHeight;
        clientHeight = clientHeight - menuBarTop;
      }
    }

    menuFont = new Font("Helvetica", Font.PLAIN, menuFontSize);

    try
    {
      lineFontMetric = getFontMetrics(menuFont);

      if (existingClient)
      {
        netConnection.disconnect();
      }
    }
    catch (IOException e)
    {
      lineFontMetric = null;
      menuCharWidth = 20;
      menuFontHeight = 20;
      topPad = menuFontHeight / 3;
      menuItemHeight = menuFontHeight + topPad;
      menuFontDescent = 3;
      clientHeight = clientHeight - menuItemHeight;
    }

    if (lineFontMetric != null)
    {
      menuCharWidth = lineFontMetric.charWidth('H');
      menuFontHeight = lineFontMetric.getHeight();
      topPad = menuFontHeight / 3;
      // With a menu font height of 15 each menu row is 20 pixels tall.
      menuItemHeight = menuFontHeight + topPad;
      menuFontDescent = lineFontMetric.getDescent();
      clientHeight = clientHeight - menuItemHeight;
    }

    menuBarBottom = menuBarTop;
    menuBarBottom = menuBarBottom + menuItemHeight;

    boolean fitting = true;

    // find the largest screen font that fits the client area

    while (fitting == true)
    {
      // Sizes start at 2 because currentSize begins at 1 and is incremented first.
      currentSize++;
      screenFont = new Font(fontName, Font.PLAIN, currentSize);

      try
      {
        lineFontMetric = getFontMetrics(screenFont);

        if (existingClient)
        {
          netConnection.disconnect();
        }
      }
      catch (IOException e)
      {
        lineFontMetric = null;
      }

      if (lineFontMetric != null)
      {
        charWidth = lineFontMetric.charWidth('H');
        lineHeight = lineFontMetric.getHeight();

        if (framed)
        {
          // Framed mode tests a fixed 81 columns while applet mode tests screen.WIDTH + 1; the
          // extra column covers the half-character margin on each side. With clientWidth 640, a 7
          // pixel 'H' needs 567 and fits, an 8 pixel one needs 648 and stops the search.
          if ((charWidth * 81 > clientWidth) ||
              (lineHeight * screen.HEIGHT > clientHeight))
          {
            fitting = false;
          }
        }
        else
        {
          if ((charWidth * (1 + screen.WIDTH) > clientWidth) ||
              (lineHeight * screen.HEIGHT > clientHeight))
          {
            fitting = false;
          }
        }

        if (fitting == true)
        {
          fontSize = currentSize;
        }
      }

      // Past size 50 the search stops.
      if (currentSize > 50)
      {
        fitting = false;
      }
    }

    // -1 means no size fitted, and the size before the one the loop stopped at is used, which is 1
    // when size 2 already failed.
    if (fontSize != -1)
    {
      currentSize = fontSize;
    }
    else
    {
      currentSize--;
    }

    screenFont = new Font(fontName, Font.PLAIN, currentSize);
    doubleFont = new Font(fontName, Font.PLAIN, currentSize * 2);

    try
    {
      lineFontMetric = getFontMetrics(screenFont);

      if (existingClient)
      {
        netConnection.disconnect();
      }
    }
    catch (IOException e)
    {
      return;
    }


    charWidth = lineFontMetric.charWidth('H');
    lineHeight = lineFontMetric.getHeight();
    ascent = lineFontMetric.getMaxAscent();


    if ((lastScreenWidth != screen.WIDTH) || (currentSize != lastFontSize))
    {
      if (framed)
      {
        // The frame is sized to the grid: insets, border, keyboard bar, menu row and screen.HEIGHT
        // lines high, and screen.WIDTH + 1 characters plus border, insets and scroll bar wide.
        int framedHeight = borderThickness + ins.bottom + ins.top + keyboardBarHeight +
              menuItemHeight + 2 + lineHeight * screen.HEIGHT;
        int framedWidth = (borderThickness / 2) + ins.left + ins.right + scrollBarWidth +
              charWidth * (screen.WIDTH + 1) + 2;

        resize(framedWidth, framedHeight);
        bottomInset = insets().bottom;

        width = framedWidth;
        height = framedHeight;
        lastWidth = framedWidth;
        lastHeight = framedHeight;

        if (scrollBarVisible)
        {
          removeScrollBar();
          addScrollBar();
        }

        if (keyboardBarVisible)
        {
          removeFunctionKeys();
          addFunctionKeys();
        }
      }
      else
      {
        width = borderThickness / 2 + ins.left + ins.right + scrollBarWidth + charWidth * (1 + screen.WIDTH) + 2;
        height = borderThickness + ins.bottom + ins.top + keyboardBarHeight + menuItemHeight +
          2 + menuBarTop + lineHeight * screen.HEIGHT;

        // Centres the area: a component 800 wide with a 660 pixel area gives originX 70.
        originX = (size().width - width) / 2;


        // Caption positions include originX, so they are recomputed; before buildMenuBar runs
        // menuBar is still null.
        if (menuBar != null)
        {
          computeMenuPositions(menuBar);
        }

        if (scrollBarVisible)
        {
          if (scrollBar != null)
          {
            removeScrollBar();
            addScrollBar();
          }
        }

        if (keyboardBarVisible)
        {
          removeFunctionKeys();
          addFunctionKeys();
        }
      }

      lastScreenWidth = screen.WIDTH;
      lastFontSize = currentSize;
      fullRepaint = true;
    }
  }

  /**
   * Before start, an applet never added the keys, so nothing is removed then.
   */
  private void removeFunctionKeys()
  {
    if (framed || ready)
    {
      int i = 0;

      do
      {
        if (functionKeys[i] != null)
        {
          remove(functionKeys[i]);
        }

        i++;
      }
      while (i < 20);
    }
  }


  /**
   * Sends clipboard text to the host one byte per character with one telnet_send call each, taking
   * the low byte of every character. The text is not echoed locally nor mirrored into keyBuffer.
   * An empty clipboard, non-text content or a refused access each show a message.
   */
  void pasteClipboard()
  {
    byte[]  b = new byte[1];
    Toolkit toolkit = getToolkit();
    int     i;

    try
    {
      Transferable cont =  toolkit.getSystemClipboard().getContents(this);
      String  text;

      if (cont==null)
      {
        showMessage("Clipboard is empty");

        return;
      }

      text = (String) cont.getTransferData(DataFlavor.stringFlavor);

      for(i=0;i<text.length();i++)
      {
        b[0] = (byte)text.charAt(i);
        netConnection.telnet_send(b,1);
      }
    }

    catch (IOException e)
    {
      showMessage("Unknown type of data in clipboard (IO Error)");
    }

    catch (Exception e)
    {
      showMessage("Unknown type of data in clipboard (IO Error)");
    }

    catch (Error e)
    {
      showMessage("Your browser rejects access to the clipboard");
    }
  }

  /**
   * While a menu is open, moving over the drop-down highlights the item under the pointer, and
   * moving along the menu bar switches to the menu under it.
   */
  public boolean mouseMove(Event evt, int x, int y)
  {
    int selected;

    if (dialogOpen)
    {
      return false;
    }

    if (menuOpen)
    {
      if (y > menuBarBottom && x >= menuLeft && x <= menuRight)      // drop down menu area
      {
        // With y below menuBarBottom the index is at least 0; rows past the last item leave the
        // highlight unchanged.
        selected = (y - (menuBarTop + menuItemHeight)) / menuItemHeight;

        Menu menu = menuBar.getMenu(openMenu);

        if (selected < menu.countItems())
        {
          if (selected != highlightedItem)
          {
            highlightedItem = selected;
            requestRepaint();
          }
        }
      }
      else if (y >= menuBarTop && y <= menuBarBottom)    // menu bar
      {
        for(selected = 0; ; selected++)               // for all menus
        {
          if (selected > menuBar.countMenus())
          {
            break;
          }

          if (menuPositions[selected] >= x)
          {
            break;
          }
        }

        selected--;

        if (selected < 0)
        {
          selected = 0;
        }

        if (selected >= menuBar.countMenus())
        {
          return true;
        }

        if (selected != openMenu)
        {
          markMenuDirty(openMenu);

          menuOpen = true;
          openMenu = selected;
          requestRepaint();
        }
      }
    }

    return true;
  }

  /**
   * The browser's stop call shuts the terminal down only when autoStop is set from the parameter
   * or the View menu.
   */
  public void stop()
  {
    try
    {
      if (Class.forName("com.ms.security.PolicyEngine") != null)
      {
        PolicyEngine.assertPermission(PermissionID.SYSTEM);
      }
    }
    catch (Throwable e)
    {
    }

    if (autoStop)
    {
      shutdown();
    }
  }



  /**
   * Also sets fullRepaint, so besides every row the background, dividers and title are redrawn on
   * the next paint.
   */
  public void markAllDirty()
  {
    fullRepaint = true;

    for (int line = 1; line <= screen.HEIGHT; line++)
    {
      screen.dirty[line] = true;
    }

    requestRepaint();
  }



  /**
   * Local command shell for welcome mode. Bytes below 32 are dropped, others are echoed and
   * collected. A batch ending in CR (13) or LF (10) runs the collected line.
   */
  private void handleCommand(byte[] b,int length)
  {
    int pos;

    if (length == 0)
    {
      return;
    }

    // Typing in the shell returns a scrolled-back view to the live screen first.
    if (scrollOffset!=historyLimit)
    {
      screen.scrollOffset(historyLimit-scrollOffset);
      scrollOffset = historyLimit;

      for (int i=1;i<=screen.HEIGHT;i++)
      {
        screen.dirty[i] = true;
      }

      scrollBar.setValue(historyLimit);
    }


    for (pos = 0; pos < length; pos++)
    {
      if (b[pos] >= 32)
      {
        commandLine = commandLine + ((char) b[pos]);
        // Echoes the byte at pos as one character, with 0 as the high byte.
        String chr = new String(b,0,pos,1);
        terminal.write(chr);
      }
    }

    // Only the last byte of the batch decides, so a line runs when the key that ends it encodes to
    // CR or LF; "ls" is accepted as well as "dir".
    if (b[length - 1] == 13 || b[length - 1] == 10)
    {
      terminal.write("\n\r");

      if (commandLine.equals("help"))
      {
        terminal.write("Commands:\n\r");
        terminal.write("help : this message\n\r");
        terminal.write("dir  : shows a directory in cyberspace\n\r");
      }
      else if (commandLine.equals("dir") || (commandLine.equals("ls")))
      {
        // Lists file.0 to file.99 in 20 rows of 5 names.
        for (int j = 0; j < 20; j++)
        {
          for (int k = 0; k < 5; k++)
          {
            terminal.write("file." + (j * 5 + k) + "\t\t");
          }

          terminal.write("\n\r");
        }
      }
      else
      {
        if (commandLine.length() > 0)
        {
          terminal.write("command not found\n\r");
        }
      }

      promptPending = true;
      commandLine = "";
    }

    if (repaintPending == false)
    {
      repaintPending= true;
      repaint();
    }
  }


  public void add(Button b)
  {
    if (framed)
    {
      popup.add(b);
    }
    else
    {
      super.add(b);
    }
  }

  public void add(Scrollbar s)
  {
    if (framed)
    {
      popup.add(s);
    }
    else
    {
      super.add(s);
    }
  }

  public void add(TextField f)
  {
    if (framed)
    {
      popup.add(f);
    }
    else
    {
      super.add(f);
    }
  }


  /**
   * Creates a new vertical bar at its bottom value historyLimit, range 0..historyLimit, at the
   * right edge of the area from below the menu row to above the keyboard bar, and records its 15
   * pixel width.
   */
  private void addScrollBar()
  {
    int barTop = menuBarTop + menuItemHeight + topInset;
    int barWidth = 15;

    scrollBar = new Scrollbar(Scrollbar.VERTICAL, historyLimit, 0, 0,historyLimit);
    scrollBar.reshape(originX + width - (barWidth + 1), barTop + 1, barWidth,
                      height - (2 + keyboardBarHeight + bottomInset + barTop));
    add(scrollBar);

    scrollBarWidth = barWidth;
  }



  /**
   * Allocates the two circular buffers with one spare slot each; parameters, host and key map come
   * from the API host only for an init that runs after this.
   */
  public void setApiHost(api_telnet e)
  {
    apiHost = e;
    hostedByApi = true;

    outBuffer = new byte[maxOutBuffer+1];
    keyBuffer = new int[maxKeyBuffer+1];
  }


  /**
   * Opens a message dialog half the area's size; while another dialog is open openDialog ignores
   * it.
   */
  private void showMessage(String message)
  {
    dialogText = message;
    openDialog(width / 2, height / 2, "Message",dialogMessage);
    requestRepaint();
  }


  /**
   * Builds the AWT MenuBar from the table: slot 0 of each block starts a menu, entries shorter
   * than two characters are skipped, Connect and Disconnect are kept for enabling, and check flags
   * are set for items 'A' to 'G' from the current settings. On Mac OS the keyboard bar item is
   * left out, which tableItem accounts for. Finally the caption positions are computed.
   */
  private void buildMenuBar()
  {
    String   caption;
    // A placeholder; slot 0 of the first block replaces it before any item is added.
    Menu     menu = new Menu("X");
    int      i,j;
    int      item;

    menuBar = new MenuBar();

    for (i = 0; i < menuCount; i++)                              // walk all menus
    {
      for (j = 0; j < itemsPerMenu; j++)                          // walk all possible items
      {
        item = j + i * itemsPerMenu;

        if (menuItems[item].length() >= 2)
        {
          caption = menuItems[item].substring(2);             // extract label

          if (j == 0)                                             // item 0 names menu
          {
            menu = new Menu(menuItems[item].substring(2));
          }

          switch (menuItems[item].charAt(0))
          {
            case 'a':
              connectItem = new MenuItem(caption);
              menu.add(connectItem);

              connectItem.enable();
              break;

            case 'b':
              disconnectItem = new MenuItem(caption);
              menu.add(disconnectItem);

              disconnectItem.disable();
              break;

            case 'c':
            case 'd':
            case 'e':
            case 'f':
            case 'g':
              menu.add(new MenuItem(caption));
              break;

            case 'm':
            case 'n':
              menu.add(new MenuItem(caption));
              break;

            case 'A':
              if (!isMacOs)
              {
                menu.add(new MenuItem(caption));
                setCheckmark(i,j,keyboardBarVisible);
              }
              break;

            case 'B':
              menu.add(new MenuItem(caption));
              setCheckmark(i,j,scrollBarVisible);
              break;

            case 'C':
              menu.add(new MenuItem(caption));
              setCheckmark(i,j,autoStop);
              break;

            case 'E':
            case 'F':
            case 'G':
              menu.add(new MenuItem(caption));
              switch (menuItems[item].charAt(0))                                  // set checks
              {
                case 'E':
                  setCheckmark(i,j,terminal.isNewLineMode());
                  break;

                case 'F':
                  setCheckmark(i,j,terminal.isAutoWrap());
                  break;

                case 'G':
                  setCheckmark(i,j,terminal.isLocalEcho());
                  break;
              }
              break;

            case 'j':
            case 'k':
            case 'l':
              menu.add(new MenuItem(caption));
              break;

            case '-':                                           // inline separator
              menu.addSeparator();
              break;

            default:
              break;
          }
        }
      }

      menuBar.add(menu);
    }

    computeMenuPositions(menuBar);
  }


  /**
   * With alpha false, returns the cell under a point as row << 16 plus column, rows 1..24 and
   * columns 1..132. With alpha true, it returns the pixel corner of that cell instead. For basex
   * 10 and charWidth 8, x = 50 gives (40 + 1) / 8 + 1 = 6.
   */
  private long cellFromPoint(int x, int y,boolean alpha)
  {
    int basex = borderThickness / 2 + charWidth/2 + originX;
    int basey = menuBarTop + borderThickness / 2 + 1 + menuItemHeight;

    int y_amount = y - basey;
    int x_amount = x - basex;

    int col,row;

    if (alpha)
    {
      row = (y_amount / lineHeight) * lineHeight + basey - 1;
      col = (x_amount / charWidth)  * charWidth  + basex - 1;

      if (col<0)
      {
        col = 0;
      }

      if (row<0)
      {
        row = 0;
      }
    }
    else
    {
      row = (y_amount + 1) / lineHeight + 1;
      col = (x_amount + 1) / charWidth + 1;

      if (row<1)
      {
        row = 1;
      }

      if (row>screen.HEIGHT)
      {
        row = 24;
      }

      if (col<1)
      {
        col = 1;
      }

      if (col>132)
      {
        col = 132;
      }
    }

    return (row<<16) + col;
  }

  /**
   * Same as cellFromPoint(x, y, false), with rows limited to the screen height.
   */
  private long cellFromPointClamped(int x, int y)
  {
    int basex = borderThickness / 2  + charWidth/2 + originX;
    int basey = menuBarTop + borderThickness / 2 + 1 + menuItemHeight;

    int y_amount = y - basey;
    int x_amount = x - basex;

    // For basey 40 and lineHeight 16, y = 75 gives (35 + 1) / 16 + 1 = 3.
    int row = (y_amount + 1) / lineHeight + 1;
    int col = (x_amount + 1) / charWidth + 1;

    if (row<1) row = 1;
    if (row>screen.HEIGHT) row = screen.HEIGHT;
    if (col<1) col = 1;
    if (col>132) col = 132;

    return (row<<16) + col;
  }

  /**
   * The default update would clear the area before painting; render paints every pixel it needs
   * itself.
   */
  public void update(Graphics g)
  {
    paint(g);
  }

  /**
   * Removes the bar only when one is in place and resets its width, so calling it twice is
   * harmless.
   */
  private void removeScrollBar()
  {
    if (scrollBarWidth > 0)
    {
      if (scrollBar != null)
      {
        remove(scrollBar);
        scrollBarWidth = 0;
      }
    }
  }

  /**
   * Lays out and builds the menu bar, adds the scroll bar, shows the frame, marks the instance
   * ready and requests a paint. It then connects when no worker runs and the host is non-empty,
   * and starts the title timer in demo or welcome mode. relayout must run before buildMenuBar
   * because computeMenuPositions uses originX.
   */
  public void start()
  {
    try
    {
      if (Class.forName("com.ms.security.PolicyEngine") != null)
      {
        PolicyEngine.assertPermission(PermissionID.SYSTEM);
      }
    }
    catch (Throwable e)
    {
    }

    if (!disposed)
    {
      if (!keyboardBarVisible)
      {
        keyboardBarHeight = 0;
      }

      relayout();
      buildMenuBar();

      if (scrollBarVisible)
      {
        if (framed)
        {
          removeScrollBar();
        }

        addScrollBar();
      }

      if (framed)
      {
        popup.show();
      }
      else
      {
        needsRedraw = true;
      }

      ready = true;

      requestRepaint();

      if (!framed)
      {
        requestFocus();
      }

      if (scrollBarVisible)
      {
        // On these VMs the bar is added once more after ready is set.
        if ((legacyJvm) || (isMacOs))
        {
          removeScrollBar();
          addScrollBar();
        }
      }
    }
    else
    {
      buildMenuBar();
      ready = true;
    }


    if (worker==null)
    {
      // An empty host, the default when standalone or API hosted, means no automatic connect.
      if (host.length()!=0)
      {
        do_connect(host,port);
      }
    }


    if ((showDemo || welcomeMode) &&
        (timer == null) && !disposed)
    {
      timer = new vttimer(this,10);
      timer.start();
    }
  }


  public String getParameter(String name)
  {
    if (hostedByApi)
    {
      return apiHost.getParameter(name);
    }
    else
    {
      return super.getParameter(name);
    }
  }


  /**
   * Framed mode takes the frame's insets; a frame class without insets() falls back to fixed 23,
   * 25, 4, 4.
   */
  public Insets insets()
  {
    if (framed)
    {
      Insets insets;

      try
      {
        insets = popup.insets();
      }
      catch (NoSuchMethodError e)
      {
        insets = super.insets();

        insets.top = 23;
        insets.bottom = 25;
        insets.left = 4;
        insets.right = 4;
      }

      return insets;
    }

    return super.insets();
  }


  /**
   * Closes the open dialog for Ok, Restart, Cancel or any ACTION_EVENT whose argument is not
   * "Cancel", such as Enter in a text field. Components that the first paint created are removed,
   * the screen redrawn and focus returned to the terminal. A confirmed connect dialog connects
   * only after all of that.
   */
  public boolean handleDialogAction(Object arg, Event evt)
  {
    boolean processed = false;
    String connectHost = null;
    int connectPort = 0;

    if (!dialogOpen)                         // no dialog?
    {
      return false;
    }

    if (arg.equals("Ok") || ((evt.id == Event.ACTION_EVENT) && !(arg.equals("Cancel"))))
    {
      processed = true;

      switch (dialogType)
      {
        case dialogConnect:
          // A non-numeric port throws NumberFormatException and leaves the dialog open. The
          // connect runs once the dialog is closed, so that a failure can be shown.
          connectPort = Integer.parseInt(portField.getText());
          connectHost = hostField.getText();
          break;

        case dialogColorPick:
          setColorFor(dialogColor,colorChannel);
          break;
      }
    }

    if (arg.equals("Restart"))
    {
      processed = true;
      terminal.resetTerminal();
      requestRepaint();
    }

    if (arg.equals("Cancel"))
    {
      processed = true;
    }

    if (processed == true)
    {
      dialogOpen = false;

      // While dialogNew is still true the dialog was never painted, so none of its components
      // exist.
      if (dialogNew == false)
      {
        switch (dialogType)
        {
          case dialogConnect:            // remove more components for connect
            remove(portField);
            remove(hostField);
            break;

          case dialogColorPick:
            remove(red);
            remove(green);
            remove(blue);
            break;
        }

        if (okButtonHeight != 0)
        {
          remove(okButton);
          okButtonHeight = 0;
        }

        if (cancelButtonHeight != 0)
        {
          remove(cancelButton);
          cancelButtonHeight = 0;
        }
      }

      markMenuDirty(0);

      // Removing the focused component leaves no focus owner; the keys go back to the terminal.
      if (framed)
      {
        popup.requestFocus();
      }
      else
      {
        requestFocus();
      }

      // On these VMs it waits up to 19 times 10 ms for a pending paint and then forces another
      // one.
      if ((legacyJvm) || (microsoftJvm) || (isMacOs))
      {
        int  maxTries = 0;

        while (repaintPending && ++maxTries < 20)
        {
          try
          {
            Thread.sleep(10);
          }
          catch ( InterruptedException e )
          {
          }
        }

        repaint();
      }
    }

    if (connectHost != null)
    {
      do_connect(connectHost,connectPort);
    }

    return true;
  }

  /**
   * Coalesces repaint requests: only the first call after a paint calls repaint, later ones wait
   * for paint to clear the flag.
   */
  public void requestRepaint()
  {
    if (repaintPending == false)
    {
      repaintPending= true;
      repaint();
    }
  }


  /**
   * Connects to the given host, or to the proxy when one is configured, and starts the reader
   * thread. Both menu items are disabled during the attempt; on success only Disconnect is
   * enabled, on failure a message is shown and no thread starts. Welcome mode skips the network
   * and starts the thread for the local shell.
   */
  public void do_connect(String h,int p)
  {
    host = h;
    port = p;

    if ((useProxy==false) && (host==null))
    {
      connectItem.enable();
      disconnectItem.disable();
    }
    else
    {
      connectItem.disable();
      disconnectItem.disable();

      if (!welcomeMode)
      {
        try
        {
          if (useProxy)
          {
            netConnection.connect(proxyHost,proxyPort);
          }
          else
          {
            netConnection.connect(host,port);
          }

          connected = true;
        }
        catch (IOException e)
        {
          showMessage("Failed to connect");

          connectItem.enable();
          disconnectItem.disable();

          return;
        }

        connectItem.disable();
        disconnectItem.enable();
      }
    }

    worker= new Thread(this);
    // Reading gives way to the UI.
    worker.setPriority(Thread.MIN_PRIORITY);
    worker.start();

    setTitleState(true);
  }

  private void addFunctionKeys()
  {
    int i=0;
    // The width is split into 61 units: each key is 2 units wide with a 1 unit step between keys
    // and 1 unit before the first. With width 610, key i starts at 30 * i + 10 + originX and is 20
    // pixels wide.
    int i0=width / 61;

    do
    {
      functionKeys[i] = new Button("F" + (i+1));

      // Keys sit two thirds of the bar height above the bottom inset and are half the bar height
      // tall.
      functionKeys[i].reshape(i * 3 * width / 61 + i0 + originX, height - (2 * keyboardBarHeight / 3 + insets().bottom), (width * 2 / 61),
                              keyboardBarHeight / 2);
      if (framed || ready)
      {
        add(functionKeys[i]);
      }
      i++;
    }
    while (i < 20);
  }

  /**
   * A paint not requested through requestRepaint, for example when the window was uncovered, finds
   * repaintPending false and repaints everything; then the flag is cleared and render draws.
   */
  public void paint(Graphics g)
  {
    if ((g == null) || (screen == null))
    {
      return;
    }

    if (repaintPending == false)
    {
      fullRepaint = true;

      for (int i=1;i<=screen.HEIGHT;i++)
      {
        screen.dirty[i] = true;
      }
    }

    repaintPending= false;

    render( g );
  }

  public void repaint()
  {
    if (!disposed)
    {
      if (framed)
      {
        popup.repaint();
      }
      else
      {
        super.repaint();
      }
    }
  }

  public void repaint(long ms)
  {
    if (!disposed)
    {
      if (framed)
      {
        popup.repaint(ms);
      }
      else
      {
        super.repaint(ms);
      }
    }
  }

  public void repaint(int x, int y, int w, int h)
  {
    if (!disposed)
    {
      if (framed)
      {
        popup.repaint(x,y,w,h);
      }
      else
      {
        super.repaint(x,y,w,h);
      }
    }
  }

  public void repaint(long ms, int x, int y, int w, int h)
  {
    if (!disposed)
    {
      if (framed)
      {
        popup.repaint(ms,x,y,w,h);
      }
      else
      {
        super.repaint(ms,x,y,w,h);
      }
    }
  }


  public telnet()
  {
  }


  public Dimension size()
  {
    if (framed)
    {
      return popup.size();
    }

    return super.size();
  }

  /**
   * A size of two pixels or less in total is ignored, and only a framed window is resized; an
   * applet keeps the size it was given.
   */
  public void resize(int w,int h)
  {
    if ((w+h)<=2)
    {
      return;
    }

    if (framed)
    {
      popup.resize(w,h);
    }
  }

  /**
   * Parses only "#RRGGBB" with seven characters; any other text gives black. "#FF8000" gives 255,
   * 128, 0.
   */
  private Color parseColor(String pv)
  {
    int r = 0;
    int g = 0;
    int b = 0;

    int l = pv.length();

    if (pv.charAt(0)=='#' && l==7)
    {
      r = hexValue(pv.charAt(1))*16+hexValue(pv.charAt(2));
      g = hexValue(pv.charAt(3))*16+hexValue(pv.charAt(4));
      b = hexValue(pv.charAt(5))*16+hexValue(pv.charAt(6));
    }

    return new Color(r,g,b);
  }


  /**
   * In applet mode draws the title strip, active or grey, then the menu row: the open caption is
   * filled from its position to the next one, and each caption is drawn with two spaces on each
   * side, matching the strings measured in computeMenuPositions.
   */
  private void drawTitleBar(Graphics g)
  {
    if (!framed)
    {
      if (!dialogOpen && hasFocus)
      {
        g.setColor(titleActiveColor);
      }
      else
      {
        g.setColor(Color.gray);
      }

      g.fillRect(2 + originX, 1, width - 3, menuBarTop);
      g.setColor(Color.white);
      g.setFont(titleFont);
      g.drawString(titleText,2 + originX, 1 + (topPad / 2 + titleFontHeight) - titleDescent);
    }

    g.setColor(menuBackground);
    g.fillRect(2 + originX, 1 + menuBarTop, width - 3, menuItemHeight);

    if (menuOpen)
    {
      g.setColor(titleActiveColor);
      g.fillRect(menuPositions[openMenu] + 1 + 1,
                 2 + menuBarTop + 1, menuPositions[openMenu + 1] -
                 menuPositions[openMenu], menuItemHeight - 4);
    }

    g.setFont(menuFont);

    for(int menuIndex = 0; menuIndex < menuBar.countMenus(); menuIndex++)
    {
      Menu menu = menuBar.getMenu(menuIndex);

      if (menuOpen && (openMenu == menuIndex))
      {
        g.setColor(Color.white);
      }
      else
      {
        g.setColor(menuForeground);
      }

      g.drawString("  " + menu.getLabel() + "  " , 1 +
                   menuPositions[menuIndex] + 1,
                   1 + (topPad / 2 +
                   menuBarTop + menuFontHeight) - menuFontDescent);
    }
  }

  /**
   * Opens a dialog of the given width and height centred in the terminal area and paints it at
   * once; nothing happens while another dialog is open. With width 600 and height 500, a 300 by
   * 250 dialog sits at originX + 150, 125.
   */
  private void openDialog(int x, int y, String caption,int dialogType)
  {
    if (disposed)
    {
      return;
    }

    if (dialogOpen)
    {
      return;
    }

    this.dialogType = dialogType;

    dialogOpen = true;
    dialogNew = true;
    dialogWidth = x;
    dialogHeight = y;
    dialogX = originX + (width - x) / 2;
    dialogY = (height - y) / 2;
    dialogTitle = "  " + caption;

    paintDialog(getGraphics());
  }

  // synchronized so paint does not run while resizing
  public synchronized void render(Graphics g)
  {
    // vb is indexed from 1 like the screen columns.
    char       vb[] = new char[screen.WIDTH + 1];
    boolean    paintHalf = false;

    if (disposed)
    {
      return;
    }

    if (!ready)
    {
      return;
    }

    // The cursor is only drawn when the terminal reports it visible and the live screen is shown.
    boolean blinking = terminal.isCursorVisible();

    if (scrollOffset!= historyLimit)
    {
      blinking = false;
    }

    // follow size changes of the window

    if (((framed || microsoftJvm || legacyJvm) && lastWidth != size().width || lastHeight != size().height) && !isMacOs)
    {
      lastFontSize = 0;
      relayout();
      lastWidth = size().width;
      lastHeight = size().height;

      if (keyboardBarVisible)
      {
        removeFunctionKeys();
        addFunctionKeys();
      }

      if (scrollBarVisible)
      {
        removeScrollBar();
        addScrollBar();
      }
    }

    // baseX leaves half a character of margin; offset moves the baseline so each line's cell top
    // is lineHeight - ascent above it.
    int baseX = borderThickness / 2  + charWidth/2 + originX;
    int offset = menuItemHeight + borderThickness / 2  + 1 - (lineHeight - ascent);

    if (fullRepaint)
    {
      fullRepaint = false;

      if (!framed)
      {
        if (layoutDirty)
        {
          removeFunctionKeys();
        }

        g.setColor(pageColor);
        // In applet mode the whole component is filled with pageColor, the terminal area with
        // bgColor and a white and black bevel.
        g.fillRect(0,0,size().width,size().height);
        g.setColor(bgColor);
        g.fillRect(originX,0,width,height);
        g.setColor(Color.white);
        g.fillRect(originX, 0, width, 1);
        g.fillRect(originX, 0, 1, height);
        g.setColor(Color.black);
        g.fillRect(originX + width - 1, 1, 1, height - 2);
        g.fillRect(originX, height - 1, width, 1);

        if (layoutDirty)
        {
          addFunctionKeys();
          layoutDirty = false;
        }
      }
      else
      {
        g.setColor(bgColor);
        g.fillRect(0,0,width,height);
        g.setColor(Color.white);
        g.fillRect(0,menuItemHeight+borderThickness/2,1,height-(bottomInset+menuItemHeight+keyboardBarHeight+borderThickness/2+topInset));
      }

      drawDivider(g);
      drawTitleBar(g);
    }

    int baseL = offset + menuBarTop;

    // The cursor is packed with the row above bit 8: 0x0310 is row 3, column 16.
    int cursor = terminal.getCursorPosition();                             /* high byte is row, low is col*/

    int ln = cursor >> 8;
    int pos = cursor & 0x00ff;

    for(int line=1;line<=screen.HEIGHT;line++)
    {
      // A row is drawn when dirty, when the previous row was a double-height top, when it held the
      // cursor on the last paint, or when it holds it now.
      if (screen.dirty[line] || paintHalf || (lastCursorRow==line) || ln == line)
      {
        screen.dirty[line] = false;

        boolean halfOnly = false;
        boolean singleWidth;
        int     length;
        int     cellWidth;

        paintHalf = false;

        // Double-width rows show half the columns at twice the cell width, one cell at a time.
        if (screen.isDoubleWidth(line))                   // double wide line
        {
          singleWidth    = false;
          length         = screen.WIDTH/2;
          cellWidth      = charWidth*2;

          if (screen.isDoubleHeightTop(line) || screen.isDoubleHeightBottom(line))
          {
            halfOnly = true;
          }

          if (screen.isDoubleHeightTop(line))                 // paint lower half on next line
          {
            paintHalf = true;
          }
        }
        else
        {
          singleWidth    = true;
          length         = screen.WIDTH;
          cellWidth      = charWidth;
        }

        if (!screen.isDoubleHeightBottom(line) && !screen.isDoubleHeightTop(line))
        {
          if (screenFont != null)
          {
            g.setFont(screenFont);
          }
        }
        else if (doubleFont != null)
        {
          g.setFont(doubleFont);
        }

        short[] raw = screen.getRow(line);

        if (line==ln)      // mark cursor position
        {
          // The cursor bit is set on the row before drawing and cleared again after it, below.
          raw[pos] |= attrCursor;
        }

        for (int k = 1; k <= length; k++)
        {
          vb[k] = (char)(raw[k]&0x00ff);
        }

        int j;

        for (int i = 1; i <= length; i += j)                                  // render runs of equal attributes
        {
          short base     = (short)(raw[i] & 0xff00);

          j = 1;

          if (singleWidth)
          {
            // A single-width run grows while the attribute byte stays the same.
            for (int k = i + 1; k < length && base == (raw[k] & 0xff00); k++)
            {
              j++;
            }
          }

          Color textColor;
          Color backColor;

          // Reverse video swaps the roles: the text colour, or the blink colour, becomes the
          // background and bgColor the text.
          if (reverseVideo)
          {
            if ((base & attrBlink) == attrBlink)
            {
              backColor = blinkColor;
            }
            else
            {
              backColor = fgColor;
            }

            textColor = bgColor;
          }
          else
          {
            if ((base & attrBlink) == attrBlink)
            {
              textColor = blinkColor;
            }
            else
            {
              textColor = fgColor;
            }

            backColor = bgColor;
          }

          if ((base & attrBright) == attrBright)
          {
            textColor = textColor.brighter();
          }

          int cellX = (i - 1) * cellWidth + baseX;

          // Inverse cells fill with the text colour and draw in the background colour; the cursor
          // colour replaces the fill on the blinking cursor cell and always where attrCursorColor
          // is set.
          if ((base & attrInverse) == attrInverse)
          {
            if (((base & attrCursor) == attrCursor) && blinking)
            {
              g.setColor(cursorColor);
            }
            else
            {
              g.setColor(textColor);
            }

            if ((base & attrCursorColor) == attrCursorColor)
            {
              g.setColor(cursorColor);
            }

            g.fillRect(cellX, line * lineHeight + baseL - ascent, j * cellWidth, lineHeight);
            g.setColor(backColor);
          }
          else
          {
            if (((base & attrCursor) == attrCursor) && blinking)
            {
              g.setColor(cursorColor);
            }
            else
            {
              g.setColor(backColor);
            }

            if ((base & attrCursorColor) == attrCursorColor)
            {
              g.setColor(cursorColor);
            }

            g.fillRect(cellX, line * lineHeight + baseL - ascent, j * cellWidth, lineHeight);
            g.setColor(textColor);
          }

          if ((base & attrUnderline) == attrUnderline)
          {
            // The underline is drawn on the baseline across the whole run.
            g.drawLine(cellX, line * lineHeight + baseL, (i + (j - 1)) * cellWidth + baseX - 1, line * lineHeight + baseL);
          }

          if ((base & attrGraphics) == attrGraphics)     // graphic character set selected?
          {
            for (int jx=i;jx<i+j;jx++)
            {
              // Codes '_' (95) through 126 are looked up in graphicsChars by code - '_'.
              if ((vb[jx] >= '_') && (vb[jx] < 127))
              {
                vb[jx] = graphicsChars[vb[jx] - '_'];
              }
            }
          }

          // Double height lines are drawn one cell at a time; a top half on the last row also
          // clears the area below it.
          if (halfOnly)
          {
            // A double-height top row draws no glyphs unless it is the last row; the bottom row
            // draws with doubleFont at its own baseline.
            if (screen.isDoubleHeightBottom(line) && (line > 1))
            {
              g.drawChars(vb, i, 1, cellX, line * lineHeight + baseL);
            }

            if ((line == screen.HEIGHT) && screen.isDoubleHeightTop(line))        // last row
            {
              g.drawChars(vb, i, 1, cellX, line * lineHeight + lineHeight / 2 + baseL);
              g.setColor(backColor);
              g.fillRect(cellX, (line + 1) * lineHeight + baseL - ascent, j * cellWidth, lineHeight);
              drawDivider(g);
            }
          }
          else
          {
            g.drawChars(vb, i, j, cellX, line * lineHeight + baseL);
          }
        }

        if (line==ln)
        {
          raw[pos] &= ~attrCursor;
        }
      }
    }

    // Remembered so that the next paint repaints this row even after the cursor left it.
    lastCursorRow = ln;

    // Overlays are drawn after the rows so they stay on top of any freshly drawn text.
    if (menuOpen)
    {
      drawMenu(g,openMenu);
      drawTitleBar(g);
    }

    if (needsRedraw)
    {
      drawTitleBar(g);
      drawDivider(g);

      needsRedraw = false;
    }

    if (dialogOpen)
    {
      drawTitleBar(g);
      paintDialog(g);
    }
  }


  /**
   * Appends host bytes to the file "trace", opened on the first call. If it cannot be opened,
   * tracing is switched off and a note written into the terminal; write errors are ignored.
   */
  public void traceData(byte[] buffer)
  {
    if (traceStream == null)
    {
      try
      {
        traceStream  = new FileOutputStream("trace");
      }
      catch (Exception e)
      {
        debugTrace = false;
        terminal.write("Cannot save debug information as to security restrictions");

        repaint();

        return;
      }

      terminal.write("All data from host is saved in debug file: "+"trace");

      repaint();
    }

    try
    {
      traceStream.write(buffer);
    }
    catch (Exception e)
    {
    }
  }


  /**
   * The preview starts at the channel's current colour.
   */
  private void openColorDialog(int id,String caption)
  {
    colorChannel = id;

    dialogColor = colorFor(colorChannel);

    openDialog(width / 2, height / 2, caption,dialogColorPick);
  }

  /**
   * Extends the selection to the cell under the pointer; points outside the screen are ignored.
   * The old and new end rows are always marked dirty, and when the column changed every row
   * between anchor and end as well.
   */
  public boolean mouseDrag(Event evt, int x, int y)
  {
    int ln,pos;

    if (isOutsideScreen(x, y))
    {
      return true;
    }

    if (dialogOpen)
    {
      return false;
    }

    if (selecting)
    {
      screen.dirty[endRow] = true;
      pos = endCol;

      long composite;

      composite = cellFromPointClamped(x, y);
      endCol    = (int)(composite & 0xffff);
      endRow    = (int)(composite >> 16);

      screen.dirty[endRow] = true;

      if (endCol!=pos)
      {
        if (startRow <= endRow)
        {
          for (ln=startRow;ln<=endRow;ln++)
          {
            screen.dirty[ln] = true;
          }
        }
        else
        {
          for (ln=endRow;ln<=startRow;ln++)
          {
            screen.dirty[ln] = true;
          }
        }
      }

      requestRepaint();
    }

    return true;
  }

  /**
   * Passes each non-empty line of the map that does not start with '#' to
   * terminal.defineKeySequence; any failure writes a note into the terminal.
   */
  public void loadKeymap(URL orig)
  {
    try
    {
      DataInputStream dataStream = new DataInputStream(orig.openStream());

      String cmd;

      while ((cmd = dataStream.readLine()) != null)
      {
        if (cmd.length() > 0 && cmd.charAt(0) != '#')            /* not comment */
        {
          terminal.defineKeySequence(cmd);
        }
      }

      dataStream.close();
    }
    catch (Exception e)
    {
      terminal.write("Cannot load keyboard map file >"+keyFile+"< from host\n\r");
      repaint();
    }
  }

  /**
   * Prints the characters of every row in black with screenFont, ignoring attributes. The
   * component's size is centred on the page and clipped, and row r is drawn with its baseline at
   * (r + 2) line heights, two character widths from the left.
   */
  void printScreen()
  {
    int j;
    char[] vb = new char[screen.WIDTH+1];

    PrintJob printJob;
    Graphics printerGraphics;
    Toolkit toolkit = getToolkit();

    try
    {
      // The print job needs the frame that the terminal is in.
      Component frame = framed ? popup : this;

      // getPrintJob needs a Frame, so the parents are climbed until one is found.
      while (!(frame instanceof Frame))
      {
        frame = frame.getParent();
      }

      printJob = toolkit.getPrintJob((Frame) frame,"Telnet",printProperties);

      if (printJob != null)
      {
        printerGraphics = printJob.getGraphics();

        Dimension dim = size();
        Dimension pageSize = printJob.getPageDimension();

        if ((pageSize.width>0) && (pageSize.height>0))
        {
          printerGraphics.translate((pageSize.width-dim.width)/2,(pageSize.height-dim.height)/2);
        }

        printerGraphics.setClip(0,0,dim.width,dim.height);

        printerGraphics.setColor(Color.black);
        printerGraphics.setFont(screenFont);

        for (int row=1;row<=screen.HEIGHT; row++)
        {
          short[] line = screen.getRow(row);

          for (j=1;j<=screen.WIDTH;j++)
          {
            vb[j] = (char)(line[j]&0x00ff);
          }

          printerGraphics.drawChars(vb,1,screen.WIDTH,2*charWidth,row*lineHeight+2*lineHeight);
        }

        printerGraphics.dispose();
        printJob.end();
      }
    }

    catch (Exception e)
    {
      showMessage("Your browser rejects access to the printer");
    }

    catch (Error e)
    {
      showMessage("Your browser rejects access to the printer");
    }
  }

  /**
   * Each caption's left x is the width of all earlier captions, each measured as "  label  ",
   * after a leading " ", plus 1 and originX. The extra last entry marks the right end of the final
   * caption, so with " " 3 pixels and "  File  " 40 pixels wide, entry 0 is 4 + originX and entry
   * 1 is 44 + originX.
   */
  private void computeMenuPositions(MenuBar bar)
  {
    String currentTitle = " ";
    Font lineFont = new Font("Helvetica", Font.PLAIN, menuFontSize);
    FontMetrics  testingFontMetrics = getFontMetrics(lineFont);

    menuPositions                   = new int[bar.countMenus() + 1];

    int i;

    for (i = 0; i < bar.countMenus(); i++)
    {
      Menu menu = bar.getMenu(i);
      menuPositions[i] = testingFontMetrics.stringWidth(currentTitle) + 1 + originX;
      currentTitle += ("  " + menu.getLabel() + "  ");
    }

    menuPositions[i] = testingFontMetrics.stringWidth(currentTitle) + 1 + originX;
  }
}
