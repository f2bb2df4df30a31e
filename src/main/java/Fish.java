import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Fish extends Sprite2 {
    public long timer;
    public long startTime = -1;
    public int[] stats;
    
    public Fish(GameState state) {
        super(state);
        stats = new int[9];
        init(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        startTime = -1;
    }

    public final void respawn() {
        int r = Rng.nextBits(16);
        // A coin flip gives the sign of each direction.
        int sX = Rng.nextInt(2) == 0 ? -1 : 1;
        int sY = Rng.nextInt(2) == 0 ? -1 : 1;
        // fish outside the tank stay near the bottom and move slowly
        if(!isInTank()) {
            // Positions and speeds are in 16.16 fixed point; 1638400 and 1277952 are 25 and 19.5
            // in whole units.
            setBounds(Rng.nextInt(190) << 16, (214 - Rng.nextInt(9)) << 16, 1638400, 1277952, 1500 * sX, 800 * sY);
        } else {
            setBounds(Rng.nextInt(190) << 16, Rng.nextInt(214) << 16, 1638400, 1277952, (20000 + r) * sX, (6380 + r) * sY);
        }
    }

    public final void init(int bornTime, int hunger, int gender, int size, int series, int x, int y, int tankId, int health, int eatCounter, int diseaseStatus, int diseaseType, int diseaseLevel, long time) {
        // Subtracting 32768 from a 16-bit value centres r on zero, so speeds vary by up to about
        // 32768 around the base.
        int r = -32768 + Rng.nextBits(16);
        // Here the first four parameters are used as x, y and the direction signs, not as their
        // names say; the names do not match how they are used.
        setBounds(bornTime, hunger, 1638400, 1277952, (20000 + r) * gender, (6380 + r) * size);
        
        stats[1] = series;
        stats[2] = x;
        stats[0] = y;
        stats[6] = tankId;
        stats[7] = health;
        stats[5] = diseaseStatus;
        stats[3] = diseaseType;
        stats[8] = diseaseLevel;
        stats[4] = eatCounter;
        startTime = time;
        timer = 0;
    }
    
    public final void spawnAt(int p1, int variant1, int p2, int p3, int age) {        
        init(Rng.nextInt(190) << 16, (214 - Rng.nextInt(39)) << 16, Rng.nextInt(2) == 0 ? -1 : 1, 
        Rng.nextInt(2) == 0 ? -1 : 1, (p1 + p2) / 2, (variant1 + p3) / 2, age, 100, 90, 3, 0, 0, 0, GameState.playSeconds());
        setParts(p1, variant1, p2, p3);
    }
    
    
    
    /**
     * The record is 9 ints then 2 longs, 52 bytes, and load must read in this same order.
     */
    public final void save(DataOutputStream out) throws Exception {
        for(int i = 0; i < stats.length; i++) {
            out.writeInt(stats[i]);
        }
        out.writeLong(timer);
        out.writeLong(startTime);
    }
    
    public final void load(DataInputStream in) throws Exception {
        for(int i = 0; i < stats.length; i++) {
            stats[i] = in.readInt();
        }
        timer = in.readLong();
        startTime = in.readLong();
        // Position and speed are not saved, so they are rolled again on load.
        respawn();
    }
    
    public final byte[] getFrameImages(byte male) {
        DataFont font = ObrFT.instance.helper;
        byte[] txt = null;
        // stats[0] acts as the growth stage: below 6, below 20, or adult from 20 up.
        if(stats[0] >= 20) {
            if(DataFont.mirrored) {
                txt = font.combine(font.combine(font.getString(51 + stats[1]), male), font.getString(72 + stats[2]));
            } else {
                txt = font.combine(font.combine(font.getString(72 + stats[2]), male), font.getString(51 + stats[1]));
            }
        } else {
            txt = font.getString(292);
        }
        return txt;
    }
    
    public final int getSize(){
        if(stats[0] < 6) {
            return 21;
        } else if(stats[0] < 20) {
            if(isInTank()) {
                return 35;
            } 
            return 32;
        }
        return 50;
    }
    
    public final int getImageId() {
        if(stats[0] < 6) {
            return 8;
        } else if(stats[0] < 20) {
            if(isInTank()) {
                return GameState.tableN[1][stats[1]];
            }
            return 14;
        }
        if(isInTank()) {
            return 39;
        } else {
            return GameState.tableK[stats[1]];
        }
    }
    
    
    public final int getAltImageId() {
        if(stats[0] < 6) {
            return 8;
        } else if(stats[0] < 20) {
            if(isInTank()) {
                return GameState.tableN[1][stats[1]];
            }
            return 14;
        }
        if(isInTank()) {
            return GameState.tableN[2][stats[1]];
        } else {
            return GameState.tableK[stats[1]];
        }
    }
    
    public final int getStat(int i) {
        return stats[i];
    }

    public final void setStat(int i, int value) {
        stats[i] = value;
        
        switch(i) {
            case 6:
            case 7:
                if(stats[i] < 0) {
                    stats[i] = 0;
                } else if(stats[i] > 100) {
                    stats[i] = 100;
                }
                break;
        }
    }
    
    public final boolean isAdult() {
        if(stats[0] >= 20) {
            return true;
        }
        return false;
    }
    
    public final boolean isInTank(){
        // A fish counts as in a tank only when stats[6] is positive and it has a start time;
        // startTime starts at -1.
        if(stats[6] > 0 && startTime >= 0) {
            return true;
        }
        return false;
    }
    
    public final boolean isSick() {
        if(!isInTank() || stats[3] <= 0 || stats[4] != 0) {
            return false;
        }
        return true;
    }
    
    public final boolean isTreated() {
        if(!isInTank() || (stats[4] != 1 && stats[4] != 2)) {
            return false;
        }
        return true;
    }
    
    public final boolean canEat() {
        if(stats[3] >= stats[0] || stats[4] != 0) {
            return false;
        }        
        return true;
    }
    
    
    
    public final byte getColor() {
          if(isAdult() && isInTank()) {
            return GameState.byteCosts[stats[1]];
          } else {
            return 0;
          }
    }
    
    
    public final void setPosition(int x, int y) {
        if(x < 0) {
            x = 0;
        }
        if(x >= 21) {
            x = 20;
        }
        if(y < 0) {
            y = 0;
        }
        if(y >= 21) {
            y = 20;
        }
        
        
        // Packs x into the low 16 bits and y into the high ones, but getX reads the high half and
        // getY the low half, so the two come back swapped.
        stats[5] = x | (y << 16);
    }
    
    
    
    public final int getX() {
        return (stats[5] >> 16) & 0xff;
    }
    
    public final int getY() {
        return stats[5] & 0xff;
    }
    
    
    public final short getTextureId() {
        if(stats[0] >= 20) {
            if(isInTank()) {
                return GameState.tableO[2][stats[1]];
            }
            return (short) GameState.tableJ[stats[1]];
        } else if(stats[0] >= 6) {
            if(isInTank()) {
                return GameState.tableO[1][stats[1]];
            }
            return 326;
        }     
        if(isInTank()) {
            return 296;
        }
        return 304;
    }
    

    public final int getSpriteWidth() {
        if(stats[0] >= 20) {
            if(isInTank()) {
                return GameState.tableH[stats[1]];
            }
            return GameState.tableI[stats[1]];
        } else if(stats[0] >= 6) {
            if(isInTank()) {
                return GameState.tableG[stats[1]];
            }
            return 102;
        }
        if(isInTank()) {
            return 100;
        }
        return 100;
    }
    
    // i is the bit offset of the wanted byte
    public final int getPart(int i){
        return ((stats[8] >> i) & 0xff);
    }
    
    
    public final void setParts(int p1, int variant1, int p2, int p3){
        // Each part must fit in 8 bits, or it corrupts its neighbour.
        stats[8] = p1 | (variant1 << 8) | (p2 << 16) | (p3 << 24);
    }

}
