/*
 * Drives one map enemy per instance. The constructor reads its stat, frame and range rows by
 * variant, reset runs once per tick to animate, move through onFrame and step a state machine, and
 * draw renders the current frame. States are 0 wander, 1 chase, 2 detour, 4 shoot, 5 dying and 6
 * finished. Facing changes go through setDirection, which the turning flag locks for a few ticks
 * and which keeps the last moving facing in prevSpeed for idle frames and bullets. Walkability,
 * hero range and monster proximity are measured in tiles against the shared Game map, hero and
 * monster list.
 */
package entity;

import javax.microedition.lcdui.Graphics;
import app.game.Game;
import app.game.GameMap;
import app.progress.GameUtils;

public class Enemy extends Sprite {
    /**
     * Per-axis tile radius in which the hero starts a chase; the chase ends only past chaseRange +
     * 1, so with 3 the enemy starts at 3 tiles and gives up at 5 or more on either axis.
     */
    private byte chaseRange;
    /**
     * Per-axis tile radius around the enemy's current position inside which monsters' targets can
     * make a tested tile unwalkable in isWalkable.
     */
    private byte spacing;

    /**
     * Change it through setState, since direct writes skip the transition guards and the death
     * setup.
     */
    public byte state;

    /**
     * Per variant, rows indexed by facing 0 up, 1 down, 2 left, 3 right, 4 idle and 5 death,
     * holding frame indices into the width row; rows 2 and 3 are equal because left frames are
     * drawn mirrored.
     */
    private static byte[][][] frameTable = new byte[][][]{{{0,1,2,1}, {6,7,8,7}, {3,4,5,4}, {3,4,5,4}, {7,8}, {9}}, {{0,1,2,1}, {6,7,8,7}, {3,4,5,3}, {3,4,5,3}, {7,8}, {9,10}}, {{0,1}, {2,3}, {4,5}, {4,5}, {2,3}, {6}}, {{0,1,2,1}, {6,7,8,7}, {3,4,5,4}, {3,4,5,4}, {7,8}, {9,10}}, {{0,1,2,1}, {6,7,8,7}, {3,4,5,4}, {3,4,5,4}, {7,8}, {9}}};
    /**
     * Only column 1 (aiMode) and column 3 (speed factor) are read in this class.
     */
    private static byte[][] statTable = new byte[][]{{0, 0, 1, 1, 1}, {1, 1, 1, 1, 1}, {2, 1, 2, 1, 2}, {3, 2, 1, 1, 3}, {4, 2, 1, 1, 3}, {5, 2, 1, 2, 20}, {6, 2, 1, 2, 20}, {7, 2, 1, 2, 20}, {8, 2, 1, 2, 20}, {9, 2, 1, 2, 20}};
    /**
     * Pixel width of each frame in the variant's image strip; drawSelf passes a row and frame
     * index to Sprite.sumBytes for the source x, and the constructor averages a row for collision
     * width.
     */
    private static byte[][] frameWidthTable = new byte[][]{{16, 16, 15, 18, 17, 17, 16, 16, 16, 16}, {16, 16, 16, 14, 14, 15, 16, 16, 16, 18, 17}, {13, 13, 13, 13, 23, 22, 25}, {19, 19, 19, 20, 20, 20, 19, 19, 19, 18, 17}, {16, 16, 15, 18, 17, 17, 16, 16, 16, 16}};
    /**
     * Heights exist only for variants 0 to 4; higher variants keep the inherited height.
     */
    public static final byte[] spriteHeights = new byte[]{25, 26, 25, 27, 25};
    /**
     * Row aiMode gives {chaseRange, spacing}, both in tiles. Row 0 gives mode 0, which has no case
     * in the state switches, so such enemies never change state from there.
     */
    private static byte[][] rangeTable = new byte[][]{{0, 0, -1}, {3, 5, 0}, {4, 6, 1}};

