package Midlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.Body;
import unnamed.EdgeChain;
import unnamed.ExitAdScreen;
import unnamed.Force;
import unnamed.GameCanvas;
import unnamed.MainMenuCanvas;
import unnamed.Shape;
import unnamed.TextRenderer;
import unnamed.World;

/**
 * The MIDlet the host starts: it builds the main menu, the exit-ad screen and the game canvas on
 * the first start and switches between the menu and the game.
 */
public class ApplicationMidlet extends MIDlet {

	/**
	 * The application property isAdOn, "true" or "false"; "false" when the property is absent.
	 */
	public static String isAdOn = "false";

	public TextRenderer customFont;
	public MainMenuCanvas mainMenu;
	public ExitAdScreen wrapper;
	private GameCanvas gameCanvas;

	/**
	 * Builds the screens once; a later start after a pause keeps whatever screen is current.
	 */
	protected void startApp() {
		// mainMenu is null only before the first start, so resuming after a pause neither rebuilds
		// the screens nor resets the current one.
		if (this.mainMenu == null) {
			String adProperty = getAppProperty("isAdOn");
			// Set before any screen is built, so screens that read isAdOn in their constructors
			// see the property's value.
			isAdOn = (adProperty == null) ? "false" : adProperty;
			this.customFont = new TextRenderer();
			this.mainMenu = new MainMenuCanvas(this);
			this.wrapper = new ExitAdScreen(this);
			this.gameCanvas = new GameCanvas(this);
			this.mainMenu.initMenu();
			StartMenuScreen();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/**
	 * A new game on a fresh level: the mode choice first, then welcome step 0.
	 */
	public void StartGameScreen() {
		// The level in pixels: the terrain left to right (a wall, hills, and a last segment as wide
		// as the finish post), the car's outline (wheels first and last) and the tanks' centres.
		int[] terrain = { 0, 0, 0, 200, 120, 200, 200, 185, 280, 160, 360, 170, 440, 200, 520,
				200, 600, 175, 680, 150, 760, 140, 840, 160, 920, 190, 1000, 200, 1080, 200, 1160,
				170, 1240, 150, 1320, 150, 1400, 175, 1480, 200, 1560, 200, 1635, 200 };
		int[] car = { -30, 10, -28, -2, -10, -10, 15, -10, 30, 0, 30, 10 };
		int[] tanks = { 480, 190, 1040, 190, 1280, 140 };
		Force[] ground = new Force[terrain.length / 2];
		for (int i = 0; i < ground.length; i++) {
			// Shifting by 12 turns pixels into the physics' fixed point, e.g. 200 px becomes
			// 819200.
			ground[i] = new Force(terrain[2 * i] << 12, terrain[2 * i + 1] << 12);
		}
		Force[] outline = new Force[car.length / 2];
		for (int i = 0; i < outline.length; i++) {
			outline[i] = new Force(car[2 * i] << 12, car[2 * i + 1] << 12);
		}
		// One car body plus one per (x, y) pair in tanks: 6 values give 4 bodies.
		Body[] bodies = new Body[1 + tanks.length / 2];
		bodies[0] = new Body(new Shape(outline, 0), 60 << 12, 185 << 12, 32 << 12);
		for (int i = 1; i < bodies.length; i++) {
			// Tank i reads pair i - 1, so tank 1 takes tanks[0] and tanks[1]. Its mass 65536 << 12
			// is 2^28, so invMass is 2^40 / 2^28 = 16.
			bodies[i] = new Body(new Shape(new Force[] { new Force() }, 10 << 12),
					tanks[2 * i - 2] << 12, tanks[2 * i - 1] << 12, 65536 << 12);
		}
		// 2: the terrain is solid below its segments.
		World world = new World(bodies, new EdgeChain(ground, 2), 128);
		world.offsetX = 100;
		world.offsetY = 190;
		this.gameCanvas.setWorld(world);
		this.gameCanvas.resetGame();
		GameCanvas.gameState = 0;
		Display.getDisplay(this).setCurrent(this.gameCanvas);
	}

	public void StartMenuScreen() {
		Display.getDisplay(this).setCurrent(this.mainMenu);
	}

	public void midpStop() {
		// notifyDestroyed does not call destroyApp, so it is called here first.
		destroyApp(true);
		notifyDestroyed();
	}

	/**
	 * Asks the player to rate the game. Rating opens the RateURL property's link and sends later
	 * fuel-outs to the in-game menu; either answer brings the game canvas back.
	 */
	public void checkRateMe() {
		// Final because the listener below compares commands by identity.
		final Command rateCommand = new Command("Rate", Command.OK, 1);
		Command laterCommand = new Command("Later", Command.CANCEL, 2);
		Alert alert = new Alert("Rate", "Enjoying the game? Please rate it.", null,
				AlertType.CONFIRMATION);
		// The alert stays up until a command is chosen, so the listener always runs.
		alert.setTimeout(Alert.FOREVER);
		alert.addCommand(rateCommand);
		alert.addCommand(laterCommand);
		alert.setCommandListener(new CommandListener() {
			public void commandAction(Command c, Displayable d) {
				if (c == rateCommand) {
					// Set before the request, so it holds even when the request fails.
					GameCanvas.menuScreen.nextScreen = mainMenu;
					try {
						// A failed request is ignored, and the game canvas still comes back below.
						platformRequest(getAppProperty("RateURL"));
					} catch (Exception e) {
					}
				}
				Display.getDisplay(ApplicationMidlet.this).setCurrent(gameCanvas);
			}
		});
		Display.getDisplay(this).setCurrent(alert);
	}
}
