/**
 * The VT100 display memory for cells and attributes.
 */

public class vidram {

// Publicly declared variables
	public final int HEIGHT = 24;
	public int WIDTH = 80;

// Constants 
	private final int MAX_COLUMNS = 132;

	/**
	 * Attribute bits start at 256, so they sit above an 8-bit character code in the same short.
	 */
	private final short ATTR_NONE = 0;
	private final short BOLD = 256;
	private final short UNDERLINE = 512;
	private final short BLINK = 1024;
	private final short REVERSE = 2048;
	private final short GRAPHICS = 8192;
	private final short PROTECTED = 8192 * 2;

	/**
	 * Row flags live in column 0 of each row, and cells in columns 1..WIDTH; that is why rows are
	 * MAX_COLUMNS + 1 wide.
	 */
	private final short DOUBLE_WIDTH = 1;
	private final short DOUBLE_HEIGHT_TOP = 2;
	private final short DOUBLE_HEIGHT_BOTTOM = 4;

// Private fields
	private short[][] cells;
	/**
	 * Shared by every getRow call during a selection, so each call overwrites what the previous
	 * one returned.
	 */
	private short[] lineBuffer;
   private short[] blankLine;
	private int scrollbackRows;
	private int totalRows;
	/**
	 * Buffer row just before screen row 1, kept in 0..totalRows-1.
	 */
	private int topRow = 0;
	private telnet term;
	private int reserved1 = 1;
	private int reserved2 = 1;
	private short attributes = ATTR_NONE;
	/**
	 * Indexed by screen row 1..HEIGHT; slot 0 is unused.
	 */
	public boolean[] dirty = new boolean [HEIGHT + 1];

/**
 * Set current attributes.
*/
	public void setAttributes(short x) {
		attributes = x;	
	}   // setAttributes

/**
 * Copy an entire row to another.
*/
	private void copyRow(int i, int j) {
		int iR = rowIndex(i);
		int jR = rowIndex(j);
		// Copies column 0 too, so the row flags move with the row.
		System.arraycopy(cells[jR], 0, cells[iR], 0, WIDTH + 1);
		dirty[i] = true;
	}   // copyRow

/**
 * Inserts a cell at specified position, moving cells to right.
*/
	public void insertChar(int i, int j) {
		int r = rowIndex(i);
		// The last cell falls off the end, and cell j keeps its old value until it is written.
		for (int c = WIDTH; c > j; c--)
			cells[r][c] = cells[r][c - 1];
		dirty[i] = true;
	}   // insertChar

	public short read(int i, int j) {
		return cells[rowIndex(i)][j];	
	}   // read

	public void setReverse(boolean x) {
		// The ~ yields an int, and the compound assignment narrows it back to short.
		if (x) attributes |= REVERSE;
		else attributes &= (~REVERSE);
	}

	public boolean isDoubleHeightTop(int i) {
		if ((cells[rowIndex(i)][0] & DOUBLE_HEIGHT_TOP) == DOUBLE_HEIGHT_TOP) return true;
		return false;
	}

	public void write(char ch, int i, int j) {
		// Character codes above 255 would run into the attribute bits.
		cells[rowIndex(i)][j] = (short)(ch | attributes);
		dirty[i] = true;
	}   // write

	public short getAttributes() {
		return attributes;
	}

	public void setColumns(int w) {
		int old = WIDTH;
		// Only the upper bound is clamped.
		if (w > MAX_COLUMNS) w = MAX_COLUMNS;
		WIDTH = w;
		int i = 0;
		do {
			i++;
			dirty[i] = true;
		} while (i < HEIGHT);
		term.relayout();
		// Blocks the caller for about 200 ms, and interruptions are ignored.
		if (WIDTH != old) { // repaint the screen, a few times
			int j = 0;
			do {	
				try {Thread.sleep(100);}
				catch (InterruptedException e) {}
				term.fullRepaint = true;
				term.repaint();
				j++;
			} while (j < 2);
		}
	}   // setColumns

