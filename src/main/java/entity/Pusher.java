/*
 * A single block that slides in one direction when its trigger monster reaches state 1, carrying
 * the hero, enemies and monsters that stand in a line ahead of it and launching further pushers
 * found in that line. reset is the per-frame update: launch probes tile after tile with scanAhead,
 * recording each occupant, and either starts the slide or calls stop when a blocked tile ends the
 * line. While sliding, four 4-pixel steps move the block and the recorded group; then stop writes
 * the block back into decorLayer, releases the group and snaps the block to the tile grid. facing
 * holds the state throughout.
 */
package entity;

import app.game.Game;
import app.game.GameMap;
import app.progress.GameUtils;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Pusher extends Sprite {
    /**
     * 0 up, 1 down, 2 left, 3 right, used both as the index into Game.directions and in the step
     * switch in reset.
     */
    public byte direction;
    /**
     * Its state drives a waiting pusher: 1 launches it, and 2 or 4 stops it; stop sets it to null.
     */
    public Monster trigger;
    private Image tileImage;
    /**
     * Slot lists of what gets carried, with -1 meaning empty. Row 0 is the player flag, row 1
     * holds enemy indices (up to 20), and row 2 holds minion ids (up to 10). Monster objects go
     * in pushed.
     */
    private byte[][] occupied = new byte[3][];
    private Monster[] pushed = new Monster[10];
    /**
     * Counts slide steps; launch sets it to zero and stop is called on the fifth update.
     */
    private byte moveSteps = 0;

    public Pusher(int row, int col) {
        // row * mapCols + col is the tile index that tileToPixel turns back into pixel x and y.
        x = tileToPixel(row * Game.map.mapCols + col)[0];
        y = tileToPixel(row * Game.map.mapCols + col)[1];
        tileImage = Game.map.tileImages[0];
        facing = 3;
        occupied[0] = new byte[1]; occupied[1] = new byte[20]; occupied[2] = new byte[10];
        for (int i = 0; i < occupied.length; i++)
            for (int j = 0; j < occupied[i].length; j++) occupied[i][j] = -1;
        width = 16; collisionWidth = 16; height = 16;
    }

    public final void reset() {
        try {
            // facing works as the state. 0 means waiting on trigger, 1 means sliding, and 3 means
            // idle.
            switch (facing) {
                case 0:
                    // With no trigger, a waiting pusher stays in state 0.
                    if (trigger != null) {
                        if (trigger.state == 1) launch();
                        else if (trigger.state == 2 || trigger.state == 4) stop();
                    }
                    break;
                case 1:
                    moveSteps++;
                    // Steps 1 to 4 each move 4 pixels, 16 in total, and the fifth update calls
                    // stop.
                    if (moveSteps > 4) { stop(); }
                    else switch (direction) {
                        case 0: y -= 4; moveGroup(0, -1); break;
                        case 1: y += 4; moveGroup(0, 1); break;
                        case 2: x -= 4; moveGroup(-1, 0); break;
                        case 3: x += 4; moveGroup(1, 0); break;
                    }
                    break;
            }
        } catch (Exception e) { System.out.println("ec"); }
    }

    private void moveGroup(int dx, int dy) {
        try {
            // Carried hero, sprites and monsters have dead set to true for the slide and shift by
            // the same 4 pixels as the block; stop sets dead back to false. Pushers recorded in
            // row 2 are not moved here, since they slide on their own.
            if (occupied[0][0] != -1) {
                if (!Game.hero.dead) Game.hero.dead = true;
                Game.hero.y += dy * 4; Game.hero.x += dx * 4;
            }
            for (int k = 0; k < occupied[1].length; k++)
                if (occupied[1][k] != -1 && Game.sprites[occupied[1][k]] != null) {
                    if (!Game.sprites[occupied[1][k]].dead) Game.sprites[occupied[1][k]].dead = true;
                    Game.sprites[occupied[1][k]].y += dy * 4;
                    Game.sprites[occupied[1][k]].x += dx * 4;
                }
            for (int k = 0; k < pushed.length; k++)
                if (pushed[k] != null) {
                    if (!pushed[k].dead) pushed[k].dead = true;
                    pushed[k].y += dy * 4; pushed[k].x += dx * 4;
                }
        } catch (Exception e) { System.out.println("水泥墩"); }
    }

    private void stop() {
        // Layer 1 gets 14 and layer 0 gets 1 at the tile under (x+4, y+4); Bullet treats any
        // layer-1 value above 1 as an obstacle, so a stopped pusher stops bullets.
        Game.map.decorLayer[y + 4 >> 4][x + 4 >> 4][1] = 14;
        Game.map.decorLayer[y + 4 >> 4][x + 4 >> 4][0] = 1;
        Game.dispatchTileEvent(x + 4 >> 4, y + 4 >> 4, x + 4 >> 4, y + 4 >> 4);
        trigger = null;
        for (int i = 0; i < occupied[1].length; i++)
            if (occupied[1][i] != -1 && Game.sprites[occupied[1][i]] != null)
                Game.sprites[occupied[1][i]].dead = false;
        for (int i = 0; i < pushed.length; i++)
            if (pushed[i] != null) pushed[i].dead = false;
        // The hero's dead flag is cleared whether or not the hero was carried.
        Game.hero.dead = false;
        for (int i = 0; i < occupied.length; i++)
            for (int j = 0; j < occupied[i].length; j++) occupied[i][j] = -1;
        for (int i = 0; i < pushed.length; i++) pushed[i] = null;
        // Re-aligns x and y to the tile that holds the point (x+4, y+4), then returns to the idle
        // state 3.
        short tile = tileIndex(x + 4, this.y + 4);
        x = tileToPixel(tile)[0]; this.y = tileToPixel(tile)[1]; facing = 3;
    }

    private void launch() {
        // i counts tiles ahead, and each occupied tile reported by scanAhead moves the probe one
        // tile further, so a line of three occupied tiles ends the loop with i = 4 at the free
        // tile.
        int i = 1;
        int px = x + Game.directions[direction][0] * GameMap.tileSize + 4;
        int py = y + Game.directions[direction][1] * GameMap.tileSize + 4;
        // A blocked tile at any probe cancels the launch through stop, which also drops everything
        // recorded so far.
        if (isBlockedTile(px, py, false)) { stop(); return; }
        while (scanAhead(tileIndex(px, py))) {
            i++;
            px = x + Game.directions[direction][0] * GameMap.tileSize * i + 4;
            py = y + Game.directions[direction][1] * GameMap.tileSize * i + 4;
            if (isBlockedTile(px, py, false)) { stop(); return; }
        }
        facing = 1;
        // The old tile is cleared in both layers before the slide, removing the values stop wrote
        // there.
        Game.map.decorLayer[y >> 4][x >> 4][1] = 0;
        Game.map.decorLayer[y >> 4][x >> 4][0] = 0;
        Game.dispatchTileEvent(x >> 4, y >> 4, x >> 4, y >> 4);
        moveSteps = 0;
    }

    public final void paint(Graphics g) {
        // Drawn only strictly inside the GameMap clip bounds, using the tile-sized region at
        // column 208 of the first map tile image.
        if (x > GameMap.clipLeft && x < GameMap.clipRight
            && y > GameMap.clipTop && y < GameMap.clipBottom)
            GameUtils.drawClipped(g, tileImage, x - Game.map.cameraX, y - Game.map.cameraY + GameMap.topMargin,
                208, 0, GameMap.tileSize, GameMap.tileSize);
    }

    private boolean scanAhead(int tile) {
        // Each call records at most one occupant of the tile and returns true, checking enemies in
        // Game.sprites first, then the hero, monsters and other pushers; when a slot row is full,
        // that occupant is not recorded and checking moves on.
        for (int j = 0; j < Game.sprites.length; j++)
            if (Game.sprites[j] != null
                && tile == Sprite.tileIndex(
                    Game.sprites[j].x + Game.sprites[j].width - GameMap.tileSize + 8,
                    Game.sprites[j].y + Enemy.spriteHeights[Game.sprites[j].variant] - GameMap.tileSize + 8))
                for (int k = 0; k < occupied[1].length; k++)
                    if (occupied[1][k] == -1) { occupied[1][k] = Game.sprites[j].slot; return true; }

        // The hero is located by its point (x+8, y+18).
        if (tile == Sprite.tileIndex(Game.hero.x + 8, Game.hero.y + 18)) {
            occupied[0][0] = 1; return true;
        }
        for (int j = 0; j < Game.monsters.size(); j++) {
            Monster m = (Monster) Game.monsters.elementAt(j);
            try {
                if (tile == Sprite.tileIndex(m.x + 8, m.y + 8))
                    for (int k = 0; k < pushed.length; k++)
                        try {
                            if (pushed[k] == null) { pushed[k] = m; return true; }
                        } catch (Exception e) { System.out.println("水泥炸弹1"); }
            } catch (Exception e) { System.out.println("水泥炸弹2"); }
        }
        for (int j = 0; j < Game.pushers.length; j++)
            if (Game.pushers[j] != null
                && tile == Sprite.tileIndex(Game.pushers[j].x + 8, Game.pushers[j].y + 8))
                for (int k = 0; k < occupied[2].length; k++)
                    if (occupied[2][k] == -1) {
                        // A pusher found in the line is given this direction and launched at once,
                        // so it either slides alongside or, if its own path is blocked, stops in
                        // place.
                        occupied[2][k] = Game.pushers[j].slot;
                        Game.pushers[j].direction = direction;
                        Game.pushers[j].launch();
                        return true;
                    }
        return false;
    }
}
