/*
 * Decides whether a sprite on a tile map may move to a new position, and applies the effects of
 * the tile it stands on. isMoveBlocked first probes three terrain points on the sprite's leading
 * edge through checkEdgePoints and the nudge helpers. It then tests overlap with the boss, the
 * hero, Game.monsters and Game.sprites. A collision can show a one-time message, call interact,
 * push a monster or slide the hero one pixel around a corner. applyTileEffect keeps a per-sprite
 * state in moveState that changes speed on entry and restores it on exit, and checkEdgePoints
 * reads that state to pick the probed edge when facing is 4 to 7. Map data, entity lists and flags
 * come from static fields of Game, GameMap and Hero, and the static pushTarget passes one monster
 * from hitsMonster to isMoveBlocked.
 */
package entity;

import app.game.Game;
import app.game.GameMap;
import app.progress.GameUtils;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base for moving game objects; interact, reset, draw and onFrame have empty bodies here and are
 * called on sprites such as Game.hero.
 */
public class Sprite {
	public Image image = null;
	
	/**
	 * Selects the probe offsets and collision rules in isMoveBlocked; the code has branches for 0
	 * to 4, and kind 2 and kind 1 also get special handling in checkEdgePoints and
	 * applyTileEffect.
	 */
	public byte kind;
	public boolean dead = false, visible = false;
	/**
	 * Values 0 to 3 pick the up, down, left or right edge in checkEdgePoints; for values 4 to 7
	 * that method uses moveState instead.
	 */
	public byte facing;
	/**
	 * Only height gets the initializer 16; collisionWidth and width start at 0 until set
	 * elsewhere. The hit tests use collisionWidth with height as the box size, while the probe and
	 * tile-sampling code uses width.
	 */
	public int collisionWidth, width, height = 16; // 碰撞宽度, 显示宽度, 高度
	public byte speed, prevSpeed, baseSpeed; // 实际速度, 上一阶段移动速度, 基础速度
	public int x, y;

	public byte[] data;
	public byte[] buffer;
	public byte health;
	public byte slot, variant, frameStep, aiMode;
	/**
	 * Terrain state driven by applyTileEffect: 0 is the default, and 1 to 7 each stand for one
	 * tile id the sprite entered; any non-zero state returns to 0 when that tile is left.
	 */
	public byte moveState = 0;
	public byte mode = 0, deathTicks;

	static {
		// Builds one instance when the class is initialized and does not keep it.
		new Sprite();
	}
	
