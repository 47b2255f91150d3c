/*
 * Plays whole battles through the Emulator and checks their rules against game fields read by
 * name. The rules covered are the house menu and its item swap, a keg's countdown and blast, what
 * the redcoats' turn costs, and four ways a mission is won: blowing up the target, reaching the
 * exits, searching a house, and shooting every redcoat. Each test calls startMission, waits for
 * the player's turn, moves patriots with pressAction and hands over with endTurn. endTurn records
 * the screens seen until control comes back. Routes and item values are fixed per mission, so the
 * asserted tiles follow from each map's start positions.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        // The false argument goes straight to BattleTest.toBattle. The missionNumber check below
        // confirms that the requested mission is the one loaded.
        BattleTest.toBattle(game.toMainMenu().toTown(veteran), mission, false);
        assertEquals(mission, game.num("missionNumber"));
        game.press(Emulator.NUM5); // controls overlay
    }

    /**
     * Patriots sit in a Vector in squad order. elementAt throws if the squad holds fewer than i +
     * 1 units.
     */
    static Object unit(Emulator game, int i) throws Exception {
        return ((Vector<?>) game.get("units")).elementAt(i);
    }

    /**
     * Redcoats sit in a plain array, and enemyTurnIndex indexes it directly, as endTurn and the
     * redcoat test rely on.
     */
    static Object[] enemies(Emulator game) throws Exception {
        return (Object[]) game.get("enemies");
    }

    /**
     * Building ids count from 1 while the Vector counts from 0, so building 1 is element 0.
     */
    static Object building(Emulator game, int id) throws Exception {
        return ((Vector<?>) game.get("buildings")).elementAt(id - 1);
    }

    static byte[] items(Object unitOrBuilding, String field) throws Exception {
        // The clone is a snapshot. Later asserts compare against the values at this moment, not
        // the live array that the game keeps changing.
        return ((byte[]) Emulator.member(unitOrBuilding, field)).clone();
    }

    static boolean playerTurn(Emulator game) throws Exception {
        // Screen 11 alone is not enough, because the battle screen also shows while turnPhase is
        // 0, which endTurn treats as the redcoats' turn.
        return game.screen() == 11 && game.num("turnPhase") == 1;
    }

    /**
     * Polls every 2 ms and returns quietly on timeout. Callers that need the condition assert it
     * themselves afterwards.
     */
    static void waitUntil(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
    }

    /** Waits for the player's turn, then a few frames more: the frame that ends the redcoats' turn is still running. */
    static void waitPlayerTurn(Emulator game) throws Exception {
        // Allows 90 seconds, enough for a whole redcoat turn to play out.
        waitUntil(() -> playerTurn(game), 90000);
        assertTrue("no player turn, screen " + game.screen(), playerTurn(game));
        game.frames(3);
    }

    /** Makes the given squad member the active one with key 1. */
    static void select(Emulator game, int i) throws Exception {
        // Key 1 steps activeIndex on. Four presses cover a four-patriot squad from any start, and
        // the assert catches an index that cannot be reached.
        for (int k = 0; k < 4 && game.num("activeIndex") != i; k++) {
            game.press(Emulator.NUM1);
        }
        assertEquals(i, game.num("activeIndex"));
    }

    /** What one end of turn showed: the screens in order, and the redcoats whose turn came. */
    static final class Round {
        /**
         * A screen is added only when it differs from the last entry, so many frames of one screen
         * count once.
         */
        final List<Integer> screens = new ArrayList<>();
        /**
         * Holds each enemyTurnIndex seen while turnPhase is 0, so duplicates from repeated polls
         * collapse.
         */
        final Set<Integer> redcoats = new HashSet<>();
    }

    /**
     * RSK, then watches until the player's turn is back (or the mission has ended). The watch starts
     * with the key press, as a redcoat with nothing to do hands on within one frame.
     */
    static Round endTurn(Emulator game) throws Exception {
        Round round = new Round();
        game.call("keyPressed", Emulator.RSK);
        boolean released = false;
        long end = System.currentTimeMillis() + 90000;
        while (System.currentTimeMillis() < end) {
            // RSK is released on the first poll that sees turnPhase 0, which marks the start of
            // the redcoats' turn. If that never happens, the loop cannot break and the assert
            // below fails after 90 seconds.
            if (!released && game.num("turnPhase") == 0) {
                game.call("keyReleased", Emulator.RSK);
                released = true;
            }
            int screen = game.screen();
            // For example, polls reading 11, 11, 62, 62, 11 record as 11, 62, 11.
            if (round.screens.isEmpty() || round.screens.get(round.screens.size() - 1) != screen) {
                round.screens.add(screen);
            }
            if (game.num("turnPhase") == 0) {
                round.redcoats.add(game.num("enemyTurnIndex"));
            } else if (released && (screen == 11 || screen == 33)) {
                break;
            }
            Thread.sleep(2);
        }
        assertTrue("the turn did not end", released);
        // Same three-frame margin as waitPlayerTurn, so the frame that handed the turn back has
        // finished.
        game.frames(3);
        return round;
    }

    @Test
    public void walkingIntoAHouseOpensItsMenuToSearchSwapAndExit() throws Exception {
        try (Emulator game = new Emulator()) {
            // Veteran mission 7 puts patriot 0 beside house 1. Both hold the fixed items asserted
            // below, with 21 as the keg.
            startMission(game, 7, true);
            waitPlayerTurn(game);
            Object patriot = unit(game, 0); // on (9, 3), east of house 1
            Object house = building(game, 1);
            assertArrayEquals(new byte[] {20, 13, 21}, items(patriot, "itemSlots"));
            assertArrayEquals(new byte[] {0, 11, 2}, items(house, "items"));

            // Walking into the house opens its menu, screen 30, without moving the patriot or
            // spending AP: tileX stays 9 and AP stays 25.
            game.pressAction(Emulator.LEFT);
            assertEquals(30, game.screen());
            assertEquals(2, game.num("cursor")); // on EXIT
            assertEquals(25, Emulator.num(patriot, "actionPoints"));
            assertEquals(9, Emulator.num(patriot, "tileX"));
            game.pressAction(Emulator.UP);
            game.press(Emulator.NUM5); // SEARCH
            assertEquals(34, game.screen());
            // Opening SEARCH costs 3 AP, taking 25 to 22.
            assertEquals(22, Emulator.num(patriot, "actionPoints"));
            // Two DOWNs reach the patriot's third slot. Picking it swaps the keg (21) with the
            // house's first slot, which held 0.
            game.pressAction(Emulator.DOWN);
            game.pressAction(Emulator.DOWN);
            game.press(Emulator.NUM5); // the keg goes to the house's empty slot
            assertArrayEquals(new byte[] {20, 13, 0}, items(patriot, "itemSlots"));
            assertArrayEquals(new byte[] {21, 11, 2}, items(house, "items"));
            game.press(Emulator.LSK);
            assertEquals(11, game.screen());

            // Without a keg there is no BOMB row: UP from SEARCH wraps to EXIT.
            game.pressAction(Emulator.LEFT);
            // hasKeg is false now that the keg is in the house, which is why two UPs from SEARCH
            // land on EXIT at cursor 2.
            assertEquals(30, game.screen());
            assertFalse((Boolean) game.get("hasKeg"));
            game.pressAction(Emulator.UP);
            game.pressAction(Emulator.UP);
            assertEquals(2, game.num("cursor"));
            game.press(Emulator.NUM5);
            assertEquals(11, game.screen());

            game.pressAction(Emulator.LEFT);
            game.pressAction(Emulator.UP);
            game.press(Emulator.NUM5);
            assertEquals(34, game.screen());
            // A second SEARCH costs another 3 AP, taking 22 to 19.
            assertEquals(19, Emulator.num(patriot, "actionPoints"));
            game.pressAction(Emulator.RIGHT); // the house's side
            game.pressAction(Emulator.DOWN); // its first row, the keg
            game.press(Emulator.NUM5);
            // Picking the house's keg swaps it back, so both arrays match their starting values.
            assertArrayEquals(new byte[] {20, 13, 21}, items(patriot, "itemSlots"));
            assertArrayEquals(new byte[] {0, 11, 2}, items(house, "items"));
            game.press(Emulator.LSK);

            // A keg but 19 AP: BOMB needs 20.
            game.pressAction(Emulator.LEFT);
            game.pressAction(Emulator.UP);
            game.pressAction(Emulator.UP);
            // With the keg back, two UPs from EXIT reach the BOMB row at cursor 0.
            assertEquals(0, game.num("cursor"));
            // The enoughAp check fails at 19 AP. The menu closes back to screen 11 with no AP
            // spent, the house not rigged and the keg still in slot 2.
            game.press(Emulator.NUM5);
            assertFalse((Boolean) game.get("enoughAp"));
            assertTrue(game.waitScreen(11, 3000));
            assertFalse((Boolean) Emulator.member(house, "rigged"));
            assertEquals(19, Emulator.num(patriot, "actionPoints"));
            assertEquals(21, items(patriot, "itemSlots")[2]);
            game.assertPaintDidNotThrow();
        }
    }

    @Test
    public void aKegInTheTargetHouseCountsDownBlowsUpAndWinsMissionOne() throws Exception {
        try (Emulator game = new Emulator()) {
            // Mission 1 uses the non-veteran setup.
            startMission(game, 1, false);
            waitPlayerTurn(game);
            Object patriot = unit(game, 0);
            // From (14, 16) to (2, 4), below house 1, the target: three turns of eight steps.
            game.pressAction(Emulator.LEFT, 8);
            endTurn(game);
            game.pressAction(Emulator.LEFT, 3);
            game.pressAction(Emulator.UP, 5);
            endTurn(game);
            game.pressAction(Emulator.UP, 5);
            game.pressAction(Emulator.LEFT, 1);
            game.pressAction(Emulator.UP, 2);
            // The assert confirms the route ends at (2, 4), directly below house 1.
            assertEquals(2, Emulator.num(patriot, "tileX"));
            assertEquals(4, Emulator.num(patriot, "tileY"));
            endTurn(game);

            // The house is north of (2, 4), so UP opens its menu rather than moving the patriot.
            game.pressAction(Emulator.UP);
            assertEquals(30, game.screen());
            assertEquals(2, game.num("cursor")); // the UP that opened the menu does not move it
            // Starting from EXIT with a keg held, the first UP reaches SEARCH and the second
            // reaches BOMB.
            game.pressAction(Emulator.UP);
            game.pressAction(Emulator.UP);
            game.press(Emulator.NUM5); // BOMB
            Object house = building(game, 1);
            assertTrue((Boolean) Emulator.member(house, "rigged"));
            // After BOMB only 5 AP remain and the keg slot is cleared to 0, while the house is
            // marked rigged.
            assertEquals(5, Emulator.num(patriot, "actionPoints"));
            assertEquals(0, items(patriot, "itemSlots")[2]);
            assertTrue(game.waitScreen(11, 3000));

            // Each of the next two ends of turn starts with screen 62 between two battle screens
            // and lowers the countdown by one: 2 after the first, 1 after the second.
            Round first = endTurn(game);
            assertEquals(Arrays.asList(11, 62, 11), first.screens.subList(0, 3)); // "2 TURN(S) LEFT"
            assertEquals(2, Emulator.num(house, "countdown"));
            Round second = endTurn(game);
            assertEquals(Arrays.asList(11, 62, 11), second.screens.subList(0, 3));
            assertEquals(1, Emulator.num(house, "countdown"));
            int hitPoints = Emulator.num(patriot, "hitPoints");
            // Nothing is saved while the mission is still running.
            assertEquals("no save before the win", 0, game.num("saveResult"));
            // The third end of turn brings the countdown to 0 on screen 62 at once, followed by
            // the blast on screen 48.
            game.press(Emulator.RSK);
            assertEquals(62, game.screen());
            assertEquals(0, Emulator.num(house, "countdown"));
            assertTrue(game.waitScreen(48, 3000));
            byte[][] tiles = (byte[][]) Emulator.member(game.get("map"), "tiles");
            // Two sampled tiles of the house both hold the value 8 after the blast.
            assertArrayEquals(new byte[] {8, 8}, new byte[] {tiles[2][2], tiles[3][3]});
            // Waits until the blast screen has passed before comparing the patriot's hit points
            // with the value taken before it.
            waitUntil(() -> game.screen() != 48, 10000);
            assertTrue("the blast hurts the patriot next to the house", Emulator.num(patriot, "hitPoints") < hitPoints);
            waitPlayerTurn(game);

            // The redcoats' turn after the blast finds the target gone: the closing lines, then the debrief.
            assertEquals(1, game.num("missionEndPhase"));
            assertEquals("GAME HAS BEEN SAVED", 1, game.num("saveResult"));
            assertTrue(game.waitScreen(33, 8000));
            assertEquals(1, game.num("buildingsDestroyed"));
            // If the blast killed the patriot beside the house, it counts as one dead soldier. The
            // expected count therefore follows the patriot's remaining hit points.
            assertEquals(Emulator.num(patriot, "hitPoints") > 0 ? 0 : 1, game.num("deadSoldiers"));
            // Leaving the debrief reaches screen 6, with mission 2 next and two campaigns open.
            game.press(Emulator.NUM5);
            assertEquals(6, game.screen());
            assertEquals(2, game.num("missionNumber"));
            assertEquals(2, game.num("campaignsOpen")); // campaign 2 is open
            game.assertPaintDidNotThrow();
        }
    }

    @Test
    public void redcoatsShootWalkTheirPatrolPayAndHandTheTurnBack() throws Exception {
        try (Emulator game = new Emulator()) {
            // Veteran mission 2. If the battle opens in the player's turn, RSK passes it to the
            // redcoats straight away.
            startMission(game, 2, true);
            if (game.num("turnPhase") == 1) {
                game.press(Emulator.RSK);
            }
            // Mission 2: redcoats facing north shoot the patriots on row 1, the patrols in the west walk.
            int attacks = 0, misses = 0, walks = 0;
            // screen holds the last screen seen. ap, x, y and patriotHp are snapshots of the
            // acting redcoat and the active patriot, taken when an action screen first appears.
            int screen = 11, ap = 0, x = 0, y = 0, steps = 0, patriotHp = 0;
            Object enemy = null;
            long end = System.currentTimeMillis() + 60000;
            while (!playerTurn(game) && System.currentTimeMillis() < end) {
                int now = game.screen();
                // While screen 58 shows, each change of the redcoat's tile counts as one step, so
                // steps ends up as the number of tiles walked.
                if (screen == 58 && (Emulator.num(enemy, "tileX") != x || Emulator.num(enemy, "tileY") != y)) {
                    steps++;
                    x = Emulator.num(enemy, "tileX");
                    y = Emulator.num(enemy, "tileY");
                }
                if (now != screen) {
                    // Screen 56 comes before 57 in an attack. AP and the patriot's hit points are
                    // captured here so that 57 can check the 12 AP cost and whether the shot hit.
                    if (now == 56) {
                        enemy = enemies(game)[game.num("enemyTurnIndex")];
                        ap = Emulator.num(enemy, "actionPoints");
                        patriotHp = Emulator.num(game.get("activeSoldier"), "hitPoints");
                    } else if (now == 57) {
                        attacks++;
                        assertEquals("an attack costs 12 AP", ap - 12, Emulator.num(enemy, "actionPoints"));
                        if ("MISS".equals(game.get("bannerText"))) {
                            misses++;
                            assertEquals(patriotHp, Emulator.num(game.get("activeSoldier"), "hitPoints"));
                        } else {
                            assertTrue(Emulator.num(game.get("activeSoldier"), "hitPoints") < patriotHp);
                        }
                    } else if (now == 58) {
                        enemy = enemies(game)[game.num("enemyTurnIndex")];
                        ap = Emulator.num(enemy, "actionPoints");
                        x = Emulator.num(enemy, "tileX");
                        y = Emulator.num(enemy, "tileY");
                        steps = 0;
                    } else if (screen == 58) {
                        walks++;
                        assertTrue("the walk ends when no step can be paid", Emulator.num(enemy, "actionPoints") < 4);
                        assertEquals("a step costs 4 AP", ap - 4 * steps, Emulator.num(enemy, "actionPoints"));
                    }
                    screen = now;
                }
                Thread.sleep(2);
            }
            assertTrue(playerTurn(game));
            assertTrue("attacks " + attacks, attacks >= 4);
            assertTrue("walks " + walks, walks >= 2);
            assertTrue("veteran patriots dodge some shots", misses > 0);
            // When the turn comes back, every redcoat is refilled to 20 AP and patriot 0 to 25,
            // whatever they spent.
            for (Object e : enemies(game)) {
                assertEquals(20, Emulator.num(e, "actionPoints"));
            }
            assertEquals(25, Emulator.num(unit(game, 0), "actionPoints"));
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
                game.pressAction(Emulator.LEFT, 8);
            }
            endTurn(game);
            // After one turn of walking, no patriot is on an exit yet, so the mission has not
            // ended.
            assertEquals(0, game.num("missionEndPhase"));
            select(game, 1);
            game.pressAction(Emulator.LEFT, 6);
            select(game, 0);
            game.pressAction(Emulator.LEFT, 5);
            game.pressAction(Emulator.DOWN, 1);
            select(game, 3);
            game.pressAction(Emulator.DOWN, 1);
            game.pressAction(Emulator.LEFT, 7);
            select(game, 2);
            game.pressAction(Emulator.DOWN, 2);
            game.pressAction(Emulator.LEFT, 6);
            // Row i holds the exit tile that patriot i must reach. The asserts check that each of
            // the four exits is taken by one patriot.
            int[][] exits = {{2, 5}, {1, 5}, {2, 6}, {1, 6}};
            for (int i = 0; i < 4; i++) {
                assertEquals(exits[i][0], Emulator.num(unit(game, i), "tileX"));
                assertEquals(exits[i][1], Emulator.num(unit(game, i), "tileY"));
            }
            assertEquals(0, game.num("missionEndPhase"));
            // The win is found only at the end of turn: missionEndPhase stays 0 while everyone
            // stands on the exits and turns 1 after endTurn.
            endTurn(game);
            assertEquals(1, game.num("missionEndPhase"));
            assertEquals("GAME HAS BEEN SAVED", 1, game.num("saveResult"));
            assertTrue(game.waitScreen(33, 8000));
            assertEquals(0, game.num("deadSoldiers"));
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
            game.pressAction(Emulator.UP, 1);
            game.pressAction(Emulator.RIGHT, 4);
            game.pressAction(Emulator.DOWN, 2);
            game.pressAction(Emulator.RIGHT, 1);
            // Patriots 2 and 1 step off towards the south-west corner before the first end of
            // turn, while patriot 0 goes on alone.
            select(game, 2);
            game.pressAction(Emulator.DOWN, 1);
            game.pressAction(Emulator.LEFT, 2);
            select(game, 1);
            game.pressAction(Emulator.LEFT, 1);
            game.pressAction(Emulator.DOWN, 2);
            game.pressAction(Emulator.LEFT, 1);
            endTurn(game);
            select(game, 0);
            game.pressAction(Emulator.RIGHT, 8);
            endTurn(game);
            game.pressAction(Emulator.RIGHT, 2);
            game.pressAction(Emulator.UP, 5);
            endTurn(game);
            game.pressAction(Emulator.UP, 8);
            endTurn(game);
            game.pressAction(Emulator.UP, 2);
            // The assert checks that patriot 0 stands at (18, 2), directly below house 9.
            assertEquals(18, Emulator.num(patriot, "tileX"));
            assertEquals(2, Emulator.num(patriot, "tileY"));
            assertEquals(0, game.num("missionEndPhase"));
            // an idle remark comes and goes; the search is timed so that the next one is up when the closing box ends
            waitUntil(() -> (Boolean) game.get("isPaused"), 20000);
            waitUntil(() -> !(Boolean) game.get("isPaused"), 5000);
            game.frames(1);
            // The next remark is due at idleRemarkStart plus randomDelay shifted left by 10, that
            // is randomDelay × 1024 ms. For example, a delay of 5 gives the start plus 5120 ms.
            long remark = (Long) game.get("idleRemarkStart") + ((long) game.num("randomDelay") << 10);
            game.pressAction(Emulator.UP);
            assertEquals(30, game.screen());
            // UP opened the menu of house 9, the one that adjacentBuilding reports.
            assertEquals(9, game.num("adjacentBuilding"));
            game.pressAction(Emulator.UP);
            // Sleeps until 3.5 seconds before that remark is due, then picks SEARCH. If that
            // moment has already passed, it picks SEARCH at once.
            Thread.sleep(Math.max(0, remark - 3500 - System.currentTimeMillis()));
            game.press(Emulator.NUM5); // SEARCH
            // Searching house 9 wins straight away: missionEndPhase and rescueState are both 1
            // before any end of turn.
            assertEquals(1, game.num("missionEndPhase"));
            assertEquals(1, game.num("rescueState")); // "WE'VE FOUND ..."
            assertEquals(11, game.screen());
            assertTrue(game.waitScreen(33, 8000));
            game.press(Emulator.NUM5);
            assertEquals(6, game.screen());
            assertEquals("no quit dialog in the town", false, game.get("isPaused"));
            game.assertPaintDidNotThrow();
        }
    }

    /**
     * Every patriot in turn: aims (#) and shoots with the musket in slot 2 while AP lasts, or steps
     * towards the nearest redcoat when none is in sight; then ends the turn. Each redcoat still alive
     * at the end of a turn must get its turn.
     */
    static void killEveryRedcoat(Emulator game) throws Exception {
        // Allows up to five minutes of turns before giving up. The caller's asserts then report
        // what was left.
        long end = System.currentTimeMillis() + 300000;
        while (game.num("missionEndPhase") == 0 && System.currentTimeMillis() < end) {
            waitPlayerTurn(game);
            for (int i = 0; i < 4; i++) {
                Object patriot = unit(game, i);
                // Dead patriots are skipped, since they cannot be selected or act.
                if (Emulator.num(patriot, "hitPoints") <= 0) {
                    continue;
                }
                select(game, i);
                // NUM3 steps the selected slot until it reaches index 1, the second slot, which
                // holds the musket.
                while (Emulator.num(patriot, "selectedItemSlot") != 1) {
                    game.press(Emulator.NUM3);
                }
                // Stops after 12 tries, once AP falls below 9, or when no redcoat is alive. The
                // guard keeps a patriot that can neither shoot nor move from looping forever.
                for (int guard = 0; guard < 12 && Emulator.num(patriot, "actionPoints") >= 9 && alive(game).size() > 0; guard++) {
                    game.press(Emulator.POUND);
                    if (game.num("targetMode") != 1) {
                        game.press(Emulator.POUND); // the search starts again from the first redcoat
                    }
                    // targetMode 1 means a redcoat is aimed at. NUM5 fires, and the wait lets the
                    // shot play out back on screen 11 with aiming off.
                    if (game.num("targetMode") == 1) {
                        game.press(Emulator.NUM5);
                        waitUntil(() -> game.screen() == 11 && game.num("targetMode") == 0, 10000);
                        continue;
                    }
                    // With no redcoat in sight, the patriot takes one step towards the nearest
                    // living redcoat. If no step moves it, this patriot is done for the turn.
                    if (!stepTowardsNearest(game, patriot)) {
                        break;
                    }
                }
            }
            // The living redcoats are captured before the end of turn, so the assert can require
            // that each of them, by enemies index, got a turn.
            Set<Integer> alive = alive(game);
            Round round = endTurn(game);
            assertTrue("redcoats " + alive + " act, those that did " + round.redcoats, round.redcoats.containsAll(alive));
        }
    }

    static Set<Integer> alive(Emulator game) throws Exception {
        Set<Integer> alive = new HashSet<>();
        Object[] enemies = enemies(game);
        for (int i = 0; i < enemies.length; i++) {
            if (Emulator.num(enemies[i], "hitPoints") > 0) {
                alive.add(i);
            }
        }
        return alive;
    }

    /**
     * Finds the living redcoat with the smallest Manhattan distance. best starts at 99, so a
     * redcoat 99 or more tiles away is never chosen and dx and dy stay 0.
     */
    static boolean stepTowardsNearest(Emulator game, Object patriot) throws Exception {
        int px = Emulator.num(patriot, "tileX"), py = Emulator.num(patriot, "tileY"), dx = 0, dy = 0, best = 99;
        for (Object e : enemies(game)) {
            int ex = Emulator.num(e, "tileX") - px, ey = Emulator.num(e, "tileY") - py;
            if (Emulator.num(e, "hitPoints") > 0 && Math.abs(ex) + Math.abs(ey) < best) {
                best = Math.abs(ex) + Math.abs(ey);
                dx = ex;
                dy = ey;
            }
        }
        // A zero offset maps to LEFT or UP, so with no redcoat chosen the patriot tries LEFT, then
        // UP.
        int horizontal = dx > 0 ? Emulator.RIGHT : Emulator.LEFT, vertical = dy > 0 ? Emulator.DOWN : Emulator.UP;
        // Tries the longer axis first, then the other, with ties going horizontal first. For
        // example, dx = -3 and dy = 2 try LEFT, then DOWN.
        for (int action : Math.abs(dx) >= Math.abs(dy) ? new int[] {horizontal, vertical} : new int[] {vertical, horizontal}) {
            game.pressAction(action);
            // Only a change of tile counts as a step, so a press that leaves the patriot in place
            // moves on to the other axis.
            if (Emulator.num(patriot, "tileX") != px || Emulator.num(patriot, "tileY") != py) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void shootingEveryRedcoatWinsMissionTenAndEndsTheCampaign() throws Exception {
        try (Emulator game = new Emulator()) {
            startMission(game, 10, true);
            // The first soldier's goldShare is taken before the battle, so the debrief's payout
            // can be checked as an increase on it.
            Object[] soldiers = (Object[]) game.get("soldiers");
            int purse = Emulator.num(soldiers[0], "goldShare");
            killEveryRedcoat(game);
            assertEquals(0, alive(game).size());
            assertEquals(1, game.num("missionEndPhase"));
            assertEquals("GAME HAS BEEN SAVED", 1, game.num("saveResult"));
            assertTrue(game.waitScreen(33, 8000));
            // Mission 10 has 24 redcoats and all of them are dead, with at least 6 gold each: 24 ×
            // 6 = 144.
            assertEquals(24, game.num("deadEnemies"));
            int gold = game.num("gold");
            assertTrue("gold " + gold, gold >= 24 * 6);
            game.press(Emulator.NUM5);
            // Leaving the debrief adds the mission's gold to the first soldier's share and shows
            // screen 98. The next NUM5 reaches the main menu, screen 2.
            assertEquals(purse + gold, Emulator.num(soldiers[0], "goldShare"));
            assertEquals(98, game.screen());
            game.press(Emulator.NUM5);
            assertEquals(2, game.screen());
            // the victory save loads back in the same run: its debrief counts the 24 once more, not on top
            game.pressAction(Emulator.DOWN).press(Emulator.NUM5);
            assertTrue(game.waitScreen(33, 8000));
            assertEquals(24, game.num("deadEnemies"));
            game.assertPaintDidNotThrow();
        }
    }
}
