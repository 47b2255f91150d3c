import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    private Enemy currentEnemy;
    private Soldier activeSoldier;
    Player player;
    static final int[] colors;
    private static byte squadSize;
    private static Vector units;
    private static Enemy[] enemies;
    private static byte defaultSpeed;
    private static byte[][] soldierStats;
    private static int mapWidth;
    private static int mapHeight;
    private TileMap map = new TileMap(128, 160);

    /**
     * Every enemy gets the same difficulty and defaultSpeed; only position and the two strings
     * differ.
     */
    private void loadLevel(int difficulty) {
        map.loadMap("/Mission10.TXT");
        // These read the size of the map just loaded, so they must stay after loadMap; moved above
        // it they would keep the previous map's size.
        mapWidth = map.tileWidth;
        mapHeight = map.tileHeight;

        // The array is replaced on every call, and each enemy's first argument matches its slot, 0
        // through 23; keep the two in step when adding or removing one.
        enemies = new Enemy[24];
        enemies[0] = new Enemy(0, difficulty, 2, 10, "N", "Stand", defaultSpeed);
        enemies[1] = new Enemy(1, difficulty, 3, 10, "N", "Stand", defaultSpeed);
        enemies[2] = new Enemy(2, difficulty, 4, 10, "N", "Stand", defaultSpeed);
        enemies[3] = new Enemy(3, difficulty, 5, 10, "N", "Stand", defaultSpeed);
        enemies[4] = new Enemy(4, difficulty, 8, 13, "N", "Stand", defaultSpeed);
        enemies[5] = new Enemy(5, difficulty, 9, 13, "N", "Stand", defaultSpeed);
        enemies[6] = new Enemy(6, difficulty, 10, 13, "N", "Patrol", defaultSpeed);
        enemies[7] = new Enemy(7, difficulty, 11, 13, "N", "Patrol", defaultSpeed);
        enemies[8] = new Enemy(8, difficulty, 13, 16, "N", "Stand", defaultSpeed);
        enemies[9] = new Enemy(9, difficulty, 14, 16, "N", "Stand", defaultSpeed);
        enemies[10] = new Enemy(10, difficulty, 15, 16, "N", "Stand", defaultSpeed);
        enemies[11] = new Enemy(11, difficulty, 16, 16, "N", "Stand", defaultSpeed);
        enemies[12] = new Enemy(12, difficulty, 4, 16, "N", "Stand", defaultSpeed);
        enemies[13] = new Enemy(13, difficulty, 5, 16, "N", "Stand", defaultSpeed);
        enemies[14] = new Enemy(14, difficulty, 6, 16, "N", "Stand", defaultSpeed);
        enemies[15] = new Enemy(15, difficulty, 7, 16, "N", "Stand", defaultSpeed);
        enemies[16] = new Enemy(16, difficulty, 3, 1, "S", "Stand", defaultSpeed);
        enemies[17] = new Enemy(17, difficulty, 4, 1, "S", "Stand", defaultSpeed);
        enemies[18] = new Enemy(18, difficulty, 5, 1, "S", "Stand", defaultSpeed);
        enemies[19] = new Enemy(19, difficulty, 6, 1, "S", "Patrol", defaultSpeed);
        enemies[20] = new Enemy(20, difficulty, 12, 8, "S", "Patrol", defaultSpeed);
        enemies[21] = new Enemy(21, difficulty, 13, 8, "S", "Patrol", defaultSpeed);
        enemies[22] = new Enemy(22, difficulty, 14, 8, "S", "Patrol", defaultSpeed);
        enemies[23] = new Enemy(23, difficulty, 15, 8, "S", "Patrol", defaultSpeed);

        // soldierStats is not allocated here; it must already hold at least four rows of two
        // entries, or these writes throw.
        soldierStats[0][0] = 11;
        soldierStats[0][1] = 4;

        soldierStats[1][0] = 12;
        soldierStats[1][1] = 4;

        soldierStats[2][0] = 11;
        soldierStats[2][1] = 5;

        soldierStats[3][0] = 12;
        soldierStats[3][1] = 5;
    }

    // clears the flag on every squad member, then sets it on the one at index
    private static void selectUnit(int index) {
        Soldier soldier;

        // units must hold at least squadSize elements. An index outside units throws after this
        // loop has run, leaving no unit flagged.
        for (byte i = 0; i < squadSize; ++i) {
            (soldier = (Soldier) units.elementAt(i)).alive = false;
        }

        (soldier = (Soldier) units.elementAt(index)).alive = true;
    }

}
