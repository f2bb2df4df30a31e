import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Fish2 extends Mover {
   public int[] stats;
   public long elapsed;
   public long deadline;

   public Fish2(GameSave random) {
      super(random);
      this.deadline = -1L;
      this.stats = new int[9];
      this.reset(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0L);
      this.deadline = -1L;
   }

   private void randomizeSpawn() {
      int jitter = this.world.nextBits(16);
      int dirX = this.world.nextInt(2) == 0 ? -1 : 1;
      int dirY = this.world.nextInt(2) == 0 ? -1 : 1;
      if (!this.isActive()) {
         this.setState(this.world.nextInt(173) << 16, 129 - this.world.nextInt(7) << 16, 1146880, 983040, 1500 * dirX, 800 * dirY);
      } else {
         this.setState(this.world.nextInt(173) << 16, this.world.nextInt(129) << 16, 1146880, 983040, (20000 + jitter) * dirX, (6380 + jitter) * dirY);
      }
   }

   public final void reset(int x, int y, int dirX, int dirY, int species, int variant, int age, int health, int mood, int state, int cell, int growth, int flags, long deadline) {
      int jitter = -32768 + this.world.nextBits(16);
      this.setState(x, y, 1146880, 983040, (20000 + jitter) * dirX, (6380 + jitter) * dirY);
      this.stats[1] = species;
      this.stats[2] = variant;
      this.stats[0] = age;
      this.stats[6] = health;
      this.stats[7] = mood;
      this.stats[5] = cell;
      this.stats[3] = growth;
      this.stats[8] = flags;
      this.stats[4] = state;
      this.deadline = deadline;
      this.elapsed = 0L;
   }

   public final void spawnAt(int speciesA, int variantA, int speciesB, int variantB, int age) {
      this.reset(this.world.nextInt(173) << 16, 129 - this.world.nextInt(30) << 16, this.world.nextInt(2) == 0 ? -1 : 1, this.world.nextInt(2) == 0 ? -1 : 1, (speciesA + speciesB) / 2, (variantA + variantB) / 2, age, 100, 90, 3, 0, 0, 0, GameSave.elapsedSeconds());
      this.setFlagBytes(speciesA, variantA, speciesB, variantB);
   }

   public final void save(DataOutputStream output) throws Exception {
      for(int index = 0; index < 9; ++index) {
         output.writeInt(this.stats[index]);
      }

      output.writeLong(this.elapsed);
      output.writeLong(this.deadline);
   }

   public final void load(DataInputStream input) throws Exception {
      for(int index = 0; index < 9; ++index) {
         this.stats[index] = input.readInt();
      }

      this.elapsed = input.readLong();
      this.deadline = input.readLong();
      this.randomizeSpawn();
   }

   public final byte[] buildSprite(byte separator) {
      BitmapFont font = MainMidlet.instance.settings;
      if (this.stats[0] >= 20) {
         byte[] sprite;
         if (BitmapFont.reversed) {
            sprite = BitmapFont.concat(font.append2(font.getTextRow(51 + this.stats[1]), separator), font.getTextRow(72 + this.stats[2]));
         } else {
            sprite = BitmapFont.concat(font.append2(font.getTextRow(72 + this.stats[2]), separator), font.getTextRow(51 + this.stats[1]));
         }

         return sprite;
      } else {
         return font.getTextRow(292);
      }
   }

   public final int getBodyHeight() {
      if (this.stats[0] < 6) {
         return 18;
      } else {
         return this.stats[0] < 20?27:35;
      }
   }

   public final int getBodyWidth() {
      if (this.stats[0] < 6) {
         return 6;
      } else {
         if (this.stats[0] < 20) {
            if (this.isActive()) {
               return GameSave.byteTable[1][this.stats[1]];
            }

            return 12;
         }

         if (this.isActive()) {
            return 30;
         }

         return GameSave.priceB[this.stats[1]];
      }
   }

   public final int getBodyDepth() {
      if (this.stats[0] < 6) {
         return 6;
      } else {
         if (this.stats[0] < 20) {
            if (this.isActive()) {
               return GameSave.byteTable[1][this.stats[1]];
            }

            return 12;
         }

         if (this.isActive()) {
            return GameSave.byteTable[2][this.stats[1]];
         }

         return GameSave.priceB[this.stats[1]];
      }
   }

   public final int getStat(int index) {
      return this.stats[index];
   }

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

   public final boolean isActive() {
      return this.stats[6] > 0 && this.deadline >= 0L;
   }

   public final boolean isCatchable() {
      return this.isActive() && this.stats[3] > 0 && this.stats[4] == 0;
   }

   public final boolean isInPlay() {
      return this.isActive() && (this.stats[4] == 1 || this.stats[4] == 2);
   }

   public final boolean needsFeeding() {
      return this.stats[3] < this.stats[0] && this.stats[4] == 0;
   }

   public final byte getTypeCode() {
      return (byte)(this.isAdult() && this.isActive()?GameSave.typeCodes[this.stats[1]]:0);
   }

   public final void setCell(int column, int row) {
      if (column < 0) {
         column = 0;
      }

      if (column >= 21) {
         column = 20;
      }

      if (row < 0) {
         row = 0;
      }

      if (row >= 21) {
         row = 20;
      }

      this.stats[5] = column & 255 | (row & 255) << 16;
   }

   public final int getCellX() {
      return this.stats[5] >> 16 & 255;
   }

   public final int getCellY() {
      return this.stats[5] & 255;
   }

   public final short getPrice() {
      if (this.stats[0] >= 20) {
         return this.isActive()?GameSave.weightShort[2][this.stats[1]]:(short)GameSave.priceA[this.stats[1]];
      } else {
         return (short)(this.stats[0] >= 6?(this.isActive()?GameSave.weightShort[1][this.stats[1]]:252):(this.isActive()?228:234));
      }
   }

   public final int getValue() {
      return this.stats[0] >= 20?(this.isActive()?GameSave.valueB[this.stats[1]]:GameSave.valueC[this.stats[1]]):(this.stats[0] >= 6?(this.isActive()?GameSave.valueA[this.stats[1]]:70):(this.isActive()?70:70));
   }

   public final int getFlagByte(int shift) {
      return this.stats[8] >> shift & 255;
   }

   public final void setFlagBytes(int first, int second, int third, int fourth) {
      this.stats[8] = first | second << 8 | third << 16 | fourth << 24;
   }
}
