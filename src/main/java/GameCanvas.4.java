import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

	Player introMusic, musketSound, meleeSound;

	private Image backdrop2, deadIcon, cardBackdrop, controlsHint, apIcon, faceIcons, card5Image, cardBackImage,
			cardQImage;

	// ===============================================
	// Data for present values of the screen
	private static int campaignIndex;
	private static boolean advanceRequested;
	private static boolean missionSelected;

	private static Vector units;
	byte phase;

	private static Soldier[] soldiers;

	private Ambience ambience;

	private static long lastTickTime;
	static final int[] colors;

	private static boolean soundEnabled;
	private static int nextScreen, centerX;

	private Soldier activeSoldier;

	/**
	 * Each handler clears the flag it reads, so a press acts on one frame only.
	 */
	boolean keyPressed[] = new boolean[15];

	private Enemy currentEnemy;

	private Weapon currentItem;

	private static Weapon weapons[];

	private static int gold, betAmount;

	private static byte lives;

	private static byte missionNumber, cardPhase, cardChoice, menuDepth;

	private static boolean gameOver = false;

	private void drawReadyScreen(Graphics g) {
		g.setColor(0x1B1680);
		g.fillRect(0, 0, 128, 160);
		g.drawImage(controlsHint, 0, 0, Graphics.TOP | Graphics.LEFT);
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
		g.fillRect(98, 65, soldiers[phase].frames[0], 5);
		g.fillRect(98, 75, soldiers[phase].barWidth, 5);
		g.fillRect(98, 85, soldiers[phase].stepTime, 5);
		g.fillRect(98, 95, soldiers[phase].attackPower, 5);
		g.fillRect(98, 105, soldiers[phase].maxHealth, 5);
		g.fillRect(98, 115, soldiers[phase].reloadTime, 5);
		g.setColor(0x993333);
		g.fillRect(98, 66, soldiers[phase].frames[0], 3);
		g.fillRect(98, 76, soldiers[phase].barWidth, 3);
		g.fillRect(98, 86, soldiers[phase].stepTime, 3);
		g.fillRect(98, 96, soldiers[phase].attackPower, 3);
		g.fillRect(98, 106, soldiers[phase].maxHealth, 3);
		g.fillRect(98, 116, soldiers[phase].reloadTime, 3);

		switch (activeSoldier.sequence[0]) {
		case -1:
			drawText("1: ", 32, 148, g);
			break;

		default:
			// Weapon slots hold 1-based indexes, with -1 shown as empty. A value of 1 names
			// weapons[0].
			drawText("1: " + weapons[activeSoldier.sequence[0] - 1].name, 32, 148, g);
			break;
		}

		switch (activeSoldier.sequence[1]) {
		case -1:
			drawText("2: ", 32, 162, g);
			break;
		default:
			drawText("2: " + weapons[activeSoldier.sequence[1] - 1].name, 32, 162, g);
			break;
		}

		switch (activeSoldier.sequence[2]) {
		case -1:
			drawText("3: ", 32, 176, g);
			break;
		default:
			drawText("3: " + weapons[activeSoldier.sequence[2] - 1].name, 32, 176, g);
			break;
		}

		// portraits sit side by side in the strip, 14 pixels apart
		g.setClip(30, 31, 20, 20);
		// The offset is 14*pathLength + 1, and the clip shows only one portrait. For pathLength 2,
		// the strip is drawn at x = 30 - 29 = 1.
		g.drawImage(faceIcons, 30 - (activeSoldier.pathLength * 8 + (activeSoldier.pathLength << 2)
				+ (activeSoldier.pathLength << 1) + 1), 31, Graphics.TOP | Graphics.LEFT);

		// The key is cleared after use so the same press does not repeat on the next frame.
		if (keyPressed[1]) {
			nextScreen = 6;
			keyPressed[1] = false;
		}

		if (keyPressed[3]) {
			keyPressed[3] = false;
			phase++;
			// units must not be empty, or the modulo throws. The bars read soldiers[phase] while
			// the name and weapons come from units, so both must keep the same order.
			phase %= units.size();
			activeSoldier = (Soldier) units.elementAt(phase);
		}

		if (keyPressed[4] || keyPressed[14]) {
			keyPressed[4] = false;
			keyPressed[14] = false;
			// to reselect troopers
			nextScreen = 8;
			advanceRequested = false;
		}
	}

	private void drawUnitScreen(Graphics g) {
		g.setColor(0x1B1680);
		g.fillRect(0, 0, 128, 160);
		g.drawImage(controlsHint, 0, 0, Graphics.TOP | Graphics.LEFT);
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
		g.fillRect(34, 55, soldiers[phase].frames[0] >> 1, 5);
		g.fillRect(34, 65, soldiers[phase].barWidth >> 1, 5);
		g.fillRect(34, 75, soldiers[phase].dropChance >> 1, 5);
		g.fillRect(87, 55, soldiers[phase].rank >> 1, 5);
		g.fillRect(87, 65, soldiers[phase].stunTimer >> 1, 5);
		g.fillRect(87, 75, soldiers[phase].sightRange >> 1, 5);
		g.setColor(0x993333);
		g.fillRect(34, 55, soldiers[phase].frames[0] >> 1, 3);
		g.fillRect(34, 65, soldiers[phase].barWidth >> 1, 3);
		g.fillRect(34, 75, soldiers[phase].dropChance >> 1, 3);
		g.fillRect(87, 55, soldiers[phase].rank >> 1, 3);
		g.fillRect(87, 65, soldiers[phase].stunTimer >> 1, 3);
		g.fillRect(87, 75, soldiers[phase].sightRange >> 1, 3);

		// On this screen, a slot value of 0 is shown as empty.
		switch (activeSoldier.sequence[0]) {
		case 0:
			drawText("1: ", 14, 107, g);
			break;

		default:
			drawText("1: " + weapons[activeSoldier.sequence[0] - 1].name, 14, 107, g);
			break;
		}

		switch (activeSoldier.sequence[1]) {
		case 0:
			drawText("2: ", 14, 117, g);
			break;
		default:
			drawText("2: " + weapons[activeSoldier.sequence[1] - 1].name, 14, 117, g);
			break;
		}

		switch (activeSoldier.sequence[2]) {
		case 0:
			drawText("3: ", 14, 127, g);
			break;
		default:
			drawText("3: " + weapons[activeSoldier.sequence[2] - 1].name, 14, 127, g);
			break;
		}

		g.setClip(23, 21, 15, 20);
		// Same 14 pixel stride as the ready screen. For pathLength 2, the strip is drawn at x = 23
		// - 29 = -6.
		g.drawImage(faceIcons, 23 - (activeSoldier.pathLength * 8 + (activeSoldier.pathLength << 2)
				+ (activeSoldier.pathLength << 1) + 1), 21, Graphics.TOP | Graphics.LEFT);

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
		g.drawImage(backdrop2, 0, 0, Graphics.TOP | Graphics.LEFT);
		// Icons accumulate: with lives at 3, the three lowest thresholds are drawn. campaignIndex
		// < lives marks a campaign as open.
		if (9 <= lives)
			g.drawImage(deadIcon, 36, 50, Graphics.TOP | Graphics.LEFT);
		if (8 <= lives)
			g.drawImage(deadIcon, 16, 41, Graphics.TOP | Graphics.LEFT);
		if (7 <= lives)
			g.drawImage(deadIcon, 27, 77, Graphics.TOP | Graphics.LEFT);
		if (6 <= lives)
			g.drawImage(deadIcon, 44, 64, Graphics.TOP | Graphics.LEFT);
		if (5 <= lives)
			g.drawImage(deadIcon, 61, 30, Graphics.TOP | Graphics.LEFT);
		if (4 <= lives)
			g.drawImage(deadIcon, 111, 40, Graphics.TOP | Graphics.LEFT);
		if (3 <= lives)
			g.drawImage(deadIcon, 52, 80, Graphics.TOP | Graphics.LEFT);
		if (2 <= lives)
			g.drawImage(deadIcon, 108, 18, Graphics.TOP | Graphics.LEFT);
		if (1 <= lives)
			g.drawImage(deadIcon, 90, 25, Graphics.TOP | Graphics.LEFT);

		switch (campaignIndex) {
		case 0:
			g.setColor(0x1B1680);
			g.fillArc(90, 36, 6, 6, 0, 360);
			if (campaignIndex < lives) {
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
			if (campaignIndex < lives) {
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
			if (campaignIndex < lives) {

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
			if (campaignIndex < lives) {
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
			if (campaignIndex < lives) {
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
			if (campaignIndex < lives) {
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
			if (campaignIndex < lives) {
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
			if (campaignIndex < lives) {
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
			if (campaignIndex < lives) {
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
			if (campaignIndex < lives) {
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
		if (missionSelected && (campaignIndex < lives)) {
			g.drawImage(apIcon, centerX - (apIcon.getWidth() >> 1), 46, Graphics.TOP | Graphics.LEFT);
			drawText("MISSION SELECTED", 23, 55, g);
			if ((currentTime() - lastTickTime) > 2000) {
				if (advanceRequested)
					nextScreen = 6;
				else
					nextScreen = 8;
			}
		} else if (missionSelected) {
			g.drawImage(apIcon, centerX - (apIcon.getWidth() >> 1), 46, Graphics.TOP | Graphics.LEFT);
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
				campaignIndex++;

				// The campaign index wraps within 0 to 9, matching the ten cases above.
				if (campaignIndex >= 10)
					campaignIndex = 0;
				log("current mission number:" + missionNumber + "," + campaignIndex);
			}
			if (keyPressed[9]) {
				keyPressed[9] = false;
				campaignIndex--;
				if (campaignIndex < 0)
					campaignIndex = 9;
				log("current mission number:" + missionNumber + "," + campaignIndex);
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

				if (campaignIndex < lives) {
					missionNumber = (byte) (campaignIndex + 1);
					log("Mission " + missionNumber + " chosen");
					if (soundEnabled)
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
	 * Pools the moveDelay of the eight soldiers into gold and starts the card game from the
	 * betting phase with no bet and the first card chosen.
	 */
	private static void computeTotalGold() {
		gold = 0;
		gold += soldiers[0].moveDelay;
		gold += soldiers[1].moveDelay;
		gold += soldiers[2].moveDelay;
		gold += soldiers[3].moveDelay;
		gold += soldiers[4].moveDelay;
		gold += soldiers[5].moveDelay;
		gold += soldiers[6].moveDelay;
		gold += soldiers[7].moveDelay;
		log("There is a total of " + gold + " gold");
		betAmount = 0;
		cardPhase = 0;
		cardChoice = 0;
		menuDepth = 0;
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
			if (menuDepth == 0)
				g.drawImage(cardQImage, 14, 48, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(card5Image, 14, 48, Graphics.TOP | Graphics.LEFT);
			if (menuDepth == 1)
				g.drawImage(cardQImage, 52, 48, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(card5Image, 52, 48, Graphics.TOP | Graphics.LEFT);
			if (menuDepth == 2)
				g.drawImage(cardQImage, 90, 48, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(card5Image, 90, 48, Graphics.TOP | Graphics.LEFT);
			if (cardChoice != menuDepth) {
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
			soldiers[0].moveDelay = share;
			soldiers[1].moveDelay = share;
			soldiers[2].moveDelay = share;
			soldiers[3].moveDelay = share;
			soldiers[4].moveDelay = share;
			soldiers[5].moveDelay = share;
			soldiers[6].moveDelay = share;
			// The sum stays equal to gold only when soldiers holds exactly eight entries. With
			// gold 83, share is 10 and the last soldier gets 83 - 70 = 13.
			soldiers[7].moveDelay = gold - ((soldiers.length - 1) * share);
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
				menuDepth = 0;
				// Only the last of the eight draws is kept as the queen's position.
				for (byte j = 0; j < 8; j++) {
					menuDepth = (byte) randomInt(0, 2);
				}
				log("You chose card " + cardChoice + " and Queen is in card " + menuDepth);
				cardPhase = 2;
				if (menuDepth == cardChoice)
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
		soldiers[0].moveDelay = share;
		soldiers[1].moveDelay = share;
		soldiers[2].moveDelay = share;
		soldiers[3].moveDelay = share;
		soldiers[4].moveDelay = share;
		soldiers[5].moveDelay = share;
		soldiers[6].moveDelay = share;
		soldiers[7].moveDelay = gold - ((soldiers.length - 1) * share);
	}
}
