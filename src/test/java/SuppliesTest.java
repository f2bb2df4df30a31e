/*
 * Checks supplies on a new game with fish. Icon 3 uses the food in slot 0, which raises the first
 * live fish's stat 7 from 90 to 100 and counts one feeding in stats[6]. Icon 6, on the spent
 * starter-fish slot, leaves tank 0 at 7 fish.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 7: the supplies in the four slots, their charges and their queued actions. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SuppliesTest extends GameHarness {
    @Test
    public void a_foodFromSlotZeroFeedsTheFish() throws Exception {
        newGameWithFish();
        Fish2 fish = firstFish();
        assertEquals(90, fish.getStat(7));
        chooseIcon(3);
        waitFor("the food", 3000, () -> GameSave.stats[6] == 1);
        assertEquals(100, fish.getStat(7));
    }

    @Test
    public void b_aSupplyOfOneUseIsSpent() throws Exception {
        assertFalse("the starter fish were used up", MainScreen.supplies.hasCharges(50));
        chooseIcon(6);
        // Sixty frames give any queued action time to run before the count is checked.
        frames(60);
        assertEquals("no more fish from the empty slot", 7, game().tanks.fishCounts[0]);
    }

    static Fish2 firstFish() {
        for (Fish2 fish : game().tanks.fishByTank[0]) {
            if (fish.isAlive()) {
                return fish;
            }
        }
        // The AssertionError makes a tank with no live fish fail the calling test.
        throw new AssertionError("no fish");
    }
}