	public boolean isMoveBlocked(int newX, int newY, Sprite sprite) {
		// On map 0 only the terrain is tested, always with the kind-0 probe offsets and without
		// the breakable-decor pass, and no sprite, monster, boss or player overlap is checked.
		if (Game.map.mapId == 0) { // 地图0
			if (checkEdgePoints(sprite, false, newX + (width - GameMap.tileSize), newY + 10)) {
				return true;
			} else {
				return false;
			}

		} else {
			// A dead sprite cannot move at all, while on screen 16 every move is allowed with no
			// terrain or overlap test.
			if(sprite.dead) return true;
			int testX = 0;
			int testY = 0;
			if(Game.getScreenId() == 16) return false;
			boolean special = false;
			// special is passed down to isBlockedTile as force, so the hero may cross tiles listed
			// in breakableDecor while Hero.isAvailable(4) holds.
			if (Hero.isAvailable(4) && sprite.equals(Game.hero)) {
				special = true;
			}
			boolean collided = false;
			switch(sprite.kind){
				case 0:
					// Shifts the probe origin to the sprite's right-hand tile and 10 px down. For
					// example, with width 16 and a tile size of 16, moving to (100, 50) probes
					// from (100, 60).
					testX = newX + (width - GameMap.tileSize);
					testY = newY + 10;
					break;
				case 1:
					testX = newX;
					testY = newY;
					break;
				case 2:
					testX = newX;
					testY = newY;
					break;
				case 3:
					testX = newX;
					testY = newY;
					break;
				case 4:
					// Variant 2 probes 3 px in from the left side; other kind-4 sprites probe from
					// their right-hand and bottom tiles.
					if (variant == 2)
						testX = newX + 3;
					else
						testX = newX + width - GameMap.tileSize;
					testY = newY + height - GameMap.tileSize;
					break;
				default:
					break;
			}
			if(checkEdgePoints(sprite, special, testX, testY)) return true;
			switch(sprite.kind) {
			case 0:
				// Touching an enemy or the boss shows message 25 the first time and sets
				// messageShown[15]; every later touch calls interact on the moving sprite instead.
				if(hitsEnemy(sprite, newX, newY)
					|| hitsBoss(sprite, newX, newY)) {
					if(Hero.messageShown[15] ) {
						sprite.interact();
					}else {
						Game.instance.showMessage(25, -1, 2);
						Hero.messageShown[15] = true;
					}
					collided = true;
				}else if(hitsMonster(sprite, newX, newY)){
					// The push only happens when the player faces one of the four basic directions
					// and the target recorded by hitsMonster is in state 3.
					if(Hero.isAvailable(1) && Hero.attackAction == 0 && Game.hero.facing >= 0 && Game.hero.facing <= 3 &&
						pushTarget.bombType != 2 && pushTarget.state == 3){
						// pushTarget was set by the hitsMonster call just above, and the monster
						// is started in this sprite's facing direction; attackAction becomes 3, so
						// no second push starts until it returns to 0.
						pushTarget.startMove(facing);
						Hero.attackAction = 3;
					}
					collided = true;
				}
				break;
			case 1:
				// Kind 1 is stopped by any other body, including the player.
				if(hitsEnemy(sprite, newX, newY)
					|| hitsMonster(sprite, newX, newY)
					|| hitsPlayer(sprite, newX, newY)
					|| hitsBoss(sprite, newX, newY)){
					collided = true;
				}
				break;
			case 2:
				if(hitsEnemy(sprite, newX, newY)
					|| hitsMonster(sprite, newX, newY)){
					collided = true;
				}else if(hitsPlayer(sprite, newX, newY)){
					Game.hero.interact();
					collided = true;
				}
				break;
			case 3:
				if(hitsPlayer(sprite, newX, newY)){
					// Kind 3 only reacts to the player, and turns to facing 1 when it touches
					// them.
					sprite.facing = 1;
					collided = true;
				}
				break;
			case 4:
				if(hitsEnemy(sprite, newX, newY)
				|| hitsBoss(sprite, newX, newY)){
					collided = true;
				}else if(hitsMonster(sprite, newX, newY)){
					collided = true;
				}else if(hitsPlayer(sprite, newX, newY)){
					// Same one-time message gate as kind 0, but here the hero's interact is called
					// rather than the moving sprite's.
					if(Hero.messageShown[15] ) {
						Game.hero.interact();
					}else {
						Game.instance.showMessage(25, -1, 2);
						Hero.messageShown[15] = true;
					}
					collided = true;
				}
				break;
			default:
				break;
			}
			if(collided){
				return true;
			}else{
				return false;
			}
		}
	}

