import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Draws one screen per frame, chosen by nextScreen. Most state is static, so it is shared by every
 * instance.
 */
public final class GameCanvas extends Canvas implements Runnable {

	private Soldier unit;
	private Soldier activeSoldier;
	private static boolean isRunning2;
	private static boolean canPaint;
	private static byte frameCounter2;
	private static byte maxHealth;

	private static boolean isFirstTurn;
	Player introMusic;
	Player battleMusic;
	Player musketSound;
	Player endSound;
	Player meleeSound;
	private static byte campaignIndex;
	private static byte campaignStep;
	private static byte campaignSubStep;
	private static String[] archiveLines;
	private static String[] leaderNames;
	private static byte difficulty2;
	private static final String[] menuLabels;
	private Image backdrop;
	private Image cursorImage;
	private Image backgroundImage;
	private Image backdrop2;
	private Image backgroundImage2;
	private Image spriteSheet;
	static final int[] colors;
	private static int dialogCursor;
	private static int campaignIndex2;
	private static int menuIndex;
	private static int tabIndex;
	private static boolean advanceRequested;
	private static boolean missionSelected;
	private static byte squadSize;
	private static Vector units;
	private static Soldier[] soldiers;

	private static byte deadCount;
	private static byte ammoCount;
	private static byte fadeLevel;
	private static byte returnScreen;
	private static boolean soundEnabled2;
	private static byte difficulty3;
	private static byte deadSoldiers;
	private static byte buildingsDestroyed;
	private static int centerX;
	private static int centerY;
	private static byte missionNumber;
	private static byte lives;
	private static int nextScreen;
	/**
	 * Key flags are indexed 0 to 14. A reader clears its flag once the press is handled.
	 */
	boolean[] keyPressed = new boolean[15];
	private static int cursorX;
	private static int cursorY;
	private static int actorDir;
	private static int actorFrame;
	private static int pixelX;
	private static int pixelY;
	private static int gold;
	/**
	 * The map size matches the 128×160 area that the screens fill and clip to.
	 */
	private TileMap map = new TileMap(128, 160);

	static {
		isRunning2 = false;
		canPaint = true;
		frameCounter2 = 0;
		maxHealth = 8;
		isFirstTurn = true;
		campaignIndex = 0;
		campaignStep = 0;
		campaignSubStep = 0;
		leaderNames = new String[] { "WILLIAM FLOYD", "ABRAHAM CLARK", "JOHN HART" };
		difficulty2 = 0;
		// Six labels, one per fact count that missionForIndex can return.
		menuLabels = new String[] { "LIVING STANDARD?",
				"THE LOYALISTS",
				"FIRST SUBMARINE?",
				"BEST SPYMASTER?",
				"KING GEORGE?",
				"FRENCH AT YORKTOWN" };
	}

