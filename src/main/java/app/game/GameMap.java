package app.game;

import app.progress.GameUtils;
import entity.Enemy;
import entity.Hero;
import entity.Pusher;
import entity.Spawner;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level being played: map 0 is the world map, 1..20 the stages, -2 and -3 the tutorial
 * stages. loadMap reads /map/<id>.txt, one text line per row and one character per cell (see
 * KINDS), and builds the layers, the actors and the camera from it.
 */
public final class GameMap {
	public static final int tileSize = 16;
	/**
	 * Screen y of map row 0: 40 on stages, between the HUD bands; 0 on the world map, which fills
	 * the screen.
	 */
	public static int topMargin = 40;
	public static final int hudPadding = 16;
	/**
	 * Visible part of the map in map pixels, one tile wider on each side; actors outside it are
	 * not drawn.
	 */
	public static int clipLeft, clipRight, clipTop, clipBottom;
	// 镜头跟随的角色
	public static Hero player;

	public int cameraX, cameraY;
	public int mapCols, mapRows;
	public int mapPixelWidth, mapPixelHeight;
	public int mapId;
	/**
	 * Indexed [row][col][slot]. Slot 1 holds the tile id plus one, so 0 is empty; tile n is drawn
	 * from x = 16 * n of /map/1.png. Slot 0 is not drawn (Pusher marks its resting cell there).
	 * tileLayer is the ground, decorLayer what stands on it; objectLayer holds 10 + n in slot 0 at
	 * the node of stage n on the world map.
	 */
	public byte[][][] tileLayer, decorLayer, objectLayer;
	/**
	 * Decor ids that blasts clear; tools hide only under them, and the wall-pass skill walks
	 * through them.
	 */
	public int[] breakableDecor = {2, 14, 16};
	public Image[] tileImages;
	/**
	 * Tiles are drawn straight from the layers every frame, so loadMap keeps no per-level images
	 * or buffer here; resetGame frees them if set.
	 */
	public Image[] cellImages;
	public Object cells;
	// 已通关节点上剑的位置: 节点格往上一行
	public int tileOffset;

	/**
	 * Cell characters of the map files. Ground and decor give the two layer values of each; '0'
	 * to '4' are enemies of that type, 'H' the hero's start, 'X' the brick over the exit, 'B' the
	 * boss, 'P' a pushable block, 'S' the top-left of a 2x2 spawner ('&' its other cells), and on
	 * the world map 'a' to 't' the nodes of stages 1 to 20.
	 */
	private static final String KINDS = ".#+X*%PF~:!OVA<>S&H01234BT=";
	private static final byte[] GROUND = {5, 5, 5, 5, 5, 5, 5, 4, 6, 8, 16, 20, 42, 43, 46, 47, 21, 21, 5, 5, 5, 5, 5, 5, 5, 1, 10};
	private static final byte[] DECOR = {0, 2, 3, 3, 15, 17, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 25, 0};
	private static final byte NODE_GROUND = 26;

	public void loadMap(int id) throws IOException {
		Vector rows = new Vector();
		InputStream in = getClass().getResourceAsStream("/map/" + id + ".txt");
		StringBuffer line = new StringBuffer();
		int b;
		while ((b = in.read()) != -1) {
			if (b == '\n') {
				rows.addElement(line.toString());
				line.setLength(0);
			} else if (b != '\r') {
				line.append((char) b);
			}
		}
		if (line.length() > 0)
			rows.addElement(line.toString());
		in.close();
		mapId = id;
		mapRows = rows.size();
		mapCols = ((String) rows.elementAt(0)).length();
		mapPixelWidth = mapCols * tileSize;
		mapPixelHeight = mapRows * tileSize;
		tileLayer = new byte[mapRows][mapCols][2];
		decorLayer = new byte[mapRows][mapCols][2];
		objectLayer = new byte[mapRows][mapCols][2];
		tileOffset = mapCols;
		tileImages = new Image[] {GameUtils.loadImage("/map/1.png")};
		int enemies = 0, pushers = 0, spawners = 0;
		for (int r = 0; r < mapRows; r++) {
			String s = (String) rows.elementAt(r);
			for (int c = 0; c < mapCols; c++) {
				char ch = s.charAt(c);
				int x = c * tileSize, y = r * tileSize;
				int k = KINDS.indexOf(ch);
				if (k >= 0) {
					tileLayer[r][c][1] = GROUND[k];
					decorLayer[r][c][1] = DECOR[k];
				} else {
					// 'a'..'t': node of stage ch - 'a' + 1
					tileLayer[r][c][1] = NODE_GROUND;
					objectLayer[r][c][0] = (byte) (10 + ch - 'a' + 1);
					Game.instance.nodeCells[ch - 'a'] = (short) (r * mapCols + c);
				}
				switch (ch) {
				case 'H':
					// feet (y + 18) in the middle of the tile
					player.x = x;
					player.y = y - 10;
					break;
				case 'X':
					Game.exitRow = (byte) r;
					Game.exitCol = (byte) c;
					break;
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
					byte type = (byte) (ch - '0');
					// the enemy's feet stand on the bottom of the tile
					Game.sprites[enemies] = new Enemy(x, y + tileSize - Enemy.spriteHeights[type], type);
					Game.sprites[enemies].slot = (byte) enemies;
					enemies++;
					break;
				case 'B':
					Game.spawnBoss(x, y);
					break;
				case 'P':
					Game.pushers[pushers] = new Pusher(r, c);
					Game.pushers[pushers].slot = (byte) pushers;
					pushers++;
					break;
				case 'S':
					Game.spawners[spawners] = new Spawner(spawners, x, y);
					spawners++;
					break;
				}
			}
		}
		followPlayer();
	}

	/**
	 * Centres the camera on the player, kept inside the map, and moves the visible rectangle with
	 * it. The view is 240 wide and fills the height between the HUD bands.
	 */
	public void followPlayer() {
		int viewHeight = 320 - 2 * topMargin;
		cameraX = Math.max(0, Math.min(player.x + 8 - 120, mapPixelWidth - 240));
		cameraY = Math.max(0, Math.min(player.y + 18 - viewHeight / 2, mapPixelHeight - viewHeight));
		clipLeft = cameraX - tileSize;
		clipRight = cameraX + 240 + tileSize;
		clipTop = cameraY - tileSize;
		clipBottom = cameraY + viewHeight + tileSize;
	}

	public void centerOnPlayer() {
		followPlayer();
	}

	public void render(Graphics g) {
		drawLayer(g, tileLayer);
	}

	public void drawCells(Graphics g) {
		drawLayer(g, decorLayer);
	}

	// 只画可见范围内的格子
	private void drawLayer(Graphics g, byte[][][] layer) {
		int lastCol = Math.min(mapCols - 1, (cameraX + 240) / tileSize);
		int lastRow = Math.min(mapRows - 1, (cameraY + 320 - 2 * topMargin) / tileSize);
		for (int r = Math.max(0, cameraY / tileSize); r <= lastRow; r++) {
			for (int c = Math.max(0, cameraX / tileSize); c <= lastCol; c++) {
				int tile = layer[r][c][1] - 1;
				if (tile >= 0)
					GameUtils.drawClipped(g, tileImages[0], c * tileSize - cameraX, r * tileSize - cameraY + topMargin, tile * tileSize, 0, tileSize, tileSize);
			}
		}
	}

	/**
	 * Called for each changed tile. render and drawCells draw every visible tile from the layers
	 * on each frame, so a changed tile shows on the next frame with nothing to do here.
	 */
	public void redrawTiles(int col, int row, int width, int height) {
	}
}
