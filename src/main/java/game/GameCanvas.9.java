/*
 * Drives the game canvas's non-gameplay screens and the hero's bomb placement. The screens are
 * story dialog, the lose screen, the skill menu and message boxes. Static state such as hero, map,
 * mode, bombs and screenState is shared with the static helpers, so any method can read the
 * hero's position and the current mode. Instance methods reset text cursors (charIndex, lineIndex,
 * pageIndex, menuIndex, lineOffset) and fill dialogLines or itemLines before calling changeScreen
 * with a screen code. A purchase passes through tryOption, which checks it and marks gameData
 * pending; applyItemEffect or endSkill later settle it and show a message whose follow-up state
 * comes from choiceA or choiceB.
 */
package game;

import core.GameData;
import core.GameUtil;
import enemy.Actor;
import enemy.Actor2;
import enemy.Sprite;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import ui.CommandlessCanvas;

public final class GameCanvas extends CommandlessCanvas implements Runnable {
	public static Actor2 hero;
	public static GameConfig map;
	public static byte mode;
	private int menuIndex;
	private static byte screenState;
	private static byte nextScreen;
	public static Vector bombs;
	public static Font font;
	private Image digitsImage;
	public Image bombImage;
	public Image lightImage;
	public Image blastImage;
	private Image mapImage;
	private Image background;
	private Image girlImage;
	private Image backImage;
	private Image skillImage;
	private Image[] buttonImages = new Image[4];
	private Image backTile;
	private int lineHeight;
	private int pageIndex;
	/**
	 * In mode 6, the first value of each row is compared with the hero's foot tile, and a match
	 * blocks bomb placement; the second value is not read here.
	 */
	public static short[][] spawnPoints = new short[][] { new short[] { 18, 3 }, new short[] { 196, 2 },
			new short[] { 28, 1 }, new short[] { 208, 0 } };
	public GameData gameData;
	public static int tick = 0;
	private int dialogTick = 0;
	public static boolean tutorialActive = false;
	private int scrollTop;
	private int scrollBottom;
	private byte messageId;
	private boolean textDone;
	private String[] itemLines;
	private String[][] dialogLines;
	private int lineIndex;
	private int charIndex;
	private byte lineOffset = 4;
	private byte choiceA;
	private byte choiceB;
	private String hintText;
	/**
	 * Filled by loadSkillIcons with max bombs, bomb power and the number of stages played since
	 * startStage.
	 */
	private byte[] abilityValues = new byte[3];
	private byte skillPoints;
	private int loseChoice;
	private byte itemType;
	private String[] helpTexts;

