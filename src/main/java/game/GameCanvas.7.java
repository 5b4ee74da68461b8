/*
 * Each frame turns held keys into a player state, draws the map, blocks, floor items, depth-sorted
 * sprites, particles and HUD, and shifts the camera. keyPressed and keyReleased keep a bitmask of
 * held keys in keyMask and copy it into pendingKeys. renderFrame reads both through isKeyTapped. A
 * lot of state is static and shared with Actor2, Level and the enemy classes. The counters,
 * toolFlags, itemStock and companion on Actor2 are changed by onPickup and shown by drawHud.
 * Within a frame, input comes first, then world drawing, then the HUD, and the camera shift comes
 * last so it takes effect on the next frame.
 */
package game;

import core.GameData;
import core.GameUtil;

import enemy.Actor;
import enemy.Actor2;
import enemy.Bonus;
import enemy.Enemy;
import enemy.Enemy2;
import enemy.Particle;
import enemy.Sprite;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import ui.CommandlessCanvas;

/**
 * 游戏画布: 场景渲染、HUD 绘制与按键处理
 */
public final class GameCanvas extends CommandlessCanvas implements Runnable {
    /**
     * Read by the input step of renderFrame before the null check further down, so it has to be
     * set before a frame is rendered.
     */
    public static Actor2 hero;            // 玩家角色
    public static Level map;                // 关卡地图
    /**
     * Mode -3 and mode 1 choose the two tutorialActive input tables. Mode 6 lets the first two direction
     * keys apply hero.queuedMove. Modes 1, -2 and -3 skip the HUD repaint in onPickup.
     */
    public static byte mode;                // 当前模式
    private int menuIndex;
    /**
     * In drawTiles, 20 reveals covered floor items. In onPickup, 14 suppresses the companion
     * messages.
     */
    private static byte screenState;        // 当前屏幕状态

    /**
     * May hold null slots, so the draw list is sized with countNonNull and only non-null entries
     * are inserted.
     */
    public static Enemy[] actors;
    /**
     * A particle is removed when its owner reaches state 6, or when it becomes inactive (in that
     * case its owner's action is reset first).
     */
    public static Vector effects;           // 粒子效果 (Particle)
    /**
     * Every element is cast to Actor and inserted into the draw list without a null check, because
     * the draw list reserves exactly size() slots for them.
     */
    public static Vector bombs;
    /**
     * Only blocks whose state is 1 are painted by renderFrame, and they are painted before the
     * floor items.
     */
    public static Enemy2[] blocks;
    /**
     * When non-null, it takes one extra slot in the draw list.
     */
    public static Bonus bonus;              // 奖励 (Bonus)

    // 图片资源
    private Image digitsImage;                    // 数字图 (每个数字 7x10)
    private Image menuBackground;
    /**
     * Icons sit side by side, so the icon for item n is at source x n*16. For example, 0x90 = 144
     * is item 9, 0x70 = 112 is item 7, 0x80 = 128 is item 8 and 0xa0 = 160 is item 10.
     */
    private Image toolImage;                // 道具图标 (每个 16x16)
    /**
     * Index 3 is drawn as both the top bar and the bottom bar of the HUD.
     */
    private Image[] buttonImages = new Image[4];
    private Image hpImage;

    private byte phase;
    private boolean hasSavedGame = false;
    public GameData gameData;
    /**
     * Used as a frame counter for blinking: tick % 6 > 2 is true for residues 3, 4 and 5, so
     * anything blinking is visible for 3 frames out of every 6.
     */
    public static int tick = 0;
    private short columns = 6;
    private boolean isPlaying;
    /**
     * Mode -3 reacts to the values 2, 3 and 4. Mode 1 reacts to the values 0 to 3.
     */
    public byte tutorialStep;                 // 自动移动时使用的方向 (0~4)

    private boolean detonateHint;                 // 是否显示引爆提示
    /**
     * While set, input comes from tutorialStep instead of the keys, and pickups play no sound, show
     * no first-time message and the alert is hidden.
     */
    public static boolean tutorialActive = false;
    public boolean mapShaking = false;       // 为真时地图每帧移动

    /**
     * Holds one item id per 16-pixel map cell, indexed [row][col], where 0 means empty. A cell is
     * set to 0 once it is picked up. When the whole array is null, drawTiles draws nothing.
     */
    private byte[][] cellItems;
    private byte animX = 2;                 // 地图每帧横向移动量
    private byte animY = 0;                 // 地图每帧纵向移动量

