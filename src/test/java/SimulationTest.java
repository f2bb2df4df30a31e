/*
 * Checks the simulation steps that passTime drives. Stat 0 is the age, stat 7 the food level, and
 * save byte 1 the speed chosen in the pause options (19 for the slow entry, 22 for vacation). The
 * tests run in name order on one game, each one leaving the speed set for the next.
 */
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 5: the simulation step after 300 s of play time, and vacation mode. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SimulationTest extends GameHarness {
    @Test
    public void a_playTimeAgesTheFishAndEmptiesTheirFood() throws Exception {
        newGameWithFish();
        Fish2 fish = SuppliesTest.firstFish();
        passTime(3600);
        assertEquals("an age step for each ten minutes", 25, fish.getStat(0));
        // Over the same hour, food drops from the starting 90 to 84.
        assertEquals(84, fish.getStat(7));
        passTime(200);
        // 200 more seconds are under the 300 s a step needs, so the age stays 25.
        assertEquals("no step before 300 s have passed", 25, fish.getStat(0));
        GameScreenTest.closeHintsAndGallery();
    }

    @Test
    public void b_theSlowSpeedCapsTheTimeAFishBanks() throws Exception {
        chooseSpeed(0);
        assertEquals(19, GameSave.getSaveByte(1));
        Fish2 fish = SuppliesTest.firstFish();
        int age = fish.getStat(0);
        passTime(36000);
        // Slow speed banks at most 18000 of the 36000 s. At one step per 900 s, that is 20 steps.
        assertEquals("18000 s at one step each 15 minutes", age + 20, fish.getStat(0));
    }

    @Test
    public void c_vacationModeStopsTime() throws Exception {
        chooseSpeed(3);
        assertEquals(22, GameSave.getSaveByte(1));
        // Vacation puts the game screen in state 27, and an hour of play in that state leaves the
        // age unchanged.
        assertEquals("vacation", 27, game().screenState);
        Fish2 fish = SuppliesTest.firstFish();
        int age = fish.getStat(0);
        passTime(3600);
        assertEquals(age, fish.getStat(0));
    }

    /** chooses an entry of the speed list in the pause menu's options and goes back to the game */
    static void chooseSpeed(int entry) throws Exception {
        pause();
        select(1);
        waitFor("the options", 3000, () -> menuState() == 42);
        select(3);
        waitFor("the speed list", 3000, () -> menuState() == 48);
        select(entry);
        waitFor("the options", 3000, () -> menuState() == 42);
        press(RIGHT_SOFT);
        resumeGame();
    }
}
