package unnamed;

import Midlet.ApplicationMidlet;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * About text, opened by the menu item labelled "About" and shown inside MainMenuCanvas like the
 * help text, with a button row above the bottom ad strip. Selection index: 0 is the top ad, 1 the button, 2 the
 * bottom ad.
 */
public final class DisclaimerScreen extends HelpScreen {

	/**
	 * The top and bottom ad slots; both are off when ads are off.
	 */
	public boolean[] buttonEnabled;
	public int itemCount = 1;
	/**
	 * Bounds of the key selection, set by MainMenuCanvas.initMenu from buttonEnabled.
	 */
	public int firstSelectable = 1;
	public int lastSelectable = 1;
	public int selectedItem = 1;
	public Image buttonImage;

	public DisclaimerScreen(MainMenuCanvas canvas) {
		super(canvas, new String[] { "ABOUT", "Hill Drive", "Version 1.0",
				"Drive your car", "over the hills", "to the finish." });
		// Read once at construction; later changes to isAdOn do not reach this screen.
		boolean adOn = ApplicationMidlet.isAdOn.equals("true");
		// Slot 0 is the top ad and slot 1 the bottom ad. actOnSelection maps selection 0 and 2 to
		// them by halving.
		this.buttonEnabled = new boolean[] { adOn, adOn };
		try {
			// A missing image aborts construction, keeping only the message.
			this.buttonImage = Image.createImage("/res/menu/button.png");
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * The button sits just above the bottom ad strip, where MainMenuCanvas.pointerPressed looks
	 * for it. A selected ad gets the menu's yellow bar, a selected button a highlighted label.
	 */
	public final void paintScreen(Graphics g) {
		super.paintScreen(g);
		TextRenderer font = this.canvas.midlet.customFont;
		// The button's top sits its height plus 5 px above the bottom margin.
		int buttonTop = this.screenHeight - MainMenuCanvas.sideMargin
				- (this.buttonImage.getHeight() + 5);
		g.drawImage(this.buttonImage, this.screenWidth / 2, buttonTop,
				Graphics.HCENTER | Graphics.TOP);
		font.drawText(g, "Back", this.screenWidth / 2, buttonTop
				+ (this.buttonImage.getHeight() - font.font.getHeight()) / 2, 5,
				1, 0, (this.selectedItem == 1) ? 3 : 2);

		int adWidth = MainMenuCanvas.adImage.getWidth();
		g.setColor(255, 255, 0);
		if (this.selectedItem == 0) {
			g.fillRect((this.screenWidth - adWidth) / 2,
					MainMenuCanvas.sideMargin, adWidth, 2);
		} else if (this.selectedItem == 2) {
			g.fillRect((this.screenWidth - adWidth) / 2, this.screenHeight
					- (MainMenuCanvas.sideMargin + 2), adWidth, 2);
		}
	}

	/**
	 * Up and down move the selection, wrapping between firstSelectable and lastSelectable; fire
	 * acts on it.
	 */
	public final void handleKey(int keyCode) {
		// -1 is up, -2 down and -5 fire.
		if (keyCode == -1) {
			this.selectedItem -= 1;
			if (this.selectedItem < this.firstSelectable) {
				this.selectedItem = this.lastSelectable;
			}
		} else if (keyCode == -2) {
			this.selectedItem += 1;
			if (this.selectedItem > this.lastSelectable) {
				this.selectedItem = this.firstSelectable;
			}
		} else if (keyCode == -5) {
			actOnSelection();
		}
	}

	/**
	 * MainMenuCanvas.pointerPressed has already selected what was tapped.
	 */
	public final void handlePointerReleased(int x, int y) {
		actOnSelection();
	}

	/**
	 * An ad slot opens the ad link. The button, or a tap on the strip of an ad that is off,
	 * returns to the menu with the button selected again.
	 */
	private void actOnSelection() {
		// Selection 1 is tested first because 1 / 2 would read the top slot. Selections 0 and 2
		// map to slots 0 and 1.
		if ((this.selectedItem != 1) && this.buttonEnabled[this.selectedItem / 2]) {
			this.canvas.openAdUrl();
		} else {
			// The button is selected again for the next time the screen opens.
			this.selectedItem = 1;
			this.canvas.screenState = this.canvas.menuState;
		}
	}
}
