package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Fits images to a size and holds the images that the menu and the game share.
 */
public final class ImageUtil {

	/**
	 * Icon in the game's top right corner that leads back to the main menu.
	 */
	public static Image backIcon;
	/**
	 * Ad banner shown until the ad loader supplies one.
	 */
	public static Image placeholderImage;
	/**
	 * Menu background, fitted to the layout by MainMenuCanvas.
	 */
	public static Image backgroundImage;
	public static Sprite backgroundSprite;

	static {
		// This runs on the first use of the class. A missing resource makes class initialisation
		// fail, and every later use of ImageUtil fails with it.
		try {
			backIcon = Image.createImage("/res/common/back.png");
			placeholderImage = Image.createImage("/res/common/placeholder.png");
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	private ImageUtil() {
	}

	/**
	 * Returns the image stretched to width by height, taking the nearest source pixel for each
	 * pixel and keeping its alpha.
	 */
	public static Image scale(Image source, int width, int height) {
		int sourceWidth = source.getWidth();
		int sourceHeight = source.getHeight();
		int[] sourcePixels = new int[sourceWidth * sourceHeight];
		source.getRGB(sourcePixels, 0, sourceWidth, 0, 0, sourceWidth,
				sourceHeight);
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			// The nearest source row and column are found by truncating division. For example, a
			// 100-pixel width shrunk to 50 maps x = 10 to source column 20.
			int sourceRow = (y * sourceHeight / height) * sourceWidth;
			for (int x = 0; x < width; x++) {
				pixels[y * width + x] = sourcePixels[sourceRow + x
						* sourceWidth / width];
			}
		}
		// Passing true keeps the copied alpha, so transparent pixels stay transparent.
		return Image.createRGBImage(pixels, width, height, true);
	}
}
