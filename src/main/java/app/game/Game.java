/*
 * Runs the game canvas as a fixed-rate loop: startThread launches a thread whose run method steps
 * a screen state machine keyed on the static state byte, then repaints and sleeps so each frame
 * lasts at least 50 ms. The level, hero, enemy arrays and effect vectors are static and shared
 * with the entity classes. Screen 3 creates them over successive ticks before any screen that
 * reads them runs. Screen 18 prepares a stage over several frames and hands off to screen 16,
 * where a second Hero walks tile by tile. Screen 2 runs the play frame and its per-command
 * scripted steps.
 */
package app.game;

import app.progress.GameUtils;

import app.progress.SaveProgress;

import cn.valnevel.app.GameMIDlet;

import entity.Boss;
import entity.Bullet;
import entity.Enemy;
import entity.Hero;
import entity.Monster;
import entity.Pusher;
import entity.Spawner;
import entity.Sprite;
import input.InputUtil;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Only one instance is used, held in the static field instance. Painting happens through Canvas
 * repaints requested from the loop thread.
 * Main game canvas: screens, entity updates, save data and the help screens.
 * Game canvas; as a Runnable it can also serve as the body of a thread that drives repaints.
 * Canvas that both receives key callbacks and draws frames; key handlers call update() directly
 * after every press.
 * Most game-wide data here is static, so the hero, monster list, screen state and flags are shared
 * by everything that reaches Game, while per-screen cursors and dialog progress live in instance
 * fields.
 */
public final class Game extends Canvas implements Runnable {
  private Thread gameThread;
  /**
   * Shared static game objects: the hero, the current map and the vector of monsters walked by
   * updateMonsters.
   * 主角
   */
  public static Hero hero;
  /**
   * Shared map created at step 1 of screen 3. The loop indexes its tileLayer, decorLayer and
   * objectLayer as [row][col][layer].
   * Map shared by every instance; updateHelp reads its camera, tile offset and object layer.
   * 游戏地图管理
   */
  public static GameMap map;
  /**
   * Stage command mode. The values -3, -2, 1, 9 and 20 take special paths in advanceStage,
   * saveGame, changeScreen and updateHeroPosture, and saveGame writes it as the first byte of
   * the record.
   * Used as a 1-based level number (toolQuotas[commandState-1], _tools[commandState-1]);
   * loadScreen also tests the non-positive values -2 and -3, and step 13 skips values of 0 or
   * less.
   * Selects which hint layout updateText draws (-3, -2 or 1; any other value draws nothing).
   * updateHelp sets it from the map tile under the hero, turning raw 3 and 4 into -2 and -3.
   * Compared against -3, 1 and 6 in drawFrame; with scriptMode set, only -3 and 1 accept any
   * input.
   * While scriptMode is set, picks which scripted step table update uses: -3, -2 and 1 each
   * map scriptStep to an action, and any other value ignores all input.
   * 游戏命令状态，对应关卡
   */
  public static byte commandState;
  /**
   * Per-screen counter with a different meaning on each screen: the load step in screen 3, the
   * slide position or chosen row in screen 7, and a wrapping counter in screen 18.
   * In updateText, 2 means the pressed button frame and 0, 1, 3 are raised frames. In
   * drawTextScroll it counts even ticks after a page is fully typed.
   * Per-screen counter: it is a wrapping menu cursor in state 4, a scroll value kept at or below
   * 0 in state 5, a choice from 0 to 5 in state 7, a row from 0 to 2 in state 17, a line-done
   * switch in the dialog states, and is compared against 5 in state 3.
   * In state 15 this selects which option (0 to 12) requestAction validates; most screen changes
   * reset it to 0.
   */
  private int tick;
  /**
   * Current screen id, read by run and drawCommandIcon each frame. Values with no case in run do
   * nothing but repaint.
   * Id of the current screen, returned by getScreenId. changeScreen is the only method that
   * changes it.
   * Tested in resetLevel and hideNotify to pick what to free or reload; value 14 suppresses the
   * messages in selectOption.
   * Selects which screen paint draws; the negative values form the boot chain -3 to -2 to -1 to
   * 1.
   * drawTextScroll reads this when the last dialogue page ends (10 calls initLevel, anything
   * else resetLevel), and drawTitle reads it to choose when to decorate.
   * The screen whose branch update runs; every branch returns on its own, so one call
   * handles keys for one screen only.
   * 当前状态机，游戏状态
   */
  private static byte state;
  /**
   * The screen that help (5), sound (12) and confirmation (14) go back to, so the same prompt
   * can resume either caller.
   */
  private static byte    lastState;
  /**
   * In state 14, values from -5 to 0 show the yes/no soft-key bar, and any other value shows the
   * HUD.
   * Target screen for the confirmation screen; its value, including negative ones, also selects
   * which keys and requestAction codes apply.
   * 菜单状态模式
   */
  private static byte    tempState;
  /**
   * Fixed 20-slot Enemy array where null slots are empty. A room counts as cleared only when no
   * slot is non-null and boss is null.
   * Counted with GameUtils.countNonNull when sizing the draw list, so slots may be null.
   */
  public static Enemy[] sprites;
  private static Vector events;
  public static Vector effects;
  /**
   * Its size adds one draw slot per monster in state 20.
   * 敌人集合
   * Holds Monster entries; useSlotBomb both checks existing ones against the hero's tile and
   * appends new bombs here.
   */
  public static Vector monsters;
  /**
   * Updated each frame by updatePushers, which skips entries whose facing is 3.
   */
  public static Pusher[] pushers;
  public static Spawner[] spawners;
  /**
   * When non-null, adds one extra slot to the state-20 draw list.
   */
  public static Boss boss;
  /** 显示文字字体定义 */
  public static Font font;
  /**
   * Strip of 7x10 digit glyphs; glyph n starts at source x n*7.
   * 数字资源
   */
  private Image digitImage;
  private Image buttonImage;
  private Image loadingCover;
  private Image titleImage;
  private Image toolImage;
  /** 游戏炸弹 */
  public Image bombImage;
  /** 光柱炸弹效果 */
  public Image lightImage;
  public Image blastImage;
  /** 菜单背景资源 */
  private Image menuImage;
  private Image coverImage;
  /** 地图背景资源 */
  private Image mapImage;
  private Image groundImage;
  private Image helpPanel;
  /** 提示框背景 */
  private Image panelImage;
  /**
   * Dropped to null together with cachedImage and overlayImage when play continues from state
   * 11.
   * 对话人物图片资源
   */
  private Image girlImage;
  private Image borderImage;
  /**
   * Only indices 0, 2 and 3 are drawn here.
   */
  private Image[] frameImages = new Image[4];
  private Image highlightImage;
  private Image overlayImage;
  public Image[] buttonImages = new Image[7];
  private Image selectImage;
  private Image imgSword;
  private byte animFrame;
  /**
   * In state 7, keys are read only while this is 2; a confirm sets it to 3, and returning from
   * help or sound sets it back to 2.
   */
  private byte animPhase;
  /**
   * Subtracted from both offsetX and offsetY on every pass of the dedicated confirmation
   * prompts.
   * 单行文字行高
   */
  private int tickCharHeight;
  private int textGridWidth;
  /**
   * Index of the current row in dialogLines in the dialog states; state 17 sets it to 180 when
   * the row cursor moves.
   * 计数
   */
  private int blinkFrame;
  /**
   * Vertical origin recomputed each frame by screens 4 and 7 as 53 plus 40 px per step.
   */
  private static int baseY;
  private static int baseX;
  /**
   * Portals of stage 6 (commandState 6), rows of {tile index, row of the partner portal}: Hero
   * teleports from one to its partner, and useSlotBomb places no bomb on them.
   */
  public static short[][] portals = {
      {18, 3}, {196, 2}, {28, 1}, {208, 0}
  };
  /**
   * Set only when loadGame finds an existing record.
   * Together with askConfirm, lets state 7 accept a confirm while choice 1 is selected;
   * otherwise choice 1 is refused.
   */
  private boolean canContinue = false;
  /**
   * In state 11, isPending switches between the continue path and the dialog path; its action
   * value 3 lets a confirm on screen 15's prompt open the skill panel.
   * records[16] counts purchases, and each one is shown as 2 yuan spent; slot and ready carry a
   * pending purchase between requestAction and applyMenuChoice.
   */
  private SaveProgress gameData;
  /**
   * Created during class initialization. Static fields with initializers declared below this line
   * are assigned after the constructor returns, so they replace any value the constructor's calls
   * wrote to them.
   */
  public static final Game instance = new Game();
  /**
   * Holds the x of the left soft-key icon, the shared y, and the x of the right icon, as
   * drawCommandIcon uses them.
   * Position used for the command button on non-game screens: x is commandPos[0]+2, y is
   * commandPos[1]-2.
   */
  private int[] commandPos = {
      2, 305, 210
  };
  /**
   * Global frame counter kept in 0..1200. Other animations derive their phase from it by modulo.
   * updateHazardTiles runs its scan only when this counter is even.
   * Its parity gates dialog typing and panel scrolling, so those advance on every other frame.
   * Global frame counter that drives every blink: tickCount % 6 for hidden pickups and tickCount
   * % 10 for the hint text.
   */
  public static int tickCount = 0;
  /**
   * True on one frame in four, when tickCount % 4 == 2, for example on frames 2, 6 and 10.
   */
  public static boolean animating = false;
  /**
   * Sets the speed of the screen 7 slide-in. In phase 1, baseY advances one 40 px step every
   * animDelay + 1 ticks, and the phase ends when tick / animDelay exceeds 5.
   * Frames per menu entry while the title menu is revealed; with 6, an entry appears every sixth
   * tick.
   */
  private short animDelay = 6;
  private boolean askConfirm;
  /**
   * -1 means no direction is recorded. While mapWalker stands on a stop cell, screen 16 stores here
   * the only facing that may still move.
   */
  private byte lastDirection = -1;
  private int loadStep = 0;
  /**
   * With scriptMode set, selects the one direction the hero may take in the current mode.
   * Step of the scripted sequence that runs while scriptMode is set; nextScriptStep and selectOption
   * are what move it on.
   */
  public byte scriptStep;
  private boolean alerted = false;
  /**
   * Counts the hero's moves since its facing last changed. updateHeroPosture compares it with
   * tileSize / speed - 1.
   */
  private int moveCount;
  /**
   * Rebuilt after every cursor move on screen 15 so it matches the new row.
   */
  private String statusText;
  /** 音乐 */
  public static boolean musicOn = false;
  /** 载入音效的数组 */
  private static Player[] sounds;
  /**
   * One handle that is overwritten for each player in turn while a new volume is applied.
   */
  private VolumeControl volumeControl;
  /**
   * Stays true while at least one monster with bombType 1 is present. alertPending marks that one
   * was seen during the current pass, and alertShown is cleared after a pass that finds none.
   */
  private boolean alertShown;
  private boolean alertPending;
  /**
   * When true, the play frame runs the scripted checks on scriptStep for the current commandState.
   * It is set in screen 2 (command 1, step 10, on a tile whose second layer is 18) and in screen
   * 9.
   * When set, saveGame writes weaponType 0. It is cleared on leaving screen 7 for 18 while
   * askConfirm is set.
   * When true, state 2 overlays the speaker panel on top of the frame.
   * When true, free movement is replaced by the commandState and scriptStep table in drawFrame.
   * When true, normal play input in state 2 is replaced by the scripted step table; the final
   * step of each table clears it before resuming.
   */
  public static boolean scriptMode = false;
  private String[] infoText;
  /**
   * Frames the hero has walked in the current tutorial step; Hero moves the step on after about
   * a tile of walking and sets this back to 0.
   */
  public byte walkFrames;
  private Image hintButtons;
  /**
   * Frame counter for the shake after a boss falls. A new boss spawns at 100, and the shake ends
   * once the counter passes 150.
   */
  private short shakeFrames;
  private static boolean introPlayed;
  /**
   * Goes up by one for every effect sprite that updateEnemies removes at state 6.
   */
  private byte removedEnemies;
  private byte introTimer;
  public boolean bossDefeated = false;
  private boolean facingRight = true;
  private String[] helpLines;
  private String contactInfo = "|示例数码|工作室|客服电话:|010-00000000|客服邮箱:|service|@example.com";
  /**
   * Together with exitCol, this names the tile the play frame marks once the room is cleared;
   * stepping onto it calls advanceStage.
   */
  public static byte exitRow;
  public static byte exitCol;
  /**
   * Tool id per map tile, with the same dimensions as decorLayer; 0 means empty, and only empty
   * cells are written.
   * Pickup grid indexed [row][col] over 16-pixel tiles; 0 means empty, any other value is the
   * item's column in toolImage.
   */
  private byte[][] cells;
  /**
   * Running total of tools placed; placeTools stops once one more would exceed the level's
   * quota.
   */
  private byte toolsPlaced = 0;
  /**
   * Placement count per toolTable row; the extra last slot counts placements made with random
   * ids.
   */
  private byte[] placedPerTool;
  /**
   * One row per tool parsed from tools.bin: index 0 is the tool id and index 1 is its percentage
   * share of the level quota.
   */
  private byte[][] toolTable;
  /** 文字数据 */
  private String[] buttonLabels;
  /**
   * Incremented on each state-3 paint; the value mod 10 being below 5 makes the prompt visible
   * for 5 frames out of every 10.
   */
  private static int promptBlink = 0;
  /**
   * One pair per button graphic, indexed by scriptStep in updateText. The first value goes into
   * the fifth argument of drawClipped and the second into the sixth, which gets +15 on the
   * pressed frame.
   */
  private byte[][] buttonSources = {
      {
          14, 0
      }, {
          28, 0
      }, {
          56, 0
      }, {
          42, 0
      }, {
          0, 0
      }, {
          70, 0
      }
  };
  private int hintColor = 16776960;
  /**
   * Candidate hint colours as 0xRRGGBB ints. They must hold at least two different values, or
   * nextScriptStep never leaves its loop.
   */
  private int[] hintColors = {
      16776960, 16711680, 65280, 16777215, 65535, 16711935
  };
  /**
   * Camera offsets during the shake. Each frame both step through 0 to 4 and wrap, so from 2 and
   * 0 the first frame adds 3 and 1.
   * Pixels subtracted from cameraX each frame after bossDefeated is set.
   */
  private byte shakeX = 2;
  /**
   * Pixels subtracted from cameraY each frame after bossDefeated is set; at 0 only the
   * horizontal scroll happens.
   */
  private byte shakeY = 0;
  /**
   * Indexed by blinkFrame - 4 in state 9, so blinkFrame must be 4 to 7 there; the value shifted
   * left by 4 is the source x in 16-pixel columns, e.g. blinkFrame 5 gives 4, so x is 64.
   */
  private byte[] bombFrames = {
      1, 4, 3, 2
  };
  /**
   * Four (dx, dy) corner offsets, in clockwise order starting top-left.
   * Per-frame x,y offsets of the glow around the bomb, using the same blinkFrame - 4 index as
   * bombFrames.
   */
  private byte[][] cornerOffsets = {
      {
          -5, -5
      }, {
          11, -5
      }, {
          11, 11
      }, {
          -5, 11
      }
  };
  /**
   * Pages of text lines for the state-11 dialog, indexed [page][line]; it starts with no pages.
   * Dialogue as dialogLines[page][line]. It starts with zero pages and is filled elsewhere before
   * drawTextScroll runs.
   * Starts as an empty array, so its length is 0 until rows are loaded; rows are indexed by
   * blinkFrame.
   * The outer index is a dialog page and the inner array holds that page's lines wrapped to 240
   * pixels; initLevel sets it to null.
   */
  private String[][] dialogLines = new String[0][];
  /**
   * Line of the current page being typed; when it equals the page's line count, the page is
   * complete.
   * Reveal position in the current row: 0 on each new row, and set to the row's full length when
   * a press completes the row.
   * 对话框文字位置X
   */
  private int dialogX;
  /**
   * Number of characters of the current line shown so far.
   * 打印字符串
   */
  private int charIndex;
  /**
   * Rows above the bottom edge at which the dialog text starts (y = 320 - dialogTopRows *
   * tickCharHeight), so raising it moves the text up.
   * Rows, counted up from the bottom of the 320-pixel screen, at which the first line of a
   * dialogue page is drawn. It starts at 4, the top of the text box, and each extra line past
   * the third raises it by one.
   * Starts at 4 and grows by row length minus 3 when a row is completed early; for example, a
   * 6-entry row raises it to 7. It returns to 4 on each new row, or to 5 in state 11.
   * Set to 4 by loadDialog and to 5 by showLoseScreen.
   */
  private byte dialogTopRows = 4;
  /** 二级界面图片资源 */
  private Image cachedImage;
  /**
   * In state 15, [0] is the top of the list clip and highlight, [1] is the y of the first entry,
   * and [2] is the top of the description box.
   */
  private int[] listLayout = {
      46, 47, 185
  };
  private String[] dialogText;
  private int listOffset = 0;
  /**
   * Copied into savedVolume when the tool menu opens.
   * In state 12, 0 shows a button image, and 1 to 5 outline five bars and fill that many of
   * them.
   * Volume step from 0 to 5, scaled by 20 into the 0 to 100 range VolumeControl.setLevel uses.
   */
  private byte volumeLevel = 0;
  private static byte[] menuRows = {
      5, 22
  };
  public Image[] imgStages = new Image[5];
  private Image imgBackdrop;
  private static int flashTimer = 0;
  /**
   * Title-strip rows for the five entries of menu 4; entry i is read from source y
   * menuEntries[i]*15+15.
   * Only its length of 5 is used here, as the wrap point of the menu cursor.
   */
  private byte[] menuEntries = {
      7, 3, 2, 11, 8
  };
  /**
   * Icon column in toolImage for inventory slots 0 to 4.
   */
  private int[] itemIcons = {
      4, 3, 11, 6, 2
  };
  // Bit flags of the keys currently held down.
  public int heldKeys = 0;
  /**
   * Last raw key code seen by keyPressed; cleared by resetInput.
   * 最后一次键值
   */
  private int currentKey = 0;
  // Bit flags of key presses not yet consumed.
  public int pressedKeys = 0;
  /**
   * offsetX and offsetY are two copies of the same text that scroll in a loop in state 14.
   * 对话框偏移量X
   */
  private int offsetX;
  /** 对话框偏移量Y */
  private int offsetY;
  /**
   * Values 14, 23 and 28 get their own yes/no handling on the confirmation screen; all other
   * values fall back to lastState/tempState routing.
   */
  private byte activeSlot;
  /**
   * Set once the scrolling text's last line has risen above y 201; it is never cleared here.
   * 是否再次循环过
   */
  private boolean        confirmShown;
  /** 主菜单选项情况 */
  private byte lastMenu;
  /** 按下SELECT后，选中菜单项的选项 */
  private byte pendingAction;
  // Tip picked at random for the loading screen.
  private String description;
  /**
   * Upper caps for the three allocatable stats, indexed by the state 17 row.
   */
  private byte[] skillLimits = {
      5, 10, 5
  };
  /**
   * Compared with commandState when a stage is entered from play, and advanced by one when the two
   * match. Screen 16 also limits the walk at cells whose object value minus 10 reaches it.
   * One-based index into nodeCells. updateHelp reads entry chapter-1 for the blinking marker and
   * entries below it for sword icons.
   */
  byte chapter;
  /**
   * Bit n is set when level n finishes (loadScreen step 20); while the current level's bit is
   * set, placeTools never writes tool id 9.
   */
  private int clearedMask;
  /**
   * Three values drawn as digits and as bar lengths on the state-17 page.
   * Pending stat values edited on screen 17; they are copied to Hero only when the screen is
   * accepted.
   * Filled by initSkillPanel with maxBombs, bombRange and moveSpeed minus (idleFrameCount
   * - 1).
   */
  private byte[]         pendingStats        = new byte[3];
  /**
   * Unspent points: raising a stat spends one and lowering it above its floor refunds one, and
   * whatever is left becomes Hero.attackBonus on accept.
   */
  private byte limit;
  /**
   * Hero whose facing updateHeroPosture steers. It is released on leaving screen 16.
   */
  private Hero mapWalker;
  /**
   * Together with savedY, this is the pixel position mapWalker is placed at in step 7 of screen 18.
   */
  private int savedX;
  private int savedY;
  /**
   * Starts equal to facingRight in screen 18. Screen 16 clears it when mapWalker reaches a stopping
   * cell and switches mapWalker to a +4 posture.
   * When false, updateHelp's input block always runs, and with no direction key it sets the
   * hero's idle pose from its facing.
   */
  private boolean chasing;
  /**
   * Starting facing for mapWalker, indexed by commandState - 1, so commandState must be 1..20 there.
   * When facingRight is false, 4 is added to use the second facing range.
   */
  private byte[] facingTable = {
      1, 1, 0, 0, 3, 3, 3, 1, 1, 2, 2, 1, 2, 1, 3, 1, 2, 2, 2, 1
  };
  /**
   * Holds position values, one per chapter, that updateHelp converts with
   * Sprite.tileToPixel.
   */
  public short[] nodeCells = new short[20];
  /**
   * Holds the volume level committed on the sound screen so that cancel can restore it.
   */
  private byte savedVolume = 0;
  private boolean []hintShown=new boolean[10];
  /**
   * Set to -30 on every pass of screen 15.
   */
  private int textScroll;
  private int chosenIndex;
  /**
   * -1 means no item is shown; 2 to 11 pick a name, and the icon source x is itemIndex * 16.
   */
  private byte itemIndex;
  private String[] alertText;
  /**
   * Quota of tools per level, indexed by commandState-1.
   */
  private static byte[] toolQuotas = {
      10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10
  };
  
  /**
   * Each call creates and starts a new thread running run and overwrites gameThread. Threads
   * started earlier keep running.
   */
  public final synchronized void startThread() {
    gameThread = new Thread(this);
    gameThread.start();
  }
  
