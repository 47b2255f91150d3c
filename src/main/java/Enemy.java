/*
 * Holds one enemy's tile position, facing, behaviour code and hit points, and draws it from a
 * sprite sheet with a red health bar. The constructor turns compass letters and behaviour words
 * into small codes and narrows the numbers to byte. drawIdle draws the enemy at a fixed screen
 * spot. drawAt converts its tile into pixels relative to a scroll origin and shifts the sprite by
 * step * 8 in the way chosen by its direction argument. Both methods pick a sheet row from facing
 * and a 32-pixel column from frameOffset, and end in drawHealthBar, which leaves the clip narrowed
 * to the bar.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Enemy
{
	/**
	 * When true, both draw methods set bobOffset to 8, which lowers the sprite and shortens its
	 * clip so its lower part is hidden.
	 */
	boolean wading;
	int tileX, tileY;
	byte stepFrame;
	byte id;
	byte behavior; // stand or patrol
	byte hitPoints;  // drawn as the width of the red bar
	byte actionPoints, facing;  
	byte animationState;
	/**
	 * Static, so one value is shared by every Enemy, and each constructor call sets it to 20
	 * again.
	 */
	static byte attackRange;
	boolean acting;
	byte bobOffset;
	/**
	 * Static and shared by every Enemy: each drawAt call overwrites screenX and screenY, so they
	 * hold the last position computed.
	 */
	static int screenX;
	static int screenY;

		/**
		 * hitPoints is also the health bar width in pixels. id, hitPoints, the tile position and
		 * actionPoints are all narrowed to byte.
		 */
		public Enemy(int id, int hitPoints, int tileX, int tileY, String facing, String behavior, int actionPoints)
		{
			wading = false;
			this.actionPoints = 15;
			this.animationState = 1;
			this.bobOffset = 0;
			// Facing codes are S 1, E 2, W 3 and N 4. Any other string leaves facing at 0. No draw
			// branch matches 0, though drawIdle still draws the health bar.
			if ("E".equals(facing)) this.facing = 2;
           	else if ("S".equals(facing)) this.facing = 1;
           	else if ("W".equals(facing)) this.facing = 3;
            else if ("N".equals(facing)) this.facing = 4;
            // Any value other than "Patrol", null included, gives behavior 1, the same code as
            // "Stand".
            if ("Stand".equals(behavior)) this.behavior = 1;
            else
            if ("Patrol".equals(behavior)) this.behavior = 2;
            else this.behavior = 1;
           	
           	this.id = (byte)id;
           	this.hitPoints = (byte)hitPoints;
           	// The cast happens before the int field is assigned, so tileX 130 is stored as -126.
           	this.tileX = (byte)tileX;
           	this.tileY = (byte)tileY;
           	this.actionPoints = (byte)actionPoints;
           	
           	this.attackRange = 20;
           	this.acting = false;
		}	

		/**
		 * The sheet is cut into 32-pixel cells and frameOffset picks the column. With frameOffset
		 * 2 the image starts at 80 - 64 - 32 = -16, so column 2 lands at x 48, the clip's left
		 * edge.
		 */
		public final void drawIdle(Graphics g, Image img, int frameOffset) 
		{
			
			// Wading lowers the sprite by 8 pixels and shortens the clip, which cuts off its lower
			// part.
			if(wading) {bobOffset = 8;}
			else {bobOffset = 0;}

			// The clip top is 48 plus the bob. Its height is 36, or 20 when wading (36 -
			// 8 - 8).
			g.setClip(48, 80 + bobOffset - 32, 32, 36 - bobOffset - bobOffset);
			
			// Each facing lifts the sheet a further 32 pixels. S shows the first row at the clip
			// top (48 + bob), E the second, W the third and N the fourth.
			switch (facing) {
			case 1://S
				
					g.drawImage(img, 80 - (frameOffset << 5) - 32, 80 + bobOffset - 32, 20);
					
					break;
			case 2:  //E
										
					g.drawImage(img, 80 - (frameOffset << 5) - 32, 48 + bobOffset - 32, 20);
					
					break;

			case 3:  //W
										
					g.drawImage(img, 80 - (frameOffset << 5) - 32, 16 + bobOffset - 32, 20);
					
					break;
			case 4: //N	
											
					g.drawImage(img, 80 - (frameOffset << 5) - 32, -16 + bobOffset - 32, 20);
								
					break;
				}
			//  HEALTH BAR FOR ENEMIES
			drawHealthBar(48,80, g);
		}

		/**
		 * The bar is red, 4 pixels high, with its top 3 pixels above y and its left edge 8 pixels
		 * right of x. The clip allows at most 60 pixels, so larger widths are cut off. The clip
		 * stays set after return.
		 */
		private void drawHealthBar(int x, int y, Graphics g)
		{
			g.setClip(x + 8, y - 3, 60, 4);	
			g.setStrokeStyle(0);
			g.setColor(0xff0000);
			g.fillRect(x + 8, y - 3, hitPoints, 4);
		}

		/**
		 * step is the walk progress in 8-pixel units. directionFacing picks which way that offset
		 * moves the sprite, and a value outside 1..4 draws nothing, not even the bar.
		 */
		public final void drawAt(Graphics g, Image img, int scrollX, int scrollY, int step, int directionFacing, int frameOffset) 
		{
			if(wading) {bobOffset = 8;}
			else {bobOffset = 0;}

			// Every drawing branch replaces this clip, so it stays in effect only when nothing is
			// drawn.
			g.setClip(80, 80 + bobOffset, 32, 36 - bobOffset);

			// tile position relative to the scroll, in pixels
			screenX = ((tileX - scrollX) << 5) - 32;
			screenY = ((tileY - scrollY) << 5) - 32;

			// Together with the -32 above, the net offset is +48, so tileX 6 with scrollX 3 gives
			// 96 + 48 = 144.
			screenX += 80;  // centers things so same size as player
			screenY += 80;

			// sprite rows: 0 = S, -32 = E, -64 = W, -96 = N
			switch (directionFacing)
			{
			// Direction 1 slides the sprite left by step * 8, so step 2 moves it 16 pixels. With
			// step 0 all four cases draw at the same spot.
			case 1:
				// Only the upper bound is tested. Positions left of or above the screen are still
				// drawn and left to the clip.
				if (screenX < 192 && screenY < 192)
				{
					if (step == 0)
					{
						// The clip height is 32 - bob - bob / 2, giving 32 when not wading and 20
						// when wading.
						g.setClip(screenX , screenY - (step << 3)+bobOffset, 32, 32 - bobOffset - (bobOffset >> 1));
						if (facing == 1)
							g.drawImage(img, screenX - (frameOffset << 5), screenY + bobOffset, 20);

						else if (facing == 2)
							g.drawImage(img, screenX - (frameOffset << 5), screenY - 32 + bobOffset, 20);

						else if (facing == 3)
							g.drawImage(img, screenX - (frameOffset << 5), screenY - 64 + bobOffset, 20);

						else if (facing == 4)
							g.drawImage(img, screenX - (frameOffset << 5), screenY - 96 + bobOffset, 20);

						// The bar's top lands at the sprite top + 29 (32 minus the bar's 3-pixel
						// lift), just under the sprite.
						this.drawHealthBar(screenX, screenY - (step << 3)+bobOffset+32,g);	
					}
					
					else 
					{
						g.setClip(screenX - (step << 3), screenY +bobOffset, 32, 32 -bobOffset - (bobOffset >> 1));
						if (facing == 1)
							g.drawImage(img, screenX - (step << 3) - (frameOffset << 5), screenY + bobOffset, 20);

						else if (facing == 2)
							g.drawImage(img, screenX - (step << 3) - (frameOffset << 5), screenY - 32 + bobOffset, 20);

						else if (facing == 3)
							g.drawImage(img, screenX - (step << 3) - (frameOffset << 5), screenY - 64 + bobOffset, 20);

						else if (facing == 4)
							g.drawImage(img, screenX - (step << 3) - (frameOffset << 5), screenY - 96 + bobOffset, 20);

						this.drawHealthBar(screenX - (step << 3), screenY + bobOffset + 32,g);
					}
				}
				break;

			case 2:
				if (screenX < 192 && screenY < 192)
				{
					if (step == 0)
					{
						g.setClip(screenX - (step << 3), screenY + bobOffset, 32, 32 - bobOffset - (bobOffset >> 1));
						if (facing == 1)
							g.drawImage(img, screenX - (frameOffset << 5), screenY + bobOffset, 20);

						else if (facing == 2)
							g.drawImage(img, screenX - (frameOffset << 5), screenY - 32 + bobOffset, 20);

						else if (facing == 3)
							g.drawImage(img, screenX - (frameOffset << 5), screenY - 64 + bobOffset, 20);

						else if (facing == 4)
							g.drawImage(img, screenX - (frameOffset << 5), screenY - 96 + bobOffset, 20);

						this.drawHealthBar(screenX - (step << 3), screenY + bobOffset + 32, g);
					}

					else
					{
						// Direction 2 moves the sprite and its clip up by step * 8.
						g.setClip(screenX, screenY - (step << 3) + bobOffset, 32, 32 - bobOffset - (bobOffset >> 1));
						if (facing == 1)
							g.drawImage(img, screenX - (frameOffset << 5), screenY - (step << 3) + bobOffset, 20);

						else if (facing == 2)
							g.drawImage(img, screenX - (frameOffset << 5), screenY - (step << 3) - 32 + bobOffset, 20);

						else if (facing == 3)
							g.drawImage(img, screenX - (frameOffset << 5), screenY - (step << 3) - 64 + bobOffset, 20);

						else if (facing == 4)
							g.drawImage(img, screenX - (frameOffset << 5), screenY - (step << 3) - 96 + bobOffset, 20);

						this.drawHealthBar(screenX, screenY - (step << 3) + bobOffset + 32, g);
					}
				}
				break;

			case 3:
				if (screenX < 192 && screenY < 192)
				{
					if (step == 0)
					{
						g.setClip(screenX + (step << 3), screenY + bobOffset, 32, 32 - bobOffset - (bobOffset >> 1));
						if (facing == 1)
							g.drawImage(img, screenX - (frameOffset << 5), screenY + bobOffset, 20);

						else if (facing == 2)
							g.drawImage(img, screenX - (frameOffset << 5), screenY - 32 + bobOffset, 20);

						else if (facing == 3)
							g.drawImage(img, screenX - (frameOffset << 5), screenY - 64 + bobOffset, 20);

						else if (facing == 4)
							g.drawImage(img, screenX - (frameOffset << 5), screenY - 96 + bobOffset, 20);

						this.drawHealthBar(screenX + (step << 3), screenY + bobOffset + 32, g);
					}

					else
					{
						// Direction 3 moves the sprite and its clip right by step * 8.
						g.setClip(screenX + (step << 3), screenY + bobOffset, 32, 32 - bobOffset - (bobOffset >> 1));
						if (facing == 1)
							g.drawImage(img, screenX + (step << 3) - (frameOffset << 5), screenY + bobOffset, 20);

						else if (facing == 2)
							g.drawImage(img, screenX + (step << 3) - (frameOffset << 5), screenY - 32 + bobOffset, 20);

						else if (facing == 3)
							g.drawImage(img, screenX + (step << 3) - (frameOffset << 5), screenY - 64 + bobOffset, 20);

						else if (facing == 4)
							g.drawImage(img, screenX + (step << 3) - (frameOffset << 5), screenY - 96 + bobOffset, 20);

						this.drawHealthBar(screenX + (step << 3), screenY + bobOffset + 32, g);
					}
				}
				break;

			case 4:
				if (screenX < 192 && screenY < 192)
				{
					if (step == 0)
					{
						g.setClip(screenX, screenY + (step << 3) + bobOffset, 32, 32 - bobOffset - (bobOffset >> 1));
						if (facing == 1)
							g.drawImage(img, screenX - (frameOffset << 5), screenY + bobOffset, 20);

						else if (facing == 2)
							g.drawImage(img, screenX - (frameOffset << 5), screenY - 32 + bobOffset, 20);

						else if (facing == 3)
							g.drawImage(img, screenX - (frameOffset << 5), screenY - 64 + bobOffset, 20);

						else if (facing == 4)
							g.drawImage(img, screenX - (frameOffset << 5), screenY - 96 + bobOffset, 20);

						this.drawHealthBar(screenX, screenY + (step << 3) + bobOffset + 32, g);
					}

					else
					{
						// Direction 4 moves the sprite and its clip down by step * 8.
						g.setClip(screenX, screenY + (step << 3) + bobOffset, 32, 32 - bobOffset - (bobOffset >> 1));
						if (facing == 1)
							g.drawImage(img, screenX - (frameOffset << 5), screenY + (step << 3) + bobOffset, 20);

						else if (facing == 2)
							g.drawImage(img, screenX - (frameOffset << 5), screenY + (step << 3) - 32 + bobOffset, 20);

						else if (facing == 3)
							g.drawImage(img, screenX - (frameOffset << 5), screenY + (step << 3) - 64 + bobOffset, 20);

						else if (facing == 4)
							g.drawImage(img, screenX - (frameOffset << 5), screenY + (step << 3) - 96 + bobOffset, 20);

						this.drawHealthBar(screenX, screenY + (step << 3) + bobOffset + 32, g);
					}
				}
				break;
			}
		}

}
