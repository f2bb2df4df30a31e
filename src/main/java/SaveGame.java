/*
 * Loads and saves persistent game data through MIDP record stores, and also holds a seeded random
 * generator and several constant coordinate tables. loadGame runs first: it reads the
 * "ObrFishTycoonDat" record (version bytes plus the saveData block) and, if the stored version
 * matches, the "ObrFishTycoonGame" record with screen state, coins and startTime. saveGame writes
 * both stores again, packing slotValues into saveData first. The static fields are shared by every
 * caller; instances only carry the generator's 48-bit seed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class SaveGame implements Actor {

    /**
     * Static game-wide state, shared by all callers; coins and startTime are written to and read
     * from the game-state record after the screen's own state.
     */
    public static boolean soundOn = false;
    public static long startTime = 0;
    public static int coins = 300;
    public static boolean hasMoreGames = false;
    static long currentTime;

    /**
     * Set by loadGame from the MIDlet-Version property; writeRecord writes it ahead of saveData,
     * so loadGame must run before any save.
     */
    static byte[] versionBytes = null;
    /**
     * Each of the 13 entries is packed into four bytes of saveData by packSlots and read back by
     * unpackSlots.
     */
    static int[] slotValues = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Default block used when nothing has been stored yet or the stored version differs; only the
     * first three bytes are non-zero.
     */
    private static byte[] saveData = new byte[]{
            (byte) 0xFF, 0x14, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Returns the raw game-state bytes: the single byte {0} when the game store was empty or the
     * version changed, otherwise record 1 of the game store. Any exception is swallowed, and
     * whatever savedState held at that point is returned.
     */
    public static byte[] loadGame() {
        MIDlet midlet = GameApp.app;
        if (midlet.getAppProperty("More-Games") != null) {
            hasMoreGames = true;
        }

        byte[] savedState = new byte[]{0};
        versionBytes = ByteFont.toBytes(midlet.getAppProperty("MIDlet-Version"));
        byte[] storedVersion = new byte[versionBytes.length];
        boolean needsReset = false;

        try {
            RecordStore recordStore = RecordStore.openRecordStore("ObrFishTycoonDat", true);

            // A new store gets the defaults written once with addRecord, which gives them record
            // ID 1, the ID every later read and setRecord uses.
            if (recordStore.getNumRecords() == 0) {
                writeRecord(recordStore, false);
            } else {
                byte[] rawData = recordStore.getRecord(1);
                ByteArrayInputStream inputStream = new ByteArrayInputStream(rawData);
                DataInputStream dataInput = new DataInputStream(inputStream);

                // Reads only as many bytes as the current version string has, so the comparison is
                // between prefixes of equal length.
                dataInput.read(storedVersion);
                if (ByteFont.toText(storedVersion).equals(ByteFont.toText(versionBytes))) {
                    dataInput.read(saveData);
                    unpackSlots();
                } else {
                    // On a version mismatch saveData keeps its defaults in memory and the stale
                    // game state is not restored; the data record itself is left unchanged here.
                    needsReset = true;
                }
            }
            recordStore.closeRecordStore();

            RecordStore gameStateStore = RecordStore.openRecordStore("ObrFishTycoonGame", true);
            if (gameStateStore.getNumRecords() == 0) {
                gameStateStore.addRecord(savedState, 0, savedState.length);
            } else if (!needsReset) {
                savedState = gameStateStore.getRecord(1);
                restoreState(savedState);
            }

            gameStateStore.closeRecordStore();
        } catch (Exception ignored) {
        }

        return savedState;
    }


    /**
     * Writes both stores; exceptions are swallowed, so a failed save leaves no sign to the caller.
     */
    public static void saveGame() {
        String recordStoreName = "ObrFishTycoonDat";
        byte[] state = new byte[]{0};

        try {
            RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, true);
            // slotValues must be packed before writeRecord, because the record copies saveData as
            // it is at that moment.
            packSlots();
            // Replaces record 1 rather than adding, which assumes loadGame has already created it.
            writeRecord(recordStore, true);
            recordStore.closeRecordStore();

            // Save game state
            recordStoreName = "ObrFishTycoonGame";
            RecordStore gameStateRecordStore = null;
            ByteArrayOutputStream outputStream = null;
            DataOutputStream dataOutputStream = null;
            try {
                outputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(outputStream);
                // The write order is screen state, then coins, then startTime. restoreState
                // reads them back in exactly this order.
                GameApp.app.canvas.gameScreen.saveState(dataOutputStream);
                dataOutputStream.writeInt(coins);
                dataOutputStream.writeLong(startTime);
                state = outputStream.toByteArray();

                outputStream.close();
                dataOutputStream.close();

                try {
                    // Deleting and recreating the store makes the new record ID 1 again, since
                    // MIDP never reuses record IDs within a store; a failure here, such as the
                    // store not existing yet, is ignored.
                    RecordStore.deleteRecordStore(recordStoreName);
                } catch (Exception ignored) {
                }

                gameStateRecordStore = RecordStore.openRecordStore(recordStoreName, true);
                gameStateRecordStore.addRecord(state, 0, state.length);
                gameStateRecordStore.closeRecordStore();
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    }

    /**
     * The record is versionBytes followed by saveData; replaceExisting chooses between adding the
     * first record and overwriting record 1.
     */
    private static void writeRecord(RecordStore recordStore, boolean replaceExisting) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
        try {
            dataOutputStream.write(versionBytes);
            dataOutputStream.write(saveData);
            byte[] recordData = outputStream.toByteArray();

            if (!replaceExisting) {
                recordStore.addRecord(recordData, 0, recordData.length);
            } else {
                recordStore.setRecord(1, recordData, 0, recordData.length);
            }

            outputStream.close();
            dataOutputStream.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the byte sign-extended, so a stored 0xFF reads back as -1.
     */
    public static int readSlot(int index) {
        return saveData[index];
    }

    /**
     * Keeps only the low 8 bits: writing 300 stores 44.
     */
    public static void writeSlot(int value, int index) {
        saveData[index] = (byte) value;
    }

    /**
     * Must consume fields in the order saveGame writes them. A null array restores nothing and
     * keeps the current coins and startTime.
     */
    public static void restoreState(byte[] data) {
        DataInputStream dataInputStream = null;
        ByteArrayInputStream inputStream = null;
        try {
            if (data != null) {
                inputStream = new ByteArrayInputStream(data);
                dataInputStream = new DataInputStream(inputStream);
                GameApp.app.canvas.gameScreen.loadState(dataInputStream);
                // If a read here throws, values already read stay assigned, so coins can change
                // while startTime keeps its old value.
                coins = dataInputStream.readInt();
                startTime = dataInputStream.readLong();
            }

            if (inputStream != null) inputStream.close();
            if (dataInputStream != null) dataInputStream.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * If the clock reads earlier than startTime, startTime is pulled down to now, so the result is
     * never negative. Integer division truncates: 2500 ms gives 2.
     */
    public static long elapsedSeconds() {
        currentTime = System.currentTimeMillis();
        if (currentTime < startTime) {
            startTime = currentTime;
        }
        return (currentTime - startTime) / 1000L;
    }

    // Each slot value is stored as four little-endian bytes.
    private static void packSlots() {
        // The offset j + 8 + i grows by 4 per slot, so slot j uses bytes 12 + 4j to 15 + 4j (slot
        // 0 at 12..15, slot 12 at 60..63). Negative values are skipped and leave those bytes
        // unchanged.
        for (int i = 4, j = 0; j < slotValues.length; i += 3, j++) {
            int value = slotValues[j];
            if (value >= 0) {
                saveData[j + 8 + i + 0] = (byte) (value & 0xFF);
                saveData[j + 8 + i + 1] = (byte) (value >> 8 & 0xFF);
                saveData[j + 8 + i + 2] = (byte) (value >> 16 & 0xFF);
                saveData[j + 8 + i + 3] = (byte) (value >> 24 & 0xFF);
            }
        }
    }


    public static void unpackSlots() {
        for (int i = 4, j = 0; j < slotValues.length; i += 3, j++) {
            // Each byte is masked with 0xFF before shifting so sign extension does not spread into
            // the higher bytes.
            slotValues[j] = saveData[j + 8 + i + 0] & 0xFF | (saveData[j + 8 + i + 1] & 0xFF) << 8 | (saveData[j + 8 + i + 2] & 0xFF) << 16 | (saveData[j + 8 + i + 3] & 0xFF) << 24;
        }
    }

    /**
     * Maps the byte at index 1 to a delay: 19 gives 15, 21 gives 5, 22 gives 10000, anything else
     * 10. With the default block that byte is 0x14 (20), so the result is 10.
     */
    public static int difficultyDelay() {
        switch (readSlot(1)) {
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
     * Clears bytes 5 to 11 and every slot value; the packed slot bytes in saveData are only zeroed
     * when packSlots next runs.
     */
    public static void resetSlots() {
        for (int i = 0; i < 7; i++) {
            writeSlot(0, 5 + i);
        }

        for (int i = 0; i < slotValues.length; i++) {
            slotValues[i] = 0;
        }
    }

    /**
     * Multiplies two 16.16 fixed-point numbers using a long intermediate so the product does not
     * overflow: 0x18000 (1.5) times 0x20000 (2.0) gives 0x30000 (3.0).
     */
    public static int fixedMultiply(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    /**
     * Divides 16.16 fixed-point numbers: 0x30000 (3.0) by 0x20000 (2.0) gives 0x18000 (1.5). A
     * zero divisor throws ArithmeticException.
     */
    public static int fixedDivide(int a, int b) {
        return (int) (((long) a << 32) / b >> 16);
    }

    private long seed;

    public SaveGame(long seedValue) {
        setSeed(seedValue);
    }

    // 48-bit linear congruential generator
    public void setSeed(long seedValue) {
        // Uses the same multiplier and 48-bit mask as java.util.Random, so a given seed gives that
        // class's sequence.
        seedValue = (seedValue ^ 25214903917L) & 281474976710655L;
        this.seed = seedValue;
    }

    public int nextBits(int bits) {
        // One LCG step modulo 2^48; the result is the top bits of the new state, for example the
        // top 31 bits when bits is 31.
        this.seed = this.seed * 25214903917L + 11L & 281474976710655L;
        return (int) (this.seed >>> 48 - bits);
    }

    public int nextInt(int bound) {
        int value;
        // A power-of-two bound takes the top bits directly: with bound 8 the result is the top 3
        // of the 31 bits. A bound of 0 also passes this test and yields 0.
        if ((bound & bound - 1) == 0) {
            value = (int) ((long) bound * this.nextBits(31) >> 31);
        } else {
            int nextValue;

            do {
                nextValue = this.nextBits(31);
                value = nextValue % bound;
            } while ((nextValue - value + (bound - 1)) < 0);
        }
        return value;
    }

    public static final long[] rareSpecies = new long[]{313667234042880L, 314740942179841L, 315827518376706L, 316922701351427L,
            318000721298692L, 319134558981381L, 320208317646598L};



    /**
     * Parallel arrays of 10 entries each; the same index across them describes one box.
     */
    public static final int[] boxCapX = new int[]{44, 104, 22, 38, 54, 104, 22, 89, 37, 15},
            boxCapY = new int[]{180, 45, 132, 132, 132, 45, 180, 180, 154, 217},
            boxCapWidths = new int[]{6, 7, 8, 8, 5, 7, 11, 13, 7, 7}, boxHeights = new int[]{37, 30, 22, 22, 22, 30, 37, 26, 26, 26},
            boxTileX = new int[]{44, 105, 80, 80, 64, 105, 59, 51, 22, 16},
            boxTileY = new int[]{180, 45, 108, 108, 132, 45, 180, 154, 154, 217};
    public static final byte[] boxFontSets = new byte[]{1, 0, 1, 1, 1, 1, 1, 1, 1, 1}, boxGlyphRows = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public static final int[] cellX = new int[]{0, 22, 60, 22, 15, 76}, cellY = new int[]{0, 0, 80, 45, 0, 132}
            , cellW = new int[]{15, 104, 71, 82, 7, 15}, cellH = new int[]{244, 45, 8, 35, 215, 22};

    public static final int[] ringX = new int[]{89, 98, 107}, ringY = new int[]{206, 206, 206};

    /**
     * Parallel arrays of 15 entries; index 8 holds -1 in all four.
     */
    public static final int[] charX = new int[]{91, 113, 114, 0, 42, 67, 74, 0, -1, 74, 103, 37, 77, 77, 0}
            , charY = new int[]{138, 83, 0, 75, 75, 138, 108, 122, -1, 83, 108, 121, 51, 0, 0}
            , charW = new int[]{11, 8, 10, 21, 32, 23, 29, 37, -1, 39, 28, 30, 41, 37, 77}
            , charH = new int[]{33, 25, 17, 47, 46, 33, 30, 52, -1, 25, 60, 55, 32, 51, 75};

    public static final int[] barX = new int[]{81, 81, 102, 60, 60}
            , barY = new int[]{98, 88, 88, 98, 88};

    public static final int[] knobX = new int[]{29, 104, 104, 56, 83, 110}, knobY = new int[]{217, 156, 132, 217, 217, 217},
            labelH = new int[]{27, 27, 27, 27, 27, 27}, labelW = new int[]{24, 24, 24, 24, 24, 24};

    /**
     * Indexed in parallel with the 21-entry body tables below.
     */
    static final int[] juvenileBodyX = new int[]{100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100
            , 100, 100, 100, 100, 100, 100, 100, 100, 100};

    static final int[] adultBodyX = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
            , 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] deadBodyX = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
            , 0, 0, 0, 0, 0, 0, 0, 0, 0};

    static final int[] deadBodyY = new int[]{411, 411, 411, 411, 411, 411, 411, 380, 411, 380, 429, 380, 380, 429
            , 429, 411, 380, 380, 380, 411, 429};

    static final int[] deadBodyHeights = new int[]{18, 18, 18, 18, 18, 18, 18, 31, 18, 31, 30, 31, 31, 30, 30, 18, 31, 31, 31
            , 18, 30};

    static final int[] rareMarkerX = new int[]{100, 100, 100}, rareMarkerY = new int[]{340, 351, 362};

    static final byte[][] bodyHeights = new byte[][]{{}, {11, 13, 10, 12, 13, 13, 11, 18, 14, 12, 21, 23, 15, 15, 17, 14, 13, 13, 13, 9, 16}, {15, 14, 10, 17, 17, 20, 17, 25, 19, 16, 23, 30, 24, 19, 18, 16, 20, 17, 13, 11, 19}};
    /**
     * Each row is a running sum of the matching bodyHeights row: row 1 starts 0, 11, 24 from
     * heights 11 and 13.
     */
    static final short[][] bodyY = new short[][]{{}, {0, 11, 24, 34, 46, 59, 72, 83, 101, 115, 127, 148, 171, 186, 201, 218, 232, 245, 258, 271, 280}, {0, 15, 29, 39, 56, 73, 93, 110, 135, 154, 170, 193, 223, 247, 266, 284, 300, 320, 337, 350, 361}};
    /**
     * finY is a running sum of finHeights except at index 19, where both are 0; index 20 starts at
     * 466 + 27 = 493.
     */
    static final short[] finY = new short[]{0, 27, 51, 75, 103, 128, 152, 176, 200, 225, 248, 270, 307, 331, 358, 391, 417, 438, 466, 0, 493}, finHeights = new short[]{27, 24, 24, 28, 25, 24, 24, 24, 25, 23, 22, 37, 24, 27
            , 33, 26, 21, 28, 27, 0, 39}, finX = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Parallel arrays of 27 entries; index 25 holds -1 in all four.
     */
    public static final int[] iconX = new int[]{163, 56, 191, 68, 104, 124, 139, 154, 45, 115, 81, 189, 182, 138, 66, 93, 169, 174, 191, 79
            , 152, 89, 29, 123, 0, -1, 108}, iconY = new int[]{21, 19, 0, 0, 0, 0, 0, 0, 19, 0, 0, 25, 4, 19, 19, 19, 4, 21, 14, 19
            , 19, 0, 19, 19, 19, -1, 19}, iconWidth = new int[]{11, 10, 11, 13, 11, 15, 15, 15, 11, 9, 8, 15, 9, 14, 13, 15, 13, 15, 15, 14
            , 11, 15, 15, 15, 29, -1, 15}, iconHeight = new int[]{15, 17, 14, 17, 17, 15, 15, 15, 17, 17, 17, 9, 17, 17, 17, 17, 17, 15, 11, 17
            , 17, 17, 17, 17, 17, -1, 17};

    /**
     * rowStarts are running sums of rowHeights (0, 12, 12+18 = 30, 30+19 = 49) and colStarts of
     * colWidths (0, 8, 16, 26, 37, 50).
     */
    public static final int[] rowHeights = new int[]{12, 18, 19, 10}, stepB = new int[]{0, 0, 0, 0}, rowStarts = new int[]{0, 12, 30, 49}, colStarts = new int[]{0, 8, 16, 26, 37, 50};

    public static final int[] hintTextIds = new int[]{65536, 196610, 327684, 458758, 589832, 720906, 851980, 983054, 1114128, 1245202, 1376276
            , 1507350, 1638424, 1769498, 1900572, 2031646, 2162720, 2293794, 2424868, 2555942, 2687016, 2818090, 2949164, 3080238
            , 3211312, 3342386, 3473460, 3604534, 3735608, 3866682, 3997756, 4128830, 4259904, 4390978, 5701718, 4522052, 4653126, 4718662
            , 4784198, 4849734, 4915270, 4980806, 5046342, 5177422, 5308496, 5439570, 5570644, 10027160, 10092696, 10158232
            , 10289308, 10420382, 10551456, 10682530, 10813604
    };

    static final byte[] bodyOffsetY = new byte[]{11, 10, 10, 9, 10, 11, 9, 6, 10, 11, 8, 4, 8, 8, 8, 8, 10, 9, 9, 10, 7};

    public static final int[] colWidths = new int[]{8, 8, 10, 11, 13, 20};

    /**
     * Indexed in parallel with flags; anglesB holds -1 at indices 3 and 8.
     */
    public static final int[] anglesA = new int[]{0, 240, 0, 31, 93, 78, 113, 122, 31, 64, 63, 68, 176, 173, 158}
            , anglesB = new int[]{260, 260, 120, -1, 266, 266, 266, 266, -1, 270, 270, 270, 270, 270, 270};

    public static final boolean[] flags = new boolean[]{true, false, true, false, true, true, true, true, false, false, false, false, true, true, true};

    /**
     * The first 16 entries form a four-column grid (x 30, 90, 150, 210; y 23, 69, 116, 163); the
     * last two sit at the outer columns at y 209.
     */
    public static final int[] posX = new int[]{30, 90, 150, 210, 30, 90, 150, 210, 30, 90, 150, 210, 30, 90, 150, 210, 30, 210}
            , posY = new int[]{23, 23, 23, 23, 69, 69, 69, 69, 116, 116, 116, 116, 163, 163, 163, 163, 209, 209};

    /**
     * rowOffsets are running sums of rowSizes: 0, 24, 24+20 = 44, 66, 86, 105.
     */
    public static final int[] rowOffsets = new int[]{0, 24, 44, 66, 86, 105}, rowPads = new int[]{0, 0, 0, 0, 0, 0}, rowSizes = new int[]{24, 20, 22, 20, 19, 16};

    /**
     * Four cells of 17 by 19 on one row; shopCellX is not in ascending order.
     */
    public static final int[] shopCellX = new int[]{51, 34, 0, 17}, shopCellY = new int[]{0, 0, 0, 0};

    public static final int[] shopCellWidths = new int[]{17, 17, 17, 17}, shopCellHeights = new int[]{19, 19, 19, 19};

}
