/*
 * Runs a MIDP shop screen. It shows a 3-by-9 grid of slots, a money and HUD row, a footer
 * describing the highlighted slot, and soft-key labels. A message dialog scrolls down over the top
 * of this screen. Key presses either move the cursor or step a small mode machine through
 * setState, and each transition rebuilds text and sets bits in dirtyFlags. render reads those bits
 * to repaint only the changed regions, then clears them and records lastCursor, so a render must
 * follow each change. enter must run first to load assets, build the money text and compute the
 * vertical layout. update animates the dialog, raises timed messages and advances supply progress.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// =====================================================================
// KeypadScreen - shop screen: item grid, purchase prompts and a scrolling message dialog
// =====================================================================
public final class KeypadScreen extends Scene {
    /**
     * Last reading of GameSave.elapsedSeconds taken in update; timeoutTick and nextTick are
     * compared against it.
     */
    long now = 0L;

    /**
     * Cell background colours: grid rows 0 to 2 use the entry matching their row, and the last
     * column of every row uses entry 3.
     */
    public static final int[] palette = new int[] {
        0x434343, 0x340094, 0x447100, 0x950000
    }; // Color palette table

    private MainCanvas owner;
    private BitmapFont font; // Shared font and text table
    /**
     * Grid slot 0 to 26, with row = cursor / 9 and column = cursor % 9. Slots 24 and 25 are the
     * two halves of one double-width cell, so currentKey maps 25 to 24.
     */
    private int cursor = 0; // Current highlighted product index
    /**
     * resetState sets this to -1 so the first erase pass in render draws nothing: -1 / 9 is 0 but
     * -1 % 9 is -1, which fails the col >= 0 test.
     */
    private int lastCursor = 0; // Previous cursor position
    private byte[][] hintLines = null; // Hint text for the currently selected item
    private byte[] titleBytes = null; // Currently selected item name
    private byte[] moneyText = null; // Money display text
    private byte[] hintText = null; // Cost display text

    // Layout coordinates (origin at 28px offset from screen top)
    private int gap; // Dynamically calculated vertical gap between elements
    /**
     * Default only; enter recomputes it as 28 + gap.
     */
    private int rowTop = 30; // Y of the money/HUD row (28 + gap)
    private int footerHeight = 40; // Height of footer area
    private int mode; // 0=browsing, 1=confirm purchase, 2=message, 3=confirm with slot number, 4=buy, 5=reset cursor
    private int row2Y; // Y just below the money/HUD row
    private int gridTop; // Y where the product grid starts
    private int endY; // Y where the product grid ends

    // Message dialog state
    private byte[][] promptLines = null; // Wrapped dialog prompt lines
    private byte[][] answerLines = null; // Wrapped dialog answer lines
    /**
     * Used as the dialog frame height passed to MainScreen.drawFrame, and it also decides which
     * regions updateScrollFlags repaints while the dialog closes.
     */
    private int scrollPos = 0; // Current scroll Y offset (0 to scrollTarget)
    private int scrollBase = 0; // Y of the dialog text
    private int scrollStep = 0; // Scroll animation velocity per tick
    private int scrollTarget = 0; // Scroll animation target Y
    private boolean inDialog = false; // True when a message dialog is active
    private boolean animating = false; // True during scroll animation
    private int rightKeyLabel = 46; // Right soft key label text id
    private int leftKeyLabel = 48; // Left soft key label text id
    /**
     * -1 sets every bit, so each dirtyFlags < 0 test in render forces a full repaint. Otherwise
     * bit 0 is the money text, bit 1 the HUD boxes, bit 2 the footer, bit 3 the soft-key strip,
     * bits 5 and 6 a grid row number from 1 to 3, and bit 8 the header.
     */
    private int dirtyFlags = -1; // Dirty region tracking
    private boolean rightKeyShown; // Right soft key label shown
    private boolean leftKeyShown; // Left soft key label shown

    /**
     * Rolling window of the last seven key codes as characters. It starts with seven characters so
     * substring(1) always leaves six to extend.
     */
    private String inputBuffer = "       "; // Debug keystroke code buffer
    private boolean unlockMode = false; // Debug cheat mode active
    private long nextTick = 0L; // Next progress update time
    /**
     * Zero by default, so update's timeoutTick <= now test passes at once; enter moves it three
     * seconds ahead only when unlockFlags[15] is set. In tutorial mode the confirm key acts only
     * after this time has passed.
     */
    private long timeoutTick = 0L; // Time after which the tutorial message may show
    
    /**
     * Base price per slot. Slot 25 is never looked up here because currentKey folds it into 24,
     * and priceOf replaces the entries for 8, 17 and 26 once their level is not 1.
     */
    private static final int[] priceTable; // Product price table

    public KeypadScreen(MainCanvas owner) {
        this.owner = owner;
        // The font comes from MainMidlet.instance, so that instance must exist before this screen
        // is built.
        this.font = MainMidlet.instance.font;
        this.resetState();
    }

    /**
     * Puts the cursor on slot 0 in browse mode with no dialog. lastCursor -1 makes the next render
     * treat the cursor as moved.
     */
    private void resetState() {
        this.cursor = 0;
        this.lastCursor = -1;
        this.mode = 0;
        this.leftKeyShown = true;
        this.rightKeyShown = true;
        this.inDialog = false;
    }

    /**
     * While the dialog is open, only the confirm keys do anything. Otherwise the key first extends
     * the seven-character sequence check and is then handled by the current mode. Key code -6 or
     * the FIRE action confirms in every mode, and key code -7 cancels or posts a command.
     */
    protected final void onKeyPressed(int keyCode) {
        int action = MainCanvas.gameAction;
        if (this.inDialog) {
            if (keyCode == -6 || action == Canvas.FIRE) {
                // When unlockFlags[16] is still set and 14 is clear, confirm replaces the dialog
                // with message 188/189 instead of closing it. showMessage clears flag 16, so the
                // next confirm closes normally.
                if (!MainScreen.unlockFlags[14] && MainScreen.unlockFlags[16]) {
                    this.showMessage(188, 189, 16);
                    return;
                }
                // The negative step makes update shrink the frame by 10 per tick; once it reaches
                // 0 the dialog closes.
                this.animating = true;
                this.scrollStep = -10;
                if (MainScreen.tutorialOn) {
                    this.leftKeyLabel = 48;
                    this.rightKeyLabel = 46;
                    this.rightKeyShown = false;
                    this.leftKeyShown = false;
                } else {
                    this.rightKeyShown = true;
                    this.leftKeyShown = true;
                    this.rightKeyLabel = 46;
                    this.leftKeyLabel = 48;
                }
                this.dirtyFlags = -1;
                return;
            }
        } else {
            // Drops the oldest character and appends this key code as a char. For example, a
            // buffer holding "*#1397" plus one earlier character becomes the full sequence when
            // '#' arrives.
            this.inputBuffer = (new StringBuffer()).append(this.inputBuffer.substring(1)).append((char)keyCode).toString();
            // Testing the first character is a cheap filter that runs before the full string
            // comparison.
            if (this.inputBuffer.charAt(0) == '*' && this.inputBuffer.compareTo("*#1397#") == 0) {
                this.unlockMode = true;
                return;
            }

            int key = this.currentKey();
            switch(this.mode) {
                case 0:
                    // With unlockMode on, '*' runs the same activate and setItem calls as a
                    // purchase but deducts no coins. For the upgrade slots, the fall-through
                    // switch maps 8 to index 0, 17 to 1 and 26 to 2, and sets that progress entry
                    // to 99.
                    if (this.unlockMode && keyCode == '*') {
                        MainScreen.supplies.activate(key);
                        MainScreen.supplies.setItem(key);
                        int index = 0;
                        switch(key) {
                            case 26:
                                ++index;
                            case 17:
                                ++index;
                            case 8:
                                MainScreen.supplies.progress[index] = 99;
                                break;
                            default:
                                break;
                        }

                        this.setState(0, 0);
                        return;
                    } else if (this.unlockMode && keyCode == '#') {
                        MainScreen.supplies.restock(key);
                        MainScreen.supplies.clearItem(key);
                        this.setState(0, 0);
                    } else if (this.unlockMode && keyCode == '0') {
                        // The money text is rebuilt exactly as enter builds it: text row 145,
                        // separator byte 5, "$" and the coin count.
                        GameSave.coins += 5000;
                        this.dirtyFlags |= 1;
                        this.moneyText = this.font.appendByte(this.font.getTextRow(145), (byte)5);
                        this.moneyText = BitmapFont.concat(this.moneyText, BitmapFont.encode("$"));
                        this.moneyText = BitmapFont.concat(this.moneyText, BitmapFont.encode((new StringBuffer()).append("").append(GameSave.coins).toString()));
                    }

                    if (keyCode == -6 || action == Canvas.FIRE) {
                        // During the tutorial, confirm is ignored unless the cursor is on slot 1
                        // and timeoutTick has already passed.
                        if (MainScreen.tutorialOn && (key != 1 || this.timeoutTick >= GameSave.elapsedSeconds())) {
                            return;
                        }

                        // Upgrade slots are refused at level 3 (message 146) or below 100 progress
                        // (147). They are also refused when priceOf exceeds the coins (154);
                        // otherwise confirmation 149 is asked.
                        if (key == 8 || key == 17 || key == 26) {
                            int level = MainScreen.supplies.getLevel(key);
                            int progress = MainScreen.supplies.getProgress(key);
                            if (level == 3) {
                                this.setState(2, 146);
                            } else if (progress < 100) {
                                this.setState(2, 147);
                            } else if (priceOf(key) > GameSave.coins) {
                                this.setState(2, 154);
                            } else {
                                this.setState(1, 149);
                            }
                        } else if (MainScreen.supplies.hasItem(key)) {
                            this.setState(2, 152);
                        } else if (priceTable[key] > GameSave.coins) {
                            this.setState(2, 154);
                        } else if (MainScreen.supplies.hasCharges(key)) {
                            this.setState(3, 0);
                        } else if (MainScreen.supplies.isAvailable(key)) {
                            this.setState(1, 150);
                        } else {
                            this.setState(2, 214);
                        }
                    } else if (keyCode == -7) {
                        // During the tutorial the screen cannot be left until slot 1 has been
                        // bought.
                        if (MainScreen.tutorialOn && !MainScreen.supplies.hasItem(1)) {
                            return;
                        }

                        MainCanvas.pendingCommand = 2;
                    }

                    // Every direction wraps around the 27 slots and returns, so browse input never
                    // reaches the case below.
                    switch(action) {
                        case Canvas.UP:
                            // Examples: cursor 3 becomes -6 and then 20, and cursor 0 jumps
                            // straight to 26.
                            if (this.cursor == 0) {
                                this.cursor = 26;
                            } else {
                                this.cursor -= 9;
                            }

                            if (this.cursor < 0) {
                                this.cursor += 26;
                            }

                            this.refreshLabels();
                            return;
                        case Canvas.LEFT:
                            // From 25, the right half of the wide cell, LEFT skips its own left
                            // half 24 and lands on 23.
                            if (this.cursor == 25) {
                                this.cursor -= 2;
                            } else {
                                --this.cursor;
                            }

                            if (this.cursor < 0) {
                                this.cursor = 26;
                            }

                            this.refreshLabels();
                            return;
                        case 3:
                        case 4:
                        default:
                            return;
                        case Canvas.RIGHT:
                            // From 24, RIGHT skips half 25 and lands on 26; from 26, (26 + 1) % 27
                            // wraps to 0.
                            if (this.cursor == 24) {
                                this.cursor += 2;
                            } else {
                                ++this.cursor;
                                this.cursor %= 27;
                            }

                            this.refreshLabels();
                            return;
                        case Canvas.DOWN:
                            // Examples: 20 + 9 = 29, and 29 % 26 gives 3. Cursor 16 moves to 25,
                            // the wide cell. Slot 17 goes to 26 because 26 % 26 would give 0.
                            if (this.cursor == 17) {
                                this.cursor = 26;
                            } else if (this.cursor == 26) {
                                this.cursor = 0;
                            } else {
                                this.cursor += 9;
                                this.cursor %= 26;
                            }

                            this.refreshLabels();
                            return;
                    }
                // Confirmation prompt: confirm buys through mode 4, and -7 returns to browsing.
                case 1:
                    if (keyCode == -6 || action == Canvas.FIRE) {
                        this.setState(4, 0);
                        return;
                    }

                    if (keyCode == -7) {
                        this.setState(0, 0);
                        return;
                    }
                    break;
                // Message mode only waits for confirm to go back to browsing.
                case 2:
                    if (keyCode == -6 || action == Canvas.FIRE) {
                        this.setState(0, 0);
                        return;
                    }
                    break;
                case 3:
                    if (keyCode == -6 || action == Canvas.FIRE) {
                        // Restocks the item id of the slot before buying it through mode 4.
                        MainScreen.supplies.restock(MainScreen.supplies.getItemId(key));
                        this.setState(4, 0);
                        return;
                    }

                    if (keyCode == -7) {
                        this.setState(0, 0);
                        return;
                    }
            }

        }
    }

    /**
     * Enters a mode and prepares its labels and footer text. Modes 4 and 5 are transient and end
     * by re-entering mode 0. A textId of 0 keeps the existing hintLines.
     */
    private void setState(int newMode, int textId) {
        this.mode = newMode;
        switch(newMode) {
            case 0:
                this.rightKeyLabel = 46;
                this.leftKeyLabel = 48;
                this.rightKeyShown = true;
                this.leftKeyShown = true;
                // Rebuilds the title, description and soft keys for the slot under the cursor.
                this.refreshLabels();
                this.dirtyFlags |= 8;
                break;
            case 1:
                this.rightKeyLabel = 43;
                this.leftKeyLabel = 42;
                this.rightKeyShown = true;
                this.leftKeyShown = true;
                if (textId != 0) {
                    this.hintLines = this.font.wrap(this.font.getTextRow(textId), 172, 2);
                }

                this.dirtyFlags |= 8;
                this.dirtyFlags |= 4;
                break;
            case 2:
                this.rightKeyShown = false;
                this.leftKeyLabel = 47;
                if (textId != 0) {
                    this.hintLines = this.font.wrap(this.font.getTextRow(textId), 172, 2);
                }

                this.dirtyFlags |= 8;
                this.dirtyFlags |= 4;
                break;
            case 3:
                this.rightKeyLabel = 43;
                this.leftKeyLabel = 42;
                // Builds text row 151 joined with the one-based slot number and "?"; for example,
                // a slotFor value of 2 gives "3?".
                this.hintLines = this.font.wrap(BitmapFont.concatWithSeparator(this.font.getTextRow(151), BitmapFont.encode((new StringBuffer()).append(SlotManager.slotFor(this.currentKey()) + 1).append("?").toString()), (byte)5), 172, 2);
                this.dirtyFlags |= 8;
                this.dirtyFlags |= 4;
                break;
            case 4:
                int key = this.currentKey();
                // priceOf is read before activate and setItem run, so the charge uses the level
                // the item had when it was confirmed.
                GameSave.coins -= priceOf(key);
                GameSave.stats[4] += priceOf(key);
                this.moneyText = this.font.appendByte(this.font.getTextRow(145), (byte)5);
                this.moneyText = BitmapFont.concat(this.moneyText, BitmapFont.encode("$"));
                this.moneyText = BitmapFont.concat(this.moneyText, BitmapFont.encode((new StringBuffer()).append("").append(GameSave.coins).toString()));
                MainScreen.supplies.activate(key);
                MainScreen.supplies.setItem(key);
                // The nested setState(0, 0) rebuilds the labels; the money and HUD bits are then
                // added on top of the flags it set.
                this.setState(0, 0);
                this.dirtyFlags |= 1;
                this.dirtyFlags |= 2;
                if (MainScreen.tutorialOn) {
                    MainScreen.stage++;
                }
                break;
            case 5:
                this.cursor = 0;
                this.setState(0, 0);
        }

    }

    /**
     * Only direction keys repeat, so holding the confirm key cannot start several purchases.
     */
    protected final void onKeyRepeated(int keyCode) {
        int action = MainCanvas.gameAction;
        if (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT) {
            this.onKeyPressed(keyCode);
        }

    }

    protected final int getEnterState() {
        return this.mode;
    }

    /**
     * Fills the title, the wrapped description (two lines at 172 pixels) and the price or progress
     * text for the current slot. Text rows start at 93 and go two per slot, name then description;
     * for example, slot 8 uses rows 109 and 110.
     */
    private void refreshLabels() {
        // Item names and descriptions alternate in the text table starting at id 93.
        int key = this.currentKey();
        this.titleBytes = this.font.getTextRow(93 + (key << 1));

        // Ordinary slots show text row 295 once owned, or text row 294 followed by the price
        // otherwise.
        if (key != 8 && key != 17 && key != 26) {
            this.hintLines = this.font.wrap(this.font.getTextRow(93 + (key << 1) + 1), 172, 2);
            if (MainScreen.supplies.hasItem(key)) {
                this.hintText = this.font.getTextRow(295);
            } else {
                this.hintText = this.font.getTextRow(294);
                this.hintText = this.font.appendByte(this.hintText, (byte)5);
                this.hintText = BitmapFont.concat(this.hintText, BitmapFont.encode("$"));
                this.hintText = BitmapFont.concat(this.hintText, BitmapFont.encode((new StringBuffer()).append("").append(priceTable[key]).toString()));
            }
        } else {
            int level = MainScreen.supplies.getLevel(key);
            int progress = MainScreen.supplies.getProgress(key);
            // Slot 26 borrows the texts of index 25, rows 143 and 144.
            if (key == 26) {
                key--;
                this.titleBytes = this.font.getTextRow(93 + (key << 1));
            }

            byte[] description;
            // Below 100 the footer shows progress as a percentage, such as "40%"; at 100 or more
            // it shows the level and then either message 146 at level 3 or the upgrade price.
            if (progress < 100) {
                description = this.font.concatEntries(93 + (key << 1) + 1, 147, (byte)5);
                this.hintText = BitmapFont.encode((new StringBuffer()).append(progress).append("%").toString());
            } else {
                description = BitmapFont.concatWithSeparator(this.font.concatEntries(93 + (key << 1) + 1, 148, (byte)5), BitmapFont.encode((new StringBuffer()).append("").append(level).toString()), (byte)5);
                // Restores index 26 so priceOf prices the right item.
                if (key == 25) {
                    key++;
                }

                if (level == 3) {
                    this.hintText = this.font.getTextRow(146);
                } else {
                    this.hintText = this.font.getTextRow(294);
                    this.hintText = this.font.appendByte(this.hintText, (byte)5);
                    this.hintText = BitmapFont.concat(this.hintText, BitmapFont.encode("$"));
                    this.hintText = BitmapFont.concat(this.hintText, BitmapFont.encode((new StringBuffer()).append("").append(priceOf(key)).toString()));
                }
            }

            this.hintLines = this.font.wrap(description, 172, 2);
        }

        // This sets the tutorial's soft keys. On slot 1 after the timeout, the left key appears
        // only once unlockFlags[15] is clear, and the right key only once slot 1 is owned. Outside
        // the tutorial the left key is always shown.
        if (!MainScreen.tutorialOn || key == 1 || this.timeoutTick >= GameSave.elapsedSeconds()) {
            if (MainScreen.tutorialOn && key == 1 && this.timeoutTick < GameSave.elapsedSeconds()) {
                this.leftKeyLabel = 48;
                this.rightKeyLabel = 46;
                this.leftKeyShown = true;
                if (MainScreen.unlockFlags[15]) {
                    this.leftKeyShown = false;
                }

                if (!MainScreen.supplies.hasItem(1)) {
                    this.rightKeyShown = false;
                } else {
                    this.rightKeyShown = true;
                }

                this.dirtyFlags |= 8;
            } else if (!MainScreen.tutorialOn) {
                this.leftKeyShown = true;
            }
        } else {
            this.leftKeyLabel = 48;
            this.rightKeyLabel = 46;
            this.leftKeyShown = false;
            if (!MainScreen.supplies.hasItem(1)) {
                this.rightKeyShown = false;
            } else {
                this.rightKeyShown = true;
            }

            this.dirtyFlags |= 8;
        }

        // An open dialog keeps the left key as its close label, label 47, whatever was set above.
        if (this.inDialog) {
            this.leftKeyLabel = 47;
            this.leftKeyShown = true;
        }

        this.dirtyFlags |= 4;
        this.dirtyFlags |= 16;
    }

    /**
     * Paints only the regions whose dirty bits are set. With dirtyFlags at -1 it repaints
     * everything over the back buffer. It ends by clearing the flags and recording the cursor.
     */
    protected final void render(Graphics g) {
        int y = this.rowTop;
        SpriteSheet ui = MainCanvas.assetsSheet;
        SpriteSheet sheet = MainCanvas.storeSheet;
        if (this.dirtyFlags < 0) {
            g.drawImage(MainCanvas.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        // Header boxes are redrawn when bit 8 is set, which update does as the dialog finishes
        // closing.
        if (this.dirtyFlags < 0 || (this.dirtyFlags & 256) >> 8 == 1) {
            MainCanvas.drawLabeledBox(g, ui, 0, 0, 208, 0, (byte) 0, null);
            MainCanvas.drawLabeledBox(g, ui, 15, 0, 178, 0, (byte) 6, null);
            MainCanvas.drawLabeledBox(g, ui, 15 + GameSave.boxCapWidths[6], 1, 208 - (15 + GameSave.boxCapWidths[6] << 1), 0,
                    (byte) 1, this.font.getTextRow(186));
        }

        // When both money and HUD are dirty, the area from y 28 down to the grid is restored from
        // the back buffer before the row is repainted.
        if ((this.dirtyFlags & 2) >> 1 == 1 && (this.dirtyFlags & 1) >> 0 == 1) {
            g.drawRegion(MainCanvas.backBuffer, 0, 28, 176, this.gridTop - 28, 0, 0, 28, Graphics.TOP | Graphics.LEFT);
        }

        if (this.dirtyFlags < 0 || (this.dirtyFlags & 2) >> 1 == 1 && (this.dirtyFlags & 1) >> 0 == 1) {
            g.setColor(12289791);
            g.fillRect(16, y, 176, 23);
            g.setColor(4598380);
        }

        y += 2;
        // Money box on the left of the row, with the text centred vertically in its 19-pixel
        // height.
        if (this.dirtyFlags < 0 || (this.dirtyFlags & 1) >> 0 == 1) {
            g.setColor(4598380);
            g.fillRect(19, y, 94, 19);
            this.font.currentSet = 2;
            this.font.glyphRow = 1;
            this.font.drawText(g, this.moneyText, 27, y + (19 - this.font.getLineHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        }

        int col;
        if (this.dirtyFlags < 0 || (this.dirtyFlags & 2) >> 1 == 1) {
            g.setColor(0);

            for (col = 0; col < 4; ++col) {
                // Four HUD boxes at x = 115 + 19 * col, giving 115, 134, 153 and 172.
                g.fillRect((113 + (col + 1) * 2) + col * 17, y, 17, 19);
            }

            SlotManager.drawHud(g, y);
        }

        // Draw product grid
        y += 21 + this.gap;
        int row;
        if (this.dirtyFlags < 0) {
            g.setColor(12289791);
            g.fillRect(16, y, 176, 65);
        }

        y += 2;

        for (row = 0; row < 3; ++row) {
            // Bits 5 and 6 hold a row number from 1 to 3, set by updateScrollFlags while the
            // dialog uncovers that row, so only that band is cleared.
            if ((this.dirtyFlags >> 5 & 3) == row + 1) {
                g.setColor(12289791);
                g.fillRect(16, y - 2, 176, 23);
            }

            for (col = 0; col < 9; ++col) {
                int index = row * 9 + col;
                // Whenever the cursor moved, every cell is repainted, not just the two affected.
                if (this.dirtyFlags < 0 || this.cursor != this.lastCursor || (this.dirtyFlags & 255) >> 5 == row + 1) {
                    int colorIndex;
                    if (col == 8) {
                        g.setColor(palette[3]);
                        colorIndex = 3;
                    } else {
                        g.setColor(palette[row]);
                        colorIndex = row;
                    }

                    if (index != 25) {
                        // Cell x is 19 + 19 * col, so cells are 17 pixels wide with a 2-pixel gap;
                        // for example, column 8 starts at 171.
                        g.fillRect((17 + (col + 1) * 2) + col * 17, y, 17, 19);
                        sheet.drawFrame(g, GameSave.shopCellX[colorIndex], GameSave.shopCellY[colorIndex], (17 + (col + 1) * 2) + col * 17, y,
                                GameSave.shopCellWidths[colorIndex], GameSave.shopCellHeights[colorIndex]);
                    }

                    // Double-width item occupying slots 24 and 25
                    if (index == 24) {
                        // Draws the right half of the wide cell from slot 24, two pixels further
                        // left and two wider so it covers the gap. The icon is centred over the
                        // 36-pixel span, which is why slot 25 is skipped elsewhere.
                        g.fillRect((17 + (col + 2) * 2) + (col + 1) * 17 - 2, y, 19, 19);
                        sheet.drawFrame(g, GameSave.shopCellX[2], GameSave.shopCellY[2], (17 + (col + 2) * 2) + (col + 1) * 17,
                                y, GameSave.shopCellWidths[2], GameSave.shopCellHeights[2]);
                        sheet.drawFrame(g, GameSave.itemIconX[24], GameSave.itemIconY[24],
                                (17 + (col + 1) * 2) + col * 17 + (36 - GameSave.itemIconWidths[24] >> 1) + 1,
                                y + (19 - GameSave.itemIconHeights[24] >> 1), GameSave.itemIconWidths[24], GameSave.itemIconHeights[24]);
                        // Tutorial overlay on every item except 1
                        if (MainScreen.tutorialOn && row * 9 + col != 1) {
                            MainScreen.greyOut(g, (17 + (col + 1) * 2) + col * 17 + 1, y, 34, 19);
                        }
                    } else if (row * 9 + col != 25) {
                        sheet.drawFrame(g, GameSave.itemIconX[index], GameSave.itemIconY[index],
                                (17 + (col + 1) * 2) + col * 17 + (17 - GameSave.itemIconWidths[index] >> 1),
                                y + (19 - GameSave.itemIconHeights[index] >> 1), GameSave.itemIconWidths[index], GameSave.itemIconHeights[index]);
                        // Tutorial overlay on every item except 1
                        if (MainScreen.tutorialOn && row * 9 + col != 1) {
                            MainScreen.greyOut(g, (17 + (col + 1) * 2) + col * 17, y, 17, 19);
                        }
                    }
                }
            }

            y += 21;
        }

        // Erase the previous cursor, then draw the current one
        row = this.lastCursor / 9;
        col = this.lastCursor % 9;

        g.setColor(12289791);
        for (int pass = 0; pass < 2; ++pass) {
            if (pass == 1) {
                row = this.cursor / 9;
                col = this.cursor % 9;
                g.setColor(16776960); // Yellow cursor
            }

            if (row >= 0 && col >= 0) {
                int cursorY = this.gridTop + 2 + row * 21;
                if (this.dirtyFlags < 0 || this.cursor != this.lastCursor || (this.dirtyFlags & 255) >> 5 != 0) {
                    int width;
                    int x;
                    if (row * 9 + col == 24 || row * 9 + col == 25) {
                        // The wide cell spans columns 6 and 7: 19 + 19 * 6 - 1 = 132, and the
                        // width is 37.
                        x = 132;
                        width = 37;
                    } else {
                        x = (17 + (col + 1) * 2) + col * 17 - 1;
                        width = 18;
                    }

                    g.drawRect(x, cursorY - 1, width, 20); // Draw the cursor
                }
            }
        }

        // Draw the item title and description footer
        if (this.dirtyFlags < 0 || (this.dirtyFlags & 4) >> 2 == 1) {
            this.font.currentSet = 1;
            this.font.glyphRow = 0;
            g.setColor(4598380);
            g.fillRect(16, y, 176, this.font.getLineHeight() * 3 / 2);
            this.font.drawText(g, this.titleBytes, 104, y + this.font.getLineHeight() / 4, Graphics.TOP | Graphics.HCENTER);
            int bodyY = y + this.font.getLineHeight() * 3 / 2;
            g.setColor(14730495);
            g.fillRect(16, bodyY, 176, this.footerHeight);
            this.font.currentSet = 2;
            this.font.glyphRow = 0;
            switch (this.mode) {
                case 0:
                    this.font.drawLines(g, this.hintLines, 19, bodyY + (this.font.getLineHeight() >> 2), Graphics.TOP | Graphics.LEFT, 0);
                    this.font.drawText(g, this.hintText, 190, bodyY + this.footerHeight - this.font.getLineHeight(), Graphics.TOP | Graphics.RIGHT);
                    break;
                case 1:
                case 2:
                case 3:
                    // Prompts are centred in the body; only the confirmation mode also repeats the
                    // price line.
                    this.font.drawLines(g, this.hintLines, 104, bodyY + (this.footerHeight >> 1), Graphics.VCENTER | Graphics.HCENTER, 0);
                    if (this.mode == 1) {
                        this.font.drawText(g, this.hintText, 190, bodyY + this.footerHeight - this.font.getLineHeight(), Graphics.TOP | Graphics.RIGHT);
                    }
            }
        }

        if (this.inDialog) {
            MainScreen.drawFrame(g, this.scrollPos, 5);
            // The text is drawn only once the frame has stopped moving. Its layout mirrors the
            // height that showMessage computed, including the 30-pixel icon space for stage 16.
            if (!this.animating) {
                y = this.scrollBase;
                this.font.currentSet = 0;
                this.font.glyphRow = 0;
                int textY = this.font.drawLines(g, this.promptLines, 104, y, Graphics.TOP | Graphics.HCENTER, 0);
                textY += this.font.getLineHeight() >> 2;

                // Item icon shown with message 16
                if (MainScreen.stage == 16) {
                    sheet.drawFrame(g, GameSave.itemIconX[1], GameSave.itemIconY[1],
                            208 - GameSave.itemIconWidths[1] >> 1, textY + (30 - GameSave.itemIconHeights[1] >> 1), GameSave.itemIconWidths[1], GameSave.itemIconHeights[1]);
                    textY += 30;
                }

                textY += this.font.getLineHeight() >> 2;
                this.font.currentSet = 2;
                this.font.glyphRow = 1;
                this.font.drawLines(g, this.answerLines, 104, textY, Graphics.TOP | Graphics.HCENTER, 0);
            }
        }

        // Top of the soft-key strip at the bottom of the 208-pixel screen.
        y = 208 - GameSave.stripHeights[5];
        if (this.dirtyFlags < 0 || (this.dirtyFlags & 8) >> 3 == 1) {
            MainCanvas.drawTiled(g, ui, GameSave.stripX[5], GameSave.stripY[5], 0, 208 - GameSave.boxHeights[2], 208, GameSave.stripHeights[5], GameSave.stripTileWidths[5], GameSave.stripHeights[5], GameSave.stripTileWidths[5]);
        }

        if (this.rightKeyShown && (this.dirtyFlags < 0 || (this.dirtyFlags & 8) >> 3 == 1)) {
            MainCanvas.drawLabeledBoxAt(g, ui, 208, y, 54, (byte) 2, (byte) 3, this.font.getTextRow(this.rightKeyLabel), (byte) 4, (byte) 1);
        }

        if (this.leftKeyShown && (this.dirtyFlags < 0 || (this.dirtyFlags & 8) >> 3 == 1)) {
            MainCanvas.drawLabeledBoxAt(g, ui, 0, y, 54, (byte) 0, (byte) 2, this.font.getTextRow(this.leftKeyLabel), (byte) -4, (byte) 1);
        }

        // Clearing the flags and recording lastCursor means the next frame redraws only new
        // changes.
        this.dirtyFlags = 0;
        this.lastCursor = this.cursor;
    }

    /**
     * Starts the track, loads asset sets 0 and 1, and paints the scene into the back buffer. It
     * then sets the initial mode, builds the money text and lays out rows so three equal gaps
     * share the spare height.
     */
    protected final void enter(int initialMode) {
        this.owner.sound.requestTrack(GameSave.getSaveByte(4), true);
        MainCanvas.loadAssets(0);
        MainCanvas.loadAssets(1);
        this.drawScene(MainCanvas.backBuffer.getGraphics());
        this.setState(initialMode, 0);
        this.moneyText = this.font.appendByte(this.font.getTextRow(145), (byte)5);
        this.moneyText = BitmapFont.concat(this.moneyText, BitmapFont.encode("$"));
        this.moneyText = BitmapFont.concat(this.moneyText, BitmapFont.encode((new StringBuffer()).append("").append(GameSave.coins).toString()));
        if (MainScreen.unlockFlags[15]) {
            this.timeoutTick = GameSave.elapsedSeconds() + 3L;
        }

        // For example, with 2 wrapped lines, a set 2 height of 10 and a set 1 height of 12:
        // footerHeight = 3 * 10 + 2 = 32, and used = 88 + 18 + 32 = 138. With a strip height of
        // 20, gap = (208 - 28 - 20 - 138) / 3 = 7, giving rowTop 35, gridTop 65 and endY 130.
        this.footerHeight = (this.font.wrap(this.font.concatEntries(128, 147, (byte) 5), 172, 2).length + 1) * this.font.getHeightOf(2) + (this.font.getHeightOf(2) >> 2);
        // 88 is the 23-pixel money row plus the 65-pixel grid.
        int used = 88 + this.font.getHeightOf(1) * 3 / 2 + this.footerHeight;
        this.gap = (208 - 28 - GameSave.stripHeights[5] - used) / 3;
        this.rowTop = 28 + this.gap;
        this.row2Y = this.rowTop + 4 + 19;
        this.gridTop = this.row2Y + this.gap;
        this.endY = this.gridTop + 65;
        this.dirtyFlags = -1;
    }

    public final void setSuspended(boolean suspended) {
        super.setSuspended(suspended);
        // Posts command 3 to MainCanvas on every suspend or resume change.
        MainCanvas.pendingCommand = 3;
    }

    protected final void exit() {
    }

    // Update per frame (logic)
    protected final void update() {
        // Opening grows the frame by 10 per tick up to scrollTarget. Closing shrinks it until it
        // reaches 0, then ends the dialog and repaints the header and soft keys.
        if (this.animating) {
            this.scrollPos += this.scrollStep;
            if (this.scrollPos >= this.scrollTarget && this.scrollStep >= 1) {
                this.scrollPos = this.scrollTarget;
                this.animating = false;
            } else if (this.scrollPos <= 0 && this.scrollStep <= -1) {
                this.animating = false;
                this.inDialog = false;
                if (this.currentKey() == 1) {
                    this.leftKeyShown = true;
                }

                this.dirtyFlags |= 256;
                this.dirtyFlags |= 8;
            }

            if (this.scrollStep <= -1) {
                // While closing, the uncovered region is marked for repaint on each tick.
                this.updateScrollFlags();
            }
        }

        this.now = GameSave.elapsedSeconds();
        if (this.timeoutTick <= this.now) {
            // showMessage returns early unless unlockFlags[15] is set and clears it, so this
            // message appears at most once for each time the flag is set.
            this.showMessage(186, 187, 15);
        }

        if (this.nextTick <= this.now) {
            // Advances supply progress once every 300 units of elapsed time.
            this.nextTick = this.now + 300L;
            MainScreen.supplies.advanceProgress();
        }

    }

    private void drawScene(Graphics g) {
        MainScreen.drawScene(g, (byte) 0, false);
    }

    /**
     * Both halves of the wide cell count as slot 24.
     */
    private int currentKey() {
        return this.cursor == 25 ? 24 : this.cursor;
    }

    // Register new dialog, store its setup, and scroll it into view
    private void showMessage(int prompt, int answer, int source) {
        if (!MainScreen.unlockFlags[source]) {
            return;
        }

        MainScreen.unlockFlags[source] = false;
        this.rightKeyShown = false;
        this.leftKeyShown = true;
        this.leftKeyLabel = 47;
        this.dirtyFlags |= 8;
        this.promptLines = this.font.wrapEntry(prompt, 168, 0);
        this.answerLines = this.font.wrapEntry(answer, 168, 1);
        MainScreen.stage = source;
        // Start the scroll-in animation
        if (!this.inDialog) {
            this.inDialog = true;
            this.animating = true;
        }

        this.scrollStep = 10;
        // For example, 2 prompt lines at height 12 give 3 * 12 + 6 = 42, and 1 answer line at
        // height 10 adds 10 + 5. The target is 57, so the frame grows 10, 20 and so on to 60,
        // which is clamped to 57.
        this.scrollPos = (this.promptLines.length + 1) * this.font.getHeightOf(0) + (this.font.getHeightOf(0) >> 1);
        if (source == 16) {
            this.scrollPos += 30;
        }

        this.scrollPos += this.answerLines.length * this.font.getHeightOf(2) + (this.font.getHeightOf(2) >> 1);
        this.scrollBase = 28 + (this.font.getHeightOf(2) >> 1);
        this.scrollTarget = this.scrollPos;
        if (this.animating) {
            this.scrollPos = 10;
        }
    }

    /**
     * The upgrade slots 8, 17 and 26 cost their table price at level 1 and a fixed price at any
     * other level. For example, slot 8 costs 350 at level 1 and 1500 otherwise.
     */
    private static int priceOf(int item) {
        int level = MainScreen.supplies.getLevel(item);
        if (item == 8) {
            return level != 1 ? 1500 : priceTable[item];
        } else if (item == 17) {
            return level != 1 ? 650 : priceTable[item];
        } else {
            return item != 26 ? priceTable[item] : (level != 1 ? 1750 : priceTable[item]);
        }
    }

    private void updateScrollFlags() {
        // The dialog's bottom edge, 10 pixels below its frame, decides which band it has just
        // uncovered. Grid rows span 21 pixels from gridTop, the third ends at endY, and anything
        // lower falls in the footer.
        int dialogBottom = 28 + this.scrollPos + 10;
        // Dialog bottom above the grid: redraw the money and HUD row
        if (dialogBottom < this.gridTop) {
            this.dirtyFlags |= 1;
            this.dirtyFlags |= 2;
        } else if (dialogBottom < this.gridTop + 19 + 2) {
            // Within the first row of buttons, mark 1st row dirty
            this.dirtyFlags |= 32;
        } else if (dialogBottom < this.gridTop + 42) {
            // Within the second row of buttons, mark 2nd row dirty
            this.dirtyFlags |= 64;
        } else if (dialogBottom < this.endY) {
            // Within the third row of buttons, mark 3rd row dirty
            this.dirtyFlags |= 32;
            // 32 | 64 encodes row number 3 in bits 5 and 6.
            this.dirtyFlags |= 64;
        } else {
            this.dirtyFlags |= 4;
        }

    }

    static {
        priceTable = new int[] {
            30, 40, 140, 380, 650, 120, 450, 1200, 350,
            70, 175, 80, 1300, 200, 350, 650, 1250, 200,
            20, 50, 350, 950, 1500, 3500, 450, 0, 500
        };
    }
}
