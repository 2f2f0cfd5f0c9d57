/*
 * Runs a full-screen vehicle game on a MIDP Canvas, with a mode-choice screen, a menu screen and a
 * game-over screen. The canvas is its own Runnable: run() calls world.update() and repaint() about
 * every 40 ms for as long as a World is set. paint() both draws the frame and advances the game:
 * it steps the world, drains fuel, applies accelerate, brake and boost forces and moves between
 * states. Key and pointer handlers only set shared static flags (accelHeld, brakeHeld,
 * boostActive, gameState, screen), which the next paint reads. setWorld must be called before
 * showNotify starts the thread, because the loop exits at once while world is null.
 */
package unnamed;

import Midlet.ApplicationMidlet;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The screen field picks the view (1 game, 2 menuScreen, 3 game over, 4 mode choice). The theme
 * field picks between two sets of sprites and colours for the same game.
 */
public final class GameCanvas extends Canvas implements Runnable{

    /**
     * Counts frames since braking began. Brake force is applied only while this is 1..14. It is
     * cleared only by accelerating or by resetGame, so a second brake press with no accelerate in
     * between applies no force.
     */
    private int holdTicks;
    /**
     * Captured once in the constructor after full-screen mode is set. sizeChanged compares the
     * live size against these values, and almost every layout figure is a fraction of them.
     */
    public static int screenHeight, screenWidth;

    /**
     * layoutMode starts as layoutAuto, and nothing in this class assigns it again, so paint ends
     * with paintAdSprites.
     */
    private int layoutNormal = 1, layoutRotated = 2;
    private int layoutAuto = 3;
    private int layoutMode = layoutAuto;

    /**
     * Current view: 1 game, 2 menuScreen, 3 game-over text, 4 mode choice. It is public static, so
     * other classes can switch it, and paint itself moves from 1 to 2 or 3 when fuel runs out.
     */
    public static int screen = 1;
    /**
     * menuIndex 0 is the top ad slot, menuOptionCount + 1 (2) is the bottom ad slot, and 1 is the
     * game itself. The selection helpers wrap between firstMenuIndex and lastMenuIndex.
     */
    private int menuOptionCount = 1, menuIndex = 1;
    /**
     * Counts paints after fuel is gone. At 20 the state becomes GAME_OVER, and at 35 the view
     * leaves the game.
     */
    private int frameCounter = 0;
    /**
     * 0..2 are the welcome steps, 3 is running, and the higher values come from the STATE_
     * constants below.
     */
    public static int gameState = 0;

    /**
     * Index 0 enables the top ad and index 1 the bottom ad. Both are static, so once resetGame
     * clears them they stay false for the rest of the run.
     */
    private static boolean[] adFlags = {true, true};
    private ApplicationMidlet midlet;
    /**
     * While true, key and pointer input is ignored, because every hit area was laid out for the
     * size captured at construction.
     */
    private boolean sizeMismatch;

    public static MenuScreen menuScreen;

    /**
     * Sets the flag only; the stored screen size is not updated, so input resumes only if the
     * canvas returns to the original size.
     */
    protected final void sizeChanged(int w, int h) {
        if (w != screenWidth || h != screenHeight) {
            sizeMismatch = true;
        } else {
            sizeMismatch = false;
        }
    }

    public World world;
    private static int pressBalance = 0;
    /**
     * Set by the left key or the left touch zone and cleared on release. Each frame it is held,
     * paint applies a backward force and shows the pressed brake frame.
     */
    private static boolean brakeHeld;
    /**
     * Set by the right key or the right touch zone. While held, paint pushes every body forward,
     * fills the meter and drains fuel faster, and run() animates the wheels and fire.
     */
    public static boolean accelHeld;

    private Image cloudImage;
    /**
     * Frame indexes into leftWheelSprite's four-frame strip: 0 and 1 for the brake button, 2 and 3
     * for the accelerate button. cylinderFrame is 1 only while boost is active.
     */
    private int leftWheelFrame = 0, rightWheelFrame = 2, cylinderFrame = 0;
    private int meterSweep = 0;
    private static Image woodImage;
    /**
     * Single-frame sprites built in loadImages. They are public static so other classes can reach
     * them, for example for collision tests.
     */
    public static Sprite  grassSprite, woodSprite;
    /**
     * The frames are listed in reverse, so each nextFrame() in run() steps the wheel strip
     * backwards.
     */
    private int wheelFrames[] = {3, 2, 1, 0};
    /**
     * Equal to MainMenuCanvas.sideMargin after construction. It shifts the bottom controls and
     * their touch zones down by the margin height.
     */
    private int verticalOffset = 0;
    private Image finalSpriteImage;

    private Image grassImage;
    /**
     * Counts boost frames and ends the boost at 30.
     */
    private int boostTimer = 0;
    /**
     * Remaining fuel in pixels. It starts at two thirds of the canvas width and loses one pixel
     * per drain step; reaching 0 starts the fuel-finish sequence in paint.
     */
    public static int fuelBarWidth;
    /**
     * Drain counter. Without accelerate, the ++fuelTicks == 6 test in paint passes every 6th
     * frame.
     */
    private static int fuelTicks;
    /**
     * barMaxWidth is the bar outline width, and barSegmentWidth is the spacing of divider lines.
     * Both are set equal to the starting fuel width, so the divider loop in paint finds 1 segment
     * and draws no line. Example: width 240 gives 160 / 160 = 1.
     */
    private static int barMaxWidth;
    private static int barSegmentWidth;
    private Image breakImage;
    /**
     * Four-frame strip shared by the brake and accelerate buttons. Frames 0/1 are brake up/down
     * and 2/3 are accelerate up/down.
     */
    private static Sprite leftWheelSprite;
    private static Sprite cylinderSprite;
    public static Sprite tankSprite;
    public static Sprite wheelSprite, wheelSprite2;
    // Set in the constructor, once full-screen mode is on: an earlier query would fix the
    // normal-mode size.
    private int canvasHeight, canvasWidth;
    /**
     * Background jitter during boost. scrollOffset cycles 0..3 and scrollY cycles 0, -2, -4, -6.
     * Both snap back to 0 when coasting.
     */
    public static int scrollOffset = 0;
    private static int scrollY = 0;
    private static boolean boostActive = false;
    private Image cylinderImage;
    private TextRenderer textRenderer;
    public static Image barImage, barImage2;
    
    /**
     * Status values for gameState. RUNNING is 3 because 0..2 are the welcome steps that a confirm
     * or a tap advances through.
     */
    public static int STATE_RUNNING = 3;
    private static int STATE_PAUSED = 6;
    public static int STATE_GAME_OVER =8;
    public static int STATE_FUEL_FULL = 9;
    public static int STATE_ROLLED_OUT = 10;
    private static int STATE_FUEL_FINISH = 7, STATE_LEVEL_CLEARED = 4, STATE_NEXT_LEVEL = 5;
    public static int STATE_WON = 11;

    private Image meterImage, tankImage, welcome01Image, welcome02Image, welcome03Image;
    private Image keyPadImage;
    private Image tenImage, collideImage;
    public static Sprite tenSprite, collideSprite;
    public static Sprite tenSprite1, collideSprite1;
    private Image wheelImage;
    private Thread gameThread;
    private int initPending = 0;
    private int firstMenuIndex;
    private int lastMenuIndex;
    public static Sprite fireSprite, fireSprite1;
    private int[] fireFrames = {0, 1, 2, 3, 4, 5};
    private Image fireImage, fireImage1;

    /**
     * 0 until a mode is chosen on screen 4. It is 1 after startModeOne and 2 after startModeTwo,
     * and the drawing code has branches only for 1 and 2.
     */
    public static int theme = 0;

