/*
 * Handles key input for every screen of the game's canvas, with one switch on the static screen
 * code that picks how the current keys are read. Each branch polls keys through consumeKey and
 * then moves a shared cursor, edits game state in Actor2 and the bombs list, or switches screens
 * through changeScreen, resetScreen, gotoMainMenu and similar helpers. Checks run in a fixed
 * order, and many branches return or break as soon as one key is handled, so later keys are not
 * consumed in that call. The cursor, text-paging fields and the screen codes are shared by all
 * screens.
 */
package game;

import data.GameData;
import data.GameUtil;
import enemy.Actor;
import enemy.Actor2;
import enemy.Sprite;
import input.KeyInput;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import ui.CommandlessCanvas;

public final class GameCanvas extends CommandlessCanvas implements Runnable {

	/**
	 * Player actor, shared statically; tutorial and gameplay code reads and moves it directly.
	 */
	public static Actor2 hero;
	public static byte mode;
	/**
	 * Cursor shared by all screens; its range depends on the screen, and it is zero or negative on
	 * the help screen.
	 */
	private int menuIndex;
	/**
	 * Screen code that selects the branch in handleKeys; returnScreen and nextScreen hold where a
	 * message or sub-screen goes back to or on to.
	 */
	private static byte screenState;
	private static byte returnScreen;
	private static byte nextScreen;
	/**
	 * Live bombs and other placed actors; tutorial steps index element 0 directly, so they rely on
	 * it being non-empty.
	 */
	public static Vector bombs;
	private Image image1;
	private Image image2;
	private Image girlImage;
	private byte phase;
	private int lineHeight;
	private int pageIndex;
	private boolean hasSavedGame = false;
	public GameData gameData;
	private boolean isPlaying;
	public byte tutorialStep;
	public static boolean soundEnabled = true;
	private static Player[] audioPlayers;
	private VolumeControl volumeControl;
	public static boolean tutorialActive = false;
	private byte savedProgress;
	private String[] helpLines;
	private int scrollTop;
	private int scrollBottom;
	private byte messageId;
	private boolean textDone;
	/**
	 * Pages of text lines; pageIndex picks the page, while lineIndex and charIndex track how
	 * much of it has been revealed.
	 */
	private String[][] dialogLines;
	private int lineIndex;
	private int charIndex;
	private byte lineOffset = 4;
	private String[] menuItems;
	private byte cursorShift = 0;
	private int infoScroll;
	private byte volumeLevel;
	/**
	 * Five main-menu entries; the cursor wraps over its length, but the action is chosen by
	 * position, not by these values.
	 */
	private byte[] mainMenuCodes = { 7, 3, 2, 11, 8 };
	private int keys = 0;
	/**
	 * Upper bounds for the three values in abilityValues; abilityValues holds the working copy
	 * edited on screen 17 before it is committed.
	 */
	private byte[] maxAbilityValues = { 5, 10, 5 };
	byte gameLevel;
	private String infoText;
	private byte[] abilityValues = new byte[3];
	/**
	 * Free points still to spend on screen 17; lowering a value returns a point and raising one
	 * spends it.
	 */
	private byte skillPoints;
	private int cursorX;
	private int cursorY;
	private boolean shouldHeroMove;
	private byte prevVolumeLevel;

