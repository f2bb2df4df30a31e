import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class GameScreen2 extends GameState {
	public GameAssets timer;
	public PlayerStats mainUnit;
	public PlayerStats spareUnit;
	static GameAssets font = ObrFT.instance.state;
	public static Inventory progress = null;
	protected GameCanvas display = null;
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
	public static long cooldownUntil = 0L;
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
	public int totalSteps;
	public int extraCount;
	public int levelBars;
	public CardTable party;
	private GardenSimulator saver;
	long frameTime = 0L;
	private static int[] historyBuf;
	private static int historyHead;
	private static int historyCount;

	static {
		int[] lowBounds = { 56, 64, 61 };
		int[] highBounds = { 126, 121, 126 };
		historyBuf = new int[10];
	}

	public GameScreen2(GameCanvas display, int state) {
		this.active = false;
		this.display = display;
		this.screenState = state;
		font = ObrFT.instance.state;
		this.timer = new GameAssets(GameAssets.getElapsedSeconds());
		this.party = new CardTable(this, 3 * 6);
		this.mainUnit = new PlayerStats(this.timer);
		this.spareUnit = new PlayerStats(this.timer);
		this.party.initCard(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1L, this.mainUnit);
		this.party.initCard(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1L, this.spareUnit);
		// Every hint starts available. Index 35 is the last one covered by the flags.
		unlockFlags = new boolean[35 + 1];
		for (int i = 0; i < 35 + 1; i++)
			unlockFlags[i] = true;
		this.saver = new GardenSimulator(this.timer);
		progress = new Inventory();
		GameAssets.setSaveByte(14, 1);
		this.defaultSlot = 6;
		boolean show = false;
		if (this.party.pileCounts[this.selectedSlot] > 0 || this.mainUnit.lastTime >= 0L)
			show = true;
		setPrompt(show, 261, true, 29);
	}

	private void reset() {
		for (int i = 0; i < 35 + 1; i++)
			if (tutorialOn || i > 28)
				unlockFlags[i] = true;
			else
				unlockFlags[i] = false;

		GameAssets.gold = 300;
		this.party.reset();
		this.defaultSlot = 6;
		progress.reset();
		GardenSimulator.initTables();
		this.party.clearCard(this.mainUnit);
		this.party.clearCard(this.spareUnit);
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
			cooldownUntil = GameAssets.getElapsedSeconds() + 3L;
			this.defaultSlot = -1;
			pushHistory(0);
			pushHistory(1);
			pushHistory(2);
		}
		this.showPrompt = false;
		GameAssets.setSaveByte(14, 1);
	}

	private void setMessage(byte[] text, long displaySecs) {
		if (text == null)
			return;
		// a timed message restores the previous one when it expires
		if (displaySecs > 0L) {
			// The backup is taken only when no timed message is running. Stacked timed messages
			// therefore all restore the original persistent text, not each other.
			if (this.messageDeadline <= 0L && this.message != null) {
				this.messageBackup = new byte[this.message.length];
				System.arraycopy(this.message, 0, this.messageBackup, 0, this.messageBackup.length);
			}
			// A deadline of -1 marks a message that never expires.
			this.messageDeadline = (displaySecs + GameAssets.getElapsedSeconds());
		} else
			this.messageDeadline = -1L;
		this.message = text;
		// -1 requests a full redraw. Bit 0 redraws the message area and bit 1 the soft-key bar.
		// render clears the flags after each frame.
		this.drawFlags = -1;
	}

	protected final void render(Graphics g) {
		drawBackdrop(g, this.selectedSlot, this.screenState != 5);
		drawHud(g);
		if (this.screenState == 5)
			drawAmountBar(g);
		else {
			progress.drawIcon(g, selectedSlot == 0 && !inMenu);
			party.paint(g, !inMenu || party.playing);
			if (this.screenState == 6)
				drawStatBars(g);
		}
		if (this.inMenu) {
			// The menu is shifted up 20 pixels over the amount screen. The shift is undone so
			// later drawing keeps its coordinates.
			if (this.screenState == 5)
				g.translate(0, -20);
			drawPages(g);
			if (this.screenState == 5)
				g.translate(0, 20);
		}
		this.drawFlags = 0;
		// Remembered so the next frame repaints only icons whose selection changed.
		lastCursor = this.cursor;
	}

	private void drawPages(Graphics g) {
		drawPanel(g, menuTop, 3);
		int top = this.menuBaseY;
		int end = drawPageRow(g, font.drawLines(g, this.menuLines, 64, top, 17, 0), stage);
		if (this.pageIndex > 0)
			GameCanvas.assetsSheet.drawClipped(g, 33, 27, 62, end - 4, 5, 4);

		int bottom = font.drawLines(g, this.pageLines[this.pageIndex], 64, end, 17, 0);
		if (this.pageIndex < this.pageLines.length - 1)
			GameCanvas.assetsSheet.drawClipped(g, 33, 31, 62, bottom, 5, 4);
	}

	private void drawStatBars(Graphics g) {
		int y = 95;
		int colId = 0;
		g.setColor(8606658);
		g.fillRect(3, 35, 11, 66);
		g.setColor(0);
		g.drawRect(3, 35, 10, 66);
		for (int barId = 0; barId < 11; barId++) {
			int shade;
			// The first two lit bars use shade 0, later lit bars (barId+1)/3, and unlit bars shade
			// 4. For example, lit bar 5 gets shade 2. highlightColors needs at least five entries.
			if (barId < 2 && barId < levelBars)
				shade = 0;
			else if (barId < levelBars)
				shade = (barId + 1) / 3;
			else
				shade = 4;
			g.setColor(11234810);
			g.fillRect(3, y, 11, 6);
			g.setColor(0);
			g.fillRect(3, y + 1, 11, 4);
			g.setColor(GameAssets.highlightColors[shade]);
			g.fillRect(4, y + 2, 9, 2);

			// Bars stack upward from y=95 in 6-pixel steps.
			y -= 6;
		}
		if (this.spareUnit.lastTime >= 0L) {
			int cardX = 38 + (29 - CardTable.cardWidth(this.spareUnit) >> 1);
			int cardY = 100 + (28 - CardTable.cardHeight(this.spareUnit) >> 1);
			this.party.drawCard(g, cardX, cardY, this.spareUnit);

			font.drawLabel(g, 233, 90 - font.getGlyphWidth(5), 102, 24);

			font.drawText(g,
					GameAssets.encodeText(
							"$" + GardenSimulator.scores[this.spareUnit.getStat(0x01)][this.spareUnit.getStat(0x02)]),
					90 - font.getGlyphWidth(5), 102 + font.lineHeight, 24);
		}
	}

	private void drawAmountBar(Graphics g) {
		g.setColor(816864);
		g.fillRect(0, 0, 128, 20);
		PlayerStats loongStar = this.party.cardAt(this.selectedSlot);
		int h = font.lineHeight;
		int vertical = 128 - GameAssets.keyCodes[5] - h;
		g.setColor(13279998);
		g.fillRect(0, vertical - 2, 128, h + 2);
		g.setColor(2955847);
		g.fillRect(0, vertical - 1, 128, h + 1);

		int width = font.measureWidth(GameAssets.encodeText("00000"));
		font.drawLabel(g, 26, 5, vertical, 20);
		font.drawText(g, GameAssets.encodeText("" + this.amount), 118 - (width >> 1), vertical, 17);
		GameCanvas.assetsSheet.drawClipped(g, 33, 27, 118, vertical + (h - 4 >> 1), 5, 4);
		GameCanvas.assetsSheet.drawClipped(g, 33, 31, 123 - width - 10, vertical + (h - 4 >> 1), 5, 4);

		int cardH = h << 1;
		int panelH = cardH + 28 - 1;
		int dStartY = (128 - GameAssets.keyCodes[5] - h - 4 >> 1) - panelH;
		int lowerY = dStartY + 4 + panelH;
		int cardGapY = panelH + 4 + (cardH >> 1);
		// frame joining the two upper cards
		g.setColor(2852862);
		g.fillRect(29, dStartY, 3, cardGapY);
		g.fillRect(95, dStartY, 3, cardGapY);
		g.fillRect(29, dStartY + cardGapY - 2, 69, 3);
		g.setColor(9884410);
		g.fillRect(30, dStartY, 1, cardGapY);
		g.fillRect(96, dStartY, 1, cardGapY);
		g.fillRect(30, dStartY + cardGapY - 1, 67, 1);

		drawUnitCard(g, 31, dStartY, 56, cardH, loongStar.getPart(24), loongStar.getPart(16));
		drawUnitCard(g, 97, dStartY, 56, cardH, loongStar.getPart(8), loongStar.getPart(0));
		drawUnitCard(g, 64, lowerY, 56, cardH, loongStar.getStat(0x02), loongStar.getStat(0x01));
	}

	private static void drawUnitCard(Graphics g, int cardCenterX, int cardTop, int cardW, int cardH, int plantId,
			int roomId) {
		g.setColor(5230846);
		g.fillRect(cardCenterX - (cardW >> 1), cardTop, cardW, cardH);
		g.setColor(2496061);
		g.fillRect(cardCenterX - (cardW >> 1) + 1, cardTop + 1, cardW - 2, cardH - 2);
		int tabW = 52;
		int tabH = 28;
		int tabX = cardCenterX - (tabW >> 1);
		int tabY = cardTop + cardH - 1;
		g.setColor(5230846);
		g.fillRect(tabX, tabY, tabW, tabH);
		g.setColor(1077178);
		g.fillRect(tabX + 1, cardTop + cardH, tabW - 2, tabH - 2);
		// A plant id of 0x13 draws no plant picture.
		if (plantId != 0x13) {
			GameCanvas.fishSheetCache.drawClipped(g, GameAssets.indexTable[plantId] + GameAssets.lengthTable[plantId],
					GameAssets.kernTable[plantId], (cardCenterX - (0x06) + (13) - GameAssets.lengthTable[plantId]),
					(tabY + 5 + (18 - GameAssets.spacingTable[plantId] >> 1)), GameAssets.lengthTable[plantId],
					GameAssets.spacingTable[plantId]);
		}
		GameCanvas.fishSheet.drawClipped(g,
				GameAssets.zeroBytes[roomId] + (27), GameAssets.glyphOffsets[2][roomId],
				cardCenterX - (0x0D), (tabY + 5 + GameAssets.stepTable[roomId]), (27),
				GameAssets.glyphData[2][roomId]);
		// Demo mode swaps which label goes on the first line.
		if (GameAssets.demoMode) {
			font.drawLabel(g, 40 + roomId, cardCenterX, cardTop, 17);
			font.drawLabel(g, 61 + plantId, cardCenterX, cardTop + font.lineHeight - 1, 17);
			return;
		}
		font.drawLabel(g, 61 + plantId, cardCenterX, cardTop, 17);
		font.drawLabel(g, 40 + roomId, cardCenterX, cardTop + font.lineHeight - 1, 17);
	}

	public static void drawPanel(Graphics g, int y, int h) {
		g.setColor(2723316);
		g.fillRect(0, 20, 128, y);
		g.setColor(12224254);
		g.fillRect(0, 20 - h, 2, y + h);
		g.setColor(0);
		g.drawLine(2, 20 - h, 2, 20 + y - 1);
		g.setColor(12224254);
		g.fillRect(126, 20 - h, 2, y + h);
		g.setColor(0);
		g.drawLine(125, 20 - h, 125, 20 + y - 1);
		g.setColor(12224254);
		g.fillRect(0, 20 + y - 2, 128, 2);
		g.setColor(0);
		g.drawLine(2, 20 + y - 2 - 1, 125, 20 + y - 2 - 1);
	}

	private static int drawPageRow(Graphics g, int startY, int menu) {
		int cardY = startY + (font.lineHeight >> 2);
		switch (menu) {
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
			// hints 36..42 show a pair of pictures below the title
			long keyData = GameAssets.frameKeys[menu - 36];
			// Bits 8..15 hold the left picture id and bits 16..23 the right one.
			int leftId = (int) (keyData >> 8) & 0xFF;
			int rightId = (int) (keyData >> 16) & 0xFF;
			GameCanvas.fishSheetCache.drawClipped(g,
					GameAssets.indexTable[rightId] + GameAssets.lengthTable[rightId], GameAssets.kernTable[rightId],
					(70 - GameAssets.lengthTable[rightId]),
					(cardY + (18 - GameAssets.spacingTable[rightId] >> 1)), GameAssets.lengthTable[rightId],
					GameAssets.spacingTable[rightId]);
			GameCanvas.fishSheet.drawClipped(g,
					GameAssets.zeroBytes[leftId] + (27), GameAssets.glyphOffsets[2][leftId], 50,
					cardY + GameAssets.stepTable[leftId], (27),
					GameAssets.glyphData[2][leftId]);
			// Returns the y below the 18-pixel picture row plus a quarter-line gap.
			return cardY + (0x12) + (font.lineHeight >> 2);
		default:
			return cardY + (font.lineHeight >> 2);
		}
	}

	public final void onKeyPressed(int keyCode) {
		int gameAction = GameCanvas.gameAction;
		// soft keys may arrive as positive codes
		if (keyCode == 6 || keyCode == 7)
			keyCode *= -1;

		// any key extends the idle timeout
		if (this.idleDeadline != 0L)
			this.idleDeadline = (15L + GameAssets.getElapsedSeconds());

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
				if (this.showPrompt && !this.party.playing)
					changeState(7);
			} else if (keyCode == -7)
				setActive(true);
			if (this.party.playing)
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
					progress.activate(this.cursor - 2 - 1);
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
					this.saver.ageCells(this.party.piles[this.selectedSlot], 1);
					this.showPrompt = false;
					stage++;
					return;
				}
				if (unlockFlags[14] && !unlockFlags[13]) {
					cooldownUntil = (GameAssets.getElapsedSeconds() + 3L);
					this.saver.maybeSpawn(this.party.piles[this.selectedSlot][1], 0);
					this.showYes = true;
					this.showPrompt = false;
					stage++;
					return;
				}
				if (!unlockFlags[20] && unlockFlags[21]) {
					cooldownUntil = (GameAssets.getElapsedSeconds() + 3L);
					pushHistory(21);
					this.defaultSlot = -1;
					this.showPrompt = false;
					return;
				}
				if (!unlockFlags[21] && unlockFlags[22]) {
					cooldownUntil = (GameAssets.getElapsedSeconds() + 3L);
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
				this.party.moveFocus(gameAction);
				setMessage(CardTable.cardLabel((byte) 70, this.party.cardAt(this.selectedSlot)), -1L);
				if (tutorialOn) {
					this.drawFlags |= 2;
					if (!unlockFlags[9] && unlockFlags[11] && this.party.focusSlot != 18
							|| !unlockFlags[19] && unlockFlags[20] && this.party.focusSlot == 18) {
						this.showPrompt = false;
						break;
					}
					if (!unlockFlags[9] && unlockFlags[11] && this.party.focusSlot == 18
							&& cooldownUntil <= GameAssets.getElapsedSeconds()
							|| !unlockFlags[19] && unlockFlags[20] && this.party.focusSlot != 18)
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
					if (targetPile == 1 && !progress.isUnlocked(24)) {
						setMessage(font.getText(202), 3L);
						break;
					}
					// Moving a card onto its own pile does nothing, except for the main card in
					// slot 18.
					if (targetPile == this.selectedSlot && this.party.focusSlot != 18)
						return;
					if (this.party.hasSpace(targetPile)) {
						PlayerStats card;
						if (this.party.focusSlot == 18)
							card = this.mainUnit;
						else
							card = this.party.piles[this.selectedSlot][this.party.focusSlot];
						// The card is added to the target before it is removed from the source, so
						// it is never in neither pile.
						this.party.addCard(card, targetPile);
						if ((targetPile == 2)
								&& (!card.isAlive())
								&& (card.isSelected()))
							pushHistory(30);
						this.party.removeCard(this.party.focusSlot, this.selectedSlot);
						this.party.moveFocus(5);
						setMessage(CardTable.cardLabel((byte) 70, this.party.cardAt(this.selectedSlot)),
								-1L);
						if (tutorialOn)
							stage = 22;
						// Once the last card has left the pile and there is no main card, the card
						// view is left for the overview.
						if (this.party.pileCounts[this.selectedSlot] == 0 && this.mainUnit.lastTime < 0L) {
							changeState(0);
							if ((!unlockFlags[21]) && (unlockFlags[22])) {
								cooldownUntil = (GameAssets.getElapsedSeconds() + 3L);
								pushHistory(22);
								this.defaultSlot = -1;
								this.showPrompt = false;
							}
						}
						break;
					}
					setMessage(font.getText(208), 3L);
					break;
				case 7:
					changeState(1);
					if (this.mainUnit.lastTime >= 0L) {
						if (this.party.focusSlot == 18) {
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
					if ((this.party.cardAt(this.selectedSlot).isAlive())
							&& (this.party.cardAt(this.selectedSlot).isSelected()))
						changeState(5);
					else {
						changeState(1);
						setMessage(font.getText(231), 3L);
					}
					if (!this.party.cardAt(this.selectedSlot).isAlive()) {
						setMessage(font.getText(231), 3L);
						break;
					}
					if (!this.party.cardAt(this.selectedSlot).isSelected())
						setMessage(font.getText(276), 3L);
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
				this.party.removeCard(this.party.focusSlot, this.selectedSlot);
				this.party.moveFocus(5);
				GameAssets.stats[1] += 1;
				if ((this.party.pileCounts[this.selectedSlot] != 0) || (this.mainUnit.lastTime >= 0L)) {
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
					GardenSimulator.scores[this.party.cardAt(this.selectedSlot).getStat(0x01)][(this.party
							.cardAt(this.selectedSlot).getStat(0x02))] = this.amount;
				else if (tutorialOn)
					this.showPrompt = false;
				changeState(1);
			}

			// holding the key speeds up the change
			int range = 1;
			if ((gameAction == 1) || (gameAction == 6)) {
				// Presses less than 500 ms apart count as a run. After more than 10 of them, each
				// step changes the amount by 2.
				if (this.lastKeyTime + 500L > GameAssets.now()) {
					if (this.repeatCount > 10)
						range = 2;
				} else
					this.repeatCount = 0;
				this.lastKeyTime = GameAssets.now();
				this.repeatCount += 1;
			}

			switch (gameAction) {
			case 1:
				int maxAmount = 999;
				// While the tutorial runs, the limit is 2*weight-1. For example, weight 5 caps the
				// amount at 9.
				if (tutorialOn)
					maxAmount = 2
							* GardenSimulator.weights[this.party.cardAt(this.selectedSlot).getStat(0x01)][(this.party
									.cardAt(this.selectedSlot).getStat(0x02))]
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
				this.party.clearCard(this.spareUnit);
				if (tutorialOn) {
					pushHistory(26);
					pushHistory(27);
				}
			}
			break;
		case 27:
			if (keyCode == -7)
				setActive(true);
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
					if (this.cursor == 1 && !progress.isUnlocked(24))
						loadLevel(3, 29);
					else if (this.selectedSlot != this.cursor) {
						this.selectedSlot = this.cursor;
						this.party.activePile = this.selectedSlot;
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
			if (this.party.playing) {
				this.party.playing = false;
				for (int i = 0; i < this.party.piles[this.selectedSlot].length; i++) {
					PlayerStats card = this.party.piles[this.selectedSlot][i];
					if ((card.lastTime < 0L) || (card.isSelected()))
						continue;
					CardTable.launchCard(card.strengthA >> 16, 75, 30, card);
				}
			}
			setPrompt(false, 261, true, 29);
			if ((this.party.pileCounts[this.selectedSlot] > 0) || (this.mainUnit.lastTime >= 0L))
				setPrompt(true, 261, true, 29);
			this.cursor = this.savedCursor;
			this.idleDeadline = 0L;
			this.party.focusSlot = -1;
			if (this.inMenu)
				this.inMenu = false;
			this.drawFlags = -1;
			return;
		case 1:
			setMessage(CardTable.cardLabel((byte) 70, this.party.cardAt(this.selectedSlot)), -1L);
			this.party.highlightColor = 16776960;
			setPrompt(true, 39, true, 35);
			if ((this.inMenu) && (this.menuKind == 0))
				this.inMenu = false;
			if ((this.party.pileCounts[this.selectedSlot] == 0) && (this.mainUnit.lastTime < 0L))
				changeState(0);
			this.idleDeadline = (GameAssets.getElapsedSeconds() + 15L);
			this.drawFlags = -1;
			return;
		case 2:
			setMessage(font.getText(25), -1L);
			this.party.highlightColor = 11974326;
			this.cursor = 9;

			if (unlockFlags[7])
				pushHistory(7);
			else if ((unlockFlags[12]) && (this.party.cardAt(this.selectedSlot).isAlive()))
				pushHistory(12);
			else if ((!unlockFlags[18]) && (unlockFlags[19]))
				this.defaultSlot = 7;
			else if ((!unlockFlags[21]) && (unlockFlags[22]))
				this.defaultSlot = 2;

			this.drawFlags = -1;// full render, even if small transitions happen
			return;
		case 4:
			initLevel(0, 27, 28, 55);
			setPrompt(true, 31, true, 32);
			return;
		case 5:
			setPrompt(true, 36, true, 275);
			this.amount = GardenSimulator.scores[this.party.cardAt(this.selectedSlot).getStat(0x01)][(this.party
					.cardAt(this.selectedSlot).getStat(0x02))];
			if (this.inMenu) {
				this.inMenu = false;
				this.drawFlags = -1;
			}
			pushHistory(13);
			this.idleDeadline = 0L;
			return;
		case 6:
			progress.stop();
			flushAction();
			this.savedCursor = this.cursor;
			if (unlockFlags[26])
				setPrompt(false, 38, false, 35);
			else
				setPrompt(true, 38, false, 35);

			setMessage(font.getText(194), -1L);
			pushHistory(25);
			cooldownUntil = (GameAssets.getElapsedSeconds() + 3L);
			this.timerActive = true;
			this.levelBars = 0;
			this.selectedSlot = 2;
			this.party.activePile = this.selectedSlot;
			long now = GameAssets.now();
			this.timeoutAt = (now + 350L);

			int cleanPlants = 0;
			for (int i = 0; i < this.party.piles[this.selectedSlot].length; i++) {
				if ((this.party.piles[this.selectedSlot][i].isAlive())
						&& (this.party.piles[this.selectedSlot][i].isSelected())) {
					cleanPlants++;
				}
			}

			// Worked example: nothing unlocked, nextInt gives 0, 3 clean plants and getCount(8) =
			// 1 give 4 + 0 + (0+2+1)*2 = 10 steps. update then fills 10/6 = 1 bar.
			this.totalSteps = (4 + (countUnlocked(18) + countUnlocked(19) + countUnlocked(20) + countUnlocked(22)
					+ countUnlocked(21) + countUnlocked(23) + countUnlocked(12) * 2)
					+ (timer.nextInt(2) + 2 + (cleanPlants / 3)) * (progress.getCount(8) * 2));
			return;
		case 7:
			progress.stop();
			flushAction();
			this.party.playing = true;
			this.party.beginPlay();
			this.party.focusSlot = -1;
			this.party.selectedSlot = -1;
			if (progress.isUnlocked(12) && this.selectedSlot == 0) {
				// move off towards the nearer screen edge
				int targetX = 140;
				// Left half of the screen exits to x=-27; otherwise it exits to x=140.
				if (progress.posX >> 16 < 128 - (progress.posX >> 16))
					targetX = -27;
				// 655360 is 10 in 16.16, so the unit covers the distance in 10 steps, matching
				// moveSteps. 5963776 is y=91 in 16.16.
				progress.speedX = GameAssets.fixedDiv((targetX << 16) - progress.posX, 655360);
				progress.speedY = GameAssets.fixedDiv(5963776 - progress.posY, 655360);
				progress.moving = true;
				progress.moveSteps = 10;
			}
			// States 7, 8 and 12 are one-off actions. The screen always ends back in state 0.
			this.screenState = 0;
			return;
		case 8:
			if (this.cursor == 1 && !progress.isUnlocked(24))
				loadLevel(3, 29);
			else if (this.selectedSlot != this.cursor) {
				progress.stop();
				flushAction();
				this.selectedSlot = this.cursor;
				this.party.activePile = this.selectedSlot;
				setPrompt(false, 261, true, 29);
				if (((this.party.pileCounts[this.selectedSlot] > 0) || (this.mainUnit.lastTime >= 0L))
						&& (!tutorialOn))
					setPrompt(true, 261, true, 29);
				if (this.selectedSlot == 2) {
					cooldownUntil = (GameAssets.getElapsedSeconds() + 3L);
					pushHistory(23);
				} else if (this.selectedSlot == 0) {
					cooldownUntil = (GameAssets.getElapsedSeconds() + 3L);
					pushHistory(28);
				}
				this.drawFlags = -1;
			}
			this.screenState = 0;
			return;
		case 9:
			setMessage(CardTable.cardLabel((byte) 70, this.party.cardAt(this.selectedSlot)), -1L);
			if (this.party.hasSpace(this.selectedSlot)) {
				this.party.focusSlot = this.party.addCard(this.mainUnit, this.selectedSlot);
				this.party.highlightColor = 16776960;
				this.party.removeCard(18, this.selectedSlot);
				this.party.selectedSlot = this.party.focusSlot;
				if ((!unlockFlags[9]) && (unlockFlags[11])) {
					this.showYes = true;
					this.showPrompt = false;
					this.drawFlags |= 2;
					this.defaultSlot = -1;
				}
			} else {
				setMessage(font.getText(208), 3L);
			}
			pushHistory(10);
			// Set directly instead of through changeState(1), so the state-1 message and prompt
			// setup is skipped and the texts set above stay.
			this.screenState = 1;
			return;
		case 10:
			setMessage(CardTable.cardLabel((byte) 70, this.mainUnit), -1L);
			if (this.mainUnit.canBreed()) {
				setMessage(font.getText(277), 3L);
			} else if (this.mainUnit.isBusy()) {
				setMessage(font.getText(232), 3L);
			} else if ((this.mainUnit.isAlive())
					&& (this.party.piles[this.selectedSlot][this.party.focusSlot].isAlive())) {
				if ((this.mainUnit.isSelected())
						&& (this.party.piles[this.selectedSlot][this.party.focusSlot].isSelected())) {
					PlayerStats card;
					if ((card = this.party.piles[this.selectedSlot][this.party.focusSlot]).isAlive()) {
						CardTable.setCardGrid(this.mainUnit, card.getStat(0x02), card.getStat(0x01));
						pushHistory(20);
					}
				} else {
					setMessage(font.getText(276), 3L);
				}
			} else {
				setMessage(font.getText(231), 3L);
			}
			this.screenState = 1;
			this.party.focusSlot = 18;
			this.party.selectedSlot = 18;
			return;
		case 11:
			this.party.placeCard(this.mainUnit, this.selectedSlot);
			setMessage(CardTable.cardLabel((byte) 70, this.mainUnit), -1L);
			this.party.focusSlot = 18;
			if (unlockFlags[8]) {
				pushHistory(8);
				cooldownUntil = (GameAssets.getElapsedSeconds() + 3L);
				this.showPrompt = false;
				this.showYes = false;
				this.drawFlags |= 2;
			} else if ((unlockFlags[19]) && (this.mainUnit.isAlive())) {
				pushHistory(19);
				this.showPrompt = false;
				this.drawFlags |= 2;
			}
			this.screenState = 1;
			return;
		case 12:
			progress.stop();
			flushAction();
			GameCanvas.pendingCommand = 6;
			this.savedCursor = this.cursor;
			this.screenState = 0;
			break;
		case 13:
			if (!this.party.cardAt(this.selectedSlot).isSelected()) {
				GameAssets.stats[1] += 1;
				if (this.party.focusSlot == 18)
					this.party.clearCard(this.mainUnit);
				else
					this.party.removeCard(this.party.focusSlot, this.selectedSlot);
				this.party.moveFocus(5);
				if (this.party.pileCounts[this.selectedSlot] == 0 && this.mainUnit.lastTime < 0L) {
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
			// Resumes the state saved by leave() without re-running its setup. Only 27 is
			// re-entered, and it falls back to state 0 unless save byte 1 is 16.
			this.screenState = this.previousState;
			if (this.screenState == 27) {
				if (GameAssets.getSaveByte(1) == 16) {
					setMessage(font.getText(16), -1L);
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
			// byte 1 is 16.
			changeState(0);
			if (GameAssets.getSaveByte(1) == 16) {
				setMessage(font.getText(16), -1L);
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
		int vertical = 128 - GameAssets.keyCodes[5];
		if ((this.drawFlags < 0) || ((this.drawFlags & 0x2) >> 1 == 1)) {
			g.setColor(12221695);
			g.fillRect(0, 128 - GameAssets.charHeights[2], 128, GameAssets.keyCodes[5]);
		}

		if ((this.showYes) && ((this.drawFlags < 0) || ((this.drawFlags & 0x2) >> 1 == 1)))
			GameCanvas.drawFrame(g, 88, vertical, 40, GameAssets.charHeights[3], 3, font.getText(this.yesLabel));

		if ((this.showPrompt) && ((this.drawFlags < 0) || ((this.drawFlags & 0x2) >> 1 == 1)))
			GameCanvas.drawFrame(g, 0, vertical, 40, GameAssets.charHeights[3], 2, font.getText(this.noLabel));
	}

	private void drawTopIcons(Graphics g) {
		int i = 0;
		if (this.drawFlags < 0) {
			GameCanvas.drawFrame(g, 0, 0, 128, GameAssets.charHeights[0], 0, null);
			GameCanvas.drawFrame(g, 30, 0, 68, GameAssets.charHeights[6], 6, null);
		}

		for (int row = 0; row < 3; row++) {
			if (this.drawFlags < 0 || this.cursor != lastCursor
					&& (i == this.cursor || i == lastCursor || i == this.highlight)) {
				g.setColor(0);
				g.fillRect(0 + row * 10, 1, 10, 14);
				g.setColor(6938358);
				if ((!progress.isUnlocked(24)) && (row == 1))
					g.setColor(7111047);
				g.fillRect(0 + row * 10 + 1, 2, 8, 12);
				GameCanvas.fishSheet.drawClipped(g, GameAssets.bonusIds[row], GameAssets.speedIds[row],
						0 + row * 10 + 1, 2, 6, 7);
			}
			i++;
		}
		for (int row = 0; row < 4; row++) {
			if (this.drawFlags < 0 || this.cursor != lastCursor
					&& (i == this.cursor || i == lastCursor || i == this.highlight))
				GameCanvas.drawFrame(g, 33 + row * 16, 1, 15, GameAssets.charHeights[5], 5, null);
			i++;
		}
		for (int row = 0; row < 2; row++) {
			if (this.drawFlags < 0 || this.cursor != lastCursor
					&& (i == this.cursor || i == lastCursor || i == this.highlight))
				GameCanvas.drawFrame(g, 100 + row * 14, 1, 12, GameAssets.charHeights[9], 9, null);
			i++;
		}
	}

	private void drawSideHud(Graphics g) {
		ClippedImage sprite = GameCanvas.assetsSheet;
		byte state = this.selectedSlot;

		if (this.drawFlags < 0) {
			g.setColor(816864);
			g.fillRect(0, 0, 128, 20);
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

			if ((this.drawFlags < 0) || (lastCursor != this.cursor) || (progress.active)) {
				drawMessage(g);
				if (this.screenState == 0) {
					if (this.highlight != -1)
						progress.drawSlots(g, this.cursor - 3, this.highlight - 3, this.drawFlags < 0);
					else
						progress.drawSlots(g, lastCursor - 3, this.cursor - 3, this.drawFlags < 0);
				}

				if ((this.drawFlags < 0) || (this.cursor == state) || (lastCursor == state)
						|| (this.highlight == state))
					GameCanvas.fishSheet.drawClipped(g, 84, 15, 0 + this.selectedSlot * 10 + 2, 9, 6, 5);

				if (this.screenState == 6) {
					GameCanvas.drawFrame(g, 100, 1, 26, GameAssets.charHeights[9], 9, null);
					font.drawLabel(g, 134, 113, 0, 17);
					int moneyTxt = GameAssets.gold;
					if (moneyTxt > 999999)
						moneyTxt = 999999;
					font.drawText(g, GameAssets.encodeText("" + moneyTxt), 113,
							1 + font.lineHeight - font.originY - 2, 17);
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
				if (this.mainUnit.lastTime < 0L)
					i = 4;
				else if ((this.screenState == 2) && (this.party.focusSlot == 18))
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
				sprite.drawClipped(g, GameAssets.rowSteps[i], GameAssets.rowOffsets[i], 101, 2,
						GameAssets.rowGaps[i], GameAssets.rowSpans[i]);
			}

			if ((this.drawFlags < 0) || ((this.cursor != lastCursor) && ((this.cursor == 8) || (lastCursor == 8)))
					|| (this.highlight == 8)) {
				sprite.drawClipped(g, GameAssets.rowSteps[row], GameAssets.rowOffsets[row], 115, 2,
						GameAssets.rowGaps[row], GameAssets.rowSpans[row]);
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
			g.drawRect(0 + idx * 10, 1, 9, 13);
			return;
		}
		if (idx <= 6) {
			g.drawRect(33 + (idx - 2 - 1) * 16, 1, 14, 16);
			return;
		}
		if (idx <= 8) {
			g.drawRect(100 + (idx - 6 - 1) * 14, 1, 11, 13);
			return;
		}
		if (idx == 9)
			g.drawRect(33, 1, 62, 16);
	}

	// greys out the icons that the tutorial does not allow yet
	private void drawSlotFrames(Graphics g) {
		int i = 0;
		for (int row = 0; row < 3; row++) {
			if ((this.drawFlags < 0 || this.cursor != lastCursor && (i == this.cursor || i == lastCursor))
					&& i != this.defaultSlot && i != this.highlight && this.screenState != 27)
				fillBox(g, 0 + row * 10 + 1, 2, 8, 12);
			i++;
		}

		if ((this.screenState != 2) && (this.screenState != 27)) {
			for (int row = 0; row < 4; row++) {
				if ((this.drawFlags < 0 || this.cursor != lastCursor && (i == this.cursor || i == lastCursor))
						&& i != this.defaultSlot && i != this.highlight)
					fillBox(g, 33 + row * 16 + 1, 2, 13, 15);
				i++;
			}
		} else
			i += 4;

		for (int row = 0; row < 2; row++) {
			if ((this.drawFlags < 0 || this.cursor != lastCursor && (i == this.cursor || i == lastCursor))
					&& i != this.defaultSlot && i != this.highlight)
				fillBox(g, 100 + row * 14 + 1, 2, 10, 12);
			i++;
		}
	}

	public static void fillBox(Graphics g, int x, int y, int w, int h) {
		g.setColor(10066329);
		g.fillRect(x, y, w, h);
	}

	private void drawMessage(Graphics g) {
		if ((this.screenState == 6) || (this.screenState == 27)
				|| ((this.party.focusSlot >= 0) && (this.party.focusSlot <= 18))) {
			switch (this.screenState) {
			case 1:
				GameCanvas.drawFrame(g, 0, 0, 128, GameAssets.charHeights[6], 6, null);
				GameCanvas.drawFrame(g, 0 + GameAssets.borderWidths[6] - 3, 1,
						128 - (GameAssets.borderWidths[6] << 1) + 6, GameAssets.charHeights[1], 1, null);
				break;
			default:
				GameCanvas.drawFrame(g, 33, 1, 63, GameAssets.charHeights[5], 5, null);
				break;
			}
			// While the tutorial runs, the message box is greyed unless the tutorial points at it
			// (slot 9).
			if ((tutorialOn) && (this.screenState != 1) && (this.screenState != 27) && (this.screenState != 6)
					&& (9 != this.defaultSlot))
				fillBox(g, 34, 2, 61, 15);
			if (this.message != null)
				font.drawLines(g, font.wrapText(this.message, 63), 64, 9, 3, -2);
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
		if (cooldownUntil <= GameAssets.getElapsedSeconds() && !popHistory()) {
			this.inMenu = false;
			this.drawFlags = -1;
			switch (this.screenState) {
			case 0:
				if (this.party.pileCounts[this.selectedSlot] <= 0 && this.mainUnit.lastTime < 0L) {
					setPrompt(false, 261, true, 29);
					break;
				}
				setPrompt(true, 261, true, 29);
				break;
			case 1:
			case 2:
				setPrompt(true, 39, true, 35);
				break;
			case 5:
				setPrompt(true, 36, true, 275);
				break;
			case 6:
				setPrompt(true, 38, false, 35);
				break;
			case 27:
				setPrompt(false, 36, true, 29);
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
			cooldownUntil = GameAssets.getElapsedSeconds() + 3L;
			pushHistory(5);
			this.saver.ageCells(this.party.piles[this.selectedSlot], 9);
			this.showPrompt = false;
			return;
		case 6:
			this.showYes = false;
			this.drawFlags = -1;
		// Case 6 falls through here and also ages the cells by 3.
		case 5:
			this.saver.ageCells(this.party.piles[this.selectedSlot], 3);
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
			this.saver.ageCells(this.party.piles[this.selectedSlot], 3);
			this.mainUnit.setStat(0, this.mainUnit.getStat(0) + 3);
			if (this.mainUnit.isAlive())
				this.mainUnit.setStat(0, 0x13);
			cooldownUntil = (GameAssets.getElapsedSeconds() + 3L);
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
			if (this.party.focusSlot == 18)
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
			cooldownUntil = (GameAssets.getElapsedSeconds() + 3L);
			this.defaultSlot = -1;
			pushHistory(24);
			this.showPrompt = false;
			return;
		case 25:
			cooldownUntil = (GameAssets.getElapsedSeconds() + 3L);
			break;
		// Ending the tutorial lays the walls and schedules the first periodic update one minute
		// (scaled by speed) ahead.
		case 27:
			// tutorial finished
			tutorialOn = false;
			this.saver.layWalls(this.party, 0);
			if (GameAssets.getSaveByte(1) == 16)
				changeState(27);

			display.lastGcTime = GameAssets.now() - 300000L;
			this.nextSaveTime = (GameAssets.getElapsedSeconds() + 60 * GameAssets.getSpeed());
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
			super.setActive(true);
			GameScreen.selectedItem = state - 36;
			GameCanvas.pendingCommand = 9;
			return;
		}
		this.showPrompt = false;
	}

	public final void prepareTurn() {
		// The first card gets focus, or the main card (slot 18) when the pile is empty.
		if (this.party.pileCounts[this.selectedSlot] > 0) {
			this.party.focusSlot = 0;
			this.party.selectedSlot = 0;
		} else {
			this.party.focusSlot = 18;
			this.party.selectedSlot = 18;
		}

		setMessage(CardTable.cardLabel((byte) 70, this.party.cardAt(this.selectedSlot)), -1L);
		setPrompt(true, 39, false, 35);
		if (!tutorialOn)
			setPrompt(true, 39, true, 35);
		else if (unlockFlags[6]) {
			cooldownUntil = (GameAssets.getElapsedSeconds() + 3L);
			pushHistory(6);
			setPrompt(false, 39, false, 35);
		}
		this.screenState = 1;
		this.party.highlightColor = 16776960;
		this.savedCursor = this.cursor;
		// -1 hides the icon selection while cards are in focus.
		this.cursor = -1;

		if (!tutorialOn)
			this.idleDeadline = (GameAssets.getElapsedSeconds() + 15L);

		this.drawFlags = -1;// full render, even if small transitions happen
	}

	protected final void enter(int mode) {
		// The state is set before the images load. The layout is computed last, after the flags
		// are in place.
		changeState(mode);
		GameCanvas.loadImages(0);
		GameCanvas.loadImages(1);
		if ((!unlockFlags[16]) && (unlockFlags[17]) && (progress.isUnlocked(1))) {
			cooldownUntil = (GameAssets.getElapsedSeconds() + 3L);
			this.showPrompt = false;
			this.defaultSlot = -1;
			pushHistory(17);
		}
		this.drawFlags = -1;// full render, even if small transitions happen
		party.computeLayout();
	}

	protected final void leave() {
		// Keeps the current state so changeState(26) can return to it.
		this.previousState = this.screenState;
		this.screenState = 26;
	}

	protected final void update() {
		flushAction();
		// Cards and the moving item freeze while a hint is open.
		if (!this.inMenu) {
			this.party.tick();
			if (progress.isUnlocked(12) && this.selectedSlot == 0
					&& (this.screenState == 0 || this.screenState == 27))
				progress.move();
		}
		progress.animate();

		this.frameTime = GameAssets.getElapsedSeconds();
		// The simulation updates every 300 seconds. While cards are being played it is only
		// retried every 10 seconds.
		if (this.nextSaveTime <= this.frameTime) {
			this.nextSaveTime = (300L + this.frameTime);
			if (!this.party.playing) {
				if (this.mainUnit.isSelected())
					this.saver.updateCell(this.mainUnit);

				this.saver.updateBoard(this.party);
				progress.updateLevels();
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
			this.frameTime = GameAssets.now();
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
						&& this.saver.findTarget(this.totalSteps, this.party, 2)) {
					this.timeoutAt = (5000L + this.frameTime);
					setMessage(CardTable.cardLabel((byte) 70, this.spareUnit), -1L);
				}
			}
		}

		this.frameTime = GameAssets.getElapsedSeconds();
		if (this.inMenu) {
			if (this.highlight != -1) {
				// The highlighted icon blinks every 5 updates. lastCursor -2 forces it to repaint.
				if (this.blinkTimer % 5 == 0) {
					this.hoverSelect = (!this.hoverSelect);
					lastCursor = -2;
				}
				this.blinkTimer += 1;
			}
		} else if (cooldownUntil <= this.frameTime)
			popHistory();
		if ((this.messageDeadline > 0L) && (this.frameTime >= this.messageDeadline)) {
			this.messageDeadline = -1L;
			// If there was no earlier message, the backup is null, setMessage ignores it, and the
			// timed text stays on screen.
			setMessage(this.messageBackup, -1L);
		}
	}

	public final void drawBackdrop(Graphics g, byte field, boolean grass) {
		ClippedImage sheet = GameCanvas.assetsSheet;

		g.setColor(816864);
		g.fillRect(0, 20, 128, 108 - GameAssets.keyCodes[5]);

		if (this.screenState != 5) {
			g.setColor(14994098);
			g.fillRect(0, 106, 128, 10);
		}

		if (grass)
			GameCanvas.drawTiled(g, sheet, 71, 0 + field * 12, 0, 94, 128, 12, 24, 12, 24);
	}

	public final synchronized void queueAction(int todo) {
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
				this.saver.infectRow(this.party, 1, this.selectedSlot);
				break;
			case 1:
				this.saver.infectRow(this.party, 2, this.selectedSlot);
				stage += 1;
				break;
			case 2:
			case 3:
			case 4:
				this.saver.growRow(this.party, this.queuedAction, this.selectedSlot);
				break;
			// Falls through so the tutorial step also scatters tiles, with queuedAction still 50.
			case 50:
				cooldownUntil = (GameAssets.getElapsedSeconds() + 3L);
				pushHistory(3);
				stage += 1;
				this.nextSaveTime = (GameAssets.getElapsedSeconds() + 60 * GameAssets.getSpeed());
			case 5:
			case 6:
			case 7:
				this.saver.scatterTiles(this.party, this.queuedAction, this.selectedSlot);

				setPrompt(false, 261, true, 29);
				if (!tutorialOn && GameAssets.getSaveByte(1) != 16)
					setPrompt(true, 261, true, 29);
				break;
			case 11:
				this.party.clearHighlights();
				if ((unlockFlags[4]) && (this.party.pileCounts[this.selectedSlot] > 0)) {
					pushHistory(4);
					cooldownUntil = (GameAssets.getElapsedSeconds() + 3L);
				}
				break;
			// Falls through to the same shaking and feeding as 28 and 29.
			case 27:
				stage = 4;
			case 28:
			case 29:
				this.party.shakeCards(40 - GameAssets.frameCounts[4], 0, 35);
				GardenSimulator.feedRow(this.party, this.selectedSlot);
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
		int action = GameCanvas.gameAction;

		if ((action == 1) || (action == 6) || (action == 2) || (action == 5))
			onKeyPressed(keyCode);
	}

	public final void setActive(boolean flag) {
		super.setActive(flag);
		progress.stop();
		GameCanvas.pendingCommand = 3;
	}

	public static int countUnlocked(int idx) {
		if (progress.isUnlocked(idx))
			return 1;
		return 0;
	}

	protected final int getStartMode() {
		return this.screenState;
	}

	private void loadLevel(int mode, int bundleId) {
		if ((bundleId < GameAssets.fixedScales.length) && (bundleId >= 0))
			initLevel(mode, (GameAssets.fixedScales[bundleId] & 0xFFFF) + 0x90,
					(GameAssets.fixedScales[bundleId] >> 16 & 0xFFFF) + 0x90, bundleId);
	}

	private void initLevel(int menu, int kind, int bundleId, int log) {
		int keyId = 0;

		if (menu == 3) {
			// Flags exist only for ids 0..35. Showing one of those hints marks it as seen.
			if (log < 36)
				unlockFlags[log] = false;
			setPrompt(true, 36, false, 29);
			this.drawFlags = -1;// full render, even if small transitions happen
		}
		if (menu == -1) {
			setPrompt(true, 36, false, 29);
			lastCursor = -2;
		}
		this.pageIndex = 0;
		stage = log;
		this.menuKind = menu;
		this.menuTop = font.lineHeight;
		this.menuLines = font.splitText(kind, 120);

		// Title height plus one spare line and a half-line gap. For example, lineHeight 10 and two
		// title lines give 3*10+5 = 35.
		this.menuTop = ((this.menuLines.length + 1) * font.lineHeight + (font.lineHeight >> 1));

		this.subtitle = font.getText(bundleId);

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
			// Room for the 18-pixel picture row that drawPageRow adds for these hints.
			this.menuTop += 18;
			this.subtitle = GameAssets.concat(GameAssets.encodeText("."), this.subtitle, (byte) 5);
			this.subtitle = GameAssets.join(font.getText(253 + stage - 36), this.subtitle);
			this.subtitle = GameAssets.concat(font.getText(252), this.subtitle, (byte) 5);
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
			keyId = 132;
		case 44:
			if (stage == 44)
				keyId = 116;
		case 45:
			if (stage == 45)
				keyId = 98;
			this.subtitle = GameAssets.concat(this.subtitle, font.getText(keyId), (byte) 5);
			break;
		default:
			this.hoverSelect = false;
			break;
		}
		// split the description into pages that fit below the title
		this.pageLines = font.paginate(120, 80 - this.menuTop, this.subtitle, 0);
		this.menuTop += this.pageLines[0].length * font.lineHeight;
		// Extra space for the page arrows drawn when there is more than one page.
		if (this.pageLines.length > 1)
			this.menuTop += 7;
		this.menuBaseY = 20 + (font.lineHeight >> 1);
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

	public final void writeState(DataOutputStream out) {
		try {
			// Must stay in the same order as readState. Any write error is swallowed, so the
			// stream can be left partly written.
			for (int i = 0; i < 35 + 1; i++)
				out.writeBoolean(unlockFlags[i]);

			out.writeBoolean(tutorialOn);
			out.writeInt(stage);
			party.save(out);
			progress.save(out);
			CardTable.writeCard(out, mainUnit);
			GardenSimulator.saveGrid(out);
		} catch (Exception e) {
		}
	}

	public final void readState(DataInputStream in) {
		try {
			// The read order must match writeState exactly: 36 flags, tutorialOn, stage, party,
			// progress, main card, then the grid. Any exception falls through to reset(), which
			// replaces whatever was read before the failure.
			for (int i = 0; i < 35 + 1; i++)
				unlockFlags[i] = in.readBoolean();

			tutorialOn = in.readBoolean();
			stage = in.readInt();
			party.load(in);
			progress.load(in);
			party.readCard(in, mainUnit);
			GardenSimulator.loadGrid(in);

			if (mainUnit.lastTime != -1L) {
				// Positions are 16.16 fixed point. This centres a restored main card on x=52,
				// y=114.
				mainUnit.strengthA = (52 - (CardTable.cardWidth(mainUnit) >> 1) << 16);
				mainUnit.strengthB = (114 - (CardTable.cardHeight(mainUnit) >> 1) << 16);
				if (mainUnit.strengthC < 0)
					mainUnit.strengthC *= -1;
				mainUnit.strengthD = 4190;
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
					party.activePile = 2;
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
					if (this.mainUnit.lastTime > -1L) {
						this.party.addCard(this.mainUnit, this.selectedSlot);
						this.party.clearCard(this.mainUnit);
					}
					break;
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
					stage = 5;
					if (mainUnit.lastTime > -1L) {
						party.addCard(mainUnit, selectedSlot);
						party.clearCard(mainUnit);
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
				for (int i = stage; i < 35 + 1; i++) {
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
			if ((!tutorialOn) && (GameAssets.getSaveByte(1) == 16))
				screenState = 27;

		} catch (Exception e) {
			reset();
		}
	}
}
