/*
 * Drives the game through an Emulator with key presses, from the main menu into the town and each
 * area it opens, then reads game fields by name to check screens, cursors, gold and item lists.
 * The helpers at the top turn those reflected fields into ints, soldiers, owned-item rows and
 * store-stock positions so the tests can find items by id instead of by fixed rows. Most tests
 * start from town(), so their key counts assume the cursor starts on RECRUIT. The gold figures in
 * the assertions are traced from a new game's 48 gold. Each Emulator sits in try-with-resources so
 * it is closed even when an assertion fails, and each test ends by checking that painting never
 * threw along the way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.util.Vector;

import org.junit.Test;

/** The town (screen 6) and what it opens: recruit, equip, store, den, archives, campaigns, briefing. */
public class TownTest {

    /**
     * Screen numbers as game.screen() reports them; the tab order in the town is RECRUIT 0, STORE
     * 1, DEN 2, ARCHIVES 3, CAMPAIGNS 4, as the RIGHT counts in the tests show.
     */
    private static final int TOWN = 6, STORE = 7, RECRUIT = 8, CAMPAIGNS = 9, DEN = 10, BRIEFING = 12,
            EQUIP = 13, ARCHIVES = 15;

    /** A new game's town with the first-visit hint closed, the cursor on RECRUIT. */
    private static Emulator town() throws Exception {
        Emulator game = new Emulator().toMainMenu().toTown(false);
        // The first NUM5 in a fresh town only closes the hint and opens nothing, as the first test
        // checks through townHintPending.
        game.press(Emulator.NUM5);
        return game;
    }

    private static int number(Object value) {
        // Reflected fields come back boxed; going through Number lets byte, short, int and long
        // fields all read as int.
        return ((Number) value).intValue();
    }

    private static Object soldier(Emulator game, int index) throws Exception {
        // An index past the soldiers array throws instead of returning null.
        return ((Object[]) game.get("soldiers"))[index];
    }

    /** The gold the eight patriots carry. */
    private static int purses(Emulator game) throws Exception {
        // Every soldier is summed, not just the squad, so the total should match the town's gold
        // after the game shares it out, e.g. 48 + 15 - 30 = 33 after one sale and one purchase.
        int sum = 0;
        for (Object soldier : (Object[]) game.get("soldiers")) {
            sum += number(Emulator.member(soldier, "goldShare"));
        }
        return sum;
    }

    private static Vector<?> vector(Emulator game, String field) throws Exception {
        return (Vector<?>) game.get(field);
    }

    /** Count of the owned item with this id (eventQueue of Slot), 0 when there is none. */
    private static int owned(Emulator game, int id) throws Exception {
        // The first slot with a matching id decides the count; any later slot with the same id is
        // not looked at.
        for (Object slot : vector(game, "ownedItems")) {
            if (number(Emulator.member(slot, "itemId")) == id) {
                return number(Emulator.member(slot, "count"));
            }
        }
        return 0;
    }

    /** Position of the item with this id in the store stock (animQueue), -1 when not there. */
    private static int stockIndex(Emulator game, int id) throws Exception {
        Vector<?> stock = vector(game, "shopStock");
        // The index found here doubles as the number of DOWN presses that bring the store cursor
        // onto that row.
        for (int i = 0; i < stock.size(); i++) {
            if (number(Emulator.member(stock.elementAt(i), "id")) == id) {
                return i;
            }
        }
        return -1;
    }

    private static int ownedId(Emulator game, int row) throws Exception {
        return number(Emulator.member(vector(game, "ownedItems").elementAt(row), "itemId"));
    }

    /** Row in the owned items of the first one the store does not stock, the id skipped aside; -1 when there is none. */
    private static int unstockedRow(Emulator game, int skip) throws Exception {
        // Ids start at 1 (the weapons table is read at id - 1), so passing 0 as skip excludes
        // nothing.
        for (int row = 0; row < vector(game, "ownedItems").size(); row++) {
            int id = ownedId(game, row);
            if (id != skip && stockIndex(game, id) < 0) {
                return row;
            }
        }
        return -1;
    }