  /**
   * Never returns. Each pass advances the frame counter, runs the handler for the current state,
   * repaints synchronously, then sleeps out the rest of a 50 ms frame. An exception in any step is
   * printed and the loop goes on with the next frame.
   */
  public final void run() {
    while (true) {
      Runtime.getRuntime().totalMemory();
      Runtime.getRuntime().freeMemory();
      long startTime = System.currentTimeMillis();
      tickCount++;
      // Wraps after 1200: the value 1201 becomes 0.
      tickCount = tickCount > 1200 ? 0 : tickCount;
      animating = tickCount % 4 == 2;
      try {
        switch (state) {
        // Loads the cover image only if it is not loaded yet, then moves to screen 3 with tick at
        // 0 so that its first pass runs step 1.
        case 1:
          if (loadingCover == null) {
            loadingCover = GameUtils.loadImage("/png/cover.png");
          }
          tick = 0;
          changeScreen((byte) 3);
          break;
        
        case 2:
          if (scriptMode) {
            // The animation tick advances every second frame and wraps 3 to 0, so it cycles
            // through 0..3.
            if (tickCount % 2 == 0) {
              tick = ++tick > 3 ? 0 : tick;
            }
            Monster monster = null;
            // commandState picks the set of scripted checks and scriptStep is the step within it.
            // When a step's condition is met, the code calls nextScriptStep.
            switch (commandState) {
            case 1:
              switch (scriptStep) {
              case 5:
                // With no monsters, nextScriptStep is called and the break leaves the inner switch
                // before the distance tests.
                if (monsters.size() > 0) {
                  monster = (Monster) monsters.elementAt(0);
                } else if (monsters.size() == 0) {
                  nextScriptStep();
                  break;
                }
                // Compares tile distances. x uses sprite x + 8 for both; for y the hero uses y +
                // 18 and the monster y + 8. For example, with tileSize 16, a monster at x 48 and
                // the hero at x 16 give 3 - 1 = 2, which is not < 2, so the y test runs next.
                if ((monster.x + 8)
                    / GameMap.tileSize - (hero.x + 8)
                    / GameMap.tileSize < 2) {
                  setHeroState(hero, 2);
                } else if ((monster.y + 8)
                    / GameMap.tileSize - (hero.y + 18)
                    / GameMap.tileSize < 2) {
                  setHeroState(hero, 0);
                } else {
                  setHeroState(hero, 4);
                }
                break;
              // Mirrors step 5 with negated differences compared against -2. Only the last branch,
              // hero state 5, calls nextScriptStep.
              case 7:
                if (monsters.size() > 0) {
                  monster = (Monster) monsters.elementAt(0);
                  if ((monster.x + 8)
                      / GameMap.tileSize - (hero.x + 8)
                      / GameMap.tileSize > -2) {
                    setHeroState(hero, 3);
                  } else if ((monster.y + 8)
                      / GameMap.tileSize
                      - (hero.y + 18)
                      / GameMap.tileSize > -2) {
                    setHeroState(hero, 1);
                  } else {
                    setHeroState(hero, 5);
                    nextScriptStep();
                  }
                }
                break;
              case 8:
                if (monsters.size() == 0) {
                  nextScriptStep();
                }
              }
              break;
          
            default:
              break;
            // Steps 2 and 3 set the first monster's timer to 40 and its ageCount to 0 on every
            // frame while the step lasts. Step 3 also calls nextScriptStep and resetInput once that
            // monster's state is 5.
            case -3:
              if (monsters.size() > 0) {
                monster = (Monster) monsters.elementAt(0);
              }
              switch (scriptStep) {
              case 2:
                monster.timer = 40;
                monster.ageCount = 0;
                break;
              case 3:
                monster.timer = 40;
                monster.ageCount = 0;
                if (monster.state == 5) {
                  nextScriptStep();
                  resetInput();
                }
                break;
              case 4:
                if (monsters.size() == 0) {
                  nextScriptStep();
                }
              }
              break;
            case -2:
              if (monsters.size() > 0) {
                monster = (Monster) monsters.elementAt(0);
              }
              switch (scriptStep) {
              case 2:
                monster.timer = 40;
                monster.ageCount = 0;
                break;
              case 3:
                if (monsters.size() == 0) {
                  nextScriptStep();
                }
                break;
              }
            }
          } else if (commandState == 1
              && scriptStep == 10
              && map.tileLayer[exitRow][exitCol][1] == 18) {
            scriptMode = true;
            resetInput();
          }
          
          // Every fifth defenseBonus turns into one attackBonus. The frame ends after message 19,
          // so no entity updates run on that frame.
          if (Hero.defenseBonus == 5) {
            Hero.defenseBonus = 0;
            Hero.attackBonus += 1;
            showMessage(19, -1, -1);
            break;
          }
          // The hero is updated first, so projectiles, effects, monsters and items in this frame
          // see its state after onFrame and reset.
          if (hero != null) {
            hero.onFrame();
            hero.reset();
          }
          updateMonsters();
          updateEnemies();
          updatePushers();
          updateSpawners();
          // Room cleared. The marked tile's second layer becomes 19 in scripted mode, or 18
          // otherwise. 18 is skipped when commandState is 20 and the boss is defeated. A tile
          // event is dispatched only when the value changes, so it fires once.
          if (GameUtils.countNonNull(sprites) == 0
              && boss == null) {
            if (exitRow != 0 && exitCol != 0) {
              if (scriptMode) {
                if (map.tileLayer[exitRow][exitCol][1] != 19) {
                  map.tileLayer[exitRow][exitCol][1] = 19;
                  
                  dispatchTileEvent(exitCol, exitRow, exitCol,
                      exitRow);
                }
              } else if (commandState != 20 || !bossDefeated) {
                if (map.tileLayer[exitRow][exitCol][1] != 18) {
                  map.tileLayer[exitRow][exitCol][1] = 18;
                  
                  dispatchTileEvent(exitCol, exitRow, exitCol,
                      exitRow);
                }
              }
            }
            // A positive decor value on the marked tile stops advancing; for commandState 2..5,
            // message 24 shows once, guarded by alerted. Otherwise the hero's point (x + 8, y +
            // 15) is turned into a linear index and compared with exitCol + exitRow * mapCols.
            if (map.decorLayer[exitRow][exitCol][1] > 0) {
              if (!alerted && commandState <= 5
                  && commandState > 1) {
                showMessage(24, -1, 2);
                alerted = true;
              }
            } else if (Sprite.tileIndex(hero.x + 8,
                hero.y + 15) == exitCol
                + exitRow * map.mapCols) {
              advanceStage();
            }
          }
          updateHazardTiles();
          break;
        
        // Spreads loading over frames. Ticks 1 and 2 allocate the shared level, arrays and vectors
        // and cache font metrics. Tick 3 loads the menu images, tick 4 does nothing, and tick 5
        // calls loadGame. tick keeps counting afterward, so each step runs once per entry.
        case 3:
          tick += 1;
          switch (tick) {
          case 1:
            map = new GameMap();
            sprites = new Enemy[20];
            monsters = new Vector();
            spawners = new Spawner[5];
            break;
          case 2:
            events = new Vector();
            effects = new Vector();
            pushers = new Pusher[5];
            tickCharHeight = font.getHeight();
            // Measured on a wide CJK character, so textGridWidth is the width of a full-width glyph.
            textGridWidth = font.charWidth('大');
            break;
          case 3:
            titleImage = GameUtils.loadImage("/png/menu/menu.png");
            buttonImage = GameUtils.loadImage("/png/command.png");
            menuImage = GameUtils
                .loadImage("/png/menu/menub.png");
            break;
          case 5:
            loadGame();
          
          }
          break;
        
        // baseY moves 40 px per tick, for example tick 2 gives 53 + 640 / 8 = 133. blinkFrame
        // alternates between 0 and 1 every second frame.
        case 4:
          if (tickCount % 2 == 0) {
            blinkFrame = ++blinkFrame > 1 ? 0 : blinkFrame;
          }
          baseY = 53 + tick * 320 / 8;
          break;
        
        case 7:
          if (tickCount % 2 == 0) {
            blinkFrame = ++blinkFrame > 1 ? 0 : blinkFrame;
          }
          // Phase 1 raises tick until tick / animDelay exceeds 5 (tick 36 with animDelay 6), then
          // starts phase 2 at tick 0. For example, tick 14 gives 53 + 14 / 7 * 40 = 133.
          switch (animPhase) {
          case 1:
            if (++tick / animDelay > 5) {
              tick = 0;
              animPhase = 2;
            }
            baseY = 53 + tick / (animDelay + 1) * 320 / 8;
            
            break;
          case 2:
            baseY = 53 + tick * 320 / 8;
            break;
          case 3:
            baseY = 53 + tick * 320 / 8;
            animFrame += 1;
            // Phase 3 waits until animFrame reaches 30 (30 / 6 = 5), then acts on tick as the
            // chosen row.
            if (animFrame / 6 >= 5) {
              // Row 0 goes to stage setup 18. Row 1 resumes play at screen 2 when askConfirm is
              // set, and goes to 18 otherwise. Row 2 makes a platform request and quits. Rows 3, 4
              // and 5 open help, the tool menu and screen 21.
              switch (tick) {
              case 0:
                changeScreen((byte) 18);
                break;
              case 1:
                if (askConfirm) {
                  changeScreen((byte) 2);
                } else {
                  changeScreen((byte) 18);
                }
                break;
              case 2:
                try {
                  GameMIDlet.instance
                      .platformRequest("      "
                          + "");
                  
                  GameMIDlet.instance.quit();
                } catch (ConnectionNotFoundException ex) {
                  GameMIDlet.instance.quit();
                  ex.printStackTrace();
                }
                break;
              case 3:
                openHelpScreen();
                break;
              case 4:
                openToolMenu();
                break;
              case 5:
                changeScreen((byte) 21);
              }
            }
            break;
          }
          
          break;
        
        // After 7, blinkFrame returns to 4, so it cycles through 4..7. loadScreen runs every
        // frame. Once tick exceeds 70 and askConfirm is true, play resumes at screen 2, entering
        // scripted mode at scriptStep 0 for commands 1, -2 and -3.
        case 9:
          blinkFrame = ++blinkFrame > 7 ? 4 : blinkFrame;
          loadStep += 1;
          loadScreen();
          if (++tick > 70) {
            if (askConfirm) {
              changeScreen((byte) 2);
              if (commandState == 1 || commandState == -2
                  || commandState == -3) {
                scriptMode = true;
                scriptStep = 0;
              }
              tick = 0;
              blinkFrame = 0;
            }
          }
          break;
        
        // stage transition: resources and the walking hero are set up over several frames
        case 18:
          tick += 1;
          // The shift applies after the subtraction, so tick 28 gives 48 + (6 << 4) = 144 and is
          // kept, while tick 32 gives 160 and resets tick to 0.
          if (48 + (tick / 4 - 1 << 4) > 144) {
            tick = 0;
          }
          loadStep += 1;
          // loadStep counts the setup frames. Step 2 resets the game, step 5 loads any sprite
          // images not yet loaded, step 7 places mapWalker as the map's player, step 8 loads map 0,
          // step 13 sets its walking posture, and step 17 switches to screen 16.
          switch (loadStep) {
          case 2:
            resetGame();
            break;
          case 5:
            if (bombImage == null) {
              bombImage = GameUtils.loadImage("/png/bomb.png");
            }
            if (lightImage == null) {
              lightImage = GameUtils.loadImage("/png/light.png");
            }
            if (blastImage == null) {
              blastImage = GameUtils
                  .loadImage("/png/blast.png");
            }
            if (selectImage == null) {
              selectImage = GameUtils
                  .loadImage("/png/select.png");
            }
            if (imgSword == null) {
              imgSword = GameUtils
                  .loadImage("/png/sword.png");
            }
            break;
          case 7:
            blinkFrame = 0;
            lastDirection = -1;
            if (mapWalker == null) {
              mapWalker = new Hero(false);
            }
            mapWalker.x = savedX;
            mapWalker.y = savedY;
            if (facingRight) {
              mapWalker.facing = facingTable[commandState - 1];
            } else {
              mapWalker.facing = ((byte) (facingTable[commandState - 1] + 4));
            }
            GameMap.player = mapWalker;
            GameMap.topMargin = 0;
            mapWalker.speed = 2;
            chasing = facingRight;
            break;
          case 8:
            map.loadMap(0);
            break;
          case 13:
            // Facings 4..7 share postures with 0..3. Only facing 4 is set back to 0.
            switch (mapWalker.facing) {
            case 0:
            case 4:
              setHeroState(mapWalker, 0);
              mapWalker.facing = 0;
              break;
            case 1:
            case 5:
              setHeroState(mapWalker, 1);
              break;
            case 2:
            case 6:
              setHeroState(mapWalker, 2);
              break;
            case 3:
            case 7:
              setHeroState(mapWalker, 3);
            }
            break;
          case 17:
            switch (lastState) {
            case 2:
              // Coming from play (screen 2), chapter advances only when it equals commandState.
              if (chapter == commandState) chapter += 1;
              changeScreen((byte) 16);
              break;
            default:
              changeScreen((byte) 16);
            }
            // Steps per tile minus one; for example, tileSize 16 and speed 2 give 7.
            moveCount = 
              GameMap.tileSize / mapWalker.speed - 1;
            break;
          }
          
          
          break;
        
        // Moves mapWalker one speed step along its facing, clamped to the map's pixel bounds; for
        // example, facing 2 from x 1 with speed 2 stops at 0.
        case 16:
          int newX = mapWalker.x;
          int newY = mapWalker.y;
          switch (mapWalker.facing) {
          case 0:
            newY = newY - mapWalker.speed < 0 ? 0 : newY
                - mapWalker.speed;
            break;
          case 1:
            newY = newY + mapWalker.speed > map.mapPixelHeight ? 
                map.mapPixelHeight
                : newY + mapWalker.speed;
            break;
          case 2:
            newX = newX - mapWalker.speed < 0 ? 0 : newX
                - mapWalker.speed;
            break;
          case 3:
            newX = newX + mapWalker.speed > map.mapPixelWidth ? map.mapPixelWidth
                : newX + mapWalker.speed;
          }
          // When isMoveBlocked returns true, the step is not applied on this frame. Only the posture
          // changes: state 5 for commandState 20, or updateHeroPosture while chasing.
          if (mapWalker.isMoveBlocked(newX, newY, mapWalker)) {
            if (commandState == 20) {
              setHeroState(mapWalker, 5);
            } else if (chasing) {
              updateHeroPosture();
            }
            break;
          }
          // The cell under mapWalker's feet is found with a fixed 16 px tile at (x + 8) / 16 and (y +
          // 18) / 16. Second-layer values 10..12 are raised by 3, so each raise happens once, and
          // a tile event is dispatched for that cell.
          switch (map.tileLayer[(mapWalker.y + 18)
                                  / GameMap.tileSize][(mapWalker.x + 8)
                                        / GameMap.tileSize][1]) {
          case 10:
          case 11:
          case 12:
            map.tileLayer[(mapWalker.y + 18)
                            / GameMap.tileSize][(mapWalker.x + 8)
                                  / GameMap.tileSize][1] += 3;
            dispatchTileEvent((mapWalker.x + 8) / GameMap.tileSize,
                (mapWalker.y + 18) / GameMap.tileSize,
                (mapWalker.x + 8) / GameMap.tileSize,
                (mapWalker.y + 18) / GameMap.tileSize);
            break;
          }
          // When the object value minus 10 exceeds commandState, or commandState equals chapter,
          // chasing stops and mapWalker switches to the facing + 4 posture.
          if (map.objectLayer[(mapWalker.y + 18) / GameMap.tileSize][(mapWalker.x + 8)
                                                                / GameMap.tileSize][0] - 10 > commandState) {
            if (chasing) {
              chasing = false;
              setHeroState(mapWalker, mapWalker.facing + 4);
            }
          } else if (chasing && commandState == chapter) {
            chasing = false;
            if (mapWalker.facing >= 0 && mapWalker.facing <= 3)
              setHeroState(mapWalker, mapWalker.facing + 4);
          }
          // On a cell whose object value minus 10 is at least chapter, the first frame stores the
          // opposite of the current facing (0 or 4 to 1, 1 or 5 to 0, 2 or 6 to 3, 3 or 7 to 2).
          // After that, mapWalker moves only while facing that way.
          if (map.objectLayer[(mapWalker.y + 18) / GameMap.tileSize][(mapWalker.x + 8)
                                                                / GameMap.tileSize][0] - 10 >= chapter) {
            if (lastDirection == -1) {
              switch (mapWalker.facing) {
              case 0:
              case 4:
                lastDirection = 1;
                break;
              case 1:
              case 5:
                lastDirection = 0;
                break;
              case 2:
              case 6:
                lastDirection = 3;
                break;
              case 3:
              case 7:
                lastDirection = 2;
              }
            }
            if (mapWalker.facing != lastDirection) break;
          } else {
            lastDirection = -1;
          }
          // The position is committed only after every check has passed, and then the view follows
          // mapWalker.
          moveCount += 1;
          
          mapWalker.x = newX;
          mapWalker.y = newY;
          map.followPlayer();
          break;
        
        case 20:
          // introTimer is a byte, so after 127 it wraps to -128. Message 28 therefore shows on
          // frame 20 and again every 256 frames while this screen stays.
          introTimer += 1;
          if (introTimer == 20) {
            showMessage(28, -1, -6);
          }
          break;
        
        case 21:
          // Key 5 or 6 confirms. A getState result other than 2 resets the level, and 2 moves on
          // to screen 22.
          if ((consumeKey((byte) 5))
              || (consumeKey((byte) 6))) {
            if (InputUtil.getState(currentKey) != 2) {
              resetLevel();
            } else {
              changeScreen((byte) 22);
            }
          }
          break;
        
        case 22:
          if ((consumeKey((byte) 5))
              || (consumeKey((byte) 6))) {
            // A nonzero result from handle quits the MIDlet. Zero keeps this screen.
            if (InputUtil.handle(GameMIDlet.instance,
                currentKey) != 0) {
              GameMIDlet.instance.quit();
            }
          }
          break;
        }
        repaint();
        // serviceRepaints blocks until the pending paint has run, so drawing never overlaps the
        // next update.
        serviceRepaints();
        long elapsed = System.currentTimeMillis();
        // keep each frame at least 50 ms long
        if (elapsed - startTime < 50L) {
          Thread.sleep(50L - (elapsed - startTime));
        }
      } catch (Exception ex) {
        ex.printStackTrace();
        try { Thread.sleep(50L); } catch (InterruptedException ie) { }
      }
    }
  }
  
  /**
   * Draws soft-key icons at commandPos from 13 px tall cells of the command sheet, chosen by
   * source x: 0, 28, 56 or 84, 28 px wide. Screens not listed draw nothing.
   */
  private void drawCommandIcon(Graphics g) {
    switch (state) {
    case 2:
      GameUtils.drawClipped(g, buttonImage, commandPos[0], commandPos[1],
          84, 0, 28, 13);
      break;
    case 5:
    case 12:
      GameUtils.drawClipped(g, buttonImage, commandPos[0], commandPos[1],
          0, 0, 28, 13);
      GameUtils.drawClipped(g, buttonImage, commandPos[2], commandPos[1],
          28, 0, 28, 13);
      break;
    case 14:
      GameUtils.drawClipped(g, buttonImage, commandPos[0], commandPos[1],
          0, 0, 28, 13);
      break;
    case 11:
      GameUtils.drawClipped(g, buttonImage, commandPos[0], commandPos[1],
          0, 0, 28, 13);
      break;
    case 15:
      GameUtils.drawClipped(g, buttonImage, commandPos[0], commandPos[1],
          0, 0, 28, 13);
      GameUtils.drawClipped(g, buttonImage, commandPos[2], commandPos[1],
          28, 0, 28, 13);
      break;
    case 16:
      GameUtils.drawClipped(g, buttonImage, commandPos[0], commandPos[1],
          56, 0, 28, 13);
      GameUtils.drawClipped(g, buttonImage, commandPos[2], commandPos[1],
          28, 0, 28, 13);
      break;
    case 17:
      GameUtils.drawClipped(g, buttonImage, commandPos[0], commandPos[1],
          0, 0, 28, 13);
      // The 37 px cell is shifted 8 px left, so its right edge falls at 239, next to the 238 of a
      // 28 px icon.
      GameUtils.drawClipped(g, buttonImage, commandPos[2] - 8,
          commandPos[1], 168, 0, 37, 13);
    }
  }
  
  /**
   * Runs once, through the static instance field. changeScreen(-3) is called before font and
   * gameData are assigned, so it cannot rely on them. Font.getFont(0, 0, 8) asks for the small
   * plain system font.
   */
  public Game() {
   
    byte[][] keyDirections = new byte[][] {
        {
            0, -1
        }, {
            0, 1
        }, {
            -1, 0
        }, {
            1, 0
        }, {
            0, -1
        }, {
            0, 1
        }, {
            -1, 0
        }, {
            1, 0
        }
    };
    itemIndex = -1;
    setFullScreenMode(true);
    changeScreen((byte) -3);
    font = Font.getFont(0, 0, 8);
    gameData = new SaveProgress();
  }
  
  /**
   * Groups of tile numbers used by other classes. Within a group, neighbouring values differ by 1
   * or by 30; for example, 86, 87, 88, 118, 148 switches from steps of 1 to steps of 30.
   */
  public static final short[][] tileGroups = {
      {
          122, 152, 182
      }, {
          274, 275, 276, 277
      }, {
          127
      }, {
          69, 70, 71
      }, {
          75, 76, 77
      }, {
          80, 81, 82
      }, {
          86, 87, 88, 118, 148, 178, 177
      }, {
          267, 297, 327
      }, {
          385, 384, 383
      }, {
          321, 291, 261, 231, 230, 229
      }, {
          225, 224, 254, 284, 314, 344
      }, {
          402, 401, 400, 399
      }, {
          395, 394, 393, 392, 422, 452, 482
      }, {
          544, 545, 546, 547
      }, {
          551, 552, 553, 583, 613, 614, 615, 616, 617
      }, {
          590, 591, 592, 593, 594, 595, 596, 626, 656, 686, 
          716, 746, 776, 806, 836, 835
      }, {
          831, 830, 829
      }, {
          825, 824, 823
      }, {
          819, 818, 817, 787, 757, 727, 697, 696, 695, 694, 
          693, 723, 753
      }
  };
  /**
   * (dx, dy) for each direction index: 0 up, 1 down, 2 left, 3 right, and 4 with no movement. This
   * is the order the facing switch in screen 16 uses, where facing 0 lowers y and facing 3 raises
   * x.
   */
  public static final byte[][] directions = {
      {
          0, -1
      }, {
          0, 1
      }, {
          -1, 0
      }, {
          1, 0
      }, {
          0, 0
      }
  };
  /**
   * Indexed by tick (0 to 2) on the state-17 page.
   */
  private static String[] statLabels = {
      "\u643a\u5f39\u5668", "\u70b8\u5f39\u6539\u9020", "\u901f\u5ea6"
  };
  private static String[] hintTexts = {
      "\u63094\u30016\u952e\u6539\u53d8\u53ef\u653e\u7f6e\u7684\u70b8\u5f39\u6570",
      "\u63094\u30016\u952e\u6539\u53d8\u70b8\u5f39\u7684\u5c04\u7a0b",
      "\u63094\u30016\u952e\u53ef\u6539\u53d8\u79fb\u52a8\u901f\u5ea6"
  };
  
