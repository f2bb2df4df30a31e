/*
 * Holds the game's saved state, its bitmap font and text table, and small fixed-point and
 * random-number helpers. loadGame reads a record store holding an encoded app-version key followed
 * by saveBuffer, and copies the stats out only when the stored key matches the current one. It
 * then reads a second store through the help screen's readState followed by gold and startTime,
 * and saveGame writes both stores back in that same order. An instance built with no argument
 * loads a sound, a glyph sheet with per-glyph x-offsets and 279 byte-coded texts. wrapText,
 * paginate, drawLines and drawLine then lay out and draw those texts, in which 5 is a space and 70
 * a line break.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameAssets
{

    /**
     * Sixty-four bytes, written to the save record right after versionKey. getSpeed reads byte 1,
     * clearSave zeroes bytes 5 to 11, and bytes 12 to 63 hold the 13 stats at four bytes each.
     */
    private static byte[] saveBuffer = (new byte[] {
        0, 14, 1, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0
    });
     /**
      * In-memory copy of the stats stored in saveBuffer. packStats copies them into the buffer
      * before a save, and unpackStats copies them back out after a load whose version matches.
      */
     static int stats[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0
    };
     /**
      * Set only in loadGame from the MIDlet-Version property, and written ahead of saveBuffer by
      * writeStore, so loadGame has to run before saveGame.
      */
     static byte versionKey[] = null;
                public static boolean initialized = false;
                /**
                 * Wall-clock milliseconds from now(), kept in the game record after gold.
                 * getElapsedSeconds pulls it back if the clock reads earlier.
                 */
                public static long startTime;
      public static int gold = 300;
      static long nowMillis;
    /**
     * Only the low 48 bits are ever kept.
     */
    private long seed;
    public static final long rareSpecies[] = {
        278435432764416L, 279509140901377L, 280595717098242L, 281690900072963L, 282768920020228L, 283902757702917L, 284976516368134L
    };
     public static final int charWidths[] = {
        5, 4, 5, 4, 4, 4, 4, 5, 4, 6
    };
     public static final int boxHeights[] = {        
        17, 17, 12, 12, 11, 17, 20, 13, 15, 14
    };
     public static final int colors[] = { 12221695, 4532585, 4532585, 4532585, 4532585, 4532585, 12221695, 4532585, 4532585, 4532585 };
      public static final int stripHeights[] = {
        83, 14, 3, 10, 70, 12
    };
     public static final int bonusIds[] = {
        98, 96, 98
    };
     public static final int speedIds[] = {
        190, 27, 183
    };
      public static final int highlightColors[] = {
        16711680, 16691712, 16776960, 589312, 0
    };
    static 
    {
        int firstValues[] = {
        136, 125, 125, 147, 136, 148
        };   
        int secondValues[] = {
        34, 33, 22, 43, 22, 102
        };   
        int thirdValues[] = {
        11, 11, 11, 10, 11, 8
       };   
    }

 public static final int rowSteps[] = {
        42, 38, 49, 60, 59, 52
    };
     public static final int rowOffsets[] = {
        12, 24, 24, 24, 0, 12
    };
     public static final int rowGaps[] = {
        10, 11, 11, 11, 11, 11
    };
     public static final int rowSpans[] = {
        12, 12, 12, 12, 12, 12
    };
    static final int juvenileBodyX[] = {
        54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 
        54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 
        54
    };
    static final int adultBodyX[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0
    };
    static final int rareMarkerX[] = {
        54, 54, 54
    };
    static final int rareMarkerY[] = {
        143, 149, 155
    };
    /**
     * Each row of bodyY is the running total of the matching row here; for example, row 1 gives 0,
     * 4, then 4+7=11, then 11+4=15. Row 0 is empty in both arrays.
     */
    static final byte bodyHeights[][] = {
        new byte[0], new byte[] {
            4, 7, 4, 6, 5, 6, 6, 8, 5, 4, 
            9, 11, 6, 7, 7, 6, 6, 5, 5, 4, 
            6
        }, new byte[] {
            8, 11, 6, 10, 10, 10, 9, 13, 12, 8, 
            16, 19, 11, 12, 13, 11, 10, 10, 10, 7, 
            12
        }
    };
    static final short bodyY[][] = {
        new short[0], new short[] {
            0, 4, 11, 15, 21, 26, 32, 38, 46, 51, 
            55, 64, 75, 81, 88, 95, 101, 107, 112, 117, 
            121
        }, new short[] {
            0, 8, 19, 25, 35, 45, 55, 64, 77, 89, 
            97, 113, 132, 143, 155, 168, 179, 189, 199, 209, 
            216
        }
    };
    static final short finY[] = {
        214, 230, 34, 48, 197, 149, 90, 103, 118, 230, 
        164, 178, 76, 62, 178, 135, 214, 161, 20, 0, 
        196
    };
    static final short finHeights[] = {
        16, 14, 14, 14, 17, 15, 13, 15, 17, 14, 
        14, 18, 14, 14, 17, 14, 16, 17, 14, 0, 
        18
    };
    static final short finX[] = {
        80, 54, 84, 84, 78, 84, 84, 84, 84, 78, 
        80, 78, 84, 84, 54, 84, 54, 54, 84, 0, 
        54
    };
    static final short finWidths[] = {
        11, 12, 8, 8, 12, 10, 9, 9, 8, 11, 
        11, 10, 8, 8, 12, 10, 13, 13, 6, 0, 
        12
    };
    /**
     * The four itemIcon arrays have 27 entries each, and entry 25 is -1 in all of them.
     */
    public static final int itemIconX[] = {
        62, 33, 24, 41, 50, 11, 22, 0, 21, 42, 
        91, 0, 87, 48, 43, 80, 65, 54, 11, 69, 
        33, 76, 22, 32, 0, -1, 58
    };
    public static final int itemIconY[] = {
        13, 0, 0, 0, 0, 25, 27, 25, 12, 0, 
        0, 4, 12, 0, 12, 0, 12, 12, 1, 0, 
        0, 12, 0, 12, 12, -1, 0
    };
    public static final int itemIconWidths[] = {
        9, 8, 9, 9, 9, 11, 11, 11, 11, 6, 
        4, 11, 7, 10, 11, 11, 11, 11, 11, 11, 
        9, 11, 11, 11, 21, -1, 11
    };
    public static final int itemIconHeights[] = {
        11, 12, 12, 12, 12, 11, 9, 11, 12, 12, 
        11, 8, 12, 12, 12, 12, 12, 12, 10, 12, 
        12, 12, 12, 12, 12, -1, 12
    };
    public static final int fixedScales[] = {
        65536, 196610, 327684, 458758, 589832, 720906, 851980, 983054, 1114128, 1245202, 
        1376276, 1507350, 1638424, 1769498, 1900572, 2031646, 2162720, 2293794, 2424868, 2555942, 
        2687016, 2818090, 2949164, 3080238, 3211312, 3342386, 3473460, 3604534, 3735608, 3866682, 
        3997756, 4128830, 4259904, 4390978, 0, 4522052, 4653126, 4718662, 4784198, 4849734, 
        4915270, 4980806, 5046342, 5177422, 5177425, 5177427, 5636181 ,0, 0, 0, 
        0, 0, 0, 0, 0
    };
    static final byte bodyOffsetY[] = {
        6, 5, 5, 5, 5, 5, 5, 3, 5, 5, 
        4, 0, 4, 4, 4, 4, 5, 4, 5, 5, 
        4
    };
    public static final int frameCounts[] = {
        5, 6, 6, 7, 8, 12
    };
    /**
     * Read in pairs with slotCenterY to give 18 positions: four rows of four at x 16, 48, 80 and
     * 112, then two more at x 16 and 112 on y 83.
     */
    public static final int slotCenterX[] = {
        16, 48, 80, 112, 16, 48, 80, 112, 16, 48, 
        80, 112, 16, 48, 80, 112, 16, 112
    };
    public static final int slotCenterY[] = {
        9, 9, 9, 9, 27, 27, 27, 27, 46, 46, 
        46, 46, 65, 65, 65, 65, 83, 83
    };
    public Sound sound;
    /**
     * Filled by the no-argument constructor with 279 entries, indexed by text id.
     */
    public byte texts[][] = null;
    /**
     * The font loop overwrites sheet, rows, cellHeight, originX, originY and cellSpacing on each
     * pass, so they hold the last font's values, while charOffsets keeps one row per font.
     */
    public Image sheet;
    public byte rows;
    private byte cellHeight;
    public byte originX;
    public byte originY;
    private byte cellSpacing;
    /**
     * For each font, glyph code c spans x from charOffsets[set][c-5] up to charOffsets[set][c-4]
     * on the sheet.
     */
    public short charOffsets[][];
    private int currentSet;
    private int glyphRow;
    /**
     * Set equal to cellHeight. drawLine uses it for vertical anchoring, and paginate uses it to
     * work out lines per page.
     */
    public int lineHeight;
    public static boolean reversed = false;

    /**
     * Sets up only the random generator, leaving sound, texts and the font fields unset.
     */
    public GameAssets(long initialSeed)
    {
        setSeed(initialSeed);
    }

    /**
     * Returns the game record's bytes. When the game store is empty, or the stored version
     * differs, the one-byte array {0} is returned instead, and gold and startTime keep their
     * current values.
     */
    public static byte[] loadGame()
    {
        MIDlet m = ObrFT.instance;

        byte gameData[] = {
            0
        };
        versionKey = encodeText(m.getAppProperty("MIDlet-Version"));
        byte storedVersion[] = new byte[versionKey.length];
        boolean versionMismatch = false;
        try
        {
           
            RecordStore recordstore1;
            // Opening with create set to true gives an empty store on first run. That store then
            // gets versionKey plus the default saveBuffer as record 1, which saveGame later
            // overwrites with setRecord.
            if((recordstore1 = RecordStore.openRecordStore("ObrFishTycoonDat", true)).getNumRecords() == 0)
            {
                writeStore(recordstore1, false);
            } else{                
            byte[] record = recordstore1.getRecord(1);
            
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(record);
            DataInputStream datainputstream;
            (datainputstream = new DataInputStream(bytearrayinputstream)).read(storedVersion);
            String storedText = decodeText(storedVersion);
            String currentText = decodeText(versionKey);
            // A different app version leaves the defaults in saveBuffer and sets versionMismatch, so the game
            // record below is not read either and the caller gets the single zero byte.
            if(storedText.equals(currentText))
            {
              
                // The bytes after the version key are read straight into the shared saveBuffer, up
                // to its 64 bytes, and then unpackStats rebuilds stats from them.
                byte buffer[] = saveBuffer;
                datainputstream.read(buffer);
                unpackStats();
            } else                
            versionMismatch = true;
            } 
           
             try {
                 recordstore1.closeRecordStore();
                } catch (Exception __e)
                 {
              }
            RecordStore recordstore2;
            if((recordstore2 = RecordStore.openRecordStore("ObrFishTycoonGame", true)).getNumRecords() == 0)
            {
                // A new game store gets a one-byte placeholder, so it has a record 1 from then on.
                recordstore2.addRecord(gameData, 0, gameData.length);
            } else
            if(!versionMismatch)
            {
                gameData = recordstore2.getRecord(1);
                readGame(gameData);
             }
            recordstore2.closeRecordStore();

           
        }
        catch(Exception exception)
        {
            // On any failure, clearSave zeroes bytes 5 to 11 and all stats, and byte 3 is set to
            // 0, which puts value and index in that order.
            clearSave();
            setSaveByte(0, 3);
        }
         
         
        return gameData;
    }

    /**
     * Packs stats and overwrites record 1 of the first store, then rebuilds the game store from
     * the help screen state, gold and startTime, in the order readGame expects. Exceptions are
     * caught and dropped, so a failure after the first store is written leaves that write in
     * place.
     */
    public static void saveGame()
    {
        String s = "ObrFishTycoonDat";
        byte[] data = new byte [1];
        data[0]= 0;
        Object recordstore1 = null;
        try
        {
            recordstore1 = RecordStore.openRecordStore(s, true);
            packStats(); 
            // Because replace is true, setRecord(1, ...) is used, so record 1 must already exist;
            // loadGame creates it on first run.
            writeStore((RecordStore)recordstore1, true);
            try
            {          
            ((RecordStore)recordstore1).closeRecordStore();
            } catch(Exception exception1)
            { }
            recordstore1 = null;
            RecordStore recordstore2;
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            
            ObrFT.instance.exit.helpScreen.writeState(dataoutputstream);            
            dataoutputstream.writeInt(gold);
            dataoutputstream.writeLong(startTime);
            byte gameData[] = bytearrayoutputstream.toByteArray();
            bytearrayoutputstream.close();
            dataoutputstream.close();
            try
            {
            // The store is deleted and recreated, so the fresh data is added as its first record,
            // which is record 1, the one loadGame reads back.
            RecordStore.deleteRecordStore("ObrFishTycoonGame");
            }
            catch(Exception __e) { }
            (recordstore2 = RecordStore.openRecordStore("ObrFishTycoonGame", true)).addRecord(gameData, 0, gameData.length);
            recordstore2.closeRecordStore();
                
        } catch(Exception exception)
            { }
    }

    /**
     * The record is the versionKey bytes followed by all 64 bytes of saveBuffer. Any exception is
     * swallowed, and the store is left as it was.
     */
    private static void writeStore(RecordStore recordstore, boolean replace)
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try
        {
            dataoutputstream.write(versionKey);
            dataoutputstream.write(saveBuffer);
            byte record[] = bytearrayoutputstream.toByteArray();
            // When replace is false the first record of an empty store is added; when it is true
            // record 1 is overwritten.
            if(!replace){
                recordstore.addRecord(record, 0, record.length);
            } else {
            recordstore.setRecord(1, record, 0, record.length);
             }
            bytearrayoutputstream.close();
            dataoutputstream.close();
        }
        catch(Exception exception) { }
    }

     public static int getSaveByte(int i)
    {
        // The byte comes back sign-extended, so a stored 200 reads as -56.
        return saveBuffer[i];
    }

     public static void setSaveByte(int value, int index)
    {
        // Only the low 8 bits are kept; for example, 300 is stored as 44.
        saveBuffer[index] = (byte)value;
    }

    /**
     * Must read in the same order saveGame writes: the help screen state, then an int for gold,
     * then a long for startTime. A null array is skipped, and an exception stops reading, but any
     * fields already read keep their new values.
     */
    private static void readGame(byte[] data)
    {
        DataInputStream datainputstream = null;
        ByteArrayInputStream bytearrayinputstream = null;
        try
        {
            if(data != null)
            {
                bytearrayinputstream = new ByteArrayInputStream(data);
                datainputstream = new DataInputStream(bytearrayinputstream);
                ObrFT.instance.exit.helpScreen.readState(datainputstream);
                
                gold = datainputstream.readInt();
                startTime = datainputstream.readLong();
            }
            
            if(bytearrayinputstream != null)
            bytearrayinputstream.close();
            
            if(datainputstream != null)
            datainputstream.close();
        }
        catch(Exception exception) { }
    }

   public static long getElapsedSeconds()
    {
        // If the clock now reads earlier than startTime, startTime is moved to now and 0 is
        // returned. Otherwise the result is whole seconds; for example, startTime 10000 and now
        // 73500 give 63.
        nowMillis = now();
        if(nowMillis < startTime)
        startTime = nowMillis;
        long l = nowMillis - startTime;
        return l / 1000L;
    }

    // each stat is stored as four little-endian bytes
    private static void packStats()
    {
        // The index works out to 12 + 4*j, because i grows by 3 while j grows by 1; for example,
        // j=2 gives i=10 and index 20, so that stat fills bytes 20 to 23. A negative stat is
        // skipped, and its four bytes keep their earlier contents.
        int i = 4;
        for(int j = 0; j < stats.length; j++)
        {
            int stat = stats[j];
            int index = (i + 8) + j;
            
            if(stat >= 0){
           saveBuffer[index + 0] = (byte)(stat & 255);
           saveBuffer[index + 1] = (byte)(stat >> 8 & 255);
           saveBuffer[index + 2] = (byte)(stat >> 16 & 255);
           saveBuffer[index + 3] = (byte)(stat >> 24 & 255);
            }
            i += 3;
        }

    }

    private static void unpackStats()
    {
        // saveIdx plus offset equals 12 + 4*statIdx, which matches packStats. Each byte is masked
        // with 255 so sign extension cannot spill into the higher bytes.
        int offset = 4;
        for(int statIdx = 0; statIdx < stats.length; statIdx++)
        {
            int saveIdx = (8 + statIdx);
            int b0 = saveBuffer[saveIdx + 0 + offset] & 255;
            int b1 = saveBuffer[saveIdx + 1 + offset] & 255;
            int b2 = saveBuffer[saveIdx + 2 + offset] & 255;
            int b3 = saveBuffer[saveIdx + 3 + offset] & 255;
            stats[statIdx] = (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
            offset += 3;
        }

    }

    public static int getSpeed()
    {
        // The default buffer has 14 at index 1, which matches no case, so the result is 10.
        switch(getSaveByte(1))
        {
        case 15:
            return 5;

        case 16:
            return 10000;

        case 13:
            return 15;
        }
        return 10;
    }

    public static void clearSave()
    {
        // Only bytes 5 to 11 are zeroed; bytes 0 to 4 stay as they are. Bytes 12 to 63 are
        // rewritten from the zeroed stats on the next packStats.
        for(int i = 0; i < 7; i++)
        {
        setSaveByte(0, 5 + i);
          
       }

        for(int j = 0; j < stats.length; j++)
        {
            stats[j] = 0;
        }

    }

    public static int fixedMul(int operand1, int operand2)
    {
        // Multiplies 16.16 fixed-point values using a long product so the middle bits survive; for
        // example, 131072 (2.0) times 98304 (1.5) gives 196608 (3.0).
        int result = (int) (((long)operand1 * operand2) >> 16);       
        return result;
    }

    public static int fixedDiv(int dividend, int divisor)
    {
        // Works out dividend*65536/divisor, truncated; for example, 196608/131072 gives 98304
        // (1.5). A divisor of 0 throws ArithmeticException.
        long shifted = ((long)dividend << 32) / divisor;
        int result = (int)(shifted >> 16);
        return result;
    }

    private void setSeed(long val)
    {
        // Scrambles the seed as java.util.Random does, by XOR with the multiplier and then keeping
        // only the low 48 bits.
        seed = (val ^ 0x5deece66dL) & ((1L << 48) -1);
    }

    // 48-bit linear congruential generator
    public final int nextBits(int bits)
    {
        seed = ( seed * 0x5deece66dL + 0xbL) & (1L << 48) -1;
        // The high bits of the state are returned, because they vary more than the low ones;
        // nextBits(31) gives a non-negative int.
        return (int) (seed >>> (48 - bits));        
    }

    public final int nextInt(int bound)
    {
        // For a power of two, the top bits are scaled down; for example, bound 8 gives (8*r)>>31,
        // which is the top 3 of 31 bits. A bound of 0 also takes this path and returns 0.
        if ((bound & -bound) == bound)
        {
            return (int) ((bound * (long)nextBits(31)) >> 31);
        }
        int m = bound - 1;
        int bits = nextBits(31);
        int val = bits % bound;
        // If bits - val + m overflows to a negative number, bits fell in the last, incomplete
        // block of bound values, so it is redrawn to avoid bias toward small results.
        while ((bits - val + m) < 0)
        {
           bits = nextBits(31);
           val = bits % bound;
        }
        return val;
    }

     /**
      * Needs sound to be set by the no-argument constructor and not yet cleared by stopSound.
      */
     public final void playSound()
    {
        sound.play(1);
    }

    public final void stopSound()
    {
        // The null check makes repeated calls harmless, and clearing the field releases the Sound.
        if(sound != null) {
            sound.stop();
            sound = null;
        }
    }

    /**
     * Reads the whole "/s" resource into a Sound. It then reads the font resource "/1": a font
     * count and a glyph count, then for each font an image length and its bytes, a row count, an
     * origin, a spacing and glyphCount+2 offsets. Then it reads "/L". Any exception is swallowed,
     * which leaves the fields filled only up to the point of failure.
     */
    GameAssets()
    {
        try
        {
            InputStream inputstream = null;
            inputstream = getClass().getResourceAsStream("/s");
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            for(int i = inputstream.read(); i >= 0; i = inputstream.read())
            bytearrayoutputstream.write(i);
            inputstream.close();

            byte soundData[] = bytearrayoutputstream.toByteArray();
            sound = new Sound(soundData, 1);
            DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("/1"));
            datainputstream.skipBytes(359);         
            byte fontCount = datainputstream.readByte();
            int glyphCount = datainputstream.readByte();
            charOffsets = new short[fontCount][];
            for(int k = 0; k < fontCount; k++){            
                byte imageData[] = new byte[datainputstream.readShort()];
                datainputstream.readFully(imageData);
                sheet = Image.createImage(imageData, 0, imageData.length);
                rows = datainputstream.readByte();
                // Each row of the sheet is one band of glyphs, and drawLine picks the band with
                // glyphRow.
                cellHeight = (byte)(sheet.getHeight() / rows);
                originX = datainputstream.readByte();
                originY = datainputstream.readByte();
                cellSpacing = datainputstream.readByte();
                charOffsets[k] = new short[glyphCount + 2];
                for(int l = 0; l < charOffsets[k].length; l++)
                {
                    charOffsets[k][l] = datainputstream.readShort();
                }

            }
            
            datainputstream.close();
            datainputstream = new DataInputStream(getClass().getResourceAsStream("/L"));
            short dataLength = datainputstream.readShort();
            texts = new byte[279][];
            int offsets[] = new int[279];
            // offsets are stored as little-endian 16-bit values
            for(int idx = 0; idx < 279; idx++)
            {
                // Each offset is formed from the low byte first, then the high byte shifted by 8.
                offsets[idx] = datainputstream.read() | datainputstream.read() << 8;
            }

            for(int entry = 0; entry < 279; entry++)
            {
                int start = offsets[entry];
                int end;
                if(entry < 278) {
                    end = offsets[entry + 1];
                } else {
                    // Each entry's length is the gap to the next offset. The last entry ends at
                    // dataLength - 558, 558 being the 279 two-byte offsets, so dataLength counts
                    // the offset table plus the text bytes.
                    end = dataLength - 558;
                }
                texts[entry] = new byte[end - start];
                // Entries are read one after another, so only the differences between offsets
                // matter, not where they start.
                datainputstream.readFully(texts[entry]);
            }

            datainputstream.close();
           
             reversed = false;

            // The last text entry is a flag: when it decodes to "R", reversed is turned on.
            if("R".equals(decodeText(texts[278])))
                reversed = true;
            
            currentSet = 0;
            glyphRow = 0;
            lineHeight = cellHeight;
         
        } catch(Exception exception) { }
    }

     /**
      * Returns a new array of head followed by tail, and leaves both inputs unchanged.
      */
     public static byte[] concat(byte[] head, byte tail[])
    {
        byte result[] = new byte[head.length + tail.length];
        int i = 0;
        for(i = 0; i < head.length; i++) {
            result[i] = head[i];
        }
        int j = 0;
        while( j < tail.length)
        {
            result[i] = tail[j];
            i++;
            j++;
        }

        return result;
    }

     /**
      * Returns a new array that is one byte longer than text.
      */
     public final byte[] append(byte text[], byte value)
    {
        byte tail[] = { value };
        return concat(text, tail);
    }

 /**
  * For example, {1,2} and {3} with separator 5 give {1,2,5,3}, which with 5 as the space code
  * reads as the two texts with a space between them.
  */
 public static byte[] concat(byte[] head, byte tail[], byte separator)
    {
        byte result[] = new byte[head.length + tail.length + 1];
        int i = 0;
        for(i = 0; i < head.length; i++) {
            result[i] = head[i];
        }
        result[i++] = separator;
        int j = 0;
        while(j < tail.length)
        {
            result[i] = tail[j];
            i++;
            j++;
        }

        return result;
    }

     public final byte[] joinEntries(int firstId, int secondId, byte separator)
    {
        return concat(texts[firstId], texts[secondId], separator);
    }

     public final byte[][] splitText(int textId, int maxWidth)
    {
        return wrapText(texts[textId], maxWidth);
    }

     public final byte[] getText(int textId)
    {
        // An id of -1 gives the empty array that encodeText returns for an empty string.
        if(textId == -1)
        return encodeText("");
        else
        return texts[textId];
    }

     /**
      * Empty text gives no lines. Each line is a new array, without the break or the space where
      * it was cut. Consecutive breaks give empty lines; for example, A,70,70,B becomes A, an empty
      * line, then B. A maxWidth of 0 or less turns every byte into an empty line.
      */
     public final byte[][] wrapText(byte[] text, int maxWidth)
    {
        Vector vector = new Vector();
        int i = 0;
        for(int lineStart = 0;
                lineStart < text.length;
                lineStart = i)
        {
            // Each pass builds one line from lineStart. The width grows by glyph width plus spacing until
            // it reaches maxWidth, the text ends, or a 70 line break is met, and lastSpace remembers the last
            // space.
            int lastSpace = -1;
            int lineWidth = 0;
            for(;
                    lineWidth < maxWidth && i < text.length && text[i] != 70;
                    i++)
            {
                // The spacing is counted after every glyph, including the last, so a line can hold
                // slightly less than measureWidth would allow. Codes below 5 add spacing but no
                // width.
                lineWidth += getGlyphWidth(text[i]) + cellSpacing;
                if(text[i] == 5)
                    lastSpace = i;
            }

            if(lineStart == i)
            {
                vector.addElement(new byte[0]);
                i++;
            } else
            {
                // On overflow, or on an exact fit that would end mid-word, the line is cut back to
                // the last space if there is one. Without a space the line keeps the glyph that
                // crossed the width and may be wider than maxWidth.
                if(lineWidth > maxWidth || lineWidth == maxWidth && i <= text.length - 1 && text[i] != 5 && text[i - 1] != 5)
                {
                    if(lastSpace >= 0)
                        i = lastSpace;
                }
                byte line[] = new byte[i - lineStart];
                System.arraycopy(text, lineStart, line, 0, i - lineStart);
                vector.addElement(line);
                // Only one separator byte is skipped, so after a double space the next line starts
                // with a space.
                if(i < text.length && (text[i] == 70 || text[i] == 5))
                    i++;
            }
        }

        byte lines[][] = new byte[vector.size()][];
        for(int idx = 0; idx < lines.length; idx++)
        {
            lines[idx] = (byte[])vector.elementAt(idx);
        }

        return lines;
    }

     public final int getGlyphWidth(int code)
    {
        // The width is the gap between this glyph's offset and the next one in the current set;
        // for example, offsets 0 and 6 give code 5 a width of 6.
        if(code >= 5)
        return charOffsets[currentSet][(code - 5) + 1] - charOffsets[currentSet][code - 5];
        else
        return 0;
    }

    public static byte[] encodeText(String s)
    {
        // After trimming and uppercasing, a space becomes 5, '|' or a newline becomes 70, other
        // bytes below 97 lose 27 and the rest lose 54; for example, 'A' (65) becomes 38.
        byte bytes[] = s.trim().toUpperCase().getBytes();
        
        for(int i = 0; i < bytes.length; i++){
            if(bytes[i] == 32)
            bytes[i] = 5;
            else  if(bytes[i] == 124 || bytes[i] == 10)
            bytes[i] = 70;
            else if(bytes[i] == 10 && i + 1 < bytes.length && bytes[i + 1] == 13)
            {
                bytes[i] = 5;
                bytes[i + 1] = 70;
            } else if(bytes[i] < 97) 
            bytes[i] -= 27;
            else
            bytes[i] -= 54;
        }

        return bytes;
    }

 /**
  * Adds 27 to every byte, which undoes encodeText for spaces and bytes below 97; for example, 38
  * becomes 'A' and 5 becomes a space.
  */
 private static String decodeText(byte text[])
    {
        StringBuffer stringbuffer = new StringBuffer();
        for(int i = 0; i < text.length; i++)
        {
            stringbuffer.append((char)(text[i] + 27));
        }

        return stringbuffer.toString();
    }

     public final int drawLines(Graphics g, byte[][] lines, int x, int y, int anchor, int gap)
    {
        // The vertical flag is removed once y is adjusted, so drawLine does not shift each line
        // again. For example, with 3 lines, cellHeight 10 and gap 2, VCENTER moves y up by 12 and
        // then by another 6, which is half of the 36 pixels.
        if((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            anchor &= ~Graphics.VCENTER;
            y -= (cellHeight + gap) * (lines.length >> 1);
            if(lines.length % 2 != 0)
            y -= (cellHeight + gap) >> 1;
        }
        else if((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            anchor &= ~Graphics.BOTTOM;
            y -= (cellHeight + gap) * lines.length;
        }

        for(int j = 0; j < lines.length; j++)
        {
            drawLine(g, lines[j], x, y, anchor);
            y += cellHeight + gap;
        }

        // Returns the y just below the last line, where a following line would go.
        return y;
    }

   public final void drawText(Graphics g, int txtIndex, int x, int y, int anchor)
    {
        drawLine(g, texts[txtIndex], x, y, anchor);
    }

    public final void drawLine(Graphics g, byte text[], int x, int y, int anchor)
    {
        int j = 0;
        int clipHeight = g.getClipHeight();
        int clipWidth = g.getClipWidth();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        // The horizontal anchor is resolved using the measured width of the text, and the vertical
        // anchor using lineHeight. The caller's clip is saved first, because each glyph replaces
        // it.
        int penX = x;
        if((anchor & Graphics.RIGHT) == Graphics.RIGHT)
            penX -= measureWidth(text);
        else if((anchor & Graphics.HCENTER) == Graphics.HCENTER)
            penX -= measureWidth(text) >> 1;
        if((anchor & Graphics.VCENTER) == Graphics.VCENTER)
            y -= lineHeight >> 1;
        else if((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
            y -= lineHeight;
        for(j = 0; j < text.length; j++)
        {
            if(text[j] >= 5)
            {
                int glyphWidth = getGlyphWidth(text[j]);
                // Clipping to one cell lets the whole sheet be drawn offset so only this glyph's
                // column in the glyphRow band shows.
                g.setClip(penX, y, glyphWidth, cellHeight);
                // The sheet is shifted left by the glyph's offset so its column lands at penX, and
                // shifted up by glyphRow bands.
                g.drawImage(sheet, penX - charOffsets[currentSet][text[j] - 5], y - glyphRow * cellHeight, Graphics.TOP | Graphics.LEFT);
              
                penX += glyphWidth + cellSpacing;
            }
        }

        // Restores the caller's clip, which every glyph had replaced.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

     public final int measureWidth(byte[] text)
    {
        int i = 0;
        for(int j = 0; j < text.length; j++)
        i += getGlyphWidth(text[j]) + cellSpacing;

        // The final subtraction drops the spacing after the last glyph; for example, widths 4 and
        // 5 with spacing 1 give 10. Empty text gives -cellSpacing.
        return i - cellSpacing;
    }

     public final byte[][][] paginate(int width, int height, byte[] text, int lineSpacing)
    {
        byte result[][][] = null;        
        byte wrapped[][] = wrapText(text, width);        
        int lines = wrapped.length;
        // Lines per page is held between 1 and the line count. For example, 7 lines at 3 per page
        // give a remainder of 1 and pages holding 3, 3 and 1 lines, while 6 lines give two full
        // pages. Empty text gives one page with no lines.
        int linesPerPage = height / (lineHeight + lineSpacing);       
        if(lines < linesPerPage)
            linesPerPage = lines;
        if(linesPerPage < 1)
            linesPerPage = 1;
        int remainder = lines % linesPerPage;
        int pages = lines / linesPerPage;
        if(remainder > 0 || lines == 0)
            pages = lines / linesPerPage + 1;
        result = new byte[pages][][];
        result[0] = new byte[Math.min(linesPerPage, lines)][];
        int pageIndex = 0;
        int page = 0;
        for(int idx = 0; idx < lines; idx++)
        {
            if(page > linesPerPage - 1)
            {
                page = 0;
                pageIndex++;
                // Every page but the last is full, and the last holds the remainder lines, or a
                // full page when the remainder is 0.
                if(pageIndex < pages - 1)
                    result[pageIndex] = new byte[linesPerPage][];
                else
                if(remainder == 0 && pages > 0)
                    result[pageIndex] = new byte[linesPerPage][];
                else
                    result[pageIndex] = new byte[remainder][];
            }
            result[pageIndex][page] = wrapped[idx];
            page++;
        }

        return result;
    }

    public static long now()
    {
        // Wall-clock time, so it can move backward; getElapsedSeconds allows for that.
        return System.currentTimeMillis();
    }
    
}
