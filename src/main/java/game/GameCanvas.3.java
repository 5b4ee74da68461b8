/*
 * Runs the game screen as a state machine: changeScreen frees the images owned by the screen being
 * left, stores that screen's id in returnScreen, then sets up the screen being entered. The
 * per-frame helpers advance blocks, bombs, effects, enemies and the bonus held in shared static
 * fields. updateGame ends a round and picks the next screen from mode and gameLevel. loadGame and
 * saveGame keep the hero's static Actor2 state in one record, using a fixed field order that both
 * must share. The help and info screens draw a bordered panel once into an offscreen image and
 * reuse it.
 */
package game;

import util.GameUtil;

import cn.valnevel.app.GameMIDlet;

import enemy.Actor;
import enemy.Actor2;
import enemy.Bomb;
import enemy.Bonus;
import enemy.Enemy;
import enemy.Enemy2;
import enemy.Sprite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import ui.CommandlessCanvas;

public final class GameCanvas extends CommandlessCanvas implements Runnable {

	/**
	 * Progress code shared across the game; -2 and -3 are turned into 3 and 4 by both updateGame
	 * and saveGame.
	 */
	public static byte mode;
	/**
	 * Id of the current screen; changeScreen is its only writer here, and getCurrentScreen exposes
	 * it.
	 */
	private static byte screenState;
	/**
	 * After changeScreen this holds the id of the screen just left; entering screen 9 checks it.
	 */
	private static byte returnScreen;
	private int menuIndex;
	/**
	 * Incremented on every nextTutorialStep call.
	 */
	public byte tutorialStep;

	public static Enemy[] actors;

	public static Enemy2[] blocks;

	public static Bomb[] blocks2;

	public static Bonus bonus;

	public static Actor2 hero;

	public static Level map;

	public static Vector bombs;

	public static Font font;// 游戏字体

	private Image toolImage;

	public Image bombImage;
	public Image lightImage;
	public Image blastImage;
	private Image mapImage;
	
	private Image backgroundImage;// 帮助背板
	private Image background;

	private Image girlImage;// 女孩
	private Image backImage;
	private Image backTile;
	private Image pointerImage;
	
	private Image pathImage;

	private int pageIndex;

	/**
	 * True only after loadGame found a saved record.
	 */
	private boolean hasSavedGame = false;

	/**
	 * Reset to 0 on every screen change.
	 */
	public static int tick = 0;
	private int dialogTick = 0;
	
	private boolean isPlaying;
	public static boolean soundEnabled = true;
	public static boolean tutorialActive = false;
	private static Player[] audioPlayers;

	/**
	 * remoteBombSeen marks that an effect of type 1 was seen during the current updatePlacedBombs pass; detonateHint
	 * stays true while such effects keep appearing and drops on the first pass without one.
	 */
	private boolean detonateHint;
	private boolean remoteBombSeen;

	private Image overlayImage;

	private int highlightColor = 0xFFFF00;
	private int[] textColors = new int[] { 0xFFFF00, 0xFF0000, 0x00FF00, 0xFFFFFF, 0x00FFFF,
			0xFF00FF, };
	/**
	 * Counts enemies removed by updateSprites after they reach state 6.
	 */
	private byte deadCount;
	private short shakeTimer;
	
	private static boolean bossDefeated;
	/**
	 * While true, updateSprites shakes the map and skips normal enemy and bonus handling.
	 */
	public boolean mapShaking = false;

	private String[] helpLines;
	private String contactInfo = "|示例游戏|工作室|客服电话:|000-00000000|客服邮箱:|service|@mail.example";

	/**
	 * These three are always reset together by clearTileData.
	 */
	private byte[][] cellItems;
	byte gameLevel;
	private byte placedCount = 0;
	private byte[] placedPerType;
	/**
	 * Shake steps that cycle through 0 to 4; animX starts at 2 so the two axes stay out of step.
	 */
	private byte animX = 2;
	private byte animY = 0;
	private String[][] dialogLines;
	private int lineIndex;
	private int charIndex;
	private byte lineOffset = 4;

	private String[] menuItems;// 选项
	private byte volumeLevel;

	private String hintText;

	private int visitedLevels;