    /**
     * Only hudX[0] is read, as the x of the hpImage. The collected count is drawn 16 px to its
     * right.
     */
    private static byte[] hudX = {5, 22};
    private static int pulse = 0;
    private byte[] mainMenuCodes = {7, 3, 2, 11, 8}; // 菜单项图块索引
    /**
     * Tool i (0 to 4) is drawn in the bottom bar at x (i+3)*16 using icon slotFrames[i]. Each
     * value is the floor item whose pickup sets toolFlags[i] in onPickup; for example, item 4 sets
     * flag 0 and slotFrames[0] is 4.
     */
    private int[] slotFrames = {4, 3, 11, 6, 2}; // slot3~7 的道具图标索引
    /**
     * Bit n is set while the key mapped to bit n is held. keyPressed sets the bit and keyReleased
     * clears it.
     */
    public int keyMask = 0;          // 被按下的键值
    private int lastKey = 0;        // 最后一次按下进入处理函数的键值
    /**
     * Copied from keyMask after every press and release. consumeKey only reports bits that are
     * still set here, and isKeyTapped clears a bit here when it reads it.
     */
    public int pendingKeys = 0;      // 按下待处理的键值

    /**
     * Works out the player's state for this frame from the keys, then draws the whole frame.
     * Drawing always follows the input step, so sprites show the state chosen in this same frame.
     */
    private void renderFrame(Graphics graphics) {
        // 自动移动
        if (tutorialActive) {
            // setPlayerState is only called when the state would change, so holding a key does not
            // restart the state. If the permitted key is not held, updatePlayerState keeps the
            // current state running.
            switch (mode) {
                // Mode -3 accepts only one key pair per tutorialStep: 4/14 gives state 3 at
                // tutorialStep 2, 3/12 gives state 2 at tutorialStep 3, and tutorialStep 4 accepts no
                // key at all.
                case -3: {
                    switch (tutorialStep) {
                        case 2: {
                            if (isKeyTapped((byte) 4) || isKeyTapped((byte) 14)) {
                                if (hero.state != 3) {
                                    setPlayerState(hero, 3);
                                }
                            } else {
                                updatePlayerState(hero);
                            }
                            break;
                        }
                        case 3: {
                            if (isKeyTapped((byte) 3) || isKeyTapped((byte) 12)) {
                                if (hero.state != 2) {
                                    setPlayerState(hero, 2);
                                }
                            } else {
                                updatePlayerState(hero);
                            }
                            break;
                        }
                        case 4: {
                            updatePlayerState(hero);
                            break;
                        }
                    }
                    break;
                }
                // In mode 1, each tutorialStep from 0 to 3 permits exactly one direction pair: bits
                // 1/10 give state 0, 3/12 give state 2, 2/16 give state 1, and 4/14 give state 3.
                case 1: {
                    switch (tutorialStep) {
                        case 0: {
                            if (isKeyTapped((byte) 1) || isKeyTapped((byte) 10)) {
                                if (hero.state != 0) {
                                    setPlayerState(hero, 0);
                                }
                            } else {
                                updatePlayerState(hero);
                            }
                            break;
                        }
                        case 1: {
                            if (isKeyTapped((byte) 3) || isKeyTapped((byte) 12)) {
                                if (hero.state != 2) {
                                    setPlayerState(hero, 2);
                                }
                            } else {
                                updatePlayerState(hero);
                            }
                            break;
                        }
                        case 2: {
                            if (isKeyTapped((byte) 2) || isKeyTapped((byte) 16)) {
                                if (hero.state != 1) {
                                    setPlayerState(hero, 1);
                                }
                            } else {
                                updatePlayerState(hero);
                            }
                            break;
                        }
                        case 3: {
                            if (isKeyTapped((byte) 4) || isKeyTapped((byte) 14)) {
                                if (hero.state != 3) {
                                    setPlayerState(hero, 3);
                                }
                            } else {
                                updatePlayerState(hero);
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        } else if (hero.state != 8 && hero.state != 9) {
            // 手动移动
            if (isKeyTapped((byte) 1) || isKeyTapped((byte) 10)) {
                // In mode 6, a pending queuedMove is applied instead of a state change when its
                // parity matches the key. For example, queuedMove 4 is applied by the bit 1 or 10
                // key, and 5 by the bit 2 or 16 key. A value of -1 means nothing is queued.
                if (mode == 6 && hero.queuedMove != -1 && hero.queuedMove % 2 == 0) {
                    hero.applyMove(hero.queuedMove);
                } else {
                    if (hero.state != 0) {
                        setPlayerState(hero, 0);
                    }
                }
            } else if (isKeyTapped((byte) 2) || isKeyTapped((byte) 16)) {
                if (mode == 6 && hero.queuedMove != -1 && hero.queuedMove % 2 == 1) {
                    hero.applyMove(hero.queuedMove);
                } else {
                    if (hero.state != 1) {
                        setPlayerState(hero, 1);
                    }
                }
            } else if (isKeyTapped((byte) 3) || isKeyTapped((byte) 12)) {
                if (hero.state != 2) {
                    setPlayerState(hero, 2);
                }
            } else if (isKeyTapped((byte) 4) || isKeyTapped((byte) 14)) {
                if (hero.state != 3) {
                    setPlayerState(hero, 3);
                }
            } else {
                // With no direction held, the current state simply advances.
                updatePlayerState(hero);
            }
        }

        // ========== 绘制场景 ==========
        try {
            // Any exception thrown while drawing the world is caught and ignored, so drawHud and
            // the camera shift still run for this frame.
            drawWorld(graphics);

            // 绘制状态为 1 的方块
            if (GameUtil.countNonNull(blocks) > 0) {
                // These blocks are painted before drawTiles, so floor items appear above them.
                for (int b = 0; b < blocks.length; b++) {
                    if (blocks[b] != null && blocks[b].state == 1) {
                        blocks[b].paint(graphics);
                    }
                }
            }

            // 绘制地面道具
            drawTiles(graphics);

            // This return leaves the whole method, so the HUD and the camera shift are also
            // skipped while there is no player.
            if (hero == null) {
                return;
            }

            // ========== 收集所有需要按深度排序的精灵 ==========
            Sprite[] drawList;
            // The length must equal the number of sprites buildDrawList inserts: the player, the
            // bonus if any, the non-null actors and every bombs element. The draw loop calls
            // draw on every slot.
            if (bonus != null) {
                drawList = new Sprite[2 + GameUtil.countNonNull(actors) + bombs.size()];
            } else {
                drawList = new Sprite[1 + GameUtil.countNonNull(actors) + bombs.size()];
            }

            // 展开并排序 (按 y+depthOffset 排序, 下方的绘在上方)
            buildDrawList(drawList);

            // The list is in ascending y + depthOffset order, so sprites lower on screen are drawn
            // later and overlap the ones above them.
            for (int d = 0; d < drawList.length; d++) {
                drawList[d].draw(graphics);
            }

            // ========== 粒子效果渲染 ==========
            for (int p = 0; p < effects.size(); p++) {
                Particle particle;
                // After a removal, p is decremented so the element that shifted into slot p is
                // still visited in this pass.
                if ((particle = (Particle) effects.elementAt(p)) != null) {
                    // An owner in state 6 has its particle dropped without being touched. An
                    // inactive particle resets its owner's action to 0 before removal.
                    if (particle.owner.state == 6) {
                        effects.removeElementAt(p);
                        p--;
                    } else if (particle.active) {
                        particle.render(graphics);
                    } else {
                        particle.owner.setAction((byte) 0);
                        effects.removeElementAt(p);
                        p--;
                    }
                }
            }
        } catch (Exception e) {
        }

        // Drawn after the world so the bars and icons stay on top.
        drawHud(graphics);

        // The camera moves by animX and animY (2 and 0 by default) after drawing, so the shift
        // shows on the next frame.
        if (mapShaking) {
            map.cameraX -= animX;
            map.cameraY -= animY;
        }
    }

    /**
     * 将所有深度相关精灵收集到 drawList 并按 y+depthOffset 排序
     */
    private void buildDrawList(Sprite[] drawList) {
        // 玩家
        GameUtil.insertSprite(drawList, hero, false);
        // 奖励
        if (bonus != null) {
            // The slot for this was reserved only when bonus was non-null at sizing time, so both
            // checks have to agree.
            GameUtil.insertSprite(drawList, bonus, false);
        }
        // 敌人
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                GameUtil.insertSprite(drawList, actors[i], false);
            }
        }
        // 其他角色
        for (int i = 0; i < bombs.size(); i++) {
            // These elements are inserted without a null check, matching the size() slots reserved
            // for them.
            GameUtil.insertSprite(drawList, (Actor) bombs.elementAt(i), false);
        }
        // 交换排序, 按 (y + depthOffset) 升序
        // Exchange sort: for each position i, any later sprite with a smaller y + depthOffset
        // swaps into i, and first follows the new minimum. Keys [30,10,20] become [10,30,20] when
        // i=0, then [10,20,30] when i=1. Equal keys never swap because the comparison is strict.
        for (int i = 0; i < drawList.length; i++) {
            Sprite first = drawList[i];
            for (int j = i + 1; j < drawList.length; j++) {
                if (drawList[j].y + drawList[j].depthOffset
                        < first.y + first.depthOffset) {
                    drawList[i] = drawList[j];
                    drawList[j] = first;
                    first = drawList[i];
                }
            }
        }
    }

    /**
     * 动态生成带边框的背景图片
     *
     * @param page 未使用
     * @param h    背景高度 (24 或 40)
     * @return 生成的背景Image
     */
    private static Image createBackdrop(int page, int h) {
        // The 176-wide image is 32 px of left edge, seven 16-px middle tiles and 32 px of right
        // edge: 32 + 112 + 32 = 176. The source is loaded again on every call.
        Image img = Image.createImage(176, h);
        Image src = GameUtil.loadImage("/png/help/back3.png");
        Graphics g = img.getGraphics();

        // Only heights 24 and 40 draw anything. Any other height returns a blank image of that
        // size.
        switch (h) {
            // The 24-high frame has two 12-px rows. The bottom row and the right column reuse the
            // top-left pieces through drawRegionTransformed codes 1, 2 and 3.
            case 24: {
                // 四角
                GameUtil.drawRegion(g, src, 0, 0, 0, 0, 32, 12);
                GameUtil.drawRegionTransformed(g, src, 0, 12, 0, 0, 32, 12, 1);
                GameUtil.drawRegionTransformed(g, src, 144, 0, 0, 0, 32, 12, 2);
                GameUtil.drawRegionTransformed(g, src, 144, 12, 0, 0, 32, 12, 3);
                // 中间填充
                for (int x = 0; x < 7; x++) {
                    // The source fill strip starts at x 16. Tile x runs from 32 to 128 in steps of
                    // 16.
                    GameUtil.drawRegion(g, src, 32 + (x << 4), 0, 0x10, 0, 0x10, 12);
                    GameUtil.drawRegionTransformed(g, src, 32 + (x << 4), 12, 0x10, 0, 0x10, 12, 1);
                }
                break;
            }
            // The rows sit at y 0 (12 px), 12 (8 px), 20 (8 px) and 28 (12 px), which adds up to
            // 40. The two middle rows repeat the 8-px band at source y 4.
            case 40: {
                // 左侧
                GameUtil.drawRegion(g, src, 0, 0, 0, 0, 32, 12);
                GameUtil.drawRegion(g, src, 0, 12, 0, 4, 32, 8);
                GameUtil.drawRegion(g, src, 0, 20, 0, 4, 32, 8);
                GameUtil.drawRegionTransformed(g, src, 0, 28, 0, 0, 32, 12, 1);
                // 右侧
                GameUtil.drawRegionTransformed(g, src, 144, 12, 0, 4, 32, 8, 2);
                GameUtil.drawRegionTransformed(g, src, 144, 20, 0, 4, 32, 8, 2);
                GameUtil.drawRegionTransformed(g, src, 144, 0, 0, 0, 32, 12, 2);
                GameUtil.drawRegionTransformed(g, src, 144, 28, 0, 0, 32, 12, 3);
                // 中间填充
                for (int x = 0; x < 7; x++) {
                    GameUtil.drawRegion(g, src, 32 + (x << 4), 0, 0x10, 0, 0x10, 12);
                    GameUtil.drawRegion(g, src, 32 + (x << 4), 12, 0x10, 4, 0x10, 8);
                    GameUtil.drawRegion(g, src, 32 + (x << 4), 20, 0x10, 4, 0x10, 8);
                    GameUtil.drawRegionTransformed(g, src, 32 + (x << 4), 28, 0x10, 0, 0x10, 12, 1);
                }
                break;
            }
        }
        return img;
    }

    // ========== 地图绘制 ==========

    /**
     * 绘制地面道具图标, 并检测玩家拾取
     */
    private void drawTiles(Graphics graphics) {
        if (cellItems == null) {
            return;
        }

        // Every row is assumed to be as long as row 0.
        for (int row = 0; row < cellItems.length; row++) {
            for (int col = 0; col < cellItems[0].length; col++) {
                byte item;
                if ((item = cellItems[row][col]) == 0) {
                    continue; // 0=无道具
                }

                // Cells are 16 px, so row 2, column 3 is at world (48, 32). Subtracting the camera
                // and adding Level.barHeight gives the screen position.
                int x = col << 4;
                int y = row << 4;

                // A positive value in layer 1 means the item is covered. A covered item is only
                // shown, blinking, when tool 3 is held or screenState is 20, and it is never
                // picked up here.
                if (map.layers[row][col][1] > 0) {
                    // 被覆盖: 仅在条件满足时闪烁显示
                    if (Actor2.hasTool(3) || screenState == 20) {
                        if (tick % 6 > 2) {
                            GameUtil.drawRegion(graphics, toolImage,
                                    (col << 4) - map.cameraX,
                                    (row << 4) - map.cameraY + Level.barHeight,
                                    item << 4, 0, 16, 16);
                        }
                    }
                } else {
                    // 普通道具: 在可视范围内才绘制
                    if (x > Level.viewLeft && x < Level.viewRight
                            && y > Level.viewTop && y < Level.viewBottom) {
                        // Only items strictly inside the Level view bounds are drawn. The pickup
                        // test below runs whether or not the item was drawn.
                        GameUtil.drawRegion(graphics, toolImage,
                                x - map.cameraX, y - map.cameraY + Level.barHeight,
                                item << 4, 0, 16, 16);
                    }
                    // 拾取检测
                    if (Sprite.tileAt(hero.x + 8, hero.y + 18)
                            == Sprite.tileAt(col << 4, row << 4)) {
                        // The cell is only cleared after onPickup runs, and the pickup fires when
                        // the tile at (hero.x+8, hero.y+18) is this cell's tile. Clearing it
                        // makes each item count once.
                        onPickup(item);
                        cellItems[row][col] = 0;
                    }
                }
            }
        }
    }

    /**
     * 拾取道具处理
     */
    private void onPickup(int item) {
        // The sound and the first-time message are skipped under tutorialActive. The game effect below
        // still applies.
        if (!tutorialActive) {
            playSound(1);
            // 首次收集提示
            if (!Actor2.seenItems[item]) {
                // seenItems is indexed by item id and is set once, so each item's first-time
                // message is shown only once.
                Actor2.seenItems[item] = true;
                showMessage(item, item, 2);
            }
        }
        // 逻辑处理
        switch (item) {
            // Items 2, 3, 4, 6 and 11 set toolFlags 4, 1, 0, 3 and 2. If the tool is already held,
            // the method returns early, which also skips the HUD repaint.
            case 2: {
                if (Actor2.hasTool(4)) {
                    return;
                }
                if (!Actor2.toolFlags[4]) {
                    Actor2.toolFlags[4] = true;
                }
                break;
            }
            case 3: {
                if (Actor2.hasTool(1)) {
                    return;
                }
                if (!Actor2.toolFlags[1]) {
                    Actor2.toolFlags[1] = true;
                }
                break;
            }
            case 4: {
                if (Actor2.hasTool(0)) {
                    return;
                }
                if (!Actor2.toolFlags[0]) {
                    Actor2.toolFlags[0] = true;
                }
                break;
            }
            case 5: {
                // The count changes here without a repaint. drawHud shows the new value when it
                // next draws the frame.
                Actor2.collectedCount++;
                return;
            }
            case 6: {
                if (Actor2.hasTool(3)) {
                    return;
                }
                if (!Actor2.toolFlags[3]) {
                    Actor2.toolFlags[3] = true;
                }
                break;
            }
            case 7: {
                // Picking this up makes companion 1. The message depends on itemStock[6]: -1 gives
                // (-1,-1,-7), a positive value gives (-7,-1,-7), 0 gives none, and screenState 14
                // suppresses both. If itemStock[5] is 0, flag 5 is set through setPhaseFlags.
                if (Actor2.companion != 1) {
                    if (Actor2.itemStock[6] == -1 && screenState != 14) {
                        showMessage(-1, -1, -7);
                    } else if (Actor2.itemStock[6] > 0 && screenState != 14) {
                        showMessage(-7, -1, -7);
                    }
                    Actor2.companion = 1;
                    if (Actor2.itemStock[5] == 0) {
                        setPhaseFlags(5);
                    }
                }
                break;
            }
            case 8: {
                // Tops up extraStock so that itemStock[7] + extraStock equals 5. For example,
                // stock 2 with extra 0 becomes extra 3. Nothing happens when the sum is already 5
                // or more, or when the stock is -1, which the HUD shows as unlimited.
                if (Actor2.itemStock[7] + Actor2.extraStock < 5
                        && Actor2.itemStock[7] != -1) {
                    Actor2.extraStock = (byte) (5 - Actor2.itemStock[7]);
                } else {
                    return;
                }
                break;
            }
            case 9: {
                // 每集满 5 个换取一次奖励
                if (++Actor2.pieceCount == 5) {
                    // pieceCount wraps at 5. Going from 4 to 5 resets it to 0, adds 1 to
                    // rewardCount and shows message 19. Every path returns without a repaint.
                    Actor2.pieceCount = 0;
                    Actor2.rewardCount++;
                    showMessage(19, -1, -1);
                    return;
                }
                return;
            }
            case 10: {
                // This mirrors item 7 with the roles of the two stocks swapped: companion becomes
                // 3, the message depends on itemStock[5], and flag 6 is set when itemStock[6] is
                // 0.
                if (Actor2.companion != 3) {
                    if (Actor2.itemStock[5] == -1 && screenState != 14) {
                        showMessage(-3, -1, -6);
                    } else if (Actor2.itemStock[5] > 0 && screenState != 14) {
                        showMessage(-5, -1, -6);
                    }
                    Actor2.companion = 3;
                    if (Actor2.itemStock[6] == 0) {
                        setPhaseFlags(6);
                    }
                }
                break;
            }
            case 11: {
                if (Actor2.hasTool(2)) {
                    return;
                }
                if (!Actor2.toolFlags[2]) {
                    Actor2.toolFlags[2] = true;
                }
                break;
            }
        }
        // 非特殊模式下刷新 HUD
        if (mode != 1 && mode != -2 && mode != -3) {
            // Repaints only the bottom bar: x from 2*cellSize, 8 cells wide, barHeight tall,
            // ending at y 208.
            repaint(2 * Level.cellSize, 208 - Level.barHeight,
                    8 * Level.cellSize, Level.barHeight);
        }
    }

    /**
     * 根据拾取的道具设置标志 5 和 6
     */
    private static void setPhaseFlags(int phase) {
        // Flag 6 is set first. Phase 5 then sets flag 5 and clears 6, phase 6 sets 6 and clears 5,
        // and phase 0 clears both. Any other value leaves flag 6 set and flag 5 as it was.
        Actor2.toolFlags[6] = true;
        switch (phase) {
            case 0: {
                Actor2.toolFlags[6] = false;
                Actor2.toolFlags[5] = false;
                break;
            }
            case 5: {
                Actor2.toolFlags[5] = true;
                Actor2.toolFlags[6] = false;
                return;
            }
            case 6: {
                Actor2.toolFlags[6] = true;
                Actor2.toolFlags[5] = false;
                return;
            }
        }
    }

    // ========== HUD 绘制 ==========

    /**
     * 绘制游戏HUD
     */
    private void drawHud(Graphics graphics) {
        // 顶部/底部边框
        graphics.drawImage(buttonImages[3], 0, 0, 0x14);
        // Anchor 0x14 is TOP|LEFT and 0x24 is BOTTOM|LEFT, so the second copy ends exactly at y
        // 208.
        graphics.drawImage(buttonImages[3], 0, 0xD0, 0x24);

        // 左上: 收集计数
        graphics.drawImage(hpImage, hudX[0], 4, 0x14);
        // Drawn at 16 px right of the hpImage. drawDigits lays out up to two glyphs.
        drawDigits(hudX[0] + 16, 9, Actor2.collectedCount, graphics);

        // 右上: 道具9图标 + 数量
        GameUtil.drawRegion(graphics, toolImage, 0x94, 4, 0x90, 0, 16, 16);
        drawDigits(0xa5, 12, Actor2.pieceCount, graphics);

        // This y is the row of bottom-bar icons: 4 px plus one cell above y 208.
        int y = 0xd0 - (Level.cellSize + 4);
        // Companion 1 shows the item 7 icon and companion 3 shows the item 10 icon, the two
        // pickups that set them. Other values show nothing.
        switch (Actor2.companion) {
            case 1: {
                GameUtil.drawRegion(graphics, this.toolImage, 2 * Level.cellSize, y, 0x70, 0x0, 0x10, 0x10);
                break;
            }
            case 3: {
                GameUtil.drawRegion(graphics, this.toolImage, 2 * Level.cellSize, y, 0xa0, 0x0, 0x10, 0x10);
                break;
            }
        }
        // 槽位 (3~7) 道具图标
        for (int i = 0; i < 5; i++) {
            // i + 3 << 4 parses as (i + 3) << 4, so tool 0 is drawn at x 48 and tool 4 at x 112.
            if (Actor2.hasTool(i)) {
                GameUtil.drawRegion(graphics, this.toolImage, i + 3 << 4, y, this.slotFrames[i] << 4,
                        0x0, 0x10, 0x10);
            }
        }

        // 槽位 (8): 道具8
        if (Actor2.itemStock[7] == -1 || Actor2.itemStock[7] + Actor2.extraStock > 0) {
            // The icon shows when the stock is unlimited (-1) or the combined count is positive.
            GameUtil.drawRegion(graphics, toolImage, 8 * Level.cellSize, y,
                    0x80, 0, 16, 16);
        }
        // 道具8的数量
        if (Actor2.itemStock[7] + Actor2.extraStock < 10
                && Actor2.itemStock[7] != -1) {
            // A combined count from 1 to 9 is drawn as a single glyph at source x count*7; for
            // example, 3 uses x 21. When the stock is -1 or the total is 10 or more, glyph 8 (x
            // 56) is drawn with transform 5 instead. A total of 0 or less draws no number.
            if (Actor2.itemStock[7] + Actor2.extraStock > 0) {
                GameUtil.drawRegion(graphics, digitsImage, 8 * Level.cellSize + 4,
                        y + 3, (Actor2.itemStock[7] + Actor2.extraStock) * 7,
                        0, 7, 10);
            }
        } else {
            // 无限或过多时显示旋转的 8 (∞)
            GameUtil.drawRegionTransformed(graphics, digitsImage, 8 * Level.cellSize + 4,
                    y + 4, 56, 0, 7, 10, 5);
        }

        // 提示信息
        graphics.setColor(0xffffff);
        // Runs with the colour set to white just before the call.
        drawButtons(graphics);
        // Blinks with the tick % 6 rule, in yellow, and is hidden under tutorialActive. Anchor 65 is
        // HCENTER|BASELINE, so the text is centred at x 88.
        if (tick % 6 > 2 && detonateHint && !tutorialActive) {
            graphics.setColor(0xffff00);
            graphics.drawString("\u63097\u968f\u65f6\u5f15\u7206", 88, Level.cellSize + 2,
                    65);
        }
    }

    /**
     * 绘制两位数字
     */
    private void drawDigits(int x, int y, int value, Graphics graphics) {
        // Digits are 7x10 glyphs at source x digit*7, laid out for 0 to 99. For example, 23 draws
        // glyph 2 (x 14) and then glyph 3 (x 21) 7 px to its right.
        if (value >= 10) {
            GameUtil.drawRegion(graphics, digitsImage, x, y, value / 10 * 7, 0, 7, 10);
            GameUtil.drawRegion(graphics, digitsImage, x + 7, y, value % 10 * 7, 0, 7, 10);
        } else {
            GameUtil.drawRegion(graphics, digitsImage, x, y, value * 7, 0, 7, 10);
        }
    }

    // ========== 场景渲染 ==========

    private static void drawWorld(Graphics graphics) {
        // Ground is drawn before the overlay so the overlay covers it.
        map.drawGround(graphics);
        map.drawOverlay(graphics);
    }

    // ========== 菜单绘制 ==========

    /**
     * 绘制菜单项
     */
    private void drawSlots(byte slot, Graphics graphics) {
        // Entries are 15-px rows of menuBackground drawn at x 62 or 63. The vertical step is
        // i*208/8 = 26 px per entry.
        switch (slot) {
            case 4: {
                // The main menu row for entry i comes from mainMenuCodes[i]*15+15. For example,
                // code 7 selects source y 120, and entry 0 is drawn at y 34.
                for (int i = 0; i < mainMenuCodes.length; i++) {
                    int y = 34 + i * 208 / 8;
                    GameUtil.drawRegion(graphics, menuBackground, 62, y,
                            0, mainMenuCodes[i] * 15 + 15, 51, 15);
                }
                break;
            }
            case 7: {
                switch (this.phase) {
                    case 1: {
                        // Shows menuIndex/columns + 1 rows. With 6 columns the first row starts
                        // at 208/6 = 34, the same as the other menus.
                        for (int i = 0; i < this.menuIndex / this.columns + 1; i++) {
                            if (i < 2) {
                                pulse = 0;
                            }
                            if (i > 3) {
                                pulse = 0;
                            }
                            int y = 208 / this.columns + i * 208 / 8;
                            // 第二项按状态选择不同图块
                            if (i == 1) {
                                // Row 1 uses source y 165 while neither hasSavedGame nor isPlaying is
                                // set, and the normal row 15 otherwise.
                                if (!this.hasSavedGame && !this.isPlaying) {
                                    GameUtil.drawRegion(graphics, this.menuBackground, 63, y,
                                            0, 165, 51, 15);
                                } else {
                                    GameUtil.drawRegion(graphics, this.menuBackground, 63, y,
                                            0, 15, 51, 15);
                                }
                            } else {
                                GameUtil.drawRegion(graphics, this.menuBackground, 63, y,
                                        0, i * 15, 51, 15);
                            }
                        }
                        break;
                    }
                    case 2:
                    case 3: {
                        // Phases 2 and 3 always show 6 rows, and row 1 uses the same alternate
                        // image rule.
                        for (int i = 0; i < 6; i++) {
                            if (i < 2) {
                                pulse = 0;
                            }
                            if (i > 3) {
                                pulse = 0;
                            }
                            int y = 34 + i * 208 / 8;
                            // 第二项按状态选择不同图块
                            if (i == 1) {
                                if (!this.hasSavedGame && !this.isPlaying) {
                                    GameUtil.drawRegion(graphics, this.menuBackground, 63, y,
                                            0, 165, 51, 15);
                                } else {
                                    GameUtil.drawRegion(graphics, this.menuBackground, 63, y,
                                            0, 15, 51, 15);
                                }
                            } else {
                                GameUtil.drawRegion(graphics, this.menuBackground, 63, y,
                                        0, i * 15, 51, 15);
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    // ========== 输入事件 ==========

    protected final void keyRepeated(int keyCode) {
    }

    /**
     * While gameData.inputLocked is set, the event is dropped. A release dropped the same way
     * leaves its bit set until resetKeys.
     */
    protected final void keyPressed(int keyCode) {
        if (this.gameData.inputLocked) {
            return;
        }
        this.lastKey = keyCode;
        switch (keyCode) {
            // Key codes map to keyMask bits: -1 to 1, -2 to 2, -3 to 3, -4 to 4, -6 to 5, -7 to 6,
            // -5 to 7, 109 to 8, 114 to 9, 116 to 10, 121 to 11, 102 to 12, 103 to 13, 104 to 14,
            // 118 to 15, 98 to 16, 110 to 17, 117 to 18 and 106 to 19.
            case -7: {
                this.keyMask |= 1 << 6;
                this.pendingKeys = this.keyMask;
                handleKeys();
                return;
            }
            case -6: {
                this.keyMask |= 1 << 5;
                this.pendingKeys = this.keyMask;
                handleKeys();
                return;
            }
            case -5: {
                this.keyMask |= 1 << 7;
                break;
            }
            case 117: {
                this.keyMask |= 1 << 18;
                break;
            }
            case 98: {
                this.keyMask |= 1 << 16;
                break;
            }
            case 102: {
                this.keyMask |= 1 << 12;
                break;
            }
            case 116: {
                this.keyMask |= 1 << 10;
                break;
            }
            case 121: {
                this.keyMask |= 1 << 11;
                break;
            }
            case 106: {
                this.keyMask |= 1 << 19;
                break;
            }
            case -4: {
                this.keyMask |= 1 << 4;
                break;
            }
            case 103: {
                this.keyMask |= 1 << 13;
                break;
            }
            case 104: {
                this.keyMask |= 1 << 14;
                break;
            }
            case 110: {
                this.keyMask |= 1 << 17;
                break;
            }
            case -3: {
                this.keyMask |= 1 << 3;
                break;
            }
            case 118: {
                this.keyMask |= 1 << 15;
                break;
            }
            case 114: {
                this.keyMask |= 1 << 9;
                break;
            }
            case -2: {
                this.keyMask |= 1 << 2;
                break;
            }
            case -1: {
                this.keyMask |= 1 << 1;
                break;
            }
            case 109: {
                this.keyMask |= 1 << 8;
                break;
            }
            default:
                break;
        }
        // pendingKeys takes the whole mask, so held keys whose bits were cleared there earlier become
        // pending again. An unmapped code changes nothing but still reaches handleKeys.
        this.pendingKeys = this.keyMask;
        handleKeys();
    }

    /**
     * A release does not call handleKeys. It only updates the two masks.
     */
    protected final void keyReleased(int keyCode) {
        if (this.gameData.inputLocked) {
            return;
        }
        // Any release resets Actor2.holdCounter, whichever key it is.
        if (Actor2.holdCounter != 0) {
            Actor2.holdCounter = 0;
        }
        this.lastKey = keyCode;
        switch (keyCode) {
            case -7: {
                this.keyMask &= ~(1 << 6);
                break;
            }
            case -6: {
                this.keyMask &= ~(1 << 5);
                break;
            }
            case -5: {
                this.keyMask &= ~(1 << 7);
                break;
            }
            case 98: {
                this.keyMask &= ~(1 << 16);
                break;
            }
            case 102: {
                this.keyMask &= ~(1 << 12);
                break;
            }
            case 109: {
                this.keyMask &= ~(1 << 8);
                break;
            }
            case -2: {
                this.keyMask &= ~(1 << 2);
                break;
            }
            case -1: {
                this.keyMask &= ~(1 << 1);
                break;
            }
            case 116: {
                this.keyMask &= ~(1 << 10);
                break;
            }
            case 114: {
                this.keyMask &= ~(1 << 9);
                break;
            }
            case -4: {
                this.keyMask &= ~(1 << 4);
                break;
            }
            case 110: {
                this.keyMask &= ~(1 << 17);
                break;
            }
            case 117: {
                this.keyMask &= ~(1 << 18);
                break;
            }
            case 121: {
                this.keyMask &= ~(1 << 11);
                break;
            }
            case -3: {
                this.keyMask &= ~(1 << 3);
                break;
            }
            case 106: {
                this.keyMask &= ~(1 << 19);
                break;
            }
            case 118: {
                this.keyMask &= ~(1 << 15);
                break;
            }
            case 104: {
                this.keyMask &= ~(1 << 14);
                break;
            }
            case 103: {
                this.keyMask &= ~(1 << 13);
                break;
            }
            default:
                break;
        }
        // Overwriting pendingKeys drops the released key's pending bit. A press and release that both
        // happen between two frames therefore leaves no bit for isKeyTapped to see.
        this.pendingKeys = this.keyMask;
    }

    // ========== 按键输入处理 ==========

    /**
     * 检测指定按键位是否被按下
     * 优先检查 pendingKeys (即时按键, 并消费), 再检查 keyMask (持续按键)
     */
    private boolean isKeyTapped(byte key) {
        // The shift binds before &, so this tests bit key. A pending bit is cleared when read, but
        // a held key still returns true through keyMask, so the result is true whenever either
        // mask has the bit.
        if ((pendingKeys >>> key & 1) == 1) {
            pendingKeys &= ~(1 << key);
            return true;
        }
        // A held key that was already consumed from pendingKeys keeps reporting true here every
        // frame.
        if ((keyMask >>> key & 1) == 1) {
            return true;
        }
        return false;
    }

    /**
     * 消费指定按键 (同时清除 pendingKeys 和 keyMask)
     */
    private boolean consumeKey(byte key) {
        // True only for a bit that is still pending. Clearing keyMask too means a held key is not
        // reported again until it is pressed again.
        if ((pendingKeys >>> key & 1) == 1) {
            pendingKeys &= ~(1 << key);
            keyMask &= ~(1 << key);
            return true;
        }
        return false;
    }

    /**
     * Clears all key state, including bits left set by releases that were dropped while input was
     * locked.
     */
    public final void resetKeys() {
        this.pendingKeys = 0;
        this.keyMask = 0;
        this.lastKey = 0;
    }

}