	// 按朝向取三个探测点检查地形碰撞
	private boolean checkEdgePoints(Sprite sprite, boolean special, int offsetX, int offsetY) {
		// Each of the three rows is an (x, y) probe; index 1 is the middle point that the nudge
		// helpers and isOutOfMap check first. facing, width and height come from this object,
		// while moveState and kind come from the sprite argument.
		int[][] topPoints = new int[3][2];
		// Facings 4 to 7 choose the probed edge from moveState: 3 probes the left edge, 5 the
		// bottom, 6 the right, 7 the top, and 2 falls back to facing minus 4. Other moveState
		// values probe nothing and the move is allowed.
		if (facing > 3 && facing < 8) {
			switch (sprite.moveState) {
			case 2:
				switch (facing - 4) {
				case 0:
					// Kind 2 insets its probes 4 px from the sides and uses width and height. All
					// other kinds use a fixed 16 px box at offsets 1, 8 and 15. Only kind 2 is
					// also held 4 tiles away from the map border.
					if (sprite.kind == 2) {
						topPoints[0][0] = offsetX + 4;
						topPoints[0][1] = offsetY + height - GameMap.tileSize + 2;
						topPoints[1][0] = offsetX + (width >> 1);
						topPoints[1][1] = offsetY + height - GameMap.tileSize + 2;
						topPoints[2][0] = offsetX + width - 4;
						topPoints[2][1] = offsetY + height - GameMap.tileSize + 2;
						if (isOutOfMap(topPoints)) return true;
					} else {
						topPoints[0][0] = offsetX + 1;
						topPoints[0][1] = offsetY + 1;
						topPoints[1][0] = offsetX + 8;
						topPoints[1][1] = offsetY + 1;
						topPoints[2][0] = offsetX + 15;
						topPoints[2][1] = offsetY + 1;

					}
					// Top and bottom edges run horizontally, so a blocked corner slides the sprite
					// along x; left and right edges use nudgeVertical and slide along y.
					if (nudgeHorizontal(sprite, special, topPoints)) return true;
					break;
				case 1:
					if (sprite.kind == 2) {
						topPoints[0][0] = offsetX + 4;
						topPoints[0][1] = offsetY + height - 2;
						topPoints[1][0] = offsetX + (width >> 1);
						topPoints[1][1] = offsetY + height - 2;
						topPoints[2][0] = offsetX + width - 4;
						topPoints[2][1] = offsetY + height - 2;
						if (isOutOfMap(topPoints)) return true;
					} else {
						topPoints[0][0] = offsetX + 1;
						topPoints[0][1] = offsetY + 15;
						topPoints[1][0] = offsetX + 8;
						topPoints[1][1] = offsetY + 15;
						topPoints[2][0] = offsetX + 15;
						topPoints[2][1] = offsetY + 15;
					}
					if (nudgeHorizontal(sprite, special, topPoints)) return true;
					break;
				case 2:
					if (sprite.kind == 2) {
						topPoints[0][0] = offsetX + 4;
						topPoints[0][1] = offsetY + height - 14;
						topPoints[1][0] = offsetX + 4;
						topPoints[1][1] = offsetY + height - 8;
						topPoints[2][0] = offsetX + 4;
						topPoints[2][1] = offsetY + height - 2;
						if (isOutOfMap(topPoints)) return true;
					} else {
						topPoints[0][0] = offsetX + 1;
						topPoints[0][1] = offsetY + 1;
						topPoints[1][0] = offsetX + 1;
						topPoints[1][1] = offsetY + 8;
						topPoints[2][0] = offsetX + 1;
						topPoints[2][1] = offsetY + 15;
					}
					if (nudgeVertical(sprite, special, topPoints)) return true;
					break;
				case 3:
					if (sprite.kind == 2) {
						topPoints[0][0] = offsetX + width - 4;
						topPoints[0][1] = offsetY + height - 14;
						topPoints[1][0] = offsetX + width - 4;
						topPoints[1][1] = offsetY + height - 8;
						topPoints[2][0] = offsetX + width - 4;
						topPoints[2][1] = offsetY + height - 2;
						if (isOutOfMap(topPoints)) return true;
					} else {
						topPoints[0][0] = offsetX + 15;
						topPoints[0][1] = offsetY + 1;
						topPoints[1][0] = offsetX + 15;
						topPoints[1][1] = offsetY + 8;
						topPoints[2][0] = offsetX + 15;
						topPoints[2][1] = offsetY + 15;
					}
					if (nudgeVertical(sprite, special, topPoints)) return true;
					break;
				default:
					break;
				}
				break;
			case 3:
				if (sprite.kind == 2) {
					topPoints[0][0] = offsetX + 4;
					topPoints[0][1] = offsetY + height - 14;
					topPoints[1][0] = offsetX + 4;
					topPoints[1][1] = offsetY + height - 8;
					topPoints[2][0] = offsetX + 4;
					topPoints[2][1] = offsetY + height - 2;
					if (isOutOfMap(topPoints)) return true;
				} else {
					topPoints[0][0] = offsetX + 1;
					topPoints[0][1] = offsetY + 1;
					topPoints[1][0] = offsetX + 1;
					topPoints[1][1] = offsetY + 8;
					topPoints[2][0] = offsetX + 1;
					topPoints[2][1] = offsetY + 15;
				}
				if (nudgeVertical(sprite, special, topPoints)) return true;
				break;
			case 5:
				if (sprite.kind == 2) {
					topPoints[0][0] = offsetX + 4;
					topPoints[0][1] = offsetY + height - 2;
					topPoints[1][0] = offsetX + (width >> 1);
					topPoints[1][1] = offsetY + height - 2;
					topPoints[2][0] = offsetX + width - 4;
					topPoints[2][1] = offsetY + height - 2;
					if (isOutOfMap(topPoints)) return true;
				} else {
					topPoints[0][0] = offsetX + 1;
					topPoints[0][1] = offsetY + 15;
					topPoints[1][0] = offsetX + 8;
					topPoints[1][1] = offsetY + 15;
					topPoints[2][0] = offsetX + 15;
					topPoints[2][1] = offsetY + 15;
				}
				if (nudgeHorizontal(sprite, special, topPoints)) return true;
				break;
			case 6:
				if (sprite.kind == 2) {
					topPoints[0][0] = offsetX + width - 4;
					topPoints[0][1] = offsetY + height - 14;
					topPoints[1][0] = offsetX + width - 4;
					topPoints[1][1] = offsetY + height - 8;
					topPoints[2][0] = offsetX + width - 4;
					topPoints[2][1] = offsetY + height - 2;
					if (isOutOfMap(topPoints)) return true;
				} else {
					topPoints[0][0] = offsetX + 15;
					topPoints[0][1] = offsetY + 1;
					topPoints[1][0] = offsetX + 15;
					topPoints[1][1] = offsetY + 8;
					topPoints[2][0] = offsetX + 15;
					topPoints[2][1] = offsetY + 15;
				}
				if (nudgeVertical(sprite, special, topPoints)) return true;
				break;
			case 7:
				if (sprite.kind == 2) {
					topPoints[0][0] = offsetX + 4;
					topPoints[0][1] = offsetY + height - GameMap.tileSize + 2;
					topPoints[1][0] = offsetX + (width >> 1);
					topPoints[1][1] = offsetY + height - GameMap.tileSize + 2;
					topPoints[2][0] = offsetX + width - 4;
					topPoints[2][1] = offsetY + height - GameMap.tileSize + 2;
					if (isOutOfMap(topPoints)) return true;
				} else {
					topPoints[0][0] = offsetX + 1;
					topPoints[0][1] = offsetY + 1;
					topPoints[1][0] = offsetX + 8;
					topPoints[1][1] = offsetY + 1;
					topPoints[2][0] = offsetX + 15;
					topPoints[2][1] = offsetY + 1;
				}
				if (nudgeHorizontal(sprite, special, topPoints)) return true;
				break;
			default:
				break;
			}
		} else { // 常规位移域
			// Example for facing 0 and a non-kind-2 sprite with the origin at (100, 60): the
			// probes are (101, 61), (108, 61) and (115, 61).
			switch (facing) {
			case 0: // 上位移
				if (sprite.kind == 2) {
					topPoints[0][0] = offsetX + 4;
					topPoints[0][1] = offsetY + height - GameMap.tileSize + 2;
					topPoints[1][0] = offsetX + (width >> 1);
					topPoints[1][1] = offsetY + height - GameMap.tileSize + 2;
					topPoints[2][0] = offsetX + width - 4;
					topPoints[2][1] = offsetY + height - GameMap.tileSize + 2;
					if (isOutOfMap(topPoints)) return true;
				} else {
					topPoints[0][0] = offsetX + 1;
					topPoints[0][1] = offsetY + 1;
					topPoints[1][0] = offsetX + 8;
					topPoints[1][1] = offsetY + 1;
					topPoints[2][0] = offsetX + 15;
					topPoints[2][1] = offsetY + 1;
				}
				if (nudgeHorizontal(sprite, special, topPoints)) return true;
				break;
			case 1: // 下位移
				if (sprite.kind == 2) {
					topPoints[0][0] = offsetX + 4;
					topPoints[0][1] = offsetY + height - 2;
					topPoints[1][0] = offsetX + (width >> 1);
					topPoints[1][1] = offsetY + height - 2;
					topPoints[2][0] = offsetX + width - 4;
					topPoints[2][1] = offsetY + height - 2;
					if (isOutOfMap(topPoints)) return true;
				} else {
					topPoints[0][0] = offsetX + 1;
					topPoints[0][1] = offsetY + 15;
					topPoints[1][0] = offsetX + 8;
					topPoints[1][1] = offsetY + 15;
					topPoints[2][0] = offsetX + 15;
					topPoints[2][1] = offsetY + 15;
				}
				if (nudgeHorizontal(sprite, special, topPoints)) return true;
				break;
			case 2: // 左位移
				if (sprite.kind == 2) {
					topPoints[0][0] = offsetX + 4;
					topPoints[0][1] = offsetY + height - 14;
					topPoints[1][0] = offsetX + 4;
					topPoints[1][1] = offsetY + height - 8;
					topPoints[2][0] = offsetX + 4;
					topPoints[2][1] = offsetY + height - 2;
					if (isOutOfMap(topPoints)) return true;
				} else {
					topPoints[0][0] = offsetX + 1;
					topPoints[0][1] = offsetY + 1;
					topPoints[1][0] = offsetX + 1;
					topPoints[1][1] = offsetY + 8;
					topPoints[2][0] = offsetX + 1;
					topPoints[2][1] = offsetY + 15;
				}
				if (nudgeVertical(sprite, special, topPoints)) return true;
				break;
			case 3: // 右位移
				if (sprite.kind == 2) {
					topPoints[0][0] = offsetX + width - 4;
					topPoints[0][1] = offsetY + height - 14;
					topPoints[1][0] = offsetX + width - 4;
					topPoints[1][1] = offsetY + height - 8;
					topPoints[2][0] = offsetX + width - 4;
					topPoints[2][1] = offsetY + height - 2;
					if (isOutOfMap(topPoints)) return true;
				} else {
					topPoints[0][0] = offsetX + 15;
					topPoints[0][1] = offsetY + 1;
					topPoints[1][0] = offsetX + 15;
					topPoints[1][1] = offsetY + 8;
					topPoints[2][0] = offsetX + 15;
					topPoints[2][1] = offsetY + 15;
				}
				if (nudgeVertical(sprite, special, topPoints)) return true;
				break;
			default:
				break;
			}
		}
		return false;
	}

