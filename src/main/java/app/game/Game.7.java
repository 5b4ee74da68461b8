/*
 * Routes key input to the active screen by switching on the static state byte, with one branch per
 * screen: play, menu, help, dialogs, sound, confirmation prompts, stat allocation and others. Each
 * branch checks its key codes and then changes shared static data such as hero, monsters, Hero's
 * static counters, freezeFlag and musicOn, or moves to another screen through changeScreen,
 * resetLevel, requestAction or applyVanishScript. The instance field tick means something
 * different on each screen: a cursor, a scroll position, a line-done flag or a frame count.
 * lastState and tempState record where prompt, help and sound screens return to.
 */
package app.game;

import app.progress.GameData;
import app.progress.GameUtils;

import cn.valnevel.app.GameMIDlet;
import entity.Hero;
import entity.Monster;
import entity.Sprite;
import input.InputUtil;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Most game-wide data here is static, so the hero, monster list, screen state and flags are shared
 * by everything that reaches Game, while per-screen cursors and dialog progress live in instance
 * fields.
 */
public final class Game extends Canvas implements Runnable {

    /** 主角 */
    public static Hero     hero;
    /**
     * While freezeFlag is set, picks which scripted step table processKeys uses: -3, -2 and 1 each
     * map selectedOption to an action, and any other value ignores all input.
     */
    public static byte     loverState;
    /**
     * Per-screen counter: it is a wrapping menu cursor in state 4, a scroll value kept at or below
     * 0 in state 5, a choice from 0 to 5 in state 7, a row from 0 to 2 in state 17, a line-done
     * switch in the dialog states, and is compared against 5 in state 3.
     */
    private int            tick;
    /**
     * The screen whose branch processKeys runs; every branch returns on its own, so one call
     * handles keys for one screen only.
     */
    private static byte    state;
    /**
     * The screen that help (5), sound (12) and confirmation (14) go back to, so the same prompt
     * can resume either caller.
     */
    private static byte    lastState;
    /**
     * Target screen for the confirmation screen; its value, including negative ones, also selects
     * which keys and requestAction codes apply.
     */
    private static byte    tempState;
    /** 敌人集合 */
    public static Vector   monsters;
    /**
     * Dropped to null together with cachedImage and overlayImage when play continues from state
     * 11.
     */
    private Image          girlImage;
    private Image          cachedImage;
    /**
     * In state 7, keys are read only while this is 2; a confirm sets it to 3, and returning from
     * help or sound sets it back to 2.
     */
    private byte           animPhase;
    /**
     * Subtracted from both offsetX and offsetY on every pass of the dedicated confirmation
     * prompts.
     */
    private int            scrollStep;
    /**
     * Index of the current row in dialogLines in the dialog states; state 17 sets it to 180 when
     * the row cursor moves.
     */
    private int            blinkFrame;
    /**
     * Together with askConfirm, lets state 7 accept a confirm while choice 1 is selected;
     * otherwise choice 1 is refused.
     */
    private boolean        canContinue      = false;
    /**
     * In state 11, isPending switches between the continue path and the dialog path; its action
     * value 3 lets a confirm on screen 15's prompt open the skill panel.
     */
    private GameData       gameData;
    private boolean        askConfirm;
    /**
     * Step of the scripted sequence that runs while freezeFlag is set; nextColor and selectOption
     * are what move it on.
     */
    public byte            selectedOption;
    /**
     * Rebuilt after every cursor move on screen 15 so it matches the new row.
     */
    private String         statusText;
    /** 音乐 */
    public static boolean  musicOn          = false;
    /** 载入音效的数组 */
    private static Player[] sounds;
    /**
     * One handle that is overwritten for each player in turn while a new volume is applied.
     */
    private VolumeControl  volumeControl;
    /**
     * When true, normal play input in state 2 is replaced by the scripted step table; the final
     * step of each table clears it before resuming.
     */
    public static boolean  freezeFlag       = false;
    private String[]       helpLines;
    /**
     * Starts as an empty array, so its length is 0 until rows are loaded; rows are indexed by
     * blinkFrame.
     */
    private String[][]     dialogLines      = new String[0][];
    /**
     * Reveal position in the current row: 0 on each new row, and set to the row's full length when
     * a press completes the row.
     */
    private int            dialogX;
    private int            character;
    /**
     * Starts at 4 and grows by row length minus 3 when a row is completed early; for example, a
     * 6-entry row raises it to 7. It returns to 4 on each new row, or to 5 in state 11.
     */
    private byte           bombLimit        = 4;
    private Image          overlayImage;
    private String[]       dialogText;
    private int            scrollOffset     = 0;
    /**
     * Volume step from 0 to 5, scaled by 20 into the 0 to 100 range VolumeControl.setLevel uses.
     */
    private byte           volumeLevel      = 0;
    /**
     * Only its length of 5 is used here, as the wrap point of the menu cursor.
     */
    private byte[]         menuIndices      = { 7, 3, 2, 11, 8 };
    /** 最后一次键值 */
    private int            currentKey       = 0;
    private int            offsetX;
    private int            offsetY;
    /**
     * Values 14, 23 and 28 get their own yes/no handling on the confirmation screen; all other
     * values fall back to lastState/tempState routing.
     */
    private byte           confirmType;
    private boolean        confirmShown;
    /**
     * Upper caps for the three allocatable stats, indexed by the state 17 row.
     */
    private byte[]         skillLimits      = { 5, 10, 5 };
    /**
     * Pending stat values edited on screen 17; they are copied to Hero only when the screen is
     * accepted.
     */
    private byte[]         skillUsed        = new byte[3];
    /**
     * Unspent points: raising a stat spends one and lowering it above its floor refunds one, and
     * whatever is left becomes Hero.attackBonus on accept.
     */
    private byte           limit;
    /**
     * Holds the volume level committed on the sound screen so that cancel can restore it.
     */
    private byte           lastRefreshTime  = 0;
    /**
     * Set to -30 on every pass of screen 15.
     */
    private int            killCount;

