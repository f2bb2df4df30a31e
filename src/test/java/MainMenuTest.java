/*
 * Checks the main menu by its state numbers: 32 for the menu, 3 to 6 for four entries, 2 for
 * options, 23 for the language list and 8 for the exit question. The tests run in name order from
 * one shared menu. The language chosen in c is what e later finds saved, and e ends the game loop,
 * so it comes last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 2: the main menu and its entries, and the menu's own rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest extends GameHarness {
    /** with no saved game: new game, options, trophies, statistics, help, about, more games, exit */
    @Test
    public void a_eachEntryOpensItsScreenAndBackReturns() throws Exception {
        toMainMenu();
        // Entries 2 to 5 open states 3 to 6. Each is left with RIGHT_SOFT, which must land back on
        // 32 before the next entry is opened.
        int[] states = {3, 4, 5, 6};
        for (int i = 0; i < states.length; i++) {
            select(2 + i);
            // The expected state is copied into a final local because the lambda can capture only
            // effectively final values, and i changes on every pass.
            final int expected = states[i];
            waitFor("state " + expected, 3000, () -> menuState() == expected);
            press(RIGHT_SOFT);
            waitFor("the main menu", 3000, () -> menuState() == 32);
        }
        select(6);
        frames(3);
        assertEquals("more games hands the link to the host and stays on the menu", 32, menuState());
    }

    @Test
    public void b_listSelectionStopsAtItsEnds() throws Exception {
        highlight(0);
        // Selection clamps at both ends: UP at entry 0 stays at 0, and ten DOWNs stop at 7 instead
        // of wrapping.
        press(UP);
        assertEquals(0, StateScreen.selectedEntry);
        for (int i = 0; i < 10; i++) {
            press(DOWN);
        }
        assertEquals("the last of eight entries", 7, StateScreen.selectedEntry);
    }

    @Test
    public void c_languageChoiceLoadsItsTable() throws Exception {
        select(1);
        waitFor("the options", 3000, () -> menuState() == 2);
        // Three DOWNs reach the language entry. In the list, DOWN picks the second language and
        // LEFT_SOFT confirms it, so save byte 0 becomes 1 and row 42 reads "S42" from the S table.
        press(DOWN, DOWN, DOWN, FIRE);
        waitFor("the language list", 3000, () -> menuState() == 23);
        press(DOWN, LEFT_SOFT);
        waitFor("the options", 3000, () -> menuState() == 2);
        assertEquals(1, GameSave.getSaveByte(0));
        assertArrayEquals(BitmapFont.encode("S42"), MainMidlet.instance.font.getTextRow(42));
        press(RIGHT_SOFT);
        waitFor("the main menu", 3000, () -> menuState() == 32);
    }

    @Test
    public void d_exitAnsweredNoStays() throws Exception {
        press(RIGHT_SOFT);
        waitFor("the exit question", 3000, () -> menuState() == 8);
        press(RIGHT_SOFT);
        waitFor("the main menu", 3000, () -> menuState() == 32);
    }

    @Test
    public void e_exitSavesAndEnds() throws Exception {
        GameSave.coins = 1234;
        press(RIGHT_SOFT);
        waitFor("the exit question", 3000, () -> menuState() == 8);
        canvas.keyPressed(LEFT_SOFT);
        // the game thread saves after the loop's flag is cleared: the store is read once it has ended
        waitFor("the game loop to end", 3000, () -> !((Thread) get(canvas, "gameThread")).isAlive());
        assertEquals(1234, SaveLoadTest.savedCoins());
        RecordStore settings = RecordStore.openRecordStore("ObrFishTycoonDat", false);
        // The settings record begins with the version key, and the byte right after it holds the
        // language, 1 after c.
        assertEquals("the language chosen", 1, settings.getRecord(1)[GameSave.versionKey.length]);
        settings.closeRecordStore();
    }
}