    private static int stockCount(Emulator game, int id) throws Exception {
        // Precondition: the id must be in stock; otherwise stockIndex gives -1 and elementAt
        // throws.
        return number(Emulator.member(vector(game, "shopStock").elementAt(stockIndex(game, id)), "stock"));
    }

    /** In the recruit screen from the first patriot: picks the first n, one after another. */
    private static void pick(Emulator game, int n) throws Exception {
        // Each round picks the patriot under the cursor and steps right, so after n rounds the
        // cursor sits on patriot n.
        for (int i = 0; i < n; i++) {
            game.press(Emulator.NUM5);
            game.pressAction(Emulator.RIGHT);
        }
    }

    private static int[] items(Object soldier) throws Exception {
        // Only the first three slots are copied; bytes widen with sign, so a value above 127 would
        // read negative.
        byte[] items = (byte[]) Emulator.member(soldier, "itemSlots");
        return new int[] {items[0], items[1], items[2]};
    }

    @Test
    public void townHintClosesAndTheArrowsPickTheAreaThatOpens() throws Exception {
        try (Emulator game = new Emulator().toMainMenu().toTown(false)) {
            assertEquals(true, game.get("townHintPending"));
            game.press(Emulator.NUM5);
            assertEquals(TOWN, game.screen());
            assertEquals(false, game.get("townHintPending"));
            assertEquals(true, game.get("tutorialActive"));
            // LEFT from tab 0 wraps to tab 5, and the plain menu index follows the tab.
            game.pressAction(Emulator.LEFT);
            assertEquals(5, game.num("tabIndex"));
            assertEquals(5, game.num("menuIndex"));
            // Four RIGHT presses from 5 wrap through 0 to land on 3, which RSK opens as the
            // archives.
            game.pressAction(Emulator.RIGHT, 4);
            assertEquals(3, game.num("tabIndex"));
            game.press(Emulator.RSK);
            assertEquals(ARCHIVES, game.screen());
            game.assertPaintDidNotThrow();
        }
    }

    @Test
    public void townOpensTheAreaItShowsAfterAnotherMainMenuChoice() throws Exception {
        try (Emulator game = new Emulator().toMainMenu()) {
            // Leaves the main menu for another screen and comes back before entering the town, so
            // the town must still start its cursor on tab 0.
            game.pressAction(Emulator.DOWN, 3);
            game.press(Emulator.NUM5);
            assertTrue(game.waitScreen(4, 3000));
            game.press(Emulator.NUM5);
            assertTrue(game.waitScreen(2, 3000));
            game.toTown(false).press(Emulator.NUM5);
            assertEquals(0, game.num("tabIndex"));
            game.press(Emulator.NUM5);
            assertEquals(RECRUIT, game.screen());
            game.assertPaintDidNotThrow();
        }
    }

    @Test
    public void quitDialogNoStaysYesEmptiesTheSquadForTheMainMenu() throws Exception {
        try (Emulator game = town()) {
            // Opens recruit, picks the first patriot, then LSK returns to the town with that one
            // unit kept.
            game.press(Emulator.NUM5).press(Emulator.NUM5).press(Emulator.LSK);
            assertEquals(TOWN, game.screen());
            assertEquals(1, vector(game, "units").size());
            // LSK in the town raises the quit dialog and pauses the game.
            game.press(Emulator.LSK);
            assertEquals(true, game.get("isPaused"));
            // DOWN then NUM5 chooses no: the town stays and the pause ends.
            game.pressAction(Emulator.DOWN).press(Emulator.NUM5);
            assertEquals(TOWN, game.screen());
            assertEquals(false, game.get("isPaused"));
            // NUM5 on the dialog's default choice quits; the squad empties and the soldier's
            // inSquad flag is cleared too.
            game.press(Emulator.LSK).press(Emulator.NUM5);
            assertEquals(2, game.screen());
            assertEquals(0, vector(game, "units").size());
            assertEquals(0, number(Emulator.member(soldier(game, 0), "inSquad")));
            game.assertPaintDidNotThrow();
        }
    }

