package unnamed;

/**
 * Disclaimer text, opened by the menu item labelled "Disclaimer" and shown inside MainMenuCanvas
 * between its ad strips. Fire, the right soft key or a tap returns to the menu.
 */
public final class AdsScreen extends HelpScreen {

	public AdsScreen(MainMenuCanvas canvas) {
		// Each string is one line of the screen.
		super(canvas, new String[] { "DISCLAIMER", "This game is for",
				"fun only.", "Drive safely on", "real roads. Ads",
				"come from third", "parties." });
	}
}
