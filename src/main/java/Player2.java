/**
 * Drives the player character as a numbered state machine built on Actor. Each update call copies
 * the current state, runs that state's branch to pick nextState from key state, ground and side
 * contacts and tile probes, then applies the change and sets the camera lead. The ledge and wall
 * probes write targetX and targetY, which tryMantle or the caller then copies into the position.
 * handleEvent takes platform contact, platform exit, hit and checkpoint events. Powerup slots sit
 * in a static array shared by every instance, and respawn and expirePowerups recompute maxLives
 * and maxHealth from it.
 */
public class Player2 extends Actor
{
	/**
	 * State read at the start of update; the closing comparison with nextState decides whether
	 * setState runs.
	 */
	int curState;
	/**
	 * State chosen during update; helpers such as tryWallJump, tryShield and tryMantle write it
	 * directly.
	 */
	int nextState;
	
	/**
	 * Also spent as energy: a wall jump costs 24, and states 6 and 15 cost 6 per update; update
	 * regains 1 per call up to maxHealth.
	 */
	int health;
	int maxHealth;
	/**
	 * One byte per slot, shared statically. Slot 0 counts extra lives on top of the base 3
	 * (collectPowerup caps it at 4); slots 1 to 9 hold 1 once collected.
	 */
	static byte powerups[] = new byte[10];

	/**
	 * Horizontal camera offset, set to -32 or 32 by facing or by the held direction at the end of
	 * update.
	 */
	static int cameraLeadX;
	/**
	 * Vertical camera offset: -19 by default, 19 while in state 4 or 20 or while down is held, and
	 * negated by the middle key in state 18.
	 */
	static int cameraLeadY;
	
	boolean spawnFacing;
	
	/**
	 * Incremented by respawn; once above 3, death state 14 ends the level instead of respawning.
	 */
	int retries;
	/**
	 * Set to 100 on respawn and counted down once per update.
	 */
	int invulnTimer;

	/**
	 * Recomputes limits from the powerups. Example: powerups[0] = 2 and powerups[5] = 1 give
	 * maxLives 5 and maxHealth 100; without slot 5, maxHealth is 60.
	 */
	void respawn()
	{
		retries++;
		// The spawn point becomes the current position; update moves to spawnX/spawnY before
		// calling this, so in that path it stays the same.
		spawnX = posX;
		spawnY = posY;
		spawnFacing = flags[0];
		maxLives = 3 + powerups[0];
		lives = maxLives;
		maxHealth = 60 + powerups[5]*40;
		health = maxHealth;
		cameraLeadX = 32;
		
		// reset
		cameraLeadY = -19;
		platform = null;
	}
	
	/**
	 * Returns false with no effect when lives are full; otherwise plays state 21 with a sound and
	 * adds one life.
	 */
	boolean addLife()
	{
		if (lives >= maxLives) {
			return false;
		}
		
		setState(21, 1);
		GameCanvas.playSound(3, 1);
		lives++;

		return true;
	}
	
	/**
	 * Returns whether the pickup was taken. An already held slot below 6 is refused, and a held
	 * slot from 6 to 9 only refills lives when they are not full. A new slot 5 sets health to 100,
	 * and a new slot 6 or above raises maxLives and powerups[0]. Every taken pickup except slot 0
	 * plays state 22 and a sound.
	 */
	boolean collectPowerup(int which)
	{
		if (which == 0) {
			// recharge all
			maxLives = 3 + powerups[0];
			lives = maxLives;
			return true;
		}
		if (powerups[which] > 0) {
			// already have, only refills lives
			if (which >= 6) {
				if (lives >= maxLives) {
					return false;
				}
				lives = maxLives;
			}
			else {
				return false;
			}
		}
		else {
			if (which == 5) {
				maxHealth = 100;
				health = maxHealth;
				
				lives = maxLives;
			}
			else if (which >= 6) {
				maxLives++;
				lives = maxLives;
				// The cap keeps respawn's 3 + powerups[0] at no more than 7.
				if (powerups[0] < 4) {
					powerups[0]++;
				}
			}
			else {
				lives = maxLives;
			}
			
			powerups[which] = 1;
		}
		
		setState(22, 1);
		GameCanvas.playSound(4, 1);
		
		return true;
	}

