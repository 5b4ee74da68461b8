package game;

import util.GameUtil;

import enemy.Actor2;
import enemy.Bomb;
import enemy.Bonus;
import enemy.Enemy;
import enemy.Enemy2;
import enemy.Sprite;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import ui.CommandlessCanvas;

public final class GameCanvas extends CommandlessCanvas implements Runnable {

	public static Actor2 hero;
    public static Level map;
    public static byte mode; // 当前关卡索引
    private int menuIndex; // 当前选中了哪个菜单按钮
	private static byte screenState; // 当前显示哪个屏幕

    public static Enemy[] actors;
	public static Vector effects;
	public static Vector bombs;
    public static Enemy2[] blocks;
	public static Bomb[] blocks2;
    public static Bonus bonus;

	private Image digitsImage;
	private Image coverImage;
	private Image menuBackground;
	private Image toolImage;// 道具图标
	public Image bombImage;
	public Image lightImage;
	public Image blastImage;
	private Image backgroundImage;
	private Image helpImage;
	private Image background;
	private Image backImage;
	private Image skillImage;
	private Image[] buttonImages = new Image[4];
	private Image hpImage;
	private Image backTile;
	public Image[] cardImages = new Image[7];

	private byte animTick;// 动画帧
	private byte phase;
	private static int anchorX;
	private boolean isPlaying;
	private int dialogTick = 0;// 当前加载步骤

	public byte tutorialStep;

	private static Player[] audioPlayers;
	private VolumeControl volumeControl;

	private String[] labels;
	private Image overlayImage;
	private byte deadCount;

	/** 英雄目前所处于的行列 */
	public static byte exitRow, exitCol;

	/**
	 * 地图中每个格子放置的道具
	 */
	private byte[][] cellItems;

	private byte placedCount = 0;

	private byte[] placedPerType;

	private byte[][] itemTable;

	private Image statusBar;

	/** 音量等级 */
	private byte volumeLevel;

	public Image[] toolIcons = new Image[5];

	private int visitedLevels;// 按关卡记录的位标记

	private boolean[] helpShown = new boolean[10];// 各帮助说明是否显示过

	private String[] helpTexts;

	private static byte[] maxPerLevel = { 10, 10, 10, 10, 10,// 每关放置上限
			10, 10, 10, 10, 10,
			10, 10, 10, 10, 10,
			10, 10, 10, 10, 10,
	};

    /**布置怪物和炸弹*/
    private void placeItems()
    {
    	do {
			byte[] shares = new byte[itemTable.length];
			for(int i=0;i<shares.length;i++)
			{
				shares[i]=itemTable[i][1];
			}
			
			for (int i = 0; i < map.cells.length; i++)
			{
				for (int j = 0; j < map.cells[0].length; j++)
				{
					if(map.tiles[i][j][1]==18||map.tiles[i][j][1]==19)continue;
					int tileId=map.cells[i][j][1] - 1;
					if (tileId == 16)
						continue;
					if(i==exitRow&&j==exitCol)continue;
					for (int t = 0; t < map.targetTypes.length; t++) {
						if (tileId == map.targetTypes[t]) {
							if (GameUtil.randomInt(0, 2) == 1) {
								// 按占比随机选择道具
								int roll=GameUtil.randomInt(0, 100);
								for(int entry=0;entry<itemTable.length; entry++)
								{
									int low=Sprite.threshold(shares, entry);
									int high=entry+1<itemTable.length?Sprite.threshold(shares, entry+1):100;								
									if (roll < high && roll >= low) 
									{
										if(placedCount+1>maxPerLevel[mode -1] )return;									
										//////上限判定/////
										if(placedPerType[entry]>=(itemTable[entry][1]*maxPerLevel[mode-1]+99)/100)continue;
										
										// 格子已有道具则不添加
	                                	if(cellItems[i][j]!=0)break;
	                                	if((visitedLevels>>>mode&1)==1&&itemTable[entry][0]==9)
	                                	{}
	                                	else
	                                	cellItems[i][j] =itemTable[entry][0];									
										placedPerType[entry]++;
										placedCount++;
									}
								}
								// 其余道具占比
								roll=GameUtil.randomInt(0, 11);
								for(int entry=0;entry<itemTable.length&&itemTable[entry][0]!=roll&&roll!=1&&(mode>=5||roll!=11); entry++){
									if(placedCount+1>maxPerLevel[mode -1] )return;
									int sum=0;
									for(int k=0;k<itemTable.length;k++)
									{
										sum+=itemTable[k][1];
									}
									//////上限判定/////
									if(placedPerType[itemTable.length]>=((100-sum)*maxPerLevel[mode-1]+99)/100)continue;
									// 格子已有道具则不添加
                                	if(cellItems[i][j]!=0)break;
                                	if((visitedLevels>>>mode&1)==1&&roll==9)
                                	{}
                                	else
                                	cellItems[i][j] =(byte)roll;									
									placedPerType[itemTable.length]++;
									placedCount++;
								}
							}
						}
					}
				}
			}
	    } while (placedCount < maxPerLevel[mode -1]);
    }

