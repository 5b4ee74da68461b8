/*
 * A full-screen canvas that is also the game's single Runnable, created once as the static
 * instance. It keeps most game state in static fields (hero, map, actor and block arrays, effect
 * vectors) so other classes can reach them without a reference. Images, menu, dialog and help
 * state live in instance fields. The constructor sets up the display, font and GameData and then
 * enters screen -3. Soft-key labels are drawn by drawButtons, which picks 13-pixel-high strips out
 * of commandImage according to screenState.
 */
package game;

import common.GameUtil;
import common.GameData;

import enemy.Enemy2;
import enemy.Enemy;
import enemy.Actor2;
import enemy.Bomb;
import enemy.Bonus;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import ui.CommandlessCanvas;

/**
 * The canvas has no command objects; soft-key labels are painted by drawButtons instead.
 */
public final class GameCanvas extends CommandlessCanvas implements Runnable {
   private Thread thread;
   public static Actor2 hero;
   public static GameConfig map;
   public static byte mode;
   private int menuIndex;
   /**
    * Selects which soft-key labels drawButtons paints; states not listed there get none.
    */
   private static byte screenState;
   private static byte returnScreen;
   private static byte nextScreen;
   public static Enemy[] actors;
   public static Vector effects;
   public static Vector bombs;
   public static Enemy2[] blocks;
   public static Bomb[] blocks2;
   public static Bonus bonus;
   public static Font font;
   private Image digitsImage;
   private Image commandImage;
   private Image coverImage;
   private Image menuBackground;
   private Image toolImage;
   public Image bombImage;
   public Image lightImage;
   public Image blastImage;
   private Image mapImage;
   private Image backgroundImage;
   private Image helpImage;
   private Image background;
   private Image girlImage;
   private Image backImage;
   private Image skillImage;
   private Image[] buttonImages = new Image[4];
   private Image hpImage;
   private Image backTile;
   public Image[] cardImages = new Image[7];
   private Image pointerImage;
   private Image pathImage;
   private byte animTick;
   private byte phase;
   private int lineHeight;
   private int charWidth;
   private int pageIndex;
   private static int anchorY;
   private static int anchorX;
   /**
    * Each entry is a pair of shorts; the values are used as given.
    */
   public static short[][] spawnPoints = new short[][]{{18, 3}, {196, 2}, {28, 1}, {208, 0}};
   private boolean hasSavedGame = false;
   public GameData gameData;
   /**
    * Built during class initialization, so the static fields declared below this line still hold
    * their default values (0, false, null) while the constructor runs. They receive their declared
    * values only afterwards.
    */
   public static final GameCanvas instance = new GameCanvas();
   /**
    * Holds the left label's x, the shared label y, and the right label's x. With these values the
    * left label is drawn at (2,193) and the right one at (146,193).
    */
   private int[] buttonPos = new int[]{2, 193, 146};
   public static int tick = 0;
   public static boolean blinkOn = false;
   private short columns = 6;
   private boolean isPlaying;
   private byte turnDir = -1;
   private int dialogTick = 0;
   public byte tutorialStep;
   private boolean hintShown = false;
   private byte turnCounter;
   private int stepsSinceTurn;
   public static boolean soundEnabled = true;
   private static Player[] audioPlayers;
   private VolumeControl volumeControl;
   private boolean detonateHint;
   private boolean remoteBombSeen;
   public static boolean tutorialActive = false;
   private String[] labels;
   public byte screenMode;
   private Image overlayImage;
   private int highlightColor = 16776960;
   private int[] textColors = new int[]{16776960, 16711680, 65280, 16777215, 65535, 16711935};
   private byte idleCount;
   private byte deadCount;
   private short shakeTimer;
   private static boolean bossDefeated;
   public boolean mapShaking = false;
   private boolean active = true;
   private String[] helpLines;
   private String contactInfo = "|示例游戏|工作室|客服电话:|000-00000000|客服邮箱:|service|@mail.example";
   public static byte exitRow;
   public static byte exitCol;
   private byte[][] cellItems;
   private byte placedCount = 0;
   private byte[] placedPerType;
   private byte[][] itemTable;
   private Image statusBar;
   private int scrollTop;
   private int scrollBottom;
   private byte messageId;
   private boolean textDone;
   private String[] itemLines;
   private static int blinkCounter = 0;
   private byte[][] layout = new byte[][]{{14, 0}, {28, 0}, {56, 0}, {42, 0}, {0, 0}, {70, 0}};
   private byte animX = 2;
   private byte animY = 0;
   private byte[] frameIndexes = new byte[]{1, 4, 3, 2};
   private byte[][] frameOffsets = new byte[][]{{-5, -5}, {11, -5}, {11, 11}, {-5, 11}};
   private String[][] dialogLines;
   private int lineIndex;
   private int charIndex;
   private byte lineOffset = 4;
   private int[] layoutY = new int[]{36, 37, 110};
   private String[] menuItems;
   private byte cursorShift = 0;
   private int infoScroll;
   private byte volumeLevel;
   private static byte[] hudX = new byte[]{5, 22};
   public Image[] toolIcons = new Image[5];
   private static int pulse = 0;
   private byte[] mainMenuCodes = new byte[]{7, 3, 2, 11, 8};
   private int[] slotFrames = new int[]{4, 3, 11, 6, 2};
   public int keyMask = 0;
   private int lastKey = 0;
   public int pendingKeys = 0;
   private byte choiceA;
   private byte choiceB;
   private String hintText;
   private byte[] maxAbilityValues = new byte[]{5, 10, 5};
   byte gameLevel;
   private int visitedLevels;
   private String infoText;
   private byte[] abilityValues = new byte[3];
   private byte skillPoints;
   private Actor2 actor;
   private int cursorX;
   private int cursorY;
   private boolean chasing;
   /**
    * Has the same length, 20, as positions, and every entry is in the range 0 to 3.
    */
   private byte[] directions = new byte[]{1, 1, 0, 0, 3, 3, 3, 1, 1, 2, 2, 1, 2, 1, 3, 0, 2, 2, 2, 1};
   /**
    * Allocated with 20 slots to match directions; all slots start at 0.
    */
   public short[] positions = new short[20];
   private byte prevVolumeLevel;
   private boolean[] helpShown = new boolean[10];
   private int loseChoice;
   private byte itemType;
   private String[] helpTexts;
   /**
    * Twenty entries, all set to 10.
    */
   private static byte[] maxPerLevel = new byte[]{10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10};
   /**
    * Rows differ in length, from one cell up to sixteen, so code must not assume a fixed row size.
    */
   public static final short[][] levelCells = new short[][]{{122, 152, 182}, {274, 275, 276, 277}, {127}, {69, 70, 71}, {75, 76, 77}, {80, 81, 82}, {86, 87, 88, 118, 148, 178, 177}, {267, 297, 327}, {385, 384, 383}, {321, 291, 261, 231, 230, 229}, {225, 224, 254, 284, 314, 344}, {402, 401, 400, 399}, {395, 394, 393, 392, 422, 452, 482}, {544, 545, 546, 547}, {551, 552, 553, 583, 613, 614, 615, 616, 617}, {590, 591, 592, 593, 594, 595, 596, 626, 656, 686, 716, 746, 776, 806, 836, 835}, {831, 830, 829}, {825, 824, 823}, {819, 818, 817, 787, 757, 727, 697, 696, 695, 694, 693, 723, 753}};
   /**
    * Pairs of dx and dy. Indexes 0 to 3 each move one step on a single axis, with negative y
    * meaning up the screen, and index 4 means no movement.
    */
   public static final byte[][] moveOffsets = new byte[][]{{0, -1}, {0, 1}, {-1, 0}, {1, 0}, {0, 0}};
   private static String[] itemNames = new String[]{"携弹器", "炸弹改造", "速度"};
   private static String[] keyHints = new String[]{"按4、6键改变可放置的炸弹数", "按4、6键改变炸弹的射程", "按4、6键可改变移动速度"};

