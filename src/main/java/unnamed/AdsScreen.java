package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Disclaimer text, opened by the menu item labelled "Disclaimer" and shown inside MainMenuCanvas
 * between its ad strips. Fire, the right soft key or a tap returns to the menu.
 */
public final class AdsScreen {

	int screenWidth;
	int screenHeight;
	private final MainMenuCanvas canvas;

	private String[] lines = { "DISCLAIMER", "This game is for", "fun only.",
			"Drive safely on", "real roads. Ads", "come from third",
			"parties." };

	public AdsScreen(MainMenuCanvas canvas) {
		this.canvas = canvas;
		this.screenWidth = canvas.getWidth();
		this.screenHeight = canvas.getHeight();
	}

	/**
	 * The title is highlighted; the text starts one line below the top ad strip.
	 */
	public final void paintScreen(Graphics g) {
		TextRenderer font = this.canvas.midlet.customFont;
		for (int i = 0; i < this.lines.length; i++) {
			font.drawText(g, this.lines[i], this.screenWidth / 2,
					MainMenuCanvas.sideMargin + (i + 1) * font.lineHeight, 5, 1,
					0, (i == 0) ? 3 : 2);
		}
	}

	public final void handleKey(int keyCode) {
		if ((keyCode == -5) || (keyCode == -7)) {
			this.canvas.screenState = this.canvas.menuState;
		}
	}

	public final void handlePointerReleased(int x, int y) {
		this.canvas.screenState = this.canvas.menuState;
	}
}
