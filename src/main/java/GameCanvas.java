import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that drives every screen through one state machine: run() repaints in a loop and paint()
 * dispatches on nextScreen. Most state is static, so it is shared by every instance and outlives
 * any one of them.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private String message;
    private Game game;
    private Soldier unit;
    private Enemy currentRedcoat, currentEnemy;
    private Soldier activeSoldier;
    private UnitDefinition currentItem;
    private Building currentBuilding;

    private static boolean emptySlotSelected = false, canPaint = true;
    // frames waited while a paint is still in progress
    private static byte paintStallCounter = 0, startingEvasion = 8;
    private static boolean soundWorks = true;

    private static String[][] helpText;

    private static byte tutorialStep = 0;
    private static boolean tutorialActive = false;
    private static byte introPage = 0;
    private static boolean tipsEnabled = true;

    private static boolean isPaused = false, townHintPending = true, controlsOverlayShown = true, isBusy = false;

    private static byte veteranMode = 0;
    private static boolean tooltipShown;
    private static byte tooltipItem;
    private byte cursor;
    private boolean squadLost = false;
    Player briefingMusic, introMusic, musketSound, explosionSound, meleeSound;

    private static boolean hasKeg = false;
    private static byte factCount = 0, factCursor = 0, historyView = 0;
    private static String[] archiveLines;
    private static byte rescueState = 0;
    private static String[] patriotNames = {
            "WILLIAM FLOYD",
            "ABRAHAM CLARK",
            "JOHN HART"
    };
    private static byte patriotIndex = 0, initialMorale = 30;

    private static final String[] menuLabels = {
            "LIVING STANDARD?", "THE LOYALISTS",
            "FIRST SUBMARINE?", "BEST SPYMASTER?",
            "KING GEORGE?", "FRENCH AT YORKTOWN"
    };

    private Image logoImage,
            backdrop,
            cursorImage,
            townBackground,
            arrowsImage,
            missionMapImage,
            frameOverlay,
            equipmentImage,
            archivesImage,
            denImage,
            houseIcon,
            campaignIcon,
            storeImage,
            goImage,
            flagIcon,
            cardBackdrop,
            selectBackground,
            equipmentBackground,
            townBanner,
            storeBackground,
            shopOverlay,
            tableLongImage,
            slotFrame,
            borderTop,
            spriteSheet,
            enemySprites,
            faceIcons,
            portraitFrame,
            portraitFrameRight,
            arrows2Image,
            card5Image,
            cardBackImage,
            cardQImage,
            gunSmokeImage,
            itemTiles,
            weaponTiles,
            explosionImage,
            characterBarImage,
            commandMenuImage;
    private static int keyUp, keyDown, keyLeft, keyRight, keyFire;

    private Image fontImage;
    private static byte attackType = 0;
    private static boolean meleeAttack, notEnoughApShown = false;
    byte enemyHitPoints = 20;

    static final int[] glyphOffsets = {0, 3, 8, 15, 21, 28, 34, 37, 41, 45,
            52, 59, 62, 67, 70, 75, 81, 86, 92, 98,
            104, 110, 116, 122, 128, 134, 137, 141, 146, 151,
            156, 162, 169, 175, 181, 186, 192, 197, 202, 208,
            214, 217, 223, 229, 234, 241, 248, 254, 260, 266,
            272, 278, 283, 289, 296, 303, 310, 317, 322, 326,
            331, 335, 340, 346};

    static {
        int[] offsets = {0, 4, 12, 22, 29, 39, 49, 54, 60, 66,
                73, 81, 86, 92, 96, 102, 110, 116, 123, 131, 139, 146, 154,
                161, 169, 176, 181, 186, 195, 204, 213, 218, 229, 239, 248,
                257, 268, 277, 286, 296, 307, 313, 319, 329, 337, 349, 360,
                370, 379, 389, 399, 406, 416, 427, 438, 452, 462, 470, 479,
                484, 490, 495, 503};
        String[] gameItems = {
                "TRADE",
                "ATTRIBUTES",
                "CLOSE MENU",
                "MINIMAP"
        };
    }

    private static int menuRow, menuIndex, menuOffset, gameItem, spawnPoint, frameCount, speed;

    private static byte selectedMission = 0, explosiveY;
    private static boolean patriotsSelected = false, missionSelected = false;

    private static byte squadSize = 0;

    private static Vector units;

    private static byte turnNumber = 1, turnPhase = 1;

    private static int cameraTileX, cameraTileY;

    byte rosterIndex;
    private static byte selectedSoldier;

    private static Soldier[] soldiers;

    private static byte enemyX, enemyY;

    private static int soldierStateTimer, animationCounter;

    private static Enemy[] enemies;

    private static boolean[] enemyAlive;

    private static byte enemyTurnIndex = 0, targetIndex = 0;

    private static boolean inBattle;
    private static String bannerText;

    private static byte targetX, targetY = 0, idleTicks, animFrame, effectFrame, smokeFrame,
            explosionFrame, attackFrame, enemyAttackCost = 12, enemyStepCost = 4, enemyActionPoints = 20, levelUpCount;

    private static final Random random = new Random();

    private static byte hintIndex = 0, returnScreen = 1;

    private static byte[][] soldierStartTiles = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
    private static byte[][] evacPoints = {{0, 0}, {0, 0}, {0, 0}, {0, 0}};

    private static byte playerX = 0;
    private static int visibleItemCount;

    private static byte soldierState;

    private static int inventoryOffset, enemyStateTimestamp, campaignProgress;

    private static long lastTickTime, idleRemarkStart;

    private static byte optionsCursor;

    private static boolean soundOn = true;

    private static byte difficultyLevel = 1;
    private static int enemyMoveSpeed = 100;

    private Vector buildings;
    private static Vector blasts;

    private static int listScroll, rowCursor, panelCursor;

    private static byte minSquadSize = 4, selectionX = 0, selectionY = 0, selectionPage = 0;

    private static UnitDefinition[] weapons;

    private static Vector shopStock, ownedItems;

    private static byte objectiveCount = 0, objectivesDone;

    private static boolean firstTurn = true, turnEnded = false;

    /**
     * The middle of the 128 by 160 area that the screens fill; the logo is centered on this point.
     */
    private static int offsetX, offsetY, centerX = 64, centerY = 80;

    private static byte missionNumber = 1, campaignsOpen = 1;

    private static int mapWidth, mapHeight, nextScreen = 0;

    /**
     * Indexed 0 to 14. A handler clears its entry after acting on it, so one press acts only once.
     */
    boolean[] keyPressed = new boolean[15];

    private static final String[] DEFAULT_SOLDIER_NAMES = {
            "J. DAWES",
            "R. ADAMS",
            "B. SHERMAN",
            "W. DEAN",
            "N. STARKS",
            "E. LIVINGSTON",
            "T. ELLEN",
            "P. FRANKLIN",
    };

    private static int scrollX, equipSoldierIndex, cursorX, cursorY, textOffset, textLength;

    private boolean isRunning = true;

    private static int elapsedTicks = 0, tickLimit = 0;

    private static byte saveResult = 0, fadeDirection = 0, fadeStep = 0;

    Thread gameThread = new Thread(this);
    /**
     * Sized to the same 128 by 160 area that the screens clear with fillRect.
     */
    private TileMap map = new TileMap(128, 160);
    private long frameFlag;

    public GameCanvas(Display display, Game game) {
        this.game = game;
        setFullScreenMode(true);
        // The started thread keeps running after the field is cleared, because the JVM keeps
        // running threads reachable. The canvas then has no handle to join or interrupt it; it
        // ends only when isRunning goes false or run() throws.
        gameThread.start();
        gameThread = null;
    }

    /**
     * On IOException the argument is returned unchanged. A failed load therefore keeps the field's
     * previous image, which is null on the first load, so callers must cope with null.
     */
    private static Image loadImage(Image image, String imageName) {
        try {
            image = Image.createImage(imageName);
        } catch (IOException ex) {
            System.out.println("can't load file:" + imageName);
        }
        return image;
    }

    private final void loadMainImages() {
        // Tiles load first. Both Vectors are recreated, so any monsters or enemies held before
        // this call are dropped.
        map.loadTiles();
        buildings = new Vector();
        blasts = new Vector();
        cursorImage = loadImage(cursorImage, "/flag_usa.png");
        arrowsImage = loadImage(arrowsImage, "/arrows.png");
        arrows2Image = loadImage(arrows2Image, "/arrows2.png");
        backdrop = loadImage(backdrop, "/splashScreen.png");
        townBackground = loadImage(townBackground, "/town_bg.png");
        denImage = loadImage(denImage, "/town_den.png");
        houseIcon = loadImage(houseIcon, "/town_shack.png");
        campaignIcon = loadImage(campaignIcon, "/town_mission.png");
        storeImage = loadImage(storeImage, "/town_store.png");
        archivesImage = loadImage(archivesImage, "/town_archives.png");
        goImage = loadImage(goImage, "/town_go.png");
        missionMapImage = loadImage(missionMapImage, "/mission_map.png");
        frameOverlay = loadImage(frameOverlay, "/brief_scroll.png");
        spriteSheet = loadImage(spriteSheet, "/patriots_sprites.png");
        enemySprites = loadImage(enemySprites, "/redCoats_sprites.png");
        faceIcons = loadImage(faceIcons, "/face_icons.png");
        // Uses the same file as cursorImage but decodes a second, separate Image.
        flagIcon = loadImage(flagIcon, "/flag_usa.png");
    }

    private final void initKeysAndImages() {
        // If key lookup throws, the key fields keep their previous values, which are 0 at first.
        try {
            keyLeft = getKeyCode(Canvas.LEFT);
            keyRight = getKeyCode(Canvas.RIGHT);
            keyUp = getKeyCode(Canvas.UP);
            keyDown = getKeyCode(Canvas.DOWN);
            keyFire = getKeyCode(Canvas.FIRE);
        } catch (Exception ex) {
            log("Error at getKeyCode:" + ex);
        }
        shopOverlay = loadImage(shopOverlay, "/bg_store_header.png");
        tableLongImage = loadImage(tableLongImage, "/bg_store_tablelong.png");
        slotFrame = loadImage(slotFrame, "/bg_store_tableshort.png");
        borderTop = loadImage(borderTop, "/bg_trade_header.png");
        selectBackground = loadImage(selectBackground, "/bg_shack.png");
        equipmentBackground = loadImage(equipmentBackground, "/bg_shack_equipment.png");
        cardBackdrop = loadImage(cardBackdrop, "/bg_den.png");
        townBanner = loadImage(townBanner, "/town_banner.png");
        card5Image = loadImage(card5Image, "/card5.png");
        cardBackImage = loadImage(cardBackImage, "/cardback.png");
        cardQImage = loadImage(cardQImage, "/cardQ.png");
        equipmentImage = loadImage(equipmentImage, "/equipment_tiles.png");
        itemTiles = loadImage(itemTiles, "/items_tiles.png");
        weaponTiles = loadImage(weaponTiles, "/weapons_tiles.png");
        explosionImage = loadImage(explosionImage, "/Dynamite-Explosion.png");
        characterBarImage = loadImage(characterBarImage, "/game_ui_characterbar.png");
        commandMenuImage = loadImage(commandMenuImage, "/command-menu.png");

        portraitFrame = loadImage(portraitFrame, "/potraitbanner_left.png");
        portraitFrameRight = loadImage(portraitFrameRight, "/potraitbanner_right.png");
        gunSmokeImage = loadImage(gunSmokeImage, "/gunSmoke.png");
        introBackground = loadImage(introBackground, "/intro_background.png");
        introImage = loadImage(introImage, "/intro_image.png");

        // Sound players are created here, after the logo has been released, along with the other
        // large resources.
        loadSounds();

        // Seven hints, each split into two lines of text.
        helpText = new String[7][2];
        helpText[0][0] = "PRESS 1 TO CYCLE YOUR";
        helpText[0][1] = "PATRIOTS";
        helpText[1][0] = "PRESS 3 TO CYCLE YOUR";
        helpText[1][1] = "WEAPONS";
        helpText[2][0] = "PRESS LEFT TO MOVE YOUR ";
        helpText[2][1] = "PATRIOT LEFT";
        helpText[3][0] = "REDCOAT SPOTTED!! PRESS";
        helpText[3][1] = "# TO AIM AT THE REDCOAT";
        helpText[4][0] = "PRESS FIRE OR 5 TO ATTACK";
        helpText[4][1] = "THE REDCOAT. CHARGE!!!";
        helpText[5][0] = "PRESS LEFT SOFTKEY TO";
        helpText[5][1] = "ACTIVATE COMMAND MENU";
        helpText[6][0] = "PRESS * TO READ YOUR";
        helpText[6][1] = "MISSION OBJECTIVES";
    }

    private final void loadSounds() {
        // Each player has its own try, so one missing or unsupported file leaves only that field
        // unset (null on the first run) and the rest still load.
        try {
            // introMusic is built from /introMusic.mid; this is the track the main menu starts
            // and stops.
            introMusic = Manager.createPlayer(this.getClass().getResourceAsStream("/introMusic.mid"), "audio/midi");
        } catch (Exception ex) {
            log("Error getting sound:" + ex);
        }
        try {
            // briefingMusic is built from /briefingMusic.mid.
            briefingMusic = Manager.createPlayer(this.getClass().getResourceAsStream("/briefingMusic.mid"), "audio/midi");
        } catch (Exception ex) {
            log("Error getting sound:" + ex);
        }
        try {
            musketSound = Manager.createPlayer(this.getClass().getResourceAsStream("/Musket.wav"), "audio/x-wav");
        } catch (Exception ex) {
            log("Error getting sound for musket:" + ex);
        }
        try {
            explosionSound = Manager.createPlayer(this.getClass().getResourceAsStream("/Explode.wav"), "audio/x-wav");
        } catch (Exception ex) {
            log("Error getting sound for Explosion:" + ex);
        }
        try {
            meleeSound = Manager.createPlayer(this.getClass().getResourceAsStream("/Melee.wav"), "audio/x-wav");
        } catch (Exception ex) {
            log("Error getting sound for Melee:" + ex);
        }
    }

    /**
     * Main game loop.
     */
    public final void run() {
        try {
            // One frame per pass. serviceRepaints blocks until the queued paint has finished, so
            // paint and the code below do not overlap on this thread.
            while (isRunning) {
                System.currentTimeMillis();
                map.updateTimer();
                repaint();
                serviceRepaints();

                // canPaint is false here only when the last paint threw before its final reset.
                // The counter is a byte and is not reset here, so it reaches 32 on the 32nd such
                // frame and then only once more every 256 after wrapping past 127.
                if (canPaint == false) {
                    paintStallCounter++;
                    switch (paintStallCounter) {
                        case 32:
                            log("hey");
                            canPaint = true;
                            break;
                    }
                }

                // This branch keeps the timeout positive: with frameFlag below 10 the wait is at
                // least 1 ms, never wait(0), which would block until notified. With frameFlag at 0
                // it waits 10 ms. A notify on this canvas ends the wait early.
                if (frameFlag < 10) {
                    synchronized (this) {
                        this.wait(10 - frameFlag);
                    }
                } else {
                    Thread.sleep(10);
                }
            }
        } catch (Exception ex) {
            System.out.println("App exception: " + ex);
            ex.printStackTrace();
        }
    }

    /**
     * State machine - one case per screen.
     */
    protected final void paint(Graphics graphics) {
        // The guard stops a second paint from drawing while one is still in progress.
        if (canPaint == true) {
            canPaint = false;
            // Screen codes: 0 loads fonts, 99 asks about sound, 1 shows the logo and 2 is the main
            // menu. A code with no case draws nothing.
            switch (nextScreen) {
                case 0:
                    loadFonts();
                    break;
                case 1:
                    drawLogo(graphics);
                    break;
                case 2:
                    drawMainMenu(graphics);
                    break;
                case 3:
                    drawOptionsScreen(graphics);
                    break;
                case 4:
                    drawInstructionsScreen(graphics);
                    break;
                case 5:
                    drawAboutScreen(graphics);
                    break;
                case 6:
                    drawTownScreen(graphics);
                    break;
                case 7:
                    paintShop(graphics);
                    break;
                case 8:
                    drawSelectScreen(graphics);
                    break;
                case 9:
                    drawCampaignScreen(graphics);
                    break;
                case 10:
                    drawCardGame(graphics);
                    break;
                case 11:
                    drawGameScreen(graphics);
                    break;
                case 12:
                    drawBriefing(graphics);
                    break;
                case 13:
                    drawCycleScreen(graphics);
                    break;
                case 14:
                    drawReadyScreen(graphics);
                    break;
                case 15:
                    drawHistory(graphics);
                    break;
                case 25:
                    drawMapScreen(graphics);
                    break;
                case 26:
                    drawMenu(graphics);
                    break;
                case 27:
                    drawObjectiveScreen(graphics);
                    break;
                case 29:
                    drawEquipment(graphics);
                    break;
                case 30:
                    drawActionMenu(graphics);
                    break;
                case 32:
                    drawIntroScreen(graphics);
                    break;
                case 33:
                    drawDebrief(graphics);
                    break;
                case 34:
                    drawHouseScreen(graphics);
                    break;
                case 35:
                    drawTradeSelect(graphics);
                    break;
                case 36:
                    drawSwapScreen(graphics);
                    break;
                case 41:
                    drawTurnScene(graphics);
                    break;
                case 42:
                    drawBattleView(graphics);
                    break;
                case 48:
                    drawBlast(graphics);
                    break;
                case 50:
                    drawUnitScreen(graphics);
                    break;
                case 52:
                    drawPauseMenu(graphics);
                    break;
                case 56:
                    drawEnemyAttack(graphics);
                    break;
                case 57:
                    drawEnemyAttackResult(graphics);
                    break;
                case 58:
                    drawEnemyAdvance(graphics);
                    break;
                case 59:
                    drawEnemyAdvanceQuick(graphics);
                    break;
                case 62:
                    drawBlastCountdown(graphics);
                    break;
                case 88:
                    drawCreditsScreen(graphics);
                    log("in run");
                    break;
                case 98:
                    drawEnding(graphics);
                    break;
                case 99:
                    drawSoundPrompt(graphics);
                    break;
                default:
            }
        }
        // This also runs when the guard skipped drawing, so a flag left false by a throwing draw
        // method is cleared by the next paint, and that frame draws nothing.
        canPaint = true;
    }

    /**
     * Resets every soldier to new-game stats. It needs soldiers already filled by initGame and no
     * more than 8 entries, one per name in DEFAULT_SOLDIER_NAMES. Evasion takes startingEvasion,
     * so the veteran toggle must run before this for its value to apply.
     */
    private static void initSoldiers() {
        System.out.println(soldiers.length);
        for (byte index = 0; index < soldiers.length; ++index) {
            soldiers[index].hitPoints = 32;
            soldiers[index].level = 1;
            soldiers[index].itemSlots[0] = 20;
            soldiers[index].itemSlots[1] = 13;
            soldiers[index].itemSlots[2] = 21;
            soldiers[index].aim = 25;
            soldiers[index].evasion = startingEvasion;
            soldiers[index].dead = false;
            soldiers[index].name = DEFAULT_SOLDIER_NAMES[index];
            soldiers[index].morale[0] = initialMorale;
            soldiers[index].faceIndex = index;
            // Each maximum is rolled on its own. Every bound is below 128, so the byte casts keep
            // the value. The current stats below start equal to these maximums.
            soldiers[index].baseAccuracy = (byte) randomInt(10, 40);
            soldiers[index].baseStealth = (byte) randomInt(20, 40);
            soldiers[index].maxStamina = (byte) randomInt(40, 60);
            soldiers[index].baseDamage = (byte) randomInt(30, 50);
            soldiers[index].maxBravery = (byte) randomInt(10, 30);
            soldiers[index].baseLuck = (byte) randomInt(5, 15);
            soldiers[index].accuracy = soldiers[index].baseAccuracy;
            soldiers[index].stealth = soldiers[index].baseStealth;
            soldiers[index].stamina = soldiers[index].maxStamina;
            soldiers[index].damage = soldiers[index].baseDamage;
            soldiers[index].bravery = soldiers[index].maxBravery;
            soldiers[index].luck = soldiers[index].baseLuck;
            soldiers[index].experience = 0;
        }
    }

    /**
     * Runs once as screen 0. fontImage must exist before the first drawText call on the screens
     * that follow.
     */
    private void loadFonts() {
        fontImage = loadImage(fontImage, "/smallFonts.png");
        storeBackground = loadImage(storeBackground, "/bg_store_only.png");

        // 99 is the sound prompt.
        nextScreen = 99;
    }

    private void drawSoundPrompt(Graphics graphics) {
        graphics.setColor(0x1b1680);
        graphics.fillRect(0, 0, 128, 160);
        graphics.drawImage(storeBackground, 0, 0, 20);
        drawText("DO YOU WANT TO", 24, 48, graphics);
        drawText("TURN ON SOUND?", 23, 60, graphics);
        drawText("YES", 2, 150, graphics);
        drawText("NO", 110, 150, graphics);
        // keyPressed[1] answers YES, drawn at the left, and keyPressed[3] answers NO, drawn at the
        // right. Both set lastTickTime, which starts the logo timer, and both load the rest of the
        // game.
        if (keyPressed[1]) {
            soundOn = true;
            nextScreen = 1;
            keyPressed[1] = false;
            lastTickTime = currentTime();

            // This is called from inside paint, so the image loading in initGame delays the
            // current frame.
            initGame(graphics);
        }
        if (keyPressed[3]) {
            soundOn = false;
            nextScreen = 1;
            keyPressed[3] = false;
            lastTickTime = currentTime();

            initGame(graphics);
        }
    }

    private void initGame(Graphics graphics) {

        loadMainImages();
        // early initialisation of soldier array to prevent crashes when need data
        // for screens but have not set up their data structures yet
        soldiers = new Soldier[8];
        for (byte index = 0; index < soldiers.length; ++index) {
            // Eight placeholders, one per DEFAULT_SOLDIER_NAMES entry. The main menu writes
            // soldiers[i].baseLuck through these before initSoldiers fills real values.
            soldiers[index] = new Soldier("", 32, 32, 32, 32, 32);
        }
        log(soldiers.length + " soldiers initialised with dummy values");
        units = new Vector();
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 128, 160);

        try {
            logoImage = Image.createImage("/Gmedia-Logo.png");
        } catch (IOException ex) {
            System.out.println("can't load file: Acme-Logo.png");
        }
        centerX = 64;
        centerY = 80;
        // The logo is skipped with 5 or FIRE, and initKeysAndImages looks FIRE up only after it.
        keyFire = getKeyCode(Canvas.FIRE);
    }

    private void drawLogo(Graphics graphics) {
        try {
            // Anchor 20 is TOP|LEFT (16|4). Subtracting half the width and height moves the
            // top-left corner so the image is centered on (centerX, centerY).
            graphics.drawImage(logoImage, centerX - (logoImage.getWidth() >> 1), centerY - (logoImage.getHeight() >> 1), 20 | 0);
            // track time
            if (currentTime() - lastTickTime > 7000) {
                // lastTickTime was set when the sound question was answered, so the logo stays up
                // for about 7 seconds unless skipped.
                nextScreen = 2;

                // get rid of logo image to free up memory
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 128, 160);
                logoImage = null;
                System.gc();
                // Order matters: the logo is released before this loads the next batch of images
                // and sounds, so both are never held at once.
                initKeysAndImages();
                // A skip key pressed in this same frame must not load them a second time.
                keyPressed[4] = false;
                keyPressed[14] = false;
            }
            // check for key presses  to skip logo
            if (keyPressed[4] || keyPressed[14]) {
                keyPressed[4] = false;
                keyPressed[14] = false;
                nextScreen = 2;
                // get rid of logo image to free up memory
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 128, 160);
                logoImage = null;
                System.gc();
                initKeysAndImages();
            }
        } catch (Exception ex) {
        }
    }

    // mainmenu screen
    private void drawMainMenu(Graphics graphics) {
        if (soundOn) {
            playSound(introMusic);
        }
        graphics.drawImage(backdrop, 0, 0, 20 | 0);
        drawText("NEW GAME", 75, 52, graphics);
        drawText("LOAD GAME", 75, 62, graphics);
        drawText("OPTIONS", 75, 72, graphics);
        drawText("HELP", 75, 82, graphics);
        drawText("CREDITS", 75, 92, graphics);
        drawText("QUIT", 75, 102, graphics);

        // Cursor y is menuRow * 10 + 48, written as 8r + 2r. Row 0 gives 48 and row 5 gives 98, 4
        // pixels above the labels drawn at 52 to 102. It is drawn before the modulo, so an
        // out-of-range row shows for one frame before it wraps.
        graphics.drawImage(cursorImage, 57, (menuRow << 3) + (menuRow << 1) + 48, 20 | 0);
        menuRow %= 6;
        drawText("(C) ACME 2005", 1, 144, graphics);
        drawText("WWW.ACME.EXAMPLE", 6, 152, graphics);
        if (keyPressed[3]) {
            keyPressed[3] = false;
            // keyPressed[3] toggles veteranMode between 0 and 1. State 1 applies the veteran setup
            // below and state 0 the normal one.
            veteranMode = (byte) ((veteranMode + 1) % 2);
            if (veteranMode == 1) {// veteran
                enemyHitPoints = 1;
                difficultyLevel = 0;
                missionNumber = 10;
                campaignsOpen = 10;
                for (byte index = 0; index < soldiers.length; ++index) {
                    soldiers[index].baseLuck = 0;
                }
                // startingEvasion is read by initSoldiers, so it takes effect only when NEW GAME
                // is chosen.
                startingEvasion = 100;
                tipsEnabled = false;
            } else {
                enemyHitPoints = 20;
                difficultyLevel = 1;
                missionNumber = 0;
                campaignsOpen = 0;
                for (byte index = 0; index < soldiers.length; ++index) {
                    soldiers[index].baseLuck = 3;
                }
                startingEvasion = 8;
                tipsEnabled = true;
            }
            // These debug values are drawn only on the frame the toggle happens.
            drawText(":" + enemyHitPoints, 0, 0, graphics);
            log(":" + enemyHitPoints + ",missionNumber:" + missionNumber);
            drawText("M:" + missionNumber, 0, 10, graphics);
        }
        if (keyPressed[4] || keyPressed[14]) {//FIRE
            // stop main music
            if (soundOn) {
                // A failure here is only logged, so the menu choice below still runs.
                try {
                    stopSound(introMusic);
                } catch (Exception ex) {
                    log("Error stopping mission briefing sound for player pIntro:" + ex);
                }
            }
            switch (menuRow) {
                case 0:// new game
                    initSoldiers();
                    initItems();
                    factCount = 0;
                    tutorialStep = 0;
                    minSquadSize = 4;
                    // This menu moves menuIndex with its rows; the town starts in step on its
                    // first area.
                    menuIndex = 0;
                    tabIndex = 0;
                    // The veteran campaignsOpen is kept; otherwise a new game starts with one
                    // campaign open. veteranMode is cleared just after, so the toggle has to be
                    // pressed again before the next new game.
                    if (veteranMode != 1) {
                        campaignsOpen = 1;
                    }
                    veteranMode = 0;
                    rescueState = 0;
                    patriotIndex = 0;
                    isPaused = false;
                    missionSelected = false;
                    patriotsSelected = false;
                    townHintPending = true;
                    controlsOverlayShown = true;
                    units.removeAllElements();
                    for (byte index = 0; index < soldiers.length; ++index) {
                        soldiers[index].kills = 0;
                    }
                    nextScreen = 32;
                    break;
                case 1://loadgame
                    initItems();
                    // Stays on the menu if loading fails. Items are initialised first either way.
                    if (loadGame(graphics)) {
                        nextScreen = 11;
                    }
                    break;
                case 2://options
                    returnScreen = 2;
                    nextScreen = 3;
                    break;
                case 3://instructions
                    returnScreen = 2;
                    nextScreen = 4;
                    break;
                case 4://about
                    nextScreen = 5;
                    break;
                case 5://quit
                    game.destroyApp(false);
                    break;
                default:
                    break;
            }
            keyPressed[4] = false;
            keyPressed[14] = false;
            // The cursor goes back to the top after any choice, including choices that stay on
            // this screen.
            menuRow = 0;
        }
        // DOWN wraps from row 5 to row 0, and UP wraps from row 0 to row 5. menuIndex moves with
        // menuRow and is reset with it at each wrap.
        if (keyPressed[11]) {// DOWN
            menuRow++;
            menuIndex++;
            keyPressed[11] = false;
            switch (menuRow) {
                case 6:
                    menuRow = 0;
                    menuIndex = 0;
                    break;
            }
        }
        if (keyPressed[8]) {// UP
            menuRow--;
            menuIndex--;
            keyPressed[8] = false;
            switch (menuRow) {
                case -1:
                    menuRow = 5;
                    menuIndex = 5;
                    break;
            }
        }

    }

    private String text;

    private static int dialogCursor;
    private static int tabIndex;
    private static int itemIndex;
    private static byte equipSlot;
    private static byte ownedListScroll;
    private static int actorStep;
    private static int actorFacing;
    private static int gold;

    private void drawTownScreen(Graphics graphics) {
        graphics.setColor(0x1B1680);
        graphics.fillRect(0, 0, 128, 160);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y give the image's top-left corner.
        graphics.drawImage(townBackground, 0, 0, 20);
        // tabIndex moves in step with menuIndex and selects both the highlighted town area and its
        // title. Both stay within 0 to 5 because of the wraps below.
        menuIndex %= 7;
        switch (tabIndex) {
            case 0:
                graphics.drawImage(houseIcon, 0, 8, 20);
                break;

            case 1:
                graphics.drawImage(storeImage, 24, 5, 20);
                break;

            case 2:
                graphics.drawImage(denImage, 49, 7, 20);
                break;

            case 3:
                graphics.drawImage(archivesImage, 65, 7, 20);
                break;

            case 4:
                graphics.drawImage(campaignIcon, 85, 7, 20);
                break;

            case 5:
                graphics.drawImage(goImage, 67, 106, 20);
                break;
        }
        graphics.drawImage(townBanner, 0, 0, 20);
        switch (tabIndex) {
            case 0:
                drawText("RECRUIT PATRIOTS", 12, 2, graphics);
                break;

            case 1:
                drawText("BUY & SELL ITEMS", 12, 2, graphics);
                break;

            case 2:
                drawText("GAMBLING GAME", 12, 2, graphics);
                break;

            case 3:
                drawText("HISTORICAL FACTS", 12, 2, graphics);
                break;

            case 4:
                drawText("CHOOSE YOUR CAMPAIGN", 12, 2, graphics);
                break;

            case 5:
                if (patriotsSelected && missionSelected) {
                    drawText("START CAMPAIGN", 12, 2, graphics);
                } else {
                    drawText("CAMPAIGN", 12, 2, graphics);
                }
                break;
        }
        if (missionNumber == 1 && townHintPending) {
            graphics.setClip(8, 47, 156, 41);
            graphics.drawImage(equipmentBackground, 0, 10, 20);
            drawText("USE THE ARROW KEYS", 12, 56, graphics);
            drawText("TO CYCLE THROUGH THE", 12, 68, graphics);
            drawText("TOWN AREAS.", 12, 80, graphics);
            drawText("PRESS 5 TO CONTINUE", 13, 142, graphics);

            // The confirm keys are cleared here, so the same press cannot also pick a menu entry
            // further down in this frame. Dismissing the hint clears townHintPending, so it is
            // shown only once.
            if (keyPressed[4] || keyPressed[14]) {
                keyPressed[4] = false;
                keyPressed[14] = false;
                townHintPending = false;
                // With tips enabled, closing the hint sets tutorialActive and restarts the tick
                // timer from now.
                if (tipsEnabled) {
                    tutorialActive = true;
                    lastTickTime = currentTime();
                }
            }
        }
        // The reminder icon stays visible until both a mission and the patriots have been
        // selected.
        if (!missionSelected || !patriotsSelected) {
            // The icon is centred by subtracting half its width from centerX. For example, a width
            // of 60 draws it at centerX - 30.
            graphics.drawImage(tableLongImage, centerX - (tableLongImage.getWidth() >> 1), 16, 20);
        }
        if (!missionSelected) {
            drawText("SELECT A MISSION", 9, 19, graphics);
        }
        if (!patriotsSelected) {
            drawText("SELECT PATRIOTS", 9, 30, graphics);
        }
        if (!isPaused) {
            if (keyPressed[4] || keyPressed[14] || keyPressed[3]) {
                keyPressed[3] = false;
                keyPressed[14] = false;
                keyPressed[4] = false;
                // The gold total is recalculated before any entry is opened, so the next screen
                // sees the current value.
                computeTotalGold();
                switch (menuIndex) {
                    case 0:
                        emptySlotSelected = false;
                        nextScreen = 8;
                        itemIndex = 0;
                        equipSlot = 0;
                        patriotsSelected = false;
                        break;

                    case 1:
                        panelCursor = 0;
                        rowCursor = 0;
                        listScroll = 0;
                        ownedListScroll = 0;
                        // The shop cursor and both scroll offsets are reset before the stock is
                        // rebuilt and screen 7 is entered.
                        generateItems();
                        nextScreen = 7;
                        break;

                    case 2:
                        nextScreen = 10;
                        break;

                    case 3:
                        factCount = factCountForMission(missionNumber);
                        factCursor = 0;
                        historyView = 0;
                        nextScreen = 15;
                        break;

                    case 4:
                        missionSelected = false;
                        nextScreen = 9;
                        break;

                    case 5:
                        System.out.println(units.size());
                        squadLost = false;
                        // A mission only starts once it has been chosen, patriots have been
                        // selected, and the roster holds at least minSquadSize units.
                        if (units.size() >= minSquadSize && missionSelected && patriotsSelected) {
                            squadSize = (byte) units.size();
                            System.out.println(units.size());
                            setupLevel(missionNumber);
                            lastTickTime = currentTime();
                            // Enemies and soldiers standing on tile ids 34 or 37 get their flag
                            // set before play begins. tiles is indexed by row (tileY) first, then
                            // column.
                            for (byte index = 0; index < enemies.length; index++) {
                                if (map.tiles[enemies[index].tileY][enemies[index].tileX] == 34
                                        || map.tiles[enemies[index].tileY][enemies[index].tileX] == 37) {
                                    enemies[index].wading = true;
                                }
                            }

                            for (byte index = 0; index < units.size(); index++) {
                                activeSoldier = (Soldier) units.elementAt(index);
                                if (map.tiles[activeSoldier.tileY][activeSoldier.tileX] == 34
                                        || map.tiles[activeSoldier.tileY][activeSoldier.tileX] == 37) {
                                    activeSoldier.wading = true;
                                }
                                activeSoldier.state = 1;
                            }
                            // The battle cursor starts on a randomly chosen squad member and
                            // copies that member's tile and facing fields.
                            activeSoldier = (Soldier) units.elementAt(randomInt(0, squadSize - 1));
                            cursorX = activeSoldier.tileX;
                            cursorY = activeSoldier.tileY;
                            actorStep = activeSoldier.stepFrame;
                            actorFacing = activeSoldier.direction;
                            gold = 0;
                            nextScreen = 11;
                        }
                        log("Select Character first");

                }
            }
            if (keyPressed[10]) {
                menuIndex++;
                tabIndex++;
                keyPressed[10] = false;
                lastTickTime = currentTime();
                // Six entries (0 to 5) wrap around in both directions. 6 goes back to 0, and -1
                // goes to 5.
                switch (menuIndex) {
                    case 6:
                        menuIndex = 0;
                        tabIndex = 0;
                        break;

                    default:
                        break;
                }
            }
            if (keyPressed[9]) {
                menuIndex--;
                tabIndex--;
                keyPressed[9] = false;
                lastTickTime = currentTime();
                switch (menuIndex) {
                    case -1:
                        menuIndex = 5;
                        tabIndex = 5;
                        break;

                    default:
                        break;
                }
            }
            if (keyPressed[1]) {
                dialogCursor = 0;
                isPaused = true;
            }
        } else {
            graphics.setStrokeStyle(Graphics.SOLID);
            graphics.setClip(30, 43, 77, 19);
            // The same commandMenuImage is drawn three times at different offsets, and each clip
            // exposes one slice of it as the title, YES or NO button.
            graphics.drawImage(commandMenuImage, centerX - (commandMenuImage.getWidth() >> 1), -8, 20);
            drawText("QUIT GAME?", centerX - 27, 48, graphics);
            graphics.setClip(30, 61, 113, 30);
            graphics.drawImage(commandMenuImage, centerX - (commandMenuImage.getWidth() >> 1), 10, 20);
            drawText("YES", centerX - 9, 66, graphics);
            graphics.setClip(30, 79, 113, 30);
            graphics.drawImage(commandMenuImage, centerX - (commandMenuImage.getWidth() >> 1), 28, 20);
            drawText("NO", centerX - 7, 84, graphics);
            graphics.setColor(0xFF0000);
            // The highlight follows dialogCursor, where 0 is YES and 1 is NO. The rectangle's y is
            // 61 or 79, matching the clip tops of the two option slices.
            graphics.drawRect(31, 43 + 18 * (dialogCursor + 1), 68, 16);
            if (keyPressed[8]) {
                keyPressed[8] = false;
                // Up wraps from YES to NO, and down wraps through the modulo, so the cursor always
                // stays 0 or 1.
                dialogCursor--;
                if (dialogCursor < 0) {
                    dialogCursor = 1;
                }
                log("m1:" + dialogCursor);
            }
            if (keyPressed[11]) {
                keyPressed[11] = false;
                dialogCursor++;
                dialogCursor %= 2;
                log("m2:" + dialogCursor);
            }
            if (keyPressed[4] || keyPressed[14]) {
                keyPressed[4] = false;
                keyPressed[14] = false;
                log("mainScreenCursor:" + dialogCursor);
                // Choosing YES empties the roster, clears every soldier's inSquad, resets the
                // menu and selection flags, and returns to screen 2 with the mission set back to
                // 1.
                if (dialogCursor == 0) {
                    units.removeAllElements();
                    for (byte index = 0; index < soldiers.length; index++) {
                        soldiers[index].inSquad = 0;
                    }
                    menuIndex = 0;
                    tabIndex = 0;
                    patriotsSelected = false;
                    missionSelected = false;
                    nextScreen = 2;
                    System.gc();
                    missionNumber = 1;
                } else {
                    // Choosing NO leaves the dialog and goes back to the town screen.
                    nextScreen = 6;
                    isPaused = false;
                }
            }
        }
        drawText("QUIT GAME", 2, 152, graphics);
        drawText("SELECT", 93, 152, graphics);
    }

    private void paintShop(Graphics graphics) {
        graphics.setColor(0x1B1680);
        graphics.fillRect(0, 0, 128, 160);
        graphics.drawImage(storeBackground, 0, 0, 20);
        graphics.drawImage(shopOverlay, 0, 0, 20);
        graphics.drawImage(tableLongImage, 4, 98, 20);
        graphics.drawImage(slotFrame, 1, 32, 20);
        graphics.drawImage(slotFrame, 1, 54, 20);
        graphics.drawImage(slotFrame, 1, 76, 20);
        graphics.drawImage(slotFrame, 64, 32, 20);
        graphics.drawImage(slotFrame, 64, 54, 20);
        graphics.drawImage(slotFrame, 64, 76, 20);
        drawText("RETURN", 2, 152, graphics);
        drawText("SELECT", 93, 152, graphics);
        drawText("" + gold, 32, 5, graphics);
        graphics.setColor(0xFF0000);
        // Both cursor coordinates are pixel offsets rather than indices. panelCursor is 0 for the
        // buy column or 61 for the sell column, and rowCursor is 0, 22 or 44 for the row, so the
        // rectangle lands on one of the six slot frames.
        graphics.drawRect(15 + panelCursor, 35 + rowCursor, 45, 19);
        // list rows are 22 pixels apart ((n << 4) + (n << 2) + (n << 1))
        if (shopStock.size() > 3) {
            for (byte index = (byte) listScroll; index < 3 + listScroll; index++) {
                if (index < shopStock.size()) {
                    currentItem = (UnitDefinition) shopStock.elementAt(index);
                    // Row y is 22 * visible row + 40 for text and + 38 for icons. For example, the
                    // third visible row puts text at 84.
                    drawText("" + currentItem.stock, 5, (index - listScroll << 4) + (index - listScroll << 2) + (index - listScroll << 1) + 40, graphics);
                    byte spriteIndex = (byte) (currentItem.id - 1);
                    // Ids 1 to 8 come from equipmentImage (26-pixel frames), ids 9 to 11 from
                    // itemTiles, and ids 12 to 21 from weaponTiles. Any other id draws no icon but
                    // still shows its count and price.
                    if (currentItem.id - 1 >= 0 && currentItem.id - 1 <= 7) {
                        graphics.setClip(32, (index - listScroll << 4) + (index - listScroll << 2) + (index - listScroll << 1) + 38, 26, 15);
                        // The strip is drawn shifted left by spriteIndex frame widths, so the
                        // 26-pixel clip shows only that frame. For example, id 3 gives
                        // spriteIndex 2, the image starts at 32 - 52 = -20, and the clip shows
                        // image columns 52 to 77, which is the third frame.
                        graphics.drawImage(equipmentImage, 32 - spriteIndex * 26, (index - listScroll << 4) + (index - listScroll << 2) + (index - listScroll << 1) + 38, 20);
                    } else if (currentItem.id - 1 >= 8 && currentItem.id - 1 <= 10) {
                        graphics.setClip(36, (index - listScroll << 4) + (index - listScroll << 2) + (index - listScroll << 1) + 38, 24, 17);
                        graphics.drawImage(itemTiles, 36 - (spriteIndex - 8) * 24, (index - listScroll << 4) + (index - listScroll << 2) + (index - listScroll << 1) + 38, 20);
                    } else if (currentItem.id - 1 >= 11 && currentItem.id - 1 <= 20) {
                        graphics.setClip(19, (index - listScroll << 4) + (index - listScroll << 2) + (index - listScroll << 1) + 38, 44, 25);
                        graphics.drawImage(weaponTiles, 19 - (spriteIndex - 11) * 44, (index - listScroll << 4) + (index - listScroll << 2) + (index - listScroll << 1) + 38, 20);
                    }
                    drawText("" + currentItem.price, 18, (index - listScroll << 4) + (index - listScroll << 2) + (index - listScroll << 1) + 40, graphics);
                }
            }
        } else {
            for (byte index = 0; index < shopStock.size(); index++) {
                currentItem = (UnitDefinition) shopStock.elementAt(index);
                drawText("" + currentItem.stock, 5, (index - listScroll << 4) + (index - listScroll << 2) + (index - listScroll << 1) + 40, graphics);
                byte spriteIndex = (byte) (currentItem.id - 1);
                if (currentItem.id - 1 >= 0 && currentItem.id - 1 <= 7) {
                    graphics.setClip(32, (index - listScroll << 4) + (index - listScroll << 2) + (index - listScroll << 1) + 38, 26, 15);
                    graphics.drawImage(equipmentImage, 32 - spriteIndex * 26, (index - listScroll << 4) + (index - listScroll << 2) + (index - listScroll << 1) + 38, 20);
                } else if (currentItem.id - 1 >= 8 && currentItem.id - 1 <= 10) {
                    graphics.setClip(36, (index - listScroll << 4) + (index - listScroll << 2) + (index - listScroll << 1) + 38, 24, 17);
                    graphics.drawImage(itemTiles, 36 - (spriteIndex - 8) * 24, (index - listScroll << 4) + (index - listScroll << 2) + (index - listScroll << 1) + 38, 20);
                } else if (currentItem.id - 1 >= 11 && currentItem.id - 1 <= 20) {
                    graphics.setClip(19, (index - listScroll << 4) + (index - listScroll << 2) + (index - listScroll << 1) + 38, 44, 25);
                    graphics.drawImage(weaponTiles, 19 - (spriteIndex - 11) * 44, (index - listScroll << 4) + (index - listScroll << 2) + (index - listScroll << 1) + 38, 20);
                }
                drawText("" + currentItem.price, 18, (index - listScroll << 4) + (index - listScroll << 2) + (index - listScroll << 1) + 40, graphics);
            }
        }
        if (ownedItems.size() > 3) {
            // ownedListScroll is a byte, so the scroll offset for the sell list is limited to byte
            // range.
            for (byte index = ownedListScroll; index < 3 + ownedListScroll; index++) {
                if (index < ownedItems.size()) {
                    Slot slot = (Slot) ownedItems.elementAt(index);
                    drawText("" + slot.count, 66, (index - ownedListScroll << 4) + (index - ownedListScroll << 2) + (index - ownedListScroll << 1) + 40, graphics);
                    byte typeIndex = (byte) (slot.itemId - 1);
                    if (slot.itemId - 1 >= 0 && slot.itemId - 1 <= 7) {
                        graphics.setClip(90, (index - ownedListScroll << 4) + (index - ownedListScroll << 2) + (index - ownedListScroll << 1) + 38, 26, 15);
                        graphics.drawImage(equipmentImage, 90 - typeIndex * 26, (index - ownedListScroll << 4) + (index - ownedListScroll << 2) + (index - ownedListScroll << 1) + 38, 20);
                    } else if (slot.itemId - 1 >= 8 && slot.itemId - 1 <= 10) {
                        graphics.setClip(95, (index - ownedListScroll << 4) + (index - ownedListScroll << 2) + (index - ownedListScroll << 1) + 38, 24, 22);
                        graphics.drawImage(itemTiles, 95 - (typeIndex - 8) * 24, (index - ownedListScroll << 4) + (index - ownedListScroll << 2) + (index - ownedListScroll << 1) + 38, 20);
                    } else if (slot.itemId - 1 >= 11 && slot.itemId - 1 <= 20) {
                        graphics.setClip(90, (index - ownedListScroll << 4) + (index - ownedListScroll << 2) + (index - ownedListScroll << 1) + 38, 44, 25);
                        graphics.drawImage(weaponTiles, 90 - (typeIndex - 11) * 44, (index - ownedListScroll << 4) + (index - ownedListScroll << 2) + (index - ownedListScroll << 1) + 38, 20);
                    }
                    // The sell price shown is half the buy price, because price is shifted right
                    // by one. A price of 15 therefore shows 7.
                    drawText("" + (weapons[slot.itemId - 1].price >> 1), 80, (index - ownedListScroll << 4) + (index - ownedListScroll << 2) + (index - ownedListScroll << 1) + 40, graphics);
                }
            }
        } else {
            for (byte index = 0; index < ownedItems.size(); index++) {
                Slot slot = (Slot) ownedItems.elementAt(index);
                drawText("" + slot.count, 66, (index - ownedListScroll << 4) + (index - ownedListScroll << 2) + (index - ownedListScroll << 1) + 40, graphics);
                byte typeIndex = (byte) (slot.itemId - 1);
                if (slot.itemId - 1 >= 0 && slot.itemId - 1 <= 7) {
                    graphics.setClip(90, (index - ownedListScroll << 4) + (index - ownedListScroll << 2) + (index - ownedListScroll << 1) + 38, 26, 15);
                    graphics.drawImage(equipmentImage, 90 - typeIndex * 26, (index - ownedListScroll << 4) + (index - ownedListScroll << 2) + (index - ownedListScroll << 1) + 38, 20);
                } else if (slot.itemId - 1 >= 8 && slot.itemId - 1 <= 10) {
                    graphics.setClip(95, (index - ownedListScroll << 4) + (index - ownedListScroll << 2) + (index - ownedListScroll << 1) + 38, 24, 22);
                    graphics.drawImage(itemTiles, 95 - (typeIndex - 8) * 24, (index - ownedListScroll << 4) + (index - ownedListScroll << 2) + (index - ownedListScroll << 1) + 38, 20);
                } else if (slot.itemId - 1 >= 11 && slot.itemId - 1 <= 20) {
                    graphics.setClip(90, (index - ownedListScroll << 4) + (index - ownedListScroll << 2) + (index - ownedListScroll << 1) + 38, 44, 25);
                    graphics.drawImage(weaponTiles, 90 - (typeIndex - 11) * 44, (index - ownedListScroll << 4) + (index - ownedListScroll << 2) + (index - ownedListScroll << 1) + 38, 20);
                }
                drawText("" + (weapons[slot.itemId - 1].price >> 1), 80, (index - ownedListScroll << 4) + (index - ownedListScroll << 2) + (index - ownedListScroll << 1) + 40, graphics);
            }
        }
        switch (panelCursor) {
            case 0:
                drawText("BUY", 36, 16, graphics);
                // The name and stats shown are those of the row under the cursor, offset by the
                // current scroll position. Each case also checks that the row exists.
                switch (rowCursor) {
                    case 0:
                        if (shopStock.size() > listScroll) {
                            currentItem = (UnitDefinition) shopStock.elementAt(listScroll);
                            drawText(currentItem.name, 36, 24, graphics);
                            drawItemStats(currentItem.id, graphics);
                        }
                        break;

                    case 22:
                        if (shopStock.size() > listScroll + 1) {
                            currentItem = (UnitDefinition) shopStock.elementAt(listScroll + 1);
                            drawText(currentItem.name, 36, 24, graphics);
                            drawItemStats(currentItem.id, graphics);
                        }
                        break;

                    case 44:
                        if (shopStock.size() > 2 && shopStock.size() > listScroll + 2) {
                            currentItem = (UnitDefinition) shopStock.elementAt(listScroll + 2);
                            drawText(currentItem.name, 36, 24, graphics);
                            drawItemStats(currentItem.id, graphics);
                        }
                        break;

                    case 66:
                        if (shopStock.size() > 3 && shopStock.size() > listScroll + 3) {
                            currentItem = (UnitDefinition) shopStock.elementAt(listScroll + 3);
                            drawText(currentItem.name, 36, 24, graphics);
                            drawItemStats(currentItem.id, graphics);
                        }
                        break;
                }
                break;

            case 61:
                drawText("SELL", 36, 16, graphics);
                switch (rowCursor) {
                    case 0:
                        if (ownedItems.size() > ownedListScroll) {
                            Slot slot = (Slot) ownedItems.elementAt(ownedListScroll);
                            drawText(weapons[slot.itemId - 1].name, 36, 24, graphics);
                            drawItemStats(slot.itemId, graphics);
                        }
                        break;

                    case 22:
                        if (ownedItems.size() > ownedListScroll + 1) {
                            Slot slot = (Slot) ownedItems.elementAt(ownedListScroll + 1);
                            drawText(weapons[slot.itemId - 1].name, 36, 24, graphics);
                            drawItemStats(slot.itemId, graphics);
                        }
                        break;

                    case 44:
                        if (ownedItems.size() > 2 && ownedItems.size() > ownedListScroll + 2) {
                            Slot slot = (Slot) ownedItems.elementAt(ownedListScroll + 2);
                            drawText(weapons[slot.itemId - 1].name, 36, 24, graphics);
                            drawItemStats(slot.itemId, graphics);
                        }
                        break;

                    case 66:
                        if (ownedItems.size() > 3 && ownedItems.size() > ownedListScroll + 3) {
                            Slot slot = (Slot) ownedItems.elementAt(ownedListScroll + 3);
                            drawText(weapons[slot.itemId - 1].name, 36, 24, graphics);
                            drawItemStats(slot.itemId, graphics);
                        }
                        break;
                }
                break;
        }
        if (keyPressed[10]) {
            keyPressed[10] = false;
            // The column toggles 0 to 61 to 122, and 122 is past 118, so it wraps back to 0. Only
            // 0 and 61 ever persist.
            panelCursor += 61;
            if (panelCursor > 118) {
                panelCursor = 0;
            }
        }
        if (keyPressed[11] || keyPressed[7]) {
            keyPressed[11] = false;
            keyPressed[7] = false;
            rowCursor += 22;
            log("ID:" + panelCursor + "," + rowCursor);
            // Moving down past the third row keeps the cursor on row 44 and scrolls the list
            // instead. The scroll offset is capped at size - 3 so the last page is always full.
            // For example, 5 items allow offsets 0 to 2.
            if (rowCursor > 44 && panelCursor == 0) {
                rowCursor = 44;
                if (shopStock.size() > 3) {
                    listScroll++;
                    if (listScroll > shopStock.size() - 3) {
                        listScroll = shopStock.size() - 3;
                    }
                }
            } else if (rowCursor > 44 && panelCursor <= 61) {
                rowCursor = 44;
                if (ownedItems.size() > 3) {
                    ownedListScroll++;
                    if (ownedListScroll > ownedItems.size() - 3) {
                        ownedListScroll = (byte) (ownedItems.size() - 3);
                    }
                }
            }
        }
        if (keyPressed[9]) {
            keyPressed[9] = false;
            panelCursor -= 61;
            if (panelCursor < 0) {
                panelCursor = 61;
            }
        }
        if (keyPressed[8]) {
            keyPressed[8] = false;
            rowCursor -= 22;
            // Moving up past the first row scrolls back by one. The offset never goes below 0.
            if (rowCursor < 0 && panelCursor == 0) {
                rowCursor = 0;
                listScroll--;
                if (listScroll == -1) {
                    listScroll = 0;
                }
            } else if (rowCursor < 0 && panelCursor == 61) {
                rowCursor = 0;
                ownedListScroll--;
                if (ownedListScroll == -1) {
                    ownedListScroll = 0;
                }
            }
        }
        if (keyPressed[3] || keyPressed[4] || keyPressed[14]) {
            keyPressed[3] = false;
            keyPressed[4] = false;
            keyPressed[14] = false;
            if (panelCursor == 0 && rowCursor == 0 && shopStock.size() > listScroll) {
                currentItem = (UnitDefinition) shopStock.elementAt(listScroll);
                // The purchase needs a stock above 0 and at least the catalogue price in gold. The
                // cost itself is handled by buyItem.
                if (currentItem.stock > 0 && gold >= weapons[currentItem.id - 1].price) {
                    currentItem.stock--;
                    buyItem(currentItem.id);
                }
                // An entry whose stock reaches 0 is removed, so the next entry moves up into the
                // same row and the list gets shorter.
                switch (currentItem.stock) {
                    case 0:
                        shopStock.removeElementAt(listScroll);
                        break;
                }
            } else if (panelCursor == 0 && rowCursor == 22 && shopStock.size() > listScroll + 1) {
                currentItem = (UnitDefinition) shopStock.elementAt(listScroll + 1);
                if (currentItem.stock > 0 && gold >= weapons[currentItem.id - 1].price) {
                    currentItem.stock--;
                    buyItem(currentItem.id);
                }
                switch (currentItem.stock) {
                    case 0:
                        shopStock.removeElementAt(listScroll + 1);
                        break;
                }
            } else if (panelCursor == 0 && rowCursor == 44 && shopStock.size() > listScroll + 2) {
                currentItem = (UnitDefinition) shopStock.elementAt(listScroll + 2);
                if (currentItem.stock > 0 && gold >= weapons[currentItem.id - 1].price) {
                    currentItem.stock--;
                    buyItem(currentItem.id);
                }
                switch (currentItem.stock) {
                    case 0:
                        shopStock.removeElementAt(listScroll + 2);
                        break;
                }
            } else if (panelCursor == 0 && rowCursor == 66 && shopStock.size() > listScroll + 3) {
                currentItem = (UnitDefinition) shopStock.elementAt(listScroll + 3);
                if (currentItem.stock > 0 && gold >= weapons[currentItem.id - 1].price) {
                    currentItem.stock--;
                    buyItem(currentItem.id);
                }
                switch (currentItem.stock) {
                    case 0:
                        shopStock.removeElementAt(listScroll + 3);
                        listScroll = 0;
                        break;
                }
            }
            if (panelCursor == 61 && rowCursor == 0 && ownedItems.size() > ownedListScroll) {
                Slot slot;
                // A sale only happens while the slot's count is above 0. The entry is then
                // dropped once the count reaches 0.
                if ((slot = (Slot) ownedItems.elementAt(ownedListScroll)).count > 0) {
                    slot.count--;
                    sellItem(slot.itemId);
                }
                switch (slot.count) {
                    case 0:
                        ownedItems.removeElementAt(ownedListScroll);
                        break;
                }
            } else if (panelCursor == 61 && rowCursor == 22 && ownedItems.size() > ownedListScroll + 1) {
                Slot slot;
                if ((slot = (Slot) ownedItems.elementAt(ownedListScroll + 1)).count > 0) {
                    slot.count--;
                    sellItem(slot.itemId);
                }
                switch (slot.count) {
                    case 0:
                        ownedItems.removeElementAt(ownedListScroll + 1);
                        break;
                }
            } else if (panelCursor == 61 && rowCursor == 44 && ownedItems.size() > ownedListScroll + 2) {
                Slot slot;
                if ((slot = (Slot) ownedItems.elementAt(ownedListScroll + 2)).count > 0) {
                    slot.count--;
                    sellItem(slot.itemId);
                }
                switch (slot.count) {
                    case 0:
                        ownedItems.removeElementAt(ownedListScroll + 2);
                        break;
                }
            } else if (panelCursor == 61 && rowCursor == 66 && ownedItems.size() > ownedListScroll + 3) {
                Slot slot;
                if ((slot = (Slot) ownedItems.elementAt(ownedListScroll + 3)).count > 0) {
                    slot.count--;
                    sellItem(slot.itemId);
                }
                switch (slot.count) {
                    case 0:
                        ownedItems.removeElementAt(ownedListScroll + 3);
                        listScroll = 0;
                        break;
                }
            }
        }
        if (keyPressed[1]) {
            nextScreen = 6;
            keyPressed[1] = false;
            // Gold is passed back through distributeGold before returning to screen 6.
            distributeGold();
            log("town");
        }
    }

    private static int cursorColumn;

    /**
     * Pays the item's price from gold and adds one to its stock entry, or appends a new entry
     * with count 1. itemId is 1-based.
     */
    private static void buyItem(byte itemId) {
        Slot slot;
        byte slotIndex;
        gold -= weapons[itemId - 1].price;
        for (slotIndex = 0; slotIndex < ownedItems.size(); slotIndex++) {
            slot = (Slot) ownedItems.elementAt(slotIndex);
            if (itemId == slot.itemId) {
                slot.count++;
                break;
            }
        }
        if (slotIndex == ownedItems.size()) {
            ownedItems.addElement(new Slot(itemId, 1));
        }
    }

    /**
     * Credits half the item's price to gold, rounded down, so price 30 gives 15. It then adds
     * one to stock of the shopStock entry whose id matches. A missing entry is appended as
     * the shared weapons definition itself, so later increments change that array element.
     */
    private void sellItem(int weaponId) {
        byte slotIndex;
        gold += weapons[weaponId - 1].price >> 1;
        for (slotIndex = 0; slotIndex < shopStock.size(); slotIndex++) {
            currentItem = (UnitDefinition) shopStock.elementAt(slotIndex);
            if (weaponId == currentItem.id) {
                currentItem.stock++;
                break;
            }
        }
        if (slotIndex == shopStock.size()) {
            weapons[weaponId - 1].stock = 1;
            shopStock.addElement(weapons[weaponId - 1]);
        }
    }

    private void drawItemStats(int weaponId, Graphics graphics) {
        // Ids are 1-based; this converts to an array index.
        weaponId--;
        drawText(weapons[weaponId].description, 10, 102, graphics);
        drawText(weapons[weaponId].descriptionLine2, 10, 110, graphics);
        drawText(weapons[weaponId].descriptionLine3, 80, 102, graphics);
        drawText(new StringBuffer().append("AP REQ: ").append(weapons[weaponId].actionCost).toString(), 70, 110, graphics);
    }

    private void drawSelectScreen(Graphics graphics) {
        byte soldierIndex;
        byte fallenCount;
        squadSize = 0;
        graphics.setColor(1775232);
        graphics.fillRect(0, 0, 128, 160);
        graphics.drawImage(selectBackground, 0, 0, 20);
        drawText("RETURN", 2, 152, graphics);
        drawText("SELECT", 52, 152, graphics);
        drawText(new StringBuffer().append("").append(gold).toString(), 26, 6, graphics);
        if (units.size() >= minSquadSize) {
            drawText("NEXT", 100, 152, graphics);
        }
        drawText("SELECT 4 CHARACTERS", 23, 15, graphics);
        drawText("NAME: ", 10, 43, graphics);
        drawText("AP: ", 10, 58, graphics);
        drawText("DMG: ", 72, 58, graphics);
        drawText("STH: ", 10, 68, graphics);
        drawText("MOR: ", 72, 68, graphics);
        drawText("ACC: ", 10, 78, graphics);
        drawText("LUK: ", 72, 78, graphics);
        drawText(soldiers[rosterIndex].name, 48, 43, graphics);
        graphics.setColor(10040115);
        // Stat bars are drawn at half the stat value, so a stat of 80 fills 40 pixels.
        graphics.fillRect(36, 59, soldiers[rosterIndex].actionPoints >> 1, 5);
        graphics.fillRect(98, 59, soldiers[rosterIndex].baseDamage >> 1, 5);
        graphics.fillRect(36, 69, soldiers[rosterIndex].baseStealth >> 1, 5);
        graphics.fillRect(98, 69, soldiers[rosterIndex].morale[0] >> 1, 5);
        graphics.fillRect(36, 79, soldiers[rosterIndex].baseAccuracy >> 1, 5);
        graphics.fillRect(98, 79, soldiers[rosterIndex].baseLuck >> 1, 5);
        drawText("STATUS:", 10, 95, graphics);
        if (soldiers[rosterIndex].hitPoints > 0) {
            drawText("ACTIVE", 60, 95, graphics);
        } else {
            drawText("KIA", 60, 95, graphics);
        }
        // The roster slot x positions 6, 22, 36, 50, 66, 80, 95 and 109 are repeated for the
        // selection icon, the KIA label and the cursor bar below, so all three must change
        // together.
        switch (soldiers[0].inSquad) {
        case 1:
            graphics.drawImage(flagIcon, 6, 25, 20);
            break;
        }
        if (soldiers[0].hitPoints <= 0) {
            graphics.setColor(16711680);
            drawText("KIA", 6, 27, graphics);
        }
        switch (soldiers[1].inSquad) {
        case 1:
            graphics.drawImage(flagIcon, 22, 25, 20);
            break;
        }
        if (soldiers[1].hitPoints <= 0) {
            graphics.setColor(16711680);
            drawText("KIA", 22, 27, graphics);
        }
        switch (soldiers[2].inSquad) {
        case 1:
            graphics.drawImage(flagIcon, 36, 25, 20);
            break;
        }
        if (soldiers[2].hitPoints <= 0) {
            graphics.setColor(16711680);
            drawText("KIA", 36, 27, graphics);
        }
        switch (soldiers[3].inSquad) {
        case 1:
            graphics.drawImage(flagIcon, 50, 25, 20);
            break;
        }
        if (soldiers[3].hitPoints <= 0) {
            graphics.setColor(16711680);
            drawText("KIA", 50, 27, graphics);
        }
        switch (soldiers[4].inSquad) {
        case 1:
            graphics.drawImage(flagIcon, 66, 25, 20);
            break;
        }
        if (soldiers[4].hitPoints <= 0) {
            graphics.setColor(16711680);
            drawText("KIA", 66, 27, graphics);
        }
        switch (soldiers[5].inSquad) {
        case 1:
            graphics.drawImage(flagIcon, 80, 25, 20);
            break;
        }
        if (soldiers[5].hitPoints <= 0) {
            graphics.setColor(16711680);
            drawText("KIA", 80, 27, graphics);
        }
        switch (soldiers[6].inSquad) {
        case 1:
            graphics.drawImage(flagIcon, 95, 25, 20);
            break;
        }
        if (soldiers[6].hitPoints <= 0) {
            graphics.setColor(16711680);
            drawText("KIA", 95, 27, graphics);
        }
        switch (soldiers[7].inSquad) {
        case 1:
            graphics.drawImage(flagIcon, 109, 25, 20);
            break;
        }
        if (soldiers[7].hitPoints <= 0) {
            graphics.setColor(16711680);
            drawText("KIA", 109, 27, graphics);
        }
        switch (cursorColumn) {
        case 0:
            graphics.setColor(16711680);
            graphics.fillRect(6, 37, 14, 2);
            break;

        case 1:
            graphics.setColor(16711680);
            graphics.fillRect(22, 37, 14, 2);
            break;

        case 2:
            graphics.setColor(16711680);
            graphics.fillRect(36, 37, 14, 2);
            break;

        case 3:
            graphics.setColor(16711680);
            graphics.fillRect(50, 37, 14, 2);
            break;

        case 4:
            graphics.setColor(16711680);
            graphics.fillRect(66, 37, 14, 2);
            break;

        case 5:
            graphics.setColor(16711680);
            graphics.fillRect(80, 37, 14, 2);
            break;

        case 6:
            graphics.setColor(16711680);
            graphics.fillRect(95, 37, 14, 2);
            break;

        case 7:
            graphics.setColor(16711680);
            graphics.fillRect(109, 37, 14, 2);
            break;

        }
        if (keyPressed[5] || keyPressed[10]) {
            keyPressed[5] = false;
            keyPressed[10] = false;
            keyPressed[14] = false;
            keyPressed[4] = false;
            rosterIndex++;
            cursorColumn++;
            // rosterIndex and cursorColumn move together over the 8 roster slots. Wrapping adds or
            // subtracts 8 on rosterIndex so both stay aligned only if they started equal. Clearing
            // keys 4 and 14 here drops a select pressed in the same frame as a move.
            switch (cursorColumn) {
            case 8:
                cursorColumn = 0;
                rosterIndex -= 8;
                break;
            }
        }
        if (keyPressed[9]) {
            keyPressed[14] = false;
            keyPressed[4] = false;
            keyPressed[9] = false;
            rosterIndex--;
            cursorColumn--;
            switch (cursorColumn) {
            case -1:
                cursorColumn = 7;
                rosterIndex += 8;
                break;
            }
        }
        if (keyPressed[4] || keyPressed[14]) {
            keyPressed[4] = false;
            keyPressed[14] = false;
            activeSoldier = soldiers[rosterIndex];
            // Soldiers with hitPoints at or below 0 count as killed and cannot be toggled.
            if (activeSoldier.hitPoints > 0) {
                fallenCount = 0;
                for (soldierIndex = 0; soldierIndex < soldiers.length; soldierIndex++) {
                    if (soldiers[soldierIndex].hitPoints <= 0) {
                        fallenCount++;
                    }
                }
                // With more than 4 soldiers dead, the squad shrinks to everyone still alive;
                // otherwise exactly 4 are needed. For example, 8 soldiers with 5 dead gives a
                // minimum of 3.
                if (fallenCount > 4) {
                    minSquadSize = (byte) (soldiers.length - fallenCount);
                } else {
                    minSquadSize = 4;
                }
                // inSquad marks selection: 1 is selected, 0 is not. A soldier is added only
                // while the squad is below minSquadSize, so this press never grows the squad past
                // it. Pressing again on a selected soldier removes him.
                if (activeSoldier.inSquad == 0) {
                    if (units.size() < minSquadSize) {
                        activeSoldier.inSquad = 1;
                        units.addElement(activeSoldier);
                        log(new StringBuffer().append(activeSoldier.name).append(" ").append(" was selected").toString());
                    }
                } else {
                    activeSoldier.inSquad = 0;
                    units.removeElement(activeSoldier);
                }
            }
        }
        // Key 1 always sets nextScreen to 6 but sets patriotsSelected only once the squad is
        // complete.
        if (keyPressed[1]) {
            nextScreen = 6;
            keyPressed[1] = false;
            log(new StringBuffer().append(units.size()).append(",").append(minSquadSize).toString());
            if (units.size() >= minSquadSize) {
                patriotsSelected = true;
            }
        }
        // Key 3 moves to screen 13 and resets the roster cursor only when the squad is complete.
        if (keyPressed[3]) {
            keyPressed[3] = false;
            log("huh");
            if (units.size() >= minSquadSize) {
                nextScreen = 13;
                rosterIndex = 0;
                cursorColumn = 0;
            }
        }
    }

    private void drawCycleScreen(Graphics graphics) {
        graphics.setColor(1775232);
        graphics.fillRect(0, 0, 128, 160);
        graphics.drawImage(equipmentBackground, 0, 0, 20);
        drawText(new StringBuffer().append("").append(gold).toString(), 22, 5, graphics);
        drawText("CYCLE PLAYER", 2, 152, graphics);
        drawText("5/FIRE TO SELECT", 42, 13, graphics);
        drawText("NEXT", 100, 152, graphics);
        drawEquipment(graphics);
        if (keyPressed[3]) {
            keyPressed[3] = false;
            // Leads to screen 9 before a mission is chosen, otherwise to screen 6.
            if (!missionSelected) {
                nextScreen = 9;
            } else {
                nextScreen = 6;
            }
            patriotsSelected = true;
        }
    }

    private void drawEquipment(Graphics graphics) {
        Slot slot;
        // units must not be empty, and equipSoldierIndex must be a valid index into it.
        activeSoldier = (Soldier) units.elementAt(equipSoldierIndex);
        graphics.setClip(22, 21, 15, 14);
        // Face frames are 14 pixels apart, since (n<<3)+(n<<2)+(n<<1) is 8n+4n+2n = 14n, plus a
        // 1-pixel margin. For faceIndex 2 the strip is drawn at 22-29 = -7, so the 15-pixel clip
        // shows the third face.
        graphics.drawImage(faceIcons, 22 - ((activeSoldier.faceIndex << 3) + (activeSoldier.faceIndex << 2) + (activeSoldier.faceIndex << 1) + 1), 21, 20);
        drawText(activeSoldier.name, 44, 23, graphics);
        drawText("<", 0, 65, graphics);
        drawText(">", 123, 65, graphics);
        if (ownedItems.size() >= 0) {
            if (!emptySlotSelected && ownedItems.size() > 0) {
                // Item ids are 1-based and map to three icon strips. Ids 1-8 use 27-pixel frames
                // in equipmentImage, 9-11 use 24-pixel frames in itemTiles, and 12-21 use 44-pixel
                // frames in weaponTiles. Id 10 is frame 1 of itemTiles, drawn at 20-24 = -4.
                if ((slot = (Slot) ownedItems.elementAt(itemIndex)).itemId - 1 >= 0 && slot.itemId - 1 <= 7) {
                    graphics.setClip(20, 60, 27, 15);
                    graphics.drawImage(equipmentImage, 20 - (slot.itemId - 1) * 27, 60, 20);
                } else if (slot.itemId - 1 >= 8 && slot.itemId - 1 <= 10) {
                    graphics.setClip(20, 60, 24, 22);
                    graphics.drawImage(itemTiles, 20 - (slot.itemId - 1 - 8) * 24, 60, 20);
                } else if (slot.itemId - 1 >= 11 && slot.itemId - 1 <= 20) {
                    graphics.setClip(10, 60, 44, 25);
                    graphics.drawImage(weaponTiles, 10 - (slot.itemId - 1 - 11) * 44, 60, 20);
                }
                drawText(weapons[slot.itemId - 1].name, 55, 48, graphics);
                drawText(weapons[slot.itemId - 1].description, 55, 58, graphics);
                drawText(weapons[slot.itemId - 1].descriptionLine2, 55, 68, graphics);
                drawText(weapons[slot.itemId - 1].descriptionLine3, 55, 78, graphics);
                drawText(new StringBuffer().append("").append(slot.count).toString(), 20, 52, graphics);
            } else {
                drawText("EMPTY", 46, 61, graphics);
            }
            // Stepping left below 0 wraps to the last item, or stays on 0 when there is none.
            if (keyPressed[9]) {
                keyPressed[9] = false;
                itemIndex--;
                log(new StringBuffer().append("S:").append(itemIndex).toString());
                if (itemIndex <= -1) {
                    itemIndex = ownedItems.size() - 1;
                    if (itemIndex == -1) {
                        itemIndex = 0;
                    }
                    emptySlotSelected = false;
                } else {
                    emptySlotSelected = false;
                }
            }
            // The empty entry sits one past the last item, at index size. One more step right
            // wraps back to item 0.
            if (keyPressed[10]) {
                keyPressed[10] = false;
                itemIndex++;
                log(new StringBuffer().append("S:").append(itemIndex).append("|").append(ownedItems.size()).toString());
                if (itemIndex == ownedItems.size()) {
                    emptySlotSelected = true;
                } else if (itemIndex > ownedItems.size()) {
                    itemIndex = 0;
                    emptySlotSelected = false;
                }
            }
        }
        graphics.setClip(10, 102 + equipSlot * 10, 12, 12);
        graphics.drawImage(arrows2Image, 10, 102 + equipSlot * 10, 20);
        switch (activeSoldier.itemSlots[0]) {
        case 0:
            drawText("1: ", 22, 104, graphics);
            break;

        default:
            drawText(new StringBuffer().append("1: ").append(weapons[activeSoldier.itemSlots[0] - 1].name).toString(), 22, 104, graphics);
            break;

        }
        switch (activeSoldier.itemSlots[1]) {
        case 0:
            drawText("2: ", 22, 114, graphics);
            break;

        default:
            drawText(new StringBuffer().append("2: ").append(weapons[activeSoldier.itemSlots[1] - 1].name).toString(), 22, 114, graphics);
            break;

        }
        switch (activeSoldier.itemSlots[2]) {
        case 0:
            drawText("3: ", 22, 124, graphics);
            break;

        default:
            drawText(new StringBuffer().append("3: ").append(weapons[activeSoldier.itemSlots[2] - 1].name).toString(), 22, 124, graphics);
            break;

        }
        // Same strip layout for the equipped item, but the frame comes from the definition's id
        // rather than from the stored slot value.
        if (activeSoldier.itemSlots[equipSlot] > 0 && activeSoldier.itemSlots[equipSlot] <= 8) {
            graphics.setClip(75, 111, 27, 15);
            graphics.drawImage(equipmentImage, 75 - (weapons[activeSoldier.itemSlots[equipSlot] - 1].id - 1) * 27, 111, 20);
        } else if (activeSoldier.itemSlots[equipSlot] >= 9 && activeSoldier.itemSlots[equipSlot] <= 11) {
            graphics.setClip(85, 111, 24, 22);
            graphics.drawImage(itemTiles, 85 - (weapons[activeSoldier.itemSlots[equipSlot] - 1].id - 1 - 8) * 24, 111, 20);
        } else if (activeSoldier.itemSlots[equipSlot] >= 12 && activeSoldier.itemSlots[equipSlot] <= 21) {
            graphics.setClip(75, 111, 44, 25);
            graphics.drawImage(weaponTiles, 75 - (weapons[activeSoldier.itemSlots[equipSlot] - 1].id - 1 - 11) * 44, 111, 20);
        }
        // equipSlot cycles through the three equip slots 0-2 in both directions.
        if (keyPressed[11]) {
            keyPressed[11] = false;
            equipSlot++;
            equipSlot %= 3;
        }
        if (keyPressed[8]) {
            keyPressed[8] = false;
            equipSlot--;
            if (equipSlot <= -1) {
                equipSlot = 2;
            }
        }
        // Cycles the controlled soldier through the squad. The modulo throws if units is empty.
        if (keyPressed[1]) {
            keyPressed[1] = false;
            equipSoldierIndex++;
            log(new StringBuffer().append("Hey:").append(squadSize).toString());
            equipSoldierIndex %= units.size();
            activeSoldier = (Soldier) units.elementAt(equipSoldierIndex);
            log(new StringBuffer().append(activeSoldier.name).append(" is controlled").toString());
        }
        if (keyPressed[4] || keyPressed[14]) {
            keyPressed[4] = false;
            keyPressed[14] = false;
            // Swaps the item under the stock cursor into the highlighted equip slot. Stock is
            // taken first, then the old item's bonus is removed and it goes back to stock, then
            // the new item's bonus is applied. With an empty stock list, newItemId stays 0 and the
            // press just unequips.
            byte itemId = activeSoldier.itemSlots[equipSlot];
            byte newItemId = 0;
            if (!emptySlotSelected) {
                if (ownedItems.size() > 0) {
                    // Takes one unit of the selected stock entry. When its count reaches 0 the
                    // entry is dropped and the cursor moves to the new last entry, or to 0 once
                    // the list is empty. slot still refers to the dropped entry, so newItemId below
                    // still reads its id.
                    if ((slot = (Slot) ownedItems.elementAt(itemIndex)).count > 0) {
                        slot.count--;
                    }
                    if (slot.count <= 0) {
                        ownedItems.removeElementAt(itemIndex);
                        itemIndex = ownedItems.size() - 1;
                        if (itemIndex == -1) {
                            itemIndex = 0;
                        }
                    }
                    newItemId = slot.itemId;
                }
                if (itemId > 0) {
                    // Removes the old item's bonus field by field, mirroring applyItemBonus. Each
                    // stat is floored at a base value: stealth at baseStealth, luck at baseLuck,
                    // evasion at baseEvasion, aim at baseAim, damage at baseDamage. accuracy has
                    // no floor. Because adding caps at 80, removal does not always restore the
                    // earlier value: luck 75 with a +10 item becomes 80, then 70 after
                    // unequipping.
                    activeSoldier.accuracy -= weapons[itemId - 1].accuracy;
                    activeSoldier.stealth -= weapons[itemId - 1].maxCount;
                    if (activeSoldier.stealth < activeSoldier.baseStealth) {
                        activeSoldier.stealth = activeSoldier.baseStealth;
                    }
                    activeSoldier.luck -= weapons[itemId - 1].maxLevel;
                    if (activeSoldier.luck < activeSoldier.baseLuck) {
                        activeSoldier.luck = activeSoldier.baseLuck;
                    }
                    activeSoldier.evasion -= weapons[itemId - 1].hitChance;
                    if (activeSoldier.evasion < activeSoldier.baseEvasion) {
                        activeSoldier.evasion = activeSoldier.baseEvasion;
                    }
                    activeSoldier.aim -= weapons[itemId - 1].rarity;
                    if (activeSoldier.aim < activeSoldier.baseAim) {
                        activeSoldier.aim = activeSoldier.baseAim;
                    }
                    activeSoldier.damage -= weapons[itemId - 1].category;
                    if (activeSoldier.damage < activeSoldier.baseDamage) {
                        activeSoldier.damage = activeSoldier.baseDamage;
                    }
                    log(new StringBuffer().append("Removed the bonus for ").append(weapons[itemId - 1].name).append(" to actor").toString());
                }
                // Returns the previously equipped item to stock by bumping its entry's count or
                // appending a new entry with count 1. If it is the id just taken the counts net
                // out, but an entry emptied above comes back at the end of the list.
                if (activeSoldier.itemSlots[equipSlot] > 0) {
                    byte slotIndex;
                    for (slotIndex = 0; slotIndex < ownedItems.size(); slotIndex++) {
                        slot = (Slot) ownedItems.elementAt(slotIndex);
                        if (itemId == slot.itemId) {
                            slot.count++;
                            break;
                        }
                    }
                    if (slotIndex == ownedItems.size()) {
                        ownedItems.addElement(new Slot(itemId, 1));
                    }
                }
                activeSoldier.itemSlots[equipSlot] = newItemId;
                if (newItemId > 0) {
                    applyItemBonus(newItemId);
                }
            } else if (itemId > 0) {
                byte slotIndex;
                for (slotIndex = 0; slotIndex < ownedItems.size(); slotIndex++) {
                    slot = (Slot) ownedItems.elementAt(slotIndex);
                    if (itemId == slot.itemId) {
                        slot.count++;
                        break;
                    }
                }
                if (slotIndex == ownedItems.size()) {
                    ownedItems.addElement(new Slot(itemId, 1));
                }
                activeSoldier.itemSlots[equipSlot] = 0;
                emptySlotSelected = false;
                itemIndex = 0;
            }
            for (byte slotIndex = 0; slotIndex < ownedItems.size(); slotIndex++) {
                slot = (Slot) ownedItems.elementAt(slotIndex);
                log(new StringBuffer().append("Q:").append(slot.count).append("|ID:").append(slot.itemId).append("itemName:").append(weapons[slot.itemId - 1].name).toString());
            }
        }
    }

    /**
     * Adds every bonus stat of the item, then caps each stat at 80.
     */
    private void applyItemBonus(int weaponId) {
        activeSoldier.accuracy += weapons[weaponId - 1].accuracy;
        activeSoldier.stealth += weapons[weaponId - 1].maxCount;
        activeSoldier.luck += weapons[weaponId - 1].maxLevel;
        activeSoldier.evasion += weapons[weaponId - 1].hitChance;
        activeSoldier.aim += weapons[weaponId - 1].rarity;
        activeSoldier.damage += weapons[weaponId - 1].category;
        if (activeSoldier.accuracy > 80) {
            activeSoldier.accuracy = 80;
        }
        if (activeSoldier.actionPoints > 80) {
            activeSoldier.actionPoints = 80;
        }
        if (activeSoldier.stealth > 80) {
            activeSoldier.stealth = 80;
        }
        if (activeSoldier.luck > 80) {
            activeSoldier.luck = 80;
        }
        if (activeSoldier.evasion > 80) {
            activeSoldier.evasion = 80;
        }
        if (activeSoldier.aim > 80) {
            activeSoldier.aim = 80;
        }
        if (activeSoldier.damage > 80) {
            activeSoldier.damage = 80;
        }
        log(new StringBuffer().append("Added the bonus for ").append(weapons[weaponId - 1].name).append(" to actor").toString());
    }

    /**
     * Starting stock as (id, count) slots: one of id 1, two of id 5, four of id 9, three of id 21
     * and one of id 11.
     */
    private static void initItems() {
        byte weaponIndex;
        ownedItems = new Vector();
        ownedItems.addElement(new Slot(1, 1));
        ownedItems.addElement(new Slot(5, 2));
        ownedItems.addElement(new Slot(9, 4));
        ownedItems.addElement(new Slot(21, 3));
        ownedItems.addElement(new Slot(11, 1));
        // Entry i holds the definition whose id is i + 1; every lookup uses id - 1.
        weapons = new UnitDefinition[21];
        weapons[0] = new UnitDefinition(1, "L.COAT", "DEF +2", "", "", 3, 0, 2, 5, 50, 0, 0, 0, 0, 2, 30);
        weapons[1] = new UnitDefinition(2, "G.COAT", "DEF +25", "", "", 4, 0, 1, 4, 40, 0, 0, 0, 0, 25, 200);
        weapons[2] = new UnitDefinition(3, "V.COAT", "DEF +15", "STH +10", "", 0, 0, 2, 4, 60, 10, 0, 0, 0, 15, 250);
        weapons[3] = new UnitDefinition(4, "C.HAT", "DEF +5", "LUK +10", "", 0, 0, 3, 8, 70, 0, 0, 0, 10, 5, 50);
        weapons[4] = new UnitDefinition(5, "A.HAT", "DEF +10", "STH +5", "", 0, 0, 2, 7, 60, 5, 0, 0, 0, 10, 100);
        weapons[5] = new UnitDefinition(6, "G.HAT", "DEF +10", "STH +5", "LUK +10", 0, 0, 4, 6, 55, 5, 0, 0, 10, 10, 100);
        weapons[6] = new UnitDefinition(7, "L.BANDALIERS", "AP +5", "ACC +5", "", 0, 0, 10, 15, 100, 0, 5, 5, 0, 0, 30);
        weapons[7] = new UnitDefinition(8, "T.BANDALIERS", "AP +10", "ACC +10", "", 0, 0, 10, 20, 100, 0, 0, 10, 0, 0, 60);
        weapons[8] = new UnitDefinition(9, "BANDAGE", "HEALTH +25%", "", "", 2, 8, 25, 25, 100, 0, 0, 0, 0, 0, 20);
        weapons[9] = new UnitDefinition(10, "F.AID", "HEALTH +75%", "", "", 0, 10, 75, 75, 100, 0, 0, 0, 0, 0, 50);
        weapons[10] = new UnitDefinition(11, "BEER", "HEALTH +10%", "DAMAGE +10", "", 4, 5, 10, 10, 100, 0, 10, 0, 0, 0, 20);
        weapons[11] = new UnitDefinition(12, "16 BORE", "DMG +10", "ACC +5", "", 0, 12, 2, 5, 50, 0, 10, 5, 0, 0, 100);
        weapons[12] = new UnitDefinition(13, "12 BORE", "DMG +3", "", "", 0, 9, 1, 4, 40, 0, 3, 0, 0, 0, 60);
        weapons[13] = new UnitDefinition(14, "POF", "DMG +30", "ACC +20", "LUK +10", 0, 6, 8, 12, 45, 0, 25, 15, 0, 0, 1000);
        weapons[14] = new UnitDefinition(15, "T.BARRELLED", "DMG +20", "", "", 0, 7, 3, 8, 70, 0, 30, 0, 0, 0, 200);
        weapons[15] = new UnitDefinition(16, "24 BORE", "DMG +30", "ACC +15", "", 0, 6, 5, 10, 60, 0, 30, 15, 0, 0, 300);
        weapons[16] = new UnitDefinition(17, "C.AXE", "DMG +10", "", "", 0, 7, 4, 6, 55, 0, 10, 0, 0, 0, 50);
        weapons[17] = new UnitDefinition(18, "TOMAHAWK", "DMG +20", "STH +5", "", 0, 8, 10, 15, 60, 0, 20, 0, 0, 0, 100);
        weapons[18] = new UnitDefinition(19, "H.DAGGER", "DMG +15", "STH +10", "", 1, 8, 10, 20, 60, 0, 15, 0, 0, 0, 30);
        weapons[19] = new UnitDefinition(20, "P.KNIFE", "DMG +2", "", "", 2, 5, 5, 10, 100, 0, 2, 0, 0, 0, 0);
        weapons[20] = new UnitDefinition(21, "G.KEG", "EXPLOSIVE", "DMG", "", 5, 10, 15, 20, 100, 0, 0, 0, 0, 0, 60);
        shopStock = new Vector();
        // shopStock starts with every definition whose stock is non-zero.
        for (weaponIndex = 0; weaponIndex < weapons.length; weaponIndex++) {
            switch (weapons[weaponIndex].stock) {
            case 0:
                break;

            default:
                shopStock.addElement(weapons[weaponIndex]);
                break;
            }
        }
    }

	private static int campaignCursor;
	private static int betAmount;

	private static byte cardPhase, cardChoice, queenPosition;

	private void drawReadyScreen(Graphics g) {
		g.setColor(0x1B1680);
		g.fillRect(0, 0, 128, 160);
		g.drawImage(equipmentBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawText("READY", 2, 152, g);
		drawText("CYCLE PLAYER", 58, 152, g);
		drawText("5/FIRE TO RE-SELECT", 56, 51, g);
		drawText(activeSoldier.name, 58, 35, g);
		drawText("MORALE: ", 18, 65, g);
		drawText("ACTION: ", 18, 75, g);
		drawText("STEALTH: ", 18, 85, g);
		drawText("LUCK: ", 18, 95, g);
		drawText("DAMAGE: ", 18, 105, g);
		drawText("ACCURACY: ", 18, 115, g);
		g.setColor(0x660000);
		// Each bar is as wide in pixels as the stat. The dark 5 pixel bar is drawn first and the
		// lighter 3 pixel bar one pixel lower, so the dark colour frames it.
		g.fillRect(98, 65, soldiers[rosterIndex].morale[0], 5);
		g.fillRect(98, 75, soldiers[rosterIndex].actionPoints, 5);
		g.fillRect(98, 85, soldiers[rosterIndex].stealth, 5);
		g.fillRect(98, 95, soldiers[rosterIndex].luck, 5);
		g.fillRect(98, 105, soldiers[rosterIndex].damage, 5);
		g.fillRect(98, 115, soldiers[rosterIndex].accuracy, 5);
		g.setColor(0x993333);
		g.fillRect(98, 66, soldiers[rosterIndex].morale[0], 3);
		g.fillRect(98, 76, soldiers[rosterIndex].actionPoints, 3);
		g.fillRect(98, 86, soldiers[rosterIndex].stealth, 3);
		g.fillRect(98, 96, soldiers[rosterIndex].luck, 3);
		g.fillRect(98, 106, soldiers[rosterIndex].damage, 3);
		g.fillRect(98, 116, soldiers[rosterIndex].accuracy, 3);

		switch (activeSoldier.itemSlots[0]) {
		case 0:
			drawText("1: ", 32, 148, g);
			break;

		default:
			// Weapon slots hold 1-based indexes, with 0 shown as empty. A value of 1 names
			// weapons[0].
			drawText("1: " + weapons[activeSoldier.itemSlots[0] - 1].name, 32, 148, g);
			break;
		}

		switch (activeSoldier.itemSlots[1]) {
		case 0:
			drawText("2: ", 32, 162, g);
			break;
		default:
			drawText("2: " + weapons[activeSoldier.itemSlots[1] - 1].name, 32, 162, g);
			break;
		}

		switch (activeSoldier.itemSlots[2]) {
		case 0:
			drawText("3: ", 32, 176, g);
			break;
		default:
			drawText("3: " + weapons[activeSoldier.itemSlots[2] - 1].name, 32, 176, g);
			break;
		}

		// portraits sit side by side in the strip, 14 pixels apart
		g.setClip(30, 31, 20, 20);
		// The offset is 14*faceIndex + 1, and the clip shows only one portrait. For faceIndex 2,
		// the strip is drawn at x = 30 - 29 = 1.
		g.drawImage(faceIcons, 30 - (activeSoldier.faceIndex * 8 + (activeSoldier.faceIndex << 2)
				+ (activeSoldier.faceIndex << 1) + 1), 31, Graphics.TOP | Graphics.LEFT);

		// The key is cleared after use so the same press does not repeat on the next frame.
		if (keyPressed[1]) {
			nextScreen = 6;
			keyPressed[1] = false;
		}

		if (keyPressed[3]) {
			keyPressed[3] = false;
			rosterIndex++;
			// units must not be empty, or the modulo throws. The bars read soldiers[rosterIndex]
			// while the name and weapons come from units, so both must keep the same order.
			rosterIndex %= units.size();
			activeSoldier = (Soldier) units.elementAt(rosterIndex);
		}

		if (keyPressed[4] || keyPressed[14]) {
			keyPressed[4] = false;
			keyPressed[14] = false;
			// to reselect troopers
			nextScreen = 8;
			patriotsSelected = false;
		}
	}

	private void drawUnitScreen(Graphics g) {
		g.setColor(0x1B1680);
		g.fillRect(0, 0, 128, 160);
		g.drawImage(equipmentBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawText("" + gold, 32, 5, g);
		drawText(activeSoldier.name, 51, 23, g);
		drawText("MOR: ", 10, 54, g);
		drawText("AP: ", 10, 64, g);
		drawText("STH: ", 10, 74, g);
		drawText("LUK: ", 63, 54, g);
		drawText("DMG: ", 63, 64, g);
		drawText("ACC: ", 63, 74, g);
		g.setColor(0x660000);
		// Stats are halved for this smaller layout, so a value of 40 draws 20 pixels.
		g.fillRect(34, 55, soldiers[rosterIndex].morale[0] >> 1, 5);
		g.fillRect(34, 65, soldiers[rosterIndex].actionPoints >> 1, 5);
		g.fillRect(34, 75, soldiers[rosterIndex].baseStealth >> 1, 5);
		g.fillRect(87, 55, soldiers[rosterIndex].baseLuck >> 1, 5);
		g.fillRect(87, 65, soldiers[rosterIndex].baseDamage >> 1, 5);
		g.fillRect(87, 75, soldiers[rosterIndex].baseAccuracy >> 1, 5);
		g.setColor(0x993333);
		g.fillRect(34, 55, soldiers[rosterIndex].morale[0] >> 1, 3);
		g.fillRect(34, 65, soldiers[rosterIndex].actionPoints >> 1, 3);
		g.fillRect(34, 75, soldiers[rosterIndex].baseStealth >> 1, 3);
		g.fillRect(87, 55, soldiers[rosterIndex].baseLuck >> 1, 3);
		g.fillRect(87, 65, soldiers[rosterIndex].baseDamage >> 1, 3);
		g.fillRect(87, 75, soldiers[rosterIndex].baseAccuracy >> 1, 3);

		// On this screen, a slot value of 0 is shown as empty.
		switch (activeSoldier.itemSlots[0]) {
		case 0:
			drawText("1: ", 14, 107, g);
			break;

		default:
			drawText("1: " + weapons[activeSoldier.itemSlots[0] - 1].name, 14, 107, g);
			break;
		}

		switch (activeSoldier.itemSlots[1]) {
		case 0:
			drawText("2: ", 14, 117, g);
			break;
		default:
			drawText("2: " + weapons[activeSoldier.itemSlots[1] - 1].name, 14, 117, g);
			break;
		}

		switch (activeSoldier.itemSlots[2]) {
		case 0:
			drawText("3: ", 14, 127, g);
			break;
		default:
			drawText("3: " + weapons[activeSoldier.itemSlots[2] - 1].name, 14, 127, g);
			break;
		}

		g.setClip(23, 21, 15, 20);
		// Same 14 pixel stride as the ready screen. For faceIndex 2, the strip is drawn at x = 23
		// - 29 = -6.
		g.drawImage(faceIcons, 23 - (activeSoldier.faceIndex * 8 + (activeSoldier.faceIndex << 2)
				+ (activeSoldier.faceIndex << 1) + 1), 21, Graphics.TOP | Graphics.LEFT);

		drawText("5-EXIT", centerX - 20, 150, g);

		if (keyPressed[4] || keyPressed[14]) {
			keyPressed[4] = false;
			keyPressed[14] = false;
			nextScreen = 11;
		}
	}

	private void drawCampaignScreen(Graphics g) {
		g.setColor(0x1B1680);
		g.fillRect(0, 0, 128, 160);
		g.drawImage(missionMapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		// Icons accumulate: with campaignsOpen at 3, the three lowest thresholds are drawn.
		// campaignCursor < campaignsOpen marks a campaign as open.
		if (9 <= campaignsOpen)
			g.drawImage(flagIcon, 36, 50, Graphics.TOP | Graphics.LEFT);
		if (8 <= campaignsOpen)
			g.drawImage(flagIcon, 16, 41, Graphics.TOP | Graphics.LEFT);
		if (7 <= campaignsOpen)
			g.drawImage(flagIcon, 27, 77, Graphics.TOP | Graphics.LEFT);
		if (6 <= campaignsOpen)
			g.drawImage(flagIcon, 44, 64, Graphics.TOP | Graphics.LEFT);
		if (5 <= campaignsOpen)
			g.drawImage(flagIcon, 61, 30, Graphics.TOP | Graphics.LEFT);
		if (4 <= campaignsOpen)
			g.drawImage(flagIcon, 111, 40, Graphics.TOP | Graphics.LEFT);
		if (3 <= campaignsOpen)
			g.drawImage(flagIcon, 52, 80, Graphics.TOP | Graphics.LEFT);
		if (2 <= campaignsOpen)
			g.drawImage(flagIcon, 108, 18, Graphics.TOP | Graphics.LEFT);
		if (1 <= campaignsOpen)
			g.drawImage(flagIcon, 90, 25, Graphics.TOP | Graphics.LEFT);

		switch (campaignCursor) {
		case 0:
			g.setColor(0x1B1680);
			g.fillArc(90, 36, 6, 6, 0, 360);
			if (campaignCursor < campaignsOpen) {
				drawText("CAMPAIGN 1:", 50, 100, g);
				drawText("THE AWAKENING!", 50, 108, g);
			} else {
				drawText("NOT COMPLETED", 50, 100, g);
				drawText("YET", 80, 108, g);
			}
			break;
		case 1:
			g.setColor(0x1B1680);
			g.fillArc(106, 29, 6, 6, 0, 360);
			if (campaignCursor < campaignsOpen) {
				drawText("CAMPAIGN 2:", 50, 100, g);
				drawText("BOSTON", 50, 108, g);
				drawText("BOYCOTT", 50, 116, g);
			} else {
				drawText("NOT COMPLETED", 50, 100, g);
				drawText("YET", 80, 108, g);
			}
			break;
		case 2:
			g.setColor(0x1B1680);
			g.fillArc(51, 90, 6, 6, 0, 360);
			if (campaignCursor < campaignsOpen) {

				drawText("CAMPAIGN 3:", 50, 100, g);
				drawText("SAVING THE", 50, 108, g);
				drawText("CONGRESS MAN", 50, 116, g);
			} else {
				drawText("NOT COMPLETED", 50, 100, g);
				drawText("YET", 80, 108, g);
			}
			break;
		case 3:
			g.setColor(0x1B1680);
			g.fillArc(109, 50, 6, 6, 0, 360);
			if (campaignCursor < campaignsOpen) {
				drawText("CAMPAIGN 4:", 50, 100, g);
				drawText("DORCHESTER", 50, 108, g);
				drawText("HEIGHTS", 50, 116, g);
			} else {
				drawText("NOT COMPLETED", 50, 100, g);
				drawText("YET", 80, 108, g);
			}
			break;
		case 4:
			g.setColor(0x1B1680);
			g.fillArc(59, 41, 6, 6, 0, 360);
			if (campaignCursor < campaignsOpen) {
				drawText("CAMPAIGN 5:", 50, 100, g);
				drawText("THE HUDSON", 50, 108, g);
				drawText("SIEGE", 50, 116, g);
			} else {
				drawText("NOT COMPLETED", 50, 100, g);
				drawText("YET", 80, 108, g);
			}
			break;
		case 5:
			g.setColor(0x1B1680);
			g.fillArc(44, 75, 6, 6, 0, 360);
			if (campaignCursor < campaignsOpen) {
				drawText("CAMPAIGN 6:", 50, 100, g);
				drawText("SAVING GEN.", 50, 108, g);
				drawText("WASHINGTON", 50, 116, g);
			} else {
				drawText("NOT COMPLETED", 50, 100, g);
				drawText("YET", 80, 108, g);
			}
			break;
		case 6:
			g.setColor(0x1B1680);
			g.fillArc(27, 88, 6, 6, 0, 360);
			if (campaignCursor < campaignsOpen) {
				drawText("CAMPAIGN 7:", 50, 100, g);
				drawText("BATTLE OF", 50, 108, g);
				drawText("HARLEM HEIGHTS", 50, 116, g);
			} else {
				drawText("NOT COMPLETED", 50, 100, g);
				drawText("YET", 80, 108, g);
			}
			break;
		case 7:
			g.setColor(0x1B1680);
			g.fillArc(15, 53, 6, 6, 0, 360);
			if (campaignCursor < campaignsOpen) {
				drawText("CAMPAIGN 8:", 50, 100, g);
				drawText("BATTLE OF", 50, 108, g);
				drawText("WHITE PLAINS", 50, 116, g);
			} else {
				drawText("NOT COMPLETED", 50, 100, g);
				drawText("YET", 80, 108, g);
			}
			break;
		case 8:
			g.setColor(0x1B1680);
			g.fillArc(34, 61, 6, 6, 0, 360);
			if (campaignCursor < campaignsOpen) {
				drawText("CAMPAIGN 9:", 50, 100, g);
				drawText("FORT", 50, 108, g);
				drawText("WASHINGTON", 50, 116, g);
			} else {
				drawText("NOT COMPLETED", 50, 100, g);
				drawText("YET", 80, 108, g);
			}
			break;
		case 9:
			g.setColor(0x1B1680);
			g.fillArc(6, 122, 6, 6, 0, 360);
			if (campaignCursor < campaignsOpen) {
				drawText("CAMPAIGN 10:", 50, 100, g);
				drawText("THE BEGINNING", 50, 108, g);
				drawText("OF THE END", 50, 116, g);
			} else {
				drawText("NOT COMPLETED", 50, 100, g);
				drawText("YET", 80, 108, g);
			}
			break;
		}

		// The message stays for 2000 ms after the selection time stored when 5 or fire was
		// pressed.
		if (missionSelected && (campaignCursor < campaignsOpen)) {
			g.drawImage(tableLongImage, centerX - (tableLongImage.getWidth() >> 1), 46, Graphics.TOP | Graphics.LEFT);
			drawText("MISSION SELECTED", 23, 55, g);
			if ((currentTime() - lastTickTime) > 2000) {
				if (patriotsSelected)
					nextScreen = 6;
				else
					nextScreen = 8;
			}
		} else if (missionSelected) {
			g.drawImage(tableLongImage, centerX - (tableLongImage.getWidth() >> 1), 46, Graphics.TOP | Graphics.LEFT);
			drawText("NOT YET", 45, 55, g);
			if ((currentTime() - lastTickTime) > 2000) {
				// A closed campaign falls back to screen 9 and clears the selection, so input is
				// read again.
				nextScreen = 9;
				missionSelected = false;
			}
		}

		// ======= inputs for campaign
		if (!missionSelected) {
			if (keyPressed[10]) {
				keyPressed[10] = false;
				campaignCursor++;

				// campaignCursor wraps within 0 to 9, matching the ten cases above.
				if (campaignCursor >= 10)
					campaignCursor = 0;
				log("current mission number:" + missionNumber + "," + campaignCursor);
			}
			if (keyPressed[9]) {
				keyPressed[9] = false;
				campaignCursor--;
				if (campaignCursor < 0)
					campaignCursor = 9;
				log("current mission number:" + missionNumber + "," + campaignCursor);
			}

			if (keyPressed[1]) {
				nextScreen = 6;
				keyPressed[1] = false;
			}

			if (keyPressed[3]) {
				nextScreen = 12;
				keyPressed[3] = false;
			}

			if (keyPressed[4] || keyPressed[14]) {
				keyPressed[4] = false;
				keyPressed[14] = false;

				if (campaignCursor < campaignsOpen) {
					missionNumber = (byte) (campaignCursor + 1);
					log("Mission " + missionNumber + " chosen");
					if (soundOn)
						playSound(musketSound);
				}
				// Set even for a closed campaign so that "NOT YET" appears; missionNumber changes
				// only for an open one.
				missionSelected = true;
				lastTickTime = currentTime();
			}

			drawText("RETURN", 2, 152, g);
			drawText("SELECT", 55, 152, g);
			drawText("BRIEF", 100, 152, g);
		}
	}

	/**
	 * Pools the goldShare of the eight soldiers into gold and starts the card game from the
	 * betting phase with no bet and the first card chosen.
	 */
	private static void computeTotalGold() {
		gold = 0;
		gold += soldiers[0].goldShare;
		gold += soldiers[1].goldShare;
		gold += soldiers[2].goldShare;
		gold += soldiers[3].goldShare;
		gold += soldiers[4].goldShare;
		gold += soldiers[5].goldShare;
		gold += soldiers[6].goldShare;
		gold += soldiers[7].goldShare;
		log("There is a total of " + gold + " gold");
		betAmount = 0;
		cardPhase = 0;
		cardChoice = 0;
		queenPosition = 0;
	}

	private void drawCardGame(Graphics g) {
		g.setColor(0x1B1680);
		g.fillRect(0, 0, 128, 160);
		g.drawImage(cardBackdrop, 0, 0, Graphics.TOP | Graphics.LEFT);

		drawText("RETURN", 2, 152, g);
		switch (cardPhase) {
		case 0:
			switch (betAmount) {
			case 0:
				drawText("PLACE BET", 39, 134, g);
				break;

			default:
				drawText("5-START", 45, 134, g);

				break;
			}
			drawText("+", 108, 96, g);
			drawText("-", 108, 101, g);
			break;

		case 1:
			drawText("SELECT CARD", 33, 134, g);
			g.setColor(0xFF0000);
			// Highlight x is 12*(c+1)+26*c, giving 12, 50 and 88 for c = 0, 1 and 2. With the
			// cards at 14, 52 and 90 and 4 pixels of extra size, this leaves a 2 pixel border
			// around the chosen card.
			g.fillRect(12 * (cardChoice + 1) + cardChoice * 26, 47, cardBackImage.getWidth() + 4, cardBackImage
					.getHeight() + 4);
			break;
		default:
			break;
		}

		drawText("FIND THE QUEEN", 25, 23, g);
		drawText("BET AMOUNT: " + betAmount, 30, 96, g);
		g.drawImage(cardBackImage, 14, 48, Graphics.TOP | Graphics.LEFT);
		g.drawImage(cardBackImage, 52, 48, Graphics.TOP | Graphics.LEFT);
		g.drawImage(cardBackImage, 90, 48, Graphics.TOP | Graphics.LEFT);

		switch (cardPhase) {
		case 1:
			// Gives x = 14, 53 and 92 for the three cards, so the prompt sits on the chosen card.
			drawText("5 TO", 14 * (cardChoice + 1) + cardChoice * 25, 55, g);
			drawText("SELECT", 13 * (cardChoice + 1) + cardChoice * 25, 65, g);
			break;
		case 2:
		case 3:
			if (queenPosition == 0)
				g.drawImage(cardQImage, 14, 48, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(card5Image, 14, 48, Graphics.TOP | Graphics.LEFT);
			if (queenPosition == 1)
				g.drawImage(cardQImage, 52, 48, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(card5Image, 52, 48, Graphics.TOP | Graphics.LEFT);
			if (queenPosition == 2)
				g.drawImage(cardQImage, 90, 48, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(card5Image, 90, 48, Graphics.TOP | Graphics.LEFT);
			if (cardChoice != queenPosition) {
				drawText("YOU LOSE", 39, 134, g);
			} else {
				drawText("YOU WIN", 39, 134, g);
			}
			drawText("PLAY AGAIN", 68, 152, g);
			// The result is drawn while in phase 2 and then held in phase 3. Only phase 3 accepts
			// "play again", and only phases 1 and 2 refund the bet on return.
			cardPhase = 3;
			break;
		}

		drawText("" + gold, 23, 5, g);

		if (keyPressed[3]) {
			keyPressed[3] = false;
			if (cardPhase == 3) {
				cardPhase = 0;
				betAmount = 0;
			}
		}
		if (keyPressed[1]) {
			nextScreen = 6;
			keyPressed[1] = false;
			// A bet is given back only when leaving before the result has been shown.
			if (cardPhase == 1 || cardPhase == 2) {
				gold += betAmount;
			}
			// split the gold evenly, the last soldier takes the remainder
			int share = gold / (soldiers.length);
			soldiers[0].goldShare = share;
			soldiers[1].goldShare = share;
			soldiers[2].goldShare = share;
			soldiers[3].goldShare = share;
			soldiers[4].goldShare = share;
			soldiers[5].goldShare = share;
			soldiers[6].goldShare = share;
			// The sum stays equal to gold only when soldiers holds exactly eight entries. With
			// gold 83, share is 10 and the last soldier gets 83 - 70 = 13.
			soldiers[7].goldShare = gold - ((soldiers.length - 1) * share);
		}
		if (keyPressed[4] || keyPressed[14]) {
			keyPressed[4] = false;
			keyPressed[14] = false;
			if (cardPhase == 1)
				cardPhase = 2;

			// The phase 1 to 2 check runs before the phase 0 to 1 check, so a single press can
			// place the bet or reveal, never both at once.
			if (betAmount > 0 && cardPhase == 0) {
				cardPhase = 1;
				gold -= betAmount;
			}

			switch (cardPhase) {
			case 2:
				queenPosition = 0;
				// Only the last of the eight draws is kept as the queen's position.
				for (byte j = 0; j < 8; j++) {
					queenPosition = (byte) randomInt(0, 2);
				}
				log("You chose card " + cardChoice + " and Queen is in card " + queenPosition);
				cardPhase = 2;
				if (queenPosition == cardChoice)
					gold = gold + betAmount + betAmount + (betAmount / 2);
				break;

			default:
				break;
			}
		}
		if (keyPressed[8]) {
			keyPressed[8] = false;
			// Bets move in steps of 10, up to 50, and never beyond the pooled gold.
			if (cardPhase == 0 && ((betAmount + 10) <= gold) && betAmount < 50) {
				betAmount += 10;
			}
		}
		if (keyPressed[9]) {
			keyPressed[9] = false;
			if (cardPhase == 1) {
				cardChoice--;
				// cardChoice is a byte that wraps to 2 below 0, keeping the choice within the
				// three cards.
				if (cardChoice < 0) {
					cardChoice = 2;
				}
			}
		}
		if (keyPressed[10]) {
			keyPressed[10] = false;
			if (cardPhase == 1) {
				cardChoice++;
				cardChoice %= 3;
			}
		}

		if (keyPressed[11]) {
			keyPressed[11] = false;
			if (cardPhase == 0 && (betAmount >= 10)) {
				betAmount -= 10;
			}
		}
	}

	/**
	 * Same split as on leaving the card game. Seven soldiers get gold / length and the last gets
	 * the remainder, so no gold is lost to rounding.
	 */
	private static void distributeGold() {
		int share = gold / (soldiers.length);
		soldiers[0].goldShare = share;
		soldiers[1].goldShare = share;
		soldiers[2].goldShare = share;
		soldiers[3].goldShare = share;
		soldiers[4].goldShare = share;
		soldiers[5].goldShare = share;
		soldiers[6].goldShare = share;
		soldiers[7].goldShare = gold - ((soldiers.length - 1) * share);
	}

	private static byte frameCounter2;
	private static byte deadEnemies;
	private static byte spriteFrame;
	private static byte deadSoldiers;
	private static byte buildingsDestroyed;
	private static int pixelX;
	private static int pixelY;

	private void drawBriefing(final Graphics graphics) {
		if (soundOn) {
			playSound(briefingMusic);
		}
		graphics.setColor(1775232);
		graphics.fillRect(0, 0, 128, 160);
		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		graphics.drawImage(this.missionMapImage, 0, 0, 20);
		graphics.drawImage(this.frameOverlay, 0, 0, 20);
		this.drawText("RETURN", 2, 152, graphics);
		// Flags are cleared once used, so a single press is not read again on the next frame.
		if (this.keyPressed[1] || this.keyPressed[4] || this.keyPressed[14]) {
			if ((soundOn)&&(soundWorks)) {
				try {
					stopSound(briefingMusic);
				} catch (Exception ex) {
					log("Error stopping mission briefing sound for player pBrief:" + ex);
				}
			}
			nextScreen = 9;
			this.keyPressed[1] = false;
			this.keyPressed[4] = false;
			this.keyPressed[14] = false;
		}
		// campaignCursor values outside 0 to 9 draw the backdrop with no text.
		switch (campaignCursor) {
		case 0: {
			this.drawText("CAMPAIGN 1", 40, 6, graphics);
			this.drawText("'THE AWAKENING'", 30, 16, graphics);
			this.drawText("WITH THE 'COMMON ", 10, 26, graphics);
			this.drawText("SENSE' PAMPHLETS ", 10, 34, graphics);
			this.drawText("RELEASED, MANY HAVE", 10, 42, graphics);
			this.drawText("STARTED THEIR OWN", 10, 50, graphics);
			this.drawText("REVOLUTION. THE SONS ", 10, 58, graphics);
			this.drawText("OF LIBERTY HAVE ", 10, 66, graphics);
			this.drawText("DECIDED TO BOYCOTT", 10, 74, graphics);
			this.drawText("BRITISH PRODUCTS AS", 10, 82, graphics);
			this.drawText("THEIR FIRST MISSION!", 10, 90, graphics);
			this.drawText("OBJECTIVE:DESTROY ", 10, 110, graphics);
			this.drawText("WAREHOUSE", 60, 118, graphics);
			break;
		}
		case 1: {
			this.drawText("CAMPAIGN 2", 40, 6, graphics);
			this.drawText("'BOSTON BOYCOTT'", 25, 16, graphics);
			this.drawText("NEWS FROM GEN.", 10, 26, graphics);
			this.drawText("WASHINGTON:", 10, 34, graphics);
			this.drawText("CERTAIN BRITISH 'HOUSE ", 10, 42, graphics);
			this.drawText("OF FIERY DANGER' MUST ", 10, 50, graphics);
			this.drawText("BE ELIMINATED AT ALL", 10, 58, graphics);
			this.drawText("COSTS!", 10, 66, graphics);
			this.drawText("OBJECTIVE:DESTROY ", 10, 86, graphics);
			this.drawText("ROYALIST MANSION", 35, 94, graphics);
			this.drawText("FILLED WITH AMMO!", 35, 102, graphics);
			break;
		}
		case 2: {
			this.drawText("CAMPAIGN 3", 40, 6, graphics);
			this.drawText("'SAVE THE CONGRESSMAN'", 3, 16, graphics);
			this.drawText("ONE OF THE STRONGEST", 10, 26, graphics);
			this.drawText("ADVOCATES OF THE ", 10, 34, graphics);
			this.drawText("DECLARATION,", 10, 42, graphics);
			// patriotIndex must stay within 0 to 2 to index patriotNames.
			this.drawText(patriotNames[patriotIndex] + " HAS ", 10, 50, graphics);
			this.drawText("STUBBORNLY REMAINED", 10, 58, graphics);
			this.drawText("IN LONG ISLAND.", 10, 66, graphics);
			this.drawText("EXTRACT HIM TO SAFETY", 10, 74, graphics);
			this.drawText("FOR HE IS A TREASURED", 10, 82, graphics);
			this.drawText("ALLY.", 10, 90, graphics);
			this.drawText("OBJECTIVE:RESCUE HIM", 10, 110, graphics);
			break;
		}
		case 3: {
			this.drawText("CAMPAIGN 4", 40, 6, graphics);
			this.drawText("'DORCHESTER HEIGHTS'", 15, 16, graphics);
			this.drawText("A WEEK AFTER THE", 10, 26, graphics);
			this.drawText("BRITISH'S EVACUATION", 10, 34, graphics);
			this.drawText("FROM BOSTON, THERE", 10, 42, graphics);
			this.drawText("ARE STILL REPORTS OF", 10, 50, graphics);
			this.drawText("UNREST.", 10, 58, graphics);
			this.drawText("GEN WASHINGTON", 10, 66, graphics);
			this.drawText("HAD DECIDED TO FORTIFY", 10, 74, graphics);
			this.drawText("SEVERAL HIGH GROUNDS", 10, 82, graphics);
			this.drawText("SHOULD THE BRITISH", 10, 90, graphics);
			this.drawText("RETURN TO ATTACK.", 10, 98, graphics);
			this.drawText("OBJECTIVE:DESTROY ", 10, 118, graphics);
			this.drawText("BRITISH ARTILLERY AND", 10, 126, graphics);
			this.drawText("ENFORCE HEIGHTS.", 10, 134, graphics);
			break;
		}
		case 4: {
			this.drawText("CAMPAIGN 5", 40, 6, graphics);
			this.drawText("'THE HUDSON SIEGE'", 20, 16, graphics);
			this.drawText("GEN. WASHINGTON", 10, 26, graphics);
			this.drawText("DECLINED THE VAGUE", 10, 34, graphics);
			this.drawText("OFFERS MADE BY ", 10, 42, graphics);
			this.drawText("GEN. HOWE DURING THE ", 10, 50, graphics);
			this.drawText("MEETING IN NEW YORK.", 10, 58, graphics);
			this.drawText("2 BRITISH FRIGATES", 10, 66, graphics);
			this.drawText("HAVE SAILED UP TO", 10, 74, graphics);
			this.drawText("THE HUDSON RIVER TO ", 10, 82, graphics);
			this.drawText("BLAST THEIR GUNS AS", 10, 90, graphics);
			this.drawText("A SIGN OF FORCE.", 10, 98, graphics);
			this.drawText("OBJECTIVE:MOVE NORTH", 10, 118, graphics);
			this.drawText("AVOID THE REDCOATS!", 10, 126, graphics);
			break;
		}
		case 5: {
			this.drawText("CAMPAIGN 6", 40, 6, graphics);
			this.drawText("'SAVING WASHINGTON'", 10, 16, graphics);
			this.drawText("DUE TO THE LOSS OF THE", 10, 26, graphics);
			this.drawText("ELEMENT OF SURPRISE,", 10, 34, graphics);
			this.drawText("GEN. WASHINGTON", 10, 42, graphics);
			this.drawText("SUFFERED A SERIES OF", 10, 50, graphics);
			this.drawText("DEFEATS. WITH BOATS", 10, 58, graphics);
			this.drawText("READY FOR ESCAPE,", 10, 66, graphics);
			this.drawText("NEWS OF SABOTAGE BY ", 10, 74, graphics);
			this.drawText("LOYALISTS ON THE", 10, 82, graphics);
			this.drawText("BOATS DEMANDS", 10, 90, graphics);
			this.drawText("IMMEDIATE ACTION!", 10, 98, graphics);
			this.drawText("OBJECTIVE:AMBUSH", 10, 118, graphics);
			this.drawText("ENEMY & STOP THEIR", 10, 126, graphics);
			this.drawText("APPROACH.", 10, 134, graphics);
			break;
		}
		case 6: {
			this.drawText("CAMPAIGN 7", 40, 6, graphics);
			this.drawText("'HARLEM HEIGHTS'", 24, 16, graphics);
			this.drawText("LIGHT INFANTRY", 10, 26, graphics);
			this.drawText("REDCOATS HAVE", 10, 34, graphics);
			this.drawText("STUMBLED UPON", 10, 42, graphics);
			this.drawText("CAPTAIN KNOWLTON'S", 10, 50, graphics);
			this.drawText("SCOUTS AND A FIGHT", 10, 58, graphics);
			this.drawText("WAS STARTED. WITH ", 10, 66, graphics);
			this.drawText("MORE REDCOATS ", 10, 74, graphics);
			this.drawText("ARRIVING, DEFEAT SEEMS", 10, 82, graphics);
			this.drawText("IMMINENT!", 10, 90, graphics);
			this.drawText("OBJECTIVE:ENGAGE", 10, 110, graphics);
			this.drawText("REDCOATS AND STOP  ", 10, 118, graphics);
			this.drawText("THEIR FLANKING", 10, 126, graphics);
			this.drawText("MANEUVER.", 10, 134, graphics);
			break;
		}
		case 7: {
			this.drawText("CAMPAIGN 8", 40, 6, graphics);
			this.drawText("'BATTLE OF WHITE PLAINS'", 4, 16, graphics);
			this.drawText("GEN. HOWE HAS CALLED", 10, 26, graphics);
			this.drawText("FOR REINFORCEMENTS TO", 10, 34, graphics);
			this.drawText("STRIKE A DEADLY BLOW ", 10, 42, graphics);
			this.drawText("AT GEN. WASHINGTON'S ", 10, 50, graphics);
			this.drawText("MAIN ARMY. HOWEVER,", 10, 58, graphics);
			this.drawText("WASHINGTON'S ARMY ", 10, 66, graphics);
			this.drawText("WAS ABLE TO PULL BACK", 10, 74, graphics);
			this.drawText("ACROSS THE CROTON", 10, 82, graphics);
			this.drawText("RIVER.", 10, 90, graphics);
			this.drawText("OBJECTIVE:AMBUSH &", 10, 110, graphics);
			this.drawText("ANNIHILATE THE BRITISH", 10, 118, graphics);
			this.drawText("MESSAGE BEARERS.", 10, 126, graphics);
			break;
		}
		case 8: {
			this.drawText("CAMPAIGN 9", 40, 6, graphics);
			this.drawText("'FORT WASHINGTON'", 20, 16, graphics);
			this.drawText("WITH ALL THE TROOPS IN ", 10, 26, graphics);
			this.drawText("FORT WASHINGTON, THE ", 10, 34, graphics);
			this.drawText("AMERICANS WERE FORCED", 10, 42, graphics);
			this.drawText("TO SURRENDER TO THE ", 10, 50, graphics);
			this.drawText("HESSIAN GENERAL.", 10, 58, graphics);
			this.drawText("HOWEVER A GROUP OF ", 10, 66, graphics);
			this.drawText("REVOLUTIONARIES ARE ", 10, 74, graphics);
			this.drawText("FIGHTING THEIR WAY OUT ", 10, 82, graphics);
			this.drawText("PAST THE REDCOATS.", 10, 90, graphics);
			this.drawText("OBJECTIVE:FIGHT YOUR ", 10, 110, graphics);
			this.drawText("WAY OUT!", 60, 118, graphics);
			break;
		}
		case 9: {
			this.drawText("CAMPAIGN 10", 35, 6, graphics);
			this.drawText("'BEGINNING OF THE END'", 8, 16, graphics);
			this.drawText("GEN. WASHINGTON", 10, 26, graphics);
			this.drawText("CROSSED THE DELAWARE", 10, 34, graphics);
			this.drawText("RIVER UNDER THE COVER", 10, 42, graphics);
			this.drawText("OF A SNOWSTORM AND ", 10, 50, graphics);
			this.drawText("MANAGED TO TAKE THE", 10, 58, graphics);
			this.drawText("HESSIAN LEADER BY ", 10, 66, graphics);
			this.drawText("SURPRISE.AN AMBUSH", 10, 74, graphics);
			this.drawText("WAS CREATED TO ENSURE", 10, 82, graphics);
			this.drawText("NONE ESCAPES.", 10, 90, graphics);
			this.drawText("OBJECTIVE:PREVENT ANY", 10, 110, graphics);
			this.drawText("REDCOATS FROM", 10, 118, graphics);
			this.drawText("ESCAPING.", 10, 126, graphics);
			break;
		}
		}
	}

	private void drawDebrief(Graphics graphics) {
		// playSound is called on every paint while this screen shows. The stop below runs only
		// when sound is on and soundWorks is set.
		if (soundOn) {
			playSound(briefingMusic);
		}
		graphics.drawImage(townBackground, 0, 0, 20);
		graphics.drawImage(frameOverlay, 0, centerY - (frameOverlay.getHeight()>>1), 20);
		
		drawText("MISSION DEBRIEF", 20, 15, graphics);
		
		drawText("BUILDINGS DESTROYED", 15, 35, graphics);
		drawText(Integer.toString(buildingsDestroyed), 15, 45, graphics);
		
		drawText("ENEMIES KILLED", 15, 55, graphics);
		drawText(Integer.toString(deadEnemies), 15, 65, graphics);
		
		drawText("TOTAL GOLD", 15, 75, graphics);
		drawText(Integer.toString(gold), 15, 85, graphics);
		
		drawText("FALLEN COMRADES", 15, 95, graphics);
		drawText(Integer.toString(deadSoldiers), 15, 105, graphics);
		
		drawText("NEXT", 100, 152, graphics);
		// Shown after even-numbered missions.
		if (missionNumber % 2 == 0) {
			drawText("NEW FACTS UNLOCKED!", 5, 3, graphics);
		}
		// Flags are cleared once used, so a single press is not read again on the next frame.
		if (keyPressed[3] || keyPressed[4] || keyPressed[14]) {
			keyPressed[3] = false;
			keyPressed[4] = false;
			keyPressed[14] = false;
			log("You've gained " + gold + " gold");
			
			if ((soundOn)&&(soundWorks)) {
				try {
					stopSound(briefingMusic);
				} catch (Exception ex) {
					log("Error stopping mission briefing sound for player pBrief:" + ex);
				}
			}
			// soldiers must hold at least eight entries. hitPoints goes back to maxHitPoints only
			// where it is positive.
			for (byte index = 0; index < 8; ++index) {
					soldiers[index].inSquad = 0;
					if (soldiers[index].hitPoints > 0) {
						soldiers[index].hitPoints = soldiers[index].maxHitPoints;
					}
					soldiers[index].actionPoints = 25;
			}
			// Bonus when deadEnemies is zero: each stat gains 5 and is clamped at 80, so 78
			// becomes 80.
			if (deadEnemies == 0) {
				this.activeSoldier = (Soldier) units.elementAt(0);
				activeSoldier.baseLuck += 5;
				activeSoldier.baseEvasion += 5;
				activeSoldier.baseDamage += 5;
				activeSoldier.baseStealth += 5;
				if (activeSoldier.baseLuck > 80) {
					activeSoldier.baseLuck = 80;
				}
				if (activeSoldier.baseEvasion > 80) {
					activeSoldier.baseEvasion = 80;
				}
				if (activeSoldier.baseDamage > 80) {
					activeSoldier.baseDamage = 80;
				}
				if (activeSoldier.baseStealth > 80) {
					activeSoldier.baseStealth = 80;
				}
			 }
			 // Gold adds up in soldiers[0].goldShare across debriefs.
			 soldiers[0].goldShare += gold;
			if (allSoldiersDead()) {
				nextScreen = 2;
			}
			else {
				nextScreen = 6;
				// Mission 10 is the last one. It stays at 10, and screen 98 (the ending) follows
				// instead of another mission.
				if (missionNumber == 10) {
					missionNumber = 10;
					nextScreen = 98;
				}
				else {
					// missionNumber and campaignCursor advance together so the next briefing
					// matches. Only campaignCursor values 0 to 9 have briefing text.
					++missionNumber;
					++campaignCursor;
				}
				campaignsOpen = missionNumber;
				menuIndex = 0;
				tabIndex = 0;
				// isPaused also flags the battle's idle remark; left up, the town would open its quit dialog.
				isPaused = false;
				patriotsSelected = false;
				missionSelected = false;
				// Units are cleared only when advancing. On the screen 2 path they are kept.
				units.removeAllElements();
			}
		}
	}

	private void drawEnding(Graphics graphics) {
		graphics.drawImage(backdrop, 0, 0, 20);
		graphics.drawImage(frameOverlay, 0, centerY - (frameOverlay.getHeight() >> 1), 20);
		this.drawText("THE END", 50, 13, graphics);
		this.drawText("IT HAS BEEN A LONG AND", 5, 23, graphics);
		this.drawText("HARD STRUGGLE AND NOW", 5, 31, graphics);
		this.drawText("THE SEEDS OF LIBERTY", 5, 39, graphics);
		this.drawText("AND FREEDOM HAS BEEN", 5, 47, graphics);
		this.drawText("SOWN.IN 1781, THE", 5, 55, graphics);
		this.drawText("FRUITS OF OUR LABOUR", 5, 63, graphics);
		this.drawText("WERE CULTIVATED WHEN", 5, 71, graphics);
		this.drawText("OUR BROTHERS ENGAGED", 5, 79, graphics);
		this.drawText("THE REDCOATS AT THE", 5, 87, graphics);
		this.drawText("BATTLE OF YORKTOWN AND", 5, 95, graphics);
		this.drawText("DEFEATED THEM IN A", 5, 103, graphics);
		this.drawText("DECISIVE BATTLE.", 5, 111, graphics);
		if (keyPressed[4] || keyPressed[14]) {
			 keyPressed[4] = false;
			 keyPressed[14] = false;
			 nextScreen = 2;
		}
	}
	
	/**
	 * Maps mission numbers to fact counts in pairs: 0–1 give 1, 2–3 give 2, up to 10 giving 6. Any
	 * other value gives 1. The result is also stored in factCount, which caps how many
	 * menuLabels drawHistory lists, so it must not pass 6.
	 */
	private static byte factCountForMission(int missionId) {
		log("mission number:"+missionId);
		switch (missionId) {
		case 0:
			factCount = 1;
			break;
		case 1:
			factCount = 1;
			break;
		case 2:
			factCount = 2;
			break;
		case 3:
			factCount = 2;
			break;
		case 4:
			factCount = 3;
			break;
		case 5:
			factCount = 3;
			break;
		case 6:
			factCount = 4;
			break;
		case 7:
			factCount = 4;
			break;
		case 8:
			factCount = 5;
			break;
		case 9:
			factCount = 5;
			break;
		case 10:
			factCount = 6;
			break;
		default:
			factCount = 1;
			break;
		}
		return factCount;
	}

	private void loadArchive(final int id) {
		final String name = "/archive" + id + ".txt";
		try {
			// The array is one shorter than the count because readLines also counts the final null
			// read: "A|B|" counts 3 and gives two lines. The count is kept in a byte, so it wraps
			// past 127.
			archiveLines = new String[(byte) (readLines(name, false) - 1)];
			int fieldCount = readLines(name, true);
			for (byte line = 0; line < fieldCount - 1; ++line) {
				log(archiveLines[line]);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Counts the '|'-separated fields of a resource; with storeLines set, fills archiveLines.
	private int readLines(final String resourceName, final boolean storeLines) {
		// Text after the last '|' is lost, because readField returns null instead of the partial
		// field. Called with storeLines false it only counts; with storeLines true it fills
		// archiveLines, which must already be sized.
		final InputStream resourceAsStream = this.getClass().getResourceAsStream(resourceName);
		boolean endReached = false;
		byte fieldCount = 0;
		log(resourceName);
		while (!endReached) {
			final String field = readField(resourceAsStream, (byte) 124);
			// This guard keeps the ending null out of the array and stops writes past its end.
			if (storeLines && fieldCount < archiveLines.length) {
				archiveLines[fieldCount] = field;
			}
			if (field == null) {
				endReached = true;
			}
			++fieldCount;
		}
		try {
			resourceAsStream.close();
		} catch (Exception ex) {
		}
		return fieldCount;
	}

	// Reads up to the delimiter; null once the stream ends first.
	private static String readField(final InputStream stream, final byte delimiter) {
		try {
			final StringBuffer sb = new StringBuffer();
			int ch = stream.read();
			while (ch != -1) {
				if (ch == delimiter) {
					return sb.toString();
				}
				sb.append((char) ch);
				ch = stream.read();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	private void drawHistory(final Graphics graphics) {
		graphics.drawImage(backdrop, 0, 0, 20);
		graphics.drawImage(frameOverlay, 0, centerY - (frameOverlay.getHeight()>>1), 20);
		this.drawText("RETURN", 2, 150, graphics);
		switch (historyView) {
		case 0: {
			this.drawText("SELECT", 93, 150, graphics);
			this.drawText("PATRIOTS", 48, 6, graphics);
			this.drawText("LIVE FREE OR DIE!", 25, 16, graphics);
			this.drawText("HISTORICAL FACTS", 25, 26, graphics);
			byte row;
			// On exit row equals factCount and is used below as the item count for wrapping.
			for (row = 0; row < factCount; ++row) {
				this.drawText((row + 1) + ":" + menuLabels[row], 16, 46 + row * 10, graphics);
			}
			graphics.drawImage(cursorImage, 1, 44 + factCursor * 10, 20);
			if (this.keyPressed[8] || this.keyPressed[2]) {
				this.keyPressed[8] = false;
				this.keyPressed[2] = false;
				--factCursor;
				// Moving up from the first item wraps to the last.
				if (factCursor < 0) {
					factCursor = (byte) (row - 1);
				}
			}
			if (this.keyPressed[11]) {
				this.keyPressed[11] = false;
				++factCursor;
				// Moving down from the last item wraps to 0.
				factCursor %= row;
			}
			if (this.keyPressed[1]) {
				nextScreen = 6;
				this.keyPressed[1] = false;
			}
			if (this.keyPressed[3] || this.keyPressed[4] || this.keyPressed[14]) {
				log(menuLabels[factCursor]);
				this.keyPressed[3] = false;
				this.keyPressed[4] = false;
				this.keyPressed[14] = false;
				historyView = 1;
				// Archive files are numbered from 1, so item 0 loads /archive1.txt.
				this.loadArchive(factCursor + 1);
				break;
			}
			break;
		}
		case 1: {
			for (byte line = 0; line < archiveLines.length; ++line) {
				// Lines sit 8 px apart from y 16, so index 16 lands at y 144.
				this.drawText(archiveLines[line], 10, 16 + line * 8, graphics);
			}
			if (this.keyPressed[1]) {
				this.keyPressed[1] = false;
				historyView = 0;
				break;
			}
			break;
		}
		}
	}

	private void drawPauseMenu(final Graphics g) {
		try {
			map.paint(g);
			g.setClip(0, 0, 128, 160);
			// Tile coordinate times 32 plus a quarter tile: cursorX 3 gives 104.
			pixelX = (cursorX << 5) + (32 >> 2);
			pixelY = (cursorY << 5) + (32 >> 2);
			for (int i = 0; i < squadSize; ++i) {
				unit = (Soldier) units.elementAt(i);

				// Only units in states 1 and 8 are drawn. State 8 passes a fixed 4 where state 1
				// passes spriteFrame.
				switch (this.unit.state) {
					case 1:
						unit.drawAt(g, spriteSheet, cursorX, cursorY, actorStep, actorFacing, spriteFrame);
						break;

					case 8:
						this.unit.drawAt(g, spriteSheet, cursorX, cursorY, actorStep, actorFacing, 4);
						break;
				} 
			}
			drawEntities(cursorX, cursorY, actorFacing, g);
			this.drawText("SAVE GAME", 40, 22, g);
			this.drawText("EXIT TO MAIN", 33, 42, g);
			this.drawText("OPTIONS", 45, 63, g);
			this.drawText("HELP", 53, 82, g);
			this.drawText("BACK TO GAME", 31, 102, g);
			// The menu has five entries, 0 to 4, and the cursor wraps both ways.
			if (this.keyPressed[8] || this.keyPressed[1]) {
				this.keyPressed[8] = false;
				this.keyPressed[1] = false;
				--dialogCursor;
				if (dialogCursor < 0) {
					dialogCursor = 4;
				}
			}
			g.setColor(16711680);
			g.setStrokeStyle(Graphics.SOLID);
			// The highlight box is 122 px wide, centred on centerX, at y = 20 * dialogCursor + 18.
			// Entry 2 gives 58, which frames the OPTIONS label.
			g.drawRect(centerX - 61, dialogCursor * 20 + 18, 122, 14);
			// saveResult is 1 for saved and -1 for failed. The message stays until the value
			// changes.
			if (saveResult == 1) {
				drawText("GAME HAS BEEN SAVED",centerX-53,150,g);
			}
			else if (saveResult == -1) {
				drawText("ERROR SAVING GAME",centerX-53,150,g);
			}
			if (keyPressed[7] || keyPressed[11]) {
				keyPressed[7] = false;
				keyPressed[11] = false;
				++dialogCursor;
				dialogCursor %= 5;
				log("LEVEL:"+difficultyLevel);
			}
			if (keyPressed[4] || keyPressed[14]) {
				keyPressed[4] = false;
				keyPressed[14] = false;
				log("Back to start screen" + dialogCursor);
				switch (dialogCursor) {
				case 0: {
					if (saveGame()) {
						saveResult = 1;
					}
					else {
						saveResult = -1;
					}
					break;
				}
				case 1: {
					log("Back to start screen");
					units.removeAllElements();
					for (byte index = 0; index < soldiers.length; ++index) {
						soldiers[index].inSquad = 0;
					}
					menuIndex = 0;
					tabIndex = 0;
					patriotsSelected = false;
					missionSelected = false;
					nextScreen = 2;
					System.gc();
					// Leaving to the main screen restarts from mission 1.
					missionNumber = 1;
					break;
				}
				case 2: {
					// returnScreen 52 lets the options and help screens come back here.
					returnScreen = 52;
					nextScreen = 3;
					break;
				}
				case 3: {
					returnScreen = 52;
					nextScreen = 4;
					break;
				}
				case 4: {
					nextScreen = 11;
					break;
				}
				}
			}
		} catch (Exception ex) {
		}
	}

  private Enemy targetEnemy;
  private Soldier man;
  private static byte activeIndex;
  private static byte missionEndPhase;

  /**
   * Rebuilds all mission state for mission missionId, which runs from 1 to 10. Any other value
   * loads nothing, so the map, enemies and soldierStartTiles keep what the previous mission left.
   */
  private void setupLevel(int missionId) {
    // The flag is cleared before loading so a new or restarted mission does not inherit the
    // previous mission-end state.
    missionEndPhase = 0;
    // Loaders only append to buildings, so the list is emptied first. Otherwise buildings from
    // earlier missions would pile up.
    buildings.removeAllElements();
    switch (missionId) {
      case 1:
        // Every loader gets the same start value: enemyHitPoints plus 5 per difficultyLevel step.
        // For example, with enemyHitPoints 20 and difficultyLevel 2 the value is 20 + 2 * 5 = 30.
        // Each loader passes it unchanged to every Enemy it creates.
        loadMission1(enemyHitPoints + difficultyLevel * 5);
        break;
      case 2:
        loadMission2(enemyHitPoints + difficultyLevel * 5);
        break;
      case 3:
        loadMission3(enemyHitPoints + difficultyLevel * 5);
        break;
      case 4:
        loadMission4(enemyHitPoints + difficultyLevel * 5);
        break;
      case 5:
        loadMission5(enemyHitPoints + difficultyLevel * 5);
        break;
      case 6:
        loadMission6(enemyHitPoints + difficultyLevel * 5);
        break;
      case 7:
        loadMission7(enemyHitPoints + difficultyLevel * 5);
        break;
      case 8:
        loadMission8(enemyHitPoints + difficultyLevel * 5);
        break;
      case 9:
        loadMission9(enemyHitPoints + difficultyLevel * 5);
        break;
      case 10:
        loadMission10(enemyHitPoints + difficultyLevel * 5);
        break;
      default:
        break;
    }


    // This is read only after the loader has run. The loop below indexes soldierStartTiles by
    // soldier, and every loader fills only rows 0 to 3, so soldiers after the fourth get no start
    // tile from the mission.
    squadSize = (byte) units.size();
    for (byte soldierIndex = 0; soldierIndex < squadSize; soldierIndex++) {
      Soldier soldier = (Soldier) units.elementAt(soldierIndex);
      // morale[1] is copied from morale[0] so each soldier starts the mission with both morale
      // slots equal.
      soldier.morale[1] = soldier.morale[0];
      soldier.setTile(soldierStartTiles[soldierIndex][0], soldierStartTiles[soldierIndex][1]);
      soldier.direction = 1;
      log("squadsize:" + squadSize + "," + missionId);
      // This array is sized from enemies, which the loader has just replaced, so it must stay
      // after the switch. It holds one flag per enemy slot.
      soldier.enemyInSight = new boolean[enemies.length];
      // The byte counter wraps from 127 to -128. A mission with more than 127 enemies would
      // therefore loop here forever. The largest mission loaded here has 22.
      for (byte i = 0; i < soldier.enemyInSight.length; i = (byte) (i + 1)) {
        soldier.enemyInSight[i] = false;
      }
      soldier.state = 1;

    }

    // The camera is placed only after every soldier has its start tile.
    updateCamera();
    // Every mission begins with the first soldier in units selected.
    activeIndex = 0;
    selectUnit(activeIndex);

  }

  private void loadMission1(int hitPoints) { //任务一
    // mapWidth and mapHeight are read from the map, so loadMap must run before them. This holds in
    // every loader.
    map.loadMap("/Mission1.TXT");

    mapWidth = map.tileWidth;
    mapHeight = map.tileHeight;

    enemies = new Enemy[1];
    enemies[0] = new Enemy(0, hitPoints, 4, 6, "S", "Stand", enemyActionPoints); //(4,6)方向：下

    // Each soldierStartTiles row holds the two values setupLevel passes to setTile for that
    // soldier. Here they form a 2 by 2 block.
    soldierStartTiles[0][0] = 14;
    soldierStartTiles[0][1] = 16;
    soldierStartTiles[1][0] = 15;
    soldierStartTiles[1][1] = 16;
    soldierStartTiles[2][0] = 14;
    soldierStartTiles[2][1] = 15;
    soldierStartTiles[3][0] = 15;
    soldierStartTiles[3][1] = 15;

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
  private void loadMission2(int hitPoints) {
    map.loadMap("/Mission2.TXT");

    mapWidth = map.tileWidth;
    mapHeight = map.tileHeight;

    // The array length must be one more than the highest slot filled below. Any slot left unfilled
    // stays null.
    enemies = new Enemy[15];
    enemies[0] = new Enemy(0, hitPoints, 12, 8, "N", "Stand", enemyActionPoints);
    enemies[1] = new Enemy(1, hitPoints, 13, 8, "N", "Patrol", enemyActionPoints);
    enemies[2] = new Enemy(2, hitPoints, 14, 8, "N", "Patrol", enemyActionPoints);
    enemies[3] = new Enemy(3, hitPoints, 15, 8, "N", "Stand", enemyActionPoints);
    enemies[4] = new Enemy(4, hitPoints, 1, 9, "E", "Stand", enemyActionPoints);
    enemies[5] = new Enemy(5, hitPoints, 1, 10, "E", "Patrol", enemyActionPoints);
    enemies[6] = new Enemy(6, hitPoints, 1, 11, "E", "Patrol", enemyActionPoints);
    enemies[7] = new Enemy(7, hitPoints, 13, 14, "N", "Stand", enemyActionPoints);
    enemies[8] = new Enemy(8, hitPoints, 14, 14, "N", "Stand", enemyActionPoints);
    enemies[9] = new Enemy(9, hitPoints, 15, 14, "N", "Patrol", enemyActionPoints);
    enemies[10] = new Enemy(10, hitPoints, 16, 14, "N", "Patrol", enemyActionPoints);
    enemies[11] = new Enemy(11, hitPoints, 1, 7, "N", "Stand", enemyActionPoints);
    enemies[12] = new Enemy(12, hitPoints, 2, 7, "N", "Stand", enemyActionPoints);
    enemies[13] = new Enemy(13, hitPoints, 3, 7, "N", "Stand", enemyActionPoints);
    enemies[14] = new Enemy(14, hitPoints, 4, 7, "N", "Stand", enemyActionPoints);

    soldierStartTiles[0][0] = 10;
    soldierStartTiles[0][1] = 1;
    soldierStartTiles[1][0] = 11;
    soldierStartTiles[1][1] = 1;
    soldierStartTiles[2][0] = 12;
    soldierStartTiles[2][1] = 1;
    soldierStartTiles[3][0] = 13;
    soldierStartTiles[3][1] = 1;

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
  private void loadMission3(int hitPoints) {
    map.loadMap("/Mission3.TXT");

    mapWidth = map.tileWidth;
    mapHeight = map.tileHeight;
    // The length must match the nineteen slots filled below.
    enemies = new Enemy[19];
    enemies[0] = new Enemy(0, hitPoints, 13, 3, "W", "Stand", enemyActionPoints);
    enemies[1] = new Enemy(1, hitPoints, 13, 4, "W", "Stand", enemyActionPoints);
    enemies[2] = new Enemy(2, hitPoints, 13, 5, "W", "Stand", enemyActionPoints);
    enemies[3] = new Enemy(3, hitPoints, 13, 6, "W", "Stand", enemyActionPoints);
    enemies[4] = new Enemy(4, hitPoints, 13, 7, "W", "Stand", enemyActionPoints);
    enemies[5] = new Enemy(5, hitPoints, 13, 8, "W", "Stand", enemyActionPoints);
    enemies[6] = new Enemy(6, hitPoints, 13, 9, "W", "Stand", enemyActionPoints);
    enemies[7] = new Enemy(7, hitPoints, 15, 9, "W", "Stand", enemyActionPoints);
    enemies[8] = new Enemy(8, hitPoints, 15, 10, "W", "Stand", enemyActionPoints);
    enemies[9] = new Enemy(9, hitPoints, 15, 11, "W", "Stand", enemyActionPoints);
    enemies[10] = new Enemy(10, hitPoints, 10, 13, "W", "Stand", enemyActionPoints);
    enemies[11] = new Enemy(11, hitPoints, 10, 14, "W", "Stand", enemyActionPoints);
    enemies[12] = new Enemy(12, hitPoints, 10, 15, "W", "Stand", enemyActionPoints);
    enemies[13] = new Enemy(13, hitPoints, 10, 16, "W", "Stand", enemyActionPoints);
    enemies[14] = new Enemy(14, hitPoints, 3, 6, "S", "Stand", enemyActionPoints);
    enemies[15] = new Enemy(15, hitPoints, 4, 6, "S", "Stand", enemyActionPoints);
    enemies[16] = new Enemy(16, hitPoints, 5, 6, "S", "Stand", enemyActionPoints);
    enemies[17] = new Enemy(17, hitPoints, 6, 6, "S", "Stand", enemyActionPoints);
    enemies[18] = new Enemy(18, hitPoints, 7, 6, "S", "Stand", enemyActionPoints);

    soldierStartTiles[0][0] = 3;
    soldierStartTiles[0][1] = 16;
    soldierStartTiles[1][0] = 4;
    soldierStartTiles[1][1] = 16;
    soldierStartTiles[2][0] = 3;
    soldierStartTiles[2][1] = 17;
    soldierStartTiles[3][0] = 4;
    soldierStartTiles[3][1] = 17;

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
  private void loadMission4(int hitPoints) {
    map.loadMap("/Mission4.TXT");

    mapWidth = map.tileWidth;
    mapHeight = map.tileHeight;
    enemies = new Enemy[14];
    enemies[0] = new Enemy(0, hitPoints, 2, 6, "S", "Stand", enemyActionPoints);
    enemies[1] = new Enemy(1, hitPoints, 3, 6, "S", "Stand", enemyActionPoints);
    enemies[2] = new Enemy(2, hitPoints, 4, 6, "S", "Patrol", enemyActionPoints);
    enemies[3] = new Enemy(3, hitPoints, 5, 6, "S", "Patrol", enemyActionPoints);
    enemies[4] = new Enemy(4, hitPoints, 6, 6, "S", "Patrol", enemyActionPoints);
    enemies[5] = new Enemy(5, hitPoints, 7, 6, "S", "Patrol", enemyActionPoints);
    enemies[6] = new Enemy(6, hitPoints, 4, 3, "S", "Stand", enemyActionPoints);
    enemies[7] = new Enemy(7, hitPoints, 5, 3, "S", "Stand", enemyActionPoints);
    enemies[8] = new Enemy(8, hitPoints, 6, 3, "S", "Stand", enemyActionPoints);
    enemies[9] = new Enemy(9, hitPoints, 13, 9, "S", "Stand", enemyActionPoints);
    enemies[10] = new Enemy(10, hitPoints, 14, 9, "S", "Stand", enemyActionPoints);
    enemies[11] = new Enemy(11, hitPoints, 15, 9, "S", "Stand", enemyActionPoints);
    enemies[12] = new Enemy(12, hitPoints, 16, 9, "S", "Patrol", enemyActionPoints);
    enemies[13] = new Enemy(13, hitPoints, 17, 9, "S", "Patrol", enemyActionPoints);

    soldierStartTiles[0][0] = 5;
    soldierStartTiles[0][1] = 17;
    soldierStartTiles[1][0] = 6;
    soldierStartTiles[1][1] = 17;
    soldierStartTiles[2][0] = 7;
    soldierStartTiles[2][1] = 17;
    soldierStartTiles[3][0] = 8;
    soldierStartTiles[3][1] = 17;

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
  private void loadMission5(int hitPoints) {
    map.loadMap("/Mission5.TXT");

    mapWidth = map.tileWidth;
    mapHeight = map.tileHeight;

    // The length must match the twenty-two slots filled below.
    enemies = new Enemy[22];
    enemies[0] = new Enemy(0, hitPoints, 8, 6, "S", "Stand", enemyActionPoints);
    enemies[1] = new Enemy(1, hitPoints, 9, 6, "S", "Stand", enemyActionPoints);
    enemies[2] = new Enemy(2, hitPoints, 10, 6, "S", "Stand", enemyActionPoints);
    enemies[3] = new Enemy(3, hitPoints, 11, 6, "S", "Stand", enemyActionPoints);
    enemies[4] = new Enemy(4, hitPoints, 12, 6, "S", "Stand", enemyActionPoints);
    enemies[5] = new Enemy(5, hitPoints, 13, 6, "S", "Stand", enemyActionPoints);
    enemies[6] = new Enemy(6, hitPoints, 6, 3, "S", "Stand", enemyActionPoints);
    enemies[7] = new Enemy(7, hitPoints, 8, 3, "S", "Patrol", enemyActionPoints);
    enemies[8] = new Enemy(8, hitPoints, 7, 3, "S", "Patrol", enemyActionPoints);
    enemies[9] = new Enemy(9, hitPoints, 9, 3, "S", "Stand", enemyActionPoints);
    enemies[10] = new Enemy(10, hitPoints, 9, 18, "N", "Stand", enemyActionPoints);
    enemies[11] = new Enemy(11, hitPoints, 10, 18, "N", "Stand", enemyActionPoints);
    enemies[12] = new Enemy(12, hitPoints, 11, 18, "N", "Patrol", enemyActionPoints);
    enemies[13] = new Enemy(13, hitPoints, 12, 18, "N", "Patrol", enemyActionPoints);
    enemies[14] = new Enemy(14, hitPoints, 13, 18, "N", "Patrol", enemyActionPoints);
    enemies[15] = new Enemy(15, hitPoints, 14, 18, "N", "Stand", enemyActionPoints);
    enemies[16] = new Enemy(16, hitPoints, 15, 18, "N", "Stand", enemyActionPoints);
    enemies[17] = new Enemy(17, hitPoints, 2, 15, "N", "Stand", enemyActionPoints);
    enemies[18] = new Enemy(18, hitPoints, 3, 15, "N", "Stand", enemyActionPoints);
    enemies[19] = new Enemy(19, hitPoints, 4, 15, "N", "Patrol", enemyActionPoints);
    enemies[20] = new Enemy(20, hitPoints, 5, 15, "N", "Patrol", enemyActionPoints);
    enemies[21] = new Enemy(21, hitPoints, 6, 15, "N", "Patrol", enemyActionPoints);

    soldierStartTiles[0][0] = 9;
    soldierStartTiles[0][1] = 11;
    soldierStartTiles[1][0] = 10;
    soldierStartTiles[1][1] = 11;
    soldierStartTiles[2][0] = 11;
    soldierStartTiles[2][1] = 11;
    soldierStartTiles[3][0] = 12;
    soldierStartTiles[3][1] = 11;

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
  private void loadMission6(int hitPoints) {

    map.loadMap("/Mission6.TXT");

    mapWidth = map.tileWidth;
    mapHeight = map.tileHeight;

    enemies = new Enemy[8];
    enemies[0] = new Enemy(0, hitPoints, 13, 2, "S", "Patrol", enemyActionPoints);
    enemies[1] = new Enemy(1, hitPoints, 14, 2, "S", "Patrol", enemyActionPoints);
    enemies[2] = new Enemy(2, hitPoints, 15, 2, "S", "Patrol", enemyActionPoints);
    enemies[3] = new Enemy(3, hitPoints, 16, 2, "S", "Patrol", enemyActionPoints);
    enemies[4] = new Enemy(4, hitPoints, 9, 6, "S", "Stand", enemyActionPoints);
    enemies[5] = new Enemy(5, hitPoints, 10, 6, "S", "Patrol", enemyActionPoints);
    enemies[6] = new Enemy(6, hitPoints, 11, 6, "S", "Stand", enemyActionPoints);
    enemies[7] = new Enemy(7, hitPoints, 12, 6, "S", "Patrol", enemyActionPoints);

    soldierStartTiles[0][0] = 2;
    soldierStartTiles[0][1] = 1;
    soldierStartTiles[1][0] = 3;
    soldierStartTiles[1][1] = 1;
    soldierStartTiles[2][0] = 2;
    soldierStartTiles[2][1] = 2;
    soldierStartTiles[3][0] = 3;
    soldierStartTiles[3][1] = 2;

    buildings.addElement(new Building(1, 10, 14, 2, 2, "Y", 0, 11, 2));
    buildings.addElement(new Building(2, 12, 14, 2, 2, "N", 0, randomInt(1, 4), 0));
    buildings.addElement(new Building(3, 10, 16, 2, 2, "N", 0, randomInt(1, 4), 0));

  }

  /**
   * Mission 7 has fourteen enemies and nine buildings. The soldiers start in a row along row 3.
   */
  private void loadMission7(int hitPoints) {

    map.loadMap("/Mission7.TXT");

    mapWidth = map.tileWidth;
    mapHeight = map.tileHeight;
    enemies = new Enemy[14];
    enemies[0] = new Enemy(0, hitPoints, 2, 12, "E", "Patrol", enemyActionPoints);
    enemies[1] = new Enemy(1, hitPoints, 2, 13, "E", "Patrol", enemyActionPoints);
    enemies[2] = new Enemy(2, hitPoints, 2, 14, "E", "Stand", enemyActionPoints);
    enemies[3] = new Enemy(3, hitPoints, 2, 15, "E", "Patrol", enemyActionPoints);
    enemies[4] = new Enemy(4, hitPoints, 2, 16, "E", "Stand", enemyActionPoints);
    enemies[5] = new Enemy(5, hitPoints, 2, 17, "E", "Stand", enemyActionPoints);
    enemies[6] = new Enemy(6, hitPoints, 7, 16, "N", "Stand", enemyActionPoints);
    enemies[7] = new Enemy(7, hitPoints, 8, 16, "N", "Stand", enemyActionPoints);
    enemies[8] = new Enemy(8, hitPoints, 9, 16, "N", "Stand", enemyActionPoints);
    enemies[9] = new Enemy(9, hitPoints, 10, 16, "N", "Stand", enemyActionPoints);
    enemies[10] = new Enemy(10, hitPoints, 11, 16, "N", "Stand", enemyActionPoints);
    enemies[11] = new Enemy(11, hitPoints, 16, 15, "N", "Patrol", enemyActionPoints);
    enemies[12] = new Enemy(12, hitPoints, 17, 15, "N", "Stand", enemyActionPoints);
    enemies[13] = new Enemy(13, hitPoints, 17, 14, "N", "Stand", enemyActionPoints);

    soldierStartTiles[0][0] = 9;
    soldierStartTiles[0][1] = 3;
    soldierStartTiles[1][0] = 10;
    soldierStartTiles[1][1] = 3;
    soldierStartTiles[2][0] = 11;
    soldierStartTiles[2][1] = 3;
    soldierStartTiles[3][0] = 12;
    soldierStartTiles[3][1] = 3;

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
  private void loadMission8(int hitPoints) {

    map.loadMap("/Mission8.TXT");

    mapWidth = map.tileWidth;
    mapHeight = map.tileHeight;

    enemies = new Enemy[7];
    enemies[0] = new Enemy(0, hitPoints, 8, 17, "N", "Patrol", enemyActionPoints);
    enemies[1] = new Enemy(1, hitPoints, 9, 17, "N", "Patrol", enemyActionPoints);
    enemies[2] = new Enemy(2, hitPoints, 10, 17, "N", "Patrol", enemyActionPoints);
    enemies[3] = new Enemy(3, hitPoints, 11, 17, "N", "Patrol", enemyActionPoints);
    enemies[4] = new Enemy(4, hitPoints, 15, 15, "N", "Patrol", enemyActionPoints);
    enemies[5] = new Enemy(5, hitPoints, 16, 15, "N", "Patrol", enemyActionPoints);
    enemies[6] = new Enemy(6, hitPoints, 17, 15, "N", "Patrol", enemyActionPoints);

    soldierStartTiles[0][0] = 1;
    soldierStartTiles[0][1] = 1;
    soldierStartTiles[1][0] = 1;
    soldierStartTiles[1][1] = 2;
    soldierStartTiles[2][0] = 2;
    soldierStartTiles[2][1] = 1;
    soldierStartTiles[3][0] = 2;
    soldierStartTiles[3][1] = 2;

    buildings.addElement(new Building(1, 0, 13, 2, 2, "N", 0, 11, 2));
    buildings.addElement(new Building(2, 16, 0, 2, 2, "N", 0, randomInt(1, 4), 0));
    buildings.addElement(new Building(3, 18, 1, 2, 2, "N", 0, randomInt(1, 4), 0));
  }

  /**
   * Mission 9 has fourteen enemies facing "E". It also sets evacPoints.
   */
  private void loadMission9(int hitPoints) {

    map.loadMap("/Mission9.TXT");

    mapWidth = map.tileWidth;
    mapHeight = map.tileHeight;

    enemies = new Enemy[14];
    enemies[0] = new Enemy(0, hitPoints, 2, 16, "E", "Stand", enemyActionPoints);
    enemies[1] = new Enemy(1, hitPoints, 3, 16, "E", "Stand", enemyActionPoints);
    enemies[2] = new Enemy(2, hitPoints, 4, 16, "E", "Stand", enemyActionPoints);
    enemies[3] = new Enemy(3, hitPoints, 5, 16, "E", "Stand", enemyActionPoints);
    enemies[4] = new Enemy(4, hitPoints, 6, 16, "E", "Stand", enemyActionPoints);
    enemies[5] = new Enemy(5, hitPoints, 7, 16, "E", "Stand", enemyActionPoints);
    enemies[6] = new Enemy(6, hitPoints, 8, 16, "E", "Patrol", enemyActionPoints);
    enemies[7] = new Enemy(7, hitPoints, 9, 16, "E", "Patrol", enemyActionPoints);
    enemies[8] = new Enemy(8, hitPoints, 9, 12, "E", "Patrol", enemyActionPoints);
    enemies[9] = new Enemy(9, hitPoints, 9, 13, "E", "Patrol", enemyActionPoints);
    enemies[10] = new Enemy(10, hitPoints, 9, 14, "E", "Patrol", enemyActionPoints);
    enemies[11] = new Enemy(11, hitPoints, 12, 11, "E", "Stand", enemyActionPoints);
    enemies[12] = new Enemy(12, hitPoints, 13, 11, "E", "Stand", enemyActionPoints);
    enemies[13] = new Enemy(13, hitPoints, 14, 11, "E", "Stand", enemyActionPoints);


    soldierStartTiles[0][0] = 15;
    soldierStartTiles[0][1] = 4;
    soldierStartTiles[1][0] = 15;
    soldierStartTiles[1][1] = 5;
    soldierStartTiles[2][0] = 16;
    soldierStartTiles[2][1] = 4;
    soldierStartTiles[3][0] = 16;
    soldierStartTiles[3][1] = 5;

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

    /**
     * Every enemy gets the same hitPoints and enemyActionPoints; only position and the two strings
     * differ.
     */
    private void loadMission10(int hitPoints) {
        map.loadMap("/Mission10.TXT");
        // These read the size of the map just loaded, so they must stay after loadMap; moved above
        // it they would keep the previous map's size.
        mapWidth = map.tileWidth;
        mapHeight = map.tileHeight;

        // The array is replaced on every call, and each enemy's first argument matches its slot, 0
        // through 23; keep the two in step when adding or removing one.
        enemies = new Enemy[24];
        enemies[0] = new Enemy(0, hitPoints, 2, 10, "N", "Stand", enemyActionPoints);
        enemies[1] = new Enemy(1, hitPoints, 3, 10, "N", "Stand", enemyActionPoints);
        enemies[2] = new Enemy(2, hitPoints, 4, 10, "N", "Stand", enemyActionPoints);
        enemies[3] = new Enemy(3, hitPoints, 5, 10, "N", "Stand", enemyActionPoints);
        enemies[4] = new Enemy(4, hitPoints, 8, 13, "N", "Stand", enemyActionPoints);
        enemies[5] = new Enemy(5, hitPoints, 9, 13, "N", "Stand", enemyActionPoints);
        enemies[6] = new Enemy(6, hitPoints, 10, 13, "N", "Patrol", enemyActionPoints);
        enemies[7] = new Enemy(7, hitPoints, 11, 13, "N", "Patrol", enemyActionPoints);
        enemies[8] = new Enemy(8, hitPoints, 13, 16, "N", "Stand", enemyActionPoints);
        enemies[9] = new Enemy(9, hitPoints, 14, 16, "N", "Stand", enemyActionPoints);
        enemies[10] = new Enemy(10, hitPoints, 15, 16, "N", "Stand", enemyActionPoints);
        enemies[11] = new Enemy(11, hitPoints, 16, 16, "N", "Stand", enemyActionPoints);
        enemies[12] = new Enemy(12, hitPoints, 4, 16, "N", "Stand", enemyActionPoints);
        enemies[13] = new Enemy(13, hitPoints, 5, 16, "N", "Stand", enemyActionPoints);
        enemies[14] = new Enemy(14, hitPoints, 6, 16, "N", "Stand", enemyActionPoints);
        enemies[15] = new Enemy(15, hitPoints, 7, 16, "N", "Stand", enemyActionPoints);
        enemies[16] = new Enemy(16, hitPoints, 3, 1, "S", "Stand", enemyActionPoints);
        enemies[17] = new Enemy(17, hitPoints, 4, 1, "S", "Stand", enemyActionPoints);
        enemies[18] = new Enemy(18, hitPoints, 5, 1, "S", "Stand", enemyActionPoints);
        enemies[19] = new Enemy(19, hitPoints, 6, 1, "S", "Patrol", enemyActionPoints);
        enemies[20] = new Enemy(20, hitPoints, 12, 8, "S", "Patrol", enemyActionPoints);
        enemies[21] = new Enemy(21, hitPoints, 13, 8, "S", "Patrol", enemyActionPoints);
        enemies[22] = new Enemy(22, hitPoints, 14, 8, "S", "Patrol", enemyActionPoints);
        enemies[23] = new Enemy(23, hitPoints, 15, 8, "S", "Patrol", enemyActionPoints);

        // soldierStartTiles is not allocated here; it must already hold at least four rows of two
        // entries, or these writes throw.
        soldierStartTiles[0][0] = 11;
        soldierStartTiles[0][1] = 4;

        soldierStartTiles[1][0] = 12;
        soldierStartTiles[1][1] = 4;

        soldierStartTiles[2][0] = 11;
        soldierStartTiles[2][1] = 5;

        soldierStartTiles[3][0] = 12;
        soldierStartTiles[3][1] = 5;
    }

    // clears the flag on every squad member, then sets it on the one at index
    private static void selectUnit(int index) {
        // units must hold at least squadSize elements. An index outside units throws after this
        // loop has run, leaving no unit flagged.
        for (byte i = 0; i < squadSize; ++i) {
            ((Soldier) units.elementAt(i)).controlled = false;
        }

        ((Soldier) units.elementAt(index)).controlled = true;
    }

    private static boolean statusFlag = false;
    private static boolean activeFlag = true;
    private static boolean optionFlag = true;
    private static boolean resumeFlag;
    private static byte stageIndex;
    private static int selectedSlot;
    /**
     * 0 moves and selects soldiers, 1 cycles through sighted enemies.
     */
    private static byte targetMode;
    private static byte currentPlayer;
    private static byte aiTargetSlot;
    private static boolean turnAdvancePending;
    private static byte enemyVisible;
    private static int frameCounter;
    private static int randomDelay;
    private static byte adjacentBuilding;

    /**
     * draws one battle frame and handles input in the same pass: background, map, the current
     * phase's units and keys, tutorial box, camera, shared key handlers, HUD, then the overlay on
     * top.
     */
    private void drawGameScreen(Graphics g) {
        g.setColor(0x5C7041);
        g.fillRect(0, 0, 128, 160);

        map.paint(g);

        switch (turnPhase) {
            case 0:
                // enemy turn
                currentRedcoat = enemies[enemyTurnIndex];
                if (currentRedcoat.hitPoints > 0) {
                    syncCursorFromTarget();
                    switch (currentPlayer) {
                        case 0:
                            // the result picks the branch: 1 attacks if actionPoints covers
                            // enemyAttackCost; 0 runs prepareAttack and -1 prepareMove if they
                            // cover enemyStepCost and behavior is 2; else the turn is handed on.
                            int ret = findTargetInRange(cursorX, cursorY, actorFacing);
                            log("ret:" + ret);
                            if (ret == 1 && currentRedcoat.actionPoints >= enemyAttackCost) {
                                cursorX = currentRedcoat.tileX;
                                cursorY = currentRedcoat.tileY;
                                actorStep = currentRedcoat.stepFrame;
                                actorFacing = currentRedcoat.facing;

                                activeSoldier = (Soldier) units.elementAt(aiTargetSlot);
                                activeSoldier.stealthMode = false;
                                log("ret:" + ret + ",ID:" + aiTargetSlot);
                                animFrame = 0;
                                currentRedcoat.animationState = 4;
                                playCombatSound();
                                nextScreen = 56;
                            } else if (ret == 0 && currentRedcoat.actionPoints >= enemyStepCost && currentRedcoat.behavior == 2) {
                                log("1:" + currentRedcoat.id + "," + enemyTurnIndex);
                                prepareAttack();
                                log("2:" + currentRedcoat.id + "," + enemyTurnIndex);
                                activeSoldier = (Soldier) units.elementAt(aiTargetSlot);
                                nextScreen = 59;
                                cursorX = currentRedcoat.tileX;
                                cursorY = currentRedcoat.tileY;
                                actorStep = currentRedcoat.stepFrame;
                                actorFacing = currentRedcoat.facing;

                                animFrame = 0;
                                lastTickTime = currentTime();
                            } else if (ret == -1 && currentRedcoat.actionPoints >= enemyStepCost && currentRedcoat.behavior == 2) {
                                nextScreen = 58;
                                cursorX = currentRedcoat.tileX;
                                cursorY = currentRedcoat.tileY;
                                prepareMove();
                                actorStep = currentRedcoat.stepFrame;
                                actorFacing = currentRedcoat.facing;

                                animFrame = 0;
                                lastTickTime = currentTime();
                            } else {
                                turnAdvancePending = true;
                            }
                            // turnAdvancePending is a one-shot flag, cleared right after nextTurn
                            // so the next frame does not advance the turn again.
                            if (turnAdvancePending) {
                                nextTurn();
                                turnAdvancePending = false;
                            }
                            drawSquad(g);
                            updateCamera();
                            drawEnemies(g);
                            break;
                        default:
                            break;
                    }
                } else {
                    // a redcoat with no hitPoints is skipped: nextTurn steps enemyTurnIndex on.
                    nextTurn();
                }
                break;
            case 1:
                // player turn
                switch (targetMode) {
                    case 0:
                        activeSoldier = (Soldier) units.elementAt(activeIndex);
                        cursorX = activeSoldier.tileX;
                        cursorY = activeSoldier.tileY;
                        actorStep = activeSoldier.stepFrame;
                        actorFacing = activeSoldier.direction;
                        // tiles are 32 px with an 8 px inset: tile 3 gives pixel 104.
                        pixelX = cursorX * 32 + 8;
                        pixelY = cursorY * 32 + 8;

                        // randomDelay << 10 multiplies by 1024, so a delay of 12 waits 12288 ms
                        // before an idle remark appears; the remark stays for 3000 ms and then a
                        // new delay is drawn.
                        if ((currentTime() - idleRemarkStart > (long) (randomDelay << 10)) && !isPaused) {
                            isPaused = true;
                            idleRemarkStart = currentTime();
                        }
                        for (byte soldIndex = 0; soldIndex < squadSize; soldIndex++) {
                            unit = (Soldier) units.elementAt(soldIndex);
                            if (!(unit.controlled)) {
                                switch (unit.state) {
                                    case 1:
                                        unit.drawAt(g, spriteSheet, cursorX, cursorY, actorStep, actorFacing, spriteFrame);
                                        break;
                                    // state 6 is drawn once and then returns to 1.
                                    case 6:
                                        unit.drawAt(g, spriteSheet, cursorX, cursorY, actorStep, actorFacing, spriteFrame);
                                        unit.state = 1;
                                        break;
                                    case 8:
                                        unit.drawAt(g, spriteSheet, cursorX, cursorY, actorStep, actorFacing, 11);
                                        break;
                                    default:
                                        unit.drawAt(g, spriteSheet, cursorX, cursorY, actorStep, actorFacing, 0);
                                        break;
                                }
                            }
                        }
                        // tile codes 19 and 37 set wading, which selects the cold remark in the
                        // idle chatter.
                        switch (map.tiles[cursorY][cursorX]) {
                            case 19:
                                activeSoldier.wading = true;
                                break;
                            case 37:
                                activeSoldier.wading = true;
                                break;
                            default:
                                activeSoldier.wading = false;
                                break;
                        }
                        // state 6 is drawn for one frame and then falls back to 1.
                        switch (activeSoldier.state) {
                            case 6:
                                activeSoldier.state = 1;
                                break;
                            default:
                                break;
                        }
                        switch (activeSoldier.state) {
                            case 1:
                                activeSoldier.drawIdle(g, spriteSheet, spriteFrame);
                                // frameCounter advances only in state 1; past 100 it flips
                                // spriteFrame, the idle frame, between 0 and 1, and it is reset
                                // further down in any state.
                                frameCounter++;
                                if (frameCounter > 100) {
                                    spriteFrame++;
                                    spriteFrame %= 2;
                                }
                                break;
                            case 2:
                                activeSoldier.drawIdle(g, spriteSheet, actorStep);
                                break;
                            case 8:
                                activeSoldier.drawAt(g, spriteSheet, cursorX, cursorY, actorStep, actorFacing, 11);
                                break;
                            default:
                                activeSoldier.drawAt(g, spriteSheet, cursorX, cursorY, actorStep, actorFacing, 4);
                                break;
                        }

                        if (frameCounter > 100) {
                            frameCounter = 0;
                        }
                        g.setClip(0, 0, 128, 160);

                        // hitPoints above 0 gates every soldier action in this method: moving,
                        // firing, cycling items and being selected.
                        if (activeSoldier.visible && activeSoldier.hitPoints > 0) {
                            drawText("!!??", centerX - 32, 56, g);
                        }
                        drawText(activeSoldier.name, centerX + 10, 56, g);

                        g.setColor(0x000000);

                        // controlsOverlayShown true means the controls overlay at the end of this
                        // method is up; while it is, these labels and nearly all key handlers are
                        // skipped.
                        if (!controlsOverlayShown && missionEndPhase != 1) {
                            drawText("COMMAND", 2, 150, g);
                            drawText("END TURN", 78, 150, g);
                        }
                        switch (activeSoldier.hitPoints) {
                            case 0:
                                break;
                            default:
                                drawEntities(cursorX, cursorY, actorFacing, g);
                                break;
                        }

                        switch (missionEndPhase) {
                            case 1:
                                g.setClip(8, 44, 117, 48);
                                // anchor 20 is Graphics.TOP | Graphics.LEFT, used for every
                                // drawImage here.
                                g.drawImage(equipmentBackground, 0, 0, 20);
                                g.setClip(14, 53, 15, 20);
                                // the face strip steps 14 px per faceIndex (8 + 4 + 2 + 1 offset):
                                // faceIndex 2 draws it at x = 14 - 29 = -15, so its column 29
                                // lands at the left edge of the 15 px clip at x 14.
                                g.drawImage(faceIcons,
                                        14 - (activeSoldier.faceIndex * 8
                                                + activeSoldier.faceIndex * 4
                                                + activeSoldier.faceIndex * 2
                                                + 1), 53, 20);

                                // saveResult 1 or -1 is the result of a save; 0 shows nothing.
                                if (saveResult == 1) {
                                    drawText("GAME HAS BEEN SAVED", centerX - 53, 140, g);
                                } else if (saveResult == -1) {
                                    drawText("ERROR SAVING GAME", centerX - 53, 140, g);
                                }
                                switch (missionNumber) {
                                    case 1:
                                        if (squadLost) {
                                            drawText("WE WILL", 38, 52, g);
                                            drawText("NOT PERISH", 38, 62, g);
                                            drawText("UNFORGOTTEN", 38, 72, g);
                                        } else {
                                            drawText("WE'RE DONE", 38, 52, g);
                                            drawText("HERE, LET'S", 38, 62, g);
                                            drawText("GO", 38, 72, g);
                                        }
                                        break;
                                    case 2:
                                        if (squadLost) {
                                            drawText("OUR ", 38, 52, g);
                                            drawText("BROTHERS", 38, 62, g);
                                            drawText("WILL GO ON", 38, 72, g);
                                        } else {
                                            drawText("OUR WORK", 38, 52, g);
                                            drawText("IS DONE", 38, 62, g);
                                        }
                                        break;
                                    case 3:
                                        if (rescueState == 1) {
                                            drawText("WE'VE FOUND", 38, 52, g);
                                            // patriotNames has three entries, so patriotIndex
                                            // indexes 0 to 2.
                                            drawText(patriotNames[patriotIndex], 38, 62, g);
                                        } else if (rescueState == 2) {
                                            drawText(patriotNames[patriotIndex], 38, 52, g);
                                            drawText("IS DEAD", 38, 62, g);

                                            // these lines overwrite the two above at the same
                                            // positions.
                                            if (patriotIndex >= 2) {
                                                drawText("THIS IS A", 38, 52, g);
                                                drawText("LOST CAUSE", 38, 62, g);
                                            }
                                        }
                                        break;
                                    case 4:
                                        if (squadLost) {
                                            drawText("ONLY REGRET", 38, 52, g);
                                            drawText("THAT I HAVE", 38, 62, g);
                                        } else {
                                            drawText("LET'S GO", 38, 52, g);
                                            drawText("BEFORE MORE", 38, 62, g);
                                            drawText("TURN UP", 38, 72, g);
                                        }
                                        break;
                                    case 5:
                                        if (squadLost) {
                                            drawText("WITH MY DEATH,", 38, 52, g);
                                            drawText("WE SHALL HAVE", 38, 62, g);
                                            drawText("LIBERTY", 38, 72, g);
                                        } else {
                                            drawText("WE'VE LIVED", 38, 52, g);
                                            drawText("TO SEE", 38, 62, g);
                                            drawText("ANOTHER DAY", 38, 72, g);
                                        }
                                        break;
                                    case 6:
                                        if (squadLost) {
                                            drawText("KILL ME AND", 38, 52, g);
                                            drawText("A THOUSAND", 38, 62, g);
                                            drawText("WILL RISE", 38, 72, g);
                                        } else {
                                            drawText("THIS IS", 38, 52, g);
                                            drawText("FOR THE", 38, 62, g);
                                            drawText("REVOLUTION", 38, 72, g);
                                        }
                                        break;
                                    case 7:
                                        if (squadLost) {
                                            drawText("HISTORY WILL", 38, 52, g);
                                            drawText("REMEMBER US", 38, 62, g);
                                        } else {
                                            drawText("WE'VE SHOWN", 38, 52, g);
                                            drawText("THEM WHAT", 38, 62, g);
                                            drawText("WE ARE", 38, 72, g);
                                        }
                                        break;
                                    case 8:
                                        if (squadLost) {
                                            drawText("THE WAR IS", 38, 52, g);
                                            drawText("NOT OVER", 38, 62, g);
                                        } else {
                                            drawText("THE SUN IS", 38, 52, g);
                                            drawText("SETTING ON", 38, 62, g);
                                            drawText("THE ENEMY", 38, 72, g);
                                        }
                                        break;
                                    case 9:
                                        if (squadLost) {
                                            drawText("OUR BROTHERS", 38, 52, g);
                                            drawText("WILL FIGHT", 38, 62, g);
                                            drawText("ON ", 38, 72, g);
                                        } else {
                                            drawText("I FEEL THEIR", 38, 52, g);
                                            drawText("END IS NEAR", 38, 62, g);
                                        }
                                        break;
                                    case 10:
                                        if (squadLost) {
                                            drawText("WE'RE SO", 38, 52, g);
                                            drawText("CLOSE YET", 38, 62, g);
                                            drawText("SO FAR..", 38, 72, g);
                                        } else {
                                            drawText("OUR", 38, 52, g);
                                            drawText("REVOLUTION", 38, 62, g);
                                            drawText("SUCCEEDED", 38, 72, g);
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                // the closing box holds for 5000 ms from lastTickTime; then
                                // missionEndPhase moves past 1, the save message is cleared, and
                                // in mission 3 a dead patriot moves patriotIndex to the next name.
                                if (currentTime() - lastTickTime > 5000L) {
                                    missionEndPhase++;
                                    squadLost = false;
                                    countCasualties();
                                    saveResult = 0;
                                    if (rescueState == 2) {
                                        patriotIndex++;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        if (notEnoughApShown && missionEndPhase != 1) {
                            // drawing at y 1 under a clip at y 86 shows the image's rows 85 to 114
                            // at screen rows 86 to 115.
                            g.setClip(centerX - (commandMenuImage.getWidth() >> 1), 86, 113, 30);
                            g.drawImage(commandMenuImage, centerX - (commandMenuImage.getWidth() >> 1), 1, 20);
                            drawText("NOT ENOUGH AP", 30, 36, g);
                            if (currentTime() - lastTickTime > 1000L) {
                                notEnoughApShown = false;
                            }
                        }
                        // ending the turn refills every enemy's actionPoints to 15, the budget
                        // each enemy action is checked against in the enemy phase.
                        if (keyPressed[3] && !controlsOverlayShown && missionEndPhase != 1) {
                            keyPressed[3] = false;

                            notEnoughApShown = false;
                            scrollX = 50;

                            countDownBombs();
                            for (byte i = 0; i < enemies.length; i++) {
                                enemies[i].actionPoints = 15;
                            }

                            turnPhase = 0;

                            // camera and cursor jump to the centre of the first building: left 4
                            // with width 6 gives 7. With no buildings the phase still switches to
                            // 0 but the screen stays.
                            if (blasts.size() > 0) {
                                Building building = (Building) blasts.elementAt(0);
                                cameraTileX = building.x + (building.width >> 1);
                                cameraTileY = building.y + (building.height >> 1);

                                cursorX = cameraTileX;
                                cursorY = cameraTileY;
                                if (building.countdown == 0 && soundOn) {
                                    playSound(explosionSound);
                                }
                                nextScreen = 62;
                            }
                        }
                        // key 1 opens screen 26; at tutorial step 5 it also ends the tutorial.
                        if (keyPressed[1] && !controlsOverlayShown) {
                            keyPressed[1] = false;

                            if (tutorialStep == 5 && tipsEnabled) {
                                tutorialActive = false;
                            }
                            if (targetMode == 0 || activeSoldier.hitPoints > 0) {
                                nextScreen = 26;
                            }
                        }
                        drawText("1-CYCLE", 91, 23, g);

                        if (isPaused) {
                            if (activeSoldier.stealthMode) {
                                drawText("SHHHH...", 49, 83, g);
                            } else if (activeSoldier.wading) {
                                drawText("BRRR... IT'S COLD", 49, 83, g);
                            } else {
                                drawText("LET ME AT EM!", 49, 83, g);
                            }
                            if (currentTime() - idleRemarkStart > 3000L) {
                                isPaused = false;
                                idleRemarkStart = currentTime();
                                randomDelay = randomInt(10, 15);
                            }
                        }
                        break;
                    case 1:
                        // choosing a target
                        if (activeSoldier.enemyInSight[targetIndex]) {
                            currentRedcoat = enemies[targetIndex];
                        }
                        cursorX = currentRedcoat.tileX;
                        cursorY = currentRedcoat.tileY;
                        actorStep = currentRedcoat.stepFrame;
                        actorFacing = currentRedcoat.facing;
                        pixelX = cursorX * 32 + 8;
                        pixelY = cursorY * 32 + 8;

                        for (byte unitIndex = 0; unitIndex < squadSize; unitIndex++) {
                            unit = (Soldier) units.elementAt(unitIndex);

                            switch (unit.state) {
                                case 1:
                                    unit.drawAt(g, spriteSheet, cursorX, cursorY, actorStep, actorFacing, spriteFrame);
                                    break;
                                case 8:
                                    unit.drawAt(g, spriteSheet, cursorX, cursorY, actorStep, actorFacing, 11);
                                    break;
                                default:
                                    break;
                            }
                        }

                        // enemyInSight is indexed like enemies. animationState holds the hit state
                        // set by the attack code (1 miss, 6 hit, 7 killed); 6 and 7 are not drawn
                        // here and 8 draws frame 7.
                        for (byte id = 0; id < activeSoldier.enemyInSight.length; id++) {
                            if (activeSoldier.enemyInSight[id]) {
                                currentEnemy = enemies[id];
                                switch (currentEnemy.animationState) {
                                    case 6:
                                    case 7:
                                        break;
                                    case 8:
                                        currentEnemy.drawAt(g, enemySprites, cursorX, cursorY, actorStep, actorFacing, 7);
                                        break;
                                    default:
                                        currentEnemy.drawAt(g, enemySprites, cursorX, cursorY, actorStep, actorFacing, spriteFrame);
                                        break;
                                }
                            }
                        }

                        g.setClip(0, 0, 128, 160);
                        // itemSlots holds weapon index plus one for the current slot.
                        switch (activeSoldier.itemSlots[activeSoldier.selectedItemSlot]) {
                            case 0:
                                break;
                            default:
                                byte weaponIndex = (byte) (activeSoldier.itemSlots[activeSoldier.selectedItemSlot] - 1);
                                drawText("#-TARGET", 78, 150, g);
                                if (activeSoldier.actionPoints < weapons[weaponIndex].actionCost) {
                                    drawText("NOT ENOUGH AP", 30, 36, g);
                                } else if (weapons[weaponIndex].id >= 17
                                        && weapons[weaponIndex].id <= 20
                                        && distanceInTiles(currentRedcoat.tileX, currentRedcoat.tileY,
                                                activeSoldier.tileX, activeSoldier.tileY) <= 1) {
                                    drawText("5-WHACK", centerX - 19, 30, g);
                                } else if (weapons[weaponIndex].id >= 17
                                        && weapons[weaponIndex].id <= 20
                                        && distanceInTiles(currentRedcoat.tileX, currentRedcoat.tileY,
                                                activeSoldier.tileX, activeSoldier.tileY) > 1) {
                                    drawText("TOO FAR", centerX - 19, 30, g);
                                } else if (weapons[weaponIndex].id >= 12 && weapons[weaponIndex].id <= 20) {
                                    drawText("5-ATTACK", centerX - 23, 30, g);
                                } else if (weapons[weaponIndex].id >= 20) {
                                    drawText("ONLY FOR BUILDINGS", centerX - 49, 30, g);
                                }
                                break;
                        }

                        drawEntities(cursorX, cursorY, actorFacing, g);

                        // key 1 cancels targeting and resets the target index to 0.
                        if (keyPressed[1]) {
                            keyPressed[1] = false;
                            targetMode = 0;
                            targetIndex = 0;
                        }

                        drawText("CANCEL", 2, 152, g);
                        break;
                    default:
                        break;
                }
                if (notEnoughApShown && missionEndPhase != 1) {
                    g.setClip(centerX - (commandMenuImage.getWidth() >> 1), 86, 113, 30);
                    g.drawImage(commandMenuImage, centerX - (commandMenuImage.getWidth() >> 1), 1, 20);
                    drawText("NOT ENOUGH AP", 30, 36, g);
                    if (currentTime() - lastTickTime > 1000L) {
                        notEnoughApShown = false;
                    }
                }
                drawText("*-OPTIONS", 2, 23, g);
                break;
            default:
                break;
        }

        // tutorial hint box
        switch (missionNumber) {
            case 1:
                if (tutorialActive && tipsEnabled) {
                    g.drawImage(tableLongImage, centerX - (tableLongImage.getWidth() >> 1), 94, 20);

                    drawText(helpText[tutorialStep][0], 7, 97, g);
                    drawText(helpText[tutorialStep][1], 7, 109, g);
                }
                break;
            default:
                break;
        }

        updateCamera();

        // keys 4 and 14 act the same; while the overlay is up the first press only closes it and
        // restarts the idle-remark timer.
        if (keyPressed[4] || keyPressed[14]) {
            keyPressed[4] = false;
            keyPressed[14] = false;

            if (controlsOverlayShown) {
                controlsOverlayShown = false;
                idleRemarkStart = currentTime();
                randomDelay = randomInt(10, 15);
            } else {
                lastTickTime = 0;
                if (missionNumber == 1 && tutorialStep == 4 && tutorialActive && tipsEnabled) {
                    tutorialStep = 5;
                }
                byte weaponIndex;
                // itemSlots stores weapon index plus one, so an empty slot (0) gives -1 and skips
                // everything.
                if ((weaponIndex = (byte) (activeSoldier.itemSlots[activeSoldier.selectedItemSlot] - 1)) > -1) {
                    if (activeSoldier.actionPoints >= weapons[weaponIndex].actionCost && activeSoldier.hitPoints > 0) {
                        if (targetMode == 1) {
                            byte distanceFromEnemy = (byte) distanceInTiles(enemies[targetIndex].tileX,
                                    enemies[targetIndex].tileY,
                                    activeSoldier.tileX,
                                    activeSoldier.tileY);
                            log("range:" + distanceFromEnemy + "," + weapons[weaponIndex].name + ",ID:" + weapons[weaponIndex].id);
                            // && binds tighter than ||, so ids 12 to 16 fire at any range while
                            // 17 to 20 need the target within one tile; a press that matches
                            // neither does nothing and costs no AP.
                            if (weapons[weaponIndex].id >= 12 && weapons[weaponIndex].id <= 16
                                    || weapons[weaponIndex].id >= 17 && weapons[weaponIndex].id <= 20
                                    && distanceFromEnemy <= 1) {

                                byte pow = (byte) fireWeapon(weaponIndex);
                                // melee hits count double
                                if (distanceFromEnemy <= 1) {
                                    meleeAttack = true;
                                    // spriteFrame doubles as the frame index handed to drawAt: 17
                                    // for an adjacent hit, 15 for a ranged one.
                                    spriteFrame = 17;
                                    pow = (byte) (pow + pow);
                                } else {
                                    meleeAttack = false;
                                    spriteFrame = 15;
                                }

                                log(weapons[weaponIndex].name + " requires "
                                        + weapons[weaponIndex].actionCost + " AP and does dmg"
                                        + weapons[weaponIndex].damageMin + "-"
                                        + weapons[weaponIndex].damageMax);

                                // AP is spent before the miss check, so a miss still costs the
                                // full attack price.
                                activeSoldier.actionPoints -= weapons[weaponIndex].actionCost;

                                activeSoldier.state = 1;

                                if (pow == 0) {
                                    currentRedcoat.animationState = 1;
                                    bannerText = "MISS";
                                } else {
                                    // damage is pow plus half the weapon category; e.g. an
                                    // adjacent pow of 5 doubles to 10, and category 5 adds 2, so
                                    // 12 comes off the redcoat's hitPoints.
                                    currentRedcoat.hitPoints -= pow + (weapons[weaponIndex].category >> 1);

                                    if (currentRedcoat.hitPoints <= 0) {
                                        currentRedcoat.animationState = 7;
                                    } else {
                                        currentRedcoat.animationState = 6;
                                    }

                                    bannerText = "-" + pow;
                                }
                                // the view returns to the shooter so the camera follows them into
                                // screen 41.
                                activeSoldier = (Soldier) units.elementAt(activeIndex);

                                cursorX = activeSoldier.tileX;
                                cursorY = activeSoldier.tileY;
                                actorStep = activeSoldier.stepFrame;
                                actorFacing = activeSoldier.direction;
                                pixelX = cursorX * 32 + 8;
                                pixelY = cursorY * 32 + 8;

                                updateCamera();

                                if (soundOn) {
                                    playCombatSound();
                                }

                                activeSoldier.stealthMode = false;

                                nextScreen = 41;
                            }
                        } else if (weapons[weaponIndex].id >= 9 && weapons[weaponIndex].id <= 11) {
                            activeSoldier.itemSlots[activeSoldier.selectedItemSlot] = 0;
                            activeSoldier.actionPoints -= weapons[weaponIndex].actionCost;
                            log("" + weapons[weaponIndex].id + weapons[weaponIndex].name);
                            // the gain is an integer percentage capped at maxHitPoints: hitPoints
                            // 20 with damageMin 50 gains 10 to reach 30, but hitPoints 3 with
                            // damageMin 10 gains 0 because 30 / 100 truncates.
                            activeSoldier.hitPoints += activeSoldier.hitPoints * weapons[weaponIndex].damageMin / 100;
                            if (activeSoldier.hitPoints > activeSoldier.maxHitPoints) {
                                activeSoldier.hitPoints = activeSoldier.maxHitPoints;
                            }
                        }
                    } else if (activeSoldier.actionPoints < weapons[weaponIndex].actionCost) {
                        lastTickTime = currentTime();
                        notEnoughApShown = true;
                    }
                }
            }
        }

        // key 0 tries up to units.size() slots, wrapping by squadSize, and stops at the first with
        // hitPoints above 0. activeSoldier is reassigned on every try, so if none qualifies it is
        // left on the last slot tried.
        if (keyPressed[0] && !controlsOverlayShown && targetMode == 0) {
            keyPressed[0] = false;
            isPaused = false;
            idleRemarkStart = currentTime();
            randomDelay = randomInt(10, 15);
            if (targetMode == 0 && turnPhase == 1) {
                for (byte i = 0; i < units.size(); i++) {
                    selectedSlot++;
                    selectedSlot %= squadSize;
                    activeSoldier = (Soldier) units.elementAt(selectedSlot);

                    if (activeSoldier.hitPoints > 0) {
                        activeIndex = (byte) selectedSlot;
                        selectUnit(activeIndex);
                        break;
                    }
                }
                log("soldierSelect:" + selectedSlot);
                if (missionNumber == 1 && selectedSlot == 2 && tutorialActive && tipsEnabled) {
                    tutorialStep = 1;
                }
            }
        }

        // the label lets the search loop leave the whole key-12 handler with targetMode still 1 on
        // the enemy it found; falling out of the loop instead resets targeting.
        targetSearch:
        if (keyPressed[12] && activeSoldier.itemSlots[activeSoldier.selectedItemSlot] > 0
                && !controlsOverlayShown && activeSoldier.itemSlots[activeSoldier.selectedItemSlot] >= 12 && !controlsOverlayShown
                && activeSoldier.itemSlots[activeSoldier.selectedItemSlot] <= 20 && !controlsOverlayShown) {
            keyPressed[12] = false;

            if (missionNumber == 1 && tutorialStep == 3 && targetIndex == 0 && tutorialActive && tipsEnabled) {
                tutorialStep = 4;
            }
            // the first press only enters targeting at the current index; later presses step to
            // the next enemy.
            if (targetMode > 0) {
                targetIndex++;
            }

            if (enemyVisible == 1) {
                targetMode = 1;
            }
            log("sighted:" + enemyVisible + "|enemyListIndex:" + targetIndex);

            // stepping past the last enemy drops back to movement mode, so the next press starts
            // again from index 0.
            if (targetIndex >= activeSoldier.enemyInSight.length) {
                targetMode = 0;
                targetIndex = 0;
            }

            if (targetMode == 1) {
                // skip to the next living enemy in sight
                do {
                    if (activeSoldier.enemyInSight[targetIndex] && enemies[targetIndex].hitPoints > 0) {
                        break targetSearch;
                    }
                    if (targetIndex < activeSoldier.enemyInSight.length) {
                        targetIndex++;
                    }
                } while (targetIndex < activeSoldier.enemyInSight.length);
                targetMode = 0;
                targetIndex = 0;
            }
        }

        // a tile step takes four frames; stepFrame counts them and feeds actorStep. The key flag
        // stays set until the step completes or the move is refused, so the step runs on across
        // frames. Direction 1 moves tileX up by one, 2 tileY up, 3 tileX down, 4 tileY down.
        if (keyPressed[10] && !controlsOverlayShown) {
            if (targetMode == 0 && activeSoldier.hitPoints > 0) {
                activeSoldier.direction = D_RIGHT;
                adjacentBuilding = (byte) findAdjacentBuilding(activeSoldier.direction, cursorX, cursorY);
                // an adjacent building takes priority over moving, and is engaged only when no
                // step is in progress.
                if (adjacentBuilding > 0
                        && activeSoldier.actionPoints >= activeSoldier.moveCost
                        && activeSoldier.stepFrame == 0) {
                    engageBuilding();
                } else if (canMoveTo(activeSoldier.direction, cursorX, cursorY)
                        && activeSoldier.actionPoints >= activeSoldier.moveCost) {
                    activeSoldier.stepFrame++;
                    switch (activeSoldier.state) {
                        case 1:
                            activeSoldier.state = 2;
                            break;
                        case 3:
                            activeSoldier.state = 3;
                            break;
                        default:
                            break;
                    }
                    if (activeSoldier.stepFrame >= 4) {
                        activeSoldier.stepFrame = 0;
                        switch (activeSoldier.state) {
                            case 2:
                                activeSoldier.state = 1;
                                drawEntities(cursorX, cursorY, actorFacing, g);
                                break;
                            default:
                                break;
                        }
                        keyPressed[10] = false;
                        activeSoldier.stepFrame = 0;
                        activeSoldier.tileX++;
                        activeSoldier.actionPoints -= activeSoldier.moveCost;
                        switch (activeSoldier.state) {
                            case 2:
                                activeSoldier.actionPoints -= activeSoldier.moveCost;
                                break;
                            case 3:
                                // state 3 pays twice moveCost on top of the base cost: moveCost
                                // 2 costs 2 + 4 = 6 AP per tile.
                                activeSoldier.actionPoints -= (byte) (activeSoldier.moveCost << 1);
                                break;
                            default:
                                break;
                        }
                    }
                    for (int i = 0; i < 400; i++) {}
                } else if (activeSoldier.actionPoints < activeSoldier.moveCost && targetMode == 0) {
                    // a refused move starts the one-second NOT ENOUGH AP popup from lastTickTime.
                    lastTickTime = currentTime();
                    notEnoughApShown = true;
                } else {
                    // any other refusal clears the key so the move is not retried every frame.
                    keyPressed[10] = false;
                }
            } else {
                keyPressed[10] = false;
            }
        }
        if (keyPressed[11] && !controlsOverlayShown) {
            if (targetMode == 0 && activeSoldier.hitPoints > 0) {
                activeSoldier.direction = D_DOWN;
                adjacentBuilding = (byte) findAdjacentBuilding(activeSoldier.direction, cursorX, cursorY);
                if (adjacentBuilding > 0
                        && activeSoldier.actionPoints >= activeSoldier.moveCost
                        && activeSoldier.stepFrame == 0) {
                    engageBuilding();
                } else if (canMoveTo(activeSoldier.direction, cursorX, cursorY)
                        && activeSoldier.actionPoints >= activeSoldier.moveCost) {
                    switch (activeSoldier.state) {
                        case 1:
                            activeSoldier.state = 2;
                            break;
                        case 3:
                            activeSoldier.state = 3;
                            break;
                        default:
                            break;
                    }
                    activeSoldier.stepFrame++;
                    if (activeSoldier.stepFrame >= 4) {
                        activeSoldier.stepFrame = 0;
                        switch (activeSoldier.state) {
                            case 2:
                                activeSoldier.state = 1;
                                drawEntities(cursorX, cursorY, actorFacing, g);
                                break;
                            default:
                                break;
                        }
                        keyPressed[11] = false;
                        activeSoldier.stepFrame = 0;
                        activeSoldier.tileY++;
                        activeSoldier.actionPoints -= activeSoldier.moveCost;
                        switch (activeSoldier.state) {
                            case 2:
                                activeSoldier.actionPoints -= activeSoldier.moveCost;
                                break;
                            case 3:
                                activeSoldier.actionPoints -= (byte) (activeSoldier.moveCost << 1);
                                break;
                            default:
                                break;
                        }
                    }
                    for (int i = 0; i < 400; i++) {}
                } else if (activeSoldier.actionPoints < activeSoldier.moveCost && targetMode == 0) {
                    lastTickTime = currentTime();
                    notEnoughApShown = true;
                } else {
                    keyPressed[11] = false;
                }
            } else {
                keyPressed[11] = false;
            }
        }
        if (keyPressed[9] && !controlsOverlayShown) {
            if (missionNumber == 1 && tutorialStep == 2 && tutorialActive && tipsEnabled) {
                tutorialStep = 3;
            }

            if (targetMode == 0 && activeSoldier.hitPoints > 0) {
                activeSoldier.direction = D_LEFT;
                adjacentBuilding = (byte) findAdjacentBuilding(activeSoldier.direction, cursorX, cursorY);
                if (adjacentBuilding > 0
                        && activeSoldier.actionPoints >= activeSoldier.moveCost
                        && activeSoldier.stepFrame == 0) {
                    engageBuilding();
                } else if (canMoveTo(activeSoldier.direction, cursorX, cursorY)
                        && activeSoldier.actionPoints >= activeSoldier.moveCost) {
                    activeSoldier.stepFrame++;
                    switch (activeSoldier.state) {
                        case 1:
                            activeSoldier.state = 2;
                            break;
                        case 3:
                            activeSoldier.state = 3;
                            break;
                        default:
                            break;
                    }
                    if (activeSoldier.stepFrame >= 4) {
                        activeSoldier.stepFrame = 0;
                        switch (activeSoldier.state) {
                            case 2:
                                activeSoldier.state = 1;
                                drawEntities(cursorX, cursorY, actorFacing, g);
                                break;
                            default:
                                break;
                        }
                        keyPressed[9] = false;
                        activeSoldier.tileX--;
                        activeSoldier.actionPoints -= activeSoldier.moveCost;
                        switch (activeSoldier.state) {
                            case 2:
                                activeSoldier.actionPoints -= activeSoldier.moveCost;
                                break;
                            case 3:
                                activeSoldier.actionPoints -= (byte) (activeSoldier.moveCost << 1);
                                break;
                            default:
                                break;
                        }
                    }
                    for (int i = 0; i < 400; i++) {}
                } else if (activeSoldier.actionPoints < activeSoldier.moveCost && targetMode == 0) {
                    lastTickTime = currentTime();
                    notEnoughApShown = true;
                } else {
                    keyPressed[9] = false;
                }
            } else {
                keyPressed[9] = false;
            }
        }

        if (keyPressed[8] && !controlsOverlayShown) {
            if (targetMode == 0 && activeSoldier.hitPoints > 0) {
                activeSoldier.direction = D_UP;
                adjacentBuilding = (byte) findAdjacentBuilding(activeSoldier.direction, cursorX, cursorY);
                if (adjacentBuilding > 0
                        && activeSoldier.actionPoints >= activeSoldier.moveCost
                        && activeSoldier.stepFrame == 0) {
                    engageBuilding();
                } else if (canMoveTo(activeSoldier.direction, cursorX, cursorY)
                        && activeSoldier.actionPoints >= activeSoldier.moveCost) {
                    activeSoldier.stepFrame++;
                    switch (activeSoldier.state) {
                        case 1:
                            activeSoldier.state = 2;
                            break;
                        case 3:
                            activeSoldier.state = 3;
                            break;
                        default:
                            break;
                    }

                    if (activeSoldier.stepFrame >= 4) {
                        activeSoldier.stepFrame = 0;
                        switch (activeSoldier.state) {
                            case 2:
                                activeSoldier.state = 1;
                                drawEntities(cursorX, cursorY, actorFacing, g);
                                break;
                            default:
                                break;
                        }
                        keyPressed[8] = false;
                        activeSoldier.tileY--;
                        activeSoldier.actionPoints -= activeSoldier.moveCost;
                        switch (activeSoldier.state) {
                            case 2:
                                activeSoldier.actionPoints -= activeSoldier.moveCost;
                                break;
                            case 3:
                                activeSoldier.actionPoints -= (byte) (activeSoldier.moveCost << 1);
                                break;
                            default:
                                break;
                        }
                    }
                    for (int i = 0; i < 400; i++) {}
                } else if (activeSoldier.actionPoints < activeSoldier.moveCost && targetMode == 0) {
                    lastTickTime = currentTime();
                    notEnoughApShown = true;
                } else {
                    keyPressed[8] = false;
                }
            } else {
                keyPressed[8] = false;
            }
        }

        if (keyPressed[2] && !controlsOverlayShown) {
            keyPressed[2] = false;
            // cycle through the three item slots
            if (activeSoldier.hitPoints > 0) {
                activeSoldier.selectedItemSlot++;
                activeSoldier.selectedItemSlot %= 3;

                if (missionNumber == 1 && activeSoldier.selectedItemSlot == 1 && tutorialStep == 1 && tutorialActive && tipsEnabled) {
                    tutorialStep = 2;
                }
                log("itemSlot:" + activeSoldier.selectedItemSlot);
            }
        }
        // entering screen 52 clears dialogCursor and any old save result.
        if (keyPressed[13] && !controlsOverlayShown) {
            keyPressed[13] = false;
            dialogCursor = 0;
            saveResult = 0;
            nextScreen = 52;
        }
        drawHud(g);

        if (controlsOverlayShown) {
            g.setClip(0, 0, 128, 160);
            g.drawImage(frameOverlay, 0, 19, 20);
            g.setClip(6, 46, 32, 32);
            g.drawImage(spriteSheet, 6, 46, 20);

            g.setClip(10, 80, 32, 32);
            g.drawImage(enemySprites, 10, 80, 20);
            g.setClip(0, 0, 128, 160);
            g.setColor(0xff0000);
            g.drawLine(98, 13, 98, 23);
            drawText("YOUR CURRENT", 61, 25, g);
            drawText("ITEM", 61, 33, g);

            g.drawLine(53, 40, 45, 11);

            drawText("YOUR HIT PTS", 49, 43, g);

            g.drawLine(40, 20, 40, 25);
            drawText("YOUR", 13, 27, g);
            drawText("MORALE", 13, 35, g);

            g.setColor(0x0000ff);
            // the soldier's actionPoints fills the AP bar inside a 31 px frame, which holds up to
            // 30 px; the redcoat's hitPoints below is drawn as its HP.
            g.fillRect(13, 77, activeSoldier.actionPoints, 2);
            g.setColor(0xffffff);
            g.drawRect(12, 76, 31, 3);

            g.setColor(0xff0000);
            g.setStrokeStyle(Graphics.SOLID);
            g.setColor(0xff0000);
            g.fillRect(12, 108, enemies[0].hitPoints, 4);

            g.drawLine(31, 63, 46, 63);
            g.drawLine(38, 77, 46, 73);
            drawText("YOUR PATRIOT", 47, 61, g);
            drawText("PATRIOT'S AP", 47, 71, g);

            g.drawLine(30, 95, 47, 95);
            g.drawLine(36, 109, 46, 107);
            drawText("ENEMY REDCOAT", 47, 93, g);
            drawText("REDCOAT'S HP", 47, 103, g);

            drawText("PRESS 5 TO CONTINUE", centerX - 56, 148, g);
        }
    }

	// step directions on the tile grid
	private static final int D_RIGHT	= 1;
	private static final int D_DOWN		= 2;
	private static final int D_LEFT		= 3;
	private static final int D_UP		= 4;
	private Enemy redCoat;
	private static byte subState = 0;
	private static boolean actionMenuShown;
	private static String damageText;
	private static byte frame;
	private static byte cursorDx;
	private static byte cursorDy;
	private static byte blastPending;
	private static boolean enoughAp;
	private static boolean kegPlanted;

	// Picks the step direction from (x, y) towards (x2, y2); 0 if blocked or already there.
	private byte findDirection(int x, int y, int x2, int y2){
		// The x axis is tried first and y only once x matches. A blocked horizontal step returns 0
		// without trying the vertical one.
		if(x != x2){
			if(x > x2){
				if(canMoveTo(D_LEFT, x, y)){
					return D_LEFT;
				}
				return 0;
			}
			if(canMoveTo(D_RIGHT, x, y)){
				return D_RIGHT;
			}
			return 0;
		}
		if(y != y2){
			if(y > y2){
				if(canMoveTo(D_UP, x, y)){
					return D_UP;
				}
				return 0;
			}
			if(canMoveTo(D_DOWN, x, y)){
				return D_DOWN;
			}
			return 0;
		}
		return 0;
	}

	// Returns the id of a standing building next to (x, y) in the given direction, or 0.
	private int findAdjacentBuilding(int dir, int x, int y){
		for(byte w = 0; w < buildings.size(); w++){
			Building b;
			// Only buildings with a countdown above zero count. A building whose countdown has
			// reached 0 can no longer be targeted.
			if((b = (Building) buildings.elementAt(w)).countdown > 0){
				byte endX = (byte) (b.x + b.width);
				byte endY = (byte) (b.y + b.height);
				for(byte bx = b.x; bx < endX; bx++){
					for(byte by = b.y; by < endY; by++){
						switch(dir){
						case D_RIGHT:
							if(x + 1 == bx && y == by){
								return b.id;
							}
							break;
						case D_DOWN:
							if(x == bx && y + 1 == by){
								return b.id;
							}
							break;
						case D_LEFT:
							if(x - 1 == bx && y == by){
								return b.id;
							}
							break;
						case D_UP:
							if(x == bx && y - 1 == by){
								return b.id;
							}
							break;
						default:
							break;
						}
					}
				}
			}
		}
		return 0;
	}

	// Counts down the rigged buildings and queues those that blow up this turn.
	private void countDownBombs(){
		// The queue holds only this turn's rigged buildings, so it is rebuilt every call.
		blasts.removeAllElements();
		for(byte w = 0; w < buildings.size(); w++){
			Building b;
			if((b = (Building) buildings.elementAt(w)).rigged){
				// Countdown 1 means it goes off this turn: its tiles become 8 and the countdown
				// drops to 0. Buildings already at 0 are skipped, so each one blows up only once.
				if(b.countdown == 1){
					byte endX = (byte) (b.x + b.width);
					byte endY = (byte) (b.y + b.height);
					for(byte bx = b.x; bx < endX; bx++){
						for(byte by = b.y; by < endY; by++){
							map.tiles[by][bx] = 8;
						}
						log("building ID " + b.id + " goes BOOM!!!");
					}
					b.countdown--;
					blasts.addElement(b);
					log("b.countDown:" + b.countdown + "," + b.id);
				} else if(b.countdown > 0){
					b.countdown--;
					blasts.addElement(b);
					log("b.countDown2:" + b.countdown + "," + b.id);
				}
				log("building ID " + b.id + " is set to explode in " + b.countdown
						+ " turns:" + blasts.size());
			}
		}
	}

	// Draws an exploding building and applies its damage to everyone around it.
	private void drawBlast(Graphics g){
		int damage = 0;
		cursorX = cameraTileX;
		cursorY = cameraTileY;
		g.setColor(0x005C7041);
		g.fillRect(0, 0, 128, 160);
		map.paint(g);
		g.setClip(0, 0, 128, 160);
		// Tile to pixel: cursorX 3 gives 3 * 32 + 8 = 104.
		pixelX = (cursorX << 5) + 8;
		pixelY = (cursorY << 5) + 8;
		if(currentTime() - lastTickTime > 500){
			lastTickTime = currentTime();
			frame++;
		}
		// One roll is shared by every soldier and redcoat in the 3x3 tiles around the blast
		// centre.
		if(blastPending == 1){
			damage = randomInt(weapons[20].damageMin, weapons[20].damageMax);
			damageText = "-" + damage;
		}
		for(byte c = 0; c < squadSize; c++){
			unit = (Soldier) units.elementAt(c);
			if(unit.tileX >= cursorX - 1 && unit.tileX <= cursorX + 1 && unit.tileY >= cursorY - 1 && unit.tileY <= cursorY + 1){
				if(blastPending == 1){
					log(unit.name + " got BOMBED!!!");
					unit.hitPoints -= damage;
					if(unit.hitPoints <= 0){
						unit.hitPoints = 0;
						unit.state = 7;
					} else {
						unit.state = 6;
					}
				}
				int dx = (unit.tileX - cursorX) << 5;
				int dy = (unit.tileY - cursorY) << 5;
				// The view centre sits at (80, 64) with 32 px per tile. A unit one tile left of
				// the camera gets sx 48.
				int sx = 80 + dx;
				int sy = 64 + dy;
				if(unit.state != 8){
					// The damage number rises 2 px per frame, 30 px by frame 15.
					drawText(damageText, sx, sy - (frame << 1), g);
				}
			} else if(unit.stealthMode){
				unit.drawAt(g, spriteSheet, cursorX, cursorY, actorStep, actorFacing, 5);
			} else {
				unit.drawAt(g, spriteSheet, cursorX, cursorY, actorStep, actorFacing, 0);
			}
			switch(unit.state){
			case 1:
				unit.drawAt(g, spriteSheet, cursorX, cursorY, actorStep, actorFacing, 0);
				continue;
			case 6:
				unit.drawAt(g, spriteSheet, cursorX, cursorY, actorStep, actorFacing, frame);
				if(frame == 15){
					unit.state = 1;
				}
				break;
			case 7:
				break;
			case 8:
				unit.drawAt(g, spriteSheet, cursorX, cursorY, actorStep, actorFacing, 11);
				continue;
			default:
				unit.state = 1;
				continue;
			}
			unit.drawAt(g, spriteSheet, cursorX, cursorY, actorStep, actorFacing, frame);
			if(frame == 15){
				unit.state = 8;
			}
		}
		for(byte c = 0; c < enemies.length; c++){
			redCoat = enemies[c];
			// Redcoats with no hp left also take this branch, so dead ones keep their dying or
			// corpse frames instead of being drawn standing. Each kill adds 3 to the gold.
			if(redCoat.tileX >= cursorX - 1 && redCoat.tileX <= cursorX + 1 && redCoat.tileY >= cursorY - 1 && redCoat.tileY <= cursorY + 1 || redCoat.hitPoints <= 0){
				if(blastPending == 1 && enemies[c].hitPoints > 0){
					enemies[c].hitPoints -= damage;
					log("Redcoat " + enemies[c].id + " got BOMBED!!!");
					if(redCoat.hitPoints <= 0){
						redCoat.hitPoints = 0;
						redCoat.animationState = 7;
						gold += 3;
					} else {
						redCoat.animationState = 6;
					}
					int dx = (redCoat.tileX - cursorX) << 5;
					int dy = (redCoat.tileY - cursorY) << 5;
					int sx = 80 + dx;
					int sy = 64 + dy;
					if(redCoat.animationState != 8){
						drawText(damageText, sx, sy - (frame << 1), g);
					}
				}
				switch(redCoat.animationState){
				case 1:
					redCoat.drawAt(g, enemySprites, cursorX, cursorY, actorStep, actorFacing, 0);
					break;
				case 6:
					redCoat.drawAt(g, enemySprites, cursorX, cursorY, actorStep, actorFacing, frame - 4);
					if(frame == 11){
						redCoat.animationState = 1;
					}
					break;
				case 7:
					redCoat.drawAt(g, enemySprites, cursorX, cursorY, actorStep, actorFacing, frame - 4);
					if(frame == 11){
						redCoat.animationState = 8;
					}
					break;
				case 8:
					redCoat.drawAt(g, enemySprites, cursorX, cursorY, actorStep, actorFacing, 7);
					break;
				default:
					redCoat.drawAt(g, enemySprites, cursorX, cursorY, actorStep, actorFacing, 0);
					break;
				}
			} else {
				redCoat.drawAt(g, enemySprites, cursorX, cursorY, actorStep, actorFacing, 0);
			}
		}
		// Cleared after the first pass so the damage roll above hits each unit only once per
		// blast, while the animation keeps running on later frames.
		blastPending = 0;
		// The blast lasts 16 frames at 500 ms each, about 8 s. Then the head of the queue is
		// dropped and the next queued building, if any, is shown on screen 62.
		if(frame > 15){
			frame = 0;
			if(blasts.size() > 0){
				blasts.removeElementAt(0);
				log("SIZE:" + blasts.size());
				if(blasts.size() > 0){
					// centre the camera on the next building to blow up
					Building b;
					// Centre of the footprint: x 5 and width 3 give cursorX 6.
					cursorX = (b = (Building) blasts.elementAt(0)).x + (b.width >> 1);
					cursorY = b.y + (b.height >> 1);
					if(b.countdown == 0 && soundOn){
						playSound(explosionSound);
					}
					nextScreen = 62;
					return;
				}
				// Once the queue is empty, soldiers left in state 8 with hp above zero are set
				// back to 1 before returning to screen 11.
				for(byte c = 0; c < units.size(); c++){
					unit = (Soldier) units.elementAt(c);
					if(unit.state == 8 && unit.hitPoints > 0){
						unit.state = 1;
					}
				}
				nextScreen = 11;
				return;
			}
			for(byte c = 0; c < units.size(); c++){
				unit = (Soldier) units.elementAt(c);
				if(unit.state == 8 && unit.hitPoints > 0){
					unit.state = 1;
				}
			}
			nextScreen = 11;
		}
	}

	private void engageBuilding(){
		enoughAp = true;
		kegPlanted = false;
		hasKeg = false;
		// The cursor starts on EXIT (2). It can only reach BOMB (0) when a keg was found.
		cursor = 2;
		// an UP or DOWN still held from the step would move the cursor on the menu's first frame
		keyPressed[8] = keyPressed[11] = false;
		byte c = 0;
		try{
			// item 21 is the powder keg
			for(; c < activeSoldier.itemSlots.length; c++){
				if(activeSoldier.itemSlots[c] == 21){
					hasKeg = true;
					break;
				}
			}
			if(currentTime() - lastTickTime > 3000){
				lastTickTime = currentTime();
				nextScreen = 11;
			}
			nextScreen = 30;
		} catch(Exception e){
		}
	}

	private void drawActionMenu(Graphics g){
		try{
			actionMenuShown = true;
			g.setColor(0x005C7041);
			g.fillRect(0, 0, 128, 160);
			map.paint(g);
			g.setClip(0, 0, 128, 160);
			pixelX = (cursorX << 5) + 8;
			pixelY = (cursorY << 5) + 8;
			for(byte c = 0; c < squadSize; c++){
				unit = (Soldier) units.elementAt(c);
				switch(unit.state){
				case 1:
					unit.drawAt(g, spriteSheet, cursorX, cursorY, actorStep, actorFacing, spriteFrame);
					break;
				case 8:
					unit.drawAt(g, spriteSheet, cursorX, cursorY, actorStep, actorFacing, 11);
					break;
				default:
					break;
				}
			}
			drawEntities(cursorX, cursorY, actorFacing, g);
			switch(activeSoldier.state){
			case 1:
				activeSoldier.drawIdle(g, spriteSheet, spriteFrame);
				break;
			default:
				break;
			}
			updateCamera();
			if(keyPressed[1]){
				keyPressed[1] = false;
				listScroll = 0;
				nextScreen = 34;
			}
			if(enoughAp && !kegPlanted){
				if(hasKeg){
					g.setClip(centerX - (commandMenuImage.getWidth() >> 1), 60, 113, 28);
					g.drawImage(commandMenuImage, centerX - (commandMenuImage.getWidth() >> 1), -25, Graphics.TOP | Graphics.LEFT);
					drawText("BOMB", centerX - 13, 30, g);
				}
				g.setClip(centerX - (commandMenuImage.getWidth() >> 1), 86, 113, 30);
				g.drawImage(commandMenuImage, centerX - (commandMenuImage.getWidth() >> 1), 1, Graphics.TOP | Graphics.LEFT);
				drawText("SEARCH", centerX - 16, 60, g);
				g.setClip(centerX - (commandMenuImage.getWidth() >> 1), 114, 113, 30);
				g.drawImage(commandMenuImage, centerX - (commandMenuImage.getWidth() >> 1), 28, Graphics.TOP | Graphics.LEFT);
				drawText("EXIT", centerX - 10, 90, g);

				if(keyPressed[8]){ //up
					keyPressed[8] = false;
					// Up wraps to 2 past the lowest entry: 0 with a keg, 1 without.
					cursor--;
					if(hasKeg){
						if(cursor < 0){
							cursor = 2;
						}
					} else if(cursor < 1){
						cursor = 2;
					}
					log("cursor:" + cursor);
				}

				g.setColor(0x00FF0000);
				// Highlight row: cursor 1 gives y 56.
				g.drawRect(12, 26 + 30 * cursor, 104, 14);

				if(keyPressed[11]){ //down
					keyPressed[11] = false;
					cursor++;
					if(cursor > 2){
						if(hasKeg){
							cursor = 0;
						} else {
							cursor = 1;
						}
					}
					log("cursor:" + cursor);
				}

				if(keyPressed[14] || keyPressed[4]){
					keyPressed[14] = false;
					keyPressed[4] = false;
					// Starts the 1 s window in which "NOT ENOUGH AP" or "KEG PLANTED" stays up
					// before returning to screen 11.
					lastTickTime = currentTime();
					switch(cursor){
					case 0:
						//ACTION BOMB
						if(activeSoldier.actionPoints >= 20){
							for(byte c = 0; c < activeSoldier.itemSlots.length; c++){
								if(activeSoldier.itemSlots[c] == 21){
									activeSoldier.itemSlots[c] = 0;
									break;
								}
							}
							activeSoldier.actionPoints -= 20;
							Building b;
							// adjacentBuilding is 1-based. The mark goes one tile right of the
							// building's corner unless that column would reach mapWidth.
							if((b = (Building) buildings.elementAt(adjacentBuilding - 1)).x + 1 < mapWidth){
								map.kegMarks[b.y][b.x + 1] = true;
							} else {
								map.kegMarks[b.y][b.x] = true;
							}
							b.rigged = true;
							kegPlanted = true;
							break;
						}
						enoughAp = false;
						kegPlanted = false;
						break;

					case 1:
						//ACTION SEARCH
						if(activeSoldier.actionPoints >= activeSoldier.moveCost){
							activeSoldier.actionPoints -= activeSoldier.moveCost;
							Building b = (Building) buildings.elementAt(adjacentBuilding - 1);
							// Searching building 9 on level 3 completes the level once.
							// rescueState stops it from firing again.
							if(missionNumber == 3 && rescueState == 0 && b.id == 9){
								missionEndPhase = 1;
								lastTickTime = currentTime();
								rescueState = 1;
								nextScreen = 11;
								squadLost = false;
								break;
							}
							listScroll = 0;
							nextScreen = 34;
							break;
						}
						enoughAp = false;
						break;

					case 2:
						nextScreen = 11;
						break;

					default:
						break;
					}
				}
			}
			if(!enoughAp){
				g.setClip(centerX - (commandMenuImage.getWidth() >> 1), 86, 113, 30);
				g.drawImage(commandMenuImage, centerX - (commandMenuImage.getWidth() >> 1), 1, Graphics.TOP | Graphics.LEFT);
				drawText("NOT ENOUGH AP", 30, 36, g);
				if(currentTime() - lastTickTime > 1000){
					nextScreen = 11;
				}
			} else if(kegPlanted){
				g.setClip(centerX - (commandMenuImage.getWidth() >> 1), 86, 113, 30);
				g.drawImage(commandMenuImage, centerX - (commandMenuImage.getWidth() >> 1), 1, Graphics.TOP | Graphics.LEFT);
				drawText("KEG PLANTED", centerX - 30, 37, g);
				if(currentTime() - lastTickTime > 1000){
					nextScreen = 11;
				}
			}
		} catch(Exception e){
		}
	}

	// Lets the player point at a neighbouring soldier to trade items with.
	private void drawTradeSelect(Graphics g){
		g.setColor(0x005C7041);
		g.fillRect(0, 0, 128, 160);
		map.paint(g);
		activeSoldier = (Soldier) units.elementAt(activeIndex);
		cursorX = activeSoldier.tileX;
		cursorY = activeSoldier.tileY;
		actorStep = activeSoldier.stepFrame;
		actorFacing = activeSoldier.direction;
		pixelX = (cursorX << 5) + 8;
		pixelY = (cursorY << 5) + 8;
		updateCamera();
		g.setColor(0x00FF0000);
		g.setStrokeStyle(Graphics.SOLID);
		// Each cursor axis stays within -1..1. For dx 1 and dy 0 the box is drawn at (80, 48).
		g.drawRect(80 + (cursorDx << 5) - 32, 64 + (cursorDy << 5) + 16 - 32, 32, 32);
		drawSquad(g);
		if(keyPressed[10]){
			keyPressed[10] = false;
			cursorDx++;
			if(cursorDx >= 2){
				cursorDx = 1;
			}
		}
		if(keyPressed[11]){
			keyPressed[11] = false;
			cursorDy++;
			if(cursorDy >= 2){
				cursorDy = 1;
			}
		}
		if(keyPressed[9]){
			keyPressed[9] = false;
			cursorDx--;
			if(cursorDx <= -2){
				cursorDx = -1;
			}
		}
		if(keyPressed[8]){
			keyPressed[8] = false;
			cursorDy--;
			if(cursorDy <= -2){
				cursorDy = -1;
			}
		}
		drawText("SELECT SOLDIER", 4, 150, g);
		drawText("EXIT", 102, 150, g);
		drawText("MOVE THE CURSOR OVER", centerX - 56, 10, g);
		drawText("THE SOLDIER YOU WANT", centerX - 54, 20, g);
		drawText("TO TRADE ITEMS WITH", centerX - 49, 30, g);
		if(keyPressed[1] || keyPressed[4] || keyPressed[14]){
			keyPressed[1] = false;
			keyPressed[4] = false;
			keyPressed[14] = false;
			// Confirming on the soldier's own tile does nothing. findSoldier returning -1 means
			// no soldier is there.
			if(cursorDx != 0 || cursorDy != 0){
				selectedSoldier = (byte) findSoldier(activeSoldier.tileX + cursorDx, activeSoldier.tileY + cursorDy);
				switch(selectedSoldier){
				case -1:
					break;
				default:
					// The item list is reset before screen 36 so it opens at the top.
					listScroll = 0;
					panelCursor = 0;
					rowCursor = 0;
					nextScreen = 36;
					break;
				}
			}
		}
		if(keyPressed[3]){
			keyPressed[3] = false;
			nextScreen = 11;
			// The cursor is re-centred so the next trade selection starts on the active soldier.
			cursorDx = 0;
			cursorDy = 0;
		}
	}

    /**
     * Scratch try counter for randomOpenDirection.
     */
    private static byte tileSearchTries;

    /**
     * 1-based index of the building shown on the house screen.
     */

    private void drawSwapScreen(Graphics g) {
        // unit is re-read every frame because findSoldier and randomOpenDirection overwrite the
        // same field while scanning the squad.
        unit = (Soldier) units.elementAt(selectedSoldier);

        g.setColor(0x1b1680);
        g.fillRect(0, 0,
                128,
                160);

        // Background
        g.drawImage(storeBackground, 0, 0, 20);

        // TOP BORDER
        g.drawImage(borderTop, 0, 0, 20);

        // Inventory slot frames, three per panel; 20 = TOP | LEFT anchor
        g.drawImage(slotFrame, 0, 44, 20);
        g.drawImage(slotFrame, 0, 69, 20);
        g.drawImage(slotFrame, 0, 94, 20);

        // Right panel slots
        g.drawImage(slotFrame, 66, 44, 20);
        g.drawImage(slotFrame, 66, 69, 20);
        g.drawImage(slotFrame, 66, 94, 20);

        // Centre icon
        g.drawImage(portraitFrameRight, 37, 27, 20);

        // Active soldier's portrait
        g.drawImage(portraitFrame, 6, 15, 20);
        // Clip to the portrait and shift the face strip so only this soldier's face shows
        g.setClip(6 + 4, 15 + 1, 14, 20);
        // The face strip holds one 14-pixel face per soldier, and the shifts add up to faceIndex
        // * 14, plus 1. For faceIndex 2 the strip starts at 10 - 29 = -19, so only that face
        // falls inside the 14-wide clip at x 10.
        g.drawImage(faceIcons, 10 - ((activeSoldier.faceIndex << 3) + (activeSoldier.faceIndex << 2)
                + (activeSoldier.faceIndex << 1) + 1), 16, 20);
        // Name
        drawText(activeSoldier.name, 35, 19, g); // For left panel frame

        g.setClip(106, 29, 14, 20);
        // Same 14-pixel face spacing as the left portrait, measured from x 106. For faceIndex 1
        // the strip starts at 106 - 15 = 91.
        g.drawImage(faceIcons, 106 - ((unit.faceIndex << 3) + (unit.faceIndex << 2) + (unit.faceIndex << 1) + 1),
                29, 20);
        drawText(unit.name, 42, 34, g);

        drawText("EXIT", 2, 152, g);
        drawText("SWAP", 100, 152, g);
        g.setColor(0xff0000);

        // Selection cursor
        if (panelCursor == 0) {
            // Any row value other than 0 or 32 draws on the third row.
            if (rowCursor == 0)
                g.drawRect(16, 47, 42, 16);
            else if (rowCursor == 32)
                g.drawRect(16, 72, 42, 16);
            else
                g.drawRect(16, 97, 42, 16);
        } else { // right panel
            if (rowCursor == 0)
                g.drawRect(80, 47, 42, 16);
            else if (rowCursor == 32)
                g.drawRect(80, 72, 42, 16);
            else
                g.drawRect(80, 97, 42, 16);
        }
        //////// ITEM IMAGES//////////
        // Item strips: indexes 0-7 small, 8-10 medium, 11-20 large
        // Active soldier's items
        for (byte i = 0; i < activeSoldier.itemSlots.length; i++) {
            switch (activeSoldier.itemSlots[i]) {
                case 0: // No item
                    break;
                default:
                    // Stored item values are the weapons index plus 1, so that 0 can mean an empty
                    // slot. Values above 21 get a name but no icon.
                    byte index = (byte) (activeSoldier.itemSlots[i] - 1);
                    drawText("1", 5, 52 + (i * 25), g);
                    if (index >= 0 && index <= 7) {
                        g.setClip(14, (i - listScroll) * 25 + 49, 27, 15);
                        // Small items are 27 pixels apart in the strip. Index 3 starts the strip
                        // at 14 - 81 = -67, leaving only that item inside the clip.
                        g.drawImage(equipmentImage, 14 - (index) * 27, i * 25 + 49, 20);
                    } else if (index >= 8 && index <= 10) {
                        g.setClip(30, (i - listScroll) * 25 + 49, 24, 22);
                        // Medium items are 24 pixels apart, starting at index 8. Index 9 starts
                        // the strip at 30 - 24 = 6.
                        g.drawImage(itemTiles, 30 - ((index - 8) * 24), i * 25 + 49, 20);
                    } else if (index >= 11 && index <= 20) {
                        g.setClip(14, (i - listScroll) * 25 + 49, 44, 25);
                        // Large items are 44 pixels apart, starting at index 11. Index 12 starts
                        // the strip at 14 - 44 = -30.
                        g.drawImage(weaponTiles, 14 - ((index - 11) * 44), i * 25 + 49, 20);
                    }
                    break;
            }
        }
        for (byte i = 0; i < unit.itemSlots.length; i++) {
            switch (unit.itemSlots[i]) {
                case 0: // No item
                    break;
                default:
                    int index = unit.itemSlots[i] - 1;
                    drawText("1", 69, 52 + (i * 25), g);
                    if (index >= 0 && index <= 7) {
                        g.setClip(80, (i - listScroll) * 25 + 49, 27, 15);
                        g.drawImage(equipmentImage, 80 - index * 27, i * 25 + 49, 20);
                    } else if (index >= 8 && index <= 10) {
                        g.setClip(91, (i - listScroll) * 25 + 49, 24, 22);
                        g.drawImage(itemTiles, 91 - ((index - 8) * 24), i * 25 + 49, 20);
                    } else if (index >= 11 && index <= 20) {
                        g.setClip(80, (i - listScroll) * 25 + 49, 44, 25);
                        g.drawImage(weaponTiles, 80 - ((index - 11) * 44), i * 25 + 49, 20);
                    }
                    break;
            }
        }
        // Name of the item under the cursor
        switch (panelCursor) {
            case 0: // Left panel
                switch (rowCursor) {
                    case 0:
                        // Names are read from slots 0 to 2, so every itemSlots array shown here
                        // needs at least three entries.
                        if (activeSoldier.itemSlots[0] > 0)
                            drawText(weapons[activeSoldier.itemSlots[0] - 1].name, 18, 4, g);
                        break;
                    case 32:
                        if (activeSoldier.itemSlots[1] > 0)
                            drawText(weapons[activeSoldier.itemSlots[1] - 1].name, 18, 4, g);
                        break;
                    case 64:
                        if (activeSoldier.itemSlots[2] > 0)
                            drawText(weapons[activeSoldier.itemSlots[2] - 1].name, 18, 4, g);
                        break;
                    default:
                        break;
                }
                break;
            case 82:
                switch (rowCursor) {
                    case 0:
                        if (unit.itemSlots[0] > 0)
                            drawText(weapons[unit.itemSlots[0] - 1].name, 18, 4, g);
                        break;
                    case 32:
                        if (unit.itemSlots[1] > 0)
                            drawText(weapons[unit.itemSlots[1] - 1].name, 18, 4, g);
                        break;
                    case 64:
                        if (unit.itemSlots[2] > 0)
                            drawText(weapons[unit.itemSlots[2] - 1].name, 18, 4, g);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // Key responses
        if (keyPressed[10]) {// next panel
            keyPressed[10] = false;
            // panelCursor only takes the values 0 and 82. 0 + 82 gives 82, and 82 + 82 = 164,
            // which is past 118 and wraps back to 0.
            panelCursor = panelCursor + 82;
            if (panelCursor > 118) {
                panelCursor = 0;
            }
        }
        if (keyPressed[9]) {// previous panel
            keyPressed[9] = false;
            // 82 - 82 gives 0, and 0 - 82 is negative, which wraps to 82.
            panelCursor = panelCursor - 82;
            if (panelCursor < 0) {
                panelCursor = 82;
            }
        }
        if (keyPressed[11]) {// next row
            keyPressed[11] = false;
            // Rows step 0, 32, 64 and wrap in both directions. The cursor and name lookups rely on
            // exactly these three values.
            rowCursor = rowCursor + 32;
            if (rowCursor > 64) {
                rowCursor = 0;
            }
        }
        if (keyPressed[8]) {// previous row
            keyPressed[8] = false;
            rowCursor = rowCursor - 32;
            if (rowCursor < 0) {
                rowCursor = 64;
            }
        }
        // Three different keys trigger the swap. All three flags are cleared so that a single
        // press acts only once.
        if (keyPressed[3] || keyPressed[4] || keyPressed[14]) {// Swap the selected item

            keyPressed[3] = false;
            keyPressed[4] = false;
            keyPressed[14] = false;
            if (panelCursor == 0 && rowCursor == 0) {
                // First empty slot of the other soldier, or the last slot
                byte i = 0;
                // The bound is tested before the element, so a full inventory stops at length
                // instead of reading past the end.
                while (i < unit.itemSlots.length && unit.itemSlots[i] != 0) {
                    ++i;
                }
                // If the other soldier is full, the last slot is used, so the items trade places
                // and none is lost. This needs a non-empty itemSlots, because an empty one would
                // give index -1.
                if (i >= unit.itemSlots.length)
                    --i;
                byte temp = activeSoldier.itemSlots[0];
                // If both the source and the target slot are empty, this swaps 0 with 0 and
                // nothing changes.
                activeSoldier.itemSlots[0] = unit.itemSlots[i];
                unit.itemSlots[i] = temp;
            } else if (panelCursor == 0 && rowCursor == 32) {
                byte i = 0;
                while (i < unit.itemSlots.length && unit.itemSlots[i] != 0) {
                    ++i;
                }
                if (i >= unit.itemSlots.length)
                    --i;
                byte temp = activeSoldier.itemSlots[1];
                activeSoldier.itemSlots[1] = unit.itemSlots[i];
                unit.itemSlots[i] = temp;
            } else if (panelCursor == 0 && rowCursor == 64) {
                byte i = 0;
                while (i < unit.itemSlots.length && unit.itemSlots[i] != 0) {
                    ++i;
                }
                if (i >= unit.itemSlots.length)
                    --i;
                byte temp = activeSoldier.itemSlots[2];
                activeSoldier.itemSlots[2] = unit.itemSlots[i];
                unit.itemSlots[i] = temp;
            }
            // Move from the right panel to the active soldier
            if (panelCursor == 82 && rowCursor == 0) {
                moveToActive(0);
            } else if (panelCursor == 82 && rowCursor == 32) {
                moveToActive(1);
            } else if (panelCursor == 82 && rowCursor == 64) {
                moveToActive(2);
            }
            log("Soldier Inventory 1:" + activeSoldier.itemSlots[0]);
            log("Soldier Inventory 2:" + activeSoldier.itemSlots[1]);
            log("Soldier Inventory 3:" + activeSoldier.itemSlots[2]);
        }

        if (keyPressed[1]) {// exit
            keyPressed[1] = false;
            // This only requests screen 11; the switch itself happens wherever nextScreen is read.
            nextScreen = 11;
        }
    }

    /**
     * Moves the other soldier's slot i into the active soldier's first empty slot. If the active
     * soldier is full, it trades with their last slot instead. Returns false and changes nothing
     * when slot i is empty.
     */
    private boolean moveToActive(int i) {
        if (unit.itemSlots[i] == 0)
            return false; // empty source slot, nothing to move
        // find the first empty slot in the active soldier
        byte j = 0;
        while (j < activeSoldier.itemSlots.length && activeSoldier.itemSlots[j] != 0) {
            ++j;
        }
        // swap source item with active soldier's first empty slot
        byte temp = unit.itemSlots[i];
        if (j >= activeSoldier.itemSlots.length)
            --j; // inventory full, swap with the last slot
        unit.itemSlots[i] = activeSoldier.itemSlots[j];
        activeSoldier.itemSlots[j] = temp;
        return true;
    }

    // Index of the soldier on the given tile, or -1
    private int findSoldier(int tileX, int tileY) {
        for (byte u = 0; u < squadSize; u++) {
            // This overwrites the unit field, which is also the swap partner. On a miss it is left
            // holding the last squad member checked.
            unit = (Soldier) units.elementAt(u);
            if (unit.tileX == tileX && unit.tileY == tileY) {
                return u;
            }
        }
        return -1;
    }

    private void drawHouseScreen(Graphics g) {

        // adjacentBuilding is a 1-based index into buildings, so it must be at least 1 while this
        // screen is shown.
        Building house = (Building) buildings.elementAt(adjacentBuilding - 1);
        g.setColor(0x1b1680);
        g.fillRect(0, 0,
                128,
                160);

        // Background
        g.drawImage(storeBackground, 0, 0, 20);

        // TOP BORDER
        g.drawImage(borderTop, 0, 0, 20);

        // Inventory slot frames, three per panel; 20 = TOP | LEFT anchor
        g.drawImage(slotFrame, 0, 44, 20);
        g.drawImage(slotFrame, 0, 69, 20);
        g.drawImage(slotFrame, 0, 94, 20);

        // Right panel slots
        g.drawImage(slotFrame, 66, 44, 20);
        g.drawImage(slotFrame, 66, 69, 20);
        g.drawImage(slotFrame, 66, 94, 20);

        // Centre icon
        g.drawImage(portraitFrameRight, 37, 27, 20);

        // Active soldier's portrait
        g.drawImage(portraitFrame, 6, 15, 20);
        // Clip to the portrait and shift the face strip so only this soldier's face shows
        g.setClip(6 + 4, 15 + 1, 14, 20);
        g.drawImage(faceIcons, 10 - ((activeSoldier.faceIndex << 3) + (activeSoldier.faceIndex << 2)
                + (activeSoldier.faceIndex << 1) + 1), 16, 20);
        // Name
        drawText(activeSoldier.name, 35, 19, g); // For left panel frame

        drawText("HOUSE", 42, 34, g);
        g.setClip(106, 29, 14, 20);
        // The house has no soldier behind it, so the strip is drawn at a fixed offset instead of
        // one picked by faceIndex.
        g.drawImage(faceIcons, -9, 29, 20);
        drawText("EXIT", 2, 152, g);
        drawText("SWAP", 100, 152, g);
        g.setColor(0xff0000);

        // Selection cursor
        if (panelCursor == 0) {
            if (rowCursor == 0)
                g.drawRect(16, 47, 42, 16);
            else if (rowCursor == 32)
                g.drawRect(16, 72, 42, 16);
            else
                g.drawRect(16, 97, 42, 16);
        } else { // right panel
            if (rowCursor == 0)
                g.drawRect(80, 47, 42, 16);
            else if (rowCursor == 32)
                g.drawRect(80, 72, 42, 16);
            else
                g.drawRect(80, 97, 42, 16);
        }
        //////// ITEM IMAGES//////////
        // Item strips: indexes 0-7 small, 8-10 medium, 11-20 large
        // Active soldier's items
        for (byte i = 0; i < activeSoldier.itemSlots.length; i++) {
            switch (activeSoldier.itemSlots[i]) {
                case 0: // No item
                    break;
                default:
                    byte index = (byte) (activeSoldier.itemSlots[i] - 1);
                    drawText("1", 5, 52 + (i * 25), g);
                    if (index >= 0 && index <= 7) {
                        g.setClip(14, (i - listScroll) * 25 + 49, 27, 15);
                        g.drawImage(equipmentImage, 14 - (index) * 27, i * 25 + 49, 20);
                    } else if (index >= 8 && index <= 10) {
                        g.setClip(30, (i - listScroll) * 25 + 49, 24, 22);
                        g.drawImage(itemTiles, 30 - ((index - 8) * 24), i * 25 + 49, 20);
                    } else if (index >= 11 && index <= 20) {
                        g.setClip(14, (i - listScroll) * 25 + 49, 44, 25);
                        g.drawImage(weaponTiles, 14 - ((index - 11) * 44), i * 25 + 49, 20);
                    }
                    break;
            }
        }
        // The name lookup below reads items 0 to 2, so a building needs at least three item slots.
        for (byte i = 0; i < house.items.length; i++) {
            switch (house.items[i]) {
                case 0: // No item
                    break;
                default:
                    byte index = (byte) (house.items[i] - 1);
                    switch (house.items[i]) {// Has item
                        case 0:
                            break;
                        default:
                            drawText("1", 69, 52 + (i * 25), g);
                            if (index >= 0 && index <= 7) {
                                g.setClip(80, (i - listScroll) * 25 + 49, 27, 15);
                                g.drawImage(equipmentImage, 80 - index * 27, i * 25 + 49, 20);
                            } else if (index >= 8 && index <= 10) {
                                g.setClip(91, (i - listScroll) * 25 + 49, 24, 22);
                                g.drawImage(itemTiles, 91 - ((index - 8) * 24), i * 25 + 49, 20);
                            } else if (index >= 11 && index <= 20) {
                                g.setClip(80, (i - listScroll) * 25 + 49, 44, 25);
                                g.drawImage(weaponTiles, 80 - ((index - 11) * 44), i * 25 + 49, 20);
                            }
                    }
            }
        }
        // Name of the item under the cursor; remember it for the tooltip
        switch (panelCursor) {
            case 0: // Left panel
                switch (rowCursor) {
                    case 0:
                        if (activeSoldier.itemSlots[0] > 0) {
                            drawText(weapons[activeSoldier.itemSlots[0] - 1].name, 18, 4, g);
                            // The tooltip below reads the weapon index from here, and -1 means the
                            // row is empty. If panelCursor is neither 0 nor 82, the previous value
                            // is kept.
                            tooltipItem = (byte) (activeSoldier.itemSlots[0] - 1);
                        } else {
                            tooltipItem = -1;
                        }
                        break;
                    case 32:
                        if (activeSoldier.itemSlots[1] > 0) {
                            drawText(weapons[activeSoldier.itemSlots[1] - 1].name, 18, 4, g);
                            tooltipItem = (byte) (activeSoldier.itemSlots[1] - 1);
                        } else {
                            tooltipItem = -1;
                        }
                        break;
                    case 64:
                        if (activeSoldier.itemSlots[2] > 0) {
                            drawText(weapons[activeSoldier.itemSlots[2] - 1].name, 18, 4, g);
                            tooltipItem = (byte) (activeSoldier.itemSlots[2] - 1);
                        } else {
                            tooltipItem = -1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 82:
                switch (rowCursor) {
                    case 0:
                        if (house.items[0] > 0) {
                            drawText(weapons[house.items[0] - 1].name, 18, 4, g);
                            tooltipItem = (byte) (house.items[0] - 1);
                        } else
                            tooltipItem = -1;
                        break;
                    case 32:
                        if (house.items[1] > 0) {
                            drawText(weapons[house.items[1] - 1].name, 18, 4, g);
                            tooltipItem = (byte) (house.items[1] - 1);
                        } else
                            tooltipItem = -1;
                        break;
                    case 64:
                        if (house.items[2] > 0) {
                            drawText(weapons[house.items[2] - 1].name, 18, 4, g);
                            tooltipItem = (byte) (house.items[2] - 1);
                        } else
                            tooltipItem = -1;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // The tooltip shows only while tooltipShown is set, and every cursor move sets it.
        if (tooltipItem > -1 && tooltipShown) {
            // Item details tooltip, hidden three seconds after the last cursor move
            g.drawImage(tableLongImage, centerX - (tableLongImage.getWidth() >> 1), 90, 20);
            drawText(weapons[tooltipItem].description, 5, 95, g);
            drawText(weapons[tooltipItem].descriptionLine2, 5, 104, g);
            drawText(weapons[tooltipItem].descriptionLine3, 80, 95, g);
            drawText("AP NEEDED: " + weapons[tooltipItem].actionCost, 55, 104, g);
            // Checked after drawing, so the tooltip's last frame is still shown. It hides once
            // 3000 ms pass with no cursor move.
            if (currentTime() - lastTickTime > 3000L)
                tooltipShown = false;
        }
        // Key responses
        if (keyPressed[10]) {// next panel
            keyPressed[10] = false;
            panelCursor = panelCursor + 82;
            if (panelCursor > 118) {
                panelCursor = 0;
            }
            // Every cursor move restarts the tooltip's three-second timer.
            tooltipShown = true;
            lastTickTime = currentTime();
        }
        if (keyPressed[9]) {// previous panel
            keyPressed[9] = false;
            panelCursor = panelCursor - 82;
            if (panelCursor < 0) {
                panelCursor = 82;
            }
            tooltipShown = true;
            lastTickTime = currentTime();
        }
        if (keyPressed[11]) {// next row
            keyPressed[11] = false;
            rowCursor = rowCursor + 32;
            if (rowCursor > 64) {
                rowCursor = 0;
            }
            tooltipShown = true;
            lastTickTime = currentTime();
        }
        if (keyPressed[8]) {// previous row
            keyPressed[8] = false;
            rowCursor = rowCursor - 32;
            if (rowCursor < 0) {
                rowCursor = 64;
            }
            tooltipShown = true;
            lastTickTime = currentTime();
        }
        if (keyPressed[3] || keyPressed[4] || keyPressed[14]) {// Swap the selected item

            keyPressed[3] = false;
            keyPressed[4] = false;
            keyPressed[14] = false;
            if (panelCursor == 0 && rowCursor == 0) {
                // First empty slot of the house, or the last slot
                byte i = 0;
                while (i < house.items.length && house.items[i] != 0) {
                    ++i;
                }
                if (i >= house.items.length)
                    --i;
                byte temp = activeSoldier.itemSlots[0];
                activeSoldier.itemSlots[0] = house.items[i];
                house.items[i] = temp;
            } else if (panelCursor == 0 && rowCursor == 32) {
                byte i = 0;
                while (i < house.items.length && house.items[i] != 0) {
                    ++i;
                }
                if (i >= house.items.length)
                    --i;
                byte temp = activeSoldier.itemSlots[1];
                activeSoldier.itemSlots[1] = house.items[i];
                house.items[i] = temp;
            } else if (panelCursor == 0 && rowCursor == 64) {
                byte i = 0;
                while (i < house.items.length && house.items[i] != 0) {
                    ++i;
                }
                if (i >= house.items.length)
                    --i;
                byte temp = activeSoldier.itemSlots[2];
                activeSoldier.itemSlots[2] = house.items[i];
                house.items[i] = temp;
            }
            // Move from the house to the active soldier
            if (panelCursor == 82 && rowCursor == 0) {
                takeFromHouse(0);
            } else if (panelCursor == 82 && rowCursor == 32) {
                takeFromHouse(1);
            } else if (panelCursor == 82 && rowCursor == 64) {
                takeFromHouse(2);
            }
            log("Soldier Inventory 1:" + activeSoldier.itemSlots[0]);
            log("Soldier Inventory 2:" + activeSoldier.itemSlots[1]);
            log("Soldier Inventory 3:" + activeSoldier.itemSlots[2]);
        }

        if (keyPressed[1]) {// exit
            keyPressed[1] = false;
            nextScreen = 11;
        }
    }

    /**
     * Same rule as moveToActive, with the building at adjacentBuilding - 1 as the source.
     */
    private boolean takeFromHouse(int i) {
        Building house = (Building) buildings.elementAt(adjacentBuilding - 1);
        if (house.items[i] == 0)
            return false;
        byte j = 0;
        while (j < activeSoldier.itemSlots.length && activeSoldier.itemSlots[j] != 0) {
            ++j;
        }
        if (j >= activeSoldier.itemSlots.length)
            --j;
        byte temp = activeSoldier.itemSlots[j];
        activeSoldier.itemSlots[j] = house.items[i];
        house.items[i] = temp;
        return true;
    }

    private static void resetUnits() {
        // Only the first squadSize entries of units are reset, even if the vector holds more.
        for (byte u = 0; u < squadSize; u++) {
            ((Soldier) units.elementAt(u)).actionPoints = 25;
        }
        for (byte e = 0; e < enemies.length; e++) {
            // Every enemy gets the same value, enemyActionPoints, as its actionPoints.
            enemies[e].actionPoints = enemyActionPoints;
        }
    }

    private int stepCurrentRedcoat(int dir) {
        // The direction codes match randomOpenDirection: 1 is +X, 2 is +Y, 3 is -X and 4 is -Y.
        // Its result can be passed straight in, and any other code, including its 0, moves nothing
        // and returns 0.
        switch (dir) {
            case D_RIGHT:
                currentRedcoat.tileX = currentRedcoat.tileX + 1;
                break;
            case D_DOWN:
                currentRedcoat.tileY = currentRedcoat.tileY + 1;
                break;
            case D_LEFT:
                currentRedcoat.tileX = currentRedcoat.tileX - 1;
                break;
            case D_UP:
                currentRedcoat.tileY = currentRedcoat.tileY - 1;
                break;
            default:
                dir = 0;
                break;
        }
        return dir;
    }

    // Random direction (1-4) to a free tile next to the given X Y, or 0 when the tries run out
    private byte randomOpenDirection(int startX, int startY) {
        // tileSearchTries counts the tries and is reset on every call. On the 33rd try it
        // reaches 33 and the result is forced to 0, even if that try found a free tile.
        byte dir = 0;
        int x = 0, y = 0;
        boolean found = false;
        tileSearchTries = 0;
        while (!found) {
            x = startX;
            y = startY;
            dir = (byte) (randomInt(1, 4));
            // Each try starts as accepted, and any of the checks below can reject it. A value
            // outside 1-4 leaves x and y on the start tile itself.
            found = true;
            switch (dir) {
                case D_RIGHT:
                    x = startX + 1;
                    found = true;
                    break;
                case D_DOWN:
                    y = startY + 1;
                    found = true;
                    break;
                case D_LEFT:
                    x = startX - 1;
                    found = true;
                    break;
                case D_UP:
                    y = startY - 1;
                    found = true;
                    break;
                default:
                    break;
            }
            for (byte u = 0; u < squadSize; u++) {
                unit = (Soldier) units.elementAt(u);
                if (x == unit.tileX && y == unit.tileY) {
                    found = false;
                }
            }
            // Map tiles with a value of 8 or less count as blocked.
            if (map.tiles[y][x] <= 8) {
                found = false;
            }
            for (byte e = 0; e < enemies.length; e++) {
                if (x == enemies[e].tileX && y == enemies[e].tileY) {
                    found = false;
                }
            }
            // Only tiles strictly inside the map are accepted: x from 1 to mapWidth - 1 and y from
            // 1 to mapHeight - 1.
            if (x >= mapWidth || x <= 0) {
                found = false;
            }
            if (y >= mapHeight || y <= 0) {
                found = false;
            }
            tileSearchTries++;
            if (tileSearchTries > 32) {
                found = true;
                dir = 0;// give up: no direction
            }

        }
        return dir;
    }

    private void drawHud(Graphics g) {
        // Soldier HUD
        g.setClip(6, 6, 17, 16);
        // Here each face is stepped 15 pixels inside a 17-wide clip. For faceIndex 2 the strip
        // starts at 6 - 30 = -24.
        g.drawImage(faceIcons, 6 - (activeSoldier.faceIndex * 15), 6, 20);
        // HUD
        g.setClip(0, 0, 128, 160);
        g.drawImage(characterBarImage, 0, 0, 20);
        g.setColor(0xffffff);
        // Bar lengths are halved into pixels, so a value of 60 draws 30 pixels. The white length
        // comes from maxHitPoints, and hitPoints is layered over it in three shades.
        g.fillRect(31, 6, activeSoldier.maxHitPoints >> 1, 5);
        g.setColor(0x660000);
        g.fillRect(31, 6, activeSoldier.hitPoints >> 1, 5);
        g.setColor(0x993333);
        g.fillRect(31, 7, activeSoldier.hitPoints >> 1, 3);
        g.setColor(0xcc6666);
        g.drawLine(31, 8, 31 + (activeSoldier.hitPoints >> 1), 8);
        // Second bar
        g.setColor(0xffffff);
        // Same layering as the first bar: morale[0] sets the white length and morale[1] the
        // coloured part.
        g.fillRect(31, 12, activeSoldier.morale[0] >> 1, 5);
        g.setColor(0x330066);
        g.fillRect(31, 12, activeSoldier.morale[1] >> 1, 5);
        g.setColor(0x663399);
        g.fillRect(31, 13, activeSoldier.morale[1] >> 1, 3);
        g.setColor(0x9966cc);
        g.drawLine(31, 14, 31 + (activeSoldier.morale[1] >> 1), 14);
        // selectedItemSlot selects the held slot and must stay within itemSlots. The slot number
        // is shown 1-based.
        switch (activeSoldier.itemSlots[activeSoldier.selectedItemSlot]) {
            case 0: // empty slot
                drawText((activeSoldier.selectedItemSlot + 1) + " EMPTY", 64, 6, g);
                break;
            default:
                byte index = activeSoldier.itemSlots[activeSoldier.selectedItemSlot];
                drawText(weapons[index - 1].name, 88, 10, g);
                // Icon of the held item, picked from the strip that matches its id
                if (weapons[index - 1].id >= 0 && weapons[index - 1].id <= 8) {
                    g.setClip(62, 4, 27, 15);
                    g.drawImage(equipmentImage, 62 - ((weapons[index - 1].id - 1) * 27), 4, 20);
                } else if (weapons[index - 1].id >= 9 && weapons[index - 1].id <= 11) {
                    g.setClip(65, 2, 24, 22);
                    g.drawImage(itemTiles, 65 - ((weapons[index - 1].id - 9) * 24), 2, 20);
                } else if (weapons[index - 1].id >= 12 && weapons[index - 1].id <= 21) {
                    g.setClip(59, 2, 44, 25);
                    g.drawImage(weaponTiles, 59 - ((weapons[index - 1].id - 12) * 44), 2, 20);
                }
                break;
        }
    }


	private static byte resourceCounter2 = 0;

	private static boolean canShoot = false;
	private static byte currentMenu = 0;
	private static boolean soundPreferenceSet;
	private static byte gameMode;
	private byte channelHopDir;

	private static byte actionCount;
	private static int frameRate;
	private static int drawX;
	private static int drawY;



	
	


	private void drawEntities(int tileX, int tileY, int facing, Graphics graphics) {


		switch( targetMode ) {

			case 0:
				
				enemyVisible = 0;

				for( byte index = 0; index < enemies.length; index ++ ) {

					activeSoldier.enemyInSight[ index ] = false;

					if( hasLineOfSight( tileX, tileY, enemies[index].tileX, enemies[index].tileY, facing ) ) {

						graphics.setColor( 0xff0000 );
						graphics.setClip( 0, 0, 128, 160 ); 

						// Tiles are 32 pixels and the viewed tile sits at (96, 80). An enemy two
						// tiles east is drawn at x 160.
						drawX = 96 + ((enemies[index].tileX - tileX) <<5);
						drawY = 80 + ((enemies[index].tileY - tileY) <<5);


						switch(enemies[index].animationState){
							case 8:
								enemies[index].drawAt( graphics,enemySprites, tileX ,tileY, actorStep, facing, 7  );
								break;
							default:
								enemyVisible = 1;
								graphics.setStrokeStyle(Graphics.DOTTED);
								graphics.drawLine(centerX, centerY-4, drawX-32, (drawY+16)-32); 
								enemies[ index ].drawAt( graphics,enemySprites, tileX ,tileY, actorStep, facing, spriteFrame  );
								break;
						}
						activeSoldier.enemyInSight[ enemies[index].id ] = true;
					}
				}

				break;

			case 1:
				
				graphics.setColor( 0xff0000 );
				graphics.setClip( 0, 0, 128, 160 ); 

				drawX = 96 + ((activeSoldier.tileX - tileX) <<5);
				drawY = 80 + ((activeSoldier.tileY - tileY) <<5);
				switch(actionCount){

					case 0:
						graphics.setStrokeStyle(Graphics.DOTTED);
						graphics.drawLine(centerX, centerY-4, drawX-32, (drawY+16)-32); 

						break;

					default:
						break;
				}


				switch(currentRedcoat.animationState){
					case 6:
						currentRedcoat.drawAt(graphics, enemySprites, tileX, tileY, actorStep, facing, animFrame );
						break;
					case 7:
						currentRedcoat.drawAt(graphics, enemySprites, tileX, tileY, actorStep, facing, animFrame );
							break;
					case 8:// Redcoat Dead
						currentRedcoat.drawAt(graphics, enemySprites, tileX, tileY, actorStep, facing, 4 );
						break;
					default:
						currentRedcoat.drawAt(graphics, enemySprites, tileX, tileY, actorStep, facing, spriteFrame );
						break;

				}

				frameCounter ++;
				// Every 51 calls, spriteFrame flips between 0 and 1 and animFrame steps once.
				if( frameCounter > 50 ) {
					spriteFrame++;
					frameCounter = 0;

					animFrame ++;

					spriteFrame %= 2;
				}
				break;
		}
	}

	private void playCombatSound(){

		if (soundOn) {
			// turnPhase 0 is the enemy's action, whose sound comes from attackType. 1 is the
			// soldier's action, where meleeAttack selects melee.
			switch (turnPhase) {
				case 0:
					switch (attackType){
						case 0:
							playSound(musketSound);
							log("Redcoat Musket sound");
							break;
						case 1:
							playSound(meleeSound);
							log("Redcoat Melee sound");
							break;
					}
					break;
				case 1:
					if (meleeAttack) {
						playSound(meleeSound);
						log("Patriot Melee sound");
					} else {
						playSound(musketSound);
						log("Patriot Musket sound");
					}
					break;
			}
		}
	}	
	private void drawBattleView( Graphics graphics ) {

		graphics.setColor( 0x5C7041 );
		graphics.fillRect( 0, 0, 128, 160 );

		map.paint( graphics );
		
		
		graphics.setClip( 0, 0, 128, 160 );

		pixelX = (cursorX <<5)+8;
		pixelY = (cursorY <<5)+8;

		drawSquad(graphics);
		drawEntities( cursorX, cursorY, actorFacing, graphics );

		int tempDrawX = (currentRedcoat.tileX - cursorX)<<5;
		int tempDrawY = (currentRedcoat.tileY - cursorY)<<5;

		int tempX = 80 +tempDrawX;
		int tempY = 64+ tempDrawY;
		
		for( byte index1 = 0; index1 < enemies.length; index1 ++ ) {

			activeSoldier.enemyInSight[ index1 ] = false;
			if( hasLineOfSight( cursorX, cursorY, enemies[index1].tileX, enemies[index1].tileY, actorFacing ) ) {

				graphics.setColor( 0xff0000 );
				graphics.setClip( 0, 0, 128, 160 ); 

				drawX = 96 + ((enemies[index1].tileX - cursorX) <<5);
				drawY = 80 + ((enemies[index1].tileY - cursorY) <<5);


				switch(enemies[index1].animationState){
						case 8:
							// Redcoat Dead  
							enemies[index1].drawAt( graphics,enemySprites, cursorX ,cursorY, actorStep, actorFacing, 7  );
							break;
						default:
							enemies[index1].drawAt( graphics,enemySprites, cursorX ,cursorY, actorStep, actorFacing, 0  );
							break;
					}
					
				}
		}
			
			
		// The banner rises one pixel per 200 ms. Because lastTickTime resets every 500 ms, it
		// rises by at most 2 pixels before dropping back.
		drawText( bannerText, tempX , tempY-(int)((currentTime() - lastTickTime) / 200), graphics);

		if( (currentTime() - lastTickTime) > 500 ) 
		{
			lastTickTime = currentTime();

			animFrame++;

		}

			// animationState acts as a state code here, and 8 is dead. State 6 ends after
			// animFrame passes 6, about 3.5 s, pays 1 gold and drops to state 1.
			if (currentRedcoat.animationState == 6) 
			{
				if( animFrame > 6 ) 
				{
					targetMode = 0;
					nextScreen = 11;

					animFrame = 0;
					gold++;
					currentRedcoat.animationState =1;
				}
			} 
			else 
			{
				if (currentRedcoat.animationState == 1) 
				{
					if( animFrame > 2) 
					{
						targetMode = 0;
						nextScreen = 11;
						animFrame = 0;
					}
				}
				else 
				{
					if (currentRedcoat.animationState == 7) 
					{
						drawText( "DIE NOW!!!", 80 , 128, graphics);
						if( animFrame > 7 ) 
						{
							targetMode = 0;
							nextScreen = 11;
							animFrame = 0;
							currentRedcoat.actionPoints =0;
							currentRedcoat.animationState =8;

							// For the kill bonus, a roll of 0..80 at or below luck pays 12
							// gold, otherwise 6.
							if (randomInt(0, 80) <= activeSoldier.luck) 
							{
								gold = gold+12;
							} 
							else 
							{
								gold = gold+6;
							}
							log("You now have "+gold+" gold");
						}
					}
				}
			}

		updateCamera();

	}

	private void drawTurnScene( Graphics graphics ) {



		graphics.setColor( 0x5C7041 );
		graphics.fillRect( 0, 0, 128, 160 );

		
		map.paint( graphics );

		graphics.setClip( 0, 0, 128, 160 );
		drawSoldiers(graphics);

		enemyVisible = 0;
		for( byte index = 0; index < enemies.length; index ++ ) {

			activeSoldier.enemyInSight[ index ] = false;
			// currentRedcoat is overwritten on each pass. After the loop it is the last enemy
			// until it is reassigned from targetIndex below.
			currentRedcoat =enemies[index];
			if( hasLineOfSight( cursorX, cursorY, currentRedcoat.tileX, currentRedcoat.tileY, actorFacing ) ) {

				graphics.setColor( 0xff0000 );
				graphics.setClip( 0, 0, 128, 160 ); 

				drawX = 96 + ((currentRedcoat.tileX - cursorX) <<5);
				drawY = 80 + ((currentRedcoat.tileY - cursorY) <<5);


				switch(currentRedcoat.animationState){
					case 8:
						// Redcoat Dead 
						currentRedcoat.drawAt( graphics,enemySprites, cursorX ,cursorY, actorStep, actorFacing, 7  );
						break;
					default:
						currentRedcoat.drawAt( graphics,enemySprites, cursorX ,cursorY, actorStep, actorFacing, 0  );
						break;
				}

				// enemyInSight is cleared per enemy index but set by id, so id must be a
				// valid index into enemyInSight.
				activeSoldier.enemyInSight[ currentRedcoat.id ] = true;
				enemyVisible = 1;
			}
		}




		int spriteWidth =20;

		activeSoldier.drawIdle( graphics, spriteSheet, spriteFrame);

		int maxFrames;


		if (meleeAttack) {
			maxFrames = 20;
		}else{
			maxFrames = 17;

			switch( activeSoldier.direction ) {

				case 1:
					// East
					graphics.setClip( 75 , 31-((spriteFrame-16)*8), spriteWidth, spriteWidth );
					graphics.drawImage( gunSmokeImage,  (75)-((spriteFrame-16)*spriteWidth), (31)-((spriteFrame-16)*8), 20 );

					break;

				case 2:
					// South
					graphics.setClip( 56 , 75-((spriteFrame-16)*8), spriteWidth, spriteWidth );
					graphics.drawImage( gunSmokeImage,  (56)-((spriteFrame-16)*spriteWidth), (75)-((spriteFrame-16)*8), 20 );

					break;
				case 3:
					// West
					graphics.setClip( 36 , 41-((spriteFrame-16)*8), spriteWidth, spriteWidth );
					graphics.drawImage( gunSmokeImage,  (36)-((spriteFrame-16)*spriteWidth), (41)-((spriteFrame-16)*8), 20 );

					break;
				case 4:
					// North
					graphics.setClip( 57 , 34, spriteWidth, spriteWidth );
					graphics.drawImage( gunSmokeImage,  (57)-((spriteFrame-16)*spriteWidth), (34), 20 );

					break;
			}

		}

		
			// The turn animation advances one frame every 250 ms.
			if( (currentTime() - lastTickTime) > 250 ) {
				lastTickTime = currentTime();

				spriteFrame++;
			}


			// Once the firing animation has passed its last frame, the view moves to the target. A
			// target at animationState 1 restarts at frame 0; otherwise it starts at frame 5.
			if( activeSoldier.state == 1 && spriteFrame > maxFrames ) 
			{

				currentRedcoat =enemies[ targetIndex ];
				if (currentRedcoat.animationState == 1) {
					animFrame = 0;
				}else{

					animFrame = 5;
				}

				spriteFrame = 0;

				cursorX = currentRedcoat.tileX;
				cursorY = currentRedcoat.tileY;

				actorStep = currentRedcoat.stepFrame;
				actorFacing = currentRedcoat.facing;

				lastTickTime = currentTime();

				// turn the redcoat to face the active soldier
				if (currentRedcoat.tileX < activeSoldier.tileX)
				{
					currentRedcoat.facing = 1;
				}else{
					if (currentRedcoat.tileX > activeSoldier.tileX)
					{ 
						currentRedcoat.facing = 3;
					}else{
						if (currentRedcoat.tileY < activeSoldier.tileY) 
						{
							currentRedcoat.facing =2;

						}else{
							if (currentRedcoat.tileY > activeSoldier.tileY)
							{ 
								currentRedcoat.facing =4;
							}
						}

					}
				}

				nextScreen=42;
			}

		
		
		updateCamera();

	}
	private void drawSoldiers(Graphics graphics) {

		for( byte index = 0; index < squadSize; ++index ) {

			unit = (Soldier) units.elementAt( index );

			if(!unit.controlled){
				switch(unit.state){
					case 1:
						unit.drawAt( graphics,spriteSheet, cursorX ,cursorY, actorStep, actorFacing, 0 );
						break;

					case 3:
						unit.drawAt( graphics,spriteSheet, cursorX ,cursorY,  actorStep, actorFacing, 0 );
						break;

					case 8:
						// Soldier Dead 
						unit.drawAt( graphics,spriteSheet, cursorX ,cursorY, actorStep, actorFacing, 4 );
						break;
					default:
						break;
				}
			}
		}
		graphics.setClip( 0, 0, 128, 160 );
	}
	private void drawSquad(Graphics graphics) {

		for( byte index = 0; index < squadSize; ++index ) {

			unit = (Soldier) units.elementAt( index );

				// Units in stealthMode always use frame 5 whatever their state. Dead ones use
				// frame 11.
				if(unit.stealthMode){

					unit.drawAt( graphics,spriteSheet, cursorX ,cursorY, actorStep, actorFacing, 5  );
				}else{
					switch(unit.state){
						case 1:
							unit.drawAt( graphics,spriteSheet, cursorX ,cursorY, actorStep, actorFacing, spriteFrame );
							break;

						case 8:
							// Soldier Dead  
							unit.drawAt( graphics,spriteSheet, cursorX ,cursorY, actorStep, actorFacing, 11 );
							break;
						default:
							unit.drawAt( graphics,spriteSheet, cursorX ,cursorY, actorStep, actorFacing, spriteFrame );
							break;
					}
				}
		}
		graphics.setClip( 0, 0, 128, 160 );
	}
	private void drawEnemies(Graphics graphics) {

		for( byte index = 0; index < enemies.length; ++index ) {

			currentEnemy = enemies[ index ];

			if( !currentEnemy.acting ) {

				switch(currentEnemy.animationState){
					case 8:
						currentEnemy.drawAt( graphics,enemySprites, cursorX ,cursorY, actorStep, actorFacing, 7  );// Redcoat Dead
						break;
					default:
						currentEnemy.drawAt( graphics,enemySprites, cursorX ,cursorY, actorStep, actorFacing, spriteFrame  );
						break;
				}
			}
		}
		graphics.setClip( 0, 0, 128, 160 );
	}

	private int fireWeapon(int weaponIndex) {
		
		byte range;
		byte accuracy;
		
		// Range is the number of steps along the longer axis, so diagonal neighbours count as
		// range 1. Inside range 2 the weapon's accuracy is replaced by a flat 80.
		range = (byte) distanceInTiles(enemies[targetIndex].tileX,enemies[targetIndex].tileY,activeSoldier.tileX,activeSoldier.tileY);
			
		if (range < 2 ){
			accuracy = 80;
		}else {
			accuracy = (byte) weapons[weaponIndex].accuracy;
		}

		log("Weapon Accuracy:"+weapons[weaponIndex].accuracy);
		// The soldier's aim value is added as a to-hit bonus, and the sum is narrowed to a byte.
		// For example, accuracy 60 plus aim 10 gives 70, so a roll of 0..70 hits.
		byte toHit =(byte)(accuracy+activeSoldier.aim);
		
		byte rollHit = (byte)randomInt(  0, 100 );
		
		// The cap keeps any roll above 90 a miss, however good the soldier and weapon are.
		if (toHit  > 90){
			toHit = 90;
		}

		log(activeSoldier.name+ " shooting enemy "+currentRedcoat.id+" with a "+weapons[weaponIndex].name+" with toHit " +toHit+" and shoots " +rollHit);
		if( rollHit <= toHit ) { //hit
			// On a hit, damage is drawn between the weapon's damageMin and damageMax fields. A
			// miss always returns 0.
			return  randomInt( weapons[weaponIndex].damageMin , weapons[weaponIndex].damageMax  );
		} else{
			return 0;//miss
		}

	}


	/**
	 * Centres the camera on the actor's pixel position, then pushes it 8 pixels per actorStep
	 * along the facing. A facing outside 1..4 leaves the camera unchanged.
	 */
	private void updateCamera() 
	{
		switch( actorFacing ) 
		{
			case 1:
				/* East */
				map.setCamera( (pixelX - centerX) + (actorStep << 3), pixelY - centerY );
				break;

			case 2:
				/* South */
				map.setCamera( pixelX - centerX, (pixelY - centerY) + (actorStep << 3) );
				break;
			case 3:
				/* West */
				map.setCamera( (pixelX - centerX) - (actorStep << 3), pixelY - centerY );
				break;
			case 4:
				/* North */
				map.setCamera( pixelX - centerX, (pixelY - centerY) - (actorStep << 3) );
				break;
		}
	}

	private void nextTurn() 
	{

		// Clamping first keeps enemyTurnIndex a valid enemy index even if enemies shrank or the
		// index overran.
		if(enemyTurnIndex >= enemies.length-1) {
			enemyTurnIndex = (byte)(enemies.length -1);
		}
		enemies[ enemyTurnIndex ].acting = false;
		if(enemyTurnIndex < enemies.length-1) {
			++enemyTurnIndex;
		} else {
			// The round ends after the last enemy acts. The index wraps to 0 and the end-of-round
			// checks below run once.
			enemyTurnIndex =0;
			byte deaths = 0;

			for( byte index = 0; index < squadSize; index ++ ) {
				Soldier soldier = (Soldier)units.elementAt(index);
				log(soldier.name+" has "+soldier.hitPoints+"hitpoints left");
				// hitPoints holds remaining hit points, as the log above shows. Zero or less
				// counts as dead.
				if (soldier.hitPoints <=0) {
					deaths++;
				}

			}
			if (deaths >= squadSize) {

				log("Everyone dies,pathetic!!!");
				squadLost = true;
				missionEndPhase = 1;

			}
			turnPhase = 1;

			// The comparison with 1 makes this block run only on the first round in which
			// checkMissionVictory raises missionEndPhase to 1.
			if(missionEndPhase == 0 && checkMissionVictory() == 1) {

				// The loop leaves activeSoldier as the last squad member. The cursor and camera
				// end on the last soldier still alive.
				for( byte index = 0; index < squadSize; index ++ ) 
				{
					activeIndex = index;
					activeSoldier = (Soldier)units.elementAt(activeIndex);
					if(activeSoldier.hitPoints > 0) {
						cursorX = activeSoldier.tileX;
						cursorY = activeSoldier.tileY;
						actorStep = activeSoldier.stepFrame;
						actorFacing = activeSoldier.direction;
						lastTickTime = currentTime();
					}
				}

				// saveResult records whether the save succeeded: 1 for success, -1 for failure.
				if( saveGame() )
					saveResult = 1;
				else
					saveResult = -1;
			}

			logValue(missionEndPhase);
			log("squad size is :"+squadSize);

			resetUnits();

			turnPhase = 1;
		}


	}


	private static boolean allSoldiersDead()  
	{
		// This assumes soldiers holds at least 8 entries.
		for( byte index = 0; index < 8; index ++ ) {

			if(soldiers[index].hitPoints > 0) {

				return false;
			}
		}

		return true;
	}

	private void drawCurrentRedcoat(Graphics graphics) {

		// Tiles 19 and 37 set the wading flag. Every other tile clears it.
		switch(map.tiles[cursorY][cursorX]) {

			case 19:
				currentRedcoat.wading=true;
				break;
			case 37:
				currentRedcoat.wading=true;
				break;
			default:
				currentRedcoat.wading=false;
				break;
		}
		
		switch( currentRedcoat.animationState ) {
			
			
			default:
				currentRedcoat.drawIdle(  graphics,enemySprites, spriteFrame );
				idleTicks++;
				// Each idle frame is held for frameRate + 1 calls before spriteFrame toggles
				// between 0 and 1.
				if( idleTicks > frameRate ) {
					spriteFrame++;
					spriteFrame %= 2;
					idleTicks = 0;
				}	
				break;
			case 4:
				// attackType is 0 for a musket and 1 for melee, so this selects frame 12 or 13.
				currentRedcoat.drawIdle(  graphics,enemySprites, 12+attackType);
				break;
			case 2:
				currentRedcoat.drawIdle(  graphics,enemySprites, animFrame);
				break;
			case 1:
				currentRedcoat.drawIdle(  graphics,enemySprites, spriteFrame );
				idleTicks++;
				if( idleTicks > frameRate ) {
					spriteFrame++;
					spriteFrame %= 2;
					idleTicks = 0;
				}	
				break;
			case 9:
				currentRedcoat.drawIdle(  graphics,enemySprites, 13);
				
				break;
			case 8:// Redcoat Dead  
				currentRedcoat.drawAt(graphics, enemySprites, cursorX, cursorY, actorStep, actorFacing, 4 );
				break;

			
		}
		

	}
	
	private void syncCursorFromTarget()
	{

		cursorX = currentRedcoat.tileX;
		cursorY = currentRedcoat.tileY;

		actorStep = currentRedcoat.stepFrame;
		actorFacing = currentRedcoat.facing;

		// The pixel position is tile times 32 plus 8. For example, tile 3 gives 104.
		pixelX = (cursorX <<5)+8;
		pixelY = (cursorY <<5)+8;
	}
	

	private final boolean canMoveTo(int direction, int x, int y) {

		int nextX = x;
		int nextY = y;


		switch( direction ) {

			/* East */
			case D_RIGHT:
				++nextX;
				break;

			/* South */
			case D_DOWN:
				++nextY;
				break;

			/* West */
			case D_LEFT:
				--nextX;
				break;

			/* North */
			case D_UP:
				--nextY;
				break;
		}

		/* check soldiers */
		for( byte index = 0; index < squadSize; ++index ) {

			unit = (Soldier)units.elementAt( index );

			// Only living units block. Dead soldiers and enemies can be walked onto.
			if( nextX == unit.tileX && nextY == unit.tileY && unit.hitPoints > 0 ) {

				return false;
			}
		}

		/* check enemies */
		for( byte index = 0; index < enemies.length; ++index ) {

			currentEnemy = enemies[ index ];

			if( nextX == currentEnemy.tileX && nextY == currentEnemy.tileY && currentEnemy.hitPoints > 0) {

				return false;
			}
		}

		// Tile values of 8 or less block movement. The neighbouring tile must lie inside
		// map.tiles.
		if( map.tiles[nextY][nextX] <= 8 ) 
			return false;


		return true;
	}

	/**
	 * Returns false for the viewer's own tile and for targets outside a 10-tile band ahead along
	 * the facing (1 East, 2 South, 3 West, 4 North). Any other direction skips that band check.
	 */
	private boolean hasLineOfSight(  int fromX, int fromY, int toX, int toY, int direction ) {


		if(( fromX == toX ) && ( fromY == toY) )
			return false;			

		switch( direction ) {

			case 1:
				/* East */
				if( toX > fromX + 10 || toX < fromX ) {

					return false;
				}
				break;

			case 2:
				/* South */
				if( toY > fromY + 10  || toY < fromY ) {

					return false;
				}
				break;

			case 3:
				/* West */
				if( toX < fromX - 10 || toX > fromX ) {

					return false;
				}
				break;

			case 4:
				/* North */
				if( toY < fromY - 10 || toY > fromY ) {

					return false;
				}
				break;
		}

		// This is a Bresenham walk from the viewer to the target. Every tile stepped on, including
		// the target's own tile, must have a value above 8. The walk also gives up after 10 steps.
		int a = 0, b = 0, diag = 0, incr = 0, leap = 0;
		int stepX = 0, stepY = 0, tries = 0;


		b = toY - fromY;

		if(( b < 0 ) ) {

			b = -b;
			stepY = -1;
		} else {

			stepY = 1;
		}

		a = toX - fromX;

		if(( a < 0 ) ) {

			a = -a;
			stepX = -1;
		} else {

			stepX = 1;
		}

		diag = a;
		b <<= 1;
		diag <<= 1;

		if( diag > b ) {

			leap = diag;
			a = b - (diag >> 1);

			while( fromX != toX ) {

				++tries;

				if ( a >= 0 ) {
					
					incr = leap;
					fromY += stepY;
				} else {
					incr = 0;
				}

				fromX += stepX;
				a -= incr;
				a += b;

				// Tiles are indexed [y][x]. Both endpoints must lie inside map.tiles.
				if( map.tiles[fromY][fromX] <= 8 || tries > 10 )
					return false;
			}
		} else {

			leap = b;
			a = diag - (b >> 1);

			while( fromY != toY ) {

				++tries;

				if (a >= 0) {
					incr = leap;
					fromX += stepX;
				} else {
					incr = 0;
				}

				fromY += stepY;
				a -= incr;
				a += diag;


				if( map.tiles[fromY][fromX] <= 8 || tries > 10 )
					return false;
			}


		}

		return true;
	}

	/**
	 * With no important buildings, both counts are 0, so this returns true.
	 */
	private boolean areImportantBuildingsDestroyed()
	{
		byte totalImportant =0;
		byte destroyedImportant =0;


		byte index;
		Building building;

		for (index = 0; index < buildings.size(); ++index) {
			building= (Building) buildings.elementAt(index);
			if(building.isTarget){
			totalImportant++;
			}
		}
		log("There are "+totalImportant+" important buildings in "+buildings.size());

		for (index = 0; index < buildings.size(); ++index) {
			building= (Building) buildings.elementAt(index);
			if(building.isTarget ){
				if (building.countdown <= 0) {
					destroyedImportant++;
				}
			}
		}
		log("There are "+destroyedImportant+" important buildings that were exploded");
		if (totalImportant == destroyedImportant) {
			return true;
		}else {
			return false;
		}

	}
	private void prepareMove() 
	{
		currentRedcoat.animationState = 2;
		currentRedcoat.acting = true;

		// randomOpenDirection returning 0 means no open neighbour. The enemy then stays at
		// animationState 1, facing South, with its animation restarted.
		currentRedcoat.facing = randomOpenDirection(currentRedcoat.tileX, currentRedcoat.tileY);
		if(currentRedcoat.facing != 0) 
		{
			currentRedcoat.animationState = 2;
		} 
		else 
		{
			currentRedcoat.animationState = 1;
			spriteFrame = 0;
			currentRedcoat.facing =  2;

		}

		currentRedcoat.stepFrame = 0;
	}

	private void prepareAttack() 
	{
		currentRedcoat.animationState = 2;
		currentRedcoat.acting = true;

		log("22:"+currentRedcoat.id+","+enemyTurnIndex);
		currentRedcoat.facing = findDirection( currentRedcoat.tileX, currentRedcoat.tileY,
		activeSoldier.tileX, activeSoldier.tileY );

		log("2:"+currentRedcoat.id+","+enemyTurnIndex);
		// If no direction toward the soldier is found, this falls back to any open tile. The
		// animationState stays 2 either way.
		if( currentRedcoat.facing != 0 )
		{
			currentRedcoat.animationState = 2;


		} 
		else 
		{

			currentRedcoat.animationState = 2;
			currentRedcoat.facing = randomOpenDirection( currentRedcoat.tileX, currentRedcoat.tileY );

		}

		currentRedcoat.stepFrame = 0;

	}

	/**
	 * Only the first living soldier in squad order that the given position can see is considered.
	 * As a side effect, that soldier becomes activeSoldier and selectedSlot. Returns 1 when in
	 * range, 0 when seen but out of range, and -1 otherwise.
	 */
	private int findTargetInRange( int tileX, int tileY, int direction ) {

		for( byte index = 0; index < squadSize; ++index ) {

			unit = (Soldier)units.elementAt( index );

			// Range is measured from currentRedcoat's tile, while sight is checked from the
			// tileX/tileY arguments.
			byte range = (byte)distanceInTiles( currentRedcoat.tileX, currentRedcoat.tileY, unit.tileX, unit.tileY );

			if( hasLineOfSight( tileX, tileY, unit.tileX, unit.tileY, direction ) && unit.hitPoints > 0) {

				aiTargetSlot = index;
				activeSoldier = (Soldier)units.elementAt( aiTargetSlot );

				byte spotRoll = (byte)randomInt(0,100);
				log("spotRoll:"+spotRoll+"|"+activeSoldier.stealth);
				// If the roll is at or below the soldier's stealth and the soldier is in
				// stealthMode, the result is -1, the same as not seen.
				if (spotRoll <=activeSoldier.stealth ){
					if (activeSoldier.stealthMode ) {

						return -1;//Patriot was spotted
					}
				}

				log("range:"+range);

				switch(range){

					case 1:
						attackType = 1;
						log("Redcoat melee");
						break;
				

					default:
						attackType=0;
					
				}

				// Enemy.attackRange is the range limit shared by every enemy.
				if( range <=  Enemy.attackRange) {

					return 1;//In range
				}
				return 0;// Player not in range
			}

		}
		return -1; // Player not in sight

	}


	/**
	 * This uses the same stepping as hasLineOfSight, with no blocking. It returns max(|dx|, |dy|).
	 * For example, (0,0) to (3,1) takes 3 steps, and the same tile gives 0.
	 */
	private static int distanceInTiles( int fromX, int fromY, int toX, int toY ) {
		int a = 0, b = 0, diag = 0, incr = 0;
		int leap = 0, stepX = 0, stepY = 0;
		int tries = 0;
		b = toY - fromY;

		if( (b < 0) ) {

			b = -b;
			stepY = -1;
		} else {

			stepY = 1;
		}

		a = toX - fromX;

		if( (a < 0) ) {

			a = -a;
			stepX = -1;
		} else {

			stepX = 1;
		}

		diag = a;
		b <<= 1;
		diag <<= 1;

		if( diag > b ) {

			leap = diag;
			a = b - (diag >> 1);

			while( fromX != toX ) {

				++tries;

				if( a >= 0 ) {
					incr = leap;
				} else {
					incr = 0;
				}

				fromX += stepX;
				a -= incr;
				a += b;

			}
		} else {

			leap = b;
			a = diag - (b >> 1);

			while( fromY != toY ) {
				++tries;

				if( a >= 0 ) {

					incr = leap;
				} else {
					incr = 0;
				}

				fromY += stepY;
				a -= incr;
				a += diag;

			}
		}

		return tries;
	}

	/**
	 * missionEndPhase grows by one on every call where the mission condition holds, and that count
	 * is returned. Mission numbers outside 1..10 never set the flag.
	 */
	private int checkMissionVictory() 
	{
		boolean flag=false;

		switch( missionNumber ) 
		{
			case 1:
				flag = areImportantBuildingsDestroyed();
				break;
			case 2:
				flag = areImportantBuildingsDestroyed();
				break;
			case 3:
				flag = areImportantBuildingsDestroyed();
				if ( flag == true) 
				{
					rescueState = 2;
					lastTickTime = currentTime();
				}
				break;
			case 4:
				flag = areImportantBuildingsDestroyed();
				break;
			case 5:
				flag = allSoldiersDone();
				break;
			case 6:
				flag = allEnemiesDead();
				break;
			case 7:
				flag = allEnemiesDead();
				break;
			case 8:
				flag = allEnemiesDead();
				break;
			case 9:
				flag = allSoldiersDone();
				break;
			case 10:
				flag = allEnemiesDead();
				break;
		}

		if(flag)
		{
			missionEndPhase++;
			lastTickTime = currentTime();
		}

		log("Mission "+ missionNumber+" Victory:"+flag);
		
		return missionEndPhase;
	}
	private static boolean allEnemiesDead() 
	{
		for (byte index = 0; index < enemies.length; index++) 
		{
			if(enemies[index].hitPoints > 0) 
			{
				return false;
			}
		}

		return true;
	}


	private void saveSoldiers( DataOutputStream dos ) {

		try {

			// The order and width of these writes form the stored record layout. Reordering or
			// dropping one, including the repeated state byte, shifts every later field. writeByte
			// keeps only the low 8 bits.
			for( byte index = 0; index < soldiers.length; ++index ) {

				dos.writeInt( soldiers[ index ].tileX );
				dos.writeInt( soldiers[ index ].tileY );
				dos.writeByte( soldiers[ index ].faceIndex );
				dos.writeBoolean( soldiers[ index ].controlled );
				dos.writeByte( soldiers[ index ].inSquad );
				dos.writeByte( soldiers[ index ].range );
				dos.writeByte( soldiers[ index ].damage );
				dos.writeByte( soldiers[ index ].luck);
				dos.writeByte( soldiers[ index ].accuracy);
				dos.writeByte( soldiers[ index ].stealth);
				dos.writeByte( soldiers[ index ].evasion);
				dos.writeByte( soldiers[ index ].hitPoints);
				dos.writeByte( soldiers[ index ].maxHitPoints);
				dos.writeByte( soldiers[ index ].direction );
				dos.writeByte( soldiers[ index ].morale[0] );
				dos.writeByte( soldiers[ index ].morale[1] );
				dos.writeByte( soldiers[ index ].selectedItemSlot);
				dos.writeByte( soldiers[ index ].aim);
				dos.writeByte( soldiers[ index ].moveCost );
				dos.writeByte( soldiers[ index ].itemSlots[0] );
				dos.writeByte( soldiers[ index ].itemSlots[1] );
				dos.writeByte( soldiers[ index ].itemSlots[2] );
				dos.writeBoolean( soldiers[ index ].stealthMode );
				dos.writeByte( soldiers[ index ].actionPoints );
				dos.writeInt( soldiers[ index ].goldShare );
				dos.writeByte( soldiers[ index ].state );
				dos.writeBoolean( soldiers[ index ].wading );
				dos.writeByte( soldiers[ index ].state );



			}
			log("soldiers stuff saved");

			byte index;
			// squadSize is written after every soldier record.
			dos.writeByte( squadSize );
			for( index = 0; index < squadSize; index ++ ) {

				unit = (Soldier)units.elementAt( index );

			}


			log("soldier size saved");

		} catch( Exception exception ) {

			log( "Unable to save soldier particulars into RMS due to " + exception.toString() );
		}
	}

    private static byte unitInfoMode = 0;
    private static boolean musicEnabled = true;
    private static String[][] missionTexts;
    private static byte menuSelect = 0;
    private static boolean mouseEnabled = false;
    byte viewMode;
    /*player's starting money*/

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
            map.kegMarks = new boolean[mapHeight][mapWidth];

            // Byte counters limit the map to 127 rows and columns. Each tile is stored as a byte
            // plus a kegMarks flag.
            for (byte i = 0; i < mapHeight; i++) {
                for (byte j = 0; j < mapWidth; j++) {
                    map.tiles[i][j] = is.readByte();
                    map.kegMarks[i][j] = is.readBoolean();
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
            // speed, missionEndPhase, 8 evacuation bytes, patriotIndex, gold, campaignsOpen and a
            // trailing int. loadGame reads it back in the same order.
            dos.writeByte(missionNumber);

            saveMap(dos);
            saveSoldiers(dos);
            saveBuildings(dos);
            saveEnemies(dos);


            saveItems(dos);
            dos.writeBoolean(soundOn);
            dos.writeInt(enemyMoveSpeed);

            // write(int) stores only the low 8 bits of each value.
            dos.write(missionEndPhase);
            dos.write(evacPoints[0][0]);
            dos.write(evacPoints[0][1]);
            dos.write(evacPoints[1][0]);
            dos.write(evacPoints[1][1]);
            dos.write(evacPoints[2][0]);
            dos.write(evacPoints[2][1]);
            dos.write(evacPoints[3][0]);
            dos.write(evacPoints[3][1]);
            dos.write(patriotIndex);
            dos.writeInt(gold);
            dos.writeByte(campaignsOpen);

            // trailing value, read back at the end of loadGame
            dos.writeInt(999);

            RecordStore rs = RecordStore.openRecordStore("game", true);
            // The first save adds record 1, and every later save overwrites it, so one slot is
            // ever kept.
            try {
                if (rs.getNumRecords() < 1) {
                    rs.addRecord(baos.toByteArray(), 0, baos.size());
                } else {
                    rs.setRecord(1, baos.toByteArray(), 0, baos.size());
                }
            } finally {
                rs.closeRecordStore();
            }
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
            dos.writeByte((byte) ownedItems.size());
            for (byte i = 0; i < ownedItems.size(); i++) {
                Slot slot=(Slot)ownedItems.elementAt(i);
                dos.writeByte(slot.itemId);
                dos.writeByte(slot.count);
                log("item pool:" + slot.itemId + "," + slot.count);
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
                dos.writeByte(enemies[i].id);
                dos.writeByte(enemies[i].hitPoints);
                dos.writeByte(enemies[i].actionPoints);
                dos.writeByte(enemies[i].behavior);
                dos.writeByte(enemies[i].animationState);
                dos.writeByte(enemies[i].facing);
                dos.writeByte(Enemy.attackRange);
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
                dos.writeByte(currentBuilding.id);
                dos.writeByte(currentBuilding.x);
                dos.writeByte(currentBuilding.y);
                dos.writeByte(currentBuilding.width);
                dos.writeByte(currentBuilding.height);
                dos.writeBoolean(currentBuilding.rigged);
                dos.writeByte(currentBuilding.countdown);
                dos.writeBoolean(currentBuilding.isTarget);
                dos.writeByte(currentBuilding.items[0]);
                dos.writeByte(currentBuilding.items[1]);
                dos.writeByte(currentBuilding.items[2]);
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
                    dos.writeBoolean(map.kegMarks[i][j]);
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

            byte[] data;
            try {
                data = rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis;
            dis = new DataInputStream(bais);
            // must read the data in the same order it was written

            missionNumber = dis.readByte();

            // Only a map failure aborts the load. The other loaders log their errors and carry on
            // with whatever they managed to read.
            if (!loadMap(dis)) {
                return false;
            }

            loadSoldiers(dis);

            loadBuildings(dis);

            loadEnemies(dis);

            // enemyInSight holds one entry per enemy, so this must run after loadEnemies has
            // replaced the enemies array.
            squadSize = (byte) units.size();
            for (byte i = 0; i < squadSize; i++) {
                ((Soldier) units.elementAt(i)).enemyInSight = new boolean[enemies.length];
            }
            log("All soldiers in squad fully initialised");

            loadItems(dis);
            // Consumes the sound flag written by saveGame only to keep the stream aligned. The
            // value itself is dropped.
            dis.readBoolean();

            enemyMoveSpeed = dis.readInt();
            // The stored speed is read to advance the stream, then always replaced with 100.
            enemyMoveSpeed = 100;

            missionEndPhase = dis.readByte();
            evacPoints[0][0] = dis.readByte();
            evacPoints[0][1] = dis.readByte();
            evacPoints[1][0] = dis.readByte();
            evacPoints[1][1] = dis.readByte();
            evacPoints[2][0] = dis.readByte();
            evacPoints[2][1] = dis.readByte();
            evacPoints[3][0] = dis.readByte();
            evacPoints[3][1] = dis.readByte();

            patriotIndex = dis.readByte();
            gold = dis.readInt();
            campaignsOpen = dis.readByte();

            // The trailing value written by saveGame is only logged.
            logValue(dis.readInt());

            squadLost = false;

            // The count read inside loadSoldiers is replaced by the size of the rebuilt unit list.
            squadSize = (byte) units.size();
            log("squadsize:" + squadSize + "|" + units.size());
            // Picks a random unit whose hitPoints is above zero; hitPoints <= 0 is treated as dead
            // throughout. This needs a non-empty unit list with at least one such unit.
            do {
                activeIndex = (byte) randomInt(0, squadSize - 1);
                activeSoldier = (Soldier) units.elementAt(activeIndex);
                log("iControlling:" + activeIndex + "," + activeSoldier.hitPoints);
            } while (activeSoldier.hitPoints <= 0);
            log(activeSoldier.name + " is alive");

            selectUnit(activeIndex);
            log("enemyMoveSpeed:" + enemyMoveSpeed);
            controlsOverlayShown = false;
            isPaused = false;
            idleRemarkStart = currentTime();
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
                soldiers[i].faceIndex = dis.readByte();
                soldiers[i].controlled = dis.readBoolean();
                soldiers[i].inSquad = dis.readByte();
                log("Soldier:" + soldiers[i].faceIndex + " was selected");
                soldiers[i].range = dis.readByte();
                soldiers[i].damage = dis.readByte();
                soldiers[i].luck = dis.readByte();
                soldiers[i].accuracy = dis.readByte();
                soldiers[i].stealth = dis.readByte();
                soldiers[i].evasion = dis.readByte();
                soldiers[i].hitPoints = dis.readByte();
                soldiers[i].maxHitPoints = dis.readByte();
                soldiers[i].direction = dis.readByte();
                soldiers[i].morale[0] = dis.readByte();
                soldiers[i].morale[1] = dis.readByte();
                soldiers[i].selectedItemSlot = dis.readByte();
                soldiers[i].aim = dis.readByte();
                soldiers[i].moveCost = dis.readByte();
                soldiers[i].itemSlots[0] = dis.readByte();
                soldiers[i].itemSlots[1] = dis.readByte();
                soldiers[i].itemSlots[2] = dis.readByte();
                soldiers[i].stealthMode = dis.readBoolean();
                soldiers[i].actionPoints = dis.readByte();
                soldiers[i].goldShare = dis.readInt();
                soldiers[i].state = dis.readByte();
                soldiers[i].wading = dis.readBoolean();
                soldiers[i].state = dis.readByte();
                soldiers[i].name=DEFAULT_SOLDIER_NAMES[i];
            }
            squadSize=dis.readByte();
            units.removeAllElements();
            // Only soldiers whose inSquad equals 1 are put back into the squad.
            for (byte i = 0; i < soldiers.length; i++) {
                if (soldiers[i].inSquad == 1) {
                    activeSoldier = soldiers[i];
                    units.addElement(activeSoldier);
                    log("Soldier:" + activeSoldier.faceIndex);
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
                currentBuilding.id = dis.readByte();
                currentBuilding.x = dis.readByte();
                currentBuilding.y = dis.readByte();
                currentBuilding.width = dis.readByte();
                currentBuilding.height = dis.readByte();
                currentBuilding.rigged = dis.readBoolean();
                currentBuilding.countdown = dis.readByte();
                currentBuilding.isTarget = dis.readBoolean();
                currentBuilding.items[0] = dis.readByte();
                currentBuilding.items[1] = dis.readByte();
                currentBuilding.items[2] = dis.readByte();
                log("" + i + " is " + currentBuilding.isTarget);
            }
        } catch (Exception e) {
            log("Unable to save building details into RMS due to " + e.toString());
        }
    }

    private static void loadItems(final DataInputStream dis) {
        try {
            byte itemCount = dis.readByte();
            ownedItems.removeAllElements();
            // The vector is replaced rather than reused, so any other holder of the old vector
            // keeps the cleared instance.
            ownedItems=new Vector<Slot>();
            Slot slot;
            for (byte i = 0; i < itemCount; i++) {
                ownedItems.addElement(new Slot(dis.readByte(),dis.readByte()));
                slot=(Slot)ownedItems.elementAt(i);
                log("item pool2:" + slot.itemId + "," + slot.count);
            }
        } catch (Exception e) {
            log("Unable to load equipment details from RMS due to " + e.toString());
        }
    }

    private static void loadEnemies(final DataInputStream dis) {
        try {
            byte nRecords = dis.readByte();
            enemies = new Enemy[nRecords];
            // Each enemy record is 9 bytes. Enemy.attackRange is static, so every record carries
            // the same value and the last one read is kept.
            for (byte i = 0; i < nRecords; i++) {
                enemies[i] = new Enemy(0, 0, 0, 0, "N", "Stand", 0);
                enemies[i].tileX = dis.readByte();
                enemies[i].tileY = dis.readByte();
                enemies[i].id = dis.readByte();
                enemies[i].hitPoints = dis.readByte();
                enemies[i].actionPoints = dis.readByte();
                enemies[i].behavior = dis.readByte();
                enemies[i].animationState = dis.readByte();
                enemies[i].facing = dis.readByte();
                Enemy.attackRange = dis.readByte();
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
            if (activeSoldier.hitPoints <= 0) {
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
            if (soldier.hitPoints <= 0) {
                deadSoldiers++;
            }
        }

        deadEnemies = 0;
        for (byte i = 0; i < enemies.length; i++) {
            if (enemies[i].hitPoints <= 0) {
                deadEnemies++;
            }
        }
        log(deadEnemies + " enemy soldiers are dead");

        buildingsDestroyed = 0;
        for (byte i = 0; i < buildings.size(); i++) {
            Building building = (Building) buildings.elementAt(i);
            if (building.countdown <= 0) {
                buildingsDestroyed++;
            }
        }
        log("num buildings exploded:" + buildingsDestroyed);

        // With no enemy killed, the gold doubles, for example 150 becomes 300.
        if (deadEnemies == 0) {
            gold += gold;
        }
        nextScreen = 33;
    }

    private void drawMapScreen(final Graphics graphics) {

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
                if (enemies[j].hitPoints > 0) {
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

    private void drawMap(final Graphics graphics, final int tileSize, final int x, final int y) {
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
                graphics.fillRect(m * tileSize + x, n * tileSize + y, tileSize, tileSize);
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
            if (building.countdown <= 0) {
                graphics.setColor(0x888888);
            }

            // The end coordinates use byte arithmetic, so tileX + width must stay below 128.
            byte endX = (byte) (building.x + building.width);
            byte endY = (byte) (building.y + building.height);
            for (byte j = building.x; j < endX; j++) {
                for (byte k = building.y; k < endY; k++) {
                    graphics.fillRect(j * tileSize + x, k * tileSize + y, tileSize, tileSize);
                }
            }
        }
    }

		
		
		
		private static int sceneX;
		private static byte commandMenuCursor;

		private static byte firstLine=0;

		
		/**
		 * Command menu as a 3x2 grid: entries 0-2 form the top row and 3-5 the bottom row. Red
		 * corner brackets mark the selected cell. Every handled key flag is cleared, so one press
		 * acts only once even though this runs every frame.
		 */
		private void drawMenu(Graphics graphics) {
			try {
				graphics.drawImage(commandMenuImage, (centerX-(commandMenuImage.getWidth()>>1)), (centerY-(commandMenuImage.getHeight()>>1))-4, Graphics.TOP | Graphics.LEFT);
				switch(commandMenuCursor) {
				case 0:
					graphics.setColor(255,0,0);
					graphics.fillRect(33, 46, 8, 2);
					graphics.fillRect(33, 46, 2, 8);
					graphics.fillRect(45, 46, 8, 2);
					graphics.fillRect(51, 46, 2, 8);
					graphics.fillRect(33, 67, 8, 2);
					graphics.fillRect(33, 61, 2, 8);
					graphics.fillRect(45, 67, 8, 2);
					graphics.fillRect(51, 61, 2, 8);
					drawText("CHAR TRADE", 5+centerX-(commandMenuImage.getWidth()>>1), 57+centerY-(commandMenuImage.getHeight()>>1)-4,graphics);
					break;
				case 1:
					graphics.setColor(255,0,0);
					graphics.fillRect(55, 46, 8, 2);
					graphics.fillRect(55, 46, 2, 8);
					graphics.fillRect(66, 46, 8, 2);
					graphics.fillRect(72, 46, 2, 8);
					graphics.fillRect(55, 67, 8, 2);
					graphics.fillRect(55, 61, 2, 8);
					graphics.fillRect(66, 67, 8, 2);
					graphics.fillRect(72, 61, 2, 8);
					// The label shows the mode to switch to (STEALTH if stealthMode is off). With
					// actionPoints below 5 no switch is possible, so LOW AP is shown instead.
					if (activeSoldier.stealthMode==false && activeSoldier.actionPoints>=5) {
						drawText("STEALTH", 5+centerX-(commandMenuImage.getWidth()>>1), 57+centerY-(commandMenuImage.getHeight()>>1)-4,graphics);
					} else if(activeSoldier.stealthMode==true && activeSoldier.actionPoints>=5) {
						drawText("NORMAL", 5+centerX-(commandMenuImage.getWidth()>>1), 57+centerY-(commandMenuImage.getHeight()>>1)-4,graphics);
					} else {
						drawText("LOW AP", 5+centerX-(commandMenuImage.getWidth()>>1), 57+centerY-(commandMenuImage.getHeight()>>1)-4,graphics);
					}
					break;
				case 2:
					graphics.setColor(255,0,0);
					graphics.fillRect(76, 46, 8, 2);
					graphics.fillRect(76, 46, 2, 8);
					graphics.fillRect(88, 46, 8, 2);
					graphics.fillRect(94, 46, 2, 8);
					graphics.fillRect(76, 67, 8, 2);
					graphics.fillRect(76, 61, 2, 8);
					graphics.fillRect(88, 67, 8, 2);
					graphics.fillRect(94, 61, 2, 8);
					drawText("STATS", 5+centerX-(commandMenuImage.getWidth()>>1), 57+centerY-(commandMenuImage.getHeight()>>1)-4,graphics);
					break;
				case 3:
					graphics.setColor(255,0,0);
					graphics.fillRect(33, 69, 8, 2);
					graphics.fillRect(33, 69, 2, 8);
					graphics.fillRect(45, 69, 8, 2);
					graphics.fillRect(51, 69, 2, 8);				
					graphics.fillRect(33, 90, 8, 2);
					graphics.fillRect(33, 83, 2, 8);
					graphics.fillRect(45, 90, 8, 2);
					graphics.fillRect(51, 83, 2, 8);
					drawText("MAP", 5+centerX-(commandMenuImage.getWidth()>>1), 57+centerY-(commandMenuImage.getHeight()>>1)-4,graphics);
					break;
				case 4:
					graphics.setColor(255,0,0);
					graphics.fillRect(55, 69, 8, 2);
					graphics.fillRect(55, 69, 2, 8);
					graphics.fillRect(66, 69, 8, 2);
					graphics.fillRect(72, 69, 2, 8);
					graphics.fillRect(55, 90, 8, 2);
					graphics.fillRect(55, 83, 2, 8);
					graphics.fillRect(66, 90, 8, 2);
					graphics.fillRect(72, 83, 2, 8);
					drawText("OBJECTIVE", 5+centerX-(commandMenuImage.getWidth()>>1), 57+centerY-(commandMenuImage.getHeight()>>1)-4,graphics);
					break;
				case 5:
					graphics.setColor(255,0,0);
					graphics.fillRect(76, 69, 8, 2);
					graphics.fillRect(76, 69, 2, 8);
					graphics.fillRect(88, 69, 8, 2);
					graphics.fillRect(94, 69, 2, 8);
					graphics.fillRect(76, 90, 8, 2);
					graphics.fillRect(76, 83, 2, 8);
					graphics.fillRect(88, 90, 8, 2);
					graphics.fillRect(94, 83, 2, 8);
					drawText("CLOSE", 5+centerX-(commandMenuImage.getWidth()>>1), 57+centerY-(commandMenuImage.getHeight()>>1)-4,graphics);
					break;
				}
				// Horizontal keys wrap around all six entries: forward from 5 goes to 0, back from
				// 0 goes to 5.
				if (keyPressed[10]) {
					keyPressed[10] = false;
					commandMenuCursor++;
					if (commandMenuCursor==6) {
						commandMenuCursor=0;
					}
				}
				if (keyPressed[9]) {
					keyPressed[9] = false;
					sceneX-=32;
					commandMenuCursor--;
					if (commandMenuCursor==-1) {
						commandMenuCursor=5;
					}
				}
				// both vertical keys swap between the two rows of three entries
				if (keyPressed[8]) {
					keyPressed[8] = false;
					switch(commandMenuCursor) {
					case 0:
						commandMenuCursor=3;
						break;
					case 1:
						commandMenuCursor=4;
						break;
					case 2:
						commandMenuCursor=5;
						break;
					case 3:
						commandMenuCursor=0;
						break;
					case 4:
						commandMenuCursor=1;
						break;
					case 5:
						commandMenuCursor=2;
						break;	
					}
				}
				if (keyPressed[11]) {
					keyPressed[11] = false;
					switch(commandMenuCursor) {
					case 0:
						commandMenuCursor=3;
						break;
					case 1:
						commandMenuCursor=4;
						break;
					case 2:
						commandMenuCursor=5;
						break;
					case 3:
						commandMenuCursor=0;
						break;
					case 4:
						commandMenuCursor=1;
						break;
					case 5:
						commandMenuCursor=2;
						break;	
					}
				}
				switch(commandMenuCursor) {
				case 0:
					// Key 14 and key 4 both select; both flags are cleared so the other one is not
					// read as a second press.
					if (keyPressed[14] || keyPressed[4]) {
						keyPressed[14] = false;
						keyPressed[4] = false;
						// The trade screen opens with panelCursor, rowCursor and listScroll at 0.
						panelCursor = 0;
						rowCursor = 0;
						listScroll = 0;
						nextScreen = 35;
					}
					break;
				case 1:
					if (keyPressed[14] || keyPressed[4]) {
						keyPressed[14] = false;
						keyPressed[4] = false;
						// Switching mode costs 5 actionPoints. moveCost becomes 3 outside
						// stealthMode and 6 in stealthMode. With actionPoints below 5 nothing
						// changes and the menu stays open, but the log line still prints.
						if (activeSoldier.stealthMode==true && activeSoldier.actionPoints>=5) {
							activeSoldier.stealthMode=false;
							activeSoldier.actionPoints-=5;
							activeSoldier.moveCost=3;
							nextScreen = 11;
						} else if(activeSoldier.stealthMode==false && activeSoldier.actionPoints>=5) {
							activeSoldier.stealthMode=true;
							activeSoldier.actionPoints-=5;
							activeSoldier.moveCost=6;
							nextScreen = 11;
						}
						log("soldier ID:"+activeSoldier.faceIndex+" movement cost is now "+activeSoldier.moveCost);
					}
					break;
				case 2:
					if (keyPressed[14] || keyPressed[4]) {
						keyPressed[14] = false;
						keyPressed[4] = false;
						// Totals are computed before switching to screen 50, which reads them.
						computeTotalGold();
						nextScreen = 50;
					}
					break;
				case 3:
					if (keyPressed[14] || keyPressed[4]) {
						keyPressed[14] = false;
						keyPressed[4] = false;
						System.gc();
						nextScreen = 25;
					}
					break;
				case 4:	
					if (keyPressed[14] || keyPressed[4]) {
						keyPressed[14] = false;
						keyPressed[4] = false;
						System.gc();
						nextScreen = 27;
					}
					break;			
				case 5:
					if (keyPressed[14] || keyPressed[4]) {
						keyPressed[14] = false;
						keyPressed[4] = false;
						nextScreen = 11;
					}
					break;
				}
				
			} catch (Exception e) {;
			}			
		}
		
			
		/**
		 * Briefing for missionNumber 1 to 10; any other value draws only the background and EXIT.
		 * Key 1 returns to screen 11.
		 */
		private void drawObjectiveScreen(Graphics graphics) {
			graphics.drawImage(frameOverlay, 0, 0, Graphics.TOP | Graphics.LEFT);
			drawText("EXIT", 2, 152,graphics);
			
			switch (missionNumber) {
			case 1:
				drawText("CAMPAIGN 1", 38, 7,graphics);
				drawText("DESTROY THE WAREHOUSE", 5, 26,graphics);
				drawText("HINT:", 5, 46,graphics);
				drawText("RED COATS WALKS IN FILE.", 5, 56,graphics);
				drawText("DRAW THEIR ATTENTION.", 5, 66,graphics);
				drawText("SPREAD YOUR MEN OVER", 5, 76,graphics);
				drawText("A BIGGER AREA. SCOUTING", 5, 86,graphics);
				drawText("NEEDED TO LOCATE TARGET", 5, 96,graphics);
				drawText("SCRAMBLE UPON PLANTING", 5, 106,graphics);
				drawText("KEG.", 5, 116,graphics);
				break;
			case 2:
				drawText("CAMPAIGN 2", 38, 7,graphics);
				drawText("DESTROY THE MANSION", 5, 26,graphics);
				drawText("HINT:", 5, 46,graphics);
				drawText("ODDS ARE AGAINST YOU.", 5, 56,graphics);
				drawText("USE SURROUNDINGS TO ", 5, 66,graphics);
				drawText("AID IN ADVANCEMENT.", 5, 76,graphics);
				drawText("PROCEED STEALTHILY TO", 5, 86,graphics);
				drawText("TARGET. AVOID DIRECT", 5, 96,graphics);
				drawText("CONFLICT. YOU'RE HEAVILY", 5, 106,graphics);
				drawText("OUTNUMBERED!", 5, 116,graphics);
				break;
			case 3:
				drawText("CAMPAIGN 3", 38, 7,graphics);
				drawText("LOOK FOR CONGRESSMAN.", 5, 26,graphics);
				drawText("EXTRACT HIM TO SAFETY.", 5, 36,graphics);
				drawText("HINT:", 5, 56,graphics);
				drawText("USE THE TREES AND", 5, 66,graphics);
				drawText("PROCEED WITH STEALTH.", 5, 76,graphics);
				drawText("TARGET IS HEAVILY", 5, 86,graphics);
				drawText("GUARDED.", 5, 96,graphics);
				drawText("AVOID DIRECT CONFLICT.", 5, 106,graphics);
				break;
			case 4:
				drawText("CAMPAIGN 4", 38, 7,graphics);
				drawText("DESTROY ARTILLERY", 5, 26,graphics);
				drawText("HOUSE!", 5, 36,graphics);
				drawText("HINT:", 5, 56,graphics);
				drawText("ENEMIES ARE ESCAPING.", 5, 66,graphics);
				drawText("PROCEED TO DRIVE", 5, 76,graphics);
				drawText("OUT REMAINING FORCES.", 5, 86,graphics);
				break;
			case 5:
				drawText("CAMPAIGN 5", 38, 7,graphics);
				drawText("GO TO DESIGNATED", 5, 26,graphics);
				drawText("AREA MARKED YELLOW", 5, 36,graphics);
				drawText("ON MINIMAP.", 5, 46,graphics);
				drawText("HINT:", 5, 66,graphics);
				drawText("REDCOATS ARE FURIOUS.", 5, 76,graphics);
				drawText("FLEE TO SAFTY!", 5, 86,graphics);
				drawText("SEARCH HOUSES FOR", 5, 96,graphics);
				drawText("ADDITIONAL ITEMS.", 5, 106,graphics);
				break;
			case 6:
				drawText("CAMPAIGN 6", 38, 7,graphics);
				drawText("KILL ALL REDCOATS.", 5, 26,graphics);
				drawText("PREVENT THEM FROM", 5, 36,graphics);
				drawText("REACHING THE SHORES!", 5, 46,graphics);
				drawText("HINT:", 5, 66,graphics);
				drawText("A RACE AGAINST TIME!", 5, 76,graphics);
				drawText("REACH GEN.WASHINGTON", 5, 86,graphics);
				drawText("BEFORE IT'S TOO LATE.", 5, 96,graphics);
				break;
			case 7:
				drawText("CAMPAIGN 7", 38, 7,graphics);
				drawText("KILL ALL REDCOATS!", 5, 26,graphics);
				drawText("HINT:", 5, 46,graphics);
				drawText("REDCOATS ARE COMING", 5, 56,graphics);
				drawText("FROM ALL DIRECTIONS.", 5, 66,graphics);
				drawText("AVOID AN AMBUSH.", 5, 76,graphics);
				drawText("SPREAD OUT TO COVER.", 5, 86,graphics);
				drawText("A LARGER AREA.", 5, 96,graphics);
				break;
			case 8:
				drawText("CAMPAIGN 8", 38, 7,graphics);
				drawText("STOP MESSENGERS!", 5, 26,graphics);
				drawText("HINT:", 5, 46,graphics);
				drawText("MAKE USE OF THE", 5, 56,graphics);
				drawText("ENVIRONMENT TO", 5, 66,graphics);
				drawText("AMBUSH ENEMY.", 5, 76,graphics);
				break;
			case 9:
				drawText("CAMPAIGN 9", 38, 7,graphics);
				drawText("PROCEED TO THE", 5, 26,graphics);
				drawText("EVAC POINT", 5, 36,graphics);
				drawText("HINT:", 5, 56,graphics);
				drawText("BRITISH AND THE", 5, 66,graphics);
				drawText("HESSIANS HAVE JOINED", 5, 76,graphics);
				drawText("FORCES. AVOID BATTLE", 5, 86,graphics);
				drawText("AND FOCUS ON", 5, 96,graphics);
				drawText("LOCATING EVAC POINT.", 5, 106,graphics);
				break;
			case 10:
				drawText("CAMPAIGN 10", 36, 7,graphics);
				drawText("KILL ALL REDCOATS", 5, 26,graphics);
				drawText("HINT:", 5, 46,graphics);
				drawText("REDCOATS ARE ESCAPING.", 5, 56,graphics);
				drawText("NOW FULLY EQUIPPED,", 5, 66,graphics);
				drawText("SHOW NO MERCY AND", 5, 76,graphics);
				drawText("UNLEASH YOUR WRATH ON", 5, 86,graphics);
				drawText("THE REDCOATS!", 5, 96,graphics);
				drawText("GIVE ME LIBERTY OR", 5, 106,graphics);
				drawText("GIVE ME DEATH!", 5, 116,graphics);
				break;
			}
			
			if (keyPressed[1]) {
				keyPressed[1] = false;
				nextScreen = 11;
			}
			
			
		}
		
		/**
		 * Enemy attack screen: replays the shot, then resolves hit or miss and hands over to
		 * screen 57.
		 */
		private void drawEnemyAttack(Graphics graphics) {
			try {
				graphics.setColor(0x5C7041);
				graphics.fillRect(0,0,128,160);
				map.paint(graphics);
			
				// Tiles are 32 px, so this centers the camera on the tile: cursorX 3 gives pixelX
				// 104.
				pixelX = (cursorX<<5)+8;
				pixelY = (cursorY<<5)+8;
				updateCamera();
			

				drawSquad(graphics);
			
				// render the current player		
				drawCurrentRedcoat(graphics);
				
				// render every enemy in the game
				for (byte i=0;i<enemies.length;i++) {
					// Every enemy's own flag is cleared first, then the flag at its id is set.
					activeSoldier.enemyInSight[i] = false;
					currentEnemy = enemies[i];
					// Enemies with animationState 8 are drawn with frame argument 7; all others
					// use spriteFrame.
					switch(currentEnemy.animationState) {
					case 8:
						currentEnemy.drawAt(graphics, enemySprites, cursorX, cursorY, actorStep, actorFacing, 7);
						break;
					default:
						currentEnemy.drawAt(graphics, enemySprites, cursorX, cursorY, actorStep, actorFacing, spriteFrame);
						break;
					}
					activeSoldier.enemyInSight[currentEnemy.id] = true;
				}
		
			// The shot sprite moves 20 px left and 8 px up per animFrame, cut to a 20x20 clip
			// window. For facing 1 at animFrame 2: x = 100-20-32 = 48, y = 74-8-32 = 34. Facing 4
			// moves only horizontally, at y 40.
			switch (attackType) {
			case 0:
				switch (currentRedcoat.facing) {
				case 1:
					graphics.setClip(68, (74-((animFrame-1)*8))-32, 20, 20);
					graphics.drawImage(gunSmokeImage, 100-((animFrame-1)*20)-32, (74-((animFrame-1)*8))-32, Graphics.TOP | Graphics.LEFT);
					break;
				case 2:
					graphics.setClip(54, (88-((animFrame-1)*8))-32, 20, 20);
					graphics.drawImage(gunSmokeImage,  86-((animFrame-1)*20)-32, (88-((animFrame-1)*8))-32, Graphics.TOP | Graphics.LEFT);
					break;
				case 3:
					graphics.setClip(40, (74-((animFrame-1)*8))-32, 20, 20);
					graphics.drawImage(gunSmokeImage, 72-((animFrame-1)*20)-32, (74-((animFrame-1)*8))-32, Graphics.TOP | Graphics.LEFT);
					break;
				case 4:
					graphics.setClip(58, 40, 20, 20);
					graphics.drawImage(gunSmokeImage, 90-((animFrame-1)*20)-32, 40, Graphics.TOP | Graphics.LEFT);
					break;
				}
			}	
			
			// advance the attack animation every 250 ms
			if(currentTime()-lastTickTime>250) {
				lastTickTime = currentTime();
				animFrame++;
			}
			
			// The hit is resolved on the third 250 ms tick. The enemy's actionPoints are charged
			// enemyAttackCost; the log reports them as AP.
			if (animFrame > 2) {
				currentRedcoat.actionPoints -= enemyAttackCost;
				// The soldier is hit only when rand (1-100) exceeds toHit, and toHit is capped at
				// 90, so some hit chance always remains. With evasion 20, toHit is 50, giving a
				// 50% chance to be hit.
				byte rand = (byte)randomInt(1,100);
				int toHit = 0;
				toHit = 30+activeSoldier.evasion;
				log("Enemy has AP:"+currentRedcoat.actionPoints+" and hitCap for patriot is :"+toHit);
				if (toHit>90) {
					toHit = 90;
				}
				log("toHit mainActor.animState:"+activeSoldier.state+".Enemy left AP:"+currentRedcoat.actionPoints);				
				if (rand > toHit) {
					// Damage rises with the mission: mission 4 gives 3 to 5, and within one tile
					// it is doubled, so 4 becomes 8.
					byte damage = (byte) randomInt(1+(missionNumber>>1), 3+(missionNumber>>1));
					// adjacent shots hit twice as hard
					if ((distanceInTiles(activeSoldier.tileX, activeSoldier.tileY, currentRedcoat.tileX, currentRedcoat.tileY))<=1) {
						damage+=damage;
					}
					// hitPoints is reduced by the damage and clamped at 0 below; at 0 the soldier
					// goes to state 7.
					activeSoldier.hitPoints -= damage;
				    bannerText = "-"+damage;
				} else {
					// Outcome sets the state and start frame used by drawEnemyAttackResult: miss
					// is state 1 from frame 0, hit is state 6 from frame 9, death is state 7 from
					// frame 10.
					bannerText = "MISS";
					activeSoldier.state = 1;
					animFrame = 0;
				}
				// After firing, the redcoat's animationState becomes 4, so it is no longer drawn
				// with the state-8 frame.
				currentRedcoat.animationState = 4;
				currentRedcoat.acting = true;
				if (activeSoldier.hitPoints <=0) {
					activeSoldier.state = 7;
					activeSoldier.hitPoints = 0;
					animFrame = 10;
				} else if (bannerText!="MISS") {
					activeSoldier.state = 6;
					animFrame = 9;
				}
				
				// Camera moves back onto the soldier before the result screen.
				cursorX = activeSoldier.tileX;
				cursorY = activeSoldier.tileY;
				actorStep = activeSoldier.stepFrame;
				actorFacing = activeSoldier.direction;
				lastTickTime = currentTime();
				nextScreen = 57;
			}
			
			drawText("ENEMY'S TURN", centerX-35, 5, graphics);
				
			} catch (Exception e) {}
		}

		

		/**
		 * Draw the result of the enemy's attack on the active soldier
		 * @param graphics
		 */
		private void drawEnemyAttackResult(Graphics graphics) {
			// Each state ends after a set number of 500 ms ticks. State 6 ends past frame 10 (two
			// ticks), state 1 past 2 (three ticks), state 7 past 13 (four ticks) and then becomes
			// state 8. Any other state becomes state 8 once the frame reaches 2.
			try {
				graphics.setColor(0x5C7041);
				graphics.fillRect(0,0,128,160);
				map.paint(graphics);
				graphics.setClip(0,0,128,160);
				
				pixelX = (cursorX<<5)+8;
				pixelY = (cursorY<<5)+8;
				updateCamera();
				
				// render the squad
				for(byte i=0; i<squadSize; i++) {
					unit = (Soldier)units.elementAt(i);
					// Only squad members in state 1 or 8 are drawn here; state 8 uses frame
					// argument 11.
					switch(unit.state) {
					case 1:
						unit.drawAt(graphics, spriteSheet, cursorX, cursorY, actorStep, actorFacing, spriteFrame);
						break;
					case 8:
						unit.drawAt(graphics, spriteSheet, cursorX, cursorY, actorStep, actorFacing, 11);
						break;
				}
				}
				drawEntities(cursorX,cursorY,actorFacing,graphics);
			// The banner follows the soldier's tile offset from the camera, 32 px per tile.
			int spotX = (activeSoldier.tileX-cursorX)<<5;
			int spotY = (activeSoldier.tileY-cursorY)<<5;
			int dimX = 80+spotX;
			int dimY = 64+spotY;
			// the banner rises one pixel every 200 ms
			long tempDimY = (currentTime()-lastTickTime)/200;
			
			drawText(bannerText, dimX, dimY-(int)tempDimY, graphics);
			// Resetting lastTickTime here also restarts the banner's rise, so it climbs at most 2
			// px before starting again.
			if(currentTime()-lastTickTime>500) {
				lastTickTime = currentTime();
				animFrame++;
			}
			if (activeSoldier.state==6) {
				if (animFrame>10) {
					targetMode = 0;
					nextScreen = 11;
					animFrame=0;
					activeSoldier.state = 1;
				}
			} else if (activeSoldier.state==1) {
				if (animFrame>2) {
					targetMode = 0;
					nextScreen = 11;
					animFrame=0;
				}
			} else if (activeSoldier.state==7) {
				if (animFrame>13) {
					targetMode = 0;
					nextScreen = 11;
					animFrame=0;
					activeSoldier.hitPoints = 0;
					activeSoldier.state = 8;
				}
			} else if (animFrame>=2) {
			    	targetMode = 0;
					nextScreen = 11;
					animFrame=0;
					activeSoldier.hitPoints = 0;
					activeSoldier.state = 8;
			}
			// Only hit and death states animate; every other state shows frame 0.
			switch (activeSoldier.state) {
			case  1:
				activeSoldier.drawIdle(graphics, spriteSheet,0);
				break;
			case 6:
				activeSoldier.drawIdle(graphics, spriteSheet,animFrame);
				break;	
			case 7:
				activeSoldier.drawIdle(graphics, spriteSheet,animFrame);
				break;
			default:
				activeSoldier.drawIdle(graphics, spriteSheet,0);
				break;
			}
			
			drawText("ENEMY'S TURN", centerX-35, 5, graphics);
				
			} catch (Exception e) {}
		}

		
		/**
		 * Enemy walk screen: the camera follows currentRedcoat, and each enemyMoveSpeed ms
		 * advances its step frame.
		 */
		private void drawEnemyAdvance(Graphics graphics) {
			graphics.setColor(0x5C7041);
			graphics.fillRect(0,0,128,160);
			map.paint(graphics);
			graphics.setClip(0,0,128,160);
			
			cursorX = currentRedcoat.tileX;
			cursorY = currentRedcoat.tileY;
			actorStep = currentRedcoat.stepFrame;
			actorFacing = currentRedcoat.facing;
			
			pixelX = (cursorX<<5)+8;
			pixelY = (cursorY<<5)+8;
			updateCamera();
			
			drawCurrentRedcoat(graphics);
			drawSquad(graphics);
			drawEnemies(graphics);
			
			if(currentTime()-lastTickTime>enemyMoveSpeed) {
				lastTickTime = currentTime();
				currentRedcoat.stepFrame++;
				animFrame++;
			}
			// After four ticks the tile step is done. The enemy's actionPoints are charged
			// enemyStepCost before the check, and the turn ends once the remaining amount cannot
			// pay another step. For example, with 5 left and cost 3 one more step is taken, then
			// 2 < 3 ends it.
			if (animFrame>=4) {
				currentRedcoat.actionPoints -= enemyStepCost;
				currentRedcoat.acting =false;
				stepCurrentRedcoat(currentRedcoat.facing);
				prepareMove();
				animFrame = 0;
				if (currentRedcoat.actionPoints < enemyStepCost) {
					nextScreen = 11;
				}
			}
			drawText("ENEMY'S TURN", centerX-35, 5, graphics);
			
	}

	
/**
 * Same walk as drawEnemyAdvance, but the step completes after three ticks and prepareAttack sets
 * up an attack instead of another move.
 */
private void drawEnemyAdvanceQuick(Graphics graphics) {
			graphics.setColor(0x5C7041);
			graphics.fillRect(0,0,128,160);
			map.paint(graphics);
			graphics.setClip(0,0,128,160);
			
			cursorX = currentRedcoat.tileX;
			cursorY = currentRedcoat.tileY;
			actorStep = currentRedcoat.stepFrame;
			actorFacing = currentRedcoat.facing;
			
			pixelX = (cursorX<<5)+8;
			pixelY = (cursorY<<5)+8;
			updateCamera();
			
			drawCurrentRedcoat(graphics);
			drawSquad(graphics);
			drawEnemies(graphics);
			
			if(currentTime()-lastTickTime>enemyMoveSpeed) {
				lastTickTime = currentTime();
				currentRedcoat.stepFrame++;
				animFrame++;
			}
			if (animFrame>=3) {
				currentRedcoat.actionPoints -= enemyStepCost;
				currentRedcoat.acting =false;
				stepCurrentRedcoat(currentRedcoat.facing);
				prepareAttack();
				animFrame = 0;
				// The enemy turn ends here when the remaining actionPoints cannot pay another
				// enemyStepCost.
				if (currentRedcoat.actionPoints < enemyStepCost) {
					nextScreen = 11;
				}
			}
			
	}


    

    private void drawBlastCountdown(Graphics graphics)
    {
        byte enemyIndex = 0;
        map.paint(graphics);
        Building block;
        // shake the view while the first building is being blown up
        if ((block = (Building) blasts.elementAt(0)).countdown <= 0) {
            // Each tile is 32 px, so cursorX << 5 is its left edge. The blast adds 0 to 6 px of
            // random jitter each paint; otherwise the offset is a steady 8 px (tile 3 gives 104).
            pixelX = (cursorX << 5) + randomInt(0, 6);
            pixelY = (cursorY << 5) + randomInt(0, 6);
        }
        else {
            pixelX = (cursorX << 5) + 8;
            pixelY = (cursorY << 5) + 8;        
        }
        updateCamera();
        drawSquad(graphics);
        for(enemyIndex = 0; enemyIndex < enemies.length; enemyIndex++)
        {
         // The flags are rebuilt on every paint: cleared here for each index, then set below for
         // enemies in sight.
         activeSoldier.enemyInSight[enemyIndex] = false;
            currentRedcoat = enemies[enemyIndex];
            if(hasLineOfSight(activeSoldier.tileX, activeSoldier.tileY, currentRedcoat.tileX, currentRedcoat.tileY, activeSoldier.direction))
            {
                graphics.setColor(0xff0000);
                graphics.setClip(0, 0, 128, 160);
                // Shift binds looser than minus, so this is (tileX - cursorX) * 32. An enemy one
                // tile right of the cursor lands at x = 128.
                drawX = 96 + (currentRedcoat.tileX - cursorX << 5);
                drawY = 80 + (currentRedcoat.tileY - cursorY << 5);
                switch(currentRedcoat.animationState)
                {
                
                    // Enemies in animationState 8 always draw with frame 7; the rest use
                    // spriteFrame as the frame.
                    case 8: // '\b'
                        currentRedcoat.drawAt(graphics, enemySprites, cameraTileX, cameraTileY, actorStep, actorFacing, 7);
                        break;

                    default:
                        currentRedcoat.drawAt(graphics, enemySprites, cameraTileX, cameraTileY, actorStep, actorFacing, spriteFrame);
                        break;
                }
                
                activeSoldier.enemyInSight[currentRedcoat.id] = true;
                enemyVisible = 1;
            }        
        }
        // The animation advances one step per 400 ms whatever the paint rate. Four steps, about
        // 1.6 s, trigger the board update below.
        if(currentTime() - lastTickTime > 400L)
        {
            lastTickTime = currentTime();
            animFrame++;
        }
        if(block.countdown <= 0)
        {
        // random explosion frames over the 3x3 area around the view
        for(int col = 1; col < 4; col++) {
            for(int row = 1; row < 4; row++)
                switch(randomInt(0, 3))
                {
                default:
                    break;

                case 0: // '\0'
                    graphics.setClip((col << 5) - 16, (row << 5) - 16, 32, 32);
                    // The explosion strip holds 32 px frames, selected by animFrame * 32. Columns
                    // 1 to 3 give cells at x = 16, 48 and 80. Each cell shows only when
                    // randomInt(0, 3) is 0, about one time in four.
                    graphics.drawImage(explosionImage, (col << 5) - (animFrame << 5) - 16, (row << 5) - 16, 20);
                    break;
                }

        }

        }
        else
        {
            drawText((new StringBuffer()).append(block.countdown).append(" TURN(S) LEFT").toString(), centerX - 40, centerY, graphics);
        }
        // When the fuse is out, the building stays at index 0 and its area is marked. Otherwise it
        // is dropped and the next building comes into focus.
        if(animFrame >= 4)
        {
            if(block.countdown <= 0)
            {
                lastTickTime = currentTime();
                log((new StringBuffer()).append(block.id).append(" is set").toString());
                // The ends are held in bytes, so this loop is right only while x + width and y +
                // height stay at or below 127.
                byte endX = (byte) (block.x + block.width);
                byte endY = (byte) (block.y + block.height);
                for(int tx = block.x; tx < endX; tx++)
                    for(int ty = block.y; ty < endY; ty++)
                        map.tiles[ty][tx] = 8;

                log((new StringBuffer()).append(block.x).append("||").append(block.y).toString());
                blastPending = 1;
                cameraTileX = block.x + (block.width >> 1);
                cameraTileY = block.y + (block.height >> 1);
                // Uses the tile right of the top-left corner, or the corner itself at the right
                // map edge, so the index stays in range.
                if(block.x + 1 < mapWidth)
                    map.kegMarks[block.y][block.x + 1] = false;
                else
                    map.kegMarks[block.y][block.x] = false;
                cursorX = cameraTileX;
                cursorY = cameraTileY;
                // animFrame 12 keeps the check above true on later paints, and nextScreen 48 stops
                // the next-building step below from running.
                animFrame = 12;
                nextScreen = 48;
            } else
            {
                blasts.removeElementAt(0);
            }
            log((new StringBuffer()).append("size:").append(blasts.size()).toString());
            if(blasts.size() > 0)
            {
                if(nextScreen != 48)
                {
                    Building nextBlock;
                    cursorX = (nextBlock = (Building)blasts.elementAt(0)).x + (nextBlock.width >> 1);
                    cursorY = nextBlock.y + (nextBlock.height >> 1);
                    nextScreen = 62;
                    lastTickTime = currentTime();
                    animFrame = 0;
                }
            } else
            {
                // With no buildings left the game moves to screen 11, where keyReleased routes the
                // directions to the update methods.
                nextScreen = 11;
            }
        }
    }
    
    private static void playSound(Player player)
    {
        // soundWorks acts as a sound switch. Once a start fails it turns false, and from then on
        // both playSound and stopSound do nothing.
        if(soundWorks)
        {
            try
            {
                player.start();
                soundWorks = true;
                log("Sound is playing");
                return;
            }
            catch(Exception ex)
            {
                log((new StringBuffer()).append("Error starting sound for player ").append(player).append(":").append(ex).toString());
                soundWorks = false;   
                return;
            }
        }
    }
    private static void stopSound(Player player)
    {
        if(soundWorks)
        {
            try
            {
                player.stop();
                return;
            }
            catch(Exception ex)
            {
                log((new StringBuffer()).append("Error stopping sound for player ").append(player).append(":").append(ex).toString());
                return;
            }
        }
    }
    
    public final void keyPressed(int key){
    
                if(key == Canvas.KEY_NUM1)
                {
                    // Slots 0 to 14 of keyPressed are keyed by these codes; 35 and 42 are
                    // Canvas.KEY_POUND and KEY_STAR. Slots 5 and 7 are never set here.
                    keyPressed[0] = true;
                }
                if(key == -6)
                {
                    keyPressed[1] = true;
                }
                if(key  == Canvas.KEY_NUM3)
                {
                    keyPressed[2] = true;
                }
                if(key == -7)
                {
                    keyPressed[3] = true;
                }
                if(key  == Canvas.KEY_NUM5)
                {
                    keyPressed[4] = true;
                }
                // NUM6 sets both slot 6 and slot 10.
                if(key  == Canvas.KEY_NUM6)
                {
                    keyPressed[6] = true;
                }
                if(key == keyUp || key == Canvas.KEY_NUM2)
                {
                    keyPressed[8] = true;
                }
                if(key  == keyLeft|| key  == Canvas.KEY_NUM4)
                {
                    keyPressed[9] = true;
                }
                if(key == keyRight ||key  == Canvas.KEY_NUM6)
                {
                    keyPressed[10] = true;
                }
                if(key == keyDown || key  == Canvas.KEY_NUM8)
                {
                    keyPressed[11] = true;
                }
                if(key == Canvas.KEY_POUND)
                {
                    keyPressed[12] = true;
                }
                if(key == Canvas.KEY_STAR)
                {
                    keyPressed[13] = true;
                }
                if(key == keyFire)
                {
                    keyPressed[14] = true;
                }
                logValue(key);
    }
    
      protected final void keyReleased(int key){
                if(key == Canvas.KEY_NUM1) {
                    keyPressed[0] = false;
                }
                if(key == Canvas.KEY_NUM3) {
                    keyPressed[2] = false;
                }
                if(key  == Canvas.KEY_NUM2) {
                    keyPressed[8] = false;
                }
                if(key == Canvas.KEY_POUND) {
                    keyPressed[12] = false;
                }
                if(key == Canvas.KEY_STAR) {
                    keyPressed[13] = false;
                }
                if(key  == Canvas.KEY_NUM5) {
                    keyPressed[4] = false;
                }
                if(key == keyFire) {
                    keyPressed[14] = false;
                }
                if(key == -6) {
                    keyPressed[1] = false;
                }
                if(key == -7) {
                    keyPressed[3] = false;
                }
                try {
                    // getGameAction throws IllegalArgumentException for a code with no mapping, so
                    // the catch keeps a stray key from escaping.
                    int gameAction = getGameAction(key);
                    if(key == keyUp || gameAction == Canvas.UP) {
                        switch(nextScreen) {
                            default:
                                keyPressed[8] = false;
                                break;
                            case 32:
                                keyPressed[1] = false;
                                keyPressed[8] = false;
                                break;
                            // On screen 11 a released direction goes through the update methods
                            // instead of plainly clearing its slot.
                            case 11:
                                updateUp();
                                break;
                        }
                    }
                    if(key  == keyLeft || gameAction == Canvas.LEFT) {
                        switch(nextScreen) {
                            default:
                                keyPressed[9] = false;
                                break;

                            case 11: // '\013'
                                updateLeft();
                                break;
                        }

                    }
                    if(key == keyDown || gameAction == Canvas.DOWN) {
                        switch(nextScreen) {
                            default:
                                keyPressed[11] = false;
                                break;
                            // Screen 32 also clears slot 7 on DOWN, and slot 1 on UP.
                            case 32: // ' '
                                keyPressed[7] = false;
                                keyPressed[11] = false;
                                break;

                            case 11: // '\013'
                                updateDown();
                                break;
                        }
                    }
                    if(key == keyRight|| gameAction == Canvas.RIGHT) {
                        switch(nextScreen) {
                            default:
                                keyPressed[10] = false;
                                break;
                            case 11:
                                updateRight();
                                break;
                        }
                    }
                    return;
                } catch(Exception ex) {
                    log((new StringBuffer()).append("Error ar keyrelease getGameAction:").append(ex).toString());
                }
            }
    private void drawText(String text, int x, int y, Graphics graphics) {
            char[] chars = text.toCharArray();
            int penX = x;
            char ch;
            for(int i = 0; i < chars.length; i++)
            {
                // draw each glyph by clipping its slice out of the font strip
                if((ch = chars[i]) > ' ' && ch < 'a')
                {
                    // The glyph width is the gap between the offsets of this char and the one
                    // before. Since ' ' < ch < 'a', indexes run 0 to 64, so glyphOffsets needs at
                    // least 65 entries.
                    graphics.setClip(penX, y, glyphOffsets[ch - 32] - glyphOffsets[ch - 33], 9);
                    // The strip is shifted left by the glyph's start so that its slice lands at
                    // penX. Anchor 20 is TOP | LEFT.
                    graphics.drawImage(fontImage, penX - glyphOffsets[ch - 33], y, 20);
                    penX += glyphOffsets[ch - 32] - glyphOffsets[ch - 33];
                    continue;
                }
                // A space moves the pen 4 px. Any other char outside the range, lowercase
                // included, is skipped without moving the pen.
                if(ch == ' ')
                {
                    penX += 4;
                    continue;
                }
            }

            // Restores the full 128x160 clip so later drawing is not cut to the last glyph.
            graphics.setClip(0, 0, 128, 160);
    }

    private static int randomInt(int low, int high)
    {
        // Gives a value from low to high inclusive; randomInt(0, 6) takes the value modulo 7.
        return Math.abs(random.nextInt()) % (high - low + 1) + low;
    }

    private static final long currentTime()
    {
        return System.currentTimeMillis();
    }

    private static final void log(String text)
    {
        System.out.println(text);
    }
    private static final void logValue(int value)
    {
        System.out.println(value);
    }

        private void updateUp() {
        // The flag is set only while stepFrame is 1 to 4; at 0 or above 4 it is cleared.
        if(activeSoldier.stepFrame <= 4 && activeSoldier.stepFrame > 0) {
            keyPressed[8] = true;
        } else {
            keyPressed[8] = false;
        }
    }
            private void updateRight() {
        if(activeSoldier.stepFrame <= 4 && activeSoldier.stepFrame > 0) {
            keyPressed[10] = true;
        } else {
            keyPressed[10] = false;
        }
    }
     private void updateDown() {
        if(activeSoldier.stepFrame <= 4 && activeSoldier.stepFrame > 0) {
            keyPressed[11] = true;
        } else {
            keyPressed[11] = false;
        }
    }
    private void updateLeft() {
        if(activeSoldier.stepFrame <= 4 && activeSoldier.stepFrame > 0) {
            keyPressed[9] = true;
        } else {
            keyPressed[9] = false;
        }
    }


  /**
   * Background, frame and icon strips drawn by the screens below; icons are cut from the strips
   * with a clip rectangle.
   */
  private Image introBackground;


  private String versionText;



/////INTRO VARIABLES

////OPTIONS VARIABLES


 //define resource file properties


//define graphic vars
   private Image introImage;
   /**
    * Ranges 0..13 and wraps at both ends; static, so the page is kept between visits until exit
    * resets it to 0.
    */
   private static byte instructionPage;      //which instruction page is being viewed


 byte controlState;

//OPTIONS VARS

   //unit vars


   //intro screen
   private void drawIntroScreen(Graphics graphics)
    {

        // Called on every draw of the intro while sound is on, not only on entry.
        if(soundOn)  playSound(introMusic);
        graphics.drawImage(introBackground, 0, 0, graphics.LEFT | graphics.TOP);
        graphics.drawImage(introImage, 3, 0, graphics.LEFT | graphics.TOP);
        graphics.drawImage(frameOverlay, 0, 0, graphics.LEFT | graphics.TOP);
        switch (introPage)
        {
          case 0:
               drawText("PATRIOTS 1776", 6*5, 3, graphics);
               drawText("THE YEAR IS 1776.", 1*5, 2*9, graphics);
               drawText("AFTER RATIFYING THE", 1*5, 3*9+1, graphics);
               drawText("DECLARATION OF ", 1*5, 4*9+2, graphics);
               drawText("INDEPENDENCE, A SUDDEN ", 1*5, 5*9+3, graphics);
               drawText("RISE IN PATRIOTISM  ", 1*5, 6*9+4, graphics);
               drawText("AMONG THE PEOPLE  ", 1*5, 7*9+5, graphics);
               drawText("FUELED THEIR DESIRE FOR", 1*5, 8*9+6, graphics);
               drawText("INDEPENDENCE.", 1*5, 9*9+7, graphics);
               drawText("HENCEFORTH MARKED THE", 1*5, 10*9+18, graphics);
               drawText("CLIMAX OF THE AMERICAN", 1*5, 11*9+19, graphics);
               drawText("REVOLUTIONARY WAR...", 1*5, 12*9+20, graphics);
            break;

          case 1:

               drawText("IN A SMALL DISTANT", 1*5, 8, graphics);
               drawText("TOWN, A GROUP OF 8 MEN ", 1*5, 1*9+1+8, graphics);
               drawText("WITH A STRONG SENSE OF ", 1*5, 2*9+2+8, graphics);
               drawText("PATRIOTISM JOINED THE ", 1*5, 3*9+3+8, graphics);
               drawText("SECRET SOCIETY KNOWN ", 1*5, 4*9+4+8, graphics);
               drawText("AS 'THE SONS OF LIBERTY' ", 1*5, 5*9+5+8, graphics);
               drawText("TO START THEIR STRUGGLE ", 1*5, 6*9+6+8, graphics);
               drawText("ON A ROAD THAT WILL ", 1*5, 7*9+7+8, graphics);
               drawText("LEAD THEM TO SAVOR THE ", 1*5, 8*9+8+8, graphics);
               drawText("SWEET AIR OF FREEDOM.", 1*5, 9*9+9+8, graphics);
               drawText("LET THE BATTLE BEGIN!!", 1*5, 11*9+12-1, graphics);
            break;

          default:
            break;
        }

         // Evaluated left to right, byte plus int first, then string join, so page 0 shows "1/2".
         drawText(introPage + 1 + "/2", 20, 152 + 18, graphics);
         drawText("PREVIOUS", 0, 152 , graphics);
         drawText("NEXT", 100, 152 , graphics);
         drawText("5-SKIP",centerX - 6, 152 , graphics);

         // Keys 10, 3 and 11 all turn to the next page.
         if ((keyPressed[10] || keyPressed[3]||keyPressed[11]))
         {
              introPage++;

              //SET keys
              keyPressed[10] = false;keyPressed[3] = false;keyPressed[11] = false;
              // Clearing the exit flags here stops the exit check below from firing in the same
              // frame as a page turn.
              keyPressed[14]=false;  keyPressed[4] = false;

              // Only two pages exist, so going past page 1 wraps to 0.
              switch (introPage)
              {
              case 2:
                introPage = 0;
                break;

              default:
                break;
              }


         }
         if (keyPressed[9] || keyPressed[1] || keyPressed[8] )
         {
             // Keys 9, 1 and 8 all turn to the previous page.
             introPage--;
             //SET keys
            keyPressed[9] = false; keyPressed[1] = false;keyPressed[8] = false;
            keyPressed[14]=false;  keyPressed[4] = false;

             // Stepping back from page 0 wraps to the last page, 1.
             if (introPage < 0){introPage=1;}
             	log("introPage:" + introPage);

         }


         //EXIT FROM CUTSCENE
         if (keyPressed[4] || keyPressed[14] )
         {
              //SET keys
             keyPressed[4] = false; keyPressed[14] = false;

             //TURN OFF SOUND
           if(soundOn){
            // Stopping is wrapped so a player error is only logged and the screen still exits.
            try{
                 stopSound(introMusic);
            }catch(Exception ex){ log("Error stopping mission briefing sound for player pIntro:" + ex); }
            }
            //RESET PAGE
             introPage= 0;

             // The page is reset before leaving, so the next visit starts at page 0.
             nextScreen = 6;
          }

    }


   //options screen



    private void drawOptionsScreen(Graphics graphics)
    {

         //SET STROKE
          graphics.setStrokeStyle(graphics.SOLID);

          // No background image is drawn on this screen, only the frame.
          graphics.drawImage(frameOverlay, 0, 0, graphics.LEFT | graphics.TOP);

          //TICK MARK DISPLAY
          switch (optionsCursor)
          {

           // Rows are 23 px apart starting at y = 35, so row 2 marks y = 81.
           case 0:
                       drawText("---",centerX - 52, 35, graphics);
                       drawText("+++",  98, 35, graphics);
                   break;

           case 1:
                       drawText("---",centerX - 52, 1*23+35, graphics);
                       drawText("+++",  98, 1*23+35, graphics);
                   break;

           case 2:
                       drawText("---",centerX - 52, 2*23+35, graphics);
                       drawText("+++",  98, 2*23+35, graphics);
                   break;

           case 3:
                       drawText("---",centerX - 52, 3*23+35, graphics);
                       drawText("+++",  98, 3*23+35, graphics);
                   break;

           default:
                   break;
           }

            //DRAW VALUES
            switch (difficultyLevel)
            {
             // Values outside 0..2 draw no label.
             case 0:
                  drawText("EASY",  centerX - 10, 35, graphics);

             break;
             case 1:
                  drawText("MEDIUM", centerX - 15, 35, graphics);
             break;

             case 2:
                  drawText("HARD",centerX - 10, 35, graphics);
             break;

             default:
             break;
            }
             //SOUND ON OFF
             if(soundOn)  drawText("ON", centerX - 6, 1*23+35, graphics);
             else    drawText("OFF", centerX - 10, 1*23+35, graphics);

             //ENEMY MOVE SPEED
             switch (enemyMoveSpeed)
             {
                // Only these three values draw a label; any other value leaves the row blank.
                case 100 :
                   drawText("FAST", centerX - 12, 2*23+35, graphics);
                break;
                case 200 :
                    drawText("MEDIUM", centerX - 17, 2*23+35, graphics);
                break;

                case 300 :
                    drawText("SLOW",  centerX - 12, 2*23+35, graphics);
                break;

                default:
                break;
             }
             //TIPS TOGGLE
             if(tipsEnabled)     drawText("ON",    centerX - 6, 3*23+35, graphics);
             else      drawText("OFF",   centerX - 10, 3*23+35, graphics);

             drawText("GAME OPTIONS", 5*7, 8, graphics);
             drawText("DIFFICULTY", 5*8, 1*18+8, graphics);
             drawText("SOUND", 5* 10, 49, graphics);
             drawText("ENEMY MOVEMENT", 5*5, 72, graphics);
             drawText("SWITCH GAME TIPS", 5*5+1, 95, graphics);
             drawText("5 - EXIT", centerX - 20, 150, graphics);

                 //USR INPUT CONTROLS
                 if (keyPressed[9] )
                 { keyPressed[9] = false;

                   // Key 9 steps the selected setting one way, key 10 the other; the two sound and
                   // tips cases act the same either way.
                   switch(optionsCursor)
                   {

                    case 0:
                           // Difficulty is locked while the options were opened from screen 52.
                           if (returnScreen != 52)
                           {
                           difficultyLevel --;


                           // Wraps 0 to 2.
                           if (difficultyLevel <= -1) difficultyLevel = 2;

                            log("iLevel:"+difficultyLevel);
                           }

                    break;

                    case 1:
                             //toggle sound on/off
                            if(soundOn)soundOn=false;
                            else soundOn=true;
                            log("bSound:" + soundOn);

                    break;

                    case 2:
                               // Key 9 raises the value, which is slower movement; 300 wraps to
                               // 100.
                               enemyMoveSpeed +=100;


                            if (enemyMoveSpeed > 300) enemyMoveSpeed = 100;

                            log("enemyMoveSpeed:" + enemyMoveSpeed);

                    break;

                    case 3:
                            //toggle tip options on and off
                             if(tipsEnabled)
                             {
                                tipsEnabled = false;

                             }else  tipsEnabled = true;

                             log("tips:" + tipsEnabled);

                    break;

                    default:
                    break;
                   }

                 }
                 if (keyPressed[10])
                 {
                  keyPressed[10] = false;
                   switch(optionsCursor)
                   {

                    case 0:
                            if (returnScreen != 52)
                            {
                            difficultyLevel ++ ;
                            // Wraps 2 to 0.
                            difficultyLevel %= 3;


                            log("iLevel:"+difficultyLevel);
                            }

                    break;



                    case 1:
                              //toggle sound on/off
                            if(soundOn)soundOn=false;
                            else soundOn=true;
                            log("bSound:" + soundOn);

                    break;


                    case 2:
                    		// Key 10 lowers the value, which is faster movement; 100 wraps to 300.
                    		enemyMoveSpeed -=100;



                            if (enemyMoveSpeed < 100) enemyMoveSpeed = 300;

                             log("enemyMoveSpeed:" + enemyMoveSpeed);

                    break;

                    case 3:
                            //toggle tip options on and off
                             if(tipsEnabled)
                             {
                                tipsEnabled = false;

                              }else  tipsEnabled = true;


                              log("tips:" + tipsEnabled);

                    break;

                    default:
                    break;
                   }
         }

         if (keyPressed[8] || keyPressed[1] )
         {
            keyPressed[8] = false; keyPressed[1] = false;

            optionsCursor--;

            // Cursor wraps 0 to 3.
            if (optionsCursor < 0) optionsCursor = 3;

         }
         if (keyPressed[7] || keyPressed[11])
         {
            keyPressed[7] = false; keyPressed[11] = false;

            optionsCursor++;

            // Cursor wraps 3 to 0.
            optionsCursor %= 4;
         }
        //EXIT
         if (keyPressed[4] || keyPressed[14])
         {   keyPressed[4] = false; keyPressed[14] = false;

             log("C:" + returnScreen);
             // Returns to whichever screen opened the options.
             nextScreen = returnScreen;         }
    }

    //instruction screen
    private final void drawInstructionsScreen(Graphics graphics)
    {
       // The page heading below is drawn at the same y as this title, over it.
       graphics.drawImage(backdrop, 0, 0, graphics.LEFT | graphics.TOP);
       drawText("GAME INSTRUCTIONS", centerX - 54, 8, graphics);


        // Fourteen pages, 0..13: controls, overview, items, equipment, weapons.
        switch(instructionPage)
        {
          case 0:
                graphics.drawImage(frameOverlay, 0, 0, graphics.LEFT | graphics.TOP);
                drawText("GAME CONTROL KEYS", 3*5, 8, graphics);
                drawText("UP/2 - MOVE UP", centerX - 55, 1*10+36, graphics);
                drawText("DOWN/8 - MOVE DOWN", centerX - 55, 2*10+36, graphics);
                drawText("LEFT/4 - MOVE LEFT", centerX - 55, 3*10+36, graphics);
                drawText("RIGHT/6 - MOVE RIGHT", centerX - 55, 4*10+36, graphics);
                drawText("FIRE/5 - SELECT OPTION", centerX - 55, 5*10+36, graphics);
          break;

          case 1:
                graphics.drawImage(frameOverlay, 0, 0, graphics.LEFT | graphics.TOP);
                drawText("GAME CONTROL KEYS", 3*5, 8, graphics);
                drawText("1 - CYCLE CHARACTER", centerX - 60, 0*10+36, graphics);
                drawText("3 - CYCLE WEAPONS/ITEMS", centerX - 60, 1*10+36, graphics);
                drawText("LEFT SOFT KEY -", centerX - 60, 2*10+36, graphics);
                drawText("ACTIVATE SOLDIER", centerX - 60, 3*10+36, graphics);
                drawText("COMMAND MENU", centerX - 60, 4*10+36, graphics);
                drawText("RIGHT SOFT KEY -", centerX - 60, 5*10+36, graphics);
                drawText("END ALL SOLDIERS TURN", centerX - 60, 6*10+36, graphics);
          break;



          case 2:
             graphics.drawImage(frameOverlay, 0, 0, graphics.LEFT | graphics.TOP);
             drawText("GAME PLAY OVERVIEW", 3*5, 8, graphics);
             drawText("PATRIOTS1776 IS A", centerX - 50, 0*10+36, graphics);
             drawText("TURN-BASED STRATEGY", centerX - 50, 1*10+36, graphics);
             drawText("GAME WHERE PLAYERS", centerX - 50, 2*10+36, graphics);
             drawText("RELIVE THE ACTION", centerX - 50, 3*10+36, graphics);
             drawText("OF THE WAR HEROES ", centerX - 50, 4*10+36, graphics);
             drawText("DURING THE AMERICAN", centerX - 50, 5*10+36, graphics);
             drawText("REVOLUTION WAR.", centerX - 50, 6*10+36, graphics);
          break;

         case 3:
             graphics.drawImage(frameOverlay, 0, 0, graphics.LEFT | graphics.TOP);
             drawText("GAME PLAY OVERVIEW", 3*5, 8, graphics);
             drawText("PLAYERS GET TO ", centerX - 50, 0*10+36, graphics);
             drawText("CHOOSE 4 OUT OF 8 ", centerX - 50, 1*10+36, graphics);
             drawText("DIFFERENT CHARACTERS", centerX - 50, 2*10+36, graphics);
             drawText("TO ENGAGE THE ", centerX - 50, 3*10+36, graphics);
             drawText("REDCOATS WITH WITS", centerX - 50, 4*10+36, graphics);
             drawText("AND STRATEGY, IN", centerX - 50, 5*10+36, graphics);
             drawText("ORDER TO ACCOMPLISH", centerX - 50, 6*10+36, graphics);
             drawText("THE OBJECTIVES.", centerX - 50, 7*10+36, graphics);
          break;
          case 4:
             graphics.drawImage(frameOverlay, 0, 0, graphics.LEFT | graphics.TOP);
             drawText("GAME ITEMS LIST", 28, 8, graphics);


          // The clip plus a negative x offset shows one icon from the strip. Clip x spans 3..24
          // (width 22); with the strip at -20 that shows strip columns 23..44.
          graphics.setClip(3 + 0, 3*8 + 2, 2 * 10 + 2, 3 * 8);
          graphics.drawImage(itemTiles, -46, 26, graphics.LEFT | graphics.TOP);
          drawText("BEER:", 3*5 + 15, 3*8 + 2, graphics);
          drawText("INCREASE DAMAGE", 3*5 + 15, 36, graphics);
          drawText("BOOST 10%HEALTH.", 3*5 + 15, 5*8 + 6, graphics);


          graphics.setClip(3 + 0, 66, 2 * 10 + 2, 3 * 8);
          graphics.drawImage(itemTiles, -20, 66, graphics.LEFT | graphics.TOP);
          drawText("FIRST AID KIT:", 3*5 + 15, 66, graphics);
          drawText("BOOST 75% HEALTH.", 3*5 + 15, 76, graphics);

          graphics.setClip(3 + 0, 96, 2 * 10 + 2, 3 * 8);
          graphics.drawImage(itemTiles, 4, 96, graphics.LEFT | graphics.TOP);
          drawText("BANDAGE:", 3*5 + 15, 96, graphics);
          drawText("BOOST 25% HEALTH.", 3*5 + 15, 106, graphics);


          break;
          case 5:
             graphics.drawImage(frameOverlay, 0, 0, graphics.LEFT | graphics.TOP);
             drawText("GAME EQUIPMENT LIST", 3*5, 8, graphics);

             // Same clip technique on the equipment strip; each icon sits at a different negative
             // offset.
             graphics.setClip(0+0, 3*8 + 2, 2*10+2, 3*8 );
             graphics.drawImage(equipmentImage, 5, 26, graphics.LEFT | graphics.TOP);
             drawText("GENERAL'S COAT:", 27, 26, graphics);
             drawText("BOOST 25% DEFENSE.", 27, 36, graphics);

             graphics.setClip(0+0, 56, 2*10+2, 3*8 );
             graphics.drawImage(equipmentImage, -23, 56, graphics.LEFT | graphics.TOP);
             drawText("LEATHER COAT:", 27, 56, graphics);
             drawText("BOOST 10% DEFENSE.", 27, 66, graphics);

             // This icon uses a wider clip, 27 px, than the two above.
             graphics.setClip(0+0, 86, 27, 3*8 );
             graphics.drawImage(equipmentImage, -50, 86, graphics.LEFT | graphics.TOP);
             drawText("VELVET WAISTCOAT:", 27, 86, graphics);
             drawText("BOOST 15% DEFENSE.", 27, 96, graphics);
             drawText("BOOST 10% STEALTH.", 27, 106, graphics);


         break;
          case 6:
             graphics.drawImage(frameOverlay, 0, 0, graphics.LEFT | graphics.TOP);
             drawText("GAME EQUIPMENT LIST", 4*5, 8, graphics);
              graphics.setClip(0+3, 3*8 + 2, 27, 3*8 );
            graphics.drawImage(equipmentImage, -76, 26, graphics.LEFT | graphics.TOP);
            drawText("CHIEF'S HAT:", 30, 26, graphics);
            drawText("BOOST 5% DEFENSE.", 30, 36, graphics);
            drawText("BOOST 10% LUCK.", 30, 46, graphics);

            graphics.setClip(0+3, 66, 27, 3*8 );
             graphics.drawImage(equipmentImage, -103, 66, graphics.LEFT | graphics.TOP);
             drawText("SOLDIER'S HAT:", 30, 66, graphics);
             drawText("BOOST 10% DEFENSE.", 30, 76, graphics);
             drawText("BOOST 5% STEALTH.", 30, 86, graphics);
         break;
         case 7:
         graphics.drawImage(frameOverlay, 0, 0, graphics.LEFT | graphics.TOP);
          drawText("GAME EQUIPMENT LIST", 4*5, 8, graphics);
            graphics.setClip(0+3, 3*8 + 2, 27, 3*8 );
           graphics.drawImage(equipmentImage, -128, 26, graphics.LEFT | graphics.TOP);
           drawText("GENERAL'S HAT:", 30, 26, graphics);
           drawText("BOOST 10% DEFENSE.", 30, 36, graphics);
           drawText("BOOST 5% STEALTH.", 30, 46, graphics);
           drawText("BOOST 10% LUCK.", 30, 56, graphics);

            graphics.setClip(0+3, 76, 27, 3*8 );
           graphics.drawImage(equipmentImage, -154, 76, graphics.LEFT | graphics.TOP);
           drawText("LEATHER BANDOLEERS:", 30, 76, graphics);
           drawText("BOOST 5% ATTACK.", 30, 86, graphics);
           drawText("BOOST 5% ACTION.", 30, 96, graphics);
         break;


         case 8:
               graphics.drawImage(frameOverlay, 0, 0, graphics.LEFT | graphics.TOP);
         drawText("GAME EQUIPMENT LIST", 4*5, 8, graphics);
        graphics.setClip(0+3, 36, 27, 3*8 );
        graphics.drawImage(equipmentImage, -180, 36, graphics.LEFT | graphics.TOP);
        drawText("TIN BANDOLEERS:", 32, 36, graphics);
        drawText("BOOST 10% ATTACK.", 32, 46, graphics);
        drawText("BOOST 10% ACTION.", 32, 56, graphics);
          break;

          case 9:
             graphics.drawImage(frameOverlay, 0, 0, graphics.LEFT | graphics.TOP);
            drawText("GAME WEAPON LIST", 4*5, 8, graphics);
            // Weapon icons are wider: the clip is 42 px starting at x = 20.
            graphics.setClip(4*5, 3*8 + 2, 42, 3*8);
            graphics.drawImage(weaponTiles, 20, 26, graphics.LEFT | graphics.TOP);
            drawText("16 BORE MUSKET:",4*5 , 4*10, graphics);
            drawText("BOOST 10% DAMAGE." ,4*5 , 5*10,graphics);
            drawText("BOOST 5% ATTACK." ,4*5 , 6*10,graphics);


            graphics.setClip(4*5, 76, 42, 3*8);
            graphics.drawImage(weaponTiles, -25, 76, graphics.LEFT | graphics.TOP);
            drawText("12BORE MUSKET:",4*5 , 90, graphics);
            drawText("BOOST 3% DAMAGE" ,4*5 , 100,graphics);
          break;
          case 10:
             graphics.drawImage(frameOverlay, 0, 0, graphics.LEFT | graphics.TOP);
             drawText("GAME WEAPON LIST", 4*5, 8, graphics);
             graphics.setClip(4*5, 3*8 + 2, 42, 3*8);
             graphics.drawImage(weaponTiles, -66, 26, graphics.LEFT | graphics.TOP);
             drawText("PRICE OF FREEDOM:",4*5 , 4*10, graphics);
             drawText("BOOST 30% DAMAGE." ,4*5 , 5*10,graphics);
             drawText("BOOST 20% ATTACK." ,4*5 , 6*10,graphics);

              graphics.setClip(4*5, 76, 42, 3*8);
              graphics.drawImage(weaponTiles, -112, 76, graphics.LEFT | graphics.TOP);
              drawText("TRIPLE-BARRELED:",4*5 , 90, graphics);
              drawText("BOOST 30% DAMAGE" ,4*5 , 100,graphics);
              break;

             case 11:
                graphics.drawImage(frameOverlay, 0, 0, graphics.LEFT | graphics.TOP);
                 drawText("GAME WEAPON LIST", 4*5, 8, graphics);
                 graphics.setClip(4*5, 3*8 + 2, 42, 3*8);
                 graphics.drawImage(weaponTiles, -158, 26, graphics.LEFT | graphics.TOP);
                 drawText("24BORE MUSKET:",4*5 , 4*10, graphics);
                 drawText("BOOST 25% DAMAGE." ,4*5 , 5*10,graphics);
                 drawText("BOOST 15% ATTACK." ,4*5 , 6*10,graphics);

                  graphics.setClip(4*5, 76, 42, 3*8);
                  graphics.drawImage(weaponTiles, -203, 76, graphics.LEFT | graphics.TOP);
                  drawText("CHEROKEE'S AXE:",4*5 , 90, graphics);
                  drawText("BOOST 10% DAMAGE" ,4*5 , 100,graphics);
                  break;

              case 12:
                graphics.drawImage(frameOverlay, 0, 0, graphics.LEFT | graphics.TOP);
                 drawText("GAME WEAPON LIST", 4*5, 8, graphics);

                 graphics.setClip(4*5, 3*8 + 2, 42, 3*8);
                 graphics.drawImage(weaponTiles, -245, 26, graphics.LEFT | graphics.TOP);
                 drawText("CHIEF'S TOMAHAWK:",4*5 , 4*10, graphics);
                 drawText("BOOST 20% DAMAGE." ,4*5 , 5*10,graphics);

                  graphics.setClip(4*5, 66, 42, 3*8);
                  graphics.drawImage(weaponTiles, -288, 66, graphics.LEFT | graphics.TOP);
                  drawText("HUNTER'S DAGGER:",4*5 , 80, graphics);
                  drawText("BOOST 15% DAMAGE" ,4*5 , 90,graphics);
                  break;
              case 13:
                 graphics.drawImage(frameOverlay, 0, 0, graphics.LEFT | graphics.TOP);
                 drawText("GAME WEAPON LIST", 4*5, 8, graphics);

                 graphics.setClip(4*5, 3*8 + 2, 42, 3*8);
                 graphics.drawImage(weaponTiles, -333, 26, graphics.LEFT | graphics.TOP);
                 drawText("PEASANT'S KNIFE:",4*5 , 4*10, graphics);
                 drawText("BOOST 2% DAMAGE" ,4*5 , 5*10,graphics);

                  graphics.setClip(4*5, 66, 42, 3*8);
                  graphics.drawImage(weaponTiles, -376, 66, graphics.LEFT | graphics.TOP);
                  drawText("GUNPOWDER KEG:",4*5 , 80, graphics);
                  drawText("EXTENSIVE DAMAGE." ,4*5 , 90,graphics);
                  break;

              default:
                  break;
        }

            drawText("PREVIOUS", 0, 150, graphics);
            drawText("NEXT", 100, 150, graphics);
            drawText("5-EXIT", centerX - 6, 150, graphics);


            // Keys 10 and 3 turn to the next page.
            if (keyPressed[10] || keyPressed[3])
            {

              // Exit flags are cleared together with the page keys so the same frame cannot also
              // leave the screen.
              instructionPage++;

               //SET KEYS
               keyPressed[10] = false; keyPressed[3] = false;keyPressed[4] = false;  keyPressed[14] = false;

               switch (instructionPage)
               {
                   // Past the last page, 13, wraps to 0.
                   case 14:
                         instructionPage = 0;
                   break;

                   default:
                   break;
               }

            }
            // Keys 9 and 1 turn to the previous page.
            if (keyPressed[9] || keyPressed[1])
             {

               instructionPage--;
               //SET KEYS
               keyPressed[9] = false; keyPressed[1] = false;keyPressed[4] = false;  keyPressed[14] = false;
               switch (instructionPage)
               {

                 case -1:
                    // Before page 0 wraps to the last page, 13.
                    instructionPage = 13;
                 break;

                 default:
                 break;
               }

             }
          //EXIT
          if (keyPressed[4] || keyPressed[14])
          {
            //SET KEYS
            keyPressed[4] = false; keyPressed[14] = false;
            //RESET PAGE
            instructionPage= 0;
             // Returns to whichever screen opened the instructions.
             nextScreen = returnScreen;
          }



    }

   //credit screen
    private void drawCreditsScreen(Graphics graphics)
    {

          graphics.drawImage(backdrop, 0, 0, graphics.LEFT | graphics.TOP);
           graphics.drawImage(frameOverlay, 0, 0, graphics.LEFT | graphics.TOP);

         drawText("(CREDITS)", centerX - 20, 8, graphics);
         drawText("PRODUCER-ANNA BELL", 3*3, 3*9, graphics);
         drawText("DESIGNER-TOM REED", 3*6, 4*9+1, graphics);
         drawText("PROGRAMMER-JD", centerX - 47, 5*9+2, graphics);
         drawText("ARTIST-MAY LIN", 3*9+1, 6*9+3, graphics);

         drawText("(C) 2005", 3*14, 78, graphics);
         drawText("ACME GAMES CO.", centerX - 54, 88, graphics);
         drawText("ANYTOWN, NOWHERE", 3*8+2, 98, graphics);
         drawText("5 - EXIT", centerX - 20, 150, graphics);

           //EXIT
         if (keyPressed[4] || keyPressed[14])
         {

             keyPressed[4] = false; keyPressed[14] = false;

              // Credits always go back to state 2, not to returnScreen.
              nextScreen = 2;

         }
    }

    //about sreen
    private void drawAboutScreen(Graphics graphics)
    {

         graphics.drawImage(backdrop, 0, 0, graphics.LEFT | graphics.TOP);
         graphics.drawImage(frameOverlay, 0, 0, graphics.LEFT | graphics.TOP);

         drawText("PATRIOTS 1776", centerX - 31, 8, graphics);
         drawText("LIVE FREE OR DIE!", centerX - 38, 2*9, graphics);
         // Read from the MIDlet-Version attribute on each draw; getAppProperty gives null when it
         // is absent, hence the fallback.
         versionText=game.getAppProperty("MIDlet-Version");
                if (versionText==null) versionText="1.0";
         drawText("VERSION " + versionText, 8*5, 3*9+3, graphics);

         drawText("PATRIOTS 1776 WEBSITE", 2*5, 5*9, graphics);
         drawText("WWW.ACMEGAMES.EXAMPLE", 6*5, 6*9+3, graphics);
         drawText("/PATRIOTS1776", 6*5, 7*9+2, graphics);

         drawText("AN ACME GAME", 29, 97, graphics);
         drawText("WWW.ACMEGAMES.EXAMPLE", 30, 107, graphics);
         drawText("NEXT", 100, 150, graphics);

         // NEXT moves on to state 88; exit goes back to state 2. The exit flags are cleared too,
         // so a press of both only moves on.
         if (keyPressed[3] || keyPressed[10])
        {
            keyPressed[3] = false; keyPressed[10] = false;
            keyPressed[14] =false;  keyPressed[4] = false;
            nextScreen =88;
        }else if (keyPressed[4] || keyPressed[14]){

             keyPressed[4] = false;  keyPressed[14] = false;
            nextScreen=2;
        }
    }
/**
 * Refills shopStock with randomly chosen distinct item definitions, then always adds the two
 * definitions at indexes 19 and 20, and gives every entry a random stock.
 */
private static void generateItems()
{
	byte number;
	byte itemID;
	boolean make;

	int q=0;
	byte created = 0;

		make = true;
		// Count of random items wanted, not counting the two that are always added.
		number = (byte)randomInt(1,5);
		// Cleared first so the list only holds this call's items.
		shopStock.removeAllElements();
		log("Need to generate " + number + " items");

		while(make)
		{
		 // Item IDs are 1-based; definition index is itemID - 1.
		 itemID = (byte)randomInt(1,19);
		 log("itemID: " + itemID);
		 //is item != flag or treasure
		 if(itemID != 20 && itemID != 21){

		    // Linear scan for an already-chosen entry whose id equals itemID. A repeat is only
		    // caught when a definition's id matches its index + 1.
		    q = 0;
		    while((q < shopStock.size()) && (itemID != ((UnitDefinition)shopStock.elementAt(q)).id)) q++;

		    if(q == shopStock.size())
		    {
		      shopStock.addElement(weapons[itemID - 1]);
		       log(weapons[itemID - 1].name + " was created");
		       // Only new items are counted; a repeated ID costs another draw without counting.
		       created++;
		    }
		    if(created >= number) make = false;
       }
	  }

	  //add flag as it has to always be on the map
	  shopStock.addElement(weapons[19]);
	  // These two always come last, after the random items, so the list size is the random count
	  // plus 2.
	  shopStock.addElement(weapons[20]);

      //now set item stock
      q = 0;
	  // The Vector holds the definition objects themselves, so these stock values are written into
	  // the weapons entries and stay until the next call.
	  for(byte c = 0;c < shopStock.size();c++)
	  {
      ((UnitDefinition)shopStock.elementAt(c)).stock = (byte)randomInt(1,5);
     }

}
}
