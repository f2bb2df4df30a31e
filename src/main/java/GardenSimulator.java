import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class GardenSimulator {
  private static final int[] colOffsets = new int[]{
      2, 10, 4, 10, 2, 10, 6, 10, 6, 20, 4,
      24, 2, 10, 4, 10, 6, 10, 3, 10, 2};
  private static final int[] rowOffsets = new int[]{
      2, 10, 5, 10, 2, 14, 5, 25, 8, 10, 15, 10, 2, 18, 15,
      10, 9, 10, 9, 20, 2};
  private GameAssets state;
  public static int[][] scores;
  public static int[][] weights;
  private boolean[] enabledSteps;

  public GardenSimulator(GameAssets state) {
    this.state = state;
    // initTables resets every score to -1 in the shared static grid, so building a simulator
    // discards any grid already loaded; call loadGrid after construction, not before.
    initTables();
    this.enabledSteps = new boolean[7];
  }

  public static void saveGrid(DataOutputStream stream) throws Exception {
    // Writes 441 ints row by row; loadGrid must read them in the same order.
    for (int row = 0; row < 21; row++) {
      for (int col = 0; col < 21; col++) {
        stream.writeInt(scores[row][col]);
      }
    }
  }

  public static void loadGrid(DataInputStream stream) throws Exception {
    int bonus = GameScreen2.progress.getCount(8);
    for (int row = 0; row < 21; row++) {
      for (int col = 0; col < 21; col++) {
        scores[row][col] = stream.readInt();
        // Weights are not saved; they are rebuilt by initTables and boosted here. The boosts
        // compound: 70 becomes 80 and then 88. Loading twice without initTables boosts twice.
        if (bonus > 1) {
          weights[row][col] += weights[row][col] / 7;
        }
        if (bonus > 2) {
          weights[row][col] += weights[row][col] / 10;
        }
      }
    }
  }

  public static void feedRow(CardTable table, int row) {
    GameAssets.stats[6]++;
    // One extra pass past the pile covers the table's own flags cell.
    for (int col = 0; col <= table.piles[row].length; col++) {
      PlayerStats cell;
      if (col >= table.piles[row].length) {
        cell = table.game.flags;
      } else {
        cell = table.piles[row][col];
      }
      if (cell.isSelected()) {
        // A total over 100 is capped and costs 2 of stat 6.
        cell.setStat(7, cell.getStat(7) + 50);
        if (cell.getStat(7) > 100) {
          cell.setStat(7, 100);
          cell.setStat(6, cell.getStat(6) - 2);
        }
      }
    }
  }

  public final void infectRow(CardTable table, int type, int row) {
    for (int col = 0; col <= table.piles[row].length; col++) {
      PlayerStats cell;
      if (col >= table.piles[row].length) {
        cell = table.game.flags;
      } else {
        cell = table.piles[row][col];
      }
      if (cell.isSelected() && cell.getStat(4) == type && (
          this.state.nextInt(100) < 40 || GameScreen2.unlockFlags[18]
              && type == 2)) {
        cell.setStat(4, 3);
        if (GameScreen2.unlockFlags[18] && type == 2) {
          GameScreen2.cooldownUntil = GameAssets.getElapsedSeconds() + 3L;
          GameScreen2.pushHistory(18);
        }
        GameAssets.stats[2]++;
      }
    }
  }

  public final void growRow(CardTable table, int type, int row) {
    for (int col = 0; col < table.piles[row].length; col++) {
      PlayerStats cell;
      if ((cell = table.piles[row][col]).isSelected()) {
        switch (type) {
          case 2:
            cell.setStat(6, cell.getStat(6) + this.state.nextInt(10) + 6);
            break;
          case 3:
            // Growth happens only while stat 0 is at most 40, so it can end at up to 46.
            if (cell.getStat(0) <= 40) {
              cell.setStat(0, cell.getStat(0) + this.state.nextInt(5) + 2);
              if (cell.isAlive()) {
                claimCell(cell);
              }
            }
            break;
          case 4:
            // About 26 in 100 calls move stat 1 or stat 2 by one. A value at 20 always steps down
            // and one at 0 always steps up, so both stay within 0..20, the valid index range of
            // scores and weights.
            if (this.state.nextInt(100) <= 25) {
              if (this.state.nextInt(100) < 50) {
                if (cell.getStat(1) == 20 || this.state.nextInt(100) >= 50
                    && cell.getStat(1) != 0) {
                  cell.setStat(1, cell.getStat(1) - 1);
                } else {
                  cell.setStat(1, cell.getStat(1) + 1);
                }
              } else if (cell.getStat(2) == 20 || this.state.nextInt(100) >= 50
                  && cell.getStat(2) != 0) {
                cell.setStat(2, cell.getStat(2) - 1);
              } else {
                cell.setStat(2, cell.getStat(2) + 1);
              }
              cell
                  .setBytes(cell.getStat(1), cell.getStat(2), cell.getStat(1),
                      cell.getStat(2));
              claimCell(cell);
            }
        }
      }
    }
  }

  public final void scatterTiles(CardTable table, int type, int row) {
    int count = 0;
    // 3 or 4 tiles plus one for each unlock counted under 14.
    int total = this.state.nextInt(2) + 3 + GameScreen2.countUnlocked(14);
    for (byte tile = 0; tile < total; tile++) {
      int x;
      int y;
      switch (type) {
        case 6:
          x = 2 + 4 * this.state.nextInt(5);
          y = 2 + 4 * this.state.nextInt(5);
          break;
        case 7:
          x = 1 + 2 * this.state.nextInt(10);
          y = 1 + 2 * this.state.nextInt(10);
          break;
        case 50:
          layWalls(table, row);
          return;
        default:
          x = 4 * this.state.nextInt(6);
          y = 4 * this.state.nextInt(6);
      }
      table.insertCard(row, y, x, y, x, 1);
    }
  }

  public final void layWalls(CardTable table, int row) {
    int count;
    if (!GameScreen2.tutorialOn) {
      // The loop starts at 1, so count - 1 walls are placed, and none if count is 1 or less.
      count = 7 - table.pileCounts[0] - table.pileCounts[2];
      if (table.game.flags.lastTime > -1L) {
        count--;
      }
    } else {
      count = 3;
    }
    if (!GameScreen2.tutorialOn) {
      table.insertCard(row, 20, 16, 20, 16, 19);
    }
    for (int wall = 1; wall < count; wall++) {
      int px;
      int py;
      switch (wall) {
        case 1:
          px = this.state.nextInt(5) * 4;
          py = 0 + this.state.nextInt(5) * 4;
          break;
        case 2:
          py = 0;
          px = 4 + this.state.nextInt(5) * 4;
          break;
        case 3:
          py = 20;
          px = this.state.nextInt(5) * 4;
          break;
        default:
          px = this.state.nextInt(6) * 4;
          py = this.state.nextInt(6) * 4;
      }
      // (20,16) already holds the fixed card, so a random wall there is moved to (20,12).
      if (px == 20L && py == 16L) {
        py = 12;
      }
      if (GameScreen2.tutorialOn) {
        table.insertCard(row, px, py, px, py, 1);
      } else {
        table.insertCard(row, px, py, px, py, 19);
      }
    }
  }

  public final void updateCell(PlayerStats cell) {
    int zero = 0;
    int steps = advanceTime(cell, false);
    tickCell(cell, steps, true, false, false, false, 0);
  }

  public final void updateBoard(CardTable table) {
    int zero = 0;
    // density is not reset per row, so busy cells in earlier rows raise the spawn threshold for
    // later rows as well.
    int density = 0;
    for (int row = 0; row < 3; row++) {
      loadFlags(table, row);
      for (int col = 0; col < table.piles[row].length; col++) {
        if (table.piles[row][col].isBusy()) {
          density++;
        }
      }
      for (int col = 0; col < table.piles[row].length; col++) {
        PlayerStats cell;
        if ((cell = table.piles[row][col]).isSelected()) {
          int steps = advanceTime(cell, this.enabledSteps[3]);
          harvest(cell, table, row);
          tickCell(cell, steps, false, this.enabledSteps[4],
              this.enabledSteps[2], this.enabledSteps[1], density);
        }
      }
    }
  }

  private void tickCell(PlayerStats cell, int steps, boolean dead,
      boolean boost, boolean canInfect, boolean slowDecay, int density) {
    for (int step = 0; step < steps; step++) {
      if (cell.isSelected()) {
        adjustHealth(cell);
        if (boost) {
          cell.setStat(6, cell.getStat(6) + 1);
        }
        if (cell.isAlive()) {
          maybeSpawn(cell, density);
        }
        if (cell.isBusy() && canInfect && this.state.nextInt(100) < 20) {
          cell.setStat(4, 3);
          GameAssets.stats[2]++;
        }
        if (cell.isBusy()) {
          cell.setStat(3, 0);
        }
        decayFood(cell, slowDecay);
      }
    }

    // Claiming happens once, after all steps. A cell that became unselected during the steps gets
    // the launch and reset instead.
    if (cell.isSelected() && cell.isAlive()) {
      claimCell(cell);
      if (dead) {
        cell.strengthA = 2555904;
        cell.strengthB = 6881280;
      }
    } else if (!cell.isSelected()) {
      CardTable
          .launchCard(cell.strengthA >> 16, 93 - (CardTable.cardPadding(cell)
              << 1), 30, cell
          );
      cell.strengthC = 1500;
      cell.strengthD = 800;
      cell.setStat(7, 0);
      if (!cell.isAlive()) {
        GameScreen2.pushHistory(31);
      }
    }
  }

  private void adjustHealth(PlayerStats cell) {
    int delta = 0;
    int roll = GameScreen2.progress.getCount(26);
    int stat1 = cell.getStat(1);
    int stat2 = cell.getStat(2);
    // An odd coordinate always costs health. Otherwise a coordinate of the form 4k+2 gives the
    // small change, and two multiples of 4 give the largest gain.
    if (stat1 % 2 == 1 || stat2 % 2 == 1) {
      switch (roll) {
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
      switch (roll) {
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
      switch (roll) {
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
    if (GameScreen2.progress.isUnlocked(10) && this.state.nextInt(100) <= 40) {
      delta++;
    }
    if (GameScreen2.progress.isUnlocked(9) && this.state.nextInt(100) <= 40) {
      delta++;
    }
    // A busy cell or one with stat 7 below 5 cannot gain health; a busy cell also loses one more.
    if ((cell.isBusy() || cell.getStat(7) < 5) && delta > 0) {
      delta = 0;
    }
    if (cell.isBusy()) {
      delta--;
    }
    cell.setStat(6, cell.getStat(6) + delta);
  }

  public final void maybeSpawn(PlayerStats cell, int density) {
    if (cell.isBusy()) {
      return;
    }
    int roll = this.state.nextInt(10000);
    int stat1 = cell.getStat(1);
    int kind = GameScreen2.progress.getCount(17);
    int chance = 2;
    if (stat1 % 4 == 0) {
      switch (kind) {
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
      switch (kind) {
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
      switch (kind) {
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
        .isUnlocked(11) && this.state.nextInt(100) <= 49) {
      // Integer halving, so a chance of 1 becomes 0 and 3 becomes 1.
      chance /= 2;
    }
    // Chance is out of 10000; each busy cell counted so far adds 6, and stat 0 above 600 adds 15.
    int threshold = chance + 6 * density;
    if (cell.getStat(0) > 600) {
      threshold += 15;
    }
    // When flag 14 is set without flag 11, every call spawns, and the spawn is always type 2.
    if (roll < threshold || GameScreen2.unlockFlags[14]
        && !GameScreen2.unlockFlags[11]) {
      cell.setStat(4, 1 + this.state.nextInt(2));
      if (GameScreen2.unlockFlags[14] && !GameScreen2.unlockFlags[11]) {
        cell.setStat(4, 2);
        GameScreen2.pushHistory(14);
      }
    }
  }

  private void decayFood(PlayerStats cell, boolean slow) {
    switch (GameScreen2.progress.getCount(17)) {
      case 2:
        if (this.state.nextInt(100) <= 60) {
          cell.setStat(7, cell.getStat(7) - 1);
        }
        break;
      case 3:
        if (this.state.nextInt(100) <= 30) {
          cell.setStat(7, cell.getStat(7) - 1);
        }
        break;
      default:
        cell.setStat(7, cell.getStat(7) - 1);
    }
    if (cell.getStat(7) <= 2) {
      cell.setStat(7, 0);
      // With slow decay, running out of stat 7 costs health only in about 34 of 100 steps.
      if (!slow || this.state.nextInt(100) <= 33) {
        cell.setStat(6, cell.getStat(6) - 1);
      }
      if (GameScreen2.progress.isUnlocked(13)
          && this.state.nextInt(100) <= 20) {
        cell.setStat(7, cell.getStat(7) + 5);
      }
    }
  }

  // Turns the time elapsed since the last visit into whole growth steps;
  // the leftover seconds are carried over to the next call.
  private int advanceTime(PlayerStats cell, boolean extra) {
    int unused = 0;
    int interval = 10;
    // A lastTime in the future is pulled back to 30 s ago, so the cell still banks at least 30 s
    // instead of a negative amount.
    if (cell.lastTime > GameAssets.getElapsedSeconds()) {
      cell.lastTime = GameAssets.getElapsedSeconds() - 30L;
    }
    cell.startTime += GameAssets.getElapsedSeconds() - cell.lastTime;
    // Above 259200 s the per-mode caps below are skipped and interval stays 10, so such a cell
    // gets up to 432 steps in one call.
    if (cell.startTime > 259200L) {
      cell.startTime = 259200L;
    } else {
      switch (GameAssets.getSaveByte(1)) {
        case 13:
          if (cell.startTime > 18000L) {
            cell.startTime = 18000L;
          }
          interval = 15;
          break;
        case 15:
          if (cell.startTime > 32400L) {
            cell.startTime = 32400L;
          }
          interval = 5;
          break;
        default:
          if (cell.startTime > 25200L) {
            cell.startTime = 25200L;
          }
          interval = 10;
      }
    }
    // In this mode all banked time is dropped, so the cell never gets a step here.
    if (GameAssets.getSaveByte(1) == 16) {
      cell.startTime = 0L;
    }
    cell.lastTime = GameAssets.getElapsedSeconds();
    if (extra && this.state.nextInt(100) <= 10) {
      cell.setStat(0, cell.getStat(0) + 1);
    }
    // Whole steps of interval minutes. With 25200 s banked and interval 10 that is 42 steps; the
    // leftover seconds stay in startTime for the next call.
    int steps = (int) (cell.startTime / 60L / interval);
    // In the tutorial no steps happen, and the remainder is also cleared below.
    if (GameScreen2.tutorialOn) {
      steps = 0;
    }
    cell.setStat(0, cell.getStat(0) + steps);
    cell.startTime -= (long) (steps * 60 * interval);
    if (cell.startTime < 0L) {
      cell.startTime = 0L;
    }
    if (interval == 10000 || GameScreen2.tutorialOn) {
      cell.startTime = 0L;
    }
    return steps;
  }

  private void harvest(PlayerStats cell, CardTable table, int row) {
    if (cell.isHungry()) {
      if (this.enabledSteps[5] && this.state.nextInt(100) <= 15) {
        if (this.state.nextInt(100) <= 49) {
          if (cell.getHigh() == 20 || this.state.nextInt(100) > 49
              && cell.getHigh() != 0) {
            CardTable.setCardCell(cell.getLow(), cell.getHigh() - 1, cell);
          } else {
            CardTable.setCardCell(cell.getLow(), cell.getHigh() + 1, cell);
          }
        } else if (cell.getLow() == 20 || this.state.nextInt(100) > 49
            && cell.getLow() != 0) {
          CardTable.setCardCell(cell.getLow() - 1, cell.getHigh(), cell);
        } else {
          CardTable.setCardCell(cell.getLow() + 1, cell.getHigh(), cell);
        }
      }
      if (table.pileCounts[row] < 18) {
        GameScreen2.pushHistory(35);
      }
      // One card always, plus one more for each of enabledSteps[0] and unlock 16.
      table.insertCard(row, cell.getStat(1), cell.getStat(2), cell.getHigh(),
          cell.getLow(), cell.getStat(0) - cell.getStat(3)
      );
      if (this.enabledSteps[0]) {
        table.insertCard(row, cell.getStat(1), cell.getStat(2), cell.getHigh(),
            cell.getLow(), cell.getStat(0) - cell.getStat(3)
        );
      }
      if (GameScreen2.progress.isUnlocked(16)) {
        table.insertCard(row, cell.getStat(1), cell.getStat(2), cell.getHigh(),
            cell.getLow(), cell.getStat(0) - cell.getStat(3)
        );
      }
      cell.setStat(4, 3);
      cell.setStat(3, 0);
    }
  }

  public static void initTables() {
    if (weights == null) {
      weights = new int[21][21];
    }
    if (scores == null) {
      scores = new int[21][21];
    }
    for (int row = 0; row < 21; row++) {
      for (int col = 0; col < 21; col++) {
        // The base weight is the row offset plus the column offset, e.g. [0][0] = 2 + 2 = 4; the
        // lines below override single cells.
        weights[row][col] = rowOffsets[row] + colOffsets[col];
        scores[row][col] = -1;
      }
    }
    weights[8][8] = 20;
    weights[10][10] = 33;
    weights[2][6] = 33;
    weights[6][14] = 33;
    weights[17][9] = 45;
    weights[1][2] = 30;
    weights[20][16] = 48;
    weights[14][14] = 55;
    weights[11][11] = 70;
    weights[10][9] = 70;
    weights[5][8] = 70;
    weights[13][6] = 95;
    weights[7][7] = 190;
  }

  private void jitterValue(int row, int col) {
    // The score moves up or down by a jitter bounded by a fifth of the weight, so a weight of 190
    // uses a bound of 38.
    int jitter = this.state.nextInt(weights[row][col] / 5);
    if (this.state.nextInt(100) <= 49) {
      jitter *= -1;
    }
    scores[row][col] = weights[row][col] + jitter;
  }

  private void loadFlags(CardTable table, int row) {
    for (int type = 0; type < 7; type++) {
      if (table == null) {
        this.enabledSteps[type] = false;
      } else {
        // Flags are read per row, so each row uses the cards matching its own row.
        this.enabledSteps[type] =
            table.hasCardMatching(GameAssets.frameKeys[type], row);
      }
    }
  }

  private void claimCell(PlayerStats cell) {
    // A score of -1 marks an unclaimed cell, so the score is rolled and counted only once per
    // coordinate.
    if (scores[cell.getStat(1)][cell.getStat(2)] == -1) {
      jitterValue(cell.getStat(1), cell.getStat(2));
      GameAssets.stats[8]++;
      int group;
      if ((group = indexOfGroup(cell)) != -1) {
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
        // History 46 fires only when save bytes 5 to 11 are all nonzero.
        if (all != 0) {
          GameScreen2.pushHistory(46);
        }
      }
    }
  }

  public final boolean findTarget(int level, CardTable table, int row) {
    for (int col = 0; col < table.piles[row].length; col++) {
      PlayerStats cell;
      if ((cell = table.piles[row][col]).isSelected() && cell.isAlive()) {
        int current = scores[cell.getStat(1)][cell.getStat(2)];
        int max = weights[cell.getStat(1)][cell.getStat(2)];
        // Tiers by how far the score is from the weight. Below the weight and not busy: a higher
        // chance if at most half the weight. Up to twice the weight: a lower chance. Flag 26 with
        // at most one commit forces the top tier for scores under 50.
        if (GameScreen2.unlockFlags[26] && GameAssets.stats[0] <= 1
            && current < 50 || current < max && !cell.isBusy()) {
          if (GameScreen2.unlockFlags[26] && GameAssets.stats[0] <= 1
              && current < 50 || max - current >= max >> 1) {
            // Odds scale with (level + 2) / 2 in integer division: levels 0 and 1 give about 31 in
            // 900, level 2 gives about 61. A busy cell also has to pass a 21% roll.
            if (this.state.nextInt(900) <= 30 * ((level + 2) / 2) && (
                !cell.isBusy() || this.state.nextInt(100) <= 20)) {
              commit(table, cell, col);
              return true;
            }
          } else if (this.state.nextInt(900) <= 10 * ((level + 2) / 2) && (
              !cell.isBusy() || this.state.nextInt(100) <= 20)) {
            commit(table, cell, col);
            return true;
          }
        } else if (current < 2 * max) {
          if (current - max <= max / 2 && !cell.isBusy()) {
            if (this.state.nextInt(900) <= 4 * ((level + 2) / 2) && (
                !cell.isBusy() || this.state.nextInt(100) <= 20)) {
              commit(table, cell, col);
              return true;
            }
          } else if (this.state.nextInt(900) <= 1 * ((level + 2) / 2) && (
              !cell.isBusy() || this.state.nextInt(100) <= 20)) {
            commit(table, cell, col);
            return true;
          }
        }
      }
    }
    return false;
  }

  private static void commit(CardTable table, PlayerStats cell, int col) {
    int value = scores[cell.getStat(1)][cell.getStat(2)];
    GameAssets.stats[0]++;
    GameAssets.stats[3] += value;
    if (value > GameAssets.stats[9]) {
      GameAssets.stats[9] = value;
    }
    // stats[0] is incremented first, so this running average never divides by zero.
    GameAssets.stats[5] = GameAssets.stats[3] / GameAssets.stats[0];
    ObrFT.instance.exit.helpScreen.textWidth--;
    GameAssets.gold +=
        scores[cell.getStat(1)][cell.getStat(2)];
    CardTable.copyCard(ObrFT.instance.exit.helpScreen.heldCard, cell);
    table.removeCard(col, 2);
    if (GameScreen2.unlockFlags[26]) {
      ObrFT.instance.exit.helpScreen.pageCount = true;
      ObrFT.instance.exit.helpScreen.arrowDownY |= 2;
      GameScreen2.stage = 26;
    }
  }

  public final void ageCells(PlayerStats[] cells, int amount) {
    for (int idx = 0; idx < cells.length; idx++) {
      PlayerStats cell;
      if ((cell = cells[idx]).isSelected()) {
        cell.setStat(0, cell.getStat(0) + amount);
        if (GameScreen2.unlockFlags[9] && cell.isAlive()) {
          cell.setStat(0, 19);
        }
        if (cell.isAlive() && GameScreen2.unlockFlags[11]) {
          GameScreen2.cooldownUntil = GameAssets.getElapsedSeconds() + 3L;
          GameScreen2.pushHistory(11);
        }
        if (cell.isAlive()) {
          GameAssets.stats[8]++;
          // Unlike claimCell, this re-rolls the score of every live selected cell, even one
          // already claimed.
          jitterValue(cell.getStat(1), cell.getStat(2));
        }
      }
    }
  }

  public static int indexOfGroup(PlayerStats cell) {
    for (int group = 0; group < 7; group++) {
      // Bits 16..23 of the key must equal stat 2 and bits 8..15 must equal stat 1.
      int hi = (int) (GameAssets.frameKeys[group] >> 16) & 255;
      int lo = (int) (GameAssets.frameKeys[group] >> 8) & 255;
      if (hi == cell.getStat(2) && lo == cell.getStat(1)) {
        return group;
      }
    }
    return -1;
  }
}
