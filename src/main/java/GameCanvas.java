/*
 * Runs the game on its own thread: each loop autosaves every five minutes, drains keys queued by
 * the platform key callbacks, applies one pending screen command, updates the current GameScreen,
 * ticks audio, then repaints and sleeps to hold a 40 ms frame. Painting draws into a 240 by 320
 * area centred on the display, or shows a rotate message in landscape, or a pause overlay while
 * paused. Screens switch only through changeScreen, which calls onExit on the old screen and
 * onEnter on the new one. Static fields hold lazily loaded sheets and images that loadImages fills
 * by group.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable, Lifecycle {
    private Thread thread = null;
    private boolean running = false;
    
    public GameScreen currentScreen;
    public GameScreen savedScreen;
    
    public TankScreen menuScreen;
    public TitleScreen gameScreen;
    public IntroScreen shopScreen;
    
    /**
     * Starts at 0, so the first loop iteration always saves right away.
     */
    public long lastSaveTime = 0;
    
    AudioPlayer audioPlayer;
    
    // command for the game loop, -1 if none
    static byte pendingCommand = -1;
    
    /**
     * Shared 240 by 320 buffer; command 6 draws the menu background into it before opening the
     * shop screen.
     */
    protected static Image offscreenImage = Image.createImage(240, 320);
    
    //offset to center screen
    int offsetX;
    int offsetY;
    
    int screenWidth;
    int screenHeight;
    
    /**
     * Set by showNotify and consumed by paint, which blacks out the borders once per set.
     */
    public boolean needsClear = true;
    
    public static boolean isShown = false;
    
    long sleepMillis;
    long frameEndTime;
    /**
     * Ring buffer of the last 10 key codes and their types (0 press, 2 repeat); queueTail is the
     * next write slot and queueSize the count not yet handled.
     */
    private int[] keyQueue = new int[10];
    private int[] keyTypeQueue = new int[10];
    
    private int queueTail;
    private int queueSize;
    /**
     * The canvas's own pause, toggled by keys -8 and -7 in processKeyQueue; while set, run skips
     * commands and screen updates and paint draws the pause overlay.
     */
    private boolean paused;
    
    // Game
    public static int lastGameAction = 0;
    
    public static Sprite assetsSheet = null;
    
    public static Image oberonImage = null;
    public static Image splashImage = null;
    
    public static Image[] tankImages = null;
    
    public static Image isolationTankImage = null;
    public static Image isolaImage = null;
    public static Image salesImage = null;
    
    public static Sprite fishSheet = null;
    public static Sprite finSheet = null;
    
    public static Image trhopyBallImage = null;
    
    public static Sprite supplySheet = null;
    public static Sprite storeSheet = null;
    public static Sprite suppliesBigSheet = null;
    public static Sprite peopleSheet = null;
    
    public static Image tankTopImage = null; 

    
    // game menu tanks
    public static Image menuTankImage = null;
    public static Image gameMenuTankImage = null;
    
    
    /**
     * Cleared only after a successful load, so loadImages never reloads these two images even if
     * their fields are set back to null.
     */
    private static boolean oberonPending = true;
    private static boolean splashPending = true;
    
    
    /**
     * True when the display is wider than tall, which is the state in which play is blocked and a
     * rotate message is shown.
     */
    boolean isLandscape = getWidth() > getHeight();
    
    public GameCanvas() {
        ObrFT.instance.font = new DataFont("/1.dat");
        // Called before setSize reads getWidth and getHeight.
        setFullScreenMode(true);
        
        
        
        
        audioPlayer = new AudioPlayer();
        
        setSize(getWidth(), getHeight());
        
        menuScreen = new TankScreen(this, 30);
        gameScreen = new TitleScreen(this, 0);
        shopScreen = new IntroScreen(this);
    }
    
    private void setSize(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        // Centres the fixed 240 by 320 play area; e.g. a 360 by 640 display gives offsets 60 and
        // 160, and a smaller display gives negative offsets.
        offsetX = (screenWidth - 240) >> 1;
        offsetY = (screenHeight - 320) >> 1;
    }
    
    private void changeScreen(GameScreen screen, int id){
        // Queued keys are dropped on every call, even when screen is already current; in that case
        // onEnter is not called again, so id has no effect.
        clearKeyQueue();
        if(currentScreen != screen) {
            if (currentScreen != null) {
                currentScreen.onExit();
            }
            currentScreen = screen;
            currentScreen.onEnter(id);
        }
    }
    
    public final void start() {
        changeScreen(menuScreen, 30);
        
        // Only the first call creates the thread; later calls just switch back to the menu screen.
        if(thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();  
        }
    }
    
    
    public final void run() {
        while(running) {
            try {
                long now = System.currentTimeMillis();
                
                // Five minutes in milliseconds.
                if(lastSaveTime + 1000 * 60 * 5 < now) {
                    GameState.saveGame();
                    lastSaveTime = now;
                }
                
                processKeyQueue();
                
                if(!paused) {
                    // Commands are applied before update, so a newly entered screen gets its first
                    // update in the same frame; the check below ends run if running became false
                    // during the command.
                    updateState();                
                    if(!running) {
                        return;
                    }
                    currentScreen.update(now);
                }
                
                //update audio
                audioPlayer.tick();
                
                // renderizado
                repaint();
                // serviceRepaints blocks until paint has finished, so the frame time measured
                // below includes drawing.
                serviceRepaints();

                
                frameEndTime = System.currentTimeMillis();
                // Sleeps whatever is left of a 40 ms frame, e.g. a frame that took 15 ms sleeps 25
                // ms; the cap covers a clock that moved backwards, and an overrun only yields.
                sleepMillis = 40 - (frameEndTime - now);
                if (sleepMillis > 40) {
                    sleepMillis = 40;
                }
                if (sleepMillis > 0)
                    Thread.sleep(sleepMillis);
                else
                    Thread.yield();
            } catch(Exception ex) {            
            }
        }
    }
    
    
    public final synchronized void paint(Graphics g) {
        // Turning into landscape runs hideNotify then showNotify once, pausing the screen and
        // re-entering it; staying in landscape does neither again.
        if(getWidth() > getHeight()) {
            
            if(!isLandscape) {
                isLandscape = true;
                hideNotify();
                showNotify();
            }
        } else {
            isLandscape = false;
        }
        if(isLandscape) {
            // ask the user to rotate the device
            String msg[] = new String[5];
            msg[0] = "Switch to Portrait";
            msg[1] = "Passe en mode portrait";
            msg[2] = "Passa a display verticale";
            msg[3] = "Ins Hochformat wechseln";
            msg[4] = "Cambiar a vertical";
            
            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), getHeight());
            
            g.setColor(0xffffff);
            
            int y = (getHeight() / (g.getFont().getHeight() * msg.length)) + 2 * g.getFont().getHeight();
            
            // All five lines share one left edge, computed from the width of the third message,
            // and step down by the default font height plus 5.
            for (int i = 0; i < msg.length; i++) {
                g.drawString(msg[i], (getWidth() >> 1) - (g.getFont().stringWidth(msg[2]) >> 1), y, Graphics.TOP | Graphics.LEFT);
                y += 5 + Font.getDefaultFont().getHeight();
            }
        
            return;
        }
                
        
        // This first clip covers the whole display so the border fills can reach outside the play
        // area.
        g.setClip(0, 0, screenWidth, screenHeight);
        
        g.setColor(0);
        
        if(needsClear) {
            // clear the borders around the play area
            g.fillRect(0, 0, offsetX, screenHeight);
            g.fillRect(screenWidth - offsetX, 0, offsetX, screenHeight);
            g.fillRect(offsetX, 0, 240, (screenHeight - 320) >> 1);
            // The bottom strip starts where the play area ends and is 2 pixels taller than the top
            // one.
            g.fillRect(offsetX, screenHeight - ((screenHeight - 320) >> 1), 240, ((screenHeight - 320) >> 1) + 2);
            
            needsClear = false;
        }
        
        // From here on screens draw in fixed 0..240 by 0..320 coordinates, clipped to the play
        // area.
        g.translate(offsetX, offsetY);
        g.setClip(0, 0, 240, 320);
        
        
        if(paused) {
            // load images
            loadImages(0);
            
            //draw the menu background
            menuScreen.drawBackground(g);
            
            DataFont f = ObrFT.instance.font;
            if(!f.loaded) {
                // If the font is not loaded yet, it is loaded from the slot GameState.getSlot(0)
                // reports, falling back to slot 0 when that is negative.
                int slot = GameState.getSlot(0);
                if(slot < 0) {
                    slot = 0;
                }
                f.extern(slot);
            }
            f.style = 0;
            f.getScrollY = 0;
            byte[] pausedText = f.getText(28, 192, f.style);
            // (120, 160) is the centre of the 240 by 320 area.
            f.drawString(g, pausedText, 120, 160, Graphics.VCENTER | Graphics.HCENTER, 0);
            menuScreen.drawMenu(g, f.getString(9), f.getString(42), f.getString(43));
            
            return;
        }
        
        //draw current screen
        currentScreen.render(g);
    }
    
    /**
     * Fills a w by h rectangle at (x, y) by repeating the tileW by tileH frame at (srcX, srcY),
     * with partial tiles for the right and bottom remainders; e.g. w 30 and h 20 with a 12 by 12
     * tile give 2 full columns plus a 6 wide one, and 1 full row plus an 8 high one.
     */
    public final static void drawTiled(Graphics g, Sprite sheet, int srcX, int srcY, int x, int y, int w, int h, int tileW, int tileH, int cutOffset){
        int rows;
        int cols;
        
        rows = h / tileH;
        int vRest = h % tileH;
        int rowY = y;
        
        // A nonzero cutOffset first draws a narrower left column whose source x is cutOffset and
        // whose width is tileW minus cutOffset, capped at w; the rest of the rectangle then starts
        // after that column.
        if(cutOffset != 0) {
            int firstColW = tileW - cutOffset >= w ? w : tileW - cutOffset;
            for(int r = 0; r < rows; r++) {
                
                sheet.drawFrame(g, cutOffset, srcY, x, rowY, firstColW, tileH);
                rowY += tileH;
            }
            
            if(vRest > 0){
                sheet.drawFrame(g, cutOffset, srcY, x, rowY, firstColW, vRest);
            }
            x += firstColW;
            w -= firstColW;
            
        }
        
        
        int startY = y;
        
        cols = w / tileW;
        int hRest = w % tileW;
        
        for(int r = 0; r < rows; r++) {
            for(int c = 0; c < cols; c++) {
                sheet.drawFrame(g, srcX, srcY, x + c * tileW, startY, tileW, tileH);
            }
            
            if(hRest > 0){
                sheet.drawFrame(g, srcX, srcY, x + cols * tileW, startY, hRest, tileH);
            }
            startY += tileH;
        }
        
        if(vRest > 0){
            for(int c = 0; c < cols; c++) {
                sheet.drawFrame(g, srcX, srcY, x + c * tileW, startY, tileW, vRest);
            }
            
            if(hRest > 0){
                sheet.drawFrame(g, srcX, srcY, x + cols * tileW, startY, hRest, vRest);
            }
        }
    }
    
    
    public final static void drawLabeledBar(Graphics g, Sprite mainSet, int x, int y, int w, int align, int id, byte[] txt) {
        drawLabeledBarAt(g, mainSet, x, y, w, align, id, txt, 0, 0);
    }
            
    public final static void drawLabeledBarAt(Graphics g, Sprite mainSet, int x, int y, int w, int align, int id, byte[] txt, int dx, int dy) {
        // align 1 centres the bar on x and 2 right-aligns it at x, e.g. x 120 and w 100 with align
        // 1 start at 70; any other value keeps x as the left edge.
        if(align == 1) {
            x -= w / 2;
        } else if(align == 2) {
            x -= w;
        }
        
        
        // Cap width, height and source positions all come from GameState tables indexed by id.
        final int buttonWidth = GameState.boxCapWidths[id];
        final int buttonHeight = GameState.heights[id];
        int srcX = GameState.boxCapX[id];
        
        // draw left icon and right icon
        
        mainSet.drawFrame(g, srcX, GameState.boxCapY[id], x, y, buttonWidth, buttonHeight);
        
        // The right cap frame comes right after the left one, at srcX plus buttonWidth.
        srcX += buttonWidth;
        mainSet.drawFrame(g, srcX, GameState.boxCapY[id], x + w - buttonWidth, y, buttonWidth, buttonHeight);
        
        // The middle between the two caps is filled with 12 pixel wide tiles.
        drawTiled(g, mainSet, GameState.boxTileX[id], GameState.boxTileY[id], x + buttonWidth, y, w - buttonWidth * 2, buttonHeight, 12, buttonHeight, 0);
        
        if(txt != null) {
            DataFont f = ObrFT.instance.font;
            f.style = GameState.boxFontSets[id];
            f.getScrollY = GameState.flagsB[id];
            // Text is centred horizontally on the bar and vertically within its height, then moved
            // by dx and dy.
            f.drawString(g, txt, x + (w >> 1) + dx, y + dy + ((buttonHeight - f.getHeight()) >> 1), Graphics.HCENTER);
        }
    }
    
    
    protected final void showNotify() {
        isShown = true;
        if(currentScreen != null) {
            // Re-enters the current screen with the state it reports and marks the borders for
            // clearing.
            currentScreen.onEnter(currentScreen.getEnterState());
            needsClear = true;
        } 
    }
    
    protected final void hideNotify() {
        isShown = false;
        audioPlayer.setMuted(true);
        currentScreen.setPaused(true);
    }
    
    
    // handle the pending command
    private void updateState() {
        // Each command is applied at most once, since pendingCommand is reset to -1 after the
        // switch; values not listed are ignored.
        switch(pendingCommand) {
            case 0:
                changeScreen(gameScreen, 25);
                GameState.saveGame();
                break;
            case 2:               
                TankScreen.active = false;
                changeScreen(gameScreen, gameScreen.enterDelay);   
                break;
            case 1:
                //Open menu
                audioPlayer.play(3, true);
                changeScreen(menuScreen, 32);
                break;
            case 6:
                // The menu background is drawn into offscreenImage before switching to the shop
                // screen.
                menuScreen.drawBackground(offscreenImage.getGraphics());
                changeScreen(shopScreen, 5);    
                break;
            case 3:
                // Commands 3 and 9 remember the screen being left so that command 8 can return to
                // it with its own enter state.
                savedScreen = currentScreen;
                //Open menu
                changeScreen(menuScreen, 40);     
                break;
            case 8:               
                savedScreen.setPaused(false);
                changeScreen(savedScreen, savedScreen.getEnterState());
                break;
            case 9:
                GameState.saveGame();
                savedScreen = currentScreen;
                //Open menu
                changeScreen(menuScreen, 49);    
                break;
            case 12:
                ObrFT.instance.exit();
            break;

        }     
        pendingCommand = -1;
    }
    
    public final void keyPressed(int key) {
	// Presses are dropped while the display is landscape.
	if(this.isLandscape) 
	    return;
        
        queueKey(key, 0);        
    }

    public final void keyRepeated(int key) {
        queueKey(key, 2);
    }
    
    private synchronized void clearKeyQueue() {
        queueSize = 0;
        queueTail = 0;
    }
    
    /**
     * Synchronized with the other queue methods and paint on the canvas monitor, so the platform
     * key thread and the game thread never interleave queue updates.
     */
    private synchronized void queueKey(int key, int type) {
        keyQueue[queueTail] = key;
        keyTypeQueue[queueTail] = type;
        
        // circular increment
        queueTail = (queueTail + 1) % 10;
        // queueSize may pass 10 here; the oldest entries get overwritten and processKeyQueue trims
        // the count back to 10.
        queueSize++;
    }
    
    private synchronized void processKeyQueue() {
        if(queueSize > 10) {
            queueSize = 10;
        }
       
        while(queueSize > 0) {
            // Index of the oldest unhandled key; e.g. tail 3 with 5 waiting gives slot 8.
            int keyQueuePointer = (queueTail + 10 - queueSize) % 10;
            
            int key = keyQueue[keyQueuePointer];
            int type = keyTypeQueue[keyQueuePointer];
            
            queueSize--;
            
            lastGameAction = getGameAction(key);
            
            int state = currentScreen.getEnterState();
            // key -8 pauses; while paused -6 or fire exits and -7 resumes
            if(paused || key == -8) {
                // The menu screen in states 8, 30 and 44 is exempt: there -8 reaches the screen as
                // an ordinary key and no pause happens.
                if(!((currentScreen.equals(menuScreen)) && 
                        (state == 8 || state  == 30)) && !(currentScreen.equals(menuScreen) && state == 44)) {
                    // -8 is not passed on to the screen, since the !paused check below then fails.
                    if(key == -8) {
                        paused = true;
                        hideNotify();
                    }
                    else if(key == -6 || lastGameAction == Canvas.FIRE) {
                        ObrFT.instance.exit();   
                    } else if(key == -7) {
                        paused = false;
                        showNotify();
                        return;
                    } else {
                        return;
                    }
                }
            }
            
            if(!paused) {
                switch(type) {
                    case 0:
                        currentScreen.onKeyPressed(key);
                        break;
                    case 2:
                        currentScreen.onKeyRepeated(key);
                        break;
                }
            }
            
            // A finished screen discards any keys still queued.
            if(currentScreen.finished) {                
                // clear the rest of the queue
                queueSize = 0;
                return;
            }
        }
    }
    
    
    /**
     * The platform throws for key codes it does not recognise; those map to game action 0.
     */
    public final int getGameAction(int key) {
	try {
	    
            return super.getGameAction(key);
	} catch(Exception e) {
	     return 0;
	}
    }
    
    /**
     * Loads one group of images; each member loads only while its field is null, and groups 0 and
     * 1 share the fish and fin sheets. An exception stops the rest of the group and is swallowed,
     * leaving later members null for the next call to retry.
     */
    public final static void loadImages(int id) {
        try{
            switch(id) {
                case 0:
                    if(assetsSheet == null) {
                        assetsSheet = new Sprite("/assets.png");
                    }
                                        
                    if(fishSheet == null) {
                        fishSheet = new Sprite("/fish.png");
                    }
                    
                    if(finSheet == null) {
                        finSheet = new Sprite("/fins.png");
                    }
                    
                    if(menuTankImage == null) {
                        menuTankImage = Image.createImage("/menutank.png");
                    }
                    if(gameMenuTankImage == null) {
                        gameMenuTankImage = Image.createImage("/gameMenuTank.png");
                    }
                    
                    break;
                case 1:                    
                    if(tankImages == null) {
                        tankImages = new Image[3];
                    }
                    
                    for(int i = 0; i < 3; i++) {
                        if(tankImages[i] == null) {
                            tankImages[i] = Image.createImage("/tank" + (i + 1) + ".png");
                        }
                    }
                    
                    if(isolationTankImage == null) {
                        isolationTankImage = Image.createImage("/isolation_tank.png");
                    }
                    
                    
                    if(fishSheet == null) {
                        fishSheet = new Sprite("/fish.png");
                    }
                    
                    if(finSheet == null) {
                        finSheet = new Sprite("/fins.png");
                    }
                    
                    
                    if(supplySheet == null) {
                        supplySheet = new Sprite("/supply_animations.png");
                    }
                    
                    if(storeSheet == null) {
                        storeSheet = new Sprite("/store.png");
                    }
                    
                    if(suppliesBigSheet == null) {
                        suppliesBigSheet = new Sprite("/supllies_big.png");
                    }
                    
                    if(peopleSheet == null) {
                        peopleSheet = new Sprite("/people.png");
                    }
                    
                    if(tankTopImage == null) {
                        tankTopImage = Image.createImage("/tanktop.png");
                    }
                    
                
                    
                    break;
                case 2:
                    if(salesImage == null) {
                        salesImage = Image.createImage("/sales.png");
                    }
                break;
                case 3:
                    if(oberonImage == null && oberonPending) {
                        oberonImage = Image.createImage("/oberon.png");
                        oberonPending = false;
                    }
                break;
                case 4:
                    if(splashImage == null && splashPending) {
                        splashImage = Image.createImage("/splash.png");
                        splashPending = false;
                    }
                break;
                case 5:
                    if(isolaImage == null) {
                        isolaImage = Image.createImage("/isola.png");
                    }
                break;
                case 6:
                    if(trhopyBallImage == null) {
                        trhopyBallImage = Image.createImage("/trhopy_ball.png");
                    }
                break;
            }
        }
        catch(Exception e) { 
            
        }
    }
    
}
