package app.progress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import app.HeadlessDevice;

public class GameUtilsTest {

	private Font font;

	@Before
	public void setUp() {
		HeadlessDevice.start();
		GameUtils.deleteStore("RMS");
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	@Test
	public void dialogSplitsIntoPagesAndPortraitThenWrapsPerCharacter() {
		String[] parts = GameUtils.wrapText(font, "甲：出发吧我们|乙：小心。|1", 10000);
		assertArrayEquals(new String[] {"甲：出发吧我们", "乙：小心。", "1"}, parts);
		int w = font.charWidth('甲');
		assertArrayEquals(new String[] {"甲：出", "发吧我", "们"}, GameUtils.wrapText(font, parts[0], 3 * w));
	}

	@Test
	public void emptyPiecesStayAsBlankLines() {
		// help text: "...|" + "|操作说明" leaves a blank row; the shop's "|@|" a line "@"
		assertArrayEquals(new String[] {"道具", "", "操作", "@", "上限"},
				GameUtils.wrapText(font, "道具||操作|@|上限", 10000));
	}

	@Test
	public void splitDropsTheEmptyTokensOfALeadingSeparator() {
		assertArrayEquals(new String[] {"甲", "乙"}, GameUtils.split("|甲|乙", '|'));
		String[] levels = GameUtils.split("5|30@9|20%7|20", '%');
		assertEquals(2, levels.length);
		assertArrayEquals(new String[] {"9", "20"}, GameUtils.split(GameUtils.split(levels[0], '@')[1], '|'));
	}

	@Test
	public void randomIntIncludesBothBounds() {
		boolean[] seen = new boolean[9];
		for (int i = 0; i < 2000; i++) {
			seen[GameUtils.randomInt(0, 8)] = true; // out of range throws
		}
		assertTrue(seen[0] && seen[8]);
	}

	@Test
	public void recordRoundTripAndWipe() {
		assertNull(GameUtils.accessRecord(true, null, "SMS2"));
		GameUtils.accessRecord(false, new byte[] {1, 2}, "SMS2");
		GameUtils.accessRecord(false, new byte[] {7}, "PAID");
		GameUtils.accessRecord(false, new byte[] {3, 4, 5}, "SMS2");
		assertArrayEquals(new byte[] {3, 4, 5}, GameUtils.accessRecord(true, null, "SMS2"));
		assertArrayEquals(new byte[] {7}, GameUtils.accessRecord(true, null, "PAID"));
		GameUtils.deleteStore("RMS");
		assertNull(GameUtils.accessRecord(true, null, "SMS2"));
	}

	@Test
	public void transformedRegionPartlyOutsideTheImageKeepsTheCallersClip() {
		Image src = Image.createRGBImage(new int[] {0xffff0000, 0xff0000ff}, 2, 1, false);
		Image dst = Image.createImage(4, 1);
		Graphics g = dst.getGraphics();
		g.setClip(0, 0, 3, 1);
		// the region is the blue pixel and one pixel past the image; mirrored, blue goes right
		GameUtils.drawRegionFrame(g, src, 1, 0, 1, 0, 2, 1, 2);
		assertEquals(3, g.getClipWidth());
		int[] rgb = new int[4];
		dst.getRGB(rgb, 0, 4, 0, 0, 4, 1);
		assertArrayEquals(new int[] {0xffffffff, 0xffffffff, 0xff0000ff, 0xffffffff}, rgb);
	}
}