	/**
	 * 分步加载资源，dialogTick 为当前步骤
	 */
	private void loadResources() {
		switch(dialogTick)
		{
		case 2:// 释放资源
			releaseImages();
			releaseLevel();
			return;
		case 4:// 帮助说明
			if (hero == null) {
				hero = new Actor2(true);
			}
			Actor2.stage = 0;
			Level.hero = hero;
			Level.stage = 24;
			Actor2.paused = false;
			if (backImage == null) {
				System.out.println("gotoScreen back1.png");
				backImage = GameUtil.loadImage("/png/help/back1.png");
			}
			try {
				helpImage = Image.createImage(92, 64);
				Graphics g = helpImage.getGraphics();
				g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				// 用 back1 的各块拼出帮助框
				GameUtil.drawRegion(g, backImage, 32, 0, 12, 0, 14, 32);
				GameUtil.drawRegion(g, backImage, 46, 0, 12, 0, 14, 32);
				GameUtil.drawRegion(g, backImage, 60, 0, 0, 0, 32, 32, 2);
				GameUtil.drawRegion(g, backImage, 0, 32, 0, 0, 32, 32, 1);
				GameUtil.drawRegion(g, backImage, 32, 32, 12, 0, 14, 32, 1);
				GameUtil.drawRegion(g, backImage, 46, 32, 12, 0, 14, 32, 1);
				GameUtil.drawRegion(g, backImage, 60, 32, 0, 0, 32, 32, 7);
			} catch (Exception e) {
				return;
			}
			break;	
		case 6:// 地图
			map.loadLevel(mode);
			return;
		case 9:// 图片
			try {
				if (toolImage == null)// 道具图标
					toolImage = GameUtil.loadImage("/png/tool.png");
				if (hpImage == null)
					hpImage = GameUtil.loadImage("/png/hp.png");
				if (buttonImages[3] == null)
					buttonImages[3] = createBackdrop(22 * 8, 24);
				if (statusBar == null)
					statusBar = createBackdrop(176, 40);
			} catch (Exception e) {
			}
			break;
		case 11:
			if (bombImage == null)
				bombImage = GameUtil.loadImage("/png/bomb.png");
			if (lightImage == null)
				lightImage = GameUtil.loadImage("/png/light.png");
			if (blastImage == null)
				blastImage = GameUtil.loadImage("/png/blast.png");
			if (digitsImage == null) {
				digitsImage = GameUtil.loadImage("/png/num.png");
			}
			break;
		case 13:
			if (mode > 0) {
				String fileText=readResourceUtf("/tools.bin");
				String[] modeTexts = GameUtil.split(fileText, '%');
				String difficultyText = modeTexts[mode - 1];
				String[] entries = GameUtil.split(difficultyText, '@');
				itemTable = new byte[entries.length][];
				for (int i = 0; i < entries.length; i++) {
					String[] fields = GameUtil.split(entries[i], '|');
					itemTable[i] = new byte[fields.length];
					for (int j = 0; j < itemTable[i].length; j++) {
						itemTable[i][j] = Byte.parseByte(fields[j]);						
					}
				}
				
				//初始化格子道具
				cellItems = new byte[map.cells.length][map.cells[0].length];
				placedPerType = new byte[(itemTable.length+1)];
				//布置怪物和炸弹
				placeItems();
			}
			break;
		case 15:
			if(mode==1||mode==-2||mode==-3)
			{			
				tutorialStep=0;	
				overlayImage = GameUtil.loadImage("/png/show.png");
				for(int i=0;i<helpShown.length;i++)helpShown[i]=false;					
				labels=GameUtil.split(	
					"|\u63092\u5411\u4e0a\u884c\u8d70 |\u63094\u5411\u5de6\u884c\u8d70|\u63098\u5411\u4e0b\u884c\u8d70|\u63096\u5411\u53f3\u884c\u8d70|\u63095\u952e\u91ca\u653e\u4e00\u9897\u5723\u5149\u70b8\u5f39|\u8fc5\u901f\u8f6c\u79fb\u5230\u5b89\u5168\u533a\u57df|\u518d\u63095\u952e\u91ca\u653e\u4e00\u9897\u9065\u63a7\u5723\u5149\u70b8\u5f39|\u8fc5\u901f\u8f6c\u79fb\u5230\u5b89\u5168\u533a\u57df|\u63097\u952e\u9065\u63a7\u5723\u5149\u70b8\u5f39\u7206\u70b8|\u8fdb\u5165\u4e0b\u4e00\u5173|\u53ef\u4ee5\u4f7f\u7528\u624b\u629b|\u63095\u952e\u91ca\u653e\u4e00\u9897\u5723\u5149\u70b8\u5f39|\u9a6c\u4e0a\u518d\u63095\u952e\u5c06\u5723\u5149\u70b8\u5f39\u629b\u51fa|\u5723\u5149\u70b8\u5f39\u5c06\u88ab\u629b\u51fa2\u683c|\u8fdb\u5165\u4e0b\u4e00\u5173|\u53ef\u4ee5\u4f7f\u7528\u811a\u8e22|\u63095\u952e\u91ca\u653e\u4e00\u9897\u5723\u5149\u70b8\u5f39|\u5411\u53f3\u79fb\u52a8\u4e00\u683c|\u8f6c\u8eab\u89e6\u78b0\u5723\u5149\u70b8\u5f39|\u5723\u5149\u70b8\u5f39\u5c06\u4f1a\u4e00\u76f4\u79fb\u52a8\u76f4\u5230\u78b0\u649e|\u8fdb\u5165\u4e0b\u4e00\u5173"
					,'|');
			}
			if(helpTexts==null){
				helpTexts=GameUtil.split(
				"\u0004\u00ad\u5bf9\u5b50|\u80fd\u7a7f\u8d8a\u53ef\u70b8\u6bc1\u969c\u788d\u7269|\u653e\u7f6e\u70b8\u5f39\u540e\u53ef\u5c06\u5b83\u8e22\u5f00|\u8fde\u7eed\u63095\u952e\u5c06\u70b8\u5f39\u6254\u51fa|\u8865\u5145\u4e00\u6761\u751f\u547d|\u53ef\u770b\u969c\u788d\u7269\u4e2d\u9690\u85cf\u9053\u5177|\u5b89\u88c5\u540e\u63097\u952e\u7acb\u523b\u7206\u70b8|9\u952e\u653e\u7f6e\u5730\u96f7\u8e29\u5230\u7206\u70b8|5\u4e2a\u82af\u7247\u6362\u53d61\u6280\u80fd\u70b9|\u7a7f\u900f\u6240\u6709\u53ef\u70b8\u6bc1\u969c\u788d\u7269|\u53ef\u4ee5\u4e00\u6b21\u6027\u5c06\u70b8\u5f39\u5168\u90e8\u53d1\u5c04|\u8d2d\u4e70\u6210\u529f\uff01|\u5230\u8fbe\u8d2d\u4e70\u4e0a\u9650\uff01|\u4ec5\u97002\u5143\u53ef\u8d2d\u4e70\u6280\u80fd\u70b9|\u5df2\u7ecf\u62e5\u6709\u8be5\u9053\u5177\uff01|\u8d2d\u4e70\u5931\u8d25|\u6280\u80fd\u5df2\u8fbe\u5230\u6ee1\u7ea7|\u8bf7\u4f7f\u7528\u624b\u673a\u8fdb\u884c\u6e38\u620f|\u60a8\u83b7\u5f97\u4e00\u4e2a\u6280\u80fd\u70b9\u662f\u5426\u5347\u7ea7|\u5f53\u524d\u6280\u80fd\u70b9\u5df2\u7528\u5b8c|\u662f\u5426\u8fdb\u884c\u66ff\u6362|\u6682\u65f6\u5e93\u5b58|\u5371\u9669!\u8fd8\u52691\u547d\uff0c\u7eed6\u547d\u4ec5\u97002\u5143|\u70b8\u5f00\u5efa\u7b51\u7269\u627e\u5230\u51fa\u53e3|\u88ab\u649e\u4f1a\u5c11\u547d,aA\u663e\u793a\u751f\u547d|\u88ab\u70b8\u4f1a\u5c11\u547d,aA\u663e\u793a\u751f\u547d|\u606d\u559c\u60a8\u5df2\u8fbe\u6d88\u8d39\u4e0a\u9650,\u795d\u60a8\u6109\u5feb|\u771f\u6b63\u7684\u5192\u9669\u624d\u521a\u521a\u5f00\u59cb."
				,'|');
			}
			deadCount=0;	
			break;
		case 17:
			audioPlayers = new Player[2];
			InputStream wavStream = null, midiStream = null;
		    try {
		        // 加载WAV音效
		        wavStream = getClass().getResourceAsStream("/0.wav");
		        audioPlayers[0] = Manager.createPlayer(wavStream, "audio/x-wav");
		        audioPlayers[0].realize();
		        audioPlayers[0].prefetch();
		        audioPlayers[0].setLoopCount(1);
		    	
		        // 加载MIDI背景音乐
		        midiStream = getClass().getResourceAsStream("/1.mid");
		        audioPlayers[1] = Manager.createPlayer(midiStream, "audio/midi");		        
		        audioPlayers[1].realize();
		        audioPlayers[1].prefetch();
		        audioPlayers[1].setLoopCount(1);
		    	for(int i=0;i<audioPlayers.length;i++)
		    	{
		    		// 初始化音量控制
			        volumeControl = (VolumeControl) audioPlayers[i].getControl("VolumeControl");
			        volumeControl.setLevel(volumeLevel*20); // 设置初始音量
		    	}		        
		    	wavStream.close();
		    	midiStream.close();	
				System.out.println("声音加载");
		    } catch (Exception e) {
		    	System.out.println("声音加载失败:");
		    	try { if (wavStream != null) wavStream.close(); if (midiStream != null) midiStream.close(); } catch (Exception ex) {}
		    	return;
		    }		
			break;
		case 20:
			if(mode>=0&&(visitedLevels>>>mode&1)!=1)
				visitedLevels = visitedLevels | 0x1 << mode;
			isPlaying = true;
			if (mode == 3 && Actor2.unlocked[6] == 0&&Actor2.tutorial!=3) {
				Actor2.tutorial = 1;
			}
			break;
		}
	}

