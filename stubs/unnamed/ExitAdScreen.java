package unnamed;

import Midlet.ApplicationMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the ad SDK's exit-ad wrapper screen, which is not part of this project. It shows a
 * blank banner, and any key or tap ends the MIDlet.
 */
public final class ExitAdScreen extends Canvas {

	private final ApplicationMidlet midlet;

	public ExitAdScreen(ApplicationMidlet midlet) {
		setFullScreenMode(true);
		this.midlet = midlet;
	}

	/**
	 * The SDK refreshes its ad while this is on; the stand-in has no ad to refresh.
	 */
	public final void setRefreshing(boolean refreshing) {
	}

	protected final void paint(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.drawImage(ImageUtil.placeholderImage, getWidth() / 2, getHeight() / 3,
				Graphics.HCENTER | Graphics.VCENTER);
		this.midlet.customFont.drawText(g, "Press any key", getWidth() / 2,
				getHeight() * 2 / 3, 5, 1, 0, 2);
	}

	protected final void keyPressed(int keyCode) {
		this.midlet.midpStop();
	}

	/**
	 * Acts on the press: the release of the tap on "Exit" that showed this screen lands here too.
	 */
	protected final void pointerPressed(int x, int y) {
		this.midlet.midpStop();
	}
}
