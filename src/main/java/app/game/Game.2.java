/*
 * Runs the game as a state machine of screens on a canvas. changeScreen frees the images owned by
 * the screen being left, records that screen in prevScreenId, then sets up the next one. Per-frame
 * helpers advance the shared static entity arrays, the monster vector, the boss and the tile layer
 * of level, and other classes read all of these through public statics. advanceStage closes a
 * stage and sends play to a dialog, the chapter-20 ending or the loading screen. saveGame and
 * loadGame keep hero and progress fields in the "SMS2" record, and both must read and write the
 * fields in the same order.
 */
package app.game;

import app.progress.GameUtils;
import app.progress.SaveProgress;

import entity.Boss;
import entity.Enemy;
import entity.Hero;
import entity.Monster;
import entity.Pusher;
import entity.Spawner;
import entity.Sprite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

// Main game canvas: screens, entity updates, save data and the help screens.
public final class Game extends Canvas implements Runnable {
    /**
     * Shared static game objects: the hero, the current map and the vector of monsters walked by
     * updateProjectiles.
     */
    public static Hero hero;
    public static GameMap level;
    public static Vector monsters;
    private int tick;
    /**
     * Id of the current screen, returned by getScreenId. changeScreen is the only method that
     * changes it.
     */
    private static byte state;
    private static byte prevScreenId;
    public static Enemy[] sprites;
    /**
     * Stage command mode. The values -3, -2, 1, 9 and 20 take special paths in advanceStage,
     * saveGame, changeScreen and updateHeroPosture, and saveGame writes it as the first byte of
     * the record.
     */
    public static byte commandState;

    /**
     * Updated each frame by updateMonsters, which skips entries whose facing is 3.
     */
    public static Pusher items[];

    public static Spawner[] items2;

    public static Font font;

    private Image toolImage;

    public Image bombImage;
    public Image lightImage;
    public Image blastImage;
    private Image menuImage;
    private Image coverImage;
    private Image mapImage;
    private Image groundImage;
    private Image helpPanel;
    private Image girlImage;
    private Image overlayImage;
    private Image cursorImage;
    private Image imgSword;

    private int blinkFrame;
    /**
     * Set only when loadGame finds an existing record.
     */
    private boolean canContinue = false;
    private SaveProgress gameData;
    /**
     * updateHazardTiles runs its scan only when this counter is even.
     */
    public static int tickCount = 0;
    private boolean askConfirm;
    private int lineIndex = 0;
    /**
     * Counts the hero's moves since its facing last changed. updateHeroPosture compares it with
     * tileSize / speed - 1.
     */
    private int moveCount;
    private String statusText;

    public static boolean musicOn = false;
    private static Player[] sounds;
    /**
     * Stays true while at least one monster with kind2 1 is present. alertPending marks that one
     * was seen during the current pass, and alertShown is cleared after a pass that finds none.
     */
    private boolean alertShown;
    private boolean alertPending;

    /**
     * When set, saveGame writes weaponType 0. It is cleared on leaving screen 7 for 18 while
     * askConfirm is set.
     */
    public static boolean freezeFlag = false;

    private Image buttonImage2;

    /**
     * Frame counter for the shake after a boss falls. A new boss spawns at 100, and the shake ends
     * once the counter passes 150.
     */
    private short score;

    private static boolean introPlayed;

    /**
     * Goes up by one for every effect sprite that updateEffects removes at state 6.
     */
    private byte cursorX;

    public boolean bossDefeated = false;
    private boolean facingRight = true;
    private String helpLines[];
    private String contactInfo = "|示例数码|工作室|客服电话:|010-00000000|客服邮箱:|service|@example.com";
    public static Boss boss;
    private byte cells[][];
    private byte pathIndex = 0;
    private byte pathSteps[];

    /**
     * Camera offsets during the shake. Each frame both step through 0 to 4 and wrap, so from 2 and
     * 0 the first frame adds 3 and 1.
     */
    private byte blastRadius = 2;
    private byte blastStep = 0;

    private String dialogLines[][] = new String[0][];
    private int dialogX;
    private int charIndex;
    private byte bombLimit = 4;

    private Image cachedImage;
    private String dialogText[];
    /**
     * Copied into chainLength when the tool menu opens.
     */
    private byte volumeLevel = 0;

    // Tip picked at random for the loading screen.
    private String description;

    byte chapter;

    private int score2;
    /**
     * Hero whose facing updateHeroPosture steers. It is released on leaving screen 16.
     */
    private Hero hero2;
    private int savedX;
    private int savedY;
    private byte chainLength = 0;

