import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class BattleTest {

    /** From the main menu through NEW GAME and the intro to the town; veteran opens every campaign. */
    static Emulator toTown(Emulator game, boolean veteran) throws Exception {
        if (veteran) {
            game.press(Emulator.RSK);
        }
        game.press(Emulator.NUM5);
        assertTrue(game.waitScreen(32, 3000));
        game.press(Emulator.NUM5);
        assertTrue(game.waitScreen(6, 3000));
        return game;
    }

    /** In the town: closes the hint if it is up, moves to the area (0 recruit, 4 campaign, 5 go), enters it. */
    static void enter(Emulator game, int area) throws Exception {
        if ((Boolean) game.get("canMove") && num(game, "missionNumber") == 1) {
            game.press(Emulator.NUM5);
        }
        while (num(game, "menuIndex") != area) {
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
        assertTrue(game.waitScreen(8, 3000));
        for (int i = 0; i < 4; i++) {
            game.press(Emulator.NUM5).pressAction(Emulator.RIGHT);
        }
        if (bandage) {
            game.press(Emulator.RSK);
            assertTrue(game.waitScreen(13, 3000));
            game.pressAction(Emulator.RIGHT).pressAction(Emulator.RIGHT);
            game.pressAction(Emulator.DOWN).pressAction(Emulator.DOWN);
            game.press(Emulator.NUM5).press(Emulator.RSK);
        } else {
            game.press(Emulator.LSK);
            enter(game, 4);
        }
        assertTrue(game.waitScreen(9, 3000));
        while (num(game, "campaignIndex2") != campaign - 1) {
            game.pressAction(Emulator.RIGHT);
        }
        game.press(Emulator.NUM5);
        assertTrue(game.waitScreen(6, 5000));
        enter(game, 5);
        assertTrue("screen " + game.screen(), game.waitScreen(11, 3000));
        return game;
    }

    static int num(Emulator game, String field) throws Exception {
        return ((Number) game.get(field)).intValue();
    }

    static int num(Object target, String field) throws Exception {
        return ((Number) Emulator.member(target, field)).intValue();
    }

    static Object active(Emulator game) throws Exception {
        return game.get("activeSoldier");
    }

    static Object enemy(Emulator game, int i) throws Exception {
        return ((Object[]) game.get("enemies"))[i];
    }

    static byte[] items(Object soldier) throws Exception {
        return (byte[]) Emulator.member(soldier, "sequence");
    }

    /** Every redcoat, patriot and given exit of the mission now loaded stands on open ground. */
    static void assertOnOpenGround(Emulator game, byte[][] exits) throws Exception {
        byte[][] tiles = (byte[][]) Emulator.member(game.get("map"), "tiles");
        for (Object e : (Object[]) game.get("enemies")) {
            assertTrue("redcoat on a blocked tile", tiles[num(e, "tileY")][num(e, "tileX")] > 8);
        }
        for (Object s : (Vector<?>) game.get("units")) {
            assertTrue("patriot on a blocked tile", tiles[num(s, "tileY")][num(s, "tileX")] > 8);
        }
        for (byte[] exit : exits) {
            assertTrue("exit on a blocked tile", tiles[exit[1]][exit[0]] > 8);
        }
    }

    @Test
    public void goStartsTheChosenMissionOnItsMap() throws Exception {
        try (Emulator game = toTown(new Emulator().toMainMenu(), false)) {
            enter(game, 5);
            game.frames(5);
            assertEquals("GO without a squad and a campaign stays in the town", 6, game.screen());
            toBattle(game, 1, false);
            assertEquals("the patriots move first", 1, num(game, "turnPhase"));

            assertEquals(1, num(game, "missionNumber"));
            assertEquals(20, num(game, "mapWidth"));
            assertEquals(20, num(game, "mapHeight"));
            Object[] enemies = (Object[]) game.get("enemies");
            assertEquals(1, enemies.length);
            assertEquals(4, num(enemies[0], "tileX"));
            assertEquals(6, num(enemies[0], "tileY"));
            assertEquals("hit points 20 + 5 per difficulty step", 25, num(enemies[0], "barWidth"));
            Vector<?> buildings = (Vector<?>) game.get("buildings");
            assertEquals(7, buildings.size());
            assertTrue((Boolean) Emulator.member(buildings.elementAt(0), "isTarget"));
            Vector<?> squad = (Vector<?>) game.get("units");
            assertEquals(4, num(game, "squadSize"));
            int[][] start = {{14, 16}, {15, 16}, {14, 15}, {15, 15}};
            for (int i = 0; i < 4; i++) {
                assertEquals(start[i][0], num(squad.elementAt(i), "tileX"));
                assertEquals(start[i][1], num(squad.elementAt(i), "tileY"));
            }
            assertOnOpenGround(game, new byte[0][]);
            assertTrue("the controls overlay is up", (Boolean) game.get("soundEnabled"));
            game.frames(20);
            assertEquals(11, game.screen());
            assertEquals("the redcoat has not acted", 20, num(enemies[0], "health"));
            for (Object soldier : squad) {
                assertEquals(32, num(soldier, "homeY"));
                assertEquals(25, num(soldier, "barWidth"));
            }
            game.assertPaintDidNotThrow();
        }
    }

    @Test
    public void missionsLoadAfterOneAnotherWithTheirOwnBuildingsAndExits() throws Exception {
        try (Emulator game = toBattle(toTown(new Emulator().toMainMenu(), true), 9, false)) {
            assertEquals(9, num(game, "missionNumber"));
            assertEquals(2, ((Vector<?>) game.get("buildings")).size());
            assertOnOpenGround(game, (byte[][]) game.get("evacPoints"));
            game.press(Emulator.NUM5).press(Emulator.LSK).pressAction(Emulator.DOWN).press(Emulator.NUM5);
            assertEquals("the map, with the exits", 25, game.screen());
            game.frames(5).press(Emulator.LSK);

            game.press(Emulator.STAR);
            assertTrue(game.waitScreen(52, 2000));
            game.pressAction(Emulator.DOWN).press(Emulator.NUM5);
            assertTrue(game.waitScreen(2, 2000));
            toBattle(toTown(game, true), 10, false);

            assertEquals(10, num(game, "missionNumber"));
            assertEquals("mission 9's buildings are gone", 0, ((Vector<?>) game.get("buildings")).size());
            assertEquals(24, ((Object[]) game.get("enemies")).length);
            assertOnOpenGround(game, new byte[0][]);
            game.assertPaintDidNotThrow();
        }
    }

    @Test
    public void overlayClosesOnFireAndTheMissionOneTutorialFollowsThePlayer() throws Exception {
        try (Emulator game = toBattle(toTown(new Emulator().toMainMenu(), false), 1, false)) {
            game.press(Emulator.NUM1);
            assertEquals("keys wait while the overlay is up", 0, num(game, "activeIndex"));
            game.press(Emulator.NUM5);
            assertFalse((Boolean) game.get("soundEnabled"));
            assertTrue("tips on: the tutorial runs", (Boolean) game.get("gameOver"));
            assertEquals(0, num(game, "menuState2"));

            game.press(Emulator.NUM1).press(Emulator.NUM1);
            assertEquals(2, num(game, "activeIndex"));
            assertEquals(1, num(game, "menuState2"));
            game.press(Emulator.NUM3);
            Object soldier = active(game);
            assertEquals(1, num(soldier, "homeX"));
            assertEquals(2, num(game, "menuState2"));
            game.pressAction(Emulator.LEFT).frames(5);
            assertEquals("one tile west", 13, num(soldier, "tileX"));
            assertEquals("for the step cost", 25 - 3, num(soldier, "barWidth"));
            assertEquals(3, num(game, "menuState2"));
            game.press(Emulator.POUND);
            assertEquals("REDCOAT SPOTTED: # aims at the first one", 1, num(game, "targetMode"));
            assertEquals(4, num(game, "menuState2"));
            game.press(Emulator.NUM5);
            assertEquals(5, num(game, "menuState2"));
            assertTrue(game.waitScreen(11, 8000));
            game.press(Emulator.LSK);
            assertEquals(26, game.screen());
            assertFalse("the command menu ends the tutorial", (Boolean) game.get("gameOver"));
            game.assertPaintDidNotThrow();
        }
    }

    @Test
    public void poundAimsAtEachRedcoatInSightFireShootsUntilOneFallsAndABandageHeals() throws Exception {
        try (Emulator game = toBattle(toTown(new Emulator().toMainMenu(), true), 2, true)) {
            game.press(Emulator.NUM5);
            Object first = active(game);
            assertEquals(9, items(first)[2]); // BANDAGE: 8 AP, health +25%
            int hp = num(first, "homeY");
            game.press(Emulator.NUM3).press(Emulator.NUM3).press(Emulator.NUM5);
            assertEquals("used up", 0, items(first)[2]);
            assertEquals(25 - 8, num(first, "barWidth"));
            assertEquals("health +25%, up to the maximum",
                    Math.min(num(first, "startY"), hp + hp * 25 / 100), num(first, "homeY"));
            game.press(Emulator.NUM3);

            boolean[] seen = ((boolean[]) Emulator.member(first, "visitedFlags")).clone();
            List<Integer> inSight = new ArrayList<>(), aimed = new ArrayList<>();
            for (int i = 0; i < seen.length; i++) {
                if (seen[i]) {
                    inSight.add(i);
                }
            }
            assertTrue(inSight.size() > 1);
            do {
                game.press(Emulator.POUND);
                if (num(game, "targetMode") == 1) {
                    aimed.add(num(game, "targetIndex"));
                }
            } while (num(game, "targetMode") == 1 && aimed.size() <= seen.length);
            assertEquals("# after the last one stops aiming", inSight, aimed);
            assertEquals(20, items(first)[0]); // P.KNIFE strikes only next to the redcoat
            game.press(Emulator.POUND).press(Emulator.NUM5);
            assertEquals("out of reach: no strike", 17, num(first, "barWidth"));
            assertEquals(11, game.screen());
            game.press(Emulator.NUM3).press(Emulator.NUM3).frames(5);
            assertEquals("aiming with the emptied slot", 2, num(first, "homeX"));
            game.press(Emulator.LSK);
            assertEquals("LSK stops aiming", 0, num(game, "targetMode"));
            assertEquals(11, game.screen());

            game.press(Emulator.NUM3).press(Emulator.NUM3);
            assertEquals("veteran redcoats: one hit kills", 1, num(enemy(game, 0), "barWidth"));
            for (int shots = 0; shots < 12; shots++) {
                Object soldier = active(game);
                int ap = num(soldier, "barWidth");
                assertEquals(13, items(soldier)[num(soldier, "homeX")]); // 12 BORE, 9 AP
                if (ap < 9) {
                    game.press(Emulator.NUM5);
                    assertTrue("NOT ENOUGH AP", (Boolean) game.get("isSaving"));
                    assertEquals(ap, num(soldier, "barWidth"));
                    game.press(Emulator.NUM1).press(Emulator.NUM3);
                    continue;
                }
                game.press(Emulator.POUND);
                int target = num(game, "targetIndex");
                game.press(Emulator.NUM5);
                assertEquals(ap - 9, num(soldier, "barWidth"));
                assertTrue(game.waitScreen(42, 3000));
                assertTrue(game.waitScreen(11, 6000));
                Object redcoat = enemy(game, target);
                if (num(redcoat, "barWidth") > 0) {
                    assertEquals("MISS", game.get("bannerText"));
                    assertEquals(0, num(game, "gold"));
                    continue;
                }
                assertEquals("dead", 8, num(redcoat, "speed"));
                int gold = num(game, "gold");
                assertTrue("a kill pays 6 or 12 gold, not " + gold, gold == 6 || gold == 12);
                game.press(Emulator.POUND);
                assertEquals(1, num(game, "targetMode"));
                assertTrue("the fallen one is passed over", num(game, "targetIndex") != target);
                game.assertPaintDidNotThrow();
                return;
            }
            fail("no redcoat fell");
        }
    }

    @Test
    public void commandMenuTradesWithANeighbourTogglesStealthAndOpensStatsMapAndObjective() throws Exception {
        try (Emulator game = toBattle(toTown(new Emulator().toMainMenu(), true), 1, false)) {
            game.press(Emulator.NUM5);
            Object soldier = active(game), partner = ((Vector<?>) game.get("units")).elementAt(1);
            game.pressAction(Emulator.RIGHT).frames(5);
            assertEquals("a patriot blocks the step", 14, num(soldier, "tileX"));
            assertEquals(25, num(soldier, "barWidth"));
            game.press(Emulator.LSK);
            assertEquals(26, game.screen());
            game.press(Emulator.NUM5);
            assertEquals("TRADE", 35, game.screen());
            game.press(Emulator.NUM5);
            assertEquals("not with oneself", 35, game.screen());
            game.pressAction(Emulator.DOWN).press(Emulator.NUM5);
            assertEquals("nobody there", 35, game.screen());
            game.pressAction(Emulator.UP).pressAction(Emulator.RIGHT).press(Emulator.NUM5);
            assertEquals(36, game.screen());
            assertEquals(1, num(game, "selectedSoldier"));
            game.press(Emulator.RSK);
            assertEquals("P.KNIFE goes to the partner's last slot", 20, items(partner)[2]);
            assertEquals(21, items(soldier)[0]);
            game.press(Emulator.LSK);
            assertEquals(11, game.screen());

            game.press(Emulator.LSK).pressAction(Emulator.RIGHT).press(Emulator.NUM5);
            assertEquals(11, game.screen());
            assertTrue("stealth", (Boolean) Emulator.member(soldier, "aggressive"));
            assertEquals(20, num(soldier, "barWidth"));
            game.pressAction(Emulator.LEFT).frames(5);
            assertEquals("a stealthy step costs 6", 14, num(soldier, "barWidth"));
            game.press(Emulator.LSK).press(Emulator.NUM5);
            assertFalse((Boolean) Emulator.member(soldier, "aggressive"));
            assertEquals(3, num(soldier, "frameRate"));
            game.press(Emulator.LSK).press(Emulator.NUM5).press(Emulator.LSK).press(Emulator.NUM5);
            assertEquals("LOW AP: nothing changes", 26, game.screen());
            assertTrue((Boolean) Emulator.member(soldier, "aggressive"));
            assertEquals(4, num(soldier, "barWidth"));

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
            int x = num(soldier, "tileX");
            game.pressAction(Emulator.LEFT).frames(5);
            assertEquals("4 AP do not pay a stealthy step", x, num(soldier, "tileX"));
            assertTrue("NOT ENOUGH AP", (Boolean) game.get("isSaving"));
            game.assertPaintDidNotThrow();
        }
    }
}
