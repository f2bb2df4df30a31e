import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameState implements Lifecycle
{
  /**
   * This is a 64-byte block stored after the version hash. Single-byte slots live at the low
   * offsets, and bytes 12 to 63 hold the 13 packed counters.
   */
  private static byte[] recordHeader = {-1, 20, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

  // Game variables.
  static int[] slotValues = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  static byte[] versionHash = null;

  public static boolean loaded = false;
  public static long startTime;
  public static int money = 300;
  public static boolean moreGames = false;

  // Generic variables.
  static long now;
  private long seed;

  public static final long[] magicValues = {
    313667234042880L, 314740942179841L, 315827518376706L, 316922701351427L, 318000721298692L, 319134558981381L, 320208317646598L
  };

  // Small tables.
  public static final int[] boxCapX            = {44, 104, 22, 38, 54, 104, 22, 89, 37, 15};
  public static final int[] boxCapY         = {180, 45, 132, 132, 132, 45, 180, 180, 154, 217};
  public static final int[] boxCapWidths    = {6, 7, 8, 8, 5, 7, 11, 13, 7, 7};
  public static final int[] heights        = {37, 30, 22, 22, 22, 30, 37, 26, 26, 26};
  public static final int[] boxTileX       = {44, 105, 80, 80, 64, 105, 59, 51, 22, 16};
  public static final int[] boxTileY       = {180, 45, 108, 108, 132, 45, 180, 154, 154, 217};
  public static final byte[] boxFontSets        = {1, 0, 1, 1, 1, 1, 1, 1, 1, 1};
  public static final byte[] flagsB        = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  public static final int[] xOffsets       = {0, 22, 60, 22, 15, 76};
  public static final int[] yOffsets       = {0, 0, 80, 45, 0, 132};
  public static final int[] spriteIds      = {15, 104, 71, 82, 7, 15};
  public static final int[] spriteSlots    = {244, 45, 8, 35, 215, 22};
  public static final int[] stateIds       = {89, 98, 107};
  public static final int[] stateLimits    = {206, 206, 206};
  public static final int[] tableW         = {1, 1, 93, 187, 145, 24, 17, 57, -1, 2, 107, 106, 0, 56, 147};
  public static final int[] tableX         = {0, 132, 1, 0, 2, 0, 126, 25, -1, 91, 5, 92, 47, 98, 65};
  public static final int[] tableY         = {14, 10, 13, 29, 42, 32, 39, 49, -1, 54, 38, 41, 56, 50, 98};
  public static final int[] tableZ         = {45, 34, 23, 64, 62, 45, 41, 71, -1, 34, 82, 75, 43, 69, 102};
  public static final int[] tableA         = {81, 81, 102, 60, 60};
  public static final int[] tableB         = {98, 88, 88, 98, 88};
  public static final int[] tableC         = {29, 104, 104, 56, 83, 110};
  public static final int[] tableD         = {217, 156, 132, 217, 217, 217};
  public static final int[] tableE         = {27, 27, 27, 27, 27, 27};
  public static final int[] tableF         = {24, 24, 24, 24, 24, 24};
  static final int[] juvenileBodyX                = {100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 101, 100, 100, 100, 100, 100};
  static final int[] adultBodyX                = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  static final int[] deadBodyX                = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  static final int[] deadBodyY                = {411, 411, 411, 411, 411, 411, 411, 380, 411, 380, 429, 380, 380, 429, 429, 411, 380, 380, 380, 411, 429};
  static final int[] deadBodyHeights                = {18, 18, 18, 18, 18, 18, 18, 31, 18, 31, 30, 31, 31, 30, 30, 18, 31, 31, 31, 18, 30};
  static final int[] tableL                = {100, 100, 100};
  static final int[] tableM                = {340, 351, 362};
  static final byte[][] bodyHeights = {{
    }, {
      11, 13, 10, 12, 13, 13, 11, 18, 14, 12, 21, 23, 15, 15, 17, 14, 13, 13, 13, 9, 16
    }, {
      15, 14, 10, 17, 17, 20, 17, 25, 19, 16, 23, 30, 24, 19, 18, 16, 20, 17, 13, 11, 19
    }
  };
  static final short[][] bodyY = {{
    }, {
      0, 11, 24, 34, 46, 59, 72, 83, 101, 115, 127, 148, 171, 186, 201, 218, 232, 245, 258, 271, 280
    }, {
      0, 15, 29, 39, 56, 73, 93, 110, 135, 154, 170, 193, 223, 247, 266, 284, 300, 320, 337, 350, 361
    }
  };
  static final short[] tableP              = {0, 27, 51, 75, 103, 128, 152, 176, 200, 225, 248, 270, 307, 331, 358, 391, 417, 438, 466, 0, 493};
  static final short[] tableQ              = {27, 24, 24, 28, 25, 24, 24, 24, 25, 23, 22, 37, 24, 27, 33, 26, 21, 28, 27, 0, 39};
  static final short[] tableR              = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  public static final int[] tableS = {
    62, 97, 24, 24, 95, 78, 78, 38, 76, 101, 24, 3, 83, 79, 38,
    58, 58, 38, 77, 66, 99, 58, 24, 91, 24, -1, 45
  };
  public static final int[] tableT = {
    0, 47, 48, 72, 23, 72, 90, 92, 0, 71, 96, 108, 24, 48, 48,
    70, 94, 71, 108, 24, 95, 48, 24, 0, 0, -1, 24
  };
  public static final int[] tableU = {
    14, 14, 14, 14, 16, 18, 18, 18, 15, 10, 12, 21, 12, 18, 18, 20, 18, 20, 21, 17, 14, 21, 21, 21, 38, -1, 21
  };
  public static final int[] tableV = {
    24, 24, 24, 24, 24, 18, 18, 18, 24, 24, 24, 13, 24, 24, 23, 24, 23, 21, 15, 24, 24, 22, 24, 23, 24, -1, 24
  };
  public static final int[] tableW2 = {19, 28, 30, 21};
  public static final int[] baseOffsets = {0, 19, 47, 77};
  public static final int[] levelOffsets = {0, 13, 26, 40, 57, 78};

  // Large tables and arrays.
  public static final int[] packedValues = {
    // Pairs of 16-bit values packed into one int.
    0x10000, 0x30002, 0x50004, 0x70006, 0x90008, 0xB000A, 0xD000C, 0xF000E,
    0x110010, 0x130012, 0x150014, 0x170016, 0x190018, 0x1B001A, 0x1D001C, 0x1F001E,
    0x210020, 0x230022, 0x250024, 0x270026, 0x290028, 0x2B002A, 0x2D002C, 0x2F002E,
    0x310030, 0x330032, 0x350034, 0x370036, 0x390038, 0x3B003A, 0x3D003C, 0x3F003E,
    0x410040, 0x430042, 0x570056, 0x450044, 0x470046, 0x480046, 0x490046, 0x4A0046,
    0x4B0046, 0x4C0046, 0x4D0046, 0x4F004E, 0x510050, 0x530052, 0x550054,
    0x990098, 0x9A0098, 0x9B0098, 0x9D009C, 0x9F009E, 0xA100A0, 0xA300A2, 0xA500A4
  };
  static final byte[] bodyOffsetY = {
    11, 12, 15, 11, 10, 11, 12, 8, 11, 13, 11, 4, 8, 10, 11, 12, 13, 13, 14, 14, 12
  };
  public static final int[] intCosts = {13, 13, 14, 17, 21, 31};
  public static final int[] rangeA = {0, 240, 0, -1, 100, 60, 81, 120, -1, 42, 51, 56, 180, 185, 165};
  public static final int[] rangeB = {280, 280, 120, -1, 271, 271, 271, 286, -1, 290, 290, 290, 290, 290, 290};
  public static final boolean[] enabledFlags = {
    true, false, true, false, true, true, true, true, false, false, false, false, true, true, true
  };
  public static final int[] angles            = {30, 90, 150, 210, 30, 90, 150, 210, 30, 90, 150, 210, 30, 90, 150, 210, 30, 210};
  public static final int[] steps             = {25, 25, 25, 25, 75, 75, 75, 75, 126, 126, 126, 126, 177, 177, 177, 177, 227, 227};
  public static final int[] startIndexes      = {0, 27, 49, 74, 97, 118};
  public static final int[] zeros             = {0, 0, 0, 0, 0, 0};
  public static final int[] deltas            = {27, 22, 25, 23, 21, 18};
  public static final int[] zeros4            = {0, 0, 0, 0};
  public static final int[] cycleOffsets      = { 27,  0, 54, 81};
  public static final int[] frameSpans        = { 24, 24, 24, 24};
  public static final int[] frameTimes       = { 27, 27, 27, 27};

  // Constructor.
  public GameState(long initialSeed)
  {
    this.setSeed(initialSeed);
  }

  // Load game data.
  public final static byte[] loadGame()
  {
    // Check whether the JAD defines More-Games.
    MIDlet midlet = ObrFT.instance;
    // Only the presence of the More-Games property matters, not its value.
    if (midlet.getAppProperty("More-Games") != null) GameState.moreGames = true;

    // Create a default empty byte array.
    byte[] result = {0};

    // Load the current version from the JAD file.
    GameState.versionHash = DataFont.convert(midlet.getAppProperty("MIDlet-Version"));

    // Compare with the version hash stored in the record store.
    byte[] storedHash = new byte[GameState.versionHash.length];
    // If the version changed, record 1 is left as it is and the saved game record is not restored,
    // so defaults stay in effect.
    boolean hashDirty = false;

    // Try and load game from persistent storage.
    try
    {
      // Get the record store, creating it if it doesn't exist.
      RecordStore rs = RecordStore.openRecordStore("ObrFishTycoonDat", true);

      // Get the number of records.
      if (rs.getNumRecords() == 0)
      {
        // Create a new record with default values.
        GameState.writeHeader(rs, false);
      }
      else
      {
        // Get the stored record stream.
        byte[] rec = rs.getRecord(1);
        ByteArrayInputStream bais = new ByteArrayInputStream(rec);
        DataInputStream dis = new DataInputStream(bais);

        // Read in the stored hash.
        dis.read(storedHash);

        // Compare the stored hash with the current one.
        if (DataFont.convert(storedHash).equals(DataFont.convert(GameState.versionHash)))
        {
          // Read in the game state blob.
          dis.read(GameState.recordHeader);

          // Unpack the stored values.
          GameState.unpackCounters();
        }
        else
        {
          // Set a flag indicating the version has changed.
          hashDirty = true;
        }
      }
      rs.closeRecordStore();

      // Get the second record store, creating it if it doesn't exist.
      RecordStore rs2 = RecordStore.openRecordStore("ObrFishTycoonGame", true);

      // Get the number of records.
      if (rs2.getNumRecords() == 0)
      {
        // On first run the game state is seeded from the bundled resource if it exists. Slot 3
        // records whether it was found.
        try
        {
          // Load the initial data.
          DataInputStream inputStream = new DataInputStream(midlet.getClass().getResourceAsStream("/rmsQA.dat"));

          // Get the number of bytes in the file.
          byte[] data = new byte[inputStream.available()];
          // available() is taken as the full resource size, so the whole file is expected in one
          // read.
          inputStream.read(data);
          inputStream.close();

          // Restore the game state.
          GameState.restoreState(data);

          // Initial data was found: store 1 in slot 3.
          GameState.setSlot(1, 3);
        }
        catch (Exception ex)
        {
          // No initial data: store 0 in slot 3.
          GameState.setSlot(0, 3);
        }

        // Create a new record with default values.
        rs2.addRecord(result, 0, result.length);
      }
      else if (hashDirty == false)
      {
        // Get the stored record.
        result = rs2.getRecord(1);

        // Restore the game state.
        GameState.restoreState(result);
      }

      // Close the record store.
      rs2.closeRecordStore();
    }
    catch (Exception ex) {}
    // Any storage error is swallowed, and the caller gets whatever was read so far or the one-byte
    // default.
    return result;
  }

  // Save game data.
  public final static void saveGame()
  {
    {
      // The header record is written first. Each later phase returns early on failure, so a failed
      // stream write leaves the old game record in place.
      String name = "ObrFishTycoonDat";
      byte[] result = {0};

      RecordStore rs = null;

      try
      {
        // Get the record store, creating it if it doesn't exist.
        rs = RecordStore.openRecordStore(name, true);

        // Pack the game state into the blob object.
        GameState.packCounters();

        // Write the header to the record store.
        GameState.writeHeader(rs, true);
        rs.closeRecordStore();
      }
      catch (Exception ex)
      {
        return;
      }

      ByteArrayOutputStream stream = null;
      DataOutputStream dos = null;

      try
      {
        stream = new ByteArrayOutputStream();
        dos = new DataOutputStream(stream);

        // Save the game values.
        ObrFT.instance.canvas.gameScreen.save(dos);
        // This field order must match restoreState exactly: game screen data, then money as int,
        // then startTime as long.
        dos.writeInt(GameState.money);
        dos.writeLong(GameState.startTime);

        // Save the stream to an array.
        result = stream.toByteArray();

        // Close the stream.
        stream.close();
        dos.close();
      }
      catch (Exception ex)
      {
        return;
      }

      // Try and save the blob to the record store.
      try
      {
        // Open the second record store.
        RecordStore rs2 = RecordStore.openRecordStore("ObrFishTycoonGame", true);

        // Set the game state record.
        rs2.setRecord(1, result, 0, result.length);

        // Close the record store.
        rs2.closeRecordStore();
      }
      catch (Exception ex) {}
    }
  }

  // Write the header to the record store.
  private static void writeHeader(RecordStore rs, boolean update)
  {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(stream);

    try
    {
      // Write the version hash and the record blob.
      dos.write(GameState.versionHash);
      dos.write(GameState.recordHeader);

      // Save the stream to an array.
      byte[] result = stream.toByteArray();

      // Update the record.
      if (update == false)
      {
        // Add the blob to the record store.
        rs.addRecord(result, 0, result.length);
      }
      else
      {
        // Set the blob to the record store.
        rs.setRecord(1, result, 0, result.length);
      }

      // Close the stream.
      stream.close();
      dos.close();
    }
    catch (Exception ex) {}
  }

  // Functions to get and set slot values.
  public final static int getSlot(int slot)
  {
    // This returns a signed byte, so stored values 128 to 255 read back negative.
    return GameState.recordHeader[slot];
  }

  public final static void setSlot(int value, int slot)
  {
    // Only the low 8 bits are kept. For example, 300 is stored as 44.
    GameState.recordHeader[slot] = (byte)value;
  }

  // Restore the game's state given a set of save data.
  public final static void restoreState(byte[] buffer)
  {
    DataInputStream dis = null;
    ByteArrayInputStream bais = null;

    try
    {
      // Skip loading if no data was given.
      if (buffer != null)
      {
        // Open the input streams.
        bais = new ByteArrayInputStream(buffer);
        dis = new DataInputStream(bais);

        // Load the game variables.
        ObrFT.instance.canvas.gameScreen.load(dis);
        GameState.money = dis.readInt();
        GameState.startTime = dis.readLong();
      }

      // Close the input object streams.
      if (bais != null) bais.close();
      if (dis != null) dis.close();
    }
    catch (Exception ex) {}
  }

  // Return the number of seconds since the start time.
  public final static long playSeconds()
  {
    // Set the current time.
    now = System.currentTimeMillis();

    // Update the start time if it's greater than the current time.
    if (now < GameState.startTime) GameState.startTime = now;

    // Return the result.
    return (now - GameState.startTime) / 1000L;
  }

  // Pack 13 32-bit counters into 4 bytes each.
  private static void packCounters()
  {
    int vcnt;
    // The offset works out to 12 + 4*i: counter 0 uses bytes 12 to 15 and counter 12 uses bytes 60
    // to 63, the end of the 64-byte block. Bytes are little-endian.
    int cnt = 4;

    for (int i = 0; i < GameState.slotValues.length; ++i)
    {
      // Negative counters are not written, so their bytes keep their previous contents.
      if ((vcnt = GameState.slotValues[i]) >= 0)
      {
        GameState.recordHeader[ 8 + i + 0 + cnt] = (byte)(vcnt & 0xFF);
        GameState.recordHeader[ 8 + i + 1 + cnt] = (byte)((vcnt >> 8) & 0xFF);
        GameState.recordHeader[ 8 + i + 2 + cnt] = (byte)((vcnt >> 16) & 0xFF);
        GameState.recordHeader[ 8 + i + 3 + cnt] = (byte)((vcnt >> 24) & 0xFF);
      }
      cnt += 3;
    }
  }

  // Unpack 13 32-bit counters stored into 4 bytes each.
  public static final void unpackCounters()
  {
    // This uses the same 12 + 4*i little-endian layout that packCounters writes.
    int cnt = 4;

    for (int i = 0; i < GameState.slotValues.length; ++i)
    {
      GameState.slotValues[i] = 0 |
                    ( (GameState.recordHeader[ 8 + i + 0 + cnt] & 0xFF)) |
                    ( (GameState.recordHeader[ 8 + i + 1 + cnt] & 0xFF) << 8) |
                    ( (GameState.recordHeader[ 8 + i + 2 + cnt] & 0xFF) << 16) |
                    ( (GameState.recordHeader[ 8 + i + 3 + cnt] & 0xFF) << 24);
      cnt += 3;
    }
  }

  // Return the speed factor for the speed setting stored in slot 1.
  public final static int speedFactor()
  {
    // The factor depends on the raw byte in slot 1. Any value other than 19, 21 or 22 gives 10.
    int val = 0;
    switch (GameState.getSlot(1))
    {
      case 19:
        val = 15;
      break;
      case 21:
        val = 5;
      break;
      case 22:
        val = 10000;
      break;
      default:
        val = 10;
      break;
    }
    return val;
  }

  // Reset all counters.
  public final static void resetCounters()
  {
    // This clears byte slots 5 to 11, which lie below the counter area starting at byte 12, and
    // then the in-memory counters.
    for (int i = 0; i < 7; ++i) GameState.setSlot(0, 5 + i);

    for (int i = 0; i < GameState.slotValues.length; ++i) GameState.slotValues[i] = 0;
  }

  // Multiply two fixed-point values.
  public final static int fixedMul(int a, int b)
  {
    // This is 16.16 fixed point with a 64-bit intermediate. For example, 0x18000 (1.5) times
    // 0x20000 (2.0) gives 0x30000 (3.0).
    return (int)((((long)a) * b) >> 16);
  }

  // Divide one fixed-point value by another.
  public final static int fixedDiv(int a, int b)
  {
    // A zero b throws ArithmeticException. For example, 0x30000 divided by 0x20000 gives 0x18000.
    return (int)((((long)a << 32) / b) >> 16);
  }

  public final void setSeed(long value)
  {
    // This scrambles the seed and keeps 48 bits, using the same constants as java.util.Random.
    seed = (value ^ 0x5deece66dL) & ((1L << 48) - 1);
  }

  // Get a random N-bit value.
  public final int nextBits(int bits)
  {
    seed = (seed * 0x5deece66dL + 0xbL) & ((1L << 48) - 1);

    // This returns the top `bits` bits of the 48-bit state, so bits must be between 1 and 32.
    return (int)(seed >>> (48 - bits));
  }

  // Return a random integer value bound by the maximum value.
  public final int nextInt(int bound)
  {
    // Check if the maximum value is a power of 2.
    if ((bound & -bound) == bound)
    {
      // bound must be positive. For powers of two, the high bits are scaled directly.
      return (int)((bound * (long)nextBits(31)) >> 31);
    }

    // Get a random value from the generator.
    int bits, val;
    do
    {
      bits = nextBits(31);
      val = bits % bound;
    }
    while ( bits - val + (bound-1) < 0 );

    // Return the random value.
    return val;
  }
}