  /*
   * Runs the game as a state machine of screens on a canvas. changeScreen frees the images owned by
   * the screen being left, records that screen in lastState, then sets up the next one. Per-frame
   * helpers advance the shared static entity arrays, the monster vector, the boss and the tile layer
   * of level, and other classes read all of these through public statics. advanceStage closes a
   * stage and sends play to a dialog, the chapter-20 ending or the loading screen. saveGame and
   * loadGame keep hero and progress fields in the "SMS2" record, and both must read and write the
   * fields in the same order.
   */
    /**
     * On maps other than id 0, and only on even ticks, visits every cell and calls
     * dispatchTileEvent for six particular tile indices. The column is passed as x and the row as
     * y.
     */
    private void updateHazardTiles() {
        if (map.mapId != 0) {
            int hazardAnimFrame = tickCount % 2;
            if (hazardAnimFrame == 0) {
                for (int j = 0; j < map.tileLayer.length; j++) {
                    for (int k = 0; k < map.tileLayer[j].length; k++) {
                        // Slot 1 of each cell holds a 1-based tile id. For example, a stored 6
                        // becomes index 5 and is dispatched, while a stored 0 becomes -1 and never
                        // matches.
                        int tid = map.tileLayer[j][k][1] - 1;
                        if (tid != 5 && tid != 6 && tid != 41 && tid != 42 && tid != 45 && tid != 46)
                            continue;
                        // The same cell is passed both as the source and as the target.
                        dispatchTileEvent(k, j, k, j);
                    }
                }
            }
        }
    }

    // Picks the hero's next facing from the tiles next to it.
    private void updateHeroPosture() {
        while (true) {
            int curFacing = mapWalker.facing;
            int newFacing = curFacing;
            switch (mapWalker.facing) {
                case 0:
                case 1:
                    // Facings 0 and 1 probe a point 2 * speed pixels left of x and 18 pixels below
                    // y. A blocked tile gives facing 3, otherwise 2.
                    newFacing = Sprite.isBlockedTile(mapWalker.x - (2 * mapWalker.speed), mapWalker.y + 18, false) ? 3 : 2;
                    break;

                case 2:
                case 3:
                    // Facings 2 and 3 probe x + 8 at 2 * speed pixels above y + 10. A blocked tile
                    // gives facing 1, otherwise 0.
                    newFacing = Sprite.isBlockedTile(mapWalker.x + 8, (mapWalker.y + 10) - (2 * mapWalker.speed), false) ? 1 : 0;
                    break;
            }
            if (newFacing != curFacing) {
                // A new facing waits until the hero has made tileSize / speed - 1 moves, unless
                // commandState is 9. For example, if tileSize / speed is 8, the turn waits until
                // moveCount reaches 7.
                if (moveCount < GameMap.tileSize / mapWalker.speed - 1 && commandState != 9)
                    return;
                setHeroState(mapWalker, newFacing);
                moveCount = 0;
                return;
            }
            mapWalker.facing = (byte) curFacing;
        }
    }

    /**
     * Teardown is chosen by the old state before state is overwritten, so each screen frees its
     * own images. The new screen then builds what it needs.
     */
    private void changeScreen(byte nextState) {
        switch (state) {
            case 1:
                coverImage = null;
                break;

            case 2:
                switch (nextState) {
                    case 15:
                        tick = 0;
                        break;
                }
                break;

            case 5:
                helpLines = null;
                dialogText = null;
                helpPanel = null;
                overlayImage = null;
                cachedImage = null;
                break;

            case 7:
                switch (nextState) {
                    case 18:
                        clearImages();
                        // Leaving screen 7 for 18 in commandState 1 opens a dialog and returns
                        // early. state, lastState and input are then left unchanged.
                        if (commandState == 1) {
                            loadDialog();
                            clearScript();
                            return;
                        }
                        if (askConfirm) {
                            scriptMode = false;
                            askConfirm = false;
                            clearScript();
                        }
                        break;
                }
                break;

            case 9:
                groundImage = null;
                mapImage = null;
                menuImage = null;
                // Leaving screen 9 always puts hero into state 5.
                setHeroState(hero, 5);
                break;

            case 10:
                overlayImage = null;
                cachedImage = null;
                girlImage = null;
                break;

            case 15:
                switch (nextState) {
                    case 2:
                        helpLines = null;
                        dialogText = null;
                        statusText = null;
                        helpPanel = null;
                        break;
                }
                break;

            case 16:
                mapWalker = null;
                selectImage = null;
                imgSword = null;
                break;
        }
        // Kept so that entering screen 9 can tell it came from screen 11 and drop that screen's
        // images.
        lastState = state;
        state = nextState;
        resetInput();
        switch (nextState) {
            case 3:
                return;

            case 11:
                // Page 0 is typed from its start, from showLoseScreen and on the way back from a
                // refused revive.
                charIndex = 0;
                dialogX = 0;
                blinkFrame = 0;
                tick = 0;
                dialogTopRows = 5;
                break;

            case 9:
                if (lastState == 11) {
                    overlayImage = null;
                    cachedImage = null;
                    girlImage = null;
                }
                break;

            case 18:
                tick = 0;
                loadStep = 0;
                // Loaded only when absent, so entering 18 again reuses the images already held.
                if (mapImage == null) {
                    mapImage = GameUtils.loadImage("/map/1.png");
                }

                if (menuImage == null) {
                    menuImage = GameUtils.loadImage("/png/menu/menub.png");
                }
                String str = "|超级圣光可炸毁威力内所有障碍物的可怕武器|炸毁障碍物有可能获得道具|拥有脚踢后可踢飞脚下的所有圣光炸弹|透视镜可看到所有隐藏的道具|拥有穿墙术后可穿越所有障碍物";
                // Splits the '|'-separated tip list and keeps one random entry as the tip for the
                // loading screen.
                String node[] = GameUtils.split(str, '|');
                int index = GameUtils.randomInt(0, node.length - 1);
                description = node[index];
                break;

            case 15:
                // Built once on entry, so the text shows the records as they stood when screen 15
                // opened.
                statusText = buildStatusText().toString();
                if (helpPanel == null) {
                    helpPanel = createBorderImage(210, 275);
                }
                if (menuImage == null) {
                    menuImage = GameUtils.loadImage("/png/menu/menub.png");
                }
                // Row tick requests slot tick + 2 (row 1 requests 3): the options and what each gives.
                dialogText = new String[] {
                    "6条生命", "2个技能点", "无限核弹", "无限遥控炸弹", "无限地雷", "15颗地雷", "3个遥控炸弹",
                    "3个核弹", "手抛雷", "脚踢雷", "串雷发射器", "透视镜", "穿墙术"
                };
                helpLines = new String[] {
                    "立即增加6条生命。", "增加2个技能点，可以马上去加点。", "核弹不限次数，能炸毁威力范围内的所有障碍物。",
                    "遥控炸弹不限次数，按7随时引爆。", "地雷不限次数，敌人踩到就会爆炸。", "增加15颗地雷。",
                    "获得3个遥控炸弹，按7随时引爆。", "获得3个核弹，炸毁威力范围内的所有障碍物。", "站在炸弹上按5把它抛出去，有效3关。",
                    "走向炸弹把它踢出去，有效3关。", "一次放出一串炸弹，有效3关。", "看到障碍物里藏着的道具，有效3关。",
                    "穿过能炸毁的障碍物，有效3关。"
                };
                break;

            case 16:
                clearImages();
                break;
        }

    }

    /**
     * records[16] counts purchases worth 2 each, up to a cap of 10. For example, with records[16]
     * = 3 the text shows 6 spent and 4 remaining. From 5 upward a fixed message replaces the
     * figures.
     */
    private StringBuffer buildStatusText() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("|@|");
        if (gameData.records[16] < 5) {
            buffer.append("本游戏消费上限");
            buffer.append(10);
            buffer.append("元，已消费");
            buffer.append(gameData.records[16] << 1);
            buffer.append("元，还差");
            buffer.append(10 - (gameData.records[16] << 1));
            buffer.append("元所有技能全免费！");
        } else {
            buffer.append("本技能已免费！请畅快使用");
        }

