package enemy;

import game.Screen;
import game.World;
import util.Tools;

import javax.microedition.lcdui.Graphics;

public class Enemy extends Entity
{
	public Enemy()
	{
	}
	
	public Enemy(int x, int y, byte type)
	{
		this.type = type;
		behaviour = typeStats[this.type][1];
		this.x = x;
		this.y = y;
		direction = 4;
		state = 0;
		health = 1;

		// Only types below 5 load a sprite sheet
		if (this.type < 5)
		{
			// Types 5 and up set no image, height or frames here; the sprite tables have only five
			// rows.
			height = spriteHeights[this.type];

			if (this.type == 0)
			{
				// Types 0 and 4 share slot 4, loaded once and then reused.
				if (World.assets.enemyImages[4] == null)
					World.assets.enemyImages[4] = Tools.loadImage("/png/enemy/enemy4.png");
			}
			else
			{
				if (World.assets.enemyImages[this.type] == null)
					World.assets.enemyImages[this.type] = Tools.loadImage("/png/enemy/enemy" + this.type + ".png");
			}

			// Enemy 0 uses enemy4.png
			if (this.type == 0)
				image = World.assets.enemyImages[4];
			else
				image = World.assets.enemyImages[this.type];

			// Type 2 gives 13*4 + 23 + 22 + 25 = 122 pixels.
			sheetWidth = Tools.sum(frameWidths[this.type]);
			// Direction is 4 here, so the standing row is used first.
			frames = animationFrames[this.type][direction];
		}

		// For example, a factor of 4 gives type 1 a speed of 1*4/2 = 2, then 1 after the decrement
		// below. If the product halves to 0, the decrement leaves -1.
		speed = (byte) (typeStats[this.type][3] * Player.speedFactor / 2);

		// types below 3 are one step slower
		if (this.type < 3)
			speed--;

		baseSpeed = speed;
		moveMode = 4;
	}

	public final void tryMove()
	{
		int newX = x;
		int newY = y;

		// Apply the nudge offset
		switch (nudge)
		{
		case 3:
			newX -= speed >> 1;
			break;

		case 5:
			newY += speed >> 1;
			break;

		case 6:
			newX += speed >> 1;
			break;

		case 7:
			newY -= speed >> 1;
			break;
		}

		// Move enemy
		switch (this.direction)
		{
		case 0:
			newY -= speed;
			break;

		case 1:
			newY += speed;
			break;

		case 2:
			newX -= speed;
			break;

		case 3:
			newX += speed;
			break;

		case 4:
			return;
		}

		if (collides(newX, newY, this))
		{
			turnRandomly();
			return;
		}

		// When searching, an unwalkable target is refused if the current tile is walkable.
		// Otherwise the enemy turns and still takes this step.
		if (state == 2 && !isWalkable(newX, newY))
		{
			if (isWalkable(x, y)) // is the current tile a safe one?
				return;

			// if stuck
			turnRandomly();
		}

		// While hurt the step is computed but not committed, and the blocked list is kept.
		if (!hurt)
		{
			x = newX;
			y = newY;

			for (int i = 0; i < blockedDirections.length; i++)
				blockedDirections[i] = -1;

			blockedCount = 0;
		}
	}

	/**
	 * When enemy is stuck, run this function to get a new direction to try
	 */
	private void turnRandomly()
	{
		// Record the current direction in the first free slot
		for (int i = 0; i < blockedDirections.length; i++)
			if (blockedDirections[i] == -1)
			{
				// blockedCount counts the recorded directions. A slot still holding a direction
				// stays untouched.
				blockedDirections[i] = direction;
				blockedCount++;
				break;
			}

		// if all 4 slots are taken
		if (blockedCount == 4)
		{
			setDirection((byte) (Tools.nextRandom() % 4));
			return;
		}

		// Pick a random direction that is not recorded as blocked
		boolean retry = true;
		int newDirection = 0;

		while (retry)
		{
			newDirection = Tools.nextRandom() % 4;
			retry = false;

			for (int i = 0; i < blockedDirections.length; i++)
				if (blockedDirections[i] == newDirection)
					retry = true;
		}

		setDirection((byte) newDirection);
	}

