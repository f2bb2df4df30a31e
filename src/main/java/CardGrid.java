import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/*
 * Three rows of fish cards with a cursor grid for navigation, card drawing,
 * slot placement and the idle movement of the cards.
 */
public final class CardGrid implements Tables {

    protected Fish2[][]  cards;
    protected int[]      rowCounts;
    public int           row;
    public boolean       animating = false;
    public int           selected;
    public int           cursor;
    private int          baseX;
    private int          baseY;
    private GameSave     rng;
    public int           timer;
             static final int SLOT_POOL = 18;
             static final int SLOT_HELD = 18;
             static final int SLOT_GHOST = 17;
    public int           highlightColor = 0xFFFF00;
    private byte[]       removedFlags = new byte[18];
    private static final byte[][] slotGrid = new byte[5][4];
    public MainScreen      game;

    public CardGrid(MainScreen game, int capacity) {
        this.selected = -1;
        this.baseX = 0;
        this.baseY = 0;
        this.cards = new Fish2[3][capacity];
        this.rowCounts = new int[3];
        this.rng = game.clock;
        this.game = game;
        for (int rowIndex = 0; rowIndex < 3; ++rowIndex) {
            for (int col = 0; col < capacity; ++col) {
                this.cards[rowIndex][col] = new Fish2(this.rng);
            }
            this.rowCounts[rowIndex] = 0;
        }
        this.row = 0;
    }

    public final void reset() {
        this.animating = false;
        for (int rowIndex = 0; rowIndex < 3; ++rowIndex) {
            this.rowCounts[rowIndex] = 0;
        }
        for (int rowIndex = 0; rowIndex < 3; ++rowIndex) {
            for (int col = 0; col < 18; ++col) {
                clearCard(this.cards[rowIndex][col]);
            }
        }
        this.highlightColor = 16776960;
        this.selected = -1;
        this.animating = false;
        this.row = 0;
    }

    public final void save(DataOutputStream dataOutputStream)
        throws Exception {
        for (int rowIndex = 0; rowIndex < 3; ++rowIndex) {
            for (int col = 0; col < this.cards[rowIndex].length; ++col) {
                this.cards[rowIndex][col].save(dataOutputStream);
            }
        }
    }

    public final void load(DataInputStream dataInputStream)
        throws Exception {
        for (int rowIndex = 0; rowIndex < 3; ++rowIndex) {
            for (int col = 0; col < this.cards[rowIndex].length; ++col) {
                this.cards[rowIndex][col].load(dataInputStream);
                if (this.cards[rowIndex][col].deadline >= 0L) {
                    ++this.rowCounts[rowIndex];
                }
            }
        }
    }

    public final boolean hasRoomInRow(int rowIndex) {
        if (this.rowCounts[rowIndex] < this.cards[rowIndex].length) {
            return true;
        }
        return false;
    }

    private int findEmptySlot(int rowIndex) {
        for (int col = 0; col < this.cards[rowIndex].length; ++col) {
            if (this.cards[rowIndex][col].deadline == -1L) {
                return col;
            }
        }
        return -1;
    }

    public final Fish2 getSelected(int rowIndex) {
        if (this.selected == SLOT_POOL) {
            return game.heldItem;
        }
        return this.cards[rowIndex][this.selected];
    }

    public final void placeCard(Fish2 fish, int rowIndex) {
        copyCard(fish, this.cards[rowIndex][this.selected]);
        if (fish.velocityX < 0) {
            fish.velocityX *= -1;
        }
        removeCard(this.selected, rowIndex);
        setSlot(SLOT_HELD, SLOT_POOL, true);
        setSlot(SLOT_GHOST, SLOT_POOL, true);
        fish.posX = 89 - (fish.getBodyHeight() >> 1) << 16;
        fish.posY = 191 - (fish.getBodyWidth() >> 1) << 16;
        fish.velocityY = 4190;
        this.cursor = SLOT_POOL;
    }

