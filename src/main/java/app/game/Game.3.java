/*
 * Game is a Canvas that keeps the running game's shared state in static fields: hero, map, sprite
 * arrays, event, effect and monster vectors, and sound players. Loading is split into steps chosen
 * by dir. loadScreen runs one step per call, loading images, sounds, the map, the level's tool
 * table and texts. Step 13 parses the tool table and calls placeTools, which fills the cells grid.
 * selectOption changes Hero statics for an option code, and setMode flips skill locks 5 and 6.
 * resetGame and clearImages drop references, and newGame chains them to restart at level 1.
 */
package app.game;

import app.progress.GameUtils;

import entity.Boss;
import entity.Enemy;
import entity.Hero;
import entity.Pusher;
import entity.Spawner;
import entity.Sprite;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Game extends Canvas implements Runnable {

	public static Hero hero;
	public static GameMap level;
	/**
	 * Used as a 1-based level number (ammoCounts[commandState-1], _tools[commandState-1]);
	 * loadScreen also tests the non-positive values -2 and -3, and step 13 skips values of 0 or
	 * less.
	 */
	public static byte commandState;
	private int tick;
	/**
	 * Tested in resetLevel and hideNotify to pick what to free or reload; value 14 suppresses the
	 * messages in selectOption.
	 */
	private static byte state;
	public static Enemy []sprites;
	private static Vector events;
	public static Vector effects;
	public static Vector monsters;
	public static Pusher []items;
	public static Spawner []items2;
	public static Boss boss;
	public static Font font;
	private Image digitImage;
	private Image imgCover;
	private Image bgImage;
	private Image toolImage;
	public Image bombImage;
	public Image lightImage;
	public Image blastImage;
	private Image titleImage;
	private Image helpPanel;
	private Image borderImage;
	private Image frameImages[]=new Image[4];
	private Image highlightImage;
	private Image overlayImage;
	public Image buttonImages[]=new Image[7];
	private byte animCol;
	private byte animPhase;
	private static int baseX;
	private boolean finished;
	private int dir=0;
	public byte actionCode;
	private static Player []sounds;
	private VolumeControl s_ctrl;
	public static boolean silent=false;
	private String []autoText;
	private Image helpImage;
	private byte commandCol;
	public static byte heroRow;
	public static byte heroCol;
	/**
	 * Tool id per map tile, with the same dimensions as decorLayer; 0 means empty, and only empty
	 * cells are written.
	 */
	private byte cells[][];
	/**
	 * Running total of tools placed; placeTools stops once one more would exceed the level's
	 * quota.
	 */
	private byte pathIndex=0;
	/**
	 * Placement count per toolTable row; the extra last slot counts placements made with random
	 * ids.
	 */
	private byte []pathSteps;
	/**
	 * One row per tool parsed from tools.bin: index 0 is the tool id and index 1 is its percentage
	 * share of the level quota.
	 */
	private byte toolTable[][];
	private Image cachedImage;
	private byte volume=0;
	public Image imgStages[]=new Image[5];
	private Image imgBackdrop;
	byte chapter;
	/**
	 * Bit n is set when level n finishes (loadScreen step 20); while the current level's bit is
	 * set, placeTools never writes tool id 9.
	 */
	private int clearedMask;
	private int freezeX;
	private int freezeY;
	private boolean []hintShown=new boolean[10];
	private String []alertText;
	/**
	 * Quota of tools per level, indexed by commandState-1.
	 */
	private static byte []ammoCounts={10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10};

	/**
	 * Plays sound 1 unless silent, shows the option's message once (keyFlags remembers it), then
	 * applies the option's effect to Hero statics.
	 */
	private void selectOption(int option){
		if(!silent){
			playSound(1);
			if(!Hero.keyFlags[option]){
				Hero.keyFlags[option]=true;
				showMessage(option,option,2);
			}
		}
		switch(option){
			case 2:
				if(!Hero.isAvailable(4)&&!Hero.skillLocked[4])
					Hero.skillLocked[4]=true;
			break;
			case 3:
				if(!Hero.isAvailable(1)&&!Hero.skillLocked[1])
					Hero.skillLocked[1]=true;
			break;
			case 4:
				if(!Hero.isAvailable(0)&&!Hero.skillLocked[0])
					Hero.skillLocked[0]=true;
			break;
			case 5:
				Hero.lives++;
			break;
			case 6:
				if(!Hero.isAvailable(3)&&!Hero.skillLocked[3])
					Hero.skillLocked[3]=true;
			break;
			case 7:
				if(Hero.weaponType!=1){
					// itemCounts[6] of -1 and of a positive value choose different message
					// arguments; in state 14 neither is shown.
					if(Hero.itemCounts[6]==-1&&state!=14) showMessage(-1,-1,-7);
					else if(Hero.itemCounts[6]>0&&state!=14) showMessage(-7,-1,-7);
					Hero.weaponType=1;
					if(Hero.itemCounts[5]==0) setMode(5);
				}
			break;
			case 8:
				// Tops pendingAction up so itemCounts[7]+pendingAction reaches 5; e.g. count 2 and
				// pending 1 gives a sum of 3, so pending becomes 3. Skipped when the count is -1.
				if(Hero.itemCounts[7]+Hero.pendingAction<5&&Hero.itemCounts[7]!=-1)
					Hero.pendingAction=(byte)(5-Hero.itemCounts[7]);
			break;
			case 9:
				Hero.defenseBonus++;
			break;
			case 10:
				if(Hero.weaponType!=3){
					if(Hero.itemCounts[5]==-1&&state!=14) showMessage(-3,-1,-6);
					else if(Hero.itemCounts[5]>0&&state!=14) showMessage(-5,-1,-6);
					Hero.weaponType=3;
					if(Hero.itemCounts[6]==0) setMode(6);
				}
			break;
			case 11:
				if(!Hero.isAvailable(2)&&!Hero.skillLocked[2])
					Hero.skillLocked[2]=true;
			break;
		}
	}

	/**
	 * Lock 6 is set first, so any mode other than 0, 5 or 6 leaves 6 locked and 5 unchanged; mode
	 * 0 unlocks both, and modes 5 and 6 lock that skill and unlock the other.
	 */
	private static void setMode(int mode){
		Hero.skillLocked[6]=true;
		switch(mode){
			case 0:
				Hero.skillLocked[6]=false;
				Hero.skillLocked[5]=false;
			break;
			case 5:
				Hero.skillLocked[5]=true;
				Hero.skillLocked[6]=false;
			break;
			case 6:
				Hero.skillLocked[6]=true;
				Hero.skillLocked[5]=false;
			break;
		}
	}

	/**
	 * Each pass of the do-while scans every tile; a tile qualifies when its tile kind is not 18 or
	 * 19, its decor index is not 16, it is not the hero's cell, it matches a frameTable entry, and
	 * randomInt(0,2) returns 1. Passes repeat until pathIndex reaches the quota.
	 */
	private void placeTools(){
		do{
			byte probs[]=new byte[toolTable.length];
			for(int i=0;i<probs.length;i++)
				probs[i]=toolTable[i][1];
			for(int i=0;i<level.decorLayer.length;i++){
				for(int j=0;j<level.decorLayer[0].length;j++){
					try{
						//跳过特定地块及英雄所在格
						int ci;
						if(level.tileLayer[i][j][1]!=18&&level.tileLayer[i][j][1]!=19&&(ci=level.decorLayer[i][j][1]-1)!=16
								&&(i!=Game.heroRow||j!=Game.heroCol)){
							for(int k=0;k<level.frameTable.length;k++){
								try{
									if(ci==level.frameTable[k]&&GameUtils.randomInt(0,2)==1){
										int which=GameUtils.randomInt(0,100);
										//为工具分配固定数值
										int p=0;
										while(true){
											if(p<toolTable.length){
												// The start of band p, and the next band's start or
												// 100, bound the roll; which outside the band moves
												// on to the next row.
												int start=Sprite.sumBytes(probs,p);
												int end=(p+1<toolTable.length)?Sprite.sumBytes(probs,p+1):100;
												if(which>=end||which<start){
													p++;
													continue;
												}
												//极限退出
												if(pathIndex+1>ammoCounts[commandState-1]) return;
												// Per-tool cap in whole numbers: a 30 percent share
												// of a quota of 10 allows 3 placements of that tool.
												if(pathSteps[p]>=toolTable[p][1]*ammoCounts[commandState-1]/100){
													p++;
													continue;
												}
												if(cells[i][j]==0){
													if((clearedMask>>>commandState&1)!=1||toolTable[p][0]!=9)
														cells[i][j]=toolTable[p][0];
													pathSteps[p]++;
													pathIndex++;
													p++;
													continue;
												}
											}
											//为随机数值分配工具
											int nt=GameUtils.randomInt(0,11);
											int l=0;
											while(true){
												if(l>=toolTable.length||toolTable[l][0]==nt||nt==1||commandState<5&&nt==11) break;
												//极限退出
												if(pathIndex+1>ammoCounts[commandState-1]) return;
												byte placed=pathSteps[toolTable.length];
												int sum=0;
												for(int g=0;g<toolTable.length;g++)
													sum+=toolTable[g][1];
												// Random placements get the share left after the
												// percentages: a sum of 80 with a quota of 10 allows
												// 2.
												if(placed<(100-sum)*ammoCounts[commandState-1]/100){
													if(cells[i][j]!=0) break;
													if((clearedMask>>>commandState&1)!=1||nt!=9)
														cells[i][j]=(byte)nt;
													pathSteps[toolTable.length]++;
													pathIndex++;
												}
												l++;
											}
											// Only one random attempt per tile; the break leaves
											// the band search.
											break;
										}
									}
								}
								catch(Exception ex){
									// A failure for one frameTable entry is printed with its
									// coordinates, and the scan goes on.
									System.out.println("异常"+i+" "+j+" "+k);
								}
							}
						}
					}
					catch(Exception ex){
						System.out.println("异常"+i+" "+j);
					}
				}
			}
		}while(pathIndex<ammoCounts[commandState-1]);
	}

	/**
	 * Runs the single step chosen by dir; other values do nothing, and the outer catch swallows
	 * every exception. Images load only while null, so repeated steps reuse them.
	 */
	private void loadScreen(){
		try{
            switch(dir){
            case 2:
                clearImages();
                resetGame();
            break;
            case 6:
                level.loadMap(commandState);
            break;
            case 11:
            	if(bombImage==null)
            	    bombImage=GameUtils.loadImage("/png/bomb.png");
            	if(lightImage==null)
                    lightImage=GameUtils.loadImage("/png/light.png");
                if(blastImage==null)
                    blastImage=GameUtils.loadImage("/png/blast.png");
            	if(digitImage==null)
            		digitImage=GameUtils.loadImage("/png/num.png");
            break;
            case 17:
                commandCol=0;
                sounds=new Player[2];
                try{
                    // Player 0 plays a wav and player 1 a MIDI. Both are realized and prefetched,
                    // and each gets level volume*20 (volume 0 gives 0). A failure leaves later
                    // players unset.
                    sounds[0]=Manager.createPlayer(this.getClass().getResourceAsStream("/0.wav"),"audio/x-wav");
                    sounds[0].realize();
                    sounds[0].prefetch();
                    sounds[0].setLoopCount(1);
                    InputStream is=this.getClass().getResourceAsStream("/1.mid");
                    sounds[1]=Manager.createPlayer(is,"audio/midi");
                    sounds[1].realize();
                    sounds[1].prefetch();
                    sounds[1].setLoopCount(1);
                    for(int t=0;t<sounds.length;t++){
                        s_ctrl=(VolumeControl)sounds[t].getControl("VolumeControl");
                        s_ctrl.setLevel(volume*20);
                    }
                    is.close();
                    System.out.println("声音加载");
                }
                catch(Exception ex){
                    System.out.println("声音加载失败:");
                }
            break;
            case 9:
            	if(toolImage==null)
            	    toolImage=GameUtils.loadImage("/png/tool.png");
            	if(highlightImage==null)
            	    highlightImage=GameUtils.loadImage("/png/hp.png");
            	if(frameImages[3]==null)
            	    frameImages[3]=createHelpBackground(240,24);
            	if(imgBackdrop==null)
            	    imgBackdrop=createHelpBackground(240,40);
            break;
            case 4:
                // The hero is created only once; newGame clears it so a fresh one is built.
                if(hero==null)
                    hero=new Hero(true);
                Hero.type=0;
                GameMap.player=hero;
                GameMap.spriteY2=40;
                Hero.flipH=false;
            break;
            case 13:
            	if(commandState>0){
		            // tools.bin holds '%'-separated levels, '@'-separated tools and '|'-separated
		            // bytes, so "3|40" becomes the row {3,40}.
		            String ts=readResourceUtf("/tools.bin");
					String _tools[]=GameUtils.split(ts,'%');
					String lvl=_tools[commandState-1];
					String items[]=GameUtils.split(lvl,'@');
					toolTable=new byte[items.length][];
					for(int q=0;q<items.length;q++){
						String sub[]=GameUtils.split(items[q],'|');
						toolTable[q]=new byte[sub.length];
						for(int r=0;r<toolTable[q].length;r++){
							toolTable[q][r]=Byte.parseByte(sub[r]);
						}
					}
					// Both grids are rebuilt for each level; pathSteps has one slot past the table
					// for random placements.
					cells=new byte[level.decorLayer.length][level.decorLayer[0].length];
					pathSteps=new byte[toolTable.length+1];
					placeTools();
            	}
            break;
            case 15:
            	//说明图
            	if(commandState==1||commandState==-2||commandState==-3){
	            	actionCode=0;
	            	helpImage=GameUtils.loadImage("/png/show.png");
	            	for(int t=0;t<hintShown.length;t++){
	            		hintShown[t]=false;
	            	}
		            String astr=readResourceUtf("/autostr.bin");
            		autoText=GameUtils.wrapText(font,astr,10000);
            	}
            	if(alertText==null){
            	    String astr6=readResourceUtf("/alert.bin");
            	    alertText=GameUtils.wrapText(font,astr6,10000);
            	}
            break;
            case 20:
								// Records the finished level in clearedMask.
								if(commandState>=0&&(clearedMask>>>commandState&1)!=1)
									clearedMask|=1<<commandState;
								finished=true;
								if(commandState==3&&Hero.itemCounts[6]==0
                    &&Hero.weaponType!=3)
									Hero.weaponType=1;
            break;
        }
    }
    catch(Exception ex){}
	}
	public static void spawnEffect(int x,int y){
		// Levels 5, 10, 16 and 20 get boss types 5 to 8; any other level leaves boss unchanged.
		switch(commandState){
			case 5:
	        	Game.boss=new Boss(x,y,(byte)5);
			break;
			case 10:
				Game.boss=new Boss(x,y,(byte)6);
			break;
			case 16:
				Game.boss=new Boss(x,y,(byte)7);
			break;
			case 20:
				Game.boss=new Boss(x,y,(byte)8);
			break;
		}
	}

	/**
	 * Clears per-level entities and map images; sounds is nulled, and the next loadScreen step 17
	 * must rebuild it.
	 */
	private void resetGame(){
		//事件
		events.removeAllElements();
		if(Hero.skillLocked[3])
			Hero.skillLocked[3]=false;
		//敌人
		for(int i=0;i<sprites.length;i++){
			if(sprites[i]!=null){
				sprites[i]=null;
			}
		}
		if(boss!=null) boss=null;
		monsters.removeAllElements();
		effects.removeAllElements();
		for(int i=0;i<items.length;i++)
            items[i]=null;
		for(int i=0;i<items2.length;i++)
			items2[i]=null;
		heroCol=0; heroRow=0;
        // If sounds is already null, the exception skips the rest of this block, but autoText is
        // still cleared after the catch.
        try{
            if(level.cellImages!=null){
                for(int i=0;i<level.cellImages.length;i++)
                    level.cellImages[i]=null;
                level.cellImages=null;
                for(int i=0;i<level.tileImages.length;i++)
                    level.tileImages[i]=null;
                level.cells=null;
            }
            //声音
            for(int i=0;i<sounds.length;i++){
                sounds[i]=null;
            }
            sounds=null;
        }
        catch(Exception ex){}
        autoText=null;
	}
	/**
	 * Drops interface images; bomb, light, blast and title images are kept.
	 */
	private void clearImages(){
    	digitImage=null;
    	borderImage=null;
    	for(int i=0;i<frameImages.length;i++)
    	   frameImages[i]=null;
    	imgBackdrop=null;
    	highlightImage=null;
    	helpPanel=null;
    	overlayImage=null;
        cachedImage=null;
    	for(int i=0;i<buttonImages.length;i++)
    	   buttonImages[i]=null;
        for(int i=0;i<imgStages.length;i++)
            imgStages[i]=null;
	}
	private void resetLevel(){
		// Frees images by state before switching to screen 7; in states 4 and 16 the freed images
		// are loaded again just below.
		switch(state){
            case 3:
                imgCover=null;
            break;
            case 4:
            	//清理显示栏图片
            	lightImage=null; bombImage=null;
        		break;
            case 16:
                bombImage=null;
                lightImage=null;
                blastImage=null;
            break;
        }
		changeScreen((byte)7);
        animPhase=1; tick=0; animCol=0;
      	if(bombImage==null)
    	    bombImage=GameUtils.loadImage("/png/bomb.png");
        if(lightImage==null)
            lightImage=GameUtils.loadImage("/png/light.png");
        if(blastImage==null)
            blastImage=GameUtils.loadImage("/png/blast.png");
    	if(titleImage==null)
    	    titleImage=GameUtils.loadImage("/png/menu/menub.png");
        // Centres bgImage on a 240-wide screen, so a 200-pixel image gives (40)>>1 = 20; bgImage
        // must already be loaded.
        baseX=(240-bgImage.getWidth())>>1;
	}
	private void newGame(){
		// Resets skills and lives, starts at level 1, then frees level data before images and asks
		// for collection.
		Hero.resetSkills();
		hero=null;
		commandState=1;
		chapter=1;
		freezeX=32; freezeY=29;
		Hero.lives=3;
		resetGame();
		clearImages();
		System.gc();
	}
	public final void showNotify(){}
	public final void hideNotify(){
		// In state 2 the effect images are loaded again when the canvas is hidden.
		switch(state){
			case 2:
				loadEffectImages();
			break;
		}
	}
}
