/*
 * Holds one fish's state as a nine-int stats array plus two timers, on top of the Sprite2 position
 * and velocity set through setBounds. init fills every stat and draws a random speed; spawnAt
 * builds a newborn from two parents, while respawn only re-rolls position and velocity, which load
 * relies on after reading the stats back. The alive, adult, sick and breeding checks all read
 * stats. The size and body getters pick fixed numbers or per-species table entries by three age
 * bands: below 6, 6 to 19, and 20 or more.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Fish extends Sprite2 {
    public long timer;
    public long startTime = -1;
    /**
     * Indices as init assigns them: 0 age, 1 species, 2 variant, 3 dueAge, 4 status, 5 packed
     * mate, 6 health, 7 food, 8 packed parents; save and load walk them in index order.
     */
    public int[] stats;
    
    public Fish(GameState state) {
        super(state);
        stats = new int[9];
        init(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // init stored 0 into startTime; putting -1 back keeps isAlive false until a later init
        // passes a real time.
        startTime = -1;
    }

    public final void respawn() {
        // Unlike init, the random bits are added to the base speeds without subtracting 32768
        // first.
        int r = Rng.nextBits(16);
        // A coin flip gives the sign of each direction.
        int sX = Rng.nextInt(2) == 0 ? -1 : 1;
        int sY = Rng.nextInt(2) == 0 ? -1 : 1;
        // dead fish stay near the bottom and move slowly
        if(!isAlive()) {
            // Positions and speeds handed to setBounds are scaled by a 16-bit left shift, the same
            // as in init and spawnAt.
            setBounds(Rng.nextInt(190) << 16, (214 - Rng.nextInt(9)) << 16, 1638400, 1277952, 1500 * sX, 800 * sY);
        } else {
            setBounds(Rng.nextInt(190) << 16, Rng.nextInt(214) << 16, 1638400, 1277952, (20000 + r) * sX, (6380 + r) * sY);
        }
    }

    public final void init(int x, int y, int dirX, int dirY, int species, int variant, int age, int health, int food, int status, int mate, int dueAge, int parents, long time) {
        // dirX and dirY multiply the whole speed, so the zeros the constructor passes leave the
        // fish without velocity.
        int r = -32768 + Rng.nextBits(16);
        setBounds(x, y, 1638400, 1277952, (20000 + r) * dirX, (6380 + r) * dirY);
        
        stats[1] = species;
        stats[2] = variant;
        stats[0] = age;
        stats[6] = health;
        stats[7] = food;
        stats[5] = mate;
        stats[3] = dueAge;
        stats[8] = parents;
        stats[4] = status;
        startTime = time;
        timer = 0;
    }
    
    public final void spawnAt(int speciesA, int variantA, int speciesB, int variantB, int age) {        
        // Species and variant are the integer mean of the parents, e.g. species 3 and 6 give 4;
        // the newborn starts at health 100, food 90 and status 3, which neither isBreeding nor
        // isSick accepts.
        init(Rng.nextInt(190) << 16, (214 - Rng.nextInt(39)) << 16, Rng.nextInt(2) == 0 ? -1 : 1, 
        Rng.nextInt(2) == 0 ? -1 : 1, (speciesA + speciesB) / 2, (variantA + variantB) / 2, age, 100, 90, 3, 0, 0, 0, GameState.playSeconds());
        // Must run after init, which zeroes stats[8]; this then packs all four parent values
        // there.
        setParts(speciesA, variantA, speciesB, variantB);
    }
    
    
    
    /**
     * Writes nine ints, then timer and startTime; load must read in exactly this order.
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
        // Position and velocity are not saved, so a fresh random place and speed are drawn using
        // the loaded stats.
        respawn();
    }
    
    public final byte[] buildName(byte separator) {
        DataFont font = ObrFT.instance.font;
        byte[] txt = null;
        // Only adults (age 20 or more) get a two-part name; e.g. species 2 and variant 4 use font
        // strings 53 and 76, with their order swapped when the font is mirrored.
        if(stats[0] >= 20) {
            if(DataFont.mirrored) {
                txt = font.combine(font.combine(font.getString(51 + stats[1]), separator), font.getString(72 + stats[2]));
            } else {
                txt = font.combine(font.combine(font.getString(72 + stats[2]), separator), font.getString(51 + stats[1]));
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
            if(isAlive()) {
                return 35;
            } 
            return 32;
        }
        return 50;
    }
    
    /**
     * Matches getBodyHeight except for living adults, which get a fixed 39 instead of the
     * per-species height.
     */
    public final int getBoxHeight() {
        if(stats[0] < 6) {
            return 8;
        } else if(stats[0] < 20) {
            if(isAlive()) {
                return GameState.bodyHeights[1][stats[1]];
            }
            return 14;
        }
        if(isAlive()) {
            return 39;
        } else {
            return GameState.deadBodyHeights[stats[1]];
        }
    }
    
    
    public final int getBodyHeight() {
        if(stats[0] < 6) {
            return 8;
        } else if(stats[0] < 20) {
            if(isAlive()) {
                return GameState.bodyHeights[1][stats[1]];
            }
            return 14;
        }
        if(isAlive()) {
            return GameState.bodyHeights[2][stats[1]];
        } else {
            return GameState.deadBodyHeights[stats[1]];
        }
    }
    
    public final int getStat(int i) {
        return stats[i];
    }

    public final void setStat(int i, int value) {
        stats[i] = value;
        
        // Only health (6) and food (7) are clamped to 0..100, e.g. setStat(7, 130) stores 100;
        // other indices keep any value.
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
    
    public final boolean isAlive(){
        // A fish counts as alive only when its health, stats[6], is positive and it has a start
        // time; startTime starts at -1.
        if(stats[6] > 0 && startTime >= 0) {
            return true;
        }
        return false;
    }
    
    public final boolean isBreeding() {
        if(!isAlive() || stats[3] <= 0 || stats[4] != 0) {
            return false;
        }
        return true;
    }
    
    public final boolean isSick() {
        if(!isAlive() || (stats[4] != 1 && stats[4] != 2)) {
            return false;
        }
        return true;
    }
    
    public final boolean isDueToSpawn() {
        // Does not check isAlive; a fish with dueAge 0 and status 0 is due from age 1.
        if(stats[3] >= stats[0] || stats[4] != 0) {
            return false;
        }        
        return true;
    }
    
    
    
    public final byte getBodyOffsetY() {
          if(isAdult() && isAlive()) {
            return GameState.bodyOffsetY[stats[1]];
          } else {
            return 0;
          }
    }
    
    
    public final void setMate(int variant, int species) {
        // Both inputs are clamped to 0..20, so the 0xff masks in the getters always recover them;
        // e.g. setMate(5, 3) stores 5 | 3 << 16 = 196613.
        if(variant < 0) {
            variant = 0;
        }
        if(variant >= 21) {
            variant = 20;
        }
        if(species < 0) {
            species = 0;
        }
        if(species >= 21) {
            species = 20;
        }
        
        
        // Packs the variant into the low 16 bits and the species into the high ones; getMateSpecies
        // reads the high half and getMateVariant the low half.
        stats[5] = variant | (species << 16);
    }
    
    
    
    public final int getMateSpecies() {
        return (stats[5] >> 16) & 0xff;
    }
    
    public final int getMateVariant() {
        return stats[5] & 0xff;
    }
    
    
    /**
     * Uses the same three age bands as getSize; only living adults and juveniles read per-species
     * tables, the other cases return fixed numbers.
     */
    public final short getBodyY() {
        if(stats[0] >= 20) {
            if(isAlive()) {
                return GameState.bodyY[2][stats[1]];
            }
            return (short) GameState.deadBodyY[stats[1]];
        } else if(stats[0] >= 6) {
            if(isAlive()) {
                return GameState.bodyY[1][stats[1]];
            }
            return 326;
        }     
        if(isAlive()) {
            return 296;
        }
        return 304;
    }
    

    public final int getBodyX() {
        if(stats[0] >= 20) {
            if(isAlive()) {
                return GameState.adultBodyX[stats[1]];
            }
            return GameState.deadBodyX[stats[1]];
        } else if(stats[0] >= 6) {
            if(isAlive()) {
                return GameState.juvenileBodyX[stats[1]];
            }
            return 102;
        }
        if(isAlive()) {
            return 100;
        }
        return 100;
    }
    
    // i is the bit offset of the wanted byte
    public final int getPart(int i){
        return ((stats[8] >> i) & 0xff);
    }
    
    
    /**
     * One byte per value: speciesA at bit 0, variantA at 8, speciesB at 16, variantB at 24,
     * matching the offsets getPart takes; e.g. setParts(1, 2, 3, 4) then getPart(16) returns 3.
     */
    public final void setParts(int speciesA, int variantA, int speciesB, int variantB){
        stats[8] = speciesA | (variantA << 8) | (speciesB << 16) | (variantB << 24);
    }

}
