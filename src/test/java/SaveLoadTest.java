/*
 * Checks the two record stores: the game record, whose coins savedCoins reads straight from the
 * bytes, and the settings record, keyed by a version. The tests run in name order on one game. a
 * saves by pausing, b forces the 300 s autosave, and c saves under another version key, checks
 * that loading ignores that save, then deletes the settings store.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 8: the settings and game records in RMS. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest extends GameHarness {
    @Test
    public void a_loadBringsBackTheTanksAndMoney() throws Exception {
        newGameWithFish();
        GameSave.coins = 4321;
        pause();
        waitFor("the save on leaving the game", 3000, () -> savedCoins() == 4321);
        GameSave.coins = 0;
        game().tanks.reset();
        GameSave.loadSave();
        assertEquals(4321, GameSave.coins);
        assertEquals(7, game().tanks.fishCounts[0]);
    }

    @Test
    public void b_autosaveAfter300Seconds() throws Exception {
        resumeGame();
        GameSave.coins = 777;
        // Moving the last autosave time back by more than 300000 ms makes an autosave due. The
        // test waits until the canvas has updated that time.
        canvas.lastAutosaveTime -= 300001L;
        // the store is read only once the game has saved: an open store cannot be deleted
        long due = canvas.lastAutosaveTime;
        waitFor("the autosave", 3000, () -> canvas.lastAutosaveTime != due);
        assertEquals(777, savedCoins());
    }

    @Test
    public void c_aSaveOfAnotherVersionIsIgnored() throws Exception {
        byte[] version = GameSave.versionKey;
        GameSave.versionKey = BitmapFont.encode("0.0.1");
        GameSave.setSaveByte(22, 1);
        GameSave.saveGame();
        GameSave.versionKey = version;
        GameSave.setSaveByte(20, 1);
        GameSave.coins = 5;
        GameSave.loadSave();
        assertEquals(5, GameSave.coins);
        // Save byte 1 keeps 20 instead of the 22 saved under the other version key, and coins stay
        // at 5.
        assertEquals(20, GameSave.getSaveByte(1));
        // the load and the save close the settings store: an open store cannot be deleted
        RecordStore.deleteRecordStore("ObrFishTycoonDat");
    }

    static int savedCoins() throws Exception {
        RecordStore store = RecordStore.openRecordStore("ObrFishTycoonGame", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // A record shorter than 12 bytes holds no coin field, so the method returns -1. Otherwise
        // the coins are the 4-byte big-endian int that starts 12 bytes before the end.
        if (record.length < 12) {
            return -1;
        }
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(record, record.length - 12, 4));
        return input.readInt();
    }
}
