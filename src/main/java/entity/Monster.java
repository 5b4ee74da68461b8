/*
 * Runs timed bombs that live on the tile map as sprites, each holding its own kind (bombType) and
 * a state: new, blasting, pushed, waiting, flying or sliding. The game calls reset() once per
 * frame to count down, move and detonate, and calls draw() to paint. detonate() fills targets with
 * the tile indices the blast covers. attack() then applies the blast once to enemies, the hero,
 * the boss and breakable decor. Waiting bombs whose own tile is among another blasting bomb's
 * targets detonate too, which makes chain reactions. All of this works on shared game state:
 * Game.monsters, Game.sprites, Game.boss, Game.map and Hero's static fields.
 */
package entity;

import app.game.Game;
import app.game.GameMap;
import app.progress.GameUtils;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Monster extends Sprite {

	/**
	 * Chooses the branch taken in reset() and draw(); the kinds handled are 0, 1, 2, 3, 5 and 6.
	 * It also indexes animTable, so it must be 0 to 6 when the bomb is built.
	 */
	public byte bombType;
	/**
	 * Tiles the blast reaches in each direction, fixed in init() and read by buildTargets().
	 */
	private byte range;

	/**
	 * Tile indices covered by the blast, filled by buildTargets(); unused slots hold -1. Other
	 * bombs read this in checkCollision(), so it must be rebuilt whenever the bomb detonates.
	 */
	short[] targets;

	/**
	 * 用于怪物发呆的  时间技术
	 */
	public byte timer;
	// [0] start value, [1] threshold and value while attacking
	private byte[] timerLimits = { 50, 4 };

	private Image bodyImage;
	private Image effectImage;
	private Image shadowImage;

	private int frameWidth;
	private int frameHeight;
	private int effectHeight;

	private byte frameIndex;
	private byte effectIndex;

	/**
	 * Row of animTable for this kind; its entries are frame columns in bodyImage.
	 */
	private byte[] frames;
	/**
	 * Blast frame numbers 0 to 3; effectIndex stops on the last one, so the blast animation plays
	 * once.
	 */
	private byte[] effectFrames;

	/**
	 *  0 new, 1 attacking, 2 pushed, 3 waiting, 4 flying, 5 sliding
	 */
	public byte state;

	/**
	 * Pixel position at the moment the bomb was pushed; flyHome() measures its fixed step from
	 * here.
	 */
	private int startX;
	private int startY;
	/**
	 * Tile the bomb belongs to. computeTarget() moves it to the landing tile, and returnHome()
	 * snaps the bomb back onto it.
	 */
	private int homeIndex;

	// frames lived, not counted for kinds 1 and 2
	public int ageCount = 0;

	public static final byte[][] attackFrames = {{}, {3,13, 8, 8}, {1,11, 9, 9}, {2,12, 7, 7}};
	
	/**
	 * Indexed by bombType; each row lists body frame columns. frameIndex cycles through a row's
	 * length, so row 2, with one frame, never animates.
	 */
	private static byte[][] animTable =
			{
					{ 0, 1 }, { 7, 8 },
					{ 9 }, { 10, 11 }, { 5, 6 },
					{ 0, 1 }, { 0, 1 }
			};

	private static byte[] defaultFrames = { 0, 1, 2, 3 };

	/**
	 * Widths of the four blast frames laid side by side in effectImage. draw takes the entry as
	 * the source width and gets the source x from Sprite.sumBytes over this table.
	 */
	public static final byte[] effectWidths = { 19, 18, 17, 14 };

	 /** 默认false，  true则创建时计入 Hero.bombsPlaced */
	public boolean counted = false;

	/**
	 * False until the first slide step succeeds, and false again when the slide stops. While it is
	 * false in state 5, the countdown and the chain check still run.
	 */
	private boolean moved = false;

	private boolean stuck = false;

	/**
	 * Makes attack() apply its damage on the first blasting frame only.
	 */
	private boolean attacked;

	/**
	 * 飞行的目标位置, 也累计被推动的距离
	 */
	private int driftX;
	/**
	 * computeTarget() sets both to the landing pixel. While the bomb walks in onFrame(), each step
	 * is added to them.
	 */
	private int driftY;

	/**
	 * facing is set before init() because findSpawnSpot() walks in that direction.
	 */
	public Monster( int index, byte kind, byte range, boolean counted, byte direction )
	{

		facing=direction;
		init( index, kind, range, counted );

		// kind 5 searches for a free starting tile
		if ( kind == 5 ) findSpawnSpot();
	}

	public Monster( int index, byte kind, byte range, boolean counted )
	{
		init( index, kind, range, counted );
	}

	/**
	 * Shared by both constructors. It must run before any use of targets or frames.
	 */
	private void init( int index, byte kind, byte range, boolean counted )
	{
		homeIndex = index;

		x = tileToPixel( index )[0];
		y = tileToPixel( index )[1];

		bombType = kind;

		timer = timerLimits[0];

		frameIndex = 0;
		effectIndex = 0;

		// The inherited kind is fixed at 1 for every monster; the constructor's kind argument is
		// kept only in bombType, which drives all behaviour below.
		this.kind = 1;

		// A kind outside 0 to 6 throws ArrayIndexOutOfBoundsException here.
		frames = animTable[kind];
		effectFrames = defaultFrames;

		// Kind 3 uses Hero.bombRange as its range, but never less than 5; kind 2 always
		// reaches one tile; other kinds use the range argument.
		if ( kind == 3 )
			this.range = Hero.bombRange >= 5 ? Hero.bombRange : 5;
		else if ( kind == 2 ) this.range = 1;
		else this.range = range;

		bodyImage = Game.instance.bombImage;
		effectImage = Game.instance.blastImage;
		shadowImage = Game.instance.lightImage;

		width = 16;
		collisionWidth = 16;
		height = 16;

		// assumes 12 frames of equal size
		frameWidth = bodyImage.getWidth() / 12;
		// For example, a 192-pixel-wide strip gives 16-pixel frames.
		frameHeight = bodyImage.getHeight();

		effectHeight = effectImage.getHeight();

		state = 0;

		// Called while state is 0, so probeTile() does not attach this bomb to spawners yet;
		// detonate() rebuilds the list once the state is 1.
		buildTargets();

		this.counted = counted;
		// Each counted monster adds one to Hero.bombsPlaced when it is created.
		if ( this.counted ) Hero.bombsPlaced++;
	}

	/**
	 * Walks right, then down, left and up from the centre pixel, writing tiles one after another
	 * into targets, then adds the bomb's own tile. Setting k to range+1 ends that direction. For
	 * example, with range 2, right might add a free tile (1) and then a tile holding a monster (2)
	 * and stop, while down meets a wall at once (0) and adds nothing. The slots left over become
	 * -1.
	 */
	private void buildTargets()
	{
		int xCenter = x + 8;
		int yCenter = y + 8;

		// Room for up to range tiles in each of four directions plus the monster's own tile; range
		// 2 gives 9 slots. Slots not filled become -1 below.
		targets = new short[range * 4 + 1];
		int next = 0;

		int k=1;
		//往右
		for(;k<=range;k++){
			switch (probeTile(xCenter + k * GameMap.tileSize, yCenter)){
			case 2:
				targets[next++]=tileIndex( xCenter + k * GameMap.tileSize,  yCenter  ) ;
				k=range+1;
				break;
			case 1:
				targets[next++] =tileIndex( xCenter + k * GameMap.tileSize, yCenter);
			break;
			case 0:
				k=range+1;
				break;
			default:
				break;
		}
		}
		k=1;
		//往下
		for(;k<=range;k++){
			switch (probeTile( xCenter,  yCenter + k * GameMap.tileSize)){
				case 2:
					targets[next++]=tileIndex( xCenter,  yCenter + k * GameMap.tileSize ) ;
					k=range+1;
					break;
				case 1:
					targets[next++] =tileIndex( xCenter,  yCenter + k * GameMap.tileSize);
					break;
				case 0:
					k=range+1;
					break;
				default:
					break;
			}
		}
		k=1;
		//往左
		for(;k<=range;k++){
			switch (probeTile( xCenter - k * GameMap.tileSize, yCenter)){
				case 2:
					targets[next++]=tileIndex( xCenter - k * GameMap.tileSize,  yCenter  ) ;
					k=range+1;
					break;
				case 1:
					targets[next++] =tileIndex( xCenter - k * GameMap.tileSize, yCenter);
					break;
				case 0:
					k=range+1;
					break;
				default:
					break;
			}
		}
		k=1;
		//往上

		for(;k<=range;k++){
			switch (probeTile( xCenter ,  yCenter - k * GameMap.tileSize )){
				case 2:
					targets[next++]=tileIndex( xCenter,  yCenter - k * GameMap.tileSize) ;
					k=range+1;
					break;
				case 1:
					targets[next++] =tileIndex( xCenter,  yCenter - k * GameMap.tileSize);
					break;
				case 0:
					k=range+1;
					break;
				default:
					break;
			}
		}
		// own tile

		targets[next] = tileIndex( xCenter, yCenter );


		//*****判断是否在地图的边界 
		for(int i=0;i<targets.length;i++){
			// Indices above rows * cols and slots past the own tile become -1; the attack and
			// paint loops skip negative entries.
			if(i>next||targets[i]>Game.map.mapRows*Game.map.mapCols)
				targets[i]= -1;
		}

	}

	/**
	 * 0 stops the range, 1 adds the tile and goes on, 2 adds the tile and stops
	 */
	private byte probeTile( int x, int y )
	{
		if (x < 0 || x >= Game.map.mapPixelWidth 
				|| y < 0 || y >= Game.map.mapPixelHeight)
			return(0);

		if ( collisionAt(x, y) )
		{
			// Pixels map to tiles by shifting right by 4 (16-pixel tiles); layer values are stored
			// plus one.
			int decor = Game.map.decorLayer[y >> 4][x >> 4][1] - 1;
			for ( int i = 0; i < Game.map.breakableDecor.length; i++ )
			{
				// breakable decor
				if ( decor == Game.map.breakableDecor[i] )
				{
					if ( bombType == 3 )
						return 1;
					else return 2;
				}
			}
			return 0;
		}

		// Only true after detonate(). A blast that meets a spawner's grid tile stops there and,
		// unless the kind is 6, puts this bomb in the spawner's first empty spawned slot.
		if ( state == 1 && GameUtils.countNonNull( Game.spawners ) > 0 )
		{
			for ( int i = 0; i < Game.spawners.length; i++ )
			{
				if ( Game.spawners[i] != null )
				{
					for ( int j = 0; j < Game.spawners[i].grid.length; j++ )
						if ( tileIndex( x, y ) == Game.spawners[i].grid[j] )
						{
							if ( bombType != 6 )
							{
								// attach to the first free slot of the spawner
								Spawner spawner = Game.spawners[i];
								for ( int k = 0; k < spawner.spawned.length; k++ )
								{
									if ( spawner.spawned[k] == null )
									{
										spawner.spawned[k] = this;
										return 0;
									}
								}
								return 0;
							}
							return 0;
						}
				}
			}
		}

		// another monster stands there
		for ( int i = 0; i < Game.monsters.size(); i++ )
		{
			Monster monster = (Monster) Game.monsters.elementAt( i );

			if ( tileIndex( x, y ) == tileIndex( monster.x + 8, monster.y + 8 ) )
				return(2);
		}

		return(1);
	}

	/**
	 * true when the pixel lies outside the map or on a solid tile
	 */
	private boolean collisionAt( int x, int y )
	{
		if ( x < 0 || x >= Game.map.mapPixelWidth || y < 0 || y >= Game.map.mapPixelHeight )
			return true;

		int tile;
		// Tile values 5 and 6 stop the bomb only while it is sliding.
		if ( state == 5 && ( ( tile = Game.map.tileLayer[y >> 4][x >> 4][1] - 1 ) == 5 || tile == 6 ) )
			return true;

		int decor = Game.map.decorLayer[y >> 4][x >> 4][1] - 1;
		// Any decor of 1 or more is solid. A raw value of 0 gives -1, which counts as empty.
		if ( decor > 0 )
		{
			if ( decor == 13 && state == 1 )
			{
				for ( int i = 0; i < Game.pushers.length; i++ )
				{
					if ( Game.pushers[i] != null && ( y >> 4 ) == ( ( Game.pushers[i].y + 4 ) >> 4 )
							&& ( x >> 4 ) == ( ( Game.pushers[i].x + 4 ) >> 4 ) )
					{
						Pusher obstacle = Game.pushers[i];
						int centerX = this.x + 8;
						int centerY = this.y + 8;
						// push the obstacle away from this monster
						if ( obstacle.trigger == null )
						{
							// The direction is 0 when the bomb's row is below the obstacle's, 1
							// when above, 2 when the bomb is to the right and 3 when it is to the
							// left. If they share neither row nor column, the direction is left
							// unchanged but trigger is still set.
							if ( centerX >> 4 == ( obstacle.x + 8 ) >> 4 )
							{
								if ( centerY >> 4 > ( obstacle.y + 8 ) >> 4 )
									obstacle.direction = 0;
								else
									obstacle.direction = 1;
							}
							else if ( centerY >> 4 == ( obstacle.y + 8 ) >> 4 )
							{
								if ( centerX >> 4 > ( obstacle.x + 8 ) >> 4 )
									obstacle.direction = 2;
								else
									obstacle.direction = 3;
							}
							// A non-null trigger makes later blasts skip this obstacle.
							obstacle.trigger = this;
							obstacle.facing = 0;
						}
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Per-frame update. It ages and animates the bomb, runs the branch for its kind and state,
	 * then the slide, the tile effect and the walk step in onFrame(). Moving a step earlier
	 * changes which position the later steps see.
	 */
	public final void reset()
	{
		if ( bombType != 1&&bombType!=2 )
			ageCount++;

		// cycle the animation frames
		if ( Game.animating ) frameIndex = ( ( ++frameIndex )> ( frames.length - 1 ) ) ? 0 : frameIndex;
		// always stay on final frame
		effectIndex = ( ( ++effectIndex )> ( effectFrames.length - 1 ) ) ? (byte) ( effectFrames.length - 1 )
				: effectIndex;

		switch ( bombType )
		{
			case 0:
			case 3:
				switch ( state )
				{
					case 0:
						checkCollision();
						state = 3;
						break;
					case 1:
						attack();
						break;
					// Pushed: the bomb takes the hero's facing and start point, works out the
					// landing tile and then flies there in state 4.
					case 2:
						state = 4;
						facing = Game.hero.facing;
						startX = x;
						startY = y;
						computeTarget();
						break;
					case 3:
						// After timerLimits[1] frames below the limit, the idle count triggers
						// detonate(), which starts the blast.
						if ( --timer < timerLimits[1] )
							detonate();
						else 
							checkCollision();
						break;
					case 4:
						flyHome();
						break;
				}
				break;
			// Kind 1 never counts down in this method; in this method only another bomb's blast,
			// through checkCollision(), makes it detonate.
			case 1:
				switch ( state )
				{
					case 0:
						timer = 10;
						state = 3;
						break;
					case 1:
						attack();
						break;
					case 2:
						state = 4;
						facing = Game.hero.facing;
						startX = x;
						startY = y;
						computeTarget();
						break;
					case 3:
						checkCollision();
						break;
					case 4:
						flyHome();
						break;
				}
				break;
			case 2:
				switch ( state )
				{
					case 0:
						timer = 10;
						state = 3;
						break;
					case 1:
						attack();
						break;
					// Kind 2 also detonates when an enemy's bottom-right tile or one of the boss's
					// attack points shares its tile. For an enemy 32 wide, the x tested is x + 24.
					case 3:
						checkCollision();
						// see if you're colliding with enemies
						for ( int i = 0; i < Game.sprites.length; i++ )
						{
							if ( Game.sprites[i] != null )
							{
								// The reference point is the enemy's bottom-right tile, matching
								// the one attack() tests.
								if ( tileIndex( x + 8, y + 8 ) == tileIndex( Game.sprites[i].x+ (Game.sprites[i].width - GameMap.tileSize) + 8,
																			Game.sprites[i].y +Enemy.spriteHeights[Game.sprites[i].variant] - GameMap.tileSize + 8 ) )
									detonate();
							}
						}

						// see if you're colliding with the guard
						if ( Game.boss != null )
						{
							int indices[] = Game.boss.getAttackPoints( Game.boss.x, Game.boss.y );
							for ( int i = 0; i < indices.length; i++ )
								if ( tileIndex( x + 8, y + 8 ) == indices[i] )
								{
									detonate();
									break;
								}
						}
						break;

				}
				break;
			case 5:
			case 6:
				switch ( state )
				{
					// Kinds 5 and 6 go straight to flying in a line and have no pushed state.
					case 0:
						state = 4;
						break;
					case 1:
						attack();
						break;
					case 3:
						timer--;
						if ( timer < timerLimits[1] )
							detonate();

						checkCollision();
						break;
					case 4:
						int tryX = x;
						int tryY = y;

						switch ( facing )
						{
							case 0:
								tryY -= 8;
								break;
							case 1:
								tryY += 8;
								break;
							case 2:
								tryX -= 8;
								break;
							case 3:
								tryX += 8;
								break;
						}

						// Kinds 5 and 6 keep moving in 8-pixel steps while flying and stop (state
						// 3) at the first position isMoveBlocked flags.
						if ( isMoveBlocked(tryX,tryY, this ) )
							state = 3;
						else
						{
							x = tryX;
							y = tryY;
						}

				}
		}

		// Entered after startMove(); the slide uses the same 8-pixel step and facing values 0 to
		// 7.
		if ( state == 5 )
		{
			if ( !moved )
			{
				// Kind 1 does not count down while sliding either.
				if ( bombType != 1 )
				{
					timer--;

					if ( timer < timerLimits[1] )
						detonate();
				}

				checkCollision();
			}

			int tryX = x;
			int tryY = y;

			switch ( facing )
			{
				case 0:
				case 4:
					tryY -= 8;
					break;
				case 1:
				case 5:
					tryY += 8;
					break;
				case 2:
				case 6:
					tryX -= 8;
					break;
				case 3:
				case 7:
					tryX += 8;
					break;
			}

			// The slide steps 8 pixels per frame; once isMoveBlocked flags the next position, the state
			// from before startMove comes back and the hero's speed goes to 0.
			if ( isMoveBlocked(tryX,tryY, this ) )
			{
				// resume state before move
				state = prevSpeed;
				Hero.attackAction = 0;
				moved = false;
			}
			else
			{
				x = tryX;
				y = tryY;

				if ( !moved )
				{
					moved = true;
				}
			}
		}

		applyTileEffect( this );

		onFrame();
	}

	/**
	 * Walks 2 pixels per frame in the direction set by moveState (3 left, 5 down, 6 right, 7 up)
	 * and turns the bomb to face it. Any other value, or flying, means no step.
	 */
	public final void onFrame()
	{
		if ( state == 4 ) return;

		int tryX = x;
		int tryY = y;

		switch ( moveState ) //控制方向
		{
			case 3:
				facing = 2;
				tryX -= 2;
				break;
			case 5:
				facing = 1;
				tryY += 2;
				break;
			case 6:
				facing = 3;
				tryX += 2;
				break;
			case 7:
				facing = 0;
				tryY -= 2;
				break;
			default:
				return;
		}

		try
		{
			// When isMoveBlocked flags the step, the monster stays still; exceptions from isMoveBlocked are
			// printed and the step still goes ahead.
			if ( isMoveBlocked(tryX,tryY, this ) ) return;
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		// Keeps the running total of the walk in driftX and driftY.
		driftX += tryX - x;
		driftY += tryY - y;

		x = tryX;
		y = tryY;

		if ( stuck )
		{
			if ( x == tryX && y == tryY )
			{
				stuck = false;
				return;
			}
		}
		else stuck = true;
	}

	/**
	 * Puts the bomb into the blast state. The timer is set back to 4 and effectIndex to 0, so the
	 * blast animation restarts. targets is rebuilt now that the state is 1, so spawners are
	 * recorded.
	 */
	public final void detonate()
	{
		timer = timerLimits[1];
		state = 1;
		effectIndex = 0;

		buildTargets();

		Game.instance.playSound( 0 );
	}

	/**
	 * Steps one tile at a time in the facing direction until the tile is free, wrapping to the
	 * opposite map edge. On a 15 by 20 map it gives up after 20 moves and sets the timer to -1.
	 */
	public final void findSpawnSpot()
	{
		int tryCount = 0;
		int maxTries = Game.map.mapRows > Game.map.mapCols ? Game.map.mapRows : Game.map.mapCols;

		while ( isBlockedTile( x + 8, y + 8, false ) || isSpotTaken( x, y, counted ) )
		{
			tryCount++;

			if ( tryCount > maxTries )
			{
				// no free tile found, mark it dead
				timer = -1;
				break;
			}

			switch ( facing )
			{
				case 0:
				case 4:
					y -= GameMap.tileSize;
					y = ( y < 0 ) ? Game.map.mapPixelHeight : y;
					break;
				case 1:
				case 5:
					y += GameMap.tileSize;
					y = ( y > Game.map.mapPixelHeight ) ? 0 : y;
					break;
				case 2:
				case 6:
					x -= GameMap.tileSize;
					x = ( x < 0 ) ? Game.map.mapPixelWidth : x;
					break;
				case 3:
				case 7:
					x += GameMap.tileSize;
					x = ( x > Game.map.mapPixelWidth ) ? 0 : x;
					break;
			}
		}
	}


	// start attacking when standing in the range of an attacking monster
	private void checkCollision()
	{
		// Only bombs that are not blasting are checked. Pushed or flying bombs never trigger,
		// because of the state test inside the loop.
		if ( state != 1 )
		{
			for ( int i = 0; i < Game.monsters.size(); i++ )
			{
				Monster check = (Monster) Game.monsters.elementAt( i );

				if ( check.state == 1 && !check.equals( this ) )
				{
					for ( int j = 0; j < check.targets.length; j++ )
					{
						if ( check.targets[j] == tileIndex(x + 8, y + 8) &&state!=2&&state!=4 )
						{
							detonate();
							
							timer = timerLimits[1];
						}
					}
				}
			}
		}
	}

	/**
	 * Runs on every blasting frame. The timer drops each frame, but the damage pass runs only
	 * once.
	 */
	private void attack()
	{
		timer--;

		if ( attacked ) return;
		// Kind 5 blasts hurt neither enemies nor the boss. They still reach the hero and decor.
		if ( bombType != 5)
		{
			for ( int i = 0; i < Game.sprites.length; i++ )
			{
				Enemy enemy = Game.sprites[i];

				// Enemies in states 5 and 6 are skipped. Each other enemy loses 1 health for each
				// target slot matching its bottom-right tile.
				if ( enemy != null && enemy.state != 5 && enemy.state != 6 )
				{
					try
					{
						for ( int j = 0; j < targets.length; j++ )
						{
							//(x,y)取右下角
							if (tileIndex( enemy.x+ (enemy.width - GameMap.tileSize) + 8,
											enemy.y +Enemy.spriteHeights[enemy.variant] - GameMap.tileSize + 8) == targets[j])
								// damage all enemies in the vicinity
								enemy.health--;
						}
					}
					catch ( Exception ex )
					{
						System.out.println( "炸到怪物  异常" );
					}
				}
			}
		}

		//全自动范围攻击,只要在攻击范围就减血
		for ( int i = 0; i < targets.length; i++ )
		{
			try
			{
				// 玩家的中间
				if ( tileIndex(Game.hero.x+8, Game.hero.y  +18)== targets[i] )
				{
					// The first hit on the player only plays effect 26 and sets messageShown[14];
					// later hits call interact().
					if ( Hero.messageShown[14] )
					{
						Game.hero.interact();
					}
					else
					{
						// first hit only plays the effect and sets the flag
						Game.instance.showMessage( 26, -1, 2 );
						Hero.messageShown[14] = true;
					}
				}
			}
			catch ( Exception ex )
			{
				System.out.println( "2" );
			}

			if ( bombType != 5 )
			{
				try
				{
					//  守护天使   被炸伤
					if ( Game.boss != null )
					{
						// see if any of the targets are the guard
						int indices[] = Game.boss.getAttackPoints( Game.boss.x, Game.boss.y );
						for ( int j = 0; j < indices.length; j++ )
							if ( targets[i] == indices[j] )
							{
								// Hitting the boss ends the pass at once, so target slots after
								// this one neither hit the hero nor break decor.
								Game.boss.interact();
								// stop after hitting the guard
								attacked = true;
								return;
							}
					}
				}
				catch ( Exception ex )
				{
					System.out.println( "3" );
				}
			}

			// destroy breakable decor in range
			if ( targets[i] >= 0 )
			{
				int[] pixel = Sprite.tileToPixel( targets[i] );

				int tryX = pixel[0] >> 4;
				int tryY = pixel[1] >> 4;

				int decor = Game.map.decorLayer[tryY][tryX][1] - 1;

				for ( int j = 0; j < Game.map.breakableDecor.length; j++ )
				{
					try
					{
						if ( decor == Game.map.breakableDecor[j] )
						{
							Game.map.decorLayer[tryY][tryX][1] = 0;
							// Breaking the decor over the exit sets its tile to 18 when no enemies
							// and no boss remain, or to 19 otherwise.
							if ( Game.exitRow==tryY && Game.exitCol==tryX )
							{
								//   当所有怪都死完时
								if ( GameUtils.countNonNull( Game.sprites ) == 0 && Game.boss == null )
									Game.map.tileLayer[Game.exitRow][Game.exitCol][1] = 18;
								else
									Game.map.tileLayer[Game.exitRow][Game.exitCol][1] = 19;
							}

							switch ( decor )
							{
								case 14:
									// Decor 14 leaves a new kind 0 bomb with range 1 whose timer
									// is already 4. It waits one frame, then on the next --timer
									// gives 3 and it detonates, two frames after being made.
									Monster monster = new Monster( targets[i], (byte) 0, (byte) 1, false );
									monster.timer = monster.timerLimits[1];
									Game.monsters.addElement( monster );
									Game.map.decorLayer[tryY][tryX][1] = 0;
									break;
								case 16:
									Game.map.tileLayer[tryY][tryX][1] = 16;
									break;


							}

							// redraw the changed tile
							Game.dispatchTileEvent( tryX, tryY, tryX, tryY );
						}
					}
					catch ( Exception ex )
					{
						System.out.println( "雷" );
					}
				}
			}
		}

		attacked = true;
	}

	/**
	 * Puts the bomb into the slide state in direction dir. The current state is kept in prevSpeed
	 * and comes back when the slide is blocked. A call made while sliding is ignored.
	 */
	public final void startMove( byte dir )
	{
		// already moving
		if ( state == 5 ) return;

		prevSpeed = state;
		//状态值为5时 ,其实就是移动
		state = 5;

		facing = dir;
	}

	/**
	 * moves toward the position found by computeTarget
	 */
	private void flyHome()
	{
		switch ( facing )
		{
			case 0 :
			case 4 :
				if ( driftY > startY )
				{
					y -= ( startY+ Game.map.mapPixelHeight- driftY ) / 10 ;

					// wrap to the bottom of the map
					if ( y < 0 )
						y += Game.map.mapPixelHeight;

				}
				else
				{
					if ( startY - driftY < 3 * GameMap.tileSize )
						y -= ( startY - driftY ) / 5 ;
					else
						y -= ( startY- driftY ) / 10 ;
				}
				break;
			case 1 :
			case 5:
				if(startY>driftY){
					y += ( Game.map.mapPixelHeight - startY+driftY ) / 10 ;
				
					if ( y > Game.map.mapPixelHeight )
						y -= Game.map.mapPixelHeight;
				}else{
					y += ( driftY - startY) / 10;
			}
				break;
			case 2 :
			case 6:
				if ( driftX > startX )
				{
					x -= ( startX + Game.map.mapPixelWidth - driftX ) / 10;

					if ( x < 0 )
						x += Game.map.mapPixelWidth;
				}
				else
				{
					x -= ( startX - driftX ) / 10;
				}

				y += ( driftY - startY ) / 10;

				if ( x < driftX && y > driftY )
				{
					returnHome();
					return;
				}
				break;
			case 3 :
			case 7:
				if ( startX > driftX )
				{
					x += ( Game.map.mapPixelWidth - startX  + driftX) / 10 ;

					if ( x > Game.map.mapPixelWidth )
						x -= Game.map.mapPixelWidth;
				}
				else
				{
					x += ( driftX - startX ) / 10;
				}

				y += ( driftY - startY ) / 10;

				if ( x > driftX && y > driftY )
				{
					returnHome();
					return;
				}
				break;
		}
		
		if ( Sprite.tileIndex( x + 7, y+ 8 ) == homeIndex )
			returnHome();
	}

	/**
	 * Waiting again, so the countdown picks up where it stopped.
	 */
	private void returnHome()
	{
		// return to its home position and start basic behaviour
		state = 3;

		x = Sprite.tileToPixel( homeIndex )[0];
		y = Sprite.tileToPixel( homeIndex )[1];
	}

	// finds the landing tile in the facing direction, skipping blocked or occupied tiles
	private void computeTarget()
	{
		driftX = 0;
		driftY = 0;

		int tryX = 0;
		int tryY = 0;

		int tryCount = 0;
		int maxTries = Game.map.mapRows > Game.map.mapCols ? Game.map.mapRows : Game.map.mapCols;

		switch ( facing )
		{
			case 0:
			case 4:
				// With 15 columns and 13 rows, index 20 gives 20 - 30 = -10, which wraps to -10 +
				// 195 = 185 in the bottom row.
				homeIndex -= ( Game.map.mapCols ) << 1;

				if ( homeIndex < 0 )
					homeIndex += ( Game.map.mapCols ) * ( Game.map.mapRows );

				tryX = Sprite.tileToPixel( homeIndex )[0];
				tryY = Sprite.tileToPixel( homeIndex )[1];

				while ( isBlockedTile( tryX + 8, tryY + 8, false ) || isOccupied( tryX + 8, tryY + 8 ) )
				{
					tryCount++;

					if ( tryCount > maxTries + 1 )
					{
						// no free tile found, mark it dead
						timer = -1;
						break;
					}

					tryY -= GameMap.tileSize;

					// wrap to the bottom of the map
					if ( tryY < 0 )
					{
						tryY = Game.map.mapPixelHeight + tryY;

						homeIndex += ( Game.map.mapCols ) * ( ( Game.map.mapRows ) - 1 );
					}
					else
						homeIndex -= ( Game.map.mapCols );
				}

				break;
			case 1:
			case 5:
				homeIndex += ( Game.map.mapCols ) << 1;

				if ( homeIndex > ( Game.map.mapCols ) * ( Game.map.mapRows ) - 1 )
					homeIndex -= ( Game.map.mapCols ) * ( Game.map.mapRows );

				tryX = Sprite.tileToPixel( homeIndex )[0];
				tryY = Sprite.tileToPixel( homeIndex )[1];

				while ( isBlockedTile( tryX + 8, tryY + 8, false ) || isOccupied( tryX + 8, tryY + 8 ) )
				{
					tryCount++;

					if ( tryCount > maxTries + 1 )
					{
						// no free tile found, mark it dead
						timer = -1;
						break;
					}

					tryY += GameMap.tileSize;

					// wrap to the top of the map
					if ( tryY > Game.map.mapPixelHeight )
					{
						tryY -= Game.map.mapPixelHeight;

						homeIndex -= ( Game.map.mapCols ) * ( ( Game.map.mapRows ) - 1 );
					}
					else
						homeIndex += ( Game.map.mapCols );
				}

				break;
			case 2:
			case 6:
				// two tiles to the left, wrapping within the row
				homeIndex = homeIndex % ( Game.map.mapCols ) < 2
						? Game.map.mapCols + homeIndex - 1 - 1 : homeIndex - 1 - 1;

				tryX = Sprite.tileToPixel( homeIndex )[0];
				tryY = Sprite.tileToPixel( homeIndex )[1];

				if ( tryX < 0 )
					tryX += Game.map.mapPixelWidth;

				while ( isBlockedTile( tryX + 8, tryY + 8, false ) || isOccupied( tryX + 8, tryY + 8 ) )
				{
					tryCount++;

					if ( tryCount > maxTries )
					{
						// no free tile found, mark it dead
						timer = -1;
						break;
					}

					tryX -= GameMap.tileSize;

					if ( tryX < 0 )
					{
						tryX += Game.map.mapPixelWidth;

						homeIndex += Game.map.mapCols - 1;
					}
					else
						homeIndex -= 1;
				}

				break;
			case 3:
			case 7:
				// two tiles to the right, wrapping within the row
				homeIndex = ( homeIndex + 1 + 1 ) / ( Game.map.mapCols ) > homeIndex / ( Game.map.mapCols )
						? homeIndex - Game.map.mapCols + 1 + 1 : homeIndex + 1 + 1;

				tryX = Sprite.tileToPixel( homeIndex )[0];
				tryY = Sprite.tileToPixel( homeIndex )[1];

				if ( tryX > Game.map.mapPixelWidth )
					tryX -= Game.map.mapPixelWidth;

				while ( isBlockedTile( tryX + 8, tryY + 8, false ) || isOccupied( tryX + 8, tryY + 8 ) )
				{
					tryCount++;

					if ( tryCount > maxTries + 1 )
					{
						// no free tile found, mark it dead
						timer = -1;
						break;
					}

					tryX += GameMap.tileSize;

					if ( tryX > Game.map.mapPixelWidth )
					{
						tryX -= Game.map.mapPixelWidth;

						homeIndex -= ( Game.map.mapCols ) - 1;
					}
					else
						homeIndex += 1;
				}


				break;
		}

		driftX = tryX;
		driftY = tryY;
	}

	/**
	 * 检查该(px,py)  像素点 的  tIndex下  的位置,是否已经有  其他怪物重叠或作为目标
	 */
	private static boolean isOccupied( int px, int py )
	{
		for ( int i = 0; i < Game.monsters.size(); i++ )
		{
			Monster monster = (Monster) Game.monsters.elementAt( i );

			short index;
			if ( ( index = tileIndex( px, py ) ) == tileIndex( monster.x + 8, monster.y + 8 ) ||

					monster.state == 4 && index == tileIndex( monster.driftX + 8, monster.driftY + 8 ) )
				return true;
		}

		return false;
	}


	/**
	 * Bombs outside the clip bounds are skipped, except while blasting, because the blast tiles
	 * can be on screen when the bomb is not.
	 */
	public final void draw( Graphics graphics )
	{
		if ( state != 1 &&
				( x <= GameMap.clipLeft || x >= GameMap.clipRight || y <= GameMap.clipTop || y >= GameMap.clipBottom ) ) return;

		// animation frames are different depending on type
		switch ( bombType )
		{
			case 0:
			case 3:
				switch ( state )
				{
					case 0:
						// New, pushed and flying bombs of kinds 0 and 3 show a still first frame;
						// only waiting bombs animate and get a shadow.
						GameUtils.drawClipped( graphics, bodyImage,
								x - Game.map.cameraX, y - Game.map.cameraY + GameMap.topMargin,
								( frames[0] ) * frameWidth, 0, frameWidth, frameHeight );
						break;
					case 1:
						paintEffects( graphics );
						break;
					case 2:
					case 4:
						GameUtils.drawClipped( graphics, bodyImage,
								x - Game.map.cameraX, y - Game.map.cameraY + GameMap.topMargin,
								( frames[0] ) * frameWidth, 0, frameWidth, frameHeight );
						break;
					case 3:
						paintBody( graphics );
						break;
				}
				break;
			case 1:
				switch ( state )
				{
					case 0:
					case 2:
					case 3:
					case 4:
						GameUtils.drawClipped( graphics, bodyImage,
								x - Game.map.cameraX, y - Game.map.cameraY + GameMap.topMargin,
								( frames[frameIndex] ) * frameWidth, 0, frameWidth, frameHeight );
						break;
					case 1:
						// Kinds 1 and 2 draw every blast tile without the per-tile clip that
						// paintEffects() uses.
						for ( int i = 0; i < targets.length; i++ )
						{
							if ( targets[i] > 0 )
								GameUtils.drawClipped( graphics, effectImage,
										Sprite.tileToPixel( targets[i] )[0] - Game.map.cameraX,

										Sprite.tileToPixel( targets[i] )[1] - Game.map.cameraY + GameMap.topMargin,

										Sprite.sumBytes( effectWidths, effectFrames[effectIndex] ),
										0, effectWidths[effectFrames[effectIndex]], effectHeight );
						}
						break;
				}
				break;
			case 2:
				switch ( state )
				{
					case 0:
					case 3:
						GameUtils.drawClipped( graphics, bodyImage,
								x - Game.map.cameraX, y - Game.map.cameraY + GameMap.topMargin,
								( frames[frameIndex] ) * frameWidth, 0, frameWidth, frameHeight );
						break;
					case 1:
						for ( int i = 0; i < targets.length; i++ )
						{
							if ( targets[i] > 0 )
								GameUtils.drawClipped( graphics, effectImage,
										Sprite.tileToPixel( targets[i] )[0] - Game.map.cameraX,

										Sprite.tileToPixel( targets[i] )[1] - Game.map.cameraY + GameMap.topMargin,

										Sprite.sumBytes( effectWidths, effectFrames[effectIndex] ),
										0, effectWidths[effectFrames[effectIndex]], effectHeight );
						}
						break;
				}
				break;
			case 5:
			case 6:
				switch ( state )
				{
					case 0:
						// Kinds 5 and 6 use body column 1 while new or flying.
						GameUtils.drawClipped( graphics, bodyImage,
								x - Game.map.cameraX, y - Game.map.cameraY + GameMap.topMargin,
								frameWidth, 0, frameWidth, frameHeight );
						break;
					case 1:
						paintEffects( graphics );
						break;
					case 3:
						paintBody( graphics );
						break;
					case 4:
						GameUtils.drawClipped( graphics, bodyImage,
								x - Game.map.cameraX, y - Game.map.cameraY + GameMap.topMargin,
								frameWidth, 0, frameWidth, frameHeight );
						break;
				}
				break;
		}

		// Sliding bombs fall through all the cases above and are drawn here.
		if ( state == 5 )
			paintBody( graphics );
	}

	/**
	 * Draws the current blast frame on each target tile inside the clip bounds. Slots holding -1
	 * or 0 are not drawn.
	 */
	private void paintEffects( Graphics graphics )
	{
		for ( int i = 0; i < targets.length; i++ )
		{
			if ( targets[i] > 0 )
			{
				int px = Sprite.tileToPixel( targets[i] )[0];
				int py = Sprite.tileToPixel( targets[i] )[1];

				// skip tiles outside the visible area
				if ( px <= GameMap.clipLeft || px >= GameMap.clipRight ||
						py <= GameMap.clipTop || py >= GameMap.clipBottom ) continue;

				GameUtils.drawClipped( graphics, effectImage,

						px - Game.map.cameraX,
						py - Game.map.cameraY + GameMap.topMargin,

						Sprite.sumBytes( effectWidths, effectFrames[effectIndex] ),
						0, effectWidths[effectFrames[effectIndex]], effectHeight );
			}
		}
	}

	private void paintBody( Graphics graphics )
	{
		GameUtils.drawClipped( graphics, bodyImage,
				x - Game.map.cameraX, y - Game.map.cameraY + GameMap.topMargin,
				( frames[frameIndex] ) * frameWidth, 0, frameWidth, frameHeight );

		// Every kind but 1 gets a shadow, 3 pixels up and to the left. Its half of shadowImage
		// alternates with the frame column: column 0 uses the left half, column 1 the right half.
		if ( bombType != 1 )
			GameUtils.drawClipped( graphics, shadowImage,
					x - Game.map.cameraX - 3, y - Game.map.cameraY + GameMap.topMargin - 3,
					( frames[frameIndex] % 2 ) * shadowImage.getWidth() / 2, 0,
					shadowImage.getWidth() / 2, shadowImage.getHeight() );
	}
}