    public final void moveSelection(int direction) {
        int newCursor = 0;
        int rowIndex = 0;
        switch (direction) {
            case 1:
                if ((newCursor = prevFreeSlot(this.cursor / 4, this.cursor)) == -1) {
                    this.cursor = 19;
                    newCursor = prevFreeSlot(4, -1);
                } else if (newCursor == SLOT_GHOST && this.cursor == SLOT_POOL) {
                    this.cursor = SLOT_GHOST;
                    if ((newCursor = prevFreeSlot(this.cursor / 4, SLOT_GHOST)) == -1) {
                        this.cursor = 19;
                        newCursor = prevFreeSlot(4, -1);
                    }
                }
                this.cursor = newCursor;
                this.selected = slotGrid[this.cursor / 4][this.cursor % 4];
                return;
            case 5:
                rowIndex = 1;
            case 2:
                if (direction == 2) {
                    rowIndex = -1;
                }
                if (this.cursor == SLOT_GHOST && rowIndex == 1) {
                    this.cursor = SLOT_POOL;
                } else if (this.cursor == SLOT_POOL && rowIndex == -1) {
                    this.cursor = SLOT_GHOST;
                }
                if (this.rowCounts[this.row] > 0) {
                    this.cursor = (this.cursor + rowIndex + 20) % 20;
                    while (slotGrid[this.cursor / 4][this.cursor % 4] == -1) {
                        this.cursor = (this.cursor + rowIndex + 20) % 20;
                    }
                    this.selected = slotGrid[this.cursor / 4][this.cursor % 4];
                    return;
                } else if (game.heldItem.deadline >= 0L) {
                    this.selected = SLOT_POOL;
                    this.cursor = SLOT_POOL;
                    return;
                } else {
                    break;
                }
            case 6:
                if ((newCursor = nextFreeSlot(this.cursor / 4, this.cursor)) == -1) {
                    this.cursor = 0;
                    newCursor = nextFreeSlot(0, -1);
                } else if (newCursor == SLOT_POOL && this.cursor == SLOT_GHOST) {
                    this.cursor = SLOT_POOL;
                    if ((newCursor = nextFreeSlot(this.cursor / 4, SLOT_POOL)) == -1) {
                        this.cursor = 0;
                        newCursor = nextFreeSlot(0, -1);
                    }
                }
                this.cursor = newCursor;
                this.selected = slotGrid[this.cursor / 4][this.cursor % 4];
                break;
            default:
                break;
        }
    }

