/*
 * Persists settings and game progress in two RMS record stores and keeps shared lookup tables, a
 * 48-bit random generator and 16.16 fixed-point helpers. loadSave reads the settings record
 * (version key, then saveBuffer) and restores the buffer, counters and game record only when the
 * stored key matches the running MIDlet-Version. saveGame packs counters into saveBuffer, rewrites
 * settings record 1 and recreates the game store holding the game screen's data, coins and
 * startMillis. saveGame writes versionKey, so loadSave has to run first to set it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameSave implements Tables {
   /**
    * Holds 64 bytes: three leading bytes, then space up to byte 63 that ends with the thirteen
    * packed four-byte counters at offsets 12 to 63.
    */
   private static byte[] saveBuffer = new byte[] {-1, 20, 1,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0};
   static int[] stats = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * Set by loadSave from the MIDlet-Version property and written ahead of saveBuffer in every
    * settings record.
    */
   static byte[] versionKey = null;
   public static boolean soundOn = false;
   public static long startMillis;
   public static int coins = 300;
   public static boolean moreGames = false;
   static long nowMillis;
   private long seed;
   public static final long[] rareSpecies = new long[] {313667234042880L, 314740942179841L, 315827518376706L, 316922701351427L, 318000721298692L, 319134558981381L, 320208317646598L};
   public static final int[] boxCapX = new int[] {36, 22, 87, 101, 50, 22, 64, 50, 82, 68};
   public static final int[] boxCapY = new int[] {72, 72, 100, 100, 88, 72, 72, 52, 51, 52};
   public static final int[] boxCapWidths = new int[] {4, 7, 7, 7, 6, 7, 4, 9, 10, 7};
   public static final int[] boxHeights = new int[] {28, 24, 16, 16, 16, 24, 28, 20, 21, 20};
   public static final int[] boxTileX = new int[] {36, 23, 50, 50, 101, 23, 87, 69, 85, 69};
   public static final int[] boxTileY = new int[] {72, 72, 72, 72, 72, 72, 72, 52, 51, 52};
   public static final byte[] boxFontSets = new byte[] {1, 0, 1, 1, 1, 1, 1, 1, 1, 1};
   public static final byte[] boxGlyphRows = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   public static final int[] stripX = new int[] {0, 22, 22, 22, 12, 102};
   public static final int[] stripY = new int[] {0, 0, 20, 25, 0, 51};
   public static final int[] stripTileWidths = new int[] {12, 60, 60, 60, 10, 14};
   public static final int[] stripHeights = new int[] {135, 20, 5, 27, 96, 16};
   public static final int[] tabIconX = new int[] {66, 66, 66};
   public static final int[] tabIconY = new int[] {100, 107, 114};
   public static final int[] tableA = new int[] {91, 113, 114, 0, 42, 67, 74, 0, -1, 74, 103, 37, 77, 77, 0};
   public static final int[] tableB = new int[] {138, 83, 0, 75, 75, 138, 108, 122, -1, 83, 108, 121, 51, 0, 0};
   public static final int[] tableC = new int[] {11, 8, 10, 21, 32, 23, 29, 37, -1, 39, 28, 30, 41, 37, 77};
   public static final int[] tableD = new int[] {33, 25, 17, 47, 46, 33, 30, 52, -1, 25, 60, 55, 32, 51, 75};
   public static final int[] frameA = new int[] {72, 72, 72, 72, 72};
   public static final int[] frameB = new int[] {72, 80, 88, 96, 104};
   public static final int[] buttonIconX = new int[] {82, 82, 82, 99, 99, 99};
   public static final int[] buttonIconY = new int[] {0, 17, 34, 0, 17, 34};
   public static final int[] buttonIconWidths = new int[] {17, 17, 17, 17, 17, 17};
   public static final int[] buttonIconHeights = new int[] {17, 17, 17, 17, 17, 17};
   /**
    * Species tables have 21 entries, matching species values 0..20 as clamped by Fish2.setMate and
    * read through stats[1].
    */
   static final int[] juvenileBodyX = new int[] {70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70};
   static final int[] adultBodyX = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   static final int[] deadBodyX = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   static final int[] deadBodyY = new int[] {320, 320, 320, 320, 320, 320, 320, 296, 320, 296, 333, 296, 296, 333, 333, 320, 296, 296, 296, 320, 333};
   static final int[] deadBodyHeights = new int[] {13, 13, 13, 13, 13, 13, 13, 24, 13, 24, 22, 24, 24, 22, 22, 13, 24, 24, 24, 13, 22};
   static final int[] rareMarkerX = new int[] {70, 70, 70};
   static final int[] rareMarkerY = new int[] {264, 272, 280};
   /**
    * Row 0 is empty, so rows are picked by size class: 1 for juveniles and 2 for adults. Each
    * bodyY entry is the running sum of the bodyHeights in the same row, for example 0, 8, 18 from
    * heights 8 and 10.
    */
   static final byte[][] bodyHeights = new byte[][] {new byte[0], {8, 10, 8, 9, 10, 10, 9, 14, 11, 9, 16, 18, 11, 12, 13, 11, 10, 10, 10, 7, 12}, {11, 13, 10, 12, 13, 13, 11, 18, 14, 12, 21, 23, 15, 15, 17, 14, 13, 13, 13, 9, 16}};
   static final short[][] bodyY = new short[][] {
      new short[0], 
      {0, 8, 18, 26, 35, 45, 55, 64, 78, 89, 98, 114, 132, 143, 155, 168, 179, 189, 199, 209, 216}, 
      {0, 11, 24, 34, 46, 59, 72, 83, 101, 115, 127, 148, 171, 186, 201, 218, 232, 245, 258, 271, 280}
   };
   /**
    * Entries are running sums of finHeights except index 19, which has height 0 and is skipped.
    * Index 20 starts at 453 + 26 = 479.
    */
   static final short[] finY = new short[] {0, 24, 48, 71, 93, 121, 147, 172, 196, 222, 245, 269, 299, 322, 347, 374, 402, 428, 453, 0, 479};
   static final short[] finHeights = new short[] {24, 24, 23, 22, 28, 26, 25, 24, 26, 23, 24, 30, 23, 25, 27, 28, 26, 25, 26, 0, 30};
   static final short[] finX = new short[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   public static final int[] itemIconX = new int[] {163, 56, 191, 68, 104, 124, 139, 154, 45, 115, 81, 189, 182, 138, 66, 93, 169, 174, 191, 79, 152, 89, 29, 123, 0, -1, 108};
   public static final int[] itemIconY = new int[] {21, 19, 0, 0, 0, 0, 0, 0, 19, 0, 0, 25, 4, 19, 19, 19, 4, 21, 14, 19, 19, 0, 19, 19, 19, -1, 19};
   public static final int[] itemIconWidths = new int[] {11, 10, 11, 13, 11, 15, 15, 15, 11, 9, 8, 15, 9, 14, 13, 15, 13, 15, 15, 14, 11, 15, 15, 15, 29, -1, 15};
   public static final int[] itemIconHeights = new int[] {15, 17, 14, 17, 17, 15, 15, 15, 17, 17, 17, 9, 17, 17, 17, 17, 17, 15, 11, 17, 17, 17, 17, 17, 17, -1, 17};
   /**
    * rowStarts are running sums of rowHeights (0, 12, 30, 49), and colStarts are likewise running
    * sums of colWidths.
    */
   public static final int[] rowHeights = new int[] {12, 18, 19, 10};
   public static final int[] rowStarts = new int[] {0, 12, 30, 49};
   public static final int[] colStarts = new int[] {0, 8, 16, 26, 37, 50};
   public static final int[] packedOffsets = new int[] {65536, 196610, 327684, 458758, 589832, 720906, 851980, 983054, 1114128, 1245202, 1376276, 1507350, 1638424, 1769498, 1900572, 2031646, 2162720, 2293794, 2424868, 2555942, 2687016, 2818090, 2949164, 3080238, 3211312, 3342386, 3473460, 3604534, 3735608, 3866682, 3997756, 4128830, 4259904, 4390978, 5701718, 4522052, 4653126, 4718662, 4784198, 4849734, 4915270, 4980806, 5046342, 5177422, 5308496, 5439570, 5570644, 10027160, 10092696, 10158232, 10289308, 10420382, 10551456, 10682530, 10813604};
   static final byte[] bodyOffsetY = new byte[] {11, 10, 10, 9, 10, 11, 9, 6, 10, 11, 8, 4, 8, 8, 8, 8, 10, 9, 9, 10, 7};
   public static final int[] colWidths = new int[] {8, 8, 10, 11, 13, 20};
   public static final int[] sizesB = new int[] {0, 208, 0, 15, 77, 62, 97, 106, 15, 48, 47, 52, 160, 157, 142};
   public static final int[] sizesC = new int[] {177, 177, 104, -1, 174, 174, 174, 174, -1, 187, 187, 187, 187, 187, 187};
   public static final boolean[] enabledFlags = new boolean[] {true, false, true, false, true, true, true, true, false, false, false, false, true, true, true};
   /**
    * Four columns 52 apart and rows 32 apart. The last row holds only two slots, at x 26 and 182.
    */
   public static final int[] slotCenterX = new int[] {26, 78, 130, 182, 26, 78, 130, 182, 26, 78, 130, 182, 26, 78, 130, 182, 26, 182};
   public static final int[] slotCenterY = new int[] {15, 15, 15, 15, 47, 47, 47, 47, 79, 79, 79, 79, 111, 111, 111, 111, 143, 143};
   /**
    * Each customerY is the running sum of the customerHeights before it.
    */
   public static final int[] customerY = new int[] {0, 24, 44, 66, 86, 105};
   public static final int[] customerX = new int[] {0, 0, 0, 0, 0, 0};
   public static final int[] customerHeights = new int[] {24, 20, 22, 20, 19, 16};
   public static final int[] shopCellX = new int[] {51, 34, 0, 17};
   public static final int[] shopCellY = new int[4];
   public static final int[] shopCellWidths = new int[] {17, 17, 17, 17};
   public static final int[] shopCellHeights = new int[] {19, 19, 19, 19};

   public GameSave(long initialSeed) {
      this.seedRandom(initialSeed);
   }

   /**
    * Returns the raw game record, or the one-byte array {0} when the game store is new, the
    * version differs or an exception is swallowed.
    */
   public static byte[] loadSave() {
      MIDlet midlet = MainMidlet.instance;
      if (midlet.getAppProperty("More-Games") != null) {
         moreGames = true;
      }

      byte[] gameData = new byte[]{0};
      versionKey = BitmapFont.encode(midlet.getAppProperty("MIDlet-Version"));
      byte[] storedKey = new byte[versionKey.length];
      boolean versionMismatch = false;

      try {
         // On first run writeRecord adds the default buffer as record 1, which saveGame later
         // overwrites with setRecord.
         RecordStore dataStore = RecordStore.openRecordStore("ObrFishTycoonDat", true);
         byte[] record;
         if (dataStore.getNumRecords() == 0) {
            writeRecord(dataStore, false);
         } else {
            record = dataStore.getRecord(1);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
            input.read(storedKey);
            // settings are only restored when saved by the same MIDlet version
            if (BitmapFont.decode(storedKey).equals(BitmapFont.decode(versionKey))) {
               input.read(saveBuffer);
               unpackCounters();
            } else {
               versionMismatch = true;
            }
         }
         dataStore.closeRecordStore();

         RecordStore gameStore = RecordStore.openRecordStore("ObrFishTycoonGame", true);
         if (gameStore.getNumRecords() == 0) {
            gameStore.addRecord(gameData, 0, gameData.length);
         } else if (!versionMismatch) {
            record = gameStore.getRecord(1);
            restoreState(record);
            gameData = record;
         }

         gameStore.closeRecordStore();
      } catch (Exception e) {
      }

      return gameData;
   }

   /**
    * Game data, coins and startMillis are written in the order restoreState reads them back. Any
    * failure is swallowed, so a save can silently not happen.
    */
   public static void saveGame() {
      String storeName = "ObrFishTycoonDat";

      try {
         RecordStore dataStore = RecordStore.openRecordStore(storeName, true);
         packCounters();
         writeRecord(dataStore, true);
         dataStore.closeRecordStore();
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(bytes);
         MainMidlet.instance.screen.gameScreen.save(output);
         output.writeInt(coins);
         output.writeLong(startMillis);
         byte[] data = bytes.toByteArray();
         bytes.close();
         output.close();

         try {
            // Deleting first and creating the store again means the single new record gets ID 1,
            // which loadSave reads with getRecord(1). A missing store just throws and is ignored.
            RecordStore.deleteRecordStore("ObrFishTycoonGame");
         } catch (Exception e) {
         }

         RecordStore gameStore = RecordStore.openRecordStore("ObrFishTycoonGame", true);
         gameStore.addRecord(data, 0, data.length);
         gameStore.closeRecordStore();
      } catch (Exception e) {
      }

   }

   /**
    * replace false adds a new record, and true overwrites record 1, which must already exist.
    */
   private static void writeRecord(RecordStore store, boolean replace) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(bytes);

      try {
         output.write(versionKey);
         output.write(saveBuffer);
         byte[] data = bytes.toByteArray();
         if (!replace) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         bytes.close();
         output.close();
      } catch (Exception e) {
      }

   }

   public static int getSaveByte(int index) {
      return saveBuffer[index];
   }

   public static void setSaveByte(int value, int index) {
      saveBuffer[index] = (byte)value;
   }

   /**
    * A null array leaves coins and startMillis untouched. Reading stops at the first exception,
    * keeping whatever was already restored.
    */
   private static void restoreState(byte[] data) {
      DataInputStream input = null;
      ByteArrayInputStream bytes = null;

      try {
         if (data != null) {
            bytes = new ByteArrayInputStream(data);
            input = new DataInputStream(bytes);
            MainMidlet.instance.screen.gameScreen.load(input);
            coins = input.readInt();
            startMillis = input.readLong();
         }

         if (bytes != null) {
            bytes.close();
         }

         if (input != null) {
            input.close();
         }
      } catch (Exception e) {
      }

   }

   /**
    * If the clock reads earlier than startMillis, the start is moved to now so the result never
    * goes negative. Start 10000 and now 12500 give 2 whole seconds.
    */
   public static long elapsedSeconds() {
      nowMillis = System.currentTimeMillis();
      if (nowMillis < startMillis) {
         startMillis = nowMillis;
      }

      return (nowMillis - startMillis) / 1000L;
   }

   // stores each counter little-endian in four bytes, starting at offset 12
   private static void packCounters() {
      // Counter i lands at bytes 12 + 4i to 15 + 4i, because offset grows by 3 while index grows
      // by 1. Negative values are skipped, leaving their old bytes in place.
      int offset = 4;

      for(int index = 0; index < stats.length; ++index) {
         int value = stats[index];
         if (value >= 0) {
            saveBuffer[8 + index + offset] = (byte)(value & 255);
            saveBuffer[8 + index + 1 + offset] = (byte)(value >> 8 & 255);
            saveBuffer[8 + index + 2 + offset] = (byte)(value >> 16 & 255);
            saveBuffer[8 + index + 3 + offset] = (byte)(value >> 24 & 255);
         }

         offset += 3;
      }

   }

   /**
    * Each byte is masked with 255 before shifting so sign extension cannot spread into the higher
    * bytes.
    */
   private static void unpackCounters() {
      int offset = 4;

      for(int index = 0; index < stats.length; ++index) {
         stats[index] = saveBuffer[8 + index + 0 + offset] & 255 | (saveBuffer[8 + index + 1 + offset] & 255) << 8 | (saveBuffer[8 + index + 2 + offset] & 255) << 16 | (saveBuffer[8 + index + 3 + offset] & 255) << 24;
         offset += 3;
      }

   }

   /**
    * Picks the factor from settings byte 1, so the default value 20 gives 10.
    */
   public static int speedFactor() {
      switch (getSaveByte(1)) {
         case 19:
            return 15;
         case 21:
            return 5;
         case 22:
            return 10000;
         default:
            return 10;
      }
   }

   /**
    * Clears bytes 5 to 11 and the counters in memory. The packed counter bytes change only at the
    * next packCounters.
    */
   public static void resetCounters() {
      for(int index = 0; index < 7; ++index) {
         setSaveByte(0, 5 + index);
      }

      for(int index = 0; index < stats.length; ++index) {
         stats[index] = 0;
      }

   }

   // 16.16 fixed-point multiplication
   public static int mulFixed(int left, int right) {
      // For example, 1.5 (98304) times 2.0 (131072) gives 12884901888 >> 16 = 196608, which is
      // 3.0. The long product avoids int overflow.
      return (int)((long)left * right >> 16);
   }

   // 16.16 fixed-point division
   public static int divFixed(int dividend, int divisor) {
      // Shifting left 32 and back 16 keeps extra precision, so 3.0 / 2.0 gives 98304, which is
      // 1.5. A divisor of 0 throws ArithmeticException.
      return (int)(((long)dividend << 32) / divisor >> 16);
   }

   private void seedRandom(long initialSeed) {
      // Scrambles the seed with the multiplier and keeps the low 48 bits, the same setup as
      // java.util.Random.
      this.seed = (initialSeed ^ 25214903917L) & 281474976710655L;
   }

   // 48-bit linear congruential generator
   public final int nextBits(int bits) {
      // Advances the 48-bit state and returns its top bits, so nextBits(16) gives 0 to 65535.
      this.seed = this.seed * 25214903917L + 11L & 281474976710655L;
      return (int)(this.seed >>> 48 - bits);
   }

   public final int nextInt(int bound) {
      // A power-of-two bound scales the top 31 bits, so bound 2 returns the highest bit, and bound
      // 0 also takes this path and returns 0. Other bounds loop while the sum overflows negative,
      // which rejects draws from the incomplete last block of 31-bit values and keeps the results
      // evenly spread.
      if ((bound & -bound) == bound) {
         return (int)((long)bound * this.nextBits(31) >> 31);
      } else {
         int bits;
         int result;
         do {
            result = (bits = this.nextBits(31)) % bound;
         } while (bits - result + (bound - 1) < 0);

         return result;
      }
   }
}
