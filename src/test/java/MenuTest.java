/*
 * Checks the start-up path and the main menu by driving a fresh emulator in each test with keys
 * and reading canvas fields. It covers the sound prompt and logo, NEW GAME with its story,
 * OPTIONS, HELP, ABOUT with credits, the veteran toggle and quitting. music gets the Player
 * interface from the emulator's own class loader, because the game's objects belong to that
 * loader. It then reads getState to tell whether the menu or story music is playing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

public class MenuTest {

    /** Player.STARTED and Player.PREFETCHED (a started player that was stopped). */
    private static final int STARTED = 400, STOPPED = 300;

    private static int music(Emulator game) throws Exception {
        // introMusic holds the player for both the main menu's music and the story's music.
        Object player = game.get("introMusic");
        return (Integer) game.loader.loadClass("javax.microedition.media.Player").getMethod("getState").invoke(player);
    }

    @Test
    public void startsThroughSoundPromptAndLogoToMainMenu() throws Exception {
        try (Emulator game = new Emulator()) {
            assertTrue(game.waitScreen(99, 5000));
            assertNotNull(game.get("fontImage"));
            game.press(Emulator.RSK);
            assertTrue(game.waitScreen(1, 5000));
            // The logo image exists only on screen 1. It is null again once the main menu shows.
            assertNotNull(game.get("logoImage"));
            game.press(Emulator.NUM5);
            assertTrue(game.waitScreen(2, 5000));
            assertNull(game.get("logoImage"));
            assertNotNull(game.get("backdrop"));
            // Five more frames must leave the main menu where it is.
            game.frames(5);
            assertEquals(2, game.screen());
            game.assertPaintDidNotThrow();
        }
    }

    @Test
    public void soundOnLogoLeavesAfterSevenSecondsAndMenuMusicStopsWhenARowIsChosen() throws Exception {
        try (Emulator game = new Emulator()) {
            assertTrue(game.waitScreen(99, 5000));
            // LSK on the prompt turns sound on. The logo then does not wait for a key.
            game.press(Emulator.LSK);
            assertEquals(true, game.get("soundOn"));
            // The logo must still be up after 5 seconds and gone within 4 more. So it leaves
            // between 5 and 9 seconds after the prompt.
            assertFalse(game.waitScreen(2, 5000));
            assertTrue(game.waitScreen(2, 4000));
            game.frames(3);
            assertNull(game.get("logoImage"));
            assertNotNull(game.get("weaponTiles"));
            assertEquals(STARTED, music(game));
            // Row 2 is OPTIONS, screen 3. Choosing any row stops the menu music, leaving the
            // player prefetched.
            game.pressAction(Emulator.DOWN, 2);
            game.press(Emulator.NUM5);
            assertEquals(3, game.screen());
            assertEquals(STOPPED, music(game));
            game.assertPaintDidNotThrow();
        }
    }

    @Test
    public void newGameResetsPatriotsAndItemsThenTellsTheTwoPageStoryToMusic() throws Exception {
        try (Emulator game = new Emulator()) {
            assertTrue(game.waitScreen(99, 5000));
            game.press(Emulator.LSK);
            assertTrue(game.waitScreen(1, 5000));
            // FIRE as a game action passes the logo and chooses row 0, NEW GAME, just as 5 does.
            game.pressAction(Emulator.FIRE);
            assertTrue(game.waitScreen(2, 5000));
            game.pressAction(Emulator.FIRE);
            assertEquals(32, game.screen());
            Object[] soldiers = (Object[]) game.get("soldiers");
            assertEquals("J. DAWES", Emulator.member(soldiers[0], "name"));
            assertEquals("P. FRANKLIN", Emulator.member(soldiers[7], "name"));
            assertArrayEquals(new byte[] {20, 13, 21}, (byte[]) Emulator.member(soldiers[3], "itemSlots"));
            assertEquals(5, ((Vector<?>) game.get("ownedItems")).size());
            assertEquals(21, ((Object[]) game.get("weapons")).length);
            assertNotNull(game.get("introBackground"));
            assertNotNull(game.get("introImage"));
            assertEquals(STARTED, music(game));
            // The story has two pages, and both directions wrap: RIGHT goes 0 → 1, RSK 1 → 0, LEFT
            // wraps 0 → 1, and LSK 1 → 0.
            game.pressAction(Emulator.RIGHT);
            assertEquals(1, game.num("introPage"));
            game.press(Emulator.RSK);
            assertEquals(0, game.num("introPage"));
            game.pressAction(Emulator.LEFT);
            assertEquals(1, game.num("introPage"));
            game.press(Emulator.LSK);
            assertEquals(0, game.num("introPage"));
            // FIRE on page 0 leaves for the town and stops the music.
            game.pressAction(Emulator.FIRE);
            assertEquals(6, game.screen());
            assertEquals(STOPPED, music(game));
            game.frames(3);
            game.assertPaintDidNotThrow();
        }
    }

    @Test
    public void optionsStepEverySettingWrappingAndGoBackToTheMainMenu() throws Exception {
        try (Emulator game = new Emulator()) {
            game.toMainMenu();
            game.pressAction(Emulator.DOWN, 2);
            game.press(Emulator.NUM5);
            assertEquals(3, game.screen());
            assertEquals(1, game.num("difficultyLevel"));
            assertEquals(100, game.num("enemyMoveSpeed"));
            // Difficulty runs 0 to 2 and wraps both ways: 1 → 2 → 0, and LEFT from 0 gives 2.
            game.pressAction(Emulator.RIGHT);
            assertEquals(2, game.num("difficultyLevel"));
            game.pressAction(Emulator.RIGHT);
            assertEquals(0, game.num("difficultyLevel"));
            game.pressAction(Emulator.LEFT);
            assertEquals(2, game.num("difficultyLevel"));
            // Each DOWN moves to the next setting row: sound, then enemy speed, then tips.
            game.pressAction(Emulator.DOWN);
            game.pressAction(Emulator.LEFT);
            assertEquals(true, game.get("soundOn"));
            game.pressAction(Emulator.DOWN);
            game.pressAction(Emulator.LEFT);
            assertEquals(200, game.num("enemyMoveSpeed"));
            game.pressAction(Emulator.RIGHT, 2);
            assertEquals(300, game.num("enemyMoveSpeed"));
            game.pressAction(Emulator.DOWN);
            game.pressAction(Emulator.RIGHT);
            assertEquals(false, game.get("tipsEnabled"));
            // There are four rows: DOWN from row 3 wraps to 0, and UP from 0 wraps to 3.
            game.pressAction(Emulator.DOWN);
            assertEquals(0, game.num("optionsCursor"));
            game.pressAction(Emulator.UP);
            assertEquals(3, game.num("optionsCursor"));
            // FIRE on the last row returns to the main menu.
            game.pressAction(Emulator.FIRE);
            assertEquals(2, game.screen());
            game.frames(3);
            // Sound turned on in the options: the main menu's music now plays.
            assertEquals(STARTED, music(game));
            game.assertPaintDidNotThrow();
        }
    }

    @Test
    public void helpTurnsOverFourteenPagesBothWaysAndGoesBack() throws Exception {
        try (Emulator game = new Emulator()) {
            game.toMainMenu();
            game.pressAction(Emulator.DOWN, 3);
            game.press(Emulator.NUM5);
            assertEquals(4, game.screen());
            // LEFT from page 0 wraps to 13, so there are fourteen pages, 0 to 13. RSK from 13
            // wraps forward to 0.
            game.pressAction(Emulator.LEFT);
            assertEquals(13, game.num("instructionPage"));
            game.press(Emulator.RSK);
            assertEquals(0, game.num("instructionPage"));
            game.pressAction(Emulator.RIGHT, 12);
            assertEquals(12, game.num("instructionPage"));
            game.press(Emulator.LSK);
            assertEquals(11, game.num("instructionPage"));
            // Leaving help resets the page to 0 for the next visit.
            game.press(Emulator.NUM5);
            assertEquals(2, game.screen());
            assertEquals(0, game.num("instructionPage"));
            game.frames(3);
            game.assertPaintDidNotThrow();
        }
    }

    @Test
    public void aboutShowsFallbackVersionLeadsToCreditsAndBack() throws Exception {
        try (Emulator game = new Emulator()) {
            game.toMainMenu();
            game.pressAction(Emulator.DOWN, 4);
            game.press(Emulator.NUM5);
            assertEquals(5, game.screen());
            assertEquals("1.0", game.get("versionText"));
            game.press(Emulator.NUM5);
            assertEquals(2, game.screen());
            // The same four DOWNs reach ABOUT again. Since there are six rows, this shows the main
            // menu starts again at row 0 after a return.
            game.pressAction(Emulator.DOWN, 4);
            game.press(Emulator.NUM5);
            // RIGHT on the about screen opens the credits, screen 88, and FIRE there returns to
            // the main menu.
            game.pressAction(Emulator.RIGHT);
            assertEquals(88, game.screen());
            game.pressAction(Emulator.FIRE);
            assertEquals(2, game.screen());
            game.assertPaintDidNotThrow();
        }
    }

    @Test
    public void veteranToggleOpensAllCampaignsAndANewGameKeepsIt() throws Exception {
        try (Emulator game = new Emulator()) {
            game.toMainMenu();
            // RSK on the main menu toggles veteran setup: all 10 campaigns open, evasion 100, tips
            // off. A second RSK undoes all three.
            game.press(Emulator.RSK);
            assertEquals(10, game.num("campaignsOpen"));
            assertEquals(100, game.num("startingEvasion"));
            assertEquals(false, game.get("tipsEnabled"));
            game.press(Emulator.RSK);
            assertEquals(0, game.num("campaignsOpen"));
            assertEquals(true, game.get("tipsEnabled"));
            // Veteran switched on again and NEW GAME chosen: the story follows and every soldier
            // keeps evasion 100.
            game.press(Emulator.RSK);
            game.press(Emulator.NUM5);
            assertEquals(32, game.screen());
            assertEquals(10, game.num("campaignsOpen"));
            assertEquals(false, game.get("tipsEnabled"));
            for (Object soldier : (Object[]) game.get("soldiers")) {
                assertEquals(100, Emulator.num(soldier, "evasion"));
            }
            game.assertPaintDidNotThrow();
        }
    }

    @Test
    public void menuWrapsBothWaysAndQuitDestroysTheMidlet() throws Exception {
        try (Emulator game = new Emulator()) {
            game.toMainMenu();
            // UP from row 0 wraps to 5, so the menu has six rows, and the last one quits.
            game.pressAction(Emulator.UP);
            assertEquals(5, game.num("menuRow"));
            game.pressAction(Emulator.DOWN);
            assertEquals(0, game.num("menuRow"));
            game.pressAction(Emulator.UP);
            // Once the MIDlet is gone the canvas paints no more frames, so press() would wait.
            Method keyPressed = game.canvas.getClass().getMethod("keyPressed", int.class);
            // keyPressed is called directly with no frame wait, because no frames follow once the
            // MIDlet is destroyed.
            keyPressed.invoke(game.canvas, game.action(Emulator.FIRE));
            Field destroyed = game.loader.loadClass("javax.microedition.midlet.MIDlet").getDeclaredField("destroyed");
            destroyed.setAccessible(true);
            // Polls the MIDlet's destroyed flag for about 2 seconds, in steps of 10 ms.
            for (int i = 0; i < 200 && !(Boolean) destroyed.get(game.midlet); i++) {
                Thread.sleep(10);
            }
            assertEquals(true, destroyed.get(game.midlet));
            game.assertPaintDidNotThrow();
        }
    }
}
