import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class MainScreen extends Scene {
	public GameSave clock;
	public Fish2 heldItem;
	public Fish2 shopItem;
	static BitmapFont font = MainMidlet.instance.settings;
	public static SlotManager world = null;
	protected MainCanvas display = null;
	private byte selectedSlot = 0;
	private byte cursor = 0;
	private byte savedCursor = 0;
	public static byte lastCursor = 0;
	private byte[] message = null;
	private byte[] messageBackup = null;
	private byte[][] menuLines = null;
	private byte[] subtitle = null;
	private byte[][][] pageLines = null;
	// tutorial hints that have not been shown yet
	public static boolean[] unlockFlags = null;
	public int screenState;
	public int previousState;
	private int menuTop = 0;
	private int menuBaseY = 0;
	private int menuKind = 0;
	public static int stage = 0;
	private int pageIndex = 0;
	private long nextSaveTime = 0L;
	private long timeoutAt = 0L;
	private long idleDeadline = 0L;
	public long messageDeadline = 0L;
	public static long cooldownEnd = 0L;
	private long lastKeyTime = 0L;
	private int repeatCount = 0;
	private boolean inMenu = false;
	private boolean pending = false;
	private boolean showYes = false;
	public boolean showPrompt = false;
	private boolean timerActive = false;
	public static boolean tutorialOn = true;
	public boolean hoverSelect = false;
	private int amount = 0;
	public int drawFlags = -1;
	public int highlight = -1;
	private int blinkTimer = -1;
	private int defaultSlot = 6;
	private int yesLabel;
	private int noLabel;
	private int queuedAction;
	// the customer frame on the people sheet while its comment shows, -1 for none
	private int customer = -1;
	public int totalSteps;
	public int offsetY;
	public int levelBars;
	public CardGrid party;
	private CropSimulator saver;
	long frameTime = 0L;
	private static int[] historyBuf;
	private static int historyHead;
	private static int historyCount;
	private static final int[] barColors = { 16711680, 16691712, 16776960, 589312, 0 };

	static {
		int[] lowBounds = { 56, 64, 61 };
		int[] highBounds = { 126, 121, 126 };
		historyBuf = new int[10];
	}

	public MainScreen(MainCanvas display, int state) {
		this.display = display;
		this.screenState = state;
		font = MainMidlet.instance.settings;
		this.clock = new GameSave(GameSave.elapsedSeconds());
		this.party = new CardGrid(this, 3 * 6);
		this.heldItem = new Fish2(this.clock);
		this.shopItem = new Fish2(this.clock);
		this.heldItem.reset(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1L);
		this.shopItem.reset(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1L);
		// Every hint starts available. Index 46 is the last one covered by the flags.
		unlockFlags = new boolean[46 + 1];
		for (int i = 0; i < 46 + 1; i++)
			unlockFlags[i] = true;
		this.saver = new CropSimulator(this.clock);
		world = new SlotManager();
		GameSave.setSaveByte(20, 1);
		this.defaultSlot = 6;
		boolean show = false;
		if (this.party.rowCounts[this.selectedSlot] > 0 || this.heldItem.deadline >= 0L)
			show = true;
		setPrompt(show, 293, true, 40);
	}

	private void reset() {
		for (int i = 0; i < 46 + 1; i++)
			if (tutorialOn || i > 28)
				unlockFlags[i] = true;
			else
				unlockFlags[i] = false;

		GameSave.coins = 300;
		this.party.reset();
		this.defaultSlot = 6;
		world.reset();
		CropSimulator.initTables();
		this.party.clearCard(this.heldItem);
		this.party.clearCard(this.shopItem);
		this.selectedSlot = 0;
		this.nextSaveTime = 0L;
		this.cursor = 0;
		stage = 0;
		this.inMenu = false;
		this.pending = false;
		historyCount = 0;
		historyHead = 0;
		// The tutorial starts by queueing hints 0..2 behind a 3-second cooldown.
		if (tutorialOn) {
			cooldownEnd = GameSave.elapsedSeconds() + 3L;
			this.defaultSlot = -1;
			pushHistory(0);
			pushHistory(1);
			pushHistory(2);
		}
		this.showPrompt = false;
		GameSave.setSaveByte(20, 1);
	}

	private void setMessage(byte[] text, long displaySecs) {
		if (text == null)
			return;
		this.customer = -1;
		// a timed message restores the previous one when it expires
		if (displaySecs > 0L) {
			// The backup is taken only when no timed message is running. Stacked timed messages
			// therefore all restore the original persistent text, not each other.
			if (this.messageDeadline <= 0L && this.message != null) {
				this.messageBackup = new byte[this.message.length];
				System.arraycopy(this.message, 0, this.messageBackup, 0, this.messageBackup.length);
			}
			// A deadline of -1 marks a message that never expires.
			this.messageDeadline = (displaySecs + GameSave.elapsedSeconds());
		} else
			this.messageDeadline = -1L;
		this.message = text;
		// -1 requests a full redraw. Bit 0 redraws the message area and bit 1 the soft-key bar.
		// render clears the flags after each frame.
		this.drawFlags = -1;
	}

	protected final void render(Graphics g) {
		drawScene(g, this.selectedSlot, this.screenState != 5);
		drawHud(g);
		if (this.screenState == 5)
			drawAmountBar(g);
		else {
			world.draw(g, selectedSlot == 0 && !inMenu);
			party.render(g, !inMenu || party.animating);
			if (this.screenState == 6)
				drawStatBars(g);
		}
		if (this.inMenu) {
			// The menu is shifted up 28 pixels over the amount screen. The shift is undone so
			// later drawing keeps its coordinates.
			if (this.screenState == 5)
				g.translate(0, -28);
			drawPages(g);
			if (this.screenState == 5)
				g.translate(0, 28);
		}
		this.drawFlags = 0;
		// Remembered so the next frame repaints only icons whose selection changed.
		lastCursor = this.cursor;
	}

	private void drawPages(Graphics g) {
		drawFrame(g, menuTop, 5);
		int top = this.menuBaseY;
		font.currentSet = 0;
		font.lineScale = 0;
		int end = drawPageRow(g, font.drawLines(g, this.menuLines, 104, top, 17, 0), stage);
		if (this.pageIndex > 0)
			MainCanvas.assetsSheet.drawFrame(g, 33, 27, 102, end - 4, 5, 4);

		font.currentSet = 2;
		font.lineScale = 1;
		int bottom = font.drawLines(g, this.pageLines[this.pageIndex], 104, end, 17, 0);
		if (this.pageIndex < this.pageLines.length - 1)
			MainCanvas.assetsSheet.drawFrame(g, 33, 31, 102, bottom, 5, 4);
	}

	private void drawStatBars(Graphics g) {
		int y = 152;
		int colId = 0;
		g.setColor(8606658);
		g.fillRect(5, 52, 15, 110);
		g.setColor(0);
		g.drawRect(5, 52, 14, 110);
		for (int barId = 0; barId < 11; barId++) {
			int shade;
			// The first two lit bars use shade 0, later lit bars (barId+1)/3, and unlit bars shade
			// 4. For example, lit bar 5 gets shade 2. barColors needs at least five entries.
			if (barId < 2 && barId < levelBars)
				shade = 0;
			else if (barId < levelBars)
				shade = (barId + 1) / 3;
			else
				shade = 4;
			g.setColor(11234810);
			g.fillRect(5, y, 15, 10);
			g.setColor(0);
			g.fillRect(5, y + 1, 15, 8);
			g.setColor(barColors[shade]);
			g.fillRect(6, y + 2, 13, 6);

			// Bars stack upward from y=152 in 10-pixel steps.
			y -= 10;
		}
		if (this.shopItem.deadline >= 0L) {
			int cardX = 68 + (43 - this.shopItem.getBodyHeight() >> 1);
			int cardY = 174 + (34 - this.shopItem.getBodyWidth() >> 1);
			this.party.drawCardInfo(g, cardX, cardY, this.shopItem);

			font.currentSet = 2;
			font.lineScale = 1;
			font.drawEntry(g, 260, 140 - font.getGlyphWidth(5), 176, 24);

			font.drawText(g,
					BitmapFont.encode(
							"$" + CropSimulator.values[this.shopItem.getStat(0x01)][this.shopItem.getStat(0x02)]),
					140 - font.getGlyphWidth(5), 176 + font.getLineHeight(), 24);
		}
		// the visiting customer stands above the soft-key bar while its comment shows
		if ((this.customer >= 0) && (this.messageDeadline > 0L))
			MainCanvas.peopleSheet.drawFrame(g, GameSave.stepsB[this.customer], GameSave.stepsA[this.customer], 164,
					208 - GameSave.stepD[5] - GameSave.stepsC[this.customer], 40, GameSave.stepsC[this.customer]);
	}

	private void drawAmountBar(Graphics g) {
		g.setColor(816864);
		g.fillRect(0, 0, 208, 28);
		Fish2 loongStar = this.party.getSelected(this.selectedSlot);
		font.currentSet = 2;
		font.lineScale = 1;
		int h = font.getLineHeight();
		int vertical = 208 - GameSave.stepD[5] - h;
		g.setColor(13279998);
		g.fillRect(0, vertical - 2, 208, h + 2);
		g.setColor(2955847);
		g.fillRect(0, vertical - 1, 208, h + 1);

		int width = font.measureWidth(BitmapFont.encode("00000"));
		font.drawEntry(g, 36, 8, vertical, 20);
		font.drawText(g, BitmapFont.encode("" + this.amount), 198 - (width >> 1), vertical, 17);
		MainCanvas.assetsSheet.drawFrame(g, 33, 27, 198, vertical + (h - 4 >> 1), 5, 4);
		MainCanvas.assetsSheet.drawFrame(g, 33, 31, 203 - width - 10, vertical + (h - 4 >> 1), 5, 4);

		int cardH = h << 1;
		int panelH = cardH + 34 - 1;
		int dStartY = (208 - GameSave.stepD[5] - h - 4 >> 1) - panelH;
		int lowerY = dStartY + 4 + panelH;
		int cardGapY = panelH + 4 + (cardH >> 1);
		// frame joining the two upper cards
		g.setColor(2852862);
		g.fillRect(39, dStartY, 3, cardGapY);
		g.fillRect(165, dStartY, 3, cardGapY);
		g.fillRect(39, dStartY + cardGapY - 2, 129, 3);
		g.setColor(9884410);
		g.fillRect(40, dStartY, 1, cardGapY);
		g.fillRect(166, dStartY, 1, cardGapY);
		g.fillRect(40, dStartY + cardGapY - 1, 127, 1);

		drawUnitCard(g, 41, dStartY, 76, cardH, loongStar.getFlagByte(24), loongStar.getFlagByte(16));
		drawUnitCard(g, 167, dStartY, 76, cardH, loongStar.getFlagByte(8), loongStar.getFlagByte(0));
		drawUnitCard(g, 104, lowerY, 76, cardH, loongStar.getStat(0x02), loongStar.getStat(0x01));
	}

	private static void drawUnitCard(Graphics g, int cardCenterX, int cardTop, int cardW, int cardH, int plantId,
			int roomId) {
		g.setColor(5230846);
		g.fillRect(cardCenterX - (cardW >> 1), cardTop, cardW, cardH);
		g.setColor(2496061);
		g.fillRect(cardCenterX - (cardW >> 1) + 1, cardTop + 1, cardW - 2, cardH - 2);
		int tabW = 72;
		int tabH = 34;
		int tabX = cardCenterX - (tabW >> 1);
		int tabY = cardTop + cardH - 1;
		g.setColor(5230846);
		g.fillRect(tabX, tabY, tabW, tabH);
		g.setColor(1077178);
		g.fillRect(tabX + 1, cardTop + cardH, tabW - 2, tabH - 2);
		// A plant id of 0x13 draws no plant picture.
		if (plantId != 0x13) {
			MainCanvas.finsSheet.drawFrame(g, GameSave.indexC[plantId] + 23,
					GameSave.indexA[plantId], (cardCenterX - (0x11) + (6)),
					(tabY + 2 + (30 - GameSave.indexB[plantId] >> 1)), 23,
					GameSave.indexB[plantId]);
		}
		MainCanvas.fishSheet.drawFrame(g,
				GameSave.valueB[roomId] + (35), GameSave.weightShort[2][roomId],
				cardCenterX - (0x11), (tabY + 2 + GameSave.typeCodes[roomId]), (35),
				GameSave.byteTable[2][roomId]);
		// Reversed name order swaps which label goes on the first line.
		if (BitmapFont.reversed) {
			font.drawEntry(g, 51 + roomId, cardCenterX, cardTop, 17);
			font.drawEntry(g, 72 + plantId, cardCenterX, cardTop + font.getLineHeight() - 1, 17);
			return;
		}
		font.drawEntry(g, 72 + plantId, cardCenterX, cardTop, 17);
		font.drawEntry(g, 51 + roomId, cardCenterX, cardTop + font.getLineHeight() - 1, 17);
	}

	public static void drawFrame(Graphics g, int y, int h) {
		g.setColor(2723316);
		g.fillRect(0, 28, 208, y);
		g.setColor(12224254);
		g.fillRect(0, 28 - h, 2, y + h);
		g.setColor(0);
		g.drawLine(2, 28 - h, 2, 28 + y - 1);
		g.setColor(12224254);
		g.fillRect(206, 28 - h, 2, y + h);
		g.setColor(0);
		g.drawLine(205, 28 - h, 205, 28 + y - 1);
		g.setColor(12224254);
		g.fillRect(0, 28 + y - 2, 208, 2);
		g.setColor(0);
		g.drawLine(2, 28 + y - 2 - 1, 205, 28 + y - 2 - 1);
	}

	private static int drawPageRow(Graphics g, int startY, int menu) {
		int cardY = startY + (font.getLineHeight() >> 2);
		switch (menu) {
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
			// hints 36..42 show a pair of pictures below the title
			long keyData = GameSave.thresholds[menu - 36];
			// Bits 8..15 hold the left picture id and bits 16..23 the right one.
			int leftId = (int) (keyData >> 8) & 0xFF;
			int rightId = (int) (keyData >> 16) & 0xFF;
			MainCanvas.finsSheet.drawFrame(g,
					GameSave.indexC[rightId] + 23, GameSave.indexA[rightId],
					(93),
					(cardY + (30 - GameSave.indexB[rightId] >> 1)), 23,
					GameSave.indexB[rightId]);
			MainCanvas.fishSheet.drawFrame(g,
					GameSave.valueB[leftId] + (35), GameSave.weightShort[2][leftId], 87,
					cardY + GameSave.typeCodes[leftId], (35),
					GameSave.byteTable[2][leftId]);
			// Returns the y below the 30-pixel picture row plus a quarter-line gap.
			return cardY + (0x1E) + (font.getLineHeight() >> 2);
		default:
			return cardY + (font.getLineHeight() >> 2);
		}
	}

	public final void onKeyPressed(int keyCode) {
		int gameAction = MainCanvas.gameAction;
		// soft keys may arrive as positive codes
		if (keyCode == 6 || keyCode == 7)
			keyCode *= -1;

		// any key extends the idle timeout
		if (this.idleDeadline != 0L)
			this.idleDeadline = (15L + GameSave.elapsedSeconds());

		// paging through a full screen hint
		if (this.inMenu && this.menuKind == 3) {
			// Only menu kind 3 (full-screen hints) pages. The left soft key or the centre key
			// closes the hint and moves to the next queued one.
			if (gameAction == 1 && this.pageIndex > 0)
				this.pageIndex -= 1;
			else if (gameAction == 6 && this.pageIndex < this.pageLines.length - 1)
				this.pageIndex += 1;
			if (keyCode == -6 || gameAction == 8)
				advanceQueue();
			return;
		}
		switch (this.screenState) {
		case 0:
			if (keyCode == -6) {
				if (this.showPrompt && !this.party.animating)
					changeState(7);
			} else if (keyCode == -7)
				setSuspended(true);
			if (this.party.animating)
				return;

			switch (gameAction) {
			case 2: // up
				if (this.cursor > 0) {
					// Records where the cursor was before moving, so render repaints the old icon
					// as well as the new one.
					if (lastCursor == -1)
						lastCursor = this.cursor;
					this.cursor = (byte) (this.cursor - 1);
				}
				break;
			case 5: // down
				if (this.cursor < 8) {
					if (lastCursor == -1)
						lastCursor = this.cursor;
					this.cursor = (byte) (this.cursor + 1);
				}
				break;
			case 8: // center key
				// Forces cursor and lastCursor to differ, so the selected icon is redrawn on the
				// next frame.
				if (lastCursor == this.cursor)
					lastCursor = -1;
				// While the tutorial runs, only the icon it points to (defaultSlot) can be chosen.
				if (tutorialOn && this.cursor != this.defaultSlot)
					return;
				switch (this.cursor) {
				case 0:
				case 1:
				case 2:
					changeState(8);
					break;
				case 3:
				case 4:
				case 5:
				case 6:
					// Cursor values 3..6 are the four item icons, passed on as 0..3.
					world.select(this.cursor - 2 - 1);
					break;
				case 7:
					changeState(12);
					break;
				case 8:
					changeState(6);
					break;
				}
				break;
			}
			return;
		case 1:
			if (this.showYes && keyCode == -7) {
				changeState(0);
				if (!unlockFlags[9] && unlockFlags[11]) {
					this.saver.growAll(this.party.cards[this.selectedSlot], 1);
					this.showPrompt = false;
					stage++;
					return;
				}
				if (unlockFlags[14] && !unlockFlags[13]) {
					cooldownEnd = (GameSave.elapsedSeconds() + 3L);
					this.saver.assignStatus(this.party.cards[this.selectedSlot][1], 0);
					this.showYes = true;
					this.showPrompt = false;
					stage++;
					return;
				}
				if (!unlockFlags[20] && unlockFlags[21]) {
					cooldownEnd = (GameSave.elapsedSeconds() + 3L);
					pushHistory(21);
					this.defaultSlot = -1;
					this.showPrompt = false;
					return;
				}
				if (!unlockFlags[21] && unlockFlags[22]) {
					cooldownEnd = (GameSave.elapsedSeconds() + 3L);
					pushHistory(22);
					this.defaultSlot = -1;
					this.showPrompt = false;
					return;
				}
				break;
			}
			if (this.showPrompt && (keyCode == -6 || gameAction == 8)) {
				changeState(2);
				return;
			}

			switch (gameAction) {
			case 1:
			case 2:
			case 5:
			case 6:
				this.drawFlags |= 1;
				this.party.moveSelection(gameAction);
				setMessage(this.party.getSelected(this.selectedSlot).buildSprite((byte) 70), -1L);
				if (tutorialOn) {
					this.drawFlags |= 2;
					if (!unlockFlags[9] && unlockFlags[11] && this.party.selected != 18
							|| !unlockFlags[19] && unlockFlags[20] && this.party.selected == 18) {
						this.showPrompt = false;
						break;
					}
					if (!unlockFlags[9] && unlockFlags[11] && this.party.selected == 18
							&& cooldownEnd <= GameSave.elapsedSeconds()
							|| !unlockFlags[19] && unlockFlags[20] && this.party.selected != 18)
						this.showPrompt = true;
				}
				break;
			}
			return;
		case 2:
			if (this.showYes && keyCode == -7) {
				changeState(1);
				return;
			}

			if (this.showPrompt && (keyCode == -6 || gameAction == 8)) {
				if (tutorialOn && this.cursor != this.defaultSlot)
					return;
				switch (this.cursor) {
				case 0:
				case 1:
				case 2:
					byte targetPile = this.cursor;
					changeState(1);
					// Pile 1 stays locked until progress item 24 is unlocked.
					if (targetPile == 1 && !world.hasItem(24)) {
						setMessage(font.getTextRow(214), 3L);
						break;
					}
					// Moving a card onto its own pile does nothing, except for the main card in
					// slot 18.
					if (targetPile == this.selectedSlot && this.party.selected != 18)
						return;
					if (this.party.hasRoomInRow(targetPile)) {
						Fish2 card;
						if (this.party.selected == 18)
							card = this.heldItem;
						else
							card = this.party.cards[this.selectedSlot][this.party.selected];
						// The card is added to the target before it is removed from the source, so
						// it is never in neither pile.
						this.party.addCardToRow(card, targetPile);
						if ((targetPile == 2)
								&& (!card.isAdult())
								&& (card.isActive()))
							pushHistory(30);
						this.party.removeCard(this.party.selected, this.selectedSlot);
						this.party.moveSelection(5);
						setMessage(this.party.getSelected(this.selectedSlot).buildSprite((byte) 70),
								-1L);
						if (tutorialOn)
							stage = 22;
						// Once the last card has left the pile and there is no main card, the card
						// view is left for the overview.
						if (this.party.rowCounts[this.selectedSlot] == 0 && this.heldItem.deadline < 0L) {
							changeState(0);
							if ((!unlockFlags[21]) && (unlockFlags[22])) {
								cooldownEnd = (GameSave.elapsedSeconds() + 3L);
								pushHistory(22);
								this.defaultSlot = -1;
								this.showPrompt = false;
							}
						}
						break;
					}
					setMessage(font.getTextRow(220), 3L);
					break;
				case 7:
					changeState(1);
					if (this.heldItem.deadline >= 0L) {
						if (this.party.selected == 18) {
							changeState(9);
							break;
						}
						changeState(10);
						break;
					}
					changeState(11);
					break;
				case 8:
					changeState(13);
					break;
				case 9:
					// The amount editor opens only for a card that is both alive and selected.
					// Otherwise a reason text is shown for 3 seconds.
					if ((this.party.getSelected(this.selectedSlot).isAdult())
							&& (this.party.getSelected(this.selectedSlot).isActive()))
						changeState(5);
					else {
						changeState(1);
						setMessage(font.getTextRow(257), 3L);
					}
					if (!this.party.getSelected(this.selectedSlot).isAdult()) {
						setMessage(font.getTextRow(257), 3L);
						break;
					}
					if (!this.party.getSelected(this.selectedSlot).isActive())
						setMessage(font.getTextRow(322), 3L);
					break;
				}
				return;
			}

			switch (gameAction) {
			case 2:
				// In this state the cursor skips the four item icons: 0..2, then 9, then 7 and 8.
				if (this.cursor == 9)
					this.cursor = 2;
				else if (this.cursor == 7)
					this.cursor = 9;
				else if (this.cursor > 0)
					this.cursor -= 1;
				this.drawFlags = -1;
				break;
			case 5:
				if (this.cursor == 2)
					this.cursor = 9;
				else if (this.cursor == 9)
					this.cursor = 7;
				else if (this.cursor < 8)
					this.cursor += 1;
				this.drawFlags = -1;
				break;
			}
			return;
		case 4:
			if (keyCode == -6) {
				this.party.removeCard(this.party.selected, this.selectedSlot);
				this.party.moveSelection(5);
				GameSave.stats[1] += 1;
				if ((this.party.rowCounts[this.selectedSlot] != 0) || (this.heldItem.deadline >= 0L)) {
					changeState(1);
					return;
				}
				changeState(0);
				return;
			}
			if (keyCode == -7) {
				changeState(1);
				return;
			}
			break;
		case 5:
			if ((keyCode == -6) || (keyCode == -7) || (gameAction == 8)) {
				// The left soft key or the centre key stores the edited amount into the scores
				// table. The right soft key leaves without storing.
				if ((keyCode == -6) || (gameAction == 8))
					CropSimulator.values[this.party.getSelected(this.selectedSlot).getStat(0x01)][(this.party
							.getSelected(this.selectedSlot).getStat(0x02))] = this.amount;
				else if (tutorialOn)
					this.showPrompt = false;
				changeState(1);
			}

			// holding the key speeds up the change
			int range = 1;
			if ((gameAction == 1) || (gameAction == 6)) {
				// Presses less than 500 ms apart count as a run. After more than 10 of them, each
				// step changes the amount by 2.
				if (this.lastKeyTime + 500L > System.currentTimeMillis()) {
					if (this.repeatCount > 10)
						range = 2;
				} else
					this.repeatCount = 0;
				this.lastKeyTime = System.currentTimeMillis();
				this.repeatCount += 1;
			}

			switch (gameAction) {
			case 1:
				int maxAmount = 999;
				// While the tutorial runs, the limit is 2*weight-1. For example, weight 5 caps the
				// amount at 9.
				if (tutorialOn)
					maxAmount = 2
							* CropSimulator.cap[this.party.getSelected(this.selectedSlot).getStat(0x01)][(this.party
									.getSelected(this.selectedSlot).getStat(0x02))]
							- 1;
				if (this.amount + range <= maxAmount)
					this.amount += range;
				else
					this.amount = maxAmount;
				break;
			case 6:
				// The amount never goes below 1.
				if (this.amount - range >= 1)
					this.amount -= range;
				else
					this.amount = 1;
				break;
			}
			return;
		case 6:
			if ((keyCode == -6) && (this.showPrompt)) {
				changeState(0);
				this.party.clearCard(this.shopItem);
				if (tutorialOn) {
					pushHistory(26);
					pushHistory(27);
				}
			}
			break;
		case 27:
			if (keyCode == -7)
				setSuspended(true);
			switch (gameAction) {
			case 2:
				if (this.cursor > 0) {
					if (lastCursor == -1)
						lastCursor = this.cursor;
					this.cursor = (byte) (this.cursor - 1);
				}
				break;
			case 5:
				// State 27 lets the cursor reach only the three pile tabs.
				if (this.cursor < 2) {
					if (lastCursor == -1)
						lastCursor = this.cursor;
					this.cursor = (byte) (this.cursor + 1);
				}
				break;
			case 8:
				if (lastCursor == this.cursor)
					lastCursor = -1;
				switch (this.cursor) {
				case 0:
				case 1:
				case 2:
					if (this.cursor == 1 && !world.hasItem(24))
						loadLevel(3, 29);
					else if (this.selectedSlot != this.cursor) {
						this.selectedSlot = this.cursor;
						this.party.row = this.selectedSlot;
					}
					this.drawFlags = -1;
					return;
				default:
					return;
				}
			}
			return;
		}
	}

	private void changeState(int newState) {
		this.screenState = newState;
		switch (this.screenState) {
		case 0:
			if (this.party.animating) {
				this.party.animating = false;
				for (int i = 0; i < this.party.cards[this.selectedSlot].length; i++) {
					Fish2 card = this.party.cards[this.selectedSlot][i];
					if ((card.deadline < 0L) || (card.isActive()))
						continue;
					card.placeAt(card.posX >> 16, 129, 30);
				}
			}
			setPrompt(false, 293, true, 40);
			if ((this.party.rowCounts[this.selectedSlot] > 0) || (this.heldItem.deadline >= 0L))
				setPrompt(true, 293, true, 40);
			this.cursor = this.savedCursor;
			this.idleDeadline = 0L;
			this.party.selected = -1;
			if (this.inMenu)
				this.inMenu = false;
			this.drawFlags = -1;
			return;
		case 1:
			setMessage(this.party.getSelected(this.selectedSlot).buildSprite((byte) 70), -1L);
			this.party.highlightColor = 16776960;
			setPrompt(true, 50, true, 46);
			if ((this.inMenu) && (this.menuKind == 0))
				this.inMenu = false;
			if ((this.party.rowCounts[this.selectedSlot] == 0) && (this.heldItem.deadline < 0L))
				changeState(0);
			this.idleDeadline = (GameSave.elapsedSeconds() + 15L);
			this.drawFlags = -1;
			return;
		case 2:
			setMessage(font.getTextRow(35), -1L);
			this.party.highlightColor = 11974326;
			this.cursor = 9;

			if (unlockFlags[7])
				pushHistory(7);
			else if ((unlockFlags[12]) && (this.party.getSelected(this.selectedSlot).isAdult()))
				pushHistory(12);
			else if ((!unlockFlags[18]) && (unlockFlags[19]))
				this.defaultSlot = 7;
			else if ((!unlockFlags[21]) && (unlockFlags[22]))
				this.defaultSlot = 2;

			this.drawFlags = -1;// full render, even if small transitions happen
			return;
		case 4:
			initLevel(0, 38, 39, 55);
			setPrompt(true, 42, true, 43);
			return;
		case 5:
			setPrompt(true, 47, true, 307);
			this.amount = CropSimulator.values[this.party.getSelected(this.selectedSlot).getStat(0x01)][(this.party
					.getSelected(this.selectedSlot).getStat(0x02))];
			if (this.inMenu) {
				this.inMenu = false;
				this.drawFlags = -1;
			}
			pushHistory(13);
			this.idleDeadline = 0L;
			return;
		case 6:
			world.finish();
			flushAction();
			this.savedCursor = this.cursor;
			if (unlockFlags[26])
				setPrompt(false, 49, false, 46);
			else
				setPrompt(true, 49, false, 46);

			setMessage(font.getTextRow(206), -1L);
			pushHistory(25);
			cooldownEnd = (GameSave.elapsedSeconds() + 3L);
			this.timerActive = true;
			this.levelBars = 0;
			this.selectedSlot = 2;
			this.party.row = this.selectedSlot;
			long now = System.currentTimeMillis();
			this.timeoutAt = (now + 350L);

			int cleanPlants = 0;
			for (int i = 0; i < this.party.cards[this.selectedSlot].length; i++) {
				if ((this.party.cards[this.selectedSlot][i].isAdult())
						&& (this.party.cards[this.selectedSlot][i].isActive())) {
					cleanPlants++;
				}
			}

			// Worked example: nothing unlocked, nextInt gives 0, 3 clean plants and getLevel(8) =
			// 1 give 4 + 0 + (0+2+1)*2 = 10 steps. update then fills 10/6 = 1 bar.
			this.totalSteps = (4 + (hasFlag(18) + hasFlag(19) + hasFlag(20) + hasFlag(22)
					+ hasFlag(21) + hasFlag(23) + hasFlag(12) * 2)
					+ (clock.nextInt(2) + 2 + (cleanPlants / 3)) * (world.getLevel(8) * 2));
			return;
		case 7:
			world.finish();
			flushAction();
			this.party.animating = true;
			this.party.rebuildSlots();
			this.party.selected = -1;
			this.party.cursor = -1;
			if (world.hasItem(12) && this.selectedSlot == 0) {
				// move off towards the nearer screen edge
				int targetX = 220;
				// Left half of the screen exits to x=-21; otherwise it exits to x=220.
				if (world.mover.posX >> 16 < 208 - (world.mover.posX >> 16))
					targetX = -21;
				// The walker glides to y=139 in 10 steps.
				world.mover.placeAt(targetX, 139, 10);
			}
			// States 7, 8 and 12 are one-off actions. The screen always ends back in state 0.
			this.screenState = 0;
			return;
		case 8:
			if (this.cursor == 1 && !world.hasItem(24))
				loadLevel(3, 29);
			else if (this.selectedSlot != this.cursor) {
				world.finish();
				flushAction();
				this.selectedSlot = this.cursor;
				this.party.row = this.selectedSlot;
				setPrompt(false, 293, true, 40);
				if (((this.party.rowCounts[this.selectedSlot] > 0) || (this.heldItem.deadline >= 0L))
						&& (!tutorialOn))
					setPrompt(true, 293, true, 40);
				if (this.selectedSlot == 2) {
					cooldownEnd = (GameSave.elapsedSeconds() + 3L);
					pushHistory(23);
				} else if (this.selectedSlot == 0) {
					cooldownEnd = (GameSave.elapsedSeconds() + 3L);
					pushHistory(28);
				}
				this.drawFlags = -1;
			}
			this.screenState = 0;
			return;
		case 9:
			setMessage(this.party.getSelected(this.selectedSlot).buildSprite((byte) 70), -1L);
			if (this.party.hasRoomInRow(this.selectedSlot)) {
				this.party.selected = this.party.addCardToRow(this.heldItem, this.selectedSlot);
				this.party.highlightColor = 16776960;
				this.party.removeCard(18, this.selectedSlot);
				this.party.cursor = this.party.selected;
				if ((!unlockFlags[9]) && (unlockFlags[11])) {
					this.showYes = true;
					this.showPrompt = false;
					this.drawFlags |= 2;
					this.defaultSlot = -1;
				}
			} else {
				setMessage(font.getTextRow(220), 3L);
			}
			pushHistory(10);
			// Set directly instead of through changeState(1), so the state-1 message and prompt
			// setup is skipped and the texts set above stay.
			this.screenState = 1;
			return;
		case 10:
			setMessage(this.heldItem.buildSprite((byte) 70), -1L);
			if (this.heldItem.isCatchable()) {
				setMessage(font.getTextRow(323), 3L);
			} else if (this.heldItem.isInPlay()) {
				setMessage(font.getTextRow(258), 3L);
			} else if ((this.heldItem.isAdult())
					&& (this.party.cards[this.selectedSlot][this.party.selected].isAdult())) {
				if ((this.heldItem.isActive())
						&& (this.party.cards[this.selectedSlot][this.party.selected].isActive())) {
					Fish2 card;
					if ((card = this.party.cards[this.selectedSlot][this.party.selected]).isAdult()) {
						CardGrid.setCardPosition(this.heldItem, card.getStat(0x02), card.getStat(0x01));
						pushHistory(20);
					}
				} else {
					setMessage(font.getTextRow(322), 3L);
				}
			} else {
				setMessage(font.getTextRow(257), 3L);
			}
			this.screenState = 1;
			this.party.selected = 18;
			this.party.cursor = 18;
			return;
		case 11:
			this.party.placeCard(this.heldItem, this.selectedSlot);
			setMessage(this.heldItem.buildSprite((byte) 70), -1L);
			this.party.selected = 18;
			if (unlockFlags[8]) {
				pushHistory(8);
				cooldownEnd = (GameSave.elapsedSeconds() + 3L);
				this.showPrompt = false;
				this.showYes = false;
				this.drawFlags |= 2;
			} else if ((unlockFlags[19]) && (this.heldItem.isAdult())) {
				pushHistory(19);
				this.showPrompt = false;
				this.drawFlags |= 2;
			}
			this.screenState = 1;
			return;
		case 12:
			world.finish();
			flushAction();
			MainCanvas.pendingCommand = 6;
			this.savedCursor = this.cursor;
			this.screenState = 0;
			break;
		case 13:
			if (!this.party.getSelected(this.selectedSlot).isActive()) {
				GameSave.stats[1] += 1;
				if (this.party.selected == 18)
					this.party.clearCard(this.heldItem);
				else
					this.party.removeCard(this.party.selected, this.selectedSlot);
				this.party.moveSelection(5);
				if (this.party.rowCounts[this.selectedSlot] == 0 && this.heldItem.deadline < 0L) {
					changeState(0);
					return;
				}
				changeState(1);
				return;
			}
			changeState(4);
			return;
		case 25:
			reset();
			this.screenState = 0;
			return;
		case 26:
			// Resumes the state saved by exit() without re-running its setup. Only 27 is
			// re-entered, and it falls back to state 0 unless save byte 1 is 22.
			this.screenState = this.previousState;
			if (this.screenState == 27) {
				if (GameSave.getSaveByte(1) == 22) {
					setMessage(font.getTextRow(22), -1L);
					this.screenState = 27;
					this.drawFlags = -1;
					this.showPrompt = false;
					return;
				}
				changeState(0);
				return;
			}
			break;
		case 27:
			// Runs the normal state-0 setup first, then overrides the message and prompt when save
			// byte 1 is 22.
			changeState(0);
			if (GameSave.getSaveByte(1) == 22) {
				setMessage(font.getTextRow(22), -1L);
				this.screenState = 27;
				this.cursor = 0;
				this.showPrompt = false;
				return;
			}
			break;
		default:
			break;
		}
	}

	private void drawHud(Graphics g) {
		drawSideHud(g);
		int vertical = 208 - GameSave.stepD[5];
		if ((this.drawFlags < 0) || ((this.drawFlags & 0x2) >> 1 == 1)) {
			g.setColor(12221695);
			MainCanvas.drawTiled(g, MainCanvas.assetsSheet, GameSave.stepA[5], GameSave.stepB[5], 0, 208 - GameSave.levelD[2], 208, GameSave.stepD[5], GameSave.stepC[5], GameSave.stepD[5], GameSave.stepC[5]);
		}

		if ((this.showYes) && ((this.drawFlags < 0) || ((this.drawFlags & 0x2) >> 1 == 1)))
			MainCanvas.drawLabeledBoxAt(g, MainCanvas.assetsSheet, 208, vertical, 54, 2, 3, font.getTextRow(this.yesLabel), 4, 1);

		if ((this.showPrompt) && ((this.drawFlags < 0) || ((this.drawFlags & 0x2) >> 1 == 1)))
			MainCanvas.drawLabeledBoxAt(g, MainCanvas.assetsSheet, 0, vertical, 54, 0, 2, font.getTextRow(this.noLabel), -4, 1);
	}

	private void drawTopIcons(Graphics g) {
		int i = 0;
		if (this.drawFlags < 0) {
			MainCanvas.drawLabeledBox(g, MainCanvas.assetsSheet, 0, 0, 208, 0, 0, null);
			MainCanvas.drawLabeledBox(g, MainCanvas.assetsSheet, 65, 0, 76, 0, 6, null);
		}

		for (int row = 0; row < 3; row++) {
			if (this.drawFlags < 0 || this.cursor != lastCursor
					&& (i == this.cursor || i == lastCursor || i == this.highlight)) {
				g.setColor(0);
				g.fillRect(0 + row * 21, 1, 21, 24);
				g.setColor(6938358);
				if ((!world.hasItem(24)) && (row == 1))
					g.setColor(7111047);
				g.fillRect(0 + row * 21 + 1, 2, 19, 22);
				MainCanvas.assetsSheet.drawFrame(g, GameSave.groupA[row], GameSave.groupB[row],
						0 + row * 21 + 7, 5, 6, 7);
			}
			i++;
		}
		for (int row = 0; row < 4; row++) {
			if (this.drawFlags < 0 || this.cursor != lastCursor
					&& (i == this.cursor || i == lastCursor || i == this.highlight))
				MainCanvas.drawLabeledBox(g, MainCanvas.assetsSheet, 68 + row * 18, 1, 17, 0, 5, null);
			i++;
		}
		for (int row = 0; row < 2; row++) {
			if (this.drawFlags < 0 || this.cursor != lastCursor
					&& (i == this.cursor || i == lastCursor || i == this.highlight))
				MainCanvas.drawLabeledBox(g, MainCanvas.assetsSheet, 146 + row * 31, 1, 29, 0, 9, null);
			i++;
		}
	}

	private void drawSideHud(Graphics g) {
		SpriteSheet sprite = MainCanvas.assetsSheet;
		byte state = this.selectedSlot;

		if (this.drawFlags < 0) {
			g.setColor(816864);
			g.fillRect(0, 0, 208, 28);
		}

		if (this.screenState == 1) {
			if ((this.drawFlags < 0) || ((this.drawFlags & 0x1) >> 0 == 1)) {
				drawMessage(g);
				return;
			}
		} else {
			drawTopIcons(g);

			if ((tutorialOn) || (this.screenState == 27))
				drawSlotFrames(g);

			if ((this.drawFlags < 0) || (lastCursor != this.cursor) || (world.active)) {
				drawMessage(g);
				if (this.screenState == 0) {
					if (this.highlight != -1)
						SlotManager.drawInventory(g, this.cursor - 3, this.highlight - 3, this.drawFlags < 0);
					else
						SlotManager.drawInventory(g, lastCursor - 3, this.cursor - 3, this.drawFlags < 0);
				}

				if ((this.drawFlags < 0) || (this.cursor == state) || (lastCursor == state)
						|| (this.highlight == state)) {
					g.setColor(0);
					g.fillRect(0 + this.selectedSlot * 21 + 7, 15, 6, 5);
				}

				if (this.screenState == 6) {
					MainCanvas.drawLabeledBox(g, MainCanvas.assetsSheet, 146, 1, 60, 0, 9, null);
					font.currentSet = 2;
					font.lineScale = 1;
					font.drawEntry(g, 145, 176, 0, 17);
					int moneyTxt = GameSave.coins;
					if (moneyTxt > 999999)
						moneyTxt = 999999;
					font.drawText(g, BitmapFont.encode("" + moneyTxt), 176,
							1 + font.getLineHeight() - font.getOffsetY(2) - 2, 17);
					return;
				}
			}

			if ((this.drawFlags >= 0) && (lastCursor == this.cursor) && (this.highlight == -1))
				return;

			int i;
			int row;
			switch (this.screenState) {
			case 1:
			case 2:
				if (this.heldItem.deadline < 0L)
					i = 4;
				else if ((this.screenState == 2) && (this.party.selected == 18))
					i = 5;
				else
					i = 2;
				row = 3;
				break;
			default:
				i = 0;
				row = 1;
			}

			if ((this.drawFlags < 0) || ((this.cursor != lastCursor) && ((this.cursor == 7) || (lastCursor == 7)))
					|| (this.highlight == 7)) {
				sprite.drawFrame(g, GameSave.frameC[i], GameSave.offsetA[i], 152, 2,
						GameSave.spacingA[i], GameSave.spacingB[i]);
			}

			if ((this.drawFlags < 0) || ((this.cursor != lastCursor) && ((this.cursor == 8) || (lastCursor == 8)))
					|| (this.highlight == 8)) {
				sprite.drawFrame(g, GameSave.frameC[row], GameSave.offsetA[row], 183, 2,
						GameSave.spacingA[row], GameSave.spacingB[row]);
			}

			if ((this.screenState == 2) || (this.screenState == 0) || (this.screenState == 27)) {
				if (!this.inMenu) {
					g.setColor(16776960);
					drawSelection(g, this.cursor);
				}
			} else if ((this.inMenu) && (this.hoverSelect)) {
				g.setColor(16777215);
				drawSelection(g, this.highlight);
			}
		}
	}

	private static void drawSelection(Graphics g, int idx) {
		// Index ranges follow the cursor values: 0..2 tabs, 3..6 items, 7..8 right icons, 9 the
		// wide message box.
		if (idx <= 2) {
			g.drawRect(0 + idx * 21, 1, 20, 23);
			return;
		}
		if (idx <= 6) {
			g.drawRect(68 + (idx - 2 - 1) * 18, 1, 16, 23);
			return;
		}
		if (idx <= 8) {
			g.drawRect(146 + (idx - 6 - 1) * 31, 1, 28, 19);
			return;
		}
		if (idx == 9)
			g.drawRect(68, 1, 70, 23);
	}

	// greys out the icons that the tutorial does not allow yet
	private void drawSlotFrames(Graphics g) {
		int i = 0;
		for (int row = 0; row < 3; row++) {
			if ((this.drawFlags < 0 || this.cursor != lastCursor && (i == this.cursor || i == lastCursor))
					&& i != this.defaultSlot && i != this.highlight && this.screenState != 27)
				drawBadge(g, 0 + row * 21 + 1, 2, 19, 22);
			i++;
		}

		if ((this.screenState != 2) && (this.screenState != 27)) {
			for (int row = 0; row < 4; row++) {
				if ((this.drawFlags < 0 || this.cursor != lastCursor && (i == this.cursor || i == lastCursor))
						&& i != this.defaultSlot && i != this.highlight)
					drawBadge(g, 68 + row * 18 + 1, 2, 15, 22);
				i++;
			}
		} else
			i += 4;

		for (int row = 0; row < 2; row++) {
			if ((this.drawFlags < 0 || this.cursor != lastCursor && (i == this.cursor || i == lastCursor))
					&& i != this.defaultSlot && i != this.highlight)
				drawBadge(g, 146 + row * 31 + 1, 2, 27, 18);
			i++;
		}
	}

	public static void drawBadge(Graphics g, int x, int y, int w, int h) {
		g.setColor(10066329);
		g.fillRect(x, y, w, h);
	}

	private void drawMessage(Graphics g) {
		if ((this.screenState == 6) || (this.screenState == 27)
				|| ((this.party.selected >= 0) && (this.party.selected <= 18))) {
			switch (this.screenState) {
			case 1:
				MainCanvas.drawLabeledBox(g, MainCanvas.assetsSheet, 0, 0, 208, 0, 6, null);
				MainCanvas.drawLabeledBox(g, MainCanvas.assetsSheet, 0 + GameSave.levelC[6] - 3, 1,
						208 - (GameSave.levelC[6] << 1) + 6, 0, 1, null);
				break;
			default:
				MainCanvas.drawLabeledBox(g, MainCanvas.assetsSheet, 68, 1, 71, 0, 5, null);
				break;
			}
			// While the tutorial runs, the message box is greyed unless the tutorial points at it
			// (slot 9).
			if ((tutorialOn) && (this.screenState != 1) && (this.screenState != 27) && (this.screenState != 6)
					&& (9 != this.defaultSlot))
				drawBadge(g, 69, 2, 69, 22);
			font.lineScale = 0;
			if (this.message != null)
				font.drawLines(g, font.wrap(this.message, 69, 0), 104, 13, 3, -2);
		}
	}

	private void advanceQueue() {
		// Read the stage before popping the queue. popHistory runs loadLevel, which sets stage to
		// the next hint's id, so the switch below has to act on the hint that was just closed.
		int state = stage;
		this.hoverSelect = false;
		this.highlight = -1;
		// Once the cooldown has passed and no further hint is waiting, the menu closes and each
		// state gets its normal soft-key prompts back.
		if (cooldownEnd <= GameSave.elapsedSeconds() && !popHistory()) {
			this.inMenu = false;
			this.drawFlags = -1;
			switch (this.screenState) {
			case 0:
				if (this.party.rowCounts[this.selectedSlot] <= 0 && this.heldItem.deadline < 0L) {
					setPrompt(false, 293, true, 40);
					break;
				}
				setPrompt(true, 293, true, 40);
				break;
			case 1:
			case 2:
				setPrompt(true, 50, true, 46);
				break;
			case 5:
				setPrompt(true, 47, true, 307);
				break;
			case 6:
				setPrompt(true, 49, false, 46);
				break;
			case 27:
				setPrompt(false, 47, true, 40);
				break;
			default:
				break;
			}
		}
		switch (state) {
		case 3:
		case 10:
		case 14:
		case 17:
		case 22:
		case 24:
			break;
		case 4:
			cooldownEnd = GameSave.elapsedSeconds() + 3L;
			pushHistory(5);
			this.saver.growAll(this.party.cards[this.selectedSlot], 9);
			this.showPrompt = false;
			return;
		case 6:
			this.showYes = false;
			this.drawFlags = -1;
		// Case 6 falls through here and also ages the cells by 3.
		case 5:
			this.saver.growAll(this.party.cards[this.selectedSlot], 3);
			this.showPrompt = true;
			return;
		// Falls through to also hide the yes prompt.
		case 19:
			this.showPrompt = false;
		case 7:
		case 12:
			this.showYes = false;
			return;
		case 8:
			this.saver.growAll(this.party.cards[this.selectedSlot], 3);
			this.heldItem.setStat(0, this.heldItem.getStat(0) + 3);
			if (this.heldItem.isAdult())
				this.heldItem.setStat(0, 0x13);
			cooldownEnd = (GameSave.elapsedSeconds() + 3L);
			this.defaultSlot = -1;
			pushHistory(9);
			this.showPrompt = false;
			this.showYes = false;
			this.drawFlags = -1;// full render, even if small transitions happen
			return;
		case 9:
			this.defaultSlot = 7;
			this.showYes = false;
			this.showPrompt = false;
			if (this.party.selected == 18)
				this.showPrompt = true;
			this.drawFlags |= 2;
			return;
		case 11:
			this.showPrompt = true;
			return;
		case 18:
			this.defaultSlot = -1;
			this.showPrompt = true;
			return;
		case 23:
			cooldownEnd = (GameSave.elapsedSeconds() + 3L);
			this.defaultSlot = -1;
			pushHistory(24);
			this.showPrompt = false;
			return;
		case 25:
			cooldownEnd = (GameSave.elapsedSeconds() + 3L);
			break;
		// Ending the tutorial lays the walls and schedules the first periodic update one minute
		// (scaled by speed) ahead.
		case 27:
			// tutorial finished
			tutorialOn = false;
			this.saver.placeDecorations(this.party, 0);
			if (GameSave.getSaveByte(1) == 22)
				changeState(27);

			display.lastGcTime = System.currentTimeMillis() - 300000L;
			this.nextSaveTime = (GameSave.elapsedSeconds() + 60 * GameSave.speedFactor());
		default:
			return;
		// Picture hints 36..42 hand over to the other screen with the picture index 0..6.
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
			super.setSuspended(true);
			StateScreen.selectedIndex = state - 36;
			MainCanvas.pendingCommand = 9;
			return;
		}
		this.showPrompt = false;
	}

	public final void resetMenu() {
		// The first card gets focus, or the main card (slot 18) when the pile is empty.
		if (this.party.rowCounts[this.selectedSlot] > 0) {
			this.party.selected = 0;
			this.party.cursor = 0;
		} else {
			this.party.selected = 18;
			this.party.cursor = 18;
		}

		setMessage(this.party.getSelected(this.selectedSlot).buildSprite((byte) 70), -1L);
		setPrompt(true, 50, false, 46);
		if (!tutorialOn)
			setPrompt(true, 50, true, 46);
		else if (unlockFlags[6]) {
			cooldownEnd = (GameSave.elapsedSeconds() + 3L);
			pushHistory(6);
			setPrompt(false, 50, false, 46);
		}
		this.screenState = 1;
		this.party.highlightColor = 16776960;
		this.savedCursor = this.cursor;
		// -1 hides the icon selection while cards are in focus.
		this.cursor = -1;

		if (!tutorialOn)
			this.idleDeadline = (GameSave.elapsedSeconds() + 15L);

		this.drawFlags = -1;// full render, even if small transitions happen
	}

	protected final void enter(int mode) {
		// The state is set before the images load. The layout is computed last, after the flags
		// are in place.
		changeState(mode);
		MainCanvas.loadAssets(0);
		MainCanvas.loadAssets(1);
		if ((!unlockFlags[16]) && (unlockFlags[17]) && (world.hasItem(1))) {
			cooldownEnd = (GameSave.elapsedSeconds() + 3L);
			this.showPrompt = false;
			this.defaultSlot = -1;
			pushHistory(17);
		}
		this.drawFlags = -1;// full render, even if small transitions happen
		party.computeLayout();
	}

	protected final void exit() {
		// Keeps the current state so changeState(26) can return to it.
		this.previousState = this.screenState;
		this.screenState = 26;
	}

	protected final void update() {
		flushAction();
		// Cards and the moving item freeze while a hint is open.
		if (!this.inMenu) {
			this.party.update();
			if (world.hasItem(12) && this.selectedSlot == 0
					&& (this.screenState == 0 || this.screenState == 27)) {
				world.mover.move(30000, 16760, 200, 20000, 28, 139, true);
				world.mover.advance(65536);
			}
		}
		world.tick();

		this.frameTime = GameSave.elapsedSeconds();
		// The simulation updates every 300 seconds. While cards are being played it is only
		// retried every 10 seconds.
		if (this.nextSaveTime <= this.frameTime) {
			this.nextSaveTime = (300L + this.frameTime);
			if (!this.party.animating) {
				if (this.heldItem.isActive())
					this.saver.advanceTurn(this.heldItem);

				this.saver.updateAll(this.party);
				world.advanceProgress();
			} else {
				// retry sooner while the cards are being played
				this.nextSaveTime = (10L + this.frameTime);
			}
		}

		// Outside the tutorial, 15 idle seconds return to the overview, except in a hint or the
		// amount editor.
		if ((!tutorialOn) && (this.idleDeadline != 0L) && (this.idleDeadline < this.frameTime) && (!this.inMenu)
				&& (this.screenState != 5))
			changeState(0);

		if (this.screenState == 6) {
			// This block works in milliseconds. frameTime is set back to seconds below.
			this.frameTime = System.currentTimeMillis();
			if (!this.inMenu) {
				if (this.timerActive) {
					if (this.timeoutAt < this.frameTime) {
						this.levelBars += 1;
						// The bar timer stops once levelBars reaches totalSteps/6, or after the
						// first bar when that quotient is 0. After that a 5-second wait runs
						// before findTarget is tried.
						if ((this.levelBars != this.totalSteps / 6) && (this.totalSteps / 6 != 0))
							this.timeoutAt = (this.frameTime + 350L);
						else {
							this.timerActive = false;
							this.timeoutAt = (5000L + this.frameTime);
						}
					}
				} else if (this.timeoutAt <= this.frameTime
						&& this.saver.tryPlant(this.totalSteps, this.party, 2)) {
					this.timeoutAt = (5000L + this.frameTime);
					setMessage(this.shopItem.buildSprite((byte) 70), -1L);
				} else if (this.timeoutAt <= this.frameTime) {
					// No sale: a customer may comment on a fish of the sales tank instead.
					int row = this.saver.chooseEvent(this.totalSteps, this.party, 2);
					if (row >= 0) {
						this.timeoutAt = (5000L + this.frameTime);
						setMessage(font.getTextRow(row), 3L);
						this.customer = this.clock.nextInt(6);
					}
				}
			}
		}

		this.frameTime = GameSave.elapsedSeconds();
		if (this.inMenu) {
			if (this.highlight != -1) {
				// The highlighted icon blinks every 5 updates. lastCursor -2 forces it to repaint.
				if (this.blinkTimer % 5 == 0) {
					this.hoverSelect = (!this.hoverSelect);
					lastCursor = -2;
				}
				this.blinkTimer += 1;
			}
		} else if (cooldownEnd <= this.frameTime)
			popHistory();
		if ((this.messageDeadline > 0L) && (this.frameTime >= this.messageDeadline)) {
			this.messageDeadline = -1L;
			// If there was no earlier message, the backup is null, setMessage ignores it, and the
			// timed text stays on screen.
			setMessage(this.messageBackup, -1L);
		}
	}

	public static void drawScene(Graphics g, byte field, boolean grass) {
		g.setColor(816864);
		g.fillRect(0, 28, 208, 180 - GameSave.stepD[5]);

		if (grass)
			g.drawImage(MainCanvas.tankImages[field], 0, 28, 20);
	}

	public final synchronized void requestAction(int todo) {
		// There is a single slot. An action still pending is run first so it is not lost when a
		// new one arrives.
		if (this.pending)
			flushAction();
		this.pending = true;
		this.queuedAction = todo;
	}

	public final synchronized void flushAction() {
		if (this.pending) {
			switch (this.queuedAction) {
			case 0:
				this.saver.resolveStatus(this.party, 1, this.selectedSlot);
				break;
			case 1:
				this.saver.resolveStatus(this.party, 2, this.selectedSlot);
				stage += 1;
				break;
			case 2:
			case 3:
			case 4:
				this.saver.applyCareActions(this.party, this.queuedAction, this.selectedSlot);
				break;
			// Falls through so the tutorial step also scatters tiles, with queuedAction still 50.
			case 50:
				cooldownEnd = (GameSave.elapsedSeconds() + 3L);
				pushHistory(3);
				stage += 1;
				this.nextSaveTime = (GameSave.elapsedSeconds() + 60 * GameSave.speedFactor());
			case 5:
			case 6:
			case 7:
				this.saver.triggerEvent(this.party, this.queuedAction, this.selectedSlot);

				setPrompt(false, 293, true, 40);
				if (!tutorialOn && GameSave.getSaveByte(1) != 22)
					setPrompt(true, 293, true, 40);
				break;
			case 11:
				this.party.clearPlacedFlags();
				if ((unlockFlags[4]) && (this.party.rowCounts[this.selectedSlot] > 0)) {
					pushHistory(4);
					cooldownEnd = (GameSave.elapsedSeconds() + 3L);
				}
				break;
			// Falls through to the same shaking and feeding as 27 and 28.
			case 26:
				stage = 4;
			case 27:
			case 28:
				this.party.scatterCards(76 - GameSave.sizesA[4], 0, 35);
				CropSimulator.waterCells(this.party, this.selectedSlot);
				break;
			default:
				break;
			}

			this.pending = false;
		}
	}

	protected final void onKeyRepeated(int keyCode) {
		// Auto-repeat is honoured only by the amount editor.
		if (this.screenState != 5)
			return;
		int action = MainCanvas.gameAction;

		if ((action == 1) || (action == 6) || (action == 2) || (action == 5))
			onKeyPressed(keyCode);
	}

	public final void setSuspended(boolean flag) {
		super.setSuspended(flag);
		world.finish();
		MainCanvas.pendingCommand = 3;
	}

	public static int hasFlag(int idx) {
		if (world.hasItem(idx))
			return 1;
		return 0;
	}

	protected final int getEnterState() {
		return this.screenState;
	}

	private void loadLevel(int mode, int bundleId) {
		if ((bundleId < GameSave.packedOffsets.length) && (bundleId >= 0))
			initLevel(mode, (GameSave.packedOffsets[bundleId] & 0xFFFF) + 0x9C,
					(GameSave.packedOffsets[bundleId] >> 16 & 0xFFFF) + 0x9C, bundleId);
	}

	private void initLevel(int menu, int kind, int bundleId, int log) {
		int keyId = 0;

		if (menu == 3) {
			// Only ids 0..35 are one-shot. Showing one of those hints marks it as seen.
			if (log < 36)
				unlockFlags[log] = false;
			setPrompt(true, 47, false, 40);
			this.drawFlags = -1;// full render, even if small transitions happen
		}
		if (menu == -1) {
			setPrompt(true, 47, false, 40);
			lastCursor = -2;
		}
		this.pageIndex = 0;
		stage = log;
		this.menuKind = menu;
		this.menuTop = font.getHeightOf(0);
		this.menuLines = font.wrapEntry(kind, 168, 0);

		// Title height plus one spare line and a half-line gap. For example, lineHeight 10 and two
		// title lines give 3*10+5 = 35.
		this.menuTop = ((this.menuLines.length + 1) * font.getHeightOf(0) + (font.getHeightOf(0) >> 1));

		this.subtitle = font.getTextRow(bundleId);

		this.hoverSelect = true;
		switch (stage) {
		case 2:
			this.defaultSlot = 6;
			this.highlight = 6;
			this.blinkTimer = 0;
			break;
		case 3:
			this.defaultSlot = 3;
			this.highlight = 3;
			this.blinkTimer = 0;
			break;
		case 7:
			this.defaultSlot = 7;
			this.highlight = 7;
			this.blinkTimer = 0;
			break;
		case 8:
			this.highlight = 18;
			this.blinkTimer = 0;
			break;
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
			// Room for the 30-pixel picture row that drawPageRow adds for these hints.
			this.menuTop += 30;
			this.subtitle = BitmapFont.concatWithSeparator(BitmapFont.encode("."), this.subtitle, (byte) 5);
			this.subtitle = BitmapFont.concat(font.getTextRow(285 + stage - 36), this.subtitle);
			this.subtitle = BitmapFont.concatWithSeparator(font.getTextRow(284), this.subtitle, (byte) 5);
		// Picture hints fall through here, so they never blink a selection.
		case 9:
		case 19:
		case 20:
		case 31:
		case 46:
		case 55:
			this.hoverSelect = false;
			break;
		case 12:
			this.highlight = 9;
			this.defaultSlot = 9;
			this.blinkTimer = 0;
			break;
		case 14:
			this.highlight = 7;
			this.defaultSlot = 7;
			this.blinkTimer = 0;
			this.cursor = 3;
			break;
		case 17:
			this.highlight = 4;
			this.defaultSlot = 4;
			this.blinkTimer = 0;
			break;
		// Falls through: 22 keeps defaultSlot 2, while 21 clears it below.
		case 22:
			this.defaultSlot = 2;
		case 21:
			this.highlight = 2;
			this.blinkTimer = 0;
			if (stage == 21)
				this.defaultSlot = -1;
			break;
		case 24:
			this.defaultSlot = 8;
			this.highlight = 8;
			this.blinkTimer = 0;
			break;
		// 43, 44 and 45 fall through to append a different extra text to the body.
		case 43:
			keyId = 143;
		case 44:
			if (stage == 44)
				keyId = 127;
		case 45:
			if (stage == 45)
				keyId = 109;
			this.subtitle = BitmapFont.concatWithSeparator(this.subtitle, font.getTextRow(keyId), (byte) 5);
			break;
		default:
			this.hoverSelect = false;
			break;
		}
		// split the description into pages that fit below the title
		this.pageLines = font.paginate(168, 148 - this.menuTop, this.subtitle, 2, 0);
		this.menuTop += this.pageLines[0].length * font.getHeightOf(2);
		// Extra space for the page arrows drawn when there is more than one page.
		if (this.pageLines.length > 1)
			this.menuTop += 7;
		this.menuBaseY = 28 + (font.getHeightOf(2) >> 1);
		if (!this.inMenu)
			this.inMenu = true;
	}

	private static final int ID_LIMIT = 36;
	private static final int CAP = 10;

	// ring buffer of hints waiting to be shown
	public static synchronized void pushHistory(int id) {
		// Ids below 36 are one-shot: the flag is cleared here, so each of those hints is queued at
		// most once until the flags are set again. Higher ids, such as 36..55, skip the flags and
		// can be queued repeatedly.
		if (id < ID_LIMIT) {
			if (!unlockFlags[id])
				return;
			unlockFlags[id] = false;
		}
		// Writes always succeed. A push beyond CAP overwrites the oldest entry that has not been
		// read yet.
		historyBuf[historyHead] = id;
		historyHead = (historyHead + 1) % CAP;
		historyCount++;
	}

	private synchronized boolean popHistory() {
		// After more than CAP pushes the oldest entries have been overwritten. Capping the count
		// makes the read start at the oldest entry that survived. For example, 12 pushes leave
		// head 2, the count is capped to 10, and the read index is 2.
		if (historyCount > CAP)
			historyCount = CAP;
		if (historyCount > 0) {
			// Reads the oldest entry, so hints come out in the order they were pushed. For
			// example, with head 3 and count 3 the index is (10+3-3)%10 = 0.
			int idx = (CAP + historyHead - historyCount) % CAP;
			loadLevel(3, historyBuf[idx]);
			historyCount--;
			return true;
		}
		return false;
	}

	private void setPrompt(boolean noVisible, int noLabel, boolean yesVisible,
			int yesLabel) {
		// The "no" prompt is drawn on the left with noLabel and the "yes" prompt on the right with
		// yesLabel. The soft-key bar is marked for redraw.
		this.showPrompt = noVisible;
		this.noLabel = noLabel;
		this.showYes = yesVisible;
		this.yesLabel = yesLabel;
		this.drawFlags |= 2;
	}

	public final void save(DataOutputStream out) {
		try {
			// Must stay in the same order as load. Any write error is swallowed, so the
			// stream can be left partly written.
			for (int i = 0; i < 46 + 1; i++)
				out.writeBoolean(unlockFlags[i]);

			out.writeBoolean(tutorialOn);
			out.writeInt(stage);
			party.save(out);
			world.save(out);
			heldItem.save(out);
			CropSimulator.writeValues(out);
		} catch (Exception e) {
		}
	}

	public final void load(DataInputStream in) {
		try {
			// The read order must match save exactly: 47 flags, tutorialOn, stage, party,
			// progress, main card, then the grid. Any exception falls through to reset(), which
			// replaces whatever was read before the failure.
			for (int i = 0; i < 46 + 1; i++)
				unlockFlags[i] = in.readBoolean();

			tutorialOn = in.readBoolean();
			stage = in.readInt();
			party.load(in);
			world.load(in);
			heldItem.load(in);
			CropSimulator.readValues(in);

			if (heldItem.deadline != -1L) {
				// Positions are 16.16 fixed point. This centres a restored main card on x=89,
				// y=191.
				heldItem.posX = (89 - (heldItem.getBodyHeight() >> 1) << 16);
				heldItem.posY = (191 - (heldItem.getBodyWidth() >> 1) << 16);
				if (heldItem.velocityX < 0)
					heldItem.velocityX *= -1;
				heldItem.velocityY = 4190;
			}
			if (tutorialOn) {// resume the tutorial from the last safe step
				this.defaultSlot = -1;
				// Steps that cannot be resumed halfway fall back to the step that starts them. A
				// main card left out is put back into the pile, so that step can hand it out
				// again.
				switch (stage) {
				// Falls through so that step 24 also switches to pile 2.
				case 25:
					stage = 24;
				case 23:
				case 24:
				case 26:
				case 27:
					selectedSlot = 2;
					party.row = 2;
					break;
				case 12:
				case 13:
					stage = 11;
					break;
				case 15:
				case 16:
					stage = 14;
					break;
				case 19:
					stage = 18;
					if (this.heldItem.deadline > -1L) {
						this.party.addCardToRow(this.heldItem, this.selectedSlot);
						this.party.clearCard(this.heldItem);
					}
					break;
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
					stage = 5;
					if (heldItem.deadline > -1L) {
						party.addCardToRow(heldItem, selectedSlot);
						party.clearCard(heldItem);
					}
					break;
				case 20:
					stage += 1;
					break;
				default:
					break;
				}

				// Re-arms every hint from the resumed step onward, so the pushes below are not
				// dropped as already shown.
				for (int i = stage; i < 46 + 1; i++) {
					unlockFlags[i] = true;
				}
				pushHistory(stage);
				if (stage == 0) {
					pushHistory(1);
					pushHistory(2);
				}
				if (stage == 1)
					pushHistory(2);
				if (stage == 26)
					pushHistory(27);
			} else {
				pushHistory(28);
			}
			if ((!tutorialOn) && (GameSave.getSaveByte(1) == 22))
				screenState = 27;

		} catch (Exception e) {
			reset();
		}
	}
}
