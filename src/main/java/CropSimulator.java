import java.io.DataInputStream;
import java.io.DataOutputStream;

// Crop data
public final class CropSimulator implements Tables
{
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
	private GameSave random;
	public static int values[][];
	public static int cap[][];
	private boolean[] contains = new boolean[7];

	public CropSimulator(GameSave random) {
		this.random = random;
		initTables();
	}
	
	public static void writeValues(DataOutputStream dos) throws Exception
	{
		for(int i=0; i<21; i++)
		{
			for(int j=0; j<21; j++) dos.writeInt(values[i][j]);
		}
	}
	
	public static void readValues(DataInputStream dis) throws Exception
	{
		int level = 0;
		level = MainScreen.world.getLevel(8);
		for(int i=0; i<21; i++)
		{
			for(int j=0; j<21; j++)
			{
				values[i][j] = dis.readInt();
				if(level > 1) cap[i][j] += cap[i][j]/7;
				if(level > 2) cap[i][j] += cap[i][j]/10;
			}
		}
	}
	
	public static void waterCells(CardGrid gridSet, int index)
	{
		GameSave.stats[6]++;
		// one extra pass covers the grid's sentinel
		for (int i = 0; i <= gridSet.cards[index].length; i++) {
			Fish2 fish;
			if (i >= gridSet.cards[index].length)
				fish = gridSet.game.heldItem;
			else
				fish = gridSet.cards[index][i];
			if (fish.isActive()) {
				fish.setStat(7, fish.getStat(7) + 50);
				if (fish.getStat(7) > 100) {
					fish.setStat(7, 100);
					fish.setStat(6, fish.getStat(6) - 2);
				}
			}
		}
	}

	public final void resolveStatus(CardGrid gridSet, int status, int index) {
		// one extra pass covers the grid's sentinel
		for (int i = 0; i <= gridSet.cards[index].length; i++) {
			Fish2 fish;
			if (i >= gridSet.cards[index].length)
				fish = gridSet.game.heldItem;
			else
				fish = gridSet.cards[index][i];
			if (fish.isActive() && fish.getStat(4) == status
					&& (random.nextInt(100) < 40 || MainScreen.unlockFlags[18] && status == 2)) {
				fish.setStat(4, 3);
				if (MainScreen.unlockFlags[18] && status == 2) {
					MainScreen.cooldownEnd = GameSave.elapsedSeconds() + 3L;
					MainScreen.pushHistory(18);
				}
				GameSave.stats[2]++;
			}
		}
	}
	
	public static int findColorIndex(Fish2 fish) {
		int index;
		for (index = 0; index < 7; index++) {
			int row = (int) (GameSave.thresholds[index] >> 16) & 0xff;
			int column = (int) (GameSave.thresholds[index] >> 8) & 0xff;
			if (row == fish.getStat(2) && column == fish.getStat(1)) {
				break;
			}
		}

		if (index == 7) {
			index = -1;
		}
		return index;
	}

	private void claimCell(Fish2 fish) {
		if (values[fish.getStat(1)][fish.getStat(2)] == -1) {
			randomizeValue(fish.getStat(1), fish.getStat(2));
			GameSave.stats[8]++;

			int id = findColorIndex(fish);
			if (id != -1) {
				if (!MainScreen.unlockFlags[11]) {
					MainScreen.pushHistory(36+id);
				}
			    GameSave.setSaveByte(1, 5+id);
			    GameSave.stats[10]++;
			    boolean isFullOpen = true;
			    for(int i=0; i<7; i++){
			    	if(GameSave.getSaveByte(5+i)==0) isFullOpen = false;
			    }
			    if(isFullOpen){
			    	MainScreen.pushHistory(46);
			    }
			}
		}
	}
	
