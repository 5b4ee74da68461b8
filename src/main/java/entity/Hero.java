/*
 * The player character. Static fields hold stats, item counts and skill slots that outlive any
 * single Hero, while instance fields track dodge, standing and portal state. Each tick onFrame
 * moves the hero along its facing plus any terrain drift, advances scripted walking steps by
 * distance, scrolls the map and handles portals. reset runs the invincibility timer, ends attacks,
 * drives the death sequence (facing 8, then 9), applies tile effects and one-shot pushes. draw
 * picks the current frame from buffer and draws it from a horizontal strip of variable-width
 * frames, or draws an attack frame instead.
 */
package entity;

import app.game.Game;
import app.game.GameMap;
import app.progress.GameUtils;
import javax.microedition.lcdui.Graphics;

public final class Hero extends Sprite {

   public static short lives;//主角生命

   public static byte bombRange;
   public static byte maxBombs;
   public static byte attackBonus;
   public static byte defenseBonus;
   public static byte moveSpeed;

   public static byte bombsPlaced = 0;
   public static byte attackAction = 0;//当前攻击动作，0为无
   public static byte weaponType;

   public boolean isDodging = false;//闪避动作
   private byte dodgeTime = 0;

   /**
    * Each row is a sequence of indices into frameWidths, and draw selects animFrames[facing] for
    * standing facings 4 to 7; rows 2 and 3 are identical because left is drawn mirrored.
    */
   public static final byte[][] animFrames = {{0, 1, 2, 1}, {10,11,12,11}, {4, 5, 6, 5},
           {4, 5, 6, 5}, {1}, {11},{5}, {5}, {14,15,16,17,15,16,17},
           {17}};
   /**
    * Pixel widths of the frames in hero.png, laid out left to right with no gaps, so a frame's x
    * offset in the image is the sum of the widths before it.
    */
   public static final byte[] frameWidths = {15,16,15,16,16,14,16,16,14,16,16,16,16,16,16,16,11,11};

   public static byte idleFrameCount = 4;
   private byte currentFrame;

   /**
    * -1 while the hero is not standing on a portal it just arrived through; otherwise the index of
    * the destination row in Game.portals.
    */
   public byte arrivalPortal=-1;
   public static boolean[] messageShown = new boolean[16];

   /**
    *  技能栏状态，为true或持有对应物品时技能可用
    */
   public static boolean[] skillLocked = new boolean[7];

   /**
    * Counts draw calls after standReady goes false; starting from 0, the standing frames are
    * swapped in on the fifth call.
    */
   public byte standDelay = 0;
   public boolean standReady = true;
   /**
    * Slots 0 to 4 back the skills checked by isAvailable; slots 5 and 6 choose weaponType in
    * resetSkillKind.
    */
   public static byte[] itemCounts = new byte[8];
   public static byte itemBonus;
   public static boolean isInvincible;
   public static byte pushDirection;
   public static int keyHoldTicks;


   /**
    * With isExist false only the image and frame data are set up, leaving speed and position
    * untouched.
    */
   public Hero(boolean isExist) {
      buffer=animFrames[5];
      image = GameUtils.loadImage("/png/hero.png");//外形
      frameStep = 0;//帧指针
      height = image.getHeight();
      width = 16;
      collisionWidth = 16;
      kind = 0;
      facing = 5;//面朝方向
      if (isExist) {
         speed = moveSpeed;
         baseSpeed=speed;
         x = 16;
         y = 16;
         currentFrame = 5;
      }
   }

