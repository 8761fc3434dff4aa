package unnamed;

import AS.GameMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Holds the shared settings flags, which are persisted as five bytes in record 1 of the record
 * store named by recordStoreName.
 */
public class GameUtils {
	public static String recordStoreName;
	public static String lastMessage;
	
	public static boolean wrapMode;						
	public static boolean paused;
	public static boolean fxMuted;
	public static boolean vibrationOn;
	public static boolean soundOn;
	public static boolean tiledBackground;
	public static boolean shadowsOn;

	public static GameMIDlet midlet;
	
	
	static {
		GameUtils.recordStoreName = "AS";
		GameUtils.midlet = null;
		GameUtils.wrapMode = false;
		GameUtils.paused = false;
		GameUtils.fxMuted = false;
		GameUtils.vibrationOn = true;
		GameUtils.soundOn = true;
		GameUtils.tiledBackground = true;
		GameUtils.shadowsOn = true;
	}
	/**  
	 * <p><b>clearRecords</b>
	 * <OL>
	 *   	<LI> overwrite records 1 to 5 with a single zero byte
	 * </OL><p>  
	 * @return void
	 */
	private static void clearRecords() {
		// Record IDs start at 1. writeRecord appends when the store has fewer than i records, so
		// on an empty store this creates records 1 to 5.
		for (int i = 1; i < 6; i++) {
			byte[] bArray = new byte[1];
			bArray[0] = 0;
			writeRecord(i, bArray);
			bArray = null;
			System.gc();
		}
	}

	

	/**
	 * Draws one line at x 8 and y 8 + currLine - firstLine, wrapping at spaces. It returns the
	 * next y offset; each drawn line advances by the font height plus 1.
	 */
	private static int drawWrappedText(Graphics g, String nextLine, int currLine, int width, int firstLine) {
		Font font = g.getFont();
		int lineWidth = 0;
		int prevSpacePos = 0;
		
		if (font.stringWidth(nextLine) > width) {
			// Need to find the space break point that keeps 
			// the line  within the desired width. 
			// Examine each blank space and see if the font width
			// up to that point fits in the desired line width.
			while (true) {
				// lineWidth holds the character index just past the last space whose prefix still
				// fits, not a pixel width.
				int i = nextLine.indexOf(" ", lineWidth);
				if ((i == -1) || (font.stringWidth(nextLine.substring(0, i)) > width))
					break;
				lineWidth = i + 1;
			}

			// No space gives a prefix that fits, so the line is drawn whole and left to the clip.
			if (lineWidth == 0) {
				g.drawString(nextLine, 8, 8 + currLine - firstLine, Graphics.TOP | Graphics.LEFT);
				return currLine + (font.getHeight() + 1);
			} else { 
				// The - 1 drops the space at the break, and the remainder starts after it.
				String wrappedLine = nextLine.substring(0, lineWidth - 1);
				g.drawString(wrappedLine, 8, 8 + currLine - firstLine, Graphics.TOP | Graphics.LEFT);
				currLine += (font.getHeight() + 1);
				String remainingString = nextLine.substring(lineWidth);
				return drawWrappedText(g, remainingString, currLine, width, firstLine);
			}
		} else {
			// Just draw the line of text.
			g.drawString(nextLine, 8, 8 + currLine - firstLine, Graphics.TOP | Graphics.LEFT);
			return currLine + (font.getHeight() + 1);
		}
	}
	
