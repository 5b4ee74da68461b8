/*
 * Draws every screen of a 240x320 game from one Canvas paint routine by switching on the static
 * state byte. The states cover the boot logo and splash, cover art, menus, help and list pages, a
 * typed dialog, an item panel, an upgrade page, short animated demos and the in-game world. Many
 * states also advance their own counters (tick, frameIndex, lineIndex, charIndex, scrollY1,
 * textScroll) while they draw, so each repaint is also one animation step. Fields such as tick and
 * frameIndex mean different things in different states, so their values depend on whatever set up
 * the current state.
 */
package app.game;

import entity.Boss;
import entity.Enemy;
import entity.Hero;
import entity.Monster;
import entity.Sprite;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.progress.GameUtils;
import app.progress.SaveProgress;
import screen.InputUtil;

/**
 * Game canvas; as a Runnable it can also serve as the body of a thread that drives repaints.
 */
public final class Game extends Canvas implements Runnable {
    private int tick;
    /**
     * Selects which screen paint draws; the negative values form the boot chain -3 to -2 to -1 to
     * 1.
     */
    private static byte state;
    /**
     * In state 14, values from -5 to 0 show the yes/no soft-key bar, and any other value shows the
     * HUD.
     */
    private static byte showTick;
    /**
     * Counted with GameUtils.countNonNull when sizing the draw list, so slots may be null.
     */
    public static Enemy[] sprites;
    /**
     * Its size adds one draw slot per monster in state 20.
     */
    public static Vector monsters;
    /**
     * When non-null, adds one extra slot to the state-20 draw list.
     */
    public static Boss boss;
    public static Font font;
    private Image btnImg;
    private Image imgCover;
    private Image titleImg;
    private Image toolImg;
    public Image spriteImg;
    public Image lightImg;
    public Image attackImg;
    private Image startImg;
    private Image coverImg;
    private Image bk;
    private Image bipImg;
    private Image frameImg;
    private Image panelImg;
    private Image upImg;
    private Image imgBtX;
    /**
     * Only indices 0, 2 and 3 are drawn here.
     */
    private Image[] loadImg = new Image[4];
    private byte effectFrame;
    private byte animStep;
    private int tickCharHeight;
    private int tickCharWidth;
    private int frameIndex;
    private static int baseY;
    private static int baseX;
    private SaveProgress progress;
    /**
     * Its parity gates dialog typing and panel scrolling, so those advance on every other frame.
     */
    public static int frameCount = 0;
    private String statusText;
    /**
     * When true, state 2 overlays the speaker panel on top of the frame.
     */
    public static boolean speakerOn = false;
    private String[] help;
    private String[] statusList;
    /**
     * Incremented on each state-3 paint; the value mod 10 being below 5 makes the prompt visible
     * for 5 frames out of every 10.
     */
    private static int beenBliceCount2 = 0;
    /**
     * Indexed by frameIndex - 4 in state 9, so frameIndex must be 4 to 7 there; the value shifted
     * left by 4 is the source x in 16-pixel columns, e.g. frameIndex 5 gives 4, so x is 64.
     */
    private byte[] bombFrames = new byte[]{1, 4, 3, 2};
    /**
     * Per-frame x,y offsets of the glow around the bomb, using the same frameIndex - 4 index as
     * bombFrames.
     */
    private byte[][] lightOffsets = new byte[][]{{-5, -5}, {11, -5}, {11, 11}, {-5, 11}};
    /**
     * Pages of text lines for the state-11 dialog, indexed [page][line]; it starts with no pages.
     */
    private String[][] descTexts = new String[0][];
    /**
     * Line of the current page being typed; when it equals the page's line count, the page is
     * complete.
     */
    private int lineIndex;
    /**
     * Number of characters of the current line shown so far.
     */
    private int charIndex;
    /**
     * Rows above the bottom edge at which the dialog text starts (y = 320 - visibleLines *
     * tickCharHeight), so raising it moves the text up.
     */
    private byte visibleLines = 4;
    private Image dialogBgImg;
    /**
     * In state 15, [0] is the top of the list clip and highlight, [1] is the y of the first entry,
     * and [2] is the top of the description box.
     */
    private int[] listLayout = new int[]{46, 47, 185};
    private int listOffset = 0;
    /**
     * In state 12, 0 shows a button image, and 1 to 5 outline five bars and fill that many of
     * them.
     */
    private byte selectControl = 0;
    /**
     * scrollY1 and scrollY2 are two copies of the same text that scroll in a loop in state 14.
     */
    private int scrollY1;
    private int scrollY2;
    private byte activeSlot;
    /**
     * Set once the scrolling text's last line has risen above y 201; it is never cleared here.
     */
    private boolean hintShown;
    private String description;
    /**
     * Three values drawn as digits and as bar lengths on the state-17 page.
     */
    private byte[] barrierCounts = new byte[3];
    private byte limit;
    private int textScroll;
    /**
     * -1 means no item is shown; 2 to 11 pick a name, and the icon source x is itemIndex * 16.
     */
    private byte itemIndex;
    /**
     * Indexed by tick (0 to 2) on the state-17 page.
     */
    private static String[] statLabels = {"\u643a\u5f39\u5668", "\u70b8\u5f39\u6539\u9020", "\u901f\u5ea6"};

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
                if (coverImg == null) {
                    this.coverImg = GameUtils.loadImage("/png/cover.png");
                }
                graphics.drawImage(coverImg, 0, 0, 0);
                break;
            }
            case 2: {
                this.renderFrame(graphics);
                if (speakerOn) {
                    this.drawSpeakerPanel(graphics);
                }
                break;
            }
            case 3: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(imgCover, 0, 0, 0);
                // Post-increment, so the counter advances even on frames where the prompt is
                // hidden.
                if (beenBliceCount2++ % 10 < 5) {
                    graphics.setColor(0);
                    // Anchor 17 is HCENTER|TOP, so the text is centred on x 120.
                    graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 120, 295, 17);
                }
                break;
            }
            case 4: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(startImg, 0, 0, 0);
                this.drawSlots((byte) 4, graphics);
                // spriteImg is treated as a strip of 12 equal frames; frameIndex picks the column
                // and also shifts the draw point up and left by frameIndex pixels, e.g. width 192
                // gives 16-pixel frames, and frameIndex 2 reads from x 32.
                GameUtils.drawClipped(graphics, spriteImg, baseX - spriteImg.getWidth() / 6 - frameIndex, baseY - frameIndex, frameIndex * (spriteImg.getWidth() / 12), 0, spriteImg.getWidth() / 12, spriteImg.getHeight());
                // lightImg holds two frames side by side, so only frameIndex 0 or 1 reads inside
                // the image.
                GameUtils.drawClipped(graphics, lightImg, baseX - spriteImg.getWidth() / 6 - frameIndex - 2, baseY - frameIndex - 2, frameIndex * (lightImg.getWidth() >> 1), 0, lightImg.getWidth() / 2, lightImg.getHeight());
                break;
            }
            case 5: {
                graphics.setColor(16777215);
                graphics.drawImage(startImg, 0, 0, 0);
                graphics.drawImage(frameImg, 15, 30, 0);
                this.drawMenuKeys(graphics);
                GameUtils.drawClipped(graphics, titleImg, (240 - titleImg.getWidth()) / 2, 20, 0, 45, 51, 15);
                this.drawMenuBorder(graphics);
                String[] helps = this.help;
                // Help lines scroll with tick: line i sits at 40 + tick * tickCharHeight + i *
                // tickCharHeight.
                int x = 40 + tick * tickCharHeight;
                Graphics graphics2 = graphics;
                int y = x;
                int x2 = 30;
                String[] helps2 = helps;
                Game value = this;
                int i = 0;
                while (i < helps2.length) {
                    // Clips by hand: only lines whose y falls between 40 and 300 - tickCharHeight
                    // are drawn.
                    if (y + i * value.tickCharHeight >= 40 && y + i * value.tickCharHeight <= 300 - value.tickCharHeight) {
                        for (int j = 0; j < helps2[i].length(); j++) {
                            // Except in the last three lines, a lowercase letter is drawn as an
                            // icon from the 12-frame toolImg strip ('c' with width 192 reads from
                            // x 32), uppercase letters draw nothing, and other characters are
                            // drawn at a fixed pitch of tickCharWidth.
                            if (helps2[i].charAt(j) >= 'a' && helps2[i].charAt(j) <= 'z' && i < helps2.length - 3) {
                                GameUtils.drawClipped(graphics2, value.toolImg, 30, y + i * value.tickCharHeight, (helps2[i].charAt(j) - 97) * value.toolImg.getWidth() / 12, 0, value.toolImg.getWidth() / 12, value.toolImg.getHeight());
                            } else if (helps2[i].charAt(j) >= 'A' && helps2[i].charAt(j) <= 'Z' && i < helps2.length - 3) {
                            } else {
                                graphics2.drawChar(helps2[i].charAt(j), x2 + j * value.tickCharWidth, y + i * value.tickCharHeight, 0);
                            }
                        }
                    }
                    i++;
                }
                break;
            }
            case 6: {
                this.drawStageScreen(graphics);
                break;
            }
            case 7: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(startImg, 0, 0, 0);
                switch (animStep) {
                    case 1:
                        this.drawSlots((byte) 7, graphics);
                        GameUtils.drawClipped(graphics, spriteImg, baseX - spriteImg.getWidth() / 6 - frameIndex, baseY - frameIndex, frameIndex * (spriteImg.getWidth() / 13), 0, spriteImg.getWidth() / 12, spriteImg.getHeight());
                        break;
                    case 2:
                        this.drawSlots((byte) 7, graphics);
                        GameUtils.drawClipped(graphics, spriteImg, baseX - spriteImg.getWidth() / 6 - frameIndex, baseY - frameIndex, frameIndex * (spriteImg.getWidth() / 13), 0, spriteImg.getWidth() / 12, spriteImg.getHeight());
                        GameUtils.drawClipped(graphics, lightImg, baseX - spriteImg.getWidth() / 6 - frameIndex - 2, baseY - frameIndex - 2, frameIndex * (lightImg.getWidth() >> 1), 0, lightImg.getWidth() / 2, lightImg.getHeight());
                        break;
                    case 3:
                        this.drawSlots((byte) 7, graphics);
                        if ((effectFrame / 6) - 1 <= 3) {
                            GameUtils.drawClipped(graphics, attackImg, baseX + (effectFrame / 4) * 12, baseY, Sprite.frameOffset(Monster.attackWidth, effectFrame / 6), 0, Monster.attackWidth[effectFrame / 8], 16);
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
                GameUtils.drawClipped(graphics, startImg, 0, 0, 0, 0, startImg.getWidth(), startImg.getHeight());
                // Floor tile count: with tileSize 16, (240 - 64) >> 4 = 11 tiles starting at x 32,
                // each copied from source x 4 * tileSize.
                int count = (240 - (4 * GameMap.tileSize)) >> 4;
                for (int i = 0; i < count; i++) {
                    GameUtils.drawClipped(graphics, bk, (GameMap.tileSize << 1) + i * GameMap.tileSize, 210, 4 * GameMap.tileSize, 0, GameMap.tileSize, GameMap.tileSize);
                }
                // Source x comes from Sprite.frameOffset over Hero.frameWidths, and the width from
                // the same table, so hero frames can differ in width.
                GameUtils.drawClipped(graphics, bipImg, s, 185, Sprite.frameOffset(Hero.frameWidths, frameIndex), 0, Hero.frameWidths[frameIndex], bipImg.getHeight());
                // The bomb is drawn one tile to the left of the hero.
                GameUtils.drawClipped(graphics, spriteImg, s - GameMap.tileSize, 194, bombFrames[frameIndex - 4] << 4, 0, 16, spriteImg.getHeight());
                // frameIndex % 2 alternates between the two glow frames while lightOffsets moves
                // the glow around the bomb.
                GameUtils.drawClipped(graphics, lightImg, s - GameMap.tileSize + lightOffsets[frameIndex - 4][0], 194 + lightOffsets[frameIndex - 4][1], frameIndex % 2 * (lightImg.getWidth() >> 1), 0, lightImg.getWidth() / 2, lightImg.getHeight());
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
                drawStageScreen(graphics);
                break;
            case 11: {
                Graphics g = graphics;
                Game game = this;
                try {
                    // Any failure while drawing the background images is ignored, so the dialog
                    // text is still drawn.
                    g.drawImage(game.dialogBgImg, 0, 0, 0);
                    g.drawImage(game.upImg, 0, 320 - 4 * game.tickCharHeight, 36);
                } catch (Exception ignored) {
                }
                // The box starts five rows above the bottom, and the clip keeps the typed text
                // inside the box area.
                int y = 320 - 5 * game.tickCharHeight;
                g.setColor(16777215);
                g.drawRect(1, y, 238, 4 * game.tickCharHeight - 2);
                g.setClip(1, y, 238, 5 * game.tickCharHeight);
                // While progress is pending, a fixed line is shown and paint returns before any
                // typing or soft-key reset.
                if (game.progress.isPending()) {
                    g.drawString("\u4f60\u8981\u575a\u6301\u54e6\uff0c\u6211\u8fd8\u7b49\u4f60\u6551\u6211\u5462\uff01", 120, y, 17);
                    g.setColor(16776960);
                    g.drawString("\u590d\u6d3b", 1, 319, 36);
                    return;
                }
                // Lines before lineIndex are drawn in full; the current line is drawn only up to
                // charIndex characters.
                for (int i = 0; i < game.lineIndex + 1; i++) {
                    if (i > 0) {
                        for (int j = 0; j < game.lineIndex; j++) {
                            for (int k = 0; k < game.descTexts[game.frameIndex][j].length(); k++) {
                                g.drawChar(game.descTexts[game.frameIndex][j].charAt(k), k * game.tickCharWidth + 2, 320 - game.visibleLines * game.tickCharHeight + j * game.tickCharHeight, 0);
                            }
                        }
                    }
                    if (i == game.lineIndex) {
                        for (int j = 0; j < game.charIndex; j++) {
                            g.drawChar(game.descTexts[game.frameIndex][i].charAt(j), j * game.tickCharWidth + 2, 320 - game.visibleLines * game.tickCharHeight + game.lineIndex * game.tickCharHeight, 0);
                        }
                    }
                }
                // types the text out one character every other frame, then holds each page for 40 steps
                if (frameCount % 2 == 0) {
                    // Typing advances only while tick is 0 and lines remain. charIndex must reach
                    // length + 1 to move on, which adds one idle step per line, e.g. a 3-character
                    // line shows at 1, 2 and 3, then wraps at 4.
                    if (game.tick == 0 && game.lineIndex != game.descTexts[game.frameIndex].length) {
                        game.charIndex++;
                        if (game.charIndex == game.descTexts[game.frameIndex][game.lineIndex].length() + 1) {
                            game.lineIndex++;
                            game.charIndex = 0;
                        }
                    }
                    // Once every line is typed, tick counts to 40 steps (80 frames, since only
                    // even frames count), then the next page starts.
                    if (game.lineIndex == game.descTexts[game.frameIndex].length) {
                        game.tick++;
                        if (game.tick == 40) {
                            game.lineIndex = 0;
                            game.frameIndex++;
                            game.visibleLines = 5;
                            game.tick = 0;
                            // After the last page, everything resets to page 0 and paint returns
                            // before drawing the soft-key label.
                            if (game.frameIndex == game.descTexts.length) {
                                game.frameIndex = 0;
                                game.tick = 0;
                                game.lineIndex = 0;
                                game.charIndex = 0;
                                game.visibleLines = 5;
                                return;
                            }
                            // Page 1 opens with its last line one character short of complete, so
                            // it appears almost at once.
                            if (game.frameIndex == 1) {
                                game.lineIndex = game.descTexts[game.frameIndex].length - 1;
                                game.charIndex = game.descTexts[game.frameIndex][game.lineIndex].length() - 1;
                            }
                        }
                    } else if (game.lineIndex > 2 && game.charIndex == 0) {
                        game.visibleLines++;
                    }
                }
                // The full-screen clip is restored before the soft-key label is drawn.
                g.setClip(0, 0, 240, 320);
                g.setColor(16776960);
                // Anchor 36 is BOTTOM|LEFT, so the label sits in the bottom-left corner.
                g.drawString("\u590d\u6d3b", 1, 319, 36);
                break;
            }
            case 12:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(startImg, 0, 0, 0);
                graphics.drawImage(frameImg, 15, 30, 0);
                GameUtils.drawClipped(graphics, titleImg, (240 - titleImg.getWidth()) / 2, 20, 0, 150, 51, 15);
                this.drawMenuBorder(graphics);
                this.drawMenuKeys(graphics);
                // Values 1 to 5 outline five bars; bar i sits at x 90 + 10i and is 5i pixels tall.
                switch (this.selectControl) {
                    case 0:
                        GameUtils.drawClipped(graphics, btnImg, 106, 160, 140, 0, 28, 13);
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
                switch (this.selectControl) {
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
                Graphics g = graphics;
                Game game = this;
                // The panel is 162x110 at (40,100), and the clip confines the text to it.
                g.drawImage(game.panelImg, 40, 100, 0);
                g.setClip(40, 100, 162, 110);
                // An itemIndex outside 2 to 11 leaves itemName null.
                if (game.itemIndex != -1) {
                    String itemName = null;
                    switch (game.itemIndex) {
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
                    GameUtils.drawClipped(g, game.toolImg, 48, 105, game.itemIndex * 16, 0, 16, 16);
                    g.setColor(16776960);
                    g.drawString(itemName, 67, 102, 0);
                    game.drawLines(game.statusList, 48, 102 + game.tickCharHeight, g);
                } else {
                    g.setColor(16776960);
                    switch (game.activeSlot) {
                        case 14:
                        case 23:
                        case 28:
                            // On even frames both copies move up 1 pixel. A copy that passes 105 -
                            // h*(n+1) jumps to 105 + h*(n+1), where n is the line count, e.g. n 3
                            // and h 16 give a range of 41 to 169.
                            if (frameCount % 2 == 0) {
                                game.scrollY1--;
                                if (game.scrollY1 < 105 - game.tickCharHeight * (game.statusList.length + 1)) {
                                    game.scrollY1 = 105 + game.tickCharHeight * (game.statusList.length + 1);
                                }
                                game.scrollY2 = --game.scrollY2 < 105 - game.tickCharHeight * (game.statusList.length + 1) ? 105 + game.tickCharHeight * (game.statusList.length + 1) : game.scrollY2;
                            }
                            // Marks the hint as shown once the first copy's bottom line is above y
                            // 201.
                            if (game.scrollY1 + game.statusList.length * game.tickCharHeight < 201) {
                                game.hintShown = true;
                            }
                            // Both copies are drawn each frame, so one covers the gap the other
                            // leaves.
                            game.drawLines(game.statusList, 48, game.scrollY1 + 5, g);
                            game.drawLines(game.statusList, 48, game.scrollY2 + 5, g);
                            break;
                        default:
                            // Other slots show the status text fixed at the top of the panel.
                            game.drawLines(game.statusList, 48, 105, g);
                            break;
                    }
                }
                g.setClip(0, 0, 240, 320);
                g.setColor(16777215);
                switch (showTick) {
                    case -5:
                    case -4:
                    case -3:
                    case -2:
                    case -1:
                    case 0:
                        // The yes/no bar image is anchored at its bottom-left at the screen's
                        // bottom edge.
                        g.drawImage(game.loadImg[3], 0, 320, 36);
                        g.drawString("\u662f", 2, 318, 36);
                        // Anchor 40 is BOTTOM|RIGHT, putting this label in the right corner.
                        g.drawString("\u5426", 238, 318, 40);
                        break;
                    default:
                        game.drawHud(g);
                        break;
                }
                break;
            }
            case 15: {
                graphics.drawImage(startImg, 0, 0, 0);
                graphics.drawImage(frameImg, 15, 30, 0);
                // The clip limits the list to six rows from listLayout[0].
                graphics.setClip(0, listLayout[0], 240, 6 * tickCharHeight);
                graphics.setColor(16777215);
                for (int i = 0; i < ((Object[]) null).length; i++) {
                    if (tick + listOffset > 5) {
                        graphics.drawString(null, 120, listLayout[1] + (i - tick + 6 - 1 + listOffset) * tickCharHeight, 17);
                    } else {
                        graphics.drawString(null, 120, listLayout[1] + (i + listOffset) * tickCharHeight, 17);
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
                String[] strings2 = GameUtils.wrapText(font, help[tick] + statusText, 195);
                graphics.setColor(16777215);
                // textScroll grows by one per frame and the text moves at half that rate; past 2 *
                // lines * height it resets to -30, e.g. 5 lines at 16 pixels reset after 160
                // steps, an 80-pixel rise.
                textScroll = ++textScroll > (strings2.length << 1) * tickCharHeight ? -30 : textScroll;
                for (int i = 0; i < strings2.length; i++) {
                    // A line that is exactly "@" is skipped, leaving a blank row.
                    if (!strings2[i].equals("@")) {
                        graphics.drawString(strings2[i], 30, listLayout[2] + i * tickCharHeight + 3 - textScroll / 2, 0);
                    }
                }
                drawMenuBorder(graphics);
                drawMenuKeys(graphics);
                GameUtils.drawClipped(graphics, titleImg, 94, 20, 0, 105, 51, 15);
                graphics.setClip(0, 0, 240, 320);
                break;
            }
            case 16:
                this.drawSelectScreen(graphics);
                break;
            case 17: {
                Graphics g = graphics;
                Game game = this;
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(game.loadImg[3], 0, 0, 0);
                g.drawImage(game.imgBtX, 85, 115, 0);
                g.drawImage(game.loadImg[2], 0, 50, 0);
                game.drawDigits(50, 57, game.limit, g);
                // Left edge of the right-aligned stat icons.
                int right = 240 - game.loadImg[0].getWidth();
                GameUtils.drawRegionFrame(g, game.loadImg[0], right, 35, 0, 0, game.loadImg[0].getWidth(), game.loadImg[0].getHeight(), 2);
                GameUtils.drawRegionFrame(g, game.loadImg[0], right, 100, 0, 0, game.loadImg[0].getWidth(), game.loadImg[0].getHeight(), 2);
                GameUtils.drawRegionFrame(g, game.loadImg[0], right, 165, 0, 0, game.loadImg[0].getWidth(), game.loadImg[0].getHeight(), 2);
                g.setColor(15115585);
                g.drawRect(0, 220, 239, 99);
                game.drawDigits(right + 23, 49, game.barrierCounts[0], g);
                game.drawDigits(right + 23, 114, game.barrierCounts[1], g);
                game.drawDigits(right + 23, 179, game.barrierCounts[2], g);
                g.setColor(16776960);
                // Each bar ends at x 217 and grows 9 pixels per point to the left (the middle bar
                // 4.5), e.g. a count of 3 starts it at right + 20.
                g.drawLine(right + 47 - (game.barrierCounts[0] * 9), 65, 217, 65);
                g.drawString("\u6570\u91cf", right - 35, 47, 0);
                g.drawLine(right + 47 - (game.barrierCounts[1] * 9 / 2), 130, 217, 130);
                g.drawString("\u5a01\u529b", right - 35, 112, 0);
                g.drawLine(right + 47 - (game.barrierCounts[2] * 9), 196, 217, 196);
                g.drawString("\u901f\u5ea6", right - 35, 177, 0);
                g.drawString("\u6280\u80fd\u70b9\uff1a", 0, 26, 20);
                // Shift binds weaker than minus, so this is (240 - width) / 2, which centres the
                // title.
                GameUtils.drawClipped(g, game.titleImg, 240 - game.titleImg.getWidth() >> 1, 5, 0, 120, 51, 15);
                g.setColor(15115585);
                // Brackets the selected stat row (tick 0 to 2).
                switch (game.tick) {
                    case 0:
                        g.drawLine(98, 40, 98, 127);
                        g.drawLine(98, 40, 210, 40);
                        break;
                    case 1:
                        g.drawLine(127, 105, 127, 132);
                        g.drawLine(127, 105, 210, 105);
                        break;
                    case 2:
                        g.drawLine(120, 170, 210, 170);
                        break;
                }
                g.setColor(16777215);
                g.drawString(statLabels[game.tick], 10, 230, 20);
                g.setColor(16777215);
                // Marquee: the x moves left one pixel per frame and jumps back to 180 once the
                // text's width has fully passed x 0.
                game.frameIndex = --game.frameIndex < -font.stringWidth(hintTexts[game.tick]) ? 180
                        : game.frameIndex;
                g.drawString(hintTexts[game.tick], game.frameIndex, 260, 17);
                game.drawMenuKeys(g);
                break;
            }
            case 18: {
                Graphics g = graphics;
                Game game = this;
                g.drawImage(game.startImg, 0, 0, 0);
                // Every 4 ticks the row loses one tile from the left and the attack sprite moves
                // one 16-pixel column, e.g. tick 9 draws 7 tiles and the sprite at x 80 on frame
                // 1.
                for (int i = 0; i < 9 - (game.tick >> 2); i++) {
                    // Reads as (i + tick / 4) << 4, since shift binds weaker than plus.
                    GameUtils.drawClipped(g, game.bk, 48 + (i + game.tick / 4 << 4), 207, 64, 0, 16, 16);
                }
                GameUtils.drawClipped(g, game.attackImg, 48 + (game.tick / 4 << 4), 207, Sprite.frameOffset(Monster.attackWidth, game.tick % 4), 0, Monster.attackWidth[game.tick % 4], 16);
                // Wrapped to 144 pixels to fit between the row's margins.
                String[] strings3 = GameUtils.wrapText(font, game.description, 144);
                g.setColor(16776960);
                for (int i = 0; i < strings3.length; i++) {
                    GameUtils.drawOutlinedText(g, strings3[i], 255, 255, 255, 0, 0, 0, 48, 320 - (4 * game.tickCharHeight) + i * game.tickCharHeight, 0);
                }
                break;
            }
            case 19:
                graphics.drawImage(startImg, 0, 0, 0);
                graphics.setColor(16777215);
                // Anchor 65 is BASELINE|HCENTER.
                graphics.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", 120, 140, 65);
                graphics.drawString("\u662f", 1, 319, 36);
                graphics.drawString("\u5426", 239, 319, 40);
                break;
            case 20: {
                Graphics g = graphics;
                Game game = this;
                try {
                    drawWorld(g);
                    game.drawDrops(g);
                    // One slot per non-null enemy and per monster, plus one more, plus one for the
                    // boss when present; sortSprites fills the array and the sprites draw in that
                    // order.
                    Sprite[] instances = new Sprite[boss != null ? 2 + GameUtils.countNonNull(sprites) + monsters.size() : 1 + GameUtils.countNonNull(sprites) + monsters.size()];
                    game.sortSprites(instances);
                    for (int i = 0; i < instances.length; i++) {
                        instances[i].draw(g);
                    }
                    game.drawHud(g);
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

}
