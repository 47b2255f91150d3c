import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;

/** Battles: houses and kegs, end of turn, the redcoats' turn, each kind of victory, debrief and ending. */
public class MissionTest {

    /**
     * Main menu (veteran setup when asked) to the battle of the given mission: NEW GAME, intro, the
     * first four patriots, the campaign, GO, and the controls overlay closed.
     */
    static void startMission(Emulator game, int mission, boolean veteran) throws Exception {
        game.toMainMenu();
        if (veteran) {
            game.press(Emulator.RSK);
        }
        game.press(Emulator.NUM5);
        assertTrue(game.waitScreen(32, 3000));
        game.press(Emulator.NUM5);
        assertTrue(game.waitScreen(6, 3000));
        if (!veteran) {
            game.press(Emulator.NUM5); // the town's first-visit hint
        }
        game.press(Emulator.NUM5);
        assertTrue(game.waitScreen(8, 3000));
        for (int i = 0; i < 4; i++) {
            game.press(Emulator.NUM5);
            game.pressAction(Emulator.RIGHT);
        }
        game.press(Emulator.LSK);
        assertTrue(game.waitScreen(6, 3000));
        for (int i = 0; i < 4; i++) {
            game.pressAction(Emulator.RIGHT);
        }
        game.press(Emulator.NUM5);
        assertTrue(game.waitScreen(9, 3000));
        for (int i = 1; i < mission; i++) {
            game.pressAction(Emulator.RIGHT);
        }
        game.press(Emulator.NUM5);
        assertTrue(game.waitScreen(6, 5000));
        game.pressAction(Emulator.RIGHT);
        game.press(Emulator.NUM5);
        assertTrue(game.waitScreen(11, 3000));
        assertEquals(mission, num(game, "missionNumber"));
        game.press(Emulator.NUM5); // controls overlay
    }

    static int num(Object o, String field) throws Exception {
        return ((Number) Emulator.member(o, field)).intValue();
    }

    static int num(Emulator game, String field) throws Exception {
        return ((Number) game.get(field)).intValue();
    }

    static Object unit(Emulator game, int i) throws Exception {
        return ((Vector<?>) game.get("units")).elementAt(i);
    }

    static Object[] enemies(Emulator game) throws Exception {
        return (Object[]) game.get("enemies");
    }

    static Object building(Emulator game, int id) throws Exception {
        return ((Vector<?>) game.get("buildings")).elementAt(id - 1);
    }

    static byte[] items(Object unitOrBuilding, String field) throws Exception {
        return ((byte[]) Emulator.member(unitOrBuilding, field)).clone();
    }

    static boolean playerTurn(Emulator game) throws Exception {
        return game.screen() == 11 && num(game, "turnPhase") == 1;
    }

    static void waitUntil(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
    }

    /** Waits for the player's turn, then a few frames more: the frame that ends the redcoats' turn is still running. */
    static void waitPlayerTurn(Emulator game) throws Exception {
        waitUntil(() -> playerTurn(game), 90000);
        assertTrue("no player turn, screen " + game.screen(), playerTurn(game));
        game.frames(3);
    }

