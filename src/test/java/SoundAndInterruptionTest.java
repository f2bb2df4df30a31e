/*
 * Reads the sound player's playingTrack by reflection, -1 for silence. It checks that the menu
 * plays track 3 and that toggling sound in options stops and restarts it. It also checks that
 * hideNotify stops the sound and suspends the menu, and that showNotify resumes it. Hiding a
 * running game opens the pause menu (40), which stays up after the canvas shows again. The tests
 * run in name order, and d opens the shop from the game c resumed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 9 and 10: the menu tune, and hiding and showing the canvas. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundAndInterruptionTest extends GameHarness {
    @Test
    public void a_soundOffStopsTheTune() throws Exception {
        toMainMenu();
        waitFor("the menu tune", 3000, () -> track() == 3);
        select(1);
        waitFor("the options", 3000, () -> menuState() == 2);
        // Options entry 1 toggles soundOn each time it is selected: off stops the track at once,
        // and on restarts track 3.
        select(1);
        assertFalse(GameSave.soundOn);
        assertEquals(-1, track());
        select(1);
        assertTrue(GameSave.soundOn);
        waitFor("the menu tune", 3000, () -> track() == 3);
        press(RIGHT_SOFT);
        waitFor("the main menu", 3000, () -> menuState() == 32);
    }

    @Test
    public void b_hideSuspendsAndStopsTheSoundShowResumes() throws Exception {
        canvas.hideNotify();
        assertEquals(-1, track());
        assertTrue(canvas.menuScreen.suspended);
        canvas.showNotify();
        assertFalse(canvas.menuScreen.suspended);
        waitFor("the menu tune", 3000, () -> track() == 3);
        assertEquals(32, menuState());
    }

    @Test
    public void c_hidingTheGamePausesIt() throws Exception {
        newGame(false);
        canvas.hideNotify();
        waitFor("the pause menu", 3000, () -> canvas.currentScene == canvas.menuScreen && menuState() == 40);
        canvas.showNotify();
        frames(3);
        assertEquals(40, menuState());
        resumeGame();
    }

    @Test
    public void d_theShopPlaysTheChosenTune() throws Exception {
        chooseIcon(7);
        waitFor("the shop", 3000, () -> canvas.currentScene == canvas.shopScreen);
        // The shop's track must be playing and must equal save byte 4.
        waitFor("the chosen tune", 3000, () -> track() != -1 && track() == GameSave.getSaveByte(4));
    }

    /** the track the sound player plays, -1 for none */
    static int track() throws Exception {
        return (Integer) get(canvas.sound, "playingTrack");
    }
}
