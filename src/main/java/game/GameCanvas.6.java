/*
 * Draws several screens of a fixed 176 by 208 canvas and handles input for one of them: a panel
 * with a highlighted slot and a blinking title, a story scroll that types text one character at a
 * time, a map screen with a pulsing level marker and a steerable actor, and blinking ornaments
 * around a menu. All of them pace their animation from the static tick counter. Several fields
 * serve as different counters on different screens: menuIndex is a slot variant in drawPanel and a
 * pause counter in drawScroll, and pageIndex is a page number in drawScroll and a 0/1 phase in
 * drawOrnaments. Screen changes therefore depend on those fields holding values that suit the
 * screen being entered. On the map screen, action keys read a tile value into mode, and mode then
 * chooses the drawPanel layout.
 */
package game;

import enemy.Actor2;
import enemy.Sprite;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import ui.CommandlessCanvas;
import util.GameUtil;

/**
 * Every band of drawing ends by setting the clip back to the full 176 by 208 area, so later
 * drawing is not cut off.
 */
public final class GameCanvas extends CommandlessCanvas implements Runnable {
    /**
     * Supplies the scroll offsets, the tile grid and tileBase that drawScene uses to turn tile
     * indices into screen positions.
     */
    public static Level map;
    /**
     * Chooses the drawPanel branch (1, -2 or -3); drawScene sets it to a tile value minus 10 and
     * turns 3 into -2 and 4 into -3.
     */
    public static byte mode;
    /**
     * In drawPanel, value 2 picks the taller 15 px slot cell drawn 2 px lower and 0, 1 and 3 pick
     * the 12 px cell; in drawScroll it counts advance steps of the pause after a page.
     */
    private int menuIndex;
    /**
     * When a scroll ends, value 10 leads to resetLevel and anything else to resetScreen; values 5,
     * 12, 15 and 16 turn on the ornaments.
     */
    private static byte screenState;
    private Image menuBackground, toolImage;
    public Image bombImage, lightImage;
    private Image background;
    private Image girlImage;
    private Image[] buttonImages = new Image[4];
    private Image hpImage;
    private Image backTile;
    private Image pointerImage, pathImage;
    /**
     * Text is laid out on a fixed grid: x advances charWidth per character and y advances
     * lineHeight per row.
     */
    private int lineHeight, charWidth;
    private int pageIndex;
    /**
     * Blink phases come from this value: tick % 6 > 2 shows panel titles 3 frames in 6, tick % 2
     * drives typing, tick % 12 pulses the marker and tick % 10 bobs the arrow.
     */
    public static int tick = 0;
    /**
     * Selects the highlighted slot in drawPanel and, with an offset of 0, 10 or 15 set by mode,
     * the labels entry shown as its title.
     */
    public byte tutorialStep;
    private String[] labels;
    private Image overlayImage;
    private int highlightColor = 0xffff00;
    private boolean active = true;
    // 每项为 overlayImage 中的源坐标 {x, y}
    private byte[][] layout = {
            { 14, 0},
            { 28, 0},
            { 56, 0},
            { 42, 0},
            { 0, 0},
            {70,0}
    };
    /**
     * Indexed as [page][line]; drawScroll types one page and moves to the next after a pause.
     */
    private String[][] dialogLines;
    /**
     * Typing position; charIndex climbs to the line length plus one before the next line starts,
     * which keeps a full line on screen for one extra step.
     */
    private int lineIndex, charIndex;
    private byte lineOffset = 4;
    public int keyMask = 0;
    public int pendingKeys = 0;
    /**
     * One-based: positions[gameLevel - 1] is the current level's tile, and the entries before it
     * get path markers.
     */
    byte gameLevel;
    private Actor2 actor;
    private int cursorX, cursorY;
    private boolean chasing;
    /**
     * Tile indices per level, which Sprite.tileToPoint turns into pixel points.
     */
    public short[] positions = new short[20];