    private Image cloudImage1;
    private Image tenImage1, collideImage1;
    private Image mode1Image, mode2Image;
    private Image wheel2Image;

    /**
     * When 1, the next paint of screen 3 calls midlet.checkRateMe once and clears it. It is
     * re-armed by the back icon and by releasing a touch in the top strip.
     */
    private int ratePromptArmed = 1;

    /**
     * The order matters: full-screen mode comes before the size query, and menuScreen must exist
     * before loadImages, because loadImages ends with menuScreen.setSize.
     */
    public GameCanvas(ApplicationMidlet midlet) {

        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        this.setFullScreenMode(true);
        this.midlet = midlet;

        GameCanvas.screenHeight = this.getHeight();
        GameCanvas.screenWidth = this.getWidth();

        this.canvasHeight = GameCanvas.screenHeight;
        this.canvasWidth = GameCanvas.screenWidth;
        menuScreen = new MenuScreen(this.midlet);
        textRenderer = new TextRenderer();

        // Margin height for the ad strips and the bottom controls: 50 px on screens taller than
        // 240, else 35.
        if(GameCanvas.screenHeight > 240)
            MainMenuCanvas.sideMargin = 50;
        else
            MainMenuCanvas.sideMargin = 35;

        loadImages();
        // Example: a 240-wide canvas gives a 160-pixel fuel bar, outline and segment width.
        GameCanvas.fuelBarWidth = 2 * this.canvasWidth / 3;
        GameCanvas.barMaxWidth = 2 * this.canvasWidth / 3;
        GameCanvas.barSegmentWidth = GameCanvas.fuelBarWidth;
        this.verticalOffset = MainMenuCanvas.sideMargin;
        this.ratePromptArmed = 1;
    }

    /**
     * Prepares a new round. It shows the mode-choice screen, sets the menu range from the ad
     * flags, refills fuel and clears all control and boost state. With both ads on, the range is
     * 0..2; with ads off, it is 1..1, so selection never leaves the game.
     */
    public final void resetGame() {

        screen = 4;
        // Ads are disabled unless the midlet's isAdOn string is exactly "true".
        if (!ApplicationMidlet.isAdOn.equals("true")) {
            GameCanvas.adFlags[0] = false;
            GameCanvas.adFlags[1] = false;
        }
        if (GameCanvas.adFlags[0]) {
            this.firstMenuIndex = 0;
        } else {
            this.firstMenuIndex = 1;
        }
        if (GameCanvas.adFlags[1]) {
            this.lastMenuIndex = this.menuOptionCount + 1;
        } else {
            this.lastMenuIndex = this.menuOptionCount;
        }

        GameCanvas.fuelBarWidth = 2 * this.canvasWidth / 3;
        GameCanvas.barMaxWidth = 2 * this.canvasWidth / 3;
        GameCanvas.barSegmentWidth = GameCanvas.fuelBarWidth;
        this.holdTicks = 0;

        GameCanvas.brakeHeld = false;
        GameCanvas.accelHeld = false;
        GameCanvas.scrollOffset = 0;
        GameCanvas.scrollY = 0;
        GameCanvas.boostActive = false;
        this.leftWheelFrame = 0;
        this.rightWheelFrame = 2;
        this.cylinderFrame = 0;
        GameCanvas.pressBalance = 0;
        this.holdTicks = 0;
    }

