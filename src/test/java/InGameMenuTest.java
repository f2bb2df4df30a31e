/*
 * Runs a shared game, in name order, through the pause menu and checks each step by the menu's
 * state numbers. Options (42), help (43) and the quit question (44) each return to the pause menu
 * (40). An hour of play that finds a rare species opens the trophy gallery (49). Quitting to the
 * main menu (32) and then resuming keeps tank 0's fish count.
 */
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 3: the in-game menu and the trophy gallery. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameMenuTest extends GameHarness {
    @Test
    public void a_pauseMenuResumesTheGame() throws Exception {
        newGameWithFish();
        pause();
        resumeGame();
        assertEquals(0, game().screenState);
    }

    @Test
    public void b_optionsAndHelpReturnToThePauseMenu() throws Exception {
        pause();
        select(1);
        waitFor("the options", 3000, () -> menuState() == 42);
        press(RIGHT_SOFT);
        waitFor("the pause menu", 3000, () -> menuState() == 40);
        select(2);
        waitFor("the help", 3000, () -> menuState() == 43);
        press(RIGHT_SOFT);
        waitFor("the pause menu", 3000, () -> menuState() == 40);
        resumeGame();
    }

    @Test
    public void c_rareSpeciesFoundOpensTheTrophyGallery() throws Exception {
        passTime(3600);
        waitFor("the rare species hint", 5000, () -> (Boolean) get(game(), "panelOpen"));
        closeHints();
        waitFor("the trophy gallery", 5000, () -> canvas.currentScene == canvas.menuScreen && menuState() == 49);
        // The save byte at 5 plus the gallery's selected index is 1, which marks the shown species
        // as found.
        assertEquals(1, GameSave.getSaveByte(5 + StateScreen.selectedIndex));
        press(RIGHT_SOFT);
        waitFor("the game screen", 3000, () -> canvas.currentScene == game());
    }

    @Test
    public void d_quitToTheMainMenuAndContinue() throws Exception {
        int fish = game().tanks.fishCounts[0];
        pause();
        select(3);
        waitFor("the quit question", 3000, () -> menuState() == 44);
        // The first RIGHT_SOFT answers no and stays. The second time, LEFT_SOFT answers yes and
        // leads to the main menu, from which resumeGame continues the same game.
        press(RIGHT_SOFT);
        waitFor("the pause menu", 3000, () -> menuState() == 40);
        select(3);
        press(LEFT_SOFT);
        waitFor("the main menu", 3000, () -> menuState() == 32);
        resumeGame();
        assertEquals(fish, game().tanks.fishCounts[0]);
    }
}
