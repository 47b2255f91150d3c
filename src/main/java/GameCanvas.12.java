import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas
implements Runnable {

    private Enemy currentEnemy;
    private Soldier activeSoldier;
    private Building currentBuilding;
    private static byte unitInfoMode = 0;
    private static boolean musicEnabled = true;
    private static String[][] missionTexts;
    private static byte menuSelect = 0;
    private static boolean gameOver = false;
    private static boolean paused = false;
    private static boolean soundEnabled = true;
    private byte cursor;
    private boolean actionDone = false;
    Player musicPlayer;
    Player shotPlayer;
    Player explosionPlayer;
    Player hitPlayer;
    Player victoryPlayer;
    private static boolean mouseEnabled = false;
    private static byte difficulty2 = 0;
    private Image backdrop;
    static final int[] colors;
    private static byte squadSize;
    private static Vector units;
    byte viewMode;
    private static Soldier[] soldiers;
    private static Enemy[] enemies;
    private static boolean[] enemyAlive;
    private static byte deadCount;
    private static byte activeIndex;
    private static byte bombFlag;
    private static byte[][] evacPoints;
    private static int randomDelay;
    private static long missionStart;
    private static boolean soundEnabled2;
    private static int enemyMoveSpeed;
    private Vector buildings;
    private static byte deadSoldiers;
    private static byte buildingsDestroyed;
    private static Vector eventQueue;
    private static byte missionNumber;
    private static byte lives;
    private static int mapWidth;
    private static int mapHeight;
    private static int nextScreen;
    boolean[] keyPressed = new boolean[15];
    private static final String[] soldierNames;
    /*player's starting money*/
    private static int gold;
    Thread gameThread = new Thread(this);
    private TileMap map = new TileMap(128, 160);

    private final boolean loadMap(final DataInputStream is) {

        // The size is cleared first, so a failed read leaves drawing loops with nothing to
        // iterate.
        mapWidth = 0;
        mapHeight = 0;
        try {
            log("Going to load worldLength and worldHeight");
            mapWidth = is.readInt();
            mapHeight = is.readInt();
            map.tileWidth = mapWidth;
            map.tileHeight = mapHeight;
            log("worldLength:" + mapWidth + "|worldHeight:" + mapHeight);
            map.tiles = new byte[mapHeight][mapWidth];
            map.visited = new boolean[mapHeight][mapWidth];

            // Byte counters limit the map to 127 rows and columns. Each tile is stored as a byte
            // plus a visited flag.
            for (byte i = 0; i < mapHeight; i++) {
                for (byte j = 0; j < mapWidth; j++) {
                    map.tiles[i][j] = is.readByte();
                    map.visited[i][j] = is.readBoolean();
                }
            }
            log("Loaded worldLength:" + mapWidth + ",worldHeight:" + mapHeight);
            // Runs only once the new dimensions are known.
            updateCamera();
            return true;
        } catch (Exception e) {
            log("Unable to read map tiles from RMS due to " + e.toString());
            return false;
        }
    }

    private boolean saveGame() {
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);

            // Record layout: mission byte, map, soldiers, buildings, enemies, items, sound flag,
            // speed, bomb flag, 8 evacuation bytes, difficulty, gold, lives and a trailing int.
            // loadGame reads it back in the same order.
            dos.writeByte(missionNumber);

            saveMap(dos);
            saveSoldiers(dos);
            saveBuildings(dos);
            saveEnemies(dos);


            saveItems(dos);
            dos.writeBoolean(soundEnabled2);
            dos.writeInt(enemyMoveSpeed);

            // write(int) stores only the low 8 bits of each value.
            dos.write(bombFlag);
            dos.write(evacPoints[0][0]);
            dos.write(evacPoints[0][1]);
            dos.write(evacPoints[1][0]);
            dos.write(evacPoints[1][1]);
            dos.write(evacPoints[2][0]);
            dos.write(evacPoints[2][1]);
            dos.write(evacPoints[3][0]);
            dos.write(evacPoints[3][1]);
            dos.write(difficulty2);
            dos.writeInt(gold);
            dos.writeByte(lives);

            // trailing value, read back at the end of loadGame
            dos.writeInt(999);

            RecordStore rs = RecordStore.openRecordStore("game", true);
            // The first save adds record 1, and every later save overwrites it, so one slot is
            // ever kept.
            if (rs.getNumRecords() < 1) {
                rs.addRecord(baos.toByteArray(), 0, baos.size());
            } else {
                rs.setRecord(1, baos.toByteArray(), 0, baos.size());
            }
            rs.closeRecordStore();
            log("GAME SAVED");
            return true;
        } catch (Exception e) {
            log("Unable to save record due to :" + e.toString());
            return false;
        }

    }

    private static void saveItems(final DataOutputStream dos) {
        try {
            // Layout is a count byte, then a type and amount pair per item. The count is read back
            // as a signed byte, so at most 127 items survive.
            dos.writeByte((byte) eventQueue.size());
            for (byte i = 0; i < eventQueue.size(); i++) {
                Slot slot=(Slot)eventQueue.elementAt(i);
                dos.writeByte(slot.type);
                dos.writeByte(slot.amount);
                log("item pool:" + slot.type + "," + slot.amount);
            }
            log("all equipment saved");
        } catch (Exception e) {
            log("Unable to save equipment details into RMS due to " + e.toString());
        }
    }

    private static void saveEnemies(final DataOutputStream dos) {
        try {
            dos.writeByte((byte) enemies.length);
            for (byte i = 0; i < enemies.length; i++) {
                dos.writeByte(enemies[i].tileX);
                dos.writeByte(enemies[i].tileY);
                dos.writeByte(enemies[i].range);
                dos.writeByte(enemies[i].attack);
                dos.writeByte(enemies[i].health);
                dos.writeByte(enemies[i].reloadTime);
                dos.writeByte(enemies[i].moveTimer);
                dos.writeByte(enemies[i].frame);
                dos.writeByte(Enemy.cooldown);
            }
            log("all enemies saved");
        } catch (Exception e) {
            log("Unable to save enemy details into RMS due to " + e.toString());
        }
    }

    private void saveBuildings(final DataOutputStream dos) {

        try {
            // The count is written separately, so a failure in the loop below can leave fewer
            // records than announced.
            dos.writeByte(buildings.size());
            log("building size saved");
        } catch (Exception e) {
            log("Unable to save number of buildings into RMS due to " + e.toString());
        }

        try {
            for (byte i = 0; i < buildings.size(); i++) {
                currentBuilding = (Building) buildings.elementAt(i);
                dos.writeByte(currentBuilding.type);
                dos.writeByte(currentBuilding.tileX);
                dos.writeByte(currentBuilding.tileY);
                dos.writeByte(currentBuilding.width);
                dos.writeByte(currentBuilding.height);
                dos.writeBoolean(currentBuilding.entered);
                dos.writeByte(currentBuilding.health);
                dos.writeBoolean(currentBuilding.isTarget);
                dos.writeByte(currentBuilding.contents[0]);
                dos.writeByte(currentBuilding.contents[1]);
                dos.writeByte(currentBuilding.contents[2]);
            }
            log("buildings saved");
        } catch (Exception e) {
            log("Unable to save building details into RMS due to " + e.toString());
        }
    }

    private void saveMap(final DataOutputStream dos) {

        try {
            // The map takes an 8-byte header plus 2 bytes per tile; a 20 x 20 map is 808 bytes.
            dos.writeInt(mapWidth);
            dos.writeInt(mapHeight);
            log("worldLength and worldHeight saved");
            for (byte i = 0; i < mapHeight; i++) {
                for (byte j = 0; j < mapWidth; j++) {
                    dos.writeByte(map.tiles[i][j]);
                    dos.writeBoolean(map.visited[i][j]);
                }
            }
            log("map saveD");
        } catch (Exception e) {
            log("Unable to save map tiles into RMS due to " + e.toString());
        }
    }

    /**
     * Restores the single save record. Opening with create set to false throws when nothing has
     * been saved yet, and getRecord(1) throws when the store is empty. Both end up in the catch
     * and return false.
     */
    private final boolean loadGame(final Graphics g) {

        try {
            RecordStore rs = RecordStore.openRecordStore("game", false);
            log("Size of this record is " + rs.getSize() + " bytes");
            log("There are " + rs.getSizeAvailable() + " bytes left");

            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();

            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis;
            dis = new DataInputStream(bais);
            // must read the data in the same order it was written

            missionNumber = dis.readByte();

            // Only a map failure aborts the load. The other loaders log their errors and carry on
            // with whatever they managed to read.
            boolean isOk = loadMap(dis);
            if (!isOk) {
                return false;
            }

            loadSoldiers(dis);

            loadBuildings(dis);

            loadEnemies(dis);

            // visitedFlags holds one entry per enemy, so this must run after loadEnemies has
            // replaced the enemies array.
            squadSize = (byte) units.size();
            Soldier tempSoldier;
            for (byte dataint = 0; dataint < squadSize; dataint++) {
                tempSoldier = (Soldier) units.elementAt(dataint);
                tempSoldier.visitedFlags = new boolean[enemies.length];
            }
            log("All soldiers in squad fully initialised");

            loadItems(dis);
            // Consumes the sound flag written by saveGame only to keep the stream aligned. The
            // value itself is dropped.
            dis.readBoolean();

            enemyMoveSpeed = dis.readInt();
            // The stored speed is read to advance the stream, then always replaced with 100.
            enemyMoveSpeed = 100;

            bombFlag = dis.readByte();
            evacPoints[0][0] = dis.readByte();
            evacPoints[0][1] = dis.readByte();
            evacPoints[1][0] = dis.readByte();
            evacPoints[1][1] = dis.readByte();
            evacPoints[2][0] = dis.readByte();
            evacPoints[2][1] = dis.readByte();
            evacPoints[3][0] = dis.readByte();
            evacPoints[3][1] = dis.readByte();

            difficulty2 = dis.readByte();
            gold = dis.readInt();
            lives = dis.readByte();

            // The trailing value written by saveGame is only logged.
            logValue(dis.readInt());

            actionDone = false;

            // The count read inside loadSoldiers is replaced by the size of the rebuilt unit list.
            squadSize = (byte) units.size();
            log("squadsize:" + squadSize + "|" + units.size());
            // Picks a random unit whose homeY is above zero; homeY <= 0 is treated as dead
            // throughout. This needs a non-empty unit list with at least one such unit.
            do {
                activeIndex = (byte) randomInt(0, squadSize - 1);
                activeSoldier = (Soldier) units.elementAt(activeIndex);
                log("iControlling:" + activeIndex + "," + activeSoldier.homeY);
            } while (activeSoldier.homeY <= 0);
            log(activeSoldier.name + " is alive");

            selectUnit(activeIndex);
            log("enemyMoveSpeed:" + enemyMoveSpeed);
            soundEnabled = false;
            paused = false;
            missionStart = currentTime();
            randomDelay = randomInt(10, 20);
            dis.close();
            bais.close();
            return true;
        } catch (Exception e) {
            log("Unable to load saved game due to " + e);
            return false;
        }
    }

    private final void loadSoldiers(final DataInputStream dis) {
        try {
            for (byte i = 0; i < soldiers.length; i++) {

                // Fields must be read in exactly the order they were written. A short record
                // throws, the catch swallows it, and the remaining soldiers keep their previous
                // values.
                soldiers[i].tileX = dis.readInt();
                soldiers[i].tileY = dis.readInt();
                soldiers[i].pathLength = dis.readByte();
                soldiers[i].alive = dis.readBoolean();
                soldiers[i].sleepTimer = dis.readByte();
                log("Soldier:" + soldiers[i].pathLength + " was selected");
                soldiers[i].range = dis.readByte();
                soldiers[i].maxHealth = dis.readByte();
                soldiers[i].attackPower = dis.readByte();
                soldiers[i].reloadTime = dis.readByte();
                soldiers[i].stepTime = dis.readByte();
                soldiers[i].health = dis.readByte();
                soldiers[i].homeY = dis.readByte();
                soldiers[i].startY = dis.readByte();
                soldiers[i].direction = dis.readByte();
                soldiers[i].frames[0] = dis.readByte();
                soldiers[i].frames[1] = dis.readByte();
                soldiers[i].homeX = dis.readByte();
                soldiers[i].ammo = dis.readByte();
                soldiers[i].frameRate = dis.readByte();
                soldiers[i].sequence[0] = dis.readByte();
                soldiers[i].sequence[1] = dis.readByte();
                soldiers[i].sequence[2] = dis.readByte();
                soldiers[i].aggressive = dis.readBoolean();
                soldiers[i].barWidth = dis.readByte();
                soldiers[i].moveDelay = dis.readInt();
                soldiers[i].state = dis.readByte();
                soldiers[i].bobbing = dis.readBoolean();
                soldiers[i].state = dis.readByte();
                soldiers[i].name=soldierNames[i];
            }
            squadSize=dis.readByte();
            units.removeAllElements();
            // Only soldiers whose sleepTimer equals 1 are put back into the squad.
            for (byte i = 0; i < soldiers.length; i++) {
                if (soldiers[i].sleepTimer == 1) {
                    activeSoldier = soldiers[i];
                    units.addElement(activeSoldier);
                    log("Soldier:" + activeSoldier.pathLength);
                }
            }

            log("all " + units.size() + " soldiers loaded");
        } catch (Exception e) {
            log("Unable to load soldier particulars from RMS due to " + e.toString());
        }
    }

    private final void loadBuildings(final DataInputStream dis) {

        // If the count cannot be read it stays 0, so the building list ends up empty.
        byte nRecords = 0;
        try {
            nRecords = dis.readByte();
        } catch (Exception e) {
            log("Unable to get number of buildings from RMS due to " + e.toString());
        }
        buildings.removeAllElements();
        // A count stored above 127 comes back as a negative byte, and this loop then adds nothing.
        for (byte i = 0; i < nRecords; i++) {
            buildings.addElement(new Building(0, 0, 0, 0, 0, "N", 0, 0, 0));
        }
        try {
            // Each building record is 11 bytes: type, x, y, width and height, the entered flag,
            // health, the target flag, then three content bytes.
            for (byte i = 0; i < nRecords; i++) {
                currentBuilding = (Building) buildings.elementAt(i);
                currentBuilding.type = dis.readByte();
                currentBuilding.tileX = dis.readByte();
                currentBuilding.tileY = dis.readByte();
                currentBuilding.width = dis.readByte();
                currentBuilding.height = dis.readByte();
                currentBuilding.entered = dis.readBoolean();
                currentBuilding.health = dis.readByte();
                currentBuilding.isTarget = dis.readBoolean();
                currentBuilding.contents[0] = dis.readByte();
                currentBuilding.contents[1] = dis.readByte();
                currentBuilding.contents[2] = dis.readByte();
                log("" + i + " is " + currentBuilding.isTarget);
            }
        } catch (Exception e) {
            log("Unable to save building details into RMS due to " + e.toString());
        }
    }

    private static void loadItems(final DataInputStream dis) {
        try {
            byte itemCount = dis.readByte();
            eventQueue.removeAllElements();
            // The vector is replaced rather than reused, so any other holder of the old vector
            // keeps the cleared instance.
            eventQueue=new Vector<Slot>();
            Slot slot;
            for (byte i = 0; i < itemCount; i++) {
                byte b1=dis.readByte();
                byte b2=dis.readByte();
                eventQueue.addElement(new Slot(b1,b2));
                slot=(Slot)eventQueue.elementAt(i);
                log("item pool2:" + slot.type + "," + slot.amount);
            }
        } catch (Exception e) {
            log("Unable to load equipment details from RMS due to " + e.toString());
        }
    }

    private static void loadEnemies(final DataInputStream dis) {
        try {
            byte nRecords = dis.readByte();
            enemies = new Enemy[nRecords];
            // Each enemy record is 9 bytes. Enemy.cooldown is static, so every record carries the
            // same value and the last one read is kept.
            for (byte i = 0; i < nRecords; i++) {
                enemies[i] = new Enemy(0, 0, 0, 0, "N", "Stand", 0);
                enemies[i].tileX = dis.readByte();
                enemies[i].tileY = dis.readByte();
                enemies[i].range = dis.readByte();
                enemies[i].attack = dis.readByte();
                enemies[i].health = dis.readByte();
                enemies[i].reloadTime = dis.readByte();
                enemies[i].moveTimer = dis.readByte();
                enemies[i].frame = dis.readByte();
                Enemy.cooldown = dis.readByte();
                log("enemy " + enemies[i].tileX + "|" + enemies[i].tileY + " loaded");
            }
            // All flags start false, sized to the loaded enemy count.
            enemyAlive = new boolean[enemies.length];
            log("enemyList of length " + enemyAlive.length + " created");
        } catch (Exception e) {
            log("Unable to load enemy details from RMS due to " + e.toString());
        }
    }

    /**
     * Checks whether every soldier in the squad is either on an evacuation
     * point or dead.
     */
    private boolean allSoldiersDone() {
        // One flag per squad member. An empty squad counts as done.
        final boolean[] isDone = new boolean[squadSize];
        for (byte j = 0; j < isDone.length; j++) {
            isDone[j] = false;
        }
        for (byte i = 0; i < squadSize; i++) {
            activeSoldier = (Soldier) units.elementAt(i);
            for (byte j = 0; j < evacPoints.length; j++) {
                // A soldier counts as done on any of the evacuation points, or when dead.
                if ((activeSoldier.tileX == evacPoints[j][0]) && (activeSoldier.tileY == evacPoints[j][1])) {
                    isDone[i] = true;
                }
            }
            if (activeSoldier.homeY <= 0) {
                isDone[i] = true;
            }
        }
        for (byte j = 0; j < isDone.length; j++) {
            if (!isDone[j]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts dead soldiers, dead enemies and destroyed buildings at the end of
     * a mission.
     */
    private void countCasualties() {
        deadSoldiers = 0;
        for (byte i = 0; i < squadSize; i++) {
            Soldier soldier = (Soldier) units.elementAt(i);
            if (soldier.homeY <= 0) {
                deadSoldiers++;
            }
        }

        for (byte i = 0; i < enemies.length; i++) {
            if (enemies[i].health <= 0) {
                // deadCount is not reset here, so it adds to whatever value it already holds.
                deadCount++;
            }
        }
        log(deadCount + " enemy soldiers are dead");

        buildingsDestroyed = 0;
        for (byte i = 0; i < buildings.size(); i++) {
            Building building = (Building) buildings.elementAt(i);
            if (building.health <= 0) {
                buildingsDestroyed++;
            }
        }
        log("num buildings exploded:" + buildingsDestroyed);

        // With no enemy killed, the gold doubles, for example 150 becomes 300.
        if (deadCount == 0) {
            gold += gold;
        }
        nextScreen = 33;
    }

    private void drawTargetScreen(final Graphics graphics) {

        graphics.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawText("CLOSE", 2, 150, graphics);
        drawText("-TARGET", 40, 150, graphics);
        drawMap(graphics, 5, 15, 15);

        graphics.setColor(0x000000);
        // Dark dots every 3 px over the 100 x 100 area starting at (15,15), 34 x 34 dots, hide the
        // map. The later clipped redraws reveal it again.
        for (short i = 0; i < 160; i += 3) {
            if (i < 100) {
                for (short j = 0; j < 160; j += 3) {
                    if (j < 100) {
                        graphics.fillRect(j + 15, i + 15, 2, 2);
                    }
                }
            }
        }

        graphics.setColor(0xff0000);
        for (byte i = 0; i < squadSize; i++) {
            Soldier soldier = (Soldier) units.elementAt(i);
            // The map is drawn at 5 px per tile with an offset of 15. The clip is a 50 x 50 window
            // centred on the soldier: a soldier at tile (4,6) gets its tile at (35,45) and the
            // clip at (20,30). Enemies show only inside these windows.
            graphics.setClip(soldier.tileX * 5 + 15 - 25, soldier.tileY * 5 + 15 - 25, 50, 50);
            drawMap(graphics, 5, 15, 15);
            for (byte j = 0; j < enemies.length; j++) {
                if (enemies[j].health > 0) {
                    graphics.setColor(0xff0000);
                } else {
                    graphics.setColor(0x8f8f8f);
                }
                graphics.fillRect(enemies[j].tileX * 5 + 15, enemies[j].tileY * 5 + 15, 5, 5);
            }
        }
        // Resets the clip to the full 128 x 160 screen before the soldiers are drawn on top.
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0x0000ff);
        for (byte i = 0; i < squadSize; i++) {
            Soldier soldier = (Soldier) units.elementAt(i);
            graphics.fillRect(soldier.tileX * 5 + 15, soldier.tileY * 5 + 15, 5, 5);
        }

        graphics.setColor(0xff0000);
        graphics.fillRect(32, 150, 8, 8);

        // The evacuation legend and points are shown only on missions 5 and 9.
        switch (missionNumber) {
            case 5:
            case 9:
                graphics.setColor(0xf6ff00);
                graphics.fillRect(83, 150, 8, 8);
                for (byte i = 0; i < evacPoints.length; i++) {
                    graphics.fillRect(evacPoints[i][0] * 5 + 15, evacPoints[i][1] * 5 + 15, 5, 5);
                }
                drawText("-EVAC P.", 91, 150, graphics);
                break;
            default:
                break;
        }

        // Key 1 closes the screen by switching to screen 11. The flag is cleared so one press acts
        // only once.
        if (keyPressed[1]) {
            keyPressed[1] = false;
            nextScreen = 11;
        }
    }

    private void drawMap(final Graphics graphics, final int w, final int x, final int y) {
        graphics.setColor(0xff00ff);
        for (byte n = 0; n < mapHeight; n++) {
            for (byte m = 0; m < mapWidth; m++) {
                // Tile values up to 8 are drawn white and all others olive.
                if (map.tiles[n][m] <= 8) {
                    graphics.setColor(0xffffff);
                } else if (map.tiles[n][m] == 0) {
                    graphics.setColor(0xffff00);
                } else {
                    graphics.setColor(0x768551);
                }
                graphics.fillRect(m * w + x, n * w + y, w, w);
            }
        }

        Building building;
        for (byte n = 0; n < buildings.size(); n++) {
            building = (Building) buildings.elementAt(n);
            if (building.isTarget) {
                graphics.setColor(0xff0000);
            } else {
                graphics.setColor(0xff0096);
            }

            // A destroyed building is drawn grey whether or not it is a target.
            if (building.health <= 0) {
                graphics.setColor(0x888888);
            }

            // The end coordinates use byte arithmetic, so tileX + width must stay below 128.
            byte xi = (byte) (building.tileX + building.width);
            byte yi = (byte) (building.tileY + building.height);
            for (byte j = building.tileX; j < xi; j++) {
                for (byte k = building.tileY; k < yi; k++) {
                    graphics.fillRect(j * w + x, k * w + y, w, w);
                }
            }
        }
    }
}