	/**
	 * Clamps at zero and returns what is left, so callers test the result: health 4 with amt 6
	 * gives 0.
	 */
	int takeDamage(int amt)
	{
		health -= amt;

		if (health < 0) {
			health = 0;
		}
		return health;
	}
	
	/**
	 * Requires a non-null platform. The platform takes the player's velX, and posX is set so the
	 * player's facing box edge meets the platform's near edge, in fixed point (<<8). Example:
	 * platform box[2] = 10 and own box[0] = -6 put posX 16 pixels right of the platform when
	 * facing left (flags[0] true). A block value of 3 or more ahead sends event 2 instead.
	 */
	void attachToPlatform()
	{
		platform.velX = velX;
		
		if (flags[0]) {
			if (leftBlock < 3) {
				posX = platform.posX + ((platform.getBox()[2] - getBox()[0]) << 8);
				return;
			}
		}
		else {
			if (rightBlock < 3) {
				posX = platform.posX + ((platform.getBox()[0] - getBox()[2]) << 8);
				return;
			}
		}
		
		// blocked: leave the platform
		handleEvent(2, platform);		
	}
	
	/**
	 * Event 1 is platform contact, 2 leaving a platform, 3 a hit and 4 a checkpoint; other values
	 * do nothing.
	 */
	void handleEvent(int event, Actor otherEntity)
	{
		switch(event)
		{
		case 1:
			// setPlatform runs only when the contacted actor differs from the stored one.
			if (platform == null 
					|| !platform.equals(otherEntity)) {
				platform = otherEntity;
				setPlatform(platform);
			}
			// beside the platform, falling and close enough vertically
			if (flags[0] ^ posX < otherEntity.posX 
					&& state == 1 
					&& otherEntity.motion[0] > 0
					&& Math.abs(posY - otherEntity.posY) < 512
					&& (!flags[0] || leftBlock < 3)
					&& (flags[0] || rightBlock < 3))
			{
				// The xor passes only when the platform lies on the side the player faces. For
				// example, facing left needs posX >= the platform's posX. The value 512 is 2
				// pixels in fixed point.
				setState(8, 1);
				attachToPlatform();
			}
			break;
		case 2:
			// off platform
			if (platform != null
					&& platform.equals(otherEntity)) {
				// Stops the platform so it does not keep the velocity attachToPlatform gave it.
				platform.velX = 0;
				platform = null;
		
				// Outside states 8, 9 and 10 the player settles; from those platform states it
				// returns to state 0.
				if (state != 9
						&& state != 10 
						&& state != 8) {
					settle(1, true);
					break;
				}
				setState(0, 1);
			}
			break;
		case 3:
			// Hits are ignored while hurtTimer runs (30 updates after a hit) and during states 13
			// and 14.
			if (hurtTimer != 0 
					|| state == 13
					|| state == 14) {
				return;
			}
			
			// In the platform states the platform is stopped and released before the hurt state
			// takes over.
			if (state == 8
					|| state == 10
					|| state == 9) {
				platform.velX = 0;
				platform = null;
			}
			
			GameCanvas.hurtCount++;

			if (state == 18) {
				dropFromLedge(true);
			}
			
			// Pre-decrement: with lives at 1, the hit goes straight to death state 14.
			if (--lives > 0)
			{
				if (state != 4) {
					setState(13, 1);
				}
				
				// For other source types, setFacing(posX > source) turns the player toward the
				// source.
				if (otherEntity.type != 2 && otherEntity.type != 3) {
					setFacing(posX > otherEntity.posX);				
				}
				
				hurtTimer = 30;
				
				if (GameCanvas.soundOn != 0) {						
					GameCanvas.playSound(6, 1);
				}
				break;
			}
			
			setState(14, 1);
			GameCanvas.playSound(2, 1);
			break;
		case 4:
			// store respawn point
			spawnX = otherEntity.posX;
			spawnY = otherEntity.posY;
			spawnFacing = flags[0];
			
			SceneCamera.syncState(true);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns true whenever a block value of 4 is ahead, even when the jump is not possible, so
	 * the caller stops either way. The jump itself needs powerups[3] and at least 24 health; it
	 * turns the player around and queues state 16.
	 */
	private boolean tryWallJump()
	{
		if ((flags[0] && leftBlock == 4)
				|| (!flags[0] && rightBlock == 4)) {

			if (powerups[3] > 0
					&& health >= 24) {
				setFacing(!flags[0]);
				
				nextState = 16;
				takeDamage(24);
			}
			
			return true;
		}

		return false;
	}

	/**
	 * Probe column curX is the tile 7 pixels past the facing box edge; x is the tile one step from
	 * it. Rows run from top minus the body height down to bottom, e.g. top 5 and bottom 7 scan
	 * rows 3 to 7. Any solid tile in x rejects the probe; the first solid tile in curX becomes the
	 * target.
	 */
	private boolean findLowWall()
	{
		// (facing) edge of tile
		int dir = flags[0] ? 1 : -1;
		int x = ((posX >> 8) + (flags[0] ? (bounds[0] - 7) : (bounds[2] + 7))) / GameCanvas.tileW;
		x += dir;
		
		int bottom = ((posY >> 8) + bounds[3]) / GameCanvas.tileH;
		int top = ((posY >> 8) + bounds[1]) / GameCanvas.tileH;
		
		// scan from above the body down to its bottom
		for (int y = top - (bottom - top); y <= bottom; y++)
		{
			if (GameCanvas.tileType(x, y) == 3) {
				// blocked one tile further
				return false;
			}

			int curX = (x - dir);
			if (GameCanvas.tileType(curX, y) == 3)
			{
				// Only rows from top to bottom-1 qualify; with top 5 and bottom 7, rows 5 and 6.
				if (y >= bottom 
						|| y < top) {
					return false;
				}
				
				// snap to wall
				if (flags[0]) {
					// targetX is the tile edge on the player's side; targetY is one pixel above
					// the tile's top.
					targetX = ((curX + 1) * GameCanvas.tileW) << 8;
				}
				else
				{
					targetX = ((curX * GameCanvas.tileW) - 1) << 8;
				}
				targetY = ((y * GameCanvas.tileH) - 1) << 8;
	
				return true;
			}
		}

		// on an object
		if (platform != null)
		{
			// Fallback: standing level with the platform's base (equal posY) and past its centre
			// toward the facing side, the target is that top corner of its box.
			byte[] platformBox = platform.getBox();

			// top
			if (posY == platform.posY) {
				// right side
				if (flags[0] && posX > platform.posX)
				{
					targetX = platform.posX + (platformBox[2] << 8);
					targetY = platform.posY + (platformBox[1] << 8);
					
					return true;
				}
				// left side
				if (!flags[0] && posX < platform.posX)
				{
					targetX = platform.posX + (platformBox[0] << 8);
					targetY = platform.posY + (platformBox[1] << 8);
					
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Tries two rows, starting one tile above the head. Each row scans up to three tiles from the
	 * facing edge, moving in the facing direction. The first solid tile ends the row, and it
	 * counts as a ledge only when the tile above it and the tile behind it are empty.
	 */
	private boolean checkLedge()
	{
		// (facing) edge of tile
		int dir = flags[0] ? -1 : 1;
		byte coords[] = getBox();
		int x = ((posX >> 8) + (flags[0] ? coords[0] : coords[2])) / GameCanvas.tileW;
		
		int y = ((posY >> 8) + coords[1]) / GameCanvas.tileH;
		--y;

		for (int i = 0; i < 2; i++)
		{
			int curX = x;
			for (int i2 = 0; i2 < 3; i2++)
			{
				if (GameCanvas.tileType(curX, y) == 3)
				{
					if (GameCanvas.tileType(curX, y - 1) != 3
							&& GameCanvas.tileType(curX - dir, y) != 3) {
						
						// snap to wall
						if (flags[0]) {
							targetX = ((curX + 1) * GameCanvas.tileW) << 8;
						}
						else
						{
							targetX = ((curX * GameCanvas.tileW) - 1) << 8;
						}
		
						targetY = ((y * GameCanvas.tileH) - 1) << 8;
						return true;
					}
					// A solid tile with no free space stops this row, and the next row up is
					// tried.
					break;
				}
				curX += dir;
			}
			
			--y;
		}
		
		return false;
	}
	
	/**
	 * Single probe at the tile 7 pixels past the facing edge and 3 pixels below the box top. It
	 * must be solid with the tile above it empty, and both tiles on the player's side of it at
	 * that row and the one above must be empty.
	 */
	private boolean findLedgeAtHands()
	{
		// (facing) edge of tile
		int x = ((posX >> 8) + (flags[0] ? (bounds[0] - 7) : (bounds[2] + 7))) / GameCanvas.tileW;
		
		int y = ((posY >> 8) + (bounds[1] + 3)) / GameCanvas.tileH;

		if (GameCanvas.tileType(x, y) == 3
				&& GameCanvas.tileType(x, y - 1) != 3
				&& GameCanvas.tileType(x - (flags[0] ? -1 : 1), y) != 3
				&& GameCanvas.tileType(x - (flags[0] ? -1 : 1), y - 1) != 3) {
			
			// snap to wall
			if (flags[0]) {
				targetX = ((x + 1) * GameCanvas.tileW) << 8;
			}
			else
			{
				targetX = ((x * GameCanvas.tileW) - 1) << 8;
			}
	
			targetY = ((y * GameCanvas.tileH) - 1) << 8;
			return true;
		}
		
		return false;
	}
	
	// check for available space
	private boolean tryMantle()
	{
		// Trial move: the position and state are kept so they can be restored if the space check
		// fails.
		int oldX = posX;
		int oldY = posY;
		
		// move to target
		posX = targetX;
		posY = targetY;
		
		setState(18, 0);
		setFrame(2);
		
		// Checks the centre column at the feet row and two rows above; all three must be non-solid
		// and SceneCamera must report no hazard there.
		int x = ((posX >> 8) + ((bounds[0] + bounds[2]) / 2)) / GameCanvas.tileW;
		int y = ((posY >> 8) + bounds[3]) / GameCanvas.tileH;
		
		if (GameCanvas.tileType(x, y) != 3
				&& GameCanvas.tileType(x, y - 1) != 3
				&& GameCanvas.tileType(x, y - 2) != 3
		&& !SceneCamera.isHazardAt(posY >> 8, posX >> 8, flags[0])) {
			nextState = 18;
			return true;
		}
		
		// restore
		posX = oldX;
		posY = oldY;
		// Restores curState, which update captured at its start.
		setState(curState, 0);
		
		return false;
	}
		
	/**
	 * Ends in state 4; if settle succeeds it becomes state 0. Example: a box height of 20 lowers
	 * posY by 20 pixels, and a new box width of 12 gives dx = 7 pixels.
	 */
	private void dropFromLedge(boolean hangPose)
	{
		if (hangPose) {
			setState(18, 0);
			setFrame(2);
		}
		
		byte coords[] = getBox();

		// This drops by the box height, then moves half the new box width plus one pixel away from
		// the facing direction.
		posY += ((coords[3] - coords[1]) << 8);

		// Setting curState and nextState with setState stops update's closing comparison from
		// applying the state again.
		setState(4, 1);
		nextState = 4;
		curState = 4;
		
		coords = getBox();
		// bump away
		int dx = 1 + ((coords[2] - coords[0]) / 2);
		dx <<= 8;
		posX += (flags[0]) ? dx : -dx;
		
		if (settle(1, true)) {
			setState(0, 1);
			nextState = 0;
			curState = 0;
		}
	}
	
	/**
	 * Returns false when the facing side is blocked (a block value of 3 or more, or a positive
	 * side contact on that side), and true otherwise.
	 */
	private final boolean isClearAhead()
	{
		if ((flags[0] || (leftBlock >= 3 || sideContact(true) > 0))
				&& (!flags[0] || (rightBlock >= 3 || sideContact(false) > 0))) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Needs powerups[4] and a direction key at state 3. With health over 12 it queues state 7 and
	 * returns true; otherwise the key is lowered to 2 so it does not retrigger. Every non-shield
	 * outcome sets nextState to 1.
	 */
	private boolean tryShield()
	{
		if (powerups[4] > 0
				&& (GameCanvas.keyState[GameCanvas.LEFT] == 3
						|| GameCanvas.keyState[GameCanvas.RIGHT] == 3)) {
			if (health > 12) {
				nextState = 7;
				return true;
			}
			
			if (GameCanvas.keyState[GameCanvas.LEFT] == 3) {
				GameCanvas.keyState[GameCanvas.LEFT] = 2;
			}
			else {
				GameCanvas.keyState[GameCanvas.RIGHT] = 2;
			}
		}
				
		nextState = 1;
		return false;
	}
	
	/**
	 * Returns false, skipping Actor's update, while inactive or frozen. Otherwise it runs the base
	 * update, regains 1 health, counts down the timers, runs the state branch, applies any change,
	 * sets snapping and the camera lead, and returns true.
	 */
	public boolean update(int camX, int camY)
	{
		// inactive
		if (!flags[3]) {
			return false;
		}
		// frozen
		if (mode == -1) {
			return false;
		}
		
		super.update(camX, camY);
		
		if (health < maxHealth) {
			++health;
		}
		
		if (hurtTimer > 0) {
			--hurtTimer;
		}
		
		if (invulnTimer > 0) {
			--invulnTimer;
		}
		
		// Both start equal to state; branches write nextState, and the closing comparison applies
		// it.
		curState = nextState = state;
		
		switch (curState)
		{
		// State 21 falls into the state 0 rules, so input still acts during it.
		case 21:
			if (animDone) {
				nextState = 0;
			}
			// falls through
		case 0:
			// A groundContact below 2 means not standing.
			if (groundContact < 2) {
				nextState = 4;
			}
			else if (GameCanvas.keyState[GameCanvas.DOWN] == 1
					&& groundContact >= 3) {
				// Faces the side contact reporting 2, moves to the stored target and enters state
				// 20; if neither side reports 2, nextState is left unchanged.
				if (sideContact(false) == 2) {
					setFacing(true);
				}
				else if (sideContact(true) == 2) {
					setFacing(false);
				}
				else {
					break;
				}
				
				posX = targetX;
				posY = targetY;
				nextState = 20;
			}
			else if (GameCanvas.keyState[GameCanvas.LEFT] < 1
							&& GameCanvas.keyState[GameCanvas.RIGHT] < 1)
			{
				// Up with no direction: a low wall gives climb state 19, a ledge above gives state
				// 2, and otherwise state 3.
				if (GameCanvas.keyState[GameCanvas.UP] == 1) {
					if (findLowWall())
					{
						// snap to wall
						posX = targetX;
						posY = targetY;
						nextState = 19;
					}
					// ledge climbing
					else if (checkLedge()) {
						nextState = 2;
					}
					else {
						nextState = 3;
					}
				}
				else if (powerups[1] > 0
						&& GameCanvas.keyState[GameCanvas.MIDDLE] == 1)
				{
					// at most two shots per period
					if (GameCanvas.fireTimer < 1) {
						// A fresh window starts only after fireTimer drops below 1, so a third
						// press inside one window does nothing.
						GameCanvas.fireTimer = 27;
						GameCanvas.fireCount = 0;
					}
					
					if (GameCanvas.fireCount < 2) {
						nextState = 11;		
						GameCanvas.fireCount++;
					}
				}
			}
			else
			{
				setFacing(GameCanvas.keyState[GameCanvas.LEFT] >= 1);
				tryShield();
			}
			break;
		case 1:
			if (groundContact < 2) {
				nextState = 4;
				break;
			}
			
			if (tryShield()) {
				break;
			}
			
			if (GameCanvas.keyState[GameCanvas.UP] == 1) {
				nextState = 3;
				break;
			}
			
			if ((GameCanvas.keyState[GameCanvas.LEFT] < 1
							&& GameCanvas.keyState[GameCanvas.RIGHT] < 1)
					|| flags[0] != (GameCanvas.keyState[GameCanvas.LEFT] >= 1)) {
				nextState = 0;
			}
			break;
		case 2:
			// Closes an eighth of the horizontal gap each update: a gap of 2048 gives velX 256.
			velX = (targetX - posX) / 8;

			// The mantle is tried when a hand ledge appears, stepCount reaches 2, or upward motion
			// ends; a failure falls to state 4.
			if (findLedgeAtHands() 
					|| stepCount >= 2
					|| velY >= 0) {
				if (!tryMantle()) {
					nextState = 4;
				}
			}
			break;
		case 3:
		case 17:
			// Beyond 768 (3 pixels per step) states 3 and 17 become 4; curState is synced so the
			// entry effects for 4 are not applied again below.
			if (velY > 768) {
				setState(4, 1);
				nextState = 4;
				curState = 4;
			}
			// falls through
		case 4:
			// on ground, continue into walking states
			if (findLedgeAtHands() && tryMantle()) {
				break;
			}
			
			if (GameCanvas.keyState[GameCanvas.UP] == 1) {
				// heading into a wall
				if (tryWallJump()) {
					break;
				}
				// The && order charges the 6 health only after the earlier tests pass; the charge
				// stands even when the result is 0.
				if (state != 17
						&& groundContact == 1
						&& powerups[2] > 0
						&& takeDamage(6) > 0) {
					nextState = 15;
					break;
				}
			}
		
			if (velY >= 0 && groundContact >= 2) {
				nextState = 5;
			}
			break;
		case 5:
			if (animDone) {
				nextState = 0;
			}
			break;
		case 6:
			// Leaving the ground in state 6 lowers posY by half the box height and switches to
			// state 4.
			if (groundContact < 2) {
				nextState = 4;
			
				byte coords[] = getBox();
				posY += ((coords[3] - coords[1]) / 2) << 8;
				break;
			}
			
			// Stays in state 6 while paying 6 leaves health and a direction key is at 3; otherwise
			// it returns to 0, facing the held key if any.
			if (takeDamage(6) > 0
					&& (GameCanvas.keyState[GameCanvas.LEFT] == 3
							|| GameCanvas.keyState[GameCanvas.RIGHT] == 3)) {
				break;
			}
			
			if (GameCanvas.keyState[GameCanvas.LEFT] < 1
					&& GameCanvas.keyState[GameCanvas.RIGHT] < 1) {
				nextState = 0;
				break;
			}
			
			setFacing(GameCanvas.keyState[GameCanvas.LEFT] >= 1);
			nextState = 0;
			break;
		case 7:
			if (animDone) {
				nextState = 6;
			}
			break;
		case 8:
		{
			if (GameCanvas.keyState[GameCanvas.LEFT] < 1
					&& GameCanvas.keyState[GameCanvas.RIGHT] < 1) {
				if (GameCanvas.keyState[GameCanvas.MIDDLE] < 1
						&& GameCanvas.keyState[GameCanvas.DOWN] < 1) {
					if (GameCanvas.keyState[GameCanvas.UP] >= 1 && findLowWall())
					{
						// snap to wall
						posX = targetX;
						posY = targetY;
						nextState = 19;
					}
					break;
				}
				
				// Middle or down releases the platform: it stops, and the player steps 2 pixels
				// (512) opposite the facing.
				nextState = 0;
				platform.velX = 0;
				posX += flags[0] ? 512 : -512;
				break;
			}
			
			boolean left = GameCanvas.keyState[GameCanvas.LEFT] >= 1;
			
			// Pressing toward the platform gives state 9; pressing away gives state 10, but only
			// when the way ahead is clear.
			if ((left
								&& posX > platform.posX)
							|| (!left
								&& posX < platform.posX)) {
				nextState = 9;
			}
			else {
				if (!isClearAhead()) {
					break;
				}
				nextState = 10;
			}
			
			// Applied at once, with curState synced, so attachToPlatform runs in the new state
			// this update.
			setState(nextState, 1);
			curState = nextState;
			
			attachToPlatform();
			break;
		}
		case 9:
		case 10:
			// attachToPlatform may send event 2 and clear platform, hence the null check below.
			attachToPlatform();

			// check for 'fall off' cases
			if (platform != null
					&& (velX == 0
						|| (state == 9
								&& ((flags[0] && GameCanvas.keyState[GameCanvas.LEFT] <= 0)
										|| (!flags[0] && GameCanvas.keyState[GameCanvas.RIGHT] <= 0)))
						|| (state == 10
								&& ((!flags[0] && GameCanvas.keyState[GameCanvas.LEFT] <= 0)
										|| (flags[0] && GameCanvas.keyState[GameCanvas.RIGHT] <= 0)
										|| !isClearAhead())))) {
				nextState = 8;
				platform.velX = 0;
			}
			break;
		case 11:
			if (animDone) {
				nextState = 0;
			}
			break;
		case 12:
			if (animDone) {
				velX = 0;
			}
			break;
		case 13:
		case 22:
			if (animDone) {
				nextState = 0;
			}
			break;
		case 14:
			// Waits for the animation to end and vertical motion to stop, then ends the level or
			// respawns at the stored point.
			if (animDone
					&& velY == 0) {
				if (retries > 3) {
					GameCanvas.endLevel(false);
					break;
				}
				
				SceneCamera.syncState(false);
				posX = spawnX;
				posY = spawnY;
				setFacing(spawnFacing);
				
				respawn();
				
				// blink
				invulnTimer = 100;
				
				SceneCamera.moveCamera(true);
				setState(21, 1);
			}
			break;
		case 15:
			// Continues while paying 6 per update leaves health, up stays held, groundContact is 1
			// and both sides are below block value 2.
			if (takeDamage(6) != 0
					&& GameCanvas.keyState[GameCanvas.UP] >= 2
					&& groundContact == 1
					&& leftBlock < 2
					&& rightBlock < 2) {
				break;
			}
			nextState = 4;
			break;
		case 16:
			if (animDone) {
				// Running out of health in state 16 leads to state 4 instead of 17.
				nextState = health == 0 ? 4 : 17;
			}
			break;
		case 18:
			if (GameCanvas.keyState[GameCanvas.UP] == 1) {
				nextState = 19;
				break;
			}
			if (GameCanvas.keyState[GameCanvas.DOWN] == 1) {
				dropFromLedge(true);
				break;
			}
			if (GameCanvas.keyState[GameCanvas.MIDDLE] == 1) {
				cameraLeadY = -cameraLeadY;
			}
			break;
		case 19:
			if (animDone) {
				// Nudges 1 pixel against the facing after the climb animation.
				posX += (flags[0] ? -1 : 1) << 8;
				nextState = 0;
			}
			break;
		case 20:
			// If the mantle at the stored target fails, the player drops without the hang pose.
			if (animDone && !tryMantle()) {
				dropFromLedge(false);
			}
			break;
		default:
			break;
		}
		
		if (curState != nextState)
		{
			setState(nextState, 1);
			
			if (nextState == 11) {
				if (GameCanvas.soundOn != 0) {
					GameCanvas.playSound(10, 1);
				}
			}
			else if (nextState == 4) {
				// Entering state 4 moves down 1 pixel and halves the horizontal speed.
				posY += 1 << 8;
				velX = velX / 2;
			}
			else if (nextState == 0)
			{					
				halt(true);
			}
		}

		// These states turn snapping off; other states leave it unchanged.
		if (nextState == 18
				|| nextState == 2
				|| nextState == 3
				|| nextState == 14
				|| nextState == 4
				|| nextState == 23) {
			setSnapping(false);
		}

		// States 4 and 20 look down. State 18 entered from 4 resets only the vertical lead; other
		// states lead 32 pixels toward the facing.
		if (nextState != 20
				&& nextState != 4) {
			if (nextState == 18
					&& curState == 4) {
				cameraLeadY = -19;
			}
			else if (nextState != 18) {
				if (flags[0]) {
					cameraLeadX = -32;
				}
				else {
					cameraLeadX = 32;
				}
				
				cameraLeadY = -19;
			}
		}
		else {
			cameraLeadY = 19;
		}
		
		// Held keys override last, in the order down, left, right.
		if (GameCanvas.keyState[GameCanvas.DOWN] >= 1) {
			cameraLeadY = 19;
		}
		else if (GameCanvas.keyState[GameCanvas.LEFT] >= 1) {
			cameraLeadX = -32;
		}
		else if (GameCanvas.keyState[GameCanvas.RIGHT] >= 1) {
			cameraLeadX = 32;
		}

		return true;
	}

	public void moveStep(int vx, int vy)
	{
		// blink while hurt
		if ((hurtTimer % 2) == 1)
		{
			if (GameCanvas.flicker < 0) {
				setFrame(0);
				return;
			}
		}
		
		super.moveStep(vx, vy);
	}
	
	public void expirePowerups(int level)
	{
		// Thresholds accumulate: level 0 clears slots 1 to 9, and level 6 or more clears none. Each
		// cleared slot from 6 to 9 also removes one from powerups[0] and refills lives.
		if (level < 6) {
			if (powerups[9] > 0) {
				powerups[9] = 0;
				
				// powerups[0] only drops while positive, and lives refill only then.
				if (powerups[0] > 0) {
					powerups[0]--;
					maxLives = 3 + powerups[0];
					lives = maxLives;
				}
			}
		}
		if (level < 5) {
			// max health
			if (powerups[5] > 0) {
				powerups[5] = 0;
				// powerups[5] is already 0 here, so maxHealth becomes 60 and health is refilled.
				maxHealth = 60 + powerups[5]*40;
				health = maxHealth;
			}
			if (powerups[8] > 0) {
				powerups[8] = 0;
				if (powerups[0] > 0) {
					powerups[0]--;
					maxLives = 3 + powerups[0];
					lives = maxLives;
				}
			}
		}
		if (level < 4) {
			// shield
			if (powerups[4] > 0) {
				powerups[4] = 0;
			}
			if (powerups[7] > 0) {
				powerups[7] = 0;
				
				if (powerups[0] > 0) {
					powerups[0]--;
					maxLives = 3 + powerups[0];
					lives = maxLives;
				}
			}
		}
		if (level < 3) {
			if (powerups[6] > 0) {
				powerups[6] = 0;
				
				if (powerups[0] > 0) {
					powerups[0]--;
					maxLives = 3 + powerups[0];
					lives = maxLives;
				}
			}
			// wall jump
			if (powerups[3] > 0) {
				powerups[3] = 0;
			}
		}
		if (level < 2) {
			if (powerups[2] > 0) {
				powerups[2] = 0;
			}
		}
		if (level < 1) {
			if (powerups[1] > 0) {
				powerups[1] = 0;
			}
		}
	}
}
