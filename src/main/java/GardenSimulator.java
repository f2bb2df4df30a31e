/*
 * Keeps two static 21 by 21 grids indexed by stats 1 and 2: marketValues holds base values, and
 * prices holds -1 until a cell is claimed and then a jittered price. updateAll walks the three
 * tanks. For each tank it refreshes rarePresent through loadFlags, turns banked seconds into steps
 * with advanceTime, lets due fish breed, and runs advanceFish, which applies health, sickness and
 * food decay per step and then claims the fish's cell. trySell and sellFish sell at most one adult
 * per call at its cell price and update the sale stats. initTables must run before the grids are
 * saved, loaded or read, because both start null.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class GardenSimulator {
  /**
   * Column part of each base value: initTables adds colOffsets[col] to rowOffsets[row], so cell
   * (0,0) starts at 2 + 2 = 4. Both tables have 21 entries, one per grid index.
   */
  private static final int[] colOffsets = new int[]{
      2, 10, 4, 10, 2, 10, 6, 10, 6, 20, 4,
      24, 2, 10, 4, 10, 6, 10, 3, 10, 2};
  /**
   * Row part of each base value; for example, cell (7,11) starts at 25 + 24 = 49 unless initTables
   * overrides it.
   */
  private static final int[] rowOffsets = new int[]{
      2, 10, 5, 10, 2, 14, 5, 25, 8, 10, 15, 10, 2, 18, 15,
      10, 9, 10, 9, 20, 2};
  /**
   * Source of every random roll in this class.
   */
  private GameAssets random;
  /**
   * Current price per cell, indexed [stat 1][stat 2]. The value -1 marks a cell nobody has claimed
   * yet. It is static and shared by all instances, and it is the only grid that saveGrid writes.
   */
  public static int[][] prices;
  /**
   * Base value per cell. It is rebuilt by initTables, never saved, and used as the centre for
   * jitterValue and the yardstick in trySell.
   */
  public static int[][] marketValues;
  /**
   * One flag per GameAssets.rareSpecies entry, true when the tank currently being updated holds a
   * matching fish. It is rewritten by loadFlags for each tank, so it only describes the tank in
   * progress.
   */
  private boolean[] rarePresent;

  /**
   * initTables resets both static grids, so building a new simulator discards any prices loaded
   * before it.
   */
  public GardenSimulator(GameAssets random) {
    this.random = random;
    initTables();
    this.rarePresent = new boolean[7];
  }

  /**
   * Writes 441 ints in row-major order, the order loadGrid reads them back.
   */
  public static void saveGrid(DataOutputStream stream) throws Exception {
    for (int row = 0; row < 21; row++) {
      for (int col = 0; col < 21; col++) {
        stream.writeInt(prices[row][col]);
      }
    }
  }

  /**
   * Both grids must already exist, so initTables has to run first. Values are read back in
   * saveGrid's row-major order.
   */
  public static void loadGrid(DataInputStream stream) throws Exception {
    int bonus = GameScreen2.progress.getCount(8);
    for (int row = 0; row < 21; row++) {
      for (int col = 0; col < 21; col++) {
        prices[row][col] = stream.readInt();
        // Market values are not saved; they are rebuilt by initTables and boosted here. The boosts
        // compound: 70 becomes 80 and then 88. Loading twice without initTables boosts twice.
        if (bonus > 1) {
          marketValues[row][col] += marketValues[row][col] / 7;
        }
        if (bonus > 2) {
          marketValues[row][col] += marketValues[row][col] / 10;
        }
      }
    }
  }

  /**
   * Adds 50 to stat 7 of every alive fish in the tank. Going past 100 clamps the stat and costs 2
   * of stat 6: a fish at 70 reaches 120, is cut to 100, and loses 2 from stat 6. stats[6] counts
   * the call once, not once per fish.
   */
  public static void feedTank(CardTable table, int tank) {
    GameAssets.stats[6]++;
    // One extra pass past the pile covers the table's own flags cell.
    for (int col = 0; col <= table.fishByTank[tank].length; col++) {
      PlayerStats fish;
      if (col >= table.fishByTank[tank].length) {
        fish = table.game.flags;
      } else {
        fish = table.fishByTank[tank][col];
      }
      if (fish.isAlive()) {
        fish.setStat(7, fish.getStat(7) + 50);
        if (fish.getStat(7) > 100) {
          fish.setStat(7, 100);
          fish.setStat(6, fish.getStat(6) - 2);
        }
      }
    }
  }

  /**
   * Like feedTank, the loop also covers the table's flags cell. An alive fish whose stat 4 equals
   * type is set to 3 with a 40 in 100 chance. With unlock flag 18 set and type 2, the cure always
   * happens. stats[2] counts the cures.
   */
  public final void cureDisease(CardTable table, int type, int tank) {
    for (int col = 0; col <= table.fishByTank[tank].length; col++) {
      PlayerStats fish;
      if (col >= table.fishByTank[tank].length) {
        fish = table.game.flags;
      } else {
        fish = table.fishByTank[tank][col];
      }
      if (fish.isAlive() && fish.getStat(4) == type && (
          this.random.nextInt(100) < 40 || GameScreen2.unlockFlags[18]
              && type == 2)) {
        fish.setStat(4, 3);
        if (GameScreen2.unlockFlags[18] && type == 2) {
          // The flag 18 path adds a 3-second cooldown and pushes history 18 for each cured fish,
          // not once per call.
          GameScreen2.cooldownUntil = GameAssets.getElapsedSeconds() + 3L;
          GameScreen2.pushHistory(18);
        }
        GameAssets.stats[2]++;
      }
    }
  }

  /**
   * Unlike feedTank and cureDisease, the loop stops before the flags cell. Type 2 raises stat 6 by
   * 6 to 15. Type 3 raises stat 0 by 2 to 6 while it is at most 40. Type 4 takes the random step
   * below. Any other type changes nothing.
   */
  public final void applyCareActions(CardTable table, int type, int tank) {
    for (int col = 0; col < table.fishByTank[tank].length; col++) {
      PlayerStats fish = table.fishByTank[tank][col];
      if (fish.isAlive()) {
        switch (type) {
          case 2:
            fish.setStat(6, fish.getStat(6) + this.random.nextInt(10) + 6);
            break;
          case 3:
            // A fish at 40 can reach 46 in one call; once it is at 41 or above, this action gives
            // no more growth.
            if (fish.getStat(0) <= 40) {
              fish.setStat(0, fish.getStat(0) + this.random.nextInt(5) + 2);
              if (fish.isAdult()) {
                claimCell(fish);
              }
            }
            break;
          case 4:
            // About 26 in 100 calls move stat 1 or stat 2 by one. A value at 20 always steps down
            // and one at 0 always steps up, so both stay within 0..20, the valid index range of
            // prices and marketValues.
            if (this.random.nextInt(100) <= 25) {
              if (this.random.nextInt(100) < 50) {
                if (fish.getStat(1) == 20 || this.random.nextInt(100) >= 50
                    && fish.getStat(1) != 0) {
                  fish.setStat(1, fish.getStat(1) - 1);
                } else {
                  fish.setStat(1, fish.getStat(1) + 1);
                }
              } else if (fish.getStat(2) == 20 || this.random.nextInt(100) >= 50
                  && fish.getStat(2) != 0) {
                fish.setStat(2, fish.getStat(2) - 1);
              } else {
                fish.setStat(2, fish.getStat(2) + 1);
              }
              // The new stat 1 and stat 2 pair is passed as both argument pairs. claimCell then
              // prices the new cell if it is still unclaimed.
              fish
                  .setParents(fish.getStat(1), fish.getStat(2), fish.getStat(1),
                      fish.getStat(2));
              claimCell(fish);
            }
        }
      }
    }
  }

  /**
   * Picks spawn points on a lattice chosen by type. Type 6 uses 2, 6, 10, 14 or 18. Type 7 uses
   * odd values from 1 to 19. Other types use multiples of 4 from 0 to 20. Type 50 hands off to
   * addStarterFish on the first pass and returns, so the count is ignored.
   */
  public final void addRandomFish(CardTable table, int type, int tank) {
    // 3 or 4 fish plus one for each unlock counted under 14.
    int total = this.random.nextInt(2) + 3 + GameScreen2.countUnlocked(14);
    for (byte i = 0; i < total; i++) {
      int x;
      int y;
      switch (type) {
        case 6:
          x = 2 + 4 * this.random.nextInt(5);
          y = 2 + 4 * this.random.nextInt(5);
          break;
        case 7:
          x = 1 + 2 * this.random.nextInt(10);
          y = 1 + 2 * this.random.nextInt(10);
          break;
        case 50:
          addStarterFish(table, tank);
          return;
        default:
          x = 4 * this.random.nextInt(6);
          y = 4 * this.random.nextInt(6);
      }
      // y is passed before x in both pairs, the reverse of addStarterFish, which passes px first.
      table.spawnFish(tank, y, x, y, x, 1);
    }
  }

  /**
   * Outside the tutorial, one fixed fish is placed at (20,16) with last argument 19, followed by
   * random ones. For example, fishCounts[0] = 2, fishCounts[2] = 1 and flags.lastTime = 0 give
   * count 3, so two random fish are added. The tutorial always adds two random fish with last
   * argument 1.
   */
  public final void addStarterFish(CardTable table, int tank) {
    int count;
    if (!GameScreen2.tutorialOn) {
      // The loop starts at 1, so count - 1 fish are added, and none if count is 1 or less.
      count = 7 - table.fishCounts[0] - table.fishCounts[2];
      if (table.game.flags.lastTime > -1L) {
        count--;
      }
    } else {
      count = 3;
    }
    if (!GameScreen2.tutorialOn) {
      table.spawnFish(tank, 20, 16, 20, 16, 19);
    }
    for (int i = 1; i < count; i++) {
      int px;
      int py;
      // The first random fish lands on multiples of 4 from 0 to 16. The second sits on row 0 with
      // px from 4 to 20. The third has py 20. Any later fish may use multiples of 4 up to 20.
      switch (i) {
        case 1:
          px = this.random.nextInt(5) * 4;
          py = 0 + this.random.nextInt(5) * 4;
          break;
        case 2:
          py = 0;
          px = 4 + this.random.nextInt(5) * 4;
          break;
        case 3:
          py = 20;
          px = this.random.nextInt(5) * 4;
          break;
        default:
          px = this.random.nextInt(6) * 4;
          py = this.random.nextInt(6) * 4;
      }
      // (20,16) already holds the fixed fish, so a random one there is moved to (20,12).
      if (px == 20 && py == 16) {
        py = 12;
      }
      if (GameScreen2.tutorialOn) {
        table.spawnFish(tank, px, py, px, py, 1);
      } else {
        table.spawnFish(tank, px, py, px, py, 19);
      }
    }
  }

  /**
   * A single fish updated outside any tank gets no rare-species effects, no breeding and a sick
   * count of 0. Passing isolated = true moves an adult to a fixed position after its cell is
   * claimed.
   */
  public final void updateIsolatedFish(PlayerStats fish) {
    int steps = advanceTime(fish, false);
    advanceFish(fish, steps, true, false, false, false, 0);
  }

  public final void updateAll(CardTable table) {
    // sickCount is not reset per tank, so sick fish in earlier tanks raise the sickness threshold for
    // later tanks as well.
    int sickCount = 0;
    for (int tank = 0; tank < 3; tank++) {
      // loadFlags must run before the fish loops, so rarePresent describes this tank. Index 3
      // gives extra growth in advanceTime, 4 the stat 6 boost, 2 the chance of a cure, and 1
      // slower decay.
      loadFlags(table, tank);
      for (int col = 0; col < table.fishByTank[tank].length; col++) {
        if (table.fishByTank[tank][col].isSick()) {
          sickCount++;
        }
      }
      for (int col = 0; col < table.fishByTank[tank].length; col++) {
        PlayerStats fish = table.fishByTank[tank][col];
        if (fish.isAlive()) {
          int steps = advanceTime(fish, this.rarePresent[3]);
          // Breeding runs between advanceTime and advanceFish. A fish therefore spawns based on
          // its stats after growth but before this round's health, sickness and food changes.
          breed(fish, table, tank);
          advanceFish(fish, steps, false, this.rarePresent[4],
              this.rarePresent[2], this.rarePresent[1], sickCount);
        }
      }
    }
  }

  /**
   * Each step applies, in this order: health, the optional +1 to stat 6, the sickness roll for
   * adults, a 20 in 100 cure when canCure, zeroing stat 3 while sick, and food decay. Steps after
   * the fish stops being alive change nothing.
   */
  private void advanceFish(PlayerStats fish, int steps, boolean isolated,
      boolean boost, boolean canCure, boolean slowDecay, int sickCount) {
    for (int step = 0; step < steps; step++) {
      if (fish.isAlive()) {
        adjustHealth(fish);
        if (boost) {
          fish.setStat(6, fish.getStat(6) + 1);
        }
        if (fish.isAdult()) {
          maybeFallSick(fish, sickCount);
        }
        if (fish.isSick() && canCure && this.random.nextInt(100) < 20) {
          fish.setStat(4, 3);
          GameAssets.stats[2]++;
        }
        if (fish.isSick()) {
          fish.setStat(3, 0);
        }
        decayFood(fish, slowDecay);
      }
    }

    // Claiming happens once, after all steps. A fish that stopped being alive during the steps gets
    // the glide to the floor and the reset instead.
    if (fish.isAlive() && fish.isAdult()) {
      claimCell(fish);
      if (isolated) {
        // Positions are read with >> 16 elsewhere in this method; these values give 39 and 105 in
        // that scale, since 39 × 65536 = 2555904 and 105 × 65536 = 6881280.
        fish.posX = 2555904;
        fish.posY = 6881280;
      }
    } else if (!fish.isAlive()) {
      // The target y is 93 minus twice the body height; a height of 10 gives 73.
      CardTable
          .glideTo(fish.posX >> 16, 93 - (CardTable.bodyHeight(fish)
              << 1), 30, fish
          );
      fish.velocityX = 1500;
      fish.velocityY = 800;
      fish.setStat(7, 0);
      if (!fish.isAdult()) {
        GameScreen2.pushHistory(31);
      }
    }
  }

  /**
   * The delta depends on the residues of stats 1 and 2, checked in order: either one odd, then
   * either one congruent to 2 mod 4, then either one a multiple of 4. Progress count 26 scales
   * each case. Java's remainder makes (0 - 2) % 4 equal -2, so a value of 0 only matches the third
   * case. Since the odd test comes first, an odd stat 1 with stat 2 at 4 still gets -19 at the
   * default level.
   */
  private void adjustHealth(PlayerStats fish) {
    int delta = 0;
    int itemLevel = GameScreen2.progress.getCount(26);
    int stat1 = fish.getStat(1);
    int stat2 = fish.getStat(2);
    if (stat1 % 2 == 1 || stat2 % 2 == 1) {
      switch (itemLevel) {
        case 2:
          delta = -6;
          break;
        case 3:
          delta = 0;
          break;
        default:
          delta = -19;
      }
    } else if ((stat1 - 2) % 4 == 0 || (stat2 - 2) % 4 == 0) {
      switch (itemLevel) {
        case 2:
          delta = 1;
          break;
        case 3:
          delta = 3;
          break;
        default:
          delta = -1;
      }
    } else if (stat1 % 4 == 0 || stat2 % 4 == 0) {
      switch (itemLevel) {
        case 2:
          delta = 3;
          break;
        case 3:
          delta = 5;
          break;
        default:
          delta = 1;
      }
    }
    // Each of unlocks 10 and 9 adds 1 with a 41 in 100 chance, since rolls 0 to 40 pass.
    if (GameScreen2.progress.isUnlocked(10) && this.random.nextInt(100) <= 40) {
      delta++;
    }
    if (GameScreen2.progress.isUnlocked(9) && this.random.nextInt(100) <= 40) {
      delta++;
    }
    // A fish that is sick or has stat 7 below 5 loses any gain. A sick fish then drops one more,
    // so at the default odd case it takes -20.
    if ((fish.isSick() || fish.getStat(7) < 5) && delta > 0) {
      delta = 0;
    }
    if (fish.isSick()) {
      delta--;
    }
    fish.setStat(6, fish.getStat(6) + delta);
  }

  /**
   * Chances are out of 10000. Counts of 17 other than 1 to 3 keep the base of 2. Halving uses
   * integer division, so 5 becomes 2 and 1 becomes 0. Example: odd stat 1 at level 1 gives 30,
   * halved to 15. Two sick fish counted so far raise the threshold to 27, and stat 0 above 600
   * adds 15 more, reaching 42.
   */
  public final void maybeFallSick(PlayerStats fish, int sickCount) {
    if (fish.isSick()) {
      return;
    }
    int roll = this.random.nextInt(10000);
    int stat1 = fish.getStat(1);
    int itemLevel = GameScreen2.progress.getCount(17);
    int chance = 2;
    if (stat1 % 4 == 0) {
      switch (itemLevel) {
        case 1:
          chance = 10;
          break;
        case 2:
          chance = 5;
          break;
        case 3:
          chance = 1;
          break;
        default:
          break;
      }
    } else if ((stat1 - 2) % 4 == 0) {
      switch (itemLevel) {
        case 1:
          chance = 20;
          break;
        case 2:
          chance = 10;
          break;
        case 3:
          chance = 3;
          break;
        default:
          break;
      }
    } else if (stat1 % 2 == 1) {
      switch (itemLevel) {
        case 1:
          chance = 30;
          break;
        case 2:
          chance = 20;
          break;
        case 3:
          chance = 5;
          break;
        default:
          break;
      }
    }
    if (GameScreen2.progress.isUnlocked(15) || GameScreen2.progress
        .isUnlocked(11) && this.random.nextInt(100) <= 49) {
      chance /= 2;
    }
    int threshold = chance + 6 * sickCount;
    if (fish.getStat(0) > 600) {
      threshold += 15;
    }
    // Flag 14 without flag 11 makes the fish sick whatever the roll, always with type 2, and
    // pushes history 14. Otherwise the type is 1 or 2 at random.
    if (roll < threshold || GameScreen2.unlockFlags[14]
        && !GameScreen2.unlockFlags[11]) {
      fish.setStat(4, 1 + this.random.nextInt(2));
      if (GameScreen2.unlockFlags[14] && !GameScreen2.unlockFlags[11]) {
        fish.setStat(4, 2);
        GameScreen2.pushHistory(14);
      }
    }
  }

  /**
   * Stat 7 drops by 1 every call at the default level, with 61 in 100 at count 2 and 31 in 100 at
   * count 3. At 2 or below it is zeroed. Stat 6 then loses 1, only 34 in 100 of the time in slow
   * mode. Unlock 13 restores 5 with 21 in 100.
   */
  private void decayFood(PlayerStats fish, boolean slow) {
    switch (GameScreen2.progress.getCount(17)) {
      case 2:
        if (this.random.nextInt(100) <= 60) {
          fish.setStat(7, fish.getStat(7) - 1);
        }
        break;
      case 3:
        if (this.random.nextInt(100) <= 30) {
          fish.setStat(7, fish.getStat(7) - 1);
        }
        break;
      default:
        fish.setStat(7, fish.getStat(7) - 1);
    }
    if (fish.getStat(7) <= 2) {
      fish.setStat(7, 0);
      if (!slow || this.random.nextInt(100) <= 33) {
        fish.setStat(6, fish.getStat(6) - 1);
      }
      if (GameScreen2.progress.isUnlocked(13)
          && this.random.nextInt(100) <= 20) {
        fish.setStat(7, fish.getStat(7) + 5);
      }
    }
  }

  // Turns the time elapsed since the last visit into whole growth steps;
  // the leftover seconds are carried over to the next call.
  private int advanceTime(PlayerStats fish, boolean extra) {
    int interval = 10;
    // If the clock is now behind lastTime, lastTime is pulled back to 30 seconds before now, so 30
    // seconds are banked instead of a negative amount.
    if (fish.lastTime > GameAssets.getElapsedSeconds()) {
      fish.lastTime = GameAssets.getElapsedSeconds() - 30L;
    }
    fish.elapsed += GameAssets.getElapsedSeconds() - fish.lastTime;
    // Past the 259200-second cap, the per-save caps are skipped and the interval stays at 10, so
    // the full bank gives 259200 / 60 / 10 = 432 steps. Otherwise save byte 1 picks the cap and
    // step length: 13 gives 18000 s and 15-minute steps, 15 gives 32400 s and 5-minute steps, and
    // anything else 25200 s and 10-minute steps.
    if (fish.elapsed > 259200L) {
      fish.elapsed = 259200L;
    } else {
      switch (GameAssets.getSaveByte(1)) {
        case 13:
          if (fish.elapsed > 18000L) {
            fish.elapsed = 18000L;
          }
          interval = 15;
          break;
        case 15:
          if (fish.elapsed > 32400L) {
            fish.elapsed = 32400L;
          }
          interval = 5;
          break;
        default:
          if (fish.elapsed > 25200L) {
            fish.elapsed = 25200L;
          }
          interval = 10;
      }
    }
    // Save byte 16 drops all banked time, so the call yields zero steps.
    if (GameAssets.getSaveByte(1) == 16) {
      fish.elapsed = 0L;
    }
    fish.lastTime = GameAssets.getElapsedSeconds();
    // The extra flag gives an 11 in 100 chance of one more point of stat 0, separate from the
    // steps.
    if (extra && this.random.nextInt(100) <= 10) {
      fish.setStat(0, fish.getStat(0) + 1);
    }
    // Whole steps of interval minutes. With 25200 s banked and interval 10 that is 42 steps; the
    // leftover seconds stay in elapsed for the next call.
    int steps = (int) (fish.elapsed / 60L / interval);
    if (GameScreen2.tutorialOn) {
      steps = 0;
    }
    fish.setStat(0, fish.getStat(0) + steps);
    fish.elapsed -= steps * 60 * interval;
    if (fish.elapsed < 0L) {
      fish.elapsed = 0L;
    }
    if (interval == 10000 || GameScreen2.tutorialOn) {
      fish.elapsed = 0L;
    }
    return steps;
  }

  /**
   * Acts only when isDueToSpawn holds. With rarePresent[5], a 16 in 100 roll moves the mate
   * species or variant by one. The move is downward from 20, upward from 0, and otherwise random,
   * so both stay within 0 to 20 like the step in applyCareActions.
   */
  private void breed(PlayerStats fish, CardTable table, int tank) {
    if (fish.isDueToSpawn()) {
      if (this.rarePresent[5] && this.random.nextInt(100) <= 15) {
        if (this.random.nextInt(100) <= 49) {
          if (fish.getMateSpecies() == 20 || this.random.nextInt(100) > 49
              && fish.getMateSpecies() != 0) {
            CardTable.setMate(fish.getMateVariant(), fish.getMateSpecies() - 1, fish);
          } else {
            CardTable.setMate(fish.getMateVariant(), fish.getMateSpecies() + 1, fish);
          }
        } else if (fish.getMateVariant() == 20 || this.random.nextInt(100) > 49
            && fish.getMateVariant() != 0) {
          CardTable.setMate(fish.getMateVariant() - 1, fish.getMateSpecies(), fish);
        } else {
          CardTable.setMate(fish.getMateVariant() + 1, fish.getMateSpecies(), fish);
        }
      }
      // History 35 is pushed only while the tank holds fewer than 18 fish, but the spawns below
      // happen regardless.
      if (table.fishCounts[tank] < 18) {
        GameScreen2.pushHistory(35);
      }
      // One fish always, plus one more for each of rarePresent[0] and unlock 16.
      table.spawnFish(tank, fish.getStat(1), fish.getStat(2), fish.getMateSpecies(),
          fish.getMateVariant(), fish.getStat(0) - fish.getStat(3)
      );
      if (this.rarePresent[0]) {
        table.spawnFish(tank, fish.getStat(1), fish.getStat(2), fish.getMateSpecies(),
            fish.getMateVariant(), fish.getStat(0) - fish.getStat(3)
        );
      }
      if (GameScreen2.progress.isUnlocked(16)) {
        table.spawnFish(tank, fish.getStat(1), fish.getStat(2), fish.getMateSpecies(),
            fish.getMateVariant(), fish.getStat(0) - fish.getStat(3)
        );
      }
      // Resetting stats 4 and 3 after spawning ends this breeding cycle for the parent.
      fish.setStat(4, 3);
      fish.setStat(3, 0);
    }
  }

  /**
   * Arrays are allocated once and then fully reset on every call. prices becomes -1 everywhere,
   * marking each cell unclaimed, and marketValues gets offset sums. The assignments after the loop
   * override specific cells; (7,7) ends at 190 instead of 25 + 10.
   */
  public static void initTables() {
    if (marketValues == null) {
      marketValues = new int[21][21];
    }
    if (prices == null) {
      prices = new int[21][21];
    }
    for (int row = 0; row < 21; row++) {
      for (int col = 0; col < 21; col++) {
        marketValues[row][col] = rowOffsets[row] + colOffsets[col];
        prices[row][col] = -1;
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

  /**
   * The price is the base plus or minus a roll below base / 5. For a base of 70 the roll is 0 to
   * 13, giving prices from 57 to 83.
   */
  private void jitterValue(int row, int col) {
    int jitter = this.random.nextInt(marketValues[row][col] / 5);
    if (this.random.nextInt(100) <= 49) {
      jitter *= -1;
    }
    prices[row][col] = marketValues[row][col] + jitter;
  }

  /**
   * A null table clears all seven flags. Otherwise each flag is recomputed for the given tank from
   * the matching rareSpecies entry.
   */
  private void loadFlags(CardTable table, int tank) {
    for (int type = 0; type < 7; type++) {
      if (table == null) {
        this.rarePresent[type] = false;
      } else {
        this.rarePresent[type] =
            table.hasFishMatching(GameAssets.rareSpecies[type], tank);
      }
    }
  }

  /**
   * Only the first claim of an unpriced cell does anything. It sets the price and counts the claim
   * in stats[8]. If the cell matches a rare group, it also records the group through setSaveByte,
   * counts it in stats[10], and pushes history 46 once save bytes 5 through 11 are all nonzero.
   */
  private void claimCell(PlayerStats fish) {
    if (prices[fish.getStat(1)][fish.getStat(2)] == -1) {
      jitterValue(fish.getStat(1), fish.getStat(2));
      GameAssets.stats[8]++;
      int group = indexOfGroup(fish);
      if (group != -1) {
        if (!GameScreen2.unlockFlags[11]) {
          GameScreen2.pushHistory(36 + group);
        }
        GameAssets.setSaveByte(1, 5 + group);
        GameAssets.stats[10]++;
        int all = 1;
        for (int type = 0; type < 7; type++) {
          if (GameAssets.getSaveByte(5 + type) == 0) {
            all = 0;
          }
        }
        if (all != 0) {
          GameScreen2.pushHistory(46);
        }
      }
    }
  }

  /**
   * Scans in slot order and sells the first adult whose roll passes, so at most one fish is sold
   * per call. The multiplier (level + 2) / 2 uses integer division: levels 0 and 1 give 1, level 2
   * gives 2. In the top tier at level 0, a roll out of 900 passes 31 times. Prices at or above
   * twice the base never sell.
   */
  public final boolean trySell(int level, CardTable table, int tank) {
    for (int col = 0; col < table.fishByTank[tank].length; col++) {
      PlayerStats fish = table.fishByTank[tank][col];
      if (fish.isAlive() && fish.isAdult()) {
        int current = prices[fish.getStat(1)][fish.getStat(2)];
        int basePrice = marketValues[fish.getStat(1)][fish.getStat(2)];
        // Tiers by how far the price is from the base price. Below it and not sick: a higher
        // chance if at most half the base price. Up to twice it: a lower chance. Flag 26 with
        // at most one sale forces the top tier for prices under 50.
        if (GameScreen2.unlockFlags[26] && GameAssets.stats[0] <= 1
            && current < 50 || current < basePrice && !fish.isSick()) {
          if (GameScreen2.unlockFlags[26] && GameAssets.stats[0] <= 1
              && current < 50 || basePrice - current >= basePrice >> 1) {
            if (this.random.nextInt(900) <= 30 * ((level + 2) / 2) && (
                !fish.isSick() || this.random.nextInt(100) <= 20)) {
              sellFish(table, fish, col);
              return true;
            }
          } else if (this.random.nextInt(900) <= 10 * ((level + 2) / 2) && (
              !fish.isSick() || this.random.nextInt(100) <= 20)) {
            sellFish(table, fish, col);
            return true;
          }
        } else if (current < 2 * basePrice) {
          if (current - basePrice <= basePrice / 2 && !fish.isSick()) {
            if (this.random.nextInt(900) <= 4 * ((level + 2) / 2) && (
                !fish.isSick() || this.random.nextInt(100) <= 20)) {
              sellFish(table, fish, col);
              return true;
            }
          } else if (this.random.nextInt(900) <= 1 * ((level + 2) / 2) && (
              !fish.isSick() || this.random.nextInt(100) <= 20)) {
            sellFish(table, fish, col);
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * stats[0] counts sales, stats[3] totals their value, stats[9] keeps the highest, and stats[5]
   * is the integer average, so totals of 250 over 3 sales give 83. The fish is copied into
   * heldCard before removeFish empties its slot.
   */
  private static void sellFish(CardTable table, PlayerStats fish, int slot) {
    int value = prices[fish.getStat(1)][fish.getStat(2)];
    GameAssets.stats[0]++;
    GameAssets.stats[3] += value;
    if (value > GameAssets.stats[9]) {
      GameAssets.stats[9] = value;
    }
    GameAssets.stats[5] = GameAssets.stats[3] / GameAssets.stats[0];
    ObrFT.instance.exit.helpScreen.textWidth--;
    GameAssets.gold +=
        prices[fish.getStat(1)][fish.getStat(2)];
    CardTable.copyFish(ObrFT.instance.exit.helpScreen.heldCard, fish);
    table.removeFish(slot, 2);
    if (GameScreen2.unlockFlags[26]) {
      ObrFT.instance.exit.helpScreen.pageCount = true;
      ObrFT.instance.exit.helpScreen.arrowDownY |= 2;
      GameScreen2.stage = 26;
    }
  }

  /**
   * Adds amount to stat 0 of every alive fish. Each adult, even one on an already priced cell,
   * gets a fresh jittered price and a stats[8] count on every call, unlike claimCell. Flag 9 sets
   * an adult's stat 0 to 19.
   */
  public final void growAll(PlayerStats[] fishes, int amount) {
    for (int idx = 0; idx < fishes.length; idx++) {
      PlayerStats fish = fishes[idx];
      if (fish.isAlive()) {
        fish.setStat(0, fish.getStat(0) + amount);
        if (GameScreen2.unlockFlags[9] && fish.isAdult()) {
          fish.setStat(0, 19);
        }
        if (fish.isAdult() && GameScreen2.unlockFlags[11]) {
          GameScreen2.cooldownUntil = GameAssets.getElapsedSeconds() + 3L;
          GameScreen2.pushHistory(11);
        }
        if (fish.isAdult()) {
          GameAssets.stats[8]++;
          jitterValue(fish.getStat(1), fish.getStat(2));
        }
      }
    }
  }

  /**
   * Each rareSpecies entry is matched against stat 2 in bits 16 to 23 and stat 1 in bits 8 to 15.
   * For example, 0x0A0500 matches stat 2 = 10 and stat 1 = 5. The first matching group wins, and
   * -1 means none matched.
   */
  public static int indexOfGroup(PlayerStats fish) {
    for (int group = 0; group < 7; group++) {
      int hi = (int) (GameAssets.rareSpecies[group] >> 16) & 255;
      int lo = (int) (GameAssets.rareSpecies[group] >> 8) & 255;
      if (hi == fish.getStat(2) && lo == fish.getStat(1)) {
        return group;
      }
    }
    return -1;
  }
}
