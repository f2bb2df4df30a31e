import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Job 1: the start shows the logo, the first-run prompts, then the main menu. */
public class StartTest extends GameHarness {
    @Test
    public void startShowsLogoPromptsAndMainMenu() throws Exception {
        assertSame(canvas.menuScreen, canvas.currentScene);
        assertEquals(30, menuState());
        toMainMenu();
        assertNotNull("a language table is loaded", MainMidlet.instance.font.getTextRow(42));
        assertNotNull("the splash skipped by a key loads the tanks", MainCanvas.tankImages);
    }
}
