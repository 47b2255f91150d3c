/*
 * Holds a squad unit's name, base and current stats, tile position and item slots, and draws it
 * from a sprite sheet. The constructor fills fixed defaults and narrows the passed stats to byte.
 * setTile then places the unit on the map. Both draw methods set bobOffset from wading, use frame
 * 5 in stealthMode while state is at most 2, and pick a row from direction and a 32-pixel column
 * from frameOffset. screenX and screenY are static, so all soldiers share them, and each drawAt
 * call overwrites them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A unit with combat stats and a blue action point bar. drawIdle draws it at the fixed point
 * (49, 49), and drawAt draws it relative to the scroll.
 */
final class Soldier
{
	String name;
	/**
	 * All these stats are bytes, so values set elsewhere wrap outside -128..127.
	 */
	byte maxHitPoints,direction, range, 
	accuracy, evasion,stepFrame,faceIndex,
	baseAccuracy, aim, baseAim, luck, 
	baseEvasion, selectedItemSlot, hitPoints, baseLuck, damage, 
	baseDamage, stealth, baseStealth, inSquad;
	int tileX, tileY;
	byte level, maxStamina, stamina, maxBravery, bravery, experience, kills; boolean dead;
	boolean stealthMode, controlled, visible, wading; 
	byte bobOffset, actionPoints;
	static int screenX;
	static int screenY;

  	byte state;
  	/**
  	 * A field initializer runs for each instance, so every Soldier gets its own array.
  	 */
  	byte[] morale={30,0};
  	/**
  	 * The constructor does not create this array, so it stays null until something assigns it.
  	 */
  	boolean[] enemyInSight;
  	int goldShare;
  	byte moveCost;
  	/**
  	 * Each Soldier gets its own copy of these three starting slot values, so changing one unit's
  	 * slots does not affect another's.
  	 */
  	byte[] itemSlots = { 1, 12, -1 };
  
	/**
	 * hitPoints starts at maxHitPoints. Numbers are narrowed to byte. The unit starts not
	 * controlled and not visible, at tile 0,0 until setTile is called.
	 */
	public Soldier(String name, int maxHitPoints, int faceIndex, int baseLuck, int baseAccuracy, int baseStealth)
	{
		this.controlled=false;
		this.inSquad=0;
		this.visible=false;
		this.wading=false;
		this.bobOffset=0;

			this.goldShare=6;
			this.actionPoints=25;
			this.moveCost=3;

		this.name = name;
		this.maxHitPoints = (byte)maxHitPoints;
		// Set to 20 for every unit, whatever arguments are passed.
		this.range =20;

		// Copied after narrowing, so maxHitPoints 200 gives -56 in both fields.
		this.hitPoints=this.maxHitPoints;
		this.faceIndex=(byte)faceIndex;

		this.baseStealth=(byte)baseStealth;
		this.baseLuck=(byte)baseLuck;
		this.baseAccuracy=(byte)baseAccuracy;
		// State 1 and direction 1 send a new unit's drawIdle through the default branch, using the
		// south row.
		this.state=1;
		this.direction=1;

		this.accuracy=0;

		this.aim=0;
		this.baseAim=0;
		this.baseEvasion=0;
		this.damage = 15;
		this.stealthMode = false;
		this.baseDamage = 0; 
		this.stealth = 20; 
	}

	/**
	 * Tile coordinates are int here, so they do not wrap at 127. stepFrame is reset to 0 on every
	 * call.
	 */
	public final void setTile(int cx, int cy)
	{	
		this.tileX = cx;
		this.tileY = cy;
		this.stepFrame=0;
	}

	public final void drawIdle(Graphics g, Image img, int frameOffset)
	{
		if(wading) {bobOffset = 8;}
		else {bobOffset = 0;}
				
		// The clip top is 49 plus the bob. Its height is 36 when not wading and 20 when wading.
		g.setClip(49,49 + bobOffset, 32, 36 - bobOffset - bobOffset);
		
		// units in stealthMode are drawn with frame 5 unless in state 3 or 4
		if(stealthMode && state <= 2){ frameOffset = 5; }

		// State 4 uses one sheet position for every direction, 32 pixels above the clip top (17 +
		// bob against a clip top of 49 + bob). All other states take the row from direction.
		switch(state)
		{		

			case 4:
				switch (this.direction)
				{
				case 1:
					
					g.drawImage(img, 49 - (frameOffset << 5), 49 + bobOffset - 32, 20);	
					break;
				case 2:
										
					g.drawImage(img, 49 - (frameOffset << 5), 49 + bobOffset - 32, 20);
					
					break;
				case 3:
										
					g.drawImage(img, 49 - (frameOffset << 5), 49 + bobOffset - 32, 20);
					
					break;
				case 4:	
											
					g.drawImage(img, 49 - (frameOffset << 5), 49 + bobOffset - 32, 20);
					
					break;
				}
				break;

			// States other than 4 lift the sheet about 32 pixels more for each direction step,
			// from S (1) through E (2) and 3 to N (4). A direction outside 1..4 draws no sprite,
			// but the action bar is still drawn.
			default:
				switch (this.direction)
				{
				case 1: //S
					
					g.drawImage(img, 49 - (frameOffset << 5), 80 + bobOffset - 32, 20);	
					break;
				case 2:  //E
										
					g.drawImage(img, 49 - (frameOffset << 5), 48 + bobOffset - 32, 20);
					
					break;
				case 3:
										
					g.drawImage(img, 49 - (frameOffset << 5), 16 + bobOffset - 32, 20);

					break;
				case 4: //N	

					g.drawImage(img, 49 - (frameOffset << 5), -16 + bobOffset - 32, 20);
					
					break;
				}
			}


	
	// Runs after the sprite, so the bar is drawn on top and the clip ends narrowed to the bar.
	drawActionBar(g);

	}