	/**
	 * selectedOption is stored before any check, so it stays set even when the option is rejected.
	 * In screen state 15, each menuIndex has its own precondition; a failure shows a message and
	 * returns before select. For example, menuIndex 0 with life 94 gives 94 + 6 >= 100, so message
	 * 13 appears and nothing is bought. A passing option keeps choiceA and choiceB, which later
	 * decide where applyItemEffect and endSkill return.
	 */
	private void tryOption(int option, byte choiceA, byte choiceB) {
		this.gameData.selectedOption = option;
		switch (screenState) {
		case 15:
			switch (this.menuIndex) {
			case 0:
				if (Actor2.life + 6 >= 100) {
					showMessage(13, -1, 15);
					return;
				}
				break;
			case 1:
				if (Actor2.energy + 2 >= 100) {
					showMessage(13, -1, 15);
					return;
				}
				break;
			case 2:
				if (Actor2.items[6] == -1) {
					showMessage(15, -1, 15);
					return;
				}
				if (Actor2.items[5] > 0) {
					showMessage(-6, -1, 0);
					return;
				}
				if (Actor2.items[5] == -1) {
					showMessage(-8, -1, 0);
					return;
				}
				break;
			case 3:
				if (Actor2.items[5] == -1) {
					showMessage(15, -1, 15);
					return;
				}
				if (Actor2.items[6] > 0) {
					showMessage(-2, -1, -1);
					return;
				}
				if (Actor2.items[6] == -1) {
					showMessage(-4, -1, -1);
					return;
				}
				break;
			case 4:
				if (Actor2.items[7] == -1) {
					showMessage(15, -1, 15);
					return;
				}
				break;
			case 5:
				if (Actor2.items[7] == -1) {
					showMessage(15, -1, 15);
					return;
				}
				break;
			case 6:
				if (Actor2.items[5] > 0) {
					showMessage(15, -1, 15);
					return;
				}
				if (Actor2.items[6] == -1) {
					showMessage(-1, -1, -6);
					return;
				}
				if (Actor2.items[6] > 0) {
					showMessage(-2, -1, -4);
					return;
				}
				if (Actor2.items[5] == -1) {
					showMessage(15, -1, 15);
					return;
				}
				break;
			case 7:
				if (Actor2.items[6] > 0) {
					showMessage(15, -1, 15);
					return;
				}
				if (Actor2.items[5] == -1) {
					showMessage(-3, -1, -7);
					return;
				}
				if (Actor2.items[5] > 0) {
					showMessage(-6, -1, -5);
					return;
				}
				if (Actor2.items[6] == -1) {
					showMessage(15, -1, 15);
					return;
				}
				break;
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
				// Menu entries 8 to 12 map to items[0] to items[4]; menuIndex 10 checks items[2],
				// and any positive count refuses the purchase.
				if (Actor2.items[this.menuIndex - 8] > 0) {
					showMessage(15, -1, 15);
					return;
				}
				break;
			}
		// Case 15 falls through into the empty default, so every option that isn't rejected
		// reaches the selection below.
		default:
		}

		this.choiceA = choiceA;
		this.choiceB = choiceB;
		this.gameData.select(option);
		this.gameData.pending = true;
	}

	/**
	 * Drops backImage and blastImage, and loads the map, bomb and light images only when they are
	 * absent. It then picks a random hint, resets the menu and text counters and switches to
	 * screen 9.
	 */
	private void resetLevel() {
		this.backImage = null;
		this.blastImage = null;
		if (this.mapImage == null) {
			this.mapImage = GameUtil.loadImage("/map/1.png");
		}

		if (this.bombImage == null) {
			this.bombImage = GameUtil.loadImage("/png/bomb.png");
		}

		if (this.lightImage == null) {
			this.lightImage = GameUtil.loadImage("/png/light.png");
		}

		String[] hints = GameUtil.split(
				"|超级圣光可炸毁威力内所有障碍物的可怕武器|炸毁障碍物有可能获得道具|拥有脚踢后可踢飞脚下的所有圣光炸弹|透视镜可看到所有隐藏的道具|拥有穿墙术后可穿越所有障碍物",
				'|');
		this.hintText = hints[GameUtil.random(0, hints.length - 1)];
		this.menuIndex = 0;
		this.dialogTick = 0;
		this.pageIndex = 4;
		this.dialogLines = null;
		// mode is restored after saveGame, so whatever saveGame does to it, the caller keeps the
		// mode it had.
		byte savedMode = mode;
		this.saveGame();
		mode = savedMode;
		this.changeScreen((byte) 9);
	}

	/**
	 * The notice states a cap of 10 and an amount spent of counters[16] * 2; with counters[16] = 3
	 * it reports 6 spent and 4 left. From 5 upward it shows the all-free text instead. The leading
	 * "|@|" adds separate parts ahead of the notice when the text is split on '|'.
	 */
	private StringBuffer buildSkillNotice() {
		StringBuffer notice;
		(notice = new StringBuffer()).append("|@|");
		if (this.gameData.counters[16] < 5) {
			notice.append("本游戏消费上限");
			notice.append(10);
			notice.append("元，已消费");
			notice.append(this.gameData.counters[16] << 1);
			notice.append("元，还差");
			notice.append(10 - (this.gameData.counters[16] << 1));
			notice.append("元所有技能全免费！");
		} else {
			notice.append("本技能已免费！请畅快使用");
		}

		return notice;
	}

