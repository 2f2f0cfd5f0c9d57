package unnamed;

import java.util.TimerTask;

/**
 * Animates the menu's selector: each run shows its next frame.
 */
public final class RefreshTask extends TimerTask {

	private final MainMenuCanvas canvas;

	public RefreshTask(MainMenuCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Runs on the timer's thread, so it only asks for a repaint rather than waiting for one.
	 */
	public final void run() {
		// selectorFrame is static and shared with the canvas's paint. The modulo keeps it in
		// 0..selectorFrames-1.
		MainMenuCanvas.selectorFrame = (MainMenuCanvas.selectorFrame + 1)
				% MainMenuCanvas.selectorFrames;
		this.canvas.repaint();
	}
}