    /**
     * 在特定关卡生成奖励物
     */
    public static void spawnSpecial(int x,int y){

    	switch(mode){
    	case 5:
    		bonus = new Bonus(x, y, (byte) 5);
    		return;
    	case 10:
    		bonus = new Bonus(x, y, (byte) 6);
    		return;
    	case 16:
    		bonus = new Bonus(x, y, (byte) 7);
    		return;
    	case 20:
    		bonus = new Bonus(x, y, (byte) 8);
    		break;
    	}
    }

	private void releaseLevel()
	{
		//主角释放
		if(Actor2.flags[3]){
			Actor2.flags[3] = false;
		}
		
		// 敌人释放
		for (int j = 0; j < actors.length; j++) {
			if (actors[j] != null) {
				actors[j] = null;
			}
		}
		
		if (bonus != null) {
			bonus = null;
		}
		bombs.removeAllElements();
		effects.removeAllElements();
		
		for (int j = 0; j < blocks.length; j++) {
			blocks[j] = null;
		}
		for (int j = 0; j < blocks2.length; j++) {
			blocks2[j] = null;
		}

		exitCol=0;
		exitRow=0;
		if (map.tileImages != null) {
			for (int j = 0; j < map.tileImages.length; j++) {
				map.tileImages[j] = null;
			}
			map.tileImages = null;

			for (int j = 0; j < map.images.length; j++) {
				map.images[j] = null;
			}
			map.bgImage = null;
		}

		for (int j = 0; audioPlayers != null && j < audioPlayers.length; j++) {
			if (audioPlayers[j] != null) audioPlayers[j].close();
			audioPlayers[j] = null;
		}
		audioPlayers = null;
		labels=null;
	}