    static void walk(Emulator game, int action, int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            game.pressAction(action);
        }
    }

    /** Makes the given squad member the active one with key 1. */
    static void select(Emulator game, int i) throws Exception {
        for (int k = 0; k < 4 && num(game, "activeIndex") != i; k++) {
            game.press(Emulator.NUM1);
        }
        assertEquals(i, num(game, "activeIndex"));
    }

    /** What one end of turn showed: the screens in order, and the redcoats whose turn came. */
    static final class Round {
        final List<Integer> screens = new ArrayList<>();
        final Set<Integer> redcoats = new HashSet<>();
    }

    static void key(Emulator game, String method, int code) throws Exception {
        Method m = game.canvas.getClass().getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        m.invoke(game.canvas, code);
    }

    /**
     * RSK, then watches until the player's turn is back (or the mission has ended). The watch starts
     * with the key press, as a redcoat with nothing to do hands on within one frame.
     */
    static Round endTurn(Emulator game) throws Exception {
        Round round = new Round();
        key(game, "keyPressed", Emulator.RSK);
        boolean released = false;
        long end = System.currentTimeMillis() + 90000;
        while (System.currentTimeMillis() < end) {
            if (!released && num(game, "turnPhase") == 0) {
                key(game, "keyReleased", Emulator.RSK);
                released = true;
            }
            int screen = game.screen();
            if (round.screens.isEmpty() || round.screens.get(round.screens.size() - 1) != screen) {
                round.screens.add(screen);
            }
            if (num(game, "turnPhase") == 0) {
                round.redcoats.add(num(game, "animIndex"));
            } else if (released && (screen == 11 || screen == 33)) {
                break;
            }
            Thread.sleep(2);
        }
        assertTrue("the turn did not end", released);
        game.frames(3);
        return round;
    }

    @Test
    public void walkingIntoAHouseOpensItsMenuToSearchSwapAndExit() throws Exception {
        try (Emulator game = new Emulator()) {
            startMission(game, 7, true);
            waitPlayerTurn(game);
            Object patriot = unit(game, 0); // on (9, 3), east of house 1
            Object house = building(game, 1);
            assertArrayEquals(new byte[] {20, 13, 21}, items(patriot, "sequence"));
            assertArrayEquals(new byte[] {0, 11, 2}, items(house, "items"));

            game.pressAction(Emulator.LEFT);
            assertEquals(30, game.screen());
            assertEquals(2, num(game, "cursor")); // on EXIT
            assertEquals(25, num(patriot, "barWidth"));
            assertEquals(9, num(patriot, "tileX"));
            game.pressAction(Emulator.UP);
            game.press(Emulator.NUM5); // SEARCH
            assertEquals(34, game.screen());
            assertEquals(22, num(patriot, "barWidth"));
            game.pressAction(Emulator.DOWN);
            game.pressAction(Emulator.DOWN);
            game.press(Emulator.NUM5); // the keg goes to the house's empty slot
            assertArrayEquals(new byte[] {20, 13, 0}, items(patriot, "sequence"));
            assertArrayEquals(new byte[] {21, 11, 2}, items(house, "items"));
            game.press(Emulator.LSK);
            assertEquals(11, game.screen());

            // Without a keg there is no BOMB row: UP from SEARCH wraps to EXIT.
            game.pressAction(Emulator.LEFT);
            assertEquals(30, game.screen());
            assertFalse((Boolean) game.get("hasKeg"));
            game.pressAction(Emulator.UP);
            game.pressAction(Emulator.UP);
            assertEquals(2, num(game, "cursor"));
            game.press(Emulator.NUM5);
            assertEquals(11, game.screen());

            game.pressAction(Emulator.LEFT);
            game.pressAction(Emulator.UP);
            game.press(Emulator.NUM5);
            assertEquals(34, game.screen());
            assertEquals(19, num(patriot, "barWidth"));
            game.pressAction(Emulator.RIGHT); // the house's side
            game.pressAction(Emulator.DOWN); // its first row, the keg
            game.press(Emulator.NUM5);
            assertArrayEquals(new byte[] {20, 13, 21}, items(patriot, "sequence"));
            assertArrayEquals(new byte[] {0, 11, 2}, items(house, "items"));
            game.press(Emulator.LSK);

            // A keg but 19 AP: BOMB needs 20.
            game.pressAction(Emulator.LEFT);
            game.pressAction(Emulator.UP);
            game.pressAction(Emulator.UP);
            assertEquals(0, num(game, "cursor"));
            game.press(Emulator.NUM5);
            assertFalse((Boolean) game.get("enoughAp"));
            assertTrue(game.waitScreen(11, 3000));
            assertFalse((Boolean) Emulator.member(house, "rigged"));
            assertEquals(19, num(patriot, "barWidth"));
            assertEquals(21, items(patriot, "sequence")[2]);
            game.assertPaintDidNotThrow();
        }
    }

    @Test
    public void aKegInTheTargetHouseCountsDownBlowsUpAndWinsMissionOne() throws Exception {
        try (Emulator game = new Emulator()) {
            startMission(game, 1, false);
            assertEquals(1, num(game, "lives")); // campaign 2 is closed
            waitPlayerTurn(game);
            Object patriot = unit(game, 0);
            // From (14, 16) to (2, 4), below house 1, the target: three turns of eight steps.
            walk(game, Emulator.LEFT, 8);
            endTurn(game);
            walk(game, Emulator.LEFT, 3);
            walk(game, Emulator.UP, 5);
            endTurn(game);
            walk(game, Emulator.UP, 5);
            walk(game, Emulator.LEFT, 1);
            walk(game, Emulator.UP, 2);
            assertEquals(2, num(patriot, "tileX"));
            assertEquals(4, num(patriot, "tileY"));
            endTurn(game);

            game.pressAction(Emulator.UP);
            assertEquals(30, game.screen());
            assertEquals(2, num(game, "cursor")); // the UP that opened the menu does not move it
            game.pressAction(Emulator.UP);
            game.pressAction(Emulator.UP);
            game.press(Emulator.NUM5); // BOMB
            Object house = building(game, 1);
            assertTrue((Boolean) Emulator.member(house, "rigged"));
            assertEquals(5, num(patriot, "barWidth"));
            assertEquals(0, items(patriot, "sequence")[2]);
            assertTrue(game.waitScreen(11, 3000));

            Round first = endTurn(game);
            assertEquals(Arrays.asList(11, 62, 11), first.screens.subList(0, 3)); // "2 TURN(S) LEFT"
            assertEquals(2, num(house, "countdown"));
            Round second = endTurn(game);
            assertEquals(Arrays.asList(11, 62, 11), second.screens.subList(0, 3));
            assertEquals(1, num(house, "countdown"));
            int hitPoints = num(patriot, "homeY");
            game.press(Emulator.RSK);
            assertEquals(62, game.screen());
            assertEquals(0, num(house, "countdown"));
            assertTrue(game.waitScreen(48, 3000));
            byte[][] tiles = (byte[][]) Emulator.member(game.get("map"), "tiles");
            assertArrayEquals(new byte[] {8, 8}, new byte[] {tiles[2][2], tiles[3][3]});
            waitUntil(() -> game.screen() != 48, 10000);
            assertTrue("the blast hurts the patriot next to the house", num(patriot, "homeY") < hitPoints);
            waitPlayerTurn(game);

            // The redcoats' turn after the blast finds the target gone: the closing lines, then the debrief.
            assertEquals(1, num(game, "bombFlag"));
            assertTrue(game.waitScreen(33, 8000));
            assertEquals(1, num(game, "buildingsDestroyed"));
            assertEquals(num(patriot, "homeY") > 0 ? 0 : 1, num(game, "deadSoldiers"));
            game.press(Emulator.NUM5);
            assertEquals(6, game.screen());
            assertEquals(2, num(game, "missionNumber"));
            assertEquals(2, num(game, "lives")); // campaign 2 is open
            game.assertPaintDidNotThrow();
        }
    }

    @Test
    public void redcoatsShootWalkTheirPatrolPayAndHandTheTurnBack() throws Exception {
        try (Emulator game = new Emulator()) {
            startMission(game, 2, true);
            if (num(game, "turnPhase") == 1) {
                game.press(Emulator.RSK);
            }
            // Mission 2: redcoats facing north shoot the patriots on row 1, the patrols in the west walk.
            int attacks = 0, misses = 0, walks = 0;
            int screen = 11, ap = 0, x = 0, y = 0, steps = 0, patriotHp = 0;
            Object enemy = null;
            long end = System.currentTimeMillis() + 60000;
            while (!playerTurn(game) && System.currentTimeMillis() < end) {
                int now = game.screen();
                if (screen == 58 && (num(enemy, "tileX") != x || num(enemy, "tileY") != y)) {
                    steps++;
                    x = num(enemy, "tileX");
                    y = num(enemy, "tileY");
                }
                if (now != screen) {
                    if (now == 56) {
                        enemy = enemies(game)[num(game, "animIndex")];
                        ap = num(enemy, "health");
                        patriotHp = num(game.get("activeSoldier"), "homeY");
                    } else if (now == 57) {
                        attacks++;
                        assertEquals("an attack costs 12 AP", ap - 12, num(enemy, "health"));
                        if ("MISS".equals(game.get("bannerText"))) {
                            misses++;
                            assertEquals(patriotHp, num(game.get("activeSoldier"), "homeY"));
                        } else {
                            assertTrue(num(game.get("activeSoldier"), "homeY") < patriotHp);
                        }
                    } else if (now == 58) {
                        enemy = enemies(game)[num(game, "animIndex")];
                        ap = num(enemy, "health");
                        x = num(enemy, "tileX");
                        y = num(enemy, "tileY");
                        steps = 0;
                    } else if (screen == 58) {
                        walks++;
                        assertTrue("the walk ends when no step can be paid", num(enemy, "health") < 4);
                        assertEquals("a step costs 4 AP", ap - 4 * steps, num(enemy, "health"));
                    }
                    screen = now;
                }
                Thread.sleep(2);
            }
            assertTrue(playerTurn(game));
            assertTrue("attacks " + attacks, attacks >= 4);
            assertTrue("walks " + walks, walks >= 2);
            assertTrue("veteran patriots dodge some shots", misses > 0);
            for (Object e : enemies(game)) {
                assertEquals(20, num(e, "health"));
            }
            assertEquals(25, num(unit(game, 0), "barWidth"));
            game.assertPaintDidNotThrow();
        }
    }

    @Test
    public void missionNineIsWonWhenEveryPatriotStandsOnAnExit() throws Exception {
        try (Emulator game = new Emulator()) {
            startMission(game, 9, true);
            waitPlayerTurn(game);
            // From (15..16, 4..5) to the exits (1..2, 5..6), eight steps a turn each.
            for (int i = 0; i < 4; i++) {
                select(game, i);
                walk(game, Emulator.LEFT, 8);
            }
            endTurn(game);
            assertEquals(0, num(game, "bombFlag"));
            select(game, 1);
            walk(game, Emulator.LEFT, 6);
            select(game, 0);
            walk(game, Emulator.LEFT, 5);
            walk(game, Emulator.DOWN, 1);
            select(game, 3);
            walk(game, Emulator.DOWN, 1);
            walk(game, Emulator.LEFT, 7);
            select(game, 2);
            walk(game, Emulator.DOWN, 2);
            walk(game, Emulator.LEFT, 6);
            int[][] exits = {{2, 5}, {1, 5}, {2, 6}, {1, 6}};
            for (int i = 0; i < 4; i++) {
                assertEquals(exits[i][0], num(unit(game, i), "tileX"));
                assertEquals(exits[i][1], num(unit(game, i), "tileY"));
            }
            assertEquals(0, num(game, "bombFlag"));
            endTurn(game);
            assertEquals(1, num(game, "bombFlag"));
            assertTrue(game.waitScreen(33, 8000));
            assertEquals(0, num(game, "deadSoldiers"));
            game.assertPaintDidNotThrow();
        }
    }

    @Test
    public void searchingHouseNineWinsMissionThree() throws Exception {
        try (Emulator game = new Emulator()) {
            startMission(game, 3, true);
            waitPlayerTurn(game);
            Object patriot = unit(game, 0);
            // From (3, 16) to (18, 2), under house 9 in the north-east corner, by the south and east
            // edges, which no redcoat watches; the others hide in the south-west corner.
            walk(game, Emulator.UP, 1);
            walk(game, Emulator.RIGHT, 4);
            walk(game, Emulator.DOWN, 2);
            walk(game, Emulator.RIGHT, 1);
            select(game, 2);
            walk(game, Emulator.DOWN, 1);
            walk(game, Emulator.LEFT, 2);
            select(game, 1);
            walk(game, Emulator.LEFT, 1);
            walk(game, Emulator.DOWN, 2);
            walk(game, Emulator.LEFT, 1);
            endTurn(game);
            select(game, 0);
            walk(game, Emulator.RIGHT, 8);
            endTurn(game);
            walk(game, Emulator.RIGHT, 2);
            walk(game, Emulator.UP, 5);
            endTurn(game);
            walk(game, Emulator.UP, 8);
            endTurn(game);
            walk(game, Emulator.UP, 2);
            assertEquals(18, num(patriot, "tileX"));
            assertEquals(2, num(patriot, "tileY"));
            assertEquals(0, num(game, "bombFlag"));
            game.pressAction(Emulator.UP);
            assertEquals(30, game.screen());
            assertEquals(9, num(game, "animCount"));
            game.pressAction(Emulator.UP);
            game.press(Emulator.NUM5); // SEARCH
            assertEquals(1, num(game, "bombFlag"));
            assertEquals(1, num(game, "bombUsed")); // "WE'VE FOUND ..."
            assertEquals(11, game.screen());
            assertTrue(game.waitScreen(33, 8000));
            game.assertPaintDidNotThrow();
        }
    }

    /**
     * Every patriot in turn: aims (#) and shoots with the musket in slot 2 while AP lasts, or steps
     * towards the nearest redcoat when none is in sight; then ends the turn. Each redcoat still alive
     * at the end of a turn must get its turn.
     */
    static void killEveryRedcoat(Emulator game) throws Exception {
        long end = System.currentTimeMillis() + 300000;
        while (num(game, "bombFlag") == 0 && System.currentTimeMillis() < end) {
            waitPlayerTurn(game);
            for (int i = 0; i < 4; i++) {
                Object patriot = unit(game, i);
                if (num(patriot, "homeY") <= 0) {
                    continue;
                }
                select(game, i);
                while (num(patriot, "homeX") != 1) {
                    game.press(Emulator.NUM3);
                }
                for (int guard = 0; guard < 12 && num(patriot, "barWidth") >= 9 && alive(game).size() > 0; guard++) {
                    game.press(Emulator.POUND);
                    if (num(game, "targetMode") != 1) {
                        game.press(Emulator.POUND); // the search starts again from the first redcoat
                    }
                    if (num(game, "targetMode") == 1) {
                        game.press(Emulator.NUM5);
                        waitUntil(() -> game.screen() == 11 && num(game, "targetMode") == 0, 10000);
                        continue;
                    }
                    if (!stepTowardsNearest(game, patriot)) {
                        break;
                    }
                }
            }
            Set<Integer> alive = alive(game);
            Round round = endTurn(game);
            assertTrue("redcoats " + alive + " act, those that did " + round.redcoats, round.redcoats.containsAll(alive));
        }
    }

    static Set<Integer> alive(Emulator game) throws Exception {
        Set<Integer> alive = new HashSet<>();
        Object[] enemies = enemies(game);
        for (int i = 0; i < enemies.length; i++) {
            if (num(enemies[i], "barWidth") > 0) {
                alive.add(i);
            }
        }
        return alive;
    }

    static boolean stepTowardsNearest(Emulator game, Object patriot) throws Exception {
        int px = num(patriot, "tileX"), py = num(patriot, "tileY"), dx = 0, dy = 0, best = 99;
        for (Object e : enemies(game)) {
            int ex = num(e, "tileX") - px, ey = num(e, "tileY") - py;
            if (num(e, "barWidth") > 0 && Math.abs(ex) + Math.abs(ey) < best) {
                best = Math.abs(ex) + Math.abs(ey);
                dx = ex;
                dy = ey;
            }
        }
        int horizontal = dx > 0 ? Emulator.RIGHT : Emulator.LEFT, vertical = dy > 0 ? Emulator.DOWN : Emulator.UP;
        for (int action : Math.abs(dx) >= Math.abs(dy) ? new int[] {horizontal, vertical} : new int[] {vertical, horizontal}) {
            game.pressAction(action);
            if (num(patriot, "tileX") != px || num(patriot, "tileY") != py) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void shootingEveryRedcoatWinsMissionTenAndEndsTheCampaign() throws Exception {
        try (Emulator game = new Emulator()) {
            startMission(game, 10, true);
            Object[] soldiers = (Object[]) game.get("soldiers");
            int purse = num(soldiers[0], "moveDelay");
            killEveryRedcoat(game);
            assertEquals(0, alive(game).size());
            assertEquals(1, num(game, "bombFlag"));
            assertTrue(game.waitScreen(33, 8000));
            assertEquals(24, num(game, "deadCount"));
            int gold = num(game, "gold");
            assertTrue("gold " + gold, gold >= 24 * 6);
            game.press(Emulator.NUM5);
            assertEquals(purse + gold, num(soldiers[0], "moveDelay"));
            assertEquals(98, game.screen());
            game.press(Emulator.NUM5);
            assertEquals(2, game.screen());
            game.assertPaintDidNotThrow();
        }
    }
}