    @Test
    public void recruitTakesExactlyFourPatriotsBeforeEquipping() throws Exception {
        try (Emulator game = town()) {
            game.press(Emulator.NUM5);
            assertEquals(RECRUIT, game.screen());
            pick(game, 3);
            // With three picked, RSK is refused and recruit stays open.
            game.press(Emulator.RSK);
            assertEquals(RECRUIT, game.screen());
            // dropped and picked again
            game.pressAction(Emulator.LEFT).press(Emulator.NUM5);
            assertEquals(2, vector(game, "units").size());
            assertEquals(0, number(Emulator.member(soldier(game, 2), "inSquad")));
            game.press(Emulator.NUM5).pressAction(Emulator.RIGHT);
            // The second round presses NUM5 on patriot 4 as a fifth pick, which is refused: four
            // units stay and patriot 4 is not in the squad.
            pick(game, 2);
            assertEquals(4, vector(game, "units").size());
            assertEquals(0, number(Emulator.member(soldier(game, 4), "inSquad")));
            game.press(Emulator.RSK);
            assertEquals(EQUIP, game.screen());
            game.assertPaintDidNotThrow();
        }
    }

    @Test
    public void equipSwapsTheStockItemInAndTheOldOneBackWithTheirBonuses() throws Exception {
        try (Emulator game = town()) {
            game.press(Emulator.NUM5);
            pick(game, 4);
            game.press(Emulator.RSK);
            Object first = soldier(game, 0);
            int luck = number(Emulator.member(first, "baseLuck"));
            // Slot 0 of the first soldier starts with item 20, and the equip cursor starts on
            // owned item id 1.
            assertEquals(20, items(first)[0]);
            game.press(Emulator.NUM5);
            // Equipping moves the owned item into the slot and returns the old one to the owned
            // list, so id 1 drops to 0 and id 20 reaches 1.
            assertEquals(1, items(first)[0]);
            assertEquals(0, owned(game, 1));
            assertEquals(1, owned(game, 20));
            // L.COAT gives +2 to attackPower, the P.KNIFE taken off gave none
            assertEquals(luck + 2, number(Emulator.member(first, "luck")));
            game.press(Emulator.LSK);
            // LSK moves the equip screen on to the next soldier, and RSK then leaves for the
            // campaigns.
            assertEquals(1, game.num("equipSoldierIndex"));
            game.press(Emulator.RSK);
            assertEquals(CAMPAIGNS, game.screen());
            game.assertPaintDidNotThrow();
        }
    }

    @Test
    public void equipArrowsShowTheItemUnderTheCursorAndEmptyUnequips() throws Exception {
        try (Emulator game = town()) {
            game.press(Emulator.NUM5);
            pick(game, 4);
            game.press(Emulator.RSK);
            // Row count before any change; the cursor indices below are checked against it.
            int stock = vector(game, "ownedItems").size();
            // RIGHT then LEFT comes back to row 0 with no empty entry between them.
            game.pressAction(Emulator.RIGHT).pressAction(Emulator.LEFT);
            assertEquals(0, game.num("itemIndex"));
            assertEquals(false, game.get("emptySlotSelected"));
            // LEFT from row 0 wraps to the last row, not to the empty entry.
            game.pressAction(Emulator.LEFT);
            assertEquals(stock - 1, game.num("itemIndex"));
            assertEquals(false, game.get("emptySlotSelected"));
            // RIGHT from the last row lands on the empty entry instead of wrapping to 0, and LEFT
            // leaves it back to the last row.
            game.pressAction(Emulator.RIGHT);
            assertEquals(true, game.get("emptySlotSelected"));
            game.pressAction(Emulator.LEFT);
            assertEquals(stock - 1, game.num("itemIndex"));
            assertEquals(false, game.get("emptySlotSelected"));
            // NUM5 on the empty entry clears the slot; the item taken off comes back as a new row,
            // so the list grows by one.
            game.pressAction(Emulator.RIGHT).press(Emulator.NUM5);
            assertEquals(0, items(soldier(game, 0))[0]);
            assertEquals(1, owned(game, 20));
            assertEquals(stock + 1, vector(game, "ownedItems").size());
            game.assertPaintDidNotThrow();
        }
    }

