/**
 * Fish or player stats class.
 */
public final class PlayerStats {
    public int strengthA;
    public int strengthB;
    public int strengthC;
    public int strengthD;
    public int threshold;
    public int phase;
    public byte mode = 0;
    public boolean flag = false;
    public int cooldown;
    public int level;
    public GameAssets utils;
    public long startTime;
    public long lastTime = -1L;
    public int[] stats;

    public PlayerStats(GameAssets util) {
        this.utils = util;
        phase = 0;
        threshold = 75 + this.utils.nextInt(250);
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

    public final boolean isAlive() {
        if (stats[0] >= 20) {
            return true;
        }
        return false;
    }

    public final boolean isSelected() {
        // lastTime starts at -1, so a newly built entry is not selected until lastTime is set.
        if (stats[6] > 0 && lastTime >= 0) {
            return true;
        }
        return false;
    }

    public final boolean canBreed() {
        if (isSelected() && stats[3] > 0 && stats[4] == 0) {
            return true;
        }
        return false;
    }

    public final boolean isBusy() {
        if (isSelected() && (stats[4] == 1 || stats[4] == 2)) {
            return true;
        }
        return false;
    }

    public final boolean isHungry() {
        if (stats[3] < stats[0] && stats[4] == 0) {
            return true;
        }
        return false;
    }

    public final int getHigh() {
        // Bits 16-23 of stats[5]; getLow reads bits 0-7.
        return (stats[5] >> 16) & 0xFF;
    }

    public final int getLow() {
        return stats[5] & 0xFF;
    }

    public final int getPart(int key) {
        // key is a bit shift of 0, 8, 16 or 24, matching the bytes packed by setBytes.
        return (stats[8] >> key) & 0xFF;
    }

    public final void setBytes(int byte0, int byte1, int byte2, int byte3) {
        // Each byte must be 0..255 or it overlaps its neighbour; (1,2,3,4) gives 0x04030201, so
        // getPart(8) returns 2.
        stats[8] = byte0 | (byte1 << 8) | (byte2 << 16) | (byte3 << 24);
    }
}