	/**
	 * Ends a skill purchase by showing message 16 that returns to choiceB, then clears the pending
	 * flag and the selected option.
	 */
	public final void endSkill() {
		this.showMessage(16, -1, this.choiceB);
		this.gameData.pending = false;
		this.gameData.selectedOption = 0;
	}

	/**
	 * Frees the gameplay images and resets the text cursors before building the story dialog. Any
	 * exception is swallowed, in which case changeScreen(10) is not reached.
	 */
	private void loadDialog() {
		try {
			this.backImage = null;
			this.bombImage = null;
			this.lightImage = null;
			this.blastImage = null;
			this.charIndex = 0;
			this.lineIndex = 0;
			this.pageIndex = 0;
			this.menuIndex = 0;
			this.lineOffset = 4;
			String[] lines = GameUtil.split("克莱尔:上次的任务完成的不错.|不过事情似乎超出了我们的想象.|有其他更多的不死族入侵了.|里奇特:无非多消灭一些罢了,交给我了.|克莱尔:你要多加小心哦!|",
					'|');
			// One row fewer than the split parts is allocated, so the part after the trailing '|'
			// is left out.
			this.dialogLines = new String[lines.length - 1][];

			for (int i = 0; i < this.dialogLines.length; ++i) {
				// Each speaker line is wrapped to a width of 176 for the dialog box.
				this.dialogLines[i] = GameUtil.wrapText(font, lines[i], 176);
				// girlImage is loaded only while null, so just the first pass loads girl1.png, and
				// only if no portrait was already held.
				if (this.girlImage == null) {
					this.girlImage = GameUtil.loadImage(new StringBuffer().append("/png/girl").append(i + 1).append(".png")
							.toString());
				}
			}

			this.buildBackground();
			this.changeScreen((byte) 10);
		} catch (Exception e) {
		}
	}

	/**
	 * Reads one length-prefixed string with readUTF. On failure it prints the path and returns
	 * null, so callers that split the result depend on the resource being present.
	 */
	private String readResourceUtf(String path) {
		String text = null;

		try {
			DataInputStream stream;
			text = (stream = new DataInputStream(this.getClass().getResourceAsStream(path))).readUTF();
			stream.close();
		} catch (Exception e) {
			System.out.print(new StringBuffer().append("读取资源失败").append(path).toString());
		}

		return text;
	}

	/**
	 * Slot 3 is rebuilt with createBackdrop(176, 24) on every call, while the other button images
	 * and the number font are loaded only once. The hero's current stage is recorded per hero type
	 * before switching to screen 17.
	 */
	private void loadSkillIcons() {
		this.menuIndex = 0;
		this.pageIndex = 88;
		if (this.skillImage == null) {
			this.skillImage = GameUtil.loadImage("/png/skillH.png");
		}

		for (int i = 0; i < this.buttonImages.length; ++i) {
			if (i == 3) {
				this.buttonImages[3] = createBackdrop(176, 24);
			} else if (this.buttonImages[i] == null) {
				this.buttonImages[i] = GameUtil.loadImage(new StringBuffer().append("/png/skill").append(i).append(".png")
						.toString());
			}
		}

		if (this.digitsImage == null) {
			this.digitsImage = GameUtil.loadImage("/png/num.png");
		}

		this.abilityValues[0] = Actor2.maxBombs;
		this.abilityValues[1] = Actor2.bombPower;
		// Stages played counted from startStage; stage 5 with startStage 3 gives 5 - 2 = 3.
		this.abilityValues[2] = (byte) (Actor2.stage - (Actor2.startStage - 1));
		if (hero.heroType == 0) {
			hero.savedStage = Actor2.stage;
		} else {
			hero.savedStageAlt = Actor2.stage;
		}

		this.skillPoints = Actor2.energy;
		this.changeScreen((byte) 17);
	}

