/*
 * Runs the game screen as a Canvas: static fields such as hero, level, monsters and commandState
 * are shared with the static helpers and with other classes, and screen changes go through
 * changeScreen with a byte state code. Images load lazily, so each is fetched only while its field
 * is null. Dialog text is read from UTF resources and wrapped into pages. Purchases follow a fixed
 * order: requestAction validates the option and records the slot, applyMenuChoice applies the
 * effect for gameData.slot, and the result is shown with showMessage. Bombs are placed by
 * tryPlaceBomb, which appends them as Monster entries to monsters.
 */
package app.game;

import app.progress.GameUtils;
import app.progress.SaveProgress;
import entity.Hero;
import entity.Monster;
import entity.Sprite;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
	public static Hero hero;
	/** 游戏地图管理 */
	public static GameMap level;
	/** 游戏命令状态，对应关卡 */
	public static byte commandState;
	/**
	 * In state 15 this selects which option (0 to 12) requestAction validates; most screen changes
	 * reset it to 0.
	 */
	private int tick;
	/** 当前状态机，游戏状态 */
	private static byte state;
	/** 菜单状态模式 */
	private static byte menuState;
	/**
	 * Holds Monster entries; tryPlaceBomb both checks existing ones against the hero's tile and
	 * appends new bombs here.
	 */
	public static Vector monsters;
	/** 显示文字字体定义 */
	public static Font font;

	/** 数字资源 */
	private Image digitImage;
	/** 游戏炸弹 */
	public Image bombImage;
	/** 光柱炸弹效果 */
	public Image lightImage;
	public Image blastImage;
	/** 菜单背景资源 */
	private Image menuImage;

	/** 地图背景资源 */
	private Image mapImage;
	private Image groundImage;
	/** 提示框背景 */
	private Image panelImage;
	/** 对话人物图片资源 */
	private Image girlImage;
	private Image borderImage;
	private Image[] frameImages = new Image[4];
	private Image overlayImage;
	/** 单行文字行高 */
	private int lineHeight;
	/** 计数 */
	private int blinkFrame;

	/**
	 * Rows of {tile index, value}; tryPlaceBomb only compares column 0 with the hero's foot tile
	 * when commandState is 6.
	 */
	public static short[][] spawnTable = { { 18, 3 }, { 196, 2 }, { 28, 1 },
			{ 208, 0 }, };
	/**
	 * records[16] counts purchases, and each one is shown as 2 yuan spent; slot and ready carry a
	 * pending purchase between requestAction and applyMenuChoice.
	 */
	private SaveProgress gameData;
	public static int tickCount = 0;
	private int lineIndex = 0;
	public static boolean freezeFlag = false;
	/** 文字数据 */
	private String[] buttonLabels;
	/**
	 * The outer index is a dialog page and the inner array holds that page's lines wrapped to 240
	 * pixels; initLevel sets it to null.
	 */
	private String[][] dialogLines = new String[0][];
	/** 对话框文字位置X */
	private int dialogX;
	/** 打印字符串 */
	private int charIndex;
	/**
	 * Set to 4 by loadDialog and to 5 by showLoseScreen.
	 */
	private byte bombLimit = 4;
	/** 二级界面图片资源 */
	private Image cachedImage;
	/** 对话框偏移量X */
	private int offsetX;
	/** 对话框偏移量Y */
	private int offsetY;

	private byte activeSlot;
	/** 是否再次循环过 */
	private boolean hintShown;
	/** 主菜单选项情况 */
	private byte lastMenu;
	/** 按下SELECT后，选中菜单项的选项 */
	private byte pendingAction;
	private String description;
	/**
	 * Filled by initSkillPanel with healthBonus, spriteVariant and moveSpeed minus (idleFrameCount
	 * - 1).
	 */
	private byte[] barrierCounts = new byte[3];
	private byte limit;
	private int chosenIndex;
	private byte itemIndex;
	private String[] alertText;

	/**
	 * gameData.slot is written before the checks, so it changes even when a check rejects the
	 * option. A rejection returns before lastMenu, pendingAction and the update are recorded. For
	 * example, with tick 0 and 95 lives, 95 + 6 = 101 >= 100, so message 13 is shown and nothing
	 * starts.
	 */
	private void requestAction(int slot, byte lastMenu, byte pendingAction) {
		gameData.slot = slot;
		// 状态15下先检查当前选项，条件不符时改为弹出提示
		switch (state) {
			case 15 :
				switch (tick) {
					case 0 :
						if (Hero.lives + 6 >= 100) {
							showMessage(13, -1, 15);
							return;
						}
						break;
					case 1 :
						if (Hero.attackBonus + 2 >= 100) {
							showMessage(13, -1, 15);
							return;
						}
						break;
					case 2 :
						// -1 is the value applyMenuChoice writes for slots 4, 5 and 6. Options 2
						// and 3 both reject when the other weapon's count is -1, and they show a
						// different prompt depending on whether the other count is positive or -1.
						if (Hero.itemCounts[6] == -1) {
							showMessage(15, -1, 15);
							return;
						}
						if (Hero.itemCounts[5] > 0) {
							showMessage(-6, -1, 0);
							return;
						}
						if (Hero.itemCounts[5] == -1) {
							showMessage(-8, -1, 0);
							return;
						}
						break;
					case 3 :
						if (Hero.itemCounts[5] == -1) {
							showMessage(15, -1, 15);
							return;
						}
						if (Hero.itemCounts[6] > 0) {
							showMessage(-2, -1, -1);
							return;
						}
						if (Hero.itemCounts[6] == -1) {
							showMessage(-4, -1, -1);
							return;
						}
						break;
					case 4 :
						if (Hero.itemCounts[7] == -1) {
							showMessage(15, -1, 15);
							return;
						}
						break;
					case 5 :
						if (Hero.itemCounts[7] == -1) {
							showMessage(15, -1, 15);
							return;
						}
						break;
					case 6 :
						if (Hero.itemCounts[5] > 0) {
							showMessage(15, -1, 15);
							return;
						}
						if (Hero.itemCounts[6] == -1) {
							showMessage(-1, -1, -6);
							return;
						}
						if (Hero.itemCounts[6] > 0) {
							showMessage(-2, -1, -4);
							return;
						}
						if (Hero.itemCounts[5] == -1) {
							showMessage(15, -1, 15);
							return;
						}
						break;
					case 7 :
						if (Hero.itemCounts[6] > 0) {
							showMessage(15, -1, 15);
							return;
						}
						if (Hero.itemCounts[5] == -1) {
							showMessage(-3, -1, -7);
							return;
						}
						if (Hero.itemCounts[5] > 0) {
							showMessage(-6, -1, -5);
							return;
						}
						if (Hero.itemCounts[6] == -1) {
							showMessage(15, -1, 15);
							return;
						}
						break;
					case 8 :
					case 9 :
					case 10 :
					case 11 :
					case 12 :
						// Options 8 to 12 map to itemCounts[0..4]; for example, tick 10 checks
						// itemCounts[2]. This matches applyMenuChoice slots 10 to 14.
						if (Hero.itemCounts[tick - 8] > 0) {
							showMessage(15, -1, 15);
							return;
						}
						break;
					default :
						break;
				}
				break;
			default :
				break;
		}
		this.lastMenu = lastMenu;
		this.pendingAction = pendingAction;
		gameData.startUpdate(slot);
		gameData.ready = true;
	}

	/**
	 * The three bomb images are cleared, and then bomb and light are reloaded at once, so only
	 * blastImage stays null; the other images are kept across levels.
	 */
	private void initLevel() {
		bombImage = null;
		lightImage = null;
		blastImage = null;
		// 找个图片
		if (mapImage == null)
			mapImage = GameUtils.loadImage("/map/1.png");
		if (groundImage == null)
			groundImage = GameUtils.loadImage("/png/hero.png");
		if (bombImage == null)
			bombImage = GameUtils.loadImage("/png/bomb.png");
		if (lightImage == null)
			lightImage = GameUtils.loadImage("/png/light.png");
		if (menuImage == null)
			menuImage = GameUtils.loadImage("/png/menu/menub.png");
		// 随机选一条道具说明
		String[] tips = GameUtils.split("|超级圣光可炸毁威力内所有障碍物的可怕武器|炸毁障碍物有可能获得道具|拥有脚踢后可踢飞脚下的所有圣光炸弹|透视镜可看到所有隐藏的道具|拥有穿墙术后可穿越所有障碍物", '|');
		description = tips[GameUtils.randomInt(0, tips.length - 1)];
		// 总体场景切换
		changeScreen((byte) 9);
		tick = 0;
		lineIndex = 0;
		blinkFrame = 4;
		dialogLines = null;
		// 保存时保留当前关卡编号
		byte saved = commandState;
		saveGame();
		commandState = saved;
	}

	public final void closeMenu() {
		showMessage(16, -1, pendingAction);
		// 清空数据
		gameData.ready = false;
		gameData.slot = 0;
	}

	/**
	 * If /dialog/<commandState>.bin is missing or unreadable, this goes straight to initLevel
	 * without showing a dialog.
	 */
	private void loadDialog() {
		bombImage = null;
		lightImage = null;
		blastImage = null;
		changeScreen((byte) 10);
		charIndex = 0;
		dialogX = 0;
		blinkFrame = 0;
		tick = 0;
		bombLimit = 4;
		// 切割对话
		String text;
		if ((text = readResourceUtf("/dialog/" + commandState + ".bin")) == null) {
			initLevel();
		} else {
			// The first pass uses a width of 10000 and the second rewraps each part to 240. The
			// final part names the portrait, so parts {"A","B","2"} give 2 pages and
			// /png/girl2.png.
			String[] parts = GameUtils.wrapText(font, text, 10000);
			// 最后一段为对话人物图片编号
			dialogLines = new String[parts.length - 1][];
			for (int i = 0; i < dialogLines.length; i++) {
				dialogLines[i] = GameUtils.wrapText(font, parts[i], 240);
			}
			// The portrait loads only when girlImage is null, so a later dialog naming a different
			// number keeps the old image unless the field was cleared.
			if (girlImage == null)
				girlImage = GameUtils.loadImage("/png/girl" + parts[parts.length - 1] + ".png");
			buildBackground();
		}
	}

	/** 读取资源文件中的文字 */
	private String readResourceUtf(String path) {
		String text = null;
		try {
			DataInputStream stream;
			text = (stream = new DataInputStream(getClass().getResourceAsStream(path))).readUTF();
		} catch (Exception e) {
			System.out.println("读取资源文件失败：" + path);
		}
		return text;
	}

	/**
	 * frameImages[3] is rebuilt as a 240x24 help background on every call, while slots 0 to 2 load
	 * /png/skill0..2.png once. limit copies attackBonus, and applyMenuChoice case 1 later raises
	 * both by 2 so they stay equal.
	 */
	private void initSkillPanel() {
		changeScreen((byte) 17);
		tick = 0;
		blinkFrame = 180;
		if (borderImage == null)
			borderImage = GameUtils.loadImage("/png/skillH.png");
		for (int i = 0; i < frameImages.length; i++) {
			if (i == 3)
				frameImages[3] = createHelpBackground(240, 24);
			else if (frameImages[i] == null) {
				frameImages[i] = GameUtils.loadImage("/png/skill" + i + ".png");
			}

		}
		if (digitImage == null) {
			digitImage = GameUtils.loadImage("/png/num.png");
		}
		barrierCounts[0] = Hero.healthBonus;
		barrierCounts[1] = Hero.spriteVariant;
		barrierCounts[2] = (byte) (Hero.moveSpeed - (Hero.idleFrameCount - 1));
		// moveSpeed goes to speed or to baseSpeed depending on moveState.
		if (hero.moveState == 0) {
			hero.speed = Hero.moveSpeed;
		} else {
			hero.baseSpeed = Hero.moveSpeed;
		}
		limit = Hero.attackBonus;
	}

	/**
	 * 将英雄切换到当前方向对应的状态
	 * 
	 * @param hero 英雄
	 */
	private void updateHeroState(Hero hero) {
		// 刷新当前帧，以及新的状态帧
		switch (hero.facing) {
			case 0 :
				setHeroState(hero, 4);
				if (hero.moveState == 2) {
					hero.skillActive = true;
				}
				break;
			case 1 :
				setHeroState(hero, 5);
				if (hero.moveState == 2) {
					hero.skillActive = true;
				}
				break;
			case 2 :
				setHeroState(hero, 6);
				if (hero.moveState == 2) {
					hero.skillActive = true;
				}
				break;
			case 3 :
				setHeroState(hero, 7);
				if (hero.moveState == 2) {
					hero.skillActive = true;
				}
				break;
		}

		if (Hero.actionState == 3) {
			Hero.actionState = 0;
		}
	}

	/** 设置英雄状态及对应动画 */
	public static void setHeroState(Hero hero, int newFacing) {
		if (Hero.actionState != 0)
			return;
		try {
			switch (hero.facing) {
				case 0 :
				case 1 :
				case 2 :
				case 3 :
					switch (newFacing) {
						case 4 :
						case 5 :
						case 6 :
						case 7 :
							hero.buffer = Hero.animFrames[hero.facing];
							hero.animStep = 0;
							hero.animDone = false;
							hero.facing = (byte) newFacing;
							break;
						default :
							hero.facing = (byte) newFacing;
							hero.buffer = Hero.animFrames[hero.facing];
					}
					break;
				default :
					hero.facing = (byte) newFacing;
					hero.buffer = Hero.animFrames[hero.facing];
					break;
			}
		} catch (Exception e) {
			hero.facing = 5;
			hero.buffer = Hero.animFrames[hero.facing];
		}
	}

	/**
	 * Unlike initLevel, nothing is cleared first, so images already loaded are reused.
	 */
	private void loadEffectImages() {
		// 切换场景
		changeScreen((byte) 4);
		tick = 0;
		blinkFrame = 0;
		// 加载炸弹及菜单图片
		if (lightImage == null) {
			lightImage = GameUtils.loadImage("/png/light.png");
		}
		if (bombImage == null) {
			bombImage = GameUtils.loadImage("/png/bomb.png");
		}
		if (menuImage == null) {
			menuImage = GameUtils.loadImage("/png/menu/menub.png");
		}
	}

	/**
	 * The rejections run in a fixed order: frozen with pendingState 1, a banned tile in level 6,
	 * the count limit, and the hero's foot tile (x+8, y+18) matching any monster's tile. Type 2
	 * skips the limit and is created with deductMoney false.
	 */
	private static boolean tryPlaceBomb(int kind)
	{
		byte bombType = (byte) kind;

		if (freezeFlag && Hero.pendingState == 1)
			return false;

		// 关卡6：禁止在指定格子放炸弹
		if (commandState == 6) {
			for (int i = 0; i < spawnTable.length; i++) {
				if (Sprite.tileIndex(hero.x + 8, hero.y + 18) == spawnTable[i][0]) {
					return false;
				}
			}
		}
		// 达到最大炸弹数量
		if (Hero.pendingState >= Hero.healthBonus && bombType != 2) {
			return false;
		}
		// 获取当前位置的怪兽
		for (int i = 0; i < monsters.size(); i++) {
			Monster monster = (Monster) monsters.elementAt(i);
			// 计算英雄位置（脚部中心）
			int heroX = hero.x + 8;
			int heroY = hero.y + 18;
			// 计算英雄地图位置
			int heroTile = Sprite.tileIndex(heroX, heroY);
			// 计算怪兽地图位置
			int monsterTile = Sprite.tileIndex(monster.x, monster.y);

			// 如果英雄在怪兽位置上
			if (heroTile == monsterTile) {
				return false;
			}
		}

		boolean deductMoney = (bombType != 2);

		// With item 2 available, bombCount is 2 when healthBonus is 1 and otherwise healthBonus -
		// pendingState; for example, 4 - 1 gives 3. Only the first position is tested for
		// blocking. If facing is outside 0 to 7, bombX and bombY stay 0.
		if (Hero.isAvailable(2) && bombType != 2) {
			// 连续放置多个炸弹
			int bombCount = Hero.healthBonus == 1 ? 2 : (Hero.healthBonus - Hero.pendingState);

			// 计算炸弹放置位置（基于英雄脚部中心，偏移到指定方向）
			int bombX = 0, bombY = 0;
			switch (hero.facing) {
				case 0 :
				case 4 :
					bombX = hero.x + 8;
					bombY = hero.y + 14;
					break;

				case 1 :
				case 5 :
					bombX = hero.x + 8;
					bombY = hero.y + 22;
					break;

				case 2 :
				case 6 :
					bombX = hero.x + 4;
					bombY = hero.y + 18;
					break;

				case 3 :
				case 7 :
					bombX = hero.x + 12;
					bombY = hero.y + 18;
					break;
			}
			// 检查该位置是否可以放置
			if (Sprite.isBlockedTile(bombX, bombY, false)) {
				return false;
			}

			// 创建第一个炸弹
			Monster bomb1 = new Monster(Sprite.tileIndex(bombX, bombY), bombType, Hero.spriteVariant, deductMoney);

			monsters.addElement(bomb1);
			// In commandState 1, -2 and -3 only the first bomb is placed. Type 4 passes facing to
			// the constructor, while other types set it and then call findSpawnSpot.
			if (commandState != 1 && commandState != -2 && commandState != -3) {
				// 创建其余炸弹
				for (int i = 1; i < bombCount; i++) {
					Monster bomb2 = null;

					if (bombType == 4) {
						bomb2 = new Monster(Sprite.tileIndex(bombX, bombY), bombType, Hero.spriteVariant, deductMoney, hero.facing);
					} else {
						bomb2 = new Monster(Sprite.tileIndex(bombX, bombY), bombType, Hero.spriteVariant, deductMoney);
						// 设置炸弹方向
						bomb2.facing = hero.facing;
						bomb2.findSpawnSpot();
					}

					monsters.addElement(bomb2);

				}
			}

			return true;
		} else {
			// 检查位置是否可放置炸弹
			if (Sprite.isBlockedTile(hero.x + 8, hero.y + 18, false))
				return false;

			// 创建单个炸弹
			Monster monster = new Monster(Sprite.tileIndex(hero.x + 8, hero.y + 18), bombType, Hero.spriteVariant, deductMoney);
			monsters.addElement(monster);
			return true;
		}
	}

	/**
	 * Draws indices until it gets 8 or an index whose itemCounts is 0, where indices below 5 must
	 * also not be skill-locked. chosenIndex is kept for applyMenuChoice case 0.
	 */
	public final void showLoseScreen() {
		boolean search = true;
		while (search) {
			chosenIndex = GameUtils.randomInt(0, 8);
			if (chosenIndex != 8) {
				if (Hero.itemCounts[chosenIndex] == 0) {
					if (chosenIndex >= 5 || !Hero.skillLocked[chosenIndex]) {
						search = false;
					}
				}
			} else {
				search = false;
			}
		}
		charIndex = 0;
		dialogX = 0;
		blinkFrame = 0;
		tick = 0;
		bombLimit = 5;
		StringBuffer sb = new StringBuffer();
		String text = readResourceUtf("/lose.bin");
		String[] parts = GameUtils.split(text, '|');
		// lose.bin must hold at least 10 '|'-separated parts: part 9 is the lead-in and part
		// chosenIndex is the offer.
		sb.append(parts[9]);
		sb.append(parts[chosenIndex]);
		sb.append('|');
		// 消费次数不足5次时显示剩余金额
		if (gameData.records[16] < 5) {
			sb.append("本游戏消费上限");
			sb.append(10);
			sb.append("元，已消费");
			sb.append(gameData.records[16] << 1);
			sb.append("元，还差");
			sb.append(10 - (gameData.records[16] << 1));
			sb.append("元所有技能全免费！");
		} else {
			// 已经免费
			sb.append("本技能已免费！请畅快使用");
		}
		dialogLines = new String[(parts = GameUtils.split(sb.toString(), '|')).length][];
		for (int i = 0; i < dialogLines.length; i++) {
			dialogLines[i] = GameUtils.wrapText(font, parts[i], 240);
		}
		buildBackground();
		// Always reloads girl1, replacing any portrait loaded earlier.
		girlImage = GameUtils.loadImage("/png/girl1.png");
		changeScreen((byte) 11);
	}

	/**
	 * A positive code shows alertText[code - 1]; 12 switches to the second-to-last entry after 5
	 * purchases, and 14 and 23 append the spending line. The panel image is built once at 162x110.
	 * Any exception silently abandons the rest, and fields set before the failure keep their new
	 * values.
	 */
	public final void showMessage(int code, int item, int menu) {
		try {
			// 设置弹窗背景图片
			if (panelImage == null) {
				panelImage = createBorderImage(162, 110);
			}
			blinkFrame = 0;
			itemIndex = (byte) item;
			activeSlot = (byte) code;
			// 开始找到和给出的是哪个提示词
			switch (code) {
				case 12 :
					// 已消费满5次时显示免费提示
					if (gameData.records[16] >= 5) {
						buttonLabels = GameUtils.wrapText(font, alertText[alertText.length - 2], 150);
					} else {
						buttonLabels = GameUtils.wrapText(font, alertText[code - 1], 150);
					}
					break;
				case 23 :
				case 14 :
					StringBuffer sb;
					buttonLabels = GameUtils.wrapText(font, (sb = new StringBuffer()).append(alertText[code - 1]).append('|').append(gameData.records[16] < 5 ? "本游戏消费上限" + 10 + "元，已消费" + (gameData.records[16] << 1) + "元，还差" + (10 - (gameData.records[16] << 1)) + "元所有技能全免费！" : "本技能已免费!请畅快使用").toString(), 150);
					break;
				default :
					// An even -code gives alertText[20], a name and '？'; an odd one gives a name
					// and alertText[21]. For example, -6 gives alertText[20]+"遥控炸弹"+"？", and -3
					// gives "无限遥控炸弹"+alertText[21]. An unlisted last digit such as 9 adds no name.
					if (code < 0) {
						sb = new StringBuffer();
						switch (-code % 2) {
							default :
								break;
							case 0 :
								sb.append(alertText[20]);
								switch (-code % 10) {
									case 2 :
										sb.append("核弹");
										break;
									case 4 :
										sb.append("无限核弹");
										break;
									case 6 :
										sb.append("遥控炸弹");
										break;
									case 8 :
										sb.append("无限遥控炸弹");
										break;
								}
								sb.append('？');
								break;
							case 1 :
								switch (-code % 10) {
									default :
										break;
									case 1 :
										sb.append("无限核弹");
										break;
									case 3 :
										sb.append("无限遥控炸弹");
										break;
									case 5 :
										sb.append("遥控炸弹");
										break;
									case 7 :
										sb.append("核弹");
										break;
								}
								sb.append(alertText[21]);
						}
						buttonLabels = GameUtils.wrapText(font, sb.toString(), 150);
					} else
						buttonLabels = GameUtils.wrapText(font, alertText[code - 1], 150);
					break;
			}
			if (state == 2) {
				// 英雄切换到对应状态
				switch (hero.facing) {
					case 0 :
						setHeroState(hero, 4);
						break;
					case 1 :
						setHeroState(hero, 5);
						break;
					case 2 :
						setHeroState(hero, 6);
						break;
					case 3 :
						setHeroState(hero, 7);
						break;
				}
			}
			offsetX = 133;
			// The box height grows with the line count; for example, 3 lines at a line height of
			// 16 gives 133 + 4*16 = 197.
			offsetY = 133 + (buttonLabels.length + 1) * lineHeight;
			hintShown = false;
			changeScreen((byte) 14);
			// 菜单提示消息框设置
			menuState = (byte) menu;
			tickCount = 1;
		} catch (Exception ignored) {
		}
	}

	/**
	 * 应用选中的菜单项
	 */
	public final void applyMenuChoice() {
		switch (gameData.slot) {
			case 6 :
				Hero.itemCounts[7] = -1;
				break;
			case 2 :
				Hero.lives += 6;
				break;
			// Lives are reset to 3, and the item drawn by showLoseScreen is granted: 5 uses for
			// index 7, 3 for the others, and 3 extra lives for 8. Items 5 and 6 exclude each
			// other, so picking one zeroes a positive count of the other.
			case 0 :// 继续游戏
				Hero.lives = 3;
				Hero.invulnerable = true;
				hero.mode = 0;
				setHeroState(hero, 5);
				resetInput();
				if (chosenIndex != 8) {
					// 技能的使用
					switch (chosenIndex) {
						case 5 :
							Hero.weaponType = 1;
							if (Hero.itemCounts[6] > 0)
								Hero.itemCounts[6] = 0;
							break;
						case 6 :
							Hero.weaponType = 3;
							if (Hero.itemCounts[5] > 0)
								Hero.itemCounts[5] = 0;
							break;
					}
					// 设置所选道具的次数，索引7特别处理
					if (chosenIndex == 7) {
						Hero.itemCounts[chosenIndex] = 5;
					} else {
						Hero.itemCounts[chosenIndex] = 3;
					}
				} else {
					Hero.lives += 3;
				}
				// 退出界面卸载界面控件
				overlayImage = null;
				cachedImage = null;
				girlImage = null;
				break;
			case 7 :
				Hero.itemCounts[7] += 15;
				break;
			case 3 :
				Hero.attackBonus += 2;
				break;
			case 1 :
				Hero.attackBonus += 2;
				limit += 2;
				break;
			// Slots 4 and 5 write -1 for one weapon and zero the other's count outright.
			case 4 :
				Hero.itemCounts[6] = -1;
				Hero.weaponType = 3;
				Hero.itemCounts[5] = 0;
				break;
			case 5 :
				Hero.itemCounts[5] = -1;
				Hero.weaponType = 1;
				Hero.itemCounts[6] = 0;
				break;
			case 8 :
				if (Hero.itemCounts[5] == 0)
					Hero.itemCounts[5] += 3;
				Hero.weaponType = 1;
				if (Hero.itemCounts[6] > 0)
					Hero.itemCounts[6] = 0;
				break;
			case 9 :
				if (Hero.itemCounts[6] == 0)
					Hero.itemCounts[6] += 3;
				Hero.weaponType = 3;
				if (Hero.itemCounts[5] > 0)
					Hero.itemCounts[5] = 0;
				break;
			case 10 :
			case 11 :
			case 12 :
			case 13 :
			// Slots 10 to 14 set itemCounts[0..4] to 3.
			case 14 :
				Hero.itemCounts[gameData.slot - 10] = 3;
				break;
		}
		gameData.ready = false;
		showMessage(12, -1, lastMenu);
	}

	/**
	 * The clip bounds are in pixels and >> 4 turns them into 16-pixel tiles. The comparisons are
	 * strict, so with clipLeft 32 the tile x must be at least 3. Only the origin tile is tested,
	 * not sizeX or sizeY.
	 */
	public static void dispatchTileEvent(int x, int y, int sizeX, int sizeY) {// tile x,y,w,h
		// 仅在可见区域内时刷新地图
		if (x > GameMap.clipLeft >> 4 && x < GameMap.clipRight >> 4 && y > GameMap.clipTop >> 4 && y < GameMap.clipBottom >> 4)
			level.redrawTiles(x, y, sizeX, sizeY);

	}
}
