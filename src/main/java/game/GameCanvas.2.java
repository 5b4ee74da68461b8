/*
 * Runs a MIDP game from one background thread: run loops forever, and on each tick it advances a
 * shared counter, does the work of the current screenState, repaints only the area that state
 * changes, then sleeps so a tick lasts at least 50 ms. States pass control through changeScreen: 1
 * loads the cover, 3 allocates in stages, 7 animates a selection and dispatches, 18 sets up a
 * level in timed steps and leads into 16, where one actor walks and turns, and 2 is the main play
 * update. The level, hero, enemies, bombs and effects are public static fields that the stages
 * allocate before the play states read them.
 */
package game;

import util.GameUtil;

import cn.valnevel.app.GameMIDlet;

import input.KeyInput;
import enemy.Actor;
import enemy.Actor2;
import enemy.Bomb;
import enemy.Bonus;
import enemy.Enemy;
import enemy.Enemy2;
import enemy.Sprite;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import ui.CommandlessCanvas;

public final class GameCanvas extends CommandlessCanvas implements Runnable {
    /**
     * Controlled during play state 2; it is null-checked there before tryMove and update, but the
     * exit test dereferences it without a check.
     */
    public static Actor2 hero;
    public static Level map;
    /**
     * Selects the level variant and indexes directions[mode - 1], so setup in state 18 needs it in
     * 1..20. The branches in run also test 1, -2, -3, 9 and 20.
     */
    public static byte mode;
    private int menuIndex;
    /**
     * Dispatch key for both switches in run: the first does that state's work and the second
     * chooses the repaint area, so a state with no case in the second switch is never repainted by
     * this loop.
     */
    private static byte screenState;
    private static byte returnScreen;
    /**
     * Divisor in state 7 phase 1: menuIndex / columns gives the row, so with 6 the sweep covers
     * rows 0..5.
     */
    private short columns = 6;
    /**
     * Holds the reverse of the actor's heading while it stands on a danger tile; -1 means none has
     * been chosen yet.
     */
    private byte turnDir = -1;
    public static Enemy[] actors;
    public static Vector effects;
    public static Vector bombs;
    public static Enemy2[] blocks;
    public static Bomb[] blocks2;
    public static Bonus bonus;
    public static Font font;
    private Image coverImage;
    public Image bombImage;
    public Image lightImage;
    public Image blastImage;
    private Image backImage;
    private Image pointerImage;
    private Image pathImage;
    private int dialogTick = 0;
    private byte animTick;
    private byte phase;
    private int lineHeight;
    private int charWidth;
    private int pageIndex;

    /**
     * Vertical position of the highlight. States 4 and 7 set it to 34 plus 26 per step.
     */
    private static int anchorY;
    private static int anchorX;

    /**
     * Global animation counter. It wraps to 0 after 2520 and is shared by every even/odd and
     * modulo-4 test.
     */
    public static int tick = 0;
    /**
     * True on one tick in four (tick % 4 == 2), so anything drawn against it blinks at a quarter
     * of the tick rate.
     */
    public static boolean blinkOn = false;
    public byte tutorialStep;
    private boolean hintShown = false;
    private boolean isPlaying;

    /**
     * Row of the exit cell. It is used with exitCol as cells[exitRow][exitCol] and as the linear index
     * exitRow * rowWidth + exitCol.
     */
    public static byte exitRow;

    public static byte exitCol;
    private int lastKey = 0;

