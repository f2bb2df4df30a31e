/*
 * Tracks one fish as nine integer stats plus two longs and derives its sprite geometry from age,
 * species and alive status. Stats hold age (0), species (1), variant (2), due age (3), state (4),
 * packed mate (5), health (6), food (7) and packed parents (8). reset fills every stat and calls
 * setState with a random position and signed, jittered values. spawnAt averages two parents into a
 * new fish, and save and load write and read only the stats and two longs. Because position is not
 * saved, load calls randomizeSpawn afterwards to place the fish again.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Fish2 extends Mover {
   public int[] stats;
   public long elapsed;
   public long lastUpdate;

   /**
    * stats must be allocated before reset writes into it. reset stores time 0 into lastUpdate, so
    * the second assignment puts back -1 and keeps a new fish not alive until reset or load gives
    * it a time.
    */
   public Fish2(GameSave random) {
      super(random);
      this.lastUpdate = -1L;
      this.stats = new int[9];
      this.reset(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0L);
      this.lastUpdate = -1L;
   }

   /**
    * Alive fish get x from 0 to 172 and y from 0 to 128, each shifted left 16 bits, with large
    * jittered values. Dead fish get y from 123 to 129 and the small fixed values 1500 and 800.
    * jitter here runs from 0 to 65535, unlike the centred jitter in reset.
    */
   private void randomizeSpawn() {
      int jitter = this.rng.nextBits(16);
      int dirX = this.rng.nextInt(2) == 0 ? -1 : 1;
      int dirY = this.rng.nextInt(2) == 0 ? -1 : 1;
      if (!this.isAlive()) {
         this.setState(this.rng.nextInt(173) << 16, 129 - this.rng.nextInt(7) << 16, 1146880, 983040, 1500 * dirX, 800 * dirY);
      } else {
         this.setState(this.rng.nextInt(173) << 16, this.rng.nextInt(129) << 16, 1146880, 983040, (20000 + jitter) * dirX, (6380 + jitter) * dirY);
      }
   }

   public final void reset(int x, int y, int dirX, int dirY, int species, int variant, int age, int health, int food, int state, int mate, int dueAge, int parents, long time) {
      // jitter runs from -32768 to 32767. For example, nextBits returning 40000 gives jitter 7232
      // and a value of 27232 * dirX, while dirX 0 from the constructor makes both values zero.
      int jitter = -32768 + this.rng.nextBits(16);
      this.setState(x, y, 1146880, 983040, (20000 + jitter) * dirX, (6380 + jitter) * dirY);
      this.stats[1] = species;
      this.stats[2] = variant;
      this.stats[0] = age;
      this.stats[6] = health;
      this.stats[7] = food;
      this.stats[5] = mate;
      this.stats[3] = dueAge;
      this.stats[8] = parents;
      this.stats[4] = state;
      this.lastUpdate = time;
      this.elapsed = 0L;
   }

   public final void spawnAt(int speciesA, int variantA, int speciesB, int variantB, int age) {
      // Species and variant are integer averages, so parent species 4 and 7 give species 5. The
      // child starts with health 100, food 90 and state 3, and its time comes from
      // GameSave.elapsedSeconds().
      this.reset(this.rng.nextInt(173) << 16, 129 - this.rng.nextInt(30) << 16, this.rng.nextInt(2) == 0 ? -1 : 1, this.rng.nextInt(2) == 0 ? -1 : 1, (speciesA + speciesB) / 2, (variantA + variantB) / 2, age, 100, 90, 3, 0, 0, 0, GameSave.elapsedSeconds());
      this.setParents(speciesA, variantA, speciesB, variantB);
   }

   public final void save(DataOutputStream output) throws Exception {
      for(int index = 0; index < 9; ++index) {
         output.writeInt(this.stats[index]);
      }

      output.writeLong(this.elapsed);
      output.writeLong(this.lastUpdate);
   }

   /**
    * Reads fields in exactly the order save writes them. randomizeSpawn must come last because it
    * checks isAlive, which depends on the freshly read health and lastUpdate.
    */
   public final void load(DataInputStream input) throws Exception {
      for(int index = 0; index < 9; ++index) {
         this.stats[index] = input.readInt();
      }

      this.elapsed = input.readLong();
      this.lastUpdate = input.readLong();
      this.randomizeSpawn();
   }

   /**
    * Adults (age 20 or more) get the species row (51 + species) and the variant row (72 + variant)
    * joined by separator, in the order set by BitmapFont.reversed. Younger fish always get row
    * 292.
    */
   public final byte[] buildName(byte separator) {
      BitmapFont font = MainMidlet.instance.font;
      if (this.stats[0] >= 20) {
         byte[] name;
         if (BitmapFont.reversed) {
            name = BitmapFont.concat(font.appendByte(font.getTextRow(51 + this.stats[1]), separator), font.getTextRow(72 + this.stats[2]));
         } else {
            name = BitmapFont.concat(font.appendByte(font.getTextRow(72 + this.stats[2]), separator), font.getTextRow(51 + this.stats[1]));
         }

         return name;
      } else {
         return font.getTextRow(292);
      }
   }

   public final int getBodyWidth() {
      if (this.stats[0] < 6) {
         return 18;
      } else {
         return this.stats[0] < 20?27:35;
      }
   }

   /**
    * Differs from getBodyHeight only for living adults, which get a fixed 30 instead of the
    * bodyHeights[2] entry.
    */
   public final int getBoxHeight() {
      if (this.stats[0] < 6) {
         return 6;
      } else {
         if (this.stats[0] < 20) {
            if (this.isAlive()) {
               return GameSave.bodyHeights[1][this.stats[1]];
            }

            return 12;
         }

         if (this.isAlive()) {
            return 30;
         }

         return GameSave.deadBodyHeights[this.stats[1]];
      }
   }

   public final int getBodyHeight() {
      if (this.stats[0] < 6) {
         return 6;
      } else {
         if (this.stats[0] < 20) {
            if (this.isAlive()) {
               return GameSave.bodyHeights[1][this.stats[1]];
            }

            return 12;
         }

         if (this.isAlive()) {
            return GameSave.bodyHeights[2][this.stats[1]];
         }

         return GameSave.deadBodyHeights[this.stats[1]];
      }
   }

   public final int getStat(int index) {
      return this.stats[index];
   }

   /**
    * Only health (6) and food (7) are clamped to 0..100, so setStat(6, 140) stores 100. Any other
    * index is stored unchanged.
    */
   public final void setStat(int index, int value) {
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
         default:
      }
   }

   public final boolean isAdult() {
      return this.stats[0] >= 20;
   }

   public final boolean isAlive() {
      return this.stats[6] > 0 && this.lastUpdate >= 0L;
   }

   public final boolean isBreeding() {
      return this.isAlive() && this.stats[3] > 0 && this.stats[4] == 0;
   }

   public final boolean isSick() {
      return this.isAlive() && (this.stats[4] == 1 || this.stats[4] == 2);
   }

   /**
    * Unlike isBreeding, this does not check isAlive, and a due age of 0 is already passed once age
    * exceeds 0.
    */
   public final boolean isDueToSpawn() {
      return this.stats[3] < this.stats[0] && this.stats[4] == 0;
   }

   public final byte getBodyOffsetY() {
      return this.isAdult() && this.isAlive()?GameSave.bodyOffsetY[this.stats[1]]:0;
   }

   /**
    * Takes variant first and clamps both values to 0..20, the range of the species tables. Variant
    * goes in the low byte and species in bits 16 to 23, so setMate(25, -3) stores 20.
    */
   public final void setMate(int mateVariant, int mateSpecies) {
      if (mateVariant < 0) {
         mateVariant = 0;
      }

      if (mateVariant >= 21) {
         mateVariant = 20;
      }

      if (mateSpecies < 0) {
         mateSpecies = 0;
      }

      if (mateSpecies >= 21) {
         mateSpecies = 20;
      }

      this.stats[5] = mateVariant & 255 | (mateSpecies & 255) << 16;
   }

   public final int getMateSpecies() {
      return this.stats[5] >> 16 & 255;
   }

   public final int getMateVariant() {
      return this.stats[5] & 255;
   }

   /**
    * Age 20 or more reads the adult tables, age 6 to 19 the juvenile row or 252 when dead, and
    * younger fish use 228 alive or 234 dead.
    */
   public final short getBodyY() {
      if (this.stats[0] >= 20) {
         return this.isAlive()?GameSave.bodyY[2][this.stats[1]]:(short)GameSave.deadBodyY[this.stats[1]];
      } else {
         return (short)(this.stats[0] >= 6?(this.isAlive()?GameSave.bodyY[1][this.stats[1]]:252):(this.isAlive()?228:234));
      }
   }

   public final int getBodyX() {
      return this.stats[0] >= 20?(this.isAlive()?GameSave.adultBodyX[this.stats[1]]:GameSave.deadBodyX[this.stats[1]]):(this.stats[0] >= 6?(this.isAlive()?GameSave.juvenileBodyX[this.stats[1]]:70):(this.isAlive()?70:70));
   }

   public final int getParentByte(int shift) {
      return this.stats[8] >> shift & 255;
   }

   /**
    * Packs four bytes low to high as speciesA, variantA, speciesB and variantB. getParentByte
    * reads them back with shift 0, 8, 16 or 24.
    */
   public final void setParents(int speciesA, int variantA, int speciesB, int variantB) {
      this.stats[8] = speciesA | variantA << 8 | speciesB << 16 | variantB << 24;
   }
}