    @Test
    public void storeRefillsSellsForHalfBuysBackAndSharesTheGoldOut() throws Exception {
        try (Emulator game = town()) {
            game.pressAction(Emulator.RIGHT).press(Emulator.NUM5);
            assertEquals(STORE, game.screen());
            assertEquals(48, game.num("gold"));
            Vector<?> stock = vector(game, "shopStock");
            Object[] table = (Object[]) game.get("weapons");
            // The stock holds three to seven entries, and its last two are the weapons-table
            // objects at 19 and 20, that is ids 20 and 21.
            assertTrue(stock.size() >= 3 && stock.size() <= 7);
            assertEquals(table[19], stock.elementAt(stock.size() - 2));
            assertEquals(table[20], stock.elementAt(stock.size() - 1));
            // sell the L.COAT (price 30), first of the owned items
            game.pressAction(Emulator.RIGHT).press(Emulator.NUM5);
            assertEquals(48 + 15, game.num("gold"));
            assertEquals(0, owned(game, 1));
            // The item just sold has joined the stock, so its row is looked up rather than
            // assumed.
            int row = stockIndex(game, 1);
            assertTrue(row >= 0);
            game.pressAction(Emulator.LEFT);
            game.pressAction(Emulator.DOWN, row);
            game.press(Emulator.NUM5);
            // Buying back charges the full price: 63 - 30 = 33.
            assertEquals(63 - 30, game.num("gold"));
            assertEquals(1, owned(game, 1));
            game.press(Emulator.LSK);
            assertEquals(TOWN, game.screen());
            // Leaving the store shares the 33 gold out among the soldiers' goldShare fields.
            assertEquals(33, purses(game));
            game.assertPaintDidNotThrow();
        }
    }

    @Test
    public void storeRefusesWhatTheGoldDoesNotCoverAndStocksANewlySoldItemOnce() throws Exception {
        try (Emulator game = town()) {
            game.pressAction(Emulator.RIGHT).press(Emulator.NUM5);
            // the G.KEG, last in stock, costs 60: more than the 48 gold
            int kegs = stockCount(game, 21);
            game.pressAction(Emulator.DOWN, stockIndex(game, 21));
            game.press(Emulator.NUM5);
            assertEquals(48, game.num("gold"));
            assertEquals(kegs, stockCount(game, 21));
            assertEquals(3, owned(game, 21));
            // an owned item the store does not stock (L.COAT, A.HAT, BANDAGE or BEER) comes in once
            int row = unstockedRow(game, 0);
            // With no unstocked owned item the rest cannot run, so the test is skipped, not
            // failed.
            assumeTrue(row >= 0);
            int id = ownedId(game, row);
            // The weapons table is indexed from 0 while ids start at 1.
            int price = number(Emulator.member(((Object[]) game.get("weapons"))[id - 1], "price"));
            game.pressAction(Emulator.UP, 3);
            game.pressAction(Emulator.RIGHT);
            game.pressAction(Emulator.DOWN, row);
            game.press(Emulator.NUM5);
            // An item the store lacked comes into stock with a count of 1 and pays half its price,
            // rounded down.
            assertEquals(48 + price / 2, game.num("gold"));
            assertEquals(1, stockCount(game, id));
            game.assertPaintDidNotThrow();
        }
    }