	private String infoText;
	private boolean active = true;
	private Actor2 actor;
	private int cursorX;
	private int cursorY;
	private byte prevVolumeLevel;

	/**
	 * Cleanup runs first, keyed on the old screen, and setup runs second, keyed on the new one.
	 * When leaving 7 for 18 in mode 1, the method returns before screenState changes, so the
	 * screen stays 7 and loadDialog takes over.
	 */
	private void changeScreen(byte screen) {
		// 离开当前画面时释放资源
		switch (screenState) {
			case 2 :

				switch (screen) {
					case 15 :
						menuIndex = 0;
						break;
				}
				break;
			case 10 :

				backTile = null;
				background = null;
				girlImage = null;

				break;
			case 5 :// 帮助

				helpLines = null;
				menuItems = null;
				backgroundImage = null;

				backTile = null;
				background = null;
				break;
			case 7 :
				switch (screen) {
					case 18 :

						releaseImages();

						if (mode == 1) {
							loadDialog();
							clearTileData();
							return;
						}
						if (isPlaying) {
							tutorialActive = false;
							isPlaying = false;
							clearTileData();
						}
						break;
				}
				break;
			case 15 :
				switch (screen) {
					case 2 :
						helpLines = null;
						menuItems = null;
						backgroundImage = null;
						infoText = null;
						break;
				}
				break;
			case 9 :
				mapImage = null;
				setPlayerState(hero, 5);
				break;
			case 16 :

				actor = null;
				pointerImage = null;
				pathImage = null;
				break;
		}
		// Must be copied before screenState is overwritten, or the old screen id would be lost.
		returnScreen = screenState;
		screenState = screen;
		resetKeys();
		// 进入新画面
		switch (screen) {

			// Entering 9 from 11 also drops the dialog images; both branches return early after
			// resetting tick and repainting.
			case 9 :
				switch (returnScreen) {
					case 11 :
						backTile = null;
						background = null;
						girlImage = null;

						tick = 0;
						repaint();
						return;
					default :
						tick = 0;
						repaint();
						return;
				}

			case 15 :
				infoText = buildSkillNotice().toString();
				break;
			case 16 :
				releaseImages();
				break;
			// The map image is loaded only once and kept, and a hint is picked at random from the
			// list split on the bar character.
			case 18 :
				menuIndex = 0;
				dialogTick = 0;

				if (mapImage == null) {
					mapImage = GameUtil.loadImage("/map/1.png");
				}

				// 随机选一条提示
				String hintList =
						"|超级圣光可炸毁威力内所有障碍物的可怕武器|炸毁障碍物有可能获得道具|拥有脚踢后可踢飞脚下的所有圣光炸弹|透视镜可看到所有隐藏的道具|拥有穿墙术后可穿越所有障碍物";
				String[] hints = GameUtil.split(hintList, '|');
				hintText = hints[GameUtil.random(0, hints.length - 1)];

				break;
		}

		// Reached by every path that does not return early.
		tick = 0;
		repaint();
	}

	public static byte getCurrentScreen() {
		return screenState;
	}

	/**
	 * Does nothing when sound is off, and a player that is already STARTED is not restarted. Any
	 * failure, including a null array or a bad index, is caught and logged, so a sound error never
	 * stops the game.
	 */
	public static void playSound(int index) {
		if (!soundEnabled) {
			return;
		}
		try {
			if (audioPlayers[index].getState() != Player.STARTED) {
				audioPlayers[index].start();
				System.out.print("\u58F0\u97F3\u64AD\u653E" + index);
			}
		} catch (Exception ex) {
			System.out.println("\u58F0\u97F3\u64AD\u653E\u5931\u8D25:" + index);
		}
	}