   public GameCanvas() {
      // Set before changeScreen runs, so that code sees -1 rather than the default 0.
      this.itemType = -1;
      this.setFullScreenMode(true);
      // Asks MIDP for the system face, plain style and small size, and stores the result in the
      // shared static font.
      font = Font.getFont(0, 0, 8);
      this.gameData = new GameData();
      // Called last, after the font and gameData are already assigned.
      this.changeScreen((byte)-3);
   }

   /**
    * Each call creates and starts a new thread on this object, so calling it twice leaves two
    * threads running run().
    */
   public final synchronized void startThread() {
      this.thread = new Thread(this);
      this.thread.start();
   }

   /**
    * Only clears the reference; the thread is not interrupted or joined.
    */
   public final synchronized void stopThread() {
      this.thread = null;
   }

   // Draws the soft-key labels for the current screen.
   private void drawButtons(Graphics graphics) {
      switch(screenState) {
      case 2:
         // Each label is a 28x13 strip of commandImage, picked by its x offset (0, 28, 56, 84,
         // 112). State 2 shows the strip at 84 on the left.
         GameUtil.drawRegion(graphics, this.commandImage, this.buttonPos[0], this.buttonPos[1], 84, 0, 28, 13);
         // The right label at offset 112 appears only while gameData reports it is not enabled.
         if (!this.gameData.isEnabled()) {
            GameUtil.drawRegion(graphics, this.commandImage, this.buttonPos[2], this.buttonPos[1], 112, 0, 28, 13);
         }
         break;
      case 3:
      case 4:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 13:
      case 14:
      // These states, and any unlisted value, draw no labels.
      default:
         break;
      case 5:
      case 12:
         // States 5 and 12, and state 15 below, use the same pair: offset 0 on the left and offset
         // 28 on the right.
         GameUtil.drawRegion(graphics, this.commandImage, this.buttonPos[0], this.buttonPos[1], 0, 0, 28, 13);
         GameUtil.drawRegion(graphics, this.commandImage, this.buttonPos[2], this.buttonPos[1], 28, 0, 28, 13);
         break;
      case 11:
         GameUtil.drawRegion(graphics, this.commandImage, this.buttonPos[0], this.buttonPos[1], 0, 0, 28, 13);
         break;
      case 15:
         GameUtil.drawRegion(graphics, this.commandImage, this.buttonPos[0], this.buttonPos[1], 0, 0, 28, 13);
         GameUtil.drawRegion(graphics, this.commandImage, this.buttonPos[2], this.buttonPos[1], 28, 0, 28, 13);
         break;
      case 16:
         // Same as state 15 except that the left label comes from offset 56.
         GameUtil.drawRegion(graphics, this.commandImage, this.buttonPos[0], this.buttonPos[1], 56, 0, 28, 13);
         GameUtil.drawRegion(graphics, this.commandImage, this.buttonPos[2], this.buttonPos[1], 28, 0, 28, 13);
         break;
      case 17:
         GameUtil.drawRegion(graphics, this.commandImage, this.buttonPos[0], this.buttonPos[1], 0, 0, 28, 13);
         // This label is 37 pixels wide, so it starts 8 pixels further left. It then spans x 138
         // to 175, ending about where a 28-pixel label at 146 ends (174).
         GameUtil.drawRegion(graphics, this.commandImage, this.buttonPos[2] - 8, this.buttonPos[1], 168, 0, 37, 13);
      }

   }

}