	private void releaseImages()
	{
		digitsImage=null;	
		skillImage = null;
		for (int j = 0; j < buttonImages.length; j++) {
			buttonImages[j] = null;
		}
		hpImage = null;

		backgroundImage = null;
		backTile = null;
		background = null;
		for (int j = 0; j < cardImages.length; j++) {
			cardImages[j] = null;
		}
		for (int j = 0; j < toolIcons.length; j++) {
			toolIcons[j] = null;
		}
	}

	private void resetScreen() {
		// 释放上一个屏幕的图片
		switch (screenState) {
		case 3:
			coverImage = null;
			break;
		case 4:
			lightImage = null;
			bombImage = null;
			break;
		case 16:
			backImage = null;
			bombImage = null;
			lightImage = null;
			blastImage = null;
			break;
		}
		if (menuBackground == null) {  //菜单
			menuBackground = GameUtil.loadImage("/png/menu/menu.png");
		}
		if (bombImage == null) {
			bombImage = GameUtil.loadImage("/png/bomb.png");
		}
		if (lightImage == null) {
			lightImage = GameUtil.loadImage("/png/light.png");
		}
		if (blastImage == null)  //爆炸
		{
			blastImage = GameUtil.loadImage("/png/blast.png");
		}
		anchorX = 176 - menuBackground.getWidth() >> 1;
		phase = 1;
		menuIndex = 0;
		animTick = 0;
		changeScreen((byte) 7); // 选择菜单
	}

	/**
	 * Called when the canvas becomes visible; forces a repaint.
	 */
	public final void showNotify() {
		repaint();
	}

	/**
	 * Called when the canvas becomes hidden.
	 */
	public final void hideNotify() {
		switch(screenState)
		{
			case 2:
				gotoMainMenu();
				break;
		}
	}

}
