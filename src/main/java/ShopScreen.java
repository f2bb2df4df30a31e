/*
 * Runs a 128-pixel-wide shop screen with a money row and four inventory slots, a three-by-nine
 * item grid whose cells 24 and 25 form one wide cell, a title and description box, and two
 * soft-key labels. Key presses move the cursor or step through modes: 0 browses, 1 and 3 ask for
 * confirmation, 2 shows a message, 4 buys and falls back to 0, and 5 resets the cursor. Each
 * change sets bits in dirty, and render repaints only the flagged regions, then clears dirty and
 * records the cursor in prevCursor. enter must run before the first render because it works out
 * the vertical layout. update shows one-shot tutorial dialogs through showMessage and calls the
 * inventory's updateLevels at most once every 300 seconds.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ShopScreen extends GameState
{
    private GameCanvas canvas;
    private GameAssets font;
    /**
     * Grid cell index from 0 to 26, nine per row; 25 is the right half of wide cell 24, and
     * currentItem maps it to item 24.
     */
    private int cursor = 0;
    /**
     * Cursor as of the last render, so render can erase the old highlight; reset sets it to -1 so
     * nothing is erased.
     */
    private int prevCursor = 0;
    private byte[][] messageLines = null;
    
    private byte[] titleText = null;
    private byte[] moneyText = null;
    private byte[] hintText = null;
    /**
     * Spare vertical pixels per gap, set by enter and used to space the money row, the grid and
     * the text box.
     */
    private int listOffset;
    private int top = 30;
    private int bottomHeight = 40;
    private int mode;
    private int moneyRowBottom;
    private int gridTop;
    private byte[][] titleLines = null;
    private byte[][] bodyLines = null;
    private int textHeight = 0;
    private int textY = 0;
    private boolean inDialog = false;
    private int rightKeyLabel = 35;
    private int leftKeyLabel;
    /**
     * Redraw flags: -1 repaints everything, bit 0 money text, bit 1 slot row, bit 2 title and text
     * box, bit 3 soft keys; render also reads bits 5 and 6 as a grid row number plus one.
     */
    private int dirty = -1;
    private boolean rightKeyShown;
    private boolean leftKeyShown;
    /**
     * Holds exactly seven characters; each key shifts one out at the front and appends one.
     */
    private String input = "       ";
    private boolean cheatEnabled = false;
    /**
     * Colors for grid rows 0 to 2; index 3 colors the last column of every row.
     */
    public static final int[] gridColors = {
	0x434343, 0x340094, 0x447100, 0x950000 };
    private  long nextProgressTime = 0L;
    /**
     * Elapsed-seconds time before which the tutorial blocks buying; update also shows the
     * first-visit dialog once this has passed.
     */
    private long freezeUntil = 0L;
    long now = 0L;
    
    /**
     * Base price per grid cell, indexed 0 to 26; priceOf replaces entries 8, 17 and 26 once their
     * count is not 1.
     */
    private static final int[] prices = {
	30, 40, 140, 380, 650, 
	120, 450, 1200, 350, 70, 
	175, 80, 1300, 200, 350, 
	650, 1250, 200, 20, 50, 
	350, 950, 1500, 3500, 450, 
	0, 500 };

    public ShopScreen(GameCanvas parentCanvas) {
	this.leftKeyLabel = 37;
	this.canvas = parentCanvas;
	this.font = ObrFT.instance.state;
	reset();
    }

    private void reset()
    {
	this.cursor = 0;
	this.prevCursor = -1;
	this.mode = 0;
	this.leftKeyShown = true;
	this.rightKeyShown = true;
	this.inDialog = false;
    }

    /**
     * While a dialog is open, only fire or key -6 is handled; otherwise typed keys feed the cheat
     * buffer first and then go to the current mode.
     */
    protected final void onKeyPressed(int key) {
	int action = GameCanvas.gameAction;
	if (this.inDialog) {
	    if ((key == -6) || (action == Canvas.FIRE)) {
		// If flag 16 is set while flag 14 is not, the follow-up dialog replaces the current one,
		// and showMessage clears flag 16 so this happens once.
		if ((!GameScreen2.unlockFlags[14]) && (GameScreen2.unlockFlags[16]))
		{
		    showMessage(176, 177, 16);
		    return;
		}
		this.inDialog = false;
		if (GameScreen2.tutorialOn) {
		    this.rightKeyLabel = 35;
		    this.leftKeyLabel = 37;
		    this.rightKeyShown = false;
		    this.leftKeyShown = false;
		    updateLabels();
		}
		else {
		    this.rightKeyShown = true;
		    this.leftKeyShown = true;
		    this.rightKeyLabel = 35;
		    this.leftKeyLabel = 37;
		}
		this.dirty = -1;
	    }return;
	}

        // the last seven keys typed; "*#1397#" turns on the cheat keys
        this.input = new StringBuffer().append(this.input.substring(1)).append((char)key).toString();
        if ((this.input.charAt(0) == '*') && (this.input.compareTo("*#1397#") == 0)) {
          this.cheatEnabled = true;
          return;
        }
	int item = currentItem();
	switch (this.mode) {
	case 0:
	    // Cheat '*' grants the item; for items 8, 17 and 26 the fall-through cases also raise
	    // levels entry 0, 1 or 2 to 99 (item 26 increments slot twice, item 17 once).
	    if ((this.cheatEnabled) && (key == 42)) {
		GameScreen2.inventory.upgrade(item);
		GameScreen2.inventory.setItem(item);
		int slot = 0;
		switch (item) {
		case 26:
		    slot++;
		case 17:
		    slot++;
		case 8:
		    GameScreen2.inventory.levels[slot] = 99;
		    break;
		default:
		    break;
		}
		setMode(0, 0);
		return;
	    }
	    if ((this.cheatEnabled) && (key == 35)) {
		GameScreen2.inventory.recharge(item);
		GameScreen2.inventory.clearSlot(item);
		setMode(0, 0);
	    } else if (this.cheatEnabled && key == '0') {
              GameAssets.gold += 5000;
              updateMoneyText();
            }
	    if ((key == -6) || (action == Canvas.FIRE)) {
	      // During the tutorial only item 1 can be picked, and only after freezeUntil has passed.
	      if ((GameScreen2.tutorialOn) && ((item != 1) || (this.freezeUntil >= GameAssets.getElapsedSeconds())))
	      {
		return;
	      }
	      // The last cell of each row is checked for count, then progress, then price. Other items
	      // are checked for unlocked, price, a filled slot that needs a replace prompt, and then
	      // availability.
	      if ((item == 8) || (item == 17) || (item == 26)) {
		int count = GameScreen2.inventory.getCount(item);
		int progress = GameScreen2.inventory.getProgress(item);
		if (count == 3) {
		  setMode(2, 135);
		} else if (progress < 100) {
		  setMode(2, 136);
		} else if (priceOf(item) > GameAssets.gold) {
		  setMode(2, 142);
		} else {
		  setMode(1, 138);
		}
	      }
	      else if (GameScreen2.inventory.isUnlocked(item)) {
		setMode(2, 141);
	      } else if (prices[item] > GameAssets.gold) {
		setMode(2, 142);
	      }
	      else if (GameScreen2.inventory.isFilled(item)) {
		setMode(3, 0);
	      }
	      else if (GameScreen2.inventory.isAvailable(item)) {
		setMode(1, 139);
	      } else {
		setMode(2, 202);
	      }
	    }
	    else if (key == -7) {
	      if ((GameScreen2.tutorialOn) && (!GameScreen2.inventory.isUnlocked(1)))
	      {
		return;
	      }
	      // Key -7 hands command 2 to the canvas, except during the tutorial before item 1 is
	      // unlocked.
	      GameCanvas.pendingCommand = 2;
	    }
	    switch (action) {
	    // Left from 0 gives -1, which wraps to 26; left from 25 skips the other half of the wide
	    // cell and lands on 23.
	    case Canvas.LEFT:
	      if (this.cursor == 25)
	        this.cursor -= 2;
	      else {
		this.cursor -= 1;
	      }
	      if (this.cursor < 0)
	        this.cursor = 26;

	      updateLabels();
	      return;
	    case Canvas.RIGHT:
	      if (this.cursor == 24)
	        this.cursor += 2;
	      else {
		this.cursor += 1;
		this.cursor %= 27;
	      }
	      updateLabels();
	      return;
	    // Up subtracts a row and wraps by 26, so from 3 it goes to -6 + 26 = 20, and from 0 it
	    // goes straight to 26.
	    case Canvas.UP:
	      if (this.cursor == 0)
		this.cursor = 26;
	      else {
		this.cursor -= 9;
	      }
	      if (this.cursor < 0)
		this.cursor += 26;
	      updateLabels();
	      return;
	    // Down adds a row modulo 26, so 20 becomes 29 % 26 = 3 and 16 becomes 25. 17 and 26 are
	    // special-cased so the wide cell and the wrap to the top still work.
	    case Canvas.DOWN:
	      if (this.cursor == 17)
	        this.cursor = 26;
	      else if (this.cursor == 26)
		this.cursor = 0;
	      else {
		this.cursor += 9;
		this.cursor %= 26;
	      }
	      updateLabels();
	      return;
	    }
	    return;
	case 1:
	    // Confirmation buys through mode 4; -7 cancels back to browsing.
	    if ((key == -6) || (action == Canvas.FIRE)) {
	      setMode(4, 0);
	    } else if (key == -7)
	      setMode(0, 0); return;
	case 2:
	    if ((key == -6) || (action == Canvas.FIRE))
	    {
	      setMode(0, 0);
	    }
	    return;
	case 3:
	    if ((key == -6) || (action == Canvas.FIRE))
	    {
	      // After replacing a filled slot, the old slot item is recharged before the purchase goes
	      // ahead.
	      GameScreen2.inventory.recharge(GameScreen2.inventory.getItem(item));
	      setMode(4, 0);
	    } else if (key == -7) {
	      setMode(0, 0);
	    }
	    return;
	case 5:
	}
    }

    /**
     * Switches mode and sets the soft-key labels and message lines for it. A textId of 0 leaves
     * messageLines as they are, and modes 1 to 3 flag the text box and soft keys for repainting.
     */
    private void setMode(int mode, int textId)
    {
	this.mode = mode;
	switch (mode) {
	case 0:
	    this.leftKeyLabel = 37;
	    this.rightKeyLabel = 35;
	    this.rightKeyShown = true;
	    this.leftKeyShown = true;
	    updateLabels();
	    this.dirty |= 8;
	    return;
	case 1:
	    this.leftKeyLabel = 31;
	    this.rightKeyLabel = 32;
	    this.rightKeyShown = true;
	    this.leftKeyShown = true;
	    if (textId != 0)
		this.messageLines = this.font.wrapText(this.font.getText(textId), 126);
	    this.dirty |= 8;
	    this.dirty |= 4;
	    return;
	case 2:
	    this.leftKeyLabel = 36;
	    this.rightKeyShown = false;
	    if (textId != 0)
		this.messageLines = this.font.wrapText(this.font.getText(textId), 126);
	    this.dirty |= 8;
	    this.dirty |= 4;
	    return;
	case 3:
	    this.leftKeyLabel = 31;
	    this.rightKeyLabel = 32;
	    // Builds the replace prompt from text 140 followed by the one-based slot number and a
	    // question mark.
	    this.messageLines = this.font.wrapText(GameAssets.concat(this.font.getText(140), 
		GameAssets.encodeText(new StringBuffer().append(Inventory.slotIndex(currentItem())+1).append("?").toString()), (byte)5), 126);
	    this.dirty |= 8;
	    this.dirty |= 4;
	    return;
	case 4:
	    {
		// Charges the price, adds it to stats entry 4, and upgrades the item before going back to
		// mode 0. priceOf is read twice before upgrade, so both reads use the same count.
		int index = currentItem();
		GameAssets.gold -= priceOf(index);
		GameAssets.stats[4] += priceOf(index);
		updateMoneyText();
		GameScreen2.inventory.upgrade(index);
		GameScreen2.inventory.setItem(index);
		setMode(0, 0);
		this.dirty |= 2;
		if (GameScreen2.tutorialOn)
		  GameScreen2.stage += 1;
		break;
	    }
	case 5:
	    this.cursor = 0;
	    setMode(0, 0);
	    return;
	}
    }


  /**
   * Only direction keys repeat, so holding fire cannot buy more than once.
   */
  protected final void onKeyRepeated(int key) {
	int action = GameCanvas.gameAction;
	if ((action == Canvas.UP) || (action == Canvas.DOWN) || (action == Canvas.LEFT) || (action == Canvas.RIGHT)) {
	    onKeyPressed(key);
	}
    }
  
  protected final int getStartMode() {
	return this.mode;
    }

  /**
   * Loads the title (text 82 + 2 × item), the description (the next entry) and a hint with the
   * price, progress or count for the selected item, then picks which soft keys the tutorial
   * allows.
   */
  private void updateLabels() {
	int item = currentItem();
	this.titleText = this.font.getText(82 + (item << 1));
	if ((item == 8) || (item == 17) || (item == 26)) {
	  int count = GameScreen2.inventory.getCount(item);
	  int progress = GameScreen2.inventory.getProgress(item);
	  if (item == 26) {
	    // Item 26 takes its title and description from entry 25. The increment at 375 restores 26
	    // before its price is read.
	    titleText = font.getText(82 + ((--item) << 1));
	  }
	  byte[] text;
	  if (progress < 100) {
	    text = this.font.joinEntries(82 + (item << 1) + 1, 136, (byte)5);

	    hintText = GameAssets.encodeText(new StringBuffer().append(progress).append("%").toString());
	  } else {
	    text = this.font.joinEntries(82 + (item << 1) + 1, 137, (byte)5);

	    text = GameAssets.concat(text, GameAssets.encodeText(
	      new StringBuffer().append("").append(count).toString()), (byte)5);
	    if (item == 25)
	      item++;
	    if (count == 3) {
	      hintText = this.font.getText(135);
	    } else {
	      hintText = this.font.getText(262);
	      hintText = this.font.append(hintText, (byte)5);
	      hintText = GameAssets.concat(hintText, GameAssets.encodeText("$"));
	      hintText = GameAssets.concat(hintText, GameAssets.encodeText(
		new StringBuffer().append("").append(priceOf(item)).toString()));
	    }
	  }

	  this.messageLines = this.font.wrapText(text, 126);

	} else {
	  this.messageLines = this.font.wrapText(this.font.getText(82 + (item << 1) + 1), 126);

	  if (GameScreen2.inventory.isUnlocked(item)) {
	    this.hintText = this.font.getText(263);
	  } else {
	    this.hintText = this.font.getText(262);
	    this.hintText = this.font.append(this.hintText, (byte)5);
	    this.hintText = GameAssets.concat(this.hintText, GameAssets.encodeText("$"));
	    this.hintText = GameAssets.concat(this.hintText, GameAssets.encodeText(
	      new StringBuffer().append("").append(prices[item]).toString()));
	  }

	}

	// In the tutorial, cells other than 1 hide the left key, and the right key shows only once
	// item 1 is unlocked.
	if ((GameScreen2.tutorialOn) && (item != 1) && (this.freezeUntil < GameAssets.getElapsedSeconds()))
	{
	  this.rightKeyLabel = 35;
	  this.leftKeyLabel = 37;
	  this.leftKeyShown = false;
	  if (!GameScreen2.inventory.isUnlocked(1))
	    this.rightKeyShown = false;
	  else
	    this.rightKeyShown = true;
	  this.dirty |= 8;
	} else { if ((GameScreen2.tutorialOn) && (item == 1) && (this.freezeUntil < GameAssets.getElapsedSeconds()))
	  {
	    this.rightKeyLabel = 35;
	    this.leftKeyLabel = 37;
	    this.leftKeyShown = true;
	    if (!GameScreen2.inventory.isUnlocked(1))
	      this.rightKeyShown = false;
	    else
	      this.rightKeyShown = true;
	    this.dirty |= 8;
	  }
	  else if (!GameScreen2.tutorialOn) {
	    this.leftKeyShown = true;
	  }
	}
	this.dirty |= 4;
	this.dirty |= 16;
      }

  /**
   * Rebuilds the money line from text 134 and the current gold, and flags it for repainting.
   */
  private void updateMoneyText()
    {
      this.dirty |= 1;
      this.moneyText = this.font.append(this.font.getText(134), (byte)5);
      this.moneyText = GameAssets.concat(this.moneyText, GameAssets.encodeText("$"));
      this.moneyText = GameAssets.concat(this.moneyText, GameAssets.encodeText(
	new StringBuffer().append("").append(GameAssets.gold).toString()));
    }

    /**
     * Paints from the top down: money row, slot row, grid, cursor boxes, title and text box, any
     * dialog, then the soft-key bar. Each part is drawn only when its dirty flag is set or on a
     * full repaint.
     */
    protected final void render(Graphics g) {
	int y = this.top;
	ClippedImage itemIcons = GameCanvas.spriteSheet;
	ClippedImage storeIcons = GameCanvas.storeSheet;
	if (this.dirty < 0)
	    drawBackground(g);
	// The money row background is cleared only when both money and slot bits are set, so one
	// changing part alone doesn't erase the other.
	if ((this.dirty < 0) || (((this.dirty & 0x2) >> 1 == 1) && ((this.dirty & 0x1) >> 0 == 1))) {
	    g.setColor(12289791);
	    g.fillRect(0, y, 128, 16);
	    g.setColor(4598380);
	}
	y++;
	if ((this.dirty < 0) || ((this.dirty & 0x1) >> 0 == 1)) {
	    g.setColor(4598380);
	    g.fillRect(1, y, 69, 14);
	    this.font.drawLine(g, this.moneyText, 7, y + ((14 - this.font.lineHeight >> 1)), Graphics.TOP | Graphics.LEFT);
	}
	if ((this.dirty < 0) || ((this.dirty & 0x2) >> 1 == 1)) {
	    g.setColor(0);
	    // Slot cells start at x = 71 + 14 × pos, so slot 3 covers x 113 to 125.
	    for (int pos = 0; pos < 4; pos++) {
		g.fillRect(70 + ((pos + 1) * 1) + pos * 13, y, 13, 14);
	    }
	    Inventory.drawItemRow( g, y);
	}
	y += 15+this.listOffset;
	if (this.dirty < 0) {
	    g.setColor(12289791);
	    g.fillRect(0, y, 128, 46);
	}
	y++;
	for (int pos = 0; pos < 3; pos++)
        {
	    if (((this.dirty >> 5) & 3) == pos+1)
            {
		g.setColor(12289791);
		g.fillRect(0, y - 1, 128, 16);
            }
            for (int itemDex = 0; itemDex < 9; itemDex++) {
		int cellIndex = pos * 9 + itemDex;

                // Any cursor move repaints all 27 cells, not only the two that changed.
                if ((this.dirty < 0) || (this.cursor != this.prevCursor) || (((this.dirty & 0xFF) >> 5) == pos + 1)) {
		    if (itemDex == 8)
		      g.setColor(gridColors[3]);
		    else {
		      g.setColor(gridColors[pos]);
		    }
		    if (cellIndex != 25) 
		      g.fillRect(0 + ((itemDex + 1) * 1) + itemDex * 13, y, 13, 14);
		    
		    if (cellIndex == 24)
                    {
                                // Cell 24 also fills the next 14 pixels so cells 24 and 25 form
                                // one 27-pixel cell with its icon centered; cell 25 itself is
                                // never drawn.
                                g.fillRect(0 + ((itemDex + 2) * 1) + (itemDex + 1) * 13 - 1, y, 14, 14);
                                if ((!GameScreen2.tutorialOn) || (pos*9+itemDex == 1)) {
				  
				} else {
				  GameScreen2.fillBox(g, 0 + ((itemDex + 1) * 1) + itemDex * 13, y, 26, 14);
				}
				storeIcons.drawClipped(g, 
				    GameAssets.itemIconX[24], GameAssets.itemIconY[24], 
				    0 + ((itemDex + 1) * 1) + itemDex * 13 + (27 - GameAssets.itemIconWidths[24] >> 1) + 0,
				    y + ((14 - GameAssets.itemIconHeights[24] >> 1)), 
				    GameAssets.itemIconWidths[24], GameAssets.itemIconHeights[24]);
                    }
                    else if (pos*9+itemDex != 25)
                        {
				if ((!GameScreen2.tutorialOn) || (pos*9+itemDex == 1)) {
				  
				} else {
				  GameScreen2.fillBox(g, 0 + ((itemDex + 1) * 1) + itemDex * 13, y, 13, 14);
				}
				// Icons for cells 0 to 7 come from the sprite sheet and the rest from the store
				// sheet.
				if (pos*9+itemDex <= 7) {
				itemIcons.drawClipped(g, GameAssets.itemIconX[cellIndex], GameAssets.itemIconY[cellIndex], 
				    0 + ((itemDex + 1) * 1) + itemDex * 13 + (13 - GameAssets.itemIconWidths[cellIndex] >> 1), 
				    y + ((14 - GameAssets.itemIconHeights[cellIndex] >> 1)), 
				    GameAssets.itemIconWidths[cellIndex], GameAssets.itemIconHeights[cellIndex]);
                                } else {
				storeIcons.drawClipped(g, GameAssets.itemIconX[cellIndex], GameAssets.itemIconY[cellIndex], 
				    0 + ((itemDex + 1) * 1) + itemDex * 13 + (13 - GameAssets.itemIconWidths[cellIndex] >> 1), 
				    y + ((14 - GameAssets.itemIconHeights[cellIndex] >> 1)), 
				    GameAssets.itemIconWidths[cellIndex], GameAssets.itemIconHeights[cellIndex]);
                                }
			}
		}
            }
            y += 15;
	}
	// With prevCursor -1, pos is -1 / 9 = 0 and itemDex is -1 % 9 = -1, so the erase pass is
	// skipped.
	int pos = this.prevCursor / 9;
	int itemDex = this.prevCursor % 9;
	g.setColor(12289791);

	// first pass erases the old cursor box, second pass draws the new one
	for (int boxCount = 0; boxCount < 2; boxCount++) {
	    if (boxCount == 1) {
		pos = this.cursor / 9;
		itemDex = this.cursor % 9;
		g.setColor(16776960);
	    }
	  
	    if ((pos < 0) || (itemDex < 0)) {
	    } else {
	      int itemY = this.gridTop + 1 + pos * 15;
	      if ((this.dirty < 0) || (this.cursor != this.prevCursor) || 
		  (((this.dirty & 0xFF) >> 5) != 0)) {
		int itemX = 0;
                int itemWidth = 0;
		// The wide cell uses one 28-pixel box from x 84, whichever half the cursor is on.
		if ((pos * 9 + itemDex == 24) || (pos * 9 + itemDex == 25)) {
		  itemX = 84;
		  itemWidth = 28;
		} else {
		  itemX = 0 + ((itemDex + 1) * 1) + itemDex * 13 - 1;
		  itemWidth = 14;
		}
		g.drawRect(itemX, itemY - 1, itemWidth, 14 + 1);
	      }
	    }
	  }
	// Mode 0 shows the description left-aligned with the hint at bottom right; modes 1 to 3 center
	// the message, and only mode 1 keeps the hint.
	if ((this.dirty < 0) || ((this.dirty & 0x4) >> 2 == 1)) {
	  g.setColor(4598380);
	  g.fillRect(0, y, 128, this.font.lineHeight + 2);
	  this.font.drawLine(g, this.titleText, 64, y + 1, Graphics.TOP | Graphics.HCENTER);
	  pos = y + (this.font.lineHeight + 2);
	  g.setColor(816864);
	  g.fillRect(0, pos, 128, this.bottomHeight);
	  switch (this.mode) {
	  case 0:
	    this.font.drawLines(g, this.messageLines, 1, pos + 1, Graphics.TOP | Graphics.LEFT, 0);
	    this.font.drawLine(g, this.hintText, 127, pos + this.bottomHeight - this.font.lineHeight, Graphics.TOP | Graphics.RIGHT);
	    break;
	  case 1:
	  case 2:
	  case 3:
	    this.font.drawLines(g, this.messageLines, 64, pos + (this.bottomHeight >> 1), Graphics.VCENTER | Graphics.HCENTER, 0);
	    if (this.mode == 1)
	      this.font.drawLine(g, this.hintText, 127, pos + this.bottomHeight - this.font.lineHeight, Graphics.TOP | Graphics.RIGHT);
	    break;
	  }

	}

	// The dialog is drawn 20 pixels higher by moving the origin and restoring it afterwards.
	if (this.inDialog) {
	  g.translate(0, -20);
	  GameScreen2.drawPanel(g, this.textHeight, 3);
	  int yf = this.font.drawLines(g, this.titleLines, 64, this.textY, Graphics.TOP | Graphics.HCENTER, 0);
	  this.font.drawLines(g, this.bodyLines, 64, yf, Graphics.TOP | Graphics.HCENTER, 0);
	  g.translate(0, 20);
	}
	int barY = 128 - GameAssets.stripHeights[5];
	if ((this.dirty < 0) || ((this.dirty & 0x8) >> 3 == 1))
	  GameCanvas.drawPanel(g, 0, 128 - GameAssets.boxHeights[2], 128, GameAssets.stripHeights[5], 0, null);
	if ((this.rightKeyShown) && ((this.dirty < 0) || ((this.dirty & 0x8) >> 3 == 1)))
	  GameCanvas.drawPanel(g, 88, barY, 40, GameAssets.boxHeights[3], 3, this.font.getText(this.rightKeyLabel));
	if ((this.leftKeyShown) && ((this.dirty < 0) || ((this.dirty & 0x8) >> 3 == 1)))
	  GameCanvas.drawPanel(g, 0, barY, 40, GameAssets.boxHeights[3], 2, this.font.getText(this.leftKeyLabel));
	// Clearing dirty and storing the cursor here means the next frame repaints only the new
	// changes.
	this.dirty = 0;
	this.prevCursor = this.cursor;
      }

      /**
       * Loads image sets 0 to 2, applies the start mode and the money text, sets the three-second
       * tutorial delay when flag 15 is set, and then works out the layout.
       */
      protected final void enter(int startMode) {
	GameCanvas.loadImages(0);
	GameCanvas.loadImages(1);
	GameCanvas.loadImages(2);
	
        setMode(startMode, 0);
         updateMoneyText();
        if (GameScreen2.unlockFlags[15])
          this.freezeUntil = (GameAssets.getElapsedSeconds() + 3L);
	// The text box is one line taller than the wrapped join of texts 117 and 136, plus one pixel.
	this.bottomHeight = (1 + this.font.wrapText(this.font.joinEntries(117, 136, (byte)5), 126).length) * this.font.lineHeight;
        this.bottomHeight += 1;

        int listHeight = 2+15 + 15 + 15 + 15;

        int headerHeight = listHeight + this.font.lineHeight + 2 + this.bottomHeight;

        // Leftover height is split in three. For example, lineHeight 8 and two wrapped lines give
        // bottomHeight 25 and headerHeight 62 + 8 + 2 + 25 = 97; with stripHeights[5] at 16,
        // listOffset is (128 - 16 - 97) / 3 = 5.
        this.listOffset = ((128 - GameAssets.stripHeights[5] - headerHeight) / 3);
        // Money row, grid and text box are each pushed down by listOffset, so the rows stay in
        // order after a change only if gridTop stays moneyRowBottom plus listOffset.
        this.top = (0 + this.listOffset);
        this.moneyRowBottom = (this.top + 2 + 14);
        this.gridTop = (this.moneyRowBottom + this.listOffset);
 
        this.dirty = -1;
      }

      /**
       * Each activation also queues command 3 on the canvas.
       */
      public final void setActive(boolean active) {
	super.setActive(active);
	GameCanvas.pendingCommand = 3;
      }

      protected final void leave() {
      }

      protected final void update() {
	this.now = GameAssets.getElapsedSeconds();
	// showMessage does nothing once flag 15 is cleared, so calling it every frame shows the dialog
	// only once.
	if (this.freezeUntil <= this.now)
	  showMessage(174, 175, 15);
	if (this.nextProgressTime <= this.now)
	{
	  // The first call runs at once because nextProgressTime starts at 0, then again every 300
	  // seconds.
	  this.nextProgressTime = (this.now + 300L);
	  GameScreen2.inventory.updateLevels();
	}
      }

  private void drawBackground(Graphics g)
    {
      g.setColor(816864);
      g.fillRect(0, 0, 128, 133);
      this.canvas.helpScreen.drawBackdrop(g, (byte)0, false);
    }

    /**
     * Maps the right half of the wide cell to item 24 and returns every other cursor value
     * unchanged.
     */
    private int currentItem() {
      if (this.cursor == 25) {
        return 24;
      }
      return this.cursor;
    }

  /**
   * Opens a dialog only while the given unlock flag is set, then clears it, so each message
   * appears once. It also moves the tutorial stage to that index and keeps only a left soft key to
   * close it.
   */
  private void showMessage(int titleId, int bodyId, int unlockIndex)
    {
      if (!GameScreen2.unlockFlags[unlockIndex])
	return;
      GameScreen2.unlockFlags[unlockIndex] = false;
      this.rightKeyShown = false;
      this.leftKeyShown = true;
      this.leftKeyLabel = 36;
      this.dirty |= 8;

      this.titleLines = this.font.splitText(titleId, 120);
      this.bodyLines = this.font.splitText(bodyId, 120);

      GameScreen2.stage = unlockIndex;

      if (!this.inDialog) {
        this.inDialog = true;
      }

      // The panel height counts the title lines plus one spare line and the body lines; with
      // lineHeight 8, one title line and three body lines give 16 + 24 = 40.
      this.textHeight = (1 + this.titleLines.length) * this.font.lineHeight;
      this.textHeight += this.bodyLines.length * this.font.lineHeight;
      this.textY = (20 + (this.font.lineHeight >> 1));
    }

    /**
     * Items 8, 17 and 26 charge the table price only while their count is 1; at any other count
     * they charge a fixed price. For example, item 17 costs 200 at count 1 and 650 otherwise.
     */
    private static int priceOf(int index)
    {
      int typeCnt = GameScreen2.inventory.getCount(index);
      if (index == 8)
      {
        if (typeCnt == 1)
        {
          return prices[index];
        }
        return 1500;
      }

      if (index == 17)
      {
        if (typeCnt == 1)
        {
          return prices[index];
        }
        return 650;
      }

      if (index == 26)
      {
        if (typeCnt == 1)
        {
          return prices[index];
        }
        return 1750;
      }

      return prices[index];
    }

}
