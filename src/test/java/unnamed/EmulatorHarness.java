package unnamed;

import Midlet.ApplicationMidlet;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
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
 * Runs the real Midlet.ApplicationMidlet in MicroEmulator without a window, set up the way its
 * Headless launcher does, on a 240x320 device, and drives it as a user would.
 *
 * <pre>
 * EmulatorHarness emu = EmulatorHarness.start("true"); // isAdOn for this run; startApp has run
 * emu.key(-2);                  // press and release a key on the current Displayable
 * emu.tap(120, 160);            // press and release the pointer there
 * emu.press(-4); emu.release(-4); // hold a key down, let it go
 * emu.command("Later");         // choose a command of the current screen
 * emu.current();                // Display.getCurrent()
 * emu.screen();                 // the current Displayable painted, as 240x320 ARGB pixels
 * emu.midlet().mainMenu;        // the MIDlet's own members
 * emu.requests;                 // URLs passed to platformRequest, in order
 * emu.destroyed;                // true once the MIDlet called notifyDestroyed
 * </pre>
 *
 * Each start destroys the previous MIDlet and starts a new instance. Events are queued to the
 * emulator's event thread; key, tap and sync return once it has handled them.
 */
public final class EmulatorHarness {

	/**
	 * These must agree with the --resizableDevice size given below.
	 */
	public static final int WIDTH = 240;
	public static final int HEIGHT = 320;

	/**
	 * URLs passed to platformRequest, oldest first.
	 */
	public final List<String> requests = new ArrayList<String>();
	/**
	 * This is volatile because it is written on the emulator's thread and read on the test thread.
	 */
	public volatile boolean destroyed;

	private ApplicationMidlet midlet;
	private Display display;
	private DisplayAccess displayAccess;
	private static EmulatorHarness current;
	private static Common emulator;
	private static String adOn;
	/**
	 * Held by each paint, so that a game loop's repaint, which this display paints on the loop's
	 * own thread, and screen() paint one after the other, as a phone's single paint thread does.
	 * A test holds it too while it reads what its own paint left.
	 */
	static final Object PAINT = new Object();

	private EmulatorHarness() {
	}

