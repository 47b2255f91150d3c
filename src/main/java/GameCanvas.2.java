import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Each paint method draws its screen, reads and clears key flags, and requests a screen change
 * through nextScreen. Most state is static, so it is shared by every instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private String text;
    private Game game;
    private Enemy currentRedcoat;
    private Soldier activeSoldier;
    private UnitDefinition currentItem;

    private static boolean isRunning2 = false;
    private static boolean gameOver = false;
    private static boolean hardMode = true;
    private static boolean paused = false;
    private static boolean canMove = true;
    private static boolean soundEnabled = true;
    private boolean actionDone = false;

    Player introMusic;
    Player battleMusic;
    Player musketSound;
    Player meleeSound;

    private static byte campaignIndex = 0;
    private static byte campaignStep = 0;
    private static byte campaignSubStep = 0;
    private Image backgroundImage;
    private Image equipmentImage;
    private Image archivesImage;
    private Image denImage;
    private Image recruitIcon;
    private Image campaignIcon;
    private Image storeImage;
    private Image goImage;
    private Image controlsHint;
    private Image menuFrame;
    private Image backgroundImage3;
    private Image shopOverlay;
    private Image apIcon;
    private Image slotFrame;
    private Image icon24;
    private Image icon44;
    private Image commandMenuImage;

    static final int[] colors;

    private static int dialogCursor;
    private static int menuIndex;
    private static int tabIndex;
    private static int itemIndex;
    private static byte equipSlot;
    private static boolean advanceRequested;
    private static boolean missionSelected;
    private static byte squadSize;
    private static java.util.Vector units; // type: Soldier
    byte phase;
    private static byte hoverIndex;
    private static Soldier[] soldiers;
    private static Enemy[] enemies;
    private static long lastTickTime;
    private static int bonusCount;
    private static int lootValue;
    private static int lootSlot;
    private static byte minSquadSize;
    private static UnitDefinition[] weapons;
    private static java.util.Vector eventQueue; // type: Slot
    private static java.util.Vector animQueue; // type: UnitDefinition
    private static int centerX;
    private static byte missionNumber;
    private static int nextScreen;

    /**
     * One flag per key slot. Each screen clears a flag as it handles it, so one press acts only
     * once.
     */
    boolean[] keyPressed = new boolean[15];

    private static int cursorX;
    private static int cursorY;
    private static int actorDir;
    private static int actorFrame;
    private static int gold;

    Thread gameThread = new Thread(this);
    private TileMap map = new TileMap(128, 160);

    private void paintMainMenu(Graphics graphics) {
        graphics.setColor(0x1B1680);
        graphics.fillRect(0, 0, 128, 160);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y give the image's top-left corner.
        graphics.drawImage(backgroundImage, 0, 0, 20);
        // tabIndex moves in step with menuIndex and selects both the highlighted town area and its
        // title. Both stay within 0 to 5 because of the wraps below.
        menuIndex %= 7;
        switch (tabIndex) {
            case 0:
                graphics.drawImage(recruitIcon, 0, 8, 20);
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
        graphics.drawImage(menuFrame, 0, 0, 20);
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
                if (advanceRequested && missionSelected) {
                    drawText("START CAMPAIGN", 12, 2, graphics);
                } else {
                    drawText("CAMPAIGN", 12, 2, graphics);
                }
                break;
        }
        if (missionNumber == 1 && canMove) {
            graphics.setClip(8, 47, 156, 41);
            graphics.drawImage(controlsHint, 0, 10, 20);
            drawText("USE THE ARROW KEYS", 12, 56, graphics);
            drawText("TO CYCLE THROUGH THE", 12, 68, graphics);
            drawText("TOWN AREAS.", 12, 80, graphics);
            drawText("PRESS 5 TO CONTINUE", 13, 142, graphics);

            // The confirm keys are cleared here, so the same press cannot also pick a menu entry
            // further down in this frame. Dismissing the hint clears canMove, so it is shown only
            // once.
            if (keyPressed[4] || keyPressed[14]) {
                keyPressed[4] = false;
                keyPressed[14] = false;
                canMove = false;
                // In hard mode, closing the hint also sets gameOver and restarts the tick timer
                // from now.
                if (hardMode) {
                    gameOver = true;
                    lastTickTime = currentTime();
                }
            }
        }
        // The reminder icon stays visible until both a mission and the patriots have been
        // selected.
        if (!missionSelected || !advanceRequested) {
            // The icon is centred by subtracting half its width from centerX. For example, a width
            // of 60 draws it at centerX - 30.
            graphics.drawImage(apIcon, centerX - (apIcon.getWidth() >> 1), 16, 20);
        }
        if (!missionSelected) {
            drawText("SELECT A MISSION", 9, 19, graphics);
        }
        if (!advanceRequested) {
            drawText("SELECT PATRIOTS", 9, 30, graphics);
        }
        if (!paused) {
            if (keyPressed[4] || keyPressed[14] || keyPressed[3]) {
                keyPressed[3] = false;
                keyPressed[14] = false;
                keyPressed[4] = false;
                // The gold total is recalculated before any entry is opened, so the next screen
                // sees the current value.
                computeTotalGold();
                switch (menuIndex) {
                    case 0:
                        isRunning2 = false;
                        nextScreen = 8;
                        itemIndex = 0;
                        equipSlot = 0;
                        advanceRequested = false;
                        break;

                    case 1:
                        lootSlot = 0;
                        lootValue = 0;
                        bonusCount = 0;
                        hoverIndex = 0;
                        // The shop cursor and both scroll offsets are reset before the stock is
                        // rebuilt and screen 7 is entered.
                        generateItems();
                        nextScreen = 7;
                        break;

                    case 2:
                        nextScreen = 10;
                        break;

                    case 3:
                        campaignIndex = missionForIndex(missionNumber);
                        campaignStep = 0;
                        campaignSubStep = 0;
                        nextScreen = 15;
                        break;

                    case 4:
                        missionSelected = false;
                        nextScreen = 9;
                        break;

                    case 5:
                        System.out.println(units.size());
                        actionDone = false;
                        // A mission only starts once it has been chosen, patriots have been
                        // selected, and the roster holds at least minSquadSize units.
                        if (units.size() >= minSquadSize && missionSelected && advanceRequested) {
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
                                    enemies[index].moving = true;
                                }
                            }

                            for (byte index = 0; index < units.size(); index++) {
                                activeSoldier = (Soldier) units.elementAt(index);
                                if (map.tiles[activeSoldier.tileY][activeSoldier.tileX] == 34
                                        || map.tiles[activeSoldier.tileY][activeSoldier.tileX] == 37) {
                                    activeSoldier.bobbing = true;
                                }
                                activeSoldier.state = 1;
                            }
                            // The battle cursor starts on a randomly chosen squad member and
                            // copies that member's tile and facing fields.
                            activeSoldier = (Soldier) units.elementAt(randomInt(0, squadSize - 1));
                            cursorX = activeSoldier.tileX;
                            cursorY = activeSoldier.tileY;
                            actorDir = activeSoldier.pathIndex;
                            actorFrame = activeSoldier.direction;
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
                paused = true;
            }
        } else {
            graphics.setStrokeStyle(0);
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
                // Choosing YES empties the roster, clears every soldier's sleepTimer, resets the
                // menu and selection flags, and returns to screen 2 with the mission set back to
                // 1.
                if (dialogCursor == 0) {
                    units.removeAllElements();
                    for (byte index = 0; index < soldiers.length; index++) {
                        soldiers[index].sleepTimer = 0;
                    }
                    menuIndex = 0;
                    tabIndex = 0;
                    advanceRequested = false;
                    missionSelected = false;
                    nextScreen = 2;
                    System.gc();
                    missionNumber = 1;
                } else {
                    // Choosing NO leaves the dialog and goes back to the town screen.
                    nextScreen = 6;
                    paused = false;
                }
            }
        }
        drawText("QUIT GAME", 2, 152, graphics);
        drawText("SELECT", 93, 152, graphics);
    }

    private void paintShop(Graphics graphics) {
        graphics.setColor(0x1B1680);
        graphics.fillRect(0, 0, 128, 160);
        graphics.drawImage(backgroundImage3, 0, 0, 20);
        graphics.drawImage(shopOverlay, 0, 0, 20);
        graphics.drawImage(apIcon, 4, 98, 20);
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
        // Both cursor coordinates are pixel offsets rather than indices. lootSlot is 0 for the buy
        // column or 61 for the sell column, and lootValue is 0, 22 or 44 for the row, so the
        // rectangle lands on one of the six slot frames.
        graphics.drawRect(15 + lootSlot, 35 + lootValue, 45, 19);
        // list rows are 22 pixels apart ((n << 4) + (n << 2) + (n << 1))
        if (animQueue.size() > 3) {
            for (byte index = (byte) bonusCount; index < 3 + bonusCount; index++) {
                if (index < animQueue.size()) {
                    currentItem = (UnitDefinition) animQueue.elementAt(index);
                    // Row y is 22 * visible row + 40 for text and + 38 for icons. For example, the
                    // third visible row puts text at 84.
                    drawText("" + currentItem.hitPoints, 5, (index - bonusCount << 4) + (index - bonusCount << 2) + (index - bonusCount << 1) + 40, graphics);
                    byte spriteIndex = (byte) (currentItem.level - 1);
                    // Levels 1 to 8 come from equipmentImage (26-pixel frames), levels 9 to 11
                    // from icon24, and levels 12 to 21 from icon44. Any other level draws no icon
                    // but still shows its count and price.
                    if (currentItem.level - 1 >= 0 && currentItem.level - 1 <= 7) {
                        graphics.setClip(32, (index - bonusCount << 4) + (index - bonusCount << 2) + (index - bonusCount << 1) + 38, 26, 15);
                        // The strip is drawn shifted left by spriteIndex frame widths, so the
                        // 26-pixel clip shows only that frame. For example, level 3 gives
                        // spriteIndex 2, the image starts at 32 - 52 = -20, and the clip shows
                        // image columns 52 to 77, which is the third frame.
                        graphics.drawImage(equipmentImage, 32 - spriteIndex * 26, (index - bonusCount << 4) + (index - bonusCount << 2) + (index - bonusCount << 1) + 38, 20);
                    } else if (currentItem.level - 1 >= 8 && currentItem.level - 1 <= 10) {
                        graphics.setClip(36, (index - bonusCount << 4) + (index - bonusCount << 2) + (index - bonusCount << 1) + 38, 24, 17);
                        graphics.drawImage(icon24, 36 - (spriteIndex - 8) * 24, (index - bonusCount << 4) + (index - bonusCount << 2) + (index - bonusCount << 1) + 38, 20);
                    } else if (currentItem.level - 1 >= 11 && currentItem.level - 1 <= 20) {
                        graphics.setClip(19, (index - bonusCount << 4) + (index - bonusCount << 2) + (index - bonusCount << 1) + 38, 44, 25);
                        graphics.drawImage(icon44, 19 - (spriteIndex - 11) * 44, (index - bonusCount << 4) + (index - bonusCount << 2) + (index - bonusCount << 1) + 38, 20);
                    }
                    drawText("" + currentItem.weight, 18, (index - bonusCount << 4) + (index - bonusCount << 2) + (index - bonusCount << 1) + 40, graphics);
                }
            }
        } else {
            for (byte index = 0; index < animQueue.size(); index++) {
                currentItem = (UnitDefinition) animQueue.elementAt(index);
                drawText("" + currentItem.hitPoints, 5, (index - bonusCount << 4) + (index - bonusCount << 2) + (index - bonusCount << 1) + 40, graphics);
                byte spriteIndex = (byte) (currentItem.level - 1);
                if (currentItem.level - 1 >= 0 && currentItem.level - 1 <= 7) {
                    graphics.setClip(32, (index - bonusCount << 4) + (index - bonusCount << 2) + (index - bonusCount << 1) + 38, 26, 15);
                    graphics.drawImage(equipmentImage, 32 - spriteIndex * 26, (index - bonusCount << 4) + (index - bonusCount << 2) + (index - bonusCount << 1) + 38, 20);
                } else if (currentItem.level - 1 >= 8 && currentItem.level - 1 <= 10) {
                    graphics.setClip(36, (index - bonusCount << 4) + (index - bonusCount << 2) + (index - bonusCount << 1) + 38, 24, 17);
                    graphics.drawImage(icon24, 36 - (spriteIndex - 8) * 24, (index - bonusCount << 4) + (index - bonusCount << 2) + (index - bonusCount << 1) + 38, 20);
                } else if (currentItem.level - 1 >= 11 && currentItem.level - 1 <= 20) {
                    graphics.setClip(19, (index - bonusCount << 4) + (index - bonusCount << 2) + (index - bonusCount << 1) + 38, 44, 25);
                    graphics.drawImage(icon44, 19 - (spriteIndex - 11) * 44, (index - bonusCount << 4) + (index - bonusCount << 2) + (index - bonusCount << 1) + 38, 20);
                }
                drawText("" + currentItem.weight, 18, (index - bonusCount << 4) + (index - bonusCount << 2) + (index - bonusCount << 1) + 40, graphics);
            }
        }
        if (eventQueue.size() > 3) {
            // hoverIndex is a byte, so the scroll offset for the sell list is limited to byte
            // range.
            for (byte index = hoverIndex; index < 3 + hoverIndex; index++) {
                if (index < eventQueue.size()) {
                    Slot slot = (Slot) eventQueue.elementAt(index);
                    drawText("" + slot.offset, 66, (index - hoverIndex << 4) + (index - hoverIndex << 2) + (index - hoverIndex << 1) + 40, graphics);
                    byte typeIndex = (byte) (slot.index - 1);
                    if (slot.index - 1 >= 0 && slot.index - 1 <= 7) {
                        graphics.setClip(90, (index - hoverIndex << 4) + (index - hoverIndex << 2) + (index - hoverIndex << 1) + 38, 26, 15);
                        graphics.drawImage(equipmentImage, 90 - typeIndex * 26, (index - hoverIndex << 4) + (index - hoverIndex << 2) + (index - hoverIndex << 1) + 38, 20);
                    } else if (slot.index - 1 >= 8 && slot.index - 1 <= 10) {
                        graphics.setClip(95, (index - hoverIndex << 4) + (index - hoverIndex << 2) + (index - hoverIndex << 1) + 38, 24, 22);
                        graphics.drawImage(icon24, 95 - (typeIndex - 8) * 24, (index - hoverIndex << 4) + (index - hoverIndex << 2) + (index - hoverIndex << 1) + 38, 20);
                    } else if (slot.index - 1 >= 11 && slot.index - 1 <= 20) {
                        graphics.setClip(90, (index - hoverIndex << 4) + (index - hoverIndex << 2) + (index - hoverIndex << 1) + 38, 44, 25);
                        graphics.drawImage(icon44, 90 - (typeIndex - 11) * 44, (index - hoverIndex << 4) + (index - hoverIndex << 2) + (index - hoverIndex << 1) + 38, 20);
                    }
                    // The sell price shown is half the buy price, because weight is shifted right
                    // by one. A weight of 15 therefore shows 7.
                    drawText("" + (weapons[slot.index - 1].weight >> 1), 80, (index - hoverIndex << 4) + (index - hoverIndex << 2) + (index - hoverIndex << 1) + 40, graphics);
                }
            }
        } else {
            for (byte index = 0; index < eventQueue.size(); index++) {
                Slot slot = (Slot) eventQueue.elementAt(index);
                drawText("" + slot.offset, 66, (index - hoverIndex << 4) + (index - hoverIndex << 2) + (index - hoverIndex << 1) + 40, graphics);
                byte typeIndex = (byte) (slot.index - 1);
                if (slot.index - 1 >= 0 && slot.index - 1 <= 7) {
                    graphics.setClip(90, (index - hoverIndex << 4) + (index - hoverIndex << 2) + (index - hoverIndex << 1) + 38, 26, 15);
                    graphics.drawImage(equipmentImage, 90 - typeIndex * 26, (index - hoverIndex << 4) + (index - hoverIndex << 2) + (index - hoverIndex << 1) + 38, 20);
                } else if (slot.index - 1 >= 8 && slot.index - 1 <= 10) {
                    graphics.setClip(95, (index - hoverIndex << 4) + (index - hoverIndex << 2) + (index - hoverIndex << 1) + 38, 24, 22);
                    graphics.drawImage(icon24, 95 - (typeIndex - 8) * 24, (index - hoverIndex << 4) + (index - hoverIndex << 2) + (index - hoverIndex << 1) + 38, 20);
                } else if (slot.index - 1 >= 11 && slot.index - 1 <= 20) {
                    graphics.setClip(90, (index - hoverIndex << 4) + (index - hoverIndex << 2) + (index - hoverIndex << 1) + 38, 44, 25);
                    graphics.drawImage(icon44, 90 - (typeIndex - 11) * 44, (index - hoverIndex << 4) + (index - hoverIndex << 2) + (index - hoverIndex << 1) + 38, 20);
                }
                drawText("" + (weapons[slot.index - 1].weight >> 1), 80, (index - hoverIndex << 4) + (index - hoverIndex << 2) + (index - hoverIndex << 1) + 40, graphics);
            }
        }
        switch (lootSlot) {
            case 0:
                drawText("BUY", 36, 16, graphics);
                // The name and stats shown are those of the row under the cursor, offset by the
                // current scroll position. Each case also checks that the row exists.
                switch (lootValue) {
                    case 0:
                        if (animQueue.size() > 0) {
                            currentItem = (UnitDefinition) animQueue.elementAt(bonusCount);
                            drawText(currentItem.name, 36, 24, graphics);
                            drawItemStats(currentItem.level, graphics);
                        }
                        break;

                    case 22:
                        if (animQueue.size() > 1) {
                            currentItem = (UnitDefinition) animQueue.elementAt(bonusCount + 1);
                            drawText(currentItem.name, 36, 24, graphics);
                            drawItemStats(currentItem.level, graphics);
                        }
                        break;

                    case 44:
                        if (animQueue.size() > 2 && animQueue.size() > bonusCount + 2) {
                            currentItem = (UnitDefinition) animQueue.elementAt(bonusCount + 2);
                            drawText(currentItem.name, 36, 24, graphics);
                            drawItemStats(currentItem.level, graphics);
                        }
                        break;

                    case 66:
                        if (animQueue.size() > 3 && animQueue.size() > bonusCount + 3) {
                            currentItem = (UnitDefinition) animQueue.elementAt(bonusCount + 3);
                            drawText(currentItem.name, 36, 24, graphics);
                            drawItemStats(currentItem.level, graphics);
                        }
                        break;
                }
                break;

            case 61:
                drawText("SELL", 36, 16, graphics);
                switch (lootValue) {
                    case 0:
                        if (eventQueue.size() > 0) {
                            Slot slot = (Slot) eventQueue.elementAt(hoverIndex);
                            drawText(weapons[slot.index - 1].name, 36, 24, graphics);
                            drawItemStats(slot.index, graphics);
                        }
                        break;

                    case 22:
                        if (eventQueue.size() > 1) {
                            Slot slot = (Slot) eventQueue.elementAt(hoverIndex + 1);
                            drawText(weapons[slot.index - 1].name, 36, 24, graphics);
                            drawItemStats(slot.index, graphics);
                        }
                        break;

                    case 44:
                        if (eventQueue.size() > 2 && eventQueue.size() > hoverIndex + 2) {
                            Slot slot = (Slot) eventQueue.elementAt(hoverIndex + 2);
                            drawText(weapons[slot.index - 1].name, 36, 24, graphics);
                            drawItemStats(slot.index, graphics);
                        }
                        break;

                    case 66:
                        if (eventQueue.size() > 3 && eventQueue.size() > hoverIndex + 3) {
                            Slot slot = (Slot) eventQueue.elementAt(hoverIndex + 3);
                            drawText(weapons[slot.index - 1].name, 36, 24, graphics);
                            drawItemStats(slot.index, graphics);
                        }
                        break;
                }
                break;
        }
        if (keyPressed[10]) {
            keyPressed[10] = false;
            // The column toggles 0 to 61 to 122, and 122 is past 118, so it wraps back to 0. Only
            // 0 and 61 ever persist.
            lootSlot += 61;
            if (lootSlot > 118) {
                lootSlot = 0;
            }
        }
        if (keyPressed[11] || keyPressed[7]) {
            keyPressed[11] = false;
            keyPressed[7] = false;
            lootValue += 22;
            log("ID:" + lootSlot + "," + lootValue);
            // Moving down past the third row keeps the cursor on row 44 and scrolls the list
            // instead. The scroll offset is capped at size - 3 so the last page is always full.
            // For example, 5 items allow offsets 0 to 2.
            if (lootValue > 44 && lootSlot == 0) {
                lootValue = 44;
                if (animQueue.size() > 3) {
                    bonusCount++;
                    if (bonusCount > animQueue.size() - 3) {
                        bonusCount = animQueue.size() - 3;
                    }
                }
            } else if (lootValue > 44 && lootSlot <= 61) {
                lootValue = 44;
                if (eventQueue.size() > 3) {
                    hoverIndex++;
                    if (hoverIndex > eventQueue.size() - 3) {
                        hoverIndex = (byte) (eventQueue.size() - 3);
                    }
                }
            }
        }
        if (keyPressed[9]) {
            keyPressed[9] = false;
            lootSlot -= 61;
            if (lootSlot < 0) {
                lootSlot = 61;
            }
        }
        if (keyPressed[8]) {
            keyPressed[8] = false;
            lootValue -= 22;
            // Moving up past the first row scrolls back by one. The offset never goes below 0.
            if (lootValue < 0 && lootSlot == 0) {
                lootValue = 0;
                bonusCount--;
                if (bonusCount == -1) {
                    bonusCount = 0;
                }
            } else if (lootValue < 0 && lootSlot == 61) {
                lootValue = 0;
                hoverIndex--;
                if (hoverIndex == -1) {
                    hoverIndex = 0;
                }
            }
        }
        if (keyPressed[3] || keyPressed[4] || keyPressed[14]) {
            keyPressed[3] = false;
            keyPressed[4] = false;
            keyPressed[14] = false;
            if (lootSlot == 0 && lootValue == 0 && animQueue.size() > bonusCount) {
                currentItem = (UnitDefinition) animQueue.elementAt(bonusCount);
                // The purchase needs stock left (hitPoints is used as the stock count) and at
                // least the catalogue price in gold. The cost itself is handled by takeItem.
                if (currentItem.hitPoints > 0 && gold >= weapons[currentItem.level - 1].weight) {
                    currentItem.hitPoints--;
                    takeItem(currentItem.level);
                }
                // An entry whose stock reaches 0 is removed, so the next entry moves up into the
                // same row and the list gets shorter.
                switch (currentItem.hitPoints) {
                    case 0:
                        animQueue.removeElementAt(bonusCount);
                        break;
                }
            } else if (lootSlot == 0 && lootValue == 22 && animQueue.size() > bonusCount + 1) {
                currentItem = (UnitDefinition) animQueue.elementAt(bonusCount + 1);
                if (currentItem.hitPoints > 0 && gold >= weapons[currentItem.level - 1].weight) {
                    currentItem.hitPoints--;
                    takeItem(currentItem.level);
                }
                switch (currentItem.hitPoints) {
                    case 0:
                        animQueue.removeElementAt(bonusCount + 1);
                        break;
                }
            } else if (lootSlot == 0 && lootValue == 44 && animQueue.size() > bonusCount + 2) {
                currentItem = (UnitDefinition) animQueue.elementAt(bonusCount + 2);
                if (currentItem.hitPoints > 0 && gold >= weapons[currentItem.level - 1].weight) {
                    currentItem.hitPoints--;
                    takeItem(currentItem.level);
                }
                switch (currentItem.hitPoints) {
                    case 0:
                        animQueue.removeElementAt(bonusCount + 2);
                        break;
                }
            } else if (lootSlot == 0 && lootValue == 66 && animQueue.size() > bonusCount + 3) {
                currentItem = (UnitDefinition) animQueue.elementAt(bonusCount + 3);
                if (currentItem.hitPoints > 0 && gold >= weapons[currentItem.level - 1].weight) {
                    currentItem.hitPoints--;
                    takeItem(currentItem.level);
                }
                switch (currentItem.hitPoints) {
                    case 0:
                        animQueue.removeElementAt(bonusCount + 3);
                        bonusCount = 0;
                        break;
                }
            }
            if (lootSlot == 61 && lootValue == 0 && eventQueue.size() > hoverIndex) {
                Slot slot;
                // A sale only happens while the held count (offset) is above 0. The entry is then
                // dropped once the count reaches 0.
                if ((slot = (Slot) eventQueue.elementAt(hoverIndex)).offset > 0) {
                    slot.offset--;
                    selectActor(slot.index);
                }
                switch (slot.offset) {
                    case 0:
                        eventQueue.removeElementAt(hoverIndex);
                        break;
                }
            } else if (lootSlot == 61 && lootValue == 22 && eventQueue.size() > hoverIndex + 1) {
                Slot slot;
                if ((slot = (Slot) eventQueue.elementAt(hoverIndex + 1)).offset > 0) {
                    slot.offset--;
                    selectActor(slot.index);
                }
                switch (slot.offset) {
                    case 0:
                        eventQueue.removeElementAt(hoverIndex + 1);
                        break;
                }
            } else if (lootSlot == 61 && lootValue == 44 && eventQueue.size() > hoverIndex + 2) {
                Slot slot;
                if ((slot = (Slot) eventQueue.elementAt(hoverIndex + 2)).offset > 0) {
                    slot.offset--;
                    selectActor(slot.index);
                }
                switch (slot.offset) {
                    case 0:
                        eventQueue.removeElementAt(hoverIndex + 2);
                        break;
                }
            } else if (lootSlot == 61 && lootValue == 66 && eventQueue.size() > hoverIndex + 3) {
                Slot slot;
                if ((slot = (Slot) eventQueue.elementAt(hoverIndex + 3)).offset > 0) {
                    slot.offset--;
                    selectActor(slot.index);
                }
                switch (slot.offset) {
                    case 0:
                        eventQueue.removeElementAt(hoverIndex + 3);
                        bonusCount = 0;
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
}
