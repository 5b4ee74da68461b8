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
import entity.Enemy;
import entity.Hero;
import entity.Monster;
import entity.Pusher;
import entity.Spawner;
import entity.Sprite;
import input.InputUtil;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Only one instance is used, held in the static field instance. Painting happens through Canvas
 * repaints requested from the loop thread.
 */
public final class Game extends Canvas implements Runnable {
  private Thread gameThread;
  public static Hero hero;
  /**
   * Shared map created at step 1 of screen 3. The loop indexes its tileLayer, decorLayer and
   * objectLayer as [row][col][layer].
   */
  public static GameMap level;
  public static byte commandState;
  /**
   * Per-screen counter with a different meaning on each screen: the load step in screen 3, the
   * slide position or chosen row in screen 7, and a wrapping counter in screen 18.
   */
  private int tick;
  /**
   * Current screen id, read by run and drawCommandIcon each frame. Values with no case in run do
   * nothing but repaint.
   */
  private static byte state;
  private static byte prevScreenId;
  private static byte menuState;
  /**
   * Fixed 20-slot Enemy array where null slots are empty. A room counts as cleared only when no
   * slot is non-null and boss is null.
   */
  public static Enemy[] sprites;
  private static Vector events;
  public static Vector effects;
  public static Vector monsters;
  public static Pusher[] items;
  public static Spawner[] items2;
  public static Boss boss;
  public static Font font;
  private Image digitImage;
  private Image buttonImage;
  private Image imgCover;
  private Image titleImage;
  private Image toolImage;
  public Image bombImage;
  public Image lightImage;
  public Image blastImage;
  private Image menuImage;
  private Image coverImage;
  private Image mapImage;
  private Image groundImage;
  private Image helpPanel;
  private Image panelImage;
  private Image girlImage;
  private Image borderImage;
  private Image[] frameImages = new Image[4];
  private Image highlightImage;
  private Image overlayImage;
  public Image[] buttonImages = new Image[7];
  private Image cursorImage;
  private Image imgSword;
  private byte animFrame;
  private byte animPhase;
  private int lineHeight;
  private int charWidth;
  private int blinkFrame;
  /**
   * Vertical origin recomputed each frame by screens 4 and 7 as 53 plus 40 px per step.
   */
  private static int baseY;
  private static int baseX;
  public static short[][] spawnTable = {
      {18, 3}, {196, 2}, {28, 1}, {208, 0}
  };
  private boolean canContinue = false;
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
   */
  private int[] commandPos = {
      2, 305, 210
  };
  /**
   * Global frame counter kept in 0..1200. Other animations derive their phase from it by modulo.
   */
  public static int tickCount = 0;
  /**
   * True on one frame in four, when tickCount % 4 == 2, for example on frames 2, 6 and 10.
   */
  public static boolean blinkOn = false;
  /**
   * Sets the speed of the screen 7 slide-in. In phase 1, baseY advances one 40 px step every
   * animDelay + 1 ticks, and the phase ends when tick / animDelay exceeds 5.
   */
  private short animDelay = 6;
  private boolean askConfirm;
  /**
   * -1 means no direction is recorded. While hero2 stands on a stop cell, screen 16 stores here
   * the only facing that may still move.
   */
  private byte lastDirection = -1;
  private int lineIndex = 0;
  public byte actionCode;
  private boolean alerted = false;
  private int moveCount;
  private String statusText;
  public static boolean musicOn = false;
  private static Player[] sounds;
  private VolumeControl volumeControl;
  private boolean alertShown;
  private boolean alertPending;
  /**
   * When true, the play frame runs the scripted checks on actionCode for the current commandState.
   * It is set in screen 2 (command 1, step 10, on a tile whose second layer is 18) and in screen
   * 9.
   */
  public static boolean freezeFlag = false;
  private String[] autoText;
  public byte lifeCount;
  private Image buttonImage2;
  private short score;
  private static boolean introPlayed;
  private byte cursorX;
  private byte introTimer;
  public boolean bossDefeated = false;
  private boolean facingRight = true;
  private String[] helpLines;
  private String contactInfo = "|\u793a\u4f8b\u5de5\u4f5c\u5ba4|\u5ba2\u670d\u4e2d\u5fc3|\u5ba2\u670d\u7535\u8bdd:|000-00000000|\u5ba2\u670d\u90ae\u7bb1:|support|@mail.example";
  /**
   * Together with heroCol, this names the tile the play frame marks once the room is cleared;
   * stepping onto it calls advanceStage.
   */
  public static byte heroRow;
  public static byte heroCol;
  private byte[][] cells;
  private byte pathIndex = 0;
  private byte[] pathSteps;
  private byte[][] toolTable;
  private String[] buttonLabels;
  private static int blinkFrame2 = 0;
  private byte[][] iconOffsets = {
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
  private int highlightColor = 16776960;
  private int[] colorPalette = {
      16776960, 16711680, 65280, 16777215, 65535, 16711935
  };
  private byte blastRadius = 2;
  private byte blastStep = 0;
  private byte[] directionOrder = {
      1, 4, 3, 2
  };
  /**
   * Four (dx, dy) corner offsets, in clockwise order starting top-left.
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
  private String[][] dialogLines = new String[0][];
  private int dialogX;
  private int charIndex;
  private byte bombLimit = 4;
  private Image cachedImage;
  private int[] layoutY = {
      46, 47, 185
  };
  private String[] dialogText;
  private int scrollOffset = 0;
  private byte volumeLevel = 0;
  private static byte[] menuRows = {
      5, 22
  };
  public Image[] imgStages = new Image[5];
  private Image imgBackdrop;
  private static int frameOffset = 0;
  private byte[] menuIndices = {
      7, 3, 2, 11, 8
  };
  private int[] delays = {
      4, 3, 11, 6, 2
  };
  public int cursorOffset = 0;
  private int currentKey = 0;
  public int holdB = 0;
  private int offsetX;
  private int offsetY;
  private byte activeSlot;
  private boolean hintShown;
  private byte lastMenu;
  private byte pendingAction;
  private String description;
  private byte[] maxCounts = {
      5, 10, 5
  };
  /**
   * Compared with commandState when a stage is entered from play, and advanced by one when the two
   * match. Screen 16 also limits the walk at cells whose object value minus 10 reaches it.
   */
  byte chapter;
  private int score2;
  private byte[] barrierCounts = new byte[3];
  private byte limit;
  private Hero hero2;
  /**
   * Together with savedY, this is the pixel position hero2 is placed at in step 7 of screen 18.
   */
  private int savedX;
  private int savedY;
  /**
   * Starts equal to facingRight in screen 18. Screen 16 clears it when hero2 reaches a stopping
   * cell and switches hero2 to a +4 posture.
   */
  private boolean chasing;
  /**
   * Starting facing for hero2, indexed by commandState - 1, so commandState must be 1..20 there.
   * When facingRight is false, 4 is added to use the second facing range.
   */
  private byte[] facingTable = {
      1, 1, 0, 0, 3, 3, 3, 1, 1, 2, 2, 1, 2, 1, 3, 1, 2, 2, 2, 1
  };
  public short[] cooldowns = new short[20];
  private byte chainLength = 0;
  private boolean[] alertShown2 = new boolean[10];
  private int killCount;
  private int chosenIndex;
  private byte itemIndex;
  private String[] alertText;
  private static byte[] ammoCounts = {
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
      blinkOn = tickCount % 4 == 2;
      try {
        switch (state) {
        // Loads the cover image only if it is not loaded yet, then moves to screen 3 with tick at
        // 0 so that its first pass runs step 1.
        case 1:
          if (imgCover == null) {
            imgCover = GameUtils.loadImage("/png/cover.png");
          }
          tick = 0;
          changeScreen((byte) 3);
          break;
        
        case 2:
          if (freezeFlag) {
            // The animation tick advances every second frame and wraps 3 to 0, so it cycles
            // through 0..3.
            if (tickCount % 2 == 0) {
              tick = ++tick > 3 ? 0 : tick;
            }
            Monster monster = null;
            // commandState picks the set of scripted checks and actionCode is the step within it.
            // When a step's condition is met, the code calls nextColor.
            switch (commandState) {
            case 1:
              switch (actionCode) {
              case 5:
                // With no monsters, nextColor is called and the break leaves the inner switch
                // before the distance tests.
                if (monsters.size() > 0) {
                  monster = (Monster) monsters.elementAt(0);
                } else if (monsters.size() == 0) {
                  nextColor();
                  break;
                }
                // Compares tile distances. x uses sprite x + 8 for both; for y the hero uses y +
                // 18 and the monster y + 8. For example, with tileSize 16, a monster at x 48 and
                // the hero at x 16 give 3 - 1 = 2, which is not < 2, so the y test runs next.
                if ((monster.x + 8)
                    / GameMap.tileSize - (((Sprite) hero).x + 8)
                    / GameMap.tileSize < 2) {
                  setHeroState(hero, 2);
                } else if ((monster.y + 8)
                    / GameMap.tileSize - (((Sprite) hero).y + 18)
                    / GameMap.tileSize < 2) {
                  setHeroState(hero, 0);
                } else {
                  setHeroState(hero, 4);
                }
                break;
              // Mirrors step 5 with negated differences compared against -2. Only the last branch,
              // hero state 5, calls nextColor.
              case 7:
                if (monsters.size() > 0) {
                  monster = (Monster) monsters.elementAt(0);
                  if ((((Sprite) monster).x + 8)
                      / GameMap.tileSize - (((Sprite) hero).x + 8)
                      / GameMap.tileSize > -2) {
                    setHeroState(hero, 3);
                  } else if ((((Sprite) monster).y + 8)
                      / GameMap.tileSize
                      - (((Sprite) hero).y + 18)
                      / GameMap.tileSize > -2) {
                    setHeroState(hero, 1);
                  } else {
                    setHeroState(hero, 5);
                    nextColor();
                  }
                }
                break;
              case 8:
                if (monsters.size() == 0) {
                  nextColor();
                }
              }
              break;
          
            default:
              break;
            // Steps 2 and 3 set the first monster's timer to 40 and its ageCount to 0 on every
            // frame while the step lasts. Step 3 also calls nextColor and resetInput once that
            // monster's state is 5.
            case -3:
              if (monsters.size() > 0) {
                monster = (Monster) monsters.elementAt(0);
              }
              switch (actionCode) {
              case 2:
                monster.timer = 40;
                monster.ageCount = 0;
                break;
              case 3:
                monster.timer = 40;
                monster.ageCount = 0;
                if (monster.state == 5) {
                  nextColor();
                  resetInput();
                }
                break;
              case 4:
                if (monsters.size() == 0) {
                  nextColor();
                }
              }
              break;
            case -2:
              if (monsters.size() > 0) {
                monster = (Monster) monsters.elementAt(0);
              }
              switch (actionCode) {
              case 2:
                monster.timer = 40;
                monster.ageCount = 0;
                break;
              case 3:
                if (monsters.size() == 0) {
                  nextColor();
                }
                break;
              }
            }
          } else if (commandState == 1
              && actionCode == 10
              && level.tileLayer[heroRow][heroCol][1] == 18) {
            freezeFlag = true;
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
          updateProjectiles();
          updateEffects();
          updateMonsters();
          updateItems();
          // Room cleared. The marked tile's second layer becomes 19 in scripted mode, or 18
          // otherwise. 18 is skipped when commandState is 20 and the boss is defeated. A tile
          // event is dispatched only when the value changes, so it fires once.
          if (GameUtils.countNonNull(sprites) == 0
              && boss == null) {
            if (heroRow != 0 && heroCol != 0) {
              if (freezeFlag) {
                if (level.tileLayer[heroRow][heroCol][1] != 19) {
                  level.tileLayer[heroRow][heroCol][1] = 19;
                  
                  dispatchTileEvent(heroCol, heroRow, heroCol,
                      heroRow);
                }
              } else if (commandState != 20 || !bossDefeated) {
                if (level.tileLayer[heroRow][heroCol][1] != 18) {
                  level.tileLayer[heroRow][heroCol][1] = 18;
                  
                  dispatchTileEvent(heroCol, heroRow, heroCol,
                      heroRow);
                }
              }
            }
            // A positive decor value on the marked tile stops advancing; for commandState 2..5,
            // message 24 shows once, guarded by alerted. Otherwise the hero's point (x + 8, y +
            // 15) is turned into a linear index and compared with heroCol + heroRow * mapCols.
            if (level.decorLayer[heroRow][heroCol][1] > 0) {
              if (!alerted && commandState <= 5
                  && commandState > 1) {
                showMessage(24, -1, 2);
                alerted = true;
              }
            } else if (Sprite.tileIndex(((Sprite) hero).x + 8,
                ((Sprite) hero).y + 15) == heroCol
                + heroRow * level.mapCols) {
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
            level = new GameMap();
            sprites = new Enemy[20];
            monsters = new Vector();
            items2 = new Spawner[5];
            break;
          case 2:
            events = new Vector();
            effects = new Vector();
            items = new Pusher[5];
            lineHeight = font.getHeight();
            // Measured on a wide CJK character, so charWidth is the width of a full-width glyph.
            charWidth = font.charWidth('大');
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
        // scripted mode at actionCode 0 for commands 1, -2 and -3.
        case 9:
          blinkFrame = ++blinkFrame > 7 ? 4 : blinkFrame;
          lineIndex += 1;
          loadScreen();
          if (++tick > 70) {
            if (askConfirm) {
              changeScreen((byte) 2);
              if (commandState == 1 || commandState == -2
                  || commandState == -3) {
                freezeFlag = true;
                actionCode = 0;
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
          lineIndex += 1;
          // lineIndex counts the setup frames. Step 2 resets the game, step 5 loads any sprite
          // images not yet loaded, step 7 places hero2 as the map's player, step 8 loads map 0,
          // step 13 sets its walking posture, and step 17 switches to screen 16.
          switch (lineIndex) {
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
            if (cursorImage == null) {
              cursorImage = GameUtils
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
            if (hero2 == null) {
              hero2 = new Hero(false);
            }
            ((Sprite) hero2).x = savedX;
            ((Sprite) hero2).y = savedY;
            if (facingRight) {
              hero2.facing = facingTable[commandState - 1];
            } else {
              hero2.facing = ((byte) (facingTable[commandState - 1] + 4));
            }
            GameMap.player = hero2;
            GameMap.scrollOffset = 0;
            hero2.speed = 2;
            chasing = facingRight;
            break;
          case 8:
            level.loadMap(0);
            break;
          case 13:
            // Facings 4..7 share postures with 0..3. Only facing 4 is set back to 0.
            switch (hero2.facing) {
            case 0:
            case 4:
              setHeroState(hero2, 0);
              hero2.facing = 0;
              break;
            case 1:
            case 5:
              setHeroState(hero2, 1);
              break;
            case 2:
            case 6:
              setHeroState(hero2, 2);
              break;
            case 3:
            case 7:
              setHeroState(hero2, 3);
            }
            break;
          case 17:
            switch (prevScreenId) {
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
              GameMap.tileSize / hero2.speed - 1;
            break;
          }
          
          
          break;
        
        // Moves hero2 one speed step along its facing, clamped to the map's pixel bounds; for
        // example, facing 2 from x 1 with speed 2 stops at 0.
        case 16:
          int newX = ((Sprite) hero2).x;
          int newY = ((Sprite) hero2).y;
          switch (hero2.facing) {
          case 0:
            newY = newY - hero2.speed < 0 ? 0 : newY
                - hero2.speed;
            break;
          case 1:
            newY = newY + hero2.speed > level.mapPixelHeight ? 
                level.mapPixelHeight
                : newY + hero2.speed;
            break;
          case 2:
            newX = newX - hero2.speed < 0 ? 0 : newX
                - hero2.speed;
            break;
          case 3:
            newX = newX + hero2.speed > level.mapPixelWidth ? level.mapPixelWidth
                : newX + hero2.speed;
          }
          // When canMove returns true, the step is not applied on this frame. Only the posture
          // changes: state 5 for commandState 20, or updateHeroPosture while chasing.
          if (hero2.canMove(newX, newY, hero2)) {
            if (commandState == 20) {
              setHeroState(hero2, 5);
            } else if (chasing) {
              updateHeroPosture();
            }
            break;
          }
          // The cell under hero2's feet is found with a fixed 16 px tile at (x + 8) / 16 and (y +
          // 18) / 16. Second-layer values 10..12 are raised by 3, so each raise happens once, and
          // a tile event is dispatched for that cell.
          switch (level.tileLayer[(((Sprite) hero2).y + 18)
                                  / 16][(((Sprite) hero2).x + 8)
                                        / 16][1]) {
          case 10:
          case 11:
          case 12:
            level.tileLayer[(((Sprite) hero2).y + 18)
                            / 16][(((Sprite) hero2).x + 8)
                                  / 16][1] += 3;
            dispatchTileEvent((((Sprite) hero2).x + 8) / 16,
                (((Sprite) hero2).y + 18) / 16,
                (((Sprite) hero2).x + 8) / 16,
                (((Sprite) hero2).y + 18) / 16);
            break;
          }
          // When the object value minus 10 exceeds commandState, or commandState equals chapter,
          // chasing stops and hero2 switches to the facing + 4 posture.
          if (level.objectLayer[(((Sprite) hero2).y + 18) / 16][(((Sprite) hero2).x + 8)
                                                                / 16][0] - 10 > commandState) {
            if (chasing) {
              chasing = false;
              setHeroState(hero2, hero2.facing + 4);
            }
          } else if (chasing && commandState == chapter) {
            chasing = false;
            if (hero2.facing >= 0 && hero2.facing <= 3)
              setHeroState(hero2, hero2.facing + 4);
          }
          // On a cell whose object value minus 10 is at least chapter, the first frame stores the
          // opposite of the current facing (0 or 4 to 1, 1 or 5 to 0, 2 or 6 to 3, 3 or 7 to 2).
          // After that, hero2 moves only while facing that way.
          if (level.objectLayer[(((Sprite) hero2).y + 18) / 16][(((Sprite) hero2).x + 8)
                                                                / 16][0] - 10 >= chapter) {
            if (lastDirection == -1) {
              switch (hero2.facing) {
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
            if (hero2.facing != lastDirection) break;
          } else {
            lastDirection = -1;
          }
          // The position is committed only after every check has passed, and then the view follows
          // hero2.
          moveCount += 1;
          
          ((Sprite) hero2).x = newX;
          ((Sprite) hero2).y = newY;
          level.followPlayer();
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
  public static final short[][] trackTiles = {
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
          395, 392, 393, 394, 422, 452, 482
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
  public static final byte[][] directionDeltas = {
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
  private static String[] statLabels = {
      "\u643a\u5f39\u5668", "\u70b8\u5f39\u6539\u9020", "\u901f\u5ea6"
  };
  private static String[] hintTexts = {
      "\u63094\u30016\u952e\u6539\u53d8\u53ef\u653e\u7f6e\u7684\u70b8\u5f39\u6570",
      "\u63094\u30016\u952e\u6539\u53d8\u70b8\u5f39\u7684\u5c04\u7a0b",
      "\u63094\u30016\u952e\u53ef\u6539\u53d8\u79fb\u52a8\u901f\u5ea6"
  };
  
}