   /**
    * Moves one step per frame along facing, then adds terrain drift and applies the move only if
    * isMoveBlocked returns false. Nothing moves while an attack animation is playing.
    */
   public final void onFrame() {
      if (attackAction != 0) {
         return;
      }

      //按朝向移动
      int newX = x;
      int newY = y;
      // Any pressed or held key cancels a dodge that is under way on moveState 2.
      if (moveState == 2 && isDodging && (Game.instance.pressedKeys != 0 || Game.instance.heldKeys != 0)) {
         isDodging = false;
         dodgeTime = 0;
      }
      switch (facing) {
// <editor-fold desc="移动">
         case 0:
            // Facings 0 to 3 step by speed, clamped to 0 and to the map's pixel size, so the hero
            // stops at the edge instead of leaving the map.
            newY = y - speed < 0 ? 0 : y - speed;
            break;
         case 1:
            newY = y + speed > Game.map.mapPixelHeight ? Game.map.mapPixelHeight : y + speed;
            break;
         case 2:
            newX = x - speed < 0 ? 0 : x - speed;
            break;
         case 3:
            newX = x + speed > Game.map.mapPixelWidth ? Game.map.mapPixelWidth : x + speed;
            break;
         case 9:
            return;
// </editor-fold>
         default:
            // Standing facings 4 to 7 move only while dodging, one pixel per frame; the dodge ends
            // once dodgeTime exceeds tileSize, so a tileSize of 16 would give 17 pixels.
            if (moveState == 2 && isDodging) {//闪避移动
                switch (facing) {
                    case 4:
                        newY--;
                        break;
                    case 5:
                        newY++;
                        break;
                    case 6:
                        newX--;
                        break;
                    case 7:
                        newX++;
                        break;
                    default:
                        break;
                }
                if (++dodgeTime > GameMap.tileSize) {
                    isDodging = false;
                    dodgeTime = 0;
                }
            }
            break;
      }
      // Drift is half the speed rounded down, so speed 3 drifts 1 pixel and speed 1 drifts none;
      // it applies even when the hero is standing.
      switch (moveState) {//地形带来的额外位移
         case 3:
            newX -= speed >> 1;
            break;
         case 5:
            newY += speed >> 1;
            break;
         case 6:
            newX += speed >> 1;
            break;
         case 7:
            newY -= speed >> 1;
            break;
         default:
            break;
      }
      try {
         // isMoveBlocked returning true means the target is blocked. An exception is also treated as
         // blocked.
         if (isMoveBlocked(newX, newY, this)) {
            return;
         }
      } catch (Exception ee) {
         ee.printStackTrace();
         return;
      }
      // Without real movement, script progress and camera following are skipped.
      if (x == newX && y == newY) {
         return;
      }
      x = newX;
      y = newY;
      if (Game.scriptMode) {
         switch (Game.commandState) {
            case -3:
               switch (Game.instance.scriptStep) {
                  case 2:
                     // Tutorial steps advance after about one tile of travel. walkFrames counts
                     // frames, so frames times speed approximates the distance covered.
                     if (++Game.instance.walkFrames * speed >= GameMap.tileSize) {
                        Game.instance.walkFrames = 0;
                        Game.setHeroState(this, 7);
                        Game.instance.nextScriptStep();
                     }
                     break;
                  default:
                     break;
               }
               break;
            case 1:
               switch (Game.instance.scriptStep) {
                  case 0:
                     // Each of the four steps walks one and a half tiles before turning; with a
                     // tileSize of 16 the target is 24, reached after 12 frames at speed 2, and
                     // the hero is set to states 4, 6, 5, then 7.
                     if (++Game.instance.walkFrames * speed >= GameMap.tileSize * 3 / 2) {
                        Game.instance.walkFrames = 0;
                        Game.setHeroState(this, 4);
                        Game.instance.nextScriptStep();
                     }
                     break;
                  case 1:
                     if (++Game.instance.walkFrames * speed >= GameMap.tileSize * 3 / 2) {
                        Game.instance.walkFrames = 0;
                        Game.setHeroState(this, 6);
                        Game.instance.nextScriptStep();
                     }
                     break;
                  case 2:
                     if (++Game.instance.walkFrames * speed >= GameMap.tileSize * 3 / 2) {
                        Game.instance.walkFrames = 0;
                        Game.setHeroState(this, 5);
                        Game.instance.nextScriptStep();
                     }
                     break;
                  case 3:
                     if (++Game.instance.walkFrames * speed >= GameMap.tileSize * 3 / 2) {
                        Game.instance.walkFrames = 0;
                        Game.setHeroState(this, 7);
                        Game.instance.nextScriptStep();
                     }
                     break;
                  default:
                     break;
               }
               break;
            default:
               break;
         }
      }

      //屏幕移动
      Game.map.followPlayer();

      //特殊地形蹬点
      if (Game.commandState == 6){
         // arrivalPortal == -1 means the hero did not just arrive by portal, so stepping on a portal
         // tile teleports. After a teleport, standing on the destination portal does nothing until
         // the hero steps off it, which resets arrivalPortal. This prevents teleporting back and
         // forth.
         if (arrivalPortal == -1){
            for (int k = 0; k < Game.portals.length; k++) {
               // The probe point (x+8, y+18) tests the tile under the hero's feet.
               if (Sprite.tileIndex(this.x + 8, this.y + 18) == Game.portals[k][0]){
                  teleportTo(k);
                  return;
               }
            }
         }else{
            for (int k = 0; k < Game.portals.length; k++) {
               if (Sprite.tileIndex(this.x + 8, this.y + 18) == Game.portals[k][0])
                  return;
            }
         }
         // Reached only when the feet are on no portal tile, so leaving the arrival portal re-arms
         // teleporting.
         arrivalPortal = -1;
      }
   }