	private void handleKeys() {
		switch (screenState) {
		case -3:
			// The volume level follows the sound flag here: 0 when sound is off, otherwise 2.
			if (KeyInput.isKeyDown(keys)) {
				changeScreen((byte) -2);
			}
			if (!soundEnabled) {
				volumeLevel = 0;
				return;
			}
			volumeLevel = 2;
			return;
		case 2:
			if (tutorialActive) {
				// tutorial: each step waits for the key it teaches
				switch (mode) {
				case -3:
					switch (tutorialStep) {
					case 0:
						if (consumeKey((byte) 13) || consumeKey((byte) 7)
								|| consumeKey((byte) 5)) {
							nextTutorialStep();
							// A count of -1 marks an item that is not counted, so it is left
							// alone.
							if (Actor2.itemCounts[1] != -1) {
								Actor2.itemCounts[1]++;
							}
						}
						break;
					case 1:
						if ((consumeKey((byte) 13) || consumeKey((byte) 7))
								&& tryPlaceBomb(0)) {
							nextTutorialStep();
						}
						break;
					case 2:
						break;
					case 5:
						if (consumeKey((byte) 13) || consumeKey((byte) 7)
								|| consumeKey((byte) 5)) {
							tutorialActive = false;
							endTutorial();
						}
						break;
					default:
						break;
					}
					break;
				case -2:
					switch (tutorialStep) {
					case 0:
						if (consumeKey((byte) 13) || consumeKey((byte) 7)
								|| consumeKey((byte) 5)) {
							nextTutorialStep();
							if (Actor2.itemCounts[0] != -1) {
								Actor2.itemCounts[0]++;
							}
							setPlayerState(hero, 7);
						}
						break;
					case 1:
						if ((consumeKey((byte) 13) || consumeKey((byte) 7))
								&& tryPlaceBomb(0)) {
							nextTutorialStep();
						}
						break;
					case 2:
						if (consumeKey((byte) 13) || consumeKey((byte) 7)) {
							// Mirrors the gameplay pick-up below but takes element 0 without a
							// tile check: the actor is marked carried and raised by half the
							// hero's height.
							Actor actor = (Actor) bombs.elementAt(0);
							actor.state = 2;
							Actor2.carryState = 1;
							actor.y -= hero.height >> 1;
							actor.x = hero.x + 1;
							nextTutorialStep();
						}
						break;
					case 4:
						if (consumeKey((byte) 13) || consumeKey((byte) 7)
								|| consumeKey((byte) 5)) {
							tutorialActive = false;
							endTutorial();
						}
						break;
					default:
						break;
					}
					break;
				case 1:
					switch (tutorialStep) {
					case 4:
						if ((consumeKey((byte) 13) || consumeKey((byte) 7))
								&& tryPlaceBomb(0)) {
							nextTutorialStep();
						}
						break;
					case 5:
					case 7:
						break;
					case 6:
						if ((consumeKey((byte) 13) || consumeKey((byte) 7))
								&& bombs.size() == 0) {
							if (Actor2.bombType == 0) {
								showHint(7);
								if (tryPlaceBomb(Actor2.bombType)) {
									nextTutorialStep();
								}
							} else if (tryPlaceBomb(1)) {
								nextTutorialStep();
							}
						}
						break;
					case 8:
						if (consumeKey((byte) 15) || consumeKey((byte) 6)) {
							((Actor) bombs.elementAt(0)).trigger();
						}
						break;
					case 9:
						if (consumeKey((byte) 13) || consumeKey((byte) 7)
								|| consumeKey((byte) 5)) {
							tutorialActive = false;
							endTutorial();
						}
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
			} else {
				// In action states 8 and 9 all gameplay input is ignored.
				if (hero.actionState == 8 || hero.actionState == 9) {
					return;
				}
				// A press while nothing is carried first tries a pick-up and only then places a
				// bomb of the current type.
				if ((consumeKey((byte) 13) || consumeKey((byte) 7))
						&& Actor2.carryState == 0) {
					if (Actor2.hasSkill(0)) {
						// pick up a bomb lying on the hero's tile
						for (int i = 0; i < bombs.size(); i++) {
							Actor actor = (Actor) bombs.elementAt(i);
							// Compares the actor's tile at offset (8,8) with the hero's tile at
							// (8,18); types 2 and actors in states 2 or 4 cannot be picked up.
							if (actor.type != 2
									&& actor.state != 2
									&& actor.state != 4
									&& Sprite.tileIndex(actor.x + 8, actor.y + 8) == Sprite
											.tileIndex(hero.x + 8,
													hero.y + 18)) {
								actor.state = 2;
								Actor2.carryState = 1;
								actor.y -= hero.height >> 1;
								actor.x = hero.x + 1;
								// Returning here stops the same press from also placing a bomb.
								return;
							}
						}
					}
					tryPlaceBomb(Actor2.bombType);
				}
				if (consumeKey((byte) 5)) {
					loadSkillIcons();
				}
				if (consumeKey((byte) 15) || consumeKey((byte) 6)) {
					// Only the first type-1 actor not yet in state 1 is triggered per press.
					for (int i = 0; i < bombs.size(); i++) {
						Actor actor = (Actor) bombs.elementAt(i);
						if (actor.type == 1 && actor.state != 1) {
							actor.trigger();
							return;
						}
					}
				}
				if (consumeKey((byte) 17)) {
					// A count of -1 places the item without spending anything; otherwise item slot
					// 7 is spent before extraItems.
					if (Actor2.itemCounts[7] == -1) {
						tryPlaceBomb(2);
						return;
					}
					if (Actor2.itemCounts[7] + Actor2.extraItems > 0
							&& tryPlaceBomb(2)) {
						if (Actor2.itemCounts[7] > 0) {
							Actor2.itemCounts[7]--;
						} else {
							Actor2.extraItems--;
						}
						// serviceRepaints forces the new counts to be drawn at once.
						repaint();
						serviceRepaints();
					}
				}
			}
			return;
		case 3:
			// Screen 3 resets once the cursor passes 5.
			if (menuIndex > 5) {
				resetScreen();
				return;
			}
			break;
		case 4:
			if (consumeKey((byte) 2) || consumeKey((byte) 16)) {
				menuIndex++;
				menuIndex = menuIndex > mainMenuCodes.length - 1 ? 0 : menuIndex;
			}
			if (consumeKey((byte) 1) || consumeKey((byte) 10)) {
				menuIndex--;
				menuIndex = menuIndex < 0 ? mainMenuCodes.length - 1 : menuIndex;
			}
			if (consumeKey((byte) 5) || consumeKey((byte) 6)
					|| consumeKey((byte) 7)) {
				switch (menuIndex) {
				case 0:
					loadSkillIcons();
					break;
				case 1:
					gotoVolume();
					break;
				case 2:
					gotoInfo();
					break;
				case 3:
					changeScreen((byte) 23);
					break;
				case 4:
					changeScreen((byte) 2);
					break;
				default:
					break;
				}
			}
			return;
		case 5:
			if (consumeKey((byte) 2) || consumeKey((byte) 16)) {
				menuIndex--;
				// The cursor runs from 6 - helpLines.length up to 0; for example, with 10 lines it
				// stays between -4 and 0, so pressing again at -4 gives -5, which is clamped back
				// to -4.
				menuIndex = -menuIndex > helpLines.length - 6 ? 6 - helpLines.length
						: menuIndex;
				repaint();
			}
			if (consumeKey((byte) 1) || consumeKey((byte) 10)) {
				menuIndex++;
				menuIndex = menuIndex > 0 ? 0 : menuIndex;
				repaint();
			}
			if (consumeKey((byte) 13) || consumeKey((byte) 7)
					|| consumeKey((byte) 5) || consumeKey((byte) 6)) {
				// Going back restores the cursor to the entry that opened help on the screen it
				// came from.
				switch (returnScreen) {
				case 4:
					gotoMainMenu();
					menuIndex = 2;
					break;
				case 7:
					resetScreen();
					menuIndex = 2;
					phase = 2;
					break;
				default:
					break;
				}
			}
			return;
		case 6:
			if (consumeKey((byte) 5) || consumeKey((byte) 13)
					|| consumeKey((byte) 7)) {
				// The first confirm shows the rest of the page at once, and lineOffset grows by
				// the lines beyond three (for example, 5 lines take it from 4 to 6); the next
				// confirm turns the page.
				if (menuIndex == 0) {
					// show the whole page at once
					if (dialogLines[pageIndex].length - 3 > 0) {
						lineOffset += dialogLines[pageIndex].length - 3;
					}
					lineIndex = dialogLines[pageIndex].length;
					charIndex = 0;
				} else {
					pageIndex++;
					lineOffset = 4;
					menuIndex = 0;
					lineIndex = 0;
					charIndex = 0;
					if (pageIndex == dialogLines.length) {
						resetScreen();
						return;
					}
				}
			}
			if (consumeKey((byte) 6)) {
				resetScreen();
			}
			return;
		case 7:
			if (phase == 2) {
				if (consumeKey((byte) 2) || consumeKey((byte) 16)) {
					menuIndex++;
					menuIndex = menuIndex > 5 ? 0 : menuIndex;
				}
				if (consumeKey((byte) 1) || consumeKey((byte) 10)) {
					menuIndex--;
					menuIndex = menuIndex < 0 ? 5 : menuIndex;
				}
				if ((consumeKey((byte) 13) || consumeKey((byte) 7) || consumeKey((byte) 5))
						&& (hasSavedGame || menuIndex != 1 || isPlaying)) {
					phase = 3;
				}
			}
			return;
		case 10:
			if (consumeKey((byte) 5) || consumeKey((byte) 13)
					|| consumeKey((byte) 7)) {
				if (menuIndex == 0) {
					if (dialogLines[pageIndex].length - 3 > 0) {
						lineOffset += dialogLines[pageIndex].length - 3;
					}
					lineIndex = dialogLines[pageIndex].length;
					charIndex = 0;
				} else {
					pageIndex++;
					lineOffset = 4;
					menuIndex = 0;
					lineIndex = 0;
					charIndex = 0;
					if (pageIndex == dialogLines.length) {
						// Past the last page, screen 10 resets the level instead of the screen.
						resetLevel();
						return;
					}
				}
			}
			if (consumeKey((byte) 6)) {
				resetLevel();
			}
			return;
		case 11:
			// On a finished game, a confirm ends the level, sets the hero to state 5, drops the
			// three images and returns to screen 2.
			if (gameData.isFinished()) {
				if (consumeKey((byte) 7) || consumeKey((byte) 5)
						|| consumeKey((byte) 13)) {
					Actor2.gameState = 3;
					Actor2.levelFinished = true;
					hero.actionTimer = 0;
					setPlayerState(hero, 5);
					resetKeys();
					girlImage = null;
					image1 = null;
					image2 = null;
					changeScreen((byte) 2);
				}
				break;
			}
			// Key 6 abandons the game: it clears stats and tile data, then resets the level.
			if (consumeKey((byte) 6)) {
				isPlaying = false;
				Actor2.gameState = 3;
				resetKeys();
				Actor2.resetStats();
				clearTileData();
				resetLevel();
				break;
			}
			if (consumeKey((byte) 5)) {
				tryOption(0, (byte) 2, (byte) 11);
				break;
			}
			// Page 1 with key 7 or 13 opens option 0; any other case runs the paging code, which
			// on screen 11 wraps back to the first page instead of leaving.
			if ((!consumeKey((byte) 7) && !consumeKey((byte) 13))
					|| pageIndex != 1) {
				if (menuIndex == 0) {
					if (dialogLines[pageIndex].length - 3 > 0) {
						lineOffset += dialogLines[pageIndex].length - 4;
					}
					lineIndex = dialogLines[pageIndex].length;
					charIndex = 0;
					break;
				}
				pageIndex++;
				lineOffset = 5;
				menuIndex = 0;
				lineIndex = 0;
				charIndex = 0;
				if (pageIndex == dialogLines.length) {
					pageIndex = 0;
				}
				return;
			}
			tryOption(0, (byte) 2, (byte) 11);
			break;
		case 12:
			if (consumeKey((byte) 3) || consumeKey((byte) 12)) {
				volumeLevel--;
				// The volume wraps around 0..5; a confirmed level is multiplied by 20 for
				// setLevel, so for example level 3 becomes 60 on the 0..100 scale.
				volumeLevel = volumeLevel < 0 ? (byte) 5 : volumeLevel;
				repaint();
			}
			if (consumeKey((byte) 4) || consumeKey((byte) 14)) {
				volumeLevel++;
				volumeLevel = volumeLevel > 5 ? (byte) 0 : volumeLevel;
				repaint();
			}
			if (consumeKey((byte) 13) || consumeKey((byte) 7)
					|| consumeKey((byte) 5)) {
				prevVolumeLevel = volumeLevel;
				// Level 0 only turns the sound flag off and leaves the players' volumes unchanged.
				if (volumeLevel == 0) {
					soundEnabled = false;
				} else if (audioPlayers != null) {
					for (int i = 0; i < audioPlayers.length; i++) {
						volumeControl = (VolumeControl) audioPlayers[i]
								.getControl("VolumeControl");
						volumeControl.setLevel(volumeLevel * 20);
					}
				}
				switch (returnScreen) {
				case 4:
					gotoMainMenu();
					menuIndex = 1;
					break;
				case 7:
					resetScreen();
					menuIndex = 3;
					phase = 2;
					break;
				default:
					break;
				}
			}
			if (consumeKey((byte) 6)) {
				// cancel: restore the last confirmed level
				volumeLevel = prevVolumeLevel;
				switch (returnScreen) {
				case 4:
					gotoMainMenu();
					menuIndex = 1;
					break;
				case 7:
					resetScreen();
					menuIndex = 3;
					phase = 2;
					return;
				default:
					break;
				}
			}
			return;
		case 14:
			switch (messageId) {
			case 14:
			case 23:
			case 28:
				// Until the message has finished drawing, choices are ignored and the text scrolls
				// up one line height per call.
				if (textDone) {
					switch (messageId) {
					case 14:
						if (consumeKey((byte) 6)) {
							changeScreen((byte) 17);
							return;
						}
						if (consumeKey((byte) 5) || consumeKey((byte) 7)
								|| consumeKey((byte) 13)) {
							tryOption(1, (byte) 17, (byte) 17);
							return;
						}
						break;
					case 23:
						if (consumeKey((byte) 6)) {
							changeScreen((byte) 2);
							return;
						}
						if (consumeKey((byte) 5) || consumeKey((byte) 7)
								|| consumeKey((byte) 13)) {
							tryOption(2, (byte) 2, (byte) 2);
							return;
						}
						break;
					case 28:
						if (consumeKey((byte) 5) || consumeKey((byte) 7)
								|| consumeKey((byte) 13)) {
							tryOption(15, (byte) 2, (byte) 2);
							return;
						}
						if (consumeKey((byte) 6)) {
							// start over: drop the current game and its saved record
							isPlaying = false;
							Actor2.resetStats();
							hero = null;
							mode = 1;
							gameLevel = 1;
							cursorX = 32;
							cursorY = 29;
							Actor2.gameState = 3;
							releaseLevel();
							releaseImages();
							System.gc();
							GameUtil.deleteStore("RMS");
							savedProgress = 0;
							resetScreen();
							return;
						}
						break;
					default:
						break;
					}
					// A drawn message still scrolls a line per call when no choice key was taken.
					scrollTop -= lineHeight;
					scrollBottom -= lineHeight;
					break;
				} else {
					scrollTop -= lineHeight;
					scrollBottom -= lineHeight;
					break;
				}
			default:
				switch (returnScreen) {
				case 2:
				case 11:
					switch (nextScreen) {
					// With these codes, the player is sent back to screen 2 at once, with no key
					// needed.
					case -7:
					case -6:
						changeScreen((byte) 2);
						break;
					case -1:
						if (consumeKey((byte) 6)) {
							changeScreen((byte) 2);
							return;
						}
						if (consumeKey((byte) 5) || consumeKey((byte) 7)
								|| consumeKey((byte) 13)) {
							menuIndex = 0;
							loadSkillIcons();
							return;
						}
						break;
					case 13:
						exitGame();
						return;
					default:
						break;
					}
					break;
				case 15:
					if (gameData.status == 3
							&& (consumeKey((byte) 5) || consumeKey((byte) 7) || consumeKey((byte) 13))) {
						loadSkillIcons();
						return;
					}
					switch (nextScreen) {
					case -7:
					case -6:
						if (consumeKey((byte) 5) || consumeKey((byte) 7)
								|| consumeKey((byte) 13)) {
							// The option number comes from the code: -6 gives option 8 and -7
							// gives 9.
							tryOption(-nextScreen + 2, (byte) 15, (byte) 15);
							return;
						}
						break;
					case -5:
					case -4:
					case -2:
					case -1:
					case 0:
						if (consumeKey((byte) 6)) {
							changeScreen((byte) 15);
							return;
						}
						if (consumeKey((byte) 5) || consumeKey((byte) 7)
								|| consumeKey((byte) 13)) {
							// Here the option is 4 minus the code, so 0 gives 4 and -1 gives 5.
							tryOption(4 - nextScreen, (byte) 15, (byte) 15);
							return;
						}
						break;
					default:
						break;
					}
					break;
				case 17:
					if (nextScreen == -2) {
						if (consumeKey((byte) 5) || consumeKey((byte) 7)
								|| consumeKey((byte) 13)) {
							changeScreen((byte) 17);
						}
						return;
					}
					break;
				default:
					break;
				}
				// Other messages move on to nextScreen on any confirm key.
				if (consumeKey((byte) 5) || consumeKey((byte) 7)
						|| consumeKey((byte) 13)) {
					changeScreen(nextScreen);
				}
				return;
			}
			break;
		case 15:
			infoScroll = -30;
			if (consumeKey((byte) 1) || consumeKey((byte) 10)) {
				menuIndex--;
				menuIndex = menuIndex < 0 ? ((Object[]) null).length - 1
						: menuIndex;
				if (menuIndex + cursorShift == 0 && menuIndex > 0) {
					cursorShift++;
				}
				if (menuIndex == ((Object[]) null).length - 1) {
					cursorShift = 0;
				}
				infoText = buildSkillNotice().toString();
			}
			if (consumeKey((byte) 2) || consumeKey((byte) 16)) {
				menuIndex++;
				menuIndex = menuIndex > ((Object[]) null).length - 1 ? 0
						: menuIndex;
				if (menuIndex + cursorShift == 3
						&& menuIndex <= ((Object[]) null).length - 2) {
					cursorShift--;
				}
				if (menuIndex == 0) {
					cursorShift = 0;
				}
				infoText = buildSkillNotice().toString();
			}
			if (consumeKey((byte) 5) || consumeKey((byte) 13)
					|| consumeKey((byte) 7)) {
				if (menuIndex == 1) {
					tryOption(3, (byte) 17, (byte) 15);
				} else {
					tryOption(menuIndex + 2, (byte) 15, (byte) 15);
				}
				// After the option, the notice text is appended to the selected help line.
				StringBuffer buffer = buildSkillNotice();
				helpLines[menuIndex] = new StringBuffer().append(helpLines[menuIndex])
						.append(buffer.toString()).toString();
			}
			if (consumeKey((byte) 6)) {
				helpLines = null;
				menuItems = null;
				changeScreen((byte) 2);
			}
			return;
		case 16:
			return;
		case 17:
			if (consumeKey((byte) 3) || consumeKey((byte) 12)) {
				switch (menuIndex) {
				case 0:
					abilityValues[0]--;
					// A value cannot drop below what is already committed in Actor2, so spent
					// points cannot be taken back on this screen.
					if (abilityValues[0] < Actor2.attack) {
						abilityValues[0] = Actor2.attack;
						break;
					}
					skillPoints++;
					break;
				case 1:
					abilityValues[1]--;
					if (abilityValues[1] < Actor2.loadPoints) {
						abilityValues[1] = Actor2.loadPoints;
						break;
					}
					skillPoints++;
					break;
				case 2:
					abilityValues[2]--;
					// The third value is shown net of lifePoints - 1; for example, attackPoints 4
					// with lifePoints 2 gives a floor of 3.
					if (abilityValues[2] < Actor2.attackPoints
							- (Actor2.lifePoints - 1)) {
						abilityValues[2] = (byte) (Actor2.attackPoints - (Actor2.lifePoints - 1));
						break;
					}
					skillPoints++;
					break;
				default:
					break;
				}
				repaint();
			}
			if (consumeKey((byte) 1) || consumeKey((byte) 10)) {
				menuIndex--;
				menuIndex = menuIndex < 0 ? 2 : menuIndex;
				pageIndex = 88;
				repaint();
			}
			if (consumeKey((byte) 2) || consumeKey((byte) 16)) {
				menuIndex++;
				menuIndex = menuIndex > 2 ? 0 : menuIndex;
				pageIndex = 88;
				repaint();
			}
			if (consumeKey((byte) 4) || consumeKey((byte) 13)
					|| consumeKey((byte) 7) || consumeKey((byte) 14)) {
				// At the maximum a message is shown instead; with no points left, the break leaves
				// the whole switch, so the confirm and cancel checks below are skipped in that
				// call.
				if (abilityValues[menuIndex] + 1 > maxAbilityValues[menuIndex]) {
					abilityValues[menuIndex] = maxAbilityValues[menuIndex];
					showMessage(17, -1, 17);
				} else {
					if (skillPoints <= 0) {
						break;
					}
					skillPoints--;
					abilityValues[menuIndex]++;
				}
				repaint();
			}
			// Commits all three values, adding lifePoints - 1 back to the third, and keeps the
			// leftover points in modPoints.
			if (consumeKey((byte) 5)) {
				Actor2.attack = abilityValues[0];
				Actor2.loadPoints = abilityValues[1];
				Actor2.attackPoints = (byte) (abilityValues[2] + (Actor2.lifePoints - 1));
				Actor2.modPoints = skillPoints;
				changeScreen((byte) 2);
			}
			if (consumeKey((byte) 6)) {
				gotoMainMenu();
			}
			break;
		case 19:
			// The sound prompt: key 6 turns sound off and a confirm key turns it on; both leave
			// through resetScreen.
			if (consumeKey((byte) 6)) {
				soundEnabled = false;
				resetScreen();
				return;
			}
			if (!consumeKey((byte) 5) && !consumeKey((byte) 13)
					&& !consumeKey((byte) 7)) {
				break;
			}
			soundEnabled = true;
			resetScreen();
			return;
		case 23:
			if (consumeKey((byte) 5)) {
				resetScreen();
				return;
			}
			if (consumeKey((byte) 6)) {
				changeScreen((byte) 4);
				return;
			}
			break;
		default:
			break;
		}
	}
}
