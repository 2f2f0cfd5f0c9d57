package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;

/**
 * The main menu as the MIDlet shows it at 240x320, driven by keys and taps through the emulator.
 * What the menu does first, then branches that have gone wrong before.
 */
public class MainMenuTest {

	private static final int FIRE = -5;
	private static final int UP = -1;
	private static final int DOWN = -2;
	private static final int RIGHT_SOFT = -7;
	private static final int BACKGROUND = 0xFF1E3C6E;

	private EmulatorHarness emu;
	private MainMenuCanvas menu;

	private void start(String isAdOn) {
		this.emu = EmulatorHarness.start(isAdOn);
		// The menu object is kept from this start. Each start replaces the MIDlet, so it must be
		// read again after every start.
		this.menu = this.emu.midlet().mainMenu;
	}

	/** Value of one of MainMenuCanvas's private screen states, e.g. "helpState". */
	private int state(String name) throws Exception {
		Field field = MainMenuCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.getInt(this.menu);
	}

	private boolean onMenu() {
		return this.menu.screenState == this.menu.menuState;
	}

	/** From Play, moves down to menu item n (1 Play .. 5 Exit) and presses fire. */
	private void choose(int item) {
		for (int i = 1; i < item; i++) {
			this.emu.key(DOWN);
		}
		this.emu.key(FIRE);
	}

	/**
	 * Centre rows of the runs of screen rows, between the ad strips, that hold bright text pixels
	 * in the middle of the screen: one per label on the menu.
	 */
	private List<Integer> textRows() {
		int[] pixels = this.emu.screen();
		List<Integer> rows = new ArrayList<Integer>();
		int runStart = -1;
		for (int y = MainMenuCanvas.sideMargin; y <= 320 - MainMenuCanvas.sideMargin; y++) {
			boolean text = false;
			// The inner loop is skipped on the last row of the outer loop, so that row counts as
			// no text and closes any run still open at the bottom edge.
			for (int x = 60; x < 180 && y < 320 - MainMenuCanvas.sideMargin; x++) {
				int p = pixels[y * 240 + x];
				// Red and green above 200 picks out both white and yellow text. Only columns 60 to
				// 179 are read, away from the edges.
				text |= ((p >> 16) & 0xFF) > 200 && ((p >> 8) & 0xFF) > 200;
			}
			if (text && runStart < 0) {
				runStart = y;
			} else if (!text && runStart >= 0) {
				// The centre is the midpoint of the run's first row and the first row without
				// text.
				rows.add((runStart + y) / 2);
				runStart = -1;
			}
		}
		return rows;
	}

	private static boolean yellow(int p) {
		return ((p >> 16) & 0xFF) > 200 && ((p >> 8) & 0xFF) > 200 && (p & 0xFF) < 100;
	}

	private void awaitAd() throws InterruptedException {
		// This waits at most 100 × 20 ms = 2 s for the loader to replace the placeholder. It
		// returns without failing, and the caller's assertion reports a timeout.
		for (int i = 0; i < 100 && MainMenuCanvas.adImage == ImageUtil.placeholderImage; i++) {
			Thread.sleep(20);
		}
	}

	/** The first screen is the menu: background, five labels, a moving selector, banners. */
	@Test
	public void startShowsMenuWithLabelsAnimatedSelectorAndBanners() throws Exception {
		start("true");
		assertSame(this.menu, this.emu.current());
		int[] pixels = this.emu.screen();
		// Pixels run row by row, so (x, y) sits at y * 240 + x. Column 2 is off the labels.
		assertEquals(BACKGROUND, pixels[160 * 240 + 2]);
		assertTrue("top banner", pixels[30 * 240 + 120] != BACKGROUND);
		assertTrue("bottom banner", pixels[290 * 240 + 120] != BACKGROUND);
		List<Integer> rows = textRows();
		assertEquals(5, rows.size());
		boolean selector = false;
		int playRow = rows.get(0);
		for (int y = playRow - 10; y < playRow + 10; y++) {
			for (int x = 145; x < 200; x++) {
				selector |= yellow(pixels[y * 240 + x]);
			}
		}
		assertTrue("selector beside Play", selector);
		Set<Integer> frames = new HashSet<Integer>();
		// 50 samples 10 ms apart, about half a second. More than one distinct frame shows the
		// selector moves without any input.
		for (int i = 0; i < 50; i++) {
			frames.add(MainMenuCanvas.selectorFrame);
			Thread.sleep(10);
		}
		assertTrue(frames.size() > 1);
	}

	/** Up and down wrap through the ad slots; fire and a tap on a label act. */
	@Test
	public void keysWrapThroughAdSlotsAndTapActsOnLabel() throws Exception {
		start("true");
		this.emu.key(UP);
		this.emu.key(FIRE);
		this.emu.key(UP);
		this.emu.key(FIRE);
		// UP from Play selects the top ad. The second UP wraps round to the bottom ad.
		assertEquals("top ad, then bottom ad after the wrap", 2, this.emu.requests.size());
		this.emu.key(DOWN);
		this.emu.key(DOWN);
		this.emu.key(DOWN);
		// The third DOWN from the bottom ad lands on the item that opens adsState.
		this.emu.key(FIRE);
		assertEquals(state("adsState"), this.menu.screenState);
		this.emu.key(FIRE);
		// The fifth label from the top, which is Exit.
		this.emu.tap(120, textRows().get(4));
		assertSame("Exit", this.emu.midlet().wrapper, this.emu.current());
		assertFalse(this.emu.destroyed);
	}

