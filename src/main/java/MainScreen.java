/*
 * Runs the main screen of a MIDP fish-keeping game with three tanks, as a state machine keyed by
 * screenState. Key presses enter through onKeyPressed, which moves the cursor or calls
 * changeState, and changeState runs each state's setup, sometimes by calling itself again. update
 * runs every frame: it flushes the queued care action, advances the tanks and supplies, runs the
 * simulation every 300 seconds, drives the sale timer in state 6 and pops queued hints once
 * cooldownEnd has passed. render repaints only what drawFlags and lastCursor mark as changed.
 * Tutorial hints pass through a static ring buffer into a paged panel, and save and load store the
 * shared progress in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * States used here: 0 is the overview with the top icon bar, 1 browses fish, 2 is the action row
 * for the selected fish, 4 confirms a removal, 5 edits a price, 6 is the sale view, 26 marks a
 * suspended screen and 27 is the overview limited to tank tabs. States 7 to 13 and 25 only run
 * setup and then leave screenState at another value.
 */
public final class MainScreen extends Scene {
	/**
	 * Seeded from GameSave.elapsedSeconds(). It is shared with both fish and the simulator, and
	 * its nextInt feeds the sales level and the choice of customer.
	 */
	public GameSave random;
	/**
	 * The fish held apart in the pool slot. It counts as absent while lastUpdate is negative,
	 * which the -1L passed to reset produces.
	 */
	public Fish2 isolatedFish;
	/**
	 * Shown on a card in the sale view only while its lastUpdate is zero or more.
	 */
	public Fish2 soldFish;
	static BitmapFont font = MainMidlet.instance.font;
	/**
	 * Replaced by each constructor run; the static methods countOwned and drawFrame's callers read
	 * it without an instance.
	 */
	public static SlotManager supplies = null;
	protected MainCanvas display = null;
	/**
	 * Tank index 0..2. Every change is copied to tanks.currentTank, so the grid draws and edits
	 * the same tank.
	 */
	private byte currentTank = 0;
	/**
	 * Index into the top bar: 0..2 tank tabs, 3..6 supply icons, 7..8 buttons, 9 the message box.
	 * It is -1 while browsing fish, so no icon is framed.
	 */
	private byte cursor = 0;
	/**
	 * Overview cursor kept while other states use cursor; changeState(0) restores it.
	 */
	private byte savedCursor = 0;
	/**
	 * Cursor as of the last render. A differing value makes drawTopIcons and drawTopBar repaint
	 * the old and new icons; -1 and -2 force that repaint on the next frame.
	 */
	public static byte lastCursor = 0;
	private byte[] message = null;
	private byte[] messageBackup = null;
	/**
	 * Title wrapped to 168 pixels by openPanel; drawPages renders it above the pages.
	 */
	private byte[][] titleLines = null;
	private byte[] bodyText = null;
	/**
	 * Pages of wrapped body lines, indexed by pageIndex, each page an array of encoded lines.
	 */
	private byte[][][] pageLines = null;
	// tutorial hints that have not been shown yet
	public static boolean[] unlockFlags = null;
	public int screenState;
	public int previousState;
	private int panelHeight = 0;
	private int menuBaseY = 0;
	/**
	 * The mode passed to openPanel. Only mode 3 makes the up, down and confirm keys page and close
	 * the panel.
	 */
	private int menuKind = 0;
	/**
	 * Id of the hint panel opened last, used by advanceQueue to react to the hint being closed.
	 * flushAction and the key handler also step it, and save stores it as the tutorial position.
	 */
	public static int stage = 0;
	private int pageIndex = 0;
	/**
	 * In elapsed seconds. When reached, update runs one simulation pass and moves it 300 seconds
	 * ahead.
	 */
	private long nextUpdateTime = 0L;
	/**
	 * In milliseconds, only for state 6: the time of the next bar fill, then of the next sale
	 * attempt.
	 */
	private long timeoutAt = 0L;
	/**
	 * Elapsed-seconds deadline for returning to the overview; 0 turns the idle check off.
	 */
	private long idleDeadline = 0L;
	/**
	 * Above zero while a timed message runs; -1 for an untimed one.
	 */
	public long messageDeadline = 0L;
	/**
	 * Elapsed-seconds time before which no queued hint is shown, usually set 3 seconds ahead.
	 */
	public static long cooldownEnd = 0L;
	private long lastKeyTime = 0L;
	private int repeatCount = 0;
	private boolean panelOpen = false;
	/**
	 * Marks queuedAction as waiting for flushAction.
	 */
	private boolean pending = false;
	private boolean showRightKey = false;
	public boolean showLeftKey = false;
	/**
	 * True while the sale view is still lighting level bars 350 ms apart.
	 */
	private boolean timerActive = false;
	public static boolean tutorialOn = true;
	/**
	 * Blink phase of the highlighted icon frame while a panel is open.
	 */
	public boolean highlightOn = false;
	private int editedPrice = 0;
	/**
	 * -1 repaints everything; bit 0 repaints the message and bit 1 the soft-key bar. render sets
	 * it back to 0 after each frame.
	 */
	public int drawFlags = -1;
	/**
	 * Icon index that blinks while a hint panel is open, -1 for none.
	 */
	public int highlight = -1;
	/**
	 * Counts updates while an icon blinks; the phase flips each time it is a multiple of 5.
	 */
	private int blinkTimer = -1;
	/**
	 * The only top-bar icon the tutorial lets the player pick; -1 blocks all of them.
	 */
	private int allowedIcon = 6;
	/**
	 * Text row id drawn on the right soft key when showRightKey is set.
	 */
	private int rightLabel;
	/**
	 * Text row id drawn on the left soft key when showLeftKey is set.
	 */
	private int leftLabel;
	private int queuedAction;
	// the customer frame on the people sheet while its comment shows, -1 for none
	private int customer = -1;
	public int salesLevel;
	public int offsetY;
	/**
	 * Number of lit bars in the 11-bar column of the sale view.
	 */
	public int levelBars;
	/**
	 * 3 * 6 card slots. It holds fishByTank, fishCounts, the selection and the arrange mode.
	 */
	public CardGrid tanks;
	private CropSimulator simulator;
	/**
	 * Holds elapsed seconds for most of update, but milliseconds during the state 6 timing block.
	 */
	long frameTime = 0L;
	private static int[] hintQueue;
	/**
	 * Slot that the next queueHint writes.
	 */
	private static int queueHead;
	/**
	 * Number of queued hints, read back from behind queueHead.
	 */
	private static int queueCount;
	/**
	 * Colours as 0xRRGGBB ints. Shades 0..3 are for lit bars and shade 4, black, for unlit ones.
	 */
	private static final int[] barColors = { 16711680, 16691712, 16776960, 589312, 0 };

	static {
		hintQueue = new int[10];
	}

	/**
	 * Builds a fresh screen with empty fish, every hint flag set and new supplies. It then shows
	 * the left soft key only if the current tank holds fish or the isolated fish exists.
	 */
	public MainScreen(MainCanvas display, int state) {
		this.display = display;
		this.screenState = state;
		font = MainMidlet.instance.font;
		this.random = new GameSave(GameSave.elapsedSeconds());
		this.tanks = new CardGrid(this, 3 * 6);
		this.isolatedFish = new Fish2(this.random);
		this.soldFish = new Fish2(this.random);
		this.isolatedFish.reset(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1L);
		this.soldFish.reset(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1L);
		// Every hint starts available. Index 46 is the last one covered by the flags.
		unlockFlags = new boolean[46 + 1];
		for (int i = 0; i < 46 + 1; i++)
			unlockFlags[i] = true;
		this.simulator = new CropSimulator(this.random);
		supplies = new SlotManager();
		// Save byte 20 is also set to 1 by reset, so both a fresh screen and a new game leave it
		// at 1.
		GameSave.setSaveByte(20, 1);
		this.allowedIcon = 6;
		boolean show = false;
		if (this.tanks.fishCounts[this.currentTank] > 0 || this.isolatedFish.lastUpdate >= 0L)
			show = true;
		setPrompt(show, 293, true, 40);
	}

	private void reset() {
		// Outside the tutorial, hints 0..28 are marked as seen, so only ids 29 to 46 can still
		// appear.
		for (int i = 0; i < 46 + 1; i++)
			if (tutorialOn || i > 28)
				unlockFlags[i] = true;
			else
				unlockFlags[i] = false;

		// A new game starts with 300 coins, empty tanks, default supplies and fresh price tables.
		GameSave.coins = 300;
		this.tanks.reset();
		this.allowedIcon = 6;
		supplies.reset();
		CropSimulator.initTables();
		this.tanks.clearFish(this.isolatedFish);
		this.tanks.clearFish(this.soldFish);
		this.currentTank = 0;
		this.nextUpdateTime = 0L;
		this.cursor = 0;
		stage = 0;
		this.panelOpen = false;
		this.pending = false;
		queueCount = 0;
		queueHead = 0;
		// The tutorial opens with hints 0, 1 and 2 queued. They appear only after the 3-second
		// cooldown, and every icon is blocked until a hint opens one.
		if (tutorialOn) {
			cooldownEnd = GameSave.elapsedSeconds() + 3L;
			this.allowedIcon = -1;
			queueHint(0);
			queueHint(1);
			queueHint(2);
		}
		this.showLeftKey = false;
		GameSave.setSaveByte(20, 1);
	}

	/**
	 * A null text changes nothing. An untimed message replaces the current one for good, and a
	 * timed one is later swapped back for messageBackup by update.
	 */
	private void setMessage(byte[] text, long displaySecs) {
		if (text == null)
			return;
		// A new message hides the customer drawn in the sale view.
		this.customer = -1;
		// a timed message restores the previous one when it expires
		if (displaySecs > 0L) {
			// The backup is taken only when no timed message is running. Stacked timed messages
			// therefore return to the last untimed one, not to each other.
			if (this.messageDeadline <= 0L && this.message != null) {
				this.messageBackup = new byte[this.message.length];
				System.arraycopy(this.message, 0, this.messageBackup, 0, this.messageBackup.length);
			}
			this.messageDeadline = (displaySecs + GameSave.elapsedSeconds());
		} else
			this.messageDeadline = -1L;
		// The array is kept by reference, not copied.
		this.message = text;
		this.drawFlags = -1;
	}