	/**
	 * Switches to the shooting state; types 3 and 4 also fire a projectile
	 */
	public void shoot()
	{
		setState((byte) 4);

		if (type != 4 && type != 3)
			return;

		int spawnY = y + missileSpawnY[type - 3][lastDirection];
		// The projectile aims three tiles ahead along the remembered facing. Setting state 4 has
		// just made direction 4 (standing).
		int targetOffsetX = World.directionDeltas[lastDirection][0] * Screen.tileSize * 3;
		int targetOffsetY = World.directionDeltas[lastDirection][1] * Screen.tileSize * 3;
		int spawnX;

		// For directions 0 and 3 the spawn point is measured from the sprite's right edge. Type 3
		// facing right on a 20-pixel frame spawns at x + 20 + 0.
		if (lastDirection != 0 && lastDirection != 3)
			spawnX = x + missileSpawnX[type - 3][lastDirection];
		else
			spawnX = frameWidths[type][frames[frame]] + x + missileSpawnX[type - 3][lastDirection];

		World.projectiles.addElement(new Projectile(this, spawnX, spawnY, spawnX + targetOffsetX, spawnY + targetOffsetY,
				lastDirection, type));
	}

	public final void update()
	{
		if (type < 5)
		{
			// Frames advance only on frame ticks and freeze while shooting.
			if (state != 4 && World.frameTick)
				frame++;

			switch (state)
			{
			case 5:
				// The death animation holds its last frame; every other row wraps to frame 0.
				frame = frame > frames.length - 1 ? (byte) (frames.length - 1): frame;
				break;

			default:
				frame = frame > frames.length - 1 ? (byte) 0: frame;
				break;
			}
		}

		// A direction change blocks further changes until the fourth update after it.
		if (turning && ++turnTicks > 3)
		{
			turnTicks = 0;
			turning = false;
		}

		if (state != 5)
		{
			if (state != 4)
				tryMove();

			if (health <= 0)
				setState((byte) 5);
		}

		// Controls damage cooldown
		if (hurt && ++hurtTimer > 60)
		{
			hurt = false;
			hurtTimer = 0;
		}

		// Back to idle while the player is paused
		if (Player.paused)
			setState((byte) 0);

		handleCollisions(this);

		// Standing still for a while picks a new direction
		switch (direction)
		{
		case 4:
			idleTicks++;

			// Standing still for three updates picks a new direction.
			if (idleTicks > 2)
			{
				turnRandomly();
				idleTicks = 0;
			}

			break;
		}

		// AI Behavior states
		switch (state)
		{
		case 0:
			switch (behaviour)
			{
			case 1:
				// chase the player once it is near
				if (isPlayerClose())
				{
					setState((byte) 1);
					break;
				}

				if (!isWalkable(x + World.directionDeltas[direction][0] * speed, y + World.directionDeltas[direction][1] * speed))
				{
					// the way ahead is blocked, so search for the player
					setState((byte) 2);
				}

				break;

			case 2:
				if (!isWalkable(x + World.directionDeltas[direction][0] * speed, y + World.directionDeltas[direction][1] * speed))
				{
					// the way ahead is blocked, so search for the player
					setState((byte) 2);
				}
				else
					if (isPlayerClose())
						setState((byte) 1);

				break;
			}

			// Occasionally shoot
			maybeShoot();

			break;

		case 1:
			switch (behaviour)
			{
			case 1:
				// The aim point is offset into the player sprite the same way
				// chooseDirectionToward offsets this enemy's own point.
				setDirection(chooseDirectionToward(((Entity) World.player).x + World.player.width - Screen.tileSize + 8,
						((Entity) World.player).y + 18));

				// Is the player out of range?
				if (!isPlayerClose())
					setState((byte) 0);

				break;

			case 2:
				// stop chasing when an NPC is close by
				{
					boolean npcNearby = false;

					for (int i = 0; i < World.npcs.size(); i++)
					{
						Npc npc = (Npc) World.npcs.elementAt(i);

						// the search ends at the first NPC in mode 2 or 5
						if (npc.mode == 2 || npc.mode == 5)
							break;

						// Uses the same 48-pixel square as isPlayerClose.
						if (Math.abs(this.x - npc.x) > 48
								|| Math.abs(this.y - npc.y) > 48)
							continue;

						npcNearby = true;
						break;
					}

					if (npcNearby)
					{
						setState((byte) 2);
						break;
					}
				}

				setDirection(chooseDirectionToward(((Entity) World.player).x + World.player.width - Screen.tileSize + 8,
						((Entity) World.player).y + 18));

				if (!isWalkable(x + World.directionDeltas[direction][0] * speed, y + World.directionDeltas[direction][1] * speed))
				{
					// the way ahead is blocked, so search for the player
					setState((byte) 2);
					break;
				}

				// Is the player out of range?
				if (!isPlayerClose())
					setState((byte) 0);

				break;
			}

			// Occasionally shoot
			maybeShoot();
			// Give up when the player has no health left or its direction is 8 or 9
			if (Player.health < 0 || World.player.direction == 8 || World.player.direction == 9)
				setState((byte) 0);

			break;

		case 2:
			{
				Entity self = this;
				// pick a walkable direction by Manhattan distance to the player
				int leastDistance = 1000;
				byte bestDirection = -1;

				for (int i = 0; i < 4; i++)
				{
					int nextX = self.x + Screen.tileSize * World.directionDeltas[i][0];
					int nextY = self.y + Screen.tileSize * World.directionDeltas[i][1];

					// only walkable neighbours are candidates
					if (!self.isWalkable(nextX, nextY))
						continue;

					// Manhattan distance from the candidate tile to the player
					int distance = Math.abs(((Entity) World.player).x - nextX) + Math.abs(((Entity) World.player).y - nextY);

					// keep the closest candidate; ties are decided randomly
					if (distance < leastDistance)
					{
						leastDistance = distance;
						bestDirection = (byte) i;
					}
					else
						if (distance == leastDistance && Tools.nextRandom() % 2 == 0)
						{
							leastDistance = distance;
							bestDirection = (byte) i;
						}
				}

				setDirection(bestDirection != -1 ? bestDirection: (byte) Tools.random(0, 4));

				switch (behaviour)
				{
				case 1:
					// check if player close
					if (isPlayerClose())
						setState((byte) 1);

					break;

				case 2:
					// back to idle and standing still once on walkable ground
					if (isWalkable(x, y))
					{
						setState((byte) 0);
						setDirection((byte) 4);
					}

					break;
				}

				break;
			}

		case 5:
			// A timer of 10 reaches -1 after 11 updates, which moves the enemy to state 6.
			timer--;

			if (timer < 0)
				setState((byte) 6);

			break;
		}
	}