	/**
	 * Turns walking states 0 to 3 into the matching idle states 4 to 7, and also sets stopped for
	 * heroType 2.
	 */
	private void updatePlayerState(Actor2 player) {
		switch (player.state) {
		case 0:
			setPlayerState(player, 4);
			if (player.heroType == 2) {
				player.stopped = true;
			}
			break;
		case 1:
			setPlayerState(player, 5);
			if (player.heroType == 2) {
				player.stopped = true;
			}
			break;
		case 2:
			setPlayerState(player, 6);
			if (player.heroType == 2) {
				player.stopped = true;
			}
			break;
		case 3:
			setPlayerState(player, 7);
			if (player.heroType == 2) {
				player.stopped = true;
			}
			break;
		}

		// setPlayerState does nothing while actionLock is non-zero, so with lock 3 the state above
		// is left unchanged and only the lock is released here.
		if (Actor2.actionLock == 3) {
			Actor2.actionLock = 0;
		}

	}

	/**
	 * Any non-zero actionLock blocks all state changes.
	 */
	public static void setPlayerState(Actor2 player, int state) {
		if (Actor2.actionLock != 0) {
			return;
		}
		try {
			switch (player.state) {
			case 0:
			case 1:
			case 2:
			case 3:
				// Going from a walking state to an idle state keeps the old state's animation and
				// resets the frame. For example, 1 to 5 uses stateAnimations[1].
				switch (state) {
				case 4:
				case 5:
				case 6:
				case 7:
					player.animation = Actor2.stateAnimations[player.state];
					player.frame = 0;
					player.moving = false;
					player.state = (byte) state;
					return;
				}
			// All other pairs fall through to here and take the animation of the new state.
			default:
				player.state = (byte) state;
				player.animation = Actor2.stateAnimations[player.state];
				break;
			}
		} catch (Exception e) {
			player.state = 5;
			player.animation = Actor2.stateAnimations[player.state];
		}

	}

	/**
	 * Ensures the light and bomb images are loaded, resets the menu and page counters and switches
	 * to screen 4.
	 */
	private void gotoMainMenu() {
		this.menuIndex = 0;
		this.pageIndex = 0;
		if (this.lightImage == null) {
			this.lightImage = GameUtil.loadImage("/png/light.png");
		}

		if (this.bombImage == null) {
			this.bombImage = GameUtil.loadImage("/png/bomb.png");
		}

		this.changeScreen((byte) 4);

	}

