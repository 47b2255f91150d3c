import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

	private Game game;
	private Soldier unit;
	private Enemy currentRedcoat;
	private Enemy currentEnemy;
	private Soldier activeSoldier;
	private UnitDefinition currentWeapon;
	private Building currentBuilding;

	private static boolean gameOver = false;
	private static boolean soundEnabled = true;
	private static byte resourceCounter2 = 0;
	private static byte maxHealth = 8;
	private static boolean isFirstTurn = true;

	private static String[][] helpText;

	private static boolean canShoot = false;
	private static boolean canPaint = true;
	private static boolean isPaused = false;
	private static byte currentMenu = 0;
	private static boolean soundPreferenceSet;
	private static byte gameMode;
	private byte channelHopDir;
	private boolean actionDone = false;
	Player introMusic;
	Player battleMusic;
	Player musketSound;
	Player meleeSound;

	private static byte bombUsed = 0;

	private Image spriteSheet;
	private Image enemySprites;
	private Image cursorImage2;

	private static byte attackType = 0;

	private static boolean hasSound;

	static final int[] colors;

	private static byte squadSize;
	private static Vector units;

	private static byte actionIndex;
	private static byte actionCount;
	private static int frameRate;
	private static Soldier[] soldiers;
	private static byte screenState;
	private static byte targetIndex;
	private static int drawX;
	private static int drawY;
	private static Enemy[] enemies;

	private static byte selectedSlot;
	private static String bannerText;
	private static byte deathCount;
	private static byte activeIndex;

	private static byte ammoCount;
	private static byte animFrame;
	private static byte enemyVisible;
	private static byte bombFlag;
	private static byte fadeLevel; 

	private static int frameCounter;
	private static int soldierFrame;
	private static long lastTickTime;
	private static boolean soundEnabled2;
	private Vector buildings;
	private static UnitDefinition[] weapons;
	
	private static byte animIndex;

	private static int centerX;
	private static int centerY;
	private static byte missionNumber;
	private static int nextScreen;

	private static int cursorX;
	private static int cursorY;

	private static int actorDir;
	
	private static int actorFrame;

	private static int pixelX;
	private static int pixelY;
	private static int gold;

	private TileMap map = new TileMap( 128, 160 );

	private void drawEntities(int tileX, int tileY, int frame, Graphics graphics) {


		switch( screenState ) {

			case 0:
				
				enemyVisible = 0;

				for( byte index = 0; index < enemies.length; index ++ ) {

					activeSoldier.visitedFlags[ index ] = false;

					if( hasLineOfSight( tileX, tileY, enemies[index].tileX, enemies[index].tileY, frame ) ) {

						graphics.setColor( 0xff0000 );
						graphics.setClip( 0, 0, 128, 160 ); 

						// Tiles are 32 pixels and the viewed tile sits at (96, 80). An enemy two
						// tiles east is drawn at x 160.
						drawX = 96 + ((enemies[index].tileX - tileX) <<5);
						drawY = 80 + ((enemies[index].tileY - tileY) <<5);


						switch(enemies[index].speed){
							case 8:
								enemies[index].drawAt( graphics,enemySprites, tileX ,tileY, actorDir, frame, 7  );
								break;
							default:
								enemyVisible = 1;
								graphics.setStrokeStyle(Graphics.DOTTED);
								graphics.drawLine(centerX, centerY-4, drawX-32, (drawY+16)-32); 
								enemies[ index ].drawAt( graphics,enemySprites, tileX ,tileY, actorDir, frame, ammoCount  );
								break;
						}
						activeSoldier.visitedFlags[ enemies[index].startX ] = true;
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


				switch(currentRedcoat.speed){
					case 6:
						currentRedcoat.drawAt(graphics, enemySprites, tileX, tileY, actorDir, frame, animFrame );
						break;
					case 7:
						currentRedcoat.drawAt(graphics, enemySprites, tileX, tileY, actorDir, frame, animFrame );
							break;
					case 8:// Redcoat Dead
						currentRedcoat.drawAt(graphics, enemySprites, tileX, tileY, actorDir, frame, 4 );
						break;
					default:
						currentRedcoat.drawAt(graphics, enemySprites, tileX, tileY, actorDir, frame, ammoCount );
						break;

				}

				frameCounter ++;
				// Every 51 calls, ammoCount flips between 0 and 1 and animFrame steps once.
				if( frameCounter > 50 ) {
					ammoCount++;
					frameCounter = 0;

					animFrame ++;

					ammoCount %= 2;
				}
				break;
		}
	}

	private void playCombatSound(){

		if (soundEnabled2) {
			// actionIndex 0 is the enemy's action, whose sound comes from attackType. 1 is the
			// soldier's action, where hasSound selects melee.
			switch (actionIndex) {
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
					if (hasSound) {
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
		drawEntities( cursorX, cursorY, actorFrame, graphics );

		int tempDrawX = (currentRedcoat.tileX - cursorX)<<5;
		int tempDrawY = (currentRedcoat.tileY - cursorY)<<5;

		int tempX = 80 +tempDrawX;
		int tempY = 64+ tempDrawY;
		
		for( byte index1 = 0; index1 < enemies.length; index1 ++ ) {

			activeSoldier.visitedFlags[ index1 ] = false;
			if( hasLineOfSight( cursorX, cursorY, enemies[index1].tileX, enemies[index1].tileY, actorFrame ) ) {

				graphics.setColor( 0xff0000 );
				graphics.setClip( 0, 0, 128, 160 ); 

				drawX = 96 + ((enemies[index1].tileX - cursorX) <<5);
				drawY = 80 + ((enemies[index1].tileY - cursorY) <<5);


				switch(enemies[index1].speed){
						case 8:
							// Redcoat Dead  
							enemies[index1].drawAt( graphics,enemySprites, cursorX ,cursorY, actorDir, actorFrame, 7  );
							break;
						default:
							enemies[index1].drawAt( graphics,enemySprites, cursorX ,cursorY, actorDir, actorFrame, 0  );
							break;
					}
					
				}
		}
			
			
		// The banner rises one pixel per 200 ms. Because lastTickTime resets every 500 ms, it
		// rises by at most 2 pixels before dropping back.
		long deltaTime = (currentTime() - lastTickTime) / 200;
		drawText( bannerText, tempX , tempY-(int)deltaTime, graphics);

		if( (currentTime() - lastTickTime) > 500 ) 
		{
			lastTickTime = currentTime();

			animFrame++;

		}

			// Speed acts as a state code here, and 8 is dead. State 6 ends after animFrame passes
			// 6, about 3.5 s, pays 1 gold and drops to state 1.
			if (currentRedcoat.speed == 6) 
			{
				if( animFrame > 6 ) 
				{
					screenState = 0;
					nextScreen = 11;

					animFrame = 0;
					gold++;
					currentRedcoat.speed =1;
				}
			} 
			else 
			{
				if (currentRedcoat.speed == 1) 
				{
					if( animFrame > 2) 
					{
						screenState = 0;
						nextScreen = 11;
						animFrame = 0;
					}
				}
				else 
				{
					if (currentRedcoat.speed == 7) 
					{
						drawText( "DIE NOW!!!", 80 , 128, graphics);
						if( animFrame > 7 ) 
						{
							screenState = 0;
							nextScreen = 11;
							animFrame = 0;
							currentRedcoat.health =0;
							currentRedcoat.speed =8;

							// For the kill bonus, a roll of 0..80 at or below attackPower pays 12
							// gold, otherwise 6.
							if (randomInt(0, 80) <= activeSoldier.attackPower) 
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

			activeSoldier.visitedFlags[ index ] = false;
			// currentRedcoat is overwritten on each pass. After the loop it is the last enemy
			// until it is reassigned from targetIndex below.
			currentRedcoat =enemies[index];
			if( hasLineOfSight( cursorX, cursorY, currentRedcoat.tileX, currentRedcoat.tileY, actorFrame ) ) {

				graphics.setColor( 0xff0000 );
				graphics.setClip( 0, 0, 128, 160 ); 

				drawX = 96 + ((currentRedcoat.tileX - cursorX) <<5);
				drawY = 80 + ((currentRedcoat.tileY - cursorY) <<5);


				switch(currentRedcoat.speed){
					case 8:
						// Redcoat Dead 
						currentRedcoat.drawAt( graphics,enemySprites, cursorX ,cursorY, actorDir, actorFrame, 7  );
						break;
					default:
						currentRedcoat.drawAt( graphics,enemySprites, cursorX ,cursorY, actorDir, actorFrame, 0  );
						break;
				}

				// visitedFlags is cleared per enemy index but set by startX, so startX must be a
				// valid index into visitedFlags.
				activeSoldier.visitedFlags[ currentRedcoat.startX ] = true;
				enemyVisible = 1;
			}
		}




		int spriteWidth =20;

		activeSoldier.drawIdle( graphics, spriteSheet, ammoCount);

		int maxFrames;


		if (hasSound) {
			maxFrames = 20;
		}else{
			maxFrames = 17;

			switch( activeSoldier.direction ) {

				case 1:
					// East
					graphics.setClip( 75 , 31-((ammoCount-16)*8), spriteWidth, spriteWidth );
					graphics.drawImage( cursorImage2,  (75)-((ammoCount-16)*spriteWidth), (31)-((ammoCount-16)*8), 20 );

					break;

				case 2:
					// South
					graphics.setClip( 56 , 75-((ammoCount-16)*8), spriteWidth, spriteWidth );
					graphics.drawImage( cursorImage2,  (56)-((ammoCount-16)*spriteWidth), (75)-((ammoCount-16)*8), spriteWidth );

					break;
				case 3:
					// West
					graphics.setClip( 36 , 41-((ammoCount-16)*8), spriteWidth, spriteWidth );
					graphics.drawImage( cursorImage2,  (36)-((ammoCount-16)*spriteWidth), (41)-((ammoCount-16)*8), spriteWidth );

					break;
				case 4:
					// North
					graphics.setClip( 57 , 34, spriteWidth, spriteWidth );
					graphics.drawImage( cursorImage2,  (57)-((ammoCount-16)*spriteWidth), (34), spriteWidth );

					break;
			}

		}

		
			// The turn animation advances one frame every 250 ms.
			if( (currentTime() - lastTickTime) > 250 ) {
				lastTickTime = currentTime();

				ammoCount++;
			}


			// Once the firing animation has passed its last frame, the view moves to the target. A
			// target at speed 1 restarts at frame 0; otherwise it starts at frame 5.
			if( activeSoldier.state == 1 && ammoCount > maxFrames ) 
			{

				currentRedcoat =enemies[ targetIndex ];
				if (currentRedcoat.speed == 1) {
					animFrame = 0;
				}else{

					animFrame = 5;
				}

				ammoCount = 0;

				cursorX = currentRedcoat.tileX;
				cursorY = currentRedcoat.tileY;

				actorDir = currentRedcoat.offsetX;
				actorFrame = currentRedcoat.facing;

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

			if(!unit.alive){
				switch(unit.state){
					case 1:
						unit.drawAt( graphics,spriteSheet, cursorX ,cursorY, actorDir, actorFrame, 0 );
						break;

					case 3:
						unit.drawAt( graphics,spriteSheet, cursorX ,cursorY,  actorDir, actorFrame, 0 );
						break;

					case 8:
						// Soldier Dead 
						unit.drawAt( graphics,spriteSheet, cursorX ,cursorY, actorDir, actorFrame, 4 );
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

				// Aggressive units always use frame 5 whatever their state. Dead ones use frame
				// 11.
				if(unit.aggressive){

					unit.drawAt( graphics,spriteSheet, cursorX ,cursorY, actorDir, actorFrame, 5  );
				}else{
					switch(unit.state){
						case 1:
							unit.drawAt( graphics,spriteSheet, cursorX ,cursorY, actorDir, actorFrame, ammoCount );
							break;

						case 8:
							// Soldier Dead  
							unit.drawAt( graphics,spriteSheet, cursorX ,cursorY, actorDir, actorFrame, 11 );
							break;
						default:
							unit.drawAt( graphics,spriteSheet, cursorX ,cursorY, actorDir, actorFrame, ammoCount );
							break;
					}
				}
		}
		graphics.setClip( 0, 0, 128, 160 );
	}
	private void drawEnemies(Graphics graphics) {

		for( byte index = 0; index < enemies.length; ++index ) {

			currentEnemy = enemies[ index ];

			if( !currentEnemy.alerted ) {

				switch(currentEnemy.speed){
					case 8:
						currentEnemy.drawAt( graphics,enemySprites, cursorX ,cursorY, actorDir, actorFrame, 7  );// Redcoat Dead
						break;
					default:
						currentEnemy.drawAt( graphics,enemySprites, cursorX ,cursorY, actorDir, actorFrame, ammoCount  );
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
		// The soldier's ammo value is added as a to-hit bonus, and the sum is narrowed to a byte.
		// For example, accuracy 60 plus ammo 10 gives 70, so a roll of 0..70 hits.
		byte toHit =(byte)(accuracy+activeSoldier.ammo);
		
		byte rollHit = (byte)randomInt(  0, 100 );
		
		// The cap keeps any roll above 90 a miss, however good the soldier and weapon are.
		if (toHit  > 90){
			toHit = 90;
		}

		log(activeSoldier.name+ " shooting enemy "+currentRedcoat.startX+" with a "+weapons[weaponIndex].name+" with toHit " +toHit+" and shoots " +rollHit);
		if( rollHit <= toHit ) { //hit
			// On a hit, damage is drawn between the weapon's defense and speed fields. A miss
			// always returns 0.
			return  randomInt( weapons[weaponIndex].defense , weapons[weaponIndex].speed  );
		} else{
			return 0;//miss
		}

	}


	/**
	 * Centres the camera on the actor's pixel position, then pushes it 8 pixels per actorDir along
	 * the facing. A facing outside 1..4 leaves the camera unchanged.
	 */
	private void updateCamera() 
	{
		switch( actorFrame ) 
		{
			case 1:
				/* East */
				map.setCamera( (pixelX - centerX) + (actorDir << 3), pixelY - centerY );
				break;

			case 2:
				/* South */
				map.setCamera( pixelX - centerX, (pixelY - centerY) + (actorDir << 3) );
				break;
			case 3:
				/* West */
				map.setCamera( (pixelX - centerX) - (actorDir << 3), pixelY - centerY );
				break;
			case 4:
				/* North */
				map.setCamera( pixelX - centerX, (pixelY - centerY) - (actorDir << 3) );
				break;
		}
	}

	private void nextTurn() 
	{

		// Clamping first keeps animIndex a valid enemy index even if enemies shrank or the index
		// overran.
		if(animIndex >= enemies.length-1) {
			animIndex = (byte)(enemies.length -1);
		}
		enemies[ animIndex ].alerted = false;
		if(animIndex < enemies.length-1) {
			++animIndex;
		} else {
			// The round ends after the last enemy acts. The index wraps to 0 and the end-of-round
			// checks below run once.
			animIndex =0;
			byte deaths = 0;

			for( byte index = 0; index < squadSize; index ++ ) {
				Soldier soldier = (Soldier)units.elementAt(index);
				log(soldier.name+" has "+soldier.homeY+"hitpoints left");
				// homeY holds remaining hit points, as the log above shows. Zero or less counts as
				// dead.
				if (soldier.homeY <=0) {
					deaths++;
				}

			}
			if (deaths >= squadSize) {

				log("Everyone dies,pathetic!!!");
				actionDone = true;
				bombFlag = 1;

			}
			actionIndex = 1;

			// The comparison with 1 makes this block run only on the first round in which
			// checkMissionVictory raises bombFlag to 1.
			if(checkMissionVictory() == 1) {

				// The loop leaves activeSoldier as the last squad member. The cursor and camera
				// end on the last soldier still alive.
				for( byte index = 0; index < squadSize; index ++ ) 
				{
					activeIndex = index;
					activeSoldier = (Soldier)units.elementAt(activeIndex);
					if(activeSoldier.homeY > 0) {
						cursorX = activeSoldier.tileX;
						cursorY = activeSoldier.tileY;
						actorDir = activeSoldier.pathIndex;
						actorFrame = activeSoldier.direction;
						lastTickTime = currentTime();
					}
				}

				// fadeLevel records whether the save succeeded: 1 for success, -1 for failure.
				if( saveGame() )
					fadeLevel = 1;
				else
					fadeLevel = -1;
			}

			logValue(bombFlag);
			log("squad size is :"+squadSize);

			deathCount = 0;
			resetUnits();

			actionIndex = 1;
		}


	}


	private static boolean allSoldiersDead()  
	{
		// This assumes soldiers holds at least 8 entries.
		for( byte index = 0; index < 8; index ++ ) {

			if(soldiers[index].homeY > 0) {

				return false;
			}
		}

		return true;
	}

	private void drawSoldier(Graphics graphics) {

		// Tiles 19 and 37 set the moving flag. Every other tile clears it.
		switch(map.tiles[cursorY][cursorX]) {

			case 19:
				currentRedcoat.moving=true;
				break;
			case 37:
				currentRedcoat.moving=true;
				break;
			default:
				currentRedcoat.moving=false;
				break;
		}
		
		switch( currentRedcoat.speed ) {
			
			
			default:
				currentRedcoat.drawIdle(  graphics,enemySprites, ammoCount );
				soldierFrame++;
				// Each idle frame is held for frameRate + 1 calls before ammoCount toggles between
				// 0 and 1.
				if( soldierFrame > frameRate ) {
					ammoCount++;
					ammoCount %= 2;
					soldierFrame = 0;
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
				currentRedcoat.drawIdle(  graphics,enemySprites, ammoCount );
				soldierFrame++;
				if( soldierFrame > frameRate ) {
					ammoCount++;
					ammoCount %= 2;
					soldierFrame = 0;
				}	
				break;
			case 9:
				currentRedcoat.drawIdle(  graphics,enemySprites, 13);
				
				break;
			case 8:// Redcoat Dead  
				currentRedcoat.drawAt(graphics, enemySprites, cursorX, cursorY, actorDir, actorFrame, 4 );
				break;

			
		}
		

	}
	
	private void syncCursorFromTarget()
	{

		cursorX = currentRedcoat.tileX;
		cursorY = currentRedcoat.tileY;

		actorDir = currentRedcoat.offsetX;
		actorFrame = currentRedcoat.facing;

		// The pixel position is tile times 32 plus 8. For example, tile 3 gives 104.
		pixelX = (cursorX <<5)+8;
		pixelY = (cursorY <<5)+8;
	}
	

	private final boolean canMoveTo(int direction, int x, int y) {

		int nextX = x;
		int nextY = y;


		switch( direction ) {

			/* East */
			case 1:
				++nextX;
				break;

			/* South */
			case 2:
				++nextY;
				break;

			/* West */
			case 3:
				--nextX;
				break;

			/* North */
			case 4:
				--nextY;
				break;
		}

		/* check soldiers */
		for( byte index = 0; index < squadSize; ++index ) {

			unit = (Soldier)units.elementAt( index );

			// Only living units block. Dead soldiers and enemies can be walked onto.
			if( nextX == unit.tileX && nextY == unit.tileY && unit.homeY > 0 ) {

				return false;
			}
		}

		/* check enemies */
		for( byte index = 0; index < enemies.length; ++index ) {

			currentEnemy = enemies[ index ];

			if( nextX == currentEnemy.tileX && nextY == currentEnemy.tileY && currentEnemy.health > 0) {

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
			if(building.important){
			totalImportant++;
			}
		}
		log("There are "+totalImportant+" important buildings in "+buildings.size());

		for (index = 0; index < buildings.size(); ++index) {
			building= (Building) buildings.elementAt(index);
			if(building.important ){
				if (building.health <= 0) {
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
		currentRedcoat.speed = 2;
		currentRedcoat.alerted = true;

		// findOpenTile returning 0 means no open neighbour. The enemy then stays at speed 1,
		// facing South, with its animation restarted.
		currentRedcoat.facing = findOpenTile(currentRedcoat.tileX, currentRedcoat.tileY);
		if(currentRedcoat.facing != 0) 
		{
			currentRedcoat.speed = 2;
		} 
		else 
		{
			currentRedcoat.speed = 1;
			ammoCount = 0;
			currentRedcoat.facing =  2;

		}

		currentRedcoat.offsetX = 0;
	}

	private void prepareAttack() 
	{
		currentRedcoat.speed = 2;
		currentRedcoat.alerted = true;

		log("22:"+currentRedcoat.startX+","+animIndex);
		currentRedcoat.facing = findDirection( currentRedcoat.tileX, currentRedcoat.tileY,
		activeSoldier.tileX, activeSoldier.tileY );

		log("2:"+currentRedcoat.startX+","+animIndex);
		// If no direction toward the soldier is found, this falls back to any open tile. The speed
		// stays 2 either way.
		if( currentRedcoat.facing != 0 )
		{
			currentRedcoat.speed = 2;


		} 
		else 
		{

			currentRedcoat.speed = 2;
			currentRedcoat.facing = findOpenTile( currentRedcoat.tileX, currentRedcoat.tileY );

		}

		currentRedcoat.offsetX = 0;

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

			if( hasLineOfSight( tileX, tileY, unit.tileX, unit.tileY, direction ) && unit.homeY > 0) {

				selectedSlot = index;
				activeSoldier = (Soldier)units.elementAt( selectedSlot );

				byte iSeen = (byte)randomInt(0,100);
				log("iSeen:"+iSeen+"|"+activeSoldier.stepTime);
				// If the roll is at or below the soldier's stepTime and the soldier is aggressive,
				// the result is -1, the same as not seen.
				if (iSeen <=activeSoldier.stepTime ){
					if (activeSoldier.aggressive ) {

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

				// Enemy.cooldown is the range limit shared by every enemy.
				if( range <=  Enemy.cooldown) {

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
	 * bombFlag grows by one on every call where the mission condition holds, and that count is
	 * returned. Mission numbers outside 1..10 never set the flag.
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
					bombUsed = 2;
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
			bombFlag++;
			lastTickTime = currentTime();
		}

		log("Mission "+ missionNumber+" Victory:"+flag);
		
		return bombFlag;
	}
	private static boolean allEnemiesDead() 
	{
		for (byte index = 0; index < enemies.length; index++) 
		{
			if(enemies[index].health > 0) 
			{
				return false;
			}
		}

		return true;
	}


	private void saveSoldiers( DataOutputStream sec ) {

		try {

			// The order and width of these writes form the stored record layout. Reordering or
			// dropping one, including the repeated state byte, shifts every later field. writeByte
			// keeps only the low 8 bits.
			for( byte index = 0; index < soldiers.length; ++index ) {

				sec.writeInt( soldiers[ index ].tileX );
				sec.writeInt( soldiers[ index ].tileY );
				sec.writeByte( soldiers[ index ].reloadTime );
				sec.writeBoolean( soldiers[ index ].alive );
				sec.writeByte( soldiers[ index ].homeX );
				sec.writeByte( soldiers[ index ].range );
				sec.writeByte( soldiers[ index ].maxHealth );
				sec.writeByte( soldiers[ index ].attackPower);
				sec.writeByte( soldiers[ index ].reserve);
				sec.writeByte( soldiers[ index ].stepTime);
				sec.writeByte( soldiers[ index ].health);
				sec.writeByte( soldiers[ index ].homeY);
				sec.writeByte( soldiers[ index ].startY);
				sec.writeByte( soldiers[ index ].direction );
				sec.writeByte( soldiers[ index ].frames[0] );
				sec.writeByte( soldiers[ index ].frames[1] );
				sec.writeByte( soldiers[ index ].startX);
				sec.writeByte( soldiers[ index ].ammo);
				sec.writeByte( soldiers[ index ].frameRate );
				sec.writeByte( soldiers[ index ].sequence[0] );
				sec.writeByte( soldiers[ index ].sequence[1] );
				sec.writeByte( soldiers[ index ].sequence[2] );
				sec.writeBoolean( soldiers[ index ].aggressive );
				sec.writeByte( soldiers[ index ].barWidth );
				sec.writeInt( soldiers[ index ].moveDelay );
				sec.writeByte( soldiers[ index ].state );
				sec.writeBoolean( soldiers[ index ].bobbing );
				sec.writeByte( soldiers[ index ].state );



			}
			log("soldiers stuff saved");

			byte index;
			// squadSize is written after every soldier record.
			sec.writeByte( squadSize );
			for( index = 0; index < squadSize; index ++ ) {

				unit = (Soldier)units.elementAt( index );

			}


			log("soldier size saved");

		} catch( Exception exception ) {

			log( "Unable to save soldier particulars into RMS due to " + exception.toString() );
		}
	}
}