	private void maybeShoot()
	{
		if (type > 2)
		{
			int roll = Tools.random(0, 200);

			if (roll == 1)
				shoot();
		}
	}

	/**
	 * Change the state of this enemy
	 * 
	 * @param newState State to change to
	 */
	public final void setState(byte newState)
	{
		// State is same, nothing needs to be done
		if (state == newState)
			return;

		// Leaving state 4 always succeeds toward 5. Types 5 and 7 stay in 4 during stage phase 1
		// until the last step. A dying enemy (5) accepts only 6, so the pause reset to 0 in update
		// never revives it.
		enemy: switch (state)
		{
		case 4:
			// leaving the shooting state is always allowed towards state 5
			if (newState == 5)
				break enemy;

			// types 5 and 7 stay in place while the stage is in phase 1 and not at its last step
			if (type == 5 || type == 7)
			{
				if (World.stage.phase == 1 && World.stage.step < World.stage.steps.length - 1)
					return;
			}

			break enemy;

		case 5:
			if (newState != 6)
				return;
			
			break enemy;
		}

		state = newState;

		switch (state)
		{
		// Clearing turning first is needed, or setDirection would ignore the switch to standing
		// while a turn lock is active.
		case 4:
			turning = false;
			setDirection((byte) 4);
			return;

		case 1:
			return;

		case 5:
			// Types above 4 have no animation rows, so only the timer is set.
			if (type > 4)
			{
				timer = 20; // death-duration
				return;
			}

			timer = 10; // death-duration
			frames = animationFrames[type][5]; // set to death animation
			frame = 0;
			return;
		}
	}

	/**
	 * Change the current direction of this enemy
	 * 
	 * @param newDirection The direction to change to
	 */
	private void setDirection(byte newDirection)
	{
		// While shooting only standing still is allowed
		if (state == 4)
			if (newDirection != 4)
				return;

		// Still turning or already facing that way
		if (turning || this.direction == newDirection)
			return;

		// remember direction before standing still
		if (this.direction != 4)
			lastDirection = this.direction;

		// A dying enemy still records lastDirection but keeps its direction.
		if (state == 5)
			return;

		// Actually change the direction variable
		this.direction = newDirection;
		turning = true;

		// only types up to 4 switch their animation
		if (type > 4)
			return;

		// Standing shows the walk row of the last facing.
		if (this.direction == 4)
			frames = animationFrames[type][lastDirection];
		else
			frames = animationFrames[type][this.direction];
	}