	private static boolean isOutOfMap(int[][] points) {
		// Only the middle probe is tested. The move is refused when it comes within 4 tiles of any
		// map edge; for example, on a 20-column map x must stay between 4 and 16 tiles' worth of
		// pixels.
		if (points[1][0] > (Game.map.mapCols - 4) * GameMap.tileSize || points[1][0] < 4 * GameMap.tileSize
				|| points[1][1] < 4 * GameMap.tileSize
				|| points[1][1] > (Game.map.mapRows - 4) * GameMap.tileSize) {
			return true;
		} else {
			return false;
		}
	}

	// 先判中间点再判两端点
	private static boolean nudgeVertical(Sprite sprite, boolean special, int[][] points) {
		// The probes run from top (0) to bottom (2). A blocked middle always blocks the move; the
		// nudge only lets a kind-0 sprite slip past a corner.
		if (isBlockedTile(points[1][0], points[1][1], special)) { // 单一方向撞墙
			if (isBlockedTile(points[0][0], points[0][1], special)) {
				if (!isBlockedTile(points[2][0], points[2][1], special)) {
					// The top probe is blocked but the bottom one is free, so the sprite is pushed
					// 1 px down when the probe sits within 12 px of the blocked tile's lower edge.
					// With a tile size of 16, a top y of 37 gives 16 - 5 = 11, so the sprite
					// nudges.
					if (GameMap.tileSize - points[0][1] % GameMap.tileSize < 12) {
						if (sprite.kind == 0) {
							sprite.y += 1;
						}
						return true;
					}
				}

			} else {
				if (isBlockedTile(points[2][0], points[2][1], special)) {
					// Mirror case: the sprite moves 1 px up when the bottom probe is less than 12
					// px into its blocked tile.
					if (points[2][1] % GameMap.tileSize < 12) { // 偏移撞墙 ,y - 
						if (sprite.kind == 0) {
							sprite.y += -1;
						}
						return true;
					}
				}
			}
			return true;
		} else {
			// The middle is clear but one end clips a wall. The move is still refused, and only
			// kind 0 shifts 1 px away from the blocked end, which slides the hero around corners
			// over successive frames.
			if (isBlockedTile(points[0][0], points[0][1], special)) {
				if (sprite.kind == 0) {
					sprite.y += 1;
				}
				return true;
			} else if (isBlockedTile(points[2][0], points[2][1], special)) {
				if (sprite.kind == 0) {
					sprite.y += -1;
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Same rules as nudgeVertical, but along x: probe 0 is the left end and probe 2 the right, so
	 * the nudges move x by +1 or -1.
	 */
	private static boolean nudgeHorizontal(Sprite sprite, boolean special, int[][] points) {
		if (isBlockedTile(points[1][0], points[1][1], special)) { // 单一方向撞墙
			if (isBlockedTile(points[0][0], points[0][1], special)) {
				if (!isBlockedTile(points[2][0], points[2][1], special)) {
					if (GameMap.tileSize - points[0][0] % GameMap.tileSize < 12) {
						if (sprite.kind == 0) {
							sprite.x += 1;
						}
						return true;
					}
				}
			} else {
				// When the left probe is free, this branch decides on the right probe's offset
				// within its tile, without a separate blocked test.
				if (points[2][0] % GameMap.tileSize < 12) { // 偏移撞墙, - 
					if (sprite.kind == 0) {
						sprite.x += -1;
					}
					return true;
				}
			}
			return true;
		} else {
			if (isBlockedTile(points[0][0], points[0][1], special)) {
				if (sprite.kind == 0) {
					sprite.x += 1;
				}
				return true;
			} else if (isBlockedTile(points[2][0], points[2][1], special)) {
				if (sprite.kind == 0) {
					sprite.x += -1;
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Checks the spot for this sprite's own box. force skips the player check, so a position under
	 * the hero can still count as free.
	 */
	public final boolean isSpotTaken(int px, int py, boolean force) {
		if (this.hitsMonster(this, px, py) || this.hitsBoss(this, px, py)
				|| this.hitsEnemy(this, px, py))
			return true;
		if(!force && this.hitsPlayer(this, px, py)) return true;
		return false;
	}
	/**
	 * Adds the first len entries as signed bytes, so values above 127 in the source data count as
	 * negative; len must not exceed arr.length.
	 */
	public static int sumBytes(byte[] arr, int len) {
		int i, s = 0;
		for (i = 0; i < len; i++) {
			s += arr[i];
		}
		return s;
	}
	/**
	 * Out-of-map pixels always count as blocked. Layer values are stored one higher than the tile
	 * id, so 0 becomes -1 and means empty. With force set, decor ids listed in breakableDecor can be
	 * passed. On other maps, a tile whose index matches a monster part also blocks.
	 */
	public static boolean isBlockedTile(int px, int py, boolean force) {
		boolean hasBlock = false;
		if (px < 0 || px >= Game.map.mapPixelWidth || py < 0 || py >= Game.map.mapPixelHeight)
			hasBlock = true;
		else {
			if(Game.map.mapId != 0) {
				// Layers are indexed [row][column][1] using px >> 4 and py >> 4. Decor id 0 and
				// ids 16 and 47 do not block, and path ids 5 and 6 block only where no blocking
				// decor lies on top.
				int decorTile = Game.map.decorLayer[py >> 4][px >> 4][1] - 1,
					pathTile = Game.map.tileLayer[py >> 4][px >> 4][1] - 1;
				if (decorTile > 0 && decorTile != 16 && decorTile != 47) {
					hasBlock = true;
					if(force) {
						for(int i = 0;i < Game.map.breakableDecor.length; i++) {
							if(decorTile == Game.map.breakableDecor[i]) {
								hasBlock = false;
								break;
							}
						}
					}
				}
				else if((pathTile == 5 || pathTile == 6)) hasBlock = true;
				else {
					// Every grid tile of every non-null spawner blocks. The break leaves only the
					// inner loop, which does not change the result because hasBlock is never
					// cleared again.
					if(GameUtils.countNonNull(Game.spawners) > 0) {
						for(int i = 0;i < Game.spawners.length; i++){
							if(Game.spawners[i] != null) {
								for(int m = 0;m < Game.spawners[i].grid.length; m++)
									if(tileIndex(px, py) == Game.spawners[i].grid[m]) {
										hasBlock = true;
										break;
									}
							}
						}
					}
				}
			}else {
				// Map 0 ignores path tiles and spawners, and any decor id above 0 blocks.
				int type = Game.map.decorLayer[py >> 4][px >> 4][1] - 1;
				if (type > 0)
					hasBlock = true;
			}
		}
		return hasBlock;
	}

	/**
	 * Row-major index of the tile under a pixel. For example, with 20 columns and a tile size of
	 * 16, pixel (40, 33) is column 2, row 2, so the index is 2 * 20 + 2 = 42.
	 */
	public static short tileIndex(int x, int y) {
		int xTile = x / GameMap.tileSize;
		int yTile = y / GameMap.tileSize;
		return (short) (yTile * Game.map.mapCols + xTile);
	}
	
	/**
	 * Returns the 1-based number of the first group holding tile, or -1 if no group has it; for
	 * example, a tile found only in tileGroups[2] gives 3.
	 */
	public static byte findTileGroup(int tile) {
		for (int i = 0; i < Game.tileGroups.length; i++) {
			for (int j = 0; j < Game.tileGroups[i].length; j++) {
				if (Game.tileGroups[i][j] == tile)
					return (byte) (i + 1);
			}
		}
		return -1;
	}
	/**
	 * Inverse of tileIndex, returning the tile's top-left pixel as {x, y}; with 20 columns and a
	 * tile size of 16, tile 42 gives {32, 32}.
	 */
	public static int[] tileToPixel(int tile) {
		int[] returnValue = new int[2];
		returnValue[0] = tile % Game.map.mapCols * GameMap.tileSize;
		returnValue[1] = tile / Game.map.mapCols * GameMap.tileSize;
		return returnValue;
	}

	public void interact() {
	}

	private static boolean hitsBoss(Sprite s, int px, int py) {
		if (Game.boss != null) {
			// The boss is optional, so a null Game.boss never blocks.
			if (GameUtils.collides(px, py, s.collisionWidth, s.height, 
				Game.boss.x, Game.boss.y, Game.boss.collisionWidth, Game.boss.height)) {
				return true;
			}
		}
		return false;
	}

	private static boolean hitsPlayer(Sprite s, int px, int py) {
		if (GameUtils.collides(px, py, s.collisionWidth, s.height,
				Game.hero.x, Game.hero.y, Game.hero.collisionWidth, Game.hero.height)) {
			return true;
		}
		return false;
	}

	/**
	 * Stops at the first overlapping monster. For every kind other than 1, a hit is counted only
	 * when the sprite does not already overlap that monster at its current position, so
	 * overlapping sprites can move apart. The player's hit is stored in the static pushTarget field
	 * for isMoveBlocked to use.
	 */
	private static boolean hitsMonster(Sprite s, int px, int py) {
		Monster monster;
		boolean hit = false;
		for (int j = 0; j < Game.monsters.size(); j++) {
			monster = (Monster) Game.monsters.elementAt(j);
			if(!s.equals(monster) && monster.bombType != 2) {
				// Monsters are always tested as 16 by 16 boxes, whatever their own size.
				if (GameUtils.collides(px, py, s.collisionWidth, s.height,
						monster.x, monster.y, 16, 16)) {
                    if (s.kind == 1)
                    	 hit = true;
					else if(!GameUtils.collides(s.x, s.y, s.collisionWidth, s.height,
							monster.x, monster.y, 16, 16)) {
                        hit = true;
						if(s.equals(Game.hero)) {
							Sprite.pushTarget = monster;
						}
					}
					break;
				}
			}
		}
		return hit;
	}

	private static boolean hitsEnemy(Sprite s, int px, int py) {
		boolean hit = false;
		for (int i = 0; i < Game.sprites.length; i++) {
			if (Game.sprites[i] != null) {
				// Skips null slots, the sprite itself and sprites in state 5. As in hitsMonster,
				// only the first overlap is examined, and it counts for kind 1 or when the sprite
				// is not already overlapping that one.
				if (!Game.sprites[i].equals(s) && Game.sprites[i].state != 5) {
					if (GameUtils.collides(px, py, s.collisionWidth, s.height, Game.sprites[i].x,
							Game.sprites[i].y, Game.sprites[i].collisionWidth, Game.sprites[i].height)) {
						if(GameUtils.collides(s.x, s.y, s.collisionWidth, s.height, Game.sprites[i].x,
								Game.sprites[i].y, Game.sprites[i].collisionWidth, Game.sprites[i].height)
								 && s.kind != 1) {
						}else{
							hit = true;
						}
						break;
					}
				}
			}
		}
		return hit;
	}

	// 处理地图效果
	public final void applyTileEffect(Sprite sprite) {
		int topLeftY = 0, topLeftX = 0, topRightY = 0, topRightX = 0;
		if (sprite.kind != 1) {
			// Shift binds looser than + and -, so this is (y + height - 8) >> 4. Two cells are
			// sampled on one row 8 px above the sprite's bottom, at a quarter and three quarters
			// of its width. For example, x 20, y 30, width 16 and height 16 give row 2 and columns
			// 1 and 2.
			topLeftY = sprite.y + sprite.height - 8 >> 4;
			topLeftX = sprite.x + sprite.width / 4 >> 4;
			topRightY = sprite.y + sprite.height - 8 >> 4;
			topRightX = sprite.x + sprite.width * 3 / 4 >> 4;
		} else {
			// Kind 1 samples two diagonal points inside a 16 px box instead.
			topLeftY = sprite.y + 4 >> 4;
			topLeftX = sprite.x + 4 >> 4;
			topRightY = sprite.y + 12 >> 4;
			topRightX = sprite.x + 12 >> 4;
		}
		// If either cell lies off the map, nothing happens this frame.
		if (topLeftY < 0 || topLeftX < 0 || topLeftX >= Game.map.mapCols || topLeftY >= Game.map.mapRows)
			;
		else if (topRightY < 0 || topRightX < 0 || topRightX >= Game.map.mapCols || topRightY >= Game.map.mapRows)
			;
		else if (Game.map.tileLayer[topLeftY][topLeftX][1] == Game.map.tileLayer[topRightY][topRightX][1]) {
			byte tile = Game.map.tileLayer[topLeftY][topLeftX][1];
			// The state machine reads and writes this object's moveState, while speed and health
			// changes go to the sprite argument.
			switch (moveState) {
			case 0: // 默认
				switch(tile) {
				case 4:
					// Speed is multiplied by 1.5 and truncated to a byte, so 4 becomes 6 and 5
					// becomes 7; slow tiles 8 and 9 halve it by shifting, so 5 becomes 2.
					setSpeed(sprite, (byte) (sprite.speed * 1.5));
					moveState = 2;
					break;
				case 8:
				case 9:
					setSpeed(sprite, (byte) (sprite.speed >> 1));
					moveState = 1;
					break;
				case 43:
					moveState = 7;
					break;
				case 46:
					moveState = 3;
					break;
				case 47:
					moveState = 6;
					break;
				case 42:
					moveState = 5;
					break;
				case 16:
					if(moveState == 4) break;
					switch(sprite.kind){
					case 0:
						// The hero triggers interact once on entry. State 4 then holds until the
						// tile is left, and the hero's facing is stored as the push direction.
						Game.hero.interact();
						moveState = 4;
						Hero.pushDirection = Game.hero.facing;
						break;
					case 4:
						// Kind 4 falls through to default on purpose after lowering its health.
						sprite.health--;
					default:
						break;
					}
					break;
				default:
					break;
				}
				break;
			// Any non-zero state lasts until the sprite stands on a different tile, then returns
			// to 0. States 1 and 2 also reset speed to baseSpeed, and state 2 clears the hero's
			// dodge flag.
			default: // 离开对应地形时恢复默认状态
				switch (moveState) {
				case 1:
					if (tile != 8 && tile != 9) {
						moveState = 0;
						restoreSpeed(sprite);
					}
					break;
				case 2:
					if (tile != 4) {
						moveState = 0;
						if(sprite.equals(Game.hero))
							Game.hero.isDodging = false;
						restoreSpeed(sprite);	
					}
					break;
				case 3:
					if (tile != 46) {
						moveState = 0;
					}
					break;
				case 4:
					if (tile != 16) {
						moveState = 0;
					}
					break;
				case 5:
					if (tile != 42) {
						moveState = 0;
					}
					break;
				case 6:
					if (tile != 47) {
						moveState = 0;
					}
					break;
				case 7:
					if (tile != 43) {
						moveState = 0;
					}
					break;
				}
				break;

			}
		}

	}

	private static void setSpeed(Sprite sprite, byte speed) {
		// Keeps the old speed in prevSpeed before replacing it.
		sprite.prevSpeed = sprite.speed;
		sprite.speed = speed;
	}

	private static void restoreSpeed(Sprite sprite) {
		// Restores baseSpeed rather than prevSpeed, so stacked changes all return to the base
		// value.
		sprite.speed = sprite.baseSpeed;
	}

	public void reset() {	
	}
	public void draw(Graphics g) {
	}
	public void onFrame() {
	}
	/**
	 * Shared by all sprites; written by hitsMonster only when the hero hits a monster, and read
	 * right afterwards by isMoveBlocked to push that monster.
	 */
	private static Monster pushTarget;
	
}
