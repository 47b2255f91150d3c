import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

	// step directions on the tile grid
	private static final int D_RIGHT	= 1;
	private static final int D_DOWN		= 2;
	private static final int D_LEFT		= 3;
	private static final int D_UP		= 4;

	private String statusText;
	private Soldier unit;
	private Enemy redCoat;
	private Soldier activeSoldier;
	private static byte subState = 0;
	private static boolean paused = false;
	private static byte menuIndex = 0;
	private static boolean actionMenuShown;
	private byte cursor;
	private boolean turnActive = false;
	Player introPlayer;
	Player battlePlayer;
	Player effectPlayer;
	Player explosionPlayer;
	Player gameOverPlayer;
	private static boolean hasKeg = false;
	private static byte objectiveSearched = 0;
	private Image cImg;
	private Image cRed;
	private Image cmdImg;
	static final int[] valueTable;
	private static byte cSquad;
	private static Vector units;
	private static Enemy[] enemies;
	private static String damageText;
	private static byte slot;
	private static byte offset;
	private static byte frame;
	private static byte cursorDx;
	private static byte cursorDy;
	private static byte tradeTarget;
	private static byte levelComplete;
	private static byte blastPending;
	private static long timer1;
	private static boolean soundEnabled;
	private Vector buildings;
	private static Vector blasts;
	private static int listIndex;
	private static int listOffset;
	private static int listSelection;
	private static UnitDefinition[] unitDefs;
	private static byte targetBuilding;
	private static boolean enoughAp;
	private static boolean kegPlanted;
	private static int blastX;
	private static int blastY;
	private static int centerX;
	private static byte level;
	private static int mapWidth;
	private static int screen;
	boolean[] keys = new boolean[15];
	private static int camX;
	private static int camY;
	private static int viewDirection;
	private static int viewMode;
	private static int pixelX;
	private static int pixelY;
	private static int score;
	Thread loop = new Thread(this);
	private TileMap map = new TileMap(128, 160);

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
	private int findBuilding(int dir, int x, int y){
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
		camX = blastX;
		camY = blastY;
		g.setColor(0x005C7041);
		g.fillRect(0, 0, 128, 160);
		map.paint(g);
		g.setClip(0, 0, 128, 160);
		// Tile to pixel: camX 3 gives 3 * 32 + 8 = 104.
		pixelX = (camX << 5) + 8;
		pixelY = (camY << 5) + 8;
		if(currentTime() - timer1 > 500){
			timer1 = currentTime();
			frame++;
		}
		// One roll is shared by every soldier and redcoat in the 3x3 tiles around the blast
		// centre.
		if(blastPending == 1){
			damage = randomInt(unitDefs[20].damageMin, unitDefs[20].damageMax);
			damageText = "-" + damage;
		}
		for(byte c = 0; c < cSquad; c++){
			unit = (Soldier) units.elementAt(c);
			if(unit.x >= camX - 1 && unit.x <= camX + 1 && unit.y >= camY - 1 && unit.y <= camY + 1){
				if(blastPending == 1){
					log(unit.name + " got BOMBED!!!");
					unit.hp -= damage;
					if(unit.hp <= 0){
						unit.hp = 0;
						unit.state = 7;
					} else {
						unit.state = 6;
					}
				}
				int dx = (unit.x - camX) << 5;
				int dy = (unit.y - camY) << 5;
				// The view centre sits at (80, 64) with 32 px per tile. A unit one tile left of
				// the camera gets sx 48.
				int sx = 80 + dx;
				int sy = 64 + dy;
				if(unit.state != 8){
					// The damage number rises 2 px per frame, 30 px by frame 15.
					drawText(damageText, sx, sy - (frame << 1), g);
				}
			} else if(unit.altFrame){
				unit.draw(g, cImg, camX, camY, viewDirection, viewMode, 5);
			} else {
				unit.draw(g, cImg, camX, camY, viewDirection, viewMode, 0);
			}
			switch(unit.state){
			case 1:
				unit.draw(g, cImg, camX, camY, viewDirection, viewMode, 0);
				continue;
			case 6:
				unit.draw(g, cImg, camX, camY, viewDirection, viewMode, frame);
				if(frame == 15){
					unit.state = 1;
				}
				break;
			case 7:
				break;
			case 8:
				unit.draw(g, cImg, camX, camY, viewDirection, viewMode, 11);
				continue;
			default:
				unit.state = 1;
				continue;
			}
			unit.draw(g, cImg, camX, camY, viewDirection, viewMode, frame);
			if(frame == 15){
				unit.state = 8;
			}
		}
		for(byte c = 0; c < enemies.length; c++){
			redCoat = enemies[c];
			// Redcoats with no hp left also take this branch, so dead ones keep their dying or
			// corpse frames instead of being drawn standing. Each kill adds 3 to the score.
			if(redCoat.x >= camX - 1 && redCoat.x <= camX + 1 && redCoat.y >= camY - 1 && redCoat.y <= camY + 1 || redCoat.hp <= 0){
				if(blastPending == 1 && enemies[c].hp > 0){
					enemies[c].hp -= damage;
					log("Redcoat " + enemies[c].id + " got BOMBED!!!");
					if(redCoat.hp <= 0){
						redCoat.hp = 0;
						redCoat.state = 7;
						score += 3;
					} else {
						redCoat.state = 6;
					}
					int dx = (redCoat.x - camX) << 5;
					int dy = (redCoat.y - camY) << 5;
					int sx = 80 + dx;
					int sy = 64 + dy;
					if(redCoat.state != 8){
						drawText(damageText, sx, sy - (frame << 1), g);
					}
				}
				switch(redCoat.state){
				case 1:
					redCoat.draw(g, cRed, camX, camY, viewDirection, viewMode, 0);
					break;
				case 6:
					redCoat.draw(g, cRed, camX, camY, viewDirection, viewMode, frame - 4);
					if(frame == 11){
						redCoat.state = 1;
					}
					break;
				case 7:
					redCoat.draw(g, cRed, camX, camY, viewDirection, viewMode, frame - 4);
					if(frame == 11){
						redCoat.state = 8;
					}
					break;
				case 8:
					redCoat.draw(g, cRed, camX, camY, viewDirection, viewMode, 7);
					break;
				default:
					redCoat.draw(g, cRed, camX, camY, viewDirection, viewMode, 0);
					break;
				}
			} else {
				redCoat.draw(g, cRed, camX, camY, viewDirection, viewMode, 0);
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
					// Centre of the footprint: x 5 and width 3 give camX 6.
					camX = (b = (Building) blasts.elementAt(0)).x + (b.width >> 1);
					camY = b.y + (b.height >> 1);
					if(b.countdown == 0 && soundEnabled){
						playSound(explosionPlayer);
					}
					screen = 62;
					return;
				}
				// Once the queue is empty, soldiers left in state 8 with hp above zero are set
				// back to 1 before returning to screen 11.
				for(byte c = 0; c < units.size(); c++){
					unit = (Soldier) units.elementAt(c);
					if(unit.state == 8 && unit.hp > 0){
						unit.state = 1;
					}
				}
				screen = 11;
				return;
			}
			for(byte c = 0; c < units.size(); c++){
				unit = (Soldier) units.elementAt(c);
				if(unit.state == 8 && unit.hp > 0){
					unit.state = 1;
				}
			}
			screen = 11;
		}
	}

	private void openActionMenu(){
		enoughAp = true;
		kegPlanted = false;
		hasKeg = false;
		// The cursor starts on EXIT (2). It can only reach BOMB (0) when a keg was found.
		cursor = 2;
		byte c = 0;
		try{
			// item 21 is the powder keg
			for(; c < activeSoldier.inventory.length; c++){
				if(activeSoldier.inventory[c] == 21){
					hasKeg = true;
					break;
				}
			}
			if(currentTime() - timer1 > 3000){
				timer1 = currentTime();
				screen = 11;
			}
			screen = 30;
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
			pixelX = (camX << 5) + 8;
			pixelY = (camY << 5) + 8;
			for(byte c = 0; c < cSquad; c++){
				unit = (Soldier) units.elementAt(c);
				switch(unit.state){
				case 1:
					unit.draw(g, cImg, camX, camY, viewDirection, viewMode, offset);
					break;
				case 8:
					unit.draw(g, cImg, camX, camY, viewDirection, viewMode, 11);
					break;
				default:
					break;
				}
			}
			drawEntities(camX, camY, viewMode, g);
			switch(activeSoldier.state){
			case 1:
				activeSoldier.draw(g, cImg, offset);
				break;
			default:
				break;
			}
			updateCamera();
			if(keys[1]){
				keys[1] = false;
				listIndex = 0;
				screen = 34;
			}
			if(enoughAp && !kegPlanted){
				if(hasKeg){
					g.setClip(centerX - (cmdImg.getWidth() >> 1), 60, 113, 28);
					g.drawImage(cmdImg, centerX - (cmdImg.getWidth() >> 1), -25, Graphics.TOP | Graphics.LEFT);
					drawText("BOMB", centerX - 13, 30, g);
				}
				g.setClip(centerX - (cmdImg.getWidth() >> 1), 86, 113, 30);
				g.drawImage(cmdImg, centerX - (cmdImg.getWidth() >> 1), 1, Graphics.TOP | Graphics.LEFT);
				drawText("SEARCH", centerX - 16, 60, g);
				g.setClip(centerX - (cmdImg.getWidth() >> 1), 114, 113, 30);
				g.drawImage(cmdImg, centerX - (cmdImg.getWidth() >> 1), 28, Graphics.TOP | Graphics.LEFT);
				drawText("EXIT", centerX - 10, 90, g);

				if(keys[8]){ //up
					keys[8] = false;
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

				if(keys[11]){ //down
					keys[11] = false;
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

				if(keys[14] || keys[4]){
					keys[14] = false;
					keys[4] = false;
					// Starts the 1 s window in which "NOT ENOUGH AP" or "KEG PLANTED" stays up
					// before returning to screen 11.
					timer1 = currentTime();
					switch(cursor){
					case 0:
						//ACTION BOMB
						if(activeSoldier.actionPoints >= 20){
							for(byte c = 0; c < activeSoldier.inventory.length; c++){
								if(activeSoldier.inventory[c] == 21){
									activeSoldier.inventory[c] = 0;
									break;
								}
							}
							activeSoldier.actionPoints -= 20;
							Building b;
							// targetBuilding is 1-based. The mark goes one tile right of the
							// building's corner unless that column would reach mapWidth.
							if((b = (Building) buildings.elementAt(targetBuilding - 1)).x + 1 < mapWidth){
								map.marks[b.y][b.x + 1] = true;
							} else {
								map.marks[b.y][b.x] = true;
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
						if(activeSoldier.actionPoints >= activeSoldier.searchCost){
							activeSoldier.actionPoints -= activeSoldier.searchCost;
							Building b = (Building) buildings.elementAt(targetBuilding - 1);
							// Searching building 9 on level 3 completes the level once.
							// objectiveSearched stops it from firing again.
							if(level == 3 && objectiveSearched == 0 && b.id == 9){
								levelComplete = 1;
								timer1 = currentTime();
								objectiveSearched = 1;
								screen = 11;
								turnActive = false;
								break;
							}
							listIndex = 0;
							screen = 34;
							break;
						}
						enoughAp = false;
						break;

					case 2:
						screen = 11;
						break;

					default:
						break;
					}
				}
			}
			if(!enoughAp){
				g.setClip(centerX - (cmdImg.getWidth() >> 1), 86, 113, 30);
				g.drawImage(cmdImg, centerX - (cmdImg.getWidth() >> 1), 1, Graphics.TOP | Graphics.LEFT);
				drawText("NOT ENOUGH AP", 30, 36, g);
				if(currentTime() - timer1 > 1000){
					screen = 11;
				}
			} else if(kegPlanted){
				g.setClip(centerX - (cmdImg.getWidth() >> 1), 86, 113, 30);
				g.drawImage(cmdImg, centerX - (cmdImg.getWidth() >> 1), 1, Graphics.TOP | Graphics.LEFT);
				drawText("KEG PLANTED", centerX - 30, 37, g);
				if(currentTime() - timer1 > 1000){
					screen = 11;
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
		activeSoldier = (Soldier) units.elementAt(slot);
		camX = activeSoldier.x;
		camY = activeSoldier.y;
		viewDirection = activeSoldier.direction;
		viewMode = activeSoldier.mode;
		pixelX = (camX << 5) + 8;
		pixelY = (camY << 5) + 8;
		updateCamera();
		g.setColor(0x00FF0000);
		g.setStrokeStyle(Graphics.SOLID);
		// Each cursor axis stays within -1..1. For dx 1 and dy 0 the box is drawn at (80, 48).
		g.drawRect(80 + (cursorDx << 5) - 32, 64 + (cursorDy << 5) + 16 - 32, 32, 32);
		drawSquad(g);
		if(keys[10]){
			keys[10] = false;
			cursorDx++;
			if(cursorDx >= 2){
				cursorDx = 1;
			}
		}
		if(keys[11]){
			keys[11] = false;
			cursorDy++;
			if(cursorDy >= 2){
				cursorDy = 1;
			}
		}
		if(keys[9]){
			keys[9] = false;
			cursorDx--;
			if(cursorDx <= -2){
				cursorDx = -1;
			}
		}
		if(keys[8]){
			keys[8] = false;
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
		if(keys[1] || keys[4] || keys[14]){
			keys[1] = false;
			keys[4] = false;
			keys[14] = false;
			// Confirming on the soldier's own tile does nothing. findSoldierAt returning -1 means
			// no soldier is there.
			if(cursorDx != 0 || cursorDy != 0){
				tradeTarget = (byte) findSoldierAt(activeSoldier.x + cursorDx, activeSoldier.y + cursorDy);
				switch(tradeTarget){
				case -1:
					break;
				default:
					// The item list is reset before screen 36 so it opens at the top.
					listIndex = 0;
					listSelection = 0;
					listOffset = 0;
					screen = 36;
					break;
				}
			}
		}
		if(keys[3]){
			keys[3] = false;
			screen = 11;
			// The cursor is re-centred so the next trade selection starts on the active soldier.
			cursorDx = 0;
			cursorDy = 0;
		}
	}
}
