/**
 * A fish: its stats, and the position, drift and glide of its sprite.
 */
public final class PlayerStats {
    public int posX;
    public int posY;
    public int velocityX;
    public int velocityY;
    public int pauseTimer;
    public int moveTicks;
    public byte steps = 0;
    public boolean gliding = false;
    public int glideStepX;
    public int glideStepY;
    public GameAssets rng;
    public long elapsed;
    public long lastTime = -1L;
    public int[] stats;

    public PlayerStats(GameAssets random) {
        this.rng = random;
        moveTicks = 0;
        pauseTimer = 75 + this.rng.nextInt(250);
        stats = new int[9];
        lastTime = -1L;
    }

    public final int getStat(int index) {
        return stats[index];
    }

    public final void setStat(int index, int value) {
        // Entries 6 and 7 are clamped to 0..100, so 130 is stored as 100 and -5 as 0.
        this.stats[index] = value;
        switch (index) {
            case 6:
            case 7:
                if (this.stats[index] < 0) {
                    this.stats[index] = 0;
                }
                if (this.stats[index] > 100) {
                    this.stats[index] = 100;
                }
                break;
        }
    }

    public final boolean isAdult() {
        if (stats[0] >= 20) {
            return true;
        }
        return false;
    }

    public final boolean isAlive() {
        // lastTime starts at -1, so a newly built entry is not alive until lastTime is set.
        if (stats[6] > 0 && lastTime >= 0) {
            return true;
        }
        return false;
    }

    public final boolean isBreeding() {
        if (isAlive() && stats[3] > 0 && stats[4] == 0) {
            return true;
        }
        return false;
    }

    public final boolean isSick() {
        if (isAlive() && (stats[4] == 1 || stats[4] == 2)) {
            return true;
        }
        return false;
    }

    public final boolean isDueToSpawn() {
        if (stats[3] < stats[0] && stats[4] == 0) {
            return true;
        }
        return false;
    }

    public final int getMateSpecies() {
        // Bits 16-23 of stats[5]; getMateVariant reads bits 0-7.
        return (stats[5] >> 16) & 0xFF;
    }

    public final int getMateVariant() {
        return stats[5] & 0xFF;
    }

    public final int getParentByte(int shift) {
        // shift is a bit shift of 0, 8, 16 or 24, matching the bytes packed by setParents.
        return (stats[8] >> shift) & 0xFF;
    }

    public final void setParents(int speciesA, int variantA, int speciesB, int variantB) {
        // Each byte must be 0..255 or it overlaps its neighbour; (1,2,3,4) gives 0x04030201, so
        // getParentByte(8) returns 2.
        stats[8] = speciesA | (variantA << 8) | (speciesB << 16) | (variantB << 24);
    }
}
