package app.game;

import static org.junit.Assert.assertEquals;

import app.HeadlessDevice;
import app.progress.SaveProgress;
import entity.Hero;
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

	/** Issue 10: the shop lists its 13 options, scrolls round, and asks billing for the chosen slot. */
	@Test
	public void shopOpensFromItsPromptScrollsAndRequestsTheChosenSlot() throws Exception {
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
		// the prompt that leads back to the shop after a purchase opens it on a confirm
		HeadlessDevice.serially(() -> Game.instance.showMessage(12, -1, 15));
		HeadlessDevice.tap(-5);
		assertEquals(15, Game.getScreenId());
		Image frame = Image.createImage(240, 320);
		Game.instance.paint(frame.getGraphics());

		int row = HeadlessDevice.field("tick").getInt(Game.instance);
		for (int i = 0; i <= row; i++)
			HeadlessDevice.tap(-1);
		assertEquals("up from the first row wraps to the last", 12, HeadlessDevice.field("tick").getInt(Game.instance));
		Game.instance.paint(frame.getGraphics());
		HeadlessDevice.tap(-5);
		HeadlessDevice.waitFor(1, () -> Game.getScreenId() == 14 && !gameData.ready);
		HeadlessDevice.tap(-5);
		assertEquals(15, Game.getScreenId());
		HeadlessDevice.tap(-2);
		HeadlessDevice.tap(-2);
		assertEquals("down from the last row wraps to the first", 1, HeadlessDevice.field("tick").getInt(Game.instance));
		HeadlessDevice.tap(-5);
		HeadlessDevice.waitFor(1, () -> Game.getScreenId() == 14 && !gameData.ready);
		// row 12 gives slot 14, row 1 slot 3
		assertEquals(Arrays.asList(14, 3), asked);
	}
}