	public void setReverseScreen(boolean b) {
		term.setReverseVideo(b);
	}   // setReverseScreen

/**
 * Gets specified row, returning a corresponding selection instance if
 * a selection is in effect.
*/
	public short[] getRow(int i) {
		if (term.selecting) {
			int r1 = 0;
			int r2 = 0;
			int c1 = 0;
			int c2 = 0;
			// Orders the ends so that r1 <= r2, and on a single row so that c1 <= c2.
			if (term.startRow > term.endRow) {
				r1 = term.endRow;
				r2 = term.startRow;
				c1 = term.endCol;
				c2 = term.startCol;
			}
			else if (term.startRow < term.endRow) {
				r1 = term.startRow;
				r2 = term.endRow;
				c1 = term.startCol;
				c2 = term.endCol;
			}
			else {
				r1 = r2 = term.startRow;
				if (term.startCol > term.endCol) {
					c1 = term.endCol;
					c2 = term.startCol;
				}
				else {
					c1 = term.startCol;
					c2 = term.endCol;
				}
			}

		// compose a row with highlight flags in place
			int k = 0;
			do {
				lineBuffer[k] = cells[rowIndex(i)][k];
				k++;
			} while (k <= MAX_COLUMNS);
			// The same column span c1..c2 is highlighted on every row from r1 to r2.
			if (i >= r1 && i <= r2)
				for (int j = c1; j <= c2; j++)
					lineBuffer[j] = (short)(lineBuffer[j] | term.attrCursorColor);	

		// return the selection row
			return lineBuffer;
		}
		else {
			// Without a selection the live row array is returned.
			return cells[rowIndex(i)];
		}	
	}   // getRow

/**
 * Scrolls rows i..j down by howMany rows, clearing row i each time.
*/
	public void scrollDown(int howMany, int i, int j) {
		for (int n = 0; n < howMany; n++) {
			// A full-screen scroll steps topRow back, reusing the oldest buffer row as the new top
			// row.
			if (i == 1 && j == HEIGHT) {
				--topRow;
				if (topRow < 0) {
					topRow = totalRows - 1;
				}
				fillLine(i, ' ', true);
				for (int k = i + 1; k <= j; k++)
					dirty[k] = true;
			}
			else {
				// Copies from the bottom up, so each source row is read before it is overwritten.
				for (int k = j; k > i; k--)
					copyRow(k, k - 1);
				fillLine(i, ' ', true);
			}
		}
	}   // scrollDown

	public void setBold(boolean x) {
		if (x) attributes |= BOLD;
		else attributes &= (~BOLD);
	}    // setBold

	public void setGraphics(boolean x) {
		if (x) attributes |= GRAPHICS;
		else attributes &= (~GRAPHICS);
	}    // setGraphics

	public void setDoubleWidth(int i) {
		cells[rowIndex(i)][0] |= DOUBLE_WIDTH;
	}   // setDoubleWidth

	public boolean isDoubleHeightBottom(int i) {
		if ((cells[rowIndex(i)][0] & DOUBLE_HEIGHT_BOTTOM) == DOUBLE_HEIGHT_BOTTOM) return true;
		return false;
	}   // isDoubleHeightBottom

	public boolean isDoubleWidth(int i) {
		if ((cells[rowIndex(i)][0] & DOUBLE_WIDTH) == DOUBLE_WIDTH) return true;
		return false;
	}   // isDoubleWidth

/**
 * Fills the row with ch, skipping protected cells; if resetFlags is true the
 * row flags are reset.
*/
	public void fillLineUnprotected(int i, char ch, boolean resetFlags) {
		int r = rowIndex(i);
		for (int j = 1; j <= WIDTH; j++) {
			// Cells carrying PROTECTED keep their contents, and filled cells lose their
			// attributes.
			if ((cells[r][j] & PROTECTED) != PROTECTED)
				cells[r][j] = (short)ch;
		}
		if (resetFlags) cells[r][0] = ATTR_NONE;
		dirty[i] = true;
	}   // fillLineUnprotected

	public void setProtected(boolean x) {
		if (x) attributes |= PROTECTED;
		else attributes &= (~PROTECTED);
	}    // setProtected

/**
 * Offsets the row used for i=0,1,2... to get fast screen scroll.
*/
	public void scrollOffset(int n) {
		// Wraps only once, so n must lie within -totalRows..totalRows.
		topRow += n;
		if (topRow < 0) {
			topRow = totalRows + topRow;
		}
		if (topRow >= totalRows) {
			topRow -= totalRows;
		}
	}   // scrollOffset

/**
 * Clears the whole buffer and marks all screen rows dirty.
*/
	public void reset() {
		// totalRows and topRow are kept, and only the contents are blanked.
		cells = new short[totalRows + 1][MAX_COLUMNS + 1];
		for (int i = 1; i <= totalRows; i++) {
			int j = 1;
			do {
				cells[i][j] = (short)' ';
				j++;
			} while (j <= MAX_COLUMNS);
		}
      blankLine = new short[MAX_COLUMNS + 1];
      int j = 1;
      do {
	   	blankLine[j] = (short)' ';
	   	j++;
      } while (j <= MAX_COLUMNS);
		int i = 1;
		do {
			dirty[i] = true;
			i++;
		} while (i <= HEIGHT);	
	}   // reset
	
/**
 * Clears the double width and double height row flags.
*/
	public void setSingleWidth(int i) {
		cells[rowIndex(i)][0] &= (~(DOUBLE_WIDTH | DOUBLE_HEIGHT_TOP | DOUBLE_HEIGHT_BOTTOM));
	}

/**
 * Scrolls rows i..j up by howMany rows, clearing row j each time.
*/
	public void scrollUp(int howMany, int i, int j) {
		for (int n = 0; n < howMany; n++) {
			// A full-screen scroll rotates topRow instead of copying, so the row leaving the top
			// stays behind as scrollback.
			if (i == 1 && j == HEIGHT) {
				++topRow;
				if (topRow >= totalRows) {
					topRow = 0;
				}
				fillLine(j, ' ', true);
				for (int k = i; k < j; k++)
					dirty[k] = true;
			}
			else {
				// Copies from the top down, so each source row is read before it is overwritten.
				for (int k = i; k < j; k++)
					copyRow(k, k + 1);
				fillLine(j, ' ', true);
			}
		}
	}   // scrollUp