	/**  
	 * <p><b>drawNumber</b>
	 * <OL>
	 *   	<LI> draws a number on screen with leading zeros. 
	 * </OL><p>  
	 * @param num Integer number to be drawn
	 * @param minLen Integer minimum number of digits
	 * @param g Graphics class on which this number shall be drawn
	 * @param x Integer screen position
	 * @param y Integer screen position
	 * @return void
	 */
	public static void drawNumber(int num, int minLen, Graphics g, int x, int y) {
		int padding = 0;
		String num1 = String.valueOf(num);
		
		padding = minLen - num1.length();
		for (int i = 0; i < minLen; i++) {
			g.setClip(x, y, 5, 7);
			// The number image is a strip of 5-pixel digits, clipped to one 5x7 cell. Shifting it
			// left by digit*5 shows that digit, and padding cells use offset 0. For example, 42
			// with minLen 5 gives 00042; 123 with minLen 2 shows only 23. num must not be
			// negative, because parseInt on "-" throws.
			g.drawImage(GameUtils.midlet.canvas.images.nImage, x - ((i < padding ? 0 : (Integer.parseInt(num1.substring(i - padding, i + 1 - padding)) * 5))), y, Graphics.TOP | Graphics.LEFT);
			x += 5;
		}
		
		num1 = null;
	}
	
	
	/**  
	 * <p><b>bytesToString</b>
	 * <OL>
	 *   	<LI> Converts a byte[] array of low-byte-first chars into a String,
	 *   	     skipping a leading FF FE byte order mark
	 * </OL><p>  
	 * @param bSource The byte[] array to be converted
	 * @return String The retrieved String
	 */
	public static String bytesToString(byte[] bSource) {
		String tempStr = "";

		if (bSource == null)
			return tempStr;

		// Reads byte pairs from the end, low byte first, and prepends each char. For example,
		// {0x41,0x00} gives "A". A pair FF FE at bytes 0 to 1 is skipped, and with an odd length
		// byte 0 is ignored.
		for (int i = bSource.length-1; i > 0; i -= 2)
			if ( i != 1 || GameUtils.toUnsigned(bSource[i-1]) != 255 || 
					GameUtils.toUnsigned(bSource[i]) != 254 )
				tempStr = (char)((GameUtils.toUnsigned(bSource[i-1]) + 
						GameUtils.toUnsigned(bSource[i]) * 256)) + tempStr;

		return tempStr;
	}
	
	/**  
	 * <p><b>nextBufferLine</b>
	 * <OL>
	 *   	<LI> Takes the next line from <tt>Level.textBuffer</tt>
	 * </OL><p>  
	 * @return String The next line, with '|' turned into line breaks
	 */
	public static String nextBufferLine() {
		String nxtLine;
		// Consumes Level.textBuffer one CRLF-terminated line at a time. When no CRLF is left, the
		// rest is returned but kept, so later calls return it again.
		int frstRet = Level.textBuffer.indexOf("\r\n");

		if (frstRet < 0) {
			nxtLine = Level.textBuffer;
		} else {
			nxtLine = Level.textBuffer.substring(0, frstRet);

			Level.textBuffer = Level.textBuffer.substring(frstRet + 2);
		}

		return nxtLine.replace('|', '\n');
	}

	/**
	 * 
	 * <p><b>nextLine</b>
	 * <OL>
	 *   	<LI> Takes the next line from <tt>MenuScreen.textBuffer</tt>
	 * </OL><p>
	 * 
	 * @return String The next line, with '|' turned into line breaks
	 */
	public static String nextLine(){
		String nxtLine;
		int frstRet = MenuScreen.textBuffer.indexOf("\r\n");

		if (frstRet < 0) {
			nxtLine = MenuScreen.textBuffer;
		} else {
			nxtLine = MenuScreen.textBuffer.substring(0, frstRet);

			MenuScreen.textBuffer = MenuScreen.textBuffer.substring(frstRet + 2);
		}

		return nxtLine.replace('|', '\n');
	}

	/**  
	 * <p><b>loadSettings</b>
	 * <OL>
	 *   	<LI> Read values from the record store and if they can't be read
	 *       	clear the records and write default values to it
	 * </OL><p>
	 * @return void		
	 */
	public static void loadSettings() {
		byte bArray[] = GameUtils.readRecord(1);

		// The record must be exactly five flag bytes, in saveSettings order. Any other length,
		// including the 1-byte records from clearRecords, resets records 1 to 5 and then stores
		// the current field values.
		if (bArray == null || bArray.length != 5) {
			GameUtils.clearRecords();
			GameUtils.saveSettings();
		} else {
			fxMuted = (GameUtils.toUnsigned(bArray[0]) != 0);
			vibrationOn = (GameUtils.toUnsigned(bArray[1]) != 0);
			soundOn = (GameUtils.toUnsigned(bArray[2]) != 0);
			tiledBackground = (GameUtils.toUnsigned(bArray[3]) != 0);
			shadowsOn = (GameUtils.toUnsigned(bArray[4]) != 0);
		}

		bArray = null;
		System.gc();
	}
	