    /**
     * Draws each string as one row from x 48, with row r at y + r * lineHeight. 'a' and 'b' are
     * replaced by hpImage, other letters of either case draw nothing, and every other
     * character is drawn as text. For example, in "x1" the x leaves an empty cell and '1' is drawn
     * at 48 + charWidth.
     */
    private void drawText(String[] lines, int x, int y, Graphics g) {
        for (int row = 0; row < lines.length; row++) {
            for (int col = 0; col < lines[row].length(); col++) {
                // The try covers a single character, so an exception skips only that character and
                // the loop goes on.
                try {
                    if (lines[row].charAt(col) < 'a' || lines[row].charAt(col) > 'z') {
                        if (lines[row].charAt(col) < 'A' || lines[row].charAt(col) > 'Z') {
                            g.drawChar(lines[row].charAt(col), 48 + (col * charWidth), y + (row * lineHeight), 0);
                        }
                    } else if (lines[row].charAt(col) == 'a' || lines[row].charAt(col) == 'b') {
                        g.drawImage(hpImage, 48 + (col * charWidth) + 2, y + (row * lineHeight), 20);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Each branch first finds a slot position (slotX, slotY) and a source cell (cellX, cellY) from tutorialStep
     * and menuIndex. It draws that 14 px wide cell of overlayImage, then draws the 14 by 27 region
     * at source (98, 0) at height overlayY. After that it paints the top bar and the blinking title,
     * clipped to the top 24 px.
     */
    private void drawPanel(Graphics g) {
        switch (mode) {
            // Mode -3 has three slots: state 1 at x 44, state 2 at x 132, and state 3 again at x
            // 44 with a different cell; state 0 draws only the title.
            case -3: {
                int slotX = 0;
                int slotY = 0;
                byte cellX = 0;
                int cellY = 0;
                int overlayY = 0;
                switch (tutorialStep) {
                    case 1:
                        slotX = 44;
                        if (menuIndex == 2) {
                            slotY = 53;
                            cellY = 15 + layout[4][1];
                        } else {
                            slotY = 51;
                            cellY = layout[4][1];
                        }
                        cellX = layout[4][0];
                        break;
                    case 2:
                        slotX = 132;
                        if (menuIndex == 2) {
                            slotY = 53;
                            cellY = 15 + layout[3][1];
                        } else {
                            slotY = 51;
                            cellY = layout[3][1];
                        }
                        cellX = layout[3][0];
                        break;
                    case 3:
                        slotX = 44;
                        if (menuIndex == 2) {
                            slotY = 53;
                            cellY = 15 + layout[1][1];
                        } else {
                            slotY = 51;
                            cellY = layout[1][1];
                        }
                        cellX = layout[1][0];
                        break;
                }
                switch (tutorialStep) {
                    case 1:
                    case 2:
                    case 3:
                        // The region from (98, 0) sits 21, 17 or 15 px above the slot, so with
                        // menuIndex 0 and slotY 51 it is drawn at y 30; any other menuIndex leaves overlayY
                        // at 0.
                        switch (menuIndex) {
                            case 0:
                                overlayY = slotY - 21;
                                break;
                            case 1:
                            case 3:
                                overlayY = slotY - 17;
                                break;
                            case 2:
                                overlayY = slotY - 15;
                                break;
                        }
                        GameUtil.drawRegion(g, overlayImage, slotX, slotY, cellX, cellY, 14, menuIndex == 2 ? 15 : 12);
                        GameUtil.drawRegion(g, overlayImage, slotX, overlayY, 98, 0, 14, 27);
                }
                // Clipping to the 24 px top band keeps the button image and title from drawing
                // over the slots below.
                g.setClip(0, 0, 176, 24);
                g.drawImage(buttonImages[3], 0, 0, 20);
                g.setColor(highlightColor);
                // Titles show only when tick % 6 is 3, 4 or 5, so they blink on a 6-frame cycle.
                if (tick % 6 > 2) {
                    switch (tutorialStep) {
                        case 0:
                            // In state 0 lowercase letters come from toolImage, which is split
                            // into 12 equal cells chosen by char - 'a'; 'c' uses cell 2 at x 2 *
                            // width / 12. Uppercase letters are skipped and other characters are
                            // drawn as text, starting at x 25.
                            for (int c = 0; c < labels[15 + tutorialStep].length(); c++) {
                                if (labels[15 + tutorialStep].charAt(c) >= 'a' && labels[15 + tutorialStep].charAt(c) <= 'z') {
                                    GameUtil.drawRegion(g, toolImage, 25 + (c * charWidth), 4, (labels[15 + tutorialStep].charAt(c) - 'a') * toolImage.getWidth() / 12, 0, toolImage.getWidth() / 12, toolImage.getHeight());
                                } else if (labels[15 + tutorialStep].charAt(c) >= 'A' && labels[15 + tutorialStep].charAt(c) <= 'Z') {
                                } else {
                                    g.drawChar(labels[15 + tutorialStep].charAt(c), 25 + (c * charWidth), 4, 0);
                                }
                            }
                            break;
                        default:
                            // Anchor 64 + 1 is BASELINE | HCENTER, so the title is centred on x
                            // 88, half the screen width.
                            g.drawString(labels[15 + tutorialStep], 88, 2 + (0 + Level.textOffset), 64 + 1);
                            break;
                    }
                }
                g.setClip(0, 0, 176, 208);
                break;
            }
            // Mode -2 works like -3 but has two slots, x 44 and x 132, both using layout[4], and
            // its titles start at labels[10].
            case -2: {
                int slotX = 0;
                int slotY = 0;
                byte cellX = 0;
                int cellY = 0;
                int overlayY = 0;
                switch (tutorialStep) {
                    case 1:
                        slotX = 44;
                        if (menuIndex == 2) {
                            slotY = 53;
                            cellY = 15 + layout[4][1];
                        } else {
                            slotY = 51;
                            cellY = layout[4][1];
                        }
                        cellX = layout[4][0];
                        break;
                    case 2:
                        slotX = 132;
                        if (menuIndex == 2) {
                            slotY = 53;
                            cellY = 15 + layout[4][1];
                        } else {
                            slotY = 51;
                            cellY = layout[4][1];
                        }
                        cellX = layout[4][0];
                        break;
                }
                switch (tutorialStep) {
                    case 1:
                    case 2:
                        switch (menuIndex) {
                            case 0:
                                overlayY = slotY - 21;
                                break;
                            case 1:
                            case 3:
                                overlayY = slotY - 17;
                                break;
                            case 2:
                                overlayY = slotY - 15;
                                break;
                        }
                        GameUtil.drawRegion(g, overlayImage, slotX, slotY, cellX, cellY, 14, menuIndex == 2 ? 15 : 12);
                        GameUtil.drawRegion(g, overlayImage, slotX, overlayY, 98, 0, 14, 27);
                }
                g.setClip(0, 0, 176, 24);
                g.drawImage(buttonImages[3], 0, 0, 20);
                g.setColor(highlightColor);
                if (tick % 6 > 2) {
                    switch (tutorialStep) {
                        case 0:
                            for (int c = 0; c < labels[10 + tutorialStep].length(); c++) {
                                if (labels[10 + tutorialStep].charAt(c) >= 'a' && labels[10 + tutorialStep].charAt(c) <= 'z') {
                                    GameUtil.drawRegion(g, toolImage, 25 + (c * charWidth), 4, (labels[10 + tutorialStep].charAt(c) - 'a') * toolImage.getWidth() / 12, 0, toolImage.getWidth() / 12, toolImage.getHeight());
                                } else if (labels[10 + tutorialStep].charAt(c) >= 'A' && labels[10 + tutorialStep].charAt(c) <= 'Z') {
                                } else {
                                    g.drawChar(labels[10 + tutorialStep].charAt(c), 25 + (c * charWidth), 4, 0);
                                }
                            }
                            break;
                        default:
                            g.drawString(labels[10 + tutorialStep], 88, 2 + (0 + Level.textOffset), 64 + 1);
                            break;
                    }
                }
                g.setClip(0, 0, 176, 208);
                // return here has the same effect as the break in the other branches, because
                // nothing follows the switch.
                return;
            }
            // Mode 1 places slots in a cross centred on x 88: states 0, 4 and 8 at the top, 1 on
            // the left, 3 on the right, 6 in the middle and 2 at the bottom. States 5 and 7 draw
            // no slot because the second switch skips them.
            case 1:
                int slotX = 0;
                int slotY = 0;
                byte cellX = 0;
                int cellY = 0;
                int overlayY = 0;
                switch (tutorialStep) {
                    case 0:
                        slotX = 88;
                        if (menuIndex == 2) {
                            slotY = 53;
                            cellY = 15 + layout[0][1];
                        } else {
                            slotY = 51;
                            cellY = layout[0][1];
                        }
                        cellX = layout[0][0];
                        break;
                    case 1:
                        slotX = 44;
                        if (menuIndex == 2) {
                            slotY = 84;
                            cellY = 15 + layout[1][1];
                        } else {
                            slotY = 82;
                            cellY = layout[1][1];
                        }
                        cellX = layout[1][0];
                        break;
                    case 2:
                        slotX = 88;
                        if (menuIndex == 2) {
                            slotY = 125;
                            cellY = 15 + layout[2][1];
                        } else {
                            slotY = 123;
                            cellY = layout[2][1];
                        }
                        cellX = layout[2][0];
                        break;
                    case 3:
                        slotX = 132;
                        if (menuIndex == 2) {
                            slotY = 84;
                            cellY = 15 + layout[3][1];
                        } else {
                            slotY = 82;
                            cellY = layout[3][1];
                        }
                        cellX = layout[3][0];
                        break;
                    case 4:
                        slotX = 88;
                        if (menuIndex == 2) {
                            slotY = 53;
                            cellY = 15 + layout[4][1];
                        } else {
                            slotY = 51;
                            cellY = layout[4][1];
                        }
                        cellX = layout[4][0];
                        break;
                    case 6:
                        slotX = 88;
                        if (menuIndex == 2) {
                            slotY = 84;
                            cellY = 15 + layout[4][1];
                        } else {
                            slotY = 82;
                            cellY = layout[4][1];
                        }
                        cellX = layout[4][0];
                        break;
                    case 8:
                        slotX = 88;
                        if (menuIndex == 2) {
                            slotY = 53;
                            cellY = 15 + layout[5][1];
                        } else {
                            slotY = 51;
                            cellY = layout[5][1];
                        }
                        cellX = layout[5][0];
                        break;
                }
                switch (tutorialStep) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 6:
                    case 8:
                        switch (menuIndex) {
                            case 0:
                                overlayY = slotY - 21;
                                break;
                            case 1:
                            case 3:
                                overlayY = slotY - 17;
                                break;
                            case 2:
                                overlayY = slotY - 15;
                                break;
                        }
                        GameUtil.drawRegion(g, overlayImage, slotX, slotY, cellX, cellY, 14, menuIndex == 2 ? 15 : 12);
                        GameUtil.drawRegion(g, overlayImage, slotX, overlayY, 98, 0, 14, 27);
                }
                g.setClip(0, 0, 176, 24);
                g.drawImage(buttonImages[3], 0, 0, 20);
                g.setColor(highlightColor);
                if (tick % 6 > 2) {
                    // Here the title index is tutorialStep itself, with no glyph-image path.
                    g.drawString(labels[tutorialStep], 88, 2 + (0 + Level.textOffset), 64 + 1);
                }
                g.setClip(0, 0, 176, 208);
                break;
        }
    }

    private void drawScroll(Graphics g) {// 剧情滚屏
        g.drawImage(background, 0, 0, 0);
        // Anchor 36 is BOTTOM | LEFT, so the portrait's bottom edge rests on the top of the
        // three-line text box.
        g.drawImage(girlImage, 0, 208 - (4 * lineHeight), 36);
        g.setColor(0xffffff);
        g.drawRect(1, (208 - (4 * lineHeight)) - 1, 173, 3 * lineHeight);
        g.setClip(0, 208 - (4 * lineHeight), 176, 3 * lineHeight);
        for (int i = 0; i < lineIndex + 1; i++) {
            if (i > 0) {
                for (int j = 0; j < lineIndex; j++) {
                    for (int c = 0; c < dialogLines[pageIndex][j].length(); c++) {
                        g.drawChar(dialogLines[pageIndex][j].charAt(c), 2 + (c * charWidth), 208 - (lineOffset * lineHeight) + (j * lineHeight), 0);
                    }
                }
            }
            if (i == lineIndex) {
                // Once a page is fully typed, lineIndex equals the line count but charIndex is 0,
                // so this loop reads no line.
                for (int c = 0; c < charIndex; c++) {
                    g.drawChar(dialogLines[pageIndex][i].charAt(c), 2 + (c * charWidth), 208 - (lineOffset * lineHeight) + (lineIndex * lineHeight), 0);
                }
            }
        }
        if (tick % 2 == 0) {
            // Typing runs only while no pause is counting (menuIndex 0), and it adds one character
            // every second tick.
            if (menuIndex == 0 && lineIndex != dialogLines[pageIndex].length) {
                charIndex++;
                if (charIndex == dialogLines[pageIndex][lineIndex].length() + 1) {
                    lineIndex++;
                    charIndex = 0;
                }
            }
            // After the last line, menuIndex counts up; reaching 15 (about 30 ticks) starts the
            // next page from the top of the box.
            if (lineIndex == dialogLines[pageIndex].length) {
                menuIndex++;
                if (menuIndex == 15) {
                    lineIndex = 0;
                    pageIndex++;
                    lineOffset = 4;
                    menuIndex = 0;
                    // After the last page this returns at once, so the skip label and arrow are
                    // not drawn on that frame.
                    if (pageIndex == dialogLines.length) {
                        if (screenState == 10) {
                            resetLevel();
                            return;
                        } else {
                            resetScreen();
                            return;
                        }
                    }
                }
            } else if (lineIndex > 2 && charIndex == 0) {
                lineOffset++;
            }
        }
        g.setClip(0, 0, 176, 208);
        g.setColor(0xffff00);
        // Anchor 40 is BOTTOM | RIGHT, which puts the label in the screen's bottom-right corner.
        g.drawString("跳过", 174, 208, 40);
        // arrowTick / 5 is 0 or 1, so the red arrow moves 4 px up for half of each 10-tick cycle; the
        // arrow is hidden on the last page.
        int arrowTick = tick % 10;
        if (pageIndex != dialogLines.length - 1) {
            g.setColor(16711680);
            g.fillTriangle(88, 204 - ((arrowTick / 5) << 2), 88 - 5, 198 - ((arrowTick / 5) << 2), 88 + 5, 198 - ((arrowTick / 5) << 2));
        }
    }

    /**
     * Builds the background only once, because a non-null background returns early. The tile count
     * per axis is the screen size divided by the tile size, plus one to cover the remainder; for a
     * 32 px tile that gives 6 columns and 7 rows.
     */
    private void buildBackground() {
        if (background != null) {
            return;
        }
        if (backTile == null) {
            backTile = GameUtil.loadImage("/png/help/back2.png");
        }
        background = Image.createImage(176, 208);
        Graphics g = background.getGraphics();
        int tileWidth = backTile.getWidth();
        int tileHeight = backTile.getHeight();
        for (int i = 0; i < (176 / tileWidth) + 1; i++) {
            for (int j = 0; j < (208 / tileHeight) + 1; j++) {
                g.drawImage(backTile, tileWidth * i, tileHeight * j, 0);
            }
        }
    }

    /**
     * Draws the map with the current level's marker and the path markers of earlier levels, paints
     * the actor and buttons, then reads input. Movement keys turn the actor, and action keys open
     * the tile it stands on.
     */
    private void drawScene(Graphics graphics) {
        drawWorld(graphics);
        int[] point = Sprite.tileToPoint(positions[gameLevel - 1]);
        int markerX = point[0] - map.scrollX;
        int markerY = point[1] - map.scrollY;
        // The two phases swap the marker's spacing: the side copies sit 24 px apart and the
        // vertical ones 24 px apart in one phase, and 16 px apart in the other, so the marker
        // pulses every 6 ticks.
        if (tick % 12 > 6) {
            graphics.drawImage(pointerImage, (markerX - 7), markerY + 2, 20);
            GameUtil.drawRegionTransformed(graphics, pointerImage, (markerX + 17), markerY + 2, 0, 0, 8, 12, 2);
            GameUtil.drawRegionTransformed(graphics, pointerImage, (markerX + 3), markerY - 8, 0, 0, 8, 12, 5);
            GameUtil.drawRegionTransformed(graphics, pointerImage, (markerX + 3), markerY + 16, 0, 0, 8, 12, 7);
        } else {
            graphics.drawImage(pointerImage, markerX - 3, markerY + 2, 20);
            GameUtil.drawRegionTransformed(graphics, pointerImage, (markerX + 13), markerY + 2, 0, 0, 8, 12, 2);
            GameUtil.drawRegionTransformed(graphics, pointerImage, (markerX + 3), (markerY - 4), 0, 0, 8, 12, 5);
            GameUtil.drawRegionTransformed(graphics, pointerImage, (markerX + 3), (markerY + 12), 0, 0, 8, 12, 7);
        }
        // Each earlier level's tile index has map.tileBase subtracted before conversion and is
        // drawn 4 px right of its point.
        for (int level = 0; level < gameLevel - 1; level++) {
            int[] pathPoint = Sprite.tileToPoint(positions[level] - map.tileBase);
            graphics.drawImage(pathImage, (pathPoint[0] + 4) - map.scrollX, pathPoint[1] - map.scrollY, 0);
        }
        actor.paint(graphics);
        drawButtons(graphics);
        // While chasing is set and keyMask or pendingKeys is nonzero, this clears chasing and skips
        // all input for the frame.
        if (!(keyMask == 0 && pendingKeys == 0) && !((keyMask == 0) && (pendingKeys == 0)) && this.chasing) {
            chasing = false;
            return;
        }
        // Each pair of key codes maps to one direction from 0 to 3. setPlayerState is called only
        // when the direction changes, so the same state is not applied every frame.
        if (isKeyTapped((byte) 1) || isKeyTapped((byte) 10)) {
            if (actor.direction != 0) {
                setPlayerState(actor, 0);
            }
        } else if (isKeyTapped((byte) 2) || isKeyTapped((byte) 16)) {
            if (actor.direction != 1) {
                setPlayerState(actor, 1);
            }
        } else if (isKeyTapped((byte) 3) || isKeyTapped((byte) 12)) {
            if (actor.direction != 2) {
                setPlayerState(actor, 2);
            }
        } else if (isKeyTapped((byte) 4) || isKeyTapped((byte) 14)) {
            if (actor.direction != 3) {
                setPlayerState(actor, 3);
            }
        } else if (!chasing) {
            switch (actor.direction) {
                case 0:
                    setPlayerState(actor, 4);
                    break;
                case 1:
                    setPlayerState(actor, 5);
                    break;
                case 2:
                    setPlayerState(actor, 6);
                    break;
                case 3:
                    setPlayerState(actor, 7);
                    break;
            }
        }
        // The tile under the actor is found at row (y + 18) >> 4 and column (x + 8) >> 4, which
        // assumes 16 px tiles; a layer-0 value above 10 marks a tile that can be entered. The ||
        // short-circuits, so keys 13 and 7 are not consumed when key 5 already was. A value of 13
        // gives mode -2, 14 gives -3, and 11 loads a dialog.
        if ((consumeKey((byte) 5) || consumeKey((byte) 13) || consumeKey((byte) 7)) && map.tiles[(actor.y + 18) >> 4][(actor.x + 8) >> 4][0] - 10 > 0) {
            mode = (byte) (map.tiles[(actor.y + 18) >> 4][(actor.x + 8) >> 4][0] - 10);
            // The actor's position is saved in cursorX and cursorY before the screen changes.
            cursorX = actor.x;
            cursorY = actor.y;
            if (mode == 3) {
                mode = -2;
                resetLevel();
                return;
            }
            if (mode == 4) {
                mode = -3;
                resetLevel();
                return;
            }
            loadDialog();
            active = false;
        }
        // Key 6 also sets menuIndex to 0, so the next screen does not start with a stale slot
        // variant or pause count.
        if (consumeKey((byte) 6)) {
            resetScreen();
            menuIndex = 0;
        }
    }

    /**
     * pageIndex steps up on even ticks and returns to 0 above 1, so it switches between 0 and 1
     * every other tick. That value moves the bombs up and out by 1 px and picks one of the two
     * light frames.
     */
    private void drawOrnaments(Graphics g) {
        if (tick % 2 == 0) {
            pageIndex++;
        }
        pageIndex = pageIndex > 1 ? 0 : pageIndex;
        switch (screenState) {
            case 5:
            case 12:
            case 15:
            case 16:
                // The bombs come from a 12-cell strip: cell 1 is drawn just left of the centred
                // menuBackground and cell 4 just right of it, both near y 20.
                GameUtil.drawRegion(g, bombImage, ((176 - menuBackground.getWidth()) / 2) - (bombImage.getWidth() / 12) - pageIndex, (20 - pageIndex) - 2, bombImage.getWidth() / 12, 0, bombImage.getWidth() / 12, bombImage.getHeight());
                GameUtil.drawRegion(g, lightImage, (((176 - menuBackground.getWidth()) / 2) - (bombImage.getWidth() / 12)) - pageIndex - 3, (20 - pageIndex) - 5, pageIndex * (lightImage.getWidth() >> 1), 0, lightImage.getWidth() / 2, lightImage.getHeight());
                GameUtil.drawRegion(g, bombImage, ((176 + menuBackground.getWidth()) / 2) + pageIndex, (20 - pageIndex) - 2, 4 * (bombImage.getWidth() / 12), 0, bombImage.getWidth() / 12, bombImage.getHeight());
                GameUtil.drawRegion(g, lightImage, ((176 + menuBackground.getWidth()) / 2) + 10, (20 - pageIndex) - 5, pageIndex * (lightImage.getWidth() >> 1), 0, lightImage.getWidth() / 2, lightImage.getHeight());
        }
    }
}
