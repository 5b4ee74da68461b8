package input;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the phone operator's platform code (logo, splash and exit screens), which is not
 * available. It draws plain screens and answers from the raw key code: the left soft key (-6),
 * fire (-5) and digit 5 (53) confirm; any other key backs out.
 */
public final class InputUtil {

	/** Frames each of the logo and splash screens stays up (about one second at 50 ms a frame). */
	private static final int FRAMES = 20;

	private static int logoFrames;
	private static int splashFrames;

	private InputUtil() {}

	/** Draws the logo; true once it has been shown long enough. */
	public static boolean drawLogo(Graphics g) {
		drawPage(g, "\u6e38\u620f\u5e73\u53f0", null, null);
		if (++logoFrames < FRAMES) {
			return false;
		}
		logoFrames = 0;
		return true;
	}

	/** Draws the splash; true once it has been shown long enough. */
	public static boolean drawSplash(Graphics g) {
		drawPage(g, "\u8f7d\u5165\u4e2d\u2026", null, null);
		if (++splashFrames < FRAMES) {
			return false;
		}
		splashFrames = 0;
		return true;
	}

	/** Any key pressed skips the logo. */
	public static boolean isHeld(int key) {
		return key != 0;
	}

	/** Screens 21 and 23: asks whether to leave. */
	public static void drawEndScreen(Graphics g) {
		drawPage(g, "\u9000\u51fa\u6e38\u620f\uff1f", "\u662f", "\u5426");
	}

	/** Screen 22: the last confirmation before quitting. */
	public static void drawClearScreen(Graphics g) {
		drawPage(g, "\u786e\u5b9a\u9000\u51fa\uff1f", "\u662f", "\u5426");
	}

	/** 2 when the key confirms (go on to the last page), 0 when it backs out. */
	public static int getState(int key) {
		return confirms(key) ? 2 : 0;
	}

	/** Non-zero when the key confirms quitting. */
	public static int handle(MIDlet midlet, int key) {
		return confirms(key) ? 1 : 0;
	}

	private static boolean confirms(int key) {
		return key == -6 || key == -5 || key == 53;
	}

	private static void drawPage(Graphics g, String title, String left, String right) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xFFFFFF);
		g.drawString(title, 120, 150, Graphics.HCENTER | Graphics.TOP);
		if (left != null) {
			g.drawString(left, 2, 318, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString(right, 238, 318, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}
}
