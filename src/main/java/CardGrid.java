/*
 * Keeps three tanks of fish records and drives how they look and move. A record with lastUpdate -1
 * is an empty slot; any value of 0 or more means a fish is there. update() runs one frame: each
 * fish in the current tank swims idly, the pool fish bobs up and down, and the rare marker
 * animates. rebuildSlots() sorts the current tank so that each fish's array index equals its slot,
 * rebuilds slotGrid and starts a ten-tick timer. When that timer runs out in updateFish, every
 * fish snaps to its slot centre and game.startBrowsing() is called. moveSelection walks slotGrid
 * to set selected, which render and getSelected then read.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/*
 * The three tanks of fish with a cursor grid for choosing a fish, fish and stats drawing,
 * slot placement and the idle swimming of the fish.
 */
public final class CardGrid implements Tables {

    /**
     * Indexed [tank][slot]. Every element is created once in the constructor and reused after
     * that; clearing a fish only marks it empty with lastUpdate -1 and never replaces the object.
     */
    protected Fish2[][]  fishByTank;
    /**
     * Number of occupied records in each tank. load() adds to these counts without zeroing them
     * first, so they must already be zero, as the constructor and reset() leave them.
     */
    protected int[]      fishCounts;
    /**
     * Index (0 to 2) of the tank that is drawn, swum, arranged and navigated.
     */
    public int           currentTank;
    /**
     * While true, fish move only as long as timer is above zero. While false, they swim freely
     * every frame.
     */
    public boolean       arranged = false;
    /**
     * Fish slot under the cursor: -1 for none, SLOT_POOL for the isolated fish, otherwise an index
     * into the current tank.
     */
    public int           selected;
    /**
     * Cell index row*4+col in slotGrid, from 0 to 19. This is the grid position, not the fish
     * slot.
     */
    public int           cursor;
    /**
     * X of the tank panel's gauges, set by computeLayout.
     */
    private int          gaugeColumnX;
    /**
     * Left X of the tank panel's right-hand column, set by computeLayout so that column ends at x
     * 186.
     */
    private int          rightColumnX;
    private GameSave     rng;
    /**
     * Ticks left in the glide started by rebuildSlots. The step that brings it to zero snaps the
     * fish to their slots.
     */
    public int           timer;
             /**
              * Value stored in slotGrid cells that hold the isolated fish. It is also the selected
              * value that getSelected and removeFish treat as the pool.
              */
             static final int SLOT_POOL = 18;
             static final int SLOT_HELD = 18;
             /**
              * Cell 17 (row 4, col 1). With the tank full it is emptied and fish slot 17 is shown
              * at cell 19 instead. The isolated fish also writes here, so the pool covers cells 17
              * and 18.
              */
             static final int SLOT_GHOST = 17;
    public int           highlightColor = 0xFFFF00;
    /**
     * Per-slot marks used by arrangeFish: -1 means the fish is already placed. They are zeroed
     * again when the arrange timer ends.
     */
    private byte[]       assignedFlags = new byte[18];
    /**
     * Static 5x4 cursor map with 20 cells. Each cell holds a fish slot index, SLOT_POOL or -1 for
     * empty. It is shared by every instance.
     */
    private static final byte[][] slotGrid = new byte[5][4];
    public MainScreen      game;

    public CardGrid(MainScreen game, int capacity) {
        this.selected = -1;
        this.gaugeColumnX = 0;
        this.rightColumnX = 0;
        // Each tank gets capacity records up front. reset() and the 18-fish limits elsewhere index
        // up to 18 of them.
        this.fishByTank = new Fish2[3][capacity];
        this.fishCounts = new int[3];
        // Shares the game's random source, so idle swimming and scattering draw from the same
        // sequence as the rest of the game.
        this.rng = game.random;
        this.game = game;
        for (int tank = 0; tank < 3; ++tank) {
            for (int col = 0; col < capacity; ++col) {
                this.fishByTank[tank][col] = new Fish2(this.rng);
            }
            this.fishCounts[tank] = 0;
        }
        this.currentTank = 0;
    }

    /**
     * Returns all tanks to empty without allocating: each record is cleared in place and each
     * count is zeroed.
     */
    public final void reset() {
        this.arranged = false;
        for (int tank = 0; tank < 3; ++tank) {
            this.fishCounts[tank] = 0;
        }
        for (int tank = 0; tank < 3; ++tank) {
            for (int col = 0; col < 18; ++col) {
                clearFish(this.fishByTank[tank][col]);
            }
        }
        this.highlightColor = 16776960;
        this.selected = -1;
        this.arranged = false;
        this.currentTank = 0;
    }

    /**
     * Writes every record in every tank, empty ones included. A later load() therefore reads back
     * the same fixed number of records.
     */
    public final void save(DataOutputStream dataOutputStream)
        throws Exception {
        for (int tank = 0; tank < 3; ++tank) {
            for (int col = 0; col < this.fishByTank[tank].length; ++col) {
                this.fishByTank[tank][col].save(dataOutputStream);
            }
        }
    }

    /**
     * Reads records in the same order save() wrote them and rebuilds the counts from lastUpdate.
     * The counts must be zero before the call.
     */
    public final void load(DataInputStream dataInputStream)
        throws Exception {
        for (int tank = 0; tank < 3; ++tank) {
            for (int col = 0; col < this.fishByTank[tank].length; ++col) {
                this.fishByTank[tank][col].load(dataInputStream);
                if (this.fishByTank[tank][col].lastUpdate >= 0L) {
                    ++this.fishCounts[tank];
                }
            }
        }
    }

