/*
 * Drives the game: one thread runs a frame loop of about 40 ms that autosaves every five minutes,
 * hands queued key events to the current Scene, applies any pendingCommand that switches scenes,
 * updates the scene, starts requested music and repaints. Key events arrive on the system event
 * thread and are buffered in a synchronized ring, so they reach scenes only on the game thread.
 * Painting blacks out the margins when flagged and then lets the scene draw inside a centered 208
 * by 208 area. Static helpers draw tiled fills and capped label boxes, and loadAssets lazily loads
 * image groups into shared static fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MainCanvas extends Canvas implements Runnable, Tables {
    private Thread gameThread = null;
    private boolean running = false;
    public Scene currentScene;
    public Scene savedScene;
    public StateScreen menuScreen;
    public MainScreen gameScreen;
    public KeypadScreen shopScreen;
    public long lastAutosaveTime = 0L;
    SoundPlayer sound;
    /**
     * Scene-switch request that processCommand reads and clears once per frame; -1 means no
     * request.
     */
    static byte pendingCommand = -1;
    /**
     * Off-screen 208 by 208 image; processCommand draws the menu background into it before
     * entering the shop scene.
     */
    protected static Image backBuffer;
    /**
     * Left and top margins that center the 208 by 208 play area on the screen.
     */
    int offsetX;
    int offsetY;
    int screenWidth;
    int screenHeight;
    /**
     * Set when the black margins must be repainted; paint clears it after filling them.
     */
    public boolean borderDirty = true;
    public static boolean shown = false;
    long sleepTime;
    long frameEndTime;
    /**
     * Ring buffer of key codes, paired by slot with keyModes, where mode 0 is a press and mode 2 a
     * repeat.
     */
    private int[] keyQueue = new int[10];
    private int[] keyModes = new int[10];
    /**
     * Slot the next key is written to.
     */
    private int queueHead;
    /**
     * Number of keys waiting; enqueueKey lets it pass 10, in which case the oldest slots have
     * already been overwritten and dispatchKeys clamps it back to 10.
     */
    private int queueCount;
    /**
     * Game action of the key being dispatched, set before the scene handler runs so the handler
     * can read it.
     */
    public static int gameAction = 0;
    public static SpriteSheet assetsSheet = null;
    public static Image oberonImage = null;
    public static Image splashImage = null;
    public static Image[] tankImages;
    public static Image isolationTankImage = null;
    public static Image isolaImage = null;
    public static Image salesImage = null;
    public static SpriteSheet fishSheet = null;
    public static SpriteSheet finsSheet = null;
    public static Image trhopyBallImage = null;
    public static SpriteSheet supplyAnimSheet = null;
    public static SpriteSheet storeSheet = null;
    public static SpriteSheet suppliesSheet = null;
    public static SpriteSheet peopleSheet = null;
    /**
     * Let the oberon and splash images load at most once, even if their fields are later set back
     * to null.
     */
    private static boolean oberonPending = true;
    private static boolean splashPending = true;

    public MainCanvas() {
        MainMidlet.instance.font = new BitmapFont("/1.dat");
        this.setFullScreenMode(true);
        this.sound = new SoundPlayer();
        this.screenHeight = this.getHeight();
        this.screenWidth = this.getWidth();
        // getHeight is overridden to return 208, so screenHeight is 208 and offsetY is 0; on a 240
        // pixel wide screen offsetX is (240 - 208) / 2 = 16.
        this.offsetX = this.screenWidth - 208 >> 1;
        this.offsetY = this.screenHeight - 208 >> 1;
        this.menuScreen = new StateScreen(this, 30);
        this.gameScreen = new MainScreen(this, 0);
        this.shopScreen = new KeypadScreen(this);
    }

    private void changeScene(Scene scene, int enterState) {
        // Pending keys are dropped on every call, even when the scene stays the same.
        this.clearKeyQueue();
        // Asking for the scene already shown neither exits nor re-enters it, so enterState is
        // ignored in that case.
        if (this.currentScene != scene) {
            if (this.currentScene != null) {
                this.currentScene.exit();
            }

            this.currentScene = scene;
            this.currentScene.enter(enterState);
        }

    }

    public final void start() {
        // The menu scene is entered before the thread starts, so run has a currentScene from its
        // first frame.
        this.changeScene(this.menuScreen, 30);
        // Only the first call creates the thread; later calls just re-enter the menu.
        if (this.gameThread == null) {
            this.running = true;
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }

    }

    public final void stop() {
        // run checks this flag at the top of each frame and again after processCommand, so the
        // loop ends within one frame.
        this.running = false;
    }

    public final void run() {
        while (this.running) {
            try {
                long frameStart = System.currentTimeMillis();
                // lastAutosaveTime starts at 0, so the first frame saves; after that a save
                // happens once more than 300000 ms have passed.
                if (this.lastAutosaveTime + 300000L < frameStart) {
                    GameSave.saveGame();
                    this.lastAutosaveTime = frameStart;
                }

                // Keys are handled before the pending command, so a command set during key
                // handling is applied in the same frame.
                this.dispatchKeys();
                this.processCommand();
                // Once running has been cleared, the frame returns without updating or painting.
                if (!this.running) {
                    return;
                }

                this.currentScene.update();
                // Starts any track a scene requested during this frame.
                this.sound.startPlayback();
                this.repaint();
                // serviceRepaints waits until paint has run, so the measured frame time includes
                // drawing.
                this.serviceRepaints();
                this.frameEndTime = System.currentTimeMillis();
                // Aims at 40 ms per frame: a frame that took 15 ms sleeps 25 ms; if the clock
                // stepped back, the result is capped at 40.
                this.sleepTime = 40L - (this.frameEndTime - frameStart);
                if (this.sleepTime > 40L) {
                    this.sleepTime = 40L;
                }

                // A frame that used 40 ms or more only yields.
                if (this.sleepTime > 0L) {
                    Thread.sleep(this.sleepTime);
                } else {
                    Thread.yield();
                }
            } catch (Exception e) {
            }
        }
    }

    public final synchronized void paint(Graphics graphics) {
        // The clip is reset to the full screen so the margin fills are not cut by a clip left from
        // the previous paint.
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(0);
        // Margins are filled only when flagged, after construction or showNotify, because the clip
        // below keeps the scene inside its own area.
        if (this.borderDirty) {
            graphics.fillRect(0, 0, this.offsetX, this.screenHeight);
            graphics.fillRect(this.screenWidth - this.offsetX, 0, this.offsetX, this.screenHeight);
            // Top and bottom strips use half the spare height, the same value as offsetY; the
            // bottom strip is 2 px taller.
            graphics.fillRect(this.offsetX, 0, 208, this.screenHeight - 208 >> 1);
            graphics.fillRect(this.offsetX, this.screenHeight - (this.screenHeight - 208 >> 1), 208, (this.screenHeight - 208 >> 1) + 2);
            this.borderDirty = false;
        }

        // After translating and clipping, the scene draws in 0 to 207 coordinates and cannot reach
        // the margins.
        graphics.translate(this.offsetX, this.offsetY);
        graphics.setClip(0, 0, 208, 208);
        this.currentScene.render(graphics);
    }

    // Fills the area with tiles; a non-zero edgeSrcX draws a left edge column first.
    public static void drawTiled(Graphics graphics, SpriteSheet sheet, int srcX, int srcY, int x, int y, int width, int height, int tileWidth, int tileHeight, int edgeSrcX) {
        // Full rows plus a leftover partial row: height 20 with tileHeight 12 gives one row and an
        // 8 px row.
        int rows = height / tileHeight;
        int lastRowHeight = height % tileHeight;
        int rowY = y;
        if (edgeSrcX != 0) {
            int edgeWidth;
            // The edge column is the part of the tile from edgeSrcX to its right side, no wider
            // than the area: tileWidth 12, edgeSrcX 4 and width 30 give 8 px.
            if (tileWidth - edgeSrcX >= width) {
                edgeWidth = width;
            } else {
                edgeWidth = tileWidth - edgeSrcX;
            }

            for(int row = 0; row < rows; ++row) {
                sheet.drawFrame(graphics, edgeSrcX, srcY, x, rowY, edgeWidth, tileHeight);
                rowY += tileHeight;
            }

            if (lastRowHeight > 0) {
                sheet.drawFrame(graphics, edgeSrcX, srcY, x, rowY, edgeWidth, lastRowHeight);
            }

            // The rest of the area is filled from srcX, starting right of the edge column; in the
            // example 22 px remain.
            x += edgeWidth;
            width -= edgeWidth;
        }

        rowY = y;
        // 22 px with 12 px tiles gives one full column and a 10 px column taken from the left part
        // of the tile.
        int columns = width / tileWidth;
        int lastColumnWidth = width % tileWidth;

        for(int row = 0; row < rows; ++row) {
            for(int column = 0; column < columns; ++column) {
                sheet.drawFrame(graphics, srcX, srcY, x + column * tileWidth, rowY, tileWidth, tileHeight);
            }

            if (lastColumnWidth > 0) {
                sheet.drawFrame(graphics, srcX, srcY, x + columns * tileWidth, rowY, lastColumnWidth, tileHeight);
            }

            rowY += tileHeight;
        }

        // The bottom partial row uses the same column split, with lastRowHeight as its height.
        if (lastRowHeight > 0) {
            for(int column = 0; column < columns; ++column) {
                sheet.drawFrame(graphics, srcX, srcY, x + column * tileWidth, rowY, tileWidth, lastRowHeight);
            }

            if (lastColumnWidth > 0) {
                sheet.drawFrame(graphics, srcX, srcY, x + columns * tileWidth, rowY, lastColumnWidth, lastRowHeight);
            }
        }

    }

    public static void drawLabeledBox(Graphics graphics, SpriteSheet sheet, int x, int y, int width, int anchor, int style, byte[] text) {
        drawLabeledBoxAt(graphics, sheet, x, y, width, anchor, style, text, 0, 0);
    }

    public static void drawLabeledBoxAt(Graphics graphics, SpriteSheet sheet, int x, int y, int width, int anchor, int style, byte[] text, int textDx, int textDy) {
        int left = x;
        // anchor 1 centers the box on x, 2 puts its right edge at x, and any other value keeps x
        // as the left edge; width 60 at x 100 with anchor 1 starts at 70.
        if (anchor == 1) {
            left = x - width / 2;
        } else if (anchor == 2) {
            left = x - width;
        }

        // Per-style tables in GameSave give cap size and sheet positions; the right cap is taken
        // from the sheet just right of the left cap.
        int capWidth = GameSave.boxCapWidths[style];
        int boxHeight = GameSave.boxHeights[style];
        sheet.drawFrame(graphics, GameSave.boxCapX[style], GameSave.boxCapY[style], left, y, capWidth, boxHeight);
        sheet.drawFrame(graphics, GameSave.boxCapX[style] + capWidth, GameSave.boxCapY[style], left + width - capWidth, y, capWidth, boxHeight);
        // The middle between the caps is tiled with 12 px wide tiles, so width 60 with 8 px caps
        // fills 44 px.
        drawTiled(graphics, sheet, GameSave.boxTileX[style], GameSave.boxTileY[style], left + capWidth, y, width - 2 * capWidth, boxHeight, 12, boxHeight, 0);
        if (text != null) {
            BitmapFont font = MainMidlet.instance.font;
            // The shared font's set and glyph row are changed here and stay changed for any later
            // drawing.
            font.currentSet = GameSave.boxFontSets[style];
            font.glyphRow = GameSave.boxGlyphRows[style];
            // Text is centered on the box middle plus textDx, and vertically by half the spare
            // height: boxHeight 16 and line height 10 put it 3 px below y plus textDy.
            font.drawText(graphics, text, left + (width >> 1) + textDx, y + textDy + (boxHeight - font.getLineHeight() >> 1), Graphics.HCENTER);
        }

    }

    protected final void showNotify() {
        shown = true;
        // When the canvas is shown again, the scene is re-entered with its own enter state and the
        // margins are flagged for repainting.
        if (this.currentScene != null) {
            this.currentScene.enter(this.currentScene.getEnterState());
            this.borderDirty = true;
        }

    }

    protected final void hideNotify() {
        shown = false;
        // Music stops and the scene is marked suspended; command 8 in processCommand clears that
        // flag when it restores savedScene.
        this.sound.stopPlayback(true);
        this.currentScene.setSuspended(true);
    }

    private void processCommand() {
        // Each case switches scene with a specific enter state; the command is reset to -1
        // afterwards so it runs once, and values without a case do nothing.
        switch(pendingCommand) {
            case 0:
                // Saves right after the game scene has been entered.
                this.changeScene(this.gameScreen, 25);
                GameSave.saveGame();
                break;
            case 1:
                // Requests track 3 (menu.mid) looping before switching to the menu.
                this.sound.requestTrack(3, true);
                this.changeScene(this.menuScreen, 32);
                break;
            case 2:
                StateScreen.listReady = false;
                // Returns to the game scene at the state it last had.
                this.changeScene(this.gameScreen, this.gameScreen.screenState);
                break;
            case 3:
                // The current scene is remembered so command 8 can return to it.
                this.savedScene = this.currentScene;
                this.changeScene(this.menuScreen, 40);
                break;
            case 6:
                // The menu background is drawn into backBuffer before the shop scene is entered.
                this.menuScreen.drawBackground(backBuffer.getGraphics());
                this.changeScene(this.shopScreen, 5);
                break;
            case 8:
                // Needs savedScene set by command 3 or 9 first; the scene is unsuspended and
                // re-entered with its own enter state.
                this.savedScene.setSuspended(false);
                this.changeScene(this.savedScene, this.savedScene.getEnterState());
                break;
            case 9:
                // Saves, then opens the menu at state 49, remembering the current scene as command
                // 3 does.
                GameSave.saveGame();
                this.savedScene = this.currentScene;
                this.changeScene(this.menuScreen, 49);
                break;
            case 12:
                MainMidlet.instance.quit();
        }

        pendingCommand = -1;
    }

    public final void keyPressed(int keyCode) {
        this.enqueueKey(keyCode, 0);
    }

    public final void keyRepeated(int keyCode) {
        this.enqueueKey(keyCode, 2);
    }

    private synchronized void clearKeyQueue() {
        this.queueCount = 0;
        this.queueHead = 0;
    }

    private synchronized void enqueueKey(int keyCode, int mode) {
        // Writes at head and advances modulo 10 without a bound check, so an 11th key before
        // dispatch overwrites the oldest one.
        this.keyQueue[this.queueHead] = keyCode;
        this.keyModes[this.queueHead] = mode;
        this.queueHead = (this.queueHead + 1) % 10;
        ++this.queueCount;
    }

    private synchronized void dispatchKeys() {
        if (this.queueCount > 10) {
            this.queueCount = 10;
        }

        while(this.queueCount > 0) {
            // The oldest pending key sits queueCount slots behind head: head 3 with 2 pending
            // reads slot 1, then slot 2.
            int index = (10 + this.queueHead - this.queueCount) % 10;
            int keyCode = this.keyQueue[index];
            int mode = this.keyModes[index];
            --this.queueCount;
            gameAction = this.getGameAction(keyCode);
            switch(mode) {
                case 0:
                    this.currentScene.onKeyPressed(keyCode);
                    break;
                case 2:
                    this.currentScene.onKeyRepeated(keyCode);
                    break;
                default:
                    break;
            }

            // When a handler asks to exit, the remaining keys are discarded so they do not reach
            // the scene being left.
            if (this.currentScene.exitRequested) {
                this.queueCount = 0;
                return;
            }
        }

    }

    /**
     * Returns 0 instead of throwing when the platform rejects the key code.
     */
    public final int getGameAction(int keyCode) {
        int action = 0;

        try {
            action = super.getGameAction(keyCode);
        } catch (Exception e) {
            action = 0;
        }

        return action;
    }

    /**
     * Reports 208 as the height whatever the display, which also sets screenHeight and offsetY in
     * the constructor.
     */
    public final int getHeight() {
        return 208;
    }

    /**
     * Loads one group of images into the static fields, skipping any already loaded, so repeated
     * calls are cheap; groups 0 and 1 both include the fish and fins sheets. An exception from any
     * load ends the call, leaving later images in that group unloaded.
     */
    public static void loadAssets(int group) {
        try {
            switch(group) {
                case 0:
                    if (assetsSheet == null) {
                        assetsSheet = new SpriteSheet("/assets.png");
                    }

                    if (fishSheet == null) {
                        fishSheet = new SpriteSheet("/fish.png");
                    }

                    if (finsSheet == null) {
                        finsSheet = new SpriteSheet("/fins.png");
                    }
                    break;
                case 1:
                    if (tankImages == null) {
                        tankImages = new Image[3];
                    }

                    for(int i = 0; i < 3; ++i) {
                        if (tankImages[i] == null) {
                            tankImages[i] = Image.createImage("/tank" + (i + 1) + ".png");
                        }
                    }

                    if (isolationTankImage == null) {
                        isolationTankImage = Image.createImage("/isolation_tank.png");
                    }

                    if (fishSheet == null) {
                        fishSheet = new SpriteSheet("/fish.png");
                    }

                    if (finsSheet == null) {
                        finsSheet = new SpriteSheet("/fins.png");
                    }

                    if (supplyAnimSheet == null) {
                        supplyAnimSheet = new SpriteSheet("/supply_animations.png");
                    }

                    if (storeSheet == null) {
                        storeSheet = new SpriteSheet("/store.png");
                    }

                    if (suppliesSheet == null) {
                        suppliesSheet = new SpriteSheet("/supllies_big.png");
                    }

                    if (peopleSheet == null) {
                        peopleSheet = new SpriteSheet("/people.png");
                    }
                    break;
                case 2:
                    if (salesImage == null) {
                        salesImage = Image.createImage("/sales.png");
                    }
                    break;
                case 3:
                    // Once loaded, oberonPending stays false, so this image is not loaded again
                    // even if oberonImage is later nulled.
                    if (oberonImage == null && oberonPending) {
                        oberonImage = Image.createImage("/oberon.png");
                        oberonPending = false;
                    }
                    break;
                case 4:
                    if (splashImage == null && splashPending) {
                        splashImage = Image.createImage("/splash.png");
                        splashPending = false;
                    }
                    break;
                case 5:
                    if (isolaImage == null) {
                        isolaImage = Image.createImage("/isola.png");
                    }
                    break;
                case 6:
                    if (trhopyBallImage == null) {
                        trhopyBallImage = Image.createImage("/trhopy_ball.png");
                    }
            }
        } catch (Exception e) {
        }

    }

    static {
        // Created once at class load and shared by every instance.
        backBuffer = Image.createImage(208, 208);
    }
}