	/**
	 * Returns true once at least one bomb has been added to bombs. The hero's tile is always
	 * taken at point (x + 8, y + 18). A bomb is refused under tutorialActive with one bomb already
	 * placed, in mode 6 on a spawn tile, at the bomb limit unless type is 2, and on a tile already
	 * holding an actor.
	 */
	private static boolean tryPlaceBomb(int kind) {
		byte type = (byte) kind;
		int count;
		if (tutorialActive && Actor2.placedBombs == 1) {
			return false;
		}
		if (mode == 6) {
			for (int i = 0; i < spawnPoints.length; ++i) {
				if (Sprite.tileAt(hero.x + 8, hero.y + 18) == spawnPoints[i][0]) {
					return false;
				}
			}
		}
		// Type 2 is exempt from the maxBombs limit and is also the only type built as
		// non-standard.
		if (Actor2.placedBombs >= Actor2.maxBombs && type != 2) {
			return false;
		}
		for (int i = 0; i < bombs.size(); ++i) {
			Sprite bomb = (Actor) bombs.elementAt(i);
			if (Sprite.tileAt(hero.x + 8, hero.y + 18) == Sprite.tileAt(bomb.x, bomb.y)) {
				return false;
			}
		}
		boolean standard = true;
		if (type == 2) {
			standard = false;
		}

		// with item 2 the bomb goes onto the tile the hero faces
		if (Actor2.hasItem(2) && type != 2) {
			// Sets how many bombs one press places. With maxBombs 4 and 1 placed, count is 3,
			// giving the first bomb plus two extras; with maxBombs 1, count is fixed at 2.
			if (Actor2.maxBombs == 1) {
				count = 2;
			} else {
				count = Actor2.maxBombs - Actor2.placedBombs;
			}
			int targetX = 0;
			int targetY = 0;
			// The target point is 4 pixels from the hero's reference point in the facing
			// direction, for both the walking and the idle form of each direction.
			switch (hero.state) {
			case 0:
			case 4:
				targetX = hero.x + 8;
				targetY = hero.y + 14;
				break;
			case 1:
			case 5:
				targetX = hero.x + 8;
				targetY = hero.y + 22;
				break;
			case 2:
			case 6:
				targetX = hero.x + 4;
				targetY = hero.y + 18;
				break;
			case 3:
			case 7:
				targetX = hero.x + 12;
				targetY = hero.y + 18;
				break;
			}

			if (Sprite.isBlocked(targetX, targetY, false)) {
				return false;
			}
			bombs.addElement(new Actor(Sprite.tileAt(targetX, targetY), type, Actor2.bombPower, standard));
			// Modes 1, -2 and -3 get only the single bomb; other modes add count - 1 extras on the
			// same tile.
			if (mode != 1 && mode != -2 && mode != -3) {
				for (int i = 1; i < count; ++i) {
					Actor extra;
					// Type 4 takes the direction through its constructor; other types get the
					// hero's state copied in and then call applyDirection.
					if (type == 4) {
						extra = new Actor(Sprite.tileAt(targetX, targetY), type, Actor2.bombPower, standard, hero.state);
					} else {
						(extra = new Actor(Sprite.tileAt(targetX, targetY), type, Actor2.bombPower, standard)).state = hero.state;
						extra.applyDirection();
					}

					bombs.addElement(extra);
				}

				return true;
			}

			return true;
		}
		// Reached without item 2 or for type 2; the bomb goes on the hero's own tile.
		if (Sprite.isBlocked(hero.x + 8, hero.y + 18, false)) {
			return false;
		}
		bombs.addElement(new Actor(Sprite.tileAt(hero.x + 8, hero.y + 18), type, Actor2.bombPower, standard));
		return true;
	}

	/**
	 * Draws random picks from 0 to 8 until one is accepted. 8 is always accepted. Picks below 8
	 * need items[choice] == 0, and for picks below 5 the item must also not be in ownedItems. The
	 * pick then sets the offered reward text and the reward later given by applyItemEffect.
	 */
	public final void showLoseScreen() {
		boolean searching = true;

		int choice;
		while (searching) {
			if ((choice = GameUtil.random(0, 8)) != 8) {
				if (Actor2.items[choice] != 0 || choice < 5 && Actor2.ownedItems[choice]) {
					continue;
				}

				this.loseChoice = choice;
				searching = false;
				continue;
			}

			this.loseChoice = choice;
			searching = false;
		}

		this.charIndex = 0;
		this.lineIndex = 0;
		this.pageIndex = 0;
		this.menuIndex = 0;
		this.lineOffset = 5;
		StringBuffer buffer = new StringBuffer();
		String[] parts = GameUtil.split(this.readResourceUtf("/lose.bin"), '|');
		// parts[9] acts as the lead-in, followed by the text for the chosen reward; a '|' then
		// starts the spending notice as a separate paragraph.
		buffer.append(parts[9]);
		buffer.append(parts[this.loseChoice]);
		buffer.append('|');
		if (this.gameData.counters[16] < 5) {
			buffer.append("本游戏消费上限");
			buffer.append(10);
			buffer.append("元，已消费");
			buffer.append(this.gameData.counters[16] << 1);
			buffer.append("元，还差");
			buffer.append(10 - (this.gameData.counters[16] << 1));
			buffer.append("元所有技能全免费！");
		} else {
			buffer.append("本技能已免费！请畅快使用");
		}

		parts = GameUtil.split(buffer.toString(), '|');
		this.dialogLines = new String[parts.length][];

		for (int i = 0; i < this.dialogLines.length; ++i) {
			this.dialogLines[i] = GameUtil.wrapText(font, parts[i], 176);
		}

		this.buildBackground();
		this.girlImage = GameUtil.loadImage("/png/girl1.png");
		this.changeScreen((byte) 11);
	}

