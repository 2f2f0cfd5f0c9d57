package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;

/**
 * The game as the MIDlet runs it at 240x320: Play from the main menu, keys and taps through the
 * emulator, and one frame of the game each time the canvas is painted.
 */
public class GameTest {

	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

	private EmulatorHarness emu;
	private GameCanvas game;

	/** From a fresh start: Play, then the mode, then fire past the welcome step. */
	private void play(int modeKey) {
		this.emu = EmulatorHarness.start("true");
		this.emu.key(FIRE);
		this.game = (GameCanvas) this.emu.current();
		this.emu.key(modeKey);
		// Fire steps through the welcome steps in touch mode, and skips them with keys alone.
		for (int i = 0; i < 3 && GameCanvas.gameState != GameCanvas.STATE_RUNNING; i++) {
			this.emu.key(FIRE);
		}
	}

	/** Frames as the canvas's game loop makes them: the world's rules, then a paint. */
	private void frames(int n) {
		for (int i = 0; i < n; i++) {
			// The test makes each frame itself, in the same order as the canvas's loop: rules
			// first, then a paint.
			this.game.world.update();
			this.emu.screen();
		}
	}

	/** Makes frames until the game state is the given one, at most max frames. */
	private void framesUntil(int state, int max) {
		for (int i = 0; i < max && GameCanvas.gameState != state; i++) {
			frames(1);
		}
		assertEquals(state, GameCanvas.gameState);
	}

	/** Ends the canvas's game loop, which would otherwise go on applying its world's rules. */
	@After
	public void stopGame() {
		if (this.game != null) {
			this.game.setWorld(null);
		}
	}

	private Body car() {
		// The car is always the first body of the world.
		return this.game.world.getBodies()[0];
	}

	@Test
	public void playShowsModeChoiceAndArrowsPickTheMode() {
		this.emu = EmulatorHarness.start("true");
		this.emu.key(FIRE);
		this.game = (GameCanvas) this.emu.current();
		assertEquals(4, GameCanvas.screen);
		assertEquals(0, GameCanvas.gameState);
		this.emu.key(LEFT);
		assertEquals(1, GameCanvas.screen);
		assertEquals(1, GameCanvas.theme);

		this.emu.key(BACK);
		this.emu.key(FIRE);
		assertEquals(4, GameCanvas.screen);
		this.emu.key(RIGHT);
		assertEquals(1, GameCanvas.screen);
		assertEquals(2, GameCanvas.theme);
	}

	@Test
	public void accelerateBrakeAndBoostMoveTheCarOverTheHillsAndBurnFuel() {
		play(LEFT);
		assertEquals(GameCanvas.STATE_RUNNING, GameCanvas.gameState);
		int startX = car().position.x;
		this.emu.press(RIGHT);
		frames(80);
		this.emu.release(RIGHT);
		// Up the first hill (its top is 40 px above the start), still on the ground.
		assertTrue(car().position.x - startX > (150 << 12));
		assertTrue(car().position.y < (190 << 12));
		assertTrue(GameCanvas.fuelBarWidth < 160);

		int speed = car().velocity.x;
		this.emu.press(LEFT);
		frames(5);
		this.emu.release(LEFT);
		assertTrue(car().velocity.x < speed);

		// The boost button, shown in touch mode above the bottom ad strip.
		speed = car().velocity.x;
		this.emu.tap(170, 250);
		frames(5);
		assertTrue(car().velocity.x > speed);
	}

	@Test
	public void aTouchedTankLeavesTheWorldAndFillsTheFuelBar() {
		play(LEFT);
		// This is 60 of the 160 px bar, 160 being full as checked after Play Again.
		GameCanvas.fuelBarWidth = 60;
		this.emu.press(RIGHT);
		framesUntil(GameCanvas.STATE_FUEL_FULL, 600);
		// Full again; the frame that took the tank may already have burnt a pixel.
		assertTrue(GameCanvas.fuelBarWidth >= 159);
		// The taken tank is gone, leaving 3 bodies. After the second tank it is 2.
		assertEquals(3, this.game.world.getBodyCount());
		// With no fire pressed the rules go on: the car drives on and takes the next tank too.
		for (int i = 0; i < 900 && this.game.world.getBodyCount() == 3; i++) {
			frames(1);
		}
		this.emu.release(RIGHT);
		assertEquals(2, this.game.world.getBodyCount());
		assertEquals(GameCanvas.STATE_FUEL_FULL, GameCanvas.gameState);
		assertTrue(car().position.x > (1000 << 12));
		// Fire resumes.
		this.emu.key(FIRE);
		assertEquals(GameCanvas.STATE_RUNNING, GameCanvas.gameState);
	}

	@Test
	public void theCarUpsideDownHasRolledOut() {
		play(RIGHT);
		Body car = car();
		// Lifted and set turning half a turn during its fall, it lands on its roof.
		car.position.y -= 80 << 12;
		car.place();
		car.spin = Body.PI / 24;
		framesUntil(GameCanvas.STATE_ROLLED_OUT, 300);
		assertTrue(Math.abs(car.angle) > Body.PI / 2);
	}

