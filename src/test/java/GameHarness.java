import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the real MainMidlet in MicroEmulator's headless host (208x208 device, memory RMS, the
 * project's JAD) once per test class, and drives it with key presses as the phone does.
 */
public abstract class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    protected static MainCanvas canvas;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Headless.main(new String[] {"--resizableDevice", "208", "208", "--appclassloader", "system",
            "--propertiesjad", "src/main/jad/game.jad", "MainMidlet"});
        canvas = MainMidlet.instance.screen;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** lets the game thread run until the condition holds; fails after the timeout */
    static void waitFor(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** one key press at a time, each handled before the next */
    static void press(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            canvas.keyPressed(keyCode);
            settle();
        }
    }

    /** a key held down: its presses arrive several to a frame */
    static void hold(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            canvas.keyPressed(keyCode);
            if (i % 8 == 7) {
                settle();
            }
        }
        settle();
    }

    /** waits until the queued keys are handled and two more frames have ended */
    static void settle() throws Exception {
        waitFor("the keys to be handled", 3000, () -> (Integer) get(canvas, "queueCount") == 0);
        for (int i = 0; i < 2; i++) {
            final long frameEnd = canvas.frameEndTime;
            waitFor("a frame", 3000, () -> canvas.frameEndTime != frameEnd);
        }
    }

    static void frames(int count) throws InterruptedException {
        Thread.sleep(40L * count + 20);
    }

    static Object get(Object target, String name) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target instanceof Class ? null : target);
    }

    /** the menu screen's state */
    static int menuState() throws Exception {
        return (Integer) get(canvas.menuScreen, "state");
    }

    /** from the start to the main menu: logo, language prompt (first run), sound prompt */
    static void toMainMenu() throws Exception {
        waitFor("the first-run prompt", 10000, () -> canvas.currentScene == canvas.menuScreen && (menuState() == 33 || menuState() == 34));
        if (menuState() == 33) {
            press(LEFT_SOFT);
        }
        waitFor("the sound prompt", 5000, () -> menuState() == 34);
        press(LEFT_SOFT);
        waitFor("the splash", 5000, () -> menuState() == 31);
        press(FIRE);
        waitFor("the main menu", 5000, () -> menuState() == 32);
    }

    static MainScreen game() {
        return canvas.gameScreen;
    }

    /** the game screen's icon cursor in its top bar: tanks 0-2, supply slots 3-6, shop 7, sales 8 */
    static void chooseIcon(int icon) throws Exception {
        for (int i = 0; i < 12 && (Byte) get(game(), "cursor") != icon; i++) {
            press((Byte) get(game(), "cursor") > icon ? LEFT : RIGHT);
        }
        assertEquals(icon, ((Byte) get(game(), "cursor")).intValue());
        press(FIRE);
    }

    /** closes the open hints; a hint closes once its 3-second cooldown has passed */
    static void closeHints() throws Exception {
        waitFor("the hints to close", 8000, () -> {
            if ((Boolean) get(game(), "panelOpen")) {
                press(LEFT_SOFT);
            }
            return !(Boolean) get(game(), "panelOpen");
        });
    }

    /** a new game without the tutorial, with the starter fish (slot 3) in tank 0 */
    static void newGameWithFish() throws Exception {
        toMainMenu();
        newGame(false);
        chooseIcon(6);
        waitFor("the starter fish", 5000, () -> game().tanks.fishCounts[0] == 7);
    }

    /** play time passes: the clock the game reads moves forward */
    static void passTime(long seconds) throws Exception {
        GameSave.startMillis -= seconds * 1000L;
        frames(5);
    }

    /** moves the selection of the menu's list to an entry */
    static void highlight(int entry) throws Exception {
        for (int i = 0; i < 20 && StateScreen.selectedEntry != entry; i++) {
            press(StateScreen.selectedEntry > entry ? UP : DOWN);
        }
        assertEquals(entry, StateScreen.selectedEntry);
    }

    /** moves the selection of the menu's list to an entry and chooses it */
    static void select(int entry) throws Exception {
        highlight(entry);
        press(FIRE);
    }

    /** from the game screen to the pause menu */
    static void pause() throws Exception {
        press(RIGHT_SOFT);
        waitFor("the pause menu", 3000, () -> canvas.currentScene == canvas.menuScreen && menuState() == 40);
        assertSame(game(), canvas.savedScene);
    }

    /** the first entry of the pause menu (resume) or of the main menu (continue): back to the game */
    static void resumeGame() throws Exception {
        select(0);
        waitFor("the game screen", 3000, () -> canvas.currentScene == game());
    }

    /** from the main menu (no saved game) through the intro to the game screen */
    static void newGame(boolean tutorial) throws Exception {
        select(0);
        waitFor("the intro", 5000, () -> menuState() == 35);
        press(FIRE);
        waitFor("the tutorial question", 5000, () -> menuState() == 36);
        press(tutorial ? LEFT_SOFT : RIGHT_SOFT);
        waitFor("the game screen", 5000, () -> canvas.currentScene == canvas.gameScreen);
    }
}