    /**
     * Facings already tried since the last committed move; onFrame refills it with -1 after each
     * move and pickRandomDirection writes into the first -1 slot.
     */
    private byte[] visitedDirs = new byte[4];
    private byte visitedCount = 0;
    /**
     * Rows for variants 3 and 4, columns by the facing in prevSpeed; offsets of a bullet's start
     * from the enemy's position, with bulletOffsetX below.
     */
    private byte[][] bulletOffsetY = new byte[][]{{7, 13, 10, 9}, {4, 13, 4, 3}};
    private byte[][] bulletOffsetX = new byte[][]{{-2, -1, -3, 0}, {-6, -2, -1, 1}};
    /**
     * Ticks spent facing 4; after three, reset picks a random direction.
     */
    private byte idleTicks = 0;
    /**
     * Counts ticks since a turn; turning clears once it passes 3, so each turn locks setDirection
     * for four reset calls.
     */
    private byte pauseTicks = 0;
    private boolean turning = false;

    public Enemy() {
    }

    public Enemy(int x, int y, byte type){
        variant = type;

        // Variant 0 gets mode 0, variants 1 and 2 get mode 1, the rest get mode 2.
        aiMode = statTable[variant][1];
        // aiMode must be 0 to 2 or this index throws.
        chaseRange = rangeTable[aiMode][0];
        spacing = rangeTable[aiMode][1];

        this.x = x;
        this.y = y;

        // Starts idle, so reset picks a first direction after three ticks.
        facing = 4;
        state = 0;
        health = 1;

        // Only variants 0 to 4 get an image, a frame row and a collision width here.
        if (variant < 5) {
            height = spriteHeights[variant];

            // variant 0 shares the image of variant 4
            if (variant == 0){
                // Strips are cached in Game.instance.imgStages, so each one is loaded once and
                // shared by every enemy using it.
                if ((Game.instance).imgStages[4] == null) {
                    (Game.instance).imgStages[4] = GameUtils.loadImage("/png/enemy/enemy4.png");
                }
            }else if ((Game.instance).imgStages[variant] == null) {
                (Game.instance).imgStages[variant] = GameUtils.loadImage("/png/enemy/enemy" + variant + ".png");
            }
            if (variant == 0) {
                image = (Game.instance).imgStages[4];
            }else {
                image = (Game.instance).imgStages[variant];
            }
            collisionWidth = GameUtils.average(frameWidthTable[variant]);
            data = frameTable[variant][facing];
        }
        // Example: factor 2 with Hero.idleFrameCount 4 gives 4, then 3 for variants below 3; the
        // byte cast wraps results above 127.
        speed = (byte)(statTable[variant][3] * Hero.idleFrameCount / 2);
        if (variant < 3) {
            speed--;
        }
        baseSpeed = speed;
        kind = 4;
    }

    /**
     * Builds a candidate position and commits it only when it is not blocked and visible is false.
     */
    public final void onFrame(){
        int i = x;
        int j = y;
        // moveState 3, 5, 6 and 7 push left, down, right and up at half speed. Example: speed 5,
        // moveState 3, facing 3 moves x by -2 then +5, net 3.
        switch (moveState){
            case 3:
                i -= (speed >> 1);
                break;
            case 5:
                j += (speed >> 1);
                break;
            case 6:
                i += (speed >> 1);
                break;
            case 7:
                j -= (speed >> 1);
                break;
        }

        switch (facing){
            case 0:
                j -= speed;
                break;
            case 1:
                j += speed;
                break;
            case 2:
                i -= speed;
                break;
            case 3:
                i += speed;
                break;
            // An idle enemy does not move at all, even under moveState.
            case 4:
                return;
        }
        // A true result from isMoveBlocked is treated as blocked, so the enemy turns instead of moving.
        if (isMoveBlocked(i, j, this)){
            pickRandomDirection();
            return;
        }else if (state == 2 && !isWalkable(i, j)){
            if (isWalkable(x, y)){
                return;
            }
            pickRandomDirection();
        }
        // While visible is set the position holds until reset clears it after mode passes 60; a
        // committed move forgets the tried facings so the next block starts fresh.
        if (!visible) {
            x = i;
            y = j;
            for (i = 0; i < visitedDirs.length; i++) {
                visitedDirs[i] = -1;
            }
            visitedCount = 0;
        }
        return;
    }