	/**
	 * Starts a new ApplicationMidlet with isAdOn set to the given value, both as the static and
	 * as the application property of that name (other properties come from src/main/jad/game.jad),
	 * and waits until it shows its first screen.
	 */
	public static synchronized EmulatorHarness start(String isAdOn) {
		// This is set before initMIDlet, so that a platformRequest or notifyDestroyed made during
		// startApp is recorded on this run's harness.
		current = new EmulatorHarness();
		adOn = isAdOn;
		ApplicationMidlet.isAdOn = isAdOn;
		// No banner yet, as in the fresh VM a phone starts: each start waits for its own answer.
		MainMenuCanvas.adImage = null;
		// The emulator is built once per VM and reused by every later start. Its overrides read
		// the statics current and adOn, not fields, so they follow whichever start ran last.
		if (emulator == null) {
			emulator = new Common(new Context()) {
				public String getAppProperty(String key) {
					return "isAdOn".equals(key) ? adOn : super.getAppProperty(key);
				}

				public void notifyDestroyed(MIDletContext context) {
					current.destroyed = true;
				}
			};
			// The system class loader makes the MIDlet share this test's classes. That way the
			// statics set here, isAdOn and adImage, are the ones the MIDlet reads. The device size
			// matches WIDTH and HEIGHT, which screen() also uses.
			emulator.initParams(new ArrayList<String>(Arrays.asList("--usesystemclassloader",
					"--propertiesjad", "src/main/jad/game.jad", "--resizableDevice", "" + WIDTH, "" + HEIGHT, ApplicationMidlet.class.getName())),
					new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
							true, false), J2SEDevice.class);
		}
		emulator.initMIDlet(true);
		// Kept, as the emulator forgets the MIDlet's context once it has ended.
		current.midlet = (ApplicationMidlet) MIDletBridge.getCurrentMIDlet();
		current.display = Display.getDisplay(current.midlet);
		current.displayAccess = MIDletBridge.getMIDletAccess(current.midlet).getDisplayAccess();
		current.sync();
		return current;
	}

	public ApplicationMidlet midlet() {
		return this.midlet;
	}

	public Displayable current() {
		return this.display.getCurrent();
	}

	public void key(int keyCode) {
		this.displayAccess.keyPressed(keyCode);
		this.displayAccess.keyReleased(keyCode);
		sync();
	}

	/**
	 * Presses a key and keeps it down until release.
	 */
	public void press(int keyCode) {
		this.displayAccess.keyPressed(keyCode);
		sync();
	}

	public void release(int keyCode) {
		this.displayAccess.keyReleased(keyCode);
		sync();
	}

	/**
	 * Chooses the current Displayable's command with that label, as its soft key would.
	 */
	public void command(String label) throws Exception {
		Displayable d = current();
		// getCommands is not public on Displayable, so it is reached by reflection. Labels must
		// match exactly. The first match wins, and no match throws with the label.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (Vector) commands.invoke(d)) {
			if (((Command) c).getLabel().equals(label)) {
				this.displayAccess.commandAction((Command) c, d);
				sync();
				return;
			}
		}
		throw new IllegalArgumentException(label);
	}

	public void tap(int x, int y) {
		this.displayAccess.pointerPressed(x, y);
		this.displayAccess.pointerReleased(x, y);
		sync();
	}

	/**
	 * The current Displayable painted into a fresh image, as ARGB pixels row by row.
	 */
	public int[] screen() {
		// A fresh image each call, so no pixels are left over from an earlier screen().
		Image image = Image.createImage(WIDTH, HEIGHT);
		synchronized (PAINT) {
			this.displayAccess.paint(image.getGraphics());
		}
		int[] pixels = new int[WIDTH * HEIGHT];
		image.getRGB(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
		return pixels;
	}

	/**
	 * Returns once the event thread has handled everything queued before this call, and what
	 * that queued in turn (a setCurrent from a key handler, say).
	 */
	public void sync() {
		// Two passes are needed. The first marker runs once everything queued before it is
		// handled. Anything that handling queues in turn, such as a setCurrent from a key handler,
		// lands behind that marker, so only the second pass waits for it.
		syncOnce();
		syncOnce();
	}

	private void syncOnce() {
		final CountDownLatch done = new CountDownLatch(1);
		this.display.callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		try {
			// The 10 second bound turns a blocked event thread into a failed test instead of a
			// hung build.
			if (!done.await(10, TimeUnit.SECONDS)) {
				throw new IllegalStateException("event thread stuck");
			}
		} catch (InterruptedException e) {
			// An interrupt is rethrown unchecked, so callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The Headless launcher's context, except that platformRequest is recorded, not acted on.
	 */
	private static final class Context implements EmulatorContext {
		private final DisplayComponent displayComponent = new NoUiDisplayComponent() {
			// A repaint takes the same lock as screen(), so the two never paint at once.
			public void repaintRequest(int x, int y, int width, int height) {
				synchronized (PAINT) {
					super.repaintRequest(x, y, width, height);
				}
			}
		};
		private final InputMethod inputMethod = new J2SEInputMethod();
		private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
		private final FontManager fontManager = new J2SEFontManager();

		public DisplayComponent getDisplayComponent() {
			return this.displayComponent;
		}

		public InputMethod getDeviceInputMethod() {
			return this.inputMethod;
		}

		public DeviceDisplay getDeviceDisplay() {
			return this.deviceDisplay;
		}

		public FontManager getDeviceFontManager() {
			return this.fontManager;
		}

		public InputStream getResourceAsStream(String name) {
			// Resources load through the current MIDlet's class, so they resolve against its class
			// path.
			return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
		}

		public boolean platformRequest(String url) {
			current.requests.add(url);
			// False tells the MIDlet it need not exit for the request to be served, so the run
			// goes on.
			return false;
		}
	}
}
