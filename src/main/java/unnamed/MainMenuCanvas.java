/*
 * Draws a full-screen main menu of five labels with an animated selector and up to two ad slots,
 * and routes keys and taps either to the menu or to one of three sub-screens chosen by
 * screenState. selectedItem runs from 0 to itemCount + 1: 0 and itemCount + 1 are the two ad
 * slots, and 1 to itemCount are the labels, bounded by firstSelectable and lastSelectable.
 * updateLayout sets the layout sizes, then initMenu derives margins, row spacing and the first
 * row's offset, and loadImages scales images from them, so sizeChanged runs them in that order. Ad
 * images arrive through the AdListener callback and replace the shared static sprite.
 */
package unnamed;

import Midlet.ApplicationMidlet;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MainMenuCanvas extends Canvas implements AdListener{

	/**
	 * Screen-state ids compared against screenState; paint, keyPressed and the pointer handlers
	 * each dispatch on them.
	 */
	int menuState = 1;
	private int helpState = 2;
	private int disclaimerState = 3;
	private int adsState = 4;
	/**
	 * Layout-mode ids for layoutMode; updateLayout and paint choose their branch by comparing
	 * against these.
	 */
	private int layoutNormal = 1;
	private int layoutRotated = 2;
	private int layoutAuto = 3;
	private int layoutMode = layoutAuto;
	private Timer animTimer;
	int screenState = menuState;
	private int screenHeight;
	private int screenWidth;
	private int layoutWidth;
	private int layoutHeight;
	/**
	 * Starts at 30, but initMenu replaces it and itemGap with the custom font's line height;
	 * pointerPressed uses both to map a tap's y to a row.
	 */
	private int itemHeight = 30;
	/**
	 * Static, so an initMenu call on any instance changes the gap for all of them.
	 */
	private static int itemGap = 10;
	public static int padding = 5;
	private static int itemCount = 5;
	/**
	 * Evaluated while screenHeight is still 0, giving 0 - (30*5 + 10*4)/2 = -95; initMenu
	 * recomputes it from the layout.
	 */
	private int firstItemY = (screenHeight / 2)
			- ((itemHeight * itemCount + itemGap * (itemCount - 1)) / 2);
	private int selectedItem = 1;

	// ads
	public boolean[] sideAdVisible = { true, true };
	public static String adUrl = "";
	public static Image adImage = null;
	private static Image menuAnimImage;

	private static Image[] frameImages = new Image[itemCount];
	public static Sprite adSprite = null;
	private static Sprite selectorSprite;
	/**
	 * The selector strip is cut into this many square frames of one line height each;
	 * selectorFrame picks the one painted.
	 */
	public static int selectorFrames = 8;
	public static int selectorFrame = 0;
	private AdsLoader adManager = null;
	/**
	 * Bounds for the selection wrap in keyPressed, set by initMenu from sideAdVisible so that
	 * hidden ad slots are skipped.
	 */
	private int firstSelectable;
	private int lastSelectable;

	ApplicationMidlet midlet;

	private final HelpScreen helpScreen;
	private final DisclaimerScreen disclaimerScreen;
	private final AdsScreen adsScreen;

	/**
	 * A single row of labels; index i is shown for selectedItem i + 1, and each label's length
	 * sizes its frame image and selector offset.
	 */
	private String[][] menuItems = { { "Play", "Disclaimer", "Help", "About",
			"Exit" } };

	private static Font menuFont = Font.getFont(Font.FACE_MONOSPACE,
			Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	/**
	 * 35 or 50 px, set by initMenu; it is the thickness of each ad strip, used both to place ads
	 * and to hit-test taps.
	 */
	public static int sideMargin = 0;

	public static boolean pointerHeld = false;
	/**
	 * screenState at the moment of the last press, compared in pointerReleased.
	 */
	private int pressedState;

	/**
	 * Pushes the new size into this canvas and the three sub-screens, then recomputes the layout
	 * before the images and menu geometry, since both read layoutWidth and layoutHeight. Images
	 * are rescaled only in auto mode.
	 */
	public final void sizeChanged(int w, int h) {
		this.helpScreen.screenHeight = (this.disclaimerScreen.screenHeight = this.adsScreen.screenHeight = this.screenHeight = getHeight());
		this.helpScreen.screenWidth = (this.disclaimerScreen.screenWidth = this.adsScreen.screenWidth = this.screenWidth = getWidth());
		updateLayout();
		if (this.layoutMode == this.layoutAuto) {
			loadImages();
		}
		initMenu();
		requestRepaint();
	}

	public MainMenuCanvas(ApplicationMidlet midlet) {
		// Requested before reading the size so the values below reflect full-screen mode; a later
		// change arrives through sizeChanged.
		setFullScreenMode(true);
		this.midlet = midlet;

		this.screenHeight = getHeight();
		this.screenWidth = getWidth();

		updateLayout();

		this.helpScreen = new HelpScreen(this);
		this.disclaimerScreen = new DisclaimerScreen(this);
		this.adsScreen = new AdsScreen(this);

		// for ads
		if (ApplicationMidlet.isAdOn.equals("true")) {
			this.adManager = new AdsLoader(this.midlet, AdConfig.adPublisherId,
					this.layoutHeight, this.layoutWidth, this,
					AdConfig.adZone, "false");
		}

		// The constructor does not call initMenu, so firstItemY, sideMargin and the refresh timer
		// keep their initial values until initMenu or sizeChanged runs.
		loadAds();
		loadImages();
	}

	/**
	 * Normal mode makes layoutWidth the shorter side and layoutHeight the longer, and rotated mode
	 * does the reverse. Auto mode swaps the screen sides unconditionally, so on a 240x320 screen
	 * layoutWidth becomes 320 and layoutHeight 240.
	 */
	private void updateLayout() {
		if (this.layoutMode == this.layoutNormal) {
			if (this.screenHeight < this.screenWidth) {
				this.layoutWidth = this.screenHeight;
				this.layoutHeight = this.screenWidth;
			} else {
				this.layoutWidth = this.screenWidth;
				this.layoutHeight = this.screenHeight;
			}
		} else if (this.layoutMode == this.layoutRotated) {
			if (this.screenHeight < this.screenWidth) {
				this.layoutWidth = this.screenWidth;
				this.layoutHeight = this.screenHeight;
			} else {
				this.layoutWidth = this.screenHeight;
				this.layoutHeight = this.screenWidth;
			}
		} else if (this.layoutMode == this.layoutAuto) {
			this.layoutWidth = this.screenHeight;
			this.layoutHeight = this.screenWidth;
		}
	}

	public final void initMenu() {
		// The strip thickness depends on layoutWidth; in auto mode that is the screen height, so a
		// 240x320 portrait screen gets 50.
		if (this.layoutWidth <= 240) {
			sideMargin = 35;
		} else {
			sideMargin = 50;
		}

		// Until an ad arrives, the placeholder image and a link to the ad host fill both slots.
		if (MainMenuCanvas.adImage == null) {
			MainMenuCanvas.adImage = ImageUtil.placeholderImage;
			MainMenuCanvas.adUrl = "http://" + AdConfig.adHost;
			MainMenuCanvas.adSprite = new Sprite(MainMenuCanvas.adImage);
		}

		// Rows are spaced by one line height, so five rows plus four gaps span 9 line heights;
		// with lineHeight 20 and layoutWidth 320, firstItemY = 160 - 180/2 = 70.
		itemGap = this.midlet.customFont.lineHeight;
		this.itemHeight = this.midlet.customFont.lineHeight;
		this.firstItemY = this.layoutWidth / 2
				- (this.itemHeight * itemCount + itemGap * (itemCount - 1)) / 2;

		// With ads off, both slots are hidden, which narrows the selection to 1..itemCount below.
		if (!ApplicationMidlet.isAdOn.equals("true")) {
			this.sideAdVisible[0] = false;
			this.sideAdVisible[1] = false;
		}

		if (this.sideAdVisible[0]) {
			this.firstSelectable = 0;
		} else {
			this.firstSelectable = 1;
		}
		if (this.sideAdVisible[1]) {
			this.lastSelectable = itemCount + 1;
		} else {
			this.lastSelectable = itemCount;
		}

		// The same visibility-to-bounds rule is applied to the disclaimer screen's two buttons and
		// written into its fields.
		if (this.disclaimerScreen.buttonEnabled[0]) {
			this.disclaimerScreen.firstSelectable = 0;
		} else {
			this.disclaimerScreen.firstSelectable = 1;
		}

		if (this.disclaimerScreen.buttonEnabled[1]) {
			this.disclaimerScreen.lastSelectable = (this.disclaimerScreen.itemCount + 1);
		} else {
			this.disclaimerScreen.lastSelectable = this.disclaimerScreen.itemCount;
		}

		// Created only once even though initMenu runs on every size change; it schedules
		// RefreshTask every 200 ms, starting 200 ms from now.
		if (this.animTimer == null) {
			this.animTimer = new Timer();
			this.animTimer.schedule(new RefreshTask(this), 200L, 200L);
		}
	}

	/**
	 * Loads and scales the selector strip, the background and the per-label frames from the
	 * current font and layout sizes. An exception at any step skips the remaining loads and leaves
	 * earlier assignments in place.
	 */
	private void loadImages() {
		try {
			menuAnimImage = Image.createImage("/res/menu/anim.png");
			// Scaled to selectorFrames line heights wide by one high, so cutting it into
			// lineHeight squares yields selectorFrames frames.
			menuAnimImage = ImageUtil.scale(menuAnimImage,
					selectorFrames * this.midlet.customFont.lineHeight,
					this.midlet.customFont.lineHeight);
			selectorSprite = new Sprite(menuAnimImage,
					this.midlet.customFont.lineHeight,
					this.midlet.customFont.lineHeight);

			ImageUtil.backgroundImage = Image
					.createImage("/res/common/background.png");
			// Scaled to layoutHeight by layoutWidth; in auto mode these are the screen width and
			// height.
			ImageUtil.backgroundImage = ImageUtil.scale(
					ImageUtil.backgroundImage, this.layoutHeight,
					this.layoutWidth);
			ImageUtil.backgroundSprite = new Sprite(
					ImageUtil.backgroundImage);
			// Each frame is two characters wider than its label: "Disclaimer" with a font width of
			// 8 gives (10 + 2) * 8 = 96 px, and its height adds padding above and below the text.
			for (int i = 0; i < itemCount; i++) {
				frameImages[i] = ImageUtil.scale(
						Image.createImage("/res/menu/frame.png"),
						(this.menuItems[0][i].length() + 2)
								* this.midlet.customFont.font.getWidth(),
						this.midlet.customFont.font.getHeight() + 2 * padding);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Does nothing when ads are off, matching the constructor, which creates adManager only in
	 * that case.
	 */
	public final void loadAds() {
		if (ApplicationMidlet.isAdOn.equals("true")) {
			this.adManager.fetchAds();
		}
	}

	/**
	 * Side ads for the normal mode on a portrait screen, drawn rotated with TRANS_ROT90 on the
	 * right and left edges. The yellow bar marks a selected ad.
	 */
	private void paintSideSprites(Graphics g) {
		try {
			// The 2 px highlight bar is as tall as the image is wide because the ad is drawn
			// rotated; it sits just inside the right strip for slot 0 and at sideMargin for slot
			// 1.
			if ((this.selectedItem == 0) && (this.sideAdVisible[0])) {
				g.setColor(255, 255, 0);
				g.fillRect(this.screenWidth - (sideMargin + 2),
						(this.screenHeight - adImage.getWidth()) / 2, 2,
						adImage.getWidth());
			}
			if ((this.selectedItem == itemCount + 1)
					&& (this.sideAdVisible[1])) {
				g.setColor(255, 255, 0);
				g.fillRect(sideMargin,
						(this.screenHeight - adImage.getWidth()) / 2, 2,
						adImage.getWidth());
			}
			if (this.sideAdVisible[0]) {
				adSprite.setFrame(0);
				adSprite.setTransform(Sprite.TRANS_ROT90);
				// The rotated sprite starts at screenWidth - sideMargin, inside the right strip;
				// slot 1 ends at sideMargin, in the left strip.
				adSprite.setPosition(this.screenWidth - sideMargin,
						(this.screenHeight - adSprite.getHeight()) / 2);
				adSprite.paint(g);
			}
			if (this.sideAdVisible[1]) {
				adSprite.setFrame(0);
				adSprite.setTransform(Sprite.TRANS_ROT90);
				adSprite.setPosition(sideMargin - adSprite.getWidth(),
						(this.screenHeight - adSprite.getHeight()) / 2);
				adSprite.paint(g);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Mirror of paintSideSprites for the rotated mode on a landscape screen, using TRANS_ROT270
	 * with the two edges swapped.
	 */
	private void paintSideSpritesAlt(Graphics g) {
		try {
			// Same bars as paintSideSprites, but with slot 1 on the right and slot 0 on the left,
			// matching where the sprites are placed below.
			if ((this.selectedItem == itemCount + 1)
					&& (this.sideAdVisible[1])) {
				g.setColor(255, 255, 0);
				g.fillRect(this.screenWidth - (sideMargin + 2),
						(this.screenHeight - adImage.getWidth()) / 2, 2,
						adImage.getWidth());
			}
			if ((this.selectedItem == 0) && (this.sideAdVisible[0])) {
				g.setColor(255, 255, 0);
				g.fillRect(sideMargin,
						(this.screenHeight - adImage.getWidth()) / 2, 2,
						adImage.getWidth());
			}
			if (this.sideAdVisible[0]) {
				adSprite.setFrame(0);
				adSprite.setTransform(Sprite.TRANS_ROT270);
				adSprite.setPosition(sideMargin - adSprite.getWidth(),
						(this.screenHeight - adSprite.getHeight()) / 2);
				adSprite.paint(g);
			}
			if (this.sideAdVisible[1]) {
				adSprite.setFrame(0);
				adSprite.setTransform(Sprite.TRANS_ROT270);
				adSprite.setPosition(this.screenWidth - sideMargin,
						(this.screenHeight - adSprite.getHeight()) / 2);
				adSprite.paint(g);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Element 0 is taken as the image and element 1 as its URL; a null image falls back to the
	 * placeholder and the ad-host link. A new sprite is built each time because both slots paint
	 * the shared adSprite.
	 */
	public final void adsReceived(Vector ad) {
		adImage = (Image) ad.elementAt(0);
		adUrl = (String) ad.elementAt(1);
		if (adImage == null) {
			adImage = ImageUtil.placeholderImage;
			adUrl = ("http://" + AdConfig.adHost);
		}
		adSprite = new Sprite(adImage);

		requestRepaint();
	}

	public final void adsReceivedError(int statusCode) {
	}

	/**
	 * Clears to white, then chooses the drawing by layout mode and orientation: upright through
	 * paintMenu, or the menu turned 90 or 270 degrees when the screen's orientation differs from
	 * the mode's. Auto mode always draws upright.
	 */
	public final void paint(Graphics g) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);

		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		g.setColor(255, 255, 255);

		if (this.layoutMode == this.layoutNormal) {
			if (this.screenHeight < this.screenWidth) {
				paintMenu(g);
			} else {
				paintBackground(g, Sprite.TRANS_ROT90);
				paintSideSprites(g);

				if (this.screenState == this.menuState) {
					// Rows advance along x from the right edge because the menu is turned 90
					// degrees; each label is centred on screenHeight / 2.
					int currentY = this.firstItemY;

					for (int i = 0; i < itemCount; i++) {
						if (this.selectedItem == (i + 1)) {
							this.midlet.customFont.drawText(g,
									this.menuItems[0][i], this.screenWidth
											- currentY, this.screenHeight / 2,
									3, 6, 5, 2);
							selectorSprite.setFrame(selectorFrame);
							selectorSprite.setTransform(Sprite.TRANS_ROT90);
							// The selector sits one character width left of the row, just past the
							// label's far end along y: (screenHeight + length * charWidth) / 2 +
							// padding.
							selectorSprite.setPosition(this.screenWidth
									- currentY
									- this.midlet.customFont.charWidth,
									(this.screenHeight + this.menuItems[0][i]
											.length()
											* this.midlet.customFont.charWidth)
											/ 2 + padding);
							selectorSprite.paint(g);
						} else {
							this.midlet.customFont.drawText(g,
									this.menuItems[0][i], this.screenWidth
											- currentY, this.screenHeight / 2,
									3, 6, 5, 3);
						}
						g.setFont(menuFont);
						g.setColor(255, 255, 255);
						currentY = currentY + itemGap
								+ this.midlet.customFont.lineHeight;
					}
				} else if (this.screenState == this.helpState) {
					this.helpScreen.paintScreen(g);
				} else if (this.screenState == this.disclaimerState) {
					this.disclaimerScreen.paintScreen(g);
				} else if (this.screenState == this.adsState) {
					this.adsScreen.paintScreen(g);
				}
			}
		} else if (this.layoutMode == this.layoutRotated) {
			if (this.screenHeight < this.screenWidth) {
				paintBackground(g, Sprite.TRANS_ROT270);
				paintSideSpritesAlt(g);

				if (this.screenState == this.menuState) {
					// Rows advance along x from the left edge, and the selector is placed before
					// the label's start along y, one padding and one character width beyond it.
					int currentY = this.firstItemY;

					for (int i = 0; i < itemCount; i++) {

						if (this.selectedItem == (i + 1)) {

							this.midlet.customFont
									.drawText(
											g,
											this.menuItems[0][i],
											currentY,
											this.screenHeight / 2,
											3,
											6,
											6,
											2);
							selectorSprite.setFrame(selectorFrame);
							selectorSprite.setTransform(Sprite.TRANS_ROT270);
							selectorSprite.setPosition(currentY,
									(this.screenHeight - this.menuItems[0][i]
											.length()
											* this.midlet.customFont.charWidth)
											/ 2
											- padding
											- this.midlet.customFont.charWidth);
							selectorSprite.paint(g);
						} else {
							this.midlet.customFont.drawText(g,
									this.menuItems[0][i], currentY,
									this.screenHeight / 2, 3, 6, 6, 3);
						}
						g.setFont(menuFont);
						g.setColor(255, 255, 255);
						currentY = currentY + itemGap
								+ this.midlet.customFont.lineHeight;
					}
				} else if (this.screenState == this.helpState) {
					this.helpScreen.paintScreen(g);
				} else if (this.screenState == this.disclaimerState) {
					this.disclaimerScreen.paintScreen(g);
				} else if (this.screenState == this.adsState) {
					this.adsScreen.paintScreen(g);
				}
			} else {
				paintMenu(g);
			}
		} else if (this.layoutMode == this.layoutAuto) {
			paintMenu(g);
		}

	}

	/**
	 * Upright drawing: the background, the ads in the top and bottom strips, then either the menu
	 * rows or the active sub-screen's own painting.
	 */
	private void paintMenu(Graphics g) {
		paintBackground(g, Sprite.TRANS_NONE);

		try {
			// Highlight bars are 2 px lines on the inner edge of each strip: at y = sideMargin for
			// the top ad and at screenHeight - sideMargin - 2 for the bottom one.
			if ((this.selectedItem == 0) && (this.sideAdVisible[0])) {
				g.setColor(255, 255, 0);
				g.fillRect((this.screenWidth - adImage.getWidth()) / 2,
						sideMargin, adImage.getWidth(), 2);
			}
			if ((this.selectedItem == itemCount + 1)
					&& (this.sideAdVisible[1])) {
				g.setColor(255, 255, 0);
				g.fillRect((this.screenWidth - adImage.getWidth()) / 2,
						this.screenHeight - (sideMargin + 2),
						adImage.getWidth(), 2);
			}
			if (this.sideAdVisible[0]) {
				adSprite.setFrame(0);
				// The top ad's bottom edge lands on sideMargin, and the bottom ad starts at
				// screenHeight - sideMargin.
				adSprite.setPosition(
						(this.screenWidth - adSprite.getWidth()) / 2,
						sideMargin - adSprite.getHeight());
				adSprite.paint(g);
			}
			if (this.sideAdVisible[1]) {
				adSprite.setFrame(0);
				adSprite.setPosition(
						(this.screenWidth - adSprite.getWidth()) / 2,
						this.screenHeight - sideMargin);
				adSprite.paint(g);
			}
		} catch (Exception e) {
		}

		if (this.screenState == this.menuState) {
			int currentY = this.firstItemY;

			for (int i = 0; i < itemCount; i++) {
				if (this.selectedItem == (i + 1)) {
					// The frame is drawn padding above the text row so that its extra 2 * padding
					// of height surrounds the label.
					g.drawImage(frameImages[i], this.screenWidth / 2, currentY
							- padding, Graphics.HCENTER | Graphics.TOP);
					this.midlet.customFont.drawText(g, this.menuItems[0][i],
							this.screenWidth / 2, currentY, 5, 1, 0, 3);
					selectorSprite.setFrame(selectorFrame);
					selectorSprite.setTransform(Sprite.TRANS_NONE);
					// The selector starts padding past the label's right end; with screenWidth
					// 240, "Play" and charWidth 10, it lands at x = (240 + 40) / 2 + 5 = 145.
					selectorSprite.setPosition(
							(this.screenWidth + this.menuItems[0][i].length()
									* this.midlet.customFont.charWidth) / 2
									+ padding, currentY);
					selectorSprite.paint(g);
				} else {
					this.midlet.customFont.drawText(g, this.menuItems[0][i],
							this.screenWidth / 2, currentY, 5, 1, 0, 2);
				}
				g.setFont(menuFont);
				g.setColor(255, 255, 255);
				// Each row advances by one gap plus one line height, the spacing pointerPressed
				// assumes when mapping y back to a row.
				currentY = currentY + itemGap
						+ this.midlet.customFont.lineHeight;
			}

		} else if (this.screenState == this.helpState) {
			this.helpScreen.paintScreen(g);
		} else if (this.screenState == this.disclaimerState) {
			this.disclaimerScreen.paintScreen(g);
		} else if (this.screenState == this.adsState) {
			this.adsScreen.paintScreen(g);
		}
	}

	/**
	 * The transform is set on every call because the shared background sprite keeps whichever one
	 * was set last.
	 */
	private static void paintBackground(Graphics g, int transform) {
		ImageUtil.backgroundSprite.setFrame(0);
		ImageUtil.backgroundSprite.setTransform(transform);
		ImageUtil.backgroundSprite.setPosition(0, 0);
		ImageUtil.backgroundSprite.paint(g);
	}

	/**
	 * serviceRepaints blocks until the pending paint has run, so the screen is updated when this
	 * returns.
	 */
	public final void requestRepaint() {
		repaint();
		serviceRepaints();
	}

	/**
	 * In the menu, -5 activates the selected entry and the other four codes step the selection,
	 * wrapping between firstSelectable and lastSelectable; in a sub-screen, every key goes to that
	 * screen. A repaint follows every key, handled or not.
	 */
	protected final void keyPressed(int keyCode) {
		if (this.screenState == this.menuState) {
			switch (keyCode) {
			case -5:
				// Entries 0 and 6 open the ad link; 1 starts the game, 2 shows the ads screen, 3
				// help, 4 the disclaimer, and 5 leaves the menu. Other values do nothing.
				if (this.selectedItem == 0) {
					openAdUrl();
					break;
				}
				if (this.selectedItem == 1) {
					this.midlet.StartGameScreen();
					break;
				}
				if (this.selectedItem == 2) {
					this.screenState = this.adsState;
					break;
				}
				if (this.selectedItem == 3) {
					this.screenState = this.helpState;
					break;
				}
				if (this.selectedItem == 4) {
					this.screenState = this.disclaimerState;
					break;
				}
				if (this.selectedItem == 5) {
					// With ads on, exit shows the midlet's wrapper with refreshing turned off
					// instead of stopping the midlet.
					if (ApplicationMidlet.isAdOn.equals("true")) {
						this.midlet.wrapper.setRefreshing(false);
						Display.getDisplay(this.midlet).setCurrent(
								this.midlet.wrapper);
					} else {
						this.midlet.midpStop();
					}
					break;
				}
				if (this.selectedItem != 6) {
					break;
				}
				openAdUrl();
				break;
			case -1:
				// Wrap example with both ads visible: stepping back from 0 gives -1, which is
				// below firstSelectable 0, so the selection becomes 6.
				this.selectedItem -= 1;
				if (this.selectedItem < this.firstSelectable) {
					this.selectedItem = this.lastSelectable;
				}
				break;
			case -2:
				this.selectedItem += 1;
				if (this.selectedItem > this.lastSelectable) {
					this.selectedItem = this.firstSelectable;
				}
				break;
			case -4:
				this.selectedItem += 1;
				if (this.selectedItem > this.lastSelectable) {
					this.selectedItem = this.firstSelectable;
				}
				break;
			case -3:
				this.selectedItem -= 1;
				if (this.selectedItem < this.firstSelectable) {
					this.selectedItem = this.lastSelectable;
				}
				break;
			}
		} else if (this.screenState == this.helpState) {
			this.helpScreen.handleKey(keyCode);
		} else if (this.screenState == this.disclaimerState) {
			this.disclaimerScreen.handleKey(keyCode);
		} else if (this.screenState == this.adsState) {
			this.adsScreen.handleKey(keyCode);
		}
		requestRepaint();
	}

	/**
	 * Hands adUrl to the platform only when ads are on; an exception from platformRequest is
	 * caught, and the menu stays as it was.
	 */
	public final void openAdUrl() {
		if (ApplicationMidlet.isAdOn.equals("true")) {
			try {
				this.midlet.platformRequest(adUrl);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Menu taps act on the press by setting selectedItem and replaying the -5 key, so a tap and
	 * the select key run the same code. pressedState is captured first, before keyPressed can
	 * switch screens.
	 */
	protected final void pointerPressed(int x, int y) {
		this.pressedState = this.screenState;
		pointerHeld = true;
		if (this.screenState == this.menuState) {
			if ((y < sideMargin) && (this.sideAdVisible[0])) {
				this.selectedItem = 0;
				keyPressed(-5);
			} else if ((y >= this.screenHeight - sideMargin)
					&& (this.sideAdVisible[1])) {
				this.selectedItem = (itemCount + 1);
				keyPressed(-5);
			} else if ((x > (this.screenWidth - this.menuItems[0][1].length()
					* this.midlet.customFont.charWidth) / 2)
					&& (x < (this.screenWidth + this.menuItems[0][1].length()
							* this.midlet.customFont.charWidth) / 2)) {
				// Rows are one item height plus one gap apart: with firstItemY 70 and both values
				// 20, y = 115 gives 45 / 40 + 1 = 2. Integer division truncates toward zero, so
				// taps up to one row above the menu still give 1, and taps far below give values
				// past 6, for which keyPressed takes no action.
				this.selectedItem = ((y - this.firstItemY) / (this.itemHeight + itemGap) + 1);
				keyPressed(-5);
			}
		} else if (this.screenState != this.helpState) {
			if (this.screenState == this.disclaimerState) {
				// top ad, bottom ad, or the button row just above the bottom ad
				if (y < sideMargin) {
					this.disclaimerScreen.selectedItem = 0;
				} else if (y >= this.disclaimerScreen.screenHeight - sideMargin) {
					this.disclaimerScreen.selectedItem = 2;
				} else if ((y >= this.disclaimerScreen.screenHeight - sideMargin
						- (this.disclaimerScreen.buttonImage.getHeight() + 5))
						&& (y < this.disclaimerScreen.screenHeight - sideMargin)) {
					this.disclaimerScreen.selectedItem = 1;
				}
			} else if (this.screenState == this.adsState) {
				if (y < sideMargin) {
					System.out.println("Top ADS");
				} else if (y >= this.adsScreen.screenHeight - sideMargin) {
					System.out.println("Bottum ADS");
				}
			}
		}
		requestRepaint();
	}

	/**
	 * Releases in menuState do nothing, because the menu already acted on the press.
	 */
	protected final void pointerReleased(int x, int y) {
		// The release of the tap that opened a sub-screen stays with the menu.
		if (this.screenState != this.menuState && this.pressedState == this.screenState) {
			if (this.screenState == this.helpState) {
				this.helpScreen.handlePointerReleased(x, y);
			} else if (this.screenState == this.disclaimerState) {
				this.disclaimerScreen.handlePointerReleased(x, y);
			} else if (this.screenState == this.adsState) {
				this.adsScreen.handlePointerReleased(x, y);
			}
		}
		requestRepaint();
	}

	/**
	 * Dragging only repaints; no handler receives the drag position.
	 */
	protected final void pointerDragged(int x, int y) {
		requestRepaint();
	}
}