    /**
     * Never returns. Any exception in a tick is swallowed by the outer catch, which sleeps a full
     * tick in place of the skipped one, and the loop goes on with the next tick.
     */
    public final void run() {
        while (true) {
            long stime = System.currentTimeMillis();
            tick++;
            // tick runs 0..2520 and then restarts, so modulo tests stay consistent and the int
            // never grows without limit.
            if (tick > 2520)
                tick = 0;
            blinkOn = tick % 4 == 2;
            try {
                switch (screenState) {
                    // Spreads allocation over several ticks. menuIndex counts 1, 2, 3 and so on:
                    // tick 1 builds the level and actor arrays, tick 2 the effect list, block
                    // array and font metrics, and tick 5 calls loadGame. Ticks 3 and 4 do nothing.
                    case 3:
                        this.menuIndex++;
                        switch (this.menuIndex) {
                            case 1:
                                map = new Level();
                                actors = new Enemy[20];
                                bombs = new Vector();
                                blocks2 = new Bomb[5];
                                break;
                            case 2:
                                effects = new Vector();
                                blocks = new Enemy2[5];
                                this.lineHeight = font.getHeight();
                                // Width of one glyph from the font, kept with lineHeight as the
                                // text layout unit.
                                this.charWidth = font.charWidth('\u5927');
                                break;
                            case 5:
                                this.loadGame();
                                break;
                        }
                        break;
                    case 1:
                        // The cover is loaded once and reused on later visits. menuIndex is
                        // cleared so that state 3 starts its staging at 1.
                        if (this.coverImage == null)
                            this.coverImage = GameUtil.loadImage("/png/cover.png");
                        this.menuIndex = 0;
                        this.changeScreen((byte) 3);
                        break;
                    case 4:
                        if (tick % 2 == 0)
                            this.pageIndex = ++this.pageIndex > 1 ? 0 : this.pageIndex;
                        // Each step moves 208 / 8 = 26 pixels down from 34. For example menuIndex
                        // 2 gives 34 + 416 / 8 = 86.
                        anchorY = 34 + this.menuIndex * 208 / 8;
                        break;
                    case 18:
                        // menuIndex animates 0..23. At 24 the test gives 35 + ((24 / 4 - 1) << 4)
                        // = 115 > 105, so it resets. At 23 it gives 35 + 64 = 99 and continues.
                        this.menuIndex++;
                        if (35 + (this.menuIndex / 4 - 1 << 4) > 105)
                            this.menuIndex = 0;
                        this.dialogTick++;
                        // dialogTick runs the level setup as timed steps: 2 releases the old
                        // level, 5 loads images, 7 places the actor, 8 clears map cells, 13 sets
                        // its state and 17 hands over to state 16.
                        switch (this.dialogTick) {
                            case 2:
                                this.releaseLevel();
                                break;
                            case 5:
                                // Each image is loaded only while its field is still null, so
                                // revisiting this state does not reload them. bombImage must be
                                // loaded here before state 4 repaints, because that repaint reads
                                // its width.
                                if (this.backImage == null) {
                                    System.out.print("back1.png 读取 gotoSelsectB");
                                    this.backImage = GameUtil.loadImage("/png/help/back1.png");
                                }
                                if (this.bombImage == null) {
                                    this.bombImage = GameUtil.loadImage("/png/bomb.png");
                                }

                                if (this.lightImage == null) {
                                    this.lightImage = GameUtil.loadImage("/png/light.png");
                                }
                                if (this.blastImage == null) {
                                    this.blastImage = GameUtil.loadImage("/png/blast.png");
                                }

                                if (this.pointerImage == null) {
                                    this.pointerImage = GameUtil.loadImage("/png/select.png");
                                }
                                if (this.pathImage == null) {
                                    this.pathImage = GameUtil.loadImage("/png/sword.png");
                                }
                                break;
                            case 7:
                                this.pageIndex = 0;
                                this.turnDir = -1;
                                // The actor object is created once and reused. Only its position,
                                // heading and speed are reset here.
                                if (this.actor == null) {
                                    this.actor = new Actor2(false);
                                }
                                this.actor.x = this.cursorX;
                                this.actor.y = this.cursorY;
                                // Headings 0..3 come from the per-mode table. When active is
                                // false, 4 is added, giving the matching state in 4..7.
                                if (this.active) {
                                    this.actor.direction =
                                            this.directions[mode - 1];
                                } else {
                                    this.actor.direction =
                                            (byte) (this.directions[mode - 1] + 4);
                                }
                                Level.hero = this.actor;
                                // With hudHeight 0, the partial repaint of state 2 for other modes
                                // covers the full height of 208.
                                Level.hudHeight = 0;
                                this.actor.speed = 2;

                                // The actor starts chasing only when active is true. turnCounter
                                // limits how long it keeps reversing on danger tiles in state 16.
                                this.chasing = this.active;
                                this.turnCounter = 0;
                                break;
                            case 8:
                                map.clearCells(0);
                                break;
                            case 13:
                                // Maps heading pairs (0/4, 1/5, 2/6, 3/7) to states 0..3. Only
                                // heading 4 is also folded back to 0 here.
                                switch (this.actor.direction) {
                                    case 0:
                                    case 4:
                                        setPlayerState(this.actor, 0);
                                        this.actor.direction = 0;
                                        break;
                                    case 1:
                                    case 5:
                                        setPlayerState(this.actor, 1);
                                        break;
                                    case 2:
                                    case 6:
                                        setPlayerState(this.actor, 2);
                                        break;
                                    case 3:
                                    case 7:
                                        setPlayerState(this.actor, 3);
                                        break;
                                }

                                break;
                            case 17:
                                switch (returnScreen) {
                                    case 2:
                                        // With returnScreen 2, a level equal to the current mode
                                        // advances gameLevel. Any other code only moves to state
                                        // 16.
                                        if (this.gameLevel == mode)
                                            this.gameLevel++;
                                        this.changeScreen((byte) 16);
                                        break;
                                    default:
                                        this.changeScreen((byte) 16);
                                        break;
                                }

                                // Starting at tileSize / speed - 1 lets turnAtWall turn on the
                                // first block. With a tile size of 16 and speed 2 that is 7.
                                this.stepsSinceTurn = Level.tileSize
                                        / this.actor.speed - 1;
                                break;
                        }
                        break;
                    case 2:
                        // Until tutorialActive starts, the only check is whether mode 1 has reached
                        // tutorialStep 10 with the exit cell holding 18. That switches on tutorialActive
                        // and clears pending keys.
                        if (!tutorialActive) {
                            if (mode == 1 && tutorialStep == 10
                                    && map.cells[exitRow][exitCol][1] == 18) {
                                tutorialActive = true;
                                this.resetKeys();
                            }
                        } else {
                            // In tutorialActive, menuIndex cycles 0..3 on even ticks as an animation
                            // frame.
                            if (tick % 2 == 0)
                                this.menuIndex = ++this.menuIndex > 3 ? 0
                                        : this.menuIndex;

                            Actor bomb = null;
                            switch (mode) {
                                case 1:
                                    // Steers the hero toward the first entry of bombs by
                                    // comparing tile columns and rows. The +8 and +18 offsets
                                    // measure from the sprite's center and foot. The differences
                                    // are signed, so for example a target one column left gives -1
                                    // < 2 and chooses state 2.
                                    switch (tutorialStep) {
                                        case 5:
                                            if (bombs.size() > 0) {
                                                bomb = (Actor) bombs
                                                        .elementAt(0);
                                                if ((bomb.x + 8) / Level.tileSize
                                                        - (hero.x + 8) / Level.tileSize < 2) {
                                                    setPlayerState(hero, 2);
                                                } else {
                                                    if ((bomb.y + 8) / Level.tileSize
                                                            - (hero.y + 8 + 10) / Level.tileSize < 2) {
                                                        setPlayerState(hero, 0);
                                                    } else
                                                        setPlayerState(hero, 4);
                                                }
                                            } else if (bombs.size() == 0) {
                                                this.nextTutorialStep();
                                            }
                                            break;
                                        case 7:
                                            if (bombs.size() > 0) {
                                                bomb = (Actor) bombs
                                                        .elementAt(0);
                                                // Mirror of case 5. A column difference above -2
                                                // means the target is close or to the right, which
                                                // gives state 3. After that the row is checked,
                                                // which gives state 1 or state 5.
                                                if ((bomb.x + 8) / Level.tileSize
                                                        - (hero.x + 8) / Level.tileSize > -2) {
                                                    setPlayerState(hero, 3);
                                                } else {
                                                    if ((bomb.y + 8) / Level.tileSize
                                                            - (hero.y + 8 + 10) / Level.tileSize > -2) {
                                                        setPlayerState(hero, 1);
                                                    } else {
                                                        setPlayerState(hero, 5);
                                                        this.nextTutorialStep();
                                                    }
                                                }
                                            }
                                            break;
                                        case 8:
                                            if (bombs.size() == 0) {
                                                this.nextTutorialStep();
                                            }
                                            break;
                                    }
                                    break;

                                // In modes -2 and -3, actorStates 2 and 3 keep restarting the
                                // first entry of bombs with timer 40 and frame 0, so it holds
                                // there until the state changes.
                                case -2:
                                    if (bombs.size() > 0) {
                                        bomb = (Actor) bombs.elementAt(0);
                                    }
                                    switch (tutorialStep) {
                                        case 2:
                                            bomb.timer = 40;
                                            bomb.frame = 0;
                                            break;
                                        case 3:
                                            if (bombs.size() == 0) {
                                                this.nextTutorialStep();
                                            }
                                            break;
                                    }
                                    break;
                                case -3:
                                    if (bombs.size() > 0) {
                                        bomb = (Actor) bombs.elementAt(0);
                                    }
                                    switch (tutorialStep) {
                                        case 2:
                                            bomb.timer = 40;
                                            bomb.frame = 0;
                                            break;
                                        case 3:
                                            bomb.timer = 40;
                                            bomb.frame = 0;
                                            if (bomb.state == 5) {
                                                this.nextTutorialStep();
                                                this.resetKeys();
                                            }
                                            break;
                                        case 4:
                                            if (bombs.size() == 0) {
                                                this.nextTutorialStep();
                                            }
                                            break;
                                    }
                                    break;
                            }
                        }
                        // A pending event 5 is consumed once, counted, and shown as message 19.
                        // The break skips every update for this tick, but the repaint switch still
                        // runs.
                        if (Actor2.pendingEvent == 5) {
                            Actor2.pendingEvent = 0;
                            Actor2.eventCount++;
                            this.showMessage(19, -1, -1);
                            break;
                        }
                        // The hero moves and updates before effects, sprites, monsters and bombs,
                        // so those see its new position within the same tick.
                        if (hero != null) {
                            hero.tryMove();
                            hero.update();
                        }

                        this.updatePlacedBombs();
                        this.updateSprites();
                        updateMonsters();
                        updateBombs();

                        // Once no enemy is alive and no bonus remains, the exit cell is marked: 19
                        // under tutorialActive, otherwise 18 unless mode is 20 with mapShaking. Each mark
                        // is written only if it is not already there, so updateTile runs once per
                        // change.
                        if ((GameUtil.countAlive(actors)) == 0
                                && bonus == null) {
                            // Row 0 or column 0 means no exit cell is set, so nothing is marked.
                            if (exitRow != 0 && exitCol != 0) {
                                if (tutorialActive) {
                                    if (map.cells[exitRow][exitCol][1] != 19) {
                                        map.cells[exitRow][exitCol][1] = 19;
                                        updateTile(exitCol, exitRow, exitCol, exitRow);
                                    }
                                } else if ((mode != 20 || !this.mapShaking) && map.cells[exitRow][exitCol][1] != 18) {
                                    map.cells[exitRow][exitCol][1] = 18;
                                    updateTile(exitCol, exitRow, exitCol, exitRow);
                                }
                            }
                            // A positive marker on the exit cell shows message 24 once per canvas,
                            // and only in modes 2..5. Without a marker, the exit is reached when
                            // the cell under the hero's foot (x + 8, y + 15) has the exit's linear
                            // index. For example row 3, col 5 with rowWidth 11 gives 38.
                            if (map.markers[exitRow][exitCol][1] > 0) {
                                if (!this.hintShown && mode <= 5 && mode > 1) {
                                    this.showMessage(24, -1, 2);

                                    this.hintShown = true;
                                }
                            } else if (Sprite.cellAt(hero.x + 8, hero.y + 15) == exitRow
                                    * map.rowWidth + exitCol) {
                                this.reachExit();
                            }
                        }

                        this.flashTiles();

                        break;
                    case 7:

                        if (tick % 2 == 0)
                            this.pageIndex = ++this.pageIndex > 1 ? 0 : this.pageIndex;
                        // Phase 1 sweeps rows until menuIndex / 6 passes 5, which happens at 36.
                        // It then resets and enters phase 2, where each menuIndex step is one
                        // 26-pixel row. Phase 3 waits before dispatching.
                        switch (this.phase) {
                            case 1:
                                this.menuIndex++;
                                if (this.menuIndex / this.columns > 5) {
                                    this.menuIndex = 0;
                                    this.phase = 2;
                                }
                                // Integer division runs left to right. menuIndex 13 gives 13 / 6 =
                                // 2 and 2 * 208 / 8 = 52, so anchorY is 86.
                                anchorY = 34 + this.menuIndex / this.columns * 208 / 8;
                                break;
                            case 2:
                                anchorY = 34 + this.menuIndex * 208 / 8;
                                break;
                            case 3:
                                anchorY = 34 + this.menuIndex * 208 / 8;
                                this.animTick++;
                                // Dispatch waits until animTick reaches 30, which is 30 ticks or
                                // about 1.5 s at 50 ms per tick. menuIndex then chooses the next
                                // screen.
                                if (this.animTick / 6 >= 5) {
                                    switch (this.menuIndex) {
                                        case 0:
                                            this.changeScreen((byte) 18);
                                            break;
                                        case 1:
                                            // Entry 1 goes straight to play when isPlaying is set;
                                            // otherwise it runs level setup in state 18, as entry
                                            // 0 does.
                                            if (this.isPlaying) {
                                                this.changeScreen((byte) 2);
                                                break;
                                            }
                                            this.changeScreen((byte) 18);
                                            break;
                                        case 2:
                                            try {
                                                GameMIDlet.instance
                                                        .platformRequest("   ");
                                                exitGame();
                                            } catch (ConnectionNotFoundException ex) {
                                                exitGame();
                                                ex.printStackTrace();
                                            }
                                            break;
                                        case 3:
                                            this.gotoInfo();
                                            break;
                                        case 4:
                                            this.gotoVolume();
                                            break;
                                        case 5:
                                            this.changeScreen((byte) 21);
                                            break;
                                    }
                                }
                                break;
                        }
                        break;
                    case 9:
                        // pageIndex counts 1..7 on the first pass, then loops 4, 5, 6, 7. For
                        // example 7 steps to 8 and becomes 4.
                        this.pageIndex = ++this.pageIndex > 7 ? 4 : this.pageIndex;
                        this.dialogTick++;
                        this.loadResources();
                        // Play starts only after more than 50 ticks and once isPlaying is set. Modes 1,
                        // -2 and -3 begin in tutorialActive with tutorialStep 0, and both counters are
                        // cleared for the play state.
                        if (++this.menuIndex > 50 && this.isPlaying) {
                            this.changeScreen((byte) 2);
                            if (mode == 1 || mode == -2
                                    || mode == -3) {
                                tutorialActive = true;
                                this.tutorialStep = 0;
                            }

                            this.menuIndex = (this.pageIndex = 0);
                        }
                        break;

                    case 16: {
                        // Heading 0 moves up, 1 down, 2 left and 3 right by speed, clamped to
                        // 0..maxY or 0..maxX. Headings 4..7 have no case, so the position is left
                        // unchanged.
                        int moveX = actor.x;
                        int moveY = actor.y;
                        switch (actor.direction) {
                            case 0:
                                moveY -= actor.speed;
                                if (moveY < 0)
                                    moveY = 0;
                                break;

                            case 1:

                                moveY += actor.speed;
                                if (moveY > map.maxY)
                                    moveY = map.maxY;

                                break;

                            case 2:
                                moveX -= actor.speed;
                                if (moveX < 0)
                                    moveX = 0;
                                break;

                            case 3:
                                moveX += actor.speed;
                                if (moveX > map.maxX)
                                    moveX = map.maxX;
                                break;
                        }

                        // When moveTo returns true, the new position is not committed this tick.
                        // Mode 20 puts the actor in state 5, and a chasing actor picks a new
                        // heading through turnAtWall.
                        if (actor.moveTo(moveX, moveY, actor)) {
                            if (mode == 20) {
                                setPlayerState(actor, 5);
                                break;
                            }

                            if (chasing) {
                                turnAtWall();
                            }
                            break;
                        }
                        // The cell under the actor's foot is row (y + 18) >> 4 and column (x + 8)
                        // >> 4. For example x 40 and y 30 give column 3 and row 3. Values 10..12
                        // there are raised by 3 to 13..15, so each fires only once.
                        switch (map.cells[(actor.y + 18) >> 4][(actor.x + 8) >> 4][1]) {
                            case 10:
                            case 11:
                            case 12:
                                map.cells[(actor.y + 18) >> 4][(actor.x + 8) >> 4][1] += 3;
                                updateTile((actor.x + 8) >> 4,
                                        (actor.y + 18) >> 4,
                                        (actor.x + 8) >> 4,
                                        (actor.y + 18) >> 4);
                                break;
                        }

                        // While the danger value minus 10 is above mode, a chasing actor keeps
                        // flipping its heading by 4 each tick. After more than 30 such ticks it
                        // stops chasing. Leaving that zone when mode equals gameLevel also stops
                        // chasing and flips a heading 0..3 to 4..7.
                        if (map.dangers[(actor.y + 18) >> 4][(actor.x + 8) >> 4][0] - 10 > mode) {
                            if (chasing) {
                                setPlayerState(actor, actor.direction + 4);
                                if (++turnCounter > 30) {
                                    chasing = false;
                                    setPlayerState(actor, actor.direction + 4);
                                }
                            }
                        } else if (chasing && mode == gameLevel) {
                            chasing = false;
                            if (actor.direction >= 0 && actor.direction <= 3) {
                                setPlayerState(actor, actor.direction + 4);
                            }
                        }
                        // On a danger tile at or above gameLevel, turnDir is fixed once to the
                        // reverse of the heading (0/4 to 1, 1/5 to 0, 2/6 to 3, 3/7 to 2). The
                        // move is held back until the actor faces it. Off such tiles turnDir is
                        // cleared to -1.
                        if (map.dangers[(actor.y + 18) >> 4][(actor.x + 8) >> 4][0] - 10 >= gameLevel) {
                            if (turnDir == -1) {
                                switch (actor.direction) {
                                    case 0:
                                    case 4:
                                        turnDir = 1;

                                        break;

                                    case 1:
                                    case 5:
                                        turnDir = 0;
                                        break;

                                    case 2:
                                    case 6:
                                        turnDir = 3;
                                        break;

                                    case 3:
                                    case 7:
                                        turnDir = 2;
                                        break;

                                }

                            }
                            if (actor.direction != turnDir) {
                                break;
                            }
                        } else {
                            turnDir = -1;
                        }
                        // Only a committed step reaches this point, so stepsSinceTurn counts real
                        // moves since the last turn, which turnAtWall uses to space its turns.
                        stepsSinceTurn++;

                        actor.x = moveX;
                        actor.y = moveY;

                        map.refresh();

                        break;
                    }

                    case 20:
                        // The byte counter fires message 28 exactly when it reaches 20, not on the
                        // ticks after.
                        if (++idleCount == 20) {
                            showMessage(28, -1, -6);

                        }
                        break;

                    case 21:
                        // Key 5 or 6 confirms. If the key status is not 2, the screen is reset;
                        // otherwise it moves to state 22.
                        if (isKeyTapped((byte) 5) || isKeyTapped((byte) 6)) {
                            if (KeyInput.status(lastKey) != 2) {
                                resetScreen();
                                break;
                            }
                            changeScreen((byte) 22);
                        }
                        break;

                    case 22:
                        if ((isKeyTapped((byte) 5) || isKeyTapped((byte) 6))
                                && KeyInput.confirm(GameMIDlet.instance, lastKey) != 0) {
                            exitGame();
                        }
                        break;

                }

                switch (screenState) {
                    case -3:
                    case -2:
                    case -1:
                    case 7:
                    case 9:
                    case 11:
                    case 15:
                    case 16:
                    case 18:
                    case 20:
                        this.repaint();
                        break;
                    case 12:
                    case 5:
                        // Repaints a strip 20 high at y = 15 - pageIndex, so the strip shifts one
                        // pixel as pageIndex toggles. For example pageIndex 1 gives y 14.
                        this.repaint(0, 20 - this.pageIndex - 5, 176, 20);
                        break;
                    case 2:
                        // The tutorialActive-capable modes repaint everything. Other modes leave the
                        // bottom hudHeight rows out of the repaint.
                        if (mode == 1 || mode == -2 || mode == -3) {
                            this.repaint();
                            break;
                        } else {
                            this.repaint(0, 0, 176, 208 - Level.hudHeight);
                        }
                        break;
                    case 10:
                        // Repaints only the bottom four text lines. For example a lineHeight of 14
                        // gives y 152 and height 56.
                        this.repaint(0, 208 - 4 * lineHeight, 176, 4 * lineHeight);
                        break;
                    case 6:
                        this.repaint(0, 208 - 4 * lineHeight, 176, 4 * lineHeight);
                        break;
                    case 4:
                        // A column 20 wide that follows anchorX, shifted by a sixth of bombImage's
                        // width and by pageIndex.
                        this.repaint(anchorX - this.bombImage.getWidth() / 6 - this.pageIndex, 0, 20, 208);

                        break;
                    case 14:
                        this.repaint(44, 73, 91, 63);
                        break;
                    case 17:
                        this.repaint(0, 160, 176, 50);
                        break;
                }
                long etime;
                // Pads each tick to 50 ms. For example 12 ms of work leads to a 38 ms sleep, and
                // work longer than 50 ms gets no sleep.
                if ((etime = System.currentTimeMillis()) - stime < 50L)
                    Thread.sleep(50L - (etime - stime));
            } catch (Exception e) {
                try { Thread.sleep(50L); } catch (InterruptedException ie) { }
            }
        }
    }