	/**
	 * Tests whether two sprites overlap.
	 * 
	 * @param first the first sprite
	 * @param second the second sprite
	 * 
	 * @return boolean whether or not the two sprites are colliding
	 */
	public static boolean collides(Actor first, Actor second){

		// x axis
		int w = 0 + (first.x + first.offsetX) - (second.x + second.offsetX);
		
		// y axis
		int h = 0 + (first.y + first.offsetY - first.jumpTimer) - (second.y + second.offsetY - second.jumpTimer);
		
		// Each sprite is treated as a square of its barWidth, positioned at x + offsetX and y +
		// offsetY - jumpTimer. The sprites overlap when w lies in (-first.barWidth,
		// second.barWidth) and h lies in the same range.
		if(w <= 0 && (w + first.barWidth) > 0)
			if(h <= 0 && (h + first.barWidth) > 0)
				return true;
			else if(h > 0 && (h - second.barWidth) < 0)
				return true;
			else
				return false;
		else if(w > 0 && (w - second.barWidth) < 0)
			if(h <= 0 && (h + first.barWidth) > 0)
				return true;
			else if(h > 0 && (h - second.barWidth) < 0)
				return true;
			else
				return false;
		else
			return false;
	}
	
	
	/**  
	 * <p><b>drawDialog</b>
	 * <OL>
	 *   	<LI> Draw a message box (called 'dialog') on screen
	 * </OL><p>  
	 * @param g Current Graphics object to be draw on
	 * @param message String to be drawn
	 * @param startLtr Integer vertical scroll offset of the text in pixels
	 * @param isCentered 1 draws a small box in the center of the screen
	 * @return false for centered dialogs, otherwise whether the text ends above the scroll offset
	 */
	public static boolean drawDialog(Graphics g, String message, int startLtr,
			int isCentered) {
		String subStr;
		int MAX_HEIGHT, MAX_WIDTH, width;
		int NextCharPos = 0;
		int linePosY = 0;
		int x = 0;
		int y = 0; // variable on the center of screen
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		Font f = g.getFont();

		// removing some pixels at right and left for border
		MAX_WIDTH = (GameCanvas.screenWidth - 10);
		MAX_HEIGHT = (GameCanvas.screenHeight - 10);

		if (isCentered == 1) {
			int height;

			height = f.getHeight();
			width = f.stringWidth(message);

			// Only the first newline is measured, so the box is sized for at most two lines. A
			// newline at index 0 is not counted.
			if (message.indexOf("\n") > 0) {
				height += f.getHeight();

				// message is still one string, but we must calculate a new
				// message width
				width = f.stringWidth(message.substring(0, message
						.indexOf("\n")));

				if (f.stringWidth(message.substring(message.indexOf("\n") + 1)) > width) {
					width = f.stringWidth(message.substring(message
							.indexOf("\n") + 1));

					width += 1;
				}
			}
			// give the right measures
			width += 2;

			// put the message on the middle of the dialog box
				x = ((MAX_WIDTH - f.stringWidth(message) - 4) / 2) + 5;
				y = ((MAX_HEIGHT - height - 10) / 2) + 5;

			g.setClip(x, y, width + 5, height + 10);
			g.setColor(35, 59, 79); // internal color
			g.fillRoundRect(x, y, width + 5, height + 10, 10, 10);
			g.setColor(176, 206, 230); // border color
			g.drawRoundRect(x + 1, y + 1, width + 2, height + 7, 10, 10);
			g.drawString(message, x + 3, y + 5, Graphics.TOP | Graphics.LEFT);

			return false;
		} // end of if IS_CENTERED

		// else general dialog measures

			x = 5;
			y = 5;

		g.setClip(x, y, MAX_WIDTH, MAX_HEIGHT);
		g.setColor(35, 59, 79); // internal color
		g.fillRoundRect(x, y, MAX_WIDTH, MAX_HEIGHT, 10, 10);
		g.setColor(176, 206, 230);// border color
		g.drawRoundRect(x + 1, y + 1, MAX_WIDTH - 3, MAX_HEIGHT - 3, 10, 10);
		linePosY = 0;
		// The clip is inset 2 pixels so the text does not cover the border.
		g.setClip(x + 2, y + 2, MAX_WIDTH - 5, MAX_HEIGHT - 5);

		while (message.indexOf("\n") >= 0) {
			NextCharPos = message.indexOf("\n");

			// cuts the text in pieces
			subStr = message.substring(0, NextCharPos);

			message = message.substring(NextCharPos + 1);

			linePosY = drawWrappedText(g, subStr, linePosY, MAX_WIDTH - 6,
					startLtr);
		}

		subStr = message;

		linePosY = drawWrappedText(g, subStr, linePosY, MAX_WIDTH - 6,
				startLtr);

		// True once all wrapped lines end above the scroll offset, meaning the text has been
		// scrolled past its end.
		return (linePosY < startLtr);
	}