   public final void draw(Graphics gra) {
      if (facing == 9)
         return;
      switch (facing) {
         case 4:
         case 5:
         case 6:
         case 7:
            // Switching to the standing frames is delayed by a few draws so the walk animation
            // does not snap at once.
            if (!standReady) {
               if (standDelay != 4) {
                  standDelay++;
                  break;
               }
               buffer = animFrames[facing];
               standReady = true;
            }
            break;
         default:
            break;
      }

      // The frame advances on every second tick and wraps to 0 past the end of buffer, which also
      // guards against a shorter buffer set by another state.
      if (Game.tickCount%2==0)frameStep++;//画面帧控制
      frameStep = frameStep>buffer.length-1?(byte) 0:frameStep;
      currentFrame = buffer[frameStep];
      // While invincible the hero is drawn only on even mode values, which makes it flicker; mode
      // is advanced in reset.
      if (isInvincible) {
         if (mode % 2 == 0) {
            if (attackAction != 0) {
               drawAttack(gra);//攻击特效
               return;
            }
            drawSelf(gra, currentFrame);
         }
      }
      else {
         if (attackAction != 0) {
            drawAttack(gra);
            return;
         }
         drawSelf(gra, currentFrame);
      }
   }


   /**
    * 绘制角色自身动作
    */
   private void drawSelf(Graphics gra, byte frame) {
      // width follows the frame being drawn, because frames differ in width.
      width = frameWidths[frame];
      if (facing == 2 || facing == 6) {
         GameUtils.drawRegionFrame(gra, image, x - Game.map.cameraX, y - Game.map.cameraY + GameMap.topMargin, getFrameOffset(frame), 0, width, height, 2);
         return;
      }
      GameUtils.drawClipped(gra, image, x - Game.map.cameraX, y - Game.map.cameraY + GameMap.topMargin, getFrameOffset(frame), 0, width, height);
   }

   /**
    * Frame 3, for example, starts at 15+16+15 = 46 pixels.
    */
   private static int getFrameOffset(byte index) {
      int offset = 0;
      for (int i = 0; i < index; ++i) {
         offset+=frameWidths[i];
      }
      return offset;
   }

   /**
    * 攻击特效渲染
    */
   private void drawAttack(Graphics gra) {
      byte index;
      // Facings 4 to 7 reuse the attack columns of facings 0 to 3.
      if (facing > 3) index = Monster.attackFrames[attackAction][facing - 4];
      else index = Monster.attackFrames[attackAction][facing];
      if (facing == 2 || facing == 6) {
         GameUtils.drawRegionFrame(gra, image, x - Game.map.cameraX, y - Game.map.cameraY + GameMap.topMargin, getFrameOffset(index), 0, frameWidths[index], height, 2);
      } else {
         GameUtils.drawClipped(gra, image, x- Game.map.cameraX, y - Game.map.cameraY + GameMap.topMargin, getFrameOffset(index), 0, frameWidths[index], height);
      }
      // Action 1 turns into 2 once its first frame has been drawn.
      if (attackAction == 1)
         attackAction = 2;
   }

