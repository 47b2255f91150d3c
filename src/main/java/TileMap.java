/*
 * Loads a tile grid from a text resource and the tile artwork from two PNG sheets, then paints the
 * part of the grid near the camera. loadMap fills tiles and clears kegMarks, and loadTiles cuts
 * the sheets into 32-pixel images in reading order. paint needs both to have run, and setCamera
 * positions the view. The static screenX and screenY keep the last tile position paint computed.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    public static int screenX = 0;
    public static int screenY = 0;
    public int tileWidth = 0, tileHeight = 0;
    public byte[][] tiles;
    public boolean[][] kegMarks;
    Image[] tileImages;
    private int viewWidth, viewHeight;
    private static Image weaponsImage;
    private int cameraX, cameraY;
    private long lastUpdate;

    static {
        new Random();
    }

    public TileMap(int vw, int vh) {
        viewWidth = vw;
        viewHeight = vh;
    }

    public final void setCamera(int x, int y) {
        cameraX = x;
        // Stored 16 pixels lower. With paint's +8 draw offset, each tile ends up 8 pixels above
        // its camera-relative row.
        cameraY = y + 16;
    }

    protected final void updateTimer() {
        lastUpdate = System.currentTimeMillis();
    }

    public final void paint(Graphics g) {
        // Adds a 5-tile margin on each side and then clamps to the grid. With cameraX 100 and
        // viewWidth 176, startX 3 - 5 is clamped to 0, and endX is 276 / 32 + 5 = 13, capped at
        // tileWidth.
        int startX = cameraX / 32 - 5;
        int startY = cameraY / 32 - 5;
        int endX = (Math.abs(cameraX) + viewWidth) / 32 + 5;
        int endY = (Math.abs(cameraY) + viewHeight) / 32 + 5;

        if (endX > tileWidth) { endX = tileWidth; }
        if (endY > tileHeight) { endY = tileHeight; }
        if (startX < 0) { startX = 0; }
        if (startY < 0) { startY = 0; }

        int i = 0;
        screenY = 0;
        screenX = 0;

        for (int y = startY; y < endY; y++) {
            for (int x = startX; x < endX; x++) {
                if (y >= 0 && x >= 0) {
                    i = tiles[y][x];
                    screenX = x * 32 - cameraX;
                    screenY = y * 32 - cameraY;

                    if (screenX > -32 && screenX < viewWidth && 
                        screenY > -32 && screenY < viewHeight) {
                        // Tile values are 1-based, so value n draws tileImages[n - 1], shifted 8
                        // pixels left and 8 down.
                        g.drawImage(tileImages[i - 1], screenX - 8, screenY + 8, 20);
                    }
                }
            }
        }
    }

    /**
     * The expected text is "[H][W]=" followed by H*W comma-terminated byte values with no spaces.
     * The one character after H's ']' and the one after '=' are read and discarded. For example,
     * "[2][3]= 1,2,3,4,5,6," gives 2 rows of 3. A missing final comma makes the last token null,
     * and parseByte then throws. The catch below absorbs that, leaving the remaining cells 0.
     */
    public final String loadMap(String resourcePath) {
        String mapName = null;
        boolean finished = false;
        InputStream is = null;
        int charRead = 0;
        StringBuffer sb = new StringBuffer();
        try {
            is = getClass().getResourceAsStream(resourcePath);
            while (charRead != -1 && !finished) {
                readToken(is, (byte)'[');
                tileHeight = Integer.parseInt(readToken(is, (byte)']'));
                is.read();
                tileWidth = Integer.parseInt(readToken(is, (byte)']'));
                tiles = new byte[tileHeight][tileWidth];
                kegMarks = new boolean[tileHeight][tileWidth];
                readToken(is, (byte)'=');
                charRead = is.read();
                
                for (int y = 0; y < tileHeight; y++) {
                    for (int x = 0; x < tileWidth; x++) {
                        String token = readToken(is, (byte)',');
                        tiles[y][x] = Byte.parseByte(token);
                        kegMarks[y][x] = false;
                    }
                }
                finished = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) is.close();
            } catch (IOException ioe) {}
        }
        // The size is reported even when parsing failed, so it can show partial or earlier values.
        return new StringBuffer().append(tileWidth).append(" tiles wide and ").append(tileHeight).append(" tiles high").toString();
    }

    public final void loadTiles() {
        Image envImage = null;
        byte idx = 0;

        // Static, so the image loads only on the first call across all TileMaps.
        if (weaponsImage == null) {
            try {
                weaponsImage = Image.createImage("/weapons_tiles.png");
            } catch (IOException ioe) {}
        }

        try {
            envImage = Image.createImage("/environment.png");
        } catch (IOException ioe) {}

        int rows = envImage.getHeight() >> 5;
        int cols = envImage.getWidth() >> 5;
        // Cells from environment.png fill the first indexes row by row, then environment2.png
        // continues from there. A 128x64 sheet adds 8 images. The two sheets together must yield
        // at most 37 cells.
        tileImages = new Image[37];

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                tileImages[idx++] = cropImage(envImage, 0 + x * 32, 0 + y * 32, 32, 32);
            }
        }

        try {
            envImage = Image.createImage("/environment2.png");
        } catch (IOException ioe) {}

        rows = envImage.getHeight() >> 5;
        cols = envImage.getWidth() >> 5;

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                tileImages[idx++] = cropImage(envImage, 0 + x * 32, 0 + y * 32, 32, 32);
            }
        }
    }

    /**
     * Draws the source shifted by (-x, -y) onto a new mutable image, so the wanted region lands at
     * the origin. A new mutable image starts all white, so transparent source pixels come out
     * white.
     */
    private static Image cropImage(Image source, int x, int y, int width, int height) {
        Image cropped = Image.createImage(width, height);
        cropped.getGraphics().drawImage(source, -x, -y, 20);
        return cropped;
    }

    /**
     * Returns the characters before the delimiter and consumes the delimiter itself. It returns
     * null on end of stream or an IOException. Each byte becomes one char, so only single-byte
     * text is read correctly.
     */
    private static String readToken(InputStream stream, byte delimiter) {
        try {
            StringBuffer buffer = new StringBuffer();
            int c = stream.read();
            while (c != -1) {
                if (c == delimiter) {
                    return buffer.toString();
                }
                buffer.append((char)c);
                c = stream.read();
            }
            return null;
        } catch (IOException e) {
            return null;
        }
    }
}
