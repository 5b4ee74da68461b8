package app.progress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Drawing, text, random and record helpers shared by Game and the sprites.
 */
public final class GameUtils {

	/*
	====	FIELDS	====
	*/
	/**
	 * The one record store that holds every record of accessRecord, each under its name, so
	 * deleteStore("RMS") wipes them all, the save "SMS2" among them.
	 */
	private static final String STORE = "RMS";

	private static final Random random = new Random();

	/*
	====	IMAGES	====
	*/
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Draws the source rectangle (sx, sy, w, h) of img with its top-left at (x, y). Parts of the
	 * rectangle outside the image draw nothing; the caller's clip is kept.
	 */
	public static void drawClipped(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h) {
		drawRegionFrame(g, img, x, y, sx, sy, w, h, 0);
	}

	/**
	 * The same with a MIDP Sprite transform code (2 mirrors, 3 turns by 180, 5 by 90, ...): the
	 * turned rectangle is drawn with its top-left at (x, y). The whole image is drawn turned and
	 * clipped to the rectangle, so a rectangle partly outside the image is allowed.
	 */
	public static void drawRegionFrame(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h, int transform) {
		int iw = img.getWidth();
		int ih = img.getHeight();
		// Distances from the rectangle to the image's edges that lie left of and above it once
		// the image is turned: bit 2 of the code mirrors across, bit 1 flips down, bit 4 swaps
		// the axes.
		int across = (transform & 2) != 0 ? iw - sx - w : sx;
		int down = (transform & 1) != 0 ? ih - sy - h : sy;
		if (transform >= 4) {
			int t = across;
			across = down;
			down = t;
			t = w;
			w = h;
			h = t;
		}
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		g.drawRegion(img, 0, 0, iw, ih, transform, x - across, y - down, Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	}

	public static void drawClippedTransformed(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h, int transform) {
		drawRegionFrame(g, img, x, y, sx, sy, w, h, transform);
	}

	/** Draws s in the first colour, outlined by the second. */
	public static void drawOutlinedText(Graphics g, String s, int r1, int g1, int b1, int r2, int g2, int b2, int x, int y, int anchor) {
		g.setColor(r2, g2, b2);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(r1, g1, b1);
		g.drawString(s, x, y, anchor);
	}

	/*
	====	TEXT	====
	*/
	/**
	 * Breaks text into lines: '|' always breaks (so "a||b" gives an empty line between), and a
	 * line breaks before the character that would make it wider than width pixels.
	 */
	public static String[] wrapText(Font font, String text, int width) {
		Vector lines = new Vector();
		int start = 0;
		int lineWidth = 0;
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : '|';
			if (c == '|') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
				lineWidth = 0;
			} else {
				int w = font.charWidth(c);
				if (lineWidth + w > width && i > start) {
					lines.addElement(text.substring(start, i));
					start = i;
					lineWidth = 0;
				}
				lineWidth += w;
			}
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** The tokens of text between separators; empty ones (as a leading '|' gives) are dropped. */
	public static String[] split(String text, char separator) {
		Vector parts = new Vector();
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || text.charAt(i) == separator) {
				if (i > start) {
					parts.addElement(text.substring(start, i));
				}
				start = i + 1;
			}
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/*
	====	NUMBERS AND LISTS	====
	*/
	/** A random number from min to max, both included. */
	public static int randomInt(int min, int max) {
		return min + random.nextInt(max - min + 1);
	}

	/** A random int of 0 or more: callers take it % 4 as a direction index. */
	public static int nextRandom() {
		return random.nextInt() >>> 1;
	}

	public static int average(byte[] values) {
		int sum = 0;
		for (int i = 0; i < values.length; i++) {
			sum += values[i];
		}
		return sum / values.length;
	}

	/** True when the two rectangles overlap; rectangles that only touch do not. */
	public static boolean collides(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	public static int countNonNull(Object[] list) {
		int count = 0;
		for (int i = 0; i < list.length; i++) {
			if (list[i] != null) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Puts s in the first free slot of list (Game passes a Sprite[] and a Sprite). Every caller
	 * passes false for flag, and nothing shows what true would mean, so it changes nothing.
	 */
	public static void addSprite(Object[] list, Object s, boolean flag) {
		for (int i = 0; i < list.length; i++) {
			if (list[i] == null) {
				list[i] = s;
				return;
			}
		}
	}

	/*
	====	RECORDS	====
	*/
	/**
	 * Reads (read true: the bytes, or null when there is none) or writes (replacing) the record
	 * called name. Each record of STORE holds its name (writeUTF) and then its bytes.
	 */
	public static byte[] accessRecord(boolean read, byte[] data, String name) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(STORE, !read);
			int id = -1;
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			while (records.hasNextElement()) {
				int next = records.nextRecordId();
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(next)));
				if (in.readUTF().equals(name)) {
					if (read) {
						byte[] bytes = new byte[in.available()];
						in.readFully(bytes);
						return bytes;
					}
					id = next;
					break;
				}
			}
			records.destroy();
			if (!read) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				out.writeUTF(name);
				out.write(data);
				byte[] record = bytes.toByteArray();
				if (id < 0) {
					store.addRecord(record, 0, record.length);
				} else {
					store.setRecord(id, record, 0, record.length);
				}
			}
		} catch (Exception e) {
			// no store yet when reading: there is no record
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
		return null;
	}

	public static void deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
			// no such store: nothing to wipe
		}
	}
}