   /**
    * 判断是否可以激活技能
    */
   public static boolean isAvailable(int i) {
      // Slots 5 and up are never available; lower slots are available when unlocked or when at
      // least one of the matching item is held.
      if (i >= 5)
         return false;
      if (!skillLocked[i] && itemCounts[i] <= 0) {
         return false;
      }
      return true;
   }

   public final void reset() {
      //无敌计时
      if (isInvincible) {
         // Invincibility ends once mode passes 60, after 61 calls that start from 0.
         mode++;
         if (mode > 60) {
            isInvincible = false;
            mode = 0;
         }
      }
      if (isAvailable(0) == true && attackAction != 3) {//没有处于状态2或4的怪物时结束攻击动作
         boolean noneMoving = true;
         if (Game.monsters.size() != 0) {
            for (int i = 0; i < Game.monsters.size(); i++) {
               Monster target = (Monster) Game.monsters.elementAt(i);
               if (target.state == 2 || target.state == 4) {
                  noneMoving = false;
                  break;
               }
            }
         }
         if (noneMoving)
            attackAction = 0;
      }
      try {
         switch (facing) {
            case 8:
               // The death animation runs until deathTicks reaches the last buffer index, then facing
               // switches to 9. The dead screen is handled on the following call.
               if (++deathTicks == buffer.length-1) {
                  this.deathTicks = 0;
                  Game.setHeroState(this, 9);
               }
               // Staying invincible during the death animation keeps interact from taking further
               // lives.
               isInvincible = true;
               break;
            case 9:
               Game.instance.showLoseScreen();
               this.deathTicks = 0;
               break;
            default:
               try {
                  // Reaching zero lives starts the death sequence once, since facing then becomes
                  // 8 and this branch is no longer taken.
                  if (lives == 0) {
                     Game.setHeroState(this, 8);
                     deathTicks = 0;
                     isInvincible = true;
                     attackAction = 0;
                     Game.instance.heroDying();
                  }
               } catch (Exception ee) {
                  System.out.println("主角死亡");
               }
         }
      } catch (Exception ee){
         System.out.println("b");
      }
      try {
         applyTileEffect(this);
      } catch (Exception ee) {
         System.out.println("d");
      }

      // A push moves the hero a whole tile away from pushDirection (direction 0 moves y down) and
      // then clears moveState, so it applies once.
      switch (moveState) {
         case 4:
            switch (pushDirection) {
               case 0:
                  y+=GameMap.tileSize;
                  break;
               case 1:
                  y-=GameMap.tileSize;
                  break;
               case 2:
                  x+=GameMap.tileSize;
                  break;
               case 3:
                  x-=GameMap.tileSize;
                  break;
               default:
                  break;
            }
            moveState = 0;
            break;
         default:
            break;
      }
   }

   public final void teleportTo(int i) {
      // Setting arrivalPortal first stops the next onFrame from sending the hero straight back
      // from the destination portal.
      arrivalPortal = (byte) Game.portals[i][1];
      int[] pix = Sprite.tileToPixel(Game.portals[arrivalPortal][0]);
      x = pix[0];
      y = pix[1] - 15;
      // The camera is recentred, not just followed, because the jump can be far across the map.
      Game.map.centerOnPlayer();
   }

   public final void interact() {//受到伤害，非无敌时扣除生命
      if (!isInvincible) {
            // In script mode the hit still grants invincibility and cancels the attack but costs
            // no life.
            if (!Game.scriptMode)
               lives--;
            isInvincible = true;
            attackAction = 0;
         }
   }
   
   /** 重置技能栏（第3格除外），并根据持有的物品5、6确定武器类型
    */
   public static void resetSkillKind() {
      skillLocked[0] = false;
      skillLocked[1] = false;
      skillLocked[2] = false;
      skillLocked[4] = false;
      // Every slot except slot 3 is cleared.
      for (int i = 0; i < skillLocked.length; i++) {
         if (i == 3)
            continue;
         skillLocked[i] = false;
      }
      itemBonus = 0;
      if (itemCounts[5] == 0 && itemCounts[6] == 0) {
         weaponType = 0;
         return;
      }
      // Item 5 takes priority over item 6 when both are held.
      if (itemCounts[5] != 0) {
         weaponType = 1;
         return;
      }
      if (itemCounts[6] != 0) {
         weaponType = 3;
      }
   }
}