	/**
	 * Picks the message text by id. Id 12 depends on counters[16], ids 14 and 23 add the spending
	 * notice, negative ids build bomb prompts, and every other id uses helpTexts[id - 1]. The
	 * result is wrapped at width 90. nextScreen records nextDialog, and the method switches to
	 * screen 14 with tick reset to 1.
	 */
	public final void showMessage(int id, int item, int nextDialog) {
		try {
			this.pageIndex = 0;
			this.itemType = (byte) item;
			this.messageId = (byte) id;
			StringBuffer buffer;
			switch (id) {
			case 12:
				if (this.gameData.counters[16] >= 5) {
					this.itemLines = GameUtil.wrapText(font, this.helpTexts[this.helpTexts.length - 2], 90);
				} else {
					this.itemLines = GameUtil.wrapText(font, this.helpTexts[id - 1], 90);
				}
				break;
			case 14:
			case 23:
				(buffer = new StringBuffer()).append(this.helpTexts[id - 1]);
				buffer.append('|');
				if (this.gameData.counters[16] < 5) {
					buffer.append("本游戏消费上限");
					buffer.append(10);
					buffer.append("元，已消费");
					buffer.append(this.gameData.counters[16] << 1);
					buffer.append("元，还差");
					buffer.append(10 - (this.gameData.counters[16] << 1));
					buffer.append("元所有技能全免费！");
				} else {
					buffer.append("本技能已免费!请畅快使用");
				}

				this.itemLines = GameUtil.wrapText(font, buffer.toString(), 90);
				break;
			default:
				if (id < 0) {
					buffer = new StringBuffer();
					// Even negative ids put helpTexts[20] before the bomb name and end with '？';
					// odd ones put the name before helpTexts[21]. For example, -6 is even, and 6 %
					// 10 = 6 selects the name for case 6.
					switch (-id % 2) {
					// 偶数
					case 0:
						buffer.append(this.helpTexts[20]);
						switch (-id % 10) {
						case 2:
							buffer.append("核弹");
							break;
						case 4:
							buffer.append("无限核弹");
							break;
						case 6:
							buffer.append("遥控炸弹");
							break;
						case 8:
							buffer.append("无限遥控炸弹");
							break;
						}

						buffer.append('？');
						break;
					case 1:
						switch (-id % 10) {
						case 1:
							buffer.append("无限核弹");
							break;
						case 3:
							buffer.append("无限遥控炸弹");
							break;
						case 5:
							buffer.append("遥控炸弹");
							break;
						case 7:
							buffer.append("核弹");
							break;
						}

						buffer.append(this.helpTexts[21]);
						break;
					}

					this.itemLines = GameUtil.wrapText(font, buffer.toString(), 90);
				} else {
					this.itemLines = GameUtil.wrapText(font, this.helpTexts[id - 1], 90);
				}
				break;
			}

			// While in screen state 2, the hero's walking state is turned into the matching idle
			// state so it stands still behind the message.
			if (screenState == 2) {
				switch (hero.state) {
				case 0:
					setPlayerState(hero, 4);
					break;
				case 1:
					setPlayerState(hero, 5);
					break;
				case 2:
					setPlayerState(hero, 6);
					break;
				case 3:
					setPlayerState(hero, 7);
				}
			}
		} catch (Exception e) {
		}
		// The scroll range starts at 77 and covers one line more than the text; 3 lines at
		// lineHeight 14 end at 77 + 56 = 133.
		this.scrollBottom = (this.scrollTop = 77) + (this.itemLines.length + 1) * this.lineHeight;
		this.textDone = false;
		nextScreen = (byte) nextDialog;
		this.changeScreen((byte) 14);
		tick = 1;
		return;
	}