    public final boolean hasRoomInTank(int tank) {
        if (this.fishCounts[tank] < this.fishByTank[tank].length) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first record marked empty (lastUpdate -1), or -1 when there is none. The add and
     * spawn paths call this after checking the count.
     */
    private int findEmptySlot(int tank) {
        for (int col = 0; col < this.fishByTank[tank].length; ++col) {
            if (this.fishByTank[tank][col].lastUpdate == -1L) {
                return col;
            }
        }
        return -1;
    }

    /**
     * The pool sentinel is checked first because SLOT_POOL (18) is not a usable index into the
     * tank's slots.
     */
    public final Fish2 getSelected(int tank) {
        if (this.selected == SLOT_POOL) {
            return game.isolatedFish;
        }
        return this.fishByTank[tank][this.selected];
    }

    /**
     * Moves the selected tank fish into the pool record. The order matters: the fish is copied
     * before removeFish clears its slot. Cells 17 and 18 then both point at the pool. The fish is
     * centred on (89,191), so a body 30 wide gets posX (89-15)<<16. It is given the same upward
     * speed that moveFishVertically uses as its limit.
     */
    public final void isolateSelected(Fish2 fish, int tank) {
        copyFish(fish, this.fishByTank[tank][this.selected]);
        // Forces a positive velocityX, so drawFish shows the pool fish with the frame it uses for
        // non-negative velocity.
        if (fish.velocityX < 0) {
            fish.velocityX *= -1;
        }
        removeFish(this.selected, tank);
        setSlot(SLOT_HELD, SLOT_POOL, true);
        setSlot(SLOT_GHOST, SLOT_POOL, true);
        fish.posX = 89 - (fish.getBodyWidth() >> 1) << 16;
        fish.posY = 191 - (fish.getBoxHeight() >> 1) << 16;
        fish.velocityY = 4190;
        this.cursor = SLOT_POOL;
    }

    /**
     * The cursor moves column by column: UP and DOWN scan down or up a column, then continue into
     * the next column. LEFT and RIGHT step through cells in linear order, wrapping at 20. The pool
     * fills two cells (17 and 18), so each direction moves past both as if they were one cell.
     */
    public final void moveSelection(int direction) {
        int newCursor = 0;
        int step = 0;
        switch (direction) {
            case Canvas.UP:
                // If nothing is found above, the search wraps to the last cell. Setting cursor to
                // 19 makes prevOccupiedSlot start at column 3, then the search runs from row 4
                // with no cell excluded.
                if ((newCursor = prevOccupiedSlot(this.cursor / 4, this.cursor)) == -1) {
                    this.cursor = 19;
                    newCursor = prevOccupiedSlot(4, -1);
                } else if (newCursor == SLOT_GHOST && this.cursor == SLOT_POOL) {
                    this.cursor = SLOT_GHOST;
                    if ((newCursor = prevOccupiedSlot(this.cursor / 4, SLOT_GHOST)) == -1) {
                        this.cursor = 19;
                        newCursor = prevOccupiedSlot(4, -1);
                    }
                }
                this.cursor = newCursor;
                this.selected = slotGrid[this.cursor / 4][this.cursor % 4];
                return;
            // RIGHT sets step and then falls through into the LEFT code; the two keys share that
            // code.
            case Canvas.RIGHT:
                step = 1;
            case Canvas.LEFT:
                if (direction == Canvas.LEFT) {
                    step = -1;
                }
                // The cursor is first moved to the pool cell on the side it is leaving, so one
                // step jumps past both pool cells.
                if (this.cursor == SLOT_GHOST && step == 1) {
                    this.cursor = SLOT_POOL;
                } else if (this.cursor == SLOT_POOL && step == -1) {
                    this.cursor = SLOT_GHOST;
                }
                if (this.fishCounts[this.currentTank] > 0) {
                    // Adding 20 before the modulo keeps the index non-negative when stepping left
                    // from cell 0: (0 - 1 + 20) % 20 = 19.
                    this.cursor = (this.cursor + step + 20) % 20;
                    while (slotGrid[this.cursor / 4][this.cursor % 4] == -1) {
                        this.cursor = (this.cursor + step + 20) % 20;
                    }
                    this.selected = slotGrid[this.cursor / 4][this.cursor % 4];
                    return;
                } else if (game.isolatedFish.lastUpdate >= 0L) {
                    this.selected = SLOT_POOL;
                    this.cursor = SLOT_POOL;
                    return;
                } else {
                    break;
                }
            case Canvas.DOWN:
                // DOWN mirrors UP. If the search fails it wraps to cell 0 and searches again with
                // no cell excluded.
                if ((newCursor = nextOccupiedSlot(this.cursor / 4, this.cursor)) == -1) {
                    this.cursor = 0;
                    newCursor = nextOccupiedSlot(0, -1);
                } else if (newCursor == SLOT_POOL && this.cursor == SLOT_GHOST) {
                    this.cursor = SLOT_POOL;
                    if ((newCursor = nextOccupiedSlot(this.cursor / 4, SLOT_POOL)) == -1) {
                        this.cursor = 0;
                        newCursor = nextOccupiedSlot(0, -1);
                    }
                }
                this.cursor = newCursor;
                this.selected = slotGrid[this.cursor / 4][this.cursor % 4];
                break;
            default:
                break;
        }
    }

    /**
     * Scans rows startingRow to 4 of the cursor's column, then every row of each column to its
     * right. It returns the first non-empty cell other than afterCursor, or -1. For example, from
     * cursor 6 (row 1, col 2) it checks 6 (skipped), 10, 14, 18, then 3, 7, and so on.
     */
    private int nextOccupiedSlot(int startingRow, int afterCursor) {
        for (int col = this.cursor % 4; col < 4; ++col) {
            for (int r2 = startingRow; r2 < 5; ++r2) {
                if (slotGrid[r2][col] != -1 && r2 * 4 + col != afterCursor) {
                    return r2 * 4 + col;
                }
            }
            startingRow = 0;
        }
        return -1;
    }

    /**
     * The reverse of nextOccupiedSlot: it scans up the cursor's column from startingRow, then each
     * column to its left from row 4 upward.
     */
    private int prevOccupiedSlot(int startingRow, int afterCursor) {
        for (int col = this.cursor % 4; col >= 0; --col) {
            for (int r2 = startingRow; r2 >= 0; --r2) {
                if (slotGrid[r2][col] != -1 && r2 * 4 + col != afterCursor) {
                    return r2 * 4 + col;
                }
            }
            startingRow = 4;
        }
        return -1;
    }

    /**
     * Tank content is drawn shifted down 28 pixels, so slot centres and fish positions are
     * tank-relative. The translate is undone before the pool and its stats are drawn in screen
     * coordinates.
     */
    public final void render(Graphics graphics, boolean showFish) {
        graphics.translate(0, 28);
        if (showFish) {
            for (int col = 0; col < this.fishByTank[this.currentTank].length; ++col) {
                Fish2 fish = this.fishByTank[this.currentTank][col];
                int posX = fish.posX >> 16;
                int posY = fish.posY >> 16;
                // In screen state 2 the selected slot gets a black box behind it. The box is drawn
                // inside the loop just before that fish, so it covers fish drawn earlier but not
                // that fish.
                if (game.screenState == 2 && col == this.selected) {
                    graphics.setColor(0);
                    graphics.fillRect(GameSave.slotCenterX[this.selected] - 17,
                    GameSave.slotCenterY[this.selected] - 15, 35, 30);
                }
                this.drawFish(graphics, posX, posY, fish);
            }
        }
        if (this.selected >= 0 && this.selected != SLOT_POOL) {
            int writeX = GameSave.slotCenterX[this.selected] - 17;
            int writeY = GameSave.slotCenterY[this.selected] - 15;
            // Screen state 1 draws a three-line dark/yellow/dark frame around the selected slot.
            // Any other state draws a single grey outline.
            if (game.screenState == 1) {
                graphics.setColor(0x95880E);
                graphics.drawRect(writeX - 2, writeY, 39, 30);
                graphics.setColor(16776960);
                graphics.drawRect(writeX - 1, writeY + 1, 37, 28);
                graphics.setColor(0x95880E);
                graphics.drawRect(writeX, writeY + 2, 35, 26);
            } else {
                graphics.setColor(0xB6B6B6);
                graphics.drawRect(writeX, writeY, 35, 30);
            }
        }
        graphics.translate(0, -28);
        graphics.drawImage(MainCanvas.isolationTankImage, 104, 208, Graphics.BOTTOM | Graphics.HCENTER);
        // Screen state 6 hides the whole pool overlay.
        if (game.screenState != 6 && game.isolatedFish.lastUpdate >= 0L) {
            // A blink highlight on the pool, when switched on in the game, overrides the selection
            // frame.
            if (game.highlightOn && game.highlight == SLOT_POOL) {
                graphics.setColor(16777215);
                graphics.drawRect(68, 174, 71, 33);
            } else if (this.selected == SLOT_POOL) {
                if (game.highlight != SLOT_POOL && game.screenState == 1){
                    graphics.setColor(0x95880E);
                    graphics.drawRect(68, 174, 71, 31);
                    graphics.setColor(16776960);
                    graphics.drawRect(67, 173, 73, 33);
                    graphics.setColor(0x95880E);
                    graphics.drawRect(66, 172, 75, 35);
                } else {
                    graphics.setColor(highlightColor);
                    graphics.drawRect(68, 174, 71, 33);
                }
            }
            drawStats(graphics, game.isolatedFish, true);
        }
        // Tank stats are shown only in screen state 1, and only while no timed message is pending
        // (messageDeadline of -1).
        if (this.selected >= 0 && this.selected != SLOT_POOL && game.screenState == 1 && game.messageDeadline == -1L) {
            drawStats(graphics, this.fishByTank[this.currentTank][this.selected], false);
        }
    }

    /**
     * Draws two gauges from stats 7 and 6, stat 0 as a number, and a breeding, sick or dead
     * status. The pool layout stacks all lines under the label column and shows status as icons.
     * The tank layout puts the number and status in the right column from the top line.
     */
    private void drawStats(Graphics graphics, Fish2 fish, boolean inPool) {
        if (fish.lastUpdate < 0L) {
            return;
        }
        BitmapFont font = game.font;
        font.currentSet = 2;
        font.glyphRow = 1;
        int labelY;
        int labelX;
        int gaugeX;
        int valueLabelX;
        int valueX;
        int lineGap;
        int firstLabel;
        int secondLabel;
        int thirdLabel;
        if (inPool) {
            labelY = 176 - font.getOffsetY(2);
            labelX = 111;
            // Here (x*3 >> 1) is 1.5 times the label width, so a label 20 wide puts the gauge at
            // 111 + 30 = 141.
            gaugeX = 111 + (font.measureWidth(font.getTextRow(297)) * 3 >> 1);
            valueLabelX = 111;
            valueX = 111 + (font.measureWidth(font.getTextRow(299)) * 3 >> 1);
            lineGap = 1;
            firstLabel = 297;
            secondLabel = 298;
            thirdLabel = 299;
        } else {
            labelY = 13 - font.getLineHeight();
            labelX = 22;
            gaugeX = this.gaugeColumnX;
            valueLabelX = this.rightColumnX;
            valueX = this.rightColumnX + font.measureWidth(font.getTextRow(302)) + 4;
            lineGap = font.getHeightOf(2) - font.getOffsetX(2);
            firstLabel = 300;
            secondLabel = 301;
            thirdLabel = 302;
        }
        font.drawEntry(graphics, firstLabel, labelX, labelY, Graphics.TOP | Graphics.LEFT);
        // Scales stat 7 to sixteenths of a full gauge; 100 gives 16 and 50 gives 8. Any positive
        // stat too small to register, such as 5 (80/100 = 0), is raised to 1 so it still shows.
        int firstGauge = 16 * fish.getStat(7) / 100;
        if (fish.getStat(7) > 0 && firstGauge == 0) {
            firstGauge++;
        }
        drawGauge(graphics, 916992, gaugeX, labelY + font.getOffsetY(2), firstGauge);
        int secondY = labelY + (font.getOffsetX(2) + lineGap);
        font.drawEntry(graphics, secondLabel, labelX, secondY, Graphics.TOP | Graphics.LEFT);
        int secondGauge = 16 * fish.getStat(6) / 100;
        if (fish.getStat(6) > 0 && secondGauge == 0) {
            secondGauge++;
        }
        drawGauge(graphics, 16624131, gaugeX, secondY + font.getOffsetY(2), secondGauge);
        int thirdY = secondY + (font.getOffsetX(2) + lineGap);
        if (!inPool) {
            // In the tank layout the number goes back up to the first line, beside the gauges
            // instead of below them.
            thirdY = 13 - font.getLineHeight();
        }
        font.drawEntry(graphics, thirdLabel, valueLabelX, thirdY, Graphics.TOP | Graphics.LEFT);
        int age = fish.getStat(0);
        // The value is clamped to 9999, the width that computeLayout reserves for it.
        font.drawText(graphics,
        BitmapFont.encode((new StringBuffer()).append(age > 9999 ? 9999 : age)
                .append("").toString()),
        valueX, thirdY, Graphics.TOP | Graphics.LEFT);
        int statusY = thirdY + (font.getOffsetX(2) + lineGap);
        if (inPool) {
            int iconY = statusY + font.getOffsetY(2);
            // Breeding takes priority over sickness, and only one icon is drawn. The pool fish is
            // drawn here, after its stats, so it stays on top of the overlay.
            if (fish.isBreeding()) {
                MainCanvas.assetsSheet.drawFrame(graphics, 41, 127, labelX, iconY, 11, 8);
            } else if (fish.isSick()) {
                MainCanvas.assetsSheet.drawFrame(graphics, 43, 100, labelX, iconY, 6, 6);
            }
            this.drawFish(graphics, fish.posX >> 16, fish.posY >> 16, fish);
            return;
        }
        // In the tank layout the status is one text line, with priority breeding, then sick, then
        // dead.
        if (fish.isBreeding()) {
            font.drawEntry(graphics, 303, valueLabelX, statusY, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (fish.isSick()) {
            font.drawEntry(graphics, 304, valueLabelX, statusY, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (!fish.isAlive()) {
            font.drawEntry(graphics, 305, valueLabelX, statusY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Must run before tank stats are drawn. The gauge column sits 2 pixels past the wider of
     * labels 300 and 301, measured from x 22. The right column is as wide as the widest of: label
     * 303, label 304 plus 4, or label 302 plus "9999" plus 4. It is right-aligned to x 186.
     */
    public final void computeLayout() {
        int width;
        BitmapFont font = game.font;
        font.currentSet = 2;
        font.glyphRow = 1;
        if ((width = font.measureWidth(font.getTextRow(301))) < font.measureWidth(font.getTextRow(300))) {
            width = font.measureWidth(font.getTextRow(300));
        }
        this.gaugeColumnX = width + 22 + 2;
        if ((width = font.measureWidth(font.getTextRow(303))) < font.measureWidth(font.getTextRow(304)) + 4) {
            width = font.measureWidth(font.getTextRow(304)) + 4;
        }
        if (width < font.measureWidth(font.getTextRow(302))
                  + font.measureWidth(BitmapFont.encode("9999")) + 4) {
            width = font.measureWidth(font.getTextRow(302))
            + font.measureWidth(BitmapFont.encode("9999")) + 4;
        }
        this.rightColumnX = 186 - width;
    }

    /**
     * A 16x4 outline around a 14x2 bar. The fill is rounded up from sixteenths, (14*s+15)/16: s=1
     * gives 1 pixel, s=16 gives all 14, and s=0 gives 0.
     */
    private static void drawGauge(Graphics graphics, int color, int x, int y, int sixteenths) {
        graphics.setColor(0xB4B4B4);
        graphics.drawRect(x, y, 15, 3);
        graphics.setColor(0);
        graphics.fillRect(x + 1, y + 1, 14, 2);
        graphics.setColor(color);
        graphics.fillRect(x + 1, y + 1, (14 * sixteenths + 15) / 16, 2);
    }

    /**
     * Draws fins behind the body, then the body, then overlays for sickness and rarity. Each
     * fish's sheet holds a left-facing frame with a right-facing one next to it, so facing right
     * adds the frame width (23 for fins). Dead fish always use the first frame.
     */
    public final void drawFish(Graphics graphics, int posX, int posY, Fish2 fish) {
        SpriteSheet fishSheet = MainCanvas.fishSheet;
        SpriteSheet finsSheet = MainCanvas.finsSheet;
        if (fish.lastUpdate < 0L) {
            return;
        }
        if (fish.isAdult() && fish.isAlive()) {
            int animFrame = GameSave.finX[fish.getStat(2)] + 23;
            if (fish.velocityX < 0) {
                animFrame = GameSave.finX[fish.getStat(2)];
            }
            // Variant 19 has no fin frame.
            if (fish.getStat(2) != 19) {
                finsSheet.drawFrame(graphics, animFrame, GameSave.finY[fish.getStat(2)],
                                   posX + 6, posY
                                   + (30 - GameSave.finHeights[fish.getStat(2)] >> 1),
                                   23, GameSave.finHeights[fish.getStat(2)]);
            }
        }
        int spriteFrame;
        if (fish.velocityX < 0 || !fish.isAlive()) {
            spriteFrame = fish.getBodyX();
        } else {
            spriteFrame = fish.getBodyX() + fish.getBodyWidth();
        }
        fishSheet.drawFrame(graphics, spriteFrame,
        fish.getBodyY(), posX, posY + fish.getBodyOffsetY(),
        fish.getBodyWidth(), fish.getBodyHeight());
        if (fish.isSick()) {
            // The overlay frame is chosen by stat 4. Stat 4 of 1 uses x 70, and each step above
            // that moves 20 pixels right. The overlay is centred on the body.
            fishSheet.drawFrame(graphics, 70 + (fish.getStat(4) - 1) * 20, 240,
                                posX + (fish.getBodyWidth() - 20 >> 1),
                                posY + fish.getBodyOffsetY()
                                + (fish.getBodyHeight() - 12 >> 1), 20, 12);
        }
        // The marker frame follows phase, cycling through three frames. It is placed just past the
        // tail: 4 pixels left of a right-facing fish, or 17 pixels right of a left-facing one.
        if (CropSimulator.findRareIndex(fish) != -1 && fish.isAdult() && fish.isAlive()) {
            int valueOffset;
            if (fish.velocityX >= 0) {
                valueOffset = 21;
                posX -= 4;
            } else {
                valueOffset = 0;
                posX += 17;
            }
            fishSheet.drawFrame(graphics, GameSave.rareMarkerX[this.phase] + valueOffset,
            GameSave.rareMarkerY[this.phase], posX,
            posY + fish.getBodyOffsetY()
            + (fish.getBodyHeight() - 8 >> 1), 21, 8);
        }
    }

    /**
     * The marker animation changes phase every 5 frames, so one cycle takes 15 frames.
     */
    public final void update() {
        ++this.frameCounter;
        if (this.frameCounter % 5 == 0) {
            this.phase = (this.phase + 1) % 3;
        }
        updateFish();

        // 65536 is one whole unit in the 16.16 positions, so each running frame moves any gliding
        // fish by one full step.
        if (!this.arranged || this.timer > 0) {
            advanceAll(65536);
        }
    }

    private void updateFish() {
        for (int col = 0; col < this.fishByTank[this.currentTank].length; ++col) {
            // While arranged and the timer has run out, idle swimming stops, so the fish stay in
            // their slots.
            if (!this.arranged || this.timer > 0) {
                this.updateIdleFish(this.fishByTank[this.currentTank][col]);
            }
        }
        if (game.isolatedFish.lastUpdate >= 0L && (!this.arranged || this.timer > 0)) {
            this.moveFishVertically(game.isolatedFish, 4190, 200, true);
            // The pool fish is moved here directly, because advanceAll covers only the current
            // tank.
            game.isolatedFish.posY += GameSave.mulFixed(game.isolatedFish.velocityY, 65536);
        }
        // The decrement happens only when arranged and timer is above zero. It fires once, on the
        // frame the timer reaches zero, so the snap below matches the 10-step glide set up in
        // arrangeFish.
        if (this.arranged && this.timer > 0 && --this.timer == 0) {
            this.stopGliding();
            for (int col = 0; col < this.fishByTank[this.currentTank].length; ++col) {
                this.assignedFlags[col] = 0;
                // The fish snap exactly to the slot centre that their glide targeted, fixing any
                // rounding left after the glide.
                this.fishByTank[this.currentTank][col].posX = GameSave.slotCenterX[col]
                - (this.fishByTank[this.currentTank][col].getBodyWidth() >> 1) << 16;
                this.fishByTank[this.currentTank][col].posY = GameSave.slotCenterY[col]
                - (this.fishByTank[this.currentTank][col].getBoxHeight() >> 1) << 16;
            }
            game.isolatedFish.posX = 89 - (game.isolatedFish.getBodyWidth() >> 1) << 16;
            game.isolatedFish.posY = 191 - (game.isolatedFish.getBoxHeight() >> 1) << 16;
            game.startBrowsing();
        }
    }

    private void advanceAll(int step) {
        for (int col = 0; col < this.fishByTank[this.currentTank].length; ++col) {
            this.fishByTank[this.currentTank][col].advance(step);
        }
    }

    /**
     * Greedy matching: for each slot in turn it picks the nearest unplaced fish and swaps that
     * fish into the slot's array index. Dead fish are allowed only into the last deadCount slots,
     * so living fish fill the early slots. With 5 fish and 2 dead, dead fish can take only slots 3
     * and 4.
     */
    private void arrangeFish() {
        int smallestD = 86528;
        int smallestI = 0;
        int deadCount = 0;
        for (int col = 0; col < this.fishByTank[this.currentTank].length; ++col) {
            if (this.fishByTank[this.currentTank][col].lastUpdate >= 0L
                && !this.fishByTank[this.currentTank][col].isAlive()) {
                ++deadCount;
            }
        }
        for (int slot = 0; slot < this.fishCounts[this.currentTank]; ++slot) {
            for (int col2 = 0; col2 < this.fishByTank[this.currentTank].length; ++col2) {
                if (this.fishByTank[this.currentTank][col2].lastUpdate >= 0L
                && this.assignedFlags[col2] != -1
                && (this.fishByTank[this.currentTank][col2].isAlive()
                    || slot >= this.fishCounts[this.currentTank] - deadCount)) {
                    int dstX = GameSave.slotCenterX[slot]
                    - (this.fishByTank[this.currentTank][col2].getBodyWidth() >> 1);
                    int dstY = GameSave.slotCenterY[slot]
                    - (this.fishByTank[this.currentTank][col2].getBoxHeight() >> 1);
                    int posX = this.fishByTank[this.currentTank][col2].posX >> 16;
                    int posY = this.fishByTank[this.currentTank][col2].posY >> 16;
                    int dX = dstX - posX;
                    int dY = dstY - posY;
                    int dD = dX * dX + dY * dY;
                    // Squared pixel distance is compared, so no square root is needed. The bound
                    // is restored before each slot's search.
                    if (dD < smallestD) {
                        smallestD = dD;
                        smallestI = col2;
                    }
                }
            }
            smallestD = 86528;
            // The flag is marked before the swap and moves with the fish. Earlier indices keep -1,
            // so they are skipped in the following passes.
            this.assignedFlags[smallestI] = -1;
            this.fishByTank[this.currentTank][smallestI]
            .glideTo(GameSave.slotCenterX[slot]
            - (this.fishByTank[this.currentTank][smallestI].getBodyWidth() >> 1),
            GameSave.slotCenterY[slot]
            - (this.fishByTank[this.currentTank][smallestI].getBoxHeight() >> 1),
            10);
            Fish2 tmpFish = this.fishByTank[this.currentTank][smallestI];
            this.fishByTank[this.currentTank][smallestI] = this.fishByTank[this.currentTank][slot];
            this.fishByTank[this.currentTank][slot] = tmpFish;
            byte aByte = this.assignedFlags[smallestI];
            this.assignedFlags[smallestI] = this.assignedFlags[slot];
            this.assignedFlags[slot] = aByte;
        }
    }

    public final void stopGliding() {
        for (int col = 0; col < this.fishByTank[this.currentTank].length; ++col) {
            this.fishByTank[this.currentTank][col].gliding = false;
        }
    }

    /**
     * Sends every living fish of the current tank gliding to a random point: x from x to x+78, y
     * from minY to minY+24, over minDelay to minDelay+29 steps.
     */
    public final void scatterFish(int x, int minY, int minDelay) {
        for (int col = 0; col < this.fishByTank[this.currentTank].length; ++col) {
            if (this.fishByTank[this.currentTank][col].isAlive()) {
                this.fishByTank[this.currentTank][col]
                    .glideTo(x + this.rng.nextInt(79),
                             minY + this.rng.nextInt(25),
                             minDelay + this.rng.nextInt(30));
            }
        }
    }

    /**
     * When clearing, value is ignored and the cell becomes -1.
     */
    private static void setSlot(int cell, int value, boolean insert) {
        if (insert) {
            CardGrid.slotGrid[cell / 4][cell % 4] = (byte) value;
        } else {
            CardGrid.slotGrid[cell / 4][cell % 4] = -1;
        }
    }

    /**
     * Calls arrangeFish first, so occupied records are packed into slots 0 to count-1 and each
     * cell can hold its own index. The ten-tick timer matches the 10-step glides.
     */
    public final void rebuildSlots() {
        arrangeFish();
        for (byte slotRow = 0; slotRow < 5; ++slotRow) {
            for (byte slotCol = 0; slotCol < 4; ++slotCol) {
                if (slotRow * 4 + slotCol < this.fishByTank[this.currentTank].length
                    && this.fishByTank[this.currentTank][slotRow * 4 + slotCol].lastUpdate >= 0L) {
                    CardGrid.slotGrid[slotRow][slotCol] = (byte)(slotRow * 4 + slotCol);
                } else {
                    CardGrid.slotGrid[slotRow][slotCol] = -1;
                }
            }
        }
        // With 18 fish, slot 17 moves from cell 17 to cell 19, leaving cells 17 and 18 free for
        // the pool.
        if (this.fishCounts[this.currentTank] == 18) {
            CardGrid.slotGrid[4][1] = -1;
            CardGrid.slotGrid[4][3] = (byte)SLOT_GHOST;
        }
        if (game.isolatedFish.lastUpdate >= 0L) {
            CardGrid.slotGrid[4][1] = (byte)SLOT_HELD;
            CardGrid.slotGrid[4][2] = (byte)SLOT_HELD;
        }
        this.timer = 10;
    }

    /**
     * Returns the slot used, or -1 when the tank already holds 18. When the current tank is shown
     * arranged, the new slot is entered in slotGrid; slots 17 and 18 go to cell 19, away from the
     * pool cells.
     */
    public final int addFishToTank(Fish2 fish, int tank) {
        if (this.fishCounts[tank] >= 18) {
            return -1;
        }
        ++this.fishCounts[tank];
        int i = findEmptySlot(tank);
        copyFish(this.fishByTank[tank][i], fish);
        if (this.arranged && tank == this.currentTank) {
            int n = i;
            if (i == 17 || n == SLOT_POOL) {
                n = 19;
            }
            setSlot(n, i, true);
        }
        this.fishByTank[tank][i].posX = GameSave.slotCenterX[i]
        - (this.fishByTank[tank][i].getBodyWidth() >> 1) << 16;
        this.fishByTank[tank][i].posY = GameSave.slotCenterY[i]
        - (this.fishByTank[tank][i].getBoxHeight() >> 1) << 16;
        // A dead fish added anywhere except the arranged current view starts at pixel row 129
        // (8454144 is 129 << 16).
        if ((!this.arranged || this.currentTank != tank)
            && !this.fishByTank[tank][i].isAlive()) {
            this.fishByTank[tank][i].posY = 8454144;
        }
        return i;
    }

    /**
     * Fills the first empty slot with a new fish from the two parents' values, and updates stats
     * entries 12 and 11 (11 only for a rare fish). If the tank is full it queues hint 32 and does
     * nothing else.
     */
    public final void spawnFish(int tank, int speciesA, int variantA, int speciesB, int variantB, int age) {
        if (this.fishCounts[tank] >= 18) {
            MainScreen.queueHint(32);
            return;
        }
        ++this.fishCounts[tank];
        int i = findEmptySlot(tank);
        this.fishByTank[tank][i].spawnAt(speciesA, variantA, speciesB, variantB, age);
        ++GameSave.stats[12];
        if (CropSimulator.findRareIndex(this.fishByTank[tank][i]) != -1) {
            ++GameSave.stats[11];
        }
        if (MainScreen.unlockFlags[33]) {
            // Integer midpoints of the parents, for example (3+4)/2 = 3. Hint 33 is queued when
            // either midpoint is odd or is one of 2, 6, 10, 14 or 18, which are each 2 more than a
            // multiple of 4.
            int midX = (speciesA + speciesB) / 2;
            int midY = (variantA + variantB) / 2;
            if (midX % 2 == 1 || midY % 2 == 1 || midX == 2 || midX == 6
                || midX == 10 || midX == 14 || midX == 18 || midY == 2 || midY == 6
                || midY == 10 || midY == 14 || midY == 18) {
                MainScreen.queueHint(33);
            }
        }
    }

    /**
     * For tank fish, the slotGrid cell cleared is the one at the cursor, not one found from slot.
     * Callers therefore remove the fish under the cursor.
     */
    public final void removeFish(int slot, int tank) {
        if (slot == SLOT_POOL) {
            clearFish(game.isolatedFish);
            setSlot(SLOT_HELD, SLOT_POOL, false);
            setSlot(SLOT_GHOST, SLOT_POOL, false);
            return;
        }
        clearFish(this.fishByTank[tank][slot]);
        --this.fishCounts[tank];
        setSlot(this.cursor, slot, false);
    }

    /**
     * Records the mate, sets stat 3 to stat 0 plus 3 and zeroes stat 4.
     */
    public static void startBreeding(Fish2 fish, int mateVariant, int mateSpecies) {
        fish.setMate(mateVariant, mateSpecies);
        fish.stats[3] = fish.stats[0] + 3;
        fish.stats[4] = 0;
    }

    /**
     * Reads the variant from bits 16 to 23 of the key and the species from bits 8 to 15. For key
     * 0x030500 it looks for a living adult with variant 3 and species 5.
     */
    public final boolean hasFishMatching(long key, int tank) {
        int variant = (int)(key >> 16) & 0xff;
        int species = (int)(key >> 8) & 0xff;
        for (int col = 0; col < this.fishByTank[tank].length; ++col) {
            Fish2 fish = this.fishByTank[tank][col];
            if (fish.isAdult() && fish.isAlive() && fish.getStat(2) == variant && fish.getStat(1) == species) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies stats and the motion fields from src into dest. Both objects stay in their own
     * arrays.
     */
    public static void copyFish(Fish2 dest, Fish2 src) {
        System.arraycopy(src.stats, 0, dest.stats, 0, src.stats.length);
        dest.lastUpdate = src.lastUpdate;
        dest.halfWidth = src.halfWidth;
        dest.halfHeight = src.halfHeight;
        dest.velocityX = src.velocityX;
        dest.velocityY = src.velocityY;
        dest.posX = src.posX;
        dest.posY = src.posY;
        dest.elapsed = src.elapsed;
    }

    /**
     * A lastUpdate of -1 after the reset is what every occupancy check in this class tests.
     */
    public static void clearFish(Fish2 fish) {
        fish.reset(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0L);
        fish.lastUpdate = -1L;
    }

    /**
     * Gliding fish are skipped here and moved only by advance. Living fish roam the whole tank
     * height. Dead fish drift slowly with no roaming, kept below a floor set by stripHeights[3].
     */
    private void updateIdleFish(Fish2 fish) {
        if (fish.gliding || fish.lastUpdate < 0L) {
            return;
        }
        fish.moveTicks++;
        if (fish.isAlive()) {
            int maxVelY = 16760;
            int accelY = 200;
            int accelX = 20000;
            int minY = 0;
            this.moveFish(fish, 30000, maxVelY, accelY, accelX, minY, true);
        } else {
            moveFish(fish, 1500, 800, 50, 50, 159 - GameSave.stripHeights[3], false);
        }
    }

    /**
     * Every 25 ticks, roaming speeds up away from zero until it reaches the limit. When pauseTimer
     * runs out, a new random heading is picked. A 4-in-8000 chance per tick starts a dart to the
     * mirrored point of the 208x159 tank. After that, velocity is clipped at the edges and
     * sometimes flipped at random.
     */
    private void moveFish(Fish2 fish, int maxVelX, int maxVelY, int accelY, int accelX, int minY, boolean roaming) {
        ++fish.moveTicks;
        if (roaming && fish.moveTicks % 25 == 0) {
            if (fish.velocityX < maxVelX && fish.velocityX > -maxVelX) {
                fish.velocityX = ((fish.velocityX < 0) ? (fish.velocityX - accelX) : (fish.velocityX + accelX));
            }
            if (fish.velocityY < maxVelY && fish.velocityY > -maxVelY) {
                fish.velocityY = ((fish.velocityY < 0) ? (fish.velocityY - accelY) : (fish.velocityY + accelY));
            }
            fish.moveTicks = 0;
        }
        --fish.pauseTimer;
        if (roaming && fish.pauseTimer == 0) {
            fish.velocityX = ((fish.velocityX < 0) ? -1 : 1) * this.rng.nextInt(maxVelX);
            // The vertical speed is between 2x and 3x the limit. A fish at pixel row 110 or lower
            // down (110/22 = 5 > 4) heads upward.
            fish.velocityY = ((fish.posY >> 16) / 22 > 4 ? -1 : 1) * (this.rng.nextInt(maxVelY) + 2 * maxVelY);
            fish.pauseTimer = 150 + this.rng.nextInt(250);
        }
        if (roaming && this.rng.nextInt(8000) <= 3) {
            fish.glideTo(208 - fish.getBodyWidth() - (fish.posX >> 16),
                         159 - fish.getBoxHeight() - (fish.posY >> 16), 32);
            fish.hitFlash = 12;
            fish.pauseTimer = 150 + this.rng.nextInt(250);
            return;
        }
        // Landing exactly on a side wall gives a 50% chance of slowing to ±1, so the fish stays
        // near the wall. Going more than 17 pixels past a wall reverses it.
        if ((fish.velocityX > 0
            && (fish.posX + GameSave.mulFixed(fish.velocityX, 65536) >> 16)
            + fish.getBodyWidth() == 208)
            || (fish.velocityX < 0 && fish.posX
            + GameSave.mulFixed(fish.velocityX, 65536) >> 16 == 0)) {
            if (this.rng.nextInt(2) == 0) {
                if (fish.velocityX < 0) {
                    fish.velocityX = -1;
                } else {
                    fish.velocityX = 1;
                }
            }
        } else if ((fish.velocityX > 0
            && (fish.posX + GameSave.mulFixed(fish.velocityX, 65536) >> 16)
            + fish.getBodyWidth() > 225)
            || (fish.velocityX < 0 && fish.posX
            + GameSave.mulFixed(fish.velocityX, 65536) >> 16 < -17)) {
            fish.velocityX = -fish.velocityX;
        } else if ((roaming && fish.pauseTimer % 100 == 0)
               || (!roaming && this.rng.nextInt(30) == 0)) {
            fish.velocityX *= ((this.rng.nextInt(2) == 0) ? -1 : 1);
        }
        // Rows are checked against a 30-pixel box: reverse when the next step reaches row 129 or
        // lower, or reaches minY or higher.
        if ((fish.velocityY > 0
            && (fish.posY + GameSave.mulFixed(fish.velocityY, 65536) >> 16)
            + 30 >= 159)
            || (fish.velocityY < 0 && fish.posY
            + GameSave.mulFixed(fish.velocityY, 65536) >> 16 <= minY)) {
            fish.velocityY = -fish.velocityY;
        }  else if ((roaming && fish.pauseTimer % 25 == 0)
               || (!roaming && this.rng.nextInt(30) == 0)) {
            fish.velocityY *= ((this.rng.nextInt(3) == 0) ? -1 : 1);
        }
    }

    /**
     * Bobs the pool fish around row 191 by reversing at 2 pixels past its resting top. For a box
     * 30 tall the top rests at 176 and turns at 174 and 178.
     */
    private void moveFishVertically(Fish2 fish, int maxVelY, int accelY, boolean roaming) {
        ++fish.moveTicks;
        if (roaming && fish.moveTicks % 25 == 0) {
            if (fish.velocityY < maxVelY && fish.velocityY > -maxVelY) {
                fish.velocityY = ((fish.velocityY < 0) ? (fish.velocityY - accelY) : (fish.velocityY + accelY));
            }
            fish.moveTicks = 0;
        }
        --fish.pauseTimer;
        if (roaming && fish.pauseTimer == 0) {
            // A new bob speed is picked between 2x and 3x maxVelY. pauseTimer restarts at 75 to
            // 324 ticks.
            fish.velocityY = ((fish.posY >> 16) / 22 > 4 ? -1 : 1) * (this.rng.nextInt(maxVelY) + 2 * maxVelY);
            fish.pauseTimer = 75 + this.rng.nextInt(250);
        }
        if ((fish.velocityY > 0
            && (fish.posY + GameSave.mulFixed(fish.velocityY, 65536) >> 16)
            + fish.getBoxHeight() >= 191 + (fish.getBoxHeight() >> 1) + 2)
            || (fish.velocityY < 0 && fish.posY
            + GameSave.mulFixed(fish.velocityY, 65536) >> 16 <= 191 - (fish.getBoxHeight() >> 1) - 2)) {
            fish.velocityY = -fish.velocityY;
        }
    }

    /**
     * Rare-marker frame index from 0 to 2, advanced by update every fifth frame.
     */
    int phase = 0;
    int frameCounter = 0;
}
