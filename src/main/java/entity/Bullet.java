/*
 * Moves an enemy-fired projectile from its start point toward a target in one of four directions
 * and draws it, with paint doing both the drawing and the per-frame update. facing holds the
 * state: 0 while flying, 1 once the bullet hit the hero or reached its target (the next paint
 * clears alive), and 2 when a map obstacle stopped it, which keeps it for eleven more paints
 * before clearing alive. While flying, each paint first draws at the current position, then steps,
 * then tests the hero and the decor layer.
 */
package entity;

import app.game.Game;
import app.game.GameMap;
import app.progress.GameUtils;
import javax.microedition.lcdui.Graphics;

// 子弹实体
public final class Bullet extends Sprite {
    /**
     * Current position in map pixels; the camera offset and GameMap.topMargin are applied only
     * when drawing.
     */
    private int x, y;
    /**
     * Start and target fix the travel axis and the step size; kind 1 also draws its beam from the
     * start point to the current position.
     */
    private int startX, startY;
    private int targetX, targetY;
    /**
     * ticks counts paints spent in the blocked state; bulletKind is the constructor type minus 3
     * and selects the image, the drawing and the hit test.
     */
    private byte ticks, bulletKind;
    /**
     * 0 up, 1 down, 2 left, 3 right, matching the sign of each step in paint.
     */
    private byte direction;

    /**
     * Source x,y offsets into the bullet image, one row per bulletKind. Kind 0 uses two frames: the
     * first pair for facing 0 and 1, the second pair for facing 2.
     */
    private static int[][] frameOffsets = {
        {0, 0, 4, 0},
        {},
        {8, 0},
        {0, 0},
    };
    /**
     * Size of one kind 0 frame; the other kinds pass fixed sizes directly in paint.
     */
    private int frameWidth = 4, frameHeight = 9;
    public Enemy owner;
    public boolean alive = true;

    /**
     * Creates a bullet travelling from (sx, sy) toward (tx, ty). The image index is type - 3, so
     * type must be at least 3 and the index must fit Game.instance.buttonImages.
     */
    public Bullet(Enemy owner, int sx, int sy, int tx, int ty, byte dir, byte type) {
        this.startX = sx; this.startY = sy;
        this.targetX = tx; this.targetY = ty;
        x = startX; y = startY;
        this.owner = owner; direction = dir;
        // facing 0 starts the bullet in the flying state.
        ticks = 0; facing = 0; bulletKind = (byte)(type - 3);
        // Images are cached per bulletKind in Game.instance.buttonImages, so the file is loaded
        // only for the first bullet of each kind.
        if (Game.instance.buttonImages[bulletKind] == null)
            Game.instance.buttonImages[bulletKind] = GameUtils.loadImage("/png/bullet/" + bulletKind + ".png");
        image = Game.instance.buttonImages[bulletKind];
        width = image.getWidth(); collisionWidth = width;
        height = image.getHeight();
        kind = 3;
    }

