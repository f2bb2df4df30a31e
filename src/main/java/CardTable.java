import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Holds three piles of cards plus the game's main unit, and drives the cards' drift and the cursor
 * grid the player steps through. Positions (strengthA/B) are 16.16 fixed point, so 52 << 16 is
 * pixel 52; strengthC/D are the per-tick velocities.
 */
public final class CardTable {

    public boolean playing = false;
    private GameAssets random;
    public int selectedSlot;

    public int focusSlot = -1;
    public int countdown;
    protected PlayerStats[][] piles;
    protected int[] pileCounts;
    public GameScreen2 game;

    /**
     * Cursor grid of 5 rows by 4 columns, shared by all tables. Cell r*4+c holds the pile index
     * shown there, 18 for the main unit, or -1 for nothing. Cells 17 and 18 (bottom row, middle)
     * both hold 18 while the main unit exists, so it takes two cells.
     */
    private static final byte[][] slots = new byte[5][4];

    public int highlightColor = 0xffff00;

    /**
     * Per-index marker for settleCards: -1 means the card already has a frame this pass.
     */
    private byte[] slotOrder = new byte[18];

    public int activePile;

    private int textX = 0;
    private int textY = 0;

    // frame index of the group marker animation
    int animPhase = 0;
    // counts ticks; the animation advances every fifth one
    int frameCount = 0;

    /**
     * Every slot gets its own object here. All later changes go through copyCard and clearCard, so
     * these references stay in place.
     */
    public CardTable(GameScreen2 game, int pileSize) {
        this.piles = new PlayerStats[3][pileSize];
        this.pileCounts = new int[3];
        this.random = game.timer;
        this.game = game;
        for (int pile = 0; pile < 3; pile++) {
            for (int slot = 0; slot < pileSize; slot++) {
                // first initialization, so create new
                this.piles[pile][slot] = new PlayerStats(this.random);
                initCard(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0L, piles[pile][slot]);
            }
            this.pileCounts[pile] = 0;
        }
        this.activePile = 0;
    }

    /**
     * Walks 18 slots per pile, so every pile must hold at least 18.
     */
    public final void reset() {
        this.playing = false;
        for (int pile = 0; pile < 3; pile++) {
            pileCounts[pile] = 0;
        }
        for (int pile = 0; pile < 3; pile++) {
            for (int slot = 0; slot < 18; slot++) {
                clearCard(piles[pile][slot]);
            }
        }
        highlightColor = 0xffff00;
        focusSlot = -1;
        playing = false;
        activePile = 0;
    }

    /**
     * Writes every slot, empty ones too, so load reads the same fixed count back.
     */
    public final void save(DataOutputStream stream) throws Exception {
        for (int pile = 0; pile < 3; pile++) {
            for (int slot = 0; slot < piles[pile].length; slot++) {
                writeCard(stream, piles[pile][slot]);
            }
        }
    }

    /**
     * Counts are only added to here, so a pile's count must be zero before loading for it to match
     * the loaded cards.
     */
    public final void load(DataInputStream stream) throws Exception {
        for (int pile = 0; pile < 3; pile++) {
            for (int slot = 0; slot < piles[pile].length; slot++) {
                readCard(stream, piles[pile][slot]);
                // A lastTime of 0 or more marks an occupied slot. clearCard sets -1 for empty
                // ones.
                if (piles[pile][slot].lastTime >= 0) {
                    pileCounts[pile]++;
                }
            }
        }
    }

    public final boolean hasSpace(int pile) {
        if (pileCounts[pile] < piles[pile].length) {
            return true;
        }
        return false;
    }