	private void drawBriefing(final Graphics graphics) {
		if (soundEnabled2) {
			playSound(introMusic);
		}
		graphics.setColor(1775232);
		graphics.fillRect(0, 0, 128, 160);
		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		graphics.drawImage(this.backdrop2, 0, 0, 20);
		graphics.drawImage(this.backgroundImage2, 0, 0, 20);
		this.drawText("RETURN", 2, 152, graphics);
		// Flags are cleared once used, so a single press is not read again on the next frame.
		if (this.keyPressed[1] || this.keyPressed[4] || this.keyPressed[14]) {
			if ((soundEnabled2)&&(isFirstTurn)) {
				try {
					stopSound(introMusic);
				} catch (Exception ex) {
					log("Error stopping mission briefing sound for player pBrief:" + ex);
				}
			}
			nextScreen = 9;
			this.keyPressed[1] = false;
			this.keyPressed[4] = false;
			this.keyPressed[14] = false;
		}
		// campaignIndex2 values outside 0 to 9 draw the backdrop with no text.
		switch (campaignIndex2) {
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
			// difficulty2 must stay within 0 to 2 to index leaderNames.
			this.drawText(leaderNames[difficulty2] + " HAS ", 10, 50, graphics);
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
		// when sound is on and isFirstTurn is set.
		if (soundEnabled2) {
			playSound(introMusic);
		}
		graphics.drawImage(backgroundImage, 0, 0, 20);
		graphics.drawImage(backgroundImage2, 0, centerY - (backgroundImage2.getHeight()>>1), 20);
		
		drawText("MISSION DEBRIEF", 20, 15, graphics);
		
		drawText("BUILDINGS DESTROYED", 15, 35, graphics);
		drawText(Integer.toString(buildingsDestroyed), 15, 45, graphics);
		
		drawText("ENEMIES KILLED", 15, 55, graphics);
		drawText(Integer.toString(deadCount), 15, 65, graphics);
		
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
			
			if ((soundEnabled2)&&(isFirstTurn)) {
				try {
					stopSound(introMusic);
				} catch (Exception ex) {
					log("Error stopping mission briefing sound for player pBrief:" + ex);
				}
			}
			// soldiers must hold at least eight entries. homeY goes back to startY only where it
			// is positive.
			for (byte b = 0; b < 8; ++b) {
					soldiers[b].sleepTimer = 0;
					if (soldiers[b].homeY > 0) {
						soldiers[b].homeY = soldiers[b].startY;
					}
					soldiers[b].barWidth = 25;
			}
			// Bonus when deadCount is zero: each stat gains 5 and is clamped at 80, so 78 becomes
			// 80.
			if (deadCount == 0) {
				this.activeSoldier = (Soldier) units.elementAt(0);
				activeSoldier.rank += 5;
				activeSoldier.armor += 5;
				activeSoldier.stunTimer += 5;
				activeSoldier.dropChance += 5;
				if (activeSoldier.rank > 80) {
					activeSoldier.rank = 80;
				}
				if (activeSoldier.armor > 80) {
					activeSoldier.armor = 80;
				}
				if (activeSoldier.stunTimer > 80) {
					activeSoldier.stunTimer = 80;
				}
				if (activeSoldier.dropChance > 80) {
					activeSoldier.dropChance = 80;
				}
			 }
			 // Gold adds up in soldiers[0].moveDelay across debriefs.
			 soldiers[0].moveDelay += gold;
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
					// missionNumber and campaignIndex2 advance together so the next briefing
					// matches. Only campaignIndex2 values 0 to 9 have briefing text.
					++missionNumber;
					++campaignIndex2;
				}
				lives = missionNumber;
				menuIndex = 0;
				tabIndex = 0;
				advanceRequested = false;
				missionSelected = false;
				// Units are cleared only when advancing. On the screen 2 path they are kept.
				units.removeAllElements();
			}
		}
	}

	private void drawEnding(Graphics graphics) {
		graphics.drawImage(backdrop, 0, 0, 20);
		graphics.drawImage(backgroundImage2, 0, centerY - (backgroundImage2.getHeight() >> 1), 20);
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
	 * other value gives 1. The result is also stored in campaignIndex, which caps how many
	 * menuLabels drawHistory lists, so it must not pass 6.
	 */
	private static byte missionForIndex(int packedValue) {
		log("mission number:"+packedValue);
		switch (packedValue) {
		case 0:
			campaignIndex = 1;
			break;
		case 1:
			campaignIndex = 1;
			break;
		case 2:
			campaignIndex = 2;
			break;
		case 3:
			campaignIndex = 2;
			break;
		case 4:
			campaignIndex = 3;
			break;
		case 5:
			campaignIndex = 3;
			break;
		case 6:
			campaignIndex = 4;
			break;
		case 7:
			campaignIndex = 4;
			break;
		case 8:
			campaignIndex = 5;
			break;
		case 9:
			campaignIndex = 5;
			break;
		case 10:
			campaignIndex = 6;
			break;
		default:
			campaignIndex = 1;
			break;
		}
		return campaignIndex;
	}

	private void loadArchive(final int id) {
		final String name = "/archive" + id + ".txt";
		try {
			// The array is one shorter than the count because readLines also counts the final null
			// read: "A|B|" counts 3 and gives two lines. The count is kept in a byte, so it wraps
			// past 127.
			archiveLines = new String[(byte) (readLines(name, false) - 1)];
			int nextLine = readLines(name, true);
			for (byte b = 0; b < nextLine - 1; ++b) {
				log(archiveLines[b]);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Counts the '|'-separated fields of a resource, storing them in archiveLines when b is set.
	private int readLines(final String s, final boolean b) {
		// Text after the last '|' is lost, because readField returns null instead of the partial
		// field. Called with b false it only counts; with b true it fills archiveLines, which must
		// already be sized.
		final InputStream resourceAsStream = this.getClass().getResourceAsStream(s);
		boolean b2 = false;
		byte b3 = 0;
		log(s);
		while (!b2) {
			final String field = readField(resourceAsStream, (byte) 124);
			// This guard keeps the ending null out of the array and stops writes past its end.
			if (b && b3 < archiveLines.length) {
				archiveLines[b3] = field;
			}
			if (field == null) {
				b2 = true;
			}
			++b3;
		}
		try {
			resourceAsStream.close();
		} catch (Exception ex) {
		}
		return b3;
	}

	// Reads up to the delimiter; null once the stream ends first.
	private static String readField(final InputStream inputStream, final byte b) {
		try {
			final StringBuffer sb = new StringBuffer();
			int n = inputStream.read();
			while (n != -1) {
				if (n == b) {
					return sb.toString();
				}
				sb.append((char) n);
				n = inputStream.read();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	private void drawHistory(final Graphics graphics) {
		graphics.drawImage(backdrop, 0, 0, 20);
		graphics.drawImage(backgroundImage2, 0, centerY - (backgroundImage2.getHeight()>>1), 20);
		this.drawText("RETURN", 2, 150, graphics);
		switch (campaignSubStep) {
		case 0: {
			this.drawText("SELECT", 93, 150, graphics);
			this.drawText("PATRIOTS", 48, 6, graphics);
			this.drawText("LIVE FREE OR DIE!", 25, 16, graphics);
			this.drawText("HISTORICAL FACTS", 25, 26, graphics);
			byte b;
			// On exit b equals campaignIndex and is used below as the item count for wrapping.
			for (b = 0; b < campaignIndex; ++b) {
				this.drawText((b + 1) + ":" + menuLabels[b], 16, 46 + b * 10, graphics);
			}
			graphics.drawImage(cursorImage, 1, 44 + campaignStep * 10, 20);
			if (this.keyPressed[8] || this.keyPressed[2]) {
				this.keyPressed[8] = false;
				this.keyPressed[2] = false;
				--campaignStep;
				// Moving up from the first item wraps to the last.
				if (campaignStep < 0) {
					campaignStep = (byte) (b - 1);
				}
			}
			if (this.keyPressed[11]) {
				this.keyPressed[11] = false;
				++campaignStep;
				// Moving down from the last item wraps to 0.
				campaignStep %= b;
			}
			if (this.keyPressed[1]) {
				nextScreen = 6;
				this.keyPressed[1] = false;
			}
			if (this.keyPressed[3] || this.keyPressed[4] || this.keyPressed[14]) {
				log(menuLabels[campaignStep]);
				this.keyPressed[3] = false;
				this.keyPressed[4] = false;
				this.keyPressed[14] = false;
				campaignSubStep = 1;
				// Archive files are numbered from 1, so item 0 loads /archive1.txt.
				this.loadArchive(campaignStep + 1);
				break;
			}
			break;
		}
		case 1: {
			for (byte b2 = 0; b2 < archiveLines.length; ++b2) {
				// Lines sit 8 px apart from y 16, so index 16 lands at y 144.
				this.drawText(archiveLines[b2], 10, 16 + b2 * 8, graphics);
			}
			if (this.keyPressed[1]) {
				this.keyPressed[1] = false;
				campaignSubStep = 0;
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
				// passes ammoCount.
				switch (this.unit.state) {
					case 1:
						unit.drawAt(g, spriteSheet, cursorX, cursorY, actorDir, actorFrame, ammoCount);
						break;

					case 8:
						this.unit.drawAt(g, spriteSheet, cursorX, cursorY, actorDir, actorFrame, 4);
						break;
				} 
			}
			drawEntities(cursorX, cursorY, actorFrame, g);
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
			g.setStrokeStyle(0);
			// The highlight box is 122 px wide, centred on centerX, at y = 20 * dialogCursor + 18.
			// Entry 2 gives 58, which frames the OPTIONS label.
			g.drawRect(centerX - 61, dialogCursor * 20 + 18, 122, 14);
			// fadeLevel doubles as the save result, 1 for saved and -1 for failed. The message
			// stays until the value changes.
			if (fadeLevel == 1) {
				drawText("GAME HAS BEEN SAVED",centerX-53,150,g);
			}
			else if (fadeLevel == -1) {
				drawText("ERROR SAVING GAME",centerX-53,150,g);
			}
			if (keyPressed[7] || keyPressed[11]) {
				keyPressed[7] = false;
				keyPressed[11] = false;
				++dialogCursor;
				dialogCursor %= 5;
				log("LEVEL:"+difficulty3);
			}
			if (keyPressed[4] || keyPressed[14]) {
				keyPressed[4] = false;
				keyPressed[14] = false;
				log("Back to start screen" + dialogCursor);
				switch (dialogCursor) {
				case 0: {
					if (saveGame()) {
						fadeLevel = 1;
					}
					else {
						fadeLevel = -1;
					}
					break;
				}
				case 1: {
					log("Back to start screen");
					units.removeAllElements();
					for (byte b = 0; b < soldiers.length; ++b) {
						soldiers[b].sleepTimer = 0;
					}
					menuIndex = 0;
					tabIndex = 0;
					advanceRequested = false;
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

}
