import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

    @Test
    public void startsThroughSoundPromptAndLogoToMainMenu() throws Exception {
        try (Emulator game = new Emulator()) {
            assertTrue(game.waitScreen(99, 5000));
            assertNotNull(game.get("fontImage"));
            game.press(Emulator.RSK);
            assertTrue(game.waitScreen(1, 5000));
            assertNotNull(game.get("logoImage"));
            game.press(Emulator.NUM5);
            assertTrue(game.waitScreen(2, 5000));
            assertNull(game.get("logoImage"));
            assertNotNull(game.get("backdrop"));
            game.frames(5);
            assertEquals(2, game.screen());
            game.assertPaintDidNotThrow();
        }
    }
}
