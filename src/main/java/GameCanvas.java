import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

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
    private Building building;

    private static boolean isRunning2 = false, canPaint = true;
    // frames waited while a paint is still in progress
    private static byte paintStallCounter = 0, maxHealth = 8;
    private static boolean firstLaunch = true;

    private static String[][] helpText;

    private static byte activeSlot = 0;
    private static boolean gameOver = false;
    private static byte gameStep = 0;
    private static boolean hardMode = true;

    private static boolean isPaused = false, canMove = true, canAct = true, isBusy = false;

    private static byte menuState = 0;
    private static boolean soundMuted;
    private static byte difficulty;
    private byte cursorDir;
    private boolean actionDone = false;
    Player introMusic, battleMusic, musketSound, endSound, meleeSound;

    private static boolean hasBombItem = false;
    private static byte campaignIndex = 0, campaignStep = 0, campaignSubStep = 0;
    private static String[] archiveLines;
    private static byte bombUsed = 0;
    private static String[] signers = {
            "WILLIAM FLOYD",
            "ABRAHAM CLARK",
            "JOHN HART"
    };
    private static byte difficulty2 = 0, initialMorale = 30;

    private static final String[] menuLabels = {
            "LIVING STANDARD?", "THE LOYALISTS",
            "FIRST SUBMARINE?", "BEST SPYMASTER?",
            "KING GEORGE?", "FRENCH AT YORKTOWN"
    };

    private Image logoImage,
            backdrop,
            cursorImage,
            backgroundImage,
            arrowsImage,
            backdrop2,
            backgroundImage2,
            equipmentImage,
            archivesImage,
            denImage,
            houseIcon,
            campaignIcon,
            storeImage,
            goImage,
            deadIcon,
            cardBackdrop,
            selectBackground,
            controlsHint,
            menuFrame,
            backgroundImage3,
            shopOverlay,
            apIcon,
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
            cursorImage2,
            icon24,
            icon44,
            explosionImage,
            characterBarImage,
            commandMenuImage;
    private static int keyUp, keyDown, keyLeft, keyRight, keyFire;

    private Image fontImage;
    private static byte attackType = 0;
    private static boolean hasSound, saving = false;
    byte baseRow = 20;

    static final int[] colors = {0, 3, 8, 15, 21, 28, 34, 37, 41, 45,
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
    private static boolean advanceRequested = false, missionSelected = false;

    private static byte squadIndex = 0;

    private static Vector units;

    private static byte turnNumber = 1, turnPhase;

    private static int cameraX, cameraY;

    byte phase;
    private static byte selectedSoldier;

    private static Soldier[] soldiers;

    private static byte enemyX, enemyY;

    private static int soldierStateTimer, animationCounter;

    private static Enemy[] enemyUnits;

    private static boolean[] enemyFlags;

    private static byte enemyIndex = 0, targetIndex = -1;

    private static boolean inBattle;
    private static String statusText;

    private static byte targetX, targetY = 0, soldierFrame, animFrame, effectFrame, smokeFrame,
            explosionFrame, attackFrame, soldierSpeed = 12, moveRange = 4, maxLevel = 20, levelUpCount;

    private static final Random random = new Random();

    private static byte hintIndex = 0, returnScreen = 1;

    private static byte[][] soldierPositions = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
    private static byte[][] soldierMapX = {{0, 0}, {0, 0}, {0, 0}, {0, 0}};

    private static byte playerX = 0;
    private static int visibleItemCount;

    private static byte soldierState;

    private static int inventoryOffset, enemyStateTimestamp, campaignProgress;

    private static long lastTickTime, enemyStateTimer;

    private static byte subMenuState;

    private static boolean soundEnabled = true;

    private static byte difficultyLevel = 1;
    private static int money = 100;

    private Vector monsters;
    private static Vector enemies;

    private static int activePlayerX, activePlayerY, animX;

    private static byte squadSize = 4, selectionX = 0, selectionY = 0, selectionPage = 0;

    private static UnitDefinition[] items;

    private static Vector storeItems, inventoryItems;

    private static byte objectiveCount = 0, objectivesDone;

    private static boolean firstTurn = true, turnEnded = false;

    /**
     * The middle of the 128 by 160 area that the screens fill; the logo is centered on this point.
     */
    private static int offsetX, offsetY, centerX = 64, centerY = 80;

    private static byte missionNumber = 1, lives = 1;

    private static int currentEnemyIndex, currentPlayerIndex, nextScreen = 0;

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

    private static int scrollX, scrollY, cursorX, cursorY, textOffset, textLength;

    private boolean isRunning = true;

    private static int elapsedTicks = 0, tickLimit = 0;

    private static byte fadeLevel = 0, fadeDirection = 0, fadeStep = 0;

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
        monsters = new Vector();
        enemies = new Vector();
        cursorImage = loadImage(cursorImage, "/flag_usa.png");
        arrowsImage = loadImage(arrowsImage, "/arrows.png");
        arrows2Image = loadImage(arrows2Image, "/arrows2.png");
        backdrop = loadImage(backdrop, "/splashScreen.png");
        backgroundImage = loadImage(backgroundImage, "/town_bg.png");
        denImage = loadImage(denImage, "/town_den.png");
        houseIcon = loadImage(houseIcon, "/town_shack.png");
        campaignIcon = loadImage(campaignIcon, "/town_mission.png");
        storeImage = loadImage(storeImage, "/town_store.png");
        archivesImage = loadImage(archivesImage, "/town_archives.png");
        goImage = loadImage(goImage, "/town_go.png");
        backdrop2 = loadImage(backdrop2, "/mission_map.png");
        backgroundImage2 = loadImage(backgroundImage2, "/brief_scroll.png");
        spriteSheet = loadImage(spriteSheet, "/patriots_sprites.png");
        enemySprites = loadImage(enemySprites, "/redCoats_sprites.png");
        faceIcons = loadImage(faceIcons, "/face_icons.png");
        // Uses the same file as cursorImage but decodes a second, separate Image.
        deadIcon = loadImage(deadIcon, "/flag_usa.png");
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
        apIcon = loadImage(apIcon, "/bg_store_tablelong.png");
        slotFrame = loadImage(slotFrame, "/bg_store_tableshort.png");
        borderTop = loadImage(borderTop, "/bg_trade_header.png");
        selectBackground = loadImage(selectBackground, "/bg_shack.png");
        controlsHint = loadImage(controlsHint, "/bg_shack_equipment.png");
        cardBackdrop = loadImage(cardBackdrop, "/bg_den.png");
        menuFrame = loadImage(menuFrame, "/town_banner.png");
        card5Image = loadImage(card5Image, "/card5.png");
        cardBackImage = loadImage(cardBackImage, "/cardback.png");
        cardQImage = loadImage(cardQImage, "/cardQ.png");
        equipmentImage = loadImage(equipmentImage, "/equipment_tiles.png");
        icon24 = loadImage(icon24, "/items_tiles.png");
        icon44 = loadImage(icon44, "/weapons_tiles.png");
        explosionImage = loadImage(explosionImage, "/Dynamite-Explosion.png");
        characterBarImage = loadImage(characterBarImage, "/game_ui_characterbar.png");
        commandMenuImage = loadImage(commandMenuImage, "/command-menu.png");

        portraitFrame = loadImage(portraitFrame, "/potraitbanner_left.png");
        portraitFrameRight = loadImage(portraitFrameRight, "/potraitbanner_right.png");
        cursorImage2 = loadImage(cursorImage2, "/gunSmoke.png");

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
            // battleMusic is built from /introMusic.mid; this is the track the main menu starts
            // and stops.
            battleMusic = Manager.createPlayer(this.getClass().getResourceAsStream("/introMusic.mid"), "audio/midi");
        } catch (Exception ex) {
            log("Error getting sound:" + ex);
        }
        try {
            // introMusic is built from /briefingMusic.mid.
            introMusic = Manager.createPlayer(this.getClass().getResourceAsStream("/briefingMusic.mid"), "audio/midi");
        } catch (Exception ex) {
            log("Error getting sound:" + ex);
        }
        try {
            musketSound = Manager.createPlayer(this.getClass().getResourceAsStream("/Musket.wav"), "audio/x-wav");
        } catch (Exception ex) {
            log("Error getting sound for musket:" + ex);
        }
        try {
            endSound = Manager.createPlayer(this.getClass().getResourceAsStream("/Explode.wav"), "audio/x-wav");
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
                    paintMainMenu(graphics);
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
                    drawHelpScreen(graphics);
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
                    drawTargetScreen(graphics);
                    break;
                case 26:
                    drawMenu(graphics);
                    break;
                case 27:
                    drawCampaignIntro(graphics);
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
                    drawSoldierSelect(graphics);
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
                    drawWorldTurn(graphics);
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
                    drawEnemyMovePhase(graphics);
                    break;
                case 58:
                    drawEnemyAdvance(graphics);
                    break;
                case 59:
                    drawEnemyResult(graphics);
                    break;
                case 62:
                    paintBoard(graphics);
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
     * more than 8 entries, one per name in DEFAULT_SOLDIER_NAMES. Health takes maxHealth, so the
     * veteran toggle must run before this for its value to apply.
     */
    private static void initSoldiers() {
        System.out.println(soldiers.length);
        for (byte index = 0; index < soldiers.length; ++index) {
            soldiers[index].size = 32;
            soldiers[index].level = 1;
            soldiers[index].equipment[0] = 20;
            soldiers[index].equipment[1] = 13;
            soldiers[index].equipment[2] = 21;
            soldiers[index].ammo = 25;
            soldiers[index].health = maxHealth;
            soldiers[index].dead = false;
            soldiers[index].name = DEFAULT_SOLDIER_NAMES[index];
            soldiers[index].morale = initialMorale;
            soldiers[index].index = index;
            // Each maximum is rolled on its own. Every bound is below 128, so the byte casts keep
            // the value. The current stats below start equal to these maximums.
            soldiers[index].maxAccuracy = (byte) randomInt(10, 40);
            soldiers[index].maxAgility = (byte) randomInt(20, 40);
            soldiers[index].maxStamina = (byte) randomInt(40, 60);
            soldiers[index].maxStrength = (byte) randomInt(30, 50);
            soldiers[index].maxBravery = (byte) randomInt(10, 30);
            soldiers[index].maxLuck = (byte) randomInt(5, 15);
            soldiers[index].accuracy = soldiers[index].maxAccuracy;
            soldiers[index].agility = soldiers[index].maxAgility;
            soldiers[index].stamina = soldiers[index].maxStamina;
            soldiers[index].strength = soldiers[index].maxStrength;
            soldiers[index].bravery = soldiers[index].maxBravery;
            soldiers[index].luck = soldiers[index].maxLuck;
            soldiers[index].experience = 0;
        }
    }

    /**
     * Runs once as screen 0. fontImage must exist before the first drawText call on the screens
     * that follow.
     */
    private void loadFonts() {
        fontImage = loadImage(fontImage, "/smallFonts.png");
        backgroundImage3 = loadImage(backgroundImage3, "/bg_store_only.png");

        // 99 is the sound prompt.
        nextScreen = 99;
    }

    private void drawSoundPrompt(Graphics graphics) {
        graphics.setColor(0x1b1680);
        graphics.fillRect(0, 0, 128, 160);
        graphics.drawImage(backgroundImage3, 0, 0, 20);
        drawText("DO YOU WANT TO", 24, 48, graphics);
        drawText("TURN ON SOUND?", 23, 60, graphics);
        drawText("YES", 2, 150, graphics);
        drawText("NO", 110, 150, graphics);
        // keyPressed[1] answers YES, drawn at the left, and keyPressed[3] answers NO, drawn at the
        // right. Both set lastTickTime, which starts the logo timer, and both load the rest of the
        // game.
        if (keyPressed[1]) {
            soundEnabled = true;
            nextScreen = 1;
            keyPressed[1] = false;
            lastTickTime = currentTime();

            // This is called from inside paint, so the image loading in initGame delays the
            // current frame.
            initGame(graphics);
        }
        if (keyPressed[3]) {
            soundEnabled = false;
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
            // soldiers[i].rank through these before initSoldiers fills real values.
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
        if (soundEnabled) {
            playSound(battleMusic);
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
            // keyPressed[3] toggles menuState between 0 and 1. State 1 applies the veteran setup
            // below and state 0 the normal one.
            menuState = (byte) ((menuState + 1) % 2);
            if (menuState == 1) {// veteran
                baseRow = 1;
                difficultyLevel = 0;
                missionNumber = 10;
                lives = 10;
                for (byte index = 0; index < soldiers.length; ++index) {
                    soldiers[index].rank = 0;
                }
                // maxHealth is read by initSoldiers, so it takes effect only when NEW GAME is
                // chosen.
                maxHealth = 100;
                hardMode = false;
            } else {
                baseRow = 20;
                difficultyLevel = 1;
                missionNumber = 0;
                lives = 0;
                for (byte index = 0; index < soldiers.length; ++index) {
                    soldiers[index].rank = 3;
                }
                hardMode = true;
            }
            // These debug values are drawn only on the frame the toggle happens.
            drawText(":" + baseRow, 0, 0, graphics);
            log(":" + baseRow + ",missionNumber:" + missionNumber);
            drawText("M:" + missionNumber, 0, 10, graphics);
        }
        if (keyPressed[4] || keyPressed[14]) {//FIRE
            // stop main music
            if (soundEnabled) {
                // A failure here is only logged, so the menu choice below still runs.
                try {
                    stopSound(battleMusic);
                } catch (Exception ex) {
                    log("Error stopping mission briefing sound for player pIntro:" + ex);
                }
            }
            switch (menuRow) {
                case 0:// new game
                    initSoldiers();
                    initItems();
                    campaignIndex = 0;
                    activeSlot = 0;
                    squadSize = 4;
                    // The veteran lives value is kept; otherwise a new game starts with one life.
                    // menuState is cleared just after, so the toggle has to be pressed again
                    // before the next new game.
                    if (menuState != 1) {
                        lives = 1;
                    }
                    menuState = 0;
                    bombUsed = 0;
                    difficulty2 = 0;
                    isPaused = false;
                    missionSelected = false;
                    advanceRequested = false;
                    canMove = true;
                    canAct = true;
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
}
