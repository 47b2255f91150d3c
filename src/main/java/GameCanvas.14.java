import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable
{
    private Enemy currentRedcoat;


    private Soldier activeSoldier;
    private static byte frameCounter2 = 0;

    private static boolean isFirstTurn = true;

    private static boolean gameOver = false;

    private static byte activeSlot = 0;
    private static boolean hardMode = true;
    private static boolean paused = false;
    private static boolean canMove = true;

    private static boolean soundMuted;
    Player introMusic;
    Player battleMusic;
    Player musketSound;
    Player meleeSound;
    private static byte difficulty2 = 0;
    private Image enemySprites;
    private Image explosionImage;
    private static int keyLeftSoft;
    private static int keyDown;
    private static int keyLeft;
    private static int keyFire;
    private static int keyAction;
    private Image fontImage;

    // x offsets of each glyph in the font strip, indexed by character - 32
    static final int[] colors;
    private static int drawX;
    private static int drawY;
    private static Enemy[] enemies;
    private static byte ammoCount;
    private static byte animFrame;
    private static byte enemyVisible;
    private static final Random random;
    private static byte bombPhase;
    private static long lastTickTime;
    private static Vector blocks;
    private static int cameraTileX;
    private static int cameraTileY;
    private static int centerX;
    private static int centerY;
    private static int mapWidth;
    private static int nextScreen;

    boolean[] keyPressed = new boolean[15];
    
        private TileMap map = new TileMap(128, 160);

    private static int cursorX;
    private static int cursorY;
    private static int actorDir;
    private static int actorFrame;
    private static int pixelX;
    private static int pixelY;

    

    private void paintBoard(Graphics graphics)
    {
        byte enemyIndex = 0;
        map.paint(graphics);
        Building block;
        // shake the view while the first building is being blown up
        if ((block = (Building) blocks.elementAt(0)).turnsLeft <= 0) {
            // Each tile is 32 px, so cursorX << 5 is its left edge. The blast adds 0 to 6 px of
            // random jitter each paint; otherwise the offset is a steady 8 px (tile 3 gives 104).
            pixelX = (cursorX << 5) + randomInt(0, 6);
            pixelY = (cursorY << 5) + randomInt(0, 6);
        }
        else {
            pixelX = (cursorX << 5) + 8;
            pixelY = (cursorY << 5) + 8;        
        }
        updateCamera();
        drawSquad(graphics);
        for(enemyIndex = 0; enemyIndex < enemies.length; enemyIndex++)
        {
         // The flags are rebuilt on every paint: cleared here for each index, then set below for
         // enemies in sight.
         activeSoldier.visitedFlags[enemyIndex] = false;
            currentRedcoat = enemies[enemyIndex];
            if(hasLineOfSight(activeSoldier.tileX, activeSoldier.tileY, currentRedcoat.tileX, currentRedcoat.tileY, activeSoldier.direction))
            {
                graphics.setColor(0xff0000);
                graphics.setClip(0, 0, 128, 160);
                // Shift binds looser than minus, so this is (tileX - cursorX) * 32. An enemy one
                // tile right of the cursor lands at x = 128.
                drawX = 96 + (currentRedcoat.tileX - cursorX << 5);
                drawY = 80 + (currentRedcoat.tileY - cursorY << 5);
                switch(currentRedcoat.speed)
                {
                
                    // Speed-8 enemies always draw with frame 7; the rest use ammoCount as the
                    // frame.
                    case 8: // '\b'
                        currentRedcoat.drawAt(graphics, enemySprites, cameraTileX, cameraTileY, actorDir, actorFrame, 7);
                        break;

                    default:
                        currentRedcoat.drawAt(graphics, enemySprites, cameraTileX, cameraTileY, actorDir, actorFrame, ammoCount);
                        break;
                }
                
                activeSoldier.visitedFlags[currentRedcoat.startX] = true;
                enemyVisible = 1;
            }        
        }
        // The animation advances one step per 400 ms whatever the paint rate. Four steps, about
        // 1.6 s, trigger the board update below.
        if(currentTime() - lastTickTime > 400L)
        {
            lastTickTime = currentTime();
            animFrame++;
        }
        if(block.turnsLeft <= 0)
        {
        // random explosion frames over the 3x3 area around the view
        for(int col = 1; col < 4; col++) {
            for(int row = 1; row < 4; row++)
                switch(((int) randomInt(0, 3)))
                {
                default:
                    break;

                case 0: // '\0'
                    graphics.setClip((col << 5) - 16, (row << 5) - 16, 32, 32);
                    // The explosion strip holds 32 px frames, selected by animFrame * 32. Columns
                    // 1 to 3 give cells at x = 16, 48 and 80. Each cell shows only when
                    // randomInt(0, 3) is 0, about one time in four.
                    graphics.drawImage(explosionImage, (col << 5) - (animFrame << 5) - 16, (row << 5) - 16, 20);
                    break;
                }

        }

        }
        else
        {
            drawText((new StringBuffer()).append(block.turnsLeft).append(" TURN(S) LEFT").toString(), centerX - 40, centerY, graphics);
        }
        // When the fuse is out, the building stays at index 0 and its area is marked. Otherwise it
        // is dropped and the next building comes into focus.
        if(animFrame >= 4)
        {
            if(block.turnsLeft <= 0)
            {
                lastTickTime = currentTime();
                Building nextBlock = (Building)blocks.elementAt(0);
                log((new StringBuffer()).append(nextBlock.name).append(" is set").toString());
                // The ends are held in bytes, so this loop is right only while x + width and y +
                // height stay at or below 127.
                byte endX = (byte) (nextBlock.x + nextBlock.width);
                byte endY = (byte) (nextBlock.y + nextBlock.height);
                for(int tx = nextBlock.x; tx < endX; tx++)
                    for(int ty = nextBlock.y; ty < endY; ty++)
                        map.tiles[ty][tx] = 8;

                log((new StringBuffer()).append(nextBlock.x).append("||").append(nextBlock.y).toString());
                bombPhase = 1;
                cameraTileX = nextBlock.x + (nextBlock.width >> 1);
                cameraTileY = nextBlock.y + (nextBlock.height >> 1);
                // Uses the tile right of the top-left corner, or the corner itself at the right
                // map edge, so the index stays in range.
                if(nextBlock.x + 1 < mapWidth)
                    map.visited[nextBlock.y][nextBlock.x + 1] = false;
                else
                    map.visited[nextBlock.y][nextBlock.x] = false;
                cursorX = cameraTileX;
                cursorY = cameraTileY;
                // animFrame 12 keeps the check above true on later paints, and nextScreen 48 stops
                // the next-building step below from running.
                animFrame = 12;
                nextScreen = 48;
            } else
            {
                blocks.removeElementAt(0);
            }
            log((new StringBuffer()).append("size:").append(blocks.size()).toString());
            if(blocks.size() > 0)
            {
                if(nextScreen != 48)
                {
                    Building nextBlock;
                    cursorX = (nextBlock = (Building)blocks.elementAt(0)).x + (nextBlock.width >> 1);
                    cursorY = nextBlock.y + (nextBlock.height >> 1);
                    nextScreen = 62;
                    lastTickTime = currentTime();
                    animFrame = 0;
                }
            } else
            {
                // With no buildings left the game moves to screen 11, where keyReleased routes the
                // directions to the update methods.
                nextScreen = 11;
            }
        }
    }
    
    private static void playSound(Player player)
    {
        // isFirstTurn acts as a sound switch. Once a start fails it turns false, and from then on
        // both playSound and stopSound do nothing.
        if(isFirstTurn)
        {
            try
            {
                player.start();
                isFirstTurn = true;
                log("Sound is playing");
                return;
            }
            catch(Exception ex)
            {
                log((new StringBuffer()).append("Error starting sound for player ").append(player).append(":").append(ex).toString());
                isFirstTurn = false;   
                return;
            }
        }
    }
    private static void stopSound(Player player)
    {
        if(isFirstTurn)
        {
            try
            {
                player.stop();
                return;
            }
            catch(Exception ex)
            {
                log((new StringBuffer()).append("Error stopping sound for player ").append(player).append(":").append(ex).toString());
                return;
            }
        }
    }
    
    public final void keyPressed(int key){
    
                if(key == Canvas.KEY_NUM1)
                {
                    // Slots 0 to 14 of keyPressed are keyed by these codes; 35 and 42 are
                    // Canvas.KEY_POUND and KEY_STAR. Slots 5 and 7 are never set here.
                    keyPressed[0] = true;
                }
                if(key == -6)
                {
                    keyPressed[1] = true;
                }
                if(key  == Canvas.KEY_NUM3)
                {
                    keyPressed[2] = true;
                }
                if(key == -7)
                {
                    keyPressed[3] = true;
                }
                if(key  == Canvas.KEY_NUM5)
                {
                    keyPressed[4] = true;
                }
                // NUM6 sets both slot 6 and slot 10.
                if(key  == Canvas.KEY_NUM6)
                {
                    keyPressed[6] = true;
                }
                if(key == keyLeftSoft || key == Canvas.KEY_NUM2)
                {
                    keyPressed[8] = true;
                }
                if(key  == keyLeft|| key  == Canvas.KEY_NUM4)
                {
                    keyPressed[9] = true;
                }
                if(key == keyFire ||key  == Canvas.KEY_NUM6)
                {
                    keyPressed[10] = true;
                }
                if(key == keyDown || key  == Canvas.KEY_NUM8)
                {
                    keyPressed[11] = true;
                }
                if(key == 35)
                {
                    keyPressed[12] = true;
                }
                if(key == 42 || key == '*')
                {
                    keyPressed[13] = true;
                }
                if(key == keyAction)
                {
                    keyPressed[14] = true;
                }
                logValue(key);
    }
    
      protected final void keyReleased(int key){
                if(key == Canvas.KEY_NUM1) {
                    keyPressed[0] = false;
                }
                if(key  == Canvas.KEY_NUM2) {
                    keyPressed[8] = false;
                }
                if(key  == 35) {
                    keyPressed[12] = false;
                }
                if(key == 42 || key == '*') {
                    keyPressed[13] = false;
                }
                if(key  == Canvas.KEY_NUM5) {
                    keyPressed[4] = false;
                }
                if(key == keyAction) {
                    keyPressed[14] = false;
                }
                if(key == -6) {
                    keyPressed[1] = false;
                }
                if(key == -7) {
                    keyPressed[3] = false;
                }
                try {
                    // getGameAction throws IllegalArgumentException for a code with no mapping, so
                    // the catch keeps a stray key from escaping. Action 1 is UP, 5 is RIGHT and 6
                    // is DOWN.
                    int gameAction = getGameAction(key);
                    if(key == keyLeftSoft || gameAction == 1) {
                        switch(nextScreen) {
                            default:
                                keyPressed[8] = false;
                                break;
                            case 32:
                                keyPressed[1] = false;
                                keyPressed[8] = false;
                                break;
                            // On screen 11 a released direction goes through the update methods
                            // instead of plainly clearing its slot.
                            case 11:
                                updateUp();
                                break;
                        }
                    }
                    if(key  == keyLeft || gameAction == Canvas.LEFT) {
                        switch(nextScreen) {
                            default:
                                keyPressed[9] = false;
                                break;

                            case 11: // '\013'
                                updateLeft();
                                break;
                        }

                    }
                    if(key == keyDown || gameAction == 6) {
                        switch(nextScreen) {
                            default:
                                keyPressed[11] = false;
                                break;
                            // Screen 32 also clears slot 7 on DOWN, and slot 1 on UP.
                            case 32: // ' '
                                keyPressed[7] = false;
                                keyPressed[11] = false;
                                break;

                            case 11: // '\013'
                                updateDown();
                                break;
                        }
                    }
                    if(key == keyFire|| gameAction == 5) {
                        switch(nextScreen) {
                            default:
                                keyPressed[10] = false;
                                break;
                            case 11:
                                updateRight();
                                break;
                        }
                    }
                    return;
                } catch(Exception ex) {
                    log((new StringBuffer()).append("Error ar keyrelease getGameAction:").append(ex).toString());
                }
            }
    private void drawText(String text, int x, int y, Graphics graphics) {
            int next = 0;
            char[] chars = text.toCharArray();
            Graphics clipGraphics = graphics;
            int baseX = x;
            int baseY = y;
            int penX = baseX;
            char ch;
            for(int i = 0; i < chars.length; i++)
            {
                // draw each glyph by clipping its slice out of the font strip
                if((ch = chars[i]) > ' ' && ch < 'a')
                {
                    // The glyph width is the gap between the offsets of this char and the one
                    // before. Since ' ' < ch < 'a', indexes run 0 to 64, so colors needs at least
                    // 65 entries.
                    clipGraphics.setClip(penX, baseY, colors[ch - 32] - colors[ch - 33], 9);
                    // The strip is shifted left by the glyph's start so that its slice lands at
                    // penX. Anchor 20 is TOP | LEFT.
                    clipGraphics.drawImage(fontImage, penX - colors[ch - 33], baseY, 20);
                    penX += colors[ch - 32] - colors[ch - 33];
                    continue;
                }
                // A space moves the pen 4 px. Any other char outside the range, lowercase
                // included, is skipped without moving the pen.
                if(ch == ' ')
                {
                    penX += 4;
                    continue;
                }
            }

            // Restores the full 128x160 clip so later drawing is not cut to the last glyph.
            clipGraphics.setClip(0, 0, 128, 160);
    }

    private static int randomInt(int low, int high)
    {
        int abs;
        // Gives a value from low to high inclusive; randomInt(0, 6) takes the value modulo 7.
        return (abs = Math.abs(random.nextInt())) % (high - low + 1) + low;
    }

    private static final long currentTime()
    {
        return System.currentTimeMillis();
    }

    private static final void log(String text)
    {
        System.out.println(text);
    }
    private static final void logValue(int value)
    {
        System.out.println(value);
    }

        private void updateUp() {
        // The flag is set only while pathIndex is 1 to 4; at 0 or above 4 it is cleared.
        if(activeSoldier.pathIndex <= 4 && activeSoldier.pathIndex > 0) {
            keyPressed[8] = true;
        } else {
            keyPressed[8] = false;
        }
    }
            private void updateRight() {
        if(activeSoldier.pathIndex <= 4 && activeSoldier.pathIndex > 0) {
            keyPressed[10] = true;
        } else {
            keyPressed[10] = false;
        }
    }
     private void updateDown() {
        if(activeSoldier.pathIndex <= 4 && activeSoldier.pathIndex > 0) {
            keyPressed[11] = true;
        } else {
            keyPressed[11] = false;
        }
    }
    private void updateLeft() {
        if(activeSoldier.pathIndex <= 4 && activeSoldier.pathIndex > 0) {
            keyPressed[9] = true;
        } else {
            keyPressed[9] = false;
        }
    }
}
