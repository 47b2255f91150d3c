import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    private Game game;
    private Soldier unit;
    private Enemy currentRedcoat;
    private Soldier activeSoldier;
    private UnitDefinition stockItem;
    // True while the inventory cursor rests on the empty entry instead of an item
    private static boolean emptySlotSelected = false;
    Player musicPlayer;
    Player effectPlayer;
    Player alertPlayer;
    Player jinglePlayer;
    private Image equipmentImage;
    private Image deadIcon;
    private Image selectBackground;
    private Image controlsHint;
    private Image faceIcons;
    private Image arrows2Image;
    private Image icon24;
    private Image icon44;
    static final int[] colors;
    private static int cursorColumn;
    private static int itemIndex;
    private static byte equipSlot;
    private static boolean advanceRequested;
    private static boolean missionSelected;
    private static byte squadSize;
    private static Vector units;
    private static int scrollY;
    byte phase;
    private static Soldier[] soldiers;
    private static byte minSquadSize;
    private static UnitDefinition[] weapons;
    private static Vector eventQueue;
    private static Vector animQueue;
    private static int nextScreen;
    boolean[] keyPressed = new boolean[15];
    private static int gold;

    /**
     * Pays the item's weight from gold and adds one to its stock entry, or appends a new entry
     * with count 1. itemId is 1-based.
     */
    private static void takeItem(byte itemId) {
        Slot slot;
        byte slotIndex;
        gold -= weapons[itemId - 1].weight;
        for (slotIndex = 0; slotIndex < eventQueue.size(); slotIndex++) {
            slot = (Slot) eventQueue.elementAt(slotIndex);
            if (itemId == slot.index) {
                slot.offset++;
                break;
            }
        }
        if (slotIndex == eventQueue.size()) {
            eventQueue.addElement(new Slot(itemId, 1));
        }
    }

    /**
     * Credits half the item's weight to gold, rounded down, so weight 30 gives 15. It then adds
     * one to hitPoints of the animQueue entry whose level matches. A missing entry is appended as
     * the shared weapons definition itself, so later increments change that array element.
     */
    private void selectActor(int weaponId) {
        byte slotIndex;
        gold += weapons[weaponId - 1].weight >> 1;
        for (slotIndex = 0; slotIndex < animQueue.size(); slotIndex++) {
            stockItem = (UnitDefinition) animQueue.elementAt(slotIndex);
            if (weaponId == stockItem.level) {
                stockItem.hitPoints++;
                break;
            }
        }
        if (slotIndex == animQueue.size()) {
            animQueue.addElement(weapons[weaponId - 1]);
        }
    }

    private void drawItemStats(int weaponId, Graphics graphics) {
        // Ids are 1-based; this converts to an array index.
        weaponId--;
        drawText(weapons[weaponId].description, 10, 102, graphics);
        drawText(weapons[weaponId].soundName, 10, 110, graphics);
        drawText(weapons[weaponId].imageName, 80, 102, graphics);
        drawText(new StringBuffer().append("AP REQ: ").append(weapons[weaponId].attack).toString(), 70, 110, graphics);
    }

    private void drawSelectScreen(Graphics graphics) {
        byte soldierIndex;
        byte deadCount;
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
        drawText(soldiers[phase].name, 48, 43, graphics);
        graphics.setColor(10040115);
        // Stat bars are drawn at half the stat value, so a stat of 80 fills 40 pixels.
        graphics.fillRect(36, 59, soldiers[phase].barWidth >> 1, 5);
        graphics.fillRect(98, 59, soldiers[phase].stunTimer >> 1, 5);
        graphics.fillRect(36, 69, soldiers[phase].dropChance >> 1, 5);
        graphics.fillRect(98, 69, soldiers[phase].frames[0] >> 1, 5);
        graphics.fillRect(36, 79, soldiers[phase].sightRange >> 1, 5);
        graphics.fillRect(98, 79, soldiers[phase].rank >> 1, 5);
        drawText("STATUS:", 10, 95, graphics);
        if (soldiers[phase].homeY > 0) {
            drawText("ACTIVE", 60, 95, graphics);
        } else {
            drawText("KIA", 60, 95, graphics);
        }
        // The roster slot x positions 6, 22, 36, 50, 66, 80, 95 and 109 are repeated for the
        // selection icon, the KIA label and the cursor bar below, so all three must change
        // together.
        switch (soldiers[0].sleepTimer) {
        case 1:
            graphics.drawImage(deadIcon, 6, 25, 20);
            break;
        }
        if (soldiers[0].homeY <= 0) {
            graphics.setColor(16711680);
            drawText("KIA", 6, 27, graphics);
        }
        switch (soldiers[1].sleepTimer) {
        case 1:
            graphics.drawImage(deadIcon, 22, 25, 20);
            break;
        }
        if (soldiers[1].homeY <= 0) {
            graphics.setColor(16711680);
            drawText("KIA", 22, 27, graphics);
        }
        switch (soldiers[2].sleepTimer) {
        case 1:
            graphics.drawImage(deadIcon, 36, 25, 20);
            break;
        }
        if (soldiers[2].homeY <= 0) {
            graphics.setColor(16711680);
            drawText("KIA", 36, 27, graphics);
        }
        switch (soldiers[3].sleepTimer) {
        case 1:
            graphics.drawImage(deadIcon, 50, 25, 20);
            break;
        }
        if (soldiers[3].homeY <= 0) {
            graphics.setColor(16711680);
            drawText("KIA", 50, 27, graphics);
        }
        switch (soldiers[4].sleepTimer) {
        case 1:
            graphics.drawImage(deadIcon, 66, 25, 20);
            break;
        }
        if (soldiers[4].homeY <= 0) {
            graphics.setColor(16711680);
            drawText("KIA", 66, 27, graphics);
        }
        switch (soldiers[5].sleepTimer) {
        case 1:
            graphics.drawImage(deadIcon, 80, 25, 20);
            break;
        }
        if (soldiers[5].homeY <= 0) {
            graphics.setColor(16711680);
            drawText("KIA", 80, 27, graphics);
        }
        switch (soldiers[6].sleepTimer) {
        case 1:
            graphics.drawImage(deadIcon, 95, 25, 20);
            break;
        }
        if (soldiers[6].homeY <= 0) {
            graphics.setColor(16711680);
            drawText("KIA", 95, 27, graphics);
        }
        switch (soldiers[7].sleepTimer) {
        case 1:
            graphics.drawImage(deadIcon, 109, 25, 20);
            break;
        }
        if (soldiers[7].homeY <= 0) {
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
            phase++;
            cursorColumn++;
            // phase and cursorColumn move together over the 8 roster slots. Wrapping adds or
            // subtracts 8 on phase so both stay aligned only if they started equal. Clearing keys
            // 4 and 14 here drops a select pressed in the same frame as a move.
            switch (cursorColumn) {
            case 8:
                cursorColumn = 0;
                phase -= 8;
                break;
            }
        }
        if (keyPressed[9]) {
            keyPressed[14] = false;
            keyPressed[4] = false;
            keyPressed[9] = false;
            phase--;
            cursorColumn--;
            switch (cursorColumn) {
            case -1:
                cursorColumn = 7;
                phase += 8;
                break;
            }
        }
        if (keyPressed[4] || keyPressed[14]) {
            keyPressed[4] = false;
            keyPressed[14] = false;
            activeSoldier = soldiers[phase];
            // Soldiers with homeY at or below 0 count as killed and cannot be toggled.
            if (activeSoldier.homeY > 0) {
                deadCount = 0;
                for (soldierIndex = 0; soldierIndex < soldiers.length; soldierIndex++) {
                    if (soldiers[soldierIndex].homeY <= 0) {
                        deadCount++;
                    }
                }
                // With more than 4 soldiers dead, the squad shrinks to everyone still alive;
                // otherwise exactly 4 are needed. For example, 8 soldiers with 5 dead gives a
                // minimum of 3.
                if (deadCount > 4) {
                    minSquadSize = (byte) (soldiers.length - deadCount);
                } else {
                    minSquadSize = 4;
                }
                // sleepTimer marks selection: 1 is selected, 0 is not. A soldier is added only
                // while the squad is below minSquadSize, so this press never grows the squad past
                // it. Pressing again on a selected soldier removes him.
                if (activeSoldier.sleepTimer == 0) {
                    if (units.size() < minSquadSize) {
                        activeSoldier.sleepTimer = 1;
                        units.addElement(activeSoldier);
                        log(new StringBuffer().append(activeSoldier.name).append(" ").append(" was selected").toString());
                    }
                } else {
                    activeSoldier.sleepTimer = 0;
                    units.removeElement(activeSoldier);
                }
            }
        }
        // Key 1 always sets nextScreen to 6 but requests the advance only once the squad is
        // complete.
        if (keyPressed[1]) {
            nextScreen = 6;
            keyPressed[1] = false;
            log(new StringBuffer().append(units.size()).append(",").append(minSquadSize).toString());
            if (units.size() >= minSquadSize) {
                advanceRequested = true;
            }
        }
        // Key 3 moves to screen 13 and resets the roster cursor only when the squad is complete.
        if (keyPressed[3]) {
            keyPressed[3] = false;
            log("huh");
            if (units.size() >= minSquadSize) {
                nextScreen = 13;
                phase = 0;
                cursorColumn = 0;
            }
        }
    }

    private void drawCycleScreen(Graphics graphics) {
        graphics.setColor(1775232);
        graphics.fillRect(0, 0, 128, 160);
        graphics.drawImage(controlsHint, 0, 0, 20);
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
            advanceRequested = true;
        }
    }

    private void drawEquipment(Graphics graphics) {
        Slot slot;
        // units must hold at least one soldier and scrollY must be a valid index into it.
        activeSoldier = (Soldier) units.elementAt(scrollY);
        graphics.setClip(22, 21, 15, 14);
        // Face frames are 14 pixels apart, since (n<<3)+(n<<2)+(n<<1) is 8n+4n+2n = 14n, plus a
        // 1-pixel margin. For pathLength 2 the strip is drawn at 22-29 = -7, so the 15-pixel clip
        // shows the third face.
        graphics.drawImage(faceIcons, 22 - ((activeSoldier.pathLength << 3) + (activeSoldier.pathLength << 2) + (activeSoldier.pathLength << 1) + 1), 21, 20);
        drawText(activeSoldier.name, 44, 23, graphics);
        drawText("<", 0, 65, graphics);
        drawText(">", 123, 65, graphics);
        if (eventQueue.size() >= 0) {
            if (!emptySlotSelected && eventQueue.size() > 0) {
                // Item ids are 1-based and map to three icon strips. Ids 1-8 use 27-pixel frames
                // in equipmentImage, 9-11 use 24-pixel frames in icon24, and 12-21 use 44-pixel
                // frames in icon44. Id 10 is frame 1 of icon24, drawn at 20-24 = -4.
                if ((slot = (Slot) eventQueue.elementAt(itemIndex)).index - 1 >= 0 && slot.index - 1 <= 7) {
                    graphics.setClip(20, 60, 27, 15);
                    graphics.drawImage(equipmentImage, 20 - (slot.index - 1) * 27, 60, 20);
                } else if (slot.index - 1 >= 8 && slot.index - 1 <= 10) {
                    graphics.setClip(20, 60, 24, 22);
                    graphics.drawImage(icon24, 20 - (slot.index - 1 - 8) * 24, 60, 20);
                } else if (slot.index - 1 >= 11 && slot.index - 1 <= 20) {
                    graphics.setClip(10, 60, 44, 25);
                    graphics.drawImage(icon44, 10 - (slot.index - 1 - 11) * 44, 60, 20);
                }
                drawText(weapons[slot.index - 1].name, 55, 48, graphics);
                drawText(weapons[slot.index - 1].description, 55, 58, graphics);
                drawText(weapons[slot.index - 1].soundName, 55, 68, graphics);
                drawText(weapons[slot.index - 1].imageName, 55, 78, graphics);
                drawText(new StringBuffer().append("").append(slot.offset).toString(), 20, 52, graphics);
            } else {
                drawText("EMPTY", 46, 61, graphics);
            }
            // Stepping left below 0 wraps to the last item.
            if (keyPressed[9]) {
                keyPressed[9] = false;
                itemIndex--;
                log(new StringBuffer().append("S:").append(itemIndex).toString());
                if (itemIndex <= -1) {
                    itemIndex = eventQueue.size() - 1;
                    emptySlotSelected = false;
                } else if (itemIndex == 0) {
                    emptySlotSelected = true;
                }
            }
            // The empty entry sits one past the last item, at index size. One more step right
            // wraps back to item 0.
            if (keyPressed[10]) {
                keyPressed[10] = false;
                itemIndex++;
                log(new StringBuffer().append("S:").append(itemIndex).append("|").append(eventQueue.size()).toString());
                if (itemIndex == eventQueue.size()) {
                    emptySlotSelected = true;
                } else if (itemIndex > eventQueue.size()) {
                    itemIndex = 0;
                    emptySlotSelected = false;
                }
            }
        }
        graphics.setClip(10, 102 + equipSlot * 10, 12, 12);
        graphics.drawImage(arrows2Image, 10, 102 + equipSlot * 10, 20);
        switch (activeSoldier.sequence[0]) {
        case 0:
            drawText("1: ", 22, 104, graphics);
            break;

        default:
            drawText(new StringBuffer().append("1: ").append(weapons[activeSoldier.sequence[0] - 1].name).toString(), 22, 104, graphics);
            break;

        }
        switch (activeSoldier.sequence[1]) {
        case 0:
            drawText("2: ", 22, 114, graphics);
            break;

        default:
            drawText(new StringBuffer().append("2: ").append(weapons[activeSoldier.sequence[1] - 1].name).toString(), 22, 114, graphics);
            break;

        }
        switch (activeSoldier.sequence[2]) {
        case 0:
            drawText("3: ", 22, 124, graphics);
            break;

        default:
            drawText(new StringBuffer().append("3: ").append(weapons[activeSoldier.sequence[2] - 1].name).toString(), 22, 124, graphics);
            break;

        }
        // Same strip layout for the equipped item, but the frame comes from the definition's level
        // rather than from the stored id.
        if (activeSoldier.sequence[equipSlot] > 0 && activeSoldier.sequence[equipSlot] <= 8) {
            graphics.setClip(75, 111, 27, 15);
            graphics.drawImage(equipmentImage, 75 - (weapons[activeSoldier.sequence[equipSlot] - 1].level - 1) * 27, 111, 20);
        } else if (activeSoldier.sequence[equipSlot] >= 9 && activeSoldier.sequence[equipSlot] <= 11) {
            graphics.setClip(85, 111, 24, 22);
            graphics.drawImage(icon24, 85 - (weapons[activeSoldier.sequence[equipSlot] - 1].level - 1 - 8) * 24, 111, 20);
        } else if (activeSoldier.sequence[equipSlot] >= 12 && activeSoldier.sequence[equipSlot] <= 21) {
            graphics.setClip(75, 111, 44, 25);
            graphics.drawImage(icon44, 75 - (weapons[activeSoldier.sequence[equipSlot] - 1].level - 1 - 11) * 44, 111, 20);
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
            scrollY++;
            log(new StringBuffer().append("Hey:").append(squadSize).toString());
            scrollY %= units.size();
            activeSoldier = (Soldier) units.elementAt(scrollY);
            log(new StringBuffer().append(activeSoldier.name).append(" is controlled").toString());
        }
        if (keyPressed[4] || keyPressed[14]) {
            keyPressed[4] = false;
            keyPressed[14] = false;
            // Swaps the item under the stock cursor into the highlighted equip slot. Stock is
            // taken first, then the old item's bonus is removed and it goes back to stock, then
            // the new item's bonus is applied. With an empty stock list, replaced stays 0 and the
            // press just unequips.
            byte itemId = activeSoldier.sequence[equipSlot];
            byte replaced = 0;
            int index = 0;
            if (!emptySlotSelected) {
                if (eventQueue.size() > 0) {
                    // Takes one unit of the selected stock entry. When its count reaches 0 the
                    // entry is dropped and the cursor moves to the new last entry, or to 0 once
                    // the list is empty. slot still refers to the dropped entry, so replaced below
                    // still reads its id.
                    if ((slot = (Slot) eventQueue.elementAt(itemIndex)).offset > 0) {
                        slot.offset--;
                    }
                    if (slot.offset <= 0) {
                        eventQueue.removeElementAt(itemIndex);
                        itemIndex = eventQueue.size() - 1;
                        if (itemIndex == -1) {
                            itemIndex = 0;
                        }
                    }
                    replaced = slot.index;
                }
                if (itemId > 0) {
                    // Removes the old item's bonus field by field, mirroring applyItemBonus. Each
                    // stat is floored at a base value: stepTime at dropChance, attackPower at
                    // rank, health at armor, ammo at reserve, maxHealth at stunTimer. reloadTime
                    // has no floor. Because adding caps at 80, removal does not always restore the
                    // earlier value: attackPower 75 with a +10 item becomes 80, then 70 after
                    // unequipping.
                    activeSoldier.reloadTime -= weapons[itemId - 1].cost;
                    activeSoldier.stepTime -= weapons[itemId - 1].maxCount;
                    if (activeSoldier.stepTime < activeSoldier.dropChance) {
                        activeSoldier.stepTime = activeSoldier.dropChance;
                    }
                    activeSoldier.attackPower -= weapons[itemId - 1].maxLevel;
                    if (activeSoldier.attackPower < activeSoldier.rank) {
                        activeSoldier.attackPower = activeSoldier.rank;
                    }
                    activeSoldier.health -= weapons[itemId - 1].hitChance;
                    if (activeSoldier.health < activeSoldier.armor) {
                        activeSoldier.health = activeSoldier.armor;
                    }
                    activeSoldier.ammo -= weapons[itemId - 1].rarity;
                    if (activeSoldier.ammo < activeSoldier.reserve) {
                        activeSoldier.ammo = activeSoldier.reserve;
                    }
                    activeSoldier.maxHealth -= weapons[itemId - 1].category;
                    if (activeSoldier.maxHealth < activeSoldier.stunTimer) {
                        activeSoldier.maxHealth = activeSoldier.stunTimer;
                    }
                    log(new StringBuffer().append("Removed the bonus for ").append(weapons[itemId - 1].name).append(" to actor").toString());
                }
                // Returns the previously equipped item to stock by bumping its entry's count or
                // appending a new entry with count 1. If it is the id just taken the counts net
                // out, but an entry emptied above comes back at the end of the list.
                if (activeSoldier.sequence[equipSlot] > 0) {
                    byte slotIndex;
                    for (slotIndex = 0; slotIndex < eventQueue.size(); slotIndex++) {
                        slot = (Slot) eventQueue.elementAt(slotIndex);
                        if (itemId == slot.index) {
                            slot.offset++;
                            break;
                        }
                    }
                    if (slotIndex == eventQueue.size()) {
                        eventQueue.addElement(new Slot(itemId, 1));
                    }
                }
                activeSoldier.sequence[equipSlot] = replaced;
                if (replaced > 0) {
                    applyItemBonus(replaced);
                }
            } else if (itemId > 0) {
                byte slotIndex;
                for (slotIndex = 0; slotIndex < eventQueue.size(); slotIndex++) {
                    slot = (Slot) eventQueue.elementAt(slotIndex);
                    if (itemId == slot.index) {
                        slot.offset++;
                        break;
                    }
                }
                if (slotIndex == eventQueue.size()) {
                    eventQueue.addElement(new Slot(itemId, 1));
                }
                activeSoldier.sequence[equipSlot] = 0;
                emptySlotSelected = false;
                itemIndex = 0;
            }
            for (byte slotIndex = 0; slotIndex < eventQueue.size(); slotIndex++) {
                slot = (Slot) eventQueue.elementAt(slotIndex);
                log(new StringBuffer().append("Q:").append(slot.offset).append("|ID:").append(slot.index).append("itemName:").append(weapons[slot.index - 1].name).toString());
            }
        }
    }

    /**
     * Adds every bonus stat of the item, then caps each stat at 80.
     */
    private void applyItemBonus(int weaponId) {
        activeSoldier.reloadTime += weapons[weaponId - 1].cost;
        activeSoldier.stepTime += weapons[weaponId - 1].maxCount;
        activeSoldier.attackPower += weapons[weaponId - 1].maxLevel;
        activeSoldier.health += weapons[weaponId - 1].hitChance;
        activeSoldier.ammo += weapons[weaponId - 1].rarity;
        activeSoldier.maxHealth += weapons[weaponId - 1].category;
        if (activeSoldier.reloadTime > 80) {
            activeSoldier.reloadTime = 80;
        }
        if (activeSoldier.barWidth > 80) {
            activeSoldier.barWidth = 80;
        }
        if (activeSoldier.stepTime > 80) {
            activeSoldier.stepTime = 80;
        }
        if (activeSoldier.attackPower > 80) {
            activeSoldier.attackPower = 80;
        }
        if (activeSoldier.health > 80) {
            activeSoldier.health = 80;
        }
        if (activeSoldier.ammo > 80) {
            activeSoldier.ammo = 80;
        }
        if (activeSoldier.maxHealth > 80) {
            activeSoldier.maxHealth = 80;
        }
        log(new StringBuffer().append("Added the bonus for ").append(weapons[weaponId - 1].name).append(" to actor").toString());
    }

    /**
     * Starting stock as (id, count) slots: one of id 1, two of id 5, four of id 9, three of id 21
     * and one of id 11.
     */
    private static void initItems() {
        byte itemId;
        eventQueue = new Vector();
        eventQueue.addElement(new Slot(1, 1));
        eventQueue.addElement(new Slot(5, 2));
        eventQueue.addElement(new Slot(9, 4));
        eventQueue.addElement(new Slot(21, 3));
        eventQueue.addElement(new Slot(11, 1));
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
        animQueue = new Vector();
        // animQueue starts with every definition whose hitPoints is non-zero.
        for (itemId = 0; itemId < weapons.length; itemId++) {
            switch (weapons[itemId].hitPoints) {
            case 0:
                break;

            default:
                animQueue.addElement(weapons[itemId]);
                break;
            }
        }
    }
}
