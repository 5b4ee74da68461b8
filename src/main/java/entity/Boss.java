/*
 * Implements boss enemies of variants 5 to 9. The constructor picks health, sprite sheets and
 * per-variant frame tables. shoot then chooses between a directed attack and a volley of Monster
 * spawns, reading and writing the shared Game.boss and Game.hero. shoot starts an attack by
 * setting attackFlag, frameCounter and pathIndex. While state is 4 and attackFlag is 1, draw
 * advances frameCounter, draws the bullet strip and tests the hero against the attack box, ending
 * the attack with setState(0). interact and the visible flag link each hit to the flashing health
 * bar.
 */
package entity;

import app.game.Game;
import app.game.GameMap;
import app.progress.GameUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

 public final class Boss extends Enemy {
    
    /**
     * Also the denominator of the health bar in draw, so the bar is full at the starting value.
     */
    private byte[] healthByVariant = new byte[]{5,10,15,20,30};  // 按Boss类型设置的生命值（索引为类型减5）
    
    private byte[][][] attackPaths; // 攻击路径集合（三维数组：方向→攻击帧→坐标）
    private Image bulletImage;      // 子弹贴图（Boss5、Boss7专用）
    public byte frameCounter;   // 攻击动画帧播放计数器
    public byte[] frameOrder;   // 攻击动画帧顺序映射
    private byte[] attackFrameWidths;     // 各攻击帧宽度数组（用于绘制和碰撞计算）
    private byte[] bodyFrameWidths;      // 本体各帧宽度
    public byte attackFlag;     // 攻击标记（1近身攻击/2群射）
    private byte pathIndex = 0;     // 当前攻击路径索引（控制左右攻击方向）

    // Boss构造方法：初始化Boss属性及资源
    public Boss(int startX, int startY, byte variantIndex) {
        super(startX, startY, variantIndex);
        this.facing = 0;
        // variant must lie in 5..9, or this index throws; for example variant 7 gets
        // healthByVariant[2] = 15.
        this.health = healthByVariant[this.variant - 5];
        this.kind = 2;
        // Variant 5 loads boss1.png, and so on up to variant 9 with boss5.png.
        this.image = GameUtils.loadImage("/png/enemy/boss" + (this.variant - 4) + ".png");
        if((variant==5||variant==7)&&bulletImage==null){
        	// Only variants 5 and 7 draw a bullet strip in draw; variant 5 loads bullet 2 and
        	// variant 7 bullet 4.
        	this.bulletImage = GameUtils.loadImage("/png/bullet/" + (this.variant - 3) + ".png");
        }
        // The sheet holds three body frames side by side; the actual per-frame widths come from
        // bodyFrameWidths.
        this.width = this.image.getWidth() / 3;
        this.collisionWidth = this.width;
        this.height = this.image.getHeight();
        // Body frames cycled while not visible; frameStep in draw wraps over these two entries.
        this.data = new byte[]{0, 1};
        // Variants 6, 8 and 9 leave frameOrder and attackPaths null; draw returns for them before
        // either is read.
        switch (this.variant) {
            case 5:
                this.frameOrder = new byte[]{0, 1, 2, 3, 4};  // 依次播放帧0→帧4
                this.attackFrameWidths = new byte[]{46, 52, 92, 83, 65};  // 帧宽度（匹配实际切图）
                this.bodyFrameWidths = new byte[]{60, 60, 60};  // 本体三帧宽度
                this.attackPaths = new byte[][][]{{{0, 5, 19, 21, 30}}};  // Y轴攻击偏移
                break;
            case 6:  // Boss6：只设置本体帧宽
                this.bodyFrameWidths = new byte[]{30, 31, 30};
                break;
            case 7:  // Boss7：左右两个方向的攻击路径
                this.frameOrder = new byte[]{0, 0, 0, 1, 2, 3};  // 前三步重复第0帧，之后依次播放帧1、2、3
                this.attackFrameWidths = new byte[]{12, 16, 20, 26};  // 攻击帧由窄到宽
                this.bodyFrameWidths = new byte[]{39, 38, 39};
                // Row 0 holds left-side {dx, dy} offsets with negative dx, row 1 right-side ones;
                // shoot picks the row through pathIndex and draw walks it with frameCounter.
                this.attackPaths = new byte[][][]{{{0, 10}, {-10, 20}, {-20, 35}, {-32, 55}, {-32, 55}, {-32, 50}},
                        {{39, 10}, {50, 20}, {60, 35}, {62, 55}, {62, 55}, {62, 55}}};
                break;
            case 8:  // Boss8
                this.attackFrameWidths = new byte[]{8};
                this.bodyFrameWidths = new byte[]{47, 47, 47};
                break;
            case 9:  // Boss9
                this.attackFrameWidths = new byte[]{12};
                this.bodyFrameWidths = new byte[]{57, 61, 61};
                break;
        }
    }
    
    public final void draw(Graphics g) {
        // 本体动画帧推进
        if(Game.animating) {
        	// Wraps frameStep back to 0 after its last value so data[frameStep] stays in range.
        	frameStep = ++frameStep > data.length - 1 ? (byte)0 : frameStep;
        }

        // 状态5：闪烁本体并绘制四方向特效
        if (this.state == 5) {
            // Even ticks only, so the dying body flickers under the blast.
            if (Game.tickCount % 2 == 0) {
                this.drawBody(g);
            }
            // 计算特效基准位置（屏幕坐标）
            int effectX = this.x + this.bodyFrameWidths[2] / 2 - 8 - Game.map.cameraX;
            int effectY = this.y + this.height / 2 - 8 - Game.map.cameraY + GameMap.topMargin;
            // The cases fall through on purpose, so a larger deathTicks / 4 draws more pieces: 5 draws
            // all four upper cases, 2 draws only the last of them, and 1 draws a single separate
            // piece.
            switch (this.deathTicks / 4) {  // 根据deathTicks值分四方向绘制
                case 5: GameUtils.drawClipped(g, Game.instance.blastImage, effectX, effectY, 0, 0, Monster.effectWidths[0], 16);
                case 4: GameUtils.drawClipped(g, Game.instance.blastImage, effectX - 10, effectY - 10, Sprite.sumBytes(Monster.effectWidths, 1), 0, Monster.effectWidths[1], 16);
                case 3: GameUtils.drawClipped(g, Game.instance.blastImage, effectX + 16, effectY - 10, Sprite.sumBytes(Monster.effectWidths, 2), 0, Monster.effectWidths[2], 16);
                case 2: GameUtils.drawClipped(g, Game.instance.blastImage, effectX - 10, effectY + 16, Sprite.sumBytes(Monster.effectWidths, 3), 0, Monster.effectWidths[3], 16); break;
                case 1: GameUtils.drawClipped(g, Game.instance.blastImage, effectX + 16, effectY + 16, Sprite.sumBytes(Monster.effectWidths, 3), 0, Monster.effectWidths[3], 16);
            }
            return;
        } else if(this.visible) {
            // 可见状态：隔帧渲染本体+血条
            if (Game.tickCount % 2 == 0) {
                this.drawBody(g);
                // 血条渲染
                int totalBarWidth = this.width * 3 / 4;  // 血量总宽度
                g.setColor(0xFFFF00);  // 血条轮廓黄色
                g.drawRect(this.x + (this.width >> 3) - Game.map.cameraX, this.y - Game.map.cameraY - 10 + GameMap.topMargin, totalBarWidth, 3);
                g.setColor(0xFF0000);  // 血量填充红色
                // Worked example, width 60 and max health 5 at health 3: bar width 45, fill starts
                // 7 + 1 + (10 - 6) * 45 / 10 = 26 px in and is 3 * 45 / 5 - 1 = 26 px wide, so
                // lost health empties the bar from the left.
                g.fillRect(this.x + (this.width >> 3) + 1 + (10 - this.health * 10 / healthByVariant[this.variant - 5]) * totalBarWidth / 10 - Game.map.cameraX,
                        this.y - Game.map.cameraY - 9 + GameMap.topMargin,
                        this.health * totalBarWidth / healthByVariant[this.variant - 5] - 1, 2);
            }
        } else {
            // Not visible here means no recent hit, so the body is drawn every tick without a bar.
            this.drawBody(g);  // 不可见状态：仅渲染本体
        }

        // 攻击动画逻辑（帧更新/效果绘制/碰撞检测）
        try {
			// The attack part runs only while shoot has flagged a direct attack (1), not a volley
			// (2).
			if (this.state == 4 && this.attackFlag == 1) {
			    // These variants attack with Bullet objects made in shoot, so nothing is drawn or
			    // tested here.
			    if(variant==6||variant==9||variant==8){
			    	return;
			    }
			    
			    // 动画帧更新（隔帧执行）
			    if (Game.tickCount % 2 == 0) {
			        switch (this.variant) {
			            case 5:  // 逐帧递增，播放完切换状态
			            case 7:
							// With five entries in frameOrder the counter walks 0..4; the fifth
							// increment hits 5 and ends the attack before any array is indexed
							// past its end.
							if (++this.frameCounter > this.frameOrder.length - 1) {
							    this.setState((byte)0);  // 动画播放完成后切换到状态0
							    return;
							}
							break;
			        }
			    }
			
			    // 攻击效果绘制（按类型绘制子弹）
			    switch (this.variant) {
			        case 5:  // Boss5：Y轴偏移绘制子弹
			            // The source offset (0, sumBytes) with extent 89 across and
			            // attackFrameWidths down reads frames stacked vertically; the bullet's y
			            // follows attackPaths[0][0].
			            GameUtils.drawClipped(g, this.bulletImage, this.x - 14 - Game.map.cameraX, this.y + 15 + this.attackPaths[0][0][this.frameCounter] - Game.map.cameraY + GameMap.topMargin, 0, Sprite.sumBytes(this.attackFrameWidths, this.frameOrder[this.frameCounter]), 89, this.attackFrameWidths[this.frameOrder[this.frameCounter]]);
			            break;
			        case 7:  // Boss7：根据pathIndex绘制左右方向子弹
			            // Here the strip runs horizontally, 26 px tall, placed at the {dx, dy} of
			            // the chosen side.
			            GameUtils.drawClipped(g, this.bulletImage, this.x + this.attackPaths[this.pathIndex][this.frameCounter][0] - Game.map.cameraX, this.y + this.attackPaths[this.pathIndex][this.frameCounter][1] - Game.map.cameraY + GameMap.topMargin, Sprite.sumBytes(this.attackFrameWidths, this.frameOrder[this.frameCounter]), 0, this.attackFrameWidths[this.frameOrder[this.frameCounter]], 26);
			            break;
			    }
			
			    // 攻击碰撞检测（主角在攻击范围内则受击）
			    int attackLeft = 0, attackTop = 0, attackRight = 0, attackBottom = 0, heroCenterX = Game.hero.x + 8, heroCenterY = Game.hero.y + 15;  // 主角检测点坐标
			    switch (this.variant) {
			        // Variant 5 box: three body widths wide, starting 14 px left, top sinking 5 px
			        // per frame. For frameCounter 2 the top is y + 23 and the height is
			        // attackFrameWidths[2] = 92.
			        case 5: attackLeft = this.x - 14; attackTop = this.y + 13 + this.frameCounter * 5; attackRight = attackLeft + this.width * 3; attackBottom = attackTop + this.attackFrameWidths[this.frameOrder[this.frameCounter]]; break;
			        // Variant 7 box: the current path offset, one attack frame wide and one body
			        // height tall.
			        case 7: attackLeft = this.x + this.attackPaths[this.pathIndex][this.frameCounter][0]; attackTop = this.y + this.attackPaths[this.pathIndex][this.frameCounter][1]; attackRight = attackLeft + this.attackFrameWidths[this.frameOrder[this.frameCounter]]; attackBottom = attackTop + this.height; break;
			    }
			    // Strict comparisons, so a point exactly on an edge misses; the hit also needs
			    // facing 4.
			    if (this.facing == 4 && heroCenterX > attackLeft && heroCenterX < attackRight && heroCenterY > attackTop && heroCenterY < attackBottom) {
			        Game.hero.interact();
			    }
			}
		} catch (Exception e) {
			// Any exception only prints a message and the rest of this frame's attack is skipped.
			System.out.println("BOSS绘制");
		}
    }
    
    private void drawBody(Graphics g) {
        if (this.variant == 7) {
            // Variant 7 passes 2 unless facing is 2, or facing is 4 with prevSpeed 2, in which
            // case it passes 0; variant 6 below swaps the two values.
            if (facing != 2&&(facing != 4 || prevSpeed != 2)) {
                this.drawFrame(g, 2);  // Boss7：按朝向选择翻转方式
                return;
            }
            drawFrame(g,0);
            
        }else if (this.variant == 6) {
        	if (facing != 2&&(facing != 4 || prevSpeed != 2)) {
            	this.drawFrame(g, 0);  // Boss6：按朝向选择翻转方式（与Boss7相反）
                return;
            }
            drawFrame(g, 2);
        }else{
        	drawFrame(g,0);
        }
    }
    
    /**
     * frame is only passed on as the last argument of GameUtils.drawRegionFrame.
     */
    private void drawFrame(Graphics g,int frame){
    	// While not visible the body cycles through frames 0 and 1 via data[frameStep]; while visible
    	// it is fixed on frame 2.
    	if(!this.visible){
    		 // The source x comes from Sprite.sumBytes over bodyFrameWidths at the current data
    		 // entry, so frames of unequal width, such as Boss9's 57/61/61, are cut correctly.
    		 GameUtils.drawRegionFrame(g, this.image, this.x - Game.map.cameraX, this.y - Game.map.cameraY + GameMap.topMargin, Sprite.sumBytes(this.bodyFrameWidths, this.data[this.frameStep]), 0, this.bodyFrameWidths[this.data[this.frameStep]], this.height, frame);
    	}else{
    		 GameUtils.drawRegionFrame(g, this.image, this.x - Game.map.cameraX, this.y - Game.map.cameraY + GameMap.topMargin, Sprite.sumBytes(this.bodyFrameWidths, 2), 0, this.bodyFrameWidths[2], this.height, frame);
    	}
    }
    
    // Boss射击逻辑：根据类型生成攻击
    public final void shoot() {
        super.shoot();
        
        if(variant==6){
        	// prevSpeed keeps the facing seen at shot time, which drawBody checks when facing is
        	// 4.
        	prevSpeed=facing;
        }
        
        switch (this.variant) {
            case 5:  // Boss5：主角在下方时近身攻击，否则群射
                // Melee only when the hero's x is strictly inside the boss's width and the hero is
                // lower on screen.
                if (Game.hero.x > Game.boss.x && Game.hero.x < Game.boss.x + Game.boss.width && Game.hero.y > Game.boss.y) {
                    this.frameCounter = 0;  // 重置动画计数器
                    Game.boss.attackFlag = 1;  // 标记Boss攻击状态
                } else {
                    this.fireVolley();
                }
                return;
            case 6:  // Boss6：水平射线攻击
                // Subtraction binds before >>, so the test is abs((hero.y - boss.y) >> 4) < 4; the
                // shift floors, so differences from -48 to 63 px pass.
                if (Math.abs(Game.hero.y - Game.boss.y >> 4) < 4 && Game.hero.x > Game.boss.x + this.width + GameMap.tileSize) {
                    this.pathIndex = 1;  // 向右攻击
                    int beamStartX = this.x + 30, beamStartY = this.y + 12;  // 射线起点
                    // The beam starts 30 px right of x and 12 px down and ends six tiles to the
                    // right.
                    Game.effects.addElement(new Bullet(this, beamStartX, beamStartY, beamStartX + GameMap.tileSize * 6, beamStartY, (byte)3, (byte)4));
                    Game.boss.attackFlag = 1;
                } else if (Math.abs(Game.hero.y - Game.boss.y >> 4) < 4 && Game.hero.x < Game.boss.x - GameMap.tileSize) {
                    Game.boss.attackFlag = 1;
                    this.pathIndex = 1;  // 向左攻击
                	int beamStartX = this.x, beamStartY = this.y + 12;  // 射线起点
                    // The mirrored beam starts at the left edge and runs six tiles left.
                    Game.effects.addElement(new Bullet(this, beamStartX, beamStartY, beamStartX - GameMap.tileSize * 6, beamStartY, (byte)2, (byte)4));
                    Game.boss.attackFlag = 1;
                } else {
                    this.fireVolley();
                }
                return;
            case 7:  // Boss7：左右方向近身攻击
                // The hero must be below and more than one tile past the right edge; the left case
                // needs more than one tile before x.
                if (Game.hero.y > Game.boss.y && Game.hero.x > Game.boss.x + this.width + GameMap.tileSize) {
                	Game.boss.attackFlag = 1;
                    this.frameCounter = 0;
                    this.pathIndex = 1;  // 向右攻击
                } else {
                    if (Game.hero.y > Game.boss.y && Game.hero.x < Game.boss.x - GameMap.tileSize) {
                    	Game.boss.attackFlag = 1;
                        this.frameCounter = 0;
                        this.pathIndex = 0;  // 向左攻击
                    } else {
                        this.fireVolley();
                    }
                }
                return;
            case 8:  // Boss8：向下发射子弹
                if (Game.hero.y > Game.boss.y) {
                    Game.boss.attackFlag = 1;
                    int bulletX = this.x + 20, bulletY = this.y + 21;
                    // Straight down for six tiles from (x + 20, y + 21).
                    Game.effects.addElement(new Bullet(this, bulletX, bulletY, bulletX, bulletY + GameMap.tileSize * 6, (byte)1, (byte)8));
                } else {
                    this.fireVolley();
                }
                return;
            case 9:  // Boss9：向下发射子弹
                if (Game.hero.y > Game.boss.y) {
                    Game.boss.attackFlag = 1;
                    int bulletX = this.x + 25, bulletY = this.y + 41;
                    // Same downward shot as variant 8, from (x + 25, y + 41).
                    Game.effects.addElement(new Bullet(this, bulletX, bulletY, bulletX, bulletY + GameMap.tileSize * 6, (byte)1, (byte)9));
                } else {
                    this.fireVolley();
                }
                return;
        }
    }
    
    // 在Boss四个方向各生成两个Monster
    private void fireVolley() {
        // The flag is 2 here, so draw's attack part, which needs 1, does not run for a volley.
        Game.boss.attackFlag = 2;  // 标记Boss群射状态
        // i = 2 then 1 places each direction's pair at two tiles and then one tile from the body,
        // eight spawns in all.
        for (int i = 2; i > 0; --i) {  // 生成2轮（每轮4方向）
            // Left spawn: a sixth of the width in, moved i tiles left, at three quarters of the
            // height. The last argument differs per direction: 2 left, 3 right, 0 up, 1 down.
            Game.monsters.addElement(new Monster(Sprite.tileIndex(this.x + this.width / 6 - GameMap.tileSize * i, this.y + this.height * 3 / 4), (byte)5, (byte)2, false, (byte)2));
            Game.monsters.addElement(new Monster(Sprite.tileIndex(this.x + this.width * 5 / 6 + GameMap.tileSize * i, this.y + this.height * 3 / 4), (byte)5, (byte)2, false, (byte)3));
            Game.monsters.addElement(new Monster(Sprite.tileIndex(this.x + (this.width >> 1), this.y + (this.height >> 1) - GameMap.tileSize * i), (byte)5, (byte)2, false, (byte)0));
            Game.monsters.addElement(new Monster(Sprite.tileIndex(this.x + (this.width >> 1), this.y + this.height * 3 / 4 + GameMap.tileSize * i), (byte)5, (byte)2, false, (byte)1));
        }
    }
    
    // 获取Boss在指定位置时占据的格子索引数组
    public final int[] getAttackPoints(int targetX, int targetY) {
        // Stays null for any variant outside 5..9.
        int[] points = null;
        switch (this.variant) {
            case 5:  // Boss5：三个点
                points = new int[3];
                points[0] = Sprite.tileIndex(targetX + this.width / 6, targetY + this.height * 3 / 4);
                points[1] = Sprite.tileIndex(targetX + this.width / 2, targetY + this.height * 3 / 4);
                points[2] = Sprite.tileIndex(targetX + this.width * 5 / 6, targetY + this.height * 3 / 4);
                break;
            case 6:  // Boss6：两个相邻点
                points = new int[2];
                points[0] = Sprite.tileIndex(targetX + this.width / 6, targetY + this.height * 3 / 4);
                // The second point is simply the next index after the first tile.
                points[1] = points[0] + 1;
                break;
            case 7:  // Boss7：两个点
                points = new int[2];
                points[0] = Sprite.tileIndex(targetX + (this.width >> 2), targetY + this.height * 3 / 4);
                points[1] = Sprite.tileIndex(targetX + this.width * 3 / 4, targetY + this.height * 3 / 4);
                break;
            case 8:  // Boss8：三个连续点
                points = new int[3];
                // image.getHeight() equals height here, so the points sit 8 px above the bottom, 2
                // px in from the left.
                points[0] = Sprite.tileIndex(targetX + 2, targetY + this.image.getHeight() - 8);
                points[1] = points[0] + 1;
                points[2] = points[0] + 2;
                break;
            case 9:  // Boss9：三个连续点
                points = new int[3];
                points[0] = Sprite.tileIndex(targetX + 2, targetY + this.image.getHeight() - 8);
                points[1] = points[0] + 1;
                points[2] = points[0] + 2;
                break;
        }
        return points;
    }

    // Boss受击逻辑
    public final void interact() {
        // visible also acts as a hit lock: while set, further hits cause no damage. health can
        // reach zero but is not checked here.
        if (!this.visible && !Game.instance.bossDefeated) {
            // No lower bound here; health can drop to zero or below, and the bar's numbers then
            // shrink to zero or negative widths.
            --this.health;  // 扣减生命值
            this.visible = true;  // 设置为可见状态（触发血条显示）
        }
    }
}