    @Test
    public void buyingOutTheLastRowsOfTheScrolledStockKeepsTheStoreDrawn() throws Exception {
        try (Emulator game = town()) {
            game.pressAction(Emulator.RIGHT).press(Emulator.NUM5);
            // sell one owned item the store does not stock and the gold covers (not the A.HAT): it comes in last
            int row = unstockedRow(game, 5);
            assumeTrue(row >= 0);
            int id = ownedId(game, row);
            game.pressAction(Emulator.RIGHT).pressAction(Emulator.DOWN, row).press(Emulator.NUM5);
            Vector<?> stock = vector(game, "shopStock");
            // The new stock row is appended, so it is last.
            assertEquals(stock.size() - 1, stockIndex(game, id));
            // scrolled to the end, the rows show the P.KNIFE, the G.KEG and the item sold
            game.pressAction(Emulator.LEFT).pressAction(Emulator.DOWN, stock.size());
            assertEquals(stock.size() - 3, game.num("listScroll"));
            game.press(Emulator.NUM5);
            // The appended row held a count of 1, so buying it removes the row.
            assertEquals(-1, stockIndex(game, id));
            game.pressAction(Emulator.UP, 2);
            // Up to five purchases of item 20 until its row is gone; the bound stops the loop if a
            // purchase stops working.
            for (int i = 0; i < 5 && stockIndex(game, 20) >= 0; i++) {
                game.press(Emulator.NUM5);
            }
            assertEquals(-1, stockIndex(game, 20));
            // the second row is past the end of the list now
            game.pressAction(Emulator.DOWN);
            game.frames(5);
            game.assertPaintDidNotThrow();
        }
    }

    @Test
    public void sellingOutTheScrolledRowsKeepsTheStoreDrawnAndAnEmptyStockStillEquips() throws Exception {
        try (Emulator game = town()) {
            game.pressAction(Emulator.RIGHT).press(Emulator.NUM5);
            // owned: L.COAT 1, A.HAT 2, BANDAGE 4, G.KEG 3, BEER 1; scrolled to the end, the rows show the last three
            game.pressAction(Emulator.RIGHT).pressAction(Emulator.DOWN, 4);
            assertEquals(2, game.num("ownedListScroll"));
            game.press(Emulator.NUM5);
            // Sells the last row once, then the row above three times and the next four times; the
            // gold gain 10 + 90 + 40 is half of 20, 3 x 60 and 4 x 20.
            game.pressAction(Emulator.UP).press(Emulator.NUM5, 3);
            game.pressAction(Emulator.UP).press(Emulator.NUM5, 4);
            game.assertPaintDidNotThrow();
            assertEquals(2, vector(game, "ownedItems").size());
            assertEquals(48 + 10 + 90 + 40, game.num("gold"));
            // Three more sales clear the two remaining rows of one and two items.
            game.pressAction(Emulator.UP, 2).press(Emulator.NUM5, 3);
            assertEquals(0, vector(game, "ownedItems").size());
            // equip from an empty stock: LEFT keeps the cursor on 0, 5 takes the P.KNIFE off
            game.press(Emulator.LSK).pressAction(Emulator.LEFT).press(Emulator.NUM5);
            pick(game, 4);
            game.press(Emulator.RSK);
            assertEquals(EQUIP, game.screen());
            // LEFT on an empty owned list keeps itemIndex at 0, and NUM5 then unequips instead of
            // equipping.
            game.pressAction(Emulator.LEFT);
            assertEquals(0, game.num("itemIndex"));
            game.press(Emulator.NUM5);
            assertEquals(0, items(soldier(game, 0))[0]);
            assertEquals(1, owned(game, 20));
            game.frames(5);
            game.assertPaintDidNotThrow();
        }
    }

