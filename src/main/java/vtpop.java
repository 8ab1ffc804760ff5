import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;

/**
 * Frame that hands painting and events to the terminal.
*/

public class vtpop extends Frame {
	/**
	 * Set by start; painting or events before that throw NullPointerException.
	 */
	private telnet term;

	public void paintAll(Graphics g) {
		term.paintAll(g);
	}   // paintAll

	public void stop() {
		term.stop();
	}    // stop

	public void paint(Graphics g) {
		term.paint(g);
	}   // paint

	/**
	 * Sizes of 50 or less in either dimension are ignored.
	 */
	public void resize(int w, int h) {
		if (w > 50 && h > 50)
			super.resize(w, h);
	}   // resize

	/**
	 * Skips the default AWT background clear, which avoids flicker.
	 */
	public void update(Graphics g) {
		paint(g);
	}   // update

	public void start(telnet t) {
		term = t;
	}    // start

	public void printAll(Graphics g) {
		term.printAll(g);
	}    // printAll

	public void quit() {
		term.quit();
	}   // quit

	public void print(Graphics g) {
		term.print(g);
	}   // print

	public boolean handleEvent(Event e) {
		return term.handleEvent(e);
	}   // handleEvent

}
