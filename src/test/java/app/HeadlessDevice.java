package app;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.game.Game;
import app.progress.GameUtils;
import cn.valnevel.app.GameMIDlet;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Sets up MicroEmulator in the test's own JVM, as its Headless mode does: a 240x320 device (Font,
 * Image, Graphics work) and record stores kept in memory (RMS). Call {@link #start()} first in a
 * test; later calls do nothing. The record stores last as long as the JVM, so a test that needs
 * none deletes them itself. {@link #startGame()} also starts the game's MIDlet through the
 * emulator, once per JVM; tests then drive the one running game with its keys.
 */
public final class HeadlessDevice implements EmulatorContext {

	private static Common emulator;
	/** Screens the game showed from its start until a key took it from the cover to the menu. */
	public static String boot;

	private final DisplayComponent display = new NoUiDisplayComponent();
	private final InputMethod input = new J2SEInputMethod();
	private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
	private final FontManager fonts = new J2SEFontManager();

	public static synchronized void start() {
		if (emulator != null) {
			return;
		}
		emulator = new Common(new HeadlessDevice());
		emulator.initParams(
				new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320",
						"--appclassloader", "system", "cn.valnevel.app.GameMIDlet")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
	}

	/**
	 * Starts the game with no save, as the emulator starts it on a phone, and records its screens
	 * until the cover; then presses fire until the menu (screen 7) shows.
	 */
	public static synchronized void startGame() {
		start();
		if (boot != null) {
			return;
		}
		GameUtils.deleteStore("RMS");
		emulator.initMIDlet(true);
		StringBuffer seen = new StringBuffer();
		int last = 99;
		long end = System.currentTimeMillis() + 60000;
		while (last != 7 && System.currentTimeMillis() < end) {
			int s = Game.getScreenId();
			if (s != last) {
				seen.append(' ').append(s);
				last = s;
			}
			if (s == 3) {
				tap(-5);
			}
			sleep(1);
		}
		boot = seen.toString().trim();
	}

	/**
	 * Goes back to the title menu (screen 7) with the game's own keys: from play through the pause
	 * menu and its exit page, from a prompt, the shop, a dialog or the world map.
	 */
	public static void toTitle() {
		for (int i = 0; i < 30 && Game.getScreenId() != 7; i++) {
			switch (Game.getScreenId()) {
			case 2:
				serially(() -> Game.instance.hideNotify()); // as the phone pauses it: the menu, row 0
				break;
			case 4:
				tap(-1);
				tap(-1);
				tap(-6); // row 3: the exit page
				break;
			case 23:
				tap(-6);
				break;
			case 9:
				waitFor(30, () -> Game.getScreenId() != 9);
				break;
			case 14:
				tap(-5);
				break;
			default:
				tap(-7); // the right soft key backs out of the shop, a dialog and the world map
			}
		}
	}

	/**
	 * From the title menu enters stage 1 as a new game does: the first row, the stage's dialog
	 * skipped, its loading; returns once play (screen 2) runs.
	 */
	public static void playFirstStage() {
		toTitle();
		Game.commandState = 1;
		long end = System.currentTimeMillis() + 30000;
		while (Game.getScreenId() == 7 && System.currentTimeMillis() < end) {
			tap(-6); // taken once the title has settled
		}
		waitFor(30, () -> Game.getScreenId() == 10);
		tap(-7);
		if (!waitFor(30, () -> Game.getScreenId() == 2)) {
			throw new AssertionError("stage 1 did not start, screen " + Game.getScreenId());
		}
	}

	/**
	 * Presses and releases a key, held over about two frames of the game loop. Keys go through the
	 * emulator's event thread, as a phone's keys do, so they never run while a frame is painted;
	 * returns once the game has taken both.
	 */
	public static void tap(int key) {
		MIDletBridge.getMIDletAccess(GameMIDlet.instance).getDisplayAccess().keyPressed(key);
		sleep(110);
		MIDletBridge.getMIDletAccess(GameMIDlet.instance).getDisplayAccess().keyReleased(key);
		serially(() -> {});
	}

	/** Paints the screen shown into an image, between two frames; throws what paint throws. */
	public static Image frame() {
		Image frame = Image.createImage(240, 320);
		serially(() -> Game.instance.paint(frame.getGraphics()));
		return frame;
	}

	/**
	 * Runs the call on the emulator's event thread, between two frames, waits for it and throws
	 * what it threw there.
	 */
	public static void serially(Runnable call) {
		CountDownLatch done = new CountDownLatch(1);
		Throwable[] thrown = new Throwable[1];
		Display.getDisplay(GameMIDlet.instance).callSerially(() -> {
			try {
				call.run();
			} catch (RuntimeException | Error e) {
				thrown[0] = e;
			} finally {
				done.countDown();
			}
		});
		try {
			done.await(2, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		if (thrown[0] instanceof Error) {
			throw (Error) thrown[0];
		}
		if (thrown[0] != null) {
			throw (RuntimeException) thrown[0];
		}
	}

	/** Waits up to the given seconds for the condition; false if it never came. */
	public static boolean waitFor(double seconds, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			sleep(5);
		}
		return true;
	}

	/** A private field of Game, for the tests that must read or set one. */
	public static Field field(String name) {
		try {
			Field f = Game.class.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new AssertionError(e);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	public DisplayComponent getDisplayComponent() {
		return display;
	}

	public InputMethod getDeviceInputMethod() {
		return input;
	}

	public DeviceDisplay getDeviceDisplay() {
		return deviceDisplay;
	}

	public FontManager getDeviceFontManager() {
		return fonts;
	}

	public InputStream getResourceAsStream(String name) {
		return HeadlessDevice.class.getResourceAsStream(name);
	}

	public boolean platformRequest(String url) {
		return false;
	}
}