	/**
	 * Draws the tank scene, the top bar and soft keys, then either the price editor or the
	 * supplies and fish, with any open panel last so it covers them.
	 */
	protected final void render(Graphics g) {
		drawScene(g, this.currentTank, this.screenState != 5);
		drawHud(g);
		if (this.screenState == 5)
			drawAmountBar(g);
		else {
			// Supplies are drawn as active only on tank 0 with no panel open.
			supplies.draw(g, currentTank == 0 && !panelOpen);
			// While arranging, the cards keep drawing even under an open panel.
			tanks.render(g, !panelOpen || tanks.arranged);
			if (this.screenState == 6)
				drawStatBars(g);
		}
		if (this.panelOpen) {
			// The menu is shifted up 28 pixels over the price editor. The shift is undone so
			// later drawing keeps its coordinates.
			if (this.screenState == 5)
				g.translate(0, -28);
			drawPages(g);
			if (this.screenState == 5)
				g.translate(0, 28);
		}
		// Clearing the flags and recording lastCursor make the next frame repaint only what
		// changes in between.
		this.drawFlags = 0;
		lastCursor = this.cursor;
	}

	/**
	 * Draws the open panel: the frame, the title, an optional picture row, an up arrow when
	 * earlier pages exist, the current page and a down arrow when later pages exist.
	 */
	private void drawPages(Graphics g) {
		drawFrame(g, panelHeight, 5);
		int top = this.menuBaseY;
		font.currentSet = 0;
		font.glyphRow = 0;
		// drawLines returns the y below the title; drawPageRow then adds a gap and, for hints
		// 36..42, a picture.
		int end = drawPageRow(g, font.drawLines(g, this.titleLines, 104, top, Graphics.TOP | Graphics.HCENTER, 0), stage);
		if (this.pageIndex > 0)
			MainCanvas.assetsSheet.drawFrame(g, 33, 27, 102, end - 4, 5, 4);

		font.currentSet = 2;
		font.glyphRow = 1;
		int bottom = font.drawLines(g, this.pageLines[this.pageIndex], 104, end, Graphics.TOP | Graphics.HCENTER, 0);
		if (this.pageIndex < this.pageLines.length - 1)
			MainCanvas.assetsSheet.drawFrame(g, 33, 31, 102, bottom, 5, 4);
	}

	/**
	 * Sale view extras: the level column, the card of the last sold fish with its price, and the
	 * visiting customer.
	 */
	private void drawStatBars(Graphics g) {
		int y = 152;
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
		// The card is centred in a 43 by 34 box at (68, 174). For example, a body 35 wide starts
		// at 68 + ((43 - 35) >> 1) = 72.
		if (this.soldFish.lastUpdate >= 0L) {
			int cardX = 68 + (43 - this.soldFish.getBodyWidth() >> 1);
			int cardY = 174 + (34 - this.soldFish.getBoxHeight() >> 1);
			this.tanks.drawFish(g, cardX, cardY, this.soldFish);

			font.currentSet = 2;
			font.glyphRow = 1;
			font.drawEntry(g, 260, 140 - font.getGlyphWidth(5), 176, Graphics.TOP | Graphics.RIGHT);

			// The price shown is the stored table entry for the sold fish, indexed by stat 0x01
			// and then stat 0x02.
			font.drawText(g,
					BitmapFont.encode(
							"$" + CropSimulator.prices[this.soldFish.getStat(0x01)][this.soldFish.getStat(0x02)]),
					140 - font.getGlyphWidth(5), 176 + font.getLineHeight(), Graphics.TOP | Graphics.RIGHT);
		}
		// the visiting customer stands above the soft-key bar while its comment shows
		if ((this.customer >= 0) && (this.messageDeadline > 0L))
			MainCanvas.peopleSheet.drawFrame(g, GameSave.customerX[this.customer], GameSave.customerY[this.customer], 164,
					208 - GameSave.stripHeights[5] - GameSave.customerHeights[this.customer], 40, GameSave.customerHeights[this.customer]);
	}

	/**
	 * Price editor screen: a blank top bar, the price strip just above the soft keys, and three
	 * species cards. The two upper cards come from the fish's parent bytes and the lower one from
	 * its own stats.
	 */
	private void drawAmountBar(Graphics g) {
		g.setColor(816864);
		g.fillRect(0, 0, 208, 28);
		Fish2 fish = this.tanks.getSelected(this.currentTank);
		font.currentSet = 2;
		font.glyphRow = 1;
		int h = font.getLineHeight();
		int vertical = 208 - GameSave.stripHeights[5] - h;
		g.setColor(13279998);
		g.fillRect(0, vertical - 2, 208, h + 2);
		g.setColor(2955847);
		g.fillRect(0, vertical - 1, 208, h + 1);

		// Five zero digits reserve the width of the widest price. The value is centred in that
		// width, ending at x=198, between the up arrow at 198 and the down arrow left of it.
		int width = font.measureWidth(BitmapFont.encode("00000"));
		font.drawEntry(g, 36, 8, vertical, Graphics.TOP | Graphics.LEFT);
		font.drawText(g, BitmapFont.encode("" + this.editedPrice), 198 - (width >> 1), vertical, Graphics.TOP | Graphics.HCENTER);
		MainCanvas.assetsSheet.drawFrame(g, 33, 27, 198, vertical + (h - 4 >> 1), 5, 4);
		MainCanvas.assetsSheet.drawFrame(g, 33, 31, 203 - width - 10, vertical + (h - 4 >> 1), 5, 4);

		int cardH = h << 1;
		int panelH = cardH + 34 - 1;
		// With line height h=10 and strip height 20: panelH = 53, upperY = (174 >> 1) - 53 = 34,
		// lowerY = 91 and cardGapY = 53 + 4 + 10 = 67.
		int upperY = (208 - GameSave.stripHeights[5] - h - 4 >> 1) - panelH;
		int lowerY = upperY + 4 + panelH;
		int cardGapY = panelH + 4 + (cardH >> 1);
		// frame joining the two upper cards
		g.setColor(2852862);
		g.fillRect(39, upperY, 3, cardGapY);
		g.fillRect(165, upperY, 3, cardGapY);
		g.fillRect(39, upperY + cardGapY - 2, 129, 3);
		g.setColor(9884410);
		g.fillRect(40, upperY, 1, cardGapY);
		g.fillRect(166, upperY, 1, cardGapY);
		g.fillRect(40, upperY + cardGapY - 1, 127, 1);

		// getParentByte(24) and (16) give the variant and species for the left card, (8) and (0)
		// those for the right card.
		drawSpeciesCard(g, 41, upperY, 76, cardH, fish.getParentByte(24), fish.getParentByte(16));
		drawSpeciesCard(g, 167, upperY, 76, cardH, fish.getParentByte(8), fish.getParentByte(0));
		drawSpeciesCard(g, 104, lowerY, 76, cardH, fish.getStat(0x02), fish.getStat(0x01));
	}

