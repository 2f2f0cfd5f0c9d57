package unnamed;

import Midlet.ApplicationMidlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * In-game menu drawn by GameCanvas on screen 2: "Play Again" starts a new game and "Main Menu"
 * shows nextScreen. Items sit one line apart, centred on the screen.
 */
public final class MenuScreen {

	private String[] menuItems = { "Play Again", "Main Menu" };
	private int selectedItem = 0;
	private int screenWidth;
	private int screenHeight;

	/**
	 * Shown by the "Main Menu" item. While it is null, a fuel-out ends on screen 3 instead of
	 * this menu.
	 */
	public Displayable nextScreen = null;

	private final ApplicationMidlet midlet;

	public MenuScreen(ApplicationMidlet midlet) {
		this.midlet = midlet;
	}

	/**
	 * Until this is called the height is 0, and itemTop places both items above the top edge.
	 */
	public final void setSize(int w, int h) {
		this.screenWidth = w;
		this.screenHeight = h;
	}

	/**
	 * Top of item i: the two items fill two lines and the gap between them, around the centre.
	 */
	private int itemTop(int i) {
		int lineHeight = this.midlet.customFont.lineHeight;
		// For example, height 320 and lineHeight 20 put item 0 at 120 and item 1 at 160, with one
		// empty line between them.
		return this.screenHeight / 2 - 2 * lineHeight + i * 2 * lineHeight;
	}

	public final void paint(Graphics g) {
		for (int i = 0; i < this.menuItems.length; i++) {
			this.midlet.customFont.drawText(g, this.menuItems[i],
					this.screenWidth / 2, itemTop(i), 5, 1, 0,
					this.selectedItem == i ? 3 : 2);
		}
	}

	/**
	 * Moving up or down wraps around, so the selection always stays in 0..length-1.
	 */
	public final void moveUp() {
		this.selectedItem -= 1;
		if (this.selectedItem < 0) {
			this.selectedItem = this.menuItems.length - 1;
		}
	}

	public final void moveDown() {
		this.selectedItem += 1;
		if (this.selectedItem >= this.menuItems.length) {
			this.selectedItem = 0;
		}
	}

	public final void select() {
		// Index 0 is "Play Again". With nextScreen null, "Main Menu" does nothing.
		if (this.selectedItem == 0) {
			this.midlet.StartGameScreen();
		} else if (this.nextScreen != null) {
			Display.getDisplay(this.midlet).setCurrent(this.nextScreen);
		}
	}

	/**
	 * A tap on an item's line chooses that item and acts on it; taps elsewhere are ignored.
	 */
	public final void setTouch(int x, int y) {
		for (int i = 0; i < this.menuItems.length; i++) {
			// Only y is tested, so a tap anywhere across the width counts. The gap line between
			// the items selects nothing.
			if (y >= itemTop(i) && y < itemTop(i) + this.midlet.customFont.lineHeight) {
				this.selectedItem = i;
				select();
				return;
			}
		}
	}
}
