import javax.microedition.lcdui.Graphics;

// =====================================================================
// KeypadScreen - shop screen: item grid, purchase prompts and a scrolling message dialog
// =====================================================================
public final class KeypadScreen extends Scene {
    long now = 0L;

    public static final int[] palette = new int[] {
        0x434343, 0x340094, 0x447100, 0x950000
    }; // Color palette table

    private MainCanvas owner;
    private BitmapFont assets; // Shared font and text table
    private int cursor = 0; // Current highlighted product index
    private int lastCursor = 0; // Previous cursor position
    private byte[][] hintLines = null; // Hint text for the currently selected item
    private byte[] titleBytes = null; // Currently selected item name
    private byte[] moneyText = null; // Money display text
    private byte[] hintText = null; // Cost display text

    // Layout coordinates (origin at 28px offset from screen top)
    private int gap; // Dynamically calculated vertical gap between elements
    private int rowTop = 30; // Y of the money/HUD row (28 + gap)
    private int footerHeight = 40; // Height of footer area
    private int mode; // 0=browsing, 1=confirm purchase, 2=message, 3=confirm with slot number, 4=buy, 5=reset cursor
    private int row2Y; // Y just below the money/HUD row
    private int bottomY; // Y where the product grid starts
    private int endY; // Y where the product grid ends

    // Message dialog state
    private byte[][] promptLines = null; // Wrapped dialog prompt lines
    private byte[][] answerLines = null; // Wrapped dialog answer lines
    private int scrollPos = 0; // Current scroll Y offset (0 to scrollTarget)
    private int scrollBase = 0; // Y of the dialog text
    private int scrollStep = 0; // Scroll animation velocity per tick
    private int scrollTarget = 0; // Scroll animation target Y
    private boolean inDialog = false; // True when a message dialog is active
    private boolean animating = false; // True during scroll animation
    private int leftKeyImage = 46; // Left soft key hint text id
    private int rightKeyImage = 48; // Right soft key hint text id
    private int dirtyFlags = -1; // Dirty region tracking
    private boolean leftEnabled; // Left soft key enabled
    private boolean rightEnabled; // Right soft key enabled

    private String inputBuffer = "       "; // Debug keystroke code buffer
    private boolean unlockMode = false; // Debug cheat mode active
    private long nextTick = 0L; // Next progress update time
    private long timeoutTick = 0L; // Time after which the tutorial message may show
    
    private static final int[] priceTable; // Product price table

    public KeypadScreen(MainCanvas owner) {
        this.owner = owner;
        this.assets = MainMidlet.instance.settings;
        this.resetState();
    }

    private void resetState() {
        this.cursor = 0;
        this.lastCursor = -1;
        this.mode = 0;
        this.rightEnabled = true;
        this.leftEnabled = true;
        this.inDialog = false;
    }

