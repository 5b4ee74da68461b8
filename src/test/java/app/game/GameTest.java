package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.HeadlessDevice;
import app.progress.SaveProgress;
import entity.Enemy;
import entity.Hero;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import sms.SmsBilling;

public class GameTest {

	@BeforeClass
	public static void startGame() {
		HeadlessDevice.startGame();
	}

	@After
	public void backToTitle() {
		SmsBilling.service = new SmsBilling();
		HeadlessDevice.toTitle();
	}

	@Test
	public void bootsThroughLogoSplashAndCoverAndAKeyOpensTheMenu() {
		// logo, splash, the blank step, the cover, its loading; then fire: the title menu
		assertEquals("-3 -2 -1 1 3 7", HeadlessDevice.boot);
	}

	/**
	 * Issues 10 and 16: the right soft key in play opens the shop, which lists its 13 options,
	 * scrolls round, asks billing for the chosen slot and goes back to play by the same key.
	 */
	@Test
	public void shopOpensFromPlayScrollsRequestsTheChosenSlotAndGoesBack() throws Exception {
		HeadlessDevice.playFirstStage();
		final Vector<Integer> asked = new Vector<Integer>();
		SmsBilling.service = new SmsBilling() {
			public boolean pay(int slot) {
				asked.addElement(slot);
				return false;
			}
		};
		SaveProgress gameData = (SaveProgress) HeadlessDevice.field("gameData").get(Game.instance);
		gameData.records[16] = 0;
		Arrays.fill(Hero.itemCounts, (byte) 0);
		Game.scriptMode = false; // as the tutorial's last step leaves it
		HeadlessDevice.tap(-7);
		assertEquals(15, Game.getScreenId());
		HeadlessDevice.frame();

		int row = HeadlessDevice.field("tick").getInt(Game.instance);
		for (int i = 0; i <= row; i++)
			HeadlessDevice.tap(-1);
		assertEquals("up from the first row wraps to the last", 12, HeadlessDevice.field("tick").getInt(Game.instance));
		HeadlessDevice.frame();
		HeadlessDevice.tap(-5);
		HeadlessDevice.waitFor(30, () -> Game.getScreenId() == 14 && !gameData.ready);
		HeadlessDevice.tap(-5);
		assertEquals(15, Game.getScreenId());
		HeadlessDevice.tap(-2);
		HeadlessDevice.tap(-2);
		assertEquals("down from the last row wraps to the first", 1, HeadlessDevice.field("tick").getInt(Game.instance));
		HeadlessDevice.tap(-5);
		HeadlessDevice.waitFor(30, () -> Game.getScreenId() == 14 && !gameData.ready);
		// row 12 gives slot 14, row 1 slot 3
		assertEquals(Arrays.asList(14, 3), asked);
		HeadlessDevice.tap(-5);
		HeadlessDevice.tap(-7);
		assertEquals(2, Game.getScreenId());
	}

	/** Issue 21: tool shares whose whole-number caps fall short of the level's quota still fill it. */
	@Test(timeout = 60000)
	public void toolSharesOfAQuarterEachStillFillTheLevelsQuota() throws Exception {
		HeadlessDevice.playFirstStage();
		HeadlessDevice.field("toolTable").set(Game.instance, new byte[][] { { 5, 25 }, { 9, 25 }, { 8, 25 } });
		HeadlessDevice.field("placedPerTool").set(Game.instance, new byte[4]);
		HeadlessDevice.field("cells").set(Game.instance, new byte[Game.map.decorLayer.length][Game.map.decorLayer[0].length]);
		HeadlessDevice.field("toolsPlaced").setByte(Game.instance, (byte) 0);
		Method placeTools = Game.class.getDeclaredMethod("placeTools");
		placeTools.setAccessible(true);
		placeTools.invoke(Game.instance); // as loading step 13 places a level's tools
		assertEquals(10, HeadlessDevice.field("toolsPlaced").getByte(Game.instance));
	}

	/** Issue 13: the enemies of a stage are drawn in the play frame. */
	@Test
	public void aLiveEnemyIsDrawnInThePlayFrame() {
		HeadlessDevice.playFirstStage();
		Enemy enemy = Game.sprites[0];
		int[] drawn = new int[16 * 16], without = new int[16 * 16];
		HeadlessDevice.serially(() -> {
			int x = enemy.x - Game.map.cameraX, y = enemy.y - Game.map.cameraY + GameMap.topMargin;
			Image frame = Image.createImage(240, 320);
			Game.instance.paint(frame.getGraphics());
			frame.getRGB(drawn, 0, 16, x, y, 16, 16);
			Game.sprites[0] = null;
			Game.instance.paint(frame.getGraphics());
			frame.getRGB(without, 0, 16, x, y, 16, 16);
			Game.sprites[0] = enemy;
		});
		assertFalse(Arrays.equals(drawn, without));
	}

	/** Issue 14: a volume above 0 confirmed on the sound screen goes back, and keys still work. */
	@Test
	public void confirmingAVolumeAboveZeroGoesBackToTheMenuAndTheGameGoesOn() throws Exception {
		HeadlessDevice.playFirstStage();
		HeadlessDevice.serially(() -> Game.instance.hideNotify()); // as the phone pauses it: the menu
		HeadlessDevice.tap(-2);
		HeadlessDevice.tap(-5); // row 1: sound
		assertEquals(12, Game.getScreenId());
		HeadlessDevice.field("volumeLevel").setByte(Game.instance, (byte) 2);
		HeadlessDevice.tap(-4); // louder
		HeadlessDevice.tap(-5);
		assertEquals(4, Game.getScreenId());
		assertTrue(Game.musicOn);
		HeadlessDevice.tap(-1);
		HeadlessDevice.tap(-1);
		HeadlessDevice.tap(-5); // from row 1 up to row 4: back to play
		assertEquals(2, Game.getScreenId());
	}

	/** Issue 15: a refused revive goes back to the revive screen, which paints page 0 again. */
	@Test
	public void aRefusedReviveGoesBackToTheReviveScreenWhichPaintsAndRestarts() throws Exception {
		HeadlessDevice.playFirstStage();
		SaveProgress gameData = (SaveProgress) HeadlessDevice.field("gameData").get(Game.instance);
		Arrays.fill(Hero.itemCounts, (byte) 1); // every tool held: the offer is 3 lives, page 0 one line
		HeadlessDevice.serially(() -> Game.instance.showLoseScreen()); // as the last life is lost
		HeadlessDevice.tap(-1); // page 0 shown whole
		HeadlessDevice.tap(-1); // page 1
		HeadlessDevice.tap(-1); // shown whole
		HeadlessDevice.tap(-5); // buy: billing answers unpaid
		assertTrue(HeadlessDevice.waitFor(30, () -> Game.getScreenId() == 14 && !gameData.ready));
		HeadlessDevice.tap(-5);
		assertEquals(11, Game.getScreenId());
		HeadlessDevice.frame();
		HeadlessDevice.frame();
		HeadlessDevice.tap(-7); // restarts the stage with 3 lives
		assertTrue(HeadlessDevice.waitFor(30, () -> Game.getScreenId() == 2));
		assertEquals(3, Hero.lives);
	}
}