    @Test
    public void denBetsFindsTheQueenAndSharesTheGoldOut() throws Exception {
        try (Emulator game = town()) {
            // Two RIGHT presses from recruit reach the den.
            game.pressAction(Emulator.RIGHT, 2);
            game.press(Emulator.NUM5);
            assertEquals(DEN, game.screen());
            game.pressAction(Emulator.UP);
            // Each UP raises the bet by 10.
            assertEquals(10, game.num("betAmount"));
            game.press(Emulator.NUM5);
            // Placing the bet takes it from the gold at once: 48 - 10 = 38.
            assertEquals(1, game.num("cardPhase"));
            assertEquals(38, game.num("gold"));
            // RIGHT picks card 1 and NUM5 reveals, phase 3; the win check reads the queen's
            // position only after the reveal.
            game.pressAction(Emulator.RIGHT).press(Emulator.NUM5);
            assertEquals(3, game.num("cardPhase"));
            boolean won = game.num("cardChoice") == game.num("queenPosition");
            assertEquals(1, game.num("cardChoice"));
            // A win adds 25 to the 38 left after the bet; a loss adds nothing.
            assertEquals(won ? 38 + 25 : 38, game.num("gold"));
            // RSK starts a new round with phase and bet reset to 0.
            game.press(Emulator.RSK);
            assertEquals(0, game.num("cardPhase"));
            assertEquals(0, game.num("betAmount"));
            game.press(Emulator.LSK);
            assertEquals(TOWN, game.screen());
            assertEquals(won ? 63 : 38, purses(game));
            game.assertPaintDidNotThrow();
        }
    }

    @Test
    public void denBetStaysWithinTheGoldAndFiftyAndIsRefundedBeforeTheReveal() throws Exception {
        try (Emulator game = town()) {
            game.pressAction(Emulator.RIGHT, 2);
            game.press(Emulator.NUM5);
            // Five UP presses would reach 50, but the bet stops at 40, the highest step of 10
            // within 48 gold.
            game.pressAction(Emulator.UP, 5);
            assertEquals(40, game.num("betAmount"));
            game.pressAction(Emulator.DOWN);
            assertEquals(30, game.num("betAmount"));
            // Leaving before betting costs nothing: the purses still hold 48.
            game.press(Emulator.LSK);
            assertEquals(48, purses(game));
            // the store pays 15 for the L.COAT: 63 gold
            game.pressAction(Emulator.LEFT).press(Emulator.NUM5);
            game.pressAction(Emulator.RIGHT).press(Emulator.NUM5).press(Emulator.LSK);
            game.pressAction(Emulator.RIGHT).press(Emulator.NUM5);
            assertEquals(DEN, game.screen());
            // With 63 gold, six UP presses still stop at 50, the bet's upper limit.
            game.pressAction(Emulator.UP, 6);
            assertEquals(50, game.num("betAmount"));
            game.press(Emulator.NUM5);
            assertEquals(13, game.num("gold"));
            // Leaving after the bet but before the reveal gives the 50 back: 13 + 50 = 63.
            game.press(Emulator.LSK);
            assertEquals(63, purses(game));
            game.assertPaintDidNotThrow();
        }
    }

    @Test
    public void archivesOpenTopicsByTheMissionAndEveryFileFitsTheScroll() throws Exception {
        try (Emulator game = new Emulator().toMainMenu()) {
            // RSK on the main menu starts a game with mission number 10 rather than a new game's.
            game.press(Emulator.RSK);
            game.toTown(false);
            assertEquals(10, game.num("missionNumber"));
            game.pressAction(Emulator.RIGHT, 3);
            game.press(Emulator.NUM5);
            assertEquals(6, game.num("factCount"));
            // Each topic opens in the history view and the file must fit 1 to 16 lines of at most
            // 20 characters.
            for (int topic = 0; topic < 6; topic++) {
                assertEquals(topic, game.num("factCursor"));
                game.press(Emulator.NUM5);
                assertEquals(1, game.num("historyView"));
                String[] lines = (String[]) game.get("archiveLines");
                assertTrue(lines.length >= 1 && lines.length <= 16);
                if (topic == 0) {
                    assertEquals("IN THE 1770S THE", lines[0]);
                }
                for (String line : lines) {
                    String text = line.trim();
                    // The class runs from space to underscore, so lowercase and characters past
                    // underscore fail.
                    assertTrue(text, text.length() <= 20 && text.matches("[ -_]+"));
                }
                game.press(Emulator.LSK);
                assertEquals(0, game.num("historyView"));
                // DOWN after the sixth topic wraps the cursor back to 0.
                game.pressAction(Emulator.DOWN);
            }
            assertEquals(0, game.num("factCursor"));
            // campaign 4 becomes the mission: two topics fewer
            game.press(Emulator.LSK).pressAction(Emulator.RIGHT).press(Emulator.NUM5);
            game.pressAction(Emulator.RIGHT, 3);
            game.press(Emulator.NUM5);
            assertEquals(4, game.num("missionNumber"));
            // Choosing a campaign leads on to recruit; LSK back to the town and LEFT reaches the
            // archives tab.
            assertTrue(game.waitScreen(RECRUIT, 4000));
            game.press(Emulator.LSK).pressAction(Emulator.LEFT).press(Emulator.NUM5);
            assertEquals(ARCHIVES, game.screen());
            assertEquals(3, game.num("factCount"));
            game.assertPaintDidNotThrow();
        }
    }

