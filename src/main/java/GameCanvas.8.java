import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * a 128 x 160 battle canvas run by its own thread; each key handler clears its flag when it acts,
 * so one press is handled once.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private String message;
    private Soldier unit;
    private Redcoat currentRedcoat;
    private Redcoat currentEnemy;
    private Soldier activeSoldier;
    private Weapon selectedWeapon;
    private static boolean statusFlag = false;
    private static boolean activeFlag = true;
    private static String[][] helpText;
    private static byte menuState2 = 0;
    private static boolean gameOver = false;
    private static boolean hardMode = true;
    private static boolean optionFlag = true;
    private static boolean soundEnabled = true;
    private static boolean isPaused = false;
    private static boolean resumeFlag;
    private static byte stageIndex;
    private boolean actionDone = false;
    Player titleMusic;
    Player battleMusic;
    Player effectSound;
    Player endSound;
    Player alertSound;
    private static byte bombUsed = 0;
    private static String[] patriotNames = {"WILLIAM FLOYD", "ABRAHAM CLARK", "JOHN HART"};
    private static byte difficulty2 = 0;
    private Image backgroundImage2;
    private Image controlsHint;
    private Image apIcon;
    private Image spriteSheet;
    private Image enemySprites;
    private Image faceIcons;
    private Image commandMenuImage;
    private static boolean isRunning2;
    private static boolean isSaving = false;
    static final int[] lookupTable;
    private static int dialogCursor;
    private static byte squadSize;
    private static Vector units;
    /**
     * 0 runs the enemies one at a time through animIndex, 1 is the player's turn.
     */
    private static byte turnPhase;
    private static int scrollX;
    private static int selectedSlot;
    /**
     * 0 moves and selects soldiers, 1 cycles through sighted enemies.
     */
    private static byte targetMode;
    private static byte targetIndex;
    private static Redcoat[] enemies;
    private static byte currentPlayer;
    private static byte aiTargetSlot;
    private static boolean isCombat;
    private static String bannerText;
    private static byte activeIndex;
    private static byte ammoCount;
    private static byte animFrame;
    private static byte enemyVisible;
    private static byte apCost;
    private static byte enemyApCost;
    private static byte bombFlag;
    private static byte fadeLevel;
    private static int frameCounter;
    private static int randomDelay;
    private static long lastTickTime;
    private static long missionStart;
    private static boolean soundEnabled2;
    private static Vector blocks;
    private static Weapon[] weapons;
    private static byte animIndex;
    private static byte animCount;
    private static int cameraX2;
    private static int cameraY2;
    private static int centerX;
    private static byte missionNumber;
    private static int nextScreen;
    /**
     * one flag per key slot; the handlers in drawGameScreen read and clear them.
     */
    boolean[] keyPressed = new boolean[15];
    private static int cursorX;
    private static int cursorY;
    private static int actorOffset;
    private static int actorFrame;
    private static int pixelX;
    private static int pixelY;
    Thread gameThread = new Thread(this);
    private TileMap tileMap = new TileMap(128, 160);

    /**
     * draws one battle frame and handles input in the same pass: background, map, the current
     * phase's units and keys, tutorial box, camera, shared key handlers, HUD, then the overlay on
     * top.
     */
    private void drawGameScreen(Graphics g) {
        g.setColor(0x5C7041);
        g.fillRect(0, 0, 128, 160);

        tileMap.paint(g);

        switch (turnPhase) {
            case 0:
                // enemy turn
                currentRedcoat = enemies[animIndex];
                if (currentRedcoat.barWidth > 0) {
                    syncCursorFromTarget();
                    switch (currentPlayer) {
                        case 0:
                            // the result picks the branch: 1 attacks if health covers apCost; 0
                            // runs prepareAttack and -1 runs prepareMove if health covers
                            // enemyApCost and behavior is 2; anything else hands the turn on.
                            int ret = findTargetInRange(cursorX, cursorY, actorFrame);
                            log("ret:" + ret);
                            if (ret == 1 && currentRedcoat.health >= apCost) {
                                cursorX = currentRedcoat.tileX;
                                cursorY = currentRedcoat.tileY;
                                actorOffset = currentRedcoat.offsetX;
                                actorFrame = currentRedcoat.facing;

                                activeSoldier = (Soldier) units.elementAt(aiTargetSlot);
                                activeSoldier.aggressive = false;
                                log("ret:" + ret + ",ID:" + aiTargetSlot);
                                animFrame = 0;
                                currentRedcoat.speed = 4;
                                playCombatSound();
                                nextScreen = 56;
                            } else if (ret == 0 && currentRedcoat.health >= enemyApCost && currentRedcoat.behavior == 2) {
                                log("1:" + currentRedcoat.startX + "," + animIndex);
                                prepareAttack();
                                log("2:" + currentRedcoat.startX + "," + animIndex);
                                activeSoldier = (Soldier) units.elementAt(aiTargetSlot);
                                nextScreen = 59;
                                cursorX = currentRedcoat.tileX;
                                cursorY = currentRedcoat.tileY;
                                actorOffset = currentRedcoat.offsetX;
                                actorFrame = currentRedcoat.facing;

                                animFrame = 0;
                                lastTickTime = currentTime();
                            } else if (ret == -1 && currentRedcoat.health >= enemyApCost && currentRedcoat.behavior == 2) {
                                nextScreen = 58;
                                cursorX = currentRedcoat.tileX;
                                cursorY = currentRedcoat.tileY;
                                prepareMove();
                                actorOffset = currentRedcoat.offsetX;
                                actorFrame = currentRedcoat.facing;

                                animFrame = 0;
                                lastTickTime = currentTime();
                            } else {
                                isCombat = true;
                            }
                            // isCombat is a one-shot flag, cleared right after nextTurn so the
                            // next frame does not advance the turn again.
                            if (isCombat) {
                                nextTurn();
                                isCombat = false;
                            }
                            drawSquad(g);
                            updateCamera();
                            drawEnemies(g);
                            break;
                        default:
                            break;
                    }
                } else {
                    // a redcoat with no barWidth left is skipped by stepping animIndex before
                    // handing on.
                    animIndex++;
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
                        actorOffset = activeSoldier.pathIndex;
                        actorFrame = activeSoldier.direction;
                        // tiles are 32 px with an 8 px inset: tile 3 gives pixel 104.
                        pixelX = cursorX * 32 + 8;
                        pixelY = cursorY * 32 + 8;

                        // randomDelay << 10 multiplies by 1024, so a delay of 12 waits 12288 ms
                        // before an idle remark appears; the remark stays for 3000 ms and then a
                        // new delay is drawn.
                        if ((currentTime() - missionStart > (long) (randomDelay << 10)) && !isPaused) {
                            isPaused = true;
                            missionStart = currentTime();
                        }
                        for (byte soldIndex = 0; soldIndex < squadSize; soldIndex++) {
                            unit = (Soldier) units.elementAt(soldIndex);
                            if (!(unit.alive)) {
                                switch (unit.state) {
                                    case 1:
                                        unit.drawAt(g, spriteSheet, cursorX, cursorY, actorOffset, actorFrame, ammoCount);
                                        break;
                                    // state 6 is drawn once and then returns to 1.
                                    case 6:
                                        unit.drawAt(g, spriteSheet, cursorX, cursorY, actorOffset, actorFrame, ammoCount);
                                        unit.state = 1;
                                        break;
                                    case 8:
                                        unit.drawAt(g, spriteSheet, cursorX, cursorY, actorOffset, actorFrame, 11);
                                        break;
                                    default:
                                        unit.drawAt(g, spriteSheet, cursorX, cursorY, actorOffset, actorFrame, 0);
                                        break;
                                }
                            }
                        }
                        // tile codes 19 and 37 set bobbing, which selects the cold remark in the
                        // idle chatter.
                        switch (tileMap.tiles[cursorY][cursorX]) {
                            case 19:
                                activeSoldier.bobbing = true;
                                break;
                            case 37:
                                activeSoldier.bobbing = true;
                                break;
                            default:
                                activeSoldier.bobbing = false;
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
                                activeSoldier.drawIdle(g, spriteSheet, ammoCount);
                                // frameCounter advances only in state 1; past 100 it flips
                                // ammoCount, the idle frame, between 0 and 1, and it is reset
                                // further down in any state.
                                frameCounter++;
                                if (frameCounter > 100) {
                                    ammoCount++;
                                    ammoCount %= 2;
                                }
                                break;
                            case 2:
                                activeSoldier.drawIdle(g, spriteSheet, actorOffset);
                                break;
                            case 8:
                                activeSoldier.drawAt(g, spriteSheet, cursorX, cursorY, actorOffset, actorFrame, 11);
                                break;
                            default:
                                activeSoldier.drawAt(g, spriteSheet, cursorX, cursorY, actorOffset, actorFrame, 4);
                                break;
                        }

                        if (frameCounter > 100) {
                            frameCounter = 0;
                        }
                        g.setClip(0, 0, 128, 160);

                        // homeY above 0 gates every soldier action in this method: moving, firing,
                        // cycling items and being selected.
                        if (activeSoldier.visible && activeSoldier.homeY > 0) {
                            drawText("!!??", centerX - 32, 56, g);
                        }
                        drawText(activeSoldier.name, centerX + 10, 56, g);

                        g.setColor(0x000000);

                        // soundEnabled true means the controls overlay at the end of this method
                        // is up; while it is, these labels and nearly all key handlers are
                        // skipped.
                        if (!soundEnabled || bombFlag != 1) {
                            drawText("COMMAND", 2, 150, g);
                            drawText("END TURN", 78, 150, g);
                        }
                        switch (activeSoldier.homeY) {
                            case 0:
                                break;
                            default:
                                drawEntities(cursorX, cursorY, actorFrame, g);
                                break;
                        }

                        switch (bombFlag) {
                            case 1:
                                g.setClip(8, 44, 117, 48);
                                // anchor 20 is Graphics.TOP | Graphics.LEFT, used for every
                                // drawImage here.
                                g.drawImage(controlsHint, 0, 0, 20);
                                g.setClip(14, 53, 15, 20);
                                // the face strip steps 14 px per movesLeft (8 + 4 + 2 + 1 offset):
                                // movesLeft 2 draws it at x = 14 - 29 = -15, so its column 29
                                // lands at the left edge of the 15 px clip at x 14.
                                g.drawImage(faceIcons,
                                        14 - (activeSoldier.movesLeft * 8
                                                + activeSoldier.movesLeft * 4
                                                + activeSoldier.movesLeft * 2
                                                + 1), 53, 20);

                                // fadeLevel 1 or -1 carries the result of a save; 0 shows nothing.
                                if (fadeLevel == 1) {
                                    drawText("GAME HAS BEEN SAVED", centerX - 53, 140, g);
                                } else if (fadeLevel == -1) {
                                    drawText("ERROR SAVING GAME", centerX - 53, 140, g);
                                }
                                switch (missionNumber) {
                                    case 1:
                                        if (actionDone) {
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
                                        if (actionDone) {
                                            drawText("OUR ", 38, 52, g);
                                            drawText("BROTHERS", 38, 62, g);
                                            drawText("WILL GO ON", 38, 72, g);
                                        } else {
                                            drawText("OUR WORK", 38, 52, g);
                                            drawText("IS DONE", 38, 62, g);
                                        }
                                        break;
                                    case 3:
                                        if (bombUsed == 1) {
                                            drawText("WE'VE FOUND", 38, 52, g);
                                            // patriotNames has three entries, so difficulty2
                                            // indexes 0 to 2.
                                            drawText(patriotNames[difficulty2], 38, 62, g);
                                        } else if (bombUsed == 2) {
                                            drawText(patriotNames[difficulty2], 38, 52, g);
                                            drawText("IS DEAD", 38, 62, g);

                                            // these lines overwrite the two above at the same
                                            // positions.
                                            if (difficulty2 >= 2) {
                                                drawText("THIS IS A", 38, 52, g);
                                                drawText("LOST CAUSE", 38, 62, g);
                                            }
                                        }
                                        break;
                                    case 4:
                                        if (actionDone) {
                                            drawText("ONLY REGRET", 38, 52, g);
                                            drawText("THAT I HAVE", 38, 62, g);
                                        } else {
                                            drawText("LET'S GO", 38, 52, g);
                                            drawText("BEFORE MORE", 38, 62, g);
                                            drawText("TURN UP", 38, 72, g);
                                        }
                                        break;
                                    case 5:
                                        if (actionDone) {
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
                                        if (actionDone) {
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
                                        if (actionDone) {
                                            drawText("HISTORY WILL", 38, 52, g);
                                            drawText("REMEMBER US", 38, 62, g);
                                        } else {
                                            drawText("WE'VE SHOWN", 38, 52, g);
                                            drawText("THEM WHAT", 38, 62, g);
                                            drawText("WE ARE", 38, 72, g);
                                        }
                                        break;
                                    case 8:
                                        if (actionDone) {
                                            drawText("THE WAR IS", 38, 52, g);
                                            drawText("NOT OVER", 38, 62, g);
                                        } else {
                                            drawText("THE SUN IS", 38, 52, g);
                                            drawText("SETTING ON", 38, 62, g);
                                            drawText("THE ENEMY", 38, 72, g);
                                        }
                                        break;
                                    case 9:
                                        if (actionDone) {
                                            drawText("OUR BROTHERS", 38, 52, g);
                                            drawText("WILL FIGHT", 38, 62, g);
                                            drawText("ON ", 38, 72, g);
                                        } else {
                                            drawText("I FEEL THEIR", 38, 52, g);
                                            drawText("END IS NEAR", 38, 62, g);
                                        }
                                        break;
                                    case 10:
                                        if (actionDone) {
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
                                // bombFlag moves past 1, the save message is cleared and, in
                                // mission 3, a dead patriot moves difficulty2 on to the next name.
                                if (currentTime() - lastTickTime > 5000L) {
                                    bombFlag++;
                                    actionDone = false;
                                    countCasualties();
                                    fadeLevel = 0;
                                    if (bombUsed == 2) {
                                        difficulty2++;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        if (isSaving && bombFlag != 1) {
                            // drawing at y 1 under a clip at y 86 shows the image's rows 85 to 114
                            // at screen rows 86 to 115.
                            g.setClip(centerX - (commandMenuImage.getWidth() >> 1), 86, 113, 30);
                            g.drawImage(commandMenuImage, centerX - (commandMenuImage.getWidth() >> 1), 1, 20);
                            drawText("NOT ENOUGH AP", 30, 36, g);
                            if (currentTime() - lastTickTime > 1000L) {
                                isSaving = false;
                            }
                        }
                        // ending the turn refills every enemy's health to 15, the budget each
                        // enemy action is checked against in the enemy phase.
                        if (keyPressed[3] && !soundEnabled && bombFlag != 1) {
                            keyPressed[3] = false;

                            isSaving = false;
                            scrollX = 50;

                            tickBombs();
                            for (byte i = 0; i < enemies.length; i++) {
                                enemies[i].health = 15;
                            }

                            turnPhase = 0;

                            // camera and cursor jump to the centre of the first building: left 4
                            // with width 6 gives 7. With no buildings the phase still switches to
                            // 0 but the screen stays.
                            if (blocks.size() > 0) {
                                Building building = (Building) blocks.elementAt(0);
                                cameraX2 = building.left + (building.width >> 1);
                                cameraY2 = building.top + (building.height >> 1);

                                cursorX = cameraX2;
                                cursorY = cameraY2;
                                if (building.kind == 0 && soundEnabled2) {
                                    playSound(endSound);
                                }
                                nextScreen = 62;
                            }
                        }
                        // key 1 opens screen 26; at tutorial step 5 it also ends the tutorial.
                        if (keyPressed[1] && !soundEnabled) {
                            keyPressed[1] = false;

                            if (menuState2 == 5 && hardMode) {
                                gameOver = false;
                            }
                            if (targetMode == 0 || activeSoldier.homeY > 0) {
                                nextScreen = 26;
                            }
                        }
                        drawText("1-CYCLE", 91, 23, g);

                        if (isPaused) {
                            if (activeSoldier.aggressive) {
                                drawText("SHHHH...", 49, 83, g);
                            } else if (activeSoldier.bobbing) {
                                drawText("BRRR... IT'S COLD", 49, 83, g);
                            } else {
                                drawText("LET ME AT EM!", 49, 83, g);
                            }
                            if (currentTime() - missionStart > 3000L) {
                                isPaused = false;
                                missionStart = currentTime();
                                randomDelay = randomInt(10, 15);
                            }
                        }
                        break;
                    case 1:
                        // choosing a target
                        if (activeSoldier.visitedFlags[targetIndex]) {
                            currentRedcoat = enemies[targetIndex];
                        }
                        cursorX = currentRedcoat.tileX;
                        cursorY = currentRedcoat.tileY;
                        actorOffset = currentRedcoat.offsetX;
                        actorFrame = currentRedcoat.facing;
                        pixelX = cursorX * 32 + 8;
                        pixelY = cursorY * 32 + 8;

                        for (byte env = 0; env < squadSize; env++) {
                            unit = (Soldier) units.elementAt(env);

                            switch (unit.state) {
                                case 1:
                                    unit.drawAt(g, spriteSheet, cursorX, cursorY, actorOffset, actorFrame, ammoCount);
                                    break;
                                case 8:
                                    unit.drawAt(g, spriteSheet, cursorX, cursorY, actorOffset, actorFrame, 11);
                                    break;
                                default:
                                    break;
                            }
                        }

                        // visitedFlags is indexed like enemies. speed holds the hit state set by
                        // the attack code (1 miss, 6 hit, 7 killed); 6 and 7 are not drawn here
                        // and 8 draws frame 7.
                        for (byte id = 0; id < activeSoldier.visitedFlags.length; id++) {
                            if (activeSoldier.visitedFlags[id]) {
                                currentEnemy = enemies[id];
                                switch (currentEnemy.speed) {
                                    case 6:
                                    case 7:
                                        break;
                                    case 8:
                                        currentEnemy.drawAt(g, enemySprites, cursorX, cursorY, actorOffset, actorFrame, 7);
                                        break;
                                    default:
                                        currentEnemy.drawAt(g, enemySprites, cursorX, cursorY, actorOffset, actorFrame, ammoCount);
                                        break;
                                }
                            }
                        }

                        g.setClip(0, 0, 128, 160);
                        // sequence holds weapon index plus one for the current slot.
                        switch (activeSoldier.sequence[activeSoldier.homeX] - 1) {
                            case 0:
                                break;
                            default:
                                byte weapID = (byte) (activeSoldier.sequence[activeSoldier.homeX] - 1);
                                drawText("#-TARGET", 78, 150, g);
                                if (activeSoldier.barWidth < weapons[weapID].attack) {
                                    drawText("NOT ENOUGH AP", 30, 36, g);
                                } else if (weapons[weapID].level >= 17
                                        && weapons[weapID].level <= 20
                                        && distanceInTiles(currentRedcoat.tileX, currentRedcoat.tileY,
                                                activeSoldier.tileX, activeSoldier.tileY) <= 1) {
                                    drawText("5-WHACK", centerX - 19, 30, g);
                                } else if (weapons[weapID].level >= 17
                                        && weapons[weapID].level <= 20
                                        && distanceInTiles(currentRedcoat.tileX, currentRedcoat.tileY,
                                                activeSoldier.tileX, activeSoldier.tileY) > 1) {
                                    drawText("TOO FAR", centerX - 19, 30, g);
                                } else if (weapons[weapID].level >= 12 && weapons[weapID].level <= 20) {
                                    drawText("5-ATTACK", centerX - 23, 30, g);
                                } else if (weapons[weapID].level >= 20) {
                                    drawText("ONLY FOR BUILDINGS", centerX - 49, 30, g);
                                }
                                break;
                        }

                        drawEntities(cursorX, cursorY, actorFrame, g);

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
                if (isSaving && bombFlag != 1) {
                    g.setClip(centerX - (commandMenuImage.getWidth() >> 1), 86, 113, 30);
                    g.drawImage(commandMenuImage, centerX - (commandMenuImage.getWidth() >> 1), 1, 20);
                    drawText("NOT ENOUGH AP", 30, 36, g);
                    if (currentTime() - lastTickTime > 1000L) {
                        isSaving = false;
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
                if (gameOver && hardMode) {
                    g.drawImage(apIcon, centerX - (apIcon.getWidth() >> 1), 94, 20);

                    drawText(helpText[menuState2][0], 7, 97, g);
                    drawText(helpText[menuState2][1], 7, 109, g);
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

            if (soundEnabled) {
                soundEnabled = false;
                missionStart = currentTime();
                randomDelay = randomInt(10, 15);
            } else {
                lastTickTime = 0;
                if (missionNumber == 1 && menuState2 == 4 && gameOver && hardMode) {
                    menuState2 = 5;
                }
                byte itemID;
                // sequence stores weapon index plus one, so an empty slot (0) gives -1 and skips
                // everything.
                if ((itemID = (byte) (activeSoldier.sequence[activeSoldier.homeX] - 1)) > -1) {
                    if (activeSoldier.barWidth >= weapons[itemID].attack && activeSoldier.homeY > 0) {
                        if (targetMode == 1) {
                            byte distanceFromEnemy = (byte) distanceInTiles(enemies[targetIndex].tileX,
                                    enemies[targetIndex].tileY,
                                    activeSoldier.tileX,
                                    activeSoldier.tileY);
                            log("range:" + distanceFromEnemy + "," + weapons[itemID].name + ",ID:" + weapons[itemID].level);
                            // && binds tighter than ||, so levels 12 to 16 fire at any range while
                            // 17 to 20 need the target within one tile; a press that matches
                            // neither does nothing and costs no AP.
                            if (weapons[itemID].level >= 12 && weapons[itemID].level <= 16
                                    || weapons[itemID].level >= 17 && weapons[itemID].level <= 20
                                    && distanceFromEnemy <= 1) {

                                byte pow = (byte) fireWeapon(itemID);
                                // melee hits count double
                                if (distanceFromEnemy <= 1) {
                                    isRunning2 = true;
                                    // ammoCount doubles as the frame index handed to drawAt: 17
                                    // for an adjacent hit, 15 for a ranged one.
                                    ammoCount = 17;
                                    pow = (byte) (pow + pow);
                                } else {
                                    isRunning2 = false;
                                    ammoCount = 15;
                                }

                                log(weapons[itemID].name + " requires "
                                        + weapons[itemID].attack + " AP and does dmg"
                                        + weapons[itemID].defense + "-"
                                        + weapons[itemID].speed);

                                // AP is spent before the miss check, so a miss still costs the
                                // full attack price.
                                activeSoldier.barWidth -= weapons[itemID].attack;

                                activeSoldier.state = 1;

                                if (pow == 0) {
                                    currentRedcoat.speed = 1;
                                    bannerText = "MISS";
                                } else {
                                    // damage is pow plus half the weapon category; e.g. an
                                    // adjacent pow of 5 doubles to 10, and category 5 adds 2, so
                                    // 12 comes off the redcoat's barWidth.
                                    currentRedcoat.barWidth -= pow + (weapons[itemID].category >> 1);

                                    if (currentRedcoat.barWidth <= 0) {
                                        currentRedcoat.speed = 7;
                                    } else {
                                        currentRedcoat.speed = 6;
                                    }

                                    bannerText = "-" + pow;
                                }
                                // the view returns to the shooter so the camera follows them into
                                // screen 41.
                                activeSoldier = (Soldier) units.elementAt(activeIndex);

                                cursorX = activeSoldier.tileX;
                                cursorY = activeSoldier.tileY;
                                actorOffset = activeSoldier.pathIndex;
                                actorFrame = activeSoldier.direction;
                                pixelX = cursorX * 32 + 8;
                                pixelY = cursorY * 32 + 8;

                                updateCamera();

                                if (soundEnabled2) {
                                    playCombatSound();
                                }

                                activeSoldier.aggressive = false;

                                nextScreen = 41;
                            }
                        } else if (weapons[itemID].level >= 9 && weapons[itemID].level <= 11) {
                            activeSoldier.sequence[activeSoldier.homeX] = 0;
                            activeSoldier.barWidth -= weapons[itemID].attack;
                            log("" + weapons[itemID].level + weapons[itemID].name);
                            // the gain is an integer percentage capped at startY: homeY 20 with
                            // defense 50 gains 10 to reach 30, but homeY 3 with defense 10 gains 0
                            // because 30 / 100 truncates.
                            activeSoldier.homeY += activeSoldier.homeY * weapons[itemID].defense / 100;
                            if (activeSoldier.homeY > activeSoldier.startY) {
                                activeSoldier.homeY = activeSoldier.startY;
                            }
                        }
                    } else if (activeSoldier.barWidth < weapons[itemID].attack) {
                        lastTickTime = currentTime();
                        isSaving = true;
                    }
                }
            }
        }

        // key 0 tries up to units.size() slots, wrapping by squadSize, and stops at the first with
        // homeY above 0. activeSoldier is reassigned on every try, so if none qualifies it is left
        // on the last slot tried.
        if (keyPressed[0] && !soundEnabled && targetMode == 0) {
            keyPressed[0] = false;
            isPaused = false;
            missionStart = currentTime();
            randomDelay = randomInt(10, 15);
            if (targetMode == 0 || turnPhase == 1) {
                for (byte i = 0; i < units.size(); i++) {
                    selectedSlot++;
                    selectedSlot %= squadSize;
                    activeSoldier = (Soldier) units.elementAt(selectedSlot);

                    if (activeSoldier.homeY > 0) {
                        activeIndex = (byte) selectedSlot;
                        selectUnit(activeIndex);
                        break;
                    }
                }
                log("soldierSelect:" + selectedSlot);
                if (missionNumber == 1 && selectedSlot == 2 && gameOver && hardMode) {
                    menuState2 = 1;
                }
            }
        }

        // the label lets the search loop leave the whole key-12 handler with targetMode still 1 on
        // the enemy it found; falling out of the loop instead resets targeting.
        targetSearch:
        if (keyPressed[12] && activeSoldier.sequence[activeSoldier.homeX] > 0
                && !soundEnabled && activeSoldier.sequence[activeSoldier.homeX] >= 12 && !soundEnabled
                && activeSoldier.sequence[activeSoldier.homeX] <= 20 && !soundEnabled) {
            keyPressed[12] = false;

            if (missionNumber == 1 && menuState2 == 3 && targetIndex == 0 && gameOver && hardMode) {
                menuState2 = 4;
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
            if (targetIndex >= activeSoldier.visitedFlags.length) {
                targetMode = 0;
                targetIndex = 0;
            }

            if (targetMode == 1) {
                // skip to the next living enemy in sight
                do {
                    if (activeSoldier.visitedFlags[targetIndex] && enemies[targetIndex].barWidth > 0) {
                        break targetSearch;
                    }
                    if (targetIndex < activeSoldier.visitedFlags.length) {
                        targetIndex++;
                    }
                } while (targetIndex < activeSoldier.visitedFlags.length);
                targetMode = 0;
                targetIndex = 0;
            }
        }

        // a tile step takes four frames; pathIndex counts them and feeds actorOffset. The key flag
        // stays set until the step completes or the move is refused, so the step runs on across
        // frames. Direction 1 moves tileX up by one, 2 tileY up, 3 tileX down, 4 tileY down.
        if (keyPressed[10] && !soundEnabled) {
            if (targetMode == 0 && activeSoldier.homeY > 0) {
                activeSoldier.direction = 1;
                animCount = (byte) findAdjacentBuilding(activeSoldier.direction, cursorX, cursorY);
                // an adjacent building takes priority over moving, and is engaged only when no
                // step is in progress.
                if (animCount > 0
                        && activeSoldier.barWidth >= activeSoldier.frameRate
                        && activeSoldier.pathIndex == 0) {
                    engageBuilding();
                } else if (canMoveTo(activeSoldier.direction, cursorX, cursorY)
                        && activeSoldier.barWidth >= activeSoldier.frameRate) {
                    activeSoldier.pathIndex++;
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
                    if (activeSoldier.pathIndex >= 4) {
                        activeSoldier.pathIndex = 0;
                        switch (activeSoldier.state) {
                            case 2:
                                activeSoldier.state = 1;
                                drawEntities(cursorX, cursorY, actorFrame, g);
                                break;
                            default:
                                break;
                        }
                        keyPressed[10] = false;
                        activeSoldier.pathIndex = 0;
                        activeSoldier.tileX++;
                        activeSoldier.barWidth -= activeSoldier.frameRate;
                        switch (activeSoldier.state) {
                            case 2:
                                activeSoldier.barWidth -= activeSoldier.frameRate;
                                break;
                            case 3:
                                // state 3 pays twice frameRate on top of the base cost: frameRate
                                // 2 costs 2 + 4 = 6 AP per tile.
                                activeSoldier.barWidth -= (byte) (activeSoldier.frameRate << 1);
                                break;
                            default:
                                break;
                        }
                    }
                    for (int i = 0; i < 400; i++) {}
                } else if (activeSoldier.barWidth < activeSoldier.frameRate && targetMode == 0) {
                    // a refused move starts the one-second NOT ENOUGH AP popup from lastTickTime.
                    lastTickTime = currentTime();
                    isSaving = true;
                } else {
                    // any other refusal clears the key so the move is not retried every frame.
                    keyPressed[10] = false;
                }
            } else {
                keyPressed[10] = false;
            }
        }
        if (keyPressed[11] && !soundEnabled) {
            if (targetMode == 0 && activeSoldier.homeY > 0) {
                activeSoldier.direction = 2;
                animCount = (byte) findAdjacentBuilding(activeSoldier.direction, cursorX, cursorY);
                if (animCount > 0
                        && activeSoldier.barWidth >= activeSoldier.frameRate
                        && activeSoldier.pathIndex == 0) {
                    engageBuilding();
                } else if (canMoveTo(activeSoldier.direction, cursorX, cursorY)
                        && activeSoldier.barWidth >= activeSoldier.frameRate) {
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
                    activeSoldier.pathIndex++;
                    if (activeSoldier.pathIndex >= 4) {
                        activeSoldier.pathIndex = 0;
                        switch (activeSoldier.state) {
                            case 2:
                                activeSoldier.state = 1;
                                drawEntities(cursorX, cursorY, actorFrame, g);
                                break;
                            default:
                                break;
                        }
                        keyPressed[11] = false;
                        activeSoldier.pathIndex = 0;
                        activeSoldier.tileY++;
                        activeSoldier.barWidth -= activeSoldier.frameRate;
                        switch (activeSoldier.state) {
                            case 2:
                                activeSoldier.barWidth -= activeSoldier.frameRate;
                                break;
                            case 3:
                                activeSoldier.barWidth -= (byte) (activeSoldier.frameRate << 1);
                                break;
                            default:
                                break;
                        }
                    }
                    for (int i = 0; i < 400; i++) {}
                } else if (activeSoldier.barWidth < activeSoldier.frameRate && targetMode == 0) {
                    lastTickTime = currentTime();
                    isSaving = true;
                } else {
                    keyPressed[11] = false;
                }
            } else {
                keyPressed[11] = false;
            }
        }
        if (keyPressed[9] && !soundEnabled) {
            if (missionNumber == 1 && menuState2 == 2 && gameOver && hardMode) {
                menuState2 = 3;
            }

            if (targetMode == 0 && activeSoldier.homeY > 0) {
                activeSoldier.direction = 3;
                animCount = (byte) findAdjacentBuilding(activeSoldier.direction, cursorX, cursorY);
                if (animCount > 0
                        && activeSoldier.barWidth >= activeSoldier.frameRate
                        && activeSoldier.pathIndex == 0) {
                    engageBuilding();
                } else if (canMoveTo(activeSoldier.direction, cursorX, cursorY)
                        && activeSoldier.barWidth >= activeSoldier.frameRate) {
                    activeSoldier.pathIndex++;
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
                    if (activeSoldier.pathIndex >= 4) {
                        activeSoldier.pathIndex = 0;
                        switch (activeSoldier.state) {
                            case 2:
                                activeSoldier.state = 1;
                                drawEntities(cursorX, cursorY, actorFrame, g);
                                break;
                            default:
                                break;
                        }
                        keyPressed[9] = false;
                        activeSoldier.tileX--;
                        activeSoldier.barWidth -= activeSoldier.frameRate;
                        switch (activeSoldier.state) {
                            case 2:
                                activeSoldier.barWidth -= activeSoldier.frameRate;
                                break;
                            case 3:
                                activeSoldier.barWidth -= (byte) (activeSoldier.frameRate << 1);
                                break;
                            default:
                                break;
                        }
                    }
                    for (int i = 0; i < 400; i++) {}
                } else if (activeSoldier.barWidth < activeSoldier.frameRate && targetMode == 0) {
                    lastTickTime = currentTime();
                    isSaving = true;
                } else {
                    keyPressed[9] = false;
                }
            } else {
                keyPressed[9] = false;
            }
        }

        if (keyPressed[8] && !soundEnabled) {
            if (targetMode == 0 && activeSoldier.homeY > 0) {
                activeSoldier.direction = 4;
                animCount = (byte) findAdjacentBuilding(activeSoldier.direction, cursorX, cursorY);
                if (animCount > 0
                        && activeSoldier.barWidth >= activeSoldier.frameRate
                        && activeSoldier.pathIndex == 0) {
                    engageBuilding();
                } else if (canMoveTo(activeSoldier.direction, cursorX, cursorY)
                        && activeSoldier.barWidth >= activeSoldier.frameRate) {
                    activeSoldier.pathIndex++;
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

                    if (activeSoldier.pathIndex >= 4) {
                        activeSoldier.pathIndex = 0;
                        switch (activeSoldier.state) {
                            case 2:
                                activeSoldier.state = 1;
                                drawEntities(cursorX, cursorY, actorFrame, g);
                                break;
                            default:
                                break;
                        }
                        keyPressed[8] = false;
                        activeSoldier.tileY--;
                        activeSoldier.barWidth -= activeSoldier.frameRate;
                        switch (activeSoldier.state) {
                            case 2:
                                activeSoldier.barWidth -= activeSoldier.frameRate;
                                break;
                            case 3:
                                activeSoldier.barWidth -= (byte) (activeSoldier.frameRate << 1);
                                break;
                            default:
                                break;
                        }
                    }
                    for (int i = 0; i < 400; i++) {}
                } else if (activeSoldier.barWidth < activeSoldier.frameRate && targetMode == 0) {
                    lastTickTime = currentTime();
                    isSaving = true;
                } else {
                    keyPressed[8] = false;
                }
            } else {
                keyPressed[8] = false;
            }
        }

        if (keyPressed[2] && !soundEnabled) {
            keyPressed[2] = false;
            // cycle through the three item slots
            if (activeSoldier.homeY > 0) {
                activeSoldier.homeX++;
                activeSoldier.homeX %= 3;

                if (missionNumber == 1 && activeSoldier.homeX == 1 && menuState2 == 1 && gameOver && hardMode) {
                    menuState2 = 2;
                }
                log("itemSlot:" + activeSoldier.homeX);
            }
        }
        // entering screen 52 clears dialogCursor and any old save result.
        if (keyPressed[13] && !soundEnabled) {
            keyPressed[13] = false;
            dialogCursor = 0;
            fadeLevel = 0;
            nextScreen = 52;
        }
        drawHud(g);

        if (soundEnabled) {
            g.setClip(0, 0, 128, 160);
            g.drawImage(backgroundImage2, 0, 19, 20);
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
            // the soldier's barWidth fills the AP bar inside a 31 px frame, which holds up to 30
            // px; the redcoat's barWidth below is drawn as its HP.
            g.fillRect(13, 77, activeSoldier.barWidth, 2);
            g.setColor(0xffffff);
            g.drawRect(12, 76, 31, 3);

            g.setColor(0xff0000);
            g.setStrokeStyle(Graphics.SOLID);
            g.setColor(0xff0000);
            g.fillRect(12, 108, enemies[0].barWidth, 4);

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
}