    // Redraws the animated tiles on every other tick while the level has any.
    private void flashTiles() {
        // Runs only on even ticks while the level reports pending flashes, and scans the whole
        // grid each time.
        if (map.pendingFlashes != 0 && tick % 2 == 0)
            for (int row = 0; row < map.cells.length; ++row) {
                for (int col = 0; col < map.cells[row].length; ++col) {
                    // Layer 1 values 6, 7, 42, 43, 46 and 47 match after the minus 1. Each
                    // matching cell is passed to updateTile as both corners of its own range.
                    int tileId = map.cells[row][col][1] - 1;
                    if (tileId == 5 || tileId == 6 || tileId == 41 || tileId == 42
                            || tileId == 45 || tileId == 46) {
                        updateTile(col, row, col, row);
                    }
                }
            }
    }

    // Picks a perpendicular direction for the blocked actor, depending on which side is free.
    private void turnAtWall() {
        byte original;
        do {
            original = actor.direction;
            byte newDir = original;
            switch (actor.direction) {
                case 0:
                case 1:
                    // For vertical headings, a point two steps to the left at foot height is
                    // tested: a free point gives 3, a blocked one gives 2. Horizontal headings
                    // test a point two steps above and choose 1 or 0 the same way.
                    newDir = (byte) (Sprite.canMove(actor.x - 2 * actor.speed,
                            actor.y + 18, false) ? 3 : 2);
                    break;

                case 2:
                case 3:
                    newDir = (byte) (Sprite.canMove(actor.x + 8,
                            actor.y + 10 - 2 * actor.speed,
                            false) ? 1 : 0);

                    break;

            }

            if (newDir != original) {
                // A turn is refused until stepsSinceTurn reaches tileSize / speed - 1, except in
                // mode 9. With a tile size of 16 and speed 2, at least 7 steps must follow each
                // turn.
                if (stepsSinceTurn < Level.tileSize / actor.speed - 1
                        && mode != 9) {
                    return;
                }
                setPlayerState(actor, newDir);
                stepsSinceTurn = 0;
                return;
            }

            actor.direction = original;
        } while (true);
    }

    /**
     * Static, so it survives screen changes. Play state 2 and state 9 switch it on, and it chooses
     * between the 19 and 18 exit marks.
     */
    public static boolean tutorialActive = false;
    private byte idleCount;
    public boolean mapShaking = false;
    /**
     * Chooses the starting heading set and whether the setup actor begins chasing. Setup in state
     * 18 reads it.
     */
    private boolean active = true;

    /**
     * The level reached. Setup advances it when returnScreen is 2 and mode equals it, and state 16
     * compares danger values against it.
     */
    byte gameLevel;
    private Actor2 actor;
    private int cursorX;
    private int cursorY;
    private boolean chasing;
    private byte turnCounter;
    /**
     * Steps since the last turn, used to space turns out. Setup presets it so the first turn is
     * allowed at once.
     */
    private int stepsSinceTurn;

    /**
     * Starting heading 0..3 for each mode, indexed by mode - 1. Its 20 entries cover modes 1..20.
     */
    private byte[] directions = {1, 1, 0, 0, 3, 3, 3, 1, 1, 2, 2, 1, 2, 1, 3, 0, 2, 2, 2, 1};

}