    /** 按当前界面状态处理按键 */
    private void processKeys() {
        // A screen with no matching case ignores input and returns.
        switch ( state ) {
        // Holding the key moves to screen -2, and volumeLevel is re-derived from musicOn on every
        // pass: 2 if music is on, 0 if off.
        case -3:
            if ( InputUtil.isHeld( currentKey ) )
                changeScreen( (byte) -2 );

            if ( musicOn ) {
                volumeLevel = 2;
            } else
                volumeLevel = 0;
            return;

        case 2:// Game界面
            // Scripted mode: each step waits for a specific key and usually calls nextColor to
            // advance; step actions return before any normal play handling.
            if ( freezeFlag ) {
                switch ( loverState ) {
                case -3:
                    switch ( selectedOption ) {
                    case 0:
                        // Because || short-circuits, later key codes are not queried once an
                        // earlier one matches.
                        if ( releaseKey( (byte) 13 ) || releaseKey( (byte) 7 ) || releaseKey( (byte) 5 ) ) {
                            nextColor();
                            // -1 marks a count that is left untouched; any other value is
                            // incremented, so 2 becomes 3.
                            if ( Hero.itemCounts[1] != -1 ) {
                                Hero.itemCounts[1]++;
                            }
                        }
                        break;
                    case 1:
                        // The && means the step advances only when useSlotBomb reports success, so
                        // a failed use leaves the player on the same step.
                        if ( ( releaseKey( (byte) 13 ) || releaseKey( (byte) 7 ) ) && useSlotBomb( 0 ) )
                            nextColor();
                        break;
                    case 2:
                        break;
                    case 5:
                        if ( releaseKey( (byte) 13 ) || releaseKey( (byte) 7 ) || releaseKey( (byte) 5 ) ) {
                            // freezeFlag is cleared before resumeGame, so the next pass takes the
                            // normal play path.
                            freezeFlag = false;
                            resumeGame();
                        }
                        break;
                    default:
                        break;
                    }
                    return;
                case -2:
                    switch ( selectedOption ) {
                    case 0:
                        if ( releaseKey( (byte) 13 ) || releaseKey( (byte) 7 ) || releaseKey( (byte) 5 ) ) {
                            nextColor();
                            if ( Hero.itemCounts[0] != -1 ) {
                                Hero.itemCounts[0]++;
                            }
                            // Besides adding the item, this step puts the hero into state 7.
                            setHeroState( hero, 7 );
                        }
                        break;
                    case 1:// 炸弹
                        if ( ( releaseKey( (byte) 13 ) || releaseKey( (byte) 7 ) ) && useSlotBomb( 0 ) )
                            nextColor();
                        break;
                    case 2:
                        if ( releaseKey( (byte) 13 ) || releaseKey( (byte) 7 ) ) {
                            // Takes the first monster without a size check, so this step needs at
                            // least one monster present; it performs the same grab as normal play,
                            // lifting the monster by half the hero's height (a height of 24 lifts
                            // it 12) and placing it one pixel right of the hero.
                            Monster em = (Monster) monsters.elementAt( 0 );
                            em.dieTimer = 2;
                            Hero.grappling = 1;
                            em.y -= ( hero.height >> 1 );
                            em.x = hero.x + 1;
                            nextColor();
                        }
                        break;
                    case 4:
                        if ( releaseKey( (byte) 13 ) || releaseKey( (byte) 7 ) || releaseKey( (byte) 5 ) ) {
                            freezeFlag = false;
                            resumeGame();
                        }
                        break;
                    default:
                        break;
                    }
                    return;
                case 1:
                    switch ( selectedOption ) {
                    case 4:
                        if ( ( releaseKey( (byte) 13 ) || releaseKey( (byte) 7 ) ) && useSlotBomb( 0 ) )
                            nextColor();
                        break;
                    case 5:
                    case 7:
                        break;
                    case 6:
                        // This step reacts only once every monster is gone; with weapon slot 0 it
                        // first selects option 7 and then uses slot 0, otherwise it uses slot 1.
                        if ( ( releaseKey( (byte) 13 ) || releaseKey( (byte) 7 ) ) && monsters.size() == 0 ) {
                            if ( Hero.weaponSlot == 0 ) {
                                selectOption( 7 );
                                if ( useSlotBomb( Hero.weaponSlot ) )
                                    nextColor();
                            } else {
                                if ( useSlotBomb( 1 ) )
                                    nextColor();
                            }
                        }
                        break;
                    case 8:
                        // Key code 15 makes the first monster rest; the step does not advance
                        // here.
                        if ( releaseKey( (byte) 15 ) ) {
                            ( (Monster) monsters.elementAt( 0 ) ).rest();
                        }
                        break;
                    case 9:
                        if ( releaseKey( (byte) 13 ) || releaseKey( (byte) 7 ) || releaseKey( (byte) 5 ) ) {
                            freezeFlag = false;
                            resumeGame();
                        }
                        break;
                    default:
                        break;
                    }
                    return;
                default:
                    return;
                }
            }

            // Facing values 8 and 9 block all normal play input.
            if ( hero.facing == 8 || hero.facing == 9 )
                return;

            // Requiring grappling to be 0 stops a new grab or weapon use while a monster is
            // already held.
            if ( ( releaseKey( (byte) 13 ) || releaseKey( (byte) 7 ) ) && Hero.grappling == 0 ) {
                if ( Hero.hasTool( 0 ) ) {
                    // A grab happens only with tool 0, and takes the first monster whose tile,
                    // sampled at its (8,8) offset, equals the hero's tile sampled at (8,18).
                    // Monsters with catDied 2 or dieTimer 2 or 4 are skipped, so one already
                    // grabbed cannot be taken again.
                    for ( int i = 0; i < monsters.size(); i++ ) {
                        Monster em = (Monster) monsters.elementAt( i );
                        // 判断怪物和勇者是否在同一格
                        if ( em.catDied != 2 && em.dieTimer != 2 && em.dieTimer != 4
                                && Sprite.tileIndex( em.x + 8, em.y + 8 ) == Sprite.tileIndex( hero.x + 8, hero.y + 18 ) ) {
                            em.dieTimer = 2;
                            Hero.grappling = 1;
                            em.y -= ( hero.height >> 1 );
                            em.x = hero.x + 1;
                            // Returning here means a successful grab replaces the weapon use
                            // below.
                            return;
                        }
                    }
                }

                useSlotBomb( Hero.weaponSlot );
            }

            if ( releaseKey( (byte) 5 ) ) {
                initSkillPanel();
            }

            // Only the first monster with catDied 1 and dieTimer other than 1 is made to rest on
            // each press.
            if ( releaseKey( (byte) 15 ) ) {
                for ( int i = 0; i < monsters.size(); i++ ) {
                    Monster em = (Monster) monsters.elementAt( i );
                    if ( em.catDied == 1 && em.dieTimer != 1 ) {
                        em.rest();
                        return;
                    }
                }
            }

            if ( releaseKey( (byte) 17 ) ) {
                // For slot 2, -1 means unlimited use with nothing spent. Otherwise item 7 and
                // magneticRing together must be above 0, and item 7 is spent first: with 0 items
                // and 2 rings, one ring is used.
                if ( Hero.itemCounts[7] == -1 ) {
                    useSlotBomb( 2 );
                    return;
                }
                if ( Hero.itemCounts[7] + Hero.magneticRing > 0 && useSlotBomb( 2 ) ) {
                    if ( Hero.itemCounts[7] > 0 ) {
                        Hero.itemCounts[7]--;
                    } else {
                        Hero.magneticRing--;
                    }
                }
            }
            return;

        case 3:
            // State 3 needs no key; once tick passes 5 the level is reset.
            if ( tick > 5 ) {
                resetLevel();
            }
            return;

        case 4:// 菜单界面
            if ( releaseKey( (byte) 2 ) || releaseKey( (byte) 16 ) ) {
                // The prefix ++ changes tick before the test, so with 5 entries, index 4 wraps to
                // 0; the decrement below wraps 0 to 4.
                tick = ++tick > menuIndices.length - 1 ? 0 : tick;
            }
            if ( releaseKey( (byte) 1 ) || releaseKey( (byte) 10 ) ) {
                tick = --tick < 0 ? menuIndices.length - 1 : tick;
            }
            if ( releaseKey( (byte) 5 ) || releaseKey( (byte) 6 ) || releaseKey( (byte) 7 ) ) {
                // Menu rows in order: skill panel, tool menu, help, screen 23, back to play.
                switch ( tick ) {
                case 0:
                    initSkillPanel();
                    break;
                case 1:
                    openToolMenu();
                    break;
                case 2:
                    openHelpScreen();
                    break;
                case 3:
                    changeScreen( (byte) 23 );
                    break;
                case 4:
                    changeScreen( (byte) 2 );
                    break;
                default:
                    break;
                }
            }
            return;

        case 5:// 帮助界面
            if ( releaseKey( (byte) 2 ) || releaseKey( (byte) 16 ) ) {
                tick = -( --tick ) > helpLines.length - 10 ? 10 - helpLines.length : tick;
            }
            if ( releaseKey( (byte) 1 ) || releaseKey( (byte) 10 ) ) {
                // Scrolling toward the top is clamped at 0, so -1 becomes 0 and 0 stays 0.
                tick = ++tick > 0 ? 0 : tick;
            }
            if ( releaseKey( (byte) 13 ) || releaseKey( (byte) 7 ) || releaseKey( (byte) 5 ) || releaseKey( (byte) 6 ) ) {
                // Leaving help returns to the caller recorded in lastState: the menu reloads with
                // tick 2, and screen 7 is reset with choice 2 and animPhase 2 so it takes keys
                // again.
                switch ( lastState ) {
                case 4:
                    loadEffectImages();
                    tick = 2;
                    break;
                case 7:
                    resetLevel();
                    tick = 2;
                    this.animPhase = 2;
                    break;
                default:
                    break;
                }
            }
            return;

        case 6:// 对话
            if ( releaseKey( (byte) 5 ) || releaseKey( (byte) 13 ) || releaseKey( (byte) 7 ) ) {
                // A press with tick 0 completes the current row at once and extends bombLimit; for
                // a 5-entry row, bombLimit goes from 4 to 6. Any other tick value advances to the
                // next row instead.
                if ( tick == 0 ) {
                    int len = dialogLines[blinkFrame].length - 3;
                    if ( len > 0 )
                        bombLimit += dialogLines[blinkFrame].length - 3;
                    dialogX = dialogLines[blinkFrame].length;
                    character = 0;
                } else {
                    blinkFrame++;
                    bombLimit = 4;
                    tick = 0;
                    dialogX = 0;
                    character = 0;
                    // After the last row the level is reset; key code 6 skips the whole dialog at
                    // any time.
                    if ( blinkFrame == dialogLines.length ) {
                        resetLevel();
                        return;
                    }
                }
            }
            if ( releaseKey( (byte) 6 ) ) {
                resetLevel();
            }
            return;

        case 7:
            if ( this.animPhase == 2 ) {
                if ( releaseKey( (byte) 2 ) || releaseKey( (byte) 16 ) ) {
                    // Choices 0 to 5 wrap in both directions; a confirm is refused on choice 1
                    // unless canContinue or askConfirm is set.
                    tick = ++tick > 5 ? 0 : tick;
                }
                if ( releaseKey( (byte) 1 ) || releaseKey( (byte) 10 ) ) {
                    tick = --tick < 0 ? 5 : tick;
                }
                if ( ( releaseKey( (byte) 13 ) || releaseKey( (byte) 7 ) || releaseKey( (byte) 5 ) )
                        && ( canContinue || tick != 1 || askConfirm ) ) {
                    this.animPhase = 3;
                }
            }
            return;

        // Same row handling as state 6, but finishing or skipping the dialog calls
        // applyVanishScript instead of resetLevel.
        case 10:
            if ( releaseKey( (byte) 5 ) || releaseKey( (byte) 13 ) || releaseKey( (byte) 7 ) ) {
                if ( tick == 0 ) {
                    int len = dialogLines[blinkFrame].length - 3;
                    if ( len > 0 )
                        bombLimit += dialogLines[blinkFrame].length - 3;
                    dialogX = dialogLines[blinkFrame].length;
                    character = 0;
                } else {
                    blinkFrame++;
                    bombLimit = 4;
                    tick = 0;
                    dialogX = 0;
                    character = 0;
                    if ( blinkFrame == dialogLines.length ) {
                        applyVanishScript();
                        return;
                    }
                }
            }
            if ( releaseKey( (byte) 6 ) ) {
                applyVanishScript();
            }
            return;

        case 11:
            // While data is pending, a confirm restores three lives, marks the hero revived,
            // clears hurtTimer, sets hero state 5, re-initialises game data, drops the cached
            // images and returns to play.
            if ( gameData.isPending() ) {
                if ( releaseKey( (byte) 7 ) || releaseKey( (byte) 5 ) || releaseKey( (byte) 13 ) ) {
                    Hero.lives = 3;
                    Hero.revived = true;
                    hero.hurtTimer = 0;
                    setHeroState( hero, 5 );
                    initGameData();
                    cachedImage = null;
                    overlayImage = null;
                    girlImage = null;
                    changeScreen( (byte) 2 );
                }
                return;
            }
            // Code 6 restarts instead: lives, game data, tools and script are all reset before
            // applyVanishScript.
            if ( releaseKey( (byte) 6 ) ) {
                askConfirm = false;
                Hero.lives = 3;
                initGameData();
                Hero.resetTools();
                this.clearScript();
                this.applyVanishScript();
                return;
            }
            if ( releaseKey( (byte) 5 ) ) {
                this.requestAction( 0, (byte) 2, (byte) 11 );
                return;
            }
            // A confirm requests action 0 only while the second row is showing.
            if ( ( releaseKey( (byte) 7 ) || releaseKey( (byte) 13 ) ) && blinkFrame == 1 ) {
                this.requestAction( 0, (byte) 2, (byte) 11 );
                return;
            }
            // Without keys the rows advance by themselves on each pass, and blinkFrame wraps to 0
            // after the last row, so this dialog loops.
            if ( tick == 0 ) {
                int len = dialogLines[blinkFrame].length - 3;
                if ( len > 0 )
                    bombLimit += dialogLines[blinkFrame].length - 4;
                dialogX = dialogLines[blinkFrame].length;
                character = 0;
                return;
            }
            blinkFrame++;
            bombLimit = 5;
            tick = 0;
            dialogX = 0;
            character = 0;
            if ( blinkFrame == dialogLines.length )
                blinkFrame = 0;
            return;

        case 12:// 音效界面
            if ( releaseKey( (byte) 3 ) || releaseKey( (byte) 12 ) ) {
                // Volume wraps in both directions: 0 down becomes 5, and 5 up becomes 0.
                volumeLevel = --volumeLevel < 0 ? 5 : volumeLevel;
            }
            if ( releaseKey( (byte) 4 ) || releaseKey( (byte) 14 ) ) {
                volumeLevel = ++volumeLevel > 5 ? 0 : volumeLevel;
            }

            if ( releaseKey( (byte) 13 ) || releaseKey( (byte) 7 ) || releaseKey( (byte) 5 ) ) {
                // A confirm commits the level, for example 3 gives setLevel(60) on every player;
                // level 0 only turns music off and leaves the players' levels unchanged.
                lastRefreshTime = volumeLevel;
                if ( volumeLevel == 0 ) {
                    Game.musicOn = false;
                } else {
                    Game.musicOn = true;
                    if ( sounds != null ) {
                        for ( int i = 0; i < sounds.length; i++ ) {
                            volumeControl = (VolumeControl) sounds[i].getControl( "VolumeControl" );
                            volumeControl.setLevel( volumeLevel * 20 );
                        }
                    }
                }
                // Both confirm and cancel return to lastState: the menu reloads with tick 1, and
                // screen 7 is reset with tick 3 and animPhase 2.
                switch ( lastState ) {
                case 4:
                    loadEffectImages();
                    tick = 1;
                    break;
                case 7:
                    resetLevel();
                    tick = 3;
                    this.animPhase = 2;
                    break;
                default:
                    break;
                }
            }

            if ( releaseKey( (byte) 6 ) ) {
                // Cancel restores the level saved at the last confirm, discarding any steps made
                // since.
                volumeLevel = lastRefreshTime;
                switch ( lastState ) {
                case 4:
                    loadEffectImages();
                    tick = 1;
                    break;
                case 7:
                    resetLevel();
                    tick = 3;
                    this.animPhase = 2;
                    break;
                default:
                    break;
                }
            }
            return;

        case 14:
            switch ( confirmType ) {
            case 14:
            case 23:
            case 28:
                // Until confirmShown is set the prompt ignores keys, but the offsets still shrink
                // by scrollStep on every pass that does not return early.
                if ( confirmShown ) {
                    switch ( confirmType ) {
                    case 14:
                        if ( releaseKey( (byte) 6 ) ) {
                            changeScreen( (byte) 17 );
                            return;
                        }
                        if ( releaseKey( (byte) 5 ) || releaseKey( (byte) 7 ) || releaseKey( (byte) 13 ) ) {
                            requestAction( 1, (byte) 17, (byte) 17 );
                            return;
                        }
                        break;
                    case 23:
                        if ( releaseKey( (byte) 6 ) ) {
                            changeScreen( (byte) 2 );
                            return;
                        }
                        if ( releaseKey( (byte) 5 ) || releaseKey( (byte) 7 ) || releaseKey( (byte) 13 ) ) {
                            requestAction( 2, (byte) 2, (byte) 2 );
                            return;
                        }
                        break;
                    case 28:
                        if ( releaseKey( (byte) 5 ) || releaseKey( (byte) 7 ) || releaseKey( (byte) 13 ) ) {
                            requestAction( 15, (byte) 2, (byte) 2 );
                            return;
                        }
                        if ( releaseKey( (byte) 6 ) ) {
                            askConfirm = false;
                            this.newGame();
                            // The "RMS" store is deleted after newGame, so declining here starts
                            // over with no saved game.
                            GameUtils.deleteStore( "RMS" );// 删除存档
                            resetLevel();
                            return;
                        }
                        break;
                    default:
                        break;
                    }
                }
                offsetX -= scrollStep;
                offsetY -= scrollStep;
                return;
            default:
                // Prompts without a dedicated type are routed by the screen that opened them and
                // by the target held in tempState.
                switch ( lastState ) {
                case 2:
                case 11:
                    switch ( tempState ) {
                    // Targets -7 and -6 return to play at once, without waiting for a key.
                    case -7:
                    case -6:
                        changeScreen( (byte) 2 );
                        break;
                    case -1:
                        if ( releaseKey( (byte) 6 ) ) {
                            changeScreen( (byte) 2 );
                            return;
                        }
                        if ( releaseKey( (byte) 5 ) || releaseKey( (byte) 7 ) || releaseKey( (byte) 13 ) ) {
                            tick = 0;
                            initSkillPanel();
                            return;
                        }
                        break;
                    case 13:
                        // Target 13 quits through the MIDlet instance with no key check.
                        GameMIDlet.instance.quit();
                        return;
                    default:
                        break;
                    }
                    break;
                case 15:
                    if ( gameData.action == 3 && ( releaseKey( (byte) 5 ) || releaseKey( (byte) 7 ) || releaseKey( (byte) 13 ) ) ) {
                        initSkillPanel();
                        return;
                    }
                    switch ( tempState ) {
                    case -7:
                    case -6:
                        if ( releaseKey( (byte) 5 ) || releaseKey( (byte) 7 ) || releaseKey( (byte) 13 ) ) {
                            // The action code comes from the target: -7 requests 9 and -6 requests
                            // 8.
                            requestAction( -tempState + 2, (byte) 15, (byte) 15 );
                            return;
                        }
                        break;
                    case -5:
                    case -4:
                    case -2:
                    case -1:
                    case 0:
                        if ( releaseKey( (byte) 6 ) ) {
                            changeScreen( (byte) 15 );
                            return;
                        }
                        if ( releaseKey( (byte) 5 ) || releaseKey( (byte) 7 ) || releaseKey( (byte) 13 ) ) {
                            // Here -5 requests 9 and 0 requests 4.
                            requestAction( 4 - tempState, (byte) 15, (byte) 15 );
                            return;
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                case 17:
                    if ( tempState == -2 ) {
                        if ( releaseKey( (byte) 5 ) || releaseKey( (byte) 7 ) || releaseKey( (byte) 13 ) ) {
                            changeScreen( (byte) 17 );
                        }
                        return;
                    }
                    break;
                default:
                    break;
                }
                // Any case that did not return earlier moves to tempState when confirmed.
                if ( releaseKey( (byte) 5 ) || releaseKey( (byte) 7 ) || releaseKey( (byte) 13 ) ) {
                    changeScreen( tempState );
                }
                return;
            }

        case 15:
            killCount = -30;
            if ( releaseKey( (byte) 1 ) || releaseKey( (byte) 10 ) ) {
                tick = --tick < 0 ? ( (Object[]) null ).length - 1 : tick;
                if ( tick + scrollOffset == 0 && tick > 0 ) {
                    scrollOffset++;
                }
                if ( tick == ( (Object[]) null ).length - 1 ) {
                    scrollOffset = 0;
                }
                // The status text is rebuilt from the new cursor position.
                statusText = buildStatusText().toString();
            }
            if ( releaseKey( (byte) 2 ) || releaseKey( (byte) 16 ) ) {
                tick = ++tick > ( (Object[]) null ).length - 1 ? 0 : tick;
                if ( tick + scrollOffset == 5 && tick <= ( (Object[]) null ).length - 2 ) {
                    scrollOffset--;
                }
                if ( tick == 0 ) {
                    scrollOffset = 0;
                }
                statusText = buildStatusText().toString();
            }
            if ( releaseKey( (byte) 5 ) || releaseKey( (byte) 13 ) || releaseKey( (byte) 7 ) ) {
                // Row 1 requests action 3 and routes to screen 17; any other row requests tick +
                // 2, so row 3 requests 5.
                if ( tick == 1 )
                    requestAction( 3, (byte) 17, (byte) 15 );
                else
                    requestAction( tick + 2, (byte) 15, (byte) 15 );
            }

            // Leaving for play also drops helpLines and dialogText.
            if ( releaseKey( (byte) 6 ) ) {
                changeScreen( (byte) 2 );
                helpLines = null;
                dialogText = null;
            }
            return;

        // Screen 16 ignores all input.
        case 16:
            return;

        case 17:
            if ( releaseKey( (byte) 3 ) || releaseKey( (byte) 12 ) ) {
                // Lowering a stat stops at a floor taken from Hero: healthBonus, spriteVariant, or
                // moveSpeed minus (idleFrameCount - 1), which is 4 for speed 6 and 3 idle frames.
                // Only a step that stays above the floor refunds a point.
                switch ( tick ) {
                case 0:
                    skillUsed[0]--;
                    if ( skillUsed[0] < Hero.healthBonus ) {
                        skillUsed[0] = Hero.healthBonus;
                    } else
                        limit++;
                    break;
                case 1:
                    skillUsed[1]--;
                    if ( skillUsed[1] < Hero.spriteVariant ) {
                        skillUsed[1] = Hero.spriteVariant;
                    } else
                        limit++;
                    break;
                case 2:
                    skillUsed[2]--;
                    if ( skillUsed[2] < Hero.moveSpeed - ( Hero.idleFrameCount - 1 ) ) {
                        skillUsed[2] = (byte) ( Hero.moveSpeed - ( Hero.idleFrameCount - 1 ) );
                    } else
                        limit++;
                    break;
                default:
                    break;
                }
            }

            if ( releaseKey( (byte) 1 ) || releaseKey( (byte) 10 ) ) {
                // The row cursor wraps over 0 to 2.
                tick = --tick < 0 ? 2 : tick;
                blinkFrame = 180;
            }
            if ( releaseKey( (byte) 2 ) || releaseKey( (byte) 16 ) ) {
                tick = ++tick > 2 ? 0 : tick;
                blinkFrame = 180;
            }

            if ( releaseKey( (byte) 4 ) || releaseKey( (byte) 13 ) || releaseKey( (byte) 7 )
                    || releaseKey( (byte) 14 ) ) {
                // Raising past the cap clamps the stat to the cap and shows message 17; otherwise
                // a point is spent, and with none left the press is ignored.
                if ( skillUsed[tick] + 1 > skillLimits[tick] ) {
                    skillUsed[tick] = skillLimits[tick];
                    showMessage( 17, -1, 17 );
                } else {
                    if ( limit <= 0 )
                        return;
                    --limit;
                    skillUsed[tick]++;
                }
            }
            if ( releaseKey( (byte) 5 ) ) {
                // Accepting adds (idleFrameCount - 1) back into moveSpeed, reversing the offset
                // used for the floor, and leftover points go to attackBonus.
                Hero.healthBonus = skillUsed[0];
                Hero.spriteVariant = skillUsed[1];
                Hero.moveSpeed = (byte) ( skillUsed[2] + ( Hero.idleFrameCount - 1 ) );
                Hero.attackBonus = limit;
                changeScreen( (byte) 2 );
            }
            if ( releaseKey( (byte) 6 ) ) {
                // Cancel leaves Hero untouched, so the pending values are discarded.
                loadEffectImages();
            }
            return;

        case 19:
            // Code 6 turns music off and a confirm turns it on; both then reset the level.
            if ( releaseKey( (byte) 6 ) ) {
                Game.musicOn = false;
                resetLevel();
                return;
            }
            if ( releaseKey( (byte) 5 ) || releaseKey( (byte) 13 ) || releaseKey( (byte) 7 ) ) {
                Game.musicOn = true;
                resetLevel();
            }
            return;

        case 23:
            // Code 5 resets the level, and code 6 goes back to menu screen 4.
            if ( releaseKey( (byte) 5 ) ) {
                resetLevel();
                return;
            }
            if ( releaseKey( (byte) 6 ) ) {
                changeScreen( (byte) 4 );
            }
            return;

        default:
            return;
        }
    }

}