	public void deleteChar(int i, int j) {
		int r = rowIndex(i);
		for (int c = j; c < WIDTH; c++)
			cells[r][c] = cells[r][c + 1];
		// The vacated last cell becomes a blank without attributes.
		cells[r][WIDTH] = (short)' ';
		dirty[i] = true;
	}   // deleteChar

/**
 * Clear attributes.
*/
	public void resetAttributes() {
		attributes = ATTR_NONE;
	}   // resetAttributes

/**
 * Writes character but not if cell protection is present.
*/
	public void writeUnprotected(char ch, int i, int j) {
		if ((cells[rowIndex(i)][j] & PROTECTED) != PROTECTED)
			cells[rowIndex(i)][j] = (short)(ch | attributes);
		dirty[i] = true;
	}   // writeUnprotected

	/**
	 * Maps screen row i (1..HEIGHT) onto buffer rows 1..totalRows, counting from topRow. With
	 * totalRows 124 and topRow 110, row 20 maps to 130 - 124 = 6.
	 */
	private int rowIndex(int i) {
		if ((i + topRow) > totalRows) {
			return (i + topRow - totalRows);
		}
		else {
			return (i + topRow);
		}	
	}   // rowIndex

/**
 * Fills the row with ch regardless of protected chars; if resetFlags is true
 * the row flags are reset.
*/
	public void fillLine(int i, char ch, boolean resetFlags) {
		int r = rowIndex(i);

      if (ch != ' ')
         for (int j = 1; j <= WIDTH; j++) 
			   cells[r][j] = (short)ch;
      else
			System.arraycopy(blankLine, 1, cells[r], 1, WIDTH);

		if (resetFlags) cells[r][0] = ATTR_NONE;
		dirty[i] = true;
	}   // fillLine

	public void setDoubleHeightTop(int i) {
		cells[rowIndex(i)][0] |= DOUBLE_WIDTH | DOUBLE_HEIGHT_TOP;
		cells[rowIndex(i)][0] &= (~DOUBLE_HEIGHT_BOTTOM);
	}

	public void setBlink(boolean x) {
		if (x) attributes |= BLINK;
		else attributes &= (~BLINK);
	}    // setBlink

	public void setUnderline(boolean x) {
		if (x) attributes |= UNDERLINE;
		else attributes &= (~UNDERLINE);
	}    // setUnderline

	public void init(telnet emulator, int maxRows) {
		term = emulator;
		scrollbackRows = maxRows;
      // The screen rows are added to the scrollback, so maxRows 100 gives buffer rows 1..124;
      // index 0 is unused.
      totalRows = scrollbackRows + HEIGHT;
		cells = new short[totalRows + 1][MAX_COLUMNS + 1];
		for (int i = 1; i <= totalRows; i++) {
			int j = 1;
			do {
				cells[i][j] = (short)' ';
				j++;
			} while (j <= MAX_COLUMNS);
		}
      blankLine = new short[MAX_COLUMNS + 1];
      int j = 1;
      do {
	   	blankLine[j] = (short)' ';
	   	j++;
      } while (j <= MAX_COLUMNS);
		int i = 1;
		do {
			dirty[i] = true;
			i++;
		} while (i <= HEIGHT);	
		lineBuffer = new short[MAX_COLUMNS + 1];
	}   // init

	public void setDoubleHeightBottom(int i) {
		cells[rowIndex(i)][0] |= DOUBLE_WIDTH | DOUBLE_HEIGHT_BOTTOM;
		cells[rowIndex(i)][0] &= (~DOUBLE_HEIGHT_TOP);
	}

}   // vidram