	/**
	 * Draws a label box of cardW by cardH centred on cardCenterX, then a 72 by 34 picture tab
	 * below it holding fins and body, and two name labels in the box.
	 */
	private static void drawSpeciesCard(Graphics g, int cardCenterX, int cardTop, int cardW, int cardH, int variant,
			int species) {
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
		// Variant 0x13 draws no fins.
		if (variant != 0x13) {
			// The fin frame sits 6 pixels right of the body's x (cardCenterX - 17) and is centred
			// in the tab's 30-pixel inner height.
			MainCanvas.finsSheet.drawFrame(g, GameSave.finX[variant] + 23,
					GameSave.finY[variant], (cardCenterX - (0x11) + (6)),
					(tabY + 2 + (30 - GameSave.finHeights[variant] >> 1)), 23,
					GameSave.finHeights[variant]);
		}
		MainCanvas.fishSheet.drawFrame(g,
				GameSave.adultBodyX[species] + (35), GameSave.bodyY[2][species],
				cardCenterX - (0x11), (tabY + 2 + GameSave.bodyOffsetY[species]), (35),
				GameSave.bodyHeights[2][species]);
		// Reversed name order swaps which label goes on the first line.
		if (BitmapFont.reversed) {
			font.drawEntry(g, 51 + species, cardCenterX, cardTop, Graphics.TOP | Graphics.HCENTER);
			font.drawEntry(g, 72 + variant, cardCenterX, cardTop + font.getLineHeight() - 1, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		font.drawEntry(g, 72 + variant, cardCenterX, cardTop, Graphics.TOP | Graphics.HCENTER);
		font.drawEntry(g, 51 + species, cardCenterX, cardTop + font.getLineHeight() - 1, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Fills the panel area starting at y=28 for height pixels. The light side borders reach h
	 * pixels higher, and dark lines sit inside the light edges.
	 */
	public static void drawFrame(Graphics g, int height, int h) {
		g.setColor(2723316);
		g.fillRect(0, 28, 208, height);
		g.setColor(12224254);
		g.fillRect(0, 28 - h, 2, height + h);
		g.setColor(0);
		g.drawLine(2, 28 - h, 2, 28 + height - 1);
		g.setColor(12224254);
		g.fillRect(206, 28 - h, 2, height + h);
		g.setColor(0);
		g.drawLine(205, 28 - h, 205, 28 + height - 1);
		g.setColor(12224254);
		g.fillRect(0, 28 + height - 2, 208, 2);
		g.setColor(0);
		g.drawLine(2, 28 + height - 2 - 1, 205, 28 + height - 2 - 1);
	}

	/**
	 * Returns the y where the page text starts, hintId deciding whether a picture row is drawn in
	 * between.
	 */
	private static int drawPageRow(Graphics g, int startY, int hintId) {
		int cardY = startY + (font.getLineHeight() >> 2);
		switch (hintId) {
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
			// hints 36..42 show the rare fish below the title
			long keyData = GameSave.rareSpecies[hintId - 36];
			// Bits 8..15 hold the species and bits 16..23 the variant.
			int species = (int) (keyData >> 8) & 0xFF;
			int variant = (int) (keyData >> 16) & 0xFF;
			MainCanvas.finsSheet.drawFrame(g,
					GameSave.finX[variant] + 23, GameSave.finY[variant],
					(93),
					(cardY + (30 - GameSave.finHeights[variant] >> 1)), 23,
					GameSave.finHeights[variant]);
			MainCanvas.fishSheet.drawFrame(g,
					GameSave.adultBodyX[species] + (35), GameSave.bodyY[2][species], 87,
					cardY + GameSave.bodyOffsetY[species], (35),
					GameSave.bodyHeights[2][species]);
			// Returns the y below the 30-pixel picture row plus a quarter-line gap.
			return cardY + (0x1E) + (font.getLineHeight() >> 2);
		default:
			return cardY + (font.getLineHeight() >> 2);
		}
	}

	public final void onKeyPressed(int keyCode) {
		// Directions come from MainCanvas.gameAction, while soft keys are checked by raw code: -6
		// left and -7 right.
		int gameAction = MainCanvas.gameAction;
		// soft keys may arrive as positive codes
		if (keyCode == 6 || keyCode == 7)
			keyCode *= -1;

		// any key extends the idle timeout
		if (this.idleDeadline != 0L)
			this.idleDeadline = (15L + GameSave.elapsedSeconds());

		// paging through a full screen hint
		if (this.panelOpen && this.menuKind == 3) {
			if (gameAction == Canvas.UP && this.pageIndex > 0)
				this.pageIndex -= 1;
			else if (gameAction == Canvas.DOWN && this.pageIndex < this.pageLines.length - 1)
				this.pageIndex += 1;
			if (keyCode == -6 || gameAction == Canvas.FIRE)
				advanceQueue();
			return;
		}
		switch (this.screenState) {
		case 0:
			// The left soft key starts arranging (state 7) only while it is shown and not already
			// arranging; the right soft key suspends the screen.
			if (keyCode == -6) {
				if (this.showLeftKey && !this.tanks.arranged)
					changeState(7);
			} else if (keyCode == -7)
				setSuspended(true);
			// While arranging, only the soft keys act.
			if (this.tanks.arranged)
				return;

			switch (gameAction) {
			case Canvas.LEFT:
				if (this.cursor > 0) {
					// A lastCursor of -1 left by FIRE is replaced by the old cursor, so the next
					// render repaints the icon being left.
					if (lastCursor == -1)
						lastCursor = this.cursor;
					this.cursor = (byte) (this.cursor - 1);
				}
				break;
			case Canvas.RIGHT:
				if (this.cursor < 8) {
					if (lastCursor == -1)
						lastCursor = this.cursor;
					this.cursor = (byte) (this.cursor + 1);
				}
				break;
			case Canvas.FIRE:
				// FIRE on an already repainted cursor sets lastCursor to -1, which forces the
				// chosen icon to be repainted.
				if (lastCursor == this.cursor)
					lastCursor = -1;
				// While the tutorial runs, only the icon it points to (allowedIcon) can be chosen.
				if (tutorialOn && this.cursor != this.allowedIcon)
					return;
				// Tabs 0..2 switch tank through state 8, icons 3..6 select supply slots 0..3, icon
				// 7 goes through state 12 and icon 8 opens the sale view.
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
					supplies.select(this.cursor - 2 - 1);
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
			// The right key goes back to the overview, then the first matching tutorial step runs.
			// A pair such as !unlockFlags[9] && unlockFlags[11] means hint 9 has been shown but
			// hint 11 not yet.
			if (this.showRightKey && keyCode == -7) {
				changeState(0);
				if (!unlockFlags[9] && unlockFlags[11]) {
					this.simulator.growAll(this.tanks.fishByTank[this.currentTank], 1);
					this.showLeftKey = false;
					stage++;
					return;
				}
				if (unlockFlags[14] && !unlockFlags[13]) {
					cooldownEnd = (GameSave.elapsedSeconds() + 3L);
					this.simulator.maybeFallSick(this.tanks.fishByTank[this.currentTank][1], 0);
					this.showRightKey = true;
					this.showLeftKey = false;
					stage++;
					return;
				}
				if (!unlockFlags[20] && unlockFlags[21]) {
					cooldownEnd = (GameSave.elapsedSeconds() + 3L);
					queueHint(21);
					this.allowedIcon = -1;
					this.showLeftKey = false;
					return;
				}
				if (!unlockFlags[21] && unlockFlags[22]) {
					cooldownEnd = (GameSave.elapsedSeconds() + 3L);
					queueHint(22);
					this.allowedIcon = -1;
					this.showLeftKey = false;
					return;
				}
				break;
			}
			// The left key or FIRE opens the action row for the selected fish.
			if (this.showLeftKey && (keyCode == -6 || gameAction == Canvas.FIRE)) {
				changeState(2);
				return;
			}

			switch (gameAction) {
			case Canvas.UP:
			case Canvas.LEFT:
			case Canvas.RIGHT:
			case Canvas.DOWN:
				this.drawFlags |= 1;
				this.tanks.moveSelection(gameAction);
				setMessage(this.tanks.getSelected(this.currentTank).buildName((byte) 70), -1L);
				// In the tutorial the left key is hidden or shown by position. Between hints 9 and
				// 11 it needs the pool slot, after the 3-second cooldown; between hints 19 and 20
				// it needs any other slot.
				if (tutorialOn) {
					this.drawFlags |= 2;
					if (!unlockFlags[9] && unlockFlags[11] && this.tanks.selected != CardGrid.SLOT_POOL
							|| !unlockFlags[19] && unlockFlags[20] && this.tanks.selected == CardGrid.SLOT_POOL) {
						this.showLeftKey = false;
						break;
					}
					if (!unlockFlags[9] && unlockFlags[11] && this.tanks.selected == CardGrid.SLOT_POOL
							&& cooldownEnd <= GameSave.elapsedSeconds()
							|| !unlockFlags[19] && unlockFlags[20] && this.tanks.selected != CardGrid.SLOT_POOL)
						this.showLeftKey = true;
				}
				break;
			}
			return;
		case 2:
			if (this.showRightKey && keyCode == -7) {
				changeState(1);
				return;
			}

			if (this.showLeftKey && (keyCode == -6 || gameAction == Canvas.FIRE)) {
				if (tutorialOn && this.cursor != this.allowedIcon)
					return;
				switch (this.cursor) {
				case 0:
				case 1:
				case 2:
					// The cursor value is copied before changeState(1), which can itself call
					// changeState(0) and restore a different cursor.
					byte targetTank = this.cursor;
					changeState(1);
					// Tank 1 stays locked until supply item 24 is owned.
					if (targetTank == 1 && !supplies.hasItem(24)) {
						setMessage(font.getTextRow(214), 3L);
						break;
					}
					// Moving a fish into its own tank does nothing, except for the isolated fish
					// in slot 18.
					if (targetTank == this.currentTank && this.tanks.selected != CardGrid.SLOT_POOL)
						return;
					// A full target tank shows text row 220 for 3 seconds instead.
					if (this.tanks.hasRoomInTank(targetTank)) {
						Fish2 fish;
						if (this.tanks.selected == CardGrid.SLOT_POOL)
							fish = this.isolatedFish;
						else
							fish = this.tanks.fishByTank[this.currentTank][this.tanks.selected];
						// The card is added to the target before it is removed from the source, so
						// it is never in neither tank.
						this.tanks.addFishToTank(fish, targetTank);
						// A young, living fish moved into tank 2 queues hint 30.
						if ((targetTank == 2)
								&& (!fish.isAdult())
								&& (fish.isAlive()))
							queueHint(30);
						this.tanks.removeFish(this.tanks.selected, this.currentTank);
						this.tanks.moveSelection(Canvas.RIGHT);
						setMessage(this.tanks.getSelected(this.currentTank).buildName((byte) 70),
								-1L);
						if (tutorialOn)
							stage = 22;
						// Once the last fish has left the tank and there is no isolated fish, the
						// fish view is left for the overview.
						if (this.tanks.fishCounts[this.currentTank] == 0 && this.isolatedFish.lastUpdate < 0L) {
							changeState(0);
							if ((!unlockFlags[21]) && (unlockFlags[22])) {
								cooldownEnd = (GameSave.elapsedSeconds() + 3L);
								queueHint(22);
								this.allowedIcon = -1;
								this.showLeftKey = false;
							}
						}
						break;
					}
					setMessage(font.getTextRow(220), 3L);
					break;
				// With an isolated fish present, picking the pool slot puts it back (state 9) and
				// picking another fish breeds (state 10). With none, the selected fish is isolated
				// (state 11).
				case 7:
					changeState(1);
					if (this.isolatedFish.lastUpdate >= 0L) {
						if (this.tanks.selected == CardGrid.SLOT_POOL) {
							changeState(9);
							break;
						}
						changeState(10);
						break;
					}
					changeState(11);
					break;
				// State 13 removes a dead fish at once or asks for confirmation.
				case 8:
					changeState(13);
					break;
				case 9:
					// The price editor opens only for a fish that is both adult and alive.
					// Otherwise a reason text is shown for 3 seconds.
					if ((this.tanks.getSelected(this.currentTank).isAdult())
							&& (this.tanks.getSelected(this.currentTank).isAlive()))
						changeState(5);
					else {
						changeState(1);
						setMessage(font.getTextRow(257), 3L);
					}
					if (!this.tanks.getSelected(this.currentTank).isAdult()) {
						setMessage(font.getTextRow(257), 3L);
						break;
					}
					if (!this.tanks.getSelected(this.currentTank).isAlive())
						setMessage(font.getTextRow(322), 3L);
					break;
				}
				return;
			}

			// Left and right walk the order 0, 1, 2, 9, 7, 8. For example, RIGHT from 2 lands on
			// 9, then 7, then 8.
			switch (gameAction) {
			case Canvas.LEFT:
				if (this.cursor == 9)
					this.cursor = 2;
				else if (this.cursor == 7)
					this.cursor = 9;
				else if (this.cursor > 0)
					this.cursor -= 1;
				this.drawFlags = -1;
				break;
			case Canvas.RIGHT:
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
			// The left key confirms the removal and counts it in GameSave.stats[1]. Browsing
			// continues only while the tank or the pool still holds a fish.
			if (keyCode == -6) {
				this.tanks.removeFish(this.tanks.selected, this.currentTank);
				this.tanks.moveSelection(Canvas.RIGHT);
				GameSave.stats[1] += 1;
				if ((this.tanks.fishCounts[this.currentTank] != 0) || (this.isolatedFish.lastUpdate >= 0L)) {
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
			if ((keyCode == -6) || (keyCode == -7) || (gameAction == Canvas.FIRE)) {
				// The left soft key or the centre key stores the edited price into the price
				// table (CropSimulator.prices). The right soft key leaves without storing.
				if ((keyCode == -6) || (gameAction == Canvas.FIRE))
					CropSimulator.prices[this.tanks.getSelected(this.currentTank).getStat(0x01)][(this.tanks
							.getSelected(this.currentTank).getStat(0x02))] = this.editedPrice;
				else if (tutorialOn)
					this.showLeftKey = false;
				changeState(1);
			}

			// holding the key speeds up the change
			int step = 1;
			// Only up and down take part in the repeat run; the soft keys and FIRE leave the
			// counter alone.
			if ((gameAction == Canvas.UP) || (gameAction == Canvas.DOWN)) {
				// Presses less than 500 ms apart count as a run. After more than 10 of them, each
				// step changes the price by 2.
				if (this.lastKeyTime + 500L > System.currentTimeMillis()) {
					if (this.repeatCount > 10)
						step = 2;
				} else
					this.repeatCount = 0;
				this.lastKeyTime = System.currentTimeMillis();
				this.repeatCount += 1;
			}

			switch (gameAction) {
			case Canvas.UP:
				int maxAmount = 999;
				// While the tutorial runs, the limit is 2*marketValue-1. For example, a market
				// value of 5 caps the price at 9.
				if (tutorialOn)
					maxAmount = 2
							* CropSimulator.marketValues[this.tanks.getSelected(this.currentTank).getStat(0x01)][(this.tanks
									.getSelected(this.currentTank).getStat(0x02))]
							- 1;
				// Steps past the limit stop at it. For example, step 2 from 998 gives 999.
				if (this.editedPrice + step <= maxAmount)
					this.editedPrice += step;
				else
					this.editedPrice = maxAmount;
				break;
			case Canvas.DOWN:
				// The price never goes below 1.
				if (this.editedPrice - step >= 1)
					this.editedPrice -= step;
				else
					this.editedPrice = 1;
				break;
			}
			return;
		case 6:
			// Leaving the sale view clears the sold fish; in the tutorial hints 26 and 27 follow.
			if ((keyCode == -6) && (this.showLeftKey)) {
				changeState(0);
				this.tanks.clearFish(this.soldFish);
				if (tutorialOn) {
					queueHint(26);
					queueHint(27);
				}
			}
			break;
		case 27:
			if (keyCode == -7)
				setSuspended(true);
			switch (gameAction) {
			case Canvas.LEFT:
				if (this.cursor > 0) {
					if (lastCursor == -1)
						lastCursor = this.cursor;
					this.cursor = (byte) (this.cursor - 1);
				}
				break;
			case Canvas.RIGHT:
				// State 27 lets the cursor reach only the three tank tabs.
				if (this.cursor < 2) {
					if (lastCursor == -1)
						lastCursor = this.cursor;
					this.cursor = (byte) (this.cursor + 1);
				}
				break;
			case Canvas.FIRE:
				if (lastCursor == this.cursor)
					lastCursor = -1;
				switch (this.cursor) {
				case 0:
				case 1:
				case 2:
					// The locked tab 1 opens hint 29 as a paged panel instead of switching.
					if (this.cursor == 1 && !supplies.hasItem(24))
						showHint(3, 29);
					else if (this.currentTank != this.cursor) {
						this.currentTank = this.cursor;
						this.tanks.currentTank = this.currentTank;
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

	/**
	 * Sets screenState, then runs that state's setup. Transient states such as 7, 8, 9, 10, 11, 12
	 * and 25 end by writing screenState directly, so the target state's own setup does not run.
	 */
	private void changeState(int newState) {
		this.screenState = newState;
		switch (this.screenState) {
		case 0:
			// Leaving arrange mode sends each present, dead fish gliding to y=129 in 30 steps,
			// keeping its x from the integer part of posX.
			if (this.tanks.arranged) {
				this.tanks.arranged = false;
				for (int i = 0; i < this.tanks.fishByTank[this.currentTank].length; i++) {
					Fish2 fish = this.tanks.fishByTank[this.currentTank][i];
					if ((fish.lastUpdate < 0L) || (fish.isAlive()))
						continue;
					fish.glideTo(fish.posX >> 16, 129, 30);
				}
			}
			// The left key is hidden first and shown again only when there is a fish to browse.
			setPrompt(false, 293, true, 40);
			if ((this.tanks.fishCounts[this.currentTank] > 0) || (this.isolatedFish.lastUpdate >= 0L))
				setPrompt(true, 293, true, 40);
			this.cursor = this.savedCursor;
			this.idleDeadline = 0L;
			// -1 clears the fish selection, so drawMessage shows nothing outside states 6 and 27.
			this.tanks.selected = -1;
			if (this.panelOpen)
				this.panelOpen = false;
			this.drawFlags = -1;
			return;
		case 1:
			setMessage(this.tanks.getSelected(this.currentTank).buildName((byte) 70), -1L);
			this.tanks.highlightColor = 16776960;
			setPrompt(true, 50, true, 46);
			if ((this.panelOpen) && (this.menuKind == 0))
				this.panelOpen = false;
			// An empty tank with no isolated fish falls straight back to the overview after this
			// setup.
			if ((this.tanks.fishCounts[this.currentTank] == 0) && (this.isolatedFish.lastUpdate < 0L))
				changeState(0);
			// Browsing starts the 15-second idle timeout that update checks.
			this.idleDeadline = (GameSave.elapsedSeconds() + 15L);
			this.drawFlags = -1;
			return;
		case 2:
			setMessage(font.getTextRow(35), -1L);
			this.tanks.highlightColor = 11974326;
			// The action row opens with the message box, icon 9, selected.
			this.cursor = 9;

			// At most one tutorial step applies, taken in this order.
			if (unlockFlags[7])
				queueHint(7);
			else if ((unlockFlags[12]) && (this.tanks.getSelected(this.currentTank).isAdult()))
				queueHint(12);
			else if ((!unlockFlags[18]) && (unlockFlags[19]))
				this.allowedIcon = 7;
			else if ((!unlockFlags[21]) && (unlockFlags[22]))
				this.allowedIcon = 2;

			this.drawFlags = -1;// full render, even if small transitions happen
			return;
		case 4:
			// Opens a mode 0 panel, which the key handler does not page, with title row 38, body
			// row 39 and hint id 55, so stage becomes 55.
			openPanel(0, 38, 39, 55);
			setPrompt(true, 42, true, 43);
			return;
		case 5:
			setPrompt(true, 47, true, 307);
			// Editing starts from the price already stored for this species and variant.
			this.editedPrice = CropSimulator.prices[this.tanks.getSelected(this.currentTank).getStat(0x01)][(this.tanks
					.getSelected(this.currentTank).getStat(0x02))];
			if (this.panelOpen) {
				this.panelOpen = false;
				this.drawFlags = -1;
			}
			queueHint(13);
			this.idleDeadline = 0L;
			return;
		case 6:
			// Finishing supplies and flushing the queued action first applies them to the tank
			// being left before the view moves to tank 2.
			supplies.finish();
			flushAction();
			this.savedCursor = this.cursor;
			if (unlockFlags[26])
				setPrompt(false, 49, false, 46);
			else
				setPrompt(true, 49, false, 46);

			setMessage(font.getTextRow(206), -1L);
			queueHint(25);
			cooldownEnd = (GameSave.elapsedSeconds() + 3L);
			this.timerActive = true;
			this.levelBars = 0;
			this.currentTank = 2;
			this.tanks.currentTank = this.currentTank;
			this.timeoutAt = (System.currentTimeMillis() + 350L);

			// Counts the fish in tank 2 that are both adult and alive, for the sales level.
			int liveAdults = 0;
			for (int i = 0; i < this.tanks.fishByTank[this.currentTank].length; i++) {
				if ((this.tanks.fishByTank[this.currentTank][i].isAdult())
						&& (this.tanks.fishByTank[this.currentTank][i].isAlive())) {
					liveAdults++;
				}
			}

			// Worked example: nothing owned, nextInt gives 0, 3 live adults and getLevel(8) =
			// 1 give 4 + 0 + (0+2+1)*2 = 10. update then fills 10/6 = 1 bar.
			this.salesLevel = (4 + (countOwned(18) + countOwned(19) + countOwned(20) + countOwned(22)
					+ countOwned(21) + countOwned(23) + countOwned(12) * 2)
					+ (random.nextInt(2) + 2 + (liveAdults / 3)) * (supplies.getLevel(8) * 2));
			return;
		case 7:
			supplies.finish();
			flushAction();
			this.tanks.arranged = true;
			this.tanks.rebuildSlots();
			this.tanks.selected = -1;
			this.tanks.cursor = -1;
			// Owning supply item 12 on tank 0 sends the walker away while arranging.
			if (supplies.hasItem(12) && this.currentTank == 0) {
				// move off towards the nearer screen edge
				int targetX = 220;
				// Left half of the screen exits to x=-21; otherwise it exits to x=220.
				if (supplies.mover.posX >> 16 < 208 - (supplies.mover.posX >> 16))
					targetX = -21;
				// The walker glides to y=139 in 10 steps.
				supplies.mover.glideTo(targetX, 139, 10);
			}
			// Arranging stays in state 0 with tanks.arranged set, so the state-0 setup is skipped.
			this.screenState = 0;
			return;
		case 8:
			if (this.cursor == 1 && !supplies.hasItem(24))
				showHint(3, 29);
			else if (this.currentTank != this.cursor) {
				supplies.finish();
				flushAction();
				this.currentTank = this.cursor;
				this.tanks.currentTank = this.currentTank;
				setPrompt(false, 293, true, 40);
				// In the tutorial the left key stays hidden after a tank switch.
				if (((this.tanks.fishCounts[this.currentTank] > 0) || (this.isolatedFish.lastUpdate >= 0L))
						&& (!tutorialOn))
					setPrompt(true, 293, true, 40);
				// Tanks 2 and 0 each queue their one-shot hint, 23 and 28, after a 3-second
				// cooldown.
				if (this.currentTank == 2) {
					cooldownEnd = (GameSave.elapsedSeconds() + 3L);
					queueHint(23);
				} else if (this.currentTank == 0) {
					cooldownEnd = (GameSave.elapsedSeconds() + 3L);
					queueHint(28);
				}
				this.drawFlags = -1;
			}
			this.screenState = 0;
			return;
		case 9:
			setMessage(this.tanks.getSelected(this.currentTank).buildName((byte) 70), -1L);
			if (this.tanks.hasRoomInTank(this.currentTank)) {
				// addFishToTank returns the new slot, which becomes the selection and the cursor.
				this.tanks.selected = this.tanks.addFishToTank(this.isolatedFish, this.currentTank);
				this.tanks.highlightColor = 16776960;
				// Removing SLOT_POOL empties the pool once its fish sits in the tank.
				this.tanks.removeFish(CardGrid.SLOT_POOL, this.currentTank);
				this.tanks.cursor = this.tanks.selected;
				if ((!unlockFlags[9]) && (unlockFlags[11])) {
					this.showRightKey = true;
					this.showLeftKey = false;
					this.drawFlags |= 2;
					this.allowedIcon = -1;
				}
			} else {
				setMessage(font.getTextRow(220), 3L);
			}
			queueHint(10);
			this.screenState = 1;
			return;
		case 10:
			setMessage(this.isolatedFish.buildName((byte) 70), -1L);
			// Checks run in order: already breeding, sick, both adult, then both alive. Each
			// failure shows a reason for 3 seconds.
			if (this.isolatedFish.isBreeding()) {
				setMessage(font.getTextRow(323), 3L);
			} else if (this.isolatedFish.isSick()) {
				setMessage(font.getTextRow(258), 3L);
			} else if ((this.isolatedFish.isAdult())
					&& (this.tanks.fishByTank[this.currentTank][this.tanks.selected].isAdult())) {
				if ((this.isolatedFish.isAlive())
						&& (this.tanks.fishByTank[this.currentTank][this.tanks.selected].isAlive())) {
					Fish2 fish = this.tanks.fishByTank[this.currentTank][this.tanks.selected];
					if (fish.isAdult()) {
						// The isolated fish starts breeding with the tank fish's stat 0x02 and
						// stat 0x01.
						CardGrid.startBreeding(this.isolatedFish, fish.getStat(0x02), fish.getStat(0x01));
						queueHint(20);
					}
				} else {
					setMessage(font.getTextRow(322), 3L);
				}
			} else {
				setMessage(font.getTextRow(257), 3L);
			}
			// Breeding returns to browsing with the pool slot selected.
			this.screenState = 1;
			this.tanks.selected = CardGrid.SLOT_POOL;
			this.tanks.cursor = CardGrid.SLOT_POOL;
			return;
		case 11:
			// isolateSelected moves the selected fish into the pool slot.
			this.tanks.isolateSelected(this.isolatedFish, this.currentTank);
			setMessage(this.isolatedFish.buildName((byte) 70), -1L);
			this.tanks.selected = CardGrid.SLOT_POOL;
			if (unlockFlags[8]) {
				queueHint(8);
				cooldownEnd = (GameSave.elapsedSeconds() + 3L);
				this.showLeftKey = false;
				this.showRightKey = false;
				this.drawFlags |= 2;
			} else if ((unlockFlags[19]) && (this.isolatedFish.isAdult())) {
				queueHint(19);
				this.showLeftKey = false;
				this.drawFlags |= 2;
			}
			this.screenState = 1;
			return;
		case 12:
			supplies.finish();
			flushAction();
			// The overview stays behind while MainCanvas receives command 6.
			MainCanvas.pendingCommand = 6;
			this.savedCursor = this.cursor;
			this.screenState = 0;
			break;
		case 13:
			// A dead fish is removed without confirmation and counted in GameSave.stats[1]; a
			// living one goes to the state 4 confirmation.
			if (!this.tanks.getSelected(this.currentTank).isAlive()) {
				GameSave.stats[1] += 1;
				if (this.tanks.selected == CardGrid.SLOT_POOL)
					this.tanks.clearFish(this.isolatedFish);
				else
					this.tanks.removeFish(this.tanks.selected, this.currentTank);
				this.tanks.moveSelection(Canvas.RIGHT);
				if (this.tanks.fishCounts[this.currentTank] == 0 && this.isolatedFish.lastUpdate < 0L) {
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
					this.showLeftKey = false;
					return;
				}
				changeState(0);
				return;
			}
			// Any saved state other than 27 is restored as is.
			break;
		case 27:
			// Runs the normal state-0 setup first, then overrides the message and prompt when save
			// byte 1 is 22.
			changeState(0);
			if (GameSave.getSaveByte(1) == 22) {
				setMessage(font.getTextRow(22), -1L);
				this.screenState = 27;
				this.cursor = 0;
				this.showLeftKey = false;
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the top bar, then the soft-key bar and its labels. The bar is repainted only on a full
	 * redraw or when bit 1 of drawFlags is set.
	 */
	private void drawHud(Graphics g) {
		drawTopBar(g);
		int vertical = 208 - GameSave.stripHeights[5];
		if ((this.drawFlags < 0) || ((this.drawFlags & 0x2) >> 1 == 1)) {
			g.setColor(12221695);
			MainCanvas.drawTiled(g, MainCanvas.assetsSheet, GameSave.stripX[5], GameSave.stripY[5], 0, 208 - GameSave.boxHeights[2], 208, GameSave.stripHeights[5], GameSave.stripTileWidths[5], GameSave.stripHeights[5], GameSave.stripTileWidths[5]);
		}

		if ((this.showRightKey) && ((this.drawFlags < 0) || ((this.drawFlags & 0x2) >> 1 == 1)))
			MainCanvas.drawLabeledBoxAt(g, MainCanvas.assetsSheet, 208, vertical, 54, 2, 3, font.getTextRow(this.rightLabel), 4, 1);

		if ((this.showLeftKey) && ((this.drawFlags < 0) || ((this.drawFlags & 0x2) >> 1 == 1)))
			MainCanvas.drawLabeledBoxAt(g, MainCanvas.assetsSheet, 0, vertical, 54, 0, 2, font.getTextRow(this.leftLabel), -4, 1);
	}

	/**
	 * The counter i runs over all 9 icons in the order cursor uses: 3 tabs 21 pixels apart, 4
	 * supply icons from x=68 every 18 pixels, and 2 buttons from x=146 every 31 pixels. Outside a
	 * full redraw, only icons touched by the cursor move or the highlight are repainted.
	 */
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
				// Tab 1 gets a different fill while supply item 24 is not owned.
				if ((!supplies.hasItem(24)) && (row == 1))
					g.setColor(7111047);
				g.fillRect(0 + row * 21 + 1, 2, 19, 22);
				MainCanvas.assetsSheet.drawFrame(g, GameSave.tabIconX[row], GameSave.tabIconY[row],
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

	private void drawTopBar(Graphics g) {
		SpriteSheet sprite = MainCanvas.assetsSheet;
		byte tank = this.currentTank;

		if (this.drawFlags < 0) {
			g.setColor(816864);
			g.fillRect(0, 0, 208, 28);
		}

		// In state 1 the whole top bar is the message box, repainted on a full redraw or bit 0 of
		// drawFlags.
		if (this.screenState == 1) {
			if ((this.drawFlags < 0) || ((this.drawFlags & 0x1) >> 0 == 1)) {
				drawMessage(g);
				return;
			}
		} else {
			drawTopIcons(g);

			if ((tutorialOn) || (this.screenState == 27))
				greyOutIcons(g);

			if ((this.drawFlags < 0) || (lastCursor != this.cursor) || (supplies.active)) {
				drawMessage(g);
				if (this.screenState == 0) {
					// Inventory indices are cursor values minus 3, because supply icons start at
					// index 3.
					if (this.highlight != -1)
						SlotManager.drawInventory(g, this.cursor - 3, this.highlight - 3, this.drawFlags < 0);
					else
						SlotManager.drawInventory(g, lastCursor - 3, this.cursor - 3, this.drawFlags < 0);
				}

				// The small black mark sits on the tab of the current tank.
				if ((this.drawFlags < 0) || (this.cursor == tank) || (lastCursor == tank)
						|| (this.highlight == tank)) {
					g.setColor(0);
					g.fillRect(0 + this.currentTank * 21 + 7, 15, 6, 5);
				}

				// The sale view covers both buttons with the coin count, capped at 999999 to fit
				// six digits, and returns before the buttons are drawn.
				if (this.screenState == 6) {
					MainCanvas.drawLabeledBox(g, MainCanvas.assetsSheet, 146, 1, 60, 0, 9, null);
					font.currentSet = 2;
					font.glyphRow = 1;
					font.drawEntry(g, 145, 176, 0, Graphics.TOP | Graphics.HCENTER);
					int moneyTxt = GameSave.coins;
					if (moneyTxt > 999999)
						moneyTxt = 999999;
					font.drawText(g, BitmapFont.encode("" + moneyTxt), 176,
							1 + font.getLineHeight() - font.getOffsetY(2) - 2, Graphics.TOP | Graphics.HCENTER);
					return;
				}
			}

			// Nothing moved and nothing blinks, so the buttons and frame stay as drawn.
			if ((this.drawFlags >= 0) && (lastCursor == this.cursor) && (this.highlight == -1))
				return;

			int i;
			int row;
			// Frame choice for the buttons: in states 1 and 2, button 7 shows frame 4 with no
			// isolated fish, 5 with the pool selected in state 2, otherwise 2, and button 8 shows
			// frame 3. In other states the frames are 0 and 1.
			switch (this.screenState) {
			case 1:
			case 2:
				if (this.isolatedFish.lastUpdate < 0L)
					i = 4;
				else if ((this.screenState == 2) && (this.tanks.selected == CardGrid.SLOT_POOL))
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
				sprite.drawFrame(g, GameSave.buttonIconX[i], GameSave.buttonIconY[i], 152, 2,
						GameSave.buttonIconWidths[i], GameSave.buttonIconHeights[i]);
			}

			if ((this.drawFlags < 0) || ((this.cursor != lastCursor) && ((this.cursor == 8) || (lastCursor == 8)))
					|| (this.highlight == 8)) {
				sprite.drawFrame(g, GameSave.buttonIconX[row], GameSave.buttonIconY[row], 183, 2,
						GameSave.buttonIconWidths[row], GameSave.buttonIconHeights[row]);
			}

			// The yellow cursor frame shows only without a panel; during a panel the white
			// highlight frame blinks instead.
			if ((this.screenState == 2) || (this.screenState == 0) || (this.screenState == 27)) {
				if (!this.panelOpen) {
					g.setColor(16776960);
					drawSelection(g, this.cursor);
				}
			} else if ((this.panelOpen) && (this.highlightOn)) {
				g.setColor(16777215);
				drawSelection(g, this.highlight);
			}
		}
	}

	/**
	 * Outlines icon idx with the same spacing drawTopIcons uses. For example, idx 4 is framed at x
	 * = 68 + (4 - 3) * 18 = 86 and idx 8 at x = 146 + 31 = 177.
	 */
	private static void drawSelection(Graphics g, int idx) {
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
	private void greyOutIcons(Graphics g) {
		int i = 0;
		for (int row = 0; row < 3; row++) {
			// Tabs are left ungreyed in state 27, the state whose cursor only moves among the
			// tabs.
			if ((this.drawFlags < 0 || this.cursor != lastCursor && (i == this.cursor || i == lastCursor))
					&& i != this.allowedIcon && i != this.highlight && this.screenState != 27)
				greyOut(g, 0 + row * 21 + 1, 2, 19, 22);
			i++;
		}

		// States 2 and 27 leave the supply icons alone but still step i by 4, so the button
		// indices stay 7 and 8.
		if ((this.screenState != 2) && (this.screenState != 27)) {
			for (int row = 0; row < 4; row++) {
				if ((this.drawFlags < 0 || this.cursor != lastCursor && (i == this.cursor || i == lastCursor))
						&& i != this.allowedIcon && i != this.highlight)
					greyOut(g, 68 + row * 18 + 1, 2, 15, 22);
				i++;
			}
		} else
			i += 4;

		for (int row = 0; row < 2; row++) {
			if ((this.drawFlags < 0 || this.cursor != lastCursor && (i == this.cursor || i == lastCursor))
					&& i != this.allowedIcon && i != this.highlight)
				greyOut(g, 146 + row * 31 + 1, 2, 27, 18);
			i++;
		}
	}

	/**
	 * Paints a flat grey box over an icon.
	 */
	public static void greyOut(Graphics g, int x, int y, int w, int h) {
		g.setColor(10066329);
		g.fillRect(x, y, w, h);
	}

	private void drawMessage(Graphics g) {
		// The message shows only in states 6 and 27 or while a slot 0..18 is selected.
		if ((this.screenState == 6) || (this.screenState == 27)
				|| ((this.tanks.selected >= 0) && (this.tanks.selected <= 18))) {
			switch (this.screenState) {
			case 1:
				MainCanvas.drawLabeledBox(g, MainCanvas.assetsSheet, 0, 0, 208, 0, 6, null);
				MainCanvas.drawLabeledBox(g, MainCanvas.assetsSheet, 0 + GameSave.boxCapWidths[6] - 3, 1,
						208 - (GameSave.boxCapWidths[6] << 1) + 6, 0, 1, null);
				break;
			default:
				// Outside state 1 the box lies over the supply icons at x=68, the same area
				// drawSelection frames for index 9.
				MainCanvas.drawLabeledBox(g, MainCanvas.assetsSheet, 68, 1, 71, 0, 5, null);
				break;
			}
			// In tutorial states the box is greyed unless the tutorial allows icon 9.
			if ((tutorialOn) && (this.screenState != 1) && (this.screenState != 27) && (this.screenState != 6)
					&& (9 != this.allowedIcon))
				greyOut(g, 69, 2, 69, 22);
			font.glyphRow = 0;
			// The message is wrapped to 69 pixels and centred on (104, 13).
			if (this.message != null)
				font.drawLines(g, font.wrap(this.message, 69, 0), 104, 13, Graphics.VCENTER | Graphics.HCENTER, -2);
		}
	}

	/**
	 * Runs when a paged hint is confirmed. It shows the next queued hint or closes the panel, then
	 * applies the tutorial step that belongs to the closed hint.
	 */
	private void advanceQueue() {
		// Read the stage before popping the queue. showNextHint runs showHint, which sets stage to
		// the next hint's id, so the switch below has to act on the hint that was just closed.
		int closedHint = stage;
		this.highlightOn = false;
		this.highlight = -1;
		// The panel closes only once the cooldown has passed and the queue is empty; a queued hint
		// takes over the panel instead.
		if (cooldownEnd <= GameSave.elapsedSeconds() && !showNextHint()) {
			this.panelOpen = false;
			this.drawFlags = -1;
			switch (this.screenState) {
			case 0:
				// Soft-key labels are restored to those of the state under the panel.
				if (this.tanks.fishCounts[this.currentTank] <= 0 && this.isolatedFish.lastUpdate < 0L) {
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
		switch (closedHint) {
		case 3:
		case 10:
		case 14:
		case 17:
		case 22:
		case 24:
			// These hints need no follow-up beyond hiding the left key below.
			break;
		// Hint 4 queues hint 5 and ages every fish of the tank by 9.
		case 4:
			cooldownEnd = GameSave.elapsedSeconds() + 3L;
			queueHint(5);
			this.simulator.growAll(this.tanks.fishByTank[this.currentTank], 9);
			this.showLeftKey = false;
			return;
		case 6:
			this.showRightKey = false;
			this.drawFlags = -1;
		// Case 6 falls through here and also ages the fish by 3.
		case 5:
			this.simulator.growAll(this.tanks.fishByTank[this.currentTank], 3);
			this.showLeftKey = true;
			return;
		// Falls through to also hide the right soft key.
		case 19:
			this.showLeftKey = false;
		case 7:
		case 12:
			this.showRightKey = false;
			return;
		// Hint 8 ages the tank by 3 and adds 3 to stat 0 of the isolated fish, pinning it to 0x13
		// once the fish counts as adult.
		case 8:
			this.simulator.growAll(this.tanks.fishByTank[this.currentTank], 3);
			this.isolatedFish.setStat(0, this.isolatedFish.getStat(0) + 3);
			if (this.isolatedFish.isAdult())
				this.isolatedFish.setStat(0, 0x13);
			cooldownEnd = (GameSave.elapsedSeconds() + 3L);
			this.allowedIcon = -1;
			queueHint(9);
			this.showLeftKey = false;
			this.showRightKey = false;
			this.drawFlags = -1;// full render, even if small transitions happen
			return;
		// Hint 9 allows only icon 7 and shows the left key only if the pool slot is selected.
		case 9:
			this.allowedIcon = 7;
			this.showRightKey = false;
			this.showLeftKey = false;
			if (this.tanks.selected == CardGrid.SLOT_POOL)
				this.showLeftKey = true;
			this.drawFlags |= 2;
			return;
		case 11:
			this.showLeftKey = true;
			return;
		case 18:
			this.allowedIcon = -1;
			this.showLeftKey = true;
			return;
		case 23:
			cooldownEnd = (GameSave.elapsedSeconds() + 3L);
			this.allowedIcon = -1;
			queueHint(24);
			this.showLeftKey = false;
			return;
		// Hint 25 restarts the cooldown and then hides the left key below.
		case 25:
			cooldownEnd = (GameSave.elapsedSeconds() + 3L);
			break;
		// Ending the tutorial adds the starter fish and schedules the first periodic update
		// one minute (scaled by speed) ahead.
		case 27:
			// tutorial finished
			tutorialOn = false;
			this.simulator.addStarterFish(this.tanks, 0);
			if (GameSave.getSaveByte(1) == 22)
				changeState(27);

			// The canvas autosave time is moved back 300000 ms, five minutes.
			display.lastAutosaveTime = System.currentTimeMillis() - 300000L;
			this.nextUpdateTime = (GameSave.elapsedSeconds() + 60 * GameSave.speedFactor());
		// Hints without a case, and hint 27 after its work, leave the soft keys as they are.
		default:
			return;
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
			// Rare-fish hints suspend this screen and pass index 0..6 to StateScreen before
			// posting command 9.
			super.setSuspended(true);
			StateScreen.selectedIndex = closedHint - 36;
			MainCanvas.pendingCommand = 9;
			return;
		}
		// Reached only from the cases that break.
		this.showLeftKey = false;
	}

	/**
	 * Opens fish browsing (state 1) from outside this class, selecting the first fish or the pool.
	 */
	public final void startBrowsing() {
		// The first fish gets focus, or the isolated fish (slot 18) when the tank is empty.
		if (this.tanks.fishCounts[this.currentTank] > 0) {
			this.tanks.selected = 0;
			this.tanks.cursor = 0;
		} else {
			this.tanks.selected = CardGrid.SLOT_POOL;
			this.tanks.cursor = CardGrid.SLOT_POOL;
		}

		setMessage(this.tanks.getSelected(this.currentTank).buildName((byte) 70), -1L);
		// Outside the tutorial both keys show. In the tutorial the right key stays hidden, and
		// both are hidden while hint 6 is still unseen.
		setPrompt(true, 50, false, 46);
		if (!tutorialOn)
			setPrompt(true, 50, true, 46);
		else if (unlockFlags[6]) {
			cooldownEnd = (GameSave.elapsedSeconds() + 3L);
			queueHint(6);
			setPrompt(false, 50, false, 46);
		}
		this.screenState = 1;
		this.tanks.highlightColor = 16776960;
		this.savedCursor = this.cursor;
		// -1 leaves no top-bar icon selected while browsing.
		this.cursor = -1;

		if (!tutorialOn)
			this.idleDeadline = (GameSave.elapsedSeconds() + 15L);

		this.drawFlags = -1;// full render, even if small transitions happen
	}

	/**
	 * Runs the state setup, loads asset groups 0 and 1, may queue hint 17, then forces a full
	 * redraw and recomputes the card layout.
	 */
	protected final void enter(int mode) {
		changeState(mode);
		MainCanvas.loadAssets(0);
		MainCanvas.loadAssets(1);
		// Hint 17 waits until hint 16 has been seen and supply item 1 is owned.
		if ((!unlockFlags[16]) && (unlockFlags[17]) && (supplies.hasItem(1))) {
			cooldownEnd = (GameSave.elapsedSeconds() + 3L);
			this.showLeftKey = false;
			this.allowedIcon = -1;
			queueHint(17);
		}
		this.drawFlags = -1;// full render, even if small transitions happen
		tanks.computeLayout();
	}

	/**
	 * Remembers the state; a later changeState(26) restores it.
	 */
	protected final void exit() {
		this.previousState = this.screenState;
		this.screenState = 26;
	}

	protected final void update() {
		// A queued care action is applied before anything else moves.
		flushAction();
		// Fish, cards and the walker freeze while a panel is open; supplies still tick.
		if (!this.panelOpen) {
			this.tanks.update();
			// The walker moves only on tank 0 in the overview states.
			if (supplies.hasItem(12) && this.currentTank == 0
					&& (this.screenState == 0 || this.screenState == 27)) {
				supplies.mover.move(30000, 16760, 200, 20000, 28, 139, true);
				supplies.mover.advance(65536);
			}
		}
		supplies.tick();

		this.frameTime = GameSave.elapsedSeconds();
		// Each pass schedules the next 300 seconds later. For example, a pass at 1000 sets 1300.
		if (this.nextUpdateTime <= this.frameTime) {
			this.nextUpdateTime = (300L + this.frameTime);
			// A pass runs the isolated fish (if alive), every tank and the supply progress.
			if (!this.tanks.arranged) {
				if (this.isolatedFish.isAlive())
					this.simulator.updateIsolatedFish(this.isolatedFish);

				this.simulator.updateAll(this.tanks);
				supplies.advanceProgress();
			} else {
				// retry sooner while the cards are being played
				this.nextUpdateTime = (10L + this.frameTime);
			}
		}

		// Outside the tutorial, 15 idle seconds return to the overview, except in a hint or the
		// price editor.
		if ((!tutorialOn) && (this.idleDeadline != 0L) && (this.idleDeadline < this.frameTime) && (!this.panelOpen)
				&& (this.screenState != 5))
			changeState(0);

		// This block measures time in milliseconds.
		if (this.screenState == 6) {
			this.frameTime = System.currentTimeMillis();
			if (!this.panelOpen) {
				if (this.timerActive) {
					if (this.timeoutAt < this.frameTime) {
						// Example: salesLevel 13 gives 13 / 6 = 2 bars, lit 350 ms apart;
						// salesLevel 5 gives 0 and stops after one bar.
						this.levelBars += 1;
						// The bar timer stops once levelBars reaches salesLevel/6, or after the
						// first bar when that quotient is 0. After that a 5-second wait runs
						// before trySell is tried.
						if ((this.levelBars != this.salesLevel / 6) && (this.salesLevel / 6 != 0))
							this.timeoutAt = (this.frameTime + 350L);
						else {
							this.timerActive = false;
							this.timeoutAt = (5000L + this.frameTime);
						}
					}
				} else if (this.timeoutAt <= this.frameTime
						&& this.simulator.trySell(this.salesLevel, this.tanks, 2)) {
					this.timeoutAt = (5000L + this.frameTime);
					setMessage(this.soldFish.buildName((byte) 70), -1L);
				} else if (this.timeoutAt <= this.frameTime) {
					// No sale: a customer may comment on a fish of the sales tank instead.
					int row = this.simulator.chooseComment(this.salesLevel, this.tanks, 2);
					// A negative row means no comment; the next attempt then comes on the next
					// frame.
					if (row >= 0) {
						this.timeoutAt = (5000L + this.frameTime);
						setMessage(font.getTextRow(row), 3L);
						// Picks the customer drawn by drawStatBars; setMessage has just reset it,
						// so it must follow that call.
						this.customer = this.random.nextInt(6);
					}
				}
			}
		}

		// Back to seconds for the hint and message deadlines.
		this.frameTime = GameSave.elapsedSeconds();
		if (this.panelOpen) {
			if (this.highlight != -1) {
				// The phase flips when blinkTimer is 0, 5, 10 and so on, and -2 in lastCursor
				// forces the icons to repaint.
				if (this.blinkTimer % 5 == 0) {
					this.highlightOn = (!this.highlightOn);
					lastCursor = -2;
				}
				this.blinkTimer += 1;
			}
		} else if (cooldownEnd <= this.frameTime)
			showNextHint();
		// An expired timed message returns to messageBackup. A null backup is ignored by
		// setMessage, so the expired text stays.
		if ((this.messageDeadline > 0L) && (this.frameTime >= this.messageDeadline)) {
			this.messageDeadline = -1L;
			setMessage(this.messageBackup, -1L);
		}
	}

	/**
	 * Clears the play area between the top bar and the soft-key strip. showTank decides whether
	 * the tank image is drawn over it.
	 */
	public static void drawScene(Graphics g, byte tank, boolean showTank) {
		g.setColor(816864);
		g.fillRect(0, 28, 208, 180 - GameSave.stripHeights[5]);

		if (showTank)
			g.drawImage(MainCanvas.tankImages[tank], 0, 28, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Holds one action for flushAction. A second request flushes the first at once, so none is
	 * dropped.
	 */
	public final synchronized void requestAction(int action) {
		if (this.pending)
			flushAction();
		this.pending = true;
		this.queuedAction = action;
	}

	/**
	 * Applies the queued action once. Codes 0 and 1 cure (1 also steps stage), 2..4 are care
	 * actions, 5..7 and 50 trigger events, 11 stops gliding, and 26..28 shake and feed.
	 */
	public final synchronized void flushAction() {
		if (this.pending) {
			switch (this.queuedAction) {
			case 0:
				this.simulator.cureDisease(this.tanks, 1, this.currentTank);
				break;
			case 1:
				this.simulator.cureDisease(this.tanks, 2, this.currentTank);
				stage += 1;
				break;
			case 2:
			case 3:
			case 4:
				this.simulator.applyCareActions(this.tanks, this.queuedAction, this.currentTank);
				break;
			// Falls through so the tutorial step also runs triggerEvent, with queuedAction
			// still 50.
			case 50:
				// Code 50 queues hint 3 and puts the next simulation pass one speed-scaled minute
				// ahead.
				cooldownEnd = (GameSave.elapsedSeconds() + 3L);
				queueHint(3);
				stage += 1;
				this.nextUpdateTime = (GameSave.elapsedSeconds() + 60 * GameSave.speedFactor());
			case 5:
			case 6:
			case 7:
				this.simulator.triggerEvent(this.tanks, this.queuedAction, this.currentTank);

				// In the tutorial, and when save byte 1 is 22, the left key stays hidden after an
				// event.
				setPrompt(false, 293, true, 40);
				if (!tutorialOn && GameSave.getSaveByte(1) != 22)
					setPrompt(true, 293, true, 40);
				break;
			case 11:
				this.tanks.stopGliding();
				// Hint 4 needs at least one fish in the tank.
				if ((unlockFlags[4]) && (this.tanks.fishCounts[this.currentTank] > 0)) {
					queueHint(4);
					cooldownEnd = (GameSave.elapsedSeconds() + 3L);
				}
				break;
			// Falls through to the same shaking and feeding as 27 and 28.
			case 26:
				stage = 4;
			case 27:
			case 28:
				this.tanks.scatterFish(76 - GameSave.colWidths[4], 0, 35);
				CropSimulator.feedTank(this.tanks, this.currentTank);
				break;
			default:
				break;
			}

			// Cleared only after the switch, so requestAction during this run still sees it set.
			this.pending = false;
		}
	}

	protected final void onKeyRepeated(int keyCode) {
		// Auto-repeat is honoured only by the price editor.
		if (this.screenState != 5)
			return;
		int action = MainCanvas.gameAction;

		// Repeats are passed on as presses, which also feed the repeat counter that speeds up the
		// price change.
		if ((action == Canvas.UP) || (action == Canvas.DOWN) || (action == Canvas.LEFT) || (action == Canvas.RIGHT))
			onKeyPressed(keyCode);
	}

	/**
	 * Suspending also finishes supplies and posts command 3 to MainCanvas.
	 */
	public final void setSuspended(boolean flag) {
		super.setSuspended(flag);
		supplies.finish();
		MainCanvas.pendingCommand = 3;
	}

	/**
	 * Returns 1 for an owned supply item and 0 otherwise, for sums such as salesLevel.
	 */
	public static int countOwned(int idx) {
		if (supplies.hasItem(idx))
			return 1;
		return 0;
	}

	protected final int getEnterState() {
		return this.screenState;
	}

	/**
	 * The low 16 bits of packedOffsets give the title row and the high 16 bits the body row, both
	 * plus 0x9C. For example, 0x00050003 gives title 159 and body 161. Ids outside the table are
	 * ignored.
	 */
	private void showHint(int mode, int hintId) {
		if ((hintId < GameSave.packedOffsets.length) && (hintId >= 0))
			openPanel(mode, (GameSave.packedOffsets[hintId] & 0xFFFF) + 0x9C,
					(GameSave.packedOffsets[hintId] >> 16 & 0xFFFF) + 0x9C, hintId);
	}

	/**
	 * Builds the panel contents and size, sets stage to hintId, sets the tutorial highlight and
	 * allowed icon for that step, then opens the panel.
	 */
	private void openPanel(int mode, int titleId, int bodyId, int hintId) {
		int extraTextId = 0;

		if (mode == 3) {
			// Only ids 0..35 are one-shot. Showing one of those hints marks it as seen.
			if (hintId < 36)
				unlockFlags[hintId] = false;
			setPrompt(true, 47, false, 40);
			this.drawFlags = -1;// full render, even if small transitions happen
		}
		if (mode == -1) {
			setPrompt(true, 47, false, 40);
			lastCursor = -2;
		}
		this.pageIndex = 0;
		stage = hintId;
		this.menuKind = mode;
		this.panelHeight = font.getHeightOf(0);
		this.titleLines = font.wrapEntry(titleId, 168, 0);

		// Room for the title lines, one more line and half a line. For example, 2 lines of height
		// 12 give 3 * 12 + 6 = 42.
		this.panelHeight = ((this.titleLines.length + 1) * font.getHeightOf(0) + (font.getHeightOf(0) >> 1));

		this.bodyText = font.getTextRow(bodyId);

		this.highlightOn = true;
		// A blinkTimer of 0 starts the icon blinking in update.
		switch (stage) {
		case 2:
			this.allowedIcon = 6;
			this.highlight = 6;
			this.blinkTimer = 0;
			break;
		case 3:
			this.allowedIcon = 3;
			this.highlight = 3;
			this.blinkTimer = 0;
			break;
		case 7:
			this.allowedIcon = 7;
			this.highlight = 7;
			this.blinkTimer = 0;
			break;
		case 8:
			this.highlight = CardGrid.SLOT_POOL;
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
			this.panelHeight += 30;
			// Rare-fish bodies are assembled from text rows 284 and 285 + (stage - 36), the
			// original body and a "." piece, joined with separator byte 5. The case then falls
			// through and turns the highlight off.
			this.bodyText = BitmapFont.concatWithSeparator(BitmapFont.encode("."), this.bodyText, (byte) 5);
			this.bodyText = BitmapFont.concat(font.getTextRow(285 + stage - 36), this.bodyText);
			this.bodyText = BitmapFont.concatWithSeparator(font.getTextRow(284), this.bodyText, (byte) 5);
		case 9:
		case 19:
		case 20:
		case 31:
		case 46:
		case 55:
			this.highlightOn = false;
			break;
		case 12:
			this.highlight = 9;
			this.allowedIcon = 9;
			this.blinkTimer = 0;
			break;
		case 14:
			this.highlight = 7;
			this.allowedIcon = 7;
			this.blinkTimer = 0;
			this.cursor = 3;
			break;
		case 17:
			this.highlight = 4;
			this.allowedIcon = 4;
			this.blinkTimer = 0;
			break;
		// Falls through: 22 keeps allowedIcon 2, while 21 clears it below.
		case 22:
			this.allowedIcon = 2;
		case 21:
			this.highlight = 2;
			this.blinkTimer = 0;
			if (stage == 21)
				this.allowedIcon = -1;
			break;
		case 24:
			this.allowedIcon = 8;
			this.highlight = 8;
			this.blinkTimer = 0;
			break;
		// Hints 43, 44 and 45 fall through to append rows 143, 127 and 109 to the body.
		case 43:
			extraTextId = 143;
		case 44:
			if (stage == 44)
				extraTextId = 127;
		case 45:
			if (stage == 45)
				extraTextId = 109;
			this.bodyText = BitmapFont.concatWithSeparator(this.bodyText, font.getTextRow(extraTextId), (byte) 5);
			break;
		default:
			this.highlightOn = false;
			break;
		}
		// split the description into pages that fit below the title
		this.pageLines = font.paginate(168, 148 - this.panelHeight, this.bodyText, 2, 0);
		// The panel grows by the first page's lines, plus 7 pixels for the page arrows when there
		// is more than one page.
		this.panelHeight += this.pageLines[0].length * font.getHeightOf(2);
		if (this.pageLines.length > 1)
			this.panelHeight += 7;
		// The title starts half a body line below the top bar.
		this.menuBaseY = 28 + (font.getHeightOf(2) >> 1);
		if (!this.panelOpen)
			this.panelOpen = true;
	}

	/**
	 * Hint ids below this are one-shot through unlockFlags; higher ids are queued every time.
	 */
	private static final int ID_LIMIT = 36;
	/**
	 * Size of the hint ring buffer.
	 */
	private static final int CAP = 10;

	// ring buffer of hints waiting to be shown
	public static synchronized void queueHint(int id) {
		// A one-shot hint already seen or queued is skipped, and queuing it marks it seen.
		if (id < ID_LIMIT) {
			if (!unlockFlags[id])
				return;
			unlockFlags[id] = false;
		}
		// Past 10 queued hints the oldest slots are overwritten; queueCount can then exceed CAP
		// until showNextHint clamps it.
		hintQueue[queueHead] = id;
		queueHead = (queueHead + 1) % CAP;
		queueCount++;
	}

	/**
	 * Shows the oldest queued hint as a paged panel and returns true, or returns false when
	 * nothing is queued.
	 */
	private synchronized boolean showNextHint() {
		if (queueCount > CAP)
			queueCount = CAP;
		if (queueCount > 0) {
			// The oldest entry lies queueCount slots behind the head. For example, head 3 with
			// count 2 gives (10 + 3 - 2) % 10 = 1.
			int idx = (CAP + queueHead - queueCount) % CAP;
			showHint(3, hintQueue[idx]);
			queueCount--;
			return true;
		}
		return false;
	}

	private void setPrompt(boolean leftVisible, int leftLabel, boolean rightVisible,
			int rightLabel) {
		// The left soft key is drawn with leftLabel and the right soft key with
		// rightLabel. The soft-key bar is marked for redraw.
		this.showLeftKey = leftVisible;
		this.leftLabel = leftLabel;
		this.showRightKey = rightVisible;
		this.rightLabel = rightLabel;
		this.drawFlags |= 2;
	}

	public final void save(DataOutputStream out) {
		try {
			// Must stay in the same order as load. Any write error is swallowed, so the
			// stream can be left partly written.
			for (int i = 0; i < 46 + 1; i++)
				out.writeBoolean(unlockFlags[i]);

			// The 47 flags are followed by tutorialOn and stage as a 4-byte int.
			out.writeBoolean(tutorialOn);
			out.writeInt(stage);
			tanks.save(out);
			supplies.save(out);
			isolatedFish.save(out);
			CropSimulator.writePrices(out);
		} catch (Exception e) {
		}
	}

	public final void load(DataInputStream in) {
		try {
			// The read order must match save exactly: 47 flags, tutorialOn, stage, tanks,
			// supplies, isolated fish, then the prices. Any exception falls through to reset(),
			// which replaces whatever was read before the failure.
			for (int i = 0; i < 46 + 1; i++)
				unlockFlags[i] = in.readBoolean();

			tutorialOn = in.readBoolean();
			stage = in.readInt();
			tanks.load(in);
			supplies.load(in);
			isolatedFish.load(in);
			CropSimulator.readPrices(in);

			if (isolatedFish.lastUpdate != -1L) {
				// Positions are 16.16 fixed point. This centres a restored isolated fish on x=89,
				// y=191.
				isolatedFish.posX = (89 - (isolatedFish.getBodyWidth() >> 1) << 16);
				isolatedFish.posY = (191 - (isolatedFish.getBoxHeight() >> 1) << 16);
				if (isolatedFish.velocityX < 0)
					isolatedFish.velocityX *= -1;
				isolatedFish.velocityY = 4190;
			}
			if (tutorialOn) {// resume the tutorial from the last safe step
				this.allowedIcon = -1;
				// Steps that cannot be resumed halfway fall back to the step that starts them. A
				// fish left in isolation is put back into the tank, so that step can hand it out
				// again.
				switch (stage) {
				// Falls through so that step 24 also switches to tank 2.
				case 25:
					stage = 24;
				case 23:
				case 24:
				case 26:
				case 27:
					currentTank = 2;
					tanks.currentTank = 2;
					break;
				// Hints 12 and 13 resume from 11.
				case 12:
				case 13:
					stage = 11;
					break;
				// Hints 15 and 16 resume from 14.
				case 15:
				case 16:
					stage = 14;
					break;
				case 19:
					stage = 18;
					if (this.isolatedFish.lastUpdate > -1L) {
						this.tanks.addFishToTank(this.isolatedFish, this.currentTank);
						this.tanks.clearFish(this.isolatedFish);
					}
					break;
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
					stage = 5;
					if (isolatedFish.lastUpdate > -1L) {
						tanks.addFishToTank(isolatedFish, currentTank);
						tanks.clearFish(isolatedFish);
					}
					break;
				// Hint 20 resumes at 21.
				case 20:
					stage += 1;
					break;
				default:
					break;
				}

				// Flags from the resumed step on are set again, so that step and later ones can
				// show; earlier ones keep their saved values.
				for (int i = stage; i < 46 + 1; i++) {
					unlockFlags[i] = true;
				}
				// Stage 0 queues hints 0, 1 and 2, the same start as reset, and stage 26 also
				// queues 27.
				queueHint(stage);
				if (stage == 0) {
					queueHint(1);
					queueHint(2);
				}
				if (stage == 1)
					queueHint(2);
				if (stage == 26)
					queueHint(27);
			} else {
				// Outside the tutorial only the one-shot hint 28 is offered, if still unseen.
				queueHint(28);
			}
			// Save byte 1 equal to 22 opens the restricted overview once the tutorial is over.
			if ((!tutorialOn) && (GameSave.getSaveByte(1) == 22))
				screenState = 27;

		} catch (Exception e) {
			reset();
		}
	}
}