    /**
     * On maps other than id 0, and only on even ticks, visits every cell and calls
     * dispatchTileEvent for six particular tile indices. The column is passed as x and the row as
     * y.
     */
    private void updateHazardTiles() {
        if (level.mapId != 0) {
            int hazardAnimFrame = tickCount % 2;
            if (hazardAnimFrame == 0) {
                for (int j = 0; j < level.tileLayer.length; j++) {
                    for (int k = 0; k < level.tileLayer[j].length; k++) {
                        // Slot 1 of each cell holds a 1-based tile id. For example, a stored 6
                        // becomes index 5 and is dispatched, while a stored 0 becomes -1 and never
                        // matches.
                        int tid = level.tileLayer[j][k][1] - 1;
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
            int curFacing = hero2.facing;
            int newFacing = curFacing;
            switch (hero2.facing) {
                case 0:
                case 1:
                    // Facings 0 and 1 probe a point 2 * speed pixels left of x and 18 pixels below
                    // y. A blocked tile gives facing 3, otherwise 2.
                    newFacing = Sprite.isBlockedTile(((Sprite) (hero2)).x - (2 * hero2.speed), ((Sprite) (hero2)).y + 18, false) ? 3 : 2;
                    break;

                case 2:
                case 3:
                    // Facings 2 and 3 probe x + 8 at 2 * speed pixels above y + 10. A blocked tile
                    // gives facing 1, otherwise 0.
                    newFacing = Sprite.isBlockedTile(((Sprite) (hero2)).x + 8, (((Sprite) (hero2)).y + 10) - (2 * hero2.speed), false) ? 1 : 0;
                    break;
            }
            if (newFacing != curFacing) {
                // A new facing waits until the hero has made tileSize / speed - 1 moves, unless
                // commandState is 9. For example, if tileSize / speed is 8, the turn waits until
                // moveCount reaches 7.
                if (moveCount < GameMap.tileSize / hero2.speed - 1 && commandState != 9)
                    return;
                setHeroState(hero2, newFacing);
                moveCount = 0;
                return;
            }
            hero2.facing = (byte) curFacing;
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
                        // early. state, prevScreenId and input are then left unchanged.
                        if (commandState == 1) {
                            loadDialog();
                            clearScript();
                            return;
                        }
                        if (askConfirm) {
                            freezeFlag = false;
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
                hero2 = null;
                cursorImage = null;
                imgSword = null;
                break;
        }
        // Kept so that entering screen 9 can tell it came from screen 11 and drop that screen's
        // images.
        prevScreenId = state;
        state = nextState;
        resetInput();
        switch (nextState) {
            case 3:
                return;

            case 9:
                if (prevScreenId == 11) {
                    overlayImage = null;
                    cachedImage = null;
                    girlImage = null;
                }
                break;

            case 18:
                tick = 0;
                lineIndex = 0;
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
    private static void updateMonsters() {
        if (GameUtils.countNonNull(items) > 0) {
            for (int i2 = 0; i2 < items.length; i2++) {
                if (items[i2] != null) {
                    if (items[i2].facing == 3) {
                        continue;
                    }
                    items[i2].reset();
                }
            }
        }
    }

    private static void updateItems() {
        if (GameUtils.countNonNull(items2) > 0) {
            for (int i2 = 0; i2 < items2.length; i2++) {
                if (items2[i2] != null) {
                    items2[i2].reset();
                }
            }
        }
    }

    /**
     * Removes monsters whose timer has run out, decrementing Hero.pendingState for those marked
     * counted, and advances the rest. It also tracks the kind2 1 alert and releases the boss from
     * its state 4 attack.
     */
    private void updateProjectiles() {
        try {
            for (int i2 = 0; i2 < monsters.size(); i2++) {
                Monster monster = (Monster) monsters.elementAt(i2);
                if (alertPending == false && monster.kind2 == 1) {
                    alertShown = true;
                    alertPending = true;
                }
                if (monster.timer <= 0) {
                    if (monster.counted == false)
                        ;
                    else
                        Hero.pendingState--;
                    monsters.removeElementAt(i2);
                    // Removal shifts later elements down one place, so the index is stepped back
                    // to avoid skipping the next monster.
                    i2--;
                } else {
                    monster.reset();
                }
                if (monster.ageCount >= 80 && monster.phase != 1) {
                    monster.rest();
                }
            }

            if (alertPending == false) {
                alertShown = false;
            }
            alertPending = false;

            // A boss in state 4 with attackFlag 2 returns to state 0 only after no monster of
            // kind2 5 remains.
            if (boss != null)
                if (boss.state == 4 && boss.attackFlag == 2) {
                    for (int i2 = 0; i2 < monsters.size(); i2++) {
                        Monster p = (Monster) monsters.elementAt(i2);
                        if (p.kind2 == 5) {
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
            for (int i2 = 0; i2 < Hero.itemCounts.length; i2++) {
                if (i2 != 7 && Hero.itemCounts[i2] > 0)
                    Hero.itemCounts[i2]--;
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
                buttonImage2 = null;
                girlImage = overlayImage = null;
                cachedImage = null;
                commandState = 4;
                loadDialog();
                return;

            case -2:
                buttonImage2 = null;
                girlImage = overlayImage = null;
                cachedImage = null;
                commandState = 3;
                loadDialog();
                return;

            case 1:
                buttonImage2 = null;
                girlImage = overlayImage = null;
                cachedImage = null;
                break;
        }
        // Chapter 20 in commandState 20 starts the ending. It marks introPlayed, switches to
        // screen 6, resets the dialog counters and loads the script from /dialog/21.bin.
        if (chapter == 20 && commandState == 20) {
            Game gm = this;
            introPlayed = true;
            gm.changeScreen((byte) 6);
            gm.bombImage = null;
            gm.lightImage = null;
            gm.blastImage = null;
            gm.dialogX = 0;
            gm.charIndex = 0;
            gm.blinkFrame = 0;
            gm.tick = 0;
            gm.bombLimit = 4;
            String t = gm.readResourceUtf("/dialog/21.bin");
            String s[] = GameUtils.wrapText(font, t, 10000);
            // The last wrapped piece is not shown as dialog. It names the portrait instead, so a
            // final piece "2" loads /png/girl2.png.
            gm.dialogLines = new String[s.length - 1][];
            for (int k = 0; k < gm.dialogLines.length; k++) {
                gm.dialogLines[k] = GameUtils.wrapText(font, s[k], 240);
            }

            if (gm.girlImage == null) {
                gm.girlImage = GameUtils.loadImage((new StringBuffer()).append("/png/girl").append(s[s.length - 1]).append(".png").toString());
            }
            gm.buildBackground();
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
    private void updateEffects() {
        for (int i2 = 0; i2 < sprites.length; i2++) {
            if (sprites[i2] != null) {
                sprites[i2].reset();
                if (sprites[i2].state == 6) {
                    sprites[i2] = null;
                    cursorX++;

                }
            }
        }
        if (bossDefeated) {
            score++;
            // Both offsets are added to the camera every frame. When the shake ends, only the last
            // offsets are subtracted.
            blastRadius = (++blastRadius > 4) ? 0 : blastRadius;
            blastStep = (++blastStep > 4) ? 0 : blastStep;
            level.cameraX += blastRadius;
            level.cameraY += blastStep;
            if (score == 100) {
                // At frame 100 of the shake a variant 9 boss spawns at (160, 160). Because of its
                // variant, its own defeat only clears it and does not start another shake.
                boss = new Boss(160, 160, (byte) 9);
                return;
            }

            if (score > 150) {
                score = 0;
                bossDefeated = false;
                level.cameraX -= blastRadius;
                level.cameraY -= blastStep;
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
                    score = 0;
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
        byte abyte0[] = GameUtils.accessRecord(true, null, "SMS2");
        if (abyte0 == null) {
            commandState = 1;
            savedX = 32;
            savedY = 29;
            chapter = 1;
            Hero.lives = 3;
            Hero.healthBonus = 1;
            Hero.attackBonus = 0;
            Hero.defenseBonus = 0;
            Hero.spriteVariant = 1;
            Hero.moveSpeed = Hero.idleFrameCount;
            Hero.weaponType = 0;
            canContinue = false;
            introPlayed = false;
            score2 = 0;
            facingRight = true;
            return;
        }
        canContinue = true;
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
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
            Hero.healthBonus = datainputstream.readByte();
            Hero.attackBonus = datainputstream.readByte();
            Hero.defenseBonus = datainputstream.readByte();
            Hero.spriteVariant = datainputstream.readByte();
            Hero.moveSpeed = datainputstream.readByte();
            Hero.weaponType = datainputstream.readByte();
            for (int i2 = 0; i2 < Hero.skillLocked.length; i2++) {
                Hero.skillLocked[i2] = datainputstream.readBoolean();
            }
            introPlayed = datainputstream.readBoolean();
            score2 = datainputstream.readInt();
            for (int i2 = 0; i2 < Hero.itemCounts.length; i2++)
                Hero.itemCounts[i2] = datainputstream.readByte();

            Hero.pendingAction = datainputstream.readByte();
            for (int i2 = 0; i2 < Hero.keyFlags.length; i2++)
                Hero.keyFlags[i2] = datainputstream.readBoolean();

        } catch (Exception exception) {
        }
    }

    /**
     * Before writing, it adjusts live state. Lives of zero or below become 3. Mode 1 clears items
     * and skills. Modes -3 and -2 become 4 and 3 and use up item 1 or item 0. freezeFlag forces
     * weapon 0.
     */
    public final void saveGame() {
        if (Hero.lives <= 0) {
            Hero.lives = 3;
        }
        if (commandState == 1) {
            for (int i2 = 0; i2 < Hero.itemCounts.length; i2++)
                Hero.itemCounts[i2] = 0;

            for (int i2 = 0; i2 < Hero.skillLocked.length; i2++)
                Hero.skillLocked[i2] = false;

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
        if (freezeFlag) {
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
            dataoutputstream.writeByte(Hero.healthBonus);
            dataoutputstream.writeByte(Hero.attackBonus);
            dataoutputstream.writeByte(Hero.defenseBonus);
            dataoutputstream.writeByte(Hero.spriteVariant);

            dataoutputstream.writeByte(Hero.moveSpeed);
            dataoutputstream.writeByte(Hero.weaponType);
            for (int i2 = 0; i2 < Hero.skillLocked.length; i2++) {
                dataoutputstream.writeBoolean(Hero.skillLocked[i2]);
            }
            dataoutputstream.writeBoolean(introPlayed);
            dataoutputstream.writeInt(score2);
            for (int i2 = 0; i2 < Hero.itemCounts.length; i2++)
                dataoutputstream.writeByte(Hero.itemCounts[i2]);

            dataoutputstream.writeByte(Hero.pendingAction);

            for (int i2 = 0; i2 < Hero.keyFlags.length; i2++)
                dataoutputstream.writeBoolean(Hero.keyFlags[i2]);

        } catch (Exception exception) {
        }

        byte abyte0[] = bytearrayoutputstream.toByteArray();
        // Written under the same record name that loadGame reads.
        GameUtils.accessRecord(false, abyte0, "SMS2");
    }

    private void openToolMenu() {
        // helpPanel is created lazily at 210 by 275 and shared with the help screen. Leaving
        // screen 5, or leaving 15 for 2, releases it.
        chainLength = volumeLevel;
        if (helpPanel == null) {
            helpPanel = createBorderImage(210, 275);
        }
        changeScreen((byte) 12);
    }

    private void openHelpScreen() {
        prevScreenId = state;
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
     * Drops the path grid and steps used as the stage script and rewinds pathIndex.
     */
    private void clearScript() {
        cells = null;
        pathIndex = 0;
        pathSteps = null;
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
                for (int j2 = 0; j2 < 11; j2++) {
                    GameUtils.drawClipped(g, source, 32 + (j2 << 4), 0, 16, 0, 16, 12);
                    GameUtils.drawClipped(g, source, 32 + (j2 << 4), 12, 16, 4, 32, 8);
                    GameUtils.drawClipped(g, source, 32 + (j2 << 4), 20, 16, 4, 32, 8);
                    GameUtils.drawRegionFrame(g, source, 32 + (j2 << 4), 28, 16, 0, 16, 12, 1);
                }

                break;

            case 24:
                GameUtils.drawClipped(g, source, 0, 0, 0, 0, 32, 12);
                GameUtils.drawRegionFrame(g, source, 0, 12, 0, 0, 32, 12, 1);
                GameUtils.drawRegionFrame(g, source, 208, 0, 0, 0, 32, 12, 2);
                GameUtils.drawRegionFrame(g, source, 208, 12, 0, 0, 32, 12, 3);
                // At height 24 the top and bottom rows meet directly, since 12 + 12 = 24, so no
                // strips are needed.
                for (int k2 = 0; k2 < 11; k2++) {
                    GameUtils.drawClipped(g, source, 32 + (k2 << 4), 0, 16, 0, 16, 12);
                    GameUtils.drawRegionFrame(g, source, 32 + (k2 << 4), 12, 16, 0, 16, 12, 1);
                }
                break;
        }
        return background;
    }
}
