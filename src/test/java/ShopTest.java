/*
 * Walks the shop screen's mode, read by reflection: 0 for the list, 1 the purchase question, 2 the
 * refusal and 3 the slot question. A new game without fish reaches the shop through icon 7. The
 * tests run in name order, so the coins and slots each one leaves set up the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 6: the shop, entered from the game screen and left back to it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest extends GameHarness {
    @Test
    public void a_buyAnItemWithMoney() throws Exception {
        toMainMenu();
        newGame(false);
        chooseIcon(7);
        waitFor("the shop", 3000, () -> canvas.currentScene == canvas.shopScreen);
        press(FIRE);
        assertEquals("the purchase question", 1, mode());
        press(LEFT_SOFT);
        // Buying item 0 leaves 270 coins and puts item 0, with charges, in slot 0.
        assertEquals(270, GameSave.coins);
        assertTrue(MainScreen.supplies.hasCharges(0));
        assertEquals(0, MainScreen.supplies.getItemId(0));
    }

    @Test
    public void b_purchaseRefusedWhenMoneyIsShort() throws Exception {
        // 39 coins falls one short of item 1's price, which c shows to be 40 (270 minus 230).
        GameSave.coins = 39;
        press(RIGHT, FIRE);
        assertEquals("the refusal", 2, mode());
        assertEquals(39, GameSave.coins);
        press(LEFT_SOFT);
        assertEquals(0, mode());
        GameSave.coins = 270;
    }

    @Test
    public void c_supplyForAFullSlotAsksFirst() throws Exception {
        press(FIRE);
        // Because slot 1 is not free, a question comes first. RIGHT_SOFT declines, leaving
        // getItemId(1) at 0, and the second try with LEFT_SOFT buys item 1.
        assertEquals("the slot question", 3, mode());
        press(RIGHT_SOFT);
        assertEquals(0, MainScreen.supplies.getItemId(1));
        press(FIRE, LEFT_SOFT);
        assertEquals(230, GameSave.coins);
        assertEquals("item 1 takes the slot", 1, MainScreen.supplies.getItemId(1));
    }

    @Test
    public void d_backToTheGame() throws Exception {
        press(RIGHT_SOFT);
        waitFor("the game screen", 3000, () -> canvas.currentScene == game());
        assertEquals(0, game().screenState);
    }

    static int mode() throws Exception {
        return (Integer) get(canvas.shopScreen, "mode");
    }
}