    private int nextFreeSlot(int startingRow, int afterCursor) {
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

    private int prevFreeSlot(int startingRow, int afterCursor) {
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

    public final void render(Graphics graphics, boolean runMotion) {
        graphics.translate(0, 28);
        if (runMotion) {
            for (int col = 0; col < this.cards[this.row].length; ++col) {
                Fish2 fish = this.cards[this.row][col];
                int posX = fish.posX >> 16;
                int posY = fish.posY >> 16;
                if (game.screenState == 2 && col == this.selected) {
                    graphics.setColor(0);
                    graphics.fillRect(GameSave.animA[this.selected] - 17,
                    GameSave.animB[this.selected] - 15, 35, 30);
                }
                this.drawCardInfo(graphics, posX, posY, fish);
            }
        }
        if (this.selected >= 0 && this.selected != SLOT_POOL) {
            int writeX = GameSave.animA[this.selected] - 17;
            int writeY = GameSave.animB[this.selected] - 15;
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
        graphics.drawImage(MainCanvas.isolationTankImage, 104, 208, 33);
        if (game.screenState != 6 && game.heldItem.deadline >= 0L) {
            if (game.hoverSelect && game.highlight == SLOT_POOL) {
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
            drawCard(graphics, game.heldItem, true);
        }
        if (this.selected >= 0 && this.selected != SLOT_POOL && game.screenState == 1 && game.messageDeadline == -1L) {
            drawCard(graphics, this.cards[this.row][this.selected], false);
        }
    }

    private void drawCard(Graphics graphics, Fish2 fish, boolean inPool) {
        if (fish.deadline < 0L) {
            return;
        }
        BitmapFont font = game.font;
        font.currentSet = 2;
        font.lineScale = 1;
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
            gaugeX = this.baseX;
            valueLabelX = this.baseY;
            valueX = this.baseY + font.measureWidth(font.getTextRow(302)) + 4;
            lineGap = font.getHeightOf(2) - font.getOffsetX(2);
            firstLabel = 300;
            secondLabel = 301;
            thirdLabel = 302;
        }
        font.drawEntry(graphics, firstLabel, labelX, labelY, 20);
        int firstGauge = 16 * fish.getStat(7) / 100;
        if (fish.getStat(7) > 0 && firstGauge == 0) {
            firstGauge++;
        }
        drawGauge(graphics, 916992, gaugeX, labelY + font.getOffsetY(2), firstGauge);
        int secondY = labelY + (font.getOffsetX(2) + lineGap);
        font.drawEntry(graphics, secondLabel, labelX, secondY, 20);
        int secondGauge = 16 * fish.getStat(6) / 100;
        if (fish.getStat(6) > 0 && secondGauge == 0) {
            secondGauge++;
        }
        drawGauge(graphics, 16624131, gaugeX, secondY + font.getOffsetY(2), secondGauge);
        int thirdY = secondY + (font.getOffsetX(2) + lineGap);
        if (!inPool) {
            thirdY = 13 - font.getLineHeight();
        }
        font.drawEntry(graphics, thirdLabel, valueLabelX, thirdY, 20);
        int value = fish.getStat(0);
        font.drawText(graphics,
        BitmapFont.encode((new StringBuffer()).append(value > 9999 ? 9999 : value)
                .append("").toString()),
        valueX, thirdY, 20);
        int statusY = thirdY + (font.getOffsetX(2) + lineGap);
        if (inPool) {
            int iconY = statusY + font.getOffsetY(2);
            if (fish.isCatchable()) {
                MainCanvas.assetsSheet.drawFrame(graphics, 41, 127, labelX, iconY, 11, 8);
            } else if (fish.isInPlay()) {
                MainCanvas.assetsSheet.drawFrame(graphics, 43, 100, labelX, iconY, 6, 6);
            }
            this.drawCardInfo(graphics, fish.posX >> 16, fish.posY >> 16, fish);
            return;
        }
        if (fish.isCatchable()) {
            font.drawEntry(graphics, 303, valueLabelX, statusY, 20);
            return;
        }
        if (fish.isInPlay()) {
            font.drawEntry(graphics, 304, valueLabelX, statusY, 20);
            return;
        }
        if (!fish.isActive()) {
            font.drawEntry(graphics, 305, valueLabelX, statusY, 20);
        }
    }

    public final void computeLayout() {
        int width;
        BitmapFont font = game.font;
        font.currentSet = 2;
        font.lineScale = 1;
        if ((width = font.measureWidth(font.getTextRow(301))) < font.measureWidth(font.getTextRow(300))) {
            width = font.measureWidth(font.getTextRow(300));
        }
        this.baseX = width + 22 + 2;
        if ((width = font.measureWidth(font.getTextRow(303))) < font.measureWidth(font.getTextRow(304)) + 4) {
            width = font.measureWidth(font.getTextRow(304)) + 4;
        }
        if (width < font.measureWidth(font.getTextRow(302))
                  + font.measureWidth(BitmapFont.encode("9999")) + 4) {
            width = font.measureWidth(font.getTextRow(302))
            + font.measureWidth(BitmapFont.encode("9999")) + 4;
        }
        this.baseY = 186 - width;
    }

    private static void drawGauge(Graphics graphics, int color, int x, int y, int pct) {
        graphics.setColor(0xB4B4B4);
        graphics.drawRect(x, y, 15, 3);
        graphics.setColor(0);
        graphics.fillRect(x + 1, y + 1, 14, 2);
        graphics.setColor(color);
        graphics.fillRect(x + 1, y + 1, (14 * pct + 15) / 16, 2);
    }

    public final void drawCardInfo(Graphics graphics, int posX, int posY, Fish2 fish) {
        SpriteSheet fishSheet = MainCanvas.fishSheet;
        SpriteSheet evoSheet = MainCanvas.finsSheet;
        if (fish.deadline < 0L) {
            return;
        }
        if (fish.isAdult() && fish.isActive()) {
            int animFrame = GameSave.indexC[fish.getStat(2)] + 23;
            if (fish.velocityX < 0) {
                animFrame = GameSave.indexC[fish.getStat(2)];
            }
            if (fish.getStat(2) != 19) {
                evoSheet.drawFrame(graphics, animFrame, GameSave.indexA[fish.getStat(2)],
                                   posX + 6, posY
                                   + (30 - GameSave.indexB[fish.getStat(2)] >> 1),
                                   23, GameSave.indexB[fish.getStat(2)]);
            }
        }
        int spriteFrame;
        if (fish.velocityX < 0 || !fish.isActive()) {
            spriteFrame = fish.getValue();
        } else {
            spriteFrame = fish.getValue() + fish.getBodyHeight();
        }
        fishSheet.drawFrame(graphics, spriteFrame,
        fish.getPrice(), posX, posY + fish.getTypeCode(),
        fish.getBodyHeight(), fish.getBodyDepth());
        if (fish.isInPlay()) {
            fishSheet.drawFrame(graphics, 70 + (fish.getStat(4) - 1) * 20, 240,
                                posX + (fish.getBodyHeight() - 20 >> 1),
                                posY + fish.getTypeCode()
                                + (fish.getBodyDepth() - 12 >> 1), 20, 12);
        }
        if (CropSimulator.findColorIndex(fish) != -1 && fish.isAdult() && fish.isActive()) {
            int valueOffset;
            if (fish.velocityX >= 0) {
                valueOffset = 21;
                posX -= 4;
            } else {
                valueOffset = 0;
                posX += 17;
            }
            fishSheet.drawFrame(graphics, GameSave.costA[this.phase] + valueOffset,
            GameSave.costB[this.phase], posX,
            posY + fish.getTypeCode()
            + (fish.getBodyDepth() - 8 >> 1), 21, 8);
        }
    }

    public final void update() {
        ++this.frameCounter;
        if (this.frameCounter % 5 == 0) {
            this.phase = (this.phase + 1) % 3;
        }
        updateCards();

        if (!this.animating || this.timer > 0) {
            tickCards(65536);
        }
    }

    private void updateCards() {
        for (int col = 0; col < this.cards[this.row].length; ++col) {
            if (!this.animating || this.timer > 0) {
                this.updateIdleCard(this.cards[this.row][col]);
            }
        }
        if (game.heldItem.deadline >= 0L && (!this.animating || this.timer > 0)) {
            this.moveCardVertically(game.heldItem, 4190, 200, true);
            game.heldItem.posY += GameSave.mulFixed(game.heldItem.velocityY, 65536);
        }
        if (this.animating && this.timer > 0 && --this.timer == 0) {
            this.clearPlacedFlags();
            for (int col = 0; col < this.cards[this.row].length; ++col) {
                this.removedFlags[col] = 0;
                this.cards[this.row][col].posX = GameSave.animA[col]
                - (this.cards[this.row][col].getBodyHeight() >> 1) << 16;
                this.cards[this.row][col].posY = GameSave.animB[col]
                - (this.cards[this.row][col].getBodyWidth() >> 1) << 16;
            }
            game.heldItem.posX = 89 - (game.heldItem.getBodyHeight() >> 1) << 16;
            game.heldItem.posY = 191 - (game.heldItem.getBodyWidth() >> 1) << 16;
            game.resetMenu();
        }
    }

    private void tickCards(int step) {
        for (int col = 0; col < this.cards[this.row].length; ++col) {
            this.cards[this.row][col].advance(step);
        }
    }

    private void arrangeCards() {
        int smallestD = 86528;
        int smallestI = 0;
        int notActive = 0;
        for (int col = 0; col < this.cards[this.row].length; ++col) {
            if (this.cards[this.row][col].deadline >= 0L
                && !this.cards[this.row][col].isActive()) {
                ++notActive;
            }
        }
        for (int newRow = 0; newRow < this.rowCounts[this.row]; ++newRow) {
            for (int col2 = 0; col2 < this.cards[this.row].length; ++col2) {
                if (this.cards[this.row][col2].deadline >= 0L
                && this.removedFlags[col2] != -1
                && (this.cards[this.row][col2].isActive()
                    || newRow >= this.rowCounts[this.row] - notActive)) {
                    int dstX = GameSave.animA[newRow]
                    - (this.cards[this.row][col2].getBodyHeight() >> 1);
                    int dstY = GameSave.animB[newRow]
                    - (this.cards[this.row][col2].getBodyWidth() >> 1);
                    int posX = this.cards[this.row][col2].posX >> 16;
                    int posY = this.cards[this.row][col2].posY >> 16;
                    int dX = dstX - posX;
                    int dY = dstY - posY;
                    int dD = dX * dX + dY * dY;
                    if (dD < smallestD) {
                        smallestD = dD;
                        smallestI = col2;
                    }
                }
            }
            smallestD = 86528;
            this.removedFlags[smallestI] = -1;
            this.cards[this.row][smallestI]
            .placeAt(GameSave.animA[newRow]
            - (this.cards[this.row][smallestI].getBodyHeight() >> 1),
            GameSave.animB[newRow]
            - (this.cards[this.row][smallestI].getBodyWidth() >> 1),
            10);
            Fish2 tmpFish = this.cards[this.row][smallestI];
            this.cards[this.row][smallestI] = this.cards[this.row][newRow];
            this.cards[this.row][newRow] = tmpFish;
            byte aByte = this.removedFlags[smallestI];
            this.removedFlags[smallestI] = this.removedFlags[newRow];
            this.removedFlags[newRow] = aByte;
        }
    }

    public final void clearPlacedFlags() {
        for (int col = 0; col < this.cards[this.row].length; ++col) {
            this.cards[this.row][col].moving = false;
        }
    }

    public final void scatterCards(int x, int minY, int minDelay) {
        for (int col = 0; col < this.cards[this.row].length; ++col) {
            if (this.cards[this.row][col].isActive()) {
                this.cards[this.row][col]
                    .placeAt(x + this.rng.nextInt(79),
                             minY + this.rng.nextInt(25),
                             minDelay + this.rng.nextInt(30));
            }
        }
    }

    private static void setSlot(int slotCol, int value, boolean insert) {
        if (insert) {
            CardGrid.slotGrid[slotCol / 4][slotCol % 4] = (byte) value;
        } else {
            CardGrid.slotGrid[slotCol / 4][slotCol % 4] = -1;
        }
    }

    public final void rebuildSlots() {
        arrangeCards();
        byte slotRow;
        byte slotCol;
        for (slotRow = 0; slotRow < 5; ++slotRow) {
            for (slotCol = 0; slotCol < 4; ++slotCol) {
                if (slotRow * 4 + slotCol < this.cards[this.row].length
                    && this.cards[this.row][slotRow * 4 + slotCol].deadline >= 0L) {
                    CardGrid.slotGrid[slotRow][slotCol] = (byte)(slotRow * 4 + slotCol);
                } else {
                    CardGrid.slotGrid[slotRow][slotCol] = -1;
                }
            }
        }
        if (this.rowCounts[this.row] == 18) {
            CardGrid.slotGrid[4][1] = -1;
            CardGrid.slotGrid[4][3] = (byte)SLOT_GHOST;
        }
        if (game.heldItem.deadline >= 0L) {
            CardGrid.slotGrid[4][1] = (byte)SLOT_HELD;
            CardGrid.slotGrid[4][2] = (byte)SLOT_HELD;
        }
        this.timer = 10;
    }

    public final int addCardToRow(Fish2 fish, int newRow) {
        if (this.rowCounts[newRow] >= 18) {
            return -1;
        }
        ++this.rowCounts[newRow];
        int i = findEmptySlot(newRow);
        copyCard(this.cards[newRow][i], fish);
        if (this.animating && newRow == this.row) {
            int n = i;
            if (i == 17 || n == SLOT_POOL) {
                n = 19;
            }
            setSlot(n, i, true);
        }
        this.cards[newRow][i].posX = GameSave.animA[i]
        - (this.cards[newRow][i].getBodyHeight() >> 1) << 16;
        this.cards[newRow][i].posY = GameSave.animB[i]
        - (this.cards[newRow][i].getBodyWidth() >> 1) << 16;
        if ((!this.animating || this.row != newRow)
            && !this.cards[newRow][i].isActive()) {
            this.cards[newRow][i].posY = 8454144;
        }
        return i;
    }

    public final void addNewCard(int targetRow, int from, int fromTo, int to, int toFrom, int serial) {
        if (this.rowCounts[targetRow] >= 18) {
            MainScreen.pushHistory(32);
            return;
        }
        ++this.rowCounts[targetRow];
        int i = findEmptySlot(targetRow);
        this.cards[targetRow][i].spawnAt(from, fromTo, to, toFrom, serial);
        ++GameSave.stats[12];
        if (CropSimulator.findColorIndex(this.cards[targetRow][i]) != -1) {
            ++GameSave.stats[11];
        }
        if (MainScreen.unlockFlags[33]) {
            int midX = (from + to) / 2;
            int midY = (fromTo + toFrom) / 2;
            if (midX % 2 == 1 || midY % 2 == 1 || midX == 2 || midX == 6
                || midX == 10 || midX == 14 || midX == 18 || midY == 2 || midY == 6
                || midY == 10 || midY == 14 || midY == 18) {
                MainScreen.pushHistory(33);
            }
        }
    }

    public final void removeCard(int slot, int row) {
        if (slot == SLOT_POOL) {
            clearCard(game.heldItem);
            setSlot(SLOT_HELD, SLOT_POOL, false);
            setSlot(SLOT_GHOST, SLOT_POOL, false);
            return;
        }
        clearCard(this.cards[row][slot]);
        --this.rowCounts[row];
        setSlot(this.cursor, slot, false);
    }

    public static void setCardPosition(Fish2 fish, int fromTo, int from) {
        fish.setCell(fromTo, from);
        fish.stats[3] = fish.stats[0] + 3;
        fish.stats[4] = 0;
    }

    public final boolean hasCardMatching(long key, int rowIndex) {
        int v = (int)(key >> 16) & 0xff;
        int s = (int)(key >> 8) & 0xff;
        for (int col = 0; col < this.cards[rowIndex].length; ++col) {
            Fish2 fish = this.cards[rowIndex][col];
            if (fish.isAdult() && fish.isActive() && fish.getStat(2) == v && fish.getStat(1) == s) {
                return true;
            }
        }
        return false;
    }

    public static void copyCard(Fish2 fish1, Fish2 fish2) {
        System.arraycopy(fish2.stats, 0, fish1.stats, 0, fish2.stats.length);
        fish1.deadline = fish2.deadline;
        fish1.stepX = fish2.stepX;
        fish1.stepY = fish2.stepY;
        fish1.velocityX = fish2.velocityX;
        fish1.velocityY = fish2.velocityY;
        fish1.posX = fish2.posX;
        fish1.posY = fish2.posY;
        fish1.elapsed = fish2.elapsed;
    }

    public static void clearCard(Fish2 fish) {
        fish.reset(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0L);
        fish.deadline = -1L;
    }

    private void updateIdleCard(Fish2 fish) {
        if (fish.moving || fish.deadline < 0L) {
            return;
        }
        fish.moveTicks++;
        if (fish.isActive()) {
            boolean doMove = true;
            boolean doPause = doMove;
            int maxVelY = 16760;
            int accelY = 200;
            int accelX = 20000;
            int minY = 0;
            this.moveCard(fish, 30000, maxVelY, accelY, accelX, minY, doPause);
        } else {
            moveCard(fish, 1500, 800, 50, 50, 159 - GameSave.stepD[3], false);
        }
    }

    private void moveCard(Fish2 fish, int maxVelX, int maxVelY, int accelY, int accelX, int minY, boolean roaming) {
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
            fish.velocityY = ((fish.posY >> 16) / 22 > 4 ? -1 : 1) * (this.rng.nextInt(maxVelY) + 2 * maxVelY);
            fish.pauseTimer = 150 + this.rng.nextInt(250);
        }
        if (roaming && this.rng.nextInt(8000) <= 3) {
            fish.placeAt(208 - fish.getBodyHeight() - (fish.posX >> 16),
                         159 - fish.getBodyWidth() - (fish.posY >> 16), 32);
            fish.hitFlash = 12;
            fish.pauseTimer = 150 + this.rng.nextInt(250);
            return;
        }
        if ((fish.velocityX > 0
            && (fish.posX + GameSave.mulFixed(fish.velocityX, 65536) >> 16)
            + fish.getBodyHeight() == 208)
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
            + fish.getBodyHeight() > 225)
            || (fish.velocityX < 0 && fish.posX
            + GameSave.mulFixed(fish.velocityX, 65536) >> 16 < -17)) {
            fish.velocityX = -fish.velocityX;
        } else if ((roaming && fish.pauseTimer % 100 == 0)
               || (!roaming && this.rng.nextInt(30) == 0)) {
            fish.velocityX *= ((this.rng.nextInt(2) == 0) ? -1 : 1);
        }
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

    private void moveCardVertically(Fish2 fish, int maxVelY, int accelY, boolean roaming) {
        ++fish.moveTicks;
        if (roaming && fish.moveTicks % 25 == 0) {
            if (fish.velocityY < maxVelY && fish.velocityY > -maxVelY) {
                fish.velocityY = ((fish.velocityY < 0) ? (fish.velocityY - accelY) : (fish.velocityY + accelY));
            }
            fish.moveTicks = 0;
        }
        --fish.pauseTimer;
        if (roaming && fish.pauseTimer == 0) {
            fish.velocityY = ((fish.posY >> 16) / 22 > 4 ? -1 : 1) * (this.rng.nextInt(maxVelY) + 2 * maxVelY);
            fish.pauseTimer = 75 + this.rng.nextInt(250);
        }
        if ((fish.velocityY > 0
            && (fish.posY + GameSave.mulFixed(fish.velocityY, 65536) >> 16)
            + fish.getBodyWidth() >= 191 + (fish.getBodyWidth() >> 1) + 2)
            || (fish.velocityY < 0 && fish.posY
            + GameSave.mulFixed(fish.velocityY, 65536) >> 16 <= 191 - (fish.getBodyWidth() >> 1) - 2)) {
            fish.velocityY = -fish.velocityY;
        }
    }

    int phase = 0;
    int frameCounter = 0;
}
