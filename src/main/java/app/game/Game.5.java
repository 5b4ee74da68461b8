/*
 * Draws the overlay screens of a canvas-based game and handles part of its input: key hints over
 * buttons, a dialogue that types itself out, a chapter map with markers and a movable hero, title
 * decorations, and a framed panel built from tiles. Static state (level, commandState, state,
 * tickCount) is shared with the rest of the program. tickCount drives every blink and typing rate
 * here. The instance field tick serves as a button-press frame counter in updateText and as an
 * end-of-page pause counter in drawTextScroll. textBlinkHeight is the dialogue page index in
 * drawTextScroll, but drawTitle overwrites it with a 0/1 flicker value.
 */
package app.game;

import app.progress.GameUtils;
import entity.Hero;
import entity.Sprite;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {

    /**
     * Map shared by every instance; updateHelp reads its camera, tile offset and object layer.
     */
    public static GameMap level;

    /**
     * Selects which hint layout updateText draws (-3, -2 or 1; any other value draws nothing).
     * updateHelp sets it from the map tile under the hero, turning raw 3 and 4 into -2 and -3.
     */
    public static byte commandState;

    /**
     * In updateText, 2 means the pressed button frame and 0, 1, 3 are raised frames. In
     * drawTextScroll it counts even ticks after a page is fully typed.
     */
    private int tick;

    /**
     * drawTextScroll reads this when the last dialogue page ends (10 calls initLevel, anything
     * else resetLevel), and drawTitle reads it to choose when to decorate.
     */
    private static byte state;
    private Image titleImage;
    private Image toolImage;

    public Image bombImage;

    public Image lightImage;
    private Image girlImage;

    private Image helpCur;
    private Image helpBg;

    private Image cur;
    private Image imgSword;

    private int textGridHeight;
    private int textGridWidth;
    private int textBlinkHeight;

    public static int tickCount = 0;

    public byte actionCode;

    private String[] infoText;

    private Image button2;
    private boolean facing = true;
    /**
     * One pair per button graphic, indexed by actionCode in updateText. The first value goes into
     * the fifth argument of drawClipped and the second into the sixth, which gets +15 on the
     * pressed frame.
     */
    private byte[][] pos = {{14, 0}, {28, 0}, {56, 0}, {42, 0}, {0, 0}, {70, 0}};

    private int colors = 16776960;
    /**
     * Candidate hint colours as 0xRRGGBB ints. They must hold at least two different values, or
     * setTextColor never leaves its loop.
     */
    private int[] colorBuf = {16776960, 16711680, 65280, 16777215, 65535, 16711935};

    /**
     * Dialogue as text[page][line]. It starts with zero pages and is filled elsewhere before
     * drawTextScroll runs.
     */
    private String[][] text = new String[0][];

    private int textDrawHeight;
    private int textBlinkTick;

    /**
     * Rows, counted up from the bottom of the 320-pixel screen, at which the first line of a
     * dialogue page is drawn. It starts at 4, the top of the text box, and each extra line past
     * the third raises it by one.
     */
    private byte holding = 4;

    private Image cacheImg;

    public int jump = 0;
    public int holdB = 0;

    /**
     * One-based index into cooldowns. updateHelp reads entry chapter-1 for the blinking marker and
     * entries below it for sword icons.
     */
    byte chapter;

    private Hero hero2;

    private int savedX;
    private int savedY;

    /**
     * When false, updateHelp's input block always runs, and with no direction key it sets the
     * hero's idle pose from its facing.
     */
    private boolean chasing;

    /**
     * Holds position values, one per chapter, that updateHelp converts with
     * Sprite.projectPosition.
     */
    public short[] cooldowns = new short[20];

    // Lowercase 'a' and 'b' are drawn as a key icon; other letters are skipped.
    private void redrawList(String[] lines, int x, int y, Graphics graphics) {
        // Each character takes the textGridWidth cell given by its index in the line, so a skipped
        // letter still leaves a gap. Rows step down by textGridHeight from y, and the left edge is
        // fixed at 48 pixels.
        for (int i2 = 0; i2 < lines.length; i2++) {
            for (int i3 = 0; i3 < lines[i2].length(); i3++) {
                if (lines[i2].charAt(i3) < 'a' || lines[i2].charAt(i3) > 'z') {
                    if (lines[i2].charAt(i3) < 'A' || lines[i2].charAt(i3) > 'Z') {
                        // Anchor 0 places the character's top-left corner at the given point.
                        graphics.drawChar(lines[i2].charAt(i3), 48 + i3 * textGridWidth, y + (i2 * textGridHeight), 0);
                    }
                } else if (lines[i2].charAt(i3) == 'a' || lines[i2].charAt(i3) == 'b') {
                    // Shifted 2 pixels right inside its cell; anchor 20 is TOP|LEFT.
                    graphics.drawImage(helpCur, 48 + i3 * textGridWidth + 2, y + (i2 * textGridHeight), 20);
                }
            }
        }
    }

    public final void setTextColor() {
        // Moves the hint sequence on to its next step and gives the new hint a colour that differs
        // from the last one.
        actionCode++;
        int i;
        // Repeats the random draw until it differs from the current colour. With six distinct
        // entries, each draw has a 5/6 chance of ending the loop.
        do {
            i = colorBuf[GameUtils.randomInt(0, colorBuf.length - 1)];
        } while (colors == i);
        colors = i;
    }

    private void updateText(Graphics graphics) {
        int lineOffsetX = 0;
        int lineOffsetY = 0;
        byte imgY = 0;
        int lineSize = 0;
        int lineColorY = 0;
        // Each commandState has two steps. The first switch sets where the button sprite goes and
        // which part of button2 it shows. The second draws it only for actionCode values that the
        // first switch handled.
        switch (commandState) {
            case -3:
                switch (actionCode) {
                    case 1:
                        lineOffsetX = 60;
                        // The pressed frame draws 2 pixels lower and 15 pixels taller (height 15
                        // against 12). With the +15 on the second source value it shows the
                        // pressed half of the sprite.
                        if (tick == 2) {
                            lineSize = pos[4][1] + 15;
                            lineOffsetY = 76;
                        } else {
                            lineSize = pos[4][1];
                            lineOffsetY = 74;
                        }
                        imgY = pos[4][0];
                        break;
                    case 2:
                        lineOffsetX = 180;
                        if (tick == 2) {
                            lineSize = pos[3][1] + 15;
                            lineOffsetY = 76;
                        } else {
                            lineSize = pos[3][1];
                            lineOffsetY = 74;
                        }
                        imgY = pos[3][0];
                        break;
                    case 3:
                        lineOffsetX = 60;
                        if (tick == 2) {
                            lineSize = pos[1][1] + 15;
                            lineOffsetY = 76;
                        } else {
                            lineSize = pos[1][1];
                            lineOffsetY = 74;
                        }
                        imgY = pos[1][0];
                        break;
                }
                // Codes not listed above leave every offset at 0, so this switch skips drawing for
                // them and only the hint text below is shown.
                switch (actionCode) {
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
                        // Draws the button sprite cut from button2 at the chosen position.
                        GameUtils.drawClipped(graphics, button2, lineOffsetX, lineOffsetY, imgY, lineSize, 14, height);
                        // Draws the 14x27 strip from a fixed spot in button2 (98, 0) above the
                        // button.
                        GameUtils.drawClipped(graphics, button2, lineOffsetX, lineColorY, 98, 0, 14, 27);
                        break;
                    }
                }
                // The text shows while tickCount % 6 is 3, 4 or 5 and hides for 0, 1 and 2, so it
                // blinks at half duty.
                if (tickCount % 6 > 2) {
                    graphics.setColor(colors);
                    try {
                        switch (actionCode) {
                            case 0:
                                // The -3 layout reads infoText from index 15. If infoText is too
                                // short, the exception is caught and the frame just draws no text.
                                String string2 = infoText[actionCode + 15];
                                for (int i3 = 0; i3 < string2.length(); i3++) {
                                    if (string2.charAt(i3) < 'a' || string2.charAt(i3) > 'z') {
                                        if (string2.charAt(i3) < 'A' || string2.charAt(i3) > 'Z') {
                                            graphics.drawChar(string2.charAt(i3), 25 + (i3 * textGridWidth), 6, 0);
                                        }
                                    } else {
                                        // Each lowercase letter picks one of twelve equal columns
                                        // of toolImage. For 'c' the source x is 2 * width / 12,
                                        // and that column is drawn in the letter's cell at y 6.
                                        GameUtils.drawClipped(graphics, toolImage, 25 + (i3 * textGridWidth), 6, ((string2.charAt(i3) - 'a') * toolImage.getWidth()) / 12, 0, toolImage.getWidth() / 12, toolImage.getHeight());
                                    }
                                }
                                // Returns right after the icon line, so step 0 never draws the
                                // centred string as well.
                                return;
                            default:
                                // Anchor 65 is HCENTER|BASELINE, so the string is centred on x 120
                                // with its baseline just below one map tile.
                                graphics.drawString(infoText[actionCode + 15], 120, 4 + GameMap.tileSize + 2, 65);
                                break;
                        }
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                return;
            case -2:
                // Same as the -3 layout, but with only two buttons, and both use the pos[4]
                // graphic.
                switch (actionCode) {
                    case 1:
                        lineOffsetX = 60;
                        if (tick == 2) {
                            lineSize = pos[4][1] + 15;
                            lineOffsetY = 76;
                        } else {
                            lineSize = pos[4][1];
                            lineOffsetY = 74;
                        }
                        imgY = pos[4][0];
                        break;
                    case 2:
                        lineOffsetX = 180;
                        if (tick == 2) {
                            lineSize = pos[4][1] + 15;
                            lineOffsetY = 76;
                        } else {
                            lineSize = pos[4][1];
                            lineOffsetY = 74;
                        }
                        imgY = pos[4][0];
                        break;
                }
                switch (actionCode) {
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
                        GameUtils.drawClipped(graphics, button2, lineOffsetX, lineOffsetY, imgY, lineSize, 14, height);
                        GameUtils.drawClipped(graphics, button2, lineOffsetX, lineColorY, 98, 0, 14, 27);
                        break;
                    }
                }
                if (tickCount % 6 > 2) {
                    graphics.setColor(colors);
                    try {
                        switch (actionCode) {
                            case 0:
                                // The -2 layout reads infoText from index 10, using the same icon
                                // and letter rule as -3.
                                String string3 = infoText[actionCode + 10];
                                for (int i4 = 0; i4 < string3.length(); i4++) {
                                    if (string3.charAt(i4) < 'a' || string3.charAt(i4) > 'z') {
                                        if (string3.charAt(i4) < 'A' || string3.charAt(i4) > 'Z') {
                                            graphics.drawChar(string3.charAt(i4), 25 + (i4 * textGridWidth), 6, 0);
                                        }
                                    } else {
                                        GameUtils.drawClipped(graphics, toolImage, 25 + (i4 * textGridWidth), 6, ((string3.charAt(i4) - 'a') * toolImage.getWidth()) / 12, 0, toolImage.getWidth() / 12, toolImage.getHeight());
                                    }
                                }
                                return;
                            default:
                                graphics.drawString(infoText[actionCode + 10], 120, 4 + GameMap.tileSize + 2, 65);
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
                switch (actionCode) {
                    case 1:
                        lineOffsetX = 60;
                        if (tick == 2) {
                            lineSize = pos[1][1] + 15;
                            lineOffsetY = 130;
                        } else {
                            lineSize = pos[1][1];
                            lineOffsetY = 128;
                        }
                        imgY = pos[1][0];
                        break;
                    case 2:
                        lineOffsetX = 120;
                        if (tick == 2) {
                            lineSize = pos[2][1] + 15;
                            lineOffsetY = 194;
                        } else {
                            lineSize = pos[2][1];
                            lineOffsetY = 192;
                        }
                        imgY = pos[2][0];
                        break;
                    case 3:
                        lineOffsetX = 180;
                        if (tick == 2) {
                            lineSize = pos[3][1] + 15;
                            lineOffsetY = 130;
                        } else {
                            lineSize = pos[3][1];
                            lineOffsetY = 128;
                        }
                        imgY = pos[3][0];
                        break;
                    case 4:
                        lineOffsetX = 120;
                        if (tick == 2) {
                            lineSize = pos[4][1] + 15;
                            lineOffsetY = 76;
                        } else {
                            lineSize = pos[4][1];
                            lineOffsetY = 74;
                        }
                        imgY = pos[4][0];
                        break;
                    case 6:
                        lineOffsetX = 120;
                        if (tick == 2) {
                            lineSize = pos[4][1] + 15;
                            lineOffsetY = 130;
                        } else {
                            lineSize = pos[4][1];
                            lineOffsetY = 128;
                        }
                        imgY = pos[4][0];
                        break;
                    case 0:
                        lineOffsetX = 120;
                        if (tick == 2) {
                            lineSize = pos[0][1] + 15;
                            lineOffsetY = 76;
                        } else {
                            lineSize = pos[0][1];
                            lineOffsetY = 74;
                        }
                        imgY = pos[0][0];
                        break;
                    case 8:
                        lineOffsetX = 120;
                        if (tick == 2) {
                            lineSize = pos[5][1] + 15;
                            lineOffsetY = 76;
                        } else {
                            lineSize = pos[5][1];
                            lineOffsetY = 74;
                        }
                        imgY = pos[5][0];
                        break;
                }
                switch (actionCode) {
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
                        GameUtils.drawClipped(graphics, button2, lineOffsetX, lineOffsetY, imgY, lineSize, 14, height);
                        GameUtils.drawClipped(graphics, button2, lineOffsetX, lineColorY, 98, 0, 14, 27);
                        break;
                    }
                }
                if (tickCount % 6 > 2) {
                    graphics.setColor(colors);
                    try {
                        // Here the step number is the infoText index itself, and every step gets
                        // the centred string, step 0 included.
                        graphics.drawString(infoText[actionCode], 120, 4 + GameMap.tileSize + 2, 65);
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
        // filled cacheImg before this call.
        graphics.drawImage(cacheImg, 0, 0, 0);
        graphics.setColor(16777215);
        // Anchor 36 is BOTTOM|LEFT, so the portrait sits just above the top edge of the text box.
        graphics.drawImage(girlImage, 0, 320 - (4 * textGridHeight), 36);
        graphics.drawRect(0, 320 - (4 * textGridHeight), 240, 3 * textGridHeight);
        // The clip matches the 3-row box, so lines scrolled above it by a larger holding are cut
        // off.
        graphics.setClip(0, 320 - (4 * textGridHeight), 240, 3 * textGridHeight);
        // Lines before textDrawHeight are drawn whole and line textDrawHeight up to textBlinkTick
        // characters. Once every line is typed, textBlinkTick is 0, so the partial pass reads no
        // line past the end.
        for (int i = 0; i < textDrawHeight + 1; i++) {
            if (i > 0) {
                for (int i2 = 0; i2 < textDrawHeight; i2++) {
                    for (int i3 = 0; i3 < text[textBlinkHeight][i2].length(); i3++) {
                        graphics.drawChar(text[textBlinkHeight][i2].charAt(i3), 2 + (i3 * textGridWidth), 320 - (holding * textGridHeight) + (i2 * textGridHeight), 0);
                    }
                }
            }
            // The partial line uses the same row formula as the full lines, with textDrawHeight as
            // its row.
            if (i == textDrawHeight) {
                for (int i4 = 0; i4 < textBlinkTick; i4++) {
                    graphics.drawChar(text[textBlinkHeight][i].charAt(i4), 2 + (i4 * textGridWidth), 320 - (holding * textGridHeight) + (textDrawHeight * textGridHeight), 0);
                }
            }
        }
        // Typing and pauses move forward only on even ticks, at half the frame rate.
        if (tickCount % 2 == 0) {
            if (tick == 0 && textDrawHeight != text[textBlinkHeight].length) {
                textBlinkTick++;
                // The count runs one past the line length as a pause. For "abc" it goes 1, 2, 3,
                // 4, and at 4 the next line starts, so the line takes four even ticks.
                if (textBlinkTick == text[textBlinkHeight][textDrawHeight].length() + 1) {
                    textDrawHeight++;
                    textBlinkTick = 0;
                }
            }
            if (textDrawHeight == text[textBlinkHeight].length) {
                tick++;
                // After the page is fully typed, 15 even ticks pass before the next page starts
                // with holding back at 4.
                if (tick == 15) {
                    textDrawHeight = 0;
                    textBlinkHeight++;
                    holding = (byte) 4;
                    tick = 0;
                    // After the last page, state 10 calls initLevel and any other state calls
                    // resetLevel, and the method returns before drawing the skip label.
                    if (textBlinkHeight == text.length) {
                        if (state == 10) {
                            initLevel();
                            return;
                        } else {
                            resetLevel();
                            return;
                        }
                    }
                }
            } else if (textDrawHeight > 2 && textBlinkTick == 0) {
                holding = (byte) (holding + 1);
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
        if (textBlinkHeight != text.length - 1) {
            graphics.setColor(16711680);
            graphics.fillTriangle(120, 316 - ((sinof / 5) * 4), 115, 310 - ((sinof / 5) * 4), 125, 310 - ((sinof / 5) * 4));
        }
    }

    private void buildBackground() {
        // Built only once. Later calls reuse the cached image until cacheImg is cleared elsewhere.
        if (cacheImg != null) {
            return;
        }
        if (helpBg == null) {
            helpBg = GameUtils.loadImage("/png/help/back2.png");
        }
        // Uses a fixed 240x320 canvas, the same size assumed by every drawing method here.
        cacheImg = Image.createImage(240, 320);
        Graphics graphics = cacheImg.getGraphics();
        int width = helpBg.getWidth();
        int height = helpBg.getHeight();

        // The +1 adds a partial tile to cover any remainder. With a 50-pixel tile, 240/50+1 = 5
        // columns cover 250 pixels.
        for (int x = 0; x < (240 / width) + 1; x++) {
            for (int y = 0; y < (320 / height) + 1; y++) {
                graphics.drawImage(helpBg, x * width, y * height, 0);
            }
        }
    }

    private void updateHelp(Graphics graphics) {
        // All drawing sits in one try block, so a failure, such as chapter 0 indexing
        // cooldowns[-1], skips the rest of the drawing but still lets input handling below run.
        try {

            drawHelp(graphics);

            // The current chapter's entry is converted to map coordinates and then moved into
            // screen space by subtracting the camera.
            int[] sparklePos = Sprite.projectPosition(this.cooldowns[this.chapter - 1]);
            int sx = sparklePos[0] - level.cameraX;
            int sy = sparklePos[1] - level.cameraY;
            // Seven of every twelve ticks (0 to 6) show the tight form and five (7 to 11) show the
            // spread form. The spread form pushes the four marker pieces 4 pixels outward, for
            // example sx-3 to sx-7 and sy+12 to sy+16.
            if (tickCount % 12 > 6) {
                graphics.drawImage(cur, sx - 7, sy + 2, 20);
                // The last argument differs for each piece (2, 5, 7). The main piece is drawn with
                // drawImage.
                GameUtils.drawRegionFrame(graphics, cur, sx + 17, sy + 2, 0, 0, 8, 12, 2);
                GameUtils.drawRegionFrame(graphics, cur, sx + 3, sy - 8, 0, 0, 8, 12, 5);
                GameUtils.drawRegionFrame(graphics, cur, sx + 3, sy + 16, 0, 0, 8, 12, 7);
            } else {

                graphics.drawImage(cur, sx - 3, sy + 2, 20);
                GameUtils.drawRegionFrame(graphics, cur, sx + 13, sy + 2, 0, 0, 8, 12, 2);

                GameUtils.drawRegionFrame(graphics, cur, sx + 3, sy - 4, 0, 0, 8, 12, 5);
                GameUtils.drawRegionFrame(graphics, cur, sx + 3, sy + 12, 0, 0, 8, 12, 7);
            }

            // Each chapter before the current one gets a sword icon, with level.tileOffset
            // subtracted from its entry before conversion.
            for (int i = 0; i < this.chapter - 1; i++) {
                int[] tmp = Sprite.projectPosition(this.cooldowns[i] - level.tileOffset);
                graphics.drawImage(imgSword, tmp[0] + 4 - level.cameraX, tmp[1] - level.cameraY, 0);
            }
            hero2.draw(graphics);
            drawCommandIcon(graphics);
        } catch (Exception e) {
        }

        // The block runs when jump and holdB are both 0 or when chasing is false. Otherwise
        // chasing is cleared at the end, so on the next call the block runs anyway.
        if (jump == 0 && holdB == 0 || jump == 0 && holdB == 0 || !this.chasing) {
            // Each direction has two key codes, and || stops at the first match, so only one of
            // the pair is consumed. setHelp is called only when the facing actually changes, so a
            // held key does not restart the same pose.
            if (consumeKey((byte) 1) || consumeKey((byte) 10)) {
                if (this.hero2.facing != 0) {
                    setHelp(this.hero2, 0);
                }
            } else if (consumeKey((byte) 2) || consumeKey((byte) 16)) {
                if (this.hero2.facing != 1) {
                    setHelp(this.hero2, 1);
                }
            } else if (consumeKey((byte) 3) || consumeKey((byte) 12)) {
                if (this.hero2.facing != 2) {
                    setHelp(this.hero2, 2);
                }
            } else if (consumeKey((byte) 4) || consumeKey((byte) 14)) {
                if (this.hero2.facing != 3) {
                    setHelp(this.hero2, 3);
                }
            } else if (!this.chasing) {
                // With no direction key, facing 0 to 3 maps to help mode facing+4.
                switch (this.hero2.facing) {
                    case 0:
                        setHelp(this.hero2, 4);
                        break;
                    case 1:
                        setHelp(this.hero2, 5);
                        break;
                    case 2:
                        setHelp(this.hero2, 6);
                        break;
                    case 3:
                        setHelp(this.hero2, 7);
                        break;
                }
            }

            // The map uses 16-pixel tiles. The hero is sampled at (x+8, y+18), for example x 40
            // and y 30 gives column 3 and row 3. Only tile values above 10 act.
            if ((releaseKey((byte) 5) || releaseKey((byte) 13) || releaseKey((byte) 7)) && level.objectLayer[((this.hero2.y + 18) >> 4)][(this.hero2.x + 8) >> 4][0] - 10 > 0) {
                // Tile value minus 10 becomes the command. For example, 12 gives 2 and goes to
                // loadDialog, 13 gives 3, and 14 gives 4.
                commandState = (byte) (level.objectLayer[((this.hero2.y + 18) >> 4)][(this.hero2.x + 8) >> 4][0] - 10);
                // Stores the hero position before leaving the map so it is available later.
                this.savedX = this.hero2.x;
                this.savedY = this.hero2.y;
                // Commands 3 and 4 are renumbered to the -2 and -3 hint layouts and start a level
                // right away. The return skips the key-6 check for this frame.
                if (commandState == 3) {
                    commandState = (byte) -2;
                    initLevel();
                    return;
                } else if (commandState == 4) {
                    commandState = (byte) -3;
                    initLevel();
                    return;
                } else {
                    // Any other command opens the dialogue and clears facing.
                    loadDialog();
                    this.facing = false;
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
            this.textBlinkHeight++;
        }
        this.textBlinkHeight = this.textBlinkHeight > 1 ? 0 : this.textBlinkHeight;
        // Only states 5, 12, 15 and 16 are decorated; all other states draw nothing.
        switch (state) {

            case 5:
            case 12:
            case 15:
            case 16:
                // Left of the title: column 1 of bombImage's twelve columns, moved left and up by
                // the flicker value.
                GameUtils.drawClipped(graphics, this.bombImage, ((240 - this.titleImage.getWidth()) / 2) - (this.bombImage.getWidth() / 12) - this.textBlinkHeight, 20 - this.textBlinkHeight - 2, this.bombImage.getWidth() / 12, 0, this.bombImage.getWidth() / 12, this.bombImage.getHeight());
                // The flicker value picks the left or right half of lightImage, drawn 3 pixels
                // left of and 3 pixels above the bomb.
                GameUtils.drawClipped(graphics, this.lightImage, (((240 - this.titleImage.getWidth()) / 2) - (this.bombImage.getWidth() / 12)) - this.textBlinkHeight - 3, (20 - this.textBlinkHeight) - 5, this.textBlinkHeight * (this.lightImage.getWidth() >> 1), 0, this.lightImage.getWidth() / 2, this.lightImage.getHeight());

                // Right of the title: column 4 of bombImage, moved right by the flicker value.
                GameUtils.drawClipped(graphics, this.bombImage, (((240 + this.titleImage.getWidth()) / 2) + this.textBlinkHeight), 20 - this.textBlinkHeight - 2, 4 * (this.bombImage.getWidth() / 12), 0, this.bombImage.getWidth() / 12, this.bombImage.getHeight());
                GameUtils.drawClipped(graphics, this.lightImage, ((240 + this.titleImage.getWidth()) / 2) + 10, (20 - this.textBlinkHeight) - 5, this.textBlinkHeight * (this.lightImage.getWidth() >> 1), 0, this.lightImage.getWidth() / 2, this.lightImage.getHeight());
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
}