	/**
	 * Applies the purchase that tryOption left pending, clears pending and shows message 12 that
	 * returns to choiceA.
	 */
	public final void applyItemEffect() {
		switch (this.gameData.selectedOption) {
		case 0:
			// Option 0 revives the hero with life 3 and then grants the lose-screen reward. Pick 8
			// adds 6 life, which gives 9 in total.
			Actor2.life = 3;
			Actor2.revived = true;
			hero.hurtTimer = 0;
			setPlayerState(hero, 5);
			resetKeys();
			this.backTile = null;
			this.background = null;
			this.girlImage = null;
			if (this.loseChoice != 8) {
				switch (this.loseChoice) {
				// Picks 5 and 6 also set specialBombType and zero the other of the two bomb items,
				// so only one of them keeps a positive count.
				case 5:
					Actor2.specialBombType = 1;
					if (Actor2.items[6] > 0) {
						Actor2.items[6] = 0;
					}
					break;
				case 6:
					Actor2.specialBombType = 3;
					if (Actor2.items[5] > 0) {
						Actor2.items[5] = 0;
					}
					break;
				}

				// Item 7 gains 15 uses; every other picked item is set to 3.
				if (this.loseChoice == 7) {
					Actor2.items[this.loseChoice] += 15;
				} else {
					Actor2.items[this.loseChoice] = 3;
				}
			} else {
				Actor2.life += 6;
			}

			this.backTile = null;
			this.background = null;
			this.girlImage = null;
			break;
		case 1:
			Actor2.energy += 2;
			this.skillPoints += 2;
			break;
		case 2:
			Actor2.life += 6;
			break;
		case 3:
			Actor2.energy += 2;
			break;
		case 4:
			// Options 4 and 5 set an item to -1, which the checks in tryOption read as an
			// unlimited item, and zero its counterpart.
			Actor2.items[6] = -1;
			Actor2.specialBombType = 3;
			Actor2.items[5] = 0;
			break;
		case 5:
			Actor2.items[5] = -1;
			Actor2.specialBombType = 1;
			Actor2.items[6] = 0;
			break;
		case 6:
			Actor2.items[7] = -1;
			break;
		case 7:
			Actor2.items[7] += 15;
			break;
		case 8:
			// Options 8 and 9 grant 3 only when the count is 0, but they always switch
			// specialBombType and clear the other bomb item's count.
			if (Actor2.items[5] == 0) {
				Actor2.items[5] += 3;
			}

			Actor2.specialBombType = 1;
			if (Actor2.items[6] > 0) {
				Actor2.items[6] = 0;
			}
			break;
		case 9:
			if (Actor2.items[6] == 0) {
				Actor2.items[6] += 3;
			}

			Actor2.specialBombType = 3;
			if (Actor2.items[5] > 0) {
				Actor2.items[5] = 0;
			}
			break;
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
			// Options 10 to 14 map to items[0] to items[4].
			Actor2.items[this.gameData.selectedOption - 10] = 3;
			break;
		}

		this.gameData.pending = false;
		this.showMessage(12, -1, this.choiceA);
	}

	// only tiles inside the visible area are passed on to the map
	public static void updateTile(int tileX, int tileY, int type, int data) {
		// View bounds are in pixels, and >> 4 turns them into 16-pixel tiles. The test is strict,
		// so with viewLeft 32, tile 2 itself is skipped.
		if (tileX > GameConfig.viewLeft >> 4 && tileX < GameConfig.viewRight >> 4 && tileY > GameConfig.viewTop >> 4
				&& tileY < GameConfig.viewBottom >> 4) {
			map.updateTile(tileX, tileY, type, data);
		}
	}
}
