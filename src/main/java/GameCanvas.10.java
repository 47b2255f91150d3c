import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Main game canvas managing UI rendering, input handling, and screen management.
 * Covers the inventory swap screens and the in-game HUD among other screen states.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private Game game;
    private Soldier unit; // other soldier on the swap screen; also a scratch reference while searching units
    private Enemy currentRedcoat; // enemy moved by shiftViewport
    private Soldier activeSoldier; // the currently selected squad member
    private UnitDefinition currentItem;
    private Building ambience;

    private static boolean isRunning2 = false;
    private static boolean gameOver = false;
    private static boolean hardMode = true;
    private static boolean paused = false;
    private static boolean canMove = true;
    private static boolean soundMuted; // while set, the item tooltip is shown on the house screen
    private static byte difficulty; // item shown in the tooltip, -1 for none

    /** Audio resources */

    Player introMusic;
    Player battleMusic;
    Player musketSound;
    Player meleeSound;

    /** Graphics assets */

    private javax.microedition.lcdui.Image equipmentImage,backgroundImage3, apIcon, slotFrame, borderTop,
            faceIcons, portraitFrame, houseIcon;

    private javax.microedition.lcdui.Image icon24, icon44;

    private javax.microedition.lcdui.Image characterBarImage;

    /** Game data vectors */

    static final int[] colors;
    /**
     * Loops over the squad stop at squadSize rather than units.size().
     */
    private static byte squadSize;

    private static Vector units;

    private static Enemy[] enemies;

    private static byte selectedSoldier;

    private static byte defaultSpeed;

    /**
     * Time of the last cursor move on the house screen, used to time out the tooltip.
     */
    private static long lastTickTime;

    private Vector buildings;

    private static int bonusCount;
    /** Item and UI state */
    private static int lootValue; // selected row: 0, 32 or 64

    private static int lootSlot; // selected panel: 0 left, 82 right

    /**
     * Scratch try counter for findOpenTile.
     */
    private static byte shopCol;
    /** Weapon definitions */
    private static UnitDefinition[] weapons;

    /**
     * 1-based index of the building shown on the house screen.
     */
    private static byte animCount;

    private static int centerX;

    private static int mapWidth;

    private static int mapHeight;
    /** Navigation state */
    private static int nextScreen;

    /** Input state */
    boolean[] keyPressed = new boolean[15];
    /** Tile map system */
    private TileMap map = new TileMap(128, 160);

    private void drawSwapScreen(Graphics g) {
        // unit is re-read every frame because findSoldier and findOpenTile overwrite the same
        // field while scanning the squad.
        unit = (Soldier) units.elementAt(selectedSoldier);

        g.setColor(0x1b1680);
        g.fillRect(0, 0,
                128,
                160);

        // Background
        g.drawImage(backgroundImage3, 0, 0, 20);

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
        g.drawImage(houseIcon, 37, 27, 20);

        // Active soldier's portrait
        g.drawImage(portraitFrame, 6, 15, 20);
        // Clip to the portrait and shift the face strip so only this soldier's face shows
        g.setClip(6 + 4, 15 + 1, 14, 20);
        // The face strip holds one 14-pixel face per soldier, and the shifts add up to pathLength
        // * 14, plus 1. For pathLength 2 the strip starts at 10 - 29 = -19, so only that face
        // falls inside the 14-wide clip at x 10.
        g.drawImage(faceIcons, 10 - ((activeSoldier.pathLength << 3) + (activeSoldier.pathLength << 2)
                + (activeSoldier.pathLength << 1) + 1), 16, 20);
        // Name
        drawText(activeSoldier.name, 35, 19, g); // For left panel frame

        g.setClip(106, 29, 14, 20);
        // Same 14-pixel face spacing as the left portrait, measured from x 106. For pathLength 1
        // the strip starts at 106 - 15 = 91.
        g.drawImage(faceIcons, 106 - ((unit.pathLength << 3) + (unit.pathLength << 2) + (unit.pathLength << 1) + 1),
                29, 20);
        drawText(unit.name, 42, 34, g);

        drawText("EXIT", 2, 152, g);
        drawText("SWAP", 100, 152, g);
        g.setColor(0xff0000);

        // Selection cursor
        if (lootSlot == 0) {
            // Any row value other than 0 or 32 draws on the third row.
            if (lootValue == 0)
                g.drawRect(16, 47, 42, 16);
            else if (lootValue == 32)
                g.drawRect(16, 72, 42, 16);
            else
                g.drawRect(16, 97, 42, 16);
        } else { // right panel
            if (lootValue == 0)
                g.drawRect(80, 47, 42, 16);
            else if (lootValue == 32)
                g.drawRect(80, 72, 42, 16);
            else
                g.drawRect(80, 97, 42, 16);
        }
        //////// ITEM IMAGES//////////
        // Item strips: indexes 0-7 small, 8-10 medium, 11-20 large
        // Active soldier's items
        for (byte i = 0; i < activeSoldier.sequence.length; i++) {
            switch (activeSoldier.sequence[i]) {
                case 0: // No item
                    break;
                default:
                    // Stored item values are the weapons index plus 1, so that 0 can mean an empty
                    // slot. Values above 21 get a name but no icon.
                    byte index = (byte) (activeSoldier.sequence[i] - 1);
                    drawText("1", 5, 52 + (i * 25), g);
                    if (index >= 0 && index <= 7) {
                        g.setClip(14, (i - bonusCount) * 25 + 49, 27, 15);
                        // Small items are 27 pixels apart in the strip. Index 3 starts the strip
                        // at 14 - 81 = -67, leaving only that item inside the clip.
                        g.drawImage(equipmentImage, 14 - (index) * 27, i * 25 + 49, 20);
                    } else if (index >= 8 && index <= 10) {
                        g.setClip(30, (i - bonusCount) * 25 + 49, 24, 22);
                        // Medium items are 24 pixels apart, starting at index 8. Index 9 starts
                        // the strip at 30 - 24 = 6.
                        g.drawImage(icon24, 30 - ((index - 8) * 24), i * 25 + 49, 20);
                    } else if (index >= 11 && index <= 20) {
                        g.setClip(14, (i - bonusCount) * 25 + 49, 44, 25);
                        // Large items are 44 pixels apart, starting at index 11. Index 12 starts
                        // the strip at 14 - 44 = -30.
                        g.drawImage(icon44, 14 - ((index - 11) * 44), i * 25 + 49, 20);
                    }
                    break;
            }
        }
        for (byte i = 0; i < unit.sequence.length; i++) {
            switch (unit.sequence[i]) {
                case 0: // No item
                    break;
                default:
                    int index = unit.sequence[i] - 1;
                    drawText("1", 69, 52 + (i * 25), g);
                    if (index >= 0 && index <= 7) {
                        g.setClip(80, (i - bonusCount) * 25 + 49, 27, 15);
                        g.drawImage(equipmentImage, 80 - index * 27, i * 25 + 49, 20);
                    } else if (index >= 8 && index <= 10) {
                        g.setClip(91, (i - bonusCount) * 25 + 49, 24, 22);
                        g.drawImage(icon24, 91 - ((index - 8) * 24), i * 25 + 49, 20);
                    } else if (index >= 11 && index <= 20) {
                        g.setClip(80, (i - bonusCount) * 25 + 49, 44, 25);
                        g.drawImage(icon44, 80 - ((index - 11) * 44), i * 25 + 49, 20);
                    }
                    break;
            }
        }
        // Name of the item under the cursor
        switch (lootSlot) {
            case 0: // Left panel
                switch (lootValue) {
                    case 0:
                        // Names are read from slots 0 to 2, so every sequence shown here needs at
                        // least three entries.
                        if (activeSoldier.sequence[0] > 0)
                            drawText(weapons[activeSoldier.sequence[0] - 1].name, 18, 4, g);
                        break;
                    case 32:
                        if (activeSoldier.sequence[1] > 0)
                            drawText(weapons[activeSoldier.sequence[1] - 1].name, 18, 4, g);
                        break;
                    case 64:
                        if (activeSoldier.sequence[2] > 0)
                            drawText(weapons[activeSoldier.sequence[2] - 1].name, 18, 4, g);
                        break;
                    default:
                        break;
                }
                break;
            case 82:
                switch (lootValue) {
                    case 0:
                        if (unit.sequence[0] > 0)
                            drawText(weapons[unit.sequence[0] - 1].name, 18, 4, g);
                        break;
                    case 32:
                        if (unit.sequence[1] > 0)
                            drawText(weapons[unit.sequence[1] - 1].name, 18, 4, g);
                        break;
                    case 64:
                        if (unit.sequence[2] > 0)
                            drawText(weapons[unit.sequence[2] - 1].name, 18, 4, g);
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
            // lootSlot only takes the values 0 and 82. 0 + 82 gives 82, and 82 + 82 = 164, which
            // is past 118 and wraps back to 0.
            lootSlot = lootSlot + 82;
            if (lootSlot > 118) {
                lootSlot = 0;
            }
        }
        if (keyPressed[9]) {// previous panel
            keyPressed[9] = false;
            // 82 - 82 gives 0, and 0 - 82 is negative, which wraps to 82.
            lootSlot = lootSlot - 82;
            if (lootSlot < 0) {
                lootSlot = 82;
            }
        }
        if (keyPressed[11]) {// next row
            keyPressed[11] = false;
            // Rows step 0, 32, 64 and wrap in both directions. The cursor and name lookups rely on
            // exactly these three values.
            lootValue = lootValue + 32;
            if (lootValue > 64) {
                lootValue = 0;
            }
        }
        if (keyPressed[8]) {// previous row
            keyPressed[8] = false;
            lootValue = lootValue - 32;
            if (lootValue < 0) {
                lootValue = 64;
            }
        }
        // Three different keys trigger the swap. All three flags are cleared so that a single
        // press acts only once.
        if (keyPressed[3] || keyPressed[4] || keyPressed[14]) {// Swap the selected item

            keyPressed[3] = false;
            keyPressed[4] = false;
            keyPressed[14] = false;
            if (lootSlot == 0 && lootValue == 0) {
                // First empty slot of the other soldier, or the last slot
                byte i = 0;
                // The bound is tested before the element, so a full inventory stops at length
                // instead of reading past the end.
                while (i < unit.sequence.length && unit.sequence[i] != 0) {
                    ++i;
                }
                // If the other soldier is full, the last slot is used, so the items trade places
                // and none is lost. This needs a non-empty sequence, because an empty one would
                // give index -1.
                if (i >= unit.sequence.length)
                    --i;
                byte temp = activeSoldier.sequence[0];
                // If both the source and the target slot are empty, this swaps 0 with 0 and
                // nothing changes.
                activeSoldier.sequence[0] = unit.sequence[i];
                unit.sequence[i] = temp;
            } else if (lootSlot == 0 && lootValue == 32) {
                byte i = 0;
                while (i < unit.sequence.length && unit.sequence[i] != 0) {
                    ++i;
                }
                if (i >= unit.sequence.length)
                    --i;
                byte temp = activeSoldier.sequence[1];
                activeSoldier.sequence[1] = unit.sequence[i];
                unit.sequence[i] = temp;
            } else if (lootSlot == 0 && lootValue == 64) {
                byte i = 0;
                while (i < unit.sequence.length && unit.sequence[i] != 0) {
                    ++i;
                }
                if (i >= unit.sequence.length)
                    --i;
                byte temp = activeSoldier.sequence[2];
                activeSoldier.sequence[2] = unit.sequence[i];
                unit.sequence[i] = temp;
            }
            // Move from the right panel to the active soldier
            if (lootSlot == 82 && lootValue == 0) {
                moveToActive(0);
            } else if (lootSlot == 82 && lootValue == 32) {
                moveToActive(1);
            } else if (lootSlot == 82 && lootValue == 64) {
                moveToActive(2);
            }
            log("Soldier Inventory 1:" + activeSoldier.sequence[0]);
            log("Soldier Inventory 2:" + activeSoldier.sequence[1]);
            log("Soldier Inventory 3:" + activeSoldier.sequence[2]);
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
        if (unit.sequence[i] == 0)
            return false; // empty source slot, nothing to move
        // find the first empty slot in the active soldier
        byte j = 0;
        while (j < activeSoldier.sequence.length && activeSoldier.sequence[j] != 0) {
            ++j;
        }
        // swap source item with active soldier's first empty slot
        byte temp = unit.sequence[i];
        if (j >= activeSoldier.sequence.length)
            --j; // inventory full, swap with the last slot
        unit.sequence[i] = activeSoldier.sequence[j];
        activeSoldier.sequence[j] = temp;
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

        // animCount is a 1-based index into buildings, so it must be at least 1 while this screen
        // is shown.
        Building vb = (Building) buildings.elementAt(animCount - 1);
        g.setColor(0x1b1680);
        g.fillRect(0, 0,
                128,
                160);

        // Background
        g.drawImage(backgroundImage3, 0, 0, 20);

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
        g.drawImage(houseIcon, 37, 27, 20);

        // Active soldier's portrait
        g.drawImage(portraitFrame, 6, 15, 20);
        // Clip to the portrait and shift the face strip so only this soldier's face shows
        g.setClip(6 + 4, 15 + 1, 14, 20);
        g.drawImage(faceIcons, 10 - ((activeSoldier.pathLength << 3) + (activeSoldier.pathLength << 2)
                + (activeSoldier.pathLength << 1) + 1), 16, 20);
        // Name
        drawText(activeSoldier.name, 35, 19, g); // For left panel frame

        drawText("HOUSE", 42, 34, g);
        g.setClip(106, 29, 14, 20);
        // The house has no soldier behind it, so the strip is drawn at a fixed offset instead of
        // one picked by pathLength.
        g.drawImage(faceIcons, -9, 29, 20);
        drawText("EXIT", 2, 152, g);
        drawText("SWAP", 100, 152, g);
        g.setColor(0xff0000);

        // Selection cursor
        if (lootSlot == 0) {
            if (lootValue == 0)
                g.drawRect(16, 47, 42, 16);
            else if (lootValue == 32)
                g.drawRect(16, 72, 42, 16);
            else
                g.drawRect(16, 97, 42, 16);
        } else { // right panel
            if (lootValue == 0)
                g.drawRect(80, 47, 42, 16);
            else if (lootValue == 32)
                g.drawRect(80, 72, 42, 16);
            else
                g.drawRect(80, 97, 42, 16);
        }
        //////// ITEM IMAGES//////////
        // Item strips: indexes 0-7 small, 8-10 medium, 11-20 large
        // Active soldier's items
        for (byte i = 0; i < activeSoldier.sequence.length; i++) {
            switch (activeSoldier.sequence[i]) {
                case 0: // No item
                    break;
                default:
                    byte index = (byte) (activeSoldier.sequence[i] - 1);
                    drawText("1", 5, 52 + (i * 25), g);
                    if (index >= 0 && index <= 7) {
                        g.setClip(14, (i - bonusCount) * 25 + 49, 27, 15);
                        g.drawImage(equipmentImage, 14 - (index) * 27, i * 25 + 49, 20);
                    } else if (index >= 8 && index <= 10) {
                        g.setClip(30, (i - bonusCount) * 25 + 49, 24, 22);
                        g.drawImage(icon24, 30 - ((index - 8) * 24), i * 25 + 49, 20);
                    } else if (index >= 11 && index <= 20) {
                        g.setClip(14, (i - bonusCount) * 25 + 49, 44, 25);
                        g.drawImage(icon44, 14 - ((index - 11) * 44), i * 25 + 49, 20);
                    }
                    break;
            }
        }
        // The name lookup below reads items 0 to 2, so a building needs at least three item slots.
        for (byte i = 0; i < vb.items.length; i++) {
            switch (vb.items[i]) {
                case 0: // No item
                    break;
                default:
                    byte index = (byte) (vb.items[i] - 1);
                    switch (vb.items[i]) {// Has item
                        case 0:
                            break;
                        default:
                            drawText("1", 69, 52 + (i * 25), g);
                            if (index >= 0 && index <= 7) {
                                g.setClip(80, (i - bonusCount) * 25 + 49, 27, 15);
                                g.drawImage(equipmentImage, 80 - index * 27, i * 25 + 49, 20);
                            } else if (index >= 8 && index <= 10) {
                                g.setClip(91, (i - bonusCount) * 25 + 49, 24, 22);
                                g.drawImage(icon24, 91 - ((index - 8) * 24), i * 25 + 49, 20);
                            } else if (index >= 11 && index <= 20) {
                                g.setClip(80, (i - bonusCount) * 25 + 49, 44, 25);
                                g.drawImage(icon44, 80 - ((index - 11) * 44), i * 25 + 49, 20);
                            }
                    }
            }
        }
        // Name of the item under the cursor; remember it for the tooltip
        switch (lootSlot) {
            case 0: // Left panel
                switch (lootValue) {
                    case 0:
                        if (activeSoldier.sequence[0] > 0) {
                            drawText(weapons[activeSoldier.sequence[0] - 1].name, 18, 4, g);
                            // The tooltip below reads the weapon index from here, and -1 means the
                            // row is empty. If lootSlot is neither 0 nor 82, the previous value is
                            // kept.
                            difficulty = (byte) (activeSoldier.sequence[0] - 1);
                        } else {
                            difficulty = -1;
                        }
                        break;
                    case 32:
                        if (activeSoldier.sequence[1] > 0) {
                            drawText(weapons[activeSoldier.sequence[1] - 1].name, 18, 4, g);
                            difficulty = (byte) (activeSoldier.sequence[1] - 1);
                        } else {
                            difficulty = -1;
                        }
                        break;
                    case 64:
                        if (activeSoldier.sequence[2] > 0) {
                            drawText(weapons[activeSoldier.sequence[2] - 1].name, 18, 4, g);
                            difficulty = (byte) (activeSoldier.sequence[2] - 1);
                        } else {
                            difficulty = -1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 82:
                switch (lootValue) {
                    case 0:
                        if (vb.items[0] > 0) {
                            drawText(weapons[vb.items[0] - 1].name, 18, 4, g);
                            difficulty = (byte) (vb.items[0] - 1);
                        } else
                            difficulty = -1;
                        break;
                    case 32:
                        if (vb.items[1] > 0) {
                            drawText(weapons[vb.items[1] - 1].name, 18, 4, g);
                            difficulty = (byte) (vb.items[1] - 1);
                        } else
                            difficulty = -1;
                        break;
                    case 64:
                        if (vb.items[2] > 0) {
                            drawText(weapons[vb.items[2] - 1].name, 18, 4, g);
                            difficulty = (byte) (vb.items[2] - 1);
                        } else
                            difficulty = -1;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // The tooltip shows only while soundMuted is set, and every cursor move sets it.
        if (difficulty > -1 && soundMuted) {
            // Item details tooltip, hidden three seconds after the last cursor move
            g.drawImage(apIcon, centerX - (apIcon.getWidth() >> 1), 90, 20);
            drawText(weapons[difficulty].description, 5, 95, g);
            drawText(weapons[difficulty].soundName, 5, 104, g);
            drawText(weapons[difficulty].imageName, 80, 95, g);
            drawText("AP NEEDED: " + weapons[difficulty].attack, 55, 104, g);
            // Checked after drawing, so the tooltip's last frame is still shown. It hides once
            // 3000 ms pass with no cursor move.
            if (currentTime() - lastTickTime > 3000L)
                soundMuted = false;
        }
        // Key responses
        if (keyPressed[10]) {// next panel
            keyPressed[10] = false;
            lootSlot = lootSlot + 82;
            if (lootSlot > 118) {
                lootSlot = 0;
            }
            // Every cursor move restarts the tooltip's three-second timer.
            soundMuted = true;
            lastTickTime = currentTime();
        }
        if (keyPressed[9]) {// previous panel
            keyPressed[9] = false;
            lootSlot = lootSlot - 82;
            if (lootSlot < 0) {
                lootSlot = 82;
            }
            soundMuted = true;
            lastTickTime = currentTime();
        }
        if (keyPressed[11]) {// next row
            keyPressed[11] = false;
            lootValue = lootValue + 32;
            if (lootValue > 64) {
                lootValue = 0;
            }
            soundMuted = true;
            lastTickTime = currentTime();
        }
        if (keyPressed[8]) {// previous row
            keyPressed[8] = false;
            lootValue = lootValue - 32;
            if (lootValue < 0) {
                lootValue = 64;
            }
            soundMuted = true;
            lastTickTime = currentTime();
        }
        if (keyPressed[3] || keyPressed[4] || keyPressed[14]) {// Swap the selected item

            keyPressed[3] = false;
            keyPressed[4] = false;
            keyPressed[14] = false;
            if (lootSlot == 0 && lootValue == 0) {
                // First empty slot of the house, or the last slot
                byte i = 0;
                while (i < vb.items.length && vb.items[i] != 0) {
                    ++i;
                }
                if (i >= vb.items.length)
                    --i;
                byte temp = activeSoldier.sequence[0];
                activeSoldier.sequence[0] = vb.items[i];
                vb.items[i] = temp;
            } else if (lootSlot == 0 && lootValue == 32) {
                byte i = 0;
                while (i < vb.items.length && vb.items[i] != 0) {
                    ++i;
                }
                if (i >= vb.items.length)
                    --i;
                byte temp = activeSoldier.sequence[1];
                activeSoldier.sequence[1] = vb.items[i];
                vb.items[i] = temp;
            } else if (lootSlot == 0 && lootValue == 64) {
                byte i = 0;
                while (i < vb.items.length && vb.items[i] != 0) {
                    ++i;
                }
                if (i >= vb.items.length)
                    --i;
                byte temp = activeSoldier.sequence[2];
                activeSoldier.sequence[2] = vb.items[i];
                vb.items[i] = temp;
            }
            // Move from the house to the active soldier
            if (lootSlot == 82 && lootValue == 0) {
                takeFromHouse(0);
            } else if (lootSlot == 82 && lootValue == 32) {
                takeFromHouse(1);
            } else if (lootSlot == 82 && lootValue == 64) {
                takeFromHouse(2);
            }
            log("Soldier Inventory 1:" + activeSoldier.sequence[0]);
            log("Soldier Inventory 2:" + activeSoldier.sequence[1]);
            log("Soldier Inventory 3:" + activeSoldier.sequence[2]);
        }

        if (keyPressed[1]) {// exit
            keyPressed[1] = false;
            nextScreen = 11;
        }
    }

    /**
     * Same rule as moveToActive, with the building at animCount - 1 as the source.
     */
    private boolean takeFromHouse(int i) {
        Building vb = (Building) buildings.elementAt(animCount - 1);
        if (vb.items[i] == 0)
            return false;
        byte j = 0;
        while (j < activeSoldier.sequence.length && activeSoldier.sequence[j] != 0) {
            ++j;
        }
        if (j >= activeSoldier.sequence.length)
            --j;
        byte temp = activeSoldier.sequence[j];
        activeSoldier.sequence[j] = vb.items[i];
        vb.items[i] = temp;
        return true;
    }

    private static void resetUnits() {
        // Only the first squadSize entries of units are reset, even if the vector holds more.
        for (byte u = 0; u < squadSize; u++) {
            Soldier w = (Soldier) units.elementAt(u);
            w.barWidth = 25;
        }
        for (byte e = 0; e < enemies.length; e++) {
            // Every enemy gets the same value, defaultSpeed, as its health.
            enemies[e].health = defaultSpeed;
        }
    }

    private int shiftViewport(int u) {
        // The direction codes match findOpenTile: 1 is +X, 2 is +Y, 3 is -X and 4 is -Y. Its
        // result can be passed straight in, and any other code, including its 0, moves nothing and
        // returns 0.
        switch (u) {
            case 1:
                currentRedcoat.tileX = currentRedcoat.tileX + 1;
                break;
            case 2:
                currentRedcoat.tileY = currentRedcoat.tileY + 1;
                break;
            case 3:
                currentRedcoat.tileX = currentRedcoat.tileX - 1;
                break;
            case 4:
                currentRedcoat.tileY = currentRedcoat.tileY - 1;
                break;
            default:
                u = 0;
                break;
        }
        return u;
    }

    // Random direction (1-4) to a free tile next to the given X Y, or 0 when the tries run out
    private byte findOpenTile(int startX, int startY) {
        // shopCol is reused here as the try counter and is reset on every call. On the 33rd try
        // shopCol reaches 33 and the result is forced to 0, even if that try found a free tile.
        byte adjacentDir2 = 0;
        int x = 0, y = 0;
        boolean found = false;
        shopCol = 0;
        while (!found) {
            x = startX;
            y = startY;
            adjacentDir2 = (byte) (randomInt(1, 4));
            // Each try starts as accepted, and any of the checks below can reject it. A value
            // outside 1-4 leaves x and y on the start tile itself.
            found = true;
            switch (adjacentDir2) {
                case 1:
                    x = startX + 1;
                    found = true;
                    break;
                case 2:
                    y = startY + 1;
                    found = true;
                    break;
                case 3:
                    x = startX - 1;
                    found = true;
                    break;
                case 4:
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
            shopCol++;
            if (shopCol > 32) {
                found = true;
                adjacentDir2 = 0;// give up: no direction
            }

        }
        return adjacentDir2;
    }

    private void drawHud(Graphics g) {
        // Soldier HUD
        g.setClip(6, 6, 17, 16);
        // Here each face is stepped 15 pixels inside a 17-wide clip. For pathLength 2 the strip
        // starts at 6 - 30 = -24.
        g.drawImage(faceIcons, 6 - (activeSoldier.pathLength * 15), 6, 20);
        // HUD
        g.setClip(0, 0, 128, 160);
        g.drawImage(characterBarImage, 0, 0, 20);
        g.setColor(0xffffff);
        // Bar lengths are halved into pixels, so a value of 60 draws 30 pixels. The white length
        // comes from startY, and homeY is layered over it in three shades.
        g.fillRect(31, 6, activeSoldier.startY >> 1, 5);
        g.setColor(0x660000);
        g.fillRect(31, 6, activeSoldier.homeY >> 1, 5);
        g.setColor(0x993333);
        g.fillRect(31, 7, activeSoldier.homeY >> 1, 3);
        g.setColor(0xcc6666);
        g.drawLine(31, 8, 31 + (activeSoldier.homeY >> 1), 8);
        // Second bar
        g.setColor(0xffffff);
        // Same layering as the first bar: frames[0] sets the white length and frames[1] the
        // coloured part.
        g.fillRect(31, 12, activeSoldier.frames[0] >> 1, 5);
        g.setColor(0x330066);
        g.fillRect(31, 12, activeSoldier.frames[1] >> 1, 5);
        g.setColor(0x663399);
        g.fillRect(31, 12, activeSoldier.frames[1] >> 1, 3);
        g.setColor(0x9966cc);
        g.drawLine(31, 12, 31 + (activeSoldier.frames[1] >> 1), 12);
        // homeX selects the held slot and must stay within the sequence. The slot number is shown
        // 1-based.
        switch (activeSoldier.sequence[activeSoldier.homeX]) {
            case 0: // empty slot
                drawText((activeSoldier.homeX + 1) + " EMPTY", 64, 6, g);
                break;
            default:
                byte index = activeSoldier.sequence[activeSoldier.homeX];
                drawText(weapons[index - 1].name, 88, 10, g);
                // Icon of the held item, picked from the strip that matches its level
                if (weapons[index - 1].level >= 0 && weapons[index - 1].level <= 8) {
                    g.setClip(62, 4, 27, 15);
                    g.drawImage(equipmentImage, 62 - ((weapons[index - 1].level - 1) * 27), 4, 20);
                } else if (weapons[index - 1].level >= 9 && weapons[index - 1].level <= 11) {
                    g.setClip(65, 2, 24, 22);
                    g.drawImage(icon24, 65 - ((weapons[index - 1].level - 9) * 24), 2, 20);
                } else if (weapons[index - 1].level >= 12 && weapons[index - 1].level <= 21) {
                    g.setClip(59, 2, 44, 25);
                    g.drawImage(icon44, 59 - ((weapons[index - 1].level - 12) * 44), 2, 20);
                }
                break;
        }
    }
}