	/**
	 * The bar always sits at a fixed spot. The white outline covers x 74..105 and y 69..72, which
	 * leaves a 30 by 2 interior for the fill at (75, 70). The default actionPoints is 25, and
	 * widths above 30 cover the outline. The clip stays narrowed afterwards.
	 */
	private void drawActionBar(Graphics g)
	{
		g.setClip(49, 69, 60, 4);	
		g.setStrokeStyle(0);
		g.setColor(0x0000ff);
		g.fillRect(75, 70, actionPoints, 2);
		g.setColor(0xffffff);	
		g.drawRect(74, 69, 31, 3);
	}
	
	/**
	 * The screen position is (tile - scroll) * 32 + 49, so tileX 7 with scrollX 4 gives 145. The
	 * sprite is drawn only below 160 on both axes, and this method draws no action bar.
	 */
	public final void drawAt(Graphics g, Image img, int scrollX, int scrollY, int step, int playerFacing, int frameOffset)
	{
		screenX = (tileX - scrollX) << 5;
		screenY = (tileY - scrollY) << 5;
		screenX += 49 ;
		screenY += 49 ;

		if(wading) {bobOffset = 8;}
		else {bobOffset = 0;}
				
		// Same stealth frame substitution as drawIdle, so stealthed units look the same in both
		// views.
		if(stealthMode && state <= 2){ frameOffset = 5; }
		// Each drawing branch replaces this clip. It stays in effect only when nothing is drawn,
		// that is, off screen or when playerFacing is outside 1..4.
		g.setClip(49,49 + bobOffset, 32, 36 - bobOffset - bobOffset);
	
		// playerFacing picks which way step * 8 shifts the sprite: 1 left, 2 up, 3 right, 4 down.
		// With step 3 that is 24 pixels. With step 0 all four cases draw at the same position.
		switch (playerFacing)
		{
		case 1:
			// Only the upper bound is tested, so units left of or above the view are still drawn
			// and left to the clip.
			if (screenX < 160 && screenY < 160)
			{
				if (step == 0)
				{
					// The clip height is 32 - bob - bob / 2, giving 32 when not wading and 20 when
					// wading.
					g.setClip(screenX , screenY - (step << 3)+bobOffset, 32, 32 - bobOffset - (bobOffset >> 1));
					if (direction == 1)
						g.drawImage(img, screenX - (frameOffset << 5), screenY + bobOffset, 20);
					else if (direction == 2)
						g.drawImage(img, screenX - (frameOffset << 5), screenY - 32 + bobOffset, 20);
					else if (direction == 3)
						g.drawImage(img, screenX - (frameOffset << 5), screenY - 64 + bobOffset, 20);
					else if (direction == 4)
						g.drawImage(img, screenX - (frameOffset << 5), screenY - 96 + bobOffset, 20);
				}
				
				else 
				{
					// Moving left: the clip and the image both shift by step * 8, so the cell
					// stays aligned with its clip.
					g.setClip(screenX - (step << 3), screenY +bobOffset, 32, 32 -bobOffset - (bobOffset >> 1));
					if (direction == 1)
						g.drawImage(img, screenX - (step << 3) - (frameOffset << 5), screenY + bobOffset, 20);
					else if (direction == 2)
						g.drawImage(img, screenX - (step << 3) - (frameOffset << 5), screenY - 32 + bobOffset, 20);
					else if (direction == 3)
						g.drawImage(img, screenX - (step << 3) - (frameOffset << 5), screenY - 64 + bobOffset, 20);
					else if (direction == 4)
						g.drawImage(img, screenX - (step << 3) - (frameOffset << 5), screenY - 96 + bobOffset, 20);
				}
			}
			break;

		case 2:
			if (screenX < 160 && screenY < 160)
			{
				if (step == 0)
				{
					g.setClip(screenX - (step << 3), screenY + bobOffset, 32, 32 - bobOffset - (bobOffset >> 1));
					if (direction == 1)
						g.drawImage(img, screenX - (frameOffset << 5), screenY + bobOffset, 20);
					else if (direction == 2)
						g.drawImage(img, screenX - (frameOffset << 5), screenY - 32 + bobOffset, 20);
					else if (direction == 3)
						g.drawImage(img, screenX - (frameOffset << 5), screenY - 64 + bobOffset, 20);
					else if (direction == 4)
						g.drawImage(img, screenX - (frameOffset << 5), screenY - 96 + bobOffset, 20);
				}

				else
				{
					// Moving up: only y changes, by step * 8, for both the clip and the image.
					g.setClip(screenX, screenY - (step << 3) + bobOffset, 32, 32 - bobOffset - (bobOffset >> 1));
					if (direction == 1)
						g.drawImage(img, screenX - (frameOffset << 5), screenY - (step << 3) + bobOffset, 20);
					else if (direction == 2)
						g.drawImage(img, screenX - (frameOffset << 5), screenY - (step << 3) - 32 + bobOffset, 20);
					else if (direction == 3)
						g.drawImage(img, screenX - (frameOffset << 5), screenY - (step << 3) - 64 + bobOffset, 20);
					else if (direction == 4)
						g.drawImage(img, screenX - (frameOffset << 5), screenY - (step << 3) - 96 + bobOffset, 20);
				}
			}
			break;

		case 3:
			if (screenX < 160 && screenY < 160)
			{
				if (step == 0)
				{
					g.setClip(screenX + (step << 3), screenY + bobOffset, 32, 32 - bobOffset - (bobOffset >> 1));
					if (direction == 1)
						g.drawImage(img, screenX - (frameOffset << 5), screenY + bobOffset, 20);
					else if (direction == 2)
						g.drawImage(img, screenX - (frameOffset << 5), screenY - 32 + bobOffset, 20);
					else if (direction == 3)
						g.drawImage(img, screenX - (frameOffset << 5), screenY - 64 + bobOffset, 20);
					else if (direction == 4)
						g.drawImage(img, screenX - (frameOffset << 5), screenY - 96 + bobOffset, 20);
				}

				else
				{
					// Moving right: x grows by step * 8 for both the clip and the image.
					g.setClip(screenX + (step << 3), screenY + bobOffset, 32, 32 - bobOffset - (bobOffset >> 1));
					if (direction == 1)
						g.drawImage(img, screenX + (step << 3) - (frameOffset << 5), screenY + bobOffset, 20);
					else if (direction == 2)
						g.drawImage(img, screenX + (step << 3) - (frameOffset << 5), screenY - 32 + bobOffset, 20);
					else if (direction == 3)
						g.drawImage(img, screenX + (step << 3) - (frameOffset << 5), screenY - 64 + bobOffset, 20);
					else if (direction == 4)
						g.drawImage(img, screenX + (step << 3) - (frameOffset << 5), screenY - 96 + bobOffset, 20);
				}
			}
			break;

		case 4:
			if (screenX < 160 && screenY < 160)
			{
				if (step == 0)
				{
					g.setClip(screenX, screenY + (step << 3) + bobOffset, 32, 32 - bobOffset - (bobOffset >> 1));
					if (direction == 1)
						g.drawImage(img, screenX - (frameOffset << 5), screenY + bobOffset, 20);
					else if (direction == 2)
						g.drawImage(img, screenX - (frameOffset << 5), screenY - 32 + bobOffset, 20);
					else if (direction == 3)
						g.drawImage(img, screenX - (frameOffset << 5), screenY - 64 + bobOffset, 20);
					else if (direction == 4)
						g.drawImage(img, screenX - (frameOffset << 5), screenY - 96 + bobOffset, 20);
				}

				else
				{
					// Moving down: y grows by step * 8 for both the clip and the image.
					g.setClip(screenX, screenY + (step << 3) + bobOffset, 32, 32 - bobOffset - (bobOffset >> 1));
					if (direction == 1)
						g.drawImage(img, screenX - (frameOffset << 5), screenY + (step << 3) + bobOffset, 20);
					else if (direction == 2)
						g.drawImage(img, screenX - (frameOffset << 5), screenY + (step << 3) - 32 + bobOffset, 20);
					else if (direction == 3)
						g.drawImage(img, screenX - (frameOffset << 5), screenY + (step << 3) - 64 + bobOffset, 20);
					else if (direction == 4)
						g.drawImage(img, screenX - (frameOffset << 5), screenY + (step << 3) - 96 + bobOffset, 20);
				}
			}
			break;
		}
		
	}
}
