package entity;

import static org.junit.Assert.assertEquals;

import app.HeadlessDevice;
import app.game.Game;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 23: bullets and monsters in stage 1, stepped as the game steps them. */
public class EntityFaultTest {

	@BeforeClass
	public static void startGame() {
		HeadlessDevice.startGame();
		HeadlessDevice.playFirstStage();
	}

	/** Find 5: up at the left edge, down at the right edge, sideways at the bottom edge. */
	@Test
	public void aBulletAlongAMapEdgeFliesOn() {
		HeadlessDevice.serially(() -> {
			int w = Game.map.mapPixelWidth, h = Game.map.mapPixelHeight;
			int[][] shots = { { 2, 100, 2, 52, 0 }, { w - 3, 100, w - 3, 148, 1 }, { 100, h - 3, 52, h - 3, 2 } };
			for (int[] s : shots) {
				Bullet bullet = new Bullet(Game.sprites[0], s[0], s[1], s[2], s[3], (byte) s[4], (byte) 3);
				bullet.paint(Image.createImage(240, 320).getGraphics());
				assertEquals("direction " + s[4], 0, bullet.facing);
			}
		});
	}

	/** Find 6: a blast that reaches the guard's tile hurts an enemy in it once, not every frame. */
	@Test
	public void aBlastOnTheGuardHurtsAnEnemyOnce() {
		HeadlessDevice.serially(() -> {
			Enemy enemy = Game.sprites[0];
			int tile = Sprite.tileIndex(enemy.x + enemy.width - 8, enemy.y + Enemy.spriteHeights[enemy.variant] - 8);
			Monster bomb = new Monster(tile, (byte) 0, (byte) 1, false);
			Game.boss = new Boss(bomb.x, 0, (byte) 9);
			Game.boss.y = bomb.y + 8 - Game.boss.image.getHeight();
			byte stock = enemy.health;
			bomb.detonate();
			for (int i = 0; i < 3; i++)
				bomb.reset();
			int hits = stock - enemy.health;
			enemy.health = stock;
			Game.boss = null;
			assertEquals(1, hits);
		});
	}
}