	@Test
	public void pastTheFinishPostTheGameIsWonAndFreezes() {
		play(LEFT);
		Body car = car();
		// 1560 px along the track, with the finish post ahead of the car.
		car.position.x = 1560 << 12;
		car.place();
		this.emu.press(RIGHT);
		framesUntil(GameCanvas.STATE_WON, 300);
		int x = car.position.x;
		frames(10);
		// Ten more frames that leave the position unchanged show the world no longer moves the
		// car.
		assertEquals(x, car.position.x);
	}

	@Test
	public void fuelOutEndsOnGameOverWithTheRatePromptThenOnTheInGameMenu() throws Exception {
		play(LEFT);
		GameCanvas.fuelBarWidth = 0;
		frames(1);
		assertEquals(7, GameCanvas.gameState);
		// GAME OVER lasts until the next paint, so the game loop's paints wait meanwhile.
		synchronized (EmulatorHarness.PAINT) {
			framesUntil(GameCanvas.STATE_GAME_OVER, 25);
		}
		frames(15);
		assertEquals(3, GameCanvas.screen);
		// The alert is set from a paint, and sync lets that setCurrent take effect before the
		// check.
		this.emu.sync();
		assertTrue(this.emu.current() instanceof Alert);
		this.emu.command("Later");
		assertSame(this.game, this.emu.current());
		assertNull(GameCanvas.menuScreen.nextScreen);

		// Re-armed by the back icon's strip; rating sends later fuel-outs to the in-game menu.
		this.emu.tap(100, 20);
		frames(1);
		this.emu.sync();
		this.emu.command("Rate");
		assertEquals("http://localhost:8080/rate",
				this.emu.requests.get(this.emu.requests.size() - 1));
		assertSame(this.game, this.emu.current());
		frames(40);
		assertEquals(2, GameCanvas.screen);
	}

	@Test
	public void inGameMenuKeysAndTapsPlayAgainOrGoToTheMainMenu() throws Exception {
		play(LEFT);
		GameCanvas.menuScreen.nextScreen = this.emu.midlet().mainMenu;
		GameCanvas.fuelBarWidth = 0;
		frames(40);
		assertEquals(2, GameCanvas.screen);
		this.emu.key(DOWN);
		this.emu.key(DOWN);
		this.emu.key(UP);
		this.emu.key(FIRE);
		assertSame(this.emu.midlet().mainMenu, this.emu.current());

		// The first canvas's loop is ended before a second start builds a new game.
		stopGame();
		play(LEFT);
		GameCanvas.menuScreen.nextScreen = this.emu.midlet().mainMenu;
		GameCanvas.fuelBarWidth = 0;
		frames(40);
		// "Play Again" is the upper item, a line above the centre.
		this.emu.tap(120, 160 - 3 * this.emu.midlet().customFont.lineHeight / 2);
		assertEquals(4, GameCanvas.screen);
		assertSame(this.game, this.emu.current());
		assertEquals(160, GameCanvas.fuelBarWidth);
	}

	@Test
	public void anAdSlotOrHidingTheCanvasPausesAndFireResumes() throws Exception {
		Field adFlags = GameCanvas.class.getDeclaredField("adFlags");
		adFlags.setAccessible(true);
		// This is set before play, so the game starts with both ad slots. UP then selects an ad
		// slot and pauses the game.
		adFlags.set(null, new boolean[] { true, true });
		play(LEFT);
		this.emu.key(UP);
		assertEquals(6, GameCanvas.gameState);
		int x = car().position.x;
		this.emu.press(RIGHT);
		frames(20);
		this.emu.release(RIGHT);
		assertEquals(x, car().position.x);
		this.emu.key(FIRE);
		assertTrue(this.emu.requests.get(this.emu.requests.size() - 1).startsWith("http://127.0.0.1:8080"));
		this.emu.key(DOWN);
		assertEquals(GameCanvas.STATE_RUNNING, GameCanvas.gameState);

		this.emu.midlet().StartMenuScreen();
		this.emu.sync();
		Display.getDisplay(this.emu.midlet()).setCurrent(this.game);
		this.emu.sync();
		assertEquals(6, GameCanvas.gameState);
		this.emu.key(FIRE);
		assertEquals(GameCanvas.STATE_RUNNING, GameCanvas.gameState);
	}

	@Test
	public void backKeyAndBackIconReturnToTheMainMenuAndPlayAgainKeepsOneGameLoop()
			throws Exception {
		play(LEFT);
		this.emu.key(BACK);
		assertSame(this.emu.midlet().mainMenu, this.emu.current());
		this.emu.key(FIRE);
		assertSame(this.game, this.emu.current());
		// The pause gives a second loop thread, if Play started one, time to be running before the
		// stacks are read.
		Thread.sleep(200);
		int loops = 0;
		// Each thread with GameCanvas.run on its stack counts once, however deep that frame sits.
		for (StackTraceElement[] trace : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : trace) {
				if (frame.getClassName().equals(GameCanvas.class.getName())
						&& frame.getMethodName().equals("run")) {
					loops++;
					break;
				}
			}
		}
		assertEquals(1, loops);
		// x 239 is the last pixel column, inside the top strip.
		this.emu.tap(239, 20);
		assertSame(this.emu.midlet().mainMenu, this.emu.current());
	}
}