	public void render(Graphics g)
	{
		// Dead enemies flicker by drawing only on frame ticks.
		if (state == 5 && !World.frameTick) // dead enemies are only drawn on frame ticks
			return;

		drawSprite(g);
	}

	private void drawSprite(Graphics graphics)
	{
		// Types above 4 have no sprite rows or image
		if (type > 4)
			return;

		// Width is updated before culling, so shoot and chooseDirectionToward see the current
		// frame width.
		width = frameWidths[type][frames[frame]];

		// Positions exactly on a view bound are not drawn.
		if (x <= Screen.viewLeft || x >= Screen.viewRight || y <= Screen.viewTop || y >= Screen.viewBottom)
			return;

		try
		{
			// Directions 2 and 3 share frame rows, so facing left draws the right-facing frames
			// with transform 2. A shooter keeps that look via lastDirection.
			if ((direction == 2 && state != 5) || (state == 4 && lastDirection == 2))
				Tools.drawRegionTransformed(graphics, image, x - World.map.scrollX, y - World.map.scrollY + Screen.offsetY,
						Entity.frameOffset(frameWidths[type], frames[frame]), 0, width, height, 2);
			else
				Tools.drawRegion(graphics, image, x - World.map.scrollX, y - World.map.scrollY + Screen.offsetY,
						Entity.frameOffset(frameWidths[type], frames[frame]), 0, width, height);
		}
		catch (Exception e)
		{
			return;
		}
	}

	/**
	 * Finds a direction to take
	 * 
	 * @param targetX target x
	 * @param targetY target y
	 * @return The direction found
	 */
	private byte chooseDirectionToward(int targetX, int targetY)
	{
		// Adding (width - tileSize) + 8 puts the source point where the target point sits in the
		// player sprite.
		int srcX = this.x + (width - Screen.tileSize) + 8;
		int srcY = this.y + height - Screen.tileSize + 8;

		// target is to the right
		if (targetX > srcX)
		{
			// target is below
			if (targetY > srcY)
			{
				// unless already moving right or down
				if (this.direction != 3 && this.direction != 1)
				{
					if (Tools.random(0, 1) == 0)
						return 3;
					else
						return 1;
				}
			}
			else if (this.direction != 3 && this.direction != 0)
			{
				// target is above
				if (Tools.random(0, 1) == 0)
					return 3;
				else
					return 0;
			}
		}
		// target is to the left
		else if (targetY > srcY)
		{
			// target is below
			if (this.direction == 2 || this.direction == 1)
				return this.direction;

			if (Tools.random(0, 1) == 0)
				return 2;
			else
				return 1;
		}
		else
		{
			// target is above
			if (this.direction == 2 || this.direction == 0)
				return this.direction;

			if (Tools.random(0, 1) == 0)
				return 2;
			else
				return 0;
		}

		// return same direction
		return this.direction;
	}

	/**
	 * Checks if the destination is walkable
	 * 
	 * @param targetX destination x
	 * @param targetY destination y
	 * @return Whether the position is walkable
	 */
	private boolean isWalkable(int targetX, int targetY)
	{
		// without NPCs everything is walkable
		if (World.npcs.size() == 0)
			return true;

		// tile value at the destination
		int tileValue = World.map.tiles[targetY >> 4][targetX >> 4][1] - 1;

		if (tileValue == 15)
			return false;

		// in move mode 2 the border of the map is off limits
		if (moveMode == 2
				&& (targetX > (World.map.columns - 4) * Screen.tileSize
				|| targetX < 4 * Screen.tileSize
				|| targetY < 4 * Screen.tileSize
				|| targetY > (World.map.rows - 4) * Screen.tileSize))
			return false;

		for (int i = 0; i < World.npcs.size(); i++)
		{
			Npc entity;

			// The first NPC in mode 2 or 5 makes every destination walkable, and NPCs after it are
			// never checked.
			if ((entity = (Npc) World.npcs.elementAt(i)).mode == 2 || entity.mode == 5)
				return true;

			Entity other = entity;

			boolean farAway = Math.abs(this.x - other.x) > 48
					|| Math.abs(this.y - other.y) > 48;

			if (farAway)
				continue;

			// the destination must not hit one of the NPC's ids
			for (int j = 0; j < entity.zoneIds.length; j++)
				if (this.moveMode == 2)
				{
					int[] values = World.stage.idsAt(targetX + 8, targetY + 15);

					for (int k = 0; k < values.length; k++)
						if (values[k] == entity.zoneIds[j])
							return false;
				}
				else
				{
					int value = Entity.tileIdAt(targetX + (width - Screen.tileSize), targetY + height - Screen.tileSize);

					if (value == entity.zoneIds[j])
						return false;
				}
		}

		return true;
	}