    public final void paint(Graphics g) {
        // Drawing uses the position from before this frame's step; kinds with no case here draw
        // nothing.
        switch (bulletKind) {
            case 0:
                switch (facing) {
                    case 0: case 1:
                        GameUtils.drawClipped(g, image,
                            x - Game.map.cameraX, y - Game.map.cameraY + GameMap.topMargin,
                            frameOffsets[bulletKind][0], frameOffsets[bulletKind][1], frameWidth, frameHeight); break;
                    case 2:
                        GameUtils.drawClipped(g, image,
                            x - Game.map.cameraX, y - Game.map.cameraY + GameMap.topMargin,
                            frameOffsets[bulletKind][2], frameOffsets[bulletKind][3], frameWidth, frameHeight); break;
                }
                break;
            // Kind 1 is a beam built from 8-pixel pieces between the start point and the current
            // head: source column 0 for the end pieces and column 8 for the body repeated between
            // them.
            case 1:
                switch (facing) {
                    case 0: case 1: case 2:
                        switch (direction) {
                            case 0:
                                GameUtils.drawRegionFrame(g, image, x - Game.map.cameraX,
                                    startY - 8 - Game.map.cameraY + GameMap.topMargin, 0, 0, 8, frameHeight, 6);
                                // With startY 100 and y 60 the gap is 40, so 5 - 2 = 3 body pieces
                                // go at 84, 76 and 68, and the end piece lands at 100 - 8 - 32 =
                                // 60, the current head.
                                for (int i = 0; i < (startY - y) / 8 - 2; i++)
                                    GameUtils.drawRegionFrame(g, image, startX - Game.map.cameraX,
                                        startY - 16 - (i << 3) - Game.map.cameraY + GameMap.topMargin, 8, 0, 8, frameHeight, 5);
                                // When the gap is under 16 pixels the count is negative, so no
                                // body is drawn and the end piece is skipped.
                                if ((startY - y) / 8 - 2 >= 0)
                                    GameUtils.drawRegionFrame(g, image, startX - Game.map.cameraX,
                                        startY - 8 - ((startY - y) / 8 - 1 << 3) - Game.map.cameraY + GameMap.topMargin, 0, 0, 8, frameHeight, 5);
                                break;
                            case 1:
                                GameUtils.drawRegionFrame(g, image, startX - Game.map.cameraX,
                                    startY - Game.map.cameraY + GameMap.topMargin, 0, 0, 8, frameHeight, 5);
                                for (int i = 0; i < (y - startY) / 8 - 2; i++)
                                    GameUtils.drawRegionFrame(g, image, startX - Game.map.cameraX,
                                        startY + 8 + (i << 3) - Game.map.cameraY + GameMap.topMargin, 8, 0, 8, frameHeight, 5);
                                if ((y - startY) / 8 - 2 >= 0)
                                    GameUtils.drawRegionFrame(g, image, startX - Game.map.cameraX,
                                        startY + 8 + ((y - startY) / 8 - 2 << 3) - Game.map.cameraY + GameMap.topMargin, 0, 0, 8, frameHeight, 7);
                                break;
                            case 2:
                                GameUtils.drawRegionFrame(g, image, startX - 8 - Game.map.cameraX,
                                    y - Game.map.cameraY + GameMap.topMargin, 0, 0, 8, frameHeight, 2);
                                for (int i = 0; i < (startX - x) / 8 - 2; i++)
                                    GameUtils.drawClipped(g, image, startX - 16 - (i << 3) - Game.map.cameraX,
                                        y - Game.map.cameraY + GameMap.topMargin, 8, 0, 8, frameHeight);
                                if ((startX - x) / 8 - 2 >= 0)
                                    GameUtils.drawClipped(g, image, startX - 16 - ((startX - x) / 8 - 2 << 3) - Game.map.cameraX,
                                        startY - Game.map.cameraY + GameMap.topMargin, 0, 0, 8, frameHeight);
                                break;
                            case 3:
                                GameUtils.drawClipped(g, image, startX - Game.map.cameraX,
                                    y - Game.map.cameraY + GameMap.topMargin, 0, 0, 8, frameHeight);
                                for (int i = 0; i < (x - startX) / 8 - 2; i++)
                                    GameUtils.drawClipped(g, image, startX + 8 + (i << 3) - Game.map.cameraX,
                                        y - Game.map.cameraY + GameMap.topMargin, 8, 0, 8, frameHeight);
                                if ((x - startX) / 8 - 2 >= 0)
                                    GameUtils.drawRegionFrame(g, image, startX + 8 + ((x - startX) / 8 - 2 << 3) - Game.map.cameraX,
                                        y - Game.map.cameraY + GameMap.topMargin, 0, 0, 8, frameHeight, 2);
                                break;
                        }
                        break;
                }
                break;
            // Kinds 5 and 6 draw one fixed region, 8x21 and 12x31, only while flying or on their
            // final frame, and nothing once blocked.
            case 5:
                switch (facing) {
                    case 0: case 1:
                        GameUtils.drawClipped(g, image, x - Game.map.cameraX,
                            y - Game.map.cameraY + GameMap.topMargin, 0, 0, 8, 21);
                        break;
                } break;
            case 6:
                switch (facing) {
                    case 0: case 1:
                        GameUtils.drawClipped(g, image, x - Game.map.cameraX,
                            y - Game.map.cameraY + GameMap.topMargin, 0, 0, 12, 31);
                        break;
                } break;
        }
        switch (facing) {
            case 0:
                switch (direction) {
                    // Each paint advances one tenth of the start-to-target distance: with startY
                    // 100 and targetY 40 the step is 6 and the target is reached after 10 paints,
                    // while the <= and >= tests catch a position that passes the target.
                    case 0: y -= (startY - targetY) / 10;
                        if (y <= targetY) facing = 1; break;
                    case 1: y += (targetY - startY) / 10;
                        if (y >= targetY) facing = 1; break;
                    case 2: x -= (startX - targetX) / 10;
                        if (x <= targetX) facing = 1; break;
                    case 3: x += (targetX - startX) / 10;
                        if (x >= targetX) facing = 1; break;
                }
                // Off the map, the hit and obstacle tests are skipped for this paint, which also
                // keeps the decorLayer lookups below inside the array.
                if (x < 0 || x >= Game.map.mapPixelWidth || y < 0 || y >= Game.map.mapPixelHeight) break;
                switch (bulletKind) {
                    case 0:
                        // Kind 0 hits when its point (x+3, y+3) lies in the same tile as the
                        // hero's point (hero.x+8, hero.y+10); a hit calls hero.interact() and ends
                        // the bullet through facing 1.
                        if (Sprite.tileIndex(x + 3, y + 3) == Sprite.tileIndex(Game.hero.x + 8, Game.hero.y + 10)) {
                            Game.hero.interact(); facing = 1;
                        } break;
                    case 1:
                        switch (direction) {
                            // Kind 1 hits anywhere along the beam: the hero's 26-pixel-tall span
                            // must overlap the segment from y down to startY, and its columns must
                            // overlap the 9-pixel-wide beam.
                            case 0:
                                if (x < Game.hero.x + Game.hero.width && x + 9 >= Game.hero.x
                                    && Game.hero.y <= startY && Game.hero.y + 26 >= y)
                                { Game.hero.interact(); facing = 1; }
                                break;
                            case 1:
                                if (x <= Game.hero.x + Game.hero.width && x + 9 >= Game.hero.x
                                    && Game.hero.y + 26 >= startY && Game.hero.y <= y)
                                { Game.hero.interact(); facing = 1; }
                                break;
                            // Horizontal beams test the hero's width against the span between x
                            // and startX, and require y to fall within the hero's 26 rows.
                            case 2:
                                if (x <= Game.hero.x + Game.hero.width && startX >= Game.hero.x
                                    && Game.hero.y + 26 >= y && Game.hero.y <= y)
                                { Game.hero.interact(); facing = 1; }
                                break;
                            case 3:
                                if (x >= Game.hero.x && startX <= Game.hero.x + Game.hero.width
                                    && Game.hero.y < y && Game.hero.y + 26 > y)
                                { Game.hero.interact(); facing = 1; }
                                break;
                        }
                        break;
                    // Kinds 5 and 6 use the same tile test as kind 0 with the sample point (x+4,
                    // y+10); any other kind has no hit test.
                    case 5: case 6:
                        if (Sprite.tileIndex(x + 4, y + 10) == Sprite.tileIndex(Game.hero.x + 8, Game.hero.y + 10)) {
                            Game.hero.interact(); facing = 1;
                        }
                        break;
                }
                // The tile one layer up in decorLayer, minus one, decides blocking. Any stored
                // value above 1 turns the bullet into the blocked state; a sample point off the
                // map blocks nothing.
                int obstacleTile = 0;
                switch (direction) {
                    // Up motion samples 5 pixels left of x and down motion 5 pixels right of it,
                    // while left and right motion sample 5 pixels below y; >>4 divides pixels by
                    // 16 to index rows first, then columns.
                    case 0: if (x - 5 >= 0) obstacleTile = Game.map.decorLayer[y >> 4][x - 5 >> 4][1] - 1; break;
                    case 1: if (x + 5 < Game.map.mapPixelWidth) obstacleTile = Game.map.decorLayer[y >> 4][x + 5 >> 4][1] - 1; break;
                    case 2: case 3: if (y + 5 < Game.map.mapPixelHeight) obstacleTile = Game.map.decorLayer[y + 5 >> 4][x >> 4][1] - 1; break;
                }
                // An obstacle found in the same paint as a hit overrides facing 1 with 2, so the
                // bullet lingers instead of vanishing on the next paint.
                if (obstacleTile > 0) facing = 2;
                break;
            case 1:
                alive = false; break;
            case 2:
                // ticks reaches 11 on the eleventh blocked paint, which is the one that clears
                // alive.
                ticks++;
                if (ticks > 10) alive = false;
                break;
        }
    }
}
