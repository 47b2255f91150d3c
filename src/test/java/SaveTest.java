/*
 * Checks the battle's pause menu rows, and that a battle saved there comes back the same after a
 * restart. Each test reaches the battle through toBattle, opens the pause menu with STAR and
 * chooses rows with pick. battle turns the saved fields of the game, map, patriots, redcoats,
 * buildings and owned items into lines of text. A save taken before the restart and the state
 * after loading can then be compared as one string.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class SaveTest {

    /** Main menu to the battle of campaign 1, the controls overlay closed, in the patriots' turn. */
    static void toBattle(Emulator game) throws Exception {
        // Runs from wherever the caller left the game, which is the main menu in every test here.
        // false selects the non-veteran setup, and NUM5 closes the controls overlay.
        BattleTest.toBattle(game.toTown(false), 1, false);
        game.press(Emulator.NUM5);
        MissionTest.waitPlayerTurn(game);
    }

    /** Moves the pause menu's cursor down to the given row and picks it. */
    static void pick(Emulator game, int row) throws Exception {
        // Only moves down from the current dialogCursor. A row at or above the cursor is therefore
        // picked wherever the cursor already is.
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
            assertEquals(0, game.num("saveResult"));
            pick(game, 0);
            // Saving keeps the pause menu open on screen 52 and sets saveResult to 1.
            assertEquals("GAME HAS BEEN SAVED", 1, game.num("saveResult"));
            assertEquals(52, game.screen());

            pick(game, 2);
            assertEquals(3, game.screen());
            Object difficulty = game.get("difficultyLevel");
            // LEFT, RIGHT, RIGHT would change an unlocked difficulty. The assert checks that it is
            // unchanged inside a battle.
            game.pressAction(Emulator.LEFT).pressAction(Emulator.RIGHT).pressAction(Emulator.RIGHT);
            assertEquals("difficulty is locked", difficulty, game.get("difficultyLevel"));
            game.press(Emulator.NUM5);
            assertEquals(52, game.screen());

            pick(game, 3);
            assertEquals(4, game.screen());
            game.press(Emulator.NUM5);
            assertEquals(52, game.screen());

            // Row 4 closes the pause menu and returns to the battle screen.
            pick(game, 4);
            assertEquals(11, game.screen());

            game.press(Emulator.STAR);
            // Reopening the pause menu resets saveResult to 0.
            assertEquals("the old save message is gone", 0, game.num("saveResult"));
            Object[] soldiers = (Object[]) game.get("soldiers");
            // Row 1 leaves for the main menu (screen 2). The assert checks that the unit Vector is
            // emptied and every soldier's inSquad is reset to 0.
            pick(game, 1);
            assertEquals(2, game.screen());
            assertTrue(((Vector<?>) game.get("units")).isEmpty());
            for (Object s : soldiers) {
                assertEquals("picked for the squad", (byte) 0, Emulator.member(s, "inSquad"));
            }
            game.assertPaintDidNotThrow();
        }
    }

    @Test
    public void loadGameWithNothingSavedStaysOnTheMainMenu() throws Exception {
        try (Emulator game = new Emulator()) {
            game.toMainMenu();
            // DOWN then NUM5 picks LOAD GAME.
            game.pressAction(Emulator.DOWN).press(Emulator.NUM5);
            game.frames(5);
            assertEquals(2, game.screen());
            assertEquals("the cursor is back on the first row", 0, game.num("menuRow"));
            game.assertPaintDidNotThrow();
        }
    }

    /** What the save holds and the battle shows, as text, for the fields an enemy turn leaves alone. */
    static List<String> battle(Emulator game) throws Exception {
        List<String> out = new ArrayList<>();
        // Game-wide fields come first, each read by name and printed with String.valueOf.
        for (String f : new String[] {"missionNumber", "mapWidth", "mapHeight", "gold", "campaignsOpen", "patriotIndex", "missionEndPhase", "squadSize"}) {
            out.add(f + "=" + game.get(f));
        }
        out.add("evac=" + Arrays.deepToString((Object[]) game.get("evacPoints")));
        Object map = game.get("map");
        out.add("tiles=" + Arrays.deepToString((Object[]) Emulator.member(map, "tiles")));
        out.add("kegMarks=" + Arrays.deepToString((Object[]) Emulator.member(map, "kegMarks")));
        for (Object s : (Vector<?>) game.get("units")) {
            out.add("patriot " + fields(s, "name", "tileX", "tileY", "faceIndex", "inSquad", "range", "damage",
                    "luck", "accuracy", "stealth", "evasion", "maxHitPoints", "morale", "selectedItemSlot", "aim", "moveCost",
                    "itemSlots", "goldShare", "wading"));
        }
        for (Object e : (Object[]) game.get("enemies")) {
            out.add("redcoat " + fields(e, "tileX", "tileY", "id", "hitPoints", "behavior"));
        }
        for (Object b : (Vector<?>) game.get("buildings")) {
            out.add("building " + fields(b, "id", "x", "y", "width", "height", "rigged", "countdown", "isTarget", "items"));
        }
        for (Object slot : (Vector<?>) game.get("ownedItems")) {
            out.add("item " + fields(slot, "itemId", "count"));
        }
        return out;
    }

    /**
     * Byte arrays are printed by their contents, since String.valueOf on an array gives its
     * identity, which two runs would not share.
     */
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
            // One step left changes the patriot's tile, so the state compared below is the second
            // save's, not the first's.
            first.pressAction(Emulator.LEFT, 1);
            first.press(Emulator.STAR);
            pick(first, 0); // the second save overwrites the first
            assertEquals(1, first.num("saveResult"));
            List<String> saved = battle(first);

            // A fresh emulator from restart shares no memory with the first game, so equal text
            // shows that the state came back through the save.
            try (Emulator game = first.restart()) {
                game.toMainMenu();
                game.pressAction(Emulator.DOWN).press(Emulator.NUM5); // LOAD GAME
                // Loaded into the battle; the redcoats' round comes first (turnPhase is not saved).
                assertTrue(game.waitScreen(11, 5000));
                assertEquals(String.join("\n", saved), String.join("\n", battle(game)));
                game.assertPaintDidNotThrow();
            }
        }
    }
}
