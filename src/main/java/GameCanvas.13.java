import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

	/**
	 * Screen renderer for the game: each draw method paints one screen, consumes the key flags it
	 * handles, and picks the following screen by setting nextScreen.
	 */
	public final class GameCanvas extends Canvas implements Runnable{
		/** Reference to the game */
		private Game game;
		
		private Soldier unit;
		private Enemy currentRedcoat;
		private Enemy currentEnemy;
		private Soldier activeSoldier;
		
		private static boolean isRunning2 = false;
		private static boolean isRunning = true;
		private static boolean gameOver = false;
		private static boolean soundMuted;
		private static byte difficulty;
		private byte menuIndex;
		
		Player musicPlayer;
		Player soundPlayer;
		Player effectPlayer;
		Player alertPlayer;

		private static byte attackType=0;
		
		static final int[] colors;
		
		private static byte squadSize;
		/** The soldiers of the squad */
		private static Vector units;
		
		byte phase;
		private static byte screenState;
		/**
		 * The loop in drawEnemyAttack indexes activeSoldier.visitedFlags by enemy position and by
		 * startX, so visitedFlags must be longer than both enemies.length and the largest startX.
		 */
		private static Enemy[] enemies;
		
		private static String bannerText;
		private static byte ammoCount;
		private static byte animFrame;
		private static byte apCost;
		private static byte enemyApCost;
		
		private static int sceneX;
		private static byte menuIndex2;
		private static long lastTickTime;
		private static int enemyMoveSpeed;
		private static int bonusCount;
		private static int lootValue;
		private static int lootSlot;
		private static int centerX;
		private static int centerY;
		private static byte missionNumber;
		private static int nextScreen;

		/** The current state of the key input */
		boolean[] keyPressed = new boolean[15];
		
		private static int cursorX;
		private static int cursorY;
		private static int actorDir;
		private static int actorFrame;
		private static int pixelX;
		private static int pixelY;

		/** The tile map holding the surface that the game is played upon */
		private TileMap map = new TileMap(128,160);
		
		/**
		 * Command menu as a 3x2 grid: entries 0-2 form the top row and 3-5 the bottom row. Red
		 * corner brackets mark the selected cell. Every handled key flag is cleared, so one press
		 * acts only once even though this runs every frame.
		 */
		private void drawMenu(Graphics graphics) {
			try {
				graphics.drawImage(commandMenuImage, (centerX-(commandMenuImage.getWidth()>>1)), (centerY-(commandMenuImage.getHeight()>>1))-4, Graphics.TOP | Graphics.LEFT);
				switch(menuIndex2) {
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
					// The label shows the current mode (not aggressive reads STEALTH). With
					// barWidth below 5 the mode cannot be switched, so LOW AP is shown instead.
					if (activeSoldier.aggressive==false && activeSoldier.barWidth>=5) {
						drawText("STEALTH", 5+centerX-(commandMenuImage.getWidth()>>1), 57+centerY-(commandMenuImage.getHeight()>>1)-4,graphics);
					} else if(activeSoldier.aggressive==true && activeSoldier.barWidth>=5) {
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
					menuIndex2++;
					if (menuIndex2==6) {
						menuIndex2=0;
					}
				}
				if (keyPressed[9]) {
					keyPressed[9] = false;
					sceneX-=32;
					menuIndex2--;
					if (menuIndex2==-1) {
						menuIndex2=5;
					}
				}
				// both vertical keys swap between the two rows of three entries
				if (keyPressed[8]) {
					keyPressed[8] = false;
					switch(menuIndex2) {
					case 0:
						menuIndex2=3;
						break;
					case 1:
						menuIndex2=4;
						break;
					case 2:
						menuIndex2=5;
						break;
					case 3:
						menuIndex2=0;
						break;
					case 4:
						menuIndex2=1;
						break;
					case 5:
						menuIndex2=2;
						break;	
					}
				}
				if (keyPressed[11]) {
					keyPressed[11] = false;
					switch(menuIndex2) {
					case 0:
						menuIndex2=3;
						break;
					case 1:
						menuIndex2=4;
						break;
					case 2:
						menuIndex2=5;
						break;
					case 3:
						menuIndex2=0;
						break;
					case 4:
						menuIndex2=1;
						break;
					case 5:
						menuIndex2=2;
						break;	
					}
				}
				switch(menuIndex2) {
				case 0:
					// Key 14 and key 4 both select; both flags are cleared so the other one is not
					// read as a second press.
					if (keyPressed[14] || keyPressed[4]) {
						keyPressed[14] = false;
						keyPressed[4] = false;
						// The trade screen starts with slot, value and count zeroed.
						lootSlot = 0;
						lootValue = 0;
						bonusCount = 0;
						nextScreen = 35;
					}
					break;
				case 1:
					if (keyPressed[14] || keyPressed[4]) {
						keyPressed[14] = false;
						keyPressed[4] = false;
						// Switching mode costs 5 barWidth. frameRate becomes 3 when not aggressive
						// and 6 when aggressive. With barWidth below 5 nothing changes and the
						// menu stays open, but the log line still prints.
						if (activeSoldier.aggressive==true && activeSoldier.barWidth>=5) {
							activeSoldier.aggressive=false;
							activeSoldier.barWidth-=5;
							activeSoldier.frameRate=3;
							nextScreen = 11;
						} else if(activeSoldier.aggressive==false && activeSoldier.barWidth>=5) {
							activeSoldier.aggressive=true;
							activeSoldier.barWidth-=5;
							activeSoldier.frameRate=6;
							nextScreen = 11;
						}
						log("soldier ID:"+activeSoldier.pathLength+" movement cost is now "+activeSoldier.frameRate);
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
		
		private static byte campaignIndex = (byte)0;
		private static byte campaignStep = (byte)0;
		private static byte campaignSubStep = (byte)0;
		private static String[] archiveLines;
		private static byte firstLine=0;
		private static String[] signerNames = {"WILLIAM FLOYD", "ABRAHAM CLARK", "JOHN HART"};
		private Image backgroundImage2;
		private Image spriteSheet;
		private Image enemySprites;
		private Image cursorImage2;
		
		private Image commandMenuImage;
			
		/**
		 * Briefing for missionNumber 1 to 10; any other value draws only the background and EXIT.
		 * Key 1 returns to screen 11.
		 */
		private void drawCampaignIntro(Graphics graphics) {
			graphics.drawImage(backgroundImage2, 0, 0, Graphics.TOP | Graphics.LEFT);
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
				drawSoldier(graphics);
				
				// render every enemy in the game
				for (byte i=0;i<enemies.length;i++) {
					// Every enemy's own flag is cleared first, then the flag at its startX is set.
					activeSoldier.visitedFlags[i] = false;
					currentEnemy = enemies[i];
					// Enemies with speed 8 are drawn with frame argument 7; all others use
					// ammoCount.
					switch(currentEnemy.speed) {
					case 8:
						currentEnemy.drawAt(graphics, enemySprites, cursorX, cursorY, actorDir, actorFrame, 7);
						break;
					default:
						currentEnemy.drawAt(graphics, enemySprites, cursorX, cursorY, actorDir, actorFrame, ammoCount);
						break;
					}
					activeSoldier.visitedFlags[currentEnemy.startX] = true;
				}
		
			// The shot sprite moves 20 px left and 8 px up per animFrame, cut to a 20x20 clip
			// window. For facing 1 at animFrame 2: x = 100-20-32 = 48, y = 74-8-32 = 34. Facing 4
			// moves only horizontally, at y 40.
			switch (attackType) {
			case 0:
				switch (currentRedcoat.facing) {
				case 1:
					graphics.setClip(68, (74-((animFrame-1)*8))-32, 20, 20);
					graphics.drawImage(cursorImage2, 100-((animFrame-1)*20)-32, (74-((animFrame-1)*8))-32, Graphics.TOP | Graphics.LEFT);
					break;
				case 2:
					graphics.setClip(54, (88-((animFrame-1)*8))-32, 20, 20);
					graphics.drawImage(cursorImage2,  86-((animFrame-1)*20)-32, (88-((animFrame-1)*8))-32, Graphics.TOP | Graphics.LEFT);
					break;
				case 3:
					graphics.setClip(40, (74-((animFrame-1)*8))-32, 20, 20);
					graphics.drawImage(cursorImage2, 72-((animFrame-1)*20)-32, (74-((animFrame-1)*8))-32, Graphics.TOP | Graphics.LEFT);
					break;
				case 4:
					graphics.setClip(58, 40, 20, 20);
					graphics.drawImage(cursorImage2, 90-((animFrame-1)*20)-32, 40, Graphics.TOP | Graphics.LEFT);
					break;
				}
			}	
			
			// advance the attack animation every 250 ms
			if(currentTime()-lastTickTime>250) {
				lastTickTime = currentTime();
				animFrame++;
			}
			
			// The hit is resolved on the third 250 ms tick. The enemy's health is charged apCost;
			// the log treats it as AP.
			if (animFrame > 2) {
				currentRedcoat.health -= apCost;
				// The soldier is hit only when rand (1-100) exceeds toHit, and toHit is capped at
				// 90, so some hit chance always remains. With health 20, toHit is 50, giving a 50%
				// chance to be hit.
				byte rand = (byte)randomint(1,100);
				byte toHit = 0;
				toHit = (byte) (30+activeSoldier.health);
				log("Enemy has AP:"+currentRedcoat.health+" and hitCap for patriot is :"+toHit);
				if (toHit>90) {
					toHit = 90;
				}
				log("toHit mainActor.animState:"+activeSoldier.state+".Enemy left AP:"+currentRedcoat.health);				
				if (rand > toHit) {
					// Damage rises with the mission: mission 4 gives 3 to 5, and within one tile
					// it is doubled, so 4 becomes 8.
					byte damage = (byte) randomint(1+(missionNumber>>1), 3+(missionNumber>>1));
					// adjacent shots hit twice as hard
					if ((distanceInTiles(activeSoldier.tileX, activeSoldier.tileY, currentRedcoat.tileX, currentRedcoat.tileY))<=1) {
						damage+=damage;
					}
					// homeY is reduced by the damage and clamped at 0 below; at 0 the soldier goes
					// to state 7.
					activeSoldier.homeY -= damage;
				    bannerText = "-"+damage;
				} else {
					// Outcome sets the state and start frame used by drawEnemyMovePhase: miss is
					// state 1 from frame 0, hit is state 6 from frame 9, death is state 7 from
					// frame 10.
					bannerText = "MISS";
					activeSoldier.state = 1;
					animFrame = 0;
				}
				// After firing, the redcoat's speed becomes 4, so it is no longer drawn with the
				// speed-8 frame.
				currentRedcoat.speed = 4;
				currentRedcoat.alerted = true;
				if (activeSoldier.homeY <=0) {
					activeSoldier.state = 7;
					activeSoldier.homeY = 0;
					animFrame = 10;
				} else if (bannerText!="MISS") {
					activeSoldier.state = 6;
					animFrame = 9;
				}
				
				// Camera moves back onto the soldier before the result screen.
				cursorX = activeSoldier.tileX;
				cursorY = activeSoldier.tileY;
				actorDir = activeSoldier.pathIndex;
				actorFrame = activeSoldier.direction;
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
		private void drawEnemyMovePhase(Graphics graphics) {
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
						unit.drawAt(graphics, spriteSheet, cursorX, cursorY, actorDir, actorFrame, ammoCount);
						break;
					case 8:
						unit.drawAt(graphics, spriteSheet, cursorX, cursorY, actorDir, actorFrame, 11);
						break;
				}
				}
				drawEntities(cursorX,cursorY,actorFrame,graphics);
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
					screenState = 0;
					nextScreen = 11;
					animFrame=0;
					activeSoldier.state = 1;
				}
			} else if (activeSoldier.state==1) {
				if (animFrame>2) {
					screenState = 0;
					nextScreen = 11;
					animFrame=0;
				}
			} else if (activeSoldier.state==7) {
				if (animFrame>13) {
					screenState = 0;
					nextScreen = 11;
					animFrame=0;
					activeSoldier.homeY = 0;
					activeSoldier.state = 8;
				}
			} else if (animFrame>=2) {
			    	screenState = 0;
					nextScreen = 11;
					animFrame=0;
					activeSoldier.homeY = 0;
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
			actorDir = currentRedcoat.offsetX;
			actorFrame = currentRedcoat.facing;
			
			pixelX = (cursorX<<5)+8;
			pixelY = (cursorY<<5)+8;
			updateCamera();
			
			drawSoldier(graphics);
			drawSquad(graphics);
			drawEnemies(graphics);
			
			if(currentTime()-lastTickTime>enemyMoveSpeed) {
				lastTickTime = currentTime();
				currentRedcoat.offsetX++;
				animFrame++;
			}
			// After four ticks the tile step is done. The enemy's health (used as AP) is charged
			// enemyApCost before the check, and the turn ends once the remaining amount cannot pay
			// another step. For example, with 5 left and cost 3 one more step is taken, then 2 < 3
			// ends it.
			if (animFrame>=4) {
				currentRedcoat.health -= enemyApCost;
				currentRedcoat.alerted =false;
				shiftViewport(currentRedcoat.facing);
				prepareMove();
				animFrame = 0;
				if (currentRedcoat.health < enemyApCost) {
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
			actorDir = currentRedcoat.offsetX;
			actorFrame = currentRedcoat.facing;
			
			pixelX = (cursorX<<5)+8;
			pixelY = (cursorY<<5)+8;
			updateCamera();
			
			drawSoldier(graphics);
			drawSquad(graphics);
			drawEnemies(graphics);
			
			if(currentTime()-lastTickTime>enemyMoveSpeed) {
				lastTickTime = currentTime();
				currentRedcoat.offsetX++;
				animFrame++;
			}
			if (animFrame>=3) {
				currentRedcoat.health -= enemyApCost;
				currentRedcoat.alerted =false;
				shiftViewport(currentRedcoat.facing);
				prepareAttack();
				animFrame = 0;
				// The enemy turn ends here when the remaining health cannot pay another
				// enemyApCost.
				if (currentRedcoat.health < enemyApCost) {
					nextScreen = 11;
				}
			}
			
	}
}