	/**
	 * Blocks in phase 3 are skipped. An exception from one block is swallowed and ends the whole
	 * pass for this frame.
	 */
	private static void updateMonsters() {

		try {
			if (GameUtil.countOf(blocks) > 0) {
				for (int i = 0; i < blocks.length; i++) {
					if (blocks[i] != null && blocks[i].phase != 3) {

						blocks[i].update();
					}
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Unlike updateMonsters, this has no catch, so an exception from a bomb reaches the caller.
	 */
	private static void updateBombs() {
		if (GameUtil.countOf(blocks2) > 0) {
			for (int i = 0; i < blocks2.length; i++) {
				if (blocks2[i] != null) {
					blocks2[i].update();
				}
			}
		}
	}

	/**
	 * Removing an expired effect decrements i so the element shifted into its slot is not skipped.
	 * Only effects flagged counted lower Actor2.effectCount. The frame check still runs on an
	 * effect removed in the same pass.
	 */
	private void updatePlacedBombs() {
		try {
			for (int i = 0; i < bombs.size(); i++) {
				Actor bomb = (Actor) bombs.elementAt(i);
				if (!remoteBombSeen && bomb.effectType == 1) {
					detonateHint = true;
					remoteBombSeen = true;
				}

				if (bomb.lifeTime <= 0) {
					if (bomb.counted) {
						Actor2.effectCount--;
					}
					bombs.removeElementAt(i);
					i--;
				} else {
					bomb.update();
				}
				if (bomb.frame >= 80 && bomb.loopMode != 1) {
					bomb.finish();
				}
			}
			if (!remoteBombSeen) {
				detonateHint = false;
			}
			remoteBombSeen = false;

			// A bonus in state 4, step 2 returns to state 0 only when no type-5 effect is left.
			if (bonus != null && bonus.state == 4 && bonus.step == 2) {
				for (int i = 0; i < bombs.size(); i++) {
					Actor bomb = (Actor) bombs.elementAt(i);
					if (bomb.effectType == 5) {
						return;
					}
				}

				bonus.setState((byte) 0);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Keeps drawing random colors until one differs from the current highlight; the six entries
	 * are distinct, so the loop ends.
	 */
	public final void nextTutorialStep() {

		tutorialStep++;
		int v = 0;
		// 换一个与当前不同的颜色
		while (highlightColor == (v = textColors[GameUtil.random(0, textColors.length - 1)])) {
		}
		highlightColor = v;
	}

	private void paintWorld(Graphics graphics) {
		try {
			drawWorld(graphics);
			drawTiles(graphics);

			Sprite[] entries;
			if (bonus != null) {
				// One slot is reserved beyond enemies and effects, plus a second when a bonus
				// exists. buildDrawList must fill every slot, because a null entry would throw on
				// render and the catch would skip the HUD.
				entries = new Sprite[2 + GameUtil.countOf(actors) + bombs.size()];
			} else {
				entries = new Sprite[1 + GameUtil.countOf(actors) + bombs.size()];
			}

			buildDrawList(entries);
			for (int i = 0; i < entries.length; i++) {
				entries[i].render(graphics);
			}

			drawHud(graphics);
		} catch (Exception e) {
		}
	}

	/**
	 * Ends a round. Item timers count down, except slot 7 and in modes 1, -2 and -3, before the
	 * partner and mode checks below.
	 */
	private void updateGame() {

		clearTileData();
		isPlaying = false;
		active = true;
		if (mode != 1 && mode != -2 && mode != -3) {
			for (int v = 0; v < Actor2.itemTimers.length; v++) {
				if (v != 7 && Actor2.itemTimers[v] > 0) {
					Actor2.itemTimers[v]--;
				}
			}
		}

		// Partner 1 switches to 3 once item 5 is gone, timer 5 is 0 and timer 6 is -1; partner 3
		// switches back under the mirrored condition.
		switch (Actor2.partner) {
			case 1 :
				if (!Actor2.items[5] && Actor2.itemTimers[5] == 0
						&& Actor2.itemTimers[6] == -1) {
					Actor2.partner = 3;
				}
				break;
			case 3 :
				if (!Actor2.items[6] && Actor2.itemTimers[6] == 0
						&& Actor2.itemTimers[5] == -1) {
					Actor2.partner = 1;
				}
				break;
		}

		switch (mode) {
			// Modes -3 and -2 become 4 and 3, and control goes to loadDialog instead of a screen
			// change.
			case -3 :

				overlayImage = null;
				girlImage = null;
				backTile = null;
				background = null;
				
				mode = 4;

				loadDialog();
				return;
			case -2 :

				overlayImage = null;
				girlImage = null;
				backTile = null;
				background = null;
				
				mode = 3;

				loadDialog();
				return;
			case 1 :
			
				overlayImage = null;
				girlImage = null;
				backTile = null;
				background = null;
				
				break;
		}

		// Level 20 in mode 20 starts the ending: stage art is freed, dialog counters are reset and
		// screen 6 opens.
		if (gameLevel == 20
				 && mode == 20)
				 {
			 
			bossDefeated = true;

			backImage = null;
			bombImage = null;
			lightImage = null;
			blastImage = null;
			
			charIndex = 0;
			lineIndex = 0;
			pageIndex = 0;
			
			menuIndex = 0;
			lineOffset = 4;

			// 结局对话，最后一段是女孩图片的编号
			String story = "克莱尔:呜呜,里奇特你终于回来了!" + '|' + "里奇特:说好不担心我的么,大小姐!"
					+ '|' + "艾丽卡:嗯...平安回来就好!" + '|' + "剧终!" + '|';
			String[] parts = GameUtil.split(story, '|');
			// Every segment but the last becomes a dialog page wrapped to 176 pixels; the last
			// segment is spliced into the girl image path.
			dialogLines = new String[parts.length - 1][];
			for (int i = 0; i < dialogLines.length; i++) {
				dialogLines[i] = GameUtil.wrapText(font, parts[i], 176);
			}

			if (girlImage == null) {
				girlImage = GameUtil.loadImage("/png/girl" + parts[parts.length - 1] + ".png");
			}

			buildBackground();

			changeScreen((byte) 6);
			return;

		}

		// Otherwise item 3 is cleared and the next stage screen (18) opens.
		Actor2.items[3] = false;

		changeScreen((byte) 18);
	}

	private void updateSprites() {
		// Enemies that reach state 6 are nulled and counted, so later code must allow null slots.
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null) {
				actors[i].update();

				if (actors[i].state == 6) {
					actors[i] = null;
					deadCount++;
				}
			}
		}
		// Each tick the map shifts by the current step values; animY goes 1, 2, 3, 4, 0 and so on.
		// At tick 100 a kind-9 bonus appears at 160,160 (10 << 4), and after tick 150 the mode
		// ends and only the last step values are subtracted.
		if (mapShaking) {
			shakeTimer++;

			animX++;
			animX = animX > 4 ? (byte) 0 : animX;

			animY++;
			animY = animY > 4 ? (byte) 0 : animY;

			// 地图抖动
			map.offsetX += animX;
			map.offsetY += animY;

			if (shakeTimer == 100) {
				bonus = new Bonus(10 << 4, 10 << 4, (byte) 9);
				return;
			}
			if (shakeTimer > 150) {
				shakeTimer = 0;
				mapShaking = false;
				map.offsetX -= animX;
				map.offsetY -= animY;

				return;
			}
			return;
		}

		// A bonus in state 6 is dropped. In mode 20, any kind except 9 starts the shake, so the
		// kind-9 bonus spawned by the shake cannot restart it.
		if (bonus != null) {
			if (bonus.state == 6) {
				if (mode == 20 && bonus.kind != 9) {
					bonus = null;

					mapShaking = true;
					shakeTimer = 0;
					
					return;
				}
				bonus = null;
				return;
			}
			bonus.update();
		}

	}

	/**
	 * Shuts the app down before notifying destruction, then clears the static instance.
	 */
	private static void exitGame() {
		GameMIDlet.instance.shutdown();
		GameMIDlet.instance.notifyDestroyed();
		GameMIDlet.instance = null;
	}


	private void loadGame() {// true读取

		// With no record, defaults are set and hasSavedGame stays false.
		byte[] data = GameUtil.accessRecord(true, null, "SMS2");
		if (data == null) {
			// 没有存档，使用初始值
			mode = 1;

			cursorX = 32;
			cursorY = 29;
			gameLevel = 1;

			Actor2.lives = 3;
			Actor2.bombRange = 1;
			Actor2.extraBombs = 0;
			Actor2.speedLevel = 0;
			Actor2.skillLevel = 1;
			Actor2.health = Actor2.maxHealth;
			Actor2.partner = 0;

			hasSavedGame = false;
			bossDefeated = false;
			visitedLevels = 0;
			active = true;
			return;
		}
		// Fields are read in exactly the order saveGame writes them; a read error leaves the
		// fields read so far set and the rest unchanged.
		hasSavedGame = true;
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);

		try {

			mode = dis.readByte();
			active = dis.readBoolean();
			cursorX = dis.readInt();
			cursorY = dis.readInt();
			gameLevel = dis.readByte();
			Actor2.lives = dis.readShort();
			Actor2.bombRange = dis.readByte();
			Actor2.extraBombs = dis.readByte();
			Actor2.speedLevel = dis.readByte();
			Actor2.skillLevel = dis.readByte();
			Actor2.health = dis.readByte();
			Actor2.partner = dis.readByte();

			for (int v = 0; v < Actor2.items.length; v++) {
				Actor2.items[v] = dis.readBoolean();
			}

			bossDefeated = dis.readBoolean();

			visitedLevels = dis.readInt();
			for (int v = 0; v < Actor2.itemTimers.length; v++) {
				Actor2.itemTimers[v] = dis.readByte();
			}

			Actor2.currentItem = dis.readByte();

			for (int v = 0; v < Actor2.unlocked.length; v++) {
				Actor2.unlocked[v] = dis.readBoolean();
			}

			bais.close();
			dis.close();
		} catch (Exception ex) {

		}
	}

	// 存档

	public final void saveGame() {
		// Lives at or below zero are restored to 3 before saving. When mode and gameLevel are both
		// 1, all items and timers are cleared.
		if (Actor2.lives <= 0) {
			Actor2.lives = 3;
		}

		if (mode == 1 && mode == gameLevel) {
			for (int v = 0; v < Actor2.itemTimers.length; v++) {
				Actor2.itemTimers[v] = 0;
			}
			for (int v = 0; v < Actor2.items.length; v++) {
				Actor2.items[v] = false;
			}

		}

		// Pending modes -3 and -2 are stored as 4 and 3, each using up one count of timer 1 or
		// timer 0.
		switch (mode) {
			case -3 :
				mode = 4;

				if (Actor2.itemTimers[1] > 0) {
					Actor2.itemTimers[1]--;
				}
				break;
			case -2 :

				mode = 3;

				if (Actor2.itemTimers[0] > 0) {
					Actor2.itemTimers[0]--;
				}
				break;
			case 0 :
				// In mode 0 with tutorialActive, timer 5 at 1 drops the partner.
				if (tutorialActive && Actor2.itemTimers[5] == 1) {
					Actor2.partner = 0;
					Actor2.itemTimers[5] = 0;
				}
				break;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// Changing this order or any field width breaks loadGame for both new and existing
			// records.
			dos.writeByte(mode);
			dos.writeBoolean(active);
			dos.writeInt(cursorX);
			dos.writeInt(cursorY);

			dos.writeByte(gameLevel);
			dos.writeShort(Actor2.lives);
			dos.writeByte(Actor2.bombRange);
			dos.writeByte(Actor2.extraBombs);

			dos.writeByte(Actor2.speedLevel);
			dos.writeByte(Actor2.skillLevel);
			// A health of 0 is saved as full health.
			if (Actor2.health == 0) {
				Actor2.health = Actor2.maxHealth;
			}
			dos.writeByte(Actor2.health);
			dos.writeByte(Actor2.partner);

			for (int v = 0; v < Actor2.items.length; v++) {
				dos.writeBoolean(Actor2.items[v]);
			}

			dos.writeBoolean(bossDefeated);
			dos.writeInt(visitedLevels);

			for (int v = 0; v < Actor2.itemTimers.length; v++) {
				dos.writeByte(Actor2.itemTimers[v]);
			}
			dos.writeByte(Actor2.currentItem);
			for (int v = 0; v < Actor2.unlocked.length; v++) {
				dos.writeBoolean(Actor2.unlocked[v]);
			}
			baos.close();
			dos.close();
		} catch (Exception ex) {
		}
		GameUtil.accessRecord(false, baos.toByteArray(), "SMS2");
	}

	private void gotoVolume() {
		// Stores volumeLevel in prevVolumeLevel before opening screen 12. The 146x163 panel is built
		// only when none exists yet.
		prevVolumeLevel = volumeLevel;

		if (backgroundImage == null) {
			if (backImage == null) {
				backImage = GameUtil.loadImage("/png/help/back1.png");
			}

			backgroundImage = Image.createImage(146, 163);

			drawHelpPanel();
		}
		changeScreen((byte) 12);
	}

	/**
	 * Loads the tool sheet and panel on first use, wraps the help text to 116 pixels and opens
	 * screen 5; leaving screen 5 frees this text and the panel.
	 */
	private void gotoInfo() {
		returnScreen = screenState;
		menuIndex = 0;

		if (toolImage == null) {
			toolImage = GameUtil.loadImage("/png/tool.png");

		}

		if (backgroundImage == null) {
			if (backImage == null) {
				System.out.print("gotoVolume back1.png");
				backImage = GameUtil.loadImage("/png/help/back1.png");

			}

			backgroundImage = Image.createImage(146, 163);

			drawHelpPanel();
		}

		String helpText = "正义和邪恶的较量，圣光与吸血鬼的战斗。拯救村庄，消灭邪恶的不死族。是爱情和仁义更胜一筹，还是邪恶和混沌魔高一丈，一切尽在《耀光骑士团》道具解释：|cC可以穿越或停留在可炸毁的障碍物中|dD碰到炸弹时将炸弹踢向前方，碰到障碍物停止|eE按5键将脚下的圣光炸弹向前方投掷2格|fF增加血量|gG可以看到障碍物中隐藏的道具|hH放置后按7键立即爆炸|iI怪物踩到爆炸，主角踩到不爆|jJ升级技能用品|kK能穿透所有可炸毁障碍物|lL一次性放出所有能放出的圣光炸弹|"
				+ "|操作说明：|手机键：2上8下4左6右7炸弹爆炸|左软键：确定|右软键：返回|" + contactInfo;

		helpLines = GameUtil.wrapText(font, helpText, 116);
		changeScreen((byte) 5);
	}

	/**
	 * Builds the panel from backImage pieces: a 32x32 corner, a 16-pixel edge strip at source
	 * offset 16 and a 16x16 centre tile at 16,16.
	 */
	private void drawHelpPanel() {
		Graphics g = backgroundImage.getGraphics();
		// 四角

		GameUtil.drawRegion(g, backImage, 0, 0, 0, 0, 32, 32);

		// The same corner piece is drawn with transform codes 2, 1 and 3 for the other three
		// corners.
		GameUtil.drawTransformedRegion(g, backImage, backgroundImage.getWidth() - 32, 0, 0, 0, 32, 32,
				2);

		GameUtil.drawTransformedRegion(g, backImage, 0, backgroundImage.getHeight() - 32, 0, 0, 32,
				32, 1);

		GameUtil.drawTransformedRegion(g, backImage, backgroundImage.getWidth() - 32,
				backgroundImage.getHeight() - 32, 0, 0, 32, 32,
				3);

		// 上下边
		for (int i = 0; i < (backgroundImage.getWidth() - 64) / 16 + 1; i++) {
			GameUtil.drawRegion(g, backImage, 32 + (i << 4), 0, 16, 0, 16, 32);
			GameUtil.drawTransformedRegion(g, backImage, 32 + (i << 4), backgroundImage.getHeight()
					- 32, 16, 0, 16, 32, 1);
		}
		// 左右边
		for (int i = 0; i < (backgroundImage.getHeight() - 64) / 16 + 1; i++) {
			GameUtil.drawRegion(g, backImage, 0, 32 + (i << 4), 0, 16, 32, 16);
			GameUtil.drawTransformedRegion(g, backImage, backgroundImage.getWidth() - 32, 32 + (i << 4),
					0, 16, 32, 16, 2);
		}

		// 中间
		for (int i = 0; i < (backgroundImage.getHeight() - 64) / 16 + 1; i++) {
			for (int j = 0; j < (backgroundImage.getWidth() - 64) / 16 + 1; j++) {
				GameUtil.drawRegion(g, backImage, 32 + (j << 4), 32 + (i << 4), 16, 16,
						16, 16);
			}
		}

	}

	/**
	 * Drops the per-stage cell data; updateGame calls this at the start of every round.
	 */
	private void clearTileData() {
		cellItems = null;
		placedCount = 0;
		placedPerType = null;
	}

}
