package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text with the device's own font, one glyph per cell of charWidth, so a text of n characters
 * spans n * charWidth along its line whatever the font's own widths are. Each text is drawn into an
 * image with alpha and placed with a Sprite transform, so it turns with the menu.
 */
public final class TextRenderer {

	/**
	 * Step between two lines of text.
	 */
	public int lineHeight;
	/**
	 * Width of one glyph cell.
	 */
	public int charWidth;
	/**
	 * One glyph cell, charWidth wide and one font height tall. Each glyph is drawn into it before
	 * it is copied into the text image.
	 */
	public Image font;

	/**
	 * The font is created once and shared by every renderer.
	 */
	private static Font deviceFont = Font.getFont(Font.FACE_MONOSPACE,
			Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	public TextRenderer() {
		this.charWidth = deviceFont.charWidth('W');
		// The 4 extra pixels are the spacing between lines.
		this.lineHeight = deviceFont.getHeight() + 4;
		// A mutable image starts white and can be drawn into, which the per-glyph rendering below
		// relies on.
		this.font = Image.createImage(this.charWidth, deviceFont.getHeight());
	}

	/**
	 * Draws text at (x, y). The anchor is a Graphics anchor for the turned text; a missing
	 * vertical part means TOP and a missing horizontal part LEFT. The transform is a Sprite
	 * transform (0, TRANS_ROT90, TRANS_ROT270, ...). Look 3 is the highlighted yellow, any other
	 * look plain white. The fifth argument is accepted from the callers and not used.
	 */
	public final void drawText(Graphics g, String text, int x, int y,
			int unused, int anchor, int transform, int look) {
		int cellHeight = this.font.getHeight();
		int width = text.length() * this.charWidth;
		// Empty text returns here, before a zero-width RGB image is requested.
		if (width == 0) {
			return;
		}
		int color = (look == 3) ? 0xFFFF00 : 0xFFFFFF;
		// Both buffers are allocated on every call.
		int[] cell = new int[this.charWidth * cellHeight];
		int[] argb = new int[width * cellHeight];
		Graphics cellGraphics = this.font.getGraphics();
		cellGraphics.setFont(deviceFont);
		for (int i = 0; i < text.length(); i++) {
			// Black on white, so the darkness of each pixel is the glyph's coverage there.
			cellGraphics.setColor(255, 255, 255);
			cellGraphics.fillRect(0, 0, this.charWidth, cellHeight);
			cellGraphics.setColor(0, 0, 0);
			cellGraphics.drawChar(text.charAt(i), this.charWidth / 2, 0,
					Graphics.HCENTER | Graphics.TOP);
			this.font.getRGB(cell, 0, this.charWidth, 0, 0, this.charWidth,
					cellHeight);
			for (int row = 0; row < cellHeight; row++) {
				for (int col = 0; col < this.charWidth; col++) {
					// Only the blue byte is read as darkness. For example, black (0) gives alpha
					// 255 and white (255) gives alpha 0.
					int alpha = 255 - (cell[row * this.charWidth + col] & 0xFF);
					argb[row * width + i * this.charWidth + col] = (alpha << 24)
							| color;
				}
			}
		}
		Image textImage = Image.createRGBImage(argb, width, cellHeight, true);

		// Callers pass only the horizontal part, such as 1 (HCENTER), so TOP is added here.
		if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER)) == 0) {
			anchor |= Graphics.TOP;
		}
		if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
			anchor |= Graphics.LEFT;
		}
		// The anchor applies to the region after the transform, so a turned text is still placed
		// by its visible box.
		g.drawRegion(textImage, 0, 0, width, cellHeight, transform, x, y,
				anchor);
	}
}