    /**
     * Records the current facing as blocked, then draws 0 to 3 again until it is no recorded facing;
     * once all four are recorded the draw is plain random.
     */
    private void pickRandomDirection(){
        boolean flag = true;
        for (int i = 0; i < visitedDirs.length; i++) {
            if (visitedDirs[i] == -1) {
                visitedDirs[i] = facing;
                visitedCount++;
                break;
            }
        }

        if (visitedCount == 4) {
            setDirection((byte) (GameUtils.nextRandom() % 4));
            return;
        }
        byte dir = 0;
        while (flag) {
            dir = (byte)(GameUtils.nextRandom() % 4);
            flag = false;
            for (int i = 0; i < visitedDirs.length; i++)
                if (visitedDirs[i] == dir)
                    flag = true;
        }
        setDirection(dir);
    }

    /**
     * Entering state 4 forces facing 4 and leaves the old facing in prevSpeed, so the bullet flies
     * three tiles along the direction the enemy last moved; higher variants enter state 4 without
     * firing.
     */
    public void shoot(){
        setState((byte)4);

        if ((variant == 4) || (variant == 3)) {
            byte frameWidth = frameWidthTable[variant][data[frameStep]];
            int bulletY = y + bulletOffsetY[variant - 3][prevSpeed];
            int bulletX;
            // For facings 0 and 3 the current frame width is added, starting the bullet from the
            // sprite's right side.
            if ((prevSpeed != 0) && (prevSpeed != 3)) {
                bulletX = x + bulletOffsetX[variant - 3][prevSpeed];
            }else {
                bulletX = x + frameWidth + bulletOffsetX[variant - 3][prevSpeed];
            }
            (Game.effects).addElement(new Bullet(this, bulletX, bulletY, bulletX + (Game.directions[prevSpeed][0]) * GameMap.tileSize * 3, bulletY + (Game.directions[prevSpeed][1]) * GameMap.tileSize * 3, prevSpeed, variant));
            return;
        }
        return;
    }