	private void advanceCell(Fish2 fish, int eventId, boolean flag1, boolean flag2, boolean flag3, boolean flag4, int id) {
		for (int i = 0; i < eventId; i++) {
			if (fish.isActive()) {
				updateGrowth(fish);
				if (flag4)
					fish.setStat(6, fish.getStat(6) + 1);
				if (fish.isAdult()) {
				    assignStatus(fish, id);
				}
				if (fish.isInPlay() && flag3) {
					if (random.nextInt(100) < 20) {
						fish.setStat(4, 3);
						GameSave.stats[2]++;
					}
				}

				if (fish.isInPlay()) {
					fish.setStat(3, 0);
				}
				decayHealth(fish, flag2);
			}
		}

		if (fish.isActive() && fish.isAdult()) {
			claimCell(fish);
			if (flag1) {
				fish.posX = (8 * 9<<16);
				fish.posY = (176<<16);
			}
		} else if (!fish.isActive()) {
			fish.placeAt(fish.posX >> 16 , 159 - (fish.getBodyDepth() << 1), 30);
			fish.velocityX = 1500;
			fish.velocityY = 800;
			fish.setStat(7, 0);
			if(!fish.isAdult()) {
				MainScreen.pushHistory(31);
			}
		}
	}
	
	public final void applyCareActions(CardGrid gridSet, int milestoneId, int index)
	{
		for (int i = 0; i < gridSet.cards[index].length; i++) {
			Fish2 fish = gridSet.cards[index][i];
			if (!fish.isActive())
				continue;

			switch (milestoneId) {
			default:
				break;
			case 2:
				fish.setStat(6, fish.getStat(6) + random.nextInt(10) + 6);
				break;
			case 3:
				if(fish.getStat(0) > 40) break;
				fish.setStat(0, fish.getStat(0) + random.nextInt(5) + 2);
				if(fish.isAdult()) claimCell(fish);
				break;
			case 4:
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
					fish.setFlagBytes(fish.getStat(1), fish.getStat(2), fish.getStat(1), fish.getStat(2));
					claimCell(fish);
				}				
				break;
			}
		}
	}

	public final void triggerEvent(CardGrid gridSet, int eventId, int index) {
		int j = random.nextInt(2) + 3 + MainScreen.hasFlag(14);
		for (byte i = 0; i < j; i++) {
			int column;
			int row;
			switch (eventId) {
			case 50:
				placeDecorations(gridSet, index);
				return;

			case 6:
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
			gridSet.addNewCard(index, column, row, column, row, 1);
		}

	}

	public final void placeDecorations(CardGrid gridSet, int index) {
		int divided = 0;
		if(!MainScreen.tutorialOn){
		divided = 7 - gridSet.rowCounts[0] - gridSet.rowCounts[2]
				- (gridSet.game.heldItem.deadline > -1L ? 1 : 0);
		}
		else {
			divided = 3;
		}
		
		if(!MainScreen.tutorialOn){
			gridSet.addNewCard(index, 20, 16, 20, 16, 19);
		}
		for (int i = 1; i < divided; i++) {
			int column;
			int row;
			switch (i) {
			case 1:
				column = random.nextInt(5) * 4;
				row = 0 + random.nextInt(5) * 4;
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

			if (column == 20 && row == 16)
				row = 12;
			if(MainScreen.tutorialOn)
			gridSet.addNewCard(index, column, row, column, row, 1);
			else
			gridSet.addNewCard(index, column, row, column, row, 19);
		}
	}
	
	public static void initTables() {
		if(cap==null) cap = new int[21][21];
		if(values==null) values = new int[21][21];
		int row = 0;
		for (int i = 0; i < 21; i++)
		{
			for (int j = 0; j < 21; j++)
			{
				row = columnBase[j] + rowBase[i];
				cap[i][j] = row;
				values[i][j] = -1;
			}
		}
		cap[8][8] = 20;
		cap[10][10] = 33;
		cap[2][6] = 33;
		cap[6][14] = 33;
		cap[17][9] = 45;
		cap[1][2] = 30;
		cap[20][16] = 48;
		cap[14][14] = 55;
		cap[11][11] = 70;
		cap[10][9] = 70;
		cap[5][8] = 70;
		cap[13][6] = 95;
		cap[7][7] = 190;
	}

	public final void advanceTurn(Fish2 fish) {
		int i = 0;
		advanceCell(fish, updateTimers(fish, false), true, false, false, false, i);

	}
	
	public final boolean tryPlant(int i, CardGrid gridSet, int index) {
		for (int j = 0; j < gridSet.cards[index].length; j++) {
			Fish2 fish = gridSet.cards[index][j];
			int k;
			int l;
			if (!fish.isActive() || !fish.isAdult()) {
				continue;
			}

			k = values[fish.getStat(1)][fish.getStat(2)];
			l = cap[fish.getStat(1)][fish.getStat(2)];
			if (MainScreen.unlockFlags[26] && GameSave.stats[0] <= 1 && k < 50
					|| k < l && !fish.isInPlay()) {
				if (MainScreen.unlockFlags[26] && GameSave.stats[0] <= 1 && k < 50
						|| l - k >= l >> 1) {
					if (random.nextInt(900) <= 30 * ((i + 2) / 2)
							&& (!fish.isInPlay() || random.nextInt(100) <= 20)) {
						harvestCell(gridSet, fish, j);
						return true;
					}
				} else if (random.nextInt(900) <= 10 * ((i + 2) / 2)
						&& (!fish.isInPlay() || random.nextInt(100) <= 20)) {
					harvestCell(gridSet, fish, j);
					return true;
				}
			} else if (k < 2 * l) {
				if (k - l <= l / 2 && !fish.isInPlay()) {
					if (random.nextInt(900) <= 4 * ((i + 2) / 2)
							&& (!fish.isInPlay() || random.nextInt(100) <= 20)) {
						harvestCell(gridSet, fish, j);
						return true;
					}
				} else if (random.nextInt(900) <= 1 * ((i + 2) / 2)
						&& (!fish.isInPlay() || random.nextInt(100) <= 20)) {
					harvestCell(gridSet, fish, j);
					return true;
				}
			}
		}

		return false;
	}
	
	private static void harvestCell(CardGrid gridSet, Fish2 fish, int i) {
		int harvest = values[fish.getStat(1)][fish.getStat(2)];
		GameSave.stats[0]++;
		GameSave.stats[3] += harvest;
		if (harvest > GameSave.stats[9]) {
			GameSave.stats[9] = harvest;
		}
		GameSave.stats[5] = GameSave.stats[3] / GameSave.stats[0];

		MainMidlet.instance.screen.menuScene.offsetY--; 
		GameSave.coins += values[fish.getStat(1)][fish.getStat(2)];
		if (GameSave.coins > 999999)
			GameSave.coins = 999999;
		CardGrid.copyCard(MainMidlet.instance.screen.menuScene.shopItem, fish);
		gridSet.removeCard(i, 2);
		if (MainScreen.unlockFlags[26]) {
			MainMidlet.instance.screen.menuScene.showPrompt = true;
			MainMidlet.instance.screen.menuScene.drawFlags |= 2;
			MainScreen.stage = 26;
		}
	}
		
	public final void updateAll(CardGrid gridSet) {
		int i1 = 0;
		int l = 0;
		for (int i = 0; i < 3; i++) {
			loadFlags(gridSet, i);
			for (int j = 0; j < gridSet.cards[i].length; j++) {
				if (gridSet.cards[i][j].isInPlay()) {
					l++;
				}
			}

			for (int k = 0; k < gridSet.cards[i].length; k++) {
				Fish2 fish = gridSet.cards[i][k];
				if (fish.isActive()) {
					int j1 = updateTimers(fish, contains[3]);
					moveOrBreed(fish, gridSet, i);
					advanceCell(fish, j1, false, contains[4], contains[2], contains[1], l);
				}
			}

		}

	}
	
	void assignStatus(Fish2 fish, int mansionN) {
		if (fish.isInPlay()) {
			return;
		}
		int chances = random.nextInt(10000);
	
		int chance = 2;
		int coinSum = fish.getStat(1);
		int upLvl = MainScreen.world.getLevel(17);
		if (coinSum % 4 == 0) {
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
		} else if ((coinSum - 2) % 4 == 0) {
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
		} else if (coinSum % 2 == 1) {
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
		if ((MainScreen.world.hasItem(15))
				|| (MainScreen.world.hasItem(11) && random.nextInt(100) <= 49)) {
			chance /= 2;
		}

		chance += 6 * mansionN;
		if(fish.getStat(0)>600){
			chance += 15;
		}

		if (chances < chance
				|| (MainScreen.unlockFlags[14] && !MainScreen.unlockFlags[11])) {
			fish.setStat(4, 1 + random.nextInt(2));
			if (MainScreen.unlockFlags[14] && !MainScreen.unlockFlags[11]) {
				fish.setStat(4, 2);
				MainScreen.pushHistory(14); 
			}
		}
	}

	private void decayHealth(Fish2 fish, boolean flag) {
		switch (MainScreen.world.getLevel(17)) {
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
		if (fish.getStat(7) <= 2) {
			fish.setStat(7, 0);
			if (!flag || random.nextInt(100) <= 33)
				fish.setStat(6, fish.getStat(6) - 1); 
			if (MainScreen.world.hasItem(13)
					&& random.nextInt(100) <= 20)
				fish.setStat(7, fish.getStat(7) + 5); 
		}
	}

	public final int chooseEvent(int curStage, CardGrid gridSet, int index) {
		int chance;
		if (curStage < 11)
			chance = 25;
		else if (curStage < 20)
			chance = 15;
		else
			chance = 7;
		if (random.nextInt(1500) >= chance) {
			return -1;
		}
		for (int i = 0; i < 3; i++) {
			int idx = random.nextInt(18);
			Fish2 fish = gridSet.cards[index][idx];
			if (gridSet.rowCounts[index] == 0)
				return 259;
			if (fish.deadline < 0L) {
				continue;
			}
			if (fish.isInPlay()) { 
				return 258;
			}
			if (!fish.isActive()) {
				return 322;
			}
			if (!fish.isAdult()) {
				return 257;
			}

			int current = values[fish.getStat(1)][fish.getStat(2)];
			int capacity = cap[fish.getStat(1)][fish.getStat(2)];
			int k2 = MainScreen.hasFlag(18) + MainScreen.hasFlag(19)
					+ MainScreen.hasFlag(20) + MainScreen.hasFlag(22)
					+ MainScreen.hasFlag(21) + MainScreen.hasFlag(23);
			int x = fish.getStat(1);
			int y = fish.getStat(2);
			if ((x % 2 == 1 || y % 2 == 1 || x == 2 || x == 6 || x == 10 || x == 14 || x == 18 || y == 2 || y == 6 || y == 10 || y == 14 || y == 18 )
					&& random.nextInt(100) < 10) {

				return 257;
			}
			if (current <= capacity) {
				if (capacity - current >= capacity / 2) {
					if (random.nextInt(100) < 50) {
						return 251 + random.nextInt(4);
					}
					return 249 + random.nextInt(2);
				}
				if (random.nextInt(100) < 30) {
					return 249 + random.nextInt(2);
				}

				if (random.nextInt(4) < k2) {
					return 255;
				}
				return 251 + random.nextInt(4);
			}
			if (current >= capacity << 1) {
				if (random.nextInt(100) < 50) {
					return 246 + random.nextInt(3);
				}
				return 251 + random.nextInt(4);
			}
			if (current - capacity > capacity >> 1) {
				if (random.nextInt(100) < 30) {
					return 246 + random.nextInt(3);
				}
				if (random.nextInt(4) > k2) {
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
				contains[i] = false;
			} else {
				contains[i] = gridSet.hasCardMatching(GameSave.thresholds[i],
						index);
			}
		}
	}

	private void moveOrBreed(Fish2 fish, CardGrid gridSet, int index) {
		if (!fish.needsFeeding()) {
			return;
		}
		
		if (contains[5]) {
			if (random.nextInt(100) <= 15) {
				if (random.nextInt(100) <= 49) {
					if (fish.getCellX() == 20 || (random.nextInt(100) > 49 && fish.getCellX() != 0))
						fish.setCell(fish.getCellY(), fish.getCellX() - 1);
					else
						fish.setCell(fish.getCellY(), fish.getCellX() + 1);
				} else {
					if (fish.getCellY() == 20 || (random.nextInt(100) > 49 && fish.getCellY() != 0))
						fish.setCell(fish.getCellY() - 1, fish.getCellX());
					else
						fish.setCell(fish.getCellY() + 1, fish.getCellX());
				}
			}
		}

		if(gridSet.rowCounts[index] < 18){
			MainScreen.pushHistory(35);
		}
		
		gridSet.addNewCard(index, fish.getStat(1), fish.getStat(2),
				fish.getCellX(), fish.getCellY(),
				fish.getStat(0) - fish.getStat(3));
		
		if (contains[0]) {
			gridSet.addNewCard(index, fish.getStat(1), fish.getStat(2),
					fish.getCellX(), fish.getCellY(),
					fish.getStat(0) - fish.getStat(3));
		}
		
		if(MainScreen.world.hasItem(16)) {
			gridSet.addNewCard(index, fish.getStat(1), fish.getStat(2),
					fish.getCellX(), fish.getCellY(),
					fish.getStat(0) - fish.getStat(3));	
		}
	
		fish.setStat(4, 3);
		fish.setStat(3, 0);
	}

	private int updateTimers(Fish2 fish, boolean flag) {
		int expDiff = 0;
		int delimeter = 10;
		if (fish.deadline > GameSave.elapsedSeconds())
			fish.deadline = (GameSave.elapsedSeconds()) - 30L; 
		fish.elapsed += GameSave.elapsedSeconds() - fish.deadline;
		if (fish.elapsed > 259200L) {
			fish.elapsed = 259200L;
		} else {
			switch (GameSave.getSaveByte(1)) {
			default:
				if (fish.elapsed > 25200L) {
					fish.elapsed = 25200L;
				}
				delimeter = 10;
				break;
			case 19:
				if ( fish.elapsed > 18000L ) {
					fish.elapsed = 18000L;
				}
				delimeter = 15; 
				break;
			case 21:
				if ( fish.elapsed > 32400L ) {
					fish.elapsed = 32400L;
				}
				delimeter = 5;
				break;
			}
		}
		if( GameSave.getSaveByte(1)==22 ) {
			fish.elapsed = 0L;
		}
		fish.deadline = GameSave.elapsedSeconds();
		if (flag) {
			if (random.nextInt(100) <= 10)
				fish.setStat(0, fish.getStat(0) + 1);
		}
		expDiff = (int) (fish.elapsed / 60L / (long) delimeter);
				
		if(MainScreen.tutorialOn){
			expDiff = 0;
		}
		
		fish.setStat(0, fish.getStat(0) + expDiff);
		
		fish.elapsed -= expDiff * 60 * delimeter; 

		if (fish.elapsed < 0L) {
			fish.elapsed = 0L;
		}
		if (delimeter == 10000 || MainScreen.tutorialOn) {
			fish.elapsed = 0L; 
		}
		return expDiff;
	}
	
	public final void growAll(Fish2 fishes[], int i) {
		for (int j = 0; j < fishes.length; j++) {
			Fish2 fish = fishes[j];

			if (!fish.isActive()) {
				continue;
			}
			fish.setStat(0, fish.getStat(0) + i);
			if (MainScreen.unlockFlags[9] && fish.isAdult())
				fish.setStat(0, 19);
			if (fish.isAdult() && MainScreen.unlockFlags[11])  {
				MainScreen.cooldownEnd = (GameSave.elapsedSeconds()) + 3L;
				MainScreen.pushHistory(11);
			}
			if (fish.isAdult()) {
				GameSave.stats[8]++;
				randomizeValue(fish.getStat(1), fish.getStat(2));
			}
		}

	}

	private void randomizeValue(int row, int col) {
		int v64 = random.nextInt(cap[row][col] / 5);
		if (random.nextInt(100) <= 49)
			v64 *= -1; 
		values[row][col] = cap[row][col] + v64;
	}
	
	private void updateGrowth(Fish2 fish) {
		int growth = 0;
		int llPropSupport = MainScreen.world.getLevel(26);
		int xPos = fish.getStat(1); int yPos = fish.getStat(2);
		if(xPos%2==1||yPos%2==1) {
			switch(llPropSupport){
			default:
				growth += -19;
				break;
			case 2:
				growth += -6;
				break;
			case 3:
				growth += 0;
				break;
			}			
		} else if((xPos-2)%4==0||(yPos-2)%4==0) {
			switch(llPropSupport){
			default:
				growth += -1;
				break;
			case 2: 
				growth += 1;
				break;
			case 3:
				growth += 3;
				break;
			}
		} else if(xPos%4==0||yPos%4==0) {
			switch(llPropSupport){
			default:
				growth += 1;
				break;
			case 2: 
				growth += 3;
				break;
			case 3:
				growth += 5;
				break;
			}			
		}    
		
		if(MainScreen.world.hasItem(10))
			if( random.nextInt(100) <= 40)
				growth += 1;
	     if(MainScreen.world.hasItem(9))
	    	 if( random.nextInt(100) <= 40)
					growth += 1;
	    
	     if(fish.isInPlay()||fish.getStat(7)<5){
	    	 if(growth>0) growth = 0;
	     }
	     if(fish.isInPlay()){
	    	 growth--;
	     }
	    fish.setStat(6, fish.getStat(6)+growth);
	}

}