	/**
	 * Does a range check between the player and this object
	 * 
	 * @return If the player is within range
	 */
	private boolean isPlayerClose()
	{
		// never while the player is paused
		if (Player.paused)
			return false;

		// Both axes must be within 48 pixels: dx 40 with dy 50 is not close.
		if (Math.abs(x - ((Entity) World.player).x) > 48
				|| Math.abs(y - ((Entity) World.player).y) > 48)
			return false;

		return true;
	}

	/**
	 * Starts as zeros; tryMove sets every slot to -1 after a committed move.
	 */
	private byte[] blockedDirections = new byte[4];
	private byte blockedCount = 0;
	/**
	 * Rows are type minus 3, columns are lastDirection.
	 */
	private byte[][] missileSpawnY =
	{
			{ 7, 13, 10, 9 },
			{ 4, 13, 4, 3 }
	};
	private byte[][] missileSpawnX =
	{
			{ -2, -1, -3, 0 },
			{ -6, -2, -1, 1 }
	};

	private byte idleTicks = 0;
	private byte turnTicks = 0;
	public byte state;
	private boolean turning = false;
	private static byte typeStats[][] =
	{
			// [1] behaviour, [3] speed
			{ 0, 0, 1, 1, 1 }, // 0
			{ 1, 1, 1, 1, 1 }, // 1
			{ 2, 1, 2, 1, 2 }, // 2
			{ 3, 2, 1, 1, 3 }, // 3
			{ 4, 2, 1, 1, 3 }, // 4
			{ 5, 2, 1, 2, 20 }, // 5
			{ 6, 2, 1, 2, 20 }, // 6
			{ 7, 2, 1, 2, 20 }, // 7
			{ 8, 2, 1, 2, 20 }, // 8
			{ 9, 2, 1, 2, 20 } // 9
	};

	/**
	 * One row per type 0..4, indexed by frame number, in pixels.
	 */
	private static byte[][] frameWidths =
	{
			{ 16, 16, 15, 18, 17, 17, 16, 16, 16, 16 },
			{ 16, 16, 16, 14, 14, 15, 16, 16, 16, 18, 17 },
			{ 13, 13, 13, 13, 23, 22, 25 },
			{ 19, 19, 19, 20, 20, 20, 19, 19, 19, 18, 17 },
			{ 16, 16, 15, 18, 17, 17, 16, 16, 16, 16 }
	};

	/**
	 * Sprite height of each of the first five enemy types
	 */
	public static final byte[] spriteHeights =
	{
			
			25,
			26,
			25,
			27,
			25
	};

	/**
	 * First index specifies which enemy<br>
	 * Second index specifies which direction<br>
	 * The third index : the frames of the animation
	 */
	private static byte[][][] animationFrames =
	{
			{
					{ 0, 1, 2, 1 }, // 0-walk
					{ 6, 7, 8, 7 }, // 1-walk
					{ 3, 4, 5, 4 }, // 2-walk
					{ 3, 4, 5, 4 }, // 3-walk
					{ 7, 8 },
					{ 9 } // 5-death

			},
			{
					{ 0, 1, 2, 1 }, // 0-walk
					{ 6, 7, 8, 7 }, // 1-walk
					{ 3, 4, 5, 3 }, // 2-walk
					{ 3, 4, 5, 3 }, // 3-walk
					{ 7, 8 },
					{ 9, 10 } // 5-death

			},
			{
					{ 0, 1 }, // 0-walk
					{ 2, 3 }, // 1-walk
					{ 4, 5 }, // 2-walk
					{ 4, 5 }, // 3-walk
					{ 2, 3 },
					{ 6 } // 5-death
			},
			{
					{ 0, 1, 2, 1 }, { 6, 7, 8, 7 }, { 3, 4, 5, 4 }, { 3, 4, 5, 4 },
					{ 7, 8 }, { 9, 10 }

			},
			{
					{ 0, 1, 2, 1 }, // 0-walk
					{ 6, 7, 8, 7 }, // 1-walk
					{ 3, 4, 5, 4 }, // 2-walk
					{ 3, 4, 5, 4 }, // 3-walk
					{ 7, 8 },
					{ 9 } // 5-death

			}
	};

	// Unused direction table
	private static final byte destinationsX[][] = {
			{ 0, 0, -1 },
			{ 3, 5, 0 },
			{ 4, 6, 1 }
	};
}
