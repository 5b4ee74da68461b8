/*
 * Draws every screen of the game on a fixed 176 by 208 canvas, choosing the screen from the static
 * screenState and, inside some screens, from phase, volumeLevel, nextScreen or itemType. Many
 * screens animate inside paint itself: counters such as menuIndex, pageIndex, charIndex,
 * infoScroll and blinkCounter change on each repaint, often only on repaints where the shared
 * static tick is even, so animation speed follows the repaint rate. The same fields, mainly
 * menuIndex and pageIndex, mean different things on different screens, so whatever switches
 * screens must leave them in the range the new screen indexes with. The splash states -3, -2 and
 * -1 move forward through changeScreen until state 1 is reached.
 */
package game;

import core.GameData;
import core.GameUtil;
import input.KeyInput;
import enemy.Actor;
import enemy.Sprite;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import ui.CommandlessCanvas;

// Game canvas; paint draws the screen selected by screenState.
public final class GameCanvas
extends CommandlessCanvas
implements Runnable {
    private int menuIndex;
    /**
     * Screen selector read by paint; it is static, so all instances share one current screen.
     */
    private static byte screenState;
    /**
     * Chooses the soft-key row on screen 14: values 0 to -5 draw the two text labels, any other
     * value draws a region of commandImage instead.
     */
    private static byte nextScreen;
    public static Font font;
    private Image commandImage;
    private Image coverImage;
    private Image menuBackground;
    private Image toolImage;
    public Image bombImage;
    public Image lightImage;
    public Image blastImage;
    private Image mapImage;
    private Image backgroundImage;
    private Image background;
    private Image girlImage;
    private Image skillImage;
    /**
     * Indexed 0, 2 and 3 by the drawing code; slot 3 is the bottom bar on screen 14 and the top
     * image on screen 17.
     */
    private Image[] buttonImages = new Image[4];
    private byte animTick;
    /**
     * Sub-state of screen 7, picking which bomb, light and blast drawing is shown.
     */
    private byte phase;
    private int lineHeight;
    private int charWidth;
    /**
     * Reused per screen: bomb frame and offset on screens 4 and 7, frame index plus four on screen
     * 9, dialogue page on screen 11, and the x position of the scrolling text on screen 17.
     */
    private int pageIndex;
    private static int anchorY;
    private static int anchorX;
    public GameData gameData;
    /**
     * Position of the command image on screen 14: elements 0 and 1 are used as x and y, each
     * nudged by 2 pixels.
     */
    private int[] buttonPos = new int[]{2, 193, 146};
    /**
     * Shared frame counter; several screens advance their animation only when it is even.
     */
    public static int tick;
    /**
     * When set, screen 2 draws the extra panel after the frame.
     */
    public static boolean tutorialActive;
    private String[] helpLines;
    private int scrollTop;
    private int scrollBottom;
    private byte messageId;
    private boolean textDone;
    private String[] itemLines;
    /**
     * Counts up on every paint of screen 3 and drives the five-on, five-off blink of the prompt.
     */
    private static int blinkCounter;
    /**
     * Bomb sprite columns for screen 9, indexed by pageIndex minus 4, so pageIndex must stay
     * within 4 to 7 there.
     */
    private byte[] frameIndexes = new byte[]{1, 4, 3, 2};
    /**
     * Light sprite offsets from the bomb position on screen 9; with a 16 pixel bomb they place the
     * light at the four corners in turn.
     */
    private byte[][] frameOffsets = new byte[][]{{-5, -5}, {11, -5}, {11, 11}, {-5, 11}};
    /**
     * Dialogue text for screen 11, indexed as [page][line]; each line is typed out one character
     * at a time.
     */
    private String[][] dialogLines;
    private int lineIndex;
    private int charIndex;
    /**
     * How many line heights above the bottom edge the first dialogue line starts; it grows as text
     * fills the box, so earlier lines move up.
     */
    private byte lineOffset = 4;
    /**
     * Screen 15 layout: [0] top of the list clip and cursor, [1] first list text row, [2] top of
     * the info box.
     */
    private int[] layoutY = new int[]{36, 37, 110};
    /**
     * Added to menuIndex to get the cursor row on screen 15; only four rows fit, so rows past 3
     * keep the cursor pinned on row 3.
     */
    private byte cursorShift = 0;
    /**
     * Scroll position of the screen 15 info text; the text is drawn infoScroll / 2 pixels higher.
     */
    private int infoScroll;
    /**
     * Volume on screen 12, from 0 to 5; 0 draws a command image region in place of the bars.
     */
    private byte volumeLevel;
    private String hintText;
    private String infoText;
    /**
     * Three upgrade levels shown on screen 17, drawn as digits and as bars that extend left from x
     * 167.
     */
    private byte[] abilityValues = new byte[3];
    private byte skillPoints;
    /**
     * Item shown on screen 14; -1 means plain text from itemLines is shown without an icon.
     */
    private byte itemType;
    /**
     * Three labels for screen 17, picked by menuIndex 0 to 2.
     */
    private static String[] itemNames;

    static {
        // Static defaults are set here, so every new canvas begins with tick, the blink counter
        // and tutorialActive cleared.
        tick = 0;
        itemNames = new String[]{"\u643A\u5F39\u5668", "\u70B8\u5F39\u6539\u9020", "\u901F\u5EA6"};
        blinkCounter = 0;
        tutorialActive = false;
    }

    /**
     * Runs once per repaint and, besides drawing, advances the animation counters of the active
     * screen, so a screen drawn twice moves on twice. Clip regions set by a case are reset to the
     * full screen before most cases return.
     */
    @Override
    public final void paint(Graphics graphics) {
        graphics.setFont(font);
        switch (screenState) {
            case 2: {
                try {
                    // Failures while drawing the play screen are caught and dropped, so that frame
                    // shows only what was drawn before the exception.
                    this.renderFrame(graphics);
                    if (!tutorialActive) break;
                    this.drawPanel(graphics);
                }
                catch (Exception exception) {}
                break;
            }
            case 5: {
                graphics.setColor(15115585);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(this.backgroundImage, 15, 30, 0);
                this.drawButtons(graphics);
                // The title is cut from menuBackground as a 51 by 15 region at source y 45 and
                // centred horizontally; other screens take titles from the same image at y 90, 105
                // and 135.
                GameUtil.drawRegion(graphics, this.menuBackground, (176 - this.menuBackground.getWidth()) / 2, 20, 0, 45, 51, 15);
                this.drawOrnaments(graphics);
                String[] lines = this.helpLines;
                // menuIndex here is a scroll offset in lines: each unit moves the whole help text
                // down one line height from y 40.
                int top = 40 + this.menuIndex * this.lineHeight;
                graphics.setClip(23, 40, 130, 138);
                // lowercase letters stand for icons; uppercase letters are skipped outside the last three lines
                for (int i = 0; i < lines.length; i++) {
                    // Only lines whose top lies between 40 and 180 minus one line height are
                    // drawn, so each line is either drawn in full or skipped inside the 40 to 178
                    // clip band.
                    if (top + i * this.lineHeight >= 40 && top + i * this.lineHeight <= 180 - this.lineHeight) {
                        for (int j = 0; j < lines[i].length(); j++) {
                            // toolImage holds 12 icons of equal width; the letter picks the
                            // column, e.g. 'c' gives column 2 at source x 2 * width / 12. The icon
                            // is always drawn at x 30, the start of the line, whatever the
                            // letter's position.
                            if (lines[i].charAt(j) >= 'a' && lines[i].charAt(j) <= 'z' && i < lines.length - 3) {
                                GameUtil.drawRegion(graphics, this.toolImage, 30, top + i * this.lineHeight, (lines[i].charAt(j) - 97) * this.toolImage.getWidth() / 12, 0, this.toolImage.getWidth() / 12, this.toolImage.getHeight());
                            } else if (lines[i].charAt(j) < 'A' || lines[i].charAt(j) > 'Z' || i >= lines.length - 3) {
                                graphics.drawChar(lines[i].charAt(j), 30 + j * this.charWidth, top + i * this.lineHeight, 0);
                            }
                        }
                    }
                }
                // Restores the full-screen clip so later drawing is not cut to the help area.
                graphics.setClip(0, 0, 176, 208);
                break;
            }
            case 6: {
                this.drawScroll(graphics);
                break;
            }
            case 7: {
                // Both images are loaded on first use and kept, so the first paint of this screen
                // also does the loading.
                if (this.menuBackground == null) {
                    this.menuBackground = GameUtil.loadImage("/png/menu/menu.png");
                }
                if (this.commandImage == null) {
                    this.commandImage = GameUtil.loadImage("/png/command.png");
                }
                graphics.setColor(15115585);
                graphics.fillRect(0, 0, 176, 208);
                switch (this.phase) {
                    case 1: {
                        this.drawSlots((byte)7, graphics);
                        GameUtil.drawRegion(graphics, this.bombImage, anchorX - this.bombImage.getWidth() / 6 - this.pageIndex, anchorY - this.pageIndex, this.pageIndex * (this.bombImage.getWidth() / 12), 0, this.bombImage.getWidth() / 12, this.bombImage.getHeight());
                        break;
                    }
                    case 2: {
                        this.drawSlots((byte)7, graphics);
                        GameUtil.drawRegion(graphics, this.bombImage, anchorX - this.bombImage.getWidth() / 6 - this.pageIndex, anchorY - this.pageIndex, this.pageIndex * (this.bombImage.getWidth() / 12), 0, this.bombImage.getWidth() / 12, this.bombImage.getHeight());
                        // The light image has two frames side by side; pageIndex picks the frame
                        // and moves it 2 pixels further up and left than the bomb.
                        GameUtil.drawRegion(graphics, this.lightImage, anchorX - this.bombImage.getWidth() / 6 - this.pageIndex - 2, anchorY - this.pageIndex - 2, this.pageIndex * (this.lightImage.getWidth() >> 1), 0, this.lightImage.getWidth() / 2, this.lightImage.getHeight());
                        break;
                    }
                    case 3: {
                        this.drawSlots((byte)7, graphics);
                        // The blast is drawn only while animTick / 5 is at most 3, i.e. for
                        // animTick 0 to 19; after that only the slots remain.
                        if (this.animTick / 5 <= 3) {
                            GameUtil.drawRegion(graphics, this.blastImage, anchorX + this.animTick / 4 * 12, anchorY, Sprite.offsetOf(Actor.frameWidths, this.animTick / 6), 0, Actor.frameWidths[this.animTick / 6], 16);
                        }
                    }
                }
                break;
            }
            case 4: {
                graphics.setColor(15115585);
                graphics.fillRect(0, 0, 176, 208);
                this.drawSlots((byte)4, graphics);
                // Bomb frame pageIndex is taken from a strip of 12 equal frames, and the sprite
                // moves up and left by one pixel per frame step.
                GameUtil.drawRegion(graphics, this.bombImage, anchorX - this.bombImage.getWidth() / 6 - this.pageIndex, anchorY - this.pageIndex, this.pageIndex * (this.bombImage.getWidth() / 12), 0, this.bombImage.getWidth() / 12, this.bombImage.getHeight());
                GameUtil.drawRegion(graphics, this.lightImage, anchorX - this.bombImage.getWidth() / 6 - this.pageIndex - 2, anchorY - this.pageIndex - 2, this.pageIndex * (this.lightImage.getWidth() >> 1), 0, this.lightImage.getWidth() / 2, this.lightImage.getHeight());
                break;
            }
            case 3: {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(this.coverImage, 0, 0, 0);
                // The prompt shows on 5 of every 10 paints; the post-increment means the first
                // paint, with blinkCounter at 0, shows it.
                if (blinkCounter++ % 10 < 5) {
                    graphics.setColor(0);
                    // Anchor 17 is TOP plus HCENTER, so the text is centred on x 88, the middle of
                    // the 176 pixel width.
                    graphics.drawString("\u6309\u4EFB\u610F\u952E\u7EE7\u7EED", 88, 188, 17);
                }
                break;
            }
            case 10: {
                try {
                    // Same drawing as screen 6, but failures here are caught and dropped.
                    this.drawScroll(graphics);
                }
                catch (Exception exception) {}
                break;
            }
            case 9: {
                // Number of ground tiles: subtraction binds tighter than the shift, so with
                // tileSize 16 this is (176 - 64) >> 4 = 7 tiles, starting two tiles in from the
                // left.
                int tileCount = 176 - 4 * GameConfig.tileSize >> 4;
                // The bomb's x moves 2 pixels per menuIndex step from 30, e.g. menuIndex 10 puts
                // the bomb's left edge at 50 - tileSize.
                short bombX = (short)((this.menuIndex << 1) + 30);
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(15115585);
                graphics.fillRect(0, 0, 176, 208);
                int i = 0;
                while (i < tileCount) {
                    if (this.mapImage != null) {
                        // Every ground tile uses source column 4 of mapImage; the row is skipped
                        // when mapImage has not been loaded.
                        GameUtil.drawRegion(graphics, this.mapImage, i * GameConfig.tileSize + (GameConfig.tileSize << 1), 142, 4 * GameConfig.tileSize, 0, GameConfig.tileSize, GameConfig.tileSize);
                    }
                    ++i;
                }
                // The bomb frame column comes from frameIndexes times 16, so pageIndex 4 draws
                // frame 1 at source x 16.
                GameUtil.drawRegion(graphics, this.bombImage, bombX - GameConfig.tileSize, 126, this.frameIndexes[this.pageIndex - 4] << 4, 0, 16, this.bombImage.getHeight());
                // The light alternates between its two frames as pageIndex goes between odd and
                // even, and frameOffsets moves it to the next corner of the bomb.
                GameUtil.drawRegion(graphics, this.lightImage, bombX - GameConfig.tileSize + this.frameOffsets[this.pageIndex - 4][0], 126 + this.frameOffsets[this.pageIndex - 4][1], this.pageIndex % 2 * (this.lightImage.getWidth() >> 1), 0, this.lightImage.getWidth() / 2, this.lightImage.getHeight());
                // The hint is wrapped to 112 pixels, and the lines start three line heights above
                // the bottom edge, so at most three lines fit on screen.
                String[] hintLines = GameUtil.wrapText(font, this.hintText, 112);
                graphics.setColor(0xFFFF00);
                i = 0;
                while (i < hintLines.length) {
                    GameUtil.drawBorderedString(graphics, hintLines[i], 255, 255, 255, 0, 0, 0, GameConfig.tileSize << 1, 208 - 3 * this.lineHeight + i * this.lineHeight, 0);
                    ++i;
                }
                break;
            }
            case 11: {
                graphics.drawImage(this.background, 0, 0, 0);
                // Anchor 36 is BOTTOM plus LEFT, so the picture's bottom edge sits on the top of
                // the five-line text area.
                graphics.drawImage(this.girlImage, 0, 208 - 5 * this.lineHeight, 36);
                int boxTop = 208 - 5 * this.lineHeight;
                graphics.setColor(0xFFFFFF);
                graphics.drawRect(1, boxTop, 174, 3 * this.lineHeight + this.lineHeight - 2);
                // The clip keeps typed dialogue inside the five-line area at the bottom, including
                // lines that lineOffset has moved above the box.
                graphics.setClip(1, boxTop, 176, 5 * this.lineHeight);
                // While a rescue is pending, two fixed lines are shown in place of the typed
                // dialogue and no dialogue counters advance.
                if (this.gameData.isRescuePending()) {
                    graphics.drawString("\u4F60\u8981\u575A\u6301\u54E6\uFF0C\u6211\u8FD8\u7B49", 88, boxTop, 17);
                    graphics.drawString("\u4F60\u6551\u6211\u5462\uFF01", 88, this.lineHeight + boxTop, 17);
                    graphics.setColor(0xFFFF00);
                    graphics.drawString("\u590D\u6D3B", 1, 207, 36);
                    break;
                }
                int line = 0;
                while (line < this.lineIndex + 1) {
                    if (line > 0) {
                        int prev = 0;
                        while (prev < this.lineIndex) {
                            int c = 0;
                            while (c < this.dialogLines[this.pageIndex][prev].length()) {
                                // Each character sits in a fixed-width cell of charWidth, starting
                                // 2 pixels from the left; line n is drawn lineOffset - n line
                                // heights above the bottom.
                                graphics.drawChar(this.dialogLines[this.pageIndex][prev].charAt(c), c * this.charWidth + 2, 208 - this.lineOffset * this.lineHeight + prev * this.lineHeight, 0);
                                ++c;
                            }
                            ++prev;
                        }
                    }
                    if (line == this.lineIndex) {
                        int c = 0;
                        while (c < this.charIndex) {
                            graphics.drawChar(this.dialogLines[this.pageIndex][line].charAt(c), c * this.charWidth + 2, 208 - this.lineOffset * this.lineHeight + this.lineIndex * this.lineHeight, 0);
                            ++c;
                        }
                    }
                    ++line;
                }
                // Typing moves forward one character on paints where tick is even, and only while
                // menuIndex, used here as a hold counter, is still 0.
                if (tick % 2 == 0) {
                    if (this.menuIndex == 0 && this.lineIndex != this.dialogLines[this.pageIndex].length) {
                        ++this.charIndex;
                        // charIndex runs one past the line length, so a finished line stays on
                        // screen for one extra step before the next line begins.
                        if (this.charIndex == this.dialogLines[this.pageIndex][this.lineIndex].length() + 1) {
                            ++this.lineIndex;
                            this.charIndex = 0;
                        }
                    }
                    // After the last line is typed, menuIndex counts 40 even-tick steps before the
                    // page turns.
                    if (this.lineIndex == this.dialogLines[this.pageIndex].length) {
                        ++this.menuIndex;
                        if (this.menuIndex == 40) {
                            this.lineIndex = 0;
                            ++this.pageIndex;
                            this.lineOffset = 5;
                            this.menuIndex = 0;
                            // After the last page all counters go back to zero with lineOffset 5,
                            // so the dialogue loops from page 0.
                            if (this.pageIndex == this.dialogLines.length) {
                                this.charIndex = 0;
                                this.lineIndex = 0;
                                this.pageIndex = 0;
                                this.menuIndex = 0;
                                this.lineOffset = 5;
                                break;
                            }
                            // Page 1 opens almost fully typed: its last line is current with one
                            // character left to show.
                            if (this.pageIndex == 1) {
                                this.lineIndex = this.dialogLines[this.pageIndex].length - 1;
                                this.charIndex = this.dialogLines[this.pageIndex][this.lineIndex].length() - 1;
                            }
                        }
                    } else if (this.lineIndex > 2 && this.charIndex == 0) {
                        ++this.lineOffset;
                    }
                }
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0xFFFF00);
                graphics.drawString("\u590D\u6D3B", 1, 207, 36);
                break;
            }
            case 12: {
                graphics.setColor(15115585);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(this.backgroundImage, 15, 30, 0);
                // Same layout as the help screen, with the title taken from source y 135 of
                // menuBackground.
                GameUtil.drawRegion(graphics, this.menuBackground, (176 - this.menuBackground.getWidth()) / 2, 20, 0, 135, 51, 15);
                this.drawOrnaments(graphics);
                this.drawButtons(graphics);
                switch (this.volumeLevel) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    // Volumes 1 to 5 all draw five outlined bars, bar n at x 58 + 10n and n * 5
                    // pixels tall, all standing on y 124.
                    case 5: {
                        graphics.setColor(0xFFFFFF);
                        int n = 1;
                        while (n < 6) {
                            graphics.drawRect(58 + n * 10, 124 - n * 5, 2, n * 5);
                            ++n;
                        }
                        break;
                    }
                    case 0: {
                        GameUtil.drawRegion(graphics, this.commandImage, 74, 104, 140, 0, 28, 13);
                    }
                }
                // Cases fall through on purpose: a level fills its own bar and every lower one,
                // e.g. volume 3 fills the bars at x 89, 79 and 69.
                switch (this.volumeLevel) {
                    case 5: {
                        graphics.setColor(0xFF0000);
                        graphics.fillRect(109, 100, 1, 24);
                    }
                    case 4: {
                        graphics.setColor(0xFFFF00);
                        graphics.fillRect(99, 105, 1, 19);
                    }
                    case 3: {
                        graphics.setColor(0xFFFF00);
                        graphics.fillRect(89, 110, 1, 14);
                    }
                    case 2: {
                        graphics.setColor(65535);
                        graphics.fillRect(79, 115, 2, 9);
                    }
                    case 1: {
                        graphics.setColor(19, 122, 236);
                        graphics.fillRect(69, 120, 1, 4);
                        break;
                    }
                }
                break;
            }
            case 14: {
                graphics.setColor(0xFFFFFF);
                graphics.drawRect(43, 72, 92, 64);
                graphics.setColor(0);
                graphics.fillRect(44, 73, 91, 63);
                // Everything for the item or message is clipped to the inside of the 92 by 64 box
                // outline.
                graphics.setClip(44, 73, 91, 63);
                if (this.itemType != -1) {
                    String itemName = null;
                    switch (this.itemType) {
                        case 2: {
                            itemName = "\u7A7F\u5899\u672F";
                            break;
                        }
                        case 3: {
                            itemName = "\u811A\u8E22\u96F7";
                            break;
                        }
                        case 4: {
                            itemName = "\u624B\u629B\u96F7";
                            break;
                        }
                        case 5: {
                            itemName = "\u6025\u6551\u5305";
                            break;
                        }
                        case 6: {
                            itemName = "\u900F\u89C6\u955C";
                            break;
                        }
                        case 7: {
                            itemName = "\u9065\u63A7\u70B8\u5F39";
                            break;
                        }
                        case 8: {
                            itemName = "\u5730\u96F7";
                            break;
                        }
                        case 9: {
                            itemName = "\u82AF\u7247";
                            break;
                        }
                        case 10: {
                            itemName = "\u6838\u5F39";
                            break;
                        }
                        case 11: {
                            itemName = "\u4E32\u96F7\u53D1\u5C04\u5668";
                        }
                    }
                    // The icon comes from toolImage at 16 pixels per item, so item type 5 is read
                    // from source x 80.
                    GameUtil.drawRegion(graphics, this.toolImage, 48, 77, 16 * this.itemType, 0, 16, 16);
                    graphics.setColor(0xFFFF00);
                    graphics.drawString(itemName, 67, 77, 0);
                    this.drawText(this.itemLines, 48, 92, graphics);
                } else {
                    graphics.setColor(0xFFFF00);
                    switch (this.messageId) {
                        case 14: 
                        case 23: 
                        // These messages roll up inside the box: two copies, scrollTop and
                        // scrollBottom, each move up one pixel on even ticks and jump back below
                        // the box once they have fully left the top.
                        case 28: {
                            if (tick % 2 == 0) {
                                --this.scrollTop;
                                // The wrap point depends on the text height, e.g. 4 lines at
                                // lineHeight 12 wrap below 77 - 60 = 17 and restart at 137.
                                if (this.scrollTop < 77 - (this.itemLines.length + 1) * this.lineHeight) {
                                    this.scrollTop = 77 + (this.itemLines.length + 1) * this.lineHeight;
                                }
                                --this.scrollBottom;
                                this.scrollBottom = this.scrollBottom < 77 - (this.itemLines.length + 1) * this.lineHeight ? 77 + (this.itemLines.length + 1) * this.lineHeight : this.scrollBottom;
                            }
                            // textDone is set once the first copy's last line is above y 141, the
                            // bottom of the box.
                            if (this.scrollTop + this.itemLines.length * this.lineHeight < 141) {
                                this.textDone = true;
                            }
                            this.drawText(this.itemLines, 48, this.scrollTop + 5, graphics);
                            this.drawText(this.itemLines, 48, this.scrollBottom + 5, graphics);
                            break;
                        }
                        default: {
                            this.drawText(this.itemLines, 48, 77, graphics);
                        }
                    }
                }
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0xFFFFFF);
                switch (nextScreen) {
                    case 0: 
                    case -1: 
                    case -2: 
                    case -3: 
                    case -4: 
                    case -5: {
                        // Anchor 20 is TOP plus LEFT; the two text labels are placed with BOTTOM
                        // anchors in the left and right corners, 36 for BOTTOM plus LEFT and 40
                        // for BOTTOM plus RIGHT.
                        graphics.drawImage(this.buttonImages[3], 0, 184, 20);
                        graphics.drawString("\u662F", 2, 206, 36);
                        graphics.drawString("\u5426", 174, 206, 40);
                        break;
                    }
                    default: {
                        try {
                            graphics.drawImage(this.buttonImages[3], 0, 184, 20);
                            GameUtil.drawRegionTransformed(graphics, this.commandImage, this.buttonPos[0] + 2, this.buttonPos[1] - 2, 0, 0, 28, 13, 0);
                        }
                        catch (Exception exception) {}
                    }
                }
                graphics.setClip(0, 0, 176, 208);
                break;
            }
            case -3: {
                // Each splash paint returns true once it has finished, and only then does the
                // screen move on, from -3 to -2 to -1 and then to 1.
                if (!KeyInput.paintFirstSplash(graphics)) break;
                this.changeScreen((byte)-2);
                break;
            }
            case -2: {
                if (!KeyInput.paintSecondSplash(graphics)) break;
                this.changeScreen((byte)-1);
                break;
            }
            case -1: {
                // State -1 draws nothing and only switches to screen 1.
                this.changeScreen((byte)1);
                break;
            }
            case 15: {
                graphics.setColor(15115585);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(this.backgroundImage, 15, 30, 0);
                graphics.setClip(0, this.layoutY[0], 176, 4 * this.lineHeight);
                graphics.setColor(0xFFFFFF);
                int n3 = 0;
                while (n3 < ((Object[])null).length) {
                    if (this.menuIndex + this.cursorShift > 3) {
                        graphics.drawString(null, 88, this.layoutY[1] + (n3 - this.menuIndex + 4 - 1 + this.cursorShift) * this.lineHeight, 17);
                    } else {
                        graphics.drawString(null, 88, this.layoutY[1] + (n3 + this.cursorShift) * this.lineHeight, 17);
                    }
                    ++n3;
                }
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(187130);
                // Up to row 3 the cursor follows menuIndex + cursorShift; after that it stays on
                // row 3, which matches the list rows being shifted up by menuIndex - 3.
                if (this.menuIndex + this.cursorShift <= 3) {
                    graphics.setColor(14585878);
                    graphics.drawRect(25, this.layoutY[0] + (this.menuIndex + this.cursorShift) * this.lineHeight - 1, 126, this.lineHeight);
                    graphics.setColor(16770611);
                    graphics.drawRect(26, this.layoutY[0] + (this.menuIndex + this.cursorShift) * this.lineHeight, 124, this.lineHeight - 2);
                } else {
                    graphics.setColor(14585878);
                    graphics.drawRect(25, this.layoutY[0] + (3 + this.cursorShift) * this.lineHeight - 1, 126, this.lineHeight);
                    graphics.setColor(16770611);
                    graphics.drawRect(26, this.layoutY[0] + (3 + this.cursorShift) * this.lineHeight, 124, this.lineHeight - 2);
                }
                graphics.setColor(8750469);
                graphics.fillRect(25, this.layoutY[2], 126, 70);
                graphics.setColor(0);
                graphics.fillRect(27, this.layoutY[2] + 2, 122, 66);
                // The selected entry's help text and infoText are joined and wrapped to 125 pixels
                // for the info box below the list.
                String[] infoLines = GameUtil.wrapText(font, this.helpLines[this.menuIndex] + this.infoText, 125);
                graphics.setColor(0xFFFFFF);
                graphics.setClip(27, this.layoutY[2] + 2, 122, 66);
                ++this.infoScroll;
                // Once the text has moved up by twice its height, infoScroll is set to -30, so the
                // text starts again 15 pixels lower and moves back into the box.
                if (this.infoScroll > (infoLines.length << 1) * this.lineHeight) {
                    this.infoScroll = -30;
                }
                int i = 0;
                while (i < infoLines.length) {
                    // A wrapped line that is exactly "@" is left blank while still taking a row.
                    if (!infoLines[i].equals("@")) {
                        graphics.drawString(infoLines[i], 30, this.layoutY[2] + i * this.lineHeight + 3 - this.infoScroll / 2, 0);
                    }
                    ++i;
                }
                this.drawOrnaments(graphics);
                this.drawButtons(graphics);
                GameUtil.drawRegion(graphics, this.menuBackground, 62, 20, 0, 90, 51, 15);
                graphics.setClip(0, 0, 176, 208);
                break;
            }
            case 22: {
                KeyInput.paintAltScreen(graphics);
                break;
            }
            case 19: {
                graphics.setColor(15115585);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(0xFFFFFF);
                graphics.drawString("\u662F\u5426\u5F00\u542F\u58F0\u97F3\uFF1F", 88, 84, 65);
                graphics.drawString("\u662F", 1, 207, 36);
                graphics.drawString("\u5426", 175, 207, 40);
                break;
            }
            case 23: 
            case 21: {
                KeyInput.paintSubScreen(graphics);
                break;
            }
            case 16: {
                this.drawScene(graphics);
                break;
            }
            case 18: {
                graphics.setColor(15115585);
                graphics.fillRect(0, 0, 176, 208);
                int tile = 0;
                // One fewer ground tile is drawn for every 4 steps of menuIndex, with the row
                // starting 16 pixels further right each time; menuIndex 9 gives 4 tiles from x 67.
                while (tile < 6 - (this.menuIndex >> 2)) {
                    if (this.mapImage != null) {
                        GameUtil.drawRegion(graphics, this.mapImage, (tile + this.menuIndex / 4 << 4) + 35, 139, 64, 0, 16, 16);
                    }
                    ++tile;
                }
                // The blast sits on the first remaining tile and runs through frames menuIndex %
                // 4, whose widths and offsets come from Actor.frameWidths.
                GameUtil.drawRegion(graphics, this.blastImage, (this.menuIndex / 4 << 4) + 35, 139, Sprite.offsetOf(Actor.frameWidths, this.menuIndex % 4), 0, Actor.frameWidths[this.menuIndex % 4], 16);
                // The hint is wrapped to 105 pixels and drawn from 35 pixels in, three line
                // heights above the bottom edge.
                String[] hintLines = GameUtil.wrapText(font, this.hintText, 105);
                graphics.setColor(0xFFFF00);
                int i = 0;
                while (i < hintLines.length) {
                    GameUtil.drawBorderedString(graphics, hintLines[i], 255, 255, 255, 0, 0, 0, 35, 208 - 3 * this.lineHeight + i * this.lineHeight, 0);
                    ++i;
                }
                break;
            }
            case 20: {
                this.paintWorld(graphics);
                break;
            }
            case 17: {
                try {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                    graphics.drawImage(this.buttonImages[3], 0, 0, 0);
                    graphics.drawImage(this.skillImage, 20, 85, 0);
                    graphics.drawImage(this.buttonImages[2], 0, 40, 0);
                    this.drawDigits(50, 47, this.skillPoints, graphics);
                    // Transform argument 2 is applied to the same image in three rows at y 25, 70
                    // and 115, one for each upgrade.
                    GameUtil.drawRegionTransformed(graphics, this.buttonImages[0], 120, 25, 0, 0, this.buttonImages[0].getWidth(), this.buttonImages[0].getHeight(), 2);
                    GameUtil.drawRegionTransformed(graphics, this.buttonImages[0], 120, 70, 0, 0, this.buttonImages[0].getWidth(), this.buttonImages[0].getHeight(), 2);
                    GameUtil.drawRegionTransformed(graphics, this.buttonImages[0], 120, 115, 0, 0, this.buttonImages[0].getWidth(), this.buttonImages[0].getHeight(), 2);
                    graphics.setColor(15115585);
                    graphics.drawRect(0, this.buttonImages[2].getHeight() + 130, 175, 208 - this.buttonImages[2].getHeight() - 132);
                    this.drawDigits(143, 39, this.abilityValues[0], graphics);
                    this.drawDigits(143, 84, this.abilityValues[1], graphics);
                    this.drawDigits(143, 129, this.abilityValues[2], graphics);
                    graphics.setColor(0xFFFF00);
                    // Bar lengths: each level of items 0 and 2 adds 9 pixels, so level 4 spans x
                    // 131 to 167; item 1 adds half as much, so level 4 spans 149 to 167.
                    graphics.drawLine(167 - this.abilityValues[0] * 9, 54, 167, 54);
                    graphics.drawString("\u6570\u91CF", 94, 42, 0);
                    graphics.drawLine(167 - this.abilityValues[1] * 9 / 2, 99, 167, 99);
                    graphics.drawString("\u5A01\u529B", 94, 87, 0);
                    graphics.drawLine(167 - this.abilityValues[2] * 9, 144, 167, 144);
                    graphics.drawString("\u901F\u5EA6", 94, 132, 0);
                    graphics.drawString("\u6280\u80FD\u70B9\uFF1A", 0, 26, 20);
                    GameUtil.drawRegion(graphics, this.menuBackground, 176 - this.menuBackground.getWidth() >> 1, 5, 0, 105, 51, 15);
                    graphics.setColor(15115585);
                    // A connector line is drawn from the picture to the row of the selected
                    // upgrade; menuIndex must be 0 to 2 because itemNames is indexed with it.
                    switch (this.menuIndex) {
                        case 0: {
                            graphics.drawLine(54, 101, 85, 40);
                            graphics.drawLine(85, 40, 123, 40);
                            break;
                        }
                        case 1: {
                            graphics.drawLine(59, 115, 85, 86);
                            graphics.drawLine(85, 86, 123, 86);
                            break;
                        }
                        case 2: {
                            graphics.drawLine(56, 131, 123, 131);
                        }
                    }
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(itemNames[this.menuIndex], 10, 160, 20);
                    // Moves the text one pixel left per paint and brings it back to x 88 once the
                    // whole string has passed the left edge.
                    this.pageIndex = --this.pageIndex < -font.stringWidth(keyHints[this.menuIndex]) ? 88 : this.pageIndex;
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(keyHints[this.menuIndex], this.pageIndex, 175, 0);
                    this.drawButtons(graphics);
                }
                catch (Exception exception) {}
            }
        }
    }
}
