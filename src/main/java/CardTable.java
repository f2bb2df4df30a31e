/*
 * Keeps three fixed-size arrays of PlayerStats, one per tank, with fishCounts tracking how many
 * slots are occupied; a slot counts as empty when its lastTime is -1. Each tick() cycles the
 * marker animation, lets fish in the current tank drift (moveFish) or follow a glide (advance),
 * and bounces the main unit inside its box. rebuildSlots calls arrangeFish to glide every fish
 * toward its frame and fills the static 5x4 slots grid, and updateFish snaps the fish in place and
 * calls game.prepareTurn when the 10-tick countdown ends. moveFocus walks that grid to set
 * selectedSlot and focusSlot, where index 18 stands for game.mainUnit. paint draws the fish, the
 * focus frames and two stat panels using the columns from computeLayout. save and load write and
 * read each slot through writeFish and readFish, and load gives every fish a new random position.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Holds the fish of the three tanks plus the isolated fish, and drives their drift and the cursor
 * grid the player steps through. Positions (posX/posY) are 16.16 fixed point, so 52 << 16 is
 * pixel 52; velocityX/Y are the per-tick velocities.
 */
public final class CardTable {

    /**
     * When true and countdown is 0, tick and updateFish hold every fish still, and addFishToTank
     * also claims a grid cell for a fish added to the current tank.
     */
    public boolean arranged = false;
    /**
     * Taken from game.timer; supplies every random position, speed and pause length used here.
     */
    private GameAssets random;
    /**
     * Cursor cell 0..19 in the slots grid, row selectedSlot / 4, column selectedSlot % 4; cells 17
     * and 18 can both hold the main unit.
     */
    public int selectedSlot;

    /**
     * Fish index under the cursor, or -1 for none; 18 selects game.mainUnit in getSelected, paint
     * and removeFish.
     */
    public int focusSlot = -1;
    /**
     * Ticks left in the arrangement glide; rebuildSlots sets it to 10 and updateFish counts it
     * down.
     */
    public int countdown;
    /**
     * Indexed [tank][slot]; the PlayerStats objects are created in the constructor and refilled by
     * copyFish, clearFish and initFish.
     */
    protected PlayerStats[][] fishByTank;
    /**
     * Occupied slots per tank, raised by addFishToTank, spawnFish and load and lowered by
     * removeFish; both add methods refuse when it is 18.
     */
    protected int[] fishCounts;
    public GameScreen2 game;

    /**
     * Static, so every instance shares one grid; each cell holds -1 for empty, a fish index, or 18
     * for the main unit.
     */
    private static final byte[][] slots = new byte[5][4];

    /**
     * Colour of the main unit frame when it has focus outside screen state 1; reset restores
     * yellow.
     */
    public int highlightColor = 0xffff00;

    /**
     * Per-index marker for arrangeFish: -1 means the fish already has a frame this pass.
     */
    private byte[] assignedFlags = new byte[18];

    public int currentTank;

    /**
     * Both are 0 until computeLayout runs; drawStats uses them for the top-bar layout.
     */
    private int gaugeColumnX = 0;
    private int rightColumnX = 0;

    // frame index of the group marker animation
    int animPhase = 0;
    // counts ticks; the animation advances every fifth one
    int frameCount = 0;

    /**
     * Every slot gets its own object here. All later changes go through copyFish and clearFish, so
     * these references stay in place.
     */
    public CardTable(GameScreen2 game, int capacity) {
        // reset clears 18 slots and assignedFlags has 18 entries, so the rest of the class works
        // with a capacity of 18.
        this.fishByTank = new PlayerStats[3][capacity];
        this.fishCounts = new int[3];
        this.random = game.timer;
        this.game = game;
        for (int tank = 0; tank < 3; tank++) {
            for (int slot = 0; slot < capacity; slot++) {
                // first initialization, so create new
                this.fishByTank[tank][slot] = new PlayerStats(this.random);
                // Multipliers of 0 leave the fish motionless; lastTime is passed as 0 here, and
                // only clearFish writes the -1 that marks a slot empty.
                initFish(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0L, fishByTank[tank][slot]);
            }
            this.fishCounts[tank] = 0;
        }
        this.currentTank = 0;
    }

    /**
     * Every slot of every tank is cleared to lastTime -1 so findEmptySlot and load see them as
     * empty.
     */
    public final void reset() {
        this.arranged = false;
        for (int tank = 0; tank < 3; tank++) {
            fishCounts[tank] = 0;
        }
        for (int tank = 0; tank < 3; tank++) {
            for (int slot = 0; slot < 18; slot++) {
                clearFish(fishByTank[tank][slot]);
            }
        }
        highlightColor = 0xffff00;
        focusSlot = -1;
        arranged = false;
        currentTank = 0;
    }

    /**
     * Empty slots are written too, so the stream always holds capacity records per tank and load
     * needs the same capacity to read it back.
     */
    public final void save(DataOutputStream stream) throws Exception {
        for (int tank = 0; tank < 3; tank++) {
            for (int slot = 0; slot < fishByTank[tank].length; slot++) {
                writeFish(stream, fishByTank[tank][slot]);
            }
        }
    }

    /**
     * fishCounts is only increased here, never zeroed, so load expects counts of 0, as after reset
     * or construction.
     */
    public final void load(DataInputStream stream) throws Exception {
        for (int tank = 0; tank < 3; tank++) {
            for (int slot = 0; slot < fishByTank[tank].length; slot++) {
                readFish(stream, fishByTank[tank][slot]);
                // A lastTime of 0 or more marks an occupied slot. clearFish sets -1 for empty
                // ones.
                if (fishByTank[tank][slot].lastTime >= 0) {
                    fishCounts[tank]++;
                }
            }
        }
    }

