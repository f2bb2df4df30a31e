/*
 * Drives the game screen through the harness with key presses and icon choices, then checks game
 * fields to cover tank switching, moving, pricing, isolating, discarding and selling fish; private
 * fields are read by reflection through get. The tests run in name order and share one game
 * started in a. Each later test starts from the tanks, selection, prices and screen state the
 * earlier ones leave, so the births in d set how many fish g moves. The static helpers first
 * return to the tank view (screenState 0) or to browsing (state 1), and customerComment waits on
 * the sales screen for a customer's message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 4: the game screen, its tanks and the actions on a fish. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameScreenTest extends GameHarness {
    @Test
    public void a_tankTabsWithTankOneLocked() throws Exception {
        newGameWithFish();
        chooseIcon(1);
        // currentTank is a private byte field, so get returns it boxed as a Byte before the
        // unboxing. Choosing tank 1 without item 24 leaves it at 0, and closeHints runs before the
        // next icon is chosen.
        assertEquals("tank 1 stays locked without item 24", 0, (byte) (Byte) get(game(), "currentTank"));
        closeHints();
        chooseIcon(2);
        assertEquals(2, (byte) (Byte) get(game(), "currentTank"));
        chooseIcon(0);
        assertEquals(0, (byte) (Byte) get(game(), "currentTank"));
    }

    @Test
    public void b_browseAndMoveAFishToAnotherTank() throws Exception {
        browse();
        press(FIRE);
        // FIRE on the browsed fish opens state 2. LEFT then FIRE sends the fish to tank 2, the
        // sales tank, so tank 0 goes from 7 fish to 6.
        assertEquals(2, game().screenState);
        press(LEFT, FIRE);
        assertEquals(1, game().screenState);
        assertEquals(6, game().tanks.fishCounts[0]);
        assertEquals(1, game().tanks.fishCounts[2]);
        // A second LEFT picks the option for tank 1. Because that tank is locked, tank 0 keeps its
        // 6 fish and tank 1 stays empty.
        press(FIRE, LEFT, LEFT, FIRE);
        assertEquals("tank 1 takes no fish while locked", 6, game().tanks.fishCounts[0]);
        assertEquals(0, game().tanks.fishCounts[1]);
    }

    @Test
    public void c_priceIsSetAndNeverBelowOne() throws Exception {
        // growUp runs an hour of play first, so the selected fish is an adult when it is priced.
        growUp();
        browse();
        // The fish is kept so that, once the editor closes, its price can be looked up by its
        // stats 1 and 2.
        Fish2 fish = game().tanks.getSelected(0);
        press(FIRE, FIRE);
        assertEquals("the price editor", 5, game().screenState);
        // Holding DOWN for 200 ms lowers editedPrice until it stops at 1 rather than going to 0 or
        // below.
        hold(DOWN, 200);
        assertEquals(1, get(game(), "editedPrice"));
        // Fifteen frames separate the hold from the next presses. UP then raises 1 to 2, and FIRE
        // stores that 2 in the price table.
        frames(15);
        press(UP, FIRE);
        assertEquals(1, game().screenState);
        assertEquals(2, CropSimulator.prices[fish.getStat(1)][fish.getStat(2)]);
    }

    @Test
    public void d_isolateBreedAndReturn() throws Exception {
        // The count is taken before any move, because isolating takes one fish out of tank 0 and
        // returning puts it back.
        int fishBefore = game().tanks.fishCounts[0];
        skipSickFish();
        press(FIRE, RIGHT, FIRE);
        // lastUpdate of isolatedFish at 0 or above shows the isolation tank is occupied, and below
        // 0 shows it is empty.
        assertTrue("the fish is in the isolation tank", game().isolatedFish.lastUpdate >= 0);
        assertEquals(fishBefore - 1, game().tanks.fishCounts[0]);
        // Index 18 lies past the 18 slots of a tank. DOWN moves the selection off it, so the later
        // check shows that breeding brings the selection back to 18.
        press(DOWN);
        assertTrue(game().tanks.selected != 18);
        press(FIRE, RIGHT, FIRE);
        assertTrue("the isolated fish is to breed", game().isolatedFish.isBreeding());
        assertEquals(18, game().tanks.selected);
        press(FIRE, RIGHT, FIRE);
        assertTrue("the fish is back in its tank", game().isolatedFish.lastUpdate < 0);
        assertEquals(fishBefore, game().tanks.fishCounts[0]);
        // An hour of play lets the breeding fish give birth, so tank 0 ends with more fish than it
        // had at the start.
        growUp();
        assertTrue("young ones are born", game().tanks.fishCounts[0] > fishBefore);
    }

    @Test
    public void e_discardAsksFirstForALiveFish() throws Exception {
        int fishBefore = game().tanks.fishCounts[0];
        browse();
        // Two RIGHTs pick the discard option, which first opens the question, state 4. RIGHT_SOFT
        // answers no and nothing changes, while LEFT_SOFT answers yes and removes the fish.
        press(FIRE, RIGHT, RIGHT, FIRE);
        assertEquals("the discard question", 4, game().screenState);
        press(RIGHT_SOFT);
        assertEquals(fishBefore, game().tanks.fishCounts[0]);
        press(FIRE, RIGHT, RIGHT, FIRE, LEFT_SOFT);
        assertEquals(fishBefore - 1, game().tanks.fishCounts[0]);
        // stats[1] counts discarded fish, one after this test.
        assertEquals(1, GameSave.stats[1]);
    }

    @Test
    public void f_customerBuysAFishFromTheSalesTank() throws Exception {
        int inSalesTank = game().tanks.fishCounts[2];
        browse();
        skipSickFish();
        // One fish moves to the sales tank, then icon 8 opens the sales screen. The test waits up
        // to 60 s of real time for coins to rise, which marks a sale, and stats[0] then counts one
        // sale.
        press(FIRE, LEFT, FIRE);
        assertEquals(inSalesTank + 1, game().tanks.fishCounts[2]);
        press(RIGHT_SOFT);
        waitFor("the tank view", 3000, () -> game().screenState == 0);
        int coins = GameSave.coins;
        chooseIcon(8);
        assertEquals("the sales screen", 6, game().screenState);
        waitFor("a customer to buy", 60000, () -> GameSave.coins > coins);
        assertEquals(inSalesTank, game().tanks.fishCounts[2]);
        assertEquals(1, GameSave.stats[0]);
    }

    @Test
    public void g_customersCommentWhenNoFishIsSold() throws Exception {
        // at twice their market value no fish finds a buyer
        for (int i = 0; i < CropSimulator.prices.length; i++) {
            for (int j = 0; j < CropSimulator.prices[i].length; j++) {
                CropSimulator.prices[i][j] = 2 * CropSimulator.marketValues[i][j];
            }
        }
        int coins = GameSave.coins;
        // Starting from the sales screen that f left, LEFT_SOFT and icon 2 bring up tank 2, whose
        // fish is then discarded.
        press(LEFT_SOFT);
        chooseIcon(2);
        browse();
        press(FIRE, RIGHT, RIGHT, FIRE, LEFT_SOFT);
        assertEquals("the sales tank is empty", 0, game().tanks.fishCounts[2]);
        // With the sales tank empty, the customer's message is text row 259.
        assertEquals(259, customerComment());
        press(LEFT_SOFT);
        chooseIcon(0);
        browse();
        // how many fish tank 0 still holds depends on the births in d
        int moved = game().tanks.fishCounts[0];
        // Each FIFE-free round of FIRE, LEFT, FIRE moves the selected fish to tank 2, so after
        // moved rounds all of tank 0's fish are in the sales tank.
        for (int i = 0; i < moved; i++) {
            press(FIRE, LEFT, FIRE);
        }
        assertEquals(moved, game().tanks.fishCounts[2]);
        int row = customerComment();
        // The comment now has to be about a fish, meaning rows 246 to 258 or 322. Because every
        // price was doubled, no coins arrive.
        assertTrue("a comment on a fish: " + row, row >= 246 && row <= 258 || row == 322);
        assertEquals("nothing sold", coins, GameSave.coins);
    }

    /** browses past sick fish, which the simulated hours leave now and then: a sick fish is not bred and seldom bought */
    static void skipSickFish() throws Exception {
        // The bound of 18, the slot count of a tank, ends the loop even if every fish is sick.
        for (int i = 0; i < 18 && game().tanks.getSelected(0).isSick(); i++) {
            press(RIGHT);
        }
    }

    /** from the tank view to the sales view, until a customer comes and comments; the comment's row */
    static int customerComment() throws Exception {
        toTankView();
        chooseIcon(8);
        waitFor("a customer", 60000, () -> (Integer) get(game(), "customer") >= 0);
        Object message = get(game(), "message");
        // The message is matched by identity (==) against each of the 325 rows, so it must be the
        // very array that getTextRow returns. -1 means no row matched.
        for (int row = 0; row < 325; row++) {
            if (message == MainScreen.font.getTextRow(row)) {
                return row;
            }
        }
        return -1;
    }

    /** a simulation step after an hour of play makes the starter fish adults */
    static void growUp() throws Exception {
        toTankView();
        passTime(3600);
        closeHintsAndGallery();
    }

    /** the first rare species found opens the trophy gallery after its hint; back returns to the game */
    static void closeHintsAndGallery() throws Exception {
        // Hints are closed only while the game screen is showing. After three frames, any other
        // scene is left with RIGHT_SOFT and the test waits to be back in the game.
        if (canvas.currentScene == game()) {
            closeHints();
        }
        frames(3);
        if (canvas.currentScene != game()) {
            press(RIGHT_SOFT);
            waitFor("the game screen", 3000, () -> canvas.currentScene == game());
        }
    }

    /** back to the tank view, where the fish swim freely */
    static void toTankView() throws Exception {
        // Up to three RIGHT_SOFT presses back out of nested states, and the assert fails if state
        // 0 is still not reached.
        for (int i = 0; i < 3 && game().screenState != 0; i++) {
            press(RIGHT_SOFT);
        }
        assertEquals(0, game().screenState);
    }

    /** back to the tank view, then browsing from the first fish */
    static void browse() throws Exception {
        toTankView();
        press(LEFT_SOFT);
        waitFor("browsing", 3000, () -> game().screenState == 1);
    }
}
