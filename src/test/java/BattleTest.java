/*
 * Drives the game from the town into a mission and checks battle rules by pressing keys and
 * reading fields of the canvas, its soldiers, redcoats and buildings by reflection. enter and
 * toBattle build the route every test takes: recruit the first four patriots, optionally put a
 * BANDAGE in the first one's last slot, choose a campaign and press GO. Each stage asserts the
 * screen it should reach, so a stalled step fails where it stalls. Each test runs its own Emulator
 * in try-with-resources, so the game loop stops and the next test starts from fresh static state.
 * Most tests end with assertPaintDidNotThrow, because the emulator only prints what paint throws.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class BattleTest {

    /** In the town: closes the hint if it is up, moves to the area (0 recruit, 4 campaign, 5 go), enters it. */
    static void enter(Emulator game, int area) throws Exception {
        // closeTownHint presses 5 only while the hint is pending on mission 1, so every town visit
        // can call it; otherwise that 5 would be taken as the hint's answer rather than as
        // entering the area.
        game.closeTownHint();
        // The loop has no bound: it steps right until menuIndex equals the area, so an area the
        // cursor never reaches keeps it turning.
        while (game.num("menuIndex") != area) {
            game.pressAction(Emulator.RIGHT);
        }
        game.press(Emulator.NUM5);
    }

    /**
     * Town to the battle: the first four patriots (the first one also takes a BANDAGE into slot 3
     * when asked), the campaign, GO.
     */
    static Emulator toBattle(Emulator game, int campaign, boolean bandage) throws Exception {
        enter(game, 0);
        // Area 0 must have opened screen 8 before the recruit keys below are pressed.
        assertTrue(game.waitScreen(8, 3000));
        for (int i = 0; i < 4; i++) {
            // Each pass takes the patriot under the cursor with 5 and moves right, so the first
            // four join in order. The start tiles checked in the first test follow this order.
            game.press(Emulator.NUM5).pressAction(Emulator.RIGHT);
        }
        if (bandage) {
            // RSK opens screen 13. The fixed moves below, two right and two down, pick the item
            // that the bandage test reads back as 9 in slot 3. The closing RSK then leads straight
            // to the campaign screen 9.
            game.press(Emulator.RSK);
            assertTrue(game.waitScreen(13, 3000));
            game.pressAction(Emulator.RIGHT).pressAction(Emulator.RIGHT);
            game.pressAction(Emulator.DOWN).pressAction(Emulator.DOWN);
            game.press(Emulator.NUM5).press(Emulator.RSK);
        } else {
            // LSK returns to the town, where area 4 opens the same campaign screen 9 that the
            // bandage branch reaches.
            game.press(Emulator.LSK);
            enter(game, 4);
        }
        assertTrue(game.waitScreen(9, 3000));
        // campaignCursor counts from 0 while campaign numbers start at 1, so campaign 1 stops the
        // loop at cursor 0.
        while (game.num("campaignCursor") != campaign - 1) {
            game.pressAction(Emulator.RIGHT);
        }
        game.press(Emulator.NUM5);
        // Choosing a campaign returns to the town, screen 6, and GO (area 5) is entered from
        // there.
        assertTrue(game.waitScreen(6, 5000));
        enter(game, 5);
        // Screen 11 is the battle. The message gives the screen actually reached if GO does not
        // start the mission.
        assertTrue("screen " + game.screen(), game.waitScreen(11, 3000));
        return game;
    }

    static Object active(Emulator game) throws Exception {
        return game.get("activeSoldier");
    }

    /**
     * The tests index this array with targetIndex and with positions in a soldier's enemyInSight
     * flags, and so treat all three as the same order.
     */
    static Object enemy(Emulator game, int i) throws Exception {
        return ((Object[]) game.get("enemies"))[i];
    }

    static byte[] items(Object soldier) throws Exception {
        return (byte[]) Emulator.member(soldier, "itemSlots");
    }

    /** Every redcoat, patriot and given exit of the mission now loaded stands on open ground. */
    static void assertOnOpenGround(Emulator game, byte[][] exits) throws Exception {
        // tiles is indexed row first, as [tileY][tileX]. These checks count any tile value above 8
        // as open ground.
        byte[][] tiles = (byte[][]) Emulator.member(game.get("map"), "tiles");
        for (Object e : (Object[]) game.get("enemies")) {
            assertTrue("redcoat on a blocked tile", tiles[Emulator.num(e, "tileY")][Emulator.num(e, "tileX")] > 8);
        }
        for (Object s : (Vector<?>) game.get("units")) {
            assertTrue("patriot on a blocked tile", tiles[Emulator.num(s, "tileY")][Emulator.num(s, "tileX")] > 8);
        }
        for (byte[] exit : exits) {
            // Each exit is given as {x, y}, so its row is exit[1] and its column exit[0].
            assertTrue("exit on a blocked tile", tiles[exit[1]][exit[0]] > 8);
        }
    }

    @Test
    public void goStartsTheChosenMissionOnItsMap() throws Exception {
        try (Emulator game = new Emulator().toMainMenu().toTown(false)) {
            // With no squad and no campaign chosen, GO must leave the game on the town screen 6.
            // The five frames give it time to react.
            enter(game, 5);
            game.frames(5);
            assertEquals("GO without a squad and a campaign stays in the town", 6, game.screen());
            toBattle(game, 1, false);
            assertEquals("the patriots move first", 1, game.num("turnPhase"));

            assertEquals(20, game.num("mapWidth"));
            assertEquals(20, game.num("mapHeight"));
            Object[] enemies = (Object[]) game.get("enemies");
            assertEquals(1, enemies.length);
            assertEquals(4, Emulator.num(enemies[0], "tileX"));
            assertEquals(6, Emulator.num(enemies[0], "tileY"));
            // The difficulty level starts at 1, as the options test reads it, so 20 + 5 × 1 = 25.
            assertEquals("hit points 20 + 5 per difficulty step", 25, Emulator.num(enemies[0], "hitPoints"));
            Vector<?> buildings = (Vector<?>) game.get("buildings");
            assertEquals(7, buildings.size());
            assertTrue((Boolean) Emulator.member(buildings.elementAt(0), "isTarget"));
            Vector<?> squad = (Vector<?>) game.get("units");
            assertEquals(4, game.num("squadSize"));
            // The start tiles follow recruit order and form a 2 × 2 block: x 14 and 15, first on
            // row 16, then on row 15.
            int[][] start = {{14, 16}, {15, 16}, {14, 15}, {15, 15}};
            for (int i = 0; i < 4; i++) {
                assertEquals(start[i][0], Emulator.num(squad.elementAt(i), "tileX"));
                assertEquals(start[i][1], Emulator.num(squad.elementAt(i), "tileY"));
            }
            // The first mission's exits are not checked, so an empty list is passed.
            assertOnOpenGround(game, new byte[0][]);
            assertTrue("the controls overlay is up", (Boolean) game.get("controlsOverlayShown"));
            // Twenty frames pass with the overlay still up. The screen stays 11 and the redcoat
            // keeps all 20 action points.
            game.frames(20);
            assertEquals(11, game.screen());
            assertEquals("the redcoat has not acted", 20, Emulator.num(enemies[0], "actionPoints"));
            for (Object soldier : squad) {
                assertEquals(32, Emulator.num(soldier, "hitPoints"));
                assertEquals(25, Emulator.num(soldier, "actionPoints"));
            }
            game.assertPaintDidNotThrow();
        }
    }

    @Test
    public void aNewMissionClearsTheBuildingsOfTheOneBefore() throws Exception {
        // Veteran mode opens every campaign, so mission 9 can be chosen straight away.
        try (Emulator game = toBattle(new Emulator().toMainMenu().toTown(true), 9, false)) {
            assertEquals(2, ((Vector<?>) game.get("buildings")).size());
            // 5 closes the controls overlay and STAR leaves the battle. After the pick, the main
            // menu (screen 2) must follow.
            game.press(Emulator.NUM5).press(Emulator.STAR);
            SaveTest.pick(game, 1);
            assertTrue(game.waitScreen(2, 2000));
            // A new game in the same run. If the buildings list were not reset, it would still
            // hold mission 9's two buildings here.
            toBattle(game.toTown(true), 10, false);
            assertEquals("mission 9's buildings are gone", 0, ((Vector<?>) game.get("buildings")).size());
            game.assertPaintDidNotThrow();
        }
    }

    @Test
    public void overlayClosesOnFireAndTheMissionOneTutorialFollowsThePlayer() throws Exception {
        try (Emulator game = toBattle(new Emulator().toMainMenu().toTown(false), 1, false)) {
            // While the overlay is up, key 1 is ignored, so the active patriot stays at index 0.
            game.press(Emulator.NUM1);
            assertEquals("keys wait while the overlay is up", 0, game.num("activeIndex"));
            game.press(Emulator.NUM5);
            assertFalse((Boolean) game.get("controlsOverlayShown"));
            assertTrue("tips on: the tutorial runs", (Boolean) game.get("tutorialActive"));
            assertEquals(0, game.num("tutorialStep"));

            // Two presses of 1 move the active patriot from index 0 to 2. The tutorial advances
            // only one step for both.
            game.press(Emulator.NUM1).press(Emulator.NUM1);
            assertEquals(2, game.num("activeIndex"));
            assertEquals(1, game.num("tutorialStep"));
            game.press(Emulator.NUM3);
            Object soldier = active(game);
            assertEquals(1, Emulator.num(soldier, "selectedItemSlot"));
            assertEquals(2, game.num("tutorialStep"));
            // The step west from x 14 to 13 costs 3 AP: 25 − 3 = 22.
            game.pressAction(Emulator.LEFT).frames(5);
            assertEquals("one tile west", 13, Emulator.num(soldier, "tileX"));
            assertEquals("for the step cost", 25 - 3, Emulator.num(soldier, "actionPoints"));
            assertEquals(3, game.num("tutorialStep"));
            game.press(Emulator.POUND);
            assertEquals("REDCOAT SPOTTED: # aims at the first one", 1, game.num("targetMode"));
            assertEquals(4, game.num("tutorialStep"));
            game.press(Emulator.NUM5);
            assertEquals(5, game.num("tutorialStep"));
            // Up to 8 seconds for the shot to play out and the battle screen to return.
            assertTrue(game.waitScreen(11, 8000));
            // LSK opens the command menu, screen 26, which ends the tutorial.
            game.press(Emulator.LSK);
            assertEquals(26, game.screen());
            assertFalse("the command menu ends the tutorial", (Boolean) game.get("tutorialActive"));
            game.assertPaintDidNotThrow();
        }
    }

    @Test
    public void poundAimsAtEachRedcoatInSightFireShootsUntilOneFallsAndABandageHeals() throws Exception {
        try (Emulator game = toBattle(new Emulator().toMainMenu().toTown(true), 2, true)) {
            // 5 closes the overlay first. Otherwise the keys below would be ignored.
            game.press(Emulator.NUM5);
            Object first = active(game);
            assertEquals(9, items(first)[2]); // BANDAGE: 8 AP, health +25%
            int hp = Emulator.num(first, "hitPoints");
            // NUM3 steps the selected slot 0, 1, 2 and back to 0, as every press in this test
            // assumes. Two presses reach slot 2, where 5 uses the BANDAGE.
            game.press(Emulator.NUM3).press(Emulator.NUM3).press(Emulator.NUM5);
            assertEquals("used up", 0, items(first)[2]);
            assertEquals(25 - 8, Emulator.num(first, "actionPoints"));
            assertEquals("health +25%, up to the maximum",
                    Math.min(Emulator.num(first, "maxHitPoints"), hp + hp * 25 / 100), Emulator.num(first, "hitPoints"));
            game.press(Emulator.NUM3);

            // Copied, so the list of redcoats in sight is fixed before aiming starts.
            boolean[] seen = ((boolean[]) Emulator.member(first, "enemyInSight")).clone();
            List<Integer> inSight = new ArrayList<>(), aimed = new ArrayList<>();
            for (int i = 0; i < seen.length; i++) {
                if (seen[i]) {
                    inSight.add(i);
                }
            }
            // At least two redcoats must be in sight, or the cycling below would prove nothing.
            assertTrue(inSight.size() > 1);
            do {
                game.press(Emulator.POUND);
                if (game.num("targetMode") == 1) {
                    aimed.add(game.num("targetIndex"));
                }
            } while (game.num("targetMode") == 1 && aimed.size() <= seen.length);
            // The aim order must match the ascending order of the in-sight flags exactly, and one
            // more # must leave aim mode.
            assertEquals("# after the last one stops aiming", inSight, aimed);
            assertEquals(20, items(first)[0]); // P.KNIFE strikes only next to the redcoat
            // # aims again and 5 strikes with the knife. Out of reach, no AP is spent, so AP stays
            // at 25 − 8 = 17.
            game.press(Emulator.POUND).press(Emulator.NUM5);
            assertEquals("out of reach: no strike", 17, Emulator.num(first, "actionPoints"));
            assertEquals(11, game.screen());
            // From slot 0, two presses of 3 land on slot 2, emptied by the bandage. Aiming with it
            // still leaves the screen at 11.
            game.press(Emulator.NUM3).press(Emulator.NUM3).frames(5);
            assertEquals("aiming with the emptied slot", 2, Emulator.num(first, "selectedItemSlot"));
            game.press(Emulator.LSK);
            assertEquals("LSK stops aiming", 0, game.num("targetMode"));
            assertEquals(11, game.screen());

            // From slot 2, two presses wrap to slot 1, which holds the 12 BORE.
            game.press(Emulator.NUM3).press(Emulator.NUM3);
            assertEquals("veteran redcoats: one hit kills", 1, Emulator.num(enemy(game, 0), "hitPoints"));
            for (int shots = 0; shots < 12; shots++) {
                Object soldier = active(game);
                int ap = Emulator.num(soldier, "actionPoints");
                assertEquals(13, items(soldier)[Emulator.num(soldier, "selectedItemSlot")]); // 12 BORE, 9 AP
                // With fewer than 9 AP a shot cannot be paid. 5 must raise NOT ENOUGH AP and leave
                // AP unchanged. Then 1 passes to the next patriot, and 3 must put its selection on
                // the 12 BORE, which the next pass checks.
                if (ap < 9) {
                    game.press(Emulator.NUM5);
                    assertTrue("NOT ENOUGH AP", (Boolean) game.get("notEnoughApShown"));
                    assertEquals(ap, Emulator.num(soldier, "actionPoints"));
                    game.press(Emulator.NUM1).press(Emulator.NUM3);
                    continue;
                }
                game.press(Emulator.POUND);
                int target = game.num("targetIndex");
                game.press(Emulator.NUM5);
                assertEquals(ap - 9, Emulator.num(soldier, "actionPoints"));
                // The shot passes through screen 42 before the battle screen 11 returns.
                assertTrue(game.waitScreen(42, 3000));
                assertTrue(game.waitScreen(11, 6000));
                Object redcoat = enemy(game, target);
                // Veteran redcoats have 1 hit point, so any that still has hit points was missed,
                // and no gold has been paid yet.
                if (Emulator.num(redcoat, "hitPoints") > 0) {
                    assertEquals("MISS", game.get("bannerText"));
                    assertEquals(0, game.num("gold"));
                    continue;
                }
                assertEquals("dead", 8, Emulator.num(redcoat, "animationState"));
                int gold = game.num("gold");
                assertTrue("a kill pays 6 or 12 gold, not " + gold, gold == 6 || gold == 12);
                // After a kill, # must aim again, at a different redcoat than the one that fell.
                game.press(Emulator.POUND);
                assertEquals(1, game.num("targetMode"));
                assertTrue("the fallen one is passed over", game.num("targetIndex") != target);
                game.assertPaintDidNotThrow();
                return;
            }
            fail("no redcoat fell");
        }
    }

    @Test
    public void commandMenuTradesWithANeighbourTogglesStealthAndOpensStatsMapAndObjective() throws Exception {
        try (Emulator game = toBattle(new Emulator().toMainMenu().toTown(true), 1, false)) {
            game.press(Emulator.NUM5);
            Object soldier = active(game), partner = ((Vector<?>) game.get("units")).elementAt(1);
            // The second patriot stands on tile 15,16, just east of the first, so the step fails
            // and costs nothing.
            game.pressAction(Emulator.RIGHT).frames(5);
            assertEquals("a patriot blocks the step", 14, Emulator.num(soldier, "tileX"));
            assertEquals(25, Emulator.num(soldier, "actionPoints"));
            game.press(Emulator.LSK);
            assertEquals(26, game.screen());
            // The first row of the command menu opens TRADE (screen 35). The cursor starts on the
            // active patriot's tile, which is refused.
            game.press(Emulator.NUM5);
            assertEquals("TRADE", 35, game.screen());
            game.press(Emulator.NUM5);
            assertEquals("not with oneself", 35, game.screen());
            game.pressAction(Emulator.DOWN).press(Emulator.NUM5);
            assertEquals("nobody there", 35, game.screen());
            // UP back to the start tile, then RIGHT onto the partner at 15,16, opens screen 36
            // with partner index 1.
            game.pressAction(Emulator.UP).pressAction(Emulator.RIGHT).press(Emulator.NUM5);
            assertEquals(36, game.screen());
            assertEquals(1, game.num("selectedSoldier"));
            // RSK swaps: the knife from slot 0 goes to the partner's slot 2, and the soldier gets
            // item 21 in its slot 0.
            game.press(Emulator.RSK);
            assertEquals("P.KNIFE goes to the partner's last slot", 20, items(partner)[2]);
            assertEquals(21, items(soldier)[0]);
            game.press(Emulator.LSK);
            assertEquals(11, game.screen());

            // The second row toggles stealth. Each toggle costs 5 AP: 25 → 20.
            game.press(Emulator.LSK).pressAction(Emulator.RIGHT).press(Emulator.NUM5);
            assertEquals(11, game.screen());
            assertTrue("stealth", (Boolean) Emulator.member(soldier, "stealthMode"));
            assertEquals(20, Emulator.num(soldier, "actionPoints"));
            game.pressAction(Emulator.LEFT).frames(5);
            assertEquals("a stealthy step costs 6", 14, Emulator.num(soldier, "actionPoints"));
            // Toggling off costs 5 more (14 → 9) and moveCost returns to 3. Toggling on again
            // gives 9 → 4. The last try, with 4 AP, fails and leaves the menu open.
            game.press(Emulator.LSK).press(Emulator.NUM5);
            assertFalse((Boolean) Emulator.member(soldier, "stealthMode"));
            assertEquals(3, Emulator.num(soldier, "moveCost"));
            game.press(Emulator.LSK).press(Emulator.NUM5).press(Emulator.LSK).press(Emulator.NUM5);
            assertEquals("LOW AP: nothing changes", 26, game.screen());
            assertTrue((Boolean) Emulator.member(soldier, "stealthMode"));
            assertEquals(4, Emulator.num(soldier, "actionPoints"));

            // Each entry pairs a screen with the key that returns to battle. One RIGHT per pass
            // reaches the next row only if the menu keeps its row between openings.
            int[][] screens = {{50, Emulator.NUM5}, {25, Emulator.LSK}, {27, Emulator.LSK}};
            for (int[] s : screens) {
                game.pressAction(Emulator.RIGHT).press(Emulator.NUM5);
                assertEquals(s[0], game.screen());
                game.press(s[1]);
                assertEquals(11, game.screen());
                game.press(Emulator.LSK);
            }
            game.pressAction(Emulator.RIGHT).press(Emulator.NUM5);
            assertEquals("CLOSE", 11, game.screen());
            int x = Emulator.num(soldier, "tileX");
            // With 4 AP, a stealthy step costing 6 is refused.
            game.pressAction(Emulator.LEFT).frames(5);
            assertEquals("4 AP do not pay a stealthy step", x, Emulator.num(soldier, "tileX"));
            assertTrue("NOT ENOUGH AP", (Boolean) game.get("notEnoughApShown"));
            game.assertPaintDidNotThrow();
        }
    }
}
