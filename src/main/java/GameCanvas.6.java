import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
  private String message;
  private Game midlet;
  private Soldier activeSoldier;
  private Enemy currentEnemy;
  private Enemy targetEnemy;
  private Soldier man;
  /**
   * This is static, so the setting is shared by every instance and outlives any single canvas.
   */
  private static boolean soundEnabled = true;
  private static boolean isPaused = false;
  private byte cursorDir;
  Player introMusic;
  Player battleMusic;
  Player musketSound;
  Player meleeSound;
  byte baseRow = 20;
  static final int[] colors;
  private static byte squadSize;
  private static Vector units;
  byte phase;
  private static Enemy[] enemies;
  private static byte deadCount;
  private static byte activeIndex;
  private static byte defaultSpeed;
  private static byte bombFlag;
  private static byte[][] soldierStats;
  private static byte[][] evacPoints;
  private static byte difficulty3;
  private Vector buildings;
  private static int mapWidth;
  private static int mapHeight;
  /**
   * There is one slot per tracked key, so any key index stored here must be below 15.
   */
  boolean[] keyPressed = new boolean[15];
  Thread gameThread = new Thread(this);
  private TileMap map = new TileMap(128, 160);

  /**
   * Rebuilds all mission state for mission unitRow, which runs from 1 to 10. Any other value loads
   * nothing, so the map, enemies and soldierStats keep what the previous mission left.
   */
  private void setupLevel(int unitRow) {
    // These counters are cleared before loading so a new or restarted mission does not inherit the
    // previous dead count or bomb state.
    deadCount = 0;
    bombFlag = 0;
    // Loaders only append to buildings, so the list is emptied first. Otherwise buildings from
    // earlier missions would pile up.
    buildings.removeAllElements();
    switch (unitRow) {
      case 1:
        // Every loader gets the same start value: baseRow plus 5 per difficulty3 step. For
        // example, with baseRow 20 and difficulty3 2 the value is 20 + 2 * 5 = 30. Each loader
        // passes it unchanged to every Enemy it creates.
        loadMission1(baseRow + difficulty3 * 5);
        break;
      case 2:
        loadMission2(baseRow + difficulty3 * 5);
        break;
      case 3:
        loadMission3(baseRow + difficulty3 * 5);
        break;
      case 4:
        loadMission4(baseRow + difficulty3 * 5);
        break;
      case 5:
        loadMission5(baseRow + difficulty3 * 5);
        break;
      case 6:
        loadMission6(baseRow + difficulty3 * 5);
        break;
      case 7:
        loadMission7(baseRow + difficulty3 * 5);
        break;
      case 8:
        loadMission8(baseRow + difficulty3 * 5);
        break;
      case 9:
        loadMission9(baseRow + difficulty3 * 5);
        break;
      case 10:
        loadLevel(baseRow + difficulty3 * 5);
        break;
      default:
        break;
    }


    // This is read only after the loader has run. The loop below indexes soldierStats by soldier,
    // and every loader fills only rows 0 to 3, so soldiers after the fourth get no start tile from
    // the mission.
    squadSize = (byte) units.size();
    for (byte soldierIndex = 0; soldierIndex < squadSize; soldierIndex++) {
      Soldier soldier = (Soldier) units.elementAt(soldierIndex);
      // Frame 1 is copied from frame 0 so each soldier starts the mission with both frame slots
      // equal.
      soldier.frames[1] = soldier.frames[0];
      soldier.setTile(soldierStats[soldierIndex][0], soldierStats[soldierIndex][1]);
      soldier.direction = 1;
      log("squadsize:" + squadSize + "," + unitRow);
      // This array is sized from enemies, which the loader has just replaced, so it must stay
      // after the switch. It holds one flag per enemy slot.
      soldier.visitedFlags = new boolean[enemies.length];
      // The byte counter wraps from 127 to -128. A mission with more than 127 enemies would
      // therefore loop here forever. The largest mission loaded here has 22.
      for (byte i = 0; i < soldier.visitedFlags.length; i = (byte) (i + 1)) {
        soldier.visitedFlags[i] = false;
      }
      soldier.state = 1;

    }

    // The camera is placed only after every soldier has its start tile.
    updateCamera();
    // Every mission begins with the first soldier in units selected.
    activeIndex = 0;
    selectUnit(activeIndex);

  }

  private void loadMission1(int startY) { //任务一
    // mapWidth and mapHeight are read from the map, so loadMap must run before them. This holds in
    // every loader.
    map.loadMap("/Mission1.TXT");

    mapWidth = map.tileWidth;
    mapHeight = map.tileHeight;

    enemies = new Enemy[1];
    enemies[0] = new Enemy(0, startY, 4, 6, "S", "Stand", defaultSpeed); //(4,6)方向：下

    // Each soldierStats row holds the two values setupLevel passes to setTile for that soldier.
    // Here they form a 2 by 2 block.
    soldierStats[0][0] = 14;
    soldierStats[0][1] = 16;
    soldierStats[1][0] = 15;
    soldierStats[1][1] = 16;
    soldierStats[2][0] = 14;
    soldierStats[2][1] = 15;
    soldierStats[3][0] = 15;
    soldierStats[3][1] = 15;

    // The first building in a mission uses the fixed values 11 and 2 where the others use
    // randomInt(1, 4). That building is the same on every load, while the others are re-drawn each
    // time setupLevel runs.
    buildings.addElement(new Building(1, 2, 2, 2, 2, "Y", 0, 11, 2));
    buildings.addElement(new Building(2, 5, 1, 2, 2, "N", 0, randomInt(1, 4), 21));
    buildings.addElement(new Building(3, 7, 1, 2, 2, "N", 0, randomInt(1, 4), 21));
    buildings.addElement(new Building(4, 9, 2, 2, 2, "N", 0, randomInt(1, 4), 21));
    buildings.addElement(new Building(5, 6, 3, 2, 2, "N", 0, randomInt(1, 4), 0));
    buildings.addElement(new Building(6, 3, 4, 2, 2, "N", 0, randomInt(1, 4), 0));
    buildings.addElement(new Building(7, 1, 9, 2, 2, "N", 0, randomInt(1, 4), 0));
  }

  /**
   * Mission 2 has fifteen enemies in four groups and seven buildings. The soldiers start in a row
   * along row 1.
   */
  private void loadMission2(int startY) {
    map.loadMap("/Mission2.TXT");

    mapWidth = map.tileWidth;
    mapHeight = map.tileHeight;

    // The array length must be one more than the highest slot filled below. Any slot left unfilled
    // stays null.
    enemies = new Enemy[15];
    enemies[0] = new Enemy(0, startY, 12, 8, "N", "Stand", defaultSpeed);
    enemies[1] = new Enemy(1, startY, 13, 8, "N", "Patrol", defaultSpeed);
    enemies[2] = new Enemy(2, startY, 14, 8, "N", "Patrol", defaultSpeed);
    enemies[3] = new Enemy(3, startY, 15, 8, "N", "Stand", defaultSpeed);
    enemies[4] = new Enemy(4, startY, 1, 9, "E", "Stand", defaultSpeed);
    enemies[5] = new Enemy(5, startY, 1, 10, "E", "Patrol", defaultSpeed);
    enemies[6] = new Enemy(6, startY, 1, 11, "E", "Patrol", defaultSpeed);
    enemies[7] = new Enemy(7, startY, 13, 14, "N", "Stand", defaultSpeed);
    enemies[8] = new Enemy(8, startY, 14, 14, "N", "Stand", defaultSpeed);
    enemies[9] = new Enemy(9, startY, 15, 14, "N", "Patrol", defaultSpeed);
    enemies[10] = new Enemy(10, startY, 16, 14, "N", "Patrol", defaultSpeed);
    enemies[11] = new Enemy(11, startY, 1, 7, "N", "Stand", defaultSpeed);
    enemies[12] = new Enemy(12, startY, 2, 7, "N", "Stand", defaultSpeed);
    enemies[13] = new Enemy(13, startY, 3, 7, "N", "Stand", defaultSpeed);
    enemies[14] = new Enemy(14, startY, 4, 7, "N", "Stand", defaultSpeed);

    soldierStats[0][0] = 10;
    soldierStats[0][1] = 1;
    soldierStats[1][0] = 11;
    soldierStats[1][1] = 1;
    soldierStats[2][0] = 12;
    soldierStats[2][1] = 1;
    soldierStats[3][0] = 13;
    soldierStats[3][1] = 1;

    buildings.addElement(new Building(1, 1, 13, 2, 2, "N", 0, 11, 2));
    buildings.addElement(new Building(2, 3, 16, 2, 2, "N", 0, randomInt(1, 4), 0));
    buildings.addElement(new Building(3, 5, 17, 2, 2, "N", 0, randomInt(1, 4), 21));
    buildings.addElement(new Building(4, 7, 17, 2, 2, "N", 0, randomInt(1, 4), 21));
    buildings.addElement(new Building(5, 10, 17, 2, 2, "N", 0, randomInt(1, 4), 21));
    buildings.addElement(new Building(6, 14, 16, 2, 2, "Y", 0, randomInt(1, 4), 21));
    buildings.addElement(new Building(7, 17, 18, 2, 2, "N", 0, randomInt(1, 4), 21));
  }

  /**
   * Mission 3 has nineteen enemies, all of them standing. Fourteen face "W" and five face "S".
   */
  private void loadMission3(int startY) {
    map.loadMap("/Mission3.TXT");

    mapWidth = map.tileWidth;
    mapHeight = map.tileHeight;
    // The length must match the nineteen slots filled below.
    enemies = new Enemy[19];
    enemies[0] = new Enemy(0, startY, 13, 3, "W", "Stand", defaultSpeed);
    enemies[1] = new Enemy(1, startY, 13, 4, "W", "Stand", defaultSpeed);
    enemies[2] = new Enemy(2, startY, 13, 5, "W", "Stand", defaultSpeed);
    enemies[3] = new Enemy(3, startY, 13, 6, "W", "Stand", defaultSpeed);
    enemies[4] = new Enemy(4, startY, 13, 7, "W", "Stand", defaultSpeed);
    enemies[5] = new Enemy(5, startY, 13, 8, "W", "Stand", defaultSpeed);
    enemies[6] = new Enemy(6, startY, 13, 9, "W", "Stand", defaultSpeed);
    enemies[7] = new Enemy(7, startY, 15, 9, "W", "Stand", defaultSpeed);
    enemies[8] = new Enemy(8, startY, 15, 10, "W", "Stand", defaultSpeed);
    enemies[9] = new Enemy(9, startY, 15, 11, "W", "Stand", defaultSpeed);
    enemies[10] = new Enemy(10, startY, 10, 13, "W", "Stand", defaultSpeed);
    enemies[11] = new Enemy(11, startY, 10, 14, "W", "Stand", defaultSpeed);
    enemies[12] = new Enemy(12, startY, 10, 15, "W", "Stand", defaultSpeed);
    enemies[13] = new Enemy(13, startY, 10, 16, "W", "Stand", defaultSpeed);
    enemies[14] = new Enemy(14, startY, 3, 6, "S", "Stand", defaultSpeed);
    enemies[15] = new Enemy(15, startY, 4, 6, "S", "Stand", defaultSpeed);
    enemies[16] = new Enemy(16, startY, 5, 6, "S", "Stand", defaultSpeed);
    enemies[17] = new Enemy(17, startY, 6, 6, "S", "Stand", defaultSpeed);
    enemies[18] = new Enemy(18, startY, 7, 6, "S", "Stand", defaultSpeed);

    soldierStats[0][0] = 3;
    soldierStats[0][1] = 16;
    soldierStats[1][0] = 4;
    soldierStats[1][1] = 16;
    soldierStats[2][0] = 3;
    soldierStats[2][1] = 17;
    soldierStats[3][0] = 4;
    soldierStats[3][1] = 17;

    buildings.addElement(new Building(1, 0, 8, 2, 2, "N", 0, 11, 2));
    buildings.addElement(new Building(2, 0, 13, 2, 2, "N", 0, randomInt(1, 4), 0));
    buildings.addElement(new Building(3, 1, 16, 2, 2, "N", 0, randomInt(1, 4), 0));
    buildings.addElement(new Building(4, 5, 16, 2, 2, "N", 0, randomInt(1, 4), 0));
    buildings.addElement(new Building(5, 4, 18, 2, 2, "N", 0, randomInt(1, 4), 0));
    buildings.addElement(new Building(6, 14, 5, 2, 2, "N", 0, randomInt(1, 4), 0));
    buildings.addElement(new Building(7, 16, 3, 2, 2, "N", 0, randomInt(1, 4), 0));
    buildings.addElement(new Building(8, 13, 1, 2, 2, "N", 0, randomInt(1, 4), 0));
    buildings.addElement(new Building(9, 17, 0, 2, 2, "Y", 0, randomInt(1, 4), 0));
  }


  /**
   * Mission 4 is one of the three missions that also set evacPoints. It has only two buildings.
   */
  private void loadMission4(int startY) {
    map.loadMap("/Mission4.TXT");

    mapWidth = map.tileWidth;
    mapHeight = map.tileHeight;
    enemies = new Enemy[14];
    enemies[0] = new Enemy(0, startY, 2, 6, "S", "Stand", defaultSpeed);
    enemies[1] = new Enemy(1, startY, 3, 6, "S", "Stand", defaultSpeed);
    enemies[2] = new Enemy(2, startY, 4, 6, "S", "Patrol", defaultSpeed);
    enemies[3] = new Enemy(3, startY, 5, 6, "S", "Patrol", defaultSpeed);
    enemies[4] = new Enemy(4, startY, 6, 6, "S", "Patrol", defaultSpeed);
    enemies[5] = new Enemy(5, startY, 7, 6, "S", "Patrol", defaultSpeed);
    enemies[6] = new Enemy(6, startY, 4, 3, "S", "Stand", defaultSpeed);
    enemies[7] = new Enemy(7, startY, 5, 3, "S", "Stand", defaultSpeed);
    enemies[8] = new Enemy(8, startY, 6, 3, "S", "Stand", defaultSpeed);
    enemies[9] = new Enemy(9, startY, 13, 9, "S", "Stand", defaultSpeed);
    enemies[10] = new Enemy(10, startY, 14, 9, "S", "Stand", defaultSpeed);
    enemies[11] = new Enemy(11, startY, 15, 9, "S", "Stand", defaultSpeed);
    enemies[12] = new Enemy(12, startY, 16, 9, "S", "Patrol", defaultSpeed);
    enemies[13] = new Enemy(13, startY, 17, 9, "S", "Patrol", defaultSpeed);

    soldierStats[0][0] = 5;
    soldierStats[0][1] = 17;
    soldierStats[1][0] = 6;
    soldierStats[1][1] = 17;
    soldierStats[2][0] = 7;
    soldierStats[2][1] = 17;
    soldierStats[3][0] = 8;
    soldierStats[3][1] = 17;

    // Only missions 4, 5 and 9 write evacPoints. Any other mission leaves the values from
    // whichever of those was loaded last, or the array's initial contents.
    evacPoints[0][0] = 6;
    evacPoints[0][1] = 1;
    evacPoints[1][0] = 6;
    evacPoints[1][1] = 2;
    evacPoints[2][0] = 7;
    evacPoints[2][1] = 1;
    evacPoints[3][0] = 7;
    evacPoints[3][1] = 2;

    // Both buildings here pass 21 as the seventh argument, where every other mission passes 0.
    buildings.addElement(new Building(1, 13, 5, 2, 2, "N", 21, 11, 2));
    buildings.addElement(new Building(2, 15, 5, 2, 2, "Y", 21, randomInt(1, 4), 21));
  }

  /**
   * Mission 5 has twenty-two enemies, the most of any mission loaded here, and fourteen buildings.
   * It also sets evacPoints.
   */
  private void loadMission5(int startY) {
    map.loadMap("/Mission5.TXT");

    mapWidth = map.tileWidth;
    mapHeight = map.tileHeight;

    // The length must match the twenty-two slots filled below.
    enemies = new Enemy[22];
    enemies[0] = new Enemy(0, startY, 8, 6, "S", "Stand", defaultSpeed);
    enemies[1] = new Enemy(1, startY, 9, 6, "S", "Stand", defaultSpeed);
    enemies[2] = new Enemy(2, startY, 10, 6, "S", "Stand", defaultSpeed);
    enemies[3] = new Enemy(3, startY, 11, 6, "S", "Stand", defaultSpeed);
    enemies[4] = new Enemy(4, startY, 12, 6, "S", "Stand", defaultSpeed);
    enemies[5] = new Enemy(5, startY, 13, 6, "S", "Stand", defaultSpeed);
    enemies[6] = new Enemy(6, startY, 6, 3, "S", "Stand", defaultSpeed);
    enemies[7] = new Enemy(7, startY, 8, 3, "S", "Patrol", defaultSpeed);
    enemies[8] = new Enemy(8, startY, 7, 3, "S", "Patrol", defaultSpeed);
    enemies[9] = new Enemy(9, startY, 9, 3, "S", "Stand", defaultSpeed);
    enemies[10] = new Enemy(10, startY, 9, 18, "N", "Stand", defaultSpeed);
    enemies[11] = new Enemy(11, startY, 10, 18, "N", "Stand", defaultSpeed);
    enemies[12] = new Enemy(12, startY, 11, 18, "N", "Patrol", defaultSpeed);
    enemies[13] = new Enemy(13, startY, 12, 18, "N", "Patrol", defaultSpeed);
    enemies[14] = new Enemy(14, startY, 13, 18, "N", "Patrol", defaultSpeed);
    enemies[15] = new Enemy(15, startY, 14, 18, "N", "Stand", defaultSpeed);
    enemies[16] = new Enemy(16, startY, 15, 18, "N", "Stand", defaultSpeed);
    enemies[17] = new Enemy(17, startY, 2, 15, "N", "Stand", defaultSpeed);
    enemies[18] = new Enemy(18, startY, 3, 15, "N", "Stand", defaultSpeed);
    enemies[19] = new Enemy(19, startY, 4, 15, "N", "Patrol", defaultSpeed);
    enemies[20] = new Enemy(20, startY, 5, 15, "N", "Patrol", defaultSpeed);
    enemies[21] = new Enemy(21, startY, 6, 15, "N", "Patrol", defaultSpeed);

    soldierStats[0][0] = 9;
    soldierStats[0][1] = 11;
    soldierStats[1][0] = 10;
    soldierStats[1][1] = 11;
    soldierStats[2][0] = 11;
    soldierStats[2][1] = 11;
    soldierStats[3][0] = 12;
    soldierStats[3][1] = 11;

    evacPoints[0][0] = 9;
    evacPoints[0][1] = 1;
    evacPoints[1][0] = 10;
    evacPoints[1][1] = 1;
    evacPoints[2][0] = 9;
    evacPoints[2][1] = 2;
    evacPoints[3][0] = 10;
    evacPoints[3][1] = 2;

    buildings.addElement(new Building(1, 2, 5, 2, 2, "N", 0, 11, 2));
    buildings.addElement(new Building(2, 6, 5, 2, 2, "N", 0, randomInt(1, 4), 0));
    buildings.addElement(new Building(3, 17, 5, 2, 2, "N", 0, randomInt(1, 4), 0));
    buildings.addElement(new Building(4, 11, 4, 2, 2, "N", 0, randomInt(1, 4), 0));
    buildings.addElement(new Building(5, 13, 4, 2, 2, "N", 0, randomInt(1, 4), 0));
    buildings.addElement(new Building(6, 3, 3, 2, 2, "N", 0, randomInt(1, 4), 0));
    buildings.addElement(new Building(7, 18, 3, 2, 2, "N", 0, randomInt(1, 4), 0));
    buildings.addElement(new Building(8, 13, 2, 2, 2, "N", 0, randomInt(1, 4), 0));
    buildings.addElement(new Building(9, 2, 1, 2, 2, "N", 0, randomInt(1, 4), 0));
    buildings.addElement(new Building(10, 4, 1, 2, 2, "N", 0, randomInt(1, 4), 0));
    buildings.addElement(new Building(11, 7, 1, 2, 2, "N", 0, randomInt(1, 4), 0));
    buildings.addElement(new Building(12, 0, 0, 2, 2, "N", 0, randomInt(1, 4), 0));
    buildings.addElement(new Building(13, 11, 0, 2, 2, "N", 0, randomInt(1, 4), 0));
    buildings.addElement(new Building(14, 17, 0, 2, 2, "N", 0, randomInt(1, 4), 0));
  }

  /**
   * Mission 6 has eight enemies facing "S" and three buildings. The soldiers start in a 2 by 2
   * block.
   */
  private void loadMission6(int startY) {

    map.loadMap("/Mission6.TXT");

    mapWidth = map.tileWidth;
    mapHeight = map.tileHeight;

    enemies = new Enemy[8];
    enemies[0] = new Enemy(0, startY, 13, 2, "S", "Patrol", defaultSpeed);
    enemies[1] = new Enemy(1, startY, 14, 2, "S", "Patrol", defaultSpeed);
    enemies[2] = new Enemy(2, startY, 15, 2, "S", "Patrol", defaultSpeed);
    enemies[3] = new Enemy(3, startY, 16, 2, "S", "Patrol", defaultSpeed);
    enemies[4] = new Enemy(4, startY, 9, 6, "S", "Stand", defaultSpeed);
    enemies[5] = new Enemy(5, startY, 10, 6, "S", "Patrol", defaultSpeed);
    enemies[6] = new Enemy(6, startY, 11, 6, "S", "Stand", defaultSpeed);
    enemies[7] = new Enemy(7, startY, 12, 6, "S", "Patrol", defaultSpeed);

    soldierStats[0][0] = 2;
    soldierStats[0][1] = 1;
    soldierStats[1][0] = 3;
    soldierStats[1][1] = 1;
    soldierStats[2][0] = 2;
    soldierStats[2][1] = 2;
    soldierStats[3][0] = 3;
    soldierStats[3][1] = 2;

    buildings.addElement(new Building(1, 10, 14, 2, 2, "Y", 0, 11, 2));
    buildings.addElement(new Building(2, 12, 14, 2, 2, "N", 0, randomInt(1, 4), 0));
    buildings.addElement(new Building(3, 10, 16, 2, 2, "N", 0, randomInt(1, 4), 0));

  }

  /**
   * Mission 7 has fourteen enemies and nine buildings. The soldiers start in a row along row 3.
   */
  private void loadMission7(int startY) {

    map.loadMap("/Mission7.TXT");

    mapWidth = map.tileWidth;
    mapHeight = map.tileHeight;
    enemies = new Enemy[14];
    enemies[0] = new Enemy(0, startY, 2, 12, "E", "Patrol", defaultSpeed);
    enemies[1] = new Enemy(1, startY, 2, 13, "E", "Patrol", defaultSpeed);
    enemies[2] = new Enemy(2, startY, 2, 14, "E", "Stand", defaultSpeed);
    enemies[3] = new Enemy(3, startY, 2, 15, "E", "Patrol", defaultSpeed);
    enemies[4] = new Enemy(4, startY, 2, 16, "E", "Stand", defaultSpeed);
    enemies[5] = new Enemy(5, startY, 2, 17, "E", "Stand", defaultSpeed);
    enemies[6] = new Enemy(6, startY, 7, 16, "N", "Stand", defaultSpeed);
    enemies[7] = new Enemy(7, startY, 8, 16, "N", "Stand", defaultSpeed);
    enemies[8] = new Enemy(8, startY, 9, 16, "N", "Stand", defaultSpeed);
    enemies[9] = new Enemy(9, startY, 10, 16, "N", "Stand", defaultSpeed);
    enemies[10] = new Enemy(10, startY, 11, 16, "N", "Stand", defaultSpeed);
    enemies[11] = new Enemy(11, startY, 16, 15, "N", "Patrol", defaultSpeed);
    enemies[12] = new Enemy(12, startY, 17, 15, "N", "Stand", defaultSpeed);
    enemies[13] = new Enemy(13, startY, 17, 14, "N", "Stand", defaultSpeed);

    soldierStats[0][0] = 9;
    soldierStats[0][1] = 3;
    soldierStats[1][0] = 10;
    soldierStats[1][1] = 3;
    soldierStats[2][0] = 11;
    soldierStats[2][1] = 3;
    soldierStats[3][0] = 12;
    soldierStats[3][1] = 3;

    buildings.addElement(new Building(1, 7, 3, 2, 2, "N", 0, 11, 2));
    buildings.addElement(new Building(2, 14, 3, 2, 2, "N", 0, randomInt(1, 4), 0));
    buildings.addElement(new Building(3, 3, 2, 2, 2, "N", 0, randomInt(1, 4), 0));
    buildings.addElement(new Building(4, 5, 1, 2, 2, "N", 0, randomInt(1, 4), 0));
    buildings.addElement(new Building(5, 12, 1, 2, 2, "N", 0, randomInt(1, 4), 0));
    buildings.addElement(new Building(6, 2, 0, 2, 2, "N", 0, randomInt(1, 4), 0));
    buildings.addElement(new Building(7, 10, 0, 2, 2, "N", 0, randomInt(1, 4), 0));
    buildings.addElement(new Building(8, 14, 0, 2, 2, "N", 0, randomInt(1, 4), 0));
    buildings.addElement(new Building(9, 16, 0, 2, 2, "N", 0, randomInt(1, 4), 0));
  }


  /**
   * Mission 8 has seven enemies, all patrolling, and three buildings.
   */
  private void loadMission8(int startY) {

    map.loadMap("/Mission8.TXT");

    mapWidth = map.tileWidth;
    mapHeight = map.tileHeight;

    enemies = new Enemy[7];
    enemies[0] = new Enemy(0, startY, 8, 17, "N", "Patrol", defaultSpeed);
    enemies[1] = new Enemy(1, startY, 9, 17, "N", "Patrol", defaultSpeed);
    enemies[2] = new Enemy(2, startY, 10, 17, "N", "Patrol", defaultSpeed);
    enemies[3] = new Enemy(3, startY, 11, 17, "N", "Patrol", defaultSpeed);
    enemies[4] = new Enemy(4, startY, 15, 15, "N", "Patrol", defaultSpeed);
    enemies[5] = new Enemy(5, startY, 16, 15, "N", "Patrol", defaultSpeed);
    enemies[6] = new Enemy(6, startY, 17, 15, "N", "Patrol", defaultSpeed);

    soldierStats[0][0] = 1;
    soldierStats[0][1] = 1;
    soldierStats[1][0] = 1;
    soldierStats[1][1] = 2;
    soldierStats[2][0] = 2;
    soldierStats[2][1] = 1;
    soldierStats[3][0] = 2;
    soldierStats[3][1] = 2;

    buildings.addElement(new Building(1, 0, 13, 2, 2, "N", 0, 11, 2));
    buildings.addElement(new Building(2, 16, 0, 2, 2, "N", 0, randomInt(1, 4), 0));
    buildings.addElement(new Building(3, 18, 1, 2, 2, "N", 0, randomInt(1, 4), 0));
  }

  /**
   * Mission 9 has fourteen enemies facing "E". It also sets evacPoints.
   */
  private void loadMission9(int startY) {

    map.loadMap("/Mission9.TXT");

    mapWidth = map.tileWidth;
    mapHeight = map.tileHeight;

    enemies = new Enemy[14];
    enemies[0] = new Enemy(0, startY, 2, 16, "E", "Stand", defaultSpeed);
    enemies[1] = new Enemy(1, startY, 3, 16, "E", "Stand", defaultSpeed);
    enemies[2] = new Enemy(2, startY, 4, 16, "E", "Stand", defaultSpeed);
    enemies[3] = new Enemy(3, startY, 5, 16, "E", "Stand", defaultSpeed);
    enemies[4] = new Enemy(4, startY, 6, 16, "E", "Stand", defaultSpeed);
    enemies[5] = new Enemy(5, startY, 7, 16, "E", "Stand", defaultSpeed);
    enemies[6] = new Enemy(6, startY, 8, 16, "E", "Patrol", defaultSpeed);
    enemies[7] = new Enemy(7, startY, 9, 16, "E", "Patrol", defaultSpeed);
    enemies[8] = new Enemy(8, startY, 9, 12, "E", "Patrol", defaultSpeed);
    enemies[9] = new Enemy(9, startY, 9, 13, "E", "Patrol", defaultSpeed);
    enemies[10] = new Enemy(10, startY, 9, 14, "E", "Patrol", defaultSpeed);
    enemies[11] = new Enemy(11, startY, 12, 11, "E", "Stand", defaultSpeed);
    enemies[12] = new Enemy(12, startY, 13, 11, "E", "Stand", defaultSpeed);
    enemies[13] = new Enemy(13, startY, 14, 11, "E", "Stand", defaultSpeed);


    soldierStats[0][0] = 15;
    soldierStats[0][1] = 4;
    soldierStats[1][0] = 15;
    soldierStats[1][1] = 5;
    soldierStats[2][0] = 16;
    soldierStats[2][1] = 4;
    soldierStats[3][0] = 16;
    soldierStats[3][1] = 5;

    evacPoints[0][0] = 1;
    evacPoints[0][1] = 5;
    evacPoints[1][0] = 2;
    evacPoints[1][1] = 5;
    evacPoints[2][0] = 1;
    evacPoints[2][1] = 6;
    evacPoints[3][0] = 2;
    evacPoints[3][1] = 6;

    // Unlike the other missions, no building here uses the fixed values 11 and 2. Both buildings
    // draw randomInt(1, 4).
    buildings.addElement(new Building(1, 13, 2, 2, 2, "N", 0, randomInt(1, 4), 0));
    buildings.addElement(new Building(2, 15, 1, 2, 2, "N", 0, randomInt(1, 4), 0));

  }

}
