/*
 * Simulates the fish in three tanks plus one isolated fish: converts real elapsed time into ageing
 * steps, then applies health, food, sickness, breeding, discovery and sale rules to each fish. Two
 * static 21x21 tables indexed by stat 1 and stat 2 are shared by every instance. marketValues
 * holds reference values, and prices holds the rolled price, or -1 until that combination is first
 * seen as an adult. initTables must run before any lookup; the constructor does this. updateAll
 * drives each tick per tank in this order: loadFlags, then updateTimers, breed and advanceFish for
 * each live fish.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

// The fish simulation: ageing, health, food, disease, births and prices.
public final class CropSimulator implements Tables
{
	/**
	 * Per-column part of the base market value. initTables sets marketValues[i][j] = columnBase[j]
	 * + rowBase[i], so 21 entries are needed to match the table width; for example, cell [0][0] is
	 * 2 + 2 = 4.
	 */
	private static final int[] columnBase = new int[] {
		2,
		10,
		4,
		10,
		2,
		10,
		6,
		10,
		6,
		20, 
		4,
		24,
		2,
		10,
		4, 
		10,
		6,
		10,
		3,
		10,
		2
	};

	/**
	 * Per-row part of the base market value, added to columnBase; cell [7][11] gets 25 + 24 = 49.
	 */
	private static final int[] rowBase = new int[] {
		2, 
		10,
		5, 
		10,
		2, 
		14,
		5,
		25,
		8,
		10,
		15,
		10,
		2,
		18,
		15,
		10,
		9,
		10,
		9,
		20, 
		2
	};
	/**
	 * Every random roll in this class goes through this object's nextInt.
	 */
	private GameSave random;
	/**
	 * -1 marks a combination whose price has not been rolled yet; recordDiscovery relies on this
	 * to count each discovery only once.
	 */
	public static int prices[][];
	public static int marketValues[][];
	/**
	 * Per-tank flags, one for each of the seven GameSave.rareSpecies entries, refilled by
	 * loadFlags. Slot 0 adds a birth, 1 boosts health, 2 allows cures, 3 adds ageing, 4 slows food
	 * loss and 5 mutates mates.
	 */
	private boolean[] rarePresent = new boolean[7];

	/**
	 * initTables resets every price to -1, so saved prices must be loaded with readPrices after
	 * construction.
	 */
	public CropSimulator(GameSave random) {
		this.random = random;
		initTables();
	}
	
	/**
	 * Writes all 441 prices in row-major order; readPrices reads them back in the same order.
	 */
	public static void writePrices(DataOutputStream dos) throws Exception
	{
		for(int i=0; i<21; i++)
		{
			for(int j=0; j<21; j++) dos.writeInt(prices[i][j]);
		}
	}
	
	public static void readPrices(DataInputStream dis) throws Exception
	{
		// While loading, market values get a bonus from supply level 8: +1/7 above level 1, then
		// +1/10 above level 2, using integer division. At level 3 a value of 70 becomes 80, then
		// 88. The bonus is applied to the in-memory values, not to anything read from the stream.
		int level = MainScreen.supplies.getLevel(8);
		for(int i=0; i<21; i++)
		{
			for(int j=0; j<21; j++)
			{
				prices[i][j] = dis.readInt();
				if(level > 1) marketValues[i][j] += marketValues[i][j]/7;
				if(level > 2) marketValues[i][j] += marketValues[i][j]/10;
			}
		}
	}
	
	public static void feedTank(CardGrid gridSet, int index)
	{
		// The loop runs one pass past the tank array, and that last pass handles the isolated
		// fish. Feeding adds 50 to stat 7, capped at 100; overshooting the cap costs 2 points of
		// stat 6. For example, 70 becomes 100 with stat 6 reduced by 2.
		GameSave.stats[6]++;
		// one extra pass covers the fish in the isolation tank
		for (int i = 0; i <= gridSet.fishByTank[index].length; i++) {
			Fish2 fish;
			if (i >= gridSet.fishByTank[index].length)
				fish = gridSet.game.isolatedFish;
			else
				fish = gridSet.fishByTank[index][i];
			if (fish.isAlive()) {
				fish.setStat(7, fish.getStat(7) + 50);
				if (fish.getStat(7) > 100) {
					fish.setStat(7, 100);
					fish.setStat(6, fish.getStat(6) - 2);
				}
			}
		}
	}

	public final void cureDisease(CardGrid gridSet, int disease, int index) {
		// one extra pass covers the fish in the isolation tank
		for (int i = 0; i <= gridSet.fishByTank[index].length; i++) {
			Fish2 fish;
			if (i >= gridSet.fishByTank[index].length)
				fish = gridSet.game.isolatedFish;
			else
				fish = gridSet.fishByTank[index][i];
			// Each living fish with the given disease is cured with a 40% chance. Disease 2 is
			// always cured while unlockFlags[18] is set, which also starts a 3-second cooldown and
			// queues hint 18. A cure sets stat 4 to 3 and counts in stats[2].
			if (fish.isAlive() && fish.getStat(4) == disease
					&& (random.nextInt(100) < 40 || MainScreen.unlockFlags[18] && disease == 2)) {
				fish.setStat(4, 3);
				if (MainScreen.unlockFlags[18] && disease == 2) {
					MainScreen.cooldownEnd = GameSave.elapsedSeconds() + 3L;
					MainScreen.queueHint(18);
				}
				GameSave.stats[2]++;
			}
		}
	}
	
	public static int findRareIndex(Fish2 fish) {
		int index;
		for (index = 0; index < 7; index++) {
			// Each rareSpecies entry packs the variant in bits 16-23 and the species in bits 8-15;
			// these are matched against stat 2 and stat 1.
			int variant = (int) (GameSave.rareSpecies[index] >> 16) & 0xff;
			int species = (int) (GameSave.rareSpecies[index] >> 8) & 0xff;
			if (variant == fish.getStat(2) && species == fish.getStat(1)) {
				break;
			}
		}

		// Reaching 7 means no entry matched.
		if (index == 7) {
			index = -1;
		}
		return index;
	}

	private void recordDiscovery(Fish2 fish) {
		// Only the first sighting of a combination rolls its price and counts in stats[8]. A rare
		// match also marks save byte 5+id, and once all seven bytes 5..11 are nonzero it queues
		// hint 46.
		if (prices[fish.getStat(1)][fish.getStat(2)] == -1) {
			rollPrice(fish.getStat(1), fish.getStat(2));
			GameSave.stats[8]++;

			int id = findRareIndex(fish);
			if (id != -1) {
				if (!MainScreen.unlockFlags[11]) {
					MainScreen.queueHint(36+id);
				}
			    GameSave.setSaveByte(1, 5+id);
			    GameSave.stats[10]++;
			    boolean isFullOpen = true;
			    for(int i=0; i<7; i++){
			    	if(GameSave.getSaveByte(5+i)==0) isFullOpen = false;
			    }
			    if(isFullOpen){
			    	MainScreen.queueHint(46);
			    }
			}
		}
	}
	
	/**
	 * Runs the given number of simulation steps. Each step adjusts health, applies the optional
	 * health boost, may make an adult sick, may cure it with a 20% chance, clears stat 3 while
	 * sick and decays food. Afterwards a live adult is recorded as a discovery.
	 */
	private void advanceFish(Fish2 fish, int steps, boolean isolated, boolean slowDecay, boolean canCure, boolean healthBoost, int sickCount) {
		for (int i = 0; i < steps; i++) {
			if (fish.isAlive()) {
				adjustHealth(fish);
				if (healthBoost)
					fish.setStat(6, fish.getStat(6) + 1);
				if (fish.isAdult()) {
				    maybeFallSick(fish, sickCount);
				}
				if (fish.isSick() && canCure) {
					if (random.nextInt(100) < 20) {
						fish.setStat(4, 3);
						GameSave.stats[2]++;
					}
				}

				if (fish.isSick()) {
					fish.setStat(3, 0);
				}
				decayFood(fish, slowDecay);
			}
		}

		if (fish.isAlive() && fish.isAdult()) {
			recordDiscovery(fish);
			if (isolated) {
				// Positions are 16.16 fixed point; * binds tighter than <<, so the isolated fish
				// is placed at pixel (72, 176).
				fish.posX = (8 * 9<<16);
				fish.posY = (176<<16);
			}
		} else if (!fish.isAlive()) {
			// A dead fish glides toward the bottom over 30 frames and its food is zeroed. Dying
			// before adulthood queues hint 31.
			fish.glideTo(fish.posX >> 16 , 159 - (fish.getBodyHeight() << 1), 30);
			fish.velocityX = 1500;
			fish.velocityY = 800;
			fish.setStat(7, 0);
			if(!fish.isAdult()) {
				MainScreen.queueHint(31);
			}
		}
	}
	
	public final void applyCareActions(CardGrid gridSet, int action, int index)
	{
		// Only fish in the tank array are affected; the isolated fish is not.
		for (int i = 0; i < gridSet.fishByTank[index].length; i++) {
			Fish2 fish = gridSet.fishByTank[index][i];
			if (!fish.isAlive())
				continue;

			switch (action) {
			default:
				break;
			case 2:
				// Action 2 adds 6..15 health.
				fish.setStat(6, fish.getStat(6) + random.nextInt(10) + 6);
				break;
			case 3:
				// Action 3 ages the fish by 2..6, but only while stat 0 is at most 40.
				if(fish.getStat(0) > 40) break;
				fish.setStat(0, fish.getStat(0) + random.nextInt(5) + 2);
				if(fish.isAdult()) recordDiscovery(fish);
				break;
			case 4:
				// Action 4 has a 26% chance (0..25 of 100) to shift stat 1 or stat 2 by one within
				// 0..20. It always steps down at 20 and always steps up at 0; otherwise the
				// direction is 50/50.
				if(random.nextInt(100) <= 25)
				{
					if(random.nextInt(100) < 50)
					{
						if(fish.getStat(1) == 20 || (random.nextInt(100) >= 50 && fish.getStat(1) != 0))
							fish.setStat(1, fish.getStat(1) - 1);
						else
							fish.setStat(1, fish.getStat(1) + 1);
					}
					else
					{
						if(fish.getStat(2) == 20 || (random.nextInt(100) >= 50 && fish.getStat(2) != 0))
							fish.setStat(2, fish.getStat(2) - 1);
						else
							fish.setStat(2, fish.getStat(2) + 1);
					}
					// Setting both parents to the fish's new values makes its offspring keep the
					// shifted type.
					fish.setParents(fish.getStat(1), fish.getStat(2), fish.getStat(1), fish.getStat(2));
					recordDiscovery(fish);
				}				
				break;
			}
		}
	}

	public final void triggerEvent(CardGrid gridSet, int eventId, int index) {
		// Spawns 3 or 4 fish, plus one per item 14 owned; event 50 instead hands off to
		// addStarterFish on the first pass and returns.
		int j = random.nextInt(2) + 3 + MainScreen.countOwned(14);
		for (byte i = 0; i < j; i++) {
			int column;
			int row;
			switch (eventId) {
			case 50:
				addStarterFish(gridSet, index);
				return;

			case 6:
				// Event 6 uses rows and columns from {2,6,10,14,18}, event 7 uses odd values
				// 1..19, and any other event uses multiples of 4 from 0 to 20.
				row = 2 + 4 * random.nextInt(5);
				column = 2 + 4 * random.nextInt(5);
				break;
			case 7:
				row = 1 + 2 * random.nextInt(10);
				column = 1 + 2 * random.nextInt(10);
				break;
			default:
				row = 4 * random.nextInt(6);
				column = 4 * random.nextInt(6);
				break;
			}
			gridSet.spawnFish(index, column, row, column, row, 1);
		}

	}

	public final void addStarterFish(CardGrid gridSet, int index) {
		int count = 0;
		if(!MainScreen.tutorialOn){
		// Outside the tutorial, enough fish are added to bring tanks 0 and 2 plus the isolated
		// fish up to 7. With counts 2 and 1 and an isolated fish present, count is 3: the fixed
		// fish at (20,16) plus two random ones. In the tutorial, count 3 gives two fish, because
		// the loop starts at 1.
		count = 7 - gridSet.fishCounts[0] - gridSet.fishCounts[2]
				- (gridSet.game.isolatedFish.lastUpdate > -1L ? 1 : 0);
		}
		else {
			count = 3;
		}
		
		if(!MainScreen.tutorialOn){
			gridSet.spawnFish(index, 20, 16, 20, 16, 19);
		}
		for (int i = 1; i < count; i++) {
			int column;
			int row;
			switch (i) {
			case 1:
				column = random.nextInt(5) * 4;
				row = random.nextInt(5) * 4;
				break;
			case 2:
				row = 0;
				column = 4 + random.nextInt(5) * 4;
				break;
			case 3:
				row = 20;
				column = random.nextInt(5) * 4;
				break;
			default:
				column = random.nextInt(6) * 4;
				row = random.nextInt(6) * 4;
				break;
			}

			// Moves any fish off the cell that is already taken by the fixed starter fish.
			if (column == 20 && row == 16)
				row = 12;
			if(MainScreen.tutorialOn)
			gridSet.spawnFish(index, column, row, column, row, 1);
			else
			gridSet.spawnFish(index, column, row, column, row, 19);
		}
	}
	
	public static void initTables() {
		if(marketValues==null) marketValues = new int[21][21];
		if(prices==null) prices = new int[21][21];
		int row = 0;
		for (int i = 0; i < 21; i++)
		{
			for (int j = 0; j < 21; j++)
			{
				// The special cells below override the summed base; cell [7][7] would otherwise be
				// 25 + 10 = 35.
				row = columnBase[j] + rowBase[i];
				marketValues[i][j] = row;
				prices[i][j] = -1;
			}
		}
		marketValues[8][8] = 20;
		marketValues[10][10] = 33;
		marketValues[2][6] = 33;
		marketValues[6][14] = 33;
		marketValues[17][9] = 45;
		marketValues[1][2] = 30;
		marketValues[20][16] = 48;
		marketValues[14][14] = 55;
		marketValues[11][11] = 70;
		marketValues[10][9] = 70;
		marketValues[5][8] = 70;
		marketValues[13][6] = 95;
		marketValues[7][7] = 190;
	}

	public final void updateIsolatedFish(Fish2 fish) {
		// The isolated fish gets no tank bonuses and ignores sickness in other tanks, but
		// advanceFish repositions it.
		advanceFish(fish, updateTimers(fish, false), true, false, false, false, 0);

	}
	
	/**
	 * Tries to sell at most one live adult, going through the tank array in order. The roll
	 * threshold is scaled by (i+2)/2 in integer division, so i of 0 or 1 gives 1 and i = 2 gives
	 * 2. With market value 40: a price of 15 or less hits when the roll out of 900 is at most 30;
	 * a price of 30 uses 10; a price of 55 uses 4; a price of 70 uses 1; a price of 80 or more
	 * never sells. Sick fish pass only with a further 20% roll.
	 */
	public final boolean trySell(int i, CardGrid gridSet, int index) {
		for (int j = 0; j < gridSet.fishByTank[index].length; j++) {
			Fish2 fish = gridSet.fishByTank[index][j];
			int price;
			int marketValue;
			if (!fish.isAlive() || !fish.isAdult()) {
				continue;
			}

			price = prices[fish.getStat(1)][fish.getStat(2)];
			marketValue = marketValues[fish.getStat(1)][fish.getStat(2)];
			// This condition lets a price under 50 bypass the sickness and market checks while
			// unlockFlags[26] is set and at most one sale has been made.
			if (MainScreen.unlockFlags[26] && GameSave.stats[0] <= 1 && price < 50
					|| price < marketValue && !fish.isSick()) {
				if (MainScreen.unlockFlags[26] && GameSave.stats[0] <= 1 && price < 50
						|| marketValue - price >= marketValue >> 1) {
					if (random.nextInt(900) <= 30 * ((i + 2) / 2)
							&& (!fish.isSick() || random.nextInt(100) <= 20)) {
						sellFish(gridSet, fish, j);
						return true;
					}
				} else if (random.nextInt(900) <= 10 * ((i + 2) / 2)
						&& (!fish.isSick() || random.nextInt(100) <= 20)) {
					sellFish(gridSet, fish, j);
					return true;
				}
			} else if (price < 2 * marketValue) {
				if (price - marketValue <= marketValue / 2 && !fish.isSick()) {
					if (random.nextInt(900) <= 4 * ((i + 2) / 2)
							&& (!fish.isSick() || random.nextInt(100) <= 20)) {
						sellFish(gridSet, fish, j);
						return true;
					}
				} else if (random.nextInt(900) <= 1 * ((i + 2) / 2)
						&& (!fish.isSick() || random.nextInt(100) <= 20)) {
					sellFish(gridSet, fish, j);
					return true;
				}
			}
		}

		return false;
	}
	
	private static void sellFish(CardGrid gridSet, Fish2 fish, int slot) {
		int price = prices[fish.getStat(1)][fish.getStat(2)];
		// stats[0] counts sales, stats[3] totals income, stats[9] holds the best price and
		// stats[5] the integer average. stats[0] is incremented first, so the division is never by
		// zero.
		GameSave.stats[0]++;
		GameSave.stats[3] += price;
		if (price > GameSave.stats[9]) {
			GameSave.stats[9] = price;
		}
		GameSave.stats[5] = GameSave.stats[3] / GameSave.stats[0];

		MainMidlet.instance.screen.gameScreen.offsetY--; 
		GameSave.coins += prices[fish.getStat(1)][fish.getStat(2)];
		if (GameSave.coins > 999999)
			GameSave.coins = 999999;
		// The fish is copied to soldFish before removeFish clears its slot.
		CardGrid.copyFish(MainMidlet.instance.screen.gameScreen.soldFish, fish);
		gridSet.removeFish(slot, 2);
		if (MainScreen.unlockFlags[26]) {
			MainMidlet.instance.screen.gameScreen.showLeftKey = true;
			MainMidlet.instance.screen.gameScreen.drawFlags |= 2;
			MainScreen.stage = 26;
		}
	}
		
	public final void updateAll(CardGrid gridSet) {
		int sickCount = 0;
		// sickCount is not reset between tanks, so tank 2 sees sick fish from all three tanks
		// while tank 0 sees only its own. Each tank's sick fish are counted before any fish in
		// that tank is advanced.
		for (int i = 0; i < 3; i++) {
			// The flags must be loaded per tank before its fish are processed, because each tank's
			// rare fish only affect that tank.
			loadFlags(gridSet, i);
			for (int j = 0; j < gridSet.fishByTank[i].length; j++) {
				if (gridSet.fishByTank[i][j].isSick()) {
					sickCount++;
				}
			}

			for (int k = 0; k < gridSet.fishByTank[i].length; k++) {
				Fish2 fish = gridSet.fishByTank[i][k];
				if (fish.isAlive()) {
					int steps = updateTimers(fish, rarePresent[3]);
					breed(fish, gridSet, i);
					advanceFish(fish, steps, false, rarePresent[4], rarePresent[2], rarePresent[1], sickCount);
				}
			}

		}

	}
	
	void maybeFallSick(Fish2 fish, int sickCount) {
		if (fish.isSick()) {
			return;
		}
		// The roll is out of 10000, so chance is in hundredths of a percent. The base chance
		// depends on stat 1 and supply level 17: multiples of 4, then 2 mod 4, then odd values.
		// Any level other than 1-3 keeps the base of 2. For example, species 3 at level 1 gives
		// 30, halved to 15 by item 15, plus 12 for two sick fish, for 27 (0.27% per step).
		int roll = random.nextInt(10000);
	
		int chance = 2;
		int species = fish.getStat(1);
		int upLvl = MainScreen.supplies.getLevel(17);
		if (species % 4 == 0) {
			switch (upLvl) {
			case 1:
				chance = 10;
				break;
			case 2: 
				chance = 5;
				break;
			case 3:
				chance = 1;
				break;
			}
		} else if ((species - 2) % 4 == 0) {
			switch (upLvl) {
			case 1:
				chance = 20;
				break;
			case 2:
				chance = 10;
				break;
			case 3:
				chance = 3;
				break;
			}
		} else if (species % 2 == 1) {
			switch (upLvl) {
			case 1:
				chance = 30;
				break;
			case 2:
				chance = 20;
				break;
			case 3:
				chance = 5;
				break;
			}
		}
		if ((MainScreen.supplies.hasItem(15))
				|| (MainScreen.supplies.hasItem(11) && random.nextInt(100) <= 49)) {
			// Item 15 always halves the chance; item 11 halves it with a 50% chance.
			chance /= 2;
		}

		chance += 6 * sickCount;
		if(fish.getStat(0)>600){
			chance += 15;
		}

		// While unlockFlags[14] is set without [11], the fish always gets disease 2 and hint 14 is
		// queued; otherwise disease 1 or 2 is chosen at random.
		if (roll < chance
				|| (MainScreen.unlockFlags[14] && !MainScreen.unlockFlags[11])) {
			fish.setStat(4, 1 + random.nextInt(2));
			if (MainScreen.unlockFlags[14] && !MainScreen.unlockFlags[11]) {
				fish.setStat(4, 2);
				MainScreen.queueHint(14); 
			}
		}
	}

	private void decayFood(Fish2 fish, boolean slowDecay) {
		// Supply level 17 at 2 or 3 makes food loss a 61% or 31% chance per step; any other level
		// always loses 1.
		switch (MainScreen.supplies.getLevel(17)) {
		default:
			fish.setStat(7, fish.getStat(7) - 1); 
			break;
		case 2:
			if (random.nextInt(100) <= 60)
				fish.setStat(7, fish.getStat(7) - 1);
			break;
		case 3:
			if (random.nextInt(100) <= 30)
				fish.setStat(7, fish.getStat(7) - 1); 
			break;
		}
		// At 2 or less, food is clamped to 0 and 1 health is lost, but only with a 34% chance when
		// slowDecay is set. Item 13 gives a 21% chance to restore 5 food.
		if (fish.getStat(7) <= 2) {
			fish.setStat(7, 0);
			if (!slowDecay || random.nextInt(100) <= 33)
				fish.setStat(6, fish.getStat(6) - 1); 
			if (MainScreen.supplies.hasItem(13)
					&& random.nextInt(100) <= 20)
				fish.setStat(7, fish.getStat(7) + 5); 
		}
	}

	public final int chooseComment(int curStage, CardGrid gridSet, int index) {
		int chance;
		if (curStage < 11)
			chance = 25;
		else if (curStage < 20)
			chance = 15;
		else
			chance = 7;
		// A comment fires with a chance of 25, 15 or 7 in 1500, falling as the stage grows;
		// otherwise -1 is returned.
		if (random.nextInt(1500) >= chance) {
			return -1;
		}
		// Up to three random slots from the first 18 are tried, and empty slots (negative
		// lastUpdate) are skipped. An empty tank returns 259; a sick fish returns 258, a dead one
		// 322 and a young one 257.
		for (int i = 0; i < 3; i++) {
			int idx = random.nextInt(18);
			Fish2 fish = gridSet.fishByTank[index][idx];
			if (gridSet.fishCounts[index] == 0)
				return 259;
			if (fish.lastUpdate < 0L) {
				continue;
			}
			if (fish.isSick()) { 
				return 258;
			}
			if (!fish.isAlive()) {
				return 322;
			}
			if (!fish.isAdult()) {
				return 257;
			}

			int price = prices[fish.getStat(1)][fish.getStat(2)];
			int marketValue = marketValues[fish.getStat(1)][fish.getStat(2)];
			int ownedItems = MainScreen.countOwned(18) + MainScreen.countOwned(19)
					+ MainScreen.countOwned(20) + MainScreen.countOwned(22)
					+ MainScreen.countOwned(21) + MainScreen.countOwned(23);
			int x = fish.getStat(1);
			int y = fish.getStat(2);
			// Fish with an odd value, or a value that is 2 mod 4, in either stat give 257 with a
			// 10% chance.
			if ((x % 2 == 1 || y % 2 == 1 || x == 2 || x == 6 || x == 10 || x == 14 || x == 18 || y == 2 || y == 6 || y == 10 || y == 14 || y == 18 )
					&& random.nextInt(100) < 10) {

				return 257;
			}
			// Ids 251-254, 249-250, 255, 246-248 and 256 are picked according to how the price
			// compares with the market value. A price above the market value but below 1.5 times
			// it returns nothing, so the loop tries another slot.
			if (price <= marketValue) {
				if (marketValue - price >= marketValue / 2) {
					if (random.nextInt(100) < 50) {
						return 251 + random.nextInt(4);
					}
					return 249 + random.nextInt(2);
				}
				if (random.nextInt(100) < 30) {
					return 249 + random.nextInt(2);
				}

				if (random.nextInt(4) < ownedItems) {
					return 255;
				}
				return 251 + random.nextInt(4);
			}
			if (price >= marketValue << 1) {
				if (random.nextInt(100) < 50) {
					return 246 + random.nextInt(3);
				}
				return 251 + random.nextInt(4);
			}
			if (price - marketValue > marketValue >> 1) {
				if (random.nextInt(100) < 30) {
					return 246 + random.nextInt(3);
				}
				if (random.nextInt(4) > ownedItems) {
					return 256;
				}
				if (random.nextInt(100) < 50) {
					return 251 + random.nextInt(4);
				}
				return 255;
			}
		}

		return -1;
	}

	private void loadFlags(CardGrid gridSet, int index) {
		for (int i = 0; i < 7; i++) {
			if (gridSet == null) { 
				rarePresent[i] = false;
			} else {
				// A null grid clears all flags.
				rarePresent[i] = gridSet.hasFishMatching(GameSave.rareSpecies[i],
						index);
			}
		}
	}

	private void breed(Fish2 fish, CardGrid gridSet, int index) {
		if (!fish.isDueToSpawn()) {
			return;
		}
		
		// With rarePresent[5], there is a 16% chance to shift the mate's species or variant by one
		// within 0..20, using the same bounce rule as applyCareActions.
		if (rarePresent[5]) {
			if (random.nextInt(100) <= 15) {
				if (random.nextInt(100) <= 49) {
					if (fish.getMateSpecies() == 20 || (random.nextInt(100) > 49 && fish.getMateSpecies() != 0))
						fish.setMate(fish.getMateVariant(), fish.getMateSpecies() - 1);
					else
						fish.setMate(fish.getMateVariant(), fish.getMateSpecies() + 1);
				} else {
					if (fish.getMateVariant() == 20 || (random.nextInt(100) > 49 && fish.getMateVariant() != 0))
						fish.setMate(fish.getMateVariant() - 1, fish.getMateSpecies());
					else
						fish.setMate(fish.getMateVariant() + 1, fish.getMateSpecies());
				}
			}
		}

		// The hint is queued only while the tank has fewer than 18 fish.
		if(gridSet.fishCounts[index] < 18){
			MainScreen.queueHint(35);
		}
		
		// Produces one child, plus another with rarePresent[0] and another with item 16, for up to
		// three. The last argument is stat 0 minus stat 3.
		gridSet.spawnFish(index, fish.getStat(1), fish.getStat(2),
				fish.getMateSpecies(), fish.getMateVariant(),
				fish.getStat(0) - fish.getStat(3));
		
		if (rarePresent[0]) {
			gridSet.spawnFish(index, fish.getStat(1), fish.getStat(2),
					fish.getMateSpecies(), fish.getMateVariant(),
					fish.getStat(0) - fish.getStat(3));
		}
		
		if(MainScreen.supplies.hasItem(16)) {
			gridSet.spawnFish(index, fish.getStat(1), fish.getStat(2),
					fish.getMateSpecies(), fish.getMateVariant(),
					fish.getStat(0) - fish.getStat(3));	
		}
	
		// Afterwards stat 4 is set to 3 and stat 3 is cleared.
		fish.setStat(4, 3);
		fish.setStat(3, 0);
	}

	private int updateTimers(Fish2 fish, boolean extraAgeing) {
		int steps = 0;
		int interval = 10;
		// A lastUpdate in the future is treated as 30 seconds ago, so elapsed time never goes
		// negative.
		if (fish.lastUpdate > GameSave.elapsedSeconds())
			fish.lastUpdate = (GameSave.elapsedSeconds()) - 30L; 
		fish.elapsed += GameSave.elapsedSeconds() - fish.lastUpdate;
		// Elapsed time above 72 hours is clamped to 72 hours, and the interval stays at 10
		// minutes. Otherwise save byte 1 chooses the cap and step length: 7 h and 10 min by
		// default, 5 h and 15 min for mode 19, or 9 h and 5 min for mode 21.
		if (fish.elapsed > 259200L) {
			fish.elapsed = 259200L;
		} else {
			switch (GameSave.getSaveByte(1)) {
			default:
				if (fish.elapsed > 25200L) {
					fish.elapsed = 25200L;
				}
				interval = 10;
				break;
			case 19:
				if ( fish.elapsed > 18000L ) {
					fish.elapsed = 18000L;
				}
				interval = 15; 
				break;
			case 21:
				if ( fish.elapsed > 32400L ) {
					fish.elapsed = 32400L;
				}
				interval = 5;
				break;
			}
		}
		// Mode 22 discards all elapsed time, so no steps are taken.
		if( GameSave.getSaveByte(1)==22 ) {
			fish.elapsed = 0L;
		}
		fish.lastUpdate = GameSave.elapsedSeconds();
		if (extraAgeing) {
			if (random.nextInt(100) <= 10)
				fish.setStat(0, fish.getStat(0) + 1);
		}
		// Whole steps are taken and the remainder carries over. In the default mode, 1500 s gives
		// 1500/60/10 = 2 steps, adds 2 to stat 0 and keeps 300 s.
		steps = (int) (fish.elapsed / 60L / interval);
				
		if(MainScreen.tutorialOn){
			steps = 0;
		}
		
		fish.setStat(0, fish.getStat(0) + steps);
		
		// The result is multiplied as an int before subtracting; with a 72-hour cap and a 5-minute
		// minimum interval, this stays far below overflow.
		fish.elapsed -= steps * 60 * interval; 

		if (fish.elapsed < 0L) {
			fish.elapsed = 0L;
		}
		if (interval == 10000 || MainScreen.tutorialOn) {
			fish.elapsed = 0L; 
		}
		return steps;
	}
	
	public final void growAll(Fish2 fishes[], int amount) {
		for (int j = 0; j < fishes.length; j++) {
			Fish2 fish = fishes[j];

			if (!fish.isAlive()) {
				continue;
			}
			// unlockFlags[9] pins adult age to 19, and unlockFlags[11] starts a 3-second cooldown
			// with hint 11. Unlike recordDiscovery, every adult here is counted and re-priced even
			// if it already has a price.
			fish.setStat(0, fish.getStat(0) + amount);
			if (MainScreen.unlockFlags[9] && fish.isAdult())
				fish.setStat(0, 19);
			if (fish.isAdult() && MainScreen.unlockFlags[11])  {
				MainScreen.cooldownEnd = (GameSave.elapsedSeconds()) + 3L;
				MainScreen.queueHint(11);
			}
			if (fish.isAdult()) {
				GameSave.stats[8]++;
				rollPrice(fish.getStat(1), fish.getStat(2));
			}
		}

	}

	private void rollPrice(int row, int col) {
		// The price differs from the market value by less than a fifth, in either direction with
		// equal chance. A value of 35 gives jitter 0..6 and a price of 29..41.
		int jitter = random.nextInt(marketValues[row][col] / 5);
		if (random.nextInt(100) <= 49)
			jitter *= -1; 
		prices[row][col] = marketValues[row][col] + jitter;
	}
	
	private void adjustHealth(Fish2 fish) {
		int healthChange = 0;
		int level = MainScreen.supplies.getLevel(26);
		int species = fish.getStat(1); int variant = fish.getStat(2);
		// Health change depends on stat 1 or stat 2 and supply level 26. Either value odd gives
		// -19, -6 or 0; otherwise either value 2 mod 4 gives -1, +1 or +3; otherwise both values
		// are multiples of 4 and give +1, +3 or +5. Levels other than 2 or 3 use the first figure.
		if(species%2==1||variant%2==1) {
			switch(level){
			default:
				healthChange += -19;
				break;
			case 2:
				healthChange += -6;
				break;
			case 3:
				healthChange += 0;
				break;
			}			
		} else if((species-2)%4==0||(variant-2)%4==0) {
			switch(level){
			default:
				healthChange += -1;
				break;
			case 2: 
				healthChange += 1;
				break;
			case 3:
				healthChange += 3;
				break;
			}
		} else if(species%4==0||variant%4==0) {
			switch(level){
			default:
				healthChange += 1;
				break;
			case 2: 
				healthChange += 3;
				break;
			case 3:
				healthChange += 5;
				break;
			}			
		}    
		
		// Items 10 and 9 each add 1 with a 41% chance.
		if(MainScreen.supplies.hasItem(10))
			if( random.nextInt(100) <= 40)
				healthChange += 1;
	     if(MainScreen.supplies.hasItem(9))
	    	 if( random.nextInt(100) <= 40)
					healthChange += 1;
	    
	     // Sick or underfed fish (food below 5) cannot gain health, and sickness costs another
	     // point. Species 4, variant 8 at level 3 gives +5, but a sick fish ends at -1.
	     if(fish.isSick()||fish.getStat(7)<5){
	    	 if(healthChange>0) healthChange = 0;
	     }
	     if(fish.isSick()){
	    	 healthChange--;
	     }
	    fish.setStat(6, fish.getStat(6)+healthChange);
	}

}
