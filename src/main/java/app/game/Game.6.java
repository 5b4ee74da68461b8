/*
 * Runs the in-game screen on a MIDP Canvas. Key events are turned into two bit masks, and each
 * frame polls them to steer the hero, then paints the map, the pickups, the depth-sorted actors,
 * the bullet effects and the HUD. keyPressed and keyReleased keep cursorOffset as the set of held
 * keys and copy it into holdB as pending presses. drawFrame reads both through consumeKey, so a
 * tap is seen once while a held key keeps answering true. Most play state is static and shared
 * with the entity and map classes: hero, level, the actor lists, mode, tickCount and freezeFlag.
 */
package app.game;

import app.progress.GameUtils;
import app.progress.SaveProgress;

import entity.Boss;
import entity.Bullet;
import entity.Enemy;
import entity.Hero;
import entity.Monster;
import entity.Pusher;
import entity.Sprite;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that both receives key callbacks and draws frames; key handlers call update() directly
 * after every press.
 */
public final class Game extends Canvas implements Runnable {
    public static Hero hero;
    public static GameMap level;
    /**
     * Compared against -3, 1 and 6 in drawFrame; with freezeFlag set, only -3 and 1 accept any
     * input.
     */
    public static byte mode;
    private int tick;
    private static byte state;
    private static byte prevScreenId;
    public static Pusher[] pushers;
    public static Vector effects;
    public static Vector monsters;
    public static Enemy[] sprites;
    public static Boss boss;
    /**
     * Strip of 7x10 digit glyphs; glyph n starts at source x n*7.
     */
    private Image digitImage;
    private Image buttonImage;
    private Image titleImage;
    private Image toolImage;
    private Image[] frameImages = new Image[4];
    private Image highlightImage;
    private byte animPhase;
    private boolean canContinue = false;
    private SaveProgress gameData;
    /**
     * Position used for the command button on non-game screens: x is commandPos[0]+2, y is
     * commandPos[1]-2.
     */
    private int[] commandPos = {2, 305, 210};
    /**
     * Global frame counter that drives every blink: tickCount % 6 for hidden pickups and tickCount
     * % 10 for the hint text.
     */
    public static int tickCount = 0;
    /**
     * Frames per menu entry while the title menu is revealed; with 6, an entry appears every sixth
     * tick.
     */
    private short animDelay = 6;
    private boolean askConfirm;
    /**
     * With freezeFlag set, selects the one direction the hero may take in the current mode.
     */
    public byte actionCode;
    private boolean showDetonateHint;
    /**
     * When true, free movement is replaced by the mode and actionCode table in drawFrame.
     */
    public static boolean freezeFlag = false;
    public boolean bossDefeated = false;
    /**
     * Pickup grid indexed [row][col] over 16-pixel tiles; 0 means empty, any other value is the
     * item's column in toolImage.
     */
    private byte[][] cells;
    /**
     * Pixels subtracted from cameraX each frame after bossDefeated is set.
     */
    private byte blastRadius = 2;
    /**
     * Pixels subtracted from cameraY each frame after bossDefeated is set; at 0 only the
     * horizontal scroll happens.
     */
    private byte blastStep = 0;
    private static byte[] menuRows = {5, 22};
    private Image imgBackdrop;
    private static int flashTimer = 0;
    /**
     * Title-strip rows for the five entries of menu 4; entry i is read from source y
     * menuEntries[i]*15+15.
     */
    private byte[] menuEntries = {7, 3, 2, 11, 8};
    /**
     * Icon column in toolImage for inventory slots 0 to 4.
     */
    private int[] itemIcons = {4, 3, 11, 6, 2};
    // Bit flags of the keys currently held down.
    public int cursorOffset = 0;
    /**
     * Last raw key code seen by keyPressed; cleared by resetKeys.
     */
    private int currentKey = 0;
    // Bit flags of key presses not yet consumed.
    public int holdB = 0;