    private int findEmptySlot(int pile) {
        for (int slot = 0; slot < piles[pile].length; ++slot) {
            if (piles[pile][slot].lastTime == -1) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * focusSlot 18 stands for the main unit, not a pile index.
     */
    public final PlayerStats cardAt(int pile) {
        if (focusSlot == 18) {
            return game.mainUnit;
        } else {
            return piles[pile][focusSlot];
        }
    }

    /**
     * Moves the focused pile card into the main unit. The pile slot is cleared and both bottom
     * middle cells are claimed for it. It starts centred on (52, 114) with a fixed velocity.
     */
    public final void placeCard(PlayerStats card, int pile) {
        copyCard(card, piles[pile][focusSlot]);
        removeCard(focusSlot, pile);
        setSlot(18, 18, true);
        setSlot(17, 18, true);
        card.strengthA = (52 - (cardWidth(card) >> 1)) << 16;
        card.strengthB = (114 - (cardHeight(card) >> 1)) << 16;
        card.strengthD = 4190;
        card.strengthC = 7500;
        this.selectedSlot = 18;
    }

    /**
     * Actions 1, 2, 5 and 6 are up, left, right and down. selectedSlot is a grid cell and
     * focusSlot the value stored in it.
     */
    public final void moveFocus(int action) {
        int dir = 0;
        int tmp = 0;
        switch (action) {
            // up
            case 1:
                tmp = this.findPrevSlot(this.selectedSlot / 4, this.selectedSlot);
                if (tmp == -1) {
                    // 19 puts the search at column 3 so it wraps to the bottom right corner. Row 4
                    // is passed explicitly.
                    this.selectedSlot = 19;
                    tmp = this.findPrevSlot(4, -1);
                } else if (tmp == 17 && this.selectedSlot == 18) {
                    this.selectedSlot = 17;
                    tmp = this.findPrevSlot(this.selectedSlot / 4, 17);
                    if (tmp == -1) {
                        this.selectedSlot = 19;
                        tmp = this.findPrevSlot(4, -1);
                    }
                }
                if (tmp == -1) {
                    return;
                }
                this.selectedSlot = tmp;
                this.focusSlot = slots[this.selectedSlot / 4][this.selectedSlot % 4];
                return;
            // right
            case 5:
                dir = 1;
            // left
            case 2:
                // Right falls through from case 5 with dir already 1.
                if (action == 2) {
                    dir = -1;
                }
                // Step from the right or left half of the main unit so the move leaves it, not
                // lands on its other half.
                if (this.selectedSlot == 17 && dir == 1) {
                    this.selectedSlot = 18;
                } else if (this.selectedSlot == 18 && dir == -1) {
                    this.selectedSlot = 17;
                }
                if (pileCounts[this.activePile] > 0) {
                    // Adding 20 keeps the result non-negative when stepping left from cell 0 (0 -
                    // 1 + 20 = 19, then % 20). The loop needs at least one cell other than -1, or
                    // it never ends.
                    this.selectedSlot = (this.selectedSlot + dir + 20) % 20;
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
            case 6:
                tmp = this.findNextSlot(this.selectedSlot / 4, this.selectedSlot);
                if (tmp == -1) {
                    // 0 starts the search at column 0, row 0, so moving down from the last cell
                    // wraps to the top left.
                    this.selectedSlot = 0;
                    tmp = this.findNextSlot(0, -1);
                } else if (tmp == 18 && this.selectedSlot == 17) {
                    this.selectedSlot = 18;
                    tmp = this.findNextSlot(this.selectedSlot / 4, 18);
                    if (tmp == -1) {
                        this.selectedSlot = 0;
                        tmp = this.findNextSlot(0, -1);
                    }
                }
                if (tmp == -1) {
                    return;
                }
                this.selectedSlot = tmp;
                this.focusSlot = slots[this.selectedSlot / 4][this.selectedSlot % 4];
                return;
        }
    }

    /**
     * Scans column-major from the current column and the given row. Later columns restart at row
     * 0. Returns a cell index, skipping empty cells and the excluded one, or -1.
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
     * Mirror of findNextSlot: scans up and left, and later columns restart at row 4.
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

    public final void paint(Graphics graphics, boolean drawCards) {
        // The pile area is drawn 20 px lower. The translate is undone before the main unit box,
        // which uses screen coordinates.
        graphics.translate(0, 20);
        if (drawCards) {
            for (int pile = 0; pile < piles[this.activePile].length; pile++) {
                PlayerStats card;
                int x = (card = piles[this.activePile][pile]).strengthA >> 16;
                int y = card.strengthB >> 16;
                if (game.screenState == 2 && pile == focusSlot) {
                    graphics.setColor(0);
                    graphics.fillRect(
                            GameAssets.frameOffsets[this.focusSlot] - 13,
                            GameAssets.frameLengths[this.focusSlot] - 9,
                            27,
                            18);
                }
                drawCard(graphics, x, y, card);
            }
        }
        if (this.focusSlot >= 0 && this.focusSlot != 18) {
            int x = GameAssets.frameOffsets[this.focusSlot] - 13;
            int y = GameAssets.frameLengths[this.focusSlot] - 9;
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
        graphics.translate(0, -20);
        graphics.setColor(0x4fd0fe);
        graphics.fillRect(38, 100, 52, 28);
        graphics.setColor(0x106fba);
        graphics.fillRect(39, 101, 50, 26);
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
            drawCardStats(graphics, game.mainUnit, true);
        }
        if (this.focusSlot >= 0 && this.focusSlot != 18 && game.screenState == 1 && game.messageDeadline == -1L) {
            drawCardStats(graphics, piles[this.activePile][focusSlot], false);
        }
    }

    /**
     * overlay true draws the main unit's stats inside its box. False draws the focused card's
     * stats in the top bar, laid out from computeLayout.
     */
    private void drawCardStats(Graphics graphics, PlayerStats card, boolean overlay) {
        if (card.lastTime < 0) {
            return;
        }
        int x = 0;
        int y = 0;
        int y1 = 0;
        int x1;
        int x2;
        int count;
        int label;
        int label2;
        int label3;
        GameAssets f = GameScreen2.font;
        if (overlay) {
            y = 102 - f.originY;
            x = 67;
            y1 = 67 + (f.measureWidth(f.getText(265)) * 3 >> 1);
            x1 = 67;
            x2 = 67 + (f.measureWidth(f.getText(267)) * 3 >> 1);
            count = 1;
            label = 265;
            label2 = 266;
            label3 = 267;
        } else {
            y = 9 - f.lineHeight;
            x = 3;
            y1 = textX;
            x1 = textY;
            x2 = textY + f.measureWidth(f.getText(270)) + 2;
            count = f.lineHeight - f.originX;
            label = 268;
            label2 = 269;
            label3 = 270;
        }
        f.drawText(graphics, label, x, y, Graphics.TOP | Graphics.LEFT);
        // Scales a 0..100 stat to a 13 px bar. A positive stat that rounds to 0 still shows 1,
        // e.g. 5 gives 65 / 100 = 0 and is raised to 1.
        int statText = 13 * card.getStat(7) / 100;
        if (card.getStat(7) > 0 && statText == 0) {
            statText = 1;
        }
        drawBar(graphics, 0x0dfe00, y1, y + f.originY, statText);
        y += f.originX + count;
        f.drawText(graphics, label2, x, y, Graphics.TOP | Graphics.LEFT);
        int statText1 = 13 * card.getStat(6) / 100;
        if (card.getStat(6) > 0 && statText1 == 0) {
            statText1 = 1;
        }
        drawBar(graphics, 0xfdaa03, y1, y + f.originY, statText1);
        y += f.originX + count;
        if (!overlay) {
            // In the top bar the third label goes on the first line, in the right column at x1.
            y = 9 - f.lineHeight;
        }
        f.drawText(graphics, label3, x1, y, Graphics.TOP | Graphics.LEFT);
        int value = card.getStat(0);
        // Capped at 9999, the width computeLayout reserves for this number.
        String s = new StringBuffer().append(value > 9999 ? 9999 : value).append("").toString();
        f.drawLine(graphics, GameAssets.encodeText(s), x2, y, Graphics.TOP | Graphics.LEFT);
        y += f.originX + count;
        if (overlay) {
            y += f.originY;
            if (card.canBreed()) {
                GameCanvas.fishSheet.drawClipped(graphics, 96, 21, x, y, 8, 6);
            } else if (card.isBusy()) {
                GameCanvas.fishSheet.drawClipped(graphics, 98, 178, x, y, 5, 5);
            }
            drawCard(graphics, card.strengthA >> 16, card.strengthB >> 16, card);
        } else {
            if (card.canBreed()) {
                f.drawText(graphics, 271, x1, y, Graphics.TOP | Graphics.LEFT);
            } else if (card.isBusy()) {
                f.drawText(graphics, 272, x1, y, Graphics.TOP | Graphics.LEFT);
            } else if (!card.isSelected()) {
                f.drawText(graphics, 273, x1, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Sets textX, the x where the bars start (after the wider of labels 268 and 269, plus
     * margins). Sets textY, the x of the right column, 126 minus the widest right-column entry.
     * Must run before the top bar stats are drawn.
     */
    public final void computeLayout() {
        int width = 0;
        GameAssets font;
        if ((width = (font = GameScreen2.font).measureWidth(font.getText(269))) < font.measureWidth(font.getText(268))) {
            width = font.measureWidth(font.getText(268));
        }
        textX = 3 + width + 1;
        if ((width = font.measureWidth(font.getText(271))) < font.measureWidth(font.getText(272)) + 2) {
            width = font.measureWidth(font.getText(272)) + 2;
        }
        if (width < font.measureWidth(font.getText(270)) + font.measureWidth(GameAssets.encodeText("9999")) + 2) {
            width = font.measureWidth(font.getText(270)) + font.measureWidth(GameAssets.encodeText("9999")) + 2;
        }
        textY = 126 - width;
    }

    private static void drawBar(Graphics infoBarGraphics, int borderColor, int x, int y, int percent) {
        infoBarGraphics.setColor(0xb4b4b4);
        infoBarGraphics.drawRect(x, y, 12, 3);
        infoBarGraphics.setColor(0x000000);
        infoBarGraphics.fillRect(x + 1, y + 1, 11, 2);
        infoBarGraphics.setColor(borderColor);
        infoBarGraphics.fillRect(x + 1, y + 1, percent - 2, 2);
    }

    /**
     * Size class comes from stats[0]: below 6, 6 to 19, and 20 or more, with widths 10, 15 and 27.
     * A card facing right (strengthC >= 0) uses the frame one sprite width further along the
     * sheet.
     */
    public final void drawCard(Graphics g, int startX, int startY, PlayerStats card) {
        ClippedImage sheet = GameCanvas.fishSheet;
        ClippedImage fishSheetCache = GameCanvas.fishSheetCache;
        if (card.lastTime < 0) {
            return;
        }
        if (card.isAlive() && card.isSelected()) {
            int sum = GameAssets.indexTable[card.getStat(2)];
            int offset = 0;
            if (card.strengthC >= 0) {
                sum += GameAssets.lengthTable[card.getStat(2)];
                offset = 13 - GameAssets.lengthTable[card.getStat(2)];
            }
            // Index 19 has no overlay sprite.
            if (card.getStat(2) != 19) {
                fishSheetCache.drawClipped(g, sum, GameAssets.kernTable[card.getStat(2)], startX + 7 + offset, startY + (18 - GameAssets.spacingTable[card.getStat(2)] >> 1), GameAssets.lengthTable[card.getStat(2)], GameAssets.spacingTable[card.getStat(2)]);
            }
        }
        int sourceX;
        if (card.strengthC >= 0 && card.isSelected()) {
            sourceX = cardBgColor(card) + cardWidth(card);
        } else {
            sourceX = cardBgColor(card);
        }
        sheet.drawClipped(g, sourceX, cardIcon(card), startX, startY + cardTypeIcon(card), cardWidth(card), cardPadding(card));

        if (card.isBusy()) {
            // Picks the 15 px wide indicator frame by stats[4], counted from 1. For example a
            // value of 2 reads from x 69.
            sheet.drawClipped(g, 54 + ((card.getStat(4) - 1) * 15), 133, startX + (cardWidth(card) - 15 >> 1), startY + cardTypeIcon(card) + (cardPadding(card) - 5 >> 1), 15, 5);
        }
        if (GardenSimulator.indexOfGroup(card) != -1 && card.isAlive() && card.isSelected()) {
            int sourceY;
            int xOffset = 0;
            if (card.strengthC >= 0) {
                xOffset = 15;
                startX -= 2;
            } else {
                startX += 13;
            }
            // animPhase cycles 0..2, one step per 5 ticks, so the marker loops every 15 ticks.
            sourceX = GameAssets.paletteA[animPhase] + xOffset;
            sourceY = GameAssets.paletteB[animPhase];
            sheet.drawClipped(g, sourceX, sourceY, startX, startY + cardTypeIcon(card) + (cardPadding(card) - 6 >> 1), 15, 6);
        }
    }

    public final void tick() {
        frameCount++;
        if (frameCount % 5 == 0) {
            animPhase = (animPhase + 1) % 3;
        }
        this.updateCards();
        // Cards move freely when not playing and glide during the countdown. Once it reaches 0
        // during play they hold still.
        if (!this.playing || this.countdown > 0) {
            this.moveAll(65536);
        }
    }

    private void updateCards() {
        for (int i = 0; i < piles[this.activePile].length; i++) {
            if (!this.playing || this.countdown > 0) {
                driftCard(piles[this.activePile][i]);
            }
        }
        if (game.mainUnit.lastTime >= 0) {
            if (!this.playing || this.countdown > 0) {
                keepInBounds(game.mainUnit);
                game.mainUnit.strengthB += GameAssets.fixedMul(game.mainUnit.strengthD, 65536);
            }
        }
        // The countdown matches the 10 tick glide started by settleCards. At 0 every card is
        // snapped exactly onto its frame and the main unit onto (52, 114) before the turn begins.
        if (this.playing && this.countdown > 0) {
            --this.countdown;
            if (this.countdown == 0) {
                this.clearHighlights();
                for (int i = 0; i < piles[this.activePile].length; i++) {
                    slotOrder[i] = 0;
                    piles[this.activePile][i].strengthA = ((GameAssets.frameOffsets[i] - (cardWidth(piles[this.activePile][i]) >> 1)) << 16);
                    piles[this.activePile][i].strengthB = ((GameAssets.frameLengths[i] - (cardHeight(piles[this.activePile][i]) >> 1)) << 16);
                }
                game.mainUnit.strengthA = (52 - (cardWidth(game.mainUnit) >> 1)) << 16;
                game.mainUnit.strengthB = (114 - (cardHeight(game.mainUnit) >> 1)) << 16;
                this.game.prepareTurn();
            }
        }
    }

    private void moveAll(int n) {
        for (int i = 0; i < piles[this.activePile].length; i++) {
            stepCard(n, piles[this.activePile][i]);
        }
    }

    /**
     * Greedy placement. For each frame i in order, picks the closest card not yet placed, within a
     * squared distance under 32768 (about 181 px), and glides it there over 10 ticks. It then
     * swaps it into index i so the array order matches the frames.
     */
    private void settleCards() {
        int max = 32768;
        int idx = 0;
        int highlight = 0;
        for (int i = 0; i < piles[this.activePile].length; i++) {
            if (piles[this.activePile][i].lastTime >= 0 && !piles[this.activePile][i].isSelected()) {
                highlight++;
            }
        }
        for (int i = 0; i < pileCounts[this.activePile]; i++) {
            for (int j = 0; j < piles[this.activePile].length; j++) {
                // Cards that are not selected may only take the last frames, as many as there are
                // such cards, so selected cards fill the first frames.
                if (piles[this.activePile][j].lastTime >= 0 && this.slotOrder[j] != -1 && (piles[this.activePile][j].isSelected() || i >= pileCounts[this.activePile] - highlight)) {
                    int dx = GameAssets.frameOffsets[i] - (cardWidth(piles[this.activePile][j]) >> 1) - (piles[this.activePile][j].strengthA >> 16);
                    int dy = GameAssets.frameLengths[i] - (cardHeight(piles[this.activePile][j]) >> 1) - (piles[this.activePile][j].strengthB >> 16);
                    int dist = dx * dx + dy * dy;
                    if (dist < max) {
                        max = dist;
                        idx = j;
                    }
                }
            }
            max = 32768;
            this.slotOrder[idx] = -1;

            launchCard(GameAssets.frameOffsets[i] - (cardWidth(piles[this.activePile][idx]) >> 1), GameAssets.frameLengths[i] - (cardHeight(piles[this.activePile][idx]) >> 1), 10, piles[this.activePile][idx]);
            PlayerStats tmp = piles[this.activePile][idx];
            piles[this.activePile][idx] = piles[this.activePile][i];
            piles[this.activePile][i] = tmp;
            // The marker moves with the card so the -1 stays on the placed card.
            byte b = (byte) (this.slotOrder[idx]);
            this.slotOrder[idx] = (byte) (this.slotOrder[i]);
            this.slotOrder[i] = b;
        }
    }

    public final void clearHighlights() {
        for (int i = 0; i < piles[this.activePile].length; i++) {
            piles[this.activePile][i].flag = false;
        }
    }

    public final void shakeCards(int startX, int startY, int min) {
        for (int i = 0; i < piles[this.activePile].length; i++) {
            if (piles[this.activePile][i].isSelected()) {
                launchCard(startX + random.nextInt(68), startY + random.nextInt(25), min + random.nextInt(30), piles[this.activePile][i]);
            }
        }
    }

    /**
     * Writes into the shared grid. claim false clears the cell and ignores value.
     */
    private static void setSlot(int slotIdx, int value, boolean claim) {
        if (claim) {
            slots[slotIdx / 4][slotIdx % 4] = (byte) value;
        } else {
            slots[slotIdx / 4][slotIdx % 4] = -1;
        }
    }

    /**
     * Cards are reordered first so that cell i shows the card at index i.
     */
    public final void rebuildSlots() {
        settleCards();
        for (byte r = 0; r < 5; ++r) {
            for (byte c = 0; c < 4; ++c) {
                if (r * 4 + c < piles[this.activePile].length && piles[this.activePile][r * 4 + c].lastTime >= 0) {
                    slots[r][c] = (byte) (r * 4 + c);
                } else {
                    slots[r][c] = -1;
                }
            }
        }
        // With 18 cards, card 17 moves from the bottom row's column 1 to column 3, freeing the
        // middle cells for the main unit.
        if (pileCounts[this.activePile] == 18) {
            slots[4][1] = -1;
            slots[4][3] = 17;
        }
        if (game.mainUnit.lastTime >= 0) {
            slots[4][1] = 18;
            slots[4][2] = 18;
        }
        // Starts the 10 tick glide that updateCards finishes.
        this.countdown = 10;
    }

    public final int addCard(PlayerStats card, int pile) {
        if (pileCounts[pile] >= 18) {
            return -1;
        }
        // The count rises before the search. A count below 18 means an empty slot exists, assuming
        // counts match the slots.
        pileCounts[pile]++;
        int idx = findEmptySlot(pile);
        copyCard(piles[pile][idx], card);
        if (this.playing && pile == this.activePile) {
            int slot = idx;
            // Cells 17 and 18 belong to the main unit, so cards at those indices go in cell 19.
            if (slot == 17 || slot == 18) {
                slot = 19;
            }
            setSlot(slot, idx, true);
        }
        piles[pile][idx].strengthA = ((GameAssets.frameOffsets[idx] - (cardWidth(piles[pile][idx]) >> 1)) << 16);
        piles[pile][idx].strengthB = ((GameAssets.frameLengths[idx] - (cardHeight(piles[pile][idx]) >> 1)) << 16);
        if ((!this.playing || this.activePile != pile) && !piles[pile][idx].isSelected()) {
            // 75 << 16: an unselected card added outside active play starts at y 75.
            piles[pile][idx].strengthB = 4915200;
        }
        return idx;
    }

    public final void insertCard(int pile, int x1, int y1, int x2, int y2, int variantCode) {
        if (pileCounts[pile] >= 18) {
            GameScreen2.pushHistory(32);
            return;
        }
        pileCounts[pile]++;
        int idx = findEmptySlot(pile);
        spawnCard(x1, y1, x2, y2, variantCode, piles[pile][idx]);
        GameAssets.stats[12]++;
        if (GardenSimulator.indexOfGroup(piles[pile][idx]) != -1) {
            GameAssets.stats[11]++;
        }
        if (GameScreen2.unlockFlags[33]) {
            int centerX = (x1 + x2) / 2;
            int centerY = (y1 + y2) / 2;
            // Pushes event 33 when either centre coordinate is odd or is 2 more than a multiple of
            // 4.
            if (centerX % 2 == 1 || centerY % 2 == 1 || (centerX - 2) % 4 == 0 || (centerY - 2) % 4 == 0) {
                GameScreen2.pushHistory(33);
            }
        }
    }

    public final void removeCard(int slot, int pile) {
        if (slot == 18) {
            clearCard(game.mainUnit);
            setSlot(18, 18, false);
            setSlot(17, 18, false);
        } else {
            clearCard(piles[pile][slot]);
            pileCounts[pile]--;
            // Clears the selected cell, so the card removed must be the one under the cursor.
            setSlot(selectedSlot, slot, false);
        }
    }

    public static void setCardGrid(PlayerStats card, int col, int row) {
        setCardCell(col, row, card);
        card.stats[3] = card.stats[0] + 3;
        card.stats[4] = 0;
    }

    public final boolean hasCardMatching(long key, int pile) {
        // Bits 16-23 of the key are matched against stat 2 and bits 8-15 against stat 1. For
        // example 0x050300 matches 5 and 3.
        int t = (int) (key >> 16) & 0xff;
        int c = (int) (key >> 8) & 0xff;
        for (int i = 0; i < piles[pile].length; i++) {
            PlayerStats curr;
            if ((curr = piles[pile][i]).isAlive()) {
                if (curr.isSelected() && curr.getStat(2) == t && curr.getStat(1) == c) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies the second card into the first. Glide state (flag, mode, cooldown, level), phase and
     * threshold are not copied.
     */
    public static void copyCard(PlayerStats card, PlayerStats card2) {
        System.arraycopy(card2.stats, 0, card.stats, 0, card2.stats.length);
        card.lastTime = card2.lastTime;
        card.strengthC = card2.strengthC;
        card.strengthD = card2.strengthD;
        card.strengthA = card2.strengthA;
        card.strengthB = card2.strengthB;
        card.startTime = card2.startTime;
    }

    public final void clearCard(PlayerStats card) {
        initCard(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0L, card);
        // -1 marks the slot empty for findEmptySlot, load and the drawing code.
        card.lastTime = -1L;
    }

    private void driftCard(PlayerStats card) {
        // A card in a glide (flag set) is moved only by stepCard.
        if (!card.flag && card.lastTime >= 0) {
            if (card.isSelected()) {
                moveCard(card, 30000, 16760, 200, 20000, 0, true);
            } else {
                moveCard(card, 1500, 800, 50, 50, 93 - GameAssets.keyCodes[3], false);
            }
        }
    }

    private void moveCard(PlayerStats card, final int maxX, final int maxY, final int maxSpeed, final int speedVariation, final int minY, final boolean randomMovement) {
        // From 0, phase reaches 50 after 25 calls. Each time it passes a multiple of 25, both
        // speeds grow by one step while under their limits.
        card.phase += 2;
        if (randomMovement && card.phase % 25 == 0) {
            if (card.strengthC < maxX && card.strengthC > -maxX) {
                card.strengthC = card.strengthC < 0 ? card.strengthC - speedVariation : card.strengthC + speedVariation;
            }
            if (card.strengthD < maxY && card.strengthD > -maxY) {
                card.strengthD = card.strengthD < 0 ? card.strengthD - maxSpeed : card.strengthD + maxSpeed;
            }
            card.phase = 0;
        }
        --card.threshold;
        if (randomMovement && card.threshold == 0) {
            card.strengthC = ((card.strengthC < 0 ? -1 : 1) * this.random.nextInt(maxX));
            // y at or below pixel 80 ((y >> 16) / 16 > 4) sends the card upward, above it
            // downward. The next change comes after 150 to 399 calls.
            card.strengthD = (((card.strengthB >> 16) / 16 > 4 ? -1 : 1) * (this.random.nextInt(maxY) + 2 * maxY));
            card.threshold = 150 + this.random.nextInt(250);
        }
        // at the edge: sometimes nearly stop, past the edge: bounce back
        if ((card.strengthC > 0 && ((card.strengthA + GameAssets.fixedMul(card.strengthC, 65536)) >> 16) + cardWidth(card) == 128)
                || (card.strengthC < 0 && (card.strengthA + GameAssets.fixedMul(card.strengthC, 65536)) >> 16 == 0)) {

            if (this.random.nextInt(2) == 0) {
                if (card.strengthC < 0) {
                    card.strengthC = -1;
                } else {
                    card.strengthC = 1;
                }
            }
        } else if ((card.strengthC > 0 && ((card.strengthA + GameAssets.fixedMul(card.strengthC, 65536)) >> 16) + cardWidth(card) > 141)
                || (card.strengthC < 0 && (card.strengthA + GameAssets.fixedMul(card.strengthC, 65536)) >> 16 < -13)) {
            // Past -13 or 141 the card reverses. Just at the 0 or 128 edge it may instead slow to
            // a speed of ±1.
            card.strengthC = -card.strengthC;
        }
        // The bottom edge is pixel 93, using the 18 px card height. The top edge is minY.
        if ((card.strengthD > 0 && ((card.strengthB + GameAssets.fixedMul(card.strengthD, 65536)) >> 16) + 18 >= 93)
                || (card.strengthD < 0 && (card.strengthB + GameAssets.fixedMul(card.strengthD, 65536)) >> 16 <= minY)) {
            card.strengthD = -card.strengthD;
        }
    }

    private void keepInBounds(PlayerStats card) {
        // Keeps the main unit bobbing within half its height plus 2 px either side of y 114.
        if ((card.strengthD > 0 && (card.strengthB + GameAssets.fixedMul(card.strengthD, 65536) >> 16) + cardHeight(card) >= 114 + (cardHeight(card) >> 1) + 2)
                || (card.strengthD < 0 && (card.strengthB + GameAssets.fixedMul(card.strengthD, 65536)) >> 16 <= 114 - (cardHeight(card) >> 1) - 2)) {
            card.strengthD = -card.strengthD;
        }
    }

    private static short cardIcon(PlayerStats card) {
        if (card.stats[0] >= 20) {
            if (card.isSelected()) {
                return GameAssets.glyphOffsets[2][card.stats[1]];
            } else {
                return 228;
            }
        }
        if (card.stats[0] >= 6) {
            if (card.isSelected()) {
                return GameAssets.glyphOffsets[1][card.stats[1]];
            } else {
                return 138;
            }
        }
        if (card.isSelected()) {
            return 127;
        } else {
            return 130;
        }
    }

    private static int cardBgColor(PlayerStats card) {
        if (card.stats[0] >= 20) {
            if (card.isSelected()) {
                return GameAssets.zeroBytes[card.stats[1]];
            }
            return 0;
        }
        if (card.stats[0] >= 6) {
            if (card.isSelected()) {
                return GameAssets.fillBytes[card.stats[1]];
            }
            return 55;
        }
        if (card.isSelected()) {
            return 58;
        } else {
            return 58;
        }
    }

    public static int cardPadding(PlayerStats card) {
        if (card.stats[0] < 6) {
            return 3;
        }
        if (card.stats[0] < 20) {
            if (card.isSelected()) {
                return GameAssets.glyphData[1][card.stats[1]];
            }
            return 5;
        }
        if (card.isSelected()) {
            return GameAssets.glyphData[2][card.stats[1]];
        }
        return 16;
    }

    public static int cardHeight(PlayerStats card) {
        if (card.stats[0] < 6) {
            return 3;
        }
        if (card.stats[0] < 20) {
            if (card.isSelected()) {
                return GameAssets.glyphData[1][card.stats[1]];
            }
            return 5;
        }
        if (card.isSelected()) {
            return 18;
        }
        return 16;
    }

    public static byte[] cardLabel(byte first, PlayerStats card) {
        GameAssets assets = ObrFT.instance.state;
        byte[] result = null;
        if (card.stats[0] >= 20) {
            if (GameAssets.demoMode) {
                result = GameAssets.concat(assets.append(assets.getText(40 + card.stats[1]), first), assets.getText(61 + card.stats[2]));
                return result;
            } else {
                result = GameAssets.concat(assets.append(assets.getText(61 + card.stats[2]), first), assets.getText(40 + card.stats[1]));
                return result;
            }
        }
        return assets.getText(260);
    }

    public static int cardWidth(PlayerStats card) {
        if (card.stats[0] < 6) {
            return 10;
        }
        if (card.stats[0] < 20) {
            return 15;
        }
        return 27;
    }

    private static void setCardPos(int x, int y, int strengthC, int strengthD, PlayerStats card) {
        card.strengthC = strengthC;
        card.strengthD = strengthD;
        card.strengthA = x;
        card.strengthB = y;
    }

    /**
     * n is a 16.16 factor, so 65536 moves by the full velocity. During a glide the fixed per-tick
     * step is used for mode ticks, then free motion resumes.
     */
    private static void stepCard(int n, PlayerStats card) {
        if (card.flag) {
            card.strengthA += card.cooldown;
            card.strengthB += card.level;
            --card.mode;
            if (card.mode <= 0) {
                card.flag = false;
            }
        } else {
            card.strengthA += GameAssets.fixedMul(card.strengthC, n);
            card.strengthB += GameAssets.fixedMul(card.strengthD, n);
        }
    }

    /**
     * Splits the path to (offsetX, offsetY) into n equal 16.16 steps. The drift velocity is turned
     * to point the same way, so the card keeps going that way after arriving. mode is a byte, so n
     * must fit in one.
     */
    public static void launchCard(final int offsetX, final int offsetY, final int n, final PlayerStats card) {
        card.cooldown = GameAssets.fixedDiv((offsetX << 16) - card.strengthA, n << 16);
        card.level = GameAssets.fixedDiv((offsetY << 16) - card.strengthB, n << 16);
        if ((card.cooldown < 0 && card.strengthC >= 0) || (card.cooldown >= 0 && card.strengthC < 0)) {
            card.strengthC *= -1;
        }
        if ((card.level < 0 && card.strengthD > 0) || (card.level > 0 && card.strengthD < 0)) {
            card.strengthD *= -1;
        }
        card.flag = true;
        card.mode = (byte) n;
    }

    /**
     * Nine stats, then startTime and lastTime. readCard must read in the same order. Position and
     * velocity are not written, so readCard gives them new random values.
     */
    public static void writeCard(DataOutputStream dataOutputStream, PlayerStats card) throws Exception {
        for (int i = 0; i < 9; i++) {
            dataOutputStream.writeInt(card.stats[i]);
        }
        dataOutputStream.writeLong(card.startTime);
        dataOutputStream.writeLong(card.lastTime);
    }

    public final void readCard(DataInputStream dataInputStream, PlayerStats card) throws Exception {
        for (int i = 0; i < 9; i++) {
            card.stats[i] = dataInputStream.readInt();
        }
        card.startTime = dataInputStream.readLong();
        card.lastTime = dataInputStream.readLong();
        randomizeCard(card);
    }

    private static byte cardTypeIcon(PlayerStats card) {
        if (card.isAlive() && card.isSelected()) {
            return GameAssets.stepTable[card.stats[1]];
        }
        return 0;
    }

    public static void setCardCell(int col, int row, PlayerStats card) {
        if (col < 0) {
            col = 0;
        }
        if (col >= 21) {
            col = 20;
        }
        if (row < 0) {
            row = 0;
        }
        if (row >= 21) {
            row = 20;
        }
        // Clamped to 0..20 and packed with the column in the low 16 bits and the row in the high
        // 16. For example column 3, row 5 gives 0x50003.
        card.stats[5] = (col | row << 16);
    }

    private void randomizeCard(PlayerStats card) {
        int rand = this.random.nextBits(16);
        int multX = this.random.nextInt(2) == 0 ? -1 : 1;
        int multY = this.random.nextInt(2) == 0 ? -1 : 1;
        if (!card.isSelected()) {
            setCardPos(this.random.nextInt(101) << 16, 75 - this.random.nextInt(4) << 16, 1500 * multX, 800 * multY, card);
        } else {
            setCardPos(this.random.nextInt(101) << 16, this.random.nextInt(75) << 16, (20000 + rand) * multX, (6380 + rand) * multY, card);
        }
    }

    public final void initCard(int posX, int posY, int multX, int multY, int streak, int index, int stats0, int stats6, int stats7, int stats4, int stats5, int stats3, int stats8, long deadline, PlayerStats card) {
        int rand = -32768 + this.random.nextBits(16);
        // multX and multY give the direction of travel. 0 leaves the card still, as clearCard
        // does.
        setCardPos(posX, posY, (20000 + rand) * multX, (6380 + rand) * multY, card);
        card.stats[1] = streak;
        card.stats[2] = index;
        card.stats[0] = stats0;
        card.stats[6] = stats6;
        card.stats[7] = stats7;
        card.stats[5] = stats5;
        card.stats[3] = stats3;
        card.stats[8] = stats8;
        card.stats[4] = stats4;
        card.lastTime = deadline;
        card.startTime = 0L;
    }

    private void spawnCard(int x1, int y1, int x2, int y2, int level, PlayerStats card) {
        this.initCard(this.random.nextInt(101) << 16, 75 - this.random.nextInt(18) << 16,
                this.random.nextInt(2) == 0 ? -1 : 1, this.random.nextInt(2) == 0 ? -1 : 1,
                (x1 + x2) / 2, (y1 + y2) / 2, level, 100, 90, 3, 0, 0, 0, GameAssets.getElapsedSeconds(), card);
        card.setBytes(x1, y1, x2, y2);
    }
}
