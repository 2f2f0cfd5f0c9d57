package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Help text shown inside MainMenuCanvas between its ad strips. Fire, the right soft key or a tap
 * returns to the menu. AdsScreen is the same kind of screen with other text, and DisclaimerScreen
 * adds a button row.
 */
public class HelpScreen {

	int screenWidth;
	int screenHeight;
	final MainMenuCanvas canvas;

	private final String[] lines;

	public HelpScreen(MainMenuCanvas canvas) {
		this(canvas, new String[] { "HELP", "Up/Down: choose", "Fire: select",
				"Right: accelerate", "Left: brake", "Touch: boost",
				"Soft key: back" });
	}

	HelpScreen(MainMenuCanvas canvas, String[] lines) {
		this.canvas = canvas;
		this.lines = lines;
		// The size is read once here, so a later change of the canvas size is not picked up.
		this.screenWidth = canvas.getWidth();
		this.screenHeight = canvas.getHeight();
	}

	/**
	 * The title is highlighted; the text starts one line below the top ad strip.
	 */
	public void paintScreen(Graphics g) {
		TextRenderer font = this.canvas.midlet.customFont;
		for (int i = 0; i < this.lines.length; i++) {
			// Anchor 1 is Graphics.HCENTER, so each line is centred on the screen, and
			// TextRenderer adds TOP. Line i sits (i + 1) line heights below the margin.
			font.drawText(g, this.lines[i], this.screenWidth / 2,
					MainMenuCanvas.sideMargin + (i + 1) * font.lineHeight, 5, 1,
					0, (i == 0) ? 3 : 2);
		}
	}

	public void handleKey(int keyCode) {
		// Any other key, including Up and Down, is ignored on this screen.
		if ((keyCode == -5) || (keyCode == -7)) {
			this.canvas.screenState = this.canvas.menuState;
		}
	}

	public void handlePointerReleased(int x, int y) {
		this.canvas.screenState = this.canvas.menuState;
	}
}