    /**
     * Reads input and paints one frame. Keys are checked in a fixed order: bit 1 or 10 (key 50),
     * then bit 2 or 16 (key 56), then bit 3 or 12 (key 52), then bit 4 or 14 (key 54). The first
     * hit sets hero state 0, 1, 2 or 3. If none hits, updateHeroState runs instead. The state is
     * set only when it differs, so a held key does not restart the state every frame.
     */
    private void drawFrame(Graphics graphics) {
        // Scripted mode: each case accepts just one direction and otherwise lets updateHeroState
        // continue the current state.
        if (freezeFlag) {
            switch (mode) {
                case -3:
                    switch (actionCode) {
                        case 2:
                            if (!consumeKey((byte) 4) && !consumeKey((byte) 14)) {
                                updateHeroState(hero);
                                break;
                            }
                            if (hero.state != 3) {
                                setHeroState(hero, 3);
                            }
                            break;
                        case 3:
                            if (!consumeKey((byte) 3) && !consumeKey((byte) 12)) {
                                updateHeroState(hero);
                                break;
                            }
                            if (hero.state != 2) {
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
                    switch (actionCode) {
                        case 0:
                            if (!consumeKey((byte) 1) && !consumeKey((byte) 10)) {
                                updateHeroState(hero);
                                break;
                            }
                            if (hero.state != 0) {
                                setHeroState(hero, 0);
                            }
                            break;
                        case 1:
                            if (!consumeKey((byte) 3) && !consumeKey((byte) 12)) {
                                updateHeroState(hero);
                                break;
                            }
                            if (hero.state != 2) {
                                setHeroState(hero, 2);
                            }
                            break;
                        case 2:
                            if (!consumeKey((byte) 2) && !consumeKey((byte) 16)) {
                                updateHeroState(hero);
                                break;
                            }
                            if (hero.state != 1) {
                                setHeroState(hero, 1);
                            }
                            break;
                        case 3:
                            if (!consumeKey((byte) 4) && !consumeKey((byte) 14)) {
                                updateHeroState(hero);
                                break;
                            }
                            if (hero.state != 3) {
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
        } else if (hero.state != 8 && hero.state != 9) {
            if (!consumeKey((byte) 1) && !consumeKey((byte) 10)) {
                if (!consumeKey((byte) 2) && !consumeKey((byte) 16)) {
                    if (!consumeKey((byte) 3) && !consumeKey((byte) 12)) {
                        if (!consumeKey((byte) 4) && !consumeKey((byte) 14)) {
                            updateHeroState(hero);
                        } else if (hero.state != 3) {
                            setHeroState(hero, 3);
                        }
                    } else if (hero.state != 2) {
                        setHeroState(hero, 2);
                    }
                } else if (mode == 6 && hero.pendingMove != -1 && hero.pendingMove % 2 == 1) {
                    hero.applyMove(hero.pendingMove);
                } else if (hero.state != 1) {
                    setHeroState(hero, 1);
                }
            } else if (mode == 6 && hero.pendingMove != -1 && hero.pendingMove % 2 == 0) {
                hero.applyMove(hero.pendingMove);
            } else if (hero.state != 0) {
                setHeroState(hero, 0);
            }
        }
        drawWorld(graphics);
        // Actors in state 1 are drawn before pickups and the sorted list, so they sit under
        // everything else.
        if (GameUtils.countNonNull(sprites) > 0) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null && sprites[i].state == 1) {
                    sprites[i].drawOnGround(graphics);
                }
            }
        }
        drawPickups(graphics);
        try {
            Sprite[] list;
            if (boss != null) {
                // One slot for the hero, one for the boss, then one per non-null pusher and per
                // monster; the array must be filled completely, or draw hits a null.
                list = new Sprite[2 + GameUtils.countNonNull(pushers) + monsters.size()];
            } else {
                list = new Sprite[1 + GameUtils.countNonNull(pushers) + monsters.size()];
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
                    } else if (bullet.active) {
                        bullet.drawEffect(graphics);
                    } else {
                        // A finished effect returns its owner to action 0 before it is dropped.
                        bullet.owner.setAction((byte) 0);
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
            level.cameraX -= blastRadius;
            level.cameraY -= blastStep;
        }
    }

    // Fills the list with every visible actor and orders it by base line, back to front.
    private void sortSprites(Sprite[] list) {
        // Hero and boss are added first, but the sort below decides the draw order.
        GameUtils.addSprite(list, hero, false);
        if (boss != null) {
            GameUtils.addSprite(list, boss, false);
        }
        for (int i = 0; i < pushers.length; i++) {
            if (pushers[i] != null) {
                GameUtils.addSprite(list, pushers[i], false);
            }
        }
        for (int i = 0; i < monsters.size(); i++) {
            GameUtils.addSprite(list, (Monster) monsters.elementAt(i), false);
        }
        // Exchange sort on y + depthOffset, ascending; smaller base lines are drawn first and end
        // up behind. For example, keys 40, 20, 30 become 20, 40, 30 after i=0, then 20, 30, 40
        // after i=1.
        for (int i = 0; i < list.length; i++) {
            Sprite current = list[i];
            for (int j = i + 1; j < list.length; j++) {
                if (list[j].y + list[j].depthOffset < current.y + current.depthOffset) {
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
                    // A second tileData value above 0 means the cell is covered; only uncovered
                    // items are drawn normally and can be collected.
                    if (level.tileData[row][col][1] <= 0) {
                        // Bounds are strict, so an item exactly on a view edge is not drawn;
                        // collection below does not depend on visibility.
                        if (x > GameMap.viewLeft && x < GameMap.viewRight && y > GameMap.viewTop && y < GameMap.viewBottom) {
                            // Source x item<<4 picks the item's 16-pixel icon from toolImage.
                            GameUtils.drawClipped(graphics, toolImage, x - level.cameraX, y - level.cameraY + GameMap.offsetY, item << 4, 0, 16, 16);
                        }
                        // the hero walks over the item and picks it up
                        if (Sprite.tileIndex(((Sprite) hero).x + 8, ((Sprite) hero).y + 18) == Sprite.tileIndex(col << 4, row << 4)) {
                            // The cell is cleared right after the pickup, so an item is collected
                            // only once.
                            pickUpItem(item);
                            cells[row][col] = 0;
                        }
                    } else if (Hero.hasItem(3) && tickCount % 6 > 2) {
                        // hidden items blink while the hero owns item 3
                        GameUtils.drawClipped(graphics, toolImage, (col << 4) - level.cameraX, (row << 4) - level.cameraY + GameMap.offsetY, item << 4, 0, 16, 16);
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
                drawNumber(menuRows[0] + 16, 17, Hero.lifeCount, graphics);
                GameUtils.drawClipped(graphics, toolImage, 212, 12, 144, 0, 16, 16);
                drawNumber(229, 17, Hero.coinCount, graphics);
                drawInventory(graphics);
                drawCommandIcon(graphics);
                // Blinks at 5 ticks on and 5 off, only during free play and while showDetonateHint
                // is set.
                if (tickCount % 10 > 4 && showDetonateHint && !freezeFlag) {
                    graphics.setColor(16776960);
                    // Anchor 65 is BASELINE|HCENTER, centred on x 120.
                    graphics.drawString("\u63097\u968f\u65f6\u5f15\u7206", 120, GameMap.hudPadding + 10, 65);
                }
                break;
            case 14:
                // The lower bar depends on the screen shown before state 14: game screens repaint
                // the inventory, others show a frame and the button.
                switch (prevScreenId) {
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
        level.render(graphics);
        level.drawCells(graphics);
    }

    /**
     * Lays out menu entries from titleImage, 40 pixels apart (320/8), each 51x15.
     */
    private void drawMenu(byte menu, Graphics graphics) {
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
            if (Hero.hasItem(slot)) {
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
     * Repeats are ignored; a held key stays visible through its bit in cursorOffset.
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
                cursorOffset |= 0x40;
                // Copying the whole mask makes every still-held key pending again, not only the
                // new one.
                holdB = cursorOffset;
                update();
                return;
            case -6:
                cursorOffset |= 0x20;
                holdB = cursorOffset;
                update();
                return;
            case -5:
                cursorOffset |= 0x80;
                break;
            case -4:
                cursorOffset |= 0x10;
                break;
            case -3:
                cursorOffset |= 8;
                break;
            case -2:
                cursorOffset |= 4;
                break;
            case -1:
                cursorOffset |= 2;
                break;
            case 35:
                cursorOffset |= 0x80000;
                break;
            case 42:
                cursorOffset |= 0x40000;
                break;
            case 48:
                cursorOffset |= 0x100;
                break;
            case 49:
                cursorOffset |= 0x200;
                break;
            case 50:
                cursorOffset |= 0x400;
                break;
            case 51:
                cursorOffset |= 0x800;
                break;
            case 52:
                cursorOffset |= 0x1000;
                break;
            case 53:
                cursorOffset |= 0x2000;
                break;
            case 54:
                cursorOffset |= 0x4000;
                break;
            case 55:
                cursorOffset |= 0x8000;
                break;
            case 56:
                cursorOffset |= 0x10000;
                break;
            case 57:
                cursorOffset |= 0x20000;
                break;
            default:
                break;
        }
        holdB = cursorOffset;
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
                cursorOffset &= ~0x40;
                break;
            case -6:
                cursorOffset &= ~0x20;
                break;
            case -5:
                cursorOffset &= ~0x80;
                break;
            case -4:
                cursorOffset &= ~0x10;
                break;
            case -3:
                cursorOffset &= ~8;
                break;
            case -2:
                cursorOffset &= ~4;
                break;
            case -1:
                cursorOffset &= ~2;
                break;
            case 35:
                cursorOffset &= ~0x80000;
                break;
            case 42:
                cursorOffset &= ~0x40000;
                break;
            case 48:
                cursorOffset &= ~0x100;
                break;
            case 49:
                cursorOffset &= ~0x200;
                break;
            case 50:
                cursorOffset &= ~0x400;
                break;
            case 51:
                cursorOffset &= ~0x800;
                break;
            case 52:
                cursorOffset &= ~0x1000;
                break;
            case 53:
                cursorOffset &= ~0x2000;
                break;
            case 54:
                cursorOffset &= ~0x4000;
                break;
            case 55:
                cursorOffset &= ~0x8000;
                break;
            case 56:
                cursorOffset &= ~0x10000;
                break;
            case 57:
                cursorOffset &= ~0x20000;
                break;
            default:
                break;
        }
        // Copying the mask also drops any press of the released key that consumeKey has not yet
        // read.
        holdB = cursorOffset;
    }

    // True if the key was pressed since the last check or is still held; clears the press.
    private boolean consumeKey(byte bit) {
        // A pending press is cleared on read, but the held bit is left, so later calls still see
        // true until release.
        if ((holdB >>> bit & 1) == 1) {
            holdB &= ~(1 << bit);
            return true;
        }
        if ((cursorOffset >>> bit & 1) == 1) {
            return true;
        }
        return false;
    }

    // True only for a fresh press; clears both the press and the held state.
    private boolean releaseKey(byte bit) {
        // Unlike consumeKey, a key that is only held returns false.
        if ((holdB >>> bit & 1) == 1) {
            holdB &= ~(1 << bit);
            cursorOffset &= ~(1 << bit);
            return true;
        }
        return false;
    }

    /**
     * Forgets held and pending keys, for use when leaving a screen so no press carries over.
     */
    public final void resetKeys() {
        holdB = 0;
        cursorOffset = 0;
        currentKey = 0;
    }
}