    public final boolean hasSpace(int tank) {
        if (fishCounts[tank] < fishByTank[tank].length) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first slot whose lastTime is exactly -1, or -1; the add methods check fishCounts
     * before calling it.
     */
    private int findEmptySlot(int tank) {
        for (int slot = 0; slot < fishByTank[tank].length; ++slot) {
            if (fishByTank[tank][slot].lastTime == -1) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * focusSlot must be 18 or a valid slot index; -1 would index the array out of range.
     */
    public final PlayerStats getSelected(int tank) {
        if (focusSlot == 18) {
            return game.mainUnit;
        } else {
            return fishByTank[tank][focusSlot];
        }
    }

    /**
     * The focused fish is copied into the given object (copyFish takes the target first), its slot
     * is cleared, and cells 17 and 18 of the grid are claimed with value 18 so the cursor can
     * reach the main unit.
     */
    public final void isolateSelected(PlayerStats fish, int tank) {
        copyFish(fish, fishByTank[tank][focusSlot]);
        removeFish(focusSlot, tank);
        setSlot(18, 18, true);
        setSlot(17, 18, true);
        // Same resting point, (52, 114) minus half the body width and box height, that updateFish
        // snaps the main unit to.
        fish.posX = (52 - (bodyWidth(fish) >> 1)) << 16;
        fish.posY = (114 - (boxHeight(fish) >> 1)) << 16;
        fish.velocityY = 4190;
        fish.velocityX = 7500;
        this.selectedSlot = 18;
    }

    /**
     * action is a Canvas game action. UP and DOWN scan the grid column by column through
     * findPrevSlot and findNextSlot and wrap around; LEFT and RIGHT step one cell and skip empty
     * ones. Cells 17 and 18 both hold the main unit, so each branch steps over the twin cell so
     * that one key press leaves the main unit.
     */
    public final void moveFocus(int action) {
        int dir = 0;
        int nextCell = 0;
        switch (action) {
            // up
            case Canvas.UP:
                // The current cell is excluded, so the search starts with the nearest occupied
                // cell above in the same column.
                nextCell = this.findPrevSlot(this.selectedSlot / 4, this.selectedSlot);
                if (nextCell == -1) {
                    this.selectedSlot = 19;
                    // Nothing found: restart from cell 19, the bottom row's last column, with
                    // nothing excluded, so the cursor wraps to the end of the grid.
                    nextCell = this.findPrevSlot(4, -1);
                } else if (nextCell == 17 && this.selectedSlot == 18) {
                    this.selectedSlot = 17;
                    nextCell = this.findPrevSlot(this.selectedSlot / 4, 17);
                    if (nextCell == -1) {
                        this.selectedSlot = 19;
                        nextCell = this.findPrevSlot(4, -1);
                    }
                }
                if (nextCell == -1) {
                    return;
                }
                this.selectedSlot = nextCell;
                this.focusSlot = slots[this.selectedSlot / 4][this.selectedSlot % 4];
                return;
            // right
            case Canvas.RIGHT:
                // No break: RIGHT falls through into the LEFT case with dir already 1.
                dir = 1;
            // left
            case Canvas.LEFT:
                if (action == Canvas.LEFT) {
                    dir = -1;
                }
                // Moving right from 17 first jumps to 18, and left from 18 first to 17, so the
                // step below lands past the twin cell.
                if (this.selectedSlot == 17 && dir == 1) {
                    this.selectedSlot = 18;
                } else if (this.selectedSlot == 18 && dir == -1) {
                    this.selectedSlot = 17;
                }
                if (fishCounts[this.currentTank] > 0) {
                    // Adding 20 keeps the modulo non-negative; from cell 0 with dir -1 this gives
                    // (0 - 1 + 20) % 20 = 19.
                    this.selectedSlot = (this.selectedSlot + dir + 20) % 20;
                    // Keeps stepping in the same direction until it hits a non-empty cell, so it
                    // relies on the grid holding at least one.
                    while (slots[this.selectedSlot / 4][this.selectedSlot % 4] == -1) {
                        this.selectedSlot = ((this.selectedSlot + dir + 20) % 20);
                    }
                    this.focusSlot = slots[this.selectedSlot / 4][this.selectedSlot % 4];
                } else if (game.mainUnit.lastTime >= 0) {
                    this.focusSlot = 18;
                    this.selectedSlot = 18;
                }
                return;
            // down
            case Canvas.DOWN:
                nextCell = this.findNextSlot(this.selectedSlot / 4, this.selectedSlot);
                if (nextCell == -1) {
                    this.selectedSlot = 0;
                    nextCell = this.findNextSlot(0, -1);
                } else if (nextCell == 18 && this.selectedSlot == 17) {
                    this.selectedSlot = 18;
                    nextCell = this.findNextSlot(this.selectedSlot / 4, 18);
                    if (nextCell == -1) {
                        this.selectedSlot = 0;
                        nextCell = this.findNextSlot(0, -1);
                    }
                }
                if (nextCell == -1) {
                    return;
                }
                this.selectedSlot = nextCell;
                this.focusSlot = slots[this.selectedSlot / 4][this.selectedSlot % 4];
                return;
        }
    }

    /**
     * Scans column by column from the cursor's column, going down the rows from row in the first
     * column and from row 0 in later ones. For cell 5 (row 1, column 1) it checks 9, 13, 17, then
     * 2, 6, 10 and so on, returning the first occupied cell index that is not exclude.
     */
    private int findNextSlot(int row, int exclude) {
        for (int col = selectedSlot % 4; col < 4; ++col) {
            for (int i = row; i < 5; ++i) {
                if (slots[i][col] != -1 && i * 4 + col != exclude) {
                    return i * 4 + col;
                }
            }
            row = 0;
        }
        return -1;
    }

    /**
     * Mirror of findNextSlot: moves up the rows and back through the columns, restarting each
     * earlier column from row 4.
     */
    private int findPrevSlot(int row, int exclude) {
        for (int col = selectedSlot % 4; col >= 0; --col) {
            for (int i = row; i >= 0; --i) {
                if (slots[i][col] != -1 && i * 4 + col != exclude) {
                    return i * 4 + col;
                }
            }
            row = 4;
        }
        return -1;
    }

    public final void paint(Graphics graphics, boolean showFish) {
        // Fish positions and slot centres are in tank coordinates, 20 pixels below the screen top.
        graphics.translate(0, 20);
        if (showFish) {
            for (int slot = 0; slot < fishByTank[this.currentTank].length; slot++) {
                PlayerStats fish = fishByTank[this.currentTank][slot];
                int x = fish.posX >> 16;
                int y = fish.posY >> 16;
                // In screen state 2 the focused fish gets a black 27x18 box drawn under it.
                if (game.screenState == 2 && slot == focusSlot) {
                    graphics.setColor(0);
                    graphics.fillRect(
                            GameAssets.slotCenterX[this.focusSlot] - 13,
                            GameAssets.slotCenterY[this.focusSlot] - 9,
                            27,
                            18);
                }
                drawFish(graphics, x, y, fish);
            }
        }
        // Focus frame around the focused fish: a two-tone yellow frame in screen state 1, a grey
        // one otherwise.
        if (this.focusSlot >= 0 && this.focusSlot != 18) {
            int x = GameAssets.slotCenterX[this.focusSlot] - 13;
            int y = GameAssets.slotCenterY[this.focusSlot] - 9;
            if (game.screenState == 1) {
                graphics.setColor(0x95880e);
                graphics.drawRect(x - 2, y, 31, 18);
                graphics.setColor(0xffff00);
                graphics.drawRect(x - 1, y + 1, 29, 16);
            } else {
                graphics.setColor(0xb6b6b6);
                graphics.drawRect(x, y, 27, 18);
            }
        }
        // Translation is undone so the main unit box is drawn at fixed screen coordinates.
        graphics.translate(0, -20);
        graphics.setColor(0x4fd0fe);
        graphics.fillRect(38, 100, 52, 28);
        graphics.setColor(0x106fba);
        graphics.fillRect(39, 101, 50, 26);
        // The main unit box frame is chosen in order: white when hovered with highlight 18, then
        // the focus frames; drawStats draws its stats and the fish itself.
        if (game.screenState != 6 && game.mainUnit.lastTime >= 0) {
            if (game.hoverSelect && game.highlight == 18) {
                graphics.setColor(0xffffff);
                graphics.drawRect(38, 100, 51, 27);
            } else if (this.focusSlot == 18) {
                if (game.highlight != 18 && game.screenState == 1) {
                    graphics.setColor(0x95880e);
                    graphics.drawRect(38, 100, 51, 25);
                    graphics.setColor(0xffff00);
                    graphics.drawRect(37, 99, 53, 27);
                    graphics.setColor(0x95880e);
                    graphics.drawRect(36, 98, 55, 29);
                } else {
                    graphics.setColor(highlightColor);
                    graphics.drawRect(38, 100, 51, 27);
                }
            }
            drawStats(graphics, game.mainUnit, true);
        }
        // The focused fish's stats go in the top bar only in screen state 1 and when
        // messageDeadline is -1.
        if (this.focusSlot >= 0 && this.focusSlot != 18 && game.screenState == 1 && game.messageDeadline == -1L) {
            drawStats(graphics, fishByTank[this.currentTank][focusSlot], false);
        }
    }

    /**
     * overlay true draws labels 265 to 267 inside the main unit box at x 67; false draws labels
     * 268 to 270 in the top bar using the columns from computeLayout. Each layout shows two bars
     * (stats 7 and 6), a number from stat 0 capped at 9999, then icons or a status text.
     */
    private void drawStats(Graphics graphics, PlayerStats fish, boolean overlay) {
        if (fish.lastTime < 0) {
            return;
        }
        int x = 0;
        int y = 0;
        int gaugeX = 0;
        int valueLabelX;
        int valueX;
        int lineGap;
        int label;
        int label2;
        int label3;
        GameAssets f = GameScreen2.font;
        if (overlay) {
            y = 102 - f.originY;
            x = 67;
            gaugeX = 67 + (f.measureWidth(f.getText(265)) * 3 >> 1);
            valueLabelX = 67;
            valueX = 67 + (f.measureWidth(f.getText(267)) * 3 >> 1);
            lineGap = 1;
            label = 265;
            label2 = 266;
            label3 = 267;
        } else {
            y = 9 - f.lineHeight;
            x = 3;
            gaugeX = gaugeColumnX;
            valueLabelX = rightColumnX;
            valueX = rightColumnX + f.measureWidth(f.getText(270)) + 2;
            lineGap = f.lineHeight - f.originX;
            label = 268;
            label2 = 269;
            label3 = 270;
        }
        f.drawText(graphics, label, x, y, Graphics.TOP | Graphics.LEFT);
        // Bar length is 13 * stat / 100: stat 50 gives 6, stat 100 gives 13; a stat of 1 to 7
        // would give 0, so it is raised to 1.
        int firstGauge = 13 * fish.getStat(7) / 100;
        if (fish.getStat(7) > 0 && firstGauge == 0) {
            firstGauge = 1;
        }
        drawBar(graphics, 0x0dfe00, gaugeX, y + f.originY, firstGauge);
        y += f.originX + lineGap;
        f.drawText(graphics, label2, x, y, Graphics.TOP | Graphics.LEFT);
        int secondGauge = 13 * fish.getStat(6) / 100;
        if (fish.getStat(6) > 0 && secondGauge == 0) {
            secondGauge = 1;
        }
        drawBar(graphics, 0xfdaa03, gaugeX, y + f.originY, secondGauge);
        y += f.originX + lineGap;
        // In the top bar the third label starts again at the first row, in the right column.
        if (!overlay) {
            y = 9 - f.lineHeight;
        }
        f.drawText(graphics, label3, valueLabelX, y, Graphics.TOP | Graphics.LEFT);
        int value = fish.getStat(0);
        // Capped so the number never needs more room than the "9999" that computeLayout reserved.
        String s = new StringBuffer().append(value > 9999 ? 9999 : value).append("").toString();
        f.drawLine(graphics, GameAssets.encodeText(s), valueX, y, Graphics.TOP | Graphics.LEFT);
        y += f.originX + lineGap;
        // In the box a breeding or sick icon is drawn below the text, then the fish at its own
        // position.
        if (overlay) {
            y += f.originY;
            if (fish.isBreeding()) {
                GameCanvas.fishSheet.drawClipped(graphics, 96, 21, x, y, 8, 6);
            } else if (fish.isSick()) {
                GameCanvas.fishSheet.drawClipped(graphics, 98, 178, x, y, 5, 5);
            }
            drawFish(graphics, fish.posX >> 16, fish.posY >> 16, fish);
        } else {
            // Only one status text is shown, checked in order: breeding, sick, not alive.
            if (fish.isBreeding()) {
                f.drawText(graphics, 271, valueLabelX, y, Graphics.TOP | Graphics.LEFT);
            } else if (fish.isSick()) {
                f.drawText(graphics, 272, valueLabelX, y, Graphics.TOP | Graphics.LEFT);
            } else if (!fish.isAlive()) {
                f.drawText(graphics, 273, valueLabelX, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Sets gaugeColumnX, the x where the bars start (after the wider of labels 268 and 269, plus
     * margins). Sets rightColumnX, the x of the right column, 126 minus the widest right-column entry.
     * Must run before the top bar stats are drawn.
     */
    public final void computeLayout() {
        int width = 0;
        GameAssets font = GameScreen2.font;
        if ((width = font.measureWidth(font.getText(269))) < font.measureWidth(font.getText(268))) {
            width = font.measureWidth(font.getText(268));
        }
        gaugeColumnX = 3 + width + 1;
        // The right column must fit the widest of label 271, label 272 plus 2, and label 270 plus
        // "9999" plus 2; if that is 40 pixels, rightColumnX is 86.
        if ((width = font.measureWidth(font.getText(271))) < font.measureWidth(font.getText(272)) + 2) {
            width = font.measureWidth(font.getText(272)) + 2;
        }
        if (width < font.measureWidth(font.getText(270)) + font.measureWidth(GameAssets.encodeText("9999")) + 2) {
            width = font.measureWidth(font.getText(270)) + font.measureWidth(GameAssets.encodeText("9999")) + 2;
        }
        rightColumnX = 126 - width;
    }

    /**
     * Draws a grey 12x3 outline, a black 11x2 inside, then a fill length - 2 pixels wide; length
     * 13 fills all 11 pixels.
     */
    private static void drawBar(Graphics infoBarGraphics, int color, int x, int y, int length) {
        infoBarGraphics.setColor(0xb4b4b4);
        infoBarGraphics.drawRect(x, y, 12, 3);
        infoBarGraphics.setColor(0x000000);
        infoBarGraphics.fillRect(x + 1, y + 1, 11, 2);
        infoBarGraphics.setColor(color);
        infoBarGraphics.fillRect(x + 1, y + 1, length - 2, 2);
    }

    /**
     * Size class comes from stats[0]: below 6, 6 to 19, and 20 or more, with widths 10, 15 and 27.
     * A fish facing right (velocityX >= 0) uses the frame one sprite width further along the
     * sheet.
     */
    public final void drawFish(Graphics g, int startX, int startY, PlayerStats fish) {
        ClippedImage sheet = GameCanvas.fishSheet;
        ClippedImage finsSheet = GameCanvas.fishSheetCache;
        if (fish.lastTime < 0) {
            return;
        }
        // Fins are drawn only for adult live fish, from fishSheetCache, before the body so the
        // body covers them.
        if (fish.isAdult() && fish.isAlive()) {
            int finsX = GameAssets.finX[fish.getStat(2)];
            int offset = 0;
            // Facing right uses the frame one fin width further along and shifts it by 13 minus
            // the fin width, so its right edge lines up within 13 pixels.
            if (fish.velocityX >= 0) {
                finsX += GameAssets.finWidths[fish.getStat(2)];
                offset = 13 - GameAssets.finWidths[fish.getStat(2)];
            }
            // Variant 19 gets no fin sprite.
            if (fish.getStat(2) != 19) {
                // Fins are centred in an 18-pixel box: a fin 8 pixels high is drawn (18 - 8) >> 1
                // = 5 pixels down.
                finsSheet.drawClipped(g, finsX, GameAssets.finY[fish.getStat(2)], startX + 7 + offset, startY + (18 - GameAssets.finHeights[fish.getStat(2)] >> 1), GameAssets.finWidths[fish.getStat(2)], GameAssets.finHeights[fish.getStat(2)]);
            }
        }
        int sourceX;
        // Dead fish always use the left-facing frame.
        if (fish.velocityX >= 0 && fish.isAlive()) {
            sourceX = bodyX(fish) + bodyWidth(fish);
        } else {
            sourceX = bodyX(fish);
        }
        sheet.drawClipped(g, sourceX, bodyY(fish), startX, startY + bodyOffsetY(fish), bodyWidth(fish), bodyHeight(fish));

        // The sick overlay column is picked by stat 4 in 15-pixel steps: stat 4 of 2 reads x 54 +
        // 15 = 69, and it is centred on the body.
        if (fish.isSick()) {
            sheet.drawClipped(g, 54 + ((fish.getStat(4) - 1) * 15), 133, startX + (bodyWidth(fish) - 15 >> 1), startY + bodyOffsetY(fish) + (bodyHeight(fish) - 5 >> 1), 15, 5);
        }
        // Group marker for adult live group members, frame from animPhase; facing right reads the
        // frame 15 pixels further and sits 2 pixels left, otherwise it sits 13 pixels right.
        if (GardenSimulator.indexOfGroup(fish) != -1 && fish.isAdult() && fish.isAlive()) {
            int sourceY;
            int xOffset = 0;
            if (fish.velocityX >= 0) {
                xOffset = 15;
                startX -= 2;
            } else {
                startX += 13;
            }
            sourceX = GameAssets.rareMarkerX[animPhase] + xOffset;
            sourceY = GameAssets.rareMarkerY[animPhase];
            sheet.drawClipped(g, sourceX, sourceY, startX, startY + bodyOffsetY(fish) + (bodyHeight(fish) - 6 >> 1), 15, 6);
        }
    }

    public final void tick() {
        frameCount++;
        // animPhase moves every fifth tick and wraps after 3, so a full marker cycle takes 15
        // ticks.
        if (frameCount % 5 == 0) {
            animPhase = (animPhase + 1) % 3;
        }
        this.updateFish();
        // Fish move freely when not arranged and glide during the countdown. Once it reaches 0
        // while arranged they hold still.
        if (!this.arranged || this.countdown > 0) {
            // 65536 is 1.0 in 16.16, so each fish moves by its full velocity.
            this.moveAll(65536);
        }
    }

    /**
     * Drift and bounce apply to the current tank only; the main unit only bounces and moves
     * vertically here, its posX is never changed.
     */
    private void updateFish() {
        for (int i = 0; i < fishByTank[this.currentTank].length; i++) {
            if (!this.arranged || this.countdown > 0) {
                updateIdleFish(fishByTank[this.currentTank][i]);
            }
        }
        if (game.mainUnit.lastTime >= 0) {
            if (!this.arranged || this.countdown > 0) {
                keepInBounds(game.mainUnit);
                game.mainUnit.posY += GameAssets.fixedMul(game.mainUnit.velocityY, 65536);
            }
        }
        // The countdown matches the 10 tick glide started by arrangeFish. At 0 every fish is
        // snapped exactly onto its frame and the main unit onto (52, 114) before the turn begins.
        if (this.arranged && this.countdown > 0) {
            --this.countdown;
            if (this.countdown == 0) {
                this.stopGliding();
                // assignedFlags is cleared for the next arrangeFish pass while each fish at index
                // i is put exactly on frame i.
                for (int i = 0; i < fishByTank[this.currentTank].length; i++) {
                    assignedFlags[i] = 0;
                    fishByTank[this.currentTank][i].posX = ((GameAssets.slotCenterX[i] - (bodyWidth(fishByTank[this.currentTank][i]) >> 1)) << 16);
                    fishByTank[this.currentTank][i].posY = ((GameAssets.slotCenterY[i] - (boxHeight(fishByTank[this.currentTank][i]) >> 1)) << 16);
                }
                game.mainUnit.posX = (52 - (bodyWidth(game.mainUnit) >> 1)) << 16;
                game.mainUnit.posY = (114 - (boxHeight(game.mainUnit) >> 1)) << 16;
                this.game.prepareTurn();
            }
        }
    }

    /**
     * Only the current tank moves; fish in other tanks keep their positions.
     */
    private void moveAll(int n) {
        for (int i = 0; i < fishByTank[this.currentTank].length; i++) {
            advance(n, fishByTank[this.currentTank][i]);
        }
    }

    /**
     * Greedy matching: for each frame i in order, picks the unassigned occupied fish nearest by
     * squared pixel distance from its top-left to the frame's top-left, starts a 10-step glide
     * there, and swaps it into index i so array order matches frame order.
     */
    private void arrangeFish() {
        // Only distances under 32768, about 181 pixels, can be picked.
        int nearestDist = 32768;
        int idx = 0;
        int deadCount = 0;
        // Counts dead fish so they can be kept for the last frames.
        for (int i = 0; i < fishByTank[this.currentTank].length; i++) {
            if (fishByTank[this.currentTank][i].lastTime >= 0 && !fishByTank[this.currentTank][i].isAlive()) {
                deadCount++;
            }
        }
        for (int i = 0; i < fishCounts[this.currentTank]; i++) {
            for (int j = 0; j < fishByTank[this.currentTank].length; j++) {
                // Dead fish are eligible only for the last deadCount frames: with 5 fish of which
                // 1 is dead, frames 0 to 3 take live fish and frame 4 also accepts the dead one.
                if (fishByTank[this.currentTank][j].lastTime >= 0 && this.assignedFlags[j] != -1 && (fishByTank[this.currentTank][j].isAlive() || i >= fishCounts[this.currentTank] - deadCount)) {
                    int dx = GameAssets.slotCenterX[i] - (bodyWidth(fishByTank[this.currentTank][j]) >> 1) - (fishByTank[this.currentTank][j].posX >> 16);
                    int dy = GameAssets.slotCenterY[i] - (boxHeight(fishByTank[this.currentTank][j]) >> 1) - (fishByTank[this.currentTank][j].posY >> 16);
                    int dist = dx * dx + dy * dy;
                    if (dist < nearestDist) {
                        nearestDist = dist;
                        idx = j;
                    }
                }
            }
            nearestDist = 32768;
            this.assignedFlags[idx] = -1;

            glideTo(GameAssets.slotCenterX[i] - (bodyWidth(fishByTank[this.currentTank][idx]) >> 1), GameAssets.slotCenterY[i] - (boxHeight(fishByTank[this.currentTank][idx]) >> 1), 10, fishByTank[this.currentTank][idx]);
            PlayerStats tmp = fishByTank[this.currentTank][idx];
            fishByTank[this.currentTank][idx] = fishByTank[this.currentTank][i];
            fishByTank[this.currentTank][i] = tmp;
            // The flags are swapped with the fish, so the chosen fish, now at index i, keeps its
            // -1 and the fish moved to idx keeps its own flag.
            byte b = this.assignedFlags[idx];
            this.assignedFlags[idx] = this.assignedFlags[i];
            this.assignedFlags[i] = b;
        }
    }

    public final void stopGliding() {
        for (int i = 0; i < fishByTank[this.currentTank].length; i++) {
            fishByTank[this.currentTank][i].gliding = false;
        }
    }

    /**
     * Each live fish glides to a random point within 68x25 pixels from (startX, startY) over
     * minSteps to minSteps + 29 ticks; glideTo stores steps as a byte, so minSteps + 29 must fit
     * in one.
     */
    public final void scatterFish(int startX, int startY, int minSteps) {
        for (int i = 0; i < fishByTank[this.currentTank].length; i++) {
            if (fishByTank[this.currentTank][i].isAlive()) {
                glideTo(startX + random.nextInt(68), startY + random.nextInt(25), minSteps + random.nextInt(30), fishByTank[this.currentTank][i]);
            }
        }
    }

    /**
     * slotIdx is a cell index, split into row / 4 and column % 4; with claim false the cell
     * becomes -1 whatever value is.
     */
    private static void setSlot(int slotIdx, int value, boolean claim) {
        if (claim) {
            slots[slotIdx / 4][slotIdx % 4] = (byte) value;
        } else {
            slots[slotIdx / 4][slotIdx % 4] = -1;
        }
    }

    /**
     * arrangeFish first packs the fish into indices 0..count-1, so the grid can map each cell r *
     * 4 + c straight to the fish with that index.
     */
    public final void rebuildSlots() {
        arrangeFish();
        for (byte r = 0; r < 5; ++r) {
            for (byte c = 0; c < 4; ++c) {
                if (r * 4 + c < fishByTank[this.currentTank].length && fishByTank[this.currentTank][r * 4 + c].lastTime >= 0) {
                    slots[r][c] = (byte) (r * 4 + c);
                } else {
                    slots[r][c] = -1;
                }
            }
        }
        // With 18 fish, fish 17 moves from cell 17 (row 4, column 1) to cell 19 (row 4, column 3),
        // leaving columns 1 and 2 of the last row for the main unit.
        if (fishCounts[this.currentTank] == 18) {
            slots[4][1] = -1;
            slots[4][3] = 17;
        }
        // The main unit takes two cells, 17 and 18, both holding 18.
        if (game.mainUnit.lastTime >= 0) {
            slots[4][1] = 18;
            slots[4][2] = 18;
        }
        // Starts the 10 tick glide that updateFish finishes.
        this.countdown = 10;
    }

    /**
     * Copies the given fish into the first empty slot and returns that index, or -1 when the tank
     * holds 18.
     */
    public final int addFishToTank(PlayerStats fish, int tank) {
        if (fishCounts[tank] >= 18) {
            return -1;
        }
        fishCounts[tank]++;
        int idx = findEmptySlot(tank);
        copyFish(fishByTank[tank][idx], fish);
        if (this.arranged && tank == this.currentTank) {
            int slot = idx;
            // Indices 17 and 18 would land in the main unit cells, so such a fish is put in cell
            // 19 instead.
            if (slot == 17 || slot == 18) {
                slot = 19;
            }
            setSlot(slot, idx, true);
        }
        // The new fish starts exactly on its frame.
        fishByTank[tank][idx].posX = ((GameAssets.slotCenterX[idx] - (bodyWidth(fishByTank[tank][idx]) >> 1)) << 16);
        fishByTank[tank][idx].posY = ((GameAssets.slotCenterY[idx] - (boxHeight(fishByTank[tank][idx]) >> 1)) << 16);
        // 4915200 is 75 << 16, so a dead fish added outside the arranged current tank is placed at
        // pixel row 75.
        if ((!this.arranged || this.currentTank != tank) && !fishByTank[tank][idx].isAlive()) {
            fishByTank[tank][idx].posY = 4915200;
        }
        return idx;
    }

    /**
     * When the tank is full it only pushes event 32. Otherwise the first empty slot gets a child
     * whose species and variant are the parents' averages, and global stats 12 and 11 count spawns
     * and spawns that belong to a group.
     */
    public final void spawnFish(int tank, int speciesA, int variantA, int speciesB, int variantB, int age) {
        if (fishCounts[tank] >= 18) {
            GameScreen2.pushHistory(32);
            return;
        }
        fishCounts[tank]++;
        int idx = findEmptySlot(tank);
        spawnAt(speciesA, variantA, speciesB, variantB, age, fishByTank[tank][idx]);
        GameAssets.stats[12]++;
        if (GardenSimulator.indexOfGroup(fishByTank[tank][idx]) != -1) {
            GameAssets.stats[11]++;
        }
        if (GameScreen2.unlockFlags[33]) {
            // Integer averages round down: parents of species 3 and 6 give species 4.
            int species = (speciesA + speciesB) / 2;
            int variant = (variantA + variantB) / 2;
            // Pushes event 33 when the species or variant is odd or is 2 more than a multiple of
            // 4.
            if (species % 2 == 1 || variant % 2 == 1 || (species - 2) % 4 == 0 || (variant - 2) % 4 == 0) {
                GameScreen2.pushHistory(33);
            }
        }
    }

    /**
     * For a normal fish the grid cell cleared is the one at selectedSlot, not one derived from
     * slot, so the cursor is expected to be on that fish.
     */
    public final void removeFish(int slot, int tank) {
        if (slot == 18) {
            clearFish(game.mainUnit);
            setSlot(18, 18, false);
            setSlot(17, 18, false);
        } else {
            clearFish(fishByTank[tank][slot]);
            fishCounts[tank]--;
            setSlot(selectedSlot, slot, false);
        }
    }

    /**
     * Records the mate, sets stat 3 (dueAge in initFish) to age + 3 and stat 4 (state) to 0.
     */
    public static void startBreeding(PlayerStats fish, int mateVariant, int mateSpecies) {
        setMate(mateVariant, mateSpecies, fish);
        fish.stats[3] = fish.stats[0] + 3;
        fish.stats[4] = 0;
    }

    public final boolean hasFishMatching(long key, int tank) {
        // Bits 16..23 of key give the variant and bits 8..15 the species: key 0x050300 matches
        // variant 5, species 3; only adult live fish count.
        int variant = (int) (key >> 16) & 0xff;
        int species = (int) (key >> 8) & 0xff;
        for (int i = 0; i < fishByTank[tank].length; i++) {
            PlayerStats fish = fishByTank[tank][i];
            if (fish.isAdult()) {
                if (fish.isAlive() && fish.getStat(2) == variant && fish.getStat(1) == species) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies the second fish into the first. Glide state (gliding, steps, glideStepX, glideStepY), moveTicks and
     * pauseTimer are not copied.
     */
    public static void copyFish(PlayerStats target, PlayerStats source) {
        // Copies as many stats as the source has, so the target array must be at least that long.
        System.arraycopy(source.stats, 0, target.stats, 0, source.stats.length);
        target.lastTime = source.lastTime;
        target.velocityX = source.velocityX;
        target.velocityY = source.velocityY;
        target.posX = source.posX;
        target.posY = source.posY;
        target.elapsed = source.elapsed;
    }

    public final void clearFish(PlayerStats fish) {
        initFish(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0L, fish);
        // Must come after initFish, which sets lastTime to 0; -1 is what marks the slot empty.
        fish.lastTime = -1L;
    }

    private void updateIdleFish(PlayerStats fish) {
        // A fish in a glide (gliding set) is moved only by advance.
        if (!fish.gliding && fish.lastTime >= 0) {
            if (fish.isAlive()) {
                // Live fish get random drift with speed limits 30000 and 16760 and the full tank
                // height.
                moveFish(fish, 30000, 16760, 200, 20000, 0, true);
            } else {
                // Dead fish drift slowly with no random speed changes, and bounce off a top at 93
                // - stripHeights[3], so they stay near the bottom.
                moveFish(fish, 1500, 800, 50, 50, 93 - GameAssets.stripHeights[3], false);
            }
        }
    }

    private void moveFish(PlayerStats fish, final int maxVelX, final int maxVelY, final int accelY, final int accelX, final int minY, final boolean randomMovement) {
        // From 0, moveTicks reaches 50 after 25 calls. Each time it passes a multiple of 25, both
        // speeds grow by one step while under their limits.
        fish.moveTicks += 2;
        if (randomMovement && fish.moveTicks % 25 == 0) {
            if (fish.velocityX < maxVelX && fish.velocityX > -maxVelX) {
                fish.velocityX = fish.velocityX < 0 ? fish.velocityX - accelX : fish.velocityX + accelX;
            }
            if (fish.velocityY < maxVelY && fish.velocityY > -maxVelY) {
                fish.velocityY = fish.velocityY < 0 ? fish.velocityY - accelY : fish.velocityY + accelY;
            }
            fish.moveTicks = 0;
        }
        // pauseTimer counts down on every call but only triggers a new heading for live fish when
        // it reaches exactly 0.
        --fish.pauseTimer;
        if (randomMovement && fish.pauseTimer == 0) {
            // Horizontal speed is a new random value below maxVelX, keeping the current direction.
            fish.velocityX = ((fish.velocityX < 0 ? -1 : 1) * this.random.nextInt(maxVelX));
            // Fish deeper than pixel row 79, where (y / 16) > 4, head up and others head down, at
            // between 2 and 3 times maxVelY: for a live fish 33520 to 50279.
            fish.velocityY = (((fish.posY >> 16) / 16 > 4 ? -1 : 1) * (this.random.nextInt(maxVelY) + 2 * maxVelY));
            // The next retarget comes 150 to 399 calls later.
            fish.pauseTimer = 150 + this.random.nextInt(250);
        }
        // at the edge: sometimes nearly stop, past the edge: bounce back
        if ((fish.velocityX > 0 && ((fish.posX + GameAssets.fixedMul(fish.velocityX, 65536)) >> 16) + bodyWidth(fish) == 128)
                || (fish.velocityX < 0 && (fish.posX + GameAssets.fixedMul(fish.velocityX, 65536)) >> 16 == 0)) {

            // When the next step lands exactly on the left edge or puts the right edge exactly at
            // 128, there is a 1 in 2 chance the speed drops to 1, nearly stopping the fish.
            if (this.random.nextInt(2) == 0) {
                if (fish.velocityX < 0) {
                    fish.velocityX = -1;
                } else {
                    fish.velocityX = 1;
                }
            }
        } else if ((fish.velocityX > 0 && ((fish.posX + GameAssets.fixedMul(fish.velocityX, 65536)) >> 16) + bodyWidth(fish) > 141)
                || (fish.velocityX < 0 && (fish.posX + GameAssets.fixedMul(fish.velocityX, 65536)) >> 16 < -13)) {
            // Beyond 141 on the right or -13 on the left, the direction reverses.
            fish.velocityX = -fish.velocityX;
        }
        if ((fish.velocityY > 0 && ((fish.posY + GameAssets.fixedMul(fish.velocityY, 65536)) >> 16) + 18 >= 93)
                || (fish.velocityY < 0 && (fish.posY + GameAssets.fixedMul(fish.velocityY, 65536)) >> 16 <= minY)) {
            // Vertical bounce uses an 18-pixel box against the bottom at 93 and the given minY at
            // the top.
            fish.velocityY = -fish.velocityY;
        }
    }

    private void keepInBounds(PlayerStats fish) {
        // Keeps the main unit in a band around row 114: with box height 18 it turns back when its
        // next y reaches 125 - 18 = 107 going down or 103 going up.
        if ((fish.velocityY > 0 && (fish.posY + GameAssets.fixedMul(fish.velocityY, 65536) >> 16) + boxHeight(fish) >= 114 + (boxHeight(fish) >> 1) + 2)
                || (fish.velocityY < 0 && (fish.posY + GameAssets.fixedMul(fish.velocityY, 65536)) >> 16 <= 114 - (boxHeight(fish) >> 1) - 2)) {
            fish.velocityY = -fish.velocityY;
        }
    }

    /**
     * Three size classes by age stat 0, as in bodyWidth; live fish read a species row from the
     * table, dead fish use fixed sheet rows.
     */
    private static short bodyY(PlayerStats fish) {
        if (fish.stats[0] >= 20) {
            if (fish.isAlive()) {
                return GameAssets.bodyY[2][fish.stats[1]];
            } else {
                return 228;
            }
        }
        if (fish.stats[0] >= 6) {
            if (fish.isAlive()) {
                return GameAssets.bodyY[1][fish.stats[1]];
            } else {
                return 138;
            }
        }
        if (fish.isAlive()) {
            return 127;
        } else {
            return 130;
        }
    }

    private static int bodyX(PlayerStats fish) {
        if (fish.stats[0] >= 20) {
            if (fish.isAlive()) {
                return GameAssets.adultBodyX[fish.stats[1]];
            }
            return 0;
        }
        if (fish.stats[0] >= 6) {
            if (fish.isAlive()) {
                return GameAssets.juvenileBodyX[fish.stats[1]];
            }
            return 55;
        }
        if (fish.isAlive()) {
            return 58;
        } else {
            return 58;
        }
    }

    /**
     * For live adults this is the sprite height from the table; boxHeight uses a fixed 18 for the
     * same fish so layout positions do not depend on species.
     */
    public static int bodyHeight(PlayerStats fish) {
        if (fish.stats[0] < 6) {
            return 3;
        }
        if (fish.stats[0] < 20) {
            if (fish.isAlive()) {
                return GameAssets.bodyHeights[1][fish.stats[1]];
            }
            return 5;
        }
        if (fish.isAlive()) {
            return GameAssets.bodyHeights[2][fish.stats[1]];
        }
        return 16;
    }

    public static int boxHeight(PlayerStats fish) {
        if (fish.stats[0] < 6) {
            return 3;
        }
        if (fish.stats[0] < 20) {
            if (fish.isAlive()) {
                return GameAssets.bodyHeights[1][fish.stats[1]];
            }
            return 5;
        }
        // Live adults use a fixed 18 for layout.
        if (fish.isAlive()) {
            return 18;
        }
        return 16;
    }

    /**
     * Adults (age 20 or more) get the variant text (61 + variant) and the species text (40 +
     * species) joined by separator, in reverse order when GameAssets.reversed; younger fish get
     * text 260.
     */
    public static byte[] buildName(byte separator, PlayerStats fish) {
        GameAssets assets = ObrFT.instance.state;
        if (fish.stats[0] >= 20) {
            if (GameAssets.reversed) {
                return GameAssets.concat(assets.append(assets.getText(40 + fish.stats[1]), separator), assets.getText(61 + fish.stats[2]));
            } else {
                return GameAssets.concat(assets.append(assets.getText(61 + fish.stats[2]), separator), assets.getText(40 + fish.stats[1]));
            }
        }
        return assets.getText(260);
    }

    public static int bodyWidth(PlayerStats fish) {
        if (fish.stats[0] < 6) {
            return 10;
        }
        if (fish.stats[0] < 20) {
            return 15;
        }
        return 27;
    }

    private static void setState(int x, int y, int velocityX, int velocityY, PlayerStats fish) {
        fish.velocityX = velocityX;
        fish.velocityY = velocityY;
        fish.posX = x;
        fish.posY = y;
    }

    /**
     * n is a 16.16 factor, so 65536 moves by the full velocity. During a glide the fixed per-tick
     * step is used for steps ticks, then free motion resumes.
     */
    private static void advance(int n, PlayerStats fish) {
        if (fish.gliding) {
            fish.posX += fish.glideStepX;
            fish.posY += fish.glideStepY;
            --fish.steps;
            // The glide ends when its step count runs out; the next tick uses the drift velocity
            // again.
            if (fish.steps <= 0) {
                fish.gliding = false;
            }
        } else {
            fish.posX += GameAssets.fixedMul(fish.velocityX, n);
            fish.posY += GameAssets.fixedMul(fish.velocityY, n);
        }
    }

    /**
     * Splits the path to (targetX, targetY) into n equal 16.16 steps. The drift velocity is turned
     * to point the same way, so the fish keeps going that way after arriving. steps is a byte, so n
     * must fit in one.
     */
    public static void glideTo(final int targetX, final int targetY, final int n, final PlayerStats fish) {
        // With fixedDiv as a 16.16 division, moving from x 10 to x 30 in 10 steps gives 2 << 16,
        // two pixels a step.
        fish.glideStepX = GameAssets.fixedDiv((targetX << 16) - fish.posX, n << 16);
        fish.glideStepY = GameAssets.fixedDiv((targetY << 16) - fish.posY, n << 16);
        // A step of 0 counts as rightward here, so a fish with no horizontal distance ends up with
        // velocityX of 0 or more.
        if ((fish.glideStepX < 0 && fish.velocityX >= 0) || (fish.glideStepX >= 0 && fish.velocityX < 0)) {
            fish.velocityX *= -1;
        }
        // Vertically the speed flips only on strictly opposite signs; a step of 0 leaves it as it
        // is.
        if ((fish.glideStepY < 0 && fish.velocityY > 0) || (fish.glideStepY > 0 && fish.velocityY < 0)) {
            fish.velocityY *= -1;
        }
        fish.gliding = true;
        fish.steps = (byte) n;
    }

    /**
     * Nine stats, then elapsed and lastTime. readFish must read in the same order. Position and
     * velocity are not written, so readFish gives them new random values.
     */
    public static void writeFish(DataOutputStream dataOutputStream, PlayerStats fish) throws Exception {
        // Each record is 9 ints and 2 longs, 52 bytes, so a tank of 18 slots takes 936 bytes.
        for (int i = 0; i < 9; i++) {
            dataOutputStream.writeInt(fish.stats[i]);
        }
        dataOutputStream.writeLong(fish.elapsed);
        dataOutputStream.writeLong(fish.lastTime);
    }

    public final void readFish(DataInputStream dataInputStream, PlayerStats fish) throws Exception {
        for (int i = 0; i < 9; i++) {
            fish.stats[i] = dataInputStream.readInt();
        }
        fish.elapsed = dataInputStream.readLong();
        fish.lastTime = dataInputStream.readLong();
        // Position and velocity are not stored, so they are drawn fresh here.
        randomizeSpawn(fish);
    }

    /**
     * Only adult live fish have a species-specific vertical body offset.
     */
    private static byte bodyOffsetY(PlayerStats fish) {
        if (fish.isAdult() && fish.isAlive()) {
            return GameAssets.bodyOffsetY[fish.stats[1]];
        }
        return 0;
    }

    /**
     * Both values are clamped to 0..20 before they are packed into stat 5.
     */
    public static void setMate(int variant, int species, PlayerStats fish) {
        if (variant < 0) {
            variant = 0;
        }
        if (variant >= 21) {
            variant = 20;
        }
        if (species < 0) {
            species = 0;
        }
        if (species >= 21) {
            species = 20;
        }
        // Clamped to 0..20 and packed with the variant in the low 16 bits and the species in the high
        // 16. For example variant 3, species 5 gives 0x50003.
        fish.stats[5] = (variant | species << 16);
    }

    /**
     * Gives a loaded fish a random place and heading; each axis direction is a separate coin flip.
     */
    private void randomizeSpawn(PlayerStats fish) {
        int rand = this.random.nextBits(16);
        int multX = this.random.nextInt(2) == 0 ? -1 : 1;
        int multY = this.random.nextInt(2) == 0 ? -1 : 1;
        // Dead fish land at x 0..100, rows 72 to 75, with the slow speeds moveFish uses for dead
        // fish.
        if (!fish.isAlive()) {
            setState(this.random.nextInt(101) << 16, 75 - this.random.nextInt(4) << 16, 1500 * multX, 800 * multY, fish);
        } else {
            // Live fish land at x 0..100, rows 0 to 74, with speeds 20000 and 6380 plus the same
            // nextBits(16) value.
            setState(this.random.nextInt(101) << 16, this.random.nextInt(75) << 16, (20000 + rand) * multX, (6380 + rand) * multY, fish);
        }
    }

    public final void initFish(int posX, int posY, int multX, int multY, int species, int variant, int age, int health, int food, int state, int mate, int dueAge, int parents, long lastTime, PlayerStats fish) {
        // Both axes share one random offset, so their base speeds change together.
        int rand = -32768 + this.random.nextBits(16);
        // multX and multY give the direction of travel. 0 leaves the fish still, as clearFish
        // does.
        setState(posX, posY, (20000 + rand) * multX, (6380 + rand) * multY, fish);
        // Stat layout: 0 age, 1 species, 2 variant, 3 dueAge, 4 state, 5 mate, 6 health, 7 food, 8
        // parents.
        fish.stats[1] = species;
        fish.stats[2] = variant;
        fish.stats[0] = age;
        fish.stats[6] = health;
        fish.stats[7] = food;
        fish.stats[5] = mate;
        fish.stats[3] = dueAge;
        fish.stats[8] = parents;
        fish.stats[4] = state;
        fish.lastTime = lastTime;
        fish.elapsed = 0L;
    }

    /**
     * A newborn starts at x 0..100, rows 58 to 75, with random directions, averaged species and
     * variant, health 100, food 90, state 3 and lastTime from getElapsedSeconds.
     */
    private void spawnAt(int speciesA, int variantA, int speciesB, int variantB, int age, PlayerStats fish) {
        this.initFish(this.random.nextInt(101) << 16, 75 - this.random.nextInt(18) << 16,
                this.random.nextInt(2) == 0 ? -1 : 1, this.random.nextInt(2) == 0 ? -1 : 1,
                (speciesA + speciesB) / 2, (variantA + variantB) / 2, age, 100, 90, 3, 0, 0, 0, GameAssets.getElapsedSeconds(), fish);
        // Runs after initFish, which writes parents as 0.
        fish.setParents(speciesA, variantA, speciesB, variantB);
    }
}