    /**
     * Loads every image scaled to a fraction of the screen. Sprite strips have their width
     * multiplied by their frame count (<< 3 is 8, << 2 is 4, << 1 is 2, * 6), so dividing by the
     * count gives one frame's width. Example: a 240-wide screen gives brake frames of (int)(30) <<
     * 2 = 120, and 120 / 4 = 30 per frame.
     */
    private void loadImages() {
        try {
            System.out.println("1");
            // The three welcome images share one size: full width, and three quarters of a height
            // fraction.
            welcome01Image = ImageUtil.scale(Image.createImage("/res/game/welcome01.png"), screenWidth, (int) (screenHeight * 0.94375) * 3 / 4);
            System.out.println("2");
              welcome02Image = ImageUtil.scale(Image.createImage("/res/game/welcome02.png"), screenWidth, (int) (screenHeight * 0.94375) * 3 / 4);
            System.out.println("3");
              welcome03Image = ImageUtil.scale(Image.createImage("/res/game/welcome03.png"), screenWidth, (int) (screenHeight * 0.94375) * 3 / 4);
            System.out.println("4");
            keyPadImage = ImageUtil.scale(Image.createImage("/res/game/welcomeKeyPad.png"), (int) (screenWidth * 0.95), (int) (screenHeight * 0.68125));
            System.out.println("4");
            System.out.println("5");
            woodImage = ImageUtil.scale(Image.createImage("/res/game/wood.png"), (int) (screenWidth * 0.3125), screenHeight);
            System.out.println("6");
            cloudImage = ImageUtil.scale(Image.createImage("/res/game/cloud.png"), screenWidth, screenHeight);
            System.out.println("7");
            cloudImage1 = ImageUtil.scale(Image.createImage("/res/game/cloud_1.png"), screenWidth, screenHeight);
            System.out.println("7");
              grassImage = ImageUtil.scale(Image.createImage("/res/game/grass.png"), (int) (screenWidth * 0.20833333333333337), (int) (screenHeight * 0.06875));
            System.out.println("8");
                System.out.println("9");            
                meterImage = ImageUtil.scale(Image.createImage("/res/game/meter.png"), (int) (screenWidth * 0.20833333333333337), (int) (screenHeight * 0.15625));
            System.out.println("10");
            System.out.println("11");
            tankImage = ImageUtil.scale(Image.createImage("/res/game/tank.png"), (int) (screenWidth * 0.125), (int) (screenHeight * 0.11875));
            System.out.println("12");
            tenImage = ImageUtil.scale(Image.createImage("/res/game/10.png"), (int) (screenWidth * 0.04166666666666667 / 2.0), (int) (screenHeight * 0.03125 / 2.0));
            System.out.println("13");
            collideImage = ImageUtil.scale(Image.createImage("/res/game/collide.png"), (int) (screenWidth * 0.04166666666666666), (int) (screenHeight * 0.03125));
            tenImage1 = ImageUtil.scale(Image.createImage("/res/game/10_1.png"), (int) (screenWidth * 0.04166666666666667 / 2.0), (int) (screenHeight * 0.03125 / 2.0));
            System.out.println("13");
            collideImage1 = ImageUtil.scale(Image.createImage("/res/game/collide_1.png"), (int) (screenWidth * 0.04166666666666666), (int) (screenHeight * 0.03125));
            barImage = ImageUtil.scale(Image.createImage("/res/game/bar.png"), (int) (screenWidth * 0.16666666666666663), (int) (screenHeight * 0.859375));
            barImage2 = ImageUtil.scale(Image.createImage("/res/game/bar_1.png"), (int) (screenWidth * 0.16666666666666663), (int) (screenHeight * 0.859375));
             mode1Image = ImageUtil.scale(Image.createImage("/res/game/mode1.png"), (int) (screenWidth * 0.375), (int) (screenHeight * 0.21875));
             mode2Image = ImageUtil.scale(Image.createImage("/res/game/mode2.png"), (int) (screenWidth * 0.375), (int) (screenHeight * 0.21875));
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
               finalSpriteImage = ImageUtil.scale(Image.createImage("/res/game/final-sprite.png"), (int) (screenWidth * 0.5083333333333333) << 3, (int) (screenHeight * 0.38125));
               new Sprite(finalSpriteImage, finalSpriteImage.getWidth() / 8, finalSpriteImage.getHeight());
        } catch (Exception e) {
        }
        // Each sprite block swallows its exception, so a missing resource leaves that sprite null,
        // and the first paint that uses it fails.
        try {
            breakImage = ImageUtil.scale(Image.createImage("/res/game/break1.png"), (int) (screenWidth * 0.125) << 2, (int) (screenHeight * 0.125));
            GameCanvas.leftWheelSprite = new Sprite(breakImage, breakImage.getWidth() / 4, breakImage.getHeight());
        } catch (Exception e) {
        }
        try {
            cylinderImage = ImageUtil.scale(Image.createImage("/res/game/cylinder.png"), (int) (screenWidth * 0.08333333333333331) << 1, (int) (screenHeight * 0.215625));
            cylinderSprite = new Sprite(cylinderImage, cylinderImage.getWidth() / 2, cylinderImage.getHeight());
        } catch (Exception e) {
        }
        try {
            wheelImage = ImageUtil.scale(Image.createImage("/res/game/wheel.png"), (int) (screenWidth * 0.18752 * 3.0 / 4.0) << 2, (int) (screenHeight * 0.140625 * 3.0 / 4.0));
            wheelSprite = new Sprite(wheelImage, wheelImage.getWidth() / 4, wheelImage.getHeight());
            wheelSprite.setFrameSequence(wheelFrames);
            wheel2Image = ImageUtil.scale(Image.createImage("/res/game/wheel2.png"), (int) (screenWidth * 0.18752 * 3.0 / 4.0) << 2, (int) (screenHeight * 0.140625 * 3.0 / 4.0));
            // The frame height comes from wheelImage; both wheel images are scaled to the same
            // height, so the frames match.
            wheelSprite2 = new Sprite(wheel2Image, wheel2Image.getWidth() / 4, wheelImage.getHeight());
            wheelSprite2.setFrameSequence(wheelFrames);
        } catch (Exception e) {
        }
        // These are built outside any try, so they depend on the first block having loaded
        // tenImage, collideImage, tankImage, grassImage and woodImage. Each sprite is one frame
        // covering the whole image.
        this.tenSprite = new Sprite(this.tenImage, this.tenImage.getWidth(), this.tenImage.getHeight());
        this.collideSprite = new Sprite(this.collideImage, this.collideImage.getWidth(), this.collideImage.getHeight());
        this.tenSprite1 = new Sprite(this.tenImage1, this.tenImage1.getWidth(), this.tenImage1.getHeight());
        this.collideSprite1 = new Sprite(this.collideImage1, this.collideImage1.getWidth(), this.collideImage1.getHeight());
        this.tankSprite = new Sprite(this.tankImage, this.tankImage.getWidth(), this.tankImage.getHeight());
        this.grassSprite = new Sprite(this.grassImage, this.grassImage.getWidth(), this.grassImage.getHeight());
        this.woodSprite = new Sprite(this.woodImage, this.woodImage.getWidth(), this.woodImage.getHeight());
        try {
            // Six frames, one per entry of fireFrames; run() advances them while a pedal is held.
            fireImage = ImageUtil.scale(Image.createImage("/res/game/fireEffect.png"), (int) (screenWidth * 0.08333333333333331) * 6, (int) (screenHeight * 0.0375));
            fireSprite = new Sprite(fireImage, fireImage.getWidth() / 6, fireImage.getHeight());
            fireSprite.setFrameSequence(fireFrames);
            fireImage1 = ImageUtil.scale(Image.createImage("/res/game/fireEffect_1.png"), (int) (screenWidth * 0.08333333333333331) * 6, (int) (screenHeight * 0.0375));
            fireSprite1 = new Sprite(fireImage1, fireImage1.getWidth() / 6, fireImage1.getHeight());
            fireSprite1.setFrameSequence(fireFrames);
        } catch (Exception e) {
        }
        menuScreen.setSize(GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Draws the current view and also runs the game logic for screen 1. Each paint is one frame of
     * fuel drain, force application and state change, so extra repaints from key presses speed the
     * game up.
     */
    @Override
    protected final void paint(Graphics graphics) {

        // Screen 1 draws cloudImage1 for theme 2, cloudImage for theme 1 and no background for
        // theme 0. Every other screen draws cloudImage.
        if (screen == 1 && theme != 1 ) {

            if(theme == 2)
                graphics.drawImage(cloudImage1, scrollOffset, scrollY, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(cloudImage, scrollOffset, scrollY, Graphics.TOP | Graphics.LEFT);
        }

        if (screen == 4) {
            graphics.drawImage(mode1Image, GameCanvas.screenWidth / 8, GameCanvas.screenHeight / 4, Graphics.TOP | Graphics.LEFT);
            // The second mode image sits one image width to the right and lower down. Its y uses
            // the bottom margin so it stays above the bottom controls.
            graphics.drawImage(mode2Image, GameCanvas.screenWidth / 8 + mode2Image.getWidth(), GameCanvas.screenHeight-50+verticalOffset-2*mode1Image.getHeight(), Graphics.TOP | Graphics.LEFT);

            if(!MainMenuCanvas.pointerHeld){
                graphics.setColor(0, 0, 0);
                graphics.drawString("Press Left", GameCanvas.screenWidth / 8, GameCanvas.screenHeight /4 + mode1Image.getHeight(), Graphics.TOP | Graphics.LEFT);
                graphics.drawString("Press Right", GameCanvas.screenWidth / 8 + mode2Image.getWidth(), GameCanvas.screenHeight - 50 + verticalOffset - mode1Image.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }

        // This runs on every paint while fuel is empty, whatever the screen. The counter goes up
        // once per paint and the state is forced back to FUEL_FINISH. Example: paints 1..19 show
        // FUEL FINISH, paint 20 sets GAME_OVER and jumps to 21, and paint 34 reaches 35 and leaves
        // the game.
        if (fuelBarWidth <= 0) {
            ++frameCounter;
            gameState = GameCanvas.STATE_FUEL_FINISH;
            brakeHeld = false;
            accelHeld = false;
            boostActive = false;
        }
        if (frameCounter == 20) {
            ++frameCounter;
            gameState = GameCanvas.STATE_GAME_OVER;
        }
        if (frameCounter == 35) {
            frameCounter = 0;
            // If the menu screen has a next screen, the game goes to screen 2; otherwise it goes
            // to the game-over text on screen 3.
            if (menuScreen.nextScreen != null) {
                screen = 2;
            } else {
                screen =3;
            }
        }
        if (screen == 1) {

            // The world and HUD are drawn only in the welcome states, in running and in the three
            // fuel or roll-out states. Paused, level, game-over and won states show only the
            // background and the overlay text, so no force or fuel logic runs in them.
            if(gameState <= GameCanvas.STATE_RUNNING || gameState == STATE_FUEL_FULL || gameState == STATE_ROLLED_OUT || gameState == STATE_FUEL_FINISH) {
                final World world = this.world;
                int bodyCount = world.getBodyCount();
                // The first getBodyCount() entries of the array are the live bodies.
                Body[] bodies = world.getBodies();

                for (int i = 0; i < bodyCount; ++i) {
                    Body body = bodies[i];
                    Force[] vertices = body.getVertices();
                    // The shape radius is shifted right by 12 bits before it is used as a pixel
                    // offset to centre the tank sprite.
                    int radius = body.getShape().getRadius() >> 12;
                    // A one-vertex body is drawn as the tank sprite, unless it is static. Any
                    // other body is treated as the vehicle polygon.
                    if (vertices.length == 1) {

                        if (vertices.length == 1 && !body.isStatic()) {
                            this.tankSprite.setFrame(0);
                            this.tankSprite.setPosition(body.getPosition().x() - radius - world.originX + world.offsetX, body.getPosition().y() - radius - world.originY + world.offsetY - this.tankSprite.getHeight() / 2);
                            this.tankSprite.paint(graphics);
                            if (gameState > 2) {
                                // The world is stepped inside this loop, once per drawn body, edge
                                // and ground segment. So steps per paint grow with the geometry,
                                // and in welcome states 0..2 the world stays frozen.
                                world.step();
                            }
                        }
                    } else {
                        // Subtracting this negative value moves the whole vehicle down by the
                        // collide sprite's height.
                        int yShift = -this.collideSprite.getHeight();
                        // The camera follows the vehicle's last vertex. Every later drawing
                        // subtracts this origin and adds the world offset, so this vertex stays at
                        // offsetX, offsetY on screen.
                        world.originX = vertices[vertices.length - 1].x();
                        world.originY = vertices[vertices.length - 1].y();

                        // Fills the polygon as a triangle fan anchored at the last vertex. j stops
                        // at length - 2, so j + 1 never passes the last index.
                        for (int j = 0; j < vertices.length - 1; ++j) {

                            if (theme == 1) {
                                graphics.setColor(255, 0, 0);
                            }else if (theme == 2)
                                graphics.setColor(0, 0, 0);

                             if (theme == 1) {
                                this.tenSprite.setFrame(0);
                                this.tenSprite.setPosition(vertices[j].x() + world.offsetX - world.originX, vertices[j].y() + world.offsetY - world.originY - yShift - this.collideSprite.getHeight() / 2);
                                this.tenSprite.paint(graphics);
                            } else if (theme == 2) {
                                this.tenSprite1.setFrame(0);
                                this.tenSprite1.setPosition(vertices[j].x() + world.offsetX - world.originX, vertices[j].y() + world.offsetY - world.originY - yShift - this.collideSprite.getHeight() / 2);
                                this.tenSprite1.paint(graphics);
                            }

                            // Uses the theme colour just set; for theme 0 the colour left over
                            // from earlier drawing is used.
                            graphics.fillTriangle(vertices[j].x() + world.offsetX - world.originX, vertices[j].y() + world.offsetY - world.originY - yShift,
                                    vertices[j + 1].x() + world.offsetX - world.originX, vertices[j + 1].y() + world.offsetY - world.originY - yShift,
                                    vertices[vertices.length - 1].x() + world.offsetX - world.originX, vertices[vertices.length - 1].y() + world.offsetY - world.originY - yShift);

                            if (theme == 1) {
                                graphics.setColor(0, 0, 0);
                            } else if (theme == 2) {
                                graphics.setColor(50, 125, 218);
                            }

                            graphics.drawLine(vertices[j].x() + world.offsetX - world.originX, vertices[j].y() + world.offsetY - world.originY - yShift,
                                        vertices[j + 1].x() + world.offsetX - world.originX, vertices[j + 1].y() + world.offsetY - world.originY - yShift);

                            graphics.setColor(0, 0, 0);
                            graphics.drawLine(vertices[vertices.length - 1].x() + world.offsetX - world.originX, vertices[vertices.length - 1].y() + world.offsetY - world.originY - yShift, vertices[0].x() + world.offsetX - world.originX, vertices[0].y() + world.offsetY - world.originY - yShift);

                            if (theme == 1) {
                                graphics.setColor(0, 0, 0);
                            } else if (theme == 2) {
                                graphics.setColor(50, 125, 218);
                            }

                            graphics.drawLine(vertices[vertices.length - 1].x() + world.offsetX - world.originX, vertices[vertices.length - 1].y() + world.offsetY - world.originY - yShift, vertices[0].x() + world.offsetX - world.originX, vertices[0].y() + world.offsetY - world.originY - yShift);

                            if(theme == 1) {
                                // Wheels sit on the first and last vertices, centred horizontally
                                // and raised by a quarter of the sprite height. Theme 2 still uses
                                // wheelSprite's size for the offsets.
                                wheelSprite.setPosition(vertices[vertices.length - 1].x() - world.originX + world.offsetX - wheelSprite.getWidth() / 2, vertices[vertices.length - 1].y() - world.originY + world.offsetY - yShift - wheelSprite.getHeight() / 4);
                                wheelSprite.paint(graphics);

                                wheelSprite.setPosition(vertices[0].x() - world.originX + world.offsetX - wheelSprite.getWidth() / 2, vertices[0].y() - world.originY + world.offsetY - yShift - wheelSprite.getHeight() / 4);
                                wheelSprite.paint(graphics);
                            } else if(theme == 2) {

                                wheelSprite2.setPosition(vertices[vertices.length - 1].x() - world.originX + world.offsetX - wheelSprite.getWidth() / 2, vertices[vertices.length - 1].y() - world.originY + world.offsetY - yShift - wheelSprite.getHeight() / 4);
                                wheelSprite2.paint(graphics);

                                wheelSprite2.setPosition(vertices[0].x() - world.originX + world.offsetX - wheelSprite.getWidth() / 2, vertices[0].y() - world.originY + world.offsetY - yShift - wheelSprite.getHeight() / 4);
                                wheelSprite2.paint(graphics);
                          }

                            // Theme 1 draws one flame at the last vertex, and theme 2 draws flames
                            // at both end vertices. Either way, flames appear only while
                            // accelerate is held.
                            if(theme == 1) {
                                if (GameCanvas.accelHeld) {
                                    this.fireSprite1.setPosition(vertices[vertices.length - 1].x() - world.originX + world.offsetX - wheelSprite.getWidth() / 2, vertices[vertices.length - 1].y() - world.originY + world.offsetY - yShift + wheelSprite.getHeight() / 2);
                                    this.fireSprite1.paint(graphics);
                                }
                            } else if( theme == 2) {
                                if (GameCanvas.accelHeld) {
                                    this.fireSprite.setPosition(vertices[0].x() - world.originX + world.offsetX - wheelSprite.getWidth() / 2, vertices[0].y() - world.originY + world.offsetY - yShift + wheelSprite.getHeight() / 2);
                                    this.fireSprite.paint(graphics);

                                    this.fireSprite.setPosition(vertices[vertices.length - 1].x() - world.originX + world.offsetX - wheelSprite.getWidth() / 2, vertices[vertices.length - 1].y() - world.originY + world.offsetY - yShift + wheelSprite.getHeight() / 2);
                                    this.fireSprite.paint(graphics);
                                }
                            }
                            if (gameState > 2) {
                                world.step();
                            }
                        }
                    }
                }
                // The ground is an edge chain. Each segment i runs from getVertex(i) to
                // getNextVertex(i).
                EdgeChain edges = world.getEdges();

                for (int i = 0; i < edges.getCount(); ++i) {

                    // Vertical segments are skipped because their fill triangles would have zero
                    // width.
                    if(edges.getVertex(i).x() != edges.getNextVertex(i).x()){

                        if(theme == 1) {
                            graphics.setColor(69, 38, 9);
                        } else if (theme == 2) {
                            graphics.setColor(50, 125, 218);
                        }

                        // The two triangles together fill a band under the segment, one
                        // collide-sprite height deep, following the slope.
                        graphics.fillTriangle(edges.getVertex(i).x() + world.offsetX - world.originX, edges.getVertex(i).y() + world.offsetY - world.originY,
                                edges.getNextVertex(i).x() + world.offsetX - world.originX, edges.getNextVertex(i).y() + world.offsetY - world.originY,
                                edges.getVertex(i).x() + world.offsetX - world.originX, edges.getVertex(i).y() + world.offsetY - world.originY + this.collideSprite.getHeight());

                        graphics.fillTriangle(edges.getNextVertex(i).x() + world.offsetX - world.originX, edges.getNextVertex(i).y() + world.offsetY - world.originY,
                                edges.getNextVertex(i).x() + world.offsetX - world.originX, edges.getNextVertex(i).y() + world.offsetY - world.originY  + this.collideSprite.getHeight(),
                                edges.getVertex(i).x() + world.offsetX - world.originX, edges.getVertex(i).y() + world.offsetY - world.originY  + this.collideSprite.getHeight());

                        // Fills from the screen's left edge to the first ground vertex in the
                        // current colour. This covers the area before the track starts.
                        graphics.fillRect(0, 0, edges.getVertex(0).x() + world.offsetX - world.originX, screenHeight);

                        this.woodSprite.setFrame(0);
                        // The wood sprite marks the last ground vertex and moves with scrollOffset
                        // during boost.
                        this.woodSprite.setPosition(edges.getVertex(edges.getCount() - 1).x() - world.originX + world.offsetX + scrollOffset, 0);
                        this.woodSprite.paint(graphics);

                        if(theme == 1){
                            grassSprite.setFrame(0);
                            grassSprite.setPosition(edges.getVertex(i).x() + world.offsetX - world.originX - grassSprite.getWidth()/2, edges.getVertex(i).y() + world.offsetY - world.originY - this.grassSprite.getHeight());
                            grassSprite.paint(graphics);
                         graphics.drawImage(barImage2, edges.getVertex(i).x() + world.offsetX - world.originX - grassSprite.getWidth()/2, edges.getVertex(i).y() + world.offsetY - world.originY, Graphics.TOP | Graphics.LEFT);
                        } else if(theme == 2){
                           graphics.drawImage(barImage, edges.getVertex(i).x() + world.offsetX - world.originX - grassSprite.getWidth()/2, edges.getVertex(i).y() + world.offsetY - world.originY, Graphics.TOP | Graphics.LEFT);
                        }

                        if(theme == 1){
                            this.collideSprite.setFrame(0);
                            this.collideSprite.setPosition(edges.getVertex(i).x() + world.offsetX - world.originX, edges.getVertex(i).y() + world.offsetY - world.originY);
                            this.collideSprite.paint(graphics);
                        } else if (theme == 2) {

                            this.collideSprite1.setFrame(0);
                            this.collideSprite1.setPosition(edges.getVertex(i).x() + world.offsetX - world.originX, edges.getVertex(i).y() + world.offsetY - world.originY);
                            this.collideSprite1.paint(graphics);
                        }
                    }
                    if (gameState > 2) {
                        world.step();
                    }
                }

                // && short-circuits, so fuelTicks counts only when gameState is above 1. Example:
                // a 160-pixel bar drains one pixel every 6 frames when idle, which is 960 frames
                // (at least 38 s at 25 frames a second). Accelerating drains it every 3 frames, at
                // least 19 s.
                if((gameState > 1 && ++GameCanvas.fuelTicks == 6)) {
                    --GameCanvas.fuelBarWidth;
                    GameCanvas.fuelTicks = 0;
                }

                // Boost is set only by the touch zone, which first releases both pedals. While it
                // lasts, no coasting drag or accelerate branch applies unless a pedal is pressed
                // again.
                if (GameCanvas.boostActive) {
                    this.cylinderFrame = 1;
                    // Boost pushes every body with 1048576 (16.0 if the values carry 16 fractional
                    // bits), twice the accelerate force. It lasts 30 frames, counted by
                    // boostTimer.
                    this.applyForce(new Force(1048576, 0));
                    if (GameCanvas.scrollOffset == 3) {
                        GameCanvas.scrollOffset = 0;
                    } else {
                        GameCanvas.scrollOffset++;
                    }
                    if(GameCanvas.scrollY == -6){
                        GameCanvas.scrollY = 0;
                    }else {
                        GameCanvas.scrollY -= 2;
                    }
                    boostTimer++;
                    if (boostTimer == 30) {
                        boostTimer = 0;
                        GameCanvas.boostActive = false;
                    }

                    // meterSweep is the meter arc sweep in degrees passed to fillArc. Boost raises
                    // it by 10 per frame up to 300, and accelerating raises it by 1 per frame up
                    // to 200.
                    if (this.meterSweep < 300) {
                        this.meterSweep += 10;
                    }

                } else if (!GameCanvas.boostActive && !GameCanvas.accelHeld) {
                    GameCanvas.scrollOffset = 0;
                    GameCanvas.scrollY = 0;
                    this.cylinderFrame = 0;

                    if (this.meterSweep > 0) {
                        this.applyForce(new Force(-65536, 0));
                        --this.meterSweep;
                    }
                }
                // Brake force is -524288, the same size as the accelerate force, for at most 14
                // frames per hold.
                if (GameCanvas.brakeHeld) {
                    this.leftWheelFrame = 1;
                    ++this.holdTicks;
                    if (this.holdTicks < 15) {
                        this.applyForce(new Force(-524288, 0));
                    }
                } else {
                    this.leftWheelFrame = 0;
                }
                if (GameCanvas.accelHeld) {
                    this.rightWheelFrame = 3;
                    if (this.meterSweep < 200) {
                        ++this.meterSweep;
                    }
                    // While accelerating, fuelTicks is wrapped at 5 and then incremented, so it
                    // reaches 5 here every third frame. The "== 6" test above then passes on the
                    // next frame, so fuel drains every 3 frames while accelerate is held.
                    if (GameCanvas.fuelTicks == 5) {
                        GameCanvas.fuelTicks = 0;
                    }
                    ++GameCanvas.fuelTicks;
                    // Accelerating clears holdTicks, which re-enables the brake force for the next
                    // brake press.
                    this.holdTicks = 0;
                    this.applyForce(new Force(524288, 0));
                } else {
                    this.rightWheelFrame = 2;
                }

                // On-screen controls are drawn only when MainMenuCanvas.pointerHeld is set: brake
                // at bottom left, accelerate at bottom right and the boost cylinder left of it.
                // pointerPressed uses the same rectangles as its touch zones.
                if(MainMenuCanvas.pointerHeld) {
                    leftWheelSprite.setFrame(this.leftWheelFrame);
                    leftWheelSprite.setPosition(0, this.canvasHeight - 100 + verticalOffset - leftWheelSprite.getHeight());
                    leftWheelSprite.paint(graphics);

                    leftWheelSprite.setFrame(this.rightWheelFrame);
                    leftWheelSprite.setPosition(this.canvasWidth - leftWheelSprite.getWidth(), this.canvasHeight - 100 + this.verticalOffset - leftWheelSprite.getHeight());
                    leftWheelSprite.paint(graphics);

                    cylinderSprite.setFrame(this.cylinderFrame);
                    cylinderSprite.setPosition(GameCanvas.screenWidth - 2 * leftWheelSprite.getWidth() - cylinderSprite.getWidth(), GameCanvas.screenHeight - 100 + verticalOffset - this.cylinderImage.getHeight());
                    cylinderSprite.paint(graphics);
                }
                int tankWidth = this.tankSprite.getWidth();

                if(MainMenuCanvas.pointerHeld) {
                    // Meter is centred three button widths from the left, at the same height as
                    // the middle of the buttons.
                    graphics.drawImage(meterImage, 3*leftWheelSprite.getWidth(), GameCanvas.screenHeight - 100 + verticalOffset - leftWheelSprite.getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
                    graphics.setColor(0,255,0);
                    // The arc starts at -90 degrees (bottom). A negative arc angle sweeps
                    // clockwise, so the green fill grows clockwise from the bottom as meterSweep
                    // rises.
                    graphics.fillArc(leftWheelSprite.getWidth()*5/2 - 2, GameCanvas.screenHeight - 100 + verticalOffset - leftWheelSprite.getHeight()/2 - 2 - meterImage.getHeight()/4, 30, 30, -90, -this.meterSweep);
                }

                // topBar starts as the tank width. When the canvas height is unchanged, the added
                // 50 or 35 equals sideMargin and cancels out. Example: a 240-wide screen gives a
                // 30 px tank, drawn at y = 45.
                int topBar = tankSprite.getWidth();
                if (this.getHeight() > 240) {
                    topBar = topBar + 50 - MainMenuCanvas.sideMargin;
                } else {
                    topBar = topBar + 35 - MainMenuCanvas.sideMargin;
                }
                
                this.tankSprite.setFrame(0);
                this.tankSprite.setPosition(0, topBar * 3 / 2);
                this.tankSprite.paint(graphics);

                if (theme == 1) {
                    graphics.setColor(96, 26, 15);
                } else if (theme == 2) {
                    graphics.setColor(50, 125, 218);
                }

                // Fills the remaining fuel and outlines the full-capacity rectangle at the same
                // position, both 4% of the screen height tall.
                graphics.fillRect(tankWidth, topBar*3/2 + tankSprite.getHeight()/4, GameCanvas.fuelBarWidth, (int)(GameCanvas.screenHeight * 0.04));
                graphics.drawRect(tankWidth, topBar*3/2 + tankSprite.getHeight()/4, GameCanvas.barMaxWidth, (int)(GameCanvas.screenHeight * 0.04));

                // Dividers would be drawn at every multiple of barSegmentWidth inside the outline.
                for (int x = 1; x < GameCanvas.barMaxWidth / GameCanvas.barSegmentWidth; ++x) {
                    graphics.drawRect(GameCanvas.barSegmentWidth * x + tankWidth, topBar*3/2 + tankSprite.getHeight()/4, 0, (int)(GameCanvas.screenHeight * 0.04));
                }
            }

            // Welcome steps show welcome03, then welcome02, then welcome01 as gameState goes 0, 1,
            // 2. Without pointerHeld only state 0 shows the keypad help image.
            if(MainMenuCanvas.pointerHeld){

                if(gameState == 0){
                    graphics.drawImage(welcome03Image, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                } else if(gameState == 1) {
                    graphics.drawImage(welcome02Image, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                } else if( gameState == 2){
                    graphics.drawImage(welcome01Image, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else if(!MainMenuCanvas.pointerHeld && gameState == 0){
                graphics.drawImage(keyPadImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }

            // Status text is centred on the screen for every non-running state named below; other
            // values show no text.
            if(gameState != STATE_RUNNING) {
                if(gameState == STATE_PAUSED) {
                    textRenderer.drawText(graphics, "GAME PAUSED", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 5, 1, 0, 3);
                } else if(gameState == STATE_LEVEL_CLEARED){
                    textRenderer.drawText(graphics,"LEVEL CLEARED", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 5, 1, 0, 3);
                } else if(gameState == STATE_NEXT_LEVEL) {
                    textRenderer.drawText(graphics, "NEXT LEVEL", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 5, 1, 0, 3);
                } else if(gameState == STATE_GAME_OVER) {
                    textRenderer.drawText(graphics, "GAME OVER", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 5, 1, 0, 3);
                } else if(gameState == STATE_FUEL_FINISH) {
                    textRenderer.drawText(graphics, "FUEL FINISH", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 5, 1, 0, 3);
                } else if(gameState == STATE_FUEL_FULL) {
                    textRenderer.drawText(graphics, "FUEL FULL", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 5, 1, 0, 3);
                } else if(gameState == STATE_ROLLED_OUT) {
                    textRenderer.drawText(graphics, "OPS...CAR ROLLED OUT", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 5, 1, 0, 3);
                } else if(gameState == STATE_WON){
                    textRenderer.drawText(graphics, "WOW..YOU WON", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 5, 1, 0, 3);
                }
            }
        } else if (screen == 2) {
            menuScreen.paint(graphics);
        } else if (screen == 3) {
            // Index 0 makes paintAdSprites highlight the top ad slot when that ad is enabled.
            this.menuIndex = 0;

            // The ratePromptArmed flag limits the rate prompt to one call per visit to this
            // screen.
            if (ratePromptArmed == 1) {
                ratePromptArmed = 0;
                this.midlet.checkRateMe();

            }
            textRenderer.drawText(graphics, "GAME OVER", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 5, 1, 0, 3);
            textRenderer.drawText(graphics, "PRESS BACK", GameCanvas.screenWidth / 2, GameCanvas.screenHeight- 100 + MainMenuCanvas.sideMargin - 3*textRenderer.lineHeight, 5, 1, 0, 3);
            textRenderer.drawText(graphics, "TO PLAY AGAIN", GameCanvas.screenWidth / 2, GameCanvas.screenHeight-100 + MainMenuCanvas.sideMargin - textRenderer.lineHeight, 5, 1, 0, 3);
            graphics.setColor(0, 0, 0);
        }
        if (this.layoutMode == this.layoutNormal) {
            paintSideSprites(graphics);
        } else if (this.layoutMode == this.layoutRotated) {
            paintSideSpritesAlt(graphics);
        } else if (this.layoutMode == this.layoutAuto) {
            paintAdSprites(graphics);
        }
        // The back icon sits at the top-right corner, one icon height down. pointerPressed treats
        // taps there with y below 50 as back.
        graphics.drawImage(ImageUtil.backIcon, GameCanvas.screenWidth - ImageUtil.backIcon.getWidth(), ImageUtil.backIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    public final void setWorld(World world) {
        this.world = world;
    }

    /**
     * Restarts the loop after the canvas is shown again, and resumes paused on screen 1 or as game
     * over on screen 3. menuIndex 1 selects the game, so no ad slot is highlighted.
     */
    @Override
    protected final void showNotify() {
        // A new thread is started only when the previous loop has ended, so one loop runs the game.
        if (this.gameThread == null || !this.gameThread.isAlive()) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
        if (screen == 3) {
            gameState = GameCanvas.STATE_GAME_OVER;
        } else if (screen == 1) {
            gameState = GameCanvas.STATE_PAUSED;
        }
        this.menuIndex = 1;
    }

    @Override
    protected final void hideNotify() {
        super.hideNotify();
        // On return, showNotify overwrites this with PAUSED on screen 1 or GAME_OVER on screen 3.
        gameState = STATE_RUNNING;
    }

    /**
     * Draws the ad sprite in the top margin, ending at sideMargin, and in the bottom margin,
     * starting at screenHeight - sideMargin. A 2 px yellow bar marks the selected ad slot. Any
     * exception, such as a missing ad image, is swallowed so the frame still completes.
     */
    private void paintAdSprites(Graphics graphics) {
        try {
            if (this.menuIndex == 0 && adFlags[0]) {
                graphics.setColor(255, 255, 0);
                graphics.fillRect((GameCanvas.screenWidth - MainMenuCanvas.adImage.getWidth()) / 2, MainMenuCanvas.sideMargin, MainMenuCanvas.adImage.getWidth(), 2);
            } else if (this.menuIndex == this.menuOptionCount + 1 && adFlags[1]) {
                graphics.setColor(255, 255, 0);
                graphics.fillRect((GameCanvas.screenWidth - MainMenuCanvas.adImage.getWidth()) / 2, GameCanvas.screenHeight - (MainMenuCanvas.sideMargin + 2), MainMenuCanvas.adImage.getWidth(), 2);
            }

            if (adFlags[0]) {
                MainMenuCanvas.adSprite.setFrame(0);
                MainMenuCanvas.adSprite.setPosition((GameCanvas.screenWidth - MainMenuCanvas.adSprite.getWidth()) / 2, MainMenuCanvas.sideMargin - MainMenuCanvas.adSprite.getHeight());
                MainMenuCanvas.adSprite.paint(graphics);
            }
            if (adFlags[1]) {
                MainMenuCanvas.adSprite.setFrame(0);
                MainMenuCanvas.adSprite.setPosition((GameCanvas.screenWidth - MainMenuCanvas.adSprite.getWidth()) / 2, GameCanvas.screenHeight - MainMenuCanvas.sideMargin);
                MainMenuCanvas.adSprite.paint(graphics);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Side layout: the ad sprite is turned 90 degrees and drawn in the right and left margins,
     * with highlight bars as 2 px vertical strips at the inner edge of each margin.
     */
    private void paintSideSprites(Graphics graphics) {
        try {
            if (this.menuIndex == 0 && adFlags[0]) {
                graphics.setColor(255, 255, 0);
                graphics.fillRect(GameCanvas.screenWidth - (MainMenuCanvas.sideMargin + 2), (GameCanvas.screenHeight - MainMenuCanvas.adImage.getWidth()) / 2, 2, MainMenuCanvas.adImage.getWidth());

            }
            if (this.menuIndex == this.menuOptionCount + 1 && adFlags[1]) {
                graphics.setColor(255, 255, 0);
                graphics.fillRect(MainMenuCanvas.sideMargin, (GameCanvas.screenHeight - MainMenuCanvas.adImage.getWidth()) / 2, 2, MainMenuCanvas.adImage.getWidth());

            }
            if (adFlags[0]) {
                MainMenuCanvas.adSprite.setFrame(0);
                // setTransform changes the shared MainMenuCanvas.adSprite, and the transform stays
                // set for later draws elsewhere.
                MainMenuCanvas.adSprite.setTransform(Sprite.TRANS_ROT90);
                MainMenuCanvas.adSprite.setPosition(GameCanvas.screenWidth - MainMenuCanvas.sideMargin, (GameCanvas.screenHeight - MainMenuCanvas.adSprite.getHeight()) / 2);
                MainMenuCanvas.adSprite.paint(graphics);
            }
            if (adFlags[0]) {
                MainMenuCanvas.adSprite.setFrame(0);
                MainMenuCanvas.adSprite.setTransform(Sprite.TRANS_ROT90);
                MainMenuCanvas.adSprite.setPosition(MainMenuCanvas.sideMargin - MainMenuCanvas.adSprite.getWidth(), (GameCanvas.screenHeight - MainMenuCanvas.adSprite.getHeight()) / 2);
                MainMenuCanvas.adSprite.paint(graphics);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Mirror of the 90-degree side layout using a 270-degree turn. The top-ad slot is in the left
     * margin and the bottom-ad slot in the right margin, and the highlights are swapped to match.
     */
    private void paintSideSpritesAlt(Graphics graphics) {
        try {
            if (this.menuIndex == this.menuOptionCount + 1 && adFlags[1]) {
                graphics.setColor(255, 255, 0);
                graphics.fillRect(GameCanvas.screenWidth - (MainMenuCanvas.sideMargin + 2), (GameCanvas.screenHeight - MainMenuCanvas.adImage.getWidth()) / 2, 2, MainMenuCanvas.adImage.getWidth());
            }
            if (this.menuIndex == 0 && adFlags[0]) {
                graphics.setColor(255, 255, 0);
                graphics.fillRect(MainMenuCanvas.sideMargin, (GameCanvas.screenHeight - MainMenuCanvas.adImage.getWidth()) / 2, 2, MainMenuCanvas.adImage.getWidth());

            }
            if (adFlags[0]) {
                MainMenuCanvas.adSprite.setFrame(0);
                MainMenuCanvas.adSprite.setTransform(Sprite.TRANS_ROT270);
                MainMenuCanvas.adSprite.setPosition(MainMenuCanvas.sideMargin - MainMenuCanvas.adSprite.getWidth(), (GameCanvas.screenHeight - MainMenuCanvas.adSprite.getHeight()) / 2);
                MainMenuCanvas.adSprite.paint(graphics);
            }
            if (adFlags[1]) {
                MainMenuCanvas.adSprite.setFrame(0);
                MainMenuCanvas.adSprite.setTransform(Sprite.TRANS_ROT270);
                MainMenuCanvas.adSprite.setPosition(GameCanvas.screenWidth - MainMenuCanvas.sideMargin, (GameCanvas.screenHeight - MainMenuCanvas.adSprite.getHeight()) / 2);
                MainMenuCanvas.adSprite.paint(graphics);
            }
        } catch (Exception e) {

        }
    }

    // key codes: -1 up, -2 down, -3 left, -4 right, -5 fire, -7 right soft key
    @Override
    protected final void keyPressed(int keyCode) {
        // While the size differs from the one captured at construction, every key is ignored, but
        // the repaint below still runs.
        if (!sizeMismatch) {

            // On the menu screen, fire selects and up/down move the menu selection.
            if(screen == 2){
                switch (keyCode){
                    case -5:
                        menuScreen.select();
                        break;
                    case -2:
                        menuScreen.moveDown();
                        break;
                    case -1:
                        menuScreen.moveUp();
                        break;
                    default:
                        break;
                }
            }else if (screen == 4) {
                switch (keyCode) {
                    case -7:
                        this.midlet.StartMenuScreen();
                        break;
                    case -5:
                        this.confirmSelection();
                        break;
                    case -4:
                        startModeTwo();
                        break;
                    case -3:
                        startModeOne();
                        break;
                    case -2:
                        this.moveSelectionDown();
                        break;
                    case -1:
                        this.moveSelectionUp();
                        break;
                    default:
                        break;
                }
            } else {
                switch (keyCode) {
                    case -7:
                        this.midlet.StartMenuScreen();
                        break;
                    case -5:
                        this.confirmSelection();
                        break;
                    case -4:
                        // Left and right set pedal flags that paint reads on its next frame.
                        // Holding both applies both forces.
                        ++pressBalance;
                        GameCanvas.accelHeld = true;
                        break;
                    case -3:
                        --pressBalance;
                        GameCanvas.brakeHeld = true;
                        break;
                    case -2:
                        this.moveSelectionDown();
                        break;
                    case -1:
                        this.moveSelectionUp();
                        break;
                    default:
                        break;
                }
            }
        }
        // serviceRepaints blocks until paint has run. Because paint runs game logic, each key
        // press adds one extra game frame.
        repaint();
        serviceRepaints();
    }

    @Override
    protected final void keyReleased(int keyCode) {
        // Only the pedal keys have release handling, and releases on the menu screen are ignored.
        if (!sizeMismatch && screen != 2) {
            switch (keyCode) {
                case -4:
                    GameCanvas.accelHeld = false;
                    break;
                case -3:
                    GameCanvas.brakeHeld = false;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Example with both ads: 1 goes to 0 (paused on the top ad), and 0 wraps to 2 (paused on the
     * bottom ad). With ads off, the range is 1..1, so the index always returns to 1 and the game
     * runs. The range is set by resetGame.
     */
    private void moveSelectionUp() {
        --this.menuIndex;
        if (this.menuIndex < this.firstMenuIndex) {
            this.menuIndex = this.lastMenuIndex;
        }
        if (this.menuIndex == this.menuOptionCount + 1) {
            gameState = GameCanvas.STATE_PAUSED;
        } else if (this.menuIndex == 0) {
            gameState = GameCanvas.STATE_PAUSED;
        } else {
            gameState = GameCanvas.STATE_RUNNING;
        }
    }

    /**
     * Same wrap in the other direction. Example with both ads: 2 wraps to 0. Any ad slot pauses
     * the game, and slot 1 resumes it.
     */
    private void moveSelectionDown() {
        ++this.menuIndex;
        if (this.menuIndex > this.lastMenuIndex) {
            this.menuIndex = this.firstMenuIndex;
        }
        if (this.menuIndex == this.menuOptionCount + 1) {
            gameState = GameCanvas.STATE_PAUSED;
        } else if (this.menuIndex == 0) {
            gameState = GameCanvas.STATE_PAUSED;
        } else {
            gameState = GameCanvas.STATE_RUNNING;
        }
    }

    /**
     * Static, so the key and touch handlers can call it without an instance. It only sets the mode
     * and view; resetGame has already prepared the round.
     */
    private static void startModeOne() {
        theme = 1;
        screen = 1;
    }

    private static void startModeTwo() {
        theme = 2;
        screen = 1;
    }

    /**
     * With an ad slot selected, confirm opens the ad link and pauses. On screen 4 nothing else
     * happens; the mode is chosen with left or right.
     */
    private void confirmSelection() {
        if (this.menuIndex == 0 && adFlags[0]) {
            gameState = GameCanvas.STATE_PAUSED;
            midlet.mainMenu.openAdUrl();
            return;
        } else if (this.menuIndex == this.menuOptionCount + 1 && adFlags[1]) {
            midlet.mainMenu.openAdUrl();
            gameState = GameCanvas.STATE_PAUSED;
            return;
        }

        if (screen != 4) {
            if (MainMenuCanvas.pointerHeld) {
                // Outside screen 4, in touch mode, confirm steps through welcome states 0..2 into
                // RUNNING (3). Any other state returns to RUNNING.
                if(gameState < STATE_RUNNING) {
                    ++gameState;
                } else {
                    gameState = GameCanvas.STATE_RUNNING;
                }
            } else {
                // Without pointerHeld, confirm jumps straight to RUNNING, skipping any remaining
                // welcome steps.
                gameState = GameCanvas.STATE_RUNNING;
            }
        }
    }

    /**
     * Applies the same force to every live body in the world and passes the world's time step with
     * it. So forces act on the whole scene, not on one chosen body.
     */
    private void applyForce(final Force force) {
        int bodyCount = this.world.getBodyCount();
        Body[] bodies = this.world.getBodies();

        for (int i = 0; i < bodyCount; ++i) {
            bodies[i].applyForce(force, this.world.getTimeStep());
        }
    }

    /**
     * Zones are tested in order and the first match returns. The top strip left of the back icon
     * opens the ad, the bottom margin opens the ad, and the top-right icon goes back to the menu.
     * Example: a 240-wide screen with a 20 px icon gives an ad zone at x < 199 and a back zone at
     * x > 221, so taps between them fall through.
     */
    protected final void pointerPressed(int x, int y) {
        if (sizeMismatch) {
            return;
        }

        // A press in this strip opens the ad; the matching release in pointerReleased then pauses
        // the game.
        if (x > 0 && x < screenWidth - 2*ImageUtil.backIcon.getWidth()-1 && y > 0 && y < 50) {
            System.out.println("open URL");
            midlet.mainMenu.openAdUrl();
            return;
        }

        if (x > 0 && x < screenWidth && y > screenHeight - MainMenuCanvas.sideMargin) {
            System.out.println("open Bottom");
            midlet.mainMenu.openAdUrl();
            return;
        }

        if (x > screenWidth - ImageUtil.backIcon.getWidth() + 1 && y > 0 && y < 50) {
            System.out.println("Back key");
            this.ratePromptArmed = 1;
            midlet.StartMenuScreen();
            return;
        }

        if (screen == 1) {

            // Game touch zones match the drawn controls. Left and right call keyPressed, so each
            // tap also forces a repaint. Both can match only if the zones overlap.
            if(GameCanvas.gameState == STATE_RUNNING) {

                /*** LEFT ***/
                if (x > 0 && x < leftWheelSprite.getWidth() && y > canvasHeight - 2 * leftWheelSprite.getHeight() - 50 + verticalOffset && y < canvasHeight - 50 + verticalOffset) {
                    keyPressed(-3);
                }

                /*** RIGHT ***/
                if (x > canvasWidth - leftWheelSprite.getWidth() && x < canvasWidth && y > canvasHeight - 2 * leftWheelSprite.getHeight() - 50 + verticalOffset && y < canvasHeight - 50 + verticalOffset) {
                    keyPressed(-4);
                }
                
                /*** BOOST ***/
                if (x > screenWidth - 2 * leftWheelSprite.getWidth() - cylinderSprite.getWidth() && x < screenWidth - 2 * leftWheelSprite.getWidth() && y > screenHeight - 2 * cylinderSprite.getHeight() - 50 + verticalOffset && y < screenHeight - 50 + verticalOffset) {
                    // Boost releases both pedals so their forces stop, then returns, so nothing
                    // else handles this tap.
                    keyReleased(-3);
                    keyReleased(-4);
                    GameCanvas.boostActive = true;
                    return;
                }
            } else {

                //UnPause
                if(gameState <= STATE_RUNNING) {
                    if (x > 0 && x < screenWidth - ImageUtil.backIcon.getWidth() && y > 50 - MainMenuCanvas.sideMargin && y < screenHeight - 50 + verticalOffset) {
                        ++gameState;
                    }
                } else {
                    // Any other state, such as paused or fuel full, resumes RUNNING on a tap
                    // anywhere between the margins.
                    if (x > 0 && x < screenWidth && y > 50 - MainMenuCanvas.sideMargin && y < screenHeight - 50 + MainMenuCanvas.sideMargin) {
                        gameState = GameCanvas.STATE_RUNNING;
                    }
                }
            }
        } else if (screen == 4) {
            // The left half picks theme 1 and the right half theme 2. The 2 px column around the
            // centre matches neither; for a width of 240 that is x from 119 to 121.
            if (x > 0 && x < screenWidth / 2 - 1 && y > 50 - this.verticalOffset && y < screenHeight - 100 + this.verticalOffset) {
                GameCanvas.startModeOne();
            }
            if (x > screenWidth / 2 + 1 && x < screenWidth && y > 50 - this.verticalOffset && y < screenHeight - 100 + this.verticalOffset) {
                GameCanvas.startModeTwo();
            }
        } else if (screen == 2) {
            menuScreen.setTouch(x, y);
        }
    }

    /**
     * Releasing a touch in the top strip pauses and re-arms the rate prompt, and releasing in the
     * bottom margin pauses. Every release then clears both pedals, so lifting any touch stops
     * accelerating and braking.
     */
    protected final void pointerReleased(int x, int y) {
        if (sizeMismatch) {
            return;
        }

        if (x > 0 && x < screenWidth - 2*ImageUtil.backIcon.getWidth()-1 && y > 0 && y < 50) {
            gameState = GameCanvas.STATE_PAUSED;
            this.ratePromptArmed = 1;
        } else if (x > 0 && x < screenWidth && y > screenHeight - MainMenuCanvas.sideMargin) {
            gameState = GameCanvas.STATE_PAUSED;
        }

        this.keyReleased(-3);
        this.keyReleased(-4);
    }

    /**
     * Game loop. It ends when world becomes null, and showNotify starts a new one if this thread
     * has ended. repaint() only queues a paint, so the game logic in paint runs on the UI thread,
     * not in this loop.
     */
    @Override
    public final void run() {
        while (this.world != null) {
            // Example: if update and repaint take 15 ms, the loop sleeps 25 ms; if they take 60
            // ms, it sleeps 0 and the next frame starts at once.
            long currentTimeMillis = System.currentTimeMillis();
            final long targetFrameMillis = 40L;
            if (this.world != null) {
                this.world.update();
            }
            this.repaint();
            // Wheel and flame animations advance only while a pedal is held, so they freeze while
            // coasting or boosting.
            if (GameCanvas.brakeHeld || GameCanvas.accelHeld) {
                this.wheelSprite.nextFrame();
                this.wheelSprite2.nextFrame();
                this.fireSprite.nextFrame();
                this.fireSprite1.nextFrame();
            }
            // The loop sleeps what is left of targetFrameMillis, so frames come at most 25 a second.
            currentTimeMillis = Math.max(targetFrameMillis - (System.currentTimeMillis() - currentTimeMillis), 0L);
            try {
                Thread.sleep(currentTimeMillis);
            }catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
