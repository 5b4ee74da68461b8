package app;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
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
 * Sets up MicroEmulator in the test's own JVM, as its Headless mode does, but without starting a
 * MIDlet: a 240x320 device (Font, Image, Graphics work) and record stores kept in memory (RMS).
 * Call {@link #start()} first in a test; later calls do nothing. The record stores last as long
 * as the JVM, so a test that needs none deletes them itself.
 */
public final class HeadlessDevice implements EmulatorContext {

	private static boolean started;

	private final DisplayComponent display = new NoUiDisplayComponent();
	private final InputMethod input = new J2SEInputMethod();
	private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
	private final FontManager fonts = new J2SEFontManager();

	public static synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		new Common(new HeadlessDevice()).initParams(
				new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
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
