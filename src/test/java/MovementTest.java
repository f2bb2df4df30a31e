/*
 * Checks Fish2 movement in fixed point with 16 fraction bits. A glide turns the fish toward its
 * target and, after the given number of steps, lands exactly there. Over 150 frames, every live
 * fish in tank 0 stays inside the tank bounds, and at least one of them moves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Fish2 on its movable base: a glide, and the drift of the fish in a tank. */
public class MovementTest extends GameHarness {
    @Test
    public void glideArrivesFacingItsWayAndDriftStaysInTheTank() throws Exception {
        newGameWithFish();
        Fish2 fish = new Fish2(game().random);
        fish.reset(10 << 16, 100 << 16, -1, 1, 4, 0, 20, 100, 90, 0, 0, 0, 0, 0L);
        // A negative velocityX faces the fish left before the glide, so velocityX turning positive
        // shows the fish turned toward x 150.
        fish.velocityX = -20000;
        fish.glideTo(150, 40, 10);
        assertTrue("turned to face right", fish.velocityX > 0);
        for (int i = 0; i < 10; i++) {
            assertTrue(fish.gliding);
            // Each advance of 65536, one whole unit, covers a tenth of the 10-step glide. gliding
            // stays true through the tenth call and is false after it.
            fish.advance(65536);
        }
        assertFalse(fish.gliding);
        assertEquals(150, fish.posX >> 16);
        assertEquals(40, fish.posY >> 16);
        fish.glideTo(20, 40, 5);
        assertTrue("turned to face left", fish.velocityX < 0);

        int[] start = new int[18];
        for (int i = 0; i < 18; i++) {
            start[i] = game().tanks.fishByTank[0][i].posX;
        }
        boolean moved = false;
        for (int frame = 0; frame < 150; frame++) {
            for (int i = 0; i < 18; i++) {
                Fish2 swimmer = game().tanks.fishByTank[0][i];
                if (swimmer.isAlive()) {
                    int x = swimmer.posX >> 16;
                    int y = swimmer.posY >> 16;
                    // Bounds for a live fish: x from -17, the body's right edge at most 225, and y
                    // from 0 to 159.
                    assertTrue("x " + x, x >= -17 && x + swimmer.getBodyWidth() <= 225);
                    assertTrue("y " + y, y >= 0 && y <= 159);
                    moved |= swimmer.posX != start[i];
                }
            }
            frames(0);
        }
        assertTrue("the fish swim", moved);
    }
}
