/*
 * Runs a shop screen where the player moves a cursor over a grid of 3 rows by 9 columns, reads
 * each item's name, description and price, and buys or upgrades it with SaveGame.coins. Key input
 * goes through handleKey, which moves the cursor or changes the screen mode through setMode.
 * refreshPrompt rebuilds the text for the selected item. Both of these mostly record what changed
 * as bits in dirtyFlags. paint redraws only the flagged regions and then clears the flags, so a
 * state change shows only if its bit is set. A sliding hint panel opened by showHint is animated
 * in update, which also fires a timed hint and advances item wear; start computes the layout and
 * the money text that paint draws from.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class CodeEntryScreen extends BaseScreen {
    /**
     * Cell colours per grid row; index 3 is used for column 8 of every row instead of the row's
     * own colour.
     */
    public static final int[] COLORS = new int[]{4408131, 3408020, 4485376, 9764864};
    /**
     * Base price per item index 0 to 26, the same index as the cursor except that cell 25 maps to
     * item 24. For items 8, 17 and 26 this is only the level-1 price; priceOf supplies the rest.
     */
    private static final int[] PRICES = {30, 40, 140, 380, 650, 120, 450, 1200, 350, 70, 175, 80, 1300, 200, 350, 650, 1250,
            200, 20, 50, 350, 950, 1500, 3500, 450, 0, 500};
    private GameCanvas canvas;
    private ByteFont font;
    /**
     * Cell index 0 to 26, row-major over 9 columns. Cell 25 can be reached from above but is shown
     * as part of item 24's double-width slot.
     */
    private int cursor = 0;
    /**
     * Cursor value at the end of the last paint, used to erase the old frame; -1 after reset means
     * there is no frame to erase.
     */
    private int lastCursor = 0;
    /**
     * Description or message text wrapped at width 224, drawn in the footer area below the grid.
     */
    private byte[][] footerLines = null;
    private byte[] titleBytes = null;
    private byte[] moneyText = null;
    private byte[] subtitleBytes = null;
    /**
     * Vertical spacing computed in start by splitting the leftover screen height into three equal
     * parts.
     */
    private int gap;
    private int rowY = 30;
    private int footerHeight = 40;
    /**
     * 0 browse, 1 confirm purchase, 2 one-button message, 3 confirm with slot number; 4 and 5 are
     * transient and return to 0 inside setMode.
     */
    private int mode;
    private int headerBottomY;
    /**
     * Top y of the grid band, also used by updateDirtyFlags to find which part of the screen the
     * closing panel uncovers.
     */
    private int gridTop;
    private int footerY;
    private byte[][] hintLines = null;
    private byte[][] hintDetailLines = null;
    /**
     * Current height of the sliding hint panel; it moves by slideSpeed per update until it reaches
     * slideLimit or drops to 0.
     */
    private int slideOffset = 0;
    private int baseY = 0;
    private int slideSpeed = 0;
    private int slideLimit = 0;
    private boolean alertShown = false;
    private boolean animating = false;
    private int backLabelId = 46;
    private int confirmLabelId = 48;
    // -1 forces a full redraw, otherwise a bit mask of regions to repaint
    private int dirtyFlags = -1;
    private boolean showBackLabel;
    private boolean showConfirmLabel;
    /**
     * Holds the last seven typed key codes as characters, matching the length of the sequence
     * tested in handleKey.
     */
    private String inputBuffer = "       ";
    /**
     * Once set it stays on for the life of this screen object; reset does not clear it.
     */
    private boolean cheatEnabled = false;
    int pad = 0;
    /**
     * Next elapsed-time value at which hud.updateWear runs; update sets it to 300 after the
     * current time.
     */
    private long nextTickTime = 0L;
    /**
     * Time after which the timed hint fires and intro-mode purchases of item 1 are allowed; start
     * sets it to 3 past the current elapsed time when hint 15 is pending.
     */
    private long deadline = 0L;
    long now = 0L;

    public CodeEntryScreen(GameCanvas canvas) {
        this.canvas = canvas;
        font = ObrFT.item.actor;
        reset();
    }

    /**
     * Returns to browse mode with the cursor on cell 0. Because lastCursor becomes -1, the next
     * paint has no old cursor frame to erase.
     */
    public void reset() {
        cursor = 0;
        lastCursor = -1;
        mode = 0;
        showConfirmLabel = true;
        showBackLabel = true;
        alertShown = false;
    }

    /**
     * Handles one key for whichever layer is on top. While a hint panel is shown, only dismissal
     * is accepted. Otherwise the key is first fed to the sequence buffer, then handled according
     * to mode. In browse mode, the select and back keys are checked before the arrow handling, and
     * both can run in the same call.
     */
    protected void handleKey(int keyCode) {
        int action = GameCanvas.lastGameAction;
        // Folds the positive codes 21 and 22 into -21 and -22 so that both forms reach the same
        // branches below.
        if (keyCode == 21 || keyCode == 22) {
            keyCode *= -1;
        }

        if (alertShown) {
            if (keyCode == -21 || action == Canvas.FIRE) {
                // If hint 14 has already been shown and hint 16 is still pending, dismissing the
                // panel swaps in hint 16 instead of closing it. showHint then keeps the panel open
                // and resizes it.
                if (!GameScreen.unlocked[14] && GameScreen.unlocked[16]) {
                    showHint(188, 189, 16);
                } else {
                    animating = true;
                    // A negative speed starts the closing slide; update clears alertShown when the
                    // offset reaches 0.
                    slideSpeed = -10;
                    if (GameScreen.introMode) {
                        confirmLabelId = 48;
                        backLabelId = 46;
                        showBackLabel = false;
                        showConfirmLabel = false;
                    } else {
                        showBackLabel = true;
                        showConfirmLabel = true;
                        backLabelId = 46;
                        confirmLabelId = 48;
                    }

                    dirtyFlags = -1;
                }
            }

        } else {
            // the last typed keys are kept to detect the secret key sequence
            inputBuffer = (new StringBuffer()).append(inputBuffer.substring(1)).append((char) keyCode).toString();
            // The first-character test skips the full comparison for most keys. When the sequence
            // matches, the key that completed it does nothing else.
            if (inputBuffer.charAt(0) == '*' && inputBuffer.compareTo("*#1397#") == 0) {
                cheatEnabled = true;
            } else {
                int currentItem = currentItem();
                switch (mode) {
                    case 0:
                        int slot;
                        // With the sequence entered, key 42 grants the selected item outright. The
                        // case fall-through maps the upgrade items to wear slots: 26 goes to 2, 17
                        // to 1 and 8 to 0.
                        if (cheatEnabled && keyCode == 42) {
                            GameScreen.hud.activate(currentItem);
                            GameScreen.hud.setItem(currentItem);
                            slot = 0;
                            switch (currentItem) {
                                case 26:
                                    ++slot;
                                case 17:
                                    ++slot;
                                case 8:
                                    GameScreen.hud.wear[slot] = 99;
                                    break;
                                default:
                                    break;
                            }

                            setMode(0, 0);
                            return;
                        }

                        if (cheatEnabled && keyCode == 35) {
                            GameScreen.hud.renew(currentItem);
                            GameScreen.hud.clearItem(currentItem);
                            setMode(0, 0);
                        } else if (cheatEnabled && keyCode == 48) {
                            // Adds coins and rebuilds the money label; bit 1 makes paint redraw
                            // only the money box.
                            SaveGame.coins += 5000;
                            dirtyFlags |= 1;
                            moneyText = font.append(font.text(145), (byte) 5);
                            moneyText = font.concat(moneyText, ByteFont.encode("$"));
                            moneyText = font.concat(moneyText, ByteFont.encode((new StringBuffer()).append("").append(SaveGame.coins).toString()));
                        }

                        if (keyCode == -21 || action == Canvas.FIRE) {
                            // In intro mode, select is ignored unless the cursor is on item 1 and
                            // the deadline has passed.
                            if (GameScreen.introMode && (currentItem != 1 || deadline >= SaveGame.elapsedSeconds())) {
                                return;
                            }

                            // Ordinary items are checked in order: already owned, too expensive,
                            // needs a slot choice (mode 3), ready to buy (mode 1), or otherwise a
                            // refusal message.
                            if (currentItem != 8 && currentItem != 17 && currentItem != 26) {
                                if (GameScreen.hud.isOwned(currentItem)) {
                                    setMode(2, 152);
                                } else if (PRICES[currentItem] > SaveGame.coins) {
                                    setMode(2, 154);
                                } else if (GameScreen.hud.hasCount(currentItem)) {
                                    setMode(3, 0);
                                } else if (GameScreen.hud.isReady(currentItem)) {
                                    setMode(1, 150);
                                } else {
                                    setMode(2, 214);
                                }
                            } else {
                                // Upgrade items are refused at level 3, refused while wear is
                                // below 100, and otherwise priced by priceOf, which depends on the
                                // current level.
                                slot = GameScreen.hud.getLevel(currentItem);
                                int wearValue = GameScreen.hud.getWear(currentItem);
                                if (slot == 3) {
                                    setMode(2, 146);
                                } else if (wearValue < 100) {
                                    setMode(2, 147);
                                } else if (priceOf(currentItem) > SaveGame.coins) {
                                    setMode(2, 154);
                                } else {
                                    setMode(1, 149);
                                }
                            }
                        } else if (keyCode == -22) {
                            // In intro mode, back is held until item 1 is owned.
                            if (GameScreen.introMode && !GameScreen.hud.isOwned(1)) {
                                return;
                            }

                            GameCanvas.nextScreen = 2;
                        }

                        // Arrow movement wraps around the 27 cells. Cells 25 and 26 are
                        // special-cased because 24 and 25 form one slot.
                        switch (action) {
                            case Canvas.UP:
                                // Up from 0 goes to 26. Otherwise it subtracts 9 and wraps by
                                // adding 26, for example 3 - 9 = -6, and -6 + 26 gives 20.
                                if (cursor == 0) {
                                    cursor = 26;
                                } else {
                                    cursor -= 9;
                                }

                                if (cursor < 0) {
                                    cursor += 26;
                                }

                                refreshPrompt();
                                break;
                            case Canvas.LEFT:
                                // Left from 25 jumps to 23, skipping the other half of the double
                                // slot. Left from 0 wraps to 26.
                                if (cursor == 25) {
                                    cursor -= 2;
                                } else {
                                    --cursor;
                                }

                                if (cursor < 0) {
                                    cursor = 26;
                                }

                                refreshPrompt();
                                break;
                            case Canvas.RIGHT:
                                // Right from 24 jumps to 26 over cell 25. Otherwise it wraps
                                // modulo 27, so 26 goes to 0.
                                if (cursor == 24) {
                                    cursor += 2;
                                } else {
                                    ++cursor;
                                    cursor %= 27;
                                }

                                refreshPrompt();
                                break;
                            case Canvas.DOWN:
                                // Down adds 9 modulo 26, so 16 goes to 25 and 24 goes to 7. 17 is
                                // sent to 26 directly because 17 + 9 = 26 would wrap to 0.
                                if (cursor == 17) {
                                    cursor = 26;
                                } else if (cursor == 26) {
                                    cursor = 0;
                                } else {
                                    cursor += 9;
                                    cursor %= 26;
                                }

                                refreshPrompt();
                                break;
                            default:
                                break;
                        }
                        break;
                    // Select goes on to mode 4, which performs the purchase; back returns to
                    // browsing. Any other key is ignored.
                    case 1:
                        if (keyCode != -21 && action != Canvas.FIRE) {
                            if (keyCode == -22) {
                                setMode(0, 0);
                            }
                        } else {
                            setMode(4, 0);
                        }
                        break;
                    case 2:
                        if (keyCode != -21 && action != Canvas.FIRE) {
                            return;
                        }

                        setMode(0, 0);
                        break;
                    case 3:
                        if (keyCode != -21 && action != Canvas.FIRE) {
                            if (keyCode == -22) {
                                setMode(0, 0);
                            }
                        } else {
                            // Renews the item identified by hud.getItemId before buying, then mode
                            // 4 charges and grants the item.
                            GameScreen.hud.renew(GameScreen.hud.getItemId(currentItem));
                            setMode(4, 0);
                        }
                }

            }
        }
    }

    /**
     * textId 0 keeps the current footer lines. Mode 3 builds its own text, and modes 4 and 5 finish
     * by switching back to mode 0.
     */
    private void setMode(int modeCode, int textId) {
        // Sets the soft-key labels for the new mode and marks the label bar (bit 8) and text area
        // (bit 4) for redraw.
        mode = modeCode;
        switch (mode) {
            case 0:
                confirmLabelId = 48;
                backLabelId = 46;
                showBackLabel = true;
                showConfirmLabel = true;
                refreshPrompt();
                dirtyFlags |= 8;
                break;
            case 1:
                confirmLabelId = 42;
                backLabelId = 43;
                showBackLabel = true;
                showConfirmLabel = true;
                // A textId of 0 leaves the footer built by refreshPrompt in place.
                if (textId != 0) {
                    footerLines = font.frames(font.text(textId), 224, 2);
                }

                dirtyFlags |= 8;
                dirtyFlags |= 4;
                break;
            case 2:
                confirmLabelId = 47;
                showBackLabel = false;
                if (textId != 0) {
                    footerLines = font.frames(font.text(textId), 224, 2);
                }

                dirtyFlags |= 8;
                dirtyFlags |= 4;
                break;
            case 3:
                confirmLabelId = 42;
                backLabelId = 43;
                // The footer text is message 151 followed by the item's slot number plus one and a
                // question mark. For example, slotOf returning 0 shows "1?".
                footerLines = font.frames(font.concatWith(font.text(151), ByteFont.encode((new StringBuffer()).append(GameScreen.hud.slotOf(currentItem()) + 1).append("?").toString()), (byte) 5), 224, 2);
                dirtyFlags |= 8;
                dirtyFlags |= 4;
                break;
            case 4:
                // The price is read twice, once to charge it and once to add it to slotValues[4].
                // Both reads happen before hud.activate, so they see the same level.
                int itemCode = currentItem();
                SaveGame.coins -= priceOf(itemCode);
                SaveGame.slotValues[4] += priceOf(itemCode);
                moneyText = font.append(font.text(145), (byte) 5);
                moneyText = font.concat(moneyText, ByteFont.encode("$"));
                moneyText = font.concat(moneyText, ByteFont.encode((new StringBuffer()).append("").append(SaveGame.coins).toString()));
                GameScreen.hud.activate(itemCode);
                GameScreen.hud.setItem(itemCode);
                // The nested call switches to browse mode and rebuilds the prompt before the money
                // and bar bits are added.
                setMode(0, 0);
                dirtyFlags |= 1;
                dirtyFlags |= 2;
                if (GameScreen.introMode) {
                    ++GameScreen.progress;
                }
                break;
            // Puts the cursor back on cell 0, then behaves as mode 0.
            case 5:
                cursor = 0;
                setMode(0, 0);
        }

    }

    /**
     * Only directional game actions are passed on, so select and back act only through handleKey's
     * own caller.
     */
    protected void onKeyRelease(int keyCode) {
        int action = GameCanvas.lastGameAction;
        if (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT) {
            handleKey(keyCode);
        }
    }

    protected int getMode() {
        return mode;
    }

    /**
     * Builds the title, footer and price line for the cursor's item. Text ids follow 93 + 2 × item
     * for the name and the next id for the description, for example item 5 uses 103 and 104. It
     * then sets the soft-key labels according to intro mode and the deadline.
     */
    private void refreshPrompt() {
        int itemId = currentItem();
        titleBytes = font.text(93 + (itemId << 1));
        if (itemId != 8 && itemId != 17 && itemId != 26) {
            footerLines = font.frames(font.text(93 + (itemId << 1) + 1), 224, 2);
            if (GameScreen.hud.isOwned(itemId)) {
                subtitleBytes = font.text(295);
            } else {
                subtitleBytes = font.text(294);
                subtitleBytes = font.append(subtitleBytes, (byte) 5);
                subtitleBytes = font.concat(subtitleBytes, ByteFont.encode("$"));
                subtitleBytes = font.concat(subtitleBytes, ByteFont.encode((new StringBuffer()).append("").append(PRICES[itemId]).toString()));
            }
        } else {
            int level = GameScreen.hud.getLevel(itemId);
            int wearValue = GameScreen.hud.getWear(itemId);
            byte[] textLine;
            // Item 26 borrows the ids for item 25: 93 + 2 × 25 = 143 for its name and 144 for its
            // description. Cell 25 never uses them itself, because it maps to 24.
            if (itemId == 26) {
                titleBytes = font.text(93 + (--itemId << 1));
            }

            // Below 100 wear, the footer shows a notice and the subtitle shows the wear
            // percentage, for example "40%". itemId stays 25 on this path.
            if (wearValue < 100) {
                textLine = font.textWith(93 + (itemId << 1) + 1, 147, (byte) 5);
                subtitleBytes = ByteFont.encode((new StringBuffer()).append(wearValue).append("%").toString());
            } else {
                textLine = font.textWith(93 + (itemId << 1) + 1, 148, (byte) 5);
                textLine = font.concatWith(textLine, ByteFont.encode((new StringBuffer()).append("").append(level).toString()), (byte) 5);
                // Restores 26 after the decrement above so that priceOf reads the correct level
                // and price.
                if (itemId == 25) {
                    ++itemId;
                }

                if (level == 3) {
                    subtitleBytes = font.text(146);
                } else {
                    subtitleBytes = font.text(294);
                    subtitleBytes = font.append(subtitleBytes, (byte) 5);
                    subtitleBytes = font.concat(subtitleBytes, ByteFont.encode("$"));
                    subtitleBytes = font.concat(subtitleBytes, ByteFont.encode((new StringBuffer()).append("").append(priceOf(itemId)).toString()));
                }
            }

            footerLines = font.frames(textLine, 224, 2);
        }

        // In intro mode, once the deadline has passed, the confirm label is hidden for every item
        // but 1. The back label is shown only when item 1 is owned.
        if (GameScreen.introMode && itemId != 1 && deadline < SaveGame.elapsedSeconds()) {
            confirmLabelId = 48;
            backLabelId = 46;
            showConfirmLabel = false;
            if (!GameScreen.hud.isOwned(1)) {
                showBackLabel = false;
            } else {
                showBackLabel = true;
            }

            dirtyFlags |= 8;
        } else if (GameScreen.introMode && itemId == 1 && deadline < SaveGame.elapsedSeconds()) {
            confirmLabelId = 48;
            backLabelId = 46;
            showConfirmLabel = true;
            if (GameScreen.unlocked[15]) {
                showConfirmLabel = false;
            }

            if (!GameScreen.hud.isOwned(1)) {
                showBackLabel = false;
            } else {
                showBackLabel = true;
            }

            dirtyFlags |= 8;
        } else if (!GameScreen.introMode) {
            showConfirmLabel = true;
        }

        // An open hint panel keeps the confirm label visible with label 47, whatever was set
        // above.
        if (alertShown) {
            confirmLabelId = 47;
            showConfirmLabel = true;
        }

        dirtyFlags |= 4;
        dirtyFlags |= 16;
    }

    /**
     * Draws, top to bottom, the header, the money and bar band, the item grid, the cursor frame,
     * the title and footer text, the hint panel and the soft-key bar. Each part is drawn only on a
     * full redraw (dirtyFlags below 0) or when its bit is set, so the order of these blocks is
     * also their overlap order.
     */
    protected void paint(Graphics graphics) {
        int itemIndex = 0;
        int spriteId = 0;
        int rowIndex = 0;
        int cursorColumn = 0;
        int row = 0;
        int y = rowY;
        int iconIndex = 0;
        int width = 0;
        int startX = 0;
        int fillColor = 12289791;
        ByteFont itemFont = font;
        SpriteSheet uiTiles = GameCanvas.tiles;
        SpriteSheet artwork = GameCanvas.artwork;
        // A full redraw starts from the map image that start painted into the offscreen buffer.
        if (dirtyFlags < 0) {
            graphics.drawImage(GameCanvas.offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        // Bit 256 is set by update when the hint panel finishes closing, because the panel covered
        // the header.
        if (dirtyFlags < 0 || (dirtyFlags & 256) >> 8 == 1) {
            GameCanvas.drawPanel(graphics, uiTiles, 0, 0, 240, 0, 0, (byte[]) null);
            GameCanvas.drawPanel(graphics, uiTiles, 15, 0, 210, 0, 6, (byte[]) null);
            GameCanvas.drawPanel(graphics, uiTiles, 15 + SaveGame.boxCapWidths[6], 1, 240 - (15 + SaveGame.boxCapWidths[6] << 1), 0, 1, font.text(186));
        }

        // When both money and bar are flagged, as updateDirtyFlags does while the panel uncovers
        // that band, the background strip from y 37 down to gridTop is copied back before the band
        // is repainted.
        if ((dirtyFlags & 2) >> 1 == 1 && (dirtyFlags & 1) >> 0 == 1) {
            graphics.drawRegion(GameCanvas.offscreen, 0, 37, 240, gridTop - 37, 0, 0, 37, Graphics.TOP | Graphics.LEFT);
        }

        if (dirtyFlags < 0 || (dirtyFlags & 2) >> 1 == 1 && (dirtyFlags & 1) >> 0 == 1) {
            graphics.setColor(4598380);
            graphics.fillRect(-15, y - 15, 270, 67);
            graphics.setColor(fillColor);
            graphics.fillRect(0, y, 240, 35);
            graphics.setColor(4598380);
        }

        // The money box spans x 11 to 131. The four black icon slots follow at x 139, 164, 189 and
        // 214, each 17 wide.
        y += 8;
        if (dirtyFlags < 0 || (dirtyFlags & 1) >> 0 == 1) {
            graphics.setColor(4598380);
            graphics.fillRect(11, y, 120, 19);
            itemFont.setFont(2);
            itemFont.setSpacing(1);
            itemFont.drawText(graphics, moneyText, 19, y + (19 - itemFont.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        }

        if (dirtyFlags < 0 || (dirtyFlags & 2) >> 1 == 1) {
            graphics.setColor(0);

            for (iconIndex = 0; iconIndex < 4; ++iconIndex) {
                graphics.fillRect(131 + (iconIndex + 1) * 8 + iconIndex * 17, y, 17, 19);
            }

            Inventory.drawBar(graphics, y);
        }

        // The grid band is 89 tall: three 27-pixel rows plus 8 pixels of top margin.
        y += 27 + gap;
        if (dirtyFlags < 0) {
            graphics.setColor(fillColor);
            graphics.fillRect(0, y, 240, 89);
        }

        y += 8;
        iconIndex = 0;

        for (rowIndex = 0; rowIndex < 3; ++rowIndex) {
            // Bits 5 and 6 select one row whose background is cleared: 32 for row 0, 64 for row 1
            // and 96 for row 2.
            if ((dirtyFlags >> 5 & 3) == rowIndex + 1) {
                graphics.setColor(fillColor);
                graphics.fillRect(0, y - 8, 240, 35);
            }

            for (row = 0; row < 9; ++row) {
                itemIndex = rowIndex * 9 + row;
                // Any cursor move repaints every cell, not just the two cells involved.
                if (dirtyFlags < 0 || cursor != lastCursor || (dirtyFlags & 255) >> 5 == rowIndex + 1) {
                    if (row == 8) {
                        graphics.setColor(COLORS[3]);
                        spriteId = 3;
                    } else {
                        graphics.setColor(COLORS[rowIndex]);
                        spriteId = rowIndex;
                    }

                    // Cells sit at x = 11 + 25 × column, so column 0 is at 11 and column 8 at 211.
                    // Cell 25 gets no square of its own.
                    if (itemIndex != 25) {
                        graphics.fillRect(3 + (row + 1) * 8 + row * 17, y, 17, 19);
                        artwork.drawCell(graphics, SaveGame.srcX[spriteId], SaveGame.srcY[spriteId], 3 + (row + 1) * 8 + row * 17, y, SaveGame.srcWidth[spriteId], SaveGame.srcHeight[spriteId]);
                    }

                    // Item 24 spans columns 6 and 7. The extra 25-pixel fill at x 178 bridges the
                    // gap, so the slot reads as one piece from 161 to 203, and its icon is centred
                    // in 42 pixels.
                    if (itemIndex == 24) {
                        graphics.fillRect(3 + (row + 2) * 8 + (row + 1) * 17 - 8, y, 25, 19);
                        artwork.drawCell(graphics, SaveGame.srcX[2], SaveGame.srcY[2], 3 + (row + 2) * 8 + (row + 1) * 17, y, SaveGame.srcWidth[2], SaveGame.srcHeight[2]);
                        artwork.drawCell(graphics, SaveGame.iconX[24], SaveGame.iconY[24], 3 + (row + 1) * 8 + row * 17 + (42 - SaveGame.iconWidth[24] >> 1) + 4, y + (19 - SaveGame.iconHeight[24] >> 1), SaveGame.iconWidth[24], SaveGame.iconHeight[24]);
                        // In intro mode every cell other than item 1 gets a paintPanel overlay.
                        if (GameScreen.introMode && rowIndex * 9 + row != 1) {
                            GameScreen.paintPanel(graphics, 3 + (row + 1) * 8 + row * 17 + 4, y, 34, 19);
                        }
                    } else if (rowIndex * 9 + row != 25) {
                        artwork.drawCell(graphics, SaveGame.iconX[itemIndex], SaveGame.iconY[itemIndex], 3 + (row + 1) * 8 + row * 17 + (17 - SaveGame.iconWidth[itemIndex] >> 1), y + (19 - SaveGame.iconHeight[itemIndex] >> 1), SaveGame.iconWidth[itemIndex], SaveGame.iconHeight[itemIndex]);
                        if (GameScreen.introMode && rowIndex * 9 + row != 1) {
                            GameScreen.paintPanel(graphics, 3 + (row + 1) * 8 + row * 17, y, 17, 19);
                        }
                    }
                }
            }

            y += 27;
        }

        // A lastCursor of -1 gives row 0 and column -1, because Java division truncates, so the
        // column test below skips the erase pass.
        rowIndex = lastCursor / 9;
        cursorColumn = lastCursor % 9;
        itemIndex = 0;
        graphics.setColor(fillColor);

        // first pass erases the old cursor frame, second pass draws the new one
        for (itemIndex = 0; itemIndex < 2; ++itemIndex) {
            if (itemIndex == 1) {
                rowIndex = cursor / 9;
                cursorColumn = cursor % 9;
                graphics.setColor(16776960);
            }

            if (rowIndex >= 0 && cursorColumn >= 0) {
                row = gridTop + 8 + rowIndex * 27;
                if (dirtyFlags < 0 || cursor != lastCursor || (dirtyFlags & 255) >> 5 != 0) {
                    // The double slot uses one frame from x 160 that is 43 wide, whichever of its
                    // two cells holds the cursor.
                    if (rowIndex * 9 + cursorColumn != 24 && rowIndex * 9 + cursorColumn != 25) {
                        startX = 3 + (cursorColumn + 1) * 8 + cursorColumn * 17 - 1;
                        width = 18;
                    } else {
                        startX = 160;
                        width = 43;
                    }

                    graphics.drawRect(startX, row - 1, width, 20);
                }
            }
        }

        if (dirtyFlags < 0 || (dirtyFlags & 4) >> 2 == 1) {
            itemFont.setFont(1);
            itemFont.setSpacing(0);
            graphics.setColor(4598380);
            graphics.fillRect(-15, y, 270, itemFont.getHeight() * 3 / 2);
            itemFont.drawText(graphics, titleBytes, 120, y + itemFont.getHeight() / 4, Graphics.TOP | Graphics.HCENTER);
            y += itemFont.getHeight() * 3 / 2;
            graphics.setColor(14730495);
            graphics.fillRect(0, y, 240, footerHeight);
            itemFont.setFont(2);
            itemFont.setSpacing(0);
            // Browse mode left-aligns the description with the price at the bottom right. Message
            // modes centre their text, and only mode 1 repeats the price.
            switch (mode) {
                case 0:
                    itemFont.drawLines(graphics, footerLines, 11, y + (itemFont.getHeight() >> 2), Graphics.TOP | Graphics.LEFT, 0);
                    itemFont.drawText(graphics, subtitleBytes, 232, y + footerHeight - itemFont.getHeight(), Graphics.TOP | Graphics.RIGHT);
                    break;
                case 1:
                case 2:
                case 3:
                    itemFont.drawLines(graphics, footerLines, 120, y + (footerHeight >> 1), Graphics.VCENTER | Graphics.HCENTER, 0);
                    if (mode == 1) {
                        itemFont.drawText(graphics, subtitleBytes, 232, y + footerHeight - itemFont.getHeight(), Graphics.TOP | Graphics.RIGHT);
                    }
                    break;
                default:
                    break;
            }
        }

        // Only the frame is drawn while the panel slides; the text appears once it stops.
        if (alertShown) {
            GameScreen.paintFrame(graphics, slideOffset, 5);
            if (!animating) {
                int errorY = baseY;
                itemFont.setFont(0);
                itemFont.setSpacing(0);
                // The detail text starts a quarter line below where drawLines ended. Hint 16
                // (progress 16) inserts item 1's icon in a 39-pixel gap, matching the 39 that
                // showHint adds to the height.
                int lineY = itemFont.drawLines(graphics, hintLines, 120, errorY, Graphics.TOP | Graphics.HCENTER, 0) + (itemFont.getHeight() >> 2);
                if (GameScreen.progress == 16) {
                    artwork.drawCell(graphics, SaveGame.iconX[1], SaveGame.iconY[1], 240 - SaveGame.iconWidth[1] >> 1, lineY + (39 - SaveGame.iconHeight[1] >> 1), SaveGame.iconWidth[1], SaveGame.iconHeight[1]);
                    lineY += 39;
                }

                lineY += itemFont.getHeight() >> 2;
                itemFont.setFont(2);
                itemFont.setSpacing(1);
                itemFont.drawLines(graphics, hintDetailLines, 120, lineY, Graphics.TOP | Graphics.HCENTER, 0);
            }
        }

        // itemIndex is reused here as the y of the soft-key bar at the bottom of a 300-pixel
        // screen.
        itemIndex = 300 - SaveGame.barHeight[5];
        if (dirtyFlags < 0 || (dirtyFlags & 8) >> 3 == 1) {
            GameCanvas.drawTiled(graphics, uiTiles, SaveGame.barX[5], SaveGame.barY[5], 0, 300 - SaveGame.boxHeights[2], 240, SaveGame.barHeight[5], SaveGame.barWidth[5], SaveGame.barHeight[5], SaveGame.barWidth[5]);
        }

        // The back label is drawn anchored at x 240 and the confirm label at x 0.
        if (showBackLabel && (dirtyFlags < 0 || (dirtyFlags & 8) >> 3 == 1)) {
            GameCanvas.drawPanelText(graphics, uiTiles, 240, itemIndex, 54, 2, 3, font.text(backLabelId), 4, 1);
        }

        if (showConfirmLabel && (dirtyFlags < 0 || (dirtyFlags & 8) >> 3 == 1)) {
            GameCanvas.drawPanelText(graphics, uiTiles, 0, itemIndex, 54, 0, 2, font.text(confirmLabelId), -4, 1);
        }

        dirtyFlags = 0;
        // Stored so that the next paint erases this frame and can tell whether the cursor moved.
        lastCursor = cursor;
    }

    /**
     * Prepares the screen: schedules the timeline, loads assets, renders the map into the
     * offscreen buffer and sets the starting mode. It then arms the hint deadline and derives all
     * vertical positions from the font line heights.
     */
    protected void start(int initialMode) {
        canvas.timeline.schedule(SaveGame.readSlot(4), true);
        GameCanvas.loadAssets(0);
        GameCanvas.loadAssets(1);
        Graphics graphics = GameCanvas.offscreen.getGraphics();
        drawBackground(graphics);
        setMode(initialMode, 0);
        moneyText = font.append(font.text(145), (byte) 5);
        moneyText = font.concat(moneyText, ByteFont.encode("$"));
        moneyText = font.concat(moneyText, ByteFont.encode((new StringBuffer()).append("").append(SaveGame.coins).toString()));
        if (GameScreen.unlocked[15]) {
            deadline = SaveGame.elapsedSeconds() + 3L;
        }

        // 93 + 2 × 17 + 1 = 128 is item 17's description, joined with text 147 as refreshPrompt
        // does when wear is below 100. Its wrapped line count sizes the footer.
        int framesLength = font.frames(font.textWith(128, 147, (byte) 5), 224, 2).length;
        int rowHeight = font.lineHeight(2);
        footerHeight = (framesLength + 1) * rowHeight + (font.lineHeight(2) >> 2);
        // 124 is the 35-pixel money band plus the 89-pixel grid.
        int itemHeight = 124 + font.lineHeight(1) * 3 / 2 + footerHeight;
        // 263 is the 300-pixel height minus the 37-pixel header. For example, a 20-pixel bar with
        // itemHeight 177 gives gap (263 - 20 - 177) / 3 = 22, so rowY is 59, gridTop 116 and
        // footerY 205.
        gap = (263 - SaveGame.barHeight[5] - itemHeight) / 3;
        rowY = 37 + gap;
        headerBottomY = rowY + 16 + 19;
        gridTop = headerBottomY + gap;
        footerY = gridTop + 89;
        dirtyFlags = -1;
    }

    public void setShown(boolean bShown) {
        super.setShown(bShown);
        GameCanvas.nextScreen = 3;
    }

    protected void onHide() {
    }

    /**
     * Advances the hint panel slide, fires hint 15 once the deadline passes, and runs
     * hud.updateWear every 300 elapsed units.
     */
    protected void update(long tick) {
        if (animating) {
            slideOffset += slideSpeed;
            // Opening clamps at slideLimit. Closing ends at 0, clears the panel and requests a
            // header and label redraw.
            if (slideOffset >= slideLimit && slideSpeed >= 1) {
                slideOffset = slideLimit;
                animating = false;
            } else if (slideOffset <= 0 && slideSpeed <= -1) {
                animating = false;
                alertShown = false;
                if (currentItem() == 1) {
                    showConfirmLabel = true;
                }

                dirtyFlags |= 256;
                dirtyFlags |= 8;
            }

            // Only while closing, work out which regions the shrinking panel has uncovered.
            if (slideSpeed <= -1) {
                updateDirtyFlags();
            }
        }

        now = SaveGame.elapsedSeconds();
        // This check runs every tick, but showHint acts only while hint 15's flag is set, so the
        // hint appears at most once.
        if (deadline <= now) {
            showHint(186, 187, 15);
        }

        if (nextTickTime <= now) {
            nextTickTime = now + 300L;
            GameScreen.hud.updateWear();
        }

    }

    private void drawBackground(Graphics graphics) {
        canvas.gameScreen.paintMap(graphics, (byte) 0, false);
    }

    /**
     * Maps cell 25 to item 24 so that both halves of the double slot act as one item.
     */
    private int currentItem() {
        return cursor == 25 ? 24 : cursor;
    }

    /**
     * Opens or replaces the hint panel if hint hintIndex is pending, clearing its flag so it shows
     * only once. The final height is the sum of both text blocks plus half-line margins. For
     * example, 2 message lines at 12 and 3 detail lines at 10 give 3 × 12 + 6 + 30 + 5 = 77.
     */
    public void showHint(int messageId, int detailId, int hintIndex) {
        if (GameScreen.unlocked[hintIndex]) {
            GameScreen.unlocked[hintIndex] = false;
            showBackLabel = false;
            showConfirmLabel = true;
            confirmLabelId = 47;
            dirtyFlags |= 8;
            hintLines = font.sprites(messageId, 232, 0);
            hintDetailLines = font.sprites(detailId, 232, 1);
            // progress records which hint is open; paint tests it for hint 16's extra icon.
            GameScreen.progress = hintIndex;
            if (!alertShown) {
                alertShown = true;
                animating = true;
            }

            slideSpeed = 10;
            slideOffset = (hintLines.length + 1) * font.lineHeight(0) + (font.lineHeight(0) >> 1);
            if (hintIndex == 16) {
                slideOffset += 39;
            }

            slideOffset += hintDetailLines.length * font.lineHeight(2) + (font.lineHeight(2) >> 1);
            // Panel text starts just below the 37-pixel header.
            baseY = 37 + (font.lineHeight(2) >> 1);
            slideLimit = slideOffset;
            // A panel that is just opening grows from 10 up to slideLimit. If a hint was already
            // open, it jumps straight to full height.
            if (animating) {
                slideOffset = 10;
            }

        }
    }

    /**
     * Items 8, 17 and 26 use PRICES only at level 1 and a fixed higher price at other levels, for
     * example item 8 costs 350 and then 1500. Every other item has a single price.
     */
    private int priceOf(int itemId) {
        int level = GameScreen.hud.getLevel(itemId);
        if (itemId == 8) {
            return level == 1 ? PRICES[itemId] : 1500;
        } else if (itemId == 17) {
            return level == 1 ? PRICES[itemId] : 650;
        } else if (itemId == 26) {
            return level == 1 ? PRICES[itemId] : 1750;
        } else {
            return PRICES[itemId];
        }
    }

    /**
     * Marks for redraw the band that lies just below the closing panel's bottom edge, measured in
     * 27-pixel grid rows.
     */
    private void updateDirtyFlags() {
        // 37 is the header height and 10 is a margin below the panel frame.
        int panelBottom = 37 + slideOffset + 10;
        if (panelBottom < gridTop) {
            dirtyFlags |= 1;
            dirtyFlags |= 2;
        } else if (panelBottom < gridTop + 19 + 8) {
            // A bottom edge within the first grid row flags row 0; the next branches flag row 1,
            // then row 2, and finally the text area.
            dirtyFlags |= 32;
        } else if (panelBottom < gridTop + 54) {
            dirtyFlags |= 64;
        } else if (panelBottom < footerY) {
            dirtyFlags |= 96;
        } else {
            dirtyFlags |= 4;
        }

    }
}