	/** "Disclaimer" opens AdsScreen; fire, the right soft key or a tap return. */
	@Test
	public void disclaimerItemOpensAdsScreenAndReturns() throws Exception {
		start("true");
		choose(2);
		assertEquals(state("adsState"), this.menu.screenState);
		assertEquals("its seven lines of text", 7, textRows().size());
		this.emu.key(RIGHT_SOFT);
		assertTrue(onMenu());
		this.emu.key(FIRE);
		this.emu.tap(120, 160);
		assertTrue(onMenu());
		assertEquals(5, textRows().size());
	}

	/** "Help", by key or tap, opens HelpScreen; the right soft key or a tap return. */
	@Test
	public void helpItemOpensHelpScreenAndReturns() throws Exception {
		start("true");
		choose(3);
		assertEquals(state("helpState"), this.menu.screenState);
		this.emu.key(DOWN);
		assertEquals(state("helpState"), this.menu.screenState);
		this.emu.key(RIGHT_SOFT);
		assertTrue(onMenu());
		// A tap on the label opens it, and only the next tap brings the menu back.
		this.emu.tap(120, textRows().get(2));
		assertEquals(state("helpState"), this.menu.screenState);
		this.emu.tap(120, 160);
		assertTrue(onMenu());
	}

	/** "About" opens DisclaimerScreen; its keys reach both ads and the button returns. */
	@Test
	public void aboutItemOpensDisclaimerScreenWithButtonRow() throws Exception {
		start("true");
		choose(4);
		assertEquals(state("disclaimerState"), this.menu.screenState);
		this.emu.key(UP);
		this.emu.key(FIRE);
		this.emu.key(DOWN);
		this.emu.key(DOWN);
		this.emu.key(FIRE);
		assertEquals(2, this.emu.requests.size());
		assertEquals(state("disclaimerState"), this.menu.screenState);
		this.emu.key(DOWN);
		this.emu.key(DOWN);
		this.emu.key(FIRE);
		assertTrue("wrapped to the button", onMenu());
		this.emu.key(FIRE);
		// 10 px above the bottom strip, where the button row sits.
		int buttonY = 320 - MainMenuCanvas.sideMargin - 10;
		this.emu.tap(120, buttonY);
		assertTrue(onMenu());
	}

	/** Exit with ads on shows the wrapper, whose key ends the MIDlet. */
	@Test
	public void exitWithAdsShowsWrapperThenEnds() {
		start("true");
		choose(5);
		assertSame(this.emu.midlet().wrapper, this.emu.current());
		assertFalse(this.emu.destroyed);
		this.emu.key(FIRE);
		assertTrue(this.emu.destroyed);
	}

	/** The loader's banner reaches the menu and a tap on its strip opens its link. */
	@Test
	public void receivedAdIsShownAndTapOpensItsLink() throws Exception {
		start("true");
		awaitAd();
		assertNotSame(ImageUtil.placeholderImage, MainMenuCanvas.adImage);
		// 5 px above sideMargin, inside the top banner's strip.
		this.emu.tap(120, MainMenuCanvas.sideMargin - 5);
		assertEquals(1, this.emu.requests.size());
		assertEquals(MainMenuCanvas.adUrl, this.emu.requests.get(0));
		assertTrue(MainMenuCanvas.adUrl.startsWith("http://" + AdConfig.adHost));
		// An answer without an image falls back to the placeholder banner and its link.
		Vector<Object> noImage = new Vector<Object>();
		noImage.addElement(null);
		noImage.addElement("http://" + AdConfig.adHost + "/none");
		// The answer is a Vector of image then link. A null image must fall back to the
		// placeholder.
		this.menu.adsReceived(noImage);
		assertSame(ImageUtil.placeholderImage, MainMenuCanvas.adImage);
		this.emu.tap(120, MainMenuCanvas.sideMargin - 5);
		assertEquals("http://" + AdConfig.adHost, this.emu.requests.get(1));
	}

	/** Ads off: no banners, up from Play wraps straight to Exit, which ends at once. */
	@Test
	public void adsOffSkipsAdSlotsAndExitEndsAtOnce() {
		start("false");
		assertEquals(BACKGROUND, this.emu.screen()[30 * 240 + 120]);
		this.emu.key(UP);
		this.emu.key(FIRE);
		assertTrue(this.emu.destroyed);
		// With ads off, Exit ends the MIDlet without showing the wrapper, so the menu stays
		// current.
		assertSame(this.menu, this.emu.current());
		assertTrue(this.emu.requests.isEmpty());
	}

	/** Ads off: About keeps its selection on the button, and a tap on a top strip returns. */
	@Test
	public void adsOffAboutScreenNeverSelectsAnAd() throws Exception {
		start("false");
		choose(4);
		this.emu.key(UP);
		this.emu.key(FIRE);
		assertTrue(onMenu());
		this.emu.key(FIRE);
		// y 10 is inside the top strip.
		this.emu.tap(120, 10);
		assertTrue(onMenu());
		this.emu.key(FIRE);
		this.emu.key(FIRE);
		assertTrue("the button is selected again", onMenu());
		assertTrue(this.emu.requests.isEmpty());
	}
}
