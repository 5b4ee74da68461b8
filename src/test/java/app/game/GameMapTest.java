package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.HeadlessDevice;
import entity.Enemy;
import entity.Hero;
import entity.Pusher;
import entity.Spawner;
import entity.Sprite;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameMapTest {
	/** The game runs (its MIDlet is the one Image.createImage reads through), resting on its title. */
	@BeforeClass
	public static void device() {
		HeadlessDevice.startGame();
		HeadlessDevice.toTitle();
	}

	@After
	public void backToTitle() {
		HeadlessDevice.toTitle();
	}

	private static final int[] STAGES = {-3, -2, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};

	private static GameMap load(int id, Hero player) throws Exception {
		Game.sprites = new Enemy[20];
		Game.pushers = new Pusher[5];
		Game.spawners = new Spawner[5];
		Game.boss = null;
		Game.exitRow = Game.exitCol = 0;
		Game.commandState = (byte) id;
		GameMap.player = player;
		Game.map = new GameMap();
		Game.map.loadMap(id);
		return Game.map;
	}

	@Test
	public void everyStageCanBeClearedAndLeftByItsExit() throws Exception {
		for (int s = 0; s < STAGES.length; s++) {
			int id = STAGES[s];
			Hero hero = new Hero(true);
			GameMap map = load(id, hero);
			int er = Game.exitRow, ec = Game.exitCol;
			assertTrue("exit of " + id, er != 0 && ec != 0 && breakable(map, er, ec));
			int bricks = 0;
			for (int r = 0; r < map.mapRows; r++)
				for (int c = 0; c < map.mapCols; c++)
					if (breakable(map, r, c) && map.decorLayer[r][c][1] - 1 != 16 && (r != er || c != ec))
						bricks++;
			assertTrue("placeTools needs 10 bricks besides the exit on " + id, bricks >= 10);
			assertEquals("boss on " + id, id == 5 || id == 10 || id == 16 || id == 20, Game.boss != null);

			// bomb every brick the hero can stand next to and get away from, until nothing changes
			boolean[][] seen;
			boolean blasted = true;
			do {
				seen = reach(map, (hero.y + 18) >> 4, (hero.x + 8) >> 4);
				blasted = false;
				for (int r = 0; r < map.mapRows; r++)
					for (int c = 0; c < map.mapCols; c++)
						if (seen[r][c] && canFlee(map, seen, r, c))
							for (int d = 0; d < 4; d++) {
								int rr = r + Game.directions[d][1], cc = c + Game.directions[d][0];
								if (breakable(map, rr, cc)) {
									// as Monster.attack: a blasted bush leaves hazard ground
									if (map.decorLayer[rr][cc][1] - 1 == 16)
										map.tileLayer[rr][cc][1] = 16;
									map.decorLayer[rr][cc][1] = 0;
									blasted = true;
								}
							}
			} while (blasted);
			assertTrue("exit of " + id + " reachable", seen[er][ec]);
			for (int i = 0; i < Game.sprites.length; i++) {
				Enemy e = Game.sprites[i];
				if (e != null)
					assertTrue("enemy " + i + " of " + id, seen[(e.y + Enemy.spriteHeights[e.variant] - 8) >> 4][(e.x + 8) >> 4]);
			}
		}
	}

	@Test
	public void worldMapLeadsTheWalkerFromNodeToNode() throws Exception {
		Hero walker = new Hero(false);
		walker.x = 32;
		walker.y = 29;
		GameMap map = load(0, walker);
		assertEquals(32, walker.x);
		for (int n = 1; n < 20; n++) {
			int from = Game.instance.nodeCells[n - 1], to = Game.instance.nodeCells[n];
			assertEquals(10 + n, map.objectLayer[from / map.mapCols][from % map.mapCols][0]);
			// the path from node n reaches node n + 1 without passing another node
			boolean[][] seen = reach(map, from / map.mapCols, from % map.mapCols);
			assertTrue("node " + n + " to " + (n + 1), seen[to / map.mapCols][to % map.mapCols]);
		}
		for (int g = 0; g < Game.tileGroups.length; g++)
			for (int i = 0; i < Game.tileGroups[g].length; i++) {
				int t = Game.tileGroups[g][i];
				int ground = map.tileLayer[t / map.mapCols][t % map.mapCols][1];
				assertTrue("track tile " + t, ground >= 10 && ground <= 12);
			}
	}

	/**
	 * Through the running loop: stage 1 is left by its exit, the world map walks on to node 2, whose
	 * stage loads, is cleared, and is left by its exit; the walker goes on to node 3.
	 */
	@Test
	public void theLoopLeavesAClearedStageByItsExitAndTheWalkerGoesOnToTheNextNode() throws Exception {
		HeadlessDevice.playFirstStage();
		// stage 1 is the tutorial, whose script holds the keys: its hero is put on the exit
		clearStageAndUncoverExit();
		assertTrue("tutorial exit", HeadlessDevice.waitFor(30, () -> Game.map.tileLayer[Game.exitRow][Game.exitCol][1] == 19));
		Game.hero.x = Game.exitCol * 16;
		Game.hero.y = Game.exitRow * 16 - 10;
		assertTrue("walker on node 2", HeadlessDevice.waitFor(60, () -> Game.getScreenId() == 16 && standsOn(2)));

		HeadlessDevice.tap(-6);
		Game.scriptMode = false; // as the tutorial's last step leaves it
		HeadlessDevice.waitFor(30, () -> Game.getScreenId() == 10);
		HeadlessDevice.tap(-7); // skips the stage's dialog
		assertTrue("stage 2 plays", HeadlessDevice.waitFor(30, () -> Game.getScreenId() == 2));
		assertEquals(2, Game.map.mapId);
		clearStageAndUncoverExit();
		assertTrue("exit opens", HeadlessDevice.waitFor(30, () -> Game.map.tileLayer[Game.exitRow][Game.exitCol][1] == 18));
		// the hero walks in from the brick left of the exit, as a blast clears it
		int r = Game.exitRow, c = Game.exitCol - 1;
		assertTrue(breakable(Game.map, r, c));
		Game.map.decorLayer[r][c][1] = 0;
		// no tool is hidden in the brick or the exit: a tool's first pickup stops the walk with its message
		byte[][] tools = (byte[][]) HeadlessDevice.field("cells").get(Game.instance);
		tools[r][c] = tools[r][c + 1] = 0;
		Game.hero.x = c * 16;
		Game.hero.y = r * 16 - 10;
		for (long end = System.currentTimeMillis() + 30000; Game.getScreenId() == 2 && System.currentTimeMillis() < end;)
			HeadlessDevice.tap(-4);
		assertTrue("walker on node 3", HeadlessDevice.waitFor(60, () -> Game.getScreenId() == 16 && standsOn(3)));
	}

	// a blast on the brick over the exit, and every enemy and the boss fallen; the exit is uncovered
	// first, so that no frame between the two sees a cleared stage with the exit still covered
	// (stages 2 to 5 then show message 24)
	private static void clearStageAndUncoverExit() {
		Game.map.decorLayer[Game.exitRow][Game.exitCol][1] = 0;
		Game.boss = null;
		for (int i = 0; i < Game.sprites.length; i++)
			Game.sprites[i] = null;
	}

	// the walker of the world map stands still on the node of the stage
	private static boolean standsOn(int stage) {
		Hero walker = GameMap.player;
		int cell = ((walker.y + 18) >> 4) * Game.map.mapCols + ((walker.x + 8) >> 4);
		return Game.map.mapId == 0 && cell == Game.instance.nodeCells[stage - 1] && walker.facing >= 4;
	}

	private static boolean breakable(GameMap map, int r, int c) {
		for (int i = 0; i < map.breakableDecor.length; i++)
			if (map.decorLayer[r][c][1] - 1 == map.breakableDecor[i])
				return true;
		return false;
	}

	private static boolean open(GameMap map, int r, int c) {
		return !Sprite.isBlockedTile(c * 16 + 8, r * 16 + 8, false) && map.tileLayer[r][c][1] != 16
				&& (map.mapId != 0 || map.objectLayer[r][c][0] == 0);
	}

	// flood fill over open cells, through the portals of stage 6; on the world map it stops at nodes
	private static boolean[][] reach(GameMap map, int r0, int c0) {
		boolean[][] seen = new boolean[map.mapRows][map.mapCols];
		int[] queue = new int[map.mapRows * map.mapCols * 2];
		int head = 0, tail = 0;
		seen[r0][c0] = true;
		queue[tail++] = r0 * map.mapCols + c0;
		while (head < tail) {
			int t = queue[head++];
			for (int d = 0; d < 5; d++) {
				int nt = t;
				if (d < 4) {
					int r = t / map.mapCols + Game.directions[d][1], c = t % map.mapCols + Game.directions[d][0];
					if (!open(map, r, c) && !(map.mapId == 0 && map.objectLayer[r][c][0] > 0))
						continue;
					nt = r * map.mapCols + c;
				} else if (Game.commandState == 6) {
					for (int k = 0; k < Game.portals.length; k++)
						if (Game.portals[k][0] == t)
							nt = Game.portals[Game.portals[k][1]][0];
				}
				if (!seen[nt / map.mapCols][nt % map.mapCols]) {
					seen[nt / map.mapCols][nt % map.mapCols] = true;
					if (map.mapId != 0 || map.objectLayer[nt / map.mapCols][nt % map.mapCols][0] == 0)
						queue[tail++] = nt;
				}
			}
		}
		return seen;
	}

	// a reachable cell off the bomb's row and column, a few tiles away
	private static boolean canFlee(GameMap map, boolean[][] seen, int r, int c) {
		for (int rr = Math.max(0, r - 3); rr <= Math.min(map.mapRows - 1, r + 3); rr++)
			for (int cc = Math.max(0, c - 3); cc <= Math.min(map.mapCols - 1, c + 3); cc++)
				if (rr != r && cc != c && seen[rr][cc] && Math.abs(rr - r) + Math.abs(cc - c) <= 4)
					return true;
		return false;
	}
}