    protected final void onKeyPressed(int keyCode) {
        int action = MainCanvas.gameAction;
        if (this.inDialog) {
            if (keyCode == -6 || action == 8) {
                if (!MainScreen.unlockFlags[14] && MainScreen.unlockFlags[16]) {
                    this.showMessage(188, 189, 16);
                    return;
                }
                this.animating = true;
                this.scrollStep = -10;
                if (MainScreen.tutorialOn) {
                    this.rightKeyImage = 48;
                    this.leftKeyImage = 46;
                    this.leftEnabled = false;
                    this.rightEnabled = false;
                } else {
                    this.leftEnabled = true;
                    this.rightEnabled = true;
                    this.leftKeyImage = 46;
                    this.rightKeyImage = 48;
                }
                this.dirtyFlags = -1;
                return;
            }
        } else {
            this.inputBuffer = (new StringBuffer()).append(this.inputBuffer.substring(1)).append((char)keyCode).toString();
            if (this.inputBuffer.charAt(0) == '*' && this.inputBuffer.compareTo("*#1397#") == 0) {
                this.unlockMode = true;
                return;
            }

            int key = this.currentKey();
            switch(this.mode) {
                case 0:
                    if (this.unlockMode && keyCode == '*') {
                        MainScreen.world.activate(key);
                        MainScreen.world.setItem(key);
                        int index = 0;
                        switch(key) {
                            case 26:
                                ++index;
                            case 17:
                                ++index;
                            case 8:
                                MainScreen.world.progress[index] = 99;
                                break;
                            default:
                                break;
                        }

                        this.setState(0, 0);
                        return;
                    } else if (this.unlockMode && keyCode == '#') {
                        MainScreen.world.restock(key);
                        MainScreen.world.clearItem(key);
                        this.setState(0, 0);
                    } else if (this.unlockMode && keyCode == '0') {
                        GameSave.coins += 5000;
                        this.dirtyFlags |= 1;
                        this.moneyText = this.assets.append2(this.assets.getTextRow(145), (byte)5);
                        this.moneyText = BitmapFont.concat(this.moneyText, BitmapFont.encode("$"));
                        this.moneyText = BitmapFont.concat(this.moneyText, BitmapFont.encode((new StringBuffer()).append("").append(GameSave.coins).toString()));
                    }

                    if (keyCode == -6 || action == 8) {
                        if (MainScreen.tutorialOn && (key != 1 || this.timeoutTick >= GameSave.elapsedSeconds())) {
                            return;
                        }

                        if (key == 8 || key == 17 || key == 26) {
                            int level = MainScreen.world.getLevel(key);
                            int progress = MainScreen.world.getProgress(key);
                            if (level == 3) {
                                this.setState(2, 146);
                            } else if (progress < 100) {
                                this.setState(2, 147);
                            } else if (priceOf(key) > GameSave.coins) {
                                this.setState(2, 154);
                            } else {
                                this.setState(1, 149);
                            }
                        } else if (MainScreen.world.hasItem(key)) {
                            this.setState(2, 152);
                        } else if (priceTable[key] > GameSave.coins) {
                            this.setState(2, 154);
                        } else if (MainScreen.world.hasCharges(key)) {
                            this.setState(3, 0);
                        } else if (MainScreen.world.isAvailable(key)) {
                            this.setState(1, 150);
                        } else {
                            this.setState(2, 214);
                        }
                    } else if (keyCode == -7) {
                        if (MainScreen.tutorialOn && !MainScreen.world.hasItem(1)) {
                            return;
                        }

                        MainCanvas.pendingCommand = 2;
                    }

                    switch(action) {
                        case 1:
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
                        case 2:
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
                        case 5:
                            if (this.cursor == 24) {
                                this.cursor += 2;
                            } else {
                                ++this.cursor;
                                this.cursor %= 27;
                            }

                            this.refreshLabels();
                            return;
                        case 6:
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
                case 1:
                    if (keyCode == -6 || action == 8) {
                        this.setState(4, 0);
                        return;
                    }

                    if (keyCode == -7) {
                        this.setState(0, 0);
                        return;
                    }
                    break;
                case 2:
                    if (keyCode == -6 || action == 8) {
                        this.setState(0, 0);
                        return;
                    }
                    break;
                case 3:
                    if (keyCode == -6 || action == 8) {
                        MainScreen.world.restock(MainScreen.world.getItemId(key));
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

    private void setState(int newMode, int textId) {
        this.mode = newMode;
        switch(newMode) {
            case 0:
                this.leftKeyImage = 46;
                this.rightKeyImage = 48;
                this.leftEnabled = true;
                this.rightEnabled = true;
                this.refreshLabels();
                this.dirtyFlags |= 8;
                break;
            case 1:
                this.leftKeyImage = 43;
                this.rightKeyImage = 42;
                this.leftEnabled = true;
                this.rightEnabled = true;
                if (textId != 0) {
                    this.hintLines = this.assets.wrap(this.assets.getTextRow(textId), 172, 2);
                }

                this.dirtyFlags |= 8;
                this.dirtyFlags |= 4;
                break;
            case 2:
                this.leftEnabled = false;
                this.rightKeyImage = 47;
                if (textId != 0) {
                    this.hintLines = this.assets.wrap(this.assets.getTextRow(textId), 172, 2);
                }

                this.dirtyFlags |= 8;
                this.dirtyFlags |= 4;
                break;
            case 3:
                this.leftKeyImage = 43;
                this.rightKeyImage = 42;
                this.hintLines = this.assets.wrap(BitmapFont.concatWithSeparator(this.assets.getTextRow(151), BitmapFont.encode((new StringBuffer()).append(SlotManager.slotFor(this.currentKey()) + 1).append("?").toString()), (byte)5), 172, 2);
                this.dirtyFlags |= 8;
                this.dirtyFlags |= 4;
                break;
            case 4:
                int key = this.currentKey();
                GameSave.coins -= priceOf(key);
                GameSave.stats[4] += priceOf(key);
                this.moneyText = this.assets.append2(this.assets.getTextRow(145), (byte)5);
                this.moneyText = BitmapFont.concat(this.moneyText, BitmapFont.encode("$"));
                this.moneyText = BitmapFont.concat(this.moneyText, BitmapFont.encode((new StringBuffer()).append("").append(GameSave.coins).toString()));
                MainScreen.world.activate(key);
                MainScreen.world.setItem(key);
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

    protected final void onKeyRepeated(int keyCode) {
        int action;
        if ((action = MainCanvas.gameAction) == 1 || action == 6 || action == 2 || action == 5) {
            this.onKeyPressed(keyCode);
        }

    }

    protected final int getEnterState() {
        return this.mode;
    }

    private void refreshLabels() {
        // Item names and descriptions alternate in the text table starting at id 93.
        int key = this.currentKey();
        this.titleBytes = this.assets.getTextRow(93 + (key << 1));

        if (key != 8 && key != 17 && key != 26) {
            this.hintLines = this.assets.wrap(this.assets.getTextRow(93 + (key << 1) + 1), 172, 2);
            if (MainScreen.world.hasItem(key)) {
                this.hintText = this.assets.getTextRow(295);
            } else {
                this.hintText = this.assets.getTextRow(294);
                this.hintText = this.assets.append2(this.hintText, (byte)5);
                this.hintText = BitmapFont.concat(this.hintText, BitmapFont.encode("$"));
                this.hintText = BitmapFont.concat(this.hintText, BitmapFont.encode((new StringBuffer()).append("").append(priceTable[key]).toString()));
            }
        } else {
            int level = MainScreen.world.getLevel(key);
            int progress = MainScreen.world.getProgress(key);
            if (key == 26) {
                key--;
                this.titleBytes = this.assets.getTextRow(93 + (key << 1));
            }

            byte[] description;
            if (progress < 100) {
                description = this.assets.concatEntries(93 + (key << 1) + 1, 147, (byte)5);
                this.hintText = BitmapFont.encode((new StringBuffer()).append(progress).append("%").toString());
            } else {
                description = BitmapFont.concatWithSeparator(this.assets.concatEntries(93 + (key << 1) + 1, 148, (byte)5), BitmapFont.encode((new StringBuffer()).append("").append(level).toString()), (byte)5);
                if (key == 25) {
                    key++;
                }

                if (level == 3) {
                    this.hintText = this.assets.getTextRow(146);
                } else {
                    this.hintText = this.assets.getTextRow(294);
                    this.hintText = this.assets.append2(this.hintText, (byte)5);
                    this.hintText = BitmapFont.concat(this.hintText, BitmapFont.encode("$"));
                    this.hintText = BitmapFont.concat(this.hintText, BitmapFont.encode((new StringBuffer()).append("").append(priceOf(key)).toString()));
                }
            }

            this.hintLines = this.assets.wrap(description, 172, 2);
        }

        if (!MainScreen.tutorialOn || key == 1 || this.timeoutTick >= GameSave.elapsedSeconds()) {
            if (MainScreen.tutorialOn && key == 1 && this.timeoutTick < GameSave.elapsedSeconds()) {
                this.rightKeyImage = 48;
                this.leftKeyImage = 46;
                this.rightEnabled = true;
                if (MainScreen.unlockFlags[15]) {
                    this.rightEnabled = false;
                }

                if (!MainScreen.world.hasItem(1)) {
                    this.leftEnabled = false;
                } else {
                    this.leftEnabled = true;
                }

                this.dirtyFlags |= 8;
            } else if (!MainScreen.tutorialOn) {
                this.rightEnabled = true;
            }
        } else {
            this.rightKeyImage = 48;
            this.leftKeyImage = 46;
            this.rightEnabled = false;
            if (!MainScreen.world.hasItem(1)) {
                this.leftEnabled = false;
            } else {
                this.leftEnabled = true;
            }

            this.dirtyFlags |= 8;
        }

        if (this.inDialog) {
            this.rightKeyImage = 47;
            this.rightEnabled = true;
        }

        this.dirtyFlags |= 4;
        this.dirtyFlags |= 16;
    }

    protected final void render(Graphics g) {
        int y = this.rowTop;
        SpriteSheet ui = MainCanvas.assetsSheet;
        SpriteSheet sheet = MainCanvas.storeSheet;
        if (this.dirtyFlags < 0) {
            g.drawImage(MainCanvas.backBuffer, 0, 0, 20);
        }

        if (this.dirtyFlags < 0 || (this.dirtyFlags & 256) >> 8 == 1) {
            MainCanvas.drawLabeledBox(g, ui, 0, 0, 208, 0, (byte) 0, (byte[]) null);
            MainCanvas.drawLabeledBox(g, ui, 15, 0, 178, 0, (byte) 6, (byte[]) null);
            MainCanvas.drawLabeledBox(g, ui, 15 + GameSave.levelC[6], 1, 208 - (15 + GameSave.levelC[6] << 1), 0,
                    (byte) 1, this.assets.getTextRow(186));
        }

        if ((this.dirtyFlags & 2) >> 1 == 1 && (this.dirtyFlags & 1) >> 0 == 1) {
            g.drawRegion(MainCanvas.backBuffer, 0, 28, 176, this.bottomY - 28, 0, 0, 28, 20);
        }

        if (this.dirtyFlags < 0 || (this.dirtyFlags & 2) >> 1 == 1 && (this.dirtyFlags & 1) >> 0 == 1) {
            g.setColor(12289791);
            g.fillRect(16, y, 176, 23);
            g.setColor(4598380);
        }

        y += 2;
        if (this.dirtyFlags < 0 || (this.dirtyFlags & 1) >> 0 == 1) {
            g.setColor(4598380);
            g.fillRect(19, y, 94, 19);
            this.assets.currentSet = 2;
            this.assets.lineScale = 1;
            this.assets.drawText(g, this.moneyText, 27, y + (19 - this.assets.getLineHeight() >> 1), 20);
        }

        int col;
        if (this.dirtyFlags < 0 || (this.dirtyFlags & 2) >> 1 == 1) {
            g.setColor(0);

            for (col = 0; col < 4; ++col) {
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
            if ((this.dirtyFlags >> 5 & 3) == row + 1) {
                g.setColor(12289791);
                g.fillRect(16, y - 2, 176, 23);
            }

            for (col = 0; col < 9; ++col) {
                int index = row * 9 + col;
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
                        g.fillRect((17 + (col + 1) * 2) + col * 17, y, 17, 19);
                        sheet.drawFrame(g, GameSave.anglesA[colorIndex], GameSave.zerosA[colorIndex], (17 + (col + 1) * 2) + col * 17, y,
                                GameSave.seventeenA[colorIndex], GameSave.nineteenA[colorIndex]);
                    }

                    // Double-width item occupying slots 24 and 25
                    if (index == 24) {
                        g.fillRect((17 + (col + 2) * 2) + (col + 1) * 17 - 2, y, 19, 19);
                        sheet.drawFrame(g, GameSave.anglesA[2], GameSave.zerosA[2], (17 + (col + 2) * 2) + (col + 1) * 17,
                                y, GameSave.seventeenA[2], GameSave.nineteenA[2]);
                        sheet.drawFrame(g, GameSave.spriteA[24], GameSave.spriteB[24],
                                (17 + (col + 1) * 2) + col * 17 + (36 - GameSave.spriteC[24] >> 1) + 1,
                                y + (19 - GameSave.spriteD[24] >> 1), GameSave.spriteC[24], GameSave.spriteD[24]);
                        // Tutorial overlay on every item except 1
                        if (MainScreen.tutorialOn && row * 9 + col != 1) {
                            MainScreen.drawBadge(g, (17 + (col + 1) * 2) + col * 17 + 1, y, 34, 19);
                        }
                    } else if (row * 9 + col != 25) {
                        sheet.drawFrame(g, GameSave.spriteA[index], GameSave.spriteB[index],
                                (17 + (col + 1) * 2) + col * 17 + (17 - GameSave.spriteC[index] >> 1),
                                y + (19 - GameSave.spriteD[index] >> 1), GameSave.spriteC[index], GameSave.spriteD[index]);
                        // Tutorial overlay on every item except 1
                        if (MainScreen.tutorialOn && row * 9 + col != 1) {
                            MainScreen.drawBadge(g, (17 + (col + 1) * 2) + col * 17, y, 17, 19);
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
                int cursorY = this.bottomY + 2 + row * 21;
                if (this.dirtyFlags < 0 || this.cursor != this.lastCursor || (this.dirtyFlags & 255) >> 5 != 0) {
                    int width;
                    int x;
                    if (row * 9 + col == 24 || row * 9 + col == 25) {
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
            this.assets.currentSet = 1;
            this.assets.lineScale = 0;
            g.setColor(4598380);
            g.fillRect(16, y, 176, this.assets.getLineHeight() * 3 / 2);
            this.assets.drawText(g, this.titleBytes, 104, y + this.assets.getLineHeight() / 4, 17);
            int bodyY = y + this.assets.getLineHeight() * 3 / 2;
            g.setColor(14730495);
            g.fillRect(16, bodyY, 176, this.footerHeight);
            this.assets.currentSet = 2;
            this.assets.lineScale = 0;
            switch (this.mode) {
                case 0:
                    this.assets.drawLines(g, this.hintLines, 19, bodyY + (this.assets.getLineHeight() >> 2), 20, 0);
                    this.assets.drawText(g, this.hintText, 190, bodyY + this.footerHeight - this.assets.getLineHeight(), 24);
                    break;
                case 1:
                case 2:
                case 3:
                    this.assets.drawLines(g, this.hintLines, 104, bodyY + (this.footerHeight >> 1), 3, 0);
                    if (this.mode == 1) {
                        this.assets.drawText(g, this.hintText, 190, bodyY + this.footerHeight - this.assets.getLineHeight(), 24);
                    }
            }
        }

        if (this.inDialog) {
            MainScreen.drawFrame(g, this.scrollPos, 5);
            if (!this.animating) {
                y = this.scrollBase;
                this.assets.currentSet = 0;
                this.assets.lineScale = 0;
                int textY = this.assets.drawLines(g, this.promptLines, 104, y, 17, 0);
                textY += this.assets.getLineHeight() >> 2;

                // Item icon shown with message 16
                if (MainScreen.stage == 16) {
                    sheet.drawFrame(g, GameSave.spriteA[1], GameSave.spriteB[1],
                            208 - GameSave.spriteC[1] >> 1, textY + (30 - GameSave.spriteD[1] >> 1), GameSave.spriteC[1], GameSave.spriteD[1]);
                    textY += 30;
                }

                textY += this.assets.getLineHeight() >> 2;
                this.assets.currentSet = 2;
                this.assets.lineScale = 1;
                this.assets.drawLines(g, this.answerLines, 104, textY, 17, 0);
            }
        }

        y = 208 - GameSave.stepD[5];
        if (this.dirtyFlags < 0 || (this.dirtyFlags & 8) >> 3 == 1) {
            MainCanvas.drawTiled(g, ui, GameSave.stepA[5], GameSave.stepB[5], 0, 208 - GameSave.levelD[2], 208, GameSave.stepD[5], GameSave.stepC[5], GameSave.stepD[5], GameSave.stepC[5]);
        }

        if (this.leftEnabled && (this.dirtyFlags < 0 || (this.dirtyFlags & 8) >> 3 == 1)) {
            MainCanvas.drawLabeledBoxAt(g, ui, 208, y, 54, (byte) 2, (byte) 3, this.assets.getTextRow(this.leftKeyImage), (byte) 4, (byte) 1);
        }

        if (this.rightEnabled && (this.dirtyFlags < 0 || (this.dirtyFlags & 8) >> 3 == 1)) {
            MainCanvas.drawLabeledBoxAt(g, ui, 0, y, 54, (byte) 0, (byte) 2, this.assets.getTextRow(this.rightKeyImage), (byte) -4, (byte) 1);
        }

        this.dirtyFlags = 0;
        this.lastCursor = this.cursor;
    }

    protected final void enter(int initialMode) {
        this.owner.sound.requestTrack(GameSave.getSaveByte(4), true);
        MainCanvas.loadAssets(0);
        MainCanvas.loadAssets(1);
        this.drawScene(MainCanvas.backBuffer.getGraphics());
        this.setState(initialMode, 0);
        this.moneyText = this.assets.append2(this.assets.getTextRow(145), (byte)5);
        this.moneyText = BitmapFont.concat(this.moneyText, BitmapFont.encode("$"));
        this.moneyText = BitmapFont.concat(this.moneyText, BitmapFont.encode((new StringBuffer()).append("").append(GameSave.coins).toString()));
        if (MainScreen.unlockFlags[15]) {
            this.timeoutTick = GameSave.elapsedSeconds() + 3L;
        }

        this.footerHeight = (this.assets.wrap(this.assets.concatEntries(128, 147, (byte) 5), 172, 2).length + 1) * this.assets.getHeightOf(2) + (this.assets.getHeightOf(2) >> 2);
        int used = 88 + this.assets.getHeightOf(1) * 3 / 2 + this.footerHeight;
        this.gap = (208 - 28 - GameSave.stepD[5] - used) / 3;
        this.rowTop = 28 + this.gap;
        this.row2Y = this.rowTop + 4 + 19;
        this.bottomY = this.row2Y + this.gap;
        this.endY = this.bottomY + 65;
        this.dirtyFlags = -1;
    }

    public final void setSuspended(boolean suspended) {
        super.setSuspended(suspended);
        MainCanvas.pendingCommand = 3;
    }

    protected final void exit() {
    }

    // Update per frame (logic)
    protected final void update() {
        if (this.animating) {
            this.scrollPos += this.scrollStep;
            if (this.scrollPos >= this.scrollTarget && this.scrollStep >= 1) {
                this.scrollPos = this.scrollTarget;
                this.animating = false;
            } else if (this.scrollPos <= 0 && this.scrollStep <= -1) {
                this.animating = false;
                this.inDialog = false;
                if (this.currentKey() == 1) {
                    this.rightEnabled = true;
                }

                this.dirtyFlags |= 256;
                this.dirtyFlags |= 8;
            }

            if (this.scrollStep <= -1) {
                this.updateScrollFlags();
            }
        }

        this.now = GameSave.elapsedSeconds();
        if (this.timeoutTick <= this.now) {
            this.showMessage(186, 187, 15);
        }

        if (this.nextTick <= this.now) {
            this.nextTick = this.now + 300L;
            MainScreen.world.advanceProgress();
        }

    }

    private void drawScene(Graphics g) {
        MainScreen.drawScene(g, (byte) 0, false);
    }

    private int currentKey() {
        return this.cursor == 25 ? 24 : this.cursor;
    }

    // Register new dialog, store its setup, and scroll it into view
    private void showMessage(int prompt, int answer, int source) {
        if (!MainScreen.unlockFlags[source]) {
            return;
        }

        MainScreen.unlockFlags[source] = false;
        this.leftEnabled = false;
        this.rightEnabled = true;
        this.rightKeyImage = 47;
        this.dirtyFlags |= 8;
        this.promptLines = this.assets.wrapEntry(prompt, 168, 0);
        this.answerLines = this.assets.wrapEntry(answer, 168, 1);
        MainScreen.stage = source;
        // Start the scroll-in animation
        if (!this.inDialog) {
            this.inDialog = true;
            this.animating = true;
        }

        this.scrollStep = 10;
        this.scrollPos = (this.promptLines.length + 1) * this.assets.getHeightOf(0) + (this.assets.getHeightOf(0) >> 1);
        if (source == 16) {
            this.scrollPos += 30;
        }

        this.scrollPos += this.answerLines.length * this.assets.getHeightOf(2) + (this.assets.getHeightOf(2) >> 1);
        this.scrollBase = 28 + (this.assets.getHeightOf(2) >> 1);
        this.scrollTarget = this.scrollPos;
        if (this.animating) {
            this.scrollPos = 10;
        }
    }

    private static int priceOf(int item) {
        int level = MainScreen.world.getLevel(item);
        if (item == 8) {
            return level != 1 ? 1500 : priceTable[item];
        } else if (item == 17) {
            return level != 1 ? 650 : priceTable[item];
        } else {
            return item != 26 ? priceTable[item] : (level != 1 ? 1750 : priceTable[item]);
        }
    }

    private void updateScrollFlags() {
        int dialogBottom = 28 + this.scrollPos + 10;
        // Dialog bottom above the grid: redraw the money and HUD row
        if (dialogBottom < this.bottomY) {
            this.dirtyFlags |= 1;
            this.dirtyFlags |= 2;
        } else if (dialogBottom < this.bottomY + 19 + 2) {
            // Within the first row of buttons, mark 1st row dirty
            this.dirtyFlags |= 32;
        } else if (dialogBottom < this.bottomY + 42) {
            // Within the second row of buttons, mark 2nd row dirty
            this.dirtyFlags |= 64;
        } else if (dialogBottom < this.endY) {
            // Within the third row of buttons, mark 3rd row dirty
            this.dirtyFlags |= 32;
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
