import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class SaveTest {

    /** Main menu to the battle of campaign 1: new game, intro, town, four recruits, campaign, GO. */
    static void toBattle(Emulator game) throws Exception {
        game.toTown(false).closeTownHint();
        game.press(Emulator.NUM5); // RECRUIT PATRIOTS
        assertTrue(game.waitScreen(8, 3000));
        for (int i = 0; i < 4; i++) {
            game.press(Emulator.NUM5).pressAction(Emulator.RIGHT);
        }
        game.press(Emulator.LSK);
        assertTrue(game.waitScreen(6, 3000));
        for (int i = 0; i < 4; i++) {
            game.pressAction(Emulator.RIGHT);
        }
        game.press(Emulator.NUM5); // CHOOSE YOUR CAMPAIGN
        assertTrue(game.waitScreen(9, 3000));
        game.press(Emulator.NUM5); // campaign 1, "MISSION SELECTED" for 2 s
        assertTrue(game.waitScreen(6, 4000));
        game.closeTownHint();
        game.pressAction(Emulator.RIGHT);
        game.press(Emulator.NUM5); // GO
        assertTrue(game.waitScreen(11, 3000));
        game.press(Emulator.NUM5); // closes the controls overlay
        playerTurn(game);
    }

    /** Waits out the redcoats' round: the battle screen in the patriots' turn. */
    static void playerTurn(Emulator game) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!(game.screen() == 11 && game.num("turnPhase") == 1)) {
            assertTrue("no patriots' turn, screen " + game.screen(), System.currentTimeMillis() < end);
            game.frames(1);
        }
    }

    /** RSK ends the turn; returns when the patriots' next turn has begun. */
    static void endTurn(Emulator game) throws Exception {
        game.press(Emulator.RSK);
        for (int i = 0; i < 100 && game.num("turnPhase") == 1; i++) {
            game.frames(1);
        }
        playerTurn(game);
    }

    /** 1 cycles through the squad until the named patriot is the one controlled. */
    static void control(Emulator game, String name) throws Exception {
        for (int i = 0; i < 4 && !name.equals(Emulator.member(game.get("activeSoldier"), "name")); i++) {
            game.press(Emulator.NUM1);
        }
        assertEquals(name, Emulator.member(game.get("activeSoldier"), "name"));
    }

    /** Moves the pause menu's cursor down to the given row and picks it. */
    static void pick(Emulator game, int row) throws Exception {
        for (int i = game.num("dialogCursor"); i < row; i++) {
            game.pressAction(Emulator.DOWN);
        }
        game.press(Emulator.NUM5);
    }

    @Test
    public void pauseMenuSavesLeavesForOptionsAndHelpAndBackAndExitsToMain() throws Exception {
        try (Emulator game = new Emulator()) {
            game.toMainMenu();
            toBattle(game);
            game.press(Emulator.STAR);
            assertEquals(52, game.screen());
            assertEquals(0, game.num("fadeLevel"));
            pick(game, 0);
            assertEquals("GAME HAS BEEN SAVED", 1, game.num("fadeLevel"));
            assertEquals(52, game.screen());

            pick(game, 2);
            assertEquals(3, game.screen());
            Object difficulty = game.get("difficulty3");
            game.pressAction(Emulator.LEFT).pressAction(Emulator.RIGHT).pressAction(Emulator.RIGHT);
            assertEquals("difficulty is locked", difficulty, game.get("difficulty3"));
            game.press(Emulator.NUM5);
            assertEquals(52, game.screen());

            pick(game, 3);
            assertEquals(4, game.screen());
            game.press(Emulator.NUM5);
            assertEquals(52, game.screen());

            pick(game, 4);
            assertEquals(11, game.screen());

            game.press(Emulator.STAR);
            assertEquals("the old save message is gone", 0, game.num("fadeLevel"));
            Object[] soldiers = (Object[]) game.get("soldiers");
            pick(game, 1);
            assertEquals(2, game.screen());
            assertTrue(((Vector<?>) game.get("units")).isEmpty());
            for (Object s : soldiers) {
                assertEquals("picked for the squad", (byte) 0, Emulator.member(s, "sleepTimer"));
            }
            game.assertPaintDidNotThrow();
        }
    }

    @Test
    public void loadGameWithNothingSavedStaysOnTheMainMenu() throws Exception {
        try (Emulator game = new Emulator()) {
            game.toMainMenu();
            game.pressAction(Emulator.DOWN).press(Emulator.NUM5);
            game.frames(5);
            assertEquals(2, game.screen());
            game.assertPaintDidNotThrow();
        }
    }

    /** What the save holds and the battle shows, as text, for the fields an enemy turn leaves alone. */
    static List<String> battle(Emulator game) throws Exception {
        List<String> out = new ArrayList<>();
        for (String f : new String[] {"missionNumber", "mapWidth", "mapHeight", "gold", "lives", "difficulty2", "bombFlag", "squadSize"}) {
            out.add(f + "=" + game.get(f));
        }
        out.add("evac=" + Arrays.deepToString((Object[]) game.get("evacPoints")));
        Object map = game.get("map");
        out.add("tiles=" + Arrays.deepToString((Object[]) Emulator.member(map, "tiles")));
        out.add("visited=" + Arrays.deepToString((Object[]) Emulator.member(map, "visited")));
        for (Object s : (Vector<?>) game.get("units")) {
            out.add("patriot " + fields(s, "name", "tileX", "tileY", "pathLength", "sleepTimer", "range", "maxHealth",
                    "attackPower", "reloadTime", "stepTime", "health", "startY", "frames", "homeX", "ammo", "frameRate",
                    "sequence", "moveDelay", "bobbing"));
        }
        for (Object e : (Object[]) game.get("enemies")) {
            out.add("redcoat " + fields(e, "tileX", "tileY", "startX", "barWidth", "behavior"));
        }
        for (Object b : (Vector<?>) game.get("buildings")) {
            out.add("building " + fields(b, "id", "x", "y", "width", "height", "rigged", "countdown", "isTarget", "items"));
        }
        for (Object slot : (Vector<?>) game.get("eventQueue")) {
            out.add("item " + fields(slot, "index", "offset"));
        }
        return out;
    }

    private static String fields(Object o, String... names) throws Exception {
        StringBuilder b = new StringBuilder();
        for (String n : names) {
            Object v = Emulator.member(o, n);
            b.append(n).append('=').append(v instanceof byte[] ? Arrays.toString((byte[]) v) : String.valueOf(v)).append(' ');
        }
        return b.toString();
    }

    @Test
    public void battleSavedFromThePauseMenuLoadsBackAfterARestart() throws Exception {
        try (Emulator first = new Emulator()) {
            first.toMainMenu();
            first.press(Emulator.RSK); // veteran: ten campaigns open, kept in the save as lives
            toBattle(first);
            first.press(Emulator.STAR);
            pick(first, 0);
            pick(first, 4);
            first.pressAction(Emulator.LEFT, 1);
            first.press(Emulator.STAR);
            pick(first, 0); // the second save overwrites the first
            assertEquals(1, first.num("fadeLevel"));
            List<String> saved = battle(first);

            try (Emulator game = first.restart()) {
                game.toMainMenu();
                game.pressAction(Emulator.DOWN).press(Emulator.NUM5); // LOAD GAME
                // Loaded into the battle; the redcoats' round comes first (turnPhase is not saved).
                assertTrue(game.waitScreen(11, 5000));
                assertEquals(String.join("\n", saved), String.join("\n", battle(game)));
                assertEquals((byte) 10, game.get("lives"));
                game.assertPaintDidNotThrow();
            }
        }
    }

    @Test
    public void blowingUpTheTargetHouseWinsCampaignOneAndSavesTheGame() throws Exception {
        try (Emulator game = new Emulator()) {
            game.toMainMenu();
            game.press(Emulator.RSK); // veteran: no tutorial
            toBattle(game);
            // B. SHERMAN starts at (14,15); the target house covers (2,2)-(3,3); 3 AP a tile, 25 a turn.
            control(game, "B. SHERMAN");
            game.pressAction(Emulator.LEFT, 8);
            endTurn(game);
            control(game, "B. SHERMAN");
            game.pressAction(Emulator.LEFT, 1);
            game.pressAction(Emulator.UP, 7);
            endTurn(game);
            control(game, "B. SHERMAN");
            game.pressAction(Emulator.UP, 5);
            game.pressAction(Emulator.LEFT, 1);
            endTurn(game);
            control(game, "B. SHERMAN");
            game.pressAction(Emulator.LEFT); // into the house at (3,3)
            assertEquals(30, game.screen());
            game.pressAction(Emulator.UP).pressAction(Emulator.UP).press(Emulator.NUM5); // BOMB
            assertTrue(game.waitScreen(11, 3000));
            game.pressAction(Emulator.RIGHT, 1); // out of the blast
            endTurn(game);
            endTurn(game);
            assertEquals("no save before the win", 0, game.num("fadeLevel"));
            endTurn(game); // the fuse reaches 0: the house blows up; the end-of-round check finds the win
            assertEquals((byte) 1, game.get("bombFlag"));
            assertEquals("GAME HAS BEEN SAVED", 1, game.num("fadeLevel"));
            game.assertPaintDidNotThrow();
        }
    }
}