	public static void saveSettings() {
		byte bArray[] = new byte[5];

		bArray[0] = (byte) (GameUtils.fxMuted ? 1 : 0);

		bArray[1] = (byte) (GameUtils.vibrationOn ? 1 : 0);

		bArray[2] = (byte) (GameUtils.soundOn ? 1 : 0);

		bArray[3] = (byte) (GameUtils.tiledBackground ? 1 : 0);

		bArray[4] = (byte) (GameUtils.shadowsOn ? 1 : 0);

		GameUtils.writeRecord(1, bArray);
		bArray = null;
	}

	/**
	 * Converts a byte to an unsigned int.
	 * 
	 * @param b The byte
	 * @return integer value of b
	 */
	public static int toUnsigned(byte b) {
		int i = b;

		// For example, -1 becomes 255 and -128 becomes 128.
		if (i < 0)
			i = 256 + i;

		return i;
	} 
	
	/**
	 * Reads an RMS record, that is a bytearray, indexed by recordID, with the first ID = 1
	 *
	 * @param recordID The id of the record to read
	 * @return The byte array represented by the given id
	 */
	public static byte[] readRecord(int recordID) {
		RecordStore iRecord = null;

		byte[] myRecord = null;
		int iBytesRead = 0;

		try {
			iRecord = RecordStore.openRecordStore(GameUtils.recordStoreName, true);

			if (iRecord != null) {
				// Returns null when the record ID is beyond the record count or the store cannot
				// be opened.
				if (iRecord.getNumRecords() >= recordID) {
					myRecord = iRecord.getRecord(recordID);
				}
			}
		} catch (Exception erro) {
			erro.printStackTrace();
		} finally {
			if (iRecord != null) {
				try {
					iRecord.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
		iRecord = null;

		return myRecord;
	}

	/**
	 * Reads a resource file and return an array of bytes with the contents of this resource file.
	 * 
	 * @param sResource the name of the resource file
	 * @param classRef  a reference of a class
	 * @return          an array of bytes with the contents of this resource file
	 */
	public static byte [] readResource(String sResource, Object classRef) {
		byte [] sBytes;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		try {
			// The resource is looked up relative to the class of classRef. On any failure the
			// bytes read so far are returned, which may be an empty array but never null.
			Class coClass = classRef.getClass();
			InputStream srcFile = coClass.getResourceAsStream(sResource);
			int c = -1;
			
			while((c = srcFile.read()) != -1)
				out.write(c);
			
			srcFile.close();
			srcFile = null;
		} 
		catch (Exception E0) {
		}
		
		sBytes = out.toByteArray();
		
		try {
			out.close();
			out = null;
		} catch (Exception e) {
		}
		out = null;
		System.gc();		
			
		return sBytes;
	}

	/**  
	 * <p><b>writeRecord</b>
	 * <OL>
	 *   	<LI> Write an array in the Record store with recordID,
	 *   	     adding a new record if recordID is -1 or does not exist yet
	 * </OL><p>  
	 * @param recordID Integer id of the record to be written
	 * @param myRecord The byte array to be written
	 * @return void
	 */
	public static void writeRecord(int recordID, byte[] myRecord) {
		RecordStore iRecord = null;

		try {
			iRecord = RecordStore.openRecordStore(GameUtils.recordStoreName, true);

			if (iRecord != null) {
				// addRecord gives the new record the next free ID, which may differ from recordID.
				if (recordID == -1 || iRecord.getNumRecords() < recordID) {
					iRecord.addRecord(myRecord, 0, myRecord.length);
				} else {
					iRecord.setRecord(recordID, myRecord, 0, myRecord.length);
				}
			}
		} catch (Exception erro) {
		} finally {
			if (iRecord != null) {
				try {
					iRecord.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
		iRecord = null;
	}

	public static void refreshAudio() {
		if(GameUtils.fxMuted){
		}
	}
}