    /**
     * Movement runs before the state machine, so a state change this tick first affects movement
     * on the next.
     */
    public final void reset(){
        if (variant < 5){
            // A shooting enemy holds its frame; others advance only on ticks where Game.animating
            // is set.
            if ((state != 4) && (Game.animating)){
                frameStep++;
            }
            switch(state){
                case 5:
                    // The death row stops on its last frame; other rows loop back to 0.
                    frameStep = frameStep > data.length - 1 ? (byte)(data.length - 1): frameStep;
                    break;
                default:
                    frameStep = frameStep > data.length - 1 ? (byte)0: frameStep;
                    break;
            }
        }
        if (turning){
            if (++pauseTicks > 3){
                pauseTicks = 0;
                turning = false;
            }
        }
        // A shooting enemy stays in place but can still be killed.
        if (state != 5){
            if (state != 4){
                onFrame();
            }
            if (health <= 0){
                if (variant == 8){
                    System.out.println();
                }
                setState((byte)5);
            }
        }
        if (visible && ++mode > 60){
            visible = false;
            mode = 0;
        }
        // setState ignores this for dying enemies and, during some boss attacks, for shooting
        // ones.
        if (Hero.isInvincible){
            setState((byte)0);
        }
        applyTileEffect(this);

        // setDirection drops the random pick while shooting or during the turn lock.
        switch(facing){
            case 4:
                idleTicks++;
                if (idleTicks > 2){
                    pickRandomDirection();
                    idleTicks = 0;
                }
                break;
        }
        switch(state){
            case 5:
                // Variants 0 to 4 start at 10, so state 6 arrives on the eleventh tick; higher
                // variants take 21.
                deathTicks--;
                if (deathTicks < 0){
                    setState((byte)6);
                }
                break;
            case 4:
            default:
                break;
            case 0:
                // Mode 1 tests the hero first and the path second; mode 2 tests the path first.
                switch(aiMode){
                    default:
                        break;
                    case 1:
                        if (isPlayerInRange(chaseRange)){
                            setState((byte)1);
                            break;
                        }
                        if (!isWalkable(x + Game.directions[facing][0] * speed, y + Game.directions[facing][1] * speed)){
                            setState((byte)2);
                        }
                        break;
                    case 2:
                        if (!isWalkable(x + Game.directions[facing][0]*speed, y + Game.directions[facing][1]*speed)){
                            setState((byte)2);
                            break;
                        }
                        if (isPlayerInRange(chaseRange)){
                            setState((byte)1);
                        }
                        break;
                }
                tryShoot();
                break;
            case 1:
                switch (aiMode){
                    default:
                        break;
                    case 1:
                        setDirection(chooseTurnDirection(Game.hero.x + Game.hero.width - GameMap.tileSize + 8, Game.hero.y + 18));
                        // Leaving uses one tile more than entering, so the enemy does not switch
                        // back and forth at the edge of the range.
                        if (!isPlayerInRange((byte)(chaseRange + 1))){
                            setState((byte)0);
                        }
                        break;
                    case 2:
                        boolean flag = false;
                        // A monster of bombType 2 or 5 ends the scan with no detour; otherwise any
                        // monster within chaseRange tiles forces state 2.
                        for (int i = 0; i < (Game.monsters).size(); i++) {
							Monster mst;
							mst = ((Monster)(Game.monsters).elementAt(i));
							if (mst.bombType == 2) {
								flag = false;
								break;
							}
							if (mst.bombType == 5) {
								flag = false;
								break;
							}
							if (((Math.abs((x)/ GameMap.tileSize-(mst.x)/ GameMap.tileSize) <= chaseRange)) && (Math.abs((y)/ GameMap.tileSize-(mst.y)/ GameMap.tileSize) <= chaseRange)) {
								flag = true;
								break;
							}
						}
                        if (flag){
                            setState((byte)2);
                            break;
                        }
                        setDirection(chooseTurnDirection(Game.hero.x + Game.hero.width - GameMap.tileSize + 8, Game.hero.y + 18));
                        if (!isWalkable(x + Game.directions[facing][0]*speed, y + Game.directions[facing][1]*speed)){
                            setState((byte)2);
                            break;
                        }
                        if (!isPlayerInRange( (byte)(chaseRange + 1) )){
                            setState((byte)0);
                        }
                        break;
                }
                tryShoot();
                // Chasing stops when Hero.lives drops below 0 or the hero's facing is 8 or 9.
                if ((Hero.lives < 0) || (Game.hero.facing == 8) || (Game.hero.facing == 9)){
                    setState((byte)0);
                }
                break;
            case 2:
                // pick a walkable direction, preferring the one with the smallest distance to the player
                int best = 1000;
                byte bestDir = -1;
                for (int i = 0; i < 4; i++) {
                    if (isWalkable(x + GameMap.tileSize * Game.directions[i][0], y + GameMap.tileSize * Game.directions[i][1])) {
                        // dist is measured from the tile ahead in that direction; a later walkable
                        // direction at the same distance replaces the best on a coin flip.
                        int dist = Math.abs(Game.hero.x - x - GameMap.tileSize * Game.directions[i][0]) + Math.abs(Game.hero.y - y - GameMap.tileSize * Game.directions[i][1]);
                        // Example with 16-pixel tiles: a hero 40 pixels to the right and level
                        // gives 24 for the step right and 56 for the step left, so right wins.
                        if (dist < best) {
                            best = dist;
                            bestDir = (byte)i;
                        } else if (dist == best && GameUtils.nextRandom() % 2 == 0) {
                            best = dist;
                            bestDir = (byte)i;
                        }
                    }
                }
                // With no walkable neighbor the direction is random.
                if (bestDir != -1){
                    setDirection(bestDir);
                }else{
                    setDirection((byte)GameUtils.randomInt(0,4));
                }
                // Mode 1 resumes chasing once the hero is back in range; mode 2 returns to wander,
                // idle, once its own spot is walkable.
                switch(aiMode){
                    case 1:
                        if (isPlayerInRange(chaseRange)){
                            setState((byte)1);
                        }
                        break;
                    case 2:
                        if (isWalkable(x, y)){
                            setState((byte)0);
                            setDirection((byte)4);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Roughly one chance in 200 per tick, for variants above 2.
     */
    private void tryShoot(){
        if (variant > 2){
            if (GameUtils.randomInt(0, 200) == 1){
                shoot();
            }
        }
    }

    /**
     * Dying may only move to 6; variants 5 and 7 cannot leave shooting, except to die, while
     * Game.boss.attackFlag is 1 and its frameCounter has not reached the last frameOrder entry.
     */
    public final void setState(byte s){
        if (state == s){
            return;
        }
        switch (state){
            case 4:
                if ((s != 5) && ((variant == 5) || (variant == 7)) && (Game.boss.attackFlag == 1) && (Game.boss.frameCounter < Game.boss.frameOrder.length - 1)){
                    return;
                }
                break;
            case 5:
                if (s != 6){
                    return;
                }
                break;
            default:
                break;
        }
        state = s;
        switch (state){
            case 5:
                // Variants above 4 keep their data, as frameTable has no rows for them.
                if (variant > 4){
                    deathTicks = 20;
                    break;
                }
                deathTicks = 10;
                data = frameTable[variant][5];
                // Keeps frameStep inside the shorter death row, for example step 3 becomes 0 for a
                // one-frame row.
                frameStep = frameStep > data.length - 1 ? (byte)(data.length - 1): frameStep;
                break;
            case 4:
                // Cleared first so the following setDirection(4) is not dropped by the turn lock.
                turning = false;
                setDirection((byte)4);
                break;
            case 1:
            default:
                break;
        }
    }

    /**
     * While shooting only facing 4 is accepted, and any change during the turn lock is dropped.
     */
    private void setDirection(byte dir){
        if ((state == 4) && (dir != 4)){
            return;
        }
        if (turning){
            return;
        }
        if (facing != dir){
            if (facing != 4){
                // prevSpeed keeps the last moving facing for idle frames, mirroring and bullets.
                prevSpeed = facing;
            }
            // A dying enemy updates prevSpeed but keeps its facing.
            if (state == 5){
                return;
            }else {
                facing = dir;
                turning = true;
                if (variant > 4){
                    return;
                }else {
                    // Facing 4 shows the previous facing's row rather than row 4.
                    if (facing == 4){
                        data = frameTable[variant][prevSpeed];
                    }else{
                        data = frameTable[variant][facing];
                    }
                }
            }
        }
    }

    public void draw(Graphics g) {
        // Dying enemies are drawn only on ticks where Game.animating is set.
        if (state != 5 || Game.animating)
            drawSelf(g);
    }

    private void drawSelf(Graphics graphics){
        // Any exception while looking up or drawing the frame is swallowed, skipping it for this
        // tick.
        try {
            width = frameWidthTable[variant][data[frameStep]];
            int clipHeight = Enemy.this.height;
            // Only positions strictly inside the map clip bounds are drawn; screen position
            // subtracts the camera and adds the top margin.
            if (x > GameMap.clipLeft && x < GameMap.clipRight && y > GameMap.clipTop && y < GameMap.clipBottom) {
                int sourceX = Sprite.sumBytes(frameWidthTable[variant], data[frameStep]);
                // Left facing, or shooting after facing left, draws the right-facing frames with
                // transform 2, which mirrors them.
                if ((Enemy.this.facing == 2 && state != 5) || (state == 4 && prevSpeed == 2)) {
                    GameUtils.drawRegionFrame(graphics, image, (x - ((Game.map).cameraX)), (y - ((Game.map).cameraY) + GameMap.topMargin), sourceX, 0, width, clipHeight, 2);
                }else {
                    GameUtils.drawClipped(graphics, image, (x - (Game.map).cameraX), (y - (Game.map).cameraY) + GameMap.topMargin, sourceX, 0, width, clipHeight);
                }
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Compares the target with a center point derived from the enemy's size, keeping the current
     * facing if it already points along one axis of the target's quadrant, otherwise picking one
     * of those two at random. Example: a target right and below yields 3 or 1, so an enemy facing
     * 1 stays. Equal coordinates count as left or up.
     */
    private byte chooseTurnDirection(int tx, int ty) {
        int cx = x + (width - GameMap.tileSize) + 8;
        int cy = y + height - GameMap.tileSize + 8;
        int r = 0;
        if (tx > cx) {
            if (ty > cy) {
                if (facing == 3 || facing == 1) {
                    return facing;
                }
                r = GameUtils.randomInt(0, 1);
                return r == 0 ? (byte) 3 : (byte) 1;
            }
            if (facing == 3 || facing == 0) {
                return facing;
            }
            r = GameUtils.randomInt(0, 1);
            return r == 0 ? (byte) 3 : (byte) 0;
        }
        if (ty > cy) {
            if (facing == 2 || facing == 1) {
                return facing;
            }
            r = GameUtils.randomInt(0, 1);
            return r == 0 ? (byte) 2 : (byte) 1;
        }
        if (facing == 2 || facing == 0) {
            return facing;
        }
        r = GameUtils.randomInt(0, 1);
        return r == 0 ? (byte) 2 : (byte) 0;
    }


    private boolean isWalkable(int x, int y){
        // With an empty monster list every point is walkable, even off the map.
        if ((Game.monsters).size() == 0){
            return true;
        }
        if ((x < 0) || (x >= (Game.map).mapPixelWidth) || (y < 0) || (y >= (Game.map).mapPixelHeight)){
            return false;
        }
        // Reads layer 1 of the 16-pixel cell under the tested point.
        int i = (Game.map).tileLayer[y >> 4][x >> 4][1] - 1;

        if (i == 15){
            return false;
        }
        // Sprites of kind 2 must stay more than four tiles from every map edge.
        if (((kind == 2) && ((x > (((Game.map).mapCols - 4) * GameMap.tileSize)) || (x < (GameMap.tileSize) * 4) || (y < (GameMap.tileSize) * 4) || (y > (((Game.map).mapRows - 4) * GameMap.tileSize))))){
            return false;
        }
        for (int i1 = 0; i1 < (Game.monsters).size(); i1++) {
			Monster mst = ((Monster)(Game.monsters).elementAt(i1));
			// Reaching a monster with bombType 2 or 5 ends the scan as walkable, so later monsters
			// are not checked.
			if (mst.bombType == 2) {
				return true;
			}
			if (mst.bombType == 5) {
				return true;
			}
			// Proximity uses the enemy's current position, while the tiles compared below come
			// from the tested point, since the parameters x and y hide the fields.
			if (((Math.abs((Enemy.this.x)/ GameMap.tileSize-(mst.x)/ GameMap.tileSize) <= Enemy.this.spacing)) && (Math.abs((Enemy.this.y)/ GameMap.tileSize-(mst.y)/ GameMap.tileSize) <= Enemy.this.spacing)){
				for (int j1 = 0; j1 < mst.targets.length; j1++){
					// The boss compares every attack point around the tested point; other enemies
					// compare the tile found at width minus a tile and height minus a tile from
					// it.
					if (equals((Game.boss))){
						int[] attackPoints = (Game.boss).getAttackPoints(x + 8, y + 15);

						for (int p = 0; p < attackPoints.length; p++){
							if (attackPoints[p] == mst.targets[j1]){
								return false;
							}
						}

					}else {
						int tile = Sprite.tileIndex(x + (Enemy.this.width - GameMap.tileSize), y + Enemy.this.height - GameMap.tileSize);
						if (tile == mst.targets[j1]){
							return false;
						}
					}
				}

			}
		}

        return true;
    }



    /**
     * Compares whole tile indices per axis, so the range is a square, and returns false while the
     * hero is invincible. Example: range 3, enemy in tile (5,5): a hero in (8,2) counts, one in
     * (9,5) does not.
     */
    private boolean isPlayerInRange(byte range){
        boolean flag = false;

        if (Hero.isInvincible) {
            return false;
        }
        if ((Math.abs(x/GameMap.tileSize-Game.hero.x/GameMap.tileSize) <= range) && (Math.abs(y/GameMap.tileSize-Game.hero.y/GameMap.tileSize) <= range)){
            flag = true;
        }
        return flag;
    }

}