        return buffer;
    }

    public static byte getScreenId() {
        return state;
    }

    /**
     * Does nothing while music is off. A player that is already STARTED is not restarted. Any
     * exception, including a null player array or a bad index, is caught and logged.
     */
    public final synchronized void playSound(int index) {
        System.out.print(musicOn);
        if (musicOn == false) {
            return;
        }
        try {
            if (sounds[index].getState() != Player.STARTED) {
                sounds[index].start();
                System.out.println("声音播放:" + index);
            }
        } catch (Exception e2) {
            System.out.println("声音加载失败:" + index);
        }
    }

    /**
     * The countNonNull check skips the loop when every slot is empty. Pushers with facing 3 are
     * left unchanged.
     */
    private static void updatePushers() {
        if (GameUtils.countNonNull(pushers) > 0) {
            for (int i = 0; i < pushers.length; i++) {
                if (pushers[i] != null) {
                    if (pushers[i].facing == 3) {
                        continue;
                    }
                    pushers[i].reset();
                }
            }
        }
    }

    private static void updateSpawners() {
        if (GameUtils.countNonNull(spawners) > 0) {
            for (int i = 0; i < spawners.length; i++) {
                if (spawners[i] != null) {
                    spawners[i].reset();
                }
            }
        }
    }

    /**
     * Removes monsters whose timer has run out, decrementing Hero.bombsPlaced for those marked
     * counted, and advances the rest. It also tracks the bombType 1 alert and releases the boss from
     * its state 4 attack.
     */
    private void updateMonsters() {
        try {
            for (int i = 0; i < monsters.size(); i++) {
                Monster monster = (Monster) monsters.elementAt(i);
                if (alertPending == false && monster.bombType == 1) {
                    alertShown = true;
                    alertPending = true;
                }
                if (monster.timer <= 0) {
                    if (monster.counted == false)
                        ;
                    else
                        Hero.bombsPlaced--;
                    monsters.removeElementAt(i);
                    // Removal shifts later elements down one place, so the index is stepped back
                    // to avoid skipping the next monster.
                    i--;
                } else {
                    monster.reset();
                }
                if (monster.ageCount >= 80 && monster.state != 1) {
                    monster.detonate();
                }
            }

            if (alertPending == false) {
                alertShown = false;
            }
            alertPending = false;

            // A boss in state 4 with attackFlag 2 returns to state 0 only after no monster of
            // bombType 5 remains.
            if (boss != null)
                if (boss.state == 4 && boss.attackFlag == 2) {
                    for (int i = 0; i < monsters.size(); i++) {
                        Monster p = (Monster) monsters.elementAt(i);
                        if (p.bombType == 5) {
                            return;
                        }
                    }
                    boss.setState((byte) 0);
                }
        } catch (Exception e2) {

        }
    }

    /**
     * Ends a stage. It clears the path script, consumes items, may swap the weapon, then opens a
     * dialog, starts the ending or goes to loading screen 18.
     */
    private void advanceStage() {
        clearScript();
        askConfirm = false;
        facingRight = true;
        // Outside commandStates 1, -2 and -3, each item count above zero except index 7 drops by
        // one.
        if (commandState != 1 && commandState != -2 && commandState != -3) {
            for (int i = 0; i < Hero.itemCounts.length; i++) {
                if (i != 7 && Hero.itemCounts[i] > 0)
                    Hero.itemCounts[i]--;
            }

        }
        switch (Hero.weaponType) {
            case 1:
                // Weapon 1 becomes 3 when skill 5 is unlocked, item 5 is at 0 and item 6 is at -1.
                // The case for weapon 3 mirrors this with indices 6 and 5.
                if (Hero.skillLocked[5] == false &&
                        Hero.itemCounts[5] == 0 && Hero.itemCounts[6] == -1)
                    Hero.weaponType = 3;
                break;

            case 3:
                if (Hero.skillLocked[6] == false &&
                        Hero.itemCounts[6] == 0 && Hero.itemCounts[5] == -1)
                    Hero.weaponType = 1;
                break;
        }

        switch (commandState) {
            // The negative modes become 4 and 3 and open their dialog without changing screen.
            case -3:
                hintButtons = null;
                girlImage = overlayImage = null;
                cachedImage = null;
                commandState = 4;
                loadDialog();
                return;

            case -2:
                hintButtons = null;
                girlImage = overlayImage = null;
                cachedImage = null;
                commandState = 3;
                loadDialog();
                return;

            case 1:
                hintButtons = null;
                girlImage = overlayImage = null;
                cachedImage = null;
                break;
        }
        // Chapter 20 in commandState 20 starts the ending. It marks introPlayed, switches to
        // screen 6, resets the dialog counters and loads the script from /dialog/21.bin.
        if (chapter == 20 && commandState == 20) {
            introPlayed = true;
            this.changeScreen((byte) 6);
            this.bombImage = null;
            this.lightImage = null;
            this.blastImage = null;
            this.dialogX = 0;
            this.charIndex = 0;
            this.blinkFrame = 0;
            this.tick = 0;
            this.dialogTopRows = 4;
            String t = this.readResourceUtf("/dialog/21.bin");
            String s[] = GameUtils.wrapText(font, t, 10000);
            // The last wrapped piece is not shown as dialog. It names the portrait instead, so a
            // final piece "2" loads /png/girl2.png.
            this.dialogLines = new String[s.length - 1][];
            for (int k = 0; k < this.dialogLines.length; k++) {
                this.dialogLines[k] = GameUtils.wrapText(font, s[k], 240);
            }

            if (this.girlImage == null) {
                this.girlImage = GameUtils.loadImage((new StringBuffer()).append("/png/girl").append(s[s.length - 1]).append(".png").toString());
            }
            this.buildBackground();
            return;
        }

        // Every other path clears skillLocked[3] and goes to the loading screen.
        Hero.skillLocked[3] = false;
        changeScreen((byte) 18);
    }

    /**
     * Advances effect sprites and drops those that reach state 6. It then either runs the shake
     * after a boss falls or advances the boss.
     */
    private void updateEnemies() {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                sprites[i].reset();
                if (sprites[i].state == 6) {
                    sprites[i] = null;
                    removedEnemies++;

                }
            }
        }
        if (bossDefeated) {
            shakeFrames++;
            // Both offsets are added to the camera every frame. When the shake ends, only the last
            // offsets are subtracted.
            shakeX = (++shakeX > 4) ? 0 : shakeX;
            shakeY = (++shakeY > 4) ? 0 : shakeY;
            map.cameraX += shakeX;
            map.cameraY += shakeY;
            if (shakeFrames == 100) {
                // At frame 100 of the shake a variant 9 boss spawns at (160, 160). Because of its
                // variant, its own defeat only clears it and does not start another shake.
                boss = new Boss(160, 160, (byte) 9);
                return;
            }

            if (shakeFrames > 150) {
                shakeFrames = 0;
                bossDefeated = false;
                map.cameraX -= shakeX;
                map.cameraY -= shakeY;
            }
            return;
        }
        if (boss != null) {
            if (boss.state == 6) {
                // A boss reaching state 6 starts the shake only in commandState 20 and only when
                // it is not variant 9. In every other case the boss is simply dropped.
                if (commandState == 20 && boss.variant != 9) {
                    boss = null;
                    bossDefeated = true;
                    shakeFrames = 0;
                    return;
                }
                boss = null;
                return;
            }
            boss.reset();
        }
    }

    /**
     * With no "SMS2" record the fields get new-game defaults: commandState 1, position (32, 29),
     * chapter 1 and 3 lives.
     */
    private void loadGame() {
        byte record[] = GameUtils.accessRecord(true, null, "SMS2");
        if (record == null) {
            commandState = 1;
            savedX = 32;
            savedY = 29;
            chapter = 1;
            Hero.lives = 3;
            Hero.maxBombs = 1;
            Hero.attackBonus = 0;
            Hero.defenseBonus = 0;
            Hero.bombRange = 1;
            Hero.moveSpeed = Hero.idleFrameCount;
            Hero.weaponType = 0;
            canContinue = false;
            introPlayed = false;
            clearedMask = 0;
            facingRight = true;
            return;
        }
        canContinue = true;
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(record);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        // Fields are read in exactly the order saveGame writes them, including the array lengths.
        // If the record is short, reading stops at the failing field and the fields already read
        // keep their values.
        try {
            commandState = datainputstream.readByte();
            facingRight = datainputstream.readBoolean();
            savedX = datainputstream.readInt();
            savedY = datainputstream.readInt();
            chapter = datainputstream.readByte();
            Hero.lives = datainputstream.readShort();
            Hero.maxBombs = datainputstream.readByte();
            Hero.attackBonus = datainputstream.readByte();
            Hero.defenseBonus = datainputstream.readByte();
            Hero.bombRange = datainputstream.readByte();
            Hero.moveSpeed = datainputstream.readByte();
            Hero.weaponType = datainputstream.readByte();
            for (int i = 0; i < Hero.skillLocked.length; i++) {
                Hero.skillLocked[i] = datainputstream.readBoolean();
            }
            introPlayed = datainputstream.readBoolean();
            clearedMask = datainputstream.readInt();
            for (int i = 0; i < Hero.itemCounts.length; i++)
                Hero.itemCounts[i] = datainputstream.readByte();

            Hero.itemBonus = datainputstream.readByte();
            for (int i = 0; i < Hero.messageShown.length; i++)
                Hero.messageShown[i] = datainputstream.readBoolean();

        } catch (Exception exception) {
        }
    }

    /**
     * Before writing, it adjusts live state. Lives of zero or below become 3. Mode 1 clears items
     * and skills. Modes -3 and -2 become 4 and 3 and use up item 1 or item 0. scriptMode forces
     * weapon 0.
     */
    public final void saveGame() {
        if (Hero.lives <= 0) {
            Hero.lives = 3;
        }
        if (commandState == 1) {
            for (int i = 0; i < Hero.itemCounts.length; i++)
                Hero.itemCounts[i] = 0;

            for (int i = 0; i < Hero.skillLocked.length; i++)
                Hero.skillLocked[i] = false;

        }
        switch (commandState) {
            case -3:
                commandState = 4;
                if (Hero.itemCounts[1] > 0) {
                    Hero.itemCounts[1]--;
                }
                break;

            case -2:
                commandState = 3;
                if (Hero.itemCounts[0] > 0) {
                    Hero.itemCounts[0]--;
                }
                break;
        }
        if (scriptMode) {
            Hero.weaponType = 0;
        }
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try {
            // A zero moveSpeed is replaced with idleFrameCount, the same value loadGame uses for a
            // new game.
            if (Hero.moveSpeed == 0) {
                Hero.moveSpeed = Hero.idleFrameCount;
            }
            dataoutputstream.writeByte(commandState);
            dataoutputstream.writeBoolean(facingRight);
            dataoutputstream.writeInt(savedX);
            dataoutputstream.writeInt(savedY);
            dataoutputstream.writeByte(chapter);
            dataoutputstream.writeShort(Hero.lives);
            dataoutputstream.writeByte(Hero.maxBombs);
            dataoutputstream.writeByte(Hero.attackBonus);
            dataoutputstream.writeByte(Hero.defenseBonus);
            dataoutputstream.writeByte(Hero.bombRange);

            dataoutputstream.writeByte(Hero.moveSpeed);
            dataoutputstream.writeByte(Hero.weaponType);
            for (int i = 0; i < Hero.skillLocked.length; i++) {
                dataoutputstream.writeBoolean(Hero.skillLocked[i]);
            }
            dataoutputstream.writeBoolean(introPlayed);
            dataoutputstream.writeInt(clearedMask);
            for (int i = 0; i < Hero.itemCounts.length; i++)
                dataoutputstream.writeByte(Hero.itemCounts[i]);

            dataoutputstream.writeByte(Hero.itemBonus);

            for (int i = 0; i < Hero.messageShown.length; i++)
                dataoutputstream.writeBoolean(Hero.messageShown[i]);

        } catch (Exception exception) {
        }

        byte record[] = bytearrayoutputstream.toByteArray();
        // Written under the same record name that loadGame reads.
        GameUtils.accessRecord(false, record, "SMS2");
    }

    private void openToolMenu() {
        // helpPanel is created lazily at 210 by 275 and shared with the help screen. Leaving
        // screen 5, or leaving 15 for 2, releases it.
        savedVolume = volumeLevel;
        if (helpPanel == null) {
            helpPanel = createBorderImage(210, 275);
        }
        changeScreen((byte) 12);
    }

    private void openHelpScreen() {
        lastState = state;
        changeScreen((byte) 5);
        tick = 0;
        if (toolImage == null) {
            toolImage = GameUtils.loadImage("/png/tool.png");
        }
        if (helpPanel == null) {
            helpPanel = createBorderImage(210, 275);
        }

        String str = "正义和邪恶的较量，圣光与吸血鬼的战斗。拯救村庄，消灭邪恶的不死族。是爱情和仁义更胜一筹，还是邪恶和混沌魔高一丈，一切尽在《耀光骑士团》道具解释：|cC可以穿越或停留在可炸毁的障碍物中|dD碰到炸弹时将炸弹踢向前方，碰到障碍物停止|eE按5键将脚下的圣光炸弹向前方投掷2格|fF增加血量|gG可以看到障碍物中隐藏的道具|hH放置后按7键立即爆炸|iI怪物踩到爆炸，主角踩到不爆|jJ升级技能用品|kK能穿透所有可炸毁障碍物|lL一次性放出所有能放出的圣光炸弹|" + "|操作说明:|手机键:2上8下4左6右7炸弹爆炸|左软键:确定|右软键:返回|" + contactInfo;
        // The help text is wrapped to 180 pixels, which fits inside the 210-pixel panel.
        helpLines = GameUtils.wrapText(font, str, 180);
    }

    /**
     * Drops the path grid and steps used as the stage script and rewinds toolsPlaced.
     */
    private void clearScript() {
        cells = null;
        toolsPlaced = 0;
        placedPerTool = null;
    }

    /**
     * The image is always 240 pixels wide, and height alone picks the layout. Heights other than
     * 40 and 24 return an undrawn image. Corners come from the 32-by-12 source region, flipped
     * with frame codes 1 to 3 and placed at x 208, which is 240 minus 32.
     */
    private static Image createHelpBackground(int width, int height) {
        Image background = Image.createImage(240, height);
        Image source = GameUtils.loadImage("/png/help/back3.png");
        Graphics g = background.getGraphics();
        switch (height) {
            case 40:
                GameUtils.drawClipped(g, source, 0, 0, 0, 0, 32, 12);
                // At height 40, two 8-pixel strips taken from source y 4 fill the sides between
                // the 12-pixel top and bottom, since 12 + 8 + 8 + 12 = 40.
                GameUtils.drawClipped(g, source, 0, 12, 0, 4, 32, 8);
                GameUtils.drawClipped(g, source, 0, 20, 0, 4, 32, 8);
                GameUtils.drawRegionFrame(g, source, 0, 28, 0, 0, 32, 12, 1);
                GameUtils.drawRegionFrame(g, source, 208, 12, 0, 4, 32, 8, 2);
                GameUtils.drawRegionFrame(g, source, 208, 20, 0, 4, 32, 8, 2);
                GameUtils.drawRegionFrame(g, source, 208, 0, 0, 0, 32, 12, 2);
                GameUtils.drawRegionFrame(g, source, 208, 28, 0, 0, 32, 12, 3);
                // Eleven 16-pixel tiles fill the middle from x 32 to x 208, since 32 + 11 * 16 =
                // 208.
                for (int tile = 0; tile < 11; tile++) {
                    GameUtils.drawClipped(g, source, 32 + (tile << 4), 0, 16, 0, 16, 12);
                    GameUtils.drawClipped(g, source, 32 + (tile << 4), 12, 16, 4, 16, 8);
                    GameUtils.drawClipped(g, source, 32 + (tile << 4), 20, 16, 4, 16, 8);
                    GameUtils.drawRegionFrame(g, source, 32 + (tile << 4), 28, 16, 0, 16, 12, 1);
                }

                break;

            case 24:
                GameUtils.drawClipped(g, source, 0, 0, 0, 0, 32, 12);
                GameUtils.drawRegionFrame(g, source, 0, 12, 0, 0, 32, 12, 1);
                GameUtils.drawRegionFrame(g, source, 208, 0, 0, 0, 32, 12, 2);
                GameUtils.drawRegionFrame(g, source, 208, 12, 0, 0, 32, 12, 3);
                // At height 24 the top and bottom rows meet directly, since 12 + 12 = 24, so no
                // strips are needed.
                for (int tile = 0; tile < 11; tile++) {
                    GameUtils.drawClipped(g, source, 32 + (tile << 4), 0, 16, 0, 16, 12);
                    GameUtils.drawRegionFrame(g, source, 32 + (tile << 4), 12, 16, 0, 16, 12, 1);
                }
                break;
        }
        return background;
    }

  /*
   * Game is a Canvas that keeps the running game's shared state in static fields: hero, map, sprite
   * arrays, event, effect and monster vectors, and sound players. Loading is split into steps chosen
   * by loadStep. loadScreen runs one step per call, loading images, sounds, the map, the level's tool
   * table and texts. Step 13 parses the tool table and calls placeTools, which fills the cells grid.
   * selectOption changes Hero statics for an option code, and setMode flips skill locks 5 and 6.
   * resetGame and clearImages drop references, and newGame chains them to restart at level 1.
   */
	/**
	 * Plays sound 1 unless scriptMode, shows the option's message once (messageShown remembers it), then
	 * applies the option's effect to Hero statics.
	 */
	private void selectOption(int option){
		if(!scriptMode){
			playSound(1);
			if(!Hero.messageShown[option]){
				Hero.messageShown[option]=true;
				showMessage(option,option,2);
			}
		}
		switch(option){
			case 2:
				if(!Hero.isAvailable(4)&&!Hero.skillLocked[4])
					Hero.skillLocked[4]=true;
			break;
			case 3:
				if(!Hero.isAvailable(1)&&!Hero.skillLocked[1])
					Hero.skillLocked[1]=true;
			break;
			case 4:
				if(!Hero.isAvailable(0)&&!Hero.skillLocked[0])
					Hero.skillLocked[0]=true;
			break;
			case 5:
				Hero.lives++;
			break;
			case 6:
				if(!Hero.isAvailable(3)&&!Hero.skillLocked[3])
					Hero.skillLocked[3]=true;
			break;
			case 7:
				if(Hero.weaponType!=1){
					// itemCounts[6] of -1 and of a positive value choose different message
					// arguments; in state 14 neither is shown.
					if(Hero.itemCounts[6]==-1&&state!=14) showMessage(-1,-1,-7);
					else if(Hero.itemCounts[6]>0&&state!=14) showMessage(-7,-1,-7);
					Hero.weaponType=1;
					if(Hero.itemCounts[5]==0) setMode(5);
				}
			break;
			case 8:
				// Tops itemBonus up so itemCounts[7]+itemBonus reaches 5; e.g. count 2 and
				// pending 1 gives a sum of 3, so pending becomes 3. Skipped when the count is -1.
				if(Hero.itemCounts[7]+Hero.itemBonus<5&&Hero.itemCounts[7]!=-1)
					Hero.itemBonus=(byte)(5-Hero.itemCounts[7]);
			break;
			case 9:
				Hero.defenseBonus++;
			break;
			case 10:
				if(Hero.weaponType!=3){
					if(Hero.itemCounts[5]==-1&&state!=14) showMessage(-3,-1,-6);
					else if(Hero.itemCounts[5]>0&&state!=14) showMessage(-5,-1,-6);
					Hero.weaponType=3;
					if(Hero.itemCounts[6]==0) setMode(6);
				}
			break;
			case 11:
				if(!Hero.isAvailable(2)&&!Hero.skillLocked[2])
					Hero.skillLocked[2]=true;
			break;
		}
	}

	/**
	 * Lock 6 is set first, so any mode other than 0, 5 or 6 leaves 6 locked and 5 unchanged; mode
	 * 0 unlocks both, and modes 5 and 6 lock that skill and unlock the other.
	 */
	private static void setMode(int mode){
		Hero.skillLocked[6]=true;
		switch(mode){
			case 0:
				Hero.skillLocked[6]=false;
				Hero.skillLocked[5]=false;
			break;
			case 5:
				Hero.skillLocked[5]=true;
				Hero.skillLocked[6]=false;
			break;
			case 6:
				Hero.skillLocked[6]=true;
				Hero.skillLocked[5]=false;
			break;
		}
	}

	/**
	 * Each pass of the do-while scans every tile; a tile qualifies when its tile kind is not 18 or
	 * 19, its decor index is not 16, it is not the hero's cell, it matches a breakableDecor entry, and
	 * randomInt(0,2) returns 1. Passes repeat until toolsPlaced reaches the quota.
	 */
	private void placeTools(){
		do{
			byte probs[]=new byte[toolTable.length];
			for(int i=0;i<probs.length;i++)
				probs[i]=toolTable[i][1];
			for(int i=0;i<map.decorLayer.length;i++){
				for(int j=0;j<map.decorLayer[0].length;j++){
					try{
						//跳过特定地块及英雄所在格
						int ci;
						if(map.tileLayer[i][j][1]!=18&&map.tileLayer[i][j][1]!=19&&(ci=map.decorLayer[i][j][1]-1)!=16
								&&(i!=Game.exitRow||j!=Game.exitCol)){
							for(int k=0;k<map.breakableDecor.length;k++){
								try{
									if(ci==map.breakableDecor[k]&&GameUtils.randomInt(0,2)==1){
										int which=GameUtils.randomInt(0,100);
										//为工具分配固定数值
										int p=0;
										while(true){
											if(p<toolTable.length){
												// The start of band p, and the next band's start or
												// 100, bound the roll; which outside the band moves
												// on to the next row.
												int start=Sprite.sumBytes(probs,p);
												int end=(p+1<toolTable.length)?Sprite.sumBytes(probs,p+1):100;
												if(which>=end||which<start){
													p++;
													continue;
												}
												//极限退出
												if(toolsPlaced+1>toolQuotas[commandState-1]) return;
												// Per-tool cap in whole numbers, rounded up so the caps
												// reach the quota: a 30 percent share of a quota of 10
												// allows 3 placements of that tool, a 25 percent one 3.
												if(placedPerTool[p]>=(toolTable[p][1]*toolQuotas[commandState-1]+99)/100){
													p++;
													continue;
												}
												if(cells[i][j]==0){
													if((clearedMask>>>commandState&1)!=1||toolTable[p][0]!=9)
														cells[i][j]=toolTable[p][0];
													placedPerTool[p]++;
													toolsPlaced++;
													p++;
													continue;
												}
											}
											//为随机数值分配工具
											int nt=GameUtils.randomInt(0,11);
											int l=0;
											while(true){
												if(l>=toolTable.length||toolTable[l][0]==nt||nt==1||commandState<5&&nt==11) break;
												//极限退出
												if(toolsPlaced+1>toolQuotas[commandState-1]) return;
												byte placed=placedPerTool[toolTable.length];
												int sum=0;
												for(int g=0;g<toolTable.length;g++)
													sum+=toolTable[g][1];
												// Random placements get the share left after the
												// percentages, rounded up: a sum of 80 with a quota
												// of 10 allows 2.
												if(placed<((100-sum)*toolQuotas[commandState-1]+99)/100){
													if(cells[i][j]!=0) break;
													if((clearedMask>>>commandState&1)!=1||nt!=9)
														cells[i][j]=(byte)nt;
													placedPerTool[toolTable.length]++;
													toolsPlaced++;
												}
												l++;
											}
											// Only one random attempt per tile; the break leaves
											// the band search.
											break;
										}
									}
								}
								catch(Exception ex){
									// A failure for one breakableDecor entry is printed with its
									// coordinates, and the scan goes on.
									System.out.println("异常"+i+" "+j+" "+k);
								}
							}
						}
					}
					catch(Exception ex){
						System.out.println("异常"+i+" "+j);
					}
				}
			}
		}while(toolsPlaced<toolQuotas[commandState-1]);
	}

	/**
	 * Runs the single step chosen by loadStep; other values do nothing, and the outer catch swallows
	 * every exception. Images load only while null, so repeated steps reuse them.
	 */
	private void loadScreen(){
		try{
            switch(loadStep){
            case 2:
                clearImages();
                resetGame();
            break;
            case 6:
                map.loadMap(commandState);
            break;
            case 11:
            	if(bombImage==null)
            	    bombImage=GameUtils.loadImage("/png/bomb.png");
            	if(lightImage==null)
                    lightImage=GameUtils.loadImage("/png/light.png");
                if(blastImage==null)
                    blastImage=GameUtils.loadImage("/png/blast.png");
            	if(digitImage==null)
            		digitImage=GameUtils.loadImage("/png/num.png");
            break;
            case 17:
                removedEnemies=0;
                sounds=new Player[2];
                InputStream wav=null,is=null;
                try{
                    // Player 0 plays a wav and player 1 a MIDI. Both are realized and prefetched,
                    // and each gets level volumeLevel*20 (volumeLevel 0 gives 0). A failure leaves later
                    // players unset.
                    sounds[0]=Manager.createPlayer(wav=this.getClass().getResourceAsStream("/0.wav"),"audio/x-wav");
                    sounds[0].realize();
                    sounds[0].prefetch();
                    sounds[0].setLoopCount(1);
                    is=this.getClass().getResourceAsStream("/1.mid");
                    sounds[1]=Manager.createPlayer(is,"audio/midi");
                    sounds[1].realize();
                    sounds[1].prefetch();
                    sounds[1].setLoopCount(1);
                    for(int t=0;t<sounds.length;t++){
                        volumeControl=(VolumeControl)sounds[t].getControl("VolumeControl");
                        volumeControl.setLevel(volumeLevel*20);
                    }
                    System.out.println("声音加载");
                }
                catch(Exception ex){
                    System.out.println("声音加载失败:");
                }
                finally{
                    try{ if(wav!=null) wav.close(); if(is!=null) is.close(); }catch(Exception ex){}
                }
            break;
            case 9:
            	if(toolImage==null)
            	    toolImage=GameUtils.loadImage("/png/tool.png");
            	if(highlightImage==null)
            	    highlightImage=GameUtils.loadImage("/png/hp.png");
            	if(frameImages[3]==null)
            	    frameImages[3]=createHelpBackground(240,24);
            	if(imgBackdrop==null)
            	    imgBackdrop=createHelpBackground(240,40);
            break;
            case 4:
                // The hero is created only once; newGame clears it so a fresh one is built.
                if(hero==null)
                    hero=new Hero(true);
                Hero.bombsPlaced=0;
                GameMap.player=hero;
                GameMap.topMargin=40;
                Hero.isInvincible=false;
            break;
            case 13:
            	if(commandState>0){
		            // tools.bin holds '%'-separated levels, '@'-separated tools and '|'-separated
		            // bytes, so "3|40" becomes the row {3,40}.
		            String ts=readResourceUtf("/tools.bin");
					String _tools[]=GameUtils.split(ts,'%');
					String lvl=_tools[commandState-1];
					String items[]=GameUtils.split(lvl,'@');
					toolTable=new byte[items.length][];
					for(int q=0;q<items.length;q++){
						String sub[]=GameUtils.split(items[q],'|');
						toolTable[q]=new byte[sub.length];
						for(int r=0;r<toolTable[q].length;r++){
							toolTable[q][r]=Byte.parseByte(sub[r]);
						}
					}
					// Both grids are rebuilt for each level; placedPerTool has one slot past the table
					// for random placements.
					cells=new byte[map.decorLayer.length][map.decorLayer[0].length];
					placedPerTool=new byte[toolTable.length+1];
					placeTools();
            	}
            break;
            case 15:
            	//说明图
            	if(commandState==1||commandState==-2||commandState==-3){
	            	scriptStep=0;
	            	hintButtons=GameUtils.loadImage("/png/show.png");
	            	for(int t=0;t<hintShown.length;t++){
	            		hintShown[t]=false;
	            	}
		            String astr=readResourceUtf("/autostr.bin");
            		infoText=GameUtils.wrapText(font,astr,10000);
            	}
            	if(alertText==null){
            	    String astr6=readResourceUtf("/alert.bin");
            	    alertText=GameUtils.wrapText(font,astr6,10000);
            	}
            break;
            case 20:
								// Records the finished level in clearedMask.
								if(commandState>=0&&(clearedMask>>>commandState&1)!=1)
									clearedMask|=1<<commandState;
								askConfirm=true;
								if(commandState==3&&Hero.itemCounts[6]==0
                    &&Hero.weaponType!=3)
									Hero.weaponType=1;
            break;
        }
    }
    catch(Exception ex){}
	}
	public static void spawnBoss(int x,int y){
		// Levels 5, 10, 16 and 20 get boss types 5 to 8; any other level leaves boss unchanged.
		switch(commandState){
			case 5:
	        	Game.boss=new Boss(x,y,(byte)5);
			break;
			case 10:
				Game.boss=new Boss(x,y,(byte)6);
			break;
			case 16:
				Game.boss=new Boss(x,y,(byte)7);
			break;
			case 20:
				Game.boss=new Boss(x,y,(byte)8);
			break;
		}
	}

	/**
	 * Clears per-level entities and map images; sounds is nulled, and the next loadScreen step 17
	 * must rebuild it.
	 */
	private void resetGame(){
		//事件
		events.removeAllElements();
		if(Hero.skillLocked[3])
			Hero.skillLocked[3]=false;
		//敌人
		for(int i=0;i<sprites.length;i++){
			if(sprites[i]!=null){
				sprites[i]=null;
			}
		}
		if(boss!=null) boss=null;
		monsters.removeAllElements();
		effects.removeAllElements();
		for(int i=0;i<pushers.length;i++)
            pushers[i]=null;
		for(int i=0;i<spawners.length;i++)
			spawners[i]=null;
		exitCol=0; exitRow=0;
        // If sounds is already null, the exception skips the rest of this block, but infoText is
        // still cleared after the catch.
        try{
            if(map.cellImages!=null){
                for(int i=0;i<map.cellImages.length;i++)
                    map.cellImages[i]=null;
                map.cellImages=null;
                for(int i=0;i<map.tileImages.length;i++)
                    map.tileImages[i]=null;
                map.cells=null;
            }
            //声音
            for(int i=0;i<sounds.length;i++){
                if(sounds[i]!=null) sounds[i].close();
                sounds[i]=null;
            }
            sounds=null;
        }
        catch(Exception ex){}
        infoText=null;
	}
	/**
	 * Drops interface images; bomb, light, blast and title images are kept.
	 */
	private void clearImages(){
    	digitImage=null;
    	borderImage=null;
    	for(int i=0;i<frameImages.length;i++)
    	   frameImages[i]=null;
    	imgBackdrop=null;
    	highlightImage=null;
    	helpPanel=null;
    	overlayImage=null;
        cachedImage=null;
    	for(int i=0;i<buttonImages.length;i++)
    	   buttonImages[i]=null;
        for(int i=0;i<imgStages.length;i++)
            imgStages[i]=null;
	}
	private void resetLevel(){
		// Frees images by state before switching to screen 7; in states 4 and 16 the freed images
		// are loaded again just below.
		switch(state){
            case 3:
                loadingCover=null;
            break;
            case 4:
            	//清理显示栏图片
            	lightImage=null; bombImage=null;
        		break;
            case 16:
                bombImage=null;
                lightImage=null;
                blastImage=null;
            break;
        }
		changeScreen((byte)7);
        animPhase=1; tick=0; animFrame=0;
      	if(bombImage==null)
    	    bombImage=GameUtils.loadImage("/png/bomb.png");
        if(lightImage==null)
            lightImage=GameUtils.loadImage("/png/light.png");
        if(blastImage==null)
            blastImage=GameUtils.loadImage("/png/blast.png");
    	if(menuImage==null)
    	    menuImage=GameUtils.loadImage("/png/menu/menub.png");
        // Centres titleImage on a 240-wide screen, so a 200-pixel image gives (40)>>1 = 20; titleImage
        // must already be loaded.
        baseX=(240-titleImage.getWidth())>>1;
	}
	private void newGame(){
		// Resets skills and lives, starts at level 1, then frees level data before images and asks
		// for collection.
		Hero.resetSkillKind();
		hero=null;
		commandState=1;
		chapter=1;
		savedX=32; savedY=29;
		Hero.lives=3;
		resetGame();
		clearImages();
		System.gc();
	}
	public final void showNotify(){}
	public final void hideNotify(){
		// In state 2 the effect images are loaded again when the canvas is hidden.
		switch(state){
			case 2:
				loadEffectImages();
			break;
		}
	}

  /*
   * Draws every screen of a 240x320 game from one Canvas paint routine by switching on the static
   * state byte. The states cover the boot logo and splash, cover art, menus, help and list pages, a
   * typed dialog, an item panel, an upgrade page, short animated demos and the in-game world. Many
   * states also advance their own counters (tick, blinkFrame, dialogX, charIndex, offsetX,
   * textScroll) while they draw, so each repaint is also one animation step. Fields such as tick and
   * blinkFrame mean different things in different states, so their values depend on whatever set up
   * the current state.
   */
    /**
     * Called for each repaint; draws the current state and, in several states, advances animation
     * counters as a side effect.
     */
    public final void paint(Graphics graphics) {
        // Set first so that every drawString, drawChar and wrap width below uses the game font.
        graphics.setFont(font);
        switch (state) {
            case -3:
                // Stays on the logo until InputUtil.drawLogo reports it is done, then moves on to
                // the splash.
                if (InputUtil.drawLogo(graphics)) {
                    this.changeScreen((byte) -2);
                }
                break;
            case -2:
                if (InputUtil.drawSplash(graphics)) {
                    this.changeScreen((byte) -1);
                }
                break;
            case -1:
                // State -1 draws nothing and goes straight to the cover state 1.
                this.changeScreen((byte) 1);
                break;
            case 1: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                // The cover image is loaded on the first state-1 paint and then kept.
                if (coverImage == null) {
                    this.coverImage = GameUtils.loadImage("/png/cover.png");
                }
                graphics.drawImage(coverImage, 0, 0, 0);
                break;
            }
            case 2: {
                this.drawFrame(graphics);
                if (scriptMode) {
                    this.updateText(graphics);
                }
                break;
            }
            case 3: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(loadingCover, 0, 0, 0);
                // Post-increment, so the counter advances even on frames where the prompt is
                // hidden.
                if (promptBlink++ % 10 < 5) {
                    graphics.setColor(0);
                    // Anchor 17 is HCENTER|TOP, so the text is centred on x 120.
                    graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 120, 295, 17);
                }
                break;
            }
            case 4: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(menuImage, 0, 0, 0);
                this.drawSlots((byte) 4, graphics);
                // bombImage is treated as a strip of 12 equal frames; blinkFrame picks the column
                // and also shifts the draw point up and left by blinkFrame pixels, e.g. width 192
                // gives 16-pixel frames, and blinkFrame 2 reads from x 32.
                GameUtils.drawClipped(graphics, bombImage, baseX - bombImage.getWidth() / 6 - blinkFrame, baseY - blinkFrame, blinkFrame * (bombImage.getWidth() / 12), 0, bombImage.getWidth() / 12, bombImage.getHeight());
                // lightImage holds two frames side by side, so only blinkFrame 0 or 1 reads inside
                // the image.
                GameUtils.drawClipped(graphics, lightImage, baseX - bombImage.getWidth() / 6 - blinkFrame - 2, baseY - blinkFrame - 2, blinkFrame * (lightImage.getWidth() >> 1), 0, lightImage.getWidth() / 2, lightImage.getHeight());
                break;
            }
            case 5: {
                graphics.setColor(16777215);
                graphics.drawImage(menuImage, 0, 0, 0);
                graphics.drawImage(helpPanel, 15, 30, 0);
                this.drawCommandIcon(graphics);
                GameUtils.drawClipped(graphics, titleImage, (240 - titleImage.getWidth()) / 2, 20, 0, 45, 51, 15);
                this.drawTitle(graphics);
                // Help lines scroll with tick: line i sits at 40 + tick * tickCharHeight + i *
                // tickCharHeight.
                int y = 40 + tick * tickCharHeight;
                int i = 0;
                while (i < helpLines.length) {
                    // Clips by hand: only lines whose y falls between 40 and 300 - tickCharHeight
                    // are drawn.
                    if (y + i * this.tickCharHeight >= 40 && y + i * this.tickCharHeight <= 300 - this.tickCharHeight) {
                        for (int j = 0; j < helpLines[i].length(); j++) {
                            // Except in the last three lines, a lowercase letter is drawn as an
                            // icon from the 12-frame toolImage strip ('c' with width 192 reads from
                            // x 32), uppercase letters draw nothing, and other characters are
                            // drawn at a fixed pitch of textGridWidth.
                            if (helpLines[i].charAt(j) >= 'a' && helpLines[i].charAt(j) <= 'z' && i < helpLines.length - 3) {
                                GameUtils.drawClipped(graphics, this.toolImage, 30, y + i * this.tickCharHeight, (helpLines[i].charAt(j) - 97) * this.toolImage.getWidth() / 12, 0, this.toolImage.getWidth() / 12, this.toolImage.getHeight());
                            } else if (helpLines[i].charAt(j) >= 'A' && helpLines[i].charAt(j) <= 'Z' && i < helpLines.length - 3) {
                            } else {
                                graphics.drawChar(helpLines[i].charAt(j), 30 + j * this.textGridWidth, y + i * this.tickCharHeight, 0);
                            }
                        }
                    }
                    i++;
                }
                break;
            }
            case 6: {
                this.drawTextScroll(graphics);
                break;
            }
            case 7: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(menuImage, 0, 0, 0);
                switch (animPhase) {
                    case 1:
                        this.drawSlots((byte) 7, graphics);
                        GameUtils.drawClipped(graphics, bombImage, baseX - bombImage.getWidth() / 6 - blinkFrame, baseY - blinkFrame, blinkFrame * (bombImage.getWidth() / 12), 0, bombImage.getWidth() / 12, bombImage.getHeight());
                        break;
                    case 2:
                        this.drawSlots((byte) 7, graphics);
                        GameUtils.drawClipped(graphics, bombImage, baseX - bombImage.getWidth() / 6 - blinkFrame, baseY - blinkFrame, blinkFrame * (bombImage.getWidth() / 12), 0, bombImage.getWidth() / 12, bombImage.getHeight());
                        GameUtils.drawClipped(graphics, lightImage, baseX - bombImage.getWidth() / 6 - blinkFrame - 2, baseY - blinkFrame - 2, blinkFrame * (lightImage.getWidth() >> 1), 0, lightImage.getWidth() / 2, lightImage.getHeight());
                        break;
                    case 3:
                        this.drawSlots((byte) 7, graphics);
                        if ((animFrame / 6) - 1 <= 3) {
                            GameUtils.drawClipped(graphics, blastImage, baseX + (animFrame / 4) * 12, baseY, Sprite.sumBytes(Monster.effectWidths, animFrame / 8), 0, Monster.effectWidths[animFrame / 8], 16);
                        }
                        break;
                }
                break;
            }
            case 9: {
                // The hero walks 2 pixels per tick from x 30; the bomb and glow follow it.
                short s = (short) ((tick << 1) + 30);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                GameUtils.drawClipped(graphics, menuImage, 0, 0, 0, 0, menuImage.getWidth(), menuImage.getHeight());
                // Floor tile count: with tileSize 16, (240 - 64) >> 4 = 11 tiles starting at x 32,
                // each copied from source x 4 * tileSize.
                int count = (240 - (4 * GameMap.tileSize)) >> 4;
                for (int i = 0; i < count; i++) {
                    GameUtils.drawClipped(graphics, mapImage, (GameMap.tileSize << 1) + i * GameMap.tileSize, 210, 4 * GameMap.tileSize, 0, GameMap.tileSize, GameMap.tileSize);
                }
                // Source x comes from Sprite.sumBytes over Hero.frameWidths, and the width from
                // the same table, so hero frames can differ in width.
                GameUtils.drawClipped(graphics, groundImage, s, 185, Sprite.sumBytes(Hero.frameWidths, blinkFrame), 0, Hero.frameWidths[blinkFrame], groundImage.getHeight());
                // The bomb is drawn one tile to the left of the hero.
                GameUtils.drawClipped(graphics, bombImage, s - GameMap.tileSize, 194, bombFrames[blinkFrame - 4] << 4, 0, 16, bombImage.getHeight());
                // blinkFrame % 2 alternates between the two glow frames while cornerOffsets moves
                // the glow around the bomb.
                GameUtils.drawClipped(graphics, lightImage, s - GameMap.tileSize + cornerOffsets[blinkFrame - 4][0], 194 + cornerOffsets[blinkFrame - 4][1], blinkFrame % 2 * (lightImage.getWidth() >> 1), 0, lightImage.getWidth() / 2, lightImage.getHeight());
                // The description is wrapped to 176 pixels and drawn from four rows above the
                // bottom edge.
                String[] stringArray = GameUtils.wrapText(font, this.description, 176);
                graphics.setColor(16776960);
                for (int i = 0; i < stringArray.length; i++) {
                    GameUtils.drawOutlinedText(graphics, stringArray[i], 255, 255, 255, 0, 0, 0, GameMap.tileSize << 1, 320 - (4 * tickCharHeight) + i * tickCharHeight, 0);
                }
                break;
            }
            case 10:
                drawTextScroll(graphics);
                break;
            case 11: {
                try {
                    // Any failure while drawing the background images is ignored, so the dialog
                    // text is still drawn.
                    graphics.drawImage(this.cachedImage, 0, 0, 0);
                    graphics.drawImage(this.girlImage, 0, 320 - 4 * this.tickCharHeight, 36);
                } catch (Exception ignored) {
                }
                // The box starts five rows above the bottom, and the clip keeps the typed text
                // inside the box area.
                int y = 320 - 5 * this.tickCharHeight;
                graphics.setColor(16777215);
                graphics.drawRect(1, y, 238, 4 * this.tickCharHeight - 2);
                graphics.setClip(1, y, 238, 5 * this.tickCharHeight);
                // While gameData is pending, a fixed line is shown and paint returns before any
                // typing or soft-key reset.
                if (this.gameData.isPending()) {
                    graphics.drawString("\u4f60\u8981\u575a\u6301\u54e6\uff0c\u6211\u8fd8\u7b49\u4f60\u6551\u6211\u5462\uff01", 120, y, 17);
                    graphics.setColor(16776960);
                    graphics.drawString("\u590d\u6d3b", 1, 319, 36);
                    return;
                }
                // Lines before dialogX are drawn in full; the current line is drawn only up to
                // charIndex characters.
                for (int i = 0; i < this.dialogX + 1; i++) {
                    if (i > 0) {
                        for (int j = 0; j < this.dialogX; j++) {
                            for (int k = 0; k < this.dialogLines[this.blinkFrame][j].length(); k++) {
                                graphics.drawChar(this.dialogLines[this.blinkFrame][j].charAt(k), k * this.textGridWidth + 2, 320 - this.dialogTopRows * this.tickCharHeight + j * this.tickCharHeight, 0);
                            }
                        }
                    }
                    if (i == this.dialogX) {
                        for (int j = 0; j < this.charIndex; j++) {
                            graphics.drawChar(this.dialogLines[this.blinkFrame][i].charAt(j), j * this.textGridWidth + 2, 320 - this.dialogTopRows * this.tickCharHeight + this.dialogX * this.tickCharHeight, 0);
                        }
                    }
                }
                // types the text out one character every other frame, then holds each page for 40 steps
                if (tickCount % 2 == 0) {
                    // Typing advances only while tick is 0 and lines remain. charIndex must reach
                    // length + 1 to move on, which adds one idle step per line, e.g. a 3-character
                    // line shows at 1, 2 and 3, then wraps at 4.
                    if (this.tick == 0 && this.dialogX != this.dialogLines[this.blinkFrame].length) {
                        this.charIndex++;
                        if (this.charIndex == this.dialogLines[this.blinkFrame][this.dialogX].length() + 1) {
                            this.dialogX++;
                            this.charIndex = 0;
                        }
                    }
                    // Once every line is typed, tick counts to 40 steps (80 frames, since only
                    // even frames count), then the next page starts.
                    if (this.dialogX == this.dialogLines[this.blinkFrame].length) {
                        this.tick++;
                        if (this.tick == 40) {
                            this.dialogX = 0;
                            this.blinkFrame++;
                            this.dialogTopRows = 5;
                            this.tick = 0;
                            // After the last page, everything resets to page 0 and paint returns
                            // before drawing the soft-key label.
                            if (this.blinkFrame == this.dialogLines.length) {
                                this.blinkFrame = 0;
                                this.tick = 0;
                                this.dialogX = 0;
                                this.charIndex = 0;
                                this.dialogTopRows = 5;
                                return;
                            }
                            // Page 1 opens with its last line one character short of complete, so
                            // it appears almost at once.
                            if (this.blinkFrame == 1) {
                                this.dialogX = this.dialogLines[this.blinkFrame].length - 1;
                                this.charIndex = this.dialogLines[this.blinkFrame][this.dialogX].length() - 1;
                            }
                        }
                    } else if (this.dialogX > 2 && this.charIndex == 0) {
                        this.dialogTopRows++;
                    }
                }
                // The full-screen clip is restored before the soft-key label is drawn.
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(16776960);
                // Anchor 36 is BOTTOM|LEFT, so the label sits in the bottom-left corner.
                graphics.drawString("\u590d\u6d3b", 1, 319, 36);
                break;
            }
            case 12:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(menuImage, 0, 0, 0);
                graphics.drawImage(helpPanel, 15, 30, 0);
                GameUtils.drawClipped(graphics, titleImage, (240 - titleImage.getWidth()) / 2, 20, 0, 150, 51, 15);
                this.drawTitle(graphics);
                this.drawCommandIcon(graphics);
                // Values 1 to 5 outline five bars; bar i sits at x 90 + 10i and is 5i pixels tall.
                switch (this.volumeLevel) {
                    case 0:
                        GameUtils.drawClipped(graphics, buttonImage, 106, 160, 140, 0, 28, 13);
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        graphics.setColor(16777215);
                        for (int i = 1; i < 6; i++) {
                            graphics.drawRect(90 + i * 10, 180 - i * 5, 2, i * 5);
                        }
                        break;
                }
                // Falls through on purpose: value n fills bars n down to 1, e.g. 3 fills the bars
                // at x 121, 111 and 101.
                switch (this.volumeLevel) {
                    case 5:
                        graphics.setColor(16711680);
                        graphics.fillRect(141, 156, 1, 24);
                    case 4:
                        graphics.setColor(16776960);
                        graphics.fillRect(131, 161, 1, 19);
                    case 3:
                        graphics.setColor(16776960);
                        graphics.fillRect(121, 166, 1, 14);
                    case 2:
                        graphics.setColor(65535);
                        graphics.fillRect(111, 171, 2, 9);
                    case 1:
                        graphics.setColor(19, 122, 236);
                        graphics.fillRect(101, 176, 1, 4);
                }
                break;
            case 14: {
                // The panel is 162x110 at (40,100), and the clip confines the text to it.
                graphics.drawImage(this.panelImage, 40, 100, 0);
                graphics.setClip(40, 100, 162, 110);
                // An itemIndex outside 2 to 11 leaves itemName null.
                if (this.itemIndex != -1) {
                    String itemName = null;
                    switch (this.itemIndex) {
                        case 2:
                            itemName = "\u7a7f\u5899\u672f";
                            break;
                        case 3:
                            itemName = "\u811a\u8e22\u96f7";
                            break;
                        case 4:
                            itemName = "\u624b\u629b\u96f7";
                            break;
                        case 5:
                            itemName = "\u6025\u6551\u5305";
                            break;
                        case 6:
                            itemName = "\u900f\u89c6\u955c";
                            break;
                        case 7:
                            itemName = "\u9065\u63a7\u70b8\u5f39";
                            break;
                        case 8:
                            itemName = "\u5730\u96f7";
                            break;
                        case 9:
                            itemName = "\u82af\u7247";
                            break;
                        case 10:
                            itemName = "\u6838\u5f39";
                            break;
                        case 11:
                            itemName = "\u4e32\u96f7\u53d1\u5c04\u5668";
                            break;
                    }
                    GameUtils.drawClipped(graphics, this.toolImage, 48, 105, this.itemIndex * 16, 0, 16, 16);
                    graphics.setColor(16776960);
                    graphics.drawString(itemName, 67, 102, 0);
                    this.redrawList(this.buttonLabels, 48, 102 + this.tickCharHeight, graphics);
                } else {
                    graphics.setColor(16776960);
                    switch (this.activeSlot) {
                        case 14:
                        case 23:
                        case 28:
                            // On even frames both copies move up 1 pixel. A copy that passes 105 -
                            // h*(n+1) jumps to 105 + h*(n+1), where n is the line count, e.g. n 3
                            // and h 16 give a range of 41 to 169.
                            if (tickCount % 2 == 0) {
                                this.offsetX--;
                                if (this.offsetX < 105 - this.tickCharHeight * (this.buttonLabels.length + 1)) {
                                    this.offsetX = 105 + this.tickCharHeight * (this.buttonLabels.length + 1);
                                }
                                this.offsetY = --this.offsetY < 105 - this.tickCharHeight * (this.buttonLabels.length + 1) ? 105 + this.tickCharHeight * (this.buttonLabels.length + 1) : this.offsetY;
                            }
                            // Marks the hint as shown once the first copy's bottom line is above y
                            // 201.
                            if (this.offsetX + this.buttonLabels.length * this.tickCharHeight < 201) {
                                this.confirmShown = true;
                            }
                            // Both copies are drawn each frame, so one covers the gap the other
                            // leaves.
                            this.redrawList(this.buttonLabels, 48, this.offsetX + 5, graphics);
                            this.redrawList(this.buttonLabels, 48, this.offsetY + 5, graphics);
                            break;
                        default:
                            // Other slots show the status text fixed at the top of the panel.
                            this.redrawList(this.buttonLabels, 48, 105, graphics);
                            break;
                    }
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(16777215);
                switch (tempState) {
                    case -5:
                    case -4:
                    case -3:
                    case -2:
                    case -1:
                    case 0:
                        // The yes/no bar image is anchored at its bottom-left at the screen's
                        // bottom edge.
                        graphics.drawImage(this.frameImages[3], 0, 320, 36);
                        graphics.drawString("\u662f", 2, 318, 36);
                        // Anchor 40 is BOTTOM|RIGHT, putting this label in the right corner.
                        graphics.drawString("\u5426", 238, 318, 40);
                        break;
                    default:
                        this.drawHud(graphics);
                        break;
                }
                break;
            }
            case 15: {
                graphics.drawImage(menuImage, 0, 0, 0);
                graphics.drawImage(helpPanel, 15, 30, 0);
                // The clip limits the list to six rows from listLayout[0].
                graphics.setClip(0, listLayout[0], 240, 6 * tickCharHeight);
                graphics.setColor(16777215);
                for (int i = 0; i < dialogText.length; i++) {
                    if (tick + listOffset > 5) {
                        graphics.drawString(dialogText[i], 120, listLayout[1] + (i - tick + 6 - 1 + listOffset) * tickCharHeight, 17);
                    } else {
                        graphics.drawString(dialogText[i], 120, listLayout[1] + (i + listOffset) * tickCharHeight, 17);
                    }
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(187130);
                // The highlight follows row tick + listOffset; beyond row 5 it stays pinned at row
                // 5.
                if (tick + listOffset <= 5) {
                    graphics.setColor(14585878);
                    graphics.drawRect(25, listLayout[0] + (tick + listOffset) * tickCharHeight - 1, 190, tickCharHeight);
                    graphics.setColor(16770611);
                    graphics.drawRect(26, listLayout[0] + (tick + listOffset) * tickCharHeight, 188, tickCharHeight - 2);
                } else {
                    graphics.setColor(14585878);
                    graphics.drawRect(25, listLayout[0] + (5 + listOffset) * tickCharHeight - 1, 190, tickCharHeight);
                    graphics.setColor(16770611);
                    graphics.drawRect(26, listLayout[0] + (5 + listOffset) * tickCharHeight, 188, tickCharHeight - 2);
                }
                graphics.setColor(8750469);
                graphics.fillRect(25, listLayout[2], 190, 100);
                graphics.setColor(0);
                graphics.fillRect(27, listLayout[2] + 2, 186, 96);
                graphics.setClip(27, listLayout[2] + 2, 186, 96);
                // The selected help entry plus statusText is wrapped to 195 pixels for the box.
                String[] helpRows = GameUtils.wrapText(font, helpLines[tick] + statusText, 195);
                graphics.setColor(16777215);
                // textScroll grows by one per frame and the text moves at half that rate; past 2 *
                // lines * height it resets to -30, e.g. 5 lines at 16 pixels reset after 160
                // steps, an 80-pixel rise.
                textScroll = ++textScroll > (helpRows.length << 1) * tickCharHeight ? -30 : textScroll;
                for (int i = 0; i < helpRows.length; i++) {
                    // A line that is exactly "@" is skipped, leaving a blank row.
                    if (!helpRows[i].equals("@")) {
                        graphics.drawString(helpRows[i], 30, listLayout[2] + i * tickCharHeight + 3 - textScroll / 2, 0);
                    }
                }
                drawTitle(graphics);
                drawCommandIcon(graphics);
                GameUtils.drawClipped(graphics, titleImage, 94, 20, 0, 105, 51, 15);
                graphics.setClip(0, 0, 240, 320);
                break;
            }
            case 16:
                this.updateHelp(graphics);
                break;
            case 17: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(this.frameImages[3], 0, 0, 0);
                graphics.drawImage(this.borderImage, 85, 115, 0);
                graphics.drawImage(this.frameImages[2], 0, 50, 0);
                this.drawNumber(50, 57, this.limit, graphics);
                // Left edge of the right-aligned stat icons.
                int right = 240 - this.frameImages[0].getWidth();
                GameUtils.drawRegionFrame(graphics, this.frameImages[0], right, 35, 0, 0, this.frameImages[0].getWidth(), this.frameImages[0].getHeight(), 2);
                GameUtils.drawRegionFrame(graphics, this.frameImages[0], right, 100, 0, 0, this.frameImages[0].getWidth(), this.frameImages[0].getHeight(), 2);
                GameUtils.drawRegionFrame(graphics, this.frameImages[0], right, 165, 0, 0, this.frameImages[0].getWidth(), this.frameImages[0].getHeight(), 2);
                graphics.setColor(15115585);
                graphics.drawRect(0, 220, 239, 99);
                this.drawNumber(right + 23, 49, this.pendingStats[0], graphics);
                this.drawNumber(right + 23, 114, this.pendingStats[1], graphics);
                this.drawNumber(right + 23, 179, this.pendingStats[2], graphics);
                graphics.setColor(16776960);
                // Each bar ends at x 217 and grows 9 pixels per point to the left (the middle bar
                // 4.5), e.g. a count of 3 starts it at right + 20.
                graphics.drawLine(right + 47 - (this.pendingStats[0] * 9), 65, 217, 65);
                graphics.drawString("\u6570\u91cf", right - 35, 47, 0);
                graphics.drawLine(right + 47 - (this.pendingStats[1] * 9 / 2), 130, 217, 130);
                graphics.drawString("\u5a01\u529b", right - 35, 112, 0);
                graphics.drawLine(right + 47 - (this.pendingStats[2] * 9), 196, 217, 196);
                graphics.drawString("\u901f\u5ea6", right - 35, 177, 0);
                graphics.drawString("\u6280\u80fd\u70b9\uff1a", 0, 26, 20);
                // Shift binds weaker than minus, so this is (240 - width) / 2, which centres the
                // title.
                GameUtils.drawClipped(graphics, this.titleImage, 240 - this.titleImage.getWidth() >> 1, 5, 0, 120, 51, 15);
                graphics.setColor(15115585);
                // Brackets the selected stat row (tick 0 to 2).
                switch (this.tick) {
                    case 0:
                        graphics.drawLine(98, 40, 98, 127);
                        graphics.drawLine(98, 40, 210, 40);
                        break;
                    case 1:
                        graphics.drawLine(127, 105, 127, 132);
                        graphics.drawLine(127, 105, 210, 105);
                        break;
                    case 2:
                        graphics.drawLine(120, 170, 210, 170);
                        break;
                }
                graphics.setColor(16777215);
                graphics.drawString(statLabels[this.tick], 10, 230, 20);
                graphics.setColor(16777215);
                // Marquee: the x moves left one pixel per frame and jumps back to 180 once the
                // text's width has fully passed x 0.
                this.blinkFrame = --this.blinkFrame < -font.stringWidth(hintTexts[this.tick]) ? 180
                        : this.blinkFrame;
                graphics.drawString(hintTexts[this.tick], this.blinkFrame, 260, 17);
                this.drawCommandIcon(graphics);
                break;
            }
            case 18: {
                graphics.drawImage(this.menuImage, 0, 0, 0);
                // Every 4 ticks the row loses one tile from the left and the attack sprite moves
                // one 16-pixel column, e.g. tick 9 draws 7 tiles and the sprite at x 80 on frame
                // 1.
                for (int i = 0; i < 9 - (this.tick >> 2); i++) {
                    // Reads as (i + tick / 4) << 4, since shift binds weaker than plus.
                    GameUtils.drawClipped(graphics, this.mapImage, 48 + (i + this.tick / 4 << 4), 207, 64, 0, 16, 16);
                }
                GameUtils.drawClipped(graphics, this.blastImage, 48 + (this.tick / 4 << 4), 207, Sprite.sumBytes(Monster.effectWidths, this.tick % 4), 0, Monster.effectWidths[this.tick % 4], 16);
                // Wrapped to 144 pixels to fit between the row's margins.
                String[] descriptionRows = GameUtils.wrapText(font, this.description, 144);
                graphics.setColor(16776960);
                for (int i = 0; i < descriptionRows.length; i++) {
                    GameUtils.drawOutlinedText(graphics, descriptionRows[i], 255, 255, 255, 0, 0, 0, 48, 320 - (4 * this.tickCharHeight) + i * this.tickCharHeight, 0);
                }
                break;
            }
            case 19:
                graphics.drawImage(menuImage, 0, 0, 0);
                graphics.setColor(16777215);
                // Anchor 65 is BASELINE|HCENTER.
                graphics.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", 120, 140, 65);
                graphics.drawString("\u662f", 1, 319, 36);
                graphics.drawString("\u5426", 239, 319, 40);
                break;
            case 20: {
                try {
                    drawWorld(graphics);
                    this.drawPickups(graphics);
                    // One slot per non-null enemy and per monster, plus one more, plus one for the
                    // boss when present; sortSprites fills the array and the sprites draw in that
                    // order.
                    Sprite[] instances = new Sprite[boss != null ? 2 + GameUtils.countNonNull(sprites) + monsters.size() : 1 + GameUtils.countNonNull(sprites) + monsters.size()];
                    this.sortSprites(instances);
                    for (int i = 0; i < instances.length; i++) {
                        instances[i].draw(graphics);
                    }
                    this.drawHud(graphics);
                    break;
                } catch (Exception ignored) {
                    return;
                }
            }
            case 21:
            case 23:
                // The end screen is shared by states 21 and 23.
                InputUtil.drawEndScreen(graphics);
                break;
            case 22:
                InputUtil.drawClearScreen(graphics);
                break;
        }
    }

  /*
   * Draws the overlay screens of a canvas-based game and handles part of its input: key hints over
   * buttons, a dialogue that types itself out, a chapter map with markers and a movable hero, title
   * decorations, and a framed panel built from tiles. Static state (level, commandState, state,
   * tickCount) is shared with the rest of the program. tickCount drives every blink and typing rate
   * here. The instance field tick serves as a button-press frame counter in updateText and as an
   * end-of-page pause counter in drawTextScroll. blinkFrame is the dialogue page index in
   * drawTextScroll, but drawTitle overwrites it with a 0/1 flicker value.
   */
    // Lowercase 'a' and 'b' are drawn as a key icon; other letters are skipped.
    private void redrawList(String[] lines, int x, int y, Graphics graphics) {
        // Each character takes the textGridWidth cell given by its index in the line, so a skipped
        // letter still leaves a gap. Rows step down by tickCharHeight from y, and the left edge is
        // fixed at 48 pixels.
        for (int row = 0; row < lines.length; row++) {
            for (int col = 0; col < lines[row].length(); col++) {
                if (lines[row].charAt(col) < 'a' || lines[row].charAt(col) > 'z') {
                    if (lines[row].charAt(col) < 'A' || lines[row].charAt(col) > 'Z') {
                        // Anchor 0 places the character's top-left corner at the given point.
                        graphics.drawChar(lines[row].charAt(col), 48 + col * textGridWidth, y + (row * tickCharHeight), 0);
                    }
                } else if (lines[row].charAt(col) == 'a' || lines[row].charAt(col) == 'b') {
                    // Shifted 2 pixels right inside its cell; anchor 20 is TOP|LEFT.
                    graphics.drawImage(highlightImage, 48 + col * textGridWidth + 2, y + (row * tickCharHeight), 20);
                }
            }
        }
    }

    public final void nextScriptStep() {
        // Moves the hint sequence on to its next step and gives the new hint a colour that differs
        // from the last one.
        scriptStep++;
        int i;
        // Repeats the random draw until it differs from the current colour. With six distinct
        // entries, each draw has a 5/6 chance of ending the loop.
        do {
            i = hintColors[GameUtils.randomInt(0, hintColors.length - 1)];
        } while (hintColor == i);
        hintColor = i;
    }

    private void updateText(Graphics graphics) {
        int lineOffsetX = 0;
        int lineOffsetY = 0;
        byte imgY = 0;
        int lineSize = 0;
        int lineColorY = 0;
        // Each commandState has two steps. The first switch sets where the button sprite goes and
        // which part of hintButtons it shows. The second draws it only for scriptStep values that the
        // first switch handled.
        switch (commandState) {
            case -3:
                switch (scriptStep) {
                    case 1:
                        lineOffsetX = 60;
                        // The pressed frame draws 2 pixels lower and 15 pixels taller (height 15
                        // against 12). With the +15 on the second source value it shows the
                        // pressed half of the sprite.
                        if (tick == 2) {
                            lineSize = buttonSources[4][1] + 15;
                            lineOffsetY = 76;
                        } else {
                            lineSize = buttonSources[4][1];
                            lineOffsetY = 74;
                        }
                        imgY = buttonSources[4][0];
                        break;
                    case 2:
                        lineOffsetX = 180;
                        if (tick == 2) {
                            lineSize = buttonSources[3][1] + 15;
                            lineOffsetY = 76;
                        } else {
                            lineSize = buttonSources[3][1];
                            lineOffsetY = 74;
                        }
                        imgY = buttonSources[3][0];
                        break;
                    case 3:
                        lineOffsetX = 60;
                        if (tick == 2) {
                            lineSize = buttonSources[1][1] + 15;
                            lineOffsetY = 76;
                        } else {
                            lineSize = buttonSources[1][1];
                            lineOffsetY = 74;
                        }
                        imgY = buttonSources[1][0];
                        break;
                }
                // Codes not listed above leave every offset at 0, so this switch skips drawing for
                // them and only the hint text below is shown.
                switch (scriptStep) {
                    case 1:
                    case 2:
                    case 3: {
                        int height;
                        if (tick == 2) {
                            height = 15;
                        } else {
                            height = 12;
                        }
                        // Places the 27-pixel strip above the button. With tick 0 and lineOffsetY
                        // 74 it lands at 74-20-1 = 53. On the pressed frame (tick 2, lineOffsetY
                        // 76) it lands at 76-20+6-1 = 61, so the strip follows the button down.
                        switch (tick) {
                            case 0:
                                lineColorY = lineOffsetY - 20 - 1;
                                break;
                            case 1:
                            case 3:
                                lineColorY = lineOffsetY - 20 + 4 - 1;
                                break;
                            case 2:
                                lineColorY = lineOffsetY - 20 + 6 - 1;
                                break;
                        }
                        // Draws the button sprite cut from hintButtons at the chosen position.
                        GameUtils.drawClipped(graphics, hintButtons, lineOffsetX, lineOffsetY, imgY, lineSize, 14, height);
                        // Draws the 14x27 strip from a fixed spot in hintButtons (98, 0) above the
                        // button.
                        GameUtils.drawClipped(graphics, hintButtons, lineOffsetX, lineColorY, 98, 0, 14, 27);
                        break;
                    }
                }
                // The text shows while tickCount % 6 is 3, 4 or 5 and hides for 0, 1 and 2, so it
                // blinks at half duty.
                if (tickCount % 6 > 2) {
                    graphics.setColor(hintColor);
                    try {
                        switch (scriptStep) {
                            case 0:
                                // The -3 layout reads infoText from index 15. If infoText is too
                                // short, the exception is caught and the frame just draws no text.
                                String hint = infoText[scriptStep + 15];
                                for (int i = 0; i < hint.length(); i++) {
                                    if (hint.charAt(i) < 'a' || hint.charAt(i) > 'z') {
                                        if (hint.charAt(i) < 'A' || hint.charAt(i) > 'Z') {
                                            graphics.drawChar(hint.charAt(i), 25 + (i * textGridWidth), 6, 0);
                                        }
                                    } else {
                                        // Each lowercase letter picks one of twelve equal columns
                                        // of toolImage. For 'c' the source x is 2 * width / 12,
                                        // and that column is drawn in the letter's cell at y 6.
                                        GameUtils.drawClipped(graphics, toolImage, 25 + (i * textGridWidth), 6, ((hint.charAt(i) - 'a') * toolImage.getWidth()) / 12, 0, toolImage.getWidth() / 12, toolImage.getHeight());
                                    }
                                }
                                // Returns right after the icon line, so step 0 never draws the
                                // centred string as well.
                                return;
                            default:
                                // Anchor 65 is HCENTER|BASELINE, so the string is centred on x 120
                                // with its baseline just below one map tile.
                                graphics.drawString(infoText[scriptStep + 15], 120, 4 + GameMap.tileSize + 2, 65);
                                break;
                        }
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                return;
            case -2:
                // Same as the -3 layout, but with only two buttons, and both use the buttonSources[4]
                // graphic.
                switch (scriptStep) {
                    case 1:
                        lineOffsetX = 60;
                        if (tick == 2) {
                            lineSize = buttonSources[4][1] + 15;
                            lineOffsetY = 76;
                        } else {
                            lineSize = buttonSources[4][1];
                            lineOffsetY = 74;
                        }
                        imgY = buttonSources[4][0];
                        break;
                    case 2:
                        lineOffsetX = 180;
                        if (tick == 2) {
                            lineSize = buttonSources[4][1] + 15;
                            lineOffsetY = 76;
                        } else {
                            lineSize = buttonSources[4][1];
                            lineOffsetY = 74;
                        }
                        imgY = buttonSources[4][0];
                        break;
                }
                switch (scriptStep) {
                    case 1:
                    case 2: {
                        int height;
                        if (tick == 2) {
                            height = 15;
                        } else {
                            height = 12;
                        }
                        switch (tick) {
                            case 0:
                                lineColorY = lineOffsetY - 20 - 1;
                                break;
                            case 1:
                            case 3:
                                lineColorY = lineOffsetY - 20 + 4 - 1;
                                break;
                            case 2:
                                lineColorY = lineOffsetY - 20 + 6 - 1;
                                break;
                        }
                        GameUtils.drawClipped(graphics, hintButtons, lineOffsetX, lineOffsetY, imgY, lineSize, 14, height);
                        GameUtils.drawClipped(graphics, hintButtons, lineOffsetX, lineColorY, 98, 0, 14, 27);
                        break;
                    }
                }
                if (tickCount % 6 > 2) {
                    graphics.setColor(hintColor);
                    try {
                        switch (scriptStep) {
                            case 0:
                                // The -2 layout reads infoText from index 10, using the same icon
                                // and letter rule as -3.
                                String hint = infoText[scriptStep + 10];
                                for (int i = 0; i < hint.length(); i++) {
                                    if (hint.charAt(i) < 'a' || hint.charAt(i) > 'z') {
                                        if (hint.charAt(i) < 'A' || hint.charAt(i) > 'Z') {
                                            graphics.drawChar(hint.charAt(i), 25 + (i * textGridWidth), 6, 0);
                                        }
                                    } else {
                                        GameUtils.drawClipped(graphics, toolImage, 25 + (i * textGridWidth), 6, ((hint.charAt(i) - 'a') * toolImage.getWidth()) / 12, 0, toolImage.getWidth() / 12, toolImage.getHeight());
                                    }
                                }
                                return;
                            default:
                                graphics.drawString(infoText[scriptStep + 10], 120, 4 + GameMap.tileSize + 2, 65);
                                break;
                        }
                        return;
                    } catch (Exception e2) {
                        return;
                    }
                }
                return;
            case 1:
                // The largest layout, with seven steps. Steps 5 and 7 have no case, so they show
                // only the hint text. Buttons sit at x 60, 120 or 180 and y 74, 128 or 192.
                switch (scriptStep) {
                    case 1:
                        lineOffsetX = 60;
                        if (tick == 2) {
                            lineSize = buttonSources[1][1] + 15;
                            lineOffsetY = 130;
                        } else {
                            lineSize = buttonSources[1][1];
                            lineOffsetY = 128;
                        }
                        imgY = buttonSources[1][0];
                        break;
                    case 2:
                        lineOffsetX = 120;
                        if (tick == 2) {
                            lineSize = buttonSources[2][1] + 15;
                            lineOffsetY = 194;
                        } else {
                            lineSize = buttonSources[2][1];
                            lineOffsetY = 192;
                        }
                        imgY = buttonSources[2][0];
                        break;
                    case 3:
                        lineOffsetX = 180;
                        if (tick == 2) {
                            lineSize = buttonSources[3][1] + 15;
                            lineOffsetY = 130;
                        } else {
                            lineSize = buttonSources[3][1];
                            lineOffsetY = 128;
                        }
                        imgY = buttonSources[3][0];
                        break;
                    case 4:
                        lineOffsetX = 120;
                        if (tick == 2) {
                            lineSize = buttonSources[4][1] + 15;
                            lineOffsetY = 76;
                        } else {
                            lineSize = buttonSources[4][1];
                            lineOffsetY = 74;
                        }
                        imgY = buttonSources[4][0];
                        break;
                    case 6:
                        lineOffsetX = 120;
                        if (tick == 2) {
                            lineSize = buttonSources[4][1] + 15;
                            lineOffsetY = 130;
                        } else {
                            lineSize = buttonSources[4][1];
                            lineOffsetY = 128;
                        }
                        imgY = buttonSources[4][0];
                        break;
                    case 0:
                        lineOffsetX = 120;
                        if (tick == 2) {
                            lineSize = buttonSources[0][1] + 15;
                            lineOffsetY = 76;
                        } else {
                            lineSize = buttonSources[0][1];
                            lineOffsetY = 74;
                        }
                        imgY = buttonSources[0][0];
                        break;
                    case 8:
                        lineOffsetX = 120;
                        if (tick == 2) {
                            lineSize = buttonSources[5][1] + 15;
                            lineOffsetY = 76;
                        } else {
                            lineSize = buttonSources[5][1];
                            lineOffsetY = 74;
                        }
                        imgY = buttonSources[5][0];
                        break;
                }
                switch (scriptStep) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 6:
                    case 8: {
                        int height;
                        if (tick == 2) {
                            height = 15;
                        } else {
                            height = 12;
                        }
                        switch (tick) {
                            case 0:
                                lineColorY = lineOffsetY - 20 - 1;
                                break;
                            case 1:
                            case 3:
                                lineColorY = lineOffsetY - 20 + 4 - 1;
                                break;
                            case 2:
                                lineColorY = lineOffsetY - 20 + 6 - 1;
                                break;
                        }
                        GameUtils.drawClipped(graphics, hintButtons, lineOffsetX, lineOffsetY, imgY, lineSize, 14, height);
                        GameUtils.drawClipped(graphics, hintButtons, lineOffsetX, lineColorY, 98, 0, 14, 27);
                        break;
                    }
                }
                if (tickCount % 6 > 2) {
                    graphics.setColor(hintColor);
                    try {
                        // Here the step number is the infoText index itself, and every step gets
                        // the centred string, step 0 included.
                        graphics.drawString(infoText[scriptStep], 120, 4 + GameMap.tileSize + 2, 65);
                        return;
                    } catch (Exception e3) {
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    // Types the current dialogue page out character by character.
    private void drawTextScroll(Graphics graphics) {
        // The cached tiled background covers the whole screen first, so buildBackground must have
        // filled cachedImage before this call.
        graphics.drawImage(cachedImage, 0, 0, 0);
        graphics.setColor(16777215);
        // Anchor 36 is BOTTOM|LEFT, so the portrait sits just above the top edge of the text box.
        graphics.drawImage(girlImage, 0, 320 - (4 * tickCharHeight), 36);
        graphics.drawRect(0, 320 - (4 * tickCharHeight), 240, 3 * tickCharHeight);
        // The clip matches the 3-row box, so lines scrolled above it by a larger dialogTopRows are cut
        // off.
        graphics.setClip(0, 320 - (4 * tickCharHeight), 240, 3 * tickCharHeight);
        // Lines before dialogX are drawn whole and line dialogX up to charIndex
        // characters. Once every line is typed, charIndex is 0, so the partial pass reads no
        // line past the end.
        for (int i = 0; i < dialogX + 1; i++) {
            if (i > 0) {
                for (int line = 0; line < dialogX; line++) {
                    for (int col = 0; col < dialogLines[blinkFrame][line].length(); col++) {
                        graphics.drawChar(dialogLines[blinkFrame][line].charAt(col), 2 + (col * textGridWidth), 320 - (dialogTopRows * tickCharHeight) + (line * tickCharHeight), 0);
                    }
                }
            }
            // The partial line uses the same row formula as the full lines, with dialogX as
            // its row.
            if (i == dialogX) {
                for (int col = 0; col < charIndex; col++) {
                    graphics.drawChar(dialogLines[blinkFrame][i].charAt(col), 2 + (col * textGridWidth), 320 - (dialogTopRows * tickCharHeight) + (dialogX * tickCharHeight), 0);
                }
            }
        }
        // Typing and pauses move forward only on even ticks, at half the frame rate.
        if (tickCount % 2 == 0) {
            if (tick == 0 && dialogX != dialogLines[blinkFrame].length) {
                charIndex++;
                // The count runs one past the line length as a pause. For "abc" it goes 1, 2, 3,
                // 4, and at 4 the next line starts, so the line takes four even ticks.
                if (charIndex == dialogLines[blinkFrame][dialogX].length() + 1) {
                    dialogX++;
                    charIndex = 0;
                }
            }
            if (dialogX == dialogLines[blinkFrame].length) {
                tick++;
                // After the page is fully typed, 15 even ticks pass before the next page starts
                // with dialogTopRows back at 4.
                if (tick == 15) {
                    dialogX = 0;
                    blinkFrame++;
                    dialogTopRows = 4;
                    tick = 0;
                    // After the last page, state 10 calls initLevel and any other state calls
                    // resetLevel, and the method returns before drawing the skip label.
                    if (blinkFrame == dialogLines.length) {
                        if (state == 10) {
                            initLevel();
                            return;
                        } else {
                            resetLevel();
                            return;
                        }
                    }
                }
            } else if (dialogX > 2 && charIndex == 0) {
                dialogTopRows = (byte) (dialogTopRows + 1);
            }
        }
        // The full-screen clip is restored before the label and arrow, which lie outside the box.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16776960);
        // Anchor 40 is BOTTOM|RIGHT, which puts the label in the bottom-right corner.
        graphics.drawString("跳过", 238, 320, 40);
        // sinof / 5 is 0 for tick values 0 to 4 and 1 for 5 to 9, so the arrow jumps 4 pixels
        // every five ticks. It is hidden on the last page.
        int sinof = tickCount % 10;
        if (blinkFrame != dialogLines.length - 1) {
            graphics.setColor(16711680);
            graphics.fillTriangle(120, 316 - ((sinof / 5) * 4), 115, 310 - ((sinof / 5) * 4), 125, 310 - ((sinof / 5) * 4));
        }
    }

    private void buildBackground() {
        // Built only once. Later calls reuse the cached image until cachedImage is cleared elsewhere.
        if (cachedImage != null) {
            return;
        }
        if (overlayImage == null) {
            overlayImage = GameUtils.loadImage("/png/help/back2.png");
        }
        // Uses a fixed 240x320 canvas, the same size assumed by every drawing method here.
        cachedImage = Image.createImage(240, 320);
        Graphics graphics = cachedImage.getGraphics();
        int width = overlayImage.getWidth();
        int height = overlayImage.getHeight();

        // The +1 adds a partial tile to cover any remainder. With a 50-pixel tile, 240/50+1 = 5
        // columns cover 250 pixels.
        for (int x = 0; x < (240 / width) + 1; x++) {
            for (int y = 0; y < (320 / height) + 1; y++) {
                graphics.drawImage(overlayImage, x * width, y * height, 0);
            }
        }
    }

    private void updateHelp(Graphics graphics) {
        // All drawing sits in one try block, so a failure, such as chapter 0 indexing
        // nodeCells[-1], skips the rest of the drawing but still lets input handling below run.
        try {

            drawWorld(graphics);

            // The current chapter's entry is converted to map coordinates and then moved into
            // screen space by subtracting the camera.
            int[] sparklePos = Sprite.tileToPixel(this.nodeCells[this.chapter - 1]);
            int sx = sparklePos[0] - map.cameraX;
            int sy = sparklePos[1] - map.cameraY;
            // Seven of every twelve ticks (0 to 6) show the tight form and five (7 to 11) show the
            // spread form. The spread form pushes the four marker pieces 4 pixels outward, for
            // example sx-3 to sx-7 and sy+12 to sy+16.
            if (tickCount % 12 > 6) {
                graphics.drawImage(selectImage, sx - 7, sy + 2, 20);
                // The last argument differs for each piece (2, 5, 7). The main piece is drawn with
                // drawImage.
                GameUtils.drawRegionFrame(graphics, selectImage, sx + 17, sy + 2, 0, 0, 8, 12, 2);
                GameUtils.drawRegionFrame(graphics, selectImage, sx + 3, sy - 8, 0, 0, 8, 12, 5);
                GameUtils.drawRegionFrame(graphics, selectImage, sx + 3, sy + 16, 0, 0, 8, 12, 7);
            } else {

                graphics.drawImage(selectImage, sx - 3, sy + 2, 20);
                GameUtils.drawRegionFrame(graphics, selectImage, sx + 13, sy + 2, 0, 0, 8, 12, 2);

                GameUtils.drawRegionFrame(graphics, selectImage, sx + 3, sy - 4, 0, 0, 8, 12, 5);
                GameUtils.drawRegionFrame(graphics, selectImage, sx + 3, sy + 12, 0, 0, 8, 12, 7);
            }

            // Each chapter before the current one gets a sword icon, with map.tileOffset
            // subtracted from its entry before conversion.
            for (int i = 0; i < this.chapter - 1; i++) {
                int[] tmp = Sprite.tileToPixel(this.nodeCells[i] - map.tileOffset);
                graphics.drawImage(imgSword, tmp[0] + 4 - map.cameraX, tmp[1] - map.cameraY, 0);
            }
            mapWalker.draw(graphics);
            drawCommandIcon(graphics);
        } catch (Exception e) {
        }

        // The block runs when heldKeys and pressedKeys are both 0 or when chasing is false. Otherwise
        // chasing is cleared at the end, so on the next call the block runs anyway.
        if (heldKeys == 0 && pressedKeys == 0 || heldKeys == 0 && pressedKeys == 0 || !this.chasing) {
            // Each direction has two key codes, and || stops at the first match, so only one of
            // the pair is consumed. setHeroState is called only when the facing actually changes, so a
            // held key does not restart the same pose.
            if (consumeKey((byte) 1) || consumeKey((byte) 10)) {
                if (this.mapWalker.facing != 0) {
                    setHeroState(this.mapWalker, 0);
                }
            } else if (consumeKey((byte) 2) || consumeKey((byte) 16)) {
                if (this.mapWalker.facing != 1) {
                    setHeroState(this.mapWalker, 1);
                }
            } else if (consumeKey((byte) 3) || consumeKey((byte) 12)) {
                if (this.mapWalker.facing != 2) {
                    setHeroState(this.mapWalker, 2);
                }
            } else if (consumeKey((byte) 4) || consumeKey((byte) 14)) {
                if (this.mapWalker.facing != 3) {
                    setHeroState(this.mapWalker, 3);
                }
            } else if (!this.chasing) {
                // With no direction key, facing 0 to 3 maps to help mode facing+4.
                switch (this.mapWalker.facing) {
                    case 0:
                        setHeroState(this.mapWalker, 4);
                        break;
                    case 1:
                        setHeroState(this.mapWalker, 5);
                        break;
                    case 2:
                        setHeroState(this.mapWalker, 6);
                        break;
                    case 3:
                        setHeroState(this.mapWalker, 7);
                        break;
                }
            }

            // The map uses 16-pixel tiles. The hero is sampled at (x+8, y+18), for example x 40
            // and y 30 gives column 3 and row 3. Only tile values above 10 act.
            if ((releaseKey((byte) 5) || releaseKey((byte) 13) || releaseKey((byte) 7)) && map.objectLayer[((this.mapWalker.y + 18) >> 4)][(this.mapWalker.x + 8) >> 4][0] - 10 > 0) {
                // Tile value minus 10 becomes the command. For example, 12 gives 2 and goes to
                // loadDialog, 13 gives 3, and 14 gives 4.
                commandState = (byte) (map.objectLayer[((this.mapWalker.y + 18) >> 4)][(this.mapWalker.x + 8) >> 4][0] - 10);
                // Stores the hero position before leaving the map so it is available later.
                this.savedX = this.mapWalker.x;
                this.savedY = this.mapWalker.y;
                // Commands 3 and 4 are renumbered to the -2 and -3 hint layouts and start a level
                // right away. The return skips the key-6 check for this frame.
                if (commandState == 3) {
                    commandState = -2;
                    initLevel();
                    return;
                } else if (commandState == 4) {
                    commandState = -3;
                    initLevel();
                    return;
                } else {
                    // Any other command opens the dialogue and clears facingRight.
                    loadDialog();
                    this.facingRight = false;
                }
            }

            // Key 6 resets the level and sets tick back to 0 so the next text or press animation
            // starts from its first frame.
            if (releaseKey((byte) 6)) {
                resetLevel();
                this.tick = 0;
            }
            return;
        }
        this.chasing = false;
    }

    private void drawTitle(Graphics graphics) {
        // The increment on even ticks plus the wrap below gives the sequence 0, 0, 1, 1, 0, 0 and
        // so on, a value that changes every two ticks.
        if (tickCount % 2 == 0) {
            this.blinkFrame++;
        }
        this.blinkFrame = this.blinkFrame > 1 ? 0 : this.blinkFrame;
        // Only states 5, 12, 15 and 16 are decorated; all other states draw nothing.
        switch (state) {

            case 5:
            case 12:
            case 15:
            case 16:
                // Left of the title: column 1 of bombImage's twelve columns, moved left and up by
                // the flicker value.
                GameUtils.drawClipped(graphics, this.bombImage, ((240 - this.titleImage.getWidth()) / 2) - (this.bombImage.getWidth() / 12) - this.blinkFrame, 20 - this.blinkFrame - 2, this.bombImage.getWidth() / 12, 0, this.bombImage.getWidth() / 12, this.bombImage.getHeight());
                // The flicker value picks the left or right half of lightImage, drawn 3 pixels
                // left of and 3 pixels above the bomb.
                GameUtils.drawClipped(graphics, this.lightImage, (((240 - this.titleImage.getWidth()) / 2) - (this.bombImage.getWidth() / 12)) - this.blinkFrame - 3, (20 - this.blinkFrame) - 5, this.blinkFrame * (this.lightImage.getWidth() >> 1), 0, this.lightImage.getWidth() / 2, this.lightImage.getHeight());

                // Right of the title: column 4 of bombImage, moved right by the flicker value.
                GameUtils.drawClipped(graphics, this.bombImage, (((240 + this.titleImage.getWidth()) / 2) + this.blinkFrame), 20 - this.blinkFrame - 2, 4 * (this.bombImage.getWidth() / 12), 0, this.bombImage.getWidth() / 12, this.bombImage.getHeight());
                GameUtils.drawClipped(graphics, this.lightImage, ((240 + this.titleImage.getWidth()) / 2) + 10, (20 - this.blinkFrame) - 5, this.blinkFrame * (this.lightImage.getWidth() >> 1), 0, this.lightImage.getWidth() / 2, this.lightImage.getHeight());
                return;
        }
    }

    // Builds a framed panel from the 32x32 corner and 16px edge tiles of back1.png.
    private static Image createBorderImage(int width, int height) {
        // The panel is drawn into a new mutable image each call, and back1.png is loaded again
        // every time.
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        Image src = GameUtils.loadImage("/png/help/back1.png");
        // The source's top-left 32x32 corner is used for all four corners. The other three are
        // drawn with frame codes 2, 1 and 3.
        GameUtils.drawClipped(g, src, 0, 0, 0, 0, 32, 32);
        GameUtils.drawRegionFrame(g, src, width - 32, 0, 0, 0, 32, 32, 2);

        GameUtils.drawRegionFrame(g, src, 0, height - 32, 0, 0, 32, 32, 1);
        GameUtils.drawRegionFrame(g, src, width - 32, height - 32, 0, 0, 32, 32, 3);

        // Top and bottom edges use the 16x32 strip at source x 16. The +1 covers any remainder.
        // With width 200, (200-64)/16+1 = 9 tiles start at x 32, 48, and so on up to 160.
        for (int i = 0; i < (width - 64) / 16 + 1; i++) {

            GameUtils.drawClipped(g, src, 32 + (i << 4), 0, 16, 0, 16, 32);
            GameUtils.drawRegionFrame(g, src, 32 + (i << 4), height - 32, 16, 0, 16, 32, 1);

        }
        // Left and right edges use the 32x16 strip at source y 16, tiled down from y 32 by the
        // same count rule.
        for (int i = 0; i < (height - 64) / 16 + 1; i++) {

            GameUtils.drawClipped(g, src, 0, 32 + (i << 4), 0, 16, 32, 16);
            GameUtils.drawRegionFrame(g, src, width - 32, 32 + (i << 4), 0, 16, 32, 16, 2);

        }
        // The interior is filled with the 16x16 tile at source (16, 16), in as many columns as the
        // top edge and as many rows as the side edges.
        for (int i = 0; i < (height - 64) / 16 + 1; i++) {
            for (int j = 0; j < (width - 64) / 16 + 1; j++) {
                GameUtils.drawClipped(g, src, 32 + (j << 4), 32 + (i << 4), 16, 16, 16, 16);
            }
        }

        return image;
    }

  /*
   * Runs the in-game screen on a MIDP Canvas. Key events are turned into two bit masks, and each
   * frame polls them to steer the hero, then paints the map, the pickups, the depth-sorted actors,
   * the bullet effects and the HUD. keyPressed and keyReleased keep heldKeys as the set of held
   * keys and copy it into pressedKeys as pending presses. drawFrame reads both through consumeKey, so a
   * tap is seen once while a held key keeps answering true. Most play state is static and shared
   * with the entity and map classes: hero, level, the actor lists, commandState, tickCount and scriptMode.
   */
    /**
     * Reads input and paints one frame. Keys are checked in a fixed order: bit 1 or 10 (key 50),
     * then bit 2 or 16 (key 56), then bit 3 or 12 (key 52), then bit 4 or 14 (key 54). The first
     * hit sets hero state 0, 1, 2 or 3. If none hits, updateHeroState runs instead. The state is
     * set only when it differs, so a held key does not restart the state every frame.
     */
    private void drawFrame(Graphics graphics) {
        // Scripted mode: each case accepts just one direction and otherwise lets updateHeroState
        // continue the current state.
        if (scriptMode) {
            switch (commandState) {
                case -3:
                    switch (scriptStep) {
                        case 2:
                            if (!consumeKey((byte) 4) && !consumeKey((byte) 14)) {
                                updateHeroState(hero);
                                break;
                            }
                            if (hero.facing != 3) {
                                setHeroState(hero, 3);
                            }
                            break;
                        case 3:
                            if (!consumeKey((byte) 3) && !consumeKey((byte) 12)) {
                                updateHeroState(hero);
                                break;
                            }
                            if (hero.facing != 2) {
                                setHeroState(hero, 2);
                            }
                            break;
                        case 4:
                            updateHeroState(hero);
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    switch (scriptStep) {
                        case 0:
                            if (!consumeKey((byte) 1) && !consumeKey((byte) 10)) {
                                updateHeroState(hero);
                                break;
                            }
                            if (hero.facing != 0) {
                                setHeroState(hero, 0);
                            }
                            break;
                        case 1:
                            if (!consumeKey((byte) 3) && !consumeKey((byte) 12)) {
                                updateHeroState(hero);
                                break;
                            }
                            if (hero.facing != 2) {
                                setHeroState(hero, 2);
                            }
                            break;
                        case 2:
                            if (!consumeKey((byte) 2) && !consumeKey((byte) 16)) {
                                updateHeroState(hero);
                                break;
                            }
                            if (hero.facing != 1) {
                                setHeroState(hero, 1);
                            }
                            break;
                        case 3:
                            if (!consumeKey((byte) 4) && !consumeKey((byte) 14)) {
                                updateHeroState(hero);
                                break;
                            }
                            if (hero.facing != 3) {
                                setHeroState(hero, 3);
                            }
                            break;
                        case 4:
                            // swallow a pending press of key 5
                            consumeKey((byte) 13);
                            break;
                        case 10:
                            updateHeroState(hero);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } else if (hero.facing != 8 && hero.facing != 9) {
            if (!consumeKey((byte) 1) && !consumeKey((byte) 10)) {
                if (!consumeKey((byte) 2) && !consumeKey((byte) 16)) {
                    if (!consumeKey((byte) 3) && !consumeKey((byte) 12)) {
                        if (!consumeKey((byte) 4) && !consumeKey((byte) 14)) {
                            updateHeroState(hero);
                        } else if (hero.facing != 3) {
                            setHeroState(hero, 3);
                        }
                    } else if (hero.facing != 2) {
                        setHeroState(hero, 2);
                    }
                } else if (commandState == 6 && hero.arrivalPortal != -1 && hero.arrivalPortal % 2 == 1) {
                    hero.teleportTo(hero.arrivalPortal);
                } else if (hero.facing != 1) {
                    setHeroState(hero, 1);
                }
            } else if (commandState == 6 && hero.arrivalPortal != -1 && hero.arrivalPortal % 2 == 0) {
                hero.teleportTo(hero.arrivalPortal);
            } else if (hero.facing != 0) {
                setHeroState(hero, 0);
            }
        }
        drawWorld(graphics);
        // Sliding blocks (facing 1) are drawn before pickups and the sorted list, so they sit
        // under everything else.
        if (GameUtils.countNonNull(pushers) > 0) {
            for (int i = 0; i < pushers.length; i++) {
                if (pushers[i] != null && pushers[i].facing == 1) {
                    pushers[i].paint(graphics);
                }
            }
        }
        drawPickups(graphics);
        try {
            Sprite[] list;
            if (boss != null) {
                // One slot for the hero, one for the boss, then one per non-null enemy and per
                // monster; the array must be filled completely, or draw hits a null.
                list = new Sprite[2 + GameUtils.countNonNull(sprites) + monsters.size()];
            } else {
                list = new Sprite[1 + GameUtils.countNonNull(sprites) + monsters.size()];
            }
            sortSprites(list);
            for (int i = 0; i < list.length; i++) {
                list[i].draw(graphics);
            }
            // Removing an element shifts the rest left, so i is decremented to revisit the same
            // index.
            for (int i = 0; i < effects.size(); i++) {
                Bullet bullet = (Bullet) effects.elementAt(i);
                if (bullet != null) {
                    // An owner in state 6 loses its effect without being reset.
                    if (bullet.owner.state == 6) {
                        effects.removeElementAt(i);
                        i--;
                    } else if (bullet.alive) {
                        bullet.paint(graphics);
                    } else {
                        // A finished effect returns its owner to action 0 before it is dropped.
                        bullet.owner.setState((byte) 0);
                        effects.removeElementAt(i);
                        i--;
                    }
                }
            }
            drawHud(graphics);
        } catch (Exception e) {
            // a failed draw only skips the rest of this frame
        }
        // Applied after drawing, so the shift shows from the next frame on and repeats every frame
        // while the flag stays set.
        if (bossDefeated) {
            map.cameraX -= shakeX;
            map.cameraY -= shakeY;
        }
    }

    // Fills the list with every visible actor and orders it by base line, back to front.
    private void sortSprites(Sprite[] list) {
        // Hero and boss are added first, but the sort below decides the draw order.
        GameUtils.addSprite(list, hero, false);
        if (boss != null) {
            GameUtils.addSprite(list, boss, false);
        }
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                GameUtils.addSprite(list, sprites[i], false);
            }
        }
        for (int i = 0; i < monsters.size(); i++) {
            GameUtils.addSprite(list, (Monster) monsters.elementAt(i), false);
        }
        // Exchange sort on y + height, ascending; smaller base lines are drawn first and end
        // up behind. For example, keys 40, 20, 30 become 20, 40, 30 after i=0, then 20, 30, 40
        // after i=1.
        for (int i = 0; i < list.length; i++) {
            Sprite current = list[i];
            for (int j = i + 1; j < list.length; j++) {
                if (list[j].y + list[j].height < current.y + current.height) {
                    list[i] = list[j];
                    list[j] = current;
                    current = list[i];
                }
            }
        }
    }

    /**
     * Draws and collects the items in cells. Each cell maps to pixels by shifting 4, so row 2, col
     * 3 is at (48, 32).
     */
    private void drawPickups(Graphics graphics) {
        if (cells == null) {
            return;
        }
        for (int row = 0; row < cells.length; row++) {
            // Uses the width of row 0 for every row, so cells must be rectangular.
            for (int col = 0; col < cells[0].length; col++) {
                byte item = cells[row][col];
                if (item != 0) {
                    int x = col << 4;
                    int y = row << 4;
                    // A second decorLayer value above 0 means the cell is covered; only uncovered
                    // items are drawn normally and can be collected.
                    if (map.decorLayer[row][col][1] <= 0) {
                        // Bounds are strict, so an item exactly on a view edge is not drawn;
                        // collection below does not depend on visibility.
                        if (x > GameMap.clipLeft && x < GameMap.clipRight && y > GameMap.clipTop && y < GameMap.clipBottom) {
                            // Source x item<<4 picks the item's 16-pixel icon from toolImage.
                            GameUtils.drawClipped(graphics, toolImage, x - map.cameraX, y - map.cameraY + GameMap.topMargin, item << 4, 0, 16, 16);
                        }
                        // the hero walks over the item and picks it up
                        if (Sprite.tileIndex(hero.x + 8, hero.y + 18) == Sprite.tileIndex(col << 4, row << 4)) {
                            // The cell is cleared right after the pickup, so an item is collected
                            // only once.
                            selectOption(item);
                            cells[row][col] = 0;
                        }
                    } else if (Hero.isAvailable(3) && tickCount % 6 > 2) {
                        // hidden items blink while the hero owns item 3
                        GameUtils.drawClipped(graphics, toolImage, (col << 4) - map.cameraX, (row << 4) - map.cameraY + GameMap.topMargin, item << 4, 0, 16, 16);
                    }
                }
            }
        }
    }

    /**
     * Paints the HUD over the world for playing states 2 and 20, or the lower bar for state 14.
     */
    private void drawHud(Graphics graphics) {
        switch (state) {
            case 2:
            case 20:
                // Top 40 pixels are repainted from the backdrop (anchor TOP|LEFT), then the full
                // clip is restored before the bottom strip.
                graphics.setClip(0, 0, 240, 40);
                graphics.drawImage(imgBackdrop, 0, 0, 20);
                graphics.setClip(0, 0, 240, 320);
                graphics.setClip(0, 280, 240, 40);
                // Anchor 36 is BOTTOM|LEFT, so y 320 places the backdrop's lower edge at the
                // screen bottom, inside the 40-pixel clip.
                graphics.drawImage(imgBackdrop, 0, 320, 36);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(highlightImage, menuRows[0], 12, 20);
                // Life count sits 16 pixels right of its icon at x menuRows[0].
                drawNumber(menuRows[0] + 16, 17, Hero.lives, graphics);
                GameUtils.drawClipped(graphics, toolImage, 212, 12, 144, 0, 16, 16);
                drawNumber(229, 17, Hero.defenseBonus, graphics);
                drawInventory(graphics);
                drawCommandIcon(graphics);
                // Blinks at 5 ticks on and 5 off, only during free play and while alertShown
                // is set.
                if (tickCount % 10 > 4 && alertShown && !scriptMode) {
                    graphics.setColor(16776960);
                    // Anchor 65 is BASELINE|HCENTER, centred on x 120.
                    graphics.drawString("\u63097\u968f\u65f6\u5f15\u7206", 120, GameMap.hudPadding + 10, 65);
                }
                break;
            case 14:
                // The lower bar depends on the screen shown before state 14: game screens repaint
                // the inventory, others show a frame and the button.
                switch (lastState) {
                    case 2:
                    case 20:
                        graphics.setClip(0, 280, 240, 40);
                        graphics.drawImage(imgBackdrop, 0, 320, 36);
                        drawInventory(graphics);
                        drawCommandIcon(graphics);
                        return;
                    default:
                        graphics.drawImage(frameImages[3], 0, 296, 20);
                        GameUtils.drawClippedTransformed(graphics, buttonImage, commandPos[0] + 2, commandPos[1] - 2, 0, 0, 28, 13, 0);
                        return;
                }
            default:
                break;
        }
    }

    // Draws a number of one or two digits from the digit strip.
    private void drawNumber(int x, int y, int value, Graphics graphics) {
        // A value of 10 or more is split into tens and units; 42 reads source x 28 and 14 and
        // draws them at x and x+7.
        if (value >= 10) {
            GameUtils.drawClipped(graphics, digitImage, x, y, value / 10 * 7, 0, 7, 10);
            GameUtils.drawClipped(graphics, digitImage, x + 7, y, value % 10 * 7, 0, 7, 10);
            return;
        }
        GameUtils.drawClipped(graphics, digitImage, x, y, value * 7, 0, 7, 10);
    }

    private static void drawWorld(Graphics graphics) {
        // Map first, then cell contents, so both lie under pickups and actors.
        map.render(graphics);
        map.drawCells(graphics);
    }

    /**
     * Lays out menu entries from titleImage, 40 pixels apart (320/8), each 51x15.
     */
    private void drawSlots(byte menu, Graphics graphics) {
        switch (menu) {
            case 4:
                for (int i = 0; i < menuEntries.length; i++) {
                    // Entry 0 at y 53; entry 2 at 133 with source row 45.
                    int y = 53 + i * 320 / 8;
                    GameUtils.drawClipped(graphics, titleImage, 94, y, 0, menuEntries[i] * 15 + 15, 51, 15);
                }
                break;
            case 7:
                switch (animPhase) {
                    case 1:
                        // Phase 1 reveals one entry per animDelay ticks: tick 18 with delay 6
                        // shows entries 0 to 2.
                        for (int i = 0; i < tick / animDelay; i++) {
                            if (i < 2) {
                                flashTimer = 0;
                            }
                            if (i > 3) {
                                flashTimer = 0;
                            }
                            // 320/animDelay gives 53 with the default delay, the same top used by
                            // phases 2 and 3.
                            int y = 320 / animDelay + i * 320 / 8;
                            if (i == 1) {
                                // the second entry is greyed out when there is nothing to continue
                                if (!canContinue && !askConfirm) {
                                    // Source y 165 holds the greyed form of entry 1; the normal
                                    // form is at 15.
                                    GameUtils.drawClipped(graphics, titleImage, 95, y, 0, 165, 51, 15);
                                } else {
                                    GameUtils.drawClipped(graphics, titleImage, 95, y, 0, 15, 51, 15);
                                }
                            } else {
                                GameUtils.drawClipped(graphics, titleImage, 95, y, 0, i * 15, 51, 15);
                            }
                        }
                        return;
                    case 2:
                    case 3:
                        // Phases 2 and 3 draw all six entries at once.
                        for (int i = 0; i < 6; i++) {
                            if (i <= 2) {
                                flashTimer = 0;
                            }
                            if (i > 3) {
                                flashTimer = 0;
                            }
                            int y = 53 + i * 320 / 8;
                            if (i == 1) {
                                if (!canContinue && !askConfirm) {
                                    GameUtils.drawClipped(graphics, titleImage, 95, y, 0, 165, 51, 15);
                                } else {
                                    GameUtils.drawClipped(graphics, titleImage, 95, y, 0, 15, 51, 15);
                                }
                            } else {
                                GameUtils.drawClipped(graphics, titleImage, 95, y, 0, i * 15, 51, 15);
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Bottom bar: weapon icon, owned slot items, then the count of item 7.
     */
    private void drawInventory(Graphics graphics) {
        int y = 320 - (GameMap.hudPadding + 12);
        // Only weapon types 1 and 3 have an icon; other types leave the spot empty.
        switch (Hero.weaponType) {
            case 1:
                GameUtils.drawClipped(graphics, toolImage, 2 * GameMap.hudPadding, y, 112, 0, 16, 16);
                break;
            case 3:
                GameUtils.drawClipped(graphics, toolImage, 2 * GameMap.hudPadding, y, 160, 0, 16, 16);
                break;
            default:
                break;
        }
        for (int slot = 0; slot < 5; slot++) {
            if (Hero.isAvailable(slot)) {
                // Slot n is drawn at x (n+3)*16, so slot 0 starts at 48.
                GameUtils.drawClipped(graphics, toolImage, (slot + 3) << 4, y, itemIcons[slot] << 4, 0, 16, 16);
            }
        }
        // -1 counts as unlimited and always shows the icon; otherwise the stored count plus
        // itemBonus must be positive.
        if (Hero.itemCounts[7] == -1 || Hero.itemCounts[7] + Hero.itemBonus > 0) {
            GameUtils.drawClipped(graphics, toolImage, 8 * GameMap.hudPadding, 320 - (GameMap.hudPadding + 12), 128, 0, 16, 16);
        }
        // A total of 1 to 9 is drawn as one digit; a total of 0 or below shows neither icon nor
        // number.
        if (Hero.itemCounts[7] + Hero.itemBonus < 10 && Hero.itemCounts[7] != -1) {
            if (Hero.itemCounts[7] + Hero.itemBonus > 0) {
                GameUtils.drawClipped(graphics, digitImage, 8 * GameMap.hudPadding + 4, 320 - (GameMap.hudPadding + 12) + 3, (Hero.itemCounts[7] + Hero.itemBonus) * 7, 0, 7, 10);
            }
            return;
        }
        // unlimited or ten and more: a single rotated glyph
        GameUtils.drawClippedTransformed(graphics, digitImage, 8 * GameMap.hudPadding + 4, 320 - (GameMap.hudPadding + 12) + 4, 56, 0, 7, 10, 5);
    }

    /**
     * Repeats are ignored; a held key stays visible through its bit in heldKeys.
     */
    protected final void keyRepeated(int keyCode) {}

    /**
     * Maps a key code to one bit: -1..-7 to bits 1, 2, 3, 4, 7, 5, 6; keys 48..57 to bits 8..17;
     * 42 to bit 18; 35 to bit 19. Input is dropped while gameData.ready is true.
     */
    public final void keyPressed(int keyCode) {
        if (gameData.ready) {
            return;
        }
        this.currentKey = keyCode;
        switch (keyCode) {
            case -7:
                heldKeys |= 0x40;
                // Copying the whole mask makes every still-held key pending again, not only the
                // new one.
                pressedKeys = heldKeys;
                update();
                return;
            case -6:
                heldKeys |= 0x20;
                pressedKeys = heldKeys;
                update();
                return;
            case -5:
                heldKeys |= 0x80;
                break;
            case -4:
                heldKeys |= 0x10;
                break;
            case -3:
                heldKeys |= 8;
                break;
            case -2:
                heldKeys |= 4;
                break;
            case -1:
                heldKeys |= 2;
                break;
            case 35:
                heldKeys |= 0x80000;
                break;
            case 42:
                heldKeys |= 0x40000;
                break;
            case 48:
                heldKeys |= 0x100;
                break;
            case 49:
                heldKeys |= 0x200;
                break;
            case 50:
                heldKeys |= 0x400;
                break;
            case 51:
                heldKeys |= 0x800;
                break;
            case 52:
                heldKeys |= 0x1000;
                break;
            case 53:
                heldKeys |= 0x2000;
                break;
            case 54:
                heldKeys |= 0x4000;
                break;
            case 55:
                heldKeys |= 0x8000;
                break;
            case 56:
                heldKeys |= 0x10000;
                break;
            case 57:
                heldKeys |= 0x20000;
                break;
            default:
                break;
        }
        pressedKeys = heldKeys;
        update();
    }

    /**
     * Clears the key's bit, and resets Hero.keyHoldTicks on any release.
     */
    public final void keyReleased(int keyCode) {
        if (gameData.ready) {
            return;
        }
        if (Hero.keyHoldTicks != 0) {
            Hero.keyHoldTicks = 0;
        }
        switch (keyCode) {
            case -7:
                heldKeys &= ~0x40;
                break;
            case -6:
                heldKeys &= ~0x20;
                break;
            case -5:
                heldKeys &= ~0x80;
                break;
            case -4:
                heldKeys &= ~0x10;
                break;
            case -3:
                heldKeys &= ~8;
                break;
            case -2:
                heldKeys &= ~4;
                break;
            case -1:
                heldKeys &= ~2;
                break;
            case 35:
                heldKeys &= ~0x80000;
                break;
            case 42:
                heldKeys &= ~0x40000;
                break;
            case 48:
                heldKeys &= ~0x100;
                break;
            case 49:
                heldKeys &= ~0x200;
                break;
            case 50:
                heldKeys &= ~0x400;
                break;
            case 51:
                heldKeys &= ~0x800;
                break;
            case 52:
                heldKeys &= ~0x1000;
                break;
            case 53:
                heldKeys &= ~0x2000;
                break;
            case 54:
                heldKeys &= ~0x4000;
                break;
            case 55:
                heldKeys &= ~0x8000;
                break;
            case 56:
                heldKeys &= ~0x10000;
                break;
            case 57:
                heldKeys &= ~0x20000;
                break;
            default:
                break;
        }
        // Copying the mask also drops any press of the released key that consumeKey has not yet
        // read.
        pressedKeys = heldKeys;
    }

    // True if the key was pressed since the last check or is still held; clears the press.
    private boolean consumeKey(byte bit) {
        // A pending press is cleared on read, but the held bit is left, so later calls still see
        // true until release.
        if ((pressedKeys >>> bit & 1) == 1) {
            pressedKeys &= ~(1 << bit);
            return true;
        }
        if ((heldKeys >>> bit & 1) == 1) {
            return true;
        }
        return false;
    }

    // True only for a fresh press; clears both the press and the held state.
    private boolean releaseKey(byte bit) {
        // Unlike consumeKey, a key that is only held returns false.
        if ((pressedKeys >>> bit & 1) == 1) {
            pressedKeys &= ~(1 << bit);
            heldKeys &= ~(1 << bit);
            return true;
        }
        return false;
    }

    /**
     * Forgets held and pending keys, for use when leaving a screen so no press carries over.
     */
    public final void resetInput() {
        pressedKeys = 0;
        heldKeys = 0;
        currentKey = 0;
    }

  /*
   * Routes key input to the active screen by switching on the static state byte, with one branch per
   * screen: play, menu, help, dialogs, sound, confirmation prompts, stat allocation and others. Each
   * branch checks its key codes and then changes shared static data such as hero, monsters, Hero's
   * static counters, scriptMode and musicOn, or moves to another screen through changeScreen,
   * resetLevel, requestAction or initLevel. The instance field tick means something
   * different on each screen: a cursor, a scroll position, a line-done flag or a frame count.
   * lastState and tempState record where prompt, help and sound screens return to.
   */
    /** 按当前界面状态处理按键 */
    private void update() {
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
            // Scripted mode: each step waits for a specific key and usually calls nextScriptStep to
            // advance; step actions return before any normal play handling.
            if ( scriptMode ) {
                switch ( commandState ) {
                case -3:
                    switch ( scriptStep ) {
                    case 0:
                        // Because || short-circuits, later key codes are not queried once an
                        // earlier one matches.
                        if ( releaseKey( (byte) 13 ) || releaseKey( (byte) 7 ) || releaseKey( (byte) 5 ) ) {
                            nextScriptStep();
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
                            nextScriptStep();
                        break;
                    case 2:
                        break;
                    case 5:
                        if ( releaseKey( (byte) 13 ) || releaseKey( (byte) 7 ) || releaseKey( (byte) 5 ) ) {
                            // scriptMode is cleared and the keys are forgotten, so the next pass
                            // takes the normal play path.
                            scriptMode = false;
                            resetInput();
                        }
                        break;
                    default:
                        break;
                    }
                    return;
                case -2:
                    switch ( scriptStep ) {
                    case 0:
                        if ( releaseKey( (byte) 13 ) || releaseKey( (byte) 7 ) || releaseKey( (byte) 5 ) ) {
                            nextScriptStep();
                            if ( Hero.itemCounts[0] != -1 ) {
                                Hero.itemCounts[0]++;
                            }
                            // Besides adding the item, this step puts the hero into state 7.
                            setHeroState( hero, 7 );
                        }
                        break;
                    case 1:// 炸弹
                        if ( ( releaseKey( (byte) 13 ) || releaseKey( (byte) 7 ) ) && useSlotBomb( 0 ) )
                            nextScriptStep();
                        break;
                    case 2:
                        if ( releaseKey( (byte) 13 ) || releaseKey( (byte) 7 ) ) {
                            // Takes the first monster without a size check, so this step needs at
                            // least one monster present; it performs the same grab as normal play,
                            // lifting the monster by half the hero's height (a height of 24 lifts
                            // it 12) and placing it one pixel right of the hero.
                            Monster em = (Monster) monsters.elementAt( 0 );
                            em.state = 2;
                            Hero.attackAction = 1;
                            em.y -= ( hero.height >> 1 );
                            em.x = hero.x + 1;
                            nextScriptStep();
                        }
                        break;
                    case 4:
                        if ( releaseKey( (byte) 13 ) || releaseKey( (byte) 7 ) || releaseKey( (byte) 5 ) ) {
                            scriptMode = false;
                            resetInput();
                        }
                        break;
                    default:
                        break;
                    }
                    return;
                case 1:
                    switch ( scriptStep ) {
                    case 4:
                        if ( ( releaseKey( (byte) 13 ) || releaseKey( (byte) 7 ) ) && useSlotBomb( 0 ) )
                            nextScriptStep();
                        break;
                    case 5:
                    case 7:
                        break;
                    case 6:
                        // This step reacts only once every monster is gone; with weapon slot 0 it
                        // first selects option 7 and then uses slot 0, otherwise it uses slot 1.
                        if ( ( releaseKey( (byte) 13 ) || releaseKey( (byte) 7 ) ) && monsters.size() == 0 ) {
                            if ( Hero.weaponType == 0 ) {
                                selectOption( 7 );
                                if ( useSlotBomb( Hero.weaponType ) )
                                    nextScriptStep();
                            } else {
                                if ( useSlotBomb( 1 ) )
                                    nextScriptStep();
                            }
                        }
                        break;
                    case 8:
                        // Key code 15 makes the first monster detonate; the step does not advance
                        // here.
                        if ( releaseKey( (byte) 15 ) ) {
                            ( (Monster) monsters.elementAt( 0 ) ).detonate();
                        }
                        break;
                    case 9:
                        if ( releaseKey( (byte) 13 ) || releaseKey( (byte) 7 ) || releaseKey( (byte) 5 ) ) {
                            scriptMode = false;
                            resetInput();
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

            // Requiring attackAction to be 0 stops a new grab or weapon use while a monster is
            // already held.
            if ( ( releaseKey( (byte) 13 ) || releaseKey( (byte) 7 ) ) && Hero.attackAction == 0 ) {
                if ( Hero.isAvailable( 0 ) ) {
                    // A grab happens only with tool 0, and takes the first monster whose tile,
                    // sampled at its (8,8) offset, equals the hero's tile sampled at (8,18).
                    // Monsters with bombType 2 or state 2 or 4 are skipped, so one already
                    // grabbed cannot be taken again.
                    for ( int i = 0; i < monsters.size(); i++ ) {
                        Monster em = (Monster) monsters.elementAt( i );
                        // 判断怪物和勇者是否在同一格
                        if ( em.bombType != 2 && em.state != 2 && em.state != 4
                                && Sprite.tileIndex( em.x + 8, em.y + 8 ) == Sprite.tileIndex( hero.x + 8, hero.y + 18 ) ) {
                            em.state = 2;
                            Hero.attackAction = 1;
                            em.y -= ( hero.height >> 1 );
                            em.x = hero.x + 1;
                            // Returning here means a successful grab replaces the weapon use
                            // below.
                            return;
                        }
                    }
                }

                useSlotBomb( Hero.weaponType );
            }

            if ( releaseKey( (byte) 5 ) ) {
                initSkillPanel();
            }
            if ( releaseKey( (byte) 6 ) ) {
                changeScreen( (byte) 15 );
            }

            // Only the first monster with bombType 1 and state other than 1 is made to detonate on
            // each press.
            if ( releaseKey( (byte) 15 ) ) {
                for ( int i = 0; i < monsters.size(); i++ ) {
                    Monster em = (Monster) monsters.elementAt( i );
                    if ( em.bombType == 1 && em.state != 1 ) {
                        em.detonate();
                        return;
                    }
                }
            }

            if ( releaseKey( (byte) 17 ) ) {
                // For slot 2, -1 means unlimited use with nothing spent. Otherwise item 7 and
                // itemBonus together must be above 0, and item 7 is spent first: with 0 items
                // and 2 rings, one ring is used.
                if ( Hero.itemCounts[7] == -1 ) {
                    useSlotBomb( 2 );
                    return;
                }
                if ( Hero.itemCounts[7] + Hero.itemBonus > 0 && useSlotBomb( 2 ) ) {
                    if ( Hero.itemCounts[7] > 0 ) {
                        Hero.itemCounts[7]--;
                    } else {
                        Hero.itemBonus--;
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
                tick = ++tick > menuEntries.length - 1 ? 0 : tick;
            }
            if ( releaseKey( (byte) 1 ) || releaseKey( (byte) 10 ) ) {
                tick = --tick < 0 ? menuEntries.length - 1 : tick;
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
                // A press with tick 0 completes the current row at once and extends dialogTopRows; for
                // a 5-entry row, dialogTopRows goes from 4 to 6. Any other tick value advances to the
                // next row instead.
                if ( tick == 0 ) {
                    int len = dialogLines[blinkFrame].length - 3;
                    if ( len > 0 )
                        dialogTopRows += dialogLines[blinkFrame].length - 3;
                    dialogX = dialogLines[blinkFrame].length;
                    charIndex = 0;
                } else {
                    blinkFrame++;
                    dialogTopRows = 4;
                    tick = 0;
                    dialogX = 0;
                    charIndex = 0;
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
        // initLevel instead of resetLevel.
        case 10:
            if ( releaseKey( (byte) 5 ) || releaseKey( (byte) 13 ) || releaseKey( (byte) 7 ) ) {
                if ( tick == 0 ) {
                    int len = dialogLines[blinkFrame].length - 3;
                    if ( len > 0 )
                        dialogTopRows += dialogLines[blinkFrame].length - 3;
                    dialogX = dialogLines[blinkFrame].length;
                    charIndex = 0;
                } else {
                    blinkFrame++;
                    dialogTopRows = 4;
                    tick = 0;
                    dialogX = 0;
                    charIndex = 0;
                    if ( blinkFrame == dialogLines.length ) {
                        initLevel();
                        return;
                    }
                }
            }
            if ( releaseKey( (byte) 6 ) ) {
                initLevel();
            }
            return;

        case 11:
            // While data is pending, a confirm restores three lives, marks the hero revived,
            // clears the hit timer, sets hero state 5, re-initialises game data, drops the cached
            // images and returns to play.
            if ( gameData.isPending() ) {
                if ( releaseKey( (byte) 7 ) || releaseKey( (byte) 5 ) || releaseKey( (byte) 13 ) ) {
                    Hero.lives = 3;
                    Hero.isInvincible = true;
                    hero.mode = 0;
                    setHeroState( hero, 5 );
                    resetInput();
                    cachedImage = null;
                    overlayImage = null;
                    girlImage = null;
                    changeScreen( (byte) 2 );
                }
                return;
            }
            // Code 6 restarts instead: lives, game data, tools and script are all reset before
            // initLevel.
            if ( releaseKey( (byte) 6 ) ) {
                askConfirm = false;
                Hero.lives = 3;
                resetInput();
                Hero.resetSkillKind();
                this.clearScript();
                this.initLevel();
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
                    dialogTopRows += dialogLines[blinkFrame].length - 4;
                dialogX = dialogLines[blinkFrame].length;
                charIndex = 0;
                return;
            }
            blinkFrame++;
            dialogTopRows = 5;
            tick = 0;
            dialogX = 0;
            charIndex = 0;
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
                // level 0 only turns music off and leaves the players' levels unchanged. A missing
                // player, or one without a VolumeControl, is skipped.
                savedVolume = volumeLevel;
                if ( volumeLevel == 0 ) {
                    Game.musicOn = false;
                } else {
                    Game.musicOn = true;
                    if ( sounds != null ) {
                        for ( int i = 0; i < sounds.length; i++ ) {
                            volumeControl = sounds[i] == null ? null : (VolumeControl) sounds[i].getControl( "VolumeControl" );
                            if ( volumeControl != null )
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
                volumeLevel = savedVolume;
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
            switch ( activeSlot ) {
            case 14:
            case 23:
            case 28:
                // Until confirmShown is set the prompt ignores keys, but the offsets still shrink
                // by tickCharHeight on every pass that does not return early.
                if ( confirmShown ) {
                    switch ( activeSlot ) {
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
                offsetX -= tickCharHeight;
                offsetY -= tickCharHeight;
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
            textScroll = -30;
            if ( releaseKey( (byte) 1 ) || releaseKey( (byte) 10 ) ) {
                tick = --tick < 0 ? dialogText.length - 1 : tick;
                if ( tick + listOffset == 0 && tick > 0 ) {
                    listOffset++;
                }
                if ( tick == dialogText.length - 1 ) {
                    listOffset = 0;
                }
                // The status text is rebuilt from the new cursor position.
                statusText = buildStatusText().toString();
            }
            if ( releaseKey( (byte) 2 ) || releaseKey( (byte) 16 ) ) {
                tick = ++tick > dialogText.length - 1 ? 0 : tick;
                if ( tick + listOffset == 5 && tick <= dialogText.length - 2 ) {
                    listOffset--;
                }
                if ( tick == 0 ) {
                    listOffset = 0;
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
                // Lowering a stat stops at a floor taken from Hero: maxBombs, bombRange, or
                // moveSpeed minus (idleFrameCount - 1), which is 4 for speed 6 and 3 idle frames.
                // Only a step that stays above the floor refunds a point.
                switch ( tick ) {
                case 0:
                    pendingStats[0]--;
                    if ( pendingStats[0] < Hero.maxBombs ) {
                        pendingStats[0] = Hero.maxBombs;
                    } else
                        limit++;
                    break;
                case 1:
                    pendingStats[1]--;
                    if ( pendingStats[1] < Hero.bombRange ) {
                        pendingStats[1] = Hero.bombRange;
                    } else
                        limit++;
                    break;
                case 2:
                    pendingStats[2]--;
                    if ( pendingStats[2] < Hero.moveSpeed - ( Hero.idleFrameCount - 1 ) ) {
                        pendingStats[2] = (byte) ( Hero.moveSpeed - ( Hero.idleFrameCount - 1 ) );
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
                if ( pendingStats[tick] + 1 > skillLimits[tick] ) {
                    pendingStats[tick] = skillLimits[tick];
                    showMessage( 17, -1, 17 );
                } else {
                    if ( limit <= 0 )
                        return;
                    --limit;
                    pendingStats[tick]++;
                }
            }
            if ( releaseKey( (byte) 5 ) ) {
                // Accepting adds (idleFrameCount - 1) back into moveSpeed, reversing the offset
                // used for the floor, and leftover points go to attackBonus.
                Hero.maxBombs = pendingStats[0];
                Hero.bombRange = pendingStats[1];
                Hero.moveSpeed = (byte) ( pendingStats[2] + ( Hero.idleFrameCount - 1 ) );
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

  /*
   * Runs the game screen as a Canvas: static fields such as hero, level, monsters and commandState
   * are shared with the static helpers and with other classes, and screen changes go through
   * changeScreen with a byte state code. Images load lazily, so each is fetched only while its field
   * is null. Dialog text is read from UTF resources and wrapped into pages. Purchases follow a fixed
   * order: requestAction validates the option and records the slot, applyMenuChoice applies the
   * effect for gameData.slot, and the result is shown with showMessage. Bombs are placed by
   * useSlotBomb, which appends them as Monster entries to monsters.
   */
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
		loadStep = 0;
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
		dialogTopRows = 4;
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
			stream.close();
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
		pendingStats[0] = Hero.maxBombs;
		pendingStats[1] = Hero.bombRange;
		pendingStats[2] = (byte) (Hero.moveSpeed - (Hero.idleFrameCount - 1));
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
					hero.isDodging = true;
				}
				break;
			case 1 :
				setHeroState(hero, 5);
				if (hero.moveState == 2) {
					hero.isDodging = true;
				}
				break;
			case 2 :
				setHeroState(hero, 6);
				if (hero.moveState == 2) {
					hero.isDodging = true;
				}
				break;
			case 3 :
				setHeroState(hero, 7);
				if (hero.moveState == 2) {
					hero.isDodging = true;
				}
				break;
		}

		if (Hero.attackAction == 3) {
			Hero.attackAction = 0;
		}
	}

	/** 设置英雄状态及对应动画 */
	public static void setHeroState(Hero hero, int newFacing) {
		if (Hero.attackAction != 0)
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
							hero.standDelay = 0;
							hero.standReady = false;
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
	 * The rejections run in a fixed order: frozen with bombsPlaced 1, a banned tile in level 6,
	 * the count limit, and the hero's foot tile (x+8, y+18) matching any monster's tile. Type 2
	 * skips the limit and is created with deductMoney false.
	 */
	private static boolean useSlotBomb(int kind)
	{
		byte bombType = (byte) kind;

		if (scriptMode && Hero.bombsPlaced == 1)
			return false;

		// 关卡6：禁止在指定格子放炸弹
		if (commandState == 6) {
			for (int i = 0; i < portals.length; i++) {
				if (Sprite.tileIndex(hero.x + 8, hero.y + 18) == portals[i][0]) {
					return false;
				}
			}
		}
		// 达到最大炸弹数量
		if (Hero.bombsPlaced >= Hero.maxBombs && bombType != 2) {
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

		// With item 2 available, bombCount is 2 when maxBombs is 1 and otherwise maxBombs -
		// bombsPlaced; for example, 4 - 1 gives 3. Only the first position is tested for
		// blocking. If facing is outside 0 to 7, bombX and bombY stay 0.
		if (Hero.isAvailable(2) && bombType != 2) {
			// 连续放置多个炸弹
			int bombCount = Hero.maxBombs == 1 ? 2 : (Hero.maxBombs - Hero.bombsPlaced);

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
			Monster bomb1 = new Monster(Sprite.tileIndex(bombX, bombY), bombType, Hero.bombRange, deductMoney);

			monsters.addElement(bomb1);
			// In commandState 1, -2 and -3 only the first bomb is placed. Type 4 passes facing to
			// the constructor, while other types set it and then call findSpawnSpot.
			if (commandState != 1 && commandState != -2 && commandState != -3) {
				// 创建其余炸弹
				for (int i = 1; i < bombCount; i++) {
					Monster bomb2 = null;

					if (bombType == 4) {
						bomb2 = new Monster(Sprite.tileIndex(bombX, bombY), bombType, Hero.bombRange, deductMoney, hero.facing);
					} else {
						bomb2 = new Monster(Sprite.tileIndex(bombX, bombY), bombType, Hero.bombRange, deductMoney);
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
			Monster monster = new Monster(Sprite.tileIndex(hero.x + 8, hero.y + 18), bombType, Hero.bombRange, deductMoney);
			monsters.addElement(monster);
			return true;
		}
	}

	/**
	 * Hero calls this once, when lives reach 0 and the dying animation starts: keys held or
	 * pressed during the fall must not act on the lose screen.
	 */
	public final void heroDying() {
		resetInput();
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
			offsetY = 133 + (buttonLabels.length + 1) * tickCharHeight;
			confirmShown = false;
			changeScreen((byte) 14);
			// 菜单提示消息框设置
			tempState = (byte) menu;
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
				Hero.isInvincible = true;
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
			map.redrawTiles(x, y, sizeX, sizeY);

	}
}