    @Test
    public void campaignChoiceRefusesAClosedCampaignAndSelectsAnOpenOne() throws Exception {
        try (Emulator game = town()) {
            game.pressAction(Emulator.RIGHT, 4);
            game.press(Emulator.NUM5);
            assertEquals(CAMPAIGNS, game.screen());
            // Campaign 1 is chosen, and missionSelected turns true for a while before the refusal.
            game.pressAction(Emulator.RIGHT).press(Emulator.NUM5);
            assertEquals(1, game.num("campaignCursor"));
            assertEquals(true, game.get("missionSelected"));
            // Polls in steps of five frames until the flag drops or four seconds pass, so a flag
            // that never drops fails the next assertion rather than hanging.
            long end = System.currentTimeMillis() + 4000;
            while ((Boolean) game.get("missionSelected") && System.currentTimeMillis() < end) {
                game.frames(5);
            }
            assertEquals(false, game.get("missionSelected"));
            assertEquals(CAMPAIGNS, game.screen());
            // Campaign 0 is open: it stays selected and leads on to recruit.
            game.pressAction(Emulator.LEFT).press(Emulator.NUM5);
            assertEquals(true, game.get("missionSelected"));
            assertTrue(game.waitScreen(RECRUIT, 4000));
            game.assertPaintDidNotThrow();
        }
    }

    @Test
    public void briefingShowsTheCampaignUnderTheCursorWithItsMusic() throws Exception {
        try (Emulator game = new Emulator()) {
            // A fresh Emulator is walked by hand through screens 99, 1 and 2 instead of using
            // toMainMenu.
            assertTrue(game.waitScreen(99, 5000));
            game.press(Emulator.LSK);
            assertTrue(game.waitScreen(1, 5000));
            game.press(Emulator.NUM5);
            assertTrue(game.waitScreen(2, 5000));
            game.toTown(false).press(Emulator.NUM5);
            game.pressAction(Emulator.RIGHT, 4);
            // RSK on campaigns opens the briefing for the campaign under the cursor, here 1.
            game.press(Emulator.NUM5).pressAction(Emulator.RIGHT).press(Emulator.RSK);
            assertEquals(BRIEFING, game.screen());
            assertEquals(1, game.num("campaignCursor"));
            Object music = game.get("briefingMusic");
            // The class is loaded through the game's own loader without initialising it, so the
            // Method belongs to the same Player type the game uses.
            java.lang.reflect.Method state = Class.forName("javax.microedition.media.Player", false, game.loader)
                    .getMethod("getState");
            // 400 is Player.STARTED in the Mobile Media API: the briefing's music plays while it
            // is open.
            assertEquals(400, state.invoke(music));
            game.press(Emulator.NUM5);
            assertEquals(CAMPAIGNS, game.screen());
            // NUM5 closes the briefing, and the music is no longer in the started state.
            assertNotEquals(400, state.invoke(music));
            // Opening and closing the briefing again leaves the campaigns screen with no mission
            // chosen.
            game.press(Emulator.RSK).press(Emulator.LSK);
            assertEquals(CAMPAIGNS, game.screen());
            assertFalse((Boolean) game.get("missionSelected"));
            game.assertPaintDidNotThrow();
        }
    }
}
